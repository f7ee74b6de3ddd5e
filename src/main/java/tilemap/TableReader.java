package tilemap;

import java.io.DataInputStream;

public class TableReader {

	/**
	 * Returns size rows, each holding one short per set bit among the four low property bits.
	 */
	public static short[][] readShortTable(String source) throws Exception {

		DataInputStream stream = null;
		short[][] array = null;
		
		try {
			// Any class's getResourceAsStream works here; the path is resolved against String's
			// class, so it should be absolute.
			stream = new DataInputStream(new String().getClass().getResourceAsStream( source ) );
			
			// skip the leading int
			stream.readInt();

			// read properties
			byte properties = stream.readByte();

			// read size
			short size = stream.readShort();

			// initialize array, one column per set bit of the low four property bits
			array = new short[size][ ( ( properties&1 )!=0?1:0 ) + ( ( properties&2 )!=0?1:0 ) + ( ( properties&4 )!=0?1:0 ) + ( ( properties&8 )!=0?1:0 ) ];

			// fill array
			for( int r = 0 ; r < size ; r++ ) {
				for( int c = 0 ; c < array[r].length ; c++ ) {
					array[r][c] = stream.readShort();
				}
			}
		}
		catch( Exception e ) {
			// Rethrown so the finally block still closes the stream.
			throw e;
		}
		finally {
			//close stream, if necessary
			if( stream != null ) { stream.close(); }
		}

		return array;
	}
}
