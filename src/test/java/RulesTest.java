/*
 * Checks the rules behind a match by calling BattleCanvas's rule methods on the test thread while
 * the game loop waits in the pause menu. The @Before keeps one three-turtle match on arena index 0
 * for the whole class: the first test starts it and later ones find the pause menu, so each test
 * sets the turtles it uses with place. Tests that resume play end with holdScene, or the next test
 * would start a new match.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        // Each updatePlayer call stands for one tick of player 0; 60 calls cap a dash that does
        // not end.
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
        call("startDash", 0);
        runDash();
        return players()[1][7];
    }

    @Test
    public void chargedDashDealsDoubleDamage() throws Exception {
        // Fire starts at 5: an uncharged hit leaves 3, with 2 lost, and 12 charge ticks leave 1,
        // twice that.
        assertEquals(3, waterBumpsFire(0));
        assertEquals(1, waterBumpsFire(12));
        // The charge went with that dash: a later push of the same turtle deals normal damage.
        place(1, 60, 56, 2);
        int[] water = players()[0];
        // The dash is rebuilt by hand with distance 40, without startDash, and with index 14 as
        // the charged dash left it.
        water[0] = 20;
        water[1] = 56;
        water[2] = 2;
        water[3] = 40;
        water[9] = 0;
        runDash();
        assertEquals(3, players()[1][7]);
    }

    /** Player 0 at (x, 56) dashes into player 1 just ahead of it; player 2 is out of the way. */
    static void bump(int attacker, int target) throws Exception {
        int[] a = players()[attacker], t = players()[target];
        t[0] = a[0] + 18;
        t[1] = a[1];
        a[2] = 2;
        a[3] = 20;
        a[9] = 0;
        // 3 - attacker - target names the third of turtles 0, 1 and 2: for 1 and 0 it is 2.
        players()[3 - attacker - target][2] = 0;
        call("resolveBump", attacker, 1, target);
    }

    /** Water beats fire, fire beats ice, ice beats water: the beaten turtle loses 2; equals lose nothing. */
    @Test
    public void attributeCycleDecidesWhoIsHurt() throws Exception {
        // Winner and loser attributes: water 3 beats fire 2, fire 2 beats ice 4, ice 4 beats water
        // 3.
        int[][] wins = {{3, 2}, {2, 4}, {4, 3}};
        for (int[] win : wins) {
            place(0, 40, 56, win[0]);
            place(1, 0, 0, win[1]);
            bump(0, 1);
            assertEquals(5, players()[0][7]);
            assertEquals(3, players()[1][7]);
        }
        place(0, 40, 56, 4);
        place(1, 0, 0, 4);
        bump(0, 1);
        assertEquals(5, players()[0][7]);
        assertEquals(5, players()[1][7]);
    }

    /** Player 0 dashes from the left over an item of this kind in slot 1. */
    static void pickUp(int kind) throws Exception {
        players()[0][0] = 20;
        players()[0][1] = 56;
        players()[0][2] = 1;
        players()[0][9] = 0;
        players()[1][0] = 100;
        players()[1][1] = 100;
        players()[2][2] = 0;
        int[] slot = markers()[1];
        slot[0] = 40;
        slot[1] = 52;
        slot[2] = kind;
        call("startDash", 0);
        runDash();
        assertEquals(0, slot[2]);
    }

    /** Heart: +1 health up to 5. Star: no bump or live-cell damage. Spiked ball: x1.5 damage. */
    @Test
    public void itemsHealProtectAndEmpower() throws Exception {
        place(0, 0, 0, 2);
        players()[0][7] = 4;
        pickUp(4);
        assertEquals(5, players()[0][7]);
        pickUp(4);
        assertEquals(5, players()[0][7]);

        place(1, 0, 0, 3);
        // With the star, fire player 0 takes nothing from water player 1's bump, which costs 2
        // without it.
        pickUp(5);
        players()[1][0] = players()[0][0] - 18;
        players()[1][1] = players()[0][1];
        bump(1, 0);
        assertEquals(5, players()[0][7]);
        place(0, 51, 3, 2);
        // place zeroed the timers; index 0 is restarted at now so that the star covers the live
        // tile.
        timers()[0][0] = System.currentTimeMillis();
        tiles()[0][2][2] = 3;
        players()[1][2] = 0;
        tap(LEFT_SOFT);
        ticks(15);
        holdScene();
        assertEquals(5, players()[0][7]);
        // The tile goes back to plain, 1, since later tests share this arena.
        tiles()[0][2][2] = 1;

        place(0, 0, 0, 3);
        place(1, 0, 0, 2);
        pickUp(6);
        bump(0, 1);
        // Fire at 5 loses 2 × 1.5 = 3 to a water turtle with the spiked ball, leaving 2.
        assertEquals(2, players()[1][7]);
    }

    /** A live cell costs 1 health on contact, and again only after a second. */
    @Test
    public void liveCellCostsOneHealthAtMostOnceASecond() throws Exception {
        place(0, 51, 3, 2);
        players()[1][2] = 0;
        players()[2][2] = 0;
        tiles()[0][2][2] = 3;
        tap(LEFT_SOFT);
        waitUntil(() -> players()[0][7] < 5);
        // timers index 4 takes the time of each live-cell hit, so the two stamps show the gap.
        long first = timers()[0][4];
        assertEquals(4, players()[0][7]);
        waitUntil(() -> players()[0][7] < 4);
        long second = timers()[0][4];
        holdScene();
        assertEquals(3, players()[0][7]);
        assertTrue("second hit after " + (second - first), second - first > 1000);
        tiles()[0][2][2] = 1;
    }

    /** A knockout by the arena credits every other turtle, one by a turtle credits that turtle; the loser respawns at a free corner. */
    @Test
    public void knockoutCreditsAndRespawnsAtAFreeCorner() throws Exception {
        place(0, 7, 7, 2);
        place(1, 51, 51, 2);
        place(2, 103, 103, 2);
        for (int[] turtle : players()) {
            turtle[6] = 0;
        }
        // Source -1 is the arena: 5 damage takes full health to 0, and turtles 0 and 2 each get a
        // KO.
        call("applyDamage", 1, -1, 5);
        assertEquals(1, players()[0][6]);
        assertEquals(0, players()[1][6]);
        assertEquals(1, players()[2][6]);
        int[] respawned = players()[1];
        // Corners (7, 7) and (103, 103) are taken, so the free ones are (7, 103) and (103, 7): sum
        // 110, x ≠ y.
        assertTrue(respawned[0] + respawned[1] == 110 && respawned[0] != respawned[1]);
        assertEquals(5, respawned[7]);
        assertEquals(1, respawned[2]);
        call("applyDamage", 1, 2, 5);
        assertEquals(1, players()[0][6]);
        assertEquals(2, players()[2][6]);
    }

    /** Computer turtle 1 at (40, 40) faces up-left, at a pickup of this kind in slot 1; true if it dashes for it. */
    static boolean headsFor(int kind) throws Exception {
        int[] turtle = players()[1];
        // Direction of the step (-28, -28), up-left from (40, 40) toward slot 1 at (15, 15).
        turtle[9] = (Integer) call("vectorToDirection", -28, -28);
        turtle[13] = 0;
        for (int k = 2; k < 5; k++) {
            markers()[k][2] = 0;
        }
        markers()[1][0] = 15;
        markers()[1][1] = 15;
        markers()[1][2] = kind;
        // A dash start, with index 2 becoming 2, is read as having chosen the pickup.
        call("chooseAction", 1, 40);
        return turtle[2] == 2;
    }

    /** Computer turtles go for items, and for an attribute that would not lose to the turtle near them. */
    @Test
    public void computerTurtlesHeadForPickups() throws Exception {
        players()[2][2] = 0;
        place(0, 110, 110, 3);
        place(1, 40, 40, 2);
        assertTrue("item, nobody near", headsFor(5));
        place(0, 70, 40, 3);
        place(1, 40, 40, 2);
        assertTrue("item, beaten by the turtle near", headsFor(5));
        place(0, 70, 40, 2);
        place(1, 40, 40, 4);
        // Ice turtle 1 next to fire turtle 0 should take kind 1, which the message calls fire,
        // equal to its neighbour.
        assertTrue("fire against fire", headsFor(1));
    }
}
