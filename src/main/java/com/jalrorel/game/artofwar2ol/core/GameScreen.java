/*
 * Draws units on the map and the entries of three kinds of menu panel into the session's canvas
 * graphics chosen by lastAction. drawUnitOnMap reads a unit's fields from cellData and stacks
 * overlays, the body frame, a bar, selection or focus marks and an order line with its marker. The
 * three panel methods take an element id, a phase, a sprite id and a position, and share fields
 * with later calls: argValue picks the shown entry, mapLoaded gates a one-time image load, and x
 * and y from phase 0 are paired with a later phase to size a text area. Bars are drawn by setting
 * actionFlagC before calling drawSprite, which uses it as the width for sprites 1477 to 1483.
 * Element 15 stores an element's bounds in GameData.tileGrid.
 */
package com.jalrorel.game.artofwar2ol.core;

import com.jalrorel.game.artofwar2ol.Sprite;

public final class GameScreen extends BaseScreen {

   /**
    * cellData keeps each unit field in a block of 101 entries, so unit + 101 * k reads field k of
    * that unit, for example 1616 for field 16 and 2323 for field 23.
    */
   private void drawUnitOnMap(int unit, int x, int y) {
      if (GameData.activeSession.currentPage == 1) {
         // Values 121 to 123 at the two overlay fields map to sprites 1437 to 1439; for example
         // 122 gives 122 + 1437 - 121 = 1438. The second overlay is shifted by a pair of
         // valueTable entries picked by the field at 404, with the y entry 8 places after the x
         // entry.
         if (GameData.activeSession.cellData[unit + 4949] >= 121 && GameData.activeSession.cellData[unit + 4949] <= 123) {
            this.drawSprites(GameData.activeSession.cellData[unit + 4949] + 1437 - 121, x, y);
         }

         if (GameData.activeSession.cellData[unit + 5050] >= 121 && GameData.activeSession.cellData[unit + 5050] <= 123) {
            this.drawSprites(
               GameData.activeSession.cellData[unit + 5050] + 1437 - 121,
               x + GameData.activeSession.valueTable[GameData.activeSession.offsetTable[1] + GameData.activeSession.cellData[unit + 404]],
               y + GameData.activeSession.valueTable[GameData.activeSession.offsetTable[1] + 8 + GameData.activeSession.cellData[unit + 404]]
            );
         }
      }

      // The unit's pixel position is the given cell origin plus its offsets in fields 202 and 303;
      // the -90 and -60 shifts used below are applied to this position.
      int unitX = x + GameData.activeSession.cellData[unit + 202];
      int unitY = y + GameData.activeSession.cellData[unit + 303];
      // Units 1 to 50 belong to page 0 and 51 to 100 to page 1, so this draws the ring only for a
      // living unit of the current page with bit 0 of field 2929 set.
      if (GameData.activeSession.cellData[unit + 1616] > 0
         && unit > GameData.activeSession.currentPage * 50
         && unit <= (GameData.activeSession.currentPage + 1) * 50
         && (GameData.activeSession.cellData[unit + 2929] & 1) != 0) {
         this.drawSprites(3 - GameData.activeSession.valueTable[GameData.activeSession.offsetTable[68] + GameData.activeSession.cellData[unit + 2323]] + 1811, unitX - 90, unitY - 60);
      }

      int animation;
      // Field 1414 values of 10 and up map straight to animation 231 and above, so 12 gives 233.
      // Lower values ask dataStore for a base by type and state, add 8 when the type is 0 to 3,
      // state is 0 and any of the low three bits of field 2828 is set, then add field 404.
      if (GameData.activeSession.cellData[unit + 1414] >= 10) {
         animation = GameData.activeSession.cellData[unit + 1414] + 231 - 10;
      } else {
         animation = GameData.dataStore
            .getAnimationBase((int)GameData.activeSession.cellData[unit + 2323], (int)GameData.activeSession.cellData[unit + 1414])
            + ((1 << (GameData.activeSession.cellData[unit + 2323]) & 15) != 0 && GameData.activeSession.cellData[unit + 1414] == 0 && (GameData.activeSession.cellData[unit + 2828] & 7) != 0 ? 8 : 0)
            + GameData.activeSession.cellData[unit + 404];
      }

      // Rows 11 and 12 of rangeTable hold an animation's first and last frame, so frames 40 to 43
      // give a count of 4.
      int frameCount = GameData.activeSession.rangeTable[12][animation] - GameData.activeSession.rangeTable[11][animation] + 1;
      // The selection box is spanned by (selectionStartCol, levelIndex) and (cursorCol,
      // colorIndex); min and max let the corners be in any order. A negative selectionStartCol
      // means no box is active.
      boolean inSelection = this.selectionStartCol >= 0
         && unit > GameData.activeSession.currentPage * 50
         && unit <= (GameData.activeSession.currentPage + 1) * 50
         && Math.min(this.selectionStartCol, this.cursorCol) <= GameData.activeSession.cellData[unit + 0]
         && Math.max(this.selectionStartCol, this.cursorCol) >= GameData.activeSession.cellData[unit + 0]
         && Math.min(this.levelIndex, this.colorIndex) <= GameData.activeSession.cellData[unit + 101]
         && Math.max(this.levelIndex, this.colorIndex) >= GameData.activeSession.cellData[unit + 101];
      // A frame counter in field 1313 at or past the frame count falls back to the first frame;
      // with frames 40 to 43 a counter of 5 gives frame 40 and a counter of 2 gives 42.
      int frame = GameData.activeSession.rangeTable[11][animation]
         + (GameData.activeSession.cellData[unit + 1313] < frameCount ? GameData.activeSession.cellData[unit + 1313] : (byte)0);
      // The frame's image id comes from row 13 of rangeTable and its draw offset from rows 15 and
      // 16 of attrTable; the last argument is true for units 51 and up.
      this.applyTileEffects(
         unit,
         GameData.activeSession.rangeTable[13][frame],
         unitX + GameData.activeSession.attrTable[15][frame],
         unitY + GameData.activeSession.attrTable[16][frame],
         unit >= 51
      );
      // (unit - 1) / 50 equals the page for units 1 to 100, as in the range checks above; unit 50
      // gives 0 and unit 51 gives 1.
      if (GameData.activeSession.cellData[unit + 1616] > 0
         && (unit - 1) / 50 == GameData.activeSession.currentPage
         && ((GameData.activeSession.cellData[unit + 2929] & 1) != 0 || this.menuState == unit || inSelection)) {
         // The frame sprite grows with the type's maximum from valueTable row 53 in steps of 12
         // above 30; a maximum of 90 gives (90 - 30) / 12 + 1854 = 1859.
         this.drawSprites(
            (GameData.activeSession.valueTable[GameData.activeSession.offsetTable[53] + GameData.activeSession.cellData[unit + 2323]] - 30) / 12 + 1854,
            unitX - 90,
            unitY - 60
         );
         // health bar length scaled to the unit's maximum health
         this.actionFlagC = ((GameData.activeSession.valueTable[GameData.activeSession.offsetTable[53] + GameData.activeSession.cellData[unit + 2323]] - 30)
                  / 12
                  * 2
                  + 12)
               * GameData.activeSession.cellData[unit + 1616]
               / GameData.activeSession.valueTable[GameData.activeSession.offsetTable[53] + GameData.activeSession.cellData[unit + 2323]];
         // For a current value from 1 to the maximum this gives 0 to 2, so the bar sprite is 1477
         // to 1479; with 45 of 90 it is 44 * 3 / 90 = 1, sprite 1478. The bar is placed at
         // actionFlagB and actionLevel, not at the unit's position.
         this.actionTurn = (GameData.activeSession.cellData[unit + 1616] - 1)
            * 3
            / GameData.activeSession.valueTable[GameData.activeSession.offsetTable[53] + GameData.activeSession.cellData[unit + 2323]];
         this.drawSprite(1479 - this.actionTurn, this.actionFlagB, this.actionLevel);
      }

      if (GameData.activeSession.cellData[unit + 1616] > 0) {
         // The focused unit gets the focusSlot sprite; a negative tutorialStep is passed as 0.
         if (this.menuState == unit && this.focusSlot >= 0) {
            this.placeUnitSprite(this.focusSlot, unitX, unitY, Math.max(this.tutorialStep, 0), -1);
         }

         if (inSelection) {
            // Sprite 253 is used when the type's bit is in mask 16447, otherwise 254.
            this.placeUnitSprite((1 << (GameData.activeSession.cellData[unit + 2323]) & 16447) == 0 ? 254 : 253, unitX, unitY, Math.max(this.tutorialStep, 0), -1);
         }

         if ((unit - 1) / 50 == GameData.activeSession.currentPage && (GameData.activeSession.cellData[unit + 2828] & 64) != 0) {
            this.drawSprites(1874, unitX - 90, unitY - 60);
         }

         // Order marks are drawn only for units of the current page and only while branchState is
         // 0.
         if (unit > GameData.activeSession.currentPage * 50
            && unit <= (GameData.activeSession.currentPage + 1) * 50
            && GameData.activeSession.branchState == 0) {
            // slot is the unit's index within its page, 0 to 49; unit 53 on page 1 gives 2.
            int slot = unit - GameData.activeSession.currentPage * 50 - 1;
            // A code of -2 in itemNames draws the plain mark; -3 gives sprite 1879 and -4 gives
            // (-3 + 4) * 2 + 1879 = 1881.
            if (GameData.itemNames[slot] == -2) {
               this.drawSprites(1874, unitX - 90, unitY - 60);
            } else if (GameData.itemNames[slot] == -3 || GameData.itemNames[slot] == -4) {
               this.drawSprites(1879 + (-3 - GameData.itemNames[slot]) * 2, unitX - 90, unitY - 60);
            } else {
               byte targetRow = -1;
               byte orderType;
               byte targetCol;
               int marker;
               // A code of 0 or more takes the target, order type and marker from the GameData
               // per-slot arrays. Otherwise the unit's own target fields are used unless they
               // equal its own cell, which means no order.
               if (GameData.itemNames[slot] >= 0) {
                  targetCol = GameData.itemNames[slot];
                  targetRow = GameData.skillNames[slot];
                  orderType = GameData.allianceNames[slot];
                  marker = GameData.playerNames[slot] > 0 ? 1 : 0;
               } else if (GameData.activeSession.cellData[unit + 1717] == GameData.activeSession.cellData[unit + 0]
                  && GameData.activeSession.cellData[unit + 1818] == GameData.activeSession.cellData[unit + 101]) {
                  marker = 0;
                  targetCol = -1;
                  orderType = 0;
               } else {
                  targetCol = GameData.activeSession.cellData[unit + 1717];
                  targetRow = GameData.activeSession.cellData[unit + 1818];
                  orderType = GameData.activeSession.cellData[unit + 1919];
                  marker = GameData.activeSession.cellData[unit + 1515] > 0 ? 1 : 0;
               }

               // A negative target column means no order; returning here only skips the line and
               // marker, as this is the last step of the method.
               if (targetCol < 0) {
                  return;
               }

               // The colour depends on whether the order type is 0 and whether this unit is the
               // one in menuState.
               GameData.activeSession
                  .canvasGraphics[this.lastAction]
                  .setColor(orderType == 0 ? (this.menuState == unit ? 7268864 : 7977307) : (this.menuState == unit ? 16711680 : 13984575));
               // line from the unit to its order target
               this.drawScaledLine(
                  GameData.activeSession.canvasGraphics[this.lastAction],
                  unitX + this.unitHealth + 15 + 15,
                  unitY + this.unitSpeed + 10 + 10,
                  this.unitHealth + 15 + (targetCol - GameData.dataStore.viewX) * 30 + 15,
                  this.unitSpeed + 10 + (targetRow - GameData.dataStore.viewY) * 20 + 10
               );
               // marker enters as 0 or 1; type 0 gives sprite 1875 or 1876, type 127 gives 1880
               // and any other type 1877 or 1878.
               if (orderType == 0) {
                  marker++;
                  marker += 1874;
               } else if (orderType == 127) {
                  marker = 6;
                  marker += 1874;
               } else {
                  marker += 3;
                  marker += 1874;
               }

               this.drawSprites(marker, unitX - 90, unitY - 60);
            }
         }
      }
   }

