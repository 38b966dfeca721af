package app.golf;

import javax.microedition.lcdui.Image;

/**
 * Screen-wide values shared by the play views: the off-screen backdrop buffer, the per-course
 * close-up colours and the putt's roll length.
 */
public final class GameSettings {

    /**
     * Off-screen backdrop of screen size. Background paints the sky into rows 100..319 and blits
     * it under the view, shifted up by Course.groundOffset.
     */
    public static Image screenBuffer = Image.createImage(240, 320);

    /**
     * RGB per course (index course - 1): {putting green of the close-up, cup panel fill}.
     */
    public static final int[][] palette = {{0x4CB040, 0x6CC860}, {0x60B8A0, 0x88D8C8}, {0xB87840, 0xD09860}};

    private GameSettings() {
    }

    /**
     * Close-up roll length of a putt of this force, in frames plus the 31 that HoleController
     * takes off: the frames that the roll, at the start speed for the force and losing 110 a frame
     * on the close-up rows, takes from the ball's spot (row 277) to the first row whose
     * HoleController.rollDistanceAt is half the force. So a putt rolls as far as its half force.
     */
    public static int puttRollFrames(int force) {
        int speed = force > 40 ? 25000 : (force > 30 ? 20000 : 15000);
        int y = 2770000;
        int frames = 31;
        while (speed > 0 && y >= 2000000 && HoleController.rollDistanceAt(y / 10000) < force / 2) {
            speed -= 110;
            y -= speed;
            frames++;
        }
        return frames;
    }
}
