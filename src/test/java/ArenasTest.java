import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ArenasTest extends GameHarness {
    /** Arena 3 puts its slots at [0][2], [2][0], [2][4] and [4][2]: a turtle on slot 1 keeps it empty. */
    @Test
    public void arena3ReshuffleSkipsTheSlotUnderATurtle() throws Exception {
        startMatch(2, 2);
        holdScene();
        int[][] markers = markers();
        place(1, markers[1][0], markers[1][1], 2);
        place(0, 51, 51, 2);
        call("assignMarkers");
        assertEquals(0, markers[1][2]);
        for (int slot = 2; slot <= 4; slot++) {
            assertTrue("slot " + slot, markers[slot][2] != 0);
        }
    }

    /** In play, dashes player 0 from (x, 51) along facing; returns once the dash has ended. */
    static void dashInPlay(int x, int facing) throws Exception {
        holdScene();
        place(0, x, 51, 2);
        players()[1][2] = 0;
        players()[0][9] = facing;
        call("startCharge", 0);
        tap(LEFT_SOFT);
        waitState(PLAYING, 1000);
        for (int i = 0; i < 200 && players()[0][2] == 2; i++) {
            Thread.sleep(5);
        }
        Thread.sleep(50);
    }

    /** Arena 3: a dash over the centre switch turns the ring of electric floor on, the next one off. */
    @Test
    public void arena3CentreSwitchTurnsTheRingOnAndOff() throws Exception {
        startMatch(2, 2);
        Thread.sleep(100);
        int[][][] tiles = tiles();
        assertEquals(1, tiles[0][1][2]);
        dashInPlay(26, 0);
        assertEquals(1, markers()[5][2]);
        assertEquals(3, tiles[0][1][2]);
        assertEquals(3, tiles[4][3][2]);
        dashInPlay(80, 8);
        assertEquals(0, markers()[5][2]);
        assertEquals(1, tiles[0][1][2]);
    }
}
