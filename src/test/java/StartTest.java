/*
 * Starts the game midlet in the emulator and checks its drawn pixels against the bitmaps read from
 * font.dat. The first test waits for the game's state to reach 49, takes a screenshot, and matches
 * six prompt glyphs plus two corner labels cell by cell. The second test draws a string with a
 * char the font lacks into an off-screen image. Each test stores its phone in the shared field so
 * the @After method can stop it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

/** GameMidlet starts in MicroEmulator and paints the music prompt (state 49) with /font.dat. */
public class StartTest {
    Phone phone;

    @After
    public void stop() {
        phone.stop();
    }

    /** Reads font.dat: a count, the glyph size, then each char with its rows of two bytes. */
    static Map<Character, byte[]> glyphs() throws IOException {
        Map<Character, byte[]> glyphs = new HashMap<Character, byte[]>();
        try (DataInputStream in = new DataInputStream(new FileInputStream("src/main/resources/font.dat"))) {
            // The header's size is the byte count of each glyph, so a glyph with 12 rows of 2
            // bytes has size 24.
            int count = in.readShort();
            int size = in.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                char c = (char) in.readShort();
                byte[] rows = new byte[size];
                in.readFully(rows);
                glyphs.put(c, rows);
            }
        }
        return glyphs;
    }

    /** Asserts that the screen at x,y shows the glyph of c, white on black. */
    static void assertGlyph(BufferedImage screen, byte[] glyph, char c, int x, int y) {
        for (int row = 0; row < glyph.length / 2; row++) {
            for (int col = 0; col < 12; col++) {
                // Byte row*2 holds columns 0–7, high bit first, and byte row*2+1 holds columns
                // 8–11; for example, col 9 tests bit 0x40 of the second byte.
                boolean set = (glyph[row * 2 + col / 8] & (128 >> (col % 8))) != 0;
                // The mask drops alpha so only RGB is compared.
                int rgb = screen.getRGB(x + col, y + row) & 0xffffff;
                assertEquals(c + " at " + col + "," + row, set ? 0xffffff : 0, rgb);
            }
        }
    }

    @Test
    public void musicPromptIsPaintedWithTheFont() throws Exception {
        phone = Phone.start("GameMidlet");
        Class<?> game = phone.gameClass("Game");
        Phone.waitUntil("state 49", () -> ((Number) Phone.get(game, "currentState")).intValue() == 49);
        BufferedImage screen = phone.screenshot();
        Map<Character, byte[]> glyphs = glyphs();
        String prompt = "是否开启音乐";
        for (int i = 0; i < prompt.length(); i++) {
            // Six 12-px glyphs are 72 px wide and centred, so glyph i starts at x = 52 + 12i, y =
            // 103.
            assertGlyph(screen, glyphs.get(prompt.charAt(i)), prompt.charAt(i), (176 - 72) / 2 + i * 12, (224 - 18) / 2);
        }
        // Bottom corners: y = 206, at x = 2 and x = 162.
        assertGlyph(screen, glyphs.get('是'), '是', 2, 224 - 18);
        assertGlyph(screen, glyphs.get('否'), '否', 176 - 14, 224 - 18);
    }

    @Test
    public void aCharMissingFromTheFontIsSkipped() throws Exception {
        phone = Phone.start("GameMidlet");
        Object font = Phone.get(phone.gameClass("Game"), "textRenderer");
        Image image = Image.createImage(36, 16);
        Phone.call(font, "drawString", "是\u2603否", 0, 0, 0, image.getGraphics());
        int[] third = new int[12 * 16];
        // This copies the 12x16 block that starts at x = 24.
        image.getRGB(third, 0, 12, 24, 0, 12, 16);
        assertTrue(Arrays.stream(third).anyMatch(p -> (p & 0xffffff) == 0));
    }
}
