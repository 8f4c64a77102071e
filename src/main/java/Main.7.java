import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

    public static int screenWidth;
    public static int screenHeight;
    private static int[] slotFlags = new int[72];
    private static int sequenceCount;
    private static int currentSoundId = -1;
    public static int soundVolume = 3;
    private static int musicVolume = 3;
    public static int imageCount;
    private static int bannerX;
    private static int bannerY;
    private static int currentMode;
    private static boolean hasSound;
    public static int[] keyCodes;
    public int displayState;
    private static String currentTag;
    public static int menuIndex;
    public static int menuOffset;
    public static int menuCount;
    public static int selectedItem;
    public static volatile int threadState = 0;
    private static boolean hasMusic;
    private static int[] menuItems = new int[6];
    private static int[] keyMap = new int[16];
    private static boolean keysLocked;
    private static int[] scoreTable = new int[65];
    public static int viewWidth;
    public static int viewHeight;
    public static Graphics screenGraphics;
    private static String leftLabel;
    private static String currentText;
    public static int buyItem;
    private static int[] playerScores = new int[2];
    private static byte[] playerFlags = new byte[2];
    private static int[] playerLives = new int[2];
    public static int resetKeyState;
    public static int campaignStage;
    public static boolean menuVisible;
    public static int enabledFieldMask;
    public static int level;
    public static int stageIndex;
    public static int aiState;
    public static int activePlayerCount;
    public static boolean healthBarsShown;
    public static int cameraX;
    public static int cameraX2;
    public static int backX;
    public static int backY;
    /**
     * Current position X,Y of the entities.
     */
    public static int entityX[] = new int[20];
    public static int counters2[] = new int[20];
    /**
     * Active flags of the entities.
     */
    public static boolean entityActive[] = new boolean[20];
    public static byte entityType[] = new byte[20];
    /**
     * Movement direction of the entities.
     */
    public static int dirXCos[] = new int[20];
    public static int dirYSin[] = new int[20];
    public static byte colorCodes[] = new byte[20];
    public static byte descBytes[] = new byte[20];
    /**
     * Amount of cells in the entities.
     */
    public static byte entityCharges[] = new byte[20];
    /**
     * Target movement point of the entities.
     */
    public static int entityStartX[] = new int[20];
    public static int entityStartY[] = new int[20];
    public static byte entityKind[] = new byte[20];
    public static byte entityState[] = new byte[20];
    public static byte keyBuffer[] = new byte[20];

    public static final int maxUnits = ScreenConfig.defaultFontSize;
    public static byte bufferA[] = new byte[maxUnits];
    public static int cellLocked[] = new int[maxUnits];
    public static byte cellTileType[] = new byte[maxUnits];
    public static short cellHeight[] = new short[maxUnits];
    public static int cellDamage[] = new int[maxUnits];
    public static int cellAge[] = new int[maxUnits];
    public static byte bufferC[] = new byte[maxUnits];
    public static byte bufferD[] = new byte[maxUnits];
    public static byte tileBuffer[] = new byte[maxUnits];
    public static byte bufferF[] = new byte[maxUnits];
    public static int cellBits[] = new int[maxUnits];
    public static byte cellFlags[] = new byte[maxUnits];

    public static int[] debrisVelY = new int[Main.entryCount];
    public static int[] cellX = new int[Main.entryCount];
    public static int[] cellY = new int[Main.entryCount];
    public static int[] cellLinks = new int[Main.entryCount];

    public static int bonusCounter;
    public static int combo;


    public static int bossActive;
    public static int dropDelay;
    public static boolean debrisSpawned;
    public static boolean gameOver2;
    public static boolean fastMode;
    public static int fastUnitCount;
    public static int bombCount;
    public static int airUnitCount;
    public static int lastKillTime;
    public static boolean hasUnitChanged;
    public static boolean gameOver3;


    /**
     * Bit mask of the map edges that cells have left through.
     */
    public static int cursorX;
    public static int activeFieldMask;
    public static int ammo;
    public static boolean inMenu;
    public static boolean canAct;
    public static boolean isSuspended;
    public static boolean bonusEnabled;


    public static ActionFlags actionFlags = new ActionFlags(getClock());
    public static int elapsedTime = 0;
    /**
     * Frame counter, increased on every tick
     */
    public static int animPhase = 0;
    /**
     * Whether the game clock is running
     */
    public static boolean loadedFlag = false;

    public static int infoIndex = 0;

    public static int leftBound;
    public static int effectCountdown;

    public static int angle;
    public static int bestScore;
    public static int bestTime;


    /**
     * Merges two entities of the same kind, moving the cells of the second entity to the first
     */
    public static final void mergeCells(int targetCell, int sourceCell) {
        if (entityKind[targetCell] != entityKind[sourceCell]) {
            return;
        }

        // re-assign the free cells of the source entity:
        for (int cell = 0; cell < maxUnits; cell++) {
            // Cells whose cellLocked is not 0 stay with the source entity. Moved cells get tile -1
            // until moveEntity numbers them again.
            if (bufferA[cell] != sourceCell || cellLocked[cell] != 0) {
                continue;
            }

            bufferA[cell] = (byte) targetCell;
            tileBuffer[cell] = -1;
        }
        // Positions are averaged equally, whatever the cell counts of the two entities.
        entityX[targetCell] = (entityX[targetCell] + entityX[sourceCell]) / 2;
        counters2[targetCell] = (counters2[targetCell] + counters2[sourceCell]) / 2;
        entityCharges[targetCell] += entityCharges[sourceCell];
        entityCharges[sourceCell] = 0;
    }

    /**
     * Finds and returns one of the cell
     * pointing to the given entity.
     */
    public static final int findCellIndex(int entity) {
        // -1 means no entity and returns no cell.
        if (entity == -1) {
            return -1;
        }

        for (int cell = 0; cell < maxUnits; cell++) {
            if (bufferA[cell] != entity || cellLocked[cell] != 0) {
                continue;
            }

            return cell;
        }
        return -1;
    }

    /**
     * Returns one of the entity of specified type
     */
    public static final int findEntityOfKind(int kind) {
        for (int entity = 0; entity < 20; entity++) {
            // Entities without charges are skipped even when their kind matches.
            if ((entityKind[entity] == kind && entityCharges[entity] > 0)) {
                return entity;
            }
        }
        return -1;
    }

    /**
     * Arranges the cells of the given entity in rows along its movement direction (entity type 1 only).
     */
    public static final void layoutEntityCells(int entity) {
        for (int c = 0; c < maxUnits; c++) {
            if (bufferA[c] != entity || cellLocked[c] != 0) {
                continue;
            }

            if (entityType[entity] == 1) {
                // Worked example with 25 cells: descBytes is 3 and colorCodes/descBytes is 8. Tile
                // 7 is in group 2 and column 1, so x = 704*(4 - 8 + 1)/2 = -1056 and y = 704.
                // Groups are spaced 704 apart across the direction and centred on the entity, and
                // columns are spaced 704 apart behind it.
                int x = (704 * (2 * (tileBuffer[c] / descBytes[entity]) - colorCodes[entity] / descBytes[entity] + 1)) / 2;
                int y = 704 * (tileBuffer[c] % descBytes[entity]);
                moveCell(c, entityX[entity] + multiplyScaled(dirYSin[entity], x) - multiplyScaled(dirXCos[entity], y), counters2[entity] - multiplyScaled(dirXCos[entity], x) - multiplyScaled(dirYSin[entity], y));
                updateCellType(c, dirXCos[entity], dirYSin[entity]);
            }

        }
    }

    /**
     * Helper function to set the descriptor of the given cell depending on movement direction
     */
    public static final void updateCellType(int cell, int dirX, int dirY) {
        int ax = abs(dirX);
        int ay = abs(dirY);
        // nur wenn eine groeber ist die andere, eine eigene Richtung setzen
        if ((ax * 2 < ay)) {
            dirX = 0;
        }
        if ((ay * 2 < ax)) {
            dirY = 0;
        }
        int t;
        if ((t = directionFlags(dirX, dirY)) != 0) {
            cellTileType[cell] = (byte) t;
        }
    }

    public static final void clearCellFlags() {
        for (int i = 0; i < maxUnits; i++) {
            bufferD[i] = 0;
        }
    }

    /**
     * Set the cell's data to a free state.
     */
    public static final void resetCell(int cell) {
        // A cellLocked value of 0 marks a live cell. -2000 marks a free cell, and every loop skips
        // cells whose value is not 0.
        cellLocked[cell] = -2000;
        cellHeight[cell] = 0;
        cellDamage[cell] = 0;
        cellAge[cell] = 0;
        tileBuffer[cell] = -1;

        bufferF[cell] = 0;

        // Outside the map:
        cellX[cell] = -64;
        cellY[cell] = -64;
    }

    /**
     * Resets the cell with the given index to free state
     */
    public static final void releaseCell(int cell) {
        // In campaign stage 0, cells of player kinds (0 and 1) are never released.
        if (campaignStage == 0 && (entityKind[bufferA[cell]] < 2)) {
            return;
        }

        // record which map edges the cell left through
        if (cellY[cell] < 0) {
            // Edge bits: 1 is y below 0, 2 is x past 14080, 4 is y past 14080, 8 is x below 0.
            cursorX |= (1 << 0);
        }
        if (cellX[cell] > 14080) {
            cursorX |= (1 << 1);
        }
        if (cellY[cell] > 14080) {
            cursorX |= (1 << 2);
        }
        if (cellX[cell] < 0) {
            cursorX |= (1 << 3);
        }


        //reset cell state
        cellLocked[cell] = -2000;
        byte owner = bufferA[cell];
        entityCharges[owner]--;
        // Player kinds decrease their slot limit. Other cells decrease the counter that matches
        // their bufferF type: 6, 5, or anything else.
        if (entityKind[owner] < 2) {
            setSlotLimitD(entityKind[owner], getSlotLimitD(entityKind[owner]) - 1);
            return;
        }

        // one more free cell for the special entities
        if (bufferF[cell] == 6) {
            bombCount--;
            return;
        }
        if (bufferF[cell] == 5) {
            airUnitCount--;
            return;
        }
        fastUnitCount--;

    }

    /**
     * Returns the current x position that should be
     * used for drawing the specified position (given in map coordinates)
     */
    public static final int toScreenX(int i1) {
        return backX + toPixelOffset(multiplyScaled(i1, 85));


    }

    /**
     * Returns the current y position that should be
     * used for drawing the specified position (given in map coordinates)
     */
    public static final int toScreenY(int i1) {
        return backY + toPixelOffset(multiplyScaled(i1, 85));


    }

    public static final int scaleDelay(int count) {
        if (count <= 2) {
            return count;
        } else {
            // Values above 2 grow slightly slower than count: 3 gives 3, 102 gives 101, 201 gives
            // 200.
            return 2 + (count - 1) * 99 / 100;
        }
    }

    public static final int getElapsedTime() {
        return elapsedTime;
    }

    public static final int getTimerValue() {
        return actionFlags.value;
    }

    public static final void startGameTimer() {
        actionFlags.start();
        loadedFlag = true;
    }

    public static final void pauseGameTimer() {
        actionFlags.pause();
        loadedFlag = false;
    }

    public static final void resetGameTimer() {
        actionFlags.reset();
        elapsedTime = 0;
        loadedFlag = false;
    }

    public static final void tickGameTimer() {
        actionFlags.tick();
        if (loadedFlag) {
            if (lastKillTime != -1) {
                // clear the mark once the elapsed time passes it
                int wasBefore = lastKillTime > elapsedTime ? 1 : 0;
                elapsedTime += 60;
                if (((lastKillTime > elapsedTime ? 1 : 0) ^ wasBefore) != 0) {
                    lastKillTime = -1;
                }
            } else {
                elapsedTime += 60;
            }
        }

        animPhase++;
    }

    public static final void updateEntities() {
        if (!bonusEnabled) {
            return;
        }

        updateUnitsAI();
        expireTimedEntities();
        // Runs before updateRotations, which clamps target points against this frame's camera
        // position.
        updateCameraTarget();
        updateRotations();
        updateMoveTargets();
    }

    public static final void updateFrame() {
        if (!bonusEnabled) {
            return;
        }

        // Cleared first, so the later steps of the frame start from zero.
        clearCellFlags();

        updateDebrisEffects();

        updateDragScroll();
        scanNextObject();
        updateSwipe();

        updateZigzagFlags();

        moveUnits();
        updateUnits();
        drawBanner();

        updateAiState();


    }

    public static final void updateAiState() {
        if (inMenu) {
            return;
        }

        // Checks run in priority order: states 1 and 5 are kept, then a slot with exactly one unit
        // gives 4, then mode 3 gives 3, then mode 1 gives 6, then any other mode except 2 gives 2.
        if (aiState == 1 || aiState == 5) {
            return;
        }

        if (getSlotLimitD(0) == 0 && getSlotLimitD(1) == 0) {
            return;
        }

        if (getSlotLimitD(0) == 1 || getSlotLimitD(1) == 1) {
            aiState = 4;
            return;
        }

        if ((getSlotByteB(0) == 3 && getSlotLimitD(0) != 0) ||
                (getSlotByteB(1) == 3 && getSlotLimitD(1) != 0)) {
            aiState = 3;
            return;
        }

        if ((getSlotByteB(0) == 1 && getSlotLimitD(0) != 0) ||
                (getSlotByteB(1) == 1 && getSlotLimitD(1) != 0)) {
            aiState = 6;
            return;
        }

        if ((getSlotByteB(0) != 2 && getSlotLimitD(0) != 0) ||
                (getSlotByteB(1) != 2 && getSlotLimitD(1) != 0)) {
            aiState = 2;
        }
    }


    private static final void markLockedCells() {
        // Flag the entities of kind 2 and their free cells
        for (int entity = 0; entity < 20; entity++) {
            if (entityKind[entity] == 2) {
                keyBuffer[entity] = 3;
            }
        }
        for (int cell = 0; cell < maxUnits; cell++) {
            if ((cellLocked[cell] == 0) && (entityKind[bufferA[cell]] == 2)) {
                setCellFlag(cell, 32, true);
            }
        }
    }

    /**
     * Helper to check if the cell lies inside the map
     */
    private static final boolean isDebrisOnScreen(int cell) {
        return (cellX[cell] > 0) && (cellX[cell] < 14080)
                && (cellY[cell] > 0) && (cellY[cell] < 14080);
    }

    public static final int moveEntity(int entity, int x, int y, int radius) {
		/* Zielposition setzen */
        entityStartX[entity] = x;
        entityStartY[entity] = y;
        keyBuffer[entity] = 1;
        int count = 0;
        int moved = 0;

        byte kind = entityKind[entity];

        for (int cell = 0; cell < maxUnits; cell++) {
            int dx = cellX[cell] - x;
            int dy = cellY[cell] - y;
            // mark cells of affected kinds that lie within the radius
            if ((activeFieldMask & bitMask(entityKind[bufferA[cell]], kind)) != 0 && radius != -1) {
                if (isWithinRadius(dx, dy, radius) && isDebrisOnScreen(cell)) {
                    bufferC[cell] |= (1 << kind);
                    if (entityType[entity] != 1) {
                        // Only non-type-1 entities add to the returned count.
                        moved++;
                    }
                } else {
                    bufferC[cell] &= ~(1 << kind);
                }

            } // Zellen des Entity durchnummerieren
            else if (bufferA[cell] == entity && entityType[entity] == 1) {
                if (cellLocked[cell] == 0) {
                    // Live cells of the entity are numbered 0..count-1. sortEntityCells and the
                    // layout rely on this dense numbering, and byte storage keeps it valid only up
                    // to 127 cells.
                    tileBuffer[cell] = (byte) count++;
                } else {
                    tileBuffer[cell] = -1;
                }
            }
        }
        int deltaX = entityStartX[entity] - entityX[entity];
        int deltaY = entityStartY[entity] - counters2[entity];

        int len;
        // Small remaining distances leave the direction unchanged, so the entity does not spin
        // when it arrives at its target.
        if ((len = sqrt(multiplyScaled(deltaX, deltaX) + multiplyScaled(deltaY, deltaY))) > 32) { // only turn when the target is far enough away
            dirXCos[entity] = scaleComponent(deltaX, len);
            dirYSin[entity] = scaleComponent(deltaY, len);
        }
        if (entityType[entity] == 1) {
            colorCodes[entity] = (byte) count;
            // Sets the group size: 1..10 cells give 1, 11..20 give 2 and 25 give 3. A count of 0
            // also gives 1, because -1/10 truncates to 0, so the divisions in layoutEntityCells
            // never see zero.
            descBytes[entity] = (byte) (((count - 1) / 10) + 1);
        }
        if (entityType[entity] == 1) {
            sortEntityCells(entity);
        }
        return moved;
    }

    /**
     * Bubble-Sort die Zellen
     */
    private static final void sortEntityCells(int entity) {
        for (int c = 0; c < maxUnits; c++) {
            if (bufferA[c] != entity || cellLocked[c] != 0) {
                continue;
            }
            // cellFlags is scratch space here, indexed by tile position and holding a cell index.
            // It needs the numbering written by moveEntity just before this call.
            cellFlags[tileBuffer[c]] = (byte) c; // initialisiere das ordering-Feld
        }
		/*
		 *  sort all cells across the movement direction
		 */
        boolean sorted;
        do {
            sorted = true;
            // First pass sorts ascending by the cross-direction projection. This matches the
            // layout, where the group index (tile/descBytes) grows across the direction.
            for (int cell = 0; cell < colorCodes[entity] - 1; cell++) {
                // Referenzen auf zwei Objekte
                byte i = cellFlags[cell];
                byte j = cellFlags[cell + 1];
                // projection of the cell position across the direction vector
                int xi = multiplyScaled(cellX[i], dirYSin[entity]) - multiplyScaled(cellY[i], dirXCos[entity]);
                int xj = multiplyScaled(cellX[j], dirYSin[entity]) - multiplyScaled(cellY[j], dirXCos[entity]);
                // sortiere
                if (xi > xj) {
                    cellFlags[cell] = j;
                    cellFlags[cell + 1] = i;
                    sorted = false;
                }
            }
        } while (!sorted);
        // then sort each group of descBytes cells along the movement direction

        if (descBytes[entity] > 1) {
            // Second pass sorts each group of descBytes cells in descending order along the
            // direction. The leading cell gets column 0, which the layout places at the front.
            for (int row = 0; row < colorCodes[entity]; row += descBytes[entity]) {
                do {
                    sorted = true;
                    for (int cell = 0; cell < descBytes[entity] - 1 && row + cell < colorCodes[entity] - 1; cell++) {
                        // Referenzen auf zwei Objekte
                        byte i = cellFlags[row + cell];
                        byte j = cellFlags[row + cell + 1];
                        // projection of the cell position on the direction vector, sorted descending
                        int xi = multiplyScaled(cellX[i], dirXCos[entity]) + multiplyScaled(cellY[i], dirYSin[entity]);
                        int xj = multiplyScaled(cellX[j], dirXCos[entity]) + multiplyScaled(cellY[j], dirYSin[entity]);
                        // sortiere
                        if (xi < xj) {
                            cellFlags[row + cell] = j;
                            cellFlags[row + cell + 1] = i;
                            sorted = false;
                        }
                    }
                } while (!sorted);
            }
        }

		/* write the sorted order back into the tile indices */
        for (int c = 0; c < colorCodes[entity]; c++) {
            // Each cell gets the slot that matches its current position order, so cells move to
            // nearby targets instead of crossing each other.
            tileBuffer[cellFlags[c]] = (byte) c;
        }
    }

    /**
     * Schedules the next debris drop
     */
    public static final void updateSpawnTimer() {
        if (combo != 0) {
            // Next drop time is now + 8000 + bonusCounter, minus 6000 in fast mode, plus a random
            // share of combo - bonusCounter. A combo of 0 sets 0, which disables drops.
            dropDelay = getElapsedTime() + 8000;
            dropDelay += bonusCounter;

            if (fastMode) {
                dropDelay -= 6000;
            }
            if (combo != bonusCounter) {
                dropDelay += randomMod(combo - bonusCounter);
            }
        } else {
            dropDelay = 0;
        }
    }

    /**
     * Cycles the unit mode of the given slot
     */
    public static final void upgradeEntity(int entity) {
        if (isSuspended || !bonusEnabled || !canAct) {
            return;
        }

        if (getSlotByteA(entity) != 3) {
            // Cycles the mode 0, 1, 2, 0. Mode 3 is never changed here. The timestamp starts the
            // 700 ms wait in updateUnitsAI.
            setSlotByteA(entity, ((getSlotByteA(entity) + 1) % 3));
            setSlotValue(entity, getElapsedTime());
            gameOver3 = true;
        }

    }


    private static final void updateCameraTarget() {
        int sumX = 0;
        int sum = 0;
        int activeCards = 0;

        for (int entity = 0; entity < 20; entity++) {
            if (entityKind[entity] < 2 && entityCharges[entity] > 0) {
                sumX += entityX[entity];
                sum += counters2[entity];
                activeCards++;
            }
        }

        if (activeCards == 0) {
            //der Mittelpunkt der Karte hat Default x und y
            sumX = 7040;
            sum = 7040;
            activeCards = 1;
        }

        int marginX = scaleToUnits(viewWidth / 2);
        int marginY = scaleToUnits(viewHeight / 2);

        // Targets are held half a view away from the map border, so the camera never shows outside
        // 0..14080.
        int targetX = clamp(sumX / activeCards, marginX, 14080 - marginX);
        int targetY = clamp(sum / activeCards, marginY, 14080 - marginY);

		/* Verschieben der Kamera (X,Y) in Richtung mittlere-Position rechnen */

        if (cameraX == 0 || cameraX2 == 0) {
            cameraX = targetX;
            cameraX2 = targetY;
        } else {
            // Eases the camera a tenth of the way per frame: 5000 toward 6000 becomes 5100. A zero
            // coordinate counts as unset and snaps to the target.
            cameraX = (9 * cameraX + targetX) / 10;
            cameraX2 = (9 * cameraX2 + targetY) / 10;
        }

        // The background offset stays between 0 and viewWidth minus the map width, so the map edge
        // never moves inside the view.
        backX = clamp(viewWidth / 2 - unitsToPixels(cameraX), viewWidth - unitsToPixels(14080), 0);
        backY = clamp(viewHeight / 2 - unitsToPixels(cameraX2), viewHeight - unitsToPixels(14080), 0);
    }

    private static final void updateUnitsAI() {
        if (isSuspended) {
            return;
        }

        int currentTime = getElapsedTime();

        // Activate Unit
        if (isSoftKeyHeld(49) && getSlotLimitD(0) > 0) {
            // The slot-active latch makes a held key upgrade only once per press.
            if (!isSlotActive(0)) {
                upgradeEntity(0);
                setSlotActive(0, true);
            }
        } else {
            setSlotActive(0, false);
        }
        if (menuVisible) {
            if (isSoftKeyHeld(51) && getSlotLimitD(1) > 0) {
                if (!isSlotActive(1)) {
                    upgradeEntity(1);
                    setSlotActive(1, true);
                }
            } else {
                setSlotActive(1, false);
            }
        }
        for (int unit = 0; unit < 2; unit++) {
            if (getSlotByteB(unit) == 3 && getSlotI(unit) != -1) {
                // held for more than 15 seconds
                if (getSlotI(unit) < currentTime - 15000) {
                    if (getSlotLimitD(unit) > 3) {
                        // restore the previous mode
                        setSlotByteA(unit, getSlotByteC(unit));
                        setSlotByteB(unit, getSlotByteC(unit));
                        setSlotValue(unit, getSlotI(unit));
                        resetSelection();
                    }
                }
            }
            if (getSlotJ(unit) != 0 && getSlotJ(unit) < currentTime - 10000) {
                setSlotValueJ(unit, 0);
            }
        }

        // apply a changed slot mode to the player's entities
        for (int entity = 0; entity < 20; entity++) {
            // A new slot mode reaches the entities only 700 ms after it was set. The old type is
            // saved in byte C so it can be restored later.
            if (entityKind[entity] < 2 && getSlotLimitD(entityKind[entity]) > 0 && currentTime - getSlotA(entityKind[entity]) > 700 && entityType[entity] != getSlotByteA(entityKind[entity])) {
                setSlotByteC(entityKind[entity], entityType[entity]);
                entityType[entity] = getSlotByteA(entityKind[entity]);
                setSlotByteB(entityKind[entity], getSlotByteA(entityKind[entity]));
                moveEntity(entity, entityStartX[entity], entityStartY[entity], -1);
                resetSelection();
            }
        }
    }

    /**
     * Clears slot limits that are older than 1.5 seconds
     */
    private static final void expireTimedEntities() {
        for (int unit = 0; unit < activePlayerCount; unit++) {
            // Limit A expires 1500 ms after the timestamp in limit B.
            if (getSlotLimitA(unit) != 0 && getElapsedTime() - getSlotLimitB(unit) > 1500) {
                setSlotLimitA(unit, 0);
            }
        }
    }

    /**
     * Moves or rotates the target points from the pressed keys.
     */
    private static final void updateRotations() {
        if (isSuspended) {
            return;
        }

        if (healthBarsShown) {
            // move forward while the key is held, otherwise rotate
            if (isSoftKeyHeld(52)) {
                setSlotFlagB(0, true);
                setSlotValueB(0, getSlotB(0) + cos(getSlotD(0), 640));
                setSlotValueC(0, getSlotC(0) - sin(getSlotD(0), 640));
            } else {
                // Adding 360 before the modulo keeps the angle in 0..359 for steps above -360.
                setSlotValueD(0, (getSlotD(0) + (360 + getSlotE(0))) % 360);
            }
        } else {
            int direction;
            if ((direction = getFirstDirectionMask()) != 0) {
                setSlotValueB(0, getSlotB(0) + dirX(direction) * 640);
                setSlotValueC(0, getSlotC(0) + dirY(direction) * 640);
            }
        }
        if (menuVisible) {
            if (isSoftKeyHeld(54)) {
                setSlotFlagB(1, true);
                setSlotValueB(1, getSlotB(1) + cos(getSlotD(1), 640));
                setSlotValueC(1, getSlotC(1) - sin(getSlotD(1), 640));
            } else {
                setSlotValueD(1, (getSlotD(1) + (360 + getSlotE(1))) % 360);
            }
        }


        // keep the target points within the visible area
        for (int unit = 0; unit < activePlayerCount; unit++) {
            // Targets are held inside the visible area and within 1280..12800 of the map.
            setSlotValueB(unit, clamp(getSlotB(unit), max(cameraX - scaleToUnits(viewWidth / 2), 1280), min(cameraX + scaleToUnits(viewWidth / 2), 12800)));
            setSlotValueC(unit, clamp(getSlotC(unit), max(cameraX2 - scaleToUnits(viewHeight / 2), 1280), min(cameraX2 + scaleToUnits(viewHeight / 2), 12800)));
        }
    }


    /**
     * Helper, to check if dx,dy is within the given radius
     */
    private static final boolean isWithinRadius(int dx, int dy, int radius) {
        return multiplyScaled(dx, dx) + multiplyScaled(dy, dy) <= multiplyScaled(radius, radius);
    }

    private static final void deployUnit(int unit) {
        int elapsedTime = getElapsedTime();

        // Negating E reverses the rotation step, so each deploy flips the turning direction.
        setSlotValueE(unit, -getSlotE(unit));


        hasUnitChanged = true;

        setSlotValueF(unit, getTimerValue());

        int anchor = getSlotH(unit);
        setSlotValueG(unit, anchor);
        // The radius is the slot range plus 128.
        anchor += 128;

		/* send the player's entities to the slot target */
        int moved = 0;
        for (int entity = 0; entity < 20; entity++) {
            if (entityKind[entity] == unit) {
                // An entity in mode 2 returns to its saved mode. The timestamp is set 700 ms back
                // so updateUnitsAI applies the change on its next pass.
                if (entityType[entity] == 2) {
                    entityType[entity] = getSlotByteC(unit);
                    setSlotByteA(unit, getSlotByteC(unit));
                    setSlotValue(unit, elapsedTime - 700);
                }

                moved = moveEntity(entity, getSlotB(unit), getSlotC(unit), anchor);
            }
        }
        // reduce the range by the number of affected cells
        if (getSlotH(unit) > 960) {
            // Shrinks the range by 320 per affected cell, up to 3 cells. The count comes from the
            // last matching entity in the loop above. A range of 3520 with 2 cells drops to 2880.
            setSlotValueH(unit, getSlotH(unit) - 960 * min(moved, 3) / 3);
        }
        if (getSlotH(unit) < 960) // Untere Grenze
        {
            setSlotValueH(unit, 960);
        }
    }

    private static final void updateMoveTargets() {
        if (isSuspended) {
            return;
        }

        // Hole verlorene Reichweite zurueck
        for (int unit = 0; unit < activePlayerCount; unit++) {
            // The range recovers by 32 each frame until it reaches 3520.
            if (getSlotH(unit) < 3520) {
                setSlotValueH(unit, getSlotH(unit) + 32);
            }
        }

        // deploy when the key is released
        if (healthBarsShown) {
            // Flag B is set while moving forward, and releasing the key deploys once.
            if (!isSoftKeyHeld(52) && isSlotFlagB(0) && getSlotLimitD(0) > 0) {
                setSlotFlagB(0, false);
                deployUnit(0);
            }
        } else {
            if (isKeyPressed(8) && getSlotLimitD(0) > 0) {
                // Consuming the key makes a single press deploy only once.
                clearKey(8);
                deployUnit(0);
            }
        }

        if (menuVisible) {
            if (!isSoftKeyHeld(54) && isSlotFlagB(1) && getSlotLimitD(1) > 0) {
                setSlotFlagB(1, false);
                deployUnit(1);
            }
        }
    }


    /*
     *******************************************************************************
     * DEBRIS
     *******************************************************************************
     */


    /**
     * Spawn a new random Debris
     */
    public static final void spawnDebris() {
        markLockedCells();

        bossActive = getElapsedTime();
        debrisSpawned = false;
        updateSpawnTimer();

        for (int i = 0; i < 16; i++) {
            // Debris uses the 16 entries starting at maxUnits + 8 of the cellX, cellY, cellLinks
            // and debrisVelY arrays. entryCount must therefore be at least maxUnits + 24.
            int slot = i + maxUnits + 8;
            // hide all debris for now
            cellLinks[slot] = -64;
        }

        // Fast mode backdates the spawn by 6 s, so the first wave is skipped. Its heights were
        // already hidden at -64 above.
        if (fastMode) {
            bossActive -= 6000;
            return;
        }

        for (int i = 0; i < 16; i++) {
            int slot = i + maxUnits + 8;
            debrisVelY[slot] = (-768) - randomMod(768);
            // First-wave positions fall in the middle half of the map, 3520..10559.
            cellX[slot] = randomMod(7040) + 3520;
            cellY[slot] = randomMod(7040) + 3520;
            cellLinks[slot] = 14080 + 2 * randomMod(14080);
        }
    }

    /**
     * Controls the debris initialization and its move to falling down.
     */
    private static final void updateDebrisEffects() {
        int elapsedTime = getElapsedTime();

        // bossActive holds the spawn time, and 0 means idle. dropDelay 0 or still in the future
        // means nothing is due yet.
        if (bossActive == 0 && (dropDelay == 0 || dropDelay >= elapsedTime)) {
            return;
        }
        if (bossActive == 0) {
            spawnDebris();
        }

        // Timeline after a spawn: 0-2 s wait, 2-6 s first wave falls and leaves marks only, 6-8 s
        // second wave is placed and hits. After 8 s the cycle resets to idle.
        if (bossActive < elapsedTime - 8000) {
            bossActive = 0;
            return;
        }


        if (bossActive > elapsedTime - 2000) {
            return;
        }

        if (bossActive > elapsedTime - 6000) {
            for (int i = 0; i < 16; i++) {
                int slot = i + maxUnits + 8;
                // cellLinks is the height, and only positive heights are still falling. The speed
                // grows by 64 each frame: a start of -768 becomes -832, then -896.
                if (cellLinks[slot] > 0) {
                    debrisVelY[slot] -= 64;
                    cellLinks[slot] += debrisVelY[slot];
                    if (cellLinks[slot] <= 0) {
                        int sx = toScreenX(cellX[slot]);
                        int sy = toScreenY(cellY[slot]);
                        screenGraphics.setColor(0x000000);

                        drawDebrisMark(screenGraphics, sx, sy - 3, sy + 3);
                    }
                }
            }
            return;
        }

        if (gameOver2) {
            bossActive = 0;
            return;
        }

        // place the debris around the player's entities
        if (!debrisSpawned) {
            // The map centre counts as one extra member of the average, which also keeps the
            // divisor nonzero. With one entity at x 10000, avgX is (7040 + 10000) / 2 = 8520.
            int sumX = 7040;
            int sumY = 7040;
            int activeCount = 1;
            for (int entity = 0; entity < 20; entity++) {
                if (entityKind[entity] < 2 && entityCharges[entity] > 0) {
                    sumX += entityX[entity];
                    sumY += counters2[entity];
                    activeCount++;
                }
            }
            int avgX = sumX / activeCount;
            int avgY = sumY / activeCount;
            for (int i = 0; i < 16; i++) {
                int slot = i + maxUnits + 8;
                cellX[slot] = avgX + randomMod(8448) - 4224;
                cellY[slot] = avgY + randomMod(8448) - 4224;
                // Second-wave heights run from 14080 up to 14080 + 14079/3 = 18773, which is lower
                // than the first wave's 14080..42238.
                cellLinks[slot] = 14080 + randomMod(14080) / 3;
                debrisVelY[slot] = -768 - randomMod(768);
            }
            debrisSpawned = true;
            return;
        }

        for (int i = 0; i < 16; i++) {
            int slot = i + maxUnits + 8;
            if (cellLinks[slot] > 0) {
                debrisVelY[slot] -= 64;
                cellLinks[slot] += debrisVelY[slot];

                // impact
                if (cellLinks[slot] <= 0) {
                    // Only second-wave impacts affect objects, within 3200 of the landing point.
                    markNearbyObjects(cellX[slot], cellY[slot], 3200);
                    drawSprite(screenGraphics, 23, unitsToPixels(cellX[slot]), unitsToPixels(cellY[slot]));
                }
            }
        }
    }
}
