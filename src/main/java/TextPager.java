/*
 * Splits a string into pages of lines that fit a rectangle, draws the current page and moves
 * between pages, optionally typing it out. Line lengths are measured lazily into a static
 * 100-entry cache; pageOffset is the page's first line, and charOffset, summed from the cache, is
 * its first character. open sets the rectangle, the fonts and the element getMoreElement returns,
 * and setText resets position and lays out the first page. After that, update or advance move
 * between pages and call layoutPage to recompute pageLength and hasNext. Page state is static, so
 * all instances share one position.
 */
import javax.microedition.lcdui.Graphics;

public class TextPager {
    public long textRect;
    public boolean autoAdvance;
    public boolean typingMode;
    public boolean finished;
    public boolean wrapAtEnd;
    public boolean breakOnMarker;
    public int bodyFont;
    public int headingFont;
    private static boolean hasNext;
    public static String text;
    public static int pageOffset;
    private int pageHeight;
    private int pageWidth;
    public static int charOffset;
    /**
     * Measured line lengths in characters, indexed by absolute line number from the start of text;
     * -1 marks a line not yet measured, and layoutPage never goes past entry 99.
     */
    public static short[] lineLengths = new short[100];
    public static int pageLength;
    public static int lastTime;
    /**
     * lineStart + 1 is the starting y in layoutPage and lineStart + 1 + scrollDelta is the drawing
     * y, so the reset value -1 starts both at 0.
     */
    public static int lineStart;
    /**
     * With wrapAtEnd, resetState sets this to pageHeight, drawing the text one page lower; advance
     * clears it once the pager is finished.
     */
    public static int scrollDelta;
    public static int typedChars;
    public static int typingLine;
    public static int typingLineOffset;
    public static int typingLineY;
    private int moreElement;
    private boolean centered;

    public TextPager() {
        centered = false;
        autoAdvance = false;
        typingMode = false;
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
        Main.beginClip(textRect, x, y);
        int anchor = centered ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;

        // Lines already typed on the page are redrawn only on a full repaint; the line being typed
        // is drawn on every call.
        if (typingMode && !isTypingDone()) {
            if (Main.isFullRepaint()) {
                Main.drawTextLines(graphics, 0, 0, text, charOffset, lineLengths, pageOffset, typingLine - pageOffset, headingFont, bodyFont, anchor);
            }
            // The cached length is swapped for typedChars so drawTextLines renders only the typed
            // prefix, such as 7 characters of a 20 character line. It is then restored because
            // layout and typing read the real length.
            short savedLength = lineLengths[typingLine];
            lineLengths[typingLine] = (short) typedChars;
            Main.drawTextLines(graphics, 0, typingLineY, text, typingLineOffset, lineLengths, typingLine, 1, headingFont, bodyFont, anchor);
            lineLengths[typingLine] = savedLength;
        } else {
            Main.drawTextLines(graphics, 0, 1 + lineStart + scrollDelta, text, charOffset, lineLengths, pageOffset, pageLength, headingFont, bodyFont, anchor);
        }

        Main.endClip();
    }

