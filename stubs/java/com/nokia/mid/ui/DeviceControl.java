package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's device control: a phone's backlight and vibra are not rebuilt,
 * this only says on the console what it was asked.
 */
public class DeviceControl {

    /**
     * Only printed here; Nokia's DeviceControl sets the backlight to this level.
     */
    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }

    public static void startVibra(int frequency, long duration) {
        System.out.println("DeviceControl.startVibra(" + frequency + ", " + duration + ")");
    }
}
