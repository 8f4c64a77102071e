import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * All game state is static and shared. Arrays of length 20 are per team and indexed by team.
 * Arrays of length maxUnits are per unit, and bufferA[unit] names the unit's team. cellX, cellY
 * and debrisVelY also hold the eight buildings at maxUnits + building. A cellLocked value of 0
 * marks a live unit.
 */
public class Main extends MIDlet implements PlayerListener, Runnable {
    private boolean initialized;
    private boolean running;
    public static int gameState;
    public static int menuIndex;
    public static int difficulty = 3;
    private static final int[] flags = new int[231];
    private static byte[][] dataBlocks;
    private static long lastTickTime;
    public static int score;
    private static Image[] images;
    public static int frameCount;
    private static int[] gridCounts = new int[65];
    private static int[] activeSlots = new int[6];
    private static boolean fireEnabled;
    private static boolean isGameOver;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean isPaused = false;
    public static int keyState;
    private static boolean levelComplete;
    private static int[] startPointX = new int[2];
    private static int[] startPointY = new int[2];
    private static int[] endPointX = new int[2];
    private static int[] endPointY = new int[2];
    public static int currentLevel;
    public static final int maxUnits = GameConfig.unitCount;
    /**
     * Indexed by bufferF[unit] as a per-type move cost and step cap, so bufferF must stay in 0..7.
     * Entry 4 (83) is also the team speed in moveUnits.
     */
    public static final int[] rewardValues = {128, 64, 70, 76, 83, 32, 64, 76};
    public static int bonusScore;
    public static int highScore;
    public static int[] entityX = new int[20];
    public static int[] counters2 = new int[20];
    public static boolean[] entityActive = new boolean[20];
    public static byte[] entityType = new byte[20];
    public static int[] dirXCos = new int[20];
    public static int[] dirYSin = new int[20];
    public static byte[] colorCodes = new byte[20];
    public static byte[] descBytes = new byte[20];
    public static byte[] entityCharges = new byte[20];
    public static int[] entityStartX = new int[20];
    public static int[] entityStartY = new int[20];
    public static byte[] entityKind = new byte[20];
    public static byte[] entityState = new byte[20];
    public static byte[] aiMode = new byte[20];
    public static byte[] attackPower = new byte[20];
    public static int[] heights = new int[20];
    public static byte[] bufferA = new byte[Main.maxUnits];
    public static int[] cellLocked = new int[Main.maxUnits];
    public static byte[] attackTarget = new byte[Main.maxUnits];
    public static int[] cellDamage = new int[Main.maxUnits];
    public static byte[] bufferC = new byte[Main.maxUnits];
    public static byte[] bufferE = new byte[Main.maxUnits];
    public static byte[] bufferF = new byte[Main.maxUnits];
    public static byte[] bufferG = new byte[Main.maxUnits];
    public static byte[][][] gridSlots = new byte[10][10][8];
    public static byte[] buildingType = new byte[8];
    public static int[] buildingRange = new int[8];
    public static int[] debrisVelY = new int[Main.cellCount];
    public static int[] cellX = new int[Main.cellCount];
    public static int[] cellY = new int[Main.cellCount];
    public static int waveNumber;
    public static int fastUnitCount;
    public static int activeFieldMask;
    public static int coins;
    public static int ammo;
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
    public static ActionFlags actionFlags = new ActionFlags(getClock());
    public static int animPhase = 0;
    private static int effectX;
    private static int effectY2;
    private static int moveStepX;
    private static int moveStepY;
    /**
     * effectX, effectY2 (the current unit's position), moveStepX, moveStepY and moveCost are
     * scratch values shared by the per-unit steps. A compute*Move call overwrites the step, and
     * the push, avoid and collision steps add to it, so they must run after it and before the next
     * unit starts.
     */
    private static int moveCost;
    private static boolean needsRedraw;

    private static final void updateDragScroll() {
        if (dragOriginX != -1) {
            // The sweep point moves 320 up per call before testing, and the sweep ends once it
            // passes y 0. A unit inside the 448 by 1088 box is hit again on every call it stays
            // there, and cellDamage is restamped each time.
            dragOriginY -= 320;
            for (int unit = 0; unit < maxUnits; unit++) {
                if (cellLocked[unit] == 0 && bufferF[unit] != 0) {
                    int dx = cellX[unit] - dragOriginX;
                    int dy = cellY[unit] - dragOriginY;
                    if (abs(dx) < 448 && abs(dy) < 1088) {
                        drawSparks(unit, cellX[unit], cellY[unit], 0, 896);
                        cellDamage[unit] = getElapsedTime();
                    }
                }
            }
            if (dragOriginY < 0) {
                dragOriginX = -1;
            }
        }
    }

