import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints every screen of the game from one method, picking the layout by the inherited screen id
 * and reading layout metrics kept as fields.
 */
public final class FontRenderer extends GameState {

    private Image backgroundImage;
    private int phase;
    private int foregroundColor;
    private int activeIndex;
    private int selectedCol;
    private boolean[] achievements;
    private byte fillMode;
    private int selectedIndex;
    private int focusIndex;
    private byte itemGap;
    private boolean busy;
    public byte lineGap;
    public int blinkCounter;
    public byte rowSpacing;
    private boolean fireHeld = false;

    private int initStep;
    private Image bannerImage;
    private Image markImage;
    private Image badgeImage;
    private int margin;

    private int headerHeight;
    private int footerHeight;
    private int leftMargin;
    private boolean hasHeader;
    private int savedValue;
    private boolean confirmed;
    private boolean dialogMode;
    private boolean hasBackground;
    private boolean showLogo;
    private TileMap board;
    private int mode2;
    /**
     * Its length sets how far selectedIndex can move on screens 31 to 33: the "<" and ">" arrows
     * are hidden at index 0 and at length - 1.
     */
    private int[] codeTable = { 1, 10, 15, 11, 12, 13, 14, 16 };
    /**
     * Indexed by selectedIndex on screen 35, so selectedIndex must stay within 0..2 there.
     */
    private boolean[] bonusFlags = new boolean[3];
    /**
     * One value per box on screen 47, indexed 0..2; each box shows 100 minus its entry, so 30 is
     * shown as "70%".
     */
    private int[] percents = new int[3];
    private TextScroller animator;
    private int cash;
    private String[] cardNames;
    /**
     * Ten fixed-width cells on screen 38; the cursor position cursorPos is expected to lie in
     * 0..9.
     */
    private char[] nameChars = new char[10];
    private String[][] optionTable;
    private int cursorPos;
    private boolean columnVisible;
    private int clockHours;
    private int clockMinutes;

    private String[] labels;
    private String[] opponentNames;
    private String hintText;
    private Image emblemImage;
    private boolean hasHint = false;
    private boolean hasAlert = false;
    /**
     * All entries lie in 80..87, so subtracting 80 gives an index 0..7 into rankOrder; the entries
     * also serve as string ids on screen 38.
     */
    private int[] keyCodeMap = {
        86, 83, 87, 85, 81, 80, 84, 82
    };
    private boolean[] enabledItems;
    /**
     * Eight distinct values, one per row of eight entries in cardNames.
     */
    private static final byte[] rankOrder = new byte[] {
        16, 1, 15, 11, 14, 13, 10, 12
    };
    private String footerText;
    private boolean bonusEnabled;
    private int scoreB;
    private int scoreA;
    private String labelTextA;
    private String labelTextB;

