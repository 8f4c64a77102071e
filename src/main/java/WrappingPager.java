/**
 * A pager that scrolls its text upwards by itself, a line at a time, such as credits. With wrapAtEnd
 * the text starts below the rectangle (TextPager.resetState) and starts over once it has scrolled
 * out; without it, scrolling stops when the last line is in view.
 */
public final class WrappingPager extends TextPager {
    public WrappingPager() {
        autoAdvance = true;
    }

    public final void update() {
        int now = Main.getClockTime();
        // One step every 40 ms. After 100 ms there are 2 steps, and lastTime keeps the 20 ms left
        // over.
        int steps = (now - lastTime) / 40;
        // Without wrapAtEnd, scrolling stops once no page follows and the offset is down to 0.
        if (steps <= 0 || (!wrapAtEnd && !hasNextPage() && scrollDelta <= 0)) {
            return;
        }
        lastTime += steps * 40;
        scrollDelta -= steps;
        int firstLineHeight = Main.getFontHeight(Main.selectFontIndex(-1, text, charOffset, headingFont, bodyFont));
        // The top line has scrolled out of the rectangle: the page starts one line later.
        if (scrollDelta + firstLineHeight <= 0 && pageLength > 0) {
            pageOffset++;
            scrollDelta += firstLineHeight;
            layoutPage();
        } else if (pageLength == 0 && wrapAtEnd) {
            pageOffset = 0;
            scrollDelta = Main.rectHeight(textRect);
            layoutPage();
        }
        Main.markDirty(true);
    }
}
