package com.jalrorel.game.artofwar2ol.battle2;

import java.io.ByteArrayOutputStream;

public final class BattleScreen extends BattleMap {
   int stateValue;

   private void resetState2() {
      // Rounds screenWidth - 1 down to a multiple of 40. For example, a width of 240 gives 239 /
      // 40 = 5, so the bar is 200.
      this.barWidth = (GameLoop.screenWidth - 1) / 40 * 40;
      // Screens 320 or more pixels wide use tile scale 4, and narrower ones use 3.
      Globals.tileScale = (byte)(GameLoop.screenWidth >= 320?4:3);
      this.paused = false;
      this.applyKey(0);
      this.frameCount = 0;
      this.turnCount = 0;
      this.idleTime = 0;
      this.spawnObjects = true;
      this.hoverState = 0;
      this.redrawMode = 4;
      this.cursorX = 0;
      this.cursorY = 0;
      this.lastTapX = 0;
      this.lastTapY = 0;
      this.cursorAnimFrame = 0;
      this.selectedId = 0;
      this.shownSelectedId = 0;
      this.cursorIcon = 0;
      this.cursorAnim = 0;
      this.dragX = 0;
      this.dragY = 0;
      this.selectionAnimFrame = 0;
      this.buildType = 0;
      this.canPlace = false;
      this.selectionAnim = 0;
      this.selectionTimer = 0;
      this.queuedAction = 0;
      this.currentAction = 0;
      this.effectAnimFrame = 0;
      this.selectionLocked = false;
      this.effectAnim = -1;
      this.panelX = 0;
      this.panelY = 0;
      this.panelWidth = 0;
      this.panelHeight = 0;
      this.movingUnit = 0;
      Globals.hudState = 0;
      Globals.bgIndex = 0;
      this.actionArg = 0;
      this.infoPage = 0;
      this.infoScroll = 0;
      this.infoLines = 0;
      this.infoTop = 0;
      this.listIndex = 0;
      this.listOffset = 0;
      this.highlightedUnit = -1;
      this.highlightedBuilding = -1;
      this.menuCursor = 0;
      this.menuTop = 0;
      this.savedSelectedId = 0;
      this.savedActionArg = 0;
      this.redrawNeeded = true;
      this.messageShown = false;
      this.scoreKills = 0;
      this.scoreLosses = 0;
      this.hudDirty = true;
      this.unitsBuilt = 0;
      this.unitsLost = 0;
      this.buildingsBuilt = 0;
      this.buildingsLost = 0;
      this.actionValue = 0;
      this.selectedGroup = 0;
      this.groupCount = 0;
      this.groupIndex = 0;
      this.lastGroupKey = 0;
      this.blinkTimer = 0;
      this.goldEarned = 0;
      this.goldSpent = 0;
      this.woodEarned = 0;
      this.woodSpent = 0;
      this.battleSeconds = 0;
      this.battleMinutes = 0;
      this.enemiesSeen = 0;
      this.alliesLost = 0;
      this.hintTimer = 0;
      this.hintIndex = 0;
      this.hintState = 0;
      this.gameSpeed = 2;
      this.showGrid = true;
      this.targetUnit = 0;
      this.targetBuilding = 0;
      this.zoomLevel = 1;
      this.attackTarget = 0;
      this.lastAlertTime = 0;
      Globals.alertCount = 0;
      Globals.chatTarget = -1;
      Globals.chatChannel = 0;
      Globals.chatTime = 0L;
      this.inputText = "";
      this.inputCursor = 0;
      this.readOffset = 0;
      this.readLength = 0;
      this.messageCount = 0;
      this.messageOffset = 0;
      this.messageTop = 0;
      this.messageLines = 0;
      this.messageTimer = 0;
      this.messagesVisible = true;
      this.inputText = "";
      this.inputCursor = 0;
      this.inputLength = 0;
      Globals.statusLine = "";
      Globals.killsTotal = 0;
      Globals.lossesTotal = 0;
      Globals.buildingsTotal = 0;
      Globals.goldTotal = 0;
      Globals.woodTotal = 0;
      Globals.timeTotal = 0;
      Globals.scoreTotal = 0;
      Globals.bonusTotal = 0;
      Globals.rankTotal = 0;
      Globals.resultShown = false;
      this.statusText = "";
      this.reportedError = -1;
   }

