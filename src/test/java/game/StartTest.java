/*
 * Checks that startup loads fully (loadProgress 100), that animation 30 holds 864 bytes, and that
 * the record store reads back the seeded table AAA 5000, BBB 3000, CCC 1000.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadsTheResourceAndSeedsTheHighScoresInTheRecordStore() throws Throwable {
        Phone.start();
        assertEquals(100, Phone.num("loadProgress"));
        assertEquals(864, ((byte[][]) Phone.get("GameData", "animations"))[30].length);
        Phone.reload();
        assertEquals("AAA 5000;BBB 3000;CCC 1000;", Phone.scores());
    }
}
