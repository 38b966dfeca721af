package app.golf;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import z.playw.golf.Mid;

/**
 * The start of the program and the simple items of the main menu, by keys through Mid and
 * GameCanvas: the intro (any key skips), the sound question, the splash, the main menu; Help with
 * its two texts, About, Sound on/off, Exit with its confirmation (runLoop returns and Mid ends
 * itself, saving its settings), Mid's pause and resume, and the cheat keys 9 7 1 0 3 in the aim
 * view of a quick hole, which work only when the jad turns them on.
 */
class StartTest {

    /** Screenshots go beside the test home in the build dir (surefire sets user.home to build.dir/home). */
    private static final String SCREENS = System.getProperty("user.home") + "/../screens/start-";
    /** The colours of the two bitmap fonts: big text white, small text yellow. */
    private static final int BIG_TEXT = 0xFFFFFF, SMALL_TEXT = 0xFFEE00;
    private static GameCanvas g;

    @AfterEach
    void stop(org.junit.jupiter.api.TestInfo info) throws Exception {
        System.out.println(info.getDisplayName() + ": screenMode " + GameCanvas.screenMode + " scene " + GameCanvas.sceneId
                + " state " + GameCanvas.stateId + " running " + GameCanvas.running);
        if (Emu.canvas() != null) {
            Emu.shot(SCREENS + "last-" + info.getTestMethod().get().getName() + ".png");
            GameCanvas.running = false;
            Emu.waitFor(5000, () -> Emu.canvas() == null);
        }
        Emu.sleep(300);
    }

    // ---------------------------------------------------------------- helpers

    /** Starts Mid as a phone does, with extra jad lines if any; the intro is showing. */
    private static void start(String... jad) throws Exception {
        // The static state a new program has; an earlier test's program may have left the pause
        // menu open as it ended (hideNotify).
        Field resume = GameCanvas.class.getDeclaredField("resumeFlag");
        resume.setAccessible(true);
        resume.setBoolean(null, false);
        GameCanvas.cheatOn = false;
        Mid.soundOn = false;
        Emu.start(jad);
        g = Emu.canvas();
        assertNotNull(g, "startApp shows the GameCanvas");
        Emu.waitFor(5000, () -> GameCanvas.loadStep >= 1);
        assertEquals(0, GameCanvas.screenMode, "the intro runs first");
    }

    /** Start, any key on the intro, the sound question, a key on the splash: the main menu. */
    private static void boot(boolean sound, String... jad) throws Exception {
        start(jad);
        Emu.key(Emu.FIRE);
        Emu.waitScene(4);
        Emu.choose(sound ? 50 : 51);
        Emu.waitScene(8);
        ticking();
        Emu.key(Emu.FIRE);
        // Well before the splash's own 5 s.
        Emu.waitFor(3000, () -> GameCanvas.sceneId == 0);
        assertEquals(sound, Mid.soundOn);
    }

    /**
     * Waits for two ticks of the loop: a key pressed while the loop thread is busy (the first MIDI
     * player takes about half a second to open) would be released before any tick sees it.
     */
    private static void ticking() {
        long clock = GameCanvas.gameClock;
        Emu.waitFor(5000, () -> GameCanvas.gameClock > clock + 50);
    }

    private static Object field(Class<?> type, String name, Object owner) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The menu music or click player SoundPlayer holds; null once stopped. */
    private static Object player() {
        return field(SoundPlayer.class, "player", null);
    }

    /** Presses the key until the text stops moving (at most 60 presses). */
    private static void scrollAll(int key) {
        for (int i = 0, last = Integer.MIN_VALUE; i < 60 && g.scrollY != last; i++) {
            last = g.scrollY;
            Emu.key(key);
        }
    }

    /** Saves the screen and counts its pixels of the given colour inside the rectangle. */
    private static int pixels(String name, int colour, int x0, int y0, int x1, int y1) throws Exception {
        File file = new File(SCREENS + name + ".png");
        Emu.shot(file.getPath());
        BufferedImage image = ImageIO.read(file);
        int count = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == colour) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Big-font text in the 229-pixel text view of the help, about and confirmation screens. */
    private static void assertTextShown(String name) throws Exception {
        Emu.sleep(100);
        assertTrue(pixels(name, BIG_TEXT, 0, 58, 240, 287) > 300, name + " shows its text");
    }

    /** Waits until the blinking splash prompt is in the given phase of its second. */
    private static void splashPhase(long from, long to) {
        Emu.waitFor(3000, () -> {
            long phase = (System.currentTimeMillis() - GameCanvas.menuEnterTime) % 1000L;
            return phase >= from && phase <= to;
        });
    }

