/*
 * Output source that can open a DataOutputStream as well as flush.
 */
package com.jalrorel.game.artofwar2ol;

import java.io.DataOutputStream;
import java.io.IOException;

public interface DataOutputSource extends FlushableOutput
{
    DataOutputStream openDataOutput() throws IOException;
}
