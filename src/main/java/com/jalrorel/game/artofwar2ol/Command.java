/*
 * Represents a labelled command and also reads and writes entries in a table that
 * EditableField.resolveChoice returns for it, keyed by the attachment when one is set and by the
 * short label otherwise. A successful lookup or store clears the attachment, so the next access
 * falls back to the short label.
 */
package com.jalrorel.game.artofwar2ol;

import java.util.Hashtable;

public final class Command {
    public Display listenerHelper;
    public Object attachment;
    protected String shortLabel;
    protected String longLabel;
    protected int priority;
    public static Object[] scratchArgs;

    static {
        Command.scratchArgs = null;
    }

    /**
     * The command type is validated by the four-argument constructor but not stored.
     */
    public Command(final String shortLabel, final int commandType, final int priority) throws NullPointerException, IllegalArgumentException {
        this(shortLabel, null, commandType, priority);
    }

    /**
     * Requires a non-null short label and a type from 1 to 8; a Display helper is created only
     * when the long label equals the short one.
     */
    public Command(final String shortLabel, final String longLabel, final int commandType, final int priority) throws NullPointerException, IllegalArgumentException {
        this.shortLabel = null;
        this.longLabel = null;
        this.priority = 0;
        this.attachment = null;
        this.listenerHelper = null;
        if (shortLabel == null) {
            throw new NullPointerException("shortLabel == null");
        }
        if (commandType < 1 || commandType > 8) {
            throw new IllegalArgumentException("Illegal commandType");
        }
        if (shortLabel.equals(longLabel)) {
            this.listenerHelper = new Display();
        }
        this.shortLabel = shortLabel;
        this.longLabel = longLabel;
        this.priority = priority;
    }

    // Writes two parsed integers big-endian into the shared byte buffer held in scratchArgs[2]
    protected static boolean verifyChecksum(final int index, final int start) {
        // Both parseInt calls throw NumberFormatException on non-numeric text.
        final int value = Integer.parseInt(DialogBase.blankLines[index]);
        // For i from 4 to 7 the shift count is negative, and Java keeps only its low five bits, so
        // with value 0x01020304 bytes 4 to 7 repeat 01 02 03 04 just like bytes 0 to 3.
        for (int i = start; i < 8; ++i) {
            ((byte[]) Command.scratchArgs[2])[i] = (byte) (value >> (3 - i) * 8 & 0xFF);
        }
        final int storedValue = Integer.parseInt((String) Command.scratchArgs[index]);
        for (int j = 0; j < 4; ++j) {
            ((byte[]) Command.scratchArgs[2])[j] = (byte) (storedValue >> (3 - j) * 8 & 0xFF);
        }
        // Bytes 0 to 3 now hold storedValue, so this adds its second byte to byte 9, which neither
        // loop writes.
        return ((byte[]) Command.scratchArgs[2])[1] + ((byte[]) Command.scratchArgs[2])[9] > 5;
    }

    /**
     * On a hit the wrapped key is computed, but result is then overwritten with the found entry,
     * so a hit returns that entry and a miss or an IllegalArgumentException returns null.
     */
    protected final Object lookupValue(final Object key) {
        Object result;
        Object found = result = null;
        try {
            found = DialogBase.unwrap(((Hashtable) EditableField.resolveChoice((ChoiceGroup) ScreenBase.defaultValue, this)).get((this.attachment == null) ? this.shortLabel : this.attachment));
            if (found != null) {
                this.attachment = null;
                result = Display.sharedValue.wrapValue(key);
            }
            else {
                result = null;
            }
        }
        catch (IllegalArgumentException ex) {
            result = null;
        }
        if (found != null) {
            result = found;
        }
        return result;
    }

    /**
     * StringBuilder writes a null label or attachment as the text "null"; the slot text is
     * appended only when a signature was produced for a non-null label.
     */
    public final String buildLabel(final Object value, final String label) {
        final SharedSlots storeSignature = (label != null) ? SignatureChecker.storeSignature(label, value) : null;
        return new StringBuilder().append(label).append(this.attachment).append((storeSignature == null) ? "" : SharedSlots.resolveSlot(1, 2)).toString();
    }

    /**
     * Same flow as lookupValue but with put, so the return value is the entry that was replaced,
     * or null when the key was new.
     */
    protected final Object storeValue(final Object value) {
        Object result;
        Object previous = result = null;
        try {
            previous = DialogBase.unwrap(((Hashtable) EditableField.resolveChoice((ChoiceGroup) ScreenBase.defaultValue, this)).put((this.attachment == null) ? this.shortLabel : this.attachment, value));
            if (previous != null) {
                this.attachment = null;
                result = Display.sharedValue.wrapValue(value);
            }
            else {
                result = null;
            }
        }
        catch (IllegalArgumentException ex) {
            result = null;
        }
        if (previous != null) {
            result = previous;
        }
        return result;
    }
}
