/*
 * Draws the chapter select screen, the beast select screen and the player portrait, and builds the
 * battle command menu. Screen drawing is placed relative to originX/originY, and the portrait
 * relative to the offset tables. Both select screens use selectedIndex to pick the highlighted row
 * and the description text. They also use ready to draw a confirm box over the list. The portrait
 * reads angerLevel and frameCounter on every paint, so changes to them show on the next frame.
 */
import font.BitmapFont;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas with chapter/beast selection and command menus
public class Game extends GameCanvas implements Runnable {

    // UI label arrays
    static final String[] commandNames = {"\u653b\u51fb", "\u6280\u80fd", "\u7269\u54c1", "\u6362\u4eba", "\u9003\u8dd1"};
    static final String[] beastNames = {"\u7384\u6b66", "\u6731\u96c0", "\u767d\u864e", "\u9752\u9f99"};
    static final String[] chapterNames = {"\u957f\u5742\u6551\u4e3b", "\u695a\u6c49\u4e4b\u4e89", "\u7cbe\u5fe0\u62a5\u56fd", "\u82f1\u52c7\u62a4\u56fd"};

    // Game state
    int frameCounter;
    static String[] nameList = new String[Game.maxCachedImages];
    static Sprite2 player;
    public int layer;
    int angerLevel;
    boolean ready;  // Confirm selection dialog shown
    static BitmapFont fontRenderer;
    Image background;
    Image effectImage1;
    Image effectImage2;
    Image animImage;
    int originX;
    int originY;
    int selectedIndex;
    SelectionGrid actionPanel;

    // Sprite offset tables
    public final int[] offsetX3;
    public final int[] offsetY3;

    // Draws the chapter select screen
    public void paintChapterSelect(Graphics g) {
        // Anchor 20 is TOP|LEFT, so originX/originY is the background's top-left corner and every
        // offset below is measured from it.
        g.drawImage(background, originX, originY, 20);
        fontRenderer.drawString("\u5173\u5361", originX + 75, originY + 9, -7258365, g);
        fontRenderer.drawStringBuffered("\u786e\u5b9a", originX + 6, originY + 174, -7258365, g);
        fontRenderer.drawStringBuffered("\u53d6\u6d88", originX + 146, originY + 174, -7258365, g);
        // Only chapters up to index layer/2 are listed; for example, layer 3 shows rows 0 and 1.
        // The i < 4 bound keeps the index inside chapterNames however large layer gets.
        for (int i = 0; i < 4 && i <= layer / 2; i++) {
            if (selectedIndex == i) {
                g.setColor(-31744);
                // The highlight bar starts one pixel above the text row and is 14 high inside the
                // 16-pixel row pitch, so neighbouring bars never touch.
                g.fillRect(originX + 4, originY + 29 + i * 16, background.getWidth() - 8, 14);
            }
            fontRenderer.drawString(chapterNames[i], originX + 60, originY + 30 + i * 16, -15580654, g);
        }
        // selectedIndex also indexes the description array, so it has to stay within 0–3.
        drawWrappedText(g, chapterDescriptions[selectedIndex], originX + 5, originY + 106, background.getWidth() - 10, 80, 12, -31744, 0);
        // The confirm box is drawn after the list and description so that it covers them.
        if (ready) {
            g.setColor(0xf5f5f5);
            g.fillRect(originX + 33, originY + 60, 110, 48);
            g.setColor(0);
            g.drawRect(originX + 33, originY + 60, 110, 48);
            fontRenderer.drawStringBuffered("\u786e\u5b9a", originX + 33 + 3, originY + 60 + 32, -7258365, g);
            fontRenderer.drawStringBuffered("\u53d6\u6d88", originX + 33 + 84, originY + 60 + 32, -7258365, g);
            fontRenderer.drawStringBuffered(new StringBuffer().append("\u662f\u5426\u8fdb\u5165").append(chapterNames[selectedIndex]).toString(), originX + 33 + 4, originY + 60 + 2, -7258365, g);
        }
    }

