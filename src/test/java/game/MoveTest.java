/*
 * Plays a fixed board through cursor moves, a selection with its hint, a deselection, two refused
 * moves with their messages, and the known swap with its score, bar and fall.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoveTest {

    static String cursor() {
        return Phone.num("cursorX") + "," + Phone.num("cursorY") + " ";
    }

    /**
     * Checks that the refused-move message of the given type is showing with the selection
     * cleared, then waits for play to resume.
     */
    static void message(int type) throws Throwable {
        assertEquals(23, Phone.num("dispState"));
        assertEquals(type, Phone.num("messageType"));
        assertEquals(-1, Phone.num("selX"));
        Phone.waitState(6);
    }

    @Test
    public void selectSwapClearAndFallWithTheMessagesForRefusedMoves() throws Throwable {
        Phone.start();
        Phone.play();
        Phone.known();
        Phone.key(53);
        message(0);
        String path = "";
        for (int key : new int[] {52, 57, 49, 51, 55, 54, 54, 54, 50, 50}) {
            Phone.key(key);
            path += cursor();
        }
        // Each axis wraps between 0 and 7. From 0,0 the key 52 goes to 7,0, then 57 goes to 0,1 by
        // stepping x right and y down, then 51 from 7,0 goes to 0,7 by stepping x right and y up.
        assertEquals("7,0 0,1 7,0 0,7 7,0 0,0 1,0 2,0 2,7 2,6 ", path);
        Phone.key(53);
        // Selecting (2,6) marks its swap partner (2,7) as the hint.
        assertEquals("2,7", Phone.num("hintX") + "," + Phone.num("hintY"));
        Phone.key(50, 53);
        // A second 53 on a cell other than the hinted partner drops the selection without a
        // message.
        assertEquals(-1, Phone.num("selX"));
        assertEquals(6, Phone.num("dispState"));
        Phone.key(53, 54, 53);
        message(1);
        assertEquals("2,6 ", cursor());
        Phone.key(53, 49, 53);
        message(2);
        // The second refused move leaves penalty at 2 and incr at 3.
        assertEquals(2, Phone.num("penalty"));
        assertEquals(3, Phone.num("incr"));
        Phone.swap();
        assertEquals(15, Phone.num("nScore"));
        // Clearing three 0s scores 15 at pointsValue 15, and the bar falls from 32 to 30.
        assertEquals(30, Phone.num("barLevel"));
        byte[][] board = (byte[][]) Phone.get("GameData", "board");
        // The cells above the cleared row y=7 fall by one: 4 from (0,6), 5 from (1,6), the swapped
        // 2 from (2,6), and 3 from (2,5) onto (2,6).
        assertEquals("4523", "" + board[0][7] + board[1][7] + board[2][7] + board[3][7]);
        assertEquals(3, board[2][6]);
    }
}
