/*
 * Generates the game's resource files into one folder. main builds each resource in turn through
 * small writers. Binary files are assembled in an Out, a DataOutputStream that buffers in memory
 * and writes big-endian, and are then dumped to DIR plus the name by save or write, which
 * overwrite any existing file. Pictures are drawn with Java2D and saved as PNG. lit re-reads a
 * PNG, so it must run after image has written that file. Texts supplies the id/text pairs for the
 * two text tables.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: glyph sheets drawn from DejaVu Sans (Debian's
 * fonts-dejavu-core), the text tables, the data files, blank placeholder art and minimal MIDI tunes.
 * Run from the project folder: java tools/MakeResources.java
 */
public class MakeResources {
    /**
     * Every path is built by appending a name to this prefix, so the trailing slash is needed, and
     * main must create the folder before the first file is written.
     */
    static final String DIR = "src/main/resources/";
    /**
     * Read by every font call. If the file is absent, createFont throws, and because FS is the
     * first resource built, only the empty folder is left behind.
     */
    static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf";
    /**
     * The order fixes each glyph's index: character i gets cell i on both sheets and pair i in the
     * metrics file. That is the 95 printable ASCII characters from space to tilde plus eight
     * escapes below 0x100, which is 103 cells, so FS sheets are 1030 px wide. Every code must stay
     * below 256 because it is stored with writeByte.
     */
    static final String CHARS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~"
            + "\u00c4\u00d6\u00dc\u00df\u00e4\u00f6\u00fc\u00e9";

