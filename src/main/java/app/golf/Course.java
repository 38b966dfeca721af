package app.golf;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hole being played: its tile map and terrain, tee and cup, the ball's lie, the aim and the
 * camera of each view. World units are pixels, 16 per tile and 2 per yard; the course is seen
 * from above.
 */
public final class Course {

    /** Screen-size image: the menu backdrop in the menus, the cached course view during play. */
    public static Image tileImage = Image.createImage(240, 320);
    public static Graphics tileGraphics;

    /** Tile index per cell of each layer, row-major; below 0 is an empty cell. */
    public static short[][] layerData = new short[2][];
    /** drawRegion transform 0..7 per cell of each layer. */
    public static byte[][] layerTransforms = new byte[2][];
    /** Tile sheet of each layer, 16x16 tiles, tilesPerRow to a row. */
    public static Image[] layerImages = new Image[2];
    /** Raw sheet bytes, kept until the caller drops them. */
    public static byte[][] tileSources = new byte[2][];
    public static int mapColumns;
    public static int mapRows;
    public static int tilesPerRow;

    public static boolean starChallenge;
    /** Weather events run on this course (course 3). */
    public static boolean weatherOn;
    /** Stars taken on each hole, [course - 1][hole - 1]. */
    public static int[][] starsCollected = new int[3][12];
    /** Stars placed on each hole: the type-29 records of Planet{c}{h}.map.items (par - 2). */
    public static final int[][] starsTotal = {{3, 1, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3}, {2, 1, 1, 2, 2, 1, 3, 1, 2, 2, 2, 3}, {2, 3, 2, 2, 3, 2, 1, 3, 2, 2, 2, 3}};
    /** Stars of the hole before the current shot, restored when the shot is taken back. */
    public static int savedStars;
    /** Weather events are eventBase + random(eventRange - margin); 5 is calm, lower is lighter. */
    public static int eventBase = 3;
    public static int eventRange = 6;
    public static int eventType = 5;

    private static final Random RANDOM = new Random();

    /** Fill colour of each terrain code where no tile art is drawn. */
    private static final int[] TERRAIN_COLORS = {0x58B030, 0x78D048, 0x3C7A28, 0xC8E8F8, 0xE8D890, 0x285020, 0x68C040, 0x285020, 0x3070D0, 0x000000};

    private GameCanvas game;
    private Sprite[] tileSprites = new Sprite[2];
    private byte[] terrainGrid;
    /** Camera of the view cached in tileImage. */
    private int renderedX;
    private int renderedY;

    public int teeX;
    public int teeY;
    public int holeX;
    public int holeY;
    /** The ball's resting spot, the lie of the next shot. */
    public int ballX;
    public int ballY;
    /** Aim point: baseAngle and distanceScale from the ball. */
    public int aimX;
    public int aimY;
    public int baseAngle;
    public int distanceScale;
    /** Shot length in percent for the lie. */
    public int powerScale = 100;
    /** Terrain code of the lie. */
    public int terrain;
    /** Non-zero blocks a new swing; no course feature raises it. */
    public int hazard;
    /** The backdrop is drawn this far up, which puts the horizon at row 320 - groundOffset. */
    public int groundOffset;
    /** World position of the top-left screen corner. */
    public int cameraX;
    public int cameraY;
    /** Close-up (106): aim offset of the putt from the cup, in screen pixels. */
    public int originX;
    public int originY;
    /** Close-up (106): screen position of the cup. */
    public int cupScreenX;
    public int cupScreenY;
    /** Landing spot used when GameCanvas.ballReset is set. */
    public int fixedX;
    public int fixedY;
    /** Close-up slope grid, 15x15-pixel screen cells, 16 per row. */
    public int[][] heights = new int[0][16];
    /** Per-cell objects of both layers, sized to the map. */
    public Object[][] tiles = new Object[2][0];
    public boolean needsRedraw;
    public boolean fullRedraw;
    public boolean overviewMode;
    /** Set once a strong shot has left the tee; hides the aim pointer until the next shot. */
    public boolean aimHidden;