    // Removes at most one flagged object per call, resuming the scan where it stopped.
    private static final void scanNextObject() {
        // coins is the scan cursor, and -1 means no scan is pending. The cursor is advanced past a
        // removed unit before returning, so the next call does not test it again. ammo is passed
        // as the killer.
        if (coins != -1) {
            int removed = 0;
            do {
                if (removed >= 1) {
                    return;
                }
                if (cellLocked[coins] == 0 && testCellFlag(coins, 256)) {
                    killUnit(ammo, coins);
                    removed++;
                }
            } while (++coins != maxUnits);
            coins = -1;
        }
    }

    private static final void updateSwipe() {
        if (hasTarget != 0) {
            int age;
            // hasTarget holds the swipe's start time, and 0 means none. The swipe point moves only
            // for the first 1200, then holds until 8000, when a new swipe may start.
            if ((age = getElapsedTime() - hasTarget) > 8000) {
                hasTarget = 0;
                return;
            }
            if (age > 1200) {
                return;
            }
            shakeAmount += bonusTimer;
            comboTimer += effectY;
        }
    }

    private static final void markNearbyObjects(int centerX, int centerY, int radius) {
        for (int unit = 0; unit < maxUnits; unit++) {
            // A unit in range is passed to attackFromTower only when randomMod(5) returns 0, so
            // not every unit is hit on a given call.
            if (cellLocked[unit] == 0 && isWithinRadius(cellX[unit] - centerX, cellY[unit] - centerY, radius) && randomMod(5) == 0) {
                attackFromTower(unit);
            }
        }
    }

    private static final void updateZigzagFlags() {
        // phase changes every 35 ticks and cycles through 0..19. At phase 0, or with two or fewer
        // fast units, every team is active. Otherwise alternating teams are active, and the parity
        // flips each step. Example: at phase 3, teams 1, 3, 5 and so on are active.
        int phase = animPhase / 35 % 20;
        for (int unit = 0; unit < 20; unit++) {
            entityActive[unit] = phase == 0 || (phase + unit) % 2 == 0 || fastUnitCount <= 2;
        }
    }

    private static final void moveUnits() {
        int elapsed = getElapsedTime();
        int orbitRadius = 80 + sin(elapsed / 120, 10);
        int orbitAngle = sin(elapsed / 150, 160);
        for (int unit = 0; unit < 20; unit++) {
            if (entityCharges[unit] != 0) {
                int extra = 0;
                // Teams of type 2 never move here.
                if (entityType[unit] != 2) {
                    int dx;
                    int dy;
                    int speed;
                    if (entityType[unit] == 1) {
                        dx = entityStartX[unit] - entityX[unit];
                        dy = entityStartY[unit] - counters2[unit];
                        speed = 64;
                    } else if (entityKind[unit] >= 2 && aiMode[unit] != 1) {
                        if (aiMode[unit] == 3) {
                            // dx and dy point from the map centre to the team, so aiMode 3 moves
                            // outward at twice the base speed.
                            dx = entityX[unit] - 7040;
                            dy = counters2[unit] - 7040;
                            speed = rewardValues[4] * 2;
                        } else if (aiMode[unit] == 2) {
                            dx = entityX[entityState[unit]] - entityX[unit];
                            dy = counters2[entityState[unit]] - counters2[unit];
                            speed = rewardValues[4];
                        } else {
                            if (!entityActive[unit]) {
                                // circle around the point halfway between the leader and the map centre
                                dx = (entityX[entityState[unit]] + 7040) / 2 + radiusFactor(cos(orbitAngle + 360 * unit / 19, orbitRadius)) - entityX[unit];
                                dy = (counters2[entityState[unit]] + 7040) / 2 + radiusFactor(sin(orbitAngle + 360 * unit / 19, orbitRadius)) - counters2[unit];
                            } else {
                                dx = entityX[entityState[unit]] - entityX[unit];
                                dy = counters2[entityState[unit]] - counters2[unit];
                            }
                            speed = rewardValues[4];
                        }
                    } else {
                        dx = entityStartX[unit] - entityX[unit];
                        dy = entityStartY[unit] - counters2[unit];
                        if (entityKind[unit] < 2) {
                            speed = 320;
                        } else {
                            speed = rewardValues[4];
                        }
                    }
                    for (int building = 0; building < 8; building++) {
                        // Building types 0 and 2 do not repel here, although handleEnemyCollisions
                        // still pushes against type 2.
                        if (buildingType[building] != 0 && buildingType[building] != 2) {
                            int offsetX = entityX[unit] - cellX[maxUnits + building];
                            int offsetY = (counters2[unit] - cellY[maxUnits + building]) * 3 / 2;
                            int radius = 896 + buildingRange[building];
                            if (isWithinRadius(offsetX, offsetY, radius)) {
                                int distSq = multiplyScaled(offsetX, offsetX) + multiplyScaled(offsetY, offsetY);
                                int push = divideScaled(multiplyScaled(radius, radius) - distSq, radius * 32);
                                int dist = isqrt(distSq);
                                int normalX = offsetX / dist;
                                int normalY = offsetY / dist;
                                dx += normalX * push;
                                dy += normalY * push;
                            }
                        }
                    }
                    // entityCharges is non-zero here because of the check above, so the division
                    // cannot fail. Damping never drops below 16.
                    int damping = max(16, 64 - radiusFactor(attackPower[unit]) / (entityCharges[unit] * 2));
                    int step = multiplyScaled(multiplyScaled(speed, heights[unit]), damping);
                    // attackPower is cleared after use, so a hit slows the team for this tick
                    // only.
                    attackPower[unit] = 0;
                    int divisor = computeMoveStep(dx, dy, step);
                    entityX[unit] += divideScaled(dx, divisor);
                    counters2[unit] += divideScaled(dy, divisor);
                }
            }
        }
    }

