/*
 * Runs a two-meter swing. handleInput is a per-call state machine driven by an action code and
 * game.prevAction: 0 waits, 2 is ready, 4 fills the power gauge, 5 drains it, 6 runs the accuracy
 * meter, 11 waits out an alert, and 8 ignores input. Along the way it sets powerMeter,
 * shotDistance and swingPower. render draws the gauge from those values and is the only code that
 * sets gaugeWidth and gaugeHeight, which handleInput, computeDistance and drawPowerBar read.
 * computeDistance and getRollBonus then turn the stopped values into a carry length and a roll.
 * Club lengths come from the static adjustedDistances, which is shared by every instance.
 */
package app.golf;

import javax.microedition.lcdui.Graphics;

public final class Swing {
    private GameCanvas game;
    public static final String[] clubNames = {"1W", "3W", "5W", "2I", "3I", "4I", "5I", "6I", "7I", "8I", "9I", "PW", "SW",
            "PUTTER"};
    public int powerLevel;
    public static final int[] clubModifiers = {0, 3, 3, 3, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 4, 4};
    /**
     * Four rows of 15 lengths, one row per club level. The column is clubNo - 1 (see
     * computeDistance).
     */
    public static final int[] clubDistances = {270, 250, 220, 205, 195, 185, 170, 165, 155, 140, 130, 120, 100, 34, 10, 260, 240,
            210, 195, 185, 175, 160, 155, 145, 135, 125, 115, 95, 34, 10, 250, 230, 200, 185, 175, 165, 155, 150, 140,
            130, 120, 110, 90, 34, 10, 230, 210, 190, 170, 165, 155, 150, 140, 135, 120, 110, 105, 85, 34, 10};
    /**
     * clubDistances plus the offset from applyOffset. Every lookup reads this table, not
     * clubDistances. It is allocated by the constructor, so applyOffset needs a Swing to have been
     * built first.
     */
    public static int[] adjustedDistances;
    public int clubNo;
    /**
     * Either 0 or 1. A value of 1 scales the carry to 3/10 in computeDistance and multiplies the
     * aim rate by 10/3 in updateAimRate.
     */
    private int aimMode;
    public int countdown = 0;
    public int shotDistance;
    public int swingPower;
    public int powerMeter;
    public boolean rising = false;
    public boolean resetPending = false;
    private int holdCounter = 0;
    public int shotCount;
    public int targetDistance;
    public int state;
    /**
     * The amount the gauge moves per call. It is chosen when state 0 accepts a swing.
     */
    private int powerStep = 4;
    public Sprite animation;
    public int aimRate;
    private int gaugeWidth;
    private int gaugeHeight;

    public final void clearAnimation() {
        animation = null;
    }

    public final void loadAnimation(String name) {
        animation = new Sprite(ResourceLoader.getInstance().loadBytes(name), -1, true);
    }

    /**
     * Each entry is rebuilt from the base table, so repeated calls replace the offset rather than
     * add to it. An offset of 10 turns 270 into 280.
     */
    public static void applyOffset(int offset) {
        for (int idx = 0; idx < clubDistances.length; idx++) {
            adjustedDistances[idx] = clubDistances[idx] + offset;
        }
    }

    public Swing(GameCanvas game) {
        this.game = game;
        // Rebuilding the static table discards any earlier applyOffset for every instance.
        adjustedDistances = new int[clubDistances.length];
        for (int i = 0; i < clubDistances.length; i++) {
            adjustedDistances[i] = clubDistances[i];
        }
        clubNo = 1;
        shotCount = 0;
        shotDistance = 0;
        swingPower = 0;
        powerMeter = 0;
        // This reads game.course, so the course must exist before a Swing is constructed.
        updateTargetDistance();
        this.state = 0;
        game.controlMode = 0;
    }