   private void loadLevel() {
      Globals.gameLoop.pendingFlag = false;
      Globals.battleMap.reset();
      this.readLevelData();
      // Level setting 0 selects background 23, setting 1 selects 22, and any other value selects
      // 20.
      Globals.bgIndex = Globals.levelTable[2][0] == 0?23:(Globals.levelTable[2][0] == 1?22:20);

      for(int i = 0; i < 6; ++i) {
         Globals.carryCounts[i] = 0;
      }

      Globals.battleMap.writeRecord(Globals.bgIndex);

      for(int i = 0; i < Globals.levelParams.length; ++i) {
         Globals.levelParams[i] = Globals.gameLoop.mapData[Globals.gameLoop.mapOffsets[136] + i];
      }

      for(int i = 0; i < Globals.levelLimits.length; ++i) {
         Globals.levelLimits[i] = Globals.gameLoop.mapData[Globals.gameLoop.mapOffsets[137] + i];
      }

      this.selectionAnim = -1;
      this.cursorAnimFrame = -1;
      this.cursorAnim = -1;
      this.shownSelectedId = 0;
      this.selectedId = 0;
      this.lastGroupKey = 0;
      this.queuedAction = -1;
      this.effectAnim = -1;
      this.buildType = -1;
      // Each side owns 50 entries in bufferBytes. The cursor starts on the side's first entry,
      // whose x is read at offset 5252 and whose y at offset 5353.
      this.cursorX = Globals.gameLoop.bufferBytes[Globals.gameLoop.activeSide * 50 + 5252 + 1];
      this.cursorY = Globals.gameLoop.bufferBytes[Globals.gameLoop.activeSide * 50 + 5353 + 1];
      this.centerView();
      this.selectedGroup = -1;

      for(int i = 0; i < Globals.cooldowns.length; ++i) {
         Globals.cooldowns[i] = -1;
      }

      this.movingUnit = 0;
      this.blinkTimer = -1;
      Globals.gameLoop.unitStats[0][4] = 0;
      Globals.gameLoop.unitStats[1][4] = 0;
      this.attackTarget = -1;
      this.targetUnit = -1;
      this.currentAction = -1;
      Globals.rangeRadii[0] = Globals.rangeRadii[1] = 20;
      Globals.rangeLimits[0] = 15;
      Globals.rangeLimits[1] = 25;
      if(this.spawnObjects) {
         for(int i = 0; i < 48; ++i) {
            // alertShown is a 48-bit mask. Bit i restarts timer i, and only when objects are being
            // spawned.
            if((Globals.battleMap.alertShown & 1L << i) != 0L) {
               Globals.battleMap.startTimer(i);
            }
         }
      }

      Globals.gameLoop.eventCount = 0;
      this.lastAlertTime = -100;
      Globals.dialogOpen = false;
      Globals.dialogPage = 0;
      Globals.dialogIndex = 0;
      Globals.dialogTime = 0L;
      Globals.sendPrefix = 4;
      Globals.chatCaret = 0;
      Globals.chatBuffer = Globals.defaultChatBuffer;
      Globals.chatLength = Globals.chatCaret;
      Globals.chatSelection = Globals.chatLength;
      this.chatScroll = 0;
      this.messageOffset = 0;
      Globals.lastMode = -1;
      this.sendLength = 0;
      Globals.gameLoop.speedFactor = 1;
      Globals.gameLoop.netMode = 0;
      Globals.gameLoop.lastTick = 0L;

      for(int i = 0; i < 2; ++i) {
         Globals.slotIds[i] = -1;
      }

      Globals.lastIdA = -1;
      Globals.lastIdB = -1;
      this.chatCooldownUntil = 0L;
      this.lastChatTime = 0L;
      this.queuedSupply = 0;
      this.usedSupply = 0;
      if(this.gameMode == 1) {
         this.startMode(1);
      }

      this.elapsedTurns = 0;
      this.tutorialStep = 13;
      this.tutorialTarget = -1;
   }

