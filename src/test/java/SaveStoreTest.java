/*
 * Boots a fresh installation, adds a high score and stores a value, then boots again to read both
 * back from the save store.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The save store and the high-score tables outlive a restart; the tables keep the highest first. */
public class SaveStoreTest {
    @BeforeClass
    public static void freshInstallation() {
        GameRunner.freshInstallation();
    }

    @Test
    public void valuesAndHighScoresSurviveRestart() throws Exception {
        GameRunner game = GameRunner.boot();
        FontRenderer state = game.game();
        assertEquals(10000, state.getEntryScore(0, 0));
        // addEntry returns the new rank: 9500 lands at 1 under the default 10000, while a score of
        // 1 makes no entry and gives -1.
        assertEquals(1, state.addEntry(9500, "ANNA", 0));
        assertEquals(-1, state.addEntry(1, "LOW", 0));
        state.storeValue(244, 12345);
        state.saveValues();
        game.stop();

        game = GameRunner.boot();
        assertEquals(12345, game.game().readValue(244));
        assertEquals("ANNA", game.game().getEntryName(1, 0));
        assertEquals(9500, game.game().getEntryScore(1, 0));
        // The default that held rank 1 moved down to rank 2.
        assertEquals("ANNE ", game.game().getEntryName(2, 0));
        game.stop();
    }
}
