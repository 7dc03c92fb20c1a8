/*
 * Parses a little-endian sprite bank from a byte blob into flags, per-cell sizes, origins and fill
 * colours, composite part tables, animation frame tables, a palette and compressed per-cell pixel
 * data. buildFrames decodes cells through a chosen palette row into an image table indexed row *
 * cellCount + cell, and loadImages, loadImage and copyImages fill the same table from other
 * sources. Drawing runs paintGroupAt to paintParts to paintPart, which recurses into nested
 * composites, and ends in paintCell, which draws a solid rectangle or an image region with a
 * transform. Decoding needs palette and pixelData, so buildFrames must run before clearCache or a
 * flushing build. The static shiftX and shiftY are shared by every sheet and written only by
 * applyOffset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class SpriteSheet {

    // Internal state
    int flags;
    int cellCount;
    /**
     * Two bytes per cell, width at 2 * cell and height at 2 * cell + 1, always read unsigned, so
     * each side is 0 to 255.
     */
    byte[] cellSizes;
    byte[] originX, originY;
    /**
     * Row-major ARGB colours, rowCount rows of colorsPerRow entries each.
     */
    int[] palette;
    int rowCount, colorsPerRow;
    /**
     * Palette row read by decodeCell; buildFrames swaps it in for one build and restores it
     * afterwards.
     */
    private int paletteRow;
    int bitMask, bitShift;
    /**
     * Start of each cell inside pixelData, read back with & 0xFFFF.
     */
    short[] cellOffsets;
    byte[] pixelData;
    Image[] images;
    byte[] imageIndex;
    /**
     * A value of -2 marks a cell drawn as a solid rectangle in the matching fillColors entry; both
     * arrays stay null when no cell is a fill cell.
     */
    byte[] fillFlags;
    int[] fillColors;
    /**
     * Per composite cell, the count of 4-byte part records and the index of its first record; the
     * byte offset of a record is its index << 2.
     */
    byte[] partCounts;
    short[] partStarts;
    /**
     * Part records of four bytes: target cell low byte, signed x offset, signed y offset, then
     * flags whose bits 6 and 7 supply cell bits 8 and 9, bit 4 marks a nested composite and the
     * low four bits are transform bits.
     */
    byte[] partData;
    byte[] groupSizes;
    short[] groupStarts;
    /**
     * Frame records of five bytes: cell low byte, duration, signed x offset, signed y offset, and
     * a flags byte laid out like a part record's flags.
     */
    byte[] groupData;
    short compression;
    
    /**
     * -1 tracks no cell; otherwise paintPart stores where this cell was drawn relative to the
     * part's reference point.
     */
    int trackedCell = -1;
    int trackedX, trackedY;

    // Shared static state
    static int shiftX, shiftY;

    SpriteSheet() {
        super();
    }

    /**
     * Drops the tables and images so drawing from this sheet no longer works; originX, originY and
     * imageIndex are left in place.
     */
    final void release() {
        this.cellSizes = null;
        this.partCounts = null;
        this.partStarts = null;
        this.partData = null;
        this.groupSizes = null;
        this.groupStarts = null;
        this.groupData = null;
        this.palette = null;
        this.pixelData = null;
        this.cellOffsets = null;
        if (this.images != null) {
            for (int i = 0; i < this.images.length; i++) {
                this.images[i] = null;
            }
        }
        this.images = null;
        this.fillFlags = null;
        this.fillColors = null;
        GameCore.collectGarbage();
        Thread.yield();
    }

    /**
     * Any exception while parsing is swallowed, so fields keep whatever was set before the
     * failure.
     */
    SpriteSheet(byte[] blob) {
        super();
        try {
            loadData(blob);
        } catch (Exception _ex) {
        }
        GameCore.collectGarbage();
    }

    private void loadData(byte[] blob) {
        int cursor = 0;
        try {
            GameCore.collectGarbage();

            // Header
            cursor += 2;
            // The first two bytes are skipped; flags is a 32-bit little-endian value built from
            // the next four.
            this.flags = (blob[cursor++] & 0xFF) + ((blob[cursor++] & 0xFF) << 8)
                + ((blob[cursor++] & 0xFF) << 16) + ((blob[cursor++] & 0xFF) << 24);
            this.cellCount = (blob[cursor++] & 0xFF) + ((blob[cursor++] & 0xFF) << 8);

            // Cell metadata
            if (this.cellCount > 0) {
                if ((this.flags & 0x02) != 0) {
                    this.originX = new byte[this.cellCount];
                    this.originY = new byte[this.cellCount];
                }
                if ((this.flags & 0x04) != 0) {
                    this.imageIndex = new byte[this.cellCount];
                }
                this.cellSizes = new byte[this.cellCount << 1];
                for (int i = 0; i < this.cellCount; i++) {
                    // A cell record that starts with byte -2 has a 5-byte prefix, the marker
                    // stored in fillFlags then a 4-byte colour, before the optional index, the
                    // optional origins and the two size bytes.
                    if (blob[cursor] == -2) {
                        if (this.fillFlags == null) {
                            this.fillFlags = new byte[this.cellCount];
                        }
                        if (this.fillColors == null) {
                            this.fillColors = new int[this.cellCount];
                        }
                        this.fillFlags[i] = blob[cursor++];
                        this.fillColors[i] = (blob[cursor++] & 0xFF) + ((blob[cursor++] & 0xFF) << 8)
                            + ((blob[cursor++] & 0xFF) << 16) + ((blob[cursor++] & 0xFF) << 24);
                    }
                    if ((this.flags & 0x04) != 0) {
                        this.imageIndex[i] = blob[cursor++];
                    }
                    if ((this.flags & 0x02) != 0) {
                        this.originX[i] = blob[cursor++];
                        this.originY[i] = blob[cursor++];
                    }
                    this.cellSizes[i << 1] = blob[cursor++];
                    this.cellSizes[(i << 1) + 1] = blob[cursor++];
                }
            }

            // Pivot / part tables
            if ((this.flags & 0x100) != 0) {
                // Each part record is copied raw as four bytes, so entryCount 3 copies 12 bytes.
                int entryCount = (blob[cursor++] & 0xFF) + ((blob[cursor++] & 0xFF) << 8);
                if (entryCount > 0) {
                    this.partData = new byte[entryCount << 2];
                    System.arraycopy(blob, cursor, this.partData, 0, this.partData.length);
                    cursor += this.partData.length;
                }
                int compositeCount = (blob[cursor++] & 0xFF) + ((blob[cursor++] & 0xFF) << 8);
                if (compositeCount > 0) {
                    this.partCounts = new byte[compositeCount];
                    this.partStarts = new short[compositeCount];
                    // Each composite header takes four bytes: part count, one skipped byte, then a
                    // 16-bit start record index.
                    for (int i = 0; i < compositeCount; i++) {
                        this.partCounts[i] = blob[cursor++];
                        cursor++;
                        this.partStarts[i] = (short) ((blob[cursor++] & 0xFF) + ((blob[cursor++] & 0xFF) << 8));
                    }
                }
            }

            // Animation group data
            if ((this.flags & 0x10000) != 0) {
                int frameCount = (blob[cursor++] & 0xFF) + ((blob[cursor++] & 0xFF) << 8);
                if (frameCount > 0) {
                    // Frame records are copied raw at five bytes each, so 4 frames copy 20 bytes.
                    this.groupData = new byte[frameCount * 5];
                    System.arraycopy(blob, cursor, this.groupData, 0, this.groupData.length);
                    cursor += this.groupData.length;
                }
                int animCount = (blob[cursor++] & 0xFF) + ((blob[cursor++] & 0xFF) << 8);
                if (animCount > 0) {
                    this.groupSizes = new byte[animCount];
                    this.groupStarts = new short[animCount];
                    // Group headers mirror the composite headers: size, one skipped byte, 16-bit
                    // start frame index.
                    for (int i = 0; i < animCount; i++) {
                        this.groupSizes[i] = blob[cursor++];
                        cursor++;
                        this.groupStarts[i] = (short) ((blob[cursor++] & 0xFF) + ((blob[cursor++] & 0xFF) << 8));
                    }
                }
            }

            // No cells = done
            if (this.cellCount <= 0) {
                GameCore.collectGarbage();
                return;
            }
            // This flag combination carries no palette or pixel data
            if (this.flags == 65795) {
                return;
            }

            // Palette
            short colorFormat = (short) ((blob[cursor++] & 0xFF) + ((blob[cursor++] & 0xFF) << 8));
            // Row and column counts are single unsigned bytes, so the palette holds at most 255 *
            // 255 colours.
            this.rowCount = blob[cursor++] & 0xFF;
            this.colorsPerRow = blob[cursor++] & 0xFF;
            this.palette = new int[this.rowCount * this.colorsPerRow];

            for (int row = 0; row < this.rowCount; row++) {
                // colorFormat is compared as a signed short, so -30584 selects 4-byte
                // colours and any other value selects 2-byte 4444 colours.
                if (colorFormat == -30584) {
                    // 32-bit ARGB
                    for (int col = 0; col < this.colorsPerRow; col++) {
                        this.palette[row * this.colorsPerRow + col] =
                            (blob[cursor++] & 0xFF) + ((blob[cursor++] & 0xFF) << 8)
                            + ((blob[cursor++] & 0xFF) << 16) + ((blob[cursor++] & 0xFF) << 24);
                    }
                } else {
                    // 16-bit ARGB 4444, expanded to 32-bit
                    for (int col = 0; col < this.colorsPerRow; col++) {
                        int pixel = (blob[cursor++] & 0xFF) + ((blob[cursor++] & 0xFF) << 8);
                        // Each 4-bit channel is repeated into both nibbles of its byte, so 0x1234
                        // becomes 0x11223344.
                        this.palette[row * this.colorsPerRow + col] =
                            (pixel & 0xF000) << 16 | (pixel & 0xF000) << 12
                            | (pixel & 0x0F00) << 12 | (pixel & 0x0F00) << 8
                            | (pixel & 0x00F0) << 8 | (pixel & 0x00F0) << 4
                            | (pixel & 0x000F) << 4 | (pixel & 0x000F);
                    }
                }
            }

            // Compression setup
            this.compression = (short) ((blob[cursor++] & 0xFF) + ((blob[cursor++] & 0xFF) << 8));
            // For the packed format bitShift is the number of bits needed to index colorsPerRow
            // colours and bitMask keeps those low bits; with colorsPerRow 16, colsMinus1 is 15,
            // giving shift 4 and mask 0x0F.
            if (this.compression == 25840) {
                // The loop counts the bits of colorsPerRow - 1, so 5 colours give colsMinus1 4,
                // three iterations, shift 3 and mask 7.
                int colsMinus1 = this.colorsPerRow - 1;
                this.bitMask = 1;
                this.bitShift = 0;
                while (colsMinus1 != 0) {
                    colsMinus1 >>= 1;
                    this.bitMask <<= 1;
                    this.bitShift++;
                }
                this.bitMask--;
            }

            // Cell offset table
            if (this.cellCount > 0) {
                // Offsets are stored as shorts and read unsigned, so they point correctly only
                // while the summed cell data stays below 65536 bytes.
                this.cellOffsets = new short[this.cellCount];
                int totalSize = 0;
                // A first pass walks the length-prefixed cell data with a separate cursor only to
                // total their sizes, so pixelData can be allocated once before copying.
                int scan = cursor;
                for (int i = 0; i < this.cellCount; i++) {
                    int cellDataSize = (blob[scan++] & 0xFF) + ((blob[scan++] & 0xFF) << 8);
                    this.cellOffsets[i] = (short) totalSize;
                    scan += cellDataSize;
                    totalSize += cellDataSize;
                }

                // Pixel data
                this.pixelData = new byte[totalSize];
                for (int i = 0; i < this.cellCount; i++) {
                    int cellDataSize = (blob[cursor++] & 0xFF) + ((blob[cursor++] & 0xFF) << 8);
                    // The second pass copies each cell's data without its 2-byte length prefix, so
                    // cells sit back to back in pixelData.
                    System.arraycopy(blob, cursor, this.pixelData, this.cellOffsets[i] & 0xFFFF, cellDataSize);
                    cursor += cellDataSize;
                }
            }
            GameCore.collectGarbage();
        } catch (Exception _ex) {
        }
    }

    // --- Image building ---

    final void buildRange(int row, int firstCell, int lastCell, int sourceRow, boolean flush) {
        // Decodes with the same palette row that it writes images into.
        buildFrames(row, row, firstCell, lastCell, sourceRow, flush);
    }

    /**
     * lastCell -1 means through the last cell; images for firstCell..lastCell are decoded with
     * palette row colorRow and stored in row destRow.
     */
    final void buildFrames(int destRow, int colorRow, int firstCell, int lastCell, int sourceRow, boolean flush) {
        if (this.cellCount == 0) {
            return;
        }
        if (lastCell == -1) {
            lastCell = this.cellCount - 1;
        }
        if (this.images == null) {
            // The image table holds one image per palette row per cell, indexed as
            // row * cellCount + cell.
            this.images = new Image[this.rowCount * this.cellCount];
        }
        // A non-negative sourceRow first copies every image reference of that row, so frames
        // outside firstCell..lastCell keep the source row's images.
        if (sourceRow >= 0) {
            for (int col = 0; col <= this.cellCount - 1; col++) {
                this.images[destRow * this.cellCount + col] = this.images[sourceRow * this.cellCount + col];
            }
        }
        // decodeCell reads the palette row from the field rather than a parameter, so the row is
        // swapped in here and put back after the loop.
        int savedRow = this.paletteRow;
        this.paletteRow = colorRow;
        GameCore.collectGarbage();

        for (int cell = firstCell; cell <= lastCell; cell++) {
            // Fill cells get no image; paintCell draws them as rectangles.
            if (this.fillFlags != null && this.fillFlags[cell] == -2) {
                continue;
            }
            int w = this.cellSizes[cell << 1] & 0xFF;
            int h = this.cellSizes[(cell << 1) + 1] & 0xFF;
            if (w > 0 && h > 0) {
                int[] pixels = decodeCell(cell);
                // decodeCell returns null after clearCache, and the slot then keeps any image
                // copied from sourceRow or set earlier.
                if (pixels != null) {
                    boolean hasAlpha = false;
                    int pixelCount = w * h;
                    for (int p = 0; p < pixelCount; p++) {
                        // An image is marked as having alpha only if some pixel's alpha byte is
                        // not 0xFF.
                        if ((pixels[p] & 0xFF000000) != 0xFF000000) {
                            hasAlpha = true;
                            break;
                        }
                    }
                    this.images[destRow * this.cellCount + cell] = Image.createRGBImage(pixels, w, h, hasAlpha);
                }
            }
        }
        GameCore.collectGarbage();
        Thread.yield();
        this.paletteRow = savedRow;
        // Flushing drops the pixel and palette data, so any later build produces no new images.
        if (flush) {
            clearCache();
        }
        GameCore.collectGarbage();
    }

    /**
     * Runs only when no image table exists yet; entry 1 of the stream is read once and
     * expectedCount images are made from it, using palette index 0 up to expectedCount - 1.
     */
    final void loadImages(String path, int expectedCount) {
        if (this.images == null) {
            this.images = new Image[expectedCount];
            byte[] data = GameCore.readEntry(GameCore.openStream(path), 1);
            for (int i = 0; i < expectedCount; i++) {
                this.images[i] = GameCore.createPaletteImage(data, i);
            }
        }
    }

    /**
     * Does nothing until an image table exists; the single image goes to slot row * cellCount +
     * cell.
     */
    final void loadImage(String path, int entry, int paletteIndex, int row, int cell) {
        if (this.images == null) {
            return;
        }
        byte[] data = GameCore.readEntry(GameCore.openStream(path), entry);
        this.images[row * this.cellCount + cell] = GameCore.createPaletteImage(data, paletteIndex);
    }

    /**
     * Copies image references from another sheet by flat index, not by row; destStart 2, destEnd
     * 4, srcStart 10 copies source slots 10, 11 and 12 into slots 2, 3 and 4, and destEnd -1 means
     * through cellCount - 1.
     */
    public final void copyImages(int srcSheet, int destStart, int destEnd, int srcStart) {
        if (this.cellCount == 0) {
            return;
        }
        if (this.images == null) {
            this.images = new Image[this.rowCount * this.cellCount];
        }
        if (GameCore.sprites[srcSheet].images == null) {
            return;
        }
        if (destEnd == -1) {
            destEnd = this.cellCount - 1;
        }
        for (int i = 0; i <= destEnd - destStart; i++) {
            this.images[destStart + i] = GameCore.sprites[srcSheet].images[srcStart + i];
        }
    }

    /**
     * Keeps the images, cell sizes and part tables, so drawing still works but buildFrames can no
     * longer decode.
     */
    public final void clearCache() {
        this.pixelData = null;
        this.cellOffsets = null;
        this.palette = null;
    }

    // --- Query methods ---

    final int getFrameDuration(int group, int frame) {
        // Byte 1 of a frame record is its duration, read unsigned.
        return this.groupData[(this.groupStarts[group] + frame) * 5 + 1] & 0xFF;
    }

    final int getGroupSize(int group) {
        return this.groupSizes[group] & 0xFF;
    }

    /**
     * Sums every frame duration in the group, so durations 3, 2 and 5 give 10.
     */
    final int getTotalDuration(int group) {
        int total = 0;
        for (int i = 0; i < (this.groupSizes[group] & 0xFF); i++) {
            total += getFrameDuration(group, i);
        }
        return total;
    }

    /**
     * Walks frames, adding durations, until time falls inside [accum, accum + duration); with
     * durations 3, 2, 5 and time 4, frame 0 covers 0..2 and frame 1 covers 3..4, so 1 is returned,
     * and a time of 10 or more returns the group size.
     */
    final int findFrameAt(int group, int time) {
        int frame = 0;
        int accum = 0;
        while (frame < (this.groupSizes[group] & 0xFF)
                && (time < accum || time >= accum + getFrameDuration(group, frame))) {
            accum += getFrameDuration(group, frame);
            frame++;
        }
        return frame;
    }

    /**
     * Reads only the group's last frame; the frame argument supplies just its parity, which
     * chooses the sign of shiftY.
     */
    final void applyOffset(int group, int frame) {
        int lastIndex = getGroupSize(group) - 1;
        int base = this.groupStarts[group] + lastIndex;
        int cellId = this.groupData[base * 5] & 0xFF;
        shiftX = -this.groupData[base * 5 + 3];
        // Cell ids are ten bits, the low byte plus bits 6 and 7 of the flags byte as bits 8 and 9,
        // so low byte 0x20 with flags 0x40 gives cell 0x120.
        cellId |= (this.groupData[base * 5 + 4] & 0xC0) << 2;
        // only the last part of the cell is checked
        int lastPart = (this.partCounts[cellId] & 0xFF) - 1;
        base = this.partStarts[cellId] + lastPart;
        int partFlags = this.partData[(base << 2) + 3] & 0xFF;
        // Only when that part targets cell 150 are both shifts set from its offsets and scaled by
        // 256; otherwise shiftX stays the unscaled negated frame x offset and shiftY keeps its
        // previous value.
        if ((this.partData[base << 2] & 0xFF | (partFlags & 0xC0) << 2) == 150) {
            shiftY = (frame & 0x01) != 0
                ? -this.partData[(base << 2) + 1]
                : this.partData[(base << 2) + 1];
            shiftX = shiftX - this.partData[(base << 2) + 2];
            shiftY <<= 8;
            shiftX <<= 8;
        }
    }

    // --- Rendering ---

    final void paintGroupAt(Graphics g, int group, int frame, int posX, int posY,
        int renderFlags, int ox, int oy, int paletteRow, int slot) {
        // Frame offsets are added when the matching flip bit is set and subtracted otherwise, then
        // the parts are drawn at posX - ox and posY - oy.
        int key = this.groupStarts[group] + frame;
        int cellId = this.groupData[key * 5] & 0xFF;
        cellId |= (this.groupData[key * 5 + 4] & 0xC0) << 2;
        if ((renderFlags & 1) != 0) {
            ox += this.groupData[key * 5 + 2];
        } else {
            ox -= this.groupData[key * 5 + 2];
        }
        if ((renderFlags & 2) != 0) {
            oy += this.groupData[key * 5 + 3];
        } else {
            oy -= this.groupData[key * 5 + 3];
        }
        paintParts(g, cellId, posX - ox, posY - oy,
            renderFlags ^ this.groupData[key * 5 + 4] & 0xF, ox, oy, paletteRow, slot);
    }

    /**
     * Looks for the first part of the frame's cell that targets cell 150; + binds tighter than <<,
     * so frame x 3 with part x 5 returns 8 << 8, which is 2048, and 0 is returned when no part
     * matches.
     */
    public final int getAnchorX(int group, int frame) {
        int key = this.groupStarts[group] + frame;
        int cellId = this.groupData[key * 5] & 0xFF;
        int result = this.groupData[key * 5 + 2];
        cellId |= (this.groupData[key * 5 + 4] & 0xC0) << 2;
        int count = this.partCounts[cellId] & 0xFF;
        for (int i = 0; i < count; i++) {
            int base = this.partStarts[cellId] + i;
            int partFlags = this.partData[(base << 2) + 3] & 0xFF;
            if ((this.partData[base << 2] & 0xFF | (partFlags & 0xC0) << 2) == 150) {
                return result + this.partData[(base << 2) + 1] << 8;
            }
        }
        return 0;
    }

    /**
     * Same search as getAnchorX, using the frame's y offset and the part's y offset.
     */
    public final int getAnchorY(int group, int frame) {
        int key = this.groupStarts[group] + frame;
        int cellId = this.groupData[key * 5] & 0xFF;
        int result = this.groupData[key * 5 + 3];
        cellId |= (this.groupData[key * 5 + 4] & 0xC0) << 2;
        int count = this.partCounts[cellId] & 0xFF;
        for (int i = 0; i < count; i++) {
            int base = this.partStarts[cellId] + i;
            int partFlags = this.partData[(base << 2) + 3] & 0xFF;
            if ((this.partData[base << 2] & 0xFF | (partFlags & 0xC0) << 2) == 150) {
                return result + this.partData[(base << 2) + 2] << 8;
            }
        }
        return 0;
    }

    /**
     * Parts are drawn in record order, so later parts appear over earlier ones.
     */
    final void paintParts(Graphics g, int cellId, int posX, int posY,
        int renderFlags, int ox, int oy, int paletteRow, int slot) {
        int count = this.partCounts[cellId] & 0xFF;
        for (int i = 0; i < count; i++) {
            paintPart(g, cellId, i, posX, posY, renderFlags, ox, oy, paletteRow, slot);
        }
    }

    /**
     * Uses only the low byte of the first part's target cell, without the high cell bits from the
     * flags byte.
     */
    final int getCellWidth(int compositeCell) {
        int base = this.partStarts[compositeCell];
        int cellId = this.partData[base << 2] & 0xFF;
        return this.cellSizes[cellId << 1] & 0xFF;
    }

    final int getCellHeight(int compositeCell) {
        int base = this.partStarts[compositeCell];
        int cellId = this.partData[base << 2] & 0xFF;
        return this.cellSizes[(cellId << 1) + 1] & 0xFF;
    }

    /**
     * The part offset is subtracted from the reference point when the matching flip bit is set and
     * added otherwise.
     */
    private void paintPart(Graphics g, int cellIndex, int partIndex, int refX, int refY,
        int renderFlags, int ox, int oy, int paletteRow, int slot) {
        int partBase = this.partStarts[cellIndex] + partIndex;
        int partFlags = this.partData[(partBase << 2) + 3] & 0xFF;
        int targetCell = (this.partData[partBase << 2] & 0xFF) | (partFlags & 0xC0) << 2;
        int dx = (renderFlags & 1) != 0
            ? refX - this.partData[(partBase << 2) + 1]
            : refX + this.partData[(partBase << 2) + 1];
        int dy = (renderFlags & 2) != 0
            ? refY - this.partData[(partBase << 2) + 2]
            : refY + this.partData[(partBase << 2) + 2];
        // Bit 0x10 makes the target another composite, drawn recursively at the part position with
        // the combined transform.
        if ((partFlags & 0x10) != 0) {
            paintParts(g, targetCell, dx, dy, renderFlags ^ partFlags & 0xF, ox, oy, paletteRow, slot);
            return;
        }
        // When flipped, the position is moved back by the cell size, so the cell is mirrored about
        // the reference point rather than drawn beside it.
        if ((renderFlags & 1) != 0) {
            dx -= this.cellSizes[targetCell << 1] & 0xFF;
        }
        if ((renderFlags & 2) != 0) {
            dy -= this.cellSizes[(targetCell << 1) + 1] & 0xFF;
        }
        if (targetCell == this.trackedCell) {
            // x grows rightward and y grows upward from the reference point, each shifted into 8
            // fractional bits.
            this.trackedX = dx - refX << 8;
            this.trackedY = refY - dy << 8;
            // While tracking cell 4 or cell 6, a pending request from the static field draws that
            // cell of sheet 2 in place of this one, then resets the request to -1 so it is drawn
            // once.
            if (Creature.heldBallCell >= 0 && this.trackedCell == 4) {
                GameCore.sprites[2].paintCell(g, Creature.heldBallCell, dx, dy,
                    renderFlags ^ partFlags & 0xF, 0, -1);
                Creature.heldBallCell = -1;
                return;
            }
            if (Actor.overlayCell >= 0 && this.trackedCell == 6) {
                GameCore.sprites[2].paintCell(g, Actor.overlayCell, dx, dy,
                    renderFlags ^ partFlags & 0xF, 0, -1);
                Actor.overlayCell = -1;
                return;
            }
        }
        paintCell(g, targetCell, dx, dy, renderFlags ^ partFlags & 0xF, paletteRow, slot);
    }

    private void paintCell(Graphics g, int cellIndex, int posX, int posY,
        int renderFlags, int paletteRow, int slot) {
        if (slot >= 0 && cellIndex >= 6 && cellIndex < 15) {
            // A slot index redirects cells 6 to 14 to a block of nine cells per slot value, so
            // slot 1 maps cell 6 to cell 15.
            cellIndex = slot * 9 + 6 + (cellIndex - 6);
        }
        int w = this.cellSizes[cellIndex << 1] & 0xFF;
        int h = this.cellSizes[(cellIndex << 1) + 1] & 0xFF;
        if (w <= 0 || h <= 0) {
            return;
        }
        int offsetX = 0;
        int offsetY = 0;

        // Solid fill
        if (this.fillFlags != null && this.fillFlags[cellIndex] == -2) {
            g.setColor(this.fillColors[cellIndex]);
            // Transform bit 4 rotates by 90 degrees, so the rectangle's width and height are
            // swapped.
            if ((renderFlags & 4) != 0) {
                g.fillRect(posX, posY, h, w);
            } else {
                g.fillRect(posX, posY, w, h);
            }
            return;
        }

        // Select image
        Image img = null;
        // With per-cell origins and no image-index flag, one shared image per palette row is
        // cropped by origin; with the image-index flag, cells indexed 1 or below reuse the image of
        // that index and are cropped too.
        boolean inSharedImage = (this.flags & 4) != 0 && this.imageIndex[cellIndex] <= 1;
        // With origins but no image-index flag, the table holds one shared image per palette row.
        if ((this.flags & 2) != 0 && (this.flags & 4) == 0) {
            img = this.images[paletteRow];
        } else if (this.images != null) {
            if (inSharedImage) {
                img = this.images[paletteRow * this.cellCount + this.imageIndex[cellIndex]];
            } else {
                img = this.images[paletteRow * this.cellCount + cellIndex];
            }
        }
        if (img == null) {
            return;
        }

        // Size and offset
        if ((this.flags & 2) != 0 && (this.flags & 4) == 0 || inSharedImage) {
            offsetX = this.originX[cellIndex] & 0xFF;
            offsetY = this.originY[cellIndex] & 0xFF;
        } else {
            w = img.getWidth();
            h = img.getHeight();
        }

        // Render
        int transform;
        // Bit 1 flips horizontally, bit 2 vertically and bit 4 rotates; only values 0 to 7 pick a
        // transform, and any other value draws the image untransformed.
        switch (renderFlags) {
            case 1: transform = Sprite.TRANS_MIRROR; break;
            case 2: transform = Sprite.TRANS_MIRROR_ROT180; break;
            case 3: transform = Sprite.TRANS_ROT180; break;
            case 4: transform = Sprite.TRANS_ROT90; break;
            case 5: transform = Sprite.TRANS_MIRROR_ROT270; break;
            case 6: posX += w - h; transform = Sprite.TRANS_MIRROR_ROT90; break;
            case 7: transform = Sprite.TRANS_ROT270; break;
            default: transform = Sprite.TRANS_NONE; break;
        }
        g.drawRegion(img, offsetX, offsetY, w, h, transform, posX, posY, 0);
    }

    // --- Decompression ---

    private int[] decodeCell(int cellIndex) {
        // Returns null once clearCache has dropped the data; any compression other than the two
        // handled leaves the array all zero, which is fully transparent.
        if (this.pixelData == null || this.cellOffsets == null) {
            return null;
        }
        int cellW = this.cellSizes[cellIndex << 1] & 0xFF;
        int cellH = this.cellSizes[(cellIndex << 1) + 1] & 0xFF;
        int[] out = new int[cellW * cellH];
        int palOffset = this.paletteRow * this.colorsPerRow;
        byte[] data = this.pixelData;
        int cursor = this.cellOffsets[cellIndex] & 0xFFFF;
        int pos = 0;
        int total = cellW * cellH;

        if (this.compression == 25840) {
            // Packed cell format
            while (pos < total) {
                // The low bitShift bits index the palette row and the high bits give the run
                // length minus one; with shift 4, byte 0x35 writes colour 5 four times.
                int word = data[cursor++] & 0xFF;
                int pixelColor = this.palette[(word & this.bitMask) + palOffset];
                int repeat = word >> this.bitShift;
                while (repeat-- >= 0) {
                    out[pos++] = pixelColor;
                }
            }
        } else if (this.compression == 10225) {
            // RLE format
            while (pos < total) {
                // A byte above 127 is a run of byte - 128 copies of the colour named by the next
                // byte, so 0x85 0x02 writes colour 2 five times; a smaller byte is one literal
                // pixel.
                int word = data[cursor++] & 0xFF;
                if (word > 127) {
                    int paletteIndex = data[cursor++] & 0xFF;
                    int pixelColor = this.palette[paletteIndex + palOffset];
                    word -= 128;
                    while (word-- > 0) {
                        out[pos++] = pixelColor;
                    }
                } else {
                    out[pos++] = this.palette[word + palOffset];
                }
            }
        }
        return out;
    }
}
