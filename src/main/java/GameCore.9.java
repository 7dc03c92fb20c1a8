import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore extends Canvas implements Runnable {

    public static final int[] ditherTable;

    public static final int[] cellValues;

    public static GloftKBPB midlet;

    public static Graphics graphics;

    public static int screenId;

    public static long lastTickTime;

    public static long frameCount;

    public static Random random;

    public static boolean paused2;

    public static SpriteSheet[] menuItems;

    public static int cameraHeight;

    static int cameraX;

    static int camY;

    static Creature[] actors;

    static Actor[] monsterList;

    static Actor[] itemList;

    static Actor[] buttons;

    static Hunter hero;

    static int stageIndex;

    public static int playerIndexA;

    public static int playerIndexB;

    static int teamIndexA;

    static int teamIndexB;

    public static boolean isSwapped;

    static Image logoImage;

    static int fadeStep;

    static String dialogTitle;

    static boolean paused;

    static int connectRetries;

    static int dialogColumn;

    static int downloadBytes;

    static int downloadTotal;

    static int followTarget;

    static int[] cameraPath;

    static boolean dialogOpen;

    static int itemFlags;

    static int lineHeight;

    static short[] stats;

    static byte[][] mapData2;

    static final int[] positionsG;

    static String[] labelsA;

    static String[] hints;

    static int gameMode;

    static boolean flagC;

    static long elapsedTicks;

    public static final int[] fixedPositionsA;

    public static final int[] armorValues;

    public static final int[] accessoryValues;

    public static final int[] enemyOffsets;

    static int bagSize;

    static int bagCount;

    static int equipSlot;

    static byte[] commandBuffer;

    static boolean[] actorEnabled;

    static int coinCount;

    static boolean critActive;

    static int continueFlag;

    static boolean levelClear;

    static boolean inCutscene;

    static int savedMode;

    static int colorIndex;

    public static int combo;

    static int[] rankTable;

    static final int chunkSize;

    static int chunkIndex;

    static int chunkOffset;

    static boolean chunkLoaded;

    public static short[] mapTiles;

    public static short[] mapFlags;

    public static short[] cameraSaves;

    public static boolean canInput;

    public static int cursorAngle;

    public static int cursorRow;

    public static boolean busy;

    public static boolean hasSavedGame;

    public static int cursorPos;

    public static int cursorBase;

    public static boolean confirmPending;

    public static boolean exitRequested;

    public static boolean canExit;

    public static int[] actorOrder;

    public static int[] actorPriority;

    // 事件触发队列
    // 0 comID 1 para 2 timer
    // 非空判斷就是timer != 0
    static byte[] eventQueue;

    static int eventCount;

    public static boolean flagPrevious;

    public static boolean flagBackup;

    public static int activeActorIndex;

    public static long elapsedMillis;

    public static boolean invertDisplay;

    public static boolean redrawPending;

    public static Graphics bufferGraphics2;

    static int cameraY2;

    public static boolean fontBold;

    public static int fontSpacing;

    public static int fontAscent;

    public static boolean fontItalic;

    public static String[] textTable;

    static int idleCounter;

    static boolean recordDirty;

    static boolean endFlag;

    /** 重設所有角色動作 */
    private static void resetActors() {
        inCutscene = true;
        // Only actors 0 to 9 are unfrozen, so actors must hold at least 10 entries.
        for (int i = 0; i <= 9; i++) {
            actors[i].frozen = false;
        }
        hero.frozen = false;
        setState(14);
    }

    /** advance stage script */
    private static void updateScript() {
        flagPrevious = false;
        boolean resetFlag = false;
        // continueFlag is the script step. Each branch waits for its condition and then calls
        // lockSlot with the next step number. Steps 8 and 11 have no branch here.
        if (continueFlag == 0) {
            if (hero.jumpVelocity != 0) {
                levelClear = true;
                lockSlot(1, 0);
            }

        } else if (continueFlag == 1) {
            if (!inCutscene && isKeyHeld(8208)) {
                resetFlag = true;
            } else if (inCutscene && actors[1].action == 0 && actors[1].engaged) {
                lockSlot(2, 1);
            }

        } else if (continueFlag == 2) {
            actors[1].frozen = false;
            if (!inCutscene) {
                if (actors[1].x > 92160) {
                    resetFlag = true;
                }
            } else {
                lockSlot(3, 1);
            }

        } else if (continueFlag == 3) {
            if (!inCutscene && isKeyHeld(8208)) {
                resetFlag = true;
            } else if (inCutscene && actors[0].action == 0 && actors[0].engaged) {
                lockSlot(4, 0);
            }

        } else if (continueFlag == 4) {
            if (!inCutscene && hero.hasState(36)) {
                resetFlag = true;
                levelClear = false;
            } else if (inCutscene && actors[5].action == 0 && actors[5].engaged) {
                if (actors[5].x < 74880) {
                    levelClear = true;
                    lockSlot(5, 5);
                }
            }

        } else if (continueFlag == 5) {
            if (!inCutscene && actors[0].frame == 155) {
                actors[0].slotIndex = -1;
                inCutscene = true;
            }
            if (inCutscene) {
                lockSlot(6, 0);
            }

        } else if (continueFlag == 6) {
            if (!inCutscene) {
                if (isKeyHeld(8208)) {
                    actors[0].frozen = false;
                }

                if (actors[0].engaged) {
                    resetFlag = true;
                    levelClear = false;
                }
            } else if (inCutscene) {
                if (actors[0].engaged && actors[0].action == 0) {
                    actors[0].setAction(19);
                    actors[0].targetX = 150480;
                    actors[0].targetY = 64768;
                    actors[0].arrived = false;
                } else if (actors[0].action == 19 && actors[0].arrived) {
                    levelClear = true;
                    lockSlot(7, 0);
                    actors[0].setAction(0);
                }
            }

        } else if (continueFlag == 7) {
            if (!inCutscene && isHeld(256)) {
                actors[0].frozen = false;
                hero.frozen = false;
            }

            if (hero.isEvading()) {
                inCutscene = true;
                levelClear = false;
            }
            if (inCutscene) {
                if (hero.hasState(4096)) {
                    actors[5].frozen = false;
                    actors[6].frozen = false;
                }
                if (actors[6].x < 92160) {
                    actors[6].frozen = true;
                    actors[6].setFacing(0, actors[6].direction);
                }
                if (actors[5].x < 74880) {
                    if (actors[5].engaged && actors[5].action == 0) {
                        actors[5].frozen = true;
                        actors[6].frozen = true;
                        actors[5].setFacing(1, actors[5].direction);
                        actors[6].setFacing(0, actors[6].direction);
                        actors[0].slotIndex = -1;
                        Creature.wasDefending = true;
                        if (actors[0].frame == 155) {
                            levelClear = true;
                            lockSlot(9, 0);
                        }
                    }
                }
            }

        } else if (continueFlag == 9) {
            if (!inCutscene) {
                actors[5].frameSub = 1;
                if (isKeyHeld(8208)) {
                    actors[0].frozen = false;
                    actors[5].frozen = false;
                    hero.frozen = false;
                    inCutscene = true;
                    levelClear = false;
                }
            } else {
                if (actors[0].engaged && actors[0].action == 0) {
                    actors[1].frozen = false;
                    actors[5].frozen = true;
                    actors[5].setFacing(0, actors[5].direction);
                    actors[0].setAction(19);
                    actors[0].targetX = 120240;
                    actors[0].targetY = 57336;
                    actors[0].arrived = false;
                    actors[1].setAction(19);
                    actors[1].targetX = 155496;
                    actors[1].targetY = 64016;
                    actors[1].arrived = false;
                } else if (actors[0].arrived && actors[1].arrived) {
                    levelClear = true;
                    lockSlot(10, 0);
                }
            }

        } else if (continueFlag == 10) {
            if (!inCutscene && isKeyHeld(8208)) {
                // The jump is allowed only while Creature.gameState is 5, 6, 14 or 15.
                if (Creature.gameState >= 5 && Creature.gameState <= 6 || Creature.gameState >= 14 && Creature.gameState <= 15) {
                    inCutscene = true;
                    actors[0].frozen = false;
                    Creature.abilityMask |= 0x1;
                    actors[0].startJump();
                }
            }

            if (actors[1].action == 15) {
                actors[1].frozen = false;
            }

            if (inCutscene && hero.hasState(4096) && actors[1].action == 0) {
                lockSlot(11, 0);
                queueEvent(28, 0);
            }

        } else if (continueFlag == 12) {
            levelClear = true;

            // In step 12, inCutscene is recomputed on every call from actor 0's x and
            // Creature.stepCount.
            if (actors[0].subState == 109 || actors[0].subState == 110) {
                if (actors[0].x < 148992) {
                    inCutscene = false;
                    if (Creature.stepCount >= 50) {
                        inCutscene = true;
                        if (actors[0].x > 139264) {
                            lockSlot(13, 0);
                            // idleCounter is set to 100 when moving to step 13.
                            idleCounter = 100;
                        }
                    }
                } else {
                    inCutscene = true;
                }
            }

        } else if (continueFlag == 13) {
            levelClear = true;
            if (!inCutscene && isHeld(256)) {
                actors[0].frozen = false;
            }

            if (hero.isEvading()) {
                inCutscene = true;
                levelClear = false;
            } else {
                if (hero.hasState(4104)) {
                    levelClear = false;
                }
            }

            if (inCutscene && hero.hasState(4096) && actors[0].action == 33) {
                lockSlot(11, 0);
                queueEvent(28, 0);
            }
        }
        if (resetFlag) {
            resetActors();
        }

        // Key 1048576 switches to screen 21 only when savedMode is set, outside step 11, and with
        // no scene transition running.
        if (savedMode != -1) {
            if (continueFlag != 11) {
                if (chunkIndex == 0) {
                    if (isKeyHeld(1048576)) {
                        screenId = 21;
                    }
                }
            }
        }
    }

    /** Draws the hint and prompt panels for the current mode and script step. */
    private static void drawHints() {
        if (gameMode == 32 || gameMode == 16 && continueFlag != 0) {
            // Script hints are shown only while no scene transition is running.
            if (chunkIndex == 0) {
                if (levelClear && continueFlag != 11) {
                    // recordDirty is cleared before drawCounter and tested after it, so the label
                    // is skipped only if that call sets it.
                    recordDirty = false;
                    drawCounter(-1, 28, 3);

                    idleCounter++;
                    // Script step labels start at 185, one per step. Example: step 7 uses 191, or
                    // 192 once coinCount is at least 1.
                    int mark = 185 + continueFlag - 1;
                    if ((continueFlag == 7 || continueFlag == 13) && coinCount >= 1
                     || continueFlag == 12 && Creature.stepCount >= 50 && actors[0].x < 148992) {
                        mark++;
                    }

                    if (!recordDirty) {
                        drawText(textTable[mark], 28, 4, false);
                        if (continueFlag == 2) {
                            drawAnimFrame(15, 3, elapsedTicks, 223, 160, 0, 0);
                            drawAnimFrame(15, 3, elapsedTicks, 223, 190, 0, 0);
                            drawAnimFrame(15, 3, elapsedTicks, 223, 220, 0, 0);
                        }
                    }
                    recordDirty = false;
                } else {
                    if (continueFlag == 11) {

                        if (showPrompt(-1)) {
                            screenId = 21;
                        }
                    }
                }
                if (savedMode != -1 && continueFlag != 11) {
                    drawCounter(-1, 28, 5);
                    drawText(null, 28, 6, false);
                }
            }
        }
        if (gameMode == 64) {
            if (actors[0].subState == 91 || actors[0].subState == 92 || actors[0].subState == 93) {
                // Sub-states 91, 92 and 93 map to labels 258, 259 and 260.
                showPrompt(actors[0].subState == 91
                    ? 258 : actors[0].subState == 92
                    ? 259 : 260);
            }

        } else if (gameMode == 8) {
            if (actors[0].subState == 0 && chunkIndex == 0) {
                showPrompt(261);
            } else {
                if (actors[0].subState == 104) {
                    if (actors[0].actionTimer == 0 && (hero.actionTimer > 30
                        || hero.hasState(1) && !hero.hasState(4) && !hero.hasState(32))) {
                        showPrompt(stats[0] >= Creature.jumpTable[lineHeight] ? 262 : 263);
                    }
                } else {
                    if (actors[0].subState == 99) {
                        drawPanel(48, true);
                        if (recordDirty) {
                            return;
                        }
                        drawText(textTable[238 + lineHeight], 48, 5, false);
                    }
                }
            }
        } else if (gameMode == 16) {
            if (actors[5].subState == 0 && chunkIndex == 0) {
                showPrompt(264);
            } else {
                if (actors[0].subState == 112 && actors[0].actionTimer == 45) {
                    showPrompt(Creature.scoreBuffer[0] > Creature.scoreBuffer[1] ? 265 : 266);
                } else {
                    if (actors[5].subState != 108) {
                        return;
                    }
                    drawPanel(48, true);
                    if (recordDirty) {
                        return;
                    }
                    drawText(null, 48, 4, false);
                    drawText(labelsA[teamIndexA], 48, 3, false);
                    drawText(labelsA[teamIndexB], 48, 2, false);
                }
            }
        } else if (gameMode <= 4) {
            if (actors[0].subState == 305) {
                drawPanel(48, true);
                if (recordDirty) {
                    return;
                }
                drawText(null, 48, 4, false);
                // Each player has three hint entries, and the third one is shown. isSwapped
                // exchanges which player goes on row 3 and which on row 2. Example: playerIndexB
                // 1, unswapped, puts hints[5] on row 3.
                int i = (isSwapped ? playerIndexA : playerIndexB) * 3 + 2;
                drawText(hints[i], 48, 3, false);
                i = (isSwapped ? playerIndexB : playerIndexA) * 3 + 2;
                drawText(hints[i], 48, 2, false);
            }
        }
    }

    /** Shows a prompt panel with the given label (-1 for none); returns true when it is confirmed. */
    private static boolean showPrompt(int textIdx) {
        boolean ret = false;
        int save = idleCounter;
        // idleCounter is lowered by 5 only for the test and draws below, then restored. The label
        // is therefore drawn only once idleCounter exceeds 5.
        idleCounter = idleCounter - 5;
        if (idleCounter > 0) {
            drawCounter(-1, 28, 0);

            if (!recordDirty) {
                fontBold = true;
                drawText(textIdx == -1 ? null : getLabel(textIdx) , 28, 1, false);
                fontBold = false;
            }
        }
        idleCounter = save;
        drawPanel(28, true);

        // A press of keys 8208 confirms only when fontItalic is set. Otherwise it copies
        // fontAscent into fontSpacing and returns false.
        if (isKeyHeld(8208)) {
            if (fontItalic) {
                ret = true;
            } else {
                fontSpacing = fontAscent;
            }
        }
        return ret;
    }

    static void resetPrompt() {
        fontSpacing = 0;
        fontAscent = 0;
        fontItalic = false;
        idleCounter = 0;
    }

    /**
     * Fills the screen with horizontal colour bands. When dynamic, new heights and
     * colours are picked and stored in rankTable; otherwise the stored bands are replayed.
     */
    private static void drawBackgroundBands(boolean isDyn) {
        redrawPending = true;
        Graphics rg = graphics;
        setClipRect(rg, 0, 0, 240, 320);

        int ridx = 0;
        int ymax = 320;
        // rankTable holds (height, colour index) pairs. Bands stop once they reach y 320 or the
        // table runs out of pairs.
        for (int y = 0; y < ymax && ridx * 2 + 1 < rankTable.length; ridx++) {
            int h, cidx;
            if (isDyn) {
                int i = Actor.randomRange(-3, 3);
                // The colour index takes a random step from randomRange(-3, 3), with a step of 0
                // turned into +1. It is then clamped to 0..14.
                colorIndex += i == 0 ? 1 : i;
                if (colorIndex < 0) {
                    colorIndex = 0;
                } else {
                    if (colorIndex > 14) {
                        colorIndex = 14;
                    }
                }
                cidx = colorIndex;
                h = Actor.randomRange(3, 12);
                rankTable[ridx*2] = h;
                rankTable[ridx*2 + 1] = cidx;
            } else {
                h = rankTable[ridx*2];
                cidx = rankTable[ridx*2 + 1];
            }
            // combo 1 selects paletteA and combo 2 selects paletteB; any other value selects
            // paletteC.
            int[] pal = combo == 1 ? Palette.paletteA : combo == 2 ? Palette.paletteB : Palette.paletteC;
            int ci = pal[cidx < 0 ? 0 : cidx];
            rg.setColor(ci);
            // The last band is cut to end at y 320, and the shortened height is stored so a replay
            // ends at the same place.
            if (y + h > ymax) {
                h = ymax - y;
                rankTable[ridx*2] = h;
            }
            drawBar(0, y, 240, h);
            // When flagC is set, the band is also painted into the 60 by 75 buffer, shifted up by
            // cameraY2.
            if (flagC && y + h > cameraY2 && ridx < cameraY2 + 75) {
                bufferGraphics2.setColor(ci);
                setClipRect(bufferGraphics2, 0, 0, 60, 75);
                bufferGraphics2.fillRect(0, y - cameraY2, 60, h);
            }
            y += h;
        }
    }

    static void setScene(int id) {
        chunkIndex = id;
        chunkOffset = 0;
        endFlag = false;
        // Sound 7 plays for every scene except 4, and never in game modes 8 and 16.
        if (chunkIndex != 4) {
            if (gameMode != 8 && gameMode != 16) {
                SoundPlayer.play(7, false);
            }
        }
    }

    /** Steps the scene transition effect and runs the scene's action when it ends. */
    private static void drawMessage() {
        if (chunkIndex == 0) {
        } else if (chunkIndex == 4) {
            chunkOffset = 0;
            setScene(5);
        } else {
            // chunkOffset counts the transition frames from 1 to 9. setScene resets it to 0, so
            // the first call after setScene draws frame 1.
            chunkOffset++;
            // Keys in mask 2105360 jump straight to the last frame, and input is then cleared.
            if (isKeyHeld(2105360)) {
                chunkOffset = 9;
                clearInput();
            }
            if (chunkOffset <= 9) {
                if (chunkOffset <= 1) {
                    int succ;
                    if (chunkOffset == 1) {
                        succ = 5;
                    } else if (chunkOffset == 2) {
                        succ = 3;
                    } else {
                        succ = 1;
                    }
                    int tileSize = 20;
                    // With succ 5 the band is 100 pixels tall, from y 110 to 210. It is made of 12
                    // tiles of 20 pixels across the 240-pixel width.
                    int boxHeight = tileSize*succ;
                    // topSide
                    int y = 160 - (boxHeight>>1);
                    for (int c = 0; c < succ; c++) {
                        for (int x = 0; x < 12; x++) {
                            drawBox(12917, -1, 0 + x*tileSize, y, tileSize, tileSize);
                        }
                        y += tileSize;
                    }

                    // topBar
                    y = 160 - (boxHeight>>1);
                    // The bar above the band is chunkSize tall. The area above that bar is filled
                    // with colour 0 only when room is left.
                    y -= chunkSize;
                    if (y > 0) {
                        drawBox(0, -1, 0, 0, 240, y);
                    }
                    for (int x = 0; x < 12; x++) {
                        drawBox(12917, -1, 0 + x*tileSize, y, tileSize, chunkSize);
                    }

                    // bottomSide
                    y = 160 + (boxHeight>>1);
                    for (int x = 0; x < 12; x++) {
                        drawBox(12917, -1, 0 + x*tileSize, y, tileSize, chunkSize);
                    }

                    // bottomBar
                    y = 160 + (boxHeight>>1);
                    y += chunkSize;
                    if (y < 320) {
                        drawBox(0, -1, 0, y, 240, 320-y);
                    }
                }
                if (chunkOffset > 0) {
                    int framesize = Palette.stripeColors.length;
                    int frameOffset;
                    // Frame 1 draws white side bars 56 wide. Frames 2 to 4 and 7 to 8 fill white
                    // and leave a 24-pixel margin with 6 stripes. Frames 5 and 6 leave an 80-pixel
                    // margin with every stripe colour. Frame 9 only fills white.
                    if (chunkOffset == 1) {
                        framesize = 6;
                        frameOffset = 56;
                    } else {
                        if (chunkOffset <= 4) {
                            framesize = 6;
                            frameOffset = 240-24;
                        } else {
                        if (chunkOffset <= 6) {
                            frameOffset = 240-80;
                        } else {
                            if (chunkOffset <= 8) {
                                framesize = 6;
                                frameOffset = 240-24;
                            } else {
                            framesize = 0;
                            frameOffset = 0;
                        }}}}
                    // simulate draw frame
                    Graphics g = graphics;
                    g.setColor(0x00FFFFFF);
                    if (chunkOffset == 1) {
                        drawBar(0, 0, frameOffset, 320);
                        drawBar(240-frameOffset, 0, frameOffset, 320);
                    } else {
                        drawBar(0, 0, 240, 320);
                    }

                    // Each stripe is 4 pixels wide and is mirrored at the other edge. Example:
                    // frameOffset 216 with 6 stripes covers x 216 to 240 and its mirror x 0 to 24.
                    for (int i = 0; i < framesize; i++) {
                        int sdw = frameOffset;
                        sdw += i*4;
                        g.setColor(Palette.stripeColors[i]);
                        drawBar(sdw, 0, 4, 320);
                        drawBar(240-sdw-4, 0, 4, 320);
                    }
                }
            }

            // On the last frame the scene's action runs once. chunkIndex then returns to 0, and
            // endFlag marks the transition finished.
            if (chunkOffset == 9) {
                if (chunkIndex == 3) {
                    if ((actors[activeActorIndex].flagRedraw & 0xFFFF) != 0) {
                        // invertDisplay becomes true when the active actor does not face left.
                        invertDisplay = actors[activeActorIndex].facesLeft ? false : true;
                        actors[activeActorIndex].sendCommand(12, 1);
                    }
                    actors[activeActorIndex].sendCommand(10, 1);
                } else if (chunkIndex == 1) {
                    queueEvent(38, 0);
                } else if (chunkIndex == 2) {
                    hero.sendCommand(31, 1);
                } else if (chunkIndex == 5) {
                    chunkLoaded = false;
                    if (gameMode != 8 && gameMode != 16) {
                        resetStage();
                    }
                    resetPrompt();
                } else if (chunkIndex == 6) {
                    hero.sendCommand(17, 1);
                }
                chunkIndex = 0;

                endFlag = true;
            }
        }
    }

    private static void initBuffers() {
        cursorAngle = 0;
        cursorRow = cursorAngle;
        mapTiles = new short[6500];
        mapFlags = new short[780];
        cameraSaves = new short[260];
    }

    /** Draws the selector panel with its progress bar and advances the cursor toward the last row. */
    private static void updateSelector(int choice) {
        if (choice == 0) {
            if (confirmPending) {
                drawOption(3, 37, 0, false);
                drawText(null, 37, 6, false);
            } else {
                drawOption(2, 37, 0, false);
                drawText(null, 37, 7, false);
            }
        } else {
            drawOption(choice, 37, 0, false);
        }
        drawPanel(37, true);
        drawText(hasSavedGame ? textTable[64] : null, 37, 3, false);

        int remain, nowLeft, lastIndex;
        // Distances are measured from cursorBase on a ring of 130 positions. When cursorRow equals
        // cursorBase, the distance counts as a full 130. Example: cursorBase 120, cursorRow 10 and
        // cursorPos 5 give lastIndex 20, remain 19, nowLeft 15 and a bar 15 * 167 / 19 = 131
        // pixels wide.
        lastIndex = cursorRow > cursorBase ? cursorRow - cursorBase : cursorRow - cursorBase + 130;
        remain = lastIndex - 1;
        nowLeft = cursorPos >= cursorBase ? cursorPos - cursorBase : cursorPos - cursorBase + 130;
        drawBox(12910853, -1, 37, 283, nowLeft * 167 / remain, 4);
        // While no confirmation is pending, the cursor moves one position per call. The end action
        // runs only once the cursor reaches the position just before cursorRow.
        if (!confirmPending) {
            if (cursorPos != (cursorRow - 1 + 130) % 130) {
                cursorPos = (cursorPos + 130 + 1) % 130;
            } else {
                // With a saved game, finishing requires canExit. Otherwise confirmPending is set,
                // and the next call draws option 3 instead of option 2.
                if (hasSavedGame) {
                    if (canExit) {
                        canInput = true;
                        busy = false;
                        endFlag = true;
                        cameraHeight = 80;
                        queueEvent(26, 0);
                        flagPrevious = flagBackup;
                        exitRequested = true;
                    } else {
                        confirmPending = true;
                    }
                } else {
                    // Without a saved game, a positive elapsedMillis sends command 6 for the hero
                    // and sets bagSize to -1. Either way initBuffers resets cursorRow and
                    // cursorAngle to 0.
                    if (elapsedMillis > 0) {
                        endFlag = true;
                        handleCommand(hero.id, 6);
                        bagSize = -1;
                        initBuffers();
                    } else {
                        endFlag = true;
                        initBuffers();
                        nextFrame();
                    }
                }
            }
        }
    }

    /** render sprites */
    private static void renderSprites() {
        setClipRect(graphics, 0, 0, 240, 320);
        if (gameMode == 32) {
            return;
        }
        boolean dim = false;
        // Sprites are dimmed on screen 41, and on screen 5 unless a confirmation is pending or
        // scene 4 is running.
        if (screenId == 5 && !confirmPending && chunkIndex != 4 || screenId == 41) {
            dim = true;
        }

        // itemList[44] is read whenever itemList[43] exists.
        if (itemList[43] != null) {
            if (itemList[43].frame == 8) {
                if (countItems(2) != -1) {
                    itemList[43].setAnimation(7, 8, -1);
                } else {
                    if (stats[0] + 10 < stats[19]) {
                        itemList[43].setAnimation(9, 8, -1);
                    }
                }
            }
            if (itemList[44].frame == 8) {
                if (stats[0] - 10 > stats[19]) {
                    itemList[44].setAnimation(9, 8, -1);
                }
            }
        }

        for (int i = 0; i <= 44; i++) {
            if (itemList[i] != null) {
                // Items 0 to 11 always paint. Items 12 to 44 wait while their actionTimer counts
                // down one per frame, and paint once it reaches 0.
                if (i < 12) {
                    itemList[i].paint(graphics, dim);
                } else {
                    if (itemList[i].actionTimer == 0) {
                        itemList[i].paint(graphics, dim);
                    } else {
                        itemList[i].actionTimer--;
                    }
                }
            }
        }
        if (gameMode == 8) {
            for (int i = 0; i < buttons.length; i++) {
                buttons[i].landed = false;
                buttons[i].paint(graphics, dim);
            }
        }

        if (gameMode == 16 || gameMode == 64) {
            if (gameMode == 16 && actors[0].subState != 113) {
                drawAnimFrame(22, 12, frameCount, 556 - cameraX, positionsG[Creature.roundIndex] - camY, 0, 0);
            }
        }

    }

    /** Draws the frame of animation aid of sprite sheet fid that is current at frameNum. */
    public static void drawAnimFrame(int fid, int aid, long frameNum, int x, int y, int quote, int trans) {
        SpriteSheet r = menuItems[fid];
        if (r != null) {
            int tm = r.getTotalDuration(aid);
            // frameNum is wrapped by the animation's total duration so the animation loops, and a
            // total of 0 throws ArithmeticException. Example: total 12 and frameNum 30 give time
            // 6.
            int fn = (int)(frameNum % tm);
            int frameIdx = r.findFrameAt(aid, fn);

            r.paintGroupAt(graphics, aid, frameIdx, x, y, trans, 0, 0, quote, -1);
        }
    }

    private static void sortActorsByPriority() {
        for (int i = 0; i < actorOrder.length; i++) {
            actorOrder[i] = i;
            // Indices 0 to 9 read actors, 10 and 11 read monsterList, and every later index reads
            // the hero, so actorOrder needs at least 13 entries to include the hero.
            actorPriority[i] = (i < 10 ? actors[i] : i < 12 ? monsterList[i - 10] : hero).y;
        }
        // Orders actorOrder by y, smallest first.
        for (int i = 0; i < actorOrder.length - 1; i++) {
            int a = actorPriority[actorOrder[i]];
            for (int j = i + 1; j < actorOrder.length; j++) {
                // Uses >= so equal y values are swapped too, which means actors with the same y do
                // not keep their order.
                if (a >= actorPriority[actorOrder[j]]) {
                   // 交換
                   actorOrder[i] = actorOrder[i] + actorOrder[j];
                   actorOrder[j] = actorOrder[i] - actorOrder[j];
                   actorOrder[i] = actorOrder[i] - actorOrder[j];
                   a = actorPriority[actorOrder[i]];
                }
            }
        }
    }

    /** Puts an entry into the first free slot of the event queue. */
    public static void playSound(int id, int param, int eventTimer) {
        // The search starts at eventCount rather than slot 0. tickEvents resets eventCount to 0,
        // so within one tick later calls skip slots already found taken. A slot whose timer is
        // zero or negative counts as free.
        int eventOffset = eventCount * 3;
        while (eventQueue[eventOffset + 2] > 0) {
            eventCount++;
            eventOffset += 3;
        }
        // Id, parameter and timer are stored as bytes, so each is truncated to -128..127. A timer
        // of 0 leaves the slot free and never fires.
        eventQueue[eventOffset + 0] = (byte)id;
        eventQueue[eventOffset + 1] = (byte)param;
        eventQueue[eventOffset + 2] = (byte)eventTimer;
    }

    private static void tickEvents() {
        // 15 slots of three bytes each, so eventQueue needs at least 45 entries.
        for (int i = 0; i < 15; i++) {
            int pos = i*3;
            // A timer of 1 fires this tick. The slot is cleared before handleCommand, so the
            // handler can queue into it again.
            if (eventQueue[pos+2] == 1) {
                eventQueue[pos+2] = 0;
                handleCommand(eventQueue[pos+0], eventQueue[pos+1]);
            } else if (eventQueue[pos+2] > 1) {
                // The countdown pauses while busy; entries already at 1 still fire. Example: a
                // timer of 3 fires on the third tick if busy stays false.
                if (!busy) {
                    eventQueue[pos+2]--;
                }
            }
        }
        eventCount = 0;
    }
}
