/*
 * Walks each menu starting from the main menu, to which the @Before returns by setting state, so
 * no test depends on where another left the screens. Asserts read menuCursor and pageIndex
 * straight from the canvas to pin where each key lands.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MenusTest extends GameHarness {
    static final int HELP = constant("STATE_HELP");
    static final int ARENA_LIST = constant("STATE_ARENA_SELECT");
    static final int MODE_LIST = constant("STATE_MODE_SELECT");

    @Before
    public void mainMenu() throws Exception {
        toMainMenu();
    }

    /** Left and Right wrap round play, help, sound, about and exit; left soft opens the item. */
    @Test
    public void mainMenuMovesAndOpens() throws Exception {
        tap(LEFT);
        // From play at 0, LEFT wraps to exit at 4; two RIGHTs then wrap through 0 to help at 1.
        assertEquals(4, get("menuCursor"));
        tap(RIGHT, RIGHT);
        assertEquals(1, get("menuCursor"));
        tap(LEFT_SOFT);
        waitState(HELP);
    }

    /** Four arenas, then 1 VS 1, the three-turtle battle or back; right soft goes back. */
    @Test
    public void arenaAndModeChoice() throws Exception {
        tap(LEFT_SOFT);
        waitState(ARENA_LIST);
        tap(UP);
        assertEquals(3, get("menuCursor"));
        // UP from the opening arena gives 3, and two DOWNs wrap past 0 to 1.
        tap(DOWN, DOWN);
        assertEquals(1, get("menuCursor"));
        tap(LEFT_SOFT);
        waitState(MODE_LIST);
        assertEquals(1, get("mode"));
        tap(RIGHT_SOFT);
        waitState(ARENA_LIST);
        assertEquals(1, get("menuCursor"));
        tap(LEFT_SOFT);
        waitState(MODE_LIST);
        // UP from 1 VS 1 wraps to the third item, back, which returns to the arena list.
        tap(UP);
        tap(LEFT_SOFT);
        waitState(ARENA_LIST);
        tap(LEFT_SOFT);
        waitState(MODE_LIST);
        tap(DOWN, LEFT_SOFT);
        waitState(PLAYING);
        assertEquals(3, get("playerCount"));
        int active = 0;
        for (int[] turtle : players()) {
            active += turtle[2] != 0 ? 1 : 0;
        }
        assertEquals(3, active);
        tap(LEFT_SOFT);
        waitState(PAUSE_MENU);
    }

    /** Up and Down turn the pages, which stop at both ends; left soft returns to the main menu. */
    @Test
    public void helpPagesTurnAndStopAtBothEnds() throws Exception {
        String text = (String) field("HELP_TEXT_FULL") + field("ARENA_HINT");
        // Pages hold 56 characters, so 112 characters give pages 0 and 1: (112 - 1) / 56 = 1.
        int lastPage = (text.length() - 1) / 56;
        tap(RIGHT, LEFT_SOFT);
        waitState(HELP);
        tap(DOWN);
        assertEquals(1, get("pageIndex"));
        tap(UP, UP);
        assertEquals(0, get("pageIndex"));
        // Two DOWNs more than needed, to show the last page holds.
        for (int i = 0; i <= lastPage + 2; i++) {
            tap(DOWN);
        }
        assertEquals(lastPage, get("pageIndex"));
        tap(UP);
        assertEquals(lastPage - 1, get("pageIndex"));
        tap(LEFT_SOFT);
        waitState(MAIN_MENU);
    }

    /** Left and Right switch the tones; select returns to the main menu. */
    @Test
    public void soundSwitch() throws Exception {
        tap(RIGHT, RIGHT, LEFT_SOFT);
        waitState(constant("STATE_SOUND_MENU"));
        tap(LEFT);
        assertFalse((Boolean) field("soundOn"));
        tap(RIGHT);
        assertTrue((Boolean) field("soundOn"));
        // RIGHT switched soundOn on, and a second RIGHT switches it off again, a choice that
        // select keeps.
        tap(RIGHT, SELECT);
        waitState(MAIN_MENU);
        assertFalse((Boolean) field("soundOn"));
    }

    @Test
    public void aboutOpensAndReturns() throws Exception {
        // Three RIGHTs reach about, index 3.
        tap(RIGHT, RIGHT, RIGHT, LEFT_SOFT);
        waitState(constant("STATE_ABOUT"));
        tap(LEFT_SOFT);
        waitState(MAIN_MENU);
    }
}
