import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Draws text from two bitmap font sheets, each with an alternate image, and builds header texts
 * and option dialogs from a loaded string table.
 */
public final class FontRenderer extends GameState {
    private boolean active2;

    private int mode;

    private int selectedIndex;

    private MidiPlayer[] items;

    private int pageCount;

    private boolean needsRedraw;

    private Image fontSmall;

    private Image fontSmallAlt;

    /**
     * Advance in pixels per character code for the small font; 0 for codes the font file does not
     * list.
     */
    private byte[] charWidths;

    private short[] smallOffsetX;

    private byte smallGlyphHeight;

    private short[] smallRowX;

    private byte smallColumns;

    private byte itemGap;

    /**
     * Cell height of the small font, and also the vertical step between its glyphs in the sheet.
     */
    public byte lineGap;

    private short[] smallPosX;

    private Image fontLarge;

    private Image fontLargeAlt;

    private byte[] altCharWidths;

    private short[] largePosX;

    private byte largeSpaceAdvance;

    /**
     * Cell height of the large font; showDialog offsets the list and the message by multiples of
     * it.
     */
    public byte rowSpacing;

    private String[] rawTexts;

    private String[] menuLabels;

    private int saveSlot;

    private int pendingSlot;

    private int[] lineSpacing;

    private LevelReader levelReader;

    private Image backgroundImage;

    private Image bannerImage;

    private Image markImage;

    private Image badgeImage;

    private Image emblemImage;

    private SpriteSheet sprites;

    private int foregroundColor;

    private int gridRows;

    private int lineCount;

    public int blinkCounter;

    private int idleTicks = 0;

    private int initStep;

    private int margin;

    private int headerHeight;

    private int footerHeight;

    private int leftMargin;

    private String labelTextA;

    private String labelTextB;

    private String footerText;

    private boolean hasHeader;

    private int cursorIndex;

    private boolean scrollRequested;

    private String[] labels;

    private String[] opponentNames;

    private String hintText;

    private int[] menuActions;

    private int fontSize;

    private boolean confirmed;

    private TextScroller animator;

    private boolean dialogMode;

    private boolean hasBackground;

    private boolean showLogo;

    private RaceScene board;

    private int menuIndex;

    private String footerText2;

    private MIDlet midlet;

    private int mode2;

    private int clipY;

    private boolean[] achieved = new boolean[17];

    private int[] codeTable = { 1, 10, 15, 11, 12, 13, 14, 16 };

    private boolean[] bonusFlags = new boolean[3];

    private int bonus;

    private int penalty;

    private int[] percents = new int[3];

    private int[] opponentScores = new int[3];

    private int cash;

    private int elapsed;

    private int currentBid;

    private String[] cardNames;

    private int[] cardValues;

    private int[] cells = new int[77];

    private String emptyLabel = "";

    private int currentPlayer;

    private char[] nameChars = new char[10];

    private int charCount;

    private String[][] optionTable;

    private int scrollLeft;

    private int scrollTop;

    private boolean canScrollRight;

    private int cursorPos;

    private int blinkTimer;

    private boolean cursorDirty;

    private int columnIndex;

    private int averageStrength;

    private boolean columnVisible;

    private boolean soundEnabled = false;

    private boolean enabled = true;

    private int clockHours;

    private int clockMinutes;

    private int[] choiceIndex = new int[4];

    private boolean hasHint = false;

    private boolean hasAlert = false;

    private boolean fireHeld = false;

    private int[] order = { 0, 1, 2, 3 };

    private int[] slotStart = new int[4];

    private int[] counts = new int[4];

    private int[] keyCodeMap = { 86, 83, 87, 85, 81, 80, 84, 82 };

    private String[] seatNames = new String[4];

    private int lastPlayed = 0;

    private int[] slotHits;

    private int[] altSuitOrder;

    private int[] playedOrder;

    private boolean[] enabledItems;

