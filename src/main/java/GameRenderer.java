public final class GameRenderer {
    /** Brings a unit of the given type onto the field for a team: the reverse of Main.releaseCell. */
    public static void spawn(int cell, int type, int team, int x, int y) {
        // A negative cell, which means no free cell, spawns nothing and changes no count.
        if (cell < 0) {
            return;
        }
        Main.cellLocked[cell] = 0;
        Main.cellOwner[cell] = (byte) team;
        Main.cellUnitType[cell] = (byte) type;
        Main.cellHealth[cell] = (short) Main.unitHealth[type];
        Main.cellHitTime[cell] = 0;
        Main.cellTurnTime[cell] = 0;
        Main.cellBits[cell] = 0;
        Main.cellHitDirection[cell] = 0;
        Main.cellTargetedBy[cell] = 0;
        Main.cellFrameHits[cell] = 0;
        Main.cellFormationSlot[cell] = -1;
        Main.attackTarget[cell] = -1;
        Main.cellCommand[cell] = -1;
        Main.debrisVelY[cell] = 0;
        Main.cellFacing[cell] = 4;
        Main.moveCell(cell, x, y);
        Main.entityCellCount[team]++;
        // Players (side 0 and 1) count in their army size. Other teams count by unit type: 6 as
        // bombs, 5 as air units, the rest as fast units.
        int side = Main.entityKind[team];
        if (side < 2) {
            Main.setArmySize(side, Main.getArmySize(side) + 1);
        } else if (type == 6) {
            Main.bombCount++;
        } else if (type == 5) {
            Main.airUnitCount++;
        } else {
            Main.fastUnitCount++;
        }
    }

    // The whole screen is drawn again on the next frame.
    public static void refresh() {
        Main.markDirty(true);
    }
}
