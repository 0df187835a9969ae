/*
 * Calls the game's board, match and score-table methods directly, through reflection on the event
 * thread of a game left at its intro. It checks the cells each method lists or marks and the
 * points each method scores. The board and mark arrays are the game's own, so each change is made
 * in place on the live game state.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The board and score-table rules that the jobs rest on, called on the running game at its intro. */
public class RulesTest {

    /**
     * A board with no run of three, which hasMatchesFindsARunAlreadyOnTheBoard confirms; each case
     * starts from a fresh copy of it.
     */
    static final String[] BASE = {
        "01234560", "34560123", "60123456", "23456012", "56012345", "12345601", "45601234", "01234560"};

    static byte[][] board;
    /**
     * clearMatches writes values into mark; cells it does not touch keep the -1 that clear() fills
     * in first.
     */
    static byte[][] mark;

    @BeforeClass
    public static void startAtTheIntro() throws Throwable {
        Phone.start();
        board = (byte[][]) Phone.get("GameData", "board");
        mark = (byte[][]) Phone.get("GameData", "mark");
    }

    /** BASE with cells changed, each given as "x,y=gem". */
    static void board(String... cells) {
        Phone.board(BASE);
        for (String cell : cells) {
            // Coordinates and gem are single digits at characters 0, 2 and 4, so "3,5=1" puts gem
            // 1 at x=3, y=5.
            board[cell.charAt(0) - '0'][cell.charAt(2) - '0'] = (byte) (cell.charAt(4) - '0');
        }
    }

    /** Runs findMatches and clearMatches for a swap already made; returns the points it scored. */
    static int clear(int x1, int y1, int x2, int y2) throws Throwable {
        // mark, the score, pointsValue, multiplier and bInsert are reset so that each call scores
        // from 0 at 15 points a line.
        for (byte[] column : mark) {
            java.util.Arrays.fill(column, (byte) -1);
        }
        Phone.set("BoardCanvas", "nScore", 0);
        Phone.set("BoardCanvas", "pointsValue", 15);
        Phone.set("BoardCanvas", "multiplier", 1);
        Phone.set("BoardCanvas", "bInsert", false);
        Phone.call("BoardCanvas", "findMatches", x1, y1, x2, y2);
        Phone.call("BoardCanvas", "clearMatches", x1, y1, x2, y2);
        // The fall that clearMatches starts is switched off, so the frame loop does not animate a
        // fall over the next test board.
        Phone.set("BoardCanvas", "bFallAnim", false);
        Phone.set("BoardCanvas", "nFallPhase", -1);
        return Phone.num("nScore");
    }

    /**
     * Lists the ptMatch entries whose x is not -1 as "x,y " strings, in the order the game stored
     * them.
     */
    static String matched() {
        int[][] ptMatch = (int[][]) Phone.get("BoardCanvas", "ptMatch");
        String cells = "";
        for (int[] cell : ptMatch) {
            cells += cell[0] == -1 ? "" : cell[0] + "," + cell[1] + " ";
        }
        return cells;
    }

    @Test
    public void matchesAlongXAlongYCrossingAndLShapedClearWithTheirScores() throws Throwable {
        Phone.sync(() -> {
            board("1,4=6", "2,4=6", "3,4=6", "3,5=1");
            // The 6 moved up to (3,4) completes 6,6,6 along y=4: one line worth 15 points, with
            // column 0 left untouched (-1 in mark).
            assertEquals(15, clear(3, 4, 3, 5));
            assertEquals("1,4 2,4 3,4 ", matched());
            assertEquals("3 2 -1", mark[1][4] + " " + mark[2][1] + " " + mark[0][4]);

            board("5,2=2", "5,3=2", "5,4=2", "5,5=2", "5,6=6", "4,3=0");
            // Four 2s along x=5 from y=2 to y=5 score 30, twice one line's 15, and set bFastFall.
            assertEquals(30, clear(5, 3, 4, 3));
            assertEquals("1 5 true", mark[5][5] + " " + mark[5][4] + " " + Phone.flag("BoardCanvas", "bFastFall"));
        });
        Phone.sync(() -> {
            board("2,3=6", "3,3=6", "4,3=6", "2,4=6", "2,5=6", "2,6=3");
            // The corner stands in both lines and is counted twice: 4 gems, 2 x 15 points.
            assertEquals(30, clear(2, 5, 2, 6));
            assertEquals("2,3 3,3 4,3 2,3 2,4 2,5 ", matched());
            assertEquals("1 2 3", mark[2][3] + " " + mark[3][3] + " " + mark[4][3]);
            // The cleared cell still holds its 6 after clearMatches; the board changes only once
            // the fall runs.
            assertEquals(6, board[2][4]);

            board("0,0=6", "0,1=6", "1,2=6", "2,2=6", "3,2=1");
            assertEquals(15, clear(2, 2, 3, 2));
            // (0,2) already holds 6 in BASE, so both lines meet at that corner and it is listed
            // twice. Yet this L scores 15, not 30, and sets bInsert.
            assertEquals("0,2 1,2 2,2 0,0 0,1 0,2 ", matched());
            assertEquals(true, Phone.flag("BoardCanvas", "bInsert"));
            assertEquals("6 6", mark[0][2] + " " + mark[0][1]);
        });
    }

