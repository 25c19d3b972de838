/*
 * Plays short levels built in each test with playLevel, header and enemy, and reads positions from
 * the player and floor sprites and from private fields of the loop. Each check waits with waitFor,
 * or holds a key with holdUntil, until its condition holds. The tests cover walking and scrolling,
 * input across a pause, the level timer across a MIDlet pause, crumbling tiles, pickups, shots,
 * enemies, deaths with restarts, game over, and the end of a level and of the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Play, on small levels made for each job and played as the downloaded levels are. The floor's top
 * is at 144 on the map, so a player standing on it is at 126 and a spawn at column c is at 13 * c.
 */
public class PlayTest extends RunningGame {

    @BeforeClass
    public static void startGame() throws Exception {
        start(true);
    }

    @Test
    public void playerFallsWalksScrollsAndJumps() throws Exception {
        playLevel(header(3, 6, 100), new byte[][] { FLOOR });
        // 126 means standing on the floor, per the class comment.
        waitFor(2000, () -> mapY() == 126);
        holdUntil(-4, 3000, () -> mapX() > 200);
        // A negative floor x shows the map has moved left while the player walked right.
        assertTrue("the map scrolls", floor().getPosX() < 0);
        holdUntil(52, 3000, () -> mapX() < 150);
        holdUntil(50, 1000, () -> mapY() < 100);
        // The player must be landed and no longer jumping, so the next jump starts from the floor.
        waitFor(2000, () -> mapY() == 126 && !player().jumping);
        int x = mapX();
        holdUntil(51, 1000, () -> mapY() < 100);
        assertTrue("3 jumps to the right", mapX() > x);
    }

    @Test
    public void aKeyLetGoInThePauseMenuIsNotHeldAfterContinue() throws Exception {
        playLevel(header(3, 6, 100), new byte[][] { FLOOR });
        waitFor(2000, () -> mapY() == 126);
        // The key goes down during play and comes up while the menu is shown; after Continue it
        // must not still count as held.
        keypad().keyPressed(-4);
        waitFor(2000, () -> mapX() > 60);
        press(-7);
        shows(main.menu.items);
        keypad().keyReleased(-4);
        select(GameState.uiStrings[1]);
        shows(main.game);
        int x = mapX();
        Thread.sleep(500);
        assertEquals("the hero stands", x, mapX());
    }

    @Test
    public void aResumedGameRunsOnWithOneLevelTimer() throws Exception {
        playLevel(header(3, 6, 100), new byte[][] { FLOOR });
        // Pausing and resuming the MIDlet must not start a second timer: over 3 seconds the timer
        // may fall by at most 4.
        MIDletBridge.getMIDletAccess(main).pauseApp();
        MIDletBridge.getMIDletAccess(main).startApp();
        int timer = GameLoop.timer;
        Thread.sleep(3000);
        assertTrue("one second a second", timer - GameLoop.timer <= 4);
        assertEquals(2, GameState.screenState);
    }

    @Test
    public void aRowOfCrumblingTilesCrumblesBehindThePlayer() throws Exception {
        playLevel(header(3, 16, 100), new byte[][] { { 0, 16, 6, 4, 1 }, { 6, 16, 6, 1, 6 }, { 12, 16, 88, 4, 1 } });
        waitFor(2000, () -> mapY() == 126);
        // 13 * 13 is the map x of column 13, past the crumbling row.
        holdUntil(-4, 2000, () -> mapX() > 13 * 13);
        // Once column 11 has gone, every crumbling cell from column 6 onwards must have gone too.
        waitFor(2000, () -> floor().getCell(11, 16) == 0);
        for (int column = 6; column < 11; column++) {
            assertEquals(0, floor().getCell(column, 16));
        }
    }

