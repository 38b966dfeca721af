package app.golf;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

import z.playw.golf.Mid;

/**
 * The campaign through Mid and GameCanvas by keys: save and continue (also after a restart), new
 * game, golfer, course map, modes, ball picker, the holes of a course, the star challenge and the
 * shop. Where a test needs progress it puts the game's own state where playing would leave it
 * (levelDone, strokes, stars) and drives the transition by keys; a hole is finished with the
 * game's cheat keys 9 7 1 0 3, which jump to the hole summary.
 */
class CampaignTest {

    private static final String SAVE = "zed_golf";
    /** Screenshots go beside the test home in the build dir (surefire sets user.home to build.dir/home). */
    private static final String SCREENS = System.getProperty("user.home") + "/../screens/campaign-";
    private static GameCanvas g;

    @AfterEach
    void stop(org.junit.jupiter.api.TestInfo info) throws Exception {
        if (g == null) {
            return;
        }
        System.out.println(info.getDisplayName() + ": screenMode " + GameCanvas.screenMode + " scene " + GameCanvas.sceneId
                + " state " + GameCanvas.stateId + " hole " + g.holeNo + " scroll " + Emu.scrollIndex(g));
        Emu.shot(SCREENS + "last-" + info.getTestMethod().get().getName() + ".png");
        GameCanvas.running = false;
        Emu.waitFor(5000, () -> Emu.canvas() == null);
        // The old canvas's hideNotify (the pause menu, when it was in play) must be over before the
        // next test starts a new program, since both share the static state.
        Emu.sleep(300);
        g = null;
    }

    // ---------------------------------------------------------------- helpers

    /** Campaign progress as a program that was just started has it. */
    private static void freshProgress() throws ReflectiveOperationException {
        Field resume = GameCanvas.class.getDeclaredField("resumeFlag");
        resume.setAccessible(true);
        resume.setBoolean(null, false);
        GameCanvas.pickStartsPlay = false;
        Arrays.fill(GameCanvas.levelDone, false);
        GameCanvas.cleared = new boolean[3][12];
        GameCanvas.strokeCounts = new byte[3][12];
        Course.starsCollected = new int[3][12];
        Upgrades.coins = 0;
        HoleController.stage = 0;
        Course.starChallenge = false;
        GameCanvas.cheatOn = false;
        GameCanvas.offerNext = false;
    }

    /** Starts Mid (cheat keys on) and keys through the intro, the sound question and the splash. */
    private static void boot() throws Exception {
        Emu.start("Golf-Cheats: true");
        freshProgress();
        g = Emu.canvas();
        Emu.waitFor(15000, () -> {
            if (GameCanvas.screenMode == 0) {
                Emu.key(Emu.FIRE);
            }
            return GameCanvas.screenMode == 1;
        });
        Emu.waitFor(10000, () -> {
            if (GameCanvas.sceneId == 4) {
                Emu.choose(51);
            } else if (GameCanvas.sceneId == 8) {
                Emu.key(Emu.FIRE);
            }
            return GameCanvas.sceneId == 0;
        });
    }

    /**
     * Ends the program by keys (main menu, exit, confirm) and starts a new Mid on the same record
     * store, as a phone keeps its records between runs.
     */
    private static void restart() throws Exception {
        Emu.waitFor(10000, () -> {
            if (GameCanvas.sceneId != 0) {
                Emu.key(Emu.SOFT_RIGHT);
            }
            return GameCanvas.screenMode == 1 && GameCanvas.sceneId == 0;
        });
        Emu.choose(34);
        Emu.waitScene(14);
        Emu.choose(110);
        Emu.waitFor(5000, () -> Emu.canvas() == null);
        RecordStoreManager records = ((Common) MIDletBridge.getMicroEmulator()).getRecordStoreManager();
        boot();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(records);
    }

    /** Saves the screen, a moment after the last change so that a whole frame is painted. */
    private static void shot(String name) throws Exception {
        Emu.sleep(300);
        Emu.shot(SCREENS + name + ".png");
    }

    /** Waits for the aiming state of a hole. */
    private static void waitPlay() {
        Emu.waitFor(15000, () -> GameCanvas.screenMode == 2 && GameCanvas.stateId == 0);
    }

    /** From the course map: a course, a mode, a ball (and for the star challenge nothing more). */
    private static void pick(int course, int mode, int ball) {
        Emu.choose(course);
        Emu.waitScene(10);
        Emu.choose(mode);
        Emu.waitScene(12);
        Emu.choose(ball);
    }

