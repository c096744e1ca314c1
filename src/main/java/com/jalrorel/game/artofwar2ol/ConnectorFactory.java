/*
 * Only the http branch uses mode; a socket url opens the same SocketConnection for any mode.
 */
package com.jalrorel.game.artofwar2ol;

import java.io.IOException;

/**
 * Opens connections by url: http:// gives an HttpConnection, socket://host:port a
 * SocketConnection. Mode 1 reads, 2 writes, 3 does both.
 */
public final class ConnectorFactory
{
	public static FlushableOutput open(String url, int mode) throws IOException {
		if (url == null) {
			throw new IllegalArgumentException();
		}
		if (url.startsWith("http://") || url.startsWith("https://")) {
			return new HttpConnection(url, mode);
		}
		if (url.startsWith("socket://")) {
			String address = url.substring(9);
			int colon = address.lastIndexOf(':');
			if (colon <= 0) {
				throw new MalformedUrlException();
			}
			int port;
			try {
				port = Integer.parseInt(address.substring(colon + 1));
			} catch (NumberFormatException e) {
				throw new MalformedUrlException();
			}
			return new SocketConnection(address.substring(0, colon), port);
		}
		throw new MalformedUrlException();
	}
}
