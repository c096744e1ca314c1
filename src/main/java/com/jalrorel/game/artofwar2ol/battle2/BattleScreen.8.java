package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.Sprite;

// Lays out and draws screen elements: menu items, command rows, buttons, item lists and map tiles.
public final class BattleScreen extends BattleMap {

    int value;
    int animFrame;

    private void handleItem(final int kind, final int sub, final int index, final int px, final int py) {


        // Index within the current page of 20 entries. For example, actionArg 45 on pageIndex 2
        // gives 5. The offset tables below are indexed by it, so each needs one more entry than
        // there are items.
        final int frameIndex = actionArg - pageIndex * 20;

        switch( kind ) {

            case 0: {

                if( sub == 0 ) {
                    drawSprite( index, px, py );
                } else {
                    // Overlay icons are drawn only when their sprite slot is configured; a
                    // negative slot means none.
                    if( GameData.iconSprites[10] >= 0 )
                        drawObject( index, px, py, GameData.iconSprites[10], -1 );
                }

                break;

            }

            case 1: {

                if( sub == 0 ) {
                    drawSprite( index, px, py );
                } else {
                    if( GameData.iconSprites[11] >= 0 )
                        drawObject( index, px, py, GameData.iconSprites[11], -1 );
                }

                break;

            }

            case 2: {

                if( sub == 0 ) {

                    startX = px;
                    startY = py;

                } else {

                    dragDx = px - startX;
                    dragDy = py - startY;

                    // The hint text is the slice from hintOffsets[frameIndex] up to the next
                    // offset. The box must be opened with the measured size before it is drawn.
                    ScrollableText.setMessage( ScrollableText.decode( GameData.hintText, GameData.hintOffsets[frameIndex], GameData.hintOffsets[frameIndex + 1] - GameData.hintOffsets[frameIndex] ), 1 );

                    GameData.textBox.open( startX, startY, dragDx, dragDy, 1, 213, 1 );
                    GameData.textBox.draw( GameData.engine.graphics[spriteIndex] );

                }

                break;

            }

            case 3: {

                if( sub == 0 ) {

                    try {

                        // The image is loaded only when the state changed; otherwise the
                        // previously loaded renderTarget is redrawn.
                        if( stateChanged ) {

                            // A non-empty slice of imageData is decoded in place. An empty slice
                            // means the picture comes from a resource instead.
                            if( GameData.imageOffsets[frameIndex + 1] - GameData.imageOffsets[frameIndex] > 0 ) {
                                renderTarget = Sprite.fromBytes( GameData.imageData, GameData.imageOffsets[frameIndex], GameData.imageOffsets[frameIndex + 1] - GameData.imageOffsets[frameIndex] );
                            } else {
                                // Pads the number to three digits: 7 gives "/b/007", 42 gives
                                // "/b/042" and 123 gives "/b/123".
                                renderTarget = Sprite.fromResource( "/b/" + ( ( GameData.imageNumbers[frameIndex] >= 100 ? "" : ( GameData.imageNumbers[frameIndex] >= 10 ? "0" : "00" ) ) ) + GameData.imageNumbers[frameIndex] );
                            }

                        }

                        drawFrame( GameData.engine.graphics[spriteIndex], renderTarget, 0, 0, renderTarget.getWidth() / 1, renderTarget.getHeight() / 1, px + 15, py + 10, 0 );

                    } catch( final Exception e ) {
                        e.printStackTrace();
                    }

                } else {
                    // Action 65 shows the sprite only while the level target has not been passed
                    // and this entry is the active one. Action 53 shows the dimmed sprite (index -
                    // 1) when the price is more than the first resource.
                    if( ( currentAction == 65 ) && ( GameData.targetValues[GameData.engine.levelIndex] >= GameData.engine.progress ) && ( GameData.activeIndex == actionArg ) ) {
                        drawSprite( index, px, py );
                    } else if( ( currentAction == 53 ) && ( GameData.resources[0] < GameData.prices[frameIndex] ) ) {
                        drawSprite( index - 1, px, py );
                    }
                }

                break;

            }

            case 4: {

                ScrollableText.drawString( px, py, 1, "" + (int) GameData.itemValues[frameIndex], -1 );

                break;

            }

            case 5: {

                if( ( currentAction == 65 ) && ( ( GameData.targetValues[GameData.engine.levelIndex] >= GameData.engine.progress ) || ( GameData.completedIndex >= 0 ) ) && ( GameData.activeIndex == actionArg ) ) {

                    if( sub == 0 ) {
                        drawSprite( index, px, py );
                    } else {

                        // The bar shrinks from 34 as progress moves from startValue toward the
                        // level target. With start 0, target 100 and progress 50, it is 34 - 17 =
                        // 17. A completed entry keeps the full 34. This requires the target to
                        // differ from startValue.
                        barHeight = 34 - ( ( GameData.completedIndex >= 0 ) ? 0 : ( ( GameData.engine.progress - GameData.startValue ) * 34 / ( GameData.targetValues[GameData.engine.levelIndex] - GameData.startValue ) ) );

                        drawIcon( index, px, py );
                    }

                }

                break;

            }

            case 6: {

                if( sub == 0 ) {

                    startX = px;
                    startY = py;

                } else {

                    dragDx = px - startX;
                    dragDy = py - startY;

                    ScrollableText.setMessage( ScrollableText.decode( GameData.storyText, GameData.storyOffsets[frameIndex], GameData.storyOffsets[frameIndex + 1] - GameData.storyOffsets[frameIndex] ), 1 );

                    GameData.textBox.open( startX, startY, dragDx, dragDy, 1, 213, 1 );
                    // The scroll resets to the top only on the first draw after a state change;
                    // later draws keep the user's scroll.
                    if( stateChanged ) {
                        scrollValue = 0;
                        stateChanged = false;
                    }
                    GameData.textBox.scrollOffset = scrollValue;
                    GameData.textBox.draw( GameData.engine.graphics[spriteIndex] );

                }

                break;

            }

            case 7: {

                ScrollableText.drawString( px, py, 1, "" + (int) GameData.itemBonuses[frameIndex], -1 );

                break;

            }

            case 8: {

                // The down arrow is hidden once the text box reaches its end; the up arrow (case
                // 9) is hidden at its start.
                if( !GameData.textBox.atEnd ) {

                    if( sub == 0 ) {
                        drawSprite( index, px, py );
                    } else {
                        if( GameData.iconSprites[13] >= 0 )
                            drawObject( index, px, py, GameData.iconSprites[13], -1 );
                    }

                }

                break;

            }

            case 9: {

                if( !GameData.textBox.atStart ) {

                    if( sub == 0 ) {
                        drawSprite( index, px, py );
                    } else {
                        if( GameData.iconSprites[12] >= 0 )
                            drawObject( index, px, py, GameData.iconSprites[12], -1 );
                    }

                }

                break;

            }

            case 10: {

                // Shown one-based, e.g. "3/7" for actionArg 2.
                ScrollableText.drawString( px, py, 1, ( actionArg + 1 ) + "/" + pageCount, -1 );

                break;

            }

            case 15: {

                // Maps sub 0..3 to touch slots 4, 6, 8 and 2; any other sub uses slot 5.
                final int slot = sub == 0 ? 4 : sub == 1 ? 6 : sub == 2 ? 8 : sub == 3 ? 2 : 5;

                // Rows 0 to 3 of touchAreas hold x, y and the element's layout rows 3 and 4 for
                // that slot.
                GameData.touchAreas[0][slot] = px;
                GameData.touchAreas[1][slot] = py;
                GameData.touchAreas[2][slot] = GameData.engine.layout[3][index];
                GameData.touchAreas[3][slot] = GameData.engine.layout[4][index];

                break;

            }

        }


    }