    /** Main menu -> campaign -> (no save) golfer -> course map. */
    private static void newCampaign(int golfer) {
        Emu.choose(28);
        Emu.waitScene(9);
        Emu.choose(golfer);
        Emu.waitScene(7);
    }

    /** The cheat keys finish the hole: the hole summary (107) comes up. */
    private static void cheat() {
        Emu.waitFor(3000, () -> GameCanvas.stateId == 0 && g.player.state != 4);
        Emu.keys('9', '7', '1', '0', '3');
        Emu.waitFor(3000, () -> GameCanvas.stateId == 107);
    }

    /** Pause (right soft while idle) -> leave -> confirm: back on the course map. */
    private static void leave() {
        Emu.waitFor(5000, () -> {
            if (GameCanvas.screenMode == 2) {
                Emu.key(Emu.SOFT_RIGHT);
            }
            return GameCanvas.screenMode == 1 && GameCanvas.sceneId == 15;
        });
        Emu.choose(118);
        Emu.waitScene(19);
        Emu.choose(187);
        Emu.waitScene(7);
    }

    /** The campaign record, read field by field in saveGame's order. */
    private static final class Save {
        int row, course, hole, coins, stage;
        int[] strokes = new int[36];
        boolean[][] cleared;
        int[] upgrades;
        boolean[] done = new boolean[36];
        boolean[] seen = new boolean[4];

        static Save read() throws Exception {
            DataInputStream in = Mid.loadRecord(SAVE);
            assertNotNull(in, "no campaign record");
            Save s = new Save();
            s.row = in.readInt();
            s.course = in.readInt();
            s.hole = in.readInt();
            s.coins = in.readInt();
            for (int i = 0; i < 36; i++) {
                s.strokes[i] = in.readInt();
            }
            s.cleared = new boolean[in.readInt()][in.readInt()];
            for (boolean[] row : s.cleared) {
                for (int j = 0; j < row.length; j++) {
                    row[j] = in.readBoolean();
                }
            }
            s.stage = in.readInt();
            s.upgrades = new int[in.readInt()];
            for (int i = 0; i < s.upgrades.length; i++) {
                s.upgrades[i] = in.readInt();
            }
            for (int i = 0; i < 36; i++) {
                s.done[i] = in.readBoolean();
            }
            for (int i = 0; i < 4; i++) {
                s.seen[i] = in.readBoolean();
            }
            assertEquals(-1, in.read(), "record longer than saveGame writes");
            return s;
        }
    }

    private static int[] strokes() {
        int[] s = new int[36];
        for (int i = 0; i < 36; i++) {
            s[i] = GameCanvas.strokeCounts[i / 12][i % 12];
        }
        return s;
    }

    // ---------------------------------------------------------------- tests

    @Test
    void continueRestoresTheSaveAfterARestartAndNewGameDeletesIt() throws Exception {
        boot();
        assertNull(Mid.loadRecord(SAVE));
        newCampaign(71);
        // Progress as playing would leave it, then saved by the shop's back key.
        g.courseNo = 2;
        g.holeNo = 5;
        Upgrades.coins = 23;
        int[] strokes = new int[36];
        boolean[] done = new boolean[36];
        for (int i = 0; i < 16; i++) {
            strokes[i] = 3 + i % 4;
            done[i] = true;
            GameCanvas.strokeCounts[i / 12][i % 12] = (byte) strokes[i];
            GameCanvas.levelDone[i] = true;
        }
        GameCanvas.cleared[0][3] = true;
        GameCanvas.cleared[1][2] = true;
        Upgrades.upgradeLevels = new int[]{1, 0, 0, 1, 0, 0};
        g.firstHoleSeen = new boolean[]{false, false, true, true};
        HoleController.stage = 4;
        Emu.choose(97);
        Emu.waitScene(11);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitScene(7);

        restart();
        assertEquals(0, Upgrades.coins);
        Emu.choose(28);
        Emu.waitScene(1);
        Emu.choose(36);
        Emu.waitScene(7);
        assertEquals(1, g.selectedRow);
        assertArrayEquals(g.cupRatings[1], g.parRow, "the saved golfer's ratings");
        assertEquals(2, g.courseNo);
        assertEquals(5, g.holeNo);
        assertEquals(23, Upgrades.coins);
        assertArrayEquals(strokes, strokes());
        boolean[][] cleared = new boolean[3][12];
        cleared[0][3] = true;
        cleared[1][2] = true;
        assertArrayEquals(cleared, GameCanvas.cleared);
        assertEquals(4, HoleController.stage);
        assertArrayEquals(new int[]{1, 0, 0, 1, 0, 0}, Upgrades.upgradeLevels);
        assertArrayEquals(done, GameCanvas.levelDone);
        assertArrayEquals(new boolean[]{false, false, true, true}, g.firstHoleSeen);

        // New game over the save asks first (scene 17); confirming deletes the record.
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitScene(1);
        Emu.choose(35);
        Emu.waitScene(17);
        assertNotNull(Mid.loadRecord(SAVE));
        Emu.choose(47);
        Emu.waitScene(9);
        assertNull(Mid.loadRecord(SAVE));
        assertEquals(0, Upgrades.coins);
        assertEquals(1, g.courseNo);
        assertEquals(1, g.holeNo);
        assertArrayEquals(new int[36], strokes());
        assertArrayEquals(new boolean[36], GameCanvas.levelDone);
        assertArrayEquals(new boolean[3][12], GameCanvas.cleared);
        assertArrayEquals(new int[6], Upgrades.upgradeLevels);
        assertArrayEquals(new boolean[]{true, true, true, true}, g.firstHoleSeen);
    }

