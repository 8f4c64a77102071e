public final class GameRenderer {
    /** Brings a unit of the given type onto the field for a team: the reverse of Main.releaseCell. */
    public static void spawn(int cell, int type, int team, int x, int y) {
        if (cell < 0) {
            return;
        }
        Main.cellLocked[cell] = 0;
        Main.bufferA[cell] = (byte) team;
        Main.bufferF[cell] = (byte) type;
        Main.cellHeight[cell] = (short) Main.unitHealth[type];
        Main.cellDamage[cell] = 0;
        Main.cellAge[cell] = 0;
        Main.cellBits[cell] = 0;
        Main.bufferB[cell] = 0;
        Main.bufferC[cell] = 0;
        Main.bufferD[cell] = 0;
        Main.bufferE[cell] = -1;
        Main.attackTarget[cell] = -1;
        Main.cellType[cell] = -1;
        Main.debrisVelY[cell] = 0;
        Main.cellTileType[cell] = 4;
        Main.moveCell(cell, x, y);
        Main.entityCharges[team]++;
        int side = Main.entityKind[team];
        if (side < 2) {
            Main.setSlotLimitD(side, Main.getSlotLimitD(side) + 1);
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
