import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The menus move with up and down, select with FIRE, go back with the right soft key. */
public class MenuTest {
    @Test
    public void everyMainMenuEntryLeadsToItsScreenAndBack() throws Exception {
        Game.startIn(0, null);
        // Without the JAD's addresses the menu has six entries.
        assertEquals("no Get-More or Demo entry without their addresses", 6, Main.getKeyCount());
        // Pairs of a main-menu element and the screen it opens. The right soft key leads back to
        // screen 3.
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
        // In the play menu, 25 opens screen 11 and 26 opens screen 51.
        Game.select(25);
        assertEquals(11, Main.getStateIndex());
        Game.press(Game.SOFT_RIGHT);
        Game.select(26);
        assertEquals(51, Main.getStateIndex());
        Game.press(Game.SOFT_RIGHT);
        // Back twice: from the list to the play menu, then to the main menu.
        Game.press(Game.SOFT_RIGHT);
        assertEquals(3, Main.getStateIndex());

        // A text block aligned to its bottom is drawn inside it: at y 200 with height 40, above 240.
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        synchronized (Main.lock) {
            // Bottom-aligned in the band from 200 to 240; every lit pixel must fall in it.
            Main.drawTextBlock(g, 0, 200, 240, 40, "Play", 4, 4, Graphics.BOTTOM | Graphics.HCENTER);
        }
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        int top = 320, bottom = -1;
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is masked off, so only a non-black pixel counts.
            if ((pixels[i] & 0xFFFFFF) != 0) {
                // i / 240 is the row of pixel i.
                top = Math.min(top, i / 240);
                bottom = Math.max(bottom, i / 240);
            }
        }
        assertTrue("text between " + top + " and " + bottom, top >= 200 && bottom < 240);
    }
}
