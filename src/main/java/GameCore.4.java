import javax.microedition.lcdui.Canvas;

/**
 * All state is static, and each handler below draws its screen and reads keys in the same call.
 */
public final class GameCore extends Canvas implements Runnable {

    public static final int[] ditherTable;
    public static final int[] colorTable;
    public static GloftKBPB midlet;
    public static boolean running;
    public static int screenId;
    public static long lastTickTime;
    public static int focusIndex2;
    public static SpriteSheet[] menuItems;
    public static SpriteSheet hintArrow;
    public static int animFrame;
    public static int coins;
    public static SoundPlayer navigator;
    public static int cameraHeight;
    static int columnCount;
    static Creature[] actors;
    static Creature[] backObjects;
    static int timerTicks;
    static int activeSlot;
    public static int currentSlot;
    public static int difficulty2;
    static int cameraX2;
    static int cameraY;
    public static boolean flipped;
    static boolean paused;
    static boolean fadeIn;
    static boolean compactLayout;
    static int keyRepeat;
    static boolean dialogOpen;
    static boolean confirmed;
    static int substateCounter;
    static int textLength;
    static int selectedIndex;
    static short[] stats;
    static short[] glyphHeights;
    static int glyphStart;
    static byte[][] mapData2;
    public static int round;
    static byte[][][] animationFrames;
    static byte[] bufferA;
    static byte[] bufferB;
    static String[] labelsA;
    static String[] hints;
    static boolean inputLocked;
    static boolean hasSaveData;
    static int nextLevelId;
    static int pendingStageB;
    static int gameMode;
    static int dialogIndex;
    static int savedMode;
    public static boolean canInput;
    public static int cursorAngle;
    public static boolean busy;
    public static boolean hasSavedGame;
    public static int cursorPos;
    public static int cursorBase;
    public static boolean confirmPending;
    public static boolean exitRequested;
    public static boolean canExit;
    public static long lastTick;
    public static boolean blinkOn;
    public static boolean blinkDefault;
    public static byte[] flagBytes;
    static int formationA;
    static int flags;
    public static boolean invertDisplay;
    public static int shakeTimer;
    public static boolean fontBold;
    public static int fontSpacing;
    public static int fontAscent;
    public static boolean fontItalic;
    public static int delayFrames;
    public static String[] textTable;
    public static String[] labels3;
    public static boolean splashShown;
    static byte[] saveData;
    static int keyCode;
    static int menuIndex;
    static int recordVersion;
    static int idleCounter;
    static boolean recordDirty;
    static int recordSize;
    static int recordPos;
    static int recordMax;
    static boolean recordOpen;
    static boolean endFlag;

    private static void handleMainMenu() {
        openScreen(11, true);
        for (int i = 0; i < 8; i++) {
            drawText(flagBytes[i] == 0 ? null : textTable[53], 11, 0x1A + i, false);
        }
        drawArrowLeft(-1, -1, 11, 0x23 + menuIndex * 2);
        drawArrowLeft(-1, -1, 11, 0x23 + menuIndex * 2 + 1);
        // Both keys toggle the item under the cursor between 0 and 1.
        if (keyDown(4100)) {
            flagBytes[menuIndex] = (byte) (flagBytes[menuIndex] == 1 ? 0 : 1);
        } else if (keyDown(16392)) {
            flagBytes[menuIndex] = (byte) (flagBytes[menuIndex] == 1 ? 0 : 1);
        } else if (keyHeld(1048576)) {
            // Mode 4 stores the flags at saveData 0x1F and moves to screen 6; other modes store
            // them at 0x16. Both copy 9 bytes.
            if (gameMode == 4) {
                screenId = 6;
                activeSlot = 3;
                System.arraycopy(flagBytes, 0, saveData, 0x1F, 9);
                menuIndex = 5;
            } else {
                System.arraycopy(flagBytes, 0, saveData, 0x16, 9);
                findTarget(0x11, 4);
            }
            layoutButtons(true);
        } else if (keyHeld(1025)) {
            // Adding 8 keeps the value non-negative under Java's %, so item 0 wraps to 7.
            menuIndex = ((menuIndex - 1) + 8) % 8;
        } else if (keyHeld(65538)) {
            menuIndex = ((menuIndex + 1) + 8) % 8;
        } else if (!keyHeld(2105360)) {
            handleCancel();
        }
        if (focusIndex2 != 0) {
            clearInput();
        }
    }

