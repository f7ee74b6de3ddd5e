package tilemap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * Animated element drawn from MapData. A sequence selects a range of frames.
 * Each frame has duration information, plus dX,dY movement, and a range of
 * draw commands (image frames, arcs, lines, rects, round rects and anchors).
 * Transform 1 mirrors the element horizontally, transform 2 vertically.
 *
 */

public abstract class MapElement {

	//Internal properties
	private MapData data;
	private int sequence;
	private int frame;
	private int frameCount;
	private int loopFrame;
	private int frameTick;
	private int commandList;

	//Anchor properties
	private int[] result = new int[4];

	//Flipping Type Modes
	private final byte TYPE_IMAGE = 0b00000000;
	/**
	 * Image types keep bit 0 clear; bits 1 and 2 give the flip and bits 3 up the group.
	 */
	private final byte TYPE_IMAGE_FLIP_H = 0b00000010;
	private final byte TYPE_IMAGE_FLIP_V = 0b00000100;

	//Primitive Type Modes
	private final byte TYPE_ARC = 0b00000001;
	private final byte TYPE_ARC_FILLED = 0b00000011;
	private final byte TYPE_LINE = 0b00000101;
	private final byte TYPE_RECT = 0b00000111;
	private final byte TYPE_RECT_FILLED = 0b00001001;
	private final byte TYPE_ROUND_RECT = 0b00001011;
	private final byte TYPE_ROUND_RECT_FILLED = 0b00001101;
	/**
	 * Marks an anchor point; paint draws nothing for it.
	 */
	private final byte TYPE_ANCHOR = 0b00001111;

	//Basic Construction
	public MapElement( MapData data ) {
		this.data = data;
	}

	//Set the sequence ID for current sprite and animate it
	public void setSequence( int seqIndex ) {
		sequence = seqIndex;
		int index = sequence << 1;
		// Inclusive range, so frames 4 to 7 give a count of 4.
		frameCount = data.frameRanges[index + 1] - data.frameRanges[index] + 1;
		setFrame( 0 );
		// Runs after setFrame so the callback sees frame 0 already in place.
		onSequenceStart();
	}

	//Get current sequenceID
	public int getSequence() {
		return sequence;
	}

	public int getFrameTick() {
		return frameTick;
	}

	//Get how many frames the current sequence has
	public int getFrameCount() {
		return frameCount;
	}

	//Get the frameID for current sprite
	public int getFrame() {
		return frame;
	}

	//Set the frameID for current sprite
	public void setFrame( int frame ) {
		this.frame = frame;
		frameTick = 0;
		// Frame is relative to the sequence start; no range check is made.
		int index = ( data.frameRanges[ sequence << 1 ] + frame );
		commandList = data.frames[ index << 2 ];
	}

	//Frame to continue from when the sequence ends; negative stops at the last frame
	public void setLoopFrame( int loopIndex ) {
		loopFrame = loopIndex;
	}

	//Get how many sequences were logged
	public int getSequenceCount() {
		return ( data.frameRanges.length >>> 1 );
	}

	//Get how many anchor commands there are in the current frame
	public int countAnchors() {
		int count = 0;
		// Commands are four shorts; the loop skips three to reach each type.
		int i = data.commandRanges[ commandList << 1 ];
		short end = data.commandRanges[ ( commandList << 1 ) + 1 ];
		// The stored end is the last index, so with i < end the final command is still reached,
		// because its type is read at end itself.
		while( i < end ) {
			i += 3;
			byte type = (byte)data.drawCommands[ i++ ];
			if( type == TYPE_ANCHOR ) count++;
		}
		return count;
	}

	//Look for an anchor point in the current frame
	public int[] findAnchor( int anchorNumber ) {
		int count = -1;
		int i = data.commandRanges[ commandList << 1 ];
		short end = data.commandRanges[ ( commandList << 1 ) + 1 ];
		while( i < end ) {
			short sizeIndex = data.drawCommands[ i++ ];
			int anchorX = data.drawCommands[ i++ ];
			int anchorY = data.drawCommands[ i++ ];
			byte type = (byte)data.drawCommands[ i++ ];
			if( type == TYPE_ANCHOR ) {
				++count;
				if( count == anchorNumber ) {
					// Reuses i for the anchorSizes index; the loop ends here since the method returns.
					i = ( sizeIndex << 1 );
					result[2] = data.anchorSizes[ i ];
					result[3] = data.anchorSizes[ i + 1 ];

					byte pTransform = getTransform();
					if( pTransform == 1 ) {
						// Mirroring about the element's origin also shifts by the anchor width so
						// the box stays put: x=3, w=4 gives -7.
						anchorX = -anchorX - result[2];
					}
					else if( pTransform == 2 ) {
						anchorY = -anchorY - result[3];
					}

					result[0] = ( anchorX + getX() );
					result[1] = ( anchorY + getY() );
					return result;
				}
			}
		}
		return null;
	}

