import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that draws the game screens; the popup logic below works on the static save buffer and
 * draw state.
 */
public final class GameCore extends Canvas implements Runnable {
    public static final int[] primaryTable;
    public static final int[] secondaryTable;
    public static GloftKBPB midlet;
    public static Graphics graphics;
    public static boolean enabled;
    public static int gameState;
    public static long frameTime;
    public static int counter;
    public static SpriteSheet[] sprites;
    public static SpriteSheet activeSprite;
    public static int auxState;
    static int subState;
    public static int playerTeam;
    public static int opponentTeam;
    public static boolean playerIsHome;
    static int tempValue;
    static int tempIndex;
    static byte[][] teamData;
    static byte[][][] playerData;
    static String[] playerNames;
    static String[] teamNames;
    static int matchMode;
    static boolean matchPending;
    public static int textWidth;
    public static boolean drawTextEnabled;
    public static String[] textTable;
    static int[][][] popupPages;
    static int popupY;
    static int popupDirection;
    static int bannerDirection;
    static int bannerY;
    static int popupPage;
    static int popupScroll;
    static int bannerOffset;
    static int popupTimer;
    /**
     * Save buffer read at fixed offsets: 40 is the player's team, 46 the round counter, 1558 the
     * bracket pair count and 1560 the sixteen bracket slots.
     */
    static byte[] saveData;
    /**
     * Indexed by saveData[41]. When saveData[46] equals half an entry, it is the round where teams
     * 30 and 31 meet.
     */
    static final int[] levelSizes;
    static int pendingPopup;

