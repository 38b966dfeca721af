package app.golf;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

import z.playw.golf.Mid;

/**
 * A quick hole played by keys through Mid and GameCanvas: main menu -> Quick hole (27), the aim
 * view, club and aim keys, the swing gauge and its timing, the flight, the lie, the green
 * close-up, putting, holing out and the summary; the overview and the pause menu. The random hole
 * is chosen by seeding the game's own generator before select; the shots are keys. The rule tests
 * put the ball where a shot would leave it, or set the wind or the stroke count, through the
 * game's own state, and play the shot that matters by keys.
 */
class PlayHoleTest {

    /** Screenshots go beside the test home in the build dir (surefire sets user.home to build.dir/home). */
    private static final String SCREENS = System.getProperty("user.home") + "/../screens/play-";
    private static GameCanvas g;

    @AfterEach
    void stop(org.junit.jupiter.api.TestInfo info) throws Exception {
        System.out.println(info.getDisplayName() + ": " + state());
        Emu.shot(SCREENS + "last-" + info.getTestMethod().get().getName() + ".png");
        GameCanvas.running = false;
        Emu.waitFor(5000, () -> Emu.canvas() == null);
        Emu.sleep(300);
    }

    // ---------------------------------------------------------------- helpers

    /** The play state, for failure messages. */
    private static String state() {
        return "screenMode " + GameCanvas.screenMode + " scene " + GameCanvas.sceneId + " state " + GameCanvas.stateId
                + " hole " + g.hole.state + "/" + g.hole.phase + " ball " + g.hole.ballX + "," + g.hole.ballY
                + " cup " + g.course.holeX + "," + g.course.holeY + " swing " + g.swing.state + " meter " + g.swing.powerMeter
                + " club " + g.swing.clubNo + " shots " + g.swing.shotCount + " player " + g.player.state;
    }

