/*
 * Runs the MIDlet through MidletHarness and checks two paths: the intro loops on its own and gives
 * way to the root menu once SELECT is pressed, and a single race reached through the menus loads
 * its track and moves the player along the road. Each test starts the MIDlet and tearDown stops
 * it, so the memory record stores of one test carry into the next start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Startup with the generated data: the intro plays and reaches the menus, and a single race
 * started through the menus loads its track and runs with every car on the road.
 */
public class StartupTest {
    @After
    public void tearDown() {
        // Does nothing when no MIDlet is running, for example after a test that failed before
        // start.
        MidletHarness.stop();
    }

    /** Cell attribute (bits 0-4 of the map cell) at map px (x, y) of the loaded level. */
    private static int attr(int x, int y) {
        // The map is 16 blocks of 64 px per row. For x=300, y=900 the block is at row 14, column
        // 4, so the index entry is 14*16+4=228.
        int block = RaceGameCanvas.tileIndexBytes[(y >> 6) * 16 + (x >> 6)] & 0xff;
        // Inside the block, 8 rows of 8 cells of 8 px each. For the same point, row (900>>3)&7=0
        // and column (300>>3)&7=5 give cell 5.
        return RaceGameCanvas.tileMap[block * 64 + ((y >> 3) & 7) * 8 + ((x >> 3) & 7)] & 0x1f;
    }

    @Test
    public void introReachesMenus() throws Exception {
        MidletHarness.start("en");
        RaceGameCanvas g = MidletHarness.game();
        assertEquals("intro first", RaceGameCanvas.GS_INTRO, g.gameState);
        int tick = g.frameTick;
        MidletHarness.frames(20);
        assertEquals("intro still playing", RaceGameCanvas.GS_INTRO, g.gameState);
        // The intro advances frames with no key pressed.
        assertTrue("intro loop runs", g.frameTick >= tick + 20);
        assertTrue("intro sprites built", g.spinnerFrames != null && g.spinnerFrames[3] != null);
        assertTrue("menus reached", MidletHarness.waitFor(() -> {
            if (g.gameState == RaceGameCanvas.GS_MENU) {
                return true;
            }
            // Each poll presses SELECT to skip one intro screen, until the menu state shows.
            MidletHarness.press(MidletHarness.SELECT);
            return false;
        }, 30000));
        MidletHarness.frames(2);
        assertEquals("root menu", 0x80000000, g.menuId);
        assertTrue("menu layout loaded", g.menuLayout.length > 0);
        assertTrue("menu scripts loaded", g.menuScripts.length > 0);
        assertTrue("texts loaded", g.texts.length > 0);
        assertTrue("menu items", g.itemCount > 0);
    }

    @Test
    public void raceRunsOnTrack() throws Exception {
        MidletHarness.toMenus("en");
        RaceGameCanvas g = MidletHarness.game();
        // Play -> Single race -> track 0 -> launch
        MidletHarness.press(MidletHarness.SELECT);
        assertTrue("play menu", MidletHarness.waitFor(() -> g.menuId == 0x80000001, 3000));
        MidletHarness.press(MidletHarness.SELECT);
        assertTrue("track select", MidletHarness.waitFor(() -> g.menuId == 0x80000007, 3000));
        MidletHarness.press(MidletHarness.SELECT);
        assertTrue("race intro", MidletHarness.waitFor(() -> g.gameState == RaceGameCanvas.GS_PLAY && RaceGameCanvas.state == 3, 15000));
        assertTrue("race starts", MidletHarness.waitFor(() -> {
            if (RaceGameCanvas.state == 4) {
                return true;
            }
            MidletHarness.press(MidletHarness.SELECT);
            return false;
        }, 10000));
        assertEquals(0, RaceGameCanvas.savedLevel);
        assertTrue("sections loaded", RaceGameCanvas.pathPointCount > 2);
        // pathPoints holds 4 shorts per point, so indices 0 and 1 are point 0's x and y. Attribute
        // 3 marks the start/finish line.
        assertEquals("point 0 on the line", 3, attr(RaceGameCanvas.pathPoints[0], RaceGameCanvas.pathPoints[1]));
        assertEquals(6, Car.activeCount);
        for (int i = 0; i < 6; i++) {
            // Only bit 0 is checked, so line cells (3) count as road too.
            assertEquals("car " + i + " on the road", 1, attr(RaceGameCanvas.cars[i].worldX >> 16, RaceGameCanvas.cars[i].worldY >> 16) & 1);
        }
        // worldY is shifted right by 16 to get map px.
        int y0 = RaceGameCanvas.cars[0].worldY >> 16;
        MidletHarness.frames(32);
        MidletHarness.hold(MidletHarness.UP);
        MidletHarness.frames(30);
        MidletHarness.release(MidletHarness.UP);
        Car p = RaceGameCanvas.cars[0];
        assertEquals("still racing", 4, RaceGameCanvas.state);
        assertTrue("player drove up the straight", (p.worldY >> 16) < y0 - 40);
        assertEquals("player on the road", 1, attr(p.worldX >> 16, p.worldY >> 16) & 1);
    }
}