    private static void handleLevelMenu() {
        boolean viaWelcome = false;
        setPaused(false);

        if (keyCode == 26) {
            if (!exitRequested) {
                openScreen(29, true);
                viaWelcome = true;
            } else {
                openScreen(keyCode, true);
            }
        } else {
            openScreen(keyCode, true);
        }

        int pageCount = 0;

        if (keyCode == 25) {
            int baseTextIdx;
            if (gameMode >= 8 && gameMode <= 16) {
                if (gameMode == 8) {
                    baseTextIdx = 0x13A;
                    pageCount = 1;
                } else {
                    // Each page uses two consecutive strings, title then body. For example, page 2
                    // outside modes 8..16 reads 0x129 and 0x12A.
                    baseTextIdx = 0x131 + (menuIndex << 1);
                    pageCount = 3;
                }
            } else {
                baseTextIdx = 0x125 + (menuIndex << 1);
                pageCount = 6;
            }
            drawText(textTable[baseTextIdx], 25, 9, false);
            drawText(textTable[baseTextIdx + 1], 25, 12, false);
            if (pageCount > 1) {
                // The counter and arrows appear only with more than one page, e.g. "3/6".
                drawText(((menuIndex + 1) + "/") + pageCount, 25, 13, false);
                drawText(null, 25, 6, false);
                drawArrowLeft(-1, -1, 25, 14);
                drawArrowLeft(-1, -1, 25, 15);
            }
        } else if (keyCode == 4) {
            drawArrowLeft(-1, -1, 4, 1);
        }

        if (recordDirty) {
            clearInput();
        }

        if (keyHeld(2105360)) {
            if (keyCode == 26) {
                if (menuIndex == 0) {
                    screenId = 5;
                    lastTick = lastTickTime;
                    idleCounter = 50;
                } else if (menuIndex + (viaWelcome ? 1 : 0) == 1 && exitRequested) {
                    shakeTimer = 0;
                    busy = true;
                    endFlag = false;
                    // On resume both cursor values restart at cursorAngle, and the current blinkOn
                    // is kept in blinkDefault before blinking is turned off.
                    cursorPos = cursorBase = cursorAngle;
                    canInput = false;
                    hasSavedGame = true;
                    confirmPending = true;
                    blinkDefault = blinkOn;
                    blinkOn = false;
                    screenId = 5;
                    exitRequested = false;
                    canExit = false;
                } else if (menuIndex + (viaWelcome ? 1 : 0) == 7) {
                    findTarget(4, 0);
                } else if (menuIndex + (viaWelcome ? 1 : 0) == 6) {
                    findTarget(0x12, 0);
                } else if (menuIndex + (viaWelcome ? 1 : 0) == 2) {
                    findTarget(0x2C, 0);
                } else if (menuIndex + (viaWelcome ? 1 : 0) == 3) {
                    findTarget(0xC, 0);
                    recordOpen = true;
                } else if (menuIndex + (viaWelcome ? 1 : 0) == 5) {
                    findTarget(6, 0);
                } else if (menuIndex + (viaWelcome ? 1 : 0) == 4) {
                    findTarget(0x19, 0);
                }
                SoundPlayer.playSfx(11);
            } else if (keyCode == 27) {
                if (menuIndex == 0) {
                    screenId = 5;
                    lastTick = lastTickTime;
                    idleCounter = 50;
                } else {
                    findTarget(menuIndex == 4 ? 4 : (menuIndex == 3 ? 0x12 : (menuIndex == 2 ? 6 : 0x19)), 0);
                }
                SoundPlayer.playSfx(11);
            } else if (keyCode == 18 && keyHeld(2097152)) {
                delayFrames = 5;
                if (gameMode != 8 && gameMode != 16) {
                    inputLocked = true;
                    hasSaveData = true;
                    nextLevelId = 32;
                    pendingStageB = -1;
                    screenId = 8;
                    if (gameMode == 4) {
                    }
                    menuIndex = 0;
                } else {
                    inputLocked = true;
                    hasSaveData = true;
                    nextLevelId = 32;
                    pendingStageB = -1;
                    screenId = 8;
                }
                SoundPlayer.playSfx(11);
            } else if (keyCode == 4 && keyHeld(2097152)) {
                running = false;
            } else if (keyCode == 25 && keyHeld(2097152)) {
                // pageCount is nonzero here because this branch needs keyCode 25, which always set
                // it to 1, 3 or 6.
                menuIndex = (menuIndex + 1) % pageCount;
            }
            // The select branch always clears input and returns, so the back and paging checks
            // never run in the same frame.
            clearInput();
            return;
        }

        if (keyHeld(1048576)) {
            // Back from screens 26 and 27 returns to play with idleCounter at 50. From other
            // screens it goes to 27 in modes 8..64, otherwise to 26.
            if (keyCode != 26 && keyCode != 27) {
                findTarget(gameMode >= 8 && gameMode <= 64 ? 27 : 26, 0);
                return;
            }
            screenId = 5;
            lastTick = lastTickTime;
            idleCounter = 50;
            return;
        }

        if (keyCode == 25) {
            if (keyHeld(4100)) {
                // Adding pageCount before subtracting keeps the result non-negative, so page 0
                // wraps to the last page.
                menuIndex = ((menuIndex + pageCount) - 1) % pageCount;
                clearInput();
                return;
            }
            if (keyHeld(16392)) {
                menuIndex = (menuIndex + 1) % pageCount;
                clearInput();
                return;
            }
        } else {
            handleCancel();
        }
    }