    public static void main(String[] args) throws Exception {
        new File(DIR).mkdirs();
        // FS uses 12-pixel-high, 10-pixel-wide cells at 10 pt; FB uses 17 by 14 at 14 pt.
        font("FS", 12, 10, 10f, Color.WHITE, new Color(255, 220, 0));
        font("FB", 17, 14, 14f, Color.WHITE, new Color(255, 150, 0));
        // File L has no count prefix: it is 28 strings back to back, with only slots 0 and 8
        // filled. Each empty slot costs two zero bytes, so the file is 26*2 + 9 + 9 = 70 bytes.
        String[] labels = new String[28];
        for (int i = 0; i < 28; i++)
            labels[i] = "";
        labels[0] = "ENGLISH";
        labels[8] = "DEUTSCH";
        Out l = data();
        for (String s : labels)
            string(l, s);
        save("L", l);
        texts("T_EN", Texts.EN);
        texts("T_DE", Texts.DE);
        // Written byte for byte, with no encoding step.
        write("C", new byte[] {0, 0, 0, -1, (byte) 0x80});
        Out play = data();
        String[] first = {"Ann", "Ben", "Carl", "Dora", "Emil", "Finn", "Greta", "Hugo"};
        String[] last = {"Berg", "Stein", "Wolf", "Lang", "Roth", "Hahn", "Kurz", "Vogt"};
        // PLAY starts with a count byte of 64, then per entry a name string and one byte. i % 8
        // picks the first name and i / 8 the last, so each of the 64 pairs occurs once; i = 9
        // gives "Ben Stein". The byte is 50 plus (i*37) % 46, which lies in 50..95; for i = 1 it
        // is 87, for i = 2 it is 78.
        play.writeByte(64);
        for (int i = 0; i < 64; i++) {
            string(play, first[i % 8] + " " + last[i / 8]);
            play.writeByte(50 + (i * 37) % 46);
        }
        save("PLAY", play);
        image("BB", 240, 20, 0x202060, 1, false);
        image("BG", 240, 320, 0x103050, 1, false);
        image("L1", 240, 320, 0x000000, 1, false);
        image("T", 240, 320, 0x204080, 1, false);
        image("LOG", 120, 60, 0xC0C0C0, 1, false);
        image("CA", 16, 64, 0x808080, 4, false);
        // A 240 by 16 strip of 15 cells, each 16 px wide, which matches the clip data that frames
        // writes on the next line.
        image("FI", 15 * 16, 16, 0xE0A000, 15, true);
        frames("FI", 15, 16, 16);
        // Tracks 1 and 2 get a road half width of 8 tiles and track 3 gets 6; tileset gives track
        // 2 a lighter road.
        for (int t = 1; t <= 3; t++) {
            tileset("TL" + t, t);
            track("L" + t, t == 3 ? 6 : 8);
            write("L" + t + "C", new byte[] {1, (byte) 0x94, 0, (byte) 0xA4, 0, 20});
        }
        image("ADV1", 48, 24, 0xE0E0E0, 1, false);
        image("ADV2", 48, 24, 0xE0E0A0, 1, false);
        image("SMACHINE", 24, 32, 0x606060, 1, false);
        image("GUI_FB", 40, 64, 0x3060C0, 4, false);
        image("GUI_FSR", 40, 80, 0x3060C0, 5, false);
        image("GUI_FST", 10, 144, 0xFFFFFF, 12, false);
        image("GUI_FLAGS", 16, 64, 0xFFFFFF, 4, false);
        image("PA", 64, 64, 0x406080, 1, false);
        image("LO", 32, 32, 0xA0A0A0, 1, false);
        // TH1 has two frames side by side, and lit paints the right one. GO has two frames
        // stacked, and lit paints the top one. Each lit call must follow its image call because it
        // reads the PNG back.
        image("TH1", 64, 48, 0x404040, 2, true);
        lit("TH1", 64, 48, 0xFFD020, true);
        image("CU", 96, 40, 0xC09020, 3, true);
        image("BM", 48, 48, 0x808080, 1, false);
        image("GO", 32, 64, 0x404040, 2, false);
        lit("GO", 32, 64, 0x20E020, false);
        int[] karts = {0xD02020, 0x2040D0, 0x20A020, 0xE0C000};
        for (int k = 1; k <= 4; k++) {
            // Each kart strip is 512 by 16: 32 cells of 16 px in the kart's colour. The SL square
            // uses the same colour.
            image("MT" + k, 32 * 16, 16, karts[k - 1], 32, true);
            image("SL" + k, 8, 8, karts[k - 1], 1, false);
        }
        // Same layout as frames, with 22, 20, 16, 16 in place of the clip size. Each frame takes
        // 4+2+2+4+12 = 24 bytes, so the file is 4 + 32*24 = 772 bytes. It is named MT1 without an
        // extension, so it does not clash with MT1.png.
        Out kart = data();
        kart.writeInt(32);
        for (int i = 0; i < 32; i++) {
            kart.writeInt(1);
            kart.writeShort(0);
            kart.writeShort(16);
            kart.writeInt(0);
            for (int v : new int[] {22, 20, 16, 16, i * 16, 0})
                kart.writeShort(v);
        }
        save("MT1", kart);
        // The seed is the name's length: MMENU gives 5, and both MJINGLE and MINGAME give 7, so
        // those two files come out identical.
        for (String tune : new String[] {"MMENU", "MJINGLE", "MINGAME"})
            write(tune, midi(tune.length()));
    }