    // Approximates the length of (dx, dy) and returns the divisor that limits a step to maxStep.
    private static final int computeMoveStep(int dx, int dy, int maxStep) {
        int absX = abs(dx);
        int absY = abs(dy);
        int distance;
        // The length is estimated as max(2/3 of |x|+|y|, the larger axis). Example: (300, 400)
        // gives 466 against a true 500, and (300, 0) gives 300. The fixed 64 is returned when no
        // limiting is needed.
        if ((distance = max((absX + absY) * 2 / 3, max(absX, absY))) > maxStep) {
            return divideScaled(distance, maxStep);
        }
        return 64;
    }

    private static final int computeDistanceCost(int dx, int dy) {
        int absX = abs(dx);
        int absY = abs(dy);
        // Same estimate as computeMoveStep. Example: (300, 400) gives 466.
        return max((absX + absY) * 2 / 3, max(absX, absY));
    }

    /**
     * Returns how far offset falls short of range, with offset's sign. Example: range 896 gives
     * 596 for 300, -596 for -300, and 0 for 1000 or 0.
     */
    private static final int computePushCost(int range, int offset) {
        if (offset > 0) {
            return max(0, range - offset);
        }
        if (offset < 0) {
            return min(0, -range - offset);
        }
        return 0;
    }

    public static final void releaseFollowers(int team, int remaining) {
        // Stops as soon as the team's count is at or below remaining. Locked members are skipped.
        if (entityCharges[team] <= remaining) {
            return;
        }
        for (int unit = 0; unit < maxUnits; unit++) {
            if (bufferA[unit] == team && cellLocked[unit] == 0) {
                killUnit(-1, unit);
                if (entityCharges[team] <= remaining) {
                    return;
                }
            }
        }
    }

    private static final void expireObject(int unit) {
        // The value -2000 marks a unit already expired, so it is moved off to (-64, -64) only
        // once.
        if (cellLocked[unit] < getTimerValue() - 1200 && cellLocked[unit] != -2000) {
            cellLocked[unit] = -2000;
            moveCell(unit, -64, -64);
        }
    }

    private static final void steerTowardPointer(int unit) {
        int radius = 0;
        // The ring is active only while flashRadius is below 90. Units between half the radius and
        // the full radius are moved away from the flash point by at most 256. Units in the inner
        // half are left alone.
        if (flashRadius < 90) {
            radius = radiusFactor(flashRadius);
        }
        int dx = flashX - cellX[unit];
        int dy = flashY - cellY[unit];
        if (isWithinRadius(dx, dy, radius) && !isWithinRadius(dx, dy, radius / 2)) {
            int divisor = computeMoveStep(dx, dy, 256);
            moveCell(unit, cellX[unit] - divideScaled(dx, divisor), cellY[unit] - divideScaled(dy, divisor));
        }
    }

