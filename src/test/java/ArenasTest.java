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
}