	//Update this sprite's current frame
	public void advanceFrame() {
		int index = ( data.frameRanges[ sequence << 1 ] + frame );
		// A frame lasts duration+1 ticks, since the tick starts at 0 and advances before moving
		// on.
		if( frameTick < data.frames[ ( index << 2 ) + 1 ] ) {
			frameTick++;
		}
		else {
			if( frame >= ( frameCount - 1 ) ) {
				// Called before the loop check, so a looping sprite gets it on every wrap.
				onSequenceEnd();
				if( loopFrame < 0 ) {
					return;
				}
				else {
					// One less because setFrame below adds one.
					frame = loopFrame - 1;
				}
			}
			setFrame( frame + 1 );

			index = ( data.frameRanges[ sequence << 1 ] + frame );
			short movX = data.frames[ ( index << 2 ) + 2 ];
			short movY = data.frames[ ( index << 2 ) + 3 ];
			// Horizontal mirroring reverses horizontal movement, and likewise for vertical.
			int dX = ( getTransform() == 1 )?-movX:movX;
			int dY = ( getTransform() == 2 )?-movY:movY;
			move( dX , dY );

			frameTick++;
		}
	}

	//Draw current frame to g
	public void paint( Graphics g ) {

		//Iterate all commands inside frame, if any
		int i = data.commandRanges[ commandList << 1 ];
		short end = data.commandRanges[ ( commandList << 1 ) + 1 ];

		//Store Master Clip
		int clipX = g.getClipX(); int clipY = g.getClipY(); int clipWidth = g.getClipWidth(); int clipHeight = g.getClipHeight();

		while( i < end ) {

			//Gather draw properties
			short index = data.drawCommands[ i++ ];
			int x = data.drawCommands[ i++ ];
			int y = data.drawCommands[ i++ ];
			byte type = (byte)data.drawCommands[ i++ ];

			//Draw this block
			drawElement( g , x , y , index , type );

			//Restore Master Clip
			g.setClip( clipX , clipY , clipWidth , clipHeight );
		}
	}

	//Draw a single command according to its type
	protected void drawElement( Graphics g , int x , int y , int index , byte type ) {
		//Image commands have the low bit clear
		if( ( type & 1 ) == 0 ) {
			// Bits 1 and 2 shifted down give the flip mode: 0 none, 1 horizontal, 2 vertical.
			drawImageFrame( g , x , y , (byte)( ( type & 0b11111000 ) >> 3 ) , index , (byte)( ( type & 0b00000111 ) >> 1 ) );
		}
		else if( type == TYPE_ARC || type == TYPE_ARC_FILLED ) {
			index = ( index * 5 );
			drawArc( g , x , y , data.arcs[ index ] , data.arcs[ index + 1 ] , data.arcs[ index + 2 ] , data.arcs[ index + 3 ] , data.arcs[ index + 4 ] , ( type == TYPE_ARC_FILLED )  );
		}
		else if( type == TYPE_LINE ) {
			index = ( index * 3 );
			drawLine( g , x , y , data.lines[ index ] , data.lines[ index + 1 ] , data.lines[ index + 2 ] );
		}
		else if( type == TYPE_RECT || type == TYPE_RECT_FILLED ) {
			index = ( index * 3 );
			drawRect( g , x , y , data.rects[ index ] , data.rects[ index + 1 ] , data.rects[ index + 2 ] , ( type == TYPE_RECT_FILLED ) );
		}
		else if( type == TYPE_ROUND_RECT || type == TYPE_ROUND_RECT_FILLED ) {
			index = ( index * 5 );
			drawRoundRect( g , x , y , data.roundRects[ index ] , data.roundRects[ index + 1 ] , data.roundRects[ index + 2 ] , data.roundRects[ index + 3 ] , data.roundRects[ index + 4 ] , ( type == TYPE_ROUND_RECT_FILLED ) );
		}
	}

