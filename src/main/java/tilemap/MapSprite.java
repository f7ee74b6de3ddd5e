package tilemap;

public class MapSprite extends MapElement {

	//Sprite Coordinates P(x,y)
	private int x,y;

	//Transform
	private byte transform;

	//If the animation is active and update it
	private boolean active;

	/**
	 * Starts inactive until a sequence is set.
	 */
	public MapSprite( MapData data , int x , int y ) {
		super(data);
		this.x = x;
		this.y = y;
	}

	//Set X coordinate
	public void setX(int x) {
		this.x = x;
	}
	
	//Set Y coordinate
	public void setY(int y) {
		this.y = y;
	}

	//Animation is now active
	public void onSequenceStart() {
		active = true;
	}

	//Animation frame is now paused
	public void onSequenceEnd() {
		// Called when the last frame ends; isActive then reports false.
		active = false;
	}

	//Whether the animation is active
	public boolean isActive(){
		return active;
	}

	//Set transform
	public void setTransform( byte transform ) {
		this.transform = transform;
	}

	//Get transform
	public byte getTransform(){
		return transform;
	}

	//Get X coordinate
	public int getX() {
		return x;
	}

	//Get Y coordinate
	public int getY() {
		return y;
	}

	/**
	 * Moves relative to the current position, taking deltas rather than coordinates.
	 */
	public void move( int x , int y ) {
		this.x += x;
		this.y += y;
	}
}