    /**
     * Resets the clip first, because earlier draws and sprite-frame clips may have left it
     * narrowed.
     */
    public final void drawScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (screen == 30) {
            // The board is repainted only on frames where confirmed is set, and the flag is
            // cleared right after. Later frames draw the overlay on top of whatever is already on
            // screen.
            if (confirmed) {
                if (board != null)
                    board.render(g, false);
                confirmed = false;
            }
            if (dialogMode) {
                // The panel is inset by leftMargin / 2 on each side and by three margins top and
                // bottom. For example, with a 240x320 screen, leftMargin 16 and margin 10, it
                // spans x 8..232 and y 30..290.
                paintHatch(g, leftMargin >> 1, margin * 3, screenWidth - leftMargin, screenHeight - margin * 6); // draw pattern
            } else if (hasBackground) {
                drawTitleScreen(g, "", false);
            } else {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight); // fill rectangle
            }
            paintItems(g); // draw menu items
            animator.paint(g);
        } else if (screen == 11) {
            board.render(g, true);
        } else if (screen == 19) {
            if (board != null)
                if (confirmed) {
                    board.render(g, false);
                    confirmed = false;
                }
            paintHatch(g, leftMargin >> 1, margin * 3, screenWidth - leftMargin, screenHeight - margin * 6); // draw pattern
            paintItems(g); // draw menu items
        } else if (screen == 1) {
            g.setColor(0xffffff);
            // initStep is shown 1-based and capped at 12 steps. Multiplying before dividing keeps
            // precision: step 5 on a 240-wide screen gives 6 * 240 / 12 = 120 px.
            int progress = initStep + 1;
            if (progress > 12) {
                progress = 12;
            }
            g.fillRect(0, screenHeight - 4, (progress * screenWidth) / 12, 4);
        } else if (screen == 2) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight); // fill rectangle
            paintItems(g); // draw menu items
        } else if (screen == 3) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight); // fill rectangle
            // Anchor 20 is Graphics.TOP | LEFT, so the image is centred by offsetting it by half
            // the size difference; a larger image gets negative coordinates.
            g.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) >> 1, (screenHeight - backgroundImage.getHeight()) >> 1,
                    20); // draw image
        } else if (screen == 6) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight); // fill rectangle
            paintItems(g); // draw menu items
            animator.paint(g);
        } else if (screen == 5) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight); // fill rectangle
            g.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) >> 1, (screenHeight - backgroundImage.getHeight()) >> 1,
                    20); // draw image
        } else if (screen == 8) {
            drawTitleScreen(g, "", true);
            paintItems(g); // draw menu items
        } else if (screen == 31 || screen == 32 || screen == 33 || screen == 44 || screen == 45 || screen == 46) {
            drawTitleScreen(g, "", false);
            // Content starts three quarters of a margin below the header; for example, margin 16
            // gives headerHeight + 8 + 4.
            int y = headerHeight + (margin >> 1) + (margin >> 2);
            if (screen == 45) {
                // Screen 45 uses one tall panel. The other screens use two: one around the label
                // rows and one starting below the footer band.
                paintHatch(g, leftMargin >> 1, y - (lineGap >> 1), screenWidth - leftMargin, screenHeight - (margin << 1) - headerHeight);
            } else {
                paintHatch(g, leftMargin >> 1, y - (lineGap >> 1), screenWidth - leftMargin, footerHeight + (lineGap << 1) + headerHeight - y
                                + lineGap);
                paintHatch(g, leftMargin >> 1, headerHeight + margin + footerHeight + (lineGap >> 1) + lineGap, screenWidth - leftMargin,
                        screenHeight - (margin << 1) - footerHeight - headerHeight - (lineGap << 1));
            }
            for (int i = 0; i < labels.length; i++) {
                // In mode2 5 each label takes two row steps instead of one.
                if (mode2 == 5) {
                    y += rowSpacing;
                }
                if (screen != 45) {
                    // Shift binds looser than minus, so this is (screenWidth - width) >> 1, which
                    // centres the text. The same form is used for centring throughout.
                    drawText(g, labels[i], screenWidth - measureText(labels[i], -1, true) >> 1, y, -1, 0, 1, 0);
                }
                y += rowSpacing;
            }
            if (screen != 45 && mode2 != 5) {
                drawText(g, hintText, screenWidth - measureText(hintText, 0, false) >> 1, footerHeight + headerHeight, 0, 16, 1, 0);
            }
            if (screen == 31 || screen == 32 || screen == 33) {
                if (selectedIndex > 0) {
                    // y has already moved past the last row, so y - rowSpacing is that row. Adding
                    // (rowSpacing - lineGap) / 2 centres a line of text within it.
                    drawText(g, "<", (measureText("<", 0, false) >> 1) + leftMargin, y - rowSpacing + (rowSpacing - lineGap >> 1), 0, 16, 1, 0);
                }
                int last = codeTable.length - 1;
                if (selectedIndex < last) {
                    drawText(g, ">", screenWidth - (measureText(">", 0, false) >> 1) - measureText(">", 0, true) - leftMargin, y - rowSpacing
                                    + (rowSpacing - lineGap >> 1), 0, 16, 1, 0);
                }
            }
            if (columnVisible) {
                g.setClip(0, 0, screenWidth, screenHeight);
                // Centres markImage in the area between header and screen bottom, pushed down by
                // half the footer height.
                int textY = headerHeight + (footerHeight >> 1) + (lineGap >> 1) + (screenHeight - footerHeight - headerHeight - markImage.getHeight() >> 1);
                g.drawImage(markImage, screenWidth - markImage.getWidth() >> 1, textY, 20);
                String[] lines = wrapText(getString(166), screenWidth - leftMargin, 16, 0);
                int lineY = textY + footerHeight;
                for (int i = 0; i < lines.length; i++) {
                    drawText(g, lines[i], screenWidth - measureText(lines[i], 0, false) >> 1, lineY, 0, 16, 1, 0);
                    // Wrapped lines are spaced by the line height plus 2 px.
                    lineY += lineGap + 2;
                }
            } else if (screen != 45) {
                animator.paint(g);
            } else {
                y = headerHeight + (margin >> 1) + (margin >> 2) - (lineGap >> 1);
                // centerY is the midpoint between the panel top and one margin above the screen
                // bottom.
                int centerY = y + (screenHeight - y - margin >> 1);
                for (int i = 0; i < labels.length; i++) {
                    // The labels are stacked so that the last one sits 2.5 rows above centerY.
                    // With 3 labels and rowSpacing 20, the first one is at centerY - 50 - 40 =
                    // centerY - 90.
                    drawText(g, labels[i], screenWidth - measureText(labels[i], 0, true) >> 1, centerY - (rowSpacing << 1) - (rowSpacing >> 1)
                                    - rowSpacing * (labels.length - 1) + rowSpacing * i, 0, 0, 1, 0);
                }
                drawText(g, "VS", screenWidth - measureText("VS", 0, true) >> 1, centerY - (rowSpacing >> 1), 0, 0, 1, 0);
                y = centerY + (rowSpacing << 1);
                for (int i = 0; i < opponentNames.length; i++) {
                    drawText(g, opponentNames[i], screenWidth - measureText(opponentNames[i], 0, true) >> 1, y - (rowSpacing >> 1), 0, 0, 1, 0);
                    y += rowSpacing;
                }
            }
        } else if (screen == 64) {
            drawTitleScreen(g, "", false);
            g.drawImage(emblemImage, screenWidth - emblemImage.getWidth() >> 1, screenHeight - emblemImage.getHeight() >> 1, 20);
        } else if (screen == 36) {
            board.render(g, false);
            paintHatch(g, leftMargin >> 1, margin * 3, screenWidth - leftMargin, screenHeight - margin * 6); // draw pattern
            animator.paint(g);
        } else if (screen == 48) {
            drawTitleScreen(g, "", false);
            paintHatch(g, leftMargin >> 1, margin + headerHeight, screenWidth - leftMargin, (screenHeight - headerHeight - (margin << 1)
                            - rowSpacing)); // draw pattern
            drawText(g, getString(165), (screenWidth - measureText(getString(165), 0, true) >> 1), margin + headerHeight + lineGap, 0, 0, 1,
                    0);
            paintCards(g, optionTable, 0, margin + headerHeight + rowSpacing * 3, screenWidth, screenHeight - headerHeight - (margin << 1)
                            - rowSpacing * 5 - 2, true, true, activeIndex);
        } else if (screen == 54) {
            String title = getString(63);
            if (mode2 == 4) {
                title = getString(170);
            } else if (mode2 == 5) {
                title = getString(65);
            }
            drawTitleScreen(g, title, false);
            paintHatch(g, leftMargin >> 1, margin + headerHeight, screenWidth - leftMargin, screenHeight - headerHeight - (margin << 1)
                            - rowSpacing);
            int top = headerHeight + margin + footerHeight + lineGap + (lineGap >> 1);
            int badgeY = top + (screenHeight - top - margin - lineGap >> 1) - badgeImage.getHeight() - lineGap - rowSpacing;
            // The clip is half the badge width and the image is drawn half a width to the left, so
            // only the right half of badgeImage shows.
            g.setClip(((screenWidth - (badgeImage.getWidth() >> 1)) >> 1), badgeY, badgeImage.getWidth() >> 1, badgeImage.getHeight());
            g.drawImage(badgeImage, ((screenWidth - (badgeImage.getWidth() >> 1)) >> 1) - (badgeImage.getWidth() >> 1), badgeY, 20);
            int labelY = badgeY + (badgeImage.getHeight() + (lineGap >> 1));
            drawText(g, labels[0], screenWidth - measureText(labels[0], 0, true) >> 1, labelY, 0, 0, 1, 0);
            int markY = labelY + (markImage.getHeight() - lineGap);
            // markImage holds three frames side by side. The clip is one third wide and the image
            // is drawn at the clip origin, so the first frame shows, centred over labels[1].
            g.setClip(leftMargin + ((measureText(labels[1], 0, false) - (markImage.getWidth() / 3)) >> 1), markY, markImage.getWidth() / 3,
                    markImage.getHeight());
            g.drawImage(markImage, leftMargin + ((measureText(labels[1], 0, false) - (markImage.getWidth() / 3)) >> 1), markY, 20);
            g.setClip(screenWidth - leftMargin - (((measureText(labels[2], 0, false) + (markImage.getWidth() / 3)) >> 1)), markY + lineGap,
                    markImage.getWidth() / 3, markImage.getHeight());
            // Shifting left by two thirds of the width shows the third frame through the one-third
            // clip, centred over labels[2].
            g.drawImage(markImage, screenWidth - leftMargin - (((measureText(labels[2], 0, false) + (markImage.getWidth() / 3)) >> 1))
                            - ((markImage.getWidth() / 3) << 1), markY + lineGap, 20);
            int labelRowY = markY + (markImage.getHeight() + (lineGap >> 1));
            drawText(g, labels[1], leftMargin, labelRowY, 0, 16, 1, 0);
            drawText(g, labels[2], screenWidth - leftMargin - measureText(labels[2], 0, false), labelRowY + lineGap, 0, 16, 1, 0);
        } else if (screen == 13 || screen == 14) {
            drawTitleScreen(g, screen == 13 ? getString(16) : getString(15), false);
            animator.paint(g);
        } else if (screen == 16 || screen == 17) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (board != null && confirmed) {
                board.render(g, false);
                confirmed = false;
            }
            paintHatch(g, leftMargin >> 1, margin * 3, screenWidth - leftMargin,
                    screen == 16 ? screenHeight - margin * 5 : screenHeight - margin * 6); // draw pattern
            int mode = 0;
            if (screen == 16) {
                if (mode2 >= 6) {
                    animator.paint(g);
                } else {
                    if (!busy) {
                        if (mode2 == 4) {
                            mode = 2;
                            // phase is zero-based and displayed from 1.
                            String header = getString(72) + " " + (phase + 1) + ":";
                            String text = labels[0] + " - " + labels[1] + " " + labels[2] + ":" + labels[3];
                            String[] wrapped = wrapText(text, screenWidth - (leftMargin << 1), 16, -1);
                            for (int i = 0; i < wrapped.length; i++) {
                                drawText(g, wrapped[i], (screenWidth - measureText(wrapped[i], -1, false)) >> 1, (margin * 3 + (rowSpacing >> 1))
                                                + i * lineGap, -1, 16, 0, 0);
                            }
                            drawText(g, header, (screenWidth - measureText(header, 0, true)) >> 1, margin * 3 + rowSpacing + rowSpacing, 0, 0, 0, 0);
                            String scoreText = "" + scoreA + ":" + scoreB;
                            // With bonusEnabled the two scores are shown in reverse order.
                            if (bonusEnabled) {
                                scoreText = "" + scoreB + ":" + scoreA;
                            }
                            drawText(g, scoreText, (screenWidth - measureText(scoreText, 0, true)) >> 1, margin * 3 + (rowSpacing << 1) + rowSpacing, 0, 0, 0, 0);
                        } else if (mode2 == 2) {
                            mode = 2;
                            String header = labels[0];
                            drawText(g, header, (screenWidth - measureText(header, 0, true)) >> 1, margin * 3 + (rowSpacing >> 1), 0, 0, 0, 0);
                        }
                        // When a hint or alert is shown, the card board moves down 5 * lineGap and
                        // shrinks by 4 * lineGap to make room for string 73.
                        byte gap = 0;
                        if (hasHint || hasAlert) {
                            gap = lineGap;
                            drawText(g, getString(73), (screenWidth - measureText(getString(73), 0, false)) >> 1,
                                    (margin * 3) + (rowSpacing << 2) + gap, 0, 16, 0, 0);
                        }
                        paintCards(g, optionTable, 0, margin * 3 + rowSpacing + rowSpacing + (gap * 5), screenWidth, screenHeight - margin * 5
                                        - (rowSpacing << 1) - rowSpacing - (gap << 2), true, true, mode); // draw card selection board
                        if (!hasHint && !hasAlert && !fireHeld) {
                            // Each field is zero-padded to two digits: 7 hours and 5 minutes give
                            // "07:05". This holds only for values 0..99.
                            String clock = getString(116) + " " + (clockHours / 10) + (clockHours % 10) + ":" + (clockMinutes / 10) + (clockMinutes % 10);
                            drawText(g, clock, (screenWidth - measureText(clock, 0, false)) >> 1,
                                    (((screenHeight - margin * 3 - (lineGap >> 1)) - lineGap)), 0, 16, 0, 0);
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // Placed so that a quarter of the badge hangs past the right and bottom
                        // screen edges.
                        g.drawImage(badgeImage, screenWidth - badgeImage.getWidth() + (badgeImage.getWidth() >> 2), screenHeight
                                        - badgeImage.getHeight() + (badgeImage.getHeight() >> 2), 20); // draw image
                    } else {
                        // While busy, only the wrapped string 191 is shown, starting near the
                        // vertical middle.
                        String[] wrapped = wrapText(getString(191), screenWidth - (leftMargin << 1), 0, 0);
                        for (int i = 0; i < wrapped.length; i++) {
                            drawText(g, wrapped[i], (screenWidth - measureText(wrapped[i], 0, true)) >> 1, (screenHeight - rowSpacing >> 1)
                                            + i * rowSpacing, 0, 0, 0, 0);
                        }
                    }
                }
            } else if (screen == 17) {
                if (mode2 >= 6)
                    animator.paint(g);
            }
        } else if (screen == 21) {
            drawTitleScreen(g, "", false);
            drawItemList(g, 0);
        } else if (screen == 35) {
            drawTitleScreen(g, getString(33), false);
            paintHatch(g, leftMargin >> 1, headerHeight + margin, screenWidth - leftMargin, (markImage.getHeight() + (markImage.getHeight() >> 2) + (markImage.getHeight() >> 3))); // draw pattern
            paintHatch(g, leftMargin >> 1, headerHeight + margin + markImage.getHeight() + (markImage.getHeight() >> 2)
                            + (markImage.getHeight() >> 3) + rowSpacing, screenWidth - leftMargin, (screenHeight - margin - headerHeight - margin
                            - markImage.getHeight() - (markImage.getHeight() >> 2) - (markImage.getHeight() >> 3) - (rowSpacing << 1))); // draw pattern
            // markImage holds two frames side by side. The right frame shows when
            // bonusFlags[selectedIndex] is set, the left one otherwise.
            g.setClip(((screenWidth - (markImage.getWidth() >> 1)) >> 1), headerHeight + margin + (markImage.getHeight() >> 3),
                    markImage.getWidth() >> 1, markImage.getHeight());
            g.drawImage(markImage, ((screenWidth - (markImage.getWidth() >> 1)) >> 1) - (bonusFlags[selectedIndex] ? markImage.getWidth() >> 1 : 0),
                    headerHeight + margin + (markImage.getHeight() >> 3), 20);

            // String ids 112..114 line up with selectedIndex 0..2.
            drawText(g, getString(112+selectedIndex), (screenWidth - measureText(getString(112+selectedIndex), 0, false)) >> 1, headerHeight + margin + (markImage.getHeight() >> 3)
                                + markImage.getHeight() + (lineGap >> 2), 0, 16, 0, 0);
            animator.paint(g);
        } else if (screen == 58) {
            drawTitleScreen(g, "", false);
            paintHatch(g, leftMargin >> 1, margin + headerHeight, screenWidth - leftMargin, (screenHeight - headerHeight - (margin << 1)
                            - rowSpacing)); // draw pattern
            animator.paint(g);
        } else if (screen == 56 || screen == 57) {
            drawTitleScreen(g, "", false);
            paintHatch(g, leftMargin >> 1, margin + headerHeight, screenWidth - leftMargin, (screenHeight - headerHeight - (margin << 1)
                            - rowSpacing)); // draw pattern
            animator.paint(g);
        } else if (screen != 40 && screen != 41 && screen != 42) {
            if (screen == 9 || screen == 59 || screen == 52 || screen == 34 || screen == 15) {
                int stringId = 10;
                if (screen == 52) {
                    stringId = 122;
                } else if (screen == 34) {
                    stringId = 32;
                } else if (screen == 15) {
                    stringId = 20;
                }
                drawTitleScreen(g, getString(stringId), false);
                paintItems(g); // draw menu items
            } else {
                if (screen == 37) {
                    board.render(g, false);
                    paintHatch(g, leftMargin >> 1, margin * 3, screenWidth - leftMargin, screenHeight - margin * 6); // draw pattern
                    int extra = 0;
                    int mode = 0;
                    if (mode2 == 4) {
                        mode = 1;
                        extra = rowSpacing << 1;
                        String header = getString(118) + " " + (phase + 1) + ":";
						String rowText = null;
                        String text = labels[0] + " - " + labels[1] + " " + labels[2] + ":" + labels[3];
                        String[] wrapped = wrapText(text, screenWidth - (leftMargin << 1), 16, -1);
                        for (int i = 0; i < wrapped.length; i++) {
                            drawText(g, wrapped[i], (screenWidth - measureText(wrapped[i], -1, false)) >> 1, (margin * 3 + (rowSpacing >> 1))
                                            + i * lineGap, -1, 16, 0, 0);
                        }
                        drawText(g, header, (screenWidth - measureText(header, 0, true)) >> 1, margin * 3 + rowSpacing + rowSpacing, 0, 0, 0, 0);
                    } else if (mode2 == 2) {
                        mode = 1;
						String header = null;
                        String text = labels[0];
                        drawText(g, text, (screenWidth - measureText(text, 0, true)) >> 1, margin * 3 + (rowSpacing >> 1), 0, 0, 0, 0);
                    }
                    paintCards(g, optionTable, 0, margin * 3 + rowSpacing + extra, screenWidth, screenHeight - margin * 6 - (rowSpacing << 1) - extra, true, true, mode); // draw card selection board
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(badgeImage, screenWidth - badgeImage.getWidth() + (badgeImage.getWidth() >> 2), screenHeight
                                    - badgeImage.getHeight() + (badgeImage.getHeight() >> 2), 20); // draw image
                } else if (screen == 38) {
                    drawTitleScreen(g, "", false);
                    drawText(g, getString(67), (screenWidth - measureText(getString(67), 0, true)) >> 1, headerHeight, 0, 0, 0, 0);
                    int textY = headerHeight + margin + (lineGap >> 1) + (lineGap >> 2);
                    drawText(g, getString(128), (screenWidth - measureText(getString(128), 0, false)) >> 1, textY, 0, 16, 0, 0);
                    int rowY = textY + (lineGap + (lineGap >> 1) - (lineGap >> 2));
                    // fillMode picks which of the three fields has focus: 0 is the key row, 1 the
                    // rank row, 2 the name row. Only the focused field gets the outline and
                    // arrows.
                    if (fillMode == 0) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(foregroundColor);
                        g.drawRect((leftMargin >> 1) - 1, rowY - 1, screenWidth - leftMargin + 2, (rowSpacing * 3 + 2)); // draw rectangle
                    }
                    paintHatch(g, leftMargin >> 1, rowY, screenWidth - leftMargin, (rowSpacing * 3)); // draw pattern
                    int valueY = rowY + rowSpacing;
                    String[] parts;
                    // If the text wraps, only the first two lines are drawn, half a row above and
                    // half a row below the middle of the row.
                    if ((parts = wrapText(getString(keyCodeMap[selectedIndex]), screenWidth - (leftMargin << 2) - leftMargin, 0, 0)).length > 1) {
                        drawText(g, parts[0], leftMargin + (itemGap << 1), valueY - (rowSpacing >> 1), 0, 0, 0, 0);
                        drawText(g, parts[1], leftMargin + (itemGap << 1), valueY + (rowSpacing >> 1), 0, 0, 0, 0);
                    } else {
                        drawText(g, parts[0], leftMargin + (itemGap << 1), valueY, 0, 0, 0, 0);
                    }
                    if (fillMode == 0) {
                        if (selectedIndex > 0) {
                            drawText(g, "<", leftMargin, valueY, 0, 16, 0, 0);
                        }
                        if (selectedIndex < keyCodeMap.length - 1) {
                            drawText(g, ">", screenWidth - leftMargin - measureText("<", 0, true), valueY, 0, 16, 0, 0);
                        }
                    }
                    int rankY = valueY + (rowSpacing + lineGap + lineGap);
                    drawText(g, getString(193), ((screenWidth - measureText(getString(193), 0, false)) >> 1), rankY, 0, 16, 0, 0);
                    int triRowY = rankY + (lineGap + (lineGap >> 1));
                    if (fillMode == 1) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(foregroundColor);
                        g.drawRect((leftMargin >> 1) - 1, triRowY - 1, screenWidth - leftMargin + 2, ((rowSpacing << 1) + 2)); // draw rectangle
                    }
                    paintHatch(g, leftMargin >> 1, triRowY, screenWidth - leftMargin, (rowSpacing << 1)); // draw pattern
                    int rankIndex = -1;
                    for (int i = 0; i < rankOrder.length; i++) {
                        // rankOrder's values are distinct, so this finds the index
                        // keyCodeMap[selectedIndex] - 80. For example, code 86 gives 6.
                        if (rankOrder[i] == (rankOrder[(keyCodeMap[selectedIndex] - 80)])) {
                            rankIndex = i;
                            break;
                        }
                    }
                    if (fillMode == 1) {
                        if (selectedCol > 0) {
                            drawText(g, "{", ((screenWidth - measureText("{", 0, false)) >> 1), triRowY, 0, 16, 0, 0);
                        }
                        // selectedCol runs 0..5, and the arrows hide at either end.
                        if (selectedCol < 5) {
                            drawText(g, "}", ((screenWidth - measureText("}", 0, false)) >> 1), triRowY + (lineGap << 1), 0, 16, 0, 0);
                        }
                    }
                    // cardNames is laid out eight entries per rank, so rank 6, column 2 reads
                    // entry 6 * 8 + 2 = 50.
                    drawText(g, cardNames[(rankIndex << 3) + selectedCol], ((screenWidth - measureText(cardNames[(rankIndex << 3) + selectedCol], 0, false)) >> 1),
                            triRowY + lineGap, 0, 16, 0, 0);
                    int boxY = triRowY + ((lineGap << 1) + rowSpacing + (lineGap >> 2));
                    drawText(g, getString(129), ((screenWidth - measureText(getString(129), 0, false)) >> 1), boxY, 0, 16, 0, 0);
                    int charRowY = boxY + (lineGap + (lineGap >> 1));
                    if (fillMode == 2) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(foregroundColor);
                        g.drawRect((leftMargin >> 1) - 1, charRowY - 1, screenWidth - leftMargin + 2, (screenHeight - charRowY - margin - rowSpacing + 2)); // draw rectangle
                    }
                    paintHatch(g, leftMargin >> 1, charRowY, screenWidth - leftMargin, screenHeight - charRowY - margin - rowSpacing); // draw pattern
                    for (int i = 0; i < nameChars.length; i++) {
                        String char1 = "";
                        // blinkCounter & 31 cycles through 0..31. The cursor cell is blank for the
                        // values 17..31, that is 15 of every 32 ticks, and only while the name row
                        // has focus.
                        if (i == cursorPos && (blinkCounter & 31) > 16 && fillMode == 2) {
                            char1 += " ";
                        } else {
                            char1 += nameChars[i];
                        }
                        // Each character is centred in a fixed cell the width of "W", and the ten
                        // cells are centred as a block. With "W" 10 px wide on a 240-wide screen,
                        // cell 0 is centred at x 75.
                        drawText(g, char1,
                                (screenWidth - nameChars.length * measureText("W", 0, true)) / 2 + (measureText("W", 0, true) >> 1) - (measureText(char1, 0, true) >> 1)
                                        + i * measureText("W", 0, true), charRowY + (screenHeight - charRowY - margin >> 1) - rowSpacing, 0, 0, 0, 0);
                    }
                } else if (screen == 60 || screen == 61) {
                    drawTitleScreen(g, "", false);
                    int listTop = headerHeight + rowSpacing;
                    paintHatch(g, leftMargin >> 1, listTop, screenWidth - leftMargin, ((lineGap << 1) + 2 * lineGap)); // draw pattern
                    int boxY = listTop + lineGap;
                    if (focusIndex > 0) {
                        drawText(g, "<", leftMargin, boxY + (2 * lineGap - lineGap >> 1), 0, 16, 0, 0);
                    }
                    // focusIndex is bounded by enabledItems, but it also indexes achievements
                    // below, so achievements must be at least as long.
                    if (focusIndex < enabledItems.length - 1) {
                        drawText(g, ">", screenWidth - leftMargin - measureText(">", 0, false), boxY + (2 * lineGap - lineGap >> 1), 0, 16, 0, 0);
                    }
                    int nextY;
                    // A single name is moved down half a line to centre it in the box made for
                    // two.
                    if (opponentNames.length == 1) {
                        drawText(g, opponentNames[0], screenWidth - measureText(opponentNames[0], 0, false) >> 1, boxY + (lineGap >> 1), 0, 16, 0, 0);
                        nextY = boxY + lineGap + lineGap;
                    } else {
                        drawText(g, opponentNames[0], screenWidth - measureText(opponentNames[0], 0, false) >> 1, boxY, 0, 16, 0, 0);
                        drawText(g, opponentNames[1], screenWidth - measureText(opponentNames[1], 0, false) >> 1, boxY + lineGap, 0, 16, 0, 0);
                        nextY = boxY + lineGap + lineGap;
                    }
                    boolean enabled = achievements[focusIndex];
                    int thumbTop = nextY + rowSpacing;
                    paintHatch(g, leftMargin >> 1, thumbTop, screenWidth - leftMargin, screenHeight - thumbTop - margin - lineGap); // draw pattern
                    // markImage is two frames stacked vertically, shown through a half-height clip
                    // just above the animator's text: the top frame when the achievement is set,
                    // the bottom one otherwise.
                    int thumbY = animator.textY - (markImage.getHeight() >> 1) - lineGap;
                    g.setClip(0, thumbY, screenWidth, (markImage.getHeight() >> 1));
                    g.drawImage(markImage, screenWidth - markImage.getWidth() >> 1, thumbY - (enabled ? 0 : markImage.getHeight() >> 1), 20);
                    animator.paint(g);
                }
            }
        } else {
            // Screens 40, 41 and 42 use title strings 59, 60 and 61.
            drawTitleScreen(g, getString(59 + (screen - 40)), false);
            animator.paint(g);
        }
        // Screen 47 gets its whole content from this block, drawn after the chain above.
        if (screen == 47) {
            drawText(g, getString(66), (screenWidth - measureText(getString(66), 0, true)) >> 1, headerHeight, 0, 0, 0, 0);
            int heightOffset = 0;
            int drawX = 0;
            int drawY = 0;
            // With no background the fixed coordinates below are used unshifted.
            if (backgroundImage == null) {
                drawX = 0;
                heightOffset = 0;
                drawY = 0;
            } else {
                drawX = backgroundImage.getHeight() - screenHeight;
                heightOffset = (backgroundImage.getWidth() - screenWidth) >> 1;
                // drawY + drawX works out to (bgHeight - screenHeight) >> 1. Every fixed y below
                // therefore moves up by half the vertical overflow, and every x moves left by half
                // the horizontal overflow (heightOffset). For example, a 320-high background on a
                // 300-high screen gives drawX 20 and drawY -10, so 113 becomes 103.
                drawY = ((backgroundImage.getHeight() - screenHeight) >> 1) - drawX;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) >> 1, ((screenHeight - backgroundImage.getHeight()) >> 1) - drawX, 20); // draw image
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // positions and box size depend on the background image height
            int imgX = 56 - heightOffset;
            int imgY = 83 - drawY - drawX;
            int imgSize = 41;
            if (backgroundImage != null) {
                // There are three layouts by background height: up to 250, 251..339, and above
                // 340. A height of exactly 340 matches neither test and keeps the first layout.
                if (backgroundImage.getHeight() < 340 && backgroundImage.getHeight() > 250) {
                    imgY = 113 - drawY - drawX;
                    imgX = 54 - heightOffset;
                } else if (backgroundImage.getHeight() > 340) {
                    imgY = 134 - drawY - drawX;
                    imgX = 17 - heightOffset;
                    imgSize = 62;
                }
            }
            g.drawImage(markImage, imgX, imgY, 20); // draw image

            drawText(g, "$" + cash + "", screenWidth - leftMargin - measureText("$" + cash + "", 0, true), imgY, 0, 0, 0, 0);
            int boxX = 64 - heightOffset;
            int boxY = 116 - drawY - drawX;
            if (backgroundImage != null) {
                if (backgroundImage.getHeight() < 340 && backgroundImage.getHeight() > 250) {
                    boxY = 153 - drawY - drawX;
                    boxX = 58 - heightOffset;
                } else {
                    if (backgroundImage.getHeight() > 340) {
                        boxY = 186 - drawY - drawX;
                        boxX = 28 - heightOffset;
                    }
                }
            }
            g.setColor(0xffffff);
            // Only the focused box shows its value.
            if (focusIndex == 0) {
                g.setColor(foregroundColor);
                String valueStr = "" + (100 - percents[0]) + "%";
                drawText(g, valueStr, boxX + (imgSize - measureText(valueStr, 0, false) >> 1), boxY + (imgSize >> 1) - (lineGap >> 1), 0, 16, 0, 0);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // Two nested rectangles give a 2 px frame.
            g.drawRect(boxX, boxY, imgSize, imgSize); // draw rectangle
            g.drawRect(boxX + 1, boxY + 1, imgSize - 2, imgSize - 2); // draw rectangle
            drawText(g, getString(91), (boxX + (imgSize - measureText(getString(91), 0, false) >> 1)), boxY + imgSize + 2, 0, focusIndex == 0 ? 12 : 16, 0, 0);

            boxX = 140 - heightOffset;
            boxY = 156 - drawY - drawX;
            if (backgroundImage != null) {
                if (backgroundImage.getHeight() < 340 && backgroundImage.getHeight() > 250) {
                    boxY = 187 - drawY - drawX;
                    boxX = 135 - heightOffset;
                } else if (backgroundImage.getHeight() > 340) {
                    boxY = 249 - drawY - drawX;
                    boxX = 145 - heightOffset;
                }
            }
            g.setColor(0xffffff);
            if (focusIndex == 1) {
                g.setColor(foregroundColor);
                String valueStr = "" + (100 - percents[1]) + "%";
                drawText(g, valueStr, boxX + (imgSize - measureText(valueStr, 0, false) >> 1), boxY + (imgSize >> 1) - (lineGap >> 1), 0, 16, 0, 0);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawRect(boxX, boxY, imgSize, imgSize); // draw rectangle
            g.drawRect(boxX + 1, boxY + 1, imgSize - 2, imgSize - 2); // draw rectangle
            drawText(g, getString(71), (boxX + (imgSize - measureText(getString(71), 0, false) >> 1)), boxY + imgSize + 2, 0, focusIndex == 1 ? 12 : 16, 0, 0);

            boxX = 204 - heightOffset;
            boxY = 142 - drawY - drawX;
            if (backgroundImage != null) {
                if (backgroundImage.getHeight() < 340 && backgroundImage.getHeight() > 250) {
                    boxY = 172 - drawY - drawX;
                    boxX = 206 - heightOffset;
                } else if (backgroundImage.getHeight() > 340) {
                    boxY = 226 - drawY - drawX;
                    boxX = 240 - heightOffset;
                }
            }
            g.setColor(0xffffff);
            if (focusIndex == 2) {
                g.setColor(foregroundColor);
                String valueStr = "" + (100 - percents[2]) + "%";
                drawText(g, valueStr, boxX + (imgSize - measureText(valueStr, 0, false) >> 1), boxY + (imgSize >> 1) - (lineGap >> 1), 0, 16, 0, 0);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawRect(boxX, boxY, imgSize, imgSize); // draw rectangle
            g.drawRect(boxX + 1, boxY + 1, imgSize - 2, imgSize - 2); // draw rectangle
            drawText(g, getString(92), (boxX + (imgSize - measureText(getString(92), 0, false) >> 1)), boxY + imgSize + 2, 0, focusIndex == 2 ? 12 : 16, 0, 0);
            int hatchY = 0;
            hatchY = margin + headerHeight;
            if (backgroundImage != null) {
                if (backgroundImage.getHeight() < 340 && backgroundImage.getHeight() > 250) {
                    hatchY = screenHeight - margin - lineGap - (lineGap << 2);
                } else if (backgroundImage.getHeight() > 340) {
                    hatchY = screenHeight - margin - lineGap - (lineGap << 2);
                }
            }
            paintHatch(g, leftMargin >> 1, hatchY, screenWidth - leftMargin, (lineGap << 2)); // draw pattern

            paintItems(g); // draw menu items
        }
        // Footer strip: labelTextA is drawn at the left edge and labelTextB at the right edge.
        if (hasHeader) {
            if (showLogo) {
                g.setClip(0, 0, screenWidth, screenHeight);
                if (bannerImage != null) {
                    g.drawImage(bannerImage, (screenWidth - bannerImage.getWidth()) >> 1, screenHeight - margin, 20); // draw image
                } else {
                    g.setColor(0);
                    g.fillRect(0, screenHeight - margin, screenWidth, margin); // fill rectangle
                }
            }
            // Centres one text line of lineGap height in the bottom margin. For example, margin 20
            // and lineGap 12 put it at screenHeight - 20 + 4.
            int footerY = screenHeight - margin + (margin - lineGap >> 1);
            // On screens 49 and 47 the side labels are always drawn and footerText is added
            // between them. Elsewhere footerText replaces the side labels.
            if (screen == 49 || screen == 47) {
                if (labelTextA != "") {
                    drawText(g, labelTextA, 4, footerY, 0, 16, 0, 0);
                }
                if (labelTextB != "") {
                    drawText(g, labelTextB, -4, footerY, 0, 16, 2, screenWidth - measureText(labelTextB, 0, false));
                }
                if (footerText == "")
                    return;
            } else if (footerText == "") {
                if (labelTextA != "") {
                    drawText(g, labelTextA, 4, footerY, 0, 16, 0, 0);
                }
                if (labelTextB != "") {
                    drawText(g, labelTextB, -4, footerY, 0, 16, 2, screenWidth - measureText(labelTextB, 0, false));
                }
                return;
            }
            drawText(g, footerText, (screenWidth - measureText(footerText, 0, false)) >> 1, footerY, 0, 16, 0, 0);
            return;
        }
    }
}
