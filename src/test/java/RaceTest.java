/*
 * Plays races in the running game with a RaceDriver that times the start and steers. It checks the
 * screens around them: track choice, false starts, the line-up and result tables, the pause menu
 * and the tutorial stages. The last two tests build RaceScene objects apart from the running
 * screen. They place karts by hand in fixed-point coordinates with 8 fraction bits and call the
 * private updateKart or update directly. This checks lap counting, walls and hazards on tracks 0
 * and 2, and kart-to-kart crashes, without waiting for a whole race.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The race: quick race, single race, the pause menu, the tutorial, and the rules of the track they rest on. */
public class RaceTest {
    GameRunner game;

    /**
     * Bound to the runner made in the same set-up, it reads the race scene of that game.
     */
    RaceDriver driver;

    @Before
    public void toMainMenu() throws Exception {
        game = GameRunner.atMainMenu();
        driver = new RaceDriver(game);
    }

    @Test
    public void quickRaceFalseStartThenAgainOrBack() throws Exception {
        game.choose(0);
        game.waitFor(31, 3000);
        // Seven right presses from entry 0 reach entry 7, which is locked; soft left on it leaves
        // the state at 31.
        game.press(GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.RIGHT, GameRunner.RIGHT);
        assertEquals(7, game.field("selectedIndex"));
        assertEquals(true, game.field("locked"));
        game.press(GameRunner.SOFT_LEFT);
        assertEquals(31, game.game().state);
        // Seven left presses return to entry 0, which is unlocked, so soft left starts the race.
        game.press(GameRunner.LEFT, GameRunner.LEFT, GameRunner.LEFT, GameRunner.LEFT, GameRunner.LEFT, GameRunner.LEFT, GameRunner.LEFT);
        assertEquals(false, game.field("locked"));
        game.press(GameRunner.SOFT_LEFT);
        game.waitFor(11, 5000);
        // A false start leads to state 30; fire there restarts, and after a second false start
        // down and fire leave for the main menu.
        driver.falseStart();
        game.waitFor(30, 5000);
        assertEquals(true, game.field("falseStarted"));
        game.press(GameRunner.FIRE);
        game.waitFor(11, 5000);
        driver.falseStart();
        game.waitFor(30, 5000);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        game.waitFor(8, 5000);
        game.stop();
    }

    @Test
    public void singleRaceFromLineUpToResultTable() throws Exception {
        // The table's rows are as high as its longest entry, also where a shorter one follows it.
        String three = "LANE A LANE B LANE C LANE D LANE E LANE F LANE G", two = "LANE A LANE B LANE C LANE D";
        // At width 120 the first text wraps to three lines and the second to two, giving the table
        // below one tall and one short entry.
        assertEquals(3, ((String[]) game.call("wrapText", three, 120, 16, -1)).length);
        assertEquals(2, ((String[]) game.call("wrapText", two, 120, 16, -1)).length);
        javax.microedition.lcdui.Image table = javax.microedition.lcdui.Image.createImage(240, 320);
        // The image is filled with the graphics' default black, so only white pixels drawn by
        // paintTable count below.
        table.getGraphics().fillRect(0, 0, 240, 320);
        game.call("paintTable", table.getGraphics(), new String[][] {{three, two}}, 0, 0, 240, 300, false, false, 0);
        int[] rgb = new int[240 * 320];
        table.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int gridLine = 0;
        // For each column, run counts consecutive white pixels downwards and gridLine keeps the
        // longest run over all columns, updated after each pixel.
        for (int x = 0; x < 240; x++)
            for (int y = 0, run = 0; y < 320; y++, gridLine = Math.max(gridLine, run))
                run = (rgb[y * 240 + x] & 0xFFFFFF) == 0xFFFFFF ? run + 1 : 0;
        // The longest white line spans both rows, each sized for three lines, plus one pixel: for
        // a lineGap of 10 that is 2 * (3 * 10 + 4) + 1 = 69. A shorter second row would shorten
        // it.
        assertEquals(2 * (3 * (Byte) game.field("lineGap") + 4) + 1, gridLine);
        // Slow rivals: a rival crossing the line just ahead of the player ends the race as a loss.
        java.util.Arrays.fill((int[]) game.field("athleteRatings"), 0);
        // Single race opens state 33; soft left shows the line-up in state 37, whose resultTable
        // row 2 holds one name per lane.
        game.choose(1);
        game.waitFor(33, 3000);
        game.press(GameRunner.SOFT_LEFT);
        game.waitFor(37, 5000);
        String[][] lineUp = (String[][]) game.field("resultTable");
        int lane = (Integer) game.field("playerLane");
        assertEquals("PLAYER", lineUp[2][lane]);
        java.util.Set<String> names = new java.util.HashSet<String>(java.util.Arrays.asList(lineUp[2]));
        // Four lanes carry four different names, the player's among them.
        assertEquals(4, names.size());
        game.press(GameRunner.FIRE);
        game.waitFor(11, 5000);
        // The scene's human racer matches the player's lane, so the driver steers the right kart.
        assertEquals(lane, driver.value("humanRacer"));
        driver.start();
        driver.drive();
        game.waitFor(16, 5000);
        // Four is the lap count the lap test below reaches when the player wins.
        assertEquals(4, driver.array("lapCount")[lane]);
        int[] rank = driver.array("racerRank"), order = (int[]) game.field("finishOrder");
        String[][] result = (String[][]) game.field("resultTable");
        // finishOrder maps a place to a racer and racerRank maps back, so each pair must agree;
        // result row 1 lists names in finishing order, row 2 the points, 3 for first down to 0 for
        // fourth.
        for (int place = 0; place < 4; place++) {
            assertEquals(place, rank[order[place]]);
            assertEquals(lineUp[2][order[place]], result[1][place]);
            assertEquals("" + (3 - place), result[2][place]);
        }
        assertEquals(rank[lane], game.field("highlightRow"));
        assertTrue((Integer) game.field("raceSeconds") > 20);
        game.press(GameRunner.FIRE);
        game.waitFor(8, 3000);
        game.stop();
    }

