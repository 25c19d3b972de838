/*
 * Runs a tile-based side-scrolling game. A background thread polls a shared screen state once per
 * second and builds a level when asked, while updateGame and paint run once per tick. Level data
 * (header, tile layout, enemy list) comes either from bundled resource files or from records 1 to
 * 3 of a record store, chosen by useResourceFiles. Past fixed screen margins the world scrolls
 * instead of the player: the move methods shift both tile grids, then translate enemies, diamonds
 * and the shot by the same step. loadLevel, updateGame and paint are synchronized on this
 * instance, so a reload cannot interleave with a tick or a draw.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The Runnable role serves only the loader thread started in the constructor; run does nothing but
 * load levels when GameState.screenState asks for one.
 */
public class GameLoop implements Runnable {

	// Animations
	private AnimatedSprite shot;
	/**
	 * Position entries for floor cells of code 6 the player stood on. Column and row are stored in
	 * posY and posZ, and removeOldTrail clears each cell once GameState.timeout milliseconds have
	 * passed since its timestamp.
	 */
	private Vector trail;
	/**
	 * Non-null only while the death animation plays; updateGame raises it 4 pixels per tick and
	 * decides between game over and a reload once it leaves the top of the screen.
	 */
	private AnimatedSprite deathSprite;
	/**
	 * Glyph sheet for drawText; like heartSprite, it is rebuilt only when loadLevel clears the
	 * frame cache for a new level.
	 */
	private AnimatedSprite fontSprite;
	private AnimatedSprite heartSprite;
	/**
	 * Sprites spawned when the player hits a floor cell of code -3; each one's tag first holds its
	 * spawn y and then 400 once it has peaked.
	 */
	private Vector diamonds;

	// Main components
	private Main main;
	private Player player;
	/**
	 * Holds the non-solid tiles the player stands on and collides with; blockGrid holds the codes
	 * listed in solidTiles. Both grids are shifted by the same steps when the world scrolls.
	 */
	private AnimatedTile floorGrid;
	private AnimatedTile blockGrid;
	/**
	 * MovingSprite instances created by spawnEnemy and driven each tick by updateEnemies.
	 */
	private Vector enemies;

	// Scroll and time
	private int backgroundIndex;
	/**
	 * Background offset; the move methods change it by half the world step, so a 4-pixel scroll
	 * moves the background 2 pixels.
	 */
	public static int scrollX;
	public static int scrollY;
	/**
	 * Kept in step with scrollX by the move methods.
	 */
	public static int parallaxX;
	/**
	 * Vertical position of the lower background copy, set in loadLevel and shifted by half of each
	 * vertical world step.
	 */
	public static int groundY;
	/**
	 * Level countdown loaded from header slot 12. When updateGame sees 0, it kills the player once
	 * and stores -1, which makes the next loadLevel re-read the value from the header.
	 */
	public static int timer;

	/**
	 * showMessage and messageTimer keep the next-area message on screen for 20 paint calls.
	 */
	private boolean showMessage;
	/**
	 * Counts down one per paint call while the next-area message is shown, then resets to 20.
	 */
	private int messageTimer;
	/**
	 * Index into GameState.hintStrings of the hint being shown; -1 means none. hintTimer counts
	 * paint calls down to its removal.
	 */
	private int hintIndex;

	// Hints
	private int hintTimer;

	// General settings
	private static int endMarker = 127;
	/**
	 * separator ends one layout record and endMarker ends one level's records in the layout
	 * stream, so no data byte may take either value.
	 */
	private static int separator = 126;
	/**
	 * Sizes readLevelRecords' buffer at 7 bytes: up to 6 data bytes plus the separator.
	 */
	private static int levelCount = 6;
	/**
	 * True reads /header.dat, /plan.dat and /enemy.dat from the application's resources; false
	 * reads records 1, 2 and 3 of the record store named GameState.levelNetStore.
	 */
	public static boolean useResourceFiles = true;

	/**
	 * Fields are set before the thread starts, so run sees them. The entity lists stay null until
	 * initLists runs, and that must happen before the first level is loaded, because loadLevel
	 * empties them.
	 */
	public GameLoop(Main m) {
		showMessage = false;
		messageTimer = 20;
		hintTimer = 30;
		hintIndex = -1;
		main = m;
		new Thread(this).start();
	}

