/*
 * Drives the menus around the game through a GameRunner, pressing keys and reading the game's
 * fields, its screen pixels and its saved values. freshInstallation builds a new runner before
 * every test. Most steps press a key or choose an entry and then wait for a numbered state, so
 * each assertion runs after the screen has changed. Two tests stop the game and boot it again to
 * check what a restart keeps. The quit test watches the emulator log for the MIDlet ending.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/** Jobs of the menus around the game: options, help, about, high scores, achievements, trophies, quit. */
public class MenusTest {
    /**
     * Positions in the main menu that choose selects; StartTest counts eleven entries there, so
     * QUIT is the last.
     */
    static final int OPTIONS = 7, HELP = 8, ABOUT = 9, HIGH_SCORES = 6, ACHIEVEMENTS = 5, TROPHIES = 4, QUIT = 10;

    GameRunner game;

    @Before
    public void freshInstallation() throws Exception {
        game = GameRunner.atMainMenu();
    }

    String[] items() {
        // Read afresh on every call, so each assertion sees the labels of the menu showing at that
        // moment.
        return (String[]) game.field("menuItems");
    }

    @Test
    public void optionsSwitchSoundAndLanguageAndResetLastAfterRestart() throws Exception {
        game.choose(OPTIONS);
        game.waitFor(9, 3000);
        assertEquals("SOUND ON", items()[0]);
        // Fire on the first entry flips sound: both its label and the soundOn flag change.
        game.press(GameRunner.FIRE);
        assertEquals("SOUND OFF", items()[0]);
        assertEquals(false, game.field("soundOn"));
        // Down and fire open the language menu in state 2, the screen a second start skips; down
        // and fire there pick the second language and return to options.
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        game.waitFor(2, 3000);
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        game.waitFor(9, 3000);
        // All three labels now come from the German text, including the third entry used below for
        // the reset.
        assertEquals(Arrays.asList("TON AUS", "DEUTSCH", "FORTSCHRITT L\u00d6SCHEN"), Arrays.asList(items()));
        // String 200 stays in English and keeps its \N marker as raw text, so getString itself
        // does not split lines.
        assertEquals("A kart racing game for your phone.\\NGood luck on the track!", game.call("getString", 200));

        // Seeds saved values and cash with nonzero amounts so the reset below can be seen clearing
        // each one.
        game.game().storeValue(244, 5000);
        game.game().storeValue(169, 1);
        game.game().storeValue(265, 255);
        game.game().storeValue(269, 70000);
        game.set("cash", 5000);
        // The third entry opens a confirmation in state 30; up then fire confirms, as the zeroed
        // values after it show.
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        game.waitFor(30, 3000);
        game.press(GameRunner.UP, GameRunner.FIRE);
        game.waitFor(9, 3000);
        assertEquals(0, game.field("cash"));
        assertEquals(0, game.game().readValue(244));
        assertEquals(0, game.game().readValue(169));
        assertEquals("achievements", 0, game.game().readValue(265));
        assertEquals("career money", 0, game.game().readValue(269));
        game.stop();

        // A fresh boot comes up in German with value 244 still zero, so both the language and the
        // reset were saved.
        game = GameRunner.boot();
        game.waitFor(6, 1000);
        assertEquals("M\u00f6chtest du Ton?", game.call("getString", 0));
        assertEquals(0, game.game().readValue(244));
        game.stop();
    }

    @Test
    public void languageKeepsTheOptionsCursorAndBackingOutAfterARestartKeepsTheLanguage() throws Exception {
        game.choose(OPTIONS);
        game.waitFor(9, 3000);
        game.press(GameRunner.DOWN, GameRunner.FIRE);
        game.waitFor(2, 3000);
        game.press(GameRunner.DOWN, GameRunner.FIRE);
        game.waitFor(9, 3000);
        // Back in options, the cursor stays on the language entry instead of returning to the top.
        assertEquals("on the language entry", 1, game.field("selectedIndex"));
        game.stop();

        game = GameRunner.boot();
        game.toMainMenu();
        game.choose(OPTIONS);
        game.waitFor(9, 3000);
        game.press(GameRunner.DOWN, GameRunner.FIRE);
        game.waitFor(2, 3000);
        // Soft right leaves the language menu without choosing; German stays set and the cursor is
        // again on index 1.
        game.press(GameRunner.SOFT_RIGHT);
        game.waitFor(9, 3000);
        assertEquals("DEUTSCH", items()[1]);
        assertEquals(1, game.field("selectedIndex"));
        game.stop();
    }

    @Test
    public void helpPagesScrollAndGoBack() throws Exception {
        game.choose(HELP);
        game.waitFor(15, 3000);
        // Help lists three topics; topic n opens state 40 + n, so topic 2 waits for state 42.
        assertEquals(3, items().length);
        for (int topic = 0; topic < 3; topic++) {
            game.choose(topic);
            game.waitFor(40 + topic, 3000);
            Object scroller = game.field("animator");
            assertEquals(0, GameRunner.get(scroller, TextScroller.class, "firstLine"));
            game.hold(GameRunner.DOWN, 1500);
            assertTrue((Integer) GameRunner.get(scroller, TextScroller.class, "firstLine") > 0);
            game.hold(GameRunner.UP, 3000);
            assertEquals(0, GameRunner.get(scroller, TextScroller.class, "firstLine"));
            game.press(GameRunner.SOFT_RIGHT);
            game.waitFor(15, 3000);
        }
        game.press(GameRunner.SOFT_RIGHT);
        game.waitFor(8, 3000);
        game.stop();
    }

