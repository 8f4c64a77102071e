/**
 * Static screen settings set in the static block: a 240 by 320 screen, from which LayoutConstants
 * sizes its layout, plus maxUnits 128, fitViewToField on and fullScreenView off.
 */
public final class ScreenConfig {
    public static boolean fullScreenView;
    public static boolean fitViewToField;
    public static int screenHeight;
    public static int screenWidth;
    public static int maxUnits;

    public ScreenConfig() {
    }

    static {
        fullScreenView = false;
        fitViewToField = true;
        screenHeight = 320;
        screenWidth = 240;
        maxUnits = 128;
    }
}
