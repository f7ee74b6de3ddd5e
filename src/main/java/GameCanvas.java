/*
 * A full-screen canvas whose own paint draws nothing; it serves as a set of static drawing and
 * loading helpers over state shared with Game and with the canvas held by GameMidlet. fillArea
 * fills rectangles in one of two ways: through a cached background image, or by refilling
 * Game.pixelBuffer only when the colour changes and blitting it, in quarter-height strips for
 * large areas. Other helpers cut sprite sheets into frames, draw digit strings from a strip image,
 * and reuse one shared Sprite for transformed drawing. The rest load images and resource headers
 * and parse text, UTF-8 bytes and big-endian integers. screenWidth and screenHeight start at 0 and
 * must be set before fillArea or Cursor.move can give sensible results.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas {

	public static int frameX = 0;
	public static int frameY = 0;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int cellSize = 15;
	public static int offsetX = 0;
	public static int offsetY = 0;
	public static int gridSize = 15;

	/**
	 * Anchor used by every image draw here, so x and y always name an image's top-left corner.
	 */
	static final int anchorTopLeft = Graphics.LEFT | Graphics.TOP;
	static final Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	static final Font labelFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_BOLD, Font.SIZE_SMALL);

	static int frameCount = 6;
	static int itemCount = 5;

	/**
	 * Key constants hold the character codes of the keypad keys, so they compare directly with
	 * MIDP key codes for the number, star and pound keys.
	 */
	static final byte KEY_NUM0 = '0';
	static final byte KEY_NUM1 = '1';
	static final byte KEY_NUM2 = '2';
	static final byte KEY_NUM3 = '3';
	static final byte KEY_NUM4 = '4';
	static final byte KEY_NUM5 = '5';
	static final byte KEY_NUM6 = '6';
	static final byte KEY_NUM7 = '7';
	static final byte KEY_NUM8 = '8';
	static final byte KEY_NUM9 = '9';
	static final byte KEY_STAR = '*';
	static final byte KEY_POUND = '#';
	static final byte dirUp = 1;
	static final byte dirDown = 2;
	static final byte dirLeft = 3;
	static final byte dirRight = 4;
	static final byte actionFire = 5;
	static final byte actionBack = 6;
	static final byte actionMenu = 7;

	/**
	 * Full-screen mode lets the drawing helpers use the whole display.
	 */
	public GameCanvas() {
		super();
		setFullScreenMode(true);
	}

	/**
	 * Fills a w-by-h area with one colour. If useBackground is true, the cached background image is
	 * refilled only when the colour changes, and then the background is drawn. Otherwise the
	 * shared pixel buffer is drawn straight to g.
	 */
	public static void fillArea(Graphics g, int color, int x, int y, int w,
			int h, boolean useBackground) {
		if (useBackground) {
			if (color != GameMidlet.gameCanvas.backgroundColor) {
				// The first colour change only sets the inStrips. Each later change triggers a refresh
				// before the refill.
				if (Game.backgroundDrawn) {
					GameMidlet.gameCanvas.redrawAll = true;
					GameMidlet.gameCanvas.refresh();
				} else {
					Game.backgroundDrawn = true;
				}
				// Builds a w*h array of the colour, ten entries per pass up to the largest
				// multiple of 10 and then the remainder. For example, w=7 and h=3 give size 21 and
				// end 20, leaving one pixel for the second loop.
				int size = w * h;
				int[] rgb = new int[size];
				int end = size / 10 * 10;
				int i = 0;
				while (i < end) {
					rgb[i] = color;
					i++;
					rgb[i] = color;
					i++;
					rgb[i] = color;
					i++;
					rgb[i] = color;
					i++;
					rgb[i] = color;
					i++;
					rgb[i] = color;
					i++;
					rgb[i] = color;
					i++;
					rgb[i] = color;
					i++;
					rgb[i] = color;
					i++;
					rgb[i] = color;
					i++;
				}
				i = end;
				while (i < size) {
					rgb[i] = color;
					i++;
				}
				// The fill lands at (0,0) of the background image whatever x and y are, with alpha
				// processing on.
				GameMidlet.gameCanvas.backgroundImage.getGraphics().drawRGB(rgb, 0, w, 0, 0,
						w, h, true);
				// Storing the colour means the next call with the same colour skips the refill and
				// only draws the background.
				GameMidlet.gameCanvas.backgroundColor = color;
			}
			// The background is drawn on every useBackground call, whether or not the colour
			// changed.
			GameMidlet.gameCanvas.drawBackground(g);
			return;
		}
		// Strips are used when a full-width area is taller than a quarter of the screen, or when
		// the area has more pixels than the buffer. On a 240x320 screen quarterHeight is 80, so a
		// 240x100 fill is drawn in strips.
		boolean inStrips = false;
		int quarterHeight = screenHeight >> 2;
		if (h > quarterHeight && w == screenWidth || w * h > Game.pixelBuffer.length) {
			inStrips = true;
		}
		// The buffer is refilled only when the colour changes, always for
		// screenWidth*quarterHeight entries, so it must hold at least that many. The fill runs in
		// stages: blocks of 1000, then 100, then 10, then single entries. With 176x208, size is
		// 176*52=9152, end 9000, endMid 9100, endSmall 9150, and two entries are set one by one.
		if (Game.pixelBufferColor != color) {
			int size = screenWidth * quarterHeight;
			int end = size / 1000 * 1000;
			int i = 0;
			while (i < end) {
				fillPixels100(i, color);
				i += 100;
				fillPixels100(i, color);
				i += 100;
				fillPixels100(i, color);
				i += 100;
				fillPixels100(i, color);
				i += 100;
				fillPixels100(i, color);
				i += 100;
				fillPixels100(i, color);
				i += 100;
				fillPixels100(i, color);
				i += 100;
				fillPixels100(i, color);
				i += 100;
				fillPixels100(i, color);
				i += 100;
				fillPixels100(i, color);
				i += 100;
			}
			int endMid = (size - end) / 100 * 100 + end;
			i = end;
			while (i < endMid) {
				fillPixels100(i, color);
				i += 100;
			}
			int endSmall = (size - endMid) / 10 * 10 + endMid;
			i = endMid;
			while (i < endSmall) {
				fillPixels10(i, color);
				i += 10;
			}
			for (i = endSmall; i < size; i++) {
				Game.pixelBuffer[i] = color;
			}
			Game.pixelBufferColor = color;
		}
		if (inStrips) {
			// The buffer only covers a quarter of the screen, so draw in four strips
			for (int j = 0; j < 4; j++) {
				g.drawRGB(Game.pixelBuffer, 0, w, x, y + (h >> 2) * j,
						w, h >> 2, true);
			}
		} else {
			g.drawRGB(Game.pixelBuffer, 0, w, x, y, w, h, true);
		}
	}

	/**
	 * Writes ten consecutive entries starting at index; the caller must keep index+10 within the
	 * buffer.
	 */
	public static void fillPixels10(int index, int color) {
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
	}

	/**
	 * Writes one hundred consecutive entries starting at index; the caller must keep index+100
	 * within the buffer.
	 */
	public static void fillPixels100(int index, int color) {
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
		Game.pixelBuffer[index] = color;
		index++;
	}

	/**
	 * The strip image holds equal cells of digitWidth: digits 0 to 9, then '/', '-' and '+' as
	 * cells 10, 11 and 12. The hashCode of a one-character string equals its char code, so
	 * subtracting 48 gives the cell number. Each character is clipped to one cell and the image is
	 * shifted left by cell*digitWidth. For example, "12" at x=10 with digitWidth 8 and spacing 2
	 * places '2' at 21 and draws the image at 21-16=5. The caller's clip is restored at the end.
	 */
	public static void drawNumberString(Graphics g, Image img, String str, int x,
			int y, int digitWidth, int spacing) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int digit = 0;
		for (int i = 0; i < str.length(); i++) {
			digit = str.substring(i, i + 1).hashCode();
			int sx = i * (digitWidth + 1 + spacing) + x;
			int sy = y;
			if (digit == '/') {
				digit = 58;
			}
			if (digit == '-') {
				digit = 59;
			}
			if (digit == '+') {
				digit = 60;
			}
			digit -= 48;
			g.setClip(sx, sy, digitWidth, img.getHeight());
			g.drawImage(img, sx - digit * digitWidth, sy,
					anchorTopLeft);
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

	public void paint(Graphics g) {
	}

	public static void drawImageIfPresent(Graphics g, Image image, int x, int y) {
		if (image != null) {
			g.drawImage(image, x, y, anchorTopLeft);
		}
	}

	/**
	 * Draws the top-left width-by-height part of image, mirrored when flip is set.
	 */
	public static void drawFrame(Graphics g, Image image, int x, int y, int width, int height,
			boolean flip) {
		g.drawRegion(image, 0, 0, width, height, flip ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
				x, y, 0);
	}

	/**
	 * One Sprite is reused across all calls, created on first use and otherwise given the new
	 * image. The whole image is a single frame, so transform applies to all of it.
	 */
	public static void drawSprite(Graphics g, Image spriteImage, int x, int y,
			int transform) {
		if (Game.sharedSprite == null) {
			Game.sharedSprite = new Sprite(spriteImage, spriteImage.getWidth(),
					spriteImage.getHeight());
		} else {
			Game.sharedSprite.setImage(spriteImage, spriteImage.getWidth(),
					spriteImage.getHeight());
		}
		Game.sharedSprite.setTransform(transform);
		Game.sharedSprite.setPosition(x, y);
		Game.sharedSprite.paint(g);
	}

	/**
	 * Tiles are taken row by row. The negative offset gives negative fx and fy, because Java's %
	 * and / keep the sign. For a 64x32 sheet cut into 16x16 tiles, i=5 gives offset -80, fx=-16
	 * and fy=-16, which is column 1 of row 1. Pixels that read back as -1 (opaque white) become 0
	 * (fully transparent). A frameIndex of 0 or more returns only that tile in a one-element
	 * array; a negative frameIndex returns every tile.
	 */
	public static Image[] splitImageMasked(Image image, int width, int height,
			int frameIndex) {
		int offset = 0;
		int fx = 0;
		int fy = 0;
		int cols = image.getWidth() / width;
		int rows = image.getHeight() / height;
		Image[] frames = new Image[cols * rows];
		for (int i = 0; i < cols * rows; i++) {
			frames[i] = Image.createImage(width, height);
			// The negative offset shifts the sheet so the wanted tile lands at the origin
			fx = offset % image.getWidth();
			fy = offset / image.getWidth() * height;
			offset -= width;
			if (frameIndex >= 0 && frameIndex == i) {
				Image[] single = new Image[1];
				single[0] = Image.createImage(width, height);
				single[0].getGraphics().drawImage(image, fx, fy,
						anchorTopLeft);
				int[] rgb = new int[width * height];
				single[0].getRGB(rgb, 0, width, 0, 0, width, height);
				for (int j = 0; j < rgb.length; j++) {
					if (rgb[j] == -1) {
						rgb[j] = 0;
					}
				}
				single[0] = Image.createRGBImage(rgb, width, height, true);
				rgb = null;
				return single;
			} else {
				frames[i].getGraphics().drawImage(image, fx, fy,
						anchorTopLeft);
				int[] rgb = new int[width * height];
				frames[i].getRGB(rgb, 0, width, 0, 0, width, height);
				for (int j = 0; j < rgb.length; j++) {
					if (rgb[j] == -1) {
						rgb[j] = 0;
					}
				}
				frames[i] = Image.createRGBImage(rgb, width, height, true);
				rgb = null;
			}
		}
		return frames;
	}

	/**
	 * Cuts tiles exactly as splitImageMasked does, but keeps every pixel as read, including white.
	 */
	public static Image[] splitImage(Image image, int width, int height,
			int frameIndex) {
		int offset = 0;
		int cols = image.getWidth() / width;
		int rows = image.getHeight() / height;
		Image[] frames = new Image[cols * rows];
		for (int i = 0; i < cols * rows; i++) {
			frames[i] = Image.createImage(width, height);
			int fx = offset % image.getWidth();
			int fy = offset / image.getWidth() * height;
			offset -= width;
			if (frameIndex >= 0 && frameIndex == i) {
				Image[] single = new Image[1];
				single[0] = Image.createImage(width, height);
				single[0].getGraphics().drawImage(image, fx, fy,
						anchorTopLeft);
				int[] rgb = new int[width * height];
				single[0].getRGB(rgb, 0, width, 0, 0, width, height);
				single[0] = Image.createRGBImage(rgb, width, height, true);
				rgb = null;
				return single;
			} else {
				frames[i].getGraphics().drawImage(image, fx, fy,
						anchorTopLeft);
				int[] rgb = new int[width * height];
				frames[i].getRGB(rgb, 0, width, 0, 0, width, height);
				frames[i] = Image.createRGBImage(rgb, width, height, true);
				rgb = null;
			}
		}
		return frames;
	}

	/**
	 * Returns null after printing the stack trace when the resource cannot be loaded.
	 */
	public Image loadImage(String path) {
		Image img = null;
		try {
			img = Image.createImage(path);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img;
	}

	/**
	 * Everything from the first '.' is replaced by ".png" and the result is prefixed with "/npc",
	 * so "/a.gif" loads "/npc/a.png". A name with no dot makes substring throw, so null is
	 * returned.
	 */
	public static Image loadNpcImage(String nameImg) {
		Image img = null;
		try {
			int index = nameImg.indexOf(".");
			String fileName = nameImg.substring(0, index);
			fileName += ".png";
			System.out.println("nameImg==========" + nameImg + ":::" + fileName + ":::" + index);
			img = Image.createImage("/npc" + fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img;
	}

	/**
	 * Reads at most four bytes and decodes them with the platform's default encoding; a shorter
	 * read leaves zero bytes in the rest. A missing resource or failed read returns "".
	 */
	public String readResourceHeader(String path) {
		String value = "";
		InputStream is = null;
		byte[] buffer = new byte[4];
		try {
			is = getClass().getResourceAsStream(path);
			is.read(buffer);
			is.close();
			value = new String(buffer);
			is = null;
		} catch (Exception e) {
			is = null;
		}
		return value;
	}

	/**
	 * n counts from 1, and each search resumes after the previous match, so matches never overlap.
	 * For example, "a,b,c" with n=2 and "," gives 3. When fewer than n matches exist, str.length()
	 * is returned.
	 */
	public static int indexOfNth(String str, int n, String pattern) {
		int idx = 0;
		int count = 0;
		int lastPos = 0;
		while (true) {
			idx = str.indexOf(pattern, lastPos);
			count++;
			if (idx == -1) {
				return str.length();
			}
			if (count == n) {
				return idx;
			}
			lastPos = idx + pattern.length();
		}
	}

	/**
	 * Returns 0 for null or non-numeric text, so a result of 0 cannot tell "0" from a failed
	 * parse.
	 */
	public static int parseIntSafe(String s) {
		try {
			return Integer.valueOf(s).intValue();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The lead bits choose the form: top bit clear means one byte, top bit set with 0x20 clear
	 * means two bytes, and otherwise three bytes. For example, E4 B8 AD gives
	 * (4<<12)+(0x38<<6)+0x2D = 0x4E2D, and C3 A9 gives 0xC0+0x29 = 0xE9. The char array of count*2
	 * always has room, because each byte yields at most one char.
	 */
	public static String decodeUtf8(byte[] bytes, int offset, int count) {
		char[] chars = new char[count * 2];
		int pos = 0;
		int outPos = 0;
		while (pos < count) {
			try {
				char c;
				if ((bytes[pos + offset] & 128) != 0) {
					if ((bytes[pos + offset] & 32) != 0) {
						c = (char) ((bytes[pos + offset] & 15) << 12);
						c += (bytes[pos + 1 + offset] & 63) << 6;
						c += bytes[pos + 2 + offset] & 63;
						pos += 3;
					} else {
						c = (char) ((bytes[pos + offset] & 31) << 6);
						c += bytes[pos + 1 + offset] & 63;
						pos += 2;
					}
				} else {
					c = (char) bytes[pos + offset];
					pos++;
				}
				chars[outPos++] = c;
			} catch (Exception e) {
				// a sequence cut off by the end of the array ends the text
				break;
			}
		}
		// A leading byte-order mark (EF BB BF gives 0xFEFF) is not part of the text.
		int start = (outPos > 0 && chars[0] == 0xFEFF) ? 1 : 0;
		return new String(chars, start, outPos - start);
	}

	/**
	 * Reads only the first four bytes, most significant first, so the array needs at least four.
	 * For example, 00 00 01 02 gives 258.
	 */
	public static int readBigEndianInt(byte[] buffer) {
		return ((buffer[0] & 255) << 24) | ((buffer[1] & 255) << 16)
				| ((buffer[2] & 255) << 8)
				| (buffer[3] & 255);
	}

	/**
	 * The font is not consulted: every character counts as 12 pixels, so "abc" measures 36.
	 */
	public static int stringWidth(String text, Font f) {
		int total = 0;
		for (int i = 0; i < text.length(); i++) {
			total += 12;
		}
		return total;
	}
}
