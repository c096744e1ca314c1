/*
 * Holds one package-visible table of nine integer values for shared use.
 */
package com.jalrorel.game.artofwar2ol.battle3;

public final class ColorTable
{
   static final int[] palette = new int[] {
      0, 5581606, 6591427, 8247156, 11234611, 14528648, 16711680, 1966080, 2590
   };
}