   private void drawMenuButton(int element, int phase, int sprite, int x, int y) {
      // Consecutive valueTable entries give the start positions of a category's entries, so the
      // count is the next start minus this start; starts 4 and 9 give 5 entries.
      this.entryCount = GameData.activeSession.valueTable[GameData.activeSession.offsetTable[GameData.selectedCategory * 2 + 108] + GameData.categoryPositions[GameData.selectedCategory] + 1]
         - GameData.activeSession.valueTable[GameData.activeSession.offsetTable[GameData.selectedCategory * 2 + 108] + GameData.categoryPositions[GameData.selectedCategory]];
      // argValue is clamped to 0 to entryCount - 1 and written back, so 7 becomes 4 with 5
      // entries. With no entries it becomes -1.
      this.argValue = Math.min(Math.max(this.argValue, 0), this.entryCount - 1);
      // Reads the chosen entry from the category's list in table 107 + 2 * category, at its start
      // plus argValue.
      int entry = GameData.activeSession.valueTable[
         GameData.activeSession.offsetTable[GameData.selectedCategory * 2 + 107]
            + GameData.activeSession.valueTable[GameData.activeSession.offsetTable[GameData.selectedCategory * 2 + 108] + GameData.categoryPositions[GameData.selectedCategory]]
            + this.argValue
      ];
      switch (element) {
         // Elements 0 and 1 are the previous and next buttons, shown only when there is an entry
         // before or after argValue. Phase 0 draws the sprite; a later phase places it with the
         // image id from checksumBuffer[10] or [11] when that is not negative.
         case 0:
            if (this.argValue > 0) {
               if (phase == 0) {
                  this.drawSprites(sprite, x, y);
               } else if (GameData.checksumBuffer[10] >= 0) {
                  this.placeUnitSprite(sprite, x, y, GameData.checksumBuffer[10], -1);
               }
            }
            break;
         case 1:
            if (this.argValue < this.entryCount - 1) {
               if (phase == 0) {
                  this.drawSprites(sprite, x, y);
               } else if (GameData.checksumBuffer[11] >= 0) {
                  this.placeUnitSprite(sprite, x, y, GameData.checksumBuffer[11], -1);
               }
            }
            break;
         case 2:
            // Text ids for entries start 226 past the entry number.
            entry += 226;
            TextBox.drawStringId(x, y, 1, entry);
            break;
         case 3:
            // In the reduced set the portrait is read from a file once while mapLoaded is true;
            // clearing mapLoaded makes later calls reuse spriteCache. The name pads the number to
            // two digits, so id 4 gives "/r/b05" and id 11 gives "/r/b12".
            if (GameCanvas.reducedSet) {
               if (this.mapLoaded) {
                  try {
                     this.spriteCache = Sprite.load(
                        new StringBuilder()
                           .append(GameData.portraitIds[entry] + 1 < 10 ? "/r/b0" : "/r/b")
                           .append(GameData.portraitIds[entry] + 1)
                           .toString()
                     );
                     this.spriteCache = scaleImage2x(this.spriteCache);
                  } catch (Exception e) {
                  }

                  this.mapLoaded = false;
               }

               drawImageSafe(
                  GameData.activeSession.canvasGraphics[this.lastAction],
                  this.spriteCache,
                  0,
                  0,
                  this.spriteCache.getWidth(),
                  this.spriteCache.getHeight(),
                  x + 15,
                  y + 10,
                  0
               );
            } else {
               this.drawSprites(GameData.portraitIds[entry] + sprite, x, y);
            }
            break;
         case 4:
            // Elements 4 and 5 print the entry's value from counts at block 6 and from valueTable
            // row 72.
            TextBox.pushTextLine(x, y, 1, "" + (int)GameData.activeSession.counts[entry + GameData.activeSession.indexOffsets[6]], -1);
            break;
         case 5:
            TextBox.pushTextLine(x, y, 1, "" + (int)GameData.activeSession.valueTable[entry + GameData.activeSession.offsetTable[72]], -1);
            break;
         case 15:
            // remember the element's bounds for the given phase
            byte slot;
            // Phases 0 to 3 map to tileGrid slots 4, 6, 0 and 3, any other phase to slot 5; rows 0
            // to 3 take x, y and the sprite's width and height from attrTable rows 3 and 4.
            if (phase == 0) {
               slot = 4;
            } else if (phase == 1) {
               slot = 6;
            } else if (phase == 2) {
               slot = 0;
            } else if (phase == 3) {
               slot = 3;
            } else {
               slot = 5;
            }

            GameData.tileGrid[0][slot] = x;
            GameData.tileGrid[1][slot] = y;
            GameData.tileGrid[2][slot] = GameData.activeSession.attrTable[3][sprite];
            GameData.tileGrid[3][slot] = GameData.activeSession.attrTable[4][sprite];
      }
   }