    @Test
    public void pickupsBreakTilesGiveDiamondsPointsTimeAndShots() throws Exception {
        playLevel(header(3, 16, 100),
                new byte[][] { FLOOR, { 3, 12, 2 }, { 7, 12, 3, 1, 4 }, { 10, 15, 44 }, { 12, 15, 36 }, { 14, 15, 35 } },
                enemy(4, 128, 0, 190, 230));
        waitFor(2000, () -> mapY() == 126);
        // Each hit on the tile adds 5 points: the first leaves cell value 3 and the second clears
        // the tile.
        holdUntil(50, 1000, () -> GameState.score == 5);
        assertEquals("first hit cracks it", 3, floor().getCell(3, 12));
        waitFor(1000, () -> mapY() == 126);
        holdUntil(50, 1000, () -> GameState.score == 10);
        assertEquals("second hit breaks it", 0, floor().getCell(3, 12));

        holdUntil(-4, 2000, () -> mapX() >= 91);
        waitFor(1000, () -> mapY() == 126);
        holdUntil(50, 1000, () -> GameState.score == 25);
        int spent = 0;
        // Exactly one of the three cells must show 4 after the 25-point hit.
        for (int column = 7; column <= 9; column++) {
            spent += floor().getCell(column, 12) == 4 ? 1 : 0;
        }
        assertEquals("one diamond block gave its diamond", 1, spent);

        holdUntil(-4, 2000, () -> GameState.score == 30);
        int timer = GameLoop.timer;
        // A jump of more than 50 in the timer marks the time pickup.
        holdUntil(-4, 2000, () -> GameLoop.timer > timer + 50);
        assertEquals("60 seconds bonus hint", 2, field(main.loop, "hintIndex"));
        holdUntil(-4, 2000, () -> player().canShoot);
        assertTrue(enemy(0).isActive());
        press(53);
        waitFor(1000, () -> !enemy(0).isActive());
        waitFor(500, () -> GameState.score == 50); // the points follow the defeat
    }

    @Test
    public void shotStopsAtAWall() throws Exception {
        playLevel(header(2, 16, 100), new byte[][] { FLOOR, { 4, 15, 35 }, { 7, 14, 1, 2, 1 } },
                enemy(4, 128, 0, 100, 120));
        holdUntil(-4, 2000, () -> player().canShoot);
        // Fire is held until a shot exists, then the test waits for the shot to vanish at the
        // wall.
        holdUntil(53, 1000, () -> field(main.loop, "shot") != null);
        waitFor(1000, () -> field(main.loop, "shot") == null);
        assertTrue("the enemy behind the wall lives", enemy(0).isActive());
    }

    @Test
    public void enemiesFallOntoTheFloorAndPatrol() throws Exception {
        playLevel(header(8, 16, 100), new byte[][] { FLOOR }, enemy(4, 40, 2, 10, 80));
        // 144 is the top of the floor on the map, so the enemy's bottom rests on the floor.
        waitFor(2000, () -> enemy(0).getBottom() - floor().getPosY() == 144);
        waitFor(3000, () -> enemy(0).getOrientation() == 2);
        int x = enemy(0).getPosX();
        // Orientation 2, then 0 at a smaller x: the enemy has turned round and walks back.
        waitFor(3000, () -> enemy(0).getOrientation() == 0 && enemy(0).getPosX() < x);
        assertEquals(3, GameState.lives);
    }

    @Test
    public void landingOnAKillableEnemyDefeatsItAndAnyOtherContactKills() throws Exception {
        playLevel(header(4, 4, 100), new byte[][] { FLOOR }, enemy(1, 133, 0, 20, 80), enemy(2, 128, 0, 110, 130));
        // Enemy 0 is defeated by the player landing on it at the start.
        waitFor(2000, () -> !enemy(0).isActive());
        waitFor(500, () -> GameState.score == 20); // the points follow the defeat
        assertEquals(3, GameState.lives);
        // Walking into enemy 1 instead costs a heart and hides the player.
        holdUntil(-4, 2000, () -> GameState.lives == 2);
        assertFalse(player().isVisible());
    }

