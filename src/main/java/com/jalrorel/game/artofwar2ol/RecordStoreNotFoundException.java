/*
 * Adds nothing but a distinct type, so callers can catch this case separately.
 */
package com.jalrorel.game.artofwar2ol;

/**
 * Has no members of its own; it only provides a no-argument constructor.
 */
public final class RecordStoreNotFoundException extends RecordStoreException {
	
	public RecordStoreNotFoundException() {
	}

}
