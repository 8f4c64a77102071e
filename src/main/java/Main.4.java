import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// MIDlet entry point: text layout helpers, screen state machine, key and action dispatch,
// worker threads and the MIDlet lifecycle.
public class Main extends MIDlet implements PlayerListener, Runnable {
    private boolean mediaReady;
    private boolean gameOver4;
    private boolean pendingSave;
    public static GameEngine engine;
    public static Display display;
    public static Main instance;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    private static int[] slotFlags = new int[72];
    private static boolean first = true;
    public static int selectedIndex = -1;
    private static boolean audioInitialized;
    private static boolean soundQueued;
    private static final int[] flags = new int[231];
    private static boolean countsValid;
    private static boolean audioChecked;
    private static boolean audioLoaded;
    private static boolean dirty;
    private static boolean cacheReady = false;
    private static boolean needSkip;
    private static short[] shortTable = new short[20];
    private static String currentTag;
    public static int activeSlot;
    public static int gameMode;
    public static int lastZ;
    public static int coinCount;
    public static int frameCounter2;
    private static Thread[] playerThreads = new Thread[4];
    private static Image[] imageCache2;
    private static int cachedKey;
    private static int cachedValue;
    public static int frameCount;
    public static volatile int frameCounter3 = 0;
    private static boolean hasSound;
    private static int[] gridCounts = new int[65];
    private static final ActionFlags clock = new ActionFlags(null);
    private static int animFrame = 0;
    private static int lastKey = -1;
    private static int[] activeSlots = new int[6];
    private static int[] slotValues = new int[16];
    private static int firstVisibleRow;
    private static int baseTime;
    private static int deadline = Integer.MAX_VALUE;
    private static boolean hasMusic;
    private static boolean soundEnabled;
    private static boolean fireEnabled;
    private static TextPager overlay;
    private static int holdCount;
    private static int holdValue;
    private static boolean inTransition = false;
    private static int[] pathCost = new int[65];
    public static int counter;
    public static char[] digitBuffer = new char[8];
    public static boolean demoMode;
    public static boolean musicOn;
    public static boolean getMoreEnabled;
    public static boolean hardMode;
    private static boolean[] flagPair = new boolean[2];
    private static int[] attackerHp = new int[2];
    private static int[] slotA = new int[2];
    private static int[] slotB = new int[2];
    private static int[] slotC = new int[2];
    private static int[] slotD = new int[2];
    private static boolean[] slotFlagA = new boolean[2];
    private static boolean[] flags2 = new boolean[2];
    private static boolean[] slotFlagC = new boolean[2];
    private static int[] slotLimitA = new int[2];
    private static int[] slotLimitB = new int[2];
    private static int[] slotLimitC = new int[2];
    private static int[] slotLimitD = new int[2];
    public static int defaultIndex;
    public static int gameTicks;
    public static boolean dirty2;
    public static StringBuffer textBuffer = new StringBuffer();
    public static final int[] menuMaxValues = {20, 20, 30, 15, 20};
    public static final int[] delays = {30, 30, 0, 15, 30};
    public static final int[] soundBufferSizes = {64, 128, 256};
    public static boolean healthBarsShown;
    public static byte[] colorCodes = new byte[20];
    public static byte[] descBytes = new byte[20];
    public static byte[] keyBuffer = new byte[20];
    public static byte[] bufferA = new byte[Main.maxUnits];
    public static byte[] cellTileType = new byte[Main.maxUnits];
    public static byte[] mapBuffer = new byte[Main.maxUnits];
    public static byte[] bufferB = new byte[Main.maxUnits];
    public static byte[] bufferC = new byte[Main.maxUnits];
    public static byte[] bufferD = new byte[Main.maxUnits];
    public static byte[] tileBuffer = new byte[Main.maxUnits];
    public static byte[] bufferF = new byte[Main.maxUnits];
    public static byte[] bufferG = new byte[Main.maxUnits];
    public static boolean debrisSpawned;
    public static boolean gameOver2;
    public static boolean fastMode;
    public static int scrollX;
    public static int lastKillTime;
    public static boolean hasUnitChanged;
    public static boolean gameOver3;
    public static int cursorX;
    public static int activeFieldMask;
    public static int ammo;
    public static String messageText;

