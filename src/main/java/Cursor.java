/*
 * Holds an on-screen position and drives an animated sprite through a SpriteAdapter built from the
 * map data, with this object passed in as its controller. Frame, sequence and paint calls go
 * straight to that adapter, while the position lives here and move keeps x inside the screen
 * width. setMode chooses the adapter's animation sequence, and release drops the adapter, so no
 * delegating call may follow it.
 */
import javax.microedition.lcdui.Graphics;

import tilemap.MapData;
import tilemap.MapElement;
import tilemap.SpriteAdapter;
import tilemap.SpriteController;

public class Cursor implements SpriteController {
	/**
	 * Adapter that every frame, sequence and paint call goes through; it is null after release,
	 * and any delegating call then throws NullPointerException.
	 */
	public MapElement handler;
	int posX = 0;
	int posY = 0;
	/**
	 * Starts true and only restart sets it to false in this class.
	 */
	boolean playing = true;
	public byte transform;
	public static final byte TRANSFORM_NONE = 0;
	public static final byte STATE_ACTIVE = 1;
	private static final byte MODE_A = 0;
	private static final byte MODE_B = 1;
	private static final byte MODE_C = 2;
	private static final byte DIR_NONE = 0;
	private static final byte DIR_NEXT = 1;
	/**
	 * Last value passed to setMode, kept even when that value chose no sequence.
	 */
	private int mode;
	public int frameCount;
	public int currentFrame;
	public int frameTick;
	byte kind;

	/**
	 * The adapter has to exist before setMode runs, because setMode calls setSequence on it; a new
	 * cursor starts at (0,0) on sequence 0 with no transform.
	 */
	public Cursor(MapData mapData) {
		handler = new SpriteAdapter(mapData, this);
		setMode(MODE_A);
		transform = TRANSFORM_NONE;
	}

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	public void advanceFrame() {
		handler.advanceFrame();
	}

	public void restart() {
		playing = false;
	}

	/**
	 * After the sprite is painted, the colour on g is set to 0 (black), so drawing that follows
	 * does not depend on the colour painting left behind.
	 */
	public void render(Graphics g) {
		handler.paint(g);
		g.setColor(0);
	}

	public int getX() {
		return posX;
	}

	public int getY() {
		return posY;
	}

	public int getPosXValue() {
		return posX;
	}

	public int getPosYValue() {
		return posY;
	}

	public byte getTransform() {
		return transform;
	}

	public void setLoopFrame(int frame) {
		handler.setLoopFrame(frame);
	}

	/**
	 * Asks the adapter on every call and caches the answer in the public field; getFrameTick and
	 * getFrame follow the same pattern.
	 */
	public int getFrameCount() {
		frameCount = handler.getFrameCount();
		return frameCount;
	}

	public void setFrame(int frame) {
		handler.setFrame(frame);
	}

	public int getFrameTick() {
		frameTick = handler.getFrameTick();
		return frameTick;
	}

	public int getFrame() {
		currentFrame = handler.getFrame();
		return currentFrame;
	}

	/**
	 * Only x is clamped. For example, posX 5 with dx -8 gives -3, which becomes 0, and x may equal
	 * screenWidth itself. y gets no bounds check.
	 */
	public void move(int dx, int dy) {
		posX += dx;
		posY += dy;
		if (posX < 0) {
			posX = 0;
		} else if (posX > GameCanvas.screenWidth) {
			posX = GameCanvas.screenWidth;
		}
	}

	public int getSequenceCount() {
		return handler.getSequenceCount();
	}

	public int getSequence() {
		return handler.getSequence();
	}

	/**
	 * Modes 0 to 25 select the sequence with the same number, modes 26 to 31 all reuse sequence
	 * 25, and any other value changes no sequence but is still stored as mode.
	 */
	public void setMode(int mode) {
		switch (mode) {
			case 0 :
				handler.setSequence(0);
				break;
			case 1 :
				handler.setSequence(1);
				break;
			case 2 :
				handler.setSequence(2);
				break;
			case 3 :
				handler.setSequence(3);
				break;
			case 4 :
				handler.setSequence(4);
				break;
			case 5 :
				handler.setSequence(5);
				break;

			case 6 :
				handler.setSequence(6);
				break;
			case 7 :
				handler.setSequence(7);
				break;
				
			case 8:
				handler.setSequence(8);
				break;
			case 9 :
				handler.setSequence(9);
				break;
			case 10:
				handler.setSequence(10);
				break;				
			case 11 :
				handler.setSequence(11);
				break;
			case 12 :
				handler.setSequence(12);
				break;
				
			case 13:
				handler.setSequence(13);
				break;	
			case 14: 
				handler.setSequence(14);
				break;
			case 15:
				handler.setSequence(15);
				break;
			case 16:
				handler.setSequence(16);
				break;
			case 17:
				handler.setSequence(17);
				break;
			case 18:
				handler.setSequence(18);
				break;
			case 19 :
				handler.setSequence(19);
				break;
			case 20:
				handler.setSequence(20);
				break;
			case 21 :
				handler.setSequence(21);
				break;
			case 22 :
				handler.setSequence(22);
				break;
			case 23 :
				handler.setSequence(23);
				break;
			case 24 :
				handler.setSequence(24);
				break;
			case 25 :
				handler.setSequence(25);
				break;
			case 26 :
				handler.setSequence(25);
				break;
			case 27 :
				handler.setSequence(25);
				break;	
			case 28 :
				handler.setSequence(25);
				break;
			case 29 :
				handler.setSequence(25);
				break;
			case 30 :
				handler.setSequence(25);
				break;
			case 31 :
				handler.setSequence(25);
				break;
		}
		this.mode = mode;
	}

	/**
	 * Call this only after the last use, since every delegating method dereferences handler.
	 */
	public void release() {
		handler = null;
	}
}
