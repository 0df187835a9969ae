/*
 * Enters a name for a ranking score and checks that it is saved in place in the table and read
 * back from the record store. The table screen opened from the menu must stay up for more than
 * nine seconds before returning to the intro.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoreTest {

    @Test
    public void aRankingScoreEntersANameThatIsSavedAndShownAndTheTableLeavesAfterTenSeconds() throws Throwable {
        Phone.start();
        Phone.play();
        Phone.score(2000);
        // From play, -6, 50, -6 picks the menu's last item, which ends the round; 2000 ranks, so
        // name entry (state 14) follows.
        Phone.key(-6, 50, -6);
        Phone.waitState(14);
        Phone.key(50, 53, 54, 53, 53, 53);
        assertEquals("VWW", Phone.get("BoardCanvas", "strName"));
        Phone.key(54, 54, 54, 54, 53);
        assertEquals("VW", Phone.get("BoardCanvas", "strName"));
        Phone.key(54, 53);
        assertEquals(15, Phone.num("dispState"));
        // The two-letter name is padded with a space to three letters, and 2000 takes third place,
        // so the 1000 entry drops out.
        assertEquals("AAA 5000;BBB 3000;VW  2000;", Phone.scores());
        // The table is emptied in memory and read back from the record store, which proves the
        // name was saved.
        Phone.reload();
        assertEquals("AAA 5000;BBB 3000;VW  2000;", Phone.scores());
        Phone.key(53);
        Phone.waitState(2);
        // The same keys from the intro open the high-score table (state 15) instead.
        Phone.key(-6, 50, -6);
        assertEquals(15, Phone.num("dispState"));
        long shown = System.currentTimeMillis();
        Phone.waitState(2);
        // The table leaves for the intro on its own, only after more than 9 seconds have passed.
        assertTrue(System.currentTimeMillis() - shown > 9000);
    }
}
