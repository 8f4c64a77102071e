public final class WrappingPager extends TextPager {
    public WrappingPager() { throw new UnsupportedOperationException("issue 3"); }
}