    private static final void drawWrappedText(Graphics graphics, int font, String text, int start, int length, int x,
            int y, int align, boolean justify, int lineWidth) {

        char ch;
        // Trailing spaces, tabs and '|' separators are not drawn. An all-blank segment ends with
        // length 0.
        for (; length > 0 && ((ch = text.charAt(start + length - 1)) == ' ' || ch == '\t' || ch == '|'); length--) {
        }
        int end = start + length;

        // Text after a "{r}" marker is cut off here and drawn by the recursive call below. The
        // marker itself stays in this segment and is skipped as a tag.
        int markerPos = text.indexOf("{r}", start);
        if (markerPos >= start && markerPos < end) {
            end = markerPos + "{r}".length();
        }
        if (currentTag != null) {
            if (currentTag.equals("{c}")) {
                // With the Graphics anchor bits (HCENTER 1, LEFT 4, RIGHT 8), {c} forces HCENTER
                // and clears LEFT and RIGHT. Any other tag forces LEFT and clears HCENTER and
                // RIGHT.
                align = (align | 1) & 0xfffffff3;
            } else {
                align = (align | 4) & 0xfffffff6;
                if (currentTag.equals("{i}"))
                    x += ScreenConfig.screenHeight / 10;
            }
        }
        // The x given is the line's left edge. It moves to the centre or right edge to match the
        // anchor.
        if ((align & 0x1) != 0) {
            x += lineWidth / 2;
        } else if ((align & 0x8) != 0) {
            x += lineWidth;
        }
        int pos = start;
        // Each {...} tag is skipped. The text before it is drawn, and x advances by the value
        // drawText returns. An unclosed tag ends the segment.
        for (int brace = text.indexOf('{', pos); brace >= 0 && brace < end; brace = text.indexOf('{', pos)) {
            x += drawText(font, graphics, text, pos, brace - pos, x, y, align);
            if ((pos = text.indexOf('}', pos)) < 0 || pos >= end) {
                pos = end;
                break;
            }
            if (text.charAt(pos - 1) == 't') {
                int unit = ScreenConfig.screenHeight / 10;
                // A {t} tab moves x to the next multiple of a tenth of screenHeight, and always
                // moves it forward. For example, with unit 24, x 50 becomes 72 and x 48 also
                // becomes 72.
                x = (x / unit + 1) * unit;
            }
            pos++;
        }
        drawText(font, graphics, text, pos, end - pos, x, y, align);
        if (end < start + length) {
            // The remainder after {r} uses anchor 24 (TOP|RIGHT) from x 0. Unless a tag overrides
            // it, this puts the remainder flush at lineWidth.
            drawWrappedText(graphics, font, text, end, start + length - end, 0, y, 24, justify, lineWidth);
        }
    }

    /**
     * Scans backward from `from` for the nearest {l}, {c} or {i} tag. A '|' before any tag, or
     * reaching the start, clears the tag. Other tag letters are passed over.
     */
    private static final void scanTag(String text, int from) {
        for (int i = from; i >= 0; i--) {
            char ch;
            if ((ch = text.charAt(i)) == '|') {
                currentTag = null;
                return;
            }
            if (ch == '}' && i > 1 && text.charAt(i - 2) == '{') {
                char kind;
                if ((kind = text.charAt(i - 1)) == 'l') {
                    currentTag = "{l}";
                    return;
                }
                if (kind == 'c') {
                    currentTag = "{c}";
                    return;
                }
                if (kind == 'i') {
                    currentTag = "{i}";
                    return;
                }
            }
        }
        currentTag = null;
    }

