/*
 * Full-screen modal text screen for a fixed 240×320 canvas. The constructor lays out a bordered
 * text area, wraps the text into lines with the BitmapFont and decides whether it must scroll;
 * paint draws the background, title, body, an optional input box, scroll arrows and soft keys.
 * runScreen installs the screen as midlet.screen and blocks in runLoop, where elapsed time drives
 * 50 ms steps of handleKeys on the action that mapKey derives from midlet.pendingKey. showAndWait
 * instead paints once and blocks until a worker thread ends.
 */
package app.golf;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas {

    /**
     * Values left in result when the loop ends: mode 1 sets YES or NO, and every other way out
     * leaves CONTINUE.
     */
    public static final byte RESULT_CONTINUE = 0;
    public static final byte RESULT_YES = 1;
    public static final byte RESULT_NO = 2;
    public int result;
    public GameCanvas midlet;
    public int mode;
    public int variant;
    public BitmapFont renderer;
    /**
     * Shared by all screens and not assigned in this class; mode 3 shows it in the footer box and
     * trims it from the end on the right soft key.
     */
    public static StringBuffer inputBuffer;
    public char[] text;
    /**
     * Line ranges from renderer.splitLines for text at textWidth; paint hands them to drawLines
     * only when scrolling.
     */
    public short[][] lines;
    public char[] title;
    public int sideMargin;
    public int headerHeight;
    public int width;
    public int bodyHeight;
    public int bodyTop;
    public int bottomY;
    public int lineSpan;
    public int borderWidth;
    public int textX;
    public int textY;
    public int textWidth;
    public int textHeight;
    public int footerY;
    public boolean scrolling;
    /**
     * Pixel offset into the text, which paint splits into a first line index and a sub-line shift;
     * nothing in this class moves it from 0.
     */
    public int scrollOffset;
    public int linesPerPage;
    /**
     * Soft-key mask passed to drawSoftKeys; in mode 0, bit 1 lets fire or the left key close the
     * screen and bit 4 lets the right key close it.
     */
    public int flags;
    /**
     * Cleared by handleKeys or deleteChar to end runLoop.
     */
    private boolean running;

    /**
     * Layout is computed once from the variant: with sideMargin 15 and headerHeight 34, the body
     * spans y 36 to 298 and the text starts at (17, 43), 206 wide and 248 high. A variant outside
     * 0 to 2 keeps both values at 0.
     */
    private GameScreen(int mode, int variant, char[] text, char[] title,
            BitmapFont renderer, GameCanvas midlet, int flags) {
        this.result = RESULT_CONTINUE;
        this.mode = 0;
        this.variant = 0;
        this.text = new char[0];
        this.title = new char[0];
        this.sideMargin = 0;
        this.headerHeight = 0;
        this.width = 0;
        this.bodyHeight = 0;
        this.bodyTop = 0;
        this.bottomY = 0;
        this.lineSpan = 0;
        this.borderWidth = 0;
        this.textX = 0;
        this.textY = 0;
        this.textWidth = 0;
        this.textHeight = 0;
        this.footerY = 0;
        this.scrolling = false;
        this.scrollOffset = 0;
        this.linesPerPage = 0;
        this.mode = mode;
        this.variant = variant;
        this.text = text;
        this.title = title;
        // Only the low eight bits are kept, sign-extended: 129 becomes -127, which still has bits
        // 1 and 128 set, and -1 keeps every bit.
        this.flags = (byte) flags;
        this.renderer = renderer;
        this.midlet = midlet;
        switch (variant) {
            case 0: {
                this.sideMargin = 15;
                this.headerHeight = 34;
                break;
            }
            case 1: {
                this.sideMargin = 15;
                this.headerHeight = 34;
                break;
            }
            case 2: {
                this.sideMargin = 15;
                this.headerHeight = 34;
                break;
            }
        }
        // sideMargin on each side: with 15 the body is 240 - 30 = 210 pixels
        // wide.
        this.width = 240 - (this.sideMargin << 1);
        // 320 - 34 - 20 = 266 pixels of body, with 20 left below it.
        this.bodyHeight = 320 - this.headerHeight - 20;
        this.bodyTop = this.headerHeight + 2;
        this.bottomY = this.headerHeight + this.bodyHeight - 2;
        this.borderWidth = 5;
        this.lineSpan = this.borderWidth * 2;
        this.textX = this.sideMargin + 2;
        this.textY = this.bodyTop + this.borderWidth + 2;
        this.textWidth = this.width - 4;
        // Inner height after 4 pixels of padding top and bottom and lineSpan for the two arrow
        // rows: 266 - 4 - 10 - 4 = 248.
        this.textHeight = this.bodyHeight - 4 - this.lineSpan - 4;
        this.lines = renderer.splitLines(text, this.textWidth);
        // Rows are separated by rowGap, with none after the last: 3 lines of height 10 with gap 2
        // give 34.
        int lineHeightTotal = this.lines.length * (renderer.lineHeight + renderer.rowGap) - renderer.rowGap;
        if (lineHeightTotal > this.textHeight) {
            this.scrolling = true;
        }
        // Whole rows only: a pitch of 12 gives 248 / 12 = 20.
        this.linesPerPage = this.textHeight / (renderer.lineHeight + renderer.rowGap);
        switch (variant) {
            case 2: {
                // centre the text vertically and place the footer below it
                this.textY += (this.textHeight - lineHeightTotal - 16 - 8) >> 1;
                // The footer sits 8 pixels under the text, matching the 16 + 8 pixels held back
                // for the input box when centring.
                this.footerY = this.textY + lineHeightTotal + 8;
                break;
            }
        }
    }

    public final void paint(Graphics g) {
        // Reset to the whole screen before each drawing stage, so no stage inherits the clip of
        // the one before.
        g.setClip(0, 0, 240, 320);
        if (this.variant == 0) {
            // -16777216 is 0xFF000000; setColor uses only the low 24 bits, so this is black.
            g.setColor(-16777216);
            g.fillRect(0, 0, 240, 320);
        } else {
            GameCanvas.drawBackdrop(g);
        }
        if (this.title != null && !this.title.equals("")) {
            this.renderer.drawWrappedChars(g, this.title, 0, 3, 240, 31, 3);
        }
        g.setClip(0, 0, 240, 320);
        switch (this.mode) {
            case 0:
            case 1:
            case 2: {
                if (this.scrolling) {
                    this.renderer.drawLines(g, this.text, this.lines,
                            this.textX, this.textY - this.scrollOffset
                            % (this.renderer.lineHeight + this.renderer.rowGap),
                            this.textWidth, 1, this.scrollOffset
                            / (this.renderer.lineHeight + this.renderer.rowGap),
                            this.linesPerPage + 1);
                } else {
                    this.renderer.drawWrappedChars(g, this.text, this.textX,
                            this.textY, this.textWidth, this.textHeight, 3);
                }
                break;
            }
            case 3: {
                this.renderer.drawWrappedChars(g, this.text, this.textX,
                        this.textY, this.textWidth, this.textHeight, 17);
                break;
            }
        }
        g.setClip(0, 0, 240, 320);
        switch (this.mode) {
            case 3: {
                // The input box is 232×16 at x 4, and the buffer text is drawn into the same
                // rectangle.
                g.drawRect(4, this.footerY, 231, 15);
                this.renderer.drawWrapped(g, String.valueOf(inputBuffer), 4,
                        this.footerY, 232, 16, 3);
                break;
            }
        }
        if (this.scrolling) {
            // scroll arrows above and below the text area
            g.setColor(-16777216);
            // Each pass draws one row of both arrows, lineSpan - 2i wide and centred: i=0 gives a
            // 10-pixel row at x 115 and i=4 a 2-pixel row at x 119. The top rows rise from
            // bodyTop+4 to bodyTop, so that arrow points up; the bottom rows run from bottomY-5 to
            // bottomY-1, so that one points down.
            for (int i = 0; i < this.borderWidth; ++i) {
                int w = this.lineSpan - (i << 1);
                // Subtraction binds tighter than the shift, so this is (240 - w) / 2.
                int x = 240 - w >> 1;
                g.drawLine(x, this.bodyTop + this.borderWidth - i - 1, x + w - 1,
                        this.bodyTop + this.borderWidth - i - 1);
                g.drawLine(x, this.bottomY - this.borderWidth + i, x + w - 1,
                        this.bottomY - this.borderWidth + i);
            }
        }
        // Mode 2 is the wait screen from showAndWait, which reads no keys.
        if (this.mode != 2) {
            this.midlet.drawSoftKeys(g, this.flags);
        }
    }

    /**
     * Blocks the caller until the screen closes by key or GameCanvas.running turns false.
     * midlet.screen holds the screen only while the loop runs, and the returned result is
     * RESULT_CONTINUE unless mode 1 chose.
     */
    public static int runScreen(int mode, int variant, char[] text, char[] title,
            BitmapFont renderer, GameCanvas midlet, int flags) {
        midlet.screen = new GameScreen(mode, variant, text, title, renderer, midlet, flags);
        midlet.screen.runLoop();
        int result = midlet.screen.result;
        midlet.screen = null;
        System.gc();
        return result;
    }

    /**
     * Paints mode 2 once, synchronously through serviceRepaints, then blocks on worker.join with
     * no input loop; an interrupt while waiting propagates out of join.
     */
    public static void showAndWait(char[] text, char[] title, BitmapFont renderer,
            Thread worker, GameCanvas midlet) throws Exception {
        midlet.screen = new GameScreen(2, 1, text, title, renderer, midlet, -1);
        midlet.repaint();
        midlet.serviceRepaints();
        worker.join();
        midlet.screen = null;
        System.gc();
    }

    /**
     * Runs once per 50 ms step on the actionCode that mapKey set, where 6 and 5 confirm and 7
     * cancels. Mode 2 has no case, so such a screen under runScreen only ends when
     * GameCanvas.running falls.
     */
    private void handleKeys() {
        switch (this.mode) {
            case 0: {
                if (this.midlet.actionCode == 6
                        || this.midlet.actionCode == 5) {
                    // Clearing pendingKey makes the next mapKey report no action, so a held or
                    // repeated key is not handled twice.
                    this.midlet.pendingKey = 0;
                    if ((this.flags & 1) == 1) {
                        this.running = false;
                    }
                }
                // The right soft key closes a mode 0 screen only if flags has bit 4.
                if (this.midlet.actionCode == 7) {
                    this.midlet.pendingKey = 0;
                    if ((this.flags & 4) == 4) {
                        this.running = false;
                    }
                }
                break;
            }
            case 1: {
                if (this.midlet.actionCode == 6
                        || this.midlet.actionCode == 5) {
                    this.midlet.pendingKey = 0;
                    this.result = RESULT_YES;
                    this.running = false;
                    this.midlet.pendingKey = 0;
                }
                if (this.midlet.actionCode == 7) {
                    this.result = RESULT_NO;
                    this.running = false;
                    this.midlet.pendingKey = 0;
                }
                break;
            }
            case 3: {
                // Soft-key flags follow the buffer length: empty gives 4, one or two characters
                // give 128, and three or more give 129.
                if (inputBuffer.length() == 0) {
                    this.flags = 4;
                } else if (inputBuffer.length() < 3) {
                    this.flags = 128;
                } else if (inputBuffer.length() >= 3) {
                    this.flags = 129;
                }
                if (this.midlet.actionCode == 7) {
                    this.midlet.pendingKey = 0;
                    // The next steps of this pass must not see the same press again.
                    this.midlet.actionCode = 0;
                    this.deleteChar();
                }
                break;
            }
        }
    }

    /**
     * On an empty buffer, the right soft key closes the screen with RESULT_CONTINUE.
     */
    private void deleteChar() {
        if (inputBuffer.length() > 0) {
            inputBuffer.deleteCharAt(inputBuffer.length() - 1);
        } else {
            this.running = false;
        }
    }

    // translates the raw key code into an action: 6 left soft key, 7 right soft key, 5 fire
    private void mapKey() {
        this.midlet.prevAction = this.midlet.actionCode;
        if (this.midlet.pendingKey == 0) {
            this.midlet.actionCode = 0;
        } else if (this.midlet.pendingKey == -6) {
            this.midlet.actionCode = 6;
        } else if (this.midlet.pendingKey == -7) {
            this.midlet.actionCode = 7;
        } else if (this.midlet.pendingKey == 53) {
            this.midlet.actionCode = 5;
        } else {
            try {
                // Game action 8 is Canvas.FIRE. An invalid key code makes getGameAction throw; the
                // stack trace is printed and actionCode keeps the value it had.
                switch (this.getGameAction(this.midlet.pendingKey)) {
                    case 8: {
                        this.midlet.actionCode = 5;
                        break;
                    }
                    default: {
                        this.midlet.actionCode = 0;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void runLoop() {
        // Timing restarts here, so the first step counts only the time since the screen opened.
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        GameCanvas.frameBudget = 0;
        this.running = true;
        while (this.running && GameCanvas.running) {
            GameCanvas.repaintNeeded = false;
            // process input in fixed 50 ms steps
            for (GameCanvas.frameBudget = (int) (GameCanvas.frameBudget
                    + this.midlet.frameDelta()); GameCanvas.frameBudget > 50
                    && this.running; GameCanvas.frameBudget -= 50) {
                // Each step needs more than 50 ms in the budget: a leftover 30 plus a delta of 85
                // gives 115, so two steps run and 15 carries over. A step that closes the screen
                // stops the batch.
                GameCanvas.repaintNeeded = true;
                this.handleKeys();
            }
            // Repaints only after at least one step has run.
            if (GameCanvas.repaintNeeded) {
                this.midlet.repaint();
                this.midlet.serviceRepaints();
            }
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // mapKey runs after the sleep, so a key pressed during it is seen by the next batch of
            // steps.
            this.mapKey();
        }
    }
}