   private void drawSprite(int sprite, int x, int y) {
      // Sprite ids from 2279 up are drawn only when showAll is set.
      if (GameData.activeSession.showAll || sprite < 2279) {
         byte kind = GameData.activeSession.attrTable[0][sprite];

         try {
            // attrTable holds bytes, so & 255 reads each value as 0 to 255.
            int shape = kind & 255;
            // A dragPivot above -1000 turns on a skew around that x: y shifts by (x - pivot) times
            // a percentage, and x is scaled about the pivot by a second percentage using the
            // sprite's centre. y must be computed first, as it uses x before it is rewritten.
            if (this.dragPivot > -1000) {
               y = y + (x - this.dragPivot) * GameData.activeSession.valueTable[GameData.activeSession.offsetTable[14] + 32 + this.pivotIndex] / 100;
               // With pivot 100, x 200, width 40 and a scale of 50, x becomes 100 + (200 - 100 -
               // 15 + 20) * 50 / 100 - 20 + 15 = 147.
               x = this.dragPivot
                  + (
                        x
                           - this.dragPivot
                           - 15
                           + (GameData.activeSession.attrTable[3][sprite] & 255) / 2
                     )
                     * GameData.activeSession.valueTable[GameData.activeSession.offsetTable[14] + this.pivotIndex]
                     / 100
                  - (GameData.activeSession.attrTable[3][sprite] & 255) / 2
                  + 15;
            }

            // Adds the screen origin used by all sprite drawing.
            x += this.unitHealth + 15;
            y += this.unitSpeed + 10;
            // Shapes 48 to 51 are drawn as primitives in a palette colour from attrTable row 5: a
            // line between two points, an outline box, a filled box, and an outline box with all
            // four values times 4. Any other shape is an image.
            switch (shape) {
               case 48:
                  GameData.activeSession.canvasGraphics[this.lastAction].setColor(ColorTable.palette[GameData.activeSession.attrTable[5][sprite] & 255]);
                  this.drawScaledLine(
                     GameData.activeSession.canvasGraphics[this.lastAction],
                     x + (GameData.activeSession.attrTable[1][sprite] & 255),
                     y + (GameData.activeSession.attrTable[2][sprite] & 255),
                     x + (GameData.activeSession.attrTable[3][sprite] & 255),
                     y + (GameData.activeSession.attrTable[4][sprite] & 255)
                  );
                  break;
               case 49:
                  GameData.activeSession.canvasGraphics[this.lastAction].setColor(ColorTable.palette[GameData.activeSession.attrTable[5][sprite] & 255]);
                  this.drawScaledBox(
                     GameData.activeSession.canvasGraphics[this.lastAction],
                     x + (GameData.activeSession.attrTable[1][sprite] & 255),
                     y + (GameData.activeSession.attrTable[2][sprite] & 255),
                     GameData.activeSession.attrTable[3][sprite] & 255,
                     GameData.activeSession.attrTable[4][sprite] & 255
                  );
                  break;
               case 50:
                  GameData.activeSession.canvasGraphics[this.lastAction].setColor(ColorTable.palette[GameData.activeSession.attrTable[5][sprite] & 255]);
                  fillRectScaled(
                     GameData.activeSession.canvasGraphics[this.lastAction],
                     x + (GameData.activeSession.attrTable[1][sprite] & 255),
                     y + (GameData.activeSession.attrTable[2][sprite] & 255),
                     GameData.activeSession.attrTable[3][sprite] & 255,
                     GameData.activeSession.attrTable[4][sprite] & 255
                  );
                  break;
               case 51:
                  GameData.activeSession.canvasGraphics[this.lastAction].setColor(ColorTable.palette[GameData.activeSession.attrTable[5][sprite] & 255]);
                  this.drawScaledBox(
                     GameData.activeSession.canvasGraphics[this.lastAction],
                     x + ((GameData.activeSession.attrTable[1][sprite] & 255) << 2),
                     y + ((GameData.activeSession.attrTable[2][sprite] & 255) << 2),
                     (GameData.activeSession.attrTable[3][sprite] & 255) << 2,
                     (GameData.activeSession.attrTable[4][sprite] & 255) << 2
                  );
                  break;
               default:
                  // Shape 7 uses the next image when isFlipped is set. The source rectangle comes
                  // from attrTable rows 1 to 4, except that sprites 1477 to 1483 take their width
                  // from actionFlagC, so a bar is clipped to that width.
                  drawImageSafe(
                     GameData.activeSession.canvasGraphics[this.lastAction],
                     GameData.activeSession.imageTable[0][shape + (shape == 7 && this.isFlipped ? 1 : 0)],
                     GameData.activeSession.attrTable[1][sprite] & 255,
                     GameData.activeSession.attrTable[2][sprite] & 255,
                     sprite >= 1477 && sprite <= 1483 ? this.actionFlagC : GameData.activeSession.attrTable[3][sprite] & 255,
                     GameData.activeSession.attrTable[4][sprite] & 255,
                     x,
                     y,
                     20
                  );
            }
         } catch (Exception e) {
         }
      }
   }

