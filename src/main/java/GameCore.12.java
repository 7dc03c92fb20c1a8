import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * 游戏核心画布 / Game core canvas.
 */
public final class GameCore extends Canvas implements Runnable {

    public static final int[] ditherTable;

    public static final int[] cellValues;

    public static GloftKBPB midlet;     // 游戏入口引用 / MIDlet entry point
    public static Display display;      // 显示管理器 / Display manager

    public static int screenId;
    public static long lastTickTime;
    public static long frameCount;      // 帧计数器 / Frame counter
    public static int focusIndex2;
    public static int frameCounter;

    public static SpriteSheet[] menuItems;
    public static SpriteSheet currentItem;

    static int stage;                       // 加载阶段 / Loading stage

    static int[][] menuPositions;
    static int[] menuDelays;
    static int menuCursor;
    static int menuPage;
    static int menuSelection;
    static int firstVisibleSlot;

    static String confirmText;
    static String[] labelsA;
    static String[] hints;
    static boolean muted;

    public static int delayFrames;
    public static int lastScreen;

    public static String[] textTable;       // 字符串表 / String table
    public static String[] labels3;
    public static byte[] imageData;
    public static byte[] imageMask;
    public static Image splashImage;        // 启动画面 / Splash image
    public static boolean splashShown;

    /**
     * seekEntry first stores the table's entry count here, then the chosen entry's length.
     * readEntry sizes its buffer from the second value.
     */
    protected static int pageIndex;         // 当前资源条目长度 / Length of the current resource entry
    protected static byte[] pageData;       // 资源偏移表 / Resource offset table
    /**
     * Offsets used here: 5 vibration flag, 40 a team index, 46 bumped per round, 48 one byte per
     * team, 78..977 points matrix, 978..1007 pairing copy, 1038 and 1098 one short per team,
     * 1158..1187 pairings, 1188..1487 sort keys, 1488..1547 group tables, 1548..1557 top five.
     */
    static byte[] saveData;                 // 存档数据缓冲区 / Game save data buffer

    static int menuIndex;                   // 选项索引 / Selected option

    private static String[] loadStrings(String filename, int lang) {
        try {
            DataInputStream dis = openStream(filename);
            // The file holds an unsigned short count, then that many modified-UTF-8 strings.
            int count = dis.readUnsignedShort();
            String[] strings = new String[count];
            for (int i = 0; i < count; i++) strings[i] = dis.readUTF();
            closeStream(dis);
            if (lang == 0) {
                // Language 0 needs at least 383 strings. A shorter table throws, and the method
                // returns null.
                strings[380] += "|1Alex Rowan^|1Blair Ostin^|1Casey Mart^|1Dana Perle";
                strings[381] += "|1Eli Varn^|1Finn Holt^|1Gale Rusk^|1Hale Doran^|1Ivo Tamm^|1Jory Kest^|1Kit Lomax^|1Lane Pryor^|1Milo Stroud^|1Noel Bram^|1Oren Vale^|1Pax Telford^|1Quin Marsh^|1Rhys Olden^|1Sage Corrin^|1Tate Wilder";
                strings[382] += "|1Uma Fenwick^|1Vera Ashby^|1Wren Calder";
            }
            return strings;
        } catch (Exception e) { return null; }
    }

    // 由头部、尾部和所选调色板块拼出PNG / Rebuilds a PNG from its header, tail and the chosen palette chunk
    public static Image createPaletteImage(byte[] data, int palette) {
        // The data starts with three little-endian lengths: head, tail and one palette. Every
        // palette block has that same length.
        int headLen = readShortLE(data, 0);
        int tailLen = readShortLE(data, 2);
        int paletteLen = readShortLE(data, 4);
        byte[] png = new byte[headLen + tailLen + paletteLen];
        System.arraycopy(data, 6, png, 0, headLen);
        System.arraycopy(data, 6 + headLen, png, headLen + paletteLen, tailLen);
        // The palette block sits after the tail and two skipped bytes, but is written between head
        // and tail. With headLen 33, tailLen 100, paletteLen 20 and palette 2 it is read from
        // 6+33+100+2+40 = 181.
        System.arraycopy(data, 6 + headLen + tailLen + 2 + palette * paletteLen, png, headLen, paletteLen);
        return Image.createImage(png, 0, headLen + paletteLen + tailLen);
    }