    // ---------------------------------------------------------------- the start and the main menu

    @Test
    void introSoundQuestionAndSplashLeadToTheMainMenu() throws Exception {
        start();
        Mid.soundOn = true;
        // Any key skips the intro (which alone runs for several seconds) to the sound question.
        assertTrue(GameCanvas.loadStep < 3);
        Emu.key(Emu.FIRE);
        Emu.waitFor(1500, () -> GameCanvas.screenMode == 1 && GameCanvas.sceneId == 4);
        assertEquals(1, GameCanvas.panelFlags, "the first question has no back");
        assertTrue(pixels("question", SMALL_TEXT, 0, 150, 240, 210) > 100, "Sound on / Sound off are shown");
        Emu.choose(51);
        Emu.waitScene(8);
        assertFalse(Mid.soundOn, "Sound off");
        assertNull(player());

        // The splash blinks its prompt strings[172] over the splash picture.
        splashPhase(600, 800);
        int shown = pixels("splash-prompt", BIG_TEXT, 0, 200, 240, 270);
        splashPhase(100, 300);
        int hidden = pixels("splash", BIG_TEXT, 0, 200, 240, 270);
        assertTrue(shown > hidden + 100, "prompt " + shown + " vs " + hidden);

        // Without a key the splash gives way to the main menu after 5 seconds.
        long entered = GameCanvas.menuEnterTime;
        Emu.waitFor(8000, () -> GameCanvas.sceneId == 0);
        long waited = System.currentTimeMillis() - entered;
        assertTrue(waited >= 4900, "splash left after " + waited + " ms");
        assertEquals(1, GameCanvas.screenMode);
        assertArrayEquals(new short[]{27, 28, 48, 30, 31, 32, 33, 34}, g.currentItems);
        assertEquals(0, Emu.scrollIndex(g));
        Emu.sleep(100);
        assertTrue(pixels("main", SMALL_TEXT, 0, 60, 240, 300) > 500, "the eight menu labels");
        assertTrue(pixels("main", BIG_TEXT, 0, 0, 240, 30) > 50, "the title");
    }

    @Test
    void helpShowsRulesAndControls() throws Exception {
        boot(false);
        Emu.choose(32);
        Emu.waitScene(5);
        assertArrayEquals(new short[]{54, 55}, g.currentItems);
        Emu.choose(54);
        Emu.waitScene(21);
        assertEquals(203, g.titleIndex);
        assertTextShown("help-rules");
        // The rules are taller than the 229-pixel view: down scrolls until the end of the text is
        // in view, up scrolls back to the start.
        assertTrue(g.textHeight > 229, "rules text " + g.textHeight + " px");
        int start = g.scrollY;
        scrollAll(Emu.DOWN);
        assertTrue(g.scrollY < start, "scrolled down");
        assertTrue(g.textBottom <= g.baseY + 229 && g.textBottom > g.baseY + 229 - 40, "stops at the end: " + g.textBottom);
        assertTextShown("help-rules-end");
        scrollAll(Emu.UP);
        assertEquals(start, g.scrollY);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitScene(5);
        Emu.choose(55);
        Emu.waitScene(22);
        assertEquals(192, g.titleIndex);
        assertTextShown("help-controls");
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitScene(5);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitScene(0);
    }

    @Test
    void aboutShowsNameVersionAndText() throws Exception {
        boot(false);
        Emu.choose(33);
        Emu.waitScene(13);
        assertEquals("1.0", Mid.version, "MIDlet-Version of the jad");
        assertEquals(206, g.titleIndex);
        assertTextShown("about");
        // The name and the version line sit at the top of the view.
        int top = g.scrollY;
        assertTrue(pixels("about", BIG_TEXT, 0, top, 240, top + 30) > 100, "name and version");
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitScene(0);
    }

    @Test
    void soundOnAndOffFromTheMainMenu() throws Exception {
        boot(false);
        Emu.choose(48);
        Emu.waitScene(4);
        assertEquals(5, GameCanvas.panelFlags, "select and back");
        Emu.choose(50);
        Emu.waitScene(0);
        assertTrue(Mid.soundOn);
        // Back on the main menu its music starts again.
        Emu.waitFor(3000, () -> player() != null);

        Emu.choose(48);
        Emu.waitScene(4);
        Emu.choose(51);
        Emu.waitScene(0);
        assertFalse(Mid.soundOn);
        Emu.waitFor(3000, () -> player() == null);
    }

