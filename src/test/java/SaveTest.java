import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** With no record the defaults apply; what an option change and Exit save comes back at the next start. */
public class SaveTest {
    static void delete(File file) {
        // listFiles gives null for a missing path or a plain file; children go first because only
        // an empty directory can be deleted.
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    @Test
    public void savedProgressComesBackAtTheNextStart() throws Exception {
        // The record store lives in files under a home of this test's own, empty at first.
        File home = new File("target/save-home");
        delete(home);
        System.setProperty("user.home", home.getAbsolutePath());
        // The system class loader runs Main from this test's own classes, so its static fields are
        // read directly.
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "Main"});
        Game.waitForScreen(2, 10000);
        Game.press(Game.FIRE);
        Game.waitForScreen(3, 30000);
        assertFalse("no record: nothing unlocked", Main.isChallengeUnlocked(0));
        assertTrue(Main.isVersusUnlocked(3));
        assertFalse(Main.isVersusUnlocked(4));
        assertEquals("no hit effects", 0, Main.hitEffectLevel);

        // These steps set the hit-effect level to 2 and then Exit saves; the volume is noted to
        // compare after the restart.
        Game.select(15);
        Game.select(16);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.select(20);
        int volume = Main.volumeLevel;
        Game.press(Game.SOFT_RIGHT);
        Game.select(38);
        Game.press(Game.FIRE);

        // The next start: a new emulator loads Main afresh from the classes and reads the store.
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "Main"});
        MIDlet next = null;
        // Waits up to 500 * 20 ms = 10 s for a Main from another class loader.
        for (int i = 0; i < 500 && (next == null || next.getClass() == Main.class
                || !next.getClass().getName().equals("Main")); i++) {
            Thread.sleep(20);
            next = MIDletBridge.getCurrentMIDlet();
        }
        Class<?> main = next.getClass();
        assertTrue("a fresh Main", main != Main.class && main.getName().equals("Main"));
        // The fresh class is reached only by reflection, and its fields are read under its own
        // lock.
        synchronized (main.getField("lock").get(null)) {
            assertEquals("the hit-effect level", 2, main.getField("hitEffectLevel").getInt(null));
            assertEquals("the volume", volume, main.getField("volumeLevel").getInt(null));
        }
    }
}
