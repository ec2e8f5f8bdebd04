import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's screens and state machine. Draws text from two bitmap font sheets, each with an
 * alternate image, and builds header texts and option dialogs from a loaded string table.
 */
public final class FontRenderer extends GameState {
    private boolean soundOn;

    private int soundMode;

    private int musicIndex;

    private MidiPlayer[] music;

    private int pendingState;
    private boolean interstitial;

    private Image fontSmall;

    private Image fontSmallAlt;

    /**
     * Advance in pixels per character code for the small font; 0 for codes the font file does not
     * list.
     */
    private byte[] smallCharWidths;

    private short[] smallGlyphX;

    private byte smallCellWidth;

    private short[] largeGlyphX;

    private byte largeCellWidth;

    private byte smallSpaceAdvance;

    /**
     * Cell height of the small font, and also the vertical step between its glyphs in the sheet.
     */
    public byte lineGap;

    private short[] smallGlyphY;

    private Image fontLarge;

    private Image fontLargeAlt;

    private byte[] largeCharWidths;

    private short[] largeGlyphY;

    private byte largeSpaceAdvance;

    /**
     * Cell height of the large font; showDialog offsets the list and the message by multiples of
     * it.
     */
    public byte rowSpacing;

    private String[] rawTexts;
    private String[] languageLabels;

    private int language;

    private int previousLanguage;

    private int[] textSpacing;

    private LevelReader textReader;

    private Image backgroundImage;

    private Image bannerImage;

    private Image markImage;

    private Image badgeImage;

    private Image emblemImage;
    private SpriteSheet iconSet;

    private int foregroundColor;
   private int hatchColor;

    private int firstScoreRow;

    /**
     * Frame counter: modulo 15 picks the icon frame, and bits 0-2 make the scroll markers blink.
     */
    public int blinkCounter;

    private int idleTicks = 0;

    private int initStep;

    private int margin;

    private int headerHeight;

    private int titleHeight;

    private int leftMargin;

    private String labelTextA;

    private String labelTextB;

    private String footerText;

    private boolean hasHeader;

    private int newEntryRank;

    private boolean scrollRequested;
    private String[] labels;
    private String[] subLines;
    private String infoText;

    private int[] menuActions;
    private int menuSelection;

    private boolean repaintRace;

    private TextScroller animator;

    private boolean dialogMode;

    private boolean hasBackground;

    private boolean showLogo;

    private RaceScene raceScene;
	private int finalScore;

    private String entryName;

    private MIDlet midlet;

    private int gameMode;

    private int returnState;

    private boolean[] unlockedVenues = new boolean[17];
    /**
     * Offset added to 35 to find a topic's strings. For example, topic 0 reads string 36 and topic
     * 2 reads string 50. It is indexed by subIndex or selectedIndex.
     */
    private int[] venueCodes = {1, 10, 15, 11, 12, 13, 14, 16};
    /**
     * Indexed by selectedIndex on screen 35, so selectedIndex must stay within 0..2 there.
     */
    private boolean[] trophies = new boolean[3];
    private int roundIndex;

    private int penalty;
    /**
     * One value per box on screen 47, indexed 0..2; each box shows 100 minus its entry, so 30 is
     * shown as "70%".
     */
    private int[] wear = new int[3];

    private int[] upgrades = new int[3];

    private int cash;
    private int prizeMoney;

    private int trackNumber;
    private String[] athleteNames;

    private int[] athleteRatings;

    private int[] cells = new int[77];
    private String playerName = "";
    private int playerLane;
    /**
     * Ten fixed-width cells on screen 38; the cursor position nameCursor is expected to lie in
     * 0..9.
     */
    private char[] nameChars = new char[10];
    private int playerTeam;
    private String[][] resultTable;

    private int scrollLeft;

    private int scrollTop;

    private boolean canScrollRight;

    private int nameCursor;

    private int letterTimer;

    private boolean letterPending;

    private int letterIndex;
    private int playerRating;

    private boolean locked;
	private boolean refreshMenu = false;
    /**
     * when set, moving to the next item skips the reveal animation
     */
    private boolean slideInMenu = true;

    private int raceSeconds;

    private int raceHundredths;

    private int[] finishOrder = new int[4];
    private boolean falseStarted = false;
    private boolean faulted = false;
    private boolean eliminated = false;
    /**
     * Per-lane label shown in the tables. Single races use 0 to 3, and team matches copy column 2
     * of the race schedule.
     */
    private int[] laneNumbers = {0, 1, 2, 3};
    private int[] laneRatings = new int[4];

    /**
     * All entries lie in 80..87, so subtracting 80 gives an index 0..7 into teamOrder; the entries
     * also serve as string ids on screen 38.
     */
    private int[] teamNameIds = {
        86, 83, 87, 85, 81, 80, 84, 82
    };
    private String[] laneNames = new String[4];
    private int playerAthlete = 0;
    private int[] heatAthletes;
    private int[] finalAthletes;
    private int[] finalPlacing;

    private boolean[] enabledItems;

    private static final byte[][] bracketEight = new byte[][] { { -1, 29, 49, 37, 1, 21, 9, 41 },
            { 27, -1, 43, 35, 51, 3, 19, 11 }, { 6, 14, -1, 26, 38, 46, 54, 34 },
            { 18, 22, 30, -1, 10, 50, 42, 2 }, { 53, 5, 17, 45, -1, 13, 33, 25 },
            { 32, 52, 8, 4, 40, -1, 24, 16 }, { 44, 36, 0, 12, 20, 28, -1, 48 },
            { 15, 47, 23, 55, 31, 39, 7, -1 } };
    /**
     * Cell [r][c] holds the match number in which slot r hosts slot c, and -1 means no match. Each
     * of the three pairings meets twice. Matches 0 to 2 form stage 0 and the return legs 3 to 5
     * form stage 1.
     */
    private static final byte[][] bracketSix = {{-1, -1, -1, -1, -1, 3}, {-1, -1, -1, -1, 4, -1}, {-1, -1, -1, 5, -1, -1},
            {-1, -1, 2, -1, -1, -1}, {-1, 1, -1, -1, -1, -1}, {0, -1, -1, -1, -1, -1}};
    /**
     * Two-leg semifinals between slots 3 and 0 and between slots 2 and 1. Matches 0 and 1 form the
     * first stage and 2 and 3 the second.
     */
    private static final byte[][] bracketFour = {{-1, -1, -1, 2}, {-1, -1, 3, -1}, {-1, 1, -1, -1}, {0, -1, -1, -1}};
    /**
     * One match per round: slot 3 v 2, then 1 v 0, 0 v 1 and 2 v 3. The podium step draws places
     * one and two from slots 0 and 1 and third place from slots 2 and 3.
     */
    private static final byte[][] bracketFinal = {{-1, 3, -1, -1}, {2, -1, -1, -1}, {-1, -1, -1, 1}, {-1, -1, 0, -1}};
    /**
     * Indexed by team id 0 to 7, the same index used by teamPoints, teamDifference, matchesPlayed
     * and teamStrength. The position of a team's code in teamOrder gives its name string (80 +
     * position) and its athlete block (position * 8). For example, team 7 has code 16, which is
     * teamOrder position 0, so it uses string 80, athletes 0 to 7 and strength 90.
     */
    private static final byte[] teamCodes = {1, 10, 11, 12, 13, 14, 15, 16};
    /**
     * Indexed by team id. Only simulated matches between two computer teams compare it.
     */
    private static final byte[] teamStrength = {85, 65, 75, 63, 70, 60, 62, 90};
    private int[] teamPoints;
    private int[] teamDifference;
    private int playerScore;
    private int opponentScore;
    private int matchScoreA;
    private int matchScoreB;
    /**
     * Position in this table is the index used for name strings and athlete blocks. It must list
     * every code in teamCodes exactly once, or the lookups below leave their index at its default.
     */
    private static final byte[] teamOrder = {16, 1, 15, 11, 14, 13, 10, 12};

    private static final byte[][] raceSchedule = new byte[][] { { 1, 0, 3, 6 }, { 3, 2, 2, 7 }, { 0, 1, 0, 14 },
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
    private int opponentTeam;

    private int raceIndex;
    private int scheduleColumn;
    private int[] athletePoints;
    private int[] laneTeams;
    private int[] finishTeams;
    private int[][] standings;
    private int[] groupTeams;
    private int[] finalTeams;
    private boolean playerHome;
    private int[][] matchResults;
    private int[] laneStartNumbers;
    private String[] playerNotes;
    private String[] opponentNotes;
    private int[] playerBonus;
    private int[] opponentBonus;

    private int[] matchesPlayed;

    private int highlightRow;

    private boolean simulateOthers;
    private int playerRaceScore;
    private int opponentRaceScore;

    private int playerSlot;
    /**
     * Persisted as a bit mask under key 265. Every change rebuilds the whole mask, so bit k always
     * mirrors entry k. For example, entries 0 and 3 set give 9.
     */
    private boolean[] achievements;
    private int[] heatLanes;
    private int[] finalLanes;
    private int matchStreak;
    private int careerMoney;

    private int homeWins;
    private int seasonPoints;
    private int faultCount;
  private String unlockedVenueNames;

    private String achievementLog;
    private boolean playerOut;
    private boolean[] laneFaults;
    private boolean[] laneVisible;
  private byte menuFocusFont;

    private byte entryStage;
    /**
     * index of the item in focus
     */
    private int selectedIndex;
	private int subIndex;
    private int lastMenuSelection;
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

    private int[] itemWidths;

    private int[] itemX;
    /**
     * string array containing all items
     */
    private String[] menuItems;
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
    private boolean slideIn;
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
  private int numLines;

    private static final int MODE_IDLE     = 1;
    private static final int MODE_MENU     = 3;

    /**
     * Sets array sizes and defaults only; fonts and texts are not loaded here.
     */
    public FontRenderer() {
        this.heatAthletes = new int[4];
        this.finalAthletes = new int[4];
        this.finalPlacing = new int[4];
        this.enabledItems = new boolean[8];
        this.teamPoints = new int[8];
        this.teamDifference = new int[8];
        this.playerScore = 0;
        this.opponentScore = 0;
        this.matchScoreA = 0;
        this.matchScoreB = 0;
        this.athletePoints = new int[78];
        this.laneTeams = new int[4];
        this.finishTeams = new int[4];
        this.standings = new int[8][8];
        this.groupTeams = new int[6];
        this.finalTeams = new int[4];
        this.playerHome = false;
        this.matchResults = new int[2][4];
        this.laneStartNumbers = new int[4];
        this.playerNotes = new String[8];
        this.opponentNotes = new String[8];
        this.playerBonus = new int[8];
        this.opponentBonus = new int[8];
        this.matchesPlayed = new int[8];
        this.highlightRow = -1;
        this.simulateOthers = true;
        this.playerSlot = 0;
        this.achievements = new boolean[8];
        this.heatLanes = new int[4];
        this.finalLanes = new int[4];
        this.matchStreak = 0;
        this.careerMoney = 0;
        this.homeWins = 0;
        this.seasonPoints = 0;
        this.faultCount = 0;
        this.unlockedVenueNames = "";
        this.achievementLog = "";
        this.playerOut = false;
        this.laneFaults = new boolean[4];
        this.laneVisible = new boolean[4];
        this.menuFocusFont = 4;
        this.entryStage = 0;
        this.listHeight = 0;
        this.visibleRows = 0;
        this.baseScrollSpeed = 2;
        this.scrollPause = 8;
        this.slideFrames = 5;
    }

    public final void reset() {
        // -1 means no music is playing; it is set before the switch to state 3.
        this.musicIndex = -1;
        setState(3);
    }

    public final void setMidlet(MIDlet midlet) {
        this.midlet = midlet;
    }

    private void setFooter(int labelIdA, int labelIdB, int footerId, boolean withLogo) {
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
            createMenu(this.leftMargin, this.margin * 3, screenWidth - (this.leftMargin << 1),
                    screenHeight - this.margin * 6, options, 2, 0, 0, this.menuFocusFont, 1, this.menuSelection,
                    0, false);

            this.animator.setText(message, this.leftMargin, this.margin * 3, screenWidth - (this.leftMargin << 1),
                    screenHeight - this.margin * 6 >> 1, 16, 0, 1, 0, -1);
        } else {
            int top = 0;
            // Clearing first drops any earlier header and logo. With a background, label 3 and the
            // logo are set again and the list starts four large rows down.
            setFooter(-1, -1, -1, false);
            if (this.hasBackground) {
                top = this.rowSpacing << 2;
                setFooter(3, -1, -1, true);
            }
            createMenu(0, top, screenWidth, screenHeight, options, 2, 0, 0, this.menuFocusFont, 1, this.menuSelection, 0,
                    false);

            // The message starts two large-font rows above the top of the screen.
            this.animator.setText(message, 0, -(this.rowSpacing << 1), screenWidth, screenHeight, 16, 0, 1, 0,
                    -1);
        }
        // Restarts the blink count and sets the frame delay for the new dialog.
        this.blinkCounter = 0;
        this.state = 30;
    }

    private void loadFonts() {
        this.fontSmall = loadImage("FS1");
        this.fontSmallAlt = loadImageVariant("FS1", "FS2");
        LevelReader reader = loadData("FS");
        // The FS header holds the space advance, the cell height, then the horizontal step between
        // sheet columns.
        this.smallSpaceAdvance = reader.readByte();
        this.lineGap = reader.readByte();
        this.smallCharWidths = new byte[256];
        int column = 0;
        this.smallCellWidth = reader.readByte();
        this.smallGlyphX = new short[256];
        this.smallGlyphY = new short[256];
        for (int j = 0; j < 256; j++) {
            this.smallCharWidths[j] = 0;
        }
        int row = 0;
        // glyphs are laid out top to bottom, wrapping into the next column
        for (int k = 0; (k != -1) && ((k = reader.readByte()) != -1);) {
            k &= 255;
            this.smallCharWidths[k] = reader.readByte();
            this.smallGlyphY[k] = ((short) row);
            row += this.lineGap;
            this.smallGlyphX[k] = ((short) column);
            // With a 40-pixel sheet and a 10-pixel cell, four glyphs fill a column and the fifth
            // starts again at the top, one column step to the right.
            if (row >= this.fontSmall.getHeight()) {
                row = 0;
                column += this.smallCellWidth;
            }
        }
        // The space advance comes from the header and overrides any width listed for code 32.
        this.smallCharWidths[32] = this.smallSpaceAdvance;
        // the space glyph points outside the image so nothing is drawn
        this.smallGlyphY[32] = 8000;
        this.fontLarge = loadImage("FB1");
        this.fontLargeAlt = loadImageVariant("FB1", "FB2");
        LevelReader largeReader = loadData("FB");
        // The FB file has the same layout as FS, and its glyphs wrap into columns the same way.
        this.largeSpaceAdvance = largeReader.readByte();
        this.rowSpacing = largeReader.readByte();
        this.largeCharWidths = new byte[256];
        this.largeGlyphY = new short[256];
        this.largeCellWidth = largeReader.readByte();
        this.largeGlyphX = new short[256];
        int largeColumn = 0;
        for (int m = 0; m < 256; m++) {
            this.largeCharWidths[m] = 0;
        }
        int largeRow = 0;
        for (int m = 0; (m != -1) && ((m = largeReader.readByte()) != -1);) {
            m &= 255;
            this.largeCharWidths[m] = largeReader.readByte();
            this.largeGlyphY[m] = ((short) largeRow);
            largeRow += this.rowSpacing;
            this.largeGlyphX[m] = ((short) largeColumn);
            if (largeRow >= this.fontLarge.getHeight()) {
                largeRow = 0;
                largeColumn += this.largeCellWidth;
            }
        }
        this.largeCharWidths[32] = this.largeSpaceAdvance;
        this.largeGlyphY[32] = 8000;
    }

