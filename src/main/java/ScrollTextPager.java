/**
 * Adds a typewriter reveal to TextPager, working on the static page state the two share. Typing is
 * done when typingLine is the page's last line and typedChars has reached that line's length. Each
 * update either reveals one character per 30 clock units, capped at the line length (95 units
 * gives 3), or, once a line is full, moves typingLineY down by that finished line's font height
 * and starts the next line. Finishing calls Main.refreshSelection and markDirty(true); every other
 * step calls markDirty(false).
 */
public final class ScrollTextPager extends TextPager {
    public ScrollTextPager() {
        typingMode = true;
    }

    public final boolean isTypingDone() {
        boolean onLastLine = TextPager.typingLine == TextPager.pageOffset + TextPager.pageLength - 1;
        boolean lineTyped = TextPager.typedChars >= TextPager.lineLengths[TextPager.typingLine];
        return onLastLine && lineTyped;
    }

    public final void update() {
        if (!isTypingDone()) {
            boolean lineTyped = TextPager.typedChars >= TextPager.lineLengths[TextPager.typingLine];
            if (lineTyped) {
                TextPager.typedChars = 0;
                int style = Main.selectFontIndex(-1, TextPager.text, TextPager.typingLineOffset, headingFont, bodyFont);
                TextPager.typingLineY += Main.getFontHeight(style);
                TextPager.typingLineOffset += TextPager.lineLengths[TextPager.typingLine];
                TextPager.typingLine++;
            } else {
                // one step of the typing effect per 30 time units
                int now = Main.getClockTime();
                int steps = (now - TextPager.lastTime) / 30;
                TextPager.typedChars = Main.min(TextPager.typedChars + steps, TextPager.lineLengths[TextPager.typingLine]);
                // lastTime moves by whole steps only, so leftover time carries over to the next
                // call.
                if (steps > 0) {
                    TextPager.lastTime += steps * 30;
                }
            }

            if (isTypingDone()) {
                Main.refreshSelection();
                Main.markDirty(true);
            } else {
                Main.markDirty(false);
            }
        }
    }
}
