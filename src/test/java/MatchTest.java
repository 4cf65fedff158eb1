/*
 * Drives a running match with real keys: pausing across a hide, dashing on 5, the KO panel, the
 * end of a timed match and the pause menu. Raw keyPressed and keyReleased stand in for tap where a
 * key must stay down across frames or land without waiting.
 */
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
        // Showing a Form hides the canvas as a call would; the empty behindPaint after each switch
        // lets a frame react to it.
        phone.setCurrent(call);
        waitUntil(() -> display.getCurrent() == call);
        behindPaint(() -> { });
        phone.setCurrent((Displayable) canvas);
        waitUntil(() -> display.getCurrent() == canvas);
        behindPaint(() -> { });
    }

    /** Right soft pauses; a call while paused keeps the match to return to. */
    @Test
    public void pauseSurvivesAHide() throws Exception {
        startMatch(0, 2);
        tap(RIGHT_SOFT);
        waitState(PAUSED);
        hideAndShow();
        assertEquals(PAUSED, get("state"));
        tap(RIGHT_SOFT);
        waitState(PLAYING);
        // Hidden while playing, the match comes back paused, not running.
        hideAndShow();
        assertEquals(PAUSED, get("state"));
        tap(RIGHT_SOFT);
        waitState(PLAYING);
    }

    static void waitDash() throws Exception {
        waitUntil(() -> players()[0][2] == 2);
        assertEquals("dashing", 2, players()[0][2]);
    }

    /** Computer turtles dash; a tap of 5 dashes 40 units where the head points; holding 5 charges a longer dash. */
    @Test
    public void turtlesDash() throws Exception {
        startMatch(3, 2);
        waitUntil(() -> players()[1][2] == 2);
        assertEquals("computer turtle dashing", 2, players()[1][2]);
        holdScene();
        place(0, 56, 56, 2);
        players()[1][2] = 0;
        tap(LEFT_SOFT);
        waitState(PLAYING);
        // Press and release go straight in, with no frame waits between them, so the hold counts
        // as a tap.
        display.keyPressed(KEY_5);
        display.keyReleased(KEY_5);
        waitDash();
        int facing = players()[0][9];
        assertTrue(players()[0][3] <= 40);
        waitUntil(() -> players()[0][2] != 2);
        int[][] table = (int[][]) field("angleTable");
        // Allows 35 to 60 units, a band around the 40 that a tap dashes.
        double dx = players()[0][0] - 56, dy = players()[0][1] - 56, moved = Math.hypot(dx, dy);
        assertTrue("moved " + moved, moved > 35 && moved < 60);
        // angleTable rows 2 and 1 at the facing are taken as the head's x and y; the move's
        // projection on them, per unit moved, must exceed 90.
        assertTrue("along the head", (dx * table[2][facing] + dy * table[1][facing]) / moved > 90);

        holdScene();
        place(0, 56, 56, 2);
        tap(LEFT_SOFT);
        waitState(PLAYING);
        display.keyPressed(KEY_5);
        waitUntil(() -> players()[0][14] > 10);
        assertEquals(3, players()[0][2]);
        display.keyReleased(KEY_5);
        waitDash();
        assertTrue(players()[0][3] > 40);
    }

    /** Holding Down in play slides the KO panel in; releasing hides it. */
    @Test
    public void scoreboardShowsWhileDownIsHeld() throws Exception {
        startMatch(0, 2);
        display.keyPressed(DOWN);
        // koOffset 0 is the panel fully in and -30 fully out.
        waitUntil(() -> get("koOffset") == 0);
        assertEquals(0, get("koOffset"));
        display.keyReleased(DOWN);
        waitUntil(() -> get("koOffset") == -30);
        assertEquals(-30, get("koOffset"));
    }

    /** After 2 minutes of play the results show; left soft returns to the arena choice. */
    @Test
    public void resultsAfterTwoMinutes() throws Exception {
        startMatch(0, 2);
        holdScene();
        players()[0][6] = 1;
        players()[1][6] = 3;
        set("matchTime", 119950L);
        tap(LEFT_SOFT);
        waitState(constant("STATE_RESULTS_SHOW"));
        assertEquals(1, players()[0][6]);
        assertEquals(3, players()[1][6]);
        tap(LEFT_SOFT);
        waitState(constant("STATE_ARENA_SELECT"));
    }

    /** Left soft in play: resume, help with the arena's text, main menu. */
    @Test
    public void pauseMenu() throws Exception {
        startMatch(1, 2);
        holdScene();
        tap(LEFT_SOFT);
        waitState(PLAYING);
        holdScene();
        tap(DOWN, LEFT_SOFT);
        waitState(constant("STATE_HELP"));
        // mode holds the arena the help opens on, here index 1, the match's arena.
        assertEquals("help opens on arena 2's text", 1, get("mode"));
        tap(LEFT_SOFT);
        waitState(PAUSE_MENU);
        tap(UP, UP, LEFT_SOFT);
        waitState(MAIN_MENU);
    }
}
