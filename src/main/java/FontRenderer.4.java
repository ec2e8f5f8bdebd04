import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Screen-state setup for the game. enterState drops the previous screen's images and text, then
 * builds the menus, tables, race lineups and scrolling text for the new state. Several states
 * chain on by calling enterState again.
 */
public final class FontRenderer extends GameState {
    private boolean soundSupported;
    private int soundMode;
    private int pendingState;
    private boolean interstitial;
    public byte fontHeight;
    public byte fontPadding;
    private String[] languageLabels;
    private int languageIndex;
    private Image backgroundImage;
    private Image titleImage;
    private Image panelImage;
    private Image logoImage;
    private SpriteSheet iconSet;
    private int cursorRow;
    public int ticks;
    private int splashTicks = 0;
    private int scrollOffset;
    private int marginY;
    private int headerHeight;
    private int titleHeight;
    private int leftMargin;
    private int savedCursorRow;
    private boolean cursorRestored;
    private String[] lines;
    private String[] subLines;
    private String infoText;
    private int[] menuActions;
    private int menuSelection;
    private TextScroller animator;
    private RaceScene board;
    private int keyRepeat;
    private MIDlet midlet;
    private int gameMode;
    private int returnState;
    /**
     * Offset added to 35 to find a topic's strings. For example, topic 0 reads string 36 and topic
     * 2 reads string 50. It is indexed by topicIndex or pageIndex.
     */
    private int[] codeTable = {1, 10, 15, 11, 12, 13, 14, 16};
    /**
     * Persisted as a bit mask under key 20, with bit k set when entry k is true.
     */
    private boolean[] unlockFlags = new boolean[3];
    private int roundIndex;
    /**
     * Entries 0, 1 and 2 persist under keys 15, 16 and 17. They are capped at 100 after each team
     * match.
     */
    private int[] energyLevels = new int[3];
    private int[] skillLevels = new int[3];
    private int totalMoney;
    private int prizeMoney;
    private int raceType;
    private String[] athleteNames;
    private int[] athleteRatings;
    private String playerName = "";
    private int playerLane;
    private char[] nameChars = new char[10];
    private int playerTeam;
    private String[][] resultTable;
    private int nameCursor;
    private int letterIndex;
    private boolean nameConfirmed;
    private int lastKey;
    private int playerRating;
    private boolean active2;
    private boolean allowBack = true;
    /**
     * Indexed by finishing place and holds the lane that finished there. laneFaults is indexed by
     * place as well, not by lane.
     */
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
    private String[] laneNames = new String[4];
    private int playerAthlete = 0;
    private int[] heatAthletes;
    private int[] finalAthletes;
    private int[] finalPlacing;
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
    private int seasonsPlayed;
    private int seasonPoints;
    private int faultCount;
    private String errorText;
    private String achievementLog;
    private boolean playerOut;
    private boolean[] laneFaults;
    private boolean[] laneVisible;
    private byte fillMode;
    private byte nameLength;
    private int pageIndex;
    private int topicIndex;
    private int lastMenuSelection;

