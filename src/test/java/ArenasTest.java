/*
 * Checks the hazards of each arena by starting a match through GameHarness and watching the
 * canvas's arrays, often after freezing play in the pause menu to set positions by hand. Arena
 * indices run from 0, so startMatch(2, …) is the arena the names call arena 3. The tests read
 * index 2 of a tile as 3 for live floor and 1 for plain, and index 2 of a marker as its contents,
 * with 0 for empty.
 */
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
        // Player 1 sits on slot 1's own coordinates and player 0 at the centre, clear of every
        // slot, before the slots are filled again.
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
        // Turtle 1 is put out of play (0) so only player 0 moves; the dash starts in the pause
        // menu, and left soft resumes the loop that carries it out.
        players()[1][2] = 0;
        players()[0][9] = facing;
        call("startDash", 0);
        tap(LEFT_SOFT);
        waitState(PLAYING);
        waitUntil(() -> players()[0][2] != 2);
        ticks(2);
    }

    /** Arena 3: a dash over the centre switch turns the ring of electric floor on, the next one off. */
    @Test
    public void arena3CentreSwitchTurnsTheRingOnAndOff() throws Exception {
        startMatch(2, 2);
        ticks(5);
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

    /** Arena 1: one of the four cells next to the centre is live at a time, and it moves on. */
    @Test
    public void arena1LiveCellMovesOn() throws Exception {
        startMatch(0, 2);
        int[][] nextToCentre = {{1, 2}, {2, 3}, {3, 2}, {2, 1}};
        int[][][] tiles = tiles();
        java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
        int start = get("globalTick");
        long end = System.currentTimeMillis() + 20000;
        // Watches up to 100 ticks, capped at 20 s of wall time so a stalled loop ends the watch
        // instead of hanging.
        while (get("globalTick") - start < 100 && System.currentTimeMillis() < end) {
            // Read at paint time, so the four cells come from the same finished frame.
            atPaint(() -> {
                int live = 0;
                for (int i = 0; i < 4; i++) {
                    if (tiles[nextToCentre[i][0]][nextToCentre[i][1]][2] == 3) {
                        live++;
                        seen.add(i);
                    }
                }
                assertTrue(live <= 1);
            });
            ticks(1);
        }
        assertTrue("live cells seen " + seen, seen.size() >= 2);
    }

    /** Arena 2: a belt carries a turtle off the field, a knockout credited to the other turtle. */
    @Test
    public void arena2ConveyorCarriesOffTheField() throws Exception {
        startMatch(1, 2);
        holdScene();
        place(0, 100, 78, 2);
        place(1, 7, 7, 2);
        players()[1][6] = 0;
        tap(LEFT_SOFT);
        waitUntil(() -> players()[1][6] != 0);
        assertEquals(1, players()[1][6]);
        int[] carried = players()[0];
        // Each coordinate is 7 or 103, the corners a knocked-out turtle comes back at.
        assertTrue((carried[0] == 7 || carried[0] == 103) && (carried[1] == 7 || carried[1] == 103));
        assertEquals(5, carried[7]);
    }

    /** Arena 4: the clouds drift left across the field. */
    @Test
    public void arena4CloudsDrift() throws Exception {
        startMatch(3, 2);
        ticks(5);
        int[][] clouds = (int[][]) field("flyers");
        int[] before = new int[clouds.length];
        for (int i = 0; i < clouds.length; i++) {
            before[i] = clouds[i][0];
        }
        ticks(15);
        int drifted = 0;
        for (int i = 0; i < clouds.length; i++) {
            assertEquals(1, clouds[i][2]);
            if (clouds[i][0] < before[i]) {
                drifted++;
            }
        }
        assertTrue(drifted >= clouds.length - 1);
    }
}
