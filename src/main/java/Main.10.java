import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
  implements PlayerListener, Runnable
{
  public static final Object lock = new Object();
  public static Graphics graphics;
  public static int screenWidth;
  public static int screenHeight;
  private static int[] slotFlags = new int[72];
  public static int selectedIndex = -1;

  public static int difficulty2 = 3;

  public static int tickCount;
  public static int scrollOffset;
  private static boolean cacheReady = false;
  private static boolean needSkip;
  private static int bannerY;
  private static int frameHeight;
  private static int frameLength;
  private static boolean hasPrevFrame;
  private static Font[] fonts = new Font[8];
  private static int lastMenuIndex = -1;
  private static long startTime;
  private static int pointerX;
  private static int pointerY;
  private static int bonusPoints;
  private int unitCount;
  private static int towerCount;
  private static int goldAmount;
  private static int livesLeft;
  private static int reserveCount;
  public static int activeSlot;
  public static int gameMode;
  public static int lastZ;
  public static int coinCount;
  private static int cachedKey;
  private static int cachedValue;
  public static int frameCount;
  public static volatile int frameCounter3 = 0;
  private static boolean hasSound;
  private static int heldKey = 0;
  private static int lastKey = -1;
  private static int[] keyQueue = new int[16];
  private static boolean hasMusic;
  private static int[] pathCost = new int[65];
  public static int counter;
  public static int viewWidth;
  public static int viewHeight;
  public static long screenInfo;
  public static Image backgroundImage;
  public static char[] digitBuffer = new char[8];
  private static int[] laneTargets = new int[2];
  public static int baseX;
  public static int[] bestScores = new int[6];

  public static int[] bestLines = new int[6];

  public static int gameTicks;
  public static int campaignStage;
  public static boolean gameOver;
  public static StringBuffer textBuffer = new StringBuffer();
  public static int aiState;
  /**
   * Every per-cell array below is sized by this value.
   */
  public static final int maxUnits = ScreenConfig.defaultFontSize;
  // unit cells, then 8 building slots, then 16 debris slots
  public static final int entryCount = maxUnits + 8 + 16;

  public static int difficulty;
  public static int activePlayerCount;
  public static boolean healthBarsShown;
  public static int backX;
  public static int backY;
  public static byte[] entityType = new byte[20];
  public static int[] entityStartX = new int[20];
  public static int[] entityStartY = new int[20];
  public static byte[] entityKind = new byte[20];
  public static byte[] bufferA = new byte[maxUnits];
  public static int[] cellLocked = new int[maxUnits];
  public static byte[] cellTileType = new byte[maxUnits];
  public static int[] cellDamage = new int[maxUnits];
  public static byte[] bufferB = new byte[maxUnits];
  public static int[] cellAge = new int[maxUnits];
  public static byte[] bufferC = new byte[maxUnits];
  public static byte[] bufferE = new byte[maxUnits];
  public static byte[] bufferF = new byte[maxUnits];
  public static int[] cellBits = new int[maxUnits];
  public static byte[] cellType = new byte[maxUnits];
  public static byte[] buildingType = new byte[8];

  public static int[] itemCounts = new int[8];

  public static int[] debrisVelY = new int[entryCount];
  public static int[] cellX = new int[entryCount];
  public static int[] cellY = new int[entryCount];
  public static int[] cellLinks = new int[entryCount];

  public static int bonusCounter;
  public static int bossActive;
  public static boolean debrisSpawned;
  public static int scrollX;
  public static boolean canAct;
  public static boolean hintShown;
  public static boolean isSuspended;
  public static boolean bonusEnabled;
  public static int gold;
  public static int heroRespawnTime;
  public static int dragOriginX;
  public static int dragOriginY;
  public static int hasTarget;
  public static int shakeAmount;
  public static int comboTimer;
  public static int bonusTimer;
  public static int effectY;
  public static int flashRadius;
  public static int flashX;
  public static int flashY;
  public static int levelTime;
  public static int animPhase = 0;
  public static int gameState;

  public static int infoIndex = 0;

  public static final int[] dropChances = { 50, 95, 40, 60, 25, 85, 5, 45, 35, 70 };

  public static int[] drawOrder = new int[entryCount];
  public static int leftBound;
  public static int effectCountdown;
  public static int angle;

  public final void updateTimers()
  {
    levelTime = getPlayTime();
    syncTimers();
  }

  public final void enterGameState() {
    if (gameState < 1) {
      restartLevel();
    }

    initGameData();

    gameState = 2;
  }

  public final void showMenu()
  {
    switchScreen(1);
  }

  public final void enterPlayState()
  {
    // This raises the state to 2 first, and enterGameState in turn runs restartLevel only from
    // state 0. Each lower step therefore runs once and in order.
    if (gameState < 2) {
      enterGameState();
    }
    prepareLevel();
    prepareHud();
    startGameTimer();
    gameState = 3;
  }

  public final void endLevel()
  {
    switchScreen(aiState);
    GameRenderer.refresh();
  }

  public final void exitPlayState()
  {
    pauseGameTimer();
    gameState = 4;
  }

  public final void ensureLoaded()
  {
    if (!healthBarsShown)
      upgradeEntity(0);
  }

  public final void leavePlayState()
  {
    resetGameTimer();
    gameState = 2;
  }

  public final void stepBackState()
  {
    // States 3 and 4 both reset the game timer before dropping to 1.
    if (gameState >= 3) {
      leavePlayState();
    }
    gameState = 1;
  }

  public final void resetState() {
    // This steps down through each lower state in turn, so their teardown runs before the state
    // reaches 0.
    if (gameState >= 2) {
      stepBackState();
    }
    gameState = 0;
  }

  public final boolean isPlaying()
  {
    return (this.gameOver) && (!isSuspended);
  }

  public final boolean canContinue()
  {
    return (!this.gameOver) && (!isSuspended) && (canAct) && (getEntityState(0) != 3);
  }

  public final void showStartScreen()
  {
    setPendingText(getString(160), false);
  }

  public final String getAppPropertyOrDefault(String paramString1, String paramString2)
  {
    // getAppProperty gives null when the key is missing from the descriptor and manifest.
    String str = getAppProperty(paramString1);
    if (str != null) {
      return str;
    }
    return paramString2;
  }

  public final String getMenuTitle()
  {
    if (this.gameMode == 5) {
      return getString(156);
    }

    return getString(155);
  }

  public final String getHelpText()
  {
    return getString(59 + gameTicks);
  }

  public final String getOptionsText()
  {
    return getString(59 + gameTicks);
  }

  public final String getCreditsText()
  {
    return getScreenTitle();
  }

  public static final String escapeUrl(String paramString)
  {
    // Strings that fit the text area come back unchanged.
    if (textWidth(5, paramString) < LayoutConstants.textAreaWidth) {
      return paramString;
    }

    // too wide: insert '|' break markers after the first '.' and after every '/'
    textBuffer.setLength(0);
    int i = 0;
    for (int j = 0; j < paramString.length(); j++) {
      char c1 = paramString.charAt(j);
      textBuffer.append(c1);
      if ((c1 == '.') && (i == 0)) {
        i = 1;

        textBuffer.append('|');
      }
      if (c1 == '/')
        textBuffer.append('|');
    }
    return textBuffer.toString();
  }

  public final String getInfoText()
  {
    if (infoIndex == 0) {
      String str = escapeUrl(getAppPropertyOrDefault("MIDlet-Info-URL", ""));

      // escapeUrl also writes into textBuffer. Its result is already a String here, so clearing
      // the buffer does not change str.
      textBuffer.setLength(0);
      textBuffer.append(getString(42));

      replacePlaceholder(textBuffer, 0, "Bluefield Interactive");
      replacePlaceholder(textBuffer, 1, getAppPropertyOrDefault("MIDlet-Version", "1.0.2"));
      replacePlaceholder(textBuffer, 2, str);

      return textBuffer.toString();
    }

    return getString(42 + infoIndex);
  }

  public static final String getScreenTitle()
  {
    int i = 0;
    switch (campaignStage) {
    case 0:
      i = 154;
      break;
    case 1:
      i = 142 + difficulty;
      break;
    case 2:
      i = 130 + activeSlot;
      break;
    case 3:
      i = 136 + gameMode;
      break;
    // Any other stage falls back to string index 0.
    default:
      break;
    }
    return getString(i);
  }

  public static final String getScreenSubtitle()
  {
    int i = 0;
    switch (campaignStage) {
    case 0:
      i = 93;
      break;
    case 1:
      i = 124 + difficulty;
      break;
    case 2:
      i = 112 + activeSlot;
      break;
    case 3:
      i = 118 + gameMode;
      break;
    default:
      break;
    }
    return getString(i);
  }

  public static final String getUnitInfo()
  {
    textBuffer.setLength(0);
    textBuffer.append(getString(150));
    replacePlaceholder(textBuffer, 0, Integer.toString(bestScores[activeSlot]));
    replacePlaceholder(textBuffer, 1, starRating(bestLines[activeSlot]));
    replacePlaceholder(textBuffer, 2, isUsedBit(activeSlot) ? getString(151) : "");
    return textBuffer.toString();
  }

  public final String getSoundLabel()
  {
    return getString(67 + this.lastZ);
  }

  public final String getSoundLabelText()
  {
    return getSoundLabel();
  }

  public final String getMusicLabel()
  {
    return getString(73 + this.coinCount);
  }

  public final String getMusicLabelText()
  {
    return getMusicLabel();
  }

  public static final String getLevelName(int paramInt)
  {
    return getString(63 + paramInt);
  }

  public static final String getLevelDescription(int paramInt)
  {
    return getString(71 + paramInt);
  }

  public final int getSoundCount()
  {
    return 6;
  }

  public final String getOptionLabel(int paramInt)
  {
    return getString(112 + paramInt);
  }

  public final int checkPaidItem(int paramInt)
  {
    return isActiveBit(paramInt) ? 0 : -1;
  }

  public final int getMenuItemCount()
  {
    return 6;
  }

  public final String getMenuItemLabel(int paramInt)
  {
    return getString(118 + paramInt);
  }

  public final int checkTrialItem(int paramInt)
  {
    return isPressedBit(paramInt) ? 0 : -1;
  }

  public final int getHelpPageCount()
  {
    return 4;
  }

  public final String getLevelTitle(int paramInt)
  {
    return getLevelName(paramInt);
  }

  public final int getTowerCount()
  {
    return 2;
  }

  public final String getTowerDescription(int paramInt)
  {
    return getLevelDescription(paramInt);
  }

  public final boolean isSoundOn()
  {
    return lastZ == 1;
  }

  public final int getDifficultyCount()
  {
    return 3;
  }

  public final String getUnitName(int paramInt)
  {
    return getString(39 + paramInt);
  }

  public final String getMoreUrl()
  {
    return getAppPropertyOrDefault("Get-More-URL", "");
  }

  public final String getDemoUrl()
  {
    return getAppPropertyOrDefault("Demo-Url", "");
  }

  public static final void drawFrameBorder()
  {
    fillScreen(0);
    graphics.setColor(4456448);

    // drawRect covers w + 1 pixels, hence the - 1 for the outer edge. Each inner ring starts 1 px
    // in and is 2 px narrower.
    graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);

    graphics.setColor(10027008);

    graphics.drawRect(1, 1, screenWidth - 3, screenHeight - 3);

    graphics.setColor(4456448);

    graphics.drawRect(2, 2, screenWidth - 5, screenHeight - 5);
  }

  public static final void drawWhiteFrame()
  {
    drawSpriteAt(graphics, 8, 0, 0, 1);
  }

  public static final void drawBlackFrame()
  {
    drawSpriteAt(graphics, 8, 0, 0, 0);
  }

  public final void drawButtonBar(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    // Any other id draws nothing.
    switch (paramInt1) {
    case 46:
      // four bars, drawn right to left, each one shorter than the last
      int i = 0;
      // j is the bar width and k the step per bar. For width 20 and height 15, j = 5 and k = 3,
      // giving bars at offsets 15, 10, 5 and 0 with heights 15, 12, 9 and 6. Bar m is lit when m
      // <= paramInt6, so 2 lights the two leftmost bars.
      int j = paramInt4 / 4;
      int k = (paramInt5 - 3) / 4;
      paramInt2 += 3 * j;
      for (int m = 4; m > 0; m--) {
        paramGraphics.setColor(0);

        paramGraphics.fillRect(paramInt2 - 1, paramInt3 + 1, j + 1, paramInt5 - 2);

        paramGraphics.setColor(m <= paramInt6 ? 16764074 : 5588019);

        paramGraphics.fillRect(paramInt2, paramInt3 + 2, j - 1, paramInt5 - 4);

        paramInt2 -= j;
        paramInt3 += k;
        paramInt5 -= k;
      }
      break;
    }
  }

  public static final void drawGameScreen()
  {
    // applyScreenInfo is paired with popRect at the end. Any early return added in between would
    // skip popRect.
    applyScreenInfo(screenInfo);

    drawBackground();

    drawEntities();

    drawSpawnEffects();

    if (getStateIndex() == 13)
    {
      drawEnemyPaths();
    }

    drawTimers();

    popRect();
  }

  private static final boolean isEntityTargeted(int paramInt1, int paramInt2)
  {
    // bufferC holds one bit per entity index, and only entity types 0 and 3 count.
    return ((bufferC[paramInt1] & 1 << paramInt2) != 0) && ((entityType[paramInt2] == 0) || (entityType[paramInt2] == 3));
  }

  private static final void drawBackground()
  {
    Graphics localGraphics = graphics;

    // Anchor 20 is Graphics.TOP | LEFT.
    localGraphics.drawImage(backgroundImage, backX, backY, 20);
    if ((scrollX > 0) && (gameState == 3))
    {
      localGraphics.setColor(8413248);
      // One dot is drawn per 10 units of scrollX, so 250 gives 25 dots. The streaks in drawTimers
      // use the same count.
      int i = scrollX * 100 / 1000;
      for (int k = 0; k < i; k++) {
        int j = randomMod(viewWidth) - 5 - 1;
        int m = randomMod(viewHeight) - 5 - 1;

        localGraphics.drawArc(j, m, 2, 2, 0, 360);
      }
    }
  }

  private static final void drawEntities()
  {
    Graphics localGraphics = graphics;

    sortIndicesByValue();

    int i = 0;
    int j = getGameTime();

    int k = getElapsedTime();

    int m = 0;

    int n = j - getSlotF(0);
    int i1 = j - getSlotF(1);
    
    
    for (int i3 = 0; i3 < entryCount; i3++) {
		// drawOrder is sorted just above. Its indices below maxUnits are cells, the next 8 are
		// buildings, and the rest are debris.
		if ((m = drawOrder[i3]) < maxUnits) {
			i = toScreenX(cellX[m]);
			int i6 = toScreenY(cellY[m]);

			// Off-screen cells are skipped. The margins are 11 px to either side and 23 px below
			// the view.
			if ((i < -11) || (i6 < 0) || (i > viewWidth + 11) || (i6 > viewHeight + 23)) continue;

			int i10 = bufferF[m];
			int i5 = bufferA[m];

			int i11 = entityKind[i5];

			int i7 = i11 < 2 ? 1 : 0;

			int i8 = i11 == 1 ? 11 : 12 + i10;

			if ((i7 != 0) && (getSlotJ(i11) != 0)) {
				i8 = (animPhase + i11) % 2 == 0 ? 12 : 11;
			}
			int i13 = 0;

			if (i8 != -1) {
				i13 = getSpriteHeight(i8);
			}
			// frames per facing direction
			i13 = i13 / (i10 == 0 ? 3 : 2);

			int i9;
			int i12;
			if (i10 == 6) {
				i9 = 0;
				i13 = 1;
				i12 = 4;
			} else if (i13 == 4) {
				// & binds looser than - and /, so this is (6 - key/2) & 3, wrapped into 0..3. The
				// else branch is (12 - key) & 7, wrapped into 0..7; for example, key 5 gives 7.
				i9 = 6 - mapKey(cellTileType[m]) / 2 & 0x3;
				i12 = 2;
			} else {
				i9 = 12 - mapKey(cellTileType[m]) & 0x7;
				i12 = 2;
			}

			int i14 = i7 != 0 ? 15623935 : 14483456;

			if (cellLocked[m] != 0)
			{
				// locked cell: sprite sinks into a clipped box over 600 ms
				int i15 = 0;
				if (((i15 = j - cellLocked[m]) < 600) && (i8 != -1)) {
					drawArcTicks(i14, cellLocked[m], i15, i, i6 - 5);

					// Every saveClip needs its restoreClip before the next cell, or later sprites
					// would be drawn inside this box.
					saveClip(localGraphics);

					// The sprite sinks by its frame height over 600 ms; for example, a height of
					// 24 at 300 ms moves it down 12 px. The 32x32 clip box ends at the cell's
					// foot, so the part that sinks below it is hidden.
					int i16 = getFrameHeight(i8) * i15 / 600;
					setClip(localGraphics, i - 16, i6 - 32, 32, 32);

					// Frames are laid out direction first, with animation steps i13 apart. The
					// frame is direction i9 plus step times i13.
					drawSpriteAt(localGraphics, i8, i, i6 + i16, i9 + (j / 200 + m) % i12 * i13);

					restoreClip(localGraphics);

					drawAnimatedIcon(cellLocked[m], i15, cellX[m], cellY[m], i, i6);

					drawArcTicks(i14, cellLocked[m], i15, i, i6 - 18);
				}
			}
			else
			{
				if (i8 != -1)
				{
					if (testCellFlag(m, 1))
						drawSpriteAt(localGraphics, i8, i, i6, i9 + i13 * 2);
					else if ((entityType[i5] != 2) && (testCellFlag(m, 2)))
						drawSpriteAt(localGraphics, i8, i, i6, i9 + (j + m * 19) / 200 % i12 * i13);
					else
						drawSpriteAt(localGraphics, i8, i, i6, i9 + (j + m * 59) / 2000 % i12 * i13);

				}

				if (i10 == 6)
				{
					int i15 = i + dirX(cellTileType[m]);

					if (testCellFlag(m, 2))
						drawSpriteAt(localGraphics, 39, i15, i6, i9 + (j + m * 19) / 100 % 8);
					else {
						drawSpriteAt(localGraphics, 39, i15, i6, i9 + (j + m * 59) / 1000 % 8);
					}
				}

				byte b1;
				if ((b1 = cellType[m]) != -1) {
					// pulsing marker above the cell
					int i15 = ItemColors.baseColors[b1];
					int i17 = ItemColors.pulseColors[b1];

					// This is a triangle wave from 0 to 250 over 500 ms, and the two blend weights
					// always sum to 250. For example, j % 500 = 100 gives 150 and 100.
					int i16 = abs(250 - j % 500);
					localGraphics.setColor(blendColor(i15, i16, i17, 250 - i16));

					localGraphics.fillRect(i - 4, i6 - 27 - 4, 8, 8);

					int i19 = 0;
					if (b1 == 7) i19 = 1;
					if (b1 == 6) i19 = 2;

					drawSpriteAt(localGraphics, 32, i, i6 - 27, i19);
				}

				// The arrow shows only once 250 ms have passed since that slot's F time.
				if (((isEntityTargeted(m, 0)) && (n >= 250)) || ((isEntityTargeted(m, 1)) && (i1 >= 250)))
				{
					// small downward arrow
					localGraphics.setColor(16764108);

					drawLine(localGraphics, i - 2, i6 - 2 - 28, i + 2, i6 - 2 - 28);

					drawLine(localGraphics, i - 1, i6 - 1 - 28, i + 1, i6 - 1 - 28);

					drawLine(localGraphics, i, i6 - 28, i, i6 - 28);
				}

				if (gold == m) {
					// A respawn time of -1 gives a steady icon. Otherwise the icon blinks, shown
					// for the first 250 ms of each 500 ms.
					if ((heroRespawnTime == -1) || ((k - heroRespawnTime) % 500 < 250))
						drawSprite(localGraphics, 21, i, i6 - 24);
				}
				else if ((i7 != 0) && (cellDamage[m] >= k - 200)) {
					drawString(3, "!!", i, i6 - 24, 33);
				}

				int i15;
				// cellDamage is compared against k (elapsed time), not j like cellLocked. A value
				// of 0 means no hit was recorded.
				if (((i15 = k - cellDamage[m]) < 200) && (cellDamage[m] != 0) && (i10 != 6))
				{
					drawSpinningMarks(14483456, cellDamage[m], i15, i, i6 - 11, 
						bufferB[m]);
				}
			}
		}
		else if (m < maxUnits + 8)
		{
			int i4 = m - maxUnits;

			// Only buildings of type 2 are drawn, using itemCounts as the sprite id.
			if (buildingType[i4] == 2) {
				drawSprite(localGraphics, itemCounts[i4], toScreenX(cellX[m]), toScreenY(cellY[m]));
			}
		}
		else if ((bossActive > 0) && (cellLinks[m] > 0))
		{
			if (debrisSpawned) {
				// cellLinks is the height above the ground point, so it is subtracted from y.
				drawSprite(localGraphics, 22, toScreenX(cellX[m]), toScreenY(cellY[m] - cellLinks[m]));
			} else
			{
				i = toScreenX(cellX[m]);
				int i6 = toScreenY(cellY[m] - cellLinks[m]);

				localGraphics.setColor(0);

				drawVLine(localGraphics, i, i6 - 3, i6 + 3);
			}
		}

	}

    if (dragOriginX != -1) {
      i = toScreenX(dragOriginX);
      int i2 = toScreenY(dragOriginY);

      localGraphics.setColor(0);

      drawVLine(localGraphics, i, i2 - 3, i2 + 3);
    }

    if (flashRadius > 0) {
      int i5 = flashRadius;

      localGraphics.setColor(5263440);

      localGraphics.drawArc(toScreenX(flashX) - i5, toScreenY(flashY) - i5, 2 * i5, 2 * i5, 0, 360);
    }
  }

  private static final void drawSpawnEffects()
  {
    Graphics localGraphics = graphics;

    int i = getElapsedTime();

    if (hasTarget != 0)
    {
      int j = toScreenX(shakeAmount);
      int k = toScreenY(comboTimer);

      if (hasTarget > i - 1200) {
        // rising sparks for the first 1200 ms
        int m = i - hasTarget - 400;

        int n = m;

        // With the 400 ms shift the sparks move on a parabola. At 0 ms m = -400 and the drop is 5
        // px, at 400 ms it is 0, and at 1200 ms m = 800 and the drop is 20 px.
        int i2 = m * m / 32000;

        localGraphics.setColor(16752640);

        localGraphics.fillRect(j - unitsToPixels(bonusTimer * 2), 
          k - unitsToPixels(effectY * 2) - n / 150 - 20 + i2, 1, 1);

        localGraphics.fillRect(j - unitsToPixels(bonusTimer), 
          k - unitsToPixels(effectY) - n / 300 - 20 + i2, 2, 2);

        localGraphics.fillRect(j, k - 20 + i2, 3, 3);
      }
      else {
        // then a burst of ten pieces spread out on a circle
        int m = (i - hasTarget - 1200) / 14;

        // This is a parabola in m. At m = 0 it gives 0 and at m = 500 it peaks at 500, so the
        // burst radius grows and then eases off.
        int n = 500 - (m - 500) * (m - 500) / 500;

        for (int i4 = 0; i4 < 10; i4++) {
          int i2 = n * dropChances[i4] / 1000;
          int i3 = cos(i4 * 36, i2);
          int i5 = sin(i4 * 36, i2);
          int i6;
          // Each piece stops drawing once its frame reaches 7, which is when m plus its table
          // offset reaches 500. Pieces with larger offsets vanish first, and since the smallest
          // offset is 5, all are gone by m = 495, about 8.1 s after the start.
          if ((i6 = (m + dropChances[(9 - i4)]) * 7 / 500) < 7)
            drawSpriteAt(localGraphics, 30, j + i3, k + i5, i6);
        }
      }
    }
  }

  private static final void drawEnemyPaths()
  {
    int i = getGameTime();

    Graphics localGraphics = graphics;

    int j = 0;

    // Nothing is drawn while suspended or while the hint is shown.
    if ((isSuspended) || (hintShown)) {
      return;
    }

    for (int k = 0; k < activePlayerCount; k++)
    {
      if (getSlotLimitD(k) != 0)
      {
        int i1 = wave(getSlotH(k), 85);
        // This is the bounce offset. The sprite is split into two 11 px halves, and each half is
        // clipped and moved apart by this much.
        int i2 = (1 + unitsToPixels(i1)) * 11 / 56;

        j = toScreenX(getSlotB(k));
        int i3 = toScreenY(getSlotC(k));

        int i5 = 0;
        if (getSlotJ(k) != 0)
        {
          i5 = (animPhase + k) % 2;
        } else {
          i5 = k;
        }

        // upper and lower halves are drawn apart, each moved by the bounce offset
        saveClip(localGraphics);

        setClip(localGraphics, j - 11, i3 - 11, 22, 11);

        drawSpriteAt(localGraphics, 40 + i5, j, i3 - i2, 0);

        restoreClip(localGraphics);

        saveClip(localGraphics);

        setClip(localGraphics, j - 11, i3, 22, 11);

        drawSpriteAt(localGraphics, 40 + i5, j, i3 + i2 - 11, 1);

        restoreClip(localGraphics);

        int i6;
        if ((i6 = getSlotLimitA(k)) != 0) {
          // The digits are read from 8 - count up to the end of the 8-char buffer.
          int i7 = formatInt(digitBuffer, i6);
          int i8 = 5;

          // Larger numbers switch font: below 20 uses font 5, 20 to 39 uses font 3, and 40 or more
          // uses font 1.
          if (i6 >= 20) i8 = 3;

          if (i6 >= 40) i8 = 1;

          // The number rises 11 px every 480 ms after it was stamped.
          int i9 = i3 - 11 - (getElapsedTime() - getSlotLimitB(k)) * 11 / 480;

          drawText(i8, localGraphics, digitBuffer, 8 - i7, i7, j, i9, 33);
        }

        int i10 = i - getSlotF(k);
        if (i - getSlotF(k) < 500)
        {
          if (getSlotG(k) > 0) {
            int i7 = unitsToPixels(getSlotG(k));

            int i11 = getSlotTarget(k);
            if (i11 != -1) {
              // ring closes during the first 250 ms, then opens again
              localGraphics.setColor(10066329);

              int i12 = toScreenX(entityStartX[i11]);
              int i13 = toScreenY(entityStartY[i11]);
              int i14;
              if (i10 < 250) {
                // The ring lasts 500 ms. At 125 ms the sweep is 180 degrees. The second arc, one
                // pixel larger, makes the line 2 px thick.
                i14 = 360 * i10 / 250;

                localGraphics.drawArc(i12 - i7, i13 - i7, 2 * i7, 2 * i7, 0, i14);

                localGraphics.drawArc(i12 - i7 - 1, i13 - i7 - 1, 2 * i7 + 2, 
                  2 * i7 + 2, 0, i14);
              }
              else {
                i14 = 360 * (i10 - 250) / 250;

                localGraphics.drawArc(i12 - i7, i13 - i7, 2 * i7, 2 * i7, i14, 360 - i14);

                localGraphics.drawArc(i12 - i7 - 1, i13 - i7 - 1, 2 * i7 + 2, 
                  2 * i7 + 2, i14, 360 - i14);
              }

            }

          }

        }

        if (healthBarsShown)
        {
          // The marker sits 15 px out along the slot's angle. Its y is subtracted because screen y
          // grows downward.
          drawSpriteAt(localGraphics, 42, 
            toScreenX(getSlotB(k)) + cos(getSlotD(k), 15), 
            toScreenY(getSlotC(k)) - sin(getSlotD(k), 15), 
            (461 - getSlotD(k) % 360) * 2 / 45 % 16 + k * 16);
        }
      }
    }
  }

  private static final void drawTimers()
  {
    Graphics localGraphics = graphics;

    if ((scrollX > 0) && (gameState == 3))
    {
      localGraphics.setColor(6316128);
      int i = scrollX * 100 / 1000;
      for (int j = 0; j < i; j++) {
        int k = randomMod(viewWidth) - 5;
        int m = randomMod(viewHeight) - 5;
        int n = viewHeight / 14 - randomMod(max(1, (viewHeight - m) / 20));

        drawLine(localGraphics, k, m, k + n, m + n);
      }
    }

    // effectCountdown-- sits last in the && chain, so it only counts down on frames where the
    // other three conditions hold. The flash fires when the count was 0 before the decrement.
    if ((scrollX > 50) && (gold == -1) && (gameState == 3) && (effectCountdown-- == 0))
    {
      // full-screen flash, tiled from sprite 28
      int i = getSpriteWidth(28);
      int j = getFrameHeight(28);
      // These are ceiling divisions, so the tiles cover the view. For example, a width of 240 with
      // 50 px tiles needs 5 columns.
      int k = (viewWidth + i - 1) / i;
      int m = (viewHeight + j - 1) / j;
      for (int n = 0; n < m; n++) {
        for (int i1 = 0; i1 < k; i1++) {
          drawSprite(localGraphics, 28, i1 * i, n * j);
        }

      }

      // leftBound counts the quick repeat flashes left. Once it runs out, the next gap is drawn
      // from a range that shrinks as scrollX grows.
      if (leftBound-- == 0) {
        effectCountdown = randomMod((150 - scrollX) * 3);
        leftBound = randomMod(2);
      } else {
        effectCountdown = (randomMod(2) + 1);
      }
    }
  }
}
