package app.golf;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font renderer — draws characters bound to glyph sprite frames.
 *
 * Format: 5-byte header + 4-byte int count + count×(2B char + 2B sprite frame index) + sprite data.
 * Glyph lookup is binary search (sorted ascending by character value).
 *
 * <pre>
 * Byte 0:  unused
 * Byte 1:  lineHeight
 * Byte 2:  lineGap
 * Byte 3:  unused
 * Byte 4:  spaceWidth
 * Bytes 5+: 4-byte int count, then count×(2B char + 2B sprite frame index)
 * Bytes remaining: sprite binary data
 * </pre>
 */
public final class BitmapFont {

    // Glyph lookup tables
    // ------------------------------------------------------------------

    /**
     * Ascending-order character codes.
     * Looked up by {@link #findGlyph(char, int, int)} binary-search, which assumes
     * sorted order — so {@link #sortGlyphs()} must always run after loading.
     */
    private char[] glyphChars;

    /**
     * Sprite frame indices parallel to {@link #glyphChars}.
     * Element [i] holds the frame index for glyphChars[i].
     * Both arrays are sorted together by {@link #sortGlyphs()}.
     */
    private short[] frameIndices;

    /** The sprite sheet containing all glyph frames. */
    public Sprite glyphSprite;

    // ------------------------------------------------------------------
    // Metrics
    // ------------------------------------------------------------------

    /** Vertical pixel height of a single text line (header byte 1). */
    public int lineHeight;

    /** Vertical gap between consecutive lines, in pixels (header byte 2, at least 2). */
    public int rowGap;

    /**
     * Horizontal pixel gap inserted after every glyph.
     * Always set to 0 when loading.
     */
    public int letterSpacing;

    /**
     * Pixel width of a space character (header byte 4).
     * Used instead of a glyph lookup when rendering {@code ' '}.
     */
    public int spaceWidth;

    // ------------------------------------------------------------------
    // Factory
    // ------------------------------------------------------------------

    /**
     * Default factory — equivalent to {@code parse(data, null, true, 0)}.
     */
    public static BitmapFont fromBytes(byte[] data) {
        return parse(data, null, true, 0);
    }

    private static BitmapFont parse(byte[] data, int[] paletteMap, boolean keepRawPalettes,
                                       int unusedValue) {
        BitmapFont font = new BitmapFont();
        int i = 0;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            // i counts bytes consumed so the sprite data can be found at offset i after the glyph
            // table.
            dis.readByte(); i++;                           // byte 0: unused
            font.lineHeight = dis.readByte(); i++;        // byte 1: lineHeight
            font.rowGap = dis.readByte(); i++;             // byte 2: lineGap
            if (font.rowGap < 2) font.rowGap = 2;          // enforce minimum 2px gap
            // Byte 3 is read without counting it; the i++ that follows on the letterSpacing line
            // keeps the offset correct.
            dis.readByte();                                // byte 3: unused
            font.letterSpacing = 0; i++;
            font.spaceWidth = dis.readByte(); i++;         // byte 4: spaceWidth

            // The offset assumes readInt always consumes four bytes; a different length
            // would misplace the sprite data.
            int count = GameCanvas.readInt(dis); i += 4;  // glyph count
            font.glyphChars = new char[count];
            font.frameIndices = new short[count];
            for (int k = 0; k < count; k++) {
                char c = dis.readChar(); i += 2;                       // 2B char
                // The offset assumes readShort always consumes two bytes.
                short frame = GameCanvas.readShort(dis); i += 2;  // sprite frame index
                font.glyphChars[k] = c;
                font.frameIndices[k] = frame;
            }

            // Sprite data follows the glyph table
            font.glyphSprite = new Sprite(data, i, paletteMap, keepRawPalettes, unusedValue, true);
            // Sorting must follow loading because findGlyph relies on ascending order; if parsing
            // throws first, the arrays stay unsorted or null.
            font.sortGlyphs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return font;
    }

