package app.golf;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a background scene element (cloud, grass, hill, ice, star, flag, etc.)
 * in the game world.
 */
public final class SceneObject {

    /** Object type:
     *  23 = cloud, 24 = grass1, 25 = grass2, 26 = hill1, 27 = ice1,
     *  28 = ice2, 29 = star, 30 = topFlag, 31 = UFO_A, 32 = UFO_B,
     *  33 = cactusA, 34 = cactusB, 35 = marsStone. */
    public byte type;

    /** World X position. */
    public int posX;

    /** World Y position. */
    public int posY;

    /** Bounding box width in pixels. */
    public byte width;

    /** Bounding box height in pixels. */
    public byte height;

    // --- Animation ---

    /** Frame/state counter used by the star sprite animation.
     *  -1 = idle, 0..frameLimit-1 = blinking, >frameLimit = moving along the path. */
    public int frame;

    /** Screen positions a collected star moves through. */
    public short[][] path;

    /** Current index into {@link #path}. */
    public int pathIndex;

    /** Number of blink frames (default 5). */
    public int frameLimit;

    /** Number of times this object has been read from the stream. */
    public int readCount;

    /** Back-reference to the game canvas. */
    public GameCanvas scene;

    /** Star position on the map image, clamped to its bounds. */
    public int[] screenPos;

    /** Total number of star objects loaded. */
    public static int starCount;

    // --- Shared sprite instances (one per object type, reused across all instances) ---
    public static Sprite cloudSprite;
    public static Sprite grassSprite1;
    public static Sprite grassSprite2;
    public static Sprite hillSprite;
    public static Sprite ice1Sprite;
    public static Sprite ice2Sprite;
    public static Sprite starSprite;
    public static Sprite topFlagSprite;
    public static Sprite ufoASprite;
    public static Sprite ufoBSprite;
    public static Sprite cactusASprite;
    public static Sprite cactusBSprite;
    public static Sprite marsStoneSprite;

    /** Object types used by each of the 3 scene themes. */
    public static final byte[][] groupSpriteIds = {
        {23, 24, 25, 26, 29, 30},        // Theme 1
        {27, 28, 29, 30},                 // Theme 2
        {31, 32, 33, 34, 35, 30, 29}      // Theme 3
    };

    public SceneObject(GameCanvas scene) {
        this.scene = scene;
        screenPos = new int[2];
        frame = -1;
        frameLimit = 5;
        pathIndex = -1;
        readCount = 0;
    }

    /**
     * Read this object's properties from the level binary stream.
     *
     * @param in    level data stream
     * @param row   unused
     * @param scene the current game canvas
     */
    public final void read(DataInputStream in, int row, GameCanvas scene) {
        try {
            // Incremented before any byte is read, so the count also includes reads that fail
            // partway with an exception.
            readCount++;
            type = in.readByte();
            posX = GameCanvas.readInt(in);
            posY = GameCanvas.readInt(in);
            width = in.readByte();
            height = in.readByte();
            // One byte after the height is skipped, so each record is type, two ints,
            // width, height and one ignored byte.
            in.skipBytes(1);

            // Star placement runs only when stars are enabled; with them off, screenPos keeps its
            // previous values and starCount is not incremented.
            if (Course.starChallenge && type == 29) {
                // Star object: scale the world position onto the map image, centred on the tile image
                screenPos[0] = (posX + 25) * Hud.miniMapScale / 16;
                screenPos[1] = (posY + 30) * Hud.miniMapScale / 16;
                screenPos[0] -= scene.hud.starsImage.getWidth() / 2;
                screenPos[1] -= scene.hud.starsImage.getHeight() / 2;

                // Clamp to map bounds
                if (screenPos[0] < 0) screenPos[0] = 0;
                if (screenPos[1] < 0) screenPos[1] = 0;
                // Only the left and top edges clamp to 0; these right and bottom clamps pull the
                // tile one pixel further in than a flush fit.
                if (screenPos[0] + scene.hud.starsImage.getWidth() > scene.hud.miniMapImage.getWidth()) {
                    screenPos[0] = scene.hud.miniMapImage.getWidth() - scene.hud.starsImage.getWidth() - 1;
                }
                if (screenPos[1] + scene.hud.starsImage.getHeight() > scene.hud.miniMapImage.getHeight()) {
                    screenPos[1] = scene.hud.miniMapImage.getHeight() - scene.hud.starsImage.getHeight() - 1;
                }
                // starCount is static and only ever increases here, so it keeps counting across
                // every SceneObject read until something outside this class resets it.
                starCount++;
            }
        } catch (Exception e) {
            // A short or corrupt stream only prints the trace; fields read before the failure keep
            // their new values and the rest keep their old ones.
            e.printStackTrace();
        }
    }

    private int getRight() {
        return posX + width;
    }

    private int getBottom() {
        return posY + height;
    }

    // -------------------------------------------------------------------------
    // Static sprite management
    // -------------------------------------------------------------------------

