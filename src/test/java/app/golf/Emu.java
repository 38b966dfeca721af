package app.golf;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test harness: runs the MIDlet in this JVM on MicroEmulator's headless 240x320 device, as the
 * start command does, and drives it with key presses. Its main is the headless key driver:
 * arguments (or stdin lines) "key CODE", "hold CODE MS", "sleep MS", "shot FILE.png", "quit".
 */
public final class Emu {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static Common common;
    /** URLs handed to platformRequest, in order. */
    public static final List<String> platformRequests = new ArrayList<>();

    /** The headless device context; ResourcePacksTest builds its device on it too. */
    static final EmulatorContext CONTEXT = new EmulatorContext() {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) { return Emu.class.getResourceAsStream(name); }
        public boolean platformRequest(String url) { platformRequests.add(url); return false; }
    };

    private Emu() {
    }

    /** Starts the MIDlet from the project's application properties, with extra jad lines if any. */
    public static synchronized MIDlet start(String... properties) throws Exception {
        System.setProperty("java.awt.headless", "true");
        File jad = new File("src/main/jad/golf.jad");
        if (properties.length > 0) {
            StringBuilder text = new StringBuilder(new String(java.nio.file.Files.readAllBytes(jad.toPath()), "UTF-8"));
            for (String p : properties) {
                text.append(p).append('\n');
            }
            jad = File.createTempFile("golf", ".jad");
            jad.deleteOnExit();
            java.nio.file.Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
        }
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "--propertiesjad", jad.getPath(), "z.playw.golf.Mid"));
        common = new Common(CONTEXT);
        common.initParams(args, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        waitFor(5000, () -> canvas() != null);
        return MIDletBridge.getCurrentMIDlet();
    }

    /** The current GameCanvas, or null while no MIDlet is running (also while one is ending). */
    public static GameCanvas canvas() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        try {
            Object current = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
            return current instanceof GameCanvas ? (GameCanvas) current : null;
        } catch (NullPointerException ended) {
            return null;
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, held long enough for two of the game's 50 ms ticks. */
    public static void key(int code) {
        hold(code, 120);
        sleep(120);
    }

    public static void hold(int code, int ms) {
        display().keyPressed(code);
        sleep(ms);
        display().keyReleased(code);
    }

    public static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Polls until the condition holds; fails the caller with an AssertionError on time-out. */
    public static void waitFor(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in " + ms + " ms");
            }
            sleep(20);
        }
    }

    /** Waits for menu scene `scene` to be shown. */
    public static void waitScene(int scene) {
        waitFor(5000, () -> GameCanvas.screenMode == 1 && GameCanvas.sceneId == scene);
    }

    /**
     * Moves the selection of the current menu to the item with this action code and selects it.
     * It first waits two ticks of the loop: a key pressed while the loop thread is busy (the first
     * MIDI player takes about half a second to open) would be released before any tick sees it.
     */
    public static void choose(int action) {
        GameCanvas g = canvas();
        int[] target = {-1};
        waitFor(5000, () -> {
            short[] items = g.currentItems;
            for (int i = 0; items != null && i < items.length; i++) {
                if (items[i] == action) {
                    target[0] = i;
                }
            }
            return target[0] >= 0;
        });
        long clock = GameCanvas.gameClock;
        waitFor(5000, () -> GameCanvas.gameClock > clock + 50);
        waitFor(5000, () -> {
            int at = scrollIndex(g);
            if (at != target[0]) {
                key(at < target[0] ? DOWN : UP);
            }
            return scrollIndex(g) == target[0];
        });
        key(FIRE);
    }

    /** The selected row of the current menu. */
    public static int scrollIndex(GameCanvas g) {
        try {
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("scrollIndex");
            f.setAccessible(true);
            return f.getInt(g);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Repaints and saves the 240x320 screen as a PNG. */
    public static void shot(String file) throws Exception {
        display().repaint();
        display().serviceRepaints();
        J2SEMutableImage image = (J2SEMutableImage) CONTEXT.getDisplayComponent().getDisplayImage();
        File out = new File(file);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        ImageIO.write((java.awt.image.RenderedImage) image.getImage(), "png", out);
    }

    public static void main(String[] args) throws Exception {
        start();
        List<String> lines = new ArrayList<>();
        if (args.length > 0) {
            lines.addAll(Arrays.asList(String.join(" ", args).split("\\s*;\\s*")));
        } else {
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null;) {
                lines.add(line);
            }
        }
        for (String line : lines) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "key": for (int i = 1; i < w.length; i++) key(Integer.parseInt(w[i])); break;
                case "hold": hold(Integer.parseInt(w[1]), Integer.parseInt(w[2])); break;
                case "sleep": sleep(Long.parseLong(w[1])); break;
                case "shot": shot(w[1]); break;
                case "quit": System.exit(0); break;
                default: break;
            }
        }
        System.exit(0);
    }
}
