/*
 * Opens the main menu with soft key -7 and checks that its items wrap in both directions and that
 * -6 on item 6 returns to the intro.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void softKeyOpensTheMenuWhoseItemsWrapAndBackReturnsToTheIntro() throws Throwable {
        Phone.start();
        Phone.key(-7);
        assertEquals(20, Phone.num("dispState"));
        assertEquals(0, Phone.num("menuGroup"));
        assertEquals(0, Phone.num("menuIndex"));
        Phone.key(50);
        // Moving up from item 0 wraps to item 7, so the menu has eight items, and two steps down
        // wrap round to item 1.
        assertEquals(7, Phone.num("menuIndex"));
        Phone.key(56, 56);
        assertEquals(1, Phone.num("menuIndex"));
        Phone.key(50, 50, 50);
        assertEquals(6, Phone.num("menuIndex"));
        Phone.key(-6);
        assertEquals(2, Phone.num("dispState"));
    }
}