    private static int readShortLE(byte[] data, int offset) {
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8;
    }

    public static boolean isDifferent(boolean first, boolean second) {
        if (first != second) {
            return true;
        }
        return false;
    }

    // 每次调用加载一个阶段的资源并绘制进度 / Loads one stage of resources per call and draws the progress
    private static void loadStep() {
        // Each call runs one stage and then increments it. Stage 0 must load the string table and
        // sprite 23 first, because every later stage draws a frame of that sprite.
        if (stage != -1) {
            if (stage == 0) {
                prepareScreen(false);
                textTable = loadStrings("/0str.bin", 0);
                menuItems = new SpriteSheet[26];
                menuItems[23] = new SpriteSheet(readEntry(openStream(textTable[0]), 0));
                menuItems[23].createImages(0, 0, -1, -1, true);
                new Bootstrap(0, 0);
                drawBox(0, -1, 0, 0, 240, 320);
            }
        } else {
            drawBox(0, -1, 0, 0, 240, 320);
        }
        if (stage == 51) {
            menuItems[6] = new SpriteSheet(readEntry(openStream(textTable[40]), 0));
            menuItems[6].loadImages(textTable[40], 4);
            menuItems[6].finishLoading();
        } else if (stage == 52) {
            loadSounds();
        } else if (stage == 53) {
            menuItems[15] = new SpriteSheet(readEntry(openStream(textTable[48]), 0));
            menuItems[15].createImages(0, 0, -1, -1, true);
        } else if (stage == 54) {
            menuItems[25] = new SpriteSheet(readEntry(openStream(textTable[43]), 0));
            menuItems[25].loadImages(textTable[43], 4);
        } else if (stage == 55) {
            labelsA = loadStrings(textTable[50], 2);
            hints = loadStrings(textTable[51], 2);
            labels3 = loadStrings("/IGP0.bin", 1);
            try {
                splashImage = Image.createImage("/splash.png");
            } catch (Exception e) { }
        } else if (stage == 56) {
            menuItems[14] = new SpriteSheet(readEntry(openStream(textTable[31]), 0));
            menuItems[14].createImages(0, 0, -1, -1, true);
        } else if (stage == 57) {
            menuItems[24] = new SpriteSheet(readEntry(openStream(textTable[45]), 0));
            menuItems[24].createImages(0, 0, -1, -1, true);
            menuItems[21] = new SpriteSheet(readEntry(openStream(textTable[46]), 0));
            menuItems[21].createImages(0, 0, -1, -1, true);
        } else if (stage != 58) {
            if (stage == 59) {
                menuItems[10] = new SpriteSheet(readEntry(openStream(textTable[26]), 0));
                menuItems[10].createImages(0, 0, -1, -1, true);
            } else if (stage == 60) {
                menuItems[20] = new SpriteSheet(readEntry(openStream(textTable[49]), 0));
                menuItems[20].createImages(0, 0, -1, -1, true);
            } else if (stage == 61) {
                imageData = readEntry(openStream(textTable[11]), 0);
            } else if (stage == 62) {
                imageMask = readEntry(openStream(textTable[10]), 0);
            } else if (stage == 63) {
                resetIgp();
                currentItem = new SpriteSheet(readEntry(openStream("/IGP.bin"), 0));
                currentItem.createImages(0, 0, -1, -1, true);
                loadIgpEntry(-1);
            } else if (stage >= 64 && stage < 85) {
                // IGP entries 0..20 load only after stage 63 has reset and loaded the sheet.
                loadIgpEntry(stage - 64);
            } else if (stage == 86) {
                // The increment at the end turns this -1 into 0.
                stage = -1;
                setState(49, 0);
                delayFrames = 5;
            }
        }
        clearKeys();
        init();
        if (stage >= 1) {
            drawBox(0, -1, 0, 0, 240, 320);
            drawSprite(23, 0, stage - 1, 120, 160, 0, 0);
            if (stage >= 50) {
                // 进度条 / Progress bar
                drawBox(-1, 16777215, 59, 290, 122, 4);
                // The bar width is 120*(stage-49)/36: 3 pixels at stage 50 and the full 120 at
                // stage 85.
                drawBox(16711680, -1, 60, 291, 120 * (stage - 50 + 1) / 36, 2);
            }
        }
        stage++;
    }

