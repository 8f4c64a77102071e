import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Job 7: a round's end is detected, its statistics tallied and scored; best scores and unlocks are kept. */
public class RoundEndTest {
    static void tallyToSummary(int tally, int summary) throws InterruptedException {
        Game.waitForScreen(tally, 6000);
        assertTrue("a statistic and its value are listed", TextPager.text.indexOf("{r}") > 0);
        Game.press(Game.FIRE);
        Game.waitForScreen(summary, 2000);
    }

    @Test
    public void aWonCampaignUnlocksAndALostChallengeKeepsItsBestScore() throws Exception {
        Game.startIn(0, null);
        Game.select(0);
        Game.select(23);
        synchronized (Main.lock) {
            while (Main.campaignStage(false) < 5) {
                Main.advanceCounter(false);
            }
        }
        Game.press(Game.SOFT_LEFT);
        Game.waitForScreen(13, 2000);
        Thread.sleep(500);
        synchronized (Main.lock) {
            // The last campaign level won: the campaign wraps round and opens the first challenges.
            Main.beginEndCountdown(Main.getElapsedTime());
        }
        tallyToSummary(16, 17);
        assertEquals(0, Main.campaignStage(false));
        assertTrue(Main.isActiveBit(0) && Main.isActiveBit(1) && Main.isActiveBit(2));
        Game.press(Game.FIRE);
        assertEquals("the unlock is told", 12, Main.getStateIndex());
        Game.press(Game.FIRE);
        Game.waitForScreen(3, 2000);

        Game.select(0);
        Game.select(25);
        Game.press(Game.FIRE);
        Game.press(Game.SOFT_LEFT);
        Game.waitForScreen(13, 2000);
        Thread.sleep(1500);
        synchronized (Main.lock) {
            for (int c = 0; c < Main.maxUnits; c++) {
                if (Main.cellLocked[c] == 0 && Main.entityKind[Main.bufferA[c]] >= 2 && Main.getStat(0, 6) < 5) {
                    Main.killUnit(0, c);
                }
            }
            for (int c = 0; c < Main.maxUnits; c++) {
                if (Main.cellLocked[c] == 0 && Main.bufferA[c] == 0) {
                    Main.killUnit(-1, c);
                }
            }
        }
        tallyToSummary(54, 55);
        assertTrue(TextPager.text.indexOf(Main.getString(182).substring(0, 7)) >= 0);
        assertTrue(Main.getScore(0) > 0);
        assertEquals("a new best score", Main.getScore(0), Main.highScores[0]);
        assertEquals(Main.getStat(0, 15), Main.bestRatings[0]);
        RecordStore rs = RecordStore.openRecordStore("gamedata", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals("saved after the round", Main.getScore(0) & 0xFF, record[4] & 0xFF);
    }
}
