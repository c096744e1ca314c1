/*
 * A fixed table of nine integer values shared within the package.
 */
package com.jalrorel.game.artofwar2ol.battle2;

public final class ColorPalette {
    static final int[] PALETTE = {0, 5581606, 6591427, 8247156, 11234611, 14528648, 16711680, 1966080, 2590};
}
