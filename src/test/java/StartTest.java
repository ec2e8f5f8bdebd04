/*
 * Walks a first start from the advert screen through the language menu to the main menu, then
 * starts again on the same installation. Each fire press waits for the next state. State 2, the
 * language menu, comes only on the first start.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job: start the game through the advert to the main menu; a second start, paused and resumed on the advert, skips the language menu. */
public class StartTest {
    @BeforeClass
    public static void freshInstallation() {
        GameRunner.freshInstallation();
    }

    @Test
    public void firstAndSecondStart() throws Exception {
        GameRunner game = GameRunner.start();
        assertTrue(game.current() instanceof AdvertTorpedoLi);
        game.press(GameRunner.FIRE);
        game.waitFor(3, 3000);
        assertSame(game.game(), game.current());
        // Fire leads to the language menu in state 2, allowing up to 8 seconds.
        game.press(GameRunner.FIRE);
        game.waitFor(2, 8000);
        game.press(GameRunner.FIRE);
        game.waitFor(6, 3000);
        game.press(GameRunner.FIRE);
        game.waitFor(5, 3000);
        game.press(GameRunner.FIRE);
        game.waitFor(8, 3000);
        // Eleven entries with the cursor on the first; down twice then up once leave it on entry
        // 1.
        assertEquals(11, ((String[]) game.field("menuItems")).length);
        assertEquals(0, game.field("selectedIndex"));
        game.press(GameRunner.DOWN);
        game.press(GameRunner.DOWN);
        assertEquals(2, game.field("selectedIndex"));
        game.press(GameRunner.UP);
        assertEquals(1, game.field("selectedIndex"));
        game.stop();

        game = GameRunner.start();
        // Pausing and resuming while the advert shows keeps the advert on screen.
        game.midlet.pauseApp();
        game.midlet.startApp();
        assertTrue(game.current() instanceof AdvertTorpedoLi);
        game.press(GameRunner.FIRE);
        game.waitFor(3, 3000);
        game.press(GameRunner.FIRE);
        // This time fire goes from state 3 straight to state 6.
        game.waitFor(6, 8000);
        game.stop();
    }
}
