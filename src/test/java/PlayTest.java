/*
 * Plays a quick game: holding UP moves player 1's cursor, and FIRE sends the army after it. The
 * test then waits up to 30 seconds for stat 6 of player 1 to count a kill while the game time
 * advances.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** On the play screen the cursor moves, the army follows, units fight and die, the time runs. */
public class PlayTest {
    @Test
    public void armiesMoveFightAndTheTimeRuns() throws Exception {
        Game.startQuickGame();
        int cursorY = Main.getCursorY(0);
        int armyY = Main.entityPosY[0];
        Game.hold(Game.UP, 400);
        assertTrue("the cursor moves up", Main.getCursorY(0) < cursorY);
        Game.press(Game.FIRE);
        // The 1.5 s wait gives the army time to move before its y is compared.
        Thread.sleep(1500);
        assertTrue("the army follows", Main.entityPosY[0] < armyY);
        int time = Main.getElapsedTime();
        long end = System.currentTimeMillis() + 30000;
        while (Main.getStat(0, 6) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue("enemies are killed", Main.getStat(0, 6) > 0);
        assertTrue("the game time runs", Main.getElapsedTime() > time);
    }
}