    private void handleCommandRow(final int kind, final int sub, final int index, final int px, final int py) {


        switch( kind ) {

            case 0: {

                // The list source is rebuilt only on a state change, so per-frame draws reuse the
                // chosen array and count.
                if( stateChanged ) {

                    if( ( currentAction == 116 ) || ( currentAction == 121 ) )
                        GameData.menuItemCount = 0;

                    if( currentAction == 122 ) {

                        // An empty saved list is seeded with the two default entries 43 and 55
                        // before being copied into menuItems.
                        if( GameData.savedItemCount == 0 ) {
                            GameData.savedItems[0] = 43;
                            GameData.savedItems[1] = 55;
                            GameData.savedItemCount = 2;
                        }

                        GameData.menuItemCount = GameData.savedItemCount;

                        for( int k = 0; k < GameData.savedItemCount; k++ )
                            GameData.menuItems[k] = GameData.savedItems[k];

                        // animFrame 5 or more suppresses the caption in case 2; values 0 to 4 pick
                        // text ids 304 to 308.
                        animFrame = 4;

                    } else if( ( ( ( currentAction == 9 ) || ( currentAction == 10 ) ) && ( ( subMode == 0 ) || ( subMode == 1 ) ) ) ) {
                        animFrame = 5;
                    } else if( animFrame >= 5 ) {
                        animFrame = 0;
                    }

                    // Actions 9, 10 and 58 show their own lists; every other action shows
                    // menuItems. Offset and scroll restart at zero.
                    GameData.shownItems = currentAction == 9 ? GameData.primaryItems : ( currentAction == 10 ? GameData.secondaryItems : ( currentAction == 58 ? GameData.tertiaryItems : GameData.menuItems ) );
                    GameData.shownItemCount = currentAction == 9 ? GameData.primaryItemCount : ( currentAction == 10 ? GameData.secondaryItemCount : ( currentAction == 58 ? GameData.tertiaryItemCount : GameData.menuItemCount ) );
                    GameData.itemOffset = 0;
                    GameData.itemLimit = GameData.shownItemCount;
                    listScroll = 0;

                }

                // A press older than one second is forgotten, which also stops the cursor from
                // staying lit.
                if( ( GameData.engine.time - GameData.lastPressTime ) > 1000 ) {
                    GameData.lastPressTime = 0;
                    GameData.pressedItem = -1;
                }

                break;

            }

            case 1: {

                layoutCommandRow();

                GameData.textBox.prepare( GameData.engine.graphics[spriteIndex] );
                // Clips to the marked row, draws the list shifted by listScroll, then restores a
                // full clip. The restore must come before the cursor is drawn.
                drawCell( GameData.engine.graphics[spriteIndex], markedA + 15, 0, markRow, 3000 );

                GameData.textBox.drawList( markedA - listScroll, markCol, 0, GameData.shownItems, 0, GameData.shownItemCount, -1 );

                GameData.textBox.prepare( GameData.engine.graphics[spriteIndex] );
                drawCell( GameData.engine.graphics[spriteIndex], 0, 0, 3000, 3000 );

                // blinks every 500 ms unless an item is pressed
                if( enabled && ( ( ( GameData.engine.time / 500 ) & 1 ) == 0 || ( GameData.pressedItem >= 0 ) ) )
                    drawIcon( index, px + cursorOffset - listScroll, py );

                break;

            }

            case 2: {

                if( ( animFrame < 5 ) && enabled ) {
                    ScrollableText.drawText( px, py, 0, animFrame + 304 );
                }

                break;

            }

            case 3: {

                if( stateChanged ) {
                    startX = px;
                    startY = py;
                }

                break;

            }

            case 4: {

                // The box is opened once per state change, then only redrawn.
                if( stateChanged ) {

                    dragDx = px - startX;
                    dragDy = py - startY;
                    GameData.textBox.open( startX, startY, dragDx, dragDy, 1, selectedIconId(), 3 );

                    stateChanged = false;

                }

                GameData.textBox.draw( GameData.engine.graphics[spriteIndex] );

                break;

            }

            case 5: {

                // Sub 0 sets the row's left edge; the other sub sets its width relative to that
                // edge.
                if( sub == 0 ) {
                    markedA = px;
                } else {
                    markRow = px - markedA;
                }

                markCol = py;

                break;

            }

            case 15: {

                GameData.touchAreas[0][1] = px;
                GameData.touchAreas[1][1] = py;
                // Masked so the byte is read as 0 to 255 rather than negative.
                GameData.touchAreas[2][1] = GameData.engine.layout[3][index] & 0xff;
                GameData.touchAreas[3][1] = GameData.engine.layout[4][index];

                break;

            }

        }


    }

