package font;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * API for BitmapFont Usage
 */
public class BitmapFont {
    /**
     * Maps each Short char code to its raw bitmap bytes; drawChar and drawCharBuffered draw
     * nothing for a char with no entry.
     */
    private Hashtable glyphs;
    private int[] pixels;
    private int glyphSize;
    private int width, height;
    private boolean buffered;

    /**
     * Headers: GlyphCount<short> GlyphSize<byte>
     * <p/>
     * Each glyph follows as CharCode<short> and GlyphSize bytes of bitmap data
     *
     * @param fntFile      Bitmap font to load
     * @param useBuffer    Set to true to allocate the pixel buffer used by
     *                     drawCharBuffered() and drawStringBuffered()
     *                     Set to false if usage is only from drawChar()
     */
    public BitmapFont(String fntFile, boolean useBuffer) {
        buffered = useBuffer;
        glyphs = new Hashtable();
        loadGlyphs(fntFile);
    }

    /**
     * A failed read is reported and closes the stream, leaving only the glyphs read so far.
     */
    private void loadGlyphs(String file) {
        InputStream is = getClass().getResourceAsStream(file);
        DataInputStream dis = new DataInputStream(is);
        try {
            // Get the total amount of glyphs specified in the bitmap font
            int charCount;
            charCount = dis.readShort();
            // Get glyph size information
            glyphSize = dis.readByte();
            // Each row is two bytes of 8 pixels, so the row count is half the byte count; a
            // 32-byte glyph gives 16 rows, 16 pixels wide.
            width = (glyphSize / 2);
            // Height uses the same halving, so glyphs are square only when glyphSize is 32.
            height = (glyphSize / 2);
            // adjust the font's pixel buffer
            if (buffered) {
                // One int per pixel: 16 columns times height rows.
                pixels = new int[height * 16 /*(8+8)*/];
            }
            // read all the glyphs into memory
            Short charCode = null;
            byte[] glyph = null;
            for (int i = 0; i < charCount; i++) {
                charCode = new Short(dis.readShort());
                glyph = new byte[glyphSize];
                dis.readFully(glyph);
                // A repeated char code replaces the earlier glyph.
                glyphs.put(charCode, glyph);
            }
            // clear memory
            dis.close();
            dis = null;
            is.close();
            is = null;
            charCode = null;
            glyph = null;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                is.close();
            } catch (IOException ce) {
            }
        }
    }

    /**
     * Plots each set bit as a one-pixel line; bit 7 of a row byte is the leftmost pixel.
     */
    public void drawChar(char chr, int x, int y, int color, Graphics g) {
        byte[] glyph = (byte[]) glyphs.get(new Short((short) chr));
        if (glyph == null) return;
        g.setColor(color);
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < 2; w++) {
                for (int p = 0; p < 8; p++) {
                    // Row h starts at byte h*2; w picks the left or right 8-pixel half.
                    if ((glyph[(h << 1) + w] & (128 >> p)) != 0) {
                        g.drawLine(x + (w << 3) + p, y + h, x + (w << 3) + p, y + h);
                    }
                }
            }
        }
    }

    /**
     * Draws nothing unless the font was built with useBuffer, since pixels is only allocated
     * then.
     */
    public void drawCharBuffered(char chr, int x, int y, int color, Graphics g) {
        if (!buffered) return;
        int index = 0;
        byte[] glyph = (byte[]) glyphs.get(new Short((short) chr));
        if (glyph == null) return;
        for (int h = 0; h < height; h++) {
            for (int w = 0; w < 2; w++) {
                for (int p = 0; p < 8; p++) {
                    // The buffer is shared by every call, so each pixel is reset and unset bits
                    // stay transparent.
                    pixels[index] = 0; // needs to be cleared before being used again
                    if ((glyph[(h << 1) + w] & (128 >> p)) != 0) {
                        pixels[index] = color;
                    }
                    index++;
                }
            }
        }
        // Scan length 16 matches the 16-pixel row width in the buffer; alpha is processed so zero
        // pixels do not paint.
        g.drawRGB(pixels, 0, 16, x, y, 16, height, true);
    }

    public void drawString(String string, int x, int y, int color, Graphics g) {
        if (string != null) {
            char[] chars = string.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                drawChar(chars[i], x, y, color, g);
                // Advances by getWidth, which is glyphSize/2, not the 16-pixel drawn width.
                x += getWidth();
            }
            chars = null;
        }
    }

    public void drawStringBuffered(String string, int x, int y, int color, Graphics g) {
        if (string != null) {
            char[] chars = string.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                drawCharBuffered(chars[i], x, y, color, g);
                x += getWidth();
            }
            chars = null;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * After this every draw call fails, as glyphs is null.
     */
    public void release() {
        glyphs = null;
        pixels = null;
        System.gc();
    }
}
