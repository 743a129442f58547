import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Races through the running MIDlet: menus to reach a race, the real keys to drive (an autopilot
 * reads car 0's position and the track path and holds UP/LEFT/RIGHT), and the canvas's own
 * results, records and standings. Races run in real time, so they keep to the default 3 laps.
 */
public class RaceTest {
    /** Rows of the play menu. */
    static final int SINGLE = 0, TRIAL = 1, CHAMPIONSHIP = 2;

    static Autopilot pilot;

    @After
    public void tearDown() {
        if (pilot != null) {
            pilot.finish();
            pilot = null;
        }
        MidletHarness.stop();
    }

    static RaceGameCanvas g() {
        return MidletHarness.game();
    }

    static Car car(int i) {
        return RaceGameCanvas.cars[i];
    }

    /** Menus: Play, the mode row, track 1 (first page) for single race and time trial, then the intro. */
    static void startRace(int row) throws Exception {
        MidletHarness.toMenus("en");
        MidletHarness.press(MidletHarness.SELECT);
        for (int i = 0; i < row; i++) {
            MidletHarness.press(MidletHarness.DOWN);
        }
        MidletHarness.press(MidletHarness.SELECT);
        if (row != CHAMPIONSHIP) {
            MidletHarness.press(MidletHarness.SELECT);
        }
        confirmIntro();
    }

    /** Waits for the race intro (state 3) and confirms it until the race runs (state 4). */
    static void confirmIntro() {
        assertTrue("race intro", MidletHarness.waitFor(() -> RaceGameCanvas.state == 3, 20000));
        assertTrue("race starts", MidletHarness.waitFor(() -> {
            if (RaceGameCanvas.state == 4) {
                return true;
            }
            MidletHarness.press(MidletHarness.SELECT);
            return false;
        }, 15000));
    }

    /** Drives until car 0 has finished and the results (or the next intro) show; checks the order on the way. */
    static void driveToFinish(long timeoutMs) {
        pilot = new Autopilot();
        pilot.start();
        long end = System.currentTimeMillis() + timeoutMs;
        while (RaceGameCanvas.state == 4 && System.currentTimeMillis() < end) {
            checkOrder();
            sleep(20);
        }
        pilot.finish();
        pilot = null;
        assertTrue("race did not end in time", RaceGameCanvas.state != 4);
    }

    /** Car.order is a permutation of 0-5 with car 0 among the racing cars, and never puts a car behind one on a lower lap. */
    static void checkOrder() {
        boolean[] seen = new boolean[6];
        int player = -1;
        for (int i = 0; i < 6; i++) {
            int c = Car.order[i];
            assertFalse("order repeats car " + c, seen[c]);
            seen[c] = true;
            if (c == 0) {
                player = i;
            }
        }
        assertTrue("car 0 among the racing cars", player >= 0 && player < Car.activeCount);
        for (int i = 0; i + 1 < Car.activeCount; i++) {
            Car a = car(Car.order[i]);
            Car b = car(Car.order[i + 1]);
            if (a.finished == 0 && b.finished == 0) {
                assertTrue("place " + i + " on a lower lap than the next", a.lap >= b.lap);
            }
        }
    }

    static int place() {
        for (int i = 0; i < 6; i++) {
            if (Car.order[i] == 0) {
                return i + 1;
            }
        }
        return -1;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Track centre line sampled as Car samples it (20 samples per link). */
    static int[][] path() {
        int n = RaceGameCanvas.pathPointCount - 1;
        int[] w = RaceGameCanvas.curveTable;
        short[] a = RaceGameCanvas.pathPoints;
        short[] b = RaceGameCanvas.pathControls;
        int[][] p = new int[n * 20][];
        for (int i = 0; i < n; i++) {
            for (int k = 0; k < 20; k++) {
                int j = 4 * k;
                p[i * 20 + k] = new int[]{
                    (w[j] * a[4 * i] + w[j + 1] * b[4 * i] + w[j + 2] * b[4 * i + 2] + w[j + 3] * a[4 * i + 4]) >> 14,
                    (w[j] * a[4 * i + 1] + w[j + 1] * b[4 * i + 1] + w[j + 2] * b[4 * i + 3] + w[j + 3] * a[4 * i + 5]) >> 14};
            }
        }
        return p;
    }

    static int nearest(int[][] p, int x, int y) {
        int best = 0;
        long bd = Long.MAX_VALUE;
        for (int i = 0; i < p.length; i++) {
            long d = (long) (p[i][0] - x) * (p[i][0] - x) + (long) (p[i][1] - y) * (p[i][1] - y);
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        return best;
    }

    /** Cell attribute (bits 0-4 of the map cell) under map px (x, y). */
    static int attr(int x, int y) {
        int block = RaceGameCanvas.tileIndexBytes[(y >> 6) * 16 + (x >> 6)] & 0xff;
        return RaceGameCanvas.tileMap[block * 64 + ((y >> 3) & 7) * 8 + ((x >> 3) & 7)] & 0x1f;
    }

    /** Direction in the canvas units (320 per turn, 40 down, 120 right) of the vector (vx, vy). */
    static int angle(double vx, double vy) {
        int a = (int) Math.round(40 + Math.atan2(vx, vy) * 160 / Math.PI);
        return (a % 320 + 320) % 320;
    }

    static int turn(int to, int from) {
        int d = ((to - from) % 320 + 320) % 320;
        return d > 160 ? d - 320 : d;
    }

    /**
     * Holds UP and steers car 0 toward the path 40 px ahead (behind when reverse is set) with
     * LEFT (angle up) and RIGHT (angle down), through the canvas's key handlers.
     */
    static final class Autopilot extends Thread {
        volatile boolean running = true;
        volatile boolean reverse;
        volatile boolean throttle = true;
        final int[][] p = path();
        int held;

        Autopilot() {
            setDaemon(true);
        }

        public void run() {
            while (running && g() != null) {
                Car c = car(0);
                int x = c.worldX >> 16;
                int y = c.worldY >> 16;
                int i = nearest(p, x, y);
                int j = i;
                for (int n = 0; n < p.length; n++) {
                    j = (j + (reverse ? p.length - 1 : 1)) % p.length;
                    if (Math.hypot(p[j][0] - x, p[j][1] - y) >= 40) {
                        break;
                    }
                }
                // pass a car just ahead on the other side of the road
                int tx = p[(i + 1) % p.length][0] - p[i][0];
                int ty = p[(i + 1) % p.length][1] - p[i][1];
                double len = Math.max(1, Math.hypot(tx, ty));
                double side = 0;
                for (int k = 1; k < Car.activeCount; k++) {
                    Car o = car(k);
                    int ox = (o.worldX >> 16) - x;
                    int oy = (o.worldY >> 16) - y;
                    double along = (ox * tx + oy * ty) / len;
                    double across = (ty * ox - tx * oy) / len;
                    if (!reverse && along > 0 && along < 50 && Math.abs(across) < 14) {
                        side = across > 0 ? -18 : 18;
                    }
                }
                int d = turn(angle(p[j][0] + side * ty / len - x, p[j][1] - side * tx / len - y), c.targetAngle);
                int want = (throttle ? MidletHarness.UP : 0) * 100 + (d > 3 ? MidletHarness.LEFT : d < -3 ? MidletHarness.RIGHT : 0);
                set(want);
                RaceTest.sleep(10);
            }
            set(0);
        }

        /** want = throttle key * 100 + steering key. */
        void set(int want) {
            if (want == held) {
                return;
            }
            int[] keys = {held / 100, held % 100, want / 100, want % 100};
            if (keys[0] != keys[2] && keys[0] != 0) {
                MidletHarness.release(keys[0]);
            }
            if (keys[1] != keys[3] && keys[1] != 0) {
                MidletHarness.release(keys[1]);
            }
            if (keys[2] != keys[0] && keys[2] != 0) {
                MidletHarness.hold(keys[2]);
            }
            if (keys[3] != keys[1] && keys[3] != 0) {
                MidletHarness.hold(keys[3]);
            }
            held = want;
        }

        void finish() {
            running = false;
            try {
                join(2000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Single race on track 1 at 3 laps: the HUD's lap, place and time move, rivals lap too, the
     * results list six cars in finishing order with their times; the beaten default record is
     * saved on leaving the results and unlocks track 2.
     */
    @Test
    public void singleRaceToFinishSavesRecordAndUnlocksNextTrack() throws Exception {
        startRace(SINGLE);
        assertEquals(1, RaceGameCanvas.gameMode);
        assertEquals(6, Car.activeCount);
        assertEquals(3, RaceGameCanvas.lapCount);
        assertEquals("player starts last", 6, place());
        int record = RaceGameCanvas.bestTimes[0][0];
        pilot = new Autopilot();
        pilot.start();
        boolean[] lapSeen = new boolean[5];
        boolean placeChanged = false;
        int rivalLaps = 0;
        int lastTime = -1;
        boolean timeRuns = false;
        long end = System.currentTimeMillis() + 60000;
        while (RaceGameCanvas.state == 4 && System.currentTimeMillis() < end) {
            checkOrder();
            int lap = car(0).lap;
            lapSeen[Math.min(lap, 4)] = true;
            placeChanged |= place() != 6;
            timeRuns |= lastTime >= 0 && car(0).lapTime > lastTime;
            lastTime = car(0).lapTime;
            for (int i = 1; i < 6; i++) {
                rivalLaps = Math.max(rivalLaps, car(i).lap);
            }
            sleep(20);
        }
        pilot.finish();
        pilot = null;
        assertEquals("results", 9, RaceGameCanvas.state);
        for (int l = 1; l <= 4; l++) {
            assertTrue("lap " + l + " seen", lapSeen[l]);
        }
        assertTrue("place changed", placeChanged);
        assertTrue("lap time runs", timeRuns);
        assertTrue("rivals lap", rivalLaps >= 3);
        // results: six cars by total time, the player's time is its real race time
        int prev = 0;
        for (int i = 0; i < 6; i++) {
            Car c = car(Car.order[i]);
            assertTrue("results in time order", c.totalTime >= prev);
            prev = c.totalTime;
        }
        Car p = car(0);
        assertEquals(4, p.lap);
        assertTrue("player finished", p.finished > 0);
        assertTrue("best lap is one of the laps", p.bestLapTime <= p.lastLapTime && p.bestLapTime > 5000);
        assertTrue("total covers three laps", p.totalTime > 3 * p.bestLapTime && p.totalTime < 3 * p.bestLapTime + 20000);
        assertEquals("player's finish counted once", 0, p.totalTime % 83);
        assertTrue("default record beaten: " + p.totalTime + " vs " + record, p.totalTime < record);
        int total = p.totalTime;
        MidletHarness.frames(5);
        MidletHarness.press(MidletHarness.SELECT);
        assertTrue("unlock panel", MidletHarness.waitFor(() -> RaceGameCanvas.state == 5, 5000));
        assertEquals(1, g().levelUnlocked[1]);
        assertEquals(total, RaceGameCanvas.bestTimes[0][0]);
        // saved in the record store: record 1 of "S", track 1's 3-lap time at byte 10 (little-endian), unlocks at 94
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("S", false);
        byte[] rec = store.getRecord(1);
        store.closeRecordStore();
        assertEquals("record saved", total, rec[10] & 0xff | (rec[11] & 0xff) << 8 | (rec[12] & 0xff) << 16 | rec[13] << 24);
        assertEquals("unlock saved", 1, rec[95]);
    }

    /** Driving onto the grass (attribute bit 0 clear) holds the player below half its top speed. */
    @Test
    public void offRoadSlowsThePlayer() throws Exception {
        startRace(TRIAL);
        pilot = new Autopilot();
        pilot.start();
        assertTrue("full speed on the road", MidletHarness.waitFor(() -> car(0).speed > car(0).maxSpeed * 3 / 4
                && (attr(car(0).worldX >> 16, car(0).worldY >> 16) & 1) == 1, 15000));
        pilot.finish();
        pilot = null;
        MidletHarness.hold(MidletHarness.UP);
        MidletHarness.hold(MidletHarness.LEFT);
        MidletHarness.frames(10);
        MidletHarness.release(MidletHarness.LEFT);
        assertTrue("reaches the grass", MidletHarness.waitFor(() -> attr(car(0).worldX >> 16, car(0).worldY >> 16) == 0, 5000));
        MidletHarness.frames(12);
        assertEquals("still on the grass", 0, attr(car(0).worldX >> 16, car(0).worldY >> 16));
        assertTrue("slowed: " + car(0).speed, car(0).speed <= car(0).maxSpeed / 2);
        MidletHarness.release(MidletHarness.UP);
    }

    /** Time trial: one car, three laps; the results show the best of the laps driven. */
    @Test
    public void timeTrialGivesBestLap() throws Exception {
        MidletHarness.recordStores = null; // no saved data yet: track 1 has its default record
        startRace(TRIAL);
        assertEquals(0, RaceGameCanvas.gameMode);
        assertEquals(1, Car.activeCount);
        int record = RaceGameCanvas.bestTimes[0][0];
        pilot = new Autopilot();
        pilot.start();
        int[] laps = new int[5];
        int lap = car(0).lap;
        long end = System.currentTimeMillis() + 60000;
        while (RaceGameCanvas.state == 4 && System.currentTimeMillis() < end) {
            if (car(0).lap != lap) {
                lap = car(0).lap;
                laps[Math.min(lap, 4)] = car(0).lastLapTime;
            }
            sleep(10);
        }
        pilot.finish();
        pilot = null;
        assertEquals("results", 9, RaceGameCanvas.state);
        int best = Math.min(laps[2], Math.min(laps[3], laps[4]));
        assertTrue("three laps timed", laps[2] > 0 && laps[3] > 0 && laps[4] > 0);
        assertEquals(best, car(0).bestLapTime);
        assertTrue("first lap includes the standing start", laps[2] >= best);
        // the 3-lap record, held back while the results show, is saved when they are left
        int total = car(0).totalTime;
        assertTrue("record beaten: " + total + " vs " + record, total < record);
        MidletHarness.press(MidletHarness.SELECT);
        assertTrue("back to the menus", MidletHarness.waitFor(() -> g().gameState == RaceGameCanvas.GS_MENU, 10000));
        MidletHarness.stop();
        MidletHarness.start("en");
        assertEquals("record kept", total, RaceGameCanvas.bestTimes[0][0]);
    }

    /**
     * Championship: the one-lap qualifying (all cars from one spot) sets the grid of the race that
     * follows; the race gives points by place and the standings are sorted by points.
     */
    @Test
    public void championshipQualifyingSetsGridAndPointsGoToStandings() throws Exception {
        startRace(CHAMPIONSHIP);
        assertEquals(2, RaceGameCanvas.gameMode);
        assertEquals(1, RaceGameCanvas.subMode);
        assertEquals(1, RaceGameCanvas.lapCount);
        driveToFinish(30000);
        assertTrue("race intro after qualifying", MidletHarness.waitFor(() -> RaceGameCanvas.state == 3, 5000));
        assertEquals(0, RaceGameCanvas.subMode);
        byte[] grid = Car.order.clone();
        for (int i = 0; i + 1 < 6; i++) {
            assertTrue("qualifying order by time", car(grid[i]).totalTime <= car(grid[i + 1]).totalTime);
        }
        confirmIntro();
        // car grid[a] stands in slot a: the further back the slot, the further from the line
        int[][] p = path();
        int prev = -1;
        for (int a = 0; a < 6; a++) {
            Car c = car(grid[a]);
            int behind = p.length - nearest(p, c.worldX >> 16, c.worldY >> 16);
            assertTrue("slot " + a + " behind slot " + (a - 1), behind > prev);
            prev = behind;
        }
        driveToFinish(60000);
        assertEquals("results", 9, RaceGameCanvas.state);
        for (int b = 0; b < 6; b++) {
            assertEquals("points for place " + (b + 1), g().placePoints[b], car(Car.order[b]).score);
            assertEquals(car(Car.order[b]).score, g().saveData[107 + Car.order[b]]);
        }
        assertEquals(1, car(Car.order[0]).wins);
        for (int i = 0; i + 1 < 6; i++) {
            assertTrue("standings by points", car(Car.standings[i]).score >= car(Car.standings[i + 1]).score);
        }
        // past the standings the next track's intro follows, and the progress outlives a restart
        assertTrue("next track", MidletHarness.waitFor(() -> {
            MidletHarness.press(MidletHarness.SELECT);
            return RaceGameCanvas.state == 3;
        }, 20000));
        assertEquals(1, RaceGameCanvas.levelIndex);
        MidletHarness.stop();
        MidletHarness.start("en");
        assertEquals("championship progress kept", 1, g().saveData[9]);
    }

    /** Right soft key pauses (Continue / Quit race); hiding the MIDlet pauses too; Quit leaves the race. */
    @Test
    public void pauseBoxFromSoftKeyAndHide() throws Exception {
        startRace(TRIAL);
        MidletHarness.hold(MidletHarness.UP);
        MidletHarness.waitFor(() -> car(0).speed > 2000, 10000);
        MidletHarness.press(MidletHarness.SOFT_RIGHT);
        assertTrue("pause box", RaceGameCanvas.pauseState != 0);
        int x = car(0).worldY;
        int f = RaceGameCanvas.frameCounter;
        MidletHarness.frames(6);
        assertEquals("paused: no race frames", f, RaceGameCanvas.frameCounter);
        assertEquals("paused: car stands", x, car(0).worldY);
        MidletHarness.press(MidletHarness.SELECT);
        MidletHarness.frames(3);
        assertEquals("Continue", 0, RaceGameCanvas.pauseState);
        assertTrue("racing again", car(0).worldY != x);
        g().hideNotify();
        g().showNotify();
        MidletHarness.frames(2);
        assertTrue("pause box after hide", RaceGameCanvas.pauseState != 0);
        MidletHarness.press(MidletHarness.DOWN);
        MidletHarness.press(MidletHarness.SELECT);
        assertTrue("Quit race leaves the race", MidletHarness.waitFor(() -> RaceGameCanvas.state != 4, 5000));
        assertTrue("back to the menus", MidletHarness.waitFor(() -> g().gameState == RaceGameCanvas.GS_MENU, 15000));
    }

    /**
     * Lap counting is forward only: crossing the line, turning back over it and crossing again
     * counts no lap, and the lap time keeps running.
     */
    @Test
    public void backAndForthOverTheLineCountsNoLap() throws Exception {
        startRace(TRIAL);
        pilot = new Autopilot();
        pilot.start();
        assertTrue("run-up ends at the line", MidletHarness.waitFor(() -> car(0).lap == 1, 15000));
        int[][] p = path();
        // 60 px past the line, then back to 60 px before it, then forward over it again
        MidletHarness.waitFor(() -> nearest(p, car(0).worldX >> 16, car(0).worldY >> 16) > 10, 5000);
        pilot.reverse = true;
        assertTrue("back over the line", MidletHarness.waitFor(() -> {
            int i = nearest(p, car(0).worldX >> 16, car(0).worldY >> 16);
            return i > p.length - 10 && i < p.length - 4;
        }, 20000));
        assertEquals("reversing counts no lap", 1, car(0).lap);
        pilot.reverse = false;
        assertTrue("forward over the line again", MidletHarness.waitFor(() -> {
            int i = nearest(p, car(0).worldX >> 16, car(0).worldY >> 16);
            return i > 10 && i < p.length / 2;
        }, 20000));
        assertEquals("recrossing counts no lap", 1, car(0).lap);
        assertTrue("lap time still runs", car(0).lapTime > 5000);
        assertEquals("no lap time yet", 0, car(0).lastLapTime);
        assertTrue("a full lap counts", MidletHarness.waitFor(() -> car(0).lap == 2, 20000));
        assertTrue(car(0).lastLapTime > 5000);
    }
}
