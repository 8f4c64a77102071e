import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, Runnable {

	private boolean audioReady;

	public static int frameRate = 60;

	public static GameCanvas engine;

	public static Main instance;

	public static final Object lock = new Object();

	public static Graphics graphics;

	public static int screenWidth;

	public static int screenHeight;

	private static int slotFlags[] = new int[72];

	public static final int[] entryOffsets = new int[7];

	public static final int[] entryParents = new int[7];

	public static int difficulty2 = 3;

	private static final int flags[] = new int[231];

	private static boolean audioChecked;

	private static boolean audioLoaded;

	public static final byte[] levelData = new byte[8167];

	private static boolean cacheReady = false;

	private static Font fonts[] = new Font[8];

	private static int lastMenuIndex = -1;

	private static long startTime;

	private static long keyReleased;

	private static long softKeyState;

	private static long gameKeyState;

	private static long elapsedTime2;

	private static long negativeKeyReleased;

	private static int pointerX;

	private static int pointerY;

	private static int bonusPoints;

	public static int[][] levelData2;

	public static int[] keyStates;

	private int frameCounter;

	public String menuText;

	public int menuIndex;

	private static int unitCount;

	private static int towerCount;

	private static int goldAmount;

	private static int livesLeft;

	private static final TextPager[] soundSlots = new TextPager[4];

	private static short[] shortTable = new short[20];

	private static String currentTag;

	public static int gameMode;

	public static int lastZ;

	public static int coinCount;

	public static int frameCounter2;

	private static Thread[] playerThreads = new Thread[4];

	public static int frameCount;

	public static volatile int frameCounter3 = 0;

	private static boolean hasSound;

	private static int[] gridCounts = new int[65];

	private static int[] activeSlots = new int[6];

	private static int[] slotTable = new int[16];

	private static boolean hasMusic;

	private static boolean soundEnabled;

	private static TextPager overlay;

	private static int[] pathCost = new int[65];

	public static int counter;

	public static long screenInfo;

	public static Image backgroundImage;

	public static Graphics screenGraphics;

	public static char[] digitBuffer = new char[8];

	private static boolean[] flagPair = new boolean[2];

	private static int[] laneTargets = new int[2];

	private static int[] laneStates = new int[2];

	private static int[] attackerTypes = new int[2];

	private static int[] attackerX = new int[2];

	private static int[] attackerY = new int[2];

	private static int[] slotD = new int[2];

	private static int[] slotLimitC = new int[2];

	private static int bannerState;

	public static int[] bestScores = new int[6];

	public static int[] bestLines = new int[6];

	public static boolean gameOver;

	public static final int[] menuBaseIndexes = { 10, 5, 30, 10, 10 };

	public static final int[] menuMaxValues = { 20, 20, 30, 15, 20 };

	public static final int[] soundBufferSizes = new int[] { 64, 128, 256 };

	public static byte[] aiMode = new byte[20];

	public static byte[] attackTarget = new byte[tableSize];

	public static byte[] bufferE = new byte[tableSize];

	public static int[] menuItemCounts = new int[8];

	public static boolean gameOver2;

	public static boolean fastMode;

	public static int lives2;

	public static int coins;

	/**
	 * Applies the releases parked by keyReleased. It runs after a frame's input has been read, so
	 * a quick tap counts as held for exactly that frame.
	 */
	public static final void clearKeyBits() {
		startTime &= ~keyReleased;
		keyReleased = 0L;
		softKeyState &= ~elapsedTime2;
		elapsedTime2 = 0L;
		gameKeyState &= ~negativeKeyReleased;
		negativeKeyReleased = 0L;
	}

	public static final void keyPressed(int c) {
		int ga;
		synchronized (Main.lock) {
			// Remembers the frame of the latest press, which keyReleased compares against.
			bonusPoints = frameCount;
			if (c == 0) {
				return;
			}
			pointerX = getClockTime();
			// positive key codes and negative (device specific) key codes are kept in separate bit sets
			if ((c >= 0) && (c <= 63)) {
				softKeyState |= (1L << c);
				// A new press cancels a release still pending from an earlier tap of the same key.
				elapsedTime2 &= ~(1L << c);
			} else if ((c < 0) && (c >= (-63))) {
				gameKeyState |= (1L << (-c));
				negativeKeyReleased &= ~(1L << (-c));
			}


			if (instance.handleSoftKey(c)) {
				return;
			}

			ga = gameAction(c);

			if (ga != 0) {
				startTime |= (1L << ga);
				keyReleased &= ~(1L << ga);
			}
			processKeyCode(c);
			if (consumeQueuedKey()) {
				return;
			}
			if (applyKeyAction(c)) {
				return;
			}
			if ((ga != 0) && pressKey(ga)) {
				return;
			}
			handleKey2(42);
		}
	}

	/**
	 * A release that arrives in the same frame as its press is not applied at once. It is parked
	 * in the pending masks so the press is still seen for one frame, and clearKeyBits applies it
	 * afterwards.
	 */
	public static final void keyReleased(int c) {
		synchronized (Main.lock) {
			if (c == 0) {
				return;
			}
			pointerY = getClockTime();
			if (frameCount > bonusPoints) {
				if ((c >= 0) && (c <= 63)) {
					softKeyState &= ~(1L << c);
				} else if ((c < 0) && (c >= (-63))) {
					gameKeyState &= ~(1L << (-c));
				}
			} else {
				if ((c >= 0) && (c <= 63)) {
					elapsedTime2 |= (1L << c);
				} else if ((c < 0) && (c >= (-63))) {
					negativeKeyReleased |= (1L << (-c));
				}
			}
			int ga = gameAction(c);
			if (ga != 0) {
				if (frameCount > bonusPoints) {
					startTime &= ~(1L << ga);
				} else {
					keyReleased |= (1L << ga);
				}
			}
			return;
		}
	}

	/**
	 * size is the item count, and after the decrement it is the last valid index. With size 5 and
	 * wrap, stepping up from 4 gives 0; without wrap it stays 4. Key state is cleared only when a
	 * step was taken, so one press moves one item.
	 */
	private static final int moveIndex(int index, int size, boolean wrap, int delta) {
		if (delta != 0) {
			index += delta;
			--size;
			if (index < 0) {
				index = wrap ? size : 0;
			}
			if (index > size) {
				index = wrap ? 0 : size;
			}
			clearKeyState();
		}
		return index;
	}

	public static final int moveIndex(int index, int size, boolean wrap) {
		return moveIndex(index, size, wrap, dirY(getDirectionMask()));
	}

	public static final int gameAction(int c) {
		if (c == 0) {
			return Canvas.FIRE;
		}
		// soft keys carry no game action
		if (c == -6) {
			return 0;
		}
		if (c == -7) {
			return 0;
		}
		return engine.getGameAction(c);
	}

	private static final void processKeyCode(int c) {
		// digits typed between '*' and '#' are collected as a hex code
		if (c == Canvas.KEY_STAR) {
			lastMenuIndex = 0;
			return;
		}
		if (c == Canvas.KEY_POUND) {
			instance.handleKey(lastMenuIndex);
			if ((lastMenuIndex == 1927) && (instance.menuText != null)) {
				runChecks();
			}
			lastMenuIndex = -1;
			return;
		}
		if ((c >= Canvas.KEY_NUM0) && (c <= Canvas.KEY_NUM9)) {
			// Each digit becomes one hex nibble, so "*12#" yields 0x12 = 18. Without a leading '*'
			// the value started at -1 and stays negative.
			lastMenuIndex <<= 4;
			lastMenuIndex |= (c - Canvas.KEY_NUM0);
		}
	}

	public static final void loadGameData() {
		loadRecordStore("gamedata");
	}

	/**
	 * A missing store, an empty store or any failure while reading falls back to handleCommand.
	 * Only record 1 is used, read into levelData, so it must fit in 8167 bytes.
	 */
	public static final void loadRecordStore(String s) {
		try {
			RecordStore rs;
			if ((rs = RecordStore.openRecordStore(s, false)) == null) {
				instance.handleCommand(s);
				return;
			}
			if (rs.getNumRecords() == 0) {
				instance.handleCommand(s);
				return;
			}
			rs.getRecord(1, levelData, 0);
			instance.readRecord(s, levelData, 0);
			rs.closeRecordStore();
			return;
		} catch (Exception e) {
			instance.handleCommand(s);
			return;
		}
	}

	public static final void saveGameData() {
		saveRecordStore("gamedata");
	}

	/**
	 * writeRecord fills levelData and returns the byte count, which is kept as the single record
	 * 1. Failures are dropped without notice.
	 */
	public static final void saveRecordStore(String s) {
		try {
			int i1 = 0;
			int i2 = instance.writeRecord(s, levelData, i1);
			RecordStore rs;
			if ((rs = RecordStore.openRecordStore(s, true)).getNumRecords() == 0) {
				rs.addRecord(levelData, 0, i2);
			} else {
				rs.setRecord(1, levelData, 0, i2);
			}
			rs.closeRecordStore();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Little-endian: 0x01020304 is stored as 04 03 02 01. Returns the offset just past the four
	 * bytes.
	 */
	public static final int writeInt(byte[] b, int o, int i) {
		b[o++] = (byte) ((i >> 0) & 0xff);
		i >>= 8;
		b[o++] = (byte) ((i >> 0) & 0xff);
		i >>= 8;
		b[o++] = (byte) ((i >> 0) & 0xff);
		i >>= 8;
		b[o++] = (byte) ((i >> 0) & 0xff);
		i >>= 8;
		return o;
	}

	public static final int getTileValue(int l, int r, int c) {
		// Tables are row-major, and keyStates holds each table's column count.
		return levelData2[l][(keyStates[l] * r) + c];
	}

	public static final int getTileRows(int l) {
		return (levelData2[l]).length / keyStates[l];
	}

	/**
	 * Layout after three skipped bytes: a table count, then for each table a column count, one
	 * width byte per column, a big-endian two-byte row count and the row-major values. Counts are
	 * read as signed bytes, so above 127 they turn negative.
	 */
	public static final void loadTileData() {
		readResourceBytes("/db");
		int offset = 3;
		int layer;
		int tileCount = levelData[offset++];
		levelData2 = new int[tileCount][];
		keyStates = new int[tileCount];

		for (layer = 0; layer < tileCount; layer++) {
			int cols = levelData[offset++];
			byte[] columnWidths = new byte[cols];
			for (int i = 0; i < cols; i++) {
				columnWidths[i] = levelData[offset++];
			}
			int rows = ((levelData[offset++] & 0xFF) << 8) | (levelData[offset++] & 0xFF);
			int[] layerData = new int[rows * cols];
			int index = 0;
			for (int r = 0; r < rows; r++) {
				for (int c = 0; c < cols; c++) {
					int value = 0;
					// the first byte of a value keeps its sign, the following bytes are unsigned
					for (int b = 0; b < columnWidths[c]; b++) {
						// Example with width 2: bytes 0xFF 0x10 give -240, since the leading 0xFF
						// is sign-extended to -1 before the shift.
						value = (value << 8) | ((b > 0) ? (levelData[offset++] & 0xFF) : levelData[offset++]);
					}
					layerData[index++] = value;
				}
			}
			levelData2[layer] = layerData;
			keyStates[layer] = cols;
		}
	}

	/**
	 * Six fractional bits give 64 per cell, so 200 maps to cell 3.
	 */
	public static final int toCell(int value) {
		return (value >> 6);
	}

	public static final int fromCell(int cell) {
		return (cell << 6);
	}

	public static final int scaleRatio(int a, int scale) {
		// Shifting in long keeps a << 6 from overflowing before the division. scale must not be
		// zero.
		return (int) ((((long) a) << 6) / scale);
	}

	/**
	 * Newton iteration for the square root in the 64-per-unit fixed point of toCell. It starts at
	 * (i + 1.0) / 2, then averages s and i / s. For 256 (4.0) it goes 160, 131, 128 and returns
	 * 128 (2.0). It stops when a step changes by less than 2, or after 14 steps.
	 */
	public static final int solveRatio(int i) {
		int s = scaleRatio(i + 64, 128);
		for (int j = 0; j < 14; j++) {
			int t = scaleRatio(i, s);
			int u = scaleRatio(s + t, 128);
			if (abs(s - u) < 2) {
				return u;
			}
			s = u;
		}
		return s;
	}

	public static final Image loadImage(String resource) {
		try {
			return Image.createImage(resource);
		} catch (Exception e) {
			return null;
		}
	}

	public static final Image createImage(byte[] imageData, int offset) {
		return Image.createImage(imageData, 0, offset);
	}

	public static final void drawRegionImage(Graphics g, Image img, int x, int y, int anchor, int transform) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	public static final void drawFrame(Graphics g, int x, int y, int frameWidth, int frameHeight, Image img, int frame, int transform) {
		int i2 = img.getWidth();
		int i3 = frameWidth;
		int i4 = frameHeight;
		// Frames fill the sheet row by row. A 96-pixel sheet of 32-pixel frames has 3 per row, so
		// frame 4 sits at x 32, y frameHeight.
		int xPos = (frame % (i2 / i3)) * i3;
		int yPos = (frame / (i2 / i3)) * i4;
		g.drawRegion(img, xPos, yPos, i3, i4, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void runGameLoop() {
		while (!isThreadStale(1)) {
			long startTime;
			startTime = System.currentTimeMillis();
			incrementFrames();
			int diff;
			long breakTime = System.currentTimeMillis();
			diff = (int) (breakTime - startTime);
			engine.updateState();
			// frameRate is taken as milliseconds per frame. The wait never drops below 10 ms and
			// is spent yielding rather than sleeping.
			int wait = max(10, frameRate - diff);
			do {
				Thread.yield();
			} while ((System.currentTimeMillis() - breakTime) < wait);
		}
	}

	public final void startWorker() {
		startThread(1);
	}

	public final void stopWorker() {
		clearThread(1);
	}

	public final void resetWorker() {
		clearThread(1);
	}

	public final void renderFrame(Graphics g, int width, int height) {
		// Input is read only outside the running state, and pending releases are applied right
		// after it.
		if (!isRunningState()) {
			tickState();
			processInput();
			clearKeyBits();
		}
		setClipRect(g, 0, 0, width, height);
		renderScreen(g);
		consumeQueuedKey();
	}

	/**
	 * Returns true when the key is consumed. While isRunningState holds, every key is consumed and
	 * only the left soft key acts. Otherwise each soft key tries its first action and falls back
	 * to the second when that fails.
	 */
	public final boolean handleSoftKey(int key) {
		if (isRunningState()) {
			if (key == -6) {
				resumeNow();
			}
			return true;
		}
		if (key == -6) {
			if (triggerSoftKey(0))
				return true;
			triggerSoftKey(5);
		} else if (key == -7) {
			if (triggerSoftKey(1))
				return true;
			triggerSoftKey(3);
		} else if (key == 0)
			triggerSoftKey(3);
		else
			return false;

		return true;
	}

	public final void paintLanguageMenu() {
		Graphics g = graphics;
		// Throughout this menu, screenHeight is used as the horizontal extent and screenWidth as
		// the vertical one.
		setClipRect(g, 0, 0, ScreenConfig.screenHeight, ScreenConfig.screenWidth);

		g.setColor(0);
		g.fillRect(0, 0, ScreenConfig.screenHeight, ScreenConfig.screenWidth);

		Font f;
		int rh = (f = getMenuFont()).getHeight() + 2;
		int top = ScreenConfig.screenWidth - rh;

		// The bottom row is kept for the soft key labels. Rows shrink so all languages fit, and a
		// frameCounter of zero is treated as one to avoid dividing by zero.
		int itemHeight = min(rh, top / (frameCounter == 0 ? 1 : frameCounter));
		g.setFont(f);
		int start = 0;
		int top2 = ((top / 2) - ((frameCounter * itemHeight) / 2));
		for (int i = 0; i < frameCounter; i++) {
			// Names, labels and codes are parallel comma lists, and entry i of each belongs to the
			// same language.
			int end = ("English,Deutsch,Español,Français,Italiano").indexOf(',', start);
			if (end == -1) {
				end = ("English,Deutsch,Español,Français,Italiano").length();
			}
			int left = 0;

			if (menuIndex == i) {
				g.setColor(0xcccccc);
				g.fillRect(left, top2, ScreenConfig.screenHeight, itemHeight);
				g.setColor(0);
			} else {
				g.setColor(0xcccccc);
			}
			g.drawSubstring("English,Deutsch,Español,Français,Italiano", start, end - start, ScreenConfig.screenHeight / 2, top2 + 1, Graphics.TOP | Graphics.HCENTER);
			top2 += itemHeight;
			start = end + 1;
		}
		g.setColor(0xcccccc);
		// Below 120 pixels only a '>' marker is drawn, in place of the localised labels.
		if (ScreenConfig.screenHeight < 120) {
			g.drawChar('>', 2, ScreenConfig.screenWidth - 2, Graphics.LEFT | Graphics.BOTTOM);
			return;
		}
		String s = splitField("Select,Wählen,Selecc.,Sélect.,Selez.", menuIndex, ',');
		String s2 = splitField("Exit,Been.,Salir,Quit.,Esci", menuIndex, ',');

		g.drawString(s, 2, ScreenConfig.screenWidth - 2, Graphics.LEFT | Graphics.BOTTOM);
		g.drawString(s2, ScreenConfig.screenHeight - 2, ScreenConfig.screenWidth - 2, Graphics.RIGHT | Graphics.BOTTOM);
	}

	public final void selectLanguage() {
		menuText = splitField("en,de,es,fr,it", menuIndex, ',');
	}

	private String detectLanguage() {
		return null;
	}

	private void countLanguages() {
		int f = 1;
		for (int i = ("en,de,es,fr,it").indexOf(',', 0); i != -1; i = ("en,de,es,fr,it").indexOf(',', i + 1)) {
			f++;
		}
		// frameCounter holds the language count here, one more than the number of commas: 5.
		frameCounter = f;
	}

	public final void nextLanguage() {
		++menuIndex;
		if (menuIndex >= frameCounter) {
			menuIndex = 0;
		}
		markDirty(true);
	}

	public final void previousLanguage() {
		--menuIndex;
		if (menuIndex < 0) {
			menuIndex = frameCounter - 1;
		}
		markDirty(true);
	}

	public final void resolveLanguage() {
		if ("true".equals(getAppProperty("MIDlet-Single-Language-Only"))) {
			menuText = getAppProperty("MIDlet-Single-Language-Code");
		} else {
			menuText = detectLanguage();
		}
		if (menuText != null) {
			String code;
			// menuText must be one of the listed codes, since the loop has no other exit. The
			// search starts from the current menuIndex.
			while (!menuText.equals(code = splitField("en,de,es,fr,it", menuIndex, ','))) {
				++menuIndex;
			}
		}
	}

	public final void initLanguages() {
		countLanguages();
	}

	public final boolean isLanguageMissing() {
		resolveLanguage();
		return (menuText == null);
	}

	/**
	 * Only one rectangle is saved, so a nested save overwrites the outer one.
	 */
	public static final void saveClip(Graphics g) {
		unitCount = g.getClipX();
		towerCount = g.getClipY();
		goldAmount = g.getClipWidth();
		livesLeft = g.getClipHeight();
	}

	public static final void restoreClip(Graphics g) {
		setClipRect(g, unitCount, towerCount, goldAmount, livesLeft);
	}

	public static final void setClipRect(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	public static final void clipRect(Graphics g, int x, int y, int width, int height) {
		g.clipRect(x, y, width, height);
	}

	public static final void drawLine(Graphics g, int i1, int i2, int i3, int i4) {
		g.drawLine(i1, i2, i3, i4);
	}

	public static final void drawMarker(Graphics g, int x, int y, int h) {
		g.drawLine(x, y, x, h + 3);
		g.drawLine(x + 0, y, x + 0, h + 3);
	}

	/**
	 * Weighted per-channel average, so w1 + w2 must not be zero. 0xFF0000 at weight 1 with
	 * 0x0000FF at weight 3 gives 0x3F00BF.
	 */
	public static final int blendColor(int c1, int w1, int c2, int w2) {
		int r1, g1, b1;
		int r2, g2, b2;
		int r, g, b;
		int w = w1 + w2;
		r1 = redOf(c1);
		g1 = greenOf(c1);
		b1 = blueOf(c1);
		r2 = redOf(c2);
		g2 = greenOf(c2);
		b2 = blueOf(c2);
		r = ((r1 * w1) + (r2 * w2)) / w;
		g = ((g1 * w1) + (g2 * w2)) / w;
		b = ((b1 * w1) + (b2 * w2)) / w;
		return packColor(r, g, b);
	}

	public static final int redOf(int c) {
		return (c >> 16) & 0xff;
	}

	public static final int greenOf(int c) {
		return (c >> 8) & 0xff;
	}

	public static final int blueOf(int c) {
		return (c >> 0) & 0xff;
	}

	public static final int packColor(int r, int g, int b) {
		return (((r) << 16) | ((g) << 8) | ((b) << 0));
	}

	public static final TextPager findActiveSlot() {
		// Column 2 of table 0 packs the slot. A low byte of 1 marks an active slot, the next byte
		// indexes soundSlots and the third picks the text.
		int slot_id = getTileValue(0, getStateIndex(), 2);
		if ((slot_id & 0xff) != 1)
			return null;
		return soundSlots[(slot_id >> 8) & 0xff];
	}

	public static final TextPager startSlotSound() {
		// Requires an active slot, since findActiveSlot returns null otherwise.
		TextPager slot = findActiveSlot();
		int type = (getTileValue(0, getStateIndex(), 2) >> 16) & 0xff;
		// Type 0 shows the current title; any other type shows string 46 + type.
		slot.setText((type == 0) ? instance.currentTitle()
				: getString(46 + type));
		return slot;
	}

	public static final void storeSoundSlot(TextPager slotPager, int slotIndex, long displayerA1, int bufferLength, int sizeA, int sizeB) {
		slotPager.configure(displayerA1, bufferLength, sizeA, sizeB);
		soundSlots[slotIndex] = slotPager;
	}

	public static final void drawTextBlock(Graphics g, int x1, int y1, int x2, int y2, String text, int a1, int f1, int f2) {
		int totalHeight = layoutLine(x2, y2, text, a1, f1);
		int posIndex = 0;
		int fontIndex = -1;
		for (int lineIdx = 0; lineIdx < 20; lineIdx++) {
			int lineLen = shortTable[lineIdx];
			if (lineLen < 0)
				break;
			fontIndex = selectFontIndex(fontIndex, text, posIndex, a1, f1);
			int currentFont = fontIndex;
			int lineHeight = 0 + (getFontHeight(currentFont));
			if (lineIdx == 0) {
				// Vertical alignment is applied once, to the first line; later lines follow by
				// line height.
				if ((f2 & Graphics.VCENTER) != 0) {
					y1 = y1 + (y2 / 2) - (totalHeight / 2) + (lineHeight / 2);
				} else {
					if ((f2 & Graphics.BOTTOM) != 0) {
						y1 = y2 - totalHeight + lineHeight;
					}
				}
			}
			drawWrappedText(g, currentFont, text, posIndex, lineLen, x1, y1, f2, false, x2);
			y1 += lineHeight;
			posIndex += lineLen;
		}
	}

	/**
	 * Returns how many characters from textOffset fit in maxWidth, or 0 for empty text or an
	 * offset at the end. Breaks are allowed at spaces, tabs and hyphens, '|' forces a break, and
	 * "{...}" tags add no width.
	 */
	public static final int measureLine(int font, int maxWidth, String text, int textOffset) {
		int length = text.length();
		if ((length < 1) || (textOffset >= length))
			return 0;
		int left = textOffset;
		int lastBreak = -1;
		int right = 0;
		int wordW = 0;

		scanTag(text, textOffset - 2);
		// an "{i}" tag indents the line by one tab stop
		int w = "{i}".equals(currentTag) ? ScreenConfig.screenHeight / 10 : 0;

		while ((right == 0) && (w < maxWidth) && (left < length)) {
			w += wordW;
			char ch = text.charAt(left);
			wordW = getCharSpacing(font, ch);
			if (ch == '{') {
				left++;
				while ((ch != '}') && (left < length)) {
					ch = text.charAt(left);
					if (ch == 't') {
						int wDiff = ScreenConfig.screenHeight / 10;
						// A 't' inside a tag jumps to the next tab stop; stops are one tenth of
						// screenHeight apart.
						w = (w / wDiff + 1) * wDiff;
					}
					left++;
				}
				if (left < length) {
					w += wordW;
					ch = text.charAt(left);
					wordW = getCharSpacing(font, ch);
					w += charWidth2(font, ch);
				}
			} else {
				w+= charWidth2(font, ch);
			}
			// No break is taken before ':', '?' or '!', nor at a space between two digits, so "10
			// 000" stays on one line.
			if ((ch == ' ') || (ch == '\t')) {
				char nextCh;
				if (left < length - 1) {
					nextCh = text.charAt(left + 1);
					if ((nextCh >= '0') && (nextCh <= '9')) {
						char prevCh;
						if ((left > 0) && (((prevCh = text.charAt(left - 1)) < '0') || (prevCh > '9'))) {
							lastBreak = left;
						}
					} else if ((nextCh == ':') || (nextCh == '?') || (nextCh == '!')) {

					} else {
						lastBreak = left;
					}
				} else {
						lastBreak = left;
				}
				left++;
			} else {
				if ((ch == '-') && (w < maxWidth)) {
					lastBreak = left;
					left++;
				} else {
					if (ch == '|') {
						right = 1;
						left++;
					} else {
						if ((0 < w) && (w < maxWidth))
							left++;
					}
				}
			}
		}
		// Trailing blanks are absorbed into this line so the next one starts on a word. Otherwise
		// the line is cut back to just after the last break.
		if ((right == 0) && (left < length)) {
			char ch = text.charAt(left);
			if ((ch == ' ') || (ch == '\t')) {
				while (((ch == ' ') || (ch == '\t')) && (left < length)) {
					ch = text.charAt(left);
					left++;
				}
				w = left - textOffset;
				return w;
			} else if (lastBreak > -1) {
				left = lastBreak + 1;
			}
		}
		w = left - textOffset;
		return w;
	}

	public static final void drawWrappedLines(Graphics g, int x, int y, String text, int stringOffset, short[] breakArray, int arrayOffset, int lines, int font1, int font2, int mode) {
		int textPos = stringOffset;
		int currentFont = -1;
		for (int i = 0; i < lines; i++) {
			int lineLen = breakArray[arrayOffset + i];
			int endPos = textPos + lineLen;
			scanTag(text, endPos - 2);
			currentFont = selectFontIndex(currentFont, text, textPos, font1, font2);
			int fontIndex = currentFont;
			drawWrappedText(g, fontIndex, text, textPos, lineLen, x, y, mode, false, unpackY(currentClip()));
			y = y + getFontHeight(fontIndex) + 0;
			textPos = endPos;
		}
	}

	/**
	 * A negative fontIndex means there is no previous line, so the search goes back to the last
	 * '|' looking for a "{h}" tag. After that, a line keeps the previous font unless it starts a
	 * new paragraph after '|'.
	 */
	public static final int selectFontIndex(int fontIndex, String text, int offset, int font1, int font2) {
		char ch1, ch2, ch3;
		if (fontIndex < 0) {
            if (text.length() - offset <= 2) {
                fontIndex = font2;
            } else {
                ch2 = text.charAt(offset + 1);
                ch3 = text.charAt(offset + 2);
                fontIndex = font2;
                // walk back to the start of the paragraph looking for a "{h}" heading tag
                int i = offset;
                while (i >= 0) {
                    ch1 = text.charAt(i);
                    if ((ch1 == '{') && (ch2 == 'h') && (ch3 == '}')) {
                        fontIndex = font1;
                        break;
                    }
                    if (ch1 == '|') {
                        fontIndex = font2;
                        break;
                    }
                    ch3 = ch2;
                    ch2 = ch1;
                    i--;
                }
            }
        } else if ((offset > 0) && (text.charAt(offset - 1) != '|')) {

        } else {
            if (text.length() - offset <= 2) {
                fontIndex = font2;
            } else if (text.charAt(offset) == '{' && text.charAt(offset + 1) == 'h' && text.charAt(offset + 2) == '}') {
                fontIndex = font1;
            } else {
                fontIndex = font2;
            }
        }
        return fontIndex;
    }

	/**
	 * Fills shortTable with up to 20 line lengths, stopping once the height reaches y. Unused
	 * entries become -1, where drawTextBlock stops. Returns the summed line height.
	 */
	private static final int layoutLine(int maxWidth, int y, String text, int font1, int font2) {
		int lineCount = 0;
		int totalHeight = 0;
		int textPos = 0;
		int currentFont = -1;
		while ((lineCount < 20) && (textPos < text.length()) && (totalHeight < y)) {
			currentFont = selectFontIndex(currentFont, text, textPos, font1, font2);
			int fontIndex = currentFont;
			totalHeight += getFontHeight(fontIndex) + 0;
			shortTable[lineCount] = (short) measureLine(fontIndex, maxWidth, text, textPos);
			textPos += shortTable[lineCount];
			lineCount++;
		}
		while (lineCount < 20) {
			shortTable[lineCount] = -1;
			lineCount++;
		}
		return totalHeight;
	}

}
