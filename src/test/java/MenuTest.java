import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: the menus move with up and down, select with FIRE, go back with the right soft key. */
public class MenuTest {
    @Test
    public void everyMainMenuEntryLeadsToItsScreenAndBack() throws Exception {
        Game.startIn(0, null);
        assertEquals("no Get-More or Demo entry without their addresses", 6, Main.getKeyCount());
        int[][] entries = {{15, 7}, {0, 9}, {17, 43}, {29, 42}, {38, 29}};
        for (int[] entry : entries) {
            Game.select(entry[0]);
            assertEquals(entry[1], Main.getStateIndex());
            Game.press(Game.SOFT_RIGHT);
            assertEquals(3, Main.getStateIndex());
        }
        // The credits have no soft keys: any other key leaves them.
        Game.select(36);
        assertEquals(53, Main.getStateIndex());
        Game.press(Game.FIRE);
        assertEquals(3, Main.getStateIndex());
        Game.select(0);
        assertEquals("Quick game", Main.getKeyText(0));
        Game.select(25);
        assertEquals(11, Main.getStateIndex());
        Game.press(Game.SOFT_RIGHT);
        Game.select(26);
        assertEquals(51, Main.getStateIndex());
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.SOFT_RIGHT);
        assertEquals(3, Main.getStateIndex());
    }
}
