// Rectangles are packed as x << 48 | y << 32 | width << 16 | height.
public final class LayoutConstants {
    /**
     * Every rectangle is stored as four int fields, and most also as a packed long built from
     * those ints in the static block; nothing in this class changes them after that.
     */
    public static int downArrowX, downArrowY, downArrowWidth, downArrowHeight;
    public static long downArrowRect;
    public static int upArrowX, upArrowY, upArrowWidth, upArrowHeight;
    public static long upArrowRect;
    public static int hudLeftIconX, hudLeftIconY, hudLeftIconWidth, hudLeftIconHeight;
    public static long hudLeftIconRect;
    public static int hudRightValueX, hudRightValueY, hudRightValueWidth, hudRightValueHeight;
    public static long hudRightValueRect;
    public static int playFieldX, playFieldY, playFieldWidth, playFieldHeight;
    public static long playFieldRect;
    public static int scorePanelX, scorePanelY, scorePanelWidth, scorePanelHeight;
    public static long scorePanelRect;
    /**
     * baseX, baseY, clipWidth and clipHeight describe the root area that every other rectangle
     * here is placed in, directly or through a parent.
     */
    public static int baseX, baseY, clipWidth, clipHeight;
    public static long rootClipRect;
    public static int packedRectSixX, packedRectSixY, packedRectSixWidth, packedRectSixHeight;
    public static long packedRectSix;
    public static int packedRectSeventeenX, packedRectSeventeenY, packedRectSeventeenWidth, packedRectSeventeenHeight;
    public static long packedRectSeventeen;
    public static int packedRectThreeX, packedRectThreeY, packedRectThreeWidth, packedRectThreeHeight;
    public static long packedRectThree;
    public static int packedRectEighteenX, packedRectEighteenY, packedRectEighteenWidth, packedRectEighteenHeight;
    public static long packedRectEighteen;
    public static int pagerTextX, pagerTextY, pagerTextWidth, pagerTextHeight;
    public static long pagerTextRect;
    public static int contentPanelX, contentPanelY, contentPanelWidth, contentPanelHeight;
    public static long contentPanelRect;
    public static int packedRectTwentyX, packedRectTwentyY, packedRectTwentyWidth, packedRectTwentyHeight;
    public static long packedRectTwenty;
    public static int packedRectTwentyOneX, packedRectTwentyOneY, packedRectTwentyOneWidth, packedRectTwentyOneHeight;
    public static long packedRectTwentyOne;
    public static int packedRectTwentyTwoX, packedRectTwentyTwoY, packedRectTwentyTwoWidth, packedRectTwentyTwoHeight;
    public static long packedRectTwentyTwo;
    public static int hudMessageX, hudMessageY, hudMessageWidth, hudMessageHeight;
    public static long hudMessageRect;
    public static int packedRectFourX, packedRectFourY, packedRectFourWidth, packedRectFourHeight;
    public static long packedRectFour;
    public static int hudRightIconX, hudRightIconY, hudRightIconWidth, hudRightIconHeight;
    public static long hudRightIconRect;
    public static int titleBarX, titleBarY, titleBarWidth, titleBarHeight;
    public static long titleBarRect;
    public static int sectionInnerX, sectionInnerY, sectionInnerWidth, sectionInnerHeight;
    public static int packedRectFiveX, packedRectFiveY, packedRectFiveWidth, packedRectFiveHeight;
    public static long packedRectFive;
    public static int sectionX, sectionY, sectionWidth, sectionHeight;
    public static int footerX, footerY, footerWidth, footerHeight;
    public static int fullScreenX, fullScreenY, fullScreenWidth, fullScreenHeight;
    public static long fullScreenRect;
    public static int softKeysX, softKeysY, softKeysWidth, softKeysHeight;
    public static long softKeysRect;
    public static int packedRectSixteenX, packedRectSixteenY, packedRectSixteenWidth, packedRectSixteenHeight;
    public static long packedRectSixteen;
    public static int hudLeftValueX, hudLeftValueY, hudLeftValueWidth, hudLeftValueHeight;
    public static long hudLeftValueRect;
    public static int viewX, viewY, viewWidth, viewHeight;
    public static long viewBounds;
    public static int fullViewX, fullViewY, fullViewWidth, fullViewHeight;
    public static long fullViewBounds;
    /**
     * areaWidth, tileWidth and textAreaWidth are plain measurements, not rectangles, and have no
     * packed form.
     */
    public static int areaWidth, tileWidth, textAreaWidth;

