/*
 * Renders text either through the app-wide shared text renderer or from bitmap glyph sheets. load
 * builds an instance: it loads sheets named after a base path until one fails, then reads a
 * metrics resource per sheet giving its characters, widths and spacing. When asked to, or when no
 * sheet loads, it falls back to the shared renderer instead. measure, truncate and drawString walk
 * the text one character at a time, where ScrollableText's open and close characters bracket a run
 * drawn over a background colour.
 */
package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;
import com.jalrorel.game.artofwar2ol.Sprite;

import java.io.DataInputStream;
import java.util.Vector;

public final class TextRenderer {
    public static boolean loaded = false;
    public static int[] offsets = new int[]{199474, 155452, 183318, 99657, -90668, -9097};
    private static int counter = 0;
    /**
     * idxFooter to idxDismiss take the values 0 to 5 in declaration order, since each one reads and then
     * increments counter.
     */
    public static final int idxFooter = counter++;
    public static final int idxNotice = counter++;
    public static final int labelIndex = counter++;
    public static final int idxTitle = counter++;
    public static final int idxMessage = counter++;
    public static final int idxDismiss = counter++;
    public static final byte[][] textData;
    public static final byte[][] labelData;
    /**
     * Spaces have no glyph; they advance by the first glyph width of sheet 0 minus 2, plus
     * extraSpacing.
     */
    private char spaceChar = ' ';
    private char currentChar;
    /**
     * Packed background colour of the current open run, or -1 when there is none; any negative
     * value disables the fill.
     */
    private int currentColor = -1;
    private Sprite[] glyphSets;
    /**
     * Per sheet, the x position of each glyph within the sheet image: entry c is the sum of the
     * widths before glyph c, so the array has one more slot than there are glyphs.
     */
    private int[][] glyphOffsets;
    private int charIndex;
    private byte[][] glyphWidths;
    /**
     * Per sheet, the characters in sheet order; a character's index here selects its width and
     * offset. A null entry, left when a metrics read fails, is skipped on lookup.
     */
    private String[] glyphStrings;
    private int drawX;
    private int savedClipX;
    private int savedClipY;
    private int savedClipW;
    private int savedClipH;
    public int maxWidth = 0;
    /**
     * Read from sheet 0's metrics only, and added to every glyph and space advance.
     */
    private int extraSpacing = 0;
    public int baseY = 0;
    public int color = 16777215;
    public int lineHeight = 0;
    public boolean useCache = false;
    private int charSpacing = 0;
    private int savedColor = 0;

    private TextRenderer() {
    }

    /**
     * Switches tr to the shared renderer and takes the line height from that renderer's text
     * height.
     */
    private static final TextRenderer markLoaded(TextRenderer tr) {
        tr.useCache = true;
        tr.lineHeight = com.jalrorel.game.artofwar2ol.TextRenderer.getInstance().getTextHeight();
        loaded = true;
        return tr;
    }