   private void drawUpgradeElement(int element, int phase, int sprite, int x, int y) {
      // Moves argValue to a valid unlocked slot of the current page before any element uses it.
      this.argValue = findAvailableSlot(this.argValue, 0);
      switch (element) {
         case 0:
            // The previous and next buttons show only while the value at 6868 minus menuState is
            // negative and another unlocked slot exists in that direction.
            if (GameData.activeSession.cellData[-this.menuState + 6868] < 0
               && findAvailableSlot(this.argValue, -1) >= 0) {
               if (phase == 0) {
                  this.drawSprites(sprite, x, y);
               } else if (GameData.checksumBuffer[10] >= 0) {
                  this.placeUnitSprite(sprite, x, y, GameData.checksumBuffer[10], -1);
               }
            }
            break;
         case 1:
            if (GameData.activeSession.cellData[-this.menuState + 6868] < 0
               && findAvailableSlot(this.argValue, 1) >= 0) {
               if (phase == 0) {
                  this.drawSprites(sprite, x, y);
               } else if (GameData.checksumBuffer[11] >= 0) {
                  this.placeUnitSprite(sprite, x, y, GameData.checksumBuffer[11], -1);
               }
            }
            break;
         case 2:
            // Phase 0 records the text area's top left; a later phase turns its position into
            // width and height and lays out text id argValue + 82. isVisible limits the layout to
            // one pass, while paint runs on every phase 1.
            if (this.isVisible) {
               if (phase == 0) {
                  this.strengthBase = x;
                  this.damageDealt = y;
               } else {
                  this.hasPath = x - this.strengthBase;
                  this.columnWidth = y - this.damageDealt;
                  GameData.playerProfile.layoutText(this.strengthBase, this.damageDealt, this.hasPath, this.columnWidth, 1, this.argValue + 82, 1);
                  this.isVisible = false;
               }
            }

            if (phase == 1) {
               GameData.playerProfile.paint(GameData.activeSession.canvasGraphics[this.lastAction]);
            }
            break;
         case 3:
            // Phases after 0 draw a status overlay: sprite + 1 when the slot's bits in both
            // unlockedMask and readyMask are set and the value at 6868 minus menuState is
            // negative, or the plain sprite when the unlocked bit is clear.
            if (phase != 0) {
               if ((GameData.dataStore.unlockedMask & 1L << this.argValue) != 0L) {
                  if ((GameData.dataStore.readyMask & 1L << this.argValue) != 0L
                     && GameData.activeSession.cellData[-this.menuState + 6868] < 0) {
                     this.drawSprites(sprite + 1, x, y);
                  }
               } else {
                  this.drawSprites(sprite, x, y);
               }
            } else if (GameCanvas.reducedSet) {
               if (this.mapLoaded) {
                  try {
                     this.spriteCache = Sprite.load(
                        new StringBuilder()
                           .append(this.argValue + 1 < 10 ? "/r/g0" : "/r/g")
                           .append(this.argValue + 1)
                           .toString()
                     );
                     this.spriteCache = scaleImage2x(this.spriteCache);
                  } catch (Exception e) {
                  }

                  this.mapLoaded = false;
               }

               drawImageSafe(
                  GameData.activeSession.canvasGraphics[this.lastAction],
                  this.spriteCache,
                  0,
                  0,
                  this.spriteCache.getWidth(),
                  this.spriteCache.getHeight(),
                  x + 15,
                  y + 10,
                  0
               );
            } else {
               this.drawSprites(this.argValue + sprite, x, y);
            }
            break;
         case 4:
            // Prints the count as a percentage of a base of 100 plus a bonus: routeTable value 50
            // and resourceAmounts[5] of 40 give 50 * 40 / 100 + 100 = 120, so a count of 60 shows
            // 6000 / 120 = 50.
            TextBox.pushTextLine(
               x,
               y,
               1,
               ""
                  + GameData.activeSession.counts[GameData.activeSession.indexOffsets[7] + this.argValue]
                     * 100
                     / (GameData.routeTable[GameData.activeSession.currentPage][4] * GameData.resourceAmounts[5] / 100 + 100),
               -1
            );
            break;
         case 5:
            // With values 3 at 6565 and 10 at 6767 and rate 20, progress is 102, total 200 and
            // duration 10, so the bar is 10 pixels wide.
            if (GameData.activeSession.cellData[-this.menuState + 6868] >= 0) {
               if (phase == 0) {
                  this.drawSprites(sprite, x, y);
               } else {
                  int progress = GameData.activeSession.cellData[-this.menuState + 6565] * 34;
                  int total = GameData.activeSession.cellData[-this.menuState + 6767] * 20;
                  int rate;
                  if (GameData.resourceCosts[GameData.activeSession.currentPage] >= GameData.activeSession.goalCount) {
                     rate = GameData.costTable[GameData.activeSession.currentPage][12];
                  } else {
                     rate = 0;
                  }

                  rate += 20;
                  // Progress bar width in pixels out of 34. total / rate is the research time, so
                  // a total smaller than rate is a research that is done and fills the bar. rate
                  // is at least 20 after the addition above.
                  int duration = total / rate;
                  this.actionFlagC = duration > 0 ? progress / duration : 34;
                  this.drawSprite(sprite, x, y);
               }
            }
            break;
         case 15:
            // remember the element's bounds for the given phase
            byte slot;
            if (phase == 0) {
               slot = 4;
            } else if (phase == 1) {
               slot = 6;
            } else if (phase == 2) {
               slot = 0;
            } else if (phase == 3) {
               slot = 3;
            } else {
               slot = 5;
            }

            GameData.tileGrid[0][slot] = x;
            GameData.tileGrid[1][slot] = y;
            GameData.tileGrid[2][slot] = GameData.activeSession.attrTable[3][sprite];
            GameData.tileGrid[3][slot] = GameData.activeSession.attrTable[4][sprite];
      }
   }

