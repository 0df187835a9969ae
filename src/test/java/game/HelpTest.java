/*
 * Checks the help screen: 56 and 50 page forward and back, and paging past the second page leaves
 * help. The next menu item opens text group 1 on its own one-page screen. Help still works when
 * the menu is reached from the screen after a game over.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

    @Test
    public void helpPagesOnAndBackThenReturnAndAboutShowsItsOwnPageEvenAfterAGameOver() throws Throwable {
        Phone.start();
        Phone.key(-6, 56, 56, 56, -6);
        Phone.waitState(17);
        assertEquals(0, Phone.num("helpPage"));
        // The fourth main-menu item (three steps down from item 0) opens help with text group 0 on
        // page 0.
        assertEquals(0, ((Number) Phone.get("GameData", "textGroup")).intValue());
        Phone.key(56);
        assertEquals(1, Phone.num("helpPage"));
        Phone.key(50);
        assertEquals(0, Phone.num("helpPage"));
        // Help has two pages here, so a second forward press from page 1 returns to the intro.
        Phone.key(56, 56);
        assertEquals(2, Phone.num("dispState"));
        Phone.key(-6, 56, 56, 56, 56, -6);
        Phone.waitState(17);
        // One item lower opens text group 1, whose single page is left with one forward press.
        assertEquals(1, ((Number) Phone.get("GameData", "textGroup")).intValue());
        Phone.key(56);
        assertEquals(2, Phone.num("dispState"));
        Phone.play();
        Phone.set("BoardCanvas", "barLevel", 65);
        Phone.waitState(25);
        // A bar at 65 ends the round, and -7 leaves the screen shown after it (state 25); the menu
        // then opens help again.
        Phone.key(-7, -6, 56, 56, 56, -6);
        Phone.waitState(17);
        Phone.key(56, 56);
        assertEquals(2, Phone.num("dispState"));
    }
}
