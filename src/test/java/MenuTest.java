/*
 * Runs the menu tests in name order on one game started with start(false), each test going on from
 * the screen the previous one left. In turn they cover leaving the intro, a new game, pausing and
 * continuing, a load row seen by a freshly built menu, and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start, the intro and the main menu's own rows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends RunningGame {

    @BeforeClass
    public static void startGame() throws Exception {
        start(false);
    }

    @Test
    public void a_softKeyEndsTheIntroAtOnce() throws Exception {
        shows(main.game);
        // Screen state is 0 while the intro runs and -1 once the menu shows.
        assertEquals(0, GameState.screenState);
        press(-6);
        waitFor(1000, () -> current() == main.menu.items);
        assertEquals(-1, GameState.screenState);
        // Row 0 is ui[2], because no Continue row exists before a game.
        assertEquals(GameState.uiStrings[2], main.menu.items.getString(0));
    }

    @Test
    public void b_newGameLoadsTheFirstLevelOfTheJar() throws Exception {
        // Set beforehand so the check below shows that begin resets the score to 0.
        GameState.score = 70;
        select(GameState.uiStrings[2]);
        shows(main.game);
        assertEquals(1, GameState.screenState);
        assertEquals(1, GameState.levelNumber);
        waitFor(3000, () -> GameState.screenState == 2);
        assertEquals(3, GameState.lives);
        assertEquals(0, GameState.score);
        assertTrue(GameLoop.useResourceFiles);
        assertEquals(1, main.loop.getWorldNumber());
        assertTrue(GameLoop.timer > 100 && GameLoop.timer <= 120);
    }

    @Test
    public void c_softKeyPausesAndContinueResumes() throws Exception {
        press(-7);
        shows(main.menu.items);
        // Pausing puts the Continue row at the top and stops the timer, which the 1.2-second wait
        // confirms.
        assertEquals(GameState.uiStrings[1], main.menu.items.getString(0));
        assertTrue(GameState.timerStopped);
        int timer = GameLoop.timer;
        Thread.sleep(1200);
        assertEquals(timer, GameLoop.timer);

        select(GameState.uiStrings[1]);
        shows(main.game);
        assertEquals(2, GameState.screenState);
        assertFalse(GameState.timerStopped);
        // Continue removes its own row through resetMenu.
        assertEquals(-1, main.menu.findIndex(null, GameState.uiStrings[1], true));
        waitFor(2000, () -> GameLoop.timer < timer);
    }

    @Test
    public void d_loadGameAfterARestartResumesTheKeptLevel() throws Exception {
        GameState.levelNumber = 2;
        GameState.score = 400;
        main.menu.startLevel(2); // as the canvas starts the next level after a tally
        waitFor(3000, () -> GameState.screenState == 2);
        // A new MenuScreen reads the continue store and inserts the level 2 row just after ui[2].
        MenuScreen restarted = new MenuScreen(main, Display.getDisplay(main));
        int row = restarted.findIndex(null, GameState.uiStrings[3] + " (Level:2)", true);
        assertEquals(1, row);
        // The score is zeroed, so 400 afterwards can only come from the stored record.
        GameState.score = 0;
        restarted.items.setSelectedIndex(row, true);
        restarted.commandAction(List.SELECT_COMMAND, restarted.items);
        waitFor(3000, () -> GameState.screenState == 2);
        assertEquals(2, GameState.levelNumber);
        assertEquals(400, GameState.score);
        assertEquals(2, main.loop.getWorldNumber());
    }

    @Test
    public void e_exitEndsTheMidlet() throws Exception {
        press(-7);
        select(GameState.uiStrings[8]);
        // After selecting the ui[8] row, no MIDlet context remains for main.
        assertNull(org.microemu.MIDletBridge.getMIDletContext(main));
    }
}
