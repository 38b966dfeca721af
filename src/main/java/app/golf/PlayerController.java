/*
 * Runs the golfer's sprite as a state machine: update(key) reads the key code, swing and hole
 * state and GameCanvas.stateId, then moves state and picks an animation index, while paint draws
 * that animation each frame and sets needsUpdate once it has played through. The next update reads
 * needsUpdate to step state 5 to 6 to 7, counting a stroke on the 5 to 6 step, so update and paint
 * must alternate for a swing to progress. Each time a new index is set, needsUpdate is cleared, so
 * an earlier animation's end flag cannot skip a stage. update and reset dereference animation, so
 * loadAnimation must run first.
 */
package app.golf;

import javax.microedition.lcdui.Graphics;

public final class PlayerController {
    private GameCanvas game;
    /**
     * Values used: 1, 3, 4, 5, 6, 7, 8 and 9; state 7 has no outgoing transition in update.
     */
    public byte state = 1;
    public boolean ballStruck = false;
    public int offsetX = 55;
    public int offsetY = 214;
    public boolean needsUpdate = false;
    public long stateStartTime = 0L;
    /**
     * goodShot and badShot are only ever set to true in update and stay set until reset.
     */
    private boolean goodShot = false;
    private boolean badShot = false;
    public Sprite animation;

    public PlayerController(GameCanvas game) {
        this.game = game;
    }

    public final void clearAnimation() {
        this.animation = null;
    }

    public final void loadAnimation(int playerIndex) {
        // For playerIndex 2 this reads "PLAYER2.aej" and then "PLAYER2.aejsprTrans".
        this.animation = new Sprite(ResourceLoader.getInstance().loadBytes("PLAYER" + playerIndex + ".aej"), -1, true);
        this.animation.pieceFlags = ResourceLoader.getInstance().loadBytes("PLAYER" + playerIndex + ".aejsprTrans");
    }

    public final void update(int key) {
        int animIndex;
        // Testing state != 8 makes the result check run once per arrival at stateId 105, not every
        // frame.
        if(GameCanvas.stateId == 105 && this.state != 8) {
            this.state = 8;
            if(this.game.hole.state == 8) {
                this.badShot = true;
            }

            if(this.game.course.tileAt(this.game.hole.ballX, this.game.hole.ballY) == 4) {
                this.badShot = true;
            }

            // courseNo and holeNo are 1-based, so course 1, hole 3 reads parTable[0][2].
            if(this.game.course.tileAt(this.game.hole.ballX, this.game.hole.ballY) == 9 && this.game.swing.shotCount > GameCanvas.parTable[this.game.courseNo - 1][this.game.holeNo - 1]) {
                this.badShot = true;
            }

            // A good shot needs mode 1, cell 0 or 1, power above 64 and no badShot condition; a
            // swing.shotCount above the hole's parTable entry cancels it below.
            if(!this.badShot && this.game.swing.powerLevel == 1 && (this.game.course.tileAt(this.game.hole.ballX, this.game.hole.ballY) == 0 || this.game.course.tileAt(this.game.hole.ballX, this.game.hole.ballY) == 1) && this.game.swing.shotDistance > 64) {
                this.goodShot = true;
            }

            if(this.game.swing.shotCount > GameCanvas.parTable[this.game.courseNo - 1][this.game.holeNo - 1]) {
                this.goodShot = false;
            }

            // A good shot wins over a bad one when both are set.
            if(this.goodShot) {
                animIndex = 10;
            } else if (this.badShot) {
                animIndex = 11;
            } else {
                animIndex = 4;
            }

            // Example: badShot set and goodShot clear gives index 11; neither set gives 4.
            this.animation.index = animIndex;
            this.needsUpdate = false;
        }

        // This runs before the key switch, so a key handled in the same call already sees state 1.
        if(this.state == 4 && this.game.swing.state == 0) {
            this.state = 1;
            this.animation.index = 0;
            this.needsUpdate = false;
        }

        switch(key) {
            case 0 : 
                // Key 0 only acts in state 4 during phase 8; hole.state 9 counts the level as
                // done and adds a stroke before the swing.
                if(this.state == 4 && this.game.swing.state == 8) {
                    if(this.game.hole.state == 9) {
                        this.ballStruck = true;
                        this.game.swing.shotCount++;
                    }

                    this.state = 5;
                    int startIndex;
                    // stateId 106 uses the alternate set 6, 7, 13 in place of 1, 2, 3 for the
                    // three swing stages.
                    if(GameCanvas.stateId == 106) {
                        startIndex = 6;
                    } else {
                        startIndex = 1;
                    }

                    this.animation.index = startIndex;
                    this.needsUpdate = false;
                }
                break;
            case 1 : 
            case 2 : 
            case 3 : 
            case 4 : 
                // Under stateId 106 these keys do nothing; otherwise the first press only changes
                // state to 9, and a later press in state 9 starts animation 8.
                if(GameCanvas.stateId != 106) {
                    if(this.state == 1) {
                        this.state = 9;
                    } else if(this.state == 9) {
                        this.animation.index = 8;
                        this.needsUpdate = false;
                    }
                }
                break;
            case 5 : 
                // Key 5 enters state 4 only from states 1, 9 or 3; any other state ignores it.
                if(this.state != 1 && this.state != 9 && this.state != 3) {
                    break;
                }

                this.state = 4;
                this.animation.index = 0;
                this.needsUpdate = false;
                break;
            case 8 : 
                // Restarts animation 0 without changing state.
                if(GameCanvas.stateId != 106 && GameCanvas.stateId != 0) {
                    this.animation.index = 0;
                    this.needsUpdate = false;
                }
                break;
            case 9 : 
                // Unlike key 5, key 9 does not leave state 9 and is ignored under stateIds 106 and
                // 0.
                if(GameCanvas.stateId != 106 && GameCanvas.stateId != 0 && (this.state == 1 || this.state == 3)) {
                    this.state = 4;
                    this.animation.index = 0;
                    this.needsUpdate = false;
                }
                break;
        }

        // Advance to the next stage once the current animation has finished
        if(this.animation.index != -1 && this.needsUpdate) {
            // Each step waits for the animation just set to finish, because setting it cleared
            // needsUpdate.
            switch(this.state) {
                case 5 : 
                    this.state = 6;
                    this.game.playSound(GameCanvas.TRACK_STRIKE);
                    int actionIndex;
                    if(GameCanvas.stateId == 106) {
                        actionIndex = 7;
                    } else {
                        actionIndex = 2;
                    }

                    this.animation.index = actionIndex;
                    this.needsUpdate = false;
                    // swing.shotCount is incremented here as well as on key 0 in state 4, so a
                    // hole.state 9 shot can add two strokes.
                    this.ballStruck = true;
                    this.game.swing.shotCount++;
                    break;
                case 6 : 
                    this.state = 7;
                    int finishIndex;
                    if(GameCanvas.stateId == 106) {
                        finishIndex = 13;
                    } else {
                        finishIndex = 3;
                    }

                    this.animation.index = finishIndex;
                    this.needsUpdate = false;
                    break;
            }
        }
    }

