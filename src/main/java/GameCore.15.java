import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements Runnable {
  public static final int[] ditherTable;
  public static final int[] cellValues;
  public static Display display;
  public static Graphics graphics;
  public static int screenId;
  public static int heldKeys;
  public static int focusIndex2;
  public static int frameCounter;
  public static SpriteSheet[] menuItems;
  public static SpriteSheet currentItem;
  public static int animFrame;
  static int activeSlot;
  public static int difficulty;
  public static int bestScore;
  public static int currentSlot;
  static int bonusTimer;
  static boolean hasHint;
  static byte difficulty3;
  static boolean fadeIn;
  static boolean compactLayout;
  static int animFrame2;
  static int keyRepeat;
  static int panelHeight;
  static boolean confirmed;
  static byte[][][] animationFrames;
  static String[] hints;
  public static String[] textTable;
  static int[][][] layoutSlots;
  static int itemBaseY;
  static int focusIndex;
  static int bonusX;
  static int bonusY;
  static int cursorRow2;
  static int contentY;
  static boolean actionPending;
  static int nextPhase;
  static byte[] saveData;
  static final int[] levelSizes;
  static int menuIndex;

  /**
   * Returns the 1-based position of team saveData[40] inside its half of the order table at 1518,
   * or 0 when it is not found. After a full reset saveData[40] is 30, so base 15 is searched,
   * nothing matches and the result is 0.
   */
  private static int findTeamSlot() {
    int teamBase = saveData[40] < 15 ? 0 : 15;
    for (int i = 0; i < 15; i++) {
      if (saveData[1518 + teamBase + i] == saveData[40])
        return i + 1;
    }
    return 0;
  }

  private static void drawMainMenu() {
    beginScreen(31, true);
    setClipRect(graphics, 0, 0, 240, 320);
    // Phases 10 and 11 reuse the selector of entry 0.
    int mi = menuIndex;
    if (mi == 10 || mi == 11)
      mi = 0;
    drawSelector(43 + mi, 31, 8, false);
    
    if (saveData[47] == 2) {
    	menuItems[15].paintGroupAt(graphics, 32 * 1 + 31, 121, 261, 0, 0, 0, 0, 0);
    }
    
    if (saveData[46] == 0) {
      menuItems[15].paintGroupAt(graphics, 62, 121, 261, 0, 0, 0, 0, 0);
      menuItems[15].paintGroupAt(graphics, 66, 121, 261, 0, 0, 0, 0, 0);
    }
    
    if (saveData[46] == levelSizes[saveData[41]] / 2 + 2) {
      menuItems[15].paintGroupAt(graphics, 62, 121, 261, 0, 0, 0, 0, 0);
    }
    
    if (saveData[46] >= levelSizes[saveData[41]] / 2 && saveData[46] <= levelSizes[saveData[41]] / 2 + 2)
      menuItems[15].paintGroupAt(graphics, 32 * 1 + 31, 121, 261, 0, 0, 0, 0, 0);
    
    // While an action is pending only the background is drawn; the phase logic is skipped.
    if (actionPending)
      return; 
    
    // Phase 6 is requested one frame earlier by the confirm branch below, and the menu state is
    // reset before it is entered.
    if (nextPhase == 6) {
      menuIndex = 0;
      cursorRow2 = 0;
      focusIndex = -1;
      itemBaseY = 165;
      contentY = itemBaseY + 25;
      updateAndDrawScreen(6);
      return;
    } 
    
    // Entry 0 becomes phase 10 or 11 when progress saveData[46] is half the level size plus 1 or
    // 2. With a level size of 10 those are progress values 6 and 7.
    nextPhase = menuIndex;
    if (menuIndex == 0) {
      if (saveData[46] == levelSizes[saveData[41]] / 2 + 1) {
        nextPhase = 10;
      } else if (saveData[46] == levelSizes[saveData[41]] / 2 + 2) {
        nextPhase = 11;
      } 
    } 

    // When the phase screen handles the frame itself, the menu text and input are skipped.
    if (updateAndDrawScreen(nextPhase)) {
      return;
    }

    drawText((menuIndex > 0) ? textTable[276 + menuIndex] : ("|" + "0" + textTable[276] + " " + textTable[399] + " " + getRemainingCount()), 31, 20, false);
    
    drawText(null, 31, 21, false);
    drawText(null, 31, 22, false);
    drawHeader(-1, -1, 31, 26);
    drawHeader(-1, -1, 31, 25);
    
    if (isKeyHeld(2105360)) {
      focusIndex = -1;
      if (menuIndex == 0) {
        if (saveData[46] == levelSizes[saveData[41]] / 2 + 1) {
          itemBaseY = 165;
          contentY = itemBaseY + 25;
        } else if (saveData[46] == levelSizes[saveData[41]] / 2 + 2) {
          itemBaseY = 165;
          contentY = itemBaseY + 25;
        } else if (saveData[47] == 2) {
          menuIndex = 0;
          cursorRow2 = 0;
          focusIndex = -1;
          itemBaseY = 165;
          contentY = itemBaseY + 25;
          nextPhase = 6;
        } else {
          bonusX = 1;
          bonusY = -60;
        }
      } 
      cursorRow2 = 0;
      if (menuIndex == 1 || menuIndex == 2)
        updateSlotCounts(menuIndex); 

      SoundPlayer.play(11);
    } else if (isKeyHeld(4100)) {
      // Moving up (+5 mod 6) and down (+1 mod 6) cycle through six entries. The later checks skip
      // entries that are not available: entries 1 and 5 when progress is 0, and entry 2 when
      // saveData[47] is 2 or progress is in the half..half+2 window.
      menuIndex = (menuIndex + 5) % 6;
      if (menuIndex == 2 && saveData[47] == 2)
        menuIndex = (menuIndex + 5) % 6; 
      if (saveData[46] == 0) {
        if (menuIndex == 1) {
          menuIndex = 0;
        } else if (menuIndex == 5) {
          menuIndex = 4;
        } 
      } 
      if (saveData[46] >= levelSizes[saveData[41]] / 2 && saveData[46] <= levelSizes[saveData[41]] / 2 + 2) {
    	  if (menuIndex == 2) {
    		  menuIndex = 1;  
    	  }
      }
      
      if (saveData[46] == levelSizes[saveData[41]] / 2 + 2) {
    	  if (menuIndex == 1) {
    		  menuIndex = 0;  
    	  }
    	  return;
      }
    } else if (isKeyHeld(16392)) {
      menuIndex = (menuIndex + 1) % 6;
      if (saveData[46] == 0) {
        if (menuIndex == 1) {
          menuIndex = 2;
        } else if (menuIndex == 5) {
          menuIndex = 0;
        } 
      }

      if (menuIndex == 2 && saveData[47] == 2)
    	  menuIndex = (menuIndex + 1) % 6;
      if (saveData[46] == levelSizes[saveData[41]] / 2 + 2) {
    	  if (menuIndex == 1) {
    		  menuIndex = 2;
    	  }
      }
      
      if (saveData[46] >= levelSizes[saveData[41]] / 2 && saveData[46] <= levelSizes[saveData[41]] / 2 + 2 ) {
    	  if (menuIndex == 2) {
    		  menuIndex = 3;
    		  return;
    	  }
      }
    } else if (isKeyHeld(1048576)) {
      actionPending = true;
      clearInput();
    } 
  }

  private static void resetSlide() {
    screenId = 37;
    itemBaseY = 260;
    bonusX = 0;
    bonusY = -60;
  }

  /**
   * Sets the width of each list row to n items of 55 pixels with 5-pixel gaps. For example, 3
   * items give 3*55 + 2*5 = 175.
   */
  private static void updateSlotCounts(int menuSel) {
    resetSlide();
    focusIndex = -1;
    menuIndex = menuSel;
    cursorRow2 = 0;
    if (saveData[1558] == 0) {
      for (int side = 0; side < 2; side++) {
        int base = (side == 0) ? 978 : 1158;
        int count = 0;
        for (int k = 0; k < 30; k++) {
          // Counts the entries whose 0x40 flag is set in the 30-byte blocks at 978 and 1158.
          if ((saveData[base + k] & 0x40) != 0)
            count++; 
        } 
        if (saveData[46] == levelSizes[saveData[41]] / 2 + 1)
          count = 1; 
        layoutSlots[side + 1][0][2] = 0 + count * 55 + 5 * (count - 1);
      } 
    } else {
      int total = saveData[1558] * 55 + 5 * (saveData[1558] - 1);
      layoutSlots[9][0][2] = total;
      int filled = 0;
      // Entries at 1592 are two words (4 bytes) each, so at most 18 fit before the end of the
      // 1664-byte buffer. An entry counts as filled if either word is non-zero.
      for (int k = 0; k < saveData[1558]; k++) {
        if (readWord(saveData, 1592 + k * 4) != 0 || 
          readWord(saveData, 1592 + k * 4 + 2) != 0)
          filled++; 
      } 
      layoutSlots[8][0][2] = filled * 55 + 5 * (filled - 1);
    } 
  }

  private static byte[] generateOpponentTeam(int cellX, int cellY) {
    byte[] result = new byte[3];
    result[0] = 40;
    result[1] = 40;
    result[2] = 0;
    setCell(cellX, cellY, true);
    int sumA = 0, sumB = 0;
    for (int k = 0; k < 10; k++) {
      sumA += animationFrames[0][k][5] + animationFrames[0][k][8] + animationFrames[0][k][10] + animationFrames[0][k][7];
      sumB += animationFrames[1][k][5] + animationFrames[1][k][8] + animationFrames[1][k][10] + animationFrames[1][k][7];
    } 
    // Each side's stat total over its 10 members is divided by 100. The higher side's lower bound
    // is raised by the gap. For example, sumA 450 and sumB 230 give scores 4 and 2, so A rolls in
    // range 12..14 and B in range 10..12. On equal scores the else branch is taken.
    int scoreA = sumA / 100;
    int scoreB = sumB / 100;
    if (scoreA > scoreB) {
      result[0] += Actor.randomRange(10 + scoreA - scoreB, 10 + scoreA);
      result[1] += Actor.randomRange(10, 10 + scoreB);
    } else {
      result[0] += Actor.randomRange(10, 10 + scoreA);
      result[1] += Actor.randomRange(10 + scoreB - scoreA, 10 + scoreB);
    } 
    sumA = sumB = 0;
    for (int k = 0; k < 10; k++) {
      sumA += animationFrames[0][k][9] + animationFrames[0][k][11] + animationFrames[0][k][12] + animationFrames[0][k][7];
      sumB += animationFrames[1][k][9] + animationFrames[1][k][11] + animationFrames[1][k][12] + animationFrames[1][k][7];
    } 
    scoreA = sumA / 100;
    scoreB = sumB / 100;
    if (scoreA > scoreB) {
      result[0] += Actor.randomRange(10 + scoreA - scoreB, 10 + scoreA);
      result[1] += Actor.randomRange(10, 10 + scoreB);
    } else {
      result[0] += Actor.randomRange(10, 10 + scoreA);
      result[1] += Actor.randomRange(10 + scoreB - scoreA, 10 + scoreB);
    } 
    // a draw is not allowed: nudge the first score until they differ
    while (result[0] == result[1]) {
      result[0] += Actor.randomRange(-3, 3);
    }
    result[0] = (byte)(result[0] & 0xFF);
    result[1] = (byte)(result[1] & 0xFF);
    int winner = (result[0] > result[1]) ? 0 : 1;
    int[] totals = new int[10];
    byte[] order = new byte[10];
    // Sums columns 5 onward for each of the winner's 10 members. The bubble sort below orders
    // those totals in descending order and keeps the member indices alongside them in order.
    for (int k = 0; k < 10; k++) {
      for (int m = 5; m < animationFrames[winner][k].length; m++)
        totals[k] += animationFrames[winner][k][m]; 
      order[k] = (byte)k;
    } 
    for (int k = 9; k > 0; k--) {
      for (int m = 0; m < k; m++) {
        if (totals[m] < totals[m + 1]) {
          swapElements(order, m, m + 1);
          int tmp = totals[m];
          totals[m] = totals[m + 1];
          totals[m + 1] = tmp;
        } 
      } 
    } 
    // Rolls 0-29 pick the best member, 30-59 the second, and 60-89 pick order[2..4] in bands of
    // ten. Rolls 90-99 pick order[5..9] in bands of two. For example, roll 75 gives order[3] and
    // roll 95 gives order[7].
    int roll = Actor.randomRange(0, 100);
    if (roll < 60) {
      result[2] = order[(roll < 30) ? 0 : 1];
    } else if (roll < 90) {
      result[2] = order[2 + (roll - 60) / 10];
    } else {
      result[2] = order[5 + (roll - 90) / 2];
    } 
    return result;
  }

  private static void runStateMachine() {
    switch (activeSlot) {
      case 0:
        beginScreen(34, true);
        drawMenuText(textTable[102], 50, 80, 0 + ((menuIndex == 0) ? 1 : 0));
        drawMenuText(textTable[103], 50, 130, 0 + ((menuIndex == 1) ? 1 : 0));
	        // 2105360 is the mask 2097152 combined with 8208.
	        if (isKeyHeld(2105360)) {
	          if (menuIndex == 0) {
	            currentSlot = saveData[40];
	            resetSlide();
	            focusIndex = 0;
	          } else {
	            activeSlot = 1;
	          } 
		      menuIndex = 0;
	          SoundPlayer.play(11);
	        } else if (isKeyHeld(65538)) {
	          menuIndex = (menuIndex + 1) % 2;
	        } else if (isKeyHeld(1025)) {
	        menuIndex = (menuIndex - 1 + 2) % 2;
	        } else if (isKeyHeld(1048576)) {
	          loadScene(32, 0);
	        } 
        return;
      
      case 1:
        beginScreen(36, true);
        if (isKeyHeld(2097152)) {
          activeSlot = 2;
          currentSlot = 0;
          resetGameData(true);
          saveState(true);
          copyHeader(1);
          difficulty = saveData[1];
          bestScore = saveData[13];
          SoundPlayer.play(11);
        } else if (isKeyHeld(1048576)) {
          activeSlot = 0;
        } 
        return;
      
      case 2:
        beginScreen(10, true);
        drawText(hints[currentSlot * 3], 10, 13, false);
        for (int k = 0; k < 7; k++) {
          drawCounter(loadTeam(currentSlot)[12 + k], 10, 21 + k);
          if (k < 5)
            drawSelector((currentSlot - 2 + k + 30) % 30, 10, 8 + k, false); 
          drawText(loadTeam(currentSlot)[12 + k]+"", 10, 43 + k, false);
        } 
        drawHeader(-1, -1, 10, 41);
        drawHeader(-1, -1, 10, 42);
        
        if (isKeyHeld(2105360)) {
          activeSlot = 3;
          menuIndex = 0;
          SoundPlayer.play(11);
          // Breaking here reaches clearInput, so the same press does not also act on screen 3.
          break;
        } else if (isKeyHeld(4100) || (isHeld(4100) && frameCounter > 0 && frameCounter % 3 == 0)) {
          currentSlot = (currentSlot - 1 + 30) % 30;
        } else if (isKeyHeld(16392) || (isHeld(16392) && frameCounter > 0 && frameCounter % 3 == 0)) {
          currentSlot = (currentSlot + 1) % 30;
        } else if (isKeyHeld(1048576)) {
          loadScene(32, 0);
        } 
        return;

      case 3:
        beginScreen(3, true);
        drawText(textTable[55 + difficulty], 3, 21, false);
        drawText(saveData[2] ==1 ? null : textTable[53], 3, 22, false);
        drawText(textTable[58 + bestScore], 3, 23, false);
        drawText(textTable[164 + saveData[41]], 3, 24, false);
        drawText(saveData[42] == 1 ? null : textTable[53], 3, 25, false);
        if (menuIndex < 5) {
          drawHeader(-1, -1, 3, 26 + menuIndex * 2);
          drawHeader(-1, -1, 3, 26 + menuIndex * 2 + 1);
        } 
        // The chosen values are ranges: difficulty 0..2, bestScore 0..3, and mode saveData[41]
        // 0..2, which indexes levelSizes and textTable from 164. saveData[2] and saveData[42]
        // toggle between 0 and 1.
        if (isKeyHeld(2097152)) {
          saveData[1] = (byte)difficulty;
          saveData[13] = (byte)bestScore;
          commitTeam();
          resetSlide();
          focusIndex = 0;
          menuIndex = 0;
          SoundPlayer.play(11);
        } else if (isHeld(4100)) {
          if (menuIndex == 0) {
            difficulty = (difficulty - 1 + 3) % 3;
          } else if (menuIndex == 1) {
            saveData[2] = (byte)((saveData[2] == 1) ? 0 : 1);
          } else if (menuIndex == 2) {
            bestScore = (bestScore - 1 + 4) % 4;
          } else if (menuIndex == 3) {
            saveData[41] = (byte)((saveData[41] - 1 + 3) % 3);
          } else if (menuIndex == 4) {
            saveData[42] = (byte)((saveData[42] == 1) ? 0 : 1);
          } 
        } else if (isHeld(24600)) {
          if (menuIndex == 0) {
            difficulty = (difficulty + 1) % 3;
          } else if (menuIndex == 1) {
            saveData[2] = (byte)((saveData[2] == 1) ? 0 : 1);
          } else if (menuIndex == 2) {
            bestScore = (bestScore + 1) % 4;
          } else if (menuIndex == 3) {
            saveData[41] = (byte)((saveData[41] + 1) % 3);
          } else if (menuIndex == 4) {
            saveData[42] = (byte)((saveData[42] == 1) ? 0 : 1);
          } else if (menuIndex == 5 && isKeyHeld(8208)) {
            saveData[1] = (byte)difficulty;
            saveData[13] = (byte)bestScore;
            saveState(true);
            loadScene(11, 0);
          } 
        } else if (isKeyHeld(1048576)) {
          saveData[1] = (byte)difficulty;
          saveData[13] = (byte)bestScore;
          saveState(true);
          activeSlot = 2;
          menuIndex = 0;
        } else {
          handleSelection();
        } 
        if (focusIndex2 == 0)
          return; 
        break;
      default:
        return;
    } 
    clearInput();
  }

  private static void initSaveData() {
    saveData = new byte[1664];
    saveData[11] = 1;
    saveData[6] = 0;
    saveData[0] = 0;
    saveData[2] = 1;
    resetGameData(true);
  }

  private static void resetGameData(boolean fullReset) {
    if (fullReset) {
      saveData[1] = 0;
      saveData[13] = 0;
      for (int k = 31; k <= 39; k++)
        saveData[k] = 0; 
      // 30 lies outside slots 0..29 and means no team is chosen yet.
      saveData[40] = 30;
      saveData[41] = 0;
      saveData[42] = 1;
      saveData[43] = 0;
    } 
    saveData[46] = 0;
    saveData[47] = 0;
    for (int k = 48; k < 1664; k++)
      saveData[k] = 0; 
    // The identity orders are written after the clear above, which would otherwise wipe them.
    for (int k = 0; k < 30; k++) {
      saveData[1488 + k] = (byte)k;
      saveData[1518 + k] = (byte)k;
    } 
  }

  /**
   * Order matters here: advanceTurn reads the matrix and counts that rebuildGrid and the progress
   * reset have just written.
   */
  private static void commitTeam() {
    saveData[40] = (byte)currentSlot;
    saveData[46] = 0;
    rebuildGrid(-1, -1, false, -1);
    advanceTurn();
    saveState(true);
  }

  // 30x30 pair matrix stored from offset 78; row == -1 rebuilds it from scratch
  private static void rebuildGrid(int row, int col, boolean vertical, int slotIndex) {
    if (row == -1) {
      for (int r1 = 0; r1 < 30; r1++) {
        for (int r2 = r1 + 1; r2 < 30; r2++) {
          // Teams 0-14 and 15-29 form two halves, and each half is split into groups of five. In
          // mode 0, a pair such as 3/4 in the same group gets 3, 3/7 in the same half gets 4, and
          // 3/20 across halves gets 2. Mode 1 gives every pair 2. Mode 2 falls through to 1.
          if (r1 / 15 != r2 / 15) {
            if (saveData[41] == 0 || saveData[41] == 1) {
              saveData[78 + r1 * 30 + r2] = 2;
              saveData[78 + r2 * 30 + r1] = 2;
              continue;
            } 
          } else if (r1 / 5 == r2 / 5) {
            if (saveData[41] == 0) {
              saveData[78 + r1 * 30 + r2] = 3;
              saveData[78 + r2 * 30 + r1] = 3;
              continue;
            } 
            if (saveData[41] == 1) {
              saveData[78 + r1 * 30 + r2] = 2;
              saveData[78 + r2 * 30 + r1] = 2;
              continue;
            } 
          } else {
            if (saveData[41] == 0) {
              saveData[78 + r1 * 30 + r2] = 4;
              saveData[78 + r2 * 30 + r1] = 4;
              continue;
            } 
            if (saveData[41] == 1) {
              saveData[78 + r1 * 30 + r2] = 2;
              saveData[78 + r2 * 30 + r1] = 2;
              continue;
            } 
          } 
          saveData[78 + r1 * 30 + r2] = 1;
          saveData[78 + r2 * 30 + r1] = 1;
        } 
        // A team is never paired with itself.
        saveData[78 + r1 * 30 + r1] = 0;
      } 
    } else {
      // The decrement runs before 0x8 is set so that the subtraction cannot clear that flag. The
      // reverse cell is decremented and has bits 0x18 cleared.
      saveData[78 + row * 30 + col] = (byte)((saveData[78 + row * 30 + col] & 0xFF) - 1);
      saveData[78 + row * 30 + col] = (byte)(saveData[78 + row * 30 + col] & 0xFF | 0x8);
      // Per-team counts at 48 stop at the level size for the current mode.
      if (saveData[48 + row] < levelSizes[saveData[41]])
        saveData[48 + row] = (byte)(saveData[48 + row] + 1); 
      saveData[78 + col * 30 + row] = (byte)((saveData[78 + col * 30 + row] & 0xFF) - 1);
      saveData[78 + col * 30 + row] = (byte)(saveData[78 + col * 30 + row] & 0xFF & 0xE7);
      if (saveData[48 + col] < levelSizes[saveData[41]])
        saveData[48 + col] = (byte)(saveData[48 + col] + 1); 
      if (vertical) {
        // Adding 32 updates the upper bits and wraps within the byte.
        saveData[78 + row * 30 + col] = (byte)(((saveData[78 + row * 30 + col] & 0xFF) + 32) & 0xFF);
      } else {
        saveData[78 + col * 30 + row] = (byte)(((saveData[78 + col * 30 + row] & 0xFF) + 32) & 0xFF);
      } 
      saveData[1188 + slotIndex] = (byte)(saveData[1188 + slotIndex] + 1);
    } 
  }

  private static boolean advanceTurn() {
    byte[] column = new byte[900];
    byte[] counts = new byte[30];
    // Works on copies so that computeColumns cannot alter the stored matrix. Its 30-byte result
    // goes to 1158.
    System.arraycopy(saveData, 78, column, 0, 900);
    System.arraycopy(saveData, 48, counts, 0, 30);
    if (anyAlive(counts)) {
      System.arraycopy(computeColumns(column), 0, saveData, 1158, 30);
      return true;
    }
    return false;
  }

  private static int getRemainingCount() {
    // Games left for the current team in this mode.
    return levelSizes[saveData[41]] - saveData[48 + saveData[40]];
  }

  private static boolean anyAlive(byte[] counts) {
    for (int k = 0; k < 30; k++) {
      if (counts[k] < levelSizes[saveData[41]])
        return true; 
    } 
    // Once every team has reached the level size, saveData[47] is set to 1 as a side effect.
    saveData[47] = 1;
    return false;
  }
}
