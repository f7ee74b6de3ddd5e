/*
 * Drives a MapElement's animation for a SpriteController: position, transform and movement are
 * read from and applied to the target, and a finished sequence calls its restart.
 */
package tilemap;

public class SpriteAdapter extends MapElement {
	
	private SpriteController target;
	
	public SpriteAdapter( MapData data , SpriteController target ) {
		super(data);
		this.target = target;
	}

	public void onSequenceStart() {}

	public void onSequenceEnd() {
		target.restart();
	}
	
	public byte getTransform(){
		return target.getTransform();
	}

	public int getX() {
		return target.getX();
	}

	public int getY() {
		return target.getY();
	}

	public void move( int x , int y ) {
		target.move( x , y );
	}
}