	/**
	 * Polls every second, so a level load can start up to a second after screenState becomes 1.
	 * State 2 marks the load as done.
	 */
	public void run() {
		for (;;) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
			}
			if (GameState.screenState == 1) {
				// loadLevel is synchronized, so this waits until any running updateGame or paint
				// call returns.
				loadLevel();
				GameState.screenState = 2;
			}
		}
	}

	/**
	 * Also empties the frame cache, so every sprite sheet must be loaded again afterwards.
	 */
	public void initLists() {
		SpriteCache.clearFrames();
		trail = new Vector();
		diamonds = new Vector();
		enemies = new Vector();
	}

	/**
	 * Builds the tile layout into both grids, then frees the frames of tiles the level does not
	 * use. tileSet[i] starts true (droppable) for tiles 1 to 61 except the codes in tileCodes;
	 * every tile the layout places is then marked false.
	 */
	public void loadLevelLayout() {

		byte[][] matrix = null;
		DataInputStream da = null;
		boolean[] tileSet = new boolean[62];
		int counter = 0;

		// Walks tileCodes in step with i, which works only because tileCodes is ascending. For
		// example, i = 1 and 2 become true, i = 3 matches tileCodes[0] and counter moves to 4. The
		// counter is clamped at the last code, 0x3B, so tiles 60 and 61 end up true.
		for (int i = 1; i < tileSet.length; i++) {
			if (tileCodes[counter] == i) {
				tileSet[i] = false;
				counter++;
				if (counter >= tileCodes.length) {
					counter = tileCodes.length - 1;
				}
			} else {
				tileSet[i] = true;
			}
		}

		// Record 2 of the store holds the layout, in the same byte format as /plan.dat.
		if (useResourceFiles) {
			matrix = readLevelRecords("/plan.dat", null, GameState.levelNumber - 1);
		} else {
			try {
				GameState.statusText += "i";
				RecordStore rs = RecordStore.openRecordStore(GameState.levelNetStore, true);
				byte[] b = rs.getRecord(2);
				rs.closeRecordStore();
				ByteArrayInputStream bas = new ByteArrayInputStream(b);
				da = new DataInputStream(bas);
				matrix = readLevelRecords(null, da, GameState.levelNumber - 1);
				b = null;
				bas = null;
				da = null;
			} catch (RecordStoreException ex) {
			}
		}

		// A 3-byte record places one tile at (x, y); a 5-byte record passes its five bytes to
		// fillCells with the tile code last. Records of other lengths are ignored. Codes in
		// solidTiles go to blockGrid and all others to floorGrid.
		for (int i = 0; i < matrix.length; i++) {

			// Single tile
			if (matrix[i].length == 3) {
				int posX = matrix[i][0];
				int posY = matrix[i][1];
				int tile = matrix[i][2];
				if (isSolidTile((byte) tile)) {
					blockGrid.setCell(posX, posY, tile);
				} else {
					floorGrid.setCell(posX, posY, tile);
				}
				// Tile codes index tileSet directly, so a layout may use only codes 0 to 61.
				tileSet[matrix[i][2]] = false;

			} else if (matrix[i].length == 5) {
				int spacingX = matrix[i][0];
				int spacingY = matrix[i][1];
				int scale = matrix[i][2];
				int offset = matrix[i][3];
				int cellWidth = matrix[i][4];
				if (isSolidTile((byte) cellWidth)) {
					blockGrid.fillCells(spacingX, spacingY, scale, offset, cellWidth);
				} else {
					floorGrid.fillCells(spacingX, spacingY, scale, offset, cellWidth);
				}
				tileSet[matrix[i][4]] = false;
			}
		}

		// Remove unused frames
		int counter2 = SpriteCache.indexOfFrame("klocek_0");
		// Pairs tile i with frame indexOfFrame("klocek_0") + (i - 1), so the tile frames must sit
		// in that order in the cache. Entries are set to null rather than removed, so the indices
		// of later frames stay valid. Tile 1 is always kept.
		for (int i = 1; i < tileSet.length; i++) {
			if (tileSet[i] && i != 1) {
				SpriteCache.frames.setElementAt(null, counter2);
			}
			counter2++;
		}

		tileSet = null;
		matrix = null;

		// Set default tiles
		blockGrid.allocateDynamicTile(26);
		blockGrid.allocateDynamicTile(27);
		blockGrid.allocateDynamicTile(4);
		blockGrid.allocateDynamicTile(29);
		blockGrid.allocateDynamicTile(42);
		blockGrid.allocateDynamicTile(44);

		floorGrid.allocateDynamicTile(26);
		floorGrid.allocateDynamicTile(27);
		floorGrid.allocateDynamicTile(4);
		floorGrid.allocateDynamicTile(29);
		floorGrid.allocateDynamicTile(42);
		floorGrid.allocateDynamicTile(44);
	}
	
	/**
	 * Linear scan of solidTiles; a true result sends the tile to blockGrid, where updateGame
	 * treats codes 35 to 41 as pickups.
	 */
	private boolean isSolidTile(byte tile) {
		for (int i = 0; i < solidTiles.length; i++) {
			if (tile == solidTiles[i]) {
				return true;
			}
		}
		return false;	
	}

	/**
	 * Order matters: reset the entities, reload the header and shared frames if the level changed,
	 * rebuild the player and grids, place the layout and enemies, refresh an expired timer, then
	 * position the scroll and the player. Any exception ends the method without a rethrow.
	 */
	public synchronized void loadLevel() {
		try {
			System.gc();
			short[] header = null;
			GameState.gameCompleted = false;

			// levelNumber is 1-based and loadedLevel is 0-based. Retrying the same level after a
			// death keeps the frame cache and skips the header, so spawn points, colour and
			// background stay from the first load.
			if (GameState.loadedLevel != GameState.levelNumber - 1) {
				GameState.levelChanged = true;
				GameState.loadedLevel = GameState.levelNumber - 1;
			} else {
				GameState.levelChanged = false;
			}

			enemies.removeAllElements();
			trail.removeAllElements();
			diamonds.removeAllElements();
			player = null;
			floorGrid = null;
			deathSprite = null;
			blockGrid = null;

			GameState.statusText += "b";

			if (GameState.levelChanged) {
				// Clears the whole frame cache. Everything that indexes into it, such as
				// backgroundIndex, the font and the hearts, must be reloaded in this block.
				SpriteCache.frames.removeAllElements();
				// Their frames were just cleared, so these sprites are recreated below.
				fontSprite = null;
				heartSprite = null;

				String levelSprite = "tlo";
				GameState.statusText += "c";

				if (useResourceFiles) {
					header = readHeader("/header.dat", null, GameState.levelNumber - 1);
				} else {
					try {
						RecordStore rs = RecordStore.openRecordStore(GameState.levelNetStore, true);
						byte[] b = rs.getRecord(1);
						rs.closeRecordStore();
						ByteArrayInputStream bas = new ByteArrayInputStream(b);
						DataInputStream da = new DataInputStream(bas);
						header = readHeader(null, da, GameState.levelNumber - 1);
						da = null;
						b = null;
						bas = null;
					} catch (RecordStoreException ex) {
					}
				}

				// Header layout: shorts 0 to 7 are four spawn cells as column/row pairs, 8 to 10
				// the red, green and blue components, 11 the background number, and 12 the timer.
				spawnPoints[0] = new Position(header[0], header[1]);
				spawnPoints[1] = new Position(header[2], header[3]);
				spawnPoints[2] = new Position(header[4], header[5]);
				spawnPoints[3] = new Position(header[6], header[7]);
				timer = header[12];
				levelSprite += header[11];
				// Each component must be 0 to 255 for the shifts not to overlap. For example,
				// 0x12, 0x34 and 0x56 pack into 0x123456.
				backgroundColor = ((header[8] << 16) | (header[9] << 8) | header[10]);
				backgroundNumber = header[11];
				header = null;
				SpriteCache.loadSprite(levelSprite);
				backgroundIndex = SpriteCache.indexOfFrame(levelSprite);

				SpriteCache.loadTiles("font", 5, 5);
				fontSprite = new AnimatedSprite(null, 5, 5, "font");
				SpriteCache.loadTiles("serce", 9, 8);
				heartSprite = new AnimatedSprite(null, 9, 8, "serce");
				// These sheets stay in the cache across retries. The shot, death and enemy sheets
				// are loaded on demand by fireShot, killPlayer and spawnEnemy.
				SpriteCache.loadTiles("postac", 12, 18);
				SpriteCache.loadTiles("klocek", 13, 9);
				SpriteCache.loadTiles("diament", 9, 9);

				GameState.statusText += "f";
			}

			// Rebuilt on every load, including retries, so collected pickups and removed cells
			// come back and the player loses earlier power-ups.
			player = new Player(main, null, 12, 18, "postac");
			floorGrid = new AnimatedTile(100, 20, null, 13, 9, "klocek");
			blockGrid = new AnimatedTile(100, 20, null, 13, 9, "klocek");

			int arrayIndex = GameState.levelNumber - 1;

			// Must follow grid creation, because it writes into both grids and prunes their
			// frames.
			loadLevelLayout();

			// Record 3 holds the enemy list in the /enemy.dat format.
			if (useResourceFiles) {
				loadEnemies("/enemy.dat", null, arrayIndex);
			} else {
				try {
					GameState.statusText += "o";
					RecordStore rs = RecordStore.openRecordStore(GameState.levelNetStore, true);
					byte[] b = rs.getRecord(3);
					rs.closeRecordStore();

					ByteArrayInputStream bas = new ByteArrayInputStream(b);
					DataInputStream da = new DataInputStream(bas);
					loadEnemies(null, da, arrayIndex);
					da = null;
					b = null;
					bas = null;

					GameState.statusText += "p";

				} catch (RecordStoreException ex) {
				}
				GameState.statusText += "r";
			}
			// A negative timer means the countdown expired. On a retry the header is not read
			// earlier, so it is read here to restore the level's time.
			if (timer < 0) {
				if (useResourceFiles) {
					header = readHeader("/header.dat", null, GameState.levelNumber - 1);
				} else {
					try {
						RecordStore rs = RecordStore.openRecordStore(GameState.levelNetStore, true);
						byte[] b = rs.getRecord(1);
						rs.closeRecordStore();
						ByteArrayInputStream bas = new ByteArrayInputStream(b);
						DataInputStream da = new DataInputStream(bas);
						header = readHeader(null, da, GameState.levelNumber - 1);
						b = null;
						bas = null;
						da = null;
					} catch (RecordStoreException ex) {
					}
				}
				timer = header[12];
				header = null;
				GameState.statusText += "s";
			}

			// Position layout (before drawing)
			scrollX = -80;
			scrollY = 0;
			parallaxX = -80;
			// Puts the lower background copy at the grid height minus the image height minus 28;
			// for example, a 180-pixel grid and a 60-pixel image give 92.
			groundY = floorGrid.getHeight() - ((PixelBlock) SpriteCache.frames.elementAt(backgroundIndex)).height - 28;

			// -1 means no freeze; paint clears MovingSprite.paused when it sees this value.
			GameTimer.freezeCounter = -1;

			// Layout player position
			int posX = floorGrid.getPosX() + (spawnPoints[0].getPosX() * floorGrid.getTileWidth());
			// Cell to pixels: grid origin plus cell index times tile size. Subtracting the player
			// height stands the player on top of the cell. The player is placed at spawn 0 first
			// because the checkpoint loop reads the player's x through moveLeft.
			int posY = floorGrid.getPosY() + (spawnPoints[0].getPosY() * floorGrid.getTileHeight());
			player.setPosition(posX, posY - player.getHeight());

			int xLimit;

			if (GameState.checkpoint != 0) {
				xLimit = floorGrid.getPosX() + (spawnPoints[GameState.checkpoint].getPosX() * floorGrid.getTileWidth());
			
				// For a later checkpoint, scrolls the world 16 pixels at a time until that checkpoint's
				// spawn point is within 64 pixels of the left edge. If moveLeft cannot scroll,
				// xLimit never changes and this loop does not end.
				while (xLimit > 64) {
					moveLeft(16);
					xLimit = floorGrid.getPosX() + (spawnPoints[GameState.checkpoint].getPosX() * floorGrid
							.getTileWidth());
				}
			}

			// Place player at the current checkpoint's spawn point
			posX = floorGrid.getPosX() + (spawnPoints[GameState.checkpoint].getPosX() * floorGrid.getTileWidth());
			posY = floorGrid.getPosY() + (spawnPoints[GameState.checkpoint].getPosY() * floorGrid.getTileHeight());
			player.setPosition(posX, posY - player.getHeight());
			// Restarts the countdown that killPlayer stopped.
			GameState.timerStopped = false;

			// paint draws nothing while muted is set, so this re-enables drawing once the level is
			// ready.
			GameState.muted = false;
		} catch (Exception ex) {
		}
	}

	/**
	 * Moves the player left: at x <= 54 the world scrolls right by step, unless either grid
	 * refuses to move; otherwise the player itself moves left by step.
	 */
	private void moveRight(int step) {

		if (player.getPosX() <= 54) {
			if (floorGrid.moveIfInside(step, 0) && blockGrid.moveIfInside(step, 0)) {
				// Half the step gives the background parallax, which makes it move slower than the
				// tiles.
				scrollX += step / 2;
				parallaxX += step / 2;
				// Enemies, diamonds and the shot are shifted by the same step so they stay fixed
				// relative to the map.
				updateEnemies(enemies, 4, null, step, 0, step, step);
				updateDiamonds(2, null, step, 0);
				moveShot(step, 0, false);
			} else {
				player.tryMove(-step, 0);
			}
		} else {
			player.tryMove(-step, 0);
		}
	}

	/**
	 * Moves the player right: at x >= 70 the world scrolls left by step; otherwise, or when a grid
	 * refuses, the player moves right. updateGame calls it for keysDown[4] or KEY_NUM6.
	 */
	private void moveLeft(int step) {

		if (player.getPosX() >= 70) {
			if (floorGrid.moveIfInside(-step, 0) && blockGrid.moveIfInside(-step, 0)) {
				scrollX -= step / 2;
				parallaxX -= step / 2;
				updateEnemies(enemies, 4, null, -step, 0, -step, -step);
				updateDiamonds(2, null, -step, 0);
				moveShot(-step, 0, false);
			} else {
				player.tryMove(step, 0);
			}
		} else {
			player.tryMove(step, 0);
		}
	}

	/**
	 * Raises the player, used for jump rises and landing corrections. At y <= 54 the world scrolls
	 * down; otherwise the player moves up, and a blocked move ends the jump.
	 */
	private void moveDown(int step) {

		if (player.getPosY() <= 54) {
			if (floorGrid.moveIfInside(0, step) && blockGrid.moveIfInside(0, step)) {
				scrollY += step / 2;
				groundY += step / 2;
				updateEnemies(enemies, 4, null, 0, step, step, step);
				// jumpStartY is the jump origin, so it is shifted along with the world to keep jump
				// height measured from the same ground point.
				player.jumpStartY += step;
				updateDiamonds(2, null, 0, step);
				moveShot(0, step, false);
			} else {
				if (!player.tryMove(0, -step)) {
					player.jumping = false;
				}
			}
		} else {
			if (!player.tryMove(0, -step)) {
				player.jumping = false;
			}

		}
	}

	/**
	 * Lowers the player by step, used for gravity. At y >= 70 the world scrolls up; otherwise the
	 * player moves down. It does nothing while the player is hidden.
	 */
	private void moveUp(int step) {

		if (player.isVisible()) {
			if (player.getPosY() >= 70) {
				if (floorGrid.moveIfInside(0, -step) && blockGrid.moveIfInside(0, -step)) {
					scrollY -= step / 2;
					groundY -= step / 2;
					updateEnemies(enemies, 4, null, 0, -step, -step, -step);
					updateDiamonds(2, null, 0, -step);
					moveShot(0, -step, false);
				} else {
					player.tryMove(0, step);
				}
			} else {
				player.tryMove(0, step);
			}
		}
	}

	/**
	 * One game tick: expiry and death handling, input, jump arc, a series of map-collision passes
	 * that each re-query the player's contact after the previous correction, then enemy, trail,
	 * diamond and shot updates. Any exception ends the tick silently.
	 */
	public synchronized void updateGame() {
		try {
			// Storing -1 fires killPlayer only once and tells loadLevel to re-read the timer.
			if (timer == 0) {
				timer = -1;
				killPlayer();
			}

			Position p = null;
			byte action = 0;

			// While the death sprite exists the player is hidden, so input is ignored but the rest
			// of the tick still runs.
			if (deathSprite != null) {
				deathSprite.nextFrame();
				deathSprite.translate(0, -4);
				if (deathSprite.getPosY() < 0) {
					deathSprite = null;
					if (GameState.lives == 0) {

						// GameOver
						main.menu.homeScreen.navigateTo(main.menu.items);

						// Reset
						GameState.screenState = -1;
						GameState.checkpoint = 0;
						GameState.levelChanged = false;
						// Clearing loadedLevel forces levelChanged on the next load, which must
						// happen because the frame cache is emptied below.
						GameState.loadedLevel = -1;
						GameState.levelNumber = 1;
						GameState.lives = 3;
						GameTimer.freezeCounter = -1;

						main.menu.resetMenu();
						main.menu.showMenu();

						enemies.removeAllElements();
						trail.removeAllElements();
						diamonds.removeAllElements();
						player = null;
						floorGrid = null;
						blockGrid = null;
						SpriteCache.frames.removeAllElements();

					} else {
						// Asks the loader thread to rebuild the same level; the checkpoint is
						// kept, so the player restarts at that checkpoint's spawn point.
						GameState.screenState = 1;
					}
					return;
				}
			}


			// Only the first matching key acts in each tick. keysDown[4] or KEY_NUM6 moves right
			// and keysDown[3] or KEY_NUM4 moves left. KEY_NUM3 and KEY_NUM1 jump diagonally.
			if (player.isVisible()) {
				if (GameState.keysDown[4] || GameState.keysDown[Canvas.KEY_NUM6]) {
					action = 0;
					moveLeft(4);
				} else if (GameState.keysDown[3] || GameState.keysDown[Canvas.KEY_NUM4]) {
					action = 0;
					moveRight(4);
				} else if ((GameState.keysDown[1] || GameState.keysDown[Canvas.KEY_NUM2]) && !player.jumping
						&& !player.falling) {
					action = 0;
					player.startJump(action);
				} else if (GameState.keysDown[Canvas.KEY_NUM3]) {
					if (!player.jumping && !player.falling) {
						action = 0;
						player.startJump(action);
					}
					// Marks direction key 4 as held so the collision passes later in this tick,
					// which test keysDown[4], treat the diagonal jump as a right move.
					GameState.keysDown[4] = true;
					moveLeft(4);
				} else if (GameState.keysDown[Canvas.KEY_NUM1]) {
					if (!player.jumping && !player.falling) {
						action = 0;
						player.startJump(action);
					}
					GameState.keysDown[3] = true;
					moveRight(4);
				} else if (GameState.keysDown[Canvas.KEY_NUM5]) {
					// Only one shot exists at a time, and only after pickup 35 has set canShoot.
					if (player.canShoot && shot == null) {
						fireShot(player.getOrientation());
						GameState.playSound(10);
					}
				} else if (GameState.keysDown[Canvas.KEY_NUM0] && GameState.debugMode) {
					// Ends the level at once, in debug mode only, the same way an exit tile does.
					GameState.screenState = 4;
					GameTimer.freezeCounter = -1;
				}

			}

			player.handleInput(action);

			// Jump arc: fast (6 pixels) for the first 24 pixels above jumpStartY, then 2 pixels per
			// tick. It stops when the rise equals jumpHeight, which a power-up raises to 42.
			if (player.jumping) {
				if (player.getPosY() >= player.jumpStartY - 24) {
					moveDown(6);
				} else if (player.getPosY() > player.jumpStartY - 32) {
					moveDown(2);
				} else if (player.getPosY() == player.jumpStartY - player.jumpHeight) {
					player.jumping = false;
				} else {
					moveDown(2);
				}
			}

			// Codes from collideWithMap's z: -6 is removed for 5 points, -5 and -4 kill unless
			// fireProof or hoverOn is set, and 35 to 41 are pickups removed from the grid.
			p = player.collideWithMap(blockGrid, false);
			switch (p.getPosZ()) {

			case (-6):
				GameState.playSound(1);
				blockGrid.setCell(p.getPosX(), p.getPosY(), 0);
				GameState.addScore(5);
				break;
			case (-5):
				if (!player.fireProof) {
					killPlayer();
					return;
				}
				break;
			case (-4):
				if (!player.hoverOn) {
					killPlayer();
					return;
				}
				break;
			case (35):
				player.canShoot = true;
				hintIndex = 0;
				blockGrid.setCell(p.getPosX(), p.getPosY(), 0);
				GameState.playSound(2);
				break;
			case (36):
				// time
				timer += 60;
				hintIndex = 2;
				blockGrid.setCell(p.getPosX(), p.getPosY(), 0);
				GameState.playSound(2);
				break;
			case (37):
				// kill
				updateEnemies(enemies, 7, null, 0, 0, 0, 0);
				hintIndex = 3;
				blockGrid.setCell(p.getPosX(), p.getPosY(), 0);
				GameState.playSound(2);
				GameState.vibrate(1000);
				break;
			case (38):
				player.fireProof = true;
				hintIndex = 1;
				blockGrid.setCell(p.getPosX(), p.getPosY(), 0);
				GameState.playSound(2);
				break;
			case (39):
				hintIndex = 8;
				blockGrid.setCell(p.getPosX(), p.getPosY(), 0);
				GameState.playSound(2);
				break;
			case (40):
				// pause
				hintIndex = 4;
				// paint shows freezeCounter while it is 0 or more and clears paused once it is -1.
				GameTimer.freezeCounter = 15;
				MovingSprite.paused = true;
				blockGrid.setCell(p.getPosX(), p.getPosY(), 0);
				GameState.playSound(2);
				break;
			case (41):
				player.jumpHeight = 42;
				hintIndex = 5;
				blockGrid.setCell(p.getPosX(), p.getPosY(), 0);
				GameState.playSound(2);
				break;
			default:
				break;
			}

			// Crossing the column threshold of the current checkpoint advances to the next one and
			// shows the "next area" message.
			if (player.getTileColumn(floorGrid) > GameState.progressSteps[GameState.checkpoint]) {
				GameState.checkpoint++;
				showMessage = true;
			}

			// Floor tiles 54, 55, 60 and 61 end the level through screenState 4; the
			// game-completed flag is set by 60 and 61.
			p = player.collideWithMap(floorGrid, false);
			// These floor tiles end the level, and 60/61 also end the game.
			if (p.getPosZ() == 54 || p.getPosZ() == 55 || p.getPosZ() == 60 || p.getPosZ() == 61) {
				if (p.getPosZ() == 60 || p.getPosZ() == 61) {
					GameState.gameCompleted = true;
				}
				GameState.screenState = 4;
				GameTimer.freezeCounter = -1;
			}

			// Side push when the cell lies left of the player: the overlap is tx + tileWidth -
			// playerX. For example, tx 40, width 13 and player x 50 give 3, pushed right with
			// moveLeft(3). While jumping left, a cell whose bottom is at or above the player's top
			// ends the jump instead.
			if (p.getPosZ() != 0) {
				int tx = floorGrid.getPosX() + (p.getPosX() * floorGrid.getTileWidth());
				int ty = floorGrid.getPosY() + (p.getPosY() * floorGrid.getTileHeight());

				if (tx < player.getPosX()) {
					if (!player.jumping) {
						moveLeft(tx + floorGrid.getTileWidth() - player.getPosX());
					} else if (player.jumping && (GameState.keysDown[3] || GameState.keysDown[Canvas.KEY_NUM4])) {
						if ((ty + floorGrid.getTileHeight()) > player.getPosY()) {
							moveLeft(tx + floorGrid.getTileWidth() - player.getPosX());
						} else {
							player.jumping = false;
						}
					}
				}
			}

			p = player.collideWithMap(floorGrid, false);
			if (p.getPosZ() != 0) {
				int tx = floorGrid.getPosX() + (p.getPosX() * floorGrid.getTileWidth());
				int ty = floorGrid.getPosY() + (p.getPosY() * floorGrid.getTileHeight());

				// Mirror case for a cell to the right: the overlap playerRight - tx is pushed back
				// left through moveRight.
				if (tx > player.getPosX()) {
					if (!player.jumping) {
						moveRight((player.getPosX() + player.getWidth()) - tx);
					} else if (player.jumping && (GameState.keysDown[4] || GameState.keysDown[Canvas.KEY_NUM6])) {
						moveRight((player.getPosX() + player.getWidth()) - tx);
					}
				}
			}

			// Gravity: 6 pixels per tick whenever no jump is rising. falling stays set until a
			// floor correction below clears it.
			if (!player.jumping) {
				moveUp(6);
				player.falling = true;
			}

			// Unlike the first pass, a pickup here returns at once, so this tick's later passes
			// and the enemy, trail, diamond and shot updates are skipped.
			p = player.collideWithMap(blockGrid, false);
			if (p.getPosZ() != 0) {
				switch (p.getPosZ()) {

				case (-6):
					GameState.playSound(1);
					blockGrid.setCell(p.getPosX(), p.getPosY(), 0);
					GameState.addScore(5);
					break;
				case (-5):
					if (!player.fireProof) {
						killPlayer();
						return;
					}
					break;
				case (-4):
					if (!player.hoverOn) {
						killPlayer();
						return;
					}
					break;
				case (35):
					player.canShoot = true;
					hintIndex = 0;
					blockGrid.setCell(p.getPosX(), p.getPosY(), 0);
					GameState.playSound(2);
					return;
				case (36):
					// time
					timer += 60;
					hintIndex = 2;
					blockGrid.setCell(p.getPosX(), p.getPosY(), 0);
					GameState.playSound(2);
					return;
				case (37):
					// kill
					updateEnemies(enemies, 7, null, 0, 0, 0, 0);
					hintIndex = 3;
					blockGrid.setCell(p.getPosX(), p.getPosY(), 0);
					GameState.playSound(2);
					GameState.vibrate(1000);
					return;
				case (38):
					hintIndex = 1;
					player.fireProof = true;
					blockGrid.setCell(p.getPosX(), p.getPosY(), 0);
					GameState.playSound(2);
					return;
				case (39):
					hintIndex = 8;
					blockGrid.setCell(p.getPosX(), p.getPosY(), 0);
					GameState.playSound(2);
					return;
				case (40):
					// pause
					hintIndex = 4;
					GameTimer.freezeCounter = 15;
					MovingSprite.paused = true;
					blockGrid.setCell(p.getPosX(), p.getPosY(), 0);
					GameState.playSound(2);
					return;
				case (41):
					player.jumpHeight = 42;
					hintIndex = 5;
					blockGrid.setCell(p.getPosX(), p.getPosY(), 0);
					GameState.playSound(2);
					return;
				default:
					break;
				}
			}

			// Landing: if the player's bottom is at most 6 pixels (one gravity step) into the cell
			// top, the player is lifted by that amount. For example, bottom 100 and ty 96 give
			// moveDown(4).
			p = player.collideWithMap(floorGrid, false);
			if (p.getPosZ() != 0) {
				if (player.getPosY() >= GameState.screenHeight && Player.alive)
					killPlayer();
				int tx = floorGrid.getPosX() + (p.getPosX() * floorGrid.getTileWidth());
				int ty = floorGrid.getPosY() + (p.getPosY() * floorGrid.getTileHeight());

				if (player.getBottom() - ty <= 6) {
					moveDown(player.getBottom() - ty);
					player.falling = false;
				}
				// Cells of code 6 stood on outside a jump are remembered, and removeOldTrail
				// clears them after the timeout.
				if (p.getPosZ() == 6) {
					if (!player.jumping) {
						addTrailPoint(new Position(System.currentTimeMillis(), floorGrid.frame, p.getPosX(), p
								.getPosY()));
					}
				}
			}

			// Ceiling hit: a cell top at or above the player's top ends the jump and drops the
			// player to the cell's bottom edge.
			p = player.collideWithMap(floorGrid, false);
			if (p.getPosZ() != 0) {
				int tx = floorGrid.getPosX() + (p.getPosX() * floorGrid.getTileWidth());
				int ty = floorGrid.getPosY() + (p.getPosY() * floorGrid.getTileHeight());

				if (ty <= player.getPosY()) {
					player.jumping = false;
					player.falling = true;
					player.translate(0, ty + floorGrid.getTileHeight() - player.getPosY());
				}

				// These codes become code + 1. The next test clears the +1 codes, so such a cell
				// takes two contacts to remove, each worth 5 points. Both tests read the old z, so
				// one contact changes a cell once.
				if (p.getPosZ() == 2 || p.getPosZ() == 16 || p.getPosZ() == 18 || p.getPosZ() == 20 || p.getPosZ() == 22
						|| p.getPosZ() == 56 || p.getPosZ() == 58) {
					floorGrid.setCell(p.getPosX(), p.getPosY(), p.getPosZ() + 1);
					GameState.playSound(8);
					GameState.addScore(5);
				}
				if (p.getPosZ() == 3 || p.getPosZ() == 17 || p.getPosZ() == 19 || p.getPosZ() == 21 || p.getPosZ() == 23
						|| p.getPosZ() == 57 || p.getPosZ() == 59) {
					floorGrid.setCell(p.getPosX(), p.getPosY(), 0);
					GameState.playSound(8);
					GameState.addScore(5);
				}
				// Code -3 turns into 4 and releases a diamond 2 pixels in from the cell's left
				// edge, worth 15 points.
				if (p.getPosZ() == -3) {
					floorGrid.setCell(p.getPosX(), p.getPosY(), 4);
					GameState.playSound(1);
					AnimatedSprite diamond = new AnimatedSprite(null, 9, 9, "diament");
					diamond.setPosition(tx + 2, ty);
					diamond.tag = ty;
					diamonds.addElement(diamond);
					GameState.addScore(15);
				}
			}

			// Repeats the right-side push after the vertical corrections have moved the player.
			p = player.collideWithMap(floorGrid, false);
			if (p.getPosZ() != 0) {
				int tx = floorGrid.getPosX() + (p.getPosX() * floorGrid.getTileWidth());
				int ty = floorGrid.getPosY() + (p.getPosY() * floorGrid.getTileHeight());

				if (tx > player.getPosX()) {
					if (!player.jumping) {
						moveRight((player.getPosX() + player.getWidth()) - tx);
					} else if (player.jumping && (GameState.keysDown[4] || GameState.keysDown[Canvas.KEY_NUM6])) {
						moveRight((player.getPosX() + player.getWidth()) - tx);
					}
				}
			}

			player.handleInput(2);
			floorGrid.animate(1);
			blockGrid.animate(1);
			p = null;

			// Times the entity updates below into GameState.spriteMillis.
			long t = System.currentTimeMillis();

			// Order: enemy bounds, player contact, trail expiry, diamond motion, shot hits, enemy
			// gravity, then shot removal.
			updateEnemies(enemies, 0, null, 0, 0, 0, 0);
			updateEnemies(enemies, 2, null, 0, 0, 0, 0);
			removeOldTrail();
			updateDiamonds(0, null, 0, 0);
			updateEnemies(enemies, 6, null, 0, 0, 0, 0);
			updateEnemies(enemies, 5, null, 0, 0, 0, 0);
			updateShot();

			GameState.spriteMillis = System.currentTimeMillis() - t;
		} catch (Exception ex) {
		}
	}

	/**
	 * Compares only with the last entry, so returning to an earlier tile adds it again.
	 */
	private void addTrailPoint(Position p) {
		if (trail.isEmpty()) {
			trail.addElement(p);
		} else {
			Position nxt = (Position) trail.lastElement();
			// A point is added only when a grid coordinate differs from the previous one, so
			// standing on one tile leaves a single entry.
			if (p.getPosY() != nxt.getPosY() || p.getPosZ() != nxt.getPosZ()) {
				trail.addElement(p);
			}
		}
	}

	/**
	 * After a removal, i steps back and the count is re-read, so the element that slid into slot i
	 * is still checked.
	 */
	private void removeOldTrail() {
		if (trail.size() == 0)
			return;
		int itemCount = trail.size();

		for (int i = 0; i < itemCount; i++) {
			Position nxt = (Position) trail.elementAt(i);
			if (System.currentTimeMillis() - nxt.getTimestamp() >= GameState.timeout) {
				floorGrid.setCell(nxt.getPosY(), nxt.getPosZ(), 0);
				if (trail.removeElement(nxt)) {
					itemCount = trail.size();
					i--;
				}
			}
		}
	}

	/**
	 * type 0 moves, 1 paints and 2 scrolls the diamonds. A diamond rises 7 pixels per tick until
	 * it is 18 above its spawn, then setting tag to 400 makes the test true for any on-screen y,
	 * so it falls 7 per tick until removed below the screen. For example, spawn y 100 gives 93,
	 * 86, 79, then a fall.
	 */
	private void updateDiamonds(int type, Graphics g, int x, int y) {
		if (diamonds.size() == 0)
			return;
		int itemCount = diamonds.size();
		for (int i = 0; i < itemCount; i++) {
			AnimatedSprite nxt = (AnimatedSprite) diamonds.elementAt(i);
			switch (type) {
			case 0:
				if (nxt.getPosY() <= nxt.tag - 18) {
					nxt.translate(0, 7);
					nxt.tag = 400;
				} else
					nxt.translate(0, -7);
				if (nxt.getPosY() >= GameState.screenHeight) {
					if (diamonds.removeElement(nxt)) {
						itemCount = diamonds.size();
						i--;
					}
				}
				break;
			case 1:
				if (g != null)
					nxt.paint(g);
				break;
			case 2:
				nxt.translate(x, y);
				break;
			}
		}
	}

	/**
	 * Starts at the player's leading edge, 9 pixels below the top: the right edge for orientation
	 * 0 and the left edge for orientation 2. tag counts paint calls since firing.
	 */
	private void fireShot(int orientation) {
		SpriteCache.loadTiles("pocisk", 8, 4);
		shot = new AnimatedSprite(null, 8, 4, "pocisk");
		shot.tag = 1;
		shot.setOrientation(orientation);
		if (orientation == 0) {
			shot.setPosition(player.getPosX() + player.getWidth(), player.getPosY() + 9);
		} else if (orientation == 2) {
			shot.setPosition(player.getPosX(), player.getPosY() + 9);
		}
	}

	/**
	 * Removes the shot when it touches a floor cell or after it has moved 9 times in paint (tag 1
	 * to 10), that is, 72 pixels at 8 per paint.
	 */
	private void updateShot() {
		if (shot != null) {
			Position p = shot.collideWithMap(floorGrid, false);
			if (p.getPosZ() != 0) {
				shot = null;
			}
			// Remove shot if not hit after a given time
			if (shot != null && shot.tag == 10) {
				shot = null;
			}
		}
	}

	/**
	 * moveX marks paint's own travel: it counts the lifetime and reverses x for a left-facing
	 * shot. Scroll offsets pass false, so they apply unchanged in either direction.
	 */
	private void moveShot(int x, int y, boolean moveX) {
		try {
			if (shot != null) {
				if (moveX) {
					shot.tag++;
				}
				if (shot.getOrientation() == 0) {
					shot.translate(x, y);
				} else if (shot.getOrientation() == 2) {
					if (moveX)
						x = -x;
					shot.translate(x, y);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Draws back to front: fill, background, both grids, shot, enemies, death sprite, player,
	 * diamonds, then the overlays. Shot travel happens here, so shot speed follows the paint rate.
	 */
	public synchronized void paint(Graphics g) {
		try {

			if (GameState.muted) {
				return;
			}

			g.setColor(backgroundColor);
			g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);

			drawBackground(g);

			floorGrid.draw(g);
			blockGrid.draw(g);

			if (shot != null) {
				try {
					shot.paint(g);
					moveShot(8, 0, true);
				} catch (Exception ex) {
				}
			}

			updateEnemies(enemies, 3, g, 0, 0, 0, 0);

			if (deathSprite != null)
				deathSprite.paint(g);

			player.paint(g);

			updateDiamonds(1, g, 0, 0);

			drawText(g, String.valueOf(GameState.score), 0x8BB4F8, 0x0F29BB, 10, 5);

			// At 5 or less, or once expired, hint 6 is shown; an expired timer is displayed as 0.
			if (timer > 0) {
				drawText(g, String.valueOf(timer), 0x8BB4F8, 0x0F29BB, 110, 5);
				if (timer <= 5) {
					drawText(g, GameState.hintStrings[6], 0x8BB4F8, 0x0F29BB, 30, 60);
				}
			} else {
				drawText(g, GameState.hintStrings[6], 0x8BB4F8, 0x0F29BB, 30, 60);
				drawText(g, String.valueOf(0), 0x8BB4F8, 0x0F29BB, 110, 5);
			}

			drawHearts(g);

			// Draw "next area" message if necessary
			if (showMessage) {
				messageTimer--;
				drawText(g, GameState.hintStrings[7], 0xFFFFFF, 0, 30, 60);
				if (messageTimer == 0) {
					showMessage = false;
					messageTimer = 20;
				}
			}

			// Draw timer when requested / else unpause
			if (GameTimer.freezeCounter >= 0) {
				drawText(g, String.valueOf(GameTimer.freezeCounter), 0xFFFFFF, 0, 60, 60);
			} else if (GameTimer.freezeCounter == -1) {
				// Only exactly -1 releases the pause; other negative values leave it as it is.
				MovingSprite.paused = false;

			}

			// Draw hint when requested
			if (hintIndex != -1) {
				// hintTimer is not reset when a new hint replaces one still showing, so the new
				// hint gets the remaining count; the first hint gets 30 calls and later ones 20.
				hintTimer--;
				drawText(g, GameState.hintStrings[hintIndex], 0xFFFFFF, 0, 4, 60);
				if (hintTimer == 0) {
					hintIndex = -1;
					hintTimer = 20;
				}
			}

			// Draw update and paint times
			if (GameState.debugMode) {
				drawText(g, String.valueOf(GameState.updateMillis), 0xFFFFFF, 0, 60, 60);
				drawText(g, String.valueOf(GameState.paintMillis), 0xFFFFFF, 0, 60, 80);
			}

		} catch (Exception ex) {
		}
	}

	public void drawBackground(Graphics g) {
		// Java's % keeps the sign of scrollX, so a negative scroll gives an offset in (-width, 0],
		// and a second copy at offset + width fills the right side. For example, width 128 and
		// scrollX -80 draw copies at -80 and 48.
		int tilePosX = scrollX % ((PixelBlock) SpriteCache.frames.elementAt(backgroundIndex)).width;
		// Backgrounds 1 and 3 draw a copy at scrollY plus a vertically flipped copy at groundY;
		// the others draw one unflipped copy at groundY.
		if (backgroundNumber == 1 || backgroundNumber == 3) {
			((PixelBlock) SpriteCache.frames.elementAt(backgroundIndex)).draw(g, tilePosX, scrollY, 0);
			((PixelBlock) SpriteCache.frames.elementAt(backgroundIndex)).draw(g, tilePosX, groundY, DirectGraphics.FLIP_VERTICAL);
			if (tilePosX < 0) {
				((PixelBlock) SpriteCache.frames.elementAt(backgroundIndex)).draw(g, tilePosX
						+ ((PixelBlock) SpriteCache.frames.elementAt(backgroundIndex)).width, scrollY, 0);
				((PixelBlock) SpriteCache.frames.elementAt(backgroundIndex)).draw(g, tilePosX
						+ ((PixelBlock) SpriteCache.frames.elementAt(backgroundIndex)).width, groundY, DirectGraphics.FLIP_VERTICAL);
			}
		} else {
			((PixelBlock) SpriteCache.frames.elementAt(backgroundIndex)).draw(g, tilePosX, groundY, 0);
			if (tilePosX < 0) {
				((PixelBlock) SpriteCache.frames.elementAt(backgroundIndex)).draw(g, tilePosX
						+ ((PixelBlock) SpriteCache.frames.elementAt(backgroundIndex)).width, groundY, 0);
			}
		}

	}

	public int getWorldNumber() {
		// Parses the digits after the first three characters of the background frame's name;
		// loadLevel builds that name as "tlo" followed by header slot 11.
		return Integer.parseInt(((PixelBlock) SpriteCache.frames.elementAt(backgroundIndex)).getName().substring(3));
	}

	private void drawHearts(Graphics g) {
		// The cases fall through: 3 lives draw hearts at x 72, 61 and 50, 2 lives at 61 and 50, 1
		// life at 50, and other values draw none.
		switch (GameState.lives) {
		case (3):
			heartSprite.setPosition(72, 3);
			heartSprite.paint(g);
		case (2):
			heartSprite.setPosition(61, 3);
			heartSprite.paint(g);
		case (1):
			heartSprite.setPosition(50, 3);
			heartSprite.paint(g);
			break;
		default:
			break;
		}
	}

	/**
	 * The box is 5 pixels per character plus 4 wide, 9 tall, and starts 3 pixels up and left of
	 * (posX, posY). Characters outside the font are skipped without advancing x, but the box still
	 * counts them.
	 */
	private void drawText(Graphics g, String s, int background, int stroke, int posX, int posY) {
		int x = posX;
		int len = s.length() * 5;

		g.setColor(background);
		g.fillRoundRect(x - 3, posY - 3, len + 4, 9, 2, 2);
		g.setColor(stroke);
		g.drawRoundRect(x - 3, posY - 3, len + 4, 9, 2, 2);
		for (int c = 0; c < s.length(); c++) {
			int nx = s.charAt(c);
			// Lowercase letters are folded to uppercase, then 32 is subtracted so space is frame
			// 0. For example, 'a' (97) becomes 65 and then frame 33; only ' ' to 'Z' (frames 0 to
			// 58) are drawn.
			if (nx >= 97 && nx <= 122) {
				nx -= 32;
			}
			nx -= 32;
			if (nx >= 0 && nx <= 58) {
				fontSprite.setPosition(x, posY);
				fontSprite.setFrameIndex(nx);
				fontSprite.paint(g);
				x += 5;
			}
		}
	}

	/**
	 * Starts the death sequence that updateGame finishes. Clearing Player.alive stops enemy bounds
	 * pass 1 and the below-screen kill check. Lives drop before the test, so losing the last life
	 * plays sound 5 and leads to game over.
	 */
	private void killPlayer() {
		player.setVisible(false);
		GameState.vibrate(800);
		Player.alive = false;
		SpriteCache.loadTiles("zgon", 29, 19);
		deathSprite = new AnimatedSprite(null, 29, 19, "zgon");
		deathSprite.setPosition(player.getPosX(), player.getPosY());
		GameState.lives--;
		GameState.timerStopped = true;
		if (GameState.lives == 0) {
			GameState.playSound(5);
		} else {
			GameState.playSound(3);
		}
	}

	/**
	 * type selects the pass: 0/1 bounds, 2 player contact, 3 paint, 4 scroll by (x,y,sx,sy), 5
	 * gravity, 6 shot hits, 7 defeat all enemies of the killable types.
	 */
	private void updateEnemies(Vector lst, int type, Graphics g, int x, int y, int sx, int sy) {
		// The count is read once, because no pass removes enemies from the list.
		int itemCount = lst.size();
		for (int i = 0; i < itemCount; i++) {
			MovingSprite nxt = (MovingSprite) lst.elementAt(i);
			switch (type) {
			case 0:
				nxt.updateBounds(0);
				break;
			case 1:
				if (Player.alive) {
					nxt.updateBounds(1);
				}
				break;
			case 2:
				// A collision touching an enemy of type 1, 4, 5 or 6 while falling defeats
				// it and bounces the player. Any other contact kills the player. A pause or slow
				// effect prevents this.
				if (nxt.isActive()) {
					if (MovingSprite.paused) {
					} else if (player.slowOn) {
					} else {
						if (player.collidesWith(nxt, false)) {
							if (player.falling) {
								if (nxt.creatureType == 1 || nxt.creatureType == 4 || nxt.creatureType == 5
										|| nxt.creatureType == 6) {
									nxt.setActive(false);
									// The bounce reuses startJump with -4.
									player.startJump(-4);
									GameState.playSound(9);
									GameState.addScore(20);
								} else {
									player.setVisible(false);
									killPlayer();
									break;
								}
							} else {
								player.setVisible(false);
								killPlayer();
							}
						}
					}
				}
				break;
			case 3:
				nxt.paintIfVisible(g);
				break;
			case 4:
				nxt.scrollBy(x, y, sx, sy);
				break;
			case 5:
				// Gravity skips creature types 0 and 3. After the 6-pixel step, an overlap of at
				// most 6 pixels with a floor cell is undone by moving the enemy up.
				if (nxt.creatureType == 1 || nxt.creatureType == 2 || nxt.creatureType == 4 || nxt.creatureType == 5
						|| nxt.creatureType == 6) {
					if (nxt.isVisible()) {
						nxt.collideWithMap(floorGrid, false);
						nxt.moveDown(6);

						Position p2 = nxt.collideWithMap(floorGrid, false);
						if (p2.getPosZ() != 0) {
							int tx = floorGrid.getPosX() + (p2.getPosX() * floorGrid.getTileWidth());
							int ty = floorGrid.getPosY() + (p2.getPosY() * floorGrid.getTileHeight());
							if (nxt.getBottom() - ty <= 6) {
								nxt.translate(0, -(nxt.getBottom() - ty));
							}
						}
					}
				}
				break;
			case 6:
				try {
					if (shot != null && nxt.isActive()) {
						if (MovingSprite.paused) {
						} else {
							if (shot.collidesWith(nxt, false)) {
								// Creature types 1, 4, 5 and 6 are defeated for 20 points; any
								// other type absorbs the shot unharmed.
								if (nxt.creatureType == 1 || nxt.creatureType == 4 || nxt.creatureType == 5
										|| nxt.creatureType == 6) {
									nxt.setActive(false);
									shot = null;
									GameState.playSound(9);
									GameState.addScore(20);
								} else {
									shot = null;
								}
							}
						}
					}
				} catch (Exception ex) {
				}
				break;
			case 7:
				if (nxt.isActive()) {
					if (nxt.isVisible()) {
						if (nxt.creatureType == 1 || nxt.creatureType == 4 || nxt.creatureType == 5 || nxt.creatureType == 6) {
							nxt.setActive(false);
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * The stream is big-endian shorts: each level's enemies come as triples ending with -1. The
	 * first idx lists are skipped, then each triple is passed to spawnEnemy; a trailing incomplete
	 * triple is dropped. An IOException returns and keeps the enemies already spawned.
	 */
	private void loadEnemies(String streamPath, DataInputStream stream, int idx) {
		// && binds tighter than ||, so this rejects the case of no path and no stream, or a
		// negative index.
		if (streamPath == null && stream == null || idx < 0) {
			throw new IllegalArgumentException("Load enemy");
		}
		if (stream == null) {
			stream = new DataInputStream(getClass().getResourceAsStream(streamPath));
		}
		try {
			int i = 0;
			short arrNum = 0;
			short itm[] = new short[3];

			for (i = 0; i < idx; i++)
				while ((arrNum = stream.readShort()) != -1)
					;

			i = 0;
			while ((arrNum = stream.readShort()) != -1) {
				itm[i++] = arrNum;
				if (i == 3) {
					spawnEnemy(itm[0], itm[1], itm[2]);
					i = 0;
				}
			}
			stream.close();
		} catch (IOException ex) {
			return;
		}
	}

	private void spawnEnemy(short t1, short t2, short t3) {
		MovingSprite enemy = null;
		int typeMask = 0x7800;
		int coordinateMask = 0x7FF;
		int speedMask = 0x7000;
		int startMask = 0xFFF;
		// t1 packs the enemy type in bits 11-14 and the fixed coordinate in bits 0-10; t2 packs
		// the speed in bits 12-14 and the range start in bits 0-11. Example: t1 = 0x1832 gives
		// type 3 and coordinate 0x32 = 50.
		short eType = (short) ((t1 & typeMask) >> 11);
		short top = (short) (t1 & coordinateMask);
		short speed = (short) ((t2 & speedMask) >> 12);
		short pos = (short) (t2 & startMask);
		short bot = t3;
		int xPos = 0;
		int yPos = 0;
		boolean hor = true;

		yPos = top;

		// Enemies start at the middle of their range. For example, t2 = 0x2064 gives speed 2 and
		// start 100, so with t3 = 200 the position is 100 + (200 - 100) / 2 = 150. For type 3 the
		// range is vertical, so the fixed coordinate becomes x and the midpoint y.
		xPos = (short) (pos + (bot - pos) / 2);

		if (eType == 3) {
			hor = false;
			xPos = top;
			yPos = (short) (pos + (bot - pos) / 2);
		}

		// The type comes from 4 bits, so it ranges over 0 to 15 and indexes the GameState name and
		// size tables directly.
		SpriteCache.loadTiles(GameState.creatureNames[eType], GameState.tileSizes[eType][0],
				GameState.tileSizes[eType][1]);
		enemy = new MovingSprite(null, GameState.tileSizes[eType][0], GameState.tileSizes[eType][1], pos, bot, hor,
				GameState.creatureNames[eType], eType, speed);
		enemy.setPosition(xPos, yPos);
		enemies.addElement(enemy);
	}

	/**
	 * Per level, the stream holds one unsigned count byte, then records of bytes each ended by
	 * separator (126), then endMarker (127). Earlier levels are skipped by scanning for 127, so no
	 * data byte, including the count, may be 127.
	 */
	private byte[][] readLevelRecords(String streamPath, DataInputStream stream, int idx) {
		byte num;
		int itemCount = -1;

		if (streamPath == null && stream == null || idx < 0) {
			throw new IllegalArgumentException("read level");
		}
		if (stream == null) {
			stream = new DataInputStream(getClass().getResourceAsStream(streamPath));
		}
		if (stream == null)
			return null;

		try {
			int i = 0;
			int j = 0;
			byte records[][] = null;
			byte itm[] = new byte[levelCount + 1];

			for (i = 0; i < idx; i++)
				while ((num = stream.readByte()) != endMarker)
					;

			itemCount = stream.readUnsignedByte();
			i = 0;
			j = 0;
			// The count must equal the number of records: more would overrun this array, and fewer
			// leave null entries.
			records = new byte[itemCount][];

			while ((num = stream.readByte()) != endMarker) {
				itm[j] = num;

				// The separator sits at itm[j], so copying j bytes excludes it. For example, 5, 3,
				// 30, 126 yields {5, 3, 30}. Setting j to -1 makes the increment below restart at
				// 0.
				if (itm[j] == separator) {
					byte itm2[] = new byte[j];
					for (int k = 0; k < itm2.length; k++) {
						itm2[k] = itm[k];
					}
					records[i++] = itm2;
					j = -1;
				}
				j++;
			}
			stream.close();

			return records;
		} catch (IOException ex) {
			return null;
		}
	}

	/**
	 * Each level's header is exactly 13 shorts, so level idx starts after idx * 13 shorts; for
	 * example, idx 2 skips 26 shorts (52 bytes).
	 */
	private short[] readHeader(String streamPath, DataInputStream stream, int idx) {
		short arrNum = 0;
		if (streamPath == null && stream == null || idx < 0) {
			throw new IllegalArgumentException();
		}

		if (stream == null) {
			stream = new DataInputStream(getClass().getResourceAsStream(streamPath));
		}
		if (stream == null)
			return null;

		try {
			short header[] = null;
			int i, j = 0;
			i = 0;
			j = 0;
			header = new short[13];

			for (j = 0; j < idx * 13; j++)
				arrNum = stream.readShort();

			while (i < 13) {
				header[i] = stream.readShort();
				i++;
			}
			stream.close();

			return header;
		} catch (IOException ex) {
			return null;
		}
	}

	private final int kindEmpty = 0x0000;
	private final int kindBlock = 0x0001;
	private final int kindSpike = 0x0002;
	private final int kindLadder = 0x0003;
	private final int kindCoin = 0x0004;
	private final int kindDoor = 0x0005;
	private final int kindEnemy = 0x0006;
	private final int kindExit = 0x0007;

	/**
	 * Packed 0xRRGGBB built from header slots 8 to 10; it fills the screen before the background
	 * is drawn.
	 */
	private int backgroundColor = 0;
	/**
	 * Header slot 11; the values 1 and 3 select the two-copy, mirrored background in
	 * drawBackground.
	 */
	private int backgroundNumber = 0;

	/**
	 * Codes placed in blockGrid rather than floorGrid. Codes 35 to 41 are the pickups handled in
	 * updateGame, and the other five are also registered by allocateDynamicTile.
	 */
	private byte[] solidTiles = { 26, 27, 29, 42, 44, 35, 36, 37, 38, 39, 40, 41 };

	/**
	 * Must stay in ascending order for the walk in loadLevelLayout; these tiles' frames are kept
	 * even when a level does not place them.
	 */
	private byte[] tileCodes = {
			(byte) 0x03, (byte) (0x04),
			(byte) 0x11, (byte) (0x13), (byte) 0x15, (byte) (0x17),
			(byte) 0x1A, (byte) (0x1B), (byte) 0x1C, (byte) (0x1D), (byte) 0x1E, (byte) (0x1F), (byte) 0x20,
			(byte) (0x21),
			(byte) 0x22,
			(byte) 0x2A, (byte) (0x2B), (byte) 0x2C, (byte) (0x2D), (byte) 0x2E, (byte) 0x35,
			(byte) (0x36), (byte) 0x37, (byte) (0x39), (byte) 0x3B };

	/**
	 * Four spawn cells (column, row) from header slots 0 to 7. Index 0 is the level start, and
	 * GameState.checkpoint selects the restart cell.
	 */
	private Position[] spawnPoints = new Position[4];

}