    private static void handleOptionsFlags() {
        setPaused(false);
        openScreen(44, true);

        drawToggle(-1, 44, 8, (flags & 0x01) != 0);
        drawToggle(-1, 44, 9, (flags & 0x02) != 0);
        drawToggle(-1, 44, 10, (flags & 0x04) != 0);
        drawToggle(-1, 44, 11, (flags & 0x08) != 0);
        drawToggle(-1, 44, 12, (flags & 0x10) != 0);
        drawToggle(-1, 44, 13, (flags & 0x20) != 0);

        drawText(hints[currentSlot * 3], 44, 0x19, false);
        drawText(textTable[0x11B + menuIndex], 44, 0x1D, false);

        if (keyHeld(2105360)) {
            // Items 0 and 1 flip bits 0x01 and 0x02 together, so those two bits always change as a
            // pair.
            if (menuIndex == 0 || menuIndex == 1) {
                flags ^= 0x01;
                flags ^= 0x02;
            } else if (menuIndex == 2) {
                flags ^= 0x04;
            } else if (menuIndex == 3) {
                flags ^= 0x08;
            } else if (menuIndex == 4) {
                flags ^= 0x10;
            } else if (menuIndex == 5) {
                flags ^= 0x20;
            }
            SoundPlayer.playSfx(11);
            return;
        }

        if (keyHeld(1048576)) {
            findTarget(26, 0);
            return;
        }

        handleCancel();
    }

