/*
 * Checks that gems lining up after the fall score at a doubled multiplier, and that the multiplier
 * drops back to 1 at the next selection.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CascadeTest {

    @Test
    public void aLineMadeByTheFallClearsAtDoubleMultiplierUntilTheNextSelection() throws Throwable {
        Phone.start();
        Phone.play();
        Phone.known();
        Phone.sync(() -> {
            byte[][] board = (byte[][]) Phone.get("GameData", "board");
            // After the fall, (1, 5) and (2, 5) hold these two 4s beside the 4 at (3, 5).
            board[1][4] = 4;
            board[2][4] = 4;
        });
        Phone.swap();
        // The swap's three 0s score 15 at multiplier 1, and the fallen line of three 4s then
        // scores 15 more at multiplier 2.
        assertEquals(15 + 2 * 15, Phone.num("nScore"));
        assertEquals(2, Phone.num("multiplier"));
        // Selecting a gem with 53 ends the cascade chain, so the multiplier returns to 1.
        Phone.key(53);
        assertEquals(1, Phone.num("multiplier"));
    }
}
