/*
 * Checks that the main menu's level item cycles the level labels with their points values, that
 * insane (13) joins the cycle only once unlocked, and that a new game takes its difficulty, points
 * and starting bar from the chosen level.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelTest {

    /**
     * Presses -6 once per argument (the values only count the presses) and records the label and
     * pointsValue after each press. The main-menu label menuId[0][1] must equal the in-game label
     * menuId[1][2].
     */
    static String levels(int... presses) throws Throwable {
        String seen = "";
        for (int press : presses) {
            Phone.key(-6);
            byte[][] menuId = (byte[][]) Phone.get("BoardCanvas", "menuId");
            assertEquals(menuId[0][1], menuId[1][2]);
            seen += menuId[0][1] + "/" + Phone.num("pointsValue") + " ";
        }
        return seen;
    }

    @Test
    public void levelItemCyclesTheLevelsAndSetsTheNewGamesDifficulty() throws Throwable {
        Phone.start();
        Phone.key(-6, 56);
        // Starting from 11, the cycle goes to 12 (20 points), then 10 (10 points), then 11 (15
        // points).
        assertEquals("12/20 10/10 11/15 ", levels(1, 2, 3));
        Phone.set("BoardCanvas", "insaneUnlocked", true);
        // Once unlocked, 13 at 25 points comes after 12 and before the cycle wraps to 10.
        assertEquals("12/20 13/25 10/10 ", levels(1, 2, 3));
        // After the last press the level is 10; moving up to item 0 starts a new game.
        Phone.key(50, -6);
        Phone.waitFor("help or play", () -> Phone.num("dispState") == 17);
        Phone.key(56, 56);
        Phone.waitState(6);
        // Level 10 gives difficulty 0, 10 points a match and a starting bar of 65, where level 11
        // starts at 32.
        assertEquals(0, Phone.num("difficulty"));
        assertEquals(10, Phone.num("pointsValue"));
        assertEquals(65, Phone.num("barLevel"));
    }
}
