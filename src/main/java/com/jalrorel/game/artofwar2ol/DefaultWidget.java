package com.jalrorel.game.artofwar2ol;

public final class DefaultWidget extends RecordStoreException
{
}
