/*
 * Plays a level holding a coin and a hazard, before and after all four settings are cleared. It
 * reads the console lines printed by the sound and device stubs to see what the phone was asked,
 * and checks that the cleared flags come back in a newly built menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class SettingsTest extends RunningGame {

    /** Takes a coin and then dies on a hazard; returns what the phone was asked meanwhile. */
    static String coinAndHazard() throws Exception {
        int mark = console.length();
        playLevel(header(3, 16, 100), new byte[][] { FLOOR, { 5, 15, 44 }, { 8, 15, 29 } });
        holdUntil(-4, 3000, () -> GameState.lives == 2);
        return console.substring(mark);
    }

    @Test
    public void settingsSwitchSoundsVibraLightAndMusicAndAreKept() throws Exception {
        start(true);
        String asked = coinAndHazard();
        assertTrue(asked.contains("Sound.play") && asked.contains("startVibra"));

        select(GameState.uiStrings[4]);
        shows(main.menu.settings);
        boolean[] flags = new boolean[4];
        main.menu.settings.getSelectedFlags(flags);
        assertArrayEquals(new boolean[] { true, true, true, true }, flags);
        main.menu.settings.setSelectedFlags(new boolean[4]);
        int mark = console.length();
        main.menu.commandAction(main.menu.back, main.menu.settings);
        shows(main.menu.items);
        // Leaving settings with the light flag cleared switches the backlight off at once.
        assertTrue(console.substring(mark).contains("DeviceControl.setLights(0, 0)"));

        asked = coinAndHazard();
        assertFalse(asked.contains("Sound.") || asked.contains("startVibra"));

        // A menu built from scratch reads the kept flags back, so all four cleared ones stay
        // false.
        MenuScreen restarted = new MenuScreen(main, Display.getDisplay(main));
        restarted.settings.getSelectedFlags(flags);
        assertArrayEquals(new boolean[4], flags);
        mark = console.length();
        GameState.playMusic(11);
        assertFalse("the tune at start is silent", console.substring(mark).contains("Sound."));
    }
}
