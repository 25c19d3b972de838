/*
 * Checks the highscore table and its upload on one running game: viewing the table, a game over
 * whose score enters the table and asks for a nickname, the upload of the best row, and a zero
 * score that asks nothing. Results are read from MenuScreen.scores and from the console text after
 * a mark.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The highscore table, the nickname at game over and the uploads to the game server stand-in.
 */
public class HighscoreTest extends RunningGame {

    @BeforeClass
    public static void startGame() throws Exception {
        start(true);
    }

    /** Loses all three hearts on a level of two seconds, taking a coin on each try. */
    static void gameOverWith(int coins) throws Exception {
        playLevel(header(3, 14, 2), coins == 0 ? new byte[][] { FLOOR } : new byte[][] { FLOOR, { 3, 15, 44 } });
        // Screen state -1 marks the return to the menu after the game over.
        waitFor(20000, () -> GameState.screenState == -1);
    }

    static ListEntry row(int place) {
        return (ListEntry) main.menu.scores.elementAt(place);
    }

    @Test
    public void tableShowsItsRowsBestFirstAndOkReturns() throws Exception {
        select(GameState.uiStrings[5]);
        shows(main.game);
        assertEquals(3, GameState.screenState);
        assertEquals(6, main.menu.scores.size());
        // Each row is at least as high as the next, which placeOf's insertion keeps true.
        for (int place = 1; place < 6; place++) {
            assertTrue(row(place - 1).score >= row(place).score);
        }
        assertEquals(GameState.uiStrings[17], row(5).name);
        press(-7);
        shows(main.menu.items);
    }

    @Test
    public void aNewHighscoreAsksTheNicknameKeepsItAndUploadsIt() throws Exception {
        gameOverWith(1);
        // 15 beats every row in the table here, so showMenu asks for the nickname and the entry
        // becomes row 0.
        assertEquals(15, GameState.score);
        waitFor(2000, () -> main.menu.nickname != null && current() == main.menu.nickname);
        main.menu.name.setString("ANNA");
        main.menu.commandAction(main.menu.ok, main.menu.nickname);
        shows(main.menu.upload);
        assertEquals("ANNA", row(0).name);
        assertEquals(15, row(0).score);
        // A second MenuScreen reads the highscore store afresh, which shows the row was written to
        // the store and not only kept in memory.
        ListEntry kept = (ListEntry) new MenuScreen(main, Display.getDisplay(main)).scores.elementAt(0);
        assertEquals("ANNA", kept.name);

        int mark = console.length();
        // Yes copies the name and score into GameState and sends the upload with screen state 3.
        main.menu.commandAction(main.menu.yes, main.menu.upload);
        shows(main.game);
        assertEquals(3, GameState.screenState);
        waitFor(20000, () -> (Boolean) field(main.game, "uploadDone"));
        assertTrue(console.substring(mark).contains("POST /scores.php name=ANNA points=15"));
        press(-7);
        shows(main.menu.items);
    }

    @Test
    public void uploadBestSendsTheBestRowAndCancelStopsIt() throws Exception {
        select(GameState.uiStrings[5]);
        shows(main.game);
        // The first two presses turn the uploading flag on and then off; the third starts an
        // upload of row 0.
        press(-6);
        assertTrue((Boolean) field(main.game, "uploading"));
        press(-6);
        assertFalse((Boolean) field(main.game, "uploading"));

        int mark = console.length();
        press(-6);
        waitFor(20000, () -> (Boolean) field(main.game, "uploadDone"));
        assertTrue(console.substring(mark).contains("POST /scores.php name=" + row(0).name + " points=" + row(0).score));
        press(-7);
        shows(main.menu.items);
    }

    @Test
    public void aScoreBelowTheTableAsksNothing() throws Exception {
        gameOverWith(0);
        shows(main.menu.items);
        // The wait means a nickname form shown late would still be caught.
        Thread.sleep(500);
        assertSame(main.menu.items, current());
    }
}