   private void readLevelData() {
      this.copyWorkBuffer();
      this.readOffset = 0;
      this.readInt(1);
      this.loadMap();
      int objectCount = this.readInt(1);
      int unitIndex = 0;

      // Out-of-range objects still use up their four values, so the read position stays aligned.
      for(int n = 0; n < objectCount; ++n) {
         int type = this.readInt(1);
         int x = this.readInt(1);
         int y = this.readInt(1);
         int param = this.readInt(1);
         if(x >= 0 && y >= 0 && x < Globals.battleMap.boardWidth && y < Globals.battleMap.boardHeight && this.spawnObjects) {
            if(type >= 15) {
               // Types 15 and up become tile codes. For example, type 27 gives 12 / 10 * 100 +
               // 1001 + 12 % 5 * 20 = 100 + 1001 + 40 = 1141.
               Globals.gameLoop.tileRows[y][x] = (short)((type - 15) / 10 * 100 + 1001 + (type - 15) % 5 * 20);
            } else {
               // unitIndex counts every in-bounds unit, placed or not. Units go by in pairs
               // through a cycle of three, and a pair is placed only when its position is at or
               // below the level setting.
               if(unitIndex / 2 % 3 <= Globals.levelTable[3][0]) {
                  this.placeUnit((byte)type, x, y, type / 8, param, true);
               }

               // Incremented even for skipped units, so the filter pattern does not shift.
               ++unitIndex;
            }
         }
      }

      // sections not used here are read and skipped
      for(int side = 0; side < 2; ++side) {
         for(int group = 0; group < 3; ++group) {
            int count = this.readInt(1);

            for(int j = 0; j < count; ++j) {
               for(int field = 0; field < 4; ++field) {
                  this.readInt(1);
               }
            }
         }
      }

      for(int group = 0; group < 3; ++group) {
         int count = this.readInt(1);

         for(int j = 0; j < count; ++j) {
            for(int field = 0; field < 4; ++field) {
               this.readInt(1);
            }
         }
      }

      for(int group = 0; group < 3; ++group) {
         int count = this.readInt(1);

         for(int j = 0; j < count; ++j) {
            for(int field = 0; field < 4; ++field) {
               this.readInt(1);
            }
         }
      }

      for(int group = 0; group < 3; ++group) {
         int pointCount = this.readInt(1);
         int itemCount = this.readInt(1);

         for(int j = 0; j < itemCount; ++j) {
            this.readInt(1);
         }

         // Each group stores pointCount + 1 values.
         for(int j = 0; j < pointCount + 1; ++j) {
            this.readInt(1);
         }
      }

      for(int group = 0; group < 3; ++group) {
         int count = this.readInt(1);

         for(int j = 0; j < count; ++j) {
            for(int field = 0; field < 2; ++field) {
               this.readInt(1);
            }
         }
      }

      for(int group = 0; group < 3; ++group) {
         int count = this.readInt(1);

         for(int j = 0; j < count; ++j) {
            for(int field = 0; field < 4; ++field) {
               this.readInt(1);
            }
         }
      }

      Globals.battleMap.signCount = this.readInt(1);

      for(int i = 0; i < Globals.battleMap.signCount; ++i) {
         for(int j = 0; j < 6; ++j) {
            Globals.battleMap.signData[j][i] = (byte)this.readInt(1);
         }
      }

      // Two-byte length of the '|'-separated text block. Texts are stored from slot 1, and
      // trailing bytes not ended by '|' are never stored.
      int textLength = this.readInt(2);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      int textIndex = 0;

      for(int i = 0; i < textLength; ++i) {
         int ch = this.readInt(1);
         // 124 ('|') separates the level texts
         if(ch == 124) {
            byte[] bytes = stream.toByteArray();
            ScrollableText.setText(textIndex + 1, ScrollableText.bytesToString(bytes, 0, bytes.length));
            stream.reset();
            ++textIndex;
         } else {
            stream.write(ch & 255);
         }
      }

      this.readInt(2);
      int triggerCount = this.readInt(2);
      int actionCount = this.readInt(2);

      // Holds triggerCount + 1 entries, each stored as its value + 1. All three tables are written
      // from their offset + 1.
      for(int i = 0; i < triggerCount + 1; ++i) {
         Globals.gameLoop.mapData[Globals.gameLoop.mapOffsets[163] + 1 + i] = (byte)(this.readInt(1) + 1);
      }

      for(int i = 0; i < triggerCount; ++i) {
         Globals.gameLoop.mapData[Globals.gameLoop.mapOffsets[164] + 1 + i] = (byte)this.readInt(1);
      }

      for(int i = 0; i < actionCount; ++i) {
         Globals.gameLoop.mapData[Globals.gameLoop.mapOffsets[165] + 1 + i] = (byte)this.readInt(1);
      }

   }

   private void updateTimers() {
      // Press counts 1 to 6 count down toward 0. The value 7 is left alone because handleCommand
      // reads it as a pending double press.
      if(Globals.gameLoop.pressCount > 0 && Globals.gameLoop.pressCount < 7) {
         --Globals.gameLoop.pressCount;
      }

      if(this.effectAnim >= 0) {
         ++this.effectAnimFrame;
         // The animation ends once its frame counter passes animFrames[6] - animFrames[5] for that
         // animation.
         if(this.effectAnimFrame > Globals.gameLoop.animFrames[6][this.effectAnim] - Globals.gameLoop.animFrames[5][this.effectAnim]) {
            // When effect 271 finishes in state 0, the queued action is entered. With sound on,
            // effect 270 is started before the state is restored.
            if(Globals.gameLoop.stateCode == 0 && this.effectAnim == 271) {
               Globals.gameLoop.stateCode = 1;
               this.redrawMode = 4;
               if(this.currentAction >= 0) {
                  if(Globals.gameLoop.soundEnabled) {
                     this.effectAnim = 270;
                     this.effectAnimFrame = 0;
                  }

                  this.restoreState();
               }
            }

            // This runs after the branch above, so the 270 just set there is also cleared here.
            this.effectAnim = -1;
         }
      }

      // The dialog index resets 10 seconds (10000 ms) after dialogTime.
      if(Globals.dialogTime + 10000L < Globals.gameLoop.frameTime) {
         Globals.dialogIndex = 0;
      }

   }

