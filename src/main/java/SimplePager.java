/** The plain pager: TextPager's own paging, a page up or down with the joystick and on the "more" key. */
public final class SimplePager extends TextPager {
}