    private void setSelection(final int selection, final int scrollTarget) {

        GameData.selector.selection = selection;

        // A negative scrollTarget keeps the current map scroll and only changes the selection.
        if( scrollTarget >= 0 ) {

            this.scrollTarget = scrollTarget;
            mapScrollX = scrollTarget;
            lastPhase = 0;
            mapScrollY = 0;

        }

        // start() runs before the selector refresh, so the refresh sees the new state.
        start();
        GameData.selector.refresh();

    }


    private void drawButton(final int kind, final int sub, final int index, final int px, final int py) {


        int iconId;

        if( ( currentAction < 0 ) && hasExtra ) {
            // With a negative action, the icon comes from the extra table, counted backwards from
            // entry 5656.
            iconId = GameData.engine.extraIcons[-extraIconIndex + 5656] + 226;
        } else if( ( currentAction != 90 ) && ( ( iconIndex >= 19 ) ) ) {

            if( GameData.engine.iconMode == 0 ) {
                iconId = GameData.engine.data[GameData.engine.dataOffsets[96] + currentAction];
            } else {
                // iconIndex below 150 maps to iconIndex + 96 (140 gives 236). 150 to 163 maps to
                // iconIndex + 62 (155 gives 217). Anything else gives -1.
                iconId = iconIndex < 150 ? iconIndex + 226 - 130 : iconIndex < 164 ? iconIndex + 212 - 150 : -1;
            }

        } else {
            iconId = GameData.engine.data[GameData.engine.dataOffsets[96] + currentAction] & 0xff;
        }

        // Text-input actions with no text show nothing, whatever icon was found.
        if( ( ( currentAction == 15 ) || ( currentAction == 87 ) || ( currentAction == 31 ) || ( currentAction == 42 ) || ( currentAction == 92 ) || ( currentAction == 54 ) || ( currentAction == 2 ) || ( currentAction == 89 ) ) && ( ( GameData.inputText == null ) || GameData.inputText.equals( "" ) ) ) {
            iconId = -1;
        }

        // Keeps only the low byte, so a table byte read as negative becomes 0 to 255. -1 is left
        // alone as the "none" marker.
        if( iconId != -1 ) {
            iconId &= 255;
        }

        hasContent = currentAction == 125 ? ( GameData.infoText != null ) : ( iconId >= 0 );

        // Action 35 in mode 4 always has content because it shows a formatted message instead of
        // an icon.
        if( ( currentAction == 35 ) && ( mode == 4 ) ) {
            hasContent = true;
        }

        switch( kind ) {

            case 0: {

                if( hasContent ) {

                    switch( sub ) {

                        case 0:

                            if( ( currentAction == 35 ) && ( mode == 4 ) ) {

                                // "[H]" in message 8 is replaced by the poll interval.
                                ScrollableText.drawString( px, py, 1, GameConfig.replaceAll( ScrollableText.getMessage( 8 ), "[H]", "" + GameConfig.pollInterval ), -1 );

                            } else if( currentAction == 125 ) {
                                ScrollableText.drawString( px, py, 1, GameData.infoText, -1 );
                            } else if( ( ( currentAction == 15 ) || ( currentAction == 87 ) || ( currentAction == 31 ) || ( currentAction == 42 ) || ( currentAction == 92 ) || ( currentAction == 54 ) || ( currentAction == 2 ) || ( currentAction == 89 ) ) ) {
                                ScrollableText.drawString( px, py, 1, GameData.inputText, -1 );
                            } else {
                                ScrollableText.drawText( px, py, 1, iconId );
                            }

                            break;

                        case 1:
                            drawSprite( index, px, py );
                            break;

                    }

                }

                break;

            }

            case 1: {

                // The box origin comes from sub 1 when there is a title row, and from sub 0 when
                // there is not.
                if( ( ( hasContent ) && ( sub == 1 ) ) || ( ( !hasContent ) && ( sub == 0 ) ) ) {

                    if( attackQueued ) {

                        startX = px;
                        startY = py;

                    }

                }

                break;

            }

            case 2: {

                // attackQueued makes the box open only once. It is cleared right after, while draw
                // continues every frame.
                if( attackQueued ) {

                    dragDx = px - startX;
                    dragDy = py - startY;

                    if( currentAction == 125 ) {
                        if( GameData.infoContent != null ) {
                            GameData.textBox.openContent( startX, startY, dragDx, dragDy, GameData.infoContent, 3 );
                        } else {
                            // Action 125 without loaded content shows the loading state instead of
                            // a box.
                            ScrollableText.setLoading( true );
                        }
                    } else {
                        // Action 90 uses source 2 and style 0. Icons 19 to 81 (outside actions 50
                        // to 52) and icon 213 use style 3; the rest use style 1.
                        GameData.textBox.open( startX, startY, dragDx, dragDy, currentAction != 90 ? 1 : 2, iconIndex, ( currentAction == 90 ) ? 0 : ( ( ( iconIndex >= 19 ) && ( iconIndex < 82 ) && ( currentAction != 50 ) && ( currentAction != 51 ) && ( currentAction != 52 ) ) || ( iconIndex == 213 ) ? 3 : 1 ) );
                    }

                    attackQueued = false;

                }

                GameData.textBox.draw( GameData.engine.graphics[spriteIndex] );

                break;

            }

            case 3: {

                if( !GameData.textBox.atEnd ) {

                    if( sub == 0 ) {
                        drawIcon( index, px, py );
                    } else {
                        if( GameData.iconSprites[13] >= 0 )
                            drawObject( index, px, py, GameData.iconSprites[13], -1 );
                    }

                }

                break;

            }

            case 4: {

                if( !GameData.textBox.atStart ) {

                    if( sub == 0 ) {
                        drawIcon( index, px, py );
                    } else {
                        if( GameData.iconSprites[12] >= 0 )
                            drawObject( index, px, py, GameData.iconSprites[12], -1 );
                    }

                }

                break;

            }

            case 5: {

                if( ( currentAction == 50 ) || ( currentAction == 51 ) || ( currentAction == 52 ) ) {


                    if( GameLoop.hasB01 ) {

                        if( stateChanged ) {

                            try {
                                // A failed load is ignored and the earlier portrait is drawn. The
                                // flag is cleared either way, so the load is not retried every
                                // frame.
                                portrait = Sprite.fromResource( "/r/e0" + ( portraitIndex + 1 ) );
                            } catch( final Exception e ) {}

                            stateChanged = false;
                        }

                        drawFrame( GameData.engine.graphics[spriteIndex], portrait, 0, 0, portrait.getWidth(), portrait.getHeight(), px + 15, py + 10, 0 );

                    } else {
                        // Without the resource set, the portrait is a sprite offset by
                        // portraitIndex.
                        drawSprite( portraitIndex + index, px, py );
                    }

                }

                break;

            }

            case 15: {

                if( sub < 2 ) {

                    final int slot = sub == 0 ? 8 : 2;

                    GameData.touchAreas[0][slot] = px;
                    GameData.touchAreas[1][slot] = py;
                    GameData.touchAreas[2][slot] = GameData.engine.layout[3][index];
                    GameData.touchAreas[3][slot] = GameData.engine.layout[4][index];

                }

                break;

            }

        }


    }

