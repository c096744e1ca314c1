/*
 * Opens a connection through ConnectorFactory.open with the given URL and mode.
 */
package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.ConnectorFactory;
import com.jalrorel.game.artofwar2ol.FlushableOutput;

import java.io.IOException;

public final class ConnectionFactory {
   public static final FlushableOutput openConnection(String url, int mode) throws IOException {
      return ConnectorFactory.open(url, mode);
   }

   /**
    * flags is not used, so this behaves like openConnection.
    */
   public static final FlushableOutput openConnectionFlagged(String url, int mode, boolean flags) throws IOException {
      return ConnectorFactory.open(url, mode);
   }
}
