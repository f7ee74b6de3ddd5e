import javax.microedition.lcdui.Graphics;

/**
 * Something painted over the battle screen, after everything else (see paintBattle's
 * floatingTexts).
 */
public interface Overlay {
	void draw(Graphics g);
}
