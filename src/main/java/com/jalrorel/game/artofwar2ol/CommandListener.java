/*
 * Receives a Command when one is triggered.
 */
package com.jalrorel.game.artofwar2ol;

public interface CommandListener
{
    void onCommand(final Command command);
}