    // Folds the account name's length into the engine's seed byte.
    static void advanceSeed() {

        // The loop ORs bits 0 to 5 of k into bit 0. For example, 32 ends with bit 0 set, and 64
        // with bit 0 clear. That bit is XORed with the data byte to give the new seed.
        int k = GameData.engine.seed ^ GameData.engine.account.name.length();

        for( int o = 0; o < 5; o++ )
            k = ( k >> 1 ) | ( k & 1 );

        GameData.engine.seed = (byte) ( ( k & 1 ) ^ GameData.engine.data[GameData.engine.dataOffsets[0] + 37] );

    }

    private void drawTiles(final int col, final int row) {

        // Walks the cell's linked list of units; a negative next index ends it. The grid is stored
        // with a one-cell border, hence the +1 on row and column.
        for( short s = GameData.map.cellHeads[row + 1][col + 1]; s >= 0; s = GameData.map.nextInCell[s] ) {

            final int drawX = ( col * 30 ) + GameData.map.posX[s] + 15 - 90;
            // Lift follows jumpHeight * (phaseCount + 1 - phase) / (phaseCount + 1). With height
            // 12, phaseCount 3 and phase 1, that is 12 * 3 / 4 = 9.
            int drawY = ( row * 20 ) + GameData.map.posY[s] - ( ( GameData.map.jumpHeight[s] * ( GameData.map.phaseCount[s] + 1 - GameData.map.phase[s] ) ) / ( GameData.map.phaseCount[s] + 1 ) ) + 10 - 60 - 10;

            // The unit's draw style comes from table 59 and its sprite group from table 60.
            switch( GameData.engine.data[GameData.engine.dataOffsets[59] + GameData.map.unitType[s]] ) {

                case 0:
                    drawSprite( ( GameData.engine.data[GameData.engine.dataOffsets[60] + GameData.map.unitType[s]] * 32 ) + 1277 + GameData.map.frame[s], drawX, drawY );
                    break;

                case 1: {

                    drawSprite( ( GameData.engine.data[GameData.engine.dataOffsets[60] + GameData.map.unitType[s]] * 32 ) + 1341 + GameData.map.frame[s], drawX, drawY );

                    break;

                }

                case 2: {

                    if( ( ( 1 << GameData.map.unitType[s] ) & 0 ) != 0 )
                        drawY -= GameData.engine.data[GameData.engine.dataOffsets[61] + 15 - GameData.map.phaseCount[s] + ( GameData.map.phase[s] * 2 )] - GameData.engine.data[GameData.engine.dataOffsets[61] + 15 - GameData.map.phaseCount[s]];

                    // When the first path segment goes down or level, the body is drawn before the
                    // trail; otherwise it is drawn after. The element lower on screen ends up on
                    // top.
                    if( GameData.map.pathDeltas[1][0][s] >= 0 )
                        drawSprite( GameData.engine.data[GameData.engine.dataOffsets[60] + GameData.map.unitType[s]] * 16 + 1405 + GameData.map.frame[s], drawX, drawY );

                    int count = 0;
                    int cx = drawX;
                    int cy = drawY;

                    // Points fall every 2/7 of a segment. The leftover step carries into the next
                    // segment, giving 2/7, 4/7 and 6/7, then 1/7, 3/7 and so on. At most 7 points
                    // are kept in pathPoints.
                    int step = 2;

                    // collects up to 7 points along the path segments
                    for( int part = 0; part < 4 && ( ( GameData.map.pathDeltas[0][part][s] != 0 ) || ( GameData.map.pathDeltas[1][part][s] != 0 ) ); part++ ) {

                        while( step < 7 && count < 7 ) {

                            GameData.pathPoints[0][count] = (short) ( cx + GameData.map.pathDeltas[0][part][s] * step / 7 );
                            GameData.pathPoints[1][count] = (short) ( cy + GameData.map.pathDeltas[1][part][s] * step / 7 );

                            step += 2;
                            count++;

                        }

                        step -= 7;

                        cx += GameData.map.pathDeltas[0][part][s];
                        cy += GameData.map.pathDeltas[1][part][s];

                    }

                    // Trail points are drawn in path order for a downward path and in reverse for
                    // an upward one, matching the body's draw order.
                    int idx = GameData.map.pathDeltas[1][0][s] >= 0 ? 0 : count - 1;

                    while( ( ( GameData.map.pathDeltas[1][0][s] >= 0 ) && ( idx < count ) ) || ( ( GameData.map.pathDeltas[1][0][s] < 0 ) && ( idx >= 0 ) ) ) {

                        drawSprite( GameData.engine.data[GameData.engine.dataOffsets[60] + GameData.map.unitType[s]] * 7 + 1440 + idx, GameData.pathPoints[0][idx], GameData.pathPoints[1][idx] );

                        idx += ( GameData.map.pathDeltas[1][0][s] >= 0 ) ? 1 : -1;
                    }

                    if( GameData.map.pathDeltas[1][0][s] < 0 )
                        drawSprite( GameData.engine.data[GameData.engine.dataOffsets[60] + GameData.map.unitType[s]] * 16 + 1405 + GameData.map.frame[s], drawX, drawY );

                    break;

                }

                case 3: {

                    // Style 3 draws at the raw cell position without the sprite offsets used
                    // above.
                    drawObject( 59, GameData.map.posX[s] + ( col * 30 ), GameData.map.posY[s] + ( row * 20 ), GameData.map.phase[s] - 1, s );
                    break;

                }

            }

        }

    }

