// Generates the resource packs /resource.1, /resource.2, ... that ResourceLoader reads at the
// jar root. All art is placeholder: flat single-colour shapes drawn by the helpers below.
// Run: java src/build/MakePacks.java OUTDIR   (the build uses OUTDIR = target/classes)
// Needs only the JDK: PNGs are encoded by hand with java.util.zip, text uses the glyph table.

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntUnaryOperator;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Gathers every generated resource in RES through put, then writePacks splits RES, in insertion
 * order, into numbered pack files. Images go through Pic and png, sprites and fonts through Spr.
 * Text, MIDI clips and hole data are written as raw bytes.
 */
public class MakePacks {
    /** Every resource by name, in the order it is written to the packs. */
    static final Map<String, byte[]> RES = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        // Only the first argument is read; without one, output goes to target/classes relative to
        // the working directory.
        Path out = Paths.get(args.length > 0 ? args[0] : "target/classes");
        // The call order below is the order entries enter RES, so it decides which pack each
        // resource lands in and at what offset. put rejects a repeated name, so each generator
        // must use names no earlier one used.
        splashImages();
        fonts();
        menuImages();
        sounds();
        menuSprites();
        texts();
        playImages();
        playSprites();
        courses();
        // writePacks runs last because it reads the finished RES; anything put after it would
        // reach no pack.
        int packs = writePacks(out);
        System.out.println("MakePacks: " + RES.size() + " resources in " + packs + " packs -> " + out);
    }

    // -------------------------------------------------- packs: /resource.1..5, read by ResourceLoader

    /** Fills packs in order; each stays below 64 KiB so offsets and sizes fit in 16 bits. */
    static int writePacks(Path dir) throws IOException {
        // Packs are filled greedily: entries are taken in RES order until the next one would push
        // header plus data past 65535 bytes, and then a new pack starts. The header lists each
        // name as writeUTF output, then a 16-bit offset and a 16-bit size, and is closed by the
        // name "*EOF*". Offsets count from the start of the pack file.
        if (RES.size() > 199) throw new IllegalStateException("ResourceLoader holds at most 199 names");
        Files.createDirectories(dir);
        // A list copy of the keys allows access by index while scanning ahead for each pack's last
        // entry.
        List<String> names = new ArrayList<>(RES.keySet());
        int pack = 0;
        for (int i = 0; i < names.size(); ) {
            // head starts at 7, the size of writeUTF("*EOF*"): 2 length bytes and 5 characters.
            // Example: a first entry "lang.dat" of 1000 bytes gives h = 7 + 6 + 8 = 21 and d =
            // 1000, so its data sits at offset 21 and the pack is 1021 bytes.
            int j = i, head = 7, data = 0;
            while (j < names.size()) {
                // Each entry adds 6 header bytes (UTF length, offset, size) plus its name length,
                // counting one byte per character, as holds for the ASCII names used here.
                int h = head + 6 + names.get(j).length(), d = data + RES.get(names.get(j)).length;
                // Testing before committing h and d keeps head and data limited to accepted
                // entries, so the rejected entry opens the next pack.
                if (h + d > 65535) break;
                head = h;
                data = d;
                j++;
            }
            // j equal to i means one resource with its header cannot fit in 65535 bytes; without
            // this check the outer loop would never advance.
            if (j == i) throw new IllegalStateException("too big: " + names.get(i));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bos);
            // The first data block starts right after the whole header, so the running offset
            // begins at head. The header loop and the data loop must visit the same entries in the
            // same order.
            int off = head;
            for (int k = i; k < j; k++) {
                o.writeUTF(names.get(k));
                o.writeShort(off);
                o.writeShort(RES.get(names.get(k)).length);
                off += RES.get(names.get(k)).length;
            }
            // The terminator name has no offset or size after it; the data follows directly.
            o.writeUTF("*EOF*");
            for (int k = i; k < j; k++) o.write(RES.get(names.get(k)));
            Files.write(dir.resolve("resource." + (++pack)), bos.toByteArray());
            System.out.println("resource." + pack + ": " + (j - i) + " entries, " + bos.size() + " bytes");
            i = j;
        }
        // A stale higher-numbered pack from an earlier run would be read after these.
        for (int n = pack + 1; Files.deleteIfExists(dir.resolve("resource." + n)); n++) ;
        // Returns the number of packs written, 0 when RES is empty.
        return pack;
    }

    static void put(String name, byte[] data) {
        // Map.put returns the previous value, so a non-null result means the name was already
        // present. The exception stops main before any pack is written.
        if (RES.put(name, data) != null) throw new IllegalStateException("duplicate " + name);
    }

    // ---------------------------------------------------------------- raster helpers

    /** An ARGB canvas; every shape tests pixel centres and overwrites (no blending). */
    static final class Pic {
        /**
         * px holds the pixels row by row at index y * w + x as ARGB ints, starting as 0, which is
         * fully transparent.
         */
        final int w, h;
        final int[] px;

        Pic(int w, int h) {
            this.w = w;
            this.h = h;
            this.px = new int[w * h];
        }

        Pic set(int x, int y, int c) {
            // Coordinates off the canvas are ignored, so any shape may overhang the edges and is
            // simply clipped.
            if (x >= 0 && y >= 0 && x < w && y < h) px[y * w + x] = c;
            return this;
        }

        int get(int x, int y) {
            // Reads outside the canvas give 0, the same as a transparent pixel.
            return x >= 0 && y >= 0 && x < w && y < h ? px[y * w + x] : 0;
        }

        Pic fill(int c) {
            // Delegates to rect over the whole canvas; later shapes draw over it.
            return rect(0, 0, w, h, c);
        }

        Pic rect(int x, int y, int rw, int rh, int c) {
            // A zero or negative width or height draws nothing. Every shape returns this so calls
            // can chain.
            for (int j = y; j < y + rh; j++) for (int i = x; i < x + rw; i++) set(i, j, c);
            return this;
        }

        Pic frame(int x, int y, int rw, int rh, int t, int c) {
            // Four bars of thickness t along the edges; corner pixels are written twice with the
            // same colour. Example: frame(0, 0, 12, 12, 1, c) outlines a 12x12 canvas with a
            // one-pixel border.
            rect(x, y, rw, t, c).rect(x, y + rh - t, rw, t, c);
            return rect(x, y, t, rh, c).rect(x + rw - t, y, t, rh, c);
        }

        Pic oval(double cx, double cy, double rx, double ry, int c) {
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    // Each pixel centre is scaled by the radii so the ellipse becomes the unit
                    // circle, and centres at distance 1 or less are filled. Example: oval(22, 22,
                    // 22, 22) on a 44x44 canvas fills the inscribed disc.
                    double dx = (x + .5 - cx) / rx, dy = (y + .5 - cy) / ry;
                    if (dx * dx + dy * dy <= 1) set(x, y, c);
                }
            return this;
        }

        Pic ring(double cx, double cy, double r, double t, int c) {
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    // Sets pixels whose centre lies more than r - t and at most r from the centre:
                    // ring(30, 30, 29, 3, c) covers centre distances in (26, 29].
                    double d = Math.hypot(x + .5 - cx, y + .5 - cy);
                    if (d <= r && d > r - t) set(x, y, c);
                }
            return this;
        }

        /** Filled polygon, even-odd rule; xy holds x0,y0,x1,y1,... */
        Pic poly(int c, double... xy) {
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    boolean in = false;
                    double px0 = x + .5, py0 = y + .5;
                    // A horizontal ray from each pixel centre is tested against every edge,
                    // pairing vertex i with the previous vertex j (the last vertex for the first
                    // edge), and each crossing flips in. The y comparison runs first, so an edge
                    // with equal end ys, which would divide by zero, never reaches the division.
                    for (int i = 0, j = xy.length - 2; i < xy.length; j = i, i += 2)
                        if ((xy[i + 1] > py0) != (xy[j + 1] > py0)
                                && px0 < (xy[j] - xy[i]) * (py0 - xy[i + 1]) / (xy[j + 1] - xy[i + 1]) + xy[i]) in = !in;
                    if (in) set(x, y, c);
                }
            return this;
        }

        /** A line of the given width (distance from pixel centre to the segment). */
        Pic line(double x0, double y0, double x1, double y1, double width, int c) {
            // Each pixel centre is projected onto the segment, and t clamped to [0, 1] picks the
            // nearest point on it, which rounds the ends. When both ends coincide, len2 is 0, t
            // stays 0 and a round dot of diameter width is drawn.
            double vx = x1 - x0, vy = y1 - y0, len2 = vx * vx + vy * vy;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    double t = len2 == 0 ? 0 : ((x + .5 - x0) * vx + (y + .5 - y0) * vy) / len2;
                    t = Math.max(0, Math.min(1, t));
                    if (Math.hypot(x + .5 - x0 - t * vx, y + .5 - y0 - t * vy) <= width / 2) set(x, y, c);
                }
            return this;
        }

        /** A five-pointed star inside a box of size s at (x, y). */
        Pic star(double x, double y, double s, int c) {
            // Ten vertices alternate between outer radius 0.5 s and inner radius 0.2 s, 36 degrees
            // apart, starting at -90 degrees, which points up because y grows downward. The whole
            // star is shifted 0.06 s down. Example: s = 10 at (0, 0) puts the top tip at (5, 0.6).
            double[] xy = new double[20];
            for (int i = 0; i < 10; i++) {
                double r = (i % 2 == 0 ? .5 : .2) * s, a = -Math.PI / 2 + i * Math.PI / 5;
                xy[2 * i] = x + s / 2 + r * Math.cos(a);
                xy[2 * i + 1] = y + s / 2 + .06 * s + r * Math.sin(a);
            }
            return poly(c, xy);
        }

        /** An arrow pointing at angle a (degrees, maths convention: 0 right, 90 up). */
        Pic arrow(double cx, double cy, double len, double a, int c) {
            // sin is negated because canvas y grows downward, so 90 degrees points up. The shaft
            // runs from the tail, half a length behind the centre, to 0.2 half-lengths ahead of
            // it, with width len / 5. The head's base lies 0.1 half-lengths behind the centre, so
            // shaft and head overlap. Example: arrow(7, 7, 13, 0) gives the tip (13.5, 7), the
            // tail (0.5, 7), and a head base at x 6.35 spanning y 3.1 to 10.9.
            double ca = Math.cos(Math.toRadians(a)), sa = -Math.sin(Math.toRadians(a)), half = len / 2;
            double tx = cx + ca * half, ty = cy + sa * half, bx = cx - ca * half, by = cy - sa * half;
            line(bx, by, cx + ca * half * .2, cy + sa * half * .2, len / 5, c);
            double hx = cx - ca * half * .1, hy = cy - sa * half * .1, side = len * .3;
            return poly(c, tx, ty, hx - sa * side, hy + ca * side, hx + sa * side, hy - ca * side);
        }

        /** Text in the small glyph table, each glyph pixel drawn as a scale x scale block. */
        Pic text(String s, int x, int y, int scale, int c) {
            // Each glyph is drawn from its leftmost lit column and advances by its lit width plus
            // one blank column, all times scale, while a space advances 4 * scale. Characters
            // missing from the table draw as '?' through glyph(). y is the top of the 9-row cell.
            for (char ch : s.toCharArray()) {
                if (ch == ' ') {
                    x += 4 * scale;
                    continue;
                }
                int[] g = glyph(ch);
                int lo = glyphLeft(g), wd = glyphWidth(g);
                // Column k of the trimmed glyph is bit 4 - lo - k of the row, so k = 0 reads the
                // leftmost lit column.
                for (int r = 0; r < 9; r++)
                    for (int k = 0; k < wd; k++)
                        if ((g[r] >> (4 - lo - k) & 1) != 0) rect(x + k * scale, y + r * scale, scale, scale, c);
                x += (wd + 1) * scale;
            }
            return this;
        }

        static int textWidth(String s, int scale) {
            // Sums the same advances text uses and then drops the final blank column. Example:
            // glyphs 5 and 3 columns wide at scale 2 give (6 + 4) * 2 - 2 = 18. An empty string
            // returns -scale.
            int wd = 0;
            for (char ch : s.toCharArray()) wd += (ch == ' ' ? 4 : glyphWidth(glyph(ch)) + 1) * scale;
            return wd - scale;
        }
    }

    static int dim(int c) {
        // Halves red, green and blue by shifting each one place right and keeping 7 bits, so no
        // bit spills into the next channel; alpha is kept. Example: 0xFFE03020 becomes 0xFF701810.
        return c & 0xFF000000 | (c >> 17 & 0x7F) << 16 | (c >> 9 & 0x7F) << 8 | (c >> 1 & 0x7F);
    }

    // ---------------------------------------------------------------- PNG images

    static byte[] png(Pic p) {
        // Builds a minimal PNG: signature, IHDR, one IDAT and IEND. The raw data is each row
        // prefixed by filter type 0, then each ARGB pixel as R, G, B, A bytes. Deflater without
        // nowrap writes the zlib wrapper that the IDAT stream requires.
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < p.h; y++) {
                raw.write(0);
                for (int x = 0; x < p.w; x++) {
                    int c = p.px[y * p.w + x];
                    raw.write(c >> 16 & 255);
                    raw.write(c >> 8 & 255);
                    raw.write(c & 255);
                    raw.write(c >>> 24);
                }
            }
            // Level 9 is the strongest compression, which keeps images small against the
            // 65535-byte pack limit.
            Deflater def = new Deflater(9);
            def.setInput(raw.toByteArray());
            def.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            // deflate is called until the stream is finished; each call returns how many bytes it
            // placed in buf, which can be fewer than 8192.
            byte[] buf = new byte[8192];
            while (!def.finished()) z.write(buf, 0, def.deflate(buf));
            // end releases the native zlib state held by the Deflater.
            def.end();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bos);
            o.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream ih = new DataOutputStream(ihdr);
            ih.writeInt(p.w);
            ih.writeInt(p.h);
            // Bit depth 8 and colour type 6 (truecolour with alpha), then compression, filter and
            // interlace methods 0. These must match the four-bytes-per-pixel rows built above.
            ih.write(new byte[]{8, 6, 0, 0, 0});
            chunk(o, "IHDR", ihdr.toByteArray());
            chunk(o, "IDAT", z.toByteArray());
            chunk(o, "IEND", new byte[0]);
            return bos.toByteArray();
        } catch (IOException e) {
            // All streams here write to memory; the checked exception is wrapped so callers need
            // no throws clause.
            throw new RuntimeException(e);
        }
    }

    static void chunk(DataOutputStream o, String type, byte[] data) throws IOException {
        // Writes the length, the 4-byte ASCII type, the data, and a CRC-32 over type and data but
        // not the length, as PNG requires. The CRC is an unsigned 32-bit value, and the int cast
        // keeps its bits.
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt(data.length);
        o.write(t);
        o.write(data);
        o.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- .aej sprites, read by Sprite

    /** Narrow-format sprite: frames, pieces (frame,dx,dy entries) and sequences (piece,delay entries). */
    static final class Spr {
        /**
         * The indices returned by frame, piece and seq are what the piece and sequence tables
         * refer to, so creation order fixes every number.
         */
        final List<Pic> frames = new ArrayList<>();
        final List<int[]> pieces = new ArrayList<>();
        final List<int[]> seqs = new ArrayList<>();

        int frame(Pic p) {
            // Width and height are written as single bytes, hence 1 to 255. The count test allows
            // at most 128 frames, indices 0 to 127.
            if (p.w < 1 || p.h < 1 || p.w > 255 || p.h > 255 || frames.size() > 127) throw new IllegalArgumentException();
            frames.add(p);
            return frames.size() - 1;
        }

        /** A piece from (frame, dx, dy) triples. */
        int piece(int... e) {
            // The array is kept as passed; entries and table read it three values at a time.
            pieces.add(e);
            return pieces.size() - 1;
        }

        /** A sequence from (piece, delay in 10 ms ticks) pairs. */
        int seq(int... e) {
            // Kept as passed and read two values at a time; table rejects a delay below 1 only
            // when the blob is encoded.
            seqs.add(e);
            return seqs.size() - 1;
        }

        /** One frame, one piece at (dx, dy), one sequence: returns the sequence index. */
        int one(Pic p, int dx, int dy) {
            // frame, piece and seq each add one entry, so in a sprite built only with one, the
            // sequence index equals the frame index.
            return seq(piece(frame(p), dx, dy), 10);
        }

        int entries() {
            int n = 0;
            // The sum of entries over all pieces is the number of transform bytes trans emits.
            for (int[] p : pieces) n += p.length / 3;
            return n;
        }

        /** The .aejsprTrans companion: one zero (untransformed) byte per piece entry. */
        byte[] trans() {
            // Java zero-fills the array; it has at least one byte even for a sprite without
            // pieces.
            return new byte[Math.max(1, entries())];
        }

        /** Encodes the blob; each extra variant is a recolouring of the base palette. */
        byte[] bytes(IntUnaryOperator... variants) {
            // Palette entry 0 is reserved for transparency. Pixels with alpha below 8 map to it,
            // and every other pixel is cut to 4 bits per channel by q4444 and added once, in
            // first-seen order, so colours differing only below the top nibble share one entry.
            List<Integer> pal = new ArrayList<>();
            pal.add(0);
            for (Pic f : frames) for (int c : f.px) if (c >>> 24 >= 8 && !pal.contains(q4444(c))) pal.add(q4444(c));
            // bits is the smallest width, at least 1, that can index every palette entry; 5
            // entries need 3 bits.
            int bits = 1;
            while ((1 << bits) < pal.size()) bits++;
            // At most 7 index bits leave at least one bit of each run byte for the length.
            if (bits > 7) throw new IllegalStateException("too many colours: " + pal.size());
            // Each run byte holds the length minus one in its top runBits and the colour index in
            // its low bits. Example: bits 3 gives runBits 5 and runs up to 32 pixels; ten pixels
            // of index 2 encode as (9 << 3) | 2 = 74.
            int runBits = 8 - bits, maxLen = 1 << runBits;
            ByteArrayOutputStream runs = new ByteArrayOutputStream();
            int[] starts = new int[frames.size()];
            for (int f = 0; f < frames.size(); f++) {
                // starts records where each frame's runs begin in the one shared run stream.
                starts[f] = runs.size();
                int[] px = frames.get(f).px;
                // Trailing transparent pixels are dropped, so a frame's runs stop at its last
                // visible pixel. A fully transparent frame gets no bytes and shares its start with
                // the next frame.
                int end = px.length;
                while (end > 0 && px[end - 1] >>> 24 < 8) end--;
                for (int i = 0; i < end; ) {
                    // Runs follow px in row order and do not stop at row ends, so a run can wrap
                    // onto the next row. A run ends at a colour change, at maxLen, or at end.
                    int ci = px[i] >>> 24 < 8 ? 0 : pal.indexOf(q4444(px[i])), n = 1;
                    while (i + n < end && n < maxLen && (px[i + n] >>> 24 < 8 ? 0 : pal.indexOf(q4444(px[i + n]))) == ci) n++;
                    runs.write((n - 1) << bits | ci);
                    i += n;
                }
            }
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(bos);
                // Header: a 0 byte, a 16-bit frame count, width and height bytes per frame, then
                // the palette count (the base plus one per variant), the palette size and runBits.
                o.writeByte(0);
                o.writeShort(frames.size());
                for (Pic f : frames) {
                    o.writeByte(f.w);
                    o.writeByte(f.h);
                }
                o.writeByte(1 + variants.length);
                o.writeByte(pal.size());
                o.writeByte(runBits);
                // Palette 0 is the base. Each later palette passes every non-transparent entry
                // through its variant after widening it to 8 bits per channel with argb, then
                // narrows it again; entry 0 stays transparent in all palettes. Entries are written
                // as 16-bit 4444 values.
                for (int v = 0; v <= variants.length; v++)
                    for (int k = 0; k < pal.size(); k++)
                        o.writeShort(v == 0 || k == 0 ? pal.get(k) : q4444(variants[v - 1].applyAsInt(argb(pal.get(k)))));
                // The total run length comes first, then one 32-bit start per frame, then the
                // runs, then the piece and sequence tables.
                o.writeInt(runs.size());
                for (int s : starts) o.writeInt(s);
                o.write(runs.toByteArray());
                table(o, pieces, 3, true);
                table(o, seqs, 2, false);
                return bos.toByteArray();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        static void table(DataOutputStream o, List<int[]> rows, int per, boolean piece) throws IOException {
            // Writes the row count, then for each row the running total of entries up to and
            // including it, then every entry as three bytes. Example: pieces of 1 and 3 entries
            // give totals 1 and 4. writeByte keeps only the low 8 bits, so a negative dx such as
            // -22 is stored in two's complement.
            o.writeShort(rows.size());
            int cum = 0;
            for (int[] r : rows) {
                if (r.length == 0) throw new IllegalStateException("empty piece or sequence");
                o.writeShort(cum += r.length / per);
            }
            for (int[] r : rows)
                for (int i = 0; i < r.length; i += per) {
                    if (piece) {
                        o.writeByte(r[i]);
                        o.writeByte(r[i + 1]);
                        o.writeByte(r[i + 2]);
                    } else {
                        // Sequence rows carry piece, delay and a 0 byte; a delay of 0 or less
                        // stops the build here.
                        if (r[i + 1] < 1) throw new IllegalStateException("delay must be >= 1");
                        o.writeByte(r[i]);
                        o.writeByte(r[i + 1]);
                        o.writeByte(0);
                    }
                }
        }
    }

    static int q4444(int c) {
        // Keeps the top nibble of alpha, red, green and blue. Example: 0xFFE03020 gives 0xFE32.
        return (c >>> 28) << 12 | (c >> 20 & 15) << 8 | (c >> 12 & 15) << 4 | (c >> 4 & 15);
    }

    static int argb(int q) {
        // Widens each nibble by multiplying it by 0x11, so 0xF becomes 0xFF and 0x3 becomes 0x33;
        // argb(0xFE32) is 0xFFEE3322. White and black come back unchanged from a round trip
        // through q4444.
        return (q >> 12 & 15) * 0x11000000 | (q >> 8 & 15) * 0x110000 | (q >> 4 & 15) * 0x1100 | (q & 15) * 0x11;
    }

    static void sprite(String name, Spr s, boolean withTrans, IntUnaryOperator... variants) {
        // Stores the blob as name.aej and, when withTrans is set, a name.aejsprTrans with one zero
        // byte per piece entry.
        put(name + ".aej", s.bytes(variants));
        if (withTrans) put(name + ".aejsprTrans", s.trans());
    }

    // -------------------------------------------------------- glyphs and fonts, read by BitmapFont

    /**
     * 5x7 glyphs for ' '..'~', one hex byte per row (bit 4 = left column). Entries of 9 rows
     * (g j p q y) include their two descender rows; the others get two blank rows.
     */
    static final String[] GLYPHS = {
        "00000000000000", "04040404040004", "0A0A0A00000000", "0A0A1F0A1F0A0A", "040F140E051E04",
        "18190204081303", "0C12140815120D", "0C040800000000", "02040808080402", "08040202020408",
        "0004150E150400", "0004041F040400", "00000000000C0408", "0000001F000000", "00000000000C0C",
        "00010204081000", "0E11131519110E", "040C040404040E", "0E11010204081F", "1F02040201110E",
        "02060A121F0202", "1F101E0101110E", "0608101E11110E", "1F010204080808", "0E11110E11110E",
        "0E11110F01020C", "000C0C000C0C00", "000C0C000C0408", "02040810080402", "00001F001F0000",
        "08040201020408", "0E110102040004", "0E11010D15150E", "0E1111111F1111", "1E11111E11111E",
        "0E11101010110E", "1C12111111121C", "1F10101E10101F", "1F10101E101010", "0E11101711110F",
        "1111111F111111", "0E04040404040E", "0702020202120C", "11121418141211", "1010101010101F",
        "111B1515111111", "11111915131111", "0E11111111110E", "1E11111E101010", "0E11111115120D",
        "1E11111E141211", "0F10100E01011E", "1F040404040404", "1111111111110E", "11111111110A04",
        "1111111515150A", "11110A040A1111", "1111110A040404", "1F01020408101F", "0E08080808080E",
        "00100804020100", "0E02020202020E", "040A1100000000", "0000000000001F", "08040200000000",
        "00000E010F110F", "1010161911111E", "00000E1010110E", "01010D1311110F", "00000E111F100E",
        "0609081C080808", "00000F1111110F010E", "10101619111111", "04000C0404040E", "02000602020202120C",
        "10101214181412", "0C04040404040E", "00001A15151111", "00001619111111", "00000E1111110E",
        "00001E1111111E1010", "00000F1111110F0101", "00001619101010", "00000E100E011E", "08081C08080906",
        "0000111111130D", "00001111110A04", "0000111115150A", "0000110A040A11", "0000111111110F010E",
        "00001F0204081F", "02040408040402", "04040404040404", "08040402040408", "00000815020000",
    };

    static int[] glyph(char c) {
        // Characters outside the table fall back to the '?' entry.
        String s = c >= 32 && c < 32 + GLYPHS.length ? GLYPHS[c - 32] : GLYPHS['?' - 32];
        // The result always has 9 rows: each pair of hex digits fills the next row, and entries
        // with fewer pairs leave the remaining rows 0.
        int[] g = new int[9];
        for (int i = 0; i < s.length() / 2; i++) g[i] = Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return g;
    }

    static int glyphLeft(int[] g) {
        // ORs all rows, so a column counts as lit if any row uses it, then returns the first lit
        // column counting from bit 4; a blank glyph returns 0.
        int or = 0;
        for (int r : g) or |= r;
        for (int k = 0; k < 5; k++) if ((or >> (4 - k) & 1) != 0) return k;
        return 0;
    }

    static int glyphWidth(int[] g) {
        int or = 0;
        for (int r : g) or |= r;
        // hi scans back from column 4 to the last lit column. A blank glyph gives lo = hi = 0 and
        // width 1.
        int lo = glyphLeft(g), hi = 4;
        while (hi > lo && (or >> (4 - hi) & 1) == 0) hi--;
        return hi - lo + 1;
    }

    /**
     * A .pifont: glyph frames exactly lineHeight tall, palette 0 white and palette 1 yellow, each
     * glyph with a dark shadow one pixel right and down. The big font stretches each glyph to 7/5
     * of its width and its 9-row cell to lineHeight rows.
     */
    static byte[] font(int lineHeight, int spaceWidth, boolean big) {
        // The header holds a 0, lineHeight, a 2 equal to the palette count s.bytes produces with
        // its one variant, a 0 and spaceWidth. Then come the glyph count and, per glyph from '!'
        // on, its char and frame index, and finally the sprite blob holding every frame. Space
        // gets no frame; spaceWidth stands in for it.
        Spr s = new Spr();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bos);
        try {
            o.write(new byte[]{0, (byte) lineHeight, 2, 0, (byte) spaceWidth});
            // GLYPHS.length - 1 because the loop starts at 33 and skips the space entry.
            o.writeInt(GLYPHS.length - 1);
            for (char c = 33; c < 32 + GLYPHS.length; c++) {
                int[] g = glyph(c);
                int lo = glyphLeft(g), sw = glyphWidth(g);
                // The big font widens the lit width by 7/5, rounded, to at least 2 columns: sw = 5
                // gives gw = 7, and sw = 1 gives 2.
                int gw = big ? Math.max(2, Math.round(sw * 7 / 5f)) : sw;
                // The spare column on the right holds the shadow of the glyph's last column.
                Pic p = new Pic(gw + 1, lineHeight);
                for (int y = 0; y < lineHeight; y++)
                    for (int x = 0; x < gw; x++) {
                        // Nearest-neighbour sampling maps target row y to source row y * 9 /
                        // lineHeight and column x to x * sw / gw. With lineHeight 13, rows 0 to 12
                        // map to 0 to 8. The small font reads rows directly because its lineHeight
                        // is 9, and r < 9 guards any taller cell.
                        int r = big ? y * 9 / lineHeight : y, k = big ? x * sw / gw : x;
                        if (r < 9 && (g[r] >> (4 - lo - k) & 1) != 0) p.set(x, y, WHITE);
                    }
                // A transparent pixel whose upper-left neighbour is white becomes black. Only
                // WHITE counts as a source, so the shadow never spreads further, and row 0 and
                // column 0 get none.
                for (int y = lineHeight - 1; y > 0; y--)
                    for (int x = gw; x > 0; x--)
                        if (p.get(x, y) == 0 && p.get(x - 1, y - 1) == WHITE) p.set(x, y, BLACK);
                o.writeChar(c);
                o.writeShort(s.frame(p));
            }
            // The variant turns white into yellow for palette 1 and leaves black and transparent
            // alone. c == WHITE matches because white comes back from argb as exactly 0xFFFFFFFF.
            o.write(s.bytes(c -> c == WHITE ? 0xFFFFEE00 : c));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return bos.toByteArray();
    }

    static void fonts() {
        // Big font: 13-pixel lines and a 5-pixel space. Small font: 9-pixel lines and a 4-pixel
        // space.
        put("font_big.pifont", font(13, 5, true));
        put("font_small.pifont", font(9, 4, false));
    }

    // ---------------------------------------------------------------- text: lang.dat and highscores.dat

    /** lang.dat, one line per index; `^` is a forced line break. Empty lines are unused indices. */
    static final String[] LANG = {
        /* 0 */ "Golf", "Campaign", "Options", "Language", "Sound", "Help", "Online scores", "Choose course", "Golf", "Choose golfer",
        /* 10 */ "Game mode", "Ball shop", "Choose ball", "About", "Exit", "Paused", "Star challenge", "New game", "Paused", "Leave hole",
        /* 20 */ "Web link", "Rules", "Controls", "Top players", "My ranking", "High scores", "Scores", "Quick hole", "Campaign", "Options",
        /* 30 */ "Online scores", "Web link", "Help", "About", "Exit", "New game", "Continue",
        /* 37 */ "Standard ball: no bonus and no drawback. A good ball to learn every course with.",
        /* 38 */ "Power ball: every club hits 20 yards further, and the power gauge fills faster.",
        /* 39 */ "Control ball: every club hits 10 yards shorter, but the power gauge fills more slowly, so it is easier to stop.",
        /* 40 */ "Magnet ball: a ball that comes to rest close to the cup curls into the hole.",
        /* 41 */ "Steady ball: on the last course the weight of your ball changes much less.",
        /* 42 */ "Long ball: every club hits 10 yards further.",
        /* 43 */ "Wind ball: the wind no longer moves your ball.",
        /* 44 */ "", "", "",
        /* 47 */ "Start a new game?^Your saved progress will be deleted.",
        /* 48 */ "Sound", "Language", "Sound on", "Sound off", "Top players", "My ranking", "Rules", "Controls", "Rules", "Controls",
        /* 58 */ "", "", "", "Leave hole",
        /* 62 */ "OK", "Cancel", "Back", "",
        /* 66 */ "Green Valley", "Frozen Lake", "Red Desert", "", "Rex", "Mia",
        /* 72 */ "Scorecard", "Par", "Shots", "Challenge cleared", "Hole",
        /* 77 */ "Hole 1", "Hole 2", "Hole 3", "Hole 4", "Hole 5", "Hole 6", "Hole 7", "Hole 8", "Hole 9", "Hole 10", "Hole 11", "Hole 12",
        /* 89 */ "Challenge won!", "Challenge failed", "Stars", "Normal", "Challenge", "", "", "", "Ball shop",
        /* 98 */ "Standard ball", "Power ball", "Control ball", "Magnet ball", "Steady ball", "Long ball", "Wind ball", "", "", "",
        /* 108 */ "Open the game website in the browser?^The game will close.",
        /* 109 */ "The web link is not available on this phone.",
        /* 110 */ "Do you really want to quit the game?",
        /* 111 */ "Too far! Even your longest club cannot reach the aim point. Move it closer to the ball.",
        /* 112 */ "Buy", "View", "Perfect shot!", "Ice", "Resume", "Menu", "Course map", "Scorecard", "Sound off", "Sound on",
        /* 122 */ "Birdie!", "Eagle!", "Albatross!", "Bogey", "Double bogey", "Out of bounds", "Green",
        /* 129 */ "Now putt the ball into the cup.",
        /* 130 */ "", "", "", "",
        /* 134 */ "A new course is now open on the course map!", "",
        /* 136 */ "You finished the course over par.^Play it again at par or better to open the next course.",
        /* 137 */ "That was the 12th shot on this hole.^Try the hole again!",
        /* 138 */ "Water hazard", "",
        /* 140 */ "Tip: press 1 to change club before you swing.",
        "Tip: the left soft key shows the whole hole.",
        "Tip: the arrow at the top right shows where the wind blows; the number is its strength.",
        "Tip: shots from the rough and from bunkers are harder to control.",
        "Tip: water and out of bounds cost a penalty stroke.",
        "Tip: on ice the ball slides a long way after it lands.",
        "Tip: fly your ball through the stars to collect them.",
        "Tip: spend your stars on new balls in the ball shop.",
        "Tip: stop the swing marker right on the line for a straight shot.",
        "Tip: finish a course at par or better to open the next course.",
        "Tip: in a star challenge you must take every star and finish at par or better.",
        "Tip: a putt that is too hard rolls past the cup.",
        "Tip: press 7 while the gauge is ready for a short approach swing.",
        "Tip: on the last course the weight of your ball changes every 8 seconds.",
        /* 154 */ "",
        /* 155 */ "Welcome to the course! Hole the ball in as few shots as possible.^Press any key to read on, or Back to skip.",
        "Press left and right to turn your aim. The marker shows where the ball lands with the club you hold.",
        "Press 1 to change club. Long clubs fly further. On the green the putter is chosen for you.",
        "Press 5 to get ready, 5 again to start the power gauge, and 5 once more to stop it at the power you want.",
        "Then press 5 as the swing marker passes the line: the closer you stop it, the straighter the shot.",
        "Watch the wind and the lie of your ball. The left soft key shows the whole hole. Good luck!",
        /* 161 */ "This course is frozen. Ice is slippery: a ball that lands on it slides a long way. Play short of the ice.",
        /* 162 */ "On this course the weight of your ball changes every 8 seconds. The gauge at the right shows it: a light ball flies further, a heavy ball shorter.",
        "The stars under the gauge count down to the next change. Swing when the weight suits your shot. Good luck!",
        /* 164 */ "Play the twelve holes of the course in a row. Finish at par or better to open the next course.",
        "Replay a hole you have finished. Take every star and hole out at par or better to win the stars.",
        /* 166 */ "You have", "Price", "You do not have enough stars for this ball.", "You already own this ball.", "Owned", "Not owned",
        // 181 follows the star balance at (5, 58) in the aim view, left of the club badge at x 26.
        /* 172 */ "Press any key", "Tee", "Rough", "Fairway", "Bunker", "yd", "Shots", "Tap in", "mph", "*", "Skip", "Total",
        /* 184 */ "Power", "Control", "",
        /* 187 */ "Leave this hole?^The shots you played on it will not count.",
        /* 188 */ "Congratulations!^You have mastered all three courses.^^Press OK to send your score online, or Back to return to the course map.",
        /* 189 */ "",
        /* 190 */ "Star challenge: fly your ball through every star on this hole and finish at par or better. Press any key to start.",
        /* 191 */ "",
        // Scene 22 gives each of 192..201 a block of its measured height: each stays one fontBig
        // line (220 px).
        /* 192 */ "2/8 or Up/Down: menu rows",
        "4/6 or Left/Right: aim",
        "1: change club",
        "5: get ready, set power, hit",
        "7: full or short swing",
        "Left soft key: view the hole",
        "Right soft key: pause menu",
        "Arrow: wind direction, mph",
        "Mini map: ball, flag, stars",
        "Spend stars in the ball shop",
        /* 202 */ "",
        /* 203 */ "Hole the ball in as few shots as possible. Every hole has a par: the number of shots a good player needs.^^"
            + "Landing in water or out of bounds costs a penalty stroke. After 12 shots the hole must be played again.^^"
            + "Finish a course at par or better to open the next one. Fly your ball through the stars to collect them, and buy better balls in the shop.^^"
            + "A star challenge replays a hole you have finished: take every star and hole out at par or better to win its stars.",
        /* 204 */ "", "",
        /* 206 */ "A golf game for mobile phones.^^Three courses of twelve holes, a ball shop, a star challenge and online high scores.",
        /* 207 */ "", "Version", "High scores",
        /* 210 */ "", "", "", "", "", "", "", "", "", "",
        /* 220 */ "Delete",
    };

    /** highscores.dat: the online scores' messages and the server's status texts. */
    static final String[] HIGHSCORES = {
        "Online scores", "Connecting...", "You need a player name for the online scores. Register one now?",
        "Enter your name", "Name", "Score sent.", "Sending, please wait...", "Connection error",
        "Checking your player name...", "This game version is not accepted by the score server.",
        "The server does not know this player yet. Please choose a player name.",
        "That name is taken. Use this one instead:", "That name is not allowed. Please choose another one.",
        "You are registered as", "Try again?",
    };

    static byte[] lines(String[] l) {
        // Every line, the last included, ends in '\n', and the text is UTF-8. An empty string
        // becomes an empty line, so each array index stays its line number.
        StringBuilder sb = new StringBuilder();
        for (String s : l) sb.append(s).append('\n');
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    static void texts() {
        // A fixed count catches an entry added or dropped, which would shift every later line
        // index.
        if (LANG.length != 221) throw new IllegalStateException("lang.dat needs 221 lines, has " + LANG.length);
        put("lang.dat", lines(LANG));
        put("highscores.dat", lines(HIGHSCORES));
    }

    // ---------------------------------------------------------------- images

    static final int WHITE = 0xFFFFFFFF, BLACK = 0xFF000000, YELLOW = 0xFFFFDD22, RED = 0xFFE03020,
            GREY = 0xFF909090, DARK = 0xFF202830, ORANGE = 0xFFFF9A20;

    static void splashImages() {
        put("load0.png", png(new Pic(12, 12).fill(DARK).frame(0, 0, 12, 12, 1, WHITE)));
        put("load1.png", png(new Pic(10, 10).star(0, 0, 10, YELLOW)));
        // Placeholder logo: a plain white plate; its height centres it on the intro screen.
        put("zed.png", png(new Pic(126, 40).fill(WHITE).frame(4, 4, 118, 32, 2, DARK).rect(12, 18, 102, 4, DARK)));
        // The 0xC0 alpha makes the plate partly see-through; the arrow at 180 degrees points left.
        put("back.png", png(new Pic(18, 14).fill(0xC0202830).arrow(9, 7, 14, 180, WHITE)));
        // The title is centred by starting it half its textWidth to the left of x 120, the middle
        // of the 240-pixel canvas.
        put("splash.png", png(scenery(240, 320, 190, true).text("GOLF", 120 - Pic.textWidth("GOLF", 6) / 2, 40, 6, WHITE)));
    }

    /** Sky bands over a grass field with a flag: the splash and menu backdrops. */
    static Pic scenery(int w, int h, int horizon, boolean flag) {
        // The light fill shows only where no band, hill or field covers it, such as between the
        // horizon and the hill line.
        Pic p = new Pic(w, h).fill(0xFFC0E8F0);
        // Six sky bands, each horizon / 6 + 1 rows tall, with the extra row covering the rounding
        // of the division; red and green rise with the band index. Example: horizon 190 puts bands
        // at y 0, 31, 63, 95, 126 and 158, from (40, 90, 200) to (120, 190, 200).
        for (int i = 0; i < 6; i++) p.rect(0, i * horizon / 6, w, horizon / 6 + 1, 0xFF000000 | (40 + 16 * i) << 16 | (90 + 20 * i) << 8 | 200);
        // The hill outline uses fixed x values up to 240, so it fits the 240-pixel scenes built
        // here.
        p.poly(0xFF2E7D32, 0, horizon + 10, 80, horizon - 25, 170, horizon + 5, 240, horizon - 15, 240, h, 0, h);
        p.rect(0, horizon + 20, w, h - horizon - 20, 0xFF3C9A40);
        // A light green oval 70 rows below the horizon with a black cup at its centre. The
        // optional pole runs from 20 to 70 rows below the horizon, so its foot reaches the cup.
        p.oval(150, horizon + 70, 40, 10, 0xFF7FD070).oval(150, horizon + 70, 3, 2, BLACK);
        if (flag) p.rect(149, horizon + 20, 2, 50, WHITE).poly(RED, 151, horizon + 20, 175, horizon + 27, 151, horizon + 34);
        return p;
    }

    static void menuImages() {
        put("titleBg.png", png(new Pic(240, 34).fill(0xFF1B4F2A).rect(0, 31, 240, 3, 0xFF8BD17C)));
        // A translucent bar whose right end comes to a point at x 300.
        put("menuUnChoosed.png", png(new Pic(300, 20).poly(0xC0143A66, 0, 0, 290, 0, 300, 10, 290, 20, 0, 20)));
        // The orange bar's point starts at x 288, and a lighter 2-pixel strip runs along its top.
        put("menuChoosed.png", png(new Pic(300, 20).poly(ORANGE, 0, 0, 288, 0, 300, 10, 288, 20, 0, 20).rect(0, 0, 288, 2, 0xFFFFC870)));
        // A 1x200 strip of white at alpha 0xA0.
        put("ballLine.png", png(new Pic(1, 200).fill(0xA0FFFFFF)));
        put("bg.png", png(scenery(240, 320, 220, false)));
    }

    static void playImages() {
        put("TOPSTARS.png", png(new Pic(3, 3).fill(YELLOW)));
        put("weight.png", png(new Pic(20, 40).fill(0xC0202830).frame(0, 0, 20, 40, 1, WHITE)));
        // A dark translucent disc with a 1.5-pixel white rim at radius 19 on a 40x40 canvas.
        put("arrowback.png", png(new Pic(40, 40).oval(20, 20, 19, 19, 0xA0102030).ring(20, 20, 19, 1.5, WHITE)));
    }

    // ---------------------------------------------------------------- menu sprites

    static void menuSprites() {
        Spr ui = new Spr();
        // A single 8x8 dark frame as sequence 0.
        ui.one(new Pic(8, 8).fill(DARK), 0, 0);
        sprite("UIBAR", ui, true);

        // Course cards: 0..3 planets (courses 1-3 and the shop), 4 selected, 5/6 locked, 7 alert (once).
        Spr pl = new Spr();
        int[] planet = {0xFF3FAE49, 0xFF8FD8F8, 0xFFD2542E, 0xFFE8B830};
        String[] label = {"1", "2", "3", "$"};
        for (int i = 0; i < 4; i++)
            pl.one(new Pic(44, 44).oval(22, 22, 22, 22, planet[i]).text(label[i], 22 - Pic.textWidth(label[i], 2) / 2, 13, 2, WHITE), -22, -22);
        // Sequence 4 alternates a white ring and a yellow ring 2 pixels smaller, 30 ticks each;
        // offset -30 centres the 60-pixel frames.
        pl.seq(pl.piece(pl.frame(new Pic(60, 60).ring(30, 30, 29, 3, WHITE)), -30, -30), 30,
                pl.piece(pl.frame(new Pic(60, 60).ring(30, 30, 27, 3, YELLOW)), -30, -30), 30);
        pl.one(new Pic(60, 60).ring(30, 30, 29, 3, RED), -30, -30);
        pl.one(new Pic(44, 44).oval(22, 22, 22, 22, 0x90000000).rect(15, 22, 14, 11, GREY).ring(22, 22, 6, 2, GREY), -22, -22);
        int[] alert = new int[6];
        // Pieces go at even indices and delays of 20 at odd ones, giving sequence 7 as rings of
        // radius 24, 32 and 40 in turn.
        for (int i = 0; i < 3; i++) alert[2 * i] = pl.piece(pl.frame(new Pic(80, 80).ring(40, 40, 24 + 8 * i, 3, YELLOW)), -40, -40);
        alert[1] = alert[3] = alert[5] = 20;
        pl.seq(alert);
        sprite("Planet", pl, true);

        // Balls 0..6, 7 locked, 8 "bought" note (once).
        Spr ib = new Spr();
        int[] balls = {WHITE, 0xFFE03030, 0xFF3070E0, 0xFFC040C0, 0xFF9098A8, 0xFFFF9020, 0xFF30D0D0};
        // Each ball is a black disc, a coloured disc 1.5 pixels smaller, and a light highlight up
        // and to the left of the centre.
        for (int c : balls) ib.one(new Pic(28, 28).oval(14, 14, 14, 14, BLACK).oval(14, 14, 12.5, 12.5, c).oval(10, 9, 3, 3, 0xFFF0F0F0), 0, 0);
        ib.one(new Pic(28, 28).oval(14, 14, 14, 14, 0xFF505860).rect(8, 13, 12, 9, GREY).ring(14, 13, 5, 2, GREY), 0, 0);
        Pic note = new Pic(40, 14).fill(YELLOW).frame(0, 0, 40, 14, 1, RED).text("NEW", 20 - Pic.textWidth("NEW", 1) / 2, 3, 1, RED);
        // on and off are piece indices reused by the blinking sequence, which ends showing the
        // note.
        int on = ib.piece(ib.frame(note), 0, 0), off = ib.piece(ib.frame(new Pic(40, 14).frame(0, 0, 40, 14, 1, YELLOW)), 0, 0);
        ib.seq(on, 30, off, 15, on, 30, off, 15, on, 30);
        sprite("ICON_BALL", ib, true);

        // 0/1 mode cards (scene 10), 2/3 golfer cards (scene 9); variant 1 is the dimmed look.
        Spr pm = new Spr();
        pm.one(card(75, 100, 0xFF2E7D32).rect(36, 40, 2, 46, WHITE).poly(RED, 38, 40, 58, 47, 38, 54).oval(37, 88, 14, 4, 0xFF7FD070), 0, 0);
        pm.one(card(75, 100, 0xFF4A2A7A).star(17, 42, 40, YELLOW), 0, 0);
        pm.one(card(64, 36, 0xFF1F3A5A).oval(14, 12, 7, 7, 0xFFF0C090).rect(7, 20, 14, 14, RED).rect(28, 12, 30, 4, RED).rect(28, 20, 22, 4, RED), 0, 0);
        pm.one(card(64, 36, 0xFF1F3A5A).oval(14, 12, 7, 7, 0xFFF0C090).rect(7, 20, 14, 14, 0xFF3070E0).rect(28, 12, 22, 4, 0xFF3070E0).rect(28, 20, 30, 4, 0xFF3070E0), 0, 0);
        // The dim variant adds palette 1 with every colour at half brightness. This sprite gets no
        // .aejsprTrans file.
        put("ICON_PM.aej", pm.bytes(MakePacks::dim));

        // 0 left, 1 right, 2 down, 3 up, 4 rating off, 5 rating on, 6 "not done" marker.
        Spr ma = new Spr();
        // 180, 0, 270 and 90 degrees give left, right, down and up, matching sequences 0 to 3.
        for (int a : new int[]{180, 0, 270, 90}) ma.one(new Pic(14, 14).arrow(7, 7, 13, a, ORANGE), -7, -7);
        ma.one(new Pic(11, 11).oval(5.5, 5.5, 5.5, 5.5, 0xFF404850).ring(5.5, 5.5, 5.5, 1, GREY), -5, -5);
        ma.one(new Pic(11, 11).oval(5.5, 5.5, 5.5, 5.5, YELLOW).ring(5.5, 5.5, 5.5, 1, ORANGE), -5, -5);
        // Sequence 6 blinks between a red disc with a white mark for 40 ticks and a smaller plain
        // red disc for 20.
        ma.seq(ma.piece(ma.frame(new Pic(9, 9).oval(4.5, 4.5, 4.5, 4.5, RED).rect(4, 2, 1, 3, WHITE).rect(4, 6, 1, 1, WHITE)), -4, -4), 40,
                ma.piece(ma.frame(new Pic(9, 9).oval(4.5, 4.5, 3.5, 3.5, RED)), -4, -4), 20);
        sprite("menu_arrow", ma, true);
    }

    static Pic card(int w, int h, int c) {
        // A solid card with a 2-pixel white border.
        return new Pic(w, h).fill(c).frame(0, 0, w, h, 2, WHITE);
    }

    // ---------------------------------------------------------------- play sprites

    static void playSprites() {
        // Aim marker: 5 normal, 6 out of range, 7 aiming at a hazard (0..4 repeat 5).
        Spr fl = new Spr();
        int[] mark = {WHITE, WHITE, WHITE, WHITE, WHITE, WHITE, RED, ORANGE};
        // All eight sequences are a ring with a centre dot; only the colour differs.
        for (int c : mark) fl.one(new Pic(13, 13).ring(6.5, 6.5, 6.5, 2, c).rect(6, 6, 1, 1, c), -6, -6);
        sprite("FLAG", fl, true);

        // Wind arrows: sequence k points 45k degrees clockwise from straight up (Hud.drawArrowHud;
        // Background.getWindAngle is counter-clockwise from up, as HoleController applies it).
        Spr ar = new Spr();
        // Angles are 90 - 45k in arrow's convention: k = 0 is 90 (up), k = 1 is 45 (up and right),
        // k = 2 is 0 (right), so each step turns 45 degrees clockwise on screen.
        for (int k = 0; k < 8; k++) ar.one(new Pic(24, 24).arrow(12, 12, 22, 90 - 45 * k, YELLOW), -12, -12);
        sprite("arrow", ar, true);

        // Ball-weight icons on the weight gauge, sequence eventType - 2 (5 = normal weight = 3):
        // a light ball is small and blue, a heavy one large and red.
        Spr zi = new Spr();
        for (int k = 0; k < 16; k++) {
            // The radius grows half a pixel per step from 2 and is capped at 5 from k = 6. The hue
            // falls 40 degrees per step from 240 (blue) through 120 (green) to 0 (red), clamped
            // from k = 6.
            double r = Math.min(5, 2 + .5 * k);
            // hue returns no alpha, so it is ORed with opaque black. Offset (0, -5) centres the
            // 10-pixel frame vertically on its point.
            zi.one(new Pic(10, 10).oval(5, 5, r, r, 0xFF000000 | hue(Math.max(0, 240 - 40 * k))), 0, -5);
        }
        put("ziti.aej", zi.bytes());

        // Club badge: 0 woods, 1 irons, 2 putter.
        Spr pa = new Spr();
        // Each letter is centred on x 7 with textWidth at scale 1.
        for (String s : new String[]{"W", "I", "P"}) pa.one(new Pic(13, 13).fill(DARK).frame(0, 0, 13, 13, 1, WHITE).text(s, 7 - Pic.textWidth(s, 1) / 2, 3, 1, YELLOW), 0, 0);
        put("par.aej", pa.bytes());

        // Stars: 0 idle, 1 blinking, 2 flying / HUD icon. Drawn inside the 24x24 object box.
        Spr st = new Spr();
        // The yellow piece is shared by sequence 0 and by sequence 1, which alternates it with a
        // white star every 5 ticks. Offset 4 puts the 16-pixel frame in the middle of the 24x24
        // box.
        int big = st.piece(st.frame(new Pic(16, 16).star(0, 0, 16, YELLOW)), 4, 4);
        st.seq(big, 10);
        st.seq(st.piece(st.frame(new Pic(16, 16).star(0, 0, 16, WHITE)), 4, 4), 5, big, 5);
        st.one(new Pic(12, 12).star(0, 0, 12, YELLOW), 0, 0);
        put("stars.aej", st.bytes());

        // Pin flag at the cup: the pole's foot is the frame's bottom-left (object at holeX-1, holeY-27).
        Spr tf = new Spr();
        // The pole fills the left two columns and the pennant spans x 2 to 14. The 14x28 frame
        // matches the box of item type 30 written in makeHole.
        tf.one(new Pic(14, 28).rect(0, 0, 2, 28, WHITE).poly(RED, 2, 0, 14, 4, 2, 8), 0, 0);
        put("TOPFLAG.aej", tf.bytes());

        // PLAYER0 wears red and PLAYER1 blue; both get the same poses.
        for (int n = 0; n < 2; n++) sprite("PLAYER" + n, golfer(n == 0 ? RED : 0xFF3070E0), true);

        // Backdrop strip per course, repeated across the width (piece centred on its x).
        int[][] hills = {{0xFF2E6B30, 0xFF4C8C3A}, {0xFFE8F0F8, 0xFF9FB8CC}, {0xFF8A3A22, 0xFFC0643A}};
        for (int c = 0; c < 3; c++) {
            // The lighter back hill is drawn first and the darker front hill over it.
            Pic p = new Pic(80, 48).poly(hills[c][1], 0, 48, 0, 30, 25, 10, 45, 26, 60, 16, 80, 32, 80, 48);
            p.poly(hills[c][0], 0, 48, 0, 40, 30, 28, 55, 38, 80, 36, 80, 48);
            Spr f = new Spr();
            // Offset -40 puts the middle of the 80-pixel frame on the drawing x.
            f.one(p, -40, 0);
            put("front0" + (c + 1) + ".aej", f.bytes());
        }

        sprite("HOLE", hole(), true);

        // Landing effects: 0 splash, 1 sand, 2 out of bounds (drawn at x-10, y-10).
        Spr ef = new Spr();
        for (int e = 0; e < 3; e++) {
            int[] sq = new int[6];
            for (int i = 0; i < 3; i++) {
                Pic p = new Pic(20, 20);
                // The splash is a ring widening 2.5 pixels per frame, white first and then light
                // blue. The sand is an oval that grows and rises one row per frame. Out of bounds
                // is a red cross inside a ring that shrinks by a pixel per frame and is white in
                // frame 1.
                if (e == 0) p.ring(10, 10, 4 + 2.5 * i, 1.5, i == 0 ? WHITE : 0xFF9CD0FF);
                if (e == 1) p.oval(10, 12 - i, 3 + 2.5 * i, 2 + 1.5 * i, 0xFFE8D090);
                if (e == 2) p.line(4, 4, 16, 16, 3, RED).line(16, 4, 4, 16, 3, RED).ring(10, 10, 9.5 - i, 1, i == 1 ? WHITE : RED);
                sq[2 * i] = ef.piece(ef.frame(p), 0, 0);
                // Each of the three frames shows for 8 ticks, and sequence e is effect e.
                sq[2 * i + 1] = 8;
            }
            ef.seq(sq);
        }
        put("effects.aej", ef.bytes());

        put("POWER_BAR.aej", powerBar().bytes());
    }

    static int hue(int deg) {
        // Maps degrees to six sectors: h = deg / 60, i is the sector, f is the fraction through it
        // scaled to 0..255, and q = 255 - f. Channels that are neither full nor ramping sit at 40
        // instead of 0. Examples: hue(240) = (0, 40, 255), hue(120) = (40, 255, 0), hue(0) = (255,
        // 0, 40). The result has alpha 0.
        double h = deg / 60.0;
        int i = (int) h % 6;
        int f = (int) ((h - Math.floor(h)) * 255), q = 255 - f;
        int[] rgb = {i == 0 || i == 5 ? 255 : i == 1 ? q : i == 4 ? f : 40,
                i == 1 || i == 2 ? 255 : i == 0 ? f : i == 3 ? q : 40,
                i == 3 || i == 4 ? 255 : i == 2 ? f : i == 5 ? q : 40};
        return rgb[0] << 16 | rgb[1] << 8 | rgb[2];
    }

    /**
     * Ball, shadows and the 120x72 cup close-up. Sequences: 0/1/2/7 ball sizes (measured), 3/8/9/10
     * landing shadows, 4/11/12 cup with a red/yellow/cyan flag (drawn at the panel's top-left + 12),
     * 5 ball and 6/18 shadow in the close-up (centred), 13/14 effect ball colours, 15 waiting ball.
     */
    static Spr hole() {
        Spr s = new Spr();
        int[] ball = new int[4];
        for (int i = 0; i < 4; i++) {
            int d = 3 + i;
            // Ball discs of 3 to 6 pixels use radius d / 2 + 0.3 so the edge pixel centres fall
            // inside. Integer division makes the offsets 0, 0, -1 and -1, keeping larger balls
            // near the smallest one's centre.
            ball[i] = s.piece(s.frame(new Pic(d, d).oval(d / 2.0, d / 2.0, d / 2.0 + .3, d / 2.0 + .3, WHITE)), -(d - 3) / 2, -(d - 3) / 2);
        }
        int[] shadow = new int[4];
        // Shadows are translucent black ellipses of 3x2, 4x2, 5x3 and 6x3, drawn one row below the
        // ball's point.
        for (int i = 0; i < 4; i++) shadow[i] = s.piece(s.frame(new Pic(3 + i, 2 + i / 2).oval((3 + i) / 2.0, (2 + i / 2) / 2.0, (3 + i) / 2.0 + .3, (2 + i / 2) / 2.0 + .3, 0x80000000)), 0, 1);
        // cup and pole are frame indices reused by all three flag panels.
        int cup = s.frame(new Pic(14, 6).oval(7, 3, 7, 3, 0xFF101010)), pole = s.frame(new Pic(2, 40).fill(WHITE));
        int[] flagCol = {RED, YELLOW, 0xFF30E0F0}, panel = new int[3];
        // Each panel piece has three entries: the cup at (53, 27), the pole at (59, -10) and the
        // pennant at (61, -10). Only the pennant colour differs.
        for (int i = 0; i < 3; i++) panel[i] = s.piece(cup, 53, 27, pole, 59, -10, s.frame(new Pic(14, 9).poly(flagCol[i], 0, 0, 14, 4.5, 0, 9)), 61, -10);
        int pBall = s.piece(s.frame(new Pic(7, 7).oval(3.5, 3.5, 3.8, 3.8, WHITE).ring(3.5, 3.5, 3.8, 1, GREY)), -3, -3);
        int pShadow = s.piece(s.frame(new Pic(7, 3).oval(3.5, 1.5, 3.8, 1.8, 0x80000000)), -3, -1);
        int fxA = s.piece(s.frame(new Pic(5, 5).oval(2.5, 2.5, 2.8, 2.8, 0xFFFF40FF)), -1, -1);
        int fxB = s.piece(s.frame(new Pic(5, 5).oval(2.5, 2.5, 2.8, 2.8, 0xFF40FFFF)), -1, -1);
        // Sequence numbers follow call order, so inserting a seq anywhere here renumbers every
        // later one.
        s.seq(ball[0], 10);            // 0
        s.seq(ball[1], 10);            // 1
        s.seq(ball[2], 10);            // 2
        s.seq(shadow[3], 10);          // 3
        s.seq(panel[0], 10);           // 4
        s.seq(pBall, 10);              // 5
        s.seq(pShadow, 10);            // 6
        s.seq(ball[3], 10);            // 7
        s.seq(shadow[2], 10);          // 8
        s.seq(shadow[3], 10);          // 9
        s.seq(shadow[1], 10);          // 10
        s.seq(panel[1], 10);           // 11
        s.seq(panel[2], 10);           // 12
        s.seq(fxA, 10);                // 13
        s.seq(fxB, 10);                // 14
        s.seq(ball[2], 25, ball[0], 15); // 15
        s.seq(ball[0], 10);            // 16 (unused)
        s.seq(ball[0], 10);            // 17 (unused)
        s.seq(pShadow, 10);            // 18
        return s;
    }

    /**
     * Gauge: 0 aim-rate tick and 1 power marker (drawn at y 310), then back/fill frame pairs per
     * ball type, each as wide as the clip; the gauge runs from x 27 to 27 + gaugeWidth.
     */
    static Spr powerBar() {
        Spr s = new Spr();
        // Sequence 0 is a 3-pixel white tick with a black centre column. Sequence 1 is a yellow
        // triangle pointing up.
        s.one(new Pic(3, 10).fill(WHITE).rect(1, 0, 1, 10, BLACK), -1, 0);
        s.one(new Pic(7, 7).poly(YELLOW, 3.5, 0, 7, 7, 0, 7), -3, 0);
        // {stage, back sequence, width of clip, gauge width}; fill = back - 1.
        int[][] st = {{0, 3, 130, 80}, {5, 6, 140, 83}, {2, 8, 122, 60}, {1, 10, 140, 92}, {3, 12, 130, 80}, {4, 14, 130, 80}, {6, 16, 130, 80}};
        int[] balls = {WHITE, 0xFFE03030, 0xFF3070E0, 0xFFC040C0, 0xFF9098A8, 0xFFFF9020, 0xFF30D0D0};
        int[] pieces = new int[17];
        // For each ball type, back goes to index g[1] and fill to the index below it. That fills
        // pieces 2 to 16 except 4.
        for (int[] g : st) {
            int w = g[2], gw = g[3];
            Pic back = new Pic(w, 30).fill(0xE0202830).frame(0, 0, w, 30, 1, GREY).rect(26, 5, gw + 2, 14, BLACK).oval(13, 12, 7, 7, balls[g[0]]);
            Pic fill = new Pic(w, 30);
            // The first quarter is red, then yellow up to the half, then green. Example: gw 80
            // gives x 0–19 red, 20–39 yellow and 40–79 green, painted from canvas x 27 inside the
            // black box that starts at x 26 and is gw + 2 wide.
            for (int x = 0; x < gw; x++) fill.rect(27 + x, 6, 1, 12, x < gw / 4 ? RED : x < gw / 2 ? YELLOW : 0xFF40D040);
            pieces[g[1]] = s.piece(s.frame(back), 0, 0);
            pieces[g[1] - 1] = s.piece(s.frame(fill), 0, 0);
        }
        // No stage uses index 4, so sequence 4 repeats piece 3.
        pieces[4] = pieces[3];
        // The two one() calls took sequences 0 and 1, so sequence k here shows pieces[k].
        for (int k = 2; k < 17; k++) s.seq(pieces[k], 10);
        return s;
    }

    /**
     * Golfer drawn from (55, 214) beside the ball at (120, 277). Sequences (all played once): 0
     * address, 1 backswing, 2 strike, 3 follow-through, 4 standing, 6 putt back, 7 putt stroke, 8
     * turning, 10 happy, 11 annoyed, 12 sad, 13 putt finish; 5 and 9 are unused.
     */
    static Spr golfer(int shirt) {
        Spr s = new Spr();
        // {hands x, y, club tip x, y, body shift, head drop}
        int[][] poses = {{36, 44, 62, 62, 0, 0}, {28, 34, 6, 26, 0, 0}, {20, 22, 2, 2, 0, 0}, {38, 44, 63, 63, 0, 0},
            {44, 34, 63, 14, 0, 0}, {38, 20, 60, 1, 0, 0}, {34, 46, 36, 80, 0, 0}, {34, 46, 58, 64, 0, 0},
            {32, 46, 48, 68, 0, 0}, {36, 46, 63, 58, 0, 0}, {34, 44, 60, 62, -3, 0}, {38, 44, 63, 62, 3, 0},
            {30, 4, 52, 2, 0, 0}, {34, 46, 24, 80, 0, 4}, {34, 46, 46, 80, 0, 4}, {30, 50, 34, 80, -2, 6}};
        int[] p = new int[poses.length];
        for (int i = 0; i < poses.length; i++) {
            // Each pose gives hands, club tip, body shift b and head drop d; legs and shoes move
            // with b only.
            int[] q = poses[i];
            int b = q[4], d = q[5];
            Pic f = new Pic(64, 84);
            f.rect(20 + b, 50, 5, 22, 0xFF303040).rect(29 + b, 50, 5, 22, 0xFF303040);
            f.rect(18 + b, 71, 8, 4, BLACK).rect(28 + b, 71, 8, 4, BLACK);
            // The shirt's top drops by d while its height shrinks by d, so its bottom stays at row
            // 51.
            f.rect(19 + b, 21 + d, 16, 30 - d, shirt);
            f.oval(27 + b, 13 + d, 7, 7, 0xFFF0C090);
            // The arm runs from the shoulder at (27 + b, 26 + d) to the hands, and the club from
            // the hands to the tip. The hand dot is drawn last, so it covers both joins.
            f.line(27 + b, 26 + d, q[0], q[1], 4, shirt).line(q[0], q[1], q[2], q[3], 2, 0xFFD0D0D8);
            f.oval(q[2], q[3], 2.5, 2.5, 0xFF505058).oval(q[0], q[1], 2.5, 2.5, 0xFFF0C090);
            // Each pose is one frame and one piece at (0, 0); the sequences below reuse them, some
            // more than once.
            p[i] = s.piece(s.frame(f), 0, 0);
        }
        s.seq(p[0], 40);                         // 0
        s.seq(p[1], 15, p[2], 25);               // 1
        s.seq(p[3], 10, p[4], 10);               // 2
        s.seq(p[5], 40);                         // 3
        s.seq(p[6], 50);                         // 4
        s.seq(p[6], 50);                         // 5
        s.seq(p[8], 30);                         // 6
        s.seq(p[7], 8, p[9], 12);                // 7
        s.seq(p[10], 10, p[11], 10);             // 8
        s.seq(p[0], 40);                         // 9
        s.seq(p[12], 25, p[6], 10, p[12], 25);   // 10
        s.seq(p[13], 15, p[14], 15, p[13], 15);  // 11
        s.seq(p[15], 50);                        // 12
        s.seq(p[9], 40);                         // 13
        return s;
    }

    // ---------------------------------------------------------------- sounds: MIDI clips

    /** A format-0 MIDI file: notes are (pitch, start, length) in 96ths of a quarter note. */
    static byte[] midi(int channel, int program, int tempo, int... notes) {
        // Each note becomes two events: tick, 1 for on or 0 for off, and pitch. Sorting by tick
        // and then by that flag puts note-offs before note-ons at the same tick, so a note ending
        // where a same-pitch note starts is released first.
        List<int[]> ev = new ArrayList<>();
        for (int i = 0; i < notes.length; i += 3) {
            ev.add(new int[]{notes[i + 1], 1, notes[i]});
            ev.add(new int[]{notes[i + 1] + notes[i + 2], 0, notes[i]});
        }
        ev.sort((a, b) -> a[0] != b[0] ? a[0] - b[0] : a[1] - b[1]);
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        // The tempo meta event holds microseconds per quarter note in three bytes: 500000 is 120
        // beats per minute, 600000 is 100.
        t.writeBytes(new byte[]{0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8), (byte) tempo});
        // The program change picks the channel's instrument before any note sounds.
        t.writeBytes(new byte[]{0, (byte) (0xC0 | channel), (byte) program});
        int now = 0;
        for (int[] e : ev) {
            // Delta times are relative to the previous event, so now tracks the last event's tick.
            vlq(t, e[0] - now);
            now = e[0];
            t.write((e[1] == 1 ? 0x90 : 0x80) | channel);
            t.write(e[2]);
            // Note-ons use velocity 100 and note-offs velocity 0.
            t.write(e[1] == 1 ? 100 : 0);
        }
        // End-of-track meta event, which closes every track.
        t.writeBytes(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        // The header chunk has length 6, format 0, one track and 96 ticks per quarter note. The
        // track chunk id follows, then its big-endian length.
        f.writeBytes(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'});
        int n = t.size();
        f.writeBytes(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        f.writeBytes(t.toByteArray());
        return f.toByteArray();
    }

    static void vlq(ByteArrayOutputStream o, int v) {
        // A standard MIDI variable-length number: 7 bits per byte, most significant first, with
        // bit 7 set on every byte but the last. Example: 200 becomes 0x81 0x48.
        if (v >= 1 << 21) o.write(0x80 | v >> 21 & 0x7F);
        if (v >= 1 << 14) o.write(0x80 | v >> 14 & 0x7F);
        if (v >= 1 << 7) o.write(0x80 | v >> 7 & 0x7F);
        o.write(v & 0x7F);
    }

    /** A melody from pitches with one length: each note starts where the previous one ends. */
    static int[] tune(int len, int... pitches) {
        // Note i starts at i * len and lasts len - 8 ticks, leaving an 8-tick gap. Example: with
        // len 48, the second note runs from 48 to 88.
        int[] n = new int[pitches.length * 3];
        for (int i = 0; i < pitches.length; i++) {
            n[3 * i] = pitches[i];
            n[3 * i + 1] = i * len;
            n[3 * i + 2] = len - 8;
        }
        return n;
    }

    static void sounds() {
        // At 96 ticks per quarter, a tune length of 48 is an eighth note and 12 a thirty-second.
        put("Music_Menu.mid", midi(0, 0, 500000, tune(48, 60, 64, 67, 64, 65, 69, 72, 69, 67, 64, 60, 64, 62, 59, 60, 60)));
        put("FX_Staracquiring.mid", midi(0, 9, 500000, tune(12, 84, 88, 91, 96)));
        // Channel 9 is the General MIDI percussion channel, where the pitch picks a drum sound;
        // this single note lasts 12 ticks.
        put("FX_Strike.mid", midi(9, 0, 500000, 76, 0, 12));
        put("Music_Win.mid", midi(0, 56, 500000, tune(24, 67, 72, 76, 79, 76, 79, 84, 84)));
        put("Music_Loose.mid", midi(0, 0, 600000, tune(48, 67, 66, 65, 64, 60)));
    }

    // ---------------------------------------------------- courses: tile sheets, hole maps and their items

    /** Layer-0 tile colours per course, indexed by terrain code 0..9 (tile index = terrain code). */
    static final int[][] TERRAIN_COLOURS = {
        {0xFF5CB848, 0xFF86E070, 0xFF2F7F2A, 0xFFCFEFFF, 0xFFE8D890, 0xFF1E4A1E, 0xFF70CC5C, 0xFF1E4A1E, 0xFF3070D0, 0xFF86E070},
        {0xFFA8D8A0, 0xFFC8F4C0, 0xFFE8F0F8, 0xFF9FD8FF, 0xFFD8D0B8, 0xFF506070, 0xFFB8E0B0, 0xFF506070, 0xFF2050A0, 0xFFC8F4C0},
        {0xFFB0603A, 0xFFDCA070, 0xFF7A3A22, 0xFFE0E8F0, 0xFFE8C080, 0xFF3A1A12, 0xFFC07048, 0xFF3A1A12, 0xFF40A0B0, 0xFFDCA070},
    };

    /**
     * One row per hole: {length in cells tee to cup, bend offset, cup offset (cells from the centre
     * column), features}. Features: 1 greenside bunker, 2 fairway bunker, 4 water across the hole,
     * 8 pond beside the fairway, 16 ice patches, 32 out-of-bounds patches. Tee to cup (2 px a yard,
     * as Swing hits): par 3 120-230 yd, par 4 260-450 yd, par 5 460-520 yd.
     */
    static final int[][][] HOLES = {
        {{58, 4, -1, 3}, {21, 0, 2, 5}, {44, -4, 0, 1}, {47, 5, 2, 10}, {42, 0, -2, 3}, {50, -5, -3, 5},
            {45, 3, 4, 9}, {48, -3, 1, 3}, {43, 5, 3, 6}, {46, 0, 0, 9}, {58, -5, -2, 7}, {58, 5, 2, 11}},
        {{44, 3, 1, 17}, {20, 0, -2, 17}, {24, 0, 3, 5}, {46, -4, -1, 19}, {43, 4, 2, 25}, {22, 0, 0, 21},
            {58, -5, -3, 19}, {19, 0, 2, 17}, {48, 3, 3, 18}, {45, -4, 0, 21}, {47, 5, 1, 17}, {58, -4, -2, 23}},
        {{45, -3, -1, 33}, {58, 5, 2, 35}, {43, 0, 3, 41}, {49, -5, -2, 35}, {58, 4, 1, 39}, {44, 3, 0, 33},
            {23, 0, -2, 37}, {58, -5, -3, 35}, {46, 4, 2, 41}, {48, -3, 1, 35}, {44, 5, 3, 33}, {58, -4, 0, 39}},
    };

    /** Copy of GameCanvas.parTable; stars per hole = par - 2 (the Course.starsTotal table). */
    static final int[][] PAR = {{5, 3, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5}, {4, 3, 3, 4, 4, 3, 5, 3, 4, 4, 4, 5}, {4, 5, 4, 4, 5, 4, 3, 5, 4, 4, 4, 5}};

    /**
     * Every hole is 22 cells wide. The tee sits in column 11, and the bend and cup offsets count
     * from there.
     */
    static final int COLS = 22;

    static void courses() {
        for (int c = 0; c < 3; c++) {
            for (int layer = 0; layer < 2; layer++) {
                // Each course has two tile sets: 2c for ground and 2c + 1 for marks. Course 1 uses
                // sets 00 and 01, course 3 uses 04 and 05.
                int set = 2 * c + layer;
                Spr tiles = new Spr();
                // The sheet holds the ten 16x16 tiles side by side, 160 pixels in all; the mini
                // image holds one pixel per tile.
                Pic sheet = new Pic(160, 16), mini = new Pic(10, 1);
                for (int t = 0; t < 10; t++) {
                    Pic tile = layer == 0 ? groundTile(c, t) : markTile(t);
                    // Tile t is copied to x 16t of the sheet, and the same tile becomes frame and
                    // sequence t of the .aej.
                    for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) sheet.set(16 * t + x, y, tile.get(x, y));
                    // Ground mini pixels take the plain terrain colour. For marks, tile 0 is
                    // black, tile 1 white and the rest transparent.
                    mini.set(t, 0, layer == 0 ? TERRAIN_COLOURS[c][t] : t == 0 ? BLACK : t == 1 ? WHITE : 0);
                    tiles.one(tile, 0, 0);
                }
                put("tileSet0" + set + "_16X16.aej", tiles.bytes());
                put("tileSet0" + set + ".pngdat", png(sheet));
                put("MiniSet0" + set + "_16X16.png", png(mini));
            }
            // Each course's holes follow its tile sets in RES.
            for (int h = 0; h < 12; h++) makeHole(c, h);
        }
    }

    static Pic groundTile(int c, int t) {
        // shade is dim(base) with full alpha.
        int base = TERRAIN_COLOURS[c][t], shade = dim(base) | 0xFF000000;
        Pic p = new Pic(16, 16).fill(base);
        // Masking with 0xFEFEFE clears each channel's low bit and the alpha, so halving cannot
        // carry between channels, and the sum is the channel-wise average. Example: base
        // 0xFF5CB848 gives shade 0xFF2E5C24 and mix 0xFF458A36.
        int mix = (base & 0xFEFEFE) / 2 + (shade & 0xFEFEFE) / 2 | 0xFF000000;
        switch (t) {
            case 0: case 6: p.rect(0, 8, 16, 8, tint(base, 14)); break;      // mowing stripes
            // 7 and 11 are coprime with 16, so the sixteen speckles at (7i mod 16, 11i mod 16) use
            // each row and each column exactly once.
            case 2: case 4: for (int i = 0; i < 16; i++) p.set(i * 7 % 16, i * 11 % 16, mix); break;
            case 3: p.line(2, 13, 8, 7, 1, WHITE).line(9, 14, 14, 9, 1, WHITE); break;
            case 5: case 7: p.oval(8, 8, 6, 6, mix); break;
            case 8: p.line(1, 6, 7, 6, 1, 0xFF80B0F0).line(9, 11, 15, 11, 1, 0xFF80B0F0); break;
            case 9: p.oval(8, 8, 3, 3, BLACK); break;
            default: break;
        }
        return p;
    }

    static int tint(int c, int d) {
        // Adds d to each channel, clamped at 255, and keeps alpha. Example: tint(0xFF5CB848, 14) =
        // 0xFF6AC656.
        int r = Math.min(255, (c >> 16 & 255) + d), g = Math.min(255, (c >> 8 & 255) + d), b = Math.min(255, (c & 255) + d);
        return c & 0xFF000000 | r << 16 | g << 8 | b;
    }

    static Pic markTile(int t) {
        Pic p = new Pic(16, 16);
        // Tile 0 is a grey disc with a black centre and tile 1 two white dots; other indices stay
        // transparent.
        if (t == 0) p.oval(8, 8, 3.5, 3.5, 0xFF404040).oval(8, 8, 2.5, 2.5, BLACK);
        if (t == 1) p.oval(3, 8, 2, 2, WHITE).oval(13, 8, 2, 2, WHITE);
        return p;
    }

    /**
     * Writes Planet{c}{h}.map (size, tee, cup, the two tile layers, their transforms, the terrain
     * codes and a flat green) and Planet{c}{h}.map.items (stars and scene objects).
     */
    static void makeHole(int c, int h) {
        int[] d = HOLES[c][h];
        // rows = len + 7 puts the cup row centre at 4.5 and the tee at rows - 2.5, exactly len
        // rows apart. Example: len 58 gives 65 rows; at 16 px per cell and 2 px per yard, that is
        // about 464 yd, and PAR[0][0] is 5.
        int len = d[0], rows = len + 7, feat = d[3];
        // Adding 0.5 puts tee and cup on cell centres. The tee is in column 11, three rows above
        // the bottom; the cup is d[2] cells from that column.
        double tx = COLS / 2 + .5, ty = rows - 3 + .5, cx = COLS / 2 + d[2] + .5, cy = 4 + .5;
        // The path runs from the tee to a bend point 60% of the length up and d[1] cells sideways,
        // then to the cup. Fairway, features and stars are all placed against it.
        double[] path = {tx, ty, COLS / 2 + d[1] + .5, ty - .6 * len, cx, cy};
        // side follows the bend's direction; on a straight hole it alternates, +1 for even h.
        int side = d[1] != 0 ? Integer.signum(d[1]) : (h % 2 == 0 ? 1 : -1);
        byte[] ter = new byte[COLS * rows];
        for (int r = 0; r < rows; r++)
            for (int k = 0; k < COLS; k++) {
                double x = k + .5, y = r + .5;
                // Cells within 3 of the path are code 0, the rest code 2. Each later test
                // overwrites the code, so order sets priority: green beats water, the tee box
                // beats the green, and the border beats everything.
                int t = distToPath(path, x, y) <= 3.0 ? 0 : 2;
                if ((feat & 2) != 0 && inOval(x, y, at(path, .55, 3.2 * side), 1.7, 1.2)) t = 4;
                if ((feat & 8) != 0 && inOval(x, y, at(path, .5, -5.5 * side), 2.5, 4)) t = 8;
                if ((feat & 16) != 0 && (inOval(x, y, at(path, .35, -1), 2.2, 1.4) || inOval(x, y, at(path, .72, 1), 2.2, 1.4))) t = 3;
                if ((feat & 32) != 0 && (inOval(x, y, at(path, .3, -7), 1.8, 1.8) || inOval(x, y, at(path, .65, 7), 1.8, 1.8))) t = 5;
                // The water band sits 45% of the way up on holes shorter than 30 cells, else 62%,
                // and is 2.4 cells tall. Example: len 21 gives ty 25.5 and wy 16.05, so rows
                // centred at 15.5 and 16.5 become water.
                double wy = ty - (len < 30 ? .45 : .62) * len;
                if ((feat & 4) != 0 && y > wy - 1.2 && y < wy + 1.2) t = 8;
                // The greenside bunker sits 4.2 cells to the side of the cup and 1.8 below it.
                if ((feat & 1) != 0 && inOval(x, y, new double[]{cx + 4.2 * side, cy + 1.8}, 1.6, 1.6)) t = 4;
                if (Math.hypot(x - cx, y - cy) <= 3.2) t = 1;
                // The tee box is the 3x3 block of cells around the tee.
                if (Math.abs(x - tx) <= 1 && Math.abs(y - ty) <= 1) t = 6;
                if (k == 0 || r == 0 || k == COLS - 1 || r == rows - 1) t = 5;
                ter[r * COLS + k] = (byte) t;
            }
        // Pixel coordinates at 16 px per cell; the tee x is 11.5 * 16 = 184.
        int teeX = (int) (tx * 16), teeY = (int) (ty * 16), holeX = (int) (cx * 16), holeY = (int) (cy * 16);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bos);
        try {
            // COLS and rows are each written as one byte; tee and cup pixels as 16-bit values.
            o.writeByte(COLS);
            o.writeByte(rows);
            o.writeShort(teeX);
            o.writeShort(teeY);
            o.writeShort(holeX);
            o.writeShort(holeY);
            o.write(ter);                                            // layer 0 tile = terrain code
            // The cell index comes from shifting each pixel coordinate right by 4. Any other cell
            // gets -1, stored as byte 0xFF.
            for (int i = 0; i < ter.length; i++)                     // layer 1: cup and tee marks
                o.writeByte(i == (holeY >> 4) * COLS + (holeX >> 4) ? 0 : i == (teeY >> 4) * COLS + (teeX >> 4) ? 1 : -1);
            o.write(new byte[2 * ter.length]);                       // transforms, both layers
            o.write(ter);                                            // terrain codes
            o.writeByte(0);                                          // flat green
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Course and hole are 1-based in the name: course 1, hole 12 gives Planet112.map.
        String name = "Planet" + (c + 1) + (h + 1) + ".map";
        put(name, bos.toByteArray());

        // PAR holds 3 to 5, so each hole has 1 to 3 stars.
        int stars = PAR[c][h] - 2;
        ByteArrayOutputStream ib = new ByteArrayOutputStream();
        DataOutputStream io = new DataOutputStream(ib);
        try {
            // The count includes the flag item written after the stars.
            io.writeByte(stars + 1);
            for (int s = 0; s < stars; s++) {
                // Stars are spread evenly from 25% to 80% of the path, and a lone star sits at the
                // middle, which avoids dividing by stars - 1 = 0. Example: par 5 puts stars at
                // 0.25, 0.525 and 0.8.
                double[] p = at(path, stars == 1 ? .5 : .25 + .55 * s / (stars - 1), 0);
                // Type 29 with a 24x24 box centred on the path point.
                item(io, 29, (int) (p[0] * 16) - 12, (int) (p[1] * 16) - 12, 24, 24);
            }
            // Type 30 box, 14x28, whose left edge is one pixel left of holeX and whose top is 27
            // pixels above holeY.
            item(io, 30, holeX - 1, holeY - 27, 14, 28);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        put(name + ".items", ib.toByteArray());
    }

    static void item(DataOutputStream o, int type, int x, int y, int w, int h) throws IOException {
        // A fixed 13-byte record: 0, type, x and y as 32-bit ints, width, height and a closing 0.
        o.writeByte(0);
        o.writeByte(type);
        o.writeInt(x);
        o.writeInt(y);
        o.writeByte(w);
        o.writeByte(h);
        o.writeByte(0);
    }

    static boolean inOval(double x, double y, double[] c, double rx, double ry) {
        // The point is scaled by the radii around c[0], c[1] and tested against the unit circle,
        // as in Pic.oval.
        double dx = (x - c[0]) / rx, dy = (y - c[1]) / ry;
        return dx * dx + dy * dy <= 1;
    }

    static double distToPath(double[] p, double x, double y) {
        // Returns the shortest distance from (x, y) to any segment of the polyline, clamping t to
        // each segment's ends as Pic.line does. A list of fewer than two points returns
        // Double.MAX_VALUE.
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 3 < p.length; i += 2) {
            double vx = p[i + 2] - p[i], vy = p[i + 3] - p[i + 1];
            double t = Math.max(0, Math.min(1, ((x - p[i]) * vx + (y - p[i + 1]) * vy) / (vx * vx + vy * vy)));
            best = Math.min(best, Math.hypot(x - p[i] - t * vx, y - p[i + 1] - t * vy));
        }
        return best;
    }

    /** The point at fraction f of the path's length, moved off sideways (to its right) by off cells. */
    static double[] at(double[] p, double f, double off) {
        // Walks the segments until the remaining distance fits one. The last segment takes any
        // remainder, with t capped at 1, so f above 1 stops at the end. The sideways shift uses
        // the unit normal (-vy, vx) / l: with y growing downward and the path heading up, positive
        // off moves toward larger x. Example: a straight path from (11.5, 51.5) to (11.5, 4.5)
        // with f 0.5 and off 2 gives (13.5, 28).
        double total = 0;
        for (int i = 0; i + 3 < p.length; i += 2) total += Math.hypot(p[i + 2] - p[i], p[i + 3] - p[i + 1]);
        double want = f * total;
        for (int i = 0; i + 3 < p.length; i += 2) {
            double vx = p[i + 2] - p[i], vy = p[i + 3] - p[i + 1], l = Math.hypot(vx, vy);
            if (want <= l || i + 5 >= p.length) {
                double t = Math.min(1, want / l);
                return new double[]{p[i] + t * vx - vy / l * off, p[i + 1] + t * vy + vx / l * off};
            }
            want -= l;
        }
        // Reached only when the path has fewer than two points.
        throw new IllegalStateException();
    }
}
