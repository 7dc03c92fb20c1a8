import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements Runnable
{

    public static final int keyMasks[];
    public static Display display;
    public static Graphics graphics;
    public static SpriteSheet menuItems[];
    public static SpriteSheet currentItem;
    public static int animFrame;
    static int shakeX;
    public static int difficulty2;
    public static boolean flipped;
    static int levelCount;
    static int menuPage;
    static int menuSelection;
    static String[] labels2;
    static int animFrame2;
    static short[] stats;
    static int cachedRoll;
    public static String textTable[];
    static int itemBaseY;
    static int focusIndex;
    static int bonusX;
    static int bonusY;
    static int cursorRow2;
    static int contentY;
    static boolean actionPending;
    static int nextPhase;
    static byte[] saveData;
    static int menuIndex;

    private static void processTurn(boolean humanAsAnotherPerson)
    {
        // Bracket mode: each pairing k owns two side ids at 1560+k*2, two win counters at
        // 1576+k*2, two score shorts at 1592+k*4 and two result shorts at 1624+k*4.
        if (saveData[1558] != 0) // several pairings in the current round
        {
            boolean foundWon = false;
            boolean foundThisTurn = false;
            int score = 0;
            for (int k = 0; k < saveData[1558]; k++)
            {
                int pieceCount = getPlayerCount();
                // A side that already reached the win threshold closes the pairing, so its shorts
                // are zeroed instead of played again.
                if (saveData[1576 + k * 2] >= pieceCount || saveData[1576 + k * 2 + 1] >= pieceCount)
                {
                    writeShort(saveData, 1592 + k * 4, 0);
                    writeShort(saveData, 1592 + k * 4 + 2, 0);
                    writeShort(saveData, 1624 + k * 4, 0);
                    writeShort(saveData, 1624 + k * 4 + 2, 0);
                }
                else
                {
                    if (humanAsAnotherPerson && (saveData[1560 + k * 2] == saveData[40]
                            || saveData[1560 + k * 2 + 1] == saveData[40]))
                    {
                        // -1 means no roll yet this turn, so the cells are set and the roll is
                        // taken only once however many pairings include the player.
                        if (cachedRoll == -1)
                        {
                            setCell(1, 2, true);
                            setCell(12, 13, true);
                            setCell(20, 21, true);
                            setCell(31, 32, true);
                            cachedRoll = randomRoll();
                        }
                        // A result is encoded as winner id * 10 + last roll digit, and the same
                        // number counts into 1188+code. For example, winner 3 with roll 47 gives
                        // 37 and bumps saveData[1225].
                        int moduloResult = cachedRoll % 10;
                        if (saveData[1560 + k * 2] == saveData[40])
                        {
                            writeShort(saveData, 1592 + k * 4, stats[0]);
                            writeShort(saveData, 1592 + k * 4 + 2, stats[19]);
                            if (stats[0] > stats[19])
                            {
                                score = moduloResult + saveData[1560 + k * 2] * 10;
                                writeShort(saveData, 1624 + k * 4, score);
                                saveData[1576 + k * 2]++;
                                saveData[1188 + moduloResult + saveData[40] * 10]++;
                            }
                            else
                            {
                                score = moduloResult + saveData[1560 + k * 2 + 1] * 10;
                                writeShort(saveData, 1624 + k * 4 + 2, score);
                                saveData[1576 + k * 2 + 1]++;
                                saveData[1188 + moduloResult + saveData[1560 + k * 2 + 1] * 10]++;
                            }
                        }
                        else
                        {
                            writeShort(saveData, 1592 + k * 4, stats[19]);
                            writeShort(saveData, 1592 + k * 4 + 2, stats[0]);
                            if (stats[0] > stats[19])
                            {
                                score = moduloResult + saveData[1560 + k * 2 + 1] * 10;
                                writeShort(saveData, 1624 + k * 4 + 2, score);
                                saveData[1576 + k * 2 + 1]++;
                                saveData[1188 + moduloResult + saveData[40] * 10]++;
                            }
                            else
                            {
                                score = moduloResult + saveData[1560 + k * 2] * 10;
                                writeShort(saveData, 1624 + k * 4, score);
                                saveData[1576 + k * 2]++;
                                saveData[1188 + moduloResult + saveData[1560 + k * 2] * 10]++;
                            }
                        }
                    }
                    else
                    {
                        // k*2 is always even, so this depends only on the turn index at 1559.
                        boolean man1WinsFlag = checkSide(saveData[1559], k * 2);
                        byte[] result = lookupPair(man1WinsFlag ? saveData[1560 + k * 2] : saveData[1560 + k * 2 + 1],
                                man1WinsFlag ? saveData[1560 + k * 2 + 1] : saveData[1560 + k * 2]);
                        writeShort(saveData, 1592 + k * 4, result[man1WinsFlag ? 0 : 1]);
                        writeShort(saveData, 1592 + k * 4 + 2, result[man1WinsFlag ? 1 : 0]);
                        // The winner is the higher value in the lookup result, read through the
                        // same swap used for the lookup order.
                        if (result[0] > result[1] && man1WinsFlag == true || result[0] < result[1] && man1WinsFlag == false)
                        {
                            score = saveData[1560 + k * 2] * 10 + result[2];
                            writeShort(saveData, 1624 + k * 4, score);
                            saveData[1576 + k * 2]++;
                            saveData[1188 + score]++;
                        }
                        else
                        {
                            score = saveData[1560 + k * 2 + 1] * 10 + result[2];
                            writeShort(saveData, 1624 + k * 4 + 2, score);
                            saveData[1576 + k * 2 + 1]++;
                            saveData[1188 + score]++;
                        }
                    }
                }
            }
            // find the player's pairing if it has been decided
            for (int j = 0; j < saveData[1558]; j++)
            {
                int pieceCount = getPlayerCount();
                if ((saveData[1560 + j * 2] == saveData[40] || saveData[1560 + j * 2 + 1] == saveData[40])
                        && (saveData[1576 + j * 2] == pieceCount || saveData[1576 + j * 2 + 1] == pieceCount))
                {
                    if (saveData[1576 + j * 2] == pieceCount && saveData[1560 + j * 2] == saveData[40]
                            || saveData[1576 + j * 2 + 1] == pieceCount && saveData[1560 + j * 2 + 1] == saveData[40])
                    {
                        foundThisTurn = true;
                    }
                    foundWon = true;
                    break;
                }
            }
            // The turn counter is raised before the all-decided test, so it moves on even when the
            // round ends here.
            saveData[1559]++;
            advanceTurn();
            boolean b = true;
            for (int i = 0; i < saveData[1558]; i++)
            {
                int pieceCount = getPlayerCount();
                if (saveData[1576 + i * 2] < pieceCount && saveData[1576 + i * 2 + 1] < pieceCount)
                {
                    b = false;
                    break;
                }
            }
            // Losing the player's pairing ends the round for the player even if other pairings are
            // still open.
            if (foundWon == true && foundThisTurn == false)
            {
                b = true;
            }
            if (b)
            {
                // This reduces to "player lost, or player won with a single pairing left". A won
                // earlier round leaves 1663 as it was: 0x10 marks a loss and 0x20 a final win.
                if ((saveData[1558] <= 1 || foundThisTurn == false) && (saveData[1558] == 1 || foundThisTurn == false))
                {
                    if (foundThisTurn == false)
                    {
                        saveData[1663] = 0x10;
                    }
                    else
                    {
                        saveData[1663] = 0x20;
                    }
                }
                // This flag (1662) marks the round as over, and updateMenu reads it.
                saveData[1662] = 1;
            }
        }
        else
        {
            updateBoard(humanAsAnotherPerson, true);
            if (humanAsAnotherPerson)
            {
                if (cachedRoll == -1)
                {
                    setCell(1, 2, true);
                    setCell(12, 13, true);
                    setCell(20, 21, true);
                    setCell(31, 32, true);
                    cachedRoll = randomRoll();
                }
                // Guards against randomRoll itself returning -1, so the % 10 below never sees the
                // sentinel.
                if (cachedRoll == -1)
                {
                    cachedRoll = 0;
                }
                int moduloResult = cachedRoll % 10;
                int score = moduloResult;
                // The score shorts are indexed by side id at 1098 + id*2, and the result short
                // only for the winner at 1038 + id*2.
                writeShort(saveData, 1098 + saveData[40] * 2, stats[0]);
                writeShort(saveData, 1098 + difficulty2 * 2, stats[19]);
                if (stats[0] > stats[19])
                {
                    score = moduloResult + saveData[40] * 10;
                    writeShort(saveData, 1038 + saveData[40] * 2, score);
                }
                else
                {
                    score = moduloResult + difficulty2 * 10;
                    writeShort(saveData, 1038 + difficulty2 * 2, score);
                }
                // flipped swaps which id is passed first, and the win flag is mirrored with it.
                if (flipped)
                {
                    showMatchResult(saveData[40], difficulty2, stats[0] > stats[19], score);
                }
                else
                {
                    showMatchResult(difficulty2, saveData[40], stats[19] > stats[0], score);
                }
            }
            if (saveData[47] == 0)
            {
                checkProgress();
            }
            // This is not an else: if checkProgress leaves the value at 1, it becomes 2 in the
            // same call.
            if (saveData[47] == 1)
            {
                saveData[47] = 2;
            }
            clearSelection();
            advanceTurn();
        }
        redrawBoard(true);
    }

    // Sets the number of pairings and fills them from the previous round's results
    private static void setupBoard(int matchCount)
    {
        saveData[1558] = (byte) matchCount;
        if (saveData[42] == 1)
        {
            // Seeds pairing i with entries i and 7-i of each eight-slot group. For i=0 that is
            // 1518 against 1525 and 1533 against 1540.
            if (saveData[1558] == 8)
            {
                for (int i = 0; i < 4; i++)
                {
                    saveData[1560 + i * 2] = saveData[1518 + i];
                    saveData[1560 + i * 2 + 1] = saveData[1525 - i];
                    saveData[1568 + i * 2] = saveData[1533 + i];
                    saveData[1568 + i * 2 + 1] = saveData[1540 - i];
                }
            }
            else
            {
                // Winners are picked by strict win count, so a tie goes to the second side. The
                // order of these in-place writes matters: each slot is read before it is
                // overwritten. For example, 1561 feeds the new 1560 before 1561 is rewritten.
                if (saveData[1558] == 4)
                {
                    saveData[1560] = saveData[1576] > saveData[1577] ? saveData[1560] : saveData[1561];
                    saveData[1561] = saveData[1582] > saveData[1583] ? saveData[1566] : saveData[1567];
                    saveData[1562] = saveData[1578] > saveData[1579] ? saveData[1562] : saveData[1563];
                    saveData[1563] = saveData[1580] > saveData[1581] ? saveData[1564] : saveData[1565];
                    saveData[1564] = saveData[1584] > saveData[1585] ? saveData[1568] : saveData[1569];
                    saveData[1565] = saveData[1590] > saveData[1591] ? saveData[1574] : saveData[1575];
                    saveData[1566] = saveData[1586] > saveData[1587] ? saveData[1570] : saveData[1571];
                    saveData[1567] = saveData[1588] > saveData[1589] ? saveData[1572] : saveData[1573];
                }
                if (saveData[1558] == 2)
                {
                    saveData[1560] = saveData[1576] > saveData[1577] ? saveData[1560] : saveData[1561];
                    saveData[1561] = saveData[1578] > saveData[1579] ? saveData[1562] : saveData[1563];
                    saveData[1562] = saveData[1580] > saveData[1581] ? saveData[1564] : saveData[1565];
                    saveData[1563] = saveData[1582] > saveData[1583] ? saveData[1566] : saveData[1567];
                }
                if (saveData[1558] == 1)
                {
                    // With one pairing left, a coin flip chooses which winner takes the first
                    // side.
                    if (Util.random(0, 2) == 0)
                    {
                        saveData[1560] = saveData[1576] > saveData[1577] ? saveData[1560] : saveData[1561];
                        saveData[1561] = saveData[1578] > saveData[1579] ? saveData[1562] : saveData[1563];
                    }
                    else
                    {
                        saveData[1561] = saveData[1576] > saveData[1577] ? saveData[1560] : saveData[1561];
                        saveData[1560] = saveData[1578] > saveData[1579] ? saveData[1562] : saveData[1563];
                    }
                }
            }
        }
        else if (saveData[1558] == 8)
        {
            if (Util.random(0, 2) == 0)
            {
                saveData[1560] = saveData[1518];
                saveData[1561] = saveData[1533];
            }
            else
            {
                saveData[1561] = saveData[1518];
                saveData[1560] = saveData[1533];
            }
            saveData[1558] = 1;
        }
        saveData[1559] = 0;
        saveData[1662] = 0;
        // Clears everything past the active side ids, including win counters, scores and the flags
        // at 1662/1663. It must run after the winner picks above, because they read the old win
        // counters.
        for (int i = 1560 + saveData[1558] * 2; i < 1664; i++)
        {
            saveData[i] = 0;
        }
        redrawBoard(true);
    }

    private static boolean checkSide(byte turnIndex, int side)
    {
        boolean flag = false;
        // The first side is favoured on turns 0, 1, 4 and 6. An odd side index inverts it.
        if (turnIndex < 2 || turnIndex == 4 || turnIndex == 6)
        {
            flag = true;
        }
        if (side % 2 == 1)
        {
            flag = !flag;
        }
        return flag;
    }

    private static int getPlayerCount()
    {
        // This is used as the win count that decides a pairing.
        return 4;
    }

    private static void updateMenu()
    {
        showPanel(31, true);
        setClipRect(graphics, 0, 0, 240, 320);
        drawIconAt(43 + menuIndex, 31, 8, false);

        // While an action is pending, only the panel and icon are drawn and input is ignored.
        if (actionPending)
            return;

        if (nextPhase == 7)
        {
            menuIndex = 0;
            cursorRow2 = 0;
            focusIndex = -1;

            // A finished tournament (0x10 or 0x20 at 1663) lifts the content to y=85. Otherwise it
            // starts at 165.
            itemBaseY = (saveData[1663] == 32 || saveData[1663] == 16) ? 85 : 165;
            contentY = itemBaseY + 25;

            updateAndDrawScreen(nextPhase);
            return;
        }

        if (saveData[1559] == 0)
        {
            menuItems[15].paintGroupAt(graphics, 62, 121, 261, 0, 0, 0, 0, 0);
        }

        menuItems[15].paintGroupAt(graphics, 64, 121, 261, 0, 0, 0, 0, 0);

        // Menu entries 1 and 2 map to phases 8 and 9, and every other entry uses its own index.
        nextPhase = menuIndex;
        if (menuIndex == 1)
        {
            nextPhase = 8;
        }
        else if (menuIndex == 2)
        {
            nextPhase = 9;
        }

        if (updateAndDrawScreen(nextPhase))
        {
            return;
        }

        String menuItem = menuIndex == 2 ? textTable[282] : textTable[276 + menuIndex];
        drawText(menuItem, 31, 20, false);
        drawText(null, 31, 21, false);
        drawText(null, 31, 22, false);
        drawHeader(-1, -1, 31, 26);
        drawHeader(-1, -1, 31, 25);

        if (isKeyHeld(2105360))
        {
            focusIndex = -1;
            if (menuIndex == 0)
            {
                // Once the round is over, selecting entry 0 goes to phase 7 instead of playing on.
                if (saveData[1662] == 1)
                {
                    menuIndex = 0;
                    cursorRow2 = 0;
                    focusIndex = -1;

                    itemBaseY = (saveData[1663] == 32 || saveData[1663] == 16) ? 85 : 165;
                    contentY = itemBaseY + 25;

                    nextPhase = 7;
                    return;
                }

                bonusX = 1;
                bonusY = -60;
            }
            cursorRow2 = 0;
            if (menuIndex == 1 || menuIndex == 2)
            {
                startLevel(menuIndex);
            }

            SoundPlayer.play(11);
            return;
        }

        if (isKeyHeld(4100))
        {
            // (i+5)%6 steps back one with wrap, so 0 goes to 5. Entry 1 is skipped until a turn
            // has been played (1559 != 0).
            menuIndex = (menuIndex + 5) % 6;
            if (menuIndex == 1 && saveData[1559] == 0)
            {
                menuIndex = (menuIndex + 5) % 6;
            }
            // Entry 3 is never selectable. Landing on it jumps past it and skips the rest of the
            // frame.
            if (menuIndex == 3)
            {
                menuIndex = 2;
                return;
            }
        }
        else if (isKeyHeld(16392))
        {
            menuIndex = (menuIndex + 1) % 6;
            if (menuIndex == 1 && saveData[1559] == 0)
            {
                menuIndex = (menuIndex + 1) % 6;
            }
            if (menuIndex == 3)
            {
                menuIndex = 4;
                return;
            }
        }
        else if (isKeyHeld(1048576))
        {
            actionPending = true;
            clearInput();
        }
    }

}
