/*
 * RecordStoreException subtype that adds no fields or methods.
 */
package com.jalrorel.game.artofwar2ol;

public final class RecordStoreNotOpenException extends RecordStoreException {
}