    /**
     * Release all shared sprite instances.
     */
    public static void clearSprites() {
        // Dropping the references makes the next loadSprites call build fresh sprites, since each
        // load is guarded by a null check.
        cloudSprite = null;
        grassSprite1 = null;
        grassSprite2 = null;
        hillSprite = null;
        ice1Sprite = null;
        ice2Sprite = null;
        starSprite = null;
        topFlagSprite = null;
        ufoASprite = null;
        ufoBSprite = null;
        cactusASprite = null;
        cactusBSprite = null;
        marsStoneSprite = null;
    }

    /**
     * Load sprite instances for the given scene theme.
     * Only loads sprites that haven't been loaded yet.
     *
     * @param theme 1-based theme number
     */
    public static void loadSprites(int theme) {
        // theme is 1-based; 0 or a value above 3 indexes outside groupSpriteIds and throws.
        int t = theme - 1; // 0-based theme index

        for (int i = 0; i < groupSpriteIds[t].length; i++) {
            // only the star and flag sprites are loaded here
            if (groupSpriteIds[t][i] != 29 && groupSpriteIds[t][i] != 30) continue;

            // Because of the filter above, only cases 29 and 30 are ever reached; the other cases
            // stay inert until that filter is removed.
            switch (groupSpriteIds[t][i]) {
                case 29: // star
                    if (starSprite == null) {
                        starSprite = new Sprite(
                            ResourceLoader.getInstance().loadBytes("stars.aej"), -1, true);
                    }
                    break;
                case 30: // top flag
                    if (topFlagSprite == null) {
                        topFlagSprite = new Sprite(
                            ResourceLoader.getInstance().loadBytes("TOPFLAG.aej"), -1, true);
                    }
                    break;
                case 23:
                    if (cloudSprite == null)
                        cloudSprite = new Sprite(ResourceLoader.getInstance().loadBytes("scene1_cloud.aej"), -1, true);
                    break;
                case 24:
                    if (grassSprite1 == null)
                        grassSprite1 = new Sprite(ResourceLoader.getInstance().loadBytes("scene1_grass1.aej"), -1, true);
                    break;
                case 25:
                    if (grassSprite2 == null)
                        grassSprite2 = new Sprite(ResourceLoader.getInstance().loadBytes("scene1_grass2.aej"), -1, true);
                    break;
                case 26:
                    if (hillSprite == null)
                        hillSprite = new Sprite(ResourceLoader.getInstance().loadBytes("scene1_hill.aej"), -1, true);
                    break;
                case 27:
                    if (ice1Sprite == null)
                        ice1Sprite = new Sprite(ResourceLoader.getInstance().loadBytes("scene2_ice1.aej"), -1, true);
                    break;
                case 28:
                    if (ice2Sprite == null)
                        ice2Sprite = new Sprite(ResourceLoader.getInstance().loadBytes("scene2_ice2.aej"), -1, true);
                    break;
                case 31:
                    // The UFO, cactus and stone sprites also carry a second data file in
                    // pieceFlags, which the earlier scene sprites do not.
                    if (ufoASprite == null) {
                        ufoASprite = new Sprite(ResourceLoader.getInstance().loadBytes("UFO_A.aej"), -1, true);
                        ufoASprite.pieceFlags = ResourceLoader.getInstance().loadBytes("UFO_A.aejsprTrans");
                    }
                    break;
                case 32:
                    if (ufoBSprite == null) {
                        ufoBSprite = new Sprite(ResourceLoader.getInstance().loadBytes("UFO_B.aej"), -1, true);
                        ufoBSprite.pieceFlags = ResourceLoader.getInstance().loadBytes("UFO_B.aejsprTrans");
                    }
                    break;
                case 33:
                    if (cactusASprite == null) {
                        cactusASprite = new Sprite(ResourceLoader.getInstance().loadBytes("CACTUS_A.aej"), -1, true);
                        cactusASprite.pieceFlags = ResourceLoader.getInstance().loadBytes("CACTUS_A.aejsprTrans");
                    }
                    break;
                case 34:
                    if (cactusBSprite == null) {
                        cactusBSprite = new Sprite(ResourceLoader.getInstance().loadBytes("CACTUS_B.aej"), -1, true);
                        cactusBSprite.pieceFlags = ResourceLoader.getInstance().loadBytes("CACTUS_B.aejsprTrans");
                    }
                    break;
                case 35:
                    if (marsStoneSprite == null) {
                        marsStoneSprite = new Sprite(ResourceLoader.getInstance().loadBytes("MARSSTONE.aej"), -1, true);
                        marsStoneSprite.pieceFlags = ResourceLoader.getInstance().loadBytes("MARSSTONE.aejsprTrans");
                    }
                    break;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Rendering
    // -------------------------------------------------------------------------

    /**
     * Render this object at the given world offset.
     *
     * @param g       graphics context
     * @param offsetX X offset added to the position
     * @param offsetY Y offset added to the position
     */
    public final void draw(Graphics g, int offsetX, int offsetY) {
        // Each case assumes its shared sprite was loaded; a type whose sprite is still null will
        // throw when painted.
        switch (type) {
            case 29: // star
                if (!Course.starChallenge) break;

                // frame == frameLimit matches none of the branches, so the star is not drawn on
                // that single frame.
                if (frame < 0) {
                    // Idle: show frame 0
                    g.setClip(posX + offsetX - scene.course.cameraX,
                              posY + offsetY - scene.course.cameraY, width, height);
                    starSprite.drawAnimated(g, 0, System.currentTimeMillis(),
                        posX + offsetX - scene.course.cameraX,
                        posY + offsetY - scene.course.cameraY, true);
                } else if (frame >= 0 && frame < frameLimit) {
                    // Blinking: show frame 1
                    g.setClip(posX + offsetX - scene.course.cameraX,
                              posY + offsetY - scene.course.cameraY, width, height);
                    starSprite.drawAnimated(g, 1, System.currentTimeMillis(),
                        posX + offsetX - scene.course.cameraX,
                        posY + offsetY - scene.course.cameraY, true);
                } else if (frame > frameLimit) {
                    // Moving along the path: show frame 2
                    if (pathIndex == path.length - 2) {
                        // Count the star at the second-to-last path step
                        Course.starsCollected[scene.courseNo - 1][scene.holeNo - 1]++;
                    }
                    // Path entries are already screen positions, so the camera and the offsets are
                    // not applied here.
                    g.setClip(path[pathIndex][0], path[pathIndex][1], width, height);
                    starSprite.drawAnimated(g, 2, System.currentTimeMillis(),
                        path[pathIndex][0], path[pathIndex][1], true);
                }
                break;

            case 30: // top flag
                g.setClip(posX + offsetX - scene.course.cameraX,
                          posY + offsetY - scene.course.cameraY, width, height);
                topFlagSprite.drawAnimated(g, 0, System.currentTimeMillis(),
                    posX + offsetX - scene.course.cameraX,
                    posY + offsetY - scene.course.cameraY, true);
                break;
            case 23:
                g.setClip(posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, width, height);
                cloudSprite.drawAnimated(g, 0, System.currentTimeMillis(),
                    posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, true);
                break;
            case 24:
                g.setClip(posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, width, height);
                grassSprite1.drawAnimated(g, 0, System.currentTimeMillis(),
                    posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, true);
                break;
            case 25:
                g.setClip(posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, width, height);
                grassSprite2.drawAnimated(g, 0, System.currentTimeMillis(),
                    posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, true);
                break;
            case 26:
                g.setClip(posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, width, height);
                hillSprite.drawAnimated(g, 0, System.currentTimeMillis(),
                    posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, true);
                break;
            case 27:
                g.setClip(posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, width, height);
                ice1Sprite.drawAnimated(g, 0, System.currentTimeMillis(),
                    posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, true);
                break;
            case 28:
                g.setClip(posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, width, height);
                ice2Sprite.drawAnimated(g, 0, System.currentTimeMillis(),
                    posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, true);
                break;
            case 31:
                g.setClip(posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, width, height);
                ufoASprite.drawAnimated(g, 0, System.currentTimeMillis(),
                    posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, true);
                break;
            case 32:
                g.setClip(posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, width, height);
                ufoBSprite.drawAnimated(g, 0, System.currentTimeMillis(),
                    posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, true);
                break;
            case 33:
                g.setClip(posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, width, height);
                cactusASprite.drawAnimated(g, 0, System.currentTimeMillis(),
                    posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, true);
                break;
            case 34:
                g.setClip(posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, width, height);
                cactusBSprite.drawAnimated(g, 0, System.currentTimeMillis(),
                    posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, true);
                break;
            case 35:
                g.setClip(posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, width, height);
                marsStoneSprite.drawAnimated(g, 0, System.currentTimeMillis(),
                    posX + offsetX - scene.course.cameraX, posY + offsetY - scene.course.cameraY, true);
                break;
            default:
                break;
        }
    }

    // -------------------------------------------------------------------------
    // Collision
    // -------------------------------------------------------------------------

    /**
     * Check whether this object's bounding box is visible on the screen.
     *
     * @param screenX screen X offset
     * @param screenY screen Y offset
     * @return true if visible
     */
    public final boolean isOnScreen(int screenX, int screenY) {
        // The visible area is fixed at 240 by 320 pixels, whatever the real display size.
        return overlaps(screenX, screenY, 240, 320);
    }

    /**
     * AABB overlap check.
     */
    private boolean overlaps(int x, int y, int w, int h) {
        // Inclusive comparisons on both edges, so a box that only touches the screen edge still
        // counts as overlapping.
        return posX <= x + w && getRight() >= x
            && posY <= y + h && getBottom() >= y;
    }
}
