/*
 * Starts with no JAD and moves down twice and up once, which picks the second language in the
 * list. It checks that the German code, menu text and soft key text are loaded.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The language list picks the strings file the game's text comes from. */
public class LanguageTest {
    @Test
    public void germanPicksTheGermanStrings() throws Exception {
        Game.start(null);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitForScreen(3, 30000);
        assertEquals("de", Main.instance.languageCode);
        assertEquals("Spielen", Main.getKeyText(0));
        assertEquals("Wählen", Main.getSoftKeyLeftText());
        assertEquals("a last field of one letter", "c", Main.splitField("a,b,c", 2, ','));
    }
}
