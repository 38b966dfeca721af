/*
 * Moves and draws the golf ball for one hole in whichever view GameCanvas.stateId selects. In view
 * 0 it plays a precomputed aim arc from shotDistance, in view 103 it walks the course-space trail
 * that applyWind builds, and in view 106 it runs close-up roll and cup animations. update()
 * advances one frame and draw() renders it, and both are driven by the shared fields state, phase,
 * mode, step and index. A shot starts when game.player.ballStruck is seen while state is -1.
 * finishShot settles each landing into a bounce, a stop or a return to lastBall.
 */
package app.golf;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class HoleController {
    /**
     * Created by load() and used by the draw methods, so load must run before the first draw;
     * release() drops both references.
     */
    public Sprite sprite, effectSprite;
    public final void release() {
        sprite = effectSprite = null;
    }
    /**
     * The main sprite comes from the given path. Its pieceFlags and the effect sprite used by
     * drawTerrainEffect come from fixed resource names, all read through the ResourceLoader
     * singleton.
     */
    public final void load(String path) {
        this.sprite = new Sprite(ResourceLoader.getInstance().loadBytes(path), -1, true);
        this.sprite.pieceFlags = ResourceLoader.getInstance().loadBytes("HOLE.aejsprTrans");
        this.effectSprite = new Sprite(ResourceLoader.getInstance().loadBytes("effects.aej"), -1, true);
    }
    private GameCanvas game;
    private int rayAngle;
    /**
     * Rasterised 3-px side edges of the landing streak, rebuilt on every terrain-3 call of
     * drawTerrainEffect: oppositeEdge is the +90° side and trailEdge the -90° side.
     */
    private short[][] trailEdge;
    private short[][] oppositeEdge;
    /**
     * Scratch length shared by drawTerrainEffect (streak length) and drawAimGuide (ray length).
     * Each overwrites it, and the terrain-3 branch reads its previous value when force is 10 or
     * less.
     */
    private int rayLength;
    /**
     * Static, so it holds across holes and instances. drawAimGuide picks its guide style from
     * values 1 to 6, walkTrail's near-hole early return and updateMode's switch to phase 4 happen
     * only on 3, and 6 turns off every wind adjustment.
     */
    public static int stage = 0;
    /**
     * Ray lengths for the stage-5 guide: the row is animFrame % 3 and the column is the ray
     * (0..2), so the three lengths change on each drawn frame.
     */
    public final int[][] bandLengths = {{24, 50, 30}, {20, 40, 26}, {16, 32, 20}};
    /**
     * Ray lengths for the stage-2 guide: the row is animFrame % 3, with one column for each of the
     * 7 rays.
     */
    public final int[][] altitudeLengths = {{12, 28, 40, 64, 56, 32, 22}, {10, 27, 36, 50, 44, 30, 20}, {8, 18, 28, 44, 36, 26, 14}};
    /**
     * Ray lengths for the stage-1 guide: the row is animFrame % 4 and the column is 2 - |2 - ray|.
     * Rays 0..4 therefore read columns 0,1,2,1,0 and the centre ray is longest, e.g.
     * 20,30,44,30,20 for row 0.
     */
    public final int[][] clubLengths = {{20, 30, 44}, {16, 24, 32}, {14, 20, 28}, {16, 24, 32}};
    private short[][] rayPixels;
    /**
     * Ball position in course coordinates; tileAt, MathUtil.project and toScreenX/toScreenY all
     * take it in that space.
     */
    public int ballX;
    public int ballY;
    /**
     * Ball position in the aim and close-up views, in screen pixels; 120,277 is the start point
     * that reset and resetForNextHole restore.
     */
    public int screenX;
    public int screenY;
    /**
     * Course-space points of the current flight, trailLength long, filled by applyWind and walked
     * by walkTrail. simulateRoll reuses the same array for screen-space roll points, so a roll
     * overwrites the flight points.
     */
    public short[][] trail = new short[800][2];
    public short trailLength = 0;
    /**
     * Scratch path table shared by every animation. buildArcPoints, stepShotPattern,
     * planCurvedShot, planLeftShot and planRightShot each refill it in their setup step, and
     * pointCount or step records how many rows are live.
     */
    private short[][] shotDistance = new short[130][2];
    /**
     * Screen line from the ball to the cup, replaced by drawCurve when timer reaches warmupTicks;
     * animateCurve uses its length to find the halfway and end points.
     */
    private short[][] shotCache = new short[100][2];
    private short pointCount = 0;
    /**
     * General frame counters that each phase reuses with its own meaning. step is a pause
     * countdown, a count of rows left or a frame count; index is the current row in trail,
     * shotDistance or shotCache.
     */
    private int step;
    private int index;
    /**
     * Ball position before the current shot; finishShot sends the ball back here after a long stay
     * on terrain 5 or 8.
     */
    public int[] lastBall = new int[2];
    /**
     * Landing point in course coordinates for the current flight or bounce.
     */
    public int[] target = new int[2];
    /**
     * End point of the aim-view arc in screen pixels, or the cup's screen point while state is 9.
     */
    public int[] aimPoint = new int[2];
    /**
     * Height of the aim-view arc chosen in update: 30, 90, 120 or 180. drawTrajectory uses the
     * span tables only at 90 or more, and drawFlight draws the raised arc only above 30.
     */
    public int power = 0;
    private Random random = new Random();
    /**
     * Streak colours, indexed 0..2 by drawTerrainEffect and passed as packed RGB ints to
     * Graphics.setColor.
     */
    private int[] colors = new int[]{8235973, 9091272, 9946581};
    /**
     * Cycles 0, 1, 2 in drawBallAt and is cleared by resetForNextHole.
     */
    private int frameTick = 0;
    /**
     * Shot state. Values set here: -1 waiting for ballStruck, 1 aim arc playing, 2 finished, 7
     * close-up phases (see phase), 8 after a return from terrain 5 or 8, 9 after enterPutting, and
     * 11 when walkTrail stops the ball.
     */
    public int state;
    /**
     * -1, 0 or 1 from the sign of the last slope met in simulateRoll; it picks mode 3 or 5 when
     * the roll reaches the cup.
     */
    public int spinTrend;
    /**
     * force / 2 from startPowerShot; simulateRoll subtracts rollDistanceAt(screenY) from it to get
     * aimError.
     */
    private int halfPower;
    /**
     * halfPower minus rollDistanceAt at the cup row. A value of 3 or more blocks the mode-7 drop,
     * and in planCurvedShot larger values leave the ball farther from the hole.
     */
    public int aimError;
    /**
     * Sub-step of state 7: 0 runs simulateRoll, 2 runs updateSubMode and 4 runs animateCurve.
     */
    public int phase;
    /**
     * Asks the next handler call to run its setup branch (build a path table, pick offsets) before
     * any per-frame steps; drawCloseUp draws nothing while it is set.
     */
    public boolean needsSetup = false;
    /**
     * Shot strength from swing.computeDistance, reduced in update and again by finishShot at each
     * bounce; walkTrail stops bouncing once it is below 2.
     */
    private int force;
    /**
     * Direction in degrees used by MathUtil.project and by the aim guides, which point their rays
     * along aimAngle + 180.
     */
    private int aimAngle;
    /**
     * Frames drawn on terrain 3, 4, 5 or 8. It is not cleared between bounces, only when
     * finishShot sends the ball back.
     */
    private int effectFrames;
    /**
     * Advanced once per drawn guide frame; the guide styles take it modulo 2, 3, 4 or 5 to cycle
     * their patterns.
     */
    private int animFrame;
    /**
     * Height above row 277 of the aim-view ball at each arc point, indexed by index. lowArcSpans
     * serves power 90 and highArcSpans serves 120 and 180; the 23 entries match the 23 rows
     * buildArcPoints writes for height 180.
     */
    public int[] lowArcSpans = new int[]{3, 8, 12, 16, 21, 28, 37, 47, 58, 69, 77, 81, 85, 88, 89, 90, 91, 92, 93, 94, 95, 96, 96};
    public int[] highArcSpans = new int[]{5, 8, 12, 16, 21, 28, 37, 47, 58, 69, 81, 89, 99, 107, 112, 118, 136, 156, 157, 158, 159, 162, 165};
    /**
     * Top-left of the 120x72 close-up panel. offsetX/offsetY place the ball inside it, and
     * swingX/swingY hold a path origin or the row of a second sprite.
     */
    private int panelX;
    private int panelY;
    private int offsetX;
    private int offsetY;
    /**
     * Toggled between 0 and 1 on each playback frame by the plan methods; stepDrop sets flipB to
     * 2.
     */
    private int flipA;
    private int flipB;
    /**
     * Close-up sub-mode for phase 2: 0 planCurvedShot, 3 planRightShot, 5 planLeftShot, 7
     * stepDrop, and -1 once the drop is over.
     */
    private int mode;
    private int swingX;
    private int swingY;
    /**
     * Flights and bounces walked so far on this hole. drawFlight uses lift 1 while it is 1 and
     * draws no arc while it is 2.
     */
    public int shots = 0;
    /**
     * Roll vector from simulateRoll. sinValue is the scaled x step per frame and speed is the
     * scaled y step, which shrinks each step.
     */
    public int sinValue;
    public int speed;
    /**
     * Unit (dx, dy) moves that planCurvedShot reads forward, then mirrored in x, then negated, to
     * trace its loop.
     */
    public int[][] shotOffsets = new int[15][2];
    /**
     * Frames before animateCurve starts moving; static, so all instances share it.
     */
    public static int warmupTicks = 16;
    /**
     * Frame count for phase 4, compared with warmupTicks by animateCurve and drawCurve.
     */
    public int timer = 0;
    /**
     * screenX from the previous drawTrajectory call, used as the far end of each trail segment.
     */
    public int lastX = 120;
    /**
     * Tile-8 point found by the last findWaterNear call that returned true.
     */
    public int hitX;
    public int hitY;

    /**
     * game is stored first because reset() reads game.course for the tee position, so the course
     * must exist before construction.
     */
    public HoleController(GameCanvas game) {
        this.game = game;
        this.reset();
    }

    /**
     * Moves the ball one frame along trail[] while the course view is showing (stateId 103).
     * When the last trail point is reached, the shot is settled: it may be holed, bounce again, or
     * stop.
     */
    private void walkTrail() {
        // The position comes from the current step before it advances, so each frame shows the
        // point reached on the previous frame.
        this.ballX = this.trail[this.step][0];
        this.ballY = this.trail[this.step][1];
        int terrain = this.game.course.tileAt(this.ballX, this.ballY);
        // Longer trails skip more points per frame, so long flights don't take many more frames.
        // Trails of 30 points or fewer move 2 per frame, 200 points move 8 (25 frames), and over
        // 450 move 13.
        int mult = 2;
        if (this.trailLength > 450) {
            mult = 13;
        } else if (this.trailLength > 360) {
            mult = 12;
        } else if (this.trailLength > 300) {
            mult = 11;
        } else if (this.trailLength > 250) {
            mult = 10;
        } else if (this.trailLength > 230) {
            mult = 9;
        } else if (this.trailLength > 190) {
            mult = 8;
        } else if (this.trailLength > 150) {
            mult = 7;
        } else if (this.trailLength > 90) {
            mult = 6;
        } else if (this.trailLength > 30) {
            mult = 4;
        }

        // Clamps at the last point and reloads the ball and tile from it, so settlement uses the
        // end of the trail rather than the point read above.
        if (this.step + mult < this.trailLength - 1) {
            this.step += mult;
        } else {
            this.step = this.trailLength - 1;
            this.ballX = this.trail[this.step][0];
            this.ballY = this.trail[this.step][1];
            terrain = this.game.course.tileAt(this.ballX, this.ballY);
        }

        // The trail is finished; settle the landing.
        if (this.step >= this.trailLength - 1) {
            int d = MathUtil.distance(this.ballX, this.ballY, this.game.course.holeX, this.game.course.holeY);
            // Ending within 15 units of the hole only counts on stage 3. It raises
            // game.skipAnim and skips the shot count.
            if (d < 15 && stage == 3) {
                this.game.skipAnim = true;
                return;
            }

            // Tile 9 at the end point shifts the ball 5 units in y before settling.
            if (terrain == 9) {
                this.ballY += 5;
            }

            // ballReset skips bounce handling: the shot ends where the trail ended and counts
            // once.
            if (this.game.ballReset) {
                this.state = 11;
                this.shots++;
                return;
            }

            // finishShot cuts force by terrain and points target at the next bounce. Below 2 the
            // ball stops on target. Otherwise a new trail is built to the bounce point and walking
            // restarts from step 0, so the same view shows each bounce.
            this.finishShot();
            if (this.force < 2) {
                this.state = 11;
                this.shots++;
                this.ballX = this.target[0];
                this.ballY = this.target[1];
            } else {
                // A bounce that lands within 4 units of tile 8 is pulled onto that tile.
                if (this.findWaterNear(this.target[0], this.target[1])) {
                    this.target[0] = this.hitX;
                    this.target[1] = this.hitY;
                }

                this.applyWind();
                ++this.shots;
                this.step = 0;
            }
        }
    }

    /**
     * Used by the constructor: tee position, aim-view start point, counters cleared, and state -1
     * so the next ballStruck starts a shot.
     */
    public final void reset() {
        this.ballX = this.game.course.teeX;
        this.ballY = this.game.course.teeY;
        this.screenX = 120;
        this.screenY = 277;
        this.step = 0;
        this.index = 0;
        this.phase = 0;
        this.state = -1;
    }

    /**
     * One frame of logic. stateId 103 walks the trail, 106 runs the close-up state machine, 102
     * holds still, and 0 plays or starts the aim-view arc; other view ids do nothing.
     */
    public final void update() {
        if (GameCanvas.stateId != 0) {
            if (GameCanvas.stateId == 103) {
                this.walkTrail();
                return;
            }

            if (GameCanvas.stateId == 102) {
                return;
            }

            if (GameCanvas.stateId == 106) {
                this.updateByState();
            }
        } else {
            // State 1 shows one arc point per frame, and the last point (pointCount - 1) switches
            // to state 2. Arcs higher than 30 set course.aimHidden once past point 3.
            if (this.state == 1) {
                this.screenX = this.shotDistance[this.index][0];
                this.screenY = this.shotDistance[this.index][1];
                if (this.index >= this.pointCount - 1) {
                    this.state = 2;
                } else {
                    ++this.index;
                    if (this.power > 30 && this.index > 3) {
                        this.game.course.aimHidden = true;
                    }
                }

                return;
            }

            // A stroke has been made. Force, direction, landing point, trail and aim-view arc are
            // all worked out in this one frame.
            if (this.state == -1 && this.game.player.ballStruck) {
                this.state = 1;
                this.force = this.game.swing.computeDistance();
                // Base direction plus roll bonus, brought into 0..359 with a single add or
                // subtract of 360.
                this.aimAngle = this.game.course.baseAngle;
                this.aimAngle += this.game.swing.getRollBonus();
                if (this.aimAngle >= 360) {
                    this.aimAngle -= 360;
                }

                if (this.aimAngle < 0) {
                    this.aimAngle += 360;
                }

                // At powerLevel 2 or more, a random 1..5 is taken off force.
                if (this.game.swing.powerLevel >= 2 & this.force > 0) {
                    this.force -= Math.abs(this.random.nextInt()) % 5 + 1;
                }

                // Long shots lose more. Tens of 21..39 keep 90%, e.g. 250 becomes 225; tens above
                // 40 lose a flat 40, e.g. 450 becomes 410. Tens of exactly 20 or 40 (200..209,
                // 400..409) and anything under 200 stay as they are.
                int tens = this.force / 10;
                if (tens > 20 && tens < 40) {
                    this.force = this.force * 9 / 10;
                } else if (tens > 40) {
                    this.force = this.force - 40;
                }

                // Start point is saved before projecting, for finishShot to return to.
                this.lastBall[0] = this.ballX;
                this.lastBall[1] = this.ballY;
                this.target = MathUtil.project(this.ballX, this.ballY, this.aimAngle, this.force);
                int windAngle = Background.getWindAngle();
                int windStrength = this.game.background.windGust;
                // Wind moves only shots over 200, with a positive wind angle, outside stage 6. The
                // trig helpers are scaled by 10000, and adding 5000 rounds the division. In the
                // plain case, wind angle 90 with gust 12 gives x += 0 and y -= 12.
                if (stage != 6 && windAngle > 0 && this.force > 200) {
                    // Aims off the 45° grid and not along the wind take the mixed formula, scaling
                    // a rounded aim component by the wind's cos and sin relative to the aim.
                    // Multiples of 45°, or aiming along the wind, take the plain wind vector.
                    if (this.aimAngle % 45 != 0 && this.aimAngle != windAngle) {
                        this.target[0] += (MathUtil.sinScaled(90 - this.aimAngle) + 5000) / 10000 * (MathUtil.cosScaled(this.aimAngle - windAngle) * windStrength + 5000) / 10000;
                        this.target[1] -= (MathUtil.cosScaled(90 - this.aimAngle) + 5000) / 10000 * (MathUtil.sinScaled(this.aimAngle - windAngle) * windStrength + 5000) / 10000;
                    } else {
                        this.target[0] += (MathUtil.cosScaled(windAngle) * windStrength + 5000) / 10000;
                        this.target[1] -= (MathUtil.sinScaled(windAngle) * windStrength + 5000) / 10000;
                    }
                }

                // Extra jitter at powerLevel 2 or more: x moves by -1..1 and y by 0..1.
                if (this.game.swing.powerLevel >= 2 & this.force > 0) {
                    this.target[0] += this.random.nextInt() % 2;
                    this.target[1] += Math.abs(this.random.nextInt()) % 2;
                }

                // ballReset replaces the computed landing point with the course's fixed point.
                if (this.game.ballReset) {
                    this.target[0] = this.game.course.fixedX;
                    this.target[1] = this.game.course.fixedY;
                }

                // The arc height comes from a fresh, unreduced computeDistance: over 400 gives
                // 180, over 180 gives 120, under 30 gives 30, else 90. E.g. 250 gives power 120
                // and an end row of 277 - 120 = 157 from the start point.
                this.aimPoint[0] = this.screenX + this.game.swing.getRollBonus();
                int shotPower = this.game.swing.computeDistance();
                if (shotPower > 400) {
                    this.aimPoint[1] = this.screenY - 180;
                    this.power = 180;
                } else if (shotPower > 180) {
                    this.aimPoint[1] = this.screenY - 120;
                    this.power = 120;
                } else if (shotPower < 30) {
                    this.aimPoint[1] = this.screenY - 30;
                    this.power = 30;
                } else {
                    this.aimPoint[1] = this.screenY - 90;
                    this.power = 90;
                }

                if (this.findWaterNear(this.target[0], this.target[1])) {
                    this.target[0] = this.hitX;
                    this.target[1] = this.hitY;
                }

                // The course trail is built now, before the arc plays, so view 103 can walk it
                // later.
                this.applyWind();
                if (this.power != 0) {
                    // buildArcPoints fills the shotDistance rows and pointCount for the chosen
                    // height.
                    this.buildArcPoints(this.screenX, this.screenY, this.aimPoint[0], this.power);
                } else {
                    this.pointCount = 1;
                    this.shotDistance[0][0] = (short) this.screenX;
                    this.shotDistance[0][1] = (short) this.screenY;
                }

                // Both counters start at 0, so the arc plays from its first row and the trail from
                // its first point.
                this.step = 0;
                this.index = 0;
            }
        }

    }

    /**
     * State-9 animation from enterPutting. Setup fills 22 fixed rows. After that, each call either
     * counts a wait down or, at step 0, applies the next row as offsetY = 72 - column 0 and swingY
     * = 72 - column 1. Rows 0, 4, 14 and 21 are followed by waits of 15, 5, 1 and 65 frames; after
     * row 21 the ball goes to target and state becomes 2.
     */
    private void stepShotPattern() {
        if (this.needsSetup) {
            this.needsSetup = false;
            this.pointCount = 22;
            this.shotDistance[0][0] = 18;
            this.shotDistance[0][1] = 3;
            this.shotDistance[1][0] = 18;
            this.shotDistance[1][1] = 3;
            this.shotDistance[2][0] = 18;
            this.shotDistance[2][1] = 2;
            this.shotDistance[3][0] = 18;
            this.shotDistance[3][1] = 2;
            this.shotDistance[4][0] = 18;
            this.shotDistance[4][1] = 1;
            this.shotDistance[5][0] = 18;
            this.shotDistance[5][1] = 2;
            this.shotDistance[6][0] = 18;
            this.shotDistance[6][1] = 3;
            this.shotDistance[7][0] = 21;
            this.shotDistance[7][1] = 6;
            this.shotDistance[8][0] = 25;
            this.shotDistance[8][1] = 9;
            this.shotDistance[9][0] = 30;
            this.shotDistance[9][1] = 9;
            this.shotDistance[10][0] = 35;
            this.shotDistance[10][1] = 10;
            this.shotDistance[11][0] = 38;
            this.shotDistance[11][1] = 10;
            this.shotDistance[12][0] = 39;
            this.shotDistance[12][1] = 10;
            this.shotDistance[13][0] = 40;
            this.shotDistance[13][1] = 8;
            this.shotDistance[14][0] = 42;
            this.shotDistance[14][1] = 7;
            this.shotDistance[15][0] = 42;
            this.shotDistance[15][1] = 7;
            this.shotDistance[16][0] = 40;
            this.shotDistance[16][1] = 6;
            this.shotDistance[17][0] = 37;
            this.shotDistance[17][1] = 6;
            this.shotDistance[18][0] = 34;
            this.shotDistance[18][1] = 5;
            this.shotDistance[19][0] = 99;
            this.shotDistance[19][1] = 5;
            this.shotDistance[20][0] = 99;
            this.shotDistance[20][1] = 5;
            this.shotDistance[21][0] = 99;
            this.shotDistance[21][1] = 5;
            this.index = 0;
            this.step = 0;
            // offsetX stays 60 for the whole pattern, and swingX is 40.
            this.offsetX = 60;
            this.swingX = 40;
        } else if (this.step == 0) {
            // A wait is set in the same call that applies its row, so each listed row stays up for
            // its wait plus one frame.
            if (this.index == 0) {
                this.step = 15;
            } else if (this.index == 4) {
                this.step = 5;
            } else if (this.index == 14) {
                this.step = 1;
            } else if (this.index == 21) {
                this.step = 65;
            } else if (this.index > 21) {
                this.screenX = this.aimPoint[0];
                this.screenY = this.aimPoint[1];
                this.state = 2;
                this.ballX = this.target[0];
                this.ballY = this.target[1];
                return;
            }

            // Row 7 (21, 6), for example, gives offsetY 51 and swingY 66.
            this.offsetY = 72 - this.shotDistance[this.index][0];
            this.swingY = 72 - this.shotDistance[this.index][1];
            ++this.index;
        } else if (this.step > 0) {
            --this.step;
        }

    }

    /**
     * Phase 0 of state 7. Setup simulates the whole roll into trail[] as screen points. Later
     * calls play it one point per frame and hand over to startApproach if the ball passes close to
     * the cup; at the end they project where the ball stops on the course.
     */
    private void simulateRoll() {
        if (this.needsSetup) {
            // Step budget for the simulation: GameSettings.puttRollFrames(force) less 31.
            int limit = GameSettings.puttRollFrames(this.force);
            limit -= 31;
            this.needsSetup = false;
            // Direction from the fixed point 120,289 toward the cup's screen point; its scaled
            // sine becomes the per-step x move.
            int angle = MathUtil.angleTo(120, 289, this.game.course.originX + this.game.course.cupScreenX, this.game.course.originY + this.game.course.cupScreenY);
            this.sinValue = MathUtil.sinScaled(angle);
            // Speed is held ×10000: the scaled sine over the scaled tangent. 0° and 90° are
            // handled directly, because 90° has no finite tangent and 0° would divide by a zero
            // tangent.
            if (angle == 0) {
                this.speed = 10000;
            } else if (angle == 90) {
                this.speed = 0;
            } else {
                this.speed = this.sinValue * 10000 / MathUtil.tanScaled(angle);
            }

            // Stronger putts start faster: over 40 is ×2.5, over 30 is ×2, else ×1.5; e.g. speed
            // 4000 at force 35 becomes 8000.
            if (this.force > 40) {
                this.speed = this.speed * 5 / 2;
            } else if (this.force > 30) {
                this.speed *= 2;
            } else {
                this.speed = this.speed * 3 / 2;
            }

            this.pointCount = 0;
            this.index = 0;
            // Position is held ×10000 so small per-step moves accumulate before being cut to
            // pixels.
            long posX = this.screenX * 10000;
            long posY = this.screenY * 10000;
            int drift = 0;

            try {
                while(this.pointCount < limit) {
                    this.pointCount++;
                    if (this.speed > 0) {
                        // Each step loses speed by the y stored in this trail slot: 110 above 170,
                        // 90 above 120, 80 above 70, otherwise 70, floored at 0.
                        this.speed -= this.trail[this.index][1] > 170 ? 110 : (this.trail[this.index][1] > 120 ? 90 : (this.trail[this.index][1] > 70 ? 80 : 70));
                        // Slow rolls (speed under 1000) or rows above 53 drop any slope drift.
                        if (this.speed < 1000 || this.trail[this.index][1] < 53) {
                            drift = 0;
                        }

                        if (this.speed < 0) {
                            this.speed = 0;
                        }
                    }
                    // Each unit of drift adds 100 scaled units (a hundredth of a pixel) to x per
                    // step; y moves up by speed.
                    posX += this.sinValue + drift * 10000 / 100;
                    posY -= this.speed;
                    this.trail[this.index][0] = (short)((int)posX / 10000);
                    this.trail[this.index][1] = (short)((int)posY / 10000);
                    // x is kept within 0..240.
                    if (this.trail[this.index][0] < 0) {
                        this.trail[this.index][0] = 0;
                    } else if (this.trail[this.index][0] > 240) {
                        this.trail[this.index][0] = 240;
                    }

                    // Passing above row 53 sets pointCount to the budget, which ends the loop
                    // after this point.
                    if (this.trail[this.index][1] < 53) {
                        this.pointCount = (short)limit;
                    }

                    // The slope is this grid cell's height minus the height of the cell to its
                    // right, in a 16-column grid; the last column or an out-of-range row leaves it
                    // 0. A negative slope lowers drift and sets spinTrend -1, a positive one
                    // raises drift and sets 1, and flat sets 0.
                    int terrainIndex = this.game.course.cellIndex(this.trail[this.index][0], this.trail[this.index][1]);
                    int col = terrainIndex % 16;
                    int row = terrainIndex / 16;
                    int slope = 0;
                    try {
                        if (col + 1 < 16) {
                            slope = this.game.course.heights[row][col] - this.game.course.heights[row][col + 1];
                        }
                    } catch (Exception arrEx) {
                    }

                    if (slope < 0) {
                        this.spinTrend = -1;
                        --drift;
                    } else if (slope > 0) {
                        this.spinTrend = 1;
                        ++drift;
                    } else {
                        this.spinTrend = 0;
                    }

                    this.index++;
                }
            } catch (Exception ex) {
            }

            // An exception in the loop ends it early with the points written so far. pointCount
            // becomes index - 1, and playback pre-increments, so it shows slots 1 to pointCount.
            this.pointCount = (short)(this.index - 1);
            this.index = 0;
        } else if (this.index < this.pointCount) {
            ++this.index;
            this.screenX = this.trail[this.index][0];
            this.screenY = this.trail[this.index][1];
            if (Math.abs(this.screenX + 4 - this.game.course.cupScreenX) < 10 && Math.abs(this.screenY - 5 - this.game.course.cupScreenY) < 5) {
                this.aimError = this.halfPower - rollDistanceAt(this.screenY);
                this.startApproach();
                if (Math.abs(this.screenX - 120) < 1) {
                    this.mode = 0;
                } else if (this.spinTrend < 0) {
                    this.mode = 3;
                } else if (this.spinTrend > 0) {
                    this.mode = 5;
                } else {
                    this.mode = 0;
                }

                if (this.aimError > 2) {
                    this.mode = 0;
                }

                // Cleared before the plan method runs; planLeftShot and planRightShot set fresh
                // values in their setup.
                this.swingY = 0;
                this.swingX = 0;
            }
        } else {
            // The roll ended without reaching the cup. The ball is projected
            // rollDistanceAt(screenY) + 6 units along baseAngle plus angleAdjust, e.g. screenY 250
            // gives 11 units.
            this.index = 0;
            this.state = 2;
            this.aimAngle = this.game.course.baseAngle + angleAdjust(this.screenY, this.screenX - 120);
            this.target = MathUtil.project(this.ballX, this.ballY, this.aimAngle, rollDistanceAt(this.screenY) + 6);
            this.lastBall[0] = this.ballX;
            this.lastBall[1] = this.ballY;
            // A landing exactly on the hole point is moved 2 units in x and y, which keeps a roll
            // that missed the cup off the hole.
            if (this.target[0] == this.game.course.holeX && this.target[1] == this.game.course.holeY) {
                this.target[0] += 2;
                this.target[1] += 2;
            }

            this.ballX = this.target[0];
            this.ballY = this.target[1];
        }

    }

    /**
     * In stage 3, getting within 30 px of the cup on both axes switches to phase 4 once and
     * restarts timer and index; phase 4 then runs whatever the roll was doing.
     */
    private void updateMode() {
        if (stage == 3 && this.phase != 4 && Math.abs(this.screenX - this.game.course.cupScreenX) < 30 && Math.abs(this.screenY - this.game.course.cupScreenY) < 30) {
            this.phase = 4;
            this.timer = 0;
            this.index = 0;
        }

        if (this.phase == 4) {
            this.animateCurve();
        } else if (this.phase == 0) {
            this.simulateRoll();
        } else if (this.phase == 2) {
            this.updateSubMode();
        }

    }

    /**
     * Phase-4 logic. It waits warmupTicks frames; drawCurve builds shotCache on the frame where
     * timer equals warmupTicks, so a draw must come between that update and the next. Then index
     * walks the line, stopping at length - 2.
     */
    private void animateCurve() {
        ++this.timer;
        if (this.timer > warmupTicks) {
            if (this.index < this.shotCache.length - 2) {
                ++this.index;
            }

            // Halfway along the line (or at index 1 for lines under 4 points), the panel resets
            // with the ball at 60,72 and step restarts at 0.
            if (this.index == 1 && this.shotCache.length < 4 || this.index == this.shotCache.length / 2 - 1) {
                this.panelX = 60;
                this.panelY = 130;
                this.offsetX = 60;
                this.offsetY = 72;
                this.step = 0;
            }

            // Second half: offsetY rises 1 per frame for 37 frames (72 to 35), falls 2 per frame
            // until step 44 (to 49), then parks at 99 with the ball on the hole. After step 74,
            // index jumps to the last point.
            if (this.index > this.shotCache.length / 2 - 1) {
                if (this.step < 37) {
                    --this.offsetY;
                } else if (this.offsetY != 99 && this.step < 44) {
                    this.offsetY += 2;
                } else {
                    this.offsetY = 99;
                    this.ballX = this.game.course.holeX;
                    this.ballY = this.game.course.holeY;
                }

                if (this.step > 74) {
                    this.index = this.shotCache.length - 1;
                }

                ++this.step;
            }

            // Short lines skip straight to point 2.
            if (this.index == 1 && this.shotCache.length < 4) {
                this.index = 2;
            }
        }

    }

    /**
     * Mode-0 close-up. Setup chooses a start point and a path into shotDistance; step then counts
     * the rows left while index plays them, and the ball may switch to stepDrop on the way. With
     * no drop, the ball is placed a short distance from the hole.
     */
    private void planCurvedShot() {
        if (this.needsSetup) {
            this.needsSetup = false;
            // Centred (within 2 px) with aimError 2 or less gives a straight path to offsetY 26,
            // or to 45..49 when aimError is negative. Otherwise, left or right of 120 gives step 3
            // or 4, with x offset by the distance from 120. Exactly at 120 with a larger aimError
            // gives a random step 0 or 1.
            if (this.aimError <= 2 && Math.abs(this.screenX - 120) <= 2) {
                if (this.aimError <= -1) {
                    this.step = 2;
                    this.offsetX = 60;
                    this.offsetY = 45 + Math.abs(this.random.nextInt()) % 5;
                } else {
                    this.step = 2;
                    this.offsetX = 60;
                    this.offsetY = 26;
                }
            } else if (this.screenX < 120) {
                this.step = 3;
                this.offsetX = 30 + (this.screenX - 120);
                this.offsetY = -20;
            } else if (this.screenX > 120) {
                this.step = 4;
                this.offsetX = 80 + (this.screenX - 120);
                this.offsetY = -20;
            } else {
                this.step = Math.abs(this.random.nextInt()) % 2;
                if (this.step == 0) {
                    this.offsetX = 51;
                    this.offsetY = 32;
                } else if (this.step == 1) {
                    this.offsetX = 60;
                    this.offsetY = 32;
                }
            }

            // Negative errors count as 0. stride = aimError / 2 + 1, capped at 8, so aimError 5
            // gives 3; it is both the row spacing of the straight run and how many loop moves
            // share one row.
            if (this.aimError < 0) {
                this.aimError = 0;
            }

            int stride = this.aimError / 2 + 1;
            if (stride > 8) {
                stride = 8;
            }

            this.shotOffsets[0][0] = 0;
            this.shotOffsets[0][1] = 0;
            this.shotOffsets[1][0] = -1;
            this.shotOffsets[1][1] = 0;
            this.shotOffsets[2][0] = -1;
            this.shotOffsets[2][1] = 0;
            this.shotOffsets[3][0] = -1;
            this.shotOffsets[3][1] = 0;
            this.shotOffsets[4][0] = -1;
            this.shotOffsets[4][1] = 0;
            this.shotOffsets[5][0] = -1;
            this.shotOffsets[5][1] = 0;
            this.shotOffsets[6][0] = -1;
            this.shotOffsets[6][1] = -1;
            this.shotOffsets[7][0] = -1;
            this.shotOffsets[7][1] = 0;
            this.shotOffsets[8][0] = -1;
            this.shotOffsets[8][1] = 0;
            this.shotOffsets[9][0] = -1;
            this.shotOffsets[9][1] = -1;
            this.shotOffsets[10][0] = -1;
            this.shotOffsets[10][1] = 0;
            this.shotOffsets[11][0] = -1;
            this.shotOffsets[11][1] = -1;
            this.shotOffsets[12][0] = -1;
            this.shotOffsets[12][1] = -1;
            this.shotOffsets[13][0] = -1;
            this.shotOffsets[13][1] = -1;
            this.shotOffsets[14][0] = 0;
            this.shotOffsets[14][1] = -1;
            this.pointCount = 99;
            // Straight run: starting at offsetY + 40 (offsetY + 80 + aimError for steps 3 and 4),
            // rows are added stride px higher each until one is at or above offsetY. E.g. offsetY
            // 26 with stride 1 gives rows 66 down to 26. Running past the 130 rows throws, which
            // ends the run.
            this.shotDistance[0][0] = (short)this.offsetX;
            this.shotDistance[0][1] = (short)(this.offsetY + 40);
            if (this.step >= 3) {
                this.shotDistance[0][1] = (short)(this.offsetY + 80 + this.aimError);
            }

            this.index = 0;

            try {
                while(this.shotDistance[this.index][1] > this.offsetY) {
                    ++this.index;
                    this.shotDistance[this.index][0] = this.shotDistance[this.index - 1][0];
                    this.shotDistance[this.index][1] = (short)(this.shotDistance[this.index - 1][1] - stride);
                }
            } catch (Exception ex) {
            }

            // Steps 0 and 1 add a loop of 30 to 32 moves read from shotOffsets: forward for k <
            // 15, mirrored in x for 15..27, and fully negated from 28. Step 1 starts 3 to 5 moves
            // in and flips every x.
            if (this.step < 2) {
                int loops = Math.abs(this.random.nextInt()) % 3 + 30;
                int start = 0;
                if (this.step == 1) {
                    start = 3 + Math.abs(this.random.nextInt()) % 3;
                }

                for(int k = start; k < loops; ++k) {
                    int dx;
                    int dy;
                    if (k < 15) {
                        dx = this.shotOffsets[k][0];
                        dy = this.shotOffsets[k][1];
                    } else if (k < 28) {
                        dx = -this.shotOffsets[28 - k][0];
                        dy = this.shotOffsets[28 - k][1];
                    } else if (k < 42) {
                        dx = -this.shotOffsets[k - 28][0];
                        dy = -this.shotOffsets[k - 28][1];
                    } else {
                        dx = -this.shotOffsets[56 - k][0];
                        dy = -this.shotOffsets[56 - k][1];
                    }

                    if (this.step == 1) {
                        dx = -dx;
                    }

                    // Every stride-th move opens a new row and the others add to the current one,
                    // so a larger aimError makes fewer, bigger jumps.
                    if (k % stride == 0) {
                        ++this.index;
                        this.shotDistance[this.index][0] = (short)(this.shotDistance[this.index - 1][0] + dx);
                        this.shotDistance[this.index][1] = (short)(this.shotDistance[this.index - 1][1] + dy);
                    } else {
                        this.shotDistance[this.index][0] += dx;
                        this.shotDistance[this.index][1] += dy;
                    }
                }

                // Then a fixed tail of 17 rows: a drift sideways by stride/4 and up by aimError/6
                // + 1, then by stride/2, then a 4-row pause, then a 1-px step back. Step 1 drifts
                // the other way.
                if (this.step == 1) {
                    stride = -stride;
                }

                int k;
                for(k = 0; k < 5; ++k) {
                    ++this.index;
                    this.shotDistance[this.index][0] = (short)(this.shotDistance[this.index - 1][0] + stride / 4);
                    this.shotDistance[this.index][1] = (short)(this.shotDistance[this.index - 1][1] - this.aimError / 6 - 1);
                }

                for(k = 0; k < 4; ++k) {
                    ++this.index;
                    this.shotDistance[this.index][0] = (short)(this.shotDistance[this.index - 1][0] + stride / 2);
                    this.shotDistance[this.index][1] = (short)(this.shotDistance[this.index - 1][1] - 1);
                }

                for(k = 0; k < 3; ++k) {
                    ++this.index;
                    this.shotDistance[this.index][0] = (short)(this.shotDistance[this.index - 1][0] + (k % 2 == 0 ? stride / 2 : 0));
                    this.shotDistance[this.index][1] = (short)(this.shotDistance[this.index - 1][1] - 1);
                }

                for(k = 0; k < 4; ++k) {
                    ++this.index;
                    this.shotDistance[this.index][0] = this.shotDistance[this.index - 1][0];
                    this.shotDistance[this.index][1] = this.shotDistance[this.index - 1][1];
                }

                ++this.index;
                this.shotDistance[this.index][0] = (short)(this.shotDistance[this.index - 1][0] - (stride > 0 ? 1 : -1));
                this.shotDistance[this.index][1] = this.shotDistance[this.index - 1][1];
            }

            // step now holds the last row index, which is the number of playback frames.
            this.step = this.index;
            this.index = 0;
            this.offsetX = this.shotDistance[this.index][0];
            this.offsetY = this.shotDistance[this.index][1];
        } else if (this.step > 0) {
            --this.step;
            ++this.index;
            this.flipA = (this.flipA + 1) % 2;
            this.flipB = (this.flipB + 1) % 2;
            this.offsetX = this.shotDistance[this.index][0];
            this.offsetY = this.shotDistance[this.index][1];
            if (this.offsetX + 5 > 43 && this.offsetX + 12 <= 79 && this.offsetY + 16 >= 31 && this.offsetY + 16 <= 45 && this.aimError < 3) {
                this.mode = 7;
            }
        } else {
            // The path ended without a drop, so the ball stops along baseAngle from the hole. The
            // distance is 2 for aimError up to 2, then 3, 4 and 5 by pairs, and aimError itself
            // above 8; e.g. aimError 6 gives 4.
            this.index = 0;
            this.step = 0;
            this.state = 2;
            int distance = this.aimError > 8 ? this.aimError : this.aimError > 6 ? 5 : this.aimError > 4 ? 4 : this.aimError > 2 ? 3 : 2;
            int angle = this.game.course.baseAngle;
            this.target = MathUtil.project(this.game.course.holeX, this.game.course.holeY, angle, distance);
            this.ballX = this.target[0];
            this.ballY = this.target[1];
        }
    }

    /**
     * Mode-5 close-up, set when spinTrend is +1. Setup loads 48 fixed rows (0..47) and picks an
     * origin in swingX/swingY. The fit loop then trims or extends the row list so the ball box
     * ends on the panel's right edge (120) or bottom edge (72). Playback runs index back down to
     * 0.
     */
    private void planLeftShot() {
        if (this.needsSetup) {
            this.needsSetup = false;
            this.pointCount = 71;
            this.shotDistance[47][0] = -2;
            this.shotDistance[47][1] = 32;
            this.shotDistance[46][0] = -3;
            this.shotDistance[46][1] = 31;
            this.shotDistance[45][0] = -3;
            this.shotDistance[45][1] = 30;
            this.shotDistance[44][0] = -4;
            this.shotDistance[44][1] = 29;
            this.shotDistance[43][0] = -4;
            this.shotDistance[43][1] = 28;
            this.shotDistance[42][0] = -5;
            this.shotDistance[42][1] = 27;
            this.shotDistance[41][0] = -5;
            this.shotDistance[41][1] = 26;
            this.shotDistance[40][0] = -6;
            this.shotDistance[40][1] = 25;
            this.shotDistance[39][0] = -6;
            this.shotDistance[39][1] = 24;
            this.shotDistance[38][0] = -7;
            this.shotDistance[38][1] = 23;
            this.shotDistance[37][0] = -7;
            this.shotDistance[37][1] = 22;
            this.shotDistance[36][0] = -8;
            this.shotDistance[36][1] = 21;
            this.shotDistance[35][0] = -8;
            this.shotDistance[35][1] = 20;
            this.shotDistance[34][0] = -8;
            this.shotDistance[34][1] = 19;
            this.shotDistance[33][0] = -9;
            this.shotDistance[33][1] = 18;
            this.shotDistance[32][0] = -9;
            this.shotDistance[32][1] = 17;
            this.shotDistance[31][0] = -9;
            this.shotDistance[31][1] = 16;
            this.shotDistance[30][0] = -9;
            this.shotDistance[30][1] = 15;
            this.shotDistance[29][0] = -9;
            this.shotDistance[29][1] = 14;
            this.shotDistance[28][0] = -10;
            this.shotDistance[28][1] = 13;
            this.shotDistance[27][0] = -10;
            this.shotDistance[27][1] = 12;
            this.shotDistance[26][0] = -10;
            this.shotDistance[26][1] = 11;
            this.shotDistance[25][0] = -10;
            this.shotDistance[25][1] = 10;
            this.shotDistance[24][0] = -10;
            this.shotDistance[24][1] = 9;
            this.shotDistance[23][0] = -10;
            this.shotDistance[23][1] = 8;
            this.shotDistance[22][0] = -10;
            this.shotDistance[22][1] = 7;
            this.shotDistance[21][0] = -10;
            this.shotDistance[21][1] = 6;
            this.shotDistance[20][0] = -10;
            this.shotDistance[20][1] = 5;
            this.shotDistance[19][0] = -10;
            this.shotDistance[19][1] = 4;
            this.shotDistance[18][0] = -10;
            this.shotDistance[18][1] = 3;
            this.shotDistance[17][0] = -10;
            this.shotDistance[17][1] = 2;
            this.shotDistance[16][0] = -10;
            this.shotDistance[16][1] = 1;
            this.shotDistance[15][0] = -9;
            this.shotDistance[15][1] = 0;
            this.shotDistance[14][0] = -9;
            this.shotDistance[14][1] = -1;
            this.shotDistance[13][0] = -9;
            this.shotDistance[13][1] = -2;
            this.shotDistance[12][0] = -9;
            this.shotDistance[12][1] = -3;
            this.shotDistance[11][0] = -9;
            this.shotDistance[11][1] = -4;
            this.shotDistance[10][0] = -9;
            this.shotDistance[10][1] = -5;
            this.shotDistance[9][0] = -9;
            this.shotDistance[9][1] = -6;
            this.shotDistance[8][0] = -8;
            this.shotDistance[8][1] = -7;
            this.shotDistance[7][0] = -8;
            this.shotDistance[7][1] = -8;
            this.shotDistance[6][0] = -8;
            this.shotDistance[6][1] = -9;
            this.shotDistance[5][0] = -8;
            this.shotDistance[5][1] = -10;
            this.shotDistance[4][0] = -7;
            this.shotDistance[4][1] = -11;
            this.shotDistance[3][0] = -7;
            this.shotDistance[3][1] = -12;
            this.shotDistance[2][0] = -7;
            this.shotDistance[2][1] = -13;
            this.shotDistance[1][0] = -6;
            this.shotDistance[1][1] = -14;
            this.shotDistance[0][0] = -6;
            this.shotDistance[0][1] = -15;
            // Base origin by screen column: right of 120 gives 20, 96..120 gives 10, 80..95 gives
            // -10, and left of 80 gives -20, plus a random -9..9. swingY is a random -9..9.
            if (this.screenX > 120) {
                this.swingX = 20;
            } else if (this.screenX > 95) {
                this.swingX = 10;
            } else if (this.screenX < 80) {
                this.swingX = -20;
            } else {
                this.swingX = -10;
            }

            this.swingX += this.random.nextInt() % 10;
            this.swingY = this.random.nextInt() % 10;
            // walk the path index until the ball fits inside the panel
            this.index = 47;
            // Past an edge, the loop steps back a row. Inside both edges, it adds a row 1 px lower
            // with the same x. Sitting exactly on one edge without passing the other, or index
            // leaving 1..69, stops the loop.
            while (true) {
                if (this.index > 0 && this.index < 70) {
                    if (this.swingX + 50 + this.shotDistance[this.index][0] + 6 > 120 || this.swingY + 25 + this.shotDistance[this.index][1] + 15 > 72) {
                        --this.index;
                        continue;
                    }
                    if (this.swingX + 50 + this.shotDistance[this.index][0] + 6 < 120 && this.swingY + 25 + this.shotDistance[this.index][1] + 15 < 72) {
                        ++this.index;
                        this.shotDistance[this.index][0] = this.shotDistance[this.index - 1][0];
                        this.shotDistance[this.index][1] = (short)(this.shotDistance[this.index - 1][1] + 1);
                        continue;
                    }
                }
                break;
            }

            // The start position uses row index - 1.
            this.offsetX = this.swingX + 50 + this.shotDistance[this.index - 1][0] + 6;
            this.offsetY = this.swingY + 25 + this.shotDistance[this.index - 1][1] + 15;
        } else if (this.index > 0) {
            --this.index;
            this.flipA = (this.flipA + 1) % 2;
            this.flipB = (this.flipB + 1) % 2;
            this.offsetX = this.swingX + 50 + this.shotDistance[this.index][0] + 6;
            this.offsetY = this.swingY + 25 + this.shotDistance[this.index][1] + 15;
            if (this.offsetX + 5 > 43 && this.offsetX + 12 <= 79 && this.offsetY + 16 >= 31 && this.offsetY + 16 <= 45) {
                this.mode = 7;
            }
        } else {
            // Reaching row 0 stops the ball 2 units from the hole along baseAngle.
            this.state = 2;
            int angle = this.game.course.baseAngle;
            this.target = MathUtil.project(this.game.course.holeX, this.game.course.holeY, angle, 2);
            this.ballX = this.target[0];
            this.ballY = this.target[1];
        }

    }

    /**
     * Mode-3 counterpart of planLeftShot, set when spinTrend is -1. It has 44 rows (0..43) with
     * more negative x values and origins 5 px further right, and the panel fit uses x + 25 and y +
     * 9 instead of x + 6 and y + 15.
     */
    private void planRightShot() {
        if (this.needsSetup) {
            this.needsSetup = false;
            this.pointCount = 71;
            this.shotDistance[43][0] = -7;
            this.shotDistance[43][1] = 34;
            this.shotDistance[42][0] = -7;
            this.shotDistance[42][1] = 33;
            this.shotDistance[41][0] = -7;
            this.shotDistance[41][1] = 32;
            this.shotDistance[40][0] = -8;
            this.shotDistance[40][1] = 31;
            this.shotDistance[39][0] = -8;
            this.shotDistance[39][1] = 30;
            this.shotDistance[38][0] = -8;
            this.shotDistance[38][1] = 29;
            this.shotDistance[37][0] = -9;
            this.shotDistance[37][1] = 28;
            this.shotDistance[36][0] = -9;
            this.shotDistance[36][1] = 27;
            this.shotDistance[35][0] = -9;
            this.shotDistance[35][1] = 26;
            this.shotDistance[34][0] = -10;
            this.shotDistance[34][1] = 25;
            this.shotDistance[33][0] = -10;
            this.shotDistance[33][1] = 24;
            this.shotDistance[32][0] = -10;
            this.shotDistance[32][1] = 23;
            this.shotDistance[31][0] = -11;
            this.shotDistance[31][1] = 22;
            this.shotDistance[30][0] = -11;
            this.shotDistance[30][1] = 21;
            this.shotDistance[29][0] = -11;
            this.shotDistance[29][1] = 20;
            this.shotDistance[28][0] = -12;
            this.shotDistance[28][1] = 19;
            this.shotDistance[27][0] = -12;
            this.shotDistance[27][1] = 18;
            this.shotDistance[26][0] = -12;
            this.shotDistance[26][1] = 17;
            this.shotDistance[25][0] = -13;
            this.shotDistance[25][1] = 16;
            this.shotDistance[24][0] = -13;
            this.shotDistance[24][1] = 15;
            this.shotDistance[23][0] = -14;
            this.shotDistance[23][1] = 14;
            this.shotDistance[22][0] = -14;
            this.shotDistance[22][1] = 13;
            this.shotDistance[21][0] = -15;
            this.shotDistance[21][1] = 12;
            this.shotDistance[20][0] = -15;
            this.shotDistance[20][1] = 11;
            this.shotDistance[19][0] = -16;
            this.shotDistance[19][1] = 10;
            this.shotDistance[18][0] = -16;
            this.shotDistance[18][1] = 9;
            this.shotDistance[17][0] = -17;
            this.shotDistance[17][1] = 8;
            this.shotDistance[16][0] = -17;
            this.shotDistance[16][1] = 7;
            this.shotDistance[15][0] = -18;
            this.shotDistance[15][1] = 6;
            this.shotDistance[14][0] = -18;
            this.shotDistance[14][1] = 5;
            this.shotDistance[13][0] = -19;
            this.shotDistance[13][1] = 4;
            this.shotDistance[12][0] = -19;
            this.shotDistance[12][1] = 3;
            this.shotDistance[11][0] = -20;
            this.shotDistance[11][1] = 2;
            this.shotDistance[10][0] = -20;
            this.shotDistance[10][1] = 1;
            this.shotDistance[9][0] = -21;
            this.shotDistance[9][1] = 0;
            this.shotDistance[8][0] = -21;
            this.shotDistance[8][1] = -1;
            this.shotDistance[7][0] = -22;
            this.shotDistance[7][1] = -2;
            this.shotDistance[6][0] = -22;
            this.shotDistance[6][1] = -3;
            this.shotDistance[5][0] = -23;
            this.shotDistance[5][1] = -4;
            this.shotDistance[4][0] = -23;
            this.shotDistance[4][1] = -5;
            this.shotDistance[3][0] = -24;
            this.shotDistance[3][1] = -6;
            this.shotDistance[2][0] = -24;
            this.shotDistance[2][1] = -7;
            this.shotDistance[1][0] = -25;
            this.shotDistance[1][1] = -8;
            this.shotDistance[0][0] = -25;
            this.shotDistance[0][1] = -9;
            if (this.screenX > 120) {
                this.swingX = 25;
            } else if (this.screenX > 95) {
                this.swingX = 15;
            } else if (this.screenX < 80) {
                this.swingX = -15;
            } else {
                this.swingX = -5;
            }

            this.swingX += this.random.nextInt() % 10;
            this.swingY = this.random.nextInt() % 10;
            // walk the path index until the ball fits inside the panel
            this.index = 43;
            while (true) {
                if (this.index > 0 && this.index < 70) {
                    if (this.swingX + 50 + this.shotDistance[this.index][0] + 25 > 120 || this.swingY + 25 + this.shotDistance[this.index][1] + 9 > 72) {
                        --this.index;
                        continue;
                    }
                    if (this.swingX + 50 + this.shotDistance[this.index][0] + 25 < 120 && this.swingY + 25 + this.shotDistance[this.index][1] + 9 < 72) {
                        ++this.index;
                        this.shotDistance[this.index][0] = this.shotDistance[this.index - 1][0];
                        this.shotDistance[this.index][1] = (short)(this.shotDistance[this.index - 1][1] + 1);
                        continue;
                    }
                }
                break;
            }

            this.offsetX = this.swingX + 50 + this.shotDistance[this.index - 1][0] + 25;
            this.offsetY = this.swingY + 25 + this.shotDistance[this.index - 1][1] + 9;
        } else if (this.index > 0) {
            --this.index;
            this.flipA = (this.flipA + 1) % 2;
            this.flipB = (this.flipB + 1) % 2;
            this.offsetX = this.swingX + 50 + this.shotDistance[this.index][0] + 25;
            this.offsetY = this.swingY + 25 + this.shotDistance[this.index][1] + 9;
            if (this.offsetX + 5 > 43 && this.offsetX + 12 <= 79 && this.offsetY + 16 >= 31 && this.offsetY + 16 <= 45) {
                this.mode = 7;
            }
        } else {
            this.state = 2;
            int angle = this.game.course.baseAngle;
            this.target = MathUtil.project(this.game.course.holeX, this.game.course.holeY, angle, 2);
            this.ballX = this.target[0];
            this.ballY = this.target[1];
        }

    }

    /**
     * Mode-7 drop. While offsetY is under 36, the ball slides 2 px per frame toward x 48..58 and
     * sinks 1; once inside that range it sinks 2 per frame with flipB 2. It then parks at offsetY
     * 99 and, after about 51 more frames, ends with state 2, mode -1 and the ball on the hole.
     * E.g. from 44,30: 46,31, then 48,32, 48,34, 48,36, then parked.
     */
    private void stepDrop() {
        if (this.offsetY < 36) {
            if (this.offsetX < 48) {
                this.offsetX += 2;
                ++this.offsetY;
            } else if (this.offsetX + 16 > 74) {
                this.offsetX -= 2;
                ++this.offsetY;
            } else {
                this.flipB = 2;
                this.flipA = (this.flipA + 1) % 2;
                this.offsetY += 2;
            }
        } else if (this.offsetY != 99) {
            this.offsetY = 99;
            this.step = 0;
        } else {
            if (this.step > 50) {
                this.state = 2;
                this.mode = -1;
                this.ballX = this.game.course.holeX;
                this.ballY = this.game.course.holeY;
            }

            ++this.step;
        }

    }

    /**
     * Phase-2 dispatch by mode; mode -1 and any other value do nothing and leave the state as it
     * is.
     */
    private void updateSubMode() {
        if (this.mode == 0) {
            this.planCurvedShot();
        } else if (this.mode == 5) {
            this.planLeftShot();
        } else if (this.mode == 3) {
            this.planRightShot();
        } else if (this.mode == 7) {
            this.stepDrop();
        }

    }

    /**
     * View-106 logic. States 9 and 7 run their animations first. Otherwise a course ball within 4
     * units of the hole starts the putting pattern even without a stroke, and a stroke from state
     * -1 starts a close-up roll.
     */
    private void updateByState() {
        if (this.state == 9) {
            this.stepShotPattern();
        } else if (this.state == 7) {
            this.updateMode();
        } else if (MathUtil.distance(this.game.course.ballX, this.game.course.ballY, this.game.course.holeX, this.game.course.holeY) <= 4) {
            this.enterPutting();
        } else if (this.state == -1 && this.game.player.ballStruck) {
            this.startPowerShot();
        }

    }

    /**
     * Sets game.player.state to 4 and game.swing.state to 8, aims at the cup and targets the hole,
     * so stepShotPattern ends with the ball on the hole.
     */
    private void enterPutting() {
        this.panelX = 60;
        this.panelY = 130;
        this.state = 9;
        this.game.player.state = 4;
        this.game.swing.state = 8;
        this.aimPoint[0] = this.game.course.cupScreenX;
        this.aimPoint[1] = this.game.course.cupScreenY;
        this.target[0] = this.game.course.holeX;
        this.target[1] = this.game.course.holeY;
        this.needsSetup = true;
    }

    /**
     * Starts a close-up roll. force is at least 1, so halfPower is 0 or more. The direction comes
     * from the cup's screen row and its offset from column 120, plus the roll bonus. Phase 0 makes
     * simulateRoll run its setup next frame.
     */
    private void startPowerShot() {
        this.needsSetup = true;
        this.force = this.game.swing.computeDistance();
        if (this.force < 1) {
            this.force = 1;
        }

        this.halfPower = this.force / 2;
        this.aimAngle = angleAdjust(this.game.course.originY + this.game.course.cupScreenY, this.game.course.originX + this.game.course.cupScreenX - 120);
        this.aimAngle += this.game.swing.getRollBonus();
        this.state = 7;
        this.phase = 0;
    }

    /**
     * Outside the course view, finishShot uses this as the bounce distance; rows outside 200..289
     * give -1.
     */
    private static int distanceForRow(int row) {
        if (row <= 289 && row >= 200) {
            if (row >= 296) {
                return 4;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Distance a close-up roll covers for a screen row. Rows near the bottom give 1, and the bands
     * narrow toward row 200, which gives 50; rows above 200 give -1. E.g. row 250 gives 5 and row
     * 204 gives 24.
     */
    static int rollDistanceAt(int y) {
        if (y >= 282) {
            return 1;
        } else if (y >= 270) {
            return 2;
        } else if (y >= 261) {
            return 3;
        } else if (y >= 253) {
            return 4;
        } else if (y >= 245) {
            return 5;
        } else if (y >= 239) {
            return 6;
        } else if (y >= 233) {
            return 7;
        } else if (y >= 228) {
            return 8;
        } else if (y >= 224) {
            return 9;
        } else if (y >= 221) {
            return 10;
        } else if (y >= 218) {
            return 11;
        } else if (y >= 215) {
            return 12;
        } else if (y >= 212) {
            return 13;
        } else if (y >= 210) {
            return 14;
        } else if (y >= 208) {
            return 15;
        } else if (y >= 207) {
            return 16;
        } else if (y >= 206) {
            return 18;
        } else if (y >= 205) {
            return 21;
        } else if (y >= 204) {
            return 24;
        } else if (y >= 203) {
            return 28;
        } else if (y >= 202) {
            return 33;
        } else if (y >= 201) {
            return 39;
        } else {
            if (y >= 200) {
                return 50;
            }
            return -1;
        }
    }

    /**
     * Turn in degrees for a ball dx px from column 120 on row y: -1 outside rows 200..289, 0 at dx
     * 0, otherwise twice a band value with the sign of dx. Within each band, later ifs override
     * earlier ones, so the last threshold y meets decides. For rows 200..289, |dx| of 20 or more
     * gives 25, 15..19 gives 22, 10..14 gives 6, 5..9 gives 3 and under 5 gives 2. E.g. dx -22
     * gives -50.
     */
    private static int angleAdjust(int y, int dx) {
        if (y <= 289 && y >= 200) {
            if (dx == 0) {
                return 0;
            } else {
                int sign = 1;
                int amount = 0;
                if (dx < 0) {
                    dx *= -1;
                    sign = -1;
                }

                if (dx >= 20) {
                    amount = 25;
                } else if (dx >= 15) {
                    amount = 22;
                } else if (dx >= 10) {
                    if (y >= 158) {
                        amount = 20;
                    }

                    if (y >= 137) {
                        amount = 15;
                    }

                    if (y >= 121) {
                        amount = 12;
                    }

                    if (y >= 107) {
                        amount = 10;
                    }

                    if (y >= 96) {
                        amount = 8;
                    }

                    if (y >= 85) {
                        amount = 6;
                    }

                    if (y < 85) {
                        amount = 5;
                    }
                } else if (dx >= 5) {
                    if (y >= 158) {
                        amount = 10;
                    }

                    if (y >= 137) {
                        amount = 8;
                    }

                    if (y >= 121) {
                        amount = 6;
                    }

                    if (y >= 107) {
                        amount = 5;
                    }

                    if (y >= 96) {
                        amount = 4;
                    }

                    if (y >= 85) {
                        amount = 3;
                    }

                    if (y < 85) {
                        amount = 2;
                    }
                } else if (dx < 5) {
                    if (y >= 158) {
                        amount = 8;
                    }

                    if (y >= 137) {
                        amount = 6;
                    }

                    if (y >= 121) {
                        amount = 5;
                    }

                    if (y >= 107) {
                        amount = 4;
                    }

                    if (y >= 96) {
                        amount = 3;
                    }

                    if (y >= 85) {
                        amount = 2;
                    }

                    if (y < 85) {
                        amount = 1;
                    }
                }
                return sign * amount * 2;
            }
        }
        return -1;
    }

    /**
     * Puts the ball at course.ballX/ballY for the next hole and clears the shot count. The current
     * state is kept when game.skipAnim is set.
     */
    public final void resetForNextHole() {
        // Clearing ballReset lets the next stroke compute its own target instead of
        // course.fixedX/fixedY.
        this.game.ballReset = false;
        this.ballX = this.game.course.ballX;
        this.ballY = this.game.course.ballY;
        this.screenX = 120;
        this.screenY = 277;
        this.step = 0;
        this.index = 0;
        this.frameTick = 0;
        if (!this.game.skipAnim) {
            this.state = -1;
        }

        this.shots = 0;
    }

    /**
     * Sets up phase 2 of state 7 with needsSetup, so the plan method for the current mode runs its
     * setup next frame; the 240,320 offsets are replaced there.
     */
    private void startApproach() {
        this.index = 0;
        this.step = 0;
        this.panelX = 60;
        this.panelY = 130;
        this.flipA = 0;
        this.flipB = 0;
        this.offsetX = 240;
        this.offsetY = 320;
        this.state = 7;
        this.phase = 2;
        this.mode = 0;
        this.needsSetup = true;
    }

    /**
     * Flag frame 11 one under par, 12 two under par, 4 otherwise. courseNo and holeNo are 1-based
     * indexes into parTable.
     */
    private void drawFlagSprite(Graphics gfx) {
        if (this.game.swing.shotCount == GameCanvas.parTable[this.game.courseNo - 1][this.game.holeNo - 1] - 1) {
            this.sprite.drawAnimated(gfx, 11, System.currentTimeMillis(), this.panelX, this.panelY + 12, true);
        } else if (this.game.swing.shotCount == GameCanvas.parTable[this.game.courseNo - 1][this.game.holeNo - 1] - 2) {
            this.sprite.drawAnimated(gfx, 12, System.currentTimeMillis(), this.panelX, this.panelY + 12, true);
        } else {
            this.sprite.drawAnimated(gfx, 4, System.currentTimeMillis(), this.panelX, this.panelY + 12, true);
        }

    }

    /**
     * Draws string 179 of GameCanvas.strings at 127,240 with the small font.
     */
    private void drawHud(Graphics gfx) {
        GameCanvas.fontSmall.drawString(gfx, GameCanvas.strings[179], 127, 240, 17);
    }

    /**
     * Close-up panel: a 120x72 box at panelX/panelY, filled with the course palette colour, then a
     * hole sprite, sprite frame 18 near the ball, the ball (frame 5) at offsetX/offsetY, and a
     * black 1-px frame.
     */
    private void drawPanel(Graphics gfx) {
        gfx.setClip(this.panelX, this.panelY, 120, 72);
        gfx.setColor(GameSettings.palette[this.game.courseNo - 1][1]);
        gfx.fillRect(this.panelX, this.panelY, 120, 72);
        boolean sinking = this.mode == 7 || this.phase == 4;
        boolean parked = this.offsetY == 99;
        boolean putting = this.state == 9;
        boolean puttDone = this.index > 21;
        boolean puttSinking = this.index > 14;
        // Frame 4 is drawn unless the ball is parked (offsetY 99) during a drop or phase 4, or the
        // putting pattern is past row 21; in those cases drawFlagSprite picks the frame by score.
        if ((!sinking || !parked) && (!putting || !puttDone)) {
            this.sprite.drawAnimated(gfx, 4, System.currentTimeMillis(), this.panelX, this.panelY + 12, true);
        } else {
            this.drawFlagSprite(gfx);
        }

        boolean pastRise = this.step > 37;
        boolean beforePark = this.step < 45;
        // Frame 18 is left out during mode 7, during phase-4 steps 38..44, and during the putting
        // pattern past row 14.
        if (this.mode != 7 && (this.phase != 4 || !pastRise || !beforePark) && (this.state != 9 || !puttSinking)) {
            this.sprite.drawAnimated(gfx, 18, System.currentTimeMillis(), this.panelX + this.offsetX, this.panelY + (this.offsetY + 12) - 7, true);
        }

        // In those same phase-4 and putting cases, the ball is clipped to the top 40 rows of the
        // panel, hiding any part below.
        if (this.phase == 4 && pastRise && beforePark || this.state == 9 && puttSinking) {
            gfx.setClip(this.panelX, this.panelY, 120, 40);
        }

        this.sprite.drawAnimated(gfx, 5, System.currentTimeMillis(), this.panelX + this.offsetX, this.panelY + this.offsetY, true);
        // The clip goes back to the full panel for the black frame.
        gfx.setClip(this.panelX, this.panelY, 120, 72);
        gfx.setColor(0);
        gfx.drawRect(this.panelX, this.panelY, 119, 71);
    }

    /**
     * Aim-view ball. For arcs of 90 or more while the arc plays or has ended, y comes from the
     * span table (277 minus the height at index) instead of screenY. Up to six line segments are
     * drawn back down the table toward the previous x, and powerLevel 1 uses a different line
     * colour.
     */
    private void drawTrajectory(Graphics gfx) {
        if (this.power >= 90 && (this.state == 1 || this.state == 2)) {
            gfx.setClip(0, 0, 240, 320);
            int[] arcSpans = this.power == 90 ? this.lowArcSpans : this.highArcSpans;
            this.sprite.drawAnimated(gfx, 0, System.currentTimeMillis(), this.screenX, 277 - arcSpans[this.index], true);
            if (this.game.swing.powerLevel == 1) {
                gfx.setColor(15790080);
            } else {
                gfx.setColor(14873594);
            }

            // E.g. index 10 draws six segments, for spans 10 to 9 down to 5 to 4, each from the
            // current x to lastX.
            int limit = this.index;
            int idx = 0;
            while (limit > 0) {
                gfx.drawLine(this.screenX, 277 - arcSpans[limit], this.lastX, 277 - arcSpans[limit - 1]);
                if (idx++ > 4) break;
                limit--;
            }

            // Saved for the next frame's segments.
            this.lastX = this.screenX;
        } else {
            this.sprite.drawAnimated(gfx, 0, System.currentTimeMillis(), this.screenX, this.screenY, true);
        }
        gfx.setClip(0, 0, 240, 320);
    }

    /**
     * Phase-4 drawing. Before warmupTicks, the ball shows as frame 15 where the roll stopped. On
     * the warmup frame, shotCache is rebuilt as the screen line to the cup; the ball then follows
     * index along it, drawn as a ball for the first half and inside the panel for the second.
     */
    private void drawCurve(Graphics gfx) {
        if (this.timer < warmupTicks) {
            this.sprite.drawAnimated(gfx, 15, System.currentTimeMillis(), this.screenX, this.screenY, true);
        } else {
            if (this.timer == warmupTicks) {
                this.shotCache = MathUtil.rasterLine(this.screenX, this.screenY, this.game.course.cupScreenX, this.game.course.cupScreenY);
            }

            this.screenX = this.shotCache[this.index][0];
            this.screenY = this.shotCache[this.index][1];
            if (this.index < this.shotCache.length / 2) {
                this.drawBallAt(this.screenX - 1, this.screenY - 1, 3, gfx);
            } else {
                this.drawPanel(gfx);
            }
        }
    }

    /**
     * View-106 drawing by state. Nothing is drawn while a setup is pending; state -1 shows the
     * plain sprite, and state 7 shows the curve in phase 4, the panel in phase 2, and the ball in
     * phase 0 only below row 120. State 9 after a stroke shows the hud, the panel and frame 6 at
     * swingY. Any other case draws the ball at the screen point.
     */
    private void drawCloseUp(Graphics gfx) {
        gfx.setClip(0, 0, 240, 320);
        if (!this.needsSetup) {
            if (this.state == -1) {
                this.sprite.drawAnimated(gfx, 0, System.currentTimeMillis(), this.screenX, this.screenY, true);
                return;
            }

            if (this.state == 7) {
                if (this.phase == 4) {
                    this.drawCurve(gfx);
                    return;
                }

                if (this.phase != 0) {
                    if (this.phase == 2) {
                        this.drawPanel(gfx);
                    }
                    return;
                }

                if (this.screenY <= 120) {
                    return;
                }
            } else if (this.state == 9) {
                if (this.game.player.ballStruck) {
                    this.drawHud(gfx);
                    this.drawPanel(gfx);
                    if (this.swingY != 0) {
                        this.sprite.drawAnimated(gfx, 6, System.currentTimeMillis(), this.panelX + this.offsetX, this.panelY + this.swingY, true);
                    }
                    gfx.setClip(0, 0, 240, 320);
                    return;
                }
            }
            this.drawBallAt(this.screenX - 1, this.screenY - 1, 3, gfx);
        }
    }

    /**
     * Draws the landing effect for the terrain under the ball. effectFrames counts frames spent on
     * terrain 3, 4, 5 or 8; finishShot uses it for the hazard limit of 8.
     */
    private void drawTerrainEffect(Graphics gfx, int x, int y) {
        // The tile comes from the ball's course position, while x and y are where the effect is
        // drawn on screen.
        int terrain = this.game.course.tileAt(this.ballX, this.ballY);
        switch (terrain) {
            case 3: {
                this.effectFrames++;
                // Terrain-3 streak length: 48 on the first frame, then 48 minus 2 per frame while
                // force is over 10 (frame 5 gives 38); otherwise it takes force while rayLength is
                // positive. It never goes below 0.
                if (this.effectFrames == 1) {
                    this.rayLength = 48;
                } else {
                    if (this.force > 10) {
                        this.rayLength = 48 - 2 * this.effectFrames;
                    } else if (this.rayLength > 0) {
                        this.rayLength = this.force;
                    }
                    if (this.rayLength < 0) this.rayLength = 0;
                }
                // Streak length is 4/5 of rayLength, for example 48 gives 38, drawn behind the
                // ball. Two 3-px side edges get streaks that are 1 px shorter per pixel out.
                int[] tail = MathUtil.project(x, y, this.rayAngle + 180, this.rayLength * 4 / 5);
                gfx.setColor(this.colors[1]);
                gfx.drawLine(x, y, tail[0], tail[1]);
                int[] sideA = MathUtil.project(x, y, this.rayAngle + 90, 3);
                this.oppositeEdge = MathUtil.rasterLine(x, y, sideA[0], sideA[1]);
                int[] sideB = MathUtil.project(x, y, this.rayAngle - 90, 3);
                this.trailEdge = MathUtil.rasterLine(x, y, sideB[0], sideB[1]);
                // The loop starts at 1. The pair at 1 uses colour 1 on the -90° side and colour 2
                // on the +90° side, and later pairs use colour 0.
                for (int i = 1; i < this.trailEdge.length; i++) {
                    int[] end;
                    if (i == 1) {
                        gfx.setColor(this.colors[1]);
                        int[] first = MathUtil.project(this.trailEdge[i][0], this.trailEdge[i][1], this.rayAngle + 180, this.rayLength * 4 / 5 - i);
                        gfx.drawLine(this.trailEdge[i][0], this.trailEdge[i][1], first[0], first[1]);
                        gfx.setColor(this.colors[2]);
                    } else {
                        gfx.setColor(this.colors[0]);
                        end = MathUtil.project(this.trailEdge[i][0], this.trailEdge[i][1], this.rayAngle + 180, this.rayLength * 4 / 5 - i);
                        gfx.drawLine(this.trailEdge[i][0], this.trailEdge[i][1], end[0], end[1]);
                    }
                    end = MathUtil.project(this.oppositeEdge[i][0], this.oppositeEdge[i][1], this.rayAngle + 180, this.rayLength * 4 / 5 - i);
                    gfx.drawLine(this.oppositeEdge[i][0], this.oppositeEdge[i][1], end[0], end[1]);
                }
                break;
            }
            case 8: {
                // Terrains 8, 4 and 5 draw effectSprite frames 0, 1 and 2, 10 px up and left of
                // the ball.
                this.effectFrames++;
                this.effectSprite.drawAnimated(gfx, 0, System.currentTimeMillis(), x - 10, y - 10, true);
                return;
            }
            case 4: {
                this.effectFrames++;
                this.effectSprite.drawAnimated(gfx, 1, System.currentTimeMillis(), x - 10, y - 10, true);
                return;
            }
            case 5: {
                this.effectFrames++;
                this.effectSprite.drawAnimated(gfx, 2, System.currentTimeMillis(), x - 10, y - 10, true);
                return;
            }
            default:
                return;
        }
    }

    /**
     * View-103 drawing. A shot with a full arc (power over 30, at least 49 trail points, shots not
     * 2) draws the ball raised above its shadow by a height profile chosen by club. Shorter or
     * later segments roll flat with the terrain effect.
     */
    private void drawFlight(Graphics gfx) {
        int col = this.game.course.toScreenX(this.ballX);
        int row = this.game.course.toScreenY(this.ballY);
        gfx.setClip(0, 0, 240, 320);
        if (this.power > 30) {
            int club = this.game.swing.clubNo;
            int last = this.trailLength - 1;
            // lift scales only the club 1..3 profile: 8 normally, or 1 while shots is 1, so the
            // segment after the first landing stays low.
            int lift = 8;
            if (this.shots == 1) {
                lift = 1;
            }
            // last is at least 48 here, so last / 12 is at least 4 and every division below has a
            // nonzero divisor.
            if (last >= 48 && this.shots != 2) {
                // height of the ball above its shadow, ball frame and shadow frame along the flight
                int height;
                int frame;
                int shadowFrame;
                // Each profile splits the flight into fractions of last: a rise from 0, stepped
                // heights with larger ball frames on the first shot, a flat top at the highest
                // frame, then the way back down to 0 at the last point.
                switch (club) {
                    case 1:
                    case 2:
                    case 3:
                        // Below Course.eventType 5, long wood shots (over 400 points) use a profile
                        // with more, shorter segments.
                        if (Course.eventType < 5 && last > 400) {
                            if (this.step < last / 6 || this.step == last) {
                                height = this.step < last / 6 ? lift * this.step / (last / 6) : 0;
                                frame = 3;
                                shadowFrame = 3;
                            } else if (this.step > last * 11 / 12) {
                                height = 2 * lift - lift * (this.step - last * 11 / 12) / (last / 12);
                                frame = 4;
                                shadowFrame = 4;
                            } else if (this.step < last / 4 || (this.step > last * 8 / 12 && this.step < last * 9 / 12)
                                    || (this.step > last * 10 / 12 && this.step < last * 11 / 12)) {
                                frame = this.shots == 0 ? 5 : 4;
                                height = this.step < last / 4 ? 2 * lift + lift * (this.step - last / 4) / (last / 12)
                                        : (this.step > last * 8 / 12 && this.step < last * 9 / 12)
                                        ? 3 * lift - lift * (this.step - last * 8 / 12) / (last / 12)
                                        : 3 * lift - lift * (this.step - last * 10 / 12) / (last / 12);
                                shadowFrame = frame;
                            } else if (this.step < last / 3 || (this.step > last * 6 / 12 && this.step < last * 8 / 12)
                                    || (this.step > last * 9 / 12 && this.step < last * 10 / 12)) {
                                frame = this.shots == 0 ? 6 : 4;
                                height = this.step < last / 3 ? 3 * lift + lift * (this.step - last / 3) / (last / 12)
                                        : (this.step > last * 6 / 12 && this.step < last * 8 / 12)
                                        ? 4 * lift - lift * (this.step - last * 6 / 12) / (last / 12)
                                        : 4 * lift - lift * (this.step - last * 9 / 12) / (last / 12);
                                shadowFrame = frame;
                            } else {
                                frame = this.shots == 0 ? 7 : 4;
                                height = 4 * lift;
                                shadowFrame = frame;
                            }
                        } else {
                            if (this.step < last / 6 || this.step == last) {
                                height = this.step < last / 6 ? lift * this.step / (last / 6) : 0;
                                frame = 3;
                                shadowFrame = 3;
                            } else if (this.step < last / 5 || this.step > last * 11 / 12) {
                                height = this.step < last / 5 ? lift + lift * (this.step - last / 6) / (last / 12)
                                        : 2 * lift - lift * (this.step - last * 11 / 12) / (last / 12);
                                frame = 4;
                                shadowFrame = 4;
                            } else if (this.step < last / 3 || this.step > last * 5 / 6
                                    || (this.step > last * 2 / 3 && this.step < last * 3 / 4)) {
                                frame = this.shots == 0 ? 5 : 4;
                                height = this.step < last / 3 ? 2 * lift + lift * (this.step - last / 4) / (last / 12)
                                        : this.step > last * 5 / 6
                                        ? 3 * lift - lift * (this.step - last * 5 / 6) / (last / 12)
                                        : 3 * lift - lift * (this.step - last * 2 / 3) / (last / 12);
                                shadowFrame = frame;
                            } else if (this.step < last / 2 || this.step > last * 2 / 3
                                    || (this.step > last * 3 / 4 && this.step < last * 4 / 5)) {
                                frame = this.shots == 0 ? 6 : 4;
                                height = this.step < last / 2 ? 3 * lift + lift * (this.step - last / 3) / (last / 6)
                                        : 4 * lift - lift * (this.step - last * 2 / 3) / (last / 6);
                                shadowFrame = frame;
                            } else {
                                frame = this.shots == 0 ? 7 : 4;
                                height = 4 * lift;
                                shadowFrame = frame;
                            }
                        }
                        break;
                    // Clubs 4..7. E.g. last 120 and step 60 passes the 10, 30 and 50 tests, so the
                    // 70 test applies: frame 6 on the first shot, and height 18 + 6 × (60 - 70) /
                    // 20 = 15.
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        if (this.step < last / 12 || this.step == last) {
                            height = this.step < last / 12 ? 6 * this.step / (last / 12) : 0;
                            frame = 3;
                            shadowFrame = 3;
                        } else if (this.step < last / 4 || this.step > last * 11 / 12) {
                            height = this.step < last / 4 ? 6 + 6 * (this.step - last / 4) / (last / 6)
                                    : 12 - 6 * (this.step - last * 11 / 12) / (last / 12);
                            frame = 4;
                            shadowFrame = 4;
                        } else if (this.step < last * 5 / 12 || this.step > last * 5 / 6) {
                            frame = this.shots == 0 ? 5 : 4;
                            height = this.step < last * 5 / 12 ? 12 + 6 * (this.step - last * 5 / 12) / (last / 6)
                                    : 18 - 6 * (this.step - last * 5 / 6) / (last / 12);
                            shadowFrame = 5;
                        } else if (this.step < last * 7 / 12 || this.step > last * 3 / 4) {
                            frame = this.shots == 0 ? 6 : 4;
                            height = this.step < last * 7 / 12 ? 18 + 6 * (this.step - last * 7 / 12) / (last / 6)
                                    : 24 - 6 * (this.step - last * 3 / 4) / (last / 12);
                            shadowFrame = frame;
                        } else {
                            frame = this.shots == 0 ? 7 : 4;
                            height = 24;
                            shadowFrame = frame;
                        }
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        if (this.step < last / 12 || this.step == last) {
                            height = this.step < last / 12 ? 6 * this.step / (last / 12) : 0;
                            frame = 3;
                            shadowFrame = 3;
                        } else if (this.step < last / 6 || this.step > last * 11 / 12) {
                            height = this.step < last / 6 ? 6 + 6 * (this.step - last / 6) / (last / 12)
                                    : 12 - 6 * (this.step - last * 11 / 12) / (last / 12);
                            frame = 4;
                            shadowFrame = 4;
                        } else if (this.step < last / 4 || this.step > last * 5 / 6) {
                            frame = this.shots == 0 ? 5 : 4;
                            height = this.step < last / 4 ? 12 + 6 * (this.step - last / 4) / (last / 12)
                                    : 18 - 6 * (this.step - last * 5 / 6) / (last / 12);
                            shadowFrame = frame;
                        } else if (this.step < last * 5 / 12 || this.step > last * 3 / 4) {
                            frame = this.shots == 0 ? 6 : 4;
                            height = this.step < last * 5 / 12 ? 18 + 6 * (this.step - last * 5 / 12) / (last / 12)
                                    : 24 - 6 * (this.step - last * 3 / 4) / (last / 12);
                            shadowFrame = frame;
                        } else {
                            frame = this.shots == 0 ? 7 : 4;
                            height = 24;
                            shadowFrame = frame;
                        }
                        break;
                    case 12:
                    case 13:
                        if (this.step == 0 || this.step == last) {
                            height = 0;
                            frame = 3;
                            shadowFrame = 3;
                        } else if (this.step < last / 12 || this.step > last * 11 / 12) {
                            height = this.step < last / 12 ? 6 + 6 * (this.step - last / 12) / (last / 12)
                                    : 12 - 6 * (this.step - last * 11 / 12) / (last / 12);
                            frame = 4;
                            shadowFrame = 4;
                        } else if (this.step < last / 6 || this.step > last * 5 / 6) {
                            frame = this.shots == 0 ? 5 : 4;
                            height = this.step < last / 6 ? 12 + 6 * (this.step - last / 6) / (last / 12)
                                    : 18 - 6 * (this.step - last * 5 / 6) / (last / 12);
                            shadowFrame = frame;
                        } else if (this.step < last / 3 || this.step > last * 2 / 3) {
                            frame = this.shots == 0 ? 6 : 4;
                            height = this.step < last / 3 ? 18 + 6 * (this.step - last / 3) / (last / 6)
                                    : 24 - 6 * (this.step - last * 2 / 3) / (last / 6);
                            shadowFrame = frame;
                        } else {
                            frame = this.shots == 0 ? 7 : 4;
                            height = 24;
                            shadowFrame = frame;
                        }
                        break;
                    // Any other club draws nothing.
                    default:
                        gfx.setClip(0, 0, 240, 320);
                        return;
                }
                // The ball is drawn height px above the ground point and the shadow at the ground
                // point.
                this.drawBallAt(col, row - height, frame, gfx);
                this.drawShadowAt(col, row, shadowFrame, gfx);
                gfx.setClip(0, 0, 240, 320);
                return;
            }
            // Flat segment: the terrain effect first, then ball and shadow swap by one pixel, so
            // the ball sits 1 px up during the middle third.
            this.drawTerrainEffect(gfx, col, row);
            if (this.step >= last / 3 && this.step <= last * 2 / 3) {
                this.drawShadowAt(col, row, 3, gfx);
                this.drawBallAt(col, row - 1, 3, gfx);
            } else {
                this.drawShadowAt(col, row - 1, 3, gfx);
                this.drawBallAt(col, row, 3, gfx);
            }
        } else {
            this.drawTerrainEffect(gfx, col, row);
            this.drawBallAt(col, row, 3, gfx);
        }
    }

    /**
     * Render dispatch by view id; view 102 draws sprite frame 2 at the ball's screen position, and
     * other ids draw nothing.
     */
    public final void draw(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        switch (GameCanvas.stateId) {
            case 0:
                this.drawTrajectory(graphics);
                break;
            case 103:
                this.drawFlight(graphics);
                break;
            case 106:
                this.drawCloseUp(graphics);
                break;
            case 102:
                this.sprite.drawAnimated(graphics, 2, System.currentTimeMillis(), this.game.course.toScreenX(this.ballX), this.game.course.toScreenY(this.ballY), true);
                graphics.setClip(0, 0, 240, 320);
                break;
            default:
                break;
        }
    }

    /**
     * Builds trail as the straight raster line from the ball to target, then bends it sideways for
     * wind. Only x changes, and the last point moves too, by 2 px, since its band value is 2.
     */
    private void applyWind() {
        short[][] line = MathUtil.rasterLine(this.ballX, this.ballY, this.target[0], this.target[1]);
        int trailEnd = line.length;
        this.trailLength = (short)trailEnd;

        for(int i = 0; i < trailEnd; ++i) {
            this.trail[i][0] = line[i][0];
            this.trail[i][1] = line[i][1];
        }

        int strength = this.game.background.windGust;
        // The wind angle is taken modulo 360 here. Stage 6 zeroes both strength and angle, which
        // fails the test below.
        int windAngle = Background.getWindAngle() % 360;
        if (stage == 6) {
            strength = 0;
            windAngle = 0;
        }

        // Bending needs more than 80 points, a strength over 20, and an angle other than 0, 180 or
        // -1. dir is +1 for angles over 180, else -1.
        if (trailEnd > 80 && windAngle != -1 && (windAngle != 0 & windAngle != 180) && strength > 20) {
            int dir = windAngle > 180 ? 1 : -1;
            int bend;
            switch(this.game.swing.clubNo) {
                case 1:
                case 2:
                case 3:
                    // Per point: a band value of 0, 2, 3 or 4 by fraction of the trail, plus a
                    // term that grows as i/15, holds at trailEnd/30, then shrinks as (trailEnd -
                    // i)/15. E.g. trailEnd 120 at i 30 gives band 3 plus 30/15 = 2, so x moves 5 ×
                    // dir; at i 70 it gives band 2 plus 4 = 6.
                    for(int i = 0; i < trailEnd; ++i) {
                        bend = i >= trailEnd / 6 && i != trailEnd
                                ? i >= trailEnd / 4 && i <= trailEnd * 11 / 12
                                ? i >= trailEnd / 3 && i <= trailEnd * 5 / 6
                                ? i >= trailEnd / 2 && i <= trailEnd * 2 / 3 ? 2 : 4 : 3 : 2 : 0;
                        if (i <= trailEnd / 2) {
                            this.trail[i][0] = (short)(this.trail[i][0] + (bend + i / 15) * dir);
                        } else if (i < trailEnd * 2 / 3) {
                            this.trail[i][0] = (short)(this.trail[i][0] + (bend + trailEnd / 30) * dir);
                        } else {
                            this.trail[i][0] = (short)(this.trail[i][0] + (bend + (trailEnd - i) / 15) * dir);
                        }
                    }
                    break;
                case 4:
                case 5:
                case 6:
                case 7:
                    // Clubs 4..7 use later band edges and hold the middle term from 2/3 to 3/4 of
                    // the trail.
                    for(int i = 0; i < trailEnd; ++i) {
                        bend = i >= trailEnd / 12 && i != trailEnd
                                ? i >= trailEnd / 4 && i <= trailEnd * 11 / 12
                                ? i >= trailEnd * 5 / 12 && i <= trailEnd * 5 / 6
                                ? i >= trailEnd * 7 / 12 && i <= trailEnd * 3 / 4 ? 2 : 4 : 3 : 2 : 0;
                        if (i <= trailEnd * 2 / 3) {
                            this.trail[i][0] = (short)(this.trail[i][0] + (bend + i / 15) * dir);
                        } else if (i < trailEnd * 3 / 4) {
                            this.trail[i][0] = (short)(this.trail[i][0] + (bend + trailEnd / 30) * dir);
                        } else {
                            this.trail[i][0] = (short)(this.trail[i][0] + (bend + (trailEnd - i) / 15) * dir);
                        }
                    }
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                    // Clubs 8..11 hold the middle term from 5/12 to 3/4 of the trail.
                    for(int i = 0; i < trailEnd; ++i) {
                        bend = i >= trailEnd / 12 && i != trailEnd
                                ? i >= trailEnd / 6 && i <= trailEnd * 11 / 12
                                ? i >= trailEnd / 4 && i <= trailEnd * 5 / 6
                                ? i >= trailEnd * 5 / 12 && i <= trailEnd * 3 / 4 ? 2 : 4 : 3 : 2 : 0;
                        if (i <= trailEnd * 5 / 12) {
                            this.trail[i][0] = (short)(this.trail[i][0] + (bend + i / 15) * dir);
                        } else if (i < trailEnd * 3 / 4) {
                            this.trail[i][0] = (short)(this.trail[i][0] + (bend + trailEnd / 30) * dir);
                        } else {
                            this.trail[i][0] = (short)(this.trail[i][0] + (bend + (trailEnd - i) / 15) * dir);
                        }
                    }
                    break;
                case 12:
                case 13:
                    // Clubs 12 and 13 use band 0 only at point 0 and hold the middle term from 1/3
                    // to 2/3.
                    for(int i = 0; i < trailEnd; ++i) {
                        bend = i != 0 && i != trailEnd
                                ? i >= trailEnd / 12 && i <= trailEnd * 11 / 12
                                ? i >= trailEnd / 6 && i <= trailEnd * 5 / 6
                                ? i >= trailEnd / 3 && i <= trailEnd * 2 / 3 ? 2 : 4 : 3 : 2 : 0;
                        if (i <= trailEnd / 3) {
                            this.trail[i][0] = (short)(this.trail[i][0] + (bend + i / 15) * dir);
                        } else if (i < trailEnd * 2 / 3) {
                            this.trail[i][0] = (short)(this.trail[i][0] + (bend + trailEnd / 30) * dir);
                        } else {
                            this.trail[i][0] = (short)(this.trail[i][0] + (bend + (trailEnd - i) / 15) * dir);
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Precomputed aim-view arc. y follows a fixed rise table per height, and x moves toward
     * targetX as y climbs, by a factor taken from the height. arcHeight must be 30, 90, 120 or 180;
     * any other value leaves the table untouched.
     */
    private void buildArcPoints(int originX, int originY, int targetX, int arcHeight) {
        int dx = targetX - originX;

        // Each case writes every row's y first and then derives x from that row's y. The top value
        // repeats over the last rows to hold the ball at the peak, e.g. rows 12..22 all sit 126 up
        // for height 180.
        switch(arcHeight) {
            case 30:
                // pointCount matches the rows written: 8, 15, 16 and 23.
                this.pointCount = 8;
                this.shotDistance[0][1] = (short)(originY - 12);
                this.shotDistance[1][1] = (short)(originY - 20);
                this.shotDistance[2][1] = (short)(originY - 24);
                this.shotDistance[3][1] = (short)(originY - 26);
                this.shotDistance[4][1] = (short)(originY - 28);
                this.shotDistance[5][1] = (short)(originY - 29);
                this.shotDistance[6][1] = (short)(originY - 30);
                this.shotDistance[7][1] = (short)(originY - 30);

                for(int i = 0; i < 8; ++i) {
                    this.shotDistance[i][0] = (short)(originX + dx * (30 - this.shotDistance[i][1] + 147) / 30);
                }
                break;
            case 90:
                this.pointCount = 15;
                this.shotDistance[0][1] = (short)(originY - 19);
                this.shotDistance[1][1] = (short)(originY - 34);
                this.shotDistance[2][1] = (short)(originY - 44);
                this.shotDistance[3][1] = (short)(originY - 51);
                this.shotDistance[4][1] = (short)(originY - 55);
                this.shotDistance[5][1] = (short)(originY - 58);
                this.shotDistance[6][1] = (short)(originY - 61);
                this.shotDistance[7][1] = (short)(originY - 63);
                this.shotDistance[8][1] = (short)(originY - 64);
                this.shotDistance[9][1] = (short)(originY - 66);
                this.shotDistance[10][1] = (short)(originY - 67);
                this.shotDistance[11][1] = (short)(originY - 68);
                this.shotDistance[12][1] = (short)(originY - 68);
                this.shotDistance[13][1] = (short)(originY - 68);
                this.shotDistance[14][1] = (short)(originY - 68);

                for(int i = 0; i < 15; ++i) {
                    this.shotDistance[i][0] = (short)(originX + dx * (90 - this.shotDistance[i][1] + 87) / 90);
                }

                return;
            case 120:
                this.pointCount = 16;
                this.shotDistance[0][1] = (short)(originY - 22);
                this.shotDistance[1][1] = (short)(originY - 42);
                this.shotDistance[2][1] = (short)(originY - 56);
                this.shotDistance[3][1] = (short)(originY - 66);
                this.shotDistance[4][1] = (short)(originY - 72);
                this.shotDistance[5][1] = (short)(originY - 77);
                this.shotDistance[6][1] = (short)(originY - 80);
                this.shotDistance[7][1] = (short)(originY - 82);
                this.shotDistance[8][1] = (short)(originY - 84);
                this.shotDistance[9][1] = (short)(originY - 86);
                this.shotDistance[10][1] = (short)(originY - 88);
                this.shotDistance[11][1] = (short)(originY - 89);
                this.shotDistance[12][1] = (short)(originY - 90);
                this.shotDistance[13][1] = (short)(originY - 90);
                this.shotDistance[14][1] = (short)(originY - 90);
                this.shotDistance[15][1] = (short)(originY - 90);

                for(int i = 0; i < 16; ++i) {
                    this.shotDistance[i][0] = (short)(originX + dx * (120 - this.shotDistance[i][1] + 57) / 120);
                }

                return;
            case 180:
                this.pointCount = 23;
                this.shotDistance[0][1] = (short)(originY - 31);
                this.shotDistance[1][1] = (short)(originY - 59);
                this.shotDistance[2][1] = (short)(originY - 78);
                this.shotDistance[3][1] = (short)(originY - 92);
                this.shotDistance[4][1] = (short)(originY - 101);
                this.shotDistance[5][1] = (short)(originY - 108);
                this.shotDistance[6][1] = (short)(originY - 112);
                this.shotDistance[7][1] = (short)(originY - 115);
                this.shotDistance[8][1] = (short)(originY - 118);
                this.shotDistance[9][1] = (short)(originY - 120);
                this.shotDistance[10][1] = (short)(originY - 123);
                this.shotDistance[11][1] = (short)(originY - 125);
                this.shotDistance[12][1] = (short)(originY - 126);
                this.shotDistance[13][1] = (short)(originY - 126);
                this.shotDistance[14][1] = (short)(originY - 126);
                this.shotDistance[15][1] = (short)(originY - 126);
                this.shotDistance[16][1] = (short)(originY - 126);
                this.shotDistance[17][1] = (short)(originY - 126);
                this.shotDistance[18][1] = (short)(originY - 126);
                this.shotDistance[19][1] = (short)(originY - 126);
                this.shotDistance[20][1] = (short)(originY - 126);
                this.shotDistance[21][1] = (short)(originY - 126);
                this.shotDistance[22][1] = (short)(originY - 126);

                for(int i = 0; i < 23; ++i) {
                    this.shotDistance[i][0] = (short)(originX + dx * (180 - this.shotDistance[i][1]) / 180);
                }
                return;
            default:
                break;
        }
    }

    /**
     * Draws the aim guide first and then the ball, which ends up on top. In a star challenge, the
     * ball's size is kept for the star hit test. frame is a ball frame (1..7), not a sprite frame.
     */
    private void drawBallAt(int x, int y, int frame, Graphics gfx) {
        this.drawAimGuide(gfx, x, y, frame);
        int width = 0;
        int height = 0;
        this.frameTick++;
        if (this.frameTick > 2) this.frameTick = 0;

        // Ball frames map to sprite frames: 1..3 to 0, 4 and 5 to 1, 6 to 2, and 7 to 7. Other
        // values draw nothing and leave the star size at 0.
        switch (frame) {
            case 1:
            case 2:
            case 3:
                this.sprite.drawAnimated(gfx, 0, System.currentTimeMillis(), x, y, true);
                if (Course.starChallenge) {
                    width = this.sprite.measureWidth(0);
                    height = this.sprite.measureHeight(0);
                }
                break;
            case 4:
            case 5:
                this.sprite.drawAnimated(gfx, 1, System.currentTimeMillis(), x, y, true);
                if (Course.starChallenge) {
                    width = this.sprite.measureWidth(1);
                    height = this.sprite.measureHeight(1);
                }
                break;
            case 6:
                this.sprite.drawAnimated(gfx, 2, System.currentTimeMillis(), x, y, true);
                if (Course.starChallenge) {
                    width = this.sprite.measureWidth(2);
                    height = this.sprite.measureHeight(2);
                }
                break;
            case 7:
                this.sprite.drawAnimated(gfx, 7, System.currentTimeMillis(), x, y, true);
                if (Course.starChallenge) {
                    width = this.sprite.measureWidth(7);
                    height = this.sprite.measureHeight(7);
                }
                break;
            default:
                break;
        }
        gfx.setClip(0, 0, 240, 320);
        this.checkStars(x, y, width, height);
    }

    /**
     * The guide is drawn only while step is inside the trail and the ball frame is 4 or more.
     * stage picks one of six styles; styles 1, 2, 4, 5 and 6 advance animFrame once per call,
     * while style 3 does so only for frame 7.
     */
    private void drawAimGuide(Graphics gfx, int x, int y, int frame) {
        if (this.step >= this.trailLength || frame < 4) return;
        switch (stage) {
            case 1: {
                int[] pts = new int[2];
                gfx.setColor(0xFFFFFF);
                // Five rays start 3 and 2 px to the -90° side, at the ball, and 1 and 2 px to the
                // +90° side, and run back along aimAngle + 180.
                for (int i0 = 0; i0 < 5; ++i0) {
                    this.rayLength = this.clubLengths[this.animFrame % 4][2 - Math.abs(2 - i0)];
                    if (i0 < 2) {
                        pts = MathUtil.project(x, y, this.aimAngle - 90, 3 - i0);
                    } else if (i0 == 2) {
                        pts[0] = x;
                        pts[1] = y;
                    } else {
                        pts = MathUtil.project(x, y, this.aimAngle + 90, i0 - 2);
                    }
                    int[] tipPt = MathUtil.project(pts[0], pts[1], this.aimAngle + 180, this.rayLength);
                    this.rayPixels = MathUtil.rasterLine(pts[0], pts[1], tipPt[0], tipPt[1]);
                    // Pixels are coloured by position: the centre ray is white for its first
                    // fifth, side rays are white for their first third with a distinct last pixel,
                    // and outer rays have three bands split at 3/8 and 5/8.
                    for (int i = 0; i < this.rayPixels.length; ++i) {
                        if (Math.abs(2 - i0) == 0) {
                            if (i < this.rayPixels.length / 5) {
                                gfx.setColor(0xFFFFFF);
                            } else {
                                gfx.setColor(253, 248, 82);
                            }
                        } else if (Math.abs(2 - i0) == 1) {
                            if (i < this.rayPixels.length / 3) {
                                gfx.setColor(0xFFFFFF);
                            } else if (i == this.rayPixels.length - 1) {
                                gfx.setColor(251, 154, 21);
                            } else {
                                gfx.setColor(250, 191, 65);
                            }
                        } else if (i < this.rayPixels.length * 3 / 8) {
                            gfx.setColor(0xFFFFFF);
                        } else if (i < this.rayPixels.length * 5 / 8) {
                            gfx.setColor(253, 190, 78);
                        } else {
                            gfx.setColor(253, 136, 5);
                        }
                        gfx.drawLine(this.rayPixels[i][0], this.rayPixels[i][1], this.rayPixels[i][0], this.rayPixels[i][1]);
                    }
                }
                ++this.animFrame;
                break;
            }
            case 2: {
                int[] pts = new int[2];
                gfx.setColor(0xFFFFFF);
                // Seven plain white rays, starting from 4, 3 and 2 px on one side, the ball, and 1
                // to 3 px on the other, with lengths from altitudeLengths.
                for (int i1 = 0; i1 < 7; ++i1) {
                    this.rayLength = this.altitudeLengths[this.animFrame % 3][i1];
                    if (i1 < 3) {
                        pts = MathUtil.project(x, y, this.aimAngle - 90, 4 - i1);
                    } else if (i1 == 3) {
                        pts[0] = x;
                        pts[1] = y;
                    } else {
                        pts = MathUtil.project(x, y, this.aimAngle + 90, i1 - 3);
                    }
                    int[] tipPt = MathUtil.project(pts[0], pts[1], this.aimAngle + 180, this.rayLength);
                    gfx.drawLine(pts[0], pts[1], tipPt[0], tipPt[1]);
                }
                ++this.animFrame;
                break;
            }
            case 3: {
                // Only ball frame 7 gets rings. ringOffset = 8 + 5 × ring + 2 × (animFrame % 5),
                // so it ranges 8..26, and each arc is clipped to a 13-px-tall strip beside the
                // ball that narrows as ringOffset passes 18.
                if (frame != 7) break;
                ++this.animFrame;
                int[] xy = new int[2];
                gfx.setColor(0xFFFFFF);
                for (int i2 = 0; i2 < 3; ++i2) {
                    int ringOffset = 8 + i2 * 5 + this.animFrame % 5 * 2;
                    xy[0] = x - ringOffset;
                    xy[1] = y - 6;
                    if (xy[0] < x - 18) {
                        gfx.setClip(x - 18, xy[1], 5 - (ringOffset - 18), 13);
                    } else {
                        gfx.setClip(xy[0], xy[1], 5, 13);
                    }
                    gfx.drawArc(xy[0], y - 15, 30, 30, 0, 360);
                    xy[0] = x + ringOffset;
                    if (ringOffset + 5 > 18) {
                        gfx.setClip(xy[0], xy[1], 18 - ringOffset, 13);
                    } else {
                        gfx.setClip(xy[0], xy[1], 5, 13);
                    }
                    gfx.drawArc(xy[0] - 30, y - 15, 30, 30, 0, 360);
                }
                break;
            }
            case 4: {
                int[] pts = new int[2];
                gfx.setColor(0x000000);
                // Black dots behind the ball. Even and odd animFrame values place them
                // differently; ray 1 is shown only on even frames, and ray 3 draws nothing.
                for (int i3 = 0; i3 < 5; ++i3) {
                    if (i3 < 2) {
                        pts = MathUtil.project(x, y, this.aimAngle - 90, 3 - i3);
                    } else if (i3 == 2) {
                        pts[0] = x;
                        pts[1] = y;
                    } else {
                        pts = MathUtil.project(x, y, this.aimAngle + 90, i3 - 2);
                    }
                    switch (i3) {
                        case 0:
                            if (this.animFrame % 2 == 0) {
                                pts = MathUtil.project(pts[0], pts[1], this.aimAngle + 180, 10);
                            } else {
                                int[] tmp = MathUtil.project(pts[0], pts[1], this.aimAngle + 180, 5);
                                gfx.fillRect(tmp[0], tmp[1], 2, 2);
                                pts = MathUtil.project(pts[0], pts[1], this.aimAngle + 180, 15);
                            }
                            gfx.fillRect(pts[0], pts[1], 2, 2);
                            break;
                        case 1:
                            if (this.animFrame % 2 == 0) {
                                pts = MathUtil.project(pts[0], pts[1], this.aimAngle + 180, 18);
                            } else {
                                continue;
                            }
                            gfx.fillRect(pts[0], pts[1], 2, 2);
                            break;
                        case 4:
                            if (this.animFrame % 2 == 0) {
                                pts = MathUtil.project(pts[0], pts[1], this.aimAngle + 180, 8);
                            } else {
                                pts = MathUtil.project(pts[0], pts[1], this.aimAngle + 180, 12);
                            }
                            gfx.fillRect(pts[0], pts[1], 2, 2);
                            break;
                        case 2:
                            if (this.animFrame % 2 == 0) {
                                int[] tmp = MathUtil.project(pts[0], pts[1], this.aimAngle + 180, 15);
                                gfx.fillRect(tmp[0], tmp[1], 2, 2);
                                tmp = MathUtil.project(pts[0], pts[1], this.aimAngle + 180, 25);
                                gfx.fillRect(tmp[0], tmp[1], 2, 2);
                                pts = MathUtil.project(pts[0], pts[1], this.aimAngle + 180, 28);
                            } else {
                                int[] tmp = MathUtil.project(pts[0], pts[1], this.aimAngle + 180, 18);
                                gfx.fillRect(tmp[0], tmp[1], 2, 2);
                                tmp = MathUtil.project(pts[0], pts[1], this.aimAngle + 180, 25);
                                gfx.fillRect(tmp[0], tmp[1], 1, 1);
                                pts = MathUtil.project(pts[0], pts[1], this.aimAngle + 180, 30);
                            }
                            gfx.fillRect(pts[0], pts[1], 1, 1);
                            break;
                        default:
                            break;
                    }
                }
                ++this.animFrame;
                break;
            }
            case 5: {
                int[] pts = new int[2];
                // Three rays at -2, 0 and +2 px, each shaded in three bands split at 3/5 and 4/5
                // of its length.
                for (int i4 = 0; i4 < 3; ++i4) {
                    this.rayLength = this.bandLengths[this.animFrame % 3][i4];
                    if (i4 == 0) {
                        pts = MathUtil.project(x, y, this.aimAngle - 90, 2);
                    } else if (i4 == 1) {
                        pts[0] = x;
                        pts[1] = y;
                    } else {
                        pts = MathUtil.project(x, y, this.aimAngle + 90, 2);
                    }
                    int[] tipPt = MathUtil.project(pts[0], pts[1], this.aimAngle + 180, this.rayLength);
                    this.rayPixels = MathUtil.rasterLine(pts[0], pts[1], tipPt[0], tipPt[1]);
                    for (int i = 0; i < this.rayPixels.length; ++i) {
                        if (i < this.rayPixels.length * 3 / 5) {
                            gfx.setColor(181, 255, 254);
                        } else if (i < this.rayPixels.length * 4 / 5) {
                            gfx.setColor(138, 225, 224);
                        } else {
                            gfx.setColor(104, 193, 192);
                        }
                        gfx.drawLine(this.rayPixels[i][0], this.rayPixels[i][1], this.rayPixels[i][0], this.rayPixels[i][1]);
                    }
                }
                ++this.animFrame;
                break;
            }
            case 6: {
                // Alternates sprite frames 13 and 14 on the ball.
                this.sprite.drawAnimated(gfx, this.animFrame % 2 == 0 ? 13 : 14, System.currentTimeMillis(), x, y, true);
                ++this.animFrame;
                break;
            }
            default:
                break;
        }
        // The clip is reset here because stage 3 narrows it.
        gfx.setClip(0, 0, 240, 320);
    }

    /**
     * In a star challenge, the ball's rectangle is tested against every waiting object of type 29
     * (frame == -1) in screen coordinates. A hit plays TRACK_STAR once and sets its frame to 0, so
     * it does not fire again.
     */
    private void checkStars(int x, int y, int width, int height) {
        if (!Course.starChallenge) return;
        for (int i = 0; i < this.game.sceneObjects.length; ++i) {
            // Object positions are shifted by the course camera so they compare in screen space
            // with the ball's drawn rectangle.
            if (this.game.sceneObjects[i] != null && this.game.sceneObjects[i].frame == -1 && this.game.sceneObjects[i].type == 29 && GameCanvas.rectsOverlap(this.game.sceneObjects[i].posX - this.game.course.cameraX, this.game.sceneObjects[i].posY - this.game.course.cameraY, this.game.sceneObjects[i].width, this.game.sceneObjects[i].height, x, y, width, height)) {
                this.game.playSound(GameCanvas.TRACK_STAR);
                this.game.sceneObjects[i].frame = 0;
            }
        }
    }

    private void drawShadowAt(int x, int y, int frame, Graphics gfx) {
        switch (frame) {
            case 3:
                ++y;
                this.sprite.drawAnimated(gfx, 10, System.currentTimeMillis(), x, y, true);
                break;
            case 4:
                y += 3;
                this.sprite.drawAnimated(gfx, 8, System.currentTimeMillis(), x, y, true);
                break;
            case 5:
                y += 5;
                this.sprite.drawAnimated(gfx, 3, System.currentTimeMillis(), x, y, true);
                break;
            case 6:
                y += 7;
                this.sprite.drawAnimated(gfx, 3, System.currentTimeMillis(), x, y, true);
                break;
            case 7:
                x -= 2;
                y += 9;
                this.sprite.drawAnimated(gfx, 9, System.currentTimeMillis(), x, y, true);
                break;
            default:
                break;
        }
        gfx.setClip(0, 0, 240, 320);
    }

    /**
     * Returns every active scene object (frame 0 or more) to frame -1 with no path. That is the
     * waiting state checkStars tests, so a type-29 object already hit can be hit again.
     */
    private void clearObstacles() {
        for (int i = 0; i < this.game.sceneObjects.length; ++i) {
            if (this.game.sceneObjects[i] != null && this.game.sceneObjects[i].frame >= 0) {
                this.game.sceneObjects[i].frame = -1;
                this.game.sceneObjects[i].path = null;
                this.game.sceneObjects[i].pathIndex = -1;
            }
        }
    }

    /**
     * Settles one landing. It records the tile in course.terrain and returns the ball to lastBall
     * after 8 effect frames on tile 5 or 8; otherwise it cuts force by a per-tile quality and
     * projects the next bounce into target.
     */
    private void finishShot() {
        int terrain = this.game.course.tileAt(this.ballX, this.ballY);
        int clubType = this.game.swing.clubNo;
        int quality = 0;
        this.game.course.terrain = terrain;
        // On tiles 5 and 8, force and target are left alone. Before 8 effect frames nothing
        // happens; after them the ball returns to lastBall, swing.shotCount goes up by 1 and the
        // scene objects reset.
        if (terrain == 5 || terrain == 8) {
            if (this.effectFrames >= 8) {
                this.effectFrames = 0;
                this.state = 8;
                this.game.swing.shotCount++;
                this.ballX = this.lastBall[0];
                this.ballY = this.lastBall[1];
                this.clearObstacles();
            }
            return;
        }
        // quality is the share of force lost, and 100 stops the ball. Tile 4 gives 100; tile 2
        // gives 50 for clubs under 6, else 100. Tile 0 gives 30, 75 or 50 and tile 1 gives 20, 80
        // or 30 for clubs under 6, 6..12 and 13 or more. Tile 3 and any other tile give 0.
        if (terrain == 4) {
            quality = 100;
        } else if (terrain == 2) {
            quality = clubType < 6 ? 50 : 100;
        } else {
            if (terrain == 0) {
                quality = 30;
                if (clubType >= 6) quality = 75;
                if (clubType >= 13) quality = 50;
            } else if (terrain == 1) {
                quality = 20;
                if (clubType >= 6) quality = 80;
                if (clubType >= 13) quality = 30;
            } else if (terrain == 3) {
                quality = 0;
            }
        }
        // What remains is divided more the stronger the shot: over 100 by 8, over 50 by 3, over 20
        // by 2, else ×0.9. E.g. force 120 on tile 0 with club 3 gives 120 × 70 / 100 / 8 = 10;
        // force 40 on tile 1 with club 8 gives 4.
        if (this.force > 100) {
            this.force = this.force * (100 - quality) / 100 / 8;
        } else if (this.force > 50) {
            this.force = this.force * (100 - quality) / 100 / 3;
        } else if (this.force > 20) {
            this.force = this.force * (100 - quality) / 100 / 2;
        } else {
            this.force = this.force * 9 * (100 - quality) / 100 / 10;
        }
        int distance = distanceForRow(this.screenY);
        // In the course view the bounce distance is the reduced force, halved on terrain 1 and cut
        // further by parRow[2]: 5 halves it again, 4 takes 70%, 3 takes 90%.
        if (GameCanvas.stateId == 103) {
            distance = this.force;
            if (this.game.course.tileAt(this.ballX, this.ballY) == 1) {
                distance /= 2;
                if (this.game.parRow[2] == 5) distance /= 2;
                if (this.game.parRow[2] == 4) distance = distance * 7 / 10;
                if (this.game.parRow[2] == 3) distance = distance * 9 / 10;
            }
        }
        // rayAngle keeps the final direction for the landing streak in drawTerrainEffect.
        int angle = this.aimAngle + angleAdjust(this.screenY, this.screenX - 120);
        this.rayAngle = angle;
        // Outside the course view the ball jumps to target at once; in view 103, walkTrail builds
        // a trail to it.
        this.target = MathUtil.project(this.ballX, this.ballY, angle, distance);
        if (GameCanvas.stateId != 103) {
            this.ballX = this.target[0];
            this.ballY = this.target[1];
        }
    }

    /**
     * Probes the point itself, then 4 units left, up, right and down, then the four diagonals. The
     * first tile-8 hit is stored in hitX/hitY, so this order decides which point wins.
     */
    private boolean findWaterNear(int x, int y) {
        int[][] probes = new int[][]{{x, y}, {x - 4, y}, {x, y - 4}, {x + 4, y}, {x, y + 4}, {x - 4, y - 4}, {x - 4, y + 4}, {x + 4, y - 4}, {x + 4, y + 4}};
        for (int i = 0; i < probes.length; ++i) {
            if (this.game.course.tileAt(probes[i][0], probes[i][1]) == 8) {
                this.hitX = probes[i][0];
                this.hitY = probes[i][1];
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the ball back along trail. It finds the last point after 0 that is not on tile 8, 5 or
     * 9, then steps back 8 points and 4 more on each try until a point has no tile 8 in
     * findWaterNear's probes and is not on 5 or 9. E.g. lastGood 100 tries 92, 88, 84 and so on;
     * reaching the start puts the ball on trail[0].
     */
    public final void rewindTrail() {
        short trailEnd = this.trailLength;
        int lastGood = 0;
        for (int i = trailEnd - 1; i > 0; i--) {
            int terrain = this.game.course.tileAt(this.trail[i][0], this.trail[i][1]);
            if (terrain != 8 && terrain != 5 && terrain != 9) {
                lastGood = i;
                break;
            }
        }
        // step back along the trail until a playable point is found
        int stepBack = 8;
        while (true) {
            if (lastGood - stepBack <= 0) {
                stepBack = lastGood;
                break;
            }
            int terrain = this.game.course.tileAt(this.trail[lastGood - stepBack][0], this.trail[lastGood - stepBack][1]);
            if (!this.findWaterNear(this.trail[lastGood - stepBack][0], this.trail[lastGood - stepBack][1]) && terrain != 5 && terrain != 9) {
                break;
            }
            stepBack += 4;
        }

        this.ballX = this.trail[lastGood - stepBack][0];
        this.ballY = this.trail[lastGood - stepBack][1];
    }
}