   private void updateSelection() {
      ++this.selectionAnimFrame;
      if(this.selectionAnim >= 0 && this.selectionAnimFrame > Globals.gameLoop.animFrames[6][this.selectionAnim] - Globals.gameLoop.animFrames[5][this.selectionAnim]) {
         this.selectionAnim = -1;
      }

      if(GameLoop.shakeOffsets[Globals.gameLoop.randomIndex] < 0) {
         Globals.gameLoop = (GameLoop)Globals.cachedLoop;
      }

      if(this.blinkTimer >= 0) {
         ++this.blinkTimer;
         if(this.blinkTimer >= 5) {
            this.blinkTimer = -1;
         }
      }

      for(int i = 0; i < 10; ++i) {
         if(Globals.cooldowns[i] >= 0) {
            ++Globals.cooldowns[i];
            if(Globals.cooldowns[i] >= Globals.gameLoop.mapData[Globals.gameLoop.mapOffsets[138] + i]) {
               Globals.cooldowns[i] = -1;
            }
         }
      }

      if(this.cursorAnimFrame >= 0 && this.cursorAnim >= 0) {
         ++this.cursorAnimFrame;
         if(this.cursorAnimFrame > Globals.gameLoop.animFrames[6][this.cursorAnim] - Globals.gameLoop.animFrames[5][this.cursorAnim]) {
            this.cursorAnimFrame = -1;
            // A finished cursor animation steps back 4 to its looping form while something is
            // selected. Otherwise it becomes 2113 after 261, or 2121 after anything else.
            this.cursorAnim = (short)(this.selectedId > 0?this.cursorAnim - 4:(this.cursorAnim == 261?2113:2121));
         }
      }

      if(ResourceLoader.isDone()) {
         Globals.loadingImage = null;
      }

      boolean hasTarget;
      // A target search only runs when no move, build, group or queued action is active. Any of
      // those counts as having a target.
      if(this.movingUnit == 0 && this.buildType < 0 && this.selectedGroup < 0 && this.queuedAction == -1) {
         hasTarget = this.findNearestTarget();
      } else {
         hasTarget = true;
      }

      this.cursorIcon = this.movingUnit != 0?(short)249:(hasTarget?(Globals.gameLoop.tileCounts[0][50] > 0?(short)251:(short)250):(short)252);
      if(this.shownSelectedId != this.selectedId) {
         if(this.selectedId != 0 && (hasTarget || Globals.gameLoop.tileCounts[0][50] > 0)) {
            // variant is 1 only for positive ids whose type bit falls outside mask 0x403f.
            int variant = this.selectedId > 0 && (1 << Globals.gameLoop.bufferBytes[this.selectedId + 2323] & 0x403f) == 0?1:0;
            // The base is 261/265 for negative ids and 257/259 for positive ids, picked by whether
            // there is a target. variant then adds 0 or 1.
            this.cursorAnim = (short)((this.selectedId < 0?(hasTarget?261:265):(hasTarget?257:259)) + variant);
            this.cursorAnimFrame = 0;
         } else {
            this.cursorAnimFrame = -1;
            this.cursorAnim = -1;
         }

         this.shownSelectedId = this.selectedId;
      }

   }

   private void handleEndOfAction() {
      // The selection and arguments are saved before the action starts, so later changes to
      // selection do not affect it.
      if(this.effectAnim < 0 && this.queuedAction >= 0) {
         this.currentAction = this.queuedAction;
         this.savedSelectedId = this.selectedId;
         this.savedActionArg = this.actionArg;
         this.savedActionValue = this.actionValue;
         if(Globals.gameLoop.soundEnabled) {
            this.effectAnim = 271;
            this.effectAnimFrame = 0;
         }

         this.queuedAction = -1;
      }

      // With sound off, the block above leaves effectAnim at -1, so this block runs in the same
      // call. With sound on, it waits for effect 271 to end.
      if(this.effectAnim < 0 && this.queuedAction < 0) {
         Globals.gameLoop.stateCode = 0;
         this.returnScreen = -1;
         this.showScreen(90, true);
         if(Globals.gameLoop.soundEnabled) {
            this.effectAnim = 270;
            this.effectAnimFrame = 0;
         }

         this.hudDirty = true;
      }

   }

