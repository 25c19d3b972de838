/*
 * Builds the main menu as a List and routes the commands of the menu, the settings list, the
 * nickname form and the upload form through one commandAction, which tells them apart by their
 * Displayable. The constructor restores the settings flags, six highscore rows and any saved level
 * from record stores; the settings, highscore and continue stores each keep their data in record 1
 * through read and write. Game starts go through begin and startLevel, which set the shared
 * GameState fields and hand the display to main.game, and network jobs go through send. The
 * Continue and load rows come and go by text and are found again with findIndex.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.nokia.mid.ui.DeviceControl;

/**
 * The main menu: one implicit List whose rows start a game, show the highscores, download and play
 * the bonus levels and change the settings. Progress, highscores and settings are kept in record
 * stores.
 */
public class MenuScreen implements CommandListener {
    /**
     * True while a bonus game (the downloaded levels) is in play.
     */
    public static boolean bonusGame = false;
    public DisplayManager homeScreen;
    public List items;
    /**
     * Highscore rows (ListEntry), best first.
     */
    public Vector scores = new Vector();

    private Main main;
    private Display display;
    private String[] ui = GameState.uiStrings;
    /**
     * The mode (2 standard, 3 bonus) of the level that the Load game row resumes.
     */
    private int loadMode = 2;
    List settings;
    Form nickname, upload;
    TextField name;
    Command back, ok, yes, no;

