/*
 * Plays the game's career mode end to end through GameRunner. Each test starts from an emptied
 * record store at the main menu, sends key presses and waits on screen state numbers. It reads or
 * overwrites the game's private fields by reflection to jump to a chosen round. register,
 * startSeason, playOn and stageResults chain the usual screens. Saving is checked through
 * readValue keys and by stopping the MIDlet, booting the same installation again and comparing the
 * restored fields.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** The career: registration, a team match of the league, the garage, the season's end, and the season kept over a restart. */
public class CareerTest {
    /**
     * Replaced by a new runner in tests that restart the game, so later calls reach the new
     * instance.
     */
    GameRunner game;

    @Before
    public void toMainMenu() throws Exception {
        // Every test gets an emptied record store, so no career saved by another test leaks in.
        game = GameRunner.atMainMenu();
    }

    /** Registers team 2, athlete 1 and the name JB, as a player types it. */
    void register() throws Exception {
        game.choose(2);
        game.waitFor(38, 3000);
        // These presses reach a confirmation with no name typed, and the game must stay on
        // registration screen 38.
        game.press(GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.SOFT_LEFT, GameRunner.DOWN, GameRunner.SOFT_LEFT, GameRunner.SOFT_LEFT);
        assertEquals("an empty name is refused", 38, game.game().state);
        // This exact sequence is what yields the name JB checked later; a change to the game's
        // text entry means changing it here.
        game.press(Canvas.KEY_NUM5, Canvas.KEY_POUND, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_POUND, Canvas.KEY_NUM8, Canvas.KEY_POUND);
        game.press(GameRunner.SOFT_RIGHT, GameRunner.SOFT_LEFT);
        // State 34 is the career menu that startSeason begins from.
        game.waitFor(34, 3000);
    }

    /** From the career menu into the season: the league splash, the tutorial skipped, the league table. */
    void startSeason() throws Exception {
        game.press(GameRunner.FIRE);
        game.waitFor(36, 9000);
        game.press(GameRunner.SOFT_RIGHT);
        game.waitFor(48, 3000);
    }