    public final void reset() {
        this.offsetX = 55;
        this.offsetY = 214;
        this.state = 1;
        // Resets the animation but not needsUpdate or stateStartTime.
        this.animation.index = 0;
        this.goodShot = false;
        this.badShot = false;
        this.ballStruck = false;
    }

    public final void paint(Graphics graphics) {
        try {
            // Index -1 draws nothing and leaves needsUpdate unchanged.
            if(this.animation.index == -1) {
                return;
            }

            // In state 3 the player is drawn only for 5000 ms after stateStartTime, and is hidden
            // once the level is done with hole.state 9.
            if((this.state != 3 || System.currentTimeMillis() - this.stateStartTime <= 5000) && (this.game.hole.state != 9 || !this.ballStruck)) {
                graphics.setClip(0, 0, 240, 320);
                // While the ball sits on tile 9, the index is overwritten each frame: with
                // starChallenge it is 10 if the challenge is won, else 12; otherwise a par of 4
                // with 5 strokes gives 12 and with 4 strokes gives 10.
                if(this.game.course.tileAt(this.game.hole.ballX, this.game.hole.ballY) == 9) {
                    int sceneIndex;
                    if(Course.starChallenge) {
                        if(this.game.isChallengeWon()) {
                            sceneIndex = 10;
                        } else {
                            sceneIndex = 12;
                        }
                    } else if(this.game.course.tileAt(this.game.hole.ballX, this.game.hole.ballY) == 9 && this.game.swing.shotCount > GameCanvas.parTable[this.game.courseNo - 1][this.game.holeNo - 1]) {
                        sceneIndex = 12;
                    } else {
                        sceneIndex = 10;
                    }

                    this.animation.index = sceneIndex;
                }

                // A result of -1 means the animation has played through
                this.needsUpdate = this.animation.drawAnimated(graphics, this.animation.index, System.currentTimeMillis(), this.offsetX, this.offsetY, false) == -1;
                return;
            }
        } catch (Exception e) {
        }
    }
}
