import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** *787# checks every string against /$check and shows the report band; typing it again clears it. */
public class StringCheckTest {
    static final int GREEN = 0x00FF00, RED = 0xFF0000;

    // The colour in the band of a frame that Main.render draws, below the report's line of text.
    static int bandColour() {
        Image image = Image.createImage(240, 320);
        Main.render(image.getGraphics(), 240, 320);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 5, 100, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    static void assertNoBand() {
        int colour = bandColour();
        // Any colour but the two report colours counts as no band.
        assertTrue("no band", colour != GREEN && colour != RED);
    }

    static void type787() throws InterruptedException {
        for (int key : new int[] {'*', '7', '8', '7', '#'}) {
            Game.press(key);
        }
    }

    @Test
    public void reportShowsAndClears() throws Exception {
        Game.startIn(0, null);
        assertNoBand();
        type787();
        assertEquals("every string passes", GREEN, bandColour());
        // The same code turns the report off.
        type787();
        assertNoBand();

        // With a wide letter spacing in the soft keys' font, the soft-key labels that /$check
        // lists no longer fit: the same check now fails them.
        Field fonts = Main.class.getDeclaredField("fontConfigs");
        fonts.setAccessible(true);
        ((byte[][]) fonts.get(null))[4][5] += 20;
        type787();
        assertEquals("labels too wide", RED, bandColour());
        Graphics g = Image.createImage(240, 320).getGraphics();
        // drawText returns the width it drew, which must match textWidth for the check's measure
        // to hold.
        assertEquals("measured as drawn", Main.drawText(4, g, "Back", 0, 0, Graphics.TOP | Graphics.LEFT),
                Main.textWidth(4, "Back"));
    }
}
