import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Job 12: *787# checks every string against /$check and shows the report band; typing it again clears it. */
public class StringCheckTest {
    static int bandColour() {
        Image image = Image.createImage(240, 320);
        Main.drawCheckReport(image.getGraphics(), 240, 320);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 5, 5, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    static void type787() throws InterruptedException {
        for (int key : new int[] {'*', '7', '8', '7', '#'}) {
            Game.press(key);
        }
    }

    @Test
    public void reportShowsAndClears() throws Exception {
        Game.startIn(0, null);
        assertEquals(0xFFFFFF, bandColour());
        type787();
        assertEquals("every string passes", 0x00FF00, bandColour());
        type787();
        assertEquals(0xFFFFFF, bandColour());
    }
}
