/*
 * Holds the game's four text tables and four fonts, and draws three kinds of text: entries queued
 * on a static stack, one block of wrapped static text, and a scrollable list of message lines.
 * pushEntry and pushText queue a position, anchor, font and either a table/id pair or a pushed
 * string; drawEntries paints the queue, offset into the game view, and then empties it. wrapText
 * splits one string into the static lines drawn by drawLineTexts, while rewrapLines wraps each
 * message in GameState's byte buffer into wrapped, which drawWrappedLines pages through with icons
 * and separator rows. The static arrays grow ten slots at a time when full.
 */
package com.jalrorel.game.artofwar2ol.battle;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;
import com.jalrorel.game.artofwar2ol.AppBase;
import com.jalrorel.game.artofwar2ol.TextRenderer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

// ==================================================
public final class TextView2
// ==================================================
{
	/**
	 * Tables 0, 1 and 3 are read by getMessage, getLabel and getHint, and table 2 is written by
	 * setText; an entry whose table is 4 reads entryStrings instead.
	 */
	public static final String[][] texts = new String[4][];
	/**
	 * Indexed by an entry's or line's font field; loadFonts fills all four slots.
	 */
	public static final TextLayout[] getPatternSymbol = new TextLayout[4];

	// pushed entries: x, y, anchor, font, text table, text id
	private static int[][] entries = new int[120][6];
	public static int entryCount = 0;

	/**
	 * Strings pushed directly; an entry with table 4 holds its index into this array.
	 */
	private static String[] entryStrings = new String[60];
	private static int entryStringCount = 0;

	// wrapped lines and their x, y, anchor, font
	private static String[] lines = new String[120];
	private static int[][] lineParams = new int[120][4];
	private static int lineCount = 0;

	public static String ltMark = "<";
	public static String dotMark = ".";
	public static String starMark = "*";
	public static String ampMark = "&";

	public static char ordinalMark = '\u00ba';
	public static char guillemetMark = '\u00bb';

	/**
	 * Row height in pixels for all wrapped text; replaced by the renderer's text height when
	 * TextLayout.checkHeight is set.
	 */
	static byte lineHeight = 11;

	private static String sourceText = null;

	/**
	 * Align types 0, 1 and 2 map to these anchors; wrapText moves x by half the width for 17 and
	 * by the full width for 24, and leaves it for 20.
	 */
	public static final int[] anchors = { 20, 17, 24 };

	static {
		byte[] specialChars = { -128, -127, -126, -125, -124, -123, -122, -121, -120, -112, -111, -110, -70, -69 };
	}

	boolean atEnd;

	/**
	 * Cursor into wrapped: a message index and a row within it, where row wrapped[m].length is the
	 * separator; index() sets it and drawWrappedLines advances it.
	 */
	int messageIndex;
	int subLineIndex;
	private int lineSum;

	GameHost host;

	int visibleIndex;

	/**
	 * Scratch copies of the entry or line being drawn, shared by drawEntries, drawWrappedLines and
	 * drawLineTexts.
	 */
	int textTable;
	int textId;
	int drawX;
	int drawY;
	int drawAnchor;
	int drawFont;
	String drawnText;

	/**
	 * textTop is the y of the first visible row; topPadding is the blank space above a message
	 * list shorter than the view.
	 */
	int textTop;
	int topPadding;
	int visibleRows;

	/**
	 * Both count wrapped rows including one separator row per message; scrollRow is the first row
	 * shown.
	 */
	int totalRows;
	int scrollRow;

	boolean atStart;

	// message index of each wrapped row
	byte[] rowMessage = new byte[500];
	/**
	 * One array of wrapped rows per message, indexed like GameState's lines; wrapText sets it back
	 * to null.
	 */
	private String[][] wrapped = null;

	/**
	 * Set by drawWrappedLines to the first message whose start is on screen and the last whose
	 * final text row was drawn; -1 before any draw.
	 */
	public int firstVisible = -1;
	public int lastVisible = -1;

	private String replaced = null;
	private String[][] replacements = null;
	private String[] infoStrings = null;

	ArtOfWarGameThread game;

	public TextView2(ArtOfWarGameThread game)
	{
		this.game = game;

		if (TextLayout.checkHeight) {
			// The same height is copied to GameState.lineHeight.
			lineHeight = (byte)(TextRenderer.getInstance().getTextHeight());
			GameState.lineHeight = lineHeight;
		}
	}

	// ----------------
	public static final int getTopValue()
	// ----------------
	{
		// Returns the x of the last queued entry, or 0 when the queue is empty.
		return entryCount < 1 ? 0 : entries[entryCount - 1][0];
	}

	// ----------------
	static int checkLicense(AppBase app, Hashtable result, String property, int encoding)
	// ----------------
	{
		// Looks the property up in app properties, then system properties, then "name: value"
		// lines of a resource; a missing value negates the base code, stores it in result under
		// the checksum property name and returns it.
		int code = LicenseCheck.baseValue();
		String key = new String(LicenseCheck.checksumProperty);

		try
		{
			String checksum = app.getAppProperty(key);
			String value = app.getAppProperty(property);

			if (value == null)
			{
				value = System.getProperty(property);
			}

			if (value == null)
			{
				// look the property up in the resource as "name: value" lines
				InputStream stream = Config.openResource(new String(LicenseCheck.resourceName));
				DataInputStream in = new DataInputStream(stream);

				try
				{
					String line;

					while ((line = Config.readLine(in, false)) != null)
					{
						int colon = line.indexOf(':');

						if (colon > -1 && line.substring(0, colon).equals(property))
						{
							// The value starts two characters after the colon, skipping it and one
							// space, so "name: x" gives "x".
							value = line.substring(colon + 2, line.length());
							break;
						}
					}
				}
				catch (EOFException e)
				{
				}

				in.close();
			}

			if (value == null)
			{
				code = -code;
				result.put(key, "" + code);
				return code;
			}

			// A value found by any lookup returns the base code unchanged.
			if (value != null)
			{
				return code;
			}

			byte[] bytes = Config.parseBytes(value, encoding, false);
			int expected = checksum == null ? -1 : Integer.parseInt(checksum);
			int actual = (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff);
			String empty = new String();

			if (Math.abs(expected - actual) < 3 && Math.abs((expected >> 2) - (actual >> 2)) < 2)
			{
				code = -LicenseCheck.baseValue();
				result.put(key, "" + code);
			}

			key = new String(LicenseCheck.mirrorProperty);
			String mirror = app.getAppProperty(key);

			if (mirror.equals(empty))
			{
				result.put(key, empty);
				return code;
			}

			// reversed copy of the property value
			key = "";
			for (int i = mirror.length() - 1; i >= 0; i--)
			{
				key = key + mirror.charAt(i);
			}

			if (mirror.equals(key))
			{
				code -= code - 35335 - (Integer.parseInt(mirror) >> 8);
				result.put(key, "" + code);
			}

			return code;
		}
		catch (Exception e)
		{
		}

		// An exception in the lookups ends here with the same negated code stored as for a missing
		// value.
		code = -code;
		result.put(key, "" + code);
		return code;
	}

	// ----------------
	static int getByteTextWidth(byte[] charsource, int len)
	// ----------------
	{
		// Bytes become chars of the same code 0–255 and are measured in font 0, less two pixels.
		return getPatternSymbol[0].measureWidth(bytesToString(charsource, 0, len)) - 2;
	}

	// ----------------
	private final String replacemarks(int table, int id)
	// ----------------
	{
		// Starts from the stored table text; for table 1 the id picks placeholder/value pairs,
		// each then replaced in order by Config.replaceAll, and other tables come back as stored.
		replaced = texts[table][id];
		replacements = null;

		if (table == 1)
		{
			switch (id)
			{
				case 0:
					replacements = new String[][] { { "[V]", Config.fullVersion } }; 
					// The appended text is also searched for the placeholder, since replacement
					// runs after this.
					replaced += TextLayout.checkFlag(Config.fullVersion);
					break;

				case 28:
				case 30:
				case 41:
					infoStrings = host.getInfoStrings();
					// Without info strings the placeholders stay in the text.
					if (infoStrings != null)
					{
						replacements = new String[][] { { "[N]", infoStrings[0] }, { "[T]", infoStrings[1] }, { "[P]", infoStrings[2] } };
					}
					infoStrings = null;
					break;

				case 34: 
				case 35: 
				case 33:
					// Level names sit in table 0 from index 246, offset by the current level
					// index.
					replacements = new String[][] { { "[R]", texts[0][game.gameView.levelIndex + 246] + ampMark }, { "[H]", "" + Config.defaultLimit } };
					break;

				case 40: 
					replacements = new String[][] { { "[E]", "" + GameState.statValue } }; 
					break;

				case 59: 
					replacements = new String[][] { { "[H]", "" + Config.smallLimit } }; 
					break;

				case 62:
					// Seconds left of a five-minute window starting at host.startTime, clamped at
					// 0 and shown as zero-padded mm:ss; e.g. 65 seconds left gives "01:05".
					int t = Math.max((int)(host.startTime + 300 * 1000 - game.frameTime) / 1000, 0);
					replacements = new String[][] { { "[T]", "" + (t / 60 < 10 ? "0" : "") + (t / 60) + ":" + (t % 60 < 10 ? "0" : "") + (t % 60) } };
					break;
			}
		}

		if (replacements != null)
		{
			for (int i = 0; i < replacements.length; i++)
			{
				replaced = Config.replaceAll(replaced, replacements[i][0], replacements[i][1]);
			}
		}

		return replaced;
	}

	// ----------------
	public static String bytesToString(byte[] array, int offset, int size)
	// ----------------
	{
		String s = "";

		// Null or empty arrays or size below 1 give ""; an index past the array end is skipped by
		// the caught exception, so the result can be shorter than size.
		if (array != null && array.length >= 1 && size >= 1)
		{
			for (int i = offset; i < offset + size; i++)
			{
				try
				{
					// Masking maps byte -1 to char 255 instead of a negative code.
					s += (char)(array[i] & 0xFF);
				}
				catch (Exception e)
				{
				}
			}
		}

		return s;
	}

	// ----------------
	private static void incrementStack(byte B)
	// ----------------
	{
		// Selector 0 grows entries, 1 grows entryStrings and 2 grows lines together with
		// lineParams, each by ten slots; other values do nothing.
		switch (B)
		{
			case 0:
				{
					int[][] grownEntries = new int[entries.length + 10][];
					System.arraycopy(entries, 0, grownEntries, 0, entries.length);
					entries = grownEntries;

					// The copy only moves existing row references, so the ten new slots need fresh
					// rows or writing to them would throw.
					for (int i = 0; i < 10; i++)
					{
						entries[entries.length - 1 - i] = new int[6];
					}
				}
				break;

			case 1:
				{
					String[] grownStrings = new String[entryStrings.length + 10];
					System.arraycopy(entryStrings, 0, grownStrings, 0, entryStrings.length);
					entryStrings = grownStrings;
				}
				break;

			case 2:
				{
					String[] grownLines = new String[lines.length + 10];
					System.arraycopy(lines, 0, grownLines, 0, lines.length);
					lines = grownLines;

					int[][] grownParams = new int[lineParams.length + 10][];
					System.arraycopy(lineParams, 0, grownParams, 0, lineParams.length);
					lineParams = grownParams;

					for (int i = 0; i < 10; i++)
					{
						lineParams[lineParams.length - 1 - i] = new int[4];
					}
				}
				break;
			default:
				break;
		}
	}

	// ----------------
	static void pushAligned(int posX, int posY, int align, int id)
	// ----------------
	{
		// Queues text id of table 0 in font 0.
		pushEntry(0, id, posX, posY, anchors[align], 0);
	}

	// ----------------
	private static final void pushEntry(int table, int id, int x, int y, int anchor, int font)
	// ----------------
	{
		// Grows before writing so the slot at entryCount exists.
		if (entryCount >= entries.length)
		{
			incrementStack((byte)0);
		}

		entries[entryCount][4] = table;
		entries[entryCount][5] = id;
		entries[entryCount][0] = x;
		entries[entryCount][1] = y;
		entries[entryCount][2] = anchor;
		entries[entryCount][3] = font;

		entryCount++;
	}

	// ----------------
	static void pushString(int px, int py, int alignType, String str, int font)
	// ----------------
	{
		int fontIndex = 0;

		// A negative font selects font 0 and font n selects font n+1, e.g. font 0 draws with
		// getPatternSymbol[1].
		if (font >= 0)
		{
			fontIndex = font + 1;
		}

		pushText(str, px, py, anchors[alignType], fontIndex);
	}

	// ----------------
	public static void setText(int id, String text)
	// ----------------
	{
		// Ids past the end of table 2 are ignored.
		if (id < texts[2].length)
		{
			texts[2][id] = text;
		}
	}

	// ----------------
	public static final void setLastText(String text, int id)
	// ----------------
	{
		texts[id][texts[id].length - 1] = text;
	}

	// ----------------
	public static final void setTopValue(int value)
	// ----------------
	{
		// Moves the last queued entry to a new x; does nothing with an empty queue.
		if (entryCount > 0)
		{
			entries[entryCount - 1][0] = value;
		}
	}

	// ----------------
	private static final void pushText(String string, int x, int y, int anchor, int font)
	// ----------------
	{
		// Null strings queue nothing.
		if (string == null)
		{
			return;
		}

		// table 4 refers to a directly pushed string
		pushEntry(4, entryStringCount, x, y, anchor, font);

		// The entry already holds entryStringCount as its index, so the string must go into that
		// same slot.
		if (entryStringCount >= entryStrings.length)
		{
			incrementStack((byte)1);
		}

		entryStrings[entryStringCount++] = string;
	}

	// ----------------
	public static final void resetLines(boolean reset)
	// ----------------
	{
		// true reallocates 120 slots, dropping any growth, while false only nulls the used strings
		// and keeps lineParams for reuse.
		if (reset)
		{
			lines = new String[120];
			lineParams = new int[120][4];
		}
		else if (lineCount > 0)
		{
			for (int i = 0; i < lineCount; i++)
			{
				lines[i] = null;
			}
		}

		lineCount = 0;
	}

	// ----------------
	public static final String getTopText()
	// ----------------
	{
		// Resolves the last entry's text from entryStrings or its table; null with an empty queue.
		return entryCount < 1 ? null : (entries[entryCount - 1][4] == 4 ? entryStrings[entries[entryCount - 1][5]] : texts[entries[entryCount - 1][4]][entries[entryCount - 1][5]]);
	}

	// ----------------
	private static final void clearStrings()
	// ----------------
	{
		if (entryStringCount > 0)
		{
			for (int i = 0; i < entryStringCount; i++)
			{
				entryStrings[i] = null;
			}

			entryStringCount = 0;
		}
	}

	// ----------------
	private static final void clearEntries()
	// ----------------
	{
		// Strings are cleared only when entries exist, since each pushed string comes with its own
		// entry.
		if (entryCount > 0)
		{
			entryCount = 0;

			clearStrings();
		}
	}

	// ----------------
	private static final void addLine(String str, int x, int y, int align, int font)
	// ----------------
	{
		// lineParams grows with lines, so both share one index.
		if (lineCount >= lines.length)
		{
			incrementStack((byte)2);
		}

		lineParams[lineCount][0] = x;
		lineParams[lineCount][1] = y;
		lineParams[lineCount][2] = align;
		lineParams[lineCount][3] = font;

		lines[lineCount] = str;
		lineCount++;
	}

	// ----------------
	final void free(int removeCount)
	// ----------------
	{
		// Drops the oldest removeCount messages from wrapped, shifting the rest down and taking
		// their rows, each wrapped length plus the separator, off totalRows; removing all of them
		// resets the buffer instead.
		if (removeCount >= lineCount)
		{
			resetBuffer();
		}
		else if (removeCount > 0)
		{
			lineCount -= removeCount;

			// Runs to the larger count; slot i is read for the row total before it is overwritten,
			// and earlier passes only overwrite lower slots, e.g. lineCount 5 and removeCount 2
			// subtract messages 0 and 1 and move 2 to 4 into 0 to 2.
			for (int i = 0; i < lineCount || i < removeCount; i++)
			{
				if (i < removeCount)
				{
					totalRows -= wrapped[i].length + 1;
				}

				if (i < lineCount)
				{
					wrapped[i] = wrapped[i + removeCount];
				}
			}
		}
	}

	// ----------------
	final void wrapTextAt(int posX, int posY, int width, int height, int table, int id, int alignType)
	// ----------------
	{
		wrapText(posX, posY, width, height, replacemarks(table, id), alignType);
	}

	// ----------------
	final void wrapText(int posX, int posY, int width, int height, String sourceString, int alignType)
	// ----------------
	{
		host.staticTextMode = true;

		if (wrapped != null)
		{
			// Leaving the message list frees wrapped and reallocates the line arrays, which
			// resetBuffer may have set to null.
			resetWrapped();
		}

		resetLines(false);

		sourceText = sourceString;

		if (sourceText != null)
		{
			// Lines are broken to width using font 0.
			Vector words = Config.wrapText(width, sourceText, getPatternSymbol[0]);

			if (words != null && words.size() >= 1)
			{
				int bool;

				if (alignType < 3)
				{
					bool = anchors[alignType];
				}
				else
				{
					bool = 17;
				}

				// All lines share one x derived from the anchor, and y 0, since drawLineTexts
				// computes y from textTop.
				int itx = posX;

				if (bool == 17)
				{
					itx += width >> 1;
				}
				else if (bool == 24)
				{
					itx += width;
				}

				int wordsLength = words.size();
				for (int i = 0; i < wordsLength; i++)
				{
					addLine((String)words.elementAt(i), itx, 0, bool, 0);
				}

				totalRows = wordsLength;

				// centers the text vertically for align type 3 when it fits
				textTop = ((alignType != 3 || totalRows * lineHeight >= height) ? 0 : (height - totalRows * lineHeight) / 2) + posY;
				// E.g. height 55, lineHeight 11 and three rows with align type 3 gave textTop posY
				// + 11; visibleRows is then 5.
				visibleRows = height / lineHeight;
				scrollRow = 0;
			}
		}
	}

	// ----------------
	final void wrapBytes(int posX, int posY, int align, byte[] byteArray, int offset, int len, int font)
	// ----------------
	{
		// Pushes a byte slice as a directly pushed string; font follows pushString's mapping.
		pushString(posX, posY, align, bytesToString(byteArray, offset, len), font);
	}

	// ----------------
	final void drawEntries(AbstractGraphics g)
	// ----------------
	{
		// Draws entries in push order, offset into the game view by 15 and 10 pixels; a font error
		// falls back to drawString2 in white.
		if (entryCount > 0)
		{
			for (int i = 0; i < entryCount; i++)
			{
				textTable = entries[i][4];
				textId = entries[i][5];
				drawX = entries[i][0];
				drawY = entries[i][1];
				drawAnchor = entries[i][2];
				drawFont = entries[i][3];
				drawnText = textTable == 4 ? entryStrings[textId] : texts[textTable][textId];

				drawX += game.gameView.offsetX + 15;
				drawY += game.gameView.offsetY + 10;

				try {
					getPatternSymbol[drawFont].drawText(g, drawnText, drawX, drawY, drawAnchor);
				} catch (Throwable t) {
					// font failure
					g.setColor(0xFFFFFF);
					g.drawString2(drawnText, drawX, drawY, drawAnchor);
				}
			}

			// Entries and their strings are dropped after drawing, so callers push them again for
			// each draw.
			clearEntries();
		}
	}

	// ----------------
	final void drawWrappedLines(AbstractGraphics g, int px)
	// ----------------
	{
		try {
			if (lineCount > 0)
			{
				// Clamps scrollRow: 0 when negative or when all rows fit, otherwise no further
				// than the last full page, e.g. 20 rows, 8 visible and scrollRow 15 give 12.
				if (scrollRow < 0 || visibleRows >= totalRows)
				{
					scrollRow = 0;
				}
				else
				{
					if (scrollRow + visibleRows > totalRows)
					{
						scrollRow = totalRows - visibleRows;
					}
				}

				GameState.selectedRow = -1;
				index();

				// A top row inside a message makes the next message the first whose start is
				// visible.
				firstVisible = subLineIndex == 0 ? messageIndex : messageIndex + 1;

				visibleIndex = scrollRow;
				while (visibleIndex < scrollRow + visibleRows && visibleIndex < totalRows)
				{
					// At the start of a message the selection row and sprite and the message icon
					// are handled; the icon sits one row above the current row.
					if (subLineIndex == 0)
					{
						if (messageIndex == GameState.selectedLine)
						{
							GameState.selectedRow = visibleIndex - scrollRow;
							GameState.selectedLastLine = wrapped[messageIndex].length - 1;

							if (!host.scrollToEnd && GameState.selectedRow >= 0)
							{
								host.drawSprites(GameState.selectSpriteBase + GameState.selectedLastLine, GameState.selectX, GameState.selectY + topPadding + GameState.selectedRow * lineHeight);
							}
						}

						if (g != null)
						{
							// Icon type 2 is drawn as starMark in font 1 instead of a sprite.
							if (GameState.lineIcons[messageIndex] == 2)
							{
								TextLayout fnt = getPatternSymbol[1];
								String str = starMark;
								int paintX = GameState.iconX + host.offsetX + 15;
								int paintY = GameState.iconY + host.offsetX + 15 + topPadding + (visibleIndex - scrollRow - 1) * lineHeight; 
								int align = 17;

								fnt.drawText(g, str, paintX, paintY, align);
							}
							else
							{
								host.drawSprites(GameState.iconSpriteBase + GameState.lineIcons[messageIndex], GameState.iconX, GameState.iconY + topPadding + (visibleIndex - scrollRow - 1) * lineHeight);
							}
						}
					}

					// the row after the last wrapped line of a message is a separator
					while (subLineIndex <= wrapped[messageIndex].length && visibleIndex < scrollRow + visibleRows && visibleIndex < totalRows)
					{
						drawX = px;

						drawY = textTop + (visibleIndex - scrollRow) * lineHeight;

						drawX += game.gameView.offsetX + 15;
						drawY += game.gameView.offsetY + 10;

						// With g null no text or separator is drawn, but the cursor and the
						// visible and selection fields still update.
						if (g != null)
						{
							if (subLineIndex < wrapped[messageIndex].length)
							{
								getPatternSymbol[0].drawText(g, wrapped[messageIndex][subLineIndex], drawX, drawY, 20);
							}
							else
							{
								host.drawSprites(GameState.separatorSprite, GameState.separatorX, GameState.separatorY + topPadding + (visibleIndex - scrollRow) * lineHeight);
							}
						}

						if (subLineIndex == wrapped[messageIndex].length - 1)
						{
							lastVisible = messageIndex;
						}

						subLineIndex++;
						visibleIndex++;
					}

					messageIndex++;
					subLineIndex = 0;
				}

				atStart = scrollRow == 0;
				atEnd = scrollRow + visibleRows >= totalRows;
			}
		}
		catch (Throwable t)
		{
			// Errors are printed and the remaining rows of this pass are skipped.
			t.printStackTrace();
		}
	}

	// ----------------
	private void resetWrapped()
	// ----------------
	{
		// Frees the message rows and gives the line arrays fresh 120 slots.
		wrapped = null;
		Config.collectGarbage();

		resetLines(true);

		totalRows = 0;
	}

	// ----------------
	private void resetBuffer()
	// ----------------
	{
		// The static line arrays stay null until resetLines(true) reallocates them, which wrapText
		// does through resetWrapped.
		lines = null;
		lineParams = null;
		lineCount = 0;

		Config.collectGarbage();
		wrapped = new String[GameState.maxLines][];

		totalRows = 0;
	}

	// ----------------
	final void rewrapLines(int posY, int width, int height, int startIndex)
	// ----------------
	{
		try {
			host.staticTextMode = false;

			if (wrapped == null)
			{
				resetBuffer();
			}

			if (startIndex < GameState.lineCount)
			{
				// startIndex 0 rewraps from scratch; a higher one appends only the newer messages
				// after the rows already counted.
				boolean reset = startIndex == 0;
				if (reset)
				{
					totalRows = 0;
				}

				int index = totalRows;

				for (int from = startIndex; from < GameState.lineCount; from++)
				{
					// wrap each message line
					String s = bytesToString(GameState.lineBuffer, GameState.lineOffsets[from], GameState.lineOffsets[from + 1] - GameState.lineOffsets[from]);
					// Message from is the byte slice lineOffsets[from] to lineOffsets[from + 1],
					// so lineOffsets needs one entry past the last message.
					wrapped[from] = Config.toStringArray(Config.wrapText(width, s, getPatternSymbol[0]));

					// Each message takes its wrapped rows plus one separator row.
					totalRows += wrapped[from].length + 1;

					for (int i = 0; i < wrapped[from].length + 1; i++)
					{
						// remember which message each row belongs to
						rowMessage[index++] = (byte)from;
					}
				}

				lineCount = GameState.lineCount;

				visibleRows = height / lineHeight;

				if (reset || host.scrollToEnd)
				{
					// Scrolls to the bottom, e.g. 30 rows with 8 visible start at row 22.
					scrollRow = Math.max(totalRows - visibleRows, 0);
				}

				// A list shorter than the view is pushed down by the missing rows, e.g. 5 rows in
				// an 8-row view get 3 * lineHeight of padding.
				topPadding = visibleRows > totalRows ? (visibleRows - totalRows) * lineHeight : 0;
				textTop = topPadding + posY;
			}
		} catch (Throwable t) {
			// Errors are printed, shown with their text through game.showMessage and followed by a
			// 5000 ms pause.
			t.printStackTrace();

			String exceptionName = t + "";
			game.showMessage("BICH " + exceptionName);

			Config.pause(5000L);
		}
	}

	// ----------------
	final void drawLineTexts(AbstractGraphics g)
	// ----------------
	{
		if (lineCount > 0)
		{
			// Draws the static lines from scrollRow, each at its own x, anchor and font, with the
			// same white fallback as drawEntries.
			visibleIndex = scrollRow;

			while (visibleIndex < scrollRow + visibleRows && visibleIndex < totalRows)
			{
				drawX = lineParams[visibleIndex][0];
				drawY = textTop + (visibleIndex - scrollRow) * lineHeight;
				drawAnchor = lineParams[visibleIndex][2];
				drawFont = lineParams[visibleIndex][3];

				drawnText = lines[visibleIndex];

				drawX += game.gameView.offsetX + 15;
				drawY += game.gameView.offsetY + 10;

				try {
					getPatternSymbol[drawFont].drawText(g, drawnText, drawX, drawY, drawAnchor);
				} catch (Throwable t) {
					// font failure
					g.setColor(0xFFFFFF);
					g.drawString2(drawnText, drawX, drawY, drawAnchor);
				}
				visibleIndex++;
			}

			atStart = scrollRow == 0;
			atEnd = scrollRow + visibleRows >= totalRows;
		}
	}

	// ----------------
	private final void index()
	// ----------------
	{
		// finds the message and its wrapped row at the scroll position
		messageIndex = -1;
		// lineSum ends at the row index of each message's separator; afterwards subLineIndex is
		// scrollRow's offset in that message, e.g. messages of 2 and 3 rows with scrollRow 4 stop
		// at message 1 with lineSum 6, giving 3 + 1 - 2 - 1 = 1.
		lineSum = -1;

		do {
			lineSum += wrapped[++messageIndex].length + 1;
		} while (messageIndex < lineCount && lineSum < scrollRow);

		subLineIndex = wrapped[messageIndex].length + 1 - (lineSum - scrollRow) - 1;
	}

	// ----------------
	public static final String getMessage(int id)
	// ----------------
	{
		// Table 0 text; getLabel and getHint read tables 1 and 3.
		return texts[0][id];
	}

	// ----------------
	public static final String getLabel(int id)
	// ----------------
	{
		return texts[1][id];
	}

	// ----------------
	public static final String getHint(int id)
	// ----------------
	{
		return texts[3][id];
	}

	// ----------------
	public static final void loadFonts()
	// ----------------
	{
		for (int i = 0; i < getPatternSymbol.length; i++)
		{
			getPatternSymbol[i] = TextLayout.load("/f" + i, 0, false);
		}

		int light_adjust;
		int bold_adjust;

		// Base offsets depend on font 0's line height: above 20 gives 2 and 7, above 16 gives 1
		// and 7, otherwise 3 and 5.
		if (getPatternSymbol[0].lineHeight > 20) {
			light_adjust = 2;
			bold_adjust = 7;
		} else if (getPatternSymbol[0].lineHeight > 16) {
			light_adjust = 1;
			bold_adjust = 7;
		} else {
			light_adjust = 3;
			bold_adjust = 5;
		}

		for (int i = 0; i < getPatternSymbol.length; i++)
		{
			// Fonts 0 and 1 move up by the larger offset when useNativeLayout is set and by the
			// smaller one otherwise; fonts 2 and 3 always get baseY 1.
			if ((i != 2) && (i != 3))
			{
				if (getPatternSymbol[i].useNativeLayout)
				{
					getPatternSymbol[i].baseY = -bold_adjust;
				}
				else
				if (i == 0 || i == 1)
				{
					getPatternSymbol[i].baseY = -light_adjust;
				}
			}
			else
			{
				getPatternSymbol[i].baseY = 1;
			}
		}

		// Colors are set only when the text height check is on.
		if (TextLayout.checkHeight)
		{
			getPatternSymbol[0].color = 0xC3FFFF;
			getPatternSymbol[1].color = 0xFFD52B;

			getPatternSymbol[2].color = 0x00C9DD;
			getPatternSymbol[3].color = 0xFFD52B;
		}
	}

// ==================================================
}
// ==================================================
