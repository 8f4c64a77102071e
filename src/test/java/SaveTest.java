import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: with no record the defaults apply; what is saved comes back when the game loads it at start. */
public class SaveTest {
    @Test
    public void defaultsThenSavedProgressComesBack() throws Exception {
        Game.startIn(0, null);
        synchronized (Main.lock) {
            assertFalse("no record: nothing unlocked", Main.isActiveBit(0));
            assertTrue(Main.isPressedBit(3));
            assertFalse(Main.isPressedBit(4));
            assertEquals(3, Main.difficulty2);

            Main.claimActiveBit(2);
            Main.tryAwardTrophy(5);
            Main.highScores[4] = 777;
            Main.bestRatings[4] = 3;
            Main.difficulty2 = 1;
            Main.defaultIndex = 2;
            Main.advanceCounter(true);
            Main.flushState();

            Main.instance.resetGameState();
            Main.difficulty2 = 3;
            assertEquals(0, Main.highScores[4]);
            Main.loadGameData();
            assertTrue(Main.isActiveBit(2));
            assertTrue(Main.isPressedBit(5));
            assertEquals(777, Main.highScores[4]);
            assertEquals(3, Main.bestRatings[4]);
            assertEquals(1, Main.difficulty2);
            assertEquals(2, Main.defaultIndex);
            assertEquals(1, Main.campaignStage(true));
        }
    }
}
