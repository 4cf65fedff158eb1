import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class ExitTest extends GameHarness {
    /** Exit from the main menu: destroyApp stops the game thread, notifyDestroyed ends the MIDlet. */
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Object game = MIDletBridge.getCurrentMIDlet();
        tap(LEFT, LEFT_SOFT);
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == game; i++) {
            Thread.sleep(10);
        }
        assertNull(field("thread"));
        assertFalse(MIDletBridge.getCurrentMIDlet() == game);
    }
}
