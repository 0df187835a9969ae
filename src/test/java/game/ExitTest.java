/*
 * Turns sound off through the menu, exits with soft key -6, and checks three things: the MIDlet
 * goes away, the canvas loop stops, and the saved record still holds sound off.
 */
package game;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitSavesTheRecordEndsTheLoopAndDestroysTheMidlet() throws Throwable {
        Phone.start();
        Phone.key(-6, 56, 56, -6, 56, 56, 56);
        assertFalse(Phone.flag("GameData", "soundEnabled"));
        // This key is pressed directly rather than through Phone.key, because Phone.key waits for
        // frames and syncs on the running MIDlet, which this key ends.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-6);
        Phone.waitFor("the launcher", () -> Phone.midlet() == null);
        assertFalse(Phone.flag("BoardCanvas", "running"));
        // Turning the flag on in memory and then reading the record store back proves that the off
        // value was written at exit.
        Phone.set("GameData", "soundEnabled", true);
        Phone.call("GameData", "persistRecords", false);
        assertFalse(Phone.flag("GameData", "soundEnabled"));
    }
}
