import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Hiding pauses the game and its time; the left soft key resumes; the pause menu holds the time and restarts. */
public class PauseTest {
    @Test
    public void hideAndMenuPauseTheGame() throws Exception {
        Game.startQuickGame();
        Thread.sleep(300);
        // Called as the host does when the game is hidden.
        Main.onHide();
        assertTrue(Main.isAppPaused());
        int time = Main.getElapsedTime();
        Thread.sleep(400);
        assertEquals("no game time passes while paused", time, Main.getElapsedTime());
        Main.onShow();
        assertTrue("showing again does not resume", Main.isAppPaused());
        Game.press(Game.FIRE);
        assertTrue("other keys do not resume", Main.isAppPaused());
        Game.press(Game.SOFT_LEFT);
        assertTrue(!Main.isAppPaused());
        Thread.sleep(300);
        assertTrue(Main.getElapsedTime() > time);

        // In play, the left soft key opens the pause menu, screen 4.
        Game.press(Game.SOFT_LEFT);
        assertEquals(4, Main.getStateIndex());
        time = Main.getElapsedTime();
        Thread.sleep(300);
        assertEquals("the pause menu holds the game time", time, Main.getElapsedTime());
        // Element 30 continues the round.
        Game.select(30);
        assertEquals(13, Main.getStateIndex());
        Thread.sleep(300);
        assertTrue(Main.getElapsedTime() > time);

        // The army falls; before the results come, Restart from the pause menu starts a new round.
        Game.killSide(0, -1);
        // The loop waits up to 3 s of game time past the fall; leaving screen 13 fails the test.
        int over = Main.getElapsedTime();
        Thread.sleep(300);
        Game.press(Game.SOFT_LEFT);
        // Element 31 is Restart.
        Game.select(31);
        Game.enterRound();
        while (Main.getStateIndex() == 13 && Main.getElapsedTime() < over + 3000) {
            Thread.sleep(100);
        }
        assertEquals("the new round does not end with the old one", 13, Main.getStateIndex());
        assertTrue(Main.getArmySize(0) > 0);
    }
}
