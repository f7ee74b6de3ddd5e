/*
 * Holds the party, inventory and screen state of a tile-based role-playing game, plus the helpers
 * that change them. Inventory lives in itemSlots as id and count pairs, worn gear in equipTable,
 * and each member's stats in the hp, mp, attack and defense arrays. equipItem and unequip move
 * items between inventory and equipTable and keep the stats in step through the adjust methods.
 * Screens change by setting screenState, usually while loading a background image and centering it
 * through originX and originY. The drawing helpers cover the tiled back buffer, orbiting effects,
 * paged text, a tiled wipe and a two-copy blur built on findNeighborIndex.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import font.BitmapFont;

public class Game extends GameCanvas implements Runnable {
    static BitmapFont textRenderer;
    public String currentText;
    public static GameMenu gameState;
    String[] wrappedLines;
    int pendingMode = 0;
    public static boolean ignoreBounds;
    public boolean effectActive;
    int bufferHeight;
    int effectFrame;
    Image[] effectImages;
    Image background;
    Image backButton;
    Image[] npcHeads = new Image[6];
    Image[] portraitImages;
    Image overlayImage;
    int heroIndex;
    int itemCount2;
    int rowIndex;
    /**
     * The 24 entries step by 15 degrees and hold cosine scaled by 1000, so index 0 is 1000 and
     * index 6 (a quarter turn) is 0. drawEffect multiplies an entry by effectScale and divides by
     * 1000 to get a pixel offset.
     */
    int[] cosTable = {1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, -866, -707, -500, -256, 0,
            256, 500, 707, 866, 966};
    /**
     * Holds sine at the same 24 steps and scale, so sinTable[i] equals cosTable[(i + 18) % 24]:
     * sinTable[6] is 1000, just as cosTable[0] is.
     */
    int[] sinTable = {0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, -866, -966, -1000, -966,
            -866, -707, -500, -256};
    Image[][] effectFrames = new Image[3][];
    public int effectScale = 20;
    /**
     * effectX, effectY and effectType are parallel arrays for up to 20 effects, indexed by k in
     * drawEffect; effectType picks the row of effectFrames to draw from.
     */
    public int[] effectX = new int[20];
    public int[] effectY = new int[20];
    public int[] effectType = new int[20];
    static byte[] dataBytes;
    static final String[] pauseMenuItems = {"\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21", "\u6e38\u620f\u8bbe\u7f6e",
            "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    /**
     * Holds the id of the current screen. The methods below switch screens by writing it: 18 in
     * loadMenuImages, 41 in enterMode, 42 and 43 in the enterState methods, and 89 in setMessage.
     */
    static byte screenState;
    static Image digitImage;
    Image extraImage;
    Image backBuffer;
    Image[][] sprites;
    static ResourcePack menuHost;
    static ResourcePack resourceLoader;
    static String[] texts = new String[Game.textCount];
    static final byte SCREEN_7 = 7;
    /**
     * This is ARGB 0xFF000000, opaque black, which renderBuffer uses to clear the back buffer.
     */
    static int colorBlack = -16777216;
    static final byte SCREEN_44 = 44;
    static final byte SCREEN_46 = 46;
    int shopMode;
    byte lastScreenId;
    static Sprite2 player;
    static Sprite2[] party;
    public static int offsetX2;
    public static int offsetY2;
    public int layer;
    boolean hasTarget2;
    boolean confirmOpen;
    int selectedIndex;
    int[] visibleIndexes;
    public static Random random = new Random();
    int originX;
    int originY;
    int lastX;
    int lastY;
    public static String[] itemNames;
    public static String[] armyDescs;
    /**
     * Holds, for each of 6 members, the item id worn in each of 4 slots, with -1 for an empty
     * slot, as unequip writes it.
     */
    static byte[][] equipTable = new byte[6][4];
    /**
     * Holds 20 rows of {item id, count}; a negative id marks an empty slot, and the scans below
     * test for that.
     */
    static byte[][] itemSlots = new byte[20][2];
    int[][] grid;
    byte jobType;
    int[] levels;
    /**
     * The hp and mp arrays are indexed by party member 0 to 5; the adjust methods keep each
     * current value at or below its max.
     */
    static int[] hpCurrent = new int[6];
    static int[] hpMax = new int[6];
    static int[] mpCurrent = new int[6];
    static int[] maxMp = new int[6];
    int[] attackPower3;
    int[] defensePower;
    SelectionGrid menuGrid;
    public int memberCount;
    int cursorIndex;
    public byte[][] byteGrid;
    public int tickCount;
    public Image panelImage;
    public Image[] blinkImages;
    public Image[] effects;
    public int hudAlpha;
    public int blinkCount;
    public boolean active;
    public boolean blinking;
    public String[] choiceLabelsAlt;
    public String[] choiceLabels;
    public boolean blinkChanged;
    int orbitStep;
    int tempB;

    /**
     * Builds visibleIndexes in two passes over itemSlots: the first counts the matching slots so
     * the array can be sized exactly, and the second fills it with slot indexes. Mode 4 keeps item
     * ids 59 to 96 and every other mode keeps the ids outside that range; empty slots are never
     * kept. For example, with slots holding ids 10, 60 and -1, mode 4 yields [1] and mode 0 yields
     * [0].
     */
    public void enterMode(int shopMode) {
        screenState = 41;
        confirmOpen = false;
        hasTarget2 = false;
        cursorIndex = selectedIndex = itemCount2 = 0;
        this.shopMode = shopMode;
        visibleIndexes = null;
        int nwork = 0;
        for (int i = 0; i < 20; i++) {
            if (itemSlots[i][0] >= 0) {
                if (shopMode == 4) {
                    if (itemSlots[i][0] >= 59 && itemSlots[i][0] <= 96) {
                        nwork++;
                    }
                } else if (itemSlots[i][0] < 59 || itemSlots[i][0] > 96) {
                    nwork++;
                }
            }
        }
        visibleIndexes = new int[nwork];
        int currentCount = 0;
        for (int i = 0; i < 20; i++) {
            if (itemSlots[i][0] >= 0) {
                if (shopMode == 4) {
                    if (itemSlots[i][0] >= 59 && itemSlots[i][0] <= 96) {
                        visibleIndexes[currentCount++] = i;
                    }
                } else if (itemSlots[i][0] < 59 || itemSlots[i][0] > 96) {
                    visibleIndexes[currentCount++] = i;
                }
            }
        }
        background = loadImage("/bg3.png");
        // Centers the background on the screen. A background larger than the screen gives a
        // negative origin.
        originX = (GameCanvas.w - background.getWidth()) / 2;
        originY = (GameCanvas.h - background.getHeight()) / 2;
    }

    public void loadMenuImages() {
        // Cuts the name sheet into 25 by 14 cells to get the portrait images.
        portraitImages = GameCanvas.split(resourceLoader.getImage("/name.i"), 25, 14, -1);
        backButton = resourceLoader.getImage("/fanhui.i");
        overlayImage = resourceLoader.getImage("/cha.i");
        digitImage = loadImage("/num.png");
        for (int i = 0; i < 6; i++) {
            npcHeads[i] = loadImage(new StringBuffer().append("/npc/head").append(i).append(".png").toString());
        }
        rowIndex = 0;
        screenState = 18;
        background = loadImage("/bg2.png");
        heroIndex = 0;
        originX = (GameCanvas.w - background.getWidth()) / 2;
        originY = (GameCanvas.h - background.getHeight()) / 2;
    }

    /**
     * Clears the whole back buffer to black, then redraws every tile of the current view. drawTile
     * is given the view's column and row so it can place each tile relative to the buffer.
     */
    public void renderBuffer() {
        Graphics bbuf = backBuffer.getGraphics();
        bbuf.setColor(colorBlack);
        bbuf.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
        int column = viewColumn();
        int row = viewRow();
        int widthTiles = viewWidthTiles();
        int heightTiles = viewHeightTiles();
        for (int y = row; y < row + heightTiles; y++) {
            for (int x = column; x < column + widthTiles; x++) {
                drawTile(bbuf, x, y, column, row);
            }
        }
        // Records the tile origin that the buffer now shows.
        lastX = column;
        lastY = row;
    }

    public void resetSlots() {
        initSlots();
    }

    /**
     * Returns early when panelImage is already null, so a second call does nothing. Otherwise it
     * drops the image and label references, resets the blink and alpha counters, leaves active set
     * to true, and then asks for garbage collection.
     */
    public void releaseImages() {
        if (panelImage == null) {
            return;
        }
        this.panelImage = null;

        this.blinkImages = null;
        this.effects = null;
        this.choiceLabelsAlt = null;
        this.choiceLabels = null;
        this.hudAlpha = 0;
        this.blinkCount = 0;
        this.active = true;
        this.blinking = false;
        this.blinkChanged = false;

        System.gc();
    }

    /**
     * Lays out a one-column grid with one row per label. It is returned hidden and inactive, so
     * the caller must turn it on before it shows or takes input.
     */
    public SelectionGrid buildGrid(String[] mTexts) {
        SelectionGrid sb = new SelectionGrid(null, mTexts, 50, 50, mTexts.length, 1, 150);
        sb.layout();
        sb.refresh();
        sb.active = false;
        sb.visible = false;
        return sb;
    }

    public Image[] getArmImages() {
        // Counts the slots whose jobType column from readGridC is non-negative and whose count is
        // positive; that count sizes the returned array, and null is returned when it is zero.
        int nSize = 0;
        for (int n1 = 0; n1 < itemSlots.length; n1++) {
            if (readGridC(n1, jobType) >= 0 && itemSlots[n1][1] > 0) {
                nSize++;
            }
        }

        Image[] images = null;

        if (nSize > 0) {
            images = new Image[nSize];
            // The arm sheet is split into 16 by 16 icons only on first use and then cached in
            // sprites[1].
            if (sprites[1] == null) {
                sprites[1] = GameCanvas.split(resourceLoader.getImage("/arm.i"), 16, 16, -1);
            }
            int n2 = 0;
            for (int n1 = itemSlots[0][0]; n1 < itemSlots.length; n1++) {
                if (itemSlots[n1][1] > 0) {
                    images[n2] = sprites[1][n1];
                    n2++;
                }
            }
        }
        return images;
    }

    /**
     * Shifts every trail row one place back, dropping the oldest, then writes the player's current
     * x, y and direction into row 0. For example, after three calls, row 2 holds the position from
     * two calls ago.
     */
    public void recordTrail() {
        for (int n1 = grid.length - 1; n1 > 0; n1--) {
            grid[n1][0] = grid[n1 - 1][0];
            grid[n1][1] = grid[n1 - 1][1];
            grid[n1][2] = grid[n1 - 1][2];
        }
        grid[0][0] = player.posX;
        grid[0][1] = player.posY;
        grid[0][2] = player.direction;
    }

    /**
     * Walks the slots in order and stops at the first empty one, so slots after a gap are never
     * checked. It returns true as soon as an item's jobType column reads 0.
     */
    public boolean hasFreeSlot() {
        boolean found = false;
        for (int n1 = 0; n1 < itemSlots.length && itemSlots[n1][0] >= 0; n1++) {
            if (readGridC(itemSlots[n1][0], jobType) == 0) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Acts only on sprites that are on screen. A sprite that can move steps in its own direction
     * unless it is frozen; one that cannot move is pushed in direction 1 instead.
     */
    public void applyEffect(Sprite2 sprite) {
        if (isOnScreen(sprite)) {
            if (canMove(sprite)) {
                if (!sprite.frozen) {
                    stepInDirection(sprite, sprite.direction);
                }
            } else {
                stepInDirection(sprite, 1);
            }
        }
    }

    public void showMessage(String sSource) {
        if (sSource != null) {
            loadScript(menuHost, sSource);
        }
        Object o = null;
        System.gc();
    }

    /**
     * Opens the record store and creates it if it is missing, so a first run finds zero records
     * and returns false. Any exception also leaves the result false.
     */
    public boolean hasSaveRecord() {
        boolean result = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("ZHQY1", true);
            if (rs.getNumRecords() > 0) {
                result = true;
            } else {
                result = false;
            }
            rs.closeRecordStore();
        } catch (Exception ex2) {
        }
        return result;
    }

    public void drawEffect(Graphics graphics, int k) {
        // near the player the effect circles around its spot
        if (Math.abs(player.posX + player.hitOffsetX - effectX[k]) < 32 && Math.abs(player.posY + player.hitOffsetY - effectY[k]) < 32) {
            if (orbitStep >= 23) {
                orbitStep = 0;
            }
            // Each draw moves one step around the circle. With effectScale 20 and orbitStep 2, the
            // offset is 866*20/1000 = 17 px in x and 500*20/1000 = 10 px in y.
            graphics.drawImage(effectFrames[effectType[k]][tempB], effectX[k] + offsetX2 + cosTable[orbitStep] * effectScale / 1000,
                    effectY[k] + offsetY2 + sinTable[orbitStep] * effectScale / 1000, 20);
            orbitStep++;
        } else {
            graphics.drawImage(effectFrames[effectType[k]][tempB], effectX[k] + offsetX2, effectY[k] + offsetY2, 20);
        }
    }

    /**
     * Wraps the text to the screen width minus 85 and saves the current screen in lastScreenId
     * before switching to screen 89, so the previous screen can be brought back.
     */
    public void setMessage(String s, int nMaxCur) {
        wrappedLines = wrapText(s, GameCanvas.w - 85);
        pendingMode = nMaxCur;
        lastScreenId = screenState;
        screenState = 89;
    }

    public int compare(String sRmine, String sRtheirs) {
        return 1;
    }

    // draws one step of a tiled wipe; returns true once the wipe is complete
    public final boolean fillPattern(Graphics graphics, int width, int height, int rows, int cols, int color, int steps, boolean fromCenter, int step) {
        graphics.setColor(color);
        // Splits the area into rows by cols cells, and each step grows or shrinks one rectangle
        // per cell by stepX and stepY on each side. For example, with 80 px cells and 10 steps,
        // stepX is 4. From the center, step 5 draws a 40 px box at offset 20, and step 10 reaches
        // offset 0 and reports the wipe done. Otherwise the box shrinks from the full cell until
        // its width reaches 0.
        int cellWidth = width / cols;
        int cellHeight = height / rows;
        int stepX = cellWidth / (2 * steps);
        int stepY = cellHeight / (2 * steps);
        // Clamping to 1 keeps the wipe moving when the cells are narrower than 2 * steps; in that
        // case it finishes in fewer steps.
        if (stepX < 1) {
            stepX = 1;
        }
        if (stepY < 1) {
            stepY = 1;
        }
        int needleA = 0, needleB = 0, needleC = 0, needleD = 0;
        int left;
        int top;
        int rectWidth;
        int rectHeight;
        if (fromCenter) {
            left = cellWidth / 2 - step * stepX;
            top = cellHeight / 2 - step * stepY;
            rectWidth = 2 * step * stepX;
            rectHeight = 2 * step * stepY;
            if (left <= 0 && top <= 0) {
                return true;
            }
        } else {
            left = step * stepX;
            top = step * stepY;
            rectWidth = cellWidth - 2 * step * stepX;
            rectHeight = cellHeight - 2 * step * stepY;
            if (rectWidth <= 0 && rectHeight <= 0) {
                return true;
            }
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                graphics.fillRect(left + col * cellWidth, top + row * cellHeight, rectWidth, rectHeight);
            }
        }
        return false;
    }

    /**
     * One page holds (width / charSize) characters per line times (height / (charSize + 1)) lines.
     * The page argument skips that many characters first. For example, with width 100, height 55
     * and charSize 10, a page holds 10 * 5 = 50 characters, page 1 starts at character 50, and its
     * character 13 is drawn at x + 30, y + 11. Drawing stops at the page end or the end of the
     * string.
     */
    public void drawWrappedText(Graphics stat, String sSource, int x, int y, int width, int height, int charSize, int color, int page) {
        char[] dest = new char[sSource.length()];
        char[] src = sSource.toCharArray();
        for (int i = 0; i < width / charSize * (height / (charSize + 1)) && i + width / charSize * (height / (charSize + 1)) * page < src.length; i++) {
            textRenderer.drawCharBuffered(src[i + width / charSize * (height / (charSize + 1)) * page], x + i % (width / charSize) * charSize,
                    y + i / (width / charSize) * (charSize + 1), color, stat);
        }
    }

    /**
     * Reads a screen-sized block of pixels, so the image must be at least GameCanvas.w by
     * GameCanvas.h or getRGB throws. nMix and nSize are passed on as the center column and row.
     * Each pixel is copied to two shifted spots, one with nBlur and one with nBlur + 1; these have
     * opposite parities, so one copy moves toward the center and the other away from it.
     */
    protected Image blurImage(Image image, int nBlur, int nMix, int nSize) {
        Image.createImage(GameCanvas.w, GameCanvas.h);
        int[] rgbData1D = new int[GameCanvas.w * GameCanvas.h];
        int[] rgbData2D = new int[GameCanvas.w * GameCanvas.h];
        int[] thisTemp = new int[GameCanvas.w * GameCanvas.h];
        int red = 0, green = 0, blue = 0, red1 = 0, green1 = 0, blue1 = 0, red2 = 0, green2 = 0, blue2 = 0;

        image.getRGB(rgbData1D, 0, GameCanvas.w, 0, 0, GameCanvas.w, GameCanvas.h);

        // scatter each pixel to its two shifted positions
        for (int inSub = 0; inSub < rgbData1D.length; inSub++) {
            int r = rgbData1D[inSub] >> 16 & 0xff;
            int g = rgbData1D[inSub] >> 8 & 0xff;
            int b = rgbData1D[inSub] & 0xff;
            if (findNeighborIndex(inSub, nBlur, nMix, nSize) != 0) {
                // Setting the top bit makes every copied pixel non-zero, even a black one, so in
                // the second loop a zero entry means nothing landed there.
                rgbData2D[findNeighborIndex(inSub, nBlur, nMix, nSize)] = 0x80000000 | r << 16 | g << 8 | b;
            }
            if (findNeighborIndex(inSub, nBlur + 1, nMix, nSize) != 0) {
                thisTemp[findNeighborIndex(inSub, nBlur + 1, nMix, nSize)] = 0x80000000 | r << 16 | g << 8 | b;
            }
        }

        // average the original with the shifted copies
        for (int inSub = 0; inSub < rgbData1D.length; inSub++) {
            int nearR = rgbData2D[inSub] >> 16 & 0xff;
            int nearG = rgbData2D[inSub] >> 8 & 0xff;
            int nearB = rgbData2D[inSub] & 0xff;
            int farR = thisTemp[inSub] >> 16 & 0xff;
            int farG = thisTemp[inSub] >> 8 & 0xff;
            int farB = thisTemp[inSub] & 0xff;
            int srcR = rgbData1D[inSub] >> 16 & 0xff;
            int srcG = rgbData1D[inSub] >> 8 & 0xff;
            int srcB = rgbData1D[inSub] & 0xff;
            // Where no copy landed, the source pixel is kept. Where one copy landed, the result is
            // the mean of the source and that copy. Where both landed, it is the mean of all
            // three. Every output pixel is made fully opaque.
            if (rgbData2D[inSub] == 0 && thisTemp[inSub] == 0) {
                rgbData2D[inSub] = 0xff000000 | srcR << 16 | srcG << 8 | srcB;
            } else if (rgbData2D[inSub] == 0) {
                rgbData2D[inSub] = 0xff000000 | (farR + srcR) / 2 << 16 | (farG + srcG) / 2 << 8 | (farB + srcB) / 2;
            } else if (thisTemp[inSub] == 0) {
                rgbData2D[inSub] = 0xff000000 | (nearR + srcR) / 2 << 16 | (nearG + srcG) / 2 << 8 | (nearB + srcB) / 2;
            } else {
                rgbData2D[inSub] = 0xff000000 | (nearR + farR + srcR) / 3 << 16 | (nearG + farG + srcG) / 3 << 8 | (nearB + farB + srcB) / 3;
            }
        }
        return Image.createRGBImage(rgbData2D, GameCanvas.w, GameCanvas.h, true);
    }

    // pixel index that pixel nSize moves to, or 0 when it would leave the screen
    protected int findNeighborIndex(int nSize, int nMax, int nNumA, int nNumFinds) {
        int fromX = 0, fromY = 0, toX = 0, toY = 0, stepX = 0, stepY = 0, nextX = 0, nextY = 0;
        // The shift shrinks with distance from the center by the divisor 100 / (nMax / 2 + 1), and
        // then one more pixel is added toward the center. For example, with nMax 4 the divisor is
        // 33. With the center at (120, 160), pixel (20, 160) gets dx = 100 / 33 + 1 = 4 and dy = 0
        // + (-1) = -1, so it moves to (24, 159). An odd nMax negates both, which pushes the pixel
        // away from the center instead.
        int nTempParam3 = nMax / 2 + 1;
        int centerX = nNumA;
        int centerY = nNumFinds;
        int row = nSize / GameCanvas.w;
        int col = nSize % GameCanvas.w;
        // The center pixel itself has no direction to move in, so it reports no target.
        if (Math.abs(centerX - col) + Math.abs(centerY - row) == 0) {
            return 0;
        }
        int dx = (centerX - col) / (100 / nTempParam3) + (centerX > col ? 1 : -1);
        int dy = (centerY - row) / (100 / nTempParam3) + (centerY > row ? 1 : -1);
        if (nMax % 2 != 0) {
            dx = -dx;
            dy = -dy;
        }
        if (col + dx >= 0 && col + dx < GameCanvas.w) {
            if (row + dy >= 0 && row + dy < GameCanvas.h) {
                return col + dx + (row + dy) * GameCanvas.w;
            }
            return 0;
        }
        return 0;
    }

    /**
     * nSignal is +1 to add the item's column 5 bonus and -1 to take it away. If the new max falls
     * below the current HP, the current HP is lowered to match, and it is not raised back when the
     * bonus returns.
     */
    public void adjustHp(int nPlayer, int nItem, int nSignal) {
        hpMax[nPlayer] += nSignal * readGridC(nItem, 5);
        if (hpCurrent[nPlayer] > hpMax[nPlayer]) {
            hpCurrent[nPlayer] = hpMax[nPlayer];
        }
    }

    /**
     * Same rule as adjustHp, using column 6 and the MP pair.
     */
    public void adjustMp(int nPlayer, int nItem, int nBy) {
        maxMp[nPlayer] += nBy * readGridC(nItem, 6);
        if (mpCurrent[nPlayer] > maxMp[nPlayer]) {
            mpCurrent[nPlayer] = maxMp[nPlayer];
        }
    }

    /**
     * Adds or removes the item's column 7 value; attack has no cap to clamp against.
     */
    public void adjustAttack(int nPlayer, int nGridId, int nUnit) {
        attackPower3[nPlayer] += nUnit * readGridC(nGridId, 7);
    }

    /**
     * Adds or removes the item's column 8 value, with no clamping.
     */
    public void adjustDefense(int nPlayer, int nImageId, int nA) {
        defensePower[nPlayer] += nA * readGridC(nImageId, 8);
    }

    /**
     * Item column 1 gives the slot type, and types 1 to 4 clear equipTable columns 0 to 3. For any
     * other type the table is left as it is, but the stats are still reversed and one copy goes
     * back into the inventory.
     */
    public void unequip(int nPlayer, int nItem) {
        switch ((byte) readGridC(nItem, 1)) {
            case 1:
                equipTable[nPlayer][0] = -1;
                break;
            case 2:
                equipTable[nPlayer][1] = -1;
                break;
            case 3:
                equipTable[nPlayer][2] = -1;
                break;
            case 4:
                equipTable[nPlayer][3] = -1;
                break;
            default:
                break;
        }
        adjustHp(nPlayer, nItem, -1);
        adjustMp(nPlayer, nItem, -1);
        adjustAttack(nPlayer, nItem, -1);
        adjustDefense(nPlayer, nItem, -1);
        addItem(nItem, 1, false);
    }

    public void equipItem(int nPlayer, int nItemIndex, int nIndex) {
        // The item's column 2 is the class it allows. It passes when that value equals the member
        // index + 1, when it is 8 and the member is 0, 4 or 5, when it is 7 and the member is 2 or
        // 3, or when it is 9, which allows anyone. For example, member 2 may wear a column 2 value
        // of 7 or 3.
        if (nPlayer != readGridC(nItemIndex, 2) - 1 && (nPlayer != 0 && nPlayer != 4 && nPlayer != 5 || readGridC(nItemIndex, 2) != 8)
                && (nPlayer != 2 && nPlayer != 3 || readGridC(nItemIndex, 2) != 7) && readGridC(nItemIndex, 2) != 9) {
            showDialog("\u804c\u4e1a\u4e0d\u7b26\u5408", 1000);
        } else {
            // Column 4 is the minimum level; a lower level shows the second dialog and changes
            // nothing.
            if (levels[nPlayer] >= readGridC(nItemIndex, 4)) {
                int gridE = readGridC(nItemIndex, 1);
                for (int work = 0; work < 4; work++) {
                    if (work + 1 == gridE) {
                        // An occupied slot has its old item's stats reversed and the old item
                        // returned to the inventory before the new one is written over it. Either
                        // way, one copy of the new item leaves the inventory.
                        if (equipTable[nPlayer][work] >= 0) {
                            // swap out the item worn in this slot
                            removeItem(nItemIndex, 1);
                            adjustHp(nPlayer, equipTable[nPlayer][work], -1);
                            adjustMp(nPlayer, equipTable[nPlayer][work], -1);
                            adjustAttack(nPlayer, equipTable[nPlayer][work], -1);
                            adjustDefense(nPlayer, equipTable[nPlayer][work], -1);
                            addItem(equipTable[nPlayer][work], 1, false);
                            break;
                        }
                        removeItem(nItemIndex, 1);
                    }
                }
                switch ((byte) readGridC(nItemIndex, 1)) {
                    case 1:
                        equipTable[nPlayer][0] = (byte) nItemIndex;
                        break;
                    case 2:
                        equipTable[nPlayer][1] = (byte) nItemIndex;
                        break;
                    case 3:
                        equipTable[nPlayer][2] = (byte) nItemIndex;
                        break;
                    case 4:
                        equipTable[nPlayer][3] = (byte) nItemIndex;
                        break;
                    default:
                        break;
                }
                // The new item's bonuses are applied scaled by nIndex, so the caller normally
                // passes 1.
                adjustHp(nPlayer, nItemIndex, nIndex);
                adjustMp(nPlayer, nItemIndex, nIndex);
                adjustAttack(nPlayer, nItemIndex, nIndex);
                adjustDefense(nPlayer, nItemIndex, nIndex);
                return;
            }
            showDialog("\u7b49\u7ea7\u672a\u8fbe\u5230", 1000);
        }
    }

    // counts down a temporary attack bonus and removes it after three turns
    public void updateAttackBuff(int nLenIdx) {
        // buffTurns counts 1, 2 and 3 on successive calls, and the fourth call clears the buff.
        // The bonus is subtracted from the buffTarget member, which need not be nLenIdx.
        if (party[nLenIdx].buffActive) {
            if (party[nLenIdx].buffTurns < 3) {
                party[nLenIdx].buffTurns++;
            } else {
                party[nLenIdx].buffTurns = 0;
                party[nLenIdx].buffActive = false;
                attackPower3[party[nLenIdx].buffTarget] -= party[nLenIdx].buffAmount;
            }
        }
    }

    public String[] getSkillNames() {
        int Hctridx = 0;
        // Sized by memberCount and filled only from non-empty slots among the first memberCount
        // entries, so any unused entries at the end stay null.
        String[] uiRBytestr = new String[memberCount];
        for (int n1 = 0; n1 < memberCount; n1++) {
            if (itemSlots[n1][0] != -1) {
                uiRBytestr[Hctridx] = itemNames[itemSlots[n1][0]];
                Hctridx++;
            }
        }
        return uiRBytestr;
    }

    public String[] getItemNames() {
        int Hctridx = 0;
        // Always 20 long; one entry per non-empty slot is packed at the front, and the rest stay
        // null.
        String[] uiRBytestr = new String[20];
        for (int n1 = 0; n1 < itemSlots.length; n1++) {
            if (itemSlots[n1][0] != -1) {
                uiRBytestr[Hctridx++] = armyDescs[itemSlots[n1][0]];
            }
        }
        return uiRBytestr;
    }

    public byte[] getItemCounts() {
        int Hctridx = 0;
        // Packs the non-zero counts of the first memberCount slots, then copies them into an array
        // trimmed to exactly that many entries.
        byte[] uiRBytestr = new byte[memberCount];
        for (int n1 = 0; n1 < memberCount; n1++) {
            if (itemSlots[n1][1] != 0) {
                uiRBytestr[Hctridx] = itemSlots[n1][1];
                Hctridx++;
            }
        }

        byte[] result = new byte[Hctridx];
        for (int n1 = 0; n1 < Hctridx; n1++) {
            if (uiRBytestr[n1] != 0) {
                result[n1] = uiRBytestr[n1];
            }
        }
        return result;
    }

    public void toggleSize(boolean z) {
        // Does nothing while gameState.stageScore is 2. A true argument enlarges the player only
        // when it is small, and a false argument shrinks it only when it is large, so repeating a
        // call has no further effect. Each change restarts the effect animation at frame 0.
        if (gameState.stageScore != 2) {
            if (!z) {
                if (ignoreBounds) {
                    if (effectImages == null) {
                        effectImages = GameCanvas.split(loadImage("/hqs.png"), 51, 45, -1);
                    }
                    effectFrame = 0;
                    bufferHeight = 15;
                    effectActive = true;
                    if (!ignoreBounds) {
                        ignoreBounds = true;
                        player.frames = loadImagesLogged("/rr.i", 46, 48);
                        player.frameWidth = 46;
                        player.frameHeight = 48;
                        player.hitOffsetX = 22;
                        player.hitOffsetY = 39;
                        player.hitW = 8;
                        player.hitH = 4;
                        // The large form doubles the step size and shifts the position to match
                        // its bigger frame.
                        player.stepSize += player.stepSize;
                        player.posX -= 15;
                        player.posY -= 8;
                        player.targetY -= 15;
                        player.targetX -= 8;
                    } else {
                        ignoreBounds = false;
                        player.frames = loadImagesLogged("/r0.i", 16, 32);
                        player.frameWidth = 16;
                        player.frameHeight = 32;
                        player.hitOffsetX = 5;
                        player.hitOffsetY = 26;
                        player.hitW = 6;
                        player.hitH = 4;
                        // Subtracting half rounds the step up on odd values: for example 5 becomes
                        // 3, and doubling that gives 6.
                        player.stepSize -= player.stepSize / 2;
                        player.posX += 15;
                        player.posY += 8;
                        player.targetY += 15;
                        player.targetX += 8;
                    }
                }
            } else if (!ignoreBounds) {
                if (effectImages == null) {
                    effectImages = GameCanvas.split(loadImage("/hqs.png"), 51, 45, -1);
                }
                effectFrame = 0;
                bufferHeight = 15;
                effectActive = true;
                if (!ignoreBounds) {
                    ignoreBounds = true;
                    player.frames = loadImagesLogged("/rr.i", 46, 48);
                    player.frameWidth = 46;
                    player.frameHeight = 48;
                    player.hitOffsetX = 22;
                    player.hitOffsetY = 39;
                    player.hitW = 8;
                    player.hitH = 4;
                    player.stepSize += player.stepSize;
                    player.posX -= 15;
                    player.posY -= 8;
                    player.targetY -= 15;
                    player.targetX -= 8;
                } else {
                    ignoreBounds = false;
                    player.frames = loadImagesLogged("/r0.i", 16, 32);
                    player.frameWidth = 16;
                    player.frameHeight = 32;
                    player.hitOffsetX = 5;
                    player.hitOffsetY = 26;
                    player.hitW = 6;
                    player.hitH = 4;
                    player.stepSize -= player.stepSize / 2;
                    player.posX += 15;
                    player.posY += 8;
                    player.targetY += 15;
                    player.targetX += 8;
                }
            }
        }
    }

    public void setLayer(int newLayer) {
        this.layer = newLayer;
    }

    /**
     * Index 0 opens the item list in mode 4 and indexes 1 and 2 open screens 42 and 43; any other
     * index does nothing.
     */
    public void selectMenuAction(int arg0) {
        switch (arg0) {
            case 0:
                enterMode(4);
                break;
            case 1:
                enterStateOne();
                break;
            case 2:
                enterStateTwo();
                break;
            default:
                break;
        }
    }

    public void enterStateOne() {
        screenState = 42;
        hasTarget2 = false;
        confirmOpen = false;
        selectedIndex = 0;
        background = loadImage("/bg1.png");
        originX = (GameCanvas.w - background.getWidth()) / 2;
        originY = (GameCanvas.h - background.getHeight()) / 2;
    }

    public void enterStateTwo() {
        screenState = 43;
        hasTarget2 = false;
        confirmOpen = false;
        selectedIndex = 0;
        background = loadImage("/bg1.png");
        originX = (GameCanvas.w - background.getWidth()) / 2;
        originY = (GameCanvas.h - background.getHeight()) / 2;
    }

    /**
     * Base column 5 plus a tenth of column 7 times the bonus, with integer division. For example,
     * with 50 and 12 and a bonus of 5, the result is 50 + 60 / 10 = 56.
     */
    public int calcStat(int item, int bonus) {
        return readBaseStat(item, 5) + readBaseStat(item, 7) * bonus / 10;
    }

    // random success check, the chance depends on the kind
    public boolean rollChance(byte kind) {
        // The absolute remainder falls in 0 to 99, so "<= 30" succeeds 31 times in 100. Kinds 1
        // and 3 succeed 13 times in 100, kinds 2 and 4 succeed 21 times in 100, and any other kind
        // always fails.
        int abs = Math.abs(random.nextInt() % 100);
        boolean result = false;
        if (kind == 0) {
            if (abs <= 30) {
                result = true;
            } else {
                result = false;
            }
        } else if (kind != 1 && kind != 3) {
            if (kind == 2 || kind == 4) {
                if (abs <= 20) {
                    result = true;
                } else {
                    result = false;
                }
            }
        } else if (abs <= 12) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }
}
