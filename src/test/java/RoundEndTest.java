import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The round finds its own end; the results tally and score it; the way on, best scores and unlocks follow. */
public class RoundEndTest {
    static void tallyToSummary(int tally, int summary) throws InterruptedException {
        // The round ends by itself, so the tally may take up to 6 s to come.
        Game.waitForScreen(tally, 6000);
        // "{r}" is markup inside the tally text.
        assertTrue("a statistic and its value are listed", TextPager.text.indexOf("{r}") > 0);
        Game.press(Game.FIRE);
        Game.waitForScreen(summary, 2000);
    }

    // From the main menu: the mode's first level, its briefing's Start, and a second for kills to count.
    static void playFirstLevel(int mode) throws InterruptedException {
        Game.select(0);
        Game.select(mode);
        // FIRE picks the first level in the mode's list.
        Game.press(Game.FIRE);
        Game.startRound();
        Thread.sleep(1500);
    }

    @Test
    public void theRoundsEndWinLoseAndDuel() throws Exception {
        Game.startIn(0, null);
        Game.select(0);
        Game.select(23);
        synchronized (Main.lock) {
            // The last campaign level, as for a player who has won the five before it.
            while (Main.campaignStage(false) < 5) {
                Main.advanceCampaignStage(false);
            }
        }
        Game.startRound();
        assertEquals(11, Main.currentLevelId());
        // Player 1 kills every enemy as it comes, until the last group has come and the round sees the field clear.
        for (long end = System.currentTimeMillis() + 80000; Main.getStateIndex() == 13 && System.currentTimeMillis() < end; ) {
            // Player 0 is the killer.
            Game.killSide(2, 0);
            Thread.sleep(200);
        }
        // Screen 16 is the won round's tally, and 17 its summary.
        tallyToSummary(16, 17);
        assertEquals("the won level leads on", Main.getString(14), Main.getSoftKeyLeftText());
        assertEquals(Main.getString(9), Main.getSoftKeyRightText());
        // The campaign wraps round and opens the first challenges.
        assertEquals(0, Main.campaignStage(false));
        assertTrue(Main.isChallengeUnlocked(0) && Main.isChallengeUnlocked(1) && Main.isChallengeUnlocked(2));
        Game.press(Game.FIRE);
        assertEquals("the unlock is told", 12, Main.getStateIndex());
        Game.press(Game.FIRE);
        Game.waitForScreen(3, 2000);
        Game.select(0);
        Game.select(23);
        assertEquals("the briefing tells the level that starts", Main.getString(142), TextPager.text);
        Game.startRound();
        Thread.sleep(1500);
        // The lost round shows tally 36 and summary 37.
        Game.killSide(0, -1);
        tallyToSummary(36, 37);
        assertEquals("the lost level can be retried", Main.getString(8), Main.getSoftKeyLeftText());
        Game.startRound();
        // After the wrap, Retry starts level 6, the same level that was lost.
        assertEquals(6, Main.currentLevelId());
        Game.quitRound();

        // Element 25 opens the challenges, now unlocked.
        playFirstLevel(25);
        synchronized (Main.lock) {
            for (int c = 0; c < Main.maxUnits; c++) {
                // Exactly five kills by player 0, then player 0's army falls.
                if (Main.cellLocked[c] == 0 && Main.entityKind[Main.cellOwner[c]] >= 2 && Main.getStat(0, 6) < 5) {
                    Main.killUnit(0, c);
                }
            }
        }
        Game.killSide(0, -1);
        tallyToSummary(54, 55);
        // The first 7 characters of string 182 appear in the results.
        assertTrue(TextPager.text.indexOf(Main.getString(182).substring(0, 7)) >= 0);
        assertTrue(Main.getScore(0) > 0);
        assertEquals("a new best score", Main.getScore(0), Main.highScores[0]);
        assertEquals(Main.getStat(0, 15), Main.bestRatings[0]);
        RecordStore rs = RecordStore.openRecordStore("gamedata", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        // Byte 4 of record 1 holds the low byte of player 0's score.
        assertEquals("saved after the round", Main.getScore(0) & 0xFF, record[4] & 0xFF);
        Game.press(Game.SOFT_RIGHT);

        playFirstLevel(26);
        // Versus: player 0 kills all of player 1's army, and screen 23 shows the results.
        Game.killSide(1, 0);
        Game.waitForScreen(23, 6000);
        int second = TextPager.text.lastIndexOf("{h}");
        assertTrue("both players' results", second > 0);
        // '|' ends a line in the results text.
        assertEquals("player 2's heading starts its own line", '|', TextPager.text.charAt(second - 1));
        assertEquals("player 1 wins", 0, Main.winner);
    }
}
