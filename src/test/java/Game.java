import static org.junit.Assert.assertEquals;

/** Drives the running MIDlet as a player does: MicroEmulator (headless) in this JVM, keys through the canvas. */
final class Game {
    // Key codes of MicroEmulator's default device.
    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts Main as the emulator does, with the properties of the given JAD (or none). */
    static void start(String jad) throws InterruptedException {
        String[] args = jad == null ? new String[] {"--appclassloader", "system", "Main"}
                : new String[] {"--appclassloader", "system", "--propertiesjad", jad, "Main"};
        org.microemu.app.Headless.main(args);
        waitForScreen(2, 10000);
    }

    /** Starts, picks the language at the given place of the list and waits for the main menu. */
    static void startIn(int language, String jad) throws InterruptedException {
        start(jad);
        for (int i = 0; i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        waitForScreen(3, 30000);
    }

    /** Starts in English and opens a quick game from the play menu and its briefing. */
    static void startQuickGame() throws InterruptedException {
        startIn(0, null);
        select(0);
        select(22);
        press(SOFT_LEFT);
        waitForScreen(13, 2000);
    }

    static void waitForScreen(int screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (Main.getStateIndex() != screen && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // A frame may still be entering the screen: taking the lock waits for it.
        synchronized (Main.lock) {
            assertEquals(screen, Main.getStateIndex());
        }
    }

    /** A key pressed and released a little later, as a finger does, so that a frame sees it held. */
    static void press(int key) throws InterruptedException {
        Main.onKeyPressed(key);
        Thread.sleep(90);
        Main.onKeyReleased(key);
        Thread.sleep(90);
    }

    /** Moves the list selection to the row of the element and presses FIRE. */
    static void select(int element) throws InterruptedException {
        int row = -1;
        for (int i = 0; i < Main.getKeyCount(); i++) {
            if (Main.getKeyCode(i) == element) {
                row = i;
            }
        }
        assertEquals("row of element " + element, true, row >= 0);
        while (Main.getStateValue() != row) {
            press(Main.getStateValue() < row ? DOWN : UP);
        }
        press(FIRE);
    }
}