    private static final byte[][] moveTable = new byte[][] { { -1, 29, 49, 37, 1, 21, 9, 41 },
            { 27, -1, 43, 35, 51, 3, 19, 11 }, { 6, 14, -1, 26, 38, 46, 54, 34 },
            { 18, 22, 30, -1, 10, 50, 42, 2 }, { 53, 5, 17, 45, -1, 13, 33, 25 },
            { 32, 52, 8, 4, 40, -1, 24, 16 }, { 44, 36, 0, 12, 20, 28, -1, 48 },
            { 15, 47, 23, 55, 31, 39, 7, -1 } };

    private static final byte[][] pairTable = new byte[][] { { -1, -1, -1, -1, -1, 3 }, { -1, -1, -1, -1, 4, -1 },
            { -1, -1, -1, 5, -1, -1 }, { -1, -1, 2, -1, -1, -1 }, { -1, 1, -1, -1, -1, -1 },
            { 0, -1, -1, -1, -1, -1 } };

    private static final byte[][] jumpTable = new byte[][] { { -1, -1, -1, 2 }, { -1, -1, 3, -1 },
            { -1, 1, -1, -1 }, { 0, -1, -1, -1 } };

    private static final byte[][] dropTable = new byte[][] { { -1, 3, -1, -1 }, { 2, -1, -1, -1 },
            { -1, -1, -1, 1 }, { -1, -1, 0, -1 } };

    private static final byte[] achievementIds = new byte[] { 1, 10, 11, 12, 13, 14, 15, 16 };

    private static final byte[] keyLabelCodes = new byte[] { 85, 65, 75, 63, 70, 60, 62, 90 };

    private int[] gridX;

    private int[] colCounts;

    private int gridWidth;

    private int eastWestScore;

    private int gridColumn;

    private int gridRow;

    private static final byte[] rankOrder = new byte[] { 16, 1, 15, 11, 14, 13, 10, 12 };

    private static final byte[][] transitionTable = new byte[][] { { 1, 0, 3, 6 }, { 3, 2, 2, 7 }, { 0, 1, 0, 14 },
            { 2, 3, 1, 15 }, { 0, 1, 3, 1 }, { 2, 3, 2, 2 }, { 1, 0, 0, 9 }, { 3, 2, 1, 10 }, { 1, 0, 3, 3 },
            { 3, 2, 2, 4 }, { 0, 1, 0, 11 }, { 2, 3, 1, 12 }, { 0, 1, 3, 5 }, { 2, 3, 2, 6 }, { 1, 0, 0, 13 },
            { 3, 2, 1, 14 }, { 1, 0, 3, 1 }, { 3, 2, 2, 2 }, { 2, 3, 0, 11 }, { 0, 1, 1, 12 }, { 0, 1, 3, 3 },
            { 2, 3, 2, 4 }, { 3, 2, 0, 13 }, { 1, 0, 1, 14 }, { 1, 0, 3, 5 }, { 3, 2, 2, 6 }, { 0, 1, 0, 9 },
            { 2, 3, 1, 10 }, { 3, 2, 3, 1 }, { 1, 0, 2, 2 }, { 0, 1, 0, 13 }, { 2, 3, 1, 14 }, { 2, 3, 3, 3 },
            { 0, 1, 2, 4 }, { 3, 2, 0, 9 }, { 1, 0, 1, 10 }, { 2, 3, 3, 5 }, { 0, 1, 2, 6 }, { 1, 0, 0, 11 },
            { 3, 2, 1, 12 }, { 3, 2, 3, 3 }, { 1, 0, 2, 2 }, { 2, 3, 0, 13 }, { 0, 1, 1, 10 }, { 2, 3, 3, 1 },
            { 0, 1, 2, 6 }, { 3, 2, 0, 11 }, { 1, 0, 1, 14 }, { 3, 2, 3, 5 }, { 1, 0, 2, 4 }, { 2, 3, 0, 9 },
            { 0, 1, 1, 12 }, { 0, 1, 3, -1 }, { 2, 3, 2, -1 }, { 1, 0, 0, -1 }, { 3, 2, 1, -1 }, { 1, 0, 3, -1 },
            { 3, 2, 2, -1 }, { 0, 1, 0, -1 }, { 2, 3, 1, -1 } };

