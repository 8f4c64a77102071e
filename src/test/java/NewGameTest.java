/*
 * Opens each play mode from the play menu, starts its level through the briefing and quits again,
 * checking the level id and that an army is on the field. It then checks that a locked versus map
 * and a locked challenge each lead to their own screen instead of a round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Every play mode starts its level from the menus; locked levels say so. */
public class NewGameTest {
    /**
     * Ends on the play menu, the list that the next Game.select in the test picks from.
     */
    static void startFromBriefing(int level) throws InterruptedException {
        Game.waitForScreen(63, 2000);
        Game.startRound();
        assertEquals(level, Main.currentLevelId());
        assertTrue("the player's army is on the field", Main.getArmySize(0) > 0);
        Game.quitRound();
        Game.select(0);
    }

    @Test
    public void eachModeStartsItsLevel() throws Exception {
        Game.startIn(0, null);
        Game.select(0);
        Game.select(22);
        startFromBriefing(5);
        Game.select(23);
        startFromBriefing(6);
        Game.select(24);
        startFromBriefing(12);
        assertTrue("co-op brings the second player's army", Main.getArmySize(1) > 0);
        Game.select(26);
        Game.press(Game.FIRE);
        startFromBriefing(24);
        Game.select(26);
        // Four DOWN presses put the selection on the fifth versus map, which is index 4 for
        // getItemLock.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        assertEquals("versus map 5 is locked", -1, Main.getItemLock(4));
        Game.press(Game.FIRE);
        assertEquals(52, Main.getStateIndex());
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_RIGHT);
        Game.select(25);
        assertEquals("the first challenge is locked", -1, Main.getItemLock(0));
        Game.press(Game.FIRE);
        assertEquals(10, Main.getStateIndex());
    }
}