    public final TextPager createScreenA() {
        return new WrappingPager();
    }

    public final TextPager createScreenB() {
        WrappingPager pager;
        (pager = new WrappingPager()).wrapAtEnd = true;
        return pager;
    }

    public final TextPager createScreenC() {
        return new SimplePager();
    }

    public final void buildScreens() {
        initPager(instance.createScreenA(), 0, Assets.defaultStyle, 5, 3, 11);
        initPager(instance.createScreenA(), 1, Assets.defaultStyle, 5, 3, 11);
        // Slots 0-3 share one style. Only slot 2 wraps at the end.
        initPager(instance.createScreenB(), 2, Assets.defaultStyle, 5, 3, 11);
        initPager(instance.createScreenC(), 3, Assets.defaultStyle, 5, 3, 11);
    }

    public final String currentTitle() {
        switch (getStateIndex()) {
            case 8:
                return getMoreUrl();
            case 16:
                return getStatusTextG();
            case 17:
                return getStatusTextC();
            case 18:
                return getHelpText();
            case 23:
                return getStatusTextF();
            case 24:
                return getStatusTextB();
            case 27:
                return getOptionsText();
            case 33:
                return getStatusString();
            case 36:
                return getStatusTextE();
            case 37:
                return getStatusTextA();
            case 40:
                return getSoundLabel();
            case 41:
                return getMusicLabel();
            case 42:
                return getInfoText();
            case 45:
                return getSoundLabelText();
            case 46:
                return getMusicLabelText();
            case 47:
                return getCurrentText();
            case 48:
                return getCurrentTextValue();
            case 50:
                return getDemoUrl();
            case 52:
                return getMenuTitle();
            case 54:
                return getStatusTextH();
            case 55:
                return getStatusTextD();
            case 63:
                return getCreditsText();
        }
        return null;
    }

    public static final int getCounter() {
        switch (getStateIndex()) {
            // States 38 and 43 share lastZ, and 39 and 44 share coinCount, in the counter, limit
            // and name lookups alike.
            case 11:
                return activeSlot;
            case 38:
                return lastZ;
            case 39:
                return coinCount;
            case 43:
                return lastZ;
            case 44:
                return coinCount;
            case 51:
                return gameMode;
            case 56:
                return frameCounter2;
        }
        // States without a dedicated variable keep their value in gridCounts, indexed by state.
        return getStateValue();
    }

    public static final void setCounter(int value) {
        // Reads the old value first so the selection is reset only on a real change.
        int previous = getCounter();
        switch (getStateIndex()) {
            case 11:
                Main.activeSlot = value;
                break;
            case 38:
                lastZ = value;
                break;
            case 39:
                coinCount = value;
                break;
            case 43:
                lastZ = value;
                break;
            case 44:
                coinCount = value;
                break;
            case 51:
                gameMode = value;
                break;
            case 56:
                frameCounter2 = value;
                break;
            default:
                setStateValue(value);
                break;
        }
        if (value != previous)
            resetSelection();
    }

    public static final int getLimit() {
        switch (getStateIndex()) {
            case 11:
                return instance.getSoundCount();
            case 38:
                return instance.getHelpPageCount();
            case 39:
                return instance.getTowerCount();
            case 43:
                return instance.getHelpPageCount();
            case 44:
                return instance.getTowerCount();
            case 51:
                return instance.getMenuItemCount();
            case 56:
                return instance.getDifficultyCount();
        }
        return getKeyCount();
    }

    public static final int getItemCount(int index) {
        switch (getStateIndex()) {
            case 11:
                return instance.checkPaidItem(index);
            case 51:
                return instance.checkTrialItem(index);
        }
        return instance.getDefaultIndex(index);
    }