    @Test
    void golferRatingsAndCourseMapLocks() throws Exception {
        boot();
        newCampaign(70);
        assertArrayEquals(g.cupRatings[0], g.parRow);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitScene(9);
        Emu.choose(71);
        Emu.waitScene(7);
        assertEquals(1, g.selectedRow);
        assertArrayEquals(g.cupRatings[1], g.parRow);
        assertNotEquals(g.cupRatings[0][0], g.cupRatings[1][0], "the two golfers differ in power");

        // Course 2 stays locked until all 12 holes of course 1 are done; course 3 likewise.
        Arrays.fill(GameCanvas.levelDone, 0, 11, true);
        Emu.choose(67);
        Emu.sleep(300);
        assertEquals(7, GameCanvas.sceneId);
        GameCanvas.levelDone[11] = true;
        Emu.choose(68);
        Emu.sleep(300);
        assertEquals(7, GameCanvas.sceneId);
        Emu.choose(67);
        Emu.waitScene(10);
        assertEquals(2, g.courseNo);
        assertEquals(1, g.holeNo);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitScene(7);
        Arrays.fill(GameCanvas.levelDone, 12, 24, true);
        Emu.choose(68);
        Emu.waitScene(10);
        assertEquals(3, g.courseNo);

        // The two modes: normal play and the star challenge both lead to the ball picker.
        Emu.choose(93);
        Emu.waitScene(12);
        assertTrue(Course.starChallenge);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitScene(10);
        Emu.choose(92);
        Emu.waitScene(12);
        assertFalse(Course.starChallenge);
    }

    @Test
    void ballPickerPlaysTheFreeBallAndOwnedBallsOnly() throws Exception {
        boot();
        newCampaign(70);
        Upgrades.upgradeLevels = new int[]{1, 1, 0, 1, 1, 1};
        // A ball not owned (ball 3, item 101) cannot be played.
        pick(66, 92, 101);
        Emu.sleep(300);
        assertEquals(12, GameCanvas.sceneId);
        assertEquals(1, GameCanvas.screenMode);
        // An owned ball: ball 5 lengthens every club by 10.
        Emu.choose(103);
        waitPlay();
        assertEquals(5, HoleController.stage, "ball in play");
        assertEquals(Swing.clubDistances[0] + 10, Swing.adjustedDistances[0], "driver length with ball 5");
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(2000, () -> !g.firstHoleSeen[0]);
        leave();
        // The free ball: no change.
        pick(66, 92, 98);
        waitPlay();
        assertEquals(0, HoleController.stage);
        assertEquals(Swing.clubDistances[0], Swing.adjustedDistances[0]);
    }

