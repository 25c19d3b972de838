/*
 * Starts the game with start(false) and checks that the intro canvas holds for at least three
 * seconds and gives way to the menu, with screen state -1, no earlier than five seconds after the
 * start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntroTest extends RunningGame {

    @Test
    public void introGivesWayToTheMenuAfterFiveSeconds() throws Exception {
        long started = System.currentTimeMillis();
        start(false);
        shows(main.game);
        Thread.sleep(3000);
        assertSame(main.game, current());
        waitFor(4000, () -> current() == main.menu.items);
        assertTrue(System.currentTimeMillis() - started >= 5000);
        assertEquals(-1, GameState.screenState);
    }
}