    public Course(GameCanvas game) {
        this.game = game;
    }

    /**
     * Uniform 0..n-1 from one shared generator; 0 when n <= 0.
     */
    public static int random(int n) {
        return n <= 0 ? 0 : RANDOM.nextInt(n);
    }

    /**
     * Loads the tile set sprite of a layer; its frame k is tile k, drawn where the layer has no
     * sheet. A missing file leaves the layer without one.
     */
    public final void loadTileSprites(byte layer, String name) {
        byte[] data = ResourceLoader.getInstance().loadBytes(name);
        this.tileSprites[layer] = data == null ? null : new Sprite(data, -1, true);
    }

    /**
     * Loads the PNG tile sheet of a layer.
     */
    public final void loadTileImage(String name, byte layer) {
        tileSources[layer] = ResourceLoader.getInstance().loadBytes(name);
        layerImages[layer] = Image.createImage(tileSources[layer], 0, tileSources[layer].length);
        tilesPerRow = layerImages[layer].getWidth() >> 4;
        this.fullRedraw = true;
    }

    /**
     * Reads Planet{course}{hole}.map: u8 cols, u8 rows; s16 teeX, teeY, holeX, holeY; cols*rows s8
     * tiles of layer 0, then of layer 1; cols*rows u8 transforms of layer 0, then of layer 1;
     * cols*rows u8 terrain codes; u8 R and R*16 s8 close-up heights. Everything is replaced only
     * once the whole file has been read.
     */
    public final void loadMap(int course, int hole) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes("Planet" + course + hole + ".map")));
        int columns = in.readUnsignedByte();
        int rows = in.readUnsignedByte();
        int cells = columns * rows;
        int tx = in.readShort();
        int ty = in.readShort();
        int hx = in.readShort();
        int hy = in.readShort();
        short[][] data = new short[2][cells];
        for (int layer = 0; layer < 2; layer++) {
            for (int i = 0; i < cells; i++) {
                data[layer][i] = in.readByte();
            }
        }
        byte[][] transforms = new byte[2][cells];
        in.readFully(transforms[0]);
        in.readFully(transforms[1]);
        byte[] grid = new byte[cells];
        in.readFully(grid);
        int[][] slopes = new int[in.readUnsignedByte()][16];
        for (int r = 0; r < slopes.length; r++) {
            for (int c = 0; c < 16; c++) {
                slopes[r][c] = in.readByte();
            }
        }
        in.close();

        mapColumns = columns;
        mapRows = rows;
        layerData[0] = data[0];
        layerData[1] = data[1];
        layerTransforms[0] = transforms[0];
        layerTransforms[1] = transforms[1];
        this.terrainGrid = grid;
        this.heights = slopes;
        this.tiles = new Object[2][cells];
        this.teeX = tx;
        this.teeY = ty;
        this.holeX = hx;
        this.holeY = hy;
        this.ballX = tx;
        this.ballY = ty;
        this.terrain = this.tileAt(tx, ty);
        this.resetView();
    }

    /**
     * Drops the map and its art; an empty map has no cells.
     */
    public final void unload() {
        layerData[0] = layerData[1] = null;
        layerTransforms[0] = layerTransforms[1] = null;
        layerImages[0] = layerImages[1] = null;
        tileSources[0] = tileSources[1] = null;
        this.tileSprites[0] = this.tileSprites[1] = null;
        this.terrainGrid = null;
        this.tiles = new Object[2][0];
        mapColumns = mapRows = 0;
    }

    /**
     * Terrain code at a world point. The cup (9) is only the exact cup point; outside the map is
     * out of bounds (5).
     */
    public final int tileAt(int x, int y) {
        if (x == this.holeX && y == this.holeY) {
            return 9;
        }
        if (x < 0 || y < 0 || (x >> 4) >= mapColumns || (y >> 4) >= mapRows || this.terrainGrid == null) {
            return 5;
        }
        return this.terrainGrid[(y >> 4) * mapColumns + (x >> 4)];
    }

    /**
     * Close-up cell of a screen point, row * 16 + column.
     */
    public final int cellIndex(int sx, int sy) {
        int col = sx / 15;
        if (col < 0) {
            col = 0;
        } else if (col > 15) {
            col = 15;
        }
        return sy / 15 * 16 + col;
    }

    public final int toScreenX(int x) {
        return x - this.cameraX;
    }

    public final int toScreenY(int y) {
        return y - this.cameraY;
    }

    /**
     * Aim view (0) and the pause after a shot (105): the course around the ball.
     */
    public final void drawField(Graphics g) {
        this.render(g);
    }

    /**
     * Dotted aim line from the ball along baseAngle to the aim point.
     */
    public final void drawPointer(Graphics g) {
        if (this.aimHidden) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        for (int d = 12; d < this.distanceScale; d += 6) {
            int[] p = MathUtil.project(this.ballX, this.ballY, this.baseAngle, d);
            g.fillRect(p[0] - this.cameraX - 1, p[1] - this.cameraY - 1, 2, 2);
        }
    }

    /**
     * Landing ring at the aim point and the pin at the cup.
     */
    public final void drawMarker(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xFFFF00);
        g.drawArc(this.aimX - this.cameraX - 6, this.aimY - this.cameraY - 4, 12, 8, 0, 360);
        drawFlag(g, this.holeX - this.cameraX, this.holeY - this.cameraY);
    }

    /**
     * Green close-up (106): the putting surface below the horizon at row 120.
     */
    public final void drawMap(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(GameSettings.palette[this.game.courseNo - 1][0]);
        g.fillRect(0, 120, 240, 200);
    }

    /**
     * Green close-up (106): slope marks pointing downhill, the cup with its pin, and the aim mark
     * when the putt is aimed off the cup.
     */
    public final void drawOverlay(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x2C7028);
        for (int r = 8; r < this.heights.length && r < 22; r++) {
            for (int c = 0; c < 15; c++) {
                int slope = this.heights[r][c] - this.heights[r][c + 1];
                if (slope != 0) {
                    int x = c * 15 + 7;
                    int y = r * 15 + 7;
                    g.drawLine(x - 3, y, x + 3, y);
                    g.fillRect(slope < 0 ? x - 4 : x + 3, y - 1, 2, 3);
                }
            }
        }
        g.setColor(0);
        g.fillArc(this.cupScreenX - 6, this.cupScreenY + 3, 12, 6, 0, 360);
        drawFlag(g, this.cupScreenX, this.cupScreenY + 6);
        if (this.originX != 0 || this.originY != 0) {
            g.setColor(0xFFFFFF);
            g.drawLine(this.originX + this.cupScreenX - 4, this.originY + this.cupScreenY + 6, this.originX + this.cupScreenX + 4, this.originY + this.cupScreenY + 6);
            g.drawLine(this.originX + this.cupScreenX, this.originY + this.cupScreenY + 2, this.originX + this.cupScreenX, this.originY + this.cupScreenY + 10);
        }
    }

    /**
     * Hole overview (102): the map at full size around the overview camera, with the pin.
     */
    public final void drawOverview(Graphics g) {
        this.render(g);
        drawFlag(g, this.holeX - this.cameraX, this.holeY - this.cameraY);
    }

    /**
     * Shot review (103): centres the camera on the flying ball, kept inside the map, and draws the
     * course. The first frame of a review renders the view afresh.
     */
    public final void drawAt(int x, int y, boolean redraw, Graphics g) {
        this.centerCamera(x, y);
        if (redraw) {
            this.fullRedraw = true;
        }
        this.render(g);
    }

    /**
     * One tick of the aim view: while the ball is at rest, left and right turn the aim, faster
     * when held. The camera keeps the ball at (120, 277).
     */
    public final void scroll(int action) {
        this.groundOffset = 0;
        if (this.game.hole.state == -1 && (action == 3 || action == 4)) {
            int step = action == this.game.prevAction ? 2 : 1;
            this.baseAngle = (this.baseAngle + (action == 3 ? step : 360 - step)) % 360;
            this.placeFlag();
        }
        this.snapToBall();
    }

    /**
     * One tick of the close-up: while the ball waits for the putt, left and right move the aim
     * off the cup.
     */
    public final void updateView(int action) {
        this.groundOffset = 200;
        if (this.game.hole.state == -1 && this.game.swing.state == 0) {
            if (action == 3 && this.originX + this.cupScreenX > 8) {
                this.originX -= 2;
            } else if (action == 4 && this.originX + this.cupScreenX < 232) {
                this.originX += 2;
            }
        }
    }

    /**
     * Hole overview: keys 1..4 move the aim point, kept on the map, and the aim angle and length
     * follow it; the camera stays on the aim point.
     */
    public final void panOverview(int action) {
        if (!this.overviewMode || action < 1 || action > 4) {
            return;
        }
        this.aimX = Math.max(0, Math.min(this.aimX + (action == 3 ? -4 : (action == 4 ? 4 : 0)), (mapColumns << 4) - 1));
        this.aimY = Math.max(0, Math.min(this.aimY + (action == 1 ? -4 : (action == 2 ? 4 : 0)), (mapRows << 4) - 1));
        this.baseAngle = MathUtil.direction(this.ballX, this.ballY, this.aimX, this.aimY);
        this.distanceScale = MathUtil.distance(this.ballX, this.ballY, this.aimX, this.aimY);
        this.centerCamera(this.aimX, this.aimY);
    }

    /**
     * Opens the overview on the aim point.
     */
    public final void startOverview() {
        this.overviewMode = true;
        this.centerCamera(this.aimX, this.aimY);
    }

    /**
     * Takes the ball's new resting spot from the hole controller, with its lie: rough keeps 85%
     * of the shot length and a bunker 70%.
     */
    public final void followBall() {
        this.ballX = this.game.hole.ballX;
        this.ballY = this.game.hole.ballY;
        this.terrain = this.tileAt(this.ballX, this.ballY);
        this.powerScale = this.terrain == 2 ? 85 : (this.terrain == 4 ? 70 : 100);
        this.snapToBall();
    }

    /**
     * Aim-view camera: the ball at the fixed screen spot (120, 277).
     */
    public final void snapToBall() {
        this.cameraX = this.ballX - 120;
        this.cameraY = this.ballY - 277;
    }

    /**
     * Puts the view back on the ball and the close-up aim back on the cup.
     */
    public final void centerOnBall() {
        this.originX = 0;
        this.originY = 0;
        this.snapToBall();
    }

    /**
     * Start of a shot: aim at the cup with the club's reach, the camera on the ball, and on the
     * green the cup placed in the close-up. The close-up looks straight at the cup, so the cup
     * is at x 120, on the row whose roll distance (HoleController.rollDistanceAt) covers half of
     * it, rounded up: the gauge's marker asks for a force of the distance, and a putt rolls as far
     * as its half force.
     */
    public final void resetView() {
        this.overviewMode = false;
        this.aimHidden = false;
        this.baseAngle = MathUtil.direction(this.ballX, this.ballY, this.holeX, this.holeY);
        this.refresh();
        this.fullRedraw = true;
        this.groundOffset = GameCanvas.stateId == 106 ? 200 : 0;
        this.centerOnBall();
        if (this.tileAt(this.ballX, this.ballY) == 1) {
            int d = MathUtil.distance(this.ballX, this.ballY, this.holeX, this.holeY);
            this.cupScreenX = 120;
            this.cupScreenY = 200;
            for (int row = 289; row > 200; row--) {
                if (HoleController.rollDistanceAt(row) >= (d + 1) / 2) {
                    this.cupScreenY = row;
                    break;
                }
            }
        }
    }

    /**
     * Aim length for the current club: its full reach at the lie's power, but no farther than the
     * cup.
     */
    public final void updateAimLength() {
        int reach = Swing.adjustedDistances[(5 - this.game.parRow[0]) * 15 + this.game.swing.clubNo - 1] * 2 * this.powerScale / 100;
        int toHole = MathUtil.distance(this.ballX, this.ballY, this.holeX, this.holeY);
        this.distanceScale = reach < toHole ? reach : toHole;
    }

    /**
     * Puts the aim point distanceScale from the ball along baseAngle.
     */
    public final void placeFlag() {
        int[] p = MathUtil.project(this.ballX, this.ballY, this.baseAngle, this.distanceScale);
        this.aimX = p[0];
        this.aimY = p[1];
    }

    /**
     * After a club change: new aim length and point, and a redraw.
     */
    public final void refresh() {
        this.updateAimLength();
        this.placeFlag();
        this.needsRedraw = true;
    }

    /**
     * Centres the camera on a world point, kept inside the map where the map is large enough.
     */
    private void centerCamera(int x, int y) {
        this.cameraX = Math.max(0, Math.min(x - 120, (mapColumns << 4) - 240));
        this.cameraY = Math.max(0, Math.min(y - 160, (mapRows << 4) - 320));
    }

    /**
     * Draws the view at the current camera. The view is cached in tileImage and rendered again
     * only when the camera moved or a redraw was asked for.
     */
    private void render(Graphics g) {
        if (this.needsRedraw || this.fullRedraw || this.cameraX != this.renderedX || this.cameraY != this.renderedY) {
            tileGraphics = tileImage.getGraphics();
            tileGraphics.setClip(0, 0, 240, 320);
            int col = this.cameraX >> 4;
            int row = this.cameraY >> 4;
            for (int y = (row << 4) - this.cameraY; y < 320; y += 16, row++) {
                for (int c = col, x = (col << 4) - this.cameraX; x < 240; x += 16, c++) {
                    this.drawCell(tileGraphics, c, row, x, y);
                }
            }
            this.renderedX = this.cameraX;
            this.renderedY = this.cameraY;
            this.needsRedraw = false;
            this.fullRedraw = false;
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(tileImage, 0, 0, 0);
    }

    /**
     * One map cell at a screen spot: each layer's tile from its sheet (or its tile sprite), and
     * the terrain colour where layer 0 has no tile. Cells outside the map are out of bounds.
     */
    private void drawCell(Graphics g, int col, int row, int x, int y) {
        if (col < 0 || row < 0 || col >= mapColumns || row >= mapRows || this.terrainGrid == null) {
            g.setColor(TERRAIN_COLORS[5]);
            g.fillRect(x, y, 16, 16);
            return;
        }
        int cell = row * mapColumns + col;
        for (int layer = 0; layer < 2; layer++) {
            int tile = layerData[layer] == null ? -1 : layerData[layer][cell];
            if (tile >= 0 && layerImages[layer] != null) {
                g.drawRegion(layerImages[layer], tile % tilesPerRow << 4, tile / tilesPerRow << 4, 16, 16, layerTransforms[layer][cell], x, y, 0);
            } else if (tile >= 0 && this.tileSprites[layer] != null) {
                this.tileSprites[layer].drawFrame(g, tile, x, y, layerTransforms[layer][cell]);
            } else if (layer == 0) {
                int code = this.terrainGrid[cell];
                g.setColor(TERRAIN_COLORS[code < 0 || code > 9 ? 5 : code]);
                g.fillRect(x, y, 16, 16);
            }
        }
    }

    /**
     * Pin standing in the cup at (x, y), screen pixels.
     */
    private static void drawFlag(Graphics g, int x, int y) {
        g.setColor(0xFFFFFF);
        g.drawLine(x, y, x, y - 22);
        g.setColor(0xFF2020);
        g.fillTriangle(x + 1, y - 22, x + 10, y - 18, x + 1, y - 14);
    }
}
