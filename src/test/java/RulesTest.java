import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The rules the match rests on, with the scene set while the game sits in the pause menu. */
public class RulesTest extends GameHarness {
    @Before
    public void scene() throws Exception {
        if (get("state") != PAUSE_MENU) {
            startMatch(0, 3);
            holdScene();
        }
    }

    /** Runs the dash of player 0 tick by tick until it ends. */
    static void runDash() throws Exception {
        for (int i = 0; i < 60 && players()[0][2] == 2; i++) {
            call("updatePlayer", 0);
        }
    }

    /** Water (3) dashes from the left at fire (2) in its path; returns the health fire is left with. */
    static int waterBumpsFire(int chargeTicks) throws Exception {
        place(0, 20, 56, 3);
        place(1, 60, 56, 2);
        players()[2][2] = 0;
        players()[0][9] = 0;
        players()[0][14] = chargeTicks;
        call("startCharge", 0);
        runDash();
        return players()[1][7];
    }

    @Test
    public void chargedDashDealsDoubleDamage() throws Exception {
        assertEquals(3, waterBumpsFire(0));
        assertEquals(1, waterBumpsFire(12));
        // The charge went with that dash: a later push of the same turtle deals normal damage.
        place(1, 60, 56, 2);
        int[] water = players()[0];
        water[0] = 20;
        water[1] = 56;
        water[2] = 2;
        water[3] = 40;
        water[9] = 0;
        runDash();
        assertEquals(3, players()[1][7]);
    }
}
