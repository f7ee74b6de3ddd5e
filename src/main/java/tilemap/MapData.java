package tilemap;

import java.util.Vector;

public class MapData {

	//First and last frame index of each sequence
	public short[] frameRanges;

	//Frame indexes, durations and dX,dY movement information
	public short[] frames;

	//Each drawing command has an element index, X, Y and a type
	public short[] drawCommands;

	//Image frame information is X, Y, W, H
	public short[] imageRegions;

	//Anchor W, H information
	public short[] anchorSizes;

	//Index of the first image frame of each image group
	public short[] imageStartIndex;

	//Arc information
	//W, H ( short , short ), start and arc angle ( short , short )
	//and a Color (int)
	public int[] arcs;

	//Line information
	//End point X,Y ( short , short ) and a Color ( int )
	public int[] lines;

	//Rect information
	//W, H ( short , short ) and a Color ( int )
	public int[] rects;

	//RoundRect information
	//W, H ( short , short ), arc W, H ( short , short ) and a Color ( int )
	public int[] roundRects;

	//True when each image group holds one image set per frame
	boolean nested;

	//Buffered images collections
	Vector imageGroups = new Vector();

	//First and last drawCommands index of each frame
	short[] commandRanges;

	/**
	 * nested follows the nested argument of MapLoader.load and picks how imageGroups is laid out.
	 */
	protected MapData( boolean nested ) {
		this.nested = nested;
	}
}
