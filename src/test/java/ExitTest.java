import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Job 11: the exit prompt saves and quits; the sound stops. */
public class ExitTest {
    @Test
    public void exitSavesAndQuits() throws Exception {
        Game.startQuickGame();
        Thread.sleep(300);
        assertEquals("the round's tune", 1, Main.getCurrentSound());
        Game.press(Game.SOFT_LEFT);
        Game.select(37);
        Game.press(Game.FIRE);
        Game.waitForScreen(3, 2000);
        Game.select(15);
        Game.select(20);
        int volume = Main.difficulty2;
        Game.press(Game.SOFT_RIGHT);
        Game.select(38);
        assertEquals(29, Main.getStateIndex());
        assertTrue(Main.getCurrentSound() != -1);
        Game.press(Game.FIRE);
        assertEquals(0, Main.getStateIndex());
        assertEquals("the sound stops", -1, Main.getCurrentSound());
        RecordStore rs = RecordStore.openRecordStore("gamedata", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals("the volume is saved", volume, record[36]);
    }
}
