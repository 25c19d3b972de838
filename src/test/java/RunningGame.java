import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs the real MIDlet in this JVM (one a JVM) beside the game server stand-in, and drives it as a
 * player does.
 */
public class RunningGame {
    /**
     * Static because the MIDlet runs once per JVM and every test class reads the same one.
     */
    static Main main;
    static HttpServer server;
    static final StringBuffer console = new StringBuffer();

    /** Starts the server stand-in on the given level folder, points the game at it, starts the MIDlet. */
    static void start(boolean waitForMenu) throws Exception {
        final PrintStream out = System.out;
        // Everything printed, including the stubs' reports, also goes into console, where tests
        // look for what the phone was asked.
        System.setOut(new PrintStream(out, true) {
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                console.append(new String(b, off, len));
            }
        });
        serve(new File("stubs/levels"));
        // With the system class loader the tests see the same GameState statics as the MIDlet.
        // With memory RMS, record stores last only as long as this JVM.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--device",
                "org/microemu/device/default/128x128.xml", "Main" });
        main = GameState.midlet;
        if (waitForMenu) {
            // Loading may take a while, so this waits up to 10 s for the menu.
            waitFor(10000, () -> current() == main.menu.items);
        }
    }

    /** A server stand-in on a free port serving the folder, which the game's next lookup reaches. */
    static void serve(File levels) throws IOException {
        server = GameServer.start(0, levels);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    static Displayable current() {
        return Display.getDisplay(main).getCurrent();
    }

    /** Waits for the display to show the screen (setCurrent takes effect later). */
    static void shows(Displayable screen) throws Exception {
        waitFor(2000, () -> current() == screen);
    }

    static void waitFor(long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // A timeout fails the test like a failed assert.
                throw new AssertionError("not reached within " + millis + " ms");
            }
            Thread.sleep(2);
        }
    }

    /** The phone's keypad: key events reach the screen shown through the emulator's event queue. */
    static DisplayAccess keypad() {
        return MIDletBridge.getMIDletAccess(main).getDisplayAccess();
    }

    static void press(int keyCode) throws InterruptedException {
        keypad().keyPressed(keyCode);
        // The pause lets the game see the key held before it is released.
        Thread.sleep(60);
        keypad().keyReleased(keyCode);
        Thread.sleep(30);
    }

    /** Holds the key until the condition holds. */
    static void holdUntil(int keyCode, long millis, Callable<Boolean> condition) throws Exception {
        keypad().keyPressed(keyCode);
        try {
            waitFor(millis, condition);
        } finally {
            keypad().keyReleased(keyCode);
            Thread.sleep(30);
        }
    }

    static void select(String row) {
        main.menu.items.setSelectedIndex(main.menu.findIndex(null, row, false), true);
        main.menu.commandAction(List.SELECT_COMMAND, main.menu.items);
    }

    /** Plays bonus level 1 of the given levels, kept as the download keeps them, from the menu. */
    static void playBonus(short[][] headers, byte[][][] plans, short[][][] enemies) throws Exception {
        ByteArrayOutputStream header = new ByteArrayOutputStream(), plan = new ByteArrayOutputStream(),
                enemy = new ByteArrayOutputStream();
        // Each level adds its shorts to one header record. For the plan it adds a count written as
        // one byte (only the low 8 bits are kept), each record followed by 126, then 127. For
        // enemies it adds short triples ended by -1.
        for (int level = 0; level < headers.length; level++) {
            for (short value : headers[level]) {
                new DataOutputStream(header).writeShort(value);
            }
            plan.write(plans[level].length);
            for (byte[] record : plans[level]) {
                plan.write(record);
                plan.write(126);
            }
            plan.write(127);
            for (short[] triple : enemies[level]) {
                for (short value : triple) {
                    new DataOutputStream(enemy).writeShort(value);
                }
            }
            new DataOutputStream(enemy).writeShort(-1);
        }
        waitFor(5000, () -> GameState.screenState != 1); // a restart of the level before is loaded
        try {
            // The store is recreated so that it holds only these three records, with IDs 1, 2 and
            // 3 in this order.
            RecordStore.deleteRecordStore(GameState.levelNetStore);
        } catch (RecordStoreNotFoundException e) {
        }
        RecordStore store = RecordStore.openRecordStore(GameState.levelNetStore, true);
        for (ByteArrayOutputStream part : new ByteArrayOutputStream[] { header, plan, enemy }) {
            store.addRecord(part.toByteArray(), 0, part.size());
        }
        store.closeRecordStore();
        select(GameState.uiStrings[28]);
        waitFor(5000, () -> GameState.screenState == 2);
    }

    /** Plays a single bonus level from the menu. */
    static void playLevel(short[] header, byte[][] plan, short[]... enemies) throws Exception {
        playBonus(new short[][] { header }, new byte[][][] { plan }, new short[][][] { enemies });
    }

    /** A level header: spawn (column, row) for the start and the three restarts, and its seconds. */
    static short[] header(int column, int row, int seconds) {
        // The start spawn comes first, then restart spawns at columns 30, 55 and 80 on row 16. The
        // next four values are kept as given, and the seconds come last.
        return new short[] { (short) column, (short) row, 30, 16, 55, 16, 80, 16, 100, 150, 250, 1, (short) seconds };
    }

    /** An enemy: type, fixed coordinate, speed, range start and end in pixels. */
    static short[] enemy(int type, int fixed, int speed, int start, int end) {
        // Fixed keeps the low 11 bits under the type, and start keeps the low 12 bits under the
        // speed. A larger value spills into the next field. For example, enemy(2, 100, 3, 40, 200)
        // gives 4196, 12328, 200.
        return new short[] { (short) (type << 11 | fixed), (short) (speed << 12 | start), (short) end };
    }

    static final byte[] FLOOR = { 0, 16, 100, 4, 1 };

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses. A renamed
        // field fails here at run time, not at compile time.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static Player player() throws Exception {
        return (Player) field(main.loop, "player");
    }

    static TileMap floor() throws Exception {
        return (TileMap) field(main.loop, "floorGrid");
    }

    static MovingSprite enemy(int index) throws Exception {
        return (MovingSprite) ((java.util.Vector) field(main.loop, "enemies")).elementAt(index);
    }

    /** The player's position on the map, in pixels. */
    static int mapX() throws Exception {
        // For example, a player at 40 on a map shifted to -24 is at 64.
        return player().getPosX() - floor().getPosX();
    }

    static int mapY() throws Exception {
        return player().getPosY() - floor().getPosY();
    }
}
