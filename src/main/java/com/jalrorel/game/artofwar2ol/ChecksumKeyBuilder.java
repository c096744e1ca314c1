package com.jalrorel.game.artofwar2ol;

import java.util.zip.CRC32;

// Builds a string key from a numeric value or a CRC32 checksum of data
// Extends java.util.zip.CRC32 to accumulate checksum incrementally
public final class ChecksumKeyBuilder extends CRC32
{
	// String prefix to prepend to key
	protected String prefix = null;
	
	// Constructor accepting the key prefix, which must not be null
	public ChecksumKeyBuilder(final String prefix)
	{
		super();
		if (prefix == null)
		{
			throw new NullPointerException();
		}
		this.prefix = prefix;
	}
	
	// Returns prefix + the number in slot 0, else prefix + the number in slot 1,
	// else prefix + the CRC32 of the bytes in slot 2
	public static Object buildKey(final Object source)
	{
		// The prefix is empty here, so the key is just the number.
		final ChecksumKeyBuilder checksumBuilder = new ChecksumKeyBuilder("");
		String cachedKey = null;
		String result;
		try
		{
			cachedKey = checksumBuilder.prefix;
			result = cachedKey + Integer.parseInt("" + ((Object[])(Object[])source)[0]);
		}
		catch (final Exception e)
		{
			try
			{
				// Compute checksum from source data
				checksumBuilder.update((byte[])(byte[])((Object[])(Object[])source)[2]);
				result = cachedKey + Integer.parseInt("" + ((Object[])(Object[])source)[1]);
			}
			catch (final Exception ex)
			{
				// Fall back to the checksum value
				result = cachedKey + (int)checksumBuilder.getValue();
			}
		}
		return result;
	}
}
