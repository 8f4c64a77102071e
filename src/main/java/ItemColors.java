/**
 * Colours of the pulsing marker drawn above a unit that carries a command (Main.drawEntities),
 * indexed by the unit's cellCommand, the command runCommand runs when the unit is killed.
 */
public final class ItemColors {
    /**
     * Eight entries, one for each command from 0 to 7; pulseColors follows the same order.
     */
    public static final int[] baseColors = {0xCC2222, 0x2266DD, 0x22AA44, 0x888888, 0xDDAA00, 0x9933CC, 0xEE6600, 0x00AAAA};
    public static final int[] pulseColors = {0xFFAAAA, 0xAACCFF, 0xAAFFBB, 0xFFFFFF, 0xFFEE99, 0xE0AAFF, 0xFFCC88, 0xAAFFFF};
}
