/*
 * Writes sound, difficulty, the insane unlock and a score entry to the record store, then changes
 * each one and its menu label in memory. Reading the store back must restore every value and
 * relabel both menus to match.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void soundLevelScoresAndTheInsaneUnlockAreSavedAndReadBackWithTheMenuLabels() throws Throwable {
        Phone.start();
        byte[][] menuId = (byte[][]) Phone.get("BoardCanvas", "menuId");
        Phone.sync(() -> {
            Phone.set("GameData", "soundEnabled", false);
            Phone.set("BoardCanvas", "difficulty", (byte) 2);
            Phone.set("BoardCanvas", "insaneUnlocked", true);
            Phone.call("GameData", "setScoreEntry", 0, 7000, "XYZ");
            // persistRecords(true) writes the store, and the fields and labels are then changed so
            // that only the read-back can restore them.
            Phone.call("GameData", "persistRecords", true);
            Phone.set("GameData", "soundEnabled", true);
            Phone.set("BoardCanvas", "difficulty", (byte) 1);
            Phone.set("BoardCanvas", "insaneUnlocked", false);
            menuId[0][1] = menuId[1][2] = 11;
            menuId[0][2] = menuId[1][3] = 3;
        });
        Phone.reload();
        assertFalse(Phone.flag("GameData", "soundEnabled"));
        assertEquals(2, Phone.num("difficulty"));
        assertTrue(Phone.flag("BoardCanvas", "insaneUnlocked"));
        // Difficulty 2 relabels both level items to 12, and sound off relabels both sound items to
        // 2.
        assertEquals("12 12 2 2", menuId[0][1] + " " + menuId[1][2] + " " + menuId[0][2] + " " + menuId[1][3]);
        // setScoreEntry replaced the first entry in place, so the other two entries keep their
        // seeded values.
        assertEquals("XYZ 7000;BBB 3000;CCC 1000;", Phone.scores());
    }
}