    private void loadStrings(boolean firstLoad) {
        if (firstLoad) {
            this.rawTexts = new String[256];
            this.textSpacing = new int[256];
            this.languageLabels = new String[28];
            LevelReader reader = loadData("L");
            // The 28 menu labels are read once, in file order, and are not reloaded with the
            // texts.
            for (int k = 0; k < 28; k++) {
                this.languageLabels[k] = reader.readString();
            }
        } else {
            this.textReader = null;
        }
        // Slot 0 reads the English text file and slot 2 the German one.
        if (this.language == 0) {
            this.textReader = loadData("T_EN");
        }
        if (this.language == 2) {
            this.textReader = loadData("T_DE");
        }
        // Record layout is a count byte, then for each text the low byte of a 16-bit value, the
        // text id, the high byte and the string. Bytes 0x34, 7, 0x12 give textSpacing[7] = 0x1234
        // = 4660.
        int count = this.textReader.readByte() & 0xFF;
        // Ids missing from the file keep whatever text they held before, because a reload does not
        // clear rawTexts.
        for (int m = 0; m < count; m++) {
            int low = this.textReader.readByte() & 0xFF;
            int id = this.textReader.readByte() & 0xFF;
            this.textSpacing[id] = ((this.textReader.readByte() & 0xFF) << 8 | low);
            this.rawTexts[id] = this.textReader.readString();
            if (id == 203) {
                // expand the <VER> tag into the version string
                String text = this.rawTexts[id];
                String result = "";
                // Each complete <VER> is replaced and its five characters skipped; any other '<'
                // is copied. "Ver <VER>" with version "2.0" gives "Ver 2.0".
                for (int i1 = 0; i1 < text.length(); i1++) {
                    char ch;
                    if ((ch = text.charAt(i1)) == '<') {
                        if (i1 + 4 < text.length() && (text.charAt(i1 + 1) == 'V')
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
        return this.rawTexts[id];
    }

    public final void drawText(Graphics graphics, String text, int x, int y, int spacing, int font, int align,
            int width) {
        Image image = this.fontSmall;
        byte cellHeight = this.lineGap;
        byte[] widths = this.smallCharWidths;
        short[] glyphY = this.smallGlyphY;
        int top = y;
        int length;
        // Empty text returns before the clip is touched.
        if ((length = text.length()) <= 0) {
            return;
        }
        byte cellWidth = this.smallCellWidth;
        short[] glyphX = this.smallGlyphX;
        // Fonts above 4 use the small sheet, with the alternate image only for 12 and 20. Fonts 0
        // to 4 use the large sheet, with the plain image only for 0.
        if (font > 4) {
            if ((font == 12) || (font == 20)) {
                image = this.fontSmallAlt;
            }
        } else {
            cellHeight = this.rowSpacing;
            widths = this.largeCharWidths;
            glyphY = this.largeGlyphY;
            if (font == 0) {
                image = this.fontLarge;
            } else {
                image = this.fontLargeAlt;
            }
            cellWidth = this.largeCellWidth;
            glyphX = this.largeGlyphX;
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
            // Shifting the whole sheet by the glyph's offsets puts its cell at (drawX, top).
            graphics.drawImage(image, drawX - glyphX[code], top - glyphY[code], Graphics.TOP | Graphics.LEFT);
            // Fractions from justified spacing carry over from glyph to glyph. Width 10 over 4
            // chars gives each gap 13653 units, so the gaps end 3, 6 and 9 pixels past the glyph
            // advances.
            fixedX += (widths[code] << 12) + extra;
        }
    }

  // Wraps a string resource at a fixed width; "<VER>" is replaced by the version string and "\N" forces a line break.
  private String[] wrapTextResource( int textId, int width, int fontSize )
  {
    // Only the bits above the low 8 of the per-resource value serve as the spacing added after
    // each character.
    int spacing = this.textSpacing[ textId ] >> 8;
    byte[] widths = this.smallCharWidths;
    String source = this.rawTexts[ textId ];
    String text = "";
    for( int idx = 0; idx < source.length(); idx++ )
    {
      char ch = source.charAt( idx );
      if( ch == '<' )
      {
        if( source.charAt( idx + 1 ) == 'V' && source.charAt( idx + 2 ) == 'E' && source.charAt( idx + 3 ) == 'R' && source.charAt( idx + 4 ) == '>' )
        {
          text = text + this.version;
          idx += 4;
        }
        else
        {
          text = text + ch;
        }
      }
      else
      {
        text = text + ch;
      }
    }
    int textLength = text.length();
    int horizontalSpacing = 0;
    int betweenWordsIdx = -1;
    int horizontalSpacingBetweenWords = 0;
    int maxNumLines = 0;
    boolean newlineProcessed = false;
    for( int idx = 0; idx < textLength; idx++ )
    {
      char ch = text.charAt( idx );
      // Only the low byte of a character indexes the width table, so the table needs 256 entries
      // and characters above 255 take the width of a lower entry.
      int charWidth = widths[ ch & 0xFF ];
      if( ch == ' ' )
      {
        // A break at a space is only taken when an earlier space on the same line exists, so a
        // line whose first word is wider than the limit is never split and may exceed it.
        if( betweenWordsIdx != -1 )
        {
          if( horizontalSpacing > 8000 )
          {
            newlineProcessed = true;
            // Rewinds to the last space; the loop increment restarts measuring on the character
            // after it, so the word that overflowed is measured again on the new line.
            idx = betweenWordsIdx;
            horizontalSpacing = horizontalSpacingBetweenWords;
            betweenWordsIdx = -1;
          }
          else
          {
            betweenWordsIdx = idx;
            horizontalSpacingBetweenWords = horizontalSpacing;
          }
        }
        else
        {
          betweenWordsIdx = idx;
          horizontalSpacingBetweenWords = horizontalSpacing;
        }
      }
      else if( idx == textLength - 1 )
      {
        // The last character always closes the line: if adding it overflows and a space exists,
        // the break goes at that space and the tail is rescanned; otherwise it stays on this line.
        if( betweenWordsIdx != -1 && horizontalSpacing + charWidth > 8000 )
        {
          newlineProcessed = true;
          idx = betweenWordsIdx;
          horizontalSpacing = horizontalSpacingBetweenWords;
          betweenWordsIdx = -1;
        }
      }
      else if( ch == '\\' && idx < textLength - 1 && text.charAt( idx + 1 ) == 'N' )
      {
        // When the text before "\N" is already too wide, the break goes at the last space instead,
        // and the "\N" is scanned again on the following line.
        if( horizontalSpacing > 8000 && betweenWordsIdx != -1 )
        {
          newlineProcessed = true;
          idx = betweenWordsIdx;
          horizontalSpacing = horizontalSpacingBetweenWords;
          betweenWordsIdx = -1;
        }
        else
        {
          newlineProcessed = true;
          idx++;
          betweenWordsIdx = -1;
        }
      }
      int nextSpacing;
      if( !newlineProcessed && idx != textLength - 1 )
      {
        nextSpacing = horizontalSpacing + charWidth;
      }
      else
      {
        maxNumLines++;
        nextSpacing = 0;
        newlineProcessed = false;
      }
      // Spacing is added after every character; on a new line it is added to 0, so the first
      // character starts at spacing.
      horizontalSpacing = nextSpacing + spacing;
    }
    // Empty text gives a zero-length array, so a caller taking element 0 needs at least one
    // character.
    String[] lines = new String[ maxNumLines ];
    horizontalSpacing = 0;
    int startOfLineIdx = 0;
    int nextLineStartIdx = 0;
    betweenWordsIdx = -1;
    horizontalSpacingBetweenWords = 0;
    int lineIdx = 0;
    String temporaryTextLine = "";
    boolean newlineProcessed2 = false;
    // This pass must make exactly the same break decisions as the counting pass above, because
    // lines was sized from that count; a break taken here but not there would write past the end
    // of the array.
    for( int idx = 0; idx < textLength; idx++ )
    {
      char ch = text.charAt( idx );
      int charWidth = widths[ ch & 0xFF ];
      if( ch == ' ' )
      {
        if( betweenWordsIdx != -1 )
        {
          if( horizontalSpacing > 8000 )
          {
            newlineProcessed2 = true;
            int endOfLineIdx = betweenWordsIdx - 1;
            // The next line starts one past the space, so the space itself is dropped; after idx =
            // betweenWordsIdx the loop's own increment resumes scanning there.
            nextLineStartIdx = betweenWordsIdx + 1;
            idx = betweenWordsIdx;
            horizontalSpacing = horizontalSpacingBetweenWords;
            betweenWordsIdx = -1;
            // Cuts the line back to just before the remembered space; with startOfLineIdx 0 and
            // the space at 5, the kept length is 4 - 0 + 1 = 5 characters.
            temporaryTextLine = temporaryTextLine.substring( 0, endOfLineIdx - startOfLineIdx + 1 );
          }
          else
          {
            betweenWordsIdx = idx;
            horizontalSpacingBetweenWords = horizontalSpacing;
          }
        }
        else
        {
          betweenWordsIdx = idx;
          horizontalSpacingBetweenWords = horizontalSpacing;
        }
      }
      else if( idx == textLength - 1 )
      {
        if( betweenWordsIdx != -1 && horizontalSpacing + charWidth > 8000 )
        {
          newlineProcessed2 = true;
          int endOfLineIdx = betweenWordsIdx - 1;
          nextLineStartIdx = betweenWordsIdx + 1;
          idx = betweenWordsIdx;
          horizontalSpacing = horizontalSpacingBetweenWords;
          betweenWordsIdx = -1;
          temporaryTextLine = temporaryTextLine.substring( 0, endOfLineIdx - startOfLineIdx + 1 );
        }
      }
      else if( ch == '\\' && idx < textLength - 1 && text.charAt( idx + 1 ) == 'N' )
      {
        if( horizontalSpacing > 8000 && betweenWordsIdx != -1 )
        {
          newlineProcessed2 = true;
          int endOfLineIdx = betweenWordsIdx - 1;
          nextLineStartIdx = betweenWordsIdx + 1;
          idx = betweenWordsIdx;
          horizontalSpacing = horizontalSpacingBetweenWords;
          betweenWordsIdx = -1;
          temporaryTextLine = temporaryTextLine.substring( 0, endOfLineIdx - startOfLineIdx + 1 );
        }
        else
        {
          newlineProcessed2 = true;
          // "\N" is two characters, so the next line begins two past the backslash and the marker
          // is never copied into a line.
          nextLineStartIdx = idx + 2;
          idx++;
          betweenWordsIdx = -1;
        }
      }
      int nextSpacing;
      if( !newlineProcessed2 && idx != textLength - 1 )
      {
        temporaryTextLine = temporaryTextLine + ch;
        nextSpacing = horizontalSpacing + charWidth;
      }
      else
      {
        // On a forced break the current character is the space or marker that caused it, so it is
        // not copied; only a plain end of text keeps it.
        if( !newlineProcessed2 )
        {
          temporaryTextLine = temporaryTextLine + ch;
        }
        lines[ lineIdx ] = temporaryTextLine;
        lineIdx++;
        nextSpacing = 0;
        newlineProcessed2 = false;
        startOfLineIdx = nextLineStartIdx;
        temporaryTextLine = "";
      }
      horizontalSpacing = nextSpacing + spacing;
    }
    return lines;
  }

  // Splits the text into lines no wider than width; "\N" forces a line break.
  public final String[] wrapText( String text, int width, int fontSize, int spacing )
  {
    this.numLines = 0;
    byte[] widths = this.smallCharWidths;
    // Sizes below 8 are measured with the large font's width table.
    if( fontSize < 8 )
    {
      widths = this.largeCharWidths;
    }
    int textLength = text.length();
    int horizontalSpacing = 0;
    int betweenWordsIdx = -1;
    int horizontalSpacingBetweenWords = 0;
    int maxNumLines = 0;
    boolean newlineProcessed = false;
    for( int idx = 0; idx < textLength; idx++ )
    {
      char ch = text.charAt( idx );
      int charWidth = widths[ ch & 0xFF ];
      if( ch == ' ' )
      {
        if( betweenWordsIdx != -1 )
        {
          if( horizontalSpacing > width )
          {
            newlineProcessed = true;
            idx = betweenWordsIdx;
            horizontalSpacing = horizontalSpacingBetweenWords;
            betweenWordsIdx = -1;
          }
          else
          {
            betweenWordsIdx = idx;
            horizontalSpacingBetweenWords = horizontalSpacing;
          }
        }
        else
        {
          betweenWordsIdx = idx;
          horizontalSpacingBetweenWords = horizontalSpacing;
        }
      }
      else if( idx == textLength - 1 )
      {
        if( betweenWordsIdx != -1 && horizontalSpacing + charWidth > width )
        {
          newlineProcessed = true;
          idx = betweenWordsIdx;
          horizontalSpacing = horizontalSpacingBetweenWords;
          betweenWordsIdx = -1;
        }
      }
      else if( ch == '\\' && idx < textLength - 1 && text.charAt( idx + 1 ) == 'N' )
      {
        if( horizontalSpacing > width && betweenWordsIdx != -1 )
        {
          newlineProcessed = true;
          idx = betweenWordsIdx;
          horizontalSpacing = horizontalSpacingBetweenWords;
          betweenWordsIdx = -1;
        }
        else
        {
          newlineProcessed = true;
          idx++;
          betweenWordsIdx = -1;
        }
      }
      int nextSpacing;
      if( !newlineProcessed && idx != textLength - 1 )
      {
        nextSpacing = horizontalSpacing + charWidth;
      }
      else
      {
        maxNumLines++;
        nextSpacing = 0;
        newlineProcessed = false;
      }
      horizontalSpacing = nextSpacing + spacing;
    }
    // Same two-pass scheme as wrapTextResource with width as the limit; the passes must stay
    // in step so lineIdx never passes maxNumLines.
    String[] lines = new String[ maxNumLines ];
    horizontalSpacing = 0;
    int startOfLineIdx = 0;
    int nextLineStartIdx = 0;
    betweenWordsIdx = -1;
    horizontalSpacingBetweenWords = 0;
    int lineIdx = 0;
    String temporaryTextLine = "";
    boolean newlineProcessed2 = false;
    for( int idx = 0; idx < textLength; idx++ )
    {
      char ch = text.charAt( idx );
      int charWidth = widths[ ch & 0xFF ];
      if( ch == ' ' )
      {
        if( betweenWordsIdx != -1 )
        {
          if( horizontalSpacing > width )
          {
            newlineProcessed2 = true;
            int endOfLineIdx = betweenWordsIdx - 1;
            nextLineStartIdx = betweenWordsIdx + 1;
            idx = betweenWordsIdx;
            horizontalSpacing = horizontalSpacingBetweenWords;
            betweenWordsIdx = -1;
            temporaryTextLine = temporaryTextLine.substring( 0, endOfLineIdx - startOfLineIdx + 1 );
          }
          else
          {
            betweenWordsIdx = idx;
            horizontalSpacingBetweenWords = horizontalSpacing;
          }
        }
        else
        {
          betweenWordsIdx = idx;
          horizontalSpacingBetweenWords = horizontalSpacing;
        }
      }
      else if( idx == textLength - 1 )
      {
        if( betweenWordsIdx != -1 && horizontalSpacing + charWidth > width )
        {
          newlineProcessed2 = true;
          int endOfLineIdx = betweenWordsIdx - 1;
          nextLineStartIdx = betweenWordsIdx + 1;
          idx = betweenWordsIdx;
          horizontalSpacing = horizontalSpacingBetweenWords;
          betweenWordsIdx = -1;
          temporaryTextLine = temporaryTextLine.substring( 0, endOfLineIdx - startOfLineIdx + 1 );
        }
      }
      else if( ch == '\\' && idx < textLength - 1 && text.charAt( idx + 1 ) == 'N' )
      {
        if( horizontalSpacing > width && betweenWordsIdx != -1 )
        {
          newlineProcessed2 = true;
          int endOfLineIdx = betweenWordsIdx - 1;
          nextLineStartIdx = betweenWordsIdx + 1;
          idx = betweenWordsIdx;
          horizontalSpacing = horizontalSpacingBetweenWords;
          betweenWordsIdx = -1;
          temporaryTextLine = temporaryTextLine.substring( 0, endOfLineIdx - startOfLineIdx + 1 );
        }
        else
        {
          newlineProcessed2 = true;
          nextLineStartIdx = idx + 2;
          idx++;
          betweenWordsIdx = -1;
        }
      }
      int nextSpacing;
      if( !newlineProcessed2 && idx != textLength - 1 )
      {
        temporaryTextLine = temporaryTextLine + ch;
        nextSpacing = horizontalSpacing + charWidth;
      }
      else
      {
        if( !newlineProcessed2 )
        {
          temporaryTextLine = temporaryTextLine + ch;
        }
        lines[ lineIdx ] = temporaryTextLine;
        lineIdx++;
        nextSpacing = 0;
        newlineProcessed2 = false;
        startOfLineIdx = nextLineStartIdx;
        temporaryTextLine = "";
      }
      horizontalSpacing = nextSpacing + spacing;
    }
    return lines;
  }

  /**
   * Spacing falls between characters, not after the last one: widths 5 and 6 with spacing 1 give
   * 12. Empty text gives minus spacingBetweenChars.
   */
  public final int measureText( String text, int spacingBetweenChars, boolean largeFont )
  {
    int textLength = text.length();
    int w = ( textLength - 1 ) * spacingBetweenChars;
    if( largeFont )
    {
      for( int b = 0; b < textLength; b++ )
      {
        w += this.largeCharWidths[ text.charAt( b ) & 0xFF ];
      }
    }
    else
    {
      for( int b = 0; b < textLength; b++ )
      {
        w += this.smallCharWidths[ text.charAt( b ) & 0xFF ];
      }
    }
    return w;
  }

  /**
   * Characters are skipped while the running offset is negative; from the first one starting at
   * 0 or later they are kept until width runs out. With offset -10, widths 6 and spacing 1, it goes
   * to -3 then 4, so the third character is the first kept. A character straddling 0 is dropped
   * whole.
   */
  public final String clipText( String text, int offset, int spacing, int font, int width )
  {
    byte[] widths = this.smallCharWidths;
    int textLength;
    if( ( textLength = text.length() ) <= 0 )
    {
      return "";
    }
    String newText = "";
    // Fonts up to 4 select the large font table.
    if( font <= 4 )
    {
      widths = this.largeCharWidths;
    }
    for( int idx = 0; idx < textLength; idx++ )
    {
      char ch = text.charAt( idx );
      int w = widths[ ch & 0xFF ];
      if( offset >= 0 )
      {
        if( ( width -= w + spacing ) < 0 )
        {
          return newText;
        }
        newText = newText + ch;
      }
      offset += w + spacing;
    }
    return newText;
  }

  /**
   * Returns the offset at which the first character starting at 0 or later begins, not a character
   * index; with the numbers in clipText it returns 4. A non-negative offset is returned unchanged;
   * empty text, or text lying entirely left of 0, gives 0.
   */
  public final int findCutIndex( String text, int offset, int spacing, int font )
  {
    byte[] widths = this.smallCharWidths;
    int textLength;
    if( ( textLength = text.length() ) <= 0 )
    {
      return 0;
    }
    if( font <= 4 )
    {
      widths = this.largeCharWidths;
    }
    for( int idx = 0; idx < textLength; idx++ )
    {
      int w = widths[ text.charAt( idx ) & 0xFF ] + spacing;
      if( offset >= 0 )
      {
        return offset;
      }
      offset += w;
    }
    return 0;
  }

  /**
   * Acts only when gameMode is 4 and always returns 0. The side with the higher score,
   * playerTeam or opponentTeam, gains the difference in scores while the other loses it, and
   * gets 2 in teamPoints; a tie gives each side 1.
   */
  private int recordMatch()
  {
    if( this.gameMode == 4 )
    {
      if( this.matchScoreA > this.matchScoreB )
      {
        if( this.state == 16 && !this.playerHome )
        {
          int achievementsBitMask = 0;
          for( int idx = 0; idx < this.achievements.length; idx++ )
          {
            if( idx == 1 && !this.achievements[ idx ] )
            {
              this.achievements[ idx ] = true;
              // In source "\\N" is a backslash then N, the break marker wrapText recognises, so
              // the accumulated names later split one per line.
              this.achievementLog = this.achievementLog + wrapText( getString( 181 ), 8000, 16, 0 )[ 0 ] + "\\N";
            }
            if( this.achievements[ idx ] )
            {
              // Each flag becomes bit idx, which holds only while there are at most 32 flags.
              achievementsBitMask |= 1 << idx;
            }
          }
          this.stored[ 265 ] = achievementsBitMask;
          // teamCodes maps opponentTeam 0 to 7 onto entries of unlockedVenues; any other
          // opponentTeam throws here.
          if( !this.unlockedVenues[ teamCodes[ this.opponentTeam ] ] )
          {
            this.unlockedVenues[ teamCodes[ this.opponentTeam ] ] = true;
            // Names for ids 1, 10, 11, 12 and 15 are never appended, matching the entries forced
            // to true below.
            if( teamCodes[ this.opponentTeam ] != 1 && teamCodes[ this.opponentTeam ] != 10 && teamCodes[ this.opponentTeam ] != 11 && teamCodes[ this.opponentTeam ] != 15 && teamCodes[ this.opponentTeam ] != 12 )
            {
              this.unlockedVenueNames = this.unlockedVenueNames + wrapTextResource( 35 + teamCodes[ this.opponentTeam ], 8000, 8 )[ 0 ] + "\\N";
            }
          }
          int achievedBitMask = 0;
          for( int idx = 0; idx < this.unlockedVenues.length; idx++ )
          {
            // these entries always count as achieved
            if( idx == 1 || idx == 10 || idx == 11 || idx == 15 || idx == 12 )
            {
              this.unlockedVenues[ idx ] = true;
            }
            if( this.unlockedVenues[ idx ] )
            {
              achievedBitMask |= 1 << idx;
            }
          }
          // With 17 entries this mask uses bits 0 to 16.
          this.stored[ 21 ] = achievedBitMask;
          saveValues();
        }
        if( this.state == 16 && this.playerHome )
        {
          this.homeWins++;
          this.stored[ 270 ] = this.homeWins;
          saveValues();
        }
        int diff = this.matchScoreA - this.matchScoreB;
        this.teamDifference[ this.playerTeam ] += diff;
        this.teamDifference[ this.opponentTeam ] -= diff;
        this.teamPoints[ this.playerTeam ] += 2;
        int playerRow = this.playerTeam;
        int opponentRow = this.opponentTeam;
        int aggregateRound = 27;
        if( this.roundIndex > 61 )
        {
          playerRow = -1;
          opponentRow = -1;
          if( this.roundIndex > 67 )
          {
            aggregateRound = 68;
          }
          else if( this.roundIndex > 66 )
          {
            aggregateRound = 67;
          }
          else
          {
            aggregateRound = 63;
          }
          // Above 61 both ids are replaced by their positions in finalTeams, above 55 by positions
          // in groupTeams; each must be present there, since a -1 left by a missed search is then
          // used as an index into standings.
          for( int idx = 0; idx < this.finalTeams.length; idx++ )
          {
            if( this.finalTeams[ idx ] == this.playerTeam )
            {
              playerRow = idx;
            }
            if( this.finalTeams[ idx ] == this.opponentTeam )
            {
              opponentRow = idx;
            }
          }
        }
        else if( this.roundIndex > 55 )
        {
          playerRow = -1;
          opponentRow = -1;
          aggregateRound = 58;
          for( int idx = 0; idx < this.groupTeams.length; idx++ )
          {
            if( this.groupTeams[ idx ] == this.playerTeam )
            {
              playerRow = idx;
            }
            if( this.groupTeams[ idx ] == this.opponentTeam )
            {
              opponentRow = idx;
            }
          }
        }
        // standings[a][b] accumulates a's value against b, so the two cells form a running
        // head-to-head total for the pair.
        this.standings[ playerRow ][ opponentRow ] += this.matchScoreA;
        this.standings[ opponentRow ][ playerRow ] += this.matchScoreB;
        // The head-to-head leader gets an extra point only when roundIndex exceeds the threshold
        // chosen above: 65 against 63 qualifies, 67 against 67 does not. Equal totals give neither
        // side the point.
        if( this.roundIndex > aggregateRound )
        {
          if( this.standings[ playerRow ][ opponentRow ] > this.standings[ opponentRow ][ playerRow ] )
          {
            this.teamPoints[ this.playerTeam ]++;
            if( this.state == 16 && !this.achievements[ 4 ] )
            {
              int achievementsBitMask = 0;
              this.achievements[ 4 ] = true;
              this.achievementLog = this.achievementLog + wrapText( getString( 184 ), 8000, 16, 0 )[ 0 ] + "\\N";
              for( int idx = 0; idx < this.achievements.length; idx++ )
              {
                if( this.achievements[ idx ] )
                {
                  achievementsBitMask |= 1 << idx;
                }
              }
              this.stored[ 265 ] = achievementsBitMask;
              saveValues();
            }
          }
          else
            if( this.standings[ playerRow ][ opponentRow ] < this.standings[ opponentRow ][ playerRow ] )
            {
              this.teamPoints[ this.opponentTeam ]++;
            }
        }
      }
      else if( this.matchScoreA < this.matchScoreB )
      {
        int diff = this.matchScoreB - this.matchScoreA;
        this.teamDifference[ this.playerTeam ] -= diff;
        this.teamDifference[ this.opponentTeam ] += diff;
        this.teamPoints[ this.opponentTeam ] += 2;
        int playerRow = this.playerTeam;
        int opponentRow = this.opponentTeam;
        int aggregateRound = 27;
        if( this.roundIndex > 61 )
        {
          playerRow = -1;
          opponentRow = -1;
          if( this.roundIndex > 67 )
          {
            aggregateRound = 68;
          }
          else if( this.roundIndex > 66 )
          {
            aggregateRound = 67;
          }
          else
          {
            aggregateRound = 63;
          }
          for( int idx = 0; idx < this.finalTeams.length; idx++ )
          {
            if( this.finalTeams[ idx ] == this.playerTeam )
            {
              playerRow = idx;
            }
            if( this.finalTeams[ idx ] == this.opponentTeam )
            {
              opponentRow = idx;
            }
          }
        }
        else if( this.roundIndex > 55 )
        {
          playerRow = -1;
          opponentRow = -1;
          aggregateRound = 58;
          for( int idx = 0; idx < this.groupTeams.length; idx++ )
          {
            if( this.groupTeams[ idx ] == this.playerTeam )
            {
              playerRow = idx;
            }
            if( this.groupTeams[ idx ] == this.opponentTeam )
            {
              opponentRow = idx;
            }
          }
        }
        this.standings[ playerRow ][ opponentRow ] += this.matchScoreA;
        this.standings[ opponentRow ][ playerRow ] += this.matchScoreB;
        if( this.roundIndex > aggregateRound )
        {
          if( this.standings[ playerRow ][ opponentRow ] > this.standings[ opponentRow ][ playerRow ] )
          {
            this.teamPoints[ this.playerTeam ]++;
          }
          else
            if( this.standings[ playerRow ][ opponentRow ] < this.standings[ opponentRow ][ playerRow ] )
            {
              this.teamPoints[ this.opponentTeam ]++;
            }
        }
      }
      else if( this.matchScoreA == this.matchScoreB )
      {
        this.teamPoints[ this.opponentTeam ]++;
        this.teamPoints[ this.playerTeam ]++;
        int aggregateRound = 27;
        int playerRow = this.playerTeam;
        int opponentRow = this.opponentTeam;
        if( this.roundIndex > 61 )
        {
          playerRow = -1;
          opponentRow = -1;
          if( this.roundIndex > 67 )
          {
            aggregateRound = 68;
          }
          else if( this.roundIndex > 66 )
          {
            aggregateRound = 67;
          }
          else
          {
            aggregateRound = 63;
          }
          for( int idx = 0; idx < this.finalTeams.length; idx++ )
          {
            if( this.finalTeams[ idx ] == this.playerTeam )
            {
              playerRow = idx;
            }
            if( this.finalTeams[ idx ] == this.opponentTeam )
            {
              opponentRow = idx;
            }
          }
        }
        else if( this.roundIndex > 55 )
        {
          playerRow = -1;
          opponentRow = -1;
          aggregateRound = 58;
          for( int idx = 0; idx < this.groupTeams.length; idx++ )
          {
            if( this.groupTeams[ idx ] == this.playerTeam )
            {
              playerRow = idx;
            }
            if( this.groupTeams[ idx ] == this.opponentTeam )
            {
              opponentRow = idx;
            }
          }
        }
        // Adding the same 45 to both cells keeps their difference, so only earlier results decide
        // the point below.
        this.standings[ playerRow ][ opponentRow ] += 45;
        this.standings[ opponentRow ][ playerRow ] += 45;
        if( this.roundIndex > aggregateRound )
        {
          if( this.standings[ playerRow ][ opponentRow ] > this.standings[ opponentRow ][ playerRow ] )
          {
            this.teamPoints[ this.playerTeam ]++;
          }
          else
            if( this.standings[ playerRow ][ opponentRow ] < this.standings[ opponentRow ][ playerRow ] )
            {
              this.teamPoints[ this.opponentTeam ]++;
            }
        }
      }
    }
    return 0;
  }

  /**
   * nbChoices must equal the rows filled below, 3, or 4 when withRestart is true; menuActions holds
   * each row's action at the same position and needs at least that many slots.
   */
  private void buildPauseMenu( boolean withRestart )
  {
    int nbChoices = 0;
    nbChoices++;
    String[] menu;
    int menuCounter = 0;
    if( withRestart )
    {
      nbChoices++;
    }
    nbChoices++;
    nbChoices++;
    menu = new String[ nbChoices ];
    menu[ menuCounter ] = getString( 140 );
    this.menuActions[ menuCounter++ ] = 11;
    if( withRestart )
    {
      menu[ menuCounter ] = getString( 75 );
      this.menuActions[ menuCounter++ ] = 53;
    }
    if( !this.soundOn )
    {
      menu[ menuCounter ] = getString( 11 ) + " " + getString( 14 );
    }
    else
    {
      menu[ menuCounter ] = this.soundMode == 1 ? getString( 12 ) : getString( 13 );
    }
    this.menuActions[ menuCounter++ ] = 6;
    menu[ menuCounter ] = getString( 28 );
    // The last row does not advance menuCounter since nothing follows it.
    this.menuActions[ menuCounter ] = 8;
    // The list starts 3 margins down and is 6 margins shorter than the window, leaving equal space
    // above and below: margins 10 and screenHeight 320 give y 30 and height 260, ending at 290.
    createMenu( 0, this.margin * 3, this.screenWidth, this.screenHeight - ( this.margin * 6 ), menu, 2, 0, 0, this.menuFocusFont, 1, this.menuSelection, 0, this.slideInMenu );
    setFooter( -1, -1, -1, false );
    this.repaintRace = true;
  }
   
   /**
    * Either reorders finishOrder around playerLane or ranks four slots by athleteRatings, scoring
    * them or just recording the order.
    */
   private void finishRace(boolean print) {
		if((gameMode!=3&&gameMode!=4&&gameMode!=5)||faulted||eliminated) {
		if(gameMode==2) {
			// playerLane goes last and the other three follow clockwise, e.g. player 2 gives
			// {3,0,1,2}.
			finishOrder[3]=playerLane;
			for(int h=0;h<3;h++)
				finishOrder[h]=(playerLane+1+h)%4;
		}else if (eliminated) {
			for(int h=0;h<finishOrder.length-1;h++) {
				if(finishOrder[h]==playerLane) {
					finishOrder[h]=finishOrder[h+1];
					finishOrder[h+1]=playerLane;
					laneFaults[h]=laneFaults[h+1];
					laneFaults[h+1]=true;
					// Restarting the scan lets playerLane walk to the last slot, carrying a
					// true flag with it.
					h=0;
				}
			}
		}else if(faulted) {
			int[] entries=new int[4];
			boolean[] entryFaults=new boolean[4];
			boolean[] open=new boolean[4];
			for(int h=0;h<open.length;h++) {
				entries[h]=-2;
				open[h]=true;
			}
			// unflagged entries first, then the rest
			for(int h=0;h<entries.length;h++) {
				for(int h2=0;h2<laneFaults.length;h2++) {
					if(open[h2]&&!laneFaults[h2]){
						entryFaults[h]=laneFaults[h2];
						entries[h]=finishOrder[h2];
						open[h2]=false;
						break;
					}
				}
			}
			// Flagged entries fill the rest in order; their flag is cleared except in the last
			// slot.
			for(int h=0;h<entries.length;h++) {			
				for(int h2=0;h2<laneFaults.length;h2++) {
					if(open[h2]&&entries[h]==-2){
						if(h==3)
							entryFaults[h]=laneFaults[h2];
						else
							entryFaults[h]=false;
						entries[h]=finishOrder[h2];
						open[h2]=false;
						break;
					}
				}
			}
			for(int h=0;h<entries.length;h++) {
				finishOrder[h]=entries[h];
				laneFaults[h]=entryFaults[h];
			}
		}
		} else {
			// Ranked picks score 3, 2, 1, 0 in order, and each pick's points go to athletePoints and
			// to one side's total.
			int points=3;
			if(raceIndex<15) {
				int[] entries=new int[4];
				for(int h=0;h<entries.length;h++) {
					int athlete=heatAthletes[h];
					// Race 14 ranks finalAthletes instead of heatAthletes; -1 means an empty slot.
					if(raceIndex==14)
						athlete=finalAthletes[h];
					if(athlete!=-1) {
						entries[h]=athlete;
					}else {
						entries[h]=-1;
					}
				}
				boolean[] open=new boolean[4];
				int[] pickedSlots=new int[4];
				boolean canPick=true;
				for(int ii=0;ii<open.length;ii++) {
					open[ii]=true;
				}

			// take the strongest remaining entry each time, sometimes (once at most) a random one instead
			for(int h=0;h<entries.length;h++) {
				int highest=-1;
				int index=-1;
				int pick=0;
				for(int ii=0;ii<open.length;ii++) {
					if(open[ii]&&entries[ii]!=-1) {
						if(athleteRatings[entries[ii]]>highest) {
							highest=athleteRatings[entries[ii]];
							pick=entries[ii];
							index=ii;
						}
					}else if(entries[ii]==-1&&open[ii]){
						open[ii]=false;
						ii=0;
					}
				}
				// Only one random pick can replace the strongest entry per call, because canPick
				// is cleared once it is used.
				if(random(100)>80){
					int randomLane=random(4);
					if(entries[randomLane]!=-1&&open[randomLane]&&canPick){
						pick=entries[randomLane];
						index=randomLane;
						canPick=false;
					}
				}
				if(index!=-1) {
					open[index]=false;
					pickedSlots[h]=index;
				}
				// In print mode after a false start, nothing is scored; only the pick order is written to
				// finishOrder, and playerLane always takes the last slot.
				if(!print||!falseStarted){
					athletePoints[pick]+=points;
					if(laneTeams[index]==playerTeam){
						playerScore+=points;
					}
					else
						opponentScore+=points;
					int teamPos=-1;
					for(int ii=0;ii<teamOrder.length;ii++){
						// teamPos is where this side's id sits in teamOrder; pick-(teamPos<<3) maps pick
						// into an 8-entry block, e.g. teamPos=2, pick=19 gives slot 3.
						if(teamOrder[ii]==teamCodes[laneTeams[index]]) {
							teamPos=ii;
							break;
						}
					}
					if(laneTeams[index]==playerTeam){
						// A star and a bonus count are added when this pick and the previous one
						// are both on the player's side; the 0-point last pick is never starred. Picks
						// of 3 then 2 on that side give "3" and then "2*".
						if(h==0||laneTeams[pickedSlots[h-1]]!=playerTeam || points==0) {
							// The == "" test relies on the slot still holding the interned literal
							// that clearTable stores; only then is the first score written without
							// a leading comma.
							if(playerNotes[pick-(teamPos<<3)]=="")
								playerNotes[pick-(teamPos<<3)]+=
										""+points+"";
							else
								playerNotes[pick-(teamPos<<3)]+=
										","+points+"";
						}else {
							if(playerNotes[pick-(teamPos<<3)]=="")
								playerNotes[pick-(teamPos<<3)]+=
										""+points+"*";
							else
								playerNotes[pick-(teamPos<<3)]+=
										","+points+"*";
							playerBonus[pick-(teamPos<<3)]+=1;
						}
					}else{
						if(h==0||laneTeams[pickedSlots[h-1]]==playerTeam || points==0) {
							if(opponentNotes[pick-(teamPos<<3)]=="")
								opponentNotes[pick-(teamPos<<3)]+=
										""+points+"";
							else
								opponentNotes[pick-(teamPos<<3)]+=
										","+points+"";
						}else {
							if(opponentNotes[pick-(teamPos<<3)]=="")
								opponentNotes[pick-(teamPos<<3)]+=
										""+points+"*";
							else
								opponentNotes[pick-(teamPos<<3)]+=
										","+points+"*";
							opponentBonus[pick-(teamPos<<3)]+=1;
						}
					}
					points--;
					if(raceIndex>=14){
						finalPlacing[h]=pick;
						// After the fourth pick the side totals are copied and recordMatch
						// runs.
						if(h==entries.length-1) {
							matchScoreA=playerScore;
							matchScoreB=opponentScore;
							recordMatch();
						}
					}
				}else{
					if(h<3) {
						finishOrder[h]=index;
					}else{
						finishOrder[3]=playerLane;
					}
				}
			}
			}
		}
	}

   /**
    * Returns to the top-left, and canScrollRight stays false until the next paint.
    */
   private void resetTableView() {
      scrollTop = 0;
      scrollLeft = 0;
      canScrollRight=false;
      markImage = loadImage("CA");
   }

   /**
    * Each press moves one step and is consumed. Only the lower bound is clamped here; paintTable
    * limits scrollTop and canScrollRight limits moving right.
    */
   private void updateScroll() {
      if(keyLeft || keyLeftAlt) {
         scrollLeft--;
         keyLeft = keyLeftAlt = false;
      }
      if((keyRight || keyRightAlt) && canScrollRight) {
         scrollLeft++;
         keyRight = keyRightAlt = false;
      }
      if(keyUp || keyUpAlt) {
         scrollTop--;
         keyUp = keyUpAlt = false;
      }
      if(keyDown || keyDownAlt) {
         scrollTop++;
         keyDown = keyDownAlt = false;
      }
      if(scrollLeft < 0)
         scrollLeft = 0;
      if(scrollTop < 0)
         scrollTop = 0;
   }

   /**
    * Columns are entries[column][row]. The table scrolls horizontally by whole columns and
    * vertically by rows, and it sets canScrollRight as a side effect.
    */
   private void paintTable(Graphics g, String[][] entries, int x, int y, int w, int h, boolean varrow,
		   boolean halign, int marker) {
      g.setColor(foregroundColor);
      g.setClip(0, 0, screenWidth, screenHeight);
      // Padding grows from 2 to 5 when an image column is present.
      int padding = 2;
      int colWidth=screenWidth>>1;
      if(marker==1||marker==2)
         padding = 5;
      int maxWidth = 0;
      // Height for n wrapped lines is lineGap*n + 2*padding; e.g. lineGap 12, padding 2 and three lines
      // gives 40. The entry with the most lines decides.
      int minRowHeight = (padding << 1) + lineGap;
      // row height grows with the number of wrapped lines of the longest entry
      for(int i = 0; i < entries.length; i++)
         for(int i2 = 0; i2 < entries[i].length; i2++)
            if(entries[i][i2] != "") {
               String[] lines = wrapText(entries[i][i2], colWidth,
                  16, -1);
               for(int i3 = 0; i3 < lines.length; i3++)
                  if(lineGap + (padding << 1) + lineGap * i3 > minRowHeight)
                     minRowHeight = lineGap + (padding << 1) + lineGap * i3;
            }
      
      int totalW = 0;
      int maxRows = 0;
      
      int rowH = y;
      g.setClip(0, 0, screenWidth, screenHeight);
      if(scrollLeft > 0)
         drawText(g, "<", -2 - measureText("<", 0, true), rowH
            + (h >> 1) - (rowSpacing >> 1), 1, 0, 0, 0);
      if(canScrollRight)
         drawText(g, ">", w + 2, rowH + (h >> 1) - (rowSpacing >> 1), 1, 0, 0, 0);
      
      for(int i = 0; i < entries.length; i++)
         if(maxRows < entries[i].length)
            maxRows = entries[i].length;

      // With h=100 and 20-pixel rows, 5 rows show; for 8 rows scrollTop is pinned at 3 so the last
      // page stays full. If everything fits, scrolling resets to 0.
      if(entries[0].length - scrollTop < h / minRowHeight && maxRows
         * minRowHeight > h)
         scrollTop = maxRows - h / minRowHeight;
      else if(maxRows * minRowHeight < h)
         scrollTop = 0;
      
      if(scrollTop > 0)
         drawText(g, "{", (w >> 1) - (measureText("{", 0, true) >> 1),
            rowH - 2 - rowSpacing, 1, 0, 0, 0);
      if(maxRows * minRowHeight > h && (h / minRowHeight + scrollTop) < maxRows)
         drawText(g, "}", (w >> 1) - (measureText("}", 0, true) >> 1),
            rowH + 2 + h, 1, 0, 0, 0);
      
      for(int i = scrollLeft; i < entries.length; i++) {
         for(int i2 = 0; i2 < entries[i].length; i2++)
            if(entries[i][i2] != "") {
               String[] lines = wrapText(entries[i][i2], colWidth,
                  16, -1);
               for(int i3 = 0; i3 < lines.length; i3++)
                  if(lines[i3] != "" && maxWidth < measureText(lines[i3], -1, false))
                     maxWidth = measureText(lines[i3], -1, false);
            }
         int adj = maxWidth + (padding << 1);
         if(totalW + adj < w) {
            maxWidth = 0;
            totalW += adj;
         }
      }
      // Shift binds looser than minus, so this centres the columns: (w-totalW)/2.
      int colX = w - totalW >> 1;
      int textWidth = 0;
      int columnWidth = 0;
      int offsetX = 0;
      // Rows that fit are centred vertically in the area.
      if((entries[0].length - scrollTop) * minRowHeight < h)
         rowH += (h - (entries[0].length - scrollTop) * minRowHeight
            >> 1);
      for(int i = scrollLeft + 1; i < entries.length + 1; i++) {

         if(i > 0) {
            for(int i2 = 0; i2 < entries[i - 1].length; i2++)
               if(entries[i - 1][i2] != "") {
                  String[] lines = wrapText(entries[i - 1][i2],
                     colWidth, 16, -1);
                  for(int i3 = 0; i3 < lines.length; i3++)
                     if(lines[i3] != "") {
                        int itemWidth = (marker == 1 && (i - 1) == 1) || (marker == 2 && (i - 1) == 0)
                           ? markImage.getWidth() : measureText(lines[i3], -1, false);
                        if(textWidth < itemWidth)
                           textWidth = itemWidth;
                     }
               }
            columnWidth = textWidth + (padding << 1);
         }   
         // The first column that would overflow stops drawing and enables scrolling right for the
         // next updateScroll.
         if(offsetX + columnWidth >= w) {
            canScrollRight = true;
            break;
         }else canScrollRight = false;
         // Grid lines are drawn only when no image column is used.
         if((marker == 0 || marker > 2)&&scrollLeft!=entries.length) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if(maxRows * minRowHeight < h){
               g.drawLine(colX + (offsetX + columnWidth), rowH, colX + (offsetX + columnWidth),
                  rowH + (maxRows - scrollTop) * minRowHeight);
               g.drawLine(colX + offsetX, rowH, colX + offsetX, rowH
                  + (maxRows - scrollTop) * minRowHeight);
            } else{
               g.drawLine(colX + (offsetX + columnWidth), rowH, colX + (offsetX + columnWidth),
                     rowH + (h / minRowHeight * minRowHeight));
               g.drawLine(colX + offsetX, rowH, colX + offsetX, rowH
                         + (h / minRowHeight * minRowHeight));
            }
         }
         if(i > 0) {
            for(int i2 = 0; i2 < entries[i - 1].length - scrollTop; i2++) {
               if(((i2 + 1) * minRowHeight < h)){
                  if(marker == 1) {
                     // rows listed bottom-up; column 1 holds an image frame index
                     if((i - 1) == 1) {
                        // The clip shows a quarter of markImage's height. The image is shifted up
                        // by the digit's value times that quarter, so '2' shows the third band.
                        g.setClip(colX + offsetX + padding, minRowHeight * i2 + padding + rowH, markImage.getWidth(),
                           markImage.getHeight() >> 2);
                        if(entries[1][entries[i - 1].length - (i2 + scrollTop) - 1] != "")
                           g.drawImage(markImage, colX + offsetX + padding, minRowHeight * i2 + padding + rowH
                              - (markImage.getHeight() >> 2)
                              * (entries[1][entries[i - 1].length - (i2 + scrollTop) - 1]
                                 .toCharArray()[0] - 48), Graphics.TOP | Graphics.LEFT);
                     }else if(gameMode==4&&(state==37||state==16)){
                  		String[] lines = wrapText(
                  			 entries[i - 1][entries[i - 1].length - (i2 + scrollTop) - 1], colWidth,
                               16, -1);
                  	// The colour flips when the row's side matches playerTeam, and playerHome inverts
                  	// that choice.
                  	if(state==37) {
	                     for(int i3 = 0; i3 < lines.length; i3++)
	                        drawText(g, lines[i3], colX + offsetX + padding, minRowHeight
	                           * i2 + padding + rowH + i3 * lineGap, -1, 
	                           (laneTeams[entries[i - 1].length - (i2 + scrollTop) - 1]==playerTeam)^playerHome?16:12, 0, 0);
                  	}else
	                     for(int i3 = 0; i3 < lines.length; i3++)
	                        drawText(g, lines[i3], colX + offsetX + padding, minRowHeight
	                           * i2 + padding + rowH + i3 * lineGap, -1, 
	                           (finishTeams[entries[i - 1].length - (i2 + scrollTop) - 1]==playerTeam)^playerHome?16:12, 0, 0);
                  	
                     }else if((gameMode==3||gameMode==5||gameMode==2)&&(state==37||state==16)){
                  		String[] lines = wrapText(
                  			 entries[i - 1][entries[i - 1].length - (i2 + scrollTop) - 1], colWidth,
                               16, -1);
                  	
                     for(int i3 = 0; i3 < lines.length; i3++)
                        drawText(g, lines[i3], colX + offsetX + padding, minRowHeight
                           * i2 + padding + rowH + i3 * lineGap, -1, entries[i - 1].length - (i2 + scrollTop) - 1==highlightRow?12:16, 0, 0);
                     }else{
		                     String[] lines = wrapText(
		                           entries[i - 1][entries[i - 1].length
		                              - (i2 + scrollTop) - 1], colWidth, 16, -1);
		
		                     for(int i3 = 0; i3 < lines.length; i3++)
		                        drawText(g, lines[i3], colX + offsetX + padding, minRowHeight
		                           * i2 + padding + rowH + i3 * lineGap, -1,((i2+scrollTop)&1)==0 ? 16
		                              : 12 , 0, 0);
                  	}
                  } else if(marker == 2) {
                     // column 0 holds an image frame index
                     if((i - 1) == 0) {
                        g.setClip(colX + offsetX + padding, minRowHeight * i2 + padding + rowH, markImage.getWidth(),
                           markImage.getHeight() >> 2);
                        if(entries[0][i2 + scrollTop] != "")
                           g.drawImage(markImage, colX + offsetX + padding, minRowHeight * i2 + padding + rowH
                              - (markImage.getHeight() >> 2)
                              * (entries[0][i2 + scrollTop].toCharArray()[0] - 48), Graphics.TOP | Graphics.LEFT);
                     }else if(gameMode==4&&(state==37||state==16)){
                   		String[] lines = wrapText(
                   			 entries[i - 1][i2 + scrollTop], colWidth,
                                16, -1);
                   	if(state==37) {
 	                     for(int i3 = 0; i3 < lines.length; i3++)
 	                        drawText(g, lines[i3], colX + offsetX + padding, minRowHeight
 	                           * i2 + padding + rowH + i3 * lineGap, -1, 
 	                           (laneTeams[i2 + scrollTop]==playerTeam)^playerHome?16:12, 0, 0);
                   	}else
 	                     for(int i3 = 0; i3 < lines.length; i3++)
 	                        drawText(g, lines[i3], colX + offsetX + padding, minRowHeight
 	                           * i2 + padding + rowH + i3 * lineGap, -1, 
 	                           (finishTeams[i2 + scrollTop]==playerTeam)^playerHome?16:12, 0, 0);
                   }else if((gameMode==3||gameMode==5||gameMode==2)&&(state==37||state==16)){
                   		String[] lines = wrapText(
                   			 entries[i - 1][i2 + scrollTop], colWidth,
                                16, -1);
                   	
                      for(int i3 = 0; i3 < lines.length; i3++)
                         drawText(g, lines[i3], colX + offsetX + padding, minRowHeight
                            * i2 + padding + rowH + i3 * lineGap, -1,i2 + scrollTop==highlightRow?12:16, 0, 0);
                      }else{
                   		String[] lines = wrapText(
                                  entries[i - 1][i2 + scrollTop], colWidth,
                                  16, -1);

                           for(int i3 = 0; i3 < lines.length; i3++)
                              drawText(g, lines[i3], colX + offsetX + padding, minRowHeight
                                 * i2 + padding + rowH + i3 * lineGap, -1,((i2+scrollTop)&1)==0 ? 16
                                    : 12 , 0, 0);
                      }
                  }else if (marker>2){
	                     String[] lines = wrapText(entries[i - 1][i2 + scrollTop], colWidth, 16, -1);
	                     for(int i3 = 0; i3 < lines.length; i3++) {
	                        drawText(g, lines[i3], colX + offsetX + padding, minRowHeight * i2
	                           + padding + rowH + i3 * lineGap, -1, 
	                           (i2+scrollTop)!=marker-3 ? 16
	                                 : 12, 0, 0);
	                     }
                  }else{
	                     String[] lines = wrapText(entries[i - 1][i2 + scrollTop], colWidth, 16, -1);
	                     for(int i3 = 0; i3 < lines.length; i3++) {
	                        drawText(g, lines[i3], colX + offsetX + padding, minRowHeight * i2
	                           + padding + rowH + i3 * lineGap, -1, 
	                           ((i2+scrollTop)&1)==0 ? 16
	                                 : 12, 0, 0);
	                     }
                  }
                  g.setClip(0, 0, screenWidth, screenHeight);
               }
            }
         }

         textWidth = 0;
         offsetX += columnWidth;
         columnWidth = 0;
      }
      if(marker == 0 || marker > 2)
         for(int i = 0; i < (maxRows + 1) - scrollTop; i++)
            if(maxRows - scrollTop != 0 && i * minRowHeight < h)
               g.drawLine(colX, rowH + i * minRowHeight, colX + offsetX, rowH + i * minRowHeight);
   }

   private void loadPlayers() {
      LevelReader reader = loadData("PLAY");
      // The count is read as an unsigned byte, 0 to 255. A count of 0 makes the average division
      // throw ArithmeticException.
      int total = reader.readByte() & 255;
      athleteNames = new String[total];
      athleteRatings = new int[total];
      int sum = 0;
      for(int i = 0; i < athleteNames.length; i++) {
         athleteNames[i] = reader.readString();
         athleteRatings[i] = reader.readByte() & 255;
         sum += athleteRatings[i];
      }
      // Integer division truncates the average.
      playerRating = sum / total;
   }

   /**
    * Stores the literal "" that the identity comparisons elsewhere test against.
    */
   private static void clearTable(String entries[][]) {
      for(int i = 0; i < entries.length; i++)
         for(int i2 = 0; i2 < entries[i].length; i2++)
            entries[i][i2] = "";
   }

   private void paintHatch(Graphics g, int x, int y, int w, int h) {
      g.setColor(hatchColor);
      g.setClip(0, 0, screenWidth, screenHeight);
      int longSide = w;
      int shortSide = h;
      if(h > longSide) {
         longSide = h;
         shortSide = w;
      }
      g.setClip(x, y, w, h);
      // Diagonals 2 pixels apart, run to w+h, cover the whole clipped rectangle whatever its
      // shape.
      for(int i = 0; i < longSide + shortSide; i += 2)
         g.drawLine(x + i, y, x, y + i);
      g.setColor(foregroundColor);
      g.setClip(0, 0, screenWidth, screenHeight);
      // The outline is drawn unclipped, one pixel wider and taller than w by h.
      g.drawRect(x, y, w, h);
   }

    /**
     * Switches to newState and prepares its screen. ready stays false while the fields are
     * rebuilt. A nested setState call that returns early leaves ready as it set it.
     */
    private void setState(int newState) {
        ready = false;
        state = newState;
        backgroundImage = null;
        markImage = null;
        badgeImage = null;
        emblemImage = null;
        iconSet = null;
        this.labels = null;
        subLines = null;
        // Mode 2 keeps the table because its results screen (state 16) rebuilds the standings from
        // the names and lane labels left in rows 2 and 1 by the race setup.
        if (gameMode != 2) {
            resultTable = null;
        }
        clearKeys();
        // The short pause and collection run after all images are released and before the new
        // state loads its own, so the old and new images are not held at once.
        try {
            Thread.sleep(200L);
        } catch (Throwable ignored) {}
        System.gc();
        // The main menu reserves 5/16 of the screen for its header and other states reserve 1/32.
        // With a height of 320 that is 100 and 10 pixels.
        if (state == 8) {
            headerHeight = (screenHeight >> 2) + (screenHeight >> 4);
        } else {
            headerHeight = screenHeight >> 5;
        }
        blinkCounter = 0;
        initStep = 0;
        firstScoreRow = 0;
        setFooter(-1, -1, -1, false);
        // An interstitial screen (state 7) is shown before the requested state is entered
        if (interstitial) {
            interstitial = false;
            // The requested state is only remembered here. None of its setup below runs on this
            // call, and the cleared flag lets the next call go straight through.
            pendingState = newState;
            setFooter(-1, -1, 8, true);
            state = 7;
            ready = true;
            return;
        }
        // Arms the interstitial: after any state from 8 upward except 16, the next transition
        // first shows state 7.
        if (state >= 8 && state != 16) {
            interstitial = true;
        }
        // These states draw their own background or none, so the shared background is not loaded
        // for them.
        if (state != 22 && state != 2 && state != 36 && state != 5 && state != 4 && state != 3 && state != 1 && state != 22
                && state != 18 && state != 11) {
            backgroundImage = loadImage("BG");
        }
        // Only state 5 enables the slide-in, and state 8 leaves slideInMenu untouched. The main menu
        // therefore inherits the value from the state entered before it and passes it on to
        // createMenu.
        if (state != 8) {
            if (state == 5) {
                slideInMenu = true;
            } else {
                slideInMenu = false;
            }
        } else {
            emblemImage = loadImage("LOG");
        }
        if (state == 11) {
            // The player's own rating goes into the player's lane before the race scene reads
            // laneRatings.
            laneRatings[playerLane] = playerRating;
            if (raceScene == null) {
                raceScene = new RaceScene(this);
            }
            // Modes 1, 3, 4 and 5 race with the stored wear and upgrade levels. Modes 0, 2 and 6
            // upward get fresh arrays instead: zero wear, upgrade 2 in entry 0 and 1 in the rest.
            if (gameMode != 2 && gameMode != 0 && gameMode < 6) {
                raceScene.setup(gameMode, trackNumber, playerLane, wear, upgrades, laneNumbers, laneRatings, gameMode == 4,
                        laneVisible);
            } else {
                int[] defaultWear = new int[4];
                int[] defaultUpgrades = new int[4];
                for (int i = 0; i < defaultUpgrades.length; i++) {
                    defaultUpgrades[i] = i == 0 ? 2 : 1;
                }
                raceScene.setup(gameMode, trackNumber, playerLane, defaultWear, defaultUpgrades, laneNumbers, laneRatings,
                        gameMode == 4, laneVisible);
            }
            setFooter(-1, 19, -1, false);
            animator.setText(getString(203), leftMargin, margin, this.screenWidth - (leftMargin << 1), screenHeight - (margin << 1), 16,
                    0, 1, 0, -1);
        } else if (state == 64) {
            idleTicks = 0;
            emblemImage = loadImage("LOG");
        } else if (state == 58) {
            setFooter(3, -1, -1, true);
            int playerIndex = 0;
            int opponentIndex = 0;
            this.labels = new String[19];
            for (int i = 0; i < this.labels.length; i++) {
                this.labels[i] = "";
            }
            // Converts team ids to teamOrder positions. The position picks the team's name string
            // and its block of eight athletes.
            for (int i = 0; i < teamOrder.length; i++) {
                if (teamCodes[playerTeam] == teamOrder[i]) {
                    playerIndex = i;
                }
                if (teamCodes[opponentTeam] == teamOrder[i]) {
                    opponentIndex = i;
                }
            }
            // The heading always lists the home team first and the score in home:away order,
            // whichever side the player is on.
            this.labels[0] = new StringBuffer().append(wrapTextResource(80 + (playerHome ? playerIndex : opponentIndex), 8000, 8)[0])
                    .append(" - ").append(wrapTextResource(80 + (playerHome ? opponentIndex : playerIndex), 8000, 8)[0]).append(" ")
                    .append(playerHome ? new StringBuffer().append(playerScore).append(":").append(opponentScore).toString()
                    : new StringBuffer().append(opponentScore).append(":").append(playerScore).toString()).toString();
            this.labels[1] = getString(164);
            for (int i = 0; i < 8; i++) {
                // Rows start at 2 after the heading and section line. The home team's eight
                // athletes fill rows 2 to 9 and the away team's fill rows 10 to 17. For example,
                // an away opponent's athlete 3 lands in row 5.
                this.labels[i + 1 + 1 + (playerHome ? 8 : 0)] = new StringBuffer()
                        .append(athleteNames[(opponentIndex << 3) + i]).append(" - ")
                        .append(athletePoints[(opponentIndex << 3) + i])
                        .append(this.opponentNotes[i] == "" ? ""
                        : new StringBuffer()
                        .append(opponentBonus[i] != 0 ? new StringBuffer().append("+").append(opponentBonus[i]).toString() : "")
                        .append(": (").append(this.opponentNotes[i]).append(")").toString()).toString();
            }
            this.labels[9] = getString(163);
            for (int i = 0; i < 8; i++) {
                int row;
                StringBuffer buffer;
                String suffix;
                // The player's own athlete shows playerName instead of the roster name. Its notes
                // are always printed in parentheses, even when empty.
                if ((playerIndex << 3) + i == playerAthlete) {
                    row = i + (playerHome ? 0 : 8) + 1 + 1;
                    buffer = new StringBuffer().append(playerName).append(" - ").append(athletePoints[playerAthlete])
                            .append(playerBonus[i] != 0 ? new StringBuffer().append("+").append(playerBonus[i]).toString() : "")
                            .append(": (").append(this.playerNotes[i]);
                    suffix = ")";
                } else {
                    row = i + (playerHome ? 0 : 8) + 1 + 1;
                    buffer = new StringBuffer().append(athleteNames[(playerIndex << 3) + i]).append(" - ")
                            .append(athletePoints[(playerIndex << 3) + i]);
                    suffix = this.playerNotes[i] == "" ? ""
                            : new StringBuffer()
                            .append(playerBonus[i] != 0 ? new StringBuffer().append("+").append(playerBonus[i]).toString() : "")
                            .append(": (").append(this.playerNotes[i]).append(")").toString();
                }
                this.labels[row] = buffer.append(suffix).toString();
            }
            // Entries are joined with the two-character sequence backslash-N, not a newline
            // character. Rows 0 and 8 get a second one, giving a blank line after the heading and
            // after the first team.
            String text = "";
            for (int i = 0; i < this.labels.length - 2; i++) {
                text = new StringBuffer().append(text).append(this.labels[i]).toString();
                if (i == 0) {
                    text = new StringBuffer().append(text).append("\\N").toString();
                }
                if (i == 8) {
                    text = new StringBuffer().append(text).append("\\N").toString();
                }
                if (i < this.labels.length - 2) {
                    text = new StringBuffer().append(text).append("\\N").toString();
                }
            }
            animator.setText(text, leftMargin, headerHeight + margin, this.screenWidth - (leftMargin << 1),
                    screenHeight - (margin << 1) - headerHeight - lineGap, 16, 0, 0, 0, -1);
        } else if (state == 57) {
            setFooter(3, -1, -1, true);
            int playerInvolved = 0;
            // Achievement 2 is granted once the player's home wins pass 6. It is appended to the log
            // shown on page 1.
            if (homeWins > 6 && !achievements[2]) {
                achievements[2] = true;
                achievementLog = new StringBuffer().append(achievementLog).append(wrapText(getString(182), 8000, 16, 0)[0])
                        .append("\\N").toString();
            }
            if (selectedIndex == 0) {
                // Rounds 0 to 55 are league matches, four per stage. Rounds 56 to 61 are the group
                // stage, three per stage. Rounds 62 to 65 are the semifinals, two per stage, and
                // rounds from 66 on are final-bracket matches, one per stage. For example, round
                // 58 is group stage 0.
                int stage = this.roundIndex / 4;
                this.labels = new String[5];
                subLines = new String[5];
                if (this.roundIndex > 65) {
                    stage = this.roundIndex - 66;
                    this.labels = new String[2];
                    subLines = new String[2];
                } else if (this.roundIndex > 61) {
                    stage = (this.roundIndex - 62) / 2;
                    this.labels = new String[3];
                    subLines = new String[3];
                } else if (this.roundIndex > 55) {
                    stage = (this.roundIndex - 56) / 3;
                    this.labels = new String[4];
                    subLines = new String[4];
                }
                // matchNumber walks the bracket's match numbers in order. resultRow is the 1-based
                // column into matchResults for each listed match.
                int matchNumber = 0;
                int resultRow = 1;
                String text;
                // Stage titles come from consecutive string blocks: 141 + stage for the league (14
                // stages), 155 + stage for the group, 157 + stage for the semifinals and 159 +
                // stage for the final bracket.
                if (this.roundIndex > 65) {
                    text = new StringBuffer().append(getString(stage + 141 + 14 + 2 + 2)).append("\\N\\N").toString();
                } else if (this.roundIndex > 61) {
                    text = new StringBuffer().append(getString(stage + 141 + 14 + 2)).append("\\N\\N").toString();
                } else if (this.roundIndex > 55) {
                    text = new StringBuffer().append(getString(stage + 141 + 14)).append("\\N\\N").toString();
                } else {
                    text = new StringBuffer().append(getString(stage + 141)).append("\\N\\N").toString();
                }
                subLines[0] = "0";
                int size = bracketEight.length;
                if (this.roundIndex > 65) {
                    size = bracketFinal.length;
                } else if (this.roundIndex > 61) {
                    size = bracketFour.length;
                } else if (this.roundIndex > 55) {
                    size = bracketSix.length;
                }
                // Each time the wanted match number is found, the scan restarts, so matches are
                // visited in ascending number whatever cell they sit in. Matches outside the
                // current stage are counted but not listed.
                for (int row = 0; row < size; row++) {
                    for (int col = 0; col < size; col++) {
                        byte cell = bracketEight[row][col];
                        if (this.roundIndex > 65) {
                            cell = bracketFinal[row][col];
                        } else if (this.roundIndex > 61) {
                            cell = bracketFour[row][col];
                        } else if (this.roundIndex > 55) {
                            cell = bracketSix[row][col];
                        }
                        if (matchNumber == cell) {
                            int matchStage = matchNumber / 4;
                            if (this.roundIndex > 65) {
                                matchStage = matchNumber;
                            } else if (this.roundIndex > 61) {
                                matchStage = matchNumber / 2;
                            } else if (this.roundIndex > 55) {
                                matchStage = matchNumber / 3;
                            }
                            if (matchStage == stage) {
                                int homeTeam = row;
                                // League cells index team ids directly. Group and knockout cells
                                // index seeding slots, which are mapped through groupTeams or
                                // finalTeams.
                                if (this.roundIndex > 61) {
                                    homeTeam = finalTeams[row];
                                } else if (this.roundIndex > 55) {
                                    homeTeam = groupTeams[row];
                                }
                                int awayTeam = col;
                                if (this.roundIndex > 61) {
                                    awayTeam = finalTeams[col];
                                } else if (this.roundIndex > 55) {
                                    awayTeam = groupTeams[col];
                                }
                                // The player's own match uses the real score, stored in home:away
                                // order.
                                if (homeTeam == playerTeam) {
                                    matchResults[0][resultRow - 1] = playerScore;
                                    matchResults[1][resultRow - 1] = opponentScore;
                                    playerInvolved = 1;
                                } else if (awayTeam == playerTeam) {
                                    matchResults[0][resultRow - 1] = opponentScore;
                                    matchResults[1][resultRow - 1] = playerScore;
                                    playerInvolved = 1;
                                }
                                if (homeTeam != playerTeam && awayTeam != playerTeam && simulateOthers) {
                                    // Simulate a match between two computer teams
                                    matchesPlayed[homeTeam]++;
                                    matchesPlayed[awayTeam]++;
                                    int spread = 0;
                                    // Only the last draw counts, so spread ends as 10 minus a
                                    // value in 0 to 6, giving 4 to 10 for a non-negative random
                                    // result.
                                    for (int k = 0; k < 10 + random(15); k++) {
                                        spread = 10 - random(blinkCounter + 991) % 7;
                                    }
                                    int chance = random(blinkCounter + 1373) % 100;
                                    int bonus = 10 + random(blinkCounter + 1373) % 5;
                                    // A roll of 0 to 2 out of 100 gives a 45:45 draw. Otherwise
                                    // the home side wins when its strength, plus a 10 to 14 bonus
                                    // applied on roughly 60% of rolls, beats the away strength.
                                    if (chance > 2) {
                                        if (teamStrength[homeTeam] + (random(blinkCounter + 1373) % 100 < 60 ? bonus : 0)
                                                > teamStrength[awayTeam]) {
                                            // Winner and loser always share 90 points, matching
                                            // the 6 points (3+2+1+0) of each of 15 fault-free
                                            // races. For example, spread 7 gives 49:41.
                                            matchScoreA = 56 - spread;
                                            matchScoreB = spread + 34;
                                            matchResults[0][resultRow - 1] = matchScoreA;
                                            matchResults[1][resultRow - 1] = matchScoreB;
                                        } else {
                                            matchScoreA = spread + 34;
                                            matchScoreB = 56 - spread;
                                            matchResults[0][resultRow - 1] = matchScoreA;
                                            matchResults[1][resultRow - 1] = matchScoreB;
                                        }
                                        // recordMatch works on playerTeam, opponentTeam and
                                        // matchScoreA/B, so the computer pairing is swapped in and
                                        // the player's pairing restored straight after.
                                        int savedTeam = playerTeam;
                                        int savedOpponent = opponentTeam;
                                        playerTeam = homeTeam;
                                        opponentTeam = awayTeam;
                                        recordMatch();
                                        playerTeam = savedTeam;
                                        opponentTeam = savedOpponent;
                                    } else {
                                        matchScoreA = 45;
                                        matchScoreB = 45;
                                        int savedTeam = playerTeam;
                                        int savedOpponent = opponentTeam;
                                        playerTeam = homeTeam;
                                        opponentTeam = awayTeam;
                                        matchResults[0][resultRow - 1] = matchScoreA;
                                        matchResults[1][resultRow - 1] = matchScoreB;
                                        recordMatch();
                                        playerTeam = savedTeam;
                                        opponentTeam = savedOpponent;
                                    }
                                    // The simulated scores are cleared so they cannot leak into
                                    // the player's next recordMatch.
                                    matchScoreA = 0;
                                    matchScoreB = 0;
                                } else {
                                    matchStreak++;
                                    storeValue(267, matchStreak);
                                    if (matchStreak > 5 && !achievements[3]) {
                                        achievements[3] = true;
                                        achievementLog = new StringBuffer().append(achievementLog)
                                                .append(wrapText(getString(183), 8000, 16, 0)[0]).append("\\N").toString();
                                    }
                                    // Rebuilds the achievement mask from scratch. Bit k is entry
                                    // k, and the mask is saved under key 265.
                                    int flags = 0;
                                    for (int k = 0; k < achievements.length; k++) {
                                        if (achievements[k]) {
                                            flags |= 1 << k;
                                        }
                                    }
                                    storeValue(265, flags);
                                    saveValues();
                                }
                                for (int k = 0; k < teamOrder.length; k++) {
                                    if (teamCodes[homeTeam] == teamOrder[k]) {
                                        text = new StringBuffer().append(text).append(getString(k + 80)).append(" - ")
                                                .toString();
                                    }
                                }
                                for (int k = 0; k < teamOrder.length; k++) {
                                    if (teamCodes[awayTeam] == teamOrder[k]) {
                                        text = new StringBuffer().append(text).append(getString(k + 80)).toString();
                                    }
                                }
                                text = new StringBuffer().append(text).append(" ").append(matchResults[0][resultRow - 1])
                                        .append(":").append(matchResults[1][resultRow - 1]).append("\\N\\N").toString();
                                matchNumber++;
                                row = 0;
                                col = 0;
                                resultRow++;
                            } else {
                                matchNumber++;
                                row = 0;
                                col = 0;
                            }
                        }
                    }
                }
                // If no match this stage involves the player, there is no prize page, so the flow
                // moves to the next round or to the trophy screen.
                if (playerInvolved == 0) {
                    selectedIndex = 0;
                    // This checks the following round: if it would pass 70 the season ends in
                    // state 54. Otherwise the index is put back and state 56 sets up the next
                    // match.
                    this.roundIndex++;
                    if (this.roundIndex > 70) {
                        setState(54);
                        return;
                    }
                    this.roundIndex--;
                    setState(56);
                    return;
                }
                // teamOrder position of the player's team. It is needed to turn playerAthlete into
                // a 0 to 7 slot for the per-slot bonus arrays.
                int athleteTeam = -1;
                for (int k = 0; k < teamOrder.length; k++) {
                    if (teamOrder[k] == teamCodes[playerTeam]) {
                        athleteTeam = k;
                        break;
                    }
                }
                // Prize is 600 per point plus bonus, plus a flat 1000. For example, 5 points and 1
                // bonus pay 600 * 6 + 1000 = 4600.
                prizeMoney = 600 * (athletePoints[playerAthlete] + playerBonus[playerAthlete - (athleteTeam << 3)]);
                prizeMoney += 1000;
                cash += prizeMoney;
                storeValue(244, cash);
                careerMoney += prizeMoney;
                storeValue(269, careerMoney);
                if (careerMoney >= 50000 && !achievements[5]) {
                    achievements[5] = true;
                    achievementLog = new StringBuffer().append(achievementLog).append(wrapText(getString(185), 8000, 16, 0)[0])
                            .append("\\N").toString();
                }
                if (seasonPoints >= 15 && !achievements[6]) {
                    achievements[6] = true;
                    achievementLog = new StringBuffer().append(achievementLog).append(wrapText(getString(186), 8000, 16, 0)[0])
                            .append("\\N").toString();
                }
                // seasonPoints is cleared only after achievement 6 has been checked against it.
                seasonPoints = 0;
                int flags = 0;
                for (int k = 0; k < achievements.length; k++) {
                    if (achievements[k]) {
                        flags |= 1 << k;
                    }
                }
                storeValue(265, flags);
                // Entries 1 and 2 wear by 10 plus 10 per fault in the match and entry 0 wears by
                // 50, each capped at 100. For example, two faults give +30.
                wear[1] += 10 + 10 * faultCount;
                wear[2] += 10 + 10 * faultCount;
                wear[0] += 50;
                if (wear[1] > 100) {
                    wear[1] = 100;
                }
                if (wear[2] > 100) {
                    wear[2] = 100;
                }
                if (wear[0] > 100) {
                    wear[0] = 100;
                }
                storeValue(16, wear[1]);
                storeValue(17, wear[2]);
                storeValue(15, wear[0]);
                saveValues();
                // Standings persist at key 170 + row * 8 + col, a fixed stride of 8 even for the
                // 6- and 4-wide tables. For example, row 2, column 3 is key 189, and a full 8 by 8
                // table spans 170 to 233.
                for (int row = 0; row < standings.length; row++) {
                    for (int col = 0; col < standings[0].length; col++) {
                        storeValue(170 + (row << 3) + col, standings[row][col]);
                    }
                }
                // Team points persist at keys from 153 and goal differences at keys from 161, one
                // key per team id.
                for (int k = 0; k < teamPoints.length; k++) {
                    storeValue(k + 153, teamPoints[k]);
                }
                for (int k = 0; k < teamDifference.length; k++) {
                    storeValue(k + 161, teamDifference[k]);
                }
                saveValues();
                int top = margin + headerHeight;
                animator.setText(text, leftMargin, top, this.screenWidth - (leftMargin << 1), screenHeight - top - (margin << 1), 16, 0,
                        1, 0, -1);
            } else if (selectedIndex == 1) {
                // Page 1 summarises the prize, the running total, any error text and the
                // achievements earned this match.
                String text = new StringBuffer().append(getString(97)).append(" $").append(prizeMoney).append("\\N")
                        .append(getString(98)).append(" $").append(cash).toString();
                if (unlockedVenueNames != "") {
                    text = new StringBuffer().append(text).append("\\N\\N").append(getString(189)).append("\\N")
                            .append(unlockedVenueNames).toString();
                }
                if (achievementLog != "") {
                    text = new StringBuffer().append(text).append("\\N\\N").append(getString(190)).append("\\N")
                            .append(achievementLog).toString();
                }
                animator.setText(text, leftMargin, headerHeight + margin, this.screenWidth - (leftMargin << 1),
                        screenHeight - (margin << 1) - headerHeight, 16, 0, 1, 0, -1);
                // Cleared after display so the same prize is not shown again.
                prizeMoney = 0;
            }
        } else if (state == 56) {
            setFooter(3, 5, -1, true);
            // A new match starts: per-slot notes, bonuses, scores and every athlete's points go
            // back to zero. athletePoints therefore only counts the current match.
            for (int i = 0; i < this.playerNotes.length; i++) {
                this.playerNotes[i] = "";
                this.opponentNotes[i] = "";
                opponentBonus[i] = 0;
                playerBonus[i] = 0;
            }
            opponentScore = 0;
            playerScore = 0;
            for (int i = 0; i < athletePoints.length; i++) {
                athletePoints[i] = 0;
            }
            // The player's fixture is looked up at the start of a league match (raceIndex 0) and
            // on every group-stage round, round 56 only once the group has been seeded below.
            if (this.roundIndex < 56 && raceIndex == 0 || this.roundIndex > 55 && this.roundIndex < 62 && (this.roundIndex > 56 || standings.length != 8)) {
                int rows = bracketEight.length;
                int cols = bracketEight[0].length;
                int groupStage = 0;
                int found = 0;
                if (this.roundIndex > 55 && this.roundIndex < 62) {
                    groupStage = 1;
                }
                if (groupStage == 1) {
                    rows = bracketSix.length;
                    cols = bracketSix[0].length;
                }
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < cols; col++) {
                        byte cell = bracketEight[row][col];
                        int roundValue = this.roundIndex;
                        if (groupStage == 1) {
                            cell = bracketSix[row][col];
                            roundValue = this.roundIndex - 56;
                        }
                        if (cell == roundValue) {
                            int homeTeam = row;
                            int awayTeam = col;
                            if (groupStage == 1) {
                                homeTeam = groupTeams[row];
                                awayTeam = groupTeams[col];
                            }
                            if (homeTeam == playerTeam) {
                                opponentTeam = awayTeam;
                                if (groupStage == 0) {
                                    // Picks one of the two lane columns (0 or 1) of the race
                                    // schedule for the whole match. The group stage keeps the
                                    // column it already has.
                                    scheduleColumn = random(2);
                                }
                                if (groupStage == 1) {
                                    found = 1;
                                }
                                playerHome = true;
                            } else if (awayTeam == playerTeam) {
                                opponentTeam = homeTeam;
                                if (groupStage == 0) {
                                    scheduleColumn = random(2);
                                }
                                if (groupStage == 1) {
                                    found = 1;
                                }
                                playerHome = false;
                            } else {
                                // A round the player is not in is skipped by advancing roundIndex
                                // and rescanning for the new round number.
                                this.roundIndex++;
                                row = 0;
                                col = 0;
                            }
                        }
                    }
                }
                // In the group stage, when none of the remaining rounds involve the player, the
                // results page is shown instead of a match.
                if (groupStage == 1 && found == 0 && this.roundIndex < 62) {
                    selectedIndex = 0;
                    setState(57);
                    return;
                }
            }
            // Entering round 56 ranks the eight league teams by points, then by goal difference.
            // Leading teams are copied into groupTeams as group seeds.
            if (this.roundIndex == 56) {
                int alreadySorted = 0;
                if (standings.length == 8) {
                    alreadySorted = 1;
                }
                standings = new int[6][6];
                int[] order = new int[8];
                boolean[] remaining = new boolean[8];
                int[] orderPoints = new int[8];
                int[] orderDiff = new int[8];
                int best = 0;
                for (int i = 0; i < remaining.length; i++) {
                    remaining[i] = true;
                }
                for (int i = 0; i < order.length; i++) {
                    int bestPoints = -1;
                    int bestDiff = -1;
                    // Scanning from the highest id with strict comparisons means a full tie keeps
                    // the highest-numbered team.
                    for (int k = remaining.length - 1; k > -1; k--) {
                        if (remaining[k]) {
                            if (teamPoints[k] > bestPoints) {
                                bestPoints = teamPoints[k];
                                bestDiff = teamDifference[k];
                                best = k;
                            } else if (teamPoints[k] == bestPoints && teamDifference[k] > bestDiff) {
                                bestPoints = teamPoints[k];
                                bestDiff = teamDifference[k];
                                best = k;
                            }
                        }
                    }
                    remaining[best] = false;
                    order[i] = best;
                    orderPoints[i] = bestPoints;
                    orderDiff[i] = bestDiff;
                    if (this.roundIndex > 53 && i < groupTeams.length) {
                        groupTeams[i] = best;
                        storeValue(246 + i, best);
                    }
                }
                // The fixture lookup above waits for the new seeding. Re-entering once does it,
                // and the second pass does not recurse because standings now has 6 rows.
                if (alreadySorted != 0) {
                    setState(56);
                    return;
                }
            }
            // Round 62 seeds the four semifinal teams from the group, and round 66 reorders the
            // four finalists. Both reset the standings grid to 4 by 4.
            if (this.roundIndex == 62 || this.roundIndex == 66) {
                int[] order = new int[4];
                boolean[] remaining = new boolean[6];
                if (this.roundIndex == 66) {
                    remaining = new boolean[4];
                }
                int[] orderPoints = new int[4];
                int[] orderDiff = new int[4];
                int bestTeam = 0;
                int bestSlot = 0;
                for (int i = 0; i < remaining.length; i++) {
                    remaining[i] = true;
                }
                for (int i = 0; i < order.length; i++) {
                    int bestDiff = -1;
                    int bestPoints = -1;
                    for (int k = remaining.length - 1; k > -1; k--) {
                        if (remaining[k]) {
                            int team = groupTeams[k];
                            if (this.roundIndex == 66) {
                                team = finalTeams[k];
                            }
                            if (teamPoints[team] > bestPoints) {
                                bestPoints = teamPoints[team];
                                bestDiff = teamDifference[team];
                                bestTeam = team;
                                bestSlot = k;
                            } else if (teamPoints[team] == bestPoints && teamDifference[team] > bestDiff) {
                                bestPoints = teamPoints[team];
                                bestDiff = teamDifference[team];
                                bestTeam = team;
                                bestSlot = k;
                            } else if (teamPoints[team] == bestPoints && teamDifference[team] >= bestDiff) {
                                bestPoints = teamPoints[team];
                                bestDiff = teamDifference[team];
                                bestTeam = team;
                                bestSlot = k;
                            }
                        }
                    }
                    remaining[bestSlot] = false;
                    order[i] = bestTeam;
                    orderPoints[i] = -1;
                    orderDiff[i] = bestDiff;
                    if (this.roundIndex == 62 && i < finalTeams.length) {
                        finalTeams[i] = bestTeam;
                        storeValue(252 + i, bestTeam);
                    }
                }
                if (this.roundIndex == 66) {
                    for (int i = 0; i < finalTeams.length; i++) {
                        finalTeams[i] = order[i];
                        storeValue(252 + i, order[i]);
                    }
                }
                standings = new int[4][4];
            }
            // In the knockout rounds, the player's match is looked up in the current round,
            // setting the opponent and home side.
            if (this.roundIndex > 61) {
                playerHome = false;
                int found = 0;
                int size = bracketFour.length;
                if (this.roundIndex > 65) {
                    size = bracketFinal.length;
                }
                for (int row = 0; row < size; row++) {
                    for (int col = 0; col < size; col++) {
                        byte cell = bracketFour[row][col];
                        int stageValue = this.roundIndex - 62;
                        if (this.roundIndex > 65) {
                            cell = bracketFinal[row][col];
                            stageValue = this.roundIndex - 66;
                        }
                        if (cell == stageValue) {
                            if (finalTeams[row] == playerTeam) {
                                playerHome = true;
                                opponentTeam = finalTeams[col];
                                found = 1;
                                break;
                            }
                            if (finalTeams[col] == playerTeam) {
                                playerHome = false;
                                opponentTeam = finalTeams[row];
                                found = 1;
                                break;
                            }
                            this.roundIndex++;
                            row = 0;
                            col = 0;
                        }
                    }
                }
                // A player whose team is not in this knockout round only watches the results page.
                if (found == 0) {
                    selectedIndex = 0;
                    setState(57);
                    return;
                }
            }
            // Builds the fixture list for the current stage with the same stage and string-block
            // rules as the results page.
            int stage = this.roundIndex / 4;
            String text = new StringBuffer().append(getString(stage + 141)).append("\\N").append("\\N").toString();
            if (this.roundIndex > 65) {
                stage = this.roundIndex - 66;
                text = new StringBuffer().append(getString(stage + 141 + 14 + 2 + 2)).append("\\N").append("\\N").toString();
            } else if (this.roundIndex > 61) {
                stage = (this.roundIndex - 62) / 2;
                text = new StringBuffer().append(getString(stage + 141 + 14 + 2)).append("\\N").append("\\N").toString();
            } else if (this.roundIndex > 55) {
                stage = (this.roundIndex - 56) / 3;
                text = new StringBuffer().append(getString(stage + 141 + 14)).append("\\N").append("\\N").toString();
            }
            int matchNumber = 0;
            int size = bracketEight.length;
            if (this.roundIndex > 65) {
                size = bracketFinal.length;
            } else if (this.roundIndex > 61) {
                size = bracketFour.length;
            } else if (this.roundIndex > 55) {
                size = bracketSix.length;
            }
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    byte cell = bracketEight[row][col];
                    if (this.roundIndex > 65) {
                        cell = bracketFinal[row][col];
                    } else if (this.roundIndex > 61) {
                        cell = bracketFour[row][col];
                    } else if (this.roundIndex > 55) {
                        cell = bracketSix[row][col];
                    }
                    if (matchNumber == cell) {
                        int matchStage = matchNumber / 4;
                        if (this.roundIndex > 65) {
                            matchStage = matchNumber;
                        } else if (this.roundIndex > 61) {
                            matchStage = matchNumber / 2;
                        } else if (this.roundIndex > 55) {
                            matchStage = matchNumber / 3;
                        }
                        int homeTeam = row;
                        int awayTeam = col;
                        if (this.roundIndex > 61) {
                            homeTeam = finalTeams[row];
                            awayTeam = finalTeams[col];
                        } else if (this.roundIndex > 55) {
                            homeTeam = groupTeams[row];
                            awayTeam = groupTeams[col];
                        }
                        if (matchStage == stage) {
                            for (int k = 0; k < teamOrder.length; k++) {
                                if (teamCodes[homeTeam] == teamOrder[k]) {
                                    text = new StringBuffer().append(text).append(getString(k + 80)).append(" - ").toString();
                                }
                            }
                            for (int k = 0; k < teamOrder.length; k++) {
                                if (teamCodes[awayTeam] == teamOrder[k]) {
                                    text = new StringBuffer().append(text).append(getString(k + 80)).append("\\N\\N")
                                            .toString();
                                }
                            }
                            matchNumber++;
                            row = 0;
                            col = 0;
                        } else {
                            matchNumber++;
                            row = 0;
                            col = 0;
                        }
                    }
                }
            }
            int top = margin + headerHeight;
            animator.setText(text, leftMargin, top, this.screenWidth - (leftMargin << 1), screenHeight - top - (margin << 1), 16, 0, 1, 0,
                    -1);
            // The flag always ends false here.
            simulateOthers = false;
        } else if (state == 37) {
            badgeImage = loadImage("PA");
            if (raceScene == null) {
                raceScene = new RaceScene(this);
            }
            // Modes 0 and 1 need no lineup: the player gets a random lane and the race starts at
            // once.
            if (gameMode == 1 || gameMode == 0) {
                for (int i = 0; i < laneVisible.length; i++) {
                    laneVisible[i] = true;
                }
                // Assuming the random value is non-negative, the result is a lane 0 to 3.
                playerLane = random(4 + blinkCounter) % 4;
                raceScene.setup(gameMode, trackNumber, playerLane, wear, upgrades, laneNumbers, laneRatings, gameMode == 4,
                        laneVisible);
                for (int i = 0; i < 10; i++) {
                    raceScene.preload(i);
                }
                playMusic(2);
                setState(11);
                return;
            }
            if (gameMode == 4) {
                // Team match. Four schedule rows per race give each entrant's lane, lane label and
                // start number.
                resultTable = new String[4][4];
                int playerRaceFound = 0;
                clearTable(resultTable);
                // Skip over the scheduled races the player does not run in
                while (raceIndex < 13) {
                    for (int i = 0; i < 4; i++) {
                        // Column 3 is the start number, the chosen schedule column is the lane (0
                        // to 3), and column 2 is the lane label.
                        byte startNumber = raceSchedule[(raceIndex << 2) + i][3];
                        byte lane = raceSchedule[(raceIndex << 2) + i][scheduleColumn];
                        byte laneLabel = raceSchedule[(raceIndex << 2) + i][2];
                        int team;
                        int athlete;
                        // Start numbers 1 to 8 belong to the away team and 9 to 16 to the home
                        // team. Slot = start number - 1, or - 9 for the home team.
                        if (startNumber < 9) {
                            int teamIdx = 0;
                            team = 0;
                            if (playerHome) {
                                for (int k = 0; k < teamOrder.length; k++) {
                                    if (teamOrder[k] == teamCodes[opponentTeam]) {
                                        teamIdx = k;
                                        team = opponentTeam;
                                        break;
                                    }
                                }
                                // For example, teamOrder position 2 with start number 4 gives
                                // athlete 2 * 8 + 3 = 19.
                                athlete = teamIdx * 8 + (startNumber - 1);
                            } else {
                                if (startNumber == playerSlot + 1) {
                                    playerRaceFound = 1;
                                }
                                for (int k = 0; k < teamOrder.length; k++) {
                                    if (teamOrder[k] == teamCodes[playerTeam]) {
                                        teamIdx = k;
                                        team = playerTeam;
                                        break;
                                    }
                                }
                                athlete = teamIdx * 8 + (startNumber - 1);
                            }
                        } else {
                            int teamIdx = 0;
                            team = 0;
                            if (playerHome) {
                                if (startNumber == playerSlot + 9) {
                                    playerRaceFound = 1;
                                }
                                for (int k = 0; k < teamOrder.length; k++) {
                                    if (teamOrder[k] == teamCodes[playerTeam]) {
                                        teamIdx = k;
                                        team = playerTeam;
                                        break;
                                    }
                                }
                                athlete = teamIdx * 8 + (startNumber - 1) - 8;
                            } else {
                                for (int k = 0; k < teamOrder.length; k++) {
                                    if (teamOrder[k] == teamCodes[opponentTeam]) {
                                        teamIdx = k;
                                        team = opponentTeam;
                                        break;
                                    }
                                }
                                athlete = teamIdx * 8 + (startNumber - 1) - 8;
                            }
                        }
                        // The player's start number is the player's slot plus 9 at home or plus 1
                        // away.
                        int playerStart = playerSlot + 9;
                        if (!playerHome) {
                            playerStart = playerSlot + 1;
                        }
                        if (startNumber == playerStart) {
                            playerLane = lane;
                            resultTable[3][lane] = playerName;
                            laneNames[lane] = playerName;
                            heatAthletes[lane] = -1;
                            playerAthlete = athlete;
                        } else {
                            // Hidden lanes still get their name stored in laneNames, but the table
                            // cell stays empty.
                            if (laneVisible[lane]) {
                                resultTable[3][lane] = athleteNames[athlete];
                            }
                            laneNames[lane] = athleteNames[athlete];
                            heatAthletes[lane] = athlete;
                        }
                        if (laneVisible[lane]) {
                            resultTable[2][lane] = new StringBuffer().append("").append(startNumber).toString();
                        }
                        laneStartNumbers[lane] = startNumber;
                        resultTable[0][lane] = new StringBuffer().append(getString(89)).append(" ").append((char) (lane + 65))
                                .toString();
                        laneRatings[lane] = athleteRatings[athlete];
                        this.laneTeams[lane] = team;
                        resultTable[1][lane] = new StringBuffer().append("").append(laneLabel).append(" ").toString();
                        laneNumbers[lane] = laneLabel;
                    }
                    if (playerRaceFound != 0) {
                        break;
                    }
                    // Races without the player are resolved straight away and the next schedule
                    // entry is read.
                    finishRace(false);
                    raceIndex++;
                }
                if (raceIndex >= 13) {
                    // Selection is by athletePoints earned so far in this match, not by rating. It
                    // runs once, when the scheduled races are done and the player is still in the
                    // match.
                    if (!playerOut && raceIndex == 13) {
                        // Pick the fastest athletes of both teams for the heat and the final
                        int[] playerSquad = new int[6];
                        int[] opponentSquad = new int[6];
                        int playerIdx = 0;
                        int opponentIdx = 0;
                        for (int i = 0; i < teamOrder.length; i++) {
                            if (teamOrder[i] == teamCodes[playerTeam]) {
                                playerIdx = i;
                            }
                            if (teamOrder[i] == teamCodes[opponentTeam]) {
                                opponentIdx = i;
                            }
                        }
                        for (int i = 0; i < playerSquad.length; i++) {
                            int playerMember = playerIdx * 8 + i;
                            int opponentMember = opponentIdx * 8 + i;
                            // The player's own slot is marked -1 and is ranked by playerAthlete's
                            // points.
                            if (i == playerSlot) {
                                playerSquad[i] = -1;
                            } else {
                                playerSquad[i] = playerMember;
                            }
                            opponentSquad[i] = opponentMember;
                        }
                        int finalSlot = -1;
                        int finalAthlete = -1;
                        boolean[] playerAvailable = new boolean[6];
                        boolean[] opponentAvailable = new boolean[6];
                        for (int i = 0; i < playerAvailable.length; i++) {
                            playerAvailable[i] = true;
                            opponentAvailable[i] = true;
                        }
                        // The final's four runners are picked first, so the heat draws only from
                        // athletes not already chosen. No one runs both.
                        for (int race = 0; race < 4; race++) {
                            int bestPoints = -1;
                            int playerSide = 0;
                            // The away team fills races 0 and 1 and the home team fills races 2
                            // and 3. Within a side the highest points win, and the lower slot wins
                            // ties.
                            for (int k = 0; k < 6; k++) {
                                if (playerHome) {
                                    if (race >= 2) {
                                        playerSide = 1;
                                    } else {
                                        playerSide = 0;
                                    }
                                } else if (race < 2) {
                                    playerSide = 1;
                                } else {
                                    playerSide = 0;
                                }
                                if (playerSide != 0) {
                                    if (playerAvailable[k]) {
                                        if (playerSquad[k] == -1) {
                                            if (bestPoints < athletePoints[playerAthlete]) {
                                                finalSlot = k;
                                                bestPoints = athletePoints[playerAthlete];
                                                finalAthlete = -1;
                                            }
                                        } else if (bestPoints < athletePoints[playerSquad[k]]) {
                                            finalSlot = k;
                                            bestPoints = athletePoints[playerSquad[k]];
                                            finalAthlete = playerSquad[k];
                                        }
                                    }
                                } else if (opponentAvailable[k] && bestPoints < athletePoints[opponentSquad[k]]) {
                                    finalSlot = k;
                                    bestPoints = athletePoints[opponentSquad[k]];
                                    finalAthlete = opponentSquad[k];
                                }
                            }
                            if (playerSide != 0) {
                                playerAvailable[finalSlot] = false;
                            } else {
                                opponentAvailable[finalSlot] = false;
                            }
                            // Schedule rows 56 to 59 give the final's lanes and labels.
                            byte lane = raceSchedule[race + 56][scheduleColumn];
                            byte laneLabel = raceSchedule[race + 56][2];
                            finalAthletes[lane] = finalAthlete;
                            finalLanes[lane] = laneLabel;
                        }
                        int heatSlot = -1;
                        int heatAthlete = -1;
                        for (int race = 0; race < 4; race++) {
                            int bestPoints = -1;
                            int playerSide = 0;
                            for (int k = 0; k < 6; k++) {
                                if (playerHome) {
                                    if (race >= 2) {
                                        playerSide = 1;
                                    } else {
                                        playerSide = 0;
                                    }
                                } else if (race < 2) {
                                    playerSide = 1;
                                } else {
                                    playerSide = 0;
                                }
                                if (playerSide != 0) {
                                    if (playerAvailable[k]) {
                                        if (playerSquad[k] == -1) {
                                            if (bestPoints < athletePoints[playerAthlete]) {
                                                heatSlot = k;
                                                bestPoints = athletePoints[playerAthlete];
                                                heatAthlete = -1;
                                            }
                                        } else if (bestPoints < athletePoints[playerSquad[k]]) {
                                            heatSlot = k;
                                            bestPoints = athletePoints[playerSquad[k]];
                                            heatAthlete = playerSquad[k];
                                        }
                                    }
                                } else if (opponentAvailable[k] && bestPoints < athletePoints[opponentSquad[k]]) {
                                    heatSlot = k;
                                    bestPoints = athletePoints[opponentSquad[k]];
                                    heatAthlete = opponentSquad[k];
                                }
                            }
                            if (playerSide != 0) {
                                playerAvailable[heatSlot] = false;
                            } else {
                                opponentAvailable[heatSlot] = false;
                            }
                            // Schedule rows 52 to 55 give the heat's lanes and labels.
                            byte lane = raceSchedule[race + 52][scheduleColumn];
                            byte laneLabel = raceSchedule[race + 52][2];
                            heatAthletes[lane] = heatAthlete;
                            heatLanes[lane] = laneLabel;
                        }
                    }
                    // Heat setup (race 13). heatAthletes holds the current race's runners for
                    // every race before the final, with -1 in the player's lane.
                    if (raceIndex == 13) {
                        clearTable(resultTable);
                        int playerRunning = 0;
                        for (int lane = 0; lane < heatAthletes.length; lane++) {
                            int teamValue;
                            if (heatAthletes[lane] != -1) {
                                laneRatings[lane] = athleteRatings[heatAthletes[lane]];
                                if (laneVisible[lane]) {
                                    resultTable[3][lane] = athleteNames[heatAthletes[lane]];
                                }
                                laneNames[lane] = athleteNames[heatAthletes[lane]];
                                int playerTeamIdx = -1;
                                for (int k = 0; k < teamCodes.length; k++) {
                                    if (teamOrder[k] == teamCodes[playerTeam]) {
                                        playerTeamIdx = k;
                                        break;
                                    }
                                }
                                // An athlete is on the home side when their team matches the home
                                // team. Home starters number 9 + slot and away starters 1 + slot.
                                // For example, an away athlete in slot 3 starts as 4.
                                int homeSide = playerHome ? heatAthletes[lane] / 8 == playerTeamIdx ? 1 : 0
                                        : heatAthletes[lane] / 8 != playerTeamIdx ? 1 : 0;
                                laneStartNumbers[lane] = (homeSide != 0 ? 9 : 1) + heatAthletes[lane] % 8;
                                if (laneVisible[lane]) {
                                    resultTable[2][lane] = new StringBuffer().append("")
                                            .append((homeSide != 0 ? 9 : 1) + heatAthletes[lane] % 8).toString();
                                }
                                teamValue = heatAthletes[lane] / 8 == playerTeamIdx ? playerTeam : opponentTeam;
                            } else {
                                playerRunning = 1;
                                playerLane = lane;
                                resultTable[3][lane] = playerName;
                                laneNames[lane] = playerName;
                                laneRatings[lane] = athleteRatings[playerAthlete];
                                if (playerHome) {
                                    laneStartNumbers[lane] = playerSlot + 9;
                                    resultTable[2][lane] = new StringBuffer().append("").append(playerSlot + 9).toString();
                                } else {
                                    laneStartNumbers[lane] = playerSlot + 1;
                                    resultTable[2][lane] = new StringBuffer().append("").append(playerSlot + 1).toString();
                                }
                                teamValue = playerTeam;
                            }
                            this.laneTeams[lane] = teamValue;
                            resultTable[1][lane] = new StringBuffer().append("").append(heatLanes[lane]).append(" ").toString();
                            laneNumbers[lane] = heatLanes[lane];
                            resultTable[0][lane] = new StringBuffer().append(getString(89)).append(" ").append((char) (lane + 65))
                                    .toString();
                        }
                        // If the player is not in the heat, it is resolved at once and setup
                        // continues with the final.
                        if (playerRunning == 0) {
                            finishRace(false);
                            raceIndex++;
                        }
                    }
                    if (raceIndex == 14) {
                        clearTable(resultTable);
                        int playerRunning = 0;
                        for (int lane = 0; lane < finalAthletes.length; lane++) {
                            int teamValue;
                            if (finalAthletes[lane] != -1) {
                                laneRatings[lane] = athleteRatings[finalAthletes[lane]];
                                if (laneVisible[lane]) {
                                    resultTable[3][lane] = athleteNames[finalAthletes[lane]];
                                }
                                laneNames[lane] = athleteNames[finalAthletes[lane]];
                                int playerTeamIdx = -1;
                                for (int k = 0; k < teamCodes.length; k++) {
                                    if (teamOrder[k] == teamCodes[playerTeam]) {
                                        playerTeamIdx = k;
                                        break;
                                    }
                                }
                                int homeSide = playerHome ? finalAthletes[lane] / 8 == playerTeamIdx ? 1 : 0
                                        : finalAthletes[lane] / 8 != playerTeamIdx ? 1 : 0;
                                laneStartNumbers[lane] = (homeSide != 0 ? 9 : 1) + finalAthletes[lane] % 8;
                                if (laneVisible[lane]) {
                                    resultTable[2][lane] = new StringBuffer().append("")
                                            .append((homeSide != 0 ? 9 : 1) + finalAthletes[lane] % 8).toString();
                                }
                                teamValue = finalAthletes[lane] / 8 == playerTeamIdx ? playerTeam : opponentTeam;
                            } else {
                                playerRunning = 1;
                                playerLane = lane;
                                resultTable[3][lane] = playerName;
                                laneNames[lane] = playerName;
                                laneRatings[lane] = -1;
                                laneStartNumbers[lane] = playerSlot + (playerHome ? 9 : 1);
                                resultTable[2][lane] = new StringBuffer().append("").append(playerSlot + (playerHome ? 9 : 1))
                                        .toString();
                                teamValue = playerTeam;
                            }
                            this.laneTeams[lane] = teamValue;
                            resultTable[0][lane] = new StringBuffer().append(getString(89)).append(" ").append((char) (lane + 65))
                                    .toString();
                            resultTable[1][lane] = new StringBuffer().append("").append(finalLanes[lane]).append(" ").toString();
                            laneNumbers[lane] = finalLanes[lane];
                        }
                        // If the player is not in the final either, it is resolved and the match
                        // summary (state 58) follows.
                        if (playerRunning == 0) {
                            finishRace(false);
                            setState(58);
                            return;
                        }
                    }
                }
                int playerIdx = 0;
                int opponentIdx = 0;
                for (int i = 0; i < teamOrder.length; i++) {
                    if (teamCodes[playerTeam] == teamOrder[i]) {
                        playerIdx = i;
                    }
                    if (teamCodes[opponentTeam] == teamOrder[i]) {
                        opponentIdx = i;
                    }
                }
                // Scoreboard lines: home name, away name, home score, away score.
                int homeIdx = playerHome ? playerIdx : opponentIdx;
                int awayIdx = playerHome ? opponentIdx : playerIdx;
                this.labels = new String[4];
                this.labels[0] = getString(homeIdx + 80);
                this.labels[1] = getString(awayIdx + 80);
                this.labels[2] = new StringBuffer().append("").append(playerHome ? playerScore : opponentScore).toString();
                this.labels[3] = new StringBuffer().append("").append(playerHome ? opponentScore : playerScore).toString();
                raceScene.setup(gameMode, trackNumber, playerLane, wear, upgrades, laneNumbers, laneRatings, gameMode == 4,
                        laneVisible);
            } else {
                for (int i = 0; i < laneVisible.length; i++) {
                    laneVisible[i] = true;
                }
                resultTable = new String[3][4];
                clearTable(resultTable);
                // Single race: four lanes labelled 0 to 3, the player in a random lane and three
                // different random rivals.
                this.labels = wrapTextResource(35 + venueCodes[subIndex], 8000, 8);
                for (int i = 0; i < laneNumbers.length; i++) {
                    laneNumbers[i] = i;
                }
                int lane = random(4 + blinkCounter) % 4;
                highlightRow = lane;
                // Falls back to string 76 while no name has been entered.
                if (playerName == "") {
                    resultTable[2][lane] = getString(76);
                    laneNames[lane] = getString(76);
                } else {
                    resultTable[2][lane] = playerName;
                    laneNames[lane] = playerName;
                }
                resultTable[1][lane] = new StringBuffer().append("").append(lane).append(" ").toString();
                laneRatings[lane] = -1;
                resultTable[0][lane] = new StringBuffer().append(getString(89)).append(" ").append((char) (lane + 65)).toString();
                playerLane = lane;
                // Fill the other three lanes with distinct random athletes
                int rival1 = random(64);
                int rival1Lane;
                while ((rival1Lane = random(4)) == lane) {}
                resultTable[2][rival1Lane] = athleteNames[rival1];
                laneNames[rival1Lane] = athleteNames[rival1];
                resultTable[1][rival1Lane] = new StringBuffer().append("").append(rival1Lane).append(" ").toString();
                laneRatings[rival1Lane] = athleteRatings[rival1];
                resultTable[0][rival1Lane] = new StringBuffer().append(getString(89)).append(" ")
                        .append((char) (rival1Lane + 65)).toString();
                int rival2;
                while ((rival2 = random(64)) == rival1) {}
                int rival2Lane;
                while ((rival2Lane = random(4)) == rival1Lane || rival2Lane == lane) {}
                resultTable[2][rival2Lane] = athleteNames[rival2];
                laneNames[rival2Lane] = athleteNames[rival2];
                resultTable[1][rival2Lane] = new StringBuffer().append("").append(rival2Lane).append(" ").toString();
                laneRatings[rival2Lane] = athleteRatings[rival2];
                resultTable[0][rival2Lane] = new StringBuffer().append(getString(89)).append(" ")
                        .append((char) (rival2Lane + 65)).toString();
                int rival3Lane = 0;
                int rival3;
                while ((rival3 = random(64)) == rival1 || rival3 == rival2) {}
                // With three of the lanes 0 to 3 taken, exactly one is left, and this loop stops
                // on it.
                for (; rival3Lane < 4 && (rival3Lane == lane || rival3Lane == rival1Lane || rival3Lane == rival2Lane); rival3Lane++) {}
                resultTable[2][rival3Lane] = athleteNames[rival3];
                laneNames[rival3Lane] = athleteNames[rival3];
                resultTable[1][rival3Lane] = new StringBuffer().append("").append(rival3Lane).append(" ").toString();
                laneRatings[rival3Lane] = athleteRatings[rival3];
                resultTable[0][rival3Lane] = new StringBuffer().append(getString(89)).append(" ")
                        .append((char) (rival3Lane + 65)).toString();
                raceScene.setup(gameMode, trackNumber, playerLane, wear, upgrades, laneNumbers, laneRatings, gameMode == 4,
                        laneVisible);
            }
            resetTableView();
            if (gameMode != 1 && gameMode != 0) {
                setFooter(-1, -1, 62, false);
            }
            // The race scene's first ten resources are loaded during setup.
            for (int i = 0; i < 10; i++) {
                raceScene.preload(i);
            }
        } else if (state != 1) {
            if (state == 2) {
                String[] options = new String[2];
                menuActions[0] = 0;
                // languageLabels is read in steps of four. This menu offers entries 0 and 8, and
                // the options screen shows entry language * 4.
                options[0] = languageLabels[0];
                menuActions[1] = 2;
                options[1] = languageLabels[8];
                createMenu(0, 0, this.screenWidth, screenHeight, options, 2, 0, 0, menuFocusFont, 1, menuSelection, 0, false);
                setFooter(-1, -1, -1, false);
            } else if (state == 3) {
                // Without this image the state falls back to state 1.
                backgroundImage = loadImage("L1");
                if (backgroundImage == null) {
                    setState(1);
                }
            } else if (state == 6) {
                String[] options = new String[2];
                options[0] = getString(1);
                menuActions[0] = 1;
                options[1] = getString(2);
                menuActions[1] = 2;
                createMenu(0, 0, this.screenWidth, screenHeight, options, 2, 0, 0, menuFocusFont, 1, 0, 0, false);
                // A stored 0 means the sound mode was never set, so mode 1 is written back as the
                // default.
                if (readValue(3) == 0) {
                    soundMode = 1;
                    storeValue(3, soundMode);
                } else {
                    soundMode = readValue(3);
                }
                // The text scroller is created only here. Every other state that calls
                // animator.setText relies on state 6 having run first.
                animator = new TextScroller(this);
                animator.setText(getString(0), 0, -(rowSpacing << 1), this.screenWidth, screenHeight, 16, 0, 1, 0, -1);
                setFooter(-1, -1, -1, false);
            } else if (state == 5) {
                backgroundImage = loadImage("T");
                playMusic(0);
            } else if (state == 8) {
                // Restores the menu cursor to the last chosen entry.
                selectedIndex = lastMenuSelection;
                iconSet = new SpriteSheet(this);
                iconSet.load("FI", loadImage("FI"));
                playMusic(0);
                String[] options = new String[11];
                options[0] = getString(29);
                menuActions[0] = 31;
                options[1] = getString(31);
                menuActions[1] = 33;
                options[2] = getString(32);
                menuActions[2] = 34;
                options[3] = getString(34);
                menuActions[3] = 36;
                options[4] = getString(33);
                menuActions[4] = 35;
                options[5] = getString(188);
                menuActions[5] = 60;
                options[6] = getString(9);
                menuActions[6] = 21;
                options[7] = getString(10);
                menuActions[7] = 9;
                options[8] = getString(15);
                menuActions[8] = 15;
                options[9] = getString(16);
                menuActions[9] = 13;
                options[10] = getString(4);
                menuActions[10] = 22;
                animator.setText(getString(204), 0, 0, this.screenWidth, screenHeight, 16, 0, 1, 0, -1);
                createMenu(leftMargin >> 1, headerHeight, this.screenWidth - leftMargin, screenHeight - margin - headerHeight, options, 2,
                        0, 0, menuFocusFont, 1, selectedIndex, 0, slideInMenu);
                setFooter(3, -1, -1, true);
            } else if (state != 31 && state != 32 && state != 33 && state != 44 && state != 45 && state != 46) {
                if (state == 36) {
                    if (raceScene == null) {
                        raceScene = new RaceScene(this);
                    }
                    for (int i = 0; i < laneVisible.length; i++) {
                        laneVisible[i] = true;
                    }
                    raceScene.setup(gameMode, trackNumber, playerLane, wear, upgrades, laneNumbers, laneRatings,
                            gameMode == 4, laneVisible);
                    for (int i = 0; i < 10; i++) {
                        raceScene.preload(i);
                    }
                    // Mode 6 reads string 133, mode 7 reads 134, and so on.
                    animator.setText(getString(133 + gameMode - 6), leftMargin, margin * 3, this.screenWidth - (leftMargin << 1),
                            screenHeight - margin * 6, 16, 0, 1, 0, -1);
                    setFooter(3, 115, -1, false);
                } else if (state == 48) {
                    for (int i = 0; i < laneVisible.length; i++) {
                        laneVisible[i] = true;
                    }
                    // The table is built only when arriving from the match intro (state 45).
                    // Otherwise the previous table is kept.
                    if (returnState == 45) {
                        faultCount = 0;
                        resultTable = new String[5][8];
                        clearTable(resultTable);
                        int[] order = new int[8];
                        // Sentinel that sorts after any team name
                        String bestName = "{{{{{{{{{{{{{{{{{{{{{{{{";
                        boolean[] remaining = new boolean[8];
                        int[] orderPoints = new int[8];
                        int[] orderDiff = new int[8];
                        int best = 0;
                        int bestPoints = 0;
                        int bestDiff = 0;
                        for (int i = 0; i < remaining.length; i++) {
                            remaining[i] = true;
                        }
                        for (int i = 0; i < order.length; i++) {
                            // Before any round is played the table is ordered by team name. From
                            // then on it is ordered by points, then goal difference.
                            if (this.roundIndex > 0) {
                                bestPoints = -1;
                                bestDiff = -1;
                            } else {
                                bestName = "{{{{{{{{{{{{{{{{{{{{{{{{{{";
                            }
                            for (int k = remaining.length - 1; k > -1; k--) {
                                if (this.roundIndex > 0) {
                                    if (remaining[k]) {
                                        if (teamPoints[k] > bestPoints) {
                                            bestPoints = teamPoints[k];
                                            bestDiff = teamDifference[k];
                                            best = k;
                                        } else if (teamPoints[k] == bestPoints && teamDifference[k] > bestDiff) {
                                            bestPoints = teamPoints[k];
                                            bestDiff = teamDifference[k];
                                            best = k;
                                        }
                                    }
                                } else {
                                    String name = "";
                                    if (remaining[k]) {
                                        for (int m = 0; m < teamOrder.length; m++) {
                                            if (teamCodes[k] == teamOrder[m]) {
                                                name = getString(m + 80);
                                                break;
                                            }
                                        }
                                        // String.compareTo orders by character code, so upper-case
                                        // names sort before lower-case ones.
                                        if (name.compareTo(bestName) < 0) {
                                            best = k;
                                            bestName = name;
                                        }
                                    }
                                }
                            }
                            remaining[best] = false;
                            order[i] = best;
                            orderPoints[i] = teamPoints[best];
                            orderDiff[i] = teamDifference[best];
                        }
                        // Columns: 0 rank as "1.", 1 team name, 2 matches played, 3 points, 4 goal
                        // difference.
                        for (int row = 0; row < resultTable[0].length; row++) {
                            int k = 0;
                            while (k < teamOrder.length) {
                                if (teamOrder[k] != teamCodes[order[row]]) {
                                    k++;
                                    continue;
                                }
                                if (row == 0 && order[row] == playerTeam && !achievements[7] && this.roundIndex > 0) {
                                    achievements[7] = true;
                                    achievementLog = new StringBuffer().append(achievementLog)
                                            .append(wrapText(getString(187), 8000, 16, 0)[0]).append("\\N").toString();
                                    int flags = 0;
                                    for (int m = 0; m < achievements.length; m++) {
                                        if (achievements[m]) {
                                            flags |= 1 << m;
                                        }
                                    }
                                    storeValue(265, flags);
                                    saveValues();
                                }
                                if (order[row] == playerTeam) {
                                    // The player's row is highlighted three rows down, past the
                                    // first rows of the table.
                                    highlightRow = row + 3;
                                }
                                resultTable[1][row] = getString(k + 80);
                                resultTable[2][row] = new StringBuffer().append("").append(matchesPlayed[order[row]]).toString();
                                break;
                            }
                            resultTable[0][row] = new StringBuffer().append("").append(row + 1).append(".").toString();
                            resultTable[3][row] = new StringBuffer().append("").append(orderPoints[row]).toString();
                            // Positive differences get an explicit plus: +12, -5, 0.
                            resultTable[4][row] = new StringBuffer().append("").append(orderDiff[row] > 0 ? "+" : "")
                                    .append(orderDiff[row]).toString();
                        }
                        // Leaves the game in mode 4 after the table has been shown.
                        gameMode = 4;
                    }
                    setFooter(3, 5, -1, true);
                } else if (state == 54) {
                    backgroundImage = loadImage("BG");
                    markImage = loadImage("CU");
                    badgeImage = loadImage("TH1");
                    setFooter(3, -1, -1, true);
                    this.labels = new String[3];
                    if (gameMode == 4) {
                        int[] podium = new int[3];
                        boolean[] remaining = new boolean[4];
                        int bestTeam = 0;
                        int bestSlot = 0;
                        for (int i = 0; i < remaining.length; i++) {
                            remaining[i] = true;
                        }
                        // Places one and two come only from finalTeams slots 0 and 1, and third
                        // place only from slots 2 and 3, compared on their standings entries.
                        for (int place = 0; place < podium.length; place++) {
                            int bestScore = -1;
                            int bestDiff = -1;
                            int bestPoints = -1;
                            for (int slot = remaining.length - 1; slot > -1; slot--) {
                                if (remaining[slot]) {
                                    int team = finalTeams[slot];
                                    for (int k = 0; k < remaining.length; k++) {
                                        if (standings[slot][k] > bestScore && (place < 2 ? slot < 2 : slot >= 2)) {
                                            bestScore = standings[slot][k];
                                            bestPoints = teamPoints[team];
                                            bestDiff = teamDifference[team];
                                            bestTeam = team;
                                            bestSlot = slot;
                                        } else if (standings[slot][k] == bestScore && teamPoints[team] > bestPoints
                                                && (place < 2 ? slot < 2 : slot >= 2)) {
                                            bestScore = standings[slot][k];
                                            bestPoints = teamPoints[team];
                                            bestDiff = teamDifference[team];
                                            bestTeam = team;
                                            bestSlot = slot;
                                        } else if (standings[slot][k] == bestScore && teamPoints[team] == bestScore
                                                && teamDifference[team] > bestDiff && (place < 2 ? slot < 2 : slot >= 2)) {
                                            bestScore = standings[slot][k];
                                            bestPoints = teamPoints[team];
                                            bestDiff = teamDifference[team];
                                            bestTeam = team;
                                            bestSlot = slot;
                                        } else if (standings[slot][k] == bestScore && teamPoints[team] == bestScore
                                                && teamDifference[team] >= bestDiff && (place < 2 ? slot < 2 : slot >= 2)) {
                                            bestScore = standings[slot][k];
                                            bestPoints = teamPoints[team];
                                            bestDiff = teamDifference[team];
                                            bestTeam = team;
                                            bestSlot = slot;
                                        }
                                    }
                                }
                            }
                            remaining[bestSlot] = false;
                            podium[place] = bestTeam;
                            for (int k = 0; k < teamOrder.length; k++) {
                                if (teamCodes[bestTeam] == teamOrder[k]) {
                                    this.labels[place] = wrapTextResource(k + 80, 8000, 8)[0];
                                    break;
                                }
                            }
                            // Winning the cup sets unlock bit 1 (key 20) and achievement 0 (key
                            // 265), then saves.
                            if (place == 0 && bestTeam == playerTeam) {
                                int flags = 0;
                                trophies[1] = true;
                                for (int k = 0; k < trophies.length; k++) {
                                    if (trophies[k]) {
                                        flags |= 1 << k;
                                    }
                                }
                                storeValue(20, flags);
                                int achievementFlags = 0;
                                for (int k = 0; k < achievements.length; k++) {
                                    if (k == 0 && !achievements[k]) {
                                        achievements[k] = true;
                                        achievementLog = new StringBuffer().append(achievementLog)
                                                .append(wrapText(getString(180), 8000, 16, 0)[0]).append("\\N").toString();
                                    }
                                    if (achievements[k]) {
                                        achievementFlags |= 1 << k;
                                    }
                                }
                                storeValue(265, achievementFlags);
                                saveValues();
                            }
                        }
                        // Back to an 8 by 8 grid, the shape state 56 checks at round 56 to decide
                        // whether to re-enter after seeding the group.
                        standings = new int[8][8];
                    } else {
                        this.labels[0] = "ROB S.";
                        this.labels[1] = "ROB S.";
                        this.labels[2] = "ROB S.";
                    }
                } else if (state == 34) {
                    String[] options = new String[2];
                    options[0] = getString(64);
                    menuActions[0] = 45;
                    options[1] = getString(66);
                    menuActions[1] = 47;
                    returnState = 34;
                    createMenu(leftMargin >> 1, headerHeight, this.screenWidth - leftMargin, screenHeight - margin - headerHeight, options,
                            2, 0, 0, menuFocusFont, 1, menuSelection, 0, false);
                    setFooter(3, 5, -1, true);
                } else if (state == 47) {
                    markImage = loadImage("BM");
                    subIndex = 0;
                    String[] options = new String[1];
                    options[0] = getString(192);
                    menuActions[0] = 62;
                    int menuY = margin + headerHeight;
                    if (backgroundImage != null) {
                        // Heights of 251 to 339, or above 340, place the option four text lines
                        // above the bottom margin. Other heights keep it just under the header.
                        if (backgroundImage.getHeight() < 340 && backgroundImage.getHeight() > 250) {
                            menuY = screenHeight - margin - lineGap - (lineGap << 2);
                        } else if (backgroundImage.getHeight() > 340) {
                            menuY = screenHeight - margin - lineGap - (lineGap << 2);
                        }
                    } else if (screenHeight < 340 && screenHeight > 250) {
                        menuY = screenHeight - margin - lineGap - (lineGap << 2);
                    } else if (screenHeight > 340) {
                        menuY = screenHeight - margin - lineGap - (lineGap << 2);
                    }
                    createMenu(leftMargin, menuY, this.screenWidth - (leftMargin << 1), lineGap << 2, options, 2, 0, 16, 12, 1,
                            menuSelection, 0, false);
                    setFooter(3, -1, -1, true);
                } else if (state == 38) {
                    selectedIndex = 0;
                    playerTeam = 0;
                    nameCursor = 0;
                    letterTimer = 0;
                    playerSlot = 0;
                    entryStage = 0;
                    letterIndex = -1;
                    letterPending = false;
                    // The ten name characters start as '-' placeholders.
                    for (int i = 0; i < nameChars.length; i++) {
                        nameChars[i] = '-';
                    }
                    titleHeight = 25 + (lineGap << 2);
                    setFooter(3, 130, -1, true);
                } else if (state == 35) {
                    selectedIndex = 1;
                    markImage = loadImage(new StringBuffer().append("TH").append(selectedIndex).toString());
                    titleHeight = 25 + (lineGap << 2);
                    // Text starts below the title image plus a quarter and an eighth of its
                    // height. For example, a 40-pixel image takes 55 pixels.
                    int textTop = headerHeight + margin + markImage.getHeight() + (markImage.getHeight() >> 2)
                            + (markImage.getHeight() >> 3) + rowSpacing;
                    int textHeight = screenHeight - margin - headerHeight - margin - markImage.getHeight()
                            - (markImage.getHeight() >> 2) - (markImage.getHeight() >> 3) - (rowSpacing << 1);
                    animator.setText(getString(109 + selectedIndex), leftMargin, textTop - (lineGap >> 1),
                            this.screenWidth - (leftMargin << 1), textHeight + lineGap, 16, 0, 1, 0, -1);
                    setFooter(-1, 5, -1, true);
                } else if (state == 16) {
                    badgeImage = loadImage("PA");
                    // Mode 0 always asks for confirmation, and mode 2 asks after a false start, a
                    // fault or an elimination. Other modes only get commands.
                    if (gameMode != 0 && (gameMode != 2 || !falseStarted && !faulted && !eliminated)) {
                        setFooter(3, -1, -1, false);
                    } else {
                        selectedIndex = 0;
                        showDialog(getString(gameMode == 2 ? 197 : 117), getString(1), getString(2), 37, 8, true, true, false);
                    }
                    // Modes above 8 choose between strings 136 and 195 by stored value 57. Modes 6
                    // to 8 show string 137.
                    if (gameMode >= 6) {
                        if (gameMode > 8) {
                            animator.setText(getString(readValue(57) == 0 ? 136 : 195), leftMargin, margin * 3,
                                    this.screenWidth - (leftMargin << 1), screenHeight - margin * 6, 16, 0, 1, 0, -1);
                        } else {
                            animator.setText(getString(137), leftMargin, margin * 3, this.screenWidth - (leftMargin << 1),
                                    screenHeight - margin * 6, 16, 0, 1, 0, -1);
                        }
                    } else {
                        // After a fault, the race is resolved and the player's finishing place is
                        // looked up. playerOut is set when that place has no lane fault.
                        if (faulted && !falseStarted && !eliminated && !playerOut) {
                            finishRace(true);
                            for (int i = 0; i < finishOrder.length; i++) {
                                if (finishOrder[i] == playerLane) {
                                    if (!playerOut) {
                                        playerOut = !laneFaults[i];
                                        if (playerOut) {
                                            // A copy is needed because laneVisible is rewritten
                                            // while it is being read.
                                            boolean[] previousVisible = new boolean[4];
                                            for (int k = 0; k < previousVisible.length; k++) {
                                                previousVisible[k] = laneVisible[k];
                                            }
                                            for (int lane = 0; lane < finishOrder.length; lane++) {
                                                for (int place = 0; place < finishOrder.length; place++) {
                                                    if (lane == finishOrder[place]) {
                                                        laneVisible[lane] = !laneFaults[place] && previousVisible[lane];
                                                    }
                                                }
                                            }
                                            // Re-entering with playerOut set skips the scoring
                                            // block below, so the race is not scored twice.
                                            setState(16);
                                            return;
                                        }
                                    }
                                    break;
                                }
                            }
                        } else if ((falseStarted || eliminated) && gameMode != 0) {
                            finishRace(true);
                        }
                        if (!playerOut) {
                            if (gameMode == 4) {
                                resultTable = new String[4][4];
                                playerRaceScore = 0;
                                opponentRaceScore = 0;
                                resetTableView();
                                clearTable(resultTable);
                                // Races before the final read their runners from heatAthletes, and
                                // the final reads them from finalAthletes.
                                if (raceIndex < 14) {
                                    int row = 0;
                                    for (int place = 0; place < finishOrder.length; place++) {
                                        for (int lane = 0; lane < heatAthletes.length; lane++) {
                                            // -1 marks the player's lane.
                                            if (heatAthletes[lane] == -1) {
                                                if (finishOrder[place] == lane) {
                                                    resultTable[2][row] = playerName;
                                                    resultTable[1][row] = new StringBuffer().append("")
                                                            .append(laneStartNumbers[lane]).toString();
                                                    resultTable[0][row] = new StringBuffer().append("")
                                                            .append(laneNumbers[lane]).append(" ").toString();
                                                    finishTeams[place] = this.laneTeams[lane];
                                                    int teamIdx = -1;
                                                    for (int k = 0; k < teamOrder.length; k++) {
                                                        if (teamOrder[k] == teamCodes[playerTeam]) {
                                                            teamIdx = k;
                                                            break;
                                                        }
                                                    }
                                                    // Any false start, fault or elimination resets the
                                                    // saved match streak to 0.
                                                    if (eliminated || falseStarted || faulted) {
                                                        matchStreak = 0;
                                                        storeValue(267, matchStreak);
                                                        saveValues();
                                                    }
                                                    if (eliminated) {
                                                        // Notes are a comma-separated list per slot. The
                                                        // index is playerAthlete minus the team's block
                                                        // start, giving 0 to 7.
                                                        if (this.playerNotes[playerAthlete - (teamIdx << 3)] == "") {
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(getString(167))
                                                                    .toString();
                                                        } else {
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(",")
                                                                    .append(getString(167)).toString();
                                                        }
                                                        resultTable[3][row] = getString(167);
                                                    } else {
                                                        if (falseStarted) {
                                                            if (this.playerNotes[playerAthlete - (teamIdx << 3)] == "") {
                                                                int index = playerAthlete - (teamIdx << 3);
                                                                this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(getString(168))
                                                                        .toString();
                                                            } else {
                                                                int index = playerAthlete - (teamIdx << 3);
                                                                this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(",")
                                                                        .append(getString(168)).toString();
                                                            }
                                                            resultTable[3][row] = new StringBuffer().append(getString(167))
                                                                    .append("/").append(getString(168)).toString();
                                                            continue;
                                                        }
                                                        if (faulted) {
                                                            // Each fault adds 10 to the wear of entries 1
                                                            // and 2 after the match.
                                                            faultCount++;
                                                            if (this.playerNotes[playerAthlete - (teamIdx << 3)] == "") {
                                                                int index = playerAthlete - (teamIdx << 3);
                                                                this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(getString(169))
                                                                        .toString();
                                                            } else {
                                                                int index = playerAthlete - (teamIdx << 3);
                                                                this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(",")
                                                                        .append(getString(169)).toString();
                                                            }
                                                            resultTable[3][row] = getString(167);
                                                            continue;
                                                        }
                                                        // A scoring finish directly behind a teammate earns
                                                        // a bonus and a '*' in the note. Place 0 has no one
                                                        // ahead and place 3 scores nothing, so only places 1
                                                        // and 2 qualify. For example, team 1-2 notes "2*".
                                                        if (place > 0 && finishTeams[place - 1] == playerTeam
                                                                && 3 - place != 0) {
                                                            playerBonus[playerAthlete - (teamIdx << 3)]++;
                                                            if (this.playerNotes[playerAthlete - (teamIdx << 3)] == "") {
                                                                int index = playerAthlete - (teamIdx << 3);
                                                                this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append("")
                                                                        .append(3 - place).append("*").toString();
                                                            } else {
                                                                int index = playerAthlete - (teamIdx << 3);
                                                                this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(",")
                                                                        .append(3 - place).append("*").toString();
                                                            }
                                                        } else if (this.playerNotes[playerAthlete - (teamIdx << 3)] == "") {
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append("")
                                                                    .append(3 - place).append("").toString();
                                                        } else {
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(",")
                                                                    .append(3 - place).append("").toString();
                                                        }
                                                        // Places 0 to 3 score 3, 2, 1 and 0 points.
                                                        playerRaceScore += 3 - place;
                                                        athletePoints[playerAthlete] += 3 - place;
                                                        seasonPoints += 3 - place;
                                                        resultTable[3][row] = new StringBuffer().append("").append(3 - place)
                                                                .toString();
                                                        playerScore += 3 - place;
                                                    }
                                                }
                                            } else if (finishOrder[place] == lane) {
                                                // A hidden lane leaves its row blank and scores
                                                // nothing, but still records its team in finishTeams
                                                // for the next place's bonus check.
                                                if (laneVisible[lane]) {
                                                    resultTable[2][row] = athleteNames[heatAthletes[lane]];
                                                    resultTable[0][row] = new StringBuffer().append("")
                                                            .append(laneNumbers[lane]).append(" ").toString();
                                                    resultTable[1][row] = new StringBuffer().append("")
                                                            .append(laneStartNumbers[lane]).toString();
                                                    // Points are withheld only when this place has a
                                                    // lane fault and the player's own fault flag is also
                                                    // set.
                                                    if (laneFaults[place] && faulted) {
                                                        resultTable[3][row] = getString(167);
                                                    } else {
                                                        athletePoints[heatAthletes[lane]] += 3 - place;
                                                        if (this.laneTeams[lane] == playerTeam) {
                                                            playerScore += 3 - place;
                                                            playerRaceScore += 3 - place;
                                                        } else {
                                                            opponentScore += 3 - place;
                                                            opponentRaceScore += 3 - place;
                                                        }
                                                        resultTable[3][row] = new StringBuffer().append("").append(3 - place)
                                                                .toString();
                                                    }
                                                    // teamOrder position of the lane's team, used to
                                                    // turn the athlete number into a 0 to 7 slot.
                                                    int teamIdx = -1;
                                                    for (int k = 0; k < teamOrder.length; k++) {
                                                        if (teamOrder[k] == teamCodes[this.laneTeams[lane]]) {
                                                            teamIdx = k;
                                                            break;
                                                        }
                                                    }
                                                    if (this.laneTeams[lane] == playerTeam) {
                                                        if (place > 0 && finishTeams[place - 1] == playerTeam
                                                                && 3 - place != 0) {
                                                            playerBonus[heatAthletes[lane] - (teamIdx << 3)]++;
                                                            if (this.playerNotes[heatAthletes[lane] - (teamIdx << 3)] == "") {
                                                                int index = heatAthletes[lane] - (teamIdx << 3);
                                                                this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append("")
                                                                        .append(laneFaults[place] ? getString(169)
                                                                        : new StringBuffer().append(3 - place).append("*")
                                                                        .toString()).toString();
                                                            } else {
                                                                int index = heatAthletes[lane] - (teamIdx << 3);
                                                                this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(",")
                                                                        .append(laneFaults[place] ? getString(169)
                                                                        : new StringBuffer().append(3 - place).append("*")
                                                                        .toString()).toString();
                                                            }
                                                        } else if (this.playerNotes[heatAthletes[lane] - (teamIdx << 3)] == "") {
                                                            int index = heatAthletes[lane] - (teamIdx << 3);
                                                            this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append("")
                                                                    .append(laneFaults[place] ? getString(169)
                                                                    : new StringBuffer().append(3 - place).append("")
                                                                    .toString()).toString();
                                                        } else {
                                                            int index = heatAthletes[lane] - (teamIdx << 3);
                                                            this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(",")
                                                                    .append(laneFaults[place] ? getString(169)
                                                                    : new StringBuffer().append(3 - place).append("")
                                                                    .toString()).toString();
                                                        }
                                                    } else if (place > 0 && finishTeams[place - 1] == opponentTeam
                                                            && 3 - place != 0) {
                                                        opponentBonus[heatAthletes[lane] - (teamIdx << 3)]++;
                                                        if (this.opponentNotes[heatAthletes[lane] - (teamIdx << 3)] == "") {
                                                            int index = heatAthletes[lane] - (teamIdx << 3);
                                                            this.opponentNotes[index] = new StringBuffer().append(this.opponentNotes[index]).append("")
                                                                    .append(laneFaults[place] ? getString(169)
                                                                    : new StringBuffer().append(3 - place).append("*")
                                                                    .toString()).toString();
                                                        } else {
                                                            int index = heatAthletes[lane] - (teamIdx << 3);
                                                            this.opponentNotes[index] = new StringBuffer().append(this.opponentNotes[index]).append(",")
                                                                    .append(laneFaults[place] ? getString(169)
                                                                    : new StringBuffer().append(3 - place).append("*")
                                                                    .toString()).toString();
                                                        }
                                                    } else if (this.opponentNotes[heatAthletes[lane] - (teamIdx << 3)] == "") {
                                                        int index = heatAthletes[lane] - (teamIdx << 3);
                                                        this.opponentNotes[index] = new StringBuffer().append(this.opponentNotes[index]).append("")
                                                                .append(laneFaults[place] ? getString(169)
                                                                : new StringBuffer().append(3 - place).append("")
                                                                .toString()).toString();
                                                    } else {
                                                        int index = heatAthletes[lane] - (teamIdx << 3);
                                                        this.opponentNotes[index] = new StringBuffer().append(this.opponentNotes[index]).append(",")
                                                                .append(laneFaults[place] ? getString(169)
                                                                : new StringBuffer().append(3 - place).append("")
                                                                .toString()).toString();
                                                    }
                                                }
                                                // finishTeams must be filled in place order, because
                                                // each place's bonus check reads the place before
                                                // it.
                                                finishTeams[place] = this.laneTeams[lane];
                                                break;
                                            }
                                        }
                                        row++;
                                    }
                                } else {
                                    // The final is scored the same way as the heat, with the
                                    // finishing athletes also kept in finalPlacing.
                                    int row = 0;
                                    for (int place = 0; place < finishOrder.length; place++) {
                                        for (int lane = 0; lane < finalAthletes.length; lane++) {
                                            if (finalAthletes[lane] == -1) {
                                                if (finishOrder[place] == lane) {
                                                    resultTable[2][row] = playerName;
                                                    resultTable[1][row] = new StringBuffer().append("")
                                                            .append(laneStartNumbers[lane]).toString();
                                                    resultTable[0][row] = new StringBuffer().append("")
                                                            .append(laneNumbers[lane]).append(" ").toString();
                                                    finishTeams[place] = this.laneTeams[lane];
                                                    if (eliminated || falseStarted || faulted) {
                                                        matchStreak = 0;
                                                        storeValue(267, matchStreak);
                                                        saveValues();
                                                    }
                                                    int teamIdx = -1;
                                                    for (int k = 0; k < teamOrder.length; k++) {
                                                        if (teamOrder[k] == teamCodes[playerTeam]) {
                                                            teamIdx = k;
                                                            break;
                                                        }
                                                    }
                                                    if (eliminated) {
                                                        if (this.playerNotes[playerAthlete - (teamIdx << 3)] == "") {
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(getString(167))
                                                                    .toString();
                                                        } else {
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(",")
                                                                    .append(getString(167)).toString();
                                                        }
                                                        resultTable[3][row] = getString(167);
                                                    } else if (falseStarted) {
                                                        if (this.playerNotes[playerAthlete - (teamIdx << 3)] == "") {
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(getString(168))
                                                                    .toString();
                                                        } else {
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(",")
                                                                    .append(getString(168)).toString();
                                                        }
                                                        resultTable[3][row] = new StringBuffer().append(getString(167))
                                                                .append("/").append(getString(168)).toString();
                                                    } else if (faulted) {
                                                        if (this.playerNotes[playerAthlete - (teamIdx << 3)] == "") {
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(getString(169))
                                                                    .toString();
                                                        } else {
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(",")
                                                                    .append(getString(169)).toString();
                                                        }
                                                        faultCount++;
                                                        resultTable[3][row] = getString(167);
                                                    } else {
                                                        athletePoints[playerAthlete] += 3 - place;
                                                        playerScore += 3 - place;
                                                        seasonPoints += 3 - place;
                                                        resultTable[3][row] = new StringBuffer().append("").append(3 - place)
                                                                .toString();
                                                        playerRaceScore += 3 - place;
                                                        if (place > 0 && finishTeams[place - 1] == playerTeam
                                                                && 3 - place != 0) {
                                                            playerBonus[playerAthlete - (teamIdx << 3)]++;
                                                            if (this.playerNotes[playerAthlete - (teamIdx << 3)] == "") {
                                                                int index = playerAthlete - (teamIdx << 3);
                                                                this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append("")
                                                                        .append(3 - place).append("*").toString();
                                                            } else {
                                                                int index = playerAthlete - (teamIdx << 3);
                                                                this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(",")
                                                                        .append(3 - place).append("*").toString();
                                                            }
                                                        } else if (this.playerNotes[playerAthlete - (teamIdx << 3)] == "") {
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append("")
                                                                    .append(3 - place).append("").toString();
                                                        } else {
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(",")
                                                                    .append(3 - place).append("").toString();
                                                        }
                                                    }
                                                    // Stores the player's final result as -1, the value
                                                    // held for the player's lane.
                                                    finalPlacing[place] = finalAthletes[lane];
                                                }
                                            } else if (finishOrder[place] == lane) {
                                                if (laneVisible[lane]) {
                                                    resultTable[2][row] = athleteNames[finalAthletes[lane]];
                                                    resultTable[0][row] = new StringBuffer().append("")
                                                            .append(laneNumbers[lane]).append(" ").toString();
                                                    resultTable[1][row] = new StringBuffer().append("")
                                                            .append(laneStartNumbers[lane]).toString();
                                                    if (laneFaults[place] && faulted) {
                                                        resultTable[3][row] = getString(167);
                                                    } else {
                                                        athletePoints[finalAthletes[lane]] += 3 - place;
                                                        if (this.laneTeams[lane] == playerTeam) {
                                                            playerScore += 3 - place;
                                                            playerRaceScore += 3 - place;
                                                        } else {
                                                            opponentScore += 3 - place;
                                                            opponentRaceScore += 3 - place;
                                                        }
                                                        resultTable[3][row] = new StringBuffer().append("").append(3 - place)
                                                                .toString();
                                                    }
                                                    int teamIdx = -1;
                                                    for (int k = 0; k < teamOrder.length; k++) {
                                                        if (teamOrder[k] == teamCodes[this.laneTeams[lane]]) {
                                                            teamIdx = k;
                                                            break;
                                                        }
                                                    }
                                                    if (this.laneTeams[lane] == playerTeam) {
                                                        if (place > 0 && finishTeams[place - 1] == playerTeam
                                                                && 3 - place != 0) {
                                                            playerBonus[finalAthletes[lane] - (teamIdx << 3)]++;
                                                            if (this.playerNotes[finalAthletes[lane] - (teamIdx << 3)] == "") {
                                                                int index = finalAthletes[lane] - (teamIdx << 3);
                                                                this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append("")
                                                                        .append(laneFaults[place] ? getString(169)
                                                                        : new StringBuffer().append(3 - place).append("*")
                                                                        .toString()).toString();
                                                            } else {
                                                                int index = finalAthletes[lane] - (teamIdx << 3);
                                                                this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(",")
                                                                        .append(laneFaults[place] ? getString(169)
                                                                        : new StringBuffer().append(3 - place).append("*")
                                                                        .toString()).toString();
                                                            }
                                                        } else if (this.playerNotes[finalAthletes[lane] - (teamIdx << 3)] == "") {
                                                            int index = finalAthletes[lane] - (teamIdx << 3);
                                                            this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append("")
                                                                    .append(laneFaults[place] ? getString(169)
                                                                    : new StringBuffer().append(3 - place).append("")
                                                                    .toString()).toString();
                                                        } else {
                                                            int index = finalAthletes[lane] - (teamIdx << 3);
                                                            this.playerNotes[index] = new StringBuffer().append(this.playerNotes[index]).append(",")
                                                                    .append(laneFaults[place] ? getString(169)
                                                                    : new StringBuffer().append(3 - place).append("")
                                                                    .toString()).toString();
                                                        }
                                                    } else if (place > 0 && finishTeams[place - 1] == opponentTeam
                                                            && 3 - place != 0) {
                                                        opponentBonus[finalAthletes[lane] - (teamIdx << 3)]++;
                                                        if (this.opponentNotes[finalAthletes[lane] - (teamIdx << 3)] == "") {
                                                            int index = finalAthletes[lane] - (teamIdx << 3);
                                                            this.opponentNotes[index] = new StringBuffer().append(this.opponentNotes[index]).append("")
                                                                    .append(laneFaults[place] ? getString(169)
                                                                    : new StringBuffer().append(3 - place).append("*")
                                                                    .toString()).toString();
                                                        } else {
                                                            int index = finalAthletes[lane] - (teamIdx << 3);
                                                            this.opponentNotes[index] = new StringBuffer().append(this.opponentNotes[index]).append(",")
                                                                    .append(laneFaults[place] ? getString(169)
                                                                    : new StringBuffer().append(3 - place).append("*")
                                                                    .toString()).toString();
                                                        }
                                                    } else if (this.opponentNotes[finalAthletes[lane] - (teamIdx << 3)] == "") {
                                                        int index = finalAthletes[lane] - (teamIdx << 3);
                                                        this.opponentNotes[index] = new StringBuffer().append(this.opponentNotes[index]).append("")
                                                                .append(laneFaults[place] ? getString(169)
                                                                : new StringBuffer().append(3 - place).append("")
                                                                .toString()).toString();
                                                    } else {
                                                        int index = finalAthletes[lane] - (teamIdx << 3);
                                                        this.opponentNotes[index] = new StringBuffer().append(this.opponentNotes[index]).append(",")
                                                                .append(laneFaults[place] ? getString(169)
                                                                : new StringBuffer().append(3 - place).append("")
                                                                .toString()).toString();
                                                    }
                                                }
                                                finalPlacing[place] = finalAthletes[lane];
                                                finishTeams[place] = this.laneTeams[lane];
                                                break;
                                            }
                                        }
                                        row++;
                                    }
                                    // Only the final records the match result, using the
                                    // accumulated match scores.
                                    matchScoreA = playerScore;
                                    matchScoreB = opponentScore;
                                    recordMatch();
                                }
                                int playerIdx = 0;
                                int opponentIdx = 0;
                                for (int i = 0; i < teamOrder.length; i++) {
                                    if (teamCodes[playerTeam] == teamOrder[i]) {
                                        playerIdx = i;
                                    }
                                    if (teamCodes[opponentTeam] == teamOrder[i]) {
                                        opponentIdx = i;
                                    }
                                }
                                // Same scoreboard layout as the race setup: home name, away name,
                                // home score, away score.
                                this.labels = new String[4];
                                this.labels[0] = getString(80 + (playerHome ? playerIdx : opponentIdx));
                                this.labels[1] = getString(80 + (playerHome ? opponentIdx : playerIdx));
                                this.labels[2] = new StringBuffer().append("").append(playerHome ? playerScore : opponentScore)
                                        .toString();
                                this.labels[3] = new StringBuffer().append("").append(playerHome ? opponentScore : playerScore)
                                        .toString();
                            } else if (gameMode == 2) {
                                // Single race: the table is reordered by finish, using the names
                                // and lane labels that the setup left in rows 2 and 1.
                                String[] names = new String[4];
                                int[] lanes = new int[4];
                                this.labels = wrapTextResource(35 + venueCodes[subIndex], 8000, 8);
                                for (int i = 0; i < names.length; i++) {
                                    names[i] = resultTable[2][i];
                                    // The label starts with the lane digit, and '0' is 48. For
                                    // example, "2 " gives lane 2.
                                    lanes[i] = resultTable[1][i].toCharArray()[0] - 48;
                                }
                                resultTable = new String[3][4];
                                resetTableView();
                                clearTable(resultTable);
                                for (int i = 0; i < names.length; i++) {
                                    int k = 0;
                                    while (k < lanes.length) {
                                        if (finishOrder[i] != lanes[k]) {
                                            k++;
                                            continue;
                                        }
                                        resultTable[1][i] = names[k];
                                        if (k == playerLane) {
                                            highlightRow = i;
                                        }
                                        // If the player false-started, faulted or was eliminated,
                                        // the last row shows string 167 instead of 0 points.
                                        if (!eliminated && !falseStarted && !faulted || i != 3) {
                                            resultTable[2][i] = new StringBuffer().append("").append(3 - i).toString();
                                        } else {
                                            resultTable[2][i] = getString(167);
                                        }
                                        resultTable[0][i] = new StringBuffer().append("").append(k).append(" ").toString();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    playMusic(1);
                }
            } else {
                markImage = loadImage("LO");
                locked = false;
                unlockedVenueNames = "";
                achievementLog = "";
                titleHeight = lineGap << 2;
                // Match intro: selectedIndex becomes the home team's teamOrder position, with the home
                // name in labels and the away name in subLines.
                if (state == 45) {
                    int homeTeam = playerTeam;
                    int awayTeam = opponentTeam;
                    if (!playerHome) {
                        homeTeam = opponentTeam;
                        awayTeam = playerTeam;
                    }
                    for (int i = 0; i < teamOrder.length; i++) {
                        if (teamOrder[i] == teamCodes[homeTeam]) {
                            selectedIndex = i;
                        }
                    }
                    this.labels = new String[1];
                    subLines = new String[1];
                    int homeIdx = 0;
                    int awayIdx = 0;
                    for (int k = 0; k < teamOrder.length; k++) {
                        if (teamCodes[homeTeam] == teamOrder[k]) {
                            homeIdx = k;
                        }
                        if (teamCodes[awayTeam] == teamOrder[k]) {
                            awayIdx = k;
                        }
                    }
                    this.labels[0] = getString(homeIdx + 80);
                    subLines[0] = getString(awayIdx + 80);
                    // A match already in progress resumes straight at the race setup.
                    if (raceIndex > 0) {
                        playMusic(1);
                        setState(37);
                        return;
                    }
                    faultCount = 0;
                } else {
                    selectedIndex = subIndex;
                    this.labels = wrapTextResource(35 + venueCodes[selectedIndex], 8000, 8);
                }
                // Topic strings give the title in entry 0, the info line in entry 1 and the body
                // in entry 2.
                if (gameMode != 4) {
                    animator.setText(this.labels[2], leftMargin, headerHeight + margin + titleHeight + (lineGap >> 1),
                            this.screenWidth - (leftMargin << 1), screenHeight - (margin << 1) - titleHeight - headerHeight - lineGap,
                            16, 0, 1, 0, -1);
                }
                if (gameMode != 5 && gameMode != 4) {
                    infoText = this.labels[1];
                }
                // The title is rewrapped to the screen width, minus both margins.
                if (state != 45) {
                    this.labels = wrapText(this.labels[0], this.screenWidth - (leftMargin << 1), 16, 0);
                }
                setFooter(3, 5, -1, true);
            }
        }
        if (state == 17) {
            if (gameMode >= 6) {
                animator.setText(getString(138), leftMargin, margin * 3, this.screenWidth - (leftMargin << 1), screenHeight - margin * 6,
                        16, 0, 1, 0, -1);
            }
            setFooter(3, -1, -1, false);
        } else if (state == 21) {
            finalScore = 0;
            // -1 means no saved row, so the cursor stays at 0.
            if (this.newEntryRank != -1) {
                firstScoreRow = this.newEntryRank;
                scrollRequested = true;
            } else {
                scrollRequested = false;
            }
            setFooter(-1, 5, -1, true);
        } else if (state != 60 && state != 61) {
            if (state == 9) {
                String[] options = new String[3];
                // Without sound support the option shows strings 11 and 14. Sound modes 1 and 2
                // show strings 12 and 13.
                if (!soundOn) {
                    options[0] = new StringBuffer().append(getString(11)).append(" ").append(getString(14)).toString();
                } else if (soundMode == 1) {
                    options[0] = getString(12);
                } else if (soundMode == 2) {
                    options[0] = getString(13);
                }
                menuActions[0] = 6;
                options[1] = languageLabels[language << 2];
                menuActions[1] = 2;
                options[2] = getString(55);
                menuActions[2] = 39;
                createMenu(0, headerHeight, this.screenWidth, screenHeight - margin - headerHeight, options, 2, 0, 0, menuFocusFont, 1,
                        menuSelection, 0, false);
                setFooter(3, 5, -1, true);
            } else if (state == 13) {
                setFooter(-1, 5, -1, true);
                // Name and version come from the standard MIDlet-Name and MIDlet-Version
                // application properties.
                String header = new StringBuffer().append(midlet.getAppProperty("MIDlet-Name").toUpperCase()).append("\\N")
                        .append(getString(68)).append(" ").append(midlet.getAppProperty("MIDlet-Version").toUpperCase())
                        .append("\\N\\N").toString();
                String text = new StringBuffer().append(header).append(getString(200)).toString();
                animator.setText(text, leftMargin, headerHeight + (margin << 1), this.screenWidth - (leftMargin << 1),
                        screenHeight - margin * 3 - headerHeight, 16, 0, 1, 0, -1);
            } else if (state == 15) {
                String[] options = new String[3];
                options[0] = getString(59);
                menuActions[0] = 40;
                options[1] = getString(60);
                menuActions[1] = 41;
                options[2] = getString(61);
                menuActions[2] = 42;
                createMenu(0, headerHeight + margin, this.screenWidth, screenHeight - margin - headerHeight, options, 2, 0, 0, menuFocusFont,
                        1, menuSelection, 0, false);
                setFooter(3, 5, -1, true);
            } else if (state != 40 && state != 41 && state != 42) {
                if (state == 22) {
                    quit();
                }
            } else {
                setFooter(-1, 5, -1, true);
                // State 40 shows string 56, 41 shows 57 and 42 shows 196.
                animator.setText(getString(state == 42 ? 196 : 56 + state - 40), leftMargin, headerHeight + (margin << 1),
                        this.screenWidth - (leftMargin << 1), screenHeight - margin * 3 - headerHeight, 16, 0, 1, 0, -1);
            }
        } else {
            markImage = loadImage("GO");
            subIndex = 0;
            // A width far past the screen keeps each entry on one line. Entry 0 is the heading and
            // entry 1 the body.
            this.labels = wrapText(getString(180 + subIndex), 80000, 16, 0);
            // Shift binds looser than +, so this width is width - 2 * (leftMargin + fontHeight).
            // For example, margins of 10 and 16 take 52 pixels.
            subLines = wrapText(this.labels[0], this.screenWidth - (leftMargin + lineGap << 1), 16, 0);
            int textTop = headerHeight + margin + rowSpacing + 2 * lineGap + (rowSpacing << 1)
                    + (markImage.getHeight() >> 1);
            animator.setText(this.labels[1], leftMargin, textTop, this.screenWidth - (leftMargin << 1),
                    screenHeight - textTop - margin - lineGap, 16, 0, 1, 0, -1);
            // Only subLines and the scroller keep the text after this.
            this.labels = null;
            setFooter(-1, 5, -1, true);
        }
        // Setup is complete and the new state can be drawn and updated.
        ready = true;
    }

    private void stopMusic() {
        if (musicIndex != -1) {
            // A musicIndex of -1 means nothing is playing; release happens at most once per
            // tune.
            music[musicIndex].release();
            musicIndex = -1;
        }
    }

    private void playMusic(int target) {
        // Re-selecting the current item returns early so its sound is not restarted.
        if (target == musicIndex && target != -1) return;
        stopMusic();

        // After stopMusic, musicIndex is always -1 here. Sound starts only in idle or menu
        // mode while soundOn is set.
        if (musicIndex == -1 && (soundMode == MODE_IDLE || soundMode == MODE_MENU) && target != -1 && soundOn) {

            // In menu mode, item 2 is recorded as selected but not started.
            if (soundMode != MODE_MENU || target != 2) {

                // A missing item falls back to item 0.
                if (music[target] == null) target = 0;

                if (target == 0 || target == 1 || target == 2) {
                    music[target].playLooped(-1);
                } else {
                    music[target].playLooped(1);
                }
            }
            // Set even when nothing was started, so the next stopMusic still calls release on
            // this index.
            musicIndex = target;
        }
    }


    // Resets the round (0 or 2) and, for 0, the whole game, mirroring each value into the stored slots.
    private void resetState(int mode) {

        stored[5] = 0;


        if (mode == 0 || mode == 2) {

            roundIndex = 0;
            stored[13] = roundIndex;

            for (int i = 0; i < teamPoints.length; i++) {
                teamPoints[i] = 0;
                teamDifference[i] = 0;
                stored[153 + i] = 0;
                stored[161 + i] = 0;
            }

            // A fresh 8x8 grid replaces the old one whatever its size. The loop below exists to
            // clear the stored mirror.
            standings = new int[8][8];
            for (int i = 0; i < standings.length; i++) {
                for (int j = 0; j < standings[0].length; j++) {
                    standings[i][j] = 0;
                    stored[170 + (i << 3) + j] = 0;
                }
            }

            for (int i = 0; i < matchesPlayed.length; i++) {
                matchesPlayed[i] = 0;
                stored[234 + i] = 0;
            }
        }

        if (mode == 0) {

            prizeMoney = 0;
            cash = 0;
            stored[244] = 0;
            playerName = "";


            for (int i = 0; i < nameChars.length; i++) {

                nameChars[i] = ' ';
                stored[36 + i] = nameChars[i];
            }

            penalty = 0;
            stored[14] = penalty;

            for (int i = 0; i < wear.length; i++) {
                wear[i] = 0;
                stored[15 + i] = wear[i];
            }

            upgrades[1] = 0;
            upgrades[2] = 0;
            stored[18] = upgrades[1];
            stored[19] = upgrades[2];

            stored[20] = 0;

            for (int i = 0; i < trophies.length; i++) {
                trophies[i] = false;
            }


            // Bitmask of achieved indices. Indices 1, 10, 11, 12 and 15 give
            // 2+1024+2048+4096+32768 = 39938.
            int mask = 0;
            for (int i = 0; i < unlockedVenues.length; i++) {
                if (i == 1 || i == 10 || i == 11 || i == 15 || i == 12) {
                    unlockedVenues[i] = true;
                } else {
                    unlockedVenues[i] = false;
                }
                if (unlockedVenues[i]) mask |= 1 << i;
            }

            stored[21] = mask;

            // This overwrites the spaces written above, so the name and its mirror end as '-'.
            for (int i = 0; i < nameChars.length; i++) {
                nameChars[i] = '-';
                stored[36 + i] = '-';
            }


             playerTeam = 0;
             stored[56] = playerTeam;

             for (int i = 0; i < cells.length; i++) {
                 cells[i] = 0; stored[75 + i] = 0;
             }

             stored[169] = 0;

            for (int i = 0; i < achievements.length; i++) {
                achievements[i] = false;
            }


            stored[265] = 0;


            matchStreak = 0;
            stored[267] = 0;


            careerMoney = 0;
            stored[269] = 0;


            homeWins = 0;
            stored[270] = 0;


            stored[264] = 0;
            stored[266] = 0;
            stored[268] = 0;
            stored[271] = 0;
        }


        // Called once, after every mirror slot has been written.
        saveValues();
    }

    public final void endRace(boolean falseStart, boolean fault, boolean offTrack, boolean won, int seconds, int hundredths, int[] ranks, boolean[] crashed) {

        idleTicks++;

        setFooter(-1, -1, -1, false);

        falseStarted = falseStart;
        faulted = fault;
        playerOut = false;
        boolean allowed = won;

        eliminated = offTrack;
        // Modes 0–5 always pass. Mode 6 or higher is denied if any flag is set. Mode 8 or higher
        // with no flags passes. Modes 6–7 with no flags keep won.
        if (gameMode == 5 || gameMode == 3 || gameMode == 0 || gameMode == 1 || gameMode == 2 || gameMode == 4) {
            allowed = true;
        } else if (gameMode >= 6 && (falseStarted || faulted || eliminated)) {
            allowed = false;
        } else if (gameMode >= 8 && !falseStarted && !faulted && !eliminated) {
            allowed = true;
        }

        if (allowed) {

            // The mode only advances on an allowed round once it has reached 6.
            if (gameMode >= 6) {
                gameMode++;
            }


            raceSeconds = seconds;
            raceHundredths = hundredths;
            // State 16 is never re-entered while already active.
            if ((falseStarted || faulted || eliminated || gameMode >= 6) && state != 16) {

                repaintRace = true;


                // Inverts ranks, so finishOrder[i] is the position holding value i. For example, ranks
                // {2,0,1,3} gives {1,2,0,3}. On duplicates the last position wins, and values out
                // of range leave entries untouched. ranks must fit finishOrder (4), and crashed must
                // be at least as long when faulted is set.
                for (int i = 0; i < ranks.length; i++) {
                    for (int j = 0; j < ranks.length; j++) {
                        if (i == ranks[j]) {
                            finishOrder[i] = j;
                            laneFaults[i] = faulted ? crashed[j] : false;
                        }
                    }
                }


                idleTicks = 0;

                setState(16);
                return;
            }


            // With no flags and mode below 6, only every 25th call enters state 16.
            if (!falseStarted && !faulted && !eliminated && gameMode < 6 && idleTicks % 25 == 0 && state != 16) {

                repaintRace = true;


                for (int i = 0; i < ranks.length; i++) {
                    for (int j = 0; j < ranks.length; j++) {
                        if (i == ranks[j]) {
                            finishOrder[i] = j;
                            laneFaults[i] = faulted ? crashed[j] : false;
                        }
                    }
                }


                idleTicks = 0;

                setState(16);
                return;
            }


        } else {

            repaintRace = true;
            idleTicks = 0;

            setState(17);
            playMusic(1);

        }
    }

    public final void pause() {
        onPause();
        // Only state 11 is paused. Clearing soundOn stops playMusic from starting any sound.
        if (state == 11) {
            stopMusic();
            soundOn = false;
            buildPauseMenu(false);
            state = 19;
        }
    }

    public final void releaseMusic() {
        if (state == 11) {
            stopMusic();
        }
    }

	/**
	 * Handles one frame of input for the current state. A handled key flag is set to false so the
	 * same press does not fire again on the next tick.
	 */
	public final void tick() {
		// This shared frame counter is the timer for the splash (3), intro (5), pause (7) and
		// loading (1) states. The loader sets it back to 0 after each step it runs.
		blinkCounter++;
		if(this.state == 11) {
			if(cancelKey) {
				cancelKey = false;
				stopMusic();
				buildPauseMenu(false);
				state = 19;
				if(gameMode != 1 && gameMode != 0) {
					buildPauseMenu(false);
					return;
				} else {
					buildPauseMenu(true);
					return;
				}
			} else {
				raceScene.update();
			}
		} else if(this.state == 19) {
			advance();
			if(confirmKey || actionKey || menuKey) {
				menuKey = false;
				actionKey = false;
				confirmKey = false;
				switch(menuActions[selectedIndex]) {
				default:
					break;
				case 6:
					if(!soundOn) {
						soundOn = true;
						// Both branches set mode to 1, so key 3 always stores 1. The label can
						// then only be string 12 when on, or strings 11 and 14 when off.
						soundMode = 1;
						playMusic(2);
					} else {
						soundOn = false;
						soundMode = 1;
						stopMusic();
					}
					storeValue(3, soundMode);
					saveValues();
					String s = "";
					if(!soundOn) {
						s = getString(11) + " " + getString(14);
					} else if(soundMode == 1) {
						s = getString(12);
					} else {
						s = getString(13);
					}
					setItem(selectedIndex, s);
					repaintRace = true;
					break;
				case 8:
					setState(menuActions[selectedIndex]);
					break;
				case 11:
					playMusic(2);
					setFooter(-1, 19, -1, false);
					state = menuActions[selectedIndex];
					break;
				case 53:
					raceScene.setup(gameMode, trackNumber, playerLane, wear, upgrades, laneNumbers, laneRatings, gameMode == 4, laneVisible);
					state = 11;
					break;
				}
			}
		} else if(this.state == 16) {
			if(gameMode > 2 && gameMode < 6) {
				if(confirmKey || actionKey) {
					falseStarted = false;
					faulted = false;
					eliminated = false;
					if(!playerOut) {
						actionKey = false;
						confirmKey = false;
						// Every flag is set true again before the next phase or screen begins.
						for(int i = 0; i < laneVisible.length; i++)
							laneVisible[i] = true;

						if(returnState == 45) {
							// Phase advances while below 14, and each confirm moves one step.
							// After that the run ends in state 58.
							if(raceIndex < 14) {
								raceIndex++;
								selectedIndex = 0;
								simulateOthers = true;
								raceScene.unloadImages();
								setState(45);
							} else {
								raceScene.unloadImages();
								playMusic(0);
								setState(58);
							}
						}
					} else {
						playerOut = false;
						raceScene.unloadImages();
						setState(37);
					}
				}
			} else if(gameMode >= 6) {
				if(confirmKey || actionKey) {
					actionKey = false;
					confirmKey = false;
					if(gameMode > 8) {
						// Key 57 set to 1 records that the intro screen has been seen, so menu 34
						// will not route through state 36 again.
						storeValue(57, 1);
						saveValues();
						raceScene.unloadImages();
						if(menuSelection == 34) {
							if(returnState == 45 || returnState == 44 || returnState == 46)
								setState(48);
							else
								setState(returnState);
						} else {
							setState(menuSelection);
						}
					} else {
						setState(36);
					}
				}
			} else if(confirmKey || actionKey) {
				actionKey = false;
				confirmKey = false;
				playMusic(0);
				raceScene.unloadImages();
				setState(8);
			}
		} else if(this.state == 17) {
			if(gameMode >= 6) {
				if(confirmKey || actionKey) {
					actionKey = false;
					confirmKey = false;
					selectedIndex = 0;
					repaintRace = true;
					showDialog(getString(123), getString(1), getString(2), 36, menuSelection, true, true, false);
				}
			} else if(confirmKey || actionKey) {
				actionKey = false;
				confirmKey = false;
				raceScene.unloadImages();
				setState(8);
			}
		} else if(this.state == 1) {
			// loading runs one step every few ticks
			int limit = 2;
			// Step 11 holds for 60 ticks instead of 2. Steps 6 to 11 load nothing, so they only
			// add delay before step 12.
			if(initStep == 11) {
				limit = 60;
			}
			if(blinkCounter > limit) {
				blinkCounter = 0;
				if(initStep == 0) {
					language = 0;
					newEntryRank = -1;
					menuSelection = 0;
					entryName = "AAA";
					playerName = "";
					for(int i = 1; i < 5; i++)
						entryName += "_";

					// first run: write the default records
					if(readValue(0) == 0) {
						storeValue(0, 1);
						// Eight default entries go into each of the two tables, 0 and 1.
						for(int j = 0; j < 2; j++) {
							addEntry(10000, "MIKE ", j);
							addEntry(9000, "ANNE ", j);
							addEntry(8000, "TIM  ", j);
							addEntry(7000, "TERRY", j);
							addEntry(6000, "KATE ", j);
							addEntry(5000, "PAUL ", j);
							addEntry(4000, "PETER", j);
							addEntry(3000, "LUCY ", j);
						}

						storeValue(4, 1);
						// Key 57 at 0 means the intro has not been seen.
						storeValue(57, 0);
						storeValue(11, 0);
						resetState(0);
					} else {
						roundIndex = readValue(13);
						penalty = readValue(14);

						// The three wear values come from keys 15, 16 and 17.
						for(int pos = 0; pos < wear.length; pos++)
							wear[pos] = readValue(15 + pos);

						// Only entries 1 and 2 are read back. Entry 0 keeps its value from the
						// constructor.
						upgrades[1] = readValue(18);
						upgrades[2] = readValue(19);
						int mask = readValue(20);
						for(int pos = 0; pos < trophies.length; pos++)
							trophies[pos] = (mask & 1 << pos) != 0;

						mask = readValue(21);
						// All 17 flags fit in the low bits of one int.
						for(int pos = 0; pos < unlockedVenues.length; pos++)
							unlockedVenues[pos] = (mask & 1 << pos) != 0;

						for(int pos = 0; pos < nameChars.length; pos++)
							nameChars[pos] = (char) readValue(36 + pos);

						for(int pos = 0; pos < cells.length; pos++)
							cells[pos] = readValue(75 + pos);

						for(int pos = 0; pos < teamPoints.length; pos++) {
							// teamDifference has to be at least as long as teamPoints. teamDifference starts at
							// key 161, which leaves teamPoints room for 8 keys.
							teamPoints[pos] = readValue(153 + pos);
							teamDifference[pos] = readValue(161 + pos);
						}

						for(int j = 0; j < standings.length; j++) {
							for(int firstCode = 0; firstCode < standings[0].length; firstCode++)
								standings[j][firstCode] = readValue(170 + (j << 3) + firstCode);

						}

						for(int pos = 0; pos < matchesPlayed.length; pos++)
							matchesPlayed[pos] = readValue(234 + pos);

						playerTeam = readValue(56);
						playerSlot = readValue(245);
						matchStreak = readValue(267);
						// The group and the knockout seeds, so a season resumes in those rounds too.
						for(int pos = 0; pos < groupTeams.length; pos++)
							groupTeams[pos] = readValue(246 + pos);
						for(int pos = 0; pos < finalTeams.length; pos++)
							finalTeams[pos] = readValue(252 + pos);
						cash = readValue(244);
						mask = readValue(265);
						for(int pos = 0; pos < achievements.length; pos++)
							achievements[pos] = (mask & 1 << pos) != 0;

						careerMoney = readValue(269);
						homeWins = readValue(270);
					}
				}

				if(initStep == 1) {
					loadFonts();
				}
				if(initStep == 2) {
					loadStrings(true);
				}
				if(initStep == 3) {
					menuActions = new int[16];
					LevelReader colors = loadData("C");
					// The first three bytes of resource "C" are skipped. The fourth and fifth give
					// the colour and the row count.
					colors.readByte();
					colors.readByte();
					colors.readByte();
					foregroundColor = colors.readByte();
					hatchColor = colors.readByte();
					setFooter(-1, -1, -1, true);
					leftMargin = 16;
					// This is a quarter plus a sixteenth of the screen height. For example, 320
					// gives 80 + 20 = 100.
					headerHeight = (screenHeight >> 2) + (screenHeight >> 4);

					if(bannerImage == null)
						bannerImage = loadImage("BB");
					if(bannerImage != null) {
						margin = bannerImage.getHeight();
					} else {
						// Without the banner image the margin is 1.5 line gaps. For example, a
						// lineGap of 12 gives 18.
						margin = lineGap + (lineGap >> 1);
					}
				}
				if(initStep == 4) {
					loadPlayers();
				}
				if(initStep == 5) {
					music = new MidiPlayer[3];
					music[0] = loadMusic("MMENU");
					music[1] = loadMusic("MJINGLE");
					music[2] = loadMusic("MINGAME");
				}
				if(initStep == 12) {
					// Key 1 at 0 means no slot has been chosen yet. The slot screen opens with
					// previousLanguage at -1 to mark this first pick.
					if(readValue(1) == 0) {
						previousLanguage = -1;
						setState(2);
						return;
					}
					language = readValue(2);
					previousLanguage = language;
					loadStrings(false);
					setState(6);
				}
				initStep++;
			}
		} else if(this.state == 2) {
			advance();
			if(confirmKey || actionKey || menuKey) {
				menuKey = false;
				actionKey = false;
				confirmKey = false;
				interstitial = true;
				language = menuActions[selectedIndex];
				storeValue(1, 1);
				storeValue(2, language);
				saveValues();
				// A first pick goes on to state 6. A later pick comes from options and goes back
				// to state 9.
				if(previousLanguage == -1) {
					previousLanguage = language;
					setState(6);
				} else {
					previousLanguage = language;
					menuSelection = 1;
					setState(9);
				}
				loadStrings(false);
			}
			if(cancelKey) {
				cancelKey = false;
				// Cancel does nothing on the first pick, so a slot has to be chosen.
				if(previousLanguage != -1) {
					language = previousLanguage;
					menuSelection = 1;
					setState(9);
				}
			}
		} else if(this.state == 3) {
			if(blinkCounter > 150 || menuKey || actionKey) {
				setState(1);
			}
		} else if(this.state == 6) {

			advance();
			animator.update();
			if(confirmKey || actionKey || menuKey) {
				menuKey = false;
				actionKey = false;
				confirmKey = false;
				switch(menuActions[selectedIndex]) {
				case 1:
					soundOn = true;
					setState(5);
					break;
				case 2:
					soundOn = false;
					setState(5);
					break;
				}
			}

		} else if(this.state == 5) {

			// The intro closes on a key or after 150 ticks, and the background image is released.
			if(menuKey || actionKey || blinkCounter > 150) {
				backgroundImage = null;
				setState(8);
			}

		} else if(this.state == 7) {

			if(blinkCounter > 4) {
				// A short pause of more than 4 ticks, then the state stored in pendingState.
				setState(pendingState);
			}

		} else if(this.state == 21) {

			if(cancelKey) {
				cancelKey = false;
				interstitial = true;
				menuSelection = this.state;
				newEntryRank = -1;
				setState(8);
			}

		} else if(this.state == 64) {
			idleTicks++;
			if(idleTicks > 75) {
				// If the intro has not been seen, state 36 comes first and then returns through
				// fontSize 34.
				if(readValue(57) == 0) {
					selectedIndex = 0;
					gameMode = 6;
					menuSelection = 34;
					setState(36);
				} else {
					setState(48);
				}
			}

		} else if(this.state == 8) {

			advance();
			if(confirmKey || actionKey || menuKey) {
				menuKey = false;
				actionKey = false;
				confirmKey = false;
				lastMenuSelection = selectedIndex;
				switch(menuActions[selectedIndex]) {
				case 9:
					interstitial = true;
					setState(menuActions[selectedIndex]);
					break;
				case 13:
				case 15:
					interstitial = true;
					setState(menuActions[selectedIndex]);
					break;
				case 21:
					interstitial = true;
					newEntryRank = -1;
					setState(menuActions[selectedIndex]);
					break;
				case 22:
					showDialog(getString(204), getString(1), getString(2), 22, state, false, false, true);
					break;
				case 31:
					interstitial = true;
					gameMode = 0;
					setState(menuActions[selectedIndex]);
					this.subIndex = 0;
					break;
				case 33:
					interstitial = true;
					gameMode = 2;
					setState(menuActions[selectedIndex]);
					this.subIndex = 0;
					break;
				case 34:
					interstitial = true;
					if(readValue(169) == 0) {
						setState(38);
					} else {
						// rebuild the stored name without its leading and trailing padding
						int m = 0;
						// The name is trimmed the same way as in state 38. For example,
						// "--AB-C----" becomes "AB-C------", then "AB-C" padded with spaces, and
						// finally the label "AB C".
						char[] chars = new char[nameChars.length];
						while(m < nameChars.length) {
							if(nameChars[m] != '-') {
								break;
							}
							m++;
						}
						for(int m2 = 0; m2 < chars.length; m2++) {
							if(m < nameChars.length) {
								chars[m2] = nameChars[m];
							} else {
								chars[m2] = '-';
							}
							m++;
						}

						for(int m2 = chars.length - 1; m2 > -1; m2--) {
							if(chars[m2] != '-') {
								break;
							}
							chars[m2] = ' ';
						}

						playerName = "";
						for(int m2 = 0; m2 < chars.length;) {
							if(chars[m2] == ' ')
								break;
							if(chars[m2] != '-') {
								playerName += "" + chars[m2];
							} else {
								playerName += " ";
							}
							m2++;
						}

						setState(menuActions[selectedIndex]);
					}
					break;
				case 35:
				case 60:
					interstitial = true;
					setState(menuActions[selectedIndex]);
					break;
				case 36:
					interstitial = true;
					gameMode = 6;
					menuSelection = 8;
					setState(menuActions[selectedIndex]);
					break;
				default:
					break;
				}
			}
		}

		// This second chain runs in the same tick after the first one. A state set above is
		// handled here at once unless that branch returned.
		if(!(this.state == 31 || this.state == 32 || this.state == 33 || this.state == 44 || this.state == 45 || this.state == 46)) {
			if(this.state == 36) {
				animator.update();
				if(confirmKey || actionKey) {
					interstitial = true;
					actionKey = false;
					confirmKey = false;
					playMusic(2);
					setState(11);
				} else if(cancelKey) {
					interstitial = true;
					storeValue(57, 1);
					saveValues();
					cancelKey = false;
					raceScene.unloadImages();
					// menuSelection holds the state to return to. The value 34 means going back to the
					// screen in returnState, and the 44, 45 and 46 screens are reached through 48.
					if(menuSelection == 34) {
						if(returnState == 45 || returnState == 44 || returnState == 46)
							setState(48);
						else
							setState(returnState);
					} else {
						setState(menuSelection);
					}
				}

			} else if(this.state == 48) {
				updateScroll();
				if(confirmKey || actionKey) {
					actionKey = false;
					confirmKey = false;
					interstitial = true;
					if(gameMode == 4) {
						setState(56);
					} else {
						playMusic(1);
						setState(37);
					}
				} else if(cancelKey) {
					cancelKey = false;
					// Cancel only leaves this screen in modes 3 to 5.
					if(gameMode == 4 || gameMode == 3 || gameMode == 5)
						setState(34);
				}

			} else if(this.state == 54) {
				if(confirmKey || actionKey) {
					actionKey = false;
					confirmKey = false;
					int highScore = 0;
					// Only cash above 80000 makes a high-score entry in table 0, followed by the
					// name view in state 21.
					if(cash > 80000) {
						highScore = 1;
						finalScore = cash;
						entryName = playerName;
						newEntryRank = addEntry(finalScore, entryName, 0);
						saveValues();
						setState(21);
					}

					if(gameMode == 4)
						resetState(2);

					// highScore keeps setState(34) from replacing state 21 after a qualifying score.
					if(highScore != 0)
						return;

					setState(34);
				}
			} else if(this.state == 39) {
				setFooter(3, 5, -1, true);
				resetState(0);
				setState(9);

			} else if(this.state == 58) {
				animator.update();
				if(confirmKey || actionKey) {
					actionKey = false;
					confirmKey = false;
					selectedIndex = 0;
					setState(57);
				}
			} else if(this.state == 57) {
				animator.update();
				if(confirmKey || actionKey) {
					actionKey = false;
					confirmKey = false;
					if(selectedIndex == 0) {
						// The first confirm shows the second page, and the second confirm closes
						// the round.
						selectedIndex++;
						setState(57);
					} else if(selectedIndex == 1) {
						roundIndex++;
						raceIndex = 0;
						storeValue(13, roundIndex);
						storeValue(5, 1);
						// Both counters go up, and all of them are written back to keys 234
						// onward, after the standings' keys 170 to 233.
						matchesPlayed[playerTeam]++;
						matchesPlayed[opponentTeam]++;
						for(int i = 0; i < matchesPlayed.length; i++)
							storeValue(234 + i, matchesPlayed[i]);

						saveValues();
						// bonus rises once per round, so the final screen 54 comes after the 70th
						// round.
						if(roundIndex > 69) {
							setState(54);
						} else {
							setState(47);
						}

					}
				}
			} else if(this.state == 56) {
				animator.update();
				if(confirmKey || actionKey) {
					actionKey = false;
					confirmKey = false;
					setState(45);
				} else if(cancelKey) {
					cancelKey = false;
					setState(48);
				}
			} else if(this.state == 37) {

				updateScroll();
				if(menuKey || actionKey) {
					actionKey = false;
					menuKey = false;
					playMusic(2);
					setState(11);
				}
			} else if(this.state == 38) {
				int m = 0;
				if(confirmKey && !actionKey) {
					actionKey = false;
					confirmKey = false;
					// Entry goes in stages: 0 picks a row, 1 a column, 2 the name, and a confirm
					// at stage 2 saves.
					if(entryStage > 1) {
						int m2 = 0;
						char[] chars = new char[nameChars.length];
						while(m2 < nameChars.length) {
							if(nameChars[m2] != '-') {
								break;
							}
							m2++;
						}
						for(m = 0; m < chars.length; m++) {
							if(m2 < nameChars.length) {
								chars[m] = nameChars[m2];
							} else {
								chars[m] = '-';
							}
							m2++;
						}

						for(m = chars.length - 1; m > -1; m--) {
							if(chars[m] != '-') {
								break;
							}
							chars[m] = ' ';
						}

						playerName = "";
						boolean hasText = false;
						for(m = 0; m < chars.length;) {
							if(chars[m] == ' ')
								break;
							if(chars[m] != '-') {
								playerName += "" + chars[m];
								hasText = true;
							} else {
								playerName += " ";
							}
							m++;
						}
						// A name with no letters is not accepted, and the screen stays open.
						if(!hasText)
							return;
						for(int i = 0; i < nameChars.length; i++)
							storeValue(36 + i, nameChars[i]);

						// The row picks an index into teamOrder, which is then turned into its
						// position in teamCodes. For example, row 0 gives 86 - 80 = 6,
						// teamOrder[6] = 10, and so playerTeam is 1. Every teamOrder value is
						// present in teamCodes, so the result always lies in 0 to 7.
						playerTeam = teamOrder[teamNameIds[selectedIndex] - 80];
						for(int i = 0; i < teamCodes.length; i++) {
							if(playerTeam != teamCodes[i])
								continue;
							playerTeam = i;
							break;
						}

						storeValue(56, playerTeam);
						storeValue(245, playerSlot);
						storeValue(169, 1);
						saveValues();
						setState(34);
					} else {
						entryStage++;
					}
				} else if(entryStage == 1) {
					if(keyUp || keyUpAlt) {
						keyUpAlt = false;
						keyUp = false;
						playerSlot--;
					}
					if(keyDown || keyDownAlt) {
						keyDownAlt = false;
						keyDown = false;
						playerSlot++;
					}
					// The column is held within 0 to 5.
					if(playerSlot < 0)
						playerSlot = 0;
					if(playerSlot > 5)
						playerSlot = 5;
				} else if(entryStage == 0) {
					subIndex = selectedIndex;
					if(!keyRight && !keyRightAlt) {
						if(keyLeft || keyLeftAlt) {
							keyLeftAlt = false;
							keyLeft = false;
							selectedIndex--;
						}
					} else {
						keyRightAlt = false;
						keyRight = false;
						selectedIndex++;
					}
					// The row is held within 0 to 7, the size of teamNameIds.
					if(selectedIndex > teamNameIds.length - 1)
						selectedIndex = teamNameIds.length - 1;
					if(selectedIndex < 0)
						selectedIndex = 0;
				} else if(entryStage == 2) {
					// keypad text entry: each key cycles through the letters between k and l
					int firstCode = 0;
					int lastCode = 0;
					boolean letterKey = false;
					if(key3) {
						firstCode = 68;
						lastCode = 70;
						letterKey = true;
						key3 = false;
					} else if(keyLeftAlt) {
						firstCode = 71;
						lastCode = 73;
						letterKey = true;
						keyLeftAlt = false;
					} else if(menuKey) {
						firstCode = 74;
						lastCode = 76;
						letterKey = true;
						menuKey = false;
					} else if(keyRightAlt) {
						firstCode = 77;
						lastCode = 79;
						letterKey = true;
						keyRightAlt = false;
					} else if(key7) {
						firstCode = 80;
						lastCode = 83;
						letterKey = true;
						key7 = false;
					} else if(keyDownAlt) {
						firstCode = 84;
						lastCode = 86;
						letterKey = true;
						keyDownAlt = false;
					}
					if(keyUpAlt) {
						// This key cycles the codes 65 to 67. A slot that already holds a higher
						// code moves the cursor on first.
						keyUpAlt = false;
						if('C' < nameChars[nameCursor]) {
							nameCursor++;
							letterIndex = 0;
						} else {
							letterIndex++;
							if(letterIndex > 2) {
								letterIndex = 0;
							}
						}
						if(nameCursor > nameChars.length - 1) {
							nameCursor = nameChars.length - 1;
						}
						nameChars[nameCursor] = (char) (65 + letterIndex);
						letterPending = true;
						letterTimer = 0;
					} else if(letterKey) {
						// A key whose range does not hold the current character moves to the next
						// slot, unless that slot is still '-'. Pressing the same key again cycles
						// within its range.
						if(lastCode < nameChars[nameCursor] || firstCode > nameChars[nameCursor]) {
							if('-' != nameChars[nameCursor]) {
								nameCursor++;
								letterIndex = 0;
							} else {
								letterIndex++;
								// The index wraps after l - k. For example, k = 80 and l = 83
								// cycle through four codes.
								if(letterIndex > lastCode - firstCode) {
									letterIndex = 0;
								}
							}
						} else {
							letterIndex++;
							if(letterIndex > lastCode - firstCode) {
								letterIndex = 0;
							}
						}
						if(nameCursor > nameChars.length - 1) {
							nameCursor = nameChars.length - 1;
						}
						nameChars[nameCursor] = (char) (firstCode + letterIndex);
						letterPending = true;
						letterTimer = 0;
					} else if(key9) {
						key9 = false;
						// key9 cycles the four codes from 87. The '-' test keeps an empty slot
						// from being skipped.
						if('W' > nameChars[nameCursor] && '-' != nameChars[nameCursor]) {
							nameCursor++;
							letterIndex = 0;
						} else {
							letterIndex++;
							if(letterIndex > 3) {
								letterIndex = 0;
							}
						}
						if(nameCursor > nameChars.length - 1) {
							nameCursor = nameChars.length - 1;
						}
						nameChars[nameCursor] = (char) (87 + letterIndex);
						letterPending = true;
						letterTimer = 0;
					} else if(moveRequested) {
						moveRequested = false;
						nameCursor++;
						// An index of -1 makes the next press start at offset 0.
						letterIndex = -1;
						letterTimer = 0;
					}
					if(cancelKey) {
						cancelKey = false;
						if(nameCursor == 0) {
							// cancelKey is cleared here, so the check after this block does not
							// step entryStage back a second time.
							entryStage--;
						} else {
							nameChars[nameCursor] = '-';
							nameCursor--;
							if(nameCursor < 0) {
								nameCursor = 0;
							}
							letterIndex = -1;
							if(nameChars[nameCursor] != '-') {
								nameChars[nameCursor] = '-';
							}
							letterTimer = 0;
							letterPending = false;
						}
					} else if(letterPending) {
						letterTimer++;
					}
					// confirm the current letter after a pause
					if(letterTimer > 50) {
						letterTimer = 0;
						letterIndex = -1;
						letterPending = false;
						nameCursor++;
					}
					// The cursor stops at the last slot, and further letters overwrite it.
					if(nameCursor > nameChars.length - 1) {
						nameCursor = nameChars.length - 1;
					}
				}
				// Cancel in stages 0 and 1 steps back one stage. Going below 0 leaves for the main
				// menu.
				if(cancelKey) {
					cancelKey = false;
					entryStage--;
					if(entryStage < 0) {
						setState(8);
						return;
					}
				}
			} else if(this.state == 60 || this.state == 61) {
				animator.update();
				int previousSub = this.subIndex;
				if(keyLeft) {
					keyLeft = false;
					this.subIndex--;
				} else if(keyRight) {
					keyRight = false;
					this.subIndex++;
				}
				if(this.subIndex < 0) {
					this.subIndex = 0;
				}
				if(this.subIndex > enabledItems.length - 1) {
					this.subIndex = enabledItems.length - 1;
				}
				// The text is only rebuilt when the selection changes, not on every frame.
				if(previousSub != this.subIndex) {
					labels = wrapText(getString(180 + this.subIndex), 80000, 16, 0);
					subLines = wrapText(labels[0], screenWidth - ((leftMargin + lineGap) << 1), 16, 0);
					// The body starts below the header, the title lines and half the thumbnail.
					int top = headerHeight + margin + rowSpacing + subLines.length * lineGap + (rowSpacing << 1) + (markImage.getHeight() >> 1);
					animator.setText(labels[1], leftMargin, top, screenWidth - (leftMargin << 1), screenHeight - top - margin - lineGap, 16, 0, 1, 0, -1);
					labels = null;
				}
				if(cancelKey) {
					cancelKey = false;
					setState(8);
					this.subIndex = 0;
				}
			} else if(this.state == 9) {
				advance();
				if(cancelKey) {
					interstitial = true;
					menuSelection = 9;
					setState(8);
				}
				if(confirmKey || actionKey || menuKey) {
					menuKey = false;
					actionKey = false;
					confirmKey = false;
					switch(menuActions[selectedIndex]) {
					case 2:
						interstitial = true;
						setState(2);
						return;
					case 6:
						if(!soundOn) {
							soundOn = true;
							soundMode = 1;
							playMusic(0);
						} else {
							stopMusic();
							soundMode = 1;
							soundOn = false;
						}
						storeValue(3, soundMode);
						saveValues();
						String s = "";
						if(!soundOn) {
							s = getString(11) + " " + getString(14);
						} else if(soundMode == 1) {
							s = getString(12);
						} else if(soundMode == 2) {
							s = getString(13);
						}
						setItem(selectedIndex, s);
						return;
					case 39:
						showDialog(getString(202), getString(1), getString(2), 39, 9, false, false, true);
						break;
					default:
						break;
					}
				}
			} else if(this.state == 13 || this.state == 14) {
				animator.update();
				if(cancelKey) {
					interstitial = true;
					menuSelection = this.state;
					setState(8);
				}
			} else if(this.state == 15) {
				advance();
				if(cancelKey) {
					interstitial = true;
					menuSelection = 15;
					cancelKey = false;
					setState(8);
				}
				if(confirmKey || actionKey || menuKey) {
					menuKey = false;
					actionKey = false;
					confirmKey = false;
					switch(menuActions[selectedIndex]) {
					case 40:
						interstitial = true;
						setState(40);
						return;
					case 41:
						interstitial = true;
						setState(41);
						return;
					case 42:
						interstitial = true;
						setState(42);
						break;
					default:
						break;
					}
				}
			} else if(this.state == 34) {
				advance();
				if(cancelKey) {
					interstitial = true;
					menuSelection = 15;
					cancelKey = false;
					setState(8);
				}
				if(confirmKey || actionKey || menuKey) {
					menuKey = false;
					actionKey = false;
					confirmKey = false;
					if(menuActions[selectedIndex] != 47) {
						returnState = menuActions[selectedIndex];
						if(menuActions[selectedIndex] == 45) {
							raceIndex = 0;
							gameMode = 4;
							setState(64);
							return;
						}
						if(readValue(57) == 0) {
							menuSelection = menuActions[selectedIndex];
							selectedIndex = 0;
							gameMode = 6;
							menuSelection = 34;
							setState(36);
							return;
						}
						if(returnState == 45 || returnState == 44 || returnState == 46)
							setState(48);
						else
							setState(returnState);
						return;
					}
					menuSelection = 34;
					setState(47);
				}
			} else if(this.state == 47) {
				String s = "";
				advance();
				int previousSub = this.subIndex;
				if(keyLeft || keyLeftAlt) {
					keyLeftAlt = false;
					keyLeft = false;
					keyUpAlt = false;
					keyUp = false;
					this.subIndex--;
				}
				if(keyRight || keyRightAlt) {
					keyUpAlt = false;
					keyUp = false;
					keyRightAlt = false;
					keyRight = false;
					this.subIndex++;
				}
				if(this.subIndex > 2) {
					this.subIndex = 2;
				}
				if(this.subIndex < 0) {
					this.subIndex = 0;
				}
				// label of the next upgrade level and its price
				if(this.subIndex == 1) {
					int level = upgrades[1];
					int price;
					// The upgrade price is 4000 at level 0, 8000 at level 1 and 16000 at level 2.
					// Level 3 is the maximum and shows no price.
					if(level < 3) {
						price = 4000 + (upgrades[1] == 2 ? 6000 : 4000) * upgrades[1];
					} else {
						price = 0;
					}
					s = "" + (level == 3 ? getString(132) + " " + level : getString(194) + " " + (level + 1))
							+ (price == 0 ? "" : " ($" + price + ")");
				} else if(this.subIndex == 2) {
					int level = upgrades[2];
					int price;
					if(level < 3) {
						// The upgrade price is 3000, 6000 and 9000 for levels 0 to 2.
						price = 3000 + 3000 * upgrades[2];
					} else {
						price = 0;
					}
					s = "" + (level == 3 ? getString(132) + " " + level : getString(194) + " " + (level + 1))
							+ (price == 0 ? "" : " ($" + price + ")");
				}
				// The menu is rebuilt on a change of category or after any purchase. The label s
				// worked out above is only used here.
				if(this.subIndex != previousSub || refreshMenu) {
					int count = 0;
					refreshMenu = false;
					count++;
					if(this.subIndex != 0) {
						count++;
					}
					String[] lines = new String[count];
					lines[0] = this.subIndex == 0 ? getString(192) : getString(131);
					menuActions[0] = 62;
					if(this.subIndex != 0) {
						lines[1] = s;
						menuActions[1] = 63;
					}
					int y = margin + headerHeight;
					if(backgroundImage.getHeight() < 340 && backgroundImage.getHeight() > 250) {
						y = screenHeight - margin - lineGap - (lineGap << 2);
					} else if(backgroundImage.getHeight() > 340) {
						y = screenHeight - margin - lineGap - (lineGap << 2);
					}
					createMenu(leftMargin, y, screenWidth - (leftMargin << 1), lineGap << 2, lines, 2, 0, 16, 12, 1, selectedIndex, 0, false);
					setFooter(3, -1, -1, true);
				}
				if(actionKey || menuKey) {
					menuKey = false;
					actionKey = false;
					// Forces the labels to refresh on the next tick so new prices and levels show.
					refreshMenu = true;
					if(this.subIndex == 1) {
						switch(menuActions[selectedIndex]) {
						case 62:
							if(wear[1] > 0 && cash >= 120) {
								// A repair costs 120 per point. When cash is short, only whole
								// points are bought. For example, cash 500 with 10 points repairs
								// 4 points, leaving 6 points and cash 20.
								if(wear[1] * 120 <= cash) {
									cash -= wear[1] * 120;
									wear[1] = 0;
								} else {
									int units = cash / 120;
									wear[1] -= units;
									cash -= units * 120;
								}
								storeValue(16, wear[1]);
								storeValue(244, cash);
								saveValues();
							}
							break;
						case 63:
							// This uses the same price and level-3 limit as the label. An upgrade
							// also clears this damage.
							if(cash >= 4000 + (upgrades[1] == 2 ? 6000 : 4000) * upgrades[1] && upgrades[1] < 3) {
								cash -= 4000 + (upgrades[1] == 2 ? 6000 : 4000) * upgrades[1];
								upgrades[1]++;
								wear[1] = 0;
								storeValue(16, wear[1]);
								storeValue(18, upgrades[1]);
								storeValue(244, cash);
								saveValues();
							}
							break;
						default:
							break;
						}
					} else if(this.subIndex == 2) {
						switch(menuActions[selectedIndex]) {
						case 62:
							if(wear[2] > 0 && cash >= 8) {
								// Shifting left by 3 is 8 per point, the same as the multiply
								// below.
								if((wear[2] << 3) <= cash) {
									cash -= 8 * wear[2];
									wear[2] = 0;
								} else {
									int units = cash / 8;
									wear[2] -= units;
									cash -= units << 3;
								}
								storeValue(17, wear[2]);
								storeValue(244, cash);
								saveValues();
							}
							break;
						case 63:
							if(cash >= 3000 + 3000 * upgrades[2] && upgrades[2] < 3) {
								cash -= 3000 + 3000 * upgrades[2];
								upgrades[2]++;
								wear[2] = 0;
								storeValue(17, wear[2]);
								storeValue(19, upgrades[2]);
								storeValue(244, cash);
								saveValues();
							}
							break;
						default:
							break;
						}
					} else if(this.subIndex == 0) {
						switch(menuActions[selectedIndex]) {
						case 62:
							if(wear[0] > 0 && cash >= 10) {
								if(wear[0] * 10 <= cash) {
									cash -= 10 * wear[0];
									wear[0] = 0;
								} else {
									int units = cash / 10;
									wear[0] -= units;
									cash -= units * 10;
								}
								storeValue(15, wear[0]);
								storeValue(244, cash);
								saveValues();
							}
							break;
						default:
							break;
						}
					}
				}
				if(confirmKey) {
					selectedIndex = 0;
					confirmKey = false;
					// High damage on all three counts together with cash under 5 counts as game
					// over.
					if(wear[1] >= 70 && wear[0] >= 20 && wear[2] >= 45 && cash < 5) {
						if(returnState == 45) {
							resetState(2);
						} else if(returnState == 44) {
							resetState(1);
						}
						showDialog(getString(53), getString(3), "", 8, -1, true, false, false);
					}
					if(returnState != 45 && returnState != 44) {
						if(returnState == 46) {
							setState(34);
						} else {
							setState(returnState);
						}
					} else {
						setState(48);
					}
				}
			} else if(this.state == 40 || this.state == 41 || this.state == 42) {
				animator.update();
				if(cancelKey) {
					interstitial = true;
					setState(15);
				}
			} else if(this.state == 35) {
				animator.update();
				if(cancelKey) {
					interstitial = true;
					menuSelection = 35;
					cancelKey = false;
					setState(8);
				}
				int previousIndex = this.selectedIndex;
				if(this.selectedIndex != previousIndex) {
					markImage = loadImage("TH" + this.selectedIndex);
					int top = headerHeight + margin + markImage.getHeight() + (markImage.getHeight() >> 2)
							+ (markImage.getHeight() >> 3) + rowSpacing;
					int height = screenHeight - margin - headerHeight - margin - markImage.getHeight() - (markImage.getHeight() >> 2)
							- (markImage.getHeight() >> 3) - (rowSpacing << 1);
					animator.setText(getString(109 + this.selectedIndex), leftMargin, top - (lineGap >> 1), screenWidth - (leftMargin << 1), height + lineGap, 16, 0,
							1, 0, -1);
					return;
				}
			} else if(this.state == 30) {
				advance();
				if(confirmKey || actionKey || menuKey) {
					menuKey = false;
					actionKey = false;
					confirmKey = false;
					interstitial = true;
					setState(menuActions[selectedIndex]);
				}
			}
		} else {

			animator.update();
			int previousIndex = this.selectedIndex;
			if(this.state == 31 || this.state == 32 || this.state == 33) {
				if(keyLeftAlt || keyLeft) {
					this.selectedIndex--;
					keyLeft = false;
					keyLeftAlt = false;
				}
				if(keyRightAlt || keyRight) {
					this.selectedIndex++;
					keyRight = false;
					keyRightAlt = false;
				}
				if(this.selectedIndex < 0) {
					this.selectedIndex = 0;
				}
				if(this.selectedIndex > venueCodes.length - 1) {
					this.selectedIndex = venueCodes.length - 1;
				}
				// Codes 1 to 13 other than 5 and 10 give 0, or 1 for codes 2 to 4. Every other
				// code gives 2. For example, venue codes 10 and 15 give 2, and 11 gives 0.
				if(venueCodes[this.selectedIndex] >= 1 && venueCodes[this.selectedIndex] != 5 && venueCodes[this.selectedIndex] != 10 && venueCodes[this.selectedIndex] <= 13) {
					if(venueCodes[this.selectedIndex] != 2 && venueCodes[this.selectedIndex] != 3 && venueCodes[this.selectedIndex] != 4) {
						trackNumber = 0;
					} else {
						trackNumber = 1;
					}
				} else {
					trackNumber = 2;
				}
			}
			if(this.selectedIndex < 0) {
				this.selectedIndex = 0;
			}
			if(this.state == 45) {
				byte code = teamCodes[playerTeam];
				if(!playerHome) {
					code = teamCodes[opponentTeam];
				}
				if(code >= 1 && code != 5 && code != 10 && code <= 13) {
					if(code != 2 && code != 3 && code != 4) {
						trackNumber = 0;
					} else {
						trackNumber = 1;
					}
				} else {
					trackNumber = 2;
				}
			} else {
				// A code with its achieved flag clear is locked, and confirm is ignored below.
				locked = !unlockedVenues[venueCodes[this.selectedIndex]];
			}
			if(this.state != 31 && this.state != 32 && this.state != 33) {
				if(this.selectedIndex != previousIndex) {
					// In states 44 to 46 the description comes from string 35 plus the list
					// position. In states 31 to 33 it comes from 35 plus the entry's venueCodes code.
					labels = wrapTextResource(35 + this.selectedIndex, 8000, 8);
					infoText = labels[1];
					animator.setText(labels[2]);
					labels = wrapText(labels[0], screenWidth - (leftMargin << 1), 16, 0);
				}
				if((confirmKey || actionKey || menuKey) && !locked) {
					menuKey = false;
					actionKey = false;
					confirmKey = false;
					if(this.state == 45 || this.state == 44 || this.state == 46) {
						playMusic(1);
						interstitial = true;
						setState(37);
					} else {
						setState(48);
					}
				} else if(cancelKey) {
					cancelKey = false;
					if(this.state == 45) {
						setState(56);
					} else if(this.state == 44 || this.state == 46) {
						setState(48);
					} else {
						setState(34);
					}
				}
			} else {
				if(this.selectedIndex != previousIndex) {
					labels = wrapTextResource(35 + venueCodes[this.selectedIndex], 8000, 8);
					infoText = labels[1];
					animator.setText(labels[2]);
					labels = wrapText(labels[0], screenWidth - (leftMargin << 1), 16, 0);
					if(locked) {
						setFooter(-1, 5, -1, true);
					} else {
						setFooter(3, 5, -1, true);
					}
				}
				if((confirmKey || actionKey || menuKey) && !locked) {
					menuKey = false;
					actionKey = false;
					confirmKey = false;
					// returnState remembers which list opened the race, so the screens after it can
					// return there.
					returnState = this.state;
					playMusic(1);
					interstitial = true;
					this.subIndex = this.selectedIndex;
					setState(37);
				} else if(cancelKey) {
					cancelKey = false;
					setState(8);
				}
			}
		}
	}

	/**
	 * Draws the title / keys screen.
	 *
	 * @param graphics Graphics to draw with.
	 * @param text String to use.
	 * @param showEmblem Whether to show the emblem on-screen.
	 */
	private void drawTitleScreen(final Graphics graphics, final String text, final boolean showEmblem) {
		// Set clipping region to full screen and fill with black background
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		// Draw background image if set
		if (backgroundImage != null) {
			// Subtraction binds tighter than >>, so this is (screenWidth - width) / 2, e.g. (240 -
			// 200) >> 1 = 20.
			graphics.drawImage(
				backgroundImage,
				screenWidth - backgroundImage.getWidth() >> 1,
				screenHeight - backgroundImage.getHeight() >> 1,
				Graphics.TOP | Graphics.LEFT
			);
		}
		// Draw emblem if set to show it
		if ((emblemImage != null) && showEmblem) {
			int emblemY;
			if (screenHeight < 240) {
				emblemY = emblemImage.getHeight() >> 3;
			} else {
				emblemY = emblemImage.getHeight() >> 2;
			}
			graphics.drawImage(
				emblemImage,
				screenWidth - emblemImage.getWidth() >> 1,
				emblemY,
				Graphics.TOP | Graphics.LEFT
			);
		}
		// Draw text
		if (text == "") return;
		int textY;
		if (showEmblem) {
			textY = 5 + headerHeight;
		} else if ((state == 34) || (state == 9) || (state == 15) || (state == 40) || (state == 41) || (state == 42) || (state == 13)) {
			// One-sixteenth of the screen height, e.g. 320 gives 40 - 20 = 20.
			textY = (screenHeight >> 3) - (screenHeight >> 4);
		} else {
			textY = 5;
		}
		this.drawText(
			graphics,
			text,
			screenWidth - measureText(text, 0, true) >> 1,
			textY,
			0, 0, 0, 0
		);
		return;
	}

	/**
	 * Draws the high-score list.
	 *
	 * <p>Draws a header, scroll markers and the numbered entry rows with their scores.</p>
	 *
	 * @param graphics Graphics to draw with.
	 * @param scrollOffset Unused.
	 */
	private void drawHighScores(final Graphics graphics, final int scrollOffset) {
		graphics.setClip(0, 0, this.screenWidth, screenHeight);

		// Top of the list, scaled from a 320 pixel high layout
		int rowY = (((headerHeight + margin) * (screenHeight - margin)) / 320);
		String text = "";
		final int titleY = headerHeight + rowSpacing;
		// Minimum offset to prevent overlap with header
		if (rowY < titleY + rowSpacing) {
			rowY = titleY + rowSpacing + 4;
		}
		final int rowStep = 4 + lineGap;
		// Space left free below the item list
		final byte bottomSpace = 60;
		// Maximum y (exclusive) for the item rows
		final int rowsBottom = screenHeight - bottomSpace;
		// Right edge of the rows
		final int rightEdge = this.screenWidth - (leftMargin >> 1);
		// Get header string
		text = this.getString(9);
		// Width of header string
		final int titleWidth = measureText(text, 0, true);
		this.drawText(
			graphics,
			text,
			0,
			titleY,
			0, 0, 1,
			// Centre the text using available width
			this.screenWidth - titleWidth
		);
		// Offset of the numbered rows below the header
		rowY += rowSpacing;
		graphics.setClip(0, 30, this.screenWidth, screenHeight);
		// Horizontal padding of the rows
		int rowPadding = this.screenWidth - rightEdge >> 1;
		// If the scroll offset is more than 0
		if (this.firstScoreRow > 0) {
			// If this is a single item scroll, move up 1 item
			if (keyUp) {
				// The flag is cleared so that one key press moves the list one row only once.
				keyUp = false;
				--firstScoreRow;
			}
			// Render "{" marker to indicate more rows above
			this.drawText(
				graphics,
				"{",
				0,
				rowY,
				0, 20, 1,
				this.screenWidth - measureText("{", 0, false)
			);
		}
		rowY += rowStep;
		rowPadding += 4;
		// If the scroll offset is more than 0 and a page scroll was requested
		if (this.firstScoreRow > 0) {
			if (scrollRequested) {
				scrollRequested = false;
				// Number of rows that fit on-screen
				final int pageRows = (rowsBottom - rowY) / rowStep;
				// Move the list up by one page
				firstScoreRow -= pageRows;
				// A page scroll near the top stops at the first item rather than going negative.
				if (firstScoreRow < 0) {
					firstScoreRow = 0;
				}
			}
		}
		// Draw up to 5 item rows
		int row = this.firstScoreRow;
		while (row < 5) {
			// Stop drawing rows if an entry has no score
			if (getEntryScore(row, 0) == 0) {
				// Setting 5 here makes the count 6 after the increment below, so the "}" marker is
				// not drawn past the list's end.
				row = 5;
				break;
			}
			// Row number
			text = new StringBuffer().append(Integer.toString(row + 1)).append(".").toString();
			this.drawText(
				graphics,
				text,
				rowPadding + 10 - measureText(text, 0, false),
				rowY,
				0, 16, 0, 0
			);
			// If the cursor index is on the item row
			if (newEntryRank == row) {
				// Blink the selected row name using the low 3 bits of the counter
				if ((blinkCounter & 7) < 3) {
					text = getEntryName(row, 0);
					this.drawText(
						graphics,
						text,
						rowPadding + 12,
						rowY,
						0, 20, 0, 0
					);
				}
			// Cursor not selected on this row
			} else {
				// Get entry name
				text = getEntryName(row, 0);
				this.drawText(
					graphics,
					text,
					rowPadding + 12,
					rowY,
					0, 16, 0, 0
				);
			}
			// Get entry score string
			text = new StringBuffer().append("$").append(Integer.toString(getEntryScore(row, 0))).toString();
			this.drawText(
				graphics,
				text,
				this.screenWidth - rowPadding - measureText(text, 0, false),
				rowY,
				0, 16, 0, 0
			);
			// Increase drawn item offset and check if passed last row
			if ((rowY += rowStep) >= rowsBottom) {
				break;
			}
			row++;
		}
		// If more of the list is available to scroll
		++row;
		// This is reached with a count below 5 only when the bottom bound cut the list short.
		if (row < 5) {
			// If this is a single item scroll, move down 1 item
			if (keyDown) {
				keyDown = false;
				++firstScoreRow;
			}
			// Render "}" marker to indicate more rows below
			this.drawText(
				graphics,
				"}",
				0,
				rowY,
				0, 20, 1,
				this.screenWidth - measureText("}", 0, false)
			);
		}
	}

	/**
	 * Fills a gradient rectangle interpolated from 1 RGB value to another.
	 * @param graphics Graphics to draw with.
	 * @param top The y position of the start of the rectangle.
	 * @param bottom The y position at which the rectangle ends.
	 * @param fromRGB RGB value to start from.
	 * @param toRGB RGB value to interpolate and end at.
	 * @param invertedLoop Unused.
	 */
	public final void fillGradient(final Graphics graphics, final int top, final int bottom, final int fromRGB, final int toRGB, final boolean invertedLoop) {
		// Starting RGB values in 8.8 fixed point
		final int startR = (fromRGB & 0xFF0000) >> 8;
		final int startG = fromRGB & 0x00FF00;
		final int startB = (fromRGB & 0x0000FF) << 8;
		// Ending RGB values in 8.8 fixed point
		final int endR = (toRGB & 0xFF0000) >> 8;
		final int endG = toRGB & 0x00FF00;
		final int endB = (toRGB & 0x0000FF) << 8;
		// Difference between end and start RGB values
		final int stepR = endR - startR;
		final int stepG = endG - startG;
		final int stepB = endB - startB;
		// Number of steps for the gradient interpolation, one per 2px row
		final int gradientSteps = bottom - top >> 1;
		// Determine value to increase RGB values each row interpolation step
		final int stepIncR = stepR / gradientSteps;
		final int stepIncG = stepG / gradientSteps;
		final int stepIncB = stepB / gradientSteps;
		// Filled space index
		int y = 0;
		// Start RGB interpolation values
		int interpR = startR;
		int interpG = startG;
		int interpB = startB;
		// Draw 2px rows with the next RGB value
		for (y = top; y < bottom; y += 2) {
			// Shifting back by 8 yields each channel in 0-255 as setColor expects.
			graphics.setColor(interpR >> 8, interpG >> 8, interpB >> 8);
			graphics.fillRect(0, y, screenWidth, 2);
			// Add to the interpolated RGB values the steps for next row
			interpR += stepIncR;
			interpG += stepIncG;
			interpB += stepIncB;
		}
		// Fill the last single row
		if (y == bottom) {
			graphics.setColor(interpR >> 8, interpG >> 8, interpB >> 8);
			graphics.fillRect(0, y, screenWidth, 1);
		}
	}

    /**
     * Resets the clip first, because earlier draws and sprite-frame clips may have left it
     * narrowed.
     */
    public final void drawScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (state == 30) {
            // The race is repainted only on frames where repaintRace is set, and the flag is
            // cleared right after. Later frames draw the overlay on top of whatever is already on
            // screen.
            if (repaintRace) {
                if (raceScene != null)
                    raceScene.render(g, false);
                repaintRace = false;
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
        } else if (state == 11) {
            raceScene.render(g, true);
        } else if (state == 19) {
            if (raceScene != null)
                if (repaintRace) {
                    raceScene.render(g, false);
                    repaintRace = false;
                }
            paintHatch(g, leftMargin >> 1, margin * 3, screenWidth - leftMargin, screenHeight - margin * 6); // draw pattern
            paintItems(g); // draw menu items
        } else if (state == 1) {
            g.setColor(0xffffff);
            // initStep is shown 1-based and capped at 12 steps. Multiplying before dividing keeps
            // precision: step 5 on a 240-wide screen gives 6 * 240 / 12 = 120 px.
            int progress = initStep + 1;
            if (progress > 12) {
                progress = 12;
            }
            g.fillRect(0, screenHeight - 4, (progress * screenWidth) / 12, 4);
        } else if (state == 2) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight); // fill rectangle
            paintItems(g); // draw menu items
        } else if (state == 3) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight); // fill rectangle
            // The anchor is TOP | LEFT, so the image is centred by offsetting it by half
            // the size difference; a larger image gets negative coordinates.
            g.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) >> 1, (screenHeight - backgroundImage.getHeight()) >> 1,
                    Graphics.TOP | Graphics.LEFT); // draw image
        } else if (state == 6) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight); // fill rectangle
            paintItems(g); // draw menu items
            animator.paint(g);
        } else if (state == 5) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight); // fill rectangle
            g.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) >> 1, (screenHeight - backgroundImage.getHeight()) >> 1,
                    Graphics.TOP | Graphics.LEFT); // draw image
        } else if (state == 8) {
            drawTitleScreen(g, "", true);
            paintItems(g); // draw menu items
        } else if (state == 31 || state == 32 || state == 33 || state == 44 || state == 45 || state == 46) {
            drawTitleScreen(g, "", false);
            // Content starts three quarters of a margin below the header; for example, margin 16
            // gives headerHeight + 8 + 4.
            int y = headerHeight + (margin >> 1) + (margin >> 2);
            if (state == 45) {
                // Screen 45 uses one tall panel. The other screens use two: one around the label
                // rows and one starting below the footer band.
                paintHatch(g, leftMargin >> 1, y - (lineGap >> 1), screenWidth - leftMargin, screenHeight - (margin << 1) - headerHeight);
            } else {
                paintHatch(g, leftMargin >> 1, y - (lineGap >> 1), screenWidth - leftMargin, titleHeight + (lineGap << 1) + headerHeight - y
                                + lineGap);
                paintHatch(g, leftMargin >> 1, headerHeight + margin + titleHeight + (lineGap >> 1) + lineGap, screenWidth - leftMargin,
                        screenHeight - (margin << 1) - titleHeight - headerHeight - (lineGap << 1));
            }
            for (int i = 0; i < labels.length; i++) {
                // In game mode 5 each label takes two row steps instead of one.
                if (gameMode == 5) {
                    y += rowSpacing;
                }
                if (state != 45) {
                    // Shift binds looser than minus, so this is (screenWidth - width) >> 1, which
                    // centres the text. The same form is used for centring throughout.
                    drawText(g, labels[i], screenWidth - measureText(labels[i], -1, true) >> 1, y, -1, 0, 1, 0);
                }
                y += rowSpacing;
            }
            if (state != 45 && gameMode != 5) {
                drawText(g, infoText, screenWidth - measureText(infoText, 0, false) >> 1, titleHeight + headerHeight, 0, 16, 1, 0);
            }
            if (state == 31 || state == 32 || state == 33) {
                if (selectedIndex > 0) {
                    // y has already moved past the last row, so y - rowSpacing is that row. Adding
                    // (rowSpacing - lineGap) / 2 centres a line of text within it.
                    drawText(g, "<", (measureText("<", 0, false) >> 1) + leftMargin, y - rowSpacing + (rowSpacing - lineGap >> 1), 0, 16, 1, 0);
                }
                int last = venueCodes.length - 1;
                if (selectedIndex < last) {
                    drawText(g, ">", screenWidth - (measureText(">", 0, false) >> 1) - measureText(">", 0, true) - leftMargin, y - rowSpacing
                                    + (rowSpacing - lineGap >> 1), 0, 16, 1, 0);
                }
            }
            if (locked) {
                g.setClip(0, 0, screenWidth, screenHeight);
                // Centres markImage in the area between header and screen bottom, pushed down by
                // half the footer height.
                int textY = headerHeight + (titleHeight >> 1) + (lineGap >> 1) + (screenHeight - titleHeight - headerHeight - markImage.getHeight() >> 1);
                g.drawImage(markImage, screenWidth - markImage.getWidth() >> 1, textY, Graphics.TOP | Graphics.LEFT);
                String[] lines = wrapText(getString(166), screenWidth - leftMargin, 16, 0);
                int lineY = textY + titleHeight;
                for (int i = 0; i < lines.length; i++) {
                    drawText(g, lines[i], screenWidth - measureText(lines[i], 0, false) >> 1, lineY, 0, 16, 1, 0);
                    // Wrapped lines are spaced by the line height plus 2 px.
                    lineY += lineGap + 2;
                }
            } else if (state != 45) {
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
                for (int i = 0; i < subLines.length; i++) {
                    drawText(g, subLines[i], screenWidth - measureText(subLines[i], 0, true) >> 1, y - (rowSpacing >> 1), 0, 0, 1, 0);
                    y += rowSpacing;
                }
            }
        } else if (state == 64) {
            drawTitleScreen(g, "", false);
            g.drawImage(emblemImage, screenWidth - emblemImage.getWidth() >> 1, screenHeight - emblemImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
        } else if (state == 36) {
            raceScene.render(g, false);
            paintHatch(g, leftMargin >> 1, margin * 3, screenWidth - leftMargin, screenHeight - margin * 6); // draw pattern
            animator.paint(g);
        } else if (state == 48) {
            drawTitleScreen(g, "", false);
            paintHatch(g, leftMargin >> 1, margin + headerHeight, screenWidth - leftMargin, (screenHeight - headerHeight - (margin << 1)
                            - rowSpacing)); // draw pattern
            drawText(g, getString(165), (screenWidth - measureText(getString(165), 0, true) >> 1), margin + headerHeight + lineGap, 0, 0, 1,
                    0);
            paintTable(g, resultTable, 0, margin + headerHeight + rowSpacing * 3, screenWidth, screenHeight - headerHeight - (margin << 1)
                            - rowSpacing * 5 - 2, true, true, highlightRow);
        } else if (state == 54) {
            String title = getString(63);
            if (gameMode == 4) {
                title = getString(170);
            } else if (gameMode == 5) {
                title = getString(65);
            }
            drawTitleScreen(g, title, false);
            paintHatch(g, leftMargin >> 1, margin + headerHeight, screenWidth - leftMargin, screenHeight - headerHeight - (margin << 1)
                            - rowSpacing);
            int top = headerHeight + margin + titleHeight + lineGap + (lineGap >> 1);
            int badgeY = top + (screenHeight - top - margin - lineGap >> 1) - badgeImage.getHeight() - lineGap - rowSpacing;
            // The clip is half the badge width and the image is drawn half a width to the left, so
            // only the right half of badgeImage shows.
            g.setClip(((screenWidth - (badgeImage.getWidth() >> 1)) >> 1), badgeY, badgeImage.getWidth() >> 1, badgeImage.getHeight());
            g.drawImage(badgeImage, ((screenWidth - (badgeImage.getWidth() >> 1)) >> 1) - (badgeImage.getWidth() >> 1), badgeY, Graphics.TOP | Graphics.LEFT);
            int labelY = badgeY + (badgeImage.getHeight() + (lineGap >> 1));
            drawText(g, labels[0], screenWidth - measureText(labels[0], 0, true) >> 1, labelY, 0, 0, 1, 0);
            int markY = labelY + (markImage.getHeight() - lineGap);
            // markImage holds three frames side by side. The clip is one third wide and the image
            // is drawn at the clip origin, so the first frame shows, centred over labels[1].
            g.setClip(leftMargin + ((measureText(labels[1], 0, false) - (markImage.getWidth() / 3)) >> 1), markY, markImage.getWidth() / 3,
                    markImage.getHeight());
            g.drawImage(markImage, leftMargin + ((measureText(labels[1], 0, false) - (markImage.getWidth() / 3)) >> 1), markY, Graphics.TOP | Graphics.LEFT);
            g.setClip(screenWidth - leftMargin - (((measureText(labels[2], 0, false) + (markImage.getWidth() / 3)) >> 1)), markY + lineGap,
                    markImage.getWidth() / 3, markImage.getHeight());
            // Shifting left by two thirds of the width shows the third frame through the one-third
            // clip, centred over labels[2].
            g.drawImage(markImage, screenWidth - leftMargin - (((measureText(labels[2], 0, false) + (markImage.getWidth() / 3)) >> 1))
                            - ((markImage.getWidth() / 3) << 1), markY + lineGap, Graphics.TOP | Graphics.LEFT);
            int labelRowY = markY + (markImage.getHeight() + (lineGap >> 1));
            drawText(g, labels[1], leftMargin, labelRowY, 0, 16, 1, 0);
            drawText(g, labels[2], screenWidth - leftMargin - measureText(labels[2], 0, false), labelRowY + lineGap, 0, 16, 1, 0);
        } else if (state == 13 || state == 14) {
            drawTitleScreen(g, state == 13 ? getString(16) : getString(15), false);
            animator.paint(g);
        } else if (state == 16 || state == 17) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if (raceScene != null && repaintRace) {
                raceScene.render(g, false);
                repaintRace = false;
            }
            paintHatch(g, leftMargin >> 1, margin * 3, screenWidth - leftMargin,
                    state == 16 ? screenHeight - margin * 5 : screenHeight - margin * 6); // draw pattern
            int marker = 0;
            if (state == 16) {
                if (gameMode >= 6) {
                    animator.paint(g);
                } else {
                    if (!playerOut) {
                        if (gameMode == 4) {
                            marker = 2;
                            // phase is zero-based and displayed from 1.
                            String header = getString(72) + " " + (raceIndex + 1) + ":";
                            String text = labels[0] + " - " + labels[1] + " " + labels[2] + ":" + labels[3];
                            String[] wrapped = wrapText(text, screenWidth - (leftMargin << 1), 16, -1);
                            for (int i = 0; i < wrapped.length; i++) {
                                drawText(g, wrapped[i], (screenWidth - measureText(wrapped[i], -1, false)) >> 1, (margin * 3 + (rowSpacing >> 1))
                                                + i * lineGap, -1, 16, 0, 0);
                            }
                            drawText(g, header, (screenWidth - measureText(header, 0, true)) >> 1, margin * 3 + rowSpacing + rowSpacing, 0, 0, 0, 0);
                            String scoreText = "" + opponentRaceScore + ":" + playerRaceScore;
                            // With playerHome the two scores are shown in reverse order.
                            if (playerHome) {
                                scoreText = "" + playerRaceScore + ":" + opponentRaceScore;
                            }
                            drawText(g, scoreText, (screenWidth - measureText(scoreText, 0, true)) >> 1, margin * 3 + (rowSpacing << 1) + rowSpacing, 0, 0, 0, 0);
                        } else if (gameMode == 2) {
                            marker = 2;
                            String header = labels[0];
                            drawText(g, header, (screenWidth - measureText(header, 0, true)) >> 1, margin * 3 + (rowSpacing >> 1), 0, 0, 0, 0);
                        }
                        // When a false start or fault is shown, the table moves down 5 * lineGap and
                        // shrinks by 4 * lineGap to make room for string 73.
                        byte gap = 0;
                        if (falseStarted || faulted) {
                            gap = lineGap;
                            drawText(g, getString(73), (screenWidth - measureText(getString(73), 0, false)) >> 1,
                                    (margin * 3) + (rowSpacing << 2) + gap, 0, 16, 0, 0);
                        }
                        paintTable(g, resultTable, 0, margin * 3 + rowSpacing + rowSpacing + (gap * 5), screenWidth, screenHeight - margin * 5
                                        - (rowSpacing << 1) - rowSpacing - (gap << 2), true, true, marker); // draw table
                        if (!falseStarted && !faulted && !eliminated) {
                            // Each field is zero-padded to two digits: 7 hours and 5 minutes give
                            // "07:05". This holds only for values 0..99.
                            String clock = getString(116) + " " + (raceSeconds / 10) + (raceSeconds % 10) + ":" + (raceHundredths / 10) + (raceHundredths % 10);
                            drawText(g, clock, (screenWidth - measureText(clock, 0, false)) >> 1,
                                    (((screenHeight - margin * 3 - (lineGap >> 1)) - lineGap)), 0, 16, 0, 0);
                        }
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // Placed so that a quarter of the badge hangs past the right and bottom
                        // screen edges.
                        g.drawImage(badgeImage, screenWidth - badgeImage.getWidth() + (badgeImage.getWidth() >> 2), screenHeight
                                        - badgeImage.getHeight() + (badgeImage.getHeight() >> 2), Graphics.TOP | Graphics.LEFT); // draw image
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
            } else if (state == 17) {
                if (gameMode >= 6)
                    animator.paint(g);
            }
        } else if (state == 21) {
            drawTitleScreen(g, "", false);
            drawHighScores(g, 0);
        } else if (state == 35) {
            drawTitleScreen(g, getString(33), false);
            paintHatch(g, leftMargin >> 1, headerHeight + margin, screenWidth - leftMargin, (markImage.getHeight() + (markImage.getHeight() >> 2) + (markImage.getHeight() >> 3))); // draw pattern
            paintHatch(g, leftMargin >> 1, headerHeight + margin + markImage.getHeight() + (markImage.getHeight() >> 2)
                            + (markImage.getHeight() >> 3) + rowSpacing, screenWidth - leftMargin, (screenHeight - margin - headerHeight - margin
                            - markImage.getHeight() - (markImage.getHeight() >> 2) - (markImage.getHeight() >> 3) - (rowSpacing << 1))); // draw pattern
            // markImage holds two frames side by side. The right frame shows when
            // trophies[selectedIndex] is set, the left one otherwise.
            g.setClip(((screenWidth - (markImage.getWidth() >> 1)) >> 1), headerHeight + margin + (markImage.getHeight() >> 3),
                    markImage.getWidth() >> 1, markImage.getHeight());
            g.drawImage(markImage, ((screenWidth - (markImage.getWidth() >> 1)) >> 1) - (trophies[selectedIndex] ? markImage.getWidth() >> 1 : 0),
                    headerHeight + margin + (markImage.getHeight() >> 3), Graphics.TOP | Graphics.LEFT);

            // String ids 112..114 line up with selectedIndex 0..2.
            drawText(g, getString(112+selectedIndex), (screenWidth - measureText(getString(112+selectedIndex), 0, false)) >> 1, headerHeight + margin + (markImage.getHeight() >> 3)
                                + markImage.getHeight() + (lineGap >> 2), 0, 16, 0, 0);
            animator.paint(g);
        } else if (state == 58) {
            drawTitleScreen(g, "", false);
            paintHatch(g, leftMargin >> 1, margin + headerHeight, screenWidth - leftMargin, (screenHeight - headerHeight - (margin << 1)
                            - rowSpacing)); // draw pattern
            animator.paint(g);
        } else if (state == 56 || state == 57) {
            drawTitleScreen(g, "", false);
            paintHatch(g, leftMargin >> 1, margin + headerHeight, screenWidth - leftMargin, (screenHeight - headerHeight - (margin << 1)
                            - rowSpacing)); // draw pattern
            animator.paint(g);
        } else if (state != 40 && state != 41 && state != 42) {
            if (state == 9 || state == 59 || state == 52 || state == 34 || state == 15) {
                int stringId = 10;
                if (state == 52) {
                    stringId = 122;
                } else if (state == 34) {
                    stringId = 32;
                } else if (state == 15) {
                    stringId = 20;
                }
                drawTitleScreen(g, getString(stringId), false);
                paintItems(g); // draw menu items
            } else {
                if (state == 37) {
                    raceScene.render(g, false);
                    paintHatch(g, leftMargin >> 1, margin * 3, screenWidth - leftMargin, screenHeight - margin * 6); // draw pattern
                    int extra = 0;
                    int marker = 0;
                    if (gameMode == 4) {
                        marker = 1;
                        extra = rowSpacing << 1;
                        String header = getString(118) + " " + (raceIndex + 1) + ":";
                        String text = labels[0] + " - " + labels[1] + " " + labels[2] + ":" + labels[3];
                        String[] wrapped = wrapText(text, screenWidth - (leftMargin << 1), 16, -1);
                        for (int i = 0; i < wrapped.length; i++) {
                            drawText(g, wrapped[i], (screenWidth - measureText(wrapped[i], -1, false)) >> 1, (margin * 3 + (rowSpacing >> 1))
                                            + i * lineGap, -1, 16, 0, 0);
                        }
                        drawText(g, header, (screenWidth - measureText(header, 0, true)) >> 1, margin * 3 + rowSpacing + rowSpacing, 0, 0, 0, 0);
                    } else if (gameMode == 2) {
                        marker = 1;
                        String text = labels[0];
                        drawText(g, text, (screenWidth - measureText(text, 0, true)) >> 1, margin * 3 + (rowSpacing >> 1), 0, 0, 0, 0);
                    }
                    paintTable(g, resultTable, 0, margin * 3 + rowSpacing + extra, screenWidth, screenHeight - margin * 6 - (rowSpacing << 1) - extra, true, true, marker); // draw table
                    g.setClip(0, 0, screenWidth, screenHeight);
                    g.drawImage(badgeImage, screenWidth - badgeImage.getWidth() + (badgeImage.getWidth() >> 2), screenHeight
                                    - badgeImage.getHeight() + (badgeImage.getHeight() >> 2), Graphics.TOP | Graphics.LEFT); // draw image
                } else if (state == 38) {
                    drawTitleScreen(g, "", false);
                    drawText(g, getString(67), (screenWidth - measureText(getString(67), 0, true)) >> 1, headerHeight, 0, 0, 0, 0);
                    int textY = headerHeight + margin + (lineGap >> 1) + (lineGap >> 2);
                    drawText(g, getString(128), (screenWidth - measureText(getString(128), 0, false)) >> 1, textY, 0, 16, 0, 0);
                    int rowY = textY + (lineGap + (lineGap >> 1) - (lineGap >> 2));
                    // entryStage picks which of the three fields has focus: 0 is the key row, 1 the
                    // rank row, 2 the name row. Only the focused field gets the outline and
                    // arrows.
                    if (entryStage == 0) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(foregroundColor);
                        g.drawRect((leftMargin >> 1) - 1, rowY - 1, screenWidth - leftMargin + 2, (rowSpacing * 3 + 2)); // draw rectangle
                    }
                    paintHatch(g, leftMargin >> 1, rowY, screenWidth - leftMargin, (rowSpacing * 3)); // draw pattern
                    int valueY = rowY + rowSpacing;
                    String[] parts;
                    // If the text wraps, only the first two lines are drawn, half a row above and
                    // half a row below the middle of the row.
                    if ((parts = wrapText(getString(teamNameIds[selectedIndex]), screenWidth - (leftMargin << 2) - leftMargin, 0, 0)).length > 1) {
                        drawText(g, parts[0], leftMargin + (smallSpaceAdvance << 1), valueY - (rowSpacing >> 1), 0, 0, 0, 0);
                        drawText(g, parts[1], leftMargin + (smallSpaceAdvance << 1), valueY + (rowSpacing >> 1), 0, 0, 0, 0);
                    } else {
                        drawText(g, parts[0], leftMargin + (smallSpaceAdvance << 1), valueY, 0, 0, 0, 0);
                    }
                    if (entryStage == 0) {
                        if (selectedIndex > 0) {
                            drawText(g, "<", leftMargin, valueY, 0, 16, 0, 0);
                        }
                        if (selectedIndex < teamNameIds.length - 1) {
                            drawText(g, ">", screenWidth - leftMargin - measureText("<", 0, true), valueY, 0, 16, 0, 0);
                        }
                    }
                    int rankY = valueY + (rowSpacing + lineGap + lineGap);
                    drawText(g, getString(193), ((screenWidth - measureText(getString(193), 0, false)) >> 1), rankY, 0, 16, 0, 0);
                    int triRowY = rankY + (lineGap + (lineGap >> 1));
                    if (entryStage == 1) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(foregroundColor);
                        g.drawRect((leftMargin >> 1) - 1, triRowY - 1, screenWidth - leftMargin + 2, ((rowSpacing << 1) + 2)); // draw rectangle
                    }
                    paintHatch(g, leftMargin >> 1, triRowY, screenWidth - leftMargin, (rowSpacing << 1)); // draw pattern
                    int teamIndex = -1;
                    for (int i = 0; i < teamOrder.length; i++) {
                        // teamOrder's values are distinct, so this finds the index
                        // teamNameIds[selectedIndex] - 80. For example, code 86 gives 6.
                        if (teamOrder[i] == (teamOrder[(teamNameIds[selectedIndex] - 80)])) {
                            teamIndex = i;
                            break;
                        }
                    }
                    if (entryStage == 1) {
                        if (playerSlot > 0) {
                            drawText(g, "{", ((screenWidth - measureText("{", 0, false)) >> 1), triRowY, 0, 16, 0, 0);
                        }
                        // playerSlot runs 0..5, and the arrows hide at either end.
                        if (playerSlot < 5) {
                            drawText(g, "}", ((screenWidth - measureText("}", 0, false)) >> 1), triRowY + (lineGap << 1), 0, 16, 0, 0);
                        }
                    }
                    // athleteNames is laid out eight entries per team, so team 6, slot 2 reads
                    // entry 6 * 8 + 2 = 50.
                    drawText(g, athleteNames[(teamIndex << 3) + playerSlot], ((screenWidth - measureText(athleteNames[(teamIndex << 3) + playerSlot], 0, false)) >> 1),
                            triRowY + lineGap, 0, 16, 0, 0);
                    int boxY = triRowY + ((lineGap << 1) + rowSpacing + (lineGap >> 2));
                    drawText(g, getString(129), ((screenWidth - measureText(getString(129), 0, false)) >> 1), boxY, 0, 16, 0, 0);
                    int charRowY = boxY + (lineGap + (lineGap >> 1));
                    if (entryStage == 2) {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(foregroundColor);
                        g.drawRect((leftMargin >> 1) - 1, charRowY - 1, screenWidth - leftMargin + 2, (screenHeight - charRowY - margin - rowSpacing + 2)); // draw rectangle
                    }
                    paintHatch(g, leftMargin >> 1, charRowY, screenWidth - leftMargin, screenHeight - charRowY - margin - rowSpacing); // draw pattern
                    for (int i = 0; i < nameChars.length; i++) {
                        String cell = "";
                        // blinkCounter & 31 cycles through 0..31. The cursor cell is blank for the
                        // values 17..31, that is 15 of every 32 ticks, and only while the name row
                        // has focus.
                        if (i == nameCursor && (blinkCounter & 31) > 16 && entryStage == 2) {
                            cell += " ";
                        } else {
                            cell += nameChars[i];
                        }
                        // Each character is centred in a fixed cell the width of "W", and the ten
                        // cells are centred as a block. With "W" 10 px wide on a 240-wide screen,
                        // cell 0 is centred at x 75.
                        drawText(g, cell,
                                (screenWidth - nameChars.length * measureText("W", 0, true)) / 2 + (measureText("W", 0, true) >> 1) - (measureText(cell, 0, true) >> 1)
                                        + i * measureText("W", 0, true), charRowY + (screenHeight - charRowY - margin >> 1) - rowSpacing, 0, 0, 0, 0);
                    }
                } else if (state == 60 || state == 61) {
                    drawTitleScreen(g, "", false);
                    int listTop = headerHeight + rowSpacing;
                    paintHatch(g, leftMargin >> 1, listTop, screenWidth - leftMargin, ((lineGap << 1) + 2 * lineGap)); // draw pattern
                    int boxY = listTop + lineGap;
                    if (subIndex > 0) {
                        drawText(g, "<", leftMargin, boxY + (2 * lineGap - lineGap >> 1), 0, 16, 0, 0);
                    }
                    // subIndex is bounded by enabledItems, but it also indexes achievements
                    // below, so achievements must be at least as long.
                    if (subIndex < enabledItems.length - 1) {
                        drawText(g, ">", screenWidth - leftMargin - measureText(">", 0, false), boxY + (2 * lineGap - lineGap >> 1), 0, 16, 0, 0);
                    }
                    int nextY;
                    // A single name is moved down half a line to centre it in the box made for
                    // two.
                    if (subLines.length == 1) {
                        drawText(g, subLines[0], screenWidth - measureText(subLines[0], 0, false) >> 1, boxY + (lineGap >> 1), 0, 16, 0, 0);
                        nextY = boxY + lineGap + lineGap;
                    } else {
                        drawText(g, subLines[0], screenWidth - measureText(subLines[0], 0, false) >> 1, boxY, 0, 16, 0, 0);
                        drawText(g, subLines[1], screenWidth - measureText(subLines[1], 0, false) >> 1, boxY + lineGap, 0, 16, 0, 0);
                        nextY = boxY + lineGap + lineGap;
                    }
                    boolean achieved = achievements[subIndex];
                    int thumbTop = nextY + rowSpacing;
                    paintHatch(g, leftMargin >> 1, thumbTop, screenWidth - leftMargin, screenHeight - thumbTop - margin - lineGap); // draw pattern
                    // markImage is two frames stacked vertically, shown through a half-height clip
                    // just above the animator's text: the top frame when the achievement is set,
                    // the bottom one otherwise.
                    int thumbY = animator.textY - (markImage.getHeight() >> 1) - lineGap;
                    g.setClip(0, thumbY, screenWidth, (markImage.getHeight() >> 1));
                    g.drawImage(markImage, screenWidth - markImage.getWidth() >> 1, thumbY - (achieved ? 0 : markImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                    animator.paint(g);
                }
            }
        } else {
            // Screens 40, 41 and 42 use title strings 59, 60 and 61.
            drawTitleScreen(g, getString(59 + (state - 40)), false);
            animator.paint(g);
        }
        // Screen 47 gets its whole content from this block, drawn after the chain above.
        if (state == 47) {
            drawText(g, getString(66), (screenWidth - measureText(getString(66), 0, true)) >> 1, headerHeight, 0, 0, 0, 0);
            int shiftX = 0;
            int overflowY = 0;
            int shiftY = 0;
            // With no background the fixed coordinates below are used unshifted.
            if (backgroundImage == null) {
                overflowY = 0;
                shiftX = 0;
                shiftY = 0;
            } else {
                overflowY = backgroundImage.getHeight() - screenHeight;
                shiftX = (backgroundImage.getWidth() - screenWidth) >> 1;
                // shiftY + overflowY works out to (background height - screenHeight) >> 1. Every fixed y
                // below therefore moves up by half the vertical overflow, and every x moves left by half
                // the horizontal overflow (shiftX). For example, a 320-high background on a
                // 300-high screen gives overflowY 20 and shiftY -10, so 113 becomes 103.
                shiftY = ((backgroundImage.getHeight() - screenHeight) >> 1) - overflowY;
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth()) >> 1, ((screenHeight - backgroundImage.getHeight()) >> 1) - overflowY, Graphics.TOP | Graphics.LEFT); // draw image
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // positions and box size depend on the background image height
            int imgX = 56 - shiftX;
            int imgY = 83 - shiftY - overflowY;
            int imgSize = 41;
            if (backgroundImage != null) {
                // There are three layouts by background height: up to 250, 251..339, and above
                // 340. A height of exactly 340 matches neither test and keeps the first layout.
                if (backgroundImage.getHeight() < 340 && backgroundImage.getHeight() > 250) {
                    imgY = 113 - shiftY - overflowY;
                    imgX = 54 - shiftX;
                } else if (backgroundImage.getHeight() > 340) {
                    imgY = 134 - shiftY - overflowY;
                    imgX = 17 - shiftX;
                    imgSize = 62;
                }
            }
            g.drawImage(markImage, imgX, imgY, Graphics.TOP | Graphics.LEFT); // draw image

            drawText(g, "$" + cash + "", screenWidth - leftMargin - measureText("$" + cash + "", 0, true), imgY, 0, 0, 0, 0);
            int boxX = 64 - shiftX;
            int boxY = 116 - shiftY - overflowY;
            if (backgroundImage != null) {
                if (backgroundImage.getHeight() < 340 && backgroundImage.getHeight() > 250) {
                    boxY = 153 - shiftY - overflowY;
                    boxX = 58 - shiftX;
                } else {
                    if (backgroundImage.getHeight() > 340) {
                        boxY = 186 - shiftY - overflowY;
                        boxX = 28 - shiftX;
                    }
                }
            }
            g.setColor(0xffffff);
            // Only the focused box shows its value.
            if (subIndex == 0) {
                g.setColor(foregroundColor);
                String valueStr = "" + (100 - wear[0]) + "%";
                drawText(g, valueStr, boxX + (imgSize - measureText(valueStr, 0, false) >> 1), boxY + (imgSize >> 1) - (lineGap >> 1), 0, 16, 0, 0);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            // Two nested rectangles give a 2 px frame.
            g.drawRect(boxX, boxY, imgSize, imgSize); // draw rectangle
            g.drawRect(boxX + 1, boxY + 1, imgSize - 2, imgSize - 2); // draw rectangle
            drawText(g, getString(91), (boxX + (imgSize - measureText(getString(91), 0, false) >> 1)), boxY + imgSize + 2, 0, subIndex == 0 ? 12 : 16, 0, 0);

            boxX = 140 - shiftX;
            boxY = 156 - shiftY - overflowY;
            if (backgroundImage != null) {
                if (backgroundImage.getHeight() < 340 && backgroundImage.getHeight() > 250) {
                    boxY = 187 - shiftY - overflowY;
                    boxX = 135 - shiftX;
                } else if (backgroundImage.getHeight() > 340) {
                    boxY = 249 - shiftY - overflowY;
                    boxX = 145 - shiftX;
                }
            }
            g.setColor(0xffffff);
            if (subIndex == 1) {
                g.setColor(foregroundColor);
                String valueStr = "" + (100 - wear[1]) + "%";
                drawText(g, valueStr, boxX + (imgSize - measureText(valueStr, 0, false) >> 1), boxY + (imgSize >> 1) - (lineGap >> 1), 0, 16, 0, 0);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawRect(boxX, boxY, imgSize, imgSize); // draw rectangle
            g.drawRect(boxX + 1, boxY + 1, imgSize - 2, imgSize - 2); // draw rectangle
            drawText(g, getString(71), (boxX + (imgSize - measureText(getString(71), 0, false) >> 1)), boxY + imgSize + 2, 0, subIndex == 1 ? 12 : 16, 0, 0);

            boxX = 204 - shiftX;
            boxY = 142 - shiftY - overflowY;
            if (backgroundImage != null) {
                if (backgroundImage.getHeight() < 340 && backgroundImage.getHeight() > 250) {
                    boxY = 172 - shiftY - overflowY;
                    boxX = 206 - shiftX;
                } else if (backgroundImage.getHeight() > 340) {
                    boxY = 226 - shiftY - overflowY;
                    boxX = 240 - shiftX;
                }
            }
            g.setColor(0xffffff);
            if (subIndex == 2) {
                g.setColor(foregroundColor);
                String valueStr = "" + (100 - wear[2]) + "%";
                drawText(g, valueStr, boxX + (imgSize - measureText(valueStr, 0, false) >> 1), boxY + (imgSize >> 1) - (lineGap >> 1), 0, 16, 0, 0);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawRect(boxX, boxY, imgSize, imgSize); // draw rectangle
            g.drawRect(boxX + 1, boxY + 1, imgSize - 2, imgSize - 2); // draw rectangle
            drawText(g, getString(92), (boxX + (imgSize - measureText(getString(92), 0, false) >> 1)), boxY + imgSize + 2, 0, subIndex == 2 ? 12 : 16, 0, 0);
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
                    g.drawImage(bannerImage, (screenWidth - bannerImage.getWidth()) >> 1, screenHeight - margin, Graphics.TOP | Graphics.LEFT); // draw image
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
            if (state == 49 || state == 47) {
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
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="private void createMenu(...)">
    private void createMenu(int x, int y,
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
        menuItems = items;
        this.alignment = 1;
        itemX = itemWidths = null;
        slideIn = scroll;

        if (itemFontSize < 8) {
            rowHeight = rowSpacing;
        } else {
            rowHeight = lineGap;
        }
        rowPitch = rowHeight + rowGap;
        revealedRows = 0;
        slideCountdown = slideFrames - 1;
        if (slideIn) {
            slideOffset = screenWidth;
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
        itemX = new int[menuItems.length];
        itemWidths = new int[menuItems.length];
        // Two row heights are kept free for the markers above and below, e.g. height 100,
        // rowHeight 12, rowGap 2 gives (100 - 24) / 14 = 5 rows.
        visibleRows = listHeight - (rowHeight << 1);
        visibleRows /= rowPitch;
        visibleRows = visibleRows >= menuItems.length ? menuItems.length : visibleRows;
        // When only one item would be hidden, all items are shown instead, so the list never
        // scrolls for a single row.
        if (visibleRows + 1 == menuItems.length) {
            visibleRows = menuItems.length;
        }
        // The row block is visibleRows * rowPitch - rowGap tall, since the last row has no
        // trailing gap, and it is centered vertically; >> binds after + and -, e.g. (100 - 70 + 2)
        // >> 1 = 16.
        firstRowY = listY + (listHeight - visibleRows * rowPitch + rowGap >> 1);
        int ellipsisWidth = 0;
        for (int i = 0; i < menuItems.length; i++) {
            String s = menuItems[i];
            ellipsisWidth = measureText("...", fontFace, fontSize <= 4);
            // The full width is kept even when the shown text is cut, because advance() compares
            // it with listWidth to decide whether the focused item scrolls.
            itemWidths[i] = measureText(s, fontFace, itemFontSize < 8);
            if (itemWidths[i] >= listWidth) {
                s = "" + clipText(s, 0, fontFace, fontSize, listWidth - ellipsisWidth) + "...";
            }
            if (alignment == 1) {
                // itemX holds the x position of each item, here (listWidth - width) / 2 from
                // the left edge.
                itemX[i] = listX + (listWidth - measureText(s, fontFace, itemFontSize < 8) >> 1);
            } else if (alignment == 2) {
                itemX[i] = listX + listWidth - measureText(s, fontFace, itemFontSize < 8);
            } else {
                itemX[i] = listX;
            }
        }
        // An out-of-range selection falls back to the first item.
        if (selectedIndex >= menuItems.length) {
            selectedIndex = 0;
        }
        // The selection becomes the top row, but the window is clamped so the last page stays
        // full, e.g. 10 items, 4 rows, selected 8 gives firstVisible 6.
        if (selectedIndex >= visibleRows) {
            firstVisible = selectedIndex;
            if (firstVisible + visibleRows >= menuItems.length) {
                firstVisible = menuItems.length - visibleRows;
            }
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="private void setItem(int index, String text)">
    private void setItem(int index, String text) {
        // Indexes past the end are ignored; a negative index throws
        // ArrayIndexOutOfBoundsException.
        if (index >= menuItems.length) {
            return;
        }
        menuItems[index] = text;
        int ellipsisWidth = measureText("...", fontFace, fontSize <= 4);
        itemWidths[index] = measureText(text, fontFace, fontSize < 8);
        if (itemWidths[index] >= listWidth) {
            text = "" + clipText(text, 0, fontFace, fontSize, listWidth - ellipsisWidth) + "...";
        }
        if (alignment == 1) {
            itemX[index] = listX + (listWidth - measureText(text, fontFace, fontSize < 8) >> 1);
        } else if (alignment == 2) {
            itemX[index] = listX + listWidth - measureText(text, fontFace, fontSize < 8);
        } else {
            itemX[index] = listX;
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="private void advance()">
    private void advance() {
        // Previous wins when both directions are pending. Each move restarts scrolling so the new
        // focus starts at its left edge after the pause.
        if (keyUp || keyUpAlt) {
            keyUp = false;
            keyUpAlt = false;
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
        } else if (keyDown || keyDownAlt) {
            keyDown = false;
            keyDownAlt = false;
            // With enabled set, moving down ends any reveal still running.
            if (slideInMenu) revealedRows = visibleRows;
            selectedIndex++;
            scrollWait = 0;
            scrollOffset = 0;
            scrollSpeed = baseScrollSpeed;
            if (selectedIndex - firstVisible >= visibleRows) {
                firstVisible++;
            }
            // Past the last item the selection stays on it and the window shows the final page.
            if (selectedIndex >= menuItems.length) {
                selectedIndex = menuItems.length - 1;
                firstVisible = menuItems.length - visibleRows;
            }
            if (selectedIndex >= firstVisible + visibleRows) {
                selectedIndex = firstVisible + visibleRows - 1;
            }
        }
        if (revealedRows < visibleRows) {
            // rows still sliding in: start the next one when the countdown runs out
            if (slideCountdown-- < 1) {
                revealedRows++;
                if (slideIn) {
                    slideOffset = screenWidth;
                } else {
                    slideOffset = 0;
                }
                slideCountdown = slideFrames - 1;
            }
            // The slide offset shrinks by screenWidth / slideFrames each frame and snaps to 0 once
            // offset / 3 is no longer positive.
            if (slideOffset / 3 > 0) {
                slideOffset -= screenWidth / slideFrames;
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
        String text = null;
        int rowY = 0;
        int item = 0;
        for (int i = 0; i < visibleRows; i++) {
            item = firstVisible + i;
            rowY = firstRowY + i * rowPitch;
            text = menuItems[item];
            // Without slide mode every row counts as revealed, so no row is held back.
            if (!slideIn) {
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
                    clip = findCutIndex(text, scrollOffset, fontFace, fontSize);
                    text = clipText(menuItems[item], scrollOffset, fontFace, fontSize, listWidth - scrollMargin);
                } else {
                    text = "" + clipText(text, 0, fontFace, fontSize, listWidth - measureText("...", fontFace, fontSize <= 4));
                    text = text + "...";
                }
            }

            if (item == selectedIndex) {
                if (revealedRows == i) {
                    // icon 1
                    iconSet.draw(
                            g,
                            itemX[item] + clip - 1 * (slideOffset << 1) / 3 + screenWidth,
                            rowY + (rowSpacing >> 1) - (iconSet.scaledSize((blinkCounter) % 15) >> 1),
                            (blinkCounter) % 15);
                    // A negative slide offset is treated as 0, so the text never sits right of its
                    // column.
                    drawText(g, text, itemX[item] + clip - (slideOffset / 3 >= 0 ? slideOffset / 3 : 0), rowY, fontFace, selectedFontSize, 0, 0);
                    //icon 2
                    if (item + 1 < visibleRows) {
                        iconSet.draw(
                                g,
                                itemX[item + 1] - ((slideOffset << 1) / 3) - ((screenWidth << 1) / 3) + screenWidth,
                                rowY + rowPitch + (rowSpacing >> 1) - (iconSet.scaledSize((blinkCounter) % 15) >> 1),
                                (blinkCounter) % 15);
                        drawText(g, menuItems[item + 1], itemX[item + 1] - slideOffset / 3 - (screenWidth / 3), rowY + rowPitch, fontFace, fontSize, 0, 0);
                    }
                    //icon 3
                    if (item + 2 < visibleRows) {
                        iconSet.draw(
                                g,
                                itemX[item + 2] - 1 * (slideOffset << 1) - ((((screenWidth << 1) / 3)) << 1) + screenWidth,
                                rowY + rowPitch + (rowPitch >> 1) + (rowSpacing >> 1) - (iconSet.scaledSize((blinkCounter) % 15) >> 1),
                                (blinkCounter) % 15);
                        drawText(g, menuItems[item + 2], itemX[item + 2] - slideOffset / 3 - ((screenWidth / 3) << 1), rowY + rowPitch + rowPitch, fontFace, fontSize, 0, 0);
                    }
                } else {
                    drawText(g, text, itemX[item] + clip, rowY, fontFace, selectedFontSize, 0, 0);

                }
            } else {
                if (revealedRows == i || revealedRows == i - 1 || revealedRows == i - 2) {
                    // icon 1
                    iconSet.draw(
                            g,
                            itemX[item] - 1 * (slideOffset << 1) / 3 + screenWidth,
                            rowY + (rowSpacing >> 1) - (iconSet.scaledSize((blinkCounter) % 15) >> 1),
                            (blinkCounter) % 15);
                    drawText(g, text, itemX[item] - (slideOffset / 3 >= 0 ? slideOffset / 3 : 0), rowY, fontFace, fontSize, 0, 0);
                    //icon 2
                    if (item + 1 < visibleRows) {
                        iconSet.draw(
                                g,
                                itemX[item + 1] - ((slideOffset << 1) / 3) - ((screenWidth << 1) / 3) + screenWidth,
                                rowY + rowPitch + (rowSpacing >> 1) - (iconSet.scaledSize((blinkCounter) % 15) >> 1),
                                (blinkCounter) % 15);
                        drawText(g, menuItems[item + 1], itemX[item + 1] - slideOffset / 3 - (screenWidth / 3), rowY + rowPitch, fontFace, fontSize, 0, 0);
                    }
                    //icon 3
                    if (item + 2 < visibleRows) {
                        iconSet.draw(
                                g,
                                itemX[item + 2] - 1 * (slideOffset << 1) - ((((screenWidth << 1) / 3)) << 1) + screenWidth,
                                rowY + rowPitch + (rowPitch >> 1) + (rowSpacing >> 1) - (iconSet.scaledSize((blinkCounter) % 15) >> 1),
                                (blinkCounter) % 15);
                        drawText(g, menuItems[item + 2], itemX[item + 2] - slideOffset / 3 - ((screenWidth / 3) << 1), rowY + rowPitch + rowPitch, fontFace, fontSize, 0, 0);
                    }
                } else {
                    drawText(g, text, itemX[item], rowY, fontFace, fontSize, 0, 0);
                }
            }
        }
        // Markers show for 4 frames out of every 8, and only when items are hidden on that side.
        if (firstVisible > 0 && (blinkCounter & 7) > 3) {
            drawText(g, "{", listX + (listWidth - measureText("{", fontFace, fontSize <= 4) >> 1), firstRowY - rowHeight, 0, fontSize, 0, 0);
        }
        if (firstVisible + visibleRows < menuItems.length && (blinkCounter & 7) > 3) {
            drawText(g, "}", listX + (listWidth - measureText("{", fontFace, fontSize <= 4) >> 1), firstRowY + visibleRows * rowPitch - rowGap, 0, fontSize, 0, 0);
        }
    }
}
