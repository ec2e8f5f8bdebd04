import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The race as far as it is done: the venue picker, the start, a false start, the again dialog, the pause menu. */
public class RaceTest {
    GameRunner game;

    RaceDriver driver;

    @Before
    public void toMainMenu() throws Exception {
        GameRunner.freshInstallation();
        game = GameRunner.boot();
        game.toMainMenu();
        driver = new RaceDriver(game);
    }

    @Test
    public void quickRaceFalseStartThenAgainOrBack() throws Exception {
        game.choose(0);
        game.waitFor(31, 3000);
        for (int venue = 0; venue < 7; venue++)
            game.press(GameRunner.RIGHT);
        assertEquals(7, game.field("selectedIndex"));
        assertEquals(true, game.field("columnVisible"));
        game.press(GameRunner.SOFT_LEFT);
        assertEquals(31, game.game().state);
        game.press(GameRunner.LEFT);
        game.press(GameRunner.LEFT);
        game.press(GameRunner.LEFT);
        game.press(GameRunner.LEFT);
        game.press(GameRunner.LEFT);
        game.press(GameRunner.LEFT);
        game.press(GameRunner.LEFT);
        assertEquals(false, game.field("columnVisible"));
        game.press(GameRunner.SOFT_LEFT);
        game.waitFor(11, 5000);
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
    public void pauseMenuResumesAndLeaves() throws Exception {
        game.choose(0);
        game.waitFor(31, 3000);
        game.press(GameRunner.SOFT_LEFT);
        game.waitFor(11, 5000);
        driver.start();
        Thread.sleep(1000);
        game.press(GameRunner.SOFT_RIGHT);
        assertEquals(19, game.game().state);
        int[] x = driver.array("racerFixedX");
        int frozen = x[0];
        Thread.sleep(500);
        assertEquals(frozen, x[0]);
        game.press(GameRunner.FIRE);
        game.waitFor(11, 3000);
        Thread.sleep(500);
        assertTrue(x[0] != frozen);
        game.press(GameRunner.SOFT_RIGHT);
        assertEquals(19, game.game().state);
        game.choose(((String[]) game.field("items2")).length - 1);
        game.waitFor(8, 5000);
        game.stop();
    }

    @Test
    public void centreLineClosesOnBothTracks() throws Exception {
        for (int track : new int[] {0, 2}) {
            RaceScene board = new RaceScene(game.game());
            board.setup(0, track, 0, new int[3], new int[3], new int[] {0, 1, 2, 3}, new int[4], false, new boolean[] {true, true, true, true});
            assertEquals(5, GameRunner.get(board, RaceScene.class, "segmentCount"));
            int[] types = (int[]) GameRunner.get(board, RaceScene.class, "segmentType");
            assertArrayEquals(new int[] {58, 56, 54, 60, 58}, java.util.Arrays.copyOf(types, 5));
        }
        game.stop();
    }
}