    public MenuScreen(Main main, Display display) {
        this.main = main;
        this.display = display;
        items = new List(ui[0], List.IMPLICIT);
        // Indexes into ui of the fixed menu rows, in display order; the Continue row (ui[1]) and
        // the load row (starting ui[3]) are inserted later and found by their text.
        int[] rows = { 2, 5, 18, 28, 4, 8 };
        for (int i = 0; i < rows.length; i++) {
            items.append(ui[rows[i]], null);
        }
        items.setCommandListener(this);
        homeScreen = new DisplayManager(display, items);

        back = new Command(ui[12], Command.BACK, 1);
        ok = new Command(ui[16], Command.OK, 1);
        yes = new Command(GameState.hintStrings[13], Command.OK, 1);
        no = new Command(GameState.hintStrings[14], Command.BACK, 1);

        settings = new List(ui[4], List.MULTIPLE);
        boolean[] flags = { true, true, true, true };
        int[] names = { 9, 10, 11, 13 };
        // With no settings record, in is null, so nothing is read and every flag stays true.
        DataInputStream in = read(GameState.settingsStore);
        try {
            for (int i = 0; i < flags.length; i++) {
                settings.append(ui[names[i]], null);
                flags[i] = in == null || in.readBoolean();
            }
        } catch (IOException e) {
        }
        settings.setSelectedFlags(flags);
        settings.addCommand(back);
        settings.setCommandListener(this);
        // Applied at once, so sound, vibration, lights and music follow the stored choice before
        // any game starts.
        applySettings(flags);

        in = read(GameState.highscoreStore);
        try {
            for (int i = 0; i < 6; i++) {
                // With no highscore record, the table is six default rows named ui[17] with score
                // 0. Otherwise six name and score pairs are read, in the order commandAction
                // writes them.
                scores.addElement(in == null ? new ListEntry(ui[17], 0) : new ListEntry(in.readUTF(), in.readInt()));
            }
        } catch (IOException e) {
        }

        in = read(GameState.continueStore);
        try {
            if (in != null) {
                GameState.savedLevel = in.readInt();
                GameState.startScore = in.readInt();
                // The load row goes just after the ui[2] row, which is index 1 with the fixed
                // rows, reading for example ui[3] + " (Level:2)". Only the standard continue store
                // is read here, so loadMode stays 2 for this row.
                items.insert(findIndex(null, ui[2], true) + 1, ui[3] + " (Level:" + GameState.savedLevel + ")", null);
            }
        } catch (IOException e) {
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (d == settings) {
            boolean[] flags = new boolean[4];
            // Any command on the settings list saves the current ticks as four booleans, applies
            // them and returns home.
            settings.getSelectedFlags(flags);
            applySettings(flags);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                for (int i = 0; i < flags.length; i++) {
                    out.writeBoolean(flags[i]);
                }
            } catch (IOException e) {
            }
            write(GameState.settingsStore, bytes);
            homeScreen.goHome();
        } else if (d == nickname) {
            // placeOf puts the new row above every row it strictly beats, and dropping the last
            // row keeps six rows. Example: rows 100, 50, 30, 0, 0, 0 and a score of 15 insert at
            // place 3, then the last 0 is dropped.
            scores.insertElementAt(new ListEntry(name.getString(), GameState.score), placeOf(GameState.score));
            scores.removeElementAt(scores.size() - 1);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                // Written in the same name-then-score order that the constructor reads back.
                for (int i = 0; i < scores.size(); i++) {
                    out.writeUTF(((ListEntry) scores.elementAt(i)).name);
                    out.writeInt(((ListEntry) scores.elementAt(i)).score);
                }
            } catch (IOException e) {
            }
            write(GameState.highscoreStore, bytes);
            // Asks whether to upload; the answer comes back to the d == upload branch.
            upload = new Form(GameState.hintStrings[15]);
            upload.append(GameState.hintStrings[16]);
            upload.addCommand(yes);
            upload.addCommand(no);
            upload.setCommandListener(this);
            display.setCurrent(upload);
        } else if (d == upload) {
            if (c == yes) {
                // The name and score are copied into GameState before send, so the network task
                // uploads this entry; the request type is 0 and the screen state is 3.
                GameState.uploadScore = GameState.score;
                GameState.playerName = name.getString();
                GameState.nameSaved = false;
                GameState.scorePlace = -1;
                send(0, 3);
            } else {
                homeScreen.goHome();
            }
        } else {
            // Rows are matched by text rather than by index, because the Continue and load rows
            // shift the fixed rows down.
            String row = items.getString(items.getSelectedIndex());
            if (row.equals(ui[1])) {
                resetMenu();
                GameState.timerStopped = false;
                GameState.screenState = 2;
                homeScreen.navigateTo(main.game);
            } else if (row.equals(ui[2])) {
                begin(1, 0, 2);
            } else if (row.startsWith(ui[3])) {
                begin(GameState.savedLevel, GameState.startScore, loadMode);
            } else if (row.equals(ui[5])) {
                GameState.screenState = 3;
                homeScreen.navigateTo(main.game);
            } else if (row.equals(ui[18])) {
                // requestStep starts at 0 for each download, and send(1, 5) then runs the request
                // with screen state 5.
                GameState.requestStep = 0;
                send(1, 5);
            } else if (row.equals(ui[28])) {
                if (levelsDownloaded()) {
                    begin(1, 0, 3);
                } else {
                    // Passing items as the next displayable brings the menu back once the alert is
                    // dismissed.
                    display.setCurrent(new Alert(ui[31], ui[30], null, AlertType.ERROR), items);
                }
            } else if (row.equals(ui[4])) {
                homeScreen.navigateTo(settings);
            } else if (row.equals(ui[8])) {
                main.exit();
            }
        }
    }

    /**
     * Puts Continue at the top of the menu while a game is paused.
     */
    public void pause() {
        // The check keeps a second pause from adding a second Continue row.
        if (findIndex(null, ui[1], true) == -1) {
            items.insert(0, ui[1], null);
        }
    }

    /**
     * Takes Continue away: the game in play has ended.
     */
    public void resetMenu() {
        int row = findIndex(null, ui[1], true);
        if (row != -1) {
            items.delete(row);
        }
    }

    /**
     * Shown after a game over: a score that enters the highscore table asks for the nickname.
     */
    public void showMenu() {
        // placeOf returns scores.size() unless the score is strictly above the last row. A tie
        // with the lowest row, such as 0 against a default row, therefore asks nothing.
        if (placeOf(GameState.score) < scores.size()) {
            name = new TextField(ui[14], "", 10, TextField.ANY);
            nickname = new Form(ui[15]);
            nickname.append(name);
            nickname.addCommand(ok);
            nickname.setCommandListener(this);
            display.setCurrent(nickname);
        }
    }

    /**
     * Plays GameState.levelNumber of the jar's levels (mode 2) or of the downloaded ones (mode
     * 3), keeping the progress of that mode.
     */
    public void startLevel(int mode) {
        // The two static flags record which level set is in play; this class only ever passes mode
        // 2 or 3.
        GameLoop.useResourceFiles = mode == 2;
        bonusGame = mode == 3;
        // Progress is kept only from level 2 on, so level 1 writes no load record. loadMode
        // follows the mode, so the load row resumes the same level set.
        if (GameState.levelNumber > 1) {
            loadMode = mode;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            try {
                out.writeInt(GameState.levelNumber);
                out.writeInt(GameState.score);
            } catch (IOException e) {
            }
            // Bonus progress goes to its own store, which clearProgress deletes.
            write(bonusGame ? GameState.continueNetStore : GameState.continueStore, bytes);
        }
        GameState.screenState = 1;
        // Navigates only when the game is not already the current screen.
        if (display.getCurrent() != main.game) {
            homeScreen.navigateTo(main.game);
        }
    }

    /**
     * The row of list (the menu when null) that is text, or that starts with it when not exact;
     * -1 when there is none.
     */
    public int findIndex(List list, String text, boolean exact) {
        List rows = list == null ? items : list;
        for (int i = 0; i < rows.size(); i++) {
            if (exact ? rows.getString(i).equals(text) : rows.getString(i).startsWith(text)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Forgets the bonus game's progress: new bonus levels were downloaded.
     */
    public void clearProgress() {
        try {
            // A failure, for example when no such store exists yet, is ignored.
            RecordStore.deleteRecordStore(GameState.continueNetStore);
        } catch (RecordStoreException e) {
        }
        int row = findIndex(null, ui[3], false);
        // Only a load row that resumes mode 3 is removed; a row for the jar's levels stays.
        if (loadMode == 3 && row != -1) {
            items.delete(row);
            loadMode = 2;
        }
    }

    private void begin(int level, int score, int mode) {
        // resetMenu comes first, so a new game removes a paused game's Continue row.
        resetMenu();
        GameState.levelNumber = level;
        GameState.score = score;
        GameState.lives = 3;
        GameState.checkpoint = 0;
        // Lives, checkpoint and loadedLevel are reset along with level and score before startLevel
        // uses them.
        GameState.loadedLevel = -1;
        startLevel(mode);
    }

    private void send(int requestType, int screen) {
        GameState.requestType = requestType;
        GameState.screenState = screen;
        // A new NetworkTask is made for each request and begun before the game screen is shown.
        main.game.network = new NetworkTask(main);
        main.game.network.begin();
        homeScreen.navigateTo(main.game);
    }

    private int placeOf(int score) {
        int place = scores.size();
        // Moves up while the score is strictly greater than the row above, so a tie lands below
        // the existing row; the result lies between 0 and scores.size().
        while (place > 0 && score > ((ListEntry) scores.elementAt(place - 1)).score) {
            place--;
        }
        return place;
    }

    private void applySettings(boolean[] flags) {
        // The flag order matches the settings rows ui[9], ui[10], ui[11] and ui[13].
        GameState.soundsOn = flags[0];
        GameState.vibraOn = flags[1];
        // Backlight 0 is set to 100 or 0 through Nokia's DeviceControl.
        DeviceControl.setLights(0, flags[2] ? 100 : 0);
        GameState.musicOn = flags[3];
    }

    private boolean levelsDownloaded() {
        try {
            RecordStore rs = RecordStore.openRecordStore(GameState.levelNetStore, true);
            // Exactly three records are needed. Records 1 to 3 are then checked, and a null record
            // or one holding a single zero byte counts as not downloaded.
            boolean all = rs.getNumRecords() == 3;
            for (int i = 1; all && i <= 3; i++) {
                byte[] b = rs.getRecord(i);
                all = b != null && !(b.length == 1 && b[0] == 0);
            }
            rs.closeRecordStore();
            return all;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    private static DataInputStream read(String store) {
        try {
            // Opening with create true turns a missing store into an empty one, so the first run
            // gets null instead of an exception.
            RecordStore rs = RecordStore.openRecordStore(store, true);
            byte[] b = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return b == null ? null : new DataInputStream(new ByteArrayInputStream(b));
        } catch (RecordStoreException e) {
            return null;
        }
    }

    private static void write(String store, ByteArrayOutputStream bytes) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            byte[] b = bytes.toByteArray();
            // The first write adds record 1 and later writes overwrite it, so each store written
            // here holds one record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(b, 0, b.length);
            } else {
                rs.setRecord(1, b, 0, b.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }
}
