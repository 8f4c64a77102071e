import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {
    public static int primaryValue;
    public static int secondaryValue;
    private static int[] intTable72 = new int[72];
    public static final Object[] objectSlots = new Object[7];
    private static final int[] intTable231 = new int[231];
    public static int auxCounter;
    public static int auxIndex;
    public static final byte[] loadBuffer = new byte[8167];
    private static Font[] fonts = new Font[8];
    private static long storedTime;
    public int midletState;
    public static int challengeLevel;
    public static int versusLevel;
    public static int scrollOffset;
    public static int scrollLimit;
    public static int listSize;
    public static int listIndex;
    private static int[] intTable65 = new int[65];
    private static boolean statusFlag;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static int viewScale;
    public static Image offscreenImage;
    public static Graphics offscreenGraphics;
    public static char[] digitBuffer = new char[8];
    public static boolean bonusEnabled;
    private static byte[] pendingBytes = new byte[2];
    private static byte[] receivedBytes = new byte[2];
    private static int savedSetting1;
    private static int savedSetting2;
    public static int savedSetting3;
    public static int savedSetting4;
    public static int[] highScores = new int[6];
    public static int[] bestRatings = new int[6];
    private static int savedSetting5;
    public static int savedSetting6;
    // Points per unit of each of the 16 round statistics
    public static final int[] statPoints = {500, 1000, 1000, 2000, 200, 2000, 100, 200, -500, 500, 1000, 100, 1500, 3000, 200,
            0};
    public static int finishTime;
    public static int failTime;
    public static int pendingUnlock;
    public static boolean newHighScore;
    public static int gameMode;
    public static boolean twoPlayer;
    public static int statMask;
    public static int ratingStep;
    public static int winner;
    public static StringBuffer textBuffer = new StringBuffer();
    public static int tallyTimer;
    public static int tallyIndex;
    public static int roundPhase;
    public static final int[] campaignLevelTypes = {0, 1, 2, 1, 2, 0};
    public static final int[] challengeLevelTypes = {2, 0, 1, 0, 2, 1};
    public static final int[] versusLevelTypes = {1, 2, 0, 1, 2, 0};
    public static final int objectCount = Limits.maxObjects;
    /**
     * Markers take the 8 entity slots right after the objects.
     */
    public static final int entityCount = Main.objectCount + 8 + 16;
    public static int storyProgress;
    public static int playerCount;
    public static boolean twoPlayerRound;
    public static int roundTimer;
    public static int roundTicks;
    public static int[] itemX = new int[20];
    public static int[] itemY = new int[20];
    public static boolean[] itemActive = new boolean[20];
    public static byte[] itemKind = new byte[20];
    public static int[] itemSpeedX = new int[20];
    public static int[] itemSpeedY = new int[20];
    public static byte[] itemFrame = new byte[20];
    public static byte[] itemScale = new byte[20];
    public static byte[] itemTimer = new byte[20];
    public static byte[] itemOwner = new byte[20];
    public static byte[] itemPhase = new byte[20];
    public static int[] objectStatus = new int[Main.objectCount];
    public static short[] objectParam = new short[Main.objectCount];
    public static int[] objectFlags = new int[Main.objectCount];
    public static byte[] objectType = new byte[Main.objectCount];
    // Per grid cell, up to 8 entity indices (-1 marks an empty slot)
    public static byte[][][] cellObjects = new byte[10][10][8];
    public static byte[] objectGroup = new byte[Main.objectCount];
    public static byte[] markerType = new byte[8];
    public static int[] markerRange = new int[8];
    public static int[] markerValue = new int[8];
    public static int[] entityX = new int[Main.entityCount];
    public static int[] entityY = new int[Main.entityCount];
    public static int[] entityHeight = new int[Main.entityCount];
    public static int[] markerState = new int[8];
    public static int stepCount;
    public static int stepTimer;
    public static int comboCount;
    public static int comboTimer;
    public static boolean inputLocked;
    public static boolean inputHeld;
    public static int cursorX;
    public static int cursorY;
    public static int cursorTargetX;
    public static int cursorTargetY;
    public static int shakeTime;
    public static int shakeAmount;
    public static int markerCount;
    public static int eventCount;
    public static int focusObject;
    public static boolean roundStarted;
    public static boolean roundPaused;
    public static int introTimer;
    public static int collisionPairs;
    public static int activeLimit;
    public static int heldObject;
    public static boolean roundEnded;
    public static boolean firstFrame;
    public static boolean hintShown;
    public static boolean soundReady;
    public static boolean messageShown;
    public static boolean redrawPending;
    public static int lastHitObject;
    public static int spawnTarget;
    public static int spawnSource;
    public static int spawnLink;
    public static int spawnDelay;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int waveCount;
    public static int waveTimer;
    public static int waveSize;
    public static int bonusCount;
    public static int tileSetOffset;
    public static byte[][] levelTiles = new byte[7][38];
    public static View mainView = new View(rootView());
    public static int eventHead = 0;
    public static int eventTail = 0;
    public static boolean resourcesLoaded = false;
    public boolean started;
    public static int lastKey;

    /**
     * Layout written: settings 1 to 4 one byte each, then per level a 4-byte score and a 1-byte
     * rating, then settings 5 and 6, the stored option and a zero byte, so 4 + 6 * 5 + 4 = 38
     * bytes in all.
     */
    public static final int writeSettings(byte[] data, int offset) {
        data[offset++] = (byte) savedSetting1;
        data[offset++] = (byte) Main.savedSetting2;
        data[offset++] = (byte) savedSetting3;
        data[offset++] = (byte) savedSetting4;
        for (int level = 0; level < 6; level++) {
            offset = writeInt(data, offset, highScores[level]);
            data[offset++] = (byte) bestRatings[level];
        }
        data[offset++] = (byte) savedSetting5;
        data[offset++] = (byte) savedSetting6;
        data[offset++] = (byte) getStoredOption();
        // readSettings does not consume this zero byte, so the offset it returns is one less than
        // the one returned here.
        data[offset++] = 0;
        return offset;
    }

    public static final int readSettings(byte[] data, int offset) {
        // Each byte is read back signed, so a setting or rating written above 127 returns
        // negative.
        savedSetting1 = data[offset++];
        Main.savedSetting2 = data[offset++];
        savedSetting3 = data[offset++];
        savedSetting4 = data[offset++];
        for (int level = 0; level < 6; level++) {
            // Score bytes are read low byte first, so writeInt must store them in that order.
            highScores[level] = data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | (data[offset++] & 0xff) << 24;
            bestRatings[level] = data[offset++];
        }
        savedSetting5 = data[offset++];
        savedSetting6 = data[offset++];
        setStoredOption(data[offset]);
        offset++;
        return offset;
    }

    public static final void checkUnlocks() {
        updateUnlocks();
    }

    public final boolean isNewHighScore() {
        return newHighScore;
    }

    public final boolean hasPendingUnlock() {
        // -1 means no unlock, as set by resetRoundEnd.
        if (pendingUnlock != -1) {
            return true;
        }
        return false;
    }

    public final boolean isCampaignInProgress() {
        if (gameMode != 1) {
            return false;
        }
        if (campaignStage(twoPlayer) != 0) {
            return true;
        }
        return false;
    }

    public final void setQuickMode() {
        gameMode = 0;
        twoPlayer = false;
    }

    public final void setCampaignMode() {
        gameMode = 1;
        twoPlayer = false;
    }

    public final void setCoopCampaignMode() {
        gameMode = 1;
        twoPlayer = true;
    }

    public final void setChallengeMode() {
        gameMode = 2;
        twoPlayer = false;
    }

    public final void setVersusMode() {
        gameMode = 3;
        twoPlayer = true;
    }

    public static final void resetRoundEnd() {
        finishTime = 0;
        failTime = 0;
        pendingUnlock = -1;
    }

    public static final void finishRound(int time) {
        // Only the first call counts. A time of 0 cannot be told apart from "not finished", so
        // callers must pass a nonzero time.
        if (finishTime != 0) {
            return;
        }
        tallyResults(time);
        finishTime = time;
    }

    public static final void failRound(int time) {
        if (failTime != 0) {
            return;
        }
        tallyResults(time);
        // The round is ended before failTime is set, so the guard above only blocks later calls.
        endRound(twoPlayer);
        failTime = time;
    }

    public static final boolean updateFailure(int time) {
        if (failTime == 0) {
            return false;
        }
        // The end screen follows 2000 ms after the recorded time. Until then true is returned
        // every call so the caller can hold the round.
        if (time - failTime > 2000) {
            checkFailureUnlock();
            changeState(48);
            failTime = 0;
        }
        return true;
    }

    public static final boolean updateFinish(int time) {
        if (finishTime == 0) {
            return false;
        }
        if (time - finishTime > 2000) {
            if (gameMode == 0) {
                changeState(45);
            } else if (gameMode == 1) {
                changeState(47);
            } else if (gameMode == 2) {
                recordChallengeResult();
                changeState(44);
            } else if (gameMode == 3) {
                changeState(46);
            }
            finishTime = 0;
        }
        return true;
    }

    // Sums the points of the shown statistics, stopping after the given number of them
    private static final int computeScore(int player, int lastIndex) {
        int score = 0;
        int counted = 0;
        for (int stat = 0; stat < 16; stat++) {
            if ((statMask & 1 << stat) != 0 && getStat(player, stat) != 0) {
                // The running total is clamped at zero after every step, so a negative stat can
                // only cancel points counted before it. For example, 3 units of stat 3 give 2000 *
                // 3 / 100 = 60.
                score = max(0, score + statPoints[stat] * getStat(player, stat) / 100);
                // A lastIndex of -1 never matches, since counted starts at 0, so the whole sum is
                // returned.
                if (counted++ == lastIndex) {
                    return score;
                }
            }
        }
        return score;
    }

    public static final void tallyResults(int time) {
        for (int player = 0; player < 2; player++) {
            if (getStat(player, 11) == 0) {
                // Time arrives in milliseconds and stat 11 holds whole seconds. It is only filled
                // if nothing set it earlier.
                setStat(player, 11, time / 1000);
            }
            setStat(player, 9, countRemaining(player));
        }
        for (int player = 0; player < 2; player++) {
            setScore(player, computeScore(player, -1));
            // Rating is score * 5 / ratingStep, kept within 1 to 5. With ratingStep 500, a score
            // of 250 rates 2, and any score of 2500 or more rates 5.
            setStat(player, 15, clamp(getScore(player) * 5 / ratingStep, 1, 5));
        }
        // A tie sets winner to -1. In single-player rounds winner is left as it was.
        if (twoPlayer) {
            if (getScore(0) > getScore(1)) {
                winner = 0;
                return;
            }
            if (getScore(1) > getScore(0)) {
                winner = 1;
                return;
            }
            winner = -1;
        }
    }

    private static final void recordChallengeResult() {
        // Strictly greater, so a tie keeps the stored score and rating.
        newHighScore = getScore(0) > highScores[challengeLevel];
        if (newHighScore) {
            highScores[challengeLevel] = getScore(0);
            bestRatings[challengeLevel] = getStat(0, 15);
        }
        // The unlock checks below run only for a rating of 4 or 5 on a completed level.
        if (getStat(0, 15) < 4) {
            return;
        }
        if (!isLevelComplete(challengeLevel)) {
            return;
        }
        if (isChallengeDone(0) && isChallengeDone(1) && isChallengeDone(2)) {
            if (isChallengeDone(3) && isChallengeDone(4) && isChallengeDone(5)) {
                if (tryAwardTrophy(5)) {
                    pendingUnlock = 3;
                    return;
                }
            } else if (tryAwardMedal(3) && tryAwardMedal(4) && tryAwardMedal(5)) {
                pendingUnlock = 1;
            }
        }
    }

    private static final void checkFailureUnlock() {
        if (campaignStage(twoPlayer) == 0) {
            if (twoPlayer) {
                if (tryAwardTrophy(4)) {
                    pendingUnlock = 3;
                    return;
                }
            } else if (tryAwardMedal(0) && tryAwardMedal(1) && tryAwardMedal(2)) {
                // Which unlock is granted depends on bonusEnabled.
                pendingUnlock = bonusEnabled ? 2 : 0;
            }
        }
    }

    // Writes the decimal digits of value right-aligned, ending endOffset chars before the end of the 8-char buffer
    public static final int writeDigits(char[] chars, int count, int endOffset, int value) {
        int significant = 0;
        int end;
        // Fills count digits leftwards from index 7 - endOffset, padding with zeros. Digits above
        // count are dropped, so 123 with count 2 writes "23".
        for (int pos = (end = 8 - endOffset) - 1; pos >= end - count; pos--) {
            if (value > 0) {
                significant++;
            }
            chars[pos] = (char) (48 + value % 10);
            value /= 10;
        }
        // Counts digits up to the highest nonzero one, at least 1, so 0 still yields one digit.
        return max(1, significant);
    }

    public static final int writeTime(char[] chars, int seconds) {
        // Minutes go to indices 3-4, the colon to 5 and seconds to 6-7. For 125 seconds the buffer
        // ends "02:05" and length is 1 + 3 = 4, giving "2:05". Minutes over 99 lose their hundreds
        // digit.
        int length = writeDigits(chars, 2, 3, seconds / 60) + 3;
        chars[5] = ':';
        writeDigits(chars, 2, 0, seconds % 60);
        return length;
    }

    public static final String ratingString(int rating) {
        char[] chars = new char[5];
        for (int star = 0; star < 5; star++) {
            // Filled stars sit on the right: rating 3 gives "##***".
            chars[4 - star] = rating > star ? '*' : '#';
        }
        return new String(chars);
    }

    private static final void appendStats(int player) {
        if (twoPlayer) {
            textBuffer.append(text(158 + player));
        }
        int shown = 0;
        int stop = 0;
        for (int stat = 0; stat < 16; stat++) {
            if (stop != 0) {
                return;
            }
            stop = 0;
            // Stat 10 is listed even at zero, as long as its bit is in statMask.
            if ((statMask & 1 << stat) != 0 && (getStat(player, stat) != 0 || stat == 10)) {
                textBuffer.append(text(176 + stat));
                // The stop is checked at the next iteration, so the line at index tallyIndex is
                // still written in full.
                if (shown++ == tallyIndex) {
                    stop = 1;
                }
                switch (stat) {
                    case 11:
                        {
                            int length = writeTime(digitBuffer, getStat(player, stat));
                            appendAligned(textBuffer, 0, new String(digitBuffer, 8 - length, length));
                            // The time replaces the plain number appended after the switch.
                            continue;
                        }
                    case 15:
                        appendAligned(textBuffer, 0, ratingString(getStat(player, stat)));
                        if (gameMode == 2 && getStat(player, stat) >= 4) {
                            textBuffer.append(new StringBuffer().append("|").append(text(151)).toString());
                        }
                        break;
                    default:
                        break;
                }
                appendAligned(textBuffer, 0, Integer.toString(getStat(player, stat)));
            }
        }
        // Reaching here means every line was shown. Setting -1 is what lets updateTally leave the
        // tally.
        tallyIndex = -1;
    }

    private static final String buildStatsText() {
        textBuffer.setLength(0);
        appendStats(0);
        if (twoPlayer) {
            appendStats(1);
        }
        return textBuffer.toString();
    }

    public static final String scoreText() {
        textBuffer.setLength(0);
        textBuffer.append(text(97));
        if (twoPlayer) {
            appendAligned(textBuffer, 0, Integer.toString(getScore(0) + getScore(1)));
        } else {
            // Eases between the total before and after the line being revealed. When tallyIndex is
            // -1, both calls return the full total.
            int previousScore = tallyIndex == 0 ? 0 : computeScore(0, tallyIndex - 1);
            int nextScore = computeScore(0, tallyIndex);
            // tallyTimer rises by 60 per update, so the score reaches its new value after 600 of
            // the 1200 units a line lasts. At 300 it shows half-way: 1000 and 2000 give 1500.
            int percent = min(tallyTimer / 6, 100);
            appendAligned(textBuffer, 0, Integer.toString((previousScore * (100 - percent) + nextScore * percent) / 100));
        }
        return textBuffer.toString();
    }

    public static final String winnerText() {
        if (winner != -1) {
            textBuffer.setLength(0);
            textBuffer.append(text(98));
            appendAligned(textBuffer, 0, Integer.toString(winner + 1));
            return textBuffer.toString();
        }
        return text(99);
    }

    public final String resultText() {
        return buildStatsText();
    }

    public final String summaryText() {
        return buildStatsText();
    }

    public final String bonusText() {
        return buildStatsText();
    }

    public final String detailText() {
        return buildStatsText();
    }

    public final String recordText() {
        return buildStatsText();
    }

    public final String totalText() {
        return buildStatsText();
    }

    public final String reportText() {
        return buildStatsText();
    }

    public final String overviewText() {
        return buildStatsText();
    }

    public final void startTally() {
        tallyTimer = 0;
        // In two-player rounds lines are not revealed one by one; the full text appears at once.
        tallyIndex = twoPlayer ? -1 : 0;
        setSelection(0);
    }

    public final void skipTally() {
        if (tallyIndex != -1) {
            tallyIndex = -1;
            textPanel().setText(buildStatsText());
        }
        setSelection(0);
    }

    public final void updateTally() {
        tallyTimer += 60;
        // 20 updates at 60 per line.
        if (tallyTimer >= 1200 && tallyIndex != -1) {
            tallyIndex++;
            tallyTimer = 0;
            textPanel().setText(buildStatsText());
        }
        if (tallyIndex == -1) {
            changeState(43);
        }
    }

    public static final void resetItems() {
        for (int item = 0; item < 20; item++) {
            // 7040 is half of the 14080 span that addMarker maps 100 percent onto.
            itemX[item] = 7040;
            itemY[item] = 7040;
            itemActive[item] = false;
            itemKind[item] = 0;
            itemSpeedX[item] = 0;
            itemSpeedY[item] = 0;
            itemFrame[item] = 0;
            itemScale[item] = 1;
            itemTimer[item] = 0;
            itemOwner[item] = 0;
            itemPhase[item] = 0;
        }
    }

    public static final void resetPlayers() {
        for (int player = 0; player < 2; player++) {
            setPlayerX(player, 7040);
            setPlayerY(player, 7040);
            setPlayerVelX(player, 0);
            setPlayerVelY(player, 0);
            setPlayerHeight(player, 3520);
            setPlayerJumping(player, false);
            setPlayerAction(player, 0);
            setPlayerActionTime(player, 0);
            setPlayerFrame(player, 0);
            setPlayerDir(player, 0);
            setPlayerCarry(player, 0);
            setPlayerHit(player, 0);
            setPlayerHitTime(player, 0);
            setPlayerStunned(player, false);
            setPlayerFalling(player, false);
            setPlayerDead(player, false);
            setPlayerHealth(player, 15);
            setPlayerCombo(player, 0);
            setPlayerComboTime(player, 0);
            setPlayerBonus(player, 0);
            for (int stat = 0; stat < 16; stat++) {
                setStat(player, stat, 0);
            }
        }
    }

    public static final void initRound() {
        if (gameMode == 1) {
            storyProgress = campaignStage(twoPlayer);
        }
        playerCount = twoPlayer ? 2 : 1;
        resetItems();
        resetPlayers();
        for (int entity = 0; entity < entityCount; entity++) {
            entityHeight[entity] = 0;
        }
        for (int marker = 0; marker < 8; marker++) {
            markerType[marker] = 0;
        }
        for (int column = 0; column < 10; column++) {
            for (int row = 0; row < 10; row++) {
                for (int slot = 0; slot < 8; slot++) {
                    // -1 marks an empty slot. This must happen before any moveEntity call, which
                    // looks for -1 to place entities.
                    cellObjects[column][row][slot] = -1;
                }
            }
        }
        for (int marker = 0; marker < 8; marker++) {
            markerState[marker] = 0;
        }
        firstFrame = true;
        roundPhase = 1;
        roundEnded = false;
        roundStarted = false;
        roundPaused = false;
        introTimer = 0;
        hintShown = false;
        soundReady = true;
        messageShown = false;
        redrawPending = true;
        stepCount = 0;
        stepTimer = 0;
        comboTimer = 0;
        inputLocked = false;
        inputHeld = false;
        cursorX = 0;
        cursorY = 0;
        cursorTargetX = 0;
        cursorTargetY = 0;
        shakeTime = 0;
        shakeAmount = 0;
        waveCount = 0;
        comboCount = 0;
        lastHitObject = -1;
        roundTimer = 0;
        roundTicks = 0;
        markerCount = 0;
        bonusCount = 0;
        eventCount = 0;
        spawnTarget = -1;
        spawnSource = -1;
        spawnLink = -1;
        spawnDelay = 0;
        focusObject = -1;
        heldObject = -1;
        ratingStep = 500;
        // Groups 0 and 1 each pair with group 2.
        collisionPairs = pairMask(0, 2) | pairMask(1, 2);
        activeLimit = 6;
        // 62144 is 0xF2C0: stats 6, 7, 9 and 12 to 15 are shown and scored.
        statMask = 62144;
        twoPlayerRound = twoPlayer;
        for (int object = 0; object < objectCount; object++) {
            clearObject(object);
        }
        LevelMap.reset();
        LevelMap.setLevel(currentLevelId());
        LevelMap.setActive(true);
        drawBackground(currentLevelId());
    }

    // Draws the level tiles, their side walls and scattered decorations into the offscreen buffer
    public static final void drawBackground(int seed) {
        Graphics graphics = Main.offscreenGraphics;
        int tileSprite = 33 + tileSetOffset;
        int wallSprite;
        int wallStep = frameHeight(wallSprite = 36 + tileSetOffset);
        for (int row = 0; row < 38; row++) {
            for (int column = 0; column < 7; column++) {
                byte tile;
                // High nibble is the tile frame and low nibble the height. A height of 15 means
                // there is no tile.
                int tileFrame = (tile = levelTiles[column][row]) >> 4 & 0xf;
                int height;
                if ((height = tile & 0xf) != 15) {
                    // Rows are staggered: odd rows shift 23 pixels right and each row sits 8
                    // pixels below the last.
                    int x = (column * 2 + row % 2) * 23;
                    // The last term is a 0 or 1 pixel jitter built from position and seed. It
                    // makes redraws of the same level identical. It assumes nonnegative sums,
                    // since % can go negative.
                    int y = row * 8 - waveOffset(abs(column - 3) * 90 / 7 + abs(row - 19) * 90 / 38, height * 8)
                            - (column * 17 + row * 3 + seed * 7 >> 1) % 2 - 2;
                    int heightBelow = 15;
                    // The next tile in the same column and row parity is two rows down. Rows 36
                    // and 37 have none, so their walls are always drawn.
                    if (row < 36) {
                        heightBelow = levelTiles[column][row + 2] & 0xf;
                    }
                    // Side walls show where the tile below is missing or more than one height step
                    // lower.
                    if (heightBelow == 15 || heightBelow < height - 1) {
                        for (int layer = 0; layer < 6; layer++) {
                            drawFrame(graphics, wallSprite, x, y + 1 + 8 + wallStep * layer, 0);
                        }
                    }
                    drawFrame(graphics, tileSprite, x, y, tileFrame);
                }
            }
        }
        int decorSprite;
        int decorFrames = frameCount(decorSprite = 43 + tileSetOffset);
        for (int row = 0; row < 38; row++) {
            for (int column = 0; column < 7; column++) {
                byte tile;
                int tileFrame = (tile = levelTiles[column][row]) >> 4 & 0xf;
                int height;
                // Decorations go only on tile frames 0 and 1.
                if ((height = tile & 0xf) != 15 && tileFrame < 2) {
                    int x = (column * 2 + row % 2) * 23;
                    int y = row * 8 - waveOffset(abs(column - 3) * 90 / 7 + abs(row - 19) * 90 / 38, height * 8)
                            - (column * 17 + row * 3 + seed * 7 >> 1) % 2;
                    // Roughly one qualifying tile in five gets a decoration, chosen from the seed
                    // and position.
                    if ((column * 217 + row * 13 + seed * 7 >> 1) % 5 == 0) {
                        drawFrame(graphics, decorSprite, x + (column * 217 + row * 13 + seed * 7 >> 1) % 32,
                                y + (column * 133 + row * 11 + seed * 7 >> 1) % 12,
                                (column * 1451 + row * 137 + seed * 7 >> 1) % decorFrames);
                    }
                }
            }
        }
    }

    public static final void loadLevelTiles(int level) {
        int size = loadResource("levels", level, false);
        for (int row = 0; row < 38; row++) {
            for (int column = 0; column < 7; column++) {
                // The first 38 * 7 = 266 bytes are the tiles, row by row. They are stored
                // column-first here.
                levelTiles[column][row] = loadBuffer[row * 7 + column];
            }
        }
        // LevelMap reads the rest of the resource from byte 266 up to its size.
        LevelMap.readTiles(266, size);
    }

    public static final int currentLevelId() {
        switch (gameMode) {
            case 0:
                return 5;
            case 1:
                // Level ids: quick play 5, campaign 6-11, co-op campaign 12-17, challenge 18-23,
                // versus 24-29.
                return 6 + campaignStage(twoPlayer) + (twoPlayer ? 6 : 0);
            case 2:
                return 18 + challengeLevel;
            case 3:
                return 24 + versusLevel;
            default:
                return -1;
        }
    }

    public static final int currentLevelType() {
        switch (gameMode) {
            case 0:
                return 1;
            case 1:
                // Each table has six entries, so the stage and level indexes must stay within 0 to
                // 5.
                return campaignLevelTypes[campaignStage(twoPlayer)];
            case 2:
                return challengeLevelTypes[challengeLevel];
            case 3:
                return versusLevelTypes[versusLevel];
            default:
                return -1;
        }
    }

    // Symmetric bit for a pair of groups in a 4x4 matrix
    public static final int pairMask(int first, int second) {
        // For example, pairMask(0, 2) = 1 << 2 | 1 << 8 = 260. Groups 0 to 3 keep the mask within
        // 16 bits.
        return 1 << first * 4 + second | 1 << second * 4 + first;
    }

    public final boolean isEarlyStage() {
        if (storyProgress < 5) {
            return true;
        }
        return false;
    }

    public static final void addMarker(int type, int value, int range, int x, int y) {
        if (markerCount == 8) {
            return;
        }
        // Markers past the eighth are silently dropped.
        int index = markerCount++;
        markerType[index] = (byte) type;
        // Percent of the 14080 span: range 50 becomes 7040.
        markerRange[index] = 14080 * range / 100;
        markerValue[index] = value;
        entityX[objectCount + index] = 14080 * x / 100;
        entityY[objectCount + index] = 14080 * y / 100;
    }

    public static final int findFreeObject() {
        for (int object = 0; object < objectCount; object++) {
            // A status of -2000 marks a free slot.
            if (objectStatus[object] == -2000) {
                return object;
            }
        }
        return -1;
    }

    public static final void replaceInCell(int column, int row, byte from, byte to) {
        if (column >= 0 && column < 10 && row >= 0 && row < 10) {
            for (int slot = 0; slot < 8; slot++) {
                // Only the first matching slot changes, so a cell never gains or loses more than
                // one entry per call.
                if (cellObjects[column][row][slot] == from) {
                    cellObjects[column][row][slot] = to;
                    return;
                }
            }
        }
    }

    public static final int cellX(int x) {
        // The offset makes -1760 to -1 map to cell 0 and 0 to 1759 map to cell 1, so 14080 falls
        // in cell 9. Results outside 0 to 9 are ignored by replaceInCell.
        return (x + 1760) / 1760;
    }

    public static final int cellY(int y) {
        return (y + 1760) / 1760;
    }

    public static final void moveEntity(int entity, int x, int y) {
        int oldColumn = cellX(entityX[entity]);
        int oldRow = cellY(entityY[entity]);
        int newColumn = cellX(x);
        int newRow = cellY(y);
        if (oldColumn != newColumn || oldRow != newRow) {
            // Entity indices are stored as bytes, so they must stay below 128. If the new cell has
            // no free slot, the entity is not listed anywhere.
            replaceInCell(oldColumn, oldRow, (byte) entity, (byte) -1);
            replaceInCell(newColumn, newRow, (byte) -1, (byte) entity);
        }
        entityX[entity] = x;
        entityY[entity] = y;
    }

    public static final void setObjectFlag(int object, int flag, boolean on) {
        if (on) {
            objectFlags[object] |= flag;
            return;
        }
        objectFlags[object] &= ~flag;
    }

    public static final boolean hasObjectFlag(int object, int flag) {
        if ((objectFlags[object] & flag) != 0) {
            return true;
        }
        return false;
    }
}