    // Draws the beast select screen
    public void paintBeastSelect(Graphics g) {
        g.drawImage(background, originX, originY, 20);
        fontRenderer.drawString("\u795e\u517d", originX + 75, originY + 9, -7258365, g);
        fontRenderer.drawStringBuffered("\u786e\u5b9a", originX + 6, originY + 174, -7258365, g);
        fontRenderer.drawStringBuffered("\u53d6\u6d88", originX + 146, originY + 174, -7258365, g);
        // Unlike the chapter list, all four beasts are always listed, whatever layer is.
        for (int i = 0; i < 4; i++) {
            if (selectedIndex == i) {
                g.setColor(-31744);
                g.fillRect(originX + 4, originY + 29 + i * 16, background.getWidth() - 8, 14);
            }
            fontRenderer.drawString(beastNames[i], originX + 76, originY + 30 + i * 16, -15580654, g);
        }
        drawWrappedText(g, beastDescriptions[selectedIndex], originX + 5, originY + 106, background.getWidth() - 10, 80, 12, -31744, 0);
        if (ready) {
            g.setColor(0xf5f5f5);
            // This box is 90 wide rather than 110, so the second button sits at +64 instead of
            // +84.
            g.fillRect(originX + 43, originY + 60, 90, 48);
            g.setColor(0);
            g.drawRect(originX + 43, originY + 60, 90, 48);
            fontRenderer.drawStringBuffered("\u786e\u5b9a", originX + 43 + 3, originY + 60 + 32, -7258365, g);
            fontRenderer.drawStringBuffered("\u53d6\u6d88", originX + 43 + 64, originY + 60 + 32, -7258365, g);
            fontRenderer.drawStringBuffered(new StringBuffer().append("\u662f\u5426\u6311\u6218").append(beastNames[selectedIndex]).toString(), originX + 43 + 5, originY + 60 + 2, -7258365, g);
        }
    }

    // Builds the battle command menu (replaces the fourth command with "\u7edd\u6740" for variant 0)
    public void initCommandMenu() {
        String[] commands = new String[commandNames.length];
        for (int i = 0; i < commandNames.length; i++) {
            commands[i] = commandNames[i];
            // This check runs on every pass. Pass i=3 copies commandNames[3] back into slot 3, but
            // pass i=4 puts the replacement in again. So when variant is 0, slot 3 holds the
            // replacement once the loop ends.
            if (player.variant == 0) {
                commands[3] = "\u7edd\u6740";
            }
        }
        String temp = commands[1];
        actionPanel = new SelectionGrid(null, commands, 0, 0, 5, 1, 40);
        actionPanel.cellHeight = 20;
        actionPanel.resetToTop();
        actionPanel.showFrame = true;
        actionPanel.focus();
        actionPanel.active = true;
        actionPanel.clearOnSelect = true;
    }

    // Draws the player portrait with anger bar overlay
    public void paintPortrait(Graphics g) {
        g.drawImage(effectImage1, offsetX3[2] + 45, offsetY3[2] + 7, 20);
        // The clip's top rises as anger grows and the clip stays 40 high, so effectImage2 fills
        // from the bottom up. At anger 60 the top is y+45−20 = y+25. At 100 it is y+45−33−2 =
        // y+10, the image's own top edge.
        g.setClip(offsetX3[2] + 48, offsetY3[2] + 38 - angerLevel / 3 - (angerLevel == 100 ? 2 : 0) + 7, 20, 40);
        g.drawImage(effectImage2, offsetX3[2] + 48, offsetY3[2] + 10, 20);
        if (angerLevel == 100) {
            g.setClip(offsetX3[2] + 44, offsetY3[2] + 37, 18, 20);
            // frameCounter/2%2 switches between 0 and 1 every two frames. This shifts the image by
            // 0 or 18 pixels, so the 18-wide clip shows one of two frames in turn.
            g.drawImage(animImage, offsetX3[2] + 44 - frameCounter / 2 % 2 * 18, offsetY3[2] + 37, 20);
        }
        // The clip is reset to the full screen so that later drawing is not cut to the portrait
        // area.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

}
