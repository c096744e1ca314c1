/*
 * Holds the game's text tables and fonts and draws text in three ways that share static state
 * across instances. Short strings are queued as draw records by addSimple, addText and
 * layoutBytes, and drawAll draws and then discards them each frame. layout wraps one text into the
 * pending store, which drawPending shows as a scrolling window. wrapText wraps the stored messages
 * paragraph by paragraph into wrappedLines, and drawLines walks them with row markers, a cursor
 * sprite and an arrow row after each paragraph. Both windowed modes use pendingCount, and each
 * draw call needs its builder to have run first.
 */
package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;
import com.jalrorel.game.artofwar2ol.AppBase;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class ScrollableText {
    /**
     * Four string tables indexed by table number. getText, getTitle and getHint read tables 0, 1
     * and 3, setText writes table 2, and draw records name an entry by table and index.
     */
    public static final String[][] texts = new String[4][];
    /**
     * Filled by loadFonts. The fourth int of a draw record or pending line picks the slot here.
     */
    public static final TextRenderer[] fonts = new TextRenderer[4];
    /**
     * Each row is x, y, an anchor value passed as drawString's last argument, a font slot, a table
     * number (4 means tempTexts) and an entry index. Grows by 10 rows when full.
     */
    private static int[][] drawQueue = new int[120][6];
    public static int drawCount = 0;
    /**
     * Strings for draw records of table 4, at the index stored in the record. They are emptied
     * together with the queue.
     */
    private static String[] tempTexts = new String[60];
    private static int tempCount = 0;
    /**
     * Text-mode lines from layout, one per row. The matching pendingAttrs row holds x, y, anchor
     * and font slot, and y is left 0 because drawPending derives y from the row index.
     */
    private static String[] pendingTexts = new String[120];
    private static int[][] pendingAttrs = new int[120][4];
    /**
     * Line count in text mode, but wrapText sets it to the paragraph count in message mode. Both
     * modes read it.
     */
    static int pendingCount = 0;
    public static String caption = "<";
    public static String separator = ".";
    public static String starTag = "*";
    public static String ampersandTag = "&";
    public static char openChar = 'º';
    public static char closeChar = '»';
    /**
     * Row height in pixels, shared by all instances and by GameData.largeRowHeight. It keeps 18
     * unless the constructor finds fonts loaded.
     */
    static byte lineHeight = 18;
    private static String lastText = null;
    /**
     * Anchor values chosen by an align code from 0 to 2. layout centres on 17, right-aligns on 24
     * and left-aligns otherwise.
     */
    public final static int[] alignments = new int[]{20, 17, 24};
    boolean atEnd;
    /**
     * Set by computeScroll: the paragraph holding row scrollOffset, and the row within it in
     * charOffset. A charOffset equal to that paragraph's line count is its arrow row.
     */
    int firstLine;
    int charOffset;
    private int lineOffset;
    BattleScreen owner;
    int index;
    int drawKind;
    int drawIndex;
    int drawX;
    int drawY;
    int drawWidth;
    int drawAlign;
    String drawText;
    int startX;
    int offsetY;
    int visibleLines;
    int totalLines;
    int scrollOffset;
    boolean atTop;
    /**
     * Maps each message row, including the extra row after each paragraph, to its paragraph index.
     * It holds 500 rows.
     */
    byte[] lineIndexes = new byte[500];
    /**
     * Per paragraph, its wrapped rows. A paragraph takes length + 1 rows, and the last of these
     * shows the arrow sprite.
     */
    private String[][] wrappedLines = null;
    public int selectedLine = -1;
    public int lastLine = -1;
    private String cachedText = null;
    private String[][] replacements = null;
    private String[] sectionParts = null;
    GameLoop host;

    static {
        byte[] tmp = new byte[]{-128, -127, -126, -125, -124, -123, -122, -121, -120, -112, -111, -110, -70, -69};
    }

    public ScrollableText(GameLoop host) {
        this.host = host;
        if (TextRenderer.loaded) {
            lineHeight = (byte) com.jalrorel.game.artofwar2ol.TextRenderer.getInstance().getTextHeight();
            GameData.largeRowHeight = lineHeight;
        }
    }

    /**
     * x of the newest draw record, or 0 when the queue is empty. setLastValue writes the same
     * slot.
     */
    public static final int lastValue() {
        return drawCount < 1 ? 0 : drawQueue[drawCount - 1][0];
    }

    /**
     * Looks up a signed property in the application properties, the system properties
     * or the bundled descriptor and derives a key from it. A missing property yields
     * the negated build key.
     */
    static int checkKey(AppBase midlet, Hashtable cache, String storedKeyName, int initKey) {
        int buildKey = BattleEngine.getSeed();
        String midpKey = new String(BattleEngine.MIDLET_JAR_SIZE_KEY);
        try {
            String cachedSig = midlet.getProperty(midpKey);
            String expectedSig = midlet.getProperty(storedKeyName);
            // The application property is tried first, then a system property of the same name,
            // and only then the descriptor resource.
            if (expectedSig == null) expectedSig = System.getProperty(storedKeyName);

            if (expectedSig == null) {
                InputStream xmlIn = GameConfig.openResource(new String(BattleEngine.MANIFEST_PATH));
                DataInputStream xmlReader = new DataInputStream(xmlIn);
                while (true) {
                    try {
                        // Each line is read as "name: value". The value starts two characters past
                        // the colon, so "Key: abc" gives "abc", and lines without a colon are
                        // skipped.
                        String xmlLine = GameConfig.readLine(xmlReader, false);
                        if (xmlLine == null) break;
                        int colon = xmlLine.indexOf(':');
                        if (colon <= -1) continue;
                        if (xmlLine.substring(0, colon).equals(storedKeyName)) {
                            expectedSig = xmlLine.substring(colon + 2, xmlLine.length());
                            break;
                        }
                    } catch (EOFException ex) {
                        break;
                    }
                }
                xmlReader.close();
            }

            if (expectedSig == null) {
                buildKey = -buildKey;
                // The negated key is also cached under the first property name, as the exception
                // path below does.
                cache.put(midpKey, "" + buildKey);
                return buildKey;
            }
            // A value found by any of the three lookups returns the seed unchanged.
            if (expectedSig != null) return buildKey;

            byte[] sigBytes = GameConfig.decodeHex(expectedSig, initKey, false);
            int cachedVal = cachedSig == null ? -1 : Integer.parseInt(cachedSig);
            int expectedVal = (sigBytes[0] & 0xff) << 24 | (sigBytes[1] & 0xff) << 16 | (sigBytes[2] & 0xff) << 8 | (sigBytes[3] & 0xff);

            String accumulated = new String();
            if (Math.abs(cachedVal - expectedVal) < 3 &&
                    Math.abs((cachedVal >> 2) - (expectedVal >> 2)) < 2) {
                buildKey = -BattleEngine.getSeed();
                cache.put(midpKey, "" + buildKey);
            }

            midpKey = new String(BattleEngine.MIDLET_PROFILE_KEY);
            cachedSig = midlet.getProperty(midpKey);
            if (cachedSig.equals(accumulated)) {
                cache.put(midpKey, accumulated);
                return buildKey;
            }

            midpKey = "";
            int i = cachedSig.length() - 1;
            while (i >= 0) {
                midpKey = midpKey + cachedSig.charAt(i);
                i--;
            }

            if (cachedSig.equals(midpKey)) {
                buildKey -= buildKey - 35335 - (Integer.parseInt(cachedSig) >> 8);
                cache.put(midpKey, "" + buildKey);
            }
            return buildKey;
        } catch (Exception e) {
        }
        // Any exception in the lookup gives the same negated, cached result as a missing property.
        buildKey = -buildKey;
        cache.put(midpKey, "" + buildKey);
        return buildKey;
    }

    /**
     * Turns the bytes into a string, one char per byte, and returns its font-0 width less 2
     * pixels.
     */
    static int decodeIndex(byte[] data, int len) {
        String line = bytesToString(data, 0, len);
        return fonts[0].measure(line) - 2;
    }

    /**
     * Reads the entry from the given table. For table 1, chosen entries also get their
     * placeholders filled. The result is kept in cachedText and returned.
     */
    private final String formatText(int tableType, int entryIndex) {
        this.cachedText = texts[tableType][entryIndex];
        this.replacements = null;

        if (tableType == 1) {
            switch (entryIndex) {
                case 0:
                    this.replacements = new String[][]{{"[V]", GameConfig.versionLabel}};
                    this.cachedText += TextRenderer.verifyKey(GameConfig.versionLabel);
                    break;
                case 28:
                case 30:
                case 41:
                    // When the owner returns no labels, the placeholders stay in the text as
                    // written.
                    this.sectionParts = this.owner.getLabels();
                    if (this.sectionParts != null)
                        this.replacements = new String[][]{{"[N]", this.sectionParts[0]}, {"[T]", this.sectionParts[1]}, {"[P]", this.sectionParts[2]}};
                    this.sectionParts = null;
                    break;
                case 33:
                case 34:
                case 35:
                    // [R] takes the table-0 entry 246 places past the state's baseIndex, followed
                    // by ampersandTag.
                    this.replacements = new String[][]{{"[R]", texts[0][this.host.gameState.baseIndex + 246] + ampersandTag}, {"[H]", "" + GameConfig.maxEntries}};
                    break;
                case 40:
                    this.replacements = new String[][]{{"[E]", "" + GameData.energy}};
                    break;
                case 59:
                    this.replacements = new String[][]{{"[H]", "" + GameConfig.minEntries}};
                    break;
                case 62:
                    // Seconds left until 300000 ms after the owner's idleSince, floored at zero.
                    // The next line pads minutes and seconds to two digits, so 65 seconds gives
                    // "01:05".
                    int remaining = Math.max((int) (this.owner.idleSince + 300000L - this.host.frameTime) / 1000, 0);
                    this.replacements = new String[][]{{"[T]", "" + (remaining / 60 < 10 ? "0" : "") + remaining / 60 + ":" + (remaining % 60 < 10 ? "0" : "") + remaining % 60}};
                    break;
            }
        }

        if (this.replacements != null) {
            int idx = 0;
            while (idx < this.replacements.length) {
                // Replacements run in array order, so a later pair also sees text put in by an
                // earlier one.
                this.cachedText = GameConfig.replaceAll(this.cachedText, this.replacements[idx][0], this.replacements[idx][1]);
                idx++;
            }
        }
        return this.cachedText;
    }

    /**
     * Each byte becomes the char with the same unsigned value (0 to 255). Null or empty data, or
     * len below 1, gives "", and indexes past the array end are skipped.
     */
    public static String bytesToString(byte[] data, int offset, int len) {
        String result = "";
        if (data != null && data.length >= 1 && len >= 1) {
            for (int i = offset; i < offset + len; i++) {
                try {
                    result = result + (char) (data[i] & 0xff);
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Grows one store by 10 slots: 0 is the draw queue, 1 is tempTexts and 2 is the pending
     * arrays. The copy leaves the new int rows null, so they are allocated here before addRecord
     * or addPendingRecord writes into them.
     */
    private static void growTable(byte table) {
        switch (table) {
            case 0:
                int[][] newDraw = new int[drawQueue.length + 10][];
                System.arraycopy(drawQueue, 0, newDraw, 0, drawQueue.length);
                drawQueue = newDraw;
                int idx = 0;
                while (idx < 10) {
                    drawQueue[drawQueue.length - 1 - idx] = new int[6];
                    idx++;
                }
                break;
            case 1:
                String[] newTemp = new String[tempTexts.length + 10];
                System.arraycopy(tempTexts, 0, newTemp, 0, tempTexts.length);
                tempTexts = newTemp;
                break;
            case 2:
                String[] newPending = new String[pendingTexts.length + 10];
                System.arraycopy(pendingTexts, 0, newPending, 0, pendingTexts.length);
                pendingTexts = newPending;
                int[][] newAttrs = new int[pendingAttrs.length + 10][];
                System.arraycopy(pendingAttrs, 0, newAttrs, 0, pendingAttrs.length);
                pendingAttrs = newAttrs;
                int j = 0;
                while (j < 10) {
                    pendingAttrs[pendingAttrs.length - 1 - j] = new int[4];
                    j++;
                }
                break;
        }
    }

    static void addSimple(int x, int y, int align, int entryIndex) {
        // Queues entry entryIndex of table 0, drawn with font 0.
        addRecord(0, entryIndex, x, y, alignments[align], 0);
    }

    private static final void addRecord(int table, int index, int x, int y, int width, int align) {
        if (drawCount >= drawQueue.length) {
            growTable((byte) 0);
        }
        drawQueue[drawCount][4] = table;
        drawQueue[drawCount][5] = index;
        drawQueue[drawCount][0] = x;
        drawQueue[drawCount][1] = y;
        drawQueue[drawCount][2] = width;
        drawQueue[drawCount][3] = align;
        drawCount++;
    }

    static void addText(int x, int y, int align, String label, int stringId) {
        // The font slot is stringId + 1, so any negative id uses font 0 and ids 0 to 2 use fonts 1
        // to 3.
        int linkIdx = stringId >= 0 ? stringId + 1 : 0;
        // Despite its name, addPending puts the label on the per-frame draw queue, not in the
        // pending store.
        addPending(label, x, y, alignments[align], linkIdx);
    }

    public static void setText(int idx, String text) {
        // An index at or past the end of table 2 is ignored.
        if (idx < texts[2].length) {
            texts[2][idx] = text;
        }
    }

    public static final void setLastEntry(String text, int table) {
        texts[table][texts[table].length - 1] = text;
    }

    private static final void addPending(String text, int x, int y, int width, int align) {
        if (text != null) {
            // The record is added while tempCount still names the slot the text is stored in next,
            // so its entry index points at that string.
            addRecord(4, tempCount, x, y, width, align);
            if (tempCount >= tempTexts.length) {
                growTable((byte) 1);
            }
            tempTexts[tempCount++] = text;
        }
    }

    public static final void clearPending(boolean full) {
        if (full) {
            // Fresh 120-slot arrays also rebuild the store after resetLayout has set it to null.
            pendingTexts = new String[120];
            pendingAttrs = new int[120][4];
        } else if (pendingCount > 0) {
            // Only the used text slots are nulled. The attribute rows are reused as they are.
            int i = 0;
            while (i < pendingCount) {
                pendingTexts[i] = null;
                i++;
            }
        }
        pendingCount = 0;
    }

    public static final String getLastText() {
        return drawCount < 1 ? null : (drawQueue[drawCount - 1][4] == 4 ? tempTexts[drawQueue[drawCount - 1][5]] : texts[drawQueue[drawCount - 1][4]][drawQueue[drawCount - 1][5]]);
    }

    public static final void setLastValue(int v) {
        if (drawCount > 0) {
            drawQueue[drawCount - 1][0] = v;
        }
    }

    private static final void addPendingRecord(String label, int x, int y, int width, int align) {
        // Both pending arrays always grow together, so checking one length covers both.
        if (pendingCount >= pendingTexts.length) {
            growTable((byte) 2);
        }
        pendingAttrs[pendingCount][0] = x;
        pendingAttrs[pendingCount][1] = y;
        pendingAttrs[pendingCount][2] = width;
        pendingAttrs[pendingCount][3] = align;
        pendingTexts[pendingCount] = label;
        pendingCount++;
    }

    public static final String getText(int entryIndex) {
        return texts[0][entryIndex];
    }

    public static final void loadFonts() {
        int ii = 0;
        while (ii < fonts.length) {
            // Loads the fonts from resources "/f0" to "/f3".
            fonts[ii] = TextRenderer.load("/f" + ii, 0, false);
            ii++;
        }

        int baseTopScaled;
        int baseTopUnscaled;
        // Baseline shifts depend on font 0's line height: above 20, 17 to 20, or 16 and below. At
        // height 18, a cached font 0 or 1 gets baseY -7 and an uncached one gets -1, while fonts 2
        // and 3 always get 1.
        if (fonts[0].lineHeight > 20) {
            baseTopScaled = 2;
            baseTopUnscaled = 7;
        } else if (fonts[0].lineHeight > 16) {
            baseTopScaled = 1;
            baseTopUnscaled = 7;
        } else {
            baseTopUnscaled = 5;
            baseTopScaled = 3;
        }

        int jj = 0;
        while (jj < fonts.length) {
            if (jj != 2 && jj != 3) {
                if (fonts[jj].useCache) {
                    fonts[jj].baseY = -baseTopUnscaled;
                } else if (jj == 0 || jj == 1) {
                    fonts[jj].baseY = -baseTopScaled;
                }
            } else {
                fonts[jj].baseY = 1;
            }
            jj++;
        }

        if (TextRenderer.loaded) {
            fonts[0].color = 12845055;
            fonts[1].color = 16766251;
            fonts[2].color = 51677;
            fonts[3].color = 16766251;
        }
    }

    public static final String getTitle(int entryIndex) {
        return texts[1][entryIndex];
    }

    private void resetLayout() {
        // The chat takes the store that the battle view's notice shares: the pending arrays become
        // null, and the notice is laid out again (which clears them in full) before it draws next.
        pendingTexts = null;
        pendingAttrs = null;
        pendingCount = 0;
        GameData.dragChanged = true;
        GameConfig.collectGarbage();
        // One slot per paragraph; paragraph indexes beyond the message store's capacity do not fit.
        this.wrappedLines = new String[GameData.listCapacity][];
        this.totalLines = 0;
    }

    public static final String getHint(int entryIndex) {
        return texts[3][entryIndex];
    }

    private void clearLines() {
        // Leaves message mode: drops the message rows and rebuilds the pending arrays in full.
        this.wrappedLines = null;
        GameConfig.collectGarbage();
        clearPending(true);
        this.totalLines = 0;
    }

    private final void computeScroll() {
        this.firstLine = -1;
        this.lineOffset = -1;
        // Adds length + 1 rows per paragraph, so lineOffset ends on the last row of the paragraph
        // that reaches scrollOffset. With paragraphs of 2 and 3 lines and scrollOffset 4,
        // lineOffset goes 2 then 6, so firstLine is 1.
        do {
            this.lineOffset += this.wrappedLines[++this.firstLine].length + 1;
        } while (this.firstLine < pendingCount && this.lineOffset < this.scrollOffset);
        // Row index within firstLine. In the example, 3 + 1 - (6 - 4) - 1 = 1, since paragraph 1
        // takes rows 3 to 6.
        this.charOffset = this.wrappedLines[this.firstLine].length + 1 - (this.lineOffset - this.scrollOffset) - 1;
    }

    private static final void clearTempTexts() {
        if (tempCount > 0) {
            int i = 0;
            while (i < tempCount) {
                tempTexts[i] = null;
                i++;
            }
            tempCount = 0;
        }
    }

    private static final void clearAll() {
        // Text slots are cleared with the queue because the records point into them by index.
        if (drawCount > 0) {
            drawCount = 0;
            clearTempTexts();
        }
    }

    /**
     * Drops the first n paragraphs of message mode: their rows come off totalLines and later
     * paragraphs move down. An n at or above pendingCount resets the whole layout, and an n of 0
     * or less does nothing.
     */
    final void scrollBy(int n) {
        if (n >= pendingCount) {
            resetLayout();
        } else if (n > 0) {
            int sourceIdx = 0;
            while (sourceIdx < n) {
                this.totalLines -= this.wrappedLines[sourceIdx].length + 1;
                sourceIdx++;
            }
            sourceIdx = 0;
            pendingCount -= n;
            while (sourceIdx < pendingCount) {
                this.wrappedLines[sourceIdx] = this.wrappedLines[sourceIdx + n];
                sourceIdx++;
            }
        }
    }

    final void layoutAt(int x, int y, int width, int height, int tableType, int entryIndex, int align) {
        layout(x, y, width, height, formatText(tableType, entryIndex), align);
    }

    final void layout(int x, int y, int width, int height, String text, int align) {
        // Switches to text mode: the text is wrapped to width with font 0, and each wrapped row
        // becomes one pending line.
        this.owner.layoutDirty = true;
        if (this.wrappedLines != null) {
            clearLines();
        }
        clearPending(false);
        lastText = text;
        if (lastText != null) {
            Vector wrapped = GameConfig.wrapText(width, lastText, fonts[0]);
            if (wrapped != null && wrapped.size() >= 1) {
                // Align code 3 centres both ways. With anchor 17, x 10 and width 100, the lines
                // are anchored at x 60.
                int anchor = align < 3 ? alignments[align] : 17;
                int startX = anchor == 17 ? (width >> 1) + x : (anchor == 24 ? x + width : x);
                int count = wrapped.size();
                int idx = 0;
                while (idx < count) {
                    addPendingRecord((String) wrapped.elementAt(idx), startX, 0, anchor, 0);
                    idx++;
                }
                this.totalLines = count;
                // The startX field holds the y of the first row. For align 3 with text shorter
                // than height, the block is centred: 3 rows of 18 in height 100 start at y + (100
                // - 54) / 2 = y + 23.
                this.startX = (align == 3 && this.totalLines * lineHeight < height ? (height - this.totalLines * lineHeight) / 2 : 0) + y;
                this.visibleLines = height / lineHeight;
                this.scrollOffset = 0;
            }
        }
    }

    final void layoutBytes(int x, int y, int align, byte[] data, int offset, int length, int linkIndex) {
        String label = bytesToString(data, offset, length);
        addText(x, y, align, label, linkIndex);
    }

    final void drawAll(AbstractGraphics g) {
        if (drawCount > 0) {
            int i = 0;
            while (i < drawCount) {
                this.drawKind = drawQueue[i][4];
                this.drawIndex = drawQueue[i][5];
                this.drawX = drawQueue[i][0];
                this.drawY = drawQueue[i][1];
                this.drawWidth = drawQueue[i][2];
                this.drawAlign = drawQueue[i][3];
                this.drawText = this.drawKind == 4 ? tempTexts[this.drawIndex] : texts[this.drawKind][this.drawIndex];
                // Each record is shifted by the game state's origin plus (15, 10).
                this.drawX += this.host.gameState.originX + 15;
                this.drawY += this.host.gameState.originY + 10;
                try {
                    fonts[this.drawAlign].drawString(g, this.drawText, this.drawX, this.drawY, this.drawWidth);
                } catch (Throwable e) {
                    g.setColor(16777215);
                    g.drawString2(this.drawText, this.drawX, this.drawY, this.drawWidth);
                }
                i++;
            }
            // The queue is emptied after every frame, so callers must queue their records again
            // each frame.
            clearAll();
        }
    }

    final void drawLines(AbstractGraphics g, int x) {
        try {
            if (pendingCount > 0) {
                // Clamps scrollOffset to between 0 and totalLines - visibleLines, or to 0 when all
                // rows fit. For example, 10 rows with 4 visible allow 0 to 6.
                if (this.scrollOffset < 0 || this.visibleLines >= this.totalLines) {
                    this.scrollOffset = 0;
                } else if (this.scrollOffset + this.visibleLines > this.totalLines) {
                    this.scrollOffset = this.totalLines - this.visibleLines;
                }

                GameData.hoverRow = -1;
                computeScroll();
                // The first paragraph whose first row is on screen.
                this.selectedLine = this.charOffset == 0 ? this.firstLine : this.firstLine + 1;
                this.index = this.scrollOffset;
                while (this.index < this.scrollOffset + this.visibleLines && this.index < this.totalLines) {
                    // On a paragraph's first row, the cursor sprite is drawn when the paragraph
                    // index equals GameData.attackX, and a marker is drawn for its message type.
                    // This cursor step runs even when g is null.
                    if (this.charOffset == 0) {
                        if (this.firstLine == GameData.attackX) {
                            GameData.hoverRow = this.index - this.scrollOffset;
                            GameData.hoverCol = this.wrappedLines[this.firstLine].length - 1;
                            if (!this.owner.actionPending && GameData.hoverRow >= 0) {
                                this.owner.drawSpriteGroup(GameData.cursorBaseX + GameData.hoverCol, GameData.cursorY, GameData.cursorBaseY + this.offsetY + GameData.hoverRow * lineHeight);
                            }
                        }

                        if (g != null) {
                            if (GameData.messageTypes[this.firstLine] == 2) {
                                TextRenderer font = fonts[1];
                                String starTxt = starTag;
                                int markOffsetX = GameData.markerX;
                                int drawXPos = this.owner.originX + 15 + markOffsetX;
                                int drawYPos = GameData.markerY + (this.owner.originX + 15) + this.offsetY;
                                font.drawString(g, starTxt, drawXPos, drawYPos + (this.index - this.scrollOffset - 1) * lineHeight, 17);
                            } else {
                                this.owner.drawSpriteGroup(GameData.markerBase + GameData.messageTypes[this.firstLine], GameData.markerX, GameData.markerY + this.offsetY + (this.index - this.scrollOffset - 1) * lineHeight);
                            }
                        }
                    }

                    // Walks the rows of the current paragraph. The row at charOffset equal to the
                    // line count draws the arrow sprite instead of text.
                    while (this.charOffset <= this.wrappedLines[this.firstLine].length && this.index < this.scrollOffset + this.visibleLines && this.index < this.totalLines) {
                        this.drawX = x;
                        this.drawY = this.startX + (this.index - this.scrollOffset) * lineHeight;
                        this.drawX += this.host.gameState.originX + 15;
                        this.drawY += this.host.gameState.originY + 10;
                        if (g != null) {
                            if (this.charOffset < this.wrappedLines[this.firstLine].length) {
                                fonts[0].drawString(g, this.wrappedLines[this.firstLine][this.charOffset], this.drawX, this.drawY, 20);
                            } else {
                                this.owner.drawSpriteGroup(GameData.arrowX, GameData.arrowY, GameData.arrowBaseY + this.offsetY + (this.index - this.scrollOffset) * lineHeight);
                            }
                        }

                        // Records the last paragraph whose final text row was reached.
                        if (this.charOffset == this.wrappedLines[this.firstLine].length - 1) {
                            this.lastLine = this.firstLine;
                        }
                        this.charOffset++;
                        this.index++;
                    }
                    this.firstLine++;
                    this.charOffset = 0;
                }

                this.atTop = this.scrollOffset == 0;
                this.atEnd = this.scrollOffset + this.visibleLines >= this.totalLines;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds message mode from GameData's messages, starting at paragraph startLine. Paragraph i
     * spans messageOffsets[i] to messageOffsets[i + 1], so the offsets run one past messageCount.
     * startLine 0 rebuilds everything, while a higher start appends after the rows already counted
     * in totalLines.
     */
    final void wrapText(int startX, int maxWidth, int visibleHeight, int startLine) {
        try {
            this.owner.layoutDirty = false;
            if (this.wrappedLines == null) {
                resetLayout();
            }
            if (startLine < GameData.messageCount) {
                boolean rebuild = startLine == 0;
                if (rebuild) this.totalLines = 0;
                int lineBase = this.totalLines;
                int i = startLine;
                while (i < GameData.messageCount) {
                    String paragraph = bytesToString(GameData.messageChars, GameData.messageOffsets[i], GameData.messageOffsets[i + 1] - GameData.messageOffsets[i]);
                    this.wrappedLines[i] = GameConfig.toStringArray(GameConfig.wrapText(maxWidth, paragraph, fonts[0]));
                    this.totalLines += this.wrappedLines[i].length + 1;
                    int sub = 0;
                    while (sub < this.wrappedLines[i].length + 1) {
                        // Every row of the paragraph, its extra row included, is tagged with the
                        // paragraph index, starting after the rows already laid out.
                        this.lineIndexes[lineBase] = (byte) i;
                        sub++;
                        lineBase++;
                    }
                    i++;
                }
                pendingCount = GameData.messageCount;
                this.visibleLines = visibleHeight / lineHeight;
                if (rebuild || this.owner.actionPending) {
                    // A rebuild, or a pending action, scrolls to the bottom so the newest rows
                    // show.
                    this.scrollOffset = Math.max(this.totalLines - this.visibleLines, 0);
                }
                // Too few rows to fill the view pushes them down, so they sit at the bottom. With
                // 8 visible, 5 rows and a height of 18, offsetY is 54.
                this.offsetY = this.visibleLines > this.totalLines ? (this.visibleLines - this.totalLines) * lineHeight : 0;
                this.startX = this.offsetY + startX;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            this.host.showOverlay("BICH " + e);
            GameConfig.pause(5000L);
        }
    }

    final void drawPending(AbstractGraphics g) {
        if (pendingCount > 0) {
            // scrollOffset is used as set, and the walk stops at totalLines.
            this.index = this.scrollOffset;
            while (this.index < this.scrollOffset + this.visibleLines && this.index < this.totalLines) {
                this.drawX = pendingAttrs[this.index][0];
                this.drawY = this.startX + (this.index - this.scrollOffset) * lineHeight;
                this.drawWidth = pendingAttrs[this.index][2];
                this.drawAlign = pendingAttrs[this.index][3];
                this.drawText = pendingTexts[this.index];
                this.drawX += this.host.gameState.originX + 15;
                this.drawY += this.host.gameState.originY + 10;
                try {
                    fonts[this.drawAlign].drawString(g, this.drawText, this.drawX, this.drawY, this.drawWidth);
                } catch (Throwable e) {
                    g.setColor(16777215);
                    g.drawString2(this.drawText, this.drawX, this.drawY, this.drawWidth);
                }
                this.index++;
            }
            this.atTop = this.scrollOffset == 0;
            this.atEnd = this.scrollOffset + this.visibleLines >= this.totalLines;
        }
    }
}
