/*
 * Holds the one MIDlet instance in a static field, builds the BoardCanvas and loads saved records
 * on construction, then hands start, pause and destroy calls to that canvas.
 */
package game;

import javax.microedition.midlet.MIDlet;

public class BejeweledMidlet extends MIDlet {
    static BejeweledMidlet instance;

    static BoardCanvas game;
    private Thread thread;
    static long buildId = 21455885L;

    public BejeweledMidlet() {
        BejeweledMidlet.instance = this;
        game = new BoardCanvas();
        GameData.persistRecords(false);
    }

    public void startApp() {
        game.resumeDisplay();
    }

    public void pauseApp() {
        game.pause();
    }

    public void destroyApp(boolean flag) {
        game.onReset();
        this.notifyDestroyed();
    }
}
