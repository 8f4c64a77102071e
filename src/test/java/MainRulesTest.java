import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Rules of the merged Main that the jobs rest on, driven through Main's own static code. */
public class MainRulesTest {
    // Table 4 row: screen | key << 16, then condition | action << 8 | result << 16.
    private static int[] binding(int screen, int key, int cond, int action, int result) {
        return new int[] {screen | key << 16, cond | action << 8 | result << 16};
    }

    private static void tables(int[][] bindings, int[] chainStarts, int[] chainEntries) {
        int[] t4 = new int[bindings.length * 2];
        for (int i = 0; i < bindings.length; i++) {
            t4[2 * i] = bindings[i][0];
            t4[2 * i + 1] = bindings[i][1];
        }
        Main.levelData2 = new int[][] {new int[65 * 3], new int[41], chainStarts, chainEntries, t4};
        Main.keyStates = new int[] {3, 1, 1, 1, 2};
    }

    @Before
    public void setUp() {
        Main.instance = new Main();
    }

    @Test
    public void packedBindingRunsConditionActionAndResult() {
        Main.defaultIndex = 2;
        tables(new int[][] {
            binding(0, 42, 0, 31, 5),       // saveIndex, then go to screen 5
            binding(5, 42, 4, 0, 7),        // hasActiveMask is false: not handled
            binding(5, -1, 4 + 127, 0, -3), // NOT hasActiveMask: consumed, screen kept
            binding(5, -6, 0, 0, 9),
            binding(9, 42, 0, 0, -4),       // back to the screen recorded on entry
            binding(5, 50, 0, 0, 65),       // chain 0
        }, new int[] {0}, new int[] {4 | 7 << 16, 0 | 8 << 16});

        assertTrue(Main.handleKey2(42));
        assertEquals(5, Main.getStateIndex());
        assertEquals(2, Main.frameCounter2);
        assertFalse(Main.handleKey2(42));
        assertTrue(Main.handleKey2(-1));
        assertEquals(5, Main.getStateIndex());
        assertFalse("no binding reads as result 0", Main.handleKey2(-2));
        assertTrue(Main.handleKey2(-6));
        assertEquals(9, Main.getStateIndex());
        assertTrue(Main.handleKey2(42));
        assertEquals(5, Main.getStateIndex());
        // The chain's first entry fails its condition, the always-true second one goes to 8.
        assertTrue(Main.handleKey2(50));
        assertEquals(8, Main.getStateIndex());
    }

    @Test
    public void directionMaskAndIndexAgree() {
        int[][] clockwise = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
        for (int i = 0; i < 8; i++) {
            int mask = Main.directionFlags(clockwise[i][0] * 5, clockwise[i][1] * 7);
            assertEquals(i, Main.mapKey(mask));
            assertEquals(clockwise[i][0], Main.dirX(mask));
            assertEquals(clockwise[i][1], Main.dirY(mask));
        }
        assertEquals(-1, Main.mapKey(Main.directionFlags(0, 0)));
        assertEquals("up and down together", -1, Main.mapKey(5));
    }

    @Test
    public void placeholdersAreReplacedOnceEach() {
        StringBuffer b = new StringBuffer("{1} of {2}, {1}");
        Main.replacePlaceholder(b, 1, "{1}3");
        Main.replacePlaceholder(b, 2, "9");
        assertEquals("{1}3 of 9, {1}3", b.toString());
    }

    @Test
    public void squareRootsInTheFixedPointAndPlain() {
        // sqrt is the root in the 64-per-unit fixed point: 4.0 gives 2.0, 10000 gives 100 (6400 raw).
        assertEquals(128, Main.sqrt(256));
        assertEquals(6400, Main.sqrt(640000));
        assertEquals(12800, Main.sqrt(2560000));
        assertEquals(3, Main.isqrt(10));
        assertEquals(500, Main.isqrt(250000));
    }

    @Test
    public void sineFoldsAnglesIntoAllQuadrants() {
        assertEquals(50, Main.sin(30, 100));
        assertEquals(50, Main.sin(150, 100));
        assertEquals(-50, Main.sin(210, 100));
        assertEquals(-100, Main.sin(-90, 100));
        assertEquals(100, Main.cos(360, 100));
    }
}
