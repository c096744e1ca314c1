/*
 * Checks one region of a candidate against an expected text, with the settings fixed at
 * construction. storeSignature writes the name and the candidate into slots 0 and 2 of
 * SharedSlots.sharedSlots, and the static accessor lets other classes run the private comparison.
 */
package com.jalrorel.game.artofwar2ol;

/**
 * Compares a region of a candidate signature text with the expected text: length characters
 * from offset in the candidate against the start of the expected text. A null candidate, or an
 * expected text shorter than the region, never matches.
 */
public final class SignatureChecker {
	private final String expected;
	private final boolean ignoreCase;
	private final int offset;
	private final int length;

	public SignatureChecker(final String expected, final boolean ignoreCase, final int offset, final int length) {
		this.expected = expected;
		this.ignoreCase = ignoreCase;
		this.offset = offset;
		this.length = length;
	}

	private boolean matches(final Object candidate) {
		if (candidate == null || expected == null) {
			return false;
		}
		// String.valueOf lets any object be compared by its string form. regionMatches itself
		// returns false for a negative offset or for a region that runs past either string.
		return String.valueOf(candidate).regionMatches(ignoreCase, offset, expected, 0, length);
	}

	static boolean access$1400(final SignatureChecker checker, final Object candidate) {
		return checker.matches(candidate);
	}

	/**
	 * Puts the name in slot 0 and the candidate signature in slot 2 of SharedSlots, where
	 * SharedSlots.resolveSlot(1, 2) checks it with the checker in slot 1.
	 */
	static SharedSlots storeSignature(final String name, final Object candidate) {
		final Object[] slots = (Object[]) SharedSlots.sharedSlots;
		slots[0] = name;
		slots[2] = candidate;
		return new SharedSlots();
	}
}
