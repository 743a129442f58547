import javax.microedition.lcdui.Graphics;

/**
 * One race car: the player (car 0, driven by the keys) or a rival (cars 1-5, following the
 * track path). Positions are 16.16 fixed point in map pixels, directions run 0-319 per turn
 * (40 down, 120 right, 200 up, 280 left) and speeds are in 1/1024 pixel per 83 ms frame.
 * The statics hold the race order and the track path shared by all cars.
 */
final class Car {
    /** Cars taking part; cars at or above this index are never set up. */
    static byte activeCount = 6;
    /** Car indices by race place (leader first), always a permutation of 0-5. */
    static byte[] order = {0, 1, 2, 3, 4, 5};
    /** Car indices by championship score. */
    static byte[] standings = {0, 1, 2, 3, 4, 5};
    /** Frames left after the player's finish; the canvas counts it down and ends the race at 1. */
    static int countdown;
    /** Written by the canvas at the race start; not needed here. */
    static int startTimer;
    /** Written by the canvas from the lap setting; not needed here. */
    static int trackStride = 8;

    int worldX, worldY;
    /** heading is the camera angle (the canvas eases it toward targetAngle). */
    short heading, targetAngle;
    /** Track section the car is in. */
    short segment;
    short screenX, screenY;
    int speed, maxSpeed = 8192;
    /** Speed level 0-8. */
    byte speedLevel;
    /** Lap being driven: 0 before the first crossing of the line, laps + 1 once finished. */
    byte lap;
    /** Current lap, last lap, best lap and time at the last crossing, in ms. */
    int lapTime, lastLapTime, bestLapTime = RaceGameCanvas.BEST_TIME_UNKNOWN, totalTime;
    /** Finishing place (0 while racing) and frames of lost control after a contact. */
    byte finished, spinTimer;
    short score;
    byte wins;

    private static final int FRAME_MS = 83;
    private static final int SAMPLES = 20;
    private static final int CONTACT = 10;

    /** Unit vectors of the 320 directions in 2.14 fixed point, and atan of i/128 in direction units. */
    private static final short[] DX = new short[320];
    private static final short[] DY = new short[320];
    private static final byte[] ATAN = new byte[129];

    /** Track centre line sampled 20 times per section link, in map pixels. */
    private static short[] pathX = new short[1120];
    private static short[] pathY = new short[1120];
    private static int pathLen;
    private static boolean pathReady;
    private static byte finishedCount;
    private static int lastX0, lastY0;

    private byte id;
    private short dir;
    /** Nearest path sample and progress in samples counted from the line (laps included). */
    private int idx, pos;

    static {
        for (int a = 0; a < 320; a++) {
            double p = (a - 40) * Math.PI / 160;
            DX[a] = (short) Math.floor(Math.sin(p) * 16384 + 0.5);
            DY[a] = (short) Math.floor(Math.cos(p) * 16384 + 0.5);
        }
        int k = 0;
        for (int r = 0; r <= 128; r++) {
            // largest k (0-40) whose tangent is still closer to r/128 than the next one's
            while (k < 40 && Math.abs(Math.tan((k + 1) * Math.PI / 160) * 128 - r) <= Math.abs(Math.tan(k * Math.PI / 160) * 128 - r)) {
                k++;
            }
            ATAN[r] = (byte) k;
        }
    }

    Car() {
        pathReady = false;
    }

    /**
     * Places the car on its grid spot (map pixels) facing along the track. The first call of a
     * race samples the track path.
     */
    void setup(short x, short y, byte id, byte p4, byte gridSlot) {
        if (!pathReady) {
            buildPath(x, y);
        }
        this.id = id;
        worldX = (x & 1023) << 16;
        worldY = (y & 2047) << 16;
        int best = Integer.MAX_VALUE;
        for (int i = 0; i < pathLen; i++) {
            int d = dist2(i, x, y);
            if (d < best) {
                best = d;
                idx = i;
            }
        }
        pos = idx > pathLen / 2 ? idx - pathLen : idx;
        lap = (byte) (pos < 0 ? 0 : 1);
        segment = (short) (idx / SAMPLES);
        dir = angleOf(pathX[(idx + 2) % pathLen] - pathX[idx], pathY[(idx + 2) % pathLen] - pathY[idx]);
        targetAngle = dir;
        heading = dir;
        speed = 0;
        maxSpeed = id == 0 ? 8192 : 7600 - 160 * id;
        lapTime = 0;
        lastLapTime = 0;
        totalTime = 0;
        bestLapTime = RaceGameCanvas.BEST_TIME_UNKNOWN;
        finished = 0;
        spinTimer = 0;
        speedLevel = 0;
        if (id == 0) {
            lastX0 = x;
            lastY0 = y;
            RaceGameCanvas.splitPhase = 0;
        }
    }