    private static final void applyGravity(int unit) {
        // Position uses the old velocity before gravity adds 192, and the unit is clamped to the
        // floor at 14976. The kill is credited to bufferG, the team that last shoved it.
        cellY[unit] += debrisVelY[unit];
        debrisVelY[unit] += 192;
        if (cellY[unit] >= 14976) {
            cellY[unit] = 14976;
            killUnit(bufferG[unit], unit);
        }
    }

    private static final void computePathMove(int unit) {
        byte team = bufferA[unit];
        if (bufferE[unit] != -1) {
            // move up into the slot ahead when its holder is gone
            if (bufferE[unit] % descBytes[team] > 0) {
                for (int other = 0; other < maxUnits; other++) {
                    if (bufferA[other] == team && bufferE[other] == bufferE[unit] - 1) {
                        if (cellLocked[other] != 0) {
                            bufferE[unit]--;
                            bufferE[other]++;
                        }
                        break;
                    }
                }
            }
            moveCost = rewardValues[bufferF[unit]];
            if (entityKind[team] < 2) {
                moveCost *= 2;
            }
            // Slots fill columns of descBytes depth, centred sideways. Example: colorCodes 6 and
            // descBytes 2 give three columns at sides -704, 0 and 704, with depth 704 per row
            // behind the leader.
            int side = 704 * (bufferE[unit] / descBytes[team] * 2 - colorCodes[team] / descBytes[team] + 1) / 2;
            int depth = 704 * (bufferE[unit] % descBytes[team]);
            int targetX = entityX[team] + multiplyScaled(dirYSin[team], side) - multiplyScaled(dirXCos[team], depth);
            int targetY = counters2[team] - multiplyScaled(dirXCos[team], side) - multiplyScaled(dirYSin[team], depth);
            int dx = targetX - effectX;
            int dy = targetY - effectY2;
            int along;
            // If the slot lies behind along the facing, only the sideways part is kept and
            // quartered, so units do not back up.
            if ((along = multiplyScaled(dx, dirXCos[team]) + multiplyScaled(dy, dirYSin[team])) < 0) {
                dx = (dx - multiplyScaled(along, dirXCos[team])) / 4;
                dy = (dy - multiplyScaled(along, dirYSin[team])) / 4;
            }
            int divisor = computeMoveStep(dx / 5, dy / 5, moveCost / 2);
            moveStepX = divideScaled(dx / 5, divisor);
            moveStepY = divideScaled(dy / 5, divisor);
        }
    }

    private static final void computeGridMove(int unit) {
        byte team = bufferA[unit];
        if (bufferE[unit] != -1) {
            moveCost = rewardValues[bufferF[unit]] * 2;
            if (entityKind[team] < 2) {
                moveCost *= 2;
            }
            // Both axes are centred. Example: descBytes 3 gives offsets -896, 0 and 896.
            int side = 896 * (bufferE[unit] / descBytes[team] * 2 - descBytes[team] + 1) / 2;
            int depth = 896 * (bufferE[unit] % descBytes[team] * 2 - descBytes[team] + 1) / 2;
            int targetX = entityX[team] + multiplyScaled(dirYSin[team], side) - multiplyScaled(dirXCos[team], depth);
            int targetY = counters2[team] - multiplyScaled(dirXCos[team], side) - multiplyScaled(dirYSin[team], depth);
            int dx = targetX - effectX;
            int dy = targetY - effectY2;
            // The cap ignores the doubling applied to moveCost for kinds below 2.
            int divisor = computeMoveStep(dx / 5, dy / 5, rewardValues[bufferF[unit]] * 2);
            moveStepX = divideScaled(dx / 5, divisor);
            moveStepY = divideScaled(dy / 5, divisor);
        }
    }

