import javax.microedition.lcdui.Graphics;

/**
 * Vertical text list with an optional slide-in reveal, back-and-forth scrolling of the focused
 * item when it is wider than the list, and blinking markers when items are hidden above or below.
 */
public final class FontRenderer extends GameState {

    //<editor-fold defaultstate="collapsed" desc="variables">
    public byte lineGap; // row height in the list for font sizes of 8 and above
    public byte rowSpacing; // row height in the list for font sizes below 8
    private SpriteSheet iconSet;

    /**
     * Frame counter: modulo 15 picks the icon frame, and bits 0-2 make the scroll markers blink.
     */
    public int blinkCounter;
    private int cursorIndex;
    /**
     * when set, moving to the next item skips the reveal animation
     */
    private boolean enabled = true;
    /**
     * left edge of the list
     */
    private int listX;
    /**
     * top edge of the list
     */
    private int listY;
    /**
     * width of the list
     */
    private int listWidth;
    /**
     * height of the list
     */
    private int listHeight;
    /**
     * number of rows that fit on screen
     */
    private int visibleRows;
    /**
     * index of the item in focus
     */
    private int selectedIndex;
    /**
     * index of the first visible item
     */
    private int firstVisible;
    /**
     * y position of the first visible row
     */
    private int firstRowY;
    /**
     * distance between the tops of two rows
     */
    private int rowPitch;
    /**
     * font face for list drawing
     */
    private int fontFace;
    /**
     * font size for the item in focus
     */
    private int selectedFontSize;
    /**
     * font size for the items
     */
    private int fontSize;
    /**
     * item space in pixels
     */
    private int rowGap;
    /**
     * alignment of the items: 1 centered, 2 right, anything else left
     */
    private int alignment;
    /**
     * height of an item
     */
    private int rowHeight;
    /**
     * text widths of the items and x positions of the items
     */
    private int[] itemWidths, colWidths;
    /**
     * string array containing all items
     */
    private String[] items2;
    /**
     * frames waited before the focused text scrolls again
     */
    private int scrollWait;
    /**
     * extra space kept at the end of a scrolled text
     */
    private int scrollMargin;
    /**
     * current speed and direction of text scrolling
     */
    private int scrollSpeed;
    /**
     * current offset for text scrolling
     */
    private int scrollOffset;
    /**
     * speed the text scrolling starts with
     */
    private int baseScrollSpeed;
    /**
     * sync var for scrolling text, this is used for wait some time after the item scrolled completely
     */
    private int scrollPause;
    /**
     * number of rows already revealed by the slide-in animation
     */
    private int revealedRows;
    /**
     * if true the rows slide in one after another
     */
    private boolean aMode;
    /**
     * horizontal offset of the rows sliding in
     */
    private int slideOffset;
    /**
     * frames left before the next row starts sliding in
     */
    private int slideCountdown;
    /**
     * frames each row takes to slide in
     */
    private int slideFrames;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="private void initList(...)">
    private void initList(int x, int y,
                         int width, int height,
                         String[] items,
                         int face, int style,
                         int itemFontSize, int focusedFontSize,
                         int delay,
                         int selected,
                         int scrollStep,
                         boolean scroll) {
        listX = x;
        listY = y;
        listWidth = width;
        listHeight = height;
        fontFace = 0;
        fontSize = itemFontSize;
        selectedFontSize = focusedFontSize;
        rowGap = 2;
        items2 = items;
        this.alignment = 1;
        colWidths = itemWidths = null;
        aMode = scroll;

        if (itemFontSize < 8) {
            rowHeight = rowSpacing;
        } else {
            rowHeight = lineGap;
        }
        rowPitch = rowHeight + rowGap;
        revealedRows = 0;
        slideCountdown = slideFrames - 1;
        if (aMode) {
            slideOffset = clipAMapId;
        } else {
            slideOffset = 0;
        }
        scrollMargin = measureText("W", fontFace, fontSize <= 4);

        scrollSpeed = baseScrollSpeed;

        scrollOffset = 0;
        scrollWait = 0;
        selectedIndex = selected;
        visibleRows = 0;
        firstVisible = 0;
        colWidths = new int[items2.length];
        itemWidths = new int[items2.length];
        // Two row heights are kept free for the markers above and below, e.g. height 100,
        // rowHeight 12, rowGap 2 gives (100 - 24) / 14 = 5 rows.
        visibleRows = listHeight - (rowHeight << 1);
        visibleRows /= rowPitch;
        visibleRows = visibleRows >= items2.length ? items2.length : visibleRows;
        // When only one item would be hidden, all items are shown instead, so the list never
        // scrolls for a single row.
        if (visibleRows + 1 == items2.length) {
            visibleRows = items2.length;
        }
        // The row block is visibleRows * rowPitch - rowGap tall, since the last row has no
        // trailing gap, and it is centered vertically; >> binds after + and -, e.g. (100 - 70 + 2)
        // >> 1 = 16.
        firstRowY = listY + (listHeight - visibleRows * rowPitch + rowGap >> 1);
        int tmpW = 0;
        for (int i = 0; i < items2.length; i++) {
            String s = items2[i];
            tmpW = measureText("...", fontFace, fontSize <= 4);
            // The full width is kept even when the shown text is cut, because advance() compares
            // it with listWidth to decide whether the focused item scrolls.
            itemWidths[i] = measureText(s, fontFace, itemFontSize < 8);
            if (itemWidths[i] >= listWidth) {
                s = "" + clipText(s, 0, fontFace, fontSize, listWidth - tmpW) + "...";
            }
            if (alignment == 1) {
                // colWidths holds the x position of each item, here (listWidth - width) / 2 from
                // the left edge.
                colWidths[i] = listX + (listWidth - measureText(s, fontFace, itemFontSize < 8) >> 1);
            } else if (alignment == 2) {
                colWidths[i] = listX + listWidth - measureText(s, fontFace, itemFontSize < 8);
            } else {
                colWidths[i] = listX;
            }
        }
        // An out-of-range selection falls back to the first item.
        if (selectedIndex >= items2.length) {
            selectedIndex = 0;
        }
        // The selection becomes the top row, but the window is clamped so the last page stays
        // full, e.g. 10 items, 4 rows, selected 8 gives firstVisible 6.
        if (selectedIndex >= visibleRows) {
            firstVisible = selectedIndex;
            if (firstVisible + visibleRows >= items2.length) {
                firstVisible = items2.length - visibleRows;
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="private void setItem(int index, String colorMap)">
    private void setItem(int index, String colorMap) {
        // Indexes past the end are ignored; a negative index throws
        // ArrayIndexOutOfBoundsException.
        if (index >= items2.length) {
            return;
        }
        items2[index] = colorMap;
        int tmpW = measureText("...", fontFace, fontSize <= 4);
        itemWidths[index] = measureText(colorMap, fontFace, fontSize < 8);
        if (itemWidths[index] >= listWidth) {
            colorMap = "" + clipText(colorMap, 0, fontFace, fontSize, listWidth - tmpW) + "...";
        }
        if (alignment == 1) {
            colWidths[index] = listX + (listWidth - measureText(colorMap, fontFace, fontSize < 8) >> 1);
        } else if (alignment == 2) {
            colWidths[index] = listX + listWidth - measureText(colorMap, fontFace, fontSize < 8);
        } else {
            colWidths[index] = listX;
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="private void advance()">
    private void advance() {
        // Previous wins when both directions are pending. Each move restarts scrolling so the new
        // focus starts at its left edge after the pause.
        if (prevRequested || prevHeld) {
            prevRequested = false;
            prevHeld = false;
            selectedIndex--;
            scrollWait = 0;
            scrollOffset = 0;
            scrollSpeed = baseScrollSpeed;
            // Moving above the top row scrolls the window up by one, and the index is then clamped
            // to 0 and to the window.
            if (selectedIndex < firstVisible) {
                firstVisible--;
            }
            if (selectedIndex < 0) {
                selectedIndex = 0;
                firstVisible = 0;
            }
            if (selectedIndex < firstVisible) {
                selectedIndex = firstVisible;
            }
        } else if (nextRequested || nextHeld) {
            nextRequested = false;
            nextHeld = false;
            // With enabled set, moving down ends any reveal still running.
            if (enabled) revealedRows = visibleRows;
            selectedIndex++;
            scrollWait = 0;
            scrollOffset = 0;
            scrollSpeed = baseScrollSpeed;
            if (selectedIndex - firstVisible >= visibleRows) {
                firstVisible++;
            }
            // Past the last item the selection stays on it and the window shows the final page.
            if (selectedIndex >= items2.length) {
                selectedIndex = items2.length - 1;
                firstVisible = items2.length - visibleRows;
            }
            if (selectedIndex >= firstVisible + visibleRows) {
                selectedIndex = firstVisible + visibleRows - 1;
            }
        }
        if (revealedRows < visibleRows) {
            // rows still sliding in: start the next one when the countdown runs out
            if (slideCountdown-- < 1) {
                revealedRows++;
                if (aMode) {
                    slideOffset = clipAMapId;
                } else {
                    slideOffset = 0;
                }
                slideCountdown = slideFrames - 1;
            }
            // The slide offset shrinks by clipAMapId / slideFrames each frame and snaps to 0 once
            // offset / 3 is no longer positive.
            if (slideOffset / 3 > 0) {
                slideOffset -= clipAMapId / slideFrames;
            } else {
                slideOffset = 0;
            }
        } else {
            // focused text wider than the list scrolls back and forth
            if (itemWidths[selectedIndex] > listWidth) {
                // The text waits more than scrollPause frames before moving, both at the start and
                // after each reversal, because scrollWait is reset there.
                if (scrollWait++ > scrollPause) {
                    scrollOffset -= scrollSpeed;
                    // Direction flips once the text end plus scrollMargin is in view, or once the
                    // offset returns to 0 on the way back, e.g. width 150, list 100, margin 8
                    // turns below -58.
                    if (scrollSpeed > 0 && scrollOffset < -(itemWidths[selectedIndex] - listWidth + scrollMargin) || scrollSpeed < 0 && scrollOffset > 0) {
                        scrollSpeed = -scrollSpeed;
                        scrollWait = 0;
                    }
                }
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="private void paintItems(Graphics g)">
    private void paintItems(Graphics g) {
        String c = null;
        int td = 0;
        int item = 0;
        for (int i = 0; i < visibleRows; i++) {
            item = firstVisible + i;
            td = firstRowY + i * rowPitch;
            c = items2[item];
            // Without slide mode every row counts as revealed, so no row is held back.
            if (!aMode) {
                revealedRows = visibleRows;
            }
            if (i > revealedRows) {
                // Returning here also skips the scroll markers drawn after the loop, so they stay
                // hidden until the reveal reaches this row.
                return;
            }
            int clip = 0;
            if (itemWidths[item] > listWidth) {
                if (item == selectedIndex) {
                    // Only the focused row scrolls; other long rows are cut and end in "...".
                    clip = findCutIndex(c, scrollOffset, fontFace, fontSize);
                    c = clipText(items2[item], scrollOffset, fontFace, fontSize, listWidth - scrollMargin);
                } else {
                    c = "" + clipText(c, 0, fontFace, fontSize, listWidth - measureText("...", fontFace, fontSize <= 4));
                    c = c + "...";
                }
            }

            if (item == selectedIndex) {
                if (revealedRows == i) {
                    // icon 1
                    iconSet.draw(
                            g,
                            colWidths[item] + clip - 1 * (slideOffset << 1) / 3 + clipAMapId,
                            td + (rowSpacing >> 1) - (iconSet.scaledSize((blinkCounter) % 15) >> 1),
                            (blinkCounter) % 15);
                    // A negative slide offset is treated as 0, so the text never sits right of its
                    // column.
                    drawText(g, c, colWidths[item] + clip - (slideOffset / 3 >= 0 ? slideOffset / 3 : 0), td, fontFace, selectedFontSize, 0, 0);
                    //icon 2
                    if (item + 1 < visibleRows) {
                        iconSet.draw(
                                g,
                                colWidths[item + 1] - ((slideOffset << 1) / 3) - ((clipAMapId << 1) / 3) + clipAMapId,
                                td + rowPitch + (rowSpacing >> 1) - (iconSet.scaledSize((blinkCounter) % 15) >> 1),
                                (blinkCounter) % 15);
                        drawText(g, items2[item + 1], colWidths[item + 1] - slideOffset / 3 - (clipAMapId / 3), td + rowPitch, fontFace, fontSize, 0, 0);
                    }
                    //icon 3
                    if (item + 2 < visibleRows) {
                        iconSet.draw(
                                g,
                                colWidths[item + 2] - 1 * (slideOffset << 1) - ((((clipAMapId << 1) / 3)) << 1) + clipAMapId,
                                td + rowPitch + (rowPitch >> 1) + (rowSpacing >> 1) - (iconSet.scaledSize((blinkCounter) % 15) >> 1),
                                (blinkCounter) % 15);
                        drawText(g, items2[item + 2], colWidths[item + 2] - slideOffset / 3 - ((clipAMapId / 3) << 1), td + rowPitch + rowPitch, fontFace, fontSize, 0, 0);
                    }
                } else {
                    drawText(g, c, colWidths[item] + clip, td, fontFace, selectedFontSize, 0, 0);

                }
            } else {
                if (revealedRows == i || revealedRows == i - 1 || revealedRows == i - 2) {
                    // icon 1
                    iconSet.draw(
                            g,
                            colWidths[item] - 1 * (slideOffset << 1) / 3 + clipAMapId,
                            td + (rowSpacing >> 1) - (iconSet.scaledSize((blinkCounter) % 15) >> 1),
                            (blinkCounter) % 15);
                    drawText(g, c, colWidths[item] - (slideOffset / 3 >= 0 ? slideOffset / 3 : 0), td, fontFace, fontSize, 0, 0);
                    //icon 2
                    if (item + 1 < visibleRows) {
                        iconSet.draw(
                                g,
                                colWidths[item + 1] - ((slideOffset << 1) / 3) - ((clipAMapId << 1) / 3) + clipAMapId,
                                td + rowPitch + (rowSpacing >> 1) - (iconSet.scaledSize((blinkCounter) % 15) >> 1),
                                (blinkCounter) % 15);
                        drawText(g, items2[item + 1], colWidths[item + 1] - slideOffset / 3 - (clipAMapId / 3), td + rowPitch, fontFace, fontSize, 0, 0);
                    }
                    //icon 3
                    if (item + 2 < visibleRows) {
                        iconSet.draw(
                                g,
                                colWidths[item + 2] - 1 * (slideOffset << 1) - ((((clipAMapId << 1) / 3)) << 1) + clipAMapId,
                                td + rowPitch + (rowPitch >> 1) + (rowSpacing >> 1) - (iconSet.scaledSize((blinkCounter) % 15) >> 1),
                                (blinkCounter) % 15);
                        drawText(g, items2[item + 2], colWidths[item + 2] - slideOffset / 3 - ((clipAMapId / 3) << 1), td + rowPitch + rowPitch, fontFace, fontSize, 0, 0);
                    }
                } else {
                    drawText(g, c, colWidths[item], td, fontFace, fontSize, 0, 0);
                }
            }
        }
        // Markers show for 4 frames out of every 8, and only when items are hidden on that side.
        if (firstVisible > 0 && (blinkCounter & 7) > 3) {
            drawText(g, "{", listX + (listWidth - measureText("{", fontFace, fontSize <= 4) >> 1), firstRowY - rowHeight, 0, fontSize, 0, 0);
        }
        if (firstVisible + visibleRows < items2.length && (blinkCounter & 7) > 3) {
            drawText(g, "}", listX + (listWidth - measureText("{", fontFace, fontSize <= 4) >> 1), firstRowY + visibleRows * rowPitch - rowGap, 0, fontSize, 0, 0);
        }
    }
    //</editor-fold>
}