    public final int computeDistance() {
        // Each of the four 15-entry rows of the distance table belongs to one club level: a
        // parRow[0] of 5 selects row 0 and a level of 2 selects row 3, and clubNo 1..15
        // then picks the column. Any level outside 2..5 or any clubNo outside 1..15 reads out
        // of bounds.
        int distance = (adjustedDistances[(5 - game.parRow[0]) * 15 + clubNo - 1] * 2 * shotDistance) / gaugeWidth;
        if (aimMode == 1) {
            // The same length scaled by 3/10, so 540 becomes 162.
            distance = (adjustedDistances[(5 - game.parRow[0]) * 15 + clubNo - 1] * 2 * shotDistance * 3) / gaugeWidth / 10;
        }
        distance = (distance * game.course.powerScale) / 100;

        // scale by Course.eventType
        distance = (distance * (7 + (5 - Course.eventType))) / 7;

        // higher power levels shorten the shot
        switch (powerLevel) {
            // A length of 540 becomes 486 at level 3 and 432 at level 4.
            case 3:
                distance = (distance * 9) / 10;
                break;
            case 4:
                distance = (distance * 8) / 10;
                break;
            default:
                break;
        }

        return distance;
    }

    /**
     * Levels 0, 1 and 2 add nothing. Level 3 gives 5 and level 4 gives 10, positive only when
     * swingPower is above zero, so a meter stopped at zero gives -5 or -10.
     */
    public final int getRollBonus() {
        int rollBonus = 0;
        switch (powerLevel) {
            case 1:
            case 2:
                rollBonus = 0;
                break;
            case 3:
                return swingPower > 0 ? 5 : -5;
            case 4:
                rollBonus = swingPower > 0 ? 10 : -10;
                break;
            default:
                break;
        }
        return rollBonus;
    }

