/*
 * Checks the exit item of the main menu: MicroEmulator's bridge must drop this MIDlet and the
 * canvas's thread field must end null.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

public class ExitTest extends GameHarness {
    /** Exit from the main menu: destroyApp stops the game thread, notifyDestroyed ends the MIDlet. */
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Object game = MIDletBridge.getCurrentMIDlet();
        // LEFT wraps the cursor from play to exit.
        tap(LEFT);
        // The MIDlet ends with this key, and its event queue with it.
        display.keyPressed(LEFT_SOFT);
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != game);
        assertNull(field("thread"));
        assertFalse(MIDletBridge.getCurrentMIDlet() == game);
    }
}
