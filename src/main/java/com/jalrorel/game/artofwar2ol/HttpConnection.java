/*
 * UrlConnector holds the URLConnection in connection; this class adds the HTTP-only calls by
 * casting it to HttpURLConnection, which needs the url to have been http or https.
 */
package com.jalrorel.game.artofwar2ol;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * An HTTP connection over java.net.HttpURLConnection; opened by ConnectorFactory for http:// urls.
 */
public class HttpConnection extends UrlConnector
{
	protected HttpConnection(String url, int mode) throws IOException {
		super(url, mode);
	}

	/**
	 * Like setRequestProperty, this must come before the request is sent; once connected,
	 * HttpURLConnection refuses changes to the method and the output.
	 */
	public final void setRequestMethod(String method) throws IOException {
		// A GET sends no body: without this, Android's HttpURLConnection turns a read-write GET
		// into a POST.
		if ("GET".equals(method)) {
			connection.setDoOutput(false);
		}
		((HttpURLConnection) connection).setRequestMethod(method);
	}

	public final void setRequestProperty(String key, String value) throws IOException {
		connection.setRequestProperty(key, value);
	}

	// Sends the request if it is not sent yet.
	public final int getResponseCode() throws IOException {
		return ((HttpURLConnection) connection).getResponseCode();
	}

	// -1 when the length is not known.
	public final long getLength() throws IOException {
		// The int length is widened to long, so -1 stays -1.
		return connection.getContentLength();
	}

	@Override
	public void close() throws IOException {
		((HttpURLConnection) connection).disconnect();
	}
}
