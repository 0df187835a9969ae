// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): there is no vibrator here, so
// stopping it does nothing.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void stopVibra() {
    }
}