    /** Confirms screen after screen, with a false start in each of the player's races, until the game shows the given state. */
    void playOn(int state, long millis) throws Exception {
        // Confirms each screen with FIRE. In state 11 it ends the player's race with a false start
        // instead, so every result of the player's is a false start. Each press already waits 150
        // ms inside GameRunner.press.
        long end = System.currentTimeMillis() + millis;
        while (game.game().state != state) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("state " + game.game().state + " instead of " + state);
            if (game.game().state == 11) {
                new RaceDriver(game).falseStart();
                game.waitFor(16, 5000);
            } else {
                game.press(GameRunner.FIRE);
            }
        }
        // A state merely passed through does not count; it must be stable and ready.
        game.waitFor(state, 3000);
    }

    @Test
    public void registrationSavesTeamAthleteAndName() throws Exception {
        register();
        assertEquals("JB", game.field("playerName"));
        int team = (Integer) game.field("playerTeam");
        assertEquals(team, game.game().readValue(56));
        assertEquals(1, game.game().readValue(245));
        assertEquals(1, game.game().readValue(169));
        assertEquals('J', game.game().readValue(36));
        assertEquals('B', game.game().readValue(37));
        assertEquals('-', game.game().readValue(38));
        // Back at the main menu (8), choosing entry 2 again goes straight to 34, skipping
        // registration screen 38.
        game.press(GameRunner.SOFT_RIGHT);
        game.waitFor(8, 3000);
        game.choose(2);
        game.waitFor(34, 3000);
        game.stop();
    }

    @Test
    public void leagueMatchFromTableToGarage() throws Exception {
        register();
        game.press(GameRunner.FIRE);
        // The league splash 64 gives way to 36 without a key.
        game.waitFor(64, 3000);
        game.waitFor(36, 6000);
        game.press(GameRunner.SOFT_RIGHT);
        game.waitFor(48, 3000);
        assertEquals(1, game.game().readValue(57));
        game.press(GameRunner.FIRE);
        game.waitFor(56, 3000);
        game.press(GameRunner.FIRE);
        game.waitFor(45, 3000);
        int team = (Integer) game.field("playerTeam"), opponent = (Integer) game.field("opponentTeam"), round = (Integer) game.field("roundIndex");
        game.press(GameRunner.FIRE);
        game.waitFor(37, 3000);
        playOn(16, 60000);
        String[][] result = (String[][]) game.field("resultTable");
        // Column 3 of the result table must show the other three athletes placed 3, 2 and 1 and
        // the player last with a false start.
        for (int place = 0; place < 3; place++)
            assertTrue(result[3][place].startsWith("" + (3 - place)));
        assertTrue(result[3][3].endsWith("FALSE START"));
        playOn(58, 300000);
        // State 58 comes after all races of the match; the final scores are read here, before the
        // results page applies them.
        int home = (Integer) game.field("playerScore"), away = (Integer) game.field("opponentScore");
        playOn(57, 10000);
        int[] points = (int[]) game.field("teamPoints");
        int cash = (Integer) game.field("cash");
        assertEquals(cash, game.field("prizeMoney"));
        // The prize is 1000 plus a multiple of 600, e.g. 1600 or 2200. A new career's cash must
        // equal it, and it is saved to value 244 at once.
        assertEquals(0, (cash - 1000) % 600);
        assertEquals(cash, game.game().readValue(244));
        // Each match gives out two points: 2 to the winner, or 1 to each side on a draw.
        assertEquals(2, points[team] + points[opponent]);
        assertEquals(home > away ? 2 : home == away ? 1 : 0, points[team]);
        playOn(47, 10000);
        // The round advances by one on the way to the garage (47) and is saved in value 13.
        assertEquals(round + 1, game.field("roundIndex"));
        assertEquals(round + 1, game.game().readValue(13));
        game.press(GameRunner.SOFT_LEFT);
        game.waitFor(48, 3000);
        game.stop();
    }

    @Test
    public void garageRepairsAndUpgradesForCash() throws Exception {
        register();
        game.set("cash", 20000);
        game.set("wear", new int[] {50, 30, 20});
        game.choose(1);
        game.waitFor(47, 3000);
        // Repairs cost wear times a per-part price: 50 x 10 = 500 for part 0 leaves 19500, then 30
        // x 120 = 3600 for part 1 leaves 15900. Part 1's upgrades cost 4000, then 8000, leaving
        // 3900, and level 3 is refused with no change.
        game.press(GameRunner.FIRE);
        assertEquals("part 0 repaired at 10 a point", 19500, game.field("cash"));
        game.press(GameRunner.RIGHT);
        game.press(GameRunner.FIRE);
        assertEquals("part 1 repaired at 120 a point", 15900, game.field("cash"));
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        assertEquals("part 1 upgraded to level 1", 11900, game.field("cash"));
        game.press(GameRunner.FIRE);
        assertEquals("level 2 costs 8000", 3900, game.field("cash"));
        game.press(GameRunner.FIRE);
        assertEquals("too little cash for level 3", 3900, game.field("cash"));
        assertArrayEquals(new int[] {0, 0, 20}, (int[]) game.field("wear"));
        assertEquals(2, ((int[]) game.field("upgrades"))[1]);
        // The garage saves cash and parts at once, before it is left.
        assertEquals(3900, game.game().readValue(244));
        assertEquals(2, game.game().readValue(18));
        assertEquals(0, game.game().readValue(16));
        game.press(GameRunner.SOFT_LEFT);
        game.waitFor(34, 3000);

        // The two scenes differ only in wear, 0 or 70 on every part; the worn one must have a
        // lower top speed level and acceleration for car 0.
        RaceScene fresh = new RaceScene(game.game()), worn = new RaceScene(game.game());
        fresh.setup(0, 0, 0, new int[3], new int[3], new int[] {0, 1, 2, 3}, new int[4], false, new boolean[] {true, true, true, true});
        worn.setup(0, 0, 0, new int[] {70, 70, 70}, new int[3], new int[] {0, 1, 2, 3}, new int[4], false, new boolean[] {true, true, true, true});
        for (String part : new String[] {"maxSpeedLevel", "accel"})
            assertTrue(part, ((int[]) GameRunner.get(worn, RaceScene.class, part))[0] < ((int[]) GameRunner.get(fresh, RaceScene.class, part))[0]);
        game.stop();
    }

    @Test
    public void seasonKeptOverARestart() throws Exception {
        register();
        startSeason();
        playOn(47, 300000);
        // 10000 extra cash pays for a part 1 upgrade, so the restart has a non-default state to
        // restore.
        game.set("cash", 10000 + (Integer) game.field("cash"));
        game.press(GameRunner.RIGHT);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        int round = (Integer) game.field("roundIndex"), cash = (Integer) game.field("cash");
        // Copies are taken because field returns the game's live arrays, which the running game
        // may change before the comparison.
        int[] points = ((int[]) game.field("teamPoints")).clone(), wear = ((int[]) game.field("wear")).clone();
        int[] upgrades = ((int[]) game.field("upgrades")).clone(), played = ((int[]) game.field("matchesPlayed")).clone();
        assertEquals(1, upgrades[1]);
        int[][] standings = (int[][]) game.field("standings");
        game.press(GameRunner.SOFT_LEFT);
        game.waitFor(48, 3000);
        // Value 267 is written by hand and must come back as matchStreak after the restart.
        game.game().storeValue(267, 5);
        game.game().saveValues();
        game.stop();

        // boot without freshInstallation keeps the record store that saveValues just wrote.
        game = GameRunner.boot();
        game.toMainMenu();
        assertEquals(round, game.field("roundIndex"));
        assertEquals(cash, game.field("cash"));
        assertArrayEquals(points, (int[]) game.field("teamPoints"));
        assertArrayEquals(wear, (int[]) game.field("wear"));
        assertArrayEquals(upgrades, (int[]) game.field("upgrades"));
        assertArrayEquals(standings, (int[][]) game.field("standings"));
        assertArrayEquals(played, (int[]) game.field("matchesPlayed"));
        assertEquals("the registered athlete", 1, game.field("playerSlot"));
        assertEquals("the win streak", 5, game.field("matchStreak"));
        game.choose(2);
        game.waitFor(34, 3000);
        assertEquals("JB", game.field("playerName"));
        game.press(GameRunner.FIRE);
        game.waitFor(48, 9000);
        assertEquals(round, game.field("roundIndex"));
        game.stop();
    }

    @Test
    public void seasonEndsWithPodiumCupAndHighScore() throws Exception {
        register();
        int team = (Integer) game.field("playerTeam");
        // Jumps ahead to round 69 with the player's team in the first final slot, a score of 200
        // at standings[0][1] and 85000 cash; the assertions below expect trophy 1 for this season.
        game.set("roundIndex", 69);
        game.set("finalTeams", new int[] {team, (team + 1) % 8, (team + 2) % 8, (team + 3) % 8});
        int[][] standings = new int[8][8];
        standings[0][1] = 200;
        game.set("standings", standings);
        game.set("cash", 85000);
        startSeason();
        playOn(54, 300000);
        assertTrue(((boolean[]) game.field("trophies"))[1]);
        assertTrue(((boolean[]) game.field("achievements"))[0]);
        assertEquals(2, game.game().readValue(20) & 2);
        assertEquals(1, game.game().readValue(265) & 1);
        game.press(GameRunner.FIRE);
        // After 54, FIRE opens high-score screen 21: the season's cash is entered in table 0 under
        // the player's name, and the round resets to 0.
        game.waitFor(21, 3000);
        int row = (Integer) game.field("newEntryRank");
        assertEquals("JB", game.game().getEntryName(row, 0));
        assertEquals(game.field("cash"), game.game().getEntryScore(row, 0));
        assertEquals(0, game.field("roundIndex"));
        game.stop();
    }

    @Test
    public void leagueOrderSeedsTheGroupAndTheGroupTheSemifinals() throws Exception {
        register();
        game.set("roundIndex", 56);
        game.set("teamPoints", new int[] {4, 6, 6, 2, 0, 8, 4, 4});
        game.set("teamDifference", new int[] {10, -3, 5, 0, 1, 2, -1, 3});
        startSeason();
        String[][] table = (String[][]) game.field("resultTable");
        // Order is by points, then difference. Team 5 leads on 8; teams 2 and 1 tie on 6, and +5
        // beats -3; teams 0, 7 and 6 tie on 4 with +10, +3 and -1; team 3 has 2 and team 4 has 0.
        // The top six form the group, and standings shrinks to 6 rows.
        assertArrayEquals(new String[] {"8", "6", "6", "4", "4", "4", "2", "0"}, table[3]);
        assertArrayEquals(new String[] {"+2", "+5", "-3", "+10", "+3", "-1", "0", "+1"}, table[4]);
        game.press(GameRunner.FIRE);
        Thread.sleep(1000);
        assertArrayEquals(new int[] {5, 2, 1, 0, 7, 6}, (int[]) game.field("groupTeams"));
        assertEquals(6, ((int[][]) game.field("standings")).length);
        game.game().saveValues();
        game.stop();
        game = GameRunner.boot();
        // The group is restored from the record store as soon as the game boots, before the main
        // menu.
        assertArrayEquals("the group is kept", new int[] {5, 2, 1, 0, 7, 6}, (int[]) game.field("groupTeams"));
        game.toMainMenu();
        game.choose(2);
        game.waitFor(34, 3000);
        game.press(GameRunner.FIRE);
        game.waitFor(48, 9000);
        game.set("roundIndex", 62);
        // Within the group, teams 5 (8), 2 (7) and 1 (6) lead. Teams 0 and 6 tie on 4, and team
        // 0's +20 beats -10, so teams 6 and 7 drop out.
        game.set("teamPoints", new int[] {4, 6, 7, 2, 0, 8, 4, 3});
        game.set("teamDifference", new int[] {20, 0, 0, 0, 0, 0, -10, 0});
        game.press(GameRunner.FIRE);
        Thread.sleep(1000);
        assertArrayEquals("the four best of the group meet in the semifinals, a tie on points goes by difference", new int[] {5, 2, 1, 0},
                (int[]) game.field("finalTeams"));
        assertEquals(0, game.game().readValue(255));
        game.set("roundIndex", 66);
        game.set("finalTeams", new int[] {5, 1, 2, 0});
        game.set("teamPoints", new int[] {3, 10, 30, 0, 0, 18, 0, 0});
        game.call("setState", 56);
        // Reseeding orders the four finalists by points: 30, 18, 10 and 3 for teams 2, 5, 1 and 0.
        // The first two are saved in values 252 and 253.
        assertArrayEquals("the final's seeding", new int[] {2, 5, 1, 0}, (int[]) game.field("finalTeams"));
        assertEquals(2, game.game().readValue(252));
        assertEquals(5, game.game().readValue(253));
        game.stop();
    }

    /** From the stage's fixture and the player's first line-up to the results page, the player's match ended as given without racing it. */
    void stageResults(int playerScore, int opponentScore) throws Exception {
        // The match score is written directly and simulateOthers is set before jumping to 58, so
        // the stage's other matches get results without racing.
        playOn(37, 10000);
        game.set("playerScore", playerScore);
        game.set("opponentScore", opponentScore);
        game.set("simulateOthers", true);
        game.call("setState", 58);
        game.waitFor(58, 3000);
        game.press(GameRunner.FIRE);
        game.waitFor(57, 3000);
    }

    @Test
    public void groupSecondLegsGiveTheAggregatePointToTheAggregateWinner() throws Exception {
        register();
        game.set("roundIndex", 59);
        game.set("groupTeams", new int[] {7, 6, 5, 4, 3, 0});
        game.set("teamPoints", new int[] {10, 10, 10, 10, 10, 10, 10, 10});
        int[][] firstLegs = new int[6][6];
        // Standings are indexed by group position: position 5 is team 0 and position 0 team 7,
        // positions 2 and 3 are teams 5 and 4. Each pair gets a 70 to 20 first leg.
        firstLegs[5][0] = 70;
        firstLegs[0][5] = 20;
        firstLegs[2][3] = 70;
        firstLegs[3][2] = 20;
        game.set("standings", firstLegs);
        startSeason();
        stageResults(40, 50);
        int[] points = (int[]) game.field("teamPoints");
        for (int[] pair : new int[][] {{0, 7}, {5, 4}}) {
            // Every team starts on 10, so 23 for a pair means 20, plus two points for the leg,
            // plus one for the aggregate.
            assertEquals("two points for the leg, one for the aggregate", 23, points[pair[0]] + points[pair[1]]);
            assertTrue(points[pair[0]] > 10);
        }
        assertEquals("outside the group", 10, points[1]);
        assertEquals("outside the group", 10, points[2]);
        game.stop();
    }

    @Test
    public void matchSummaryStarsTheOpponentBehindATeamMateAndNotesEveryFalseStart() throws Exception {
        register();
        startSeason();
        // The private generator is swapped for one whose nextInt is always 0, so random(n) always
        // returns 0 and the draws become fixed.
        java.lang.reflect.Field generator = GameState.class.getDeclaredField("generator");
        generator.setAccessible(true);
        generator.set(game.game(), new java.util.Random() {
            public int nextInt() {
                return 0;
            }
        });
        int[] ratings = (int[]) game.field("athleteRatings");
        for (int athlete = 0; athlete < 8; athlete++)
            ratings[athlete] = 99;
        playOn(37, 10000);
        assertEquals("team 7 races with athletes 0 to 7", 7, game.field("opponentTeam"));
        playOn(58, 300000);
        // Notes are comma-separated per athlete; the player's athlete must have more than one, all
        // false starts.
        String[] notes = ((String[]) game.field("playerNotes"))[(Integer) game.field("playerAthlete") % 8].split(",");
        assertTrue(notes.length > 1);
        for (String note : notes)
            assertEquals("FALSE START", note);
        java.util.List<String> opponent = java.util.Arrays.asList(String.join(",", (String[]) game.field("opponentNotes")).split(","));
        assertTrue(opponent.contains("2*"));
        // A second place behind a team-mate is written 2*, never a plain 2.
        assertFalse("a second behind a team-mate is starred", opponent.contains("2"));
        game.stop();
    }

    @Test
    public void homeWinsAndTheTableTopCountOnlyThePlayersTeam() throws Exception {
        register();
        startSeason();
        stageResults(40, 50);
        assertTrue((Boolean) game.field("playerHome"));
        // Only the player's team's home wins are counted, so after a simulated stage the computer
        // teams' count stays 0.
        assertEquals("the computer teams' home wins", 0, game.field("homeWins"));
        playOn(47, 10000);
        game.press(GameRunner.SOFT_LEFT);
        game.waitFor(48, 3000);
        assertFalse("another team leads", ((boolean[]) game.field("achievements"))[7]);
        // Leaving team 3 as the only team with points and re-entering the table through setState
        // turns achievement 7 on.
        game.set("teamPoints", new int[] {0, 0, 0, 2, 0, 0, 0, 0});
        game.call("setState", 48);
        game.waitFor(48, 3000);
        assertTrue(((boolean[]) game.field("achievements"))[7]);
        game.stop();
    }
}