   private void handleCommand() {
      if(!Globals.dialogOpen || !this.handleTextEntry()) {
         if(Globals.dialogOpen && this.chatSubmitPending) {
            Globals.gameLoop.menuCode = 5;
            this.chatSubmitPending = false;
         }

         switch(Globals.gameLoop.menuCode) {
         case -1:
            if(!this.cursorMoved) {
               return;
            }
            break;
         case 0:
            if(Globals.gameLoop.netMode == 0) {
               Globals.gameLoop.pendingFlag = true;
            } else if(Globals.gameLoop.netMode == 3) {
               // toggles between 1 and 2
               Globals.gameLoop.speedFactor = (Globals.gameLoop.speedFactor - 1 ^ 1) + 1;
            }

            Globals.gameLoop.menuCode = -1;
            break;
         case 1:
         case 3:
         case 7:
         case 9:
            if(this.movingUnit == 0 && this.buildType < 0 && this.selectedGroup < 0) {
               if(Globals.gameLoop.netMode == 0) {
                  if(Globals.gameLoop.pressCount == 7) {
                     // A pressCount of 7 marks a repeated press. The view centres on the group
                     // only if the same group key was used last.
                     if(this.lastGroupKey == Globals.gameLoop.mapData[Globals.gameLoop.mapOffsets[78] + Globals.gameLoop.menuCode]) {
                        this.moveToCentroid();
                     }

                     Globals.gameLoop.pressCount = 0;
                     Globals.gameLoop.menuCode = -1;
                     break;
                  }

                  if(Globals.gameLoop.pendingCount >= 3) {
                     this.moveUnits(0, Globals.gameLoop.mapData[Globals.gameLoop.mapOffsets[78] + Globals.gameLoop.menuCode]);
                     Globals.gameLoop.menuCode = -1;
                     break;
                  }

                  if(Globals.gameLoop.menuPending) {
                     this.moveUnits(Globals.gameLoop.mapData[Globals.gameLoop.mapOffsets[78] + Globals.gameLoop.menuCode], 0);
                     Globals.gameLoop.menuCode = -1;
                  }
               }
               break;
            }

            Globals.gameLoop.pressCount = 0;
            Globals.gameLoop.menuCode = -1;
            break;
         case 2:
         case 14:
            this.scrollUp();
            this.countNearbyTiles();
            break;
         case 4:
         case 15:
            this.scrollLeft();
            this.countNearbyTiles();
            break;
         case 5:
         case 16:
            if(Globals.dialogOpen) {
               if(Globals.chatLength > 0) {
                  this.scrollWindow();
                  Globals.chatStart = 0;
                  Globals.chatSelection = 0;
                  Globals.chatLength = 0;
                  Globals.chatCaret = 0;
                  // Sending chat blocks the next send for 2000 ms.
                  this.chatCooldownUntil = Globals.gameLoop.frameTime + 2000L;
               }

               Globals.dialogOpen = false;
               Globals.gameLoop.menuCode = -1;
               break;
            }

            if(Globals.gameLoop.netMode == 0) {
               this.handleSelect();
            }
            break;
         case 6:
         case 17:
            this.scrollRight();
            this.countNearbyTiles();
            break;
         case 8:
         case 18:
            this.scrollDown();
            this.countNearbyTiles();
            break;
         case 10:
            if(this.queuedAction == -1) {
               Globals.gameLoop.stateCode = 0;
               this.returnScreen = -1;
               this.actionArg = 0;
               this.menuPage = 0;
               this.menuItem = 0;
               this.showScreen(65, true);
               if(Globals.gameLoop.soundEnabled) {
                  this.effectAnim = 270;
                  this.effectAnimFrame = 0;
               }

               Globals.gameLoop.menuCode = -1;
               break;
            }
         // When an action is queued, case 10 falls through to here and acts as a cancel.
         case 13:
            this.handleCancel();
            Globals.gameLoop.menuCode = -1;
            break;
         case 11: {
            boolean done;
            if(Globals.options[0] != 1) {
               Globals.dialogOpen = !Globals.dialogOpen;
               if(Globals.dialogOpen) {
                  int pos = Globals.chatStart;

                  String text;
                  for(text = ""; pos < Globals.chatLength; ++pos) {
                     int ch = Globals.chatBuffer[pos] & 255;
                     // single-byte Cyrillic letters to their Unicode code points
                     if(ch >= 192) {
                        // For example, 192 + 848 = 1040.
                        ch += 848;
                     }

                     text = text + (char)ch;
                  }

                  this.openTextInput(ScrollableText.getHint(5), text);
                  done = false;
               } else {
                  done = true;
               }
            } else {
               done = true;
            }

            if(done) {
               Globals.gameLoop.menuCode = -1;
            }
            break;
         }
         case 12:
            if(Globals.dialogOpen) {
               if(Globals.chatLength > 0) {
                  this.scrollWindow();
                  Globals.chatStart = 0;
                  Globals.chatSelection = 0;
                  Globals.chatLength = 0;
                  Globals.chatCaret = 0;
                  this.chatCooldownUntil = Globals.gameLoop.frameTime + 2000L;
               }

               Globals.dialogOpen = false;
            } else {
               Globals.gameLoop.stateCode = 2;
               this.redrawMode = 4;
            }

            Globals.gameLoop.menuCode = -1;
            break;
         default:
            break;
         }

         // Placement is rechecked only after cursor movement or a direction code. The flag is
         // cleared only on this path.
         if(this.buildType >= 0 && (this.cursorMoved || Globals.gameLoop.menuCode == 15 || Globals.gameLoop.menuCode == 17 || Globals.gameLoop.menuCode == 14 || Globals.gameLoop.menuCode == 18 || Globals.gameLoop.menuCode == 4 || Globals.gameLoop.menuCode == 6 || Globals.gameLoop.menuCode == 2 || Globals.gameLoop.menuCode == 8)) {
            this.checkPlacementArea();
            this.cursorMoved = false;
         }

      }
   }