    private static void handleTeamScreen() {
        boolean isShop = recordOpen;
        if (isShop) {
            setPaused(false);
        } else {
            drawCounter(-1, 12, 0);
        }
        openScreen(12, true);
        // Ten slots: 0..4 are active and 5..9 are the bench. recordVersion is the wrap modulus for
        // the cursor.
        recordVersion = 10;

        int heightOrOffset = 0;
        // The offset is formationA * 6, plus cursor slot + 1 when the cursor is on an active slot
        // (0..4). For example, formation 2 with the cursor on slot 3 gives 16.
        heightOrOffset = heightOrOffset + formationA * 6;

        for (int i = 0; i < 10; i++) {
            int textIdx = readSlot(mapData2[0], 12 + bufferA[i] * 2);
            // Rows under the cursor or already picked are drawn with recordSize -7; it is reset to
            // 0 after the loop.
            recordSize = menuIndex != i && substateCounter != i ? 0 : -7;

            if (i < 5 && menuIndex == i) {
                heightOrOffset = heightOrOffset + (i + 1);
            }
            drawToggle(-1, 12, 5 + i, menuIndex == i || substateCounter == i);

            if (substateCounter == i) {
                // recordPos is 3 only while the picked slot's name is drawn.
                recordPos = 3;
            }
            drawText(labelsA[textIdx], 12, 0x12 + i, i < 5);
            recordPos = 0;

            // Slots with bufferB 0 show the creature's frame from animationFrames plus 28; locked
            // slots show 43 on the bench and 44 when active.
            drawToggle(bufferB[i] == 0 ? animationFrames[0][bufferA[i]][0] + 28 : i >= 5 ? 43 : 44, 12, 0x1C + i, false);
        }

        recordSize = 0;

        drawArrowLeft(heightOrOffset, -1, 12, 4);
        drawArrowLeft(0x1E, -1, 12, 0x49);
        drawArrowLeft(0x1F, -1, 12, 0x48);

        for (int i = 0; i < 3; i++) {
            drawToggle(-1, 12, 0xF + i, formationA == i);
            drawText(null, 12, 0x3D + i, false);
        }

        if (menuIndex >= 0) {
            for (int i = 0; i < 7; i++) {
                byte byteA = animationFrames[0][bufferA[menuIndex]][5 + i];

                if (substateCounter == -1) {
                    drawCounter(-1, 12, 0x26 + i);
                    drawCounter(byteA, 12, 0x2D + i);
                    drawText("" + byteA, 12, 0x4A + i, false);
                } else {
                    int cost;
                    byte byteB = animationFrames[0][bufferA[substateCounter]][5 + i];

                    drawText("" + byteB, 12, 0x58 + i, byteB > byteA);
                    drawText("" + byteA, 12, 0x4A + i, byteA > byteB);
                    drawCounter(-1, 12, 0x51 + i);

                    if (byteB != byteA) {
                        int higher;
                        int lower;
                        int diff;
                        int direction;

                        if (byteB - byteA < 0) {
                            higher = byteA;
                            lower = byteB;
                        } else {
                            higher = byteB;
                            lower = byteA;
                        }

                        diff = higher - lower;
                        direction = (byteB - byteA > 0) ? 1 : -1;

                        // Cost centres on 50 and moves toward the side with the higher stat. Up to
                        // 10 apart it shifts 2 per point, 11 to 30 apart it shifts diff + 10, and
                        // past 30 it stays at 40. For example, byteA 40 and byteB 46 give 62, and
                        // byteA 45 and byteB 20 give 15. The result always lies in 10..90.
                        if (diff <= 10) {
                            cost = (50 + diff * direction * 2);
                        } else if (diff <= 30) {
                            cost = (50
                                    + (20 + (diff - 10)) * direction);
                        } else {
                            cost = (50
                                    + 40 * direction);
                        }
                    } else {
                        cost = 50;
                    }

                    // recordMax holds this value only for the cost counter and is cleared right
                    // after.
                    recordMax = 587294;
                    drawCounter(cost, 12, 0x51 + i);
                    recordMax = 0;
                }
            }
        }

        drawText(hints[currentSlot * 3], 12, 0x44, false);
        drawText(null, 12, (isShop) ? 0x43 : 0x42, false);
        drawText(textTable[0x121] + "    " + textTable[0x122], 12, 0x46, false);

        if (keyHeld(8208)) {
            if (menuIndex == -1) {
                screenId = 5;
                lastTick = lastTickTime;
                SoundPlayer.playSfx(11);
                return;
            }

            if (substateCounter == -1) {
                if (bufferB[menuIndex] == 0) {
                    substateCounter = menuIndex;
                    SoundPlayer.playSfx(11);
                    return;
                }
            } else {
                // Picking the already selected slot again cancels the selection.
                if (menuIndex == substateCounter) {
                    substateCounter = -1;
                    return;
                }
                // A target slot whose bufferB is not 0 is ignored, and the first pick stays
                // selected.
                if (bufferB[menuIndex] == 0) {
                    byte slotA = (byte) menuIndex;
                    byte slotB = (byte) substateCounter;
                    byte tempA;

                    // Two active slots swap their creatures' actor slots and their bufferA
                    // entries. One active and one bench slot either lock both slots in shop mode
                    // or hand the outgoing creature's actor to the incoming one. Two bench slots
                    // change nothing, and the selection is cleared in every case.
                    if (slotA < 5 && slotB < 5) {
                        int creatureA = backObjects[bufferA[menuIndex]].linkIndex;
                        int creatureB = backObjects[bufferA[substateCounter]].linkIndex;
                        actors[creatureA].slot = substateCounter;
                        actors[creatureB].slot = menuIndex;
                        tempA = bufferA[menuIndex];
                        bufferA[menuIndex] = bufferA[substateCounter];
                        bufferA[substateCounter] = tempA;
                    } else if (slotA < 5 || slotB < 5) {
                        int activeIdx;
                        int inactiveIdx;

                        if (slotA < 5) {
                            inactiveIdx = substateCounter;
                            activeIdx = menuIndex;
                        } else {
                            activeIdx = substateCounter;
                            inactiveIdx = menuIndex;
                        }

                        if (recordOpen) {
                            drawTileRow(2, activeIdx, inactiveIdx);
                            if (slotA != slotB) {
                                // Slots marked 1 in bufferB can no longer be picked, since both
                                // the first and the second pick require bufferB to be 0.
                                bufferB[inactiveIdx] = (byte) 1;
                                bufferB[activeIdx] = (byte) 1;
                            }
                        } else {
                            // The outgoing creature keeps its actor's cooldown and is unlinked
                            // with 0x64. The incoming creature takes over the actor, which is then
                            // re-randomized from its bufferA index.
                            int creatureC = backObjects[bufferA[activeIdx]].linkIndex;
                            backObjects[bufferA[activeIdx]].cooldown = actors[creatureC].cooldown;
                            backObjects[bufferA[activeIdx]].linkIndex = 0x64;
                            backObjects[bufferA[inactiveIdx]].linkIndex = creatureC;
                            actors[creatureC].randomize(bufferA[inactiveIdx]);
                            tempA = bufferA[menuIndex];
                            bufferA[menuIndex] = bufferA[substateCounter];
                            bufferA[substateCounter] = tempA;
                        }
                    }

                    substateCounter = -1;
                    SoundPlayer.playSfx(11);
                    return;
                }
            }
        } else {
            if (recordOpen && keyHeld(1048576)) {
                findTarget(26, 0);
                return;
            }

            if (!recordOpen && keyHeld(2097152)) {
                screenId = 5;
                lastTick = lastTickTime;
                return;
            }

            if (keyHeld(4100)) {
                // Adding 2 modulo 3 steps back one formation, e.g. 0 becomes 2.
                formationA = (formationA + 2) % 3;
                return;
            }

            if (keyHeld(16392)) {
                formationA = (formationA + 1) % 3;
                return;
            }

            if (keyHeld(65538)) {
                menuIndex = ((menuIndex + 1) + recordVersion) % recordVersion;
                clearInput();
            }

            if (keyHeld(1025)) {
                // From -1 the cursor is first put on 0, so stepping back lands on slot 9; stepping
                // forward from -1 lands on 0.
                if (menuIndex == -1) {
                    menuIndex = 0;
                }
                menuIndex = ((menuIndex - 1) + recordVersion) % recordVersion;
                clearInput();
            }
        }
    }