    @Test
    public void hasMatchesFindsARunAlreadyOnTheBoard() throws Throwable {
        Phone.sync(() -> {
            board();
            assertEquals(false, Phone.call("BoardCanvas", "hasMatches"));
            board("5,2=2", "5,3=2", "5,4=2");
            assertEquals(true, Phone.call("BoardCanvas", "hasMatches"));
            assertEquals("5,2 5,3 5,4 ", matched());
            // Besides returning true, hasMatches fills ptMatch with the run and moves the
            // selection to the run's first cell.
            assertEquals("5,2", Phone.num("selX") + "," + Phone.num("selY"));
        });
    }

    @Test
    public void makesMatchAtTheBoardsEdgesAndNotWithTheMovingGemAsItsOwnNeighbour() throws Throwable {
        Phone.sync(() -> {
            board("6,0=5", "7,1=5", "0,1=1", "0,2=1", "0,6=1");
            // A gem entering an edge cell matches with the two cells on its inner side only. The 5
            // entering (7,0) lines up with (5,0) and (6,0). The 1 entering (0,0) or (0,7) lines up
            // along column 0. The last two swaps, (6,7) with (7,7) and (4,0) with (5,0), make no
            // line.
            assertEquals("true true true true false false ", makesMatch(
                    new int[][] {{7, 0, 7, 1}, {7, 1, 7, 0}, {0, 0, 1, 0}, {0, 7, 1, 7}, {6, 7, 7, 7}, {4, 0, 5, 0}}));
            // Each gem enters a cell whose two neighbours in a line are equal, one being the cell it leaves.
            board("4,0=2", "0,4=6", "3,7=1", "7,3=1");
            // For the swap of (3,0) and (2,0), the 2 entering (3,0) sits between (4,0)=2 and its
            // own old cell (2,0), which after the swap holds the 3.
            assertEquals("false false false false ", makesMatch(new int[][] {{3, 0, 2, 0}, {0, 3, 0, 2}, {3, 7, 2, 7}, {7, 5, 7, 4}}));
        });
    }

    /**
     * Calls makesMatch once per {x1, y1, x2, y2} and joins the results with spaces.
     */
    static String makesMatch(int[][] swaps) throws Throwable {
        String results = "";
        for (int[] s : swaps) {
            results += Phone.call("BoardCanvas", "makesMatch", s[0], s[1], s[2], s[3]) + " ";
        }
        return results;
    }

    @Test
    public void newBoardResetsTheSelectionAndRemoveMatchesLeavesNoRun() throws Throwable {
        Phone.sync(() -> {
            board("3,2=0", "3,3=0", "3,4=0", "0,7=1", "1,7=1", "2,7=1");
            // The runs at x=3 (y 2 to 4) and along y=7 (x 0 to 2) make removeMatches report true;
            // it is looped until it returns false, leaving no run.
            assertEquals(true, Phone.call("GameData", "removeMatches"));
            while ((Boolean) Phone.call("GameData", "removeMatches")) {
                continue;
            }
            assertEquals(false, Phone.call("BoardCanvas", "hasMatches"));
            Phone.set("BoardCanvas", "selX", 3);
            Phone.set("BoardCanvas", "cursorY", 5);
            Phone.call("GameData", "newBoard");
            assertEquals(false, Phone.call("BoardCanvas", "hasMatches"));
            // newBoard clears the selection and hint, moves the cursor to 0,0 and resets mark,
            // here at (4,4), to -1.
            assertEquals("-1 -1 0 0 -1", Phone.num("selX") + " " + Phone.num("hintX") + " " + Phone.num("cursorX") + " "
                    + Phone.num("cursorY") + " " + mark[4][4]);
        });
    }

    @Test
    public void rankAndInsertKeepTheTableInOrderAndNamesThreeLettersLong() throws Throwable {
        Phone.sync(() -> {
            String ranks = "";
            for (int points : new int[] {6000, 5000, 4999, 3000, 2999, 1000, 999}) {
                ranks += Phone.call("GameData", "getRank", points) + " ";
            }
            // Against 5000, 3000 and 1000, a score equal to an entry takes that entry's place, so
            // 5000 ranks 0 and 3000 ranks 1, while 999 gets -1.
            assertEquals("0 0 1 1 2 2 -1 ", ranks);
            // Rank -1 inserts nothing. Inserting at rank 1 shifts the lower entries down and drops
            // the last one, and the name is cut to three letters.
            Phone.call("GameData", "insertScore", -1, 999, "NO");
            Phone.call("GameData", "insertScore", 1, 4000, "ABCD");
            assertEquals("AAA 5000;ABC 4000;BBB 3000;", Phone.scores());
            Phone.call("GameData", "insertScore", 0, 9000, "Q");
            assertEquals("Q   9000;AAA 5000;ABC 4000;", Phone.scores());
            Phone.call("GameData", "insertScore", 2, 4500, "");
            // Short names are padded with spaces to three letters, so an empty name becomes three
            // spaces.
            assertEquals("Q   9000;AAA 5000;    4500;", Phone.scores());
        });
    }
}