    /**
     * Samples the level's sections: link i runs from point i to point i+1 as a cubic Bezier curve
     * with the control points of pathControls. Without usable data the path is the car's spot.
     */
    private static void buildPath(int x, int y) {
        short[] a = RaceGameCanvas.pathPoints;
        short[] b = RaceGameCanvas.pathControls;
        int[] w = RaceGameCanvas.curveTable;
        int links = RaceGameCanvas.pathPointCount - 1;
        if (links > 55) {
            links = 55;
        }
        pathLen = 0;
        for (int i = 0; i < links; i++) {
            for (int k = 0; k < 80; k += 4) {
                pathX[pathLen] = (short) (w[k] * a[4 * i] + w[k + 1] * b[4 * i] + w[k + 2] * b[4 * i + 2] + w[k + 3] * a[4 * i + 4] >> 14);
                pathY[pathLen] = (short) (w[k] * a[4 * i + 1] + w[k + 1] * b[4 * i + 1] + w[k + 2] * b[4 * i + 3] + w[k + 3] * a[4 * i + 5] >> 14);
                pathLen++;
            }
        }
        if (pathLen < 2 || w[0] == 0) {
            pathX[0] = (short) x;
            pathY[0] = (short) y;
            pathLen = 1;
        }
        finishedCount = 0;
        pathReady = true;
    }

    /** One 83 ms step: controls, surface, movement, progress, laps and times. */
    void tick() {
        RaceGameCanvas c = RaceGameCanvas.instance;
        int px = worldX >> 16;
        int py = worldY >> 16;
        if (spinTimer > 0) {
            spinTimer--;
            speed -= 256;
        } else if (id == 0 && finished == 0 && c != null) {
            int keys = c.keysHeld;
            if ((keys & 0x31) != 0) {
                speed += 192;
            } else if ((keys & 2) != 0) {
                speed -= 512;
            } else {
                speed -= 96;
            }
            // full lock (8 units per frame) from 1 px per frame on
            int turn = speed >= 1024 ? 8 : speed >> 7;
            if ((keys & 0x44) != 0) {
                dir += turn;
            } else if ((keys & 0x88) != 0) {
                dir -= turn;
            }
        } else {
            drive(px, py);
        }
        // cell attribute bit 0 clear = off the road: the speed falls to half within a second
        if (!onRoad(px, py) && speed > maxSpeed / 2) {
            speed -= (speed - maxSpeed / 2) / 4 + 256;
            if (speed < maxSpeed / 2) {
                speed = maxSpeed / 2;
            }
        }
        if (speed < 0) {
            speed = 0;
        } else if (speed > maxSpeed) {
            speed = maxSpeed;
        }
        dir = (short) ((dir % 320 + 320) % 320);
        worldX = (worldX + (DX[dir] * speed >> 8)) & 0x3ffffff;
        worldY = (worldY + (DY[dir] * speed >> 8)) & 0x7ffffff;
        targetAngle = dir;
        speedLevel = (byte) (speed >> 10 > 8 ? 8 : speed >> 10);
        follow();
        if (finished == 0 && lapTime < 599000) {
            lapTime += FRAME_MS;
        }
        // a lap counts when the progress passes the line forward into a lap not yet started
        int reached = (pos >= 0 ? pos / pathLen : (pos + 1) / pathLen - 1) + 1;
        if (reached > lap && pathLen > 1) {
            cross();
        }
    }

    /** Rival driving: steer at a point 40 px ahead on the path and slow down for bends. */
    private void drive(int px, int py) {
        int t = ahead(idx, px, py);
        int t2 = ahead(t, pathX[t], pathY[t]);
        short a1 = angleOf(pathX[t] - px, pathY[t] - py);
        short a2 = angleOf(pathX[t2] - pathX[t], pathY[t2] - pathY[t]);
        // rivals keep their own line, up to 8 px either side of the centre
        int side = (id * 5 % 3 - 1) * 8;
        int n = (a2 + 80) % 320;
        short want = angleOf(pathX[t] + (DX[n] * side >> 14) - px, pathY[t] + (DY[n] * side >> 14) - py);
        int turn = diff(want, dir);
        dir += turn > 8 ? 8 : turn < -8 ? -8 : turn;
        int bend = diff(a2, a1);
        int target = maxSpeed - 64 * (bend < 0 ? -bend : bend);
        if (target < 3072) {
            target = 3072;
        }
        speed += speed < target ? 160 : -320;
    }