    private static void handleSettingsMenu() {
        int labelColX = 35;
        int labelColX2 = 12;
        int row = 13;
        textLength--;

        // Screen 6 uses its own label positions and unpauses.
        if (keyCode == 6) {
            labelColX = 6;
            labelColX2 = 2;
            row = 12;
            setPaused(false);
        }

        openScreen(keyCode, true);

        if (!recordDirty) {
            drawText(saveData[2] != 1 ? textTable[0x35] : null, labelColX, labelColX2, false);
            drawText(!splashShown ? textTable[0x35] : null, labelColX, row, false);
            drawText(saveData[5] != 1 ? textTable[0x35] : null, labelColX, 0xE, false);
        }

        // textLength drops every frame. Toggling item 1 or 2 sets it to 10, so the next toggle is
        // accepted only after 11 more frames.
        if (keyHeld(2105360) && textLength < 0) {
            if (menuIndex == 0) {
                saveData[2] = (byte) (saveData[2] == 1 ? 0 : 1);
            } else if (menuIndex == 1) {
                splashShown = !splashShown;
                textLength = 10;
                if (!splashShown) {
                    SoundPlayer.stopMusic();
                }
            } else if (menuIndex == 2) {
                saveData[5] = (byte) (saveData[5] == 1 ? 0 : 1);
                textLength = 10;
                if (saveData[5] == 1) {
                    flushCommands();
                }
            } else if (menuIndex == 3) {
                // saveData[6] cycles through 0..6, and both string tables are reloaded right after
                // the change.
                saveData[6] = (byte) ((saveData[6] + 1) % 7);
                textTable = loadStrings("/0str.bin", 0);
                labels3 = loadStrings("/IGP0.bin", 1);
            }

            if (menuIndex == 1) {
                SoundPlayer.playSfx(11);
            }
        } else if (keyHeld(1048576)) {
            findTarget(keyCode == 6
                    ? ((gameMode >= 8 && gameMode <= 64) ? 27 : 26)
                    : 0x20, 0);
            layoutButtons(true);
        } else if (keyHeld(65538)) {
            menuIndex = (menuIndex + 1 + 3) % 3;
            clearInput();
        }

        // The up key is checked outside the else chain, so it is also handled in a frame where
        // another key already was.
        if (keyHeld(1025)) {
            menuIndex = ((menuIndex - 1) + 3) % 3;
            clearInput();
        }
    }

