// Stand-in for the Nokia UI API's DeviceControl. The backlight is a device the emulator does not
// have, so this only keeps the level last asked for.
package com.nokia.mid.ui;

public class DeviceControl {
    private static int lightLevel;

    /**
     * Ignores light; Nokia's setLights drives the backlight.
     */
    public static void setLights(int light, int level) {
        lightLevel = level;
    }
}
