import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen logic and drawing for a fixed 240 by 320 canvas. All state is static, so every instance
 * shares one set of fields.
 */
public final class GameCore
        extends Canvas
        implements Runnable {

    public static final int[] primaryTable;
    public static final int[] secondaryTable;
    public static Graphics graphics;
    public static boolean running;
    public static int gameState;
    public static long lastTickTime;
    public static long frameCount;
    public static Random random;
    public static boolean dialogRequested;
    public static int currentKeys;
    public static int pendingKeys;
    public static int previousKeys;
    public static int releasedKeys;
    public static int keyHoldTime;
    public static int inputX;
    public static int inputY;
    public static int frameCounter;
    public static SpriteSheet currentItem;
    public static int animFrame;
    public static int animTick;
    static int inputCooldown;
    static int activeSlot;
    public static int difficulty;
    public static int bestScore;
    public static int currentSlot;
    public static int difficulty2;
    public static boolean flipped;
    static Image logoImage;
    static int fadeStep;
    static String dialogTitle;
    static boolean paused;
    /**
     * Sub-state of the paused sequence: 0 loads, 1 takes input, 3 leaves.
     */
    static int connectRetries;
    static int dialogColumn;
    /**
     * Current page, an index into cameraPath. It wraps within 0 to followTarget - 1.
     */
    static int downloadBytes;
    static int loadStep;
    static int downloadTotal;
    static int followTarget;
    static int[] cameraPath;
    static int[][] cardTable;
    static String[][] menuLabels;
    static int[][] levelFlags;
    static int[][] menuPositions;
    static int[] menuDelays;
    static int menuCursor;
    /**
     * Row count of the current list page.
     */
    static int menuSelection;
    /**
     * Number of list rows that fit on screen.
     */
    static int menuPage;
    /**
     * First list row shown.
     */
    static int firstVisibleSlot;
    /**
     * Selected list row.
     */
    static int boardSize;
    static String[] labels2;
    static int titleIndex;
    static boolean hasHint;
    /**
     * Bit flags for the corner sprites, set in setupStage.
     */
    static byte keyRepeat;
    static boolean fadeIn;
    static boolean compactLayout;
    static int promptIndex;
    static int panelWidth;
    static int panelHeight;
    static int mouseX;
    static int mouseY;
    static String dialogText;
    static String confirmText;
    static boolean confirmed;
    static String[] hints;
    static int gameMode;
    static boolean canSkip;
    public static int fontWidth;
    public static int fontHeight;
    public static boolean clipText;
    public static int pendingTrack;
    public static String[] textTable;
    public static String[] screenText;
    static byte[] saveData;
    static int keyCode;
    static int menuIndex;
    static int idleCounter;
    static int cursorX;
    static int cursorY;

    /**
     * Per-frame input for the paused sequence. It returns true when not paused or after leaving
     * through state 3, and false while the sequence is still showing. Values of connectRetries
     * other than 0, 1 and 3 do nothing.
     */
    private static boolean handleStateInput() {
        if (!paused) {
            return true;
        }
        switch (connectRetries) {
            case 3: {
                logoImage = null;
                switchScreen(32, 0);
                init();
                return true;
            }
            case 0: {
                // The first call in state 0 only runs setupStage and returns. The image load
                // happens on the next call, which then moves to state 1.
                if (loadStep++ == 0) {
                    setupStage();
                    return false;
                }
                try {
                    if (dialogColumn < 3) {
                        logoImage = Image.createImage("/SP" + dialogColumn + ".png");
                    }
                    if (dialogColumn == 4) {
                        logoImage = Image.createImage("/DEMO.png");
                    }
                } catch (Exception e) {}
                connectRetries = 1;
                loadStep = 0;
                return false;
            }
            case 1: {
                int n = dialogColumn;
                if (isKeyHeld(1048576)) {
                    connectRetries = 3;
                } else if (isKeyHeld(4100)) {
                    if (followTarget > 1) {
                        // This is a post-decrement, so at page 0 the value briefly becomes -1 and
                        // then wraps to the last page, followTarget - 1.
                        if (downloadBytes-- == 0) {
                            downloadBytes = followTarget - 1;
                        }
                        firstVisibleSlot = 0;
                        boardSize = 0;
                        // setupStage must run first because it derives dialogColumn from the new
                        // downloadBytes. Only logo pages (columns 0-2 and 4) go back through state
                        // 0 to load their image.
                        setupStage();
                        if (dialogColumn < 3 || dialogColumn == 4) {
                            connectRetries = 0;
                            logoImage = null;
                            init();
                        }
                    }
                } else if (isKeyHeld(16392)) {
                    if (followTarget > 1) {
                        // This is a post-increment, so leaving the last page wraps back to 0.
                        if (downloadBytes++ == followTarget - 1) {
                            downloadBytes = 0;
                        }
                        firstVisibleSlot = 0;
                        boardSize = 0;
                        setupStage();
                        if (dialogColumn < 3 || dialogColumn == 4) {
                            connectRetries = 0;
                            logoImage = null;
                            init();
                        }
                    }
                } else if (isKeyHeld(65538)) {
                    // Keeps boardSize within 0 to menuSelection - 1. firstVisibleSlot scrolls so
                    // the selected row stays among the menuPage rows shown.
                    if (fadeIn && boardSize < menuSelection - 1) {
                        ++boardSize;
                        if (boardSize - firstVisibleSlot >= menuPage) {
                            ++firstVisibleSlot;
                        }
                    }
                } else if (isKeyHeld(1025)) {
                    if (fadeIn && boardSize > 0) {
                        --boardSize;
                        if (boardSize - firstVisibleSlot < 0) {
                            --firstVisibleSlot;
                        }
                    }
                } else if (isKeyHeld(2105360)) {
                    // n holds dialogColumn from before this call, so a non-list page selects its
                    // labels2 entry. List pages use the row's label instead. A null or empty label
                    // opens no dialog.
                    String string = labels2[n];
                    if (fadeIn) {
                        string = menuLabels[menuCursor][boardSize];
                    }
                    if (string != null && string.length() > 0) {
                        dialogTitle = string;
                        dialogRequested = true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Derives all per-page state from cameraPath[downloadBytes], so downloadBytes must be a valid
     * index. Columns 5, 6 and 7 are list pages using menu rows 0, 1 and 2.
     */
    private static void setupStage() {
        dialogColumn = cameraPath[downloadBytes];
        keyRepeat = 0;
        titleIndex = 0 + dialogColumn;
        boardSize = 0;
        menuSelection = 0;
        firstVisibleSlot = 0;
        fadeIn = false;
        // A label of "DEL" counts as no hint, the same as null or empty.
        hasHint = labels2[dialogColumn] != null && labels2[dialogColumn].length() > 0 && labels2[dialogColumn].compareTo("DEL") != 0;
        fadeStep = 16711680;
        if (dialogColumn == 5) {
            menuCursor = 0;
            fadeIn = true;
        }
        if (dialogColumn == 6) {
            menuCursor = 1;
            fadeIn = true;
        }
        if (dialogColumn == 7) {
            menuCursor = 2;
            fadeIn = true;
            // Column 7 shows the hint even without a label.
            hasHint = true;
        }
        if (fadeIn) {
            menuSelection = menuDelays[menuCursor];
        }
        if (hasHint || fadeIn) {
            // Bit 1 shows the bottom-left corner sprite. Bit 2, always set, shows the bottom-right
            // one.
            keyRepeat |= 1;
        }
        keyRepeat |= 2;
        promptIndex = 9;
        // Compact pages are columns 0-2 and 4, the ones drawn with a logo image.
        compactLayout = dialogColumn < 3 || dialogColumn < 5 && dialogColumn >= 4;
        if (compactLayout) {
            promptIndex = 10;
        }
        if (dialogColumn == 8) {
            // Column 8 starts the hint panel 75 above the bottom. layoutPanel recomputes the
            // position before every draw.
            mouseY = 320 - panelHeight - 75;
        }
    }

    private static void layoutPanel() {
        // The zero-size clip means the text call draws nothing and only leaves the measured size
        // in fontWidth and fontHeight. Its y argument therefore has no visible effect.
        setClipRect(graphics, 0, 0, 0, 0);
        wrapTextLimited(screenText[promptIndex], 120, mouseY + (panelHeight >> 1) - 1, 856080, 220);
        panelWidth = fontWidth + 4;
        panelHeight = fontHeight + 0;
        // The panel is centred on the 240-wide screen.
        mouseX = 120 - panelWidth / 2;
        mouseY = 160 - panelHeight / 2;
        // On non-compact pages the panel sits 10 above the bottom of the 320-high screen, and
        // column 8 sits 135 higher still. Column 4 sits 20 below centre, and columns 0-2 stay
        // centred.
        if (!compactLayout) {
            mouseY = dialogColumn == 8 ? (320 - panelHeight - 10 - 135) : (320 - panelHeight - 10);
        } else if (dialogColumn >= 4) {
            mouseY += 20;
        } else {
            return;
        }
    }

    private static void paintScreen() {
        setClipRect(graphics, 0, 0, 240, 320);
        if (paused) {
            switch (connectRetries) {
                case 0: {
                    drawBox(0, -1, 0, 0, 240, 320);
                    // Progress is drawn as loadStep out of downloadTotal.
                    drawProgress(160, 180, loadStep, downloadTotal);
                    wrapText(textTable[357], 120, 145, 4112);
                    break;
                }
                case 1: {
                    setClipRect(graphics, 0, 0, 240, 320);
                    int n5 = 16777215;
                    int n4 = 201756;
                    int n6 = 35031;
                    // Columns 4 and 3 share the alternate gradient. Column 8 gets both colours as
                    // zero.
                    if (compactLayout && dialogColumn >= 4) {
                        n4 = 16756742;
                        n6 = 16052737;
                    }
                    if (dialogColumn == 3) {
                        n4 = 16756742;
                        n6 = 16052737;
                    }
                    if (dialogColumn == 8) {
                        n6 = 0;
                        n4 = 0;
                    }
                    drawGradient(graphics, 0, 0, 240, 320, n4, n6);
                    drawHudCorners();
                    int n8 = 10;
                    int n = 39;
                    boolean bl = dialogColumn < 3 || dialogColumn >= 4 && dialogColumn < 5;
                    boolean bl4 = dialogColumn <= 7 && dialogColumn >= 3 && dialogColumn != 4;
                    boolean bl5 = true;
                    if (compactLayout) {
                        try {
                            if (logoImage == null) {
                                if (dialogColumn < 3) {
                                    logoImage = Image.createImage("/SP" + dialogColumn + ".png");
                                }
                                if (dialogColumn == 4) {
                                    logoImage = Image.createImage("/DEMO.png");
                                }
                            }
                        } catch (Exception exception) {
                        }
                        n8 = 15;
                        // The title is placed 15 below the logo, and the logo is drawn 15 from the
                        // top.
                        n = 15 + logoImage.getHeight() + 15;
                    } else if (!fadeIn) {
                        n = 160;
                    }
                    if (dialogColumn == 8) {
                        n8 = 25;
                        currentItem.paintSprite(graphics, 0, 225, 305, 0, 0, 0, 0, -1);
                        currentItem.paintSprite(graphics, 1, 120, 15, 0, 0, 0, 0, -1);
                        wrapTextLimited(screenText[8], 120, 48, 856080, 190);
                        bl5 = false;
                    }
                    if (dialogColumn == 3) {
                        if (dialogText != null && dialogText.length() > 0) {
                            wrapTextLimited(dialogText, 120, 230, 856080, 240);
                        }
                        currentItem.paintSprite(graphics, 15, 120, n, 0, 0, 0, 0, -1);
                        n = 153;
                    }
                    if (fadeIn) {
                        // Row height is the larger of 26 and the first row's card sprite height,
                        // plus 8 of spacing (4 on menu row 2).
                        int n3 = 0 + Math.max(26, currentItem.getCellHeight(cardTable[menuCursor][levelFlags[menuCursor][0]]));
                        int n16 = n;
                        if (menuCursor == 2) {
                            n3 += 4;
                        } else {
                            n3 += 8;
                        }
                        int n17 = 320 - n16 - 10;
                        menuPage = menuSelection;
                        // If all rows do not fit between the title and 10 above the bottom, 28 is
                        // held back for the arrows 14 above and below. Example: with the title at
                        // 39 and rows 34 high, 271 is available and 271/34 = 7. A list of 8 then
                        // shows 7 rows, and the block starts at 39 + (271 - 238)/2 + 5 = 60.
                        if (n17 / n3 < menuSelection) {
                            menuPage = (n17 - 28) / n3;
                        }
                        n16 += (n17 - menuPage * n3 >> 1) + 5;
                        int n18 = 0;
                        if (menuPage < menuSelection) {
                            if (boardSize > 0) {
                                drawArrow(graphics, 120, n16 - 14 + n18, 16, 65535, true, false);
                            }
                            if (boardSize < menuSelection - 1) {
                                drawArrow(graphics, 120, n16 + menuPage * n3 + 14 + n18, 16, 65535, true, true);
                            }
                        }
                        // n19 is the centre of the first visible row. n16 moves to the selected
                        // row for the box drawn after the loop.
                        int n19 = n16 + (n3 >> 1);
                        int n20 = boardSize - firstVisibleSlot;
                        int n21 = n3;
                        n16 += n3 * n20;
                        for (int slot = firstVisibleSlot; slot < firstVisibleSlot + menuPage; ++slot) {
                            int item = levelFlags[menuCursor][slot];
                            currentItem.paintSprite(graphics, cardTable[menuCursor][item], 27, n19, 0, 0, 0, 0, -1);
                            if (menuCursor == 2 && item == 4) {
                                String string = textTable[menuPositions[menuCursor][item]];
                                // placeholder replaced by the confirm text
                                String string2 = "OPER";
                                int index;
                                if ((index = string.indexOf(string2)) >= 0) {
                                    clipText = false;
                                    // This measuring pass, with clipping off at 0,0, sets
                                    // fontHeight for the real draw below, which centres the text
                                    // on the row. The width limit is the 192-wide box less the
                                    // icon and gaps.
                                    wrapTextLimited(string.substring(0, index) + confirmText + string.substring(index + string2.length()), 0, 0, 856064, 192 - currentItem.getCellWidth(cardTable[menuCursor][item]) - 4 - 2);
                                    clipText = true;
                                    int n9 = 0;
                                    if (dialogColumn == 7 || (dialogColumn == 5 || dialogColumn == 6) && item == 4) {
                                        n9 = 3;
                                    }
                                    wrapTextLimited(string.substring(0, index) + confirmText + string.substring(index + string2.length()), 27 + currentItem.getCellWidth(cardTable[menuCursor][item]) + 2, n19 - (fontHeight >> 1) + 2, 4096 + n9 + 851968, 192 - currentItem.getCellWidth(cardTable[menuCursor][item]) - 4 - 2);
                                }
                            } else {
                                clipText = false;
                                wrapTextLimited(screenText[menuPositions[menuCursor][item]], 0, 0, 856064, 192 - currentItem.getCellWidth(cardTable[menuCursor][item]) - 4 - 2 - 0);
                                clipText = true;
                                int n12 = 0;
                                if (dialogColumn == 7 || (dialogColumn == 5 || dialogColumn == 6) && item == 4) {
                                    n12 = 3;
                                }
                                wrapTextLimited(screenText[menuPositions[menuCursor][item]], 27 + currentItem.getCellWidth(cardTable[menuCursor][item]) + 2, n19 - (fontHeight >> 1) + 2, 4096 + n12 + 851968, 192 - currentItem.getCellWidth(cardTable[menuCursor][item]) - 4 - 2 - 0);
                            }
                            n19 += n3;
                        }
                        // The selection box is drawn after the rows so it lies on top of them.
                        drawBox(-1, n5, 24, n16, 192, n21);
                    }
                    if (bl) {
                        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the logo is centred on
                        // x 120.
                        graphics.drawImage(logoImage, 120, n8 + 0, 17);
                    }
                    if (bl4) {
                        currentItem.paintSprite(graphics, 9, 120, 5, 0, 0, 0, 0, -1);
                    }
                    if (bl5) {
                        int n10 = 0;
                        if (dialogColumn == 5 || dialogColumn == 6 || dialogColumn == 7) {
                            n10 = 3;
                        }
                        wrapTextLimited(screenText[titleIndex], 120, n, 4112 + n10 + 786432, 230);
                    }
                    if (compactLayout && dialogColumn >= 4) {
                        clipText = false;
                        // This is a measuring pass. If it returns 1, the text is drawn 6 lower.
                        int n2 = wrapTextLimited(screenText[44], 150, 102, 790544, 230);
                        clipText = true;
                        if (n2 == 1) {
                            wrapTextLimited(screenText[44], 150, 108, 790544, 230);
                        } else {
                            wrapTextLimited(screenText[44], 150, 102, 790544, 230);
                        }
                    }
                    // The hint panel blinks: it is drawn only while lastTickTime % 1000 is above
                    // 500.
                    if (lastTickTime % 1000L > 500L) {
                        drawHighlight();
                    }
                    if (followTarget > 1) {
                        // Both side sprites use the same frame, taken from frameCount looped over
                        // the length of animation 0, so they move together. They are shown only
                        // when there is more than one page.
                        int n2 = (int)(frameCount % currentItem.getTotalDuration(0));
                        int n3 = currentItem.findFrameAt(0, n2);
                        currentItem.paintFrame(graphics, 0, n3, 0, 160, 0, 0, 0, 0, -1);
                        currentItem.paintFrame(graphics, 1, n3, 240, 160, 0, 0, 0, 0, -1);
                    }
                }
            }
        }
    }

    /**
     * Draws a white triangle, then one in the given colour inset one pixel at the tip and two at
     * the base corners, leaving a white edge. bl picks vertical. bl2 flips the direction: a
     * vertical arrow then points down, a horizontal one points left.
     */
    private static void drawArrow(Graphics g, int x, int y, int n3, int color, boolean bl, boolean bl2) {
        int n7 = bl2 ? -1 : 1;
        // An even size is made odd so the tip sits on a centre pixel. A size of 16 becomes 15,
        // with a half-width of 7.
        if ((n3 & 1) == 0) {
            --n3;
        }
        g.setColor(16777215);
        int n8 = n3 >> 1;
        if (bl) {
            g.fillTriangle(x, y, x - n8, y + n7 * n8, x + n8, y + n7 * n8);
        } else {
            g.fillTriangle(x, y, x - n7 * n8, y - n8, x - n7 * n8, y + n8);
        }
        g.setColor(color);
        // inner triangle in the given color
        if (bl) {
            g.fillTriangle(x, y + n7, x - n8 + 2, y + n7 * n8 - n7, x + n8 - 2, y + n7 * n8 - n7);
        } else {
            g.fillTriangle(x - n7, y, x - n7 * n8 + n7, y - n8 + 2, x - n7 * n8 + n7, y + n8 - 2);
        }
    }

    private static void drawHighlight() {
        if (hasHint) {
            layoutPanel();
            drawBox(fadeStep, -1, mouseX, mouseY + 0, panelWidth, panelHeight);
            // The text is vertically centred in the panel, plus 2.
            wrapTextLimited(screenText[promptIndex], 120, mouseY + 0 + (panelHeight >> 1) - (fontHeight >> 1) + 2, 856080, 220);
        }
    }

    private static void drawHudCorners() {
        if ((keyRepeat & 1) != 0) {
            currentItem.paintSprite(graphics, 2, 2, 320 - currentItem.getCellHeight(2) - 2, 0, 0, 0, 0, -1);
        }
        if ((keyRepeat & 2) != 0) {
            currentItem.paintSprite(graphics, 4, 240 - currentItem.getCellWidth(4) - 2, 320 - currentItem.getCellHeight(4) - 2, 0, 0, 0, 0, -1);
        }
    }

    private static void drawBackground() {
        // Track 5 is loaded only on screens 32 and 33. pendingTrack stays set, so the load is
        // retried on each call until SoundPlayer reports it as current.
        if (pendingTrack == 5 && (keyCode == 32 || keyCode == 33)) {
            SoundPlayer.loadTrack(pendingTrack, false);
            if (SoundPlayer.currentTrack == pendingTrack) {
                pendingTrack = -1;
            }
        }
        // n is -1 unless paused, so when the paused-only item 4 is absent, items 5 to 8 shift down
        // to 4 to 7.
        int n = -1;
        int n2;
        if (paused) {
            n = 0;
            n2 = 32;
        } else {
            n2 = 33;
        }
        showPanel(n2, true);
        if (keyCode != 32) {
            showPanel(keyCode, true);
            drawHeader(-1, -1, 32, 2);
        } else if (saveData[11] == 1 && paused) {
            clipText = false;
            drawOption(null, 32, 21, false);
            clipText = true;
            drawAnimFrame(15, 5, frameCount, cursorX + fontWidth + 5, cursorY + 0, 0, 0);
        }
        if (isKeyHeld(2105360)) {
            // On screen 4, select sets running to false only when the 2097152 mask is held too.
            // Otherwise it is ignored.
            if (keyCode == 4) {
                if (isKeyHeld(2097152)) {
                    running = false;
                }
                return;
            }
            SoundPlayer.stopAll();
            SoundPlayer.playTrack(11);
            if (menuIndex == 0) {
                gameMode = 2;
                copyHeader(0);
                difficulty = saveData[0];
                bestScore = saveData[12];
                currentSlot = Utils.randomInRange(0, 30);
                difficulty2 = Utils.randomInRange(0, 30);
                switchScreen(saveData[7] == 0 ? 21 : 30, 0);
            } else if (menuIndex == 1) {
                menuIndex = 0;
                gameMode = 1;
                gameState = 17;
                currentSlot = 0;
                difficulty2 = 1;
                confirmed = true;
                copyHeader(0);
                difficulty = saveData[0];
                bestScore = saveData[12];
            } else if (menuIndex == 2) {
                gameMode = 4;
                gameState = 6;
                if (saveData[40] < 30) {
                    activeSlot = 0;
                } else {
                    activeSlot = 2;
                    currentSlot = 0;
                    resetGameData(false);
                    saveSettings(true);
                }
                menuIndex = 0;
                copyHeader(1);
                difficulty = saveData[1];
                bestScore = saveData[13];
            } else if (menuIndex == 3) {
                canSkip = false;
                switchScreen(14, 0);
            } else if (menuIndex == 4 && paused) {
                resetGameState();
                // The flag is cleared and saved only if it was set.
                if (saveData[11] == 1) {
                    saveData[11] = 0;
                    saveSettings(true);
                }
            } else if (menuIndex == 5 + n + 0) {
                switchScreen(35, 0);
            } else if (menuIndex == 6 + n + 0) {
                switchScreen(24, 0);
            } else if (menuIndex == 7 + n + 0) {
                switchScreen(0, 0);
            } else if (menuIndex == 8 + n + 0) {
                switchScreen(4, 8 + n + 0);
                idleCounter = 10;
            }
            // Every select path ends here, with flipped set and the cooldown cleared.
            flipped = true;
            inputCooldown = 0;
            return;
        }
        if (isKeyHeld(1048576)) {
            if (keyCode == 4) {
                switchScreen(32, 0);
            }
            return;
        }
        // On screen 32 this mask clears idleCounter and cancels the dialog.
        if (keyCode == 32 && isKeyHeld(66563)) {
            idleCounter = 0;
            cancelDialog();
            return;
        }
    }

    private static void updateTeamMenu() {
        int n;
        // The entry count is 30 plus saveData[21], capped at 38. Both selectors wrap modulo this
        // count.
        if ((n = 30 + saveData[21]) > 38) {
            n = 38;
        }
        showPanel(19, true);
        drawCounter(-1, 19, 8);
        drawCounter(-1, 19, 10);
        drawOption(confirmed ? null : textTable[129], 19, 9, false);
        drawOption(hints[currentSlot * 3], 19, 27, false);
        for (int i = 0; i < 7; ++i) {
            drawCounter(-1, 19, 28 + i);
            drawIcon(getTeamRecord(currentSlot)[12 + i], 19, 35 + i, 1);
            drawOption("" + getTeamRecord(currentSlot)[12 + i], 19, 77 + i, false);
            if (i >= 5) continue;
            // Five numbers are shown centred on the selection, at offsets -2 to +2. Adding n keeps
            // the modulo non-negative. With n at 30 and slot 0 they read 28, 29, 0, 1, 2.
            drawNumber((currentSlot - 2 + i + n) % n, 19, 16 + i, false);
        }
        if (confirmed) {
            drawHeader(-1, -1, 19, 71);
            drawHeader(-1, -1, 19, 72);
        }
        for (int i = 0; i < 5; ++i) {
            drawNumber((difficulty2 - 2 + i + n) % n, 19, 22 + i, false);
        }
        drawOption(hints[difficulty2 * 3], 19, 70, false);
        for (int i = 0; i < 7; ++i) {
            drawCounter(-1, 19, 49 + i);
            drawCounter(getTeamRecord(difficulty2)[12 + i], 19, (confirmed ? 63 : 56) + i);
            drawOption("" + getTeamRecord(difficulty2)[12 + i], 19, 84 + i, false);
        }
        if (!confirmed) {
            drawHeader(-1, -1, 19, 73);
            drawHeader(-1, -1, 19, 74);
        }
        // confirmed picks the side being edited: true edits currentSlot, false edits difficulty2.
        // Select moves from the first side to the second, and from the second it leaves to screen
        // 17.
        if (isKeyHeld(2105360)) {
            if (confirmed) {
                confirmed = false;
            } else {
                switchScreen(17, 0);
            }
            SoundPlayer.playTrack(11);
        } else {
            if (isKeyHeld(66563)) {
                confirmed = !confirmed;
                return;
            }
            // Steps once on a press, then every third frame while held.
            if (isKeyHeld(16392) || isHeld(16392) && frameCounter > 0 && frameCounter % 3 == 0) {
                if (confirmed) {
                    currentSlot = (currentSlot + 1) % n;
                } else {
                    difficulty2 = (difficulty2 + 1) % n;
                }
                return;
            }
            if (isKeyHeld(4100) || isHeld(4100) && frameCounter > 0 && frameCounter % 3 == 0) {
                if (confirmed) {
                    currentSlot = (currentSlot - 1 + n) % n;
                } else {
                    difficulty2 = (difficulty2 - 1 + n) % n;
                }
                return;
            }
            // Only select and back reach clearInput; every other branch returns first.
            if (!isKeyHeld(1048576)) {
                return;
            }
            if (confirmed) {
                switchScreen(32, 0);
            } else {
                confirmed = true;
            }
        }
        clearInput();
    }

    private static void updateOptionsMenu() {
        showPanel(17, true);
        drawOption(textTable[55 + difficulty], 17, 17, false);
        drawOption(saveData[2] == 1 ? null : textTable[53], 17, 18, false);
        drawOption(textTable[58 + bestScore], 17, 19, false);
        drawOption(flipped ? null : textTable[170], 17, 30, false);
        drawHeader(-1, -1, 17, 21 + menuIndex * 2);
        drawHeader(-1, -1, 17, 21 + menuIndex * 2 + 1);
        setClipRect(graphics, 0, 0, 240, 320);
        // Splits the shown value into tens and units. Values of 30 or more fold to 1 with units
        // plus 10, so 30 gives 1 and 10, while 25 gives 2 and 5.
        animFrame = (flipped ? currentSlot : difficulty2) / 10;
        animTick = (flipped ? currentSlot : difficulty2) % 10;
        if (animFrame >= 3) {
            animFrame = 1;
            animTick += 10;
        }
        if (isKeyHeld(2097152)) {
            // Only difficulty and bestScore are copied back. saveData[2] is edited in place, so
            // the same save keeps it.
            saveData[0] = (byte)difficulty;
            saveData[12] = (byte)bestScore;
            saveSettings(true);
            switchScreen(saveData[8] == 0 ? 21 : 30, 0);
            SoundPlayer.playTrack(11);
        } else if (isHeld(4100)) {
            if (menuIndex == 0) {
                // Adding the count before the modulo keeps the result in range, so difficulty 0
                // steps back to 2.
                difficulty = (difficulty - 1 + 3) % 3;
            } else if (menuIndex == 1) {
                saveData[2] = (byte)(saveData[2] == 1 ? 0 : 1);
            } else if (menuIndex == 2) {
                bestScore = (bestScore - 1 + 4) % 4;
            } else if (menuIndex == 3) {
                flipped = !flipped;
            }
        } else if (isHeld(24600)) {
            if (menuIndex == 0) {
                difficulty = (difficulty + 1) % 3;
            } else if (menuIndex == 1) {
                saveData[2] = (byte)(saveData[2] == 1 ? 0 : 1);
            } else if (menuIndex == 2) {
                bestScore = (bestScore + 1) % 4;
            } else if (menuIndex == 3) {
                flipped = !flipped;
            } else if (menuIndex == 4 && isKeyHeld(8208)) {
                saveData[0] = (byte)difficulty;
                saveData[12] = (byte)bestScore;
                saveSettings(true);
                switchScreen(11, 0);
            }
        } else if (isKeyHeld(1048576)) {
            saveData[0] = (byte)difficulty;
            saveData[12] = (byte)bestScore;
            saveSettings(true);
            // Back also saves, then sets gameState 17 directly without calling switchScreen.
            gameState = 17;
        } else {
            cancelDialog();
        }
        // Input is cleared only if something was pending.
        if (pendingKeys != 0) {
            clearInput();
        }
    }

}