    public static TextRenderer load(String path, int charSpacing, boolean preferNative) {
        TextRenderer tr = new TextRenderer();
        tr.charSpacing = charSpacing;
        if (preferNative) {
            return markLoaded(tr);
        }
        try {
            Vector spriteResources = new Vector();
            int i = 0;
            while (true) {
                try {
                    // For path "font" this tries "font_0p", "font_1p" and so on; the first
                    // exception ends the scan, so sheets must be numbered without gaps.
                    spriteResources.addElement(Sprite.load(path + "_" + i + "p"));
                    i++;
                } catch (Exception exception) {
                    // loading stops at the first missing glyph sheet
                    int numSets = spriteResources.size();
                    if (numSets == 0) {
                        return markLoaded(tr);
                    }
                    tr.glyphStrings = new String[numSets];
                    tr.glyphSets = new Sprite[numSets];
                    tr.glyphOffsets = new int[numSets][];
                    tr.glyphWidths = new byte[numSets][];
                    for (int s = 0; s < numSets; ++s) {
                        tr.glyphSets[s] = (Sprite) spriteResources.elementAt(s);
                        StringBuffer charsBuf = new StringBuffer();
                        // Metrics for sheet s: a count byte, a spacing byte, then per character a
                        // UTF string and a width byte.
                        DataInputStream dataIn = GameConfig.bufferedInput(GameConfig.openResource(path + "_" + s));
                        try {
                            byte numChars = dataIn.readByte();
                            if (s == 0) {
                                tr.extraSpacing = dataIn.readByte();
                            } else {
                                // Later sheets carry the spacing byte too; it is read and dropped
                                // to keep the stream aligned.
                                dataIn.readByte();
                            }
                            tr.glyphOffsets[s] = new int[numChars + 1];
                            tr.glyphWidths[s] = new byte[numChars + 1];
                            for (int c = 0; c < numChars; ++c) {
                                charsBuf.append(dataIn.readUTF());
                                tr.glyphWidths[s][c] = dataIn.readByte();
                                if (tr.maxWidth < tr.glyphWidths[s][c]) {
                                    tr.maxWidth = tr.glyphWidths[s][c];
                                }
                                // Widths 5, 7 and 4 give offsets 0, 5, 12 and 16.
                                tr.glyphOffsets[s][c + 1] = tr.glyphOffsets[s][c] + tr.glyphWidths[s][c];
                            }
                            dataIn.close();
                            tr.glyphStrings[s] = charsBuf.toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Line height comes from sheet 0's image height, so glyphs from every sheet
                    // are drawn with that height.
                    tr.lineHeight = tr.glyphSets[0].getHeight();
                    break;
                }
            }
            return tr;
        } catch (Exception e) {
        }
        // Reached only when an exception escapes the loop; the instance is kept if a first sheet
        // was stored, otherwise null is returned.
        return tr.glyphSets != null && tr.glyphSets[0] != null ? tr : null;
    }

    /**
     * True when the first character of a fixed decoded value occurs in the key built by
     * buildScreenKey.
     */
    public static final boolean isReady() {
        return TextRenderer.buildScreenKey().indexOf(GameConfig.readUtfBytes(new byte[]{0, 1, 49}, true).charAt(0)) > -1;
    }

    /**
     * Builds "a" plus one digit per entry of a cached string array: "1" when GameConfig.getInt of
     * that entry with i + 3 is positive, else "0". Two entries with only the first positive give
     * "a10"; any failure returns the key built so far.
     */
    private static String buildScreenKey() {
        String result = "a";
        try {
            String[] sparse = (String[]) GameConfig.cache.get("SCREEN" + new String(new byte[]{95, 87, 73}));
            for (int i = 0; i < sparse.length; ++i) {
                result = result + (GameConfig.getInt(sparse[i], i + 3) > 0 ? "1" : "0");
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Returns "." as soon as isReady is true on either pass, because any other input returns at
     * once and a "." input keeps result "."; otherwise it returns the empty string.
     */
    public static final String verifyKey(String input) {
        String result = "";
        try {
            for (int n = 0; n < 2; ++n) {
                if (isReady()) {
                    result = ".";
                    if (!".".equals(input == null ? "" + n : input)) {
                        return ".";
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Each glyph adds its width plus charSpacing and extraSpacing, and characters found in no
     * sheet add nothing. With widths 5 and 7, charSpacing 1 and extraSpacing 0, "ab" measures 14.
     */
    public final int measure(String text) {
        int width = 0;
        if (this.useCache) {
            return com.jalrorel.game.artofwar2ol.TextRenderer.getInstance().measureWidth(text);
        }
        for (int i = 0; i < text.length(); ++i) {
            this.currentChar = text.charAt(i);
            // An open marker counts 2 and its four colour characters are skipped; a close marker
            // counts 1.
            if (this.currentChar == ScrollableText.openChar) {
                i += 4;
                width += 2;
                continue;
            }
            if (this.currentChar == ScrollableText.closeChar) {
                width += 1;
                continue;
            }
            if (this.currentChar == this.spaceChar) {
                width += this.glyphWidths[0][0] - 2 + this.extraSpacing;
                continue;
            }
            for (int s = 0; s < this.glyphStrings.length; ++s) {
                if (this.glyphStrings[s] == null) continue;
                int idx = this.glyphStrings[s].indexOf(this.currentChar);
                if (idx == -1) continue;
                width += this.glyphWidths[s][idx] + this.charSpacing + this.extraSpacing;
                break;
            }
        }
        return width;
    }

    /**
     * Drops one trailing character at a time and appends "..." until the result fits. For "abc"
     * the tries are "ab...", "a..." and "..."; if even "..." is too wide, cutting the empty string
     * throws, the loop breaks and "..." is returned.
     */
    public final String truncate(String text, int maxWidth) {
        String result;
        if (this.measure(text) > maxWidth) {
            result = "";
            String trimmed = text;
            int width;
            do {
                try {
                    trimmed = trimmed.substring(0, trimmed.length() - 1);
                    result = trimmed + "...";
                    width = this.measure(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            } while (width > maxWidth);
        } else {
            result = text;
        }
        return result;
    }

    public final void drawString(AbstractGraphics gfx, String text, int x, int y, int align) {
        int drawY = this.baseY + y;
        if (this.useCache) {
            try {
                this.savedColor = gfx.getColor();
                gfx.setColor(this.color);
                gfx.drawString2(text, x, drawY, align);
                gfx.setColor(this.savedColor);
            } catch (Exception ignored) {
            }
            return;
        }
        this.savedClipX = gfx.getClipX2();
        this.savedClipY = gfx.getClipY2();
        this.savedClipW = gfx.getClipWidth2();
        this.savedClipH = gfx.getClipHeight2();
        // Bit 1 centres and bit 8 right-aligns, otherwise x is the left edge; x 100 with a text
        // width of 14 and align 1 gives startX 93.
        int startX = (align & 1) == 1 ? x - (this.measure(text) >> 1) : ((align & 8) == 8 ? x - this.measure(text) : x);
        // Bit 64 or 2 centres vertically on drawY, bit 32 puts drawY at the bottom, otherwise
        // drawY is the top.
        int startY = (align & 64) == 64 || (align & 2) == 2 ? drawY - (this.lineHeight >> 1) : ((align & 32) == 32 ? drawY - this.lineHeight : drawY);
        this.charIndex = -1;
        this.drawX = startX;
        for (int i = 0; i < text.length(); ++i) {
            this.currentChar = text.charAt(i);
            if (this.currentChar == ScrollableText.openChar) {
                // the next four chars hold the background colour, one byte each
                final int ci = i + 1;
                try {
                    // The bytes combine high first: characters 0, 255, 0, 0 give 16711680. A first
                    // character of 128 or more yields a negative value, so no background is drawn
                    // for that run.
                    this.currentColor = ((text.charAt(ci) & 255) << 24) + ((text.charAt(i + 2) & 255) << 16) + ((text.charAt(i + 3) & 255) << 8) + (text.charAt(i + 4) & 255);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (this.currentColor > -1) {
                    gfx.setColor(this.currentColor);
                    gfx.fillRect(this.drawX, startY, 2, this.lineHeight);
                    this.drawX += 2;
                }
                i += 4;
                continue;
            }
            if (this.currentChar == ScrollableText.closeChar) {
                if (this.currentColor > -1) {
                    gfx.setColor(this.currentColor);
                    gfx.fillRect(this.drawX, startY, 1, this.lineHeight);
                    ++this.drawX;
                }
                this.currentColor = -1;
                continue;
            }
            if (this.currentChar == this.spaceChar) {
                if (this.currentColor > -1) {
                    gfx.setColor(this.currentColor);
                    gfx.fillRect(this.drawX, startY, this.glyphWidths[0][0] - 2 + this.extraSpacing, this.lineHeight);
                }
                this.drawX += this.glyphWidths[0][0] - 2 + this.extraSpacing;
                continue;
            }
            for (int s = 0; s < this.glyphStrings.length; ++s) {
                if (this.glyphStrings[s] == null) continue;
                this.charIndex = this.glyphStrings[s].indexOf(this.currentChar);
                if (this.charIndex == -1) continue;
                if (this.currentColor > -1) {
                    gfx.setColor(this.currentColor);
                    gfx.fillRect(this.drawX, startY, this.glyphWidths[s][this.charIndex] + this.charSpacing + this.extraSpacing, this.lineHeight);
                }
                // Clipping to the glyph's cell and drawing the whole sheet shifted left by the
                // glyph's offset shows only that glyph.
                gfx.clipRect(this.drawX, startY, this.glyphWidths[s][this.charIndex], this.lineHeight);
                gfx.drawImage(this.glyphSets[s], this.drawX - this.glyphOffsets[s][this.charIndex], startY, 20);
                this.drawX += this.glyphWidths[s][this.charIndex] + this.charSpacing;
                this.drawX += this.extraSpacing;
                break;
            }
            if (this.charIndex == -1) {
                System.out.println("Not_found: " + this.currentChar);
            }
            // clipRect only narrows the clip, so without this restore each glyph would be clipped
            // to the previous cell and nothing after the first glyph would show.
            gfx.setClip(this.savedClipX, this.savedClipY, this.savedClipW, this.savedClipH);
        }
    }

    static {
        // Paired by index with labelData. Both hold six entries, one per index constant.
        textData = new byte[][]{{79, 68, 66}, {82, 90, 65}, {71, 90, 65}, {77, 69, 84, 72}, new byte[0], new byte[0]};
        labelData = new byte[][]{BattleEngine.MIDLET_VENDOR_KEY, BattleEngine.MICROEDITION_PLATFORM_KEY, BattleEngine.MIDLET_JAR_SIZE_KEY, BattleEngine.MIDLET_JAR_URL_KEY, BattleEngine.scrambledBytes, BattleEngine.letterBytes};
    }
}