    private int lastAction;

    private int phase;

    private int leadSuit;

    private int[] glyphCache;

    private int[] cacheIndex;

    private int[] altSuits;

    private int[][] grid;

    private int[] layoutRows;

    private int[] layoutCols;

    private boolean bonusEnabled;

    private int[][] lastBids;

    private int[] cardRankDisplay;

    private String[] labelKeys;

    private String[] labelValues;

    private int[] bonusNorthSouth;

    private int[] bonusEastWest;

    private int[] counters;

    private int activeIndex;

    private boolean active;

    private int scoreB;

    private int scoreA;

    private int selectedCol;

    private boolean[] achievements;

    private int[] bidValuesA;

    private int[] bidValuesB;

    private int dragX;

    private int bonusPoints;

    private int bonusCount;

    private int dragStartY;

    private int doubleBonus;

    private String errorText;

    private String achievementLog;

    private boolean busy;

    private boolean[] flagsA;

    private boolean[] activeFlags;

    private byte difficulty;

    private byte fillStyle;

    private byte fillMode;

    private int animFrame;

    private int animStep;

    private int animDelay;

    private int offsetX;

    private int offsetY;

    private int targetX;

    private int targetY;

    private int scrollOffset;

    private int scrollLimit;

    private int scrollSpeed;

    private int panelX;

    private int panelY;

    private int panelWidth;

    private int panelHeight;

    private int markerX;

    private int markerY;

    private int markerFrame;

    private int[] itemWidths;

    private int[] colWidths;

    private String[] items2;

    private int listTop;

    private int listHeight;

    private int listFirst;

    private int listSelected;

    private int listColumns;

    private int listRows;

    private int listOffset;

    private boolean aMode;

    private int tickCount;

    private int tickLimit;

    private int historySize;

    /**
     * Sets array sizes and defaults only; fonts and texts are not loaded here.
     */
    public FontRenderer() {
        byte[] digitOrder = { 0, 10, 2, 3, 4, 5, 6, 7, 8, 9, 1 };
        this.slotHits = new int[4];
        this.altSuitOrder = new int[4];
        this.playedOrder = new int[4];
        this.enabledItems = new boolean[8];
        this.gridX = new int[8];
        this.colCounts = new int[8];
        this.gridWidth = 0;
        this.eastWestScore = 0;
        this.gridColumn = 0;
        this.gridRow = 0;
        this.glyphCache = new int[78];
        this.cacheIndex = new int[4];
        this.altSuits = new int[4];
        this.grid = new int[8][8];
        this.layoutRows = new int[6];
        this.layoutCols = new int[4];
        this.bonusEnabled = false;
        this.lastBids = new int[2][4];
        this.cardRankDisplay = new int[4];
        this.labelKeys = new String[8];
        this.labelValues = new String[8];
        this.bonusNorthSouth = new int[8];
        this.bonusEastWest = new int[8];
        this.counters = new int[8];
        this.activeIndex = -1;
        this.active = true;
        this.selectedCol = 0;
        this.achievements = new boolean[8];
        this.bidValuesA = new int[4];
        this.bidValuesB = new int[4];
        this.dragX = 0;
        this.bonusPoints = 0;
        this.bonusCount = 0;
        this.dragStartY = 0;
        this.doubleBonus = 0;
        this.errorText = "";
        this.achievementLog = "";
        this.busy = false;
        this.flagsA = new boolean[4];
        this.activeFlags = new boolean[4];
        this.difficulty = 4;
        this.fillStyle = 0;
        this.targetY = 0;
        this.scrollOffset = 0;
        this.listColumns = 2;
        this.listRows = 8;
        this.historySize = 5;
    }