    public final void handleInput(int action) {
        if (game.hole.phase == 4) {
            return;
        }
        // In control mode 1, key 5 in states 2 and 4 acts as key 2, so either key starts and fills
        // the gauge.
        if (game.controlMode == 1 && action == 5 && (state == 2 || state == 4)) {
            action = 2;
        }
        switch (state) {
            case 0:
                // waiting for player input
                if (action == 5) {
                    // A pending alert takes priority: state 11 then waits for any key.
                    if (game.hud.alertActive) {
                        state = 11;
                        game.holdFrames = 0;
                        return;
                    }
                    // While a hazard is set, the press is consumed and the state stays 0.
                    if (game.course.hazard != 0) {
                        game.holdFrames = 0;
                        return;
                    }
                    powerStep = 4;
                    // gauge speed depends on the lie and the club levels
                    if (GameCanvas.stateId != 106) {
                        // The step depends on the lie and on parRow[1]. For example, tile 4 with
                        // parRow[1] of 3 gives 5, and with 5 or more gives 4.
                        int lieIndex = game.course.tileAt(game.course.ballX, game.course.ballY);
                        if (lieIndex == 2) {
                            powerStep = game.parRow[1] < 5 ? 4 : 3;
                        } else if (lieIndex == 4) {
                            powerStep = game.parRow[1] < 5 ? 5 : 4;
                        } else {
                            powerStep = game.parRow[1] < 5 ? 3 : 2;
                        }
                    } else {
                        // In mode 106 the step depends on parRow[3]: below 3 it is 4, from 3
                        // to 4 it is 3, and 5 or above it is 2.
                        powerStep = game.parRow[3] < 5 ? game.parRow[3] <= 2 ? 4 : 3 : 2;
                    }
                    // Stage 1 multiplies the step by 3/2 and stage 2 by 2/3, with integer
                    // rounding: 3 becomes 4, and 4 becomes 2.
                    if (HoleController.stage == 1) {
                        powerStep = (powerStep * 3) / 2;
                    } else if (HoleController.stage == 2) {
                        powerStep = (powerStep * 2) / 3;
                    }
                    state = 2;
                    if (GameCanvas.stateId != 106) {
                        // aimMode is 1 only for club 13 when 3/10 of its length exceeds the
                        // target. At level 5 that is 100 * 3 / 10 = 30, so a target of 20 gives 1
                        // and a target of 30 gives 0.
                        aimMode = clubNo != 13
                                || (adjustedDistances[(5 - game.parRow[0]) * 15 + clubNo - 1] * 3) / 10 <= targetDistance ? 0
                                : 1;
                    } else {
                        // In state 106, aimMode is 1 only within 20 units of the hole.
                        aimMode = MathUtil.distance(game.course.ballX, game.course.ballY, game.course.holeX, game.course.holeY) < 20
                                ? 1 : 0;
                    }
                    updateAimRate();
                }
                // Action 8 cycles clubs 1..13, so club 14 is never reached this way. A fresh press
                // changes club at once. While the key is held, holdCounter counts 0..19 and the
                // next call after that changes club, so holding steps once per 21 calls.
                if (GameCanvas.stateId != 106 && action == 8) {
                    game.playSound(GameCanvas.TRACK_STAR);
                    if (action != game.prevAction) {
                        holdCounter = 0;
                        clubNo = clubNo == 13 ? 1 : clubNo + 1;
                        // After a club change, the aim length, the flag and the course view are
                        // recomputed.
                        game.course.updateAimLength();
                        game.course.placeFlag();
                        game.course.refresh();
                        return;
                    } else if (action == game.prevAction) {
                        if (holdCounter >= 20) {
                            holdCounter = 0;
                            clubNo = clubNo == 13 ? 1 : clubNo + 1;
                            game.course.updateAimLength();
                            game.course.placeFlag();
                            game.course.refresh();
                            return;
                        } else if (holdCounter < 20) {
                            holdCounter++;
                            return;
                        }
                    }
                }
                break;
            case 2:
                // start power gauge
                rising = true;
                // Only a fresh press starts filling, so a key still held from state 0 does not.
                if (game.controlMode == 0 && action == 5 && game.prevAction != 5 || game.controlMode == 1 && action == 2 && game.prevAction != 2) {
                    state = 4;
                }
                // Action 7 cancels back to state 0 and asks the game to reset.
                if (action == 7) {
                    powerMeter = 0;
                    shotDistance = 0;
                    game.idleTime = 0;
                    game.holdFrames = 0;
                    state = 0;
                    game.resetRequested = true;
                }
                // Action 10 flips aimMode and recomputes aimRate, staying in state 2.
                if (action == 10) {
                    game.holdFrames = 0;
                    aimMode = aimMode == 0 ? 1 : 0;
                    updateAimRate();
                    return;
                }
                break;
            case 4:
                // power gauge filling
                if (game.controlMode == 0 && action == 5 && game.prevAction != 5) {
                    state = 5;
                    return;
                }
                // Mode 0 fills on every call; mode 1 fills only while key 2 is held. The meter
                // jumps to 8 first and then climbs by powerStep, capped at gaugeWidth. With a step
                // of 4 and a width of 80 it goes 0, 8, 12, … 80, and the call after reaching 80
                // switches to draining.
                if (game.controlMode == 1 && action == 2 || game.controlMode == 0) {
                    if (powerMeter >= gaugeWidth) {
                        state = 5;
                        rising = false;
                        powerMeter = gaugeWidth;
                        return;
                    }
                    powerMeter = powerMeter < 8 ? 8 : powerMeter + powerStep;
                    if (powerMeter > gaugeWidth) {
                        powerMeter = gaugeWidth;
                    }
                    shotDistance = powerMeter;
                    return;
                }
                // Releasing key 2 in mode 1 starts draining. resetPending then makes state 5
                // ignore key 2.
                state = 5;
                if (game.controlMode == 1) {
                    resetPending = true;
                    return;
                }
                break;
            case 5:
                // power gauge draining
                if (game.controlMode == 1 && action == 2 && resetPending) {
                    action = 0;
                }
                // The swing is confirmed here. powerMeter is lifted to at least 9 as the starting
                // point of the accuracy meter, swingPower takes the chosen shotDistance, and
                // countdown starts at 10.
                if (game.controlMode == 1 && action == 1 || game.controlMode == 0 && game.prevAction == 5) {
                    if (powerMeter <= 8) {
                        powerMeter = 9;
                    }
                    if (game.controlMode == 0 && action == 5) {
                        game.idleTime = 0;
                        game.holdFrames = 0;
                    }
                    if (game.controlMode == 1 && action == 1) {
                        rising = false;
                        game.idleTime = 0;
                        game.holdFrames = 0;
                    }
                    swingPower = shotDistance;
                    countdown = 10;
                    state = 6;
                    return;
                }
                // A fully drained gauge returns to state 2, ready for a new press, and clears
                // resetPending.
                if (powerMeter <= 0) {
                    powerMeter = 0;
                    shotDistance = 0;
                    state = 2;
                    rising = true;
                    resetPending = false;
                    return;
                }
                // Holding key 2 in mode 1, which is possible only while resetPending is clear,
                // lowers the meter by 1 per call but never below 64.
                if (game.controlMode == 1 && action == 2 && game.prevAction == 2) {
                    if (powerMeter > 64) {
                        powerMeter--;
                    }
                    shotDistance = powerMeter;
                    return;
                }
                // Otherwise the gauge drains by powerStep per call, stopping at 0.
                if (!rising || game.controlMode == 1) {
                    powerMeter -= powerStep;
                    if (powerMeter <= 0) {
                        powerMeter = 0;
                    }
                    shotDistance = powerMeter;
                    return;
                }
                break;
            case 6:
                // stop swing meter
                if (game.controlMode == 1 && action == 1 && game.prevAction != 1) {
                    swingPower = powerMeter;
                    powerLevel = powerTier(swingPower);
                    state = 8;
                    if (swingPower > 10 || swingPower < -10) {
                        shotDistance = 8;
                    }
                    countdown = 10;
                    return;
                }
                // countdown runs down on every call after the mode 1 check, and limits how long
                // mode 0 keeps the meter moving while key 5 is held.
                countdown--;
                // Mode 0 uses a wider upper limit, allowing up to 30 before shotDistance is cut to
                // 8.
                if (game.controlMode == 0 && action == 5 && game.prevAction != 5) {
                    swingPower = powerMeter;
                    powerLevel = powerTier(swingPower);
                    state = 8;
                    if (swingPower > 30 || swingPower < -10) {
                        shotDistance = 8;
                    }
                    countdown = 10;
                    return;
                }
                // The meter keeps moving unless, in mode 0, countdown has reached 0 while key 5 is
                // still held. Rising, it climbs to gaugeWidth and then reverses. Falling below -10
                // ends the swing on its own at level 4.
                if (game.controlMode == 1 || countdown > 0 || game.controlMode == 0 && action != 5) {
                    if (!rising) {
                        powerMeter -= powerStep;
                    } else {
                        powerMeter += powerStep;
                        if (powerMeter >= gaugeWidth) {
                            rising = false;
                        }
                    }
                    swingPower = powerMeter;
                    if (swingPower < -10) {
                        state = 8;
                        powerLevel = 4;
                    }
                }
                break;
            case 11:
                // Any non-zero action clears the alert wait, returns to state 0 and requests a
                // reset.
                if (action != 0) {
                    state = 0;
                    game.resetRequested = true;
                    game.holdFrames = 0;
                    return;
                }
                break;
            // All other states, including 8, ignore input.
            default:
                return;
        }
    }

