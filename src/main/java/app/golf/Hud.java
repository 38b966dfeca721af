/*
 * Draws the golf screen's heads-up display over the course: a cached mini-map of the hole, the aim
 * line and target flag, the wind arrow, stroke statistics, a weather indicator and result or
 * terrain messages. loadAssets must run before paint, and buildMiniMap must run before
 * drawMiniMap, because it creates miniMapImage and sets the static scale and size fields read
 * there. paint is the per-frame entry point; it reads GameCanvas.stateId and the game's swing,
 * course, player and hole state to pick which pieces to draw. alertActive is shared: drawAimLine
 * sets it when the target is out of range, and drawMiniMap colors its aim line from it.
 */
package app.golf;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud {

	/**
	 * Source of all game state read while drawing; set once by the constructor.
	 */
	private GameCanvas game;

	/**
	 * 0 means no wind and draws no arrow; 1 to 8 select arrow frames in drawArrowHud. Refreshed
	 * from Background by refreshState and on every arrow draw.
	 */
	public int windDirection = 0;
	public int club = 1;
	/**
	 * Written only by setFlag, where index 2 records that a valid mode was set.
	 */
	public boolean[] flags = new boolean[3];

	/**
	 * paint draws the mini-map only while this is true; it starts true and requestRedraw sets it.
	 */
	public boolean needsRedraw = true;

	/**
	 * -1 means idle; setting it to 0 makes drawWeightIndicator shift the weight image for two
	 * frames, after which it returns to -1.
	 */
	public int blinkTimer = -1;
	/**
	 * Set by drawAimLine on the frame the aim is out of range; it turns the aim line and the
	 * mini-map aim line red on later frames.
	 */
	public boolean alertActive = false;

	/**
	 * Tile kind under the aim point from the last drawAimLine call; kinds 4, 5 and 8 switch the
	 * flag to frame 7.
	 */
	public int terrainType = -1;

	public Sprite flagSprite;

	public Sprite arrowSprite;

	public Sprite weightIconSprite;
	public Sprite parSprite;

	public Image weightImage;
	public Image arrowBackImage;

	/**
	 * Counts arrow draws and wraps at 10000.
	 */
	private int frameCounter = 0;

	public Image starsImage;
	public Image[] miniSetImages;
	public Image miniMapImage;
	public Graphics miniMapGraphics;
	/**
	 * Pixels per map tile, 2 or 1; static, so it is shared by every instance and set by
	 * buildMiniMap.
	 */
	public static int miniMapScale;

	/**
	 * One-shot: drawStatusText clears it the first time it prints the near-hole hint.
	 */
	public boolean hintShown = true;

	/**
	 * Mini-map marker positions recomputed on every drawMiniMap call.
	 */
	private int ballMarkX;
	private int ballMarkY;
	private int holeMarkX;
	private int holeMarkY;
	private int aimMarkY;
	private int aimMarkX;
	/**
	 * Full mini-map image size, including a 1-pixel border on every side.
	 */
	public static int miniMapWidth;
	public static int miniMapHeight;
	/**
	 * Steps 0, 4, ..., 28 and back to 0, advanced once per arrow draw.
	 */
	public byte animPhase = 0;

	/**
	 * arrowBackImage and starsImage are kept; loadAssets must run again before paint reaches the
	 * pieces that use the dropped sprites.
	 */
	public final void releaseSprites() {
		this.flagSprite = null;
		this.arrowSprite = null;
		this.weightIconSprite = null;
		this.parSprite = null;
		this.weightImage = null;
	}

	/**
	 * The flag and arrow sprites also get per-piece flag bytes from the matching sprTrans
	 * resource; the weight icon and par sprites do not.
	 */
	public final void loadAssets() {
		this.starsImage = ResourceLoader.getInstance().loadImage("TOPSTARS.png");
		this.flagSprite = new Sprite(ResourceLoader.getInstance().loadBytes("FLAG.aej"), -1, true);
		this.flagSprite.pieceFlags = ResourceLoader.getInstance().loadBytes("FLAG.aejsprTrans");
		this.arrowSprite = new Sprite(ResourceLoader.getInstance().loadBytes("arrow.aej"), -1, true);
		this.arrowSprite.pieceFlags = ResourceLoader.getInstance().loadBytes("arrow.aejsprTrans");
		this.weightIconSprite = new Sprite(ResourceLoader.getInstance().loadBytes("ziti.aej"), -1, true);
		this.parSprite = new Sprite(ResourceLoader.getInstance().loadBytes("par.aej"), -1, true);
		this.weightImage = ResourceLoader.getInstance().loadImage("weight.png");
		this.arrowBackImage = ResourceLoader.getInstance().loadImage("arrowback.png");
	}

	public Hud(GameCanvas game) {
		this.game = game;
	}

	/**
	 * Renders course layers 0 and 1 into an off-screen image, one source pixel per tile, repeated
	 * scale by scale. tileSet 1, 2 and 3 select mini tile image pairs 0/1, 2/3 and 4/5; any other
	 * value keeps pair 0/1.
	 */
	public final void buildMiniMap(int tileSet) {
		miniMapScale = 2;
		this.miniSetImages = new Image[2];
		byte setIndex = 0;
		switch (tileSet) {
			case 1:
				setIndex = 0;
				break;
			case 2:
				setIndex = 2;
				break;
			case 3:
				setIndex = 4;
		}

		// Example: tileSet 2 gives setIndex 2, so the two names are built from "MiniSet0" followed
		// by 2 and by 3.
		this.miniSetImages[0] = ResourceLoader.getInstance().loadImage(new StringBuffer().append("MiniSet0").append(setIndex).append("_16X16.png").toString());
		this.miniSetImages[1] = ResourceLoader.getInstance().loadImage(new StringBuffer().append("MiniSet0").append(setIndex + 1).append("_16X16.png").toString());
		// large maps are drawn at one pixel per tile
		if (Course.mapColumns > 25 || Course.mapRows > 65) {
			miniMapScale = 1;
		}

		// Example: 20 columns at scale 2 give 20 * 2 + 2 = 42 pixels wide.
		miniMapWidth = Course.mapColumns * miniMapScale + 2;
		miniMapHeight = Course.mapRows * miniMapScale + 2;
		this.miniMapImage = Image.createImage(miniMapWidth, miniMapHeight);
		this.miniMapGraphics = this.miniMapImage.getGraphics();
		// Drawing starts at 1, so the border drawn at 0 is not overwritten.
		int drawX = 1;
		this.miniMapGraphics.setColor(16777062);
		this.miniMapGraphics.drawRect(0, 0, miniMapWidth - 1, miniMapHeight - 1);

		for (int column = 0; column < Course.mapColumns; ++column) {
			int drawY = 1;

			// The loop runs to mapRows inclusive; that extra row gets cellIndex -1 and draws
			// nothing.
			for (int row = 0; row <= Course.mapRows; ++row) {
				int tile;
				int cellIndex = -1;
				if (column >= 0 && column < Course.mapColumns && row >= 0 && row < Course.mapRows) {
					cellIndex = row * Course.mapColumns + column;
				}

				// A negative tile leaves the cell empty. The tile index splits into a sheet column
				// and row: with tilesPerRow 16, tile 35 reads the pixel at column 3, row 2.
				if (cellIndex >= 0 && (tile = Course.layerData[0][cellIndex]) >= 0) {
					int tileRow = tile / Course.tilesPerRow;
					tile %= Course.tilesPerRow;

					for (int dx = 0; dx < miniMapScale; ++dx) {
						for (int dy = 0; dy < miniMapScale; ++dy) {
							// Copies the same 1x1 source pixel scale by scale times to fill the
							// tile's block.
							this.miniMapGraphics.drawRegion(this.miniSetImages[0], tile, tileRow, 1, 1, Course.layerTransforms[0][cellIndex], drawX + dx, drawY + dy, 0);
						}
					}
				}

				// Layer 1 is drawn after layer 0, so it covers it where both have a tile.
				if (cellIndex >= 0 && (tile = Course.layerData[1][cellIndex]) >= 0) {
					int tileRow = tile / Course.tilesPerRow;
					tile %= Course.tilesPerRow;

					for (int dx = 0; dx < miniMapScale; ++dx) {
						for (int dy = 0; dy < miniMapScale; ++dy) {
							this.miniMapGraphics.drawRegion(this.miniSetImages[1], tile, tileRow, 1, 1, Course.layerTransforms[1][cellIndex], drawX + dx, drawY + dy, 0);
						}
					}
				}

				drawY += miniMapScale;
				// Only the extra row moves drawY past the height; drawY is reset at the start of
				// the next column anyway.
				if (drawY >= miniMapHeight) {
					drawY -= miniMapHeight;
				}
			}

			drawX += miniMapScale;
			if (drawX >= miniMapWidth) {
				drawX -= miniMapWidth;
			}
		}

		// The tile images are needed only while building, so their references are dropped here.
		this.miniSetImages[0] = null;
		this.miniSetImages[1] = null;
		this.miniSetImages = null;
	}

	public final void refreshState() {
		this.windDirection = Background.windDirection;
		this.club = this.game.swing.clubNo;
	}

	public final void requestRedraw() {
		this.needsRedraw = true;
	}

	/**
	 * Draw order sets layering: the aim line and overlay go first, and the stats and arrow go over
	 * the mini-map. State 0 draws the most pieces and ends by restoring the full-screen clip.
	 */
	public final void paint(Graphics graphics) {
		if (GameCanvas.stateId == 102) {
			this.drawAimLine(graphics);
		}

		if (this.game.swing.state == 11) {
			this.drawOverlay(graphics);
		}

		if (this.needsRedraw) {
			this.drawMiniMap(graphics);
		}

		if (GameCanvas.stateId != 102) {
			this.drawStarCount(graphics);
		}

		if (GameCanvas.stateId == 0 || GameCanvas.stateId == 106) {
			this.drawParMarker(graphics);
		}

		if (GameCanvas.stateId == 0 || GameCanvas.stateId == 106) {
			this.drawStats(graphics);
		}

		if (GameCanvas.stateId == 0 || GameCanvas.stateId == 103) {
			this.drawArrowHud(graphics);
		}

		if (GameCanvas.stateId == 0) {
			this.drawWeightIndicator(graphics);
			if (this.game.player.state != 4) {
				// Centred one big-font line above the screen bottom; skipped while the player
				// state is 4.
				this.drawStatusLabel(graphics, 120, 320 - GameCanvas.fontBig.lineHeight);
			}

			this.drawStarBalance(graphics);
			graphics.setClip(0, 0, 240, 320);
		}
	}

	public final void drawStarBalance(Graphics graphics) {
		// Coin count followed by string 181.
		GameCanvas.fontSmall.drawString(graphics, new StringBuffer().append(Upgrades.coins).append(GameCanvas.strings[181]).toString(), 5, 58, 0);
	}

	/**
	 * The par table is indexed by course and hole number minus 1. Text rows are spaced by the big
	 * font's line height, starting at y 60.
	 */
	public final void drawStats(Graphics graphics) {
		// Club names and the par table are indexed from 1, so clubNo, world and hole must be
		// at least 1.
		GameCanvas.fontSmall.drawString(graphics, Swing.clubNames[this.game.swing.clubNo - 1], 53, 45, 0);
		GameCanvas.fontSmall.drawString(graphics, new StringBuffer().append(GameCanvas.strings[76]).append(": ").append(this.game.holeNo).toString(), 5, 60 + GameCanvas.fontBig.lineHeight, 0);
		GameCanvas.fontSmall.drawString(graphics, new StringBuffer().append(GameCanvas.strings[73]).append(": ").append(GameCanvas.parTable[this.game.courseNo - 1][this.game.holeNo - 1]).toString(), 5, 60 + 2 * GameCanvas.fontBig.lineHeight, 0);
		GameCanvas.fontSmall.drawString(graphics, new StringBuffer().append(GameCanvas.strings[178]).append(": ").append(this.game.swing.shotCount).toString(), 5, 60 + 3 * GameCanvas.fontBig.lineHeight, 0);
	}

	/**
	 * Only terrain 0, 2, 4 and 6 have labels; any other value draws an empty string.
	 */
	private void drawStatusLabel(Graphics graphics, int x, int y) {
		String label = "";
		switch (this.game.course.terrain) {
			case 0:
				label = GameCanvas.strings[175];
				break;
			case 2:
				label = GameCanvas.strings[174];
				break;
			case 4:
				label = GameCanvas.strings[176];
				break;
			case 6:
				label = GameCanvas.strings[173];
		}

		GameCanvas.fontSmall.drawString(graphics, label, x, y, 17);
	}

	/**
	 * Drawn only with weather on. x centres the weight image in a 32-pixel slot that starts at
	 * 202.
	 */
	private void drawWeightIndicator(Graphics graphics) {
		if (Course.weatherOn) {
			int x = 202 + (32 - this.weightImage.getWidth() >> 1);
			int y = 130 - this.weightImage.getHeight() - 5;
			// Starting from 0, the timer counts to 1 and then 2, so the image is shifted on two
			// frames: down 2 when eventType exceeds 5, otherwise up 2.
			if (this.blinkTimer >= 0) {
				++this.blinkTimer;
				if (Course.eventType > 5) {
					y += 2;
				} else {
					y -= 2;
				}

				if (this.blinkTimer == 2) {
					this.blinkTimer = -1;
				}
			}

			if (this.weightImage != null) {
				graphics.drawImage(this.weightImage, x, y, 0);
			}

			// Uses sprite frame eventType - 2, drawn 5 pixels in from the image's left edge at its
			// vertical middle.
			this.weightIconSprite.drawAnimated(graphics, Course.eventType - 2, System.currentTimeMillis(), x + 5, y + (this.weightImage.getHeight() >> 1), true);

			for (int i = 0; i < 5; ++i) {
				// The math is in long; countdown 8 gives 5 and lights all five, and 0 still
				// lights the first star because i starts at 0.
				if (i <= this.game.countdown * 5L / 8L) {
					drawStar(graphics, 202 + i * 7, 130);
				}
			}
		}

	}

	/**
	 * Makes a small 4x5 plus shape from two overlapping rectangles.
	 */
	private static void drawStar(Graphics graphics, int x, int y) {
		graphics.setColor(254, 134, 0);
		graphics.fillRect(x, y + 1, 4, 3);
		graphics.fillRect(x + 1, y, 2, 5);
	}

	/**
	 * Frame 2 in state 106; otherwise frame 0 for clubs 1 and 2 and frame 1 for higher clubs.
	 */
	public final void drawParMarker(Graphics graphics) {
		if (GameCanvas.stateId == 106) {
			this.parSprite.drawAnimated(graphics, 2, System.currentTimeMillis(), 26, 46, false);
		} else if (this.game.swing.clubNo < 3) {
			this.parSprite.drawAnimated(graphics, 0, System.currentTimeMillis(), 26, 46, false);
		} else {
			this.parSprite.drawAnimated(graphics, 1, System.currentTimeMillis(), 26, 46, false);
		}
	}

	/**
	 * Shows collected and total stars for the current course and hole while the star challenge is
	 * on, except in state 107.
	 */
	private void drawStarCount(Graphics graphics) {
		if (GameCanvas.stateId != 107 && Course.starChallenge) {
			SceneObject.starSprite.drawAnimated(graphics, 2, System.currentTimeMillis(), 120 - SceneObject.starSprite.measureWidth(2) / 2, 5, true);
			GameCanvas.fontSmall.drawString(graphics, new StringBuffer().append(Course.starsCollected[this.game.courseNo - 1][this.game.holeNo - 1]).append("/ ").append(Course.starsTotal[this.game.courseNo - 1][this.game.holeNo - 1]).toString(), 132, 21, 0);
		}

	}

	/**
	 * The line color uses alertActive from the previous frame, because the range check below
	 * updates it only after drawing. A quarter-ellipse arc whose box is twice the offsets then
	 * joins the ball and the aim point, with its quadrant chosen by direction.
	 */
	private void drawAimLine(Graphics graphics) {
		int aimX = this.game.course.toScreenX(this.game.course.aimX);
		int aimY = this.game.course.toScreenY(this.game.course.aimY);
		int ballScreenX = this.game.course.toScreenX(this.game.course.ballX);
		int ballScreenY = this.game.course.toScreenY(this.game.course.ballY);
		graphics.setClip(0, 0, 240, 320);
		if (!this.alertActive) {
			graphics.setColor(255, 255, 255);
		} else {
			graphics.setColor(255, 0, 0);
		}

		graphics.drawLine(ballScreenX, ballScreenY, aimX, aimY);
		// When the aim is level or straight in line with the ball, the line is redrawn in the arc
		// color.
		if (aimY == ballScreenY || aimX == ballScreenX) {
			graphics.setColor(250, 150, 150);
			graphics.drawLine(ballScreenX, ballScreenY, aimX, aimY);
		}

		graphics.setColor(250, 150, 150);
		// Example: ball (100,200), aim (140,150) gives box x 100, y 150, size 80x100 centred at
		// (140,200); the 90 to 180 degree arc runs from the aim at the top to the ball at the
		// left.
		if (aimY < ballScreenY) {
			if (aimX > ballScreenX) {
				graphics.drawArc(ballScreenX, aimY, Math.abs(aimX - ballScreenX) * 2, Math.abs(aimY - ballScreenY) * 2, 90, 90);
			}

			if (aimX < ballScreenX) {
				graphics.drawArc(aimX - (ballScreenX - aimX), aimY, Math.abs(aimX - ballScreenX) * 2, Math.abs(aimY - ballScreenY) * 2, 0, 90);
			}
		}

		if (aimY > ballScreenY) {
			if (aimX > ballScreenX) {
				graphics.drawArc(ballScreenX - (aimX - ballScreenX), ballScreenY, Math.abs(aimX - ballScreenX) * 2, Math.abs(aimY - ballScreenY) * 2, 0, 90);
			}

			if (aimX < ballScreenX) {
				graphics.drawArc(aimX, ballScreenY, Math.abs(aimX - ballScreenX) * 2, Math.abs(aimY - ballScreenY) * 2, 90, 90);
			}
		}

		// The range limit is a doubled entry of Swing.adjustedDistances plus 1, chosen by the
		// first par row value; within it the flag uses frame 5 or 7, beyond it frame 6, and the
		// alert overlay is drawn.
		int limit = Swing.adjustedDistances[(5 - this.game.parRow[0]) * 15] * 2 + 1;
		if (this.game.course.distanceScale <= limit) {
			this.alertActive = false;
			graphics.setClip(0, 0, 240, 320);
			this.terrainType = this.game.course.tileAt(this.game.course.aimX, this.game.course.aimY);
			if (this.terrainType != 5 && this.terrainType != 4 && this.terrainType != 8) {
				this.flagSprite.drawAnimated(graphics, 5, System.currentTimeMillis(), aimX, aimY, true);
			} else {
				this.flagSprite.drawAnimated(graphics, 7, System.currentTimeMillis(), aimX, aimY, true);
			}
		} else {
			this.flagSprite.drawAnimated(graphics, 6, System.currentTimeMillis(), aimX, aimY, true);
			this.alertActive = true;
			this.drawOverlay(graphics);
		}

		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Shows message string 111 in the standard panel.
	 */
	public final void drawOverlay(Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		this.drawMessage(graphics, 111);
	}

	public final void drawMessage(Graphics graphics, int stringIndex) {
		// Panel height is the wrapped text height at width 229 plus 10, with a minimum of 60.
		// Example: text 30 high gives 60; text 75 high gives 85.
		int height = GameCanvas.fontSmall.getTextHeight(GameCanvas.strings[stringIndex], 229);
		height += 10;
		if (height < 60) {
			height = 60;
		}

		GameCanvas.drawPanelBox(graphics, 3, 80, 234, height);
		GameCanvas.fontSmall.drawWrapped(graphics, GameCanvas.strings[stringIndex], 11, 86, 229, height, 0);
	}

	/**
	 * On tile 9 the message is the result against par: differences from -3 to 2 have named
	 * strings, and others append the difference to string 125, so 3 over par shows ": +3".
	 * Elsewhere it names the terrain at the target and shows the distance.
	 */
	public final void drawStatusText(Graphics graphics) {
		String message = null;
		if (this.game.course.tileAt(this.game.hole.ballX, this.game.hole.ballY) == 9) {
			String resultText;
			switch (this.game.swing.shotCount - GameCanvas.parTable[this.game.courseNo - 1][this.game.holeNo - 1]) {
				case -3:
					resultText = GameCanvas.strings[124];
					break;
				case -2:
					resultText = GameCanvas.strings[123];
					break;
				case -1:
					resultText = GameCanvas.strings[122];
					break;
				case 0:
					resultText = GameCanvas.strings[73];
					break;
				case 1:
					resultText = GameCanvas.strings[125];
					break;
				case 2:
					resultText = GameCanvas.strings[126];
					break;
				default:
					resultText = new StringBuffer().append(GameCanvas.strings[125]).append(": +").append(this.game.swing.shotCount - GameCanvas.parTable[this.game.courseNo - 1][this.game.holeNo - 1]).toString();
			}

			message = resultText;
		} else {
			GameCanvas.drawPanelBox(graphics, 3, 80, 234, 60);
			String terrainText;
			switch (this.game.course.tileAt(this.game.hole.target[0], this.game.hole.target[1])) {
				case 0:
					terrainText = GameCanvas.strings[175];
					break;
				case 1:
					terrainText = GameCanvas.strings[128];
					break;
				case 2:
					terrainText = GameCanvas.strings[174];
					break;
				case 3:
					terrainText = GameCanvas.strings[115];
					break;
				case 4:
					terrainText = GameCanvas.strings[176];
					break;
				case 5:
					terrainText = GameCanvas.strings[127];
					break;
				case 6:
					terrainText = GameCanvas.strings[173];
					break;
				case 7:
					terrainText = GameCanvas.strings[127];
					break;
				case 8:
					terrainText = GameCanvas.strings[138];
					break;
				default:
					terrainText = "";
			}

			message = terrainText;
			// The raw distance is halved before display: 100 shows as 50.
			int distance = MathUtil.distance(this.game.course.ballX, this.game.course.ballY, this.game.hole.target[0], this.game.hole.target[1]) / 2;
			GameCanvas.fontSmall.drawString(graphics, new StringBuffer().append(distance).append(" ").append(GameCanvas.strings[177]).toString(), 11, 86 + GameCanvas.fontSmall.lineHeight * 3, 0);
		}

		// A result is drawn centred in the big font, and terrain text is wrapped in the small font
		// inside the panel.
		if (this.game.course.tileAt(this.game.hole.ballX, this.game.hole.ballY) == 9) {
			GameCanvas.fontBig.drawString(graphics, message, 120, 160, 3);
		} else {
			GameCanvas.fontSmall.drawWrapped(graphics, message, 11, 86, 229, 60, 0);
		}

		// == works here because message is assigned the same array element. The hint prints once,
		// on row 4, when under par and within 8 of the hole.
		if (this.game.swing.shotCount < GameCanvas.parTable[this.game.courseNo - 1][this.game.holeNo - 1] && message == GameCanvas.strings[128] && this.hintShown && MathUtil.distance(this.game.hole.ballX, this.game.hole.ballY, this.game.course.holeX, this.game.course.holeY) < 8) {
			this.hintShown = false;
			GameCanvas.fontSmall.drawString(graphics, GameCanvas.strings[129], 11, 86 + GameCanvas.fontSmall.lineHeight * 4, 0);
		}

		// Every time the message is string 128, the hint is printed again on row 5.
		if (message == GameCanvas.strings[128]) {
			GameCanvas.fontSmall.drawString(graphics, GameCanvas.strings[129], 11, 86 + GameCanvas.fontSmall.lineHeight * 5, 0);
		}

	}

	/**
	 * Mode 0 or 1 sets its own flag, clears the other and sets flags[2]; any other mode leaves all
	 * three unchanged.
	 */
	public final void setFlag(int mode) {
		switch (mode) {
			case 0:
				this.flags[0] = true;
				this.flags[1] = false;
				break;
			case 1:
				this.flags[0] = false;
				this.flags[1] = true;
				break;
			default:
				return;
		}

		this.flags[2] = true;
	}

	private void drawMiniMap(Graphics graphics) {
		// Places the map 5 pixels from the right edge with its bottom at y 292; the clip adds a
		// 2-pixel margin for the markers and frame.
		int mapX = 240 - this.miniMapImage.getWidth() - 5;
		int mapY = 292 - this.miniMapImage.getHeight();
		graphics.setClip(mapX - 2, mapY - 2, this.miniMapImage.getWidth() + 4, this.miniMapImage.getHeight() + 4);
		graphics.drawImage(this.miniMapImage, mapX, mapY, 0);
		// world coordinates are in 16-pixel tiles
		this.ballMarkX = mapX + this.game.course.ballX / 16 * miniMapScale;
		this.ballMarkY = mapY + this.game.course.ballY / 16 * miniMapScale;
		this.holeMarkX = mapX + this.game.course.holeX / 16 * miniMapScale;
		this.holeMarkY = mapY + this.game.course.holeY / 16 * miniMapScale;
		this.aimMarkX = mapX + this.game.course.aimX / 16 * miniMapScale;
		this.aimMarkY = mapY + this.game.course.aimY / 16 * miniMapScale;
		graphics.setColor(this.alertActive ? 16711680 : 0);
		graphics.drawLine(this.ballMarkX, this.ballMarkY, this.aimMarkX, this.aimMarkY);
		graphics.setColor(16711680);
		graphics.fillRect(this.ballMarkX - 1, this.ballMarkY - 1, 2, 2);
		graphics.fillRect(this.holeMarkX - 1, this.holeMarkY - 1, 2, 2);
		graphics.fillRect(this.aimMarkX - 1, this.aimMarkY - 1, 2, 2);
		// Star objects blink, drawn on two frames out of every four, at their screenPos offset
		// inside the map.
		if (Course.starChallenge && this.game.frameNo % 4 < 2) {
			for (int i = 0; i < this.game.sceneObjects.length; ++i) {
				if (this.game.sceneObjects[i] != null && this.game.sceneObjects[i].type == 29) {
					graphics.drawImage(this.starsImage, mapX + this.game.sceneObjects[i].screenPos[0], mapY + this.game.sceneObjects[i].screenPos[1], 0);
				}
			}
		}

		// Draws a 1-pixel frame just outside the image on all four sides.
		graphics.setColor(0);
		graphics.drawLine(mapX - 1, mapY, mapX - 1, mapY + this.miniMapImage.getHeight() - 1);
		graphics.drawLine(mapX + this.miniMapImage.getWidth(), mapY, mapX + this.miniMapImage.getWidth(), mapY + this.miniMapImage.getHeight() - 1);
		graphics.drawLine(mapX, mapY - 1, mapX + this.miniMapImage.getWidth() - 1, mapY - 1);
		graphics.drawLine(mapX, mapY + this.miniMapImage.getHeight(), mapX + this.miniMapImage.getWidth() - 1, mapY + this.miniMapImage.getHeight());
		graphics.setClip(0, 0, 240, 320);
	}

	private void drawArrowHud(Graphics graphics) {
		// After 28 the next step gives 32, which is reset to 0.
		this.animPhase = (byte) (this.animPhase + 4);
		this.frameCounter = ++this.frameCounter % 10000;
		if (this.animPhase > 28) {
			this.animPhase = 0;
		}

		this.windDirection = Background.windDirection;
		if (this.windDirection != 0) {
			graphics.drawImage(this.arrowBackImage, 199, 5, 0);
		}

		graphics.setClip(0, 0, 240, 320);
		// Directions 1 to 5 use frames 4 down to 0, and 6 to 8 use frames 7 down to 5; direction 0
		// draws no arrow.
		switch (this.windDirection) {
			case 1:
				this.arrowSprite.drawAnimated(graphics, 4, System.currentTimeMillis(), 219, 27, true);
				break;
			case 2:
				this.arrowSprite.drawAnimated(graphics, 3, System.currentTimeMillis(), 219, 27, true);
				break;
			case 3:
				this.arrowSprite.drawAnimated(graphics, 2, System.currentTimeMillis(), 219, 27, true);
				break;
			case 4:
				this.arrowSprite.drawAnimated(graphics, 1, System.currentTimeMillis(), 219, 27, true);
				break;
			case 5:
				this.arrowSprite.drawAnimated(graphics, 0, System.currentTimeMillis(), 219, 27, true);
				break;
			case 6:
				this.arrowSprite.drawAnimated(graphics, 7, System.currentTimeMillis(), 219, 27, true);
				break;
			case 7:
				this.arrowSprite.drawAnimated(graphics, 6, System.currentTimeMillis(), 219, 27, true);
				break;
			case 8:
				this.arrowSprite.drawAnimated(graphics, 5, System.currentTimeMillis(), 219, 27, true);
		}

		graphics.setClip(0, 0, 240, 320);
		graphics.clipRect(0, 0, 240, 320);
		if (this.windDirection != 0) {
			// The gust value followed by string 180, drawn at x 214 with anchor 17.
			GameCanvas.fontSmall.drawString(graphics, new StringBuffer().append(this.game.background.windGust).append("  ").append(GameCanvas.strings[180]).toString(), 214, 50, 17);
		} else {
			// With no wind, 0 is shown in place of the wind gust.
			GameCanvas.fontSmall.drawString(graphics, new StringBuffer().append("0  ").append(GameCanvas.strings[180]).toString(), 214, 50, 17);
		}

	}
}
