/**
 * The script of a level: what the bytes after its 266 tile bytes in the "levels" resource say.
 * Layout: u8 flags (bit 0: the two players fight each other), u8 repeat period in seconds (after
 * the last group, the groups with a time come again every period; 0 = never), u8 rain (rainLevel),
 * u8 and u8 the shortest and longest wait for falling debris in seconds (0 = none), u8 building
 * count and 5 bytes a building (type, sprite, range %, x %, y % for Main.addBuilding), u8 group count
 * and 9 bytes a group (time in seconds, side, team type, AI mode, unit type, units, x %, y %,
 * command of its first unit or -1).
 */
public final class LevelMap {
    /**
     * Groups past the fortieth in a script are not read.
     */
    private static final int MAX_GROUPS = 40;
    /**
     * Each group is a 9-byte copy of its script entry.
     */
    private static final byte[][] groups = new byte[MAX_GROUPS][];
    private static int groupCount;
    /**
     * Index of the next group to bring in.
     */
    private static int next;
    /**
     * First group with a time above 0, or groupCount when there is none. The repeats start from
     * here, so groups of time 0 come only once.
     */
    private static int firstTimed;
    private static int period;
    /**
     * Milliseconds added to every group's time for the current repeat.
     */
    private static int waveBase;
    private static boolean active;

    // A new round: no groups yet, and nothing of the last round's hazards, marks and messages pending.
    public static void reset() {
        groupCount = 0;
        next = 0;
        waveBase = 0;
        active = false;
        Main.debrisStartTime = 0;
        Main.nextDebrisTime = 0;
        Main.swipeStartTime = 0;
        Main.flashRadius = 0;
        Main.sweepX = -1;
        Main.scanIndex = -1;
        Main.trailStartTime = -1;
        Main.heroCell = -1;
        Main.heroRespawnTime = -1;
        Main.fastUnitCount = 0;
        Main.bombCount = 0;
        Main.airUnitCount = 0;
        Main.isSuspended = false;
        Main.inMenu = false;
        Main.setMessage(null);
    }

    // The level's tiles and script; the back buffer is cleared for its background.
    public static void setLevel(int level) {
        if (Main.screenGraphics == null) {
            Main.updateViewport();
        }
        Main.screenGraphics.setColor(0);
        Main.screenGraphics.fillRect(0, 0, Main.backgroundImage.getWidth(), Main.backgroundImage.getHeight());
        Main.tileSetOffset = Main.currentLevelType();
        Main.loadLevelTiles(level);
    }

    public static void readScript(int from, int to) {
        byte[] d = Main.readBuffer;
        // A script under six bytes is ignored: no groups, and no hazard values are set here.
        if (to - from < 6) {
            return;
        }
        if ((d[from] & 1) != 0) {
            // Flag bit 0 adds the two players' pair to the hostility mask.
            Main.hostilityMask |= Main.bitMask(0, 1);
        }
        // Seconds to milliseconds: a byte of 30 gives a 30000 ms period.
        period = (d[from + 1] & 0xFF) * 1000;
        Main.rainLevel = d[from + 2] & 0xFF;
        Main.debrisMinWait = (d[from + 3] & 0xFF) * 1000;
        Main.debrisMaxWait = (d[from + 4] & 0xFF) * 1000;
        int p = from + 5;
        // Each building takes 5 bytes; after the loop p points at the group count.
        for (int b = d[p++]; b > 0; b--, p += 5) {
            Main.addBuilding(d[p], d[p + 1], d[p + 2], d[p + 3], d[p + 4]);
        }
        groupCount = Math.min(d[p++], MAX_GROUPS);
        firstTimed = groupCount;
        for (int g = 0; g < groupCount; g++, p += 9) {
            groups[g] = new byte[9];
            System.arraycopy(d, p, groups[g], 0, 9);
            // Only the first group with a time above 0 is kept.
            if (groups[g][0] > 0 && firstTimed == groupCount) {
                firstTimed = g;
            }
        }
    }

    // On: the game runs and the groups of time 0 take the field; the first debris is timed.
    public static void setActive(boolean on) {
        active = on;
        Main.fieldActive = on;
        Main.canAct = on;
        if (on) {
            // Updating at the current time brings in every group of time 0 at once.
            Main.updateSpawnTimer();
            update(Main.getElapsedTime());
        }
    }

    // Brings in the groups whose time has come, once a tick.
    public static void update(int now) {
        // The group time is in seconds and waveBase in milliseconds. With a 60 s period, a group
        // at 10 s comes again at 70000 on the second pass. Several overdue groups arrive in one
        // call.
        while (active && next < groupCount && (groups[next][0] & 0xFF) * 1000 + waveBase <= now) {
            spawnGroup(groups[next++]);
            // After the last group, the timed groups come again one period later. With period 0 or
            // no timed group, next stays at groupCount and nothing more comes.
            if (next == groupCount && period > 0 && firstTimed < groupCount) {
                waveBase += period;
                next = firstTimed;
            }
        }
    }

    /** True while groups are still to come. */
    public static boolean hasPending() {
        // With repeating groups next is set back before it reaches groupCount, so this stays true
        // while active.
        return active && next < groupCount;
    }

    private static void spawnGroup(byte[] g) {
        int side = g[1];
        // Sides 0 and 1 use the players' own teams; every other side takes the first empty team
        // from 2 up.
        int team = side < 2 ? side : freeTeam();
        // No empty team: the whole group is dropped.
        if (team < 0) {
            return;
        }
        // Percent of 14080: 50 gives 7040.
        int x = 14080 * g[6] / 100;
        int y = 14080 * g[7] / 100;
        Main.entityKind[team] = (byte) side;
        Main.entityType[team] = g[2];
        Main.aiMode[team] = g[3];
        Main.entityX[team] = x;
        Main.entityPosY[team] = y;
        Main.dirXCos[team] = 0;
        // Side 0 heads toward smaller y, every other team toward larger y.
        Main.dirYSin[team] = side == 0 ? -64 : 64;
        Main.speedScale[team] = 64;
        // Enemies go for the team of the nearer player.
        Main.entityTarget[team] = (byte) (side < 2 ? team : Main.twoPlayer && Math.abs(y - Main.entityPosY[1]) < Math.abs(y - Main.entityPosY[0]) ? 1 : 0);
        for (int i = 0; i < g[5]; i++) {
            int cell = Main.findFreeCell();
            // Units stand on a 4 by 4 grid at offsets -660, -220, 220, 660. Unit 16 starts the
            // grid over.
            GameRenderer.spawn(cell, g[4], team, x + (i % 4 * 2 - 3) * 220, y + (i / 4 % 4 * 2 - 3) * 220);
            // Only the first unit carries the command; if it got no cell, no unit does.
            if (i == 0 && cell >= 0) {
                Main.cellCommand[cell] = g[8];
            }
        }
        // For a player the team type byte is also its formation.
        if (side < 2) {
            Main.setChosenFormation(side, g[2]);
            Main.setCurrentFormation(side, g[2]);
        }
        Main.moveEntity(team, x, y, -1);
    }

    private static int freeTeam() {
        // Enemy teams are 2 to 19; a team is free when it holds no cells.
        for (int t = 2; t < 20; t++) {
            if (Main.entityCellCount[t] == 0) {
                return t;
            }
        }
        return -1;
    }
}
