package com.jalrorel.game.artofwar2ol;

// Thrown when a record store operation fails
public class RecordStoreException extends Exception
{
	// Base constructor
	public RecordStoreException()
	{
	}
	
	// Constructor with message for diagnostic purposes
	public RecordStoreException(final String message)
	{
		super(message);
	}
}
