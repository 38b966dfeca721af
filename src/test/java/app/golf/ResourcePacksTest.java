package app.golf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The data packs the build generates (src/build/MakePacks.java), read the way the game reads
 * them: every name the code loads, through ResourceLoader and the game's own parsers.
 */
class ResourcePacksTest {

    // ------------------------------------------------------------ the code's list of names

    /** ResourceLoader.loadImage: GameCanvas.loadSplash, loadMenu, Hud.loadAssets. */
    private static final String[] IMAGES = {"load0.png", "load1.png", "zed.png", "back.png", "splash.png", "titleBg.png",
        "menuUnChoosed.png", "menuChoosed.png", "ballLine.png", "bg.png", "TOPSTARS.png", "weight.png", "arrowback.png"};
    /** SoundPlayer.loadClip, GameCanvas.loadMenu: slot i gets CLIPS[i]. */
    private static final String[] CLIPS = {"Music_Menu.mid", "FX_Staracquiring.mid", "FX_Strike.mid", "FX_Staracquiring.mid",
        "Music_Win.mid", "Music_Loose.mid"};
    /** BitmapFont.fromBytes, GameCanvas.loadMenu. */
    private static final String[] FONTS = {"font_big.pifont", "font_small.pifont"};
    /** GameCanvas.readLines (loadStrings) and the lines the code indexes: strings[220], highScores[14]. */
    private static final String[] TEXTS = {"lang.dat", "highscores.dat"};
    private static final int[] TEXT_LINES = {221, 15};
    private static final int[] ONE_LINE = {0, 1, 2, 4, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 25, 52, 53,
        192, 193, 194, 195, 196, 197, 198, 199, 200, 201};

    /**
     * new Sprite(NAME.aej, -1, true), with NAME.aejsprTrans as pieceFlags where the code loads it:
     * the highest sequence its callers draw (-1: never drawn), the sequences drawn with loop false
     * (the callers wait for -1), and the pieces measured.
     */
    private static final Spec[] SPRITES = {
        new Spec("UIBAR", -1, true, none()),                      // GameCanvas.loadMenu: parsed, never drawn
        new Spec("Planet", 7, true, of(7)),                       // drawCourseCard 0..6, the alert 7 once
        new Spec("ICON_BALL", 8, true, of(8), 0, 1, 2, 3, 4, 5, 6, 7), // shop 1+upgrade, 7 locked; 8 the note once
        new Spec("ICON_PM", 3, false, none()),                    // drawSelectCard 0+row, 2+row
        new Spec("menu_arrow", 6, true, none()),                  // arrows 0..3, ratings 4/5, marker 6
        new Spec("FLAG", 7, true, none()),                        // Hud aim marker 5..7
        new Spec("arrow", 7, true, none()),                       // Hud wind 0..7
        new Spec("ziti", 5, false, none()),                       // Hud: Course.eventType - 2, rollEvent gives 3..7
        new Spec("par", 2, false, of(0, 1, 2)),                   // Hud club badge, loop false
        new Spec("stars", 2, false, none(), 0, 2),                // SceneObject 0..2; GameCanvas.drawObjects and Hud measure 0, 2
        new Spec("TOPFLAG", 0, false, none()),                    // SceneObject
        new Spec("PLAYER0", 13, true, upTo(13)),                  // PlayerController.paint: all once, waits for -1
        new Spec("PLAYER1", 13, true, upTo(13)),
        new Spec("front01", 0, false, none(), 0),                 // Background: piece 0 measured, redraw steps by its width
        new Spec("front02", 0, false, none(), 0),
        new Spec("front03", 0, false, none(), 0),
        new Spec("HOLE", 18, true, none(), 0, 1, 2, 7),           // HoleController 0..18, measures 0, 1, 2, 7
        new Spec("effects", 2, false, none()),                    // HoleController landing effects
        new Spec("POWER_BAR", 16, false, none()),                 // Swing.render back/fill pairs up to 16
    };

    /** Every name above, plus the per-course and per-hole names the code builds. */
    private static List<String> codeNames() {
        List<String> names = new ArrayList<>(Arrays.asList(IMAGES));
        names.addAll(Arrays.asList(CLIPS));
        names.addAll(Arrays.asList(FONTS));
        names.addAll(Arrays.asList(TEXTS));
        for (Spec s : SPRITES) {
            names.add(s.name + ".aej");
            if (s.trans) {
                names.add(s.name + ".aejsprTrans");
            }
        }
        for (int set = 0; set < 6; set++) {                       // loadLevel, loadHoleAssets, Hud
            names.add("tileSet0" + set + "_16X16.aej");
            names.add("tileSet0" + set + ".pngdat");
            names.add("MiniSet0" + set + "_16X16.png");
        }
        for (int c = 1; c <= 3; c++) {
            for (int h = 1; h <= 12; h++) {                       // Course.loadMap, loadHoleAssets
                names.add("Planet" + c + h + ".map");
                names.add("Planet" + c + h + ".map.items");
            }
        }
        return names;
    }