    public final void reset() {
        // -1 means no selection; it is cleared before the switch to state 3.
        this.selectedIndex = -1;
        setState(3);
    }

    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    private void setMessageIds(int labelIdA, int labelIdB, int footerId, boolean withLogo) {
        this.showLogo = withLogo;
        this.hasHeader = false;
        // -1 means no text for that id. With no footer the header shows only if a label was given;
        // if none was, earlier texts stay as they were and hasHeader stays false.
        if (footerId == -1) {
            if (labelIdA != -1 || labelIdB != -1) {
                this.footerText = "";
                this.hasHeader = true;
                if (labelIdA == -1) {
                    this.labelTextA = "";
                } else {
                    this.labelTextA = getString(labelIdA);
                }
                if (labelIdB == -1) {
                    this.labelTextB = "";
                } else {
                    this.labelTextB = getString(labelIdB);
                }
            }
            // The banner is loaded only when missing, so repeated calls reuse it.
            if (withLogo && this.bannerImage == null) {
                this.bannerImage = loadImage("BB");
                return;
            }
        } else {
            // A footer always clears label B and drops the banner; withLogo still sets showLogo.
            this.footerText = getString(footerId);
            this.labelTextA = "";
            this.labelTextB = "";
            this.hasHeader = true;
            if (labelIdA == -1) {
                this.labelTextA = "";
            } else {
                this.labelTextA = getString(labelIdA);
            }
            this.bannerImage = null;
        }
    }

    private void showDialog(String message, String firstOption, String secondOption, int firstAction, int secondAction,
            boolean modal, boolean dialogMode, boolean withBackground) {
        int optionCount = 0;
        // An empty option gets no entry. The remaining options and their actions are packed from
        // index 0, so a lone second option takes slot 0.
        if (firstOption != "") {
            optionCount++;
        }
        if (secondOption != "") {
            optionCount++;
        }
        String[] options = new String[optionCount];
        int index = 0;
        if (firstOption != "") {
            options[0] = firstOption;
            // menuActions must already hold at least two entries; it is not allocated here.
            this.menuActions[(index++)] = firstAction;
        }
        if (secondOption != "") {
            options[index] = secondOption;
            this.menuActions[index] = secondAction;
        }
        this.dialogMode = dialogMode;
        this.hasBackground = withBackground;
        if (this.hasBackground) {
            this.backgroundImage = loadImage("BG");
            this.emblemImage = loadImage("LOG");
        }
        if (this.dialogMode) {
            // The list and the message share an inset box with leftMargin at each side, top
            // margin*3 and height screenHeight - 6*margin. The message gets half that height: with
            // screenHeight 320 and margin 10 the box is 260 high and the message 130.
            initList(this.leftMargin, this.margin * 3, screenWidth - (this.leftMargin << 1),
                    screenHeight - this.margin * 6, options, 2, 0, 0, this.difficulty, 1, this.fontSize,
                    0, false);

            this.animator.configure(message, this.leftMargin, this.margin * 3, screenWidth - (this.leftMargin << 1),
                    screenHeight - this.margin * 6 >> 1, 16, 0, 1, 0, -1);
        } else {
            int top = 0;
            // Clearing first drops any earlier header and logo. With a background, label 3 and the
            // logo are set again and the list starts four large rows down.
            setMessageIds(-1, -1, -1, false);
            if (this.hasBackground) {
                top = this.rowSpacing << 2;
                setMessageIds(3, -1, -1, true);
            }
            initList(0, top, screenWidth, screenHeight, options, 2, 0, 0, this.difficulty, 1, this.fontSize, 0,
                    false);

            // The message starts two large-font rows above the top of the screen.
            this.animator.configure(message, 0, -(this.rowSpacing << 1), screenWidth, screenHeight, 16, 0, 1, 0,
                    -1);
        }
        // Restarts the blink count and sets the frame delay for the new dialog.
        this.blinkCounter = 0;
        this.frameDelay = 30;
    }

