package app.golf;

import javax.microedition.lcdui.Image;

/**
 * Screen-wide values shared by the play views: the off-screen backdrop buffer, the per-course
 * close-up colours and the screen scale.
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
     * Scales a length laid out for the 320-pixel screen height to the buffer's height; identity
     * at 240x320.
     */
    public static int scale(int value) {
        return value * screenBuffer.getHeight() / 320;
    }
}
