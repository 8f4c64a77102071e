import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Job 11: the exit prompt saves and quits; the sound stops. */
public class ExitTest {
    @Test
    public void exitSavesAndQuits() throws Exception {
        Game.startIn(0, null);
        Game.select(15);
        Game.select(20);
        int volume = Main.difficulty2;
        Game.press(Game.SOFT_RIGHT);
        Game.select(38);
        assertEquals(29, Main.getStateIndex());
        Game.press(Game.FIRE);
        assertEquals(0, Main.getStateIndex());
        assertEquals(-1, Main.getCurrentSound());
        RecordStore rs = RecordStore.openRecordStore("gamedata", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals("the volume is saved", volume, record[36]);
    }
}
