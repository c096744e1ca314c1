package com.jalrorel.game.artofwar2ol;

/**
 * Base of StoreCallback; declares nothing.
 */
public interface Callback {
}