    /**
     * In state 106 the club is forced to 14 and the course refresh is skipped. Otherwise club 14
     * becomes 1, terrain 4 selects club 13, and any other terrain lets selectClub pick by the
     * target distance.
     */
    public final void resetHole() {
        game.hud.alertActive = false;
        state = 0;
        shotDistance = 0;
        swingPower = 0;
        powerMeter = 0;
        powerLevel = 0;
        updateTargetDistance();
        if (GameCanvas.stateId == 106) {
            clubNo = 14;
            return;
        } else {
            if (clubNo == 14) {
                clubNo = 1;
            }
            if (game.course.terrain == 4) {
                clubNo = 13;
            } else {
                selectClub(targetDistance);
            }
        }
        game.course.refresh();
    }

    private void updateTargetDistance() {
        // The target is half the ball-to-hole distance, truncated.
        targetDistance = MathUtil.distance(game.course.ballX, game.course.ballY, game.course.holeX, game.course.holeY) / 2;
    }

    /**
     * Grades by size in either direction: within ±1 gives 1, ±4 gives 2, ±8 gives 3, and anything
     * larger gives 4. For example, -6 gives 3 and 12 gives 4.
     */
    private static int powerTier(int level) {
        if (level <= 1 && level >= -1) {
            return 1;
        }
        if (level <= 4 && level >= -4) {
            return 2;
        }
        return level <= 8 && level >= -8 ? 3 : 4;
    }

