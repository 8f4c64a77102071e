import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
  implements PlayerListener, Runnable
{
  public static GameEngine engine;
  public static Main instance;
  public static int screenWidth;
  public static int screenHeight;
  private static int[] slotFlags;
  private static final byte[] entryFlags;
  public static int difficulty2;
  private static boolean audioChecked;
  private static boolean dirty;
  public static int tickCount;
  public static int scrollOffset;
  public static int lastL;
  private static boolean cacheReady;
  private static byte[] imageUsed;
  private static boolean hasPrevFrame;
  private static long startTime;
  public int menuIndex;
  public static int activeSlot;
  public static int gameMode;
  public static int lastZ;
  public static int coinCount;
  public static int frameCounter2;
  public static int frameCount;
  private static boolean hasSound;
  // Bit i of levelMasks[screen] marks element i as available on that screen.
  private static long[] levelMasks;
  private static int[] gridCounts;
  private static final ActionFlags clock;
  private static int animFrame;
  private static int[] activeSlots;
  private static int[] pendingSlots;
  private static int firstVisibleRow;
  private static int baseTime;
  private static int deadline;
  private static int nowTime;
  private static boolean hasMusic;
  private static boolean soundEnabled;
  private static boolean fireEnabled;
  private static TextPager overlay;
  private static int holdCount;
  private static int holdValue;
  private static boolean isTimerRunning;
  private static boolean isFrozen;
  private static boolean isDemoModeFlag;
  private static boolean isDemoMode;
  private static int lastKey2;
  public static int counter;
  public static int cursorX2;
  public static int cursorY;
  public static int lastMoveTick;
  public static int viewWidth;
  public static int viewHeight;
  public static long screenInfo;
  public static Image backgroundImage;
  public static Graphics screenGraphics;
  private static String leftLabel;
  private static String currentText;
  private static boolean isGameOver;
  public static int defaultLimit;
  private static boolean[] flagPair;
  private static int[] laneTargets;
  private static byte[] laneFlags;
  private static byte[] saveBuffer;
  private static byte[] loadBuffer;
  private static int[] laneStates;
  private static int[] attackerTypes;
  private static int[] attackerX;
  private static int[] attackerY;
  private static int[] attackerHp;
  private static int[] slotA;
  private static int[] slotB;
  private static int[] slotC;
  private static int[] slotD;
  private static boolean[] slotFlagA;
  private static boolean[] flags2;
  private static boolean[] slotFlagC;
  private static int[] slotLimitA;
  private static int[] slotLimitB;
  private static int[] slotLimitC;
  private static int[] slotLimitD;
  private static int[][] slotTable;
  private static int activeMask;
  private static int bannerState;
  public static int baseX;
  public static int counterB;
  public static int[] bestScores;
  public static int[] bestLines;
  private static int bannerCount;
  public static int defaultIndex;
  public static int gameTicks;
  public static boolean dirty2;
  public static int campaignStage;
  public static int enabledFieldMask;
  public static boolean healthBarsShown;
  public static int[] entityX;
  public static int[] counters2;
  public static boolean[] entityActive;
  public static byte[] entityType;
  public static byte[] entityCharges;
  public static byte[] entityKind;
  public static byte[] entityState;
  public static byte[] bufferA;
  public static byte[] cellTileType;
  public static byte[] mapBuffer;
  public static short[] cellHeight;
  public static int[] cellAge;
  public static byte[] bufferF;
  public static int[] cellBits;
  public static byte[] cellType;
  public static byte[][][] gridSlots;
  public static byte[] cellFlags;
  public static byte[] buildingType;
  public static int[] itemCounts;
  public static int[] debrisVelY;
  public static int[] cellX;
  public static boolean hasUnitChanged;
  public static boolean gameOver3;
  public static int lives2;
  public static int coins;
  public static int ammo;
  public static boolean inMenu;
  public static boolean canAct;
  public static boolean hintShown;
  public static boolean isSuspended;
  public static boolean bonusEnabled;
  public static int gold;
  public static int heroRespawnTime;
  public static String statusText;
  public static int dragOriginX;
  public static int dragOriginY;
  public static int bannerTimer;
  public static int bannerStartX;
  public static int armor;

  public static final void renderScreen(Graphics graphics)
  {
    // nowTime is sampled once per frame here, and processInput compares it against deadline.
    nowTime = getClockTime();
    if (!needsRedraw())
      return;
    hasMusic = false;
    // The sound request is latched into fireEnabled for this frame only and then consumed, so a
    // request made during drawing waits for the next frame.
    fireEnabled = soundEnabled;
    soundEnabled = false;
    instance.drawScreen(graphics);
    // Screens 2 to 64 each have an opener. 0, 1 and any other value open nothing but are still
    // drawn and cleared.
    switch (animFrame)
    {
    case 2:
      instance.openGameScreen();
      break;
    case 3:
      instance.openMenuScreen();
      break;
    case 4:
      instance.openQuitScreen();
      break;
    case 5:
      instance.openContinueScreen();
      break;
    case 6:
      instance.openTipScreen();
      break;
    case 7:
      instance.openHelpPrompt();
      break;
    case 8:
      instance.openSoundScreen();
      break;
    case 9:
      instance.openTwoLinePrompt();
      break;
    case 10:
      instance.openContinuePrompt();
      break;
    case 11:
      instance.openTwoLineScreen();
      break;
    case 12:
      instance.openOptionalScreen();
      break;
    case 13:
      instance.openMainScreen();
      break;
    case 14:
      instance.openHintScreen2();
      break;
    case 15:
      instance.openHelpScreen();
      break;
    case 16:
      instance.openScoreScreenC();
      break;
    case 17:
      instance.openScoreScreenD();
      break;
    case 18:
      instance.openListScreen();
      break;
    case 19:
      instance.openLoadScreen2();
      break;
    case 20:
      instance.openLoadScreen();
      break;
    case 21:
      instance.openNameScreen();
      break;
    case 22:
      instance.openTipScreen2();
      break;
    case 23:
      instance.openScoreScreen2();
      break;
    case 24:
      instance.openScoreScreen3();
      break;
    case 25:
      instance.openSaveScreen();
      break;
    case 26:
      instance.openRecordScreen();
      break;
    case 27:
      instance.openBestScreen();
      break;
    case 28:
      instance.openPauseScreen();
      break;
    case 29:
      instance.openExitScreen();
      break;
    case 30:
      instance.openRankScreen();
      break;
    case 31:
      instance.openHintScreen();
      break;
    case 32:
      instance.openSettingsScreen();
      break;
    case 33:
      instance.openOptionScreen();
      break;
    case 34:
      instance.openNoticeScreen();
      break;
    case 35:
      instance.openWaitScreen();
      break;
    case 36:
      instance.openScoreScreenA();
      break;
    case 37:
      instance.openScoreScreenB();
      break;
    case 38:
      instance.openScoreScreen();
      break;
    case 39:
      instance.openLevelScreen2();
      break;
    case 40:
      instance.openFormattedScreen();
      break;
    case 41:
      instance.openFormattedScreen2();
      break;
    case 42:
      instance.openProgressScreen();
      break;
    case 43:
      instance.openHelpPrompt2();
      break;
    case 44:
      instance.openHelpPrompt3();
      break;
    case 45:
      instance.openFormattedPromptScreen();
      break;
    case 46:
      instance.openFormattedPromptScreen2();
      break;
    case 47:
      instance.openPromptScreen();
      break;
    case 48:
      instance.openIdleScreen();
      break;
    case 49:
      instance.openLevelScreen();
      break;
    case 50:
      instance.openControlScreen();
      break;
    case 51:
      instance.openJoinScreen();
      break;
    case 52:
      instance.openOptionalScreen2();
      break;
    case 53:
      instance.openCreditsScreen();
      break;
    case 54:
      instance.openStatusScreenA();
      break;
    case 55:
      instance.openStatusScreenB();
      break;
    case 56:
      instance.openRetryScreen();
      break;
    case 57:
      instance.openResultScreen();
      break;
    case 58:
      instance.openDetailScreen();
      break;
    case 59:
      instance.openEndScreen();
      break;
    case 60:
      instance.tickSplash();
      break;
    case 61:
      instance.openWaitScreen2();
      break;
    case 62:
      instance.openStartScreen();
      break;
    case 63:
      instance.openNamedScreen();
      break;
    case 64:
      instance.openResumePrompt();
      break;
    default:
      break;
    }
    instance.clearGraphics();
    fireEnabled = false;
    // Set only after a full frame has rendered, so the once-per-visit actions in processInput
    // never run before the screen's first frame.
    isDemoModeFlag = true;
  }

  public static final void tickState()
  {
    clock.flush();
  }

  public static final void processInput()
  {
    // Key 41 is fed in on every tick once the deadline passes. Only updateDeadline moves the
    // deadline back.
    if (nowTime >= deadline)
      handleKey2(41);
    int i;
    // Field 0 of the screen record packs four action bytes: bits 0-7 run every tick, 8-15 on exit,
    // 16-23 on entry and 24-31 once per visit.
    runAction((i = Main.readField(0, animFrame, 0)) & 0xFF);
    if (isDemoModeFlag)
    {
      // isTimerRunning guards the top-byte action so it runs exactly once per visit, either here
      // or in exitScreen.
      if (!isTimerRunning)
      {
        isTimerRunning = true;
        runAction(i >>> 24);
      }
      if (!isFrozen)
      {
        isFrozen = true;
        // Bits 8-15 of field 1 are scheduled once per visit, guarded by isFrozen.
        scheduleAction(Main.readField(0, animFrame, 1) >> 8 & 0xFF);
      }
    }
    if (overlay != null)
    {
      overlay.update();
      refreshSelection();
    }
  }

  /**
   * The overlay's alpha is treated as the selected element, with -128 meaning none. Work is done
   * only when it differs from lastKey2.
   */
  private static void refreshSelection()
  {
    if (overlay != null)
    {
      int i = overlay.getAlpha();
      if (lastKey2 != i)
      {
        // Kinds 0 and 5 hold the selection-driven elements. removeActive ignores -128, so empty
        // slots are harmless here.
        removeActive(activeSlots[0]);
        removeActive(activeSlots[5]);
        if (i != -128)
        {
          lastKey2 = i;
          addActive(i);
        }
        else
        {
          lastKey2 = -128;
          resetSelection();
        }
        markDirty(true);
      }
    }
  }

  public static final void resetSelection()
  {
    // In demo mode the active set is left untouched. Otherwise it is rebuilt only when some
    // element's condition disagrees with its current state.
    if (!isDemoMode)
    {
      if (!hasPendingChanges())
        return;
      clearActive();
      refreshFlags();
      markDirty(true);
    }
  }

  private static final void enterScreen()
  {
    isTimerRunning = false;
    isDemoModeFlag = false;
    isFrozen = false;
    runAction(Main.readField(0, animFrame, 0) >> 16 & 0xFF);
    int i;
    // The low byte of field 2 selects an extra mode: 1 creates a text pager, and 2 clamps the
    // stored counter below the limit.
    if ((i = Main.readField(0, animFrame, 2) & 0xFF) == 1)
    {
      overlay = createPager();
    }
    else if (i == 2)
    {
      holdCount = getLimit();
      holdValue = getCounter();
      if (holdValue >= holdCount)
      {
        // For example, limit 5 with counter 7 stores 4. With limit 0 the counter becomes -1.
        holdValue = holdCount - 1;
        setCounter(holdValue);
      }
    }
    refreshFlags();
    updateDeadline();
  }

  private static final void exitScreen()
  {
    int i = Main.readField(0, animFrame, 0);
    if (!isTimerRunning)
    {
      runAction(i >>> 24);
      isTimerRunning = true;
    }
    // The top-byte action is forced first if the screen never reached it, so it still runs once
    // per visit.
    runAction(i >> 8 & 0xFF);
    if (overlay != null)
      overlay.clearText();
    overlay = null;
    holdCount = 0;
    holdValue = 0;
    clearActive();
    resetPointer();
  }

  /**
   * Entries in table 4 key on the screen in the low 16 bits and the element in the high 16 bits.
   * Lookup is linear, and the first match wins.
   */
  private static final int findSlot(int key)
  {
    int i = animFrame | key << 16;
    int count = countEntries(4);
    for (int j = 0; j < count; j++)
      if (Main.readField(4, j, 0) == i)
        return j;
    return -1;
  }

  private static final int getSlotValue(int key)
  {
    int slot;
    // Missing entries read as 0 and are then tested by checkCondition like any other value.
    if ((slot = findSlot(key)) == -1)
      return 0;
    return Main.readField(4, slot, 1);
  }

  /**
   * Screen 0 and every screen set to 0L have no elements. For example, 6L gives elements 1 and 2,
   * and 136L gives elements 3 and 7.
   */
  public static final void initLevels(GameEngine gameEngine)
  {
    clearActive();
    levelMasks[1] = 0L;
    levelMasks[2] = 1649267441664L;
    levelMasks[3] = 387084091521L;
    levelMasks[4] = 140662014088L;
    levelMasks[5] = 6L;
    levelMasks[6] = 0L;
    levelMasks[7] = 4128904L;
    levelMasks[8] = 8L;
    levelMasks[9] = 130023560L;
    levelMasks[10] = 16L;
    levelMasks[11] = 136L;
    levelMasks[12] = 16L;
    levelMasks[13] = 8288L;
    levelMasks[14] = 0L;
    levelMasks[15] = 0L;
    levelMasks[16] = 2048L;
    levelMasks[17] = 784L;
    levelMasks[18] = 16L;
    levelMasks[19] = 402653320L;
    levelMasks[20] = 6L;
    levelMasks[21] = 1536L;
    levelMasks[22] = 0L;
    levelMasks[23] = 2048L;
    levelMasks[24] = 16L;
    levelMasks[25] = 17314087040L;
    levelMasks[26] = 16L;
    levelMasks[27] = 16L;
    levelMasks[28] = 8L;
    levelMasks[29] = 6L;
    levelMasks[30] = 0L;
    levelMasks[31] = 0L;
    levelMasks[32] = 0L;
    levelMasks[33] = 6L;
    levelMasks[34] = 0L;
    levelMasks[35] = 0L;
    levelMasks[36] = 2048L;
    levelMasks[37] = 768L;
    levelMasks[38] = 136L;
    levelMasks[39] = 136L;
    levelMasks[40] = 8L;
    levelMasks[41] = 8L;
    levelMasks[42] = 8L;
    levelMasks[43] = 136L;
    levelMasks[44] = 136L;
    levelMasks[45] = 8L;
    levelMasks[46] = 8L;
    levelMasks[47] = 16L;
    levelMasks[48] = 16L;
    levelMasks[49] = 24L;
    levelMasks[50] = 8L;
    levelMasks[51] = 136L;
    levelMasks[52] = 16L;
    levelMasks[53] = 0L;
    levelMasks[54] = 2048L;
    levelMasks[55] = 768L;
    levelMasks[56] = 136L;
    levelMasks[57] = 16384L;
    levelMasks[58] = 16384L;
    levelMasks[59] = 0L;
    levelMasks[60] = 0L;
    levelMasks[61] = 0L;
    levelMasks[62] = 0L;
    levelMasks[63] = 4608L;
    levelMasks[64] = 6L;
    // Masks must be filled before changeState, because entering a screen reads them through
    // refreshFlags.
    changeState(1, false);
  }

  private static final void refreshFlags()
  {
    int i = 0;
    // The loop ends when the remaining bits are zero. Because >>= is arithmetic, bit 63 must stay
    // clear or the mask never reaches zero.
    for (long l = levelMasks[animFrame]; l != 0L; l >>= 1)
    {
      if ((l % 2L != 0L) && (Main.checkCondition(getSlotValue(i) & 0xFF)))
        addActive(i);
      i++;
    }
    int j;
    // A positive count is capped at one below the number of pending elements. With 3 pending it
    // becomes at most 2, and with none it becomes -1.
    if (((j = gridCounts[animFrame]) > 0) && (j > firstVisibleRow - 1))
      gridCounts[animFrame] = (firstVisibleRow - 1);
    // Resetting lastKey2 forces refreshSelection to reapply the overlay's selection on top of the
    // rebuilt set.
    lastKey2 = -128;
    refreshSelection();
  }

  /**
   * Field 0 of table 1 is the element's kind. Kind 2 is appended to a list of up to 16 entries.
   * Any other kind, which must be 0 to 5, owns one slot, where a newer element replaces the old
   * one.
   */
  public static final void addActive(int element)
  {
    int i;
    if ((i = Main.readField(1, element, 0)) == 2)
    {
      pendingSlots[(firstVisibleRow++)] = element;
      return;
    }
    activeSlots[i] = element;
  }

  public static final void removeActive(int element)
  {
    // -128 marks an empty slot, so it is accepted and ignored.
    if (element == -128)
      return;
    int i;
    if ((i = Main.readField(1, element, 0)) == 2)
    {
      for (int j = 0; j < firstVisibleRow; j++)
        if (pendingSlots[j] == element)
        {
          // Shifts the tail left over the removed entry. Only the first match goes, and the last
          // array cell keeps a stale copy beyond firstVisibleRow.
          System.arraycopy(pendingSlots, j + 1, pendingSlots, j, pendingSlots.length - (j + 1));
          firstVisibleRow -= 1;
          return;
        }
    }
    else
    {
      activeSlots[i] = -128;
    }
  }

  private static final boolean hasPendingChanges()
  {
    int i = 0;
    for (long l = levelMasks[animFrame]; l != 0L; l >>= 1)
    {
      if (l % 2L != 0L)
      {
        if (Main.checkCondition(getSlotValue(i) & 0xFF)) {
          if (!isActive(i))
            return true;
        }
        else if (isActive(i))
          return true;
      }
      i++;
    }
    return false;
  }

  private static final boolean isActive(int element)
  {
    int i;
    if ((i = Main.readField(1, element, 0)) == 2)
    {
      int j = 0;
      for (int k = 0; k < firstVisibleRow; k++)
        if (pendingSlots[k] == element)
        {
          j = 1;
          break;
        }
      if (j != 0)
        return false;
      return true;
    }
    if (activeSlots[i] == element)
      return true;
    return false;
  }

  private static final void updateDeadline()
  {
    // The clock is flushed before baseTime is read so the timeout counts from entry.
    clock.flush();
    baseTime = getClockTime();
    if (Main.checkCondition(getSlotValue(41) & 0xFF))
    {
      int i;
      // The high 16 bits of field 1 give the timeout length. Zero means no timeout, so deadline
      // becomes Integer.MAX_VALUE. If element 41's condition fails, deadline keeps its previous
      // value.
      if ((i = Main.readField(0, animFrame, 1) >>> 16) > 0)
      {
        deadline = (baseTime + i);
        return;
      }
      deadline = 2147483647;
    }
  }

  private static final void clearActive()
  {
    firstVisibleRow = 0;
    // -128 marks an empty slot
    for (int i = 0; i < activeSlots.length; i++)
      activeSlots[i] = -128;
  }

  public static final boolean applyKeyAction(int key)
  {
    // Only screens 3, 4, 7, 9, 19 and 25 adjust the value. The method returns true only when the
    // stored value actually changed.
    if (getKeyCount() == 0)
      return false;
    int j;
    int i = j = getStateValue();
    switch (animFrame)
    {
    case 3:
    case 4:
    case 7:
    case 9:
    case 19:
    case 25:
      i = adjustStateValue(getStateValue(), getKeyCount(), true);
      break;
    default:
      break;
    }
    if (i != j)
    {
      setStateValue(i);
      return true;
    }
    return false;
  }

  public static final void updateViewport()
  {
    int i;
    // counter is the number of whole tiles, and the leftover is split on both sides. For example,
    // width 240 with tile 32 gives 7 tiles and an offset of 8.
    counter = (i = LayoutConstants.areaWidth / LayoutConstants.tileWidth);
    cursorX2 = (LayoutConstants.areaWidth - i * LayoutConstants.tileWidth) / 2;
    if (ScreenConfig.debugMode)
    {
      cursorY = LayoutConstants.altViewX;
      lastMoveTick = LayoutConstants.altViewY;
      viewWidth = LayoutConstants.altViewWidth;
      viewHeight = LayoutConstants.altViewHeight;
      screenInfo = LayoutConstants.altViewBounds;
    }
    else if (ScreenConfig.soundEnabled)
    {
      cursorY = LayoutConstants.viewX;
      lastMoveTick = LayoutConstants.viewY;
      viewWidth = LayoutConstants.viewWidth;
      viewHeight = min(LayoutConstants.viewHeight, unitsToPixels(14080));
      // x, y, width and height packed into one long
      screenInfo = ((long) cursorY << 48 | (long) lastMoveTick << 32 | viewWidth << 16 | viewHeight);
    }
    else
    {
      cursorY = LayoutConstants.viewX;
      lastMoveTick = LayoutConstants.viewY;
      viewWidth = LayoutConstants.viewWidth;
      viewHeight = LayoutConstants.viewHeight;
      screenInfo = LayoutConstants.viewBounds;
    }
    createBackBuffer(unitsToPixels(14080), unitsToPixels(14080));
  }

  public static final void createBackBuffer(int width, int height)
  {
    // Dropping the old image first lets it be collected before the new allocation needs the
    // memory.
    screenGraphics = null;
    backgroundImage = null;
    backgroundImage = Image.createImage(width, height);
    screenGraphics = backgroundImage.getGraphics();
  }

  public final void refreshViewport()
  {
    updateViewport();
  }

  public static final int scaleToUnits(int value)
  {
    // Scale factor 85/64, about 1.33. For example, multiplyScaled(64, 85) gives 85, and
    // divideScaled(85, 85) gives 64.
    return divideScaled(toFixed(value), 85);
  }

  public static final int unitsToPixels(int value)
  {
    return fromFixed(multiplyScaled(value, 85));
  }

  public static final int multiplyScaled(int value, int scale)
  {
    // value * 85 overflows int once value exceeds about 25 million.
    return value * scale >> 6;
  }

  public static final int divideScaled(int value, int scale)
  {
    return (value << 6) / scale;
  }

  public static final void setPendingText(String text, boolean gameOver)
  {
    leftLabel = text;
    isGameOver = gameOver;
  }

  public static final boolean consumePendingText()
  {
    // The queued text is handed over once. Key 50 is queued for game over and key 49 otherwise.
    if (leftLabel != null)
    {
      currentText = leftLabel;
      leftLabel = null;
      if (isGameOver)
        setQueuedKey(50);
      else
        setQueuedKey(49);
      return true;
    }
    return false;
  }

  public final String getCurrentText()
  {
    return currentText;
  }

  public final String getCurrentTextValue()
  {
    return currentText;
  }

  public static final boolean isSlotActive(int index)
  {
    return flagPair[index];
  }

  public static final int getSlotA(int index)
  {
    return laneTargets[index];
  }

  public static final byte getSlotByteA(int index)
  {
    return laneFlags[index];
  }

  public static final byte getSlotByteB(int index)
  {
    return saveBuffer[index];
  }

  public static final byte getSlotByteC(int index)
  {
    return loadBuffer[index];
  }

  public static final int getSlotB(int index)
  {
    return laneStates[index];
  }

  public static final int getSlotC(int index)
  {
    return attackerTypes[index];
  }

  public static final int getSlotD(int index)
  {
    return attackerX[index];
  }

  public static final int getSlotE(int index)
  {
    return attackerY[index];
  }

  public static final int getSlotF(int index)
  {
    return attackerHp[index];
  }

  public static final int getSlotG(int index)
  {
    return slotA[index];
  }

  public static final int getSlotH(int index)
  {
    return slotB[index];
  }

  public static final int getSlotI(int index)
  {
    return slotC[index];
  }

  public static final int getSlotJ(int index)
  {
    return slotD[index];
  }

  public static final boolean isSlotFlagA(int index)
  {
    return slotFlagA[index];
  }

  public static final boolean isSlotFlagB(int index)
  {
    return flags2[index];
  }

  public static final int getSlotLimitA(int index)
  {
    return slotLimitA[index];
  }

  public static final int getSlotLimitB(int index)
  {
    return slotLimitB[index];
  }

  public static final int getSlotLimitC(int index)
  {
    return slotLimitC[index];
  }

  public static final int getSlotLimitD(int index)
  {
    return slotLimitD[index];
  }

  public static final int getSlotTable(int row, int column)
  {
    return slotTable[row][column];
  }

  public static final void setSlotActive(int index, boolean value)
  {
    flagPair[index] = value;
  }

  public static final void setSlotValue(int index, int value)
  {
    laneTargets[index] = value;
  }

  public static final void setSlotByteA(int index, int value)
  {
    laneFlags[index] = ((byte)value);
  }

  public static final void setSlotByteB(int index, int value)
  {
    saveBuffer[index] = ((byte)value);
  }

  public static final void setSlotByteC(int index, int value)
  {
    loadBuffer[index] = ((byte)value);
  }

  public static final void setSlotValueB(int index, int value)
  {
    laneStates[index] = value;
  }

  public static final void setSlotValueC(int index, int value)
  {
    attackerTypes[index] = value;
  }

  public static final void setSlotValueD(int index, int value)
  {
    attackerX[index] = value;
  }

  public static final void setSlotValueE(int index, int value)
  {
    attackerY[index] = value;
  }

  public static final void setSlotValueF(int index, int value)
  {
    attackerHp[index] = value;
  }

  public static final void setSlotValueG(int index, int value)
  {
    slotA[index] = value;
  }

  public static final void setSlotValueH(int index, int value)
  {
    slotB[index] = value;
  }

  public static final void setSlotValueI(int index, int value)
  {
    slotC[index] = value;
  }

  public static final void setSlotValueJ(int index, int value)
  {
    slotD[index] = value;
  }

  public static final void setSlotFlagA(int index, boolean value)
  {
    slotFlagA[index] = value;
  }

  public static final void setSlotFlagB(int index, boolean value)
  {
    flags2[index] = value;
  }

  public static final void setSlotFlagC(int index, boolean value)
  {
    slotFlagC[index] = value;
  }

  public static final void setSlotLimitA(int index, int value)
  {
    slotLimitA[index] = value;
  }

  public static final void setSlotLimitB(int index, int value)
  {
    slotLimitB[index] = value;
  }

  public static final void setSlotLimitC(int index, int value)
  {
    slotLimitC[index] = value;
  }

  public static final void setSlotLimitD(int index, int value)
  {
    slotLimitD[index] = value;
  }

  public static final void setSlotTable(int row, int column, int value)
  {
    slotTable[row][column] = value;
  }

  public static final void addSlotTable(int row, int column, int delta)
  {
    // Additions are ignored at campaign stage 3 once the elapsed time's magnitude passes 180000.
    if ((abs(getElapsedTime()) > 180000) && (campaignStage == 3))
      return;
    slotTable[row][column] += delta;
  }

  public final boolean isSelectHeld()
  {
    return isActiveBit(activeSlot);
  }

  public final boolean isFireHeld()
  {
    return isPressedBit(gameMode);
  }

  public final boolean hasActiveMask()
  {
    if (activeMask != 0)
      return true;
    return false;
  }

  public final void resetCounters()
  {
    baseX = 0;
    counterB = 0;
  }

  public final void saveIndex()
  {
    frameCounter2 = defaultIndex;
  }

  public final void restoreIndex()
  {
    defaultIndex = frameCounter2;
  }

  public static final boolean isActiveBit(int bit)
  {
    if ((1 << bit & activeMask) != 0)
      return true;
    return false;
  }

  public static final boolean isPressedBit(int bit)
  {
    if ((1 << bit & bannerState) != 0)
      return true;
    return false;
  }

  public static final boolean isUsedBit(int bit)
  {
    if ((1 << bit & bannerCount) != 0)
      return true;
    return false;
  }

  public static final int getCycleValue(boolean second)
  {
    if (second)
      return counterB;
    return baseX;
  }

  public final void resetGameState()
  {
    resetSession();
  }

  // Both counters cycle through 0..5.
  public static final void advanceCounter(boolean second)
  {
    if (second)
    {
      counterB += 1;
      if (counterB == 6)
        counterB = 0;
    }
    else
    {
      baseX += 1;
      if (baseX == 6)
        baseX = 0;
    }
  }

  /**
   * One-shot claim: returns true only for the call that sets the bit. A bit that is already set
   * stays set and the call returns false.
   */
  public static final boolean claimUsedBit(int bit)
  {
    int i;
    if (((i = 1 << bit) & bannerCount) != 0)
      return false;
    bannerCount |= i;
    return true;
  }

  public static final boolean claimPressedBit(int bit)
  {
    int i;
    if (((i = 1 << bit) & bannerState) != 0)
      return false;
    bannerState |= i;
    return true;
  }

  public static final boolean claimActiveBit(int bit)
  {
    int i;
    if (((i = 1 << bit) & activeMask) != 0)
      return false;
    activeMask |= i;
    return true;
  }

  public static final void resetMasks()
  {
    // 63 sets bits 0 to 5, so every later claim on those bits fails until the session is reset.
    bannerState = 63;
    activeMask = 63;
    bannerCount = 63;
  }

  private static final void resetSession()
  {
    activeMask = 0;
    // 15 pre-claims bits 0 to 3 of bannerState, leaving only bits 4 and 5 claimable.
    bannerState = 15;
    baseX = 0;
    counterB = 0;
    for (int i = 0; i < 6; i++)
    {
      bestScores[i] = 0;
      bestLines[i] = 0;
    }
    bannerCount = 0;
    defaultIndex = defaultLimit;
  }

  static
  {
    slotFlags = new int[72];
    entryFlags = new byte[7];
    difficulty2 = 3;
    cacheReady = false;
    // 65 entries cover screen numbers 0 to 64.
    levelMasks = new long[65];
    gridCounts = new int[65];
    clock = new ActionFlags(null);
    animFrame = 0;
    // Six slots match kinds 0 to 5, and pendingSlots caps kind-2 elements at 16.
    activeSlots = new int[6];
    pendingSlots = new int[16];
    deadline = 2147483647;
    isDemoMode = false;
    // -128 means no current selection, and deadline starts at Integer.MAX_VALUE, meaning no
    // timeout.
    lastKey2 = -128;
    flagPair = new boolean[2];
    laneTargets = new int[2];
    laneFlags = new byte[2];
    saveBuffer = new byte[2];
    loadBuffer = new byte[2];
    laneStates = new int[2];
    attackerTypes = new int[2];
    attackerX = new int[2];
    attackerY = new int[2];
    attackerHp = new int[2];
    slotA = new int[2];
    slotB = new int[2];
    slotC = new int[2];
    slotD = new int[2];
    slotFlagA = new boolean[2];
    flags2 = new boolean[2];
    slotFlagC = new boolean[2];
    slotLimitA = new int[2];
    slotLimitB = new int[2];
    slotLimitC = new int[2];
    slotLimitD = new int[2];
    slotTable = new int[2][16];
    bestScores = new int[6];
    bestLines = new int[6];
    entityX = new int[20];
    counters2 = new int[20];
    entityActive = new boolean[20];
    entityType = new byte[20];
    entityCharges = new byte[20];
    entityKind = new byte[20];
    entityState = new byte[20];
    bufferA = new byte[maxUnits];
    cellTileType = new byte[maxUnits];
    mapBuffer = new byte[maxUnits];
    cellHeight = new short[maxUnits];
    cellAge = new int[maxUnits];
    bufferF = new byte[maxUnits];
    cellBits = new int[maxUnits];
    cellType = new byte[maxUnits];
    gridSlots = new byte[10][10][8];
    cellFlags = new byte[maxUnits];
    buildingType = new byte[8];
    itemCounts = new int[8];
    debrisVelY = new int[entryCount];
    cellX = new int[entryCount];
  }
}