    // ---- Sort by character value (quicksort at load) ----

    private void sortGlyphs() {
        // With zero glyphs the range is 0 to -1 and the pivot read throws.
        quickSort(0, glyphChars.length - 1);
    }

    private void quickSort(int lo, int hi) {
        int i = lo, j = hi;
        char pivot = glyphChars[(lo + hi) / 2];
        while (true) {
            while (glyphChars[i] < pivot && i < hi) i++;
            while (glyphChars[j] > pivot && j > lo) j--;
            if (i <= j) {
                char tmpC = glyphChars[i];
                short tmpS = frameIndices[i];
                glyphChars[i] = glyphChars[j];
                frameIndices[i] = frameIndices[j];
                glyphChars[j] = tmpC;
                frameIndices[j] = tmpS;
                i++; j--;
            }
            if (i > j) break;
        }
        if (lo < j) quickSort(lo, j);
        if (i < hi) quickSort(i, hi);
    }

    // -------------------------------------------------------------------------
    // Sprite setup
    // -------------------------------------------------------------------------

    /**
     * Set the frame on the glyph sprite.
     *
     * @param frame sprite frame index into the glyph sprite
     */
    public final void setFrame(int frame) {
        glyphSprite.setVariant(frame);
    }

    // -------------------------------------------------------------------------
    // Public draw API
    // -------------------------------------------------------------------------

    /**
     * Wrap-draw the string and return the split line spans.
     *
     * @param g      graphics context
     * @param text   string to wrap and render
     * @param x      left edge for alignment
     * @param y      starting vertical position
     * @param width  maximum line width in pixels
     * @param height maximum block height
     * @param align  alignment bits (0x08 right, 0x01 centre, 0x20/0x02 vertical)
     * @return array of line spans suitable for {@link #drawLines(Graphics, char[], short[][], int, int, int, int, int, int)}
     */
    public final short[][] drawWrapped(Graphics g, String text, int x, int y,
                                        int width, int height, int align) {
        return drawWrappedChars(g, text.toCharArray(), x, y, width, height, align);
    }

    private int countLines(String text, int width) {
        return splitLines(text.toCharArray(), width).length;
    }

    /**
     * Wrap, draw, and return the split line spans.
     *
     * @param g      graphics context
     * @param chars  character array to wrap and render
     * @param x      left edge for alignment
     * @param y      starting vertical position
     * @param width  maximum line width in pixels
     * @param height maximum block height
     * @param align  alignment bits
     * @return array of line spans
     */
    public final short[][] drawWrappedChars(Graphics g, char[] chars, int x, int y,
                                             int width, int height, int align) {
        short[][] lines = splitLines(chars, width);
        drawBlock(g, chars, x, y, width, height, align, lines);
        return lines;
    }

    /**
     * Calculate the pixel height needed to draw the given text with word-wrap.
     *
     * @param text  string to measure
     * @param width maximum line width in pixels
     * @return total block height in pixels
     */
    public final int getTextHeight(String text, int width) {
        return countLines(text, width) * (lineHeight + rowGap);
    }

    // -------------------------------------------------------------------------
    // Single-line draw
    // -------------------------------------------------------------------------

    /**
     * Draw a single-line string with the given alignment bits.
     *
     * @param g     graphics context
     * @param text  string to render
     * @param x     anchor X
     * @param y     anchor Y
     * @param align bitmask (0x08 = right, 0x01 = centre, 0x10 = top, 0x20 = bottom, 0x02 = vertical centre)
     * @return width of the rendered line in pixels
     */
    public final int drawString(Graphics g, String text, int x, int y, int align) {
        return drawLine(g, text.toCharArray(), x, y, align);
    }

