/**
 * Holds only the pager rectangle, taken as it is from LayoutConstants.
 */
public final class Assets {
    /** The packed text rectangle shared by the four pagers: the panel between the page arrows. */
    public static final long pagerRect = LayoutConstants.pagerTextRect;
}
