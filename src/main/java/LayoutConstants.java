// Rectangles are packed as x << 48 | y << 32 | width << 16 | height.
public final class LayoutConstants {
    public static int packedRectNineX, packedRectNineY, packedRectNineWidth, packedRectNineHeight;
    public static long packedRectNine;
    public static int packedRectTenX, packedRectTenY, packedRectTenWidth, packedRectTenHeight;
    public static long packedRectTen;
    public static int packedRectElevenX, packedRectElevenY, packedRectElevenWidth, packedRectElevenHeight;
    public static long packedRectEleven;
    public static int packedRectTwelveX, packedRectTwelveY, packedRectTwelveWidth, packedRectTwelveHeight;
    public static long packedRectTwelve;
    public static int packedRectOneX, packedRectOneY, packedRectOneWidth, packedRectOneHeight;
    public static long packedRectOne;
    public static int packedRectTwoX, packedRectTwoY, packedRectTwoWidth, packedRectTwoHeight;
    public static long packedRectTwo;
    public static int baseX, baseY, clipWidth, clipHeight;
    public static long packedRectOrigin;
    public static int packedRectSixX, packedRectSixY, packedRectSixWidth, packedRectSixHeight;
    public static long packedRectSix;
    public static int packedRectSeventeenX, packedRectSeventeenY, packedRectSeventeenWidth, packedRectSeventeenHeight;
    public static long packedRectSeventeen;
    public static int packedRectThreeX, packedRectThreeY, packedRectThreeWidth, packedRectThreeHeight;
    public static long packedRectThree;
    public static int packedRectEighteenX, packedRectEighteenY, packedRectEighteenWidth, packedRectEighteenHeight;
    public static long packedRectEighteen;
    public static int packedRectNineteenX, packedRectNineteenY, packedRectNineteenWidth, packedRectNineteenHeight;
    public static long packedRectNineteen;
    public static int packedRectEightX, packedRectEightY, packedRectEightWidth, packedRectEightHeight;
    public static long packedRectEight;
    public static int packedRectTwentyX, packedRectTwentyY, packedRectTwentyWidth, packedRectTwentyHeight;
    public static long packedRectTwenty;
    public static int packedRectTwentyOneX, packedRectTwentyOneY, packedRectTwentyOneWidth, packedRectTwentyOneHeight;
    public static long packedRectTwentyOne;
    public static int packedRectTwentyTwoX, packedRectTwentyTwoY, packedRectTwentyTwoWidth, packedRectTwentyTwoHeight;
    public static long packedRectTwentyTwo;
    public static int packedRectThirteenX, packedRectThirteenY, packedRectThirteenWidth, packedRectThirteenHeight;
    public static long packedRectThirteen;
    public static int packedRectFourX, packedRectFourY, packedRectFourWidth, packedRectFourHeight;
    public static long packedRectFour;
    public static int packedRectFourteenX, packedRectFourteenY, packedRectFourteenWidth, packedRectFourteenHeight;
    public static long packedRectFourteen;
    public static int packedRectSevenX, packedRectSevenY, packedRectSevenWidth, packedRectSevenHeight;
    public static long packedRectSeven;
    public static int sectionInnerX, sectionInnerY, sectionInnerWidth, sectionInnerHeight;
    public static int packedRectFiveX, packedRectFiveY, packedRectFiveWidth, packedRectFiveHeight;
    public static long packedRectFive;
    public static int sectionX, sectionY, sectionWidth, sectionHeight;
    public static int footerX, footerY, footerWidth, footerHeight;
    public static int packedRectTwentyThreeX, packedRectTwentyThreeY, packedRectTwentyThreeWidth, packedRectTwentyThreeHeight;
    public static long packedRectTwentyThree;
    public static int packedRectTwentyFourX, packedRectTwentyFourY, packedRectTwentyFourWidth, packedRectTwentyFourHeight;
    public static long packedRectTwentyFour;
    public static int packedRectSixteenX, packedRectSixteenY, packedRectSixteenWidth, packedRectSixteenHeight;
    public static long packedRectSixteen;
    public static int packedRectFifteenX, packedRectFifteenY, packedRectFifteenWidth, packedRectFifteenHeight;
    public static long packedRectFifteen;
    public static int viewX, viewY, viewWidth, viewHeight;
    public static long viewBounds;
    public static int altViewX, altViewY, altViewWidth, altViewHeight;
    public static long altViewBounds;
    public static int areaWidth, tileWidth, textAreaWidth;