    @Test
    public void pauseMenuResumesRestartsSwitchesMusicAndLeaves() throws Exception {
        game.choose(0);
        game.waitFor(31, 3000);
        game.press(GameRunner.SOFT_LEFT);
        game.waitFor(11, 5000);
        // The kart's grid position before the start, compared again after the restart.
        int gridX = driver.array("racerFixedX")[0];
        driver.start();
        Thread.sleep(1000);
        // Soft right pauses at once, without waiting, into state 19.
        game.press(GameRunner.SOFT_RIGHT);
        assertEquals(19, game.game().state);
        int[] x = driver.array("racerFixedX");
        int frozen = x[0];
        // While paused the position must not change over 500 ms; once fire resumes it must.
        Thread.sleep(500);
        assertEquals(frozen, x[0]);
        game.press(GameRunner.FIRE);
        game.waitFor(11, 3000);
        Thread.sleep(500);
        assertTrue(x[0] != frozen);
        game.press(GameRunner.SOFT_RIGHT);
        // Cloned before the toggle, so the comparison below sees the old third label.
        String[] items = ((String[]) game.field("menuItems")).clone();
        Object music = game.field("soundOn");
        // Entry 2 flips sound and stays in the pause menu with a changed label.
        game.choose(2);
        assertEquals(!(Boolean) music, game.field("soundOn"));
        assertEquals(19, game.game().state);
        assertFalse(items[2].equals(((String[]) game.field("menuItems"))[2]));
        // Entry 1 restarts: back in state 11 with racer 0 on its grid x again.
        game.choose(1);
        game.waitFor(11, 3000);
        assertTrue(driver.value("countdown") < 0);
        assertEquals(gridX, driver.array("racerFixedX")[0]);
        game.press(GameRunner.SOFT_RIGHT);
        game.choose(items.length - 1);
        game.waitFor(8, 5000);
        game.stop();
    }

    @Test
    public void tutorialStagesPassFailAndAreRecorded() throws Exception {
        // Entry 3 opens a tutorial stage in state 36; fire starts it.
        game.choose(3);
        game.waitFor(36, 3000);
        game.press(GameRunner.FIRE);
        game.waitFor(11, 3000);
        // A false start fails the stage into state 17; fire leads to state 30 and fire again
        // retries.
        driver.falseStart();
        game.waitFor(17, 3000);
        game.press(GameRunner.FIRE);
        game.waitFor(30, 3000);
        game.press(GameRunner.FIRE);
        game.waitFor(36, 3000);
        // Stages are game modes 6 to 8; finishing each raises gameMode by one, and only the first
        // two lead back to a stage screen.
        for (int stage = 6; stage <= 8; stage++) {
            assertEquals(stage, game.field("gameMode"));
            game.press(GameRunner.FIRE);
            game.waitFor(11, 3000);
            driver.start();
            driver.drive();
            game.waitFor(16, 5000);
            assertEquals(stage + 1, game.field("gameMode"));
            if (stage < 8) {
                game.press(GameRunner.FIRE);
                game.waitFor(36, 3000);
            }
        }
        assertEquals(4, driver.array("lapCount")[0]);
        // Value 57 records the tutorial only once fire leaves the last result for the main menu,
        // not when the stage ends.
        assertEquals(0, game.game().readValue(57));
        game.press(GameRunner.FIRE);
        game.waitFor(8, 3000);
        assertEquals(1, game.game().readValue(57));
        game.stop();
    }

    /** Puts the player's kart at a point of the map and lets the race move it one step. */
    void place(RaceScene board, int x, int y) throws Exception {
        ((int[]) GameRunner.get(board, RaceScene.class, "racerFixedX"))[0] = x << 8;
        ((int[]) GameRunner.get(board, RaceScene.class, "racerFixedY"))[0] = y << 8;
        ((int[]) GameRunner.get(board, RaceScene.class, "speedLevel"))[0] = 1;
        // The private updateKart runs once for racer 0 at the position just set, so a test sees
        // what one step there does.
        java.lang.reflect.Method update = RaceScene.class.getDeclaredMethod("updateKart", int.class);
        update.setAccessible(true);
        update.invoke(board, 0);
    }