    public static final String getItemName(int index) {
        switch (getStateIndex()) {
            case 11:
                return instance.getOptionLabel(index);
            case 38:
                return instance.getLevelTitle(index);
            case 39:
                return instance.getTowerDescription(index);
            case 43:
                return instance.getLevelTitle(index);
            case 44:
                return instance.getTowerDescription(index);
            case 51:
                return instance.getMenuItemLabel(index);
            case 56:
                return instance.getUnitName(index);
        }
        return getKeyText(index);
    }

    public final void runTask(int task) {
        switch (task) {
            case 0:
                return;
            case 1:
                initPhaseOne();
                return;
            case 2:
                loadAssets();
                return;
        }
    }

    /**
     * A worker's slot index doubles as its task id. A thread not registered in playerThreads, such
     * as one started directly, does nothing.
     */
    public final void run() {
        int index;
        synchronized (playerThreads) {
            if ((index = findThreadIndex()) == -1) {
                return;
            }
        }
        try {
            runTask(index);
        } catch (Exception exc) {
        }
        // Clears the slot only if this thread still owns it. A newer thread started for the same
        // index replaces the entry, and the old one must not erase it.
        synchronized (playerThreads) {
            if (!isThreadStale(index)) {
                clearThread(index);
            }
        }
    }

    public static final boolean isThreadStale(int index) {
        boolean stale;
        synchronized (playerThreads) {
            stale = playerThreads[index] != Thread.currentThread();
        }
        return stale;
    }

    public static final void clearThread(int index) {
        synchronized (playerThreads) {
            playerThreads[index] = null;
        }
    }

    public static final void startThread(int index) {
        startThreadWithPriority(index, 1);
    }

    public static final void startThreadWithPriority(int index, int priority) {
        Thread thread;
        (thread = new Thread(instance)).setPriority(priority);
        synchronized (playerThreads) {
            // Registered before start() so that findThreadIndex in run() always finds this thread.
            playerThreads[index] = thread;
        }
        thread.start();
    }

    private static final int findThreadIndex() {
        Thread thread = Thread.currentThread();
        for (int i = 0; i < 4; i++) {
            if (playerThreads[i] == thread) {
                return i;
            }
        }
        return -1;
    }

    public final void destroyApp(boolean unconditional) {
        synchronized (lock) {
            resetClock();
            flushState();
            // State 60 leaves sound playing on destroy.
            if (getStateIndex() == 60) {
                return;
            }
            stopSound();
            return;
        }
    }

    public final void startApp() {
        synchronized (lock) {
            // frameCounter3 is 0 only before the first start, so setup runs once. It is set to 2
            // so that resumeGame, which acts only from 2, moves it to 1.
            if (frameCounter3 == 0) {
                frameCounter3 = 2;
                attachMain(this);
                prepareGame();
                resumeGame();
                display.setCurrent(engine);
                loadSplash();
            }
        }
    }

    public final void tickSplash() {
        drawSplash();
    }

    public final void loadAssets() {
        try {
            Thread.sleep(500L);
        } catch (Exception exc) {
        }
        loadFonts();
        loadOutfits();
        buildScreens();
        initAudio();
        readStringOffsets();
        int wait;
        // Pads loading so the splash lasts at least 6000 ticks of elapsed clock time. Waits under
        // 100 are skipped.
        if ((wait = 6000 - getElapsed()) >= 100) {
            try {
                Thread.sleep(wait);
            } catch (Exception exc2) {
            }
        }
        synchronized (lock) {
            // State 51 is entered under the lock because this runs on a worker thread.
            handleKey2(51);
        }
    }

    public static final void loadSplash() {
        imageCache2 = new Image[2];
        imageCache2[0] = loadImage("/splash.png");
        for (int i = 1; i < 2; i++) {
            // The second image is "/splash.png2". The index is appended after the extension.
            imageCache2[i] = loadImage(new StringBuffer().append("/splash.png").append(i + 1).toString());
        }
        requestRepaint(engine);
    }

