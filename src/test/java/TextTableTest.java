import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text table as the loader reads it: the version replaces <VER>, and \N breaks lines. */
public class TextTableTest {
    @BeforeClass
    public static void freshInstallation() {
        GameRunner.freshInstallation();
    }

    @Test
    public void versionIsExpandedAndLinesBreak() throws Exception {
        GameRunner game = GameRunner.boot();
        // The version is already in place, while the backslash-N pair is left in the string.
        assertEquals("Kart League 1.0.0\\NGet ready!", game.call("getString", 203));
        // The width of 8000 rules out wrapping, so only the backslash-N pair splits the line.
        String[] lines = (String[]) game.call("wrapTextResource", 203, 8000, 8);
        assertArrayEquals(new String[] {"Kart League 1.0.0", "Get ready!"}, lines);
        game.stop();
    }
}
