/*
 * Runs the whole golf game on one canvas. runLoop turns elapsed time into fixed 50 ms ticks; each
 * tick, readKey turns the keycode held since keyPressed into an actionCode, and updateFrame
 * dispatches on screenMode (0 intro animation, 1 menu lists, 2 play inside a hole chosen by
 * stateId, 3 start a level), after which paint draws the same mode. Menu screens are identified by
 * sceneId and panelFlags, kept on a small stack of pairs, and laid out by one shared list engine
 * (initList, scrollBy, recomputeVisible, drawListItems), whose geometry fields belong to whichever
 * screen was entered last. Loading routines run on the loop thread and call flushFrame to force a
 * progress-bar paint between steps. Campaign progress lives in static arrays that saveGame and
 * loadGame write to and read from a record, while score upload and player registration run
 * ServerSync requests on worker threads behind a blocking GameScreen.
 */
package app.golf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.golf.Mid;

public final class GameCanvas extends Canvas {
   /**
    * When true, keyPressed sends every key to handleKey for text entry instead of storing it in
    * pendingKey; readTextInput spins until this turns false again.
    */
   public boolean inputMode = false;
   /**
    * Keycode of the last digit pressed in text entry; 0 means no digit yet, which is safe because
    * digit keycodes are 48-57.
    */
   public int lastKey;
   /**
    * Position inside the keyChars row of lastKey, advanced on each quick repeat of the same key.
    */
   public int keyIndex;
   /**
    * Time of the last digit press, used with the 300 ms window that decides between cycling the
    * last letter and appending a new one.
    */
   public long lastKeyTime;
   /**
    * Rows are indexed by digit value (keycode minus 48); rows 0 and 1 hold only the digit itself,
    * and the two empty rows at indexes 10 and 11 are never reached because handleKey only accepts
    * keycodes 48 to 57.
    */
   public static char[][] keyChars = new char[][]{{'0'}, {'1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}, new char[0], new char[0]};
   /**
    * Text being typed; set to null when entry is cancelled on an empty buffer.
    */
   public StringBuffer inputBuffer;
   /**
    * Copy of the buffer shown by drawTextEntry and returned by readTextInput; "" after a cancel.
    */
   public String inputText;

   // Multi-tap text entry: repeated presses of the same digit key cycle through its letters.
   private void handleKey(int keycode) {
      // Keycodes 48 to 57 are the digit keys '0' to '9', so index is the digit and selects the
      // keyChars row.
      if (keycode >= 48 && keycode <= 57) {
         int index = keycode - 48;
         long now = System.currentTimeMillis();
         // Same key again within 300 ms replaces the last character with the next one in the row.
         // Example: pressing 2 three times quickly gives "A", then "B", then "C"; a fourth press
         // gives "2" and a fifth wraps back to "A", because the row has 4 entries.
         if (this.lastKey != 0 && keycode == this.lastKey && now - this.lastKeyTime <= 300L) {
            // For keys 0 and 1 the row length is 1, so the index stays 0 and the character is
            // rewritten unchanged.
            this.keyIndex = (this.keyIndex + 1) % keyChars[index].length;
            this.inputBuffer.setCharAt(this.inputBuffer.length() - 1, keyChars[index][this.keyIndex]);
         } else {
            // At most 14 characters are kept; a new-letter press at the limit appends nothing and
            // leaves the last letter to its own key.
            if (this.inputBuffer.length() < 14) {
               this.inputBuffer.append(keyChars[index][0]);

               // A new key starts at the first letter of its row, and its code becomes the
               // reference for the next repeat check.
               this.keyIndex = 0;
               this.lastKey = keycode;
            }
         }

         this.lastKeyTime = now;
         this.inputText = this.inputBuffer.toString();
      } else if (Math.abs(keycode) != 6 && Math.abs(keycode) != 999) {
         if (Math.abs(keycode) == 7 || Math.abs(keycode) == 999) {
            // Keycode 7 with either sign deletes the last character; on an already empty buffer it
            // cancels instead, so readTextInput returns "" and promptRegister gives up.
            if (this.inputBuffer.length() == 0) {
               this.inputText = "";
               this.inputBuffer = null;
               this.inputMode = false;
            } else {
               this.inputBuffer.deleteCharAt(this.inputBuffer.length() - 1);
               this.inputText = this.inputBuffer.toString();
            }
         }
      } else {
         // Confirm keeps the typed text and ends input mode, which releases the wait loop in
         // readTextInput.
         this.inputText = this.inputBuffer.toString();
         this.inputMode = false;
      }
   }

   /**
    * Outside text entry only one key is tracked: the first press is stored and stays in pendingKey
    * until released or consumed, so readKey sees it again on every tick while it is held.
    */
   public final void keyPressed(int keycode) {
      if (this.inputMode) {
         this.handleKey(keycode);
      } else {
         // A second key pressed while another is still held is ignored.
         if (this.pendingKey == 0) {
            this.pendingKey = keycode;
         }
      }
   }

   /**
    * Only the release of the stored key clears it, so letting go of some other key does not cancel
    * the held one. Many handlers also zero pendingKey themselves so that a held key acts once.
    */
   public final void keyReleased(int keycode) {
      if (!this.inputMode) {
         if (this.pendingKey == keycode) {
            this.pendingKey = 0;
         }
      }
   }

   /**
    * Touch input is ignored; all control comes from keys.
    */
   public final void pointerPressed(int x, int y) {
   }

   public final void pointerReleased(int x, int y) {
   }

   /**
    * When set, paint draws only this box and skips every other screen.
    */
   public GameScreen screen = null;
   /**
    * 0 intro transition, 1 menu screens, 2 play inside a hole (sub-state in stateId), 3 a request
    * that updateFrame turns into startLevel on the next tick.
    */
   public static int screenMode = 0;
   /**
    * Current menu screen; it indexes menuItems and, for most scenes, the title in strings. The
    * constructor resets it to 0.
    */
   public static byte sceneId = 8;
   /**
    * In-game state used only while screenMode is 2: paint maps 0 to drawShot, 102 drawOverview,
    * 103 drawReview, 105 drawPutting, 106 drawGame, 107 drawHoleSummary, 108 drawEnd and 110
    * drawCredits.
    */
   public static int stateId = 0;
   /**
    * State to return to after the pause menu; setState and the pause paths both write it.
    */
   public static int prevStateId = 0;
   public int animTicks = 0;
   public int holdFrames = 0;
   /**
    * Countdown in 50 ms ticks used by the putting state; 60 gives a 3 second pause and 30 gives
    * 1.5 seconds.
    */
   public int pauseTicks;
   /**
    * Tutorial page shown on the first hole of a course; beginHole sets the start and
    * tutorialLastPage the last page, so course 1 shows strings 155 to 160, six pages.
    */
   public int tutorialPage = 0;
   public int tutorialLastPage = 0;
   /**
    * Whether drawPutting draws the course marker; it is turned off when the ball is holed.
    */
   public boolean showMarker = true;
   public long stateTime;
   /**
    * Holds the stroke sum after loadGame, and in updateCredits the score sent to the server.
    */
   public int strokeTotal;
   public static boolean showAlert = false;
   public boolean pendingLoad = false;
   public int spinDelay;
   /**
    * 36 flags, 12 holes for each of 3 courses, indexed (course - 1) * 12 + hole index;
    * courseUnlocked reads them to open courses 2 and 3.
    */
   public static boolean[] levelDone = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};

   /**
    * One row of the downloaded high-score list, filled by readScores and drawn in two lines by
    * drawScoreTable.
    */
   public static class Entry {
      public long points;
      public String tag;
      public String name;
      public int rank;
   }

   /**
    * Set when menu item 28 finds a save; item 35 then asks for confirmation (scene 17) before
    * overwriting it.
    */
   private boolean saveExists = false;
   /**
    * Set by the key sequence in cheatCheck; paint then marks the screen with a small square in the
    * corner.
    */
   public static boolean cheatOn = false;
   /**
    * Set at the end of a course finished at or under par when the next course was not yet open;
    * updateHoleSummary then queues a notice once and queueLines clears the flag.
    */
   public static boolean offerNext = false;
   /**
    * Indexed by sceneId. Each value is both a strings index for the label and the action code
    * passed to handleMenuAction on select. Entry 3 is the language list, and entry 8 is empty
    * because scene 8 is the splash screen.
    */
   public static short[][] menuItems = new short[][]{{27, 28, 48, 30, 31, 32, 33, 34}, {36, 35}, {48, 49}, Mid.languageMenuItems, {50, 51}, {54, 55}, {52, 53}, {66, 67, 68, 97}, new short[0], {70, 71}, {92, 93}, {99, 100, 101, 102, 103, 104}, {98, 99, 100, 101, 102, 103, 104}, {33}, {110}, {116, 32, 119, 120, 118, 34}, {77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88}, {47}, {116, 32, 119, 120, 117, 34}, {187}, {108}, {56}, {57}};
   /**
    * Two rows chosen by selectedRow (items 70 and 71); drawSelectCard draws the first two values
    * of a row as ratings out of five.
    */
   public byte[][] cupRatings = new byte[][]{{5, 3, 5, 5}, {3, 5, 5, 5}};
   public byte[] parRow = new byte[]{5, 5, 5, 5};
   /**
    * 27 while playing a random single hole, 28 in the campaign; saveIfCampaign saves only in 28.
    */
   public int playMode = 0;
   /**
    * Par for each hole, indexed [course - 1][hole - 1].
    */
   public static final byte[][] parTable = new byte[][]{{5, 3, 4, 4, 4, 4, 4, 4, 4, 4, 5, 5}, {4, 3, 3, 4, 4, 3, 5, 3, 4, 4, 4, 5}, {4, 5, 4, 4, 5, 4, 3, 5, 4, 4, 4, 5}};
   /**
    * Per-hole flag set when a star challenge on that hole is won; a cleared hole no longer gets
    * its stars and cannot be picked again in scene 16.
    */
   public static boolean[][] cleared = new boolean[][]{{false, false, false, false, false, false, false, false, false, false, false, false}, {false, false, false, false, false, false, false, false, false, false, false, false}, {false, false, false, false, false, false, false, false, false, false, false, false}};
   /**
    * FIFO of String[] dialogs; pickDialog moves the oldest into dialogLines only when no dialog is
    * showing.
    */
   public Vector messageQueue;
   /**
    * Pages of the dialog on screen; while it is non-null, updateFrame only pages or closes it.
    */
   public String[] dialogLines;
   public int dialogIndex;
   /**
    * Strokes per hole [course - 1][hole - 1]. They are stored as bytes but saved as ints.
    */
   public static byte[][] strokeCounts = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
   /**
    * Raw keycode held since keyPressed, 0 for none; handlers set it to 0 to consume a press.
    */
   public int pendingKey = 0;
   /**
    * Key meaning for this tick from readKey: 1 up, 2 down, 3 left, 4 right, 5 select, 6 and 7 the
    * two special keycodes, 8 to 14 the keys 1, 3, 7, 9, 0, * and #.
    */
   public int actionCode = 0;
   public int prevAction = 0;
   public int[] lastPos = new int[2];
   public int lastDist;
   public Hud hud;
   public Course course;
   public Background background;
   public PlayerController player;
   public HoleController hole;
   public Swing swing;
   /**
    * Stars (type 29) and type 30 objects of the current hole; other slots are null, and cleared or
    * collected stars are nulled too.
    */
   public SceneObject[] sceneObjects;
   public boolean holeReady;
   /**
    * 1-based hole within courseNo.
    */
   public int holeNo = 1;
   /**
    * Start time of the current weather period; updateShotScreen rolls a new event every 8 seconds
    * from it.
    */
   public long eventStart;
   public long countdown;
   public Upgrades upgrades;
   public static Image zedImage;
   public static Image backImage;
   public static int logoX;
   public static int logoY;
   public static int logoW;
   public static int logoH;
   /**
    * Index 0 is drawn for all ten loading-bar slots and index 1 over the filled ones; index 1 also
    * serves as the star icon on several screens.
    */
   public static Image[] loadImages = new Image[2];
   /**
    * Width of the box used by the intro transition; logoX centres this width rather than the
    * logo's own width.
    */
   public static int barWidth = 126;
   /**
    * In intro step 2 a fixed-point offset with 10 fractional bits (read as barProgress >> 10); in
    * step 3 a plain counter from 0 to 8.
    */
   public static int barProgress;
   /**
    * gameClock value when the current intro step began.
    */
   public static long stepStart;
   /**
    * Intro stage from 0 to 7; any key during the intro jumps straight to 7.
    */
   public static int loadStep = 0;
   /**
    * Lines of lang.dat, indexed by the numbers used throughout the drawing code.
    */
   public static String[] strings;
   public static BitmapFont fontBig;
   public static BitmapFont fontSmall;
   public static Image bgImage;
   public static Image splashImage;
   public static Image titleBg;
   public static Image menuUnchosen;
   public static Image menuChosen;
   public static Image ballLine;
   public Sprite uiBar;
   public Sprite iconBall;
   public Sprite iconPm;
   public Sprite menuArrow;
   public Sprite planet;
   /**
    * Slot numbers under which loadMenu stores each clip in SoundPlayer.
    */
   public static int TRACK_MENU = 0;
   public static int TRACK_STAR = 1;
   public static int TRACK_STRIKE = 2;
   public static int TRACK_STAR2 = 3;
   public static int TRACK_WIN = 4;
   public static int TRACK_LOSE = 5;
   /**
    * loadCur counts flushFrame calls against loadMax; drawLoadingBar fills loadCur * 10 / loadMax
    * of its ten slots.
    */
   public static int loadCur = 0;
   public static int loadMax = 0;
   public static boolean loading = false;
   /**
    * strings index of the tip shown on the loading screen, or -1 for none.
    */
   public static int loadText = -1;
   /**
    * Bit flags for the soft-key labels read by drawSoftKeys; bit 4 also makes enterScreen push the
    * screen being left.
    */
   public static short panelFlags = 0;
   public short[] currentItems;
   /**
    * Pairs of (sceneId, panelFlags); 20 shorts hold 10 pairs, and stackDepth is the index of the
    * top pair, -1 when empty.
    */
   public short[] stateStack = new short[20];
   public int stackDepth = -1;
   /**
    * x, y, width and height of the list area for the current scene, filled by resetItems.
    */
   public int[] layoutRect = new int[4];
   /**
    * 1-based course, -1 until one is chosen.
    */
   public int courseNo = -1;
   public int selectedRow = 0;
   public static boolean assetsLoaded = false;
   public boolean levelLoaded = false;
   /**
    * Entries 0 to 2 say whether the tutorial of each course is still to be shown, entry 3 the
    * star-challenge tutorial; true means it will show.
    */
   public boolean[] firstHoleSeen = new boolean[]{true, true, true, true};
   public Graphics curGraphics;
   /**
    * Set by drawTransition after painting an intro step; advanceStep waits for it so that every
    * step is seen before the next one starts.
    */
   public boolean loadReady = false;

   /**
    * Entry time of splash scene 8, used for the blinking prompt and the 5 second timeout.
    */
   public static long menuEnterTime = 0L;

   private void setFullScreen(boolean b) {
      super.setFullScreenMode(b);
   }

   // Advances the loading bar by one step while a loading screen is shown.
   private void flushFrame() {
      if (loading) {
         // frameDelta moves lastFrameTime to now, so the time spent loading is not replayed as
         // game ticks when runLoop resumes.
         this.frameDelta();
         this.repaint();
         // Loading runs on the loop thread, so the bar would not appear until loading ends unless
         // the paint is forced here.
         this.serviceRepaints();
         // One call is one bar step; loadSplash makes exactly three calls, matching its loadMax of
         // 3.
         ++loadCur;
      }
   }

   /**
    * Loads the images for the loading bar and the intro logo, drawing the bar after each step.
    */
   private void loadSplash() {
      loading = true;
      loadMax = 3;
      loadCur = 0;
      this.pendingKey = 0;
      // The bar images come first so that the following flushFrame calls have something to draw.
      loadImages[0] = ResourceLoader.getInstance().loadImage("load0.png");
      loadImages[1] = ResourceLoader.getInstance().loadImage("load1.png");
      this.flushFrame();
      zedImage = ResourceLoader.getInstance().loadImage("zed.png");
      backImage = ResourceLoader.getInstance().loadImage("back.png");
      logoW = zedImage.getWidth();
      logoH = zedImage.getHeight();
      // Centres the 126-wide box on the 240-pixel screen: 120 - 63 = 57.
      logoX = 120 - (barWidth >> 1);
      // Centres the logo vertically on the 320-pixel screen, e.g. a 40-pixel logo gives logoY 140.
      logoY = 160 - (logoH >> 1);
      this.flushFrame();
      splashImage = ResourceLoader.getInstance().loadImage("splash.png");
      this.flushFrame();
      // Everything the loader cached for these images is dropped now that they are held in fields.
      ResourceLoader.getInstance().evictAll();
      loading = false;
   }

   private static void releaseLogo() {
      zedImage = null;
      System.gc();
   }

   /**
    * Loads menu images, fonts, sound clips and sprite sets, once per assetsLoaded cycle;
    * unloadMenu clears the flag before a level so the menu reloads on return.
    */
   private void loadMenu() {
      try {
         // A second call while the assets are loaded does nothing, so every path back to the menu
         // can call this freely.
         if (assetsLoaded) {
            return;
         }

         loading = true;
         loadMax = 15;
         loadCur = 0;
         this.flushFrame();
         // Fonts and title images are loaded only once for the life of the process, because
         // unloadMenu never clears them.
         if (fontBig == null || fontSmall == null) {
            String[] fonts = new String[]{"font_big.pifont", "font_small.pifont"};
            ResourceLoader.getInstance().preload(fonts);
            this.flushFrame();
            titleBg = ResourceLoader.getInstance().loadImage("titleBg.png");
            menuUnchosen = ResourceLoader.getInstance().loadImage("menuUnChoosed.png");
            menuChosen = ResourceLoader.getInstance().loadImage("menuChoosed.png");
            ballLine = ResourceLoader.getInstance().loadImage("ballLine.png");
            // Fonts are built from the preloaded bytes, after which their cache entries are
            // evicted.
            fontBig = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("font_big.pifont"));
            fontSmall = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("font_small.pifont"));
            ResourceLoader.getInstance().evict("font_big.pifont");
            ResourceLoader.getInstance().evict("font_small.pifont");
            this.flushFrame();
            this.flushFrame();
         }

         // FX_Staracquiring.mid appears twice in the load order and is loaded below into two track
         // slots.
         String[] sounds = new String[]{"bg.png", "Music_Menu.mid", "FX_Staracquiring.mid", "FX_Strike.mid", "FX_Staracquiring.mid", "Music_Win.mid", "Music_Loose.mid"};
         ResourceLoader.getInstance().preload(sounds);
         this.flushFrame();
         bgImage = ResourceLoader.getInstance().loadImage("bg.png");
         ResourceLoader.getInstance().evict("bg.png");
         this.flushFrame();
         // Each clip is stored under its track slot, and its cached bytes are evicted after all
         // six are loaded.
         SoundPlayer.getInstance();
         SoundPlayer.loadClip("Music_Menu.mid", TRACK_MENU);
         SoundPlayer.getInstance();
         SoundPlayer.loadClip("FX_Staracquiring.mid", TRACK_STAR);
         SoundPlayer.getInstance();
         SoundPlayer.loadClip("FX_Strike.mid", TRACK_STRIKE);
         SoundPlayer.getInstance();
         SoundPlayer.loadClip("FX_Staracquiring.mid", TRACK_STAR2);
         SoundPlayer.getInstance();
         SoundPlayer.loadClip("Music_Win.mid", TRACK_WIN);
         SoundPlayer.getInstance();
         SoundPlayer.loadClip("Music_Loose.mid", TRACK_LOSE);
         ResourceLoader.getInstance().evict("Music_Menu.mid");
         ResourceLoader.getInstance().evict("FX_Staracquiring.mid");
         ResourceLoader.getInstance().evict("FX_Strike.mid");
         ResourceLoader.getInstance().evict("FX_Staracquiring.mid");
         ResourceLoader.getInstance().evict("Music_Win.mid");
         ResourceLoader.getInstance().evict("Music_Loose.mid");
         this.flushFrame();
         // Each sprite set takes its piece flags from the matching ".aejsprTrans" file; ICON_PM
         // gets none.
         this.uiBar = new Sprite(ResourceLoader.getInstance().loadBytes("UIBAR.aej"), -1, true);
         this.uiBar.pieceFlags = ResourceLoader.getInstance().loadBytes("UIBAR.aejsprTrans");
         this.flushFrame();
         this.planet = new Sprite(ResourceLoader.getInstance().loadBytes("Planet.aej"), -1, true);
         this.planet.pieceFlags = ResourceLoader.getInstance().loadBytes("Planet.aejsprTrans");
         this.flushFrame();
         this.iconBall = new Sprite(ResourceLoader.getInstance().loadBytes("ICON_BALL.aej"), -1, true);
         this.iconBall.pieceFlags = ResourceLoader.getInstance().loadBytes("ICON_BALL.aejsprTrans");
         this.iconPm = new Sprite(ResourceLoader.getInstance().loadBytes("ICON_PM.aej"), -1, true);
         this.flushFrame();
         this.menuArrow = new Sprite(ResourceLoader.getInstance().loadBytes("menu_arrow.aej"), -1, true);
         this.menuArrow.pieceFlags = ResourceLoader.getInstance().loadBytes("menu_arrow.aejsprTrans");
         this.flushFrame();
         // The menu background is drawn once into Course.tileImage, which drawBackdrop then uses
         // as the backdrop; bgImage is dropped right after.
         Course.tileGraphics = Course.tileImage.getGraphics();
         Course.tileGraphics.drawImage(bgImage, 0, 0, 20);
         bgImage = null;
         this.flushFrame();
         // Shows a full bar for the final paint regardless of how many steps ran.
         loadCur = loadMax;
         this.flushFrame();
         ResourceLoader.getInstance().evictAll();
         assetsLoaded = true;
         loading = false;
      } catch (Exception e) {
         Form form = new Form("");
         form.append("loadmenu:" + e.toString());
         Mid.display.setCurrent(form);
      }
   }

   /**
    * Frees menu sprite sets and images and stops the music before a level loads; fonts, titles and
    * the other sound clips stay loaded. Exceptions are ignored.
    */
   public final void unloadMenu() {
      try {
         bgImage = null;
         splashImage = null;
         this.uiBar = null;
         this.planet = null;
         this.iconBall = null;
         this.iconPm = null;
         SoundPlayer.getInstance();
         SoundPlayer.stop();
         SoundPlayer.getInstance();
         SoundPlayer.clips[TRACK_MENU] = null;
         System.gc();
         assetsLoaded = false;
      } catch (Exception e) {
      }
   }

   /**
    * Maps a course number to its first tile set; each course uses two consecutive sets, so course
    * 2 loads tileSet02 and tileSet03. Any other number uses 0.
    */
   private static int levelOffset(int no) {
      switch (no) {
      case 1:
         return 0;
      case 2:
         return 2;
      case 3:
         return 4;
      default:
         return 0;
      }
   }

   /**
    * Loads everything a course needs: tile sprites, the current hole's map and objects, player,
    * background, hole and power-bar sprites. levelLoaded makes repeat calls do nothing until
    * stopLevel clears it.
    */
   private void loadLevel(int no) {
      try {
         if (this.levelLoaded) {
            return;
         }

         loading = true;

         try {
            // Each part is loaded under its own try, so one missing resource is printed and
            // skipped while the rest still load.
            this.hud.loadAssets();
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Picks one of the tip strings starting at index 140 for the loading screen; it is reset
         // to -1 at the end.
         loadText = 140 + Course.random(14);
         loadMax = 15;
         loadCur = 0;
         this.flushFrame();

         // Two tile sprite sets per course, named from levelOffset; memory is reclaimed after
         // each.
         for (byte i = 0; i < 2; ++i) {
            this.course.loadTileSprites(i, "tileSet0" + (levelOffset(no) + i) + "_16X16.aej");
            System.gc();
            this.flushFrame();
         }

         // Map, tile images, HUD and scene objects for the current hole, shared with startHole.
         this.loadHoleAssets(no, this.holeNo);
         this.flushFrame();

         // The player is loaded for the row picked in scene 9.
         this.player.loadAnimation(this.selectedRow);
         this.flushFrame();

         try {
            this.background.loadBackdrop(no);
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.flushFrame();

         try {
            this.hole.load("HOLE.aej");
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.flushFrame();

         try {
            this.swing.loadAnimation("POWER_BAR.aej");
         } catch (Exception e) {
            e.printStackTrace();
         }

         this.flushFrame();
         // Forces a full bar before the last paint.
         loadCur = loadMax;
         ResourceLoader.getInstance().evictAll();
         this.flushFrame();
         this.levelLoaded = true;
         loadText = -1;
         loading = false;
      } catch (Exception e) {
      }
   }

   /**
    * Draws stars and type-30 objects and advances the flight of collected stars. The animation
    * advances inside paint, so its speed follows the repaint rate.
    */
   private void drawObjects(Graphics g, int x, int y) {
      int total = this.sceneObjects.length;

      for (int i = 0; i < total; ++i) {
         if (this.sceneObjects[i] != null && this.sceneObjects[i].type == 29) {
            // A collected star first counts frame up to frameLimit; at frameLimit it gets a path
            // from its screen centre to the top centre of the screen (x = 120 minus half of sprite
            // frame 2, y = 5).
            if (this.sceneObjects[i].frame >= 0) {
               if (this.sceneObjects[i].frame < this.sceneObjects[i].frameLimit) {
                  ++this.sceneObjects[i].frame;
               } else if (this.sceneObjects[i].frame == this.sceneObjects[i].frameLimit) {
                  ++this.sceneObjects[i].frame;
                  this.sceneObjects[i].path = MathUtil.linePath(this.sceneObjects[i].posX + (SceneObject.starSprite.measureWidth(0) >> 1) - this.course.cameraX, this.sceneObjects[i].posY + (SceneObject.starSprite.measureHeight(0) >> 1) - this.course.cameraY, 120 - SceneObject.starSprite.measureWidth(2) / 2, 5);
                  this.sceneObjects[i].pathIndex = 0;
               } else if (this.sceneObjects[i].pathIndex < this.sceneObjects[i].path.length - 4) {
                  this.sceneObjects[i].pathIndex += 3;
               } else if (this.sceneObjects[i].pathIndex < this.sceneObjects[i].path.length - 1) {
                  ++this.sceneObjects[i].pathIndex;
               }
            }
         } else if (this.sceneObjects[i] != null && this.sceneObjects[i].type != 30 && this.sceneObjects[i].type != 29) {
            return;
         }

         // A flying star is drawn even off screen, since its path is in screen coordinates.
         if (this.sceneObjects[i] != null && (this.sceneObjects[i].isOnScreen(this.course.cameraX, this.course.cameraY) || this.sceneObjects[i].type == 29 && this.sceneObjects[i].frame >= 0)) {
            this.sceneObjects[i].draw(g, x, y);
         }
      }

   }

   /**
    * Inclusive test: rectangles whose edges only touch count as overlapping. Example: (0,0,10,10)
    * and (10,5,4,4) overlap because 0 + 10 >= 10.
    */
   public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      int leftX;
      int leftY;
      int leftRight;
      int leftBottom;
      int otherX;
      int otherY;
      int otherRight;
      int otherTop;
      int otherHeight;
      // Puts the rectangle with the smaller x first; with equal x the second one is treated as
      // left.
      if (x1 < x2) {
         leftX = x1;
         leftY = y1;
         leftRight = x1 + w1;
         leftBottom = y1 + h1;
         otherX = x2;
         otherY = y2;
         otherRight = x2 + w2;
         otherTop = y2;
         otherHeight = h2;
      } else {
         leftX = x2;
         leftY = y2;
         leftRight = x2 + w2;
         leftBottom = y2 + h2;
         otherX = x1;
         otherY = y1;
         otherRight = x1 + w1;
         otherTop = y1;
         otherHeight = h1;
      }

      if (leftRight >= otherX && leftX <= otherRight && leftBottom >= otherY && leftY <= otherTop + otherHeight) {
         return true;
      }

      return false;
   }

   /**
    * Reads a hole's object list: one count byte, then for each record one skipped byte followed by
    * the data SceneObject.read takes. Slots that are dropped stay null, so indexes keep the file
    * order.
    */
   private SceneObject[] loadSceneObjects(String path) {
      try {
         ByteArrayInputStream input = new ByteArrayInputStream(ResourceLoader.getInstance().loadBytes(path));
         DataInputStream data = new DataInputStream(input);
         // The count is a signed byte, so a count of 128 or more reads as negative and gives null,
         // as does 0.
         byte count = data.readByte();
         int index = 0;
         if (count <= 0) {
            return null;
         } else {
            SceneObject[] result = new SceneObject[count];

            while (count > 0) {
               data.readByte();
               result[index] = new SceneObject(this);
               result[index].read(data, index, this);
               // Stars of a hole already cleared are not placed again.
               if (result[index].type == 29 && cleared[this.courseNo - 1][this.holeNo - 1]) {
                  result[index] = null;
               }
               // Only stars (29) and type 30 are kept; all other types are nulled.
               if (result[index] != null && result[index].type != 30 && result[index].type != 29) {
                  result[index] = null;
               }
               --count;
               ++index;
            }

            data.close();
            return result;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Drops per-hole data: HUD items, scene objects, map layer 0, layer 1 image and both tile
    * grids.
    */
   private void clearLevel() {
      this.hud.miniMapImage = null;
      this.sceneObjects = null;
      Course.layerData[0] = null;
      Course.layerImages[1] = null;

      // The loop uses the current map size, so it must run before loadMap reads the next hole;
      // startHole calls it first for that reason.
      for (int i = 0; i < Course.mapColumns * Course.mapRows; ++i) {
         this.course.tiles[0][i] = null;
         this.course.tiles[1][i] = null;
      }

   }

   /**
    * Deletes the save record named by mode and resets all campaign progress to course 1, hole 1.
    */
   private void startNewGame(String mode) {
      Mid.deleteRecord(mode);
      this.selectedRow = 0;
      this.courseNo = 1;
      this.holeNo = 1;
      Upgrades.coins = 0;

      int i;
      for (i = 0; i < 3; ++i) {
         for (int j = 0; j < 12; ++j) {
            strokeCounts[i][j] = 0;
         }
      }

      for (i = 0; i < cleared.length; ++i) {
         for (int j = 0; j < cleared[0].length; ++j) {
            cleared[i][j] = false;
         }
      }

      HoleController.stage = 0;
      // Six zero entries, one per upgrade item 99 to 104; a value of 1 marks an owned upgrade.
      Upgrades.upgradeLevels = new int[]{0, 0, 0, 0, 0, 0};

      for (i = 0; i < levelDone.length; ++i) {
         levelDone[i] = false;
      }

      for (i = 0; i < this.firstHoleSeen.length; ++i) {
         this.firstHoleSeen[i] = true;
      }

   }

   /**
    * Writes campaign progress in a fixed order that loadGame reads back in exactly the same order;
    * any failure is swallowed and nothing is saved.
    */
   private void saveGame() {
      try {
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bos);
         // Order: selected row, course, hole, score, then 36 stroke counts as ints.
         dos.writeInt(this.selectedRow);
         dos.writeInt(this.courseNo);
         dos.writeInt(this.holeNo);
         dos.writeInt(Upgrades.coins);

         int i;
         int j;
         for (i = 0; i < 3; ++i) {
            for (j = 0; j < 12; ++j) {
               dos.writeInt(strokeCounts[i][j]);
            }
         }

         // The cleared table is stored with its two dimensions first, so loadGame can size it from
         // the record.
         dos.writeInt(cleared.length);
         dos.writeInt(cleared[0].length);

         for (i = 0; i < cleared.length; ++i) {
            for (j = 0; j < cleared[0].length; ++j) {
               dos.writeBoolean(cleared[i][j]);
            }
         }

         // Then HoleController.stage, the upgrade list with its length first, 36 hole-done flags
         // and 4 tutorial flags, with no lengths for the last two.
         dos.writeInt(HoleController.stage);
         dos.writeInt(Upgrades.upgradeLevels.length);

         for (i = 0; i < Upgrades.upgradeLevels.length; ++i) {
            dos.writeInt(Upgrades.upgradeLevels[i]);
         }

         for (i = 0; i < levelDone.length; ++i) {
            dos.writeBoolean(levelDone[i]);
         }

         for (i = 0; i < this.firstHoleSeen.length; ++i) {
            dos.writeBoolean(this.firstHoleSeen[i]);
         }

         // The whole stream is handed over as one record, so a failure before this line saves
         // nothing.
         Mid.saveRecord("zed_golf", bos);
      } catch (Exception e) {
      }
   }

   /**
    * Reads the record written by saveGame; returns false when there is none or a read fails.
    * Fields read before a failure keep their new values.
    */
   private boolean loadGame() {
      DataInputStream dis;
      if ((dis = Mid.loadRecord("zed_golf")) != null) {
         try {
            this.selectedRow = dis.readInt();
            this.courseNo = dis.readInt();
            this.holeNo = dis.readInt();
            Upgrades.coins = dis.readInt();
            // The stroke total is rebuilt from the loaded counts rather than stored.
            this.strokeTotal = 0;

            int i;
            int j;
            for (i = 0; i < 3; ++i) {
               for (j = 0; j < 12; ++j) {
                  strokeCounts[i][j] = (byte) dis.readInt();
                  this.strokeTotal += strokeCounts[i][j];
               }
            }

            // Sizes cleared from the two stored dimensions.
            cleared = new boolean[dis.readInt()][dis.readInt()];

            for (i = 0; i < cleared.length; ++i) {
               for (j = 0; j < cleared[0].length; ++j) {
                  cleared[i][j] = dis.readBoolean();
               }
            }

            HoleController.stage = dis.readInt();
            // The upgrade array takes the stored length, so a record with a different count still
            // loads.
            Upgrades.upgradeLevels = new int[dis.readInt()];

            for (i = 0; i < Upgrades.upgradeLevels.length; ++i) {
               Upgrades.upgradeLevels[i] = dis.readInt();
            }

            // levelDone and firstHoleSeen are filled to their current lengths, 36 and 4, which
            // must match what was saved.
            for (i = 0; i < levelDone.length; ++i) {
               levelDone[i] = dis.readBoolean();
            }

            for (i = 0; i < this.firstHoleSeen.length; ++i) {
               this.firstHoleSeen[i] = dis.readBoolean();
            }

            return true;
         } catch (Exception e) {
            return false;
         }
      }

      return false;
   }

   /**
    * Starts a new intro step: records gameClock as its start time and moves loadStep on by step.
    */
   private static void nextStep(int step) {
      stepStart = gameClock;
      loadStep += step;
   }

   /**
    * Moves the intro sequence on by at most one stage per tick; most stages wait for loadReady so
    * that drawTransition has painted them at least once.
    */
   private void advanceStep() {
      switch (loadStep) {
      // Stage 0 loads the logo and bar synchronously on the first tick.
      case 0:
         this.loadSplash();
         nextStep(1);
         break;
      // The logo is held for just over a second after it is painted.
      case 1:
         if (this.loadReady && gameClock - stepStart > 1000L) {
            nextStep(1);
         }
         break;
      // The frame grows by 3071/1024, about 3 pixels per tick, until its offset exceeds both logoX
      // and logoY. Example with logoX 57 and a smaller logoY: 19 ticks give 56, 20 ticks give 59,
      // so the stage ends after 20 ticks.
      case 2:
         barProgress += 3071;
         if (barProgress >> 10 > logoX && barProgress >> 10 > logoY) {
            nextStep(1);
            barProgress = 0;
         }
         break;
      // barProgress now counts the eight black blocks of drawTransition, one every 100 ms, then
      // holds for a second once all eight are shown.
      case 3:
         if (this.loadReady && gameClock - stepStart > 100L && barProgress < 8) {
            ++barProgress;
            stepStart = gameClock;
         }

         if (barProgress >= 8 && gameClock - stepStart > 1000L) {
            nextStep(1);
         }
         break;
      // Stages 4 to 6 each wait for one paint, stage 4 also for 100 ms.
      case 4:
         if (this.loadReady && gameClock - stepStart > 100L) {
            nextStep(1);
         }
         break;
      case 5:
         if (this.loadReady) {
            nextStep(1);
         }
         break;
      case 6:
         if (this.loadReady) {
            nextStep(1);
         }
         break;
      // Drops the logo, loads the menu and text, and opens scene 4, whose items 50 and 51 switch
      // sound on or off.
      case 7:
         releaseLogo();
         this.loadMenu();
         loadStrings();
         this.enterScreen((byte) 4, (short) 1);
         screenMode = 1;
      }

   }

   /**
    * Big-endian 16-bit read; any read error gives 0, indistinguishable from a stored 0.
    */
   public static short readShort(DataInputStream dis) {
      try {
         byte[] buf = new byte[]{dis.readByte(), dis.readByte()};
         return bytesToShort(buf, 0);
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Big-endian 32-bit read; any read error gives 0.
    */
   public static int readInt(DataInputStream dis) {
      try {
         byte[] buf = new byte[]{dis.readByte(), dis.readByte(), dis.readByte(), dis.readByte()};
         return bytesToInt(buf, 0);
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Each byte is masked after shifting so sign extension does not spill into the higher bytes.
    * Example: bytes 1, 2, 3, 4 give 16909060.
    */
   private static int bytesToInt(byte[] b, int offset) {
      int val = b[offset] << 24 & -16777216;
      val += b[offset + 1] << 16 & 16711680;
      val += b[offset + 2] << 8 & 0xff00;
      val += b[offset + 3] & 255;
      return val;
   }

   /**
    * Example: bytes 0xFF and 0xFE give 0xFFFE, which the cast turns into -2.
    */
   private static short bytesToShort(byte[] b, int offset) {
      int val = b[offset] << 8 & 0xff00;
      val += b[offset + 1] & 255;
      return (short) val;
   }

   // Splits a UTF-8 resource into lines; '^' stands for a line break inside a line.
   private static String[] readLines(String resource) {
      try {
         // Lines are split on byte 10 and each line is decoded as UTF-8 separately, which works
         // because byte 10 never occurs inside a multi-byte UTF-8 sequence.
         byte[] data = ResourceLoader.getInstance().loadBytes(resource);
         Vector lines = new Vector();
         ByteArrayInputStream input = new ByteArrayInputStream(data);
         ByteArrayOutputStream line = new ByteArrayOutputStream();

         int read;
         while ((read = input.read()) != -1) {
            // Text after the last line feed is never added, so the file must end with one.
            if (read != 10) {
               line.write(read);
            }

            if (read == 10) {
               lines.addElement(new String(line.toByteArray(), "UTF-8"));
               line.reset();
            }
         }

         String[] result = new String[lines.size()];

         for (int i = 0; i < lines.size(); ++i) {
            result[i] = (String) lines.elementAt(i);
            result[i] = replaceAll(result[i], "^", "\n");
            // Removes the carriage return of files with CR LF line ends; this runs after the '^'
            // replacement.
            if (result[i].endsWith("\r")) {
               result[i] = result[i].substring(0, result[i].length() - 1);
            }
         }

         return result;
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * strings holds the interface text; highScores holds the network messages used by the login and
    * score code (indexes 2 and 6 to 14).
    */
   private static void loadStrings() {
      strings = readLines("lang.dat");
      highScores = readLines("highscores.dat");
   }

   /**
    * Continues a saved campaign at the course map, scene 7; if nothing can be loaded the menu
    * stays where it is.
    */
   private void tryLoadSave() {
      if (this.loadGame()) {
         this.parRow = this.cupRatings[this.selectedRow];
         this.enterScreen((byte) 7, (short) 5);
      }
   }

   /**
    * Only campaign play (playMode 28) saves; random single holes never touch the record.
    */
   private void saveIfCampaign() {
      if (this.playMode == 28) {
         this.saveGame();
      }
   }

   /**
    * Restarts the menu music when the canvas returns on the main menu.
    */
   public final void showNotify() {
      if (sceneId == 0) {
         playTrack(TRACK_MENU, -1);
      }
   }

   public final void hideNotify() {
      // Clears keys so a key held while the canvas was hidden is not still seen as pressed.
      this.clearInputs();
      SoundPlayer.getInstance();
      SoundPlayer.stop();
      // During play, except on the hole summary state 107, the pause menu (scene 15) is opened as
      // a resume screen. frameDelta also calls this after a gap of more than 4 seconds.
      if (screenMode == 2 && stateId != 107) {
         resumeFlag = true;
         prevStateId = stateId;
         setMode((byte) 1);
         this.enterScreen((byte) 15, (short) 5);
      }
   }

   private void clearInputs() {
      this.pendingKey = 0;
      this.actionCode = 0;
      this.prevAction = 0;
   }

   /**
    * Drawing priority: a black screen before the loop runs, the loading bar, a GameScreen, then
    * the screen for the current mode, with the dialog, cheat marker and text entry drawn on top.
    * Exceptions are swallowed, so a failing draw leaves a partial frame.
    */
   public final void paint(Graphics g) {
      try {
         this.curGraphics = g;
         if (!running) {
            this.curGraphics.setColor(-16777216);
            this.curGraphics.fillRect(0, 0, 240, 320);
         } else if (loading) {
            drawLoadingBar(this.curGraphics);
         } else if (this.screen != null) {
            this.screen.paint(this.curGraphics);
         } else {
            switch (screenMode) {
            case 0:
               this.drawTransition(this.curGraphics);
               break;
            case 1:
               this.drawStage(this.curGraphics);
               break;
            case 2:
               switch (stateId) {
               case 0:
                  this.drawShot(this.curGraphics);
                  break;
               case 102:
                  this.drawOverview(this.curGraphics);
                  break;
               case 103:
                  this.drawReview(this.curGraphics);
                  break;
               case 105:
                  this.drawPutting(this.curGraphics);
                  break;
               case 106:
                  this.drawGame(this.curGraphics);
                  break;
               case 107:
                  this.drawHoleSummary(this.curGraphics);
                  break;
               case 108:
                  this.drawEnd(this.curGraphics);
                  break;
               case 110:
                  this.drawCredits(this.curGraphics);
               }
            }

            // Overlays are drawn after the screen so they stay on top; the text entry header
            // covers everything under it.
            if (this.dialogLines != null) {
               this.drawDialog(this.curGraphics);
            }

            if (cheatOn) {
               g.setClip(0, 0, 240, 320);
               g.setColor(16711680);
               g.fillRect(0, 0, 20, 20);
            }

            if (this.inputMode) {
               this.drawTextEntry(g);
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Screen for name entry: the current scene's title (scenes 23 and 24 use strings 52 and 53),
    * the typed text in a box, and soft-key labels.
    */
   private void drawTextEntry(Graphics g) {
      drawBackdrop(g);
      drawTitleBg(g, 0);
      fontBig.setFrame(0);
      if (sceneId == 23) {
         fontBig.drawWrapped(g, strings[52], 0, 3, 240, 31, 3);
      } else if (sceneId == 24) {
         fontBig.drawWrapped(g, strings[53], 0, 3, 240, 31, 3);
      } else {
         fontBig.drawWrapped(g, strings[sceneId], 0, 3, 240, 31, 3);
      }

      g.setColor(0);
      g.drawRect(2, 155, 236, 20);
      fontSmall.drawString(g, this.inputText, 120, 160, 17);
      // With more than one character typed the right label switches from strings[64] to
      // strings[220]; from three characters a left label strings[62] appears as well.
      if (this.inputText.length() > 1) {
         this.drawSoftKeys(g, 128);
      } else {
         this.drawSoftKeys(g, 4);
      }

      if (this.inputText.length() >= 3) {
         this.drawSoftKeys(g, 1);
      }

   }

   /**
    * Clears the cached backdrop image to black, draws it and the credits text over the full
    * screen.
    */
   private void drawCredits(Graphics g) {
      Course.tileGraphics = Course.tileImage.getGraphics();
      Course.tileGraphics.setClip(0, 0, 240, 320);
      clearScreen(Course.tileGraphics);
      g.setClip(0, 0, 240, 320);
      g.drawImage(Course.tileImage, 0, 0, 0);
      fontBig.drawWrapped(g, strings[188], 0, 0, 240, 320, 3);
      this.drawSoftKeys(g, 5);
   }

   /**
    * Queues a single-page dialog.
    */
   private void queueMessage(String msg) {
      this.queueLines(new String[]{msg});
   }

   /**
    * Queues a multi-page dialog; it appears on the next tick through pickDialog.
    */
   private void queueLines(String[] lines) {
      // Clearing offerNext makes the end-of-course notice queue only once.
      offerNext = false;
      this.messageQueue.addElement(lines);
      // The key that led here is consumed so it does not page or close the new dialog.
      this.pendingKey = 0;
   }

   /**
    * Draws the current dialog page in a box at least 60 pixels tall, sized to the text wrapped at
    * 229 pixels.
    */
   private void drawDialog(Graphics g) {
      int height = fontSmall.getTextHeight(this.dialogLines[this.dialogIndex], 229);
      if (height < 60) {
         height = 60;
      }

      drawPanelBox(g, 3, 80, 234, height);
      fontSmall.drawWrapped(g, this.dialogLines[this.dialogIndex], 11, 86, 229, height, 0);
      // Arrows appear only for multi-page dialogs: one above the box while earlier pages exist,
      // one below while later pages exist.
      if (this.dialogLines.length > 1) {
         if (this.dialogIndex > 0) {
            this.menuArrow.drawAnimated(g, 3, System.currentTimeMillis(), 120, 60, true);
         }

         if (this.dialogIndex < this.dialogLines.length - 1) {
            this.menuArrow.drawAnimated(g, 2, System.currentTimeMillis(), 120, 80 + height + 10, true);
         }
      }

   }

   /**
    * End screen for a hole: strings[137] when the 12-shot limit was reached, otherwise
    * strings[136].
    */
   private void drawEnd(Graphics g) {
      clearScreen(g);
      if (this.swing.shotCount >= 12) {
         fontBig.drawWrapped(g, strings[137], 10, 80, 220, 240, 3);
      } else {
         fontBig.drawWrapped(g, strings[136], 10, 80, 220, 240, 3);
      }

      this.drawSoftKeys(g, 5);
   }

   /**
    * Draws the downloaded score list on a full background. Drawing it also clears resumeFlag.
    */
   private void drawScoreTable(Graphics g) {
      // Entering a score table ends any pending resume state.
      resumeFlag = false;
      g.setColor(1911909);
      g.fillRect(0, 0, 240, 320);
      g.setColor(13500416);
      g.fillRect(5, 6, 230, 17);
      fontSmall.setFrame(1);
      fontSmall.drawString(g, strings[209], 120, 9, 17);

      // Each entry takes two rows: rank, tag and time, then the name.
      for (int i = this.scrollY * 2; i < scores.length * 2; ++i) {
         if (i % 2 == 0) {
            fontSmall.drawString(g, "" + scores[i / 2].rank, 25, 31 + (i - this.scrollY * 2) * 17, 17);
            fontSmall.drawString(g, scores[i / 2].tag, 108, 31 + (i - this.scrollY * 2) * 17, 17);
            fontSmall.drawString(g, "" + scores[i / 2].points, 203, 31 + (i - this.scrollY * 2) * 17, 17);
         } else {
            fontSmall.drawString(g, "" + scores[i / 2].name, 120, 31 + (i - this.scrollY * 2) * 17, 17);
         }
      }

      // Leaves only the right soft key (flag 4) for the screen.
      panelFlags = 4;
   }

   /**
    * Summary for random single-hole play: course and hole names, par, and shots taken on this
    * attempt.
    */
   private void drawSummaryBoard(Graphics g) {
      fontSmall.drawString(g, strings[66 + this.courseNo - 1], 120, 45, 3);
      fontSmall.drawString(g, strings[77 + this.holeNo - 1], 120, 65, 3);

      for (int i = 0; i < 2; ++i) {
         g.setColor(16116224);
         g.fillRect(14, 85 + i * 16, 130, 14);
         g.fillRect(146, 85 + i * 16, 60, 14);
         if (i == 1) {
            g.setColor(16753937);
            g.fillRect(15, 85 + i * 16 + 1, 128, 12);
            g.fillRect(147, 85 + i * 16 + 1, 58, 12);
         }
      }

      fontSmall.setFrame(0);
      fontSmall.drawString(g, strings[73], 30, 95, 0);
      fontSmall.drawString(g, strings[74], 30, 111, 0);
      fontSmall.setFrame(1);
      fontSmall.drawString(g, "" + parTable[this.courseNo - 1][this.holeNo - 1], 181, 95, 1);
      fontSmall.drawString(g, "" + this.swing.shotCount, 181, 111, 1);
   }

   /**
    * State 107 screen: random play shows the summary, star challenge the detail card, normal play
    * the scorecard of the course.
    */
   private void drawHoleSummary(Graphics g) {
      clearScreen(g);
      fontBig.drawString(g, strings[72], 120, 15, 17);
      if (this.playMode == 27) {
         this.drawSummaryBoard(g);
      } else if (Course.starChallenge) {
         this.drawCourseDetail(g);
      } else {
         this.drawHoleGrid(g);
      }

      this.drawSoftKeys(g, 1);
   }

   /**
    * Star-challenge result: par, recorded strokes for the hole, and stars collected out of the
    * total, followed by a won or lost line that is hidden while resuming.
    */
   private void drawCourseDetail(Graphics g) {
      fontSmall.drawString(g, strings[66 + this.courseNo - 1], 120, 45, 3);
      fontSmall.drawString(g, strings[77 + this.holeNo - 1], 120, 65, 3);

      for (int i = 0; i < 3; ++i) {
         g.setColor(16116224);
         g.fillRect(25, 85 + i * 16, 130, 14);
         g.fillRect(157, 85 + i * 16, 60, 14);
         if (i % 2 != 0) {
            g.setColor(16753937);
            g.fillRect(26, 85 + i * 16 + 1, 128, 12);
            g.fillRect(158, 85 + i * 16 + 1, 58, 12);
         }
      }

      fontSmall.setFrame(0);
      fontSmall.drawString(g, strings[73], 30, 95, 0);
      fontSmall.drawString(g, strings[74], 30, 111, 0);
      fontSmall.drawString(g, strings[91], 30, 127, 0);
      fontSmall.setFrame(1);
      fontSmall.drawString(g, "" + parTable[this.courseNo - 1][this.holeNo - 1], 181, 95, 1);
      fontSmall.drawString(g, "" + strokeCounts[this.courseNo - 1][this.holeNo - 1], 181, 111, 1);
      fontSmall.drawString(g, "" + Course.starsCollected[this.courseNo - 1][this.holeNo - 1] + "/" + Course.starsTotal[this.courseNo - 1][this.holeNo - 1], 181, 127, 1);
      // Outside the pause flow a won hole shows strings[89], otherwise strings[90] in the other
      // font frame.
      if (!resumeFlag) {
         if (this.isChallengeWon()) {
            fontBig.setFrame(0);
            fontBig.drawString(g, strings[89], 120, 157, 3);
            return;
         }

         fontBig.setFrame(1);
         fontBig.drawString(g, strings[90], 120, 157, 3);
      }
   }

   /**
    * A star challenge counts as won when shots do not exceed par and every star of the hole was
    * taken. Example: par 4, 4 shots and 3 of 3 stars is true; 5 shots, or 2 of 3 stars, is false.
    */
   public final boolean isChallengeWon() {
      return Course.starChallenge && this.swing.shotCount - parTable[this.courseNo - 1][this.holeNo - 1] <= 0 && Course.starsCollected[this.courseNo - 1][this.holeNo - 1] == Course.starsTotal[this.courseNo - 1][this.holeNo - 1];
   }

   /**
    * Scorecard of the current course: holes 1 to 6 and 7 to 12 in two blocks of three rows (hole,
    * par, strokes), and the total of the holes played so far.
    */
   private void drawHoleGrid(Graphics g) {
      int rowY;
      int sum = 0;

      for (int row = 0; row < 6; ++row) {
         int base;
         int offset;
         // The first block sits at y 110, 126 and 142; the second starts 15 pixels lower, giving
         // 173, 189 and 205.
         if (row < 3) {
            base = 110;
            offset = row * 16;
         } else {
            base = 110 + row * 16;
            offset = 15;
         }

         rowY = base + offset;
         g.setColor(16116224);
         g.fillRect(25, rowY, 90, 14);
         g.fillRect(117, rowY, 96, 14);
         if (row % 2 != 0) {
            g.setColor(16753937);
            g.fillRect(26, rowY + 1, 88, 12);
            g.fillRect(118, rowY + 1, 94, 12);
         }
      }

      g.setColor(16777215);

      // Row labels are drawn twice, 63 pixels apart, once for each block.
      for (int block = 0; block < 2; ++block) {
         int shift = block == 0 ? 0 : 63;
         fontSmall.setFrame(0);
         fontSmall.drawString(g, strings[76], 30, 121 + shift, 0);
         fontSmall.drawString(g, strings[73], 30, 137 + shift, 0);
         fontSmall.drawString(g, strings[74], 30, 153 + shift, 0);
      }

      // Hole i goes in column i mod 6, 15 pixels apart, in the first block for holes 1 to 6 and
      // the second for 7 to 12.
      for (int i = 0; i < 12; ++i) {
         int x;
         if (i < 6) {
            x = 125 + i * 15;
            rowY = 121;
         } else {
            x = 125 + (i - 6) * 15;
            rowY = 184;
         }

         fontSmall.setFrame(1);
         fontSmall.drawString(g, "" + (i + 1), x, rowY, 0);
         fontSmall.drawString(g, "" + parTable[this.courseNo - 1][i], x, rowY + 14 + 2, 0);
         // Strokes are shown only for holes before holeNo; a score above par gets a red cell
         // behind it.
         if (i < this.holeNo) {
            if (strokeCounts[this.courseNo - 1][i] > parTable[this.courseNo - 1][i]) {
               g.setColor(16711680);
               g.fillRect(x - 5, rowY + 32 - 9, 13, 10);
            }

            fontSmall.drawString(g, "" + strokeCounts[this.courseNo - 1][i], x, rowY + 32, 0);
         }
      }

      // The total covers the same played holes as the cells above.
      for (int i = 0; i < this.holeNo; ++i) {
         sum += strokeCounts[this.courseNo - 1][i];
      }

      fontSmall.drawString(g, strings[183] + ": " + sum, 120, 290, 3);
   }

   private static void clearScreen(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
   }

   /**
    * Paints the current intro stage. loadReady goes false first and true at the end, so
    * advanceStep only moves on after a complete paint.
    */
   private void drawTransition(Graphics g) {
      try {
         this.loadReady = false;
         switch (loadStep) {
         // Blacks out everything around the logo rectangle and draws the logo.
         case 1:
            g.setColor(0);
            g.fillRect(0, 0, 240, logoY);
            g.fillRect(0, logoY + logoH, 240, 320 - logoY - logoH);
            g.fillRect(0, logoY, logoX, logoH);
            g.fillRect(logoX + logoW, logoY, 240 - logoX - logoW, logoH);
            g.drawImage(zedImage, logoX, logoY, 20);
            break;
         // Four black lines framing the 126-wide box, each extended outward by the current offset,
         // so the frame grows from the box edges.
         case 2:
            g.setColor(0);
            g.drawLine(logoX - (barProgress >> 10), logoY, logoX + barWidth + (barProgress >> 10), logoY);
            g.drawLine(logoX - (barProgress >> 10), logoY + logoH, logoX + barWidth + (barProgress >> 10), logoY + logoH);
            g.drawLine(logoX, logoY - (barProgress >> 10), logoX, logoY + logoH + (barProgress >> 10));
            g.drawLine(logoX + barWidth, logoY - (barProgress >> 10), logoX + barWidth, logoY + logoH + (barProgress >> 10));
            break;
         // Each value of barProgress from 0 to 7 blacks out one of the eight regions around the
         // box; values of 8 or more draw nothing.
         case 3:
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            switch (barProgress) {
            case 0:
               g.fillRect(0, logoY + logoH, logoX, 320 - (logoY + logoH));
               break;
            case 1:
               g.fillRect(logoX, 0, barWidth, logoY);
               break;
            case 2:
               g.fillRect(logoX + barWidth, logoY + logoH, 240 - (logoX + barWidth), 320 - (logoY + logoH));
               break;
            case 3:
               g.fillRect(logoX + barWidth, 0, 240 - (logoX + barWidth), logoY);
               break;
            case 4:
               g.fillRect(0, logoY, logoX, logoH);
               break;
            case 5:
               g.fillRect(logoX, logoY + logoH, barWidth, 320 - (logoY + logoH));
               break;
            case 6:
               g.fillRect(0, 0, logoX, logoY);
               break;
            case 7:
               g.fillRect(logoX + barWidth, logoY, 240 - (logoX + barWidth), logoH);
               break;
            default:
               this.loadReady = true;
               return;
            }

            this.loadReady = true;
            return;
         // Covers the logo with black lines every 2 pixels in both directions; stage 5 does the
         // same over the full box width.
         case 4:
            g.setColor(0);
            fillStripes(g, logoX, logoY, zedImage.getWidth(), logoH);
            break;
         case 5:
            g.setColor(0);
            fillStripes(g, logoX, logoY, barWidth, logoH);
            break;
         // Last stage: the whole screen black before the menu appears.
         case 6:
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
         }

         // Stages 3 and later return early above but set loadReady themselves first.
         this.loadReady = true;
      } catch (Exception e) {
      }

   }

   /**
    * Draws a grid of lines every 2 pixels: horizontal first, then vertical. Example: h = 10 gives
    * horizontal lines at y, y+2, y+4, y+6 and y+8.
    */
   private static void fillStripes(Graphics g, int x, int y, int w, int h) {
      int rows = h >> 1;

      for (int i = 0; i < rows; ++i) {
         g.drawLine(x, y + (i << 1), x + w, y + (i << 1));
      }

      int columns = w >> 1;

      for (int i = 0; i < columns; ++i) {
         g.drawLine(x + (i << 1), y, x + (i << 1), y + h);
      }

   }

   private static void drawTitleBg(Graphics g, int y) {
      g.drawImage(titleBg, 0, y, 0);
   }

   /**
    * Draws a menu screen: backdrop, title bar (language title for scene 3, nothing while
    * resuming), then either the item list or the score table, and the soft keys.
    */
   private void drawStage(Graphics g) {
      drawBackdrop(g);
      g.setClip(0, 0, 240, 320);
      // Scene 8 is the splash: no title, no list, only a blinking prompt.
      if (sceneId != 3) {
         if (sceneId == 8) {
            // The prompt shows for the last 549 ms of every second after entry; 500 ms in it is
            // visible, 300 ms in it is not.
            if ((System.currentTimeMillis() - menuEnterTime) % 1000L > 450L) {
               fontBig.drawWrapped(g, strings[172], 5, 160, 240, 160, 3);
            }

            return;
         }

         // The pause menu shows no title bar.
         if (!resumeFlag) {
            drawTitleBg(g, 0);
            fontBig.setFrame(0);
            if (sceneId == 23) {
               fontBig.drawWrapped(g, strings[52], 0, 3, 240, 31, 3);
            } else if (sceneId == 24) {
               fontBig.drawWrapped(g, strings[53], 0, 3, 240, 31, 3);
            } else {
               fontBig.drawWrapped(g, strings[sceneId], 0, 3, 240, 31, 3);
            }
         }
      } else {
         fontBig.setFrame(0);
         drawTitleBg(g, 0);
         fontBig.drawWrapped(g, Mid.languageTitles[Mid.languageIndex], 0, 3, 240, 31, 3);
      }

      // Scenes 23 to 25 show scores instead of a list.
      if (sceneId != 25 && sceneId != 23 && sceneId != 24) {
         this.drawListItems(g, this.listMode);
      } else {
         this.drawScoreTable(g);
      }

      this.drawSoftKeys(g, panelFlags);
   }

   /**
    * Chooses the menu backdrop: black for the language and score screens, black also for scenes
    * 15, 18 and 19 or while resuming, the splash image for scene 8, and the cached tileImage
    * otherwise.
    */
   public static void drawBackdrop(Graphics g) {
      g.setClip(0, 0, 240, 320);
      if (sceneId != 3 && sceneId != 23 && sceneId != 24) {
         if (sceneId != 15 && sceneId != 18 && sceneId != 19 && !resumeFlag) {
            g.drawImage(sceneId == 8 ? splashImage : Course.tileImage, 0, 0, 0);
         } else {
            clearScreen(g);
         }
      } else {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
      }

   }

   /**
    * Draws up to two soft-key boxes chosen from flag bits, lowest bit first: left 1, 16, 32 and
    * right 2, 4, 8, 64, 128. Example: panel 5 gives strings[62] on the left and strings[64] on the
    * right; 36 gives strings[112] and strings[64]; 24 gives strings[113] and strings[117].
    */
   public final void drawSoftKeys(Graphics g, int flags) {
      fontSmall.setFrame(0);
      String leftLabel = null;
      String rightLabel = null;
      // While a dialog is open the flags are ignored: no left label, and the right label is always
      // strings[64].
      if (this.dialogLines != null) {
         leftLabel = null;
      } else if ((flags & 1) == 1) {
         leftLabel = strings[62];
      } else if ((flags & 16) == 16) {
         leftLabel = strings[113];
      } else if ((flags & 32) == 32) {
         leftLabel = strings[112];
      }

      // Right-side bits are checked in order, so only the first set bit names the label.
      if (this.dialogLines != null) {
         rightLabel = strings[64];
      } else if ((flags & 2) == 2) {
         rightLabel = strings[63];
      } else if ((flags & 4) == 4) {
         rightLabel = strings[64];
      } else if ((flags & 8) == 8) {
         rightLabel = strings[117];
      } else if ((flags & 64) == 64) {
         rightLabel = strings[182];
      } else if ((flags & 128) == 128) {
         rightLabel = strings[220];
      }

      g.setClip(0, 0, 240, 320);
      if (leftLabel != null) {
         g.setColor(526420);
         g.fillRoundRect(-10, 305, 85, 15, 10, 10);
         g.setColor(12108238);
         g.drawRoundRect(-10, 305, 85, 15, 10, 10);
         fontSmall.drawString(g, leftLabel, 37, 312, 3);
      }

      g.setClip(0, 0, 240, 320);
      if (rightLabel != null) {
         g.setColor(526420);
         g.fillRoundRect(165, 305, 85, 15, 10, 10);
         g.setColor(12108238);
         g.drawRoundRect(165, 305, 85, 15, 10, 10);
         fontSmall.drawString(g, rightLabel, 205, 312, 3);
      }

   }

   /**
    * Loading screen: black background, optional tip text, and ten bar slots along the bottom.
    */
   private static void drawLoadingBar(Graphics g) {
      try {
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         if (loadText >= 0) {
            fontSmall.drawWrapped(g, strings[loadText], 10, 0, 230, 310, 3);
         }

         // Slots are spaced by image width plus 8 pixels starting at x 15; the filled image sits
         // one pixel right of and below its slot.
         for (int i = 0; i < 10; ++i) {
            if (loadImages[0] != null) {
               g.drawImage(loadImages[0], 15 + i * (8 + loadImages[0].getWidth()), 290, 0);
            }

            // Filled slots are those up to loadCur * 10 / loadMax, so slot 0 is always filled.
            // Example: loadCur 3 of 15 gives 2, filling slots 0 to 2.
            if (i <= loadCur * 10 / loadMax && loadImages[1] != null) {
               g.drawImage(loadImages[1], 16 + i * (8 + loadImages[0].getWidth()), 291, 0);
            }
         }
      } catch (Exception e) {
      }

   }

   /**
    * Prepares the list for a scene; for text screens (mode 8) it also picks the text, measures it
    * and sets the scroll start, then lays out rows of equal height.
    */
   private void setupList(int mode, int[] bounds, int itemCount, int itemHeight, int itemSpacing, boolean centered, int subMode, short[] icons) {
      this.listMode = mode;
      // Mode 8 shows a block of text instead of selectable rows.
      if (mode == 8) {
         this.scrollable = false;
         // titleIndex selects the text of each text scene; only 13, 21 and 22 scroll, and scene 20
         // uses two different texts depending on Mid.linkEnabled.
         switch (sceneId) {
         case 13:
            this.titleIndex = 206;
            this.scrollable = true;
            break;
         case 14:
            this.titleIndex = 110;
            break;
         case 17:
            this.titleIndex = 47;
            break;
         case 19:
            this.titleIndex = 187;
            break;
         case 20:
            if (Mid.linkEnabled) {
               this.titleIndex = 108;
            } else {
               this.titleIndex = 109;
            }
            break;
         case 21:
            this.titleIndex = 203;
            this.scrollable = true;
            break;
         case 22:
            this.titleIndex = 192;
            this.scrollable = true;
            break;
         default:
            this.titleIndex = 0;
         }

         this.textHeight = 0;
         // Height is measured at 220 pixels wide; scene 13 adds one line for the version line
         // drawn above the text, and scene 22 stacks strings 192 to 201 with each height kept in
         // lineHeights.
         if (sceneId != 22) {
            this.textHeight = fontBig.getTextHeight(strings[this.titleIndex], 220);
            if (sceneId == 13) {
               this.textHeight += fontBig.lineHeight + 2;
            }
         } else {
            this.lineHeights = new int[10];

            for (int i = 192; i < 202; ++i) {
               this.lineHeights[i - 192] = fontBig.getTextHeight(strings[i], 220);
               this.textHeight += this.lineHeights[i - 192];
            }
         }

         // Text starts at baseY; the score scenes would start at 0.
         this.scrollY = sceneId != 25 && sceneId != 23 && sceneId != 24 ? this.baseY : 0;
         // Short texts count as a full 229-pixel view, the same height as the clip in
         // drawMessageBlock, so they never show a down arrow.
         if (this.textHeight < 229) {
            this.textHeight = 229;
         }
      }

      this.setupUniformList(mode, bounds, itemCount, itemHeight, itemSpacing, centered, subMode, 0, -1, icons);
   }

   /**
    * Turns a count and one height into the size array initList expects.
    */
   private void setupUniformList(int mode, int[] bounds, int itemCount, int itemHeight, int itemSpacing, boolean centered, int subMode, int startIndex, int startOffset, short[] icons) {
      int[] sizes = new int[itemCount];

      for (int i = 0; i < sizes.length; ++i) {
         sizes[i] = itemHeight;
      }

      this.initList(bounds, sizes, itemSpacing, centered, subMode, startIndex, startOffset, icons);
   }

   /**
    * Lays out a list inside bounds (x, y, width, height): rows are centred when they fit,
    * otherwise the view is trimmed to whole rows and scrolling starts at startOffset.
    */
   private void initList(int[] bounds, int[] itemSizes, int spacing, boolean centered, int scrollMode, int startIndex, int startOffset, short[] icons) {
      this.listX = bounds[0];
      // The list is inset by pad (8) at top and bottom. Example: the default rectangle (0, 54,
      // 240, 260) gives listY 62 and listH 244.
      this.listY = bounds[1] + this.pad;
      this.listW = bounds[2];
      this.listH = bounds[3] - (this.pad << 1);
      this.listIcons = icons;
      // Lists with icons are inset by a further extraPad (12) at each end.
      if (this.listIcons != null) {
         this.listY += this.extraPad;
         this.listH -= this.extraPad << 1;
      }

      this.itemSizes = itemSizes;
      this.itemGap = spacing;
      this.scrollMode = scrollMode;
      // Text lists (scroll mode 1) move by pixels and never highlight a row.
      this.showSelection = true;
      if (this.scrollMode == 1) {
         this.showSelection = false;
      }

      this.scrollIndex = startIndex;
      this.firstVisible = 0;
      this.scrollOffset = startOffset;
      // Height of all rows plus the gaps between them, with no gap after the last. Example: 3 rows
      // of 20 with gap 10 give 80.
      this.totalSize = this.sumLengths(itemSizes.length - 1, true);
      boolean uniform = true;

      // Checks whether every row has the same height.
      for (int first = itemSizes[0], i = 1; i < itemSizes.length && uniform; ++i) {
         if (first != itemSizes[i]) {
            uniform = false;
         }
      }

      // A list that fits is centred: with listY 62, listH 244 and 80 pixels of rows, the first row
      // starts at 62 + 82 = 144.
      if (this.totalSize <= this.listH) {
         this.scrollOffset = this.listY + (this.listH - this.totalSize >> 1);
      } else {
         // With equal rows, shrink the visible area to a whole number of rows.
         if (centered && uniform) {
            // Shrinks the view to whole rows. Example with listH 244, rows of 85 and no gap: 2
            // rows make 170, and a third (255) does not fit, so listH becomes 170 and listY moves
            // down by 37.
            int gridRows = this.listH / (itemSizes[0] + spacing);
            gridRows *= itemSizes[0] + spacing;
            gridRows = gridRows + itemSizes[0] <= this.listH ? gridRows + itemSizes[0] : gridRows - spacing;
            this.listY += this.listH - gridRows >> 1;
            this.listH = gridRows;
         }

         // -1 means start at the top, since sumLengths of -1 is 0.
         if (this.scrollOffset == -1) {
            this.scrollOffset = this.listY - this.sumLengths(this.firstVisible - 1, true);
         }
      }

      // Visible rows must be worked out again after every change of scrollOffset.
      this.recomputeVisible();
   }

   /**
    * Finds the first and last rows that overlap the view, walking row tops from scrollOffset; a
    * row partly inside at either edge counts as visible.
    */
   private void recomputeVisible() {
      this.firstVisible = -1;
      this.lastVisible = this.itemSizes.length - 1;
      int yOffset = this.scrollOffset;

      for (int i = 0; i < this.itemSizes.length; ++i) {
         // The first row whose bottom lies below listY is the first visible one.
         if (this.firstVisible == -1 && yOffset + this.itemSizes[i] > this.listY) {
            this.firstVisible = i;
         }

         // The first row that starts at or below the bottom edge ends the range. Example: tops at
         // 62 + 30i with the bottom at 306 give rows 0 to 8, since row 8 starts at 302.
         if (yOffset >= this.listY + this.listH) {
            this.lastVisible = i - 1;
            return;
         }

         yOffset += this.itemSizes[i] + this.itemGap;
      }

   }

   /**
    * Height of rows 0 to idx with the gaps between them; hasGap also counts the gap after row idx,
    * but never after the last row of the list. idx -1 gives 0. Example: rows of 20 with gap 10
    * give 50 for (1, false) and 60 for (1, true).
    */
   private int sumLengths(int idx, boolean hasGap) {
      int sum = 0;

      for (int i = 0; i <= idx && i < this.itemSizes.length; ++i) {
         sum += this.itemSizes[i];
         if (i < this.itemSizes.length - 1 && (i < idx || hasGap)) {
            sum += this.itemGap;
         }
      }

      return sum;
   }

   /**
    * Repeats the last scroll direction while one is pending (-1 means none).
    */
   private void tickScroll() {
      if (this.pendingScroll != -1) {
         // Row lists repeat at most every 400 ms, while text lists move on every tick.
         if (this.scrollMode == 0 && gameClock - this.lastScrollTime > 400L || this.scrollMode == 1) {
            this.scrollBy(this.pendingScroll);
         }

      }
   }

   /**
    * Direction 0 moves down and 1 moves up. Row lists move the selection one row and scroll just
    * enough to keep it and one neighbour in view; text lists move the content 2 pixels within its
    * limits.
    */
   private void scrollBy(int dir) {
      this.lastScrollTime = gameClock;
      this.pendingScroll = dir;
      if (this.scrollMode == 0) {
         if (this.pendingScroll == 0) {
            if (this.scrollIndex < this.itemSizes.length - 1) {
               ++this.scrollIndex;
            }

            // Reaching the last visible row makes the next row the last one, and the list is
            // scrolled so its bottom meets the bottom edge. Example: view 13 to 183 with 85-pixel
            // rows, selecting row 1 sets scrollOffset to 183 - 255 = -72, putting row 1 at 13 and
            // row 2 at 98.
            if (this.totalSize > this.listH && this.scrollIndex >= this.lastVisible) {
               this.lastVisible = this.scrollIndex + 1;
               if (this.lastVisible > this.itemSizes.length - 1) {
                  this.lastVisible = this.itemSizes.length - 1;
               }
            } else if (this.scrollIndex < this.lastVisible - 1 || this.scrollOffset + this.sumLengths(this.lastVisible, false) <= this.listY + this.listH) {
               return;
            }

            this.scrollOffset = this.listY + this.listH - this.sumLengths(this.lastVisible, false);
            int offset = this.sumLengths(this.scrollIndex - 1, true);
            // Never scrolls the selected row above the top edge.
            if (this.scrollOffset + offset < this.listY) {
               this.scrollOffset = this.listY - offset;
            }

            // Never leaves empty space above the first row.
            if (this.scrollOffset > this.listY) {
               this.scrollOffset = this.listY;
            }
         } else if (this.pendingScroll == 1) {
            if (this.scrollIndex > 0) {
               --this.scrollIndex;
            }

            // Mirror of the down case: reaching the first visible row makes the previous row the
            // first, and that row is aligned to the top edge.
            if (this.totalSize > this.listH && this.scrollIndex <= this.firstVisible) {
               this.firstVisible = this.scrollIndex - 1;
               if (this.firstVisible < 0) {
                  this.firstVisible = 0;
               }
            } else if (this.scrollIndex != this.firstVisible + 1 || this.scrollOffset + this.sumLengths(this.firstVisible - 1, false) >= this.listY) {
               return;
            }

            // Aligns firstVisible with the top edge, then pulls the list back if the selected row
            // would end below the bottom edge.
            this.scrollOffset = this.listY - this.sumLengths(this.firstVisible - 1, true);
            int offset = this.sumLengths(this.scrollIndex, false);
            if (this.scrollOffset + offset > this.listY + this.listH) {
               this.scrollOffset = this.listY + this.listH - offset;
            }

            // If the content would end above the bottom edge, the list snaps back to the top.
            if (this.scrollOffset + this.totalSize < this.listY + this.listH) {
               this.scrollOffset = this.listY;
            }
         }
      } else if (this.scrollMode == 1 && this.totalSize > this.listH) {
         if (this.pendingScroll == 0) {
            this.scrollOffset -= 2;
            if (this.scrollOffset + this.totalSize < this.listY + this.listH) {
               this.scrollOffset = this.listY + this.listH - this.totalSize;
            }
         } else if (this.pendingScroll == 1) {
            this.scrollOffset += 2;
            if (this.scrollOffset > this.listY) {
               this.scrollOffset = this.listY;
            }
         }
      }

      this.recomputeVisible();
      // In the upgrade list, changing the selection restarts the description scroll at 123.
      if (sceneId == 11) {
         if (this.pendingScroll == 0 || this.pendingScroll == 1) {
            this.baseY = 123;
         }

         this.scrollY = this.baseY;
      }

   }

   /**
    * Draws rows firstVisible to lastVisible at positions built up from scrollOffset.
    */
   private void drawListItems(Graphics g, int style) {
      int y = this.scrollOffset;

      int i;
      // Tops of the hidden rows are added first so the first drawn row lands in its true place.
      for (i = 0; i < this.firstVisible; ++i) {
         y += this.itemSizes[i] + this.itemGap;
      }

      for (i = this.firstVisible; i <= this.lastVisible; ++i) {
         // Each row is clipped to the list area plus 5 pixels above and below, so partly visible
         // rows are cut at the edges.
         g.setClip(this.listX, this.listY - 5, this.listW, this.listH + 10);
         this.drawRow(g, i, y, this.showSelection && i == this.scrollIndex, style);
         y += this.itemSizes[i] + this.itemGap;
      }

      g.setClip(0, 0, 240, 320);
      g.setColor(-16777216);
   }

   /**
    * Rounded box with a border, used for dialogs and descriptions.
    */
   public static void drawPanelBox(Graphics g, int x, int y, int w, int h) {
      g.setClip(0, 0, 240, 320);
      g.setColor(16759829);
      g.fillRoundRect(x, y, w, h, 10, 10);
      g.setColor(16743956);
      g.drawRoundRect(x, y, w, h, 10, 10);
   }

   /**
    * Upgrade list row (style 6). Only the selected item draws anything: its name, score line,
    * price or owned status, a description that scrolls slowly, and side arrows.
    */
   private void drawUpgradeItem(Graphics g, int index, boolean selected) {
      g.setClip(0, 0, 240, 320);
      if (selected) {
         fontSmall.setFrame(1);
         fontSmall.drawString(g, strings[this.currentItems[index]], 137, 74, 3);
         drawPanelBox(g, 13, 120, 214, 120);
         // The description of item index is strings[38 + index].
         this.textHeight = fontSmall.getTextHeight(strings[38 + index], 200);
         this.textBottom = this.scrollY + this.textHeight;
         // Long descriptions scroll up slowly.
         if (this.frameNo % 2 == 0 && this.textBottom > 240) {
            --this.scrollY;
         }

         fontSmall.drawString(g, strings[166] + ":  " + Upgrades.coins + "   " + strings[91], 120, 44, 3);
         // An upgrade that is not owned shows the locked icon and its price from upgradeCosts; an
         // owned one shows its own icon, 1 + index.
         if (Upgrades.upgradeLevels[index] <= 0) {
            this.iconBall.drawAnimated(g, 7, System.currentTimeMillis(), 16, 60, true);
            fontSmall.drawString(g, strings[167] + ": ", 20, 98, 0);
            g.drawImage(loadImages[1], 90, 98, 36);
            fontSmall.setFrame(0);
            fontSmall.drawString(g, "*  " + this.upgrades.upgradeCosts[index], 110, 98, 0);
         } else {
            this.iconBall.drawAnimated(g, 1 + index, System.currentTimeMillis(), 16, 60, true);
         }

         fontSmall.setFrame(0);
         fontSmall.drawString(g, Upgrades.upgradeLevels[index] > 0 ? strings[170] : strings[171], 20, 113, 0);
         // After a purchase attempt its message replaces the description until the back key clears
         // both flags in updateFrame.
         if (this.upgrades.insufficientFunds) {
            fontSmall.setFrame(0);
            fontSmall.drawWrapped(g, strings[168], 20, 123, 200, 182, 0);
         } else if (this.upgrades.alreadyOwned) {
            fontSmall.setFrame(0);
            fontSmall.drawWrapped(g, strings[169], 20, 123, 200, 182, 0);
         } else {
            fontSmall.setFrame(1);
            g.setClip(13, 123, 214, 117);
            fontSmall.drawWrapped(g, strings[38 + index], 20, this.scrollY, 200, 320, 0);
         }

         g.setClip(0, 0, 240, 320);
         this.drawArrows(g, 13, 70, 0);
         this.drawArrows(g, 227, 70, 1);
      }

      // The note animation plays once: when drawAnimated returns -1 the flag turns off and it
      // stops being drawn.
      if (Upgrades.showingNote && -1 == this.iconBall.drawAnimated(g, 8, System.currentTimeMillis(), 16, 65, false)) {
         Upgrades.showingNote = false;
      }

   }

   /**
    * holeNo is 0-based here; e.g. course 2, hole index 3 reads levelDone[15].
    */
   private boolean isHoleDone(int holeNo) {
      return levelDone[(this.courseNo - 1) * 12 + holeNo];
   }

   // Courses 2 and 3 open once every hole of the course before is done.
   private static boolean courseUnlocked(int i) {
      // Only indexes 1 and 2 are checked: course index 1 needs all of levelDone 0 to 11, index 2
      // all of 12 to 23; any other index is always open.
      for (int j = 0; j < 12; ++j) {
         if ((i == 1 || i == 2) && !levelDone[(i - 1) * 12 + j]) {
            return false;
         }
      }

      return true;
   }

   /**
    * One planet on the course map (style 4), at a fixed spot per card; the selected card shows its
    * name, and locked courses get an extra overlay.
    */
   private void drawCourseCard(Graphics g, int idx, boolean isSelected) {
      boolean unlocked = courseUnlocked(idx);
      if (isSelected) {
         g.drawImage(menuUnchosen, -50, 37, 0);
         fontSmall.drawString(g, strings[this.currentItems[idx]], 120, 44, 17);
      }

      int cx = 0;
      int cy = 0;
      // bobPhase cycles through 0 to 5, one step per card drawn.
      bobPhase = bobPhase > 4 ? 0 : bobPhase + 1;
      g.setColor(16711680);
      switch (idx) {
      case 0:
         cx = 50;
         cy = 160;
         break;
      case 1:
         cx = 90;
         cy = 100;
         break;
      case 2:
         cx = 180;
         cy = 120;
         break;
      case 3:
         cx = 145;
         cy = 190;
      }

      this.planet.drawAnimated(g, idx, System.currentTimeMillis(), cx, cy, true);
      // Selected and open: frame 4; selected and locked: frames 5 and 6; locked and not selected:
      // frame 6 only.
      if (isSelected) {
         if (unlocked) {
            this.planet.drawAnimated(g, 4, System.currentTimeMillis(), cx, cy, true);
         } else {
            this.planet.drawAnimated(g, 5, System.currentTimeMillis(), cx, cy, true);
            this.planet.drawAnimated(g, 6, System.currentTimeMillis(), cx, cy, true);
         }
      } else if (!unlocked) {
         this.planet.drawAnimated(g, 6, System.currentTimeMillis(), cx, cy, true);
      }

      // The alert plays on the planet after the current course (course 1 uses card 1's spot,
      // course 2 card 2's) and turns off when drawAnimated returns -1.
      if (showAlert) {
         if (this.courseNo == 1) {
            cx = 90;
            cy = 100;
         } else if (this.courseNo == 2) {
            cx = 180;
            cy = 120;
         }

         showAlert = this.planet.drawAnimated(g, 7, System.currentTimeMillis(), cx, cy, false) != -1;
      }

   }

   /**
    * Card for scenes 9 (style 3) and 10 (style 5). drawListItems passes the row offset, which is
    * used here as an x position, so these lists move sideways.
    */
   private void drawSelectCard(Graphics g, int index, int xPos, boolean selected) {
      if (selected) {
         this.iconPm.setVariant(0);
         fontBig.setFrame(0);
      } else {
         this.iconPm.setVariant(1);
         fontBig.setFrame(1);
      }

      // Style 3 shows the row picture and, when selected, two ratings of five markers; e.g. a
      // rating of 3 draws three filled and two empty markers.
      if (this.listMode == 3) {
         g.setClip(0, 0, 240, 320);
         this.iconPm.drawAnimated(g, 2 + index, System.currentTimeMillis(), xPos + 10, 100, true);
         if (selected) {
            g.setClip(0, 0, 240, 320);
            fontSmall.setFrame(0);
            fontSmall.drawString(g, strings[184], 40, 150, 0);
            fontSmall.drawString(g, strings[185], 40, 170, 0);

            int i;
            for (i = 0; i < 5; ++i) {
               if (i < this.cupRatings[index][0]) {
                  this.menuArrow.drawAnimated(g, 5, System.currentTimeMillis(), 130 + i * 15, 142, true);
               } else {
                  this.menuArrow.drawAnimated(g, 4, System.currentTimeMillis(), 130 + i * 15, 142, true);
               }
            }

            for (i = 0; i < 5; ++i) {
               if (i < this.cupRatings[index][1]) {
                  this.menuArrow.drawAnimated(g, 5, System.currentTimeMillis(), 130 + i * 15, 162, true);
               } else {
                  this.menuArrow.drawAnimated(g, 4, System.currentTimeMillis(), 130 + i * 15, 162, true);
               }
            }
         }
      } else if (this.listMode == 5) {
         // Style 5 shows the picture and, when selected, the description strings[164 + index].
         this.iconPm.drawAnimated(g, index, System.currentTimeMillis(), xPos, 110, true);
         if (selected) {
            g.setClip(0, 0, 240, 320);
            fontSmall.drawWrapped(g, strings[164 + index], 10, 240, 220, 320, 0);
         }
      }

      // The name is clipped to the lower part of the screen.
      g.setClip(0, 100, 240, 220);
      fontBig.drawString(g, strings[this.currentItems[index]], xPos + 10, 120, 20);
   }

   /**
    * Draws a text screen into a 229-pixel view from y 58, offset by scrollY, with arrows while
    * more text lies above or below.
    */
   private void drawMessageBlock(Graphics g, int id) {
      g.setClip(0, 58, 240, 229);
      this.textBottom = this.scrollY + this.textHeight;
      // Scene 13 draws a title line and a version line first, then the text two lines lower.
      if (id == 13) {
         fontBig.drawWrapped(g, strings[0], 10, this.scrollY, 220, fontBig.lineHeight + 2, 3);
         fontBig.drawWrapped(g, strings[208] + " " + Mid.version, 10, this.scrollY + fontBig.lineHeight + 2, 220, fontBig.lineHeight + 2, 3);
         fontBig.drawWrapped(g, strings[this.titleIndex], 16, this.scrollY + (fontBig.lineHeight + 2) * 2, 220, this.textHeight, 3);
      } else if (id != 22) {
         fontBig.drawWrapped(g, strings[this.titleIndex], 10, this.scrollY, 220, this.textHeight, 3);
      } else {
         // Scene 22 draws strings 192 to 201 one after another using the heights measured in
         // setupList.
         int y = this.scrollY;

         for (int i = this.titleIndex; i < 202; ++i) {
            fontBig.drawWrapped(g, strings[i], 10, y, 220, this.lineHeights[i - this.titleIndex], 3);
            y += this.lineHeights[i - this.titleIndex];
         }
      }

      g.setClip(0, 0, 240, 320);
      // Up arrow once scrolled down from baseY; down arrow while the text bottom is below the last
      // 20 pixels of the view.
      if (this.scrollable) {
         if (this.scrollY < this.baseY) {
            this.menuArrow.drawAnimated(g, 3, System.currentTimeMillis(), 120, 53, true);
         }

         if (this.textHeight > 229 && this.textBottom > this.baseY + 229 - 20) {
            this.menuArrow.drawAnimated(g, 2, System.currentTimeMillis(), 120, 302, true);
         }
      }

   }

   /**
    * Hole card of the star challenge (scene 16): name, a marker for holes not yet done, side
    * arrows, then either the cleared text or one star icon per star of the hole.
    */
   private void drawHoleCard(Graphics g, int holeNo, boolean selected) {
      if (selected) {
         fontBig.drawString(g, strings[this.currentItems[holeNo]], 120, 121, 3);
         if (!this.isHoleDone(holeNo)) {
            this.menuArrow.drawAnimated(g, 6, System.currentTimeMillis(), 169, 106, true);
         }

         this.drawArrows(g, 35, 121, 0);
         this.drawArrows(g, 205, 121, 1);
         // A cleared hole shows strings[75] instead of stars.
         if (cleared[this.courseNo - 1][holeNo]) {
            fontBig.drawString(g, strings[75], 120, 151, 3);
            return;
         }

         int starCount = Course.starsTotal[this.courseNo - 1][holeNo];
         // Example: 3 stars with a 10-pixel icon start at 120 - 15 - 15 = 90, giving icons at 90,
         // 105 and 120.
         int x = 120 - (starCount - 1) * 15 / 2 - starCount * loadImages[1].getWidth() / 2;

         for (int i = 0; i < starCount; ++i) {
            g.drawImage(loadImages[1], x + i * 15, 146, 0);
         }
      }

   }

   /**
    * Ball picker of scene 12 (style 7): seven slots around the selected ball, with its name and
    * description. Drawing a row also stores its index in HoleController.stage.
    */
   private void drawBallPicker(Graphics g, int ballIdx) {
      g.setClip(0, 0, 240, 320);
      HoleController.stage = ballIdx;

      for (int i = 0; i < 7; ++i) {
         // Slot i shows ball (ballIdx + i) mod 7: ball 0 is always shown, ball k only when
         // upgradeLevels[k - 1] is 1, others show the locked icon 7. Example: ballIdx 2 puts ball
         // 2 in slot 0, shown only if upgradeLevels[1] is 1.
         if ((ballIdx + i) % 7 != 0 && ((ballIdx + i) % 7 <= 0 || Upgrades.upgradeLevels[(ballIdx + i) % 7 - 1] != 1)) {
            this.iconBall.drawAnimated(g, 7, System.currentTimeMillis(), SizeTable.slots[i][0] - this.iconBall.measureWidth(7) / 2, SizeTable.slots[i][1], true);
            g.setClip(0, SizeTable.slots[i][1] + this.iconBall.measureHeight(7), 240, 320);
         } else {
            this.iconBall.drawAnimated(g, (ballIdx + i) % 7, System.currentTimeMillis(), SizeTable.slots[i][0] - this.iconBall.measureWidth((ballIdx + i) % 7) / 2, SizeTable.slots[i][1], true);
            g.setClip(0, SizeTable.slots[i][1] + this.iconBall.measureHeight((ballIdx + i) % 7), 240, 320);
         }

         // A line runs from each ball down to the bottom edge, clipped to start below the ball.
         g.drawImage(ballLine, SizeTable.slots[i][0], 320, 36);
         g.setClip(0, 0, 240, 320);
      }

      fontBig.setFrame(0);
      fontBig.drawString(g, strings[this.currentItems[ballIdx]], 118, 40, 17);
      drawPanelBox(g, 20, 160, 200, 80);
      fontSmall.setFrame(0);
      // The description of ballIdx is strings[37 + ballIdx].
      fontSmall.drawWrapped(g, strings[37 + ballIdx], 35, 162, 170, 143, 0);
      g.setClip(0, 0, 240, 320);
      if (ballIdx > 0) {
         this.menuArrow.drawAnimated(g, 0, System.currentTimeMillis(), SizeTable.slots[0][1] - 15, SizeTable.slots[0][1] + 10, true);
      }

      if (ballIdx < 6) {
         this.menuArrow.drawAnimated(g, 1, System.currentTimeMillis(), SizeTable.slots[0][1] + 15, SizeTable.slots[0][1] + 10, true);
      }

   }

   /**
    * Chooses the row drawer for a list style; styles 1 and 2 draw nothing.
    */
   private void drawRow(Graphics g, int i, int yOffset, boolean selected, int style) {
      switch (style) {
      case 0:
         this.drawOption(g, i, yOffset, selected);
         return;
      case 1:
         return;
      case 2:
         return;
      case 3:
      case 5:
         this.drawSelectCard(g, i, yOffset, selected);
         return;
      case 4:
         this.drawCourseCard(g, i, selected);
         return;
      case 6:
         this.drawUpgradeItem(g, i, selected);
         return;
      case 7:
         this.drawBallPicker(g, i);
         return;
      case 8:
         this.drawMessageBlock(g, sceneId);
         return;
      case 9:
         this.drawHoleCard(g, i, selected);
      }

   }

   /**
    * Plain text row used by most menus and the pause menus.
    */
   private void drawOption(Graphics g, int index, int y, boolean selected) {
      // The sound entry of the pause menu shows the current setting.
      if (resumeFlag && index == 3) {
         if (Mid.soundOn) {
            this.currentItems[index] = 120;
         } else {
            this.currentItems[index] = 121;
         }
      }

      // Pause scenes 15 and 18 draw a highlight bar and text at a fixed y of 92 + index * 22;
      // other scenes use the chosen or unchosen bar image at the list position.
      if (selected) {
         if (sceneId != 15 && sceneId != 18) {
            g.drawImage(menuChosen, -45, y, 0);
         } else {
            g.setColor(16756992);
            g.fillRect(0, 92 + index * 22, 240, 20);
         }

         fontSmall.setFrame(0);
         y += 5;
         // Scene 3 shows language names, indexed by the item value, instead of strings.
         if (sceneId == 3) {
            fontSmall.drawString(g, Mid.languageNames[this.currentItems[index]], 70, y, 20);
         } else if (sceneId != 15 && sceneId != 18) {
            if (sceneId == 6) {
               fontSmall.drawString(g, strings[this.currentItems[index]], 60, y, 20);
            } else {
               fontSmall.drawString(g, strings[this.currentItems[index]], 70, y, 20);
            }
         } else {
            // Pause rows ignore the list position and always sit 22 pixels apart.
            fontSmall.drawString(g, strings[this.currentItems[index]], 50, 92 + index * 22 + 3, 20);
         }

         g.setClip(0, 0, 240, 320);
         this.drawArrows(g, 120, 60, 3);
         this.drawArrows(g, 120, 180, 2);
      } else {
         if (sceneId != 15 && sceneId != 18) {
            g.drawImage(menuUnchosen, -75, y, 0);
         }

         fontSmall.setFrame(1);
         y += 5;
         if (sceneId == 3) {
            fontSmall.drawString(g, Mid.languageNames[this.currentItems[index]], 40, y, 20);
         } else {
            if (sceneId != 15 && sceneId != 18) {
               if (sceneId == 6) {
                  fontSmall.drawString(g, strings[this.currentItems[index]], 26, y, 20);
               } else {
                  fontSmall.drawString(g, strings[this.currentItems[index]], 40, y, 20);
               }
            } else {
               fontSmall.drawString(g, strings[this.currentItems[index]], 50, 92 + index * 22 + 3, 20);
            }

         }
      }
   }

   /**
    * Style 0 or 3 draws its arrow when rows are hidden before the first visible one, style 1 or 2
    * when rows are hidden after the last; the style is also the sprite frame.
    */
   private void drawArrows(Graphics g, int x, int y, int style) {
      if (this.firstVisible > 0 && style == 3) {
         this.menuArrow.drawAnimated(g, 3, System.currentTimeMillis(), x, y, true);
      }

      if (this.firstVisible > 0 && style == 0) {
         this.menuArrow.drawAnimated(g, 0, System.currentTimeMillis(), x, y, true);
      }

      if (this.lastVisible < this.itemSizes.length - 1 && style == 2) {
         this.menuArrow.drawAnimated(g, 2, System.currentTimeMillis(), x, y, true);
      }

      if (this.lastVisible < this.itemSizes.length - 1 && style == 1) {
         this.menuArrow.drawAnimated(g, 1, System.currentTimeMillis(), x, y, true);
      }

   }

   /**
    * Opens the oldest queued dialog, only when none is showing.
    */
   private void pickDialog() {
      if (this.messageQueue.size() > 0 && this.dialogLines == null) {
         this.dialogLines = (String[]) this.messageQueue.elementAt(0);
         this.messageQueue.removeElementAt(0);
      }

   }

   /**
    * Action 7 closes the dialog, 1 goes back a page and 2 forward, within the page range.
    */
   private void advanceDialog() {
      if (this.actionCode == 7) {
         this.dialogLines = null;
      } else if (this.actionCode == 1 && this.dialogIndex > 0) {
         --this.dialogIndex;
      } else if (this.actionCode == 2 && this.dialogIndex < this.dialogLines.length - 1) {
         ++this.dialogIndex;
      }

   }

   // One game tick of 50 ms.
   private void updateFrame() {
      gameClock += 50L;
      this.pickDialog();
      // The held key is read on every tick, so it repeats unless a handler consumes it.
      this.readKey();
      // An open dialog takes all input, and the key is consumed whether or not it did anything.
      if (this.dialogLines != null) {
         this.advanceDialog();
         this.pendingKey = 0;
         return;
      }

      switch (screenMode) {
      case 0:
         this.advanceStep();
         // Any key during the intro skips to the last stage, which loads the menu.
         if (this.actionCode != 0) {
            loadStep = 7;
            this.pendingKey = 0;
            return;
         }
         break;
      case 1:
         // The splash leaves on any key or after 5 seconds, opening the main menu and freeing the
         // splash image.
         if (sceneId == 8) {
            if (this.actionCode != 0 || System.currentTimeMillis() - menuEnterTime > 5000L) {
               this.enterScreen((byte) 0, (short) 1);
               splashImage = null;
               this.pendingKey = 0;
            }

            return;
         }

         // Up and down on a text screen only scroll the text.
         if (this.listMode == 8 && (this.actionCode == 1 || this.actionCode == 2)) {
            this.updateListScroll();
            return;
         }

         this.updateListScroll();
         // While a purchase message is shown, only the back key is handled.
         if (this.actionCode != 7 && (this.upgrades.insufficientFunds || this.upgrades.alreadyOwned)) {
            return;
         }

         // The repeat direction is cleared; pressing a direction below sets it again.
         this.pendingScroll = -1;
         switch (this.actionCode) {
         case 1:
         case 3:
            this.scrollBy(1);
            break;
         case 2:
         case 4:
            this.scrollBy(0);
            break;
         case 5:
         case 6:
            // The item's strings index doubles as its action code.
            this.handleMenuAction(this.currentItems[this.scrollIndex]);
            break;
         case 7:
            // Back from scene 25 returns to the main menu.
            if (sceneId == 25) {
               sceneId = 0;
               panelFlags = 1;
               this.resetItems();
               this.loadItems(sceneId);
            } else if (resumeFlag) {
               setMode((byte) 2);
               this.setState((byte) prevStateId, gameClock);
               resumeFlag = false;
               this.background.scrolling = true;
               this.course.needsRedraw = true;
            } else if (this.stackDepth == 0 && sceneId == 16) {
               this.stackDepth = -1;
               sceneId = 7;
               panelFlags = 5;
               this.resetItems();
               this.loadItems(sceneId);
            } else if (this.stackDepth >= 0 && !this.upgrades.insufficientFunds && !this.upgrades.alreadyOwned) {
               if (sceneId == 11) {
                  this.saveIfCampaign();
               }

               this.popState();
            } else if (this.upgrades.insufficientFunds || this.upgrades.alreadyOwned) {
               this.upgrades.alreadyOwned = false;
               this.upgrades.insufficientFunds = false;
               panelFlags = 36;
            } else if (this.stackDepth == -1 && sceneId == 7) {
               sceneId = 0;
               panelFlags = 1;
               Upgrades.showingNote = false;
               showAlert = false;
               this.resetItems();
               this.loadItems(sceneId);
            }

            this.pendingKey = 0;
            // Every back action resets text scrolling to start at 123.
            this.baseY = 123;
            this.scrollY = this.baseY;
            return;
         default:
            return;
         }

         this.pendingKey = 0;
         return;
      case 2:
         // In play each state has one update method, matching the draw method chosen in paint.
         switch (stateId) {
         case 0:
            this.updateShotScreen();
            return;
         case 102:
            this.updateOverview();
            return;
         case 103:
            this.updateReview();
            return;
         case 105:
            this.updatePutting();
            return;
         case 106:
            this.updateHoleState();
            return;
         case 107:
            this.updateHoleSummary();
            return;
         case 108:
            this.updateEnd();
            return;
         case 110:
            this.updateCredits();
            return;
         default:
            return;
         }
      case 3:
         try {
            // The current screen is pushed before a level starts; pushState stores the main menu
            // in this case, so the game later returns there.
            this.pushState();
            this.startLevel(this.courseNo);
         } catch (Exception e) {
         }

         return;
      default:
         break;
      }

   }

   /**
    * Text screens scroll only on key presses; score tables do not scroll; other lists repeat a
    * held direction.
    */
   private void updateListScroll() {
      if (this.listMode == 8) {
         this.scrollText();
         return;
      }

      if (sceneId != 25 && sceneId != 23 && sceneId != 24) {
         this.tickScroll();
      }

   }

   /**
    * Scrolls text screens 10 pixels per press. Example with baseY 66: two presses down give 46,
    * and two presses up return to 66, where it stops.
    */
   private void scrollText() {
      if (this.scrollable) {
         switch (this.actionCode) {
         case 1:
            // Up stops once the text is back at its start position.
            if (this.scrollY < this.baseY) {
               this.scrollY += 10;
            }
            break;
         case 2:
            // Down stops once the text bottom is within the last 20 pixels of the view.
            if (this.textHeight > 229 && this.textBottom > this.baseY + 229 - 20) {
               this.scrollY -= 10;
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * After the last course is won (state 110): select uploads the result and shows the scores,
    * back returns to the course map without uploading.
    */
   private void updateCredits() {
      switch (this.actionCode) {
      case 5:
      case 6:
         this.pendingKey = 0;
         this.strokeTotal = 0;

         // Sums strokes minus par over all 36 holes, then turns it into points: 3 under par
         // overall gives -3 and then 30.
         for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 12; ++j) {
               this.strokeTotal = this.strokeTotal + strokeCounts[i][j] - parTable[i][j];
            }
         }

         this.strokeTotal = -(this.strokeTotal * 10);
         // If the upload fails or is cancelled, the screen stays so the player can try again or go
         // back.
         if (!this.submitStats((byte) 1)) {
            return;
         }

         this.clearLevel();
         this.stopLevel();
         this.loadMenu();
         this.holeNo = 1;
         this.saveIfCampaign();
         setMode((byte) 1);
         this.stackDepth = -1;
         sceneId = 25;
         panelFlags = 4;
         this.resetItems();
         this.loadItems(sceneId);
         break;
      // Back leaves the level the same way, but to the course map.
      case 7:
         this.pendingKey = 0;
         this.clearLevel();
         this.stopLevel();
         this.loadMenu();
         this.holeNo = 1;
         this.saveIfCampaign();
         setMode((byte) 1);
         this.stackDepth = -1;
         sceneId = 7;
         panelFlags = 5;
         this.resetItems();
         this.loadItems(sceneId);
      }

   }

   /**
    * Swaps in the next hole behind a loading screen: clears the old map, loads the new one and
    * starts play.
    */
   private void startHole(int no, int holeNo) {
      loading = true;
      loadText = 140 + Course.random(14);
      loadMax = 15;
      loadCur = 0;
      this.clearLevel();
      this.flushFrame();
      this.loadHoleAssets(no, holeNo);
      this.flushFrame();
      // Cached resource bytes are dropped once the new hole is built.
      ResourceLoader.getInstance().evictAll();
      this.beginHole();
      loadText = -1;
      loading = false;
   }

   /**
    * Puts everything in the start position for a new hole or a retry and switches to shot state 0.
    */
   private void beginHole() {
      ServerSync.addStats(gameClock, 0, 1, 0);
      this.holeReady = false;
      this.skipAnim = false;
      // The ball starts at the map's start point, aimed straight at the hole.
      this.course.ballX = this.course.teeX;
      this.course.ballY = this.course.teeY;
      this.spinDelay = 6;
      // Direction from ball to hole as MathUtil.direction works it out.
      this.course.baseAngle = MathUtil.direction(this.course.ballX, this.course.ballY, this.course.holeX, this.course.holeY);
      this.course.needsRedraw = true;
      this.course.terrain = this.course.tileAt(this.course.ballX, this.course.ballY);
      this.course.powerScale = 100;
      this.hole.reset();
      this.hole.resetForNextHole();
      this.background.reset(true);
      this.swing.resetHole();
      this.course.needsRedraw = true;
      this.swing.shotCount = 0;
      this.swing.clubNo = 1;
      this.player.reset();
      this.hud.requestRedraw();
      this.course.resetView();
      // Tutorial pages shown on the first hole of each course.
      if (this.holeNo == 1) {
         switch (this.courseNo) {
         case 1:
            this.tutorialPage = 155;
            this.tutorialLastPage = 160;
            break;
         case 2:
            this.tutorialPage = 161;
            this.tutorialLastPage = 161;
            break;
         case 3:
            this.tutorialPage = 162;
            this.tutorialLastPage = 163;
         }
      }

      // randomSeed is drawn fresh from Course.random for each hole.
      this.randomSeed = Course.random(644);
      this.pendingKey = 0;
      this.prevAction = 0;
      this.hud.hintShown = true;
      setMode((byte) 2);
      this.setState((byte) 0, gameClock);
   }

   /**
    * End screen of a hole (state 108). Select retries: after the 12-shot limit the same hole
    * restarts without reloading, otherwise the course restarts from hole 1. Back returns to the
    * course map.
    */
   private void updateEnd() {
      switch (this.actionCode) {
      case 5:
      case 6:
         this.pendingKey = 0;
         // The 12-shot limit keeps holeNo, so beginHole reuses the loaded map.
         if (this.swing.shotCount >= 12) {
            this.beginHole();
            return;
         }

         this.holeNo = 1;
         this.startHole(this.courseNo, this.holeNo);
         break;
      // Back saves campaign progress, frees the level and reloads the menu.
      case 7:
         this.pendingKey = 0;
         this.clearLevel();
         this.stopLevel();
         this.saveIfCampaign();
         this.loadMenu();
         this.holeNo = 1;
         setMode((byte) 1);
         this.enterScreen((byte) 7, (short) 5);
         this.stackDepth = -1;
      }

   }

   /**
    * Hole summary (state 107): select moves on according to the play mode; it also queues the
    * next-course notice once when offerNext is set.
    */
   private void updateHoleSummary() {
      // Course 3 has no next course, so it never gets the notice.
      if (offerNext && this.courseNo != 3) {
         this.queueMessage(strings[134]);
         showAlert = true;
      }

      switch (this.actionCode) {
      case 5:
      case 6:
         this.pendingKey = 0;
         // When reached from the pause menu, select simply returns to play.
         if (resumeFlag) {
            this.setState((byte) prevStateId, gameClock);
            resumeFlag = false;
            return;
         }

         // Random single-hole play ends on the main menu.
         if (this.playMode == 27) {
            this.clearLevel();
            this.stopLevel();
            this.loadMenu();
            this.courseNo = 1;
            this.holeNo = 1;
            setMode((byte) 1);
            this.enterScreen((byte) 0, (short) 1);
            return;
         }

         // Star challenge: a win adds the collected stars to the score and marks the hole cleared,
         // a loss resets its star count; either way the course map follows.
         if (Course.starChallenge) {
            if (this.isChallengeWon()) {
               Upgrades.coins += Course.starsCollected[this.courseNo - 1][this.holeNo - 1];
               cleared[this.courseNo - 1][this.holeNo - 1] = true;
            } else {
               Course.starsCollected[this.courseNo - 1][this.holeNo - 1] = 0;
               cleared[this.courseNo - 1][this.holeNo - 1] = false;
            }

            this.saveIfCampaign();
            this.clearLevel();
            this.stopLevel();
            this.loadMenu();
            this.holeNo = 1;
            setMode((byte) 1);
            this.stackDepth = -1;
            sceneId = 7;
            panelFlags = 5;
            this.resetItems();
            this.loadItems(sceneId);
            return;
         }

         // Hole 12 was just played, so the course is scored as a whole.
         if (this.holeNo + 1 > 12) {
            levelDone[(this.courseNo - 1) * 12 + this.holeNo - 1] = true;
            int overPar = 0;

            for (int i = 0; i < 12; ++i) {
               overPar = overPar + strokeCounts[this.courseNo - 1][i] - parTable[this.courseNo - 1][i];
            }

            // A course counts as done only when finished at or under par.
            if (overPar <= 0) {
               // Winning course 3 shows the credits and the score upload screen (state 110).
               if (this.courseNo == 3) {
                  this.setState((byte) 110, gameClock);
                  return;
               }

               this.clearLevel();
               this.stopLevel();
               this.loadMenu();
               this.holeNo = 1;
               this.saveIfCampaign();
               setMode((byte) 1);
               this.stackDepth = -1;
               sceneId = 7;
               panelFlags = 5;
               this.resetItems();
               this.loadItems(sceneId);
               break;
            }

            // Over par: the last hole is not counted as done, and the end screen (108) offers a
            // restart.
            levelDone[(this.courseNo - 1) * 12 + this.holeNo - 1] = false;
            this.setState((byte) 108, gameClock);
            return;
         }

         // Otherwise the hole is marked done, the next hole is saved and loaded.
         levelDone[(this.courseNo - 1) * 12 + this.holeNo - 1] = true;
         ++this.holeNo;
         this.saveIfCampaign();
         this.startHole(this.courseNo, this.holeNo);
      }

   }

   /**
    * Frees all level resources; levelLoaded false makes the next loadLevel reload everything.
    */
   public final void stopLevel() {
      this.swing.clearAnimation();
      this.player.clearAnimation();
      SceneObject.clearSprites();
      this.course.unload();
      this.hud.releaseSprites();
      this.background.clearBackdrop();
      this.hole.release();
      System.gc();
      this.levelLoaded = false;
   }

   /**
    * Uploads a request of the given type and on success replaces the score list. It needs a
    * registered name first and retries while handleResponse allows.
    */
   private boolean submitStats(byte type) {
      this.scrollY = 0;
      // No registered name and no successful registration means nothing is sent.
      if (!this.checkLogin()) {
         return false;
      }

      ServerSync session = null;

      try {
         boolean done = false;

         // Each attempt builds a new request and a new thread; the GameScreen waits for the thread
         // before the status is read.
         while (!done) {
            session = new ServerSync(0, new ByteArrayOutputStream());
            Thread thread = new Thread(session);
            DataOutputStream out = new DataOutputStream(session.requestData);
            this.writeRequest(type, out);
            thread.start();
            this.runExchange(highScores[6], thread);
            out.close();
            // Status 0 means the reply is a score list.
            if (session.responseStatus == 0) {
               boolean result = this.readScores(session.responseData);
               closeSession(session);
               return result;
            }

            // Any other status is shown to the player, who may be asked whether to retry.
            done = this.handleResponse(session);
            closeSession(session);
         }
      } catch (Exception e) {
         this.showMessage("-3: " + highScores[7]);
         closeSession(session);
         return false;
      }

      closeSession(session);
      return false;
   }

   /**
    * Request body: type byte, stats from ServerSync, a byte 5, encoded game id and version, then
    * the points value.
    */
   private void writeRequest(byte type, DataOutputStream out) throws IOException {
      out.writeByte(type);
      ServerSync.loadStats();
      ServerSync.writeStats(out);
      out.writeByte(5);
      out.write(Mid.encodeString(Mid.gameId));
      out.write(Mid.encodeString(Mid.version));
      resumeFlag = false;
      if (screenMode == 2) {
         // In play the points are raised: 0 or less becomes 10, otherwise 10 is added, so 30
         // becomes 40. Menu requests send 0.
         out.writeInt(this.strokeTotal <= 0 ? 10 : this.strokeTotal + 10);
      } else {
         out.writeInt(0);
      }
   }

   /**
    * Reply format: count byte, one skipped int, then for each entry an int id, a name string, a
    * 3-byte tag and a long time. Always returns true; malformed data throws instead.
    */
   private boolean readScores(ByteArrayInputStream input) throws IOException {
      DataInputStream data = new DataInputStream(input);
      byte count = data.readByte();
      // A count of 0 gives an empty list.
      if (count == 0) {
         scores = new Entry[0];
      }

      if (count != 0) {
         // The int after the count is read and discarded.
         data.readInt();
         scores = new Entry[count];

         for (int i = 0; i < scores.length; ++i) {
            scores[i] = new Entry();
            scores[i].rank = data.readInt();
            scores[i].name = Mid.readString(input);
            // The tag bytes are decoded with the platform's default encoding.
            byte[] tag = new byte[3];
            data.read(tag);
            scores[i].tag = new String(tag);
            scores[i].points = data.readLong();
         }
      }

      return true;
   }

   /**
    * Two-button question using fontBig and strings[30]; callers treat a result of 2 as no.
    */
   private int askPrompt(String text) {
      return GameScreen.runScreen(1, 1, text.toCharArray(), strings[30].toCharArray(), fontBig, this, 3);
   }

   /**
    * Shows text until the worker thread finishes; exceptions pass to the caller.
    */
   private void runExchange(String text, Thread thread) throws Exception {
      GameScreen.showAndWait(text.toCharArray(), strings[30].toCharArray(), fontBig, thread, this);
   }

   /**
    * One-button notice.
    */
   private void showMessage(String text) {
      GameScreen.runScreen(0, 1, text.toCharArray(), strings[30].toCharArray(), fontBig, this, 1);
   }

   /**
    * Closes the reply stream and the connection when present, prints close errors, and asks for
    * garbage collection.
    */
   private static void closeSession(ServerSync session) {
      if (session != null && session.responseData != null) {
         try {
            session.responseData.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      if (session != null && session.connection != null) {
         try {
            session.connection.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      System.gc();
   }

   /**
    * Ensures a player name exists: true at once if one is saved, otherwise asks, then contacts the
    * server (request type 3) and registers or adopts a name.
    */
   private boolean checkLogin() {
      if (!Mid.userName.equals("")) {
         return true;
      } else if (this.askPrompt(highScores[2]) == GameScreen.RESULT_NO) {
         return false;
      } else {
         ServerSync session = null;

         try {
            boolean done = false;

            while (!done) {
               // Each attempt uses a new session and thread; the GameScreen waits while it runs.
               session = new ServerSync(3, new ByteArrayOutputStream());
               Thread thread = new Thread(session);
               thread.start();
               this.runExchange(highScores[8], thread);
               // Status 0 asks the player to type a name and registers it.
               if (session.responseStatus == 0) {
                  closeSession(session);
                  return this.promptRegister();
               }

               done = this.handleResponse(session);
               closeSession(session);
               // A status that supplied a name (4 in handleResponse) ends the login.
               if (!Mid.userName.equals("")) {
                  Mid.saveSettings();
                  return true;
               }
            }
         } catch (Exception e) {
            this.showMessage("-1: " + highScores[7]);
            closeSession(session);
            return false;
         }

         closeSession(session);
         return false;
      }
   }

   // Blocks until the player confirms or cancels the name entry.
   private String readTextInput() {
      this.inputMode = true;
      this.inputText = "";
      this.inputBuffer = new StringBuffer();
      this.keyIndex = 0;

      // Blocks the calling loop, repainting every 5 ms; keys arrive on the event thread through
      // keyPressed and handleKey, which end the loop on confirm or cancel.
      while (this.inputMode) {
         this.repaint();
         this.serviceRepaints();

         try {
            Thread.sleep(5L);
         } catch (Exception e) {
         }
      }

      return this.inputText;
   }

   /**
    * Asks for a name and registers it; a cancelled or empty entry returns false.
    */
   private boolean promptRegister() {
      Mid.pendingName = this.readTextInput();
      if (!Mid.pendingName.equals("")) {
         return this.registerPlayer();
      } else {
         return false;
      }
   }

   /**
    * Sends the typed name as a type 2 request, retrying while handleResponse allows; on success it
    * becomes the saved user name.
    */
   private boolean registerPlayer() {
      ServerSync session = null;

      try {
         boolean done = false;

         while (!done) {
            session = new ServerSync(2, new ByteArrayOutputStream());
            Thread thread = new Thread(session);
            // The name is sent as raw bytes in the platform's default encoding.
            session.requestData.write(Mid.pendingName.getBytes());
            thread.start();
            this.runExchange(highScores[6], thread);
            // Status 0 accepts the name.
            if (session.responseStatus == 0) {
               Mid.userName = Mid.pendingName;
               Mid.saveSettings();
               closeSession(session);
               return true;
            }

            done = this.handleResponse(session);
            closeSession(session);
         }
      } catch (Exception e) {
         this.showMessage("-2: " + highScores[7]);
         closeSession(session);
         return false;
      }

      closeSession(session);
      return false;
   }

   // Returns true when the exchange should not be retried.
   private boolean handleResponse(ServerSync session) throws Exception {
      // Maps a failed status to a message and decides whether the calling loop stops.
      switch (session.responseStatus) {
      // Status 1: notice only, stop.
      case 1:
         this.showMessage(highScores[9]);
         return true;
      // Status 2: notice, then a new name is asked for; the loop retries only if one was typed.
      case 2:
         this.showMessage(highScores[10]);
         if (!this.promptRegister()) {
            return true;
         }
         return false;
      // Status 3: the reply carries a name. Declining it leads to typing one's own; accepting
      // leaves the loop to retry with this name.
      case 3:
         Mid.pendingName = Mid.readString(session.responseData).toUpperCase();
         if (this.askPrompt(highScores[11] + " " + Mid.pendingName) == GameScreen.RESULT_NO) {
            if (!this.promptRegister()) {
               return true;
            }
            return false;
         }
         break;
      // Status 4: the reply carries the player's name, which is stored and saved.
      case 4:
         Mid.userName = Mid.readString(session.responseData).toUpperCase();
         Mid.saveSettings();
         this.showMessage(highScores[13] + " " + Mid.userName);
         return true;
      // Status 5: notice, pending name cleared, stop.
      case 5:
         this.showMessage(highScores[12]);
         Mid.pendingName = "";
         return true;
      // Status 6: a code byte from the reply is shown with the error text, and the player chooses
      // whether to retry.
      case 6:
         if (this.askPrompt(String.valueOf((byte) session.responseData.read()) + ": " + highScores[7] + ". " + highScores[14]) == GameScreen.RESULT_NO) {
            return true;
         }
         break;
      // Any other status: generic error with a retry question.
      default:
         if (this.askPrompt(highScores[7] + ". " + highScores[14]) == GameScreen.RESULT_NO) {
            return true;
         }
      }

      return false;
   }

   /**
    * Sets up random single-hole play in normal mode; the caller then switches to mode 3 to start
    * it.
    */
   private void startRandomCourse() {
      Course.starChallenge = false;
      this.courseNo = Course.random(3) + 1;
      this.holeNo = Course.random(12) + 1;
      // Hole 12 becomes 11 and hole 1 becomes 2, so random play only uses holes 2 to 11.
      if (this.holeNo == 12) {
         --this.holeNo;
      }

      if (this.holeNo == 1) {
         ++this.holeNo;
      }

      this.pendingKey = 0;
      this.playMode = 27;
      this.parRow = this.cupRatings[0];
      this.selectedRow = 0;
   }

   /**
    * Builds a request from Mid.linkData (the first 3 characters as a decimal short, the rest as
    * hex bytes, then fixed trailing values), encrypts and encodes it with Mid, and passes it to
    * platformRequest as the dat parameter.
    */
   private static void openPlatformLink() throws Exception {
      // Number format or length problems throw, and the caller ignores them.
      int prefix = Integer.parseInt(Mid.linkData.substring(0, 3));
      byte[] payload = hexToBytes(Mid.linkData.substring(3));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeShort(prefix);
      out.write(payload);
      out.write(139);
      out.write(1);
      out.writeInt(1001);
      String data = Mid.toHex(Mid.encrypt(bytes.toByteArray()), false);
      Mid.instance.platformRequest(Mid.linkUrl + "?dat=" + data);
      // The game loop stops after the request.
      running = false;
   }

   /**
    * Two hex digits per byte; an odd last digit is ignored. Example: "0aff" gives 10 and -1.
    */
   private static byte[] hexToBytes(String hex) {
      byte[] result = new byte[hex.length() / 2];

      for (int i = 0; i < result.length; ++i) {
         int offset = i * 2;
         result[i] = (byte) Integer.parseInt(hex.substring(offset, offset + 2), 16);
      }

      return result;
   }

   /**
    * Plays only when sound is on; the mode argument is not read.
    */
   private static void playTrack(int track, int mode) {
      if (Mid.soundOn) {
         SoundPlayer.getInstance().play(track);
      }

   }

   public final void playSound(int track) {
      playTrack(track, 1);
   }

   /**
    * The menu is freed before the level loads so both are never in memory at once.
    */
   private void startLevel(int no) {
      this.unloadMenu();
      this.loadLevel(no);
      this.beginHole();
   }

   /**
    * Matches action codes, not raw keys, against cheatSequence; 11, 10, 8, 12, 9 come from keys 9,
    * 7, 1, 0, 3 in readKey.
    */
   private void cheatCheck(int action) {
      if (!Mid.cheatsEnabled || action == 0) {
         return;
      }

      // Ticks without a key return above, so only a different key breaks the sequence.
      if (action == this.cheatSequence[this.cheatIndex]) {
         System.out.println("cheatState++:" + action);
         ++this.cheatIndex;
         // The key is consumed so a held key counts once.
         this.pendingKey = 0;
         if (this.cheatIndex == this.cheatSequence.length) {
            this.cheatIndex = 0;
            // The full sequence only takes effect on the shot screen, where it also jumps to the
            // hole summary.
            if (screenMode == 2 && stateId == 0) {
               cheatOn = true;
               this.setState((byte) 107, gameClock);
            }
         }
      } else {
         this.cheatIndex = 0;
      }

   }

   /**
    * Loads one hole: map, two tile images, HUD and object list; each part is tried separately so a
    * failure skips only that part.
    */
   private void loadHoleAssets(int no, int holeNo) {
      try {
         this.course.loadMap(no, holeNo);
      } catch (Exception e) {
      }

      this.flushFrame();

      // The tile images follow the same two-set numbering as loadLevel.
      for (byte i = 0; i < 2; ++i) {
         try {
            this.course.loadTileImage("tileSet0" + (levelOffset(no) + i) + ".pngdat", i);
         } catch (Exception e) {
            e.printStackTrace();
         }

         System.gc();
         this.flushFrame();
      }

      // Tile source data is dropped once the images are built.
      Course.tileSources[0] = null;
      Course.tileSources[1] = null;

      try {
         this.hud.buildMiniMap(no);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.flushFrame();

      try {
         // The object file name joins course and hole numbers, e.g. course 1 hole 12 reads
         // "Planet112.map.items".
         this.sceneObjects = this.loadSceneObjects("Planet" + no + holeNo + ".map.items");
         SceneObject.loadSprites(no);
         // The active upgrade changes power: 1 adds 20, 2 subtracts 10, 5 adds 10, others 0.
         Swing.applyOffset(HoleController.stage == 1 ? 20 : (HoleController.stage == 2 ? -10 : (HoleController.stage == 5 ? 10 : 0)));
         // Weather events only run on course 3.
         if (no == 3) {
            Course.weatherOn = true;
         } else {
            Course.weatherOn = false;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.flushFrame();
   }

   /**
    * Main loop: accumulates elapsed time and runs 50 ms ticks for it, repaints when a tick ran,
    * and sleeps 10 ms between passes until running turns false.
    */
   public final void runLoop() {
      try {
         lastFrameTime = System.currentTimeMillis();
         frameBudget = 0;

         running = true;

         while (running) {
            // The frame counter wraps at 10000; drawUpgradeItem only uses its parity.
            this.frameNo = (this.frameNo + 1) % 10000;
            repaintNeeded = false;
            // frameDelta caps each pass at 100 ms, so a long stall adds at most two ticks; the
            // remainder below 50 carries over.
            frameBudget = (int) (frameBudget + this.frameDelta());

            // Runs fixed 50 ms ticks for the elapsed time.
            while (frameBudget >= 50 && running) {
               repaintNeeded = true;
               this.updateFrame();
               frameBudget -= 50;
            }

            // Nothing is repainted on passes that ran no tick.
            if (repaintNeeded) {
               this.repaint();
               this.serviceRepaints();
            }

            try {
               Thread.sleep(10L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }

      } catch (Exception e) {
      }
   }

   /**
    * Turns the held keycode into the tick's action and feeds it to the cheat check.
    */
   private void readKey() {
      // prevAction keeps last tick's action for code that needs both.
      this.prevAction = this.actionCode;
      if (this.pendingKey == 0) {
         this.actionCode = 0;
      } else if (Math.abs(this.pendingKey) != 6 && Math.abs(this.pendingKey) != 999) {
         if (Math.abs(this.pendingKey) != 7 && Math.abs(this.pendingKey) != 999) {
            // Digit and * # keycodes are checked first, so 2, 4, 6 and 8 move and 5 selects.
            if (this.pendingKey == 49) {
               this.actionCode = 8;
            } else if (this.pendingKey == 51) {
               this.actionCode = 9;
            } else if (this.pendingKey == 55) {
               this.actionCode = 10;
            } else if (this.pendingKey == 57) {
               this.actionCode = 11;
            } else if (this.pendingKey == 48) {
               this.actionCode = 12;
            } else if (this.pendingKey == 50) {
               this.actionCode = 1;
            } else if (this.pendingKey == 56) {
               this.actionCode = 2;
            } else if (this.pendingKey == 52) {
               this.actionCode = 3;
            } else if (this.pendingKey == 54) {
               this.actionCode = 4;
            } else if (this.pendingKey == 53) {
               this.actionCode = 5;
            } else if (this.pendingKey == 42) {
               this.actionCode = 13;
            } else if (this.pendingKey == 35) {
               this.actionCode = 14;
            } else {
               // Other keys go through the MIDP game actions: UP 1, LEFT 2, RIGHT 5, DOWN 6 and
               // FIRE 8 map to actions 1, 3, 4, 2 and 5; anything else gives 0.
               try {
                  System.out.println(this.getGameAction(this.pendingKey));
                  switch (this.getGameAction(this.pendingKey)) {
                  case 1:
                     this.actionCode = 1;
                     break;
                  case 2:
                     this.actionCode = 3;
                     break;
                  case 3:
                  case 4:
                  case 7:
                  default:
                     this.actionCode = 0;
                     break;
                  case 5:
                     this.actionCode = 4;
                     break;
                  case 6:
                     this.actionCode = 2;
                     break;
                  case 8:
                     // FIRE reported for keycode 32 is ignored.
                     if (this.pendingKey != 32) {
                        this.actionCode = 5;
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         } else {
            this.actionCode = 7;
         }
      } else {
         this.actionCode = 6;
      }

      this.cheatCheck(this.actionCode);
   }

   // Milliseconds since the previous call, capped at 100.
   public final long frameDelta() {
      long now = System.currentTimeMillis();
      long delta = now - lastFrameTime;
      lastFrameTime = now;
      // totalElapsed adds the uncapped gap.
      totalElapsed += delta;
      // A gap of over 4 seconds is treated like the canvas being hidden and shown again, which
      // pauses play.
      if (delta > 4000L) {
         this.hideNotify();
         this.showNotify();
      }

      // Gaps are capped at 100 ms so that ticks do not pile up.
      if (delta < 100L) {
         return delta;
      }

      return 100L;
   }

   /**
    * Replaces every occurrence of target; empty text or an empty target are returned unchanged.
    * Example: "a^b^" with "^" replaced by a line break gives "a", break, "b", break.
    */
   private static String replaceAll(String text, String target, String replacement) {
      if (text.length() == 0) {
         return text;
      }

      int targetLength = target.length();
      if (targetLength == 0) {
         return text;
      }

      StringBuffer buffer = new StringBuffer();

      int index;
      // Each pass appends the text before the match plus the replacement, then continues after the
      // match.
      for (; (index = text.indexOf(target)) != -1; text = text.substring(index + targetLength)) {
         if (index != 0) {
            buffer.append(text.substring(0, index) + replacement);
         } else {
            buffer.append(replacement);
         }
      }

      buffer.append(text);
      return buffer.toString();
   }

   /**
    * Draws state 106 in one of three layouts depending on hole.state and player.state, then the
    * power bar and the back hint.
    */
   private void drawGame(Graphics g) {
      this.lastDist = MathUtil.distance(this.course.ballX, this.course.ballY, this.course.holeX, this.course.holeY);
      // hole.state 7: during hole phases 1 to 3 only the hole is drawn over the map; otherwise the
      // HUD and player too.
      if (this.hole.state == 7) {
         if (this.skipAnim) {
            this.skipAnim = false;
         }

         this.background.render(g);
         this.course.drawMap(g);
         this.course.drawOverlay(g);
         // The player is skipped when skipAnim is set; skipAnim is also reset just above.
         if (this.hole.phase != 1 && this.hole.phase != 3 && this.hole.phase != 2) {
            this.background.scrolling = false;
            this.hud.drawParMarker(g);
            this.hud.drawStarBalance(g);
            this.hud.drawStats(g);
            if (this.swing.state == 11) {
               this.hud.drawOverlay(g);
            }

            this.hole.draw(g);
            if (!this.skipAnim) {
               this.player.paint(g);
            }
         } else {
            this.hole.draw(g);
         }
      } else if (this.player.state == 4) {
         if (this.swing.state != 4 && this.swing.state != 5 && this.swing.state != 6) {
            this.background.render(g);
            this.background.scrolling = false;
         }

         this.course.drawMap(g);
         this.course.drawOverlay(g);
         this.player.paint(g);
         this.hole.draw(g);
      } else {
         this.background.render(g);
         this.background.scrolling = false;
         this.course.drawMap(g);
         this.course.drawOverlay(g);
         this.hole.draw(g);
         this.player.paint(g);
         this.hud.drawParMarker(g);
         this.hud.drawStarBalance(g);
         this.hud.drawStats(g);
         g.setClip(0, 0, 240, 320);
         if (this.hole.state != 9) {
            // The back hint is anchored bottom-right (BOTTOM | RIGHT = 40) in the corner.
            g.drawImage(backImage, 235, 318, 40);
         }
      }

      // The power bar is hidden for player states 5 to 7.
      if (this.player.state != 5 && this.player.state != 6 && this.player.state != 7) {
         this.swing.render(g);
      }

      if (this.player.state == 4 && this.swing.state == 2) {
         g.setClip(0, 0, 240, 320);
         g.drawImage(backImage, 235, 318, 40);
      }

   }

   /**
    * One tick of state 106: checks for the ball in the cup or the shot limit, updates the parts,
    * then handles where a shot landed and the pause and centre keys.
    */
   private void updateHoleState() {
      // Ball in phase 4 on the hole tile: the putting state follows with a 3 second pause (60
      // ticks).
      if (this.hole.state == 7 && this.hole.phase == 4 && this.hole.ballX == this.course.holeX && this.hole.ballY == this.course.holeY) {
         this.pauseTicks = 60;
         this.showMarker = false;
         this.background.scrolling = true;
         this.setState((byte) 105, gameClock);
         return;
      }

      // With 12 or more shots and the ball at rest, the end screen follows, the ball is placed on
      // the hole and the count pinned to 12.
      if (this.swing.shotCount >= 12 && this.hole.state == -1 && this.player.state == 1) {
         this.pauseTicks = 60;
         this.setState((byte) 108, gameClock);
         this.course.ballX = this.hole.ballX = this.course.holeX;
         this.course.ballY = this.hole.ballY = this.course.holeY;
         this.lastPos[0] = this.course.holeX;
         this.lastPos[1] = this.course.holeY;
         this.swing.shotCount = 12;
         return;
      }

      // While the hole is in state 7 the other parts pause during hole phases 1 to 3.
      if (this.hole.state == 7) {
         this.course.updateView(this.actionCode);
         this.hole.update();
         if (this.hole.phase != 1 && this.hole.phase != 3 && this.hole.phase != 2) {
            this.background.scroll();
            this.player.update(this.actionCode);
            this.swing.handleInput(this.actionCode);
            this.hud.refreshState();
         }
      } else {
         this.swing.handleInput(this.actionCode);
         if (this.player.state != 4 || this.swing.state != 4 && this.swing.state != 5 && this.swing.state != 6) {
            this.background.scroll();
            this.course.updateView(this.actionCode);
            this.hole.update();
            this.player.update(this.actionCode);
            this.hud.refreshState();
         }
      }

      // hole.state 2 means a shot has landed, and the tile under the ball decides what follows.
      if (this.hole.state == 2) {
         if (this.course.tileAt(this.hole.ballX, this.hole.ballY) != 1 && this.course.tileAt(this.hole.ballX, this.hole.ballY) != 9) {
            // Tile 8 builds a straight path from the shot origin to the landing point and starts
            // the ball rolling along it.
            if (this.course.tileAt(this.hole.ballX, this.hole.ballY) == 8) {
               short[][] path = MathUtil.linePath(this.hole.lastBall[0], this.hole.lastBall[1], this.hole.ballX, this.hole.ballY);
               int length = path.length;
               this.hole.trailLength = (short) length;

               for (int i = 0; i < length; ++i) {
                  this.hole.trail[i][0] = path[i][0];
                  this.hole.trail[i][1] = path[i][1];
               }

               this.hole.rewindTrail();
            }

            // Landing on tile 1 stays in state 106, any other tile goes back to the shot state 0.
            if (this.course.tileAt(this.hole.ballX, this.hole.ballY) == 1) {
               this.setState((byte) 106, gameClock);
            } else {
               this.setState((byte) 0, gameClock);
            }
         } else if (this.course.tileAt(this.hole.ballX, this.hole.ballY) == 1) {
            this.setState((byte) 106, gameClock);
         } else if (this.course.tileAt(this.hole.ballX, this.hole.ballY) == 9) {
            // Tile 9 ends the hole: a 3 second putting pause, then the win sound when a star
            // challenge was won or shots are at most par, else the lose sound.
            this.pauseTicks = 60;
            this.showMarker = false;
            this.background.scrolling = true;
            this.setState((byte) 105, gameClock);
            int track = TRACK_LOSE;
            // Example: par 4 in normal play with 4 shots plays the win track, 5 shots the lose
            // track.
            if (Course.starChallenge && this.isChallengeWon() || this.swing.shotCount <= parTable[this.courseNo - 1][this.holeNo - 1]) {
               track = TRACK_WIN;
            }

            this.playSound(track);
            return;
         }

         // Unless the cheat has moved to the summary, everything is reset for the next shot.
         if (stateId != 107) {
            this.course.followBall();
            this.background.reset(false);
            this.hole.resetForNextHole();
            this.hud.requestRedraw();
            this.swing.resetHole();
            this.player.reset();
            this.course.resetView();
         }
      } else if (this.hole.state == 8) {
         this.pauseTicks = 30;
         this.course.snapToBall();
         this.course.ballX = this.hole.ballX = this.hole.lastBall[0];
         this.course.ballY = this.hole.ballY = this.hole.lastBall[1];
         this.background.scrolling = true;
         this.setState((byte) 105, gameClock);
      }

      // Back pauses only while the player is idle (states 1 or 9): scene 18 in random play, 15
      // otherwise.
      if (this.actionCode == 7) {
         this.pendingKey = 0;
         if (this.player.state == 1 || this.player.state == 9) {
            this.pendingKey = 0;
            resumeFlag = true;
            prevStateId = stateId;
            setMode((byte) 1);
            if (this.playMode == 27) {
               this.enterScreen((byte) 18, (short) 5);
            } else {
               this.enterScreen((byte) 15, (short) 5);
            }
         }
      }

      // Action 6 centres the view on the ball while the hole is idle.
      if (this.actionCode == 6) {
         this.pendingKey = 0;
         if (this.hole.state == -1) {
            this.course.centerOnBall();
         }
      }

   }

   /**
    * Draws the putting and pause state; the background only when marked dirty, and only the HUD
    * message while the pause runs.
    */
   private void drawPutting(Graphics g) {
      if (this.background.scrolling) {
         this.background.render(g);
         this.background.scrolling = false;
      }

      this.course.drawField(g);
      if (this.showMarker) {
         this.course.drawMarker(g);
      }

      this.player.paint(g);
      // The hole is drawn only at height 0.
      if (this.hole.power == 0) {
         this.hole.draw(g);
      }

      // While the pause counts down, only the message is drawn over the scene.
      if (this.pauseTicks > 0) {
         this.hud.drawStatusText(g);
         return;
      }

      if (this.course.tileAt(this.hole.ballX, this.hole.ballY) != 9) {
         this.course.drawPointer(g);
      }

   }

   /**
    * One tick of the putting and pause state (105): counts the pause down, then records the hole
    * and chooses the next state.
    */
   private void updatePutting() {
      // skipAnim jumps straight back to state 106 with the hole in state 7, phase 4, and
      // everything reset.
      if (this.skipAnim) {
         this.background.scroll();
         this.background.scrolling = false;
         this.course.scroll(this.actionCode);
         this.player.update(this.actionCode);
         this.hud.refreshState();
         this.setState((byte) 106, gameClock);
         this.course.followBall();
         this.background.reset(false);
         this.hole.resetForNextHole();
         this.hud.requestRedraw();
         this.swing.resetHole();
         this.player.reset();
         this.course.resetView();
         this.pendingKey = 0;
         this.hole.timer = 0;
         this.hole.state = 7;
         this.hole.phase = 4;
         this.hole.needsSetup = false;
         return;
      }

      // Any key cuts the pause short and is consumed.
      if (this.actionCode != 0) {
         this.pauseTicks = 0;
         this.pendingKey = 0;
         return;
      }

      // On the cup tile the view and background stay still.
      if (this.course.tileAt(this.hole.ballX, this.hole.ballY) != 9) {
         this.background.scroll();
         this.course.scroll(this.actionCode);
      }

      this.background.scrolling = true;
      if (this.pauseTicks > 0) {
         --this.pauseTicks;
      }

      this.player.update(this.actionCode);
      this.hud.refreshState();
      // Reaching 12 shots outside the cup ends the hole on the end screen.
      if (this.swing.shotCount >= 12 && this.course.tileAt(this.hole.ballX, this.hole.ballY) != 9) {
         this.setState((byte) 108, gameClock);
         this.course.ballX = this.hole.ballX = this.course.holeX;
         this.course.ballY = this.hole.ballY = this.course.holeY;
         this.lastPos[0] = this.course.holeX;
         this.lastPos[1] = this.course.holeY;
         this.swing.shotCount = 12;
         return;
      }

      // After the pause the tile decides the state: 1 stays in 106, 9 records the hole and goes to
      // the summary 107, anything else goes back to shots.
      if (this.pauseTicks <= 0) {
         byte next;
         if (this.course.tileAt(this.hole.ballX, this.hole.ballY) == 1) {
            next = 106;
         } else if (this.course.tileAt(this.hole.ballX, this.hole.ballY) == 9) {
            // Strokes are only stored in normal campaign play.
            if (!Course.starChallenge && this.playMode != 27) {
               strokeCounts[this.courseNo - 1][this.holeNo - 1] = (byte) this.swing.shotCount;
            }

            // After hole 12 the whole course is checked against par to decide offerNext.
            if (this.holeNo + 1 > 12) {
               int overPar = 0;

               for (int i = 0; i < 12; ++i) {
                  overPar = overPar + strokeCounts[this.courseNo - 1][i] - parTable[this.courseNo - 1][i];
               }

               // True when the next course is already open. Hole 12's done flag is only set later
               // in updateHoleSummary, so on a first finish this is false and the notice is
               // offered; finishing the course again gives true and no notice.
               boolean unlocked = this.courseNo == 1 && !levelDone[this.holeNo - 1] ? false : courseUnlocked(this.courseNo);
               offerNext = overPar <= 0 && this.courseNo != 3 && !Course.starChallenge && !unlocked;
            }

            next = 107;
         } else {
            next = 0;
         }

         this.setState(next, gameClock);
         this.course.followBall();
         this.background.reset(true);
         this.hole.resetForNextHole();
         this.hud.requestRedraw();
         this.swing.resetHole();
         this.player.reset();
         this.course.resetView();
         this.pendingKey = 0;
      }
   }

   /**
    * Draws the shot being followed: the course around the ball, flying stars, the hole and the
    * HUD.
    */
   private void drawReview(Graphics g) {
      this.hud.needsRedraw = false;
      this.course.drawAt(this.hole.ballX, this.hole.ballY, this.showHud, g);
      this.drawObjects(g, 0, 0);
      this.hole.draw(g);
      this.hud.paint(g);
   }

   /**
    * One tick of shot review (103): follows the ball until it stops, then moves to the putting
    * state once every collected star has reached the counter.
    */
   private void updateReview() {
      this.showHud = false;
      this.hole.update();
      if (this.skipAnim) {
         this.course.snapToBall();
         this.pauseTicks = 30;
         this.background.scrolling = true;
         this.setState((byte) 105, gameClock);
         return;
      }

      // hole.state 11 is held for 12 ticks (0.6 s) before becoming 0.
      if (this.hole.state == 11) {
         if (this.animTicks < 12) {
            ++this.animTicks;
         } else {
            this.hole.state = 0;
         }
      }

      // States 0 and 8 end the review with the ball back at the shot origin.
      if (this.hole.state == 0 || this.hole.state == 8) {
         this.animTicks = 0;
         this.pauseTicks = 20;
         this.course.ballX = this.hole.lastBall[0];
         this.course.ballY = this.hole.lastBall[1];
         // State 8 restores the score and stars saved by drawShot, so stars taken on that shot are
         // lost.
         if (this.hole.state == 8) {
            Upgrades.coins = Upgrades.savedCoins;
            Course.starsCollected[this.courseNo - 1][this.holeNo - 1] = Course.savedStars;
         } else {
            // Stars that finished flying to the counter are removed.
            for (int i = 0; i < this.sceneObjects.length; ++i) {
               if (this.sceneObjects[i] != null && this.sceneObjects[i].type == 29 && this.sceneObjects[i].frame > this.sceneObjects[i].frameLimit && this.sceneObjects[i].pathIndex == this.sceneObjects[i].path.length - 1) {
                  this.sceneObjects[i] = null;
               }
            }
         }

         // The review waits while any star is still flying.
         if (this.hole.state == 0 && !this.starsSettled()) {
            return;
         }

         this.course.snapToBall();
         this.pauseTicks = 30;
         this.background.scrolling = true;
         this.background.redraw();
         this.setState((byte) 105, gameClock);
      }

   }

   /**
    * True when no star object with frame >= 0 remains; stars are removed as they reach the end of
    * their path.
    */
   private boolean starsSettled() {
      if (this.sceneObjects != null) {
         for (int i = 0; i < this.sceneObjects.length; ++i) {
            if (this.sceneObjects[i] != null && this.sceneObjects[i].type == 29 && this.sceneObjects[i].frame >= 0) {
               return false;
            }
         }

         return true;
      }

      return true;
   }

   /**
    * Overview of the whole hole (102) with objects, the hole and the HUD.
    */
   private void drawOverview(Graphics g) {
      this.hud.needsRedraw = false;
      this.course.drawOverview(g);
      this.drawObjects(g, 0, 0);
      this.hole.draw(g);
      this.hud.paint(g);
      this.drawSoftKeys(g, 4);
   }

   /**
    * One tick of the overview: pans the camera, and back or select returns to play.
    */
   private void updateOverview() {
      this.course.overviewMode = true;
      this.course.panOverview(this.actionCode);
      this.hud.refreshState();
      this.hole.update();
      // The new state's update runs in the same tick with the key already cleared.
      if (this.actionCode == 7 || this.actionCode == 5) {
         this.actionCode = 0;
         this.pendingKey = 0;
         if (this.course.tileAt(this.hole.ballX, this.hole.ballY) == 1) {
            this.setState((byte) 106, gameClock);
            this.updateHoleState();
            return;
         }

         this.setState((byte) 0, gameClock);
         this.updateShotScreen();
      }

   }

   /**
    * Draws the aiming state 0. Every paint also saves score and stars as the restore point used by
    * updateReview.
    */
   private void drawShot(Graphics g) {
      this.lastDist = MathUtil.distance(this.course.ballX, this.course.ballY, this.course.holeX, this.course.holeY);
      this.hud.needsRedraw = true;
      // Saved on every paint, so the restore point is always the score before the current shot.
      Upgrades.savedCoins = Upgrades.coins;
      Course.savedStars = Course.starsCollected[this.courseNo - 1][this.holeNo - 1];
      // player.state 4 draws the mid-swing layout without soft keys.
      if (this.player.state == 4) {
         switch (this.swing.state) {
         case 4:
         case 5:
         case 6:
            if (this.swing.state == 11) {
               this.hud.drawOverlay(g);
            }
            break;
         default:
            break;
         }

         this.background.render(g);
         this.background.scrolling = false;
         this.course.drawField(g);
         this.course.drawPointer(g);
         if (this.swing.state == 2) {
            this.course.drawMarker(g);
         }

         this.hole.draw(g);
         this.hud.paint(g);
         if (this.swing.state == 11) {
            this.hud.drawOverlay(g);
            this.background.scrolling = true;
         }

         this.player.paint(g);
      } else {
         this.background.render(g);
         this.background.scrolling = false;
         this.course.drawField(g);
         this.course.drawPointer(g);
         if (this.swing.state == 2 || this.swing.state == 0) {
            this.course.drawMarker(g);
         }

         this.hole.draw(g);
         this.hud.paint(g);
         if (this.swing.state == 11) {
            this.hud.drawOverlay(g);
         }

         this.player.paint(g);
         // The tutorial hole shows soft keys 64, otherwise 24.
         if (this.holeNo == 1 && this.firstHoleSeen[this.courseNo - 1]) {
            this.drawSoftKeys(g, 64);
         } else {
            this.drawSoftKeys(g, 24);
         }

         if (this.swing.powerLevel == 1 && this.player.state == 6) {
            fontBig.drawString(g, strings[114], 120, 160, 3);
         }
      }

      if (this.player.state != 5 && this.player.state != 6 && this.player.state != 7) {
         this.swing.render(g);
      }

      // Course tutorials only show in normal campaign play; the star-challenge tutorial uses page
      // 190.
      if (this.holeNo == 1 && this.firstHoleSeen[this.courseNo - 1] && !Course.starChallenge && this.playMode != 27) {
         this.hud.drawMessage(g, this.tutorialPage);
      } else if (Course.starChallenge && this.firstHoleSeen[3]) {
         this.hud.drawMessage(g, 190);
      }

      if (this.player.state == 4 && this.swing.state == 2) {
         g.setClip(0, 0, 240, 320);
         g.drawImage(backImage, 235, 318, 40);
      }

   }

   /**
    * Picks the next weather event on course 3 and restarts its 8 second period; elsewhere the
    * event is always 5.
    */
   private void rollEvent() {
      if (Course.weatherOn) {
         int base;
         int range;
         int margin;
         if (HoleController.stage == 4) {
            base = Course.eventBase + 1;
            range = Course.eventRange;
            margin = 3;
         } else {
            base = Course.eventBase;
            range = Course.eventRange;
            margin = 1;
         }

         // Event is base + Course.random(range - margin); with upgrade 4 active the base moves up
         // by 1 and the margin grows to 3.
         Course.eventType = base + Course.random(range - margin);
         this.eventStart = System.currentTimeMillis();
         if (Course.eventType != 5) {
            this.hud.blinkTimer = 0;
         }
      } else {
         // Without weather the event is 5, the value that also skips the HUD timer reset.
         Course.eventType = 5;
      }

   }

   /**
    * One tick of the aiming state: tutorials first, then weather timing, part updates and the keys
    * for review, overview and pause.
    */
   private void updateShotScreen() {
      // Any key closes the star-challenge tutorial.
      if (this.actionCode != 0 && Course.starChallenge && this.firstHoleSeen[3]) {
         this.firstHoleSeen[3] = false;
         this.pendingKey = 0;
         return;
      }

      // Tutorial pages are paged through before the first shot of a course.
      if (this.holeNo == 1 && this.firstHoleSeen[this.courseNo - 1]) {
         // Back skips the rest of the tutorial at once.
         if (this.actionCode == 7) {
            this.tutorialPage = 0;
            this.firstHoleSeen[this.courseNo - 1] = false;
            this.pendingKey = 0;
            return;
         }

         // Each key shows the next page; after tutorialLastPage the tutorial ends, so course 1 ends
         // on the key pressed on page 160.
         if (this.actionCode != 0) {
            ++this.tutorialPage;
            this.pendingKey = 0;
         }

         if (this.tutorialPage > this.tutorialLastPage) {
            this.firstHoleSeen[this.courseNo - 1] = false;
            this.tutorialPage = 0;
         }

         return;
      }

      // Whole seconds left in the current weather period, from 8 down.
      this.countdown = 8L - (System.currentTimeMillis() - this.eventStart) / 1000L;
      // An idle player gets a new event every 8 seconds, as does one in state 4.
      if ((this.player.state == 9 || this.player.state == 1) && System.currentTimeMillis() - this.eventStart >= 8000L) {
         this.rollEvent();
      }

      // During swing phases 4 to 6 only the swing is updated, so the view and player stay frozen.
      updates: {
         if (this.player.state == 4) {
            if (System.currentTimeMillis() - this.eventStart >= 8000L) {
               this.rollEvent();
            }

            switch (this.swing.state) {
            case 4:
            case 5:
            case 6:
               this.swing.handleInput(this.actionCode);
               break updates;
            default:
               break;
            }
         }

         this.background.scroll();
         this.course.scroll(this.actionCode);
         this.hole.update();
         this.swing.handleInput(this.actionCode);
         this.player.update(this.actionCode);
         this.hud.refreshState();
      }

      // A landed shot switches to the review state with a full redraw.
      if (this.hole.state == 2) {
         this.showHud = true;
         this.course.fullRedraw = true;
         this.setState((byte) 103, gameClock);
      }

      // Action 6 while idle opens the hole overview.
      if (this.actionCode == 6 && (this.player.state == 1 || this.player.state == 9)) {
         this.pendingKey = 0;
         this.course.needsRedraw = true;
         this.course.fullRedraw = true;
         this.background.scrolling = true;
         this.setState((byte) 102, gameClock);
         this.course.startOverview();
      }

      // Back while idle opens the pause menu, 18 in random play and 15 otherwise.
      if (this.actionCode == 7 && (this.player.state == 1 || this.player.state == 9)) {
         this.pendingKey = 0;
         resumeFlag = true;
         prevStateId = stateId;
         setMode((byte) 1);
         if (this.playMode == 27) {
            this.enterScreen((byte) 18, (short) 5);
         } else {
            this.enterScreen((byte) 15, (short) 5);
         }
      }

   }

   /**
    * Half-open range check: min is inside, max is not.
    */
   public static final boolean inRange(int min, int max, int value) {
      if (value >= min && value < max) {
         return true;
      }

      return false;
   }

   /**
    * Restores the screen and panel flags stored at the top of the stack and rebuilds its list;
    * callers check that the stack is not empty.
    */
   private void popState() {
      Upgrades.showingNote = false;
      showAlert = false;
      // Each stack entry is two shorts: scene, then panel flags.
      int i = this.stackDepth * 2;
      sceneId = (byte) this.stateStack[i++];
      panelFlags = this.stateStack[i];
      --this.stackDepth;
      this.resetItems();
      this.loadItems(sceneId);
      if (sceneId == 0) {
         playTrack(TRACK_MENU, -1);
      }

   }

   /**
    * Performs a menu item whose value doubles as the action code. The selected scene and stack
    * usually change through enterScreen.
    */
   private void handleMenuAction(int action) {
      // Text screens opened from here start scrolling at 61.
      this.baseY = 61;
      // Selecting on the language list does nothing here.
      if (sceneId == 3) {
         return;
      }

      // Score tables ignore select.
      if (sceneId != 25 && sceneId != 23 && sceneId != 24) {
         switch (action) {
         // Random single hole: records a stat, sets up the hole, and asks updateFrame to start the
         // level.
         case 27:
            ServerSync.addStats(gameClock, 1, 0, 0);
            this.startRandomCourse();
            setMode((byte) 3);
            break;
         // Campaign: with a save, scene 1 offers continue or new; without one, scene 9 starts a
         // new run.
         case 28:
            ServerSync.addStats(gameClock, 1, 0, 0);
            this.playMode = 28;
            if (this.loadGame()) {
               this.saveExists = true;
               this.enterScreen((byte) 1, (short) 5);
            } else {
               this.enterScreen((byte) 9, (short) 5);
            }
            break;
         case 29:
            this.enterScreen((byte) 2, (short) 5);
            break;
         case 30:
            ServerSync.addStats(gameClock, 0, 0, 0);
            gameClock = 0L;
            this.enterScreen((byte) 6, (short) 5);
            break;
         // The link screen shows both soft keys when linking is enabled and only the right one
         // otherwise.
         case 31:
            if (Mid.linkEnabled) {
               this.enterScreen((byte) 20, (short) 5);
            } else {
               this.enterScreen((byte) 20, (short) 4);
            }
            break;
         case 32:
            if (resumeFlag) {
               this.enterScreen((byte) 22, (short) 4);
            } else {
               this.enterScreen((byte) 5, (short) 5);
            }
            break;
         case 33:
            this.enterScreen((byte) 13, (short) 4);
            break;
         case 34:
            this.enterScreen((byte) 14, (short) 5);
            break;
         // A new game over an existing save asks first (scene 17).
         case 35:
            if (this.saveExists) {
               this.enterScreen((byte) 17, (short) 5);
            } else {
               this.enterScreen((byte) 9, (short) 5);
            }
            break;
         case 36:
            this.tryLoadSave();
            break;
         // Confirmed new game: the save is deleted and progress reset.
         case 47:
            this.startNewGame("zed_golf");
            this.enterScreen((byte) 9, (short) 5);
            break;
         case 48:
            this.enterScreen((byte) 4, (short) 5);
            break;
         case 49:
            this.enterScreen((byte) 3, (short) 5);
            break;
         // From the first-run sound question the splash follows; from a menu the previous screen
         // comes back.
         case 50:
            Mid.soundOn = true;
            if (this.stackDepth >= 0) {
               this.popState();
            } else {
               sceneId = 8;
               menuEnterTime = System.currentTimeMillis();
            }
            break;
         case 51:
            Mid.soundOn = false;
            SoundPlayer.getInstance();
            SoundPlayer.stop();
            if (this.stackDepth >= 0) {
               this.popState();
            } else {
               sceneId = 8;
               menuEnterTime = System.currentTimeMillis();
            }
            break;
         // Score screens open only after a successful upload.
         case 52:
            this.pendingKey = 0;
            if (this.submitStats((byte) 1)) {
               this.enterScreen((byte) 23, (short) 5);
            }
            break;
         case 53:
            this.pendingKey = 0;
            if (this.submitStats((byte) 3)) {
               this.enterScreen((byte) 24, (short) 5);
            }
            break;
         case 54:
            this.pendingKey = 0;
            this.enterScreen((byte) 21, (short) 4);
            break;
         case 55:
            this.pendingKey = 0;
            this.enterScreen((byte) 22, (short) 4);
            break;
         // These items open the leave-level question (scene 19); in a star challenge the hole's
         // stars are reset.
         case 61:
         case 117:
         case 118:
            this.enterScreen((byte) 19, (short) 5);
            if (Course.starChallenge) {
               Course.starsCollected[this.courseNo - 1][this.holeNo - 1] = 0;
            }
            break;
         // Courses 1 to 3 (items 66 to 68) open only when unlocked, then the mode choice follows.
         case 66:
         case 67:
         case 68:
            if (courseUnlocked(action - 66)) {
               Upgrades.showingNote = false;
               showAlert = false;
               this.courseNo = action - 66 + 1;
               this.holeNo = 1;
               this.pendingKey = 0;
               this.enterScreen((byte) 10, (short) 5);
            }
            break;
         // Chooses the row shown in scene 9, then opens the course map.
         case 70:
         case 71:
            this.selectedRow = action - 70;
            this.parRow = this.cupRatings[this.selectedRow];
            this.enterScreen((byte) 7, (short) 5);
            break;
         // Replaying hole k (items 77 to 88) is allowed only for holes already done and not
         // cleared.
         case 77:
         case 78:
         case 79:
         case 80:
         case 81:
         case 82:
         case 83:
         case 84:
         case 85:
         case 86:
         case 87:
         case 88:
            if (this.isHoleDone(action - 77) && !cleared[this.courseNo - 1][action - 77]) {
               this.holeNo = action - 77 + 1;
               Course.starsCollected[this.courseNo - 1][this.holeNo - 1] = 0;
               screenMode = 3;
               return;
            }
            break;
         // Both modes lead to the ball picker with pickStartsPlay set, so choosing a ball starts
         // play.
         case 92:
            Course.starChallenge = false;
            pickStartsPlay = true;
            this.enterScreen((byte) 12, (short) 5);
            break;
         case 93:
            Course.starChallenge = true;
            pickStartsPlay = true;
            this.enterScreen((byte) 12, (short) 5);
            break;
         // Opening the upgrade list from the map clears pickStartsPlay, so items 99 to 104 buy
         // instead of starting.
         case 97:
            pickStartsPlay = false;
            this.baseY = 123;
            this.scrollY = this.baseY;
            this.enterScreen((byte) 11, (short) 36);
            break;
         // Ball 0 is always available; a star challenge first goes to the hole picker.
         case 98:
            if (pickStartsPlay) {
               if (Course.starChallenge) {
                  this.enterScreen((byte) 16, (short) 5);
               } else {
                  screenMode = 3;
               }
            }
            break;
         // With pickStartsPlay only owned upgrades start play; otherwise the item is offered for
         // purchase.
         case 99:
         case 100:
         case 101:
         case 102:
         case 103:
         case 104:
            if (pickStartsPlay) {
               if (Upgrades.upgradeLevels[action - 99] == 1) {
                  if (Course.starChallenge) {
                     this.enterScreen((byte) 16, (short) 5);
                  } else {
                     screenMode = 3;
                  }
               }
               break;
            }

            this.upgrades.purchaseUpgrade(action);
            break;
         // Opening the link ends the game loop; failures are ignored.
         case 108:
            try {
               openPlatformLink();
            } catch (Exception e) {
            }
            break;
         // Quit ends runLoop.
         case 110:
            running = false;
            break;
         // Resume returns to the saved play state with a full redraw.
         case 116:
            this.pendingKey = 0;
            setMode((byte) 2);
            this.setState((byte) prevStateId, gameClock);
            resumeFlag = false;
            this.background.scrolling = true;
            this.course.needsRedraw = true;
            break;
         // Jumps to the hole summary.
         case 119:
            this.pendingKey = 0;
            setMode((byte) 2);
            this.setState((byte) 107, gameClock);
            break;
         // The pause-menu sound switch; drawOption relabels it from Mid.soundOn.
         case 120:
            Mid.soundOn = false;
            this.pendingKey = 0;
            break;
         case 121:
            Mid.soundOn = true;
            this.pendingKey = 0;
            break;
         // Leaving a level reloads the menu, back to the course map in campaign play and the main
         // menu otherwise.
         case 187:
            this.stopLevel();
            this.loadMenu();
            screenMode = 1;
            if (this.playMode == 28) {
               this.saveIfCampaign();
               this.enterScreen((byte) 7, (short) 5);
            } else {
               this.enterScreen((byte) 0, (short) 1);
            }

            resumeFlag = false;
            break;
         default:
            break;
         }

         // Every other action in a menu plays a click sound.
         if (screenMode != 2 && action != 187 && action != 27) {
            this.playSound(TRACK_STAR);
         }

      }
   }

   /**
    * True while the pause menu is shown over a game; enterScreen then pushes nothing, and several
    * screens hide their titles.
    */
   private static boolean resumeFlag = false;
   /**
    * True when the ball picker was reached from the mode choice, so a choice starts play instead
    * of buying.
    */
   public static boolean pickStartsPlay = false;

   private static void setMode(byte mode) {
      screenMode = mode;
   }

   /**
    * Changes the play state, keeping the old one in prevStateId and the time in stateTime.
    */
   private void setState(byte state, long time) {
      prevStateId = stateId;
      stateId = state;
      this.stateTime = time;
   }

   /**
    * Chooses the row style, height, gap and scroll mode for a scene and lays out its items; the
    * score tables have no list.
    */
   private void loadItems(int screen) {
      // Example: scene 7 uses 20-pixel planets 10 apart, scenes 9 and 10 use 85-pixel cards
      // without gaps, and text screens use the font's line height with pixel scrolling.
      if (screen != 25 && screen != 23 && screen != 24) {
         int style;
         int itemHeight;
         int spacing;
         int scrollMode;
         switch (screen) {
         case 7:
            style = 4;
            itemHeight = 20;
            spacing = 10;
            scrollMode = 0;
            break;
         case 9:
            style = 3;
            itemHeight = 85;
            spacing = 0;
            scrollMode = 0;
            break;
         case 10:
            style = 5;
            itemHeight = 85;
            spacing = 0;
            scrollMode = 0;
            break;
         case 11:
            style = 6;
            itemHeight = 120;
            spacing = 10;
            scrollMode = 0;
            break;
         case 12:
            style = 7;
            itemHeight = 150;
            spacing = 10;
            scrollMode = 0;
            break;
         case 13:
         case 14:
         case 17:
         case 19:
         case 20:
         case 21:
         case 22:
            style = 8;
            itemHeight = fontBig.lineHeight;
            spacing = 10;
            scrollMode = 1;
            break;
         case 15:
         case 18:
            style = 0;
            itemHeight = fontBig.lineHeight;
            spacing = 10;
            scrollMode = 0;
            break;
         case 16:
            style = 9;
            itemHeight = 120;
            spacing = 10;
            scrollMode = 0;
            break;
         default:
            style = 0;
            itemHeight = 20;
            spacing = 10;
            scrollMode = 0;
            break;
         }

         this.setupList(style, this.layoutRect, this.currentItems.length, itemHeight, spacing, true, scrollMode, null);
      }
   }

   /**
    * Opens a scene: records the screen being left when needed, sets scene and panel, and rebuilds
    * its items and layout.
    */
   private void enterScreen(byte scene, short panel) {
      if (!resumeFlag) {
         // The main menu is the root, so the stack is emptied.
         if (scene == 0) {
            this.stackDepth = -1;
         }

         // Panel flag 4 marks screens that can be returned from.
         if (scene != sceneId && (panel & 4) == 4) {
            // Example: going from scene 10 to scene 12 with panel 5 pushes (10, panel of scene
            // 10).
            this.pushState();
         }
      }

      sceneId = scene;
      panelFlags = panel;
      // Entering the main menu restarts its music.
      if (scene == 0) {
         playTrack(TRACK_MENU, -1);
      }

      this.resetItems();
      this.loadItems(scene);
   }

   /**
    * Pushes (sceneId, panelFlags); at depth 9 the stack is full and nothing is pushed.
    */
   private void pushState() {
      if (this.stackDepth < 9) {
         ++this.stackDepth;
         int i = this.stackDepth * 2;
         // Leaving scene 17, or starting a level, replaces the stack with a single main-menu entry
         // (scene 0, panel 1), so back later leads there.
         if (sceneId == 17 || screenMode == 3) {
            this.stateStack[i++] = 0;
            this.stateStack[i] = 1;
            this.stackDepth = 0;
         } else {
            this.stateStack[i++] = sceneId;
            this.stateStack[i] = panelFlags;
         }

      }
   }

   /**
    * Sets currentItems and layoutRect for the current scene; score scenes keep the previous
    * values.
    */
   private void resetItems() {
      if (sceneId != 25 && sceneId != 23 && sceneId != 24) {
         switch (sceneId) {
         // The language list comes from Mid rather than menuItems.
         case 3:
            this.currentItems = Mid.languageMenuItems;
            break;
         default:
            this.currentItems = menuItems[sceneId];
         }

         switch (sceneId) {
         case 7:
            this.layoutRect[0] = 0;
            this.layoutRect[1] = 0;
            this.layoutRect[2] = 240;
            this.layoutRect[3] = 320;
            break;
         case 9:
         case 10:
            this.layoutRect[0] = 0;
            this.layoutRect[1] = 5;
            this.layoutRect[2] = 240;
            this.layoutRect[3] = 260;
            break;
         case 11:
         case 12:
            this.layoutRect[0] = 0;
            this.layoutRect[1] = 0;
            this.layoutRect[2] = 240;
            this.layoutRect[3] = 240;
            break;
         case 15:
         case 16:
         case 18:
            this.layoutRect[0] = 0;
            this.layoutRect[1] = 0;
            this.layoutRect[2] = 240;
            if (sceneId == 16) {
               this.layoutRect[3] = 240;
            } else {
               this.layoutRect[3] = 320;
            }
            break;
         case 20:
            this.layoutRect[0] = 0;
            this.layoutRect[1] = 20;
            this.layoutRect[2] = 240;
            this.layoutRect[3] = 180;
            break;
         case 0:
         case 6:
         default:
            this.layoutRect[0] = 0;
            this.layoutRect[1] = 54;
            this.layoutRect[2] = 240;
            this.layoutRect[3] = 260;
         }

      }
   }

   /**
    * Tick counter wrapped at 10000 by runLoop.
    */
   public int frameNo;
   /**
    * Top and bottom inset of every list.
    */
   private int pad = 8;
   /**
    * Extra inset for lists with icons.
    */
   private int extraPad = 12;
   private int listMode;
   private int listX;
   private int listY;
   private int listW;
   private int listH;
   private int[] itemSizes;
   private int totalSize;
   private int itemGap;
   private short[] listIcons;
   private int scrollMode;
   /**
    * Direction that tickScroll repeats: 0 down, 1 up, -1 none.
    */
   private int pendingScroll = -1;
   private long lastScrollTime;
   private boolean showSelection;
   /**
    * Selected row of a row list.
    */
   private int scrollIndex;
   /**
    * First and last rows overlapping the view, kept by recomputeVisible and scrollBy.
    */
   private int firstVisible;
   private int lastVisible;
   /**
    * Screen position of the first row's top; -1 tells initList to start at the top.
    */
   private int scrollOffset = -1;
   public static int bobPhase = 0;
   public int textHeight;
   /**
    * Start position of text scrolling, set to 61 or 123 depending on the screen.
    */
   public int baseY = 66;
   public int textBottom;
   /**
    * Current text position; it starts equal to baseY because baseY is declared first.
    */
   public int scrollY = this.baseY;
   /**
    * Whether the current text screen accepts scroll keys.
    */
   public boolean scrollable;
   /**
    * strings index of the current text screen.
    */
   public int titleIndex;
   /**
    * Heights of strings 192 to 201 for scene 22.
    */
   public int[] lineHeights;

   /**
    * Game time in ms, advanced 50 per tick; the intro, the scroll repeat and the stats use it.
    */
   public static long gameClock = 0L;
   public int randomSeed;
   public int cheatIndex = 0;
   /**
    * Action codes from readKey that cheatCheck expects in order.
    */
   public int[] cheatSequence = new int[]{11, 10, 8, 12, 9};

   /**
    * Loop flag: runLoop repeats while it is true, and paint shows only black while it is false.
    */
   public static boolean running = false;
   public static boolean repaintNeeded = false;
   public static long totalElapsed = 0L;
   /**
    * Time of the previous frameDelta call.
    */
   public static long lastFrameTime;
   /**
    * Milliseconds not yet turned into 50 ms ticks.
    */
   public static int frameBudget;
   /**
    * Set elsewhere to cut animations short; the review and putting states act on it.
    */
   public boolean skipAnim = false;
   /**
    * Swing control scheme: 0 strikes with select, 1 with the down and up keys; Swing only ever
    * sets 0.
    */
   public int controlMode = 0;
   /**
    * When set, the ball in flight is sent to the course's fixed spot and stops where its trail
    * ends; HoleController clears it for every shot.
    */
   public boolean ballReset = false;
   /**
    * Idle time of the swing gauge; Swing zeroes it whenever a key acts on the gauge.
    */
   public int idleTime = 0;
   /**
    * Set by Swing when the gauge is cancelled with back or the club prompt (state 11) is closed.
    */
   public boolean resetRequested = false;
   /**
    * Passed to the course drawing during review; updateReview clears it and a landed shot sets it.
    */
   private boolean showHud = true;
   /**
    * Network messages read from highscores.dat.
    */
   public static String[] highScores;
   /**
    * Latest score list from the server.
    */
   public static Entry[] scores;

   /**
    * Builds the game parts, each given this canvas, and sets the intro as the starting mode.
    */
   public GameCanvas() {
      this.setFullScreen(true);
      this.hud = new Hud(this);
      this.course = new Course(this);
      this.background = new Background(this);
      this.swing = new Swing(this);
      this.player = new PlayerController(this);
      this.hole = new HoleController(this);
      this.upgrades = new Upgrades();
      this.messageQueue = new Vector(0, 1);
      loadStep = 0;
      stateId = 0;
      screenMode = 0;
      sceneId = 0;
      // No course is chosen until the player picks one or a save is loaded.
      this.courseNo = -1;
   }

}
