// Makes every resource the game opens, in the game's own formats: the 27 packs (/BIN, /TEXT, /F,
// sprite sheets, /SOUND), /Logo.png and /new.png. Art, sound and text are blank placeholders:
// outlined flat rectangles, silent MIDI clips and strings that show their index ("T12").
// Run: java -cp xz-1.10.jar src/build/MakePacks.java <outDir>
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class MakePacks {
    static Path out;

    public static void main(String[] args) throws IOException {
        out = Path.of(args[0]);
        Files.createDirectories(out);

        // Sizes follow where the code draws each entry on the 240x400 screen; entry #k = index k.
        pack("/BIN", raw(charMap()));                                   // char -> glyph frame map
        pack("/TEXT", lzma(text()));                                    // string table
        pack("/F", font(6, 10, 6, 3, 4), font(5, 8, 3, 2, 3));          // main font, small font
        pack("/GL", one(new Sheet(1), 16, 16, 0, 0));                   // loaded, never drawn
        pack("/ENDEMOL", one(new Sheet(1), 120, 60, -60, -30));         // logo at (120,200)
        pack("/SP", one(new Sheet(1).dim(), 240, 400, 0, 0), keyboard()); // splash; drawCell cells
        pack("/MMG", anims(new Sheet(2).dim(), 1, -120, -200, 240, 400)); // background, 2 palettes
        pack("/MT", menuBars(), frames(new Sheet(1), 8, 240, 36, 1));   // bars; title banners at (120,0)
        pack("/SOUND", sounds());                                       // 26 MIDI clips
        pack("/EP", cards());                                           // card grid
        pack("/BN", loop(60, 80, 6), loop(60, 80, 3), loop(60, 80, 2)); // shop items
        pack("/PHE", loop(16, 16, 1));                                  // selection cursor
        pack("/MM", ui(), one(new Sheet(1), 16, 16, 0, 0),              // UI; #1 never loaded
                one(new Sheet(1), 14, 14, 0, 0), one(new Sheet(1), 14, 14, 0, 0)); // card mark; #3 not drawn
        pack("/LI", anims(new Sheet(1), 1, -12, -12, 24, 24));          // spinner at (120,200)
        pack("/D", dialog(), one(new Sheet(1), 12, 8, 0, 0));           // dialog box tiles; its pointer
        pack("/PRS", body(), body(), heads(9, 3), heads(3, 1),          // character parts at (0,80)
                anims(new Sheet(1), 2, 28, 0, 44, 12), anims(new Sheet(4), 1, 18, 60, 64, 20),
                anims(new Sheet(4), 1, 18, 60, 64, 20));
        pack("/W", loop(100, 150, 30));                                 // presenter at (0,80)
        pack("/HB", one(new Sheet(1).dim(), 240, 400, -120, -200));     // background at (120,200)
        pack("/B", boxes());                                            // box grid
        pack("/CB", anims(new Sheet(1), 1, -60, -80, 120, 80),          // box at (120,400)
                frames(new Sheet(2), 90, 100, 30, 0));                  // revealed amounts
        pack("/PT", loop(110, 18, 6));                                  // value labels
        pack("/DL", loop(240, 60, 2));                                  // result banner at (0,200)
        pack("/DK", one(new Sheet(1), 120, 150, 0, 0));                 // back layer at (0,80)
        pack("/AUDIENCE", audience());
        pack("/DSG", anims(new Sheet(1).dim(), 1, -120, -200, 240, 400)); // background at (120,200)
        pack("/BO", bottomBar());
        pack("/CONG", anims(new Sheet(1), 1, -80, -50, 160, 100));      // result at (120,200)

        image("Logo.png", 240, 400);
        image("new.png", 32, 16);
    }

    // ------------------------------------------------------------------ packs

    /**
     * One chunk, no ".k" files: u16 LE entry count, u16 LE chunk count (1), u16 LE first entry (0),
     * u32 LE absolute offsets of the n entries plus the end, then the entries (flag byte + payload).
     */
    static void pack(String name, byte[]... entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        le(b, entries.length, 2);
        le(b, 1, 2);
        le(b, 0, 2);
        int pos = 6 + 4 * (entries.length + 1);
        for (byte[] e : entries) {
            le(b, pos, 4);
            pos += e.length;
        }
        le(b, pos, 4);
        for (byte[] e : entries) {
            b.write(e);
        }
        Files.write(out.resolve(name.substring(1)), b.toByteArray());
    }

    static void le(ByteArrayOutputStream b, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            b.write(v >>> (8 * i));
        }
    }

    /** Flag byte 0x00: the payload is stored as it is. */
    static byte[] raw(byte[] data) {
        byte[] e = new byte[data.length + 1];
        System.arraycopy(data, 0, e, 1, data.length);
        return e;
    }

    /** Flag byte 0x7F: an LZMA-alone stream whose header holds the real uncompressed size. */
    static byte[] lzma(byte[] data) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x7F);
        try (LZMAOutputStream z = new LZMAOutputStream(b, new LZMA2Options(), data.length)) {
            z.write(data);
        }
        return b.toByteArray();
    }

    // ------------------------------------------------------------------ text and fonts

    /** Font glyph frames: '!'..'~' are frames 0..93; space and everything else have no glyph. */
    static byte[] charMap() {
        byte[] map = new byte[256];
        Arrays.fill(map, (byte) 0xFF);
        for (int c = 33; c <= 126; c++) {
            map[c] = (byte) (c - 33);
        }
        return map;
    }

    /** A font: one box module as tall as a line, one glyph frame per character of charMap. */
    static byte[] font(int w, int h, int palettes, int leading, int spaceWidth) {
        Sheet s = new Sheet(palettes);
        s.hues = FONT_HUES;
        s.seed = 0;
        s.font = new int[] {h, leading, 1, spaceWidth};
        return frames(s, 94, w, h, 0);
    }

    /**
     * u32 LE count, u32 LE end offset of each string, UTF-8 text. Tokens sit once in the strings
     * the code replaces them in; [a|b] blocks in the texts shown through decodeText.
     */
    static byte[] text() throws IOException {
        String[] s = new String[540];
        for (int i = 0; i < s.length; i++) {
            s[i] = "T" + i;
        }
        mark(s, " ***", 131, 156, 206, 207, 209, 210, 224, 225, 226, 227, 228, 229);
        mark(s, " $$$", 187, 188, 194, 195, 337, 224, 225, 226, 227, 228, 229,
                356, 357, 358, 359, 360, 361, 362, 363);
        mark(s, " ###", 201, 202, 203, 204, 218);
        for (int[] r : new int[][] {{91, 91}, {116, 131}, {135, 138}, {156, 156}, {187, 204}, {206, 207},
                {209, 210}, {218, 218}, {220, 220}, {224, 229}, {337, 363}, {366, 366}, {371, 379}}) {
            for (int i = r[0]; i <= r[1]; i++) {
                s[i] += " [a|b]";
            }
        }
        // About: "^" becomes " " + MIDlet-Version, on a line of its own.
        s[115] = "T115 placeholder text of the about screen|^";
        s[534] = "T534 placeholder text of the screen size message";

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ByteArrayOutputStream chars = new ByteArrayOutputStream();
        le(b, s.length, 4);
        for (String t : s) {
            chars.write(t.getBytes(StandardCharsets.UTF_8));
            le(b, chars.size(), 4);
        }
        chars.writeTo(b);
        return b.toByteArray();
    }

    static void mark(String[] s, String token, int... indices) {
        for (int i : indices) {
            s[i] += token;
        }
    }

    // ------------------------------------------------------------------ sound and images

    /** 26 silent MIDI files: header, one track with a short delay and end-of-track. */
    static byte[][] sounds() {
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0};
        byte[][] e = new byte[26][];
        Arrays.fill(e, raw(midi));
        return e;
    }

    static void image(String name, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 0x606060 : 0x303030);
            }
        }
        ImageIO.write(img, "png", out.resolve(name).toFile());
    }

    // ------------------------------------------------------------------ sheets, by pack

    /** Frame 0 only: one w x h module whose top-left is at (x, y) from the frame origin. */
    static byte[] one(Sheet s, int w, int h, int x, int y) {
        s.box(w, h, x, y);
        return s.entry();
    }

    /** n frames of one w x h module, origin at its top-left (anchor 0) or top-centre (anchor 1). */
    static byte[] frames(Sheet s, int n, int w, int h, int anchor) {
        int m = s.module(w, h);
        for (int i = 0; i < n; i++) {
            s.frame(m, anchor == 1 ? -w / 2 : 0, 0, 0);
        }
        return s.entry();
    }

    /** n animations, all showing one w x h frame whose top-left is at (x, y). */
    static byte[] anims(Sheet s, int n, int x, int y, int w, int h) {
        return s.repeat(n, s.box(w, h, x, y)).entry();
    }

    /** n animations of one top-left w x h frame. */
    static byte[] loop(int w, int h, int n) {
        return anims(new Sheet(1), n, 0, 0, w, h);
    }

    /** /SP #1: drawCell frames 0..26 (9x3 keys, 26 px apart) and 27..36 (2x5 cells). */
    static byte[] keyboard() {
        Sheet s = new Sheet(2);
        int key = s.module(24, 24), cell = s.module(30, 26);
        for (int i = 0; i < 27; i++) {
            s.frame(key, i % 9 * 26, i / 9 * 26, 0);
        }
        for (int i = 0; i < 10; i++) {
            s.frame(cell, 2 + i % 5 * 33, 80 + i / 5 * 30, 0);
        }
        return s.entry();
    }

    /** /MT #0: header bar at (120,6), score box at (120,10), confirm bar at (0,280). */
    static byte[] menuBars() {
        Sheet s = new Sheet(2);
        return s.anims(s.tc(200, 20), s.tc(120, 30), s.tl(240, 40)).entry();
    }

    /** /EP #0: 0 selection, 1..40 cards (5x4 grid, 45x48 apart), 41 locked row, 42 row, 43 list bar. */
    static byte[] cards() {
        Sheet s = new Sheet(1);
        s.anims(s.box(44, 48, -2, -2)).repeat(40, s.tl(40, 44));
        return s.anims(s.tl(220, 44), s.tl(220, 44), s.tl(180, 26)).entry();
    }

    /** /MM #0: buttons, arrows, soft-key and reward icons, cursor (animations 0..43). */
    static byte[] ui() {
        Sheet s = new Sheet(1);
        int arrow = s.c(10, 14), bar = s.tc(200, 30), button = s.tc(180, 26), focus = s.tc(180, 26);
        int upDown = s.tc(20, 12), soft = s.tl(20, 10), side = s.tl(12, 16), small = s.tl(16, 12);
        int icon = s.tl(16, 16), reward = s.tl(24, 24), tiny = s.tl(10, 10);
        // animations 0-13, 14-34, 35-43
        s.anims(arrow, arrow, bar, button, focus, upDown, upDown, soft, soft, side, side, small, small, bar);
        s.anims(icon, icon, bar, icon, icon, tiny).repeat(6, reward).anims(icon).repeat(8, soft);
        return s.anims(upDown, upDown, side, side, upDown, upDown, button, focus, bar).entry();
    }

    /** /D #0: frame 0 = top edge tile, side tile, corner (frame-module k uses module k). */
    static byte[] dialog() {
        Sheet s = new Sheet(1);
        s.frame(s.module(8, 6), 0, 0, 0, s.module(6, 8), 0, 0, 0, s.module(6, 6), 0, 0, 0);
        return s.entry();
    }

    /** /PRS #0, #1: 3 palettes; anim 0 base, anims 1..3 body poses (drawn at (0,80)). */
    static byte[] body() {
        Sheet s = new Sheet(3);
        int base = s.box(60, 60, 20, 90);
        return s.anims(base, s.box(60, 50, 18, 40), s.box(60, 50, 20, 40), s.box(60, 50, 22, 40)).entry();
    }

    /** /PRS #2, #3: 4 palettes; head variant v = anim / poses. */
    static byte[] heads(int n, int poses) {
        Sheet s = new Sheet(4);
        int[] v = {s.box(32, 36, 34, 4), s.box(36, 36, 32, 4), s.box(40, 36, 30, 4)};
        for (int i = 0; i < n; i++) {
            s.anims(v[i / poses]);
        }
        return s.entry();
    }

    /**
     * /B #0: 0..23 grid boxes, 24..47 chosen box (centred), 48/49 badges (centred), 50..73 cursor
     * box (4 px wider and 6 px taller each side), 74..97 opened boxes, 98 box back.
     */
    static byte[] boxes() {
        Sheet s = new Sheet(1);
        int box = s.tl(30, 22), big = s.c(32, 32), badge = s.c(48, 48), cursor = s.tl(38, 34);
        int open = s.tl(30, 22), back = s.tl(30, 22);
        return s.repeat(24, box).repeat(24, big).anims(badge, badge).repeat(24, cursor).repeat(24, open)
                .anims(back).entry();
    }

    /** /AUDIENCE #0: anims 0..2 audience strip, 3 and 4 full-screen overlays at (0,0). */
    static byte[] audience() {
        Sheet s = new Sheet(1).dim();
        int strip = s.box(220, 120, 10, 140), full = s.tl(240, 400);
        return s.anims(strip, strip, strip, full, full).entry();
    }

    /** /BO #0: banner (anims 0, 3) at (0,280), right panel (1, 2, 4..7) at (130,280), anim 8 centred. */
    static byte[] bottomBar() {
        Sheet s = new Sheet(1);
        int left = s.tl(110, 40), right = s.tl(110, 40);
        return s.anims(left, right, right, left, right, right, right, right, s.c(40, 40)).entry();
    }

    // ------------------------------------------------------------------ sheet format

    static final int[] HUES = {0x4A78C8, 0x4AA860, 0xC85A4A, 0xC8A040, 0x8A5AC8, 0x40A8A8};
    static final int[] FONT_HUES = {0xE0E0E0, 0x70C0FF, 0x80E080, 0xFFC040, 0xFF8080, 0xD090FF};

    /**
     * A sheet entry as notes/sheet-format.md gives it (big-endian). Each palette gives the sheet
     * its own hue, shaded per module; the outline is the fill at half brightness.
     */
    static final class Sheet {
        static int count;
        final int palettes;
        int seed = count++;
        int[] hues = HUES;
        double shade = 1;
        int[] font;
        final List<int[]> modules = new ArrayList<>(), frames = new ArrayList<>(), anims = new ArrayList<>();

        Sheet(int palettes) {
            this.palettes = palettes;
        }

        /** Darker colours for full-screen backgrounds, so text and sprites stand out on them. */
        Sheet dim() {
            shade = 0.35;
            return this;
        }

        int module(int w, int h) {
            modules.add(new int[] {w, h});
            return modules.size() - 1;
        }

        /** Frame-modules as (module, x, y, flags) groups. */
        int frame(int... fm) {
            frames.add(fm);
            return frames.size() - 1;
        }

        /** A frame of one new w x h module whose top-left is at (x, y) from the frame origin. */
        int box(int w, int h, int x, int y) {
            return frame(module(w, h), x, y, 0);
        }

        int tl(int w, int h) { return box(w, h, 0, 0); }
        int tc(int w, int h) { return box(w, h, -w / 2, 0); }
        int c(int w, int h) { return box(w, h, -w / 2, -h / 2); }

        /** One animation per frame given: two aframes of 3 ticks each, showing that frame. */
        Sheet anims(int... frame) {
            for (int f : frame) {
                anims.add(new int[] {f, f});
            }
            return this;
        }

        Sheet repeat(int n, int frame) {
            for (int i = 0; i < n; i++) {
                anims(frame);
            }
            return this;
        }

        int colour(int palette, int module, double light) {
            int rgb = hues[(seed + palette) % hues.length], c = 0xFF000000;
            double k = light * (hues == FONT_HUES ? 1 : shade * (1 - 0.15 * (module % 3)));
            for (int i = 0; i < 24; i += 8) {
                c |= (int) ((rgb >> i & 0xFF) * k) << i;
            }
            return c;
        }

        byte[] entry() {
            try {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);
                d.writeShort(modules.size());
                for (int[] m : modules) {
                    d.writeShort(m[0]);
                    d.writeShort(m[1]);
                }
                d.writeByte(palettes);
                for (int p = 0; p < palettes; p++) {
                    for (int m = 0; m < modules.size(); m++) {
                        d.writeInt(colour(p, m, 1));
                        d.writeInt(colour(p, m, 0.5));
                    }
                }
                d.writeShort(frames.size());
                for (int[] fm : frames) {
                    d.writeByte(fm.length / 4);
                    for (int i = 0; i < fm.length; i += 4) {
                        d.writeShort(fm[i]);
                        d.writeShort(fm[i + 1]);
                        d.writeShort(fm[i + 2]);
                        d.writeByte(fm[i + 3]);
                    }
                }
                d.writeShort(anims.size());
                for (int[] a : anims) {
                    d.writeByte(a.length);
                    for (int f : a) {
                        d.writeShort(f);
                        d.writeByte(3);
                        d.writeShort(0);
                        d.writeShort(0);
                    }
                }
                d.writeByte(font == null ? 0 : 1);
                if (font != null) {
                    for (int v : font) {
                        d.writeByte(v);
                    }
                }
                return raw(b.toByteArray());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
