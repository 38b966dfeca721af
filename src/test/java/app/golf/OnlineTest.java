package app.golf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import z.playw.golf.Mid;

/**
 * The online parts, driven by keys against the stand-in score server (stubs/ScoreServer.java) run
 * as a subprocess: the final upload from the credits (with registration), both score lists, a
 * name another player holds, the server being down, and the platform link. One MIDlet runs through
 * all of them in this order, so each test ends where the next one starts: the main menu.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OnlineTest {

    // Main menu rows: 27 random hole, 28 campaign, 48 sound, 30 online scores, 31 link.
    private static final int ROW_RANDOM = 0, ROW_ONLINE = 3, ROW_LINK = 4;
    private static Process server;
    private static int port;
    private static final StringBuffer serverLog = new StringBuffer();

    @BeforeAll
    static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        startServer();
        // The jad line added last overrides golf.jad's own Golf-Server-URL.
        Emu.start("Golf-Server-URL: http://127.0.0.1:" + port + "/");
        assertEquals("http://127.0.0.1:" + port + "/", Mid.serverUrl);
        GameCanvas canvas = Emu.canvas();
        // Any key ends the intro (key 0 does nothing in menus); then sound off and the splash.
        Emu.waitFor(20000, () -> {
            Emu.key('0');
            return GameCanvas.screenMode == 1 && GameCanvas.sceneId == 4;
        });
        Emu.keys(Emu.DOWN, Emu.FIRE);
        Emu.waitFor(3000, () -> GameCanvas.sceneId == 8);
        Emu.key('0');
        Emu.waitFor(3000, () -> GameCanvas.sceneId == 0 && canvas.screen == null);
    }

    @AfterAll
    static void stop() throws Exception {
        stopServer();
    }

    @Test
    @Order(1)
    void finalUploadRegistersAndShowsTheScoreList() throws Exception {
        GameCanvas canvas = Emu.canvas();
        toCredits(canvas, 2);
        Emu.key(Emu.FIRE);
        // No name yet: the register question, then name entry.
        answer(canvas, "player name", Emu.FIRE);
        typeName(canvas, "ACE");
        Emu.waitFor(10000, () -> GameCanvas.screenMode == 1 && GameCanvas.sceneId == 25);
        assertEquals("ACE", Mid.userName);
        assertEquals(1, GameCanvas.scores.length);
        assertEntry(GameCanvas.scores[0], 1, "ACE", 730);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(3000, () -> GameCanvas.sceneId == 0);
    }

    @Test
    @Order(2)
    void scoreListsShowWhatTheServerStored() throws Exception {
        GameCanvas canvas = Emu.canvas();
        // A registered player: no question, the list at once, with the stored best and rank.
        GameCanvas.scores = null;
        choose(ROW_ONLINE);
        Emu.waitFor(3000, () -> GameCanvas.sceneId == 6);
        Emu.key(Emu.FIRE);
        Emu.waitFor(10000, () -> GameCanvas.sceneId == 23);
        assertEntry(GameCanvas.scores[0], 1, "ACE", 730);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(3000, () -> GameCanvas.sceneId == 6 && canvas.screen == null);

        // Another install (a new id, no name) asks for ACE, which is taken: the server offers
        // ACE2, yes takes it, and the "around me" list shows the stored scores.
        Mid.userName = "";
        Mid.sessionId = Mid.sessionId + 1;
        GameCanvas.scores = null;
        Emu.keys(Emu.DOWN, Emu.FIRE);
        answer(canvas, "player name", Emu.FIRE);
        typeName(canvas, "ACE");
        answer(canvas, "ACE2", Emu.FIRE);
        Emu.waitFor(10000, () -> GameCanvas.sceneId == 24);
        assertEquals("ACE2", Mid.userName);
        assertEquals(1, GameCanvas.scores.length);
        assertEntry(GameCanvas.scores[0], 1, "ACE", 730);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(3000, () -> GameCanvas.sceneId == 6);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(3000, () -> GameCanvas.sceneId == 0);
    }

    @Test
    @Order(3)
    void serverDownAtTheCreditsAsksToRetryAndTheUploadGoesThroughLater() throws Exception {
        GameCanvas canvas = Emu.canvas();
        toCredits(canvas, 1);
        stopServer();
        // -5: the connection failed. No keeps the credits, so select can try again.
        Emu.key(Emu.FIRE);
        answer(canvas, "-5: Connection error. Try again?", Emu.SOFT_RIGHT);
        Emu.waitFor(3000, () -> canvas.screen == null);
        assertEquals(110, GameCanvas.stateId);
        assertEquals(2, GameCanvas.screenMode);
        Emu.key(Emu.FIRE);
        answer(canvas, "-5: Connection error. Try again?", Emu.FIRE);
        // The server comes back with an empty store: it does not know ACE2, so the player
        // registers again and the same score is sent (10 * 36 + 10), however many tries it took.
        startServer();
        answer(canvas, "-5: Connection error. Try again?", Emu.FIRE);
        answer(canvas, "does not know this player", Emu.FIRE);
        typeName(canvas, "BOB");
        Emu.waitFor(10000, () -> GameCanvas.screenMode == 1 && GameCanvas.sceneId == 25);
        assertEquals("BOB", Mid.userName);
        assertEquals(1, GameCanvas.scores.length);
        assertEntry(GameCanvas.scores[0], 1, "BOB", 370);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(3000, () -> GameCanvas.sceneId == 0);
    }

    @Test
    @Order(4)
    void linkScreenSaysWhenTheLinkIsOff() throws Exception {
        boolean enabled = Mid.linkEnabled;
        String data = Mid.linkData;
        // As startApp leaves them when the jad has no Golf-Link-Data.
        Mid.linkEnabled = false;
        Mid.linkData = "";
        try {
            choose(ROW_LINK);
            Emu.waitFor(3000, () -> GameCanvas.sceneId == 20);
            // The text shown is strings[109] (not available) instead of [108].
            Emu.waitFor(3000, () -> Emu.canvas().titleIndex == 109);
            Emu.key(Emu.FIRE);
            Emu.sleep(300);
            assertTrue(Emu.platformRequests.isEmpty());
            assertTrue(GameCanvas.running);
            Emu.key(Emu.SOFT_RIGHT);
            Emu.waitFor(3000, () -> GameCanvas.sceneId == 0);
        } finally {
            Mid.linkEnabled = enabled;
            Mid.linkData = data;
        }
    }

    @Test
    @Order(5)
    void linkOpensTheUrlWithTheEncodedDataAndEndsTheGame() throws Exception {
        choose(ROW_LINK);
        Emu.waitFor(3000, () -> GameCanvas.sceneId == 20);
        Emu.key(Emu.FIRE);
        Emu.waitFor(3000, () -> !Emu.platformRequests.isEmpty());
        String url = Emu.platformRequests.get(0);
        String prefix = "http://127.0.0.1:8765/link?dat=";
        assertTrue(url.startsWith(prefix), url);
        // Golf-Link-Data 0010001: short 1, the bytes 00 01, then 0x8B, 1 and int 1001.
        String hex = url.substring(prefix.length());
        byte[] encrypted = new byte[hex.length() / 2];
        for (int i = 0; i < encrypted.length; ++i) {
            encrypted[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(Mid.decrypt(encrypted)));
        assertEquals(10, encrypted.length);
        assertEquals(1, in.readShort());
        assertEquals(0, in.readByte());
        assertEquals(1, in.readByte());
        assertEquals(0x8B, in.readUnsignedByte());
        assertEquals(1, in.readByte());
        assertEquals(1001, in.readInt());
        // Then the game ends: the loop stops and the MIDlet destroys itself.
        Emu.waitFor(5000, () -> Emu.canvas() == null);
        assertFalse(GameCanvas.running);
    }

    // ---- helpers ----

    /**
     * Starts a random hole by keys, then puts the game where the campaign leaves it on the summary
     * of hole 12 of course 3, every hole played under par by the given strokes; select there goes
     * to the credits (110).
     */
    private static void toCredits(GameCanvas canvas, int underPar) {
        choose(ROW_RANDOM);
        Emu.waitFor(20000, () -> GameCanvas.screenMode == 2 && GameCanvas.stateId == 0);
        for (int c = 0; c < 3; ++c) {
            for (int h = 0; h < 12; ++h) {
                GameCanvas.strokeCounts[c][h] = (byte) (GameCanvas.parTable[c][h] - underPar);
            }
        }
        canvas.playMode = 28;
        canvas.courseNo = 3;
        canvas.holeNo = 12;
        GameCanvas.stateId = 107;
        Emu.key(Emu.FIRE);
        Emu.waitFor(3000, () -> GameCanvas.stateId == 110);
    }

    /** From the main menu, moves down to the row and selects it. */
    private static void choose(int row) {
        assertEquals(0, GameCanvas.sceneId);
        for (int i = 0; i < row; ++i) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
    }

    /** Waits for a question or notice whose text holds the words, then answers it with the key. */
    private static void answer(GameCanvas canvas, String words, int key) {
        try {
            Emu.waitFor(10000, () -> {
                GameScreen screen = canvas.screen;
                return screen != null && screen.mode != 2 && new String(screen.text).contains(words);
            });
        } catch (AssertionError e) {
            GameScreen screen = canvas.screen;
            throw new AssertionError("no \"" + words + "\"; shown: " + (screen == null ? null : new String(screen.text))
                    + "\nserver: " + serverLog, e);
        }
        GameScreen shown = canvas.screen;
        Emu.key(key);
        Emu.waitFor(3000, () -> canvas.screen != shown);
    }

    /** Multi-tap entry of A-Z letters on the digit keys, then the left soft key confirms. */
    private static void typeName(GameCanvas canvas, String name) {
        Emu.waitFor(10000, () -> canvas.inputMode);
        String[] rows = {"", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
        int last = -1;
        for (char c : name.toCharArray()) {
            int digit = 2;
            while (rows[digit].indexOf(c) < 0) {
                ++digit;
            }
            if (digit == last) {
                Emu.sleep(450); // past the 300 ms repeat window: a new letter on the same key
            }
            for (int i = 0; i <= rows[digit].indexOf(c); ++i) {
                Emu.hold('0' + digit, 20);
                Emu.sleep(60);
            }
            last = digit;
        }
        Emu.waitFor(2000, () -> name.equals(canvas.inputText));
        Emu.key(Emu.SOFT_LEFT);
    }

    private static void assertEntry(GameCanvas.Entry entry, int rank, String name, long points) {
        assertEquals(rank, entry.rank);
        assertEquals(name, entry.name);
        assertEquals(points, entry.points);
    }

    private static void startServer() throws Exception {
        int from = serverLog.length();
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/ScoreServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;) {
                    serverLog.append(line).append('\n');
                }
            } catch (Exception e) {
                // the server stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        Emu.waitFor(30000, () -> serverLog.indexOf("stand-in score server on", from) >= 0 || !server.isAlive());
        assertTrue(server.isAlive(), serverLog.toString());
    }

    private static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            server.waitFor(10, TimeUnit.SECONDS);
            server = null;
        }
    }
}
