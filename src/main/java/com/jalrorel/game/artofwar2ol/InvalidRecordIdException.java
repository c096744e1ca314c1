/*
 * Adds nothing to RecordStoreException; only its type lets a catch block tell it apart.
 */
package com.jalrorel.game.artofwar2ol;

public final class InvalidRecordIdException extends RecordStoreException
{
}
