/*
 * Gives MapLoader a group's images, whole or one region, for the requested flip bits.
 */
package tilemap;

import javax.microedition.lcdui.Image;

public interface ImageProvider {
	
	public Image[] loadImages( String resource , int group , int filters );

	public Image[] loadImageRegions( String resource , int group , int x , int y , int width , int height ,int filters );
}
