/*
 * Full-screen canvas that runs the frame loop and draws each screen chosen by
 * GameState.screenState: intro (0), level loading (1), play (2), high scores and score upload (3),
 * level-end tally or end-of-game wipe (4) and download progress (5). run() swaps the key buffers,
 * repaints synchronously and sleeps once per tick, and paint() drives GameLoop updates and reads
 * timers held in main.ticker. keyPressed changes screens directly for soft keys and records every
 * key in keysPressed for the game loop. setStage must come before startGame, since stage is used
 * unchecked.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Set by drainStats once the level-end tally has used up the timer and all lives. It gates the
     * continue action on screen 4.
     */
    private boolean levelComplete;
    /**
     * Rectangle of the end-of-game white wipe. It starts empty at 64,64, and stepWipe grows it by
     * one pixel on each side per frame.
     */
    private int wipeX, wipeY, wipeW, wipeH;
    /**
     * True while screen 4 shows the end-of-game wipe instead of the score tally.
     */
    private boolean transitioning;
    /**
     * Result of the last stepWipe call. Once it is true, the next right soft key press resets the
     * game and returns to the menu.
     */
    private boolean transitionDone;
    private Thread gameThread;
    /**
     * Volatile so a stop set from another thread is seen by the run() loop. run() clears it again
     * on exit, so the loop can be started again.
     */
    public static volatile boolean stopRequested = false;
    /**
     * Indexed by the absolute key code, so codes must be below 128. A flag stays set from press
     * until release.
     */
    public final boolean[] keysPressed = new boolean[128];
    public boolean[] keysReleased = new boolean[128];
    private Main main;
    private GameLoop stage;
    private boolean uploading;
    private boolean uploadDone;
    private boolean pendingExit;
    public static String nickPrefix = "nic";
    public NetworkTask network;

    /**
     * Caches the canvas size in GameState.screenWidth and GameState.screenHeight, which every
     * full-screen fill below uses.
     */
    public GameCanvas(Main main) {
        levelComplete = false;
        wipeX = 64;
        wipeY = 64;
        wipeW = 0;
        wipeH = 0;
        transitioning = false;
        transitionDone = false;
        uploading = false;
        uploadDone = false;
        pendingExit = false;
        this.main = main;
        GameState.screenWidth = getWidth();
        GameState.screenHeight = getHeight();
        // Turns backlight 0 to level 100.
        DeviceControl.setLights(0, 100);
    }

    /**
     * Needs setStage first. It loads the tone sounds and the intro image that screen 0 draws.
     */
    public void startGame() {
        stage.initLists();
        GameState.loadSounds();
        SpriteCache.loadSprite("intro");
    }

    public final void setGameThread(Thread gameThread) {
        this.gameThread = gameThread;
    }

    public final void setStage(GameLoop stage) {
        this.stage = stage;
    }

    public void run() {
        long lastTime = 0L;

        while(!stopRequested) {
            long elapsed = System.currentTimeMillis() - lastTime;
            // The sleep target is 1000 / tickMillis milliseconds minus elapsed. On the first pass
            // lastTime is 0, so elapsed is the whole clock value and the negative result makes the
            // loop yield instead of sleep.
            long sleepMs = 1000 / GameState.tickMillis - elapsed;
            // Swaps the two key arrays instead of allocating new ones. Last frame's keysDown
            // becomes keysPrevious, and the older array is overwritten with the current presses. A
            // key newly down this frame is therefore true in keysDown and false in keysPrevious.
            boolean[] recycled = GameState.keysPrevious;
            GameState.keysPrevious = GameState.keysDown;
            GameState.keysDown = recycled;
            System.arraycopy(this.keysPressed, 0, recycled, 0, 128);
            this.repaint();
            // serviceRepaints waits until paint has run, so the game update inside paint finishes
            // before the release flags are cleared.
            this.serviceRepaints();
            // Clearing comes after the copy, so a key pressed and released within one tick is
            // still seen as down for one frame.
            this.clearKeyStates();

            try {
                if (sleepMs < 0L) {
                    Thread.yield();
                } else {
                    Thread.sleep(sleepMs);
                }

                lastTime = System.currentTimeMillis();
            } catch (InterruptedException e) {
            }
        }

        stopRequested = false;
    }

    public void paint(Graphics graphics) {
        long startTime;
        long afterUpdate;
        switch(GameState.screenState) {
            case 0:
                // The intro image is looked up by name in the sprite cache that startGame filled.
                int introIndex = SpriteCache.indexOfFrame("intro");
                ((PixelBlock) SpriteCache.frames.elementAt(introIndex)).draw(graphics, 0, 0, 0);
                // ticker.introTimer 0 ends the intro automatically; the soft keys below do the same
                // transition early.
                if (this.main.ticker.introTimer == 0) {
                    this.main.ticker.introTimer = -1;
                    this.main.menu.homeScreen.goHome();
                    // No paint case handles -1, so the canvas draws nothing while the menu screens
                    // are shown.
                    GameState.screenState = -1;
                }
                break;
            case 1:
                graphics.setColor(225, 255, 255);
                graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                graphics.setColor(0, 0, 0);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // Anchor 65 is BASELINE | HCENTER, so the label is centred on x 60. The bonus flag
                // only picks the wording, and case 1 falls through to the default break.
                if (MenuScreen.bonusGame) {
                    graphics.drawString(GameState.uiStrings[37] + GameState.levelNumber, 60, 60, 65);
                } else {
                    graphics.drawString(GameState.uiStrings[36] + GameState.levelNumber, 60, 60, 65);
                }
            default:
                break;
            case 2:
                // While frozen (toggled by the left soft key in debug mode), both update and
                // drawing are skipped and the last frame stays on screen.
                if (!GameState.frozen) {
                    startTime = System.currentTimeMillis();
                    this.stage.updateGame();
                    afterUpdate = System.currentTimeMillis();
                    GameState.updateMillis = afterUpdate - startTime;
                    // The update may leave play mode, so the stage is drawn only if screenState is
                    // still 2 afterwards.
                    if (GameState.screenState == 2) {
                        this.stage.paint(graphics);
                        GameState.paintMillis = System.currentTimeMillis() - afterUpdate;
                    }
                }
                break;
            case 3:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                graphics.setColor(255, 0, 0);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                graphics.drawString(GameState.uiStrings[19], 62, 10, 65);
                // uploading false is the local score table; true means a NetworkTask request
                // is in progress.
                if (!this.uploading) {
                    int startX = 20;
                    int currentY = 30;

                    // Each entry takes one 13-pixel row starting at y 30, with the name at x 20
                    // and the score 60 pixels to its right. With five entries, the last row sits
                    // at y 82.
                    for(int idx = 0; idx < this.main.menu.scores.size(); ++idx) {
                        String name = ((ListEntry)this.main.menu.scores.elementAt(idx)).name;
                        String score = "" + ((ListEntry)this.main.menu.scores.elementAt(idx)).score;
                        graphics.drawString(name, startX, currentY, 20);
                        graphics.drawString(score, startX + 60, currentY, 20);
                        currentY += 13;
                    }

                    // Anchor 40 is RIGHT | BOTTOM and puts this label in the lower right corner.
                    // Anchor 36 puts the other label in the lower left.
                    graphics.drawString(GameState.uiStrings[16], 125, 125, 40);
                    if (!this.uploading || GameState.scorePlace == -1) {
                        graphics.drawString(GameState.uiStrings[26], 3, 125, 36);
                    }
                } else {
                    graphics.drawString(GameState.uiStrings[43], 62, 50, 65);
                    graphics.drawString(GameState.uiStrings[44], 62, 60, 65);
                    graphics.drawString(GameState.uiStrings[34], 3, 125, 36);
                }

                // Drawn after the table, so the completion panel covers it on the same frame.
                if (this.uploadDone) {
                    graphics.setColor(0, 0, 0);
                    graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(GameState.uiStrings[45], 62, 50, 65);
                    graphics.drawString(GameState.uiStrings[46], 62, 60, 65);
                    graphics.drawString(GameState.uiStrings[47], 62, 70, 65);
                    graphics.drawString(GameState.uiStrings[16], 125, 125, 40);
                }

                // scorePlace is reset to -1 when an upload starts, so any other value while a task
                // exists marks an answer. This branch then ends uploading and shows the done panel
                // from the next frame. Clearing network makes the branch run only once.
                if (GameState.scorePlace != -1 && this.network != null) {
                    this.uploading = false;
                    this.network = null;
                    this.uploadDone = true;
                }
                break;
            case 4:
                // The world number picks the backdrop colour. Any other value keeps whatever
                // colour the graphics context already holds.
                switch(this.stage.getWorldNumber()) {
                    case 1:
                        graphics.setColor(0, 0, 0);
                        break;
                    case 2:
                        graphics.setColor(221, 221, 221);
                        break;
                    case 3:
                        graphics.setColor(0, 0, 0);
                        break;
                    case 4:
                        graphics.setColor(17, 0, 17);
                }

                graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                this.stage.drawBackground(graphics);
                // With tickMillis at 1000, run() aims for a 1 ms sleep per frame while this screen
                // is up.
                GameState.tickMillis = 1000;
                if (this.transitioning) {
                    // Grows the wipe by one step per frame, and the text below is drawn over the
                    // white area.
                    this.transitionDone = this.stepWipe(graphics);
                    graphics.setColor(0, 0, 0);
                    // The lines are 10 pixels apart starting at y 30. The final line sits 30
                    // pixels lower, at y 90, in a bold medium font.
                    int topY = 30;
                    graphics.drawString(GameState.uiStrings[38], 64, 30, 33);
                    topY += 10;
                    graphics.drawString(GameState.uiStrings[39], 64, topY, 33);
                    topY += 10;
                    graphics.drawString(GameState.uiStrings[40], 64, topY, 33);
                    topY += 10;
                    graphics.drawString(GameState.uiStrings[41], 64, topY, 33);
                    if (this.transitionDone) {
                        graphics.drawString(GameState.uiStrings[16], 125, 125, 40);
                    }

                    graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    topY += 30;
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(GameState.uiStrings[42], 64, topY, 33);
                } else {
                    graphics.setColor(255, 255, 255);
                    graphics.fillRoundRect(26, 26, 79, 40, 8, 8);
                    graphics.setColor(0, 0, 0);
                    graphics.drawRoundRect(26, 26, 79, 40, 8, 8);
                    // A negative timer is shown as 0.
                    graphics.drawString(GameState.hintStrings[9] + (GameLoop.timer < 0 ? 0 : GameLoop.timer), 31, 31, 20);
                    graphics.drawString(GameState.hintStrings[10] + GameState.lives, 31, 41, 20);
                    graphics.setColor(0, 0, 255);
                    graphics.drawString(GameState.hintStrings[11] + GameState.score, 31, 56, 20);
                    // Runs once per painted frame, so the tally speed follows the frame rate.
                    this.drainStats();
                    if (this.levelComplete) {
                        graphics.setColor(255, 0, 0);
                        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                        graphics.drawString(GameState.hintStrings[12], 126, 126, 40);
                    }
                }
                break;
            case 5:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
                graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                graphics.setColor(255, 255, 255);
                if (GameState.requestStep != 4 && GameState.requestStep != 5) {
                    graphics.drawString(GameState.uiStrings[34], 3, 125, 36);
                }

                // Assumes network is non-null whenever screenState is 5.
                if (this.network.description != null) {
                    graphics.drawString(this.network.description, 5, 15, 20);
                }

                switch(GameState.requestStep) {
                    case 0:
                        graphics.drawString(GameState.uiStrings[35], 5, 15, 20);
                        graphics.drawString(GameState.uiStrings[20], 45, 60, 20);
                        graphics.drawRect(8, 70, 100, 15);
                        break;
                    case 1:
                        graphics.drawString(GameState.uiStrings[21], 45, 60, 20);
                        graphics.drawRect(8, 70, 100, 15);
                        graphics.fillRect(8, 70, 25, 15);
                        break;
                    case 2:
                        graphics.drawString(GameState.uiStrings[22], 45, 60, 20);
                        graphics.drawRect(8, 70, 100, 15);
                        graphics.fillRect(8, 70, 50, 15);
                        break;
                    case 3:
                        graphics.drawString(GameState.uiStrings[23], 45, 60, 20);
                        graphics.drawRect(8, 70, 100, 15);
                        graphics.fillRect(8, 70, 75, 15);
                        break;
                    case 4:
                        if (!this.network.paused) {
                            graphics.drawString(GameState.uiStrings[24], 20, 60, 20);
                            graphics.drawString(GameState.uiStrings[16], 125, 125, 40);
                            graphics.drawRect(8, 70, 100, 15);
                            graphics.fillRect(8, 70, 100, 15);
                        }
                        break;
                    case 5:
                        graphics.setColor(225, 0, 0);
                        graphics.drawString(GameState.uiStrings[25], 1, 30, 20);
                        graphics.drawString(GameState.uiStrings[16], 125, 125, 40);
                }
        }

    }

    /**
     * Turns the remaining time and lives into score a little per frame. While the timer is above
     * 0, each frame takes 3 off it for 3 points. After that, each frame turns one life into 100
     * points. Example: timer 7 with 2 lives runs frames at 7, 4 and 1, reaching -2, then two life
     * frames, for 9 + 200 points; the next frame sets levelComplete.
     */
    private void drainStats() {
        if (GameLoop.timer > 0) {
            GameState.addScore(3);
            GameLoop.timer -= 3;
        } else if (GameLoop.timer <= 0) {
            if (GameState.lives > 0) {
                GameState.addScore(100);
                --GameState.lives;
            } else if (GameState.lives == 0 && !this.levelComplete) {
                this.levelComplete = true;
                GameState.playSound(8);
            }
        }
    }

    public void keyPressed(int keyCode) {
        // -6 and -7 are the codes FullCanvas gives the left and right soft keys. They act on the
        // current screen first, and then every key, soft or not, is recorded below.
        switch(keyCode) {
            case -7:
                switch(GameState.screenState) {
                    case 0:
                        this.main.ticker.introTimer = -1;
                        this.main.menu.homeScreen.goHome();
                        GameState.screenState = -1;
                        break;
                    case 3:
                        // While an upload runs, this key only records pendingExit instead of
                        // leaving the screen. Case 3 falls through to the default break.
                        if (!this.uploading) {
                            this.main.ticker.introTimer = -1;
                            this.main.menu.homeScreen.goHome();
                            GameState.screenState = -1;
                            this.network = null;
                            this.uploadDone = false;
                        } else {
                            this.pendingExit = true;
                        }
                    default:
                        break;
                    case 2:
                        // Pauses play and sets timerStopped, so GameTimer stops counting the level
                        // timer down.
                        this.main.menu.pause();
                        this.main.menu.homeScreen.goBack();
                        GameState.timerStopped = true;
                        break;
                    case 4:
                        // Continue after a normal level. It restores 3 lives, clears the
                        // checkpoint, advances levelNumber and shows the loading screen (state 1),
                        // while the menu starts the next level in mode 3 for the bonus game or 2
                        // otherwise.
                        if (this.levelComplete && !GameState.gameCompleted) {
                            this.transitioning = false;
                            GameState.lives = 3;
                            GameState.checkpoint = 0;
                            GameState.levelChanged = false;
                            GameState.loadedLevel = -1;
                            ++GameState.levelNumber;
                            this.levelComplete = false;
                            GameState.screenState = 1;
                            GameState.tickMillis = 1000;
                            if (MenuScreen.bonusGame) {
                                this.main.menu.startLevel(3);
                            } else {
                                this.main.menu.startLevel(2);
                            }

                            // The new level and the score at its start become the saved point
                            // shown in the menu.
                            GameState.savedLevel = GameState.levelNumber;
                            GameState.startScore = GameState.score;
                            boolean updated = false;

                            for(int idx = 0; idx < this.main.menu.items.size(); ++idx) {
                                // The match is case-sensitive on the first 9 characters.
                                // uiStrings[3] is exactly 9 characters long, so a row that already
                                // carries a level suffix matches and is rewritten.
                                if (this.main.menu.items.getString(idx).regionMatches(false, 0, GameState.uiStrings[3], 0, 9)) {
                                    this.main.menu.items.set(idx, GameState.uiStrings[3] + " (Level:" + GameState.savedLevel + ")", null);
                                    updated = true;
                                }
                            }

                            // If no such row exists, one is inserted right below the row findIndex
                            // returns for uiStrings[2]. A result of -1 means that row is absent,
                            // and nothing is added.
                            if (!updated) {
                                int row = this.main.menu.findIndex(null, GameState.uiStrings[2], true);
                                if (row != -1) {
                                    this.main.menu.items.insert(row + 1, GameState.uiStrings[3] + " (Level:" + GameState.savedLevel + ")", null);
                                }
                            }
                        } else if (GameState.gameCompleted && this.levelComplete) {
                            // After the last level, the key starts the wipe instead of loading
                            // another level.
                            this.transitioning = true;
                        }

                        // Tested after the branch above, so a finished end-of-game wipe returns to the
                        // home screen on this same press.
                        if (this.transitionDone) {
                            this.transitioning = false;
                            GameState.lives = 3;
                            GameState.checkpoint = 0;
                            GameState.levelChanged = false;
                            GameState.loadedLevel = -1;
                            GameState.gameCompleted = false;
                            GameState.screenState = -1;
                            this.main.menu.homeScreen.navigateTo(this.main.menu.items);
                            GameState.tickMillis = 1000;
                            // The wipe rectangle returns to its empty start, so a later end of
                            // game runs it again from the centre.
                            this.wipeX = 64;
                            this.wipeY = 64;
                            this.wipeW = 0;
                            this.wipeH = 0;
                            // Empties the shared sprite cache, including the intro image loaded by
                            // startGame.
                            SpriteCache.frames.removeAllElements();
                            this.transitionDone = false;
                        }
                        break;
                    case 5:
                        // On the download screen this key acts only after step 4 or step 5. Step 4
                        // also calls menu.clearProgress before returning home.
                        if (GameState.requestStep != 4 && GameState.requestStep != 5) {
                            break;
                        }

                        this.main.ticker.introTimer = -1;
                        this.main.menu.homeScreen.goHome();
                        GameState.screenState = -1;
                        if (GameState.requestStep == 4) {
                            this.main.menu.clearProgress();
                        }

                        this.network = null;
                }
                break;
            case -6:
                switch(GameState.screenState) {
                    case 0:
                        this.main.ticker.introTimer = -1;
                        this.main.menu.homeScreen.goHome();
                        GameState.screenState = -1;
                        break;
                    default:
                        break;
                    case 2:
                        if (GameState.debugMode) {
                            GameState.frozen = !GameState.frozen;
                        }
                        break;
                    case 3:
                        // The left soft key starts an upload. scorePlace goes to -1 so the paint
                        // poll can tell when an answer arrives.
                        if (!this.uploading) {
                            this.pendingExit = false;
                            this.uploading = true;
                            GameState.scorePlace = -1;
                            this.network = new NetworkTask(this.main);
                            GameState.requestType = 0;
                            this.network.begin();
                        } else {
                            // A second press cancels. The task is halted if one exists, and the
                            // flags return to the table view.
                            if (this.network != null) {
                                this.network.halt();
                            }

                            this.network = null;
                            this.uploading = false;
                            this.pendingExit = false;
                        }
                        break;
                    case 5:
                        // Cancelling is possible only while a progress step other than 4 or 5 is
                        // shown.
                        if (GameState.requestStep != 4 && GameState.requestStep != 5) {
                            if (this.network != null) {
                                this.network.halt();
                            }

                            try {
                                RecordStore levels = RecordStore.openRecordStore(GameState.levelNetStore, true);
                                int count = levels.getNumRecords();
                                boolean[] received = new boolean[3];

                                for(int idx = 1; idx <= count; ++idx) {
                                    // A record holding the single byte 0 counts as not received,
                                    // and any other record counts as received. Record ids start at
                                    // 1, so record idx maps to received[idx - 1].
                                    byte[] bb = levels.getRecord(idx);
                                    if (bb[0] == 0 && bb.length == 1) {
                                        received[idx - 1] = false;
                                    } else {
                                        received[idx - 1] = true;
                                    }
                                }

                                // Clear every record unless all three parts were received
                                if (!received[0] || !received[1] || !received[2]) {
                                    for(int idx = 1; idx <= count; ++idx) {
                                        // Records are overwritten with a single 0 byte rather than
                                        // deleted, so the ids 1 to count stay valid.
                                        levels.setRecord(idx, new byte[]{0}, 0, 1);
                                    }
                                }

                                levels.closeRecordStore();
                            } catch (RecordStoreException e) {
                            }

                            this.main.ticker.introTimer = -1;
                            this.main.menu.homeScreen.goHome();
                            GameState.screenState = -1;
                            this.network = null;
                        }
                }
                break;
            default:
                break;
        }

        // Any key press resets the idle countdown, which GameTimer decrements each second.
        this.main.ticker.idleTimer = 5;
        // Records the press for the frame loop; run() copies keysPressed into GameState.keysDown
        // each tick.
        this.keysPressed[Math.abs(keyCode)] = true;
    }

    /**
     * Fills the current rectangle in white, then grows it by one pixel on every side. Starting
     * from 64,64 with size 0, the 64th call brings x and y to 0 and width and height to 128, so
     * that call and every later one return true.
     */
    public boolean stepWipe(Graphics graphics) {
        boolean done = false;
        graphics.setColor(16777215);
        graphics.fillRect(this.wipeX, this.wipeY, this.wipeW, this.wipeH);
        --this.wipeX;
        --this.wipeY;
        this.wipeW += 2;
        this.wipeH += 2;
        if (this.wipeX <= 0 && this.wipeY <= 0 && this.wipeW >= 128 && this.wipeH >= 128) {
            done = true;
        }

        return done;
    }

    public void keyReleased(int keyCode) {
        // Only marks the release. The pressed flag stays set until clearKeyStates runs after the
        // next frame, so even a short tap is seen once.
        this.keysReleased[Math.abs(keyCode)] = true;
    }

    /**
     * A key let go while another screen is shown never reaches the canvas, so the canvas forgets
     * the keys it holds when it is hidden.
     */
    protected void hideNotify() {
        for(int idx = 127; idx >= 0; --idx) {
            this.keysPressed[idx] = false;
        }
    }

    /**
     * Runs after each repaint in run(). It clears both flags for keys released since then, while
     * keys still held stay pressed.
     */
    private void clearKeyStates() {
        for(int idx = 127; idx >= 0; --idx) {
            if (this.keysReleased[idx]) {
                this.keysReleased[idx] = false;
                this.keysPressed[idx] = false;
            }
        }

    }
}
