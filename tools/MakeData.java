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
            byte[] png = blankPng(size[0], size[1], cell[0], cell[1]);
            if (f[0].startsWith("/")) write(OUT.resolve(f[0].substring(1)), png);
            else {
                String[] p = f[0].split("/", 2);                        // "co/nn.i" -> co.pak, nn.i
                paks.computeIfAbsent(p[0], k -> new TreeMap<>()).put(p[1], png);
            }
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
                } else if (TEXT_EXT.contains(ext(name))) {
                    entries.put(name, text(Files.readString(p)));
                } else {
                    entries.put(name, Files.readAllBytes(p));
                }
            }
        }
        return entries;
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

    // UTF-8 with a BOM first (GameCanvas.decodeUtf8 drops the first char) and CR line ends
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
    static byte[] blankPng(int w, int h, int cw, int ch) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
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