    @Test
    public void aHazardKillsAndTheLevelRestartsFromThePassedRestartPoint() throws Exception {
        playLevel(header(3, 16, 100), new byte[][] { FLOOR, { 36, 15, 29 } });
        holdUntil(-4, 5000, () -> GameState.lives == 2);
        assertEquals("column 25 was passed", 1, GameState.checkpoint);
        assertNotNull(field(main.loop, "deathSprite"));
        waitFor(3000, () -> GameState.screenState == 1);
        waitFor(3000, () -> GameState.screenState == 2);
        // The restart is at 30 * 13 = 390, the spawn x of column 30, not at the level start.
        assertEquals(30 * 13, mapX());
        assertTrue(player().isVisible());
    }

    @Test
    public void timeOutKillsAndTheLevelRestartsWithItsTime() throws Exception {
        playLevel(header(3, 16, 2), new byte[][] { FLOOR });
        waitFor(4000, () -> GameState.lives == 2);
        waitFor(4000, () -> GameState.screenState == 2 && GameLoop.timer > 0);
        // 39 = 13 * 3, the spawn x of column 3, since no restart point was passed.
        assertEquals(39, mapX());
    }

    @Test
    public void theLastHeartLostEndsTheGameAndNewGameStartsAgain() throws Exception {
        playLevel(header(3, 16, 100), new byte[][] { FLOOR, { 3, 15, 29 } });
        // Dying at the hazard near the start uses up every heart, and the game over brings back
        // the menu with screen state -1.
        waitFor(10000, () -> current() == main.menu.items && GameState.screenState == -1);
        assertEquals(1, GameState.levelNumber);
        assertEquals(3, GameState.lives);
        // No Continue row is left after a game over.
        assertEquals(-1, main.menu.findIndex(null, GameState.uiStrings[1], true));
        select(GameState.uiStrings[2]);
        waitFor(3000, () -> GameState.screenState == 2);
        assertTrue(GameLoop.useResourceFiles);
        assertEquals(3, GameState.lives);
    }

    @Test
    public void exitTalliesThenNextLevelAndTheEndingReturnsToTheMenu() throws Exception {
        playBonus(new short[][] { header(3, 16, 30), header(3, 16, 30) },
                new byte[][][] { { FLOOR, { 6, 15, 54 } }, { FLOOR, { 6, 15, 60 } } }, new short[][][] { {}, {} });
        int timer = GameLoop.timer;
        holdUntil(-4, 2000, () -> GameState.screenState == 4);
        waitFor(3000, () -> (Boolean) field(main.game, "levelComplete"));
        int fromTime = GameState.score - 300;
        // The points added beyond 300 must equal the timer, or the timer minus 1, rounded up to a
        // multiple of 3. For a timer of 28, (28 + 2) / 3 * 3 gives 30 and (28 + 1) / 3 * 3 gives
        // 27.
        assertTrue("time and hearts become points", fromTime == (timer + 2) / 3 * 3 || fromTime == (timer + 1) / 3 * 3);
        press(-7);
        waitFor(3000, () -> GameState.screenState == 2);
        assertEquals(2, GameState.levelNumber);
        assertEquals(3, GameState.lives);
        // Reaching level 2 of the bonus game wrote progress, so a load row for level 2 follows
        // ui[2].
        assertTrue(main.menu.findIndex(null, GameState.uiStrings[3] + " (Level:2)", true) > 0);

        holdUntil(-4, 2000, () -> GameState.screenState == 4);
        // The second level is the last one, so the game is completed.
        assertTrue(GameState.gameCompleted);
        waitFor(3000, () -> (Boolean) field(main.game, "levelComplete"));
        press(-7);
        waitFor(3000, () -> (Boolean) field(main.game, "transitionDone"));
        press(-7);
        shows(main.menu.items);
        assertEquals(-1, GameState.screenState);

        // The load row resumes level 2 in the bonus mode kept in loadMode.
        select(GameState.uiStrings[3]);
        waitFor(3000, () -> GameState.screenState == 2);
        assertEquals(2, GameState.levelNumber);
        assertTrue(MenuScreen.bonusGame);
    }
}
