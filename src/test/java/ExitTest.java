/*
 * Plays a quick game and leaves it for the main menu. It then selects element 38 and confirms with
 * FIRE, and checks that the MIDlet is destroyed and its sound has stopped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The exit prompt quits, as the host sees it; the sound stops. */
public class ExitTest {
    @Test
    public void exitQuits() throws Exception {
        Game.startQuickGame();
        Thread.sleep(300);
        assertEquals("the round's tune", 1, Main.getCurrentSound());
        Game.quitRound();
        Game.select(38);
        assertEquals(29, Main.getStateIndex());
        // The sound still plays on state 29, so the last check shows that FIRE is what stops it.
        assertTrue(Main.getCurrentSound() != -1);
        Game.press(Game.FIRE);
        Game.waitForExit();
        assertEquals("the sound stops", -1, Main.getCurrentSound());
    }
}