    @Test
    public void aboutShowsNameVersionAndText() throws Exception {
        game.choose(ABOUT);
        game.waitFor(13, 3000);
        // The scroller's lines start with the name and the version, and the text's closing
        // sentence is a line of its own.
        String[] lines = (String[]) GameRunner.get(game.field("animator"), TextScroller.class, "lines");
        assertEquals("KART LEAGUE", lines[0]);
        assertEquals("VERSION 1.0.0", lines[1]);
        assertTrue(Arrays.asList(lines).contains("Good luck on the track!"));
        game.press(GameRunner.SOFT_RIGHT);
        game.waitFor(8, 3000);
        game.stop();
    }

    /** Distinct frames drawn over a second and a half. */
    int frames() throws Exception {
        Set<Integer> seen = new HashSet<Integer>();
        // Fifteen samples 100 ms apart, each reduced to a hash of its pixels: a still screen gives
        // 1, a blinking one more.
        for (int i = 0; i < 15; i++) {
            seen.add(Arrays.hashCode(game.pixels()));
            Thread.sleep(100);
        }
        return seen.size();
    }

    @Test
    public void highScoresListDefaultsAndANewEntryBlinks() throws Exception {
        game.choose(HIGH_SCORES);
        game.waitFor(21, 3000);
        assertEquals("MIKE ", game.game().getEntryName(0, 0));
        assertEquals(1, frames());
        game.press(GameRunner.SOFT_RIGHT);
        game.waitFor(8, 3000);

        // Rank 0 below shows the entry takes the cash as it stands when soft left is pressed: 9500
        // alone would rank 1 behind the default 10000, as SaveStoreTest shows, while 95000 ranks
        // first.
        game.set("cash", 9500);
        game.set("playerName", "ZED");
        game.call("setState", 54);
        game.waitFor(54, 3000);
        game.set("cash", 95000);
        game.press(GameRunner.SOFT_LEFT);
        game.waitFor(21, 3000);
        assertEquals("ZED", game.game().getEntryName(0, 0));
        assertEquals(0, game.field("newEntryRank"));
        // The new row blinks, so the screen changes between samples.
        assertTrue(frames() > 1);
        game.stop();
    }

    @Test
    public void achievementsTurnEightPages() throws Exception {
        game.choose(ACHIEVEMENTS);
        game.waitFor(60, 3000);
        assertFalse(game.shows(0x20E020));
        for (int page = 1; page < 8; page++) {
            game.press(GameRunner.RIGHT);
            assertEquals(page, game.field("subIndex"));
        }
        // Pages stop at 7: a further right press leaves subIndex there instead of wrapping to 0.
        game.press(GameRunner.RIGHT);
        assertEquals(7, game.field("subIndex"));
        game.press(GameRunner.LEFT);
        assertEquals(6, game.field("subIndex"));
        ((boolean[]) game.field("achievements"))[6] = true;
        // The flag was set straight in the game's array while page 6 shows; the pause leaves time
        // for a repaint before the colour check.
        Thread.sleep(200);
        assertTrue(game.shows(0x20E020));
        game.press(GameRunner.SOFT_RIGHT);
        game.waitFor(8, 3000);
        game.stop();
    }

    @Test
    public void trophyIsLitOnceTheCupIsWon() throws Exception {
        game.choose(TROPHIES);
        game.waitFor(35, 3000);
        assertFalse(game.shows(0xFFD020));
        game.press(GameRunner.SOFT_RIGHT);
        game.waitFor(8, 3000);
        // The value is saved before stop, so the next boot reads it and lights the cup.
        game.game().storeValue(20, 2);
        game.game().saveValues();
        game.stop();

        game = GameRunner.boot();
        game.toMainMenu();
        game.choose(TROPHIES);
        game.waitFor(35, 3000);
        assertTrue(game.shows(0xFFD020));
        game.stop();
    }

    @Test
    public void quitAsksFirstAndEndsTheMidlet() throws Exception {
        game.choose(QUIT);
        game.waitFor(30, 3000);
        // Down and fire decline and return to the main menu; fire alone on the first entry,
        // further down, confirms.
        game.press(GameRunner.DOWN);
        game.press(GameRunner.FIRE);
        game.waitFor(8, 3000);
        final boolean[] destroyed = new boolean[1];
        // Added only after the declined quit, the appender sets the flag once a notifyDestroyed
        // message is logged; |= keeps it set through later messages.
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                destroyed[0] |= "notifyDestroyed".equals(event.getMessage());
            }
        });
        game.choose(QUIT);
        game.waitFor(30, 3000);
        assertFalse(destroyed[0]);
        game.press(GameRunner.FIRE);
        // Polls up to 100 times 20 ms, two seconds, for the destroy message.
        for (int i = 0; i < 100 && !destroyed[0]; i++)
            Thread.sleep(20);
        assertTrue(destroyed[0]);
    }
}