    private static final void drawSplash() {
        // cachedKey indexes the two splash images. Each image is drawn once and then dropped, so
        // later frames keep it on screen without redrawing it. After 3000 ticks the next image
        // follows, and once both are shown the screen is cleared every frame.
        if (cachedKey < 2) {
            int now = getElapsed();
            if (imageCache2[cachedKey] != null) {
                clearScreen2();
                // Anchor 3 is HCENTER|VCENTER. ScreenConfig.screenHeight serves as the horizontal
                // extent here, as in the other drawing code in this class.
                graphics.drawImage(imageCache2[cachedKey], ScreenConfig.screenHeight / 2,
                        ScreenConfig.screenWidth / 2, 3);
                imageCache2[cachedKey] = null;
                cachedValue = now;
            } else {
                if (hasSplashDone()) {
                    clearScreen2();
                }
                if (now - cachedValue > 3000) {
                    cachedKey++;
                }
            }
        } else {
            clearScreen2();
        }
    }

    private static final void clearScreen2() {
        fillBackground(graphics, 0, 0, ScreenConfig.screenHeight, ScreenConfig.screenWidth);
        graphics.setColor(0);
        graphics.fillRect(0, 0, ScreenConfig.screenHeight, ScreenConfig.screenWidth);
    }

    public final void pauseApp() {
        synchronized (lock) {
            pauseGame();
        }
    }

    public static final void incrementFrames() {
        frameCount++;
    }

    /**
     * Taking and releasing the lock waits until any holder, such as paint or a lifecycle call, has
     * finished.
     */
    public static final void syncNoop() {
        synchronized (lock) {
        }
    }

    public static final void pauseNow() {
        synchronized (lock) {
            pauseGame();
        }
    }

    public static final void resumeNow() {
        resumeGame();
    }

    public static final void paint(Graphics graphics, int x, int y) {
        // Drawing happens under the same lock as the lifecycle methods, so a frame never shows a
        // half-applied state change.
        synchronized (lock) {
            instance.renderFrame(graphics, x, y);
            if (isRunningState()) {
                drawPauseMenu(graphics);
            }
            drawCheckReport(graphics, x, y);
        }
    }

    private static final void drawPauseMenu(Graphics graphics) {
        // The bottom band is at least 44 pixels high or a third of the screen. Labels come from
        // the comma-separated list by language index. Anchor 17 is TOP|HCENTER and 36 is
        // BOTTOM|LEFT.
        int band = max(44, ScreenConfig.screenWidth / 3);
        graphics.setColor(0);
        graphics.fillRect(0, ScreenConfig.screenWidth - band, ScreenConfig.screenHeight, band);
        graphics.setColor(13421772);
        drawDivider(graphics, 1, ScreenConfig.screenWidth - band + 2, ScreenConfig.screenHeight - 2,
                ScreenConfig.screenWidth - band + 2);
        graphics.setFont(createDefaultFont());
        graphics.drawString(splitField("Paused,Pausiert,En pausa,Pause,In pausa", instance.menuIndex, ','),
                ScreenConfig.screenHeight / 2, ScreenConfig.screenWidth - band + 6, 17);
        graphics.drawString(splitField("Resume,Weiter,Seguir,Retour,Riprendi", instance.menuIndex, ','), 2,
                ScreenConfig.screenWidth - 2, 36);
    }

    /**
     * True while frameCounter3 is 2, the value pauseGame sets and resumeGame leaves.
     */
    public static final boolean isRunningState() {
        if (frameCounter3 == 2) {
            return true;
        }
        return false;
    }

    public static final void resumeGame() {
        clearKeyState();
        clearSoftKeys();
        if (frameCounter3 == 2) {
            frameCounter3 = 1;
            startClock();
            instance.startGame();
            playQueued();
            markDirty(true);
            engine.repaintScreen();
        }
    }