    private static final void computeJitterMove(int unit) {
        byte team = bufferA[unit];
        // Each unit gets a fixed offset in -10..10 per axis. Example: unit 5 gets -9 and 5.
        int dx = entityX[team] - effectX + radiusFactor(unit * 17 % 21 - 10);
        int dy = counters2[team] - effectY2 + radiusFactor(unit * 3 % 21 - 10);
        int slowdown = entityType[team] == 3 ? 10 : 20;
        moveCost = entityType[team] == 3 ? 384 : rewardValues[bufferF[unit]];
        if (entityKind[team] < 2) {
            moveCost *= 2;
        }
        int divisor = computeMoveStep(dx / slowdown, dy / slowdown, moveCost);
        moveStepX = divideScaled(dx / slowdown, divisor);
        moveStepY = divideScaled(dy / slowdown, divisor);
    }

    private static final void computeSwipeMove(int unit) {
        byte team = bufferA[unit];
        byte leader = entityState[team];
        int dx = entityX[leader] - effectX;
        int dy = counters2[leader] - effectY2;
        moveCost = rewardValues[bufferF[unit]];
        if (entityKind[team] < 2) {
            moveCost *= 2;
        }
        int divisor = computeMoveStep(dx / 20, dy / 20, rewardValues[bufferF[unit]]);
        moveStepX = divideScaled(dx / 20, divisor);
        moveStepY = divideScaled(dy / 20, divisor);
        // This starts a swipe only when none is active and the leader is within 3840. The per-call
        // velocity is the offset to the leader plus or minus up to 640, divided by 30.
        if (hasTarget == 0 && isWithinRadius(dx, dy, 3840)) {
            hasTarget = getElapsedTime();
            shakeAmount = cellX[unit];
            comboTimer = cellY[unit];
            bonusTimer = (dx + randomMod(1280) - 640) / 30;
            effectY = (dy + randomMod(1280) - 640) / 30;
            setCellFlag(unit, 4, true);
            attackTarget[unit] = (byte) findCellIndex(leader);
        }
    }

    private static final void computeReturnMove(int unit) {
        byte target;
        int dx;
        int dy;
        if ((target = attackTarget[unit]) == -1) {
            // dx and dy point from the target, or from the map centre when attackTarget is -1, to
            // the unit.
            dx = effectX - 7040;
            dy = effectY2 - 7040;
        } else {
            dx = effectX - cellX[target];
            dy = effectY2 - cellY[target];
        }
        moveCost = rewardValues[bufferF[unit]] * 2;
        int divisor = computeMoveStep(dx, dy, rewardValues[bufferF[unit]] * 2);
        moveStepX = divideScaled(dx, divisor);
        moveStepY = divideScaled(dy, divisor);
    }

    private static final void updateTargetLock(int unit) {
        byte team = bufferA[unit];
        if (entityKind[team] < 2) {
            int dx = entityX[team] - effectX;
            int dy = counters2[team] - effectY2;
            int divisor = computeMoveStep(dx / 10, dy / 10, 64);
            moveStepX = divideScaled(dx / 10, divisor);
            moveStepY = divideScaled(dy / 10, divisor);
        }
        // A target that is no longer live is dropped.
        if (cellLocked[attackTarget[unit]] != 0) {
            attackTarget[unit] = -1;
        }
    }

    private static final void pushNearbyObjects(int unit) {
        int count = 0;
        byte team = bufferA[unit];
        int minColumn = max(0, toCellColumn(effectX - 1280));
        // The search window is ±1280 around the unit, clipped to grid cells 0..9.
        int maxColumn = min(9, toCellColumn(effectX + 1280));
        int minRow = max(0, toCellRow(effectY2 - 1280));
        int maxRow = min(9, toCellRow(effectY2 + 1280));
        for (int column = minColumn; column <= maxColumn; column++) {
            for (int row = minRow; row <= maxRow; row++) {
                for (int slot = 0; slot < 8; slot++) {
                    int other;
                    // The value 255 marks an empty slot.
                    if ((other = gridSlots[column][row][slot] & 0xff) != 255 && unit != other && cellLocked[other] == 0 && abs(cellX[other] - effectX) <= 1280
                            && abs(cellY[other] - effectY2) <= 1280) {
                        int dx = effectX - cellX[other];
                        int dy = effectY2 - cellY[other];
                        byte otherTeam;
                        if ((otherTeam = bufferA[other]) != team) {
                            int facing = multiplyScaled(dx, dirXCos[team]) + multiplyScaled(dy, dirYSin[team]);
                            if (isWithinRadius(dx, dy, 896)) {
                                // facing < 0 means the other unit lies ahead along the team's
                                // direction. It is shoved away and flagged 16, with the pushing
                                // team recorded in bufferG.
                                if (facing < 0) {
                                    moveCell(other, cellX[other] - radiusFactor(sign(dx)), cellY[other] - radiusFactor(sign(dy)));
                                    setCellFlag(other, 16, true);
                                    bufferG[other] = (byte) team;
                                }
                                // Within 672 the unit itself backs off one step from the enemy.
                                if (isWithinRadius(dx, dy, 672)) {
                                    moveStepX += radiusFactor(sign(dx)) / 1;
                                    moveStepY += radiusFactor(sign(dy)) / 1;
                                }
                            }
                            // An attack needs the enemy ahead and the pair of kinds enabled in
                            // activeFieldMask.
                            if (abs(dx) < 1280 && abs(dy) < 1280 && facing < 0 && (activeFieldMask & bitMask(entityKind[team], entityKind[otherTeam])) != 0) {
                                attackUnit(unit, other);
                            }
                        } else if (isWithinRadius(dx, dy, 448)) {
                            moveStepX += radiusFactor(sign(dx)) / 1;
                            moveStepY += radiusFactor(sign(dy)) / 1;
                        }
                    }
                }
            }
        }
    }

