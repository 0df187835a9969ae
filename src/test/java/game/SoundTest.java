/*
 * Toggles the sound item from the main menu and checks that both menus' labels follow the flag. It
 * also checks the sound object's state when the high-score table plays its tone with sound off and
 * again with sound back on.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class SoundTest {

    @Test
    public void soundItemFlipsInBothMenusAndSoundOffStartsNoTone() throws Throwable {
        Phone.start();
        byte[][] menuId = (byte[][]) Phone.get("BoardCanvas", "menuId");
        assertEquals(0, Phone.soundState());
        // The sound item sits at index 2 in the main menu and index 3 in the in-game menu; off
        // shows label 2 in both.
        Phone.key(-6, 56, 56, -6);
        assertFalse(Phone.flag("GameData", "soundEnabled"));
        assertEquals(2, menuId[0][2]);
        assertEquals(2, menuId[1][3]);
        assertEquals(1, Phone.soundState());
        // Moving up three from the sound item wraps to the last item, the high-score table (state
        // 15).
        Phone.key(50, 50, 50, -6);
        Phone.waitState(15);
        Phone.waitFor("the table's tone", () -> !Phone.flag("BoardCanvas", "startSound"));
        // With sound off, the table's tone leaves the state at 1 both while the table shows and
        // after the return to the intro.
        assertEquals(1, Phone.soundState());
        Phone.key(53);
        Phone.waitState(2);
        assertEquals(1, Phone.soundState());
        Phone.key(-6, 56, 56, -6);
        assertEquals(3, menuId[0][2]);
        assertEquals(3, menuId[1][3]);
        Phone.key(50, 50, 50, -6);
        Phone.waitFor("the table's tone", () -> !Phone.flag("BoardCanvas", "startSound"));
        // With sound on, the table's tone brings the state back to 0.
        assertEquals(0, Phone.soundState());
    }
}