    private void loadFonts() {
        this.fontSmall = loadImage("FS1");
        this.fontSmallAlt = loadImageVariant("FS1", "FS2");
        LevelReader reader = openReader("FS");
        // The FS header holds the space advance, the cell height, then the horizontal step between
        // sheet columns.
        this.itemGap = reader.readByte();
        this.lineGap = reader.readByte();
        this.charWidths = new byte[256];
        int column = 0;
        this.smallGlyphHeight = reader.readByte();
        this.smallOffsetX = new short[256];
        this.smallPosX = new short[256];
        for (int j = 0; j < 256; j++) {
            this.charWidths[j] = 0;
        }
        int row = 0;
        // glyphs are laid out top to bottom, wrapping into the next column
        for (int k = 0; (k != -1) && ((k = reader.readByte()) != -1);) {
            k &= 255;
            this.charWidths[k] = reader.readByte();
            this.smallPosX[k] = ((short) row);
            row += this.lineGap;
            this.smallOffsetX[k] = ((short) column);
            // With a 40-pixel sheet and a 10-pixel cell, four glyphs fill a column and the fifth
            // starts again at the top, one column step to the right.
            if (row >= this.fontSmall.getHeight()) {
                row = 0;
                column += this.smallGlyphHeight;
            }
        }
        // The space advance comes from the header and overrides any width listed for code 32.
        this.charWidths[32] = this.itemGap;
        // the space glyph points outside the image so nothing is drawn
        this.smallPosX[32] = 8000;
        this.fontLarge = loadImage("FB1");
        this.fontLargeAlt = loadImageVariant("FB1", "FB2");
        LevelReader largeReader = openReader("FB");
        // The FB file has the same layout as FS, and its glyphs wrap into columns the same way.
        this.largeSpaceAdvance = largeReader.readByte();
        this.rowSpacing = largeReader.readByte();
        this.altCharWidths = new byte[256];
        this.largePosX = new short[256];
        this.smallColumns = largeReader.readByte();
        this.smallRowX = new short[256];
        int largeColumn = 0;
        for (int m = 0; m < 256; m++) {
            this.altCharWidths[m] = 0;
        }
        int largeRow = 0;
        for (int m = 0; (m != -1) && ((m = largeReader.readByte()) != -1);) {
            m &= 255;
            this.altCharWidths[m] = largeReader.readByte();
            this.largePosX[m] = ((short) largeRow);
            largeRow += this.rowSpacing;
            this.smallRowX[m] = ((short) largeColumn);
            if (largeRow >= this.fontLarge.getHeight()) {
                largeRow = 0;
                largeColumn += this.smallColumns;
            }
        }
        this.altCharWidths[32] = this.largeSpaceAdvance;
        this.largePosX[32] = 8000;
    }

    private void loadStrings(boolean firstLoad) {
        if (firstLoad) {
            this.rawTexts = new String[256];
            this.lineSpacing = new int[256];
            this.menuLabels = new String[28];
            LevelReader reader = openReader("L");
            // The 28 menu labels are read once, in file order, and are not reloaded with the
            // texts.
            for (int k = 0; k < 28; k++) {
                this.menuLabels[k] = reader.readString();
            }
        } else {
            this.levelReader = null;
        }
        // Slot 0 reads the English text file and slot 2 the German one.
        if (this.saveSlot == 0) {
            this.levelReader = openReader("T_EN");
        }
        if (this.saveSlot == 2) {
            this.levelReader = openReader("T_DE");
        }
        // Record layout is a count byte, then for each text the low byte of a 16-bit value, the
        // text id, the high byte and the string. Bytes 0x34, 7, 0x12 give lineSpacing[7] = 0x1234
        // = 4660.
        int count = this.levelReader.readByte() & 0xFF;
        // Ids missing from the file keep whatever text they held before, because a reload does not
        // clear rawTexts.
        for (int m = 0; m < count; m++) {
            int low = this.levelReader.readByte() & 0xFF;
            int id = this.levelReader.readByte() & 0xFF;
            this.lineSpacing[id] = ((this.levelReader.readByte() & 0xFF) << 8 | low);
            this.rawTexts[id] = this.levelReader.readString();
            if (id == 203) {
                // expand the <VER> tag into the version string
                String text = this.rawTexts[id];
                String result = "";
                // Each complete <VER> is replaced and its five characters skipped; any other '<'
                // is copied. "Ver <VER>" with version "2.0" gives "Ver 2.0".
                for (int i1 = 0; i1 < text.length(); i1++) {
                    char ch;
                    if ((ch = text.charAt(i1)) == '<') {
                        if ((text.charAt(i1 + 1) == 'V')
                                && (text.charAt(i1 + 2) == 'E')
                                && (text.charAt(i1 + 3) == 'R')
                                && (text.charAt(i1 + 4) == '>')) {
                            result = result + version;
                            i1 += 4;
                        } else {
                            result = result + ch;
                        }
                    } else {
                        result = result + ch;
                    }
                }
                this.rawTexts[id] = result;
            }
        }
    }