    /** Emu.waitFor with the play state in the failure message. */
    private static void until(long ms, java.util.function.BooleanSupplier condition) {
        try {
            Emu.waitFor(ms, condition);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ": " + state(), e);
        }
    }

    /** Starts Mid and keys through the intro, the sound question (off) and the splash. */
    private static void boot() throws Exception {
        Emu.start();
        g = Emu.canvas();
        // A new program's static state (an earlier test may have left the game paused).
        Field resume = GameCanvas.class.getDeclaredField("resumeFlag");
        resume.setAccessible(true);
        resume.setBoolean(null, false);
        GameCanvas.offerNext = false;
        HoleController.stage = 0;
        Course.starChallenge = false;
        until(15000, () -> {
            if (GameCanvas.screenMode == 0) {
                Emu.key(Emu.FIRE);
            }
            return GameCanvas.screenMode == 1;
        });
        until(10000, () -> {
            if (GameCanvas.sceneId == 4) {
                Emu.keys(Emu.DOWN, Emu.FIRE);
            } else if (GameCanvas.sceneId == 8) {
                Emu.key(Emu.FIRE);
            }
            return GameCanvas.sceneId == 0;
        });
    }

    /**
     * Main menu -> Quick hole. The random course and hole come from Course.random, so its
     * generator is seeded to give this course and hole (startRandomCourse: course random(3) + 1,
     * hole random(12) + 1 folded into 2..11).
     */
    private static void quickHole(int course, int hole) throws Exception {
        Field f = Course.class.getDeclaredField("RANDOM");
        f.setAccessible(true);
        long seed = 0;
        for (;; seed++) {
            Random r = new Random(seed);
            int c = r.nextInt(3) + 1;
            int h = Math.min(Math.max(r.nextInt(12) + 1, 2), 11);
            if (c == course && h == hole) {
                break;
            }
        }
        ((Random) f.get(null)).setSeed(seed);
        until(5000, () -> GameCanvas.sceneId == 0 && g.currentItems != null && g.currentItems.length > 0 && g.currentItems[0] == 27);
        Emu.key(Emu.FIRE);
        until(15000, () -> GameCanvas.screenMode == 2 && GameCanvas.stateId == 0);
        assertEquals(course, g.courseNo);
        assertEquals(hole, g.holeNo);
        atRest();
    }

    /**
     * Waits until the ball rests and the golfer waits for a key, or the hole has ended; a key cuts
     * the pause after a shot (105) short, as a player may.
     */
    private static void atRest() {
        until(20000, () -> {
            if (GameCanvas.stateId == 105 && GameCanvas.screenMode == 2) {
                Emu.key('0');
            }
            return GameCanvas.stateId == 107 || GameCanvas.stateId == 108 || resting();
        });
    }

    /**
     * The ball rests and the golfer waits for a key in the aim view or the close-up; a ball within
     * 4 px of the cup is not waiting, since its tap-in starts on the next tick.
     */
    private static boolean resting() {
        return GameCanvas.screenMode == 2 && (GameCanvas.stateId == 0 || GameCanvas.stateId == 106) && g.hole.state == -1
                && g.swing.state == 0 && (g.player.state == 1 || g.player.state == 9)
                && !(GameCanvas.stateId == 106 && MathUtil.distance(g.course.ballX, g.course.ballY, g.course.holeX, g.course.holeY) <= 4);
    }

    /**
     * Turns the aim by left (counter-clockwise) and right until baseAngle is the given angle: the
     * key is held for long turns (2 degrees a tick) and tapped for the last degrees.
     */
    private static void aim(int angle) {
        until(15000, () -> {
            int d = ((angle - g.course.baseAngle) % 360 + 360) % 360;
            int left = d <= 180 ? d : 0;
            int right = d > 180 ? 360 - d : 0;
            if (d != 0) {
                int key = left > 0 ? Emu.LEFT : Emu.RIGHT;
                int turn = Math.max(left, right);
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
                Emu.sleep(turn > 8 ? (turn / 2 - 2) * 50 : 60);
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
                Emu.sleep(80);
            }
            return g.course.baseAngle == angle;
        });
    }

    /**
     * One swing by keys: 5 readies it, 5 starts the gauge, 5 stops it at about this fill (of the
     * gauge's width; 0 = where the gauge's aim marker points), and 5 strikes as the falling timing
     * marker passes the line.
     */
    private static void swing(int fill) {
        swing(fill, false);
    }

    /**
     * As swing(fill); a hasty swing strikes as soon as the gauge is stopped, a duff (Swing cuts its
     * power to 8) that spoils a full shot, while on the green any putt that does not roll in the
     * close-up moves the ball its least step, 8 px toward the cup.
     */
    private static void swing(int fill, boolean hasty) {
        Emu.key(Emu.FIRE);
        until(2000, () -> g.swing.state == 2);
        int stop = fill > 0 ? fill : markerFill();
        Emu.key(Emu.FIRE);
        until(2000, () -> g.swing.state == 4);
        until(5000, () -> g.swing.powerMeter >= stop - 3 || g.swing.state != 4);
        until(3000, () -> {
            if (g.swing.state == 4 || g.swing.state == 5) {
                Emu.key(Emu.FIRE);
            }
            return g.swing.state == 6;
        });
        if (!hasty) {
            until(5000, () -> !g.swing.rising);
            until(5000, () -> g.swing.powerMeter <= 3 || g.swing.state != 6);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emu.FIRE);
        until(2000, () -> g.swing.state == 8);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Emu.FIRE);
    }

    /** The fill the gauge's aim marker asks for (Swing.drawPowerBar), once the swing is readied. */
    private static int markerFill() {
        int rate = g.swing.aimRate * 100 / g.course.powerScale;
        return Math.max(12, Math.min(80, 80 * rate / 100));
    }

    /** Puts the ball at rest on this world point, as a landing there leaves it. */
    private static void placeBall(int x, int y) {
        g.course.ballX = g.hole.ballX = x;
        g.course.ballY = g.hole.ballY = y;
        g.course.terrain = g.course.tileAt(x, y);
    }

    private static void shot(String name) throws Exception {
        Emu.sleep(200);
        Emu.shot(SCREENS + name + ".png");
    }

    // ---------------------------------------------------------------- a hole by keys

    /**
     * Course 1 hole 2 (par 3, water across the fairway) from the main menu to the summary and back
     * to the main menu, every shot by keys: the aim keys turn the aim, key 1 changes the club and
     * the aim length follows it, every full shot is played at the power the gauge's marker asks
     * for, the flight is followed, the green opens the close-up, and the ball is putted and tapped in.
     */
    @Test
    void quickHoleIsPlayedToTheSummaryByKeys() throws Exception {
        boot();
        quickHole(1, 2);
        shot("aim");
        assertEquals(0, g.swing.shotCount);
        int toCup = MathUtil.distance(g.course.ballX, g.course.ballY, g.course.holeX, g.course.holeY);
        assertEquals(MathUtil.direction(g.course.ballX, g.course.ballY, g.course.holeX, g.course.holeY), g.course.baseAngle,
                "the aim starts at the cup");

        int angle = g.course.baseAngle;
        Emu.key(Emu.LEFT);
        assertTrue(g.course.baseAngle > angle, "left turns the aim left");
        aim(angle);

        int club = g.swing.clubNo;
        Emu.key('1');
        assertEquals(club + 1, g.swing.clubNo, "key 1 changes the club in the aim view");
        int reach = Swing.adjustedDistances[(5 - g.parRow[0]) * 15 + g.swing.clubNo - 1] * 2;
        assertEquals(Math.min(reach, toCup), g.course.distanceScale, "the aim length follows the club");
        until(10000, () -> {
            if (g.swing.clubNo != club) {
                Emu.key('1');
            }
            return g.swing.clubNo == club;
        });

        boolean reviewed = false;
        boolean closeUp = false;
        int shots = 0;
        while (GameCanvas.stateId != 107 && GameCanvas.stateId != 108) {
            shots = g.swing.shotCount;
            boolean putt = GameCanvas.stateId == 106;
            // Full shots at the marker's power; putts hasty (see swing), the quickest way in.
            swing(0, putt);
            if (!putt) {
                until(10000, () -> GameCanvas.stateId == 103);
                reviewed = true;
                shot("flight");
            }
            atRest();
            if (GameCanvas.stateId == 106 && !closeUp) {
                closeUp = true;
                shot("close-up");
            }
            assertTrue(g.swing.shotCount > shots, "a swing counts a stroke");
            assertTrue(g.swing.shotCount <= 12);
        }
        assertEquals(107, GameCanvas.stateId, "holed before the 12-stroke limit");
        assertTrue(reviewed && closeUp, "flight and close-up seen");
        assertEquals(9, g.course.tileAt(g.hole.ballX, g.hole.ballY), "the ball is in the cup");
        assertEquals(shots + 2, g.swing.shotCount, "the last swing and the tap-in count a stroke each");
        shot("summary");

        Emu.key(Emu.FIRE);
        until(10000, () -> GameCanvas.screenMode == 1 && GameCanvas.sceneId == 0);
    }

    /**
     * The overview (left soft) pans the aim over the hole and select returns; the pause menu
     * (right soft) resumes, shows the help and the scorecard, toggles the sound, leaves after its
     * confirmation (back resumes instead), and exits.
     */
    @Test
    void overviewAndPauseMenu() throws Exception {
        boot();
        quickHole(1, 5);
        Emu.key(Emu.SOFT_LEFT);
        until(2000, () -> GameCanvas.stateId == 102);
        int aimY = g.course.aimY;
        int cameraY = g.course.cameraY;
        Emu.hold(Emu.UP, 400);
        Emu.sleep(100);
        assertTrue(g.course.aimY < aimY && g.course.cameraY < cameraY, "up pans the overview");
        shot("overview");
        Emu.key(Emu.FIRE);
        until(2000, () -> GameCanvas.stateId == 0);

        pause();
        Emu.choose(116);
        until(2000, () -> GameCanvas.screenMode == 2 && GameCanvas.stateId == 0);

        pause();
        Emu.choose(32);
        until(2000, () -> GameCanvas.sceneId == 22);
        Emu.key(Emu.SOFT_RIGHT);
        until(2000, () -> GameCanvas.screenMode == 2 && GameCanvas.stateId == 0);

        pause();
        Emu.choose(119);
        until(2000, () -> GameCanvas.screenMode == 2 && GameCanvas.stateId == 107);
        Emu.key(Emu.FIRE);
        until(2000, () -> GameCanvas.stateId == 0);

        pause();
        boolean sound = Mid.soundOn;
        Emu.choose(sound ? 120 : 121);
        until(2000, () -> Mid.soundOn != sound);
        assertEquals(18, GameCanvas.sceneId, "the pause menu stays open");

        Emu.choose(117);
        until(2000, () -> GameCanvas.sceneId == 19);
        Emu.key(Emu.SOFT_RIGHT);
        until(2000, () -> GameCanvas.screenMode == 2 && GameCanvas.stateId == 0);
        pause();
        Emu.choose(117);
        until(2000, () -> GameCanvas.sceneId == 19);
        Emu.choose(187);
        until(10000, () -> GameCanvas.screenMode == 1 && GameCanvas.sceneId == 0);

        quickHole(1, 5);
        pause();
        Emu.choose(34);
        until(2000, () -> GameCanvas.sceneId == 14);
        Emu.choose(110);
        until(5000, () -> Emu.canvas() == null);
    }

    private static void pause() {
        atRest();
        Emu.key(Emu.SOFT_RIGHT);
        until(2000, () -> GameCanvas.screenMode == 1 && GameCanvas.sceneId == 18);
    }

    // ---------------------------------------------------------------- the rules play rests on

    @Nested
    class Rules {

        /**
         * A ball that comes to rest in a bunker is played with the sand wedge at the bunker's
         * shorter reach, whatever club the distance would pick, and its gauge fills faster; the
         * lie is read where the ball lies, not at the tee.
         */
        @Test
        void aBunkerLieHandsTheSandWedgeToTheNextShot() throws Exception {
            boot();
            quickHole(1, 5);
            // Fairway 40..88 px short of the fairway bunker (rows 22..24, columns 13..15).
            placeBall(232, 440);
            assertEquals(0, g.course.terrain);
            aim(90);
            until(10000, () -> {
                if (g.swing.clubNo != 12) {
                    Emu.key('1');
                }
                return g.swing.clubNo == 12;
            });
            swing(21);
            atRest();
            assertEquals(0, GameCanvas.stateId);
            assertEquals(4, g.course.tileAt(g.course.ballX, g.course.ballY), "the ball rests in the bunker");
            assertEquals(1, g.swing.shotCount);
            assertEquals(4, g.course.terrain);
            assertEquals(13, g.swing.clubNo, "the sand wedge");
            assertEquals(70, g.course.powerScale);
            int toCup = MathUtil.distance(g.course.ballX, g.course.ballY, g.course.holeX, g.course.holeY);
            int reach = Swing.adjustedDistances[(5 - g.parRow[0]) * 15 + 12] * 2 * 70 / 100;
            assertEquals(Math.min(reach, toCup), g.course.distanceScale, "the aim is the wedge's reach from the sand");
            shot("bunker");

            // From the sand the gauge fills 5 a tick (3 from the tee and the fairway), up to its
            // width of 80.
            Emu.key(Emu.FIRE);
            until(2000, () -> g.swing.state == 2);
            Emu.key(Emu.FIRE);
            int[] last = {0};
            java.util.Set<Integer> steps = new java.util.TreeSet<>();
            until(5000, () -> {
                int m = g.swing.powerMeter;
                if (g.swing.state == 4 && m > last[0] && m < 75) {
                    if (last[0] >= 8) {
                        steps.add(m - last[0]);
                    }
                    last[0] = m;
                }
                return g.swing.state != 4 && last[0] > 0;
            });
            assertEquals(5, (int) steps.iterator().next(), "gauge steps " + steps);
            for (int step : steps) {
                assertEquals(0, step % 5, "gauge steps " + steps);
            }
        }

        /**
         * On the green a putt rolls up the close-up on the cup's column as far as its strength: one
         * struck at the gauge's marker drops without the tap-in, for one stroke, and a much harder
         * one does not drop.
         */
        @Test
        void aPuttOfTheCupsStrengthDropsAndAHarderOneDoesNot() throws Exception {
            boot();
            quickHole(1, 2);
            // Fairway 78 px short of the cup (216, 72) and in line with it: a pitching wedge at a
            // sixth of the gauge lands on the front of the green, 20..45 px from the cup.
            placeBall(216, 150);
            aim(90);
            until(10000, () -> {
                if (g.swing.clubNo != 12) {
                    Emu.key('1');
                }
                return g.swing.clubNo == 12;
            });
            swing(14);
            atRest();
            assertEquals(106, GameCanvas.stateId, "the close-up opens on the green");
            assertEquals(14, g.swing.clubNo, "the putter");
            shot("green");

            // The full gauge from there runs past the cup.
            assertTrue(MathUtil.distance(g.course.ballX, g.course.ballY, g.course.holeX, g.course.holeY) >= 20);
            assertFalse(putt(80) || GameCanvas.stateId == 107, "a much harder putt drops");
            // 8 px straight below the cup, struck at the gauge's marker.
            placeBall(g.course.holeX, g.course.holeY + 8);
            g.swing.resetHole();
            g.course.resetView();
            int strokes = g.swing.shotCount;
            boolean tapIn = putt(0);
            assertEquals(107, GameCanvas.stateId, "the putt drops");
            assertFalse(tapIn, "holed without the tap-in");
            assertEquals(9, g.course.tileAt(g.hole.ballX, g.hole.ballY), "the ball is in the cup");
            assertEquals(strokes + 1, g.swing.shotCount, "one stroke for the putt");
            shot("holed");
        }

        /**
         * One putt at this fill (0: the marker's), rolling up the cup's column, to the summary or
         * the next rest; whether the tap-in started.
         */
        private boolean putt(int fill) {
            boolean[] tapIn = {false};
            swing(fill);
            until(5000, () -> g.hole.state == 7);
            until(20000, () -> {
                tapIn[0] |= g.hole.state == 9;
                assertTrue(g.hole.state != 7 || g.hole.phase != 0 || g.hole.screenX == 120, "the putt drifts off the cup's column");
                return GameCanvas.stateId == 107 || resting();
            });
            return tapIn[0];
        }

        /**
         * The wind bends the flight: a wind blowing to the left (strength 7, 90 degrees
         * counter-clockwise from up, drawn as a left arrow) carries a drive to the left of its
         * line. Water and out of bounds each cost the stroke and a penalty stroke, and the ball
         * goes back where it was hit from.
         */
        @Test
        void theWindBendsTheFlightAndWaterOrOutOfBoundsCostAPenaltyStroke() throws Exception {
            boot();
            quickHole(1, 6);
            int teeX = g.course.teeX;
            int teeY = g.course.teeY;
            Background.windDirection = 7;
            g.background.windGust = 35;
            // The driver's full carry from the tee (about 480..500 px) ends in the water across the
            // fairway (rows 22..24); 91 degrees is just left of straight up (the line's x falls by
            // 0.01745 px a px of height).
            aim(91);
            shot("wind");
            swing(80);
            int[] bend = {-99};
            until(10000, () -> {
                if (GameCanvas.stateId == 103) {
                    int lineX = teeX - (teeY - g.hole.ballY) * 1745 / 100000;
                    bend[0] = Math.max(bend[0], lineX - g.hole.ballX);
                }
                return GameCanvas.stateId == 105;
            });
            assertTrue(bend[0] >= 8, "the flight passes " + bend[0] + " px left of its line");
            assertEquals(8, g.hole.state, "the hazard ends the flight");
            shot("water");
            atRest();
            assertEquals(2, g.swing.shotCount);
            assertEquals(teeX, g.course.ballX);
            assertEquals(teeY, g.course.ballY);

            // Straight right from the tee: the out-of-bounds edge is 150 px away.
            aim(0);
            swing(30);
            until(10000, () -> GameCanvas.stateId == 105);
            assertEquals(8, g.hole.state);
            atRest();
            assertEquals(4, g.swing.shotCount);
            assertEquals(teeX, g.course.ballX);
            assertEquals(teeY, g.course.ballY);
            assertEquals(0, GameCanvas.stateId);
        }

        /**
         * The 12th stroke that does not hole the ball ends the hole on the end screen (108), and
         * select plays the hole again from the tee with no strokes.
         */
        @Test
        void twelveStrokesWithoutHolingEndTheHoleAndSelectRetriesIt() throws Exception {
            boot();
            quickHole(1, 6);
            g.swing.shotCount = 10;
            aim(0);
            swing(30);
            until(15000, () -> GameCanvas.stateId == 108);
            assertEquals(12, g.swing.shotCount);
            shot("limit");
            Emu.key(Emu.FIRE);
            until(5000, () -> GameCanvas.stateId == 0);
            atRest();
            assertEquals(0, g.swing.shotCount);
            assertEquals(1, g.courseNo);
            assertEquals(6, g.holeNo);
            assertEquals(g.course.teeX, g.course.ballX);
            assertEquals(g.course.teeY, g.course.ballY);
        }
    }
}
