/*
 * MakeData: writes the game's data files into src/main/resources from the plain sources in data/.
 * Run from the repository root:   java tools/MakeData.java
 *
 * It makes:
 *  - <name>.pak for every folder data/<name>/ (ResourceArchive format: 3 x s32 BE totalSize,
 *    tableSize, entryCount; table of s32 BE size + name + 0x0D; entries raw, in table order).
 *      X.arm.tsv / X.spr.tsv / X.ski.tsv  -> binary table X.arm|.spr|.ski (u16 BE row count, then
 *          12 | 18 | 10 s16 BE per row) and text table X.ars|.sps|.sks ("name|second|" per row);
 *      .s .txt .ars .sps .sks files       -> UTF-8 text with a leading BOM and CR line ends;
 *      other files                        -> copied raw.
 *  - the blank placeholder PNGs listed in data/images.txt (loose, or as entries of a .pak);
 *  - the loose animations listed in data/anims.txt (tilemap.MapLoader .anu format, see
 *    data/README.md): one sequence of N one-tick frames that all draw one blank image region,
 *    plus that image as a blank PNG;
 *  - font.dat (BitmapFont format: s16 BE count, u8 24, then count x (s16 BE char, 12 rows of 2
 *    bytes, 12 px wide)) with a glyph for every char in string/char literals of src/main/java,
 *    in the data/ text files, printable ASCII and the full-width forms; rendered with AWT from the
 *    Debian font fonts-wqy-zenhei;
 *  - 0.mid .. 7.mid: silent one-track Standard MIDI files.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import javax.imageio.ImageIO;

public class MakeData {
    static final Path DATA = Path.of("data"), OUT = Path.of("src/main/resources"), SRC = Path.of("src/main/java");
    static final Map<String, Integer> COLUMNS = Map.of("arm", 12, "spr", 18, "ski", 10);
    static final Map<String, String> TEXT_OF = Map.of("arm", "ars", "spr", "sps", "ski", "sks");
    static final Set<String> TEXT_EXT = Set.of("s", "txt", "ars", "sps", "sks");
    static final String[] FONTS = {"WenQuanYi Zen Hei Sharp", "WenQuanYi Zen Hei", "Noto Sans CJK SC"};

    public static void main(String[] args) throws Exception {
        Files.createDirectories(OUT);
        Map<String, Map<String, byte[]>> paks = new TreeMap<>();
        try (Stream<Path> dirs = Files.list(DATA)) {
            for (Path d : dirs.filter(Files::isDirectory).sorted().collect(Collectors.toList()))
                paks.put(d.getFileName().toString(), readPakFolder(d));
        }
        for (String line : Files.readAllLines(DATA.resolve("images.txt"))) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            if (f[0].isEmpty()) continue;
            int[] size = dims(f[1]), cell = f.length > 2 ? dims(f[2]) : size;
            if (size[0] % cell[0] != 0 || size[1] % cell[1] != 0) throw new IllegalStateException("not whole cells: " + line);
            byte[] png = blankPng(size[0], size[1], cell[0], cell[1], line.contains(" opaque"));
            if (f[0].startsWith("/")) loose(f[0], f[1], png);
            else {
                String[] p = f[0].split("/", 2);                        // "co/nn.i" -> co.pak, nn.i
                paks.computeIfAbsent(p[0], k -> new TreeMap<>()).put(p[1], png);
            }
        }
        for (String line : Files.readAllLines(DATA.resolve("anims.txt"))) {
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");      // file frames image WxH x,y
            if (f[0].isEmpty()) continue;
            int[] size = dims(f[3]);
            String[] at = f[4].split(",");
            write(OUT.resolve(f[0].substring(1)), anu(f[0], Integer.parseInt(f[1]), size, Integer.parseInt(at[0]), Integer.parseInt(at[1])));
            loose(f[2], f[3], blankPng(size[0], size[1], size[0], size[1], false));
        }
        for (Map.Entry<String, Map<String, byte[]>> e : paks.entrySet()) {
            write(OUT.resolve(e.getKey() + ".pak"), pak(e.getValue()));
            System.out.println(e.getKey() + ".pak: " + e.getValue().keySet());
        }
        write(OUT.resolve("font.dat"), font(fontChars()));
        for (int i = 0; i <= 7; i++) write(OUT.resolve(i + ".mid"), silentMidi());
    }

    static int[] dims(String s) {
        String[] p = s.split("x");
        return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
    }

    static void write(Path p, byte[] b) throws IOException {
        Files.createDirectories(p.toAbsolutePath().getParent());
        Files.write(p, b);
    }

    static final Map<String, String> LOOSE = new HashMap<>();     // loose PNG written -> its size

    static void loose(String path, String size, byte[] png) throws IOException {
        String old = LOOSE.put(path, size);
        if (old != null && !old.equals(size)) throw new IllegalStateException(path + " is both " + old + " and " + size);
        write(OUT.resolve(path.substring(1)), png);
    }

    // MapLoader .anu: 1 sequence of `frames` frames (duration byte 0 = one tick each), all using
    // command list 0 = one image command (region 0 at x,y, type 0 = group 0, no flip); region 0
    // = the whole w x h image; no arcs, lines, rects, round rects or anchors.
    static byte[] anu(String name, int frames, int[] wh, int x, int y) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(0);
        o.writeUTF(name);
        o.writeByte(1);                                     // sequences
        o.writeShort(0); o.writeShort(frames - 1);          // first and last frame
        o.writeShort(frames);
        for (int i = 0; i < frames; i++) { o.writeShort(0); o.writeByte(0); o.writeShort(0); o.writeShort(0); }
        o.writeShort(4);                                    // shorts of draw commands
        o.writeShort(1);                                    // command lists
        o.writeShort(1); o.writeShort(0); o.writeShort(x); o.writeShort(y); o.writeByte(0);
        o.writeShort(1);                                    // image regions
        o.writeByte(1);                                     // image groups
        o.writeShort(1); o.writeShort(0); o.writeShort(0); o.writeShort(wh[0]); o.writeShort(wh[1]);
        for (int i = 0; i < 5; i++) o.writeShort(0);        // arcs, lines, rects, round rects, anchors
        return bytes.toByteArray();
    }

    static String ext(String name) {
        return name.substring(name.lastIndexOf('.') + 1);
    }

    // ---------- archive entries ----------
    static Map<String, byte[]> readPakFolder(Path dir) throws IOException {
        Map<String, byte[]> entries = new TreeMap<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path p : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                String name = p.getFileName().toString();
                if (name.startsWith(".") || name.endsWith(".md")) continue;
                if (name.endsWith(".tsv")) {
                    String base = name.substring(0, name.length() - 4);          // e.g. 1.arm
                    String kind = ext(base);
                    String stem = base.substring(0, base.length() - kind.length()); // e.g. 1.
                    table(Files.readAllLines(p), COLUMNS.get(kind), base, entries);
                    entries.put(stem + TEXT_OF.get(kind), text(tableText(Files.readAllLines(p))));
                } else if (name.endsWith(".m.txt")) {
                    map(Files.readAllLines(p), name.substring(0, name.length() - 6), entries);
                } else if (TEXT_EXT.contains(ext(name))) {
                    entries.put(name, text(Files.readString(p)));
                } else {
                    entries.put(name, Files.readAllBytes(p));
                }
            }
        }
        return entries;
    }

    // X.m.txt -> map X.m and its tile sheet X.i. First line: cell width and height; then the grid,
    // one char a cell ('.' floor, '#' wall, an upper-case letter: floor with the script of its key
    // line, which runs on stepping in; a lower-case letter: wall whose script runs on fire);
    // then key lines "A name.s". X.m: u8 w, h, cell w, h; 2 bytes a cell (layer 0, layer 1:
    // frame+1, negative = blocked); u8 key count, keys (u16 cell index, u8 length, name).
    // X.i: frame 0 (floor) light grey, frame 1 (wall) dark grey.
    static void map(List<String> lines, String stem, Map<String, byte[]> out) throws IOException {
        String[] cell = lines.get(0).trim().split("\\s+");
        int cw = Integer.parseInt(cell[0]), ch = Integer.parseInt(cell[1]);
        List<String> grid = new ArrayList<>();
        Map<Character, String> keys = new TreeMap<>();
        for (String l : lines.subList(1, lines.size())) {
            if (l.matches("[A-Za-z] \\S+")) keys.put(l.charAt(0), l.substring(2));
            else if (!l.isBlank()) grid.add(l);
        }
        int w = grid.get(0).length(), h = grid.size();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[] {(byte) w, (byte) h, (byte) cw, (byte) ch});
        ByteArrayOutputStream k = new ByteArrayOutputStream();
        int count = 0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                char c = grid.get(y).charAt(x);
                b.write(c == '#' || Character.isLowerCase(c) ? -2 : 1);
                b.write(0);
                if (keys.containsKey(c)) {
                    byte[] n = keys.get(c).getBytes(StandardCharsets.US_ASCII);
                    int at = y * w + x;
                    k.write(at >> 8); k.write(at); k.write(n.length); k.write(n);
                    count++;
                }
            }
        b.write(count);
        k.writeTo(b);
        out.put(stem + ".m", b.toByteArray());
        BufferedImage sheet = new BufferedImage(cw * 2, ch, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        g.setColor(new Color(0xe0e0e0));
        g.fillRect(0, 0, cw, ch);
        g.setColor(new Color(0x606060));
        g.fillRect(cw, 0, cw, ch);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(sheet, "png", png);
        out.put(stem + ".i", png.toByteArray());
    }

    static List<String[]> rows(List<String> lines) {
        return lines.stream().filter(l -> !l.isBlank() && !l.startsWith("#"))
                .map(l -> l.split("\t")).collect(Collectors.toList());
    }

    // u16 BE row count, then per row `cols` s16 BE values taken from the tsv columns 3..
    static void table(List<String> lines, int cols, String name, Map<String, byte[]> out) throws IOException {
        List<String[]> rows = rows(lines);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(rows.size());
        for (String[] r : rows) {
            if (r.length != cols + 2) throw new IllegalStateException(name + ": row needs 2+" + cols + " fields: " + String.join(" ", r));
            for (int c = 0; c < cols; c++) {
                int v = Integer.parseInt(r[c + 2].trim());
                if (v < Short.MIN_VALUE || v > Short.MAX_VALUE) throw new IllegalStateException(name + ": " + v);
                o.writeShort(v);
            }
        }
        out.put(name, bytes.toByteArray());
    }

    // "first|second|" for every row, in one line (splitLocalized keeps everything between bars)
    static String tableText(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String[] r : rows(lines)) {
            if ((r[0] + r[1]).contains("|")) throw new IllegalStateException("'|' in " + r[0]);
            sb.append(r[0]).append('|').append(r[1]).append('|');
        }
        return sb.toString();
    }

    // UTF-8 with a BOM first (GameCanvas.decodeUtf8 drops it) and CR line ends
    static byte[] text(String s) {
        if (s.startsWith("\uFEFF")) s = s.substring(1);
        s = s.replace("\r\n", "\r").replace('\n', '\r');
        if (s.codePoints().anyMatch(c -> c > 0xFFFF)) throw new IllegalStateException("char outside the BMP");
        return ("\uFEFF" + s).getBytes(StandardCharsets.UTF_8);
    }

    static byte[] pak(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream table = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(table);
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            byte[] b = e.getValue(), name = e.getKey().getBytes(StandardCharsets.US_ASCII);
            if (b.length > Short.MAX_VALUE) throw new IllegalStateException(e.getKey() + " is over 32767 bytes");
            if (b.length >= 4 && b[0] == 10 && b[1] == 11 && b[2] == 12 && b[3] == 33)
                throw new IllegalStateException(e.getKey() + " starts like a packed entry");
            if (name.length == 0 || e.getKey().contains("\r") || !e.getKey().matches("[\\x21-\\x7e]+"))
                throw new IllegalStateException("bad entry name " + e.getKey());
            t.writeInt(b.length);
            t.write(name);
            t.write(0x0D);
            data.write(b);
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(all);
        o.writeInt(12 + table.size() + data.size());
        o.writeInt(table.size());
        o.writeInt(entries.size());
        table.writeTo(o);
        data.writeTo(o);
        return all.toByteArray();
    }

    // ---------- images and music ----------
    static byte[] blankPng(int w, int h, int cw, int ch, boolean opaque) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        if (opaque) {                                                   // a background: flat grey
            g.setColor(new Color(0xd0d0d0));
            g.fillRect(0, 0, w, h);
        }
        g.setColor(new Color(0x808080));
        for (int y = 0; y < h; y += ch)
            for (int x = 0; x < w; x += cw) g.drawRect(x, y, cw - 1, ch - 1);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // format 0, 1 track, 96 ticks per beat; one silent note event, end of track after 384 ticks
    static byte[] silentMidi() {
        int[] v = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                   'M', 'T', 'r', 'k', 0, 0, 0, 9, 0x00, 0x90, 60, 0, 0x83, 0x00, 0xFF, 0x2F, 0x00};
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    // ---------- font ----------
    static SortedSet<Character> fontChars() throws IOException {
        SortedSet<Character> chars = new TreeSet<>();
        for (char c = 0x20; c <= 0x7E; c++) chars.add(c);
        for (char c = 0xFF01; c <= 0xFF5E; c++) chars.add(c);              // full-width forms
        for (char c : "\u3000\u3001\u3002\u300C\u300D\u300E\u300F\u201C\u201D\u2018\u2019\u2026\u2014\u00B7".toCharArray()) chars.add(c);
        List<Path> files;
        try (Stream<Path> s = Files.walk(SRC)) { files = s.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList()); }
        for (Path p : files) literalChars(unescapeUnicode(Files.readString(p)), chars);
        try (Stream<Path> s = Files.walk(DATA)) { files = s.filter(Files::isRegularFile).collect(Collectors.toList()); }
        for (Path p : files) {
            String e = ext(p.toString());
            if (e.equals("tsv") || TEXT_EXT.contains(e)) for (char c : Files.readString(p).toCharArray()) chars.add(c);
        }
        chars.removeIf(c -> c < 0x20 || c == 0xFEFF || Character.isSurrogate(c));
        return chars;
    }

    // the compiler's first step: \\uXXXX escapes (preceded by an even number of backslashes)
    static String unescapeUnicode(String s) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                int j = i + 1;
                if (j < s.length() && s.charAt(j) == 'u') {
                    while (s.charAt(j) == 'u') j++;
                    sb.append((char) Integer.parseInt(s.substring(j, j + 4), 16));
                    i = j + 3;
                    continue;
                }
                sb.append(c);
                if (j < s.length()) sb.append(s.charAt(j));     // keep the escaped char (e.g. \\)
                i = j;
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    // chars inside string and char literals, skipping comments; escapes are resolved
    static void literalChars(String s, Set<Character> out) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '/') { i = s.indexOf('\n', i); if (i < 0) return; }
            else if (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '*') { i = s.indexOf("*/", i + 2) + 1; if (i <= 0) return; }
            else if (c == '"' || c == '\'') {
                for (i++; i < s.length() && s.charAt(i) != c; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        char e = s.charAt(++i);
                        if (e >= '0' && e <= '7') {
                            int j = i, v = 0;
                            while (j < s.length() && j < i + 3 && s.charAt(j) >= '0' && s.charAt(j) <= '7') v = v * 8 + s.charAt(j++) - '0';
                            d = (char) v; i = j - 1;
                        } else d = "btnfr".indexOf(e) >= 0 ? "\b\t\n\f\r".charAt("btnfr".indexOf(e)) : e;
                    }
                    out.add(d);
                }
            }
        }
    }

    static byte[] font(SortedSet<Character> chars) throws IOException {
        Font font = null;
        for (String name : FONTS) {
            Font f = new Font(name, Font.PLAIN, 12);
            if (f.getFamily().equals(name)) { font = f; break; }
        }
        if (font == null) throw new IllegalStateException("no CJK font: apt-get install -y fonts-wqy-zenhei");
        BufferedImage img = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(chars.size());
        o.writeByte(24);
        List<Character> missing = new ArrayList<>();
        for (char c : chars) {
            if (!font.canDisplay(c)) missing.add(c);
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, 12, 12);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf(c), (12 - fm.charWidth(c)) / 2, 10);
            o.writeShort(c);
            for (int y = 0; y < 12; y++) {
                int row = 0;
                for (int x = 0; x < 12; x++) if ((img.getRGB(x, y) & 0xFF) > 127) row |= 0x8000 >> x;
                o.writeShort(row);
            }
        }
        if (!missing.isEmpty()) System.out.println("font has no glyph for " + missing.size() + " chars: " + missing);
        System.out.println("font.dat: " + chars.size() + " glyphs from " + font.getFontName());
        return bytes.toByteArray();
    }
}