    public static final void pauseGame() {
        // While hasSound is set, pause requests are ignored entirely.
        if (hasSound) {
            return;
        }
        // Pausing acts only from state 1, so repeated pause calls do nothing.
        if (frameCounter3 == 1) {
            frameCounter3 = 2;
            clearKeyState();
            clearSoftKeys();
            queueSound();
            markDirty(true);
            stopClock();
            instance.pauseAudio();
            engine.repaintScreen();
        }
    }

    public static final int getClockTime() {
        return clock.ticks;
    }

    public static final int getElapsed() {
        // Elapsed time is capped at the duration. For example, with base 1000, deadline 4000 and
        // clock 5500, elapsed is 3000 and remaining is 0.
        return min(getClockTime() - baseTime, deadline - baseTime);
    }

    public static final int getRemaining() {
        return max(deadline - getClockTime(), 0);
    }

    public static final int getDuration() {
        return deadline - baseTime;
    }

    public static final int getStateIndex() {
        return animFrame;
    }

    public static final ActionFlags getClock() {
        return clock;
    }

    public static final String getSoftKeyLeftText() {
        int index;
        // -128 marks an empty soft-key slot. The left key falls back to slot 5 and the right key
        // to slot 3.
        if ((index = activeSlots[0]) == -128) {
            index = activeSlots[5];
        }
        if (index == -128) {
            return null;
        }
        return getStringAt(index);
    }

    public static final String getSoftKeyRightText() {
        int index;
        if ((index = activeSlots[1]) == -128) {
            index = activeSlots[3];
        }
        if (index == -128) {
            return null;
        }
        return getStringAt(index);
    }

    public static final boolean triggerSoftKey(int index) {
        int code;
        if ((code = activeSlots[index]) == -128) {
            return false;
        }
        handleKey2(code);
        return true;
    }

    public static final int getKeyCount() {
        return firstVisibleRow;
    }

    public static final int getStateValue() {
        return gridCounts[animFrame];
    }

    public static final void setStateValue(int value) {
        gridCounts[animFrame] = value;
        markDirty(false);
    }

    public static final String getKeyText(int index) {
        return getStringAt(slotValues[index]);
    }

    public static final int getKeyCode(int index) {
        // Indices up to and including firstVisibleRow read slotValues. Higher indices give the
        // -128 "none" code.
        if (firstVisibleRow < index) {
            return -128;
        }
        return slotValues[index];
    }

    public static final void markDirty(boolean flag) {
        hasMusic = true;
        // soundEnabled is sticky: once a forced redraw is requested, a later unforced one does not
        // clear it.
        soundEnabled = soundEnabled || flag;
    }

    private static final boolean needsRedraw() {
        int flag = (lookupChain(0, animFrame, 1) & 0xff) != 0 ? 1 : 0;
        if (!hasMusic && flag == 0 && !isRunningState()) {
            return false;
        }
        return true;
    }

    public static final boolean hasSplashDone() {
        if (!fireEnabled && !isRunningState()) {
            return false;
        }
        return true;
    }

    public static final void startClock() {
        clock.start();
    }

    public static final void stopClock() {
        clock.stop();
    }

    public static final void resetClock() {
        clock.reset();
    }

    /**
     * A forward move records the previous state as the target's back destination. The back move
     * (-4) passes keepHistory so returning does not overwrite that record.
     */
    private static final void changeState(int target, boolean keepHistory) {
        int previous = animFrame;
        if (!keepHistory) {
            pathCost[target] = previous;
        }
        inTransition = true;
        exitScreen();
        animFrame = target;
        enterScreen();
        inTransition = false;
        markDirty(previous != target);
    }

    private static final boolean tryPressSoftKey(int index) {
        if (activeSlots[index] != -128) {
            triggerSoftKey(index);
            clearSoftKeys();
            return true;
        }
        return false;
    }

