import javax.microedition.lcdui.Graphics;

/**
 * Splits text into pages of lines. Most paging state is static, so all instances share one current
 * text and page.
 */
public class TextPager {
    public long textId;
    public boolean autoAdvance;
    public boolean scrollMode;
    public boolean finished;
    public boolean wrapAtEnd;
    public boolean breakOnMarker;
    public int fontWidth;
    public int fontHeight;
    private static boolean pageOpen;
    public static String text;
    public static int pageOffset;
    private int maxLines;
    private int glyphLimit;
    public static int charOffset;
    /**
     * Holds the character count of each line, indexed by line number. A value of -1 means the line
     * is not yet measured. There are always exactly 100 entries, which caps a text at 100 lines.
     */
    public static short[] glyphWidths = new short[100];
    public static int pageLength;
    public static int lastTime;
    public static int lineStart;
    public static int scrollDelta;
    public static int charTimer;
    public static int charIndex;
    public static int drawnWidth;
    public static int lineCount;
    private int align;
    private boolean wrapped;

    public TextPager() {
        wrapped = false;
        autoAdvance = false;
        scrollMode = false;
        finished = false;
        wrapAtEnd = false;
        breakOnMarker = true;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
        lastTime = Main.getClockTime();
    }

    public final void draw(Graphics graphics) {
        draw(graphics, 0, 0);
    }

    public final void draw(Graphics graphics, int x, int y) {
        Main.beginClip(textId, x, y);
        int charSpacing = wrapped ? 17 : 20;

        if (scrollMode && !isScrollDone()) {
            if (Main.isFullRepaint()) {
                Main.drawTextLines(graphics, 0, 0, text, charOffset, glyphWidths, pageOffset, charIndex - pageOffset, fontHeight, fontWidth, charSpacing);
            }
            // The current line's entry is swapped for the typed-so-far count so that only part of
            // it is drawn. It must be restored afterwards, because layout reads these counts.
            short savedWidth = glyphWidths[charIndex];
            glyphWidths[charIndex] = (short) charTimer;
            Main.drawTextLines(graphics, 0, lineCount, text, drawnWidth, glyphWidths, charIndex, 1, fontHeight, fontWidth, charSpacing);
            glyphWidths[charIndex] = savedWidth;
        } else {
            Main.drawTextLines(graphics, 0, 1 + lineStart + scrollDelta, text, charOffset, glyphWidths, pageOffset, pageLength, fontHeight, fontWidth, charSpacing);
        }

        Main.endClip();
    }

    public final void advance() {
        if (!isScrollDone()) {
            // Completes the typing at once: adds up the lines not yet typed and jumps to the last
            // line of the page.
            for (int i = charIndex; i < pageOffset + pageLength - 1; i++) {
                drawnWidth += glyphWidths[i];
            }
            charIndex = pageOffset + pageLength - 1;
            charTimer = glyphWidths[charIndex];
        } else {
            if (finished && scrollDelta > 0) {
                scrollDelta = 0;
            } else {
                pageOffset += pageLength;

                if (scrollMode) {
                    charTimer = 0;
                    for (int i = charIndex; i < pageOffset; i++) {
                        drawnWidth += glyphWidths[i];
                    }
                    charIndex = pageOffset;
                    lineCount = 0;
                }

                if (autoAdvance) {
                    // With autoAdvance, the next page starts one line earlier, so the last line of
                    // the old page is shown again.
                    lineStart = -1;
                    pageOffset--;
                }
            }
            layoutPage();
        }
        lastTime = Main.getClockTime();
        Main.markDirty(true);
    }

    // Text without a typing effect is always shown in full.
    public boolean isScrollDone() {
        return true;
    }

    public final boolean isPageOpen() {
        return pageOpen;
    }

    public final boolean hasMorePages() {
        return pageOffset > 0 || lineStart < -1;
    }

