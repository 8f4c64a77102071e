public final class ScrollTextPager extends TextPager {
    public ScrollTextPager() {
        scrollMode = true;
    }

    /**
     * Done only when the last line of the page is fully typed.
     */
    public final boolean isScrollDone() {
        boolean onLastChar = TextPager.charIndex == TextPager.pageOffset + TextPager.pageLength - 1;
        boolean charTimeUp = TextPager.charTimer >= TextPager.glyphWidths[TextPager.charIndex];
        return onLastChar && charTimeUp;
    }

    public final void update() {
        if (!isScrollDone()) {
            boolean charTimeUp = TextPager.charTimer >= TextPager.glyphWidths[TextPager.charIndex];
            // When the current line is complete, the next line starts and the line position moves
            // down by its height.
            if (charTimeUp) {
                TextPager.charTimer = 0;
                int style = Main.selectFontIndex(-1, TextPager.text, TextPager.drawnWidth, fontHeight, fontWidth);
                TextPager.lineCount += 0 + Main.getFontHeight(style);
                TextPager.drawnWidth += TextPager.glyphWidths[TextPager.charIndex];
                TextPager.charIndex++;
            } else {
                // one step of the typing effect per 30 time units
                int now = Main.getClockTime();
                int steps = (now - TextPager.lastTime) / 30;
                TextPager.charTimer = Main.min(TextPager.charTimer + steps, TextPager.glyphWidths[TextPager.charIndex]);
                // lastTime moves by whole steps only, so leftover time carries over to the next
                // call.
                if (steps > 0) {
                    TextPager.lastTime += steps * 30;
                }
            }

            if (isScrollDone()) {
                Main.refreshSelection();
                Main.markDirty(true);
            } else {
                Main.markDirty(false);
            }
        }
    }
}