    private void drawItemRow(final int kind, final int sub, final int index, final int px, final int py) {


        switch( kind ) {
            case 0: {

                final byte iconByte = GameData.engine.data[GameData.engine.dataOffsets[96] + currentAction];

                if( iconByte != -1 ) {


                    switch( sub ) {

                        case 0:

                            if( currentAction != 55 ) {
                                ScrollableText.drawText( px, py, 1, ( iconByte & 0xff ) + 0 );
                            } else {

                                // Action 55 shows a label followed by the resource total instead
                                // of a text id.
                                ScrollableText.drawString( px, py, 1, ScrollableText.strings[0][258 + 40] + " " + GameData.resourceTotal, -1 );

                            }

                            break;

                        case 1:

                            drawSprite( index, px, py );

                            break;

                    }

                }

                break;

            }

            case 1: {

                // The list's top edge comes from sub 1 when a title icon exists (byte not -1),
                // otherwise from sub 0.
                if( stateChanged && ( ( ( GameData.engine.data[GameData.engine.dataOffsets[96] + currentAction] != -1 ) && ( sub == 1 ) ) || ( ( GameData.engine.data[GameData.engine.dataOffsets[96] + currentAction] == -1 ) && ( sub == 0 ) ) ) ) {

                    startY = py;

                }

                break;

            }

            case 2: {

                if( stateChanged ) {

                    int hidden = 0;

                    dragDy = py - startY;

                    // Each action takes its item count from a different source. Action 123 keeps
                    // the count it already has.
                    if( currentAction == 88 ) {
                        itemCount = nameCount;
                    } else if( currentAction == 26 ) {
                        itemCount = GameData.engine.dataOffsets[92] - GameData.engine.dataOffsets[91];
                    } else if( currentAction == 27 ) {
                        itemCount = GameData.engine.dataOffsets[94] - GameData.engine.dataOffsets[93];
                    } else if( currentAction == 34 ) {
                        itemCount = 0;
                    } else if( currentAction == 55 ) {
                        itemCount = GameData.resourceBonuses.length;
                    } else if( currentAction == 123 ) {
                        // the item count stays as it is
                    } else if( currentAction == 95 ) {
                        itemCount = GameData.entries.length;
                    } else {

                        itemCount = ( GameData.engine.data[GameData.engine.dataOffsets[95] + currentAction + 1] & 0xff ) - ( GameData.engine.data[GameData.engine.dataOffsets[95] + currentAction] & 0xff );

                        // counts the entries that are not unlocked
                        for( int entryIndex = GameData.engine.data[GameData.engine.dataOffsets[95] + currentAction] & 0xff; entryIndex < ( GameData.engine.data[GameData.engine.dataOffsets[95] + currentAction + 1] & 0xff ); entryIndex++ ) {

                            // Each entry id selects a flag word (id >> 5) and a bit (id & 31); for
                            // example, id 37 is word 1, bit 5. A clear bit marks the entry as
                            // locked.
                            if( ( GameData.unlockedFlags[( GameData.engine.data[GameData.engine.dataOffsets[94] + entryIndex] & 0xff ) >> 5] >> ( GameData.engine.data[GameData.engine.dataOffsets[94] + entryIndex] & 0x1f ) & 1 ) == 0 )
                                hidden++;

                        }

                    }

                    // listTop first holds the content height. If that is taller than the box, the
                    // list starts at the top and shows only whole rows that fit. Otherwise it is
                    // centred: 3 rows of 20 (55) in a 100-high box start at startY + 22 + 2.
                    listTop = ( ( itemCount - hidden ) * rowHeight ) - 5;

                    if( listTop > dragDy ) {
                        listTop = startY + 2;
                        visibleRows = dragDy / rowHeight;
                    } else {
                        listTop = startY + ( ( dragDy - listTop ) / 2 ) + 2;
                        visibleRows = itemCount - hidden;
                    }

                    // The window is moved so the selection stays inside it. A selection of 0 or
                    // out of range falls back to the first item stepItem finds.
                    if( ( actionArg < itemCount ) && ( actionArg > 0 ) ) {

                        int lastVisible = this.firstVisible;

                        for( int h = 0; h < visibleRows - 1; h++ )
                            lastVisible = stepItem( lastVisible, 1 );

                        if( actionArg < this.firstVisible ) {
                            this.firstVisible = actionArg;
                        } else if( actionArg > lastVisible ) {

                            this.firstVisible = actionArg;

                            for( int h = 0; h < visibleRows - 1; h++ )
                                this.firstVisible = stepItem( this.firstVisible, -1 );

                        }

                    } else {
                        actionArg = stepItem( -1, 1 );
                    }

                    // A window start of 0 or less is reset to the first item stepItem finds.
                    if( this.firstVisible <= 0 )
                        this.firstVisible = stepItem( -1, 1 );

                    if( currentAction == 55 ) {
                        GameData.touchAreas[1][4] = GameData.touchAreas[1][6] = listTop - 4;
                        GameData.touchAreas[3][4] = GameData.touchAreas[3][6] = rowHeight;
                    }

                    stateChanged = false;

                }

                rowText = null;
                rowTextId = -1;

                int itemIndex = this.firstVisible;
                int row = 0;

                for( ; row < visibleRows; row++ ) {

                    // The selected row and its slide neighbour are shifted by slideOffset to
                    // animate a selection move.
                    rowY = ( listTop + ( rowHeight * row ) - 0 ) - ( ( slideOffset != 0 ) && ( ( ( actionArg == ( this.firstVisible + row ) ) || ( ( ( actionArg + slideOffset ) == ( this.firstVisible + row ) ) ) ) ) ? slideOffset : 0 );

                    if( currentAction == 88 ) {

                        rowText = ScrollableText.decode( GameData.nameData, GameData.nameOffsets[this.firstVisible + row], GameData.nameOffsets[this.firstVisible + row + 1] - GameData.nameOffsets[this.firstVisible + row] );

                    } else if( currentAction == 26 ) {

                        rowText = "" + GameData.engine.data[GameData.engine.dataOffsets[91] + row + this.firstVisible] + " - " + GameData.engine.data[GameData.engine.dataOffsets[92] + row + this.firstVisible];

                    } else if( currentAction == 27 ) {

                        rowText = "" + ( GameData.engine.data[GameData.engine.dataOffsets[93] + row + this.firstVisible] < 127 ? ( GameData.engine.data[GameData.engine.dataOffsets[93] + row + this.firstVisible] + " " + ScrollableText.getMessage( 0 ) ) : ScrollableText.getMessage( 1 ) );

                    } else if( currentAction == 55 ) {

                        rowY = ( listTop + ( rowHeight * row ) - 0 ) - ( ( slideOffset != 0 ) && ( ( ( actionArg == itemIndex ) || ( stepItem( actionArg, slideOffset ) == itemIndex ) ) ) ? slideOffset : 0 );

                        rowText = ScrollableText.getString( 40 + 259 + row + this.firstVisible ) + " " + ( GameData.resources[row + 1 + this.firstVisible] + GameData.resourceBonuses[this.firstVisible + row] );

                    } else if( ( currentAction != 34 ) && ( currentAction != 123 ) ) {

                        if( currentAction != 95 ) {


                            // skips entries that are not unlocked
                            while( ( ( GameData.unlockedFlags[( GameData.engine.data[GameData.engine.dataOffsets[94] + ( GameData.engine.data[GameData.engine.dataOffsets[95] + currentAction] & 0xff ) + itemIndex] & 0xff ) >> 5] >> ( ( GameData.engine.data[GameData.engine.dataOffsets[94] + ( GameData.engine.data[GameData.engine.dataOffsets[95] + currentAction] & 0xff ) + itemIndex] & 0x1f ) ) & 1 ) == 0 ) ) {

                                itemIndex++;
                            }

                            rowY = ( listTop + ( rowHeight * row ) - 0 ) - ( ( slideOffset != 0 ) && ( ( ( actionArg == itemIndex ) || ( stepItem( actionArg, slideOffset ) == itemIndex ) ) ) ? slideOffset : 0 );
                            // For action 21, entry 0 adds 1 when sound is on. Entries 3 and 4 add
                            // the stored setting, which picks a state-specific text id.
                            rowTextId = ( GameData.engine.data[GameData.engine.dataOffsets[94] + ( GameData.engine.data[GameData.engine.dataOffsets[95] + currentAction] & 0xff ) + itemIndex] & 0xff ) + 0 + ( currentAction == 21 ? itemIndex == 0 ? SoundPlayer.enabled ? 1 : 0 : ( itemIndex == 3 ? thirdSetting : ( itemIndex == 4 ? fourthSetting : 0 ) ) : 0 );

                            // Entries 1 and 2 of action 21 are built as label plus value, so the
                            // id is cleared to stop a second draw.
                            if( ( currentAction == 21 ) && ( ( itemIndex == 1 ) || ( itemIndex == 2 ) ) ) {

                                rowText = ScrollableText.strings[0][rowTextId];
                                rowText += " " + ( itemIndex == 1 ? (int) GameData.firstSettingValues[firstSetting] : (int) GameData.secondSettingValues[secondSetting] );

                                rowTextId = -1;

                            }

                        } else {

                            ScrollableText.drawText( 240, listTop + ( rowHeight * row ) - 0 - ( ( ( slideOffset != 0 ) && ( ( actionArg == itemIndex ) || ( stepItem( actionArg, slideOffset ) == itemIndex ) ) ) ? slideOffset : 0 ), 1, ( ( GameData.engine.data[GameData.engine.dataOffsets[94] + ( GameData.engine.data[GameData.engine.dataOffsets[95] + currentAction] & 0xff )] + itemIndex ) & 0xff ) + 0 );

                        }

                    }

                    if( rowText != null ) {

                        ScrollableText.drawString( 240, rowY, 1, rowText, -1 );

                        if( itemIndex == actionArg )
                            rowWidth = ScrollableText.fonts[0].stringWidth( rowText );

                        rowText = null;

                    } else if( rowTextId > -1 ) {

                        ScrollableText.drawText( 240, rowY, 1, rowTextId );

                        if( itemIndex == actionArg )
                            rowWidth = ScrollableText.fonts[0].stringWidth( ScrollableText.strings[0][rowTextId] );

                        rowTextId = -1;

                    }


                    if( itemIndex == actionArg ) {

                        if( slideOffset != 0 ) {

                            // While sliding, the highlight eases halfway toward the new row width
                            // each frame. It is capped at 139.
                            highlightWidth = ( rowWidth + highlightWidth ) / 2;

                        } else {
                            highlightWidth = rowWidth;
                        }

                        if( highlightWidth > 139 )
                            highlightWidth = 139;

                    }

                    if( itemIndex == actionArg ) {
                        highlightY = ( listTop + ( rowHeight * row ) );
                    }

                    itemIndex++;

                }

                // Checked from the last drawn item, so the down arrow appears when anything
                // follows the window.
                hasMoreBelow = stepItem( itemIndex - 1, 1 ) >= 0;

                break;

            }

            case 3: {

                if( hasMoreBelow || ( stepItem( actionArg, 1 ) >= 0 ) ) {

                    if( sub == 0 ) {
                        drawIcon( index, px, py );
                    } else {
                        if( GameData.iconSprites[13] >= 0 )
                            drawObject( index, px, py, GameData.iconSprites[13], -1 );
                    }

                }

                break;

            }

            case 4: {

                if( ( stepItem( this.firstVisible, -1 ) >= 0 ) || ( stepItem( actionArg, -1 ) >= 0 ) ) {

                    if( sub == 0 ) {
                        drawIcon( index, px, py );
                    } else {
                        if( GameData.iconSprites[12] >= 0 )
                            drawObject( index, px, py, GameData.iconSprites[12], -1 );
                    }

                }

                break;

            }

            case 15: {

                if( ( sub < 2 ) || ( currentAction == 55 ) ) {

                    final int slot = sub == 0 ? 8 : ( sub == 1 ? 2 : ( sub == 2 ? 5 : ( sub == 3 ? 4 : 6 ) ) );

                    GameData.touchAreas[0][slot] = px;
                    GameData.touchAreas[2][slot] = GameData.engine.layout[3][index] & 0xff;

                    if( sub < 2 ) {
                        GameData.touchAreas[1][slot] = py;
                        GameData.touchAreas[3][slot] = GameData.engine.layout[4][index] & 0xff;
                    }

                    // For action 55, the side touch areas track the selected row's y and use a
                    // row-high area.
                    if( currentAction == 55 ) {
                        GameData.touchAreas[1][4] = GameData.touchAreas[1][6] = listTop - 4 + ( ( actionArg - this.firstVisible ) * rowHeight );
                        GameData.touchAreas[3][4] = GameData.touchAreas[3][6] = rowHeight;
                    }

                }

                break;

            }

        }


    }

}