    private static final void requestRedraw(int unit) {
        needsRedraw = true;
    }

    private static final void attackNearbyObjects(int unit) {
        byte team = bufferA[unit];
        int minColumn = max(0, toCellColumn(effectX - 1280));
        int maxColumn = min(9, toCellColumn(effectX + 1280));
        int minRow = max(0, toCellRow(effectY2 - 1280));
        int maxRow = min(9, toCellRow(effectY2 + 1280));
        for (int column = minColumn; column <= maxColumn; column++) {
            for (int row = minRow; row <= maxRow; row++) {
                for (int slot = 0; slot < 8; slot++) {
                    int other;
                    if ((other = gridSlots[column][row][slot] & 0xff) != 255 && unit != other && cellLocked[other] == 0) {
                        int dx = effectX - cellX[other];
                        int dy = effectY2 - cellY[other];
                        if (abs(dx) <= 1280 && abs(dy) <= 1280) {
                            int hitRadius;
                            // A unit last shoved by the other unit's team has a reduced kill
                            // radius of 224.
                            if (testCellFlag(unit, 16) && bufferG[unit] == bufferA[other]) {
                                hitRadius = 224;
                            } else {
                                hitRadius = 672;
                            }
                            if (isWithinRadius(dx, dy, hitRadius)) {
                                // Every live unit within the hit radius is passed to killUnit,
                                // whatever its team.
                                killUnit(team, other);
                            }
                            // Touching a member of a type 3 team makes it this unit's target and
                            // records that team as the pusher.
                            if (entityType[bufferA[other]] == 3) {
                                setCellFlag(unit, 4, true);
                                attackTarget[unit] = (byte) other;
                                setCellFlag(unit, 16, true);
                                bufferG[unit] = bufferA[other];
                            }
                            needsRedraw = true;
                        }
                    }
                }
            }
        }
    }