    // ------------------------------------------------------------ tests

    @Test
    void everyNameTheCodeLoadsIsInThePacks() {
        ResourceLoader packs = ResourceLoader.getInstance();
        List<String> names = codeNames();
        List<String> missing = new ArrayList<>();
        List<byte[]> read = new ArrayList<>();
        for (String name : names) {
            read.add(packs.loadBytes(name));
            if (read.get(read.size() - 1) == null) {
                missing.add(name);
            }
        }
        assertTrue(missing.isEmpty(), "not in the packs: " + missing);
        // preload (GameCanvas.loadMenu) streams through each pack in record order.
        packs.preload(names.toArray(new String[0]));
        List<byte[]> cached = new ArrayList<>();
        for (String name : names) {
            cached.add(packs.loadBytes(name));
        }
        packs.evictAll();
        for (int i = 0; i < names.size(); i++) {
            assertArrayEquals(read.get(i), cached.get(i), names.get(i) + " preloaded");
        }
    }

    @Test
    void spritesFontsTextsImagesAndClipsParseAndDraw() throws Exception {
        Graphics g = Image.createImage(240, 320).getGraphics();
        ResourceLoader packs = ResourceLoader.getInstance();
        for (Spec s : SPRITES) {
            Sprite sprite = new Sprite(packs.loadBytes(s.name + ".aej"), -1, true);
            if (s.trans) {
                sprite.pieceFlags = packs.loadBytes(s.name + ".aejsprTrans");
            }
            assertTrue(s.top < sprite.sequenceCount, s.name + " has " + sprite.sequenceCount + " sequences");
            for (int seq = 0; seq <= s.top; seq++) {
                assertTrue(sprite.drawAnimated(g, seq, 0, 120, 160, true) >= 0, s.name + " " + seq);
            }
            for (int seq : s.once) {
                sprite.sequenceStartTimes[seq] = 0;
                assertNotEquals(-1, sprite.drawAnimated(g, seq, 0, 120, 160, false), s.name + " " + seq + " starts");
                sprite.sequenceStartTimes[seq] -= 10L * sprite.sequenceDurations[seq] + 10;
                assertEquals(-1, sprite.drawAnimated(g, seq, 0, 120, 160, false), s.name + " " + seq + " ends");
            }
            for (int piece : s.measured) {
                assertTrue(sprite.measureWidth(piece) > 0 && sprite.measureHeight(piece) > 0, s.name + " piece " + piece);
            }
        }

        Method readLines = GameCanvas.class.getDeclaredMethod("readLines", String.class);
        readLines.setAccessible(true);
        String[] lang = (String[]) readLines.invoke(null, TEXTS[0]);
        String[] highScores = (String[]) readLines.invoke(null, TEXTS[1]);
        assertTrue(lang != null && lang.length >= TEXT_LINES[0] && highScores != null && highScores.length >= TEXT_LINES[1]);
        StringBuilder text = new StringBuilder(String.join("", lang) + String.join("", highScores));
        for (char c = '!'; c <= '~'; c++) {
            text.append(c);
        }
        for (String name : FONTS) {
            BitmapFont font = BitmapFont.fromBytes(packs.loadBytes(name));
            for (int frame = 0; frame < 2; frame++) {
                font.setFrame(frame);
                for (char c : text.toString().replaceAll("\\s", "").toCharArray()) {
                    assertTrue(font.drawString(g, String.valueOf(c), 10, 10, 0) > 0, name + " has no glyph for '" + c + "'");
                }
            }
        }

        // fontBig in one-line boxes: scene titles (strings[sceneId], 52, 53; 240 px wide) and the
        // help lines of scene 22 (192..201, each in a block of its own measured height; 220 px).
        BitmapFont big = BitmapFont.fromBytes(packs.loadBytes(FONTS[0]));
        for (int i : ONE_LINE) {
            assertEquals(1, big.splitLines(lang[i].toCharArray(), 220).length, "strings[" + i + "] wraps");
        }

        for (String name : IMAGES) {
            g.drawImage(packs.loadImage(name), 0, 0, 0);
        }
        SoundPlayer.getInstance();
        for (int slot = 0; slot < CLIPS.length; slot++) {
            SoundPlayer.loadClip(CLIPS[slot], slot);
            MidiSystem.getSequence(new ByteArrayInputStream(SoundPlayer.clips[slot]));
        }
    }

