import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, Runnable {

    private boolean started;
    private boolean paused;
    private boolean exiting;
    public static int screenWidth;
    public static int screenHeight;
    private static int[] valueTable = new int[72];
    public static int pendingIndex = -1;
    public static int modeSetting = 3;
    public static int tickCount;
    private static int stateTimer;
    private static int stateValue;
    private static boolean needsRepaint;
    private static Font[] fonts = new Font[8];
    private static long startTimeMillis;
    public int menuIndex;
    public static int activeSlot;
    public static int frameCount;
    public static int scoreCount;
    public static int timeCount;
    public static int stageCount;
    private static boolean hasSound;
    private static int[] savedValues = new int[6];
    private static boolean fireEnabled;
    private static boolean isTimerRunning;
    private static boolean frozen;
    private static boolean bombEnabled;
    private static boolean isDemoMode = false;
    public static int scrollOffset;
    public static Graphics screenGraphics;
    private static boolean isGameOver;
    public static int defaultLimit;
    public static int baseX;
    public static int counterB;
    public static int defaultIndex;
    public static int campaignStage;
    public static boolean menuVisible;
    public static int pendingState;
    public static int aiState;
    public static final int maxUnits = ScreenConfig.defaultFontSize;
    /**
     * delayTable, offsetTable and rewardValues are indexed by a unit's bufferF, 0..7. delayTable
     * holds starting health, and 20000 still fits the short cellHeight.
     */
    public static final int[] delayTable = {900, 400, 600, 600, 800, 200, 20000, 1200};
    public static final int[] offsetTable = {10, 10, 12, 14, 20, 0, 0, 20};
    public static final int[] rewardValues = {128, 64, 70, 76, 83, 32, 64, 76};
    /**
     * attackMultiplier, costs, bountyReward and delays are indexed by entity type 0..4.
     */
    public static final int[] attackMultiplier = {1, 1, 1, 3, 2};
    public static final int[] costs = {10, 5, 30, 10, 10};
    public static final int[] bountyReward = {20, 20, 30, 15, 20};
    public static final int[] delays = {30, 30, 0, 15, 30};
    public static int difficulty;
    public static int cameraX2;
    public static int backX;
    public static int[] entityX = new int[20];
    public static int[] counters2 = new int[20];
    public static byte[] entityType = new byte[20];
    public static int[] dirXCos = new int[20];
    public static int[] dirYSin = new int[20];
    public static byte[] entityCharges = new byte[20];
    public static int[] entityValues = new int[20];
    public static byte[] entityKind = new byte[20];
    public static byte[] entityState = new byte[20];
    public static byte[] attackPower = new byte[20];
    public static int[] heights = new int[20];
    public static byte[] bufferA = new byte[maxUnits];
    public static int[] cellLocked = new int[maxUnits];
    public static byte[] cellTileType = new byte[maxUnits];
    public static byte[] attackTarget = new byte[maxUnits];
    public static short[] cellHeight = new short[maxUnits];
    public static int[] cellDamage = new int[maxUnits];
    public static byte[] bufferB = new byte[maxUnits];
    public static int[] cellAge = new int[maxUnits];
    public static byte[] bufferC = new byte[maxUnits];
    public static byte[] bufferD = new byte[maxUnits];
    public static byte[] cellSubType = new byte[maxUnits];
    public static byte[] bufferF = new byte[maxUnits];
    public static byte[] cellType = new byte[maxUnits];
    public static byte[][][] tileGrid = new byte[10][10][8];
    public static byte[] objectKinds = new byte[8];
    public static int[] objectRadius = new int[8];
    /**
     * updateBloodTrail reads object positions at cellX[i + maxUnits] for i 0..7. So totalCells
     * must be at least maxUnits + 8, with the 8 objects stored after the unit slots.
     */
    public static int[] cellX = new int[Main.totalCells];
    public static int[] cellY = new int[Main.totalCells];
    public static int dropDelay;
    public static boolean fastMode;
    public static int fastUnitCount;
    public static int archerCount;
    public static int bombCount;
    public static int knightDeaths;
    public static int airUnitCount;
    public static int extraLives;
    public static int lastKillTime;
    public static boolean gameOver3;
    public static int coins;
    public static int ammo;
    public static boolean showGrid;
    public static int gold;
    public static int heroRespawnTime;
    public static String statusText;
    public static int trailStartTime;
    public static int trailX;
    public static int trailY;
    public static int hasTarget;
    public static int bannerX;
    public static int bannerY;
    public static int flashRadius;
    public static int flashX;
    public static int flashY;
    public static int flashStartTime;
    public static String messageText;
    public static ActionFlags actionFlags = new ActionFlags(getClock());
    private static int effectX;
    private static int effectY2;
    private static int stepX;
    private static int stepY;
    private static int moveCost;
    private static boolean needsRedraw;
    public static int gameState;

    /**
     * Position, step and cost for this tick are staged in statics (effectX, effectY2, stepX,
     * stepY, moveCost) that the move helpers read and change, so the reset below must come before
     * any of them runs.
     */
    private static final void stepUnit(int unit) {
        byte entity = bufferA[unit];
        byte side = entityKind[entity];
        stepX = 0;
        stepY = 0;
        moveCost = 64;
        byte type = entityType[entity];
        byte state = bufferF[unit];
        int currentX = cellX[unit];
        int currentY = cellY[unit];
        effectX = currentX;
        effectY2 = currentY;
        boolean var_bounded_unit = false;
        if ((side < 2)) {
            int lastSpawnTime = getElapsedTime();

            if (entityType[entity] == 2) {
                // The cutoff moves back by the unit index, 3 per slot for type 2 and 6 per slot
                // otherwise. For example, unit 10 of type 2 gets flag 1 only when slot A is older
                // than now minus 730. Type 2 sets flag 1 and other types clear it.
                if ((getSpawnSlotA(entityKind[entity]) < (lastSpawnTime - 700) - unit * 3)) {
                    setCellFlag(unit, 1, true);
                }
            } else if ((getSpawnSlotA(entityKind[entity]) < (lastSpawnTime - 700) - unit * 6)) {
                setCellFlag(unit, 1, false);
            }
            int var_bounded_x = currentX - bannerX;
            int var_bounded_y = currentY - bannerY;
            // Flag 128 marks units of sides 0 and 1 within 2240 of the banner while hasTarget is
            // nonzero. The same result later doubles the movement speed factor and adds the banner
            // pull.
            var_bounded_unit = hasTarget != 0 && isWithinRadius(var_bounded_x, var_bounded_y, 2240);
            setCellFlag(unit, 128, var_bounded_unit);
        }
        if (!testCellFlag(unit, 1)) {
            if (testCellFlag(unit, 4)) {
                computeReturnMove(unit);
            } else if (state == 5) {
                computeSwipeMove(unit);
            } else if (type == 1) {
                computePathMove(unit);
            } else if (type == 4) {
                computeGridMove(unit);
            } else if (type != 2) {
                if (attackTarget[unit] == -1) {
                    computeJitterMove(unit);
                } else {
                    updateTargetLock(unit);
                }
            }
        }
        effectX += stepX;
        effectY2 += stepY;
        needsRedraw = false;
        if (state == 6) {
            attackNearbyObjects(unit);
        } else if (testCellFlag(unit, 4)) {
            requestRedraw(unit);
        } else if (type == 1) {
            pushNearbyObjects(unit);
        } else if (type != 2) {
            avoidNearbyObjects(unit);
        }
        if (!needsRedraw) {
            attackTarget[unit] = -1;
        }
        handleEnemyCollisions(unit);
        if (var_bounded_unit) {
            // Pull the unit toward the banner while it is active
            int bannerDx = effectX - bannerX;
            int bannerDy = effectY2 - bannerY;
            int hypotenuse = computeDistanceCost(bannerDx, bannerDy);
            // dir is 0 at time hasTarget, peaks at 4500 when 4500 has passed since hasTarget, and
            // is back to 0 after 9000. For example, 2250 after hasTarget it is 2250, so the reward
            // term is halved.
            int dir = 4500 - abs(getElapsedTime() - hasTarget - 4500);
            // The strength is rewardValues for this unit's bufferF times 3, scaled by dir/4500,
            // then scaled by a distance factor capped at 64.
            int pull = multiplyScaled(rewardValues[bufferF[unit]] * 3 * dir / 4500, min(64, (64 - (divideScaled(hypotenuse, 2240))) * 2));
            // The pull is split across the axes in proportion to the offset from the banner over
            // its length.
            stepX += bannerDx * pull / hypotenuse;
            stepY += bannerDy * pull / hypotenuse;
        }
        moveCost = min(moveCost, multiplyScaled(heights[entity], 320));
        if (side < 2) {
            // Steps leading away from the map centre are slowed down
            if (abs(currentX + stepX - 7040) > abs(currentX - 7040)) {
                stepX = (stepX * 3) / 4;
            }
            if (abs(currentY + stepY - 7040) > abs(currentY - 7040)) {
                stepY = (stepY * 3) / 4;
            }
        }
        int speedFactor = var_bounded_unit ? 2 : 1;
        int speed = computeMoveStep(stepX, stepY, moveCost) * speedFactor;
        // Flag 2 is set only when one step component exceeds 16 in either direction.
        setCellFlag(unit, 2, abs(stepX) > 16 || abs(stepY) > 16);
        moveCell(unit, currentX + divideScaled(stepX, speed), currentY + divideScaled(stepY, speed));
        // Firing direction priority: a unit with flag 4 fires along its own step; entity type 1
        // fires along the entity's direction; otherwise only a unit with no attack target fires.
        // Sides 0 and 1 fire along the step, and other sides fire toward the point held by the
        // entity's entityState.
        if (testCellFlag(unit, 4)) {
            shootIfReady(unit, stepX, stepY);
        } else if (entityType[entity] == 1) {
            shootIfReady(unit, dirXCos[entity], dirYSin[entity]);
        } else if (attackTarget[unit] == -1) {
            if (side < 2) {
                shootIfReady(unit, stepX, stepY);
            } else {
                shootIfReady(unit, entityX[entityState[entity]] - currentX,
                        counters2[entityState[entity]] - currentY);
            }
        }
        // Flag 32 is set further down once a unit has been strictly inside 0..14080. After that, a
        // unit is released only when it is 1280 or more outside the map. The check uses the
        // position from before this tick's move. The early return keeps flag 32 from being set
        // again.
        if (testCellFlag(unit, 36)) {
            boolean unit_inside = currentX > -1280 && currentX < 15360 && currentY > -1280 && currentY < 15360;
            if (!unit_inside) {
                releaseCell(unit);
            }
            return;
        }
        boolean unit_on_map = currentX > 0 && currentX < 14080 && currentY > 0 && currentY < 14080;
        if (unit_on_map) {
            setCellFlag(unit, 32, true);
        }
    }

    private static final void updateUnits() {
        // startPulse sets flashRadius to 1. Growing by 5 per call, it passes 100 after 20 calls
        // and switches off. Until then, units of side 2 and above steer toward the pointer instead
        // of stepping.
        if (flashRadius > 0) {
            flashRadius += 5;
            if (flashRadius > 100) {
                flashRadius = 0;
            }
        }
        // Locked (dead) slots only expire. The pulse takes precedence over flag 8 gravity, and
        // only units that match neither case take a normal step.
        for (int unit = 0; unit < maxUnits; unit++) {
            if (cellLocked[unit] != 0) {
                expireObject(unit);
            } else if ((flashRadius > 0) && (entityKind[bufferA[unit]] >= 2)) {
                steerTowardPointer(unit);
            } else if (testCellFlag(unit, 8)) {
                applyGravity(unit);
            } else {
                stepUnit(unit);
            }
        }
    }

    public static final void shootIfReady(int unit, int dx, int dy)
    {
        int currentTime;
        // A unit fires at most once per 200 time units. cellAge is updated only when it actually
        // fires.
        if ((currentTime = getElapsedTime()) - cellAge[unit] < 200) {
            return;
        }
        cellAge[unit] = currentTime;
        updateCellType(unit, dx, dy);
    }

    public static final void attackFromTower(int unit) {
        if (testCellFlag(unit, 8)) {
            return;
        }
        int strength;
        // delays is 0 for type 2, so tower attacks never damage that type.
        if ((strength = delays[entityType[bufferA[unit]]] * 10) == 0) {
            return;
        }
        byte b = entityKind[bufferA[unit]];
        if ((b) < 2 && (isSlotFlagA(b) != 0 || isFrozen(b))) {
            return;
        }
        int damage;
        // A roll of 0 misses completely: no sparks, no bufferD change and no damage timestamp.
        if ((damage = randomMod(strength * 2)) > 0) {
            drawSparks(unit, cellX[unit], cellY[unit], 0, 0);
            bufferD[unit] += 3;
            cellDamage[unit] = getElapsedTime();
            // In fastMode, health is only taken while the entity has more than 1 charge (2 when
            // the menu is visible). The other hit effects still apply.
            if (!fastMode || entityCharges[bufferA[unit]] > (menuVisible ? 1 : 2)) {
                cellHeight[unit] -= damage;
            }
            if (cellHeight[unit] <= 0) {
                // Killer -1 means no kill credit, commands or streak counts in killUnit.
                killUnit(-1, unit);
            }
        }
    }

    public static final void drawExplosion(Graphics graphics, int x, int y, int dx, int dy) {
        int segments = randomMod(5) + 4;
        for (int i = 0; i < segments; i++) {
            // With i below segments, i*3/segments stays under 3, so the radius runs from 3 down to
            // 1 and the division below never sees 0. For example, 4 segments give radii 3, 3, 2,
            // 1.
            int radius = 3 - i * 3 / segments;
            graphics.fillArc(unitsToPixels(x) - radius, unitsToPixels(y) - radius, radius * 2, radius * 2, 0, 360);
            dx += randomMod(384) - 192;
            dy += randomMod(384) - 192;
            int divisor;
            // The random walk step is shrunk whenever its larger component exceeds the current
            // radius.
            if ((divisor = max(abs(dx), abs(dy)) / radius) != 0) {
                dx = scaleDown(dx, divisor);
                dy = scaleDown(dy, divisor);
            }
            x += dx;
            y += dy;
        }
        // Start a trail at the end point if none is running
        if (trailStartTime == -1) {
            trailStartTime = getElapsedTime();
            trailX = x;
            trailY = y;
        }
    }

    public static final void updateBloodTrail() {
        if (trailStartTime != -1) {
            Graphics graphics = screenGraphics;
            int overObject = 0;
            for (int i = 0; i < 8; i++) {
                if (objectKinds[i] == 3 && isWithinRadius(trailX - cellX[i + maxUnits], trailY - cellY[i + maxUnits], objectRadius[i])) {
                    overObject = 1;
                    break;
                }
            }
            int nextY;
            int nextX;
            // Over a kind 3 object the trail runs down 192 per call until it passes y 14080.
            // Elsewhere it drips 64 per call and ends 2250 after it started.
            if (overObject != 0) {
                graphics.setColor(4456448);
                nextY = trailY + 192;
                nextX = trailX + randomMod(64) - 32;
                if (trailY > 14080) {
                    trailStartTime = -1;
                }
            } else {
                graphics.setColor(5570560);
                nextY = trailY + 64;
                nextX = trailX + randomMod(64) * 2 - 64;
                if (getElapsedTime() - trailStartTime > 2250) {
                    trailStartTime = -1;
                }
            }
            // The 128 and 64 added before conversion give each trail piece a minimum size.
            graphics.fillRect(unitsToPixels(trailX), unitsToPixels(trailY), unitsToPixels(abs(nextX - trailX) + 128), unitsToPixels(abs(nextY - trailY) + 64));
            trailX = nextX;
            trailY = nextY;
        }
    }

    public static final void drawSparks(int unit, int x, int y, int dx,
            int dy)
    {
        // defaultIndex 0 draws no hit effects at all, and 1 draws the specks without the
        // explosion.
        if (defaultIndex != 0) {
            Graphics graphics;
            (graphics = screenGraphics).setColor(randomMod(2) == 0 ? 3342336 : 5570560);
            if (defaultIndex != 1) {
                drawExplosion(graphics, x, y, -dx, -dy);
            }
            int pixelX = unitsToPixels(x);
            int pixelY = unitsToPixels(y);
            // The specks are spread along the reversed hit vector, at a random 0 to 99 percent of
            // its length.
            int pixelDx = -unitsToPixels(dx);
            int pixelDy = -unitsToPixels(dy);
            for (int i = 0; i < 2; i++) {
                int percent = randomMod(100);
                graphics.fillRect(pixelX + randomMod(13) - 6 + pixelDx * percent / 100, pixelY + randomMod(13) - 6 + pixelDy * percent / 100, 2, 2);
            }
            for (int i = 0; i < 4; i++) {
                int percent = randomMod(100);
                graphics.fillRect(pixelX + randomMod(15) - 7 + pixelDx * percent / 100, pixelY + randomMod(15) - 7 + pixelDy * percent / 100, 1, 1);
            }
        }
    }

    private static int[] attackerTypes = new int[2];
    private static int[] attackerX = new int[2];
    private static int[] attackerY = new int[2];
    private static int[] attackerHp = new int[2];

    public static final void attackUnit(int attacker, int target) {
        if (testCellFlag(target, 8)) {
            return;
        }
        int currentTime = getElapsedTime();
        byte attackerEntity = bufferA[attacker];
        byte targetEntity = bufferA[target];
        int var_dx = cellX[attacker] - cellX[target];
        int var_dy = cellY[attacker] - cellY[target];
        // attackPower counts every attempt that passes the flag 8 check, including ones rejected
        // by the rules below.
        attackPower[targetEntity]++;
        int var_dir = directionFlags(-var_dx, -var_dy);
        // var_dir points from attacker to target. A difference under 3 from the target's facing
        // counts as the stronger hit that uses bountyReward instead of costs.
        int var_treshold = abs(angleDifference(cellTileType[target], var_dir)) < 3 ? 1 : 0;
        byte var_dat_entity = entityKind[targetEntity];
        if (var_dat_entity < 2) {
            // For sides 0 and 1, hits build up in bufferD, 1 each for an entity marked in the
            // attacker's bufferC and 2 otherwise. Health is untouched until bufferD reaches 2.
            if ((bufferC[attacker] & 1 << targetEntity) != 0) {
                bufferD[target]++;
            } else {
                bufferD[target] += 2;
            }
            if (bufferD[target] < 2 || isSlotFlagA(var_dat_entity) != 0 || isFrozen(var_dat_entity)) {
                return;
            }
        }
        if (bufferD[target] < 3 && var_treshold == 0 && bufferF[target] == 0 && entityType[attackerEntity] != 3) {
            return;
        }
        // Each target takes damage at most once per 200 time units, whatever the number of
        // attackers.
        if (currentTime - cellDamage[target] < 200) {
            return;
        }
        cellDamage[target] = currentTime;
        bufferB[target] = (byte) var_dir;
        if (bufferF[target] != 6) {
            attackTarget[target] = (byte) attacker;
            drawSparks(target, cellX[target], cellY[target], var_dx, var_dy);
        }
        int damage = 0;
        if (var_treshold != 0) {
            // For example, target type 0 hit from the facing side by a type 3 attacker with
            // bufferF 4 gives 20 * 3 * 20 = 1200. The health loss is then 600 plus
            // randomMod(1200).
            damage = bountyReward[entityType[targetEntity]] * attackMultiplier[entityType[attackerEntity]]
                    * offsetTable[bufferF[attacker]];
        } else {
            damage = costs[entityType[targetEntity]] * attackMultiplier[entityType[attackerEntity]] * offsetTable[bufferF[attacker]];
        }
        if ((bufferC[attacker] & 1 << targetEntity) != 0) {
            damage /= 2;
        }
        if ((bufferC[target] & 1 << attackerEntity) != 0 || entityType[attackerEntity] == 1) {
            damage *= 2;
        }
        if (damage > 0) {
            cellHeight[target] -= damage / 2 + randomMod(damage);
        }
        if (cellHeight[target] <= 0) {
            killUnit(attackerEntity, target);
            attackTarget[attacker] = -1;
        }
    }

    private static final int angleDifference(int from, int to) {
        int difference;
        // Folds the difference into -4..4 for 8 directions. For example, 1 minus 7 gives -6, which
        // becomes 2.
        if ((difference = mapKey(from) - mapKey(to)) < -4) {
            difference += 8;
        }
        if (difference > 4) {
            difference -= 8;
        }
        return difference;
    }

    public static final void setMessage(String message) {
        messageText = message;
        // A null message clears the timer along with the text.
        if (message == null) {
            flashStartTime = 0;
        } else {
            flashStartTime = getElapsedTime();
        }
    }

    public static final void resetSide(int side) {
        for (int i = 0; i < 20; i++) {
            if (entityKind[i] == side) {
                entityType[i] = 3;
            }
        }
        // Slot B is kept in slot C unless it already holds 2 or 3, so a reset does not overwrite
        // the saved value with a reset value.
        if (getSpawnSlotB(side) != 3 && getSpawnSlotB(side) != 2) {
            setSpawnSlotC(side, getSpawnSlotB(side));
        }
        setSpawnSlotA(side, 3);
        setSpawnSlotB(side, 3);
        setSpawnHeight(side, 3520);
        setSpawnSlotI(side, getElapsedTime());
        resetSelection();
    }

    public static final void spawnWave(int side) {
        resetSide(side);
        int spawnIndex = 0;
        // Restores health for every live unit of the side. spawnIndex ends on the last such unit,
        // or stays 0 when there is none.
        for (int k = 0; k < maxUnits; k++) {
            if ((entityKind[bufferA[k]] != side) || (cellLocked[k] != 0)) {
                continue;
            }
            cellHeight[k] = (short) delayTable[bufferF[k]];
            spawnIndex = k;
        }
        for (int k = 0; k < maxUnits; k++) {
            if ((cellLocked[k] == 0) && (entityKind[bufferA[k]] >= 2)
                    && isWithinRadius(cellX[k] - cellX[spawnIndex], cellY[k] - cellY[spawnIndex], 3200)) {
                setCellFlag(k, 4, true);
                attackTarget[k] = (byte) spawnIndex;
            }
        }
        setMessage(getString(161));
    }

    private static final void spawnHero(int side) {
        resetSide(side);
        int spawnIndex = 0;
        // Only the first live unit of the side is restored, and its slot index is stored in gold.
        for (int slot = 0; slot < maxUnits; slot++) {
            if ((entityKind[bufferA[slot]] != side) || (cellLocked[slot] != 0)) {
                continue;
            }
            cellHeight[slot] = (short) delayTable[bufferF[slot]];
            spawnIndex = slot;
            gold = slot;
            heroRespawnTime = (getElapsedTime() + 1000);
            statusText = null;
            break;
        }
        for (int k = 0; k < maxUnits; k++) {
            if ((cellLocked[k] == 0) && (entityKind[bufferA[k]] >= 2)
                    && isWithinRadius(cellX[k] - cellX[spawnIndex], cellY[k] - cellY[spawnIndex], 3200)) {
                setCellFlag(k, 4, true);
                attackTarget[k] = (byte) spawnIndex;
            }
        }
        setMessage(getString(162));
    }

    public static final void castSpell(int entity, int x, int y) {
        setMessage(getString(166));
        addSlotTable(entityKind[entity], 10, 2);
        for (int j = 0; j < 2; j++) {
            GameRenderer.spawn(findFreeCell(), 0, entity, x, y);
        }
    }

    public static final void startPulse(int x, int y) {
        setMessage(getString(163));
        flashRadius = 1;
        flashX = x;
        flashY = y;
    }

    public static final void recordEvent(int side) {
        setMessage(getString(165));
        setSpawnSlotJ(side, getElapsedTime());
    }

    public static final void rallyUnits(int amount) {
        setMessage(getString(167));
        for (int i = 0; i < maxUnits; i++) {
            if (cellLocked[i] == 0 && entityKind[bufferA[i]] >= 2) {
                setCellFlag(i, 256, true);
            }
        }
        ammo = amount;
        coins = 0;
    }

    public static final void runCommand(int entity, int command, int x, int y) {
        byte side;
        setSpawnHeight(side = entityKind[entity], 3520);
        // Commands 3 and any value outside 0..7 only reset the spawn height.
        switch (command) {
            case 0:
                spawnWave(side);
                break;
            case 1:
                startPulse(x, y);
                break;
            case 2:
                recordEvent(side);
                break;
            case 4:
                castSpell(entity, x, y);
                break;
            case 5:
                // The entity index is passed as the rally amount.
                rallyUnits(entity);
                break;
            case 6:
                addSlotTable(side, 0, 1);
                break;
            case 7:
                addSlotTable(side, 1, 1);
                break;
        }
    }

    public static final void killUnit(int killer, int unit) {
        // Any kill within 1000 of lastKillTime, before or after it, is ignored entirely, including
        // locking the slot.
        if (abs(getElapsedTime() - lastKillTime) / 1000 < 1) {
            return;
        }
        cellLocked[unit] = getTimerValue();
        if ((aiState == 1) || (aiState == 5)) {
            aiState = 2;
        }
        // side holds the entity index, and entityKind of it gives the side.
        byte side = bufferA[unit];
        entityCharges[side]--;
        byte victimSide = entityKind[side];
        if (killer != -1) {
            byte killerSide;
            // killer is an entity index. Only sides 0 and 1 gain command, bonus and streak credit.
            if ((killerSide = entityKind[killer]) < 2) {
                setCellFlag(unit, 64, true);
                if (cellType[unit] != -1) {
                    runCommand(killer, cellType[unit], cellX[unit], cellY[unit]);
                }
                if (getSlotLimitD(killerSide) == 1) {
                    addSlotTable(killerSide, 7, 1);
                }
                if (bufferF[unit] == 6) {
                    addSlotTable(killerSide, 2, 1);
                } else if (bufferF[unit] == 5) {
                    addSlotTable(killerSide, 3, 1);
                } else if (bufferF[unit] == 4) {
                    addSlotTable(killerSide, 4, 1);
                }
                if (bufferF[unit] == 0) {
                    addSlotTable(killerSide, 5, 1);
                } else {
                    addSlotTable(killerSide, 6, 1);
                }
                setSlotLimitB(killerSide, getElapsedTime());
                setSlotLimitA(killerSide, getSlotLimitA(killerSide) + 1);
                setSlotTable(killerSide, 14, max(getSlotTable(killerSide, 14), getSlotLimitA(killerSide)));
                // Streak rewards fire exactly at 20 and 40. Table 14 keeps the best streak.
                if (getSlotLimitA(killerSide) == 20) {
                    addSlotTable(killerSide, 12, 1);
                    setMessage(getString(168));
                }
                if (getSlotLimitA(killerSide) == 40) {
                    addSlotTable(killerSide, 13, 1);
                    setMessage(getString(169));
                }
            }
            if ((campaignStage == 0) && getSlotLimitD(0) == 0) {
                setQueuedKey(45);
            }
        }
        if (victimSide < 2) {
            setSlotLimitD(victimSide, getSlotLimitD(victimSide) - 1);
            addSlotTable(victimSide, 8, 1);
            // Reaching 1 brings in the hero and reaching 3 a wave unless the entity is already
            // type 3. Reaching 0 records the time in seconds to table 11.
            if (getSlotLimitD(victimSide) == 1) {
                spawnHero(victimSide);
            } else if ((getSlotLimitD(victimSide) == 3) && (entityType[side] != 3)) {
                spawnWave(victimSide);
            } else if (getSlotLimitD(victimSide) == 0) {
                setSlotTable(victimSide, 11, getElapsedTime() / 1000);
                setMessage((String) null);
            }
        } else {
            if (bufferF[unit] == 6) {
                bombCount--;
                knightDeaths++;
            } else if (bufferF[unit] == 5) {
                airUnitCount--;
                extraLives++;
            } else {
                fastUnitCount--;
                archerCount++;
                // After the kill has lowered the entity's charges, each surviving unit of the same
                // entity whose charge count is below its random limit gets flag 4 and targets the
                // killer. The limits are 1..4 for bufferF 1, 1..3 for 2 and 1..2 for 3.
                for (int i = 0; i < maxUnits; i++) {
                    if (cellLocked[i] != 0) {
                        continue;
                    }
                    if (bufferA[i] == side) {
                        int retreatLimit = 0;

                        if (bufferF[i] == 1) {
                            retreatLimit = randomMod(4) + 1;
                        }
                        if (bufferF[i] == 2) {
                            retreatLimit = randomMod(3) + 1;
                        }
                        if (bufferF[i] == 3) {
                            retreatLimit = randomMod(2) + 1;
                        }
                        if (entityCharges[side] < retreatLimit) {
                            setCellFlag(i, 4, true);
                            attackTarget[i] = (byte) findCellIndex(killer);
                        }
                    }
                }

            }
        }
        int pixelX = unitsToPixels(cellX[unit]);
        int pixelY = unitsToPixels(cellY[unit]);
        if (defaultIndex != 0) {
            Graphics graphics = screenGraphics;
            if (defaultIndex != 1) {
                drawSpriteAt(graphics, 29, pixelX, pixelY, randomMod(8));
            }
            graphics.setColor(randomMod(2) == 0 ? 3342336 : 5570560);
            for (int i = 0; i < 5; i++) {
                graphics.fillRect(pixelX + randomMod(15) - 7, pixelY + randomMod(15) - 7, 2, 2);
            }
            for (int i = 0; i < 10; i++) {
                graphics.fillRect(pixelX + randomMod(19) - 9, pixelY + randomMod(19) - 9, 1, 1);
            }
        }
    }

    public boolean cheatEnabled;

    public final void handleKey(int keyCode) {
        if (cheatEnabled) {
            if (keyCode == 39200) {
                claimActiveBit(0);
                claimActiveBit(1);
                claimActiveBit(2);
            } else if (keyCode == 39189) {
                resetMasks();
            } else {
                // 4656 is 0x1230, so the low nibble chooses baseX. For example, 4658 gives 1,
                // clamped to 0..6.
                if ((keyCode & 0xfff0) == 4656) {
                    baseX = clamp((keyCode & 0xf) - 1, 0, 6);
                    counterB = baseX;
                }
                // The remaining codes act only in state 13.
                if (getStateIndex() == 13) {
                    if (keyCode == 30770) {
                        beginStartCountdown(getElapsedTime());
                    } else {
                        if (keyCode == 13976) {
                            recordEvent(0);
                            if (menuVisible) {
                                recordEvent(1);
                            }
                        }
                        if (keyCode == 13974) {
                            rallyUnits(0);
                        }
                        if (keyCode == 38160) {
                            showGrid = !showGrid;
                        }
                        if (campaignStage == 1) {
                            if (keyCode == 30802) {
                                beginEndCountdown(getElapsedTime());
                            } else if (keyCode == 30758) {
                                for (;;) {
                                    if (getCounter(menuVisible) >= 5) {
                                        break;
                                    }
                                    advanceCounter(menuVisible);
                                }

                                difficulty = 5;
                                beginEndCountdown(getElapsedTime());
                            }
                        }
                    }
                }
            }
        }
    }

    public final void restartLevel() {
        resetTimers();
        gameState = 1;
    }

}
