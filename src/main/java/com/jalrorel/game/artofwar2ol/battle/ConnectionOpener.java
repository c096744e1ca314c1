/*
 * Thin static entry points that pass a URL and mode to ConnectorFactory and return its
 * FlushableOutput; the three-argument form calls ConnectorFactory.openConnection rather than open.
 */
package com.jalrorel.game.artofwar2ol.battle;

import com.jalrorel.game.artofwar2ol.ConnectorFactory;
import com.jalrorel.game.artofwar2ol.FlushableOutput;

import java.io.IOException;

public final class ConnectionOpener {
    public static final FlushableOutput openConnection(String url, int mode) throws IOException {
        return ConnectorFactory.open(url, mode);
    }

    public static final FlushableOutput openConnection(String url, int mode, boolean timeouts) throws IOException {
        return ConnectorFactory.openConnection(url, mode);
    }
}
