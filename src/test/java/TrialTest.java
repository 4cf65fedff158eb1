/*
 * Calls the trial check a second time in the same run, then reads the Form it puts up and tries
 * keys on it.
 */
import com.brabetix.billing.midp.MasUrl;
import com.brabetix.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class TrialTest extends GameHarness {
    /** The launch that reached the main menu was counted: with one launch allowed, the next check shows the message. */
    @Test
    public void countedLaunchExpiresTheTrial() throws Exception {
        assertTrue(TrialOnLaunches.expirationOnLaunches(MIDletBridge.getCurrentMIDlet()));
        // Display.setCurrent may take effect later, so the test waits for the switch.
        waitUntil(() -> display.getCurrent() != canvas);
        Displayable current = display.getCurrent();
        assertEquals(MasUrl.DISPLAY_MESSAGE, ((StringItem) ((Form) current).get(0)).getText());
        // No command is on the form, so soft keys and select leave the same screen current.
        tap(LEFT_SOFT, RIGHT_SOFT, SELECT);
        assertSame(current, display.getCurrent());
    }
}
