/*
 * Holds a fixed nine-entry int table filled once in the static initializer; index 0 keeps its
 * default of zero.
 */
package com.jalrorel.game.artofwar2ol.battle;

public final class PaletteColors {
    static final int[] colors;
    static {
        int[] values = new int[9];
        values[1] = 5581606;
        values[2] = 6591427;
        values[3] = 8247156;
        values[4] = 11234611;
        values[5] = 14528648;
        values[6] = 0xFF0000;
        values[7] = 0x1E0000;
        values[8] = 2590;
        colors = values;
    }
}