    /**
     * Core single-line renderer. Applies vertical and horizontal alignment
     * based on the bitmask, then iterates characters.
     *
     * @param align bitmask: 0x08=right, 0x01=centre, 0x10=top, 0x20=bottom, 0x02=vertical centre
     */
    private int drawLine(Graphics g, char[] chars, int x, int y, int align) {
        if ((align & 0x10) != 0) {
            // Bit 0x10 is tested first, so if several vertical bits are set, 0x10 wins over 0x20
            // and 0x02.
            y += lineHeight;                                    // align=0x10 → lower by lineHeight
        } else if ((align & 0x20) != 0) {
            y -= rowGap;                                        // align=0x20 → upper by rowGap
        } else if ((align & 0x02) != 0) {
            y += lineHeight / 2;                                // align=0x02 → lineHeight/2
        }

        int lineWidth = 0;
        if ((align & 0x08) != 0) {
            lineWidth = measureWidth(chars);                    // right-align: offset x by -width
            x -= lineWidth;
        } else if ((align & 0x01) != 0) {
            lineWidth = measureWidth(chars);                    // center: offset by -width/2
            x -= lineWidth / 2;
        }

        // lineWidth is still 0 only for left alignment, or when a right or centre line measures 0
        // wide; in either case the glyphs are drawn left to right from x.
        if (lineWidth == 0) {
            // Left-align: x stays fixed, lineWidth accumulates
            for (int i = 0; i < chars.length; i++) {
                int w = drawGlyph(g, chars[i], x + lineWidth, y);
                lineWidth += w + letterSpacing;
            }
        } else {
            // Right/center: x shifts, lineWidth unused
            for (int i = 0; i < chars.length; i++) {
                int w = drawGlyph(g, chars[i], x, y);
                x += w + letterSpacing;
            }
        }
        // Right and centre lines return the measured width; left-aligned lines return the summed
        // glyph advances.
        return lineWidth;
    }

    // -------------------------------------------------------------------------
    // Multi-line draw
    // -------------------------------------------------------------------------

    /**
     * Draw a paginated subset of lines from a pre-split span array.
     *
     * @param g          graphics context
     * @param chars      character array
     * @param lines      full array of line spans
     * @param x          left edge
     * @param y          starting vertical position
     * @param width      alignment width
     * @param align      alignment bits
     * @param startLine  first line index to draw
     * @param lineCount  number of lines to draw
     */
    public final void drawLines(Graphics g, char[] chars, short[][] lines,
                                 int x, int y, int width, int align, int startLine, int lineCount) {
        // end is capped only above; a negative startLine would still index below zero.
        int end = startLine + lineCount;
        if (end > lines.length) {
            end = lines.length;
        }

        // Start y sets baseline for the TOP line (line 1)
        int currentY = y + lineHeight;

        // Apply horizontal alignment
        if ((align & 0x08) != 0) {
            x += width;      // right-align starts at right edge
        } else if ((align & 0x01) != 0) {
            x += width / 2;  // center-align starts at center
        }

        // Render visible lines — draw top-down from y baseline
        for (int i = startLine; i < end; i++) {
            // A zero pixel width marks an empty line, such as one produced by a blank line in the
            // text; it still advances y.
            if (lines[i][2] != 0) {
                drawSegment(g, chars, x, currentY, align, lines[i]);
            }
            currentY += rowGap + lineHeight;
        }
    }

    // -------------------------------------------------------------------------
    // Internal rendering
    // -------------------------------------------------------------------------

