/*
 * Checked exception carrying an optional detail message, with no other state.
 */
package com.jalrorel.game.artofwar2ol;

public final class StoreException extends Exception
{
	public StoreException()
	{
	}
	
	// Constructor with detail message
	public StoreException(final String message)
	{
		super(message);
	}
}