    /**
     * One 8x8 tile per type, the type being its column: grass 0, 9..12 and 14..21, road 1..8, 22..37 and the centre
     * line 54..61 in grey, the start line 13 in white, hazards 38..45 in red, walls 46..53 in brown.
     */
    static void tileset(String name, int track) throws IOException {
        // 62 types at 8 px each makes a 496 by 8 strip.
        BufferedImage image = new BufferedImage(62 * 8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int road = track == 2 ? 0x909090 : 0x606060;
        for (int type = 0; type < 62; type++) {
            // Tests run in order: type 13 is checked first. Road covers 54 and up, 1..8 and
            // 22..37. Then come red 38..45 and brown 46..53, and anything left (0, 9..12, 14..21)
            // is green. For example, type 20 is excluded from road by the 9..21 gap, matches
            // neither hazard nor wall, and ends up green.
            int rgb = type == 13 ? 0xFFFFFF : type >= 54 || (type >= 1 && type <= 37 && (type < 9 || type > 21)) ? road
                    : type >= 38 && type <= 45 ? 0xC02020 : type >= 46 && type <= 53 ? 0x804020 : 0x30A030;
            g.setColor(new Color(rgb));
            g.fillRect(type * 8, 0, 8, 8);
        }
        ImageIO.write(image, "png", new File(DIR + name + ".png"));
    }

    /**
     * A 100x80 track map: columns and rows as shorts, then one type per cell. The centre line is a
     * rectangle from tile (20,20) to (80,60) driven anticlockwise on screen, starting at (50,20); a
     * road of the given half width in tiles runs around it with the direction of travel, walls
     * ring the map's border, and a hazard pond lies in the infield next to the road. The grass
     * beside the road (types 14..21) leads back towards it, so the computer karts find the road.
     */
    static void track(String name, int half) throws IOException {
        // The file is 4 + 100*80 = 8004 bytes, with cells in row-major order.
        int columns = 100, rows = 80;
        Out out = data();
        out.writeShort(columns);
        out.writeShort(rows);
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < columns; x++) {
                // The sides use strict bounds, so the four corner tiles of the centre line fall
                // through to the road branch, where outside = 0 and inside = 0.
                boolean top = y == 20 && x > 20 && x < 80, bottom = y == 60 && x > 20 && x < 80;
                boolean left = x == 20 && y > 20 && y < 60, right = x == 80 && y > 20 && y < 60;
                // outside is the distance beyond the rectangle: positive outside it, 0 on its
                // edge, negative within. inside is the distance to the nearest side from within.
                // At (10,30), outside = max(10, -70, -10, -30) = 10 and inside = min(-10, 70, 10,
                // 30) = -10.
                int outside = Math.max(Math.max(20 - x, x - 80), Math.max(20 - y, y - 60));
                int inside = Math.min(Math.min(x - 20, 80 - x), Math.min(y - 20, 60 - y));
                int type = 0;
                // The start tile is checked first, so it replaces the centre-line cell at (50,20).
                if (x == 50 && y == 20)
                    type = 13;
                else if (top || bottom || left || right)
                    type = top ? 58 : bottom ? 54 : left ? 56 : 60;
                else if (y == 0 || y == rows - 1)
                    type = y == 0 ? 48 : 52;
                else if (x == 0 || x == columns - 1)
                    type = x == 0 ? 46 : 50;
                else if (outside <= half && (outside > 0 || inside <= half)) {
                    boolean n = y <= 20 + half, s = y >= 60 - half, w = x <= 20 + half, e = x >= 80 - half;
                    type = n && w ? 4 : w && s ? 2 : s && e ? 8 : e && n ? 6 : n ? 5 : s ? 1 : w ? 3 : 7;
                } else if (outside < 0 && x >= 40 && x < 60 && y > 60 - half - 4)
                    type = 38;
                else if (outside > 0)
                    type = 13 + (y < 20 ? 4 : y > 60 ? 8 : x < 20 ? 2 : 6);
                else
                    type = 13 + (inside == y - 20 ? 6 : inside == x - 20 ? 4 : inside == 60 - y ? 2 : 8);
                // Every type is at most 61, so it fits in one byte.
                out.writeByte(type);
            }
        save(name, out);
    }