    private short[][] drawBlock(Graphics g, char[] chars, int x, int y,
                                  int width, int height, int align, short[][] lines) {
        // Clamp line count to visible area
        int visible = height / lineHeight;
        // Lines that do not fit with their gaps drop one more line, e.g. height 50 with lineHeight
        // 12 and rowGap 2 gives 4, then 3; a height from getTextHeight keeps all its lines.
        if (visible > 1 && visible * lineHeight + (visible - 1) * rowGap > height) {
            visible--;
        }
        if (lines.length < visible) {
            visible = lines.length;
        }

        // Block height: a single line has no gap, otherwise each line adds its gap
        int lineStep = (visible == 1) ? lineHeight : rowGap + lineHeight;
        // For example, 3 lines with lineHeight 12 and rowGap 2 give 3 * 14 = 42 pixels, with the
        // last gap included.
        int blockHeight = visible * lineStep;

        // Determine start Y for the block
        if ((align & 0x20) != 0) {           // align=0x20 -> bottom: block ends at y
            y -= blockHeight;
        } else if ((align & 0x02) != 0) {    // align=0x02 -> vertical centre within height
            y += lineHeight;
            // Half of the unused height shifts the block down, e.g. (60 - 42) >> 1 = 9.
            y += (height - blockHeight) >> 1;
        } else {                              // otherwise first baseline one lineHeight below y
            y += lineHeight;
        }

        // Apply horizontal alignment
        if ((align & 0x08) != 0) {
            x += width;    // right-align starts at right edge
        } else if ((align & 0x01) != 0) {
            x += width / 2; // center-align starts at center
        }

        // Render each line top to bottom
        for (int i = 0; i < visible; i++) {
            if (lines[i][2] != 0) {
                drawSegment(g, chars, x, y, align, lines[i]);
            }
            y += rowGap + lineHeight;
        }

        return lines;
    }

    private void drawSegment(Graphics g, char[] chars, int x, int y,
                              int align, short[] bounds) {
        // Right-align: shift start by -segWidth
        if ((align & 0x08) != 0) {
            x -= bounds[2];
        } else if ((align & 0x01) != 0) {
            // Integer division leaves odd widths one pixel further to the right.
            x -= bounds[2] / 2;
        }
        // The end index is inclusive, so the loop runs through bounds[1].
        for (int i = bounds[0]; i < bounds[1] + 1; i++) {
            x += drawGlyph(g, chars[i], x, y) + letterSpacing;
        }
    }

    /**
     * Draw a single character glyph at x, standing on the baseline y.
     *
     * @return the glyph's frame width, the space width for a space, or 0 if not found
     */
    private int drawGlyph(Graphics g, char c, int x, int y) {
        if (c == ' ') {
            return spaceWidth;
        }
        // A character missing from the font draws nothing and takes no width.
        int idx = findGlyph(c, 0, glyphChars.length - 1);
        if (idx == -1) {
            return 0;
        }
        glyphSprite.drawFrame(g, frameIndices[idx], x, y - lineHeight, (byte) 0);
        return glyphSprite.frameWidth(frameIndices[idx]);
    }

    // -------------------------------------------------------------------------
    // Text analysis
    // -------------------------------------------------------------------------

