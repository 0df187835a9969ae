package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadsTheResourceAndSeedsTheHighScores() throws Exception {
        Phone.start();
        assertEquals(100, Phone.num("loadProgress"));
        assertEquals(864, ((byte[][]) Phone.get("GameData", "animations"))[30].length);
        String scores = "";
        for (int i = 0; i < 3; i++) {
            scores += Phone.call("GameData", "getScoreName", i) + " " + Phone.call("GameData", "getScoreValue", i) + ";";
        }
        assertEquals("AAA 5000;BBB 3000;CCC 1000;", scores);
    }
}
