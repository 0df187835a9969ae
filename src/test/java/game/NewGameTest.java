/*
 * Checks that the first New Game goes through help and then starts a round at bar 32 and score 0.
 * The new board must hold gems 0 to 6 only, with no run of three, and must offer at least one
 * move.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void firstNewGameShowsHelpThenStartsARoundOnAPlayableBoard() throws Throwable {
        Phone.start();
        // The second -6 picks item 0, New Game, and on the first game bFirstHelp shows help (state
        // 17) before play.
        Phone.key(-6, -6);
        Phone.waitState(17);
        assertTrue(Phone.flag("BoardCanvas", "bFirstHelp"));
        Phone.key(56, 56);
        Phone.waitState(6);
        assertEquals(32, Phone.num("barLevel"));
        assertEquals(0, Phone.num("nScore"));
        byte[][] board = (byte[][]) Phone.get("GameData", "board");
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // Cells with x or y at 6 or more are not checked as a run start, so every index
                // stays within 0 to 7.
                boolean alongX = x < 6 && board[x][y] == board[x + 1][y] && board[x][y] == board[x + 2][y];
                boolean alongY = y < 6 && board[x][y] == board[x][y + 1] && board[x][y] == board[x][y + 2];
                assertTrue("run at " + x + "," + y, !alongX && !alongY && board[x][y] >= 0 && board[x][y] < 7);
            }
        }
        boolean[] move = new boolean[1];
        // findMove runs on the event thread so that it reads the board between frames; true means
        // some swap makes a line.
        Phone.sync(() -> move[0] = (Boolean) Phone.call("BoardCanvas", "findMove", false));
        assertTrue(move[0]);
    }
}
