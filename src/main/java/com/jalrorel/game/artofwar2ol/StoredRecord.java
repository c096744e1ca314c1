package com.jalrorel.game.artofwar2ol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Represents a single stored record with all metadata fields
public final class StoredRecord extends StoredRecordBase
{
	// Constructor initializing all fields
	public StoredRecord(final int recordType, final String title, final String url, final String summary, final long timestamp, final String tag)
	{
		this.recordType = recordType;
		this.title = title;
		this.url = url;
		this.summary = summary;
		this.timestamp = timestamp;
		this.tag = tag;
	}
	
	// Deserializes a StoredRecord from a DataInputStream
	// Reverses UTF encoding and null sentinel handling
	public static final StoredRecord readFrom(final DataInputStream dataInputStream) throws IOException
	{
		// Java evaluates arguments left to right, so this order matches the stream layout written
		// by writeTo.
		return new StoredRecord(dataInputStream.readInt(), DialogTask.nullIfSentinel(dataInputStream.readUTF()), DialogTask.nullIfSentinel(dataInputStream.readUTF()), DialogTask.nullIfSentinel(dataInputStream.readUTF()), dataInputStream.readLong(), DialogTask.nullIfSentinel(dataInputStream.readUTF()));
	}
	
	// Serializes this StoredRecord to a DataOutputStream
	// Handles null string sentinel encoding for optional fields
	public final void writeTo(final DataOutputStream dataOutputStream) throws IOException
	{
		dataOutputStream.writeInt(this.recordType);
		dataOutputStream.writeUTF(DialogTask.encodeNull(this.title));
		dataOutputStream.writeUTF(DialogTask.encodeNull(this.url));
		dataOutputStream.writeUTF(DialogTask.encodeNull(this.summary));
		dataOutputStream.writeLong(this.timestamp);
		dataOutputStream.writeUTF(DialogTask.encodeNull(this.tag));
	}
}
