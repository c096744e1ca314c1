/*
 * Holds an int so that the field never stores the plain value: setValue reverses the 32 bits and
 * XORs a fixed mask into v, and getValue removes the mask and reverses again. equals compares the
 * stored forms, while hashCode removes the mask but leaves the bits reversed.
 */
package com.jalrorel.game.artofwar2ol.battle;

// Keeps an int with its bits reversed and masked
// ==================================================
public final class ObfuscatedInt
// ==================================================
{
	private int v;

	// ----------------
	public ObfuscatedInt(int i)
	// ----------------
	{
		setValue(i);
	}

	// ----------------
	public final int getValue()
	// ----------------
	{
		int j = 0;
		int bits = v ^ 0xf85af96f;

		for (int i = 0; i < 32; i++)
		{
			// Bit 31-i goes to bit i, e.g. 1 turns into 0x80000000 and back.
			j |= (bits >>> 31 - i & 1) << i;
		}

		return j;
	}

	// ----------------
	public final int setValue(int i)
	// ----------------
	{
		int j = 0;

		for (int k = 0; k < 32; k++)
		{
			j |= (i >>> 31 - k & 1) << k;
		}

		v = 0xf85af96f ^ j;

		// Returns the argument, not the stored form.
		return i;
	}

	// ----------------
	@Override
	protected final Object clone()
	// ----------------
	{
		return new ObfuscatedInt(getValue());
	}

	// ----------------
	@Override
	public final boolean equals(Object obj)
	// ----------------
	{
		boolean result = false;

		try {
			// A null or foreign argument makes the cast or field access throw, which is caught, so
			// equals returns false.
			result = ((ObfuscatedInt)obj).v == v;
		} catch (Throwable t) {
		}

		return result;
	}

	// ----------------
	@Override
	public final int hashCode()
	// ----------------
	{
		return v ^ 0xf85af96f;
	}

	// ----------------
	@Override
	public final String toString()
	// ----------------
	{
		return "" + getValue();
	}

// ==================================================
}
// ==================================================
