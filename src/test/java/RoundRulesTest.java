/*
 * Drives Main's static round and record logic directly, without the emulator. Each test sets
 * statistics, a mask of shown statistics and flags, then calls tallyResults, writeSettings or
 * readSettings and checks what Main keeps. setUp builds a fresh Main and clears both players'
 * sixteen statistics before every test, so no statistic carries over between tests. A ratingStep
 * of 500 is the divisor the star counts below depend on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules of a round's end and of the saved record: points per statistic, stars, winner, layout, unlocks. */
public class RoundRulesTest {
    @Before
    public void setUp() {
        Main.instance = new Main();
        Main.instance.resetGameState();
        for (int stat = 0; stat < 16; stat++) {
            Main.setStat(0, stat, 0);
            Main.setStat(1, stat, 0);
        }
        Main.ratingStep = 500;
        Main.twoPlayer = false;
    }

    @Test
    public void shownStatisticsMakeTheScoreAndTheStars() {
        Main.statMask = 62144;
        Main.setStat(0, 6, 30);
        Main.setStat(0, 14, 5);
        Main.setArmySize(0, 4);
        // The argument 61000 comes back as 61 in statistic 11, and the army size of 4 lands in
        // statistic 9.
        Main.tallyResults(61000);
        assertEquals(61, Main.getStat(0, 11));
        assertEquals(4, Main.getStat(0, 9));
        // Statistics 6, 9 and 14 are worth 1, 5 and 2 points each under this mask: 30 + 20 + 10 =
        // 60.
        assertEquals(30 + 4 * 5 + 5 * 2, Main.getScore(0));
        assertEquals("under 100 points: one star", 1, Main.getStat(0, 15));
        Main.setStat(0, 6, 250);
        Main.tallyResults(61000);
        assertEquals("280 points: 280 * 5 / 500 stars", 2, Main.getStat(0, 15));
        Main.setStat(0, 6, 5000);
        Main.tallyResults(61000);
        assertEquals("five stars at most", 5, Main.getStat(0, 15));
        // The running total never drops below zero: losses only cancel points counted before them.
        Main.statMask = 1 << 6 | 1 << 8;
        Main.setStat(0, 6, 2);
        Main.setStat(0, 8, 3);
        Main.tallyResults(61000);
        assertEquals(0, Main.getScore(0));
    }

    @Test
    public void twoPlayersHaveAWinnerOrADraw() {
        Main.twoPlayer = true;
        Main.statMask = 1 << 6;
        Main.setStat(0, 6, 10);
        Main.setStat(1, 6, 20);
        Main.tallyResults(1000);
        // Player 1's 20 beats player 0's 10, so winner holds the index 1; equal totals then give
        // -1.
        assertEquals(1, Main.winner);
        Main.setStat(0, 6, 20);
        Main.tallyResults(1000);
        assertEquals(-1, Main.winner);
    }

    @Test
    public void theRecordKeepsScoresLittleEndianAndReadsBackWhatWasWritten() {
        Main.highScores[2] = 0x01020304;
        Main.bestRatings[2] = 4;
        Main.unlockChallenge(3);
        Main.volumeLevel = 2;
        byte[] record = new byte[40];
        assertEquals(38, Main.writeSettings(record, 0));
        // Slots of five bytes from offset 4 put slot 2's score at bytes 14 to 17, low byte first,
        // so 4 sits at 14, 3 at 15 and 1 at 17.
        assertEquals(4, record[4 + 2 * 5]);
        assertEquals(3, record[5 + 2 * 5]);
        assertEquals(1, record[7 + 2 * 5]);
        Main.instance.resetGameState();
        // Changing the volume before reading shows that readSettings restores it rather than
        // leaving it as it was.
        Main.volumeLevel = 3;
        assertEquals(0, Main.highScores[2]);
        Main.readSettings(record, 0);
        assertEquals(0x01020304, Main.highScores[2]);
        assertEquals(4, Main.bestRatings[2]);
        assertTrue(Main.isChallengeUnlocked(3));
        assertEquals(2, Main.volumeLevel);
    }

    @Test
    public void unlocksAreClaimedOnce() {
        assertTrue("versus maps 1 to 4 are open from the start", Main.isVersusUnlocked(3));
        assertFalse(Main.isVersusUnlocked(4));
        assertFalse(Main.isChallengeUnlocked(0));
        assertTrue(Main.unlockChallenge(0));
        assertFalse("a second claim fails", Main.unlockChallenge(0));
        assertTrue(Main.isChallengeUnlocked(0));
    }
}
