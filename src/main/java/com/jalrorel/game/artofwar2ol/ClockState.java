/*
 * Holds one shared static timestamp that starts at -1 until other code stores a value.
 */
package com.jalrorel.game.artofwar2ol;

public final class ClockState
{
    public static long lastTimestamp;
    
    static {
        ClockState.lastTimestamp = -1L;
    }
}
