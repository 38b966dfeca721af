/*
 * Parses a packed sprite blob and draws its frames, pieces and timed sequences with MIDP Graphics.
 * The private constructor reads, in order, a frame size table, ARGB4444 palettes unpacked into one
 * ARGB slice per variant, run-length pixel data, a piece table of (frame, dx, dy) entries and a
 * sequence table of (piece, delay, flip) entries. renderFrame decodes a frame either for every
 * frame at construction when preloaded, or on demand into a round-robin image cache held in static
 * arrays chosen by cacheIndex. drawPiece places frames; drawSequence and drawAnimated pick the
 * current sequence entry through advanceSequence, whose sequenceEnded and currentFrame results are
 * read straight after each call.
 */
package app.golf;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public boolean preloaded;                   // all frames rendered up front
    public int baseOffset;
    /**
     * Selects which static cache drawFrame uses; the constructor sets -1, which skips the cache
     * path.
     */
    public int cacheIndex;
    /**
     * Per cache: imageCache holds an image per slot, slotKeys the frame key stored in each slot,
     * indexSlots maps a key back to its slot or -1, and nextSlot is the next slot to overwrite.
     */
    public static Image[][] imageCache = new Image[2][];         // round-robin slots
    public static short[][] slotKeys = new short[2][];
    public static short[][] indexSlots = new short[2][];
    public static short[] nextSlot = new short[2];
    public int[] tileLookup;
    public int[] paletteColors;
    public int[] frameDataStart;
    public byte[] frameRuns;
    /**
     * runShift and runMask split each run byte: the high runBits bits hold length minus one, the
     * low bits a palette index.
     */
    public byte runShift;
    public int runMask;
    public int paletteSize;
    public int runBits;
    public int scale;
    public byte[] rawPalettes;                // copy of the packed palette bytes
    public byte variantCount;
    public byte currentVariant;
    public int frameCount;
    public byte[] frameSizes;
    /**
     * pieceStarts and sequenceStarts hold logical offsets into pieceData and sequenceData, three
     * values per entry, with one extra last slot marking the end.
     */
    public short[] pieceStarts;
    public byte[] pieceData;
    public short[] sequenceStarts;
    public byte[] sequenceData;
    /**
     * Total delay of each sequence in 10 ms ticks.
     */
    public int[] sequenceDurations;
    public short sequenceCount;
    /**
     * Results of the last advanceSequence call, read right after it by drawSequenceFrame.
     */
    public boolean sequenceEnded;
    public int currentFrame;
    public byte[] pieceFlags;
    /**
     * When true, frame sizes and piece values take two bytes each, high byte first, and logical
     * index i sits at byte 2*i.
     */
    public boolean wideEntries;
    public Image[] preRendered;
    /**
     * Start time in milliseconds per sequence; 0 marks one not yet started or just finished.
     */
    public long[] sequenceStartTimes;
    public int index;

    /**
     * Parses from byte 0 with one variant per stored palette and keeps no raw palette copy.
     */
    public Sprite(byte[] blob, int unusedValue, boolean preloaded) {
        this(blob, 0, null, false, unusedValue, false, preloaded);
    }

    /**
     * Here index is the byte offset where parsing starts and paletteMap picks the stored palette
     * for each variant. When keepRawPalettes is true, a copy of the packed palette bytes is kept in
     * rawPalettes.
     */
    public Sprite(byte[] blob, int index, int[] paletteMap, boolean keepRawPalettes, int unusedValue, boolean preloaded) {
        this(blob, index, paletteMap, keepRawPalettes, unusedValue, false, preloaded);
    }

    /**
     * Decodes the frame's runs in order into a row-major w*h ARGB buffer using the variant's
     * palette slice, so a frame's run lengths must add up to exactly w*h. With runBits 3 (runShift
     * 5, runMask 0x1F), byte 0x65 gives palette index 5 and length 3 + 1 = 4. It needs frameRuns,
     * frameDataStart and paletteColors, which the constructor drops when preloaded.
     */
    private Image renderFrame(int frame, int variant) {
        int w = frameWidth(frame);
        int h = frameHeight(frame);
        int[] pixels = new int[w * h];

        int pos = 0;
        int start = this.frameDataStart[frame];
        int end = this.frameDataStart[frame + 1];
        for (int i = start; i < end; i++) {
            int colorIndex = this.runMask & this.frameRuns[i];
            int length = ((0xFF & this.frameRuns[i]) >>> this.runShift) + 1;
            int color = this.paletteColors[variant * this.paletteSize + colorIndex];
            fillPixels(color, pixels, pos, length);
            pos += length;
        }

        // Alpha processing is on, so the palette's alpha channel gives transparency.
        return Image.createRGBImage(pixels, w, h, true);
    }

    private Sprite(byte[] blob, int index, int[] paletteMap, boolean keepRawPalettes, int unusedValue, boolean unusedFlag, boolean preloaded) {
        this.baseOffset = 0;
        this.cacheIndex = -1;
        this.rawPalettes = null;
        this.currentVariant = 0;
        this.index = 0;
        this.preloaded = preloaded;

        // Any exception while parsing is printed and leaves the sprite partly filled.
        try {
            // Open the blob as a DataInputStream at `index`
            ByteArrayInputStream bais = new ByteArrayInputStream(blob, index, blob.length - index);
            DataInputStream in = new DataInputStream(bais);

            // --- Read header ---
            byte formatFlag = in.readByte();
            // Only format 1 carries the wide-entries byte; any other value keeps one-byte entries.
            if (formatFlag == 1) {
                this.wideEntries = (in.readByte() == 1);
            }

            short frameCountRaw = GameCanvas.readShort(in);
            this.frameCount = frameCountRaw;

            if (this.wideEntries) {
                // Two values per frame, width then height, taking two bytes each when wide and one
                // when narrow.
                this.frameSizes = new byte[frameCountRaw << 2];
            } else {
                this.frameSizes = new byte[frameCountRaw << 1];
            }

            // Read frame size table: width and height per frame
            for (int i = 0; i < frameCountRaw; i++) {
                int frameIdx = i * 2;
                this.readPiece(in, this.frameSizes, frameIdx);
                this.readPiece(in, this.frameSizes, frameIdx + 1);
            }

            int paletteCount = in.readByte();
            this.paletteSize = 0xFF & in.readByte(); // unsigned byte
            this.runBits = 0xFF & in.readByte(); // unsigned byte

            this.scale = 1;

            // Without a map each stored palette becomes its own variant, e.g. 3 palettes give {0,
            // 1, 2}; a given map may reorder or repeat stored palettes.
            if (paletteMap == null) {
                paletteMap = new int[paletteCount];
                for (int k = 0; k < paletteCount; k++) {
                    paletteMap[k] = k;
                }
            }
            this.variantCount = (byte) paletteMap.length;

            // Allocate pixel palette
            // Each palette: paletteSize colors of 2 packed bytes each
            this.paletteColors = new int[this.variantCount * this.paletteSize * this.scale];
            this.preRendered = new Image[(frameCountRaw + 1) * this.variantCount];

            byte[] packedBlob = new byte[paletteCount * this.paletteSize * 2];
            // One read fills the palette bytes, since the stream is backed by the in-memory blob.
            in.read(packedBlob);

            if (paletteMap != null) {
                for (int v = 0; v < paletteMap.length; v++) {
                    // Each stored palette takes paletteSize*2 bytes; e.g. with paletteSize 16,
                    // palette 2 starts at byte 64.
                    int baseRead = paletteMap[v] * this.paletteSize * 2;
                    // Unpack: each palette (paletteSize * 2 bytes) → paletteSize ARGB values
                    for (int row = 0; row < this.paletteSize; row++) {
                        int color = readPixel(packedBlob, baseRead);
                        baseRead += 2;
                        // Duplicate pixels if scale > 1
                        for (int s = 0; s < this.scale; s++) {
                            // With scale 1 this is paletteColors[paletteSize * v + row], the
                            // layout renderFrame indexes.
                            this.paletteColors[this.scale * this.paletteSize * v + this.scale * row + s] = color;
                        }
                    }
                }
            }

            if (keepRawPalettes) {
                this.rawPalettes = new byte[paletteCount * (this.paletteSize << 1)];
                System.arraycopy(packedBlob, 0, this.rawPalettes, 0, paletteCount * (this.paletteSize << 1));
            }

            // Allocate per-frame per-variant lookup table
            this.tileLookup = new int[(frameCountRaw * this.variantCount) << 1];

            // Clear tile lookup cache (-1 = empty)
            resetLookup();

            // --- Read run-length encoded frame data ---
            int totalRuns = GameCanvas.readInt(in);
            // frameDataStart[f] is where frame f's runs begin; the sentinel lets every frame, the
            // last included, end at frameDataStart[f + 1].
            this.frameDataStart = new int[frameCountRaw + 1];

            for (int f = 0; f < frameCountRaw; f++) {
                this.frameDataStart[f] = GameCanvas.readInt(in);
            }
            this.frameDataStart[frameCountRaw] = totalRuns; // sentinel
            this.frameRuns = new byte[totalRuns];

            for (int r = 0; r < totalRuns; r++) {
                this.frameRuns[r] = in.readByte();
            }

            // Precompute run decode values
            this.runShift = (byte) (8 - this.runBits);
            this.runMask = 0xFF >>> this.runBits;

            // --- Read piece table ---
            // Each piece is a group of draw calls: (frameId, dx, dy) triples
            short pieceCount = GameCanvas.readShort(in);
            this.pieceStarts = new short[pieceCount + 1];
            this.pieceStarts[0] = 0;

            int totalPieceEntries;
            for (totalPieceEntries = 0; totalPieceEntries < pieceCount; totalPieceEntries++) {
                // Each stored value is a cumulative entry count scaled by 3; counts 2 then 5 give
                // starts 0, 6, 15, so piece 1 covers entries 2..4.
                this.pieceStarts[totalPieceEntries + 1] = (short) (GameCanvas.readShort(in) * 3);
            }

            if (this.wideEntries) {
                // Wide format: 2 bytes per coord = 3 coords * 2 = 6 bytes per entry
                this.pieceData = new byte[this.pieceStarts[totalPieceEntries] << 1];
                this.pieceFlags = new byte[this.pieceStarts[totalPieceEntries] / 3 + 1];
                // pieceData.length / 6 is the entry count, as each entry's three values take two
                // bytes each.
                for (int i = 0; i < this.pieceData.length / 6; i++) {
                    int base = i * 3;
                    this.readPiece(in, this.pieceData, base);
                    this.readPiece(in, this.pieceData, base + 1);
                    this.readPiece(in, this.pieceData, base + 2);
                }
            } else {
                // Standard format: 1 byte per coord; per-entry flags start cleared
                this.pieceData = new byte[this.pieceStarts[totalPieceEntries]];
                // The array holds one flag per entry. Nothing in the blob sets the flags, so they
                // stay 0 and drawPiece draws each entry with the caller's transform alone.
                this.pieceFlags = new byte[this.pieceStarts[totalPieceEntries] / 3 + 1];
                for (int i = 0; i < this.pieceFlags.length; i++) {
                    this.pieceFlags[i] = 0;
                }
                for (int i = 0; i < this.pieceData.length / 3; i++) {
                    int base = i * 3;
                    this.readPiece(in, this.pieceData, base);
                    this.readPiece(in, this.pieceData, base + 1);
                    this.readPiece(in, this.pieceData, base + 2);
                }
            }

            // --- Read animation sequence table ---
            this.sequenceCount = GameCanvas.readShort(in);
            this.sequenceStartTimes = new long[this.sequenceCount + 1];
            this.sequenceStarts = new short[this.sequenceCount + 1];
            this.sequenceStarts[0] = 0;

            int totalSeqEntries;
            for (totalSeqEntries = 0; totalSeqEntries < this.sequenceCount; totalSeqEntries++) {
                // Same cumulative encoding as pieceStarts.
                this.sequenceStarts[totalSeqEntries + 1] = (short) (GameCanvas.readShort(in) * 3);
            }

            this.sequenceData = new byte[this.sequenceStarts[totalSeqEntries]];
            in.read(this.sequenceData);

            // Compute total duration for each sequence by summing frame delays
            this.sequenceDurations = new int[this.sequenceStarts.length - 1];
            for (int seq = 0; seq < this.sequenceDurations.length; seq++) {
                this.sequenceDurations[seq] = 0;
                int entryCount = (this.sequenceStarts[seq + 1] - this.sequenceStarts[seq]) / 3;
                for (int e = 0; e < entryCount; e++) {
                    // The delay is the middle byte of each entry, read unsigned; delays 5, 10, 5
                    // sum to 20 ticks, 200 ms.
                    this.sequenceDurations[seq] += 0xFF & this.sequenceData[this.sequenceStarts[seq] + e * 3 + 1];
                }
            }

            // Every frame of every variant is decoded now, then the run and palette data are
            // dropped, so from here only preRendered can supply images.
            if (this.preloaded) {
                for (int v = 0; v < this.variantCount; v++) {
                    for (int f = 0; f < frameCountRaw; f++) {
                        this.preRendered[f + frameCountRaw * v] = renderFrame(f, v);
                    }
                }
                this.frameRuns = null;
                this.tileLookup = null;
                this.frameDataStart = null;
                this.paletteColors = null;
            }

            this.tileLookup = null;
            System.gc();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    private void resetLookup() {
        int len = this.tileLookup.length;
        for (int i = 0; i < len; i++) {
            this.tileLookup[i] = -1;
        }
    }

    /**
     * Values at or above variantCount are ignored; the variant holds for every later draw.
     */
    public final void setVariant(int variant) {
        if (variant >= this.variantCount) {
            return;
        }
        this.currentVariant = (byte) variant;
    }

    public final void drawFrame(Graphics g, int frame, int x, int y, short transform) {
        Image img = null;
        if (this.preloaded) {
            img = this.preRendered[frame + this.currentVariant * this.frameCount];
        } else {
            try {
                int frameIndex = frame;

                // The key is frame + baseOffset + currentVariant * frameCount, so baseOffset lets
                // sprites sharing a cacheIndex use separate key ranges. On a miss the slot at
                // nextSlot is taken whatever it holds: the old key's indexSlots entry goes back to
                // -1 so that frame is rendered again when next needed, and nextSlot advances
                // modulo the cache length, e.g. 3 becomes 0 with four slots.
                if (this.cacheIndex >= 0) {
                    frameIndex += this.baseOffset;
                    frameIndex += this.currentVariant * this.frameCount;
                    int slot = indexSlots[this.cacheIndex][frameIndex];
                    if (slot < 0) {
                        slot = nextSlot[this.cacheIndex];
                        if (imageCache[this.cacheIndex][slot] != null) {
                            imageCache[this.cacheIndex][slot] = null;
                            indexSlots[this.cacheIndex][slotKeys[this.cacheIndex][slot]] = -1;
                        }
                        indexSlots[this.cacheIndex][frameIndex] = (short) slot;
                        slotKeys[this.cacheIndex][slot] = (short) frameIndex;
                        imageCache[this.cacheIndex][slot] = renderFrame(frame, this.currentVariant);
                        nextSlot[this.cacheIndex] = (short) ((slot + 1) % imageCache[this.cacheIndex].length);
                    }
                    img = imageCache[this.cacheIndex][slot];
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Transform 0 draws the image directly; other values go to drawRegion over the full frame.
        // Anchor 0 puts x, y at the top-left corner.
        if (transform == 0) {
            g.drawImage(img, x, y, 0);
        } else {
            g.drawRegion(img, 0, 0, frameWidth(frame), frameHeight(frame), transform, x, y,
                    0);
        }
    }

    /**
     * Stores one value at logical index offset: one byte, or two bytes at 2*offset when
     * wideEntries is set. Returns the byte count, or 0 after a printed read error.
     */
    private int readPiece(DataInputStream in, byte[] dst, int offset) {
        try {
            if (wideEntries) {
                int idx = offset << 1;
                dst[idx] = in.readByte();
                dst[idx + 1] = in.readByte();
                return 2;
            } else {
                dst[offset] = in.readByte();
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The first byte holds alpha and red, the second green and blue, a nibble each; e.g. 0x8F,
     * 0x3C give 0x88FF33CC.
     */
    private static int readPixel(byte[] src, int pos) {
        // ARGB4444 → ARGB8888 (× 17 = 0xF → 0xFF scale)
        return (0xf0 & src[pos]) * 17 << 20
                | (0xf & src[pos]) * 17 << 16
                | (0xf0 & src[pos + 1]) * 17 << 4
                | (0xf & src[pos + 1]) * 17;
    }

    /**
     * Writes pixel into w consecutive slots from offset, unrolled up to 16; longer runs split into
     * 16 plus the rest, so 37 becomes 16, 16 and 5. w must be at least 1, as renderFrame's lengths
     * always are.
     */
    private void fillPixels(int pixel, int[] dst, int offset, int w) {
        switch (w) {
            case 1:
                dst[offset] = pixel;
                return;
            case 2:
                dst[offset] = pixel;
                dst[offset + 1] = pixel;
                return;
            case 3:
                dst[offset] = pixel;
                dst[offset + 1] = pixel;
                dst[offset + 2] = pixel;
                return;
            case 4:
                dst[offset + 1] = pixel;
                dst[offset] = pixel;
                dst[offset + 2] = pixel;
                dst[offset + 3] = pixel;
                return;
            case 5:
                dst[offset] = pixel;
                dst[offset + 1] = pixel;
                dst[offset + 2] = pixel;
                dst[offset + 3] = pixel;
                dst[offset + 4] = pixel;
                return;
            case 6:
                dst[offset + 1] = pixel;
                dst[offset] = pixel;
                dst[offset + 2] = pixel;
                dst[offset + 3] = pixel;
                dst[offset + 4] = pixel;
                dst[offset + 5] = pixel;
                return;
            case 7:
                dst[offset] = pixel;
                dst[offset + 1] = pixel;
                dst[offset + 2] = pixel;
                dst[offset + 3] = pixel;
                dst[offset + 4] = pixel;
                dst[offset + 5] = pixel;
                dst[offset + 6] = pixel;
                return;
            case 8:
                dst[offset] = pixel;
                dst[offset + 1] = pixel;
                dst[offset + 2] = pixel;
                dst[offset + 3] = pixel;
                dst[offset + 4] = pixel;
                dst[offset + 5] = pixel;
                dst[offset + 6] = pixel;
                dst[offset + 7] = pixel;
                return;
            case 9:
                dst[offset] = pixel;
                dst[offset + 1] = pixel;
                dst[offset + 2] = pixel;
                dst[offset + 3] = pixel;
                dst[offset + 4] = pixel;
                dst[offset + 5] = pixel;
                dst[offset + 6] = pixel;
                dst[offset + 7] = pixel;
                dst[offset + 8] = pixel;
                return;
            case 10:
                dst[offset] = pixel;
                dst[offset + 1] = pixel;
                dst[offset + 2] = pixel;
                dst[offset + 3] = pixel;
                dst[offset + 4] = pixel;
                dst[offset + 5] = pixel;
                dst[offset + 6] = pixel;
                dst[offset + 7] = pixel;
                dst[offset + 8] = pixel;
                dst[offset + 9] = pixel;
                return;
            case 11:
                dst[offset] = pixel;
                dst[offset + 1] = pixel;
                dst[offset + 2] = pixel;
                dst[offset + 3] = pixel;
                dst[offset + 4] = pixel;
                dst[offset + 5] = pixel;
                dst[offset + 6] = pixel;
                dst[offset + 7] = pixel;
                dst[offset + 8] = pixel;
                dst[offset + 9] = pixel;
                dst[offset + 10] = pixel;
                return;
            case 12:
                dst[offset] = pixel;
                dst[offset + 1] = pixel;
                dst[offset + 2] = pixel;
                dst[offset + 3] = pixel;
                dst[offset + 4] = pixel;
                dst[offset + 5] = pixel;
                dst[offset + 6] = pixel;
                dst[offset + 7] = pixel;
                dst[offset + 8] = pixel;
                dst[offset + 9] = pixel;
                dst[offset + 10] = pixel;
                dst[offset + 11] = pixel;
                return;
            case 13:
                dst[offset] = pixel;
                dst[offset + 1] = pixel;
                dst[offset + 2] = pixel;
                dst[offset + 3] = pixel;
                dst[offset + 4] = pixel;
                dst[offset + 5] = pixel;
                dst[offset + 6] = pixel;
                dst[offset + 7] = pixel;
                dst[offset + 8] = pixel;
                dst[offset + 9] = pixel;
                dst[offset + 10] = pixel;
                dst[offset + 11] = pixel;
                dst[offset + 12] = pixel;
                return;
            case 14:
                dst[offset] = pixel;
                dst[offset + 1] = pixel;
                dst[offset + 2] = pixel;
                dst[offset + 3] = pixel;
                dst[offset + 4] = pixel;
                dst[offset + 5] = pixel;
                dst[offset + 6] = pixel;
                dst[offset + 7] = pixel;
                dst[offset + 8] = pixel;
                dst[offset + 9] = pixel;
                dst[offset + 10] = pixel;
                dst[offset + 11] = pixel;
                dst[offset + 12] = pixel;
                dst[offset + 13] = pixel;
                return;
            case 15:
                dst[offset] = pixel;
                dst[offset + 1] = pixel;
                dst[offset + 2] = pixel;
                dst[offset + 3] = pixel;
                dst[offset + 4] = pixel;
                dst[offset + 5] = pixel;
                dst[offset + 6] = pixel;
                dst[offset + 7] = pixel;
                dst[offset + 8] = pixel;
                dst[offset + 9] = pixel;
                dst[offset + 10] = pixel;
                dst[offset + 11] = pixel;
                dst[offset + 12] = pixel;
                dst[offset + 13] = pixel;
                dst[offset + 14] = pixel;
                return;
            case 16:
                dst[offset] = pixel;
                dst[offset + 1] = pixel;
                dst[offset + 2] = pixel;
                dst[offset + 3] = pixel;
                dst[offset + 4] = pixel;
                dst[offset + 5] = pixel;
                dst[offset + 6] = pixel;
                dst[offset + 7] = pixel;
                dst[offset + 8] = pixel;
                dst[offset + 9] = pixel;
                dst[offset + 10] = pixel;
                dst[offset + 11] = pixel;
                dst[offset + 12] = pixel;
                dst[offset + 13] = pixel;
                dst[offset + 14] = pixel;
                dst[offset + 15] = pixel;
                return;
            default:
                fillPixels(pixel, dst, offset, 16);
                fillPixels(pixel, dst, offset + 16, w - 16);
        }
    }

    /**
     * Width and height are logical values 2*index and 2*index + 1 of frameSizes, read unsigned in
     * either entry width.
     */
    public final int frameWidth(int index) {
        return readUnsigned(this.frameSizes, index << 1);
    }

    private int frameHeight(int index) {
        return readUnsigned(this.frameSizes, (index << 1) + 1);
    }

    /**
     * Width of the box around all of the piece's frames, from the smallest dx to the largest dx +
     * width; a 10-wide frame at dx -4 and a 6-wide frame at dx 8 give 14 - (-4) = 18.
     */
    public final int measureWidth(int piece) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;

        for (int i = this.pieceStarts[piece]; i < this.pieceStarts[piece + 1]; i += 3) {
            int xOff = readSigned(this.pieceData, i + 1);
            int frameIdx = readUnsigned(this.pieceData, i);
            int left = xOff;
            int right = xOff + frameWidth(frameIdx);
            min = Math.min(min, left);
            max = Math.max(max, right);
        }

        return max - min;
    }

    /**
     * Wide values join the sign-extended high byte with the low byte into a signed 16-bit number;
     * narrow values are one signed byte, -128..127.
     */
    private int readSigned(byte[] data, int index) {
        if (this.wideEntries) {
            int i = index << 1;
            return data[i] << 8 | (data[i + 1] & 0xFF);
        }
        return data[index];
    }

    /**
     * Same layout as readSigned but masked to 0..65535 or 0..255.
     */
    private int readUnsigned(byte[] data, int index) {
        if (this.wideEntries) {
            int i = index << 1;
            return 0xFFFF & (data[i] << 8 | (data[i + 1] & 0xFF));
        }
        return 0xFF & data[index];
    }

    /**
     * Vertical counterpart of measureWidth, using dy and frame heights.
     */
    public final int measureHeight(int piece) {
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;

        for (int i = this.pieceStarts[piece]; i < this.pieceStarts[piece + 1]; i += 3) {
            int yOff = readSigned(this.pieceData, i + 2);
            int frameIdx = readUnsigned(this.pieceData, i);
            int top = yOff;
            int bottom = yOff + frameHeight(frameIdx);
            min = Math.min(min, top);
            max = Math.max(max, bottom);
        }

        return max - min;
    }

    /**
     * Each entry's draw transform comes from pieceFlags, XORed with the caller's.
     */
    public final void drawPiece(Graphics g, int piece, int x, int y, byte transform) {
        // Entries draw in stored order, so later ones paint over earlier ones; i / 3 is the entry
        // number.
        for (int i = this.pieceStarts[piece]; i < this.pieceStarts[piece + 1]; i += 3) {
            int frameId = readUnsigned(this.pieceData, i);
            int flag = this.pieceFlags[i / 3];
            int dx = readSigned(this.pieceData, i + 1);
            int dy = readSigned(this.pieceData, i + 2);
            drawFrame(g, frameId, x + dx, y + dy, (short) (flag ^ transform));
        }
    }

    /**
     * Shows sequence seq by the wall clock without looping. Only the entry's piece is used, drawn
     * with transform alone, ignoring its flip byte and pieceFlags. As advanceSequence clears the
     * start time when the sequence ends, the next call begins it again.
     */
    public final void drawSequence(Graphics g, int seq, int x, int y, byte transform) {

        if (seq >= this.sequenceStartTimes.length) {
            return;
        }
        long now = System.currentTimeMillis();

        int ptr = advanceSequence(seq, now, false);

        int pieceId = this.sequenceData[ptr] & 0xFF;
        drawPieceSet(g, pieceId, x, y, transform);
    }

    /**
     * Like drawPiece, but with the caller's transform alone.
     */
    private void drawPieceSet(Graphics g, int piece, int x, int y, byte transform) {
        for (int i = this.pieceStarts[piece]; i < this.pieceStarts[piece + 1]; i += 3) {
            int frameId = readUnsigned(this.pieceData, i);
            int dx = readSigned(this.pieceData, i + 1);
            int dy = readSigned(this.pieceData, i + 2);
            drawFrame(g, frameId, x + dx, y + dy, (short) transform);
        }
    }

    /**
     * The entry's flip byte is XORed with transform here and again with each piece entry's flag in
     * drawPiece. Returns the entry index, or -1 once a non-looping sequence has run its full
     * duration, when its start time is cleared so it restarts on the next call.
     */
    private int drawSequenceFrame(Graphics g, int seq, long time, int x, int y, byte transform, boolean loop) {
        int ptr = advanceSequence(seq, time, loop);

        byte flipBits = (byte) (this.sequenceData[ptr + 2] ^ transform);
        drawPiece(g, this.sequenceData[ptr] & 0xFF, x, y, flipBits);

        if (this.sequenceEnded) {
            this.sequenceStartTimes[seq] = 0L;
        }

        return this.sequenceEnded ? -1 : this.currentFrame;
    }

    /**
     * time is given by the caller in milliseconds, and no extra transform applies.
     */
    public final int drawAnimated(Graphics g, int seq, long time, int x, int y, boolean loop) {
        return drawSequenceFrame(g, seq, time, x, y, (byte) 0, loop);
    }

    /**
     * Returns the offset in sequenceData of the entry to show at time and sets currentFrame and
     * sequenceEnded. Looping wraps the tick count by the sequence duration; otherwise it is
     * clamped at the duration and the sequence marked ended.
     */
    private int advanceSequence(int seq, long time, boolean loop) {
        // Mark start time on first call
        if (this.sequenceStartTimes[seq] == 0L) {
            this.sequenceStartTimes[seq] = time;
        }

        // Elapsed ticks since sequence start (10 ms per tick)
        long elapsed = time - this.sequenceStartTimes[seq];
        long ticks = elapsed / 10L;

        this.sequenceEnded = false;
        long effectiveTicks;

        if (loop) {
            effectiveTicks = ticks % this.sequenceDurations[seq];
        } else {
            if (ticks >= this.sequenceDurations[seq]) {
                this.sequenceEnded = true;
                this.sequenceStartTimes[seq] = 0L;
                effectiveTicks = this.sequenceDurations[seq];
            } else {
                effectiveTicks = ticks;
            }
        }

        int frameIdx = 0;
        int accum = 0;
        // Walk frames until we reach effectiveTicks
        while (accum < effectiveTicks) {
            // Each entry is 3 bytes: pieceId(1), delay(1), flip(1)
            accum += 0xFF & this.sequenceData[this.sequenceStarts[seq] + frameIdx * 3 + 1];
            if (accum < effectiveTicks) {
                frameIdx++;
            }
        }

        this.currentFrame = frameIdx;
        return this.sequenceStarts[seq] + frameIdx * 3;
    }
}