    /**
     * Switches to newState and prepares its screen. ready stays false while the fields are
     * rebuilt. A nested enterState call that returns early leaves ready as it set it.
     */
    private void enterState(int newState) {
        ready = false;
        state = newState;
        backgroundImage = null;
        titleImage = null;
        panelImage = null;
        logoImage = null;
        iconSet = null;
        this.lines = null;
        subLines = null;
        // Mode 2 keeps the table because its results screen (state 16) rebuilds the standings from
        // the names and lane labels left in rows 2 and 1 by the race setup.
        if (gameMode != 2) {
            resultTable = null;
        }
        resetMenu();
        // The short pause and collection run after all images are released and before the new
        // state loads its own, so the old and new images are not held at once.
        try {
            Thread.sleep(200L);
        } catch (Throwable ignored) {}
        System.gc();
        // The main menu reserves 5/16 of the screen for its header and other states reserve 1/32.
        // With a height of 320 that is 100 and 10 pixels.
        if (state == 8) {
            headerHeight = (height >> 2) + (height >> 4);
        } else {
            headerHeight = height >> 5;
        }
        ticks = 0;
        scrollOffset = 0;
        cursorRow = 0;
        setCommands(-1, -1, -1, false);
        // An interstitial screen (state 7) is shown before the requested state is entered
        if (interstitial) {
            interstitial = false;
            // The requested state is only remembered here. None of its setup below runs on this
            // call, and the cleared flag lets the next call go straight through.
            pendingState = newState;
            setCommands(-1, -1, 8, true);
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
        // Only state 5 enables back, and state 8 leaves allowBack untouched. The main menu
        // therefore inherits the value from the state entered before it and passes it on to
        // createMenu.
        if (state != 8) {
            if (state == 5) {
                allowBack = true;
            } else {
                allowBack = false;
            }
        } else {
            logoImage = loadImage("LOG");
        }
        if (state == 51) {
            prepareSpecialScreen();
        } else if (state == 11) {
            // The player's own rating goes into the player's lane before the race scene reads
            // laneRatings.
            laneRatings[playerLane] = playerRating;
            if (board == null) {
                board = new RaceScene(this);
            }
            // Modes 1, 3, 4 and 5 race with the stored energy and skill levels. Modes 0, 2 and 6
            // upward get fresh arrays instead: zero energy, skill 2 in entry 0 and skill 1 in the
            // rest.
            if (gameMode != 2 && gameMode != 0 && gameMode < 6) {
                board.setup(gameMode, raceType, playerLane, energyLevels, skillLevels, laneNumbers, laneRatings, gameMode == 4,
                        laneVisible);
            } else {
                int[] defaultEnergy = new int[4];
                int[] defaultSkills = new int[4];
                for (int i = 0; i < defaultSkills.length; i++) {
                    defaultSkills[i] = i == 0 ? 2 : 1;
                }
                board.setup(gameMode, raceType, playerLane, defaultEnergy, defaultSkills, laneNumbers, laneRatings,
                        gameMode == 4, laneVisible);
            }
            setCommands(-1, 19, -1, false);
            animator.setText(getString(203), leftMargin, marginY, this.width - (leftMargin << 1), height - (marginY << 1), 16,
                    0, 1, 0, -1);
        } else if (state == 64) {
            splashTicks = 0;
            logoImage = loadImage("LOG");
        } else if (state == 58) {
            setCommands(3, -1, -1, true);
            int playerIndex = 0;
            int opponentIndex = 0;
            this.lines = new String[19];
            for (int i = 0; i < this.lines.length; i++) {
                this.lines[i] = "";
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
            this.lines[0] = new StringBuffer().append(wrapString(80 + (playerHome ? playerIndex : opponentIndex), 8000, 8)[0])
                    .append(" - ").append(wrapString(80 + (playerHome ? opponentIndex : playerIndex), 8000, 8)[0]).append(" ")
                    .append(playerHome ? new StringBuffer().append(playerScore).append(":").append(opponentScore).toString()
                    : new StringBuffer().append(opponentScore).append(":").append(playerScore).toString()).toString();
            this.lines[1] = getString(164);
            for (int i = 0; i < 8; i++) {
                // Rows start at 2 after the heading and section line. The home team's eight
                // athletes fill rows 2 to 9 and the away team's fill rows 10 to 17. For example,
                // an away opponent's athlete 3 lands in row 5.
                this.lines[i + 1 + 1 + (playerHome ? 8 : 0)] = new StringBuffer()
                        .append(athleteNames[(opponentIndex << 3) + i]).append(" - ")
                        .append(athletePoints[(opponentIndex << 3) + i])
                        .append(this.opponentNotes[i] == "" ? ""
                        : new StringBuffer()
                        .append(opponentBonus[i] != 0 ? new StringBuffer().append("+").append(opponentBonus[i]).toString() : "")
                        .append(": (").append(this.opponentNotes[i]).append(")").toString()).toString();
            }
            this.lines[9] = getString(163);
            for (int i = 0; i < 8; i++) {
                String[] target;
                int row;
                StringBuffer buffer;
                String suffix;
                // The player's own athlete shows playerName instead of the roster name. Its notes
                // are always printed in parentheses, even when empty.
                if ((playerIndex << 3) + i == playerAthlete) {
                    target = this.lines;
                    row = i + (playerHome ? 0 : 8) + 1 + 1;
                    buffer = new StringBuffer().append(playerName).append(" - ").append(athletePoints[playerAthlete])
                            .append(playerBonus[i] != 0 ? new StringBuffer().append("+").append(playerBonus[i]).toString() : "")
                            .append(": (").append(this.playerNotes[i]);
                    suffix = ")";
                } else {
                    target = this.lines;
                    row = i + (playerHome ? 0 : 8) + 1 + 1;
                    buffer = new StringBuffer().append(athleteNames[(playerIndex << 3) + i]).append(" - ")
                            .append(athletePoints[(playerIndex << 3) + i]);
                    suffix = this.playerNotes[i] == "" ? ""
                            : new StringBuffer()
                            .append(playerBonus[i] != 0 ? new StringBuffer().append("+").append(playerBonus[i]).toString() : "")
                            .append(": (").append(this.playerNotes[i]).append(")").toString();
                }
                target[row] = buffer.append(suffix).toString();
            }
            // Entries are joined with the two-character sequence backslash-N, not a newline
            // character. Rows 0 and 8 get a second one, giving a blank line after the heading and
            // after the first team.
            String text = "";
            for (int i = 0; i < this.lines.length - 2; i++) {
                text = new StringBuffer().append(text).append(this.lines[i]).toString();
                if (i == 0) {
                    text = new StringBuffer().append(text).append("\\N").toString();
                }
                if (i == 8) {
                    text = new StringBuffer().append(text).append("\\N").toString();
                }
                if (i < this.lines.length - 2) {
                    text = new StringBuffer().append(text).append("\\N").toString();
                }
            }
            animator.setText(text, leftMargin, headerHeight + marginY, this.width - (leftMargin << 1),
                    height - (marginY << 1) - headerHeight - fontHeight, 16, 0, 0, 0, -1);
        } else if (state == 57) {
            setCommands(3, -1, -1, true);
            int playerInvolved = 0;
            // Achievement 2 is granted once seasonsPlayed passes 6. It is appended to the log
            // shown on page 1.
            if (seasonsPlayed > 6 && !achievements[2]) {
                achievements[2] = true;
                achievementLog = new StringBuffer().append(achievementLog).append(wrapText(getString(182), 8000, 16, 0)[0])
                        .append("\\N").toString();
            }
            if (pageIndex == 0) {
                // Rounds 0 to 55 are league matches, four per stage. Rounds 56 to 61 are the group
                // stage, three per stage. Rounds 62 to 65 are the semifinals, two per stage, and
                // rounds from 66 on are final-bracket matches, one per stage. For example, round
                // 58 is group stage 0.
                int stage = this.roundIndex / 4;
                this.lines = new String[5];
                subLines = new String[5];
                if (this.roundIndex > 65) {
                    stage = this.roundIndex - 66;
                    this.lines = new String[2];
                    subLines = new String[2];
                } else if (this.roundIndex > 61) {
                    stage = (this.roundIndex - 62) / 2;
                    this.lines = new String[3];
                    subLines = new String[3];
                } else if (this.roundIndex > 55) {
                    stage = (this.roundIndex - 56) / 3;
                    this.lines = new String[4];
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
                                        spread = 10 - random(ticks + 991) % 7;
                                    }
                                    int chance = random(ticks + 1373) % 100;
                                    int bonus = 10 + random(ticks + 1373) % 5;
                                    // A roll of 0 to 2 out of 100 gives a 45:45 draw. Otherwise
                                    // the home side wins when its strength, plus a 10 to 14 bonus
                                    // applied on roughly 60% of rolls, beats the away strength.
                                    if (chance > 2) {
                                        if (teamStrength[homeTeam] + (random(ticks + 1373) % 100 < 60 ? bonus : 0)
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
                                    saveData();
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
                    pageIndex = 0;
                    // This checks the following round: if it would pass 70 the season ends in
                    // state 54. Otherwise the index is put back and state 56 sets up the next
                    // match.
                    this.roundIndex++;
                    if (this.roundIndex > 70) {
                        enterState(54);
                        return;
                    }
                    this.roundIndex--;
                    enterState(56);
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
                totalMoney += prizeMoney;
                storeValue(244, totalMoney);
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
                // Entries 1 and 2 recover 10 plus 10 per fault in the match and entry 0 recovers
                // 50, each capped at 100. For example, two faults give +30.
                energyLevels[1] += 10 + 10 * faultCount;
                energyLevels[2] += 10 + 10 * faultCount;
                energyLevels[0] += 50;
                if (energyLevels[1] > 100) {
                    energyLevels[1] = 100;
                }
                if (energyLevels[2] > 100) {
                    energyLevels[2] = 100;
                }
                if (energyLevels[0] > 100) {
                    energyLevels[0] = 100;
                }
                storeValue(16, energyLevels[1]);
                storeValue(17, energyLevels[2]);
                storeValue(15, energyLevels[0]);
                saveData();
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
                saveData();
                int top = marginY + headerHeight;
                animator.setText(text, leftMargin, top, this.width - (leftMargin << 1), height - top - (marginY << 1), 16, 0,
                        1, 0, -1);
            } else if (pageIndex == 1) {
                // Page 1 summarises the prize, the running total, any error text and the
                // achievements earned this match.
                String text = new StringBuffer().append(getString(97)).append(" $").append(prizeMoney).append("\\N")
                        .append(getString(98)).append(" $").append(totalMoney).toString();
                if (errorText != "") {
                    text = new StringBuffer().append(text).append("\\N\\N").append(getString(189)).append("\\N")
                            .append(errorText).toString();
                }
                if (achievementLog != "") {
                    text = new StringBuffer().append(text).append("\\N\\N").append(getString(190)).append("\\N")
                            .append(achievementLog).toString();
                }
                animator.setText(text, leftMargin, headerHeight + marginY, this.width - (leftMargin << 1),
                        height - (marginY << 1) - headerHeight, 16, 0, 1, 0, -1);
                // Cleared after display so the same prize is not shown again.
                prizeMoney = 0;
            }
        } else if (state == 56) {
            setCommands(3, 5, -1, true);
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
            // on every group-stage round.
            if (this.roundIndex < 56 && raceIndex == 0 || this.roundIndex > 55 && this.roundIndex < 62) {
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
                    pageIndex = 0;
                    enterState(57);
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
                    }
                }
                // The fixture lookup above ran with the old groupTeams. Re-entering once with the
                // new seeding redoes it, and the second pass does not recurse because standings
                // now has 6 rows.
                if (alreadySorted != 0) {
                    enterState(56);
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
                            } else if (teamPoints[team] == -1 && teamDifference[team] > bestDiff) {
                                bestPoints = teamPoints[team];
                                bestDiff = teamDifference[team];
                                bestTeam = team;
                                bestSlot = k;
                            } else if (teamPoints[team] == -1 && teamDifference[team] >= bestDiff) {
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
                    if (this.roundIndex > 61 && i < finalTeams.length) {
                        finalTeams[i] = bestTeam;
                    }
                }
                if (this.roundIndex == 66) {
                    for (int i = 0; i < finalTeams.length; i++) {
                        finalTeams[i] = order[i];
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
                    pageIndex = 0;
                    enterState(57);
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
            int top = marginY + headerHeight;
            animator.setText(text, leftMargin, top, this.width - (leftMargin << 1), height - top - (marginY << 1), 16, 0, 1, 0,
                    -1);
            // The flag always ends false here.
            simulateOthers = simulateOthers ? false : simulateOthers;
        } else if (state == 37) {
            panelImage = loadImage("PA");
            if (board == null) {
                board = new RaceScene(this);
            }
            // Modes 0 and 1 need no lineup: the player gets a random lane and the race starts at
            // once.
            if (gameMode == 1 || gameMode == 0) {
                for (int i = 0; i < laneVisible.length; i++) {
                    laneVisible[i] = true;
                }
                // Assuming the random value is non-negative, the result is a lane 0 to 3.
                playerLane = random(4 + ticks) % 4;
                board.setup(gameMode, raceType, playerLane, energyLevels, skillLevels, laneNumbers, laneRatings, gameMode == 4,
                        laneVisible);
                for (int i = 0; i < 10; i++) {
                    board.preload(i);
                }
                playMusic(2);
                enterState(11);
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
                            int[] targetTeams;
                            int targetIndex;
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
                                targetTeams = this.laneTeams;
                                targetIndex = lane;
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
                                targetTeams = this.laneTeams;
                                targetIndex = lane;
                                teamValue = playerTeam;
                            }
                            targetTeams[targetIndex] = teamValue;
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
                            int[] targetTeams;
                            int targetIndex;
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
                                targetTeams = this.laneTeams;
                                targetIndex = lane;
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
                                targetTeams = this.laneTeams;
                                targetIndex = lane;
                                teamValue = playerTeam;
                            }
                            targetTeams[targetIndex] = teamValue;
                            resultTable[0][lane] = new StringBuffer().append(getString(89)).append(" ").append((char) (lane + 65))
                                    .toString();
                            resultTable[1][lane] = new StringBuffer().append("").append(finalLanes[lane]).append(" ").toString();
                            laneNumbers[lane] = finalLanes[lane];
                        }
                        // If the player is not in the final either, it is resolved and the match
                        // summary (state 58) follows.
                        if (playerRunning == 0) {
                            finishRace(false);
                            enterState(58);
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
                this.lines = new String[4];
                this.lines[0] = getString(homeIdx + 80);
                this.lines[1] = getString(awayIdx + 80);
                this.lines[2] = new StringBuffer().append("").append(playerHome ? playerScore : opponentScore).toString();
                this.lines[3] = new StringBuffer().append("").append(playerHome ? opponentScore : playerScore).toString();
                board.setup(gameMode, raceType, playerLane, energyLevels, skillLevels, laneNumbers, laneRatings, gameMode == 4,
                        laneVisible);
            } else {
                for (int i = 0; i < laneVisible.length; i++) {
                    laneVisible[i] = true;
                }
                resultTable = new String[3][4];
                clearTable(resultTable);
                // Single race: four lanes labelled 0 to 3, the player in a random lane and three
                // different random rivals.
                this.lines = wrapString(35 + codeTable[topicIndex], 8000, 8);
                for (int i = 0; i < laneNumbers.length; i++) {
                    laneNumbers[i] = i;
                }
                int lane = random(4 + ticks) % 4;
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
                board.setup(gameMode, raceType, playerLane, energyLevels, skillLevels, laneNumbers, laneRatings, gameMode == 4,
                        laneVisible);
            }
            sortFinishOrder();
            if (gameMode != 1 && gameMode != 0) {
                setCommands(-1, -1, 62, false);
            }
            // The race scene's first ten resources are loaded during setup.
            for (int i = 0; i < 10; i++) {
                board.preload(i);
            }
        } else if (state != 1) {
            if (state == 2) {
                String[] options = new String[2];
                menuActions[0] = 0;
                // languageLabels is read in steps of four. This menu offers entries 0 and 8, and
                // the options screen shows entry languageIndex * 4.
                options[0] = languageLabels[0];
                menuActions[1] = 2;
                options[1] = languageLabels[8];
                createMenu(0, 0, this.width, height, options, 2, 0, 0, fillMode, 1, menuSelection, 0, false);
                setCommands(-1, -1, -1, false);
            } else if (state == 3) {
                // Without this image the state falls back to state 1.
                backgroundImage = loadImage("L1");
                if (backgroundImage == null) {
                    enterState(1);
                }
            } else if (state == 6) {
                String[] options;
                (options = new String[2])[0] = getString(1);
                menuActions[0] = 1;
                options[1] = getString(2);
                menuActions[1] = 2;
                createMenu(0, 0, this.width, height, options, 2, 0, 0, fillMode, 1, 0, 0, false);
                // A stored 0 means the sound mode was never set, so mode 1 is written back as the
                // default.
                if (loadValue(3) == 0) {
                    soundMode = 1;
                    storeValue(3, soundMode);
                } else {
                    soundMode = loadValue(3);
                }
                // The text scroller is created only here. Every other state that calls
                // animator.setText relies on state 6 having run first.
                animator = new TextScroller(this);
                animator.setText(getString(0), 0, -(fontPadding << 1), this.width, height, 16, 0, 1, 0, -1);
                setCommands(-1, -1, -1, false);
            } else if (state == 5) {
                backgroundImage = loadImage("T");
                playMusic(0);
            } else if (state == 8) {
                // Restores the menu cursor to the last chosen entry.
                pageIndex = lastMenuSelection;
                iconSet = new SpriteSheet(this);
                iconSet.addImage("FI", loadImage("FI"));
                playMusic(0);
                String[] options;
                (options = new String[11])[0] = getString(29);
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
                animator.setText(getString(204), 0, 0, this.width, height, 16, 0, 1, 0, -1);
                createMenu(leftMargin >> 1, headerHeight, this.width - leftMargin, height - marginY - headerHeight, options, 2,
                        0, 0, fillMode, 1, pageIndex, 0, allowBack);
                setCommands(3, -1, -1, true);
            } else if (state != 31 && state != 32 && state != 33 && state != 44 && state != 45 && state != 46) {
                if (state == 36) {
                    if (board == null) {
                        board = new RaceScene(this);
                    }
                    for (int i = 0; i < laneVisible.length; i++) {
                        laneVisible[i] = true;
                    }
                    board.setup(gameMode, raceType, playerLane, energyLevels, skillLevels, laneNumbers, laneRatings,
                            gameMode == 4, laneVisible);
                    for (int i = 0; i < 10; i++) {
                        board.preload(i);
                    }
                    // Mode 6 reads string 133, mode 7 reads 134, and so on.
                    animator.setText(getString(133 + gameMode - 6), leftMargin, marginY * 3, this.width - (leftMargin << 1),
                            height - marginY * 6, 16, 0, 1, 0, -1);
                    setCommands(3, 115, -1, false);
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
                                if (row == 0 && !achievements[7] && this.roundIndex > 0) {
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
                                    saveData();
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
                    setCommands(3, 5, -1, true);
                } else if (state == 54) {
                    backgroundImage = loadImage("BG");
                    titleImage = loadImage("CU");
                    panelImage = loadImage("TH1");
                    setCommands(3, -1, -1, true);
                    this.lines = new String[3];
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
                                    this.lines[place] = wrapString(k + 80, 8000, 8)[0];
                                    break;
                                }
                            }
                            // Winning the cup sets unlock bit 1 (key 20) and achievement 0 (key
                            // 265), then saves.
                            if (place == 0 && bestTeam == playerTeam) {
                                int flags = 0;
                                unlockFlags[1] = true;
                                for (int k = 0; k < unlockFlags.length; k++) {
                                    if (unlockFlags[k]) {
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
                                saveData();
                            }
                        }
                        // Back to an 8 by 8 grid, the shape state 56 checks at round 56 to decide
                        // whether to re-enter after seeding the group.
                        standings = new int[8][8];
                    } else {
                        this.lines[0] = "ROB S.";
                        this.lines[1] = "ROB S.";
                        this.lines[2] = "ROB S.";
                    }
                } else if (state == 34) {
                    String[] options;
                    (options = new String[2])[0] = getString(64);
                    menuActions[0] = 45;
                    options[1] = getString(66);
                    menuActions[1] = 47;
                    returnState = 34;
                    createMenu(leftMargin >> 1, headerHeight, this.width - leftMargin, height - marginY - headerHeight, options,
                            2, 0, 0, fillMode, 1, menuSelection, 0, false);
                    setCommands(3, 5, -1, true);
                } else if (state == 47) {
                    titleImage = loadImage("BM");
                    topicIndex = 0;
                    String[] options;
                    (options = new String[1])[0] = getString(192);
                    menuActions[0] = 62;
                    int menuY = marginY + headerHeight;
                    if (backgroundImage != null) {
                        // Heights of 251 to 339, or above 340, place the option four text lines
                        // above the bottom margin. Other heights keep it just under the header.
                        if (backgroundImage.getHeight() < 340 && backgroundImage.getHeight() > 250) {
                            menuY = height - marginY - fontHeight - (fontHeight << 2);
                        } else if (backgroundImage.getHeight() > 340) {
                            menuY = height - marginY - fontHeight - (fontHeight << 2);
                        }
                    } else if (height < 340 && height > 250) {
                        menuY = height - marginY - fontHeight - (fontHeight << 2);
                    } else if (height > 340) {
                        menuY = height - marginY - fontHeight - (fontHeight << 2);
                    }
                    createMenu(leftMargin, menuY, this.width - (leftMargin << 1), fontHeight << 2, options, 2, 0, 16, 12, 1,
                            menuSelection, 0, false);
                    setCommands(3, -1, -1, true);
                } else if (state == 38) {
                    pageIndex = 0;
                    playerTeam = 0;
                    nameCursor = 0;
                    letterIndex = 0;
                    playerSlot = 0;
                    nameLength = 0;
                    lastKey = -1;
                    nameConfirmed = false;
                    // The ten name characters start as '-' placeholders.
                    for (int i = 0; i < nameChars.length; i++) {
                        nameChars[i] = '-';
                    }
                    titleHeight = 25 + (fontHeight << 2);
                    setCommands(3, 130, -1, true);
                } else if (state == 35) {
                    pageIndex = 1;
                    titleImage = loadImage(new StringBuffer().append("TH").append(pageIndex).toString());
                    titleHeight = 25 + (fontHeight << 2);
                    // Text starts below the title image plus a quarter and an eighth of its
                    // height. For example, a 40-pixel image takes 55 pixels.
                    int textTop = headerHeight + marginY + titleImage.getHeight() + (titleImage.getHeight() >> 2)
                            + (titleImage.getHeight() >> 3) + fontPadding;
                    int textHeight = height - marginY - headerHeight - marginY - titleImage.getHeight()
                            - (titleImage.getHeight() >> 2) - (titleImage.getHeight() >> 3) - (fontPadding << 1);
                    animator.setText(getString(109 + pageIndex), leftMargin, textTop - (fontHeight >> 1),
                            this.width - (leftMargin << 1), textHeight + fontHeight, 16, 0, 1, 0, -1);
                    setCommands(-1, 5, -1, true);
                } else if (state == 16) {
                    panelImage = loadImage("PA");
                    // Mode 0 always asks for confirmation, and mode 2 asks after a false start, a
                    // fault or an elimination. Other modes only get commands.
                    if (gameMode != 0 && (gameMode != 2 || !falseStarted && !faulted && !eliminated)) {
                        setCommands(3, -1, -1, false);
                    } else {
                        pageIndex = 0;
                        showConfirm(getString(gameMode == 2 ? 197 : 117), getString(1), getString(2), 37, 8, true, true, false);
                    }
                    // Modes above 8 choose between strings 136 and 195 by stored value 57. Modes 6
                    // to 8 show string 137.
                    if (gameMode >= 6) {
                        if (gameMode > 8) {
                            animator.setText(getString(loadValue(57) == 0 ? 136 : 195), leftMargin, marginY * 3,
                                    this.width - (leftMargin << 1), height - marginY * 6, 16, 0, 1, 0, -1);
                        } else {
                            animator.setText(getString(137), leftMargin, marginY * 3, this.width - (leftMargin << 1),
                                    height - marginY * 6, 16, 0, 1, 0, -1);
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
                                            enterState(16);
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
                                sortFinishOrder();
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
                                                        saveData();
                                                    }
                                                    if (eliminated) {
                                                        // Notes are a comma-separated list per slot. The
                                                        // index is playerAthlete minus the team's block
                                                        // start, giving 0 to 7.
                                                        if (this.playerNotes[playerAthlete - (teamIdx << 3)] == "") {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.playerNotes;
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append(getString(167))
                                                                    .toString();
                                                        } else {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.playerNotes;
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append(",")
                                                                    .append(getString(167)).toString();
                                                        }
                                                        resultTable[3][row] = getString(167);
                                                    } else {
                                                        if (falseStarted) {
                                                            if (this.playerNotes[playerAthlete - (teamIdx << 3)] == "") {
                                                                StringBuffer buffer = new StringBuffer();
                                                                String[] notes = this.playerNotes;
                                                                int index = playerAthlete - (teamIdx << 3);
                                                                notes[index] = buffer.append(notes[index]).append(getString(168))
                                                                        .toString();
                                                            } else {
                                                                StringBuffer buffer = new StringBuffer();
                                                                String[] notes = this.playerNotes;
                                                                int index = playerAthlete - (teamIdx << 3);
                                                                notes[index] = buffer.append(notes[index]).append(",")
                                                                        .append(getString(167)).toString();
                                                            }
                                                            resultTable[3][row] = new StringBuffer().append(getString(167))
                                                                    .append("/").append(getString(168)).toString();
                                                            continue;
                                                        }
                                                        if (faulted) {
                                                            // Each fault adds 10 to the recovery of energy
                                                            // entries 1 and 2 after the match.
                                                            faultCount++;
                                                            if (this.playerNotes[playerAthlete - (teamIdx << 3)] == "") {
                                                                StringBuffer buffer = new StringBuffer();
                                                                String[] notes = this.playerNotes;
                                                                int index = playerAthlete - (teamIdx << 3);
                                                                notes[index] = buffer.append(notes[index]).append(getString(169))
                                                                        .toString();
                                                            } else {
                                                                StringBuffer buffer = new StringBuffer();
                                                                String[] notes = this.playerNotes;
                                                                int index = playerAthlete - (teamIdx << 3);
                                                                notes[index] = buffer.append(notes[index]).append(",")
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
                                                                StringBuffer buffer = new StringBuffer();
                                                                String[] notes = this.playerNotes;
                                                                int index = playerAthlete - (teamIdx << 3);
                                                                notes[index] = buffer.append(notes[index]).append("")
                                                                        .append(3 - place).append("*").toString();
                                                            } else {
                                                                StringBuffer buffer = new StringBuffer();
                                                                String[] notes = this.playerNotes;
                                                                int index = playerAthlete - (teamIdx << 3);
                                                                notes[index] = buffer.append(notes[index]).append(",")
                                                                        .append(3 - place).append("*").toString();
                                                            }
                                                        } else if (this.playerNotes[playerAthlete - (teamIdx << 3)] == "") {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.playerNotes;
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append("")
                                                                    .append(3 - place).append("").toString();
                                                        } else {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.playerNotes;
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append(",")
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
                                                                StringBuffer buffer = new StringBuffer();
                                                                String[] notes = this.playerNotes;
                                                                int index = heatAthletes[lane] - (teamIdx << 3);
                                                                notes[index] = buffer.append(notes[index]).append("")
                                                                        .append(laneFaults[place] ? getString(169)
                                                                        : new StringBuffer().append(3 - place).append("*")
                                                                        .toString()).toString();
                                                            } else {
                                                                StringBuffer buffer = new StringBuffer();
                                                                String[] notes = this.playerNotes;
                                                                int index = heatAthletes[lane] - (teamIdx << 3);
                                                                notes[index] = buffer.append(notes[index]).append(",")
                                                                        .append(laneFaults[place] ? getString(169)
                                                                        : new StringBuffer().append(3 - place).append("*")
                                                                        .toString()).toString();
                                                            }
                                                        } else if (this.playerNotes[heatAthletes[lane] - (teamIdx << 3)] == "") {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.playerNotes;
                                                            int index = heatAthletes[lane] - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append("")
                                                                    .append(laneFaults[place] ? getString(169)
                                                                    : new StringBuffer().append(3 - place).append("")
                                                                    .toString()).toString();
                                                        } else {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.playerNotes;
                                                            int index = heatAthletes[lane] - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append(",")
                                                                    .append(laneFaults[place] ? getString(169)
                                                                    : new StringBuffer().append(3 - place).append("")
                                                                    .toString()).toString();
                                                        }
                                                    } else if (place > 0 && finishTeams[place - 1] == opponentTeam
                                                            && 3 - place != 0) {
                                                        opponentBonus[heatAthletes[lane] - (teamIdx << 3)]++;
                                                        if (this.opponentNotes[heatAthletes[lane] - (teamIdx << 3)] == "") {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.opponentNotes;
                                                            int index = heatAthletes[lane] - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append("")
                                                                    .append(laneFaults[place] ? getString(169)
                                                                    : new StringBuffer().append(3 - place).append("*")
                                                                    .toString()).toString();
                                                        } else {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.opponentNotes;
                                                            int index = heatAthletes[lane] - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append(",")
                                                                    .append(laneFaults[place] ? getString(169)
                                                                    : new StringBuffer().append(3 - place).append("*")
                                                                    .toString()).toString();
                                                        }
                                                    } else if (this.opponentNotes[heatAthletes[lane] - (teamIdx << 3)] == "") {
                                                        StringBuffer buffer = new StringBuffer();
                                                        String[] notes = this.opponentNotes;
                                                        int index = heatAthletes[lane] - (teamIdx << 3);
                                                        notes[index] = buffer.append(notes[index]).append("")
                                                                .append(laneFaults[place] ? getString(169)
                                                                : new StringBuffer().append(3 - place).append("")
                                                                .toString()).toString();
                                                    } else {
                                                        StringBuffer buffer = new StringBuffer();
                                                        String[] notes = this.opponentNotes;
                                                        int index = heatAthletes[lane] - (teamIdx << 3);
                                                        notes[index] = buffer.append(notes[index]).append(",")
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
                                                        saveData();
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
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.playerNotes;
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append(getString(167))
                                                                    .toString();
                                                        } else {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.playerNotes;
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append(",")
                                                                    .append(getString(167)).toString();
                                                        }
                                                        resultTable[3][row] = getString(167);
                                                    } else if (falseStarted) {
                                                        if (this.playerNotes[playerAthlete - (teamIdx << 3)] == "") {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.playerNotes;
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append(getString(168))
                                                                    .toString();
                                                        } else {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.playerNotes;
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append(",")
                                                                    .append(getString(168)).toString();
                                                        }
                                                        resultTable[3][row] = new StringBuffer().append(getString(167))
                                                                .append("/").append(getString(168)).toString();
                                                    } else if (faulted) {
                                                        if (this.playerNotes[playerAthlete - (teamIdx << 3)] == "") {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.playerNotes;
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append(getString(169))
                                                                    .toString();
                                                        } else {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.playerNotes;
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append(",")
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
                                                                StringBuffer buffer = new StringBuffer();
                                                                String[] notes = this.playerNotes;
                                                                int index = playerAthlete - (teamIdx << 3);
                                                                notes[index] = buffer.append(notes[index]).append("")
                                                                        .append(3 - place).append("*").toString();
                                                            } else {
                                                                StringBuffer buffer = new StringBuffer();
                                                                String[] notes = this.playerNotes;
                                                                int index = playerAthlete - (teamIdx << 3);
                                                                notes[index] = buffer.append(notes[index]).append(",")
                                                                        .append(3 - place).append("*").toString();
                                                            }
                                                        } else if (this.playerNotes[playerAthlete - (teamIdx << 3)] == "") {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.playerNotes;
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append("")
                                                                    .append(3 - place).append("").toString();
                                                        } else {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.playerNotes;
                                                            int index = playerAthlete - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append(",")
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
                                                                StringBuffer buffer = new StringBuffer();
                                                                String[] notes = this.playerNotes;
                                                                int index = finalAthletes[lane] - (teamIdx << 3);
                                                                notes[index] = buffer.append(notes[index]).append("")
                                                                        .append(laneFaults[place] ? getString(169)
                                                                        : new StringBuffer().append(3 - place).append("*")
                                                                        .toString()).toString();
                                                            } else {
                                                                StringBuffer buffer = new StringBuffer();
                                                                String[] notes = this.playerNotes;
                                                                int index = finalAthletes[lane] - (teamIdx << 3);
                                                                notes[index] = buffer.append(notes[index]).append(",")
                                                                        .append(laneFaults[place] ? getString(169)
                                                                        : new StringBuffer().append(3 - place).append("*")
                                                                        .toString()).toString();
                                                            }
                                                        } else if (this.playerNotes[finalAthletes[lane] - (teamIdx << 3)] == "") {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.playerNotes;
                                                            int index = finalAthletes[lane] - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append("")
                                                                    .append(laneFaults[place] ? getString(169)
                                                                    : new StringBuffer().append(3 - place).append("")
                                                                    .toString()).toString();
                                                        } else {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.playerNotes;
                                                            int index = finalAthletes[lane] - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append(",")
                                                                    .append(laneFaults[place] ? getString(169)
                                                                    : new StringBuffer().append(3 - place).append("")
                                                                    .toString()).toString();
                                                        }
                                                    } else if (place > 0 && finishTeams[place - 1] == opponentTeam
                                                            && 3 - place != 0) {
                                                        opponentBonus[finalAthletes[lane] - (teamIdx << 3)]++;
                                                        if (this.opponentNotes[finalAthletes[lane] - (teamIdx << 3)] == "") {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.opponentNotes;
                                                            int index = finalAthletes[lane] - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append("")
                                                                    .append(laneFaults[place] ? getString(169)
                                                                    : new StringBuffer().append(3 - place).append("*")
                                                                    .toString()).toString();
                                                        } else {
                                                            StringBuffer buffer = new StringBuffer();
                                                            String[] notes = this.opponentNotes;
                                                            int index = finalAthletes[lane] - (teamIdx << 3);
                                                            notes[index] = buffer.append(notes[index]).append(",")
                                                                    .append(laneFaults[place] ? getString(169)
                                                                    : new StringBuffer().append(3 - place).append("*")
                                                                    .toString()).toString();
                                                        }
                                                    } else if (this.opponentNotes[finalAthletes[lane] - (teamIdx << 3)] == "") {
                                                        StringBuffer buffer = new StringBuffer();
                                                        String[] notes = this.opponentNotes;
                                                        int index = finalAthletes[lane] - (teamIdx << 3);
                                                        notes[index] = buffer.append(notes[index]).append("")
                                                                .append(laneFaults[place] ? getString(169)
                                                                : new StringBuffer().append(3 - place).append("")
                                                                .toString()).toString();
                                                    } else {
                                                        StringBuffer buffer = new StringBuffer();
                                                        String[] notes = this.opponentNotes;
                                                        int index = finalAthletes[lane] - (teamIdx << 3);
                                                        notes[index] = buffer.append(notes[index]).append(",")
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
                                this.lines = new String[4];
                                this.lines[0] = getString(80 + (playerHome ? playerIdx : opponentIdx));
                                this.lines[1] = getString(80 + (playerHome ? opponentIdx : playerIdx));
                                this.lines[2] = new StringBuffer().append("").append(playerHome ? playerScore : opponentScore)
                                        .toString();
                                this.lines[3] = new StringBuffer().append("").append(playerHome ? opponentScore : playerScore)
                                        .toString();
                            } else if (gameMode == 2) {
                                // Single race: the table is reordered by finish, using the names
                                // and lane labels that the setup left in rows 2 and 1.
                                String[] names = new String[4];
                                int[] lanes = new int[4];
                                this.lines = wrapString(35 + codeTable[topicIndex], 8000, 8);
                                for (int i = 0; i < names.length; i++) {
                                    names[i] = resultTable[2][i];
                                    // The label starts with the lane digit, and '0' is 48. For
                                    // example, "2 " gives lane 2.
                                    lanes[i] = resultTable[1][i].toCharArray()[0] - 48;
                                }
                                resultTable = new String[3][4];
                                sortFinishOrder();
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
                titleImage = loadImage("LO");
                active2 = false;
                errorText = "";
                achievementLog = "";
                titleHeight = fontHeight << 2;
                // Match intro: pageIndex becomes the home team's teamOrder position, with the home
                // name in lines and the away name in subLines.
                if (state == 45) {
                    int homeTeam = playerTeam;
                    int awayTeam = opponentTeam;
                    if (!playerHome) {
                        homeTeam = opponentTeam;
                        awayTeam = playerTeam;
                    }
                    for (int i = 0; i < teamOrder.length; i++) {
                        if (teamOrder[i] == teamCodes[homeTeam]) {
                            pageIndex = i;
                        }
                    }
                    this.lines = new String[1];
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
                    this.lines[0] = getString(homeIdx + 80);
                    subLines[0] = getString(awayIdx + 80);
                    // A match already in progress resumes straight at the race setup.
                    if (raceIndex > 0) {
                        playMusic(1);
                        enterState(37);
                        return;
                    }
                    faultCount = 0;
                } else {
                    pageIndex = topicIndex;
                    this.lines = wrapString(35 + codeTable[pageIndex], 8000, 8);
                }
                // Topic strings give the title in entry 0, the info line in entry 1 and the body
                // in entry 2.
                if (gameMode != 4) {
                    animator.setText(this.lines[2], leftMargin, headerHeight + marginY + titleHeight + (fontHeight >> 1),
                            this.width - (leftMargin << 1), height - (marginY << 1) - titleHeight - headerHeight - fontHeight,
                            16, 0, 1, 0, -1);
                }
                if (gameMode != 5 && gameMode != 4) {
                    infoText = this.lines[1];
                }
                // The title is rewrapped to the screen width, minus both margins.
                if (state != 45) {
                    this.lines = wrapText(this.lines[0], this.width - (leftMargin << 1), 16, 0);
                }
                setCommands(3, 5, -1, true);
            }
        }
        if (state == 17) {
            if (gameMode >= 6) {
                animator.setText(getString(138), leftMargin, marginY * 3, this.width - (leftMargin << 1), height - marginY * 6,
                        16, 0, 1, 0, -1);
            }
            setCommands(3, -1, -1, false);
        } else if (state == 21) {
            keyRepeat = 0;
            // -1 means no saved row, so the cursor stays at 0.
            if (this.savedCursorRow != -1) {
                cursorRow = this.savedCursorRow;
                cursorRestored = true;
            } else {
                cursorRestored = false;
            }
            setCommands(-1, 5, -1, true);
        } else if (state != 60 && state != 61) {
            if (state == 9) {
                String[] options = new String[3];
                // Without sound support the option shows strings 11 and 14. Sound modes 1 and 2
                // show strings 12 and 13.
                if (!soundSupported) {
                    options[0] = new StringBuffer().append(getString(11)).append(" ").append(getString(14)).toString();
                } else if (soundMode == 1) {
                    options[0] = getString(12);
                } else if (soundMode == 2) {
                    options[0] = getString(13);
                }
                menuActions[0] = 6;
                options[1] = languageLabels[languageIndex << 2];
                menuActions[1] = 2;
                options[2] = getString(55);
                menuActions[2] = 39;
                createMenu(0, headerHeight, this.width, height - marginY - headerHeight, options, 2, 0, 0, fillMode, 1,
                        menuSelection, 0, false);
                setCommands(3, 5, -1, true);
            } else if (state == 13) {
                setCommands(-1, 5, -1, true);
                // Name and version come from the standard MIDlet-Name and MIDlet-Version
                // application properties.
                String header = new StringBuffer().append(midlet.getAppProperty("MIDlet-Name").toUpperCase()).append("\\N")
                        .append(getString(68)).append(" ").append(midlet.getAppProperty("MIDlet-Version").toUpperCase())
                        .append("\\N\\N").toString();
                String text = new StringBuffer().append(header).append(getString(200)).toString();
                animator.setText(text, leftMargin, headerHeight + (marginY << 1), this.width - (leftMargin << 1),
                        height - marginY * 3 - headerHeight, 16, 0, 1, 0, -1);
            } else if (state == 15) {
                String[] options;
                (options = new String[3])[0] = getString(59);
                menuActions[0] = 40;
                options[1] = getString(60);
                menuActions[1] = 41;
                options[2] = getString(61);
                menuActions[2] = 42;
                createMenu(0, headerHeight + marginY, this.width, height - marginY - headerHeight, options, 2, 0, 0, fillMode,
                        1, menuSelection, 0, false);
                setCommands(3, 5, -1, true);
            } else if (state != 40 && state != 41 && state != 42) {
                if (state == 22) {
                    quit();
                }
            } else {
                setCommands(-1, 5, -1, true);
                // State 40 shows string 56, 41 shows 57 and 42 shows 196.
                animator.setText(getString(state == 42 ? 196 : 56 + state - 40), leftMargin, headerHeight + (marginY << 1),
                        this.width - (leftMargin << 1), height - marginY * 3 - headerHeight, 16, 0, 1, 0, -1);
            }
        } else {
            titleImage = loadImage("GO");
            topicIndex = 0;
            // A width far past the screen keeps each entry on one line. Entry 0 is the heading and
            // entry 1 the body.
            this.lines = wrapText(getString(180 + topicIndex), 80000, 16, 0);
            // Shift binds looser than +, so this width is width - 2 * (leftMargin + fontHeight).
            // For example, margins of 10 and 16 take 52 pixels.
            subLines = wrapText(this.lines[0], this.width - (leftMargin + fontHeight << 1), 16, 0);
            int textTop = headerHeight + marginY + fontPadding + 2 * fontHeight + (fontPadding << 1)
                    + (titleImage.getHeight() >> 1);
            animator.setText(this.lines[1], leftMargin, textTop, this.width - (leftMargin << 1),
                    height - textTop - marginY - fontHeight, 16, 0, 1, 0, -1);
            // Only subLines and the scroller keep the text after this.
            this.lines = null;
            setCommands(-1, 5, -1, true);
        }
        // Setup is complete and the new state can be drawn and updated.
        ready = true;
    }
}