    private static void drawStatsScreen() {
        openScreen(38, true);

        int idx0 = currentSlot;
        int idx1 = difficulty2;
        int idx2 = 0;
        int idx3 = 19;

        // flipped decides which side is listed first. Each side's stats start at 0 or 19 in stats,
        // and offsets 0, 4, 7, 8 and 9 are shown.
        if (!flipped) {
            idx0 = difficulty2;
            idx1 = currentSlot;
            idx2 = 19;
            idx3 = 0;
        }

        switch (round) {
            case 0:
                drawText(null, 38, 6, false);
                break;
            case 1:
                drawText(null, 38, 0x20, false);
                break;
            case 2:
                drawText(null, 38, 0x21, false);
                break;
            case 3:
                drawText(null, 38, 0x22, false);
                break;
            case 4:
                drawText(null, 38, 0x23, false);
                break;
            default:
                break;
        }

        drawToggle(idx0, 38, 7, false);
        drawToggle(idx1, 38, 8, false);
        drawText(hints[idx0 * 3 + 2], 38, 0x1E, false);
        drawText(hints[idx1 * 3 + 2], 38, 0x1F, false);
        drawText("" + stats[idx2 + 0], 38, 0x14, false);
        drawText("" + stats[idx2 + 4], 38, 0x15, false);
        drawText("" + stats[idx2 + 7], 38, 0x16, false);
        drawText("" + stats[idx2 + 8], 38, 0x17, false);
        drawText("" + stats[idx2 + 9], 38, 0x18, false);
        drawText("" + stats[idx3 + 0], 38, 0x19, false);
        drawText("" + stats[idx3 + 4], 38, 0x1A, false);
        drawText("" + stats[idx3 + 7], 38, 0x1B, false);
        drawText("" + stats[idx3 + 8], 38, 0x1C, false);
        drawText("" + stats[idx3 + 9], 38, 0x1D, false);

        // idleCounter is lowered by 5 only while the banner is drawn and is restored afterwards.
        // The banner therefore shows only while it exceeds 5, calls in between see the lowered
        // value, and the stored value is unchanged.
        int tmpIdleCounter = idleCounter;
        idleCounter -= 5;

        if (idleCounter > 0) {
            drawCounter(-1, 7, 0);
            if (!recordDirty) {
                fontBold = true;
                drawText(getLabel(glyphStart), 7, 1, false);
                fontBold = false;
            }
        }

        idleCounter = tmpIdleCounter;

        openScreen(7, false);

        if (!keyHeld(2105360)) {
            return;
        }

        // With fontItalic set, the round is reset and selectedIndex becomes 0 when randomInt(0, 2)
        // returns 0, otherwise 1. Without it, fontSpacing takes fontAscent.
        if (fontItalic) {
            SoundPlayer.stopAll();
            resetRound(2);
            screenId = 5;
            selectedIndex = (Actor.randomInt(0, 2) == 0) ? 0 : 1;
        } else {
            fontSpacing = fontAscent;
        }

        SoundPlayer.playSfx(11);
    }