    private static final void avoidNearbyObjects(int unit) {
        byte team = bufferA[unit];
        int count = 0;
        int minColumn = max(0, toCellColumn(effectX - 1280));
        int maxColumn = min(9, toCellColumn(effectX + 1280));
        int minRow = max(0, toCellRow(effectY2 - 1280));
        int maxRow = min(9, toCellRow(effectY2 + 1280));
        for (int column = minColumn; column <= maxColumn; column++) {
            for (int row = minRow; row <= maxRow; row++) {
                for (int slot = 0; slot < 8; slot++) {
                    int other;
                    if ((other = gridSlots[column][row][slot] & 0xff) != 255 && unit != other && cellLocked[other] == 0) {
                        byte otherTeam = bufferA[other];
                        int dx = effectX - cellX[other];
                        int dy = effectY2 - cellY[other];
                        if (team == otherTeam) {
                            // keep some spacing between units of the same team
                            if (isWithinRadius(dx, dy, 1120)) {
                                int distance = computeDistanceCost(dx, dy);
                                int gap = 1120 - distance;
                                if (distance > 0 && gap > 0) {
                                    // The push grows with the gap. Example: dx 560, dy 0 gives 560
                                    // * 560 / 560 / 4 = 140.
                                    moveStepX += dx * gap / distance / 4;
                                    moveStepY += dy * gap / distance / 4;
                                }
                            }
                        } else {
                            int absX = abs(dx);
                            int absY = abs(dy);
                            if (absX <= 1280 && absY <= 1280) {
                                if (attackTarget[unit] != other) {
                                    if (absX < 896 && absY < 896) {
                                        moveStepX += computePushCost(896, dx) / 4;
                                        moveStepY += computePushCost(896, dy) / 4;
                                    }
                                    // A target is taken only when none is held, bufferF is not 5,
                                    // the kinds are enabled, and either the team's kind is 2 or
                                    // more or the other unit's bufferC bit for this team is set.
                                    if (attackTarget[unit] == -1 && bufferF[unit] != 5 && (activeFieldMask & bitMask(entityKind[team], entityKind[otherTeam])) != 0
                                            && (entityKind[team] >= 2 || (bufferC[other] & 1 << team) != 0)) {
                                        attackTarget[unit] = (byte) other;
                                        needsRedraw = true;
                                    }
                                } else {
                                    needsRedraw = true;
                                    // shootIfReady gets the vector from this unit to its target.
                                    shootIfReady(unit, -dx, -dy);
                                    if (abs(dx) <= 1280 && abs(dy) <= 1280) {
                                        // At exactly 1280 on an axis the unit backs off instead of
                                        // attacking.
                                        if (abs(dx) < 1280 && abs(dy) < 1280) {
                                            attackUnit(unit, other);
                                        } else {
                                            moveStepX -= 2 * radiusFactor(sign(dx));
                                            moveStepY -= 2 * radiusFactor(sign(dy));
                                        }
                                    } else {
                                        attackTarget[unit] = -1;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static final void handleEnemyCollisions(int unit) {
        int count = 0;
        for (int building = 0; building < 8; building++) {
            if (buildingType[building] != 0) {
                int dx = effectX - cellX[maxUnits + building];
                // Scaling dy by 3/2 squashes the zone into an ellipse that reaches only two thirds
                // of the radius vertically. Example: radius 672 reaches 448 up and down.
                int dy = (effectY2 - cellY[maxUnits + building]) * 3 / 2;
                int radius = 448 + buildingRange[building];
                if (isWithinRadius(dx, dy, radius)) {
                    if (buildingType[building] == 3) {
                        // A unit deep inside a type 3 building gets flag 8 and an upward
                        // debrisVelY of -64, which applyGravity then accelerates downward.
                        // Example: range 0 gives radius 448 and an inner zone of 448 * 4 / 5 =
                        // 358.
                        if (isWithinRadius(dx, dy, radius * 4 / 5)) {
                            setCellFlag(unit, 8, true);
                            debrisVelY[unit] = -64;
                            return;
                        }
                        // In the outer ring of a type 3 building, units with flag 4 pass without
                        // being pushed. Units with flag 16 lose the flag and skip the push for
                        // this call.
                        if (testCellFlag(unit, 4)) {
                            return;
                        }
                        if (testCellFlag(unit, 16)) {
                            setCellFlag(unit, 16, false);
                            return;
                        }
                    }
                    int distSq = multiplyScaled(dx, dx) + multiplyScaled(dy, dy);
                    int push = divideScaled(multiplyScaled(radius, radius) - distSq, radius * 4);
                    int norm = inverseSqrt(distSq);
                    int normalX = divideScaled(dx, norm);
                    int normalY = divideScaled(dy, norm);
                    int oldStepX = moveStepX;
                    int oldStepY = moveStepY;
                    int approach = multiplyScaled(normalX, moveStepX) + multiplyScaled(normalY, moveStepY);
                    // push is zero on the rim and grows toward the centre. Subtracting approach /
                    // 2 cancels half of the step's component along the normal.
                    moveStepX += multiplyScaled(normalX, push - approach / 2) / 1;
                    moveStepY += multiplyScaled(normalY, push - approach / 2) / 1;
                    if (buildingType[building] != 3) {
                        // deflect sideways along the obstacle's edge
                        int turn = sign(multiplyScaled(normalY, oldStepX) - multiplyScaled(normalX, oldStepY));
                        if (approach < 0) {
                            moveStepX -= multiplyScaled(normalY, approach) * turn / 8 / 1;
                            moveStepY += multiplyScaled(normalX, approach) * turn / 8 / 1;
                        }
                    }
                }
            }
        }
    }
}