    /**
     * Key 8 first tries soft-key slot 5 and key -8 tries slot 4. Otherwise the negated key code is
     * dispatched.
     */
    public static final boolean pressKey(int key) {
        if (key == 8 && tryPressSoftKey(5)) {
            return true;
        }
        if (key == -8 && tryPressSoftKey(4)) {
            return true;
        }
        if (handleKey2(-key)) {
            return true;
        }
        return false;
    }

    public static final void setQueuedKey(int key) {
        lastKey = key;
    }

    public static final boolean consumeQueuedKey() {
        if (lastKey != -1) {
            return handleKey2(lastKey);
        }
        return false;
    }

    public static final boolean handleKey2(int key) {
        lastKey = -1;
        // While a hold is active, each key press steps the held value. A change is pushed to the
        // current counter and may reset the selection.
        if (holdCount > 0) {
            int previousHold = holdValue;
            holdValue = applyHold(holdValue, holdCount, true);
            if (holdValue != previousHold) {
                markDirty(false);
                setCounter(holdValue);
            }
        }
        // An open overlay takes its own key before any slot lookup.
        if (overlay != null && overlay.getAlpha() == key) {
            overlay.advance();
            refreshSelection();
            return true;
        }
        int animBefore = animFrame;
        // packed: low byte = condition, next byte = action, upper bits = result
        int packed;
        // Packed slot value: bits 0-7 are the condition, bits 8-15 the action, and the rest the
        // result. The signed shift below keeps negative result codes such as -1..-4 intact.
        if (!checkCondition((packed = getSlotValue(key)) & 0xff)) {
            return false;
        }
        runAction(packed >> 8 & 0xff);
        // A result is applied only when the action left the state unchanged. Otherwise the
        // action's own transition wins and the key reports unhandled.
        if (animBefore == animFrame) {
            return processResult(packed >> 16);
        }
        return false;
    }

    private static final void runAction(int action) {
        switch (action) {
            case 1:
                instance.moveLeft();
                return;
            case 2:
                instance.moveRight();
                return;
            case 3:
                instance.moveUp();
                return;
            case 4:
                instance.moveDown();
                return;
            case 5:
                instance.fire();
                return;
            case 6:
                instance.cycleMenu();
                return;
            case 7:
                instance.onTickH();
                return;
            case 8:
                instance.resetGameState();
                return;
            case 9:
                instance.setModeEndless();
                return;
            case 10:
                instance.onTickB();
                return;
            case 11:
                instance.setModeTwoPlayer();
                return;
            case 12:
                instance.setModeSinglePlayer();
                return;
            case 13:
                instance.resetCounters();
                return;
            case 14:
                instance.onTickA();
                return;
            case 15:
                instance.toggleSound();
                return;
            case 16:
                instance.enableSound();
                return;
            case 17:
                instance.disableSound();
                return;
            case 18:
                instance.refreshViewport();
                return;
            case 19:
                instance.onTickD();
                return;
            case 20:
                instance.onTickE();
                return;
            case 21:
                instance.onTickF();
                return;
            case 22:
                instance.onTickG();
                return;
            case 23:
                instance.resetLevel();
                return;
            case 24:
                instance.reset();
                return;
            case 25:
                instance.loadSettings();
                return;
            case 26:
                instance.setModeTitle();
                return;
            case 27:
                instance.clearSelection();
                return;
            case 28:
                instance.handleMenuInput();
                return;
            case 29:
                instance.setModeEndlessTwoPlayer();
                return;
            case 30:
                instance.showStartScreen();
                return;
            case 31:
                instance.saveIndex();
                return;
            case 32:
                instance.restoreIndex();
                return;
            case 33:
                instance.advanceCounters();
                return;
            case 34:
                instance.restartLevel();
                return;
            case 35:
                instance.enterGameState();
                return;
            case 36:
                instance.showMenu();
                return;
            case 37:
                instance.enterPlayState();
                return;
            case 38:
                instance.endLevel();
                return;
            case 39:
                instance.ensureLoaded();
                return;
            case 40:
                instance.exitPlayState();
                return;
            case 41:
                instance.leavePlayState();
                return;
            case 42:
                instance.stepBackState();
                return;
            case 43:
                instance.resetState();
                return;
            case 44:
                instance.updateTimers();
                return;
            case 45:
                instance.onTickC();
                return;
            case 46:
                instance.resetRoundCounters();
                return;
            case 47:
                instance.finishRound();
                return;
            case 48:
                instance.tickRoundClock();
                return;
        }
    }

