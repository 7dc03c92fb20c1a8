import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCore extends Canvas implements Runnable
{
  public static final int[] ammoCounts = { 3, 3, 2, 4 };
  public static final int[] cellValues;
  public static final int[] ditherTable;
  public static Graphics graphics;
  public static int screenId;
  public static long frameCount;
  public static SpriteSheet[] menuItems;
  public static int coins;
  public static SoundPlayer mediaManager;
  static int stage;
  public static boolean flipped;
  static boolean introComplete;
  static int mouseX;
  static int mouseY;
  static String confirmText;
  static boolean dialogOpen;
  static String operatorUrl;
  static String dialogText;
  static boolean confirmed;
  static int itemFlags;
  static int textLength;
  static short[] stats;
  static int glyphStart;
  static int gameMode;
  public static boolean clipText;
  public static String[] textTable;
  static RecordStore recordStore;
  static RecordEnumeration recordEnum;
  static byte[] saveData;
  static int recordOffset;
  static int recordIndex;
  static short[] recordShorts;
  static byte[] recordBytes;
  static int keyCode;
  static int menuIndex;
  static int recordVersion;
  static int idleCounter;
  static boolean recordDirty;
  static int recordSize;
  static int recordPos;
  static int recordMax;
  static int recordMin;
  static int recordLimit;
  static boolean saveExists;

  // Pairs the 30 entries at random where the relation table allows it.
  // A value of 30 means no partner was found; bit 0x40 flags one side of each pair.
  private static final byte[] buildPairing(byte[] relation)
  {
    byte[] pairIndex = new byte[30];
    byte[] seen = new byte[30];

    for (int r = 0; r < 30; ++r) {
      if (seen[r] == 1)
        continue;

      // Marked first so an entry can never pair with itself.
      seen[r] = 1;
      // The modulo keeps the starting candidate within 0..29.
      int start = Utils.randomInt(r + 1, 30) % 30;
      int candidate = start;
      // A candidate needs a non-zero low three bits in the relation and must still be free. The
      // scan wraps once around the table.
      while ((seen[candidate] == 1) || (relation[r * 30 + candidate] & 0xFF & 0x7) == 0) {
        candidate = (candidate + 1) % 30;
        if (start == candidate) {
          // 30 lies outside 0..29 and marks an entry left without a partner.
          pairIndex[r] = 30;
          break;
        }
      }
      if (pairIndex[r] == 30)
        continue;

      seen[candidate] = 1;
      pairIndex[r] = (byte)candidate;
      pairIndex[candidate] = (byte)r;

      // Bit 3 of the relation decides which side gets 0x40. When saveData[41] is 2, a coin flip
      // decides instead.
      boolean swap = ((relation[r * 30 + candidate] & 0xFF & 0x8) >> 3) == 0;
      if (saveData[41] == 2) {
        swap = Utils.randomInt(0, 2) == 0;
      }
      if (swap)
        pairIndex[r] = (byte)(pairIndex[r] | 0x40);
      else
        pairIndex[candidate] = (byte)(pairIndex[candidate] | 0x40);
    }

    return pairIndex;
  }

  static void saveRecord(boolean save)
  {
    // All errors are swallowed, so callers get no sign of a failed load or save.
    try
    {
      recordStore = RecordStore.openRecordStore("NBA", true);
      // The enumeration is not kept updated, so it may not show a record added after it was taken.
      recordEnum = recordStore.enumerateRecords(null, null, false);

      int count = 0;

      if (!recordEnum.hasNextElement()) {
        initSaveData();
        recordStore.addRecord(saveData, 0, saveData.length);
      }

      if (save) {
        if (recordEnum.hasNextElement()) {
          int id = 0;
          id = recordEnum.nextRecordId();
          // Only the first record is read or written.
          recordStore.setRecord(id, saveData, 0, saveData.length);
        }
      }
      else if (recordEnum.hasNextElement()) {
        int id = 0;
        id = recordEnum.nextRecordId();
        recordStore.getRecord(id, saveData, 0);
      }

      recordStore.closeRecordStore();
      recordEnum.destroy();

      recordStore = null;
      recordEnum = null;
    }
    catch (Exception localException)
    {
    }
  }

  private static final void updateSplash()
  {
    runRecordScript(22, true);

    if (GameCore.isKeyHeld(1048576))
       GameCore.enterScreen(32, 0);
  }

  private static final void updateMainMenu()
  {
    runRecordScript(24, true);

    if (GameCore.isKeyHeld(1048576)) {
      GameCore.enterScreen(32, 0);
      return;
    }if (GameCore.isKeyHeld(2105360)) {
      if (GameCore.menuIndex == 0) {
        GameCore.enterScreen(23, 0);
        return;
      }if (GameCore.menuIndex == 1) {
        GameCore.enterScreen(45, 0);
        return;
      }
    } else {
      GameCore.updateMenuCursor();
    }
  }

  private static void updateModeMenu()
  {
    runRecordScript(23, true);

    int firstLine = 0;

    // ammoCounts gives the number of lines on each page, and the page text starts after all
    // earlier pages' lines. Page 2 starts at 3+3 = 6, that is entry 299.
    int pageCount = ammoCounts.length;

    for (int page = 0; page < GameCore.menuIndex; ++page) {
      firstLine += ammoCounts[page];
    }
    int y = 65;
    int lineGap = 60;

    // Two-line pages use double spacing so they fill the same height.
    if (ammoCounts[GameCore.menuIndex] == 2) {
      lineGap = 120;
    }
    for (int line = 0; line < ammoCounts[GameCore.menuIndex]; ++line) {
      drawGradientBox(16711680, 0, 10, y, 10, 10);
      GameCore.wrapTextLimited(GameCore.textTable[293 + firstLine + line], 30, y, 790528, 200);
      y += lineGap;
    }

    GameCore.drawTextAt(new StringBuffer().append(GameCore.menuIndex + 1).append("/").append(pageCount).toString(), 23, 9, false);

    int base = 0;
    int step = 0;
    if (GameCore.isKeyHeld(1048576)) {
      GameCore.enterScreen(24, 0);
      return;
    }if (GameCore.isKeyHeld(2113544)) {
      base = GameCore.menuIndex; step = 1;
    }
    else if (GameCore.isKeyHeld(4100)) {
      // Stepping back adds pageCount so page 0 wraps to the last page, e.g. 3 of 4.
      base = GameCore.menuIndex - 1; step = pageCount;
    }
    else {
      return;
    }

    GameCore.menuIndex = ((base + step) % pageCount);
  }

  private static final void updateIntro()
  {
    runRecordScript(0, true);

    if (stage == 0) {
      recordOffset = 72960;
      recordIndex = 0;
      stage = 1;
    }
    if (stage == 1)
    {
      drawIntroRoll();
    }
    if (stage == 2) {
      wrapTextLimited(textTable[383], 120, 160, 856080, 220);
    }
    if (GameCore.isKeyHeld(1048576))
       GameCore.enterScreen(32, 0);
  }

  // Scrolls the intro text upwards; positions are in 8.8 fixed point.
  private static final void drawIntroRoll()
  {
    // The roll runs in 8.8 fixed point and is clipped to the band 80..280 px. 72960 is 285 px,
    // 81920 is the 320 px bottom edge and 40960 is 160 px, so each frame moves the text up 2 px.
    setClipRect(graphics, 0, 80, 240, 200);
    int minY = 40960;
    recordOffset -= 512;
    int y = recordOffset;
    int blockHeight = 0;
    for (int block = 0; block < 10; ++block) {
      if (block == 0) {
        clipText = false;
        int lines = GameCore.wrapTextLimited(textTable[374], 120, y >> 8, 856080, 220);
        clipText = true;
        // Two extra lines leave room for the name line drawn under this block.
        blockHeight = lines + 2;
      } else if (block != 9) {
        clipText = false;
        blockHeight = GameCore.wrapTextLimited(textTable[(374 + block)], 120, y >> 8, 856080, 220);
        clipText = true;
      }
      // Turns a line count into a height at 13 px per line plus one spare line. For example, 3
      // lines give (3+1)*13 = 52 px, or 13312 in 8.8.
      blockHeight = (blockHeight + 1) * 13 << 8;
      if ((block == 0) && (y < 81920) && (y + blockHeight > 0)) {
        int lines = GameCore.wrapTextLimited(textTable[374], 120, y >> 8, 856080, 220);

        GameCore.wrapTextLimited(new StringBuffer().append(textTable[373]).append(" ").append(GloftKBPB.name).toString(), 120, (y >> 8) + 13 * (lines + 1), 856081, 220);
      }
      else if ((block != 9) && (y < 81920) && (y + blockHeight > 0)) {
        GameCore.wrapTextLimited(textTable[(374 + block)], 120, y >> 8, 856080, 220);
      }
      else if ((block == 9) && (y < 81920)) {
        // The last block sits 100 px below the previous one until it reaches 160 px. From then on
        // it stays clamped and recordIndex counts frames, so after 50 frames stage advances to the
        // static screen.
        y += 25600; if (y < minY) {
          y = minY; ++recordIndex;
        }
        if (recordIndex < 50) {
          GameCore.wrapTextLimited(textTable[383], 120, y >> 8, 856080, 220);
        }
        else {
          ++stage;
        }
      }
      y += blockHeight;
    }
    setClipRect(graphics, 0, 0, 240, 320);
  }

  private static final void loadRecordData()
  {
    // Allocated before the try so lookups still have a table if reading fails.
    recordShorts = new short[50];

    try
    {
      DataInputStream stream = openStream(textTable[52]);
      // the size includes the table of 50 two-byte offsets
      int size = stream.readUnsignedShort();
      recordBytes = new byte[size - 100];

      for (int i = 0; i < 50; ++i) {
        recordShorts[i] = (short)stream.readUnsignedShort();
      }
      stream.read(recordBytes, 0, size - 100);
      closeStream(stream);
    }
    catch (Exception localException)
    {
    }
  }

  private static final void runRecordScript(int elementIndex, boolean performActions)
  {
    short start = 0;

    if (elementIndex != 0) {
      start = recordShorts[(elementIndex - 1)];
    }
    if (performActions) {
      recordDirty = false;
      idleCounter += 1;
      // The first byte of an element is the menu item count minus one. updateMenuCursor wraps
      // modulo this value, so it must be set before the cursor moves. enterScreen leaves it at 0.
      recordVersion = (recordBytes[start] + 1);
    }
    int entry = GameCore.findRecordEntry(elementIndex, 0);
    // findRecordEntry skips the entry-count byte, so that byte sits just before the first entry.
    byte count = recordBytes[(entry - 1)];
    for (int i = 0; i < count; ++i) {
      entry = GameCore.stepRecord(entry, performActions);
    }
  }

  private static final int findRecordEntry(int elementIndex, int indexInElement)
  {
    int offset = 0;

    if (elementIndex != 0) {
      offset = recordShorts[(elementIndex - 1)];
    }
    ++offset;

    byte count = recordBytes[offset];
    ++offset;

    // Also returns -1 for an element with no entries.
    if ((indexInElement < 0) || (indexInElement >= count)) {
      return -1;
    }
    // each entry starts with its length byte
    int i = 0;
    // Each pass jumps over one entry, from its length byte to the next length byte.
    while (i++ < indexInElement) {
      offset = recordBytes[offset] + offset + 1;
    }
    return offset;
  }

  private static final int stepRecord(int stepIndex, boolean applyRenderLogic)
  {
    // The end offset is taken from the length byte before any header is read. Entry layout:
    // length, type, frame, flags, then five menu bytes if flags has 0x4, then the type's payload.
    int next = recordBytes[stepIndex] + stepIndex + 1;
    ++stepIndex;
    byte type = recordBytes[stepIndex];
    ++stepIndex;
    int frame = recordBytes[stepIndex];
    ++stepIndex;
    byte flags = recordBytes[stepIndex];
    ++stepIndex;
    boolean selected = false;
    if ((flags & 0x4) != 0) {
      // menu-bound entry: five extra bytes, the first one is the menu index
      if ((applyRenderLogic) && (recordBytes[stepIndex] == menuIndex)) {
        stepIndex += 5;

        // The highlighted look of a selected menu entry is the next frame.
        selected = true; ++frame;
      }
      else {
        stepIndex += 5;
      }
    }
    // Entries with 0x10 are stepped over without drawing.
    if ((flags & 0x10) != 0)
    {
      return next;
    }

    if (type == 1)
    {
      // A menu-bound box is drawn only while its item is selected.
      if (((flags & 0x4) == 0) || (selected)) {
        GameCore.drawRecordAt(stepIndex, -1, applyRenderLogic);
      }

    }
    else
    {
      // Non-sprite entries wait for any grow-in earlier in the list. Type 1 entries are not
      // checked here because drawSprite handles that itself.
      if ((recordDirty) && (applyRenderLogic))
      {
        return next;
      }

      if (type == 0)
      {
        GameCore.drawRect(stepIndex);
      }
      else if ((type == 2) || (type == 3) || (type == 17))
      {
        GameCore.drawTextEntry(type, stepIndex, selected, null, flags);
      }
      else {
        recordMin = readShort(recordBytes, stepIndex);

        stepIndex += 2;
        recordLimit = readShort(recordBytes, stepIndex);

        stepIndex += 2;
        byte mode = recordBytes[stepIndex];
        int sprite = GameCore.toSpriteIndex(type);

        if ((type == 4) || (type == 6) || (type == 11) || (type == 12))
        {
          menuItems[sprite].paintGroupAt(graphics, frame, recordMin, recordLimit, 0, 0, 0, mode, -1);
        }
        else
        {
          int time = idleCounter;

          // With 0x20 the animation holds its last frame instead of running past its total
          // duration.
          if (((flags & 0x20) != 0) && (idleCounter >= GameCore.menuItems[sprite].getTotalDuration(frame)))
            time = GameCore.menuItems[sprite].getTotalDuration(frame) - 1;
          GameCore.drawAnimFrame(sprite, frame, time, recordMin, recordLimit, mode, 0);
        }
      }
    }
    return next;
  }

  /**
   * Callers index menuItems with the result, so only the listed types may reach them. Any other
   * type gives -1.
   */
  private static final int toSpriteIndex(int soundEvent)
  {
    if ((soundEvent == 4) || (soundEvent == 5)) {
      return 14;
    }
    if ((soundEvent == 6) || (soundEvent == 8)) {
      return 15;
    }
    if (soundEvent == 9) {
      return 13;
    }
    if (soundEvent == 10) {
      return 18;
    }
    if (soundEvent == 11) {
      return 20;
    }
    if (soundEvent == 14) {
      return 10;
    }
    if ((soundEvent == 12) || (soundEvent == 15)) {
      return 21;
    }
    if (soundEvent == 16) {
      return 24;
    }
    if (soundEvent == 18) {
      return 22;
    }

    return -1;
  }

  private static final void drawRect(int stepIndex)
  {
    recordMin = readShort(recordBytes, stepIndex);

    stepIndex += 2;
    recordLimit = readShort(recordBytes, stepIndex);

    stepIndex += 2;
    int color = readInt(recordBytes, stepIndex);

    stepIndex += 4;
    int right = recordMin + readShort(recordBytes, stepIndex);

    stepIndex += 2;
    int bottom = recordLimit + readShort(recordBytes, stepIndex);

    graphics.setColor(color);
    GameCore.fillRegion(recordMin, recordLimit, right, bottom);
  }

  private static final void drawRecordAt(int stepIndex, int overrideWidth, boolean applyActions)
  {
    drawSprite(stepIndex, overrideWidth, applyActions, 0);
  }

  private static final void drawSprite(int stepIndex, int overrideWidth, boolean applyClipLogic, int cropWestPercent)
  {
    recordMin = readShort(recordBytes, stepIndex);

    stepIndex += 2;
    recordLimit = readShort(recordBytes, stepIndex);

    stepIndex += 2;
    int startColor = readInt(recordBytes, stepIndex);

    stepIndex += 4;
    int endColor = readInt(recordBytes, stepIndex);

    stepIndex += 4;
    int width = readShort(recordBytes, stepIndex);

    stepIndex += 2;
    int height = readShort(recordBytes, stepIndex);

    // the override is a percentage of the stored width
    if (overrideWidth != -1) {
      overrideWidth = width * overrideWidth / 100;
    }
    // Shifts the box right by the cropped amount so its right edge stays put.
    if (cropWestPercent == 1) {
      recordMin += width - overrideWidth;
    }
    // A non-zero recordMax replaces the stored start colour.
    if (recordMax != 0) {
      startColor = recordMax;
    }

    stepIndex += 2;
    byte colorModel = recordBytes[stepIndex];
    ++stepIndex;

    byte misc = recordBytes[stepIndex];

    // grow in from the start position over the first frames
    if ((applyClipLogic) && (misc > 0) && (idleCounter <= misc + 1))
    {
      // While this is set, later non-sprite entries and later sprites drawn with applyClipLogic
      // are skipped until the grow-in ends. Entries earlier in the list still draw.
      recordDirty = true;

      ++stepIndex;
      int startX = readShort(recordBytes, stepIndex);

      stepIndex += 2;
      int startY = readShort(recordBytes, stepIndex);

      recordMin = startX - idleCounter * (startX - recordMin) / (misc + 1);
      recordLimit = startY - idleCounter * (startY - recordLimit) / (misc + 1);

      width = width * idleCounter / (misc + 1);
      height = height * idleCounter / (misc + 1);
    }
    else if ((applyClipLogic) && (recordDirty))
    {
      // Another box is still growing this frame, so this one waits.
      return;
    }

    if (colorModel == 8)
    {
      drawGradientBox(startColor, endColor, recordMin, recordLimit, overrideWidth >= 0 ? overrideWidth : width, height);
    }
    else
    {
      GameCore.drawBox(recordMin, recordLimit, overrideWidth >= 0 ? overrideWidth : width, height);
    }
  }

  private static final void drawTextEntry(int soundEvent, int stepIndex, boolean applyActions, String overrideText, int stepMode)
  {
    recordMin = readShort(recordBytes, stepIndex);

    stepIndex += 2;
    recordLimit = readShort(recordBytes, stepIndex);

    stepIndex += 2;
    int palette = recordBytes[stepIndex];

    stepIndex += 1;
    int textId = readShort(recordBytes, stepIndex);

    // An out-of-range id is tolerated only when replacement text is supplied.
    if ((textId < 0) || (textId >= textTable.length))
    {
      if (overrideText == null) {
        return;
      }
    }
    stepIndex += 2;
    int maxWidth = readShort(recordBytes, stepIndex);
    stepIndex += 2;
    int align = recordBytes[stepIndex] & 0xFF;

    // A selected item forces palette 1, and a positive recordPos overrides both.
    if (applyActions)
      palette = 1;

    if (recordPos > 0) {
      palette = recordPos;
    }
    // Alignment goes above bit 16 and the style byte sets 16 or 32, so neither collides with the
    // palette in the low bits.
    palette |= align << 16;

    stepIndex += 1;
    if (recordBytes[stepIndex] == 0)
    {
      palette |= 0;
    }
    else if (recordBytes[stepIndex] == 1)
    {
      palette |= 16;
    }
    else
    {
      palette |= 32;
    }
    if ((soundEvent == 2) || (soundEvent == 17))
      palette |= 0;
    else if (soundEvent == 3) {
      palette |= 4096;
    }
    if (overrideText == null) {
      overrideText = textTable[textId];
    }

    if ((stepMode & 0x8) != 0) {
      GameCore.drawScrollingText(overrideText, recordLimit, palette);
    } else {
      GameCore.wrapTextLimited(overrideText, recordMin + recordSize, recordLimit, palette, maxWidth);
    }
  }

  private static final void drawTextAt(String textOverride, int elementIndex, int indexInElement, boolean applyActions)
  {
    int entry;
    if ((entry = findRecordEntry(elementIndex, indexInElement)) != -1)
    {
      byte type;
      // Only text entry types are drawn here. The header is skipped the same way stepRecord does
      // it.
      if (((type = recordBytes[(entry + 1)]) != 2) && (type != 3) && (type != 17))
      {
        return;
      }

      entry += 2;
      byte flags = recordBytes[(entry + 1)];
      entry += 2;
      if ((flags & 0x4) != 0) {
        entry += 5;
      }
      drawTextEntry(type, entry, applyActions, textOverride, flags);
    }
  }

  private static final void drawSpriteAt(int overrideCropWestPercent, int elementIndex, int indexInElement, int cropWestPercent)
  {
    int entry;
    if ((entry = findRecordEntry(elementIndex, indexInElement)) != -1)
    {
      byte type;
      if ((type = recordBytes[(entry + 1)]) != 1) {
        return;
      }

      entry += 2;
      byte flags = recordBytes[(entry + 1)];
      entry += 2;
      if ((flags & 0x4) != 0) {
        entry += 5;
      }
      GameCore.drawSprite(entry, overrideCropWestPercent, true, cropWestPercent);
    }
  }

  private static final void drawSpriteAtBase(int overrideCropWestPercent, int elementIndex, int indexInElement)
  {
    drawSpriteAt(overrideCropWestPercent, elementIndex, indexInElement, 0);
  }

  private static final void applyFrameEffect(int overrideFrame, int overrideTime, int elementIndex, int indexInElement)
  {
    int entry;
    if ((entry = findRecordEntry(elementIndex, indexInElement)) != -1)
    {
      byte type;
      if (((type = recordBytes[(entry + 1)]) != 5) && (type != 8) && (type != 10))
      {
        return;
      }

      ++entry;
      byte frame = recordBytes[(entry + 1)];
      ++entry;
      byte flags = recordBytes[(entry + 1)];
      entry += 2;
      if ((flags & 0x4) != 0) {
        entry += 5;
      }
      recordMin = readShort(recordBytes, entry);

      entry += 2;
      recordLimit = readShort(recordBytes, entry);

      entry += 2;
      byte mode = recordBytes[entry];
      int sprite = toSpriteIndex(type);

      GameCore.drawAnimFrame(sprite, overrideFrame == -1 ? frame : overrideFrame, overrideTime == -1 ? frameCount : overrideTime, recordMin, recordLimit, mode, 0);
    }
  }

  private static final void drawGroupSprite(int baselineOffset, int elementIndex, int indexInElement, boolean buttonDown)
  {
    int entry;
    if ((entry = GameCore.findRecordEntry(elementIndex, indexInElement)) != -1)
    {
      byte type;
      if (((type = recordBytes[(entry + 1)]) != 4) && (type != 6) && (type != 12) && (type != 13) && (type != 14))
      {
        return;
      }

      ++entry;
      byte frame = recordBytes[(entry + 1)];
      ++entry;
      byte flags = recordBytes[(entry + 1)];
      entry += 2;
      if ((flags & 0x4) != 0) {
        entry += 5;
      }
      recordMin = readShort(recordBytes, entry);

      entry += 2;
      recordLimit = readShort(recordBytes, entry);

      entry += 2;
      byte mode = recordBytes[entry];
      int sprite = GameCore.toSpriteIndex(type);
      int group = baselineOffset == -1 ? frame : baselineOffset;
      // The pressed look uses the group after the stored one.
      if (buttonDown) {
        group++;
      }

      menuItems[sprite].paintGroupAt(graphics, group, recordMin + recordSize, recordLimit, 0, 0, 0, mode, -1);
    }
  }

  private static final void updateMenuCursor()
  {
    if (GameCore.isKeyHeld(65538)) {
      // Adding recordVersion keeps the dividend non-negative when stepping back from 0. With 3
      // items the cursor moves 0 -> 2.
      menuIndex = ((menuIndex + 1 + recordVersion) % recordVersion);

      // Clears input so one press moves the cursor only once.
      GameCore.clearInput();
    }if (GameCore.isKeyHeld(1025)) {
      menuIndex = ((menuIndex - 1 + recordVersion) % recordVersion);

      GameCore.clearInput();
    }
  }

  static void enterScreen(int target, int entryIndex)
  {
    if (target == 30) {
      screenId = 4;

      if (gameMode == 8) {
        glyphStart = (314 + Utils.randomInt(0, 2));
      }
      else if (gameMode == 16) {
        glyphStart = (311 + Utils.randomInt(0, 2));
      }
      else {
        glyphStart = (297 + Utils.randomInt(0, 7));
      }
    }
    else if ((target == 26) || (target == 27)) {
      screenId = 33;
    }
    else if (target == 1) {
      screenId = 45;
      SoundPlayer.stop();
    }
    else if (target == 44) {
      screenId = 34;
    }
    else if (target == 12) {
      screenId = 35;
      saveExists = false;
      itemFlags = -1;
    }
    else if ((target == 6) || (target == 35)) {
      screenId = 36;
      textLength = 0;
    }
    else if (target == 38) {
      screenId = 39;
      resetPrompt();

      glyphStart = 252;

      int own = flipped ? 0 : 19;
      int other = flipped ? 19 : 0;

      // pick a comment depending on the score difference
      int roll = Utils.randomInt(0, 3);
      if (stats[(own + 0)] > stats[(other + 0)])
      {
        if (stats[(own + 0)] > stats[(other + 0)] + 15)
          glyphStart = (roll == 0 ? 247 : 248);
        else
          glyphStart = (249 + roll);
      }
      else if (stats[(own + 0)] < stats[(other + 0)])
      {
        if (stats[(own + 0)] < stats[(other + 0)] - 15)
          glyphStart = (roll == 0 ? 256 : 257);
        else {
          glyphStart = (253 + roll);
        }
      }
    }
    else if (target == 14) {
      screenId = 10;
    }
    else if (target == 32) {
      screenId = 3;
      SoundPlayer.play(5, false);
    }
    else if (target == 22) {
      screenId = 40;
    }
    else if (target == 45) {
      screenId = 42;
    }
    else if (target == 49) {
      screenId = 2;
    }
    else if (target == 11) {
      screenId = 16;
    }
    else if (target == 17) {
      screenId = 14;
    }
    else if (target == 23) {
      screenId = 26;
    }
    else if (target == 0) {
      screenId = 25;
    }
    else if (target == 21) {
      screenId = 21;
    }
    else if (target == 24) {
      screenId = 44;
    }
    else if (target == 28) {
      // Only the prompt is reset here, and screenId keeps its value.
      resetPrompt();
    }
    else if (target == 5) {
      screenId = 22;
    }

    // Resetting idleCounter and recordVersion restarts the grow-in and menu count for the new
    // screen.
    keyCode = target;
    menuIndex = entryIndex;
    recordVersion = 0;
    idleCounter = 0;
  }
}