    private static void handleStartChoice() {
        paintScreen(49, true);
        if (isKeyPressed(1025)) {
            // Adding 2 before the modulo keeps the index non-negative, so 0 moves to 1.
            menuIndex = (menuIndex - 1 + 2) % 2;
            return;
        }
        if (isKeyPressed(65538)) {
            menuIndex = (menuIndex + 1) % 2;
            return;
        }
        if (isKeyPressed(2105360)) {
            if (menuIndex == 1) {
                splashShown = true;
            }
            freeSprite(23);
            SoundPlayer.prepare(11);
            screenId = 29;
            SoundPlayer.play(5, false);
            clearKeys();
            frameCount = 0L;
        }
    }

    private static void updateSplash() {
        if (lastScreen == 5) {
            SoundPlayer.play(lastScreen, false);
            // Play is retried each frame until track 5 is reported current. Clearing lastScreen
            // then stops the retries.
            if (SoundPlayer.current == lastScreen) {
                lastScreen = -1;
            }
        }
        drawBox(2173801, -1, 0, 0, 240, 320);
        drawImage(splashImage, 0, 0);
        // 文字闪烁 / Blinking text
        if (frameCount % 12L < 6L) {
            drawText(textTable[403], 120, 160, 4113);
        }
        if (focusIndex2 != 0) {
            clearKeys();
            setState(32, 0);
            splashImage = null;
        }
    }

