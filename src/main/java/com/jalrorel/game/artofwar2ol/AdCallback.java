/*
 * Implementers get only the command of the clicked item, not the item itself.
 */
package com.jalrorel.game.artofwar2ol;

/**
 * Receives the item command when an item with a listener is clicked.
 */
public interface AdCallback {
	void onItemClick(Command command);
}
