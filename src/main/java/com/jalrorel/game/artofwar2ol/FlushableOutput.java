/*
 * Anything that can flush buffered output, possibly failing with IOException.
 */
package com.jalrorel.game.artofwar2ol;

import java.io.IOException;

public interface FlushableOutput
{
    void flush() throws IOException;
}
