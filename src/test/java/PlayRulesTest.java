/*
 * Works on a running quick game under Main.lock, so no frame changes the field between steps. It
 * checks that spawning and releasing an enemy cell keep the counters in step, and that twenty
 * kills by player 1 make a streak counted once with its message. It then checks that player 1's
 * losses bring reinforcements at three units and a hero at one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the play rests on: unit bookkeeping, kill streaks, reinforcements and the hero. */
public class PlayRulesTest {
    @Test
    public void unitsStreaksAndRespawns() throws Exception {
        Game.startQuickGame();
        Thread.sleep(1500);
        synchronized (Main.lock) {
            int enemy = 2;
            // The counts are taken first so that the spawn and release below can be checked as one
            // up and back again.
            int charges = Main.entityCellCount[enemy];
            int fast = Main.fastUnitCount;
            int cell = Main.findFreeCell();
            // For a team whose entityKind is 2 or more, type 1 is neither 6 nor 5, so spawn raises
            // fastUnitCount along with entityCellCount.
            GameRenderer.spawn(cell, 1, enemy, 7040, 3000);
            assertEquals(charges + 1, Main.entityCellCount[enemy]);
            assertEquals(fast + 1, Main.fastUnitCount);
            assertTrue("a spawned cell is no longer free", Main.findFreeCell() != cell);
            Main.releaseCell(cell);
            assertEquals(charges, Main.entityCellCount[enemy]);
            assertEquals(fast, Main.fastUnitCount);
            assertEquals("the released cell is free again", cell, Main.findFreeCell());

            // Twenty more type-1 enemies, so that at least twenty can fall to player 1 in a row
            // below.
            for (int i = 0; i < 20; i++) {
                GameRenderer.spawn(Main.findFreeCell(), 1, enemy, 7040, 3000);
            }
            int killed = 0;
            for (int c = 0; c < Main.maxUnits && killed < 20; c++) {
                if (Main.cellLocked[c] == 0 && Main.cellOwner[c] == enemy) {
                    Main.killUnit(0, c);
                    killed++;
                }
            }
            assertEquals(20, Main.getKillStreak(0));
            assertEquals("a streak of 20 counts once", 1, Main.getStat(0, 12));
            assertEquals(Main.getString(168), Main.messageText);

            int units = Main.getArmySize(0);
            int losses = Main.getStat(0, 8);
            // Killing stops as soon as the army is down to 3, so losses rise by exactly units - 3;
            // for example, 10 units give 7 more losses.
            for (int c = 0; c < Main.maxUnits && Main.getArmySize(0) > 3; c++) {
                if (Main.cellLocked[c] == 0 && Main.cellOwner[c] == 0) {
                    Main.killUnit(-1, c);
                }
            }
            assertEquals(losses + units - 3, Main.getStat(0, 8));
            assertEquals("three left: reinforcements", Main.getString(161), Main.messageText);
            for (int c = 0; c < Main.maxUnits && Main.getArmySize(0) > 1; c++) {
                if (Main.cellLocked[c] == 0 && Main.cellOwner[c] == 0) {
                    Main.killUnit(-1, c);
                }
            }
            assertEquals("one left: a hero", Main.getString(162), Main.messageText);
            // The hero cell is taken and belongs to team 0.
            assertEquals(0, Main.cellLocked[Main.heroCell]);
            assertEquals(0, Main.cellOwner[Main.heroCell]);
        }
    }
}