    @Test
    void holesInOrderWithTheTutorialAndASaveAfterEachHole() throws Exception {
        boot();
        newCampaign(70);
        pick(66, 92, 98);
        waitPlay();
        assertEquals(1, g.holeNo);
        // Six tutorial pages (strings 155..160); each key turns one.
        for (int page = 155; page <= 160; page++) {
            assertTrue(g.firstHoleSeen[0]);
            assertEquals(page, g.tutorialPage);
            if (page == 155) {
                shot("tutorial");
            }
            int next = page + 1;
            Emu.key(Emu.FIRE);
            Emu.waitFor(2000, () -> g.tutorialPage == next || !g.firstHoleSeen[0]);
        }
        assertFalse(g.firstHoleSeen[0]);
        assertNull(Mid.loadRecord(SAVE));
        for (int hole = 2; hole <= 3; hole++) {
            cheat();
            Emu.key(Emu.FIRE);
            int h = hole;
            Emu.waitFor(10000, () -> g.holeNo == h && GameCanvas.screenMode == 2 && GameCanvas.stateId == 0);
            Save save = Save.read();
            assertEquals(1, save.course);
            assertEquals(hole, save.hole);
            assertTrue(save.done[hole - 2]);
            assertFalse(save.done[hole - 1]);
            assertFalse(save.seen[0]);
        }
    }

    /** On hole 1 of a course: the course played to the summary of hole 12, this much over par. */
    private static void atLastHole(int course, int overPar) {
        waitPlay();
        if (g.firstHoleSeen[course - 1]) {
            Emu.key(Emu.SOFT_RIGHT);
            Emu.waitFor(2000, () -> !g.firstHoleSeen[course - 1]);
        }
        for (int i = 0; i < 12; i++) {
            GameCanvas.strokeCounts[course - 1][i] = GameCanvas.parTable[course - 1][i];
            GameCanvas.levelDone[(course - 1) * 12 + i] = i < 11;
        }
        GameCanvas.strokeCounts[course - 1][11] += overPar;
        g.holeNo = 12;
        cheat();
    }

    @Test
    void courseEndOverParRetriesAndAtParOpensTheNextCourseAndCredits() throws Exception {
        boot();
        newCampaign(70);
        pick(66, 92, 98);
        // Over par: the end screen; select restarts the course at hole 1.
        atLastHole(1, 1);
        Emu.key(Emu.FIRE);
        Emu.waitFor(3000, () -> GameCanvas.stateId == 108);
        assertFalse(GameCanvas.levelDone[11]);
        shot("over-par");
        Emu.key(Emu.FIRE);
        Emu.waitFor(10000, () -> g.holeNo == 1 && GameCanvas.screenMode == 2 && GameCanvas.stateId == 0);
        // Over par again: back goes to the map with the save, and course 2 stays locked.
        atLastHole(1, 2);
        Emu.key(Emu.FIRE);
        Emu.waitFor(3000, () -> GameCanvas.stateId == 108);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitScene(7);
        assertFalse(Save.read().done[11]);
        Emu.choose(67);
        Emu.sleep(300);
        assertEquals(7, GameCanvas.sceneId);
        // At par: the notice that a course opened (offerNext, as holing the 12th at par sets it on
        // a first finish), closed by back, then the map with course 2 open.
        pick(66, 92, 98);
        GameCanvas.offerNext = true;
        atLastHole(1, 0);
        Emu.waitFor(2000, () -> g.dialogLines != null);
        assertEquals(GameCanvas.strings[134], g.dialogLines[0]);
        shot("course-open");
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(2000, () -> g.dialogLines == null);
        Emu.key(Emu.FIRE);
        Emu.waitScene(7);
        assertTrue(Save.read().done[11]);
        Emu.choose(67);
        Emu.waitScene(10);
        // Course 3 at par ends in the credits; back returns to the map.
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitScene(7);
        Arrays.fill(GameCanvas.levelDone, 12, 24, true);
        pick(68, 92, 98);
        atLastHole(3, -1);
        Emu.key(Emu.FIRE);
        Emu.waitFor(3000, () -> GameCanvas.stateId == 110);
        shot("credits");
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitScene(7);
        assertTrue(Save.read().done[35]);
    }

    /** Moves the first n stars of the hole onto the line from the tee to the hole, near the tee. */
    private static void starsOnTheAimLine(int n) {
        Course c = g.course;
        int dist = MathUtil.distance(c.teeX, c.teeY, c.holeX, c.holeY);
        int k = 0;
        for (SceneObject o : g.sceneObjects) {
            if (o != null && o.type == 29) {
                int d = k < n ? 16 + 12 * k : dist / 2;
                o.posX = c.teeX + (c.holeX - c.teeX) * d / dist - o.width / 2;
                o.posY = c.teeY + (c.holeY - c.teeY) * d / dist - o.height / 2;
                k++;
            }
        }
    }

    /** One shot by keys (ready, start and stop the gauge, hit), followed until aiming again. */
    private static void shoot() {
        for (int n = 0; n < 10 && GameCanvas.stateId == 0; n++) {
            Emu.key(Emu.FIRE);
            Emu.sleep(150);
        }
        assertNotEquals(0, GameCanvas.stateId, "the shot did not start");
        Emu.waitFor(20000, () -> GameCanvas.stateId == 0);
    }