    /** Drives the player's kart through the middles of the given segments of the centre line. */
    void visit(RaceScene board, int... segments) throws Exception {
        int[] pointX = (int[]) GameRunner.get(board, RaceScene.class, "segmentX"), pointY = (int[]) GameRunner.get(board, RaceScene.class, "segmentY");
        // Segment s runs from point s to point s + 1, so its middle is their average, rounded
        // down: points at 0 and 101 give 50.
        for (int s : segments)
            place(board, (pointX[s] + pointX[s + 1]) / 2, (pointY[s] + pointY[s + 1]) / 2);
    }

    RaceScene race(int track) {
        // A scene set up on the game for the given track, separate from the running screen.
        RaceScene board = new RaceScene(game.game());
        board.setup(0, track, 0, new int[3], new int[3], new int[] {0, 1, 2, 3}, new int[4], false, new boolean[] {true, true, true, true});
        return board;
    }

    @Test
    public void centreLineLapsWallsAndHazardsOnBothTracks() throws Exception {
        for (int track : new int[] {0, 2}) {
            RaceScene board = race(track);
            // Both tracks have five segments with the same type sequence.
            assertEquals(5, GameRunner.get(board, RaceScene.class, "segmentCount"));
            int[] types = (int[]) GameRunner.get(board, RaceScene.class, "segmentType");
            assertArrayEquals(new int[] {58, 56, 54, 60, 58}, java.util.Arrays.copyOf(types, 5));
            int[] laps = (int[]) GameRunner.get(board, RaceScene.class, "lapCount");
            // Laps start at 1: going 0, 4, 0 crosses the line backwards and skipping segment 3
            // misses part of the round, so neither counts; one full round makes 2, and three more
            // stop at 4 with the player winning.
            visit(board, 0, 4, 0);
            assertEquals("backwards over the line", 1, laps[0]);
            visit(board, 1, 2, 4, 0);
            assertEquals("a segment left out", 1, laps[0]);
            visit(board, 1, 2, 3, 4, 0);
            assertEquals(2, laps[0]);
            visit(board, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0);
            assertEquals(4, laps[0]);
            assertEquals(true, GameRunner.get(board, RaceScene.class, "playerWon"));

            board = race(track);
            // Each placement gets a fresh scene; a wall sets crashStage to 0 without ending the
            // race, a hazard ends it as a loss.
            place(board, 4, 300);
            assertEquals("a wall", 0, ((int[]) GameRunner.get(board, RaceScene.class, "crashStage"))[0]);
            assertEquals(false, GameRunner.get(board, RaceScene.class, "raceFinished"));
            board = race(track);
            place(board, 404, 412);
            assertEquals("a hazard", true, GameRunner.get(board, RaceScene.class, "offTrack"));
            assertEquals(true, GameRunner.get(board, RaceScene.class, "raceFinished"));
            assertEquals(false, GameRunner.get(board, RaceScene.class, "playerWon"));
        }
        game.stop();
    }

    @Test
    public void kartsTouchingCrashOnlyWhenTheirHeadingsAreFarApartTheShortWayRound() throws Exception {
        // Headings run 0 to 1023 around the circle: 1000 and 10 lie 990 apart directly but 34 the
        // short way, so no crash, while 1000 and 700 lie 300 apart and crash.
        for (int[] headings : new int[][] {{1000, 10}, {1000, 700}}) {
            RaceScene board = new RaceScene(game.game());
            board.setup(2, 0, 0, new int[3], new int[3], new int[] {0, 1, 2, 3}, new int[4], false, new boolean[] {true, true, false, false});
            java.lang.reflect.Field countdown = RaceScene.class.getDeclaredField("countdown"), speed = RaceScene.class.getDeclaredField("speed");
            countdown.setAccessible(true);
            speed.setAccessible(true);
            countdown.setInt(board, 31);
            speed.setInt(board, 100);
            int[] x = (int[]) GameRunner.get(board, RaceScene.class, "racerFixedX"), y = (int[]) GameRunner.get(board, RaceScene.class, "racerFixedY");
            int[] heading = (int[]) GameRunner.get(board, RaceScene.class, "heading");
            // Racer 1 sits 10 pixels right of racer 0 on the same row, close enough to touch.
            x[1] = x[0] + (10 << 8);
            y[1] = y[0];
            heading[0] = headings[0];
            heading[1] = headings[1];
            board.update();
            int[] crashStage = (int[]) GameRunner.get(board, RaceScene.class, "crashStage");
            // A crashStage of 0 or more marks a crash, for both karts and only in the 700 case.
            assertEquals(headings[1] == 700, crashStage[0] >= 0);
            assertEquals(headings[1] == 700, crashStage[1] >= 0);
        }
        game.stop();
    }
}