    static {
        int insetX = 0;
        int insetY = 0;
        int baseWidth = ScreenConfig.screenHeight;
        int baseHeight = ScreenConfig.screenWidth;
        baseX = 0;
        // Each Math.max(0, ...) keeps a width or height at zero or above when the insets exceed
        // the parent.
        clipWidth = Math.max(0, baseWidth - 0 - 0);
        baseY = 0;
        clipHeight = Math.max(0, baseHeight - 0 - 0);
        // Rectangles depend on one another, so each group must be computed after the rectangle it
        // is placed in. Base width is read from screenHeight and base height from screenWidth,
        // giving a 240 by 320 area with the ScreenConfig defaults.
        packedRectOrigin = (long) baseX << 48 | (long) baseY << 32 | clipWidth << 16 | clipHeight;
        packedRectOneX = baseX + 0;
        packedRectOneWidth = Math.max(0, clipWidth - 0 - 0);
        packedRectOneY = baseY + 52;
        // Inset 52 from the top and 25 from the bottom: with a clip height of 320 this gives a
        // height of 243.
        packedRectOneHeight = Math.max(0, clipHeight - 52 - 25);
        packedRectOne = (long) packedRectOneX << 48 | (long) packedRectOneY << 32 | packedRectOneWidth << 16 | packedRectOneHeight;
        packedRectTwoX = baseX + 0;
        packedRectTwoWidth = Math.max(0, clipWidth - 0 - 0);
        packedRectTwoY = baseY + 36;
        packedRectTwoHeight = 112;
        packedRectTwo = (long) packedRectTwoX << 48 | (long) packedRectTwoY << 32 | packedRectTwoWidth << 16 | packedRectTwoHeight;
        // Right-aligned inside packedRectTwo with a 6 pixel margin: 240 - 6 - 14 gives x = 220.
        packedRectThreeX = packedRectTwoX + packedRectTwoWidth - 6 - 14;
        packedRectThreeWidth = 14;
        packedRectThreeY = packedRectTwoY + 76;
        packedRectThreeHeight = 19;
        packedRectThree = (long) packedRectThreeX << 48 | (long) packedRectThreeY << 32 | packedRectThreeWidth << 16 | packedRectThreeHeight;
        // Left-side mirror of packedRectThree: same size and row, 6 pixels from the left edge.
        packedRectFourX = packedRectTwoX + 6;
        packedRectFourWidth = 14;
        packedRectFourY = packedRectTwoY + 76;
        packedRectFourHeight = 19;
        packedRectFour = (long) packedRectFourX << 48 | (long) packedRectFourY << 32 | packedRectFourWidth << 16 | packedRectFourHeight;
        packedRectFiveX = packedRectTwoX + 19;
        // Inset 19 on each side: 240 - 38 gives a width of 202.
        packedRectFiveWidth = Math.max(0, packedRectTwoWidth - 19 - 19);
        packedRectFiveY = packedRectTwoY + 63;
        packedRectFiveHeight = 34;
        packedRectFive = (long) packedRectFiveX << 48 | (long) packedRectFiveY << 32 | packedRectFiveWidth << 16 | packedRectFiveHeight;
        packedRectSixX = baseX + 60;
        packedRectSixWidth = Math.max(0, clipWidth - 60 - 60);
        packedRectSixY = baseY + 156;
        packedRectSixHeight = 11;
        packedRectSix = (long) packedRectSixX << 48 | (long) packedRectSixY << 32 | packedRectSixWidth << 16 | packedRectSixHeight;
        packedRectSevenX = packedRectSixX - 52;
        // Subtracting -52 twice widens packedRectSix by 52 on each side: 120 + 104 gives 224,
        // starting at x = 8.
        packedRectSevenWidth = Math.max(0, packedRectSixWidth - -52 - -52);
        // Its bottom sits 16 pixels above packedRectSix's bottom edge: 156 + 11 - 16 - 25 gives y
        // = 126.
        packedRectSevenY = packedRectSixY + packedRectSixHeight - 16 - 25;
        packedRectSevenHeight = 25;
        packedRectSeven = (long) packedRectSevenX << 48 | (long) packedRectSevenY << 32 | packedRectSevenWidth << 16 | packedRectSevenHeight;
        packedRectEightX = baseX + 5;
        packedRectEightWidth = Math.max(0, clipWidth - 5 - 5);
        packedRectEightY = baseY + 141;
        // With a clip height of 320: 320 - 141 - 40 gives a height of 139.
        packedRectEightHeight = Math.max(0, clipHeight - 141 - 40);
        packedRectEight = (long) packedRectEightX << 48 | (long) packedRectEightY << 32 | packedRectEightWidth << 16 | packedRectEightHeight;
        int scaleNum = 109;
        int scaleDen = 218;
        // A ratio of 109/218 is one half, so this centres the 12-wide box: 5 + 218 * 109 / 218
        // gives x = 114.
        packedRectNineX = packedRectEightX + (packedRectEightWidth - 12) * scaleNum / scaleDen;
        packedRectNineWidth = 12;
        // Bottom-aligned in packedRectEight: 141 + 139 - 9 gives y = 271. packedRectTen is the
        // matching top-aligned box.
        packedRectNineY = packedRectEightY + packedRectEightHeight - 0 - 9;
        packedRectNineHeight = 9;
        packedRectNine = (long) packedRectNineX << 48 | (long) packedRectNineY << 32 | packedRectNineWidth << 16 | packedRectNineHeight;
        scaleNum = 109;
        scaleDen = 218;
        packedRectTenX = packedRectEightX + (packedRectEightWidth - 12) * scaleNum / scaleDen;
        packedRectTenWidth = 12;
        packedRectTenY = packedRectEightY + 0;
        packedRectTenHeight = 9;
        packedRectTen = (long) packedRectTenX << 48 | (long) packedRectTenY << 32 | packedRectTenWidth << 16 | packedRectTenHeight;
        packedRectNineteenX = packedRectEightX + 8;
        packedRectNineteenWidth = Math.max(0, packedRectEightWidth - 8 - 8);
        packedRectNineteenY = packedRectEightY + 8;
        packedRectNineteenHeight = Math.max(0, packedRectEightHeight - 8 - 9);
        packedRectNineteen = (long) packedRectNineteenX << 48 | (long) packedRectNineteenY << 32 | packedRectNineteenWidth << 16 | packedRectNineteenHeight;
        sectionX = baseX + 0;
        sectionWidth = Math.max(0, clipWidth - 0 - 0);
        sectionY = baseY + 149;
        // With a clip height of 320: 320 - 149 - 38 gives a height of 133.
        sectionHeight = Math.max(0, clipHeight - 149 - 38);
        packedRectSeventeenX = sectionX + 13;
        packedRectSeventeenWidth = Math.max(0, sectionWidth - 13 - 13);
        packedRectSeventeenY = sectionY + 53;
        packedRectSeventeenHeight = Math.max(0, sectionHeight - 53 - 12);
        packedRectSeventeen = (long) packedRectSeventeenX << 48 | (long) packedRectSeventeenY << 32 | packedRectSeventeenWidth << 16 | packedRectSeventeenHeight;
        scaleNum = 114;
        scaleDen = 228;
        // The ratio 114/228 centres the 12-wide box in the section: 228 * 114 / 228 gives x = 114.
        packedRectEighteenX = sectionX + (sectionWidth - 12) * scaleNum / scaleDen;
        packedRectEighteenWidth = 12;
        packedRectEighteenY = sectionY + 0;
        packedRectEighteenHeight = 9;
        packedRectEighteen = (long) packedRectEighteenX << 48 | (long) packedRectEighteenY << 32 | packedRectEighteenWidth << 16 | packedRectEighteenHeight;
        scaleNum = 114;
        scaleDen = 228;
        packedRectTwentyOneX = sectionX + (sectionWidth - 12) * scaleNum / scaleDen;
        packedRectTwentyOneWidth = 12;
        // Bottom edge of the section: 149 + 133 - 9 gives y = 273.
        packedRectTwentyOneY = sectionY + sectionHeight - 0 - 9;
        packedRectTwentyOneHeight = 9;
        packedRectTwentyOne = (long) packedRectTwentyOneX << 48 | (long) packedRectTwentyOneY << 32 | packedRectTwentyOneWidth << 16 | packedRectTwentyOneHeight;
        packedRectTwentyTwoX = sectionX + 6;
        packedRectTwentyTwoWidth = Math.max(0, sectionWidth - 6 - 6);
        packedRectTwentyTwoY = sectionY + 8;
        packedRectTwentyTwoHeight = 39;
        packedRectTwentyTwo = (long) packedRectTwentyTwoX << 48 | (long) packedRectTwentyTwoY << 32 | packedRectTwentyTwoWidth << 16 | packedRectTwentyTwoHeight;
        sectionInnerX = sectionX + 6;
        sectionInnerWidth = Math.max(0, sectionWidth - 6 - 6);
        sectionInnerY = sectionY + 8;
        sectionInnerHeight = Math.max(0, sectionHeight - 8 - 12);
        // The result is discarded, so this line has no effect on any field.
        Math.max(0, sectionInnerWidth - 0 - 0);
        packedRectTwentyX = sectionInnerX + 0;
        packedRectTwentyWidth = Math.max(0, sectionInnerWidth - 0 - 0);
        packedRectTwentyY = sectionInnerY + 0;
        packedRectTwentyHeight = 16;
        packedRectTwenty = (long) packedRectTwentyX << 48 | (long) packedRectTwentyY << 32 | packedRectTwentyWidth << 16 | packedRectTwentyHeight;
        footerX = baseX + 0;
        footerWidth = Math.max(0, clipWidth - 0 - 0);
        // The footer is the bottom 26 pixels of the clip area: 320 - 26 gives y = 294.
        footerY = baseY + clipHeight - 0 - 26;
        footerHeight = 26;
        packedRectTwentyFourX = footerX + 6;
        packedRectTwentyFourWidth = Math.max(0, footerWidth - 6 - 6);
        scaleNum = 4;
        scaleDen = 10;
        // Placed 4/10 of the spare height down: (26 - 16) * 4 / 10 gives footerY + 4 = 298.
        packedRectTwentyFourY = footerY + (footerHeight - 16) * scaleNum / scaleDen;
        packedRectTwentyFourHeight = 16;
        packedRectTwentyFour = (long) packedRectTwentyFourX << 48 | (long) packedRectTwentyFourY << 32 | packedRectTwentyFourWidth << 16 | packedRectTwentyFourHeight;
        // The result is discarded.
        Math.max(0, packedRectTwentyFourWidth - 0 - 114);
        int footerInsetX = 0;
        int footerInsetY = 0;
        packedRectTwentyThreeX = baseX + 0;
        packedRectTwentyThreeWidth = Math.max(0, clipWidth - 0 - 0);
        packedRectTwentyThreeY = baseY + 0;
        packedRectTwentyThreeHeight = Math.max(0, clipHeight - 0 - 0);
        packedRectTwentyThree = (long) packedRectTwentyThreeX << 48 | (long) packedRectTwentyThreeY << 32 | packedRectTwentyThreeWidth << 16 | packedRectTwentyThreeHeight;
        packedRectElevenX = packedRectTwentyThreeX + 5;
        packedRectElevenWidth = 27;
        packedRectElevenY = packedRectTwentyThreeY + 5;
        packedRectElevenHeight = 27;
        packedRectEleven = (long) packedRectElevenX << 48 | (long) packedRectElevenY << 32 | packedRectElevenWidth << 16 | packedRectElevenHeight;
        // Right-aligned with a 5 pixel margin: 240 - 5 - 68 gives x = 167.
        packedRectTwelveX = packedRectTwentyThreeX + packedRectTwentyThreeWidth - 5 - 68;
        packedRectTwelveWidth = 68;
        packedRectTwelveY = packedRectTwentyThreeY + 30;
        packedRectTwelveHeight = 17;
        packedRectTwelve = (long) packedRectTwelveX << 48 | (long) packedRectTwelveY << 32 | packedRectTwelveWidth << 16 | packedRectTwelveHeight;
        int ratioNum = 53;
        int ratioDen = 106;
        // The ratio 53/106 centres the 134-wide box: 106 * 53 / 106 gives x = 53.
        packedRectThirteenX = packedRectTwentyThreeX + (packedRectTwentyThreeWidth - 134) * ratioNum / ratioDen;
        packedRectThirteenWidth = 134;
        packedRectThirteenY = packedRectTwentyThreeY + 0;
        packedRectThirteenHeight = 17;
        packedRectThirteen = (long) packedRectThirteenX << 48 | (long) packedRectThirteenY << 32 | packedRectThirteenWidth << 16 | packedRectThirteenHeight;
        // Top-right mirror of packedRectEleven: 240 - 5 - 27 gives x = 208.
        packedRectFourteenX = packedRectTwentyThreeX + packedRectTwentyThreeWidth - 5 - 27;
        packedRectFourteenWidth = 27;
        packedRectFourteenY = packedRectTwentyThreeY + 5;
        packedRectFourteenHeight = 27;
        packedRectFourteen = (long) packedRectFourteenX << 48 | (long) packedRectFourteenY << 32 | packedRectFourteenWidth << 16 | packedRectFourteenHeight;
        packedRectFifteenX = packedRectTwentyThreeX + 5;
        packedRectFifteenWidth = 68;
        packedRectFifteenY = packedRectTwentyThreeY + 30;
        packedRectFifteenHeight = 17;
        packedRectFifteen = (long) packedRectFifteenX << 48 | (long) packedRectFifteenY << 32 | packedRectFifteenWidth << 16 | packedRectFifteenHeight;
        int panelNum = 28;
        int panelDen = 55;
        // Places the 185-wide panel 28/55 of the way across the spare width: (240 - 185) * 28 / 55
        // gives 28.
        int panelOffset = (clipWidth - 185) * panelNum / panelDen;
        packedRectSixteenX = baseX + panelOffset;
        packedRectSixteenWidth = 185;
        packedRectSixteenY = baseY + 51;
        packedRectSixteenHeight = 91;
        packedRectSixteen = (long) packedRectSixteenX << 48 | (long) packedRectSixteenY << 32 | packedRectSixteenWidth << 16 | packedRectSixteenHeight;
            // The play field is the band between the 52 pixel HUD strip and the soft-key strip.
        viewX = packedRectOneX;
        viewY = packedRectOneY;
        viewWidth = packedRectOneWidth;
        viewHeight = packedRectOneHeight;
        viewBounds = packedRectOne;
        altViewX = packedRectTwentyThreeX;
        altViewY = packedRectTwentyThreeY;
        altViewWidth = packedRectTwentyThreeWidth;
        altViewHeight = packedRectTwentyThreeHeight;
        altViewBounds = packedRectTwentyThree;
        areaWidth = clipWidth;
        // The tile of updateViewport's own example: 240 wide with tile 32 gives 7 tiles.
        tileWidth = 32;
        textAreaWidth = packedRectNineteenWidth;
    }
}
