public final class LevelMap {
    public static void reset() { throw new UnsupportedOperationException("issue 5"); }
    public static void setLevel(int level) { throw new UnsupportedOperationException("issue 5"); }
    public static void setActive(boolean active) { throw new UnsupportedOperationException("issue 5"); }
    public static void readTiles(int from, int to) { throw new UnsupportedOperationException("issue 5"); }
}
