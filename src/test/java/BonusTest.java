/*
 * Drives the bonus-level download and the bonus game on one running game, with the tests run in
 * name order so that state carries from one test to the next. Several tests end with
 * bonusGameRefuses, which checks that a cancelled or incomplete download leaves no level set that
 * MenuScreen accepts. Test d downloads a full set and plays it; test e checks that a part sent in
 * two pieces is stored byte for byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Download levels from the game server stand-in, and the bonus game; in this order, since the
 * first ones need a phone that has downloaded nothing yet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BonusTest extends RunningGame {

    @BeforeClass
    public static void startGame() throws Exception {
        start(true);
    }

    /**
     * Opening with create true makes a missing store count as zero records.
     */
    static int records(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        int count = store.getNumRecords();
        store.closeRecordStore();
        return count;
    }

    static void bonusGameRefuses() throws Exception {
        // Without three usable level records, MenuScreen shows an Alert titled ui[31] with text
        // ui[30]; dismissing it returns to items, the alert's next displayable.
        select(GameState.uiStrings[28]);
        waitFor(2000, () -> current() instanceof Alert);
        assertEquals(GameState.uiStrings[31], current().getTitle());
        assertEquals(GameState.uiStrings[30], ((Alert) current()).getString());
        keypad().commandAction(Alert.DISMISS_COMMAND, current());
        shows(main.menu.items);
    }

    @Test
    public void a_bonusGameBeforeAnyDownloadShowsTheAlert() throws Exception {
        bonusGameRefuses();
    }

    @Test
    public void b_cancelDuringTheFirstDownloadLeavesBonusGameRefusing() throws Exception {
        select(GameState.uiStrings[18]);
        shows(main.game);
        // Screen state 5 is what send(1, 5) sets for a download.
        assertEquals(5, GameState.screenState);
        // Waits until the request has moved past step 0, so the press lands during the download.
        waitFor(15000, () -> GameState.requestStep == 1);
        press(-6);
        shows(main.menu.items);
        bonusGameRefuses();
    }

    @Test
    public void c_aServerWithoutAPartShowsConnectionProblem() throws Exception {
        // The served directory holds only desc.txt, so the other parts cannot be fetched.
        File levels = Files.createTempDirectory("levels").toFile();
        Files.write(new File(levels, "desc.txt").toPath(), "Only a description".getBytes());
        serve(levels);
        select(GameState.uiStrings[18]);
        waitFor(30000, () -> GameState.requestStep == 5);
        // The short pause checks that step 5 holds rather than passing through.
        Thread.sleep(200);
        assertEquals(5, GameState.requestStep);
        press(-7);
        shows(main.menu.items);
        bonusGameRefuses();
    }

    @Test
    public void d_downloadThenBonusGamePlaysTheLevelAndANewDownloadForgetsProgress() throws Exception {
        playBonus(new short[][] { header(3, 16, 30), header(3, 16, 30) },
                new byte[][][] { { FLOOR, { 6, 15, 54 } }, { FLOOR } }, new short[][][] { {}, {} });
        // Finishes level 1; going on to level 2 makes startLevel write the bonus progress record.
        holdUntil(-4, 2000, () -> GameState.screenState == 4);
        waitFor(3000, () -> (Boolean) field(main.game, "levelComplete"));
        press(-7);
        waitFor(3000, () -> GameState.screenState == 2);
        assertEquals(1, records(GameState.continueNetStore));
        press(-7);
        shows(main.menu.items);

        serve(new File("stubs/levels"));
        // Only console output after mark is searched, so earlier requests don't count.
        int mark = console.length();
        select(GameState.uiStrings[18]);
        waitFor(40000, () -> GameState.requestStep == 4);
        assertEquals("Bonus level 1", main.game.network.description);
        for (String part : GameState.levelFiles) {
            assertTrue(console.substring(mark).contains("GET /" + part));
        }
        press(-7);
        shows(main.menu.items);
        // A new download leaves what clearProgress leaves: no row starting with ui[3], and an
        // empty bonus store, since records reopens the deleted store with create true.
        assertEquals(-1, main.menu.findIndex(null, GameState.uiStrings[3], false));
        assertEquals(0, records(GameState.continueNetStore));

        select(GameState.uiStrings[28]);
        // begin sets bonusGame and screen state 1 before the level loads, so both hold at once.
        assertTrue(MenuScreen.bonusGame);
        assertEquals(1, GameState.screenState);
        waitFor(3000, () -> GameState.screenState == 2);
        assertEquals(1, main.loop.getWorldNumber() / 4);
        assertTrue(GameLoop.timer > 90);
    }

    @Test
    public void e_aPartThatArrivesInTwoPiecesIsKeptWhole() throws Exception {
        serve(new File("stubs/levels"));
        byte[] plan = Files.readAllBytes(new File("stubs/levels/plan40.dat").toPath());
        // The handler declares the full length but sends 20 bytes, flushes and waits 300 ms before
        // sending the rest, so the part arrives in two pieces.
        server.createContext("/plan40.dat", exchange -> {
            exchange.sendResponseHeaders(200, plan.length);
            exchange.getResponseBody().write(plan, 0, 20);
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            exchange.getResponseBody().write(plan, 20, plan.length - 20);
            exchange.close();
        });
        select(GameState.uiStrings[18]);
        waitFor(40000, () -> GameState.requestStep == 4);
        waitFor(2000, () -> !main.game.network.isAlive()); // the parts are stored, then the task ends
        RecordStore store = RecordStore.openRecordStore(GameState.levelNetStore, false);
        // Record 2 of the level store holds this part and must match it exactly.
        assertArrayEquals(plan, store.getRecord(2));
        store.closeRecordStore();
        press(-7);
        shows(main.menu.items);
    }
}