    /**
     * Each hole as loadLevel/loadHoleAssets builds it: the map, both tile sheets, the mini map and
     * the tile sprites drawn over the whole map; the items as loadSceneObjects reads them.
     */
    @Test
    void everyHoleLoadsWithItsStarsTeeCupAndPar() throws Exception {
        GameCanvas game = new GameCanvas();
        Course course = game.course;
        Graphics g = Image.createImage(240, 320).getGraphics();
        game.hud.loadAssets();
        Course.starChallenge = true;                              // stars also placed on the mini map
        for (int c = 1; c <= 3; c++) {
            for (int h = 1; h <= 12; h++) {
                String hole = "hole " + c + "." + h;
                game.courseNo = c;
                game.holeNo = h;
                course.loadMap(c, h);
                for (byte layer = 0; layer < 2; layer++) {
                    course.loadTileImage("tileSet0" + (2 * c - 2 + layer) + ".pngdat", layer);
                    course.loadTileSprites(layer, "tileSet0" + (2 * c - 2 + layer) + "_16X16.aej");
                }
                game.hud.buildMiniMap(c);
                drawWholeMap(course, g);                          // tile sheets
                Course.layerImages[0] = Course.layerImages[1] = null;
                drawWholeMap(course, g);                          // tile sprites

                DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                        ResourceLoader.getInstance().loadBytes("Planet" + c + h + ".map.items")));
                int count = in.readByte();
                int stars = 0;
                assertTrue(count >= 1, hole + " items");
                for (int i = 0; i < count; i++) {
                    in.readByte();
                    SceneObject item = new SceneObject(game);
                    item.read(in, i, game);
                    stars += item.type == 29 ? 1 : 0;
                    assertTrue(item.posX >= 0 && item.posY >= 0 && item.posX + item.width <= Course.mapColumns * 16
                            && item.posY + item.height <= Course.mapRows * 16, hole + " item off the map");
                }
                assertEquals(Course.starsTotal[c - 1][h - 1], stars, hole + " stars");

                int tee = course.tileAt(course.teeX, course.teeY);
                assertTrue(tee == 6 || tee == 0, hole + " tee on " + tee);
                assertEquals(9, course.tileAt(course.holeX, course.holeY), hole + " cup");
                for (int dx = -16; dx <= 16; dx += 8) {
                    for (int dy = -16; dy <= 16; dy += 8) {
                        if (dx != 0 || dy != 0) {
                            assertEquals(1, course.tileAt(course.holeX + dx, course.holeY + dy), hole + " green around the cup");
                        }
                    }
                }
                // Swing hits a club's table yards * 2 px, so a yard is 2 px.
                int yards = MathUtil.distance(course.teeX, course.teeY, course.holeX, course.holeY) / 2;
                int par = GameCanvas.parTable[c - 1][h - 1];
                assertTrue(yards >= PAR_YARDS[par - 3][0] && yards <= PAR_YARDS[par - 3][1], hole + " par " + par + ": " + yards + " yd");
            }
        }
    }

    /** Tee-to-cup yards for par 3, 4 and 5. */
    private static final int[][] PAR_YARDS = {{120, 230}, {260, 450}, {460, 520}};

    // ------------------------------------------------------------ helpers

    /** Draws the map through Course.drawAt (the shot review view), camera by camera. */
    private static void drawWholeMap(Course course, Graphics g) {
        for (int y = 0; y < Course.mapRows * 16; y += 300) {
            for (int x = 0; x < Course.mapColumns * 16; x += 220) {
                course.drawAt(x, y, true, g);
            }
        }
    }

    private static final class Spec {
        final String name;
        final int top;
        final boolean trans;
        final int[] once;
        final int[] measured;

        Spec(String name, int top, boolean trans, int[] once, int... measured) {
            this.name = name;
            this.top = top;
            this.trans = trans;
            this.once = once;
            this.measured = measured;
        }
    }

    private static int[] of(int... seqs) {
        return seqs;
    }

    private static int[] none() {
        return new int[0];
    }

    private static int[] upTo(int top) {
        int[] seqs = new int[top + 1];
        for (int i = 0; i <= top; i++) {
            seqs[i] = i;
        }
        return seqs;
    }

    /** A resizable J2SE device of 240x320 with no window: enough for Image, Graphics and a Canvas. */
    @BeforeAll
    static void device() throws Exception {
        DeviceFactory.setDevice(DeviceImpl.create(Emu.CONTEXT, ResourcePacksTest.class.getClassLoader(),
                "org/microemu/device/resizable/device.xml", J2SEDevice.class));
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 240, 320));
    }
}