    /** A glyph strip one cell high, its highlight copy, and the metrics file (space, cell height, cell width, code/advance pairs). */
    static void font(String name, int cellHeight, int cellWidth, float size, Color plain, Color highlight) throws Exception {
        Font f = Font.createFont(Font.TRUETYPE_FONT, new File(FONT)).deriveFont(size);
        Out out = data();
        // The two sheets share a layout and differ only in text colour.
        BufferedImage[] sheets = {new BufferedImage(CHARS.length() * cellWidth, cellHeight, BufferedImage.TYPE_INT_ARGB),
                new BufferedImage(CHARS.length() * cellWidth, cellHeight, BufferedImage.TYPE_INT_ARGB)};
        FontMetrics metrics = null;
        for (int s = 0; s < 2; s++) {
            Graphics2D g = sheets[s].createGraphics();
            // With antialiasing off, glyphs are drawn in the solid colour on transparent pixels,
            // with no blended edges.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(f);
            g.setColor(s == 0 ? plain : highlight);
            // Both passes use the same font, so the metrics kept from the last pass serve the
            // metrics file.
            metrics = g.getFontMetrics();
            for (int i = 0; i < CHARS.length(); i++) {
                String glyph = arrow(CHARS.charAt(i));
                // Placing the baseline at the cell height minus the descent keeps descenders
                // inside the cell; x is the cell's left edge.
                g.drawString(glyph, i * cellWidth, cellHeight - metrics.getDescent());
            }
        }
        // This writes the space advance, the cell height and the cell width, then one code/advance
        // pair per glyph, then 0xFF as an end marker. No code in CHARS equals 0xFF.
        out.writeByte(metrics.charWidth(' '));
        out.writeByte(cellHeight);
        out.writeByte(cellWidth);
        for (int i = 0; i < CHARS.length(); i++) {
            out.writeByte(CHARS.charAt(i));
            // The advance is the drawn glyph's width plus one pixel of gap, capped at the cell
            // width. A width of 6 stores 7; a width of 12 in a 10 px cell stores 10. It is
            // measured on the arrow substitute, so it matches what was drawn.
            out.writeByte(Math.min(cellWidth, metrics.stringWidth(arrow(CHARS.charAt(i))) + 1));
        }
        out.writeByte(-1);
        save(name, out);
        // Plain glyphs go to name1.png and highlighted ones to name2.png; the metrics file has no
        // extension.
        ImageIO.write(sheets[0], "png", new File(DIR + name + "1.png"));
        ImageIO.write(sheets[1], "png", new File(DIR + name + "2.png"));
    }

    /** The game draws { } < > as the up, down, left and right arrows. */
    static String arrow(char c) {
        // Both drawing and measuring go through this, so a substituted arrow gets its own advance.
        // Every other character comes back unchanged as a one-character string.
        return c == '{' ? "\u25b2" : c == '}' ? "\u25bc" : c == '<' ? "\u25c0" : c == '>' ? "\u25b6" : String.valueOf(c);
    }

    /**
     * Writes a count byte, then per pair a zero byte, the id as a byte, a zero byte and the text
     * string. The loop counts every second index, so an even-length table gives length/2 entries.
     * An odd length would make table[i+1] throw. Ids and the count must stay below 256 to survive
     * writeByte.
     */
    static void texts(String name, String[] table) throws IOException {
        Out out = data();
        int count = 0;
        for (int i = 0; i < table.length; i += 2)
            count++;
        out.writeByte(count);
        for (int i = 0; i < table.length; i += 2) {
            out.writeByte(0);
            out.writeByte(Integer.parseInt(table[i]));
            out.writeByte(0);
            string(out, table[i + 1]);
        }
        save(name, out);
    }

    /** A plain fill; frames are separated by a darker outline so the frame layout can be seen. */
    static void image(String name, int width, int height, int rgb, int frames, boolean across) throws IOException {
        // TYPE_INT_RGB has no alpha, so the whole picture is opaque.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(rgb).darker());
        // The frames > 1 guard means single-frame pictures get no outline. For FI, frame 3 starts
        // at x = 48 with a drawRect width of 15, which outlines 16 px.
        for (int i = 0; i < frames && frames > 1; i++)
            if (across)
                g.drawRect(i * width / frames, 0, width / frames - 1, height - 1);
            else
                g.drawRect(0, i * height / frames, width - 1, height / frames - 1);
        ImageIO.write(image, "png", new File(DIR + name + ".png"));
    }