	//Draw specific shape (used by drawElement)
	protected void drawImageFrame( Graphics g , int x , int y , byte group , int region , byte commandFlip ){

		//Get the width and height for current frame and image based on active matrix
		int i = ( region << 2 );
		int rx = data.imageRegions[ i++ ];
		int ry = data.imageRegions[ i++ ];
		short width = data.imageRegions[ i++ ];
		short height = data.imageRegions[ i++ ];

		//Combine the command's flip with the element's transform; skip if both flip differently
		byte trans = 0;
		byte pTransform = getTransform();
		// Matching flips cancel out; a horizontal flip with a vertical one has no image variant
		// and is not drawn.
		if( commandFlip == pTransform ) {
			trans = 0;
		}
		else if( ( commandFlip == 0 ) || ( pTransform == 0 ) ) {
			trans = (byte)( commandFlip + pTransform );
		}
		else {
			return;
		}

		//Realign anchors
		if(pTransform == 1){
			x = -x - width;
		}
		else if(pTransform == 2){
			y = -y - height;
		}

		//Draw Image
		if( data.nested ) {
			try{
				// A missing image variant or out-of-range region is skipped silently.
				g.drawImage(((Image[][])data.imageGroups.elementAt( group ))[region - data.imageStartIndex[ group ]][trans] , x + getX() , y + getY() , Graphics.TOP | Graphics.LEFT );
			}
			catch(Exception e){
			}
		}
		else {
			Image[] imageGroup = ((Image[])data.imageGroups.elementAt( group ));
			// In a strip image the source region is mirrored too: a 100-wide image with rx=10 and
			// width 20 gives rx=70.
			if(trans==1) rx = imageGroup[0].getWidth() - width - rx;
			else if(trans==2) ry = imageGroup[0].getHeight() - height - ry;

			int drawX = x + getX();
			int drawY = y + getY();
			// Clips to the frame so only this region of the strip shows.
			g.clipRect( drawX , drawY , width , height );
			g.drawImage( imageGroup[trans] , drawX - rx , drawY - ry , Graphics.TOP | Graphics.LEFT );
		}
	}

	//Draw specific shape (used by drawElement)
	protected void drawArc( Graphics g , int x , int y , int width , int height , int startAngle , int arcAngle , int iColor , boolean bFilled ) {

		//Realign anchors
		byte pTransform = getTransform();
		if(pTransform == 1){
			x = -x - width;
		}
		else if(pTransform == 2){
			y = -y - height;
		}

		//Draw Shape
		int drawX = x + getX();
		int drawY = y + getY();
		g.setColor( iColor );
		if( bFilled ) {
			g.fillArc( drawX, drawY , width , height , startAngle , arcAngle );
		}
		else {
			g.drawArc( drawX, drawY , width , height , startAngle , arcAngle );
		}
	}

	//Draw specific shape (used by drawElement)
	protected void drawLine( Graphics g , int x1 , int y1 , int x2 , int y2 , int iColor ) {

		//Realign anchors
		byte pTransform = getTransform();
		if(pTransform == 1){
			// Lines have no width, so mirroring only negates the ends.
			x1 = -x1;
			x2 = -x2;
		}
		else if(pTransform == 2){
			y1 = -y1;
			y2 = -y2;
		}

		//Draw Shape
		int drawX1 = x1 + getX();
		int drawX2 = x2 + getX();
		int drawY1 = y1 + getY();
		int drawY2 = y2 + getY();
		g.setColor( iColor );
		g.drawLine( drawX1 , drawY1 , drawX2 , drawY2 );
	}

	//Draw specific shape (used by drawElement)
	protected void drawRect( Graphics g , int x , int y , int width , int height , int iColor , boolean bFilled ) {
		g.setColor( iColor );

		//Realign anchors
		byte pTransform = getTransform();
		if(pTransform == 1){
			x = -x - width;
		}
		else if(pTransform == 2){
			y = -y - height;
		}

		//Draw Shape
		int drawX = x + getX();
		int drawY = y + getY();
		if( bFilled ) {
			g.fillRect( drawX, drawY , width , height );
		}
		else {
			g.drawRect( drawX, drawY , width , height );
		}
	}

	//Draw specific shape (used by drawElement)
	protected void drawRoundRect( Graphics g , int x , int y , int width , int height , int arcWidth , int arcHeight , int iColor , boolean bFilled ) {

		//Realign anchors
		byte pTransform = getTransform();
		if(pTransform == 1){
			x = -x - width;
		}
		else if(pTransform == 2){
			y = -y - height;
		}

		//Draw Shape
		int drawX = x + getX();
		int drawY = y + getY();
		g.setColor( iColor );
		if( bFilled ) {
			g.fillRoundRect( drawX, drawY , width , height , arcWidth , arcHeight );
		}
		else {
			g.drawRoundRect( drawX, drawY , width , height , arcWidth , arcHeight );
		}
	}

	//Called when a new sequence is set
	protected abstract void onSequenceStart();

	//Called when the sequence has played its last frame
	protected abstract void onSequenceEnd();
	
	//Get associated transform for current sprite
	protected abstract byte getTransform();

	//X position
	protected abstract int getX();

	//Y position
	protected abstract int getY();

	//Manipulate coordinate position
	protected abstract void move(int x , int y);
}
