/*
 * Keeps the course backdrop and the wind for the current shot. loadBackdrop must run before
 * redraw, because redraw tiles that sprite's frame 0 using the tile size loadBackdrop stores.
 * redraw paints the sky colour and the tiles into the shared GameSettings.screenBuffer, and render
 * later copies that buffer to the screen, shifted by the course's ground offset. scroll and reset
 * both end in redraw. Wind is held in the static windDirection, which getWindAngle reads, and in
 * windGust; both are rerolled or walked by updateWind.
 */
package app.golf;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Background {
    private GameCanvas game;
    /**
     * Size of the backdrop's frame 0, set by loadBackdrop. redraw steps its tile loop by
     * tileWidth.
     */
    private static int tileHeight;
    private static int tileWidth;
    private int scrollX;
    private int scrollY;
    public boolean scrolling = true;
    public int scrollDirection = 0;
    /**
     * Static so getWindAngle can read it without an instance: 0 is calm, and 1..8 are the eight
     * 45-degree directions.
     */
    public static int windDirection;
    public int previousWind;
    /**
     * Calm is 0. Otherwise the gust is 1..40, or 41..80 while wrapAround is set.
     */
    public int windGust;
    public boolean wrapAround = false;
    private Random random = new Random();
    private Sprite backdrop = null;

    public final void clearBackdrop() {
        backdrop = null;
    }

    public final void loadBackdrop(int stageIndex) {
        // The file name is "front0" followed by the index, so stage 3 loads "front03.aej".
        backdrop = new Sprite(ResourceLoader.getInstance().loadBytes(new StringBuffer().append("front0").append(stageIndex).append(".aej").toString()), -1, true);
        tileHeight = backdrop.measureHeight(0);
        tileWidth = backdrop.measureWidth(0);
    }

    public Background(GameCanvas gameCanvas) {
        this.game = gameCanvas;
        // Integer division drops the remainder, so seeds 25..29 all give 315 + 30 = 345. A seed of
        // 100 gives 435, which wraps to 3.
        scrollX = 315 + gameCanvas.randomSeed / 5 * 6;
        if (scrollX >= 432) {
            scrollX -= 432;
        }
        scrollY = scrollX;
    }

    /**
     * Does nothing in state 106. Otherwise it moves the offsets by 6 and 4 per call in
     * scrollDirection (0 holds them still), wraps them within 0..960, and repaints.
     */
    public final void scroll() {
        if (GameCanvas.stateId != 106) {
            if (scrolling) {
                if (scrollDirection == -1) {
                    scrollX -= 6;
                    scrollY -= 4;
                    if (scrollX < 0) {
                        scrollX = 960;
                    }
                    if (scrollY < 0) {
                        scrollY = 960;
                    }
                } else if (scrollDirection == 1) {
                    scrollX += 6;
                    scrollY += 4;
                    if (scrollX >= 960) {
                        scrollX = 0;
                    }
                    if (scrollY >= 960) {
                        scrollY = 0;
                    }
                }
            }
            redraw();
        }
    }

    public final void redraw() {
        // Nothing is drawn until the shared buffer exists.
        if (GameSettings.screenBuffer == null) {
            return;
        }
        Graphics g = GameSettings.screenBuffer.getGraphics();
        g.setClip(0, 100, 240, 220);
        int skyColor = 0;
        // A course outside 1..3 keeps the starting colour of 0.
        switch(this.game.courseNo) {
        case 1:
            skyColor = 1611007;
            break;
        case 2:
            skyColor = 266643;
            break;
        case 3:
            skyColor = 9967370;
        }
        g.setColor(skyColor);
        g.fillRect(0, 100, 240, 220);
        // Tiles go across the 240-pixel width. Each tile is centred on its slot and its bottom
        // sits on row 320.
        for (int idx = 0; idx < 240; idx += tileWidth) {
            this.backdrop.drawAnimated(g, 0, System.currentTimeMillis(), tileWidth / 2 + idx, 320 - tileHeight, true);
        }
    }

    /**
     * Only scrollX is rerolled from the seed, and scrollY keeps its value. shuffleWind set to true
     * draws a fresh wind; false walks the current one.
     */
    public final void reset(boolean shuffleWind) {
        scrolling = true;
        scrollX = 315 + game.randomSeed / 5 * 6;
        if (scrollX >= 432) {
            scrollX -= 432;
        }
        updateWind(shuffleWind);
        redraw();
    }

    public final void render(Graphics g) {
        // In state 106 only the top 120 rows are copied.
        if (GameCanvas.stateId == 106) {
            g.setClip(0, 0, 240, 120);
        } else {
            g.setClip(0, 0, 240, 220);
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT. The buffer is drawn groundOffset pixels
        // higher, so the course's vertical offset picks which band shows.
        g.drawImage(GameSettings.screenBuffer, 0, -game.course.groundOffset, 20);
        // The full-screen clip is restored so that later drawing is not cut off.
        g.setClip(0, 0, 240, 320);
    }

    private void updateWind(boolean reset) {
        if (reset) {
            // The direction is 0..8, where 0 means calm. Math.abs of Integer.MIN_VALUE stays
            // negative, so in that rare case the modulo can give a negative value.
            windDirection = Math.abs(random.nextInt()) % 9;
            previousWind = windDirection;
            windGust = windDirection != 0 ? Math.abs(random.nextInt()) % 40 + 1 : 0;
        } else {
            // The walk below runs in 0..40, so a gust held in the 41..80 band is taken out of it.
            if (wrapAround && windGust > 40) {
                windGust -= 40;
            }
            // The roll is 1..10, and only 9 or 10 pass the test below.
            int roll = Math.abs(random.nextInt()) % 10 + 1;
            // Only about 2 in 10 updates change the direction. The change is one step either way,
            // wrapping within 1..8, and a calm wind starts at a random direction.
            if (roll > 8) {
                if (previousWind != 0) {
                    int direction = Math.abs(random.nextInt()) % 2 == 0 ? 1 : -1;
                    windDirection = previousWind + direction;
                    if (windDirection > 8) {
                        windDirection = 1;
                    }
                    if (windDirection < 1) {
                        windDirection = 8;
                    }
                } else {
                    windDirection = Math.abs(random.nextInt()) % 8 + 1;
                }
                previousWind = windDirection;
            }
            if (windDirection != 0) {
                // The step is 1..5 either way. A result of zero or less jumps to 5, and the top is
                // held at 40. For example, a gust of 3 with a step of -4 gives -1, which becomes
                // 5.
                windGust += (Math.abs(random.nextInt()) % 5 + 1) * (Math.abs(random.nextInt()) % 2 == 0 ? 1 : -1);
                if (windGust <= 0) {
                    windGust = 5;
                }
                if (windGust > 40) {
                    windGust = 40;
                }
            } else {
                windGust = 0;
            }
        }
        // With wrapAround set, a gust is moved into the 41..80 band, and calm stays 0. Without it,
        // the value is folded back into 0..40.
        if (wrapAround && windGust != 0 && windGust <= 40) {
            windGust += 40;
        }
        if (!wrapAround && windGust > 40) {
            windGust %= 40;
        }
    }

    public static int getWindAngle() {
        // The directions 1..8 map to 180, 225, … 495 degrees in 45-degree steps. A calm wind
        // returns -1.
        return windDirection == 0 ? -1 : (windDirection - 1) * 45 + 180;
    }
}
