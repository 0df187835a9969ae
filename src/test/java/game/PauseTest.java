package game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void pauseStopsTheFramesAndStartResumesThem() throws Throwable {
        Phone.start();
        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.sync(() -> { });
        int frame = Phone.num("frameCount");
        Thread.sleep(500);
        assertEquals(frame, Phone.num("frameCount"));
        // The phone shows a screen of its own meanwhile (MicroEmulator wrongly hides a canvas that
        // is made current again while it is current, so the resume is tried from another screen).
        Display.getDisplay(Phone.midlet()).setCurrent(new Form("Call"));
        // The host shows the new screen in one event, which queues the canvas's hideNotify as another.
        Phone.sync(() -> { });
        Phone.sync(() -> { });
        MIDletBridge.getMIDletAccess().startApp();
        Phone.frames(3);
    }
}