    public static DataInputStream openStream(String name) {
        try {
            // Absolute names resolve from the archive root.
            return new DataInputStream(new Object().getClass().getResourceAsStream(name));
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] readEntry(DataInputStream stream, int index) {
        try {
            // Errors in seekEntry are swallowed, so the buffer gets whatever size pageIndex last
            // held.
            seekEntry(stream, index);
            byte[] data = new byte[pageIndex];
            stream.readFully(data);
            stream.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    // 读取偏移表并跳到指定条目 / Reads the offset table and skips to the given entry
    private static void seekEntry(DataInputStream stream, int index) {
        try {
            // The table holds one big-endian end offset per entry, counted from the end of the
            // table.
            pageIndex = stream.readUnsignedShort();
            pageData = new byte[pageIndex * 4];
            stream.readFully(pageData);
            int offset = 0;
            if (index > 0) {
                offset = readInt(pageData, (index - 1) * 4);
            }
            // An entry spans from the previous end offset (0 for entry 0) to its own. With ends
            // 10, 25, 40, entry 1 starts at 10 and is 15 bytes long.
            pageIndex = readInt(pageData, index * 4) - offset;
            stream.skip(offset);
        } catch (Exception e) { }
    }

    private static int readShort(byte[] data, int offset) {
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    private static int readSignedShort(byte[] data, int offset) {
        // The high byte keeps its sign, so 0xFF, 0x38 gives -200.
        return data[offset] << 8 | data[offset + 1] & 0Xff;
    }

    private static int readInt(byte[] data, int off) {
        return data[off] << 24 | (data[off + 1] & 0x00ff) << 16 | (data[off + 2] & 0x00ff) << 8 | data[off + 3] & 0x00ff;
    }

    private static void writeShort(byte[] data, int off, int v) {
        data[off + 1] = (byte) (v & 0x00ff);
        // Big-endian, low 16 bits only. readSignedShort reads values back as -32768..32767, and
        // readShort as 0..65535.
        data[off] = (byte) (v >> 8 & 0x00ff);
    }

    private static void closeStream(InputStream s) {
        try { s.close(); } catch (Exception e) { }
        init();
    }

    static void vibrate() {
        // The catch also covers saveData being null before the save is loaded.
        try { if (saveData[5] == 1) display.vibrate(500); } catch (Exception e) { }
    }

    // ---- 选拔/排名计算 / Squad/ranking calculation ----

    private static int sumRange(int team, int from, int to) {
        // Each cell of the 30 by 30 matrix at offset 78 keeps its points in the top three bits,
        // 0..7, so cell 0xE5 counts 7.
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += (saveData[78 + team * 30 + i] & 0xFF) >> 5;
        }
        return sum;
    }

    private static int remaining(int team) {
        return saveData[48 + team] - sumRange(team, 0, 30);
    }

    /**
     * Returns 1 when first may stay ahead of second, and 0 when callers should swap them. A tie on
     * total points falls to points within each team's own half: columns 0..14 for teams 0..14, and
     * 15..29 for the rest.
     */
    private static int ranksBefore(int first, int second) {
        int i = sumRange(first, 0, 30);
        int j = sumRange(second, 0, 30);
        if (i < j) return 0;
        if (i == j) {
            int k = sumRange(first, first < 15 ? 0 : 15, first < 15 ? 15 : 30);
            int m = sumRange(second, second < 15 ? 0 : 15, second < 15 ? 15 : 30);
            if (k < m) return 0;
            if (k == m) {
                if ((saveData[78 + first * 30 + second] & 0xFF) >> 5 < (saveData[78 + second * 30 + first] & 0xFF) >> 5) return 0;
                if (first == (int) saveData[saveData[40]]) return 1;
                return 0;
            }
            return 1;
        }
        return 1;
    }

    private static void swapBytes(byte[] data, int first, int second) {
        byte tmp = data[first];
        data[first] = data[second];
        data[second] = tmp;
    }

    /**
     * Swaps target with the slot in 1518..1547 that holds the same value as source. If no slot
     * matches, nothing changes.
     */
    private static void moveToSlot(byte[] data, int target, int source) {
        byte tmp = data[target];
        for (int i = 1518; i < 1548; i++) {
            if (data[i] == data[source]) {
                data[target] = data[source];
                data[i] = tmp;
                return;
            }
        }
    }

    private static void initOrder() {
        Object data = null;
        int[] order = sortedIndices(0, 300);
        for (int i = 0; i < 5; i++) {
            writeShort(saveData, 1548 + i * 2, order[i]);
        }
    }

    private static int[] sortedIndices(int start, int count) {
        int[] indices = new int[count];
        int i = 0;
        int j = 0;
        for (int k = start; k < start + count; k++) {
            indices[k - start] = k;
        }
        byte[] temp = new byte[count];
        System.arraycopy(saveData, 1188 + start, temp, 0, count);
        // Only ten passes run, so just the first ten indices are sure to be in order. The strict
        // comparison keeps lower indices first on ties. Keys are signed bytes, so 0x80 and above
        // rank below 0.
        for (int n = 0; n < 10; n++) {
            for (int m = count - 1; m > n; m--) {
                if (temp[m] > temp[m - 1]) {
                    swapBytes(temp, m, m - 1);
                    int swapIdx = indices[m];
                    indices[m] = indices[m - 1];
                    indices[m - 1] = swapIdx;
                }
            }
        }
        return indices;
    }

    private static void reorderSlots() {
        int i = 0;
        int j = 0;
        int k = 0;
        for (int m = 0; m < 6; m++) {
            // Bubble sort within each of the six 5-byte groups at 1488..1517, best first.
            for (int n = m * 5 + 4; n > m * 5; n--) {
                for (int i1 = m * 5; i1 < n; i1++) {
                    if (ranksBefore(saveData[1488 + i1], saveData[1488 + i1 + 1]) == 0) {
                        swapBytes(saveData, 1488 + i1, 1488 + i1 + 1);
                    }
                }
            }
        }
        // Group leaders go to the heads of two 15-slot halves, 1518..1532 and 1533..1547.
        // moveToSlot swaps, so the 30-byte table keeps the same set of values.
        moveToSlot(saveData, 1518, 1488);
        moveToSlot(saveData, 1519, 1493);
        moveToSlot(saveData, 1520, 1498);
        moveToSlot(saveData, 1533, 1503);
        moveToSlot(saveData, 1534, 1508);
        moveToSlot(saveData, 1535, 1513);
        for (int n1 = 14; n1 > 3; n1--) {
            for (int i1 = 3; i1 < n1; i1++) {
                if (ranksBefore(saveData[1518 + i1], saveData[1518 + i1 + 1]) == 0) {
                    swapBytes(saveData, 1518 + i1, 1518 + i1 + 1);
                }
            }
        }
        for (int n1 = 29; n1 > 18; n1--) {
            for (int i1 = 18; i1 < n1; i1++) {
                if (ranksBefore(saveData[1518 + i1], saveData[1518 + i1 + 1]) == 0) {
                    swapBytes(saveData, 1518 + i1, 1518 + i1 + 1);
                }
            }
        }
        // This runs after the 3..14 sort, so slot 3 already holds the best team outside the three
        // group leaders. Sorting 0..3 then ranks the leaders and that team together. The 15..18
        // sort below does the same for the second half.
        for (int n1 = 3; n1 > 0; n1--) {
            for (int i1 = 0; i1 < n1; i1++) {
                if (ranksBefore(saveData[1518 + i1], saveData[1518 + i1 + 1]) == 0) {
                    swapBytes(saveData, 1518 + i1, 1518 + i1 + 1);
                }
            }
        }
        for (int n1 = 18; n1 > 15; n1--) {
            for (int i1 = 15; i1 < n1; i1++) {
                if (ranksBefore(saveData[1518 + i1], saveData[1518 + i1 + 1]) == 0) {
                    swapBytes(saveData, 1518 + i1, 1518 + i1 + 1);
                }
            }
        }
    }

    private static void updateEntries(boolean skipPlayer, boolean nextRound) {
        // Copy 1158 -> 978
        System.arraycopy(saveData, 1158, saveData, 978, 30);
        if (nextRound) saveData[46]++;
        int counter = 0;
        for (int i = 0; i < 30; i++) {
            if ((saveData[978 + i] & 0x40) != 0) {
                int count = saveData[978 + i] & 0x3f;
                int moveCount = 0;
                if (count == (int) saveData[40] || i == (int) saveData[40]) {
                    if (skipPlayer) continue;
                    // moveCount is only a flag here. It is overwritten with the encoded record
                    // further down.
                    if (muted) moveCount = 1; else moveCount = 0;
                }
                byte[] result = computeSlot(i, count);
                if (moveCount == 1 && ((i == (int) saveData[40] && result[1] > result[0]) || (count == (int) saveData[40] && result[0] > result[1]))) {
                    byte temp = result[0];
                    result[0] = result[1];
                    result[1] = temp;
                }
                writeShort(saveData, 1098 + i * 2, result[0]);
                writeShort(saveData, 1098 + count * 2, result[1]);
                // Equal scores take the else branch and record the opponent's side.
                if (result[0] > result[1]) {
                    // Winner index times ten plus result[2], so winner 7 with 3 gives 73.
                    moveCount = i * 10 + result[2];
                    writeShort(saveData, 1038 + i * 2, moveCount);
                } else {
                    moveCount = count * 10 + result[2];
                    writeShort(saveData, 1038 + count * 2, moveCount);
                }
                applyMove(i, count, result[0] > result[1], moveCount);
            }
        }
    }

    private static boolean isActive() {
        // A value of 30 lies outside the 0..29 team indices used in updateEntries, and only that
        // value makes this false.
        if ((saveData[1158 + saveData[40]] & 0x3f) == 30) return false;
        return true;
    }
}
