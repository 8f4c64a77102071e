import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Exit on the language list leaves the game. */
public class LanguageExitTest {
    @Test
    public void exitLeaves() throws Exception {
        Game.start(null);
        // The right soft key on the language list exits before any language is picked.
        Game.press(Game.SOFT_RIGHT);
        Game.waitForExit();
        assertNull(Main.instance.languageCode);
    }
}
