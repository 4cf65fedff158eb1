import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MatchTest extends GameHarness {
    /** A phone call: another screen comes up, then the game's canvas again. */
    static void hideAndShow() throws Exception {
        Display phone = display.getDisplay();
        Form call = new Form("call");
        phone.setCurrent(call);
        for (int i = 0; i < 200 && display.getCurrent() != call; i++) {
            Thread.sleep(5);
        }
        Thread.sleep(100);
        phone.setCurrent((Displayable) canvas);
        for (int i = 0; i < 200 && display.getCurrent() != canvas; i++) {
            Thread.sleep(5);
        }
        Thread.sleep(100);
    }

    /** Right soft pauses; a call while paused keeps the match to return to. */
    @Test
    public void pauseSurvivesAHide() throws Exception {
        startMatch(0, 2);
        tap(RIGHT_SOFT);
        waitState(PAUSED, 1000);
        hideAndShow();
        assertEquals(PAUSED, get("state"));
        tap(RIGHT_SOFT);
        waitState(PLAYING, 1000);
        hideAndShow();
        assertEquals(PAUSED, get("state"));
        tap(RIGHT_SOFT);
        waitState(PLAYING, 1000);
    }
}