    public final void selectClub(int distance) {
        int club;
        clubNo = 0;
        // get the lie index of the player lie
        if (game.course.tileAt(game.course.ballX, game.course.ballY) == 1) {
            clubNo = 14;
            return;
        }
        // Scans clubs 1..14 of the level's row, longest first, and takes the club just before the
        // first one shorter than the distance. At level 5, a distance of 200 stops at club 5 (195)
        // and picks club 4 (205). If club 1 is already short, club 1 is kept. If no club is
        // shorter (a distance of 34 or less), the choice falls to 13, because column 15 is never
        // scanned.
        for (club = 1; club < 15; club++) {
            if (adjustedDistances[(5 - game.parRow[0]) * 15 + club - 1] < distance) {
                if (club > 1) {
                    clubNo = club - 1;
                    break;
                } else {
                    clubNo = 1;
                    break;
                }
            }
        }
        if (clubNo == 0) {
            clubNo = 13;
        }
        game.course.refresh();
    }

    public final void render(Graphics g) {
        int gaugeX = 0;
        int clipWidth = 0;
        int backFrame = 0;
        int fillFrame = 0;
        // gauge layout per stage
        switch (HoleController.stage) {
            case 1:
                gaugeX = 42;
                clipWidth = 140;
                backFrame = 10;
                fillFrame = 9;
                gaugeWidth = 92;
                gaugeHeight = 24;
                break;
            case 2:
                gaugeX = 57;
                clipWidth = 122;
                backFrame = 8;
                fillFrame = 7;
                gaugeWidth = 60;
                gaugeHeight = 38;
                break;
            case 5:
                gaugeX = 42;
                clipWidth = 140;
                backFrame = 6;
                fillFrame = 5;
                gaugeWidth = 83;
                gaugeHeight = 44;
                break;
            case 0:
                gaugeX = 52;
                clipWidth = 130;
                backFrame = 3;
                fillFrame = 2;
                gaugeWidth = 80;
                gaugeHeight = 28;
                break;
            case 3:
                gaugeX = 52;
                clipWidth = 130;
                backFrame = 12;
                fillFrame = 11;
                gaugeWidth = 80;
                gaugeHeight = 28;
                break;
            case 4:
                gaugeX = 52;
                clipWidth = 130;
                backFrame = 14;
                fillFrame = 13;
                gaugeWidth = 80;
                gaugeHeight = 28;
                break;
            case 6:
                gaugeX = 52;
                clipWidth = 130;
                backFrame = 16;
                fillFrame = 15;
                gaugeWidth = 80;
                gaugeHeight = 28;
                break;
        }
        // The gauge is shown from state 2 onward, except while the alert waits in state 11.
        if (state >= 2 && state != 11) {
            // The bottom strip is first restored from the buffer. In state 0 the restore starts 8
            // rows lower.
            if (GameCanvas.stateId == 0) {
                g.setClip(0, 292 + 8, 240, 320);
            } else {
                g.setClip(0, 292, 240, 320);
            }
            g.drawImage(GameSettings.screenBuffer, 0, 320 - game.course.groundOffset, 0);
            g.setClip(gaugeX, 290, clipWidth, 30);
            animation.drawAnimated(g, backFrame, System.currentTimeMillis(), gaugeX, 290, true);
            // The fill is clipped to a width of shotDistance ending at gaugeX + 27 + gaugeWidth,
            // so it grows leftward. With gaugeX 52, width 80 and shotDistance 20, it covers x =
            // 139..159.
            g.setClip(gaugeX + 27 + (gaugeWidth - shotDistance), 290, shotDistance, 310);
            animation.drawAnimated(g, fillFrame, System.currentTimeMillis(), gaugeX, 290, true);
            int barAdvance = 0;
            // The marker follows swingPower during and after the accuracy meter, and shotDistance
            // before it. It is capped at gaugeWidth and drawn that many pixels left of the gauge's
            // right end.
            if (state == 6 || state == 8) {
                barAdvance = swingPower;
            } else {
                barAdvance = shotDistance;
            }
            if (barAdvance > gaugeWidth) {
                barAdvance = gaugeWidth;
            }
            g.setClip(gaugeX, 290, clipWidth, 30);
            animation.drawAnimated(g, 1, System.currentTimeMillis(), (gaugeX + 27 + gaugeWidth) - barAdvance, 310,
                    true);
            drawPowerBar(g, gaugeX + 27, 290, aimRate);
            // Once the accuracy meter is stopped or falling at half of gaugeHeight or below, a bar
            // of length gaugeHeight / 2 - swingPower is drawn, capped at gaugeHeight. With a
            // height of 28 and a swingPower of 4, it is 10 pixels long and starts 14 pixels left
            // of the end.
            if (swingPower <= gaugeHeight / 2 && (state == 6 || state == 8) && !rising) {
                int meterLength = gaugeHeight / 2 - swingPower;
                if (meterLength > gaugeHeight) {
                    meterLength = gaugeHeight;
                }
                g.setClip(0, 0, 240, 320);
                g.setColor(65280);
                g.fillRect((gaugeX + 27 + gaugeWidth) - gaugeHeight / 2, 306, meterLength, 3);
                g.setColor(0);
                g.drawLine(gaugeX + 27 + gaugeWidth, 306, gaugeX + 27 + gaugeWidth, 307);
                return;
            }
        }
    }