   private void drawCatalogElement(int element, int phase, int sprite, int x, int y) {
      // index is argValue's position within the current page of 20 entries; argValue 43 on
      // listPage 2 gives 3.
      int index = this.argValue - listPage * 20;
      switch (element) {
         case 0:
            if (phase == 0) {
               this.drawSprites(sprite, x, y);
            } else if (GameData.checksumBuffer[10] >= 0) {
               this.placeUnitSprite(sprite, x, y, GameData.checksumBuffer[10], -1);
            }
            break;
         case 1:
            if (phase == 0) {
               this.drawSprites(sprite, x, y);
            } else if (GameData.checksumBuffer[11] >= 0) {
               this.placeUnitSprite(sprite, x, y, GameData.checksumBuffer[11], -1);
            }
            break;
         case 2:
            if (phase == 0) {
               this.strengthBase = x;
               this.damageDealt = y;
            } else {
               this.hasPath = x - this.strengthBase;
               this.columnWidth = y - this.damageDealt;
               // The text is taken from serverRegion between spriteData[index] and
               // spriteData[index + 1], stored as string table entry 1 and laid out under id 213.
               TextBox.setStringTableEntry(
                  TextBox.bytesToString(GameData.serverRegion, GameData.spriteData[index], GameData.spriteData[index + 1] - GameData.spriteData[index]), 1
               );
               GameData.playerProfile.layoutText(this.strengthBase, this.damageDealt, this.hasPath, this.columnWidth, 1, 213, 1);
               GameData.playerProfile.paint(GameData.activeSession.canvasGraphics[this.lastAction]);
            }
            break;
         case 3:
            if (phase == 0) {
               try {
                  // mapLoaded is not cleared in this element, so the image is loaded again on each
                  // phase 0 call until element 6 clears it.
                  if (this.mapLoaded) {
                     // embedded image data if present, otherwise a numbered resource file
                     if (GameData.unitRanges[index + 1] - GameData.unitRanges[index] > 0) {
                        this.imageCache = Sprite.load(
                           GameData.mapData, GameData.unitRanges[index], GameData.unitRanges[index + 1] - GameData.unitRanges[index]
                        );
                     } else {
                        this.imageCache = Sprite.load(
                           new StringBuilder()
                              .append("/b/")
                              .append(GameData.tileIndexes[index] >= 100 ? "" : (GameData.tileIndexes[index] >= 10 ? "0" : "00"))
                              .append(GameData.tileIndexes[index])
                              .toString()
                        );
                     }

                     this.imageCache = scaleImage2x(this.imageCache);
                  }

                  // Only the top-left half width and half height of the scaled image are copied.
                  drawImageSafe(
                     GameData.activeSession.canvasGraphics[this.lastAction],
                     this.imageCache,
                     0,
                     0,
                     this.imageCache.getWidth() / 2,
                     this.imageCache.getHeight() / 2,
                     x + 15,
                     y + 10,
                     0
                  );
               } catch (Exception e) {
                  e.printStackTrace();
               }
            } else if (this.actionId == 65
               && GameData.resourceCosts[GameData.activeSession.currentPage] >= GameData.activeSession.goalCount
               && GameData.armyCount == this.argValue) {
               this.drawSprites(sprite, x, y);
            } else if (this.actionId == 53 && GameData.headerBuffer[0] < GameData.unitLevels[index]) {
               this.drawSprites(sprite - 1, x, y);
            }
            break;
         case 4:
            TextBox.pushTextLine(x, y, 1, "" + (int)GameData.unitHealth[index], -1);
            break;
         case 5:
            if (this.actionId == 65
               && (GameData.resourceCosts[GameData.activeSession.currentPage] >= GameData.activeSession.goalCount || GameData.scoreValue >= 0)
               && GameData.armyCount == this.argValue) {
               if (phase == 0) {
                  this.drawSprites(sprite, x, y);
               } else {
                  // scoreValue of 0 or more gives a full bar of 34. Otherwise cost 100, gold 20
                  // and goal 60 give 34 - (60 - 20) * 34 / (100 - 20) = 34 - 17 = 17 pixels.
                  this.actionFlagC = 34
                     - (
                        GameData.scoreValue >= 0
                           ? 0
                           : (GameData.activeSession.goalCount - GameData.goldAmount) * 34 / (GameData.resourceCosts[GameData.activeSession.currentPage] - GameData.goldAmount)
                     );
                  this.drawSprite(sprite, x, y);
               }
            }
            break;
         case 6:
            if (phase == 0) {
               this.strengthBase = x;
               this.damageDealt = y;
            } else {
               this.hasPath = x - this.strengthBase;
               this.columnWidth = y - this.damageDealt;
               // Same two-phase sizing as element 2, with text from recvBuffer between
               // unitCosts[index] and unitCosts[index + 1].
               TextBox.setStringTableEntry(
                  TextBox.bytesToString(GameData.recvBuffer, GameData.unitCosts[index], GameData.unitCosts[index + 1] - GameData.unitCosts[index]), 1
               );
               GameData.playerProfile.layoutText(this.strengthBase, this.damageDealt, this.hasPath, this.columnWidth, 1, 213, 1);
               // The first draw after a load resets ticksElapsed to 0 and clears mapLoaded, so the
               // text starts at the top and element 3 stops reloading its image.
               if (this.mapLoaded) {
                  this.ticksElapsed = 0;
                  this.mapLoaded = false;
               }

               GameData.playerProfile.scrollOffset = this.ticksElapsed;
               GameData.playerProfile.paint(GameData.activeSession.canvasGraphics[this.lastAction]);
            }
            break;
         case 7:
            TextBox.pushTextLine(x, y, 1, "" + (int)GameData.unitTypes[index], -1);
            break;
         case 8:
            // Elements 8 and 9 are scroll buttons hidden at the bottom and at the top of the text,
            // using image ids from checksumBuffer[13] and [12].
            if (!GameData.playerProfile.atBottom) {
               if (phase == 0) {
                  this.drawSprites(sprite, x, y);
               } else if (GameData.checksumBuffer[13] >= 0) {
                  this.placeUnitSprite(sprite, x, y, GameData.checksumBuffer[13], -1);
               }
            }
            break;
         case 9:
            if (!GameData.playerProfile.atTop) {
               if (phase == 0) {
                  this.drawSprites(sprite, x, y);
               } else if (GameData.checksumBuffer[12] >= 0) {
                  this.placeUnitSprite(sprite, x, y, GameData.checksumBuffer[12], -1);
               }
            }
            break;
         case 10:
            // Shows a one-based position, so argValue 4 with itemTotal 12 reads "5/12".
            TextBox.pushTextLine(x, y, 1, this.argValue + 1 + "/" + this.itemTotal, -1);
            break;
         case 15:
            // remember the element's bounds for the given phase
            byte slot;
            // This panel maps phases 2 and 3 to slots 8 and 2, unlike the other panels.
            if (phase == 0) {
               slot = 4;
            } else if (phase == 1) {
               slot = 6;
            } else if (phase == 2) {
               slot = 8;
            } else if (phase == 3) {
               slot = 2;
            } else {
               slot = 5;
            }

            GameData.tileGrid[0][slot] = x;
            GameData.tileGrid[1][slot] = y;
            GameData.tileGrid[2][slot] = GameData.activeSession.attrTable[3][sprite];
            GameData.tileGrid[3][slot] = GameData.activeSession.attrTable[4][sprite];
      }
   }

