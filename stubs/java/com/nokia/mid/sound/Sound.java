package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's tone player: a phone's sound hardware is not rebuilt, this only
 * says on the console what it was asked to play.
 */
public class Sound {

    public static final int FORMAT_TONE = 1;

    private final int length;

    public Sound(byte[] data, int type) {
        length = data.length;
    }

    /**
     * Ignored here, unlike Nokia's Sound, which sets the volume.
     */
    public void setGain(int gain) {
    }

    public void play(int loop) {
        System.out.println("Sound.play: tone sequence of " + length + " bytes, " + loop + " time(s)");
    }

    public void stop() {
        System.out.println("Sound.stop: tone sequence of " + length + " bytes");
    }
}