    public final void advance() {
        // While typing, a press completes the page instead of turning it: the skipped lines'
        // lengths are added to typingLineOffset and the last line is shown in full.
        if (!isTypingDone()) {
            for (int i = typingLine; i < pageOffset + pageLength - 1; i++) {
                typingLineOffset += lineLengths[i];
            }
            typingLine = pageOffset + pageLength - 1;
            typedChars = lineLengths[typingLine];
        } else {
            // If finished with scrollDelta still pending, the press only removes that offset and
            // the page stays.
            if (finished && scrollDelta > 0) {
                scrollDelta = 0;
            } else {
                pageOffset += pageLength;

                if (typingMode) {
                    typedChars = 0;
                    // typingLineOffset moves to the new page's first character by adding the
                    // length of every line passed over.
                    for (int i = typingLine; i < pageOffset; i++) {
                        typingLineOffset += lineLengths[i];
                    }
                    typingLine = pageOffset;
                    typingLineY = 0;
                }

                // Steps back one line so the next page starts with the last line of this one,
                // which autoAdvance counted even when it did not fit.
                if (autoAdvance) {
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
    public boolean isTypingDone() {
        return true;
    }

    public final boolean hasNextPage() {
        return hasNext;
    }

    public final boolean hasPreviousPage() {
        return pageOffset > 0 || lineStart < -1;
    }

    public final void layoutPage() {
        int y = lineStart + 1;
        pageLength = 0;
        int style = -1;
        computeOffset();
        int offset = charOffset;

        // Lines are added until the text ends, the page height is used up, or the 100-entry cache
        // is full.
        while (offset < text.length() && y < pageHeight && pageOffset + pageLength < 100) {
            style = Main.selectFontIndex(style, text, offset, headingFont, bodyFont);
            
            // Only unmeasured lines are measured, so revisiting a page reuses the cached lengths.
            if (lineLengths[pageOffset + pageLength] < 0) {
                lineLengths[pageOffset + pageLength] = (short) Main.measureLine(style, pageWidth, text, offset);
            }
            
            y += Main.getFontHeight(style);
            
            // With autoAdvance a line must fit strictly below pageHeight, and the line is counted
            // even when it does not fit.
            if (autoAdvance ? y < pageHeight : y <= pageHeight) {
                offset += lineLengths[pageOffset + pageLength];
                if (!autoAdvance) {
                    pageLength++;
                }
            }
            
            if (autoAdvance) {
                pageLength++;
            }
            
            // "{p}" inside the last line forces a page break
            int segmentStart = offset - lineLengths[pageOffset + pageLength - 1];
            int markerPos;
            if ((markerPos = text.indexOf("{p}", segmentStart)) >= segmentStart && markerPos < offset && breakOnMarker) {
                break;
            }
        }
        
        // Another page exists while text remains and the cache has room; with autoAdvance and
        // wrapAtEnd, any text left from charOffset on also keeps it.
        if (offset < text.length() && pageOffset + pageLength < 100) {
            setHasNext(true);
        } else if (autoAdvance && wrapAtEnd && charOffset < text.length()) {
            setHasNext(true);
        } else {
            setHasNext(false);
        }
    }

    public final int getMoreElement() {
        // Returns -128 when there is no further page and typing is done, or when finished;
        // otherwise it returns the element given to open.
        return ((!hasNextPage() && isTypingDone()) || finished) ? -128 : moreElement;
    }

    public final void computeOffset() {
        charOffset = 0;
        // Sums the cached lengths of every line before pageOffset, which must all have been
        // measured; a -1 entry would shift the offset.
        for (int i = 0; i < pageOffset; i++) {
            charOffset += lineLengths[i];
        }
    }

    public final void rewindPage() {
        int height = 0;
        boolean marked = false;
        int offset = charOffset;
        int style = Main.selectFontIndex(-1, text, offset, headingFont, bodyFont);
        int lineAdvance = Main.getFontHeight(style);
        height += lineAdvance;

        while (height <= pageHeight && pageOffset > 0) {
            int previousLineStart = offset - lineLengths[pageOffset - 1];
            int markerPos;
            if ((markerPos = text.indexOf("{p}", previousLineStart)) >= previousLineStart && markerPos < offset && breakOnMarker) {
                if (marked) {
                    break;
                }
                marked = true;
            }

            pageOffset--;
            offset = previousLineStart;
            style = Main.selectFontIndex(-1, text, offset, headingFont, bodyFont);
            lineAdvance = Main.getFontHeight(style);
            height += lineAdvance;
        }
    }

    public final void open(long textRect, int bodyFont, int headingFont, int moreElement) {
        this.textRect = textRect;
        pageWidth = Main.rectWidth(textRect);
        pageHeight = Main.rectHeight(textRect);
        this.bodyFont = bodyFont;
        this.headingFont = headingFont;
        pageOffset = 0;
        charOffset = 0;
        hasNext = true;
        this.moreElement = moreElement;
        // Cached lengths depend on the page width, so they are cleared.
        resetLineLengths();
    }

    public final void setText(String text) {
        TextPager.text = text;
        resetLineLengths();
        resetState();
        // layoutPage uses the size and fonts set by open, so open must come first.
        layoutPage();
    }

    public final void clearText() {
        text = null;
    }

    public void update() {
        int dir = Main.getDirectionMask();
        int previousPageOffset = pageOffset;

        // Direction 1 rewinds a page and 4 moves forward by the current page length; other values
        // leave the position unchanged.
        if (dir == 1) {
            rewindPage();
        } else if (dir == 4) {
            pageOffset += pageLength;
        }

        if (pageOffset < 0) {
            pageOffset = 0;
        } else if (pageOffset > previousPageOffset && !hasNextPage()) {
            pageOffset = previousPageOffset;
        }

        if (pageOffset != previousPageOffset) {
            // Only a real change relays out and calls markDirty(true) and clearActions.
            layoutPage();
            Main.markDirty(true);
            Main.clearActions();
        }
    }

    private void setHasNext(boolean next) {
        if (next != hasNext) {
            hasNext = next;
            Main.refreshSelection();
        }
    }

    private void resetLineLengths() {
        for (int i = 0; i < 100; i++) {
            lineLengths[i] = -1;
        }
    }

    private void resetState() {
        pageOffset = 0;
        charOffset = 0;
        hasNext = true;
        lineStart = -1;
        // wrapAtEnd starts the text one page lower and already marked finished.
        if (wrapAtEnd) {
            scrollDelta = pageHeight;
            setFinished(true);
        } else {
            scrollDelta = 0;
        }
        typedChars = 0;
        typingLine = 0;
        typingLineOffset = 0;
        typingLineY = 0;
        lastTime = Main.getClockTime();
    }
}