    /**
     * Draws one frame of popup `popup` and handles its keys. That covers its slide, title, body
     * and, for popup 0, the pairing banner. Returns false once the popup has slid fully down to y
     * 260, and true while it is shown or moving. popupDirection -1 slides up, 1 slides down and 0
     * means at rest.
     */
    private static boolean updatePopup(int popup) {
        int nextY;
        // slide the popup in (-1) or out (1)
        if (popupDirection == -1) {
            if (popupY <= popupPages[popup][0][0]) {
                popupDirection = 0;
            } else {
                // Moves 30 px per frame toward the resting y in popupPages[popup][0][0] and clamps
                // onto it. From 260 to a rest of 80 takes six frames.
                popupY -= 30;
                if (popupY < popupPages[popup][0][0]) {
                    popupY = popupPages[popup][0][0];
                    popupDirection = 0;
                }
                nextY = popupY;
                // While sliding, the body is pinned 25 px below the popup top, under the title
                // bar. At rest only the scroll keys change it.
                popupScroll = nextY + 25;
            }
        } else if (popupDirection == 1) {
            if (popup == 0) {
                // Closing popup 0 also retracts the pairing banner.
                bannerDirection = -1;
            }
            popupY += 30;
            nextY = popupY;
            popupScroll = nextY + 25;
        }
        if (popup == 0) {
            // banner with the next pairing
            bannerY += 30 * bannerDirection;
            int limit;
            // The banner moves 30 px per frame and clamps at 52 when shown or -60 when hidden.
            // From -60 it reaches 52 in four frames (-30, 0, 30, 60 clamped to 52).
            if (bannerDirection == 1) {
                if (bannerY >= 52) {
                    bannerDirection = 0;
                    limit = 52;
                    bannerY = limit;
                }
            } else if (bannerDirection == -1 && bannerY <= -60) {
                bannerDirection = 0;
                limit = -60;
                bannerY = limit;
            }
            // Outside the round where teams 30 and 31 meet, the player's own pairing is shown.
            // That round draws 30 against 31 in the else branch.
            if (saveData[46] != levelSizes[saveData[41]] / 2) {
                // A non-zero saveData[1558] is the number of bracket pairs. Zero means the fixture
                // table at 1158 is used instead.
                if (saveData[1558] != 0) {
                    int slot = 0;
                    // Finds the player's team among the sixteen slots at 1560. If it is absent,
                    // slot stays 0.
                    for (int index = 0; index < 16; index++) {
                        if (saveData[1560 + index] == saveData[40]) {
                            slot = index;
                            break;
                        }
                    }
                    byte[] source;
                    int opponentIndex;
                    // A pair holds two adjacent slots, even then odd, so the opponent sits in the
                    // other slot. Slot 5 reads its opponent from 1564 and slot 4 from 1565.
                    if (slot % 2 == 0) {
                        source = saveData;
                        opponentIndex = 1560 + slot + 1;
                    } else {
                        source = saveData;
                        opponentIndex = 1560 + slot - 1;
                    }
                    byte opponent = source[opponentIndex];
                    int open = 1;
                    // open drops to 0 when either byte at 1576 for the player's pair equals
                    // currentStage(). The banner is then not drawn.
                    if (saveData[1558] > 0) {
                        int stage = currentStage();
                        for (int pair = 0; pair < saveData[1558]; pair++) {
                            if ((saveData[1560 + pair * 2] == saveData[40] || saveData[1560 + pair * 2 + 1] == saveData[40])
                                    && (saveData[1576 + pair * 2] == stage || saveData[1576 + pair * 2 + 1] == stage)) {
                                open = 0;
                                break;
                            }
                        }
                    }
                    // Nothing is drawn when the opponent byte is 30.
                    if (opponent != 30 && open == 1) {
                        byte homeTeam = saveData[40];
                        // Bit 0 of saveData[1559] belongs to even slots and bit 1 to odd ones.
                        // When the tested bit is clear, the opponent is home.
                        if (slot % 2 == 0 ? !testBit(saveData[1559], 0) : !testBit(saveData[1559], 1)) {
                            homeTeam = opponent;
                        }
                        int offsetX = 0;
                        sprites[20].render(graphics, 4, 120, bannerY, 0, 0, 0, 0, -1);
                        // The home team is always drawn on the left at x 82 and the away team on
                        // the right at x 132.
                        sprites[15].render(graphics, saveData[40], homeTeam == saveData[40] ? 82 : 132, bannerY + bannerOffset, 0, 0, 0, 0, -1);
                        sprites[15].render(graphics, opponent, homeTeam == saveData[40] ? 132 : 82, bannerY + bannerOffset, 0, 0, 0, 0, -1);
                        drawString("-", 120, bannerY + bannerOffset + 6, 16);
                    }
                } else {
                    int opponent;
                    // A fixture byte packs the opponent in its low six bits and a home flag in
                    // 0x40. When the flag is clear, the opponent is home.
                    if ((opponent = saveData[1158 + saveData[40]] & 0x3f) != 30) {
                        int homeTeam = saveData[40];
                        if ((saveData[1158 + saveData[40]] & 0x40) == 0) {
                            homeTeam = opponent;
                        }
                        int offsetX = 0;
                        int offsetY = 0;
                        sprites[20].render(graphics, 4, 120, bannerY, 0, 0, 0, 0, -1);
                        sprites[15].render(graphics, saveData[40], homeTeam == saveData[40] ? 82 : 132, bannerY + bannerOffset, 0, 0, 0, 0, -1);
                        sprites[15].render(graphics, opponent, homeTeam == saveData[40] ? 132 : 82, bannerY + bannerOffset, 0, 0, 0, 0, -1);
                        drawString("-", 120, bannerY + bannerOffset + 6, 16);
                    }
                }
            } else {
                int offsetX = 0;
                int offsetY = 0;
                sprites[20].render(graphics, 4, 120, bannerY, 0, 0, 0, 0, -1);
                SpriteSheet sheet;
                Graphics target;
                int frame;
                // A player whose team is below 15 sees team 30 on the left and 31 on the right;
                // otherwise the order flips.
                if (saveData[40] < 15) {
                    sprites[15].render(graphics, 30, 82, bannerY + bannerOffset, 0, 0, 0, 0, -1);
                    sheet = sprites[15];
                    target = graphics;
                    frame = 31;
                } else {
                    sprites[15].render(graphics, 31, 82, bannerY + bannerOffset, 0, 0, 0, 0, -1);
                    sheet = sprites[15];
                    target = graphics;
                    frame = 30;
                }
                sheet.render(target, frame, 132, bannerY + bannerOffset, 0, 0, 0, 0, -1);
                drawString("-", 120, bannerY + bannerOffset + 6, 16);
            }
        }
        // Once the popup has slid down to 260 it stops and reports false. Pending popups 10 and 11
        // are cleared so they are not reopened.
        if (popupY >= 260) {
            popupY = 260;
            popupDirection = 0;
            if (pendingPopup == 10 || pendingPopup == 11) {
                pendingPopup = 0;
            }
            return false;
        }
        // Keeps drawing inside the popup, from its current top down to y 260.
        setClipRect(graphics, 0, popupY, 240, 260 - popupY);
        sprites[15].render(graphics, 41, 120, popupY, 0, 0, 0, 0, -1);
        // Popups 0, 6, 7, 10 and 11 always show page 0's title. For 0, 10 and 11, popupPage holds
        // the selected choice rather than a page.
        if (popup != 0 && popup != 6 && popup != 7 && popup != 10 && popup != 11) {
            drawString(textTable[popupPages[popup][popupPage][3]], 30, popupY + 5, 4097);
        } else {
            drawString(textTable[popupPages[popup][0][3]], 30, popupY + 5, 4097);
        }
        int qualified = 0;
        // The body is clipped below the 25 px title bar and above y 255.
        setClipRect(graphics, 0, popupY + 25, 240, 255 - popupY - 25);
        if (popup != 10 && popup != 11) {
            if (popup != 8 && popup != 9) {
                if (popup == 7) {
                    if (saveData[1663] == 16) {
                        drawWrappedText(textTable[326], 120, popupScroll + 5, 856081, 160);
                    } else if (saveData[1663] == 32) {
                        drawWrappedText(getText(318), 120, popupScroll + 5, 856081, 160);
                    } else {
                        drawString(textTable[271], 120, popupScroll + 5, 4113);
                    }
                } else if (popup == 6) {
                    // Scans ranks 0 to 7 for a team below 15 and 15 to 22 otherwise. With
                    // saveData[42] at 0, only the first entry of either group (1518 or 1533)
                    // qualifies.
                    for (int rank = saveData[40] < 15 ? 0 : 15; rank < (saveData[40] < 15 ? 8 : 23); rank++) {
                        if (saveData[1518 + rank] == saveData[40] && saveData[42] == 1
                                || saveData[42] == 0 && (saveData[1518] == saveData[40] || saveData[1533] == saveData[40])) {
                            qualified = 1;
                        }
                    }
                    if (qualified != 0) {
                        drawWrappedText(textTable[317], 120, popupScroll, 856081, 160);
                    } else {
                        drawWrappedText(getText(325), 120, popupScroll, 856081, 160);
                    }
                } else if (popup == 12) {
                    if (saveData[44] == 1) {
                        sprites[15].render(graphics, saveData[40], 120 - sprites[15].frameWidth(saveData[40]) / 2, popupScroll, 0, 0, 0, 0, -1);
                        drawWrappedText(textTable[386], 120, popupScroll + 30, 856081, 160);
                    } else {
                        drawWrappedText(textTable[387], 120, popupScroll + 15, 856081, 160);
                    }
                } else if (popup == 13) {
                    if (saveData[44] == 1) {
                        drawWrappedText(textTable[388], 120, popupScroll, 856081, 160);
                    } else {
                        drawWrappedText(new StringBuffer().append(textTable[389]).append(teamNames[saveData[45] * 3 + 2]).append("|0!").toString(), 120,
                                popupScroll, 856081, 160);
                    }
                } else if (popup == 0) {
                    int open = 1;
                    if (saveData[1558] > 0) {
                        int stage = currentStage();
                        for (int pair = 0; pair < saveData[1558]; pair++) {
                            if ((saveData[1560 + pair * 2] == saveData[40] || saveData[1560 + pair * 2 + 1] == saveData[40])
                                    && (saveData[1576 + pair * 2] == stage || saveData[1576 + pair * 2 + 1] == stage)) {
                                open = 0;
                                break;
                            }
                        }
                    }
                    // Widened 5 px up and 2 px down so the 15 px highlight box, which starts 3 px
                    // above the text, is not cut off.
                    setClipRect(graphics, 0, popupY + 25 - 5, 240, 255 - popupY - 25 + 7);
                    // The two-choice prompt appears only when a match can be played:
                    // canPlayMatch() decides for league rounds and open for bracket rounds.
                    if (saveData[1558] == 0 && canPlayMatch() || saveData[1558] > 0 && open != 0) {
                        if (popupPage == 0) {
                            // With drawTextEnabled off, drawString only sets textWidth for the
                            // highlight box. The box is filled before the visible pass so the text
                            // lands on top of it.
                            drawTextEnabled = false;
                            drawString(textTable[273], 30, popupScroll - 0, 4097);
                            drawTextEnabled = true;
                            graphics.setColor(16711680);
                            graphics.fillRect(27, popupScroll - 3 - 0 + 0, textWidth + 6, 15);
                            drawString(textTable[273], 30, popupScroll - 0, 4097);
                            drawString(textTable[69], 210, popupScroll - 0, 4128);
                        } else {
                            // Same measure, fill and draw sequence for the right-hand choice,
                            // right-aligned at x 210.
                            drawTextEnabled = false;
                            drawString(textTable[69], 210, popupScroll - 0, 4129);
                            drawTextEnabled = true;
                            graphics.setColor(16711680);
                            graphics.fillRect(210 - textWidth - 3 + 0, popupScroll - 3 - 0 + 0, textWidth + 6, 15);
                            drawString(textTable[69], 210, popupScroll - 0, 4129);
                            drawString(textTable[273], 30, popupScroll - 0, 4096);
                        }
                    } else {
                        // When no match can be played, only one option is shown and popupPage is
                        // forced to 1. Confirming then always takes the page-1 branch below.
                        popupPage = 1;
                        drawTextEnabled = false;
                        drawString(textTable[63], 120, popupScroll - 0, 4113);
                        drawTextEnabled = true;
                        fillBox(16711680, -1, 120 - textWidth / 2 - 3, popupScroll - 3 - 0, textWidth + 6, 15);
                        drawString(textTable[63], 120, popupScroll - 0, 4113);
                    }
                    if (saveData[1558] == 0) {
                        if (saveData[46] != levelSizes[saveData[41]] / 2) {
                            int opponent;
                            if ((opponent = saveData[1158 + saveData[40]] & 0x3f) != 30) {
                                int homeTeam = saveData[40];
                                if ((saveData[1158 + saveData[40]] & 0x40) == 0) {
                                    homeTeam = opponent;
                                }
                                setClipRect(graphics, 0, 0, 240, 320);
                                // These draw outside the popup, so the clip is first reset to the
                                // full 240x320 screen.
                                drawAnimation(15, 4, frameTime, teamAnimPositions[homeTeam * 2] + 0, teamAnimPositions[homeTeam * 2 + 1] + 0, 0, 0);
                                drawLabel(null, 31, 17, false);
                                // Team names sit at index team * 3 + 2. The home name goes to
                                // label 18 and the away name to 19.
                                drawLabel(teamNames[(homeTeam == saveData[40] ? (int) saveData[40] : opponent) * 3 + 2], 31, 18, false);
                                drawLabel(teamNames[(homeTeam == saveData[40] ? opponent : (int) saveData[40]) * 3 + 2], 31, 19, false);
                            }
                        } else {
                            drawLabel(null, 31, 17, false);
                            String[] names;
                            int nameIndex;
                            if (saveData[40] < 15) {
                                names = teamNames;
                                nameIndex = 90;
                            } else {
                                names = teamNames;
                                nameIndex = 93;
                            }
                            drawLabel(names[nameIndex], 31, 18, false);
                            String[] otherNames;
                            int otherIndex;
                            if (saveData[40] < 15) {
                                otherNames = teamNames;
                                otherIndex = 93;
                            } else {
                                otherNames = teamNames;
                                otherIndex = 90;
                            }
                            drawLabel(otherNames[otherIndex], 31, 19, false);
                        }
                    } else if (open != 0) {
                        int slot = 0;
                        for (int index = 0; index < 16; index++) {
                            if (saveData[1560 + index] == saveData[40]) {
                                slot = index;
                                break;
                            }
                        }
                        byte[] source;
                        int opponentIndex;
                        if (slot % 2 == 0) {
                            source = saveData;
                            opponentIndex = 1560 + slot + 1;
                        } else {
                            source = saveData;
                            opponentIndex = 1560 + slot - 1;
                        }
                        byte opponent;
                        if ((opponent = source[opponentIndex]) != 30) {
                            byte homeTeam = saveData[40];
                            if (slot % 2 == 0 ? !testBit(saveData[1559], 0) : !testBit(saveData[1559], 1)) {
                                homeTeam = opponent;
                            }
                            setClipRect(graphics, 0, 0, 240, 320);
                            drawAnimation(15, 4, frameTime, teamAnimPositions[homeTeam * 2] + 0, teamAnimPositions[homeTeam * 2 + 1] + 0, 0, 0);
                            drawLabel(null, 31, 17, false);
                            drawLabel(teamNames[(homeTeam == saveData[40] ? saveData[40] : opponent) * 3 + 2], 31, 18, false);
                            drawLabel(teamNames[(homeTeam == saveData[40] ? opponent : saveData[40]) * 3 + 2], 31, 19, false);
                        }
                    }
                } else if (popup != 1 && popup != 2) {
                    if (popup == 3) {
                        // The 2 px bar at x 185 divides the two right-hand columns, whose headers
                        // sit either side of it.
                        fillBox(0, -1, 185, popupY + 25, 2, 260 - popupY - 25);
                        setClipRect(graphics, 0, popupY + 25, 240, 260 - popupY - 25);
                        drawString(textTable[404], 180, popupY + 25, 32);
                        drawString(textTable[405], 192, popupY + 25, 0);
                        setClipRect(graphics, 0, popupY + 25 + 20, 240, 260 - popupY - 25 - 20);
                        int rowY = popupScroll + 20;
                        // Five rows per page, read from 1488 + popupPage * 5. Each row is 44 px
                        // tall.
                        for (int row = 0; row < 5; row++) {
                            // Rows outside the visible band are skipped. The 55 px margin keeps a
                            // row that is partly scrolled under the title still drawn.
                            if (rowY > popupY + 25 - 55 && rowY < 255) {
                                // Pads the rank to two digits, "01" to "09", then "10".
                                drawString(new StringBuffer().append(row < 9 ? "0" : "").append(row + 1).toString(), 28, rowY + 22,
                                        0);
                                sprites[15].render(graphics, saveData[1488 + popupPage * 5 + row], 55, rowY, 0, 0, 0, 0, -1);
                                // The style gains 1 when the row is the player's team.
                                drawString(teamNames[saveData[1488 + popupPage * 5 + row] * 3 + 2], 55, rowY + 27 + 0,
                                        4096 + (saveData[1488 + popupPage * 5 + row] == saveData[40] ? 1 : 0));
                                drawString(new StringBuffer().append("").append(teamTotal(saveData[1488 + popupPage * 5 + row], 0, 30)).toString(),
                                        180, rowY + 27 + 0, 4129);
                                drawString(new StringBuffer().append("").append(teamValue(saveData[1488 + popupPage * 5 + row])).toString(), 192,
                                        rowY + 27 + 0, 4096);
                            }
                            rowY += 44;
                        }
                    } else if (popup == 4) {
                        // Fifteen teams per page, so page 1 reads from 1533.
                        int groupOffset = popupPage * 15;
                        fillBox(0, -1, 185, popupY + 25, 2, 260 - popupY - 25);
                        setClipRect(graphics, 0, popupY + 25, 240, 260 - popupY - 25);
                        drawString(textTable[404], 180, popupY + 25, 32);
                        drawString(textTable[405], 192, popupY + 25, 0);
                        setClipRect(graphics, 0, popupY + 25 + 20, 240, 260 - popupY - 25 - 20);
                        int rowY = popupScroll + 20;
                        for (int row = 0; row < 15; row++) {
                            if (rowY > popupY + 25 - 55 && rowY < 255) {
                                drawString(new StringBuffer().append(row < 9 ? "0" : "").append(row + 1).toString(), 28,
                                        rowY + 22 + 0, 0);
                                sprites[15].render(graphics, saveData[1518 + groupOffset + row], 55, rowY, 0, 0, 0, 0, -1);
                                drawString(teamNames[saveData[1518 + groupOffset + row] * 3 + 2], 55, rowY + 27 + 0,
                                        4096 + (saveData[1518 + groupOffset + row] == saveData[40] ? 1 : 0));
                                drawString(new StringBuffer().append("").append(teamTotal(saveData[1518 + groupOffset + row], 0, 30)).toString(), 180,
                                        rowY + 27 + 0, 4129);
                                drawString(new StringBuffer().append("").append(teamValue(saveData[1518 + groupOffset + row])).toString(), 192,
                                        rowY + 27 + 0, 4096);
                            }
                            rowY += 44;
                        }
                    } else if (popup == 5) {
                        int rowY = popupScroll;
                        for (int row = 0; row < 5; row++) {
                            if (rowY > popupY + 25 - 55 && rowY < 255) {
                                // Scorer ids are 16-bit values at 1548. The team is taken as id /
                                // 10, so id 157 gives team 15.
                                int scorer = readShort(saveData, 1548 + row * 2);
                                drawString(playerNames[scorer], 45, rowY + 9, 4096 + (scorer / 10 == saveData[40] ? 1 : 0));
                                sprites[15].render(graphics, scorer / 10, 180, rowY, 0, 0, 0, 0, -1);
                            }
                            rowY += 34;
                        }
                    }
                } else {
                    int rowY = popupScroll;
                    int shift = 0;
                    // Popup 1 lists results once a round has been played, except in the round
                    // right after teams 30 and 31 met; that result is drawn below. Popup 2 lists
                    // fixtures only on page 0, while saveData[47] is below 2.
                    if (popup == 1 && saveData[46] > 0 && saveData[46] != levelSizes[saveData[41]] / 2 + 1 || popup == 2 && popupPage == 0 && saveData[47] < 2) {
                        // Results come from the table at 978 and fixtures from 1158. Popup 2 rows
                        // are shifted down 5 px.
                        int base = 978;
                        if (popup == 2) {
                            base = 1158;
                            shift = 5;
                        }
                        for (int team = 0; team < 30; team++) {
                            // Only entries carrying the 0x40 home flag are listed, so each fixture
                            // appears once, from the home side.
                            if ((saveData[base + team] & 0x40) != 0) {
                                if (rowY > popupY + 25 - 55 && rowY < 255) {
                                    int opponent = saveData[base + team] & 0x3f;
                                    sprites[15].render(graphics, team, 80, rowY + shift, 0, 0, 0, 0, -1);
                                    sprites[15].render(graphics, opponent, 134, rowY + shift, 0, 0, 0, 0, -1);
                                    drawString("-", 120, rowY + 6 + shift, 16);
                                    if (popup == 1) {
                                        // Scores are 16-bit values at base + 120 + team * 2.
                                        // Scorers are at base + 60 + team * 2.
                                        drawString(new StringBuffer().append("").append(readShort(saveData, base + 120 + team * 2)).toString(), 75,
                                                rowY + 6 + shift, 32);
                                        drawString(new StringBuffer().append("").append(readShort(saveData, base + 120 + opponent * 2)).toString(),
                                                165, rowY + 6 + shift, 0);
                                        int homeWon = 1;
                                        // A draw counts as a home win; only a strictly higher away
                                        // score flips it.
                                        if (readShort(saveData, base + 120 + opponent * 2) > readShort(saveData, base + 120 + team * 2)) {
                                            homeWon = 0;
                                        }
                                        byte[] source;
                                        int scorerBase;
                                        int scorerTeam;
                                        if (homeWon != 0) {
                                            source = saveData;
                                            scorerBase = base + 60;
                                            scorerTeam = team;
                                        } else {
                                            source = saveData;
                                            scorerBase = base + 60;
                                            scorerTeam = opponent;
                                        }
                                        int scorer = readShort(source, scorerBase + scorerTeam * 2);
                                        StringBuffer buffer = new StringBuffer().append("|1").append(textTable[268])
                                                .append(" |0").append(playerNames[scorer]).append(" |1(");
                                        String[] names;
                                        int nameTeam;
                                        if (homeWon != 0) {
                                            names = teamNames;
                                            nameTeam = team;
                                        } else {
                                            names = teamNames;
                                            nameTeam = opponent;
                                        }
                                        drawString(buffer.append(names[nameTeam * 3 + 1]).append(")").toString(), 120, rowY + 42 + shift,
                                                4113);
                                        drawString(teamNames[team * 3 + 2], 106, rowY + 30 + shift, 4128 + (homeWon != 0 ? 1 : 0));
                                        drawString(teamNames[opponent * 3 + 2], 134, rowY + 30 + shift, 4096 + (homeWon != 0 ? 0 : 1));
                                    } else {
                                        drawString(teamNames[team * 3 + 2], 106, rowY + 30 + shift, 4129);
                                        drawString(teamNames[opponent * 3 + 2], 134, rowY + 30 + shift, 4096);
                                    }
                                    graphics.setColor(6662875);
                                    drawLine(20, rowY + 55, 220, rowY + 55);
                                }
                                // Each fixture row is 60 px tall. rowY advances only for listed
                                // fixtures.
                                rowY += 60;
                            }
                        }
                    }
                    // The result of team 30 against 31 follows the list, starting where the list
                    // ended. Scores are at 1656 and 1658, and the scorer is at 1660.
                    if (saveData[46] == levelSizes[saveData[41]] / 2 + 1) {
                        int leftTeam = 31;
                        int rightTeam = 30;
                        if (saveData[40] < 15) {
                            leftTeam = 30;
                            rightTeam = 31;
                        }
                        sprites[15].render(graphics, leftTeam, 80, rowY + shift, 0, 0, 0, 0, -1);
                        sprites[15].render(graphics, rightTeam, 134, rowY + shift, 0, 0, 0, 0, -1);
                        drawString("-", 120, rowY + 6 + shift, 16);
                        drawString(new StringBuffer().append("").append(readShort(saveData, 1656)).toString(), 75, rowY + 6 + shift, 32);
                        drawString(new StringBuffer().append("").append(readShort(saveData, 1658)).toString(), 165, rowY + 6 + shift, 0);
                        int leftWon = 1;
                        if (readShort(saveData, 1658) > readShort(saveData, 1656)) {
                            leftWon = 0;
                        }
                        int scorer = readShort(saveData, 1660);
                        StringBuffer buffer = new StringBuffer().append("|1").append(textTable[268]).append(" |0")
                                .append(playerNames[scorer]).append(" |1(");
                        String[] names;
                        int nameTeam;
                        if (leftWon != 0) {
                            names = teamNames;
                            nameTeam = leftTeam;
                        } else {
                            names = teamNames;
                            nameTeam = rightTeam;
                        }
                        drawString(buffer.append(names[nameTeam * 3 + 1]).append(")").toString(), 120, rowY + 42 + shift, 4113);
                        drawString(teamNames[leftTeam * 3 + 2], 106, rowY + 30 + shift, 4128 + (leftWon != 0 ? 1 : 0));
                        drawString(teamNames[rightTeam * 3 + 2], 134, rowY + 30 + shift, 4096 + (leftWon != 0 ? 0 : 1));
                    }
                }
            } else {
                int rowY = popupScroll;
                int shift = 0;
                if (popup == 9) {
                    shift = 5;
                }
                for (int pair = 0; pair < saveData[1558]; pair++) {
                    if (rowY > popupY + 25 - 55 && rowY < 255) {
                        // Popup 8 skips pairs whose two scores at 1592 are both zero. Popup 9
                        // shows every pair.
                        if ((readShort(saveData, 1592 + pair * 4) == 0 && readShort(saveData, 1592 + pair * 4 + 2) == 0 || popup != 8) && popup != 9) {
                            continue;
                        }
                        if (popup == 8) {
                            boolean firstHome;
                            byte leftTeam;
                            byte[] source;
                            int baseIndex;
                            int offset;
                            if (firstHome = testBit((byte) (saveData[1559] - 1), pair * 2)) {
                                leftTeam = saveData[1560 + pair * 2];
                                source = saveData;
                                baseIndex = 1560 + pair * 2;
                                offset = 1;
                            } else {
                                leftTeam = saveData[1560 + pair * 2 + 1];
                                source = saveData;
                                baseIndex = 1560;
                                offset = pair * 2;
                            }
                            byte rightTeam = source[baseIndex + offset];
                            sprites[15].render(graphics, leftTeam, 80, rowY + shift, 0, 0, 0, 0, -1);
                            sprites[15].render(graphics, rightTeam, 134, rowY + shift, 0, 0, 0, 0, -1);
                            drawString("-", 120, rowY + 6 + shift, 16);
                            if (firstHome) {
                                drawString(new StringBuffer().append("").append(readShort(saveData, 1592 + pair * 4)).toString(), 75,
                                        rowY + 6 + shift, 32);
                                drawString(new StringBuffer().append("").append(readShort(saveData, 1592 + pair * 4 + 2)).toString(), 165,
                                        rowY + 6 + shift, 0);
                            } else {
                                drawString(new StringBuffer().append("").append(readShort(saveData, 1592 + pair * 4 + 2)).toString(), 75,
                                        rowY + 6 + shift, 32);
                                drawString(new StringBuffer().append("").append(readShort(saveData, 1592 + pair * 4)).toString(), 165,
                                        rowY + 6 + shift, 0);
                            }
                            int firstWon = 1;
                            if (readShort(saveData, 1592 + pair * 4) < readShort(saveData, 1592 + pair * 4 + 2)) {
                                firstWon = 0;
                            }
                            byte[] scorerSource;
                            int scorerBase;
                            int scorerOffset;
                            if (firstWon != 0) {
                                scorerSource = saveData;
                                scorerBase = 1624;
                                scorerOffset = pair * 4;
                            } else {
                                scorerSource = saveData;
                                scorerBase = 1624 + pair * 4;
                                scorerOffset = 2;
                            }
                            int scorer = readShort(scorerSource, scorerBase + scorerOffset);
                            StringBuffer buffer = new StringBuffer().append("|1").append(textTable[268]).append(" |0")
                                    .append(playerNames[scorer]).append(" |1(");
                            String[] names;
                            byte[] teamSource;
                            int teamBase;
                            int teamOffset;
                            if (firstWon != 0) {
                                names = teamNames;
                                teamSource = saveData;
                                teamBase = 1560;
                                teamOffset = pair * 2;
                            } else {
                                names = teamNames;
                                teamSource = saveData;
                                teamBase = 1560 + pair * 2;
                                teamOffset = 1;
                            }
                            drawString(buffer.append(names[teamSource[teamBase + teamOffset] * 3 + 1]).append(")").toString(), 120, rowY + 42 + shift,
                                    4113);
                            int leftWon = 1;
                            if (readShort(saveData, 1592 + pair * 4) < readShort(saveData, 1592 + pair * 4 + 2) && firstHome
                                    || readShort(saveData, 1592 + pair * 4 + 2) < readShort(saveData, 1592 + pair * 4) && !firstHome) {
                                leftWon = 0;
                            }
                            drawString(teamNames[leftTeam * 3 + 2], 106, rowY + 30 + shift, 4128 + (leftWon != 0 ? 1 : 0));
                            drawString(teamNames[rightTeam * 3 + 2], 134, rowY + 30 + shift, 4096 + (leftWon != 0 ? 0 : 1));
                        } else {
                            byte leftTeam = saveData[1560 + pair * 2];
                            byte rightTeam = saveData[1560 + pair * 2 + 1];
                            sprites[15].render(graphics, leftTeam, 80, rowY + shift, 0, 0, 0, 0, -1);
                            sprites[15].render(graphics, rightTeam, 134, rowY + shift, 0, 0, 0, 0, -1);
                            drawString("-", 120, rowY + 6 + shift, 16);
                            // Popup 9 shows the two bytes at 1576 as numbers. The higher side is
                            // highlighted, and neither side on a tie.
                            drawString(new StringBuffer().append("").append(saveData[1576 + pair * 2]).toString(), 75, rowY + 6 + shift, 32);
                            drawString(new StringBuffer().append("").append(saveData[1576 + pair * 2 + 1]).toString(), 165, rowY + 6 + shift,
                                    0);
                            int leftWon = 0;
                            int rightWon = 0;
                            if (saveData[1576 + pair * 2] > saveData[1576 + pair * 2 + 1]) {
                                leftWon = 1;
                            }
                            if (saveData[1576 + pair * 2 + 1] > saveData[1576 + pair * 2]) {
                                rightWon = 1;
                            }
                            drawString(teamNames[leftTeam * 3 + 2], 106, rowY + 30 + shift, 4128 + leftWon);
                            drawString(teamNames[rightTeam * 3 + 2], 134, rowY + 30 + shift, 4096 + rightWon);
                        }
                        graphics.setColor(6662875);
                        drawLine(20, rowY + 55, 220, rowY + 55);
                    }
                    rowY += 60;
                }
            }
        } else {
            if (popup == 10) {
                drawWrappedText(textTable[384], 120, popupScroll, 856080, 160);
            } else {
                drawWrappedText(textTable[385], 120, popupScroll, 856080, 160);
            }
            int optionY = popupScroll + 26;
            if (popupPage == 0) {
                drawTextEnabled = false;
                drawString(textTable[273], 30, optionY, 4097);
                drawTextEnabled = true;
                graphics.setColor(16711680);
                graphics.fillRect(27, optionY - 3 - 0 + 0, textWidth + 6, 15);
                drawString(textTable[273], 30, optionY, 4097);
                drawString(textTable[69], 210, optionY, 4128);
            } else {
                drawTextEnabled = false;
                drawString(textTable[69], 210, optionY, 4129);
                drawTextEnabled = true;
                graphics.setColor(16711680);
                graphics.fillRect(210 - textWidth - 3 + 0, optionY - 3 - 0 + 0, textWidth + 6, 15);
                drawString(textTable[69], 210, optionY, 4129);
                drawString(textTable[273], 30, optionY, 4096);
            }
        }
        // Resets the clip for the labels and arrows outside the popup.
        setClipRect(graphics, 0, 0, 240, 320);
        if (popup != 6 && popup != 7 && popup != 12 && popup != 13) {
            drawLabel(null, 31, 22, false);
        }
        if (popup == 0 || popup == 6 || popup == 7 || popup == 10 || popup == 11 || popup == 12 || popup == 13) {
            drawLabel(null, 31, 21, false);
        }
        // Scroll and page arrows appear only while the popup is at rest.
        if (popupDirection == 0) {
            if (popupScroll < 90) {
                drawArrow(0, -1, 31, 11);
            }
            // The down arrow shows while the page height in popupPages[popup][popupPage][2] still
            // reaches past y 255.
            if (popup != 0 && popup != 10 && popup != 11 && popupScroll + popupPages[popup][popupPage][2] > 255) {
                drawArrow(1, -1, 31, 12);
            }
            if (popupPages[popup].length > 1) {
                drawArrow(2, -1, 31, 13);
                drawArrow(3, -1, 31, 14);
            }
        }
        // No input is read while the popup is sliding.
        if (popupDirection != 0) {
            return true;
        }
        // Closing retracts the banner at once. Popups 0, 10 and 11 jump straight to 260, so they
        // close on the next frame without sliding.
        if (isKeyPressed(1048576)) {
            popupDirection = 1;
            bannerDirection = 0;
            bannerY = -60;
            if (popup == 0 || popup == 10 || popup == 11) {
                popupY = 260;
            }
        } else if (isKeyPressed(4100)) {
            // Paging wraps in both directions. Popup 2 pages only while saveData[47] is below 1.
            // For 0, 10 and 11 these keys toggle between choice 0 and 1.
            if ((popup == 2 && saveData[47] < 1 || popup != 2 && popupPages[popup].length > 1) && popupPages[popup].length > 1) {
                popupPage = (popupPage - 1 + popupPages[popup].length) % popupPages[popup].length;
            }
            if (popup == 0 || popup == 10 || popup == 11) {
                popupPage = (popupPage + 1) % 2;
            }
        } else if (isKeyPressed(16392)) {
            if (popup == 2 && saveData[47] < 1 || popup != 2 && popupPages[popup].length > 1) {
                popupPage = (popupPage + 1) % popupPages[popup].length;
            }
            if (popup == 0 || popup == 10 || popup == 11) {
                popupPage = (popupPage + 1) % 2;
            }
        } else if (isKeyHeld(1025)) {
            // Holding up scrolls 10 px per frame, capped at 90.
            if (popupScroll < 90) {
                popupScroll += 10;
                if (popupScroll > 90) {
                    popupScroll = 90;
                }
            }
        } else if (isKeyHeld(65538)) {
            // Holding down scrolls until the content bottom sits at 255. With a height of 400 the
            // lowest scroll is -145. Popup 0 never scrolls.
            if (popup > 0 && popupScroll + popupPages[popup][0][2] > 255) {
                popupScroll -= 10;
                if (popupScroll + popupPages[popup][0][2] < 255) {
                    popupScroll = 255 - popupPages[popup][0][2];
                }
            }
        } else if (isKeyPressed(2105360)) {
            // Page 1 goes through resolveMatch or the generated result and then refreshState(1).
            // Page 0 sets up the teams and switches screen.
            if (popup == 0) {
                matchMode = 4;
                playerTeam = saveData[40];
                if (popupPage == 1) {
                    if (saveData[46] != levelSizes[saveData[41]] / 2) {
                        if (saveData[1558] > 0 || saveData[1558] == 0 && saveData[47] < 2) {
                            resolveMatch(false);
                        }
                    } else {
                        // In the round of team 30 against 31, the result is generated here. Both
                        // scores come from randomRange(80, 120) and are stored at 1656 and 1658.
                        saveData[46]++;
                        int firstScore = RandomUtil.randomRange(80, 120);
                        int secondScore = RandomUtil.randomRange(80, 120);
                        // A tie is broken by raising the first score, so the scorer can be taken
                        // from a winning side.
                        if (firstScore == secondScore) {
                            firstScore += RandomUtil.randomRange(2, 4);
                        }
                        writeShort(saveData, 1656, firstScore);
                        writeShort(saveData, 1658, secondScore);
                        // The first squad is picked from ids 0 to 149 and the second from 150 to
                        // 299. Under id / 10 these are teams 0 to 14 and 15 to 29.
                        int[] firstSquad = pickPlayers(0, 150);
                        int[] secondSquad = pickPlayers(150, 150);
                        int scorer;
                        byte[] target;
                        if (firstScore > secondScore) {
                            // The scorer is the first player of the winning squad. Which squad
                            // that is depends on the player's group.
                            scorer = (saveData[40] < 15 ? firstSquad : secondSquad)[0];
                            target = saveData;
                        } else {
                            scorer = (saveData[40] < 15 ? secondSquad : firstSquad)[0];
                            target = saveData;
                        }
                        writeShort(target, 1660, scorer);
                        saveGame(true);
                    }
                    refreshState(1);
                } else if (popupPage == 0) {
                    if (saveData[46] != levelSizes[saveData[41]] / 2) {
                        if (saveData[1558] != 0) {
                            // Only the slots in use are searched, two per pair.
                            for (int slot = 0; slot < saveData[1558] * 2; slot++) {
                                if (saveData[1560 + slot] == saveData[40]) {
                                    byte[] source;
                                    int opponentIndex;
                                    if (slot % 2 == 0) {
                                        source = saveData;
                                        opponentIndex = 1560 + slot + 1;
                                    } else {
                                        source = saveData;
                                        opponentIndex = 1560 + slot - 1;
                                    }
                                    opponentTeam = source[opponentIndex];
                                    // The player's slot bit in saveData[1559] decides home or
                                    // away.
                                    playerIsHome = testBit(saveData[1559], slot);
                                    break;
                                }
                            }
                        } else {
                            opponentTeam = saveData[1158 + saveData[40]] & 0x3f;
                            if ((saveData[1158 + saveData[40]] & 0x40) != 0) {
                                playerIsHome = true;
                            } else {
                                playerIsHome = false;
                            }
                        }
                        playerTeam = saveData[40];
                    } else {
                        // Each team record holds 12 bytes of team data, then ten 16-bit player ids
                        // at offset 12. 12 + 10 * 2 = 32 bytes.
                        teamData = new byte[2][32];
                        playerData = new byte[2][10][14];
                        byte[] sourceData;
                        int sourceOffset;
                        byte[][] targets;
                        int targetIndex;
                        // Index 0 always holds the player's side. That is team 30 with the first
                        // squad when the team is below 15, and team 31 with the second squad
                        // otherwise.
                        if (saveData[40] < 15) {
                            System.arraycopy(loadTeamData(31), 0, teamData[1], 0, 12);
                            sourceData = loadTeamData(30);
                            sourceOffset = 0;
                            targets = teamData;
                            targetIndex = 0;
                        } else {
                            System.arraycopy(loadTeamData(31), 0, teamData[0], 0, 12);
                            sourceData = loadTeamData(30);
                            sourceOffset = 0;
                            targets = teamData;
                            targetIndex = 1;
                        }
                        System.arraycopy(sourceData, sourceOffset, targets[targetIndex], 0, 12);
                        int[] firstSquad = pickPlayers(0, 150);
                        int[] secondSquad = pickPlayers(150, 150);
                        for (int slot = 0; slot < 10; slot++) {
                            int firstId = firstSquad[slot];
                            byte[][] firstTargets;
                            int firstIndex;
                            if (saveData[40] < 15) {
                                playerData[0][slot] = loadPlayerData(firstId);
                                firstTargets = teamData;
                                firstIndex = 0;
                            } else {
                                playerData[1][slot] = loadPlayerData(firstId);
                                firstTargets = teamData;
                                firstIndex = 1;
                            }
                            writeShort(firstTargets[firstIndex], 12 + slot * 2, firstId);
                            int secondId = secondSquad[slot];
                            byte[][] secondTargets;
                            int secondIndex;
                            if (saveData[40] < 15) {
                                playerData[1][slot] = loadPlayerData(secondId);
                                secondTargets = teamData;
                                secondIndex = 1;
                            } else {
                                playerData[0][slot] = loadPlayerData(secondId);
                                secondTargets = teamData;
                                secondIndex = 0;
                            }
                            writeShort(secondTargets[secondIndex], 12 + slot * 2, secondId);
                        }
                        if (saveData[40] < 15) {
                            opponentTeam = 31;
                            playerTeam = 30;
                        } else {
                            playerTeam = 31;
                            opponentTeam = 30;
                        }
                        // The player's side is always home in this match.
                        playerIsHome = true;
                    }
                    // Goes to screen 21 when saveData[9] is 0 outside the round of team 30 against
                    // 31, and to screen 30 otherwise.
                    switchScreen(saveData[9] == 0 && saveData[46] != levelSizes[saveData[41]] / 2 ? 21 : 30, 0);
                }
                // Hides the popup at once so it is not drawn again on return.
                popupY = 260;
            } else if (popup == 6) {
                // A qualified team goes on to popup 8. Otherwise the season ends and the game is
                // saved before leaving.
                if (qualified != 0) {
                    queuePopup(8);
                    popupDirection = 1;
                    bannerDirection = 0;
                    bannerY = -60;
                } else {
                    finishSeason(true);
                    saveGame(true);
                    switchScreen(32, 0);
                }
                clearKeys();
                popupTimer = 0;
                popupY = 260;
            } else if (popup == 7) {
                if (saveData[1663] == 16) {
                    finishSeason(true);
                    saveGame(true);
                    switchScreen(32, 0);
                } else if (saveData[1663] == 32) {
                    // saveData[20] lets this branch run only once: it sets state 64 and increments
                    // saveData[21]. Later visits end the season.
                    if (saveData[20] == 0) {
                        saveData[1663] = 64;
                        saveData[21]++;
                        saveData[20] = 1;
                    } else {
                        finishSeason(true);
                        switchScreen(32, 0);
                    }
                    saveGame(true);
                } else {
                    // Any other state queues the bracket popup chosen by saveData[1558] / 2.
                    queuePopup(saveData[1558] / 2);
                    popupDirection = 1;
                    bannerDirection = 0;
                    bannerY = -60;
                }
                clearKeys();
                popupTimer = 0;
                popupY = 260;
            } else if (popup == 12) {
                byte[] target;
                int index;
                int value;
                int step;
                // With saveData[44] at 1 the round counter advances by one. Otherwise it is set to
                // five past half of levelSizes[saveData[41]].
                if (saveData[44] == 1) {
                    target = saveData;
                    index = 46;
                    value = target[index];
                    step = 1;
                } else {
                    target = saveData;
                    index = 46;
                    value = levelSizes[saveData[41]] / 2;
                    step = 5;
                }
                target[index] = (byte) (value + step);
                saveGame(true);
                popupDirection = 1;
                popupPage = 0;
                clearKeys();
                popupTimer = 0;
                popupY = 260;
            } else if (popup == 13) {
                saveData[46]++;
                popupDirection = 1;
                popupPage = 0;
                clearKeys();
                popupTimer = 0;
                popupY = 260;
                saveGame(true);
            } else if (popup == 10 || popup == 11) {
                // Page 1 skips the match by advancing the round. Page 0 starts it with matchMode 8
                // for popup 10 or 16 for popup 11.
                if (popupPage == 1) {
                    saveData[46]++;
                    popupPage = 0;
                    popupDirection = 1;
                } else {
                    matchMode = popup == 10 ? 8 : 16;
                    gameState = 19;
                    subState = 0;
                    matchPending = true;
                }
                saveGame(true);
            }
            // The confirm sound plays only when the popup's page-0 entry [4] is 1 and gameState is
            // not 3.
            if (gameState != 3 && popupPages[popup][0][4] == 1) {
                Sound.play(11);
            }
        }
        return true;
    }
}
