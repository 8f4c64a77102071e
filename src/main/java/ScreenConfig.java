public final class ScreenConfig {
    public static boolean debugMode;
    public static boolean soundEnabled;
    public static int screenWidth;
    public static int screenHeight;
    public static int defaultFontSize;

    public ScreenConfig() {
    }

    static {
        debugMode = false;
        soundEnabled = true;
        screenWidth = 320;
        screenHeight = 240;
        defaultFontSize = 128;
    }
}
