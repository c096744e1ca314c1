/*
 * Marks a Callback subtype that adds no methods of its own.
 */
package com.jalrorel.game.artofwar2ol;

public interface StoreCallback extends Callback
{
}
