import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus, driven through the running MIDlet: language choice, main menu and exit
 * confirmation, play modes, track select, options, help and about. Tests run in name order in one
 * JVM whose memory RMS lasts across restarts, so the first one sees a first start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final int ROOT = 0, PLAY = 1, OPTIONS = 2, HELP = 3, ABOUT = 4, LANGUAGE = 6, TRACKS = 7,
            HELP_CONTROLS = 9, HELP_MODES = 10, EXIT_CONFIRM = 11;
    static final String[] LANGUAGES = {"English", "Espa\u00f1ol", "Deutsch", "Fran\u00e7ais", "Italiano", "Portugu\u00eas"};

    @After
    public void tearDown() {
        MidletHarness.stop();
    }

    static RaceGameCanvas g() {
        return MidletHarness.game();
    }

    static String text(int index) {
        return g().texts[index];
    }

    /** The rows the open menu shows. */
    static String[] rows() {
        String[] r = new String[g().itemCount];
        System.arraycopy(g().itemTexts, 0, r, 0, r.length);
        return r;
    }

    static String[] texts(int... index) {
        String[] r = new String[index.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = text(index[i]);
        }
        return r;
    }

    static void press(int code) {
        MidletHarness.press(code);
    }

    /** Moves the list cursor down to row index and selects it. */
    static void choose(int index) {
        for (int i = 0; i < 20 && g().selectedIndex != index; i++) {
            press(MidletHarness.DOWN);
        }
        assertEquals(index, g().selectedIndex);
        press(MidletHarness.SELECT);
    }

    static void assertMenu(int menu) {
        assertTrue("menu " + menu + " expected, open: " + g().currentMenu,
                MidletHarness.waitFor(() -> g().gameState == RaceGameCanvas.GS_MENU && g().currentMenu == menu, 3000));
    }

    static boolean exited() {
        return MidletHarness.ended(5000);
    }

    /** Waits for the race to load (the LAUNCH menu ran), then backs out of the pre-race screen. */
    static void launchedThenBack(int mode, int sub, int level) {
        assertTrue("no pre-race screen: gameState " + g().gameState + ", state " + RaceGameCanvas.state + ", menu " + g().currentMenu,
                MidletHarness.waitFor(() -> g().gameState == RaceGameCanvas.GS_PLAY && RaceGameCanvas.state == 3, 15000));
        assertEquals(mode, RaceGameCanvas.gameMode);
        assertEquals(sub, RaceGameCanvas.subMode);
        assertEquals(level, RaceGameCanvas.savedLevel);
        assertEquals(level, RaceGameCanvas.levelIndex);
        press(MidletHarness.SOFT_LEFT);
        assertTrue(MidletHarness.waitFor(() -> g().gameState == RaceGameCanvas.GS_MENU, 15000));
        assertMenu(ROOT);
        // the menus take keys once LAUNCH's 3 s idle timer has run out and their first update ran
        assertTrue(MidletHarness.waitFor(() -> g().readyFlag && g().menuStarted, 5000));
        MidletHarness.frames(1);
    }

    static String time(int ms) {
        return ms / 60000 + "'" + (ms % 60000 < 10000 ? "0" : "") + ms % 60000 / 1000 + "''" + ms % 1000 / 100;
    }

    /** First start: an unknown locale shows the language list; its exit paths; Force-Locale; a pick is kept. */
    @Test
    public void a1_firstStartLanguage() throws Exception {
        MidletHarness.toMenus("xx");
        assertMenu(LANGUAGE);
        assertArrayEquals(LANGUAGES, rows());
        assertEquals(0, g().selectedIndex);
        assertEquals("the main menu waits under the list", 1, g().stackDepth);

        // back on the first-run list: "Quit the game?" with Yes highlighted; No returns to the list
        press(MidletHarness.SOFT_LEFT);
        assertMenu(EXIT_CONFIRM);
        assertEquals(text(52), rows()[g().selectedIndex]);
        press(MidletHarness.DOWN);
        assertEquals(text(53), rows()[g().selectedIndex]);
        press(MidletHarness.SELECT);
        assertMenu(LANGUAGE);
        // Yes closes the MIDlet without keeping a language
        press(MidletHarness.SOFT_LEFT);
        assertMenu(EXIT_CONFIRM);
        press(MidletHarness.SELECT);
        assertTrue(exited());

        // next start with Force-Locale de: German menus, no list
        MidletHarness.toMenus("de");
        assertMenu(ROOT);
        assertEquals(2, g().saveData[6]);
        assertEquals("Spielen", rows()[0]);

        // Back to "no language chosen" (saved by the game's own write on the vibration toggle),
        // so the next start shows the list again, now with the cursor on the current language.
        g().saveData[7] = 0;
        choose(1);
        assertMenu(OPTIONS);
        choose(1);
        choose(1);
        MidletHarness.stop();
        MidletHarness.toMenus("xx");
        assertMenu(LANGUAGE);
        assertEquals(2, g().selectedIndex);
        choose(4);
        assertMenu(ROOT);
        assertEquals(0, g().stackDepth);
        assertEquals(4, g().saveData[6]);
        assertEquals(1, g().saveData[7]);
        assertEquals("Gioca", rows()[0]);

        // the choice is kept; Force-Locale no longer applies
        MidletHarness.stop();
        MidletHarness.toMenus("fr");
        assertMenu(ROOT);
        assertEquals("Gioca", rows()[0]);
    }

    /** Main menu: items, wrap-around, cursor kept; back at the root asks, No returns, Yes exits. */
    @Test
    public void b1_mainMenuAndExitConfirmation() throws Exception {
        MidletHarness.toMenus("en");
        assertMenu(ROOT);
        assertArrayEquals(texts(6, 7, 8, 9), rows());
        assertEquals(0, g().stackDepth);
        press(MidletHarness.UP);
        assertEquals("up wraps to the last item", 3, g().selectedIndex);
        press(MidletHarness.DOWN);
        assertEquals(0, g().selectedIndex);
        press(MidletHarness.UP);
        press(MidletHarness.SELECT);
        assertMenu(ABOUT);
        press(MidletHarness.SOFT_LEFT);
        assertMenu(ROOT);
        assertEquals("back restores the cursor", 3, g().selectedIndex);

        press(MidletHarness.SOFT_LEFT);
        assertMenu(EXIT_CONFIRM);
        assertArrayEquals(texts(48, 52, 53), rows());
        assertEquals(1, g().selectedIndex);
        press(MidletHarness.SOFT_LEFT);
        assertMenu(EXIT_CONFIRM);
        choose(2);
        assertMenu(ROOT);
        assertEquals(3, g().selectedIndex);
        assertEquals(0, g().stackDepth);

        press(MidletHarness.SOFT_LEFT);
        assertMenu(EXIT_CONFIRM);
        press(MidletHarness.SELECT);
        assertTrue("Yes ends the MIDlet", exited());
    }

    /** Play: the modes, "Continue championship" only while byte 9 names a track; each launches its mode. */
    @Test
    public void c1_playModes() throws Exception {
        MidletHarness.toMenus("en");
        assertEquals(0, g().saveData[9]);
        choose(0);
        assertMenu(PLAY);
        assertArrayEquals(texts(39, 41, 42), rows());
        press(MidletHarness.SOFT_LEFT);
        assertMenu(ROOT);

        // a championship whose next track is 3 (as the standings screen leaves it), saved by the
        // game's own write (two vibration toggles): Continue shows after a restart and resumes there
        g().saveData[9] = 3;
        choose(1);
        choose(1);
        choose(1);
        MidletHarness.stop();
        MidletHarness.toMenus("en");
        choose(0);
        assertMenu(PLAY);
        assertArrayEquals(texts(39, 41, 42, 43), rows());
        choose(3);
        launchedThenBack(2, 1, 3);

        // new championship: from track 0 with the qualifying run, byte 9 saved as 0
        choose(0);
        choose(2);
        launchedThenBack(2, 1, 0);
        MidletHarness.stop();
        MidletHarness.toMenus("en");
        assertEquals(0, g().saveData[9]);
        choose(0);
        assertArrayEquals("no Continue after a new championship", texts(39, 41, 42), rows());

        // time trial goes through the track select
        choose(1);
        assertMenu(TRACKS);
        press(MidletHarness.SELECT);
        launchedThenBack(0, 0, 0);
    }

    /** Track select: picture, name, best time of the lap setting, locked pages, hidden bonus track, launch. */
    @Test
    public void d1_trackSelect() throws Exception {
        MidletHarness.toMenus("en");
        choose(0);
        choose(0);
        assertMenu(TRACKS);
        int row = (g().saveData[8] >> 1) - 1;
        assertEquals(0, g().sliderValue);
        assertArrayEquals(new String[]{text(18), text(68), time(RaceGameCanvas.bestTimes[row][0])}, rows());
        assertTrue(g().hintImage != null);
        assertTrue("an open track can be selected", (g().menuFlags & 0x4000) != 0);

        press(MidletHarness.RIGHT);
        assertEquals(1, g().sliderValue);
        assertArrayEquals(new String[]{text(18), text(69), text(13)}, rows());
        assertFalse("a locked track cannot be selected", (g().menuFlags & 0x4000) != 0);
        press(MidletHarness.SELECT);
        MidletHarness.frames(3);
        assertMenu(TRACKS);
        for (int i = 0; i < 7; i++) {
            press(MidletHarness.RIGHT);
        }
        assertEquals("the bonus page stays hidden while locked", 5, g().sliderValue);

        // the time follows the lap setting
        press(MidletHarness.SOFT_LEFT);
        press(MidletHarness.SOFT_LEFT);
        assertMenu(ROOT);
        choose(1);
        int laps = g().saveData[8];
        choose(2);
        int next = laps == 3 ? 5 : laps == 5 ? 7 : 3;
        assertEquals(next, g().saveData[8]);
        press(MidletHarness.SOFT_LEFT);
        choose(0);
        choose(0);
        assertEquals("the pager reopens on the last page", 5, g().sliderValue);
        for (int i = 0; i < 5; i++) {
            press(MidletHarness.LEFT);
        }
        int t = RaceGameCanvas.bestTimes[(next >> 1) - 1][0];
        assertEquals(time(t), rows()[2]);
        assertFalse(time(t).equals(time(RaceGameCanvas.bestTimes[row][0])));

        // an unlocked bonus track adds the 7th page
        g().levelUnlocked[6] = 1;
        press(MidletHarness.SOFT_LEFT);
        choose(0);
        assertEquals(6, g().sliderMax);
        g().levelUnlocked[6] = 0;

        // selecting an open track starts a single race there
        press(MidletHarness.SELECT);
        launchedThenBack(1, 0, 0);
    }

    /** Options: sound, vibration and laps toggle with their value shown and survive a restart. */
    @Test
    public void e1_optionsKeptAcrossRestart() throws Exception {
        MidletHarness.toMenus("en");
        choose(1);
        assertMenu(OPTIONS);
        byte[] s = g().saveData;
        int sound = s[4], vib = s[5], laps = s[8];
        assertArrayEquals(new String[]{text(44) + "  " + text(50 + sound), text(45) + "  " + text(50 + vib),
            text(46) + "  " + laps, text(47)}, rows());

        choose(0);
        assertEquals(1 - sound, g().saveData[4]);
        assertEquals(text(44) + "  " + text(51 - sound), rows()[0]);
        choose(1);
        assertEquals(1 - vib, g().saveData[5]);
        assertEquals(text(45) + "  " + text(51 - vib), rows()[1]);
        int[] cycle = {3, 5, 7, 3, 5, 7};
        int at = laps == 3 ? 0 : laps == 5 ? 1 : 2;
        for (int i = 1; i <= 3; i++) {
            choose(2);
            assertEquals(cycle[at + i], g().saveData[8]);
            assertEquals(text(46) + "  " + cycle[at + i], rows()[2]);
        }
        choose(2);
        int laps2 = g().saveData[8];
        assertEquals(cycle[at + 1], laps2);

        MidletHarness.stop();
        MidletHarness.toMenus("en");
        assertEquals(1 - sound, g().saveData[4]);
        assertEquals(1 - vib, g().saveData[5]);
        assertEquals(laps2, g().saveData[8]);
        choose(1);
        assertArrayEquals(new String[]{text(44) + "  " + text(51 - sound), text(45) + "  " + text(51 - vib),
            text(46) + "  " + laps2, text(47)}, rows());
        // sound back on (the menu music is asked for again), vibration back
        choose(0);
        choose(1);
        assertEquals(sound, g().saveData[4]);
        assertEquals(vib, g().saveData[5]);
    }

    /** Options > Language: the list opens on the current language; a pick reopens Options in it and is kept. */
    @Test
    public void e2_languageFromOptions() throws Exception {
        MidletHarness.toMenus("en");
        choose(1);
        int lang = g().saveData[6];
        choose(3);
        assertMenu(LANGUAGE);
        assertEquals(lang, g().selectedIndex);
        choose(3);
        assertMenu(OPTIONS);
        assertEquals("the cursor stays on Language", 3, g().selectedIndex);
        assertEquals(3, g().saveData[6]);
        assertEquals("Langue", rows()[3]);
        press(MidletHarness.SOFT_LEFT);
        assertMenu(ROOT);
        assertEquals("Jouer", rows()[0]);

        MidletHarness.stop();
        MidletHarness.toMenus("en");
        assertEquals("Jouer", rows()[0]);
        choose(1);
        choose(3);
        press(MidletHarness.UP);
        press(MidletHarness.UP);
        press(MidletHarness.UP);
        press(MidletHarness.SELECT);
        assertMenu(OPTIONS);
        assertEquals(0, g().saveData[6]);
        assertEquals("Language", rows()[3]);
    }

    /** Help: the two pages, the real race controls, scrolling; About: title, version, studio, JAD Support. */
    @Test
    public void f1_helpAndAbout() throws Exception {
        MidletHarness.toMenus("en");
        choose(2);
        assertMenu(HELP);
        assertArrayEquals(texts(54, 55), rows());
        choose(0);
        assertMenu(HELP_CONTROLS);
        String page = String.join(" ", rows());
        assertEquals(text(57).replace('\n', ' '), page);
        assertTrue(page, page.contains("left/right or 4/6") && page.contains("up, 2, 5 or select")
                && page.contains("down or 8") && page.contains("right soft key"));
        press(MidletHarness.SOFT_LEFT);
        assertMenu(HELP);
        choose(1);
        assertMenu(HELP_MODES);
        int visible = 113 / ((g().font.getHeight() + 2) * 248 >> 8);
        assertTrue("the modes page is longer than the screen", g().menuRows > visible);
        for (int i = 0; i < g().menuRows; i++) {
            press(MidletHarness.DOWN);
        }
        assertEquals("scrolls down to its last row", -(g().menuRows - visible), g().scrollOffset);
        press(MidletHarness.UP);
        assertEquals(-(g().menuRows - visible) + 1, g().scrollOffset);
        press(MidletHarness.SOFT_LEFT);
        press(MidletHarness.SOFT_LEFT);
        assertMenu(ROOT);

        choose(3);
        assertMenu(ABOUT);
        String about = String.join("\n", rows());
        String jad = new String(Files.readAllBytes(new File(System.getProperty("racegame.jad", "target/racegame-1.0.0.jad")).toPath()), "UTF-8");
        String support = jad.replaceAll("(?s).*Support: *([^\r\n]*).*", "$1");
        assertFalse(support.isEmpty());
        assertTrue(about, about.startsWith("Race Game\nVersion 1.0.0\n") && about.contains("(c) Example Games TM\n")
                && about.endsWith("Support:\n" + support));
        // A word wider than a row, after words already on the row, gets a row of its own.
        Method wrap = RaceGameCanvas.class.getDeclaredMethod("wrapText", String.class, int.class, int.class);
        wrap.setAccessible(true);
        String address = "help.desk.for.every.player@support.example.com";
        assertArrayEquals(new String[]{"Write to", address, "today"},
                (String[]) wrap.invoke(g(), "Write to " + address + " today", 124, 2));
        press(MidletHarness.SOFT_LEFT);
        assertMenu(ROOT);
        assertEquals(3, g().selectedIndex);
    }
}
