import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts in MicroEmulator, passes the splash and the loading and shows the first menu. */
public class StartTest {
    @Test
    public void passesSplashAndLoadingToTheFirstMenu() throws Exception {
        Game.startIn(0, null);
        assertEquals("en", Main.instance.languageCode);
        assertEquals("Select", Main.getSoftKeyLeftText());
        assertEquals("Play", Main.getKeyText(0));
        // The frame loop goes on: nothing on the way threw out of it.
        int frames = Main.frameCount;
        // A running loop must draw at least one more frame within 300 ms.
        Thread.sleep(300);
        assertTrue(Main.frameCount > frames);
    }
}
