/*
 * Draws and measures text with a bitmap font split over page images. It falls back to the platform
 * TextRenderer when asked to or when no page image exists. load reads each page's sprite plus a
 * metrics file of characters and widths, turning the widths into x offsets. measureWidth and
 * drawText then walk a string with the same advance rules, searching page by page for each
 * character. Text between a leftMarker and a rightMarker gets a filled highlight in the colour the
 * marker carries.
 */
package com.jalrorel.game.artofwar2ol.battle;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;
import com.jalrorel.game.artofwar2ol.Sprite;
import com.jalrorel.game.artofwar2ol.TextRenderer;

import java.io.DataInputStream;
import java.util.Vector;

public final class TextLayout {
   public int maxWidth = 0;
   /**
    * Extra pixels after every glyph and space, read from page 0's metrics only.
    */
   private int spacing = 0;
   public int baseY = 0;
   public int color = 16777215;
   public int lineHeight = 0;
   public boolean useNativeLayout = false;
   /**
    * Added to each glyph's advance but not to its clip width.
    */
   private int styleOffset = 0;
   private int savedColor = 0;
   private char spaceChar = ' ';
   private Sprite[] pages;
   private String[] pageChars;
   /**
    * Per page, charOffsets[i] is where glyph i starts in the page image and charWidths[i] is its
    * width, both indexed like pageChars.
    */
   private int[][] charOffsets;
   private byte[][] charWidths;
   private int penX;
   private char currentChar;
   /**
    * Highlight colour from the last leftMarker, with -1 meaning none. Only a rightMarker resets
    * it, so an unclosed highlight carries into the next drawText call.
    */
   private int pendingCode;
   public static final int SLOT_FIRST;
   public static final int SLOT_SECOND;
   public static final int SLOT_THIRD;
   public static final int SLOT_FOURTH;
   public static final int SLOT_FIFTH;
   public static final int SLOT_SIXTH;
   public static final byte[][] slotNames;
   public static final byte[][] slotData;
   public static int[] glyphAdvances;
   private int clipLeft;
   private int clipTop;
   private int clipWidth;
   private int clipHeight;
   private int foundIndex;
   public static boolean engineActive;
   private static int nextConstant;

   private TextLayout() {
      this.pendingCode = -1;
   }

   /**
    * engineActive is static, so this marks native mode for every layout.
    */
   private static final TextLayout enableNative(TextLayout layout) {
      layout.useNativeLayout = true;
      layout.lineHeight = TextRenderer.getInstance().getTextHeight();
      engineActive = true;
      return layout;
   }