    private static final void scheduleAction(int index) {
        // 255 means no task. Any other index must be below 4, the size of playerThreads.
        if (index == 255) {
            return;
        }
        startThread(index);
    }

    private static final void repeatKey() {
        // Replays the key code of the row currently selected in this state.
        int slot = gridCounts[animFrame];
        handleKey2(slotValues[slot]);
    }

    /**
     * Result codes: 0 means unhandled, -3 consumed with no effect, -2 replays the selected row's
     * key, -1 exits, and -4 goes back to the recorded previous state. 65 and up is chain number
     * result-65, and 1..64 is a target state (pathCost and gridCounts hold 65 entries).
     */
    private static final boolean processResult(int result) {
        if (result == 0) {
            return false;
        }
        if (result == -3) {
            return true;
        }
        if (result == -2) {
            repeatKey();
        } else if (result == -1) {
            exitApp();
        } else if (result == -4) {
            changeState(pathCost[animFrame], true);
        } else if (result >= 65) {
            runChain(result);
        } else {
            changeState(result, false);
        }
        return true;
    }

    private static final void exitApp() {
        // State 0 is set first so that destroyApp always reaches stopSound on this path.
        animFrame = 0;
        clearActive();
        instance.destroyApp(true);
        ((MIDlet) instance).notifyDestroyed();
    }

    /**
     * Walks the entries of chain start-65 from its first index and runs the first one whose
     * condition passes. The scan has no end bound, so every chain must contain a passing entry,
     * such as one with condition 0.
     */
    private static final void runChain(int start) {
        int cursor = lookupChain(2, start - 65, 0);
        while (true) {
            int code;
            if (checkCondition((code = lookupChain(3, cursor, 0)) & 0xff)) {
                runAction(code >> 8 & 0xff);
                processResult(code >>> 16);
                return;
            }
            cursor++;
        }
    }

    private static final boolean checkCondition(int code) {
        boolean result = true;
        // codes above 127 test the negated condition
        switch (code > 127 ? code - 127 : code) {
            case 1:
                result = instance.isLevelCleared();
                break;
            case 2:
                result = instance.isGetMore();
                break;
            case 3:
                result = instance.isNewBest();
                break;
            case 4:
                result = instance.hasActiveMask();
                break;
            case 5:
                result = instance.isFireHeld();
                break;
            case 6:
                result = instance.hasActiveSinglePlayer();
                break;
            case 7:
                result = instance.isDifficultyEasy();
                break;
            case 8:
                result = instance.isPspOptionOn();
                break;
            case 9:
                result = instance.isSoundOn2();
                break;
            case 10:
                result = instance.isVolumeOn();
                break;
            case 11:
                result = instance.isSoundOnNoVolume();
                break;
            case 12:
                result = instance.isSoundOnMuted();
                break;
            case 13:
                result = instance.isSoundOn();
                break;
            case 14:
                result = instance.isDemoMode();
                break;
            case 15:
                result = instance.hasDemoUrl();
                break;
            case 16:
                result = instance.isDemoAllowed();
                break;
            case 17:
                result = instance.isSelectHeld();
                break;
            case 18:
                result = instance.isGoreHigh();
                break;
            case 19:
                result = instance.isFinished();
                break;
            case 20:
                result = instance.canContinue();
                break;
            case 21:
                result = instance.isPlaying();
                break;
        }
        if (code > 127) {
            if (!result) {
                return true;
            }
            return false;
        }
        return result;
    }
}
