/*
 * All the work happens in the harness's launch; this test only asserts the state that launch
 * reached.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LaunchTest extends GameHarness {
    /** The trial check passes on a new phone, and splash and loading lead to the main menu. */
    @Test
    public void launchReachesMainMenu() throws Exception {
        assertEquals(MAIN_MENU, get("state"));
    }
}
