/*
 * Starts in English with the properties of props.jad, which bring two more main-menu entries, then
 * walks help paging, the about and address texts and the credits scroll. It ends with a direct
 * check of Main.measureLine on a line holding a double blank.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help pages page up and down, about shows the JAD's version and address, credits scroll. */
public class HelpTest {
    @Test
    public void helpAboutCreditsAndAddresses() throws Exception {
        Game.startIn(0, "target/test-classes/props.jad");
        assertEquals("Get-More and Demo entries with their addresses", 8, Main.getKeyCount());

        Game.select(17);
        Game.press(Game.FIRE);
        assertEquals(45, Main.getStateIndex());
        assertTrue(TextPager.text.startsWith("{h}Goal"));
        assertEquals(0, TextPager.pageOffset);
        Game.press(Game.DOWN);
        assertTrue("page down", TextPager.pageOffset > 0);
        Game.press(Game.UP);
        assertEquals("page up", 0, TextPager.pageOffset);
        // Two right soft key presses step back out to the list that holds element 29 for the next
        // selection.
        Game.press(Game.SOFT_RIGHT);
        Game.press(Game.SOFT_RIGHT);

        Game.select(29);
        assertTrue(TextPager.text.indexOf("Version 1.0.7") > 0);
        assertTrue(TextPager.text.indexOf("http://localhost/info") > 0);
        Game.press(Game.SOFT_RIGHT);
        Game.select(33);
        assertEquals("http://localhost/more", TextPager.text);
        Game.press(Game.SOFT_RIGHT);
        Game.select(35);
        assertEquals("http://localhost/demo", TextPager.text);
        Game.press(Game.SOFT_RIGHT);

        Game.select(36);
        int start = TextPager.scrollDelta;
        Thread.sleep(500);
        assertTrue("credits scroll up", TextPager.scrollDelta < start);

        // A line that ends in two blanks keeps both, and the next line starts on its word.
        String text = "Well done.  Next level";
        int width = 0;
        // The limit handed to measureLine is the width of the first 11 characters, that is "Well
        // done." and a single blank.
        for (int i = 0; i < 11; i++) {
            width += Main.getCharWidth(4, text.charAt(i));
        }
        synchronized (Main.lock) {
            // The result is 12 although only one blank fits the width: the line keeps both blanks,
            // and the next one starts at the N of "Next".
            assertEquals(12, Main.measureLine(4, width, text, 0));
        }
    }
}
