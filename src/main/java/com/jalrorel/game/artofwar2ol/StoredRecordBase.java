package com.jalrorel.game.artofwar2ol;

// Base record holding the fields serialized by StoredRecord
public abstract class StoredRecordBase
{
	public int recordType;
	public String title;
	public String url;
	public String summary;
	public long timestamp;
	public String tag;
	
	// Constructor (default values)
	public StoredRecordBase()
	{
		recordType = 0;
		title = null;
		url = null;
		summary = null;
		timestamp = 0L;
		tag = null;
	}
}
