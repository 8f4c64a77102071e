import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Drives the running MIDlet as a player does: MicroEmulator (headless) in this JVM, keys through the canvas. */
final class Game {
    // Key codes of MicroEmulator's default device.
    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Starts Main as the emulator does, with the properties of the given JAD (or none). */
    static void start(String jad) throws InterruptedException {
        // Loading Main with the system class loader lets the tests read the same static fields the
        // MIDlet uses.
        String[] args = jad == null ? new String[] {"--appclassloader", "system", "Main"}
                : new String[] {"--appclassloader", "system", "--propertiesjad", jad, "Main"};
        org.microemu.app.Headless.main(args);
        // Screen 2 is the language list.
        waitForScreen(2, 10000);
    }

    /** Starts, picks the language at the given place of the list and waits for the main menu. */
    static void startIn(int language, String jad) throws InterruptedException {
        start(jad);
        // The list starts on its first entry, and each DOWN moves one place.
        for (int i = 0; i < language; i++) {
            press(DOWN);
        }
        press(FIRE);
        // Screen 3 is the main menu. Loading the strings may take a while, so the wait is up to 30
        // s.
        waitForScreen(3, 30000);
    }

    /** Starts in English and opens a quick game from the play menu and its briefing. */
    static void startQuickGame() throws InterruptedException {
        startIn(0, null);
        // Play, then Quick game.
        select(0);
        select(22);
        startRound();
    }

    /** Start on the briefing: the round's start text shows, and its OK leads into the round. */
    static void startRound() throws InterruptedException {
        press(SOFT_LEFT);
        enterRound();
    }

    static void enterRound() throws InterruptedException {
        // Screen 47 shows the round's start text. FIRE there leads into play, screen 13.
        waitForScreen(47, 2000);
        assertEquals(Main.getString(160), TextPager.text);
        press(FIRE);
        waitForScreen(13, 2000);
    }

    /** Leaves the round: the pause menu's Quit, its Yes, and the main menu. */
    static void quitRound() throws InterruptedException {
        // The left soft key opens the pause menu. Element 37 is Quit, and FIRE answers Yes.
        press(SOFT_LEFT);
        select(37);
        press(FIRE);
        waitForScreen(3, 2000);
    }

    static void waitForScreen(int screen, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms until the deadline. The assert below fails if the screen never comes.
        while (Main.getStateIndex() != screen && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // A frame may still be entering the screen: taking the lock waits for it.
        synchronized (Main.lock) {
            assertEquals(screen, Main.getStateIndex());
        }
    }

    /** Waits until the host has let the MIDlet go: notifyDestroyed ends its context. */
    static void waitForExit() throws InterruptedException {
        // Up to 100 polls of 20 ms, about two seconds.
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(Main.instance) != null; i++) {
            Thread.sleep(20);
        }
        assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(Main.instance));
    }

    /** A key held for the given time and released, as the emulator hands it to the canvas it shows. */
    static void hold(int key, long millis) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(Main.instance).getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(millis);
        display.keyReleased(key);
        // A pause after the release, so the next key starts from a released state.
        Thread.sleep(90);
    }

    /** A key pressed and released a little later, as a finger does, so that a frame sees it held. */
    static void press(int key) throws InterruptedException {
        hold(key, 90);
    }

    /** Every unit of a side (0 and 1 the players, 2 the enemies) falls, killed by the given player or -1. */
    static void killSide(int side, int killer) {
        synchronized (Main.lock) {
            // A hero may step in when a player's last unit falls: the field is swept until none is left.
            for (int pass = 0; pass < 3; pass++) {
                for (int c = 0; c < Main.maxUnits; c++) {
                    // cellLocked 0 marks a cell in use, as spawn leaves it. Math.min folds every
                    // team kind from 2 up into side 2.
                    if (Main.cellLocked[c] == 0 && Math.min(Main.entityKind[Main.cellOwner[c]], 2) == side) {
                        Main.killUnit(killer, c);
                    }
                }
            }
        }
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
        // At most one press per row, so a selection that does not move fails at the assert below.
        for (int i = Main.getKeyCount(); i > 0 && Main.getStateValue() != row; i--) {
            press(Main.getStateValue() < row ? DOWN : UP);
        }
        assertEquals("the selection reaches the row", row, Main.getStateValue());
        press(FIRE);
    }
}
