/*
 * Decodes standard Base64 text into bytes. The static initializer builds the 64-character alphabet
 * (A–Z, a–z, 0–9, '+', '/') and a 128-slot reverse table once. decode hands the whole string to
 * decodeRange, which strips '=' padding and turns each group of four characters into up to three
 * bytes. Input whose length is not a multiple of four, or that holds a character outside the
 * alphabet, raises IllegalArgumentException.
 */
package com.jalrorel.game.artofwar2ol.battle;

// ==================================================
public final class Base64Decoder
// ==================================================
{


	private static char[] encodeTable = new char[64];

    private static byte[] decodeTable;

	static {
        System.getProperty("line.separator");

        char c = 'A';
        int i = 0;

        for( ; c <= 'Z'; c++, i++) {
            encodeTable[i] = c;
        }

        for(c = 'a'; c <= 'z'; c++, i++) {
            encodeTable[i] = c;
        }

        for(c = '0'; c <= '9'; c++, i++) {
            encodeTable[i] = c;
        }

        encodeTable[i] = '+'; i++;
        encodeTable[i] = '/'; i++;

        // Every ASCII code starts at -1 and only the 64 alphabet characters get their 6-bit value,
        // so '=' and every other character read as illegal in decodeRange.
        decodeTable = new byte[128];
        for(i=0; i< decodeTable.length; i++) {
            decodeTable[i] = -1;
        }
        for(i=0; i<64; i++) {
            decodeTable[encodeTable[i]] = (byte)i;
        }
	}

	private Base64Decoder() {}

	public static byte[] decode(String s) {
		return decodeChars(s.toCharArray());
	}

	private static byte[] decodeChars(char[] in) {
        return decodeRange(in, 0, in.length);
    }

    private static byte[] decodeRange(char[] in,int off,int len) {
        if( len % 4 != 0) {
            throw new IllegalArgumentException(
            "Length of com.jalrorel.game.artofwar2ol.Base64 encoded input string is not a multiple of 4.");
        }
        // Padding is removed before the output is sized, e.g. "TWE=" leaves len 3 and olen 3*3/4 =
        // 2 bytes.
        while( len>0 && in[off+len-1] == '=') {
            len--;
        }
        int olen = len * 3 / 4;
        byte[] out = new byte[olen];
        int e = len + off;
        int d = 0;
        while( off<e) {
            // scan 4 chars of Base64 input.
            // Do not increment off beyond e.
            char i0 = in[off++];
            char i1 = in[off++];
            // A last group shortened by stripped padding is filled with 'A', whose value 0 adds no
            // bits.
            char i2 = off<e ? in[off++] : 'A';
            char i3 = off<e ? in[off++] : 'A';

            // Checked before indexing because decodeTable has only 128 slots.
            if( i0>127 || i1>127 || i2>127 || i3>127) {
                throw new IllegalArgumentException(
                    "Illegal character in com.jalrorel.game.artofwar2ol.Base64 encoded data.");
            }

            byte b0 = decodeTable[i0];
            byte b1 = decodeTable[i1];
            byte b2 = decodeTable[i2];
            byte b3 = decodeTable[i3];

            if( b0<0 || b1<0 || b2<0 || b3<0) {
                throw new IllegalArgumentException(
                    "Illegal character in com.jalrorel.game.artofwar2ol.Base64 encoded data.");
            }
            // collect 4x6 bits into 3x8 bits
            int o0 = ( b0 <<2) | (b1>>>4);
            int o1 = ( (b1 & 0xf) <<4) | (b2>>>2);
            int o2 = ( (b2 & 3) <<6) | b3;
            out[d++] = (byte)o0;
            // These checks keep bytes that come only from padding out of the output.
            if( d<olen){
                out[d++] = (byte)o1;
            }
            if( d<olen){
                out[d++] = (byte)o2;
            }
        }

        return out;
    }
}
// ==================================================