    @Test
    void exitAsksThenEndsTheProgramAndSavesTheSettings() throws Exception {
        boot(false);
        Object mid = MIDletBridge.getCurrentMIDlet();
        Emu.choose(34);
        Emu.waitScene(14);
        assertEquals(110, g.titleIndex);
        assertTextShown("exit");
        // Back keeps the program.
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitScene(0);
        assertTrue(GameCanvas.running);

        String name = Mid.userName;
        Mid.userName = "ZED";
        try {
            Emu.choose(34);
            Emu.waitScene(14);
            Emu.choose(110);
            // runLoop returns, and Mid destroys itself: the emulator's launcher takes over.
            Emu.waitFor(5000, () -> Emu.canvas() == null);
            assertFalse(GameCanvas.running);
            assertNotSame(mid, MIDletBridge.getCurrentMIDlet());
            DataInputStream settings = Mid.loadRecord("golf_settings");
            assertNotNull(settings);
            assertEquals("ZED", settings.readUTF(), "destroyApp saves the settings");
        } finally {
            Mid.userName = name;
        }
    }

    @Test
    void pauseStopsTheSoundAndStartAppReusesTheCanvas() throws Exception {
        boot(true);
        Emu.waitFor(3000, () -> player() != null);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertNull(player(), "pauseApp stops the sound");
        MIDletBridge.getMIDletAccess().startApp();
        // A second canvas would reach the display through the event queue within this time.
        Emu.sleep(300);
        assertSame(g, Emu.canvas(), "no second canvas");
        // The one loop goes on: keys still work.
        Emu.choose(33);
        Emu.waitScene(13);
        assertSame(g, Emu.canvas());
    }

    @Test
    void cheatKeysFinishTheHoleWhenTheJadAllowsThem() throws Exception {
        boot(false, "Golf-Cheats: true");
        assertTrue(Mid.cheatsEnabled);
        Emu.choose(27);
        Emu.waitFor(15000, () -> GameCanvas.screenMode == 2 && GameCanvas.stateId == 0 && g.player.state != 4);
        Emu.keys('9', '7', '1', '0', '3');
        Emu.waitFor(3000, () -> GameCanvas.stateId == 107);
        assertTrue(GameCanvas.cheatOn);
        // The red marker on every frame.
        assertTrue(pixels("cheat", 0xFF0000, 0, 0, 20, 20) == 400, "red 20x20 square");
        Emu.key(Emu.FIRE);
        Emu.waitScene(0);
    }

    @Test
    void cheatKeysDoNothingByDefault() throws Exception {
        boot(false);
        assertFalse(Mid.cheatsEnabled);
        Emu.choose(27);
        Emu.waitFor(15000, () -> GameCanvas.screenMode == 2 && GameCanvas.stateId == 0 && g.player.state != 4);
        Emu.keys('9', '7', '1', '0', '3');
        Emu.sleep(300);
        assertEquals(0, GameCanvas.stateId);
        assertEquals(2, GameCanvas.screenMode);
        assertFalse(GameCanvas.cheatOn);
    }

    // ---------------------------------------------------------------- rules

    /**
     * A text box as tall as getTextHeight measures shows every line: the help and about screens
     * size their texts that way. Each text is drawn from the top of a white image; the rows of its
     * last line must have glyph pixels.
     */
    @Test
    void aTextBoxOfTheMeasuredHeightShowsEveryLine() throws Exception {
        boot(false);
        BitmapFont font = GameCanvas.fontBig;
        String[] texts = {"Left soft key: view the whole hole. On the green it centres the view.",
                "Right soft key: pause menu. While the gauge is ready it cancels the swing, and more.",
                GameCanvas.strings[203], GameCanvas.strings[206], GameCanvas.strings[110]};
        for (String text : texts) {
            int lines = font.splitLines(text.toCharArray(), 220).length;
            int height = font.getTextHeight(text, 220);
            Image image = Image.createImage(240, height + 40);
            Graphics graphics = image.getGraphics();
            font.drawWrapped(graphics, text, 10, 0, 220, height, 0);
            // Line i takes rows i * (lineHeight + rowGap) and the lineHeight rows below.
            int[] row = new int[240 * font.lineHeight];
            image.getRGB(row, 0, 240, 0, height - font.lineHeight - font.rowGap, 240, font.lineHeight);
            int ink = 0;
            for (int p : row) {
                if ((p & 0xFFFFFF) != 0xFFFFFF) {
                    ink++;
                }
            }
            assertTrue(ink > 20, lines + "-line text lost its last line: " + text);
        }
    }
}