   private void checkPlacementArea() {
      // Types 121 and up need only their single cell to be free.
      if(this.buildType >= 121) {
         this.canPlace = this.isFreeAt(this.cursorX, this.cursorY);
      } else {
         this.canPlace = false;
         byte width = Globals.gameLoop.unitInfo[18][this.buildType];
         byte height = Globals.gameLoop.unitInfo[19][this.buildType];
         if(this.cursorX + width <= Globals.battleMap.boardWidth && this.cursorY + height <= Globals.battleMap.boardHeight) {
            // the spot must lie within range of one of the side's own qualifying buildings
            for(int i = Globals.gameLoop.activeSide * 50 + 1; i <= (Globals.gameLoop.activeSide + 1) * 50 && !this.canPlace; ++i) {
               // (b + 1) & 255 > 1 leaves out the stored bytes 0 and -1 (255). The building must
               // also have flag bit 0 clear, and its kind value must be a multiple of 3.
               if((Globals.gameLoop.bufferBytes[i + 5454] + 1 & 255) > 1 && (Globals.gameLoop.bufferBytes[i + 6060] & 1) == 0 && Globals.gameLoop.mapData[Globals.gameLoop.mapOffsets[106] + Globals.gameLoop.bufferBytes[i + 5656]] % 3 == 0) {
                  // Squared distance from the footprint centre, where width / 2 truncates (width 3
                  // adds 1). With a radius of 20 the limit is 400.
                  this.canPlace = (this.cursorX + width / 2 - Globals.gameLoop.bufferBytes[i + 5252]) * (this.cursorX + width / 2 - Globals.gameLoop.bufferBytes[i + 5252]) + (this.cursorY + height / 2 - Globals.gameLoop.bufferBytes[i + 5353]) * (this.cursorY + height / 2 - Globals.gameLoop.bufferBytes[i + 5353]) <= Globals.rangeRadii[Globals.gameLoop.activeSide] * Globals.rangeRadii[Globals.gameLoop.activeSide];
               }
            }
         }
      }

   }

