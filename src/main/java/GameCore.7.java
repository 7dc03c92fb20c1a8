import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements Runnable
{

    public static final int[] ditherTable;

    public static final int[] cellValues;

    public static Graphics	graphics;
    public static int       screenId;

    public static long		frameCount;

    public static int		focusIndex;
    public static int		cursorY2;

    public static SpriteSheet[] menuItems;
    public static int		animFrame;
    static int		cameraX;
    static int		camY;
    static int		shakeX;
    static int		shakeY;

    static Creature[]	actors;

    static Actor[]		monsterList;
    static Actor[]		buttons;
    static Hunter hero;

    static int		sceneStep;
    static int		activeSlot;
    public static int		difficulty;
    public static int		bestScore;
    public static int		currentSlot;
    public static int		focusIndex2;
    static int		leftNameIndex;
    static int		rightNameIndex;
    public static boolean   flipped;
    static final String[] labels;
    static String		dialogTitle;
    static boolean	retryPending;
    static int		downloadBytes;
    static int		downloadTotal;
    static int		downloadStep;
    static int[]	cameraPath;
    static int		lineHeight;
    static short[]	stats;
    static byte[][][]	animationFrames;
    static String[]	labelsA;
    static String[]	labelsB;
    static int		gameMode;
    static boolean	canSkip;
    static Creature	currentWorld;
    static int		blinkTimer;
    static long		elapsedTicks;
    public static String	caption;
    public static int playerLevel;
    public static int		playerExp;
    public static int		cursorX;
    public static int		cursorY;
    public static final int[] fixedPositionsA;
    public static final int[] armorValues;
    public static final int[] accessoryValues;
    public static final int[] potionValues;
    public static final int[] shopPrices;
    public static final int[] sellPrices;
    public static final int[] timerY;
    public static final int[] fixedPositionsB;
    public static final int[] enemyHealths;
    public static final int[] enemyOffsets;
    static int		bagSize;
    static int		equipSlot;
    static byte[]	commandBuffer;
    static final int[] barMaxTable;
    static int		cursorState;
    static int		coinCount;
    static int		comboCount;
    static int		comboMax;
    static int		critCount;
    static final int[] levelCaps;
    static final int[] cursorLimits;
    static int		continueFlag;
    public static int		combo;
    static int		chunkIndex;
    public static int		cursorRow;
    public static boolean   busy;
    public static int		cursorPos;

    public static short[] mapObjects;

    public static int[] actorOrder;
    public static int		activePlayer;
    public static int		activePieceIndex;
    public static int		dropTimer;
    public static byte[] flagBytes;

    public static long		elapsedMillis;
    public static int		shakeTimer;
    public static String[] textTable;
    static byte[]	saveData;

    static boolean endFlag;

    // Loads the sprite sheets that belong to one loading step.
    private static void clearCell(int x1, int x2) {
        // The step number is x2 - x1, from 0 to 7. Any other difference loads nothing.
        if (x2 - x1 == 0) {
            menuItems[2] = new SpriteSheet(readBytes(openResource(textTable[18]), 0));
            menuItems[2].buildRange(0, 0, -1, -1, true);
        } else if (x2 - x1 == 1) {
            menuItems[3] = new SpriteSheet(readBytes(openResource(textTable[19]), 0));
            menuItems[3].buildRange(0, 0, -1, -1, true);
            menuItems[3].copyImages(2, 6, 6, 7);
        } else if (x2 - x1 == 2) {
            menuItems[22] = new SpriteSheet(readBytes(openResource(textTable[36]), 0));
            menuItems[22].buildRange(0, 0, -1, -1, true);
            menuItems[5] = new SpriteSheet(readBytes(openResource(textTable[21]), 0));
            menuItems[5].loadImages(textTable[21], 1);
        } else if (x2 - x1 == 3) {
            menuItems[7] = new SpriteSheet(readBytes(openResource(textTable[22]), 0));
            menuItems[7].loadImages(textTable[22], 1);
            menuItems[8] = new SpriteSheet(readBytes(openResource(textTable[23]), 0));
            menuItems[8].loadImages(textTable[23], 1);
        } else if (x2 - x1 == 4) {
            menuItems[9] = new SpriteSheet(readBytes(openResource(textTable[25]), 0));
            menuItems[9].loadImages(textTable[25], 1);
            // Frame 30 is used for modes 8 and 16 when canSkip is set. Otherwise the frame follows
            // currentSlot when flipped and focusIndex2 when not.
            int attackFrame = (canSkip && (gameMode == 8 || gameMode == 16)) ? 30 : (flipped ? currentSlot : focusIndex2);
            menuItems[10] = new SpriteSheet(readBytes(openResource(textTable[26]), 0));
            // Frames from 30 up are packed two to one, e.g. 34 becomes 30 + (4 >> 1) = 32.
            if (attackFrame >= 30) {
                attackFrame = 30 + (attackFrame - 30 >> 1);
            }
            menuItems[10].buildRange(0, attackFrame, attackFrame, -1, true);
        } else if (x2 - x1 == 5) {
            menuItems[11] = new SpriteSheet(readBytes(openResource(textTable[27]), 0));
            menuItems[11].buildRange(0, currentSlot << 1, 1 + (currentSlot << 1), -1, false);
            menuItems[11].buildRange(0, focusIndex2 << 1, 1 + (focusIndex2 << 1), -1, true);
            menuItems[12] = new SpriteSheet(readBytes(openResource(textTable[29]), 0));
            menuItems[12].rowCount = 2;
            menuItems[12].buildFrames(0, 1 + (currentSlot << 1) + (flipped ? 0 : 1), 0, -1, -1, false);
            menuItems[12].buildFrames(1, 1 + (focusIndex2 << 1) + (flipped ? 1 : 0), 0, -1, -1, true);
        } else if (x2 - x1 == 6) {
            menuItems[13] = new SpriteSheet(readBytes(openResource(textTable[30]), 0));
            menuItems[13].buildRange(0, 0, -1, -1, true);
        } else if (x2 - x1 == 7) {
            if (gameMode == 8 || gameMode == 16) {
                menuItems[18] = new SpriteSheet(readBytes(openResource(textTable[34]), 0));
                menuItems[18].buildRange(0, 0, -1, -1, true);
            } else {
                menuItems[4] = new SpriteSheet(readBytes(openResource(textTable[20]), 0));
                menuItems[4].buildRange(0, animFrame * 4, 3 + animFrame * 4, -1, false);
                menuItems[4].buildRange(0, 12, -1, -1, true);
                menuItems[16] = new SpriteSheet(readBytes(openResource(textTable[32]), 0));
                menuItems[16].buildRange(0, 0, -1, -1, true);
                menuItems[17] = new SpriteSheet(readBytes(openResource(textTable[33]), 0));
                menuItems[17].buildRange(0, 0, 4, -1, true);
                // Images 3 and 4 are borrowed from menuItems[15], which must already be loaded.
                // Each image has two cellSizes entries, so slot 3 supplies cellSizes 6 and 7.
                menuItems[17].images[3] = menuItems[15].images[currentSlot];
                menuItems[17].cellSizes[6] = menuItems[15].cellSizes[currentSlot << 1];
                menuItems[17].cellSizes[7] = menuItems[15].cellSizes[(currentSlot << 1) + 1];
                menuItems[17].images[4] = menuItems[15].images[focusIndex2];
                menuItems[17].cellSizes[8] = menuItems[15].cellSizes[focusIndex2 << 1];
                menuItems[17].cellSizes[9] = menuItems[15].cellSizes[(focusIndex2 << 1) + 1];
            }
        }
    }

    private static void setCounter(boolean first, int sheetIndex) {
        int frame;
        if (first) {
            if (!flipped) {
                // Each slot owns two frames, 2*slot and 2*slot+1. The first side takes the odd one
                // when not flipped and the second side takes it when flipped, so the two sides
                // always get opposite frames. For example, currentSlot 3 unflipped gives 7.
                frame = 1 + (currentSlot << 1);
            } else {
                frame = currentSlot << 1;
            }
        } else if (flipped) {
            frame = 1 + (focusIndex2 << 1);
        } else {
            frame = focusIndex2 << 1;
        }

        int imageIndex = frame;
        int offset;
        if (first) {
            offset = 0;
        } else {
            offset = 2;
        }
        menuItems[sheetIndex].loadImage(sheetIndex == 0 ? textTable[13] : textTable[15], 1, imageIndex, offset, 0);
        // Within one sheet, entry 0 of block offset is copied to entry 0 of the next block, with
        // blocks 97 wide. The second side copies entry 194 into 291.
        menuItems[sheetIndex].copyImages(sheetIndex, (offset + 1) * 97 + 0, (offset + 1) * 97 + 0, offset * 97 + 0);
    }

    private static void setTimerFlag(boolean first, int sheetIndex) {
        int base = 0;
        int imageIndex;
        if (first)
            imageIndex = base;
        else
            imageIndex = 2;

        int offset;
        if (first)
            offset = base;
        else
            offset = 2;

        // The first side loads images 0 and 1 into entries 0 and 1, and the second side loads
        // images 2 and 3 into entries 2 and 3. Sheet 0 reads textTable[13] and every other sheet
        // reads textTable[15].
        menuItems[sheetIndex].loadImage(sheetIndex == 0 ? textTable[13] : textTable[15], 2, imageIndex, offset, 1);
        menuItems[sheetIndex].loadImage(sheetIndex == 0 ? textTable[13] : textTable[15], 2, imageIndex + 1, offset + 1, 1);
    }


    private static void placeSlotSprite(boolean first, int sheetIndex, int targetSlot, int sourceSlot, int row)
    {
        int block;
        if (first) {
            block = 0;
        } else {
            block = 2;
        }

        // Build the source frames on demand before copying them.
        if (menuItems[1].images[row * menuItems[1].columns + 6 + sourceSlot * 9] == null) {
            menuItems[1].buildRange(row, 6 + sourceSlot * 9, 6 + sourceSlot * 9 + 9 - 1, -1, false);
        }

        // Each slot spans 9 entries starting at entry 6, and a side is written into two blocks 97
        // entries apart. For example, the first side with target slot 1 fills 6+9=15..23 and
        // 112..120.
        menuItems[sheetIndex].copyImages(1, block * 97 + 6 + targetSlot * 9, block * 97 + 6 + targetSlot * 9 + 9 - 1, row * menuItems[1].columns + 6 + sourceSlot * 9);
        menuItems[sheetIndex].copyImages(1, (block + 1) * 97 + 6 + targetSlot * 9, (block + 1) * 97 + 6 + targetSlot * 9 + 9 - 1, row * menuItems[1].columns + 6 + sourceSlot * 9);
    }


    private static void advanceScene()
    {
        int stageValue;
        // Without canSkip the stage is always 31.
        if (canSkip)
            stageValue = saveData[40];
        else {
            stageValue = 31;
        }

        byte stageId = (byte) stageValue;
        drawPanel(30, true);
        drawCounter(-1, 30, 4);
        // The progress bar spans 13 steps, e.g. step 6 shows 6*100/13 = 46.
        drawCounter(sceneStep * 100 / 13, 30, 7);
        if (sceneStep == 0) {
            // flipped is set before prepareLevel, so the level is prepared for the flipped side.
            flipped = true;
            prepareLevel(stageId, -1, false);
        } else if (sceneStep >= 1 && sceneStep <= 7) {
            fillCell(1, sceneStep, false);
        } else if (sceneStep == 8) {
            int worldId = 197;

            if (gameMode == 16) {
                worldId = 196;
            }

            currentWorld = new Creature(0, worldId);
            // Each of the 10 frames is placed through sheet 0 with its own frame number as the
            // target slot. In mode 16 world 196 is used, otherwise 197.
            for (int frame = 9; frame >= 0; --frame) {
                currentWorld.loadParams(animationFrames[0][frame]);
                currentWorld.baseX = currentWorld.waitTimer;
                currentWorld.spriteIndex = 0;
                currentWorld.baseY = frame;
                currentWorld.scaleFactor = 100;
                placeSlotSprite(true, currentWorld.spriteIndex, currentWorld.baseY, currentWorld.stance, currentWorld.waitTimer);
            }

        } else if (sceneStep == 9) {
            loadScreen(1);
        } else if (sceneStep >= 13) {
            sceneStep = 0;
            setSlot(14, 0);
            setSlot(15, 0);
            clearInput();
            return;
        } else {
            clearInput();
        }
        clearInput();
        sceneStep++;
    }

    private static void leaveWorld()
    {
        currentWorld = null;
        loadScreen(0);
    }


    private static void setPaused(boolean tick)
    {
        // Outside chunks 0 and 4, only the message is drawn and the scene is skipped.
        if (chunkIndex != 0 && chunkIndex != 4) {
            clearRect(graphics, 0, 0, 240, 320);
            drawMessage();
            return;
        }

        if (combo > 0 && busy == false) {
            drawBoard();
            drawBackgroundBands(tick);
        } else {
            drawBoard();
            addItem(cameraX + shakeX, camY + shakeY + 0);
            renderSprites();
        }

        clearRect(graphics, 0, 0, 240, 320);

        if (gameMode == 8) {
            drawClock();
        } else if (gameMode == 16) {
            if (! Creature.scoreFinished && (Creature.roundCounter == 0 || Creature.roundCounter == 1 || Creature.roundCounter == 4)) {
                buttons[0].landed = false;
                buttons[0].paint(graphics, tick);
            }
        }

        int rowOffset = cursorRow * 5;
        int posOffset = cursorPos * 5;

        // Record the monsters' state, or replay it from the recorded data.
        if (busy == false) {
            // Each recorded row takes 5 shorts and the second monster's rows start 650 entries
            // later, so cursorRow 2 writes entries 10 and 660. savedLow goes in the low byte and
            // savedHigh in the high byte.
            mapObjects[rowOffset + 0] = (short) (monsterList[0].savedLow | monsterList[0].savedHigh << 8);
            mapObjects[650 + rowOffset + 0] = (short) (monsterList[1].savedLow | monsterList[1].savedHigh << 8);
        } else {
            // During replay tick is forced false, so blinkTimer and comboCount below do not count
            // down while recorded frames are shown.
            tick = false;
            monsterList[0].savedLow = (mapObjects[posOffset + 0] & 0xff);
            monsterList[1].savedLow = (mapObjects[650 + posOffset + 0] & 0xff);
            monsterList[0].savedHigh = ((mapObjects[posOffset + 0] >> 8) & 0xff);
            monsterList[1].savedHigh = ((mapObjects[650 + posOffset + 0] >> 8) & 0xff);
        }

        sortActorsByPriority();
        hero.renderShadow(graphics);


        // Order values below 10 index actors, 10 and 11 index the two monsters, and anything
        // higher draws the hero.
        for (int order = 0; order < actorOrder.length; order++) {
            if (actorOrder[order] < 10) {
                actors[actorOrder[order]].paint(graphics, tick);
            } else if (actorOrder[order] < 12) {
                monsterList[actorOrder[order] - 10].paint(graphics, tick);
            } else {
                hero.render(graphics, tick);
            }
        }



        if (screenId != 41 && busy == false) {
            if (actors[activePieceIndex].controlState == 2 || actors[activePieceIndex].controlState == 131072) {
                int screenX = Actor.toScreenX(actors[activePieceIndex].x);
                int screenY = Actor.toScreenY(actors[activePieceIndex].y);
                if (actors[activePieceIndex].isDown() == false) {
                    // An off-screen piece gets an edge marker 20 px above it, at x 240 on the
                    // right or x 0 on the left. The screen is 240 by 320.
                    if (screenX > 240) {
                        drawAnimFrame(22, 3, elapsedTicks, 240, screenY - 20, 0, 1);
                    } else if (screenX < 0) {
                        drawAnimFrame(22, 3, elapsedTicks, 0, screenY - 20, 0, 0);
                    }
                } else {
                    if ((Creature.lockedTarget >= 0 && Creature.lockedTarget <= 4) || blinkTimer > 0) {
                        // Drawn only on even blinkTimer values, so it flickers while the timer
                        // runs down.
                        if (blinkTimer % 2 == 0) {
                            drawAnimFrame(2, 3, Creature.gameState, screenX, screenY - 100, 0, 0);
                        }

                        if (tick && blinkTimer > 0) {
                            --blinkTimer;
                        }
                    } else if (Creature.guardUp) {
                        drawAnimFrame(22, 6, elapsedTicks, screenX, screenY - 100, 0, 0);
                        Creature.guardUp = false;
                    } else if (Creature.doneFlag) {
                        if (Creature.stealthLevel == -1) {
                            drawAnimFrame(22, 22, elapsedTicks, screenX, screenY - 100, 0, 0);
                        } else {
                            drawAnimFrame(22, 11, elapsedTicks, screenX + (flipped ? 32 : -32), screenY - 40, 0, 0);
                        }

                        Creature.doneFlag = false;
                    }

                    if (comboMax == 3 && actors[activePieceIndex].gaugeActive) {
                        if (comboCount % 2 == 0) {
                            drawAnimFrame(22, critCount, coinCount, screenX, screenY - 100, 0, 0);
                        }

                        if (isHeld(256) == false && cursorState == 0) {
                            // critCount must be at least 15 because it indexes levelCaps and
                            // cursorLimits from 15. A coin count strictly between the two limits
                            // gives state 1, and anything else gives state 2. comboCount 4 then
                            // blinks the result on even counts.
                            cursorState = coinCount > levelCaps[critCount - 15] && coinCount < cursorLimits[critCount - 15] ? 1 : 2;
                            comboCount = 4;
                        }

                        if (tick && comboCount > 0) {
                            --comboCount;
                        }
                    }
                }
            }

            if (activePlayer != -1 && actors[activePlayer].isDown() == false) {
                int screenX = Actor.toScreenX(actors[activePlayer].x);
                int screenY = Actor.toScreenY(actors[activePlayer].y);
                if (screenX > 240) {
                    drawAnimFrame(22, 4, elapsedTicks, 240, screenY - 20, 0, 1);
                } else if (screenX < 0) {
                    drawAnimFrame(22, 4, elapsedTicks, 0, screenY - 20, 0, 0);
                }
            }

        }

        if (shakeTimer >= 0) {
            // The fill is a strip as wide as the shake offset, on the edge chosen by its sign.
            // shakeX 4 fills x 236 to 239, and shakeX -4 fills x 0 to 3. The shakeY strip is
            // placed the same way.
            drawBox(0, -1, shakeX < 0 ? 0 : 240 - shakeX, 0, shakeX<0?-shakeX:shakeX, 320);

            drawBox(0, -1, 0, shakeY<0 ? 0 : 320 - shakeY, 240, shakeY<0?-shakeY:shakeY);
        }

        if (gameMode < 8 && busy == false) {
            drawPlayerHud();
        } else if (gameMode == 16) {
            drawShopMenu();
        } else if (gameMode == 8 && actors[0].subState == 100) {
            drawAnimFrame(9, (saveData[6] << 4) + 15 , actors[0].actionTimer, 120, 160, 0, 0);
        }
        if (tick && busy == false) {
            drawTimer();
            drawPlayers();
            if (chunkIndex != 0 && chunkIndex == 4) {
                drawMessage();
            }
            drawHints();
        }

        if (tick && endFlag)
            drawAnimFrame(22, 23, elapsedTicks, 9, 312 , 0, 0);
    }

    private static void drawPlayerHud()
    {
        int leftSlot = currentSlot;
        int rightSlot = focusIndex2;
        int leftBlink = cursorX;
        int rightBlink = cursorY;
        int leftScore;
        int rightScore;
        // When actors[0] does not face left, the two sides swap slots, blink timers and scores. A
        // timer above 12 shows playerLevel or playerExp in place of the stat.
        if (actors[0].facesLeft == false) {
            leftSlot = focusIndex2;
            rightSlot = currentSlot;
            leftBlink = cursorY;
            rightBlink = cursorX;
            leftScore = leftBlink > 12 ? playerExp : (int)stats[19];
            rightScore = rightBlink > 12 ? playerLevel : (int)stats[0];
        } else {
            leftScore = leftBlink > 12 ? playerLevel : (int)stats[0];
            rightScore = rightBlink > 12 ? playerExp : (int)stats[19];
        }

        int scroll = cameraX + 120 - 360;
        // The scroll is scaled by 55/188. cameraX 240 gives 0, and cameraX 428 gives 188, which
        // scales to 55.
        int offset = scroll * 55 / 188;

        clearRect(graphics, 0, 0, 240, 320);
        menuItems[4].paintRange(graphics, animFrame, 120 - offset, 0, 0, 0, 0, 0, -1);
        menuItems[11].paintRange(graphics, leftSlot << 1, fixedPositionsB[animFrame]-offset,enemyOffsets[animFrame], 0, 0, 0, 0, -1);
        menuItems[11].paintRange(graphics, (rightSlot << 1) + 1, enemyHealths[animFrame]-offset,enemyOffsets[animFrame], 1, 0, 0, 0, -1);

        // A score blinks while its timer is running.
        if(leftBlink < 0 || leftBlink % 6 <= 3) {
            wrapText(new StringBuffer().append("").append(leftScore).toString(), armorValues[animFrame]-offset, fixedPositionsA[animFrame], 8208);
        }
        if(rightBlink < 0 || rightBlink % 6 <= 3) {
            wrapText(new StringBuffer().append("").append(rightScore).toString(), accessoryValues[animFrame]-offset, fixedPositionsA[animFrame], 8208);
        }
        // Both timers go down on every call and keep falling below zero.
        cursorY--;
        cursorX--;

        int minutes = clockPart(0);
        // Minutes are zero-padded to two digits. caption collects "MM:SS", e.g. 3 and 7 give
        // "03:07".
        String minuteText = new StringBuffer().append(minutes >= 10 ? "" : "0").append(minutes).toString();
        wrapText(minuteText, potionValues[animFrame] - offset, shopPrices[animFrame], 12320);
        caption = new StringBuffer().append(minuteText).append(":").toString();
        wrapText(":", potionValues[animFrame] - offset, shopPrices[animFrame], 12288);

        int seconds = clockPart(1);
        String secondText = new StringBuffer().append(seconds < 10 ? "0" : "").append(seconds).toString();
        wrapText(secondText, potionValues[animFrame] + 2 - offset, shopPrices[animFrame], 12288);
        caption = new StringBuffer().append(caption).append(secondText).toString();

        int timerValue = dropTimer;
        // "--" is shown in place of the timer when flagBytes[2] is nonzero.
        wrapText(flagBytes[2] == 0 ? new StringBuffer().append("").append(timerValue).toString() : "--", sellPrices[animFrame] - offset, timerY[animFrame], 16416);
        drawHudGauges(offset);
        drawHudMarkers(offset);
    }

    private static void drawShopMenu()
    {
        boolean showFirst = false;
        boolean showSecond = false;
        boolean resultsMode = false;
        int actorIndex = 5;
        int headerBase = 0;
        // In subState 113 the panel is skipped and the banner follows actor 5. Any other subState
        // switches to results mode on actor 0 with header frames shifted by 2.
        if (actors[0].subState != 113) {
            menuItems[18].paintRange(graphics, 7, 10, 130, 0, 0, 0, 0, -1);
            clearRect(graphics, 0, 130 - Creature.revealHeight, 240, Creature.revealHeight);
            menuItems[18].paintRange(graphics, 8, 10, 130, 0, 0, 0, 0, -1);
            clearRect(graphics, 0, 0, 240, 320);
            menuItems[18].paintRange(graphics, 9, 10, 130, 0, 0, 0, 0, -1);
            if (actors[0].subState == 115) {

                drawPanel(40, false);
                drawOptionRow(-1, 40, 3, difficulty == 0);
                drawOption(null, 40, 6, false);
                drawOptionRow(-1, 40, 4, difficulty == 1);
                drawOption(null, 40, 7, false);
                drawOptionRow(-1, 40, 5, difficulty == 2);
                drawOption(null, 40, 8, false);
                drawOption(null, 40, 2, false);
                drawOption(null, 40, 9, false);
            } else if (actors[0].subState == 116) {

                drawCounter(-1, 28, 3);
                drawOption(textTable[313], 28 ,4, false);
            }

            resultsMode = true;
            actorIndex = 0;
            headerBase = 2;
        }

        // A nonzero continueFlag stops drawing after the panel.
        if (continueFlag != 0) {
            return;
        }

        if (actors[actorIndex].action == 33 && (actors[actorIndex].subState == 114 || actors[actorIndex].subState == 109 || actors[actorIndex].subState == 110)) {
            int headerMode = resultsMode ? 1 : 0;
            if (actors[actorIndex].actionTimer < 31) {
                // While actionTimer is below 31, the header alternates between two frames every 2
                // ticks.
                drawHeader((actors[actorIndex].actionTimer % 4 < 2 ? 2 : 1) + headerBase, 0, 39, headerMode);
                showFirst = resultsMode;
                showSecond = !resultsMode;
            } else if (!resultsMode) {
                drawBox(0, -1, 0, 0, 240, 40);
                drawBox(0, -1, 0, 280, 240, 40);
            }
        } else if (!resultsMode && (actors[5].action != 33 || actors[5].subState != 111)) {
            drawBox(0, -1, 0, 0, 240, 40);
            drawBox(0, -1, 0, 280, 240, 40);
        }

        if (showFirst) {
            drawOption(new StringBuffer().append("").append(Creature.scoreBuffer[0]).toString(), 39, 4, false);
            drawOption(labelsA[leftNameIndex], 39, 2, false);
        }

        if (showSecond) {
            drawOption(new StringBuffer().append("").append(Creature.scoreBuffer[1]).toString(), 39, 5, false);
            drawOption(labelsA[rightNameIndex], 39, 3, false);
        }

        if (resultsMode && (equipSlot == -1) &&
                (bagSize == -1 || bagSize == 7 || bagSize == 8) &&
                actors[0].action == 33 && actors[0].subState != 110 && actors[0].subState != 116 &&
                (actors[0].subState != 112 || actors[0].actionTimer != 45) ) {
            drawHeader(-1, -1, 39, 6);

            drawOption(labelsA[leftNameIndex], 39, 7, false);
            drawOption(labelsA[rightNameIndex], 39, 8, false);

            // scoreBuffer holds the totals at 0 and 1, the left rounds at 2 to 6 and the right
            // rounds at 7 to 11. A zero round is not drawn.
            for (int round = 0; round < 5; ++round) {
                if (!Creature.scoreFinished) {
                    drawOption(new StringBuffer().append("").append(round + 1).toString(), 39, 9 + round, false);
                }

                if (Creature.scoreBuffer[2 + round] != 0) {
                    // Only a strictly higher score is highlighted, so a tie highlights neither
                    // side.
                    drawOption(new StringBuffer().append("").append(Creature.scoreBuffer[2 + round]).toString(), 39, 14 + round, Creature.scoreBuffer[2 + round] > Creature.scoreBuffer[7 + round]);
                }

                if (Creature.scoreBuffer[7 + round] != 0) {
                    drawOption(new StringBuffer().append("").append(Creature.scoreBuffer[7 + round]).toString(), 39, 19 + round, Creature.scoreBuffer[7 + round] > Creature.scoreBuffer[2 + round]);
                    if (Creature.scoreFinished)
                        drawOption("e", 39, 9 + round, false);
                }
            }

            drawOption(new StringBuffer().append("").append(Creature.scoreBuffer[0]).toString(), 39, 24, Creature.scoreBuffer[0] > Creature.scoreBuffer[1]);
            drawOption(new StringBuffer().append("").append(Creature.scoreBuffer[1]).toString(), 39, 25, Creature.scoreBuffer[1] > Creature.scoreBuffer[0]);

        }
    }

    private static void drawClock()
    {
        drawPanel(46, false);
        drawOption(new StringBuffer().append("").append(labelsA[leftNameIndex]).toString(), 46, 2, false);
        drawOption(new StringBuffer().append("").append((int)stats[0]).append("/").append(Creature.jumpTable[ lineHeight]).toString(), 46, 3, false);
        int seconds = (int) elapsedMillis / 1000;


        // Digits are frames 122 to 131 of sheet 5. At 47 seconds the tens digit uses frame 126 at
        // x 20 and the units digit uses frame 129 at x 37.
        menuItems[5].paintRange(graphics, 122 + seconds / 10, 20, 32, 0, 0, 0, 0, -1);
        menuItems[5].paintRange(graphics, 122 + seconds % 10, 37, 32, 0, 0, 0, 0, -1);
    }

    private static void drawTileRow(int command, int param1, int param2)
    {
        // Append to the first empty entry of the command buffer.
        int entry;
        // An entry is 3 bytes and a zero first byte marks it free. A command of 0 would leave its
        // entry looking free, so the next append overwrites it. If no free entry is found, the
        // scan runs past the array and throws ArrayIndexOutOfBoundsException.
        for (entry = 0; commandBuffer[0 + entry * 3] !=0; ++entry) {
        }

        commandBuffer[0 + entry * 3] = (byte) command;
        commandBuffer[0 + entry * 3 + 1] = (byte) param1;
        commandBuffer[0 + entry * 3 + 2] = (byte) param2;

    }
}