    /** First path sample at least 40 px from (x, y), searching forward from sample i. */
    private static int ahead(int i, int x, int y) {
        for (int n = 0; n < 40 && dist2(i, x, y) < 1600; n++) {
            i = (i + 1) % pathLen;
        }
        return i;
    }

    /** Moves idx to the nearest sample close to the old one and adds the change to pos. */
    private void follow() {
        int x = worldX >> 16;
        int y = worldY >> 16;
        int best = Integer.MAX_VALUE;
        int to = idx;
        for (int k = -6; k <= 12; k++) {
            int i = ((idx + k) % pathLen + pathLen) % pathLen;
            int d = dist2(i, x, y);
            if (d < best) {
                best = d;
                to = i;
            }
        }
        int step = to - idx;
        if (step > pathLen / 2) {
            step -= pathLen;
        } else if (step < -pathLen / 2) {
            step += pathLen;
        }
        pos += step;
        idx = to;
        segment = (short) (idx / SAMPLES);
    }

    /** Line crossing: the run-up or a lap ends; after the last lap the car has finished. */
    private void cross() {
        if (finished != 0) {
            return;
        }
        if (lap > 0) {
            lastLapTime = lapTime;
            if (lapTime < bestLapTime) {
                bestLapTime = lapTime;
            }
            if (id == 0) {
                RaceGameCanvas.splitTimer = 24;
                RaceGameCanvas.splitPhase = 0;
            }
        }
        totalTime += lapTime;
        lapTime = 0;
        lap++;
        if (lap > RaceGameCanvas.lapCount) {
            finished = ++finishedCount;
            if (id == 0 && countdown == 0) {
                countdown = 80;
            }
        }
    }

    /** Whether the map cell under (x, y) has attribute bit 0 (road or line). */
    private static boolean onRoad(int x, int y) {
        int block = RaceGameCanvas.tileIndexBytes[(y >> 6 & 31) * 16 + (x >> 6 & 15)] & 0xff;
        int cell = block * 64 + (y >> 3 & 7) * 8 + (x >> 3 & 7);
        return cell >= RaceGameCanvas.tileMap.length || (RaceGameCanvas.tileMap[cell] & 1) != 0;
    }

    private static int dist2(int i, int x, int y) {
        int dx = pathX[i] - x;
        int dy = pathY[i] - y;
        return dx * dx + dy * dy;
    }

    /** Shortest turn from angle b to angle a, -159..160. */
    private static int diff(int a, int b) {
        int d = ((a - b) % 320 + 320) % 320;
        return d > 160 ? d - 320 : d;
    }

    /** Direction (0-319) of the vector (vx, vy). */
    private static short angleOf(int vx, int vy) {
        int ax = vx < 0 ? -vx : vx;
        int ay = vy < 0 ? -vy : vy;
        if (ax == 0 && ay == 0) {
            return 40;
        }
        // angle from +y toward +x within the quadrant, 0-80
        int t = ay >= ax ? ATAN[ax * 128 / ay] : 80 - ATAN[ay * 128 / ax];
        if (vy < 0) {
            t = 160 - t;
        }
        if (vx < 0) {
            t = 320 - t;
        }
        return (short) ((t + 40) % 320);
    }

    /** Draws the car for its direction at its view position. */
    void drawSprite() {
        RaceGameCanvas c = RaceGameCanvas.instance;
        Graphics g = RaceGameCanvas.mainGraphics;
        if (c == null || g == null || c.carSprites == null || c.frameWidth == null || id >= c.carSprites.length) {
            return;
        }
        int d = (dir + 5) / 10 % 32;
        int frame = ((c.carSprites[id] & ~0xffff) >> 16) + RaceGameCanvas.directionFrames[2 * d];
        if (frame < c.frameWidth.length && screenX > -20 && screenX < 140 && screenY > -20 && screenY < 140) {
            c.drawSpriteAt(g, 4 + screenX, 23 + screenY, frame, RaceGameCanvas.directionFrames[2 * d + 1]);
        }
    }

    void render() {
    }

    static void draw(Graphics g) {
    }