   private void handleSelect() {
      if(this.buildType < 0 && this.movingUnit == 0) {
         this.updateCursor();
      } else if(this.movingUnit != 0) {
         // movingUnit holds the unit id negated, so -movingUnit is the positive index.
         Globals.gameLoop.bufferBytes[-this.movingUnit + 6161] = this.cursorX;
         Globals.gameLoop.bufferBytes[-this.movingUnit + 6262] = this.cursorY;
         // Move message: opcode 6, unit, x and y, making 4 bytes.
         Globals.sendBuffer[this.sendLength++] = 6;
         Globals.sendBuffer[this.sendLength++] = (byte)(-this.movingUnit);
         Globals.sendBuffer[this.sendLength++] = this.cursorX;
         Globals.sendBuffer[this.sendLength++] = this.cursorY;
         this.selectedId = this.movingUnit;
         this.movingUnit = 0;
         this.queuedAction = 136;
         if(GameLoop.autoRedraw) {
            this.redrawNeeded = true;
         }

         if(Globals.gameLoop.soundEnabled) {
            this.effectAnim = 270;
            this.effectAnimFrame = 0;
         }

         Globals.gameLoop.menuCode = -1;
      } else if(this.buildType >= 0) {
         // Types below 15 are allowed only while the side's count minus 7 is under 50. Types 15
         // and up skip this limit.
         if(Globals.gameLoop.unitStats[Globals.gameLoop.activeSide][1] - 7 < 50 || this.buildType >= 15) {
            if(Globals.gameLoop.unitStats[Globals.gameLoop.activeSide][4] >= Globals.gameLoop.costs[Globals.gameLoop.costIndex[6] + this.buildVariant]) {
               if(this.canDeployAt(this.cursorX, this.cursorY, this.buildType)) {
                  Globals.gameLoop.unitStats[Globals.gameLoop.activeSide][4] -= Globals.gameLoop.costs[Globals.gameLoop.costIndex[6] + this.buildVariant];
                  // The shadow value tracks twice the cost, so it stays comparable with
                  // checksum().
                  this.shadowGold -= Globals.gameLoop.costs[Globals.gameLoop.costIndex[6] + this.buildVariant] << 1;
                  if((this.checkFlags & 2) != 0 && this.reportedError == -1 && this.shadowGold != this.checksum()) {
                     this.saveCamera(9);
                  }

                  // Build message: opcode 4, type, variant, x and y, making 5 bytes.
                  Globals.sendBuffer[this.sendLength++] = 4;
                  Globals.sendBuffer[this.sendLength++] = this.buildType;
                  Globals.sendBuffer[this.sendLength++] = this.buildVariant;
                  Globals.sendBuffer[this.sendLength++] = this.cursorX;
                  Globals.sendBuffer[this.sendLength++] = this.cursorY;
                  if(this.buildType < 15) {
                     // queuedSupply always grows, but usedSupply grows only when the unit fits
                     // under the side's cap.
                     this.queuedSupply += Globals.gameLoop.mapData[Globals.gameLoop.mapOffsets[72] + this.buildType];
                     boolean fits;
                     if(Globals.gameLoop.mapData[Globals.gameLoop.mapOffsets[72] + this.buildType] != 0 && Globals.gameLoop.unitStats[Globals.gameLoop.activeSide][2] + this.usedSupply + Globals.gameLoop.mapData[Globals.gameLoop.mapOffsets[72] + this.buildType] > Globals.gameLoop.unitStats[Globals.gameLoop.activeSide][3]) {
                        fits = false;
                     } else {
                        fits = true;
                     }

                     if(fits) {
                        this.usedSupply += Globals.gameLoop.mapData[Globals.gameLoop.mapOffsets[72] + this.buildType];
                     }

                     for(int row = this.cursorY; row < this.cursorY + Globals.gameLoop.unitInfo[19][this.buildType]; ++row) {
                        for(int col = this.cursorX; col < this.cursorX + Globals.gameLoop.unitInfo[18][this.buildType]; ++col) {
                           // Every footprint cell holds the type. The top-left cell adds 50 if the
                           // unit fits, or 100 if it exceeds the cap.
                           Globals.cellGrid[row][col] = (byte)(this.buildType + (col == this.cursorX && row == this.cursorY?(fits?50:100):0));
                        }
                     }

                     ++Globals.gameLoop.unitStats[Globals.gameLoop.activeSide][1];
                  } else {
                     Globals.cellGrid[this.cursorY][this.cursorX] = this.buildType >= 121?this.buildType:(byte)127;
                  }

                  this.redrawMode = 4;
               }
            } else {
               // When there is not enough gold, cooldown 5 starts at 0.
               Globals.cooldowns[5] = 0;
            }
         }

         Globals.gameLoop.menuCode = -1;
      }

   }

   private void handleCancel() {
      if(this.inBattle) {
         if(Globals.popupOpen) {
            Globals.popupOpen = false;
         } else if(Globals.dialogOpen) {
            Globals.dialogOpen = false;
         } else if(this.movingUnit != 0) {
            this.selectedId = this.movingUnit;
            this.movingUnit = 0;
            this.queuedAction = 136;
            if(GameLoop.autoRedraw) {
               this.redrawNeeded = true;
            }

            if(Globals.gameLoop.soundEnabled) {
               this.effectAnim = 270;
               this.effectAnimFrame = 0;
            }
         } else if(this.buildType >= 0) {
            this.buildType = -1;
         } else if(this.selectedGroup >= 0 || Globals.gameLoop.tileCounts[0][50] > 0) {
            this.selectedGroup = -1;
            this.clearSelection(0);
         }
      } else {
         Globals.gameLoop.stateCode = 0;
         this.returnScreen = -1;
         this.showScreen(38, true);
         if(Globals.gameLoop.soundEnabled) {
            this.effectAnim = 270;
            this.effectAnimFrame = 0;
         }
      }

   }