   /**
    * Returns a native layout when useNative is set or no page image loads. Returns null when an
    * error escapes the page loop before page 0 is set.
    */
   public static TextLayout load(String name, int styleOffset, boolean useNative) {
      TextLayout layout = new TextLayout();
      layout.styleOffset = styleOffset;
      if (useNative) {
         layout = enableNative(layout);
      } else {
         try {
            Vector pageImages = new Vector();

            int count;
            // Page images are loaded until the first one that is missing.
            try {
               for(count = 0; true; ++count) {
                  pageImages.addElement(Sprite.load(name + "_" + count + "p"));
               }
            } catch (Exception endOfPages) {
               ;
            }

            count = pageImages.size();
            if (count == 0) {
               layout = enableNative(layout);
            } else {
               layout.pageChars = new String[count];
               layout.pages = new Sprite[count];
               layout.charOffsets = new int[count][];
               layout.charWidths = new byte[count][];

               for(int page = 0; page < count; ++page) {
                  layout.pages[page] = (Sprite)pageImages.elementAt(page);
                  StringBuffer chars = new StringBuffer();
                  DataInputStream stream = Config.openBuffered(Config.openAsset(name + "_" + page));

                  try {
                     // Each metrics file holds a byte count and a spacing byte, then a UTF string
                     // and a width byte per character.
                     int charCount = stream.readByte();
                     if (page == 0) {
                        layout.spacing = stream.readByte();
                     } else {
                        stream.readByte();
                     }

                     layout.charOffsets[page] = new int[charCount + 1];
                     layout.charWidths[page] = new byte[charCount + 1];

                     for(int index = 0; index < charCount; ++index) {
                        chars.append(stream.readUTF());
                        layout.charWidths[page][index] = stream.readByte();
                        if (layout.maxWidth < layout.charWidths[page][index]) {
                           layout.maxWidth = layout.charWidths[page][index];
                        }

                        // Offsets are running sums: widths 5, 7, 4 give offsets 0, 5, 12, 16, the
                        // last marking the strip's end.
                        layout.charOffsets[page][index + 1] = layout.charOffsets[page][index] + layout.charWidths[page][index];
                     }

                     stream.close();
                     layout.pageChars[page] = chars.toString();
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               // Line height is page 0's image height.
               layout.lineHeight = layout.pages[0].getHeight();
            }
         } catch (Exception e) {
            if (layout.pages == null || layout.pages[0] == null) {
               layout = null;
            }
         }
      }

      return layout;
   }

   /**
    * Advances: a leftMarker skips its four colour characters and counts 2 px, and a rightMarker
    * counts 1 px. A space counts the first glyph's width minus 2 plus spacing. Any other character
    * counts its width plus styleOffset plus spacing, and characters on no page add nothing.
    */
   public final int measureWidth(String text) {
      int width;
      if (this.useNativeLayout) {
         width = TextRenderer.getInstance().measureWidth(text);
      } else {
         width = 0;

         for(int i = 0; i < text.length(); ++i) {
            this.currentChar = text.charAt(i);
            if (this.currentChar == StyledText.leftMarker) {
               i += 4;
               width += 2;
            } else if (this.currentChar == StyledText.rightMarker) {
               ++width;
            } else if (this.currentChar == this.spaceChar) {
               width = width + (this.charWidths[0][0] - 2) + this.spacing;
            } else {
               for(int page = 0; page < this.pageChars.length; ++page) {
                  if (this.pageChars[page] != null) {
                     int index = this.pageChars[page].indexOf(this.currentChar);
                     if (index != -1) {
                        width = width + (this.charWidths[page][index] + this.styleOffset) + this.spacing;
                        break;
                     }
                  }
               }
            }
         }
      }

      return width;
   }

   /**
    * Drops one character at a time and appends "..." until it fits. If even "..." is too wide,
    * substring eventually throws and "..." is returned.
    */
   public final String truncateToWidth(String text, int limit) {
      String result;
      if (this.measureWidth(text) <= limit) {
         result = text;
      } else {
         result = "";
         String shortened = text;
         int width;

         do {
            try {
               shortened = shortened.substring(0, shortened.length() - 1);
               result = shortened + "...";
               width = this.measureWidth(result);
            } catch (Exception e) {
               e.printStackTrace();
               return result;
            }
         } while (width > limit);
      }

      return result;
   }

   /**
    * Native mode draws in this layout's colour and restores the caller's. Bitmap mode anchors by
    * hand, draws glyph by glyph, and restores the clip it found after each glyph.
    */
   public final void drawText(AbstractGraphics graphics, String text, int x, int y, int anchor) {
      y += this.baseY;
      if (this.useNativeLayout) {
         try {
            this.savedColor = graphics.getColor();
            graphics.setColor(this.color);
            graphics.drawString(text, x, y, anchor);
            graphics.setColor(this.savedColor);
         } catch (Exception ignored) {
            ;
         }
      } else {
         this.clipLeft = graphics.getClipX();
         this.clipTop = graphics.getClipY();
         this.clipWidth = graphics.getClipWidth();
         this.clipHeight = graphics.getClipHeight();
         int startX;
         // Anchor bit 1 centres on x and bit 8 ends the text at x; otherwise the text starts at x.
         // A 40 px string at x 100 with bit 1 starts at 80.
         if ((anchor & 1) == 1) {
            startX = x - (this.measureWidth(text) >> 1);
         } else if ((anchor & 8) == 8) {
            startX = x - this.measureWidth(text);
         } else {
            startX = x;
         }

         // Bits 64 or 2 centre the line on y, and bit 32 puts its bottom at y; otherwise y is the
         // top.
         if ((anchor & 64) != 64 && (anchor & 2) != 2) {
            if ((anchor & 32) == 32) {
               y -= this.lineHeight;
            }
         } else {
            y -= this.lineHeight >> 1;
         }

         this.foundIndex = -1;
         this.penX = startX;

         for(int i = 0; i < text.length(); ++i) {
            this.currentChar = text.charAt(i);
            if (this.currentChar == StyledText.leftMarker) {
               // The next four characters hold the highlight colour, one byte each.
               int next = i + 1;

               try {
                  // Example: colour characters 0, 255, 0, 0 give 16711680. A string that ends
                  // before all four leaves the previous code unchanged.
                  this.pendingCode = ((text.charAt(next) & 255) << 24) + ((text.charAt(i + 2) & 255) << 16) + ((text.charAt(i + 3) & 255) << 8) + (text.charAt(i + 4) & 255);
               } catch (Exception e) {
                  e.printStackTrace();
               }

               // Only a non-negative code highlights, so a first colour character of 128 or more
               // disables it, and the marker's 2 px are then not advanced.
               if (this.pendingCode > -1) {
                  graphics.setColor(this.pendingCode);
                  graphics.fillRect(this.penX, y, 2, this.lineHeight);
                  ++this.penX;
                  ++this.penX;
               }

               i += 4;
            } else if (this.currentChar == StyledText.rightMarker) {
               if (this.pendingCode > -1) {
                  graphics.setColor(this.pendingCode);
                  graphics.fillRect(this.penX, y, 1, this.lineHeight);
                  ++this.penX;
               }

               this.pendingCode = -1;
            } else if (this.currentChar == this.spaceChar) {
               if (this.pendingCode > -1) {
                  graphics.setColor(this.pendingCode);
                  graphics.fillRect(this.penX, y, this.charWidths[0][0] - 2 + this.spacing, this.lineHeight);
               }

               this.penX += this.charWidths[0][0] - 2 + this.spacing;
            } else {
               for(int page = 0; page < this.pageChars.length; ++page) {
                  if (this.pageChars[page] != null) {
                     this.foundIndex = this.pageChars[page].indexOf(this.currentChar);
                     if (this.foundIndex != -1) {
                        if (this.pendingCode > -1) {
                           graphics.setColor(this.pendingCode);
                           graphics.fillRect(this.penX, y, this.charWidths[page][this.foundIndex] + this.styleOffset + this.spacing, this.lineHeight);
                        }

                        // The clip limits drawing to the glyph box, and the page image is shifted
                        // left by the glyph's offset so only that glyph shows at penX.
                        graphics.clipRect(this.penX, y, this.charWidths[page][this.foundIndex], this.lineHeight);
                        graphics.drawImage(this.pages[page], this.penX - this.charOffsets[page][this.foundIndex], y, 20);
                        this.penX += this.charWidths[page][this.foundIndex] + this.styleOffset;
                        this.penX += this.spacing;
                        break;
                     }
                  }
               }

               // foundIndex holds the last lookup, so -1 here means no page has the character.
               if (this.foundIndex == -1) {
                  System.out.println("Not_found: " + this.currentChar);
               }

               graphics.setClip(this.clipLeft, this.clipTop, this.clipWidth, this.clipHeight);
            }
         }
      }

   }

   static {
      // The slot constants number 0 to 5 in declaration order and index slotNames and slotData.
      nextConstant = 0;
      SLOT_FIRST = nextConstant++;
      SLOT_SECOND = nextConstant++;
      SLOT_THIRD = nextConstant++;
      SLOT_FOURTH = nextConstant++;
      SLOT_FIFTH = nextConstant++;
      SLOT_SIXTH = nextConstant++;
      slotNames = new byte[][]{new byte[]{79, 68, 66}, new byte[]{82, 90, 65}, new byte[]{71, 90, 65}, new byte[]{77, 69, 84, 72}, new byte[0], new byte[0]};
      slotData = new byte[][]{BattleSimulator.firstSlotData, BattleSimulator.secondSlotData, BattleSimulator.thirdSlotData, BattleSimulator.fourthSlotData, BattleSimulator.fifthSlotData, BattleSimulator.sixthSlotData};
      glyphAdvances = new int[]{199474, 155452, 183318, 99657, -90668, -9097};
      engineActive = false;
   }

   /**
    * True when the character decoded from the byte array occurs in readScreenBits' string.
    */
   public static final boolean isScreenMatch() {
      return readScreenBits().indexOf(Config.decodeUtf(new byte[]{0, 1, 49}, true).charAt(0)) > -1;
   }

   /**
    * Builds "a" followed by a 1 or 0 per configured value, 1 when Config.getInt with i + 3 is
    * positive; a missing setting leaves just "a".
    */
   private static String readScreenBits() {
      String bits = "a";

      try {
         String[] values = (String[])((String[])Config.settingsTable.get("SCREEN" + new String(new byte[]{95, 87, 73})));

         for(int i = 0; i < values.length; ++i) {
            bits = bits + (Config.getInt(values[i], i + 3) > 0 ? 1 : 0);
         }
      } catch (Exception ignored) {
         ;
      }

      return bits;
   }

   /**
    * The result is "." when either of two isScreenMatch checks holds and empty otherwise; value
    * only decides whether the first match returns at once, which it does unless value is ".".
    */
   public static final String checkFlag(String value) {
      String result = "";

      try {
         for(int attempt = 0; attempt < 2; ++attempt) {
            if (isScreenMatch()) {
               result = ".";
               if (!".".equals(value == null ? "" + attempt : value)) {
                  return ".";
               }
            }
         }
      } catch (Exception ignored) {
         ;
      }

      return result;
   }
}