    /**
     * rate is taken as a percentage of the course's powerScale and capped at 100. The marker sits
     * gaugeWidth * rate / 100 pixels left of the gauge's right end, so with a powerScale of 100
     * and a rate of 50, an 80-pixel gauge puts it 40 pixels left.
     */
    private void drawPowerBar(Graphics g, int originX, int originY, int rate) {
        if (game.course.powerScale > 0) {
            rate = (rate * 100) / game.course.powerScale;
        }
        if (rate > 100) {
            rate = 100;
        }
        int barWidth = (gaugeWidth * rate) / 100;
        int anchorPixel = originX + (gaugeWidth - barWidth);
        animation.drawAnimated(g, 0, System.currentTimeMillis(), anchorPixel, originY + 20, true);
    }

    /**
     * The rate compares the intended length with the club's table length. In state 106, a target
     * of 60 with a club length of 34 gives 6000 / 34 = 176, which drawPowerBar later caps. With
     * aimMode 1 it gives 60000 / 34 / 3 = 588.
     */
    private void updateAimRate() {
        if (GameCanvas.stateId != 106) {
            aimRate = aimMode == 0 ? (game.course.distanceScale * 50) / adjustedDistances[(5 - game.parRow[0]) * 15 + clubNo - 1]
                    : (game.course.distanceScale * 500) / adjustedDistances[(5 - game.parRow[0]) * 15 + clubNo - 1] / 3;
        } else {
            aimRate = aimMode == 0 ? (targetDistance * 100) / adjustedDistances[(5 - game.parRow[0]) * 15 + clubNo - 1]
                    : (targetDistance * 1000) / adjustedDistances[(5 - game.parRow[0]) * 15 + clubNo - 1] / 3;
        }
    }
}