    /**
     * Split a character array into lines that fit within {@code maxWidth} pixels.
     *
     * @param chars    character array
     * @param maxWidth maximum line width in pixels
     * @return array of line spans: {@code [startIndex, inclusiveEndIndex, pixelWidth]}
     */
    public final short[][] splitLines(char[] chars, int maxWidth) {
        Vector lines = new Vector();
        short[] currentLine = new short[3];
        currentLine[0] = 0;           // startIdx
        currentLine[1] = 0;           // endIdx
        currentLine[2] = 0;           // pixelWidth

        int i = 0;
        while (i < chars.length) {
            // Measure the next word (characters until space or newline)
            int wordWidth = 0;
            while (i < chars.length && chars[i] != '\n' && chars[i] != ' ') {
                wordWidth += charWidth(chars[i]) + letterSpacing;
                i++;
            }
            // If current line is empty (new line), just add the word as is
            int lineFinal;
            // A width of 0 marks a fresh line, so the first word always goes on it, even when it
            // is wider than maxWidth.
            if (currentLine[2] == 0) {
                // For a word with no letters (two separators in a row), this end index lies one
                // before the current position.
                currentLine[1] = (short) (i - 1); // endIdx
                lineFinal = currentLine[2] + wordWidth;
            }
            // If adding this word keeps within maxWidth, append it
            else if (currentLine[2] + spaceWidth + letterSpacing + wordWidth < maxWidth) {
                currentLine[1] = (short) (i - 1); // endIdx
                lineFinal = currentLine[2] + (spaceWidth + letterSpacing + wordWidth);
            }
            // Flush current line and start a new one with this word
            else {
                lines.addElement(currentLine);
                currentLine = new short[3];
                // The new line starts two characters after the previous end, which skips the
                // single separator; runs of several spaces shift this start.
                currentLine[0] = (short) (((short[]) lines.elementAt(lines.size() - 1))[1] + 2); // prevEnd + 2
                currentLine[1] = (short) (i - 1);
                lineFinal = wordWidth;
            }
            currentLine[2] = (short) lineFinal;

            // Handle newline (always ends current line)
            if (i < chars.length && chars[i] == '\n') {
                lines.addElement(currentLine);
                currentLine = new short[3];
                // A blank line starts just past the newline; its start may go past the array end
                // until the clamp below fixes it.
                currentLine[0] = (short) (i + 1);
                currentLine[1] = (short) (i + 1);
                currentLine[2] = 0;
            }
            // Skip the separating space or newline
            i++;
        }

        // Clamp ranges to valid bounds
        if (currentLine[0] > chars.length - 1) {
            currentLine[0] = (short) (chars.length - 1);
        }
        if (currentLine[1] > chars.length - 1) {
            currentLine[1] = (short) (chars.length - 1);
        }
        if (currentLine[0] < 0) {
            currentLine[0] = 0;
        }
        if (currentLine[1] < 0) {
            currentLine[1] = 0;
        }

        // Flush final line
        lines.addElement(currentLine);

        // Convert Vector to 2D array, strip trailing letter spacing from pixel widths
        short[][] result = new short[lines.size()][];
        for (int k = 0; k < lines.size(); k++) {
            short[] src = (short[]) lines.elementAt(k);
            result[k] = new short[3];
            result[k][0] = src[0];             // startIdx
            result[k][1] = src[1];             // endIdx
            // Subtract letterSpacing from pixel width
            result[k][2] = (short) (src[2] >= letterSpacing
                                ? src[2] - letterSpacing : 0);
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // Text measurement
    // -------------------------------------------------------------------------

    /**
     * Measure the total pixel width of a character range.
     *
     * @return total advance width in pixels
     */
    private int measureWidth(char[] chars) {
        if (chars.length < 1) {
            return 0;
        }
        // The first character adds no leading spacing; each later character adds letterSpacing.
        int total = charWidth(chars[0]);
        for (int i = 1; i < chars.length; i++) {
            total += charWidth(chars[i]) + letterSpacing;
        }
        return total;
    }

    /**
     * Get the pixel width of a single character.
     * Returns spaceWidth for spaces, looks up sprite frame width for others.
     *
     * @return pixel width, or 0 if character not found
     */
    private int charWidth(char c) {
        if (c == ' ') {
            return spaceWidth;
        }
        int idx = findGlyph(c, 0, glyphChars.length - 1);
        if (idx < 0) {
            return 0;
        }
        return glyphSprite.frameWidth(frameIndices[idx]);
    }

    // -------------------------------------------------------------------------
    // Glyph lookup
    // -------------------------------------------------------------------------

    /**
     * Binary-search lookup: find the index of a character in {@code glyphChars}.
     *
     * @param c   character to find
     * @param lo  lower bound index
     * @param hi  upper bound index
     * @return index in {@code glyphChars}, or -1 if not found
     */
    private int findGlyph(char c, int lo, int hi) {
        // The search is recursive, so its depth grows with the log of the glyph count.
        if (hi < lo) {
            return -1;
        }
        int mid = (lo + hi) / 2;
        if (glyphChars[mid] == c) {
            return mid;
        }
        if (c < glyphChars[mid]) {
            return findGlyph(c, lo, mid - 1);
        }
        return findGlyph(c, mid + 1, hi);
    }
}
