/*
 * Reads a binary map resource into a new MapData in one pass and asks the ImageProvider for each
 * image group's images. Sections come in a fixed order: sequences, frames, command lists, image
 * regions, then arcs, lines, rects, round rects and anchor sizes. Draw commands must be read
 * before image regions, because the flip bits requested for each image are gathered by scanning
 * them. The MapData fields are set only after the whole stream has been read; any failure is
 * rethrown once the stream is closed.
 */
package tilemap;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class MapLoader {

	public static MapData load( String resource , boolean nested , ImageProvider imgLoader ) throws Exception {
		if ( imgLoader == null ) {
			throw new IllegalArgumentException("Image Loader cannot be null");
		}

		MapData data = new MapData( nested );

		DataInputStream stream = null;
		
		short[] _frames,_commandRanges,_drawCommands,_frameRanges,_imageRegions,_imageStarts;
		int[] _arcData,_lineData,_rectData,_roundRectData;
		short[] _anchorData;
		
		try {
			// The resource is resolved through String's class, so a name without a leading slash
			// is looked up relative to the java/lang package.
			stream = new DataInputStream(new String().getClass().getResourceAsStream( resource ));
			
			stream.readShort();
			stream.readUTF();

			byte sequenceCount = stream.readByte();
			_frameRanges = new short[sequenceCount << 1];
			for( int i = 0; i < sequenceCount; i++ ) {
				_frameRanges[ 2 * i ] = stream.readShort();
				_frameRanges[ 2 * i + 1 ] = stream.readShort();
			}

			short frameCount = stream.readShort();
			// Each frame takes four shorts: command list index, a duration compared against
			// frameTick (stored from one byte), then dX and dY; MapElement reads them at frame <<
			// 2.
			_frames = new short[ frameCount * 4 ];
			for( int i = 0; i < frameCount; i++ ) {
				_frames[ 4 * i ] = stream.readShort();
				_frames[ 4 * i + 1 ] = stream.readByte();
				_frames[ 4 * i + 2 ] = stream.readShort();
				_frames[ 4 * i + 3 ] = stream.readShort();
			}

			short size = stream.readShort();
			// size counts shorts, four per command, so for example 40 shorts give drawCount 10.
			int drawCount = ( size >> 2 );
			_drawCommands = new short[ size ];

			short numData = stream.readShort();
			int p = 0;
			
			_commandRanges = new short[numData << 1];
			for( int i = 0; i < numData; i++ ) {
				_commandRanges[ 2 * i ] = (short)p;
				
				short commandCount = stream.readShort();
				for( int j = 0; j < commandCount; j++ ) {
					_drawCommands[p++] = stream.readShort();
					_drawCommands[p++] = stream.readShort();
					_drawCommands[p++] = stream.readShort();
					_drawCommands[p++] = stream.readByte();
				}

				// The stored end is the last filled index, not one past it; MapElement's loops
				// still stop after the last command, which starts three shorts before it, and an
				// empty list (end below start) draws nothing.
				_commandRanges[ 2 * i + 1 ] = (short)( p - 1 );
			}

			size = stream.readShort();
			byte groupCount = stream.readByte();

			_imageRegions = new short[ size << 2 ];
			int idx = 0;
			// Start offset of each image group within imageRegions, counted in image frames.
			_imageStarts = new short[ groupCount ];
			int total = 0;
			for( int i = 0; i < groupCount; i++ ) {
				_imageStarts[ i ] = (short)total;

				numData = stream.readShort();
				Image[][] imageGroup = new Image[numData][];
				for( int j = 0; j < numData; j++ ) {

					short x = _imageRegions[ idx++ ] = stream.readShort();
					short y = _imageRegions[ idx++ ] = stream.readShort();
					short width = _imageRegions[ idx++ ] = stream.readShort();
					short height = _imageRegions[ idx++ ] = stream.readShort();

					if(nested) {
						int cmd = 0;
						byte flipBits = 0;
						// For each region, every command is scanned: an image command (low bit
						// clear) of this group that points at this region ORs in its flip bits, so
						// flags 2 and 4 give flipBits 6 and filters 3.
						while( cmd < drawCount  ) {
							int cmdPos = cmd << 2;
							short region = _drawCommands[ cmdPos ];
							short property = _drawCommands[ cmdPos + 3 ];
							byte group = (byte)( ( property & 0xF8 ) >> 3 );

							// group == i is tested first, so imageStarts is read only for a group
							// whose start has already been set.
							if( group == i && ( property & 1 ) == 0 && ( region - _imageStarts[ group ] ) == j ) flipBits |= property & 7;
							cmd++;
						}
						imageGroup[j] = imgLoader.loadImageRegions( resource ,  i , x , y , width , height , flipBits >> 1 );
					}
				}
				total += numData;
				
				if(nested) {
					data.imageGroups.addElement( imageGroup );
				}
				else {
					// Without nesting, flips are gathered for the whole group and one image set is
					// loaded per group.
					byte flipBits = 0;
					for( int j = 0; j < drawCount; j++ ) {
						int cmdPos = j << 2;
						short property = _drawCommands[ cmdPos + 3 ];
						if( ( property & 1 ) == 0 && ( ( property & 0xF8 ) >> 3 ) == i ) flipBits |= property & 7;
					}
					data.imageGroups.addElement( imgLoader.loadImages( resource , i , flipBits >> 1 ) );
				}
			}

			size = stream.readShort();
			_arcData = new int[ size * 5 ];
			for( int i = 0; i < size; i++ ) {
				_arcData[ 5 * i ] = stream.readShort();
				_arcData[ 5 * i + 1 ] = stream.readShort();
				_arcData[ 5 * i + 2 ] = stream.readShort();
				_arcData[ 5 * i + 3 ] = stream.readShort();
				_arcData[ 5 * i + 4 ] = stream.readInt();
			}

			size = stream.readShort();
			_lineData = new int[ size * 3 ];
			for( int i = 0; i < size; i++ ) {
				_lineData[ 3 * i ] = stream.readShort();
				_lineData[ 3 * i + 1 ] = stream.readShort();
				_lineData[ 3 * i + 2 ] = stream.readInt();
			}

			size = stream.readShort();
			_rectData = new int[ size * 3 ];
			for( int i = 0; i < size; i++ ) {
				_rectData[ 3 * i ] = stream.readShort();
				_rectData[ 3 * i + 1 ] = stream.readShort();
				_rectData[ 3 * i + 2 ] = stream.readInt();
			}

			size = stream.readShort();
			_roundRectData = new int[ size * 5 ];
			for( int i = 0; i < size; i++ ) {
				_roundRectData[ 5 * i ] = stream.readShort();
				_roundRectData[ 5 * i + 1 ] = stream.readShort();
				_roundRectData[ 5 * i + 2 ] = stream.readShort();
				_roundRectData[ 5 * i + 3 ] = stream.readShort();
				_roundRectData[ 5 * i + 4 ] = stream.readInt();
			}

			size = stream.readShort();
			_anchorData = new short[size<<1];
			for( int i = 0; i < size; i++ ) {
				_anchorData[ 2 * i ] = stream.readShort();
				_anchorData[ 2 * i + 1 ] = stream.readShort();
			}
		}
		catch ( Exception e ) {
			throw e;
		}
		finally {
			if(stream!=null) stream.close();
		}

		// Reached only when every section was read, so a failed load never returns partial data.
		data.frameRanges = _frameRanges;
		data.frames = _frames;
		data.drawCommands = _drawCommands;
		data.commandRanges = _commandRanges;
		data.imageRegions = _imageRegions;
		data.imageStartIndex = _imageStarts;
		data.arcs = _arcData;
		data.lines = _lineData;
		data.rects = _rectData;
		data.roundRects = _roundRectData;
		data.anchorSizes = _anchorData;
		return data;
	}
}
