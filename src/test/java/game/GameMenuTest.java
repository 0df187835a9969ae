/*
 * Drives the in-game menu (menu group 1) through a round. Changing the level item and then
 * resuming restores the old level label. The last item ends the round back at the intro. New Game
 * with a ranking score asks for a name and then starts play, while ending a round asks for a name
 * and then returns to the intro.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameMenuTest {

    @Test
    public void resumeUndoesALevelChangeEndGameEndsTheRoundAndNewGameWithARankingScoreAsksTheNameOnce() throws Throwable {
        Phone.start();
        Phone.play();
        byte[][] menuId = (byte[][]) Phone.get("BoardCanvas", "menuId");
        Phone.key(-6);
        assertEquals(20, Phone.num("dispState"));
        assertEquals(1, Phone.num("menuGroup"));
        Phone.key(56, 56, -6);
        // While the menu is open, the level item shows the next level's label, 12.
        assertEquals(12, menuId[1][2]);
        Phone.key(50, 50, -6);
        assertEquals(6, Phone.num("dispState"));
        // Resume (item 0, reached by moving up twice from item 2) puts both menus' level labels
        // back to 11 and keeps difficulty 1.
        assertEquals(11, menuId[1][2]);
        assertEquals(11, menuId[0][1]);
        assertEquals(1, Phone.num("difficulty"));
        Phone.key(-6, 50, -6);
        // Moving up from item 0 wraps to the last item, which ends the round through state 26 and
        // back to the intro.
        Phone.waitState(26);
        Phone.waitState(2);
        Phone.play();
        Phone.score(2000);
        Phone.key(-6, 56, -6);
        assertEquals(14, Phone.num("dispState"));
        // A ranking score sends New Game to name entry first, with pendingNewGame recording that a
        // new round must follow.
        assertTrue(Phone.flag("BoardCanvas", "pendingNewGame"));
        Phone.key(56, 56, 56, 56, 56, 53, 53);
        // With the name accepted, the pending new game starts play (state 6) instead of returning
        // to the intro.
        Phone.waitState(6);
        Phone.score(2000);
        Phone.key(-6, 50, -6);
        Phone.waitState(14);
        Phone.key(56, 56, 56, 56, 56, 53, 53);
        Phone.waitState(2);
    }
}
