/*
 * Holds the string tables and fonts and lays out and draws text in three ways. Single entries are
 * pushed onto a static draw stack: pushLine for string-table entries, and pushTextLine or
 * addPoolString for loose strings kept in a string pool. drawStack paints all of them once and
 * then empties the stack. layoutText wraps one text into rows kept in the temp pool, and drawTemp
 * paints the window of visibleLines rows that starts at scrollTop. layoutPages wraps each segment
 * of GameData.pendingCommand into its own page with one extra row after it, and drawPage paints
 * the visible rows together with per-page sprites.
 */
package com.jalrorel.game.artofwar2ol.battle3;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;
import com.jalrorel.game.artofwar2ol.AppBase;
import com.jalrorel.game.artofwar2ol.TextRenderer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class TextBox
{

	public static final String stringTables[][] = new String[4][];
	public static final Font fonts[] = new Font[4];
	/**
	 * Row layout: [0] x, [1] y, [2] anchor, [3] font index, [4] string table 0 to 3 or 4 for
	 * stringPool, [5] index into that source.
	 */
	private static int stackEntries[][] = new int[120][6];
	public static int stackSize = 0;
	private static String stringPool[] = new String[60];
	private static int stringPoolSize = 0;
	private static String tempStrings[] = new String[120];
	/**
	 * Row layout: [0] x, [1] y, [2] anchor, [3] font index; drawTemp takes y from firstLineY, not
	 * from column 1.
	 */
	private static int tempEntries[][] = new int[120][4];
	private static int tempSize = 0;
	public static String tagOpen = "<";
	public static String tagDot = ".";
	public static String tagStar = "*";
	public static String tagAmp = "&";
	public static char markerLeft = '\272';
	public static char markerRight = '\273';
	/**
	 * Row height in pixels for every layout; it is static, so any instance built with the native
	 * renderer changes it for all.
	 */
	static byte lineHeight = 11;
	private static String pendingText = null;
	/**
	 * Anchor values indexed by align; layoutText treats 17 as centred, 24 as right-aligned and
	 * anything else as left.
	 */
	public static final int alignModes[] = {
		20, 17, 24
	};
	boolean atBottom;
	int pageIndex;
	int lineInPage;
	private int lineOffset;
	BattleScene session;
	int scanIndex;
	int entryType;
	int entryIndex;
	int drawX;
	int drawY;
	int drawWidth;
	int drawAlign;
	String drawText;
	int firstLineY;
	int lineOffsetY;
	int visibleLines;
	int totalLines;
	int scrollTop;
	boolean atTop;
	/**
	 * layoutPages stores here, for each row, the index of the page that row belongs to.
	 */
	byte charBuf[] = new byte[500];
	/**
	 * One array of wrapped lines per page, filled by layoutPages; every page takes its line count
	 * plus one rows.
	 */
	private String pages[][] = (String[][])null;
	public int focusPage = -1;
	public int lastPage = -1;
	private String currentText = null;
	private String substitutions[][] = (String[][])null;
	private String tokens[] = null;
	GameCanvas game;

	static 
	{
		byte reservedCodes[] = {
			-128, -127, -126, -125, -124, -123, -122, -121, -120, -112, 
			-111, -110, -70, -69
		};
	}

	public TextBox(GameCanvas midlet)
	{
		game = midlet;
		if (Font.useNativeRenderer)
		{
			lineHeight = (byte)TextRenderer.getInstance().getTextHeight();
			GameData.defaultMode = lineHeight;
		}
	}

	/**
	 * x of the top stack entry, or 0 when the stack is empty.
	 */
	public static final int topValue()
	{
		return stackSize >= 1 ? stackEntries[stackSize - 1][0] : 0;
	}

	// Looks the property up in the app descriptor, the system properties and the manifest;
	// a missing property negates the seed.
	static int resolveSetting(AppBase app, Hashtable hashtable, String name, int format)
	{
		int seed = BattleSimulator.getSeed();
		String key = new String(BattleSimulator.MIDLET_JAR_SIZE_KEY);
		try
		{
			String jarSize = app.getProperty(key);
			String value = app.getProperty(name);
			if (value == null)
			{
				value = System.getProperty(name);
			}
			if (value == null)
			{
				// The resource is read line by line for a line of the form name, colon, space,
				// value.
				InputStream stream = AppConfig.openResource(new String(BattleSimulator.MANIFEST_PATH));
				DataInputStream input = new DataInputStream(stream);
				do
				{
					String line;
					int colon;
					try
					{
						line = AppConfig.readLine(input, false);
					}
					catch (EOFException eofexception)
					{
						break;
					}
					if (line == null)
					{
						break;
					}
					if ((colon = line.indexOf(':')) > -1 && line.substring(0, colon).equals(name))
					{
						// Skips the colon and the single space after it.
						value = line.substring(colon + 2, line.length());
						break;
					}
				}
				while (true);
				input.close();
			}
			if (value == null)
			{
				// Not found anywhere: the negated seed is stored under the jar-size key and
				// returned.
				seed = -seed;
				hashtable.put(key, String.valueOf(seed));
				return seed;
			}
			if (value != null)
			{
				return seed;
			}
			byte bytes[] = AppConfig.hexToBytes(value, format, false);
			int expected = jarSize == null ? -1 : Integer.parseInt(jarSize);
			int actual = (bytes[0] & 255) << 24 | (bytes[1] & 255) << 16 | (bytes[2] & 255) << 8 | (bytes[3] & 255) << 0;
			String empty = new String();
			if (Math.abs(expected - actual) < 3 && Math.abs((expected >> 2) - (actual >> 2)) < 2)
			{
				seed = -BattleSimulator.getSeed();
				hashtable.put(key, seed + "");
			}
			String profile = app.getProperty(key = new String(BattleSimulator.MIDLET_PROFILE_KEY));
			if (profile.equals(empty))
			{
				hashtable.put(key, empty);
				return seed;
			}
			key = "";
			for (int i = profile.length() - 1; i >= 0; i--)
			{
				key = key + profile.charAt(i);
			}
			if (profile.equals(key))
			{
				seed -= seed - 35335 - (Integer.parseInt(profile) >> 8);
				hashtable.put(key, "" + seed);
			}
		}
		catch (Exception exception)
		{
			seed = -seed;
			hashtable.put(key, "" + seed);
		}
		return seed;
	}

	/**
	 * Pixel width of the bytes drawn in font 0, minus 2.
	 */
	static int decodeIndex(byte data[], int length)
	{
		return (TextBox.fonts[0].stringWidth(bytesToString(data, 0, length)) - 2);
	}

	/**
	 * Fetches the entry and fills its placeholders; only table 1 entries get placeholders, and any
	 * other entry is returned unchanged.
	 */
	private final String buildText(int table, int index)
	{
		currentText = stringTables[table][index];
		substitutions = (String[][])null;
		if (table != 0 && table == 1)
		{
			switch (index)
			{
			case 0: // '\0'
				substitutions = (new String[][] {
					new String[] {
						"[V]", AppConfig.versionLabel
					}
				});
				currentText = currentText + Font.format(AppConfig.versionLabel);
				break;

			case 28: // '\034'
			case 30: // '\036'
			case 41: // ')'
				// [N], [T] and [P] come from matchInfo; a null result leaves the placeholders
				// untouched.
				tokens = session.matchInfo();
				if (tokens != null)
				{
					substitutions = (new String[][] {
						new String[] {
							"[N]", tokens[0]
						}, new String[] {
							"[T]", tokens[1]
						}, new String[] {
							"[P]", tokens[2]
						}
					});
				}
				tokens = null;
				break;

			case 33: // '!'
			case 34: // '"'
			case 35: // '#'
				// [R] is the rank name, taken from table 0 at 246 plus the rank index.
				substitutions = (new String[][] {
					new String[] {
						"[R]", stringTables[0][game.state.rankIndex + 246] + tagAmp
					}, new String[] {
						"[H]", AppConfig.limitHigh + ""
					}
				});
				break;

			case 59: // ';'
				substitutions = (new String[][] {
					new String[] {
						"[H]", AppConfig.limitLow + ""
					}
				});
				break;

			case 62: // '>'
				// seconds left of a five minute timer
				int seconds = Math.max((int)((session.timerStart + 300000L) - game.frameStart) / 1000, 0);
				substitutions = (new String[][] {
					new String[] {
						"[T]", "" + (((seconds / 60) >= 10) ? "" : "0") + seconds / 60 + ":" + ((seconds % 60 >= 10) ? "" : "0") + seconds % 60
					}
				});
				break;

			case 40: // '('
				substitutions = (new String[][] {
					new String[] {
						"[E]", "" + GameData.batchSize
					}
				});
				break;
			}
		}
		if (substitutions != null)
		{
			// Pairs are applied in order, so text put in by an earlier pair can be matched by a
			// later one.
			for (int k = 0; k < substitutions.length; k++)
			{
				currentText = AppConfig.replaceAll(currentText, substitutions[k][0], substitutions[k][1]);
			}
		}
		return currentText;
	}

	/**
	 * Each byte becomes a char from 0 to 255. Positions past the end of the array are skipped by
	 * the catch, and null data, empty data or a length below 1 gives "".
	 */
	public static String bytesToString(byte data[], int offset, int length)
	{
		if (data == null || data.length < 1 || length < 1)
		{
			return "";
		}
		String text = "";
		for (int j = offset; j < offset + length; j++)
		{
			try
			{
				text = text + (char)(data[j] & 255);
			}
			catch (Exception exception)
			{
			}
		}
		return text;
	}

	/**
	 * Grows pool 0 (draw stack), 1 (string pool) or 2 (temp strings with their entries) by ten;
	 * int tables get fresh rows for the added slots.
	 */
	private static void growPool(byte pool)
	{
		switch (pool)
		{
		case 0: // '\0'
			int grownEntries[][] = new int[stackEntries.length + 10][];
			System.arraycopy(stackEntries, 0, grownEntries, 0, stackEntries.length);
			stackEntries = grownEntries;
			for (int i = 0; i < 10; i++)
			{
				stackEntries[(stackEntries.length - 1) - i] = new int[6];
			}

			break;

		case 1: // '\001'
			String grownPool[] = new String[stringPool.length + 10];
			System.arraycopy(stringPool, 0, grownPool, 0, stringPool.length);
			stringPool = grownPool;
			break;

		case 2: // '\002'
			String grownStrings[] = new String[tempStrings.length + 10];
			System.arraycopy(tempStrings, 0, grownStrings, 0, tempStrings.length);
			tempStrings = grownStrings;
			int grownTemp[][] = new int[tempEntries.length + 10][];
			System.arraycopy(tempEntries, 0, grownTemp, 0, tempEntries.length);
			tempEntries = grownTemp;
			for (int j = 0; j < 10; j++)
			{
				tempEntries[(tempEntries.length - 1) - j] = new int[4];
			}

			break;
		}
	}

	static void pushLine(int x, int y, int align, int index)
	{
		// Type 0 makes drawStack read string table 0; font index 0.
		pushEntryRaw(0, index, x, y, alignModes[align], 0);
	}

	private static final void pushEntryRaw(int type, int index, int x, int y, int anchor, int font)
	{
		if (stackSize >= stackEntries.length)
		{
			growPool((byte)0);
		}
		stackEntries[stackSize][4] = type;
		stackEntries[stackSize][5] = index;
		stackEntries[stackSize][0] = x;
		stackEntries[stackSize][1] = y;
		stackEntries[stackSize][2] = anchor;
		stackEntries[stackSize][3] = font;
		stackSize++;
	}

	static void pushTextLine(int x, int y, int align, String text, int font)
	{
		// Font -1 or less maps to fonts[0], any other value to the next font: 0 to fonts[1], 2 to
		// fonts[3].
		font = font < 0 ? 0 : font + 1;
		addPoolString(text, x, y, alignModes[align], font);
	}

	public static void setHelpText(int index, String text)
	{
		// Only the upper bound is checked.
		if (index < stringTables[2].length)
		{
			stringTables[2][index] = text;
		}
	}

	public static final void setStringTableEntry(String text, int table)
	{
		stringTables[table][stringTables[table].length - 1] = text;
	}

	private static final void addPoolString(String text, int x, int y, int anchor, int font)
	{
		if (text != null)
		{
			// The entry is pushed with the current pool size as its index, which is the slot the
			// string fills next; a null text pushes nothing.
			pushEntryRaw(4, stringPoolSize, x, y, anchor, font);
			if (stringPoolSize >= stringPool.length)
			{
				growPool((byte)1);
			}
			stringPool[stringPoolSize++] = text;
		}
	}

	/**
	 * full swaps in fresh 120-entry arrays; otherwise only the used strings are nulled and the
	 * arrays are kept.
	 */
	public static final void resetPools(boolean full)
	{
		if (full)
		{
			tempStrings = new String[120];
			tempEntries = new int[120][4];
		} else
		if (tempSize > 0)
		{
			for (int i = 0; i < tempSize; i++)
			{
				tempStrings[i] = null;
			}

		}
		tempSize = 0;
	}

	public static final String currentTopText()
	{
		// Returns the top entry's string from its table, or from stringPool when its type is 4;
		// null when the stack is empty.
		return stackSize < 1 ? null : stackEntries[stackSize - 1][4] != 4 ? stringTables[stackEntries[stackSize - 1][4]][stackEntries[stackSize - 1][5]] : stringPool[stackEntries[stackSize - 1][5]];
	}

	/**
	 * Writes column 0, which drawStack uses as x, of the top entry.
	 */
	public static final void setTopAlign(int value)
	{
		if (stackSize > 0)
		{
			stackEntries[stackSize - 1][0] = value;
		}
	}

	private static final void addTempString(String text, int x, int y, int anchor, int font)
	{
		if (tempSize >= tempStrings.length)
		{
			growPool((byte)2);
		}
		tempEntries[tempSize][0] = x;
		tempEntries[tempSize][1] = y;
		tempEntries[tempSize][2] = anchor;
		tempEntries[tempSize][3] = font;
		tempStrings[tempSize] = text;
		tempSize++;
	}

	public static final String getTableString0(int index)
	{
		return stringTables[0][index];
	}

	/**
	 * Spacing example: if font 0 is 18 px high, fonts 0 and 1 get -1, or -7 when they have wide
	 * glyphs; fonts 2 and 3 always get 1.
	 */
	public static final void loadFonts()
	{
		for (int i = 0; i < fonts.length; i++)
		{
			fonts[i] = Font.load("/f" + i, 0, false);
		}

		int normalSpacing;
		int wideSpacing;
		if ((fonts[0]).height > 20)
		{
			normalSpacing = 2;
			wideSpacing = 7;
		} else
		if ((fonts[0]).height > 16)
		{
			normalSpacing = 1;
			wideSpacing = 7;
		} else
		{
			wideSpacing = 5;
			normalSpacing = 3;
		}
		for (int i = 0; i < fonts.length; i++)
		{
			if (i != 2 && i != 3)
			{
				if (fonts[i].wideGlyphs)
				{
					fonts[i].spacing = -wideSpacing;
				} else
				if (i == 0 || i == 1)
				{
					fonts[i].spacing = -normalSpacing;
				}
			} else
			{
				fonts[i].spacing = 1;
			}
		}

		// Colours are set only for the native renderer.
		if (Font.useNativeRenderer)
		{
			(fonts[0]).color = 0xc3ffff;
			(fonts[1]).color = 0xffd52b;
			(fonts[2]).color = 0xc9dd;
			(fonts[3]).color = 0xffd52b;
		}
	}

	public static final String getTableString1(int index)
	{
		return stringTables[1][index];
	}

	/**
	 * Drops the temp pools entirely and allocates one page slot per GameData.selectedTab;
	 * clearPages, through resetPools(true), reallocates the pools.
	 */
	private void resetLayout()
	{
		tempStrings = null;
		tempEntries = (int[][])null;
		tempSize = 0;
		AppConfig.gcAndPause();
		pages = new String[GameData.selectedTab][];
		totalLines = 0;
	}

	private void clearPages()
	{
		pages = (String[][])null;
		AppConfig.gcAndPause();
		resetPools(true);
		totalLines = 0;
	}

	public static final String getTableString3(int index)
	{
		return stringTables[3][index];
	}

	/**
	 * Walks the pages, each taking its length plus one rows, until the running offset reaches
	 * scrollTop. Example: pages of 2 and 3 lines give offsets 2 and then 6; for scrollTop 4 it
	 * stops at page 1 with lineInPage (4 - 2) - 1 = 1, which is row 4.
	 */
	private final void locateLine()
	{
		pageIndex = -1;
		lineOffset = -1;
		do
		{
			lineOffset += pages[++pageIndex].length + 1;
		} while (pageIndex < tempSize && lineOffset < scrollTop);
		lineInPage = (pages[pageIndex].length + 1 - (lineOffset - scrollTop)) - 1;
	}

	private static final void clearPool()
	{
		if (stringPoolSize > 0)
		{
			for (int i = 0; i < stringPoolSize; i++)
			{
				stringPool[i] = null;
			}

			stringPoolSize = 0;
		}
	}

	/**
	 * Emptying the stack also empties the string pool, since only stack entries refer to it.
	 */
	private static final void clearStack()
	{
		if (stackSize > 0)
		{
			stackSize = 0;
			clearPool();
		}
	}

	/**
	 * Drops the first count pages, takes their rows off totalLines and shifts the rest down; a
	 * count of tempSize or more resets the whole layout.
	 */
	final void skipLines(int count)
	{
		if (count >= tempSize)
		{
			resetLayout();
		} else
		if (count > 0)
		{
			for (int j = 0; j < count; j++)
			{
				totalLines -= pages[j].length + 1;
			}
			tempSize -= count;
			for (int j = 0; j < tempSize; j++)
			{
				pages[j] = pages[j + count];
			}

		}
	}

	final void layoutLines(int x, int y, int width, int height, int table, int index, int align)
	{
		String text = buildText(table, index);
		layoutText(x, y, width, height, text, align);
	}

	final void layoutText(int x, int y, int width, int height, String text, int align)
	{
		// Existing pages are cleared and the temp pool is emptied before the new text is wrapped
		// with font 0.
		session.textMode = true;
		if (pages != null)
		{
			clearPages();
		}
		resetPools(false);
		pendingText = text;
		if (pendingText != null)
		{
			Vector vector = AppConfig.wrapText(width, pendingText, fonts[0]);
			if (vector != null && vector.size() >= 1)
			{
				int anchor;
				if (align < 3)
				{
					anchor = alignModes[align];
				} else
				{
					anchor = 17;
				}
				// Example with x 10 and width 100: centred lines get x 60, right-aligned 110 and
				// left 10.
				int lineX = anchor != 17 ? anchor != 24 ? x : x + width : (width >> 1) + x;
				int count = vector.size();
				for (int i = 0; i < count; i++)
				{
					addTempString((String)vector.elementAt(i), lineX, 0, anchor, 0);
				}

				totalLines = count;
				// align 3 centres the lines vertically
				firstLineY = y + (((align == 3 && totalLines * lineHeight < height) ? (height - totalLines * lineHeight) / 2 : 0));
				// Whole rows only: 55 / 11 gives 5, and 60 / 11 also gives 5.
				visibleLines = height / lineHeight;
				scrollTop = 0;
			}
		}
	}

	final void layoutBytes(int x, int y, int align, byte data[], int offset, int length, int font)
	{
		String text = bytesToString(data, offset, length);
		pushTextLine(x, y, align, text, font);
	}

	/**
	 * Each entry gets the state offset plus 15 and 10 px. If the font draw throws, it falls back
	 * to plain white text; the stack is emptied after every paint.
	 */
	final void drawStack(AbstractGraphics abstractgraphics)
	{
		if (stackSize > 0)
		{
			for (int i = 0; i < stackSize; i++)
			{
				entryType = stackEntries[i][4];
				entryIndex = stackEntries[i][5];
				drawX = stackEntries[i][0];
				drawY = stackEntries[i][1];
				drawWidth = stackEntries[i][2];
				drawAlign = stackEntries[i][3];
				drawText = entryType != 4 ? stringTables[entryType][entryIndex] : stringPool[entryIndex];
				drawX += +game.state.offsetX + 15;
				drawY += +game.state.offsetY + 10;
				try
				{
					fonts[drawAlign].drawString(abstractgraphics, drawText, drawX, drawY, drawWidth);
				}
				catch (Throwable throwable)
				{
					abstractgraphics.setColor(0xffffff);
					abstractgraphics.drawString2(drawText, drawX, drawY, drawWidth);
				}
			}

			clearStack();
		}
	}

	final void drawPage(AbstractGraphics abstractgraphics, int baseX)
	{
		try
		{
			// Clamps scrollTop first: with 10 rows, 4 visible and scrollTop 8, it becomes 6; if
			// everything fits it becomes 0.
			if (tempSize > 0)
			{
				if (scrollTop < 0 || visibleLines >= totalLines)
				{
					scrollTop = 0;
				} else
				if (scrollTop + visibleLines > totalLines)
				{
					scrollTop = totalLines - visibleLines;
				}
				// Stays -1 unless the first row of page GameData.retryCount is visible, in which
				// case it holds that row's screen position.
				GameData.maxPlayers = -1;
				locateLine();
				// First page whose first row is at or below the top of the window.
				focusPage = lineInPage != 0 ? pageIndex + 1 : pageIndex;
				for (scanIndex = scrollTop; scanIndex < scrollTop + visibleLines && scanIndex < totalLines;)
				{
					// A page's first row also gets a marker: a star when its
					// GameData.buildingLayout entry is 2, otherwise a sprite.
					if (lineInPage == 0)
					{
						if (pageIndex == GameData.retryCount)
						{
							GameData.maxPlayers = scanIndex - scrollTop;
							GameData.tutorialStep = pages[pageIndex].length - 1;
							if (!session.autoScroll && GameData.maxPlayers >= 0)
							{
								session.drawSprites(GameData.screenHeight + GameData.tutorialStep, GameData.fontSize, GameData.screenWidth + lineOffsetY + GameData.maxPlayers * lineHeight);
							}
						}
						if (abstractgraphics != null)
						{
							if (GameData.buildingLayout[pageIndex] == 2)
							{
								fonts[1].drawString(abstractgraphics, tagStar, GameData.buildQueueLimit + (+session.offsetX + 15), GameData.upgradeCost + (+session.offsetX + 15) + lineOffsetY + (scanIndex - scrollTop - 1) * lineHeight, 17);
							} else
							{
								session.drawSprites(GameData.recruitCost + GameData.buildingLayout[pageIndex], GameData.buildQueueLimit, GameData.upgradeCost + lineOffsetY + (scanIndex - scrollTop - 1) * lineHeight);
							}
						}
					}
					
					for (; lineInPage <= pages[pageIndex].length && scanIndex < scrollTop + visibleLines && scanIndex < totalLines; lineInPage++)
					{
						drawX = baseX;
						drawY = firstLineY + (scanIndex - scrollTop) * lineHeight;
						drawX += +game.state.offsetX + 15;
						drawY += +game.state.offsetY + 10;
						if (abstractgraphics != null)
						{
							// The extra row after a page's last line is drawn as a sprite instead
							// of text.
							if (lineInPage < pages[pageIndex].length)
							{
								fonts[0].drawString(abstractgraphics, pages[pageIndex][lineInPage], drawX, drawY, 20);
							} else
							{
								session.drawSprites(GameData.loadingStep, GameData.cellPixelSize, GameData.progressPercent + lineOffsetY + (scanIndex - scrollTop) * lineHeight);
							}
						}
						// Records the last page whose final line came into view.
						if (lineInPage == pages[pageIndex].length - 1)
						{
							lastPage = pageIndex;
						}
						scanIndex++;
					}

					pageIndex++;
					lineInPage = 0;
				}

				atTop = scrollTop == 0;
				atBottom = scrollTop + visibleLines >= totalLines;
			}
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
		}
	}

	/**
	 * Appends pages from first up to GameData.timeoutCounter; a first of 0 restarts totalLines.
	 * The view jumps to the bottom when resetting or auto-scrolling: 12 rows with 5 visible gives
	 * scrollTop 7. With fewer rows than fit, lineOffsetY pushes text down, so 5 visible and 3 rows
	 * gives two line heights.
	 */
	final void layoutPages(int top, int width, int height, int first)
	{
		try
		{
			session.textMode = false;
			if (pages == null)
			{
				resetLayout();
			}
			if (first < GameData.timeoutCounter)
			{
				boolean reset = first == 0;
				if (reset)
				{
					totalLines = 0;
				}
				int charPos = totalLines;
				for (; first < GameData.timeoutCounter; first++)
				{
					String text = bytesToString(GameData.pendingCommand, GameData.pendingCoords[first], GameData.pendingCoords[first + 1] - GameData.pendingCoords[first]);
					pages[first] = AppConfig.toArray(AppConfig.wrapText(width, text, fonts[0]));
					totalLines += pages[first].length + 1;
					for (int j = 0; j < pages[first].length + 1;)
					{
						charBuf[charPos++] = (byte)first;
						j++;
					}

				}

				tempSize = GameData.timeoutCounter;
				visibleLines = height / lineHeight;
				if (reset || session.autoScroll)
				{
					scrollTop = Math.max(totalLines - visibleLines, 0);
				}
				lineOffsetY = visibleLines <= totalLines ? 0 : (visibleLines - totalLines) * lineHeight;
				firstLineY = top + lineOffsetY;
			}
		}
		catch (Throwable throwable)
		{
			throwable.printStackTrace();
			game.showStatus("BICH " + throwable);
			AppConfig.sleep(5000L);
		}
	}

	/**
	 * Draws rows from the temp pool starting at scrollTop; y comes from firstLineY plus the row's
	 * position, with the same throw fallback as drawStack.
	 */
	final void drawTemp(AbstractGraphics abstractgraphics)
	{
		if (tempSize > 0)
		{
			for (scanIndex = scrollTop; scanIndex < scrollTop + visibleLines && scanIndex < totalLines;)
			{
				drawX = tempEntries[scanIndex][0];
				drawY = firstLineY + (scanIndex - scrollTop) * lineHeight;
				drawWidth = tempEntries[scanIndex][2];
				drawAlign = tempEntries[scanIndex][3];
				drawText = tempStrings[scanIndex];
				drawX += +game.state.offsetX + 15;
				drawY += +game.state.offsetY + 10;
				try
				{
					fonts[drawAlign].drawString(abstractgraphics, drawText, drawX, drawY, drawWidth);
				}
				catch (Throwable throwable)
				{
					abstractgraphics.setColor(0xffffff);
					abstractgraphics.drawString2(drawText, drawX, drawY, drawWidth);
				}
				scanIndex++;
			}

			atTop = scrollTop == 0;
			atBottom = scrollTop + visibleLines >= totalLines;
		}
	}
}