    /**
     * Ids must be 0 to 255; an id the text file did not supply gives null.
     */
    private String getString(int id) {
        String str;
        return str = this.rawTexts[id];
    }

    public final void drawText(Graphics graphics, String text, int x, int y, int spacing, int font, int align,
            int width) {
        Image image = this.fontSmall;
        byte cellHeight = this.lineGap;
        byte[] widths = this.charWidths;
        short[] glyphY = this.smallPosX;
        int top = y;
        int length;
        // Empty text returns before the clip is touched.
        if ((length = text.length()) <= 0) {
            return;
        }
        byte cellWidth = this.smallGlyphHeight;
        short[] glyphX = this.smallOffsetX;
        // Fonts above 4 use the small sheet, with the alternate image only for 12 and 20. Fonts 0
        // to 4 use the large sheet, with the plain image only for 0.
        if (font > 4) {
            if ((font == 12) || (font == 20)) {
                image = this.fontSmallAlt;
            }
        } else {
            cellHeight = this.rowSpacing;
            widths = this.altCharWidths;
            glyphY = this.largePosX;
            if (font == 0) {
                image = this.fontLarge;
            } else {
                image = this.fontLargeAlt;
            }
            cellWidth = this.smallColumns;
            glyphX = this.smallRowX;
        }
        // horizontal positions are kept in fixed point with 12 fraction bits
        int extra = spacing << 12;
        // Align 1 and 2 only move the start to x plus half or all of width; the text's own length
        // is not measured.
        if (align == 1) {
            x += (width >> 1);
        } else if (align == 2) {
            x += width;
        } else if (align == 3) {
            // A single glyph has no gaps, so nothing is spread and there is no division by zero.
            if (length > 1) {
                // The whole width is spread over the gaps on top of the glyph advances: width 30
                // over 4 chars adds 10 pixels per gap. A negative total, including one from
                // negative spacing, becomes no extra space.
                extra += (width << 12) / (length - 1);
                if (extra < 0) {
                    extra = 0;
                }
            }
        }
        int fixedX = x << 12;
        for (int n = 0; n < length; n++) {
            // Only the low 8 bits of each char are used, so a char above 255 draws the glyph of
            // its low byte.
            int code = text.charAt(n) & 0xFF;
            int drawX = fixedX >> 12;
            // The clip is one glyph cell, so only this glyph of the sheet shows. It is still set
            // to the last glyph when the method returns, so later drawing must set its own clip.
            graphics.setClip(drawX, y, cellWidth, cellHeight);
            // Shifting the whole sheet by the glyph's offsets puts its cell at (drawX, top);
            // anchor 20 is TOP|LEFT.
            graphics.drawImage(image, drawX - glyphX[code], top - glyphY[code], 20);
            // Fractions from justified spacing carry over from glyph to glyph. Width 10 over 4
            // chars gives each gap 13653 units, so the gaps end 3, 6 and 9 pixels past the glyph
            // advances.
            fixedX += (widths[code] << 12) + extra;
        }
    }

}