    /** Paints the lit frame of a two-frame picture: the right one side by side, else the top one. */
    static void lit(String name, int width, int height, int rgb, boolean across) throws IOException {
        // Works on the file on disk, so it needs the earlier image call with the same name and
        // size.
        BufferedImage image = ImageIO.read(new File(DIR + name + ".png"));
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        // The fill is inset by one pixel so the darker outline stays visible. TH1 gets
        // fillRect(33, 1, 30, 46); GO gets fillRect(1, 1, 30, 30).
        if (across)
            g.fillRect(width / 2 + 1, 1, width / 2 - 2, height - 2);
        else
            g.fillRect(1, 1, width - 2, height / 2 - 2);
        ImageIO.write(image, "png", new File(DIR + name + ".png"));
    }

    /** Sprite data: per frame one part of type 0 that clips one cell of a horizontal strip. */
    static void frames(String name, int count, int width, int height) throws IOException {
        // Layout: an int count, then per frame an int 1, a short 0, a short height, an int 0, and
        // six shorts. The fifth of those shorts, i*width, steps along the strip. Each frame takes
        // 24 bytes, so FI is 4 + 15*24 = 364 bytes.
        Out out = data();
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            out.writeInt(1);
            out.writeShort(0);
            out.writeShort(height);
            out.writeInt(0);
            for (int v : new int[] {0, 0, width, height, i * width, 0})
                out.writeShort(v);
        }
        save(name, out);
    }

    /** A Standard MIDI File of one track playing a few notes. */
    static byte[] midi(int seed) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int i = 0; i < 8; i++) {
            // The note cycles through 12 semitones from 60. Seed 5 gives 60, 65, 70, 63, 68, 61,
            // 66, 71; seed 7 gives 60, 67, 62, 69, 64, 71, 66, 61.
            int note = 60 + (i * seed) % 12;
            // Each event is a note-on on channel 0 at velocity 80 with delta 0, then a note-off
            // after a delta of 48 ticks. At 96 ticks per quarter note, that is half a beat per
            // note.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 80, 48, (byte) 0x80, (byte) note, 0});
        }
        // The end-of-track meta event closes the track, making it 8*8 + 4 = 68 bytes.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        Out out = data();
        // The header chunk is length 6, format 0, one track, 96 ticks per quarter note. The whole
        // file is 14 + 8 + 68 = 90 bytes.
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return out.bytes();
    }

    /** A data stream that keeps what is written to it. */
    static class Out extends DataOutputStream {
        Out() {
            // bytes() casts the inherited stream back to this buffer, which works because this
            // constructor is the only place it is set.
            super(new ByteArrayOutputStream());
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    static Out data() {
        // Each call starts a new empty buffer, so resources never share bytes.
        return new Out();
    }

    /** A 16-bit length, then one byte per character (Latin-1). */
    static void string(DataOutputStream out, String s) throws IOException {
        // writeShort and writeByte keep only the low 16 and 8 bits, so only Latin-1 text and
        // lengths under 65536 survive. "Ann Berg" becomes 00 08 followed by 8 bytes.
        out.writeShort(s.length());
        for (int i = 0; i < s.length(); i++)
            out.writeByte(s.charAt(i));
    }

    static void save(String name, Out out) throws IOException {
        write(name, out.bytes());
    }

    static void write(String name, byte[] bytes) throws IOException {
        // Try-with-resources closes the file even if the write fails; an existing file of the same
        // name is replaced.
        try (FileOutputStream file = new FileOutputStream(DIR + name)) {
            file.write(bytes);
        }
    }
}

/** The text tables: id, then text; "\\N" breaks a line. */
class Texts {
    /**
     * Pairs are ascending ids followed by text; gaps in the ids are allowed, since texts writes
     * each id as given.
     */
    static final String[] EN = {
        "0", "Do you want sound?",
        "1", "YES",
        "2", "NO",
        "3", "OK",
        "4", "QUIT",
        "5", "BACK",
        "8", "PLEASE WAIT",
        "9", "HIGH SCORES",
        "10", "OPTIONS",
        "11", "SOUND",
        "12", "SOUND ON",
        "13", "SOUND: MENUS ONLY",
        "14", "OFF",
        "15", "HELP",
        "16", "ABOUT",
        "19", "PAUSE",
        "20", "HELP",
        "28", "MAIN MENU",
        "29", "QUICK RACE",
        "31", "SINGLE RACE",
        "32", "CAREER",
        "33", "TROPHIES",
        "34", "TUTORIAL",
        "35", "VENUE\\NTraining ground\\NA quiet track to learn the karts.",
        "36", "CITY RING\\NTrack 1\\NA fast ring through the old town.",
        "37", "VENUE 2\\NTrack 1\\NA second venue.",
        "45", "HARBOUR\\NTrack 3\\NTight corners along the docks.",
        "46", "FOREST\\NTrack 1\\NA long ring through the woods.",
        "47", "DESERT\\NTrack 1\\NSand on every corner.",
        "48", "MOUNTAIN\\NTrack 1\\NSteep curves high up.",
        "49", "ICE PARK\\NTrack 3\\NSlippery and fast.",
        "50", "STADIUM\\NTrack 3\\NThe big arena.",
        "51", "GRAND PRIX\\NTrack 3\\NThe hardest venue of all.",
        "53", "You have no money left for repairs.",
        "55", "RESET PROGRESS",
        "56", "Steer with left and right (4 and 6). Press fire (5) when the start gauge is green: too early is a false start. Drive four laps and pass every part of the track in each lap. Walls stop your kart and cost you time. The red hazards end the race at once. The right soft key pauses the race: from the pause menu you can resume, restart, switch the music or go back to the main menu. In a single race three rivals drive with you; the first over the line after four laps wins. The result table lists the finishing order with the points and your time.",
        "57", "In the career you register with a team and race for it through a whole season. Each team match has fifteen races: thirteen in the schedule, then a heat and a final. The winner of a race gets 3 points, the others 2, 1 and 0. After the league come the group round, the semifinals and the final. Prize money pays for your garage. The league table is sorted by points, then by the difference of race points. Win the final to lift the cup and light the trophy in your cabinet. Between the stages you can visit the garage. Your progress is saved after every round, so you can leave and come back later.",
        "59", "CONTROLS",
        "60", "CAREER",
        "61", "GARAGE",
        "62", "PRESS FIRE TO START",
        "63", "SEASON OVER",
        "64", "START SEASON",
        "65", "SEASON OVER",
        "66", "GARAGE",
        "67", "REGISTRATION",
        "68", "VERSION",
        "71", "ENGINE",
        "72", "RACE",
        "73", "NO RESULT",
        "75", "RESTART",
        "76", "PLAYER",
        "80", "RED DEVILS",
        "81", "BLUE SHARKS",
        "82", "GREEN HORNETS",
        "83", "YELLOW JACKETS",
        "84", "BLACK PANTHERS",
        "85", "WHITE WOLVES",
        "86", "SILVER ARROWS",
        "87", "GOLDEN EAGLES",
        "89", "LANE",
        "91", "TYRES",
        "92", "BODY",
        "97", "PRIZE",
        "98", "CASH",
        "109", "Trophy cabinet.",
        "110", "Win the cup with your team to light the trophy.",
        "111", "",
        "112", "",
        "113", "CUP",
        "114", "",
        "115", "SKIP",
        "116", "TIME",
        "117", "Race again?",
        "118", "RACE",
        "122", "MENU",
        "123", "Try again?",
        "128", "TEAM",
        "129", "NAME",
        "130", "DELETE",
        "131", "REPAIR",
        "132", "MAX LEVEL",
        "133", "Stage 1: make a valid start. Wait for the gauge, then press fire.",
        "134", "Stage 2: drive half a lap without leaving the track.",
        "135", "Stage 3: drive four clean laps.",
        "136", "Tutorial complete! Now try a race.",
        "137", "Well done! On to the next stage.",
        "138", "That did not work.",
        "140", "RESUME",
        "141", "STAGE 1",
        "142", "STAGE 2",
        "143", "STAGE 3",
        "144", "STAGE 4",
        "145", "STAGE 5",
        "146", "STAGE 6",
        "147", "STAGE 7",
        "148", "STAGE 8",
        "149", "STAGE 9",
        "150", "STAGE 10",
        "151", "STAGE 11",
        "152", "STAGE 12",
        "153", "STAGE 13",
        "154", "STAGE 14",
        "155", "GROUP ROUND 1",
        "156", "GROUP ROUND 2",
        "157", "SEMIFINAL 1",
        "158", "SEMIFINAL 2",
        "159", "FINAL 1",
        "160", "FINAL 2",
        "161", "FINAL 3",
        "162", "FINAL 4",
        "163", "TOTAL",
        "164", "POINTS",
        "165", "LEAGUE TABLE",
        "166", "This venue is locked.",
        "167", "-",
        "168", "FALSE START",
        "169", "FAULT",
        "170", "CHAMPIONS",
        "180", "CUP WINNER\\NWin the cup with your team.",
        "181", "FIRST WIN\\NWin a team match.",
        "182", "VETERAN\\NWin more than six home matches.",
        "183", "ON A ROLL\\NWin several matches in a row.",
        "184", "AWAY WIN\\NWin a match away from home.",
        "185", "RICH\\NEarn a big prize.",
        "186", "TYCOON\\NSave up a fortune.",
        "187", "TOP OF THE TABLE\\NLead the league table.",
        "188", "ACHIEVEMENTS",
        "189", "NOTES",
        "190", "ACHIEVEMENTS",
        "191", "Races without you are being decided...",
        "192", "REPAIR",
        "193", "ATHLETE",
        "194", "UPGRADE",
        "195", "Tutorial complete!",
        "196", "In the garage you repair the wear of engine, tyres and body, and buy upgrades for tyres and body. Worn parts make your kart slower in the next race. Every repair and every upgrade has its price, taken from your cash. Leave the garage with the left soft key when you are done. Parts wear in every match, so check the garage after each stage. When you have no money left, the garage cannot help you any more. Upgrades have three levels each, and every level makes the part stronger and costs more than the one before. Wear is shown as the condition left in percent.",
        "197", "Race again?",
        "200", "A kart racing game for your phone.\\NGood luck on the track!",
        "202", "Reset all progress?",
        "203", "Kart League <VER>\\NGet ready!",
        "204", "Quit the game?",
    };

    /**
     * Holds a subset of the English ids, with the same id/text pairing.
     */
    static final String[] DE = {
        "0", "Möchtest du Ton?",
        "1", "JA",
        "2", "NEIN",
        "3", "OK",
        "4", "BEENDEN",
        "5", "ZURÜCK",
        "8", "BITTE WARTEN",
        "9", "BESTENLISTE",
        "10", "OPTIONEN",
        "11", "TON",
        "12", "TON AN",
        "13", "TON: NUR MENÜS",
        "14", "AUS",
        "15", "HILFE",
        "16", "ÜBER",
        "19", "PAUSE",
        "20", "HILFE",
        "28", "HAUPTMENÜ",
        "29", "SCHNELLES RENNEN",
        "31", "EINZELRENNEN",
        "32", "KARRIERE",
        "33", "POKALE",
        "34", "TRAINING",
        "55", "FORTSCHRITT LÖSCHEN",
        "59", "STEUERUNG",
        "60", "KARRIERE",
        "61", "WERKSTATT",
        "75", "NEUSTART",
        "140", "WEITER",
        "182", "VETERAN\\NGewinne mehr als sechs Heimspiele.",
        "188", "ERFOLGE",
        "202", "Allen Fortschritt löschen?",
        "204", "Spiel beenden?",
    };
}
