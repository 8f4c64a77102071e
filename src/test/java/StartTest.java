import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1 and 2: the MIDlet starts in MicroEmulator (headless, in this JVM) and reaches the first menu. */
public class StartTest {
    static void waitForScreen(int screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (Main.getStateIndex() != screen && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(screen, Main.getStateIndex());
    }

    static void press(int key) {
        Main.onKeyPressed(key);
        Main.onKeyReleased(key);
    }

    /** Starts the game as the emulator does and picks the language at index downs. */
    static void start(int downs) throws InterruptedException {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "Main"});
        waitForScreen(2, 10000);
        for (int i = 0; i < downs; i++) {
            Main.instance.nextLanguage();
        }
        press(-6);
        waitForScreen(3, 30000);
    }

    @Test
    public void passesSplashAndLoadingToTheFirstMenu() throws Exception {
        start(0);
        assertEquals("en", Main.instance.menuText);
        assertNotNull(Main.getSoftKeyLeftText());
        assertEquals("Play", Main.getKeyText(0));
        // The frame loop goes on: nothing on the way threw out of it.
        int frames = Main.frameCount;
        Thread.sleep(300);
        assertTrue(Main.frameCount > frames);
    }
}
