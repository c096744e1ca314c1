/*
 * Keeps a static three-slot array whose slot 1 holds a SignatureChecker; resolveSlot returns the
 * slot just before slotA as a string when that check passes, else null.
 */
package com.jalrorel.game.artofwar2ol;

public final class SharedSlots
{
	protected static final Object sharedSlots = new Object[3];
	
	static {
		((Object[])(Object[])sharedSlots)[1] = new SignatureChecker("", false, 5, 3);
	}
	
	SharedSlots()
	{
		Command.scratchArgs[2] = new byte[8];
	}
	
	protected static String resolveSlot(final int slotA, final int slotB)
	{
		String result = null;
		if (SignatureChecker.access$1400(((SignatureChecker)((Object[])(Object[])sharedSlots)[slotA]), ((Object[])(Object[])sharedSlots)[slotB]))
		{
			final Object needle = ((Object[])(Object[])sharedSlots)[slotA - 1];
			result = "" + needle;
		}
		return result;
	}
}