    static {
        // Layout is computed once, when this class is first initialized, from the size
        // ScreenConfig holds at that moment. Reading these fields runs ScreenConfig's own
        // initializer first if needed, and later changes to its size do not move anything here.
        int baseWidth = ScreenConfig.screenWidth;
        int baseHeight = ScreenConfig.screenHeight;
        baseX = 0;
        // The two subtracted zeros are the left and right margins; Math.max turns a margin wider
        // than the area into an empty size rather than a negative one.
        clipWidth = Math.max(0, baseWidth - 0 - 0);
        baseY = 0;
        clipHeight = Math.max(0, baseHeight - 0 - 0);
        // Rectangles depend on one another, so each group must be computed after the rectangle it
        // is placed in. The ScreenConfig defaults give a 240 by 320 area.
        rootClipRect = (long) baseX << 48 | (long) baseY << 32 | clipWidth << 16 | clipHeight;
        // Play field: inset 52 at the top and 25 at the bottom of the root area, giving 0, 52, 240
        // by 243 with the default size.
        playFieldX = baseX + 0;
        playFieldWidth = Math.max(0, clipWidth - 0 - 0);
        playFieldY = baseY + 52;
        playFieldHeight = Math.max(0, clipHeight - 52 - 25);
        // x and y are widened to long before shifting, while width << 16 | height is formed as an
        // int; keeping both sizes non-negative stops that int from sign-extending over the x and y
        // bits. Here y = 52 lands in bits 32 to 47.
        playFieldRect = (long) playFieldX << 48 | (long) playFieldY << 32 | playFieldWidth << 16 | playFieldHeight;
        // Score panel: 0, 36, 240 by 112; its height is fixed, so it does not grow with the
        // screen.
        scorePanelX = baseX + 0;
        scorePanelWidth = Math.max(0, clipWidth - 0 - 0);
        scorePanelY = baseY + 36;
        scorePanelHeight = 112;
        scorePanelRect = (long) scorePanelX << 48 | (long) scorePanelY << 32 | scorePanelWidth << 16 | scorePanelHeight;
        // Right-aligned inside scorePanelRect with a 6 pixel margin: 240 - 6 - 14 gives x = 220.
        packedRectThreeX = scorePanelX + scorePanelWidth - 6 - 14;
        packedRectThreeWidth = 14;
        packedRectThreeY = scorePanelY + 76;
        packedRectThreeHeight = 19;
        packedRectThree = (long) packedRectThreeX << 48 | (long) packedRectThreeY << 32 | packedRectThreeWidth << 16 | packedRectThreeHeight;
        // Left twin of packedRectThree, 6 pixels in from the panel's left edge: 6, 112, 14 by 19.
        packedRectFourX = scorePanelX + 6;
        packedRectFourWidth = 14;
        packedRectFourY = scorePanelY + 76;
        packedRectFourHeight = 19;
        packedRectFour = (long) packedRectFourX << 48 | (long) packedRectFourY << 32 | packedRectFourWidth << 16 | packedRectFourHeight;
        // 19 pixel margins on both sides and 63 down from the panel top give 19, 99, 202 by 34,
        // which spans the 112 to 131 rows of the two small boxes.
        packedRectFiveX = scorePanelX + 19;
        packedRectFiveWidth = Math.max(0, scorePanelWidth - 19 - 19);
        packedRectFiveY = scorePanelY + 63;
        packedRectFiveHeight = 34;
        packedRectFive = (long) packedRectFiveX << 48 | (long) packedRectFiveY << 32 | packedRectFiveWidth << 16 | packedRectFiveHeight;
        // Centered by equal 60 pixel margins: 60, 156, 120 by 11.
        packedRectSixX = baseX + 60;
        packedRectSixWidth = Math.max(0, clipWidth - 60 - 60);
        packedRectSixY = baseY + 156;
        packedRectSixHeight = 11;
        packedRectSix = (long) packedRectSixX << 48 | (long) packedRectSixY << 32 | packedRectSixWidth << 16 | packedRectSixHeight;
        // Subtracting a negative margin widens the box, so the title bar reaches 52 pixels past
        // packedRectSix on each side: 8, 126, 224 by 25. Its bottom edge, 151, sits 16 above
        // packedRectSix's bottom at 167, so packedRectSix must be computed first.
        titleBarX = packedRectSixX - 52;
        titleBarWidth = Math.max(0, packedRectSixWidth - -52 - -52);
        titleBarY = packedRectSixY + packedRectSixHeight - 16 - 25;
        titleBarHeight = 25;
        titleBarRect = (long) titleBarX << 48 | (long) titleBarY << 32 | titleBarWidth << 16 | titleBarHeight;
        // Content panel: 5 pixels in on each side, from y 141 down to 40 above the bottom: 5, 141,
        // 230 by 139.
        contentPanelX = baseX + 5;
        contentPanelWidth = Math.max(0, clipWidth - 5 - 5);
        contentPanelY = baseY + 141;
        contentPanelHeight = Math.max(0, clipHeight - 141 - 40);
        contentPanelRect = (long) contentPanelX << 48 | (long) contentPanelY << 32 | contentPanelWidth << 16 | contentPanelHeight;
        // The ratio 109 / 218 is one half; multiplying before dividing keeps precision, and
        // integer division rounds the offset down. Here (230 - 12) * 109 / 218 = 109, so the 12
        // pixel arrow is centered at x = 114.
        int scaleNum = 109;
        int scaleDen = 218;
        downArrowX = contentPanelX + (contentPanelWidth - 12) * scaleNum / scaleDen;
        downArrowWidth = 12;
        // Bottom-aligned in contentPanelRect: 141 + 139 - 9 gives y = 271. upArrowRect is the
        // matching top-aligned box.
        downArrowY = contentPanelY + contentPanelHeight - 0 - 9;
        downArrowHeight = 9;
        downArrowRect = (long) downArrowX << 48 | (long) downArrowY << 32 | downArrowWidth << 16 | downArrowHeight;
        // The same ratio is set again so the up arrow shares the down arrow's column, x = 114, at
        // the panel's top, y = 141.
        scaleNum = 109;
        scaleDen = 218;
        upArrowX = contentPanelX + (contentPanelWidth - 12) * scaleNum / scaleDen;
        upArrowWidth = 12;
        upArrowY = contentPanelY + 0;
        upArrowHeight = 9;
        upArrowRect = (long) upArrowX << 48 | (long) upArrowY << 32 | upArrowWidth << 16 | upArrowHeight;
        // Inset 8 on three sides and 9 at the bottom: 13, 149, 214 by 122, so the text area ends
        // at y 271, where the down arrow begins.
        pagerTextX = contentPanelX + 8;
        pagerTextWidth = Math.max(0, contentPanelWidth - 8 - 8);
        pagerTextY = contentPanelY + 8;
        pagerTextHeight = Math.max(0, contentPanelHeight - 8 - 9);
        pagerTextRect = (long) pagerTextX << 48 | (long) pagerTextY << 32 | pagerTextWidth << 16 | pagerTextHeight;
        // Section is kept only as int fields, as a parent for the boxes below: 0, 149, 240 by 133.
        sectionX = baseX + 0;
        sectionWidth = Math.max(0, clipWidth - 0 - 0);
        sectionY = baseY + 149;
        sectionHeight = Math.max(0, clipHeight - 149 - 38);
        // 13, 202, 214 by 68 inside the section.
        packedRectSeventeenX = sectionX + 13;
        packedRectSeventeenWidth = Math.max(0, sectionWidth - 13 - 13);
        packedRectSeventeenY = sectionY + 53;
        packedRectSeventeenHeight = Math.max(0, sectionHeight - 53 - 12);
        packedRectSeventeen = (long) packedRectSeventeenX << 48 | (long) packedRectSeventeenY << 32 | packedRectSeventeenWidth << 16 | packedRectSeventeenHeight;
        // 114 / 228 is again one half: (240 - 12) * 114 / 228 = 114, centering a 12 by 9 box on
        // the section's top edge at 114, 149.
        scaleNum = 114;
        scaleDen = 228;
        packedRectEighteenX = sectionX + (sectionWidth - 12) * scaleNum / scaleDen;
        packedRectEighteenWidth = 12;
        packedRectEighteenY = sectionY + 0;
        packedRectEighteenHeight = 9;
        packedRectEighteen = (long) packedRectEighteenX << 48 | (long) packedRectEighteenY << 32 | packedRectEighteenWidth << 16 | packedRectEighteenHeight;
        scaleNum = 114;
        scaleDen = 228;
        // Same column at the section's bottom edge: 149 + 133 - 9 gives y = 273.
        packedRectTwentyOneX = sectionX + (sectionWidth - 12) * scaleNum / scaleDen;
        packedRectTwentyOneWidth = 12;
        packedRectTwentyOneY = sectionY + sectionHeight - 0 - 9;
        packedRectTwentyOneHeight = 9;
        packedRectTwentyOne = (long) packedRectTwentyOneX << 48 | (long) packedRectTwentyOneY << 32 | packedRectTwentyOneWidth << 16 | packedRectTwentyOneHeight;
        // 6, 157, 228 by 39; it shares its origin and width with sectionInner and
        // packedRectTwenty.
        packedRectTwentyTwoX = sectionX + 6;
        packedRectTwentyTwoWidth = Math.max(0, sectionWidth - 6 - 6);
        packedRectTwentyTwoY = sectionY + 8;
        packedRectTwentyTwoHeight = 39;
        packedRectTwentyTwo = (long) packedRectTwentyTwoX << 48 | (long) packedRectTwentyTwoY << 32 | packedRectTwentyTwoWidth << 16 | packedRectTwentyTwoHeight;
        // Section inner area, int fields only: 6, 157, 228 by 113. It must precede
        // packedRectTwenty, which is placed inside it.
        sectionInnerX = sectionX + 6;
        sectionInnerWidth = Math.max(0, sectionWidth - 6 - 6);
        sectionInnerY = sectionY + 8;
        sectionInnerHeight = Math.max(0, sectionHeight - 8 - 12);
        // Top 16 pixel strip of the inner area: 6, 157, 228 by 16.
        packedRectTwentyX = sectionInnerX + 0;
        packedRectTwentyWidth = Math.max(0, sectionInnerWidth - 0 - 0);
        packedRectTwentyY = sectionInnerY + 0;
        packedRectTwentyHeight = 16;
        packedRectTwenty = (long) packedRectTwentyX << 48 | (long) packedRectTwentyY << 32 | packedRectTwentyWidth << 16 | packedRectTwentyHeight;
        // Footer: the bottom 26 pixel strip, y = 294, kept only as int fields.
        footerX = baseX + 0;
        footerWidth = Math.max(0, clipWidth - 0 - 0);
        footerY = baseY + clipHeight - 0 - 26;
        footerHeight = 26;
        softKeysX = footerX + 6;
        softKeysWidth = Math.max(0, footerWidth - 6 - 6);
        // The soft keys take 40 percent of the footer's 10 spare pixels above them: (26 - 16) * 4
        // / 10 = 4, so y = 298 with 6 pixels left below.
        scaleNum = 4;
        scaleDen = 10;
        softKeysY = footerY + (footerHeight - 16) * scaleNum / scaleDen;
        softKeysHeight = 16;
        softKeysRect = (long) softKeysX << 48 | (long) softKeysY << 32 | softKeysWidth << 16 | softKeysHeight;
        // Full screen equals the root area, 0, 0, 240 by 320; the HUD boxes below are placed in
        // it.
        fullScreenX = baseX + 0;
        fullScreenWidth = Math.max(0, clipWidth - 0 - 0);
        fullScreenY = baseY + 0;
        fullScreenHeight = Math.max(0, clipHeight - 0 - 0);
        fullScreenRect = (long) fullScreenX << 48 | (long) fullScreenY << 32 | fullScreenWidth << 16 | fullScreenHeight;
        hudLeftIconX = fullScreenX + 5;
        hudLeftIconWidth = 27;
        hudLeftIconY = fullScreenY + 5;
        hudLeftIconHeight = 27;
        hudLeftIconRect = (long) hudLeftIconX << 48 | (long) hudLeftIconY << 32 | hudLeftIconWidth << 16 | hudLeftIconHeight;
        // Right-aligned with a 5 pixel margin: 240 - 5 - 68 gives x = 167, at y = 30.
        hudRightValueX = fullScreenX + fullScreenWidth - 5 - 68;
        hudRightValueWidth = 68;
        hudRightValueY = fullScreenY + 30;
        hudRightValueHeight = 17;
        hudRightValueRect = (long) hudRightValueX << 48 | (long) hudRightValueY << 32 | hudRightValueWidth << 16 | hudRightValueHeight;
        // 53 / 106 halves the spare width: (240 - 134) * 53 / 106 = 53, centering the 134 pixel
        // message strip on the top edge.
        int ratioNum = 53;
        int ratioDen = 106;
        hudMessageX = fullScreenX + (fullScreenWidth - 134) * ratioNum / ratioDen;
        hudMessageWidth = 134;
        hudMessageY = fullScreenY + 0;
        hudMessageHeight = 17;
        hudMessageRect = (long) hudMessageX << 48 | (long) hudMessageY << 32 | hudMessageWidth << 16 | hudMessageHeight;
        // Top-right mirror of hudLeftIconRect: 240 - 5 - 27 gives x = 208.
        hudRightIconX = fullScreenX + fullScreenWidth - 5 - 27;
        hudRightIconWidth = 27;
        hudRightIconY = fullScreenY + 5;
        hudRightIconHeight = 27;
        hudRightIconRect = (long) hudRightIconX << 48 | (long) hudRightIconY << 32 | hudRightIconWidth << 16 | hudRightIconHeight;
        // Left mirror of hudRightValueRect: 5, 30, 68 by 17.
        hudLeftValueX = fullScreenX + 5;
        hudLeftValueWidth = 68;
        hudLeftValueY = fullScreenY + 30;
        hudLeftValueHeight = 17;
        hudLeftValueRect = (long) hudLeftValueX << 48 | (long) hudLeftValueY << 32 | hudLeftValueWidth << 16 | hudLeftValueHeight;
        // The offset is 28 / 55 of the root width left over by the 185 pixel box, rounded down:
        // (240 - 185) * 28 / 55 = 28, giving 28, 51, 185 by 91.
        int panelNum = 28;
        int panelDen = 55;
        int panelOffset = (clipWidth - 185) * panelNum / panelDen;
        packedRectSixteenX = baseX + panelOffset;
        packedRectSixteenWidth = 185;
        packedRectSixteenY = baseY + 51;
        packedRectSixteenHeight = 91;
        packedRectSixteen = (long) packedRectSixteenX << 48 | (long) packedRectSixteenY << 32 | packedRectSixteenWidth << 16 | packedRectSixteenHeight;
            // The play field is the band between the 52 pixel HUD strip and the soft-key strip.
        viewX = playFieldX;
        viewY = playFieldY;
        viewWidth = playFieldWidth;
        viewHeight = playFieldHeight;
        viewBounds = playFieldRect;
        // The view fields copy the play field's values and the full-view fields copy the full
        // screen's, as they stand now; being ints and longs, they do not follow later writes to
        // the originals.
        fullViewX = fullScreenX;
        fullViewY = fullScreenY;
        fullViewWidth = fullScreenWidth;
        fullViewHeight = fullScreenHeight;
        fullViewBounds = fullScreenRect;
        // areaWidth is the root width, 240 by default.
        areaWidth = clipWidth;
        // The tile of updateViewport's own example: 240 wide with tile 32 gives 7 tiles.
        tileWidth = 32;
        // The pager text width, 214 by default.
        textAreaWidth = pagerTextWidth;
    }
}