   private void scrollLeft() {
      // In net mode 0 the view only follows the cursor near the edge. In other modes it moves on
      // every step.
      if((Globals.gameLoop.netMode == 0 || Globals.battleMap.viewLeft > 0) && this.cursorX > 0) {
         --this.cursorX;
         if(this.cursorX < Globals.battleMap.viewLeft + 1 && Globals.battleMap.viewLeft > 0 || Globals.gameLoop.netMode != 0) {
            --Globals.battleMap.viewLeft;

            // Shifts the 19 view columns by one. The freed column is set to -1, and units pushed
            // past column 18 are dropped from the list.
            for(int col = 18; col > 0; --col) {
               for(int row = 0; row < GameLoop.pageRows + 2; ++row) {
                  Globals.gameLoop.viewGrid[row][col] = Globals.gameLoop.viewGrid[row][col - 1];
               }
            }

            for(int row = 0; row < GameLoop.pageRows + 2; ++row) {
               Globals.gameLoop.viewGrid[row][0] = -1;
            }

            for(int i = 0; i < 50; ++i) {
               if(Globals.gameLoop.unitList[1][i] != -1) {
                  ++Globals.gameLoop.unitList[2][i];
                  if(Globals.gameLoop.unitList[2][i] >= 19) {
                     Globals.gameLoop.unitList[6][i] = Globals.gameLoop.unitList[1][i] = -1;
                  }
               }
            }

            // A redrawMode of -1 becomes a direction code (0 left, 1 right, 2 up). Any pending
            // mode becomes a full redraw (4).
            this.redrawMode = this.redrawMode == -1?(byte)0:(byte)4;
         }
      }

   }

   private void scrollRight() {
      // The right limit includes the build footprint width. The visible view is 16 columns wide.
      if((Globals.gameLoop.netMode == 0 || Globals.battleMap.viewLeft + 16 < Globals.battleMap.boardWidth) && this.cursorX + (this.buildType >= 0?Globals.gameLoop.unitInfo[18][this.buildType] - 1:0) < Globals.battleMap.boardWidth - 1) {
         ++this.cursorX;
         if(this.cursorX + (this.buildType >= 0?Globals.gameLoop.unitInfo[18][this.buildType] - 1:0) >= Globals.battleMap.viewLeft + 16 - 1 && Globals.battleMap.viewLeft + 16 < Globals.battleMap.boardWidth || Globals.gameLoop.netMode != 0) {
            ++Globals.battleMap.viewLeft;

            for(int col = 0; col < 18; ++col) {
               for(int row = 0; row < GameLoop.pageRows + 2; ++row) {
                  Globals.gameLoop.viewGrid[row][col] = Globals.gameLoop.viewGrid[row][col + 1];
               }
            }

            for(int row = 0; row < GameLoop.pageRows + 2; ++row) {
               Globals.gameLoop.viewGrid[row][18] = -1;
            }

            for(int i = 0; i < 50; ++i) {
               if(Globals.gameLoop.unitList[1][i] != -1) {
                  --Globals.gameLoop.unitList[2][i];
                  // Units shifted left of column 0 are dropped from the list.
                  if(Globals.gameLoop.unitList[2][i] < 0) {
                     Globals.gameLoop.unitList[6][i] = Globals.gameLoop.unitList[1][i] = -1;
                  }
               }
            }

            this.redrawMode = this.redrawMode == -1?(byte)1:(byte)4;
         }
      }

   }

   private void scrollUp() {
      if((Globals.gameLoop.netMode == 0 || Globals.battleMap.viewTop > 0) && this.cursorY > 0) {
         --this.cursorY;
         // Keeps the cursor at least 3 rows below the top of the view while the view can still
         // move up.
         if(this.cursorY < Globals.battleMap.viewTop + 3 && Globals.battleMap.viewTop > 0 || Globals.gameLoop.netMode != 0) {
            --Globals.battleMap.viewTop;

            for(int col = 0; col < 19; ++col) {
               for(int row = GameLoop.pageRows + 2 - 1; row > 0; --row) {
                  Globals.gameLoop.viewGrid[row][col] = Globals.gameLoop.viewGrid[row - 1][col];
               }
            }

            for(int col = 0; col < 19; ++col) {
               Globals.gameLoop.viewGrid[0][col] = -1;
            }

            for(int i = 0; i < 50; ++i) {
               if(Globals.gameLoop.unitList[1][i] != -1) {
                  ++Globals.gameLoop.unitList[3][i];
                  // Units pushed past the last buffered row (pageRows + 1) are dropped from the
                  // list.
                  if(Globals.gameLoop.unitList[3][i] >= GameLoop.pageRows + 2) {
                     Globals.gameLoop.unitList[6][i] = Globals.gameLoop.unitList[1][i] = -1;
                  }
               }
            }

            this.redrawMode = this.redrawMode == -1?(byte)2:(byte)4;
         }
      }

   }
}
