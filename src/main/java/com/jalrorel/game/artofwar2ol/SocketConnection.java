/*
 * Opens a TCP connection in its constructor and exposes it as a StreamConnection. The open methods
 * return the socket's own streams, and setSocketOption maps option numbers 0 to 4 onto
 * java.net.Socket settings.
 */
package com.jalrorel.game.artofwar2ol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * A TCP connection over java.net.Socket; opened by ConnectorFactory for socket://host:port urls.
 */
public class SocketConnection implements StreamConnection
{
	// Option numbers of setSocketOption.
	private static final byte DELAY = 0;
	private static final byte LINGER = 1;
	private static final byte KEEPALIVE = 2;
	private static final byte RCVBUF = 3;
	private static final byte SNDBUF = 4;

	protected Socket socket;

	/**
	 * Connects during construction, so an unreachable host fails here with an IOException.
	 */
	protected SocketConnection(String host, int port) throws IOException {
		socket = new Socket(host, port);
	}

	public final void setSocketOption(byte option, int value) throws IOException {
		switch (option) {
			case DELAY:
				socket.setTcpNoDelay(value == 0);
				break;
			case LINGER:
				// A positive value turns linger on for that many seconds, and zero or less turns
				// it off.
				socket.setSoLinger(value > 0, value);
				break;
			case KEEPALIVE:
				socket.setKeepAlive(value != 0);
				break;
			case RCVBUF:
				socket.setReceiveBufferSize(value);
				break;
			case SNDBUF:
				socket.setSendBufferSize(value);
				break;
			default:
				// Any option number outside 0..4 is rejected.
				throw new IllegalArgumentException();
		}
	}

	@Override
	public final DataInputStream openDataInput() throws IOException {
		// Each call wraps the socket's input stream in a new DataInputStream, and all of them read
		// the same socket.
		return new DataInputStream(openInputStream());
	}

	@Override
	public final DataOutputStream openDataOutput() throws IOException {
		return new DataOutputStream(socket.getOutputStream());
	}

	@Override
	public final InputStream openInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	@Override
	public final void flush() throws IOException {
		close();
	}
}
