/*
 * Steps one running game through the bar and the round's flow in name order, so each test inherits
 * the state the previous one left. Each test must end back in play (state 6) with a still board.
 * Fields are mostly set through Phone.known or inside Phone.sync so that the game loop sees them
 * between frames.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The bar and the round's flow, in order on one running game, each step starting in play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {

    @BeforeClass
    public static void startARound() throws Throwable {
        Phone.start();
        Phone.play();
    }

    @Test
    public void a_fullBarEndsTheRoundThroughGameOverWhichAHeldKeySkipsAfter3Seconds() throws Throwable {
        // A bar at 65 is full; the round goes through state 26 to game over (state 18).
        Phone.set("BoardCanvas", "barLevel", 65);
        Phone.waitState(26);
        Phone.waitState(18);
        // The 3-count for the held key is taken from the point at which startSound has cleared.
        Phone.waitFor("the game-over picture", () -> !Phone.flag("BoardCanvas", "startSound"));
        int shown = Phone.num("lastActionTime");
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(53);
        Phone.waitState(25);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(53);
        // lastActionTime has advanced by exactly 3 when the held key 53 moves past game over to
        // state 25.
        assertEquals(3, Phone.num("lastActionTime") - shown);
        Phone.key(-6);
        Phone.waitState(6);
        // -6 from there starts a new round with the bar reset to 32 and the score to 0.
        assertEquals(32, Phone.num("barLevel"));
        assertEquals(0, Phone.num("nScore"));
    }

    @Test
    public void b_emptyBarGivesTheLevelBonusAndANewRound() throws Throwable {
        Phone.known();
        // The bar is emptied inside sync, after known() has fixed the board, so the game sees both
        // in the same frame.
        Phone.sync(() -> Phone.set("BoardCanvas", "barLevel", 0));
        Phone.waitState(19);
        Phone.waitState(6);
        // The level bonus is 240 at this level, and the score may be higher if the new board's
        // fall clears lines.
        assertEquals(240, Phone.num("levelBonus"));
        assertTrue(Phone.num("nScore") >= 240);
        // The test waits for the bonus fall to settle so that the next test starts with a still
        // board.
        Phone.waitFor("the bonus fall", () -> !Phone.flag("BoardCanvas", "bMatchActive") && Phone.num("nFallPhase") == -1);
    }

    @Test
    public void c_aThousandPointsShowTheBannerOncePerThousand() throws Throwable {
        Phone.known();
        // 985 plus the swap's 15 makes exactly 1000, and checkpoint1000 at 0 means the banner is
        // still due for this thousand.
        Phone.score(985);
        Phone.set("BoardCanvas", "checkpoint1000", 0);
        Phone.swap();
        assertEquals(21, Phone.num("dispState"));
        Phone.key(53);
        // 53 dismisses the banner (state 21), and the checkpoint moves to 1000 so that the same
        // thousand shows nothing again.
        assertEquals(6, Phone.num("dispState"));
        assertEquals(1000, Phone.num("checkpoint1000"));
    }

    @Test
    public void d_fiveThousandPointsBringTheLevelUpWhoseAcceptUnlocksInsane() throws Throwable {
        Phone.known();
        Phone.sync(() -> {
            // Difficulty 2 with 20 points a match matches level 12, the level just below insane.
            Phone.set("BoardCanvas", "difficulty", (byte) 2);
            Phone.set("BoardCanvas", "pointsValue", 20);
        });
        // 4980 plus the swap's 20 makes exactly 5000, which opens the level-up screen (state 24).
        Phone.score(4980);
        Phone.swap();
        Phone.waitState(24);
        Phone.key(-6);
        Phone.waitState(6);
        // Accepting moves to difficulty 3 and relabels the in-game level item 13. Reading the
        // record store back sets insaneUnlocked again, which shows the unlock was saved.
        assertEquals(3, Phone.num("difficulty"));
        assertEquals(5000, Phone.num("nScore"));
        assertEquals(5000, Phone.num("checkpoint5000"));
        assertEquals(13, ((byte[][]) Phone.get("BoardCanvas", "menuId"))[1][2]);
        Phone.set("BoardCanvas", "insaneUnlocked", false);
        Phone.reload();
        assertTrue(Phone.flag("BoardCanvas", "insaneUnlocked"));
    }

    @Test
    public void e_fiftyIdleSecondsBringTheHintBannerThenTheBlinkingHint() throws Throwable {
        Phone.known();
        // lastActionTime at -50 makes the game count fifty idle seconds at once. The hint banner
        // (state 22) shows, then play resumes with two flashing hint cells until nHintTimer
        // reaches -1.
        Phone.sync(() -> Phone.set("BoardCanvas", "lastActionTime", -50L));
        Phone.waitState(22);
        Phone.waitState(6);
        assertTrue(Phone.num("nHintTimer") >= 0 && Phone.num("flashX1") != -1 && Phone.num("flashX2") != -1);
        Phone.waitFor("the hint's end", () -> Phone.num("nHintTimer") == -1);
        assertEquals(-1, Phone.num("flashX1"));
    }

    @Test
    public void f_onInsaneFiveThousandPointsGoBackToPlayAndTheNextFiveThousandCount() throws Throwable {
        Phone.known();
        // On insane, passing 10000 gives no further level change: play resumes and checkpoint5000
        // records 10000.
        Phone.score(9980);
        Phone.swap();
        Phone.waitState(6);
        Phone.frames(2);
        assertEquals(10000, Phone.num("checkpoint5000"));
    }

    @Test
    public void g_aMessageHoldsTheBarClockOnlyWhileItShows() throws Throwable {
        Phone.known();
        // Selecting a gem and then one two cells away is refused with a message (state 23).
        Phone.key(53, 54, 54, 53);
        assertEquals(23, Phone.num("dispState"));
        Phone.waitState(6);
        Phone.frames(2);
        // With lastTick 5 seconds back after the message, the bar must rise from 32 by exactly 4,
        // so the message's own time added nothing to the rise.
        Phone.sync(() -> Phone.set("BoardCanvas", "lastTick", System.currentTimeMillis() - 5000L));
        Phone.frames(2);
        assertEquals(32 + 4, Phone.num("barLevel"));
    }
}
