package com.jalrorel.game.artofwar2ol.battle2;

/**
 * Integer that is kept in memory bit-reversed and XOR-masked.
 */
public final class MaskedInt {
    /**
     * Holds the bit-reversed value XORed with the mask, never the plain value.
     */
    private int value;

    public MaskedInt(int iValue) {
        setValue(iValue);
    }

    /**
     * Returns the current value of the MaskedInt object
     * @return the unmasked value
     */
    public final int getValue() {
        int iTmp = 0;
        int iVal = this.value;
        // Undo the mask first, then reverse the bits; this is the exact inverse of setValue.
        iTmp = iVal ^ 0xf85af96f;
        int iRet = 0;
        // Bit i of the result takes bit 31-i of the input, so reversing twice restores the value.
        for (int i = 0; i < 32; i++)
            iRet |= (((iTmp >>> (31 - i)) & 0x01) << i);
        return iRet;
    }

    /**
     * Sets the value of MaskedInt object
     * @param iValue a value to be assigned to the object
     * @return iValue original passed value
     */
    public final int setValue(int iValue) {
        int iVal = iValue;
        int iVal1 = 0;
        // Reverse bits before masking; getValue applies the same two steps in the opposite order.
        for (int i = 0; i < 32; i++)
            iVal1 |= (((iVal >>> (31 - i)) & 0x01) << i);
        iVal = iVal1;
        iVal ^= 0xf85af96f;
        this.value = iVal;
        return iValue;
    }

    /**
     * Creates a clone of the MaskedInt object
     * @return Clone
     */
    @Override
    protected final Object clone() {
        return new MaskedInt(getValue());
    }

    /**
     * Compares current MaskedInt object with an object specified as parameter
     * @param aObject Object_To_Compare
     * @return status status of the comparison
     */
    @Override
    public final boolean equals(Object aObject) {
        boolean status = false;
        try {
            // Compares masked forms, which match exactly when the plain values match; a null or
            // non-MaskedInt argument throws a cast error and yields false.
            status = ((MaskedInt) aObject).value == this.value;
        } catch (Throwable t) {
        }
        ;
        return status;
    }

    /**
     * Creates a hash of the masked value of MaskedInt object
     * @return aHash
     */
    @Override
    public final int hashCode() {
        // Equal values give equal masked fields, so this hash agrees with equals.
        return this.value ^ 0xf85af96f;
    }

    /**
     * Returns an unmasked string representation of the object
     * @return a string representation of the unmasked value of the object
     */
    @Override
    public final String toString() {
        return "" + getValue();
    }

}
