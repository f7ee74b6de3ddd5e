package tilemap;

public interface SpriteController {
	/**
	 * These state values are not read anywhere in this project.
	 */
	public final static int STATE_STOPPED = 0;
	public final static int STATE_PLAYING = 1;
	public final static int STATE_PAUSED = 2;
	public final static int STATE_LOOPING = 3;

	public int getX();
	public int getY();
	public byte getTransform();
	public void move( int x , int y );
	public void restart();
}