   // With a step, returns the next unlocked slot in that direction within the current page's range, or -1.
   // Without a step, returns the slot itself if valid, else the first slot of the range.
   static int findAvailableSlot(int slot, int step) {
      // Page 0 uses slots 0 to 23 and any other page 24 to 47; a set bit in lockedMask marks a
      // locked slot. On page 1 from slot 30 with step -1 and slots 29 and 28 locked, 27 is
      // returned; if all of 24 to 29 are locked the result is -1.
      if (step != 0) {
         for (slot += step;
            slot >= (GameData.activeSession.currentPage == 0 ? 0 : 24)
               && slot < (GameData.activeSession.currentPage == 0 ? 24 : 48);
            slot += step
         ) {
            if ((GameData.dataStore.lockedMask & 1L << slot) == 0L) {
               return slot;
            }
         }

         return -1;
      } else if (slot < (GameData.activeSession.currentPage == 0 ? 0 : 24)
         || slot >= (GameData.activeSession.currentPage == 0 ? 24 : 48)
         || (GameData.dataStore.lockedMask & 1L << slot) != 0L) {
         // The fallback is the first slot of the range and is returned without checking its lock
         // bit.
         slot = GameData.activeSession.currentPage == 0 ? 0 : 24;
      }

      return slot;
   }
}
