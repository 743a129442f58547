import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Placeholder-data generator: writes every resource the game reads (jar-root names 0..35) as
 * plain shapes, seven rounded-rectangle tracks, silent or tiny sounds and the tables of MenuData.
 * Run from the repository root:
 * javac -d target/datagen tools/*.java && java -cp target/datagen DataGen src/main/resources
 * The output is deterministic (no timestamps, no randomness).
 */
public final class DataGen {
    /** Corner radius of the centre line and half the road width, in map px. */
    static final int R = 64;
    static final int HALF_ROAD = 32;
    /** Distance of the start/finish line from the start of its straight (the grid lies behind it). */
    static final int LINE_AT = 156;
    /** Bezier handle of a quarter circle of radius R (0.5523 R). */
    static final int K = 35;
    /** Best-time base: the lap driven at this many px per 83 ms frame. */
    static final double BEST_PX_PER_FRAME = 5.5;
    static final int FRAME_MS = 83;
    /** Tiles of /12. */
    static final int T_GRASS = 0, T_ROAD = 1, T_LINE = 2;
    /** Cell attributes (bits 0-4 of a map cell). */
    static final int A_GRASS = 0, A_ROAD = 1, A_LINE = 3;

    /**
     * Per level: centre-line box left x, top y, width, height (all 32 mod 64), and 1 for a
     * counter-clockwise loop (start on the right straight) or 0 for clockwise (left straight).
     * Every start straight is driven upward, so one set of grid offsets fits all levels.
     */
    static final int[][] LEVELS = {
        {288, 800, 128, 320, 0},
        {608, 1440, 128, 320, 1},
        {160, 1248, 192, 320, 0},
        {544, 352, 192, 320, 1},
        {352, 160, 128, 384, 0},
        {736, 800, 128, 384, 1},
        {416, 1568, 192, 320, 0},
    };
    /** Level colours (track pictures). */
    static final int[] LEVEL_RGB = {0xff3030, 0xff9020, 0xf0e020, 0x30e0e0, 0x4070ff, 0xe040e0, 0xf0f0f0};
    /** Car colours: player, then three rivals (/21 pieces 0..3). */
    static final int[] CAR_RGB = {0xff2020, 0x2060ff, 0xffd000, 0x20c040};
    /** Grid slots 1..5 relative to slot 0: staggered columns 20 px apart, 20 px further back each. */
    static final short[] GRID = {20, 20, 0, 40, 20, 60, 0, 80, 20, 100};

    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        out.mkdirs();
        writeTracks();
        writeSprites();
        writeImages();
        writeTexts();
        writeSounds();
    }

    // ---------------------------------------------------------------- tracks

    /** Section points (x, y) and link controls (c1x, c1y, c2x, c2y) of level lv. */
    static int[][] sections(int lv) {
        int[] p = LEVELS[lv];
        int xl = p[0], yt = p[1], xr = p[0] + p[2], yb = p[1] + p[3];
        // Clockwise from the line on the left straight, going up; null marks a quarter corner.
        int[][] pts = {
            {xl, yb - R - LINE_AT}, {xl, yt + R}, {xl + R, yt}, {xr - R, yt}, {xr, yt + R},
            {xr, yb - R}, {xr - R, yb}, {xl + R, yb}, {xl, yb - R}, {xl, yb - R - LINE_AT}};
        int[][] centres = {null, {xl + R, yt + R}, null, {xr - R, yt + R}, null, {xr - R, yb - R}, null, {xl + R, yb - R}, null};
        List<int[]> points = new ArrayList<int[]>();
        List<int[]> links = new ArrayList<int[]>();
        for (int i = 0; i < pts.length; i++) {
            int[] a = pts[i];
            if (i > 0) {
                int[] b = points.get(points.size() - 1);
                if (a[0] == b[0] && a[1] == b[1]) {
                    continue; // zero-length straight
                }
                int[] c = centres[i - 1];
                if (c == null) {
                    links.add(new int[]{b[0] + (a[0] - b[0]) / 3, b[1] + (a[1] - b[1]) / 3,
                        b[0] + 2 * (a[0] - b[0]) / 3, b[1] + 2 * (a[1] - b[1]) / 3});
                } else {
                    // Quarter circle: the tangent at b is parallel to a-c, the one at a to c-b.
                    links.add(new int[]{b[0] + (a[0] - c[0]) * K / R, b[1] + (a[1] - c[1]) * K / R,
                        a[0] + (b[0] - c[0]) * K / R, a[1] + (b[1] - c[1]) * K / R});
                }
            }
            points.add(a);
        }
        int n = points.size();
        int[][] r = new int[2 * n - 1][];
        for (int i = 0; i < n; i++) {
            r[i] = points.get(i);
        }
        for (int i = 0; i < n - 1; i++) {
            r[n + i] = links.get(i);
        }
        if (p[4] == 1) {
            // Mirror about the box centre: counter-clockwise, start on the right straight going up.
            for (int[] q : r) {
                for (int k = 0; k < q.length; k += 2) {
                    q[k] = xl + xr - q[k];
                }
            }
        }
        return r;
    }

    static int sectionCount(int lv) {
        return (sections(lv).length + 1) / 2;
    }

    /** Whether map px (x, y) is on the road of level lv (within HALF_ROAD of the centre line). */
    static boolean onRoad(int lv, double x, double y) {
        int[] p = LEVELS[lv];
        double ix0 = p[0] + R, ix1 = p[0] + p[2] - R, iy0 = p[1] + R, iy1 = p[1] + p[3] - R;
        double dx = Math.max(Math.max(ix0 - x, 0), x - ix1);
        double dy = Math.max(Math.max(iy0 - y, 0), y - iy1);
        if (dx == 0 && dy == 0) {
            return false;
        }
        return Math.abs(Math.sqrt(dx * dx + dy * dy) - R) <= HALF_ROAD;
    }

    /** Cell value (tile << 8 | attribute) of the 8-px cell (cx, cy) of level lv. */
    static int cell(int lv, int cx, int cy) {
        if (!onRoad(lv, cx * 8 + 4, cy * 8 + 4)) {
            return T_GRASS << 8 | A_GRASS;
        }
        int[] s0 = sections(lv)[0];
        if (cy == s0[1] >> 3 && Math.abs(cx * 8 + 4 - s0[0]) < HALF_ROAD) {
            return T_LINE << 8 | A_LINE;
        }
        return T_ROAD << 8 | A_ROAD;
    }

    /** Cubic Bezier weights as the canvas builds them (buildCurveTable). */
    static int[] curveTable() {
        int[] c = new int[80];
        int t = 0;
        for (int i = 0; i < 80; i += 4) {
            c[i] = ((16384 - t) * (16384 - t) >> 14) * (16384 - t) >> 14;
            c[i + 1] = (3 * t * (16384 - t) >> 14) * (16384 - t) >> 14;
            c[i + 2] = 3 * (t * t >> 14) * (16384 - t) >> 14;
            c[i + 3] = (t * t >> 14) * t >> 14;
            t += 819;
        }
        return c;
    }

    /** Centre-line length of level lv along the sampled links. */
    static double lapLength(int lv) {
        int[][] s = sections(lv);
        int n = (s.length + 1) / 2;
        int[] w = curveTable();
        List<int[]> pts = new ArrayList<int[]>();
        for (int i = 0; i < n - 1; i++) {
            int[] a = s[i], b = s[i + 1], c = s[n + i];
            for (int k = 0; k < 20; k++) {
                pts.add(new int[]{
                    (w[4 * k] * a[0] + w[4 * k + 1] * c[0] + w[4 * k + 2] * c[2] + w[4 * k + 3] * b[0]) >> 14,
                    (w[4 * k] * a[1] + w[4 * k + 1] * c[1] + w[4 * k + 2] * c[3] + w[4 * k + 3] * b[1]) >> 14});
            }
        }
        double len = 0;
        for (int i = 0; i < pts.size(); i++) {
            int[] a = pts.get(i), b = pts.get((i + 1) % pts.size());
            len += Math.hypot(b[0] - a[0], b[1] - a[1]);
        }
        return len;
    }

    static void writeTracks() throws IOException {
        // /0 and /34: cut each level's 128x256-cell map into 64-px blocks, shared across levels.
        Map<String, Integer> ids = new HashMap<String, Integer>();
        List<short[]> blocks = new ArrayList<short[]>();
        short[] grass = new short[64];
        ids.put(key(grass), 0);
        blocks.add(grass);
        Out map = new Out();
        for (int lv = 0; lv < 7; lv++) {
            for (int by = 0; by < 32; by++) {
                for (int bx = 0; bx < 16; bx++) {
                    short[] b = new short[64];
                    for (int k = 0; k < 64; k++) {
                        b[k] = (short) cell(lv, bx * 8 + (k & 7), by * 8 + (k >> 3));
                    }
                    Integer id = ids.get(key(b));
                    if (id == null) {
                        id = blocks.size();
                        ids.put(key(b), id);
                        blocks.add(b);
                    }
                    map.b(id);
                }
            }
        }
        if (blocks.size() > 84) {
            throw new IllegalStateException("too many map blocks: " + blocks.size());
        }
        Out cells = new Out();
        for (int i = 0; i < 84; i++) {
            short[] b = i < blocks.size() ? blocks.get(i) : grass;
            for (short v : b) {
                cells.s(v);
            }
        }
        write("0", cells.bytes());
        write("34", map.bytes());

        // /35: n, n points (x, y, 0, 0), n-1 links (c1x, c1y, c2x, c2y).
        Out sec = new Out();
        for (int lv = 0; lv < 7; lv++) {
            int[][] s = sections(lv);
            int n = (s.length + 1) / 2;
            sec.s(n);
            for (int i = 0; i < n; i++) {
                sec.s(s[i][0]).s(s[i][1]).s(0).s(0);
            }
            for (int i = 0; i < n - 1; i++) {
                for (int v : s[n + i]) {
                    sec.s(v);
                }
            }
        }
        write("35", sec.bytes());
        write("33", new byte[1751]);
        write("25", dataBlock());
    }

    static String key(short[] b) {
        StringBuilder sb = new StringBuilder();
        for (short v : b) {
            sb.append((char) v);
        }
        return sb.toString();
    }

    /** /25: 14-entry offset table, block i at 2i + entry[i]. */
    static byte[] dataBlock() {
        Out[] bl = new Out[14];
        for (int i = 0; i < 14; i++) {
            bl[i] = new Out();
        }
        ints(bl[0], MenuData.layout());
        ints(bl[1], MenuData.scripts());
        int[] best = new int[7];
        for (int lv = 0; lv < 7; lv++) {
            best[lv] = (int) Math.round(lapLength(lv) / BEST_PX_PER_FRAME) * FRAME_MS;
        }
        ints(bl[2], best);
        bl[4].s(6).b(10).b(8).b(6).b(4).b(2).b(1);
        bl[6].s(1).s(0);
        bl[11].s(14);
        for (int lv = 0; lv < 7; lv++) {
            int[] p = sections(lv)[0];
            // Pole: 24 px behind the line (below it), in the left column.
            bl[11].s(p[0] - 10).s(p[1] + 24);
        }
        bl[12].s(28);
        for (int i = 0; i < 28; i++) {
            bl[12].b(0);
        }
        bl[13].s(GRID.length);
        for (short v : GRID) {
            bl[13].s(v);
        }
        for (int i : new int[]{3, 5, 7, 8, 9, 10}) {
            bl[i].s(0);
        }
        Out o = new Out();
        int pos = 28;
        for (int i = 0; i < 14; i++) {
            o.s(pos - 2 * i);
            pos += bl[i].size();
        }
        for (int i = 0; i < 14; i++) {
            o.raw(bl[i].bytes());
        }
        if (o.size() > 1233) {
            throw new IllegalStateException("/25 is " + o.size() + " bytes, more than 1233");
        }
        return o.bytes();
    }

    static void ints(Out o, int[] v) {
        o.s(v.length);
        for (int x : v) {
            o.i(x);
        }
    }

    // ---------------------------------------------------------------- sprites

    static void writeSprites() throws IOException {
        // /19 intro: 0 wide bar, 1 spinner tile 32x32, 2-4 unused (copies of 0), 5 small bar.
        Pack intro = new Pack();
        Img bar = new Img(120, 20).fill(0xffd02020);
        Img tile = new Img(32, 32).fill(0xff202060);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x <= y; x++) {
                tile.set(x, y, 0xff4060c0);
            }
        }
        intro.add(bar, 0, 0).add(tile, 0, 0).copy(0).copy(0).copy(0).add(new Img(80, 12).fill(0xffffffff), 0, 0);
        write("19", intro.bytes());

        // /16 race HUD.
        Pack hud = new Pack();
        hud.add(new Img(2, 2).fill(0xff404040), -1, -1).copy(0).copy(0).copy(0);
        hud.add(lamp(0xffff2020), 0, 0).add(lamp(0xff402020), 0, 0);
        for (int d = 0; d < 13; d++) {
            hud.add(digit(d), 0, -4);
        }
        for (int f = 19; f < 28; f++) {
            hud.copy(0);
        }
        hud.add(warning(), 0, 0).copy(28);
        hud.add(selectIcon(), 0, 0).add(backIcon(), 0, 0).add(pauseIcon(), 0, 0);
        write("16", hud.bytes());

        // /15 menus: select, back, exit, scroll up/down, left/right arrows.
        Pack menu = new Pack();
        menu.add(selectIcon(), 0, 0).add(backIcon(), 0, 0).add(exitIcon(), 0, 0);
        menu.add(arrow(0), 0, 0).add(arrow(1), 0, 0).add(arrow(2), 0, 0).add(arrow(3), 0, 0);
        write("15", menu.bytes());

        // /10 cars: one indexed 16x80 blob, frame k = 12x6 rectangle rotated k*11.25 degrees.
        byte[] idx = new byte[16 * 80];
        for (int k = 0; k < 5; k++) {
            double a = k * Math.PI / 16, c = Math.cos(a), s = Math.sin(a);
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    double dx = x + 0.5 - 8, dy = y + 0.5 - 8;
                    double u = dx * c + dy * s, v = -dx * s + dy * c;
                    if (Math.abs(u) <= 6 && Math.abs(v) <= 3) {
                        idx[(16 * k + y) * 16 + x] = 1;
                    }
                }
            }
        }
        Out car = new Out();
        car.s(22 + 5 * 10).s(0).s(0).s(5).s(0).s(0).s(0).s(0).s(0).s(0).s(1);
        for (int k = 0; k < 5; k++) {
            car.s(0).s(16 * k).b(16).b(16).s(-8).s(-8);
        }
        byte[] png = Png.indexed(16, 80, idx, new int[]{0, CAR_RGB[0]});
        car.s(png.length).raw(png);
        write("10", car.bytes());

        // /21 @0: count 4, then PLTE chunks of the car colours (same size as the blob's PLTE).
        Out pal = new Out();
        pal.s(4);
        for (int rgb : CAR_RGB) {
            byte[] chunk = Png.chunk("PLTE", new byte[]{0, 0, 0, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            pal.s(chunk.length).raw(chunk);
        }
        write("21", pal.bytes());
    }

    static Img lamp(int argb) {
        Img m = new Img(7, 7).fill(0xff000000);
        return m.disc(3, 3, 3, argb);
    }

    /** Seven-segment digits 0-9, 10 plus sign, 11 minus sign, 12 blank; opaque 7x9. */
    static Img digit(int d) {
        Img m = new Img(7, 9).fill(0xff102040);
        int on = 0xffffffff;
        if (d == 10) {
            return m.rect(1, 4, 5, 1, on).rect(3, 2, 1, 5, on);
        }
        if (d == 11) {
            return m.rect(1, 4, 5, 1, on);
        }
        if (d == 12) {
            return m;
        }
        // segments a b c d e f g
        int[] seg = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        int s = seg[d];
        if ((s & 1) != 0) m.rect(1, 0, 5, 1, on);
        if ((s & 2) != 0) m.rect(5, 0, 1, 5, on);
        if ((s & 4) != 0) m.rect(5, 4, 1, 5, on);
        if ((s & 8) != 0) m.rect(1, 8, 5, 1, on);
        if ((s & 16) != 0) m.rect(1, 4, 1, 5, on);
        if ((s & 32) != 0) m.rect(1, 0, 1, 5, on);
        if ((s & 64) != 0) m.rect(1, 4, 5, 1, on);
        return m;
    }

    static Img warning() {
        Img m = new Img(23, 23);
        for (int y = 2; y < 21; y++) {
            int half = (y - 2) * 10 / 18;
            m.rect(11 - half, y, 2 * half + 1, 1, 0xffffd000);
        }
        return m;
    }

    static Img selectIcon() {
        return new Img(11, 11).disc(5, 5, 5, 0xff30d030);
    }

    /** White arrow with a shaft, pointing left. */
    static Img backIcon() {
        Img m = new Img(11, 11).rect(4, 4, 7, 3, 0xffffffff);
        for (int i = 0; i < 5; i++) {
            m.rect(i, 5 - i, 1, 2 * i + 1, 0xffffffff);
        }
        return m;
    }

    static Img exitIcon() {
        Img m = new Img(11, 11);
        for (int i = 0; i < 11; i++) {
            m.rect(i, i, 2, 1, 0xffff4040).rect(10 - i, i, 2, 1, 0xffff4040);
        }
        return m;
    }

    static Img pauseIcon() {
        return new Img(11, 11).rect(2, 1, 3, 9, 0xffffffff).rect(7, 1, 3, 9, 0xffffffff);
    }

    /** Triangle arrow 9x9: 0 up, 1 down, 2 left, 3 right. */
    static Img arrow(int dir) {
        Img m = new Img(9, 9);
        for (int i = 0; i < 5; i++) {
            for (int j = 4 - i; j <= 4 + i; j++) {
                int x = dir < 2 ? j : (dir == 2 ? i * 2 : 8 - i * 2);
                int y = dir < 2 ? (dir == 0 ? i * 2 : 8 - i * 2) : j;
                m.set(x, y, 0xffffe040);
                if (dir < 2) {
                    m.set(x, dir == 0 ? y - 1 : y + 1, 0xffffe040);
                } else {
                    m.set(dir == 2 ? x - 1 : x + 1, y, 0xffffe040);
                }
            }
        }
        return m;
    }

    // ---------------------------------------------------------------- images

    static void writeImages() throws IOException {
        Img bg = new Img(128, 149).fill(0xff304070);
        bg.rect(2, 2, 124, 145, 0xff203058);
        write("18", Png.rgba(bg));
        Img logo = new Img(128, 149).fill(0xff000000);
        logo.disc(64, 64, 40, 0xffd02020).rect(8, 58, 112, 12, 0xffffffff);
        write("22", Png.rgba(logo));
        Img banner = new Img(128, 17).fill(0xff102040);
        banner.rect(0, 15, 128, 2, 0xff4060a0);
        write("8", Png.rgba(banner));
        write("9", Png.rgba(new Img(67, 2).fill(0xffffd000)));
        Img tiles = new Img(24, 8);
        tiles.rect(0, 0, 8, 8, 0xff308030).rect(8, 0, 8, 8, 0xff606060).rect(16, 0, 8, 8, 0xffffffff);
        write("12", Png.rgba(tiles));
        // Level pictures /1 /4 /5 /7 /3 /6 /2: the road at 1/10 scale in the level colour.
        String[] names = {"1", "4", "5", "7", "3", "6", "2"};
        for (int lv = 0; lv < 7; lv++) {
            int[] p = LEVELS[lv];
            int cx = p[0] + p[2] / 2, cy = p[1] + p[3] / 2;
            int[] s0 = sections(lv)[0];
            Img m = new Img(70, 50).fill(0xff202020);
            for (int y = 0; y < 50; y++) {
                for (int x = 0; x < 70; x++) {
                    double wx = cx + (x + 0.5 - 35) * 10, wy = cy + (y + 0.5 - 25) * 10;
                    if (onRoad(lv, wx, wy)) {
                        boolean line = Math.abs(wy - s0[1]) <= 5 && Math.abs(wx - s0[0]) < HALF_ROAD;
                        m.set(x, y, line ? 0xffffffff : 0xff000000 | LEVEL_RGB[lv]);
                    }
                }
            }
            write(names[lv], Png.rgba(m));
        }
    }

    // ---------------------------------------------------------------- texts and sounds

    static void writeTexts() throws IOException {
        String[] names = {"27", "28", "26", "29", "30", "31"};
        for (int lang = 0; lang < 6; lang++) {
            String[] t = MenuData.texts(lang);
            Out o = new Out();
            o.s(t.length);
            for (String s : t) {
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) > 0xff) {
                        throw new IllegalStateException("not ISO-8859-1: " + s);
                    }
                }
                byte[] b = s.getBytes("ISO-8859-1");
                o.s(b.length + 1).raw(b).b(0);
            }
            write(names[lang], o.bytes());
        }
    }

    static void writeSounds() throws IOException {
        write("32", midi(new int[]{60, 64, 67, 72}, 48));
        write("17", midi(new int[]{57, 60, 64, 60, 55, 59, 62, 59}, 96));
        write("23", midi(new int[]{67, 72}, 48));
        // AMR-NB: magic and 25 NO_DATA frames (20 ms each, header byte 0x7C, no payload).
        byte[] amr = new byte[6 + 25];
        System.arraycopy("#!AMR\n".getBytes("ISO-8859-1"), 0, amr, 0, 6);
        for (int i = 6; i < amr.length; i++) {
            amr[i] = 0x7c;
        }
        for (String n : new String[]{"20", "24", "13", "11", "14"}) {
            write(n, amr);
        }
    }

    /** Format-0 MIDI file, 96 ticks per quarter, one note after the other. */
    static byte[] midi(int[] notes, int len) {
        Out t = new Out();
        t.b(0).b(0xc0).b(0);
        for (int n : notes) {
            t.b(0).b(0x90).b(n).b(100);
            t.b(len).b(0x80).b(n).b(0); // len < 128: a one-byte delta
        }
        t.b(0).b(0xff).b(0x2f).b(0);
        byte[] tr = t.bytes();
        Out o = new Out();
        o.raw(ascii("MThd")).i(6).s(0).s(1).s(96);
        o.raw(ascii("MTrk")).i(tr.length).raw(tr);
        return o.bytes();
    }

    // ---------------------------------------------------------------- helpers

    static byte[] ascii(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) s.charAt(i);
        }
        return b;
    }

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(out, name));
        f.write(data);
        f.close();
    }

    /** Big-endian byte writer. */
    static final class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Out b(int v) {
            b.write(v);
            return this;
        }

        Out s(int v) {
            return b(v >> 8).b(v);
        }

        Out i(int v) {
            return s(v >> 16).s(v);
        }

        Out raw(byte[] v) {
            b.write(v, 0, v.length);
            return this;
        }

        int size() {
            return b.size();
        }

        byte[] bytes() {
            return b.toByteArray();
        }
    }

    /** ARGB picture. */
    static final class Img {
        final int w, h;
        final int[] px;

        Img(int w, int h) {
            this.w = w;
            this.h = h;
            px = new int[w * h];
        }

        Img set(int x, int y, int c) {
            if (x >= 0 && y >= 0 && x < w && y < h) {
                px[y * w + x] = c;
            }
            return this;
        }

        Img rect(int x, int y, int rw, int rh, int c) {
            for (int j = y; j < y + rh; j++) {
                for (int i = x; i < x + rw; i++) {
                    set(i, j, c);
                }
            }
            return this;
        }

        Img fill(int c) {
            return rect(0, 0, w, h, c);
        }

        Img disc(int cx, int cy, int r, int c) {
            for (int y = cy - r; y <= cy + r; y++) {
                for (int x = cx - r; x <= cx + r; x++) {
                    if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= r * r + r) {
                        set(x, y, c);
                    }
                }
            }
            return this;
        }
    }

    /** Sprite pack: one blob with the frames stacked at x 0 (S = R = Q = 0). */
    static final class Pack {
        final List<Img> imgs = new ArrayList<Img>();
        final Out frames = new Out();
        int count, height, width;

        Pack add(Img m, int offX, int offY) {
            frames.s(0).s(height).b(m.w).b(m.h).s(offX).s(offY);
            imgs.add(m);
            height += m.h;
            width = Math.max(width, m.w);
            count++;
            return this;
        }

        Pack copy(int frame) {
            frames.s(0x4000 | frame);
            count++;
            return this;
        }

        byte[] bytes() {
            Img sheet = new Img(width, height);
            int y0 = 0;
            for (Img m : imgs) {
                for (int y = 0; y < m.h; y++) {
                    System.arraycopy(m.px, y * m.w, sheet.px, (y0 + y) * width, m.w);
                }
                y0 += m.h;
            }
            byte[] png = Png.rgba(sheet);
            Out o = new Out();
            o.s(22 + frames.size()).s(0).s(0).s(count).s(0).s(0).s(0).s(0).s(0).s(0).s(1);
            o.raw(frames.bytes()).s(png.length).raw(png);
            return o.bytes();
        }
    }

    /** Minimal PNG encoder: 8-bit RGBA or 8-bit indexed with PLTE right after IHDR. */
    static final class Png {
        static byte[] rgba(Img m) {
            byte[] raw = new byte[m.h * (1 + 4 * m.w)];
            int p = 0;
            for (int y = 0; y < m.h; y++) {
                raw[p++] = 0;
                for (int x = 0; x < m.w; x++) {
                    int c = m.px[y * m.w + x];
                    raw[p++] = (byte) (c >> 16);
                    raw[p++] = (byte) (c >> 8);
                    raw[p++] = (byte) c;
                    raw[p++] = (byte) (c >>> 24);
                }
            }
            return file(m.w, m.h, 6, null, raw);
        }

        /** Indexed PNG; palette index 0 is made transparent by tRNS. */
        static byte[] indexed(int w, int h, byte[] idx, int[] rgb) {
            byte[] raw = new byte[h * (1 + w)];
            for (int y = 0; y < h; y++) {
                System.arraycopy(idx, y * w, raw, y * (1 + w) + 1, w);
            }
            Out plte = new Out();
            for (int c : rgb) {
                plte.b(c >> 16).b(c >> 8).b(c);
            }
            Out extra = new Out();
            extra.raw(chunk("PLTE", plte.bytes())).raw(chunk("tRNS", new byte[]{0}));
            return file(w, h, 3, extra.bytes(), raw);
        }

        static byte[] file(int w, int h, int colourType, byte[] afterHeader, byte[] raw) {
            Out o = new Out();
            o.raw(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            o.raw(chunk("IHDR", new Out().i(w).i(h).b(8).b(colourType).b(0).b(0).b(0).bytes()));
            if (afterHeader != null) {
                o.raw(afterHeader);
            }
            Deflater d = new Deflater(9);
            d.setInput(raw);
            d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!d.finished()) {
                z.write(buf, 0, d.deflate(buf));
            }
            d.end();
            o.raw(chunk("IDAT", z.toByteArray()));
            o.raw(chunk("IEND", new byte[0]));
            return o.bytes();
        }

        static byte[] chunk(String type, byte[] data) {
            CRC32 crc = new CRC32();
            crc.update(ascii(type));
            crc.update(data);
            return new Out().i(data.length).raw(ascii(type)).raw(data).i((int) crc.getValue()).bytes();
        }
    }
}