    // "~N" in the text is replaced by a team name, a player name or a number
    private static String getLabel(int textIndex) {
        int pos = 0;
        String result = textTable[textIndex];
        int length = result.length();

        int heroIdx = currentSlot;
        int enemyIdx = difficulty2;

        if (!flipped) {
            heroIdx = difficulty2;
            enemyIdx = currentSlot;
        }

        while (pos < length) {
            char ch = result.charAt(pos);
            if (ch == '~') {
                // A '~' must be followed by a code character; one at the very end makes charAt
                // throw StringIndexOutOfBoundsException. The code is the character value minus 48,
                // so '0'..'9' map to 0..9.
                char code = result.charAt(pos + 1);
                int val = (int) code - 48;
                String replacement;

                if (val == 0) {
                    replacement = hints[heroIdx * 3];
                } else if (val == 1) {
                    replacement = hints[enemyIdx * 3];
                } else if (val == 2) {
                    replacement = labelsA[cameraX2];
                } else if (val == 3) {
                    replacement = labelsA[cameraY];
                } else if (val == 8) {
                    // Code 8 names the player with the largest glyphHeights[i * 19] among the ten
                    // of the shown team: entries 0..9 when flipped, 10..19 otherwise. The strict
                    // comparison keeps the first on a tie, and if no value is above 0 the team's
                    // first player is used.
                    int teamIdx = flipped ? 0 : 1;
                    int firstIdx = flipped ? 0 : 10;
                    int bestIdx = firstIdx;
                    short maxTag = 0;

                    for (int i = firstIdx; i < firstIdx + 10; i++) {
                        if (glyphHeights[i * 19 + 0] > maxTag) {
                            bestIdx = i - firstIdx;
                            maxTag = glyphHeights[i * 19 + 0];
                        }
                    }

                    replacement = labelsA[readSlot(mapData2[teamIdx], 12 + bestIdx * 2)];
                } else if (val == 7) {
                    // Code 7 reads a stored slot from saveData at offset 0x60C. Codes 4, 5, 6, 9
                    // and any other character fall through to getDisplayNumber.
                    int stringIndex = readSlot(saveData, 0x60C);
                    replacement = labelsA[stringIndex];
                } else {
                    replacement = "" + getDisplayNumber();
                }

                String str2 = replacement;
                result = result.substring(0, pos) + str2 + result.substring(pos + 2);
                // Stepping back one character after the splice rescans from just before the
                // inserted text, so a '~' inside a replacement is expanded too.
                pos--;
                // Length grows by the replacement length minus the two marker characters, e.g. +3
                // for a five-letter name.
                length += str2.length() - 2;
                if (pos < 0) {
                    pos = 0;
                }
            } else {
                pos++;
            }
        }

        return result;
    }

    private static void handleResultScreen() {
        SoundPlayer.playMusic(selectedIndex, true);
        setPaused(false);
        drawSceneBase();
        drawCounter(-1, 16, 9);
        drawText(null, 16, 10, false);

        if (keyHeld(2105360)) {
            screenId = 5;
            // The mode is saved in savedMode before it is replaced with 64.
            savedMode = gameMode;
            gameMode = 64;

            // True when any of bits 16 to 30 of gridX is set, e.g. 0x10000 but not 0xFFFF; the
            // sign bit alone does not count.
            if ((actors[0].gridX & 0x7FFF0000) != 0) {
                invertDisplay = actors[0].facesLeft;
                drawBox(0, 12);
            }

            finishSetup();
            SoundPlayer.stopAll();
        }
    }
}
