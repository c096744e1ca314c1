package com.jalrorel.game.artofwar2ol.battle2;

/**
 * Base64 decoding utility.
 */
public final class Base64Codec
{
    /** Base64 alphabet characters. */
    private static char[] alphabet;
    /** Decode lookup table. */
    private static byte[] decodeTable;

    // Static initializer block - initializes lookup tables
    static
    {
        System.getProperty("line.separator");
        alphabet = new char[64];
        // Builds the standard alphabet A-Z, a-z, 0-9, '+', '/' from character codes.
        int index = 65;
        int outIndex = 0;
        
        // Build alphabet
        while (index <= 90)
        {
            alphabet[outIndex++] = (char) index++;
        }
        index = 97;
        while (index <= 122)
        {
            alphabet[outIndex++] = (char) index++;
        }
        index = 48;
        while (index <= 57)
        {
            alphabet[outIndex++] = (char) index++;
        }
        alphabet[outIndex] = '+';
        alphabet[outIndex + 1] = '/';

        // Build decode table
        decodeTable = new byte[128];
        for (int i = 0; i < decodeTable.length; i++)
        {
            // -1 marks any ASCII char outside the alphabet.
            decodeTable[i] = (byte) -1;
        }
        for (int i = 0; i < 64; i++)
        {
            decodeTable[alphabet[i]] = (byte) i;
        }
    }

    private Base64Codec() { }

    /**
     * Decodes a base64 encoded string.
     * 
     * @param encoded encoded string
     * @return decoded bytes
     */
    public static byte[] decode(String encoded)
    {
        return decodeBytes(encoded.toCharArray());
    }

    /**
     * Decodes a base64 encoded char array.
     * 
     * @param data encoded char array
     * @return decoded bytes
     */
    private static byte[] decodeBytes(char[] data)
    {
        return decodeRange(data, 0, data.length);
    }

    /**
     * Decodes a base64 encoded char array range.
     * 
     * @param data encoded char array
     * @param offset start offset
     * @param length range length
     * @return decoded bytes
     */
    private static byte[] decodeRange(char[] data, int offset, int length)
    {
        // Input must be padded: the length is checked before '=' is stripped.
        if (length % 4 != 0)
        {
            throw new IllegalArgumentException(
                "Length of com.jalrorel.game.artofwar2ol.Base64 encoded input string is not a multiple of 4.");
        }
        
        // Remove padding
        while (length > 0 && data[offset + length - 1] == '=')
        {
            --length;
        }

        // Example: "TWE=" strips to 3 chars, giving 3*3/4 = 2 bytes.
        int resultLength = 3 * length / 4;
        byte[] result = new byte[resultLength];
        int end = offset + length;
        int sourcePos = offset;
        int destPos = 0;

        while (sourcePos < end)
        {
            char c1 = data[sourcePos++];
            char c2 = data[sourcePos++];
            char c3;
            char c4;
            if (sourcePos < end)
            {
                c3 = data[sourcePos++];
            }
            else
            {
                // A missing trailing char is read as 'A' (value 0), so the short group decodes
                // without reading past the end.
                c3 = 65;
            }
            if (sourcePos < end)
            {
                c4 = data[sourcePos++];
            }
            else
            {
                c4 = 65;
            }
            
            // Chars above 127 would fall outside the 128-entry table.
            if (c1 > 127 || c2 > 127 || c3 > 127 || c4 > 127)
            {
                throw new IllegalArgumentException(
                    "Illegal character in com.jalrorel.game.artofwar2ol.Base64 encoded data.");
            }
            
            byte i1 = decodeTable[c1];
            byte i2 = decodeTable[c2];
            byte i3 = decodeTable[c3];
            byte i4 = decodeTable[c4];
            
            if (i1 < 0 || i2 < 0 || i3 < 0 || i4 < 0)
            {
                throw new IllegalArgumentException(
                    "Illegal character in com.jalrorel.game.artofwar2ol.Base64 encoded data.");
            }
            
            byte b1 = (byte) (i1 << 2 | i2 >>> 4);
            byte b2 = (byte) ((i2 & 15) << 4 | i3 >>> 2);
            byte b3 = (byte) ((i3 & 3) << 6 | i4);
            
            result[destPos++] = b1;
            // Output stops at resultLength, which drops bytes made only from padding.
            if (destPos < resultLength)
            {
                result[destPos++] = b2;
            }
            if (destPos < resultLength)
            {
                result[destPos++] = b3;
            }
        }
        return result;
    }

}
