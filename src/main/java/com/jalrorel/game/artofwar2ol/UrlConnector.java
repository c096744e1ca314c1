/*
 * Wraps a java.net.URLConnection as a StreamConnection: the constructor parses the URL and
 * configures caching and direction, and every stream accessor reads from that one connection, with
 * the data variants wrapping the raw streams. flush delegates to close, which does nothing here.
 */
package com.jalrorel.game.artofwar2ol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class UrlConnector implements StreamConnection {
	

	@Override
	public void close() throws IOException {
	}

	// flush() plays the role of close() for callers that only hold the connection as a FlushableOutput.
	@Override
	public final void flush() throws IOException {
		close();
	}

	@Override
	public final DataInputStream openDataInput() throws IOException {
		return new DataInputStream(openInputStream());
	}

	@Override
	public final DataOutputStream openDataOutput() throws IOException {
		return new DataOutputStream(openOutputStream());
	}
	@Override
	public final InputStream openInputStream() throws IOException {
		return connection.getInputStream();
	}

	public final OutputStream openOutputStream() throws IOException {
		return connection.getOutputStream();
	}
	protected URLConnection connection = null;
	protected UrlConnector(String s, int opt) throws IOException {
		URL url = null;
		try{
			url = new URL(s);
		} catch(MalformedURLException e){
			// Rethrown as this package's MalformedUrlException, still an IOException, so the
			// constructor's throws clause covers it.
			throw new MalformedUrlException();
		}
		URLConnection con = url.openConnection();
		con.setUseCaches(false);
		// mode 1 reads, mode 2 writes, mode 3 does both
		con.setDoInput(opt == 1 || opt == 3);
		// Any opt other than 1, 2 or 3 turns off both input and output.
		con.setDoOutput(opt == 2 || opt == 3);
		
		this.connection = con;
	}
}
