/*
 * Contract for a two-way byte connection: input as a raw or data stream here, output through
 * DataOutputSource, and close.
 */
package com.jalrorel.game.artofwar2ol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A connection with an input and an output stream.
 */
public interface StreamConnection extends DataOutputSource
{
	void close() throws IOException;

	DataInputStream openDataInput() throws IOException;

	InputStream openInputStream() throws IOException;
}
