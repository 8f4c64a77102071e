public final class GameRenderer {
    public static void spawn(int cell, int type, int team, int x, int y) { throw new UnsupportedOperationException("issue 5"); }
    public static void refresh() { throw new UnsupportedOperationException("issue 5"); }
}