    public final void layoutPage() {
        int line = lineStart + 1;
        pageLength = 0;
        int style = -1;
        computeOffset();
        int offset = charOffset;

        // Stops at the end of the text, when the page is full, or when the 100-line table is
        // exhausted.
        while (offset < text.length() && line < maxLines && pageOffset + pageLength < 100) {
            style = Main.selectFontIndex(style, text, offset, fontHeight, fontWidth);
            
            if (glyphWidths[pageOffset + pageLength] < 0) {
                glyphWidths[pageOffset + pageLength] = (short) Main.measureLine(style, glyphLimit, text, offset);
            }
            
            line += 0 + Main.getFontHeight(style);
            
            // With autoAdvance a line must fit strictly below maxLines, and the line is counted
            // even when it does not fit.
            if (autoAdvance ? line < maxLines : line <= maxLines) {
                offset += glyphWidths[pageOffset + pageLength];
                if (!autoAdvance) {
                    pageLength++;
                }
            }
            
            if (autoAdvance) {
                pageLength++;
            }
            
            // "{p}" inside the last line forces a page break
            int segmentStart = offset - glyphWidths[pageOffset + pageLength - 1];
            int nextPage;
            if ((nextPage = text.indexOf("{p}", segmentStart)) >= segmentStart && nextPage < offset && breakOnMarker) {
                break;
            }
        }
        
        // A page is open while text remains and further lines can still be recorded.
        if (offset < text.length() && pageOffset + pageLength < 100) {
            setPageOpen(true);
        } else if (autoAdvance && wrapAtEnd && charOffset < text.length()) {
            setPageOpen(true);
        } else {
            setPageOpen(false);
        }
    }

    public final int getAlpha() {
        return ((!isPageOpen() && isScrollDone()) || finished) ? -128 : align;
    }

    public final void computeOffset() {
        // Rebuilds the page's starting character index by adding up the counts of all lines before
        // it.
        charOffset = 0;
        for (int i = 0; i < pageOffset; i++) {
            charOffset += glyphWidths[i];
        }
    }

    public final void rewindPage() {
        int line = 0;
        boolean marked = false;
        int offset = charOffset;
        int style = Main.selectFontIndex(-1, text, offset, fontHeight, fontWidth);
        int lineAdvance = Main.getFontHeight(style);
        line += 0 + lineAdvance;

        // Steps back one line at a time until a page's worth of lines is collected or a second
        // page-break marker is met.
        while (line <= maxLines && pageOffset > 0) {
            int markStart = offset - glyphWidths[pageOffset - 1];
            int nextMark;
            if ((nextMark = text.indexOf("{p}", markStart)) >= markStart && nextMark < offset && breakOnMarker) {
                if (marked) {
                    break;
                }
                marked = true;
            }

            pageOffset--;
            offset = markStart;
            style = Main.selectFontIndex(-1, text, offset, fontHeight, fontWidth);
            lineAdvance = Main.getFontHeight(style);
            line += 0 + lineAdvance;
        }
    }

    public final void open(long textId, int fontWidth, int fontHeight, int align) {
        this.textId = textId;
        glyphLimit = Main.rectWidth(textId);
        maxLines = Main.rectHeight(textId);
        this.fontWidth = fontWidth;
        this.fontHeight = fontHeight;
        pageOffset = 0;
        charOffset = 0;
        pageOpen = true;
        this.align = align;
        // Clears the measured counts because the rectangle size, and with it the line breaks, may
        // have changed.
        resetGlyphs();
    }

    public final void setText(String text) {
        TextPager.text = text;
        resetGlyphs();
        resetState();
        layoutPage();
    }

    public final void clearText() {
        text = null;
    }

    public void update() {
        int dir = Main.getDirectionMask();
        int previousPageOffset = pageOffset;

        // Key 1 goes to the previous page and key 4 to the next one. Moving forward is undone
        // below when no further page is open.
        if (dir == 1) {
            rewindPage();
        } else if (dir == 4) {
            pageOffset += pageLength;
        }

        if (pageOffset < 0) {
            pageOffset = 0;
        } else if (pageOffset > previousPageOffset && !isPageOpen()) {
            pageOffset = previousPageOffset;
        }

        if (pageOffset != previousPageOffset) {
            layoutPage();
            Main.markDirty(true);
            Main.clearActions();
        }
    }

    private void setPageOpen(boolean open) {
        // The callback fires only on an actual change.
        if (open != pageOpen) {
            pageOpen = open;
            Main.refreshSelection();
        }
    }

    private void resetGlyphs() {
        for (int i = 0; i < 100; i++) {
            glyphWidths[i] = -1;
        }
    }

    private void resetState() {
        pageOffset = 0;
        charOffset = 0;
        pageOpen = true;
        lineStart = -1;
        if (wrapAtEnd) {
            // Starts scrolled by a full page height and already finished.
            scrollDelta = maxLines;
            setFinished(true);
        } else {
            scrollDelta = 0;
        }
        charTimer = 0;
        charIndex = 0;
        drawnWidth = 0;
        lineCount = 0;
        lastTime = Main.getClockTime();
    }
}
