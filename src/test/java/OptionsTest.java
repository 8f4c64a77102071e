/*
 * Opens the options from the main menu, toggles the sound off and on, and steps the volume. It
 * also sets the hit-effect level through state 56, and after each step it checks the options row
 * count and the stored values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sound, volume and the hit-effect level change and show in the options. */
public class OptionsTest {
    @Test
    public void optionsChangeAndShow() throws Exception {
        Game.startIn(0, null);
        Game.select(15);
        assertEquals(6, Main.getKeyCount());
        Game.select(18);
        assertFalse(Main.instance.isSoundEnabled());
        assertEquals("the volume row hides while the sound is off", 5, Main.getKeyCount());
        Game.select(18);
        assertTrue(Main.instance.isSoundEnabled());
        assertEquals(6, Main.getKeyCount());

        int volume = Main.volumeLevel;
        Game.select(20);
        // The expected value wraps around: a volume of 4 gives 4 % 4 + 1 = 1, and a volume of 2
        // gives 3.
        assertEquals(volume % 4 + 1, Main.volumeLevel);

        Game.select(16);
        assertEquals(56, Main.getStateIndex());
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(7, Main.getStateIndex());
        assertTrue(Main.instance.isGoreHigh());
        Game.select(16);
        Game.press(Game.DOWN);
        assertEquals("the three levels wrap around", 0, Main.getCounter());
        Game.press(Game.SOFT_RIGHT);
        assertTrue("Back keeps the level", Main.instance.isGoreHigh());
    }
}
