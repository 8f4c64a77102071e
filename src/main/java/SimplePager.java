public final class SimplePager extends TextPager {
    public SimplePager() { throw new UnsupportedOperationException("issue 3"); }
}