    @Test
    void starChallengeCountsStarsInFlightAndAWinPaysThem() throws Exception {
        boot();
        newCampaign(70);
        // Holes 1 to 3 played in normal play, hole 2 already cleared.
        Arrays.fill(GameCanvas.levelDone, 0, 3, true);
        GameCanvas.cleared[0][1] = true;
        g.firstHoleSeen[0] = false;
        pick(66, 93, 98);
        Emu.waitScene(16);
        shot("hole-picker");
        Emu.choose(80);
        Emu.sleep(300);
        assertEquals(16, GameCanvas.sceneId, "hole 4 was not played");
        Emu.choose(78);
        Emu.sleep(300);
        assertEquals(16, GameCanvas.sceneId, "hole 2 is cleared");
        Emu.choose(77);
        waitPlay();
        assertEquals(1, g.holeNo);
        assertTrue(g.firstHoleSeen[3]);
        Emu.key(Emu.FIRE);
        Emu.waitFor(2000, () -> !g.firstHoleSeen[3]);
        // Win: every star (3) taken in flight, holed in 1 <= par 5.
        starsOnTheAimLine(3);
        shoot();
        assertEquals(3, Course.starsCollected[0][0]);
        assertEquals(0, Upgrades.coins);
        cheat();
        Emu.key(Emu.FIRE);
        Emu.waitScene(7);
        assertEquals(3, Upgrades.coins);
        assertTrue(GameCanvas.cleared[0][0]);
        Save save = Save.read();
        assertEquals(3, save.coins);
        assertTrue(save.cleared[0][0]);
        // Loss: 1 of the 2 stars of hole 3 taken; it is taken back and the hole stays open.
        pick(66, 93, 98);
        Emu.waitScene(16);
        Emu.choose(79);
        waitPlay();
        assertEquals(3, g.holeNo);
        Course.starsCollected[0][2] = 1;
        cheat();
        Emu.key(Emu.FIRE);
        Emu.waitScene(7);
        assertEquals(3, Upgrades.coins);
        assertEquals(0, Course.starsCollected[0][2]);
        assertFalse(GameCanvas.cleared[0][2]);
        // The 12-shot limit (end screen 108) loses too: after back, the next attempt on the hole
        // starts without the star taken before.
        pick(66, 93, 98);
        Emu.waitScene(16);
        Emu.choose(79);
        waitPlay();
        Course.starsCollected[0][2] = 1;
        g.swing.shotCount = 12;
        GameCanvas.stateId = 108;
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitScene(7);
        pick(66, 93, 98);
        Emu.waitScene(16);
        Emu.choose(79);
        waitPlay();
        shot("star-retry");
        assertEquals(0, Course.starsCollected[0][2]);
    }

    @Test
    void shopBuysWithStarsAndTellsWhenOwnedOrTooFew() throws Exception {
        boot();
        newCampaign(70);
        Upgrades.coins = 16;
        Emu.choose(97);
        Emu.waitScene(11);
        // Ball 3 costs 20: too few stars; the message holds until back, then buying goes on.
        Emu.choose(101);
        Emu.waitFor(2000, () -> g.upgrades.insufficientFunds);
        shot("shop-too-few");
        Emu.key(Emu.FIRE);
        assertEquals(16, Upgrades.coins);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(2000, () -> !g.upgrades.insufficientFunds);
        assertEquals(11, GameCanvas.sceneId);
        Emu.choose(99);
        Emu.waitFor(2000, () -> Upgrades.upgradeLevels[0] == 1);
        assertEquals(5, Upgrades.coins);
        shot("shop-bought");
        Emu.choose(99);
        Emu.waitFor(2000, () -> g.upgrades.alreadyOwned);
        assertEquals(5, Upgrades.coins);
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitFor(2000, () -> !g.upgrades.alreadyOwned);
        Emu.choose(100);
        Emu.waitFor(2000, () -> Upgrades.upgradeLevels[1] == 1);
        assertEquals(0, Upgrades.coins);
        // Back from the shop saves.
        Emu.key(Emu.SOFT_RIGHT);
        Emu.waitScene(7);
        Save save = Save.read();
        assertEquals(0, save.coins);
        assertArrayEquals(new int[]{1, 1, 0, 0, 0, 0}, save.upgrades);
    }
}
