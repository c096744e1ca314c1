package com.jalrorel.game.artofwar2ol;

/**
 * Thrown when the record store has no room for the data.
 */
public final class RecordStoreFullException extends RecordStoreException {
}
