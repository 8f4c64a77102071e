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
        int steps = (now - lastTime) / 40;
        if (steps <= 0 || (!wrapAtEnd && !isPageOpen() && scrollDelta <= 0)) {
            return;
        }
        lastTime += steps * 40;
        scrollDelta -= steps;
        int first = Main.getFontHeight(Main.selectFontIndex(-1, text, charOffset, fontHeight, fontWidth));
        // The top line has scrolled out of the rectangle: the page starts one line later.
        if (scrollDelta + first <= 0 && pageLength > 0) {
            pageOffset++;
            scrollDelta += first;
            layoutPage();
        } else if (pageLength == 0 && wrapAtEnd) {
            pageOffset = 0;
            scrollDelta = Main.rectHeight(textId);
            layoutPage();
        }
        Main.markDirty(true);
    }
}