    /**
     * Mode 1: live order (finished cars by place, then by progress). Mode 0: final order by
     * total time. Cars that are not racing follow in index order.
     */
    static void setOrder(byte mode) {
        Car[] cars = RaceGameCanvas.cars;
        int n = activeCount;
        for (int i = 0; i < 6; i++) {
            order[i] = (byte) i;
        }
        for (int i = 1; i < n; i++) {
            byte k = order[i];
            int j = i;
            while (j > 0 && before(cars[k], cars[order[j - 1]], mode)) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = k;
        }
    }

    /** Whether car a is placed before car b (b has the lower index on a tie). */
    private static boolean before(Car a, Car b, byte mode) {
        if (mode == 0 && a.totalTime != b.totalTime) {
            return a.totalTime < b.totalTime;
        }
        if ((a.finished == 0) != (b.finished == 0)) {
            return a.finished != 0;
        }
        if (a.finished != b.finished) {
            return a.finished < b.finished;
        }
        return mode != 0 && a.pos > b.pos;
    }

    /** Championship standings: score, then wins, then place in this race. */
    static void sortStandings() {
        Car[] cars = RaceGameCanvas.cars;
        for (int i = 0; i < 6; i++) {
            standings[i] = order[i];
        }
        for (int i = 1; i < 6; i++) {
            byte k = standings[i];
            int j = i;
            while (j > 0 && (cars[k].score > cars[standings[j - 1]].score
                    || cars[k].score == cars[standings[j - 1]].score && cars[k].wins > cars[standings[j - 1]].wins)) {
                standings[j] = standings[j - 1];
                j--;
            }
            standings[j] = k;
        }
    }

    /**
     * After all cars moved: cars closer than 10 px push apart and the one behind is slowed (not in
     * the one-lap race, where all cars share one grid spot); a jump of the player's position makes
     * the canvas redraw the whole view.
     */
    static void resolveContacts() {
        Car[] cars = RaceGameCanvas.cars;
        if (RaceGameCanvas.gameMode != 2 || RaceGameCanvas.subMode != 1) {
            for (int i = 0; i < activeCount; i++) {
                for (int j = i + 1; j < activeCount; j++) {
                    cars[i].contact(cars[j]);
                }
            }
        }
        int x = cars[0].worldX >> 16;
        int y = cars[0].worldY >> 16;
        if (x - lastX0 > 64 || lastX0 - x > 64 || y - lastY0 > 64 || lastY0 - y > 64) {
            RaceGameCanvas.needsFullRedraw = true;
        }
        lastX0 = x;
        lastY0 = y;
    }

    private void contact(Car o) {
        int dx = (o.worldX - worldX) >> 8;
        int dy = (o.worldY - worldY) >> 8;
        if (dx <= -(CONTACT << 8) || dx >= CONTACT << 8 || dy <= -(CONTACT << 8) || dy >= CONTACT << 8
                || dx * dx + dy * dy >= CONTACT * CONTACT << 16) {
            return;
        }
        // distance in 1/256 px
        int d = 1;
        while (d * d < dx * dx + dy * dy) {
            d++;
        }
        if (d < 16) {
            // same spot: push apart across the car's direction
            dx = DX[(dir + 80) % 320] >> 6;
            dy = DY[(dir + 80) % 320] >> 6;
            d = 256;
        }
        // each car moves by half the overlap along the line between them (16.16)
        int push = ((CONTACT << 8) - d) << 7;
        worldX = (worldX - dx * push / d) & 0x3ffffff;
        worldY = (worldY - dy * push / d) & 0x7ffffff;
        o.worldX = (o.worldX + dx * push / d) & 0x3ffffff;
        o.worldY = (o.worldY + dy * push / d) & 0x7ffffff;
        Car rear = pos < o.pos ? this : o;
        Car front = rear == this ? o : this;
        if (rear.speed - front.speed > 2048) {
            // hard hit: the car behind loses control for a moment
            rear.spinTimer = 4;
        }
        rear.speed = (rear.speed < front.speed ? rear.speed : front.speed) - 256;
        front.speed -= 128;
        if (rear.speed < 0) {
            rear.speed = 0;
        }
        if (front.speed < 0) {
            front.speed = 0;
        }
        if ((rear.id == 0 || front.id == 0) && RaceGameCanvas.instance != null) {
            RaceGameCanvas.instance.vibrate(80);
            RaceGameCanvas.instance.requestPlay(5);
        }
    }
}
