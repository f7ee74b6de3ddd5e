/*
 * Holds the battle and menu state of the game canvas, plus routines that draw framed panels, read
 * packed 16-bit tables, pick and step targets, queue acting allies, build command, item, sound and
 * save menus, and spawn particles. Most of this state is in shared static fields (unit arrays,
 * SlotPools, packed tables, currentState), which many methods read and write, so call order
 * matters. loadAnimation picks a target when targetIndex is -1, moveSelection then steps that
 * target, and clearSelection hides the markers and sets targetIndex back to -1. Each menu builder
 * creates a SelectionGrid, focuses it and sets currentState to a code for that screen.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import font.BitmapFont;
import tilemap.MapData;
import tilemap.MapLoader;

public class Game extends GameCanvas implements Runnable {
    static BitmapFont textRenderer;
    public String caption;
    /**
     * Starts at -1; loadAnimation sets it to 0 once a new animation is loaded.
     */
    int selectedIndex2 = -1;
    Image frameImage;
    /**
     * Replaced by loadAnimation; a failed or unknown load leaves the previous value in place, and
     * animPlayer is rebuilt from it.
     */
    MapData animation;
    Cursor animPlayer;
    /**
     * The four channel fields are packed into argbColor as alpha, red, green and blue bytes from
     * high to low; drawPanel and drawPanelWithImages repack them on every background fill.
     */
    public static int alpha = 133;
    public static int red = 0;
    public static int green = 0;
    public static int blue = 0;
    /**
     * Example: with alpha 133 and zero colour channels, 133 * 16777216 fills only the top byte;
     * the product passes the int limit and wraps to a negative int, but the bit pattern is still
     * the intended ARGB value.
     */
    public static int argbColor = Game.alpha * 16777216 + Game.red * 65536 + Game.green * 256 + Game.blue;
    /**
     * gridA, armyData and gridC are flat big-endian tables read by readGridA, readGridB and
     * readGridC, with colsA, colsB and colsC cells per row and cellBytes bytes per cell.
     */
    static byte[] gridA;
    static byte[] armyData;
    static byte[] gridC;
    static byte colsA = 18;
    static byte cellBytes = 2;
    static byte colsB = 12;
    static byte colsC = 10;
    /**
     * buildRecordMenu copies these labels before it changes entry 1, so this shared array stays as
     * it is.
     */
    static final String[] mainMenuItems = { "\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21", "\u6e38\u620f\u8bbe\u7f6e",
            "\u8fd4\u56de\u4e3b\u83dc\u5355" };
    static final String[] soundLabels = { "\u97f3\u6548\uff1a", "\u6062\u590d\u9ed8\u8ba4\u503c" };
    /**
     * Screen code written by the builders: 75 for the sound menu, 32 for the command menu and 24
     * for the record menu.
     */
    static byte currentState;
    final String[] labels2;
    /**
     * Nine frame pieces in a 3x3 layout (0 to 2 top row, 3 and 5 sides, 6 to 8 bottom row);
     * drawPanel never draws index 4.
     */
    static Image[] frameImages2;
    Image backgroundImage;
    Image cursorImage;
    /**
     * For text lookup menuHost is tried first and resourceLoader is the fallback; setUnitImage
     * tries the two in the opposite order.
     */
    static ResourceArchive menuHost;
    static ResourceArchive resourceLoader;
    static String[] nameList = new String[Game.maxCachedImages];
    static final byte FLAG_MASK_A = 15;
    static final byte COL_COUNT = 46;
    /**
     * While any of these three flags is set, moveSelection ignores input.
     */
    boolean attackReady;
    boolean counterPending;
    boolean frozen;
    static Sprite2 player;
    /**
     * Holds every actor sprite; setUnitActive moves a sprite into heroList and hides it here, and
     * removing the hero shows it here again.
     */
    static SlotPool actorPool = new SlotPool(30);
    static SlotPool heroList = new SlotPool(6);
    /**
     * showIcon marks the current target; units whose onScreen flag is true are never picked by
     * loadAnimation or moveSelection.
     */
    static Sprite2[] allyUnits;
    static Sprite2[] enemyUnits;
    public static int sharedValue;
    int cellWidth;
    int cellHeight;
    /**
     * Set while loadAnimation runs its target search; it is cleared again only on the path that
     * picks a new target.
     */
    static boolean busy2;
    boolean busy4;
    /**
     * Holds row indexes into itemSlots, not item ids, so that drawUnitList can read both the id
     * and the count of each row.
     */
    int[] equipList;
    public static Random random = new Random();
    public static String[] itemNames;
    public static String[] armyDescs;
    public static String[] skillNames;
    public int currentUnit;
    /**
     * Each row is {item id, count}; the first row with a negative id ends the list in
     * buildUnitList.
     */
    static byte[][] itemSlots = new byte[20][2];
    /**
     * Needs at least 16 rows of {x, y, layer}; syncCursorPosition fills all 16 rows with the same
     * position.
     */
    int[][] grid;
    byte difficulty2;
    /**
     * A value per unit that setUnitActive raises through levelUp and compares against column 2 of
     * gridC.
     */
    int[] counterValues;
    int[] attackPower3;
    SelectionGrid soundMenu;
    SelectionGrid actionPanel;
    SelectionGrid fightMenu;
    SelectionGrid bitmapCacheD;
    /**
     * Queue of ally indexes waiting to act; entry 0 is the current actor, cursorX is the index of
     * the last filled entry, and -1 marks an empty slot.
     */
    public int[] battleOrder;
    public int cursorX;
    /**
     * Index of the targeted unit, or -1 when none is selected; moveSelection acts only when it is
     * 0 or more.
     */
    public int targetIndex;
    int cursorIndex;
    public static int[] allyCooldowns;
    public int mapWidth;
    public int mapHeight;
    public int baseLayer;
    public SlotPool battleState;
    /**
     * Row per unit kind listing skill ids (up to seven slots), which index skillNames; skillCounts
     * holds the index of the last filled slot.
     */
    public byte[][] tileMap;
    public byte[] skillCounts;
    public byte animFrame;
    public boolean needsRedraw2;
    public static Image backgroundImage2;
    public int spacing;
    public int boxX;
    public int boxY;
    public int[] arcX;
    public int[] arcY;
    public int[] arcOffsetX;
    public int[] arcOffsetY;
    public int[] colorPalette;
    /**
     * Seven rows of {combined value, hundreds, tens, units}, kept in step by decodeDigits and
     * cycleDigit.
     */
    public int[][] digitValues;
    public int arcIndex;
    public boolean arcVisible;
    /**
     * Maps a digit 0 to 2 to a channel intensity; cycleDigit reads it, so it needs at least three
     * entries.
     */
    public int[] digitColors;
    int anchorX;
    int anchorY;
    public String hintText;
    public int[] flags;
    public boolean[] enabledFlags;
    public boolean animating;
    public int auxValue;
    public boolean[] canAct;
    /**
     * When set, clearSelection with a false argument hides the markers on every enemy instead of
     * only the target.
     */
    boolean dirty;

    public static void drawPanel(Graphics graphics, final int x, final int y, int width, int height, boolean backgroundOnly) {
        // When the flag is true the size is clamped to at least 8x16 and the interior, inset 3 px
        // on each side, is filled before the frame; the frame itself is always drawn.
        if (backgroundOnly) {

            if (width < 8) width = 8;
            if (height < 16) height = 16;

            argbColor = alpha * 16777216 + red * 65536 + green * 256 + blue;

            drawScreen(graphics, -2047741455, x + 3, y + 3, width - 6, height - 6, false);
        }

        // The top and bottom edge tiles start at x + 4 and this clip trims the last tile. Example:
        // width 100 with 8 px tiles draws 100 / 8 + 1 = 13 tiles, 104 px in all, cut off at the
        // clip.
        graphics.setClip(x - 3, y, width - 4, height);

        for (int k = 0; k < width / frameImages2[1].getWidth() + 1; ++k) {

            drawImageIfPresent(graphics, frameImages2[1], x + frameImages2[1].getWidth() * k + 4, y);
            drawImageIfPresent(graphics, frameImages2[7], x + frameImages2[1].getWidth() * k + 4,
                    y + height - frameImages2[7].getHeight());
        }

        if (width > 8 && height > 8) {

            // Side tiles are clipped 3 px short at the top and bottom so they stop beneath the
            // corner pieces.
            graphics.setClip(x, y + 3, width, height - 6);

            for (int j = 0; j < height / frameImages2[3].getHeight() + 1; ++j) {

                drawImageIfPresent(graphics, frameImages2[3], x, y + frameImages2[3].getHeight() * j);
                drawImageIfPresent(graphics, frameImages2[5], x + width - frameImages2[5].getWidth(),
                        y + frameImages2[5].getHeight() * j);
            }
        }

        if (width > 8 && height > 8) {

            // The clip is reset to the full screen before the corners are drawn last, so they
            // cover the ends of the edge tiles.
            graphics.setClip(0, 0, screenWidth, screenHeight);

            drawImageIfPresent(graphics, frameImages2[0], x, y);
            drawImageIfPresent(graphics, frameImages2[2], x + width - frameImages2[2].getWidth(), y);
            drawImageIfPresent(graphics, frameImages2[6], x, y + height - frameImages2[6].getHeight());
            drawImageIfPresent(graphics, frameImages2[8], x + width - frameImages2[8].getWidth(),
                    y + height - frameImages2[8].getHeight());
        }
    }

    public static void drawPanelWithImages(final Graphics graphics, final Image[] images, final int x, final int y, int width,
                                           int height, boolean backgroundOnly) {
        // Same layout as drawPanel but with images from the caller and a fixed solid fill in place
        // of drawScreen; images must hold at least nine entries in the same 3x3 order.
        if (backgroundOnly) {

            if (width < 8) width = 8;
            if (height < 16) height = 16;

            argbColor = alpha * 16777216 + red * 65536 + green * 256 + blue;

            graphics.setColor(235, 223, 203);
            graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
        }

        graphics.setClip(x - 3, y, width - 4, height);

        for (int k = 0; k < width / images[1].getWidth() + 1; ++k) {

            drawImageIfPresent(graphics, images[1], x + images[1].getWidth() * k + 4, y);
            drawImageIfPresent(graphics, images[7], x + images[1].getWidth() * k + 4,
                    y + height - images[7].getHeight());
        }

        if (width > 8 && height > 8) {

            graphics.setClip(x, y + 3, width, height - 6);

            for (int j = 0; j < height / images[3].getHeight() + 1; ++j) {

                drawImageIfPresent(graphics, images[3], x, y + images[3].getHeight() * j);
                drawImageIfPresent(graphics, images[5], x + width - images[5].getWidth(),
                        y + images[5].getHeight() * j);
            }
        }

        if (width > 8 && height > 8) {

            graphics.setClip(0, 0, screenWidth, screenHeight);

            drawImageIfPresent(graphics, images[0], x, y);
            drawImageIfPresent(graphics, images[2], x + width - images[2].getWidth(), y);
            drawImageIfPresent(graphics, images[6], x, y + height - images[6].getHeight());
            drawImageIfPresent(graphics, images[8], x + width - images[8].getWidth(),
                    y + height - images[8].getHeight());
        }
    }

    // Splits a '|'-separated text into alternating entries of the two arrays.
    private void splitLocalized(final String key, final int slot, final String[] evenParts, final String[] oddParts) {
        // Example: the text "a|b|c|d|" gives evenParts[0]="a", oddParts[0]="b", evenParts[1]="c",
        // oddParts[1]="d". Text after the last '|' is not stored, and both arrays need room for
        // half the separators, rounded up.
        String localized = null;

        if (Game.menuHost != null) {

            localized = Game.menuHost.getText(key);
        }

        if (localized == null) {

            localized = Game.resourceLoader.getText(key);
        }

        int pairIndex = 0;
        int start = 0;

        for (int k = 0; k < localized.length(); ++k) {
            if (localized.charAt(k) == '|') {

                if (pairIndex % 2 == 0) {

                    evenParts[pairIndex / 2] = new String(localized.substring(start, k));
                }
                else if (pairIndex % 2 == 1) {

                    oddParts[pairIndex / 2] = new String(localized.substring(start, k));
                }

                ++pairIndex;
                start = k + 1;
            }
        }
    }

    // Reads a big-endian 16-bit value from the table.
    public static int readGridB(final int row, final int col) {
        // Index is row * cols * 2 + col * 2 + 2, one cell past the plain offset. Example:
        // readGridB(1, 3) reads bytes 32 and 33. The high byte is sign-extended, so the result
        // lies in -32768..32767.
        int gridB$Type = 1;
        final int colIndex = row * colsB * cellBytes + col * cellBytes + gridB$Type * cellBytes;

        return (int) Game.armyData[colIndex] << 8 | ( int ) Game.armyData[colIndex + 1] & 0xFF;
    }

    public static int readGridC(final int row, final int col) {
        int gridC$Type = 1;
        final int colIndex = row * colsC * cellBytes + col * cellBytes + gridC$Type * cellBytes;

        return (int) Game.gridC[colIndex] << 8 | ( int ) Game.gridC[colIndex + 1] & 0xFF;
    }

    public static int readGridA(final int row, final int col) {
        int gridA$Type = 1;
        final int colIndex = row * colsA * cellBytes + col * cellBytes + gridA$Type * cellBytes;

        return (int) Game.gridA[colIndex] << 8 | ( int ) Game.gridA[colIndex + 1] & 0xFF;
    }

    public void clearSelection(final boolean exp) {
        // When the argument is true an ally target is cleared; a value of 1 in the current actor's
        // skill slot for the chosen command means every ally was marked, so every marker is
        // cleared.
        if (exp) {

            if (tileMap[allyUnits[ battleOrder[0]].kind][bitmapCacheD.getSelectedIndex()] == 1) {

                for (int k = 0; k < allyUnits.length; ++k) {

                    allyUnits[k].showIcon = false;
                }
            }
            else {

                allyUnits[targetIndex].showIcon = false;
            }
        }
        else if (dirty) {

            for (int k = 0; k < enemyUnits.length; ++k) {

                enemyUnits[k].showIcon = false;
            }
        }
        else {

            enemyUnits[targetIndex].showIcon = false;
        }

        // Resetting to -1 makes the next loadAnimation pick a new target and blocks moveSelection
        // until then.
        targetIndex = -1;
    }

    public void loadAnimation(int animationIndex) {
        busy2 = true;

        // The search only ends once an enemy with onScreen false is found, so at least one such
        // enemy must exist.
        if (targetIndex == -1) {

            boolean searching = true;
            int search = 0;

            // Select the first enemy that is not on screen.
            while (searching) {

                if (!enemyUnits[search].onScreen) {

                    enemyUnits[search].showIcon = true;
                    targetIndex = search;
                    searching = false;
                    continue;
                }

                ++search;

                if (search > enemyUnits.length - 1) {

                    search = 0;
                }
            }

            actionPanel.active = false;
            actionPanel.focus();
            busy2 = false;
        }

        final Sprite2 hero = (Sprite2) heroList.get( battleOrder[0]);

        // A visible hero counts up through speed on each call: from 0 it reaches 3 after three
        // calls, and on the fourth it is reset and hidden, and its frameCount is taken from
        // attackPower3 for its kind.
        if (hero.visible) {

            if (hero.speed < 3) {

                ++hero.speed;
            }
            else {
                hero.speed = 0;
                hero.visible = false;
                attackPower3[hero.kind] -= hero.frameCount;
            }
        }

        // Indexes 0 to 5 pick an animation file; any other index keeps the animation already
        // loaded.
        switch (animationIndex) {
            case 0: {
                try {

                    animation = MapLoader.load("/zhan.anu", false, ImageLoader.getInstance());
                }
                catch (Exception exception) {

                    exception.printStackTrace();
                }
                break;
            }
            case 1: {
                try {

                    animation = MapLoader.load("/qiaoda.anu", false, ImageLoader.getInstance());
                }
                catch (Exception exception) {

                    exception.printStackTrace();
                }
                break;
            }
            case 2: {
                try {

                    animation = MapLoader.load("/zhan2.anu", false, ImageLoader.getInstance());
                }
                catch (Exception exception) {

                    exception.printStackTrace();
                }
                break;
            }
            case 3: {
                try {

                    animation = MapLoader.load("/zhan3.anu", false, ImageLoader.getInstance());
                }
                catch (Exception exception) {

                    exception.printStackTrace();
                }
                break;
            }
            case 4: {
                try {

                    animation = MapLoader.load("/zhan4.anu", false, ImageLoader.getInstance());
                }
                catch (Exception exception) {

                    exception.printStackTrace();
                }
                break;
            }
            case 5: {
                try {

                    animation = MapLoader.load("/sheji.anu", false, ImageLoader.getInstance());
                }
                catch (Exception exception) {

                    exception.printStackTrace();
                }
                break;
            }
            default: {
                break;
            }
        }

        // System.gc runs after the new player is built, so the old animation data can be
        // collected.
        animPlayer = new Cursor(animation);

        System.gc();

        selectedIndex2 = 0;
    }

    public void syncCursorPosition() {
        int gridX = 0;
        int gridY = 0;

        // Tile coordinates become pixels. Example: mapWidth 5 with cellWidth 16 gives x 80.
        gridX = mapWidth * cellWidth;
        gridY = mapHeight * cellHeight;

        for (int k = 0; k < 16; ++k) {

            grid[k][0] = gridX;
            grid[k][1] = gridY;
            grid[k][2] = baseLayer;
        }

        player.posX = gridX;
        player.posY = gridY;

        repaint();
    }

    public void buildSoundMenu() {
        // Two rows with one column of sound labels; refreshSoundMenu runs before centering, and
        // the cell width is then set to 115.
        soundMenu = new SelectionGrid(null, soundLabels, 0, 0, 2, 1, 76);

        refreshSoundMenu();

        soundMenu.centerVertically();
        soundMenu.centerHorizontally();

        soundMenu.cellWidth = 115;
        soundMenu.focus();

        currentState = 75;
    }

    public void moveSelection(final Sprite2[] units, final int dir) {
        if (!attackReady && !frozen) {
            if (!counterPending && targetIndex >= 0) {
                // Direction 3 steps back and direction 4 steps forward, both wrapping around.
                // Example: with 4 units and target 0, direction 3 tries index 3 first. Units with
                // onScreen true are skipped, and if none other qualifies the search comes back to
                // the start.
                switch (dir) {
                    case 3: {

                        units[targetIndex].showIcon = false;

                        boolean searching = true;

                        while (searching) {

                            --targetIndex;

                            if (targetIndex < 0) {

                                targetIndex = units.length - 1;
                            }

                            if (!units[targetIndex].onScreen) {

                                units[targetIndex].showIcon = true;
                                searching = false;
                            }
                        }

                        break;
                    }
                    case 4: {

                        units[targetIndex].showIcon = false;

                        boolean searching = true;

                        while (searching) {

                            ++targetIndex;

                            if (targetIndex > units.length - 1) {

                                targetIndex = 0;
                            }

                            if (!units[targetIndex].onScreen) {

                                units[targetIndex].showIcon = true;
                                searching = false;
                            }
                        }

                        break;
                    }
                    default:
                }
            }
        }
    }

    public void spawnParticles(final int x, final int y, final int count, final int radius, final int useImages, final int dx,
                               final boolean move) {
        // The move flag picks between a two-image set and a three-image set.
        String[] images = move ? new String[] { "/h1.i", "/h2.i" } : new String[] { "/b1.i", "/b2.i", "/b3.i" };
        ParticleSystem particle;

        if (useImages == 0) {

            // The remainder lies in -(length-1)..length-1, so its absolute value is always a valid
            // index.
            final int step = Math.abs(Game.random.nextInt() % images.length);

            particle = new ParticleSystem(Game.resourceLoader.getImage(images[step]), count, dx);

            particle.setOffset(0, 4);
        }
        else {

            Image[] particleImages = new Image[images.length];

            for (int o = 0; o < particleImages.length; ++o) {

                particleImages[o] = Game.resourceLoader.getImage(images[o]);
            }

            particle = new ParticleSystem(particleImages, count, dx);
            particle.setOffset(2, 2);
        }

        // Velocities fall in -19..19. Without move, velY is never positive, so particles only
        // rise. Lifetime is 0..radius-1, and a radius of 0 makes the modulo throw.
        int t = 20;

        for (int p = 0; p < count; ++p) {

            int velX;
            int velY;
            int life;

            if (!move) {

                velX = Game.random.nextInt() % t;
                velY = -1 * Math.abs(Game.random.nextInt() % t);
                life = Math.abs(Game.random.nextInt() % radius);
            }
            else {

                velX = Game.random.nextInt() % t;
                velY = Game.random.nextInt() % t;
                life = Math.abs(Game.random.nextInt() % radius);
            }

            particle.addParticle(p, x, y, velX, velY, life);
        }

        battleState.add(particle);
    }

    public void removeSelectedUnit() {
        // The actor at the front of the queue loses its marker, and its kind is marked able to act
        // with cooldown 0 before the queue shifts.
        allyUnits[ battleOrder[0]].showIcon = false;
        canAct[allyUnits[ battleOrder[0]].kind] = true;
        allyCooldowns[allyUnits[ battleOrder[0]].kind] = 0;

        // Shifts entries 1..cursorX down by one. Example: [2,0,1,-1] with cursorX 2 becomes
        // [0,1,-1,-1] with cursorX 1. battleOrder needs more than cursorX entries.
        for (int k = 0; k < cursorX; ++k) {

            battleOrder[k] =  battleOrder[k + 1];
        }

        battleOrder[cursorX] = -1;

        --cursorX;
    }

    public String[] getCommandLabels(final int unit, final int group) {
        int lastSkill = 0;
        byte kind;

        // Group 0 reads the kind from heroList; any other group reads it from allyUnits.
        if (group == 0) {

            kind = ( ( Sprite2 ) heroList.get( unit ) ).kind;
        }
        else {

            kind = allyUnits[unit].kind;
        }

        lastSkill = skillCounts[kind];

        String[] commands = null;

        // A negative count for the kind returns null. Example: a count of 2 gives three labels
        // from tileMap slots 0 to 2.
        if (lastSkill >= 0) {

            commands = new String[lastSkill + 1];

            for (int j = 0; j < lastSkill + 1; ++j) {

                commands[j] = skillNames[tileMap[kind][j]];
            }
        }

        return commands;
    }

    public void openCommandMenu(final int unit, final int group) {
        final String[] commands = getCommandLabels(unit, group);

        bitmapCacheD = new SelectionGrid(null, commands, 30, 40, 4, 1, 60);

        bitmapCacheD.focus();
        bitmapCacheD.active = true;
        bitmapCacheD.dirty = true;

        currentState = 32;

        // Only group 0 centers the grid and records the unit for later steps.
        if (group == 0) {

            bitmapCacheD.captionOffset = 24;
            bitmapCacheD.centerHorizontally();
            bitmapCacheD.centerVertically();

            this.currentUnit = unit;
        }
    }

    public void buildUnitList() {
        int count = 0;

        // Two passes over the same rows: the first counts matches to size equipList, the second
        // stores row indexes. A row matches when column difficulty2 of its armyData row is 0.
        for (int u = 0; u < itemSlots.length && itemSlots[u][0] >= 0; ++u) {

            final int id = readGridB(itemSlots[u][0], this.difficulty2);

            if (id == 0) {

                ++count;
            }
        }

        // With no matches equipList is not replaced, and it keeps its previous array.
        if (count > 0) {

            equipList = new int[count];
        }

        count = 0;

        for (int u = 0; u < itemSlots.length && itemSlots[u][0] >= 0; ++u) {

            final int id = readGridB(itemSlots[u][0], this.difficulty2);

            if (id == 0) {

                equipList[count++] = u;
            }
        }

        String[] texts = new String[] { "", "" };

        // A one-cell grid with empty labels, placed off screen, takes focus and input while
        // drawUnitList paints the real list.
        bitmapCacheD = new SelectionGrid(null, texts, -10, -10, 1, 1, 1);
        bitmapCacheD.focus();
        bitmapCacheD.active = true;
        bitmapCacheD.dirty = true;
    }

    public void drawUnitList(final Graphics graphics) {
        // Panel height grows 14 px per row; cursorIndex must be below equipList.length, because
        // the description panel reads that row.
        drawPanel(graphics, 10, 40, 100, 10 + equipList.length * 14, true);

        int index = 0;

        while (index < equipList.length) {

            if (cursorIndex == index) {

                graphics.setColor(-11385080);

                graphics.drawRect(16, 44 + index * 14, 46, 14);

                graphics.setColor(-921103);

                graphics.fillRect(17, 45 + index * 14, 44, 12);
            }

            textRenderer.drawString(itemNames[itemSlots[equipList[index]][0]], 17, 45 + index * 14, -16777216,
                    graphics);

            textRenderer.drawString("\u00d7", 70, 45 + index * 14, -16777216, graphics);
            // The count is right-aligned at 106 with 12 px per digit. Example: count 15 has two
            // digits and starts at x 82.
            textRenderer.drawString(formatNumber(itemSlots[equipList[index]][1]), 106 - ( "" +
                    itemSlots[equipList[index]][1] ).length() * 12, 45 + index * 14, -16777216, graphics);

            ++index;
        }

        drawPanel(graphics, 10, 50 + equipList.length * 14 + 5, 100, 65, true);

        drawWrappedText(graphics, armyDescs[itemSlots[equipList[cursorIndex]][0]], 17,
                50 + equipList.length * 14 + 10, 90, 40, 12, -16777216, 0);
    }

    public void setUnitActive(final int unit, final boolean activate, final int level) {
        if (activate) {

            // List 1 is searched here and indexes actorPool; the deactivate branch searches list
            // 0, which indexes heroList.
            final int search = this.indexOfIdInList(unit, 1);

            if (search < 0) {

                return;
            }

            final Sprite2 sprite = (Sprite2) actorPool.get(search);

            sprite.hidden = true;

            final int length = Game.heroList.getCount();

            if (length > 1) {

                // Keep the last hero in the list last when it has the higher kind.
                if ( ( (Sprite2) Game.heroList.get(length - 1) ).kind > sprite.kind) {

                    final Sprite2 temp = (Sprite2) heroList.get( length - 1 );

                    heroList.remove(length - 1);
                    heroList.add(sprite);
                    heroList.add(temp);
                }
                else {

                    heroList.add((Sprite2) actorPool.get(search));
                }

            }
            else {

                heroList.add((Sprite2) actorPool.get(search));
            }

            // Relies on levelUp raising counterValues[unit]; the loop runs until the value reaches
            // the level.
            while (counterValues[unit] < level) {

                levelUp(unit);
            }

            for (int m = 0; m < 32; ++m) {

                // A gridC row is learned when column 3 names this unit and column 2 is at most its
                // value. The inner loop reaches n == 6 only if none of slots 0 to 6 hold that
                // skill, so known skills are not learned twice.
                if (unit == readGridC(m, 3) && counterValues[unit] >= readGridC(m, 2)) {

                    for (int n = 0; n < 7 && tileMap[unit][n] != (byte) m; ++n) {

                        if (n == 6) {

                            this.learnSkill((byte) unit, (byte) m, false);
                        }
                    }
                }
            }

            // Units 1 to 4 set their own flag to 2 when they join and to 0 when they leave; other
            // units set no flag.
            if (unit == 1) {

                setFlag("R1", 2);
            }
            else if (unit == 2) {

                setFlag("R2", 2);
            }
            else if (unit == 3) {

                setFlag("R3", 2);
            }
            else if (unit == 4) {

                setFlag("R4", 2);
            }
        }
        else {

            final int search = this.indexOfIdInList(unit, 0);

            if (search < 0) {

                return;
            }

            Game.heroList.remove(search);

            // The hero's sprite in actorPool is shown again and stops animating, which undoes the
            // hiding done on activation.
            final int search2 = this.indexOfIdInList(unit, 1);

            ( (Sprite2) Game.actorPool.get(search2) ).hidden = false;
            ( (Sprite2) Game.actorPool.get(search2) ).animating = false;

            if (unit == 1) {

                setFlag("R1", 0);
            }
            else if (unit == 2) {

                setFlag("R2", 0);
            }
            else if (unit == 3) {

                setFlag("R3", 0);
            }
            else if (unit == 4) {

                setFlag("R4", 0);
            }
        }
    }

    public void loadBackground(final String dir, final ResourceArchive archive) {
        this.backgroundImage = archive.getImage(dir);
        this.needsRedraw2 = true;
        // A new background restarts its frame count and asks for a redraw.
        this.animFrame = 0;
    }

    public void setUnitImage(final int unit, final String image, final int count, final int x, final int y, final int img,
                             final int animTime) {
        // resourceLoader is tried first and menuHost is the fallback. Only the first piece of the
        // masked split is kept.
        Image source = Game.resourceLoader.getImage(image);

        if (source == null) {

            source = Game.menuHost.getImage(image);
        }

        Game.backgroundImage2 = GameCanvas.splitImageMasked(source, count, x, y - 1)[0];

        ( (Sprite2) actorPool.get(indexOfIdInList(unit, animTime)) ).flashTimer = (byte) img;
    }

    public void setUnitFlag(final int unit, boolean enable) {
        // Nothing happens when the unit is not in heroList.
        final int search = this.indexOfIdInList(unit, 0);

        if (search < 0) {

            return;
        }

        if (enable) {

            // Image name is built from unit + 1. Example: unit 2 loads "/3.i".
            Game.backgroundImage2 = Game.resourceLoader.getImage("/" + ( unit + 1 ) + ".i");

            ( (Sprite2) Game.heroList.get(search) ).flashTimer = -1;
            ( (Sprite2) Game.heroList.get(search) ).noShadow = true;
        }
        else {

            ( (Sprite2) Game.heroList.get(search) ).flashTimer = 0;
            ( (Sprite2) Game.heroList.get(search) ).noShadow = false;
        }
    }

    public void initHintLayout(final int spriteId, final int tileX, final int tileY, final int arcCount, final String spriteName,
                               final String imageName) {
        // Registers a type-7 sprite at the tile, then lays out seven rings around its pixel
        // position.
        this.addSprite(spriteId, 7, tileX, tileY, false, false, spriteName, null);

        this.arcVisible = true;
        this.hintText = imageName;
        this.spacing = arcCount;

        this.boxX = tileX * cellWidth;
        this.boxY = tileY * cellHeight;

        this.digitValues = new int[7][4];

        for (int k = 0; k < this.digitValues.length; ++k) {

            this.digitValues[k][0] = 0;
        }

        this.arcX = new int[7];
        this.arcY = new int[7];
        this.arcOffsetX = new int[7];
        this.arcOffsetY = new int[7];

        this.colorPalette = new int[] { 15655136, 13747910, 12102828, 10392467, 8418677, 6248536, 3814709 };

        this.arcIndex = 7;

        for (int rx = 0; rx < this.arcX.length; ++rx) {

            // Ring rx sits spacing * (rx + 1) up and left of the box, and its offset grows by
            // twice that amount. Example: spacing 4 with boxX 80 gives ring 0 at 76 with offset
            // anchorX + 8, and ring 6 at 52 with offset anchorX + 56.
            this.arcX[rx] = this.boxX - this.spacing * ( rx + 1 );
            this.arcY[rx] = this.boxY - this.spacing * ( rx + 1 );

            this.arcOffsetX[rx] = this.anchorX + this.spacing * 2 * ( rx + 1 );
            this.arcOffsetY[rx] = this.anchorY + this.spacing * 2 * ( rx + 1 );
        }
    }

    // Splits the stored value into its hundreds, tens and units digits.
    public void decodeDigits(final int digit) {
        // Index -1 is ignored. Example: a combined value of 215 stores 2, 1 and 5 in slots 1 to 3.
        if (digit >= 0) {

            this.digitValues[digit][1] = this.digitValues[digit][0] / 100;

            this.digitValues[digit][2] = ( this.digitValues[digit][0] - this.digitValues[digit][1] * 100 ) / 10;

            this.digitValues[digit][3] = this.digitValues[digit][0] - this.digitValues[digit][1] * 100 - this.digitValues[digit][2] *
                    10;
        }
    }

    public void cycleDigit(final int selected, final int location) {
        // Splits the combined value first, so the increment works on current digits; location 1 to
        // 3 picks hundreds, tens or units.
        this.decodeDigits(selected);

        ++this.digitValues[selected][location];

        // Each digit cycles 0, 1, 2, 0, so it always indexes digitColors within range.
        if (this.digitValues[selected][location] > 2) {

            this.digitValues[selected][location] = 0;
        }

        this.digitValues[selected][0] = this.digitValues[selected][1] * 100 + this.digitValues[selected][2] * 10 +
                this.digitValues[selected][3];

        final int[] scale = new int[3];

        // Each digit selects one colour channel value.
        for (int j = 0; j < scale.length; ++j) {

            // Hundreds go to bits 16 to 23, tens to 8 to 15 and units to 0 to 7. Example: digits
            // 1,0,2 give digitColors[1]<<16 | digitColors[0]<<8 | digitColors[2].
            scale[j] = this.digitColors[this.digitValues[selected][j + 1]] << ( scale.length - 1 - j ) * 8;
        }

        int newColor = 0;

        for (int j = 0; j < scale.length; ++j) {

            newColor |= scale[j];
        }

        this.colorPalette[selected] = newColor;
    }

    public void initSlots() {
        this.animating = true;

        this.flags = new int[7];
        this.enabledFlags = new boolean[7];

        // All seven slots start empty (-1) and enabled.
        for (int k = 0; k < 7; ++k) {

            this.flags[k] = -1;
            this.enabledFlags[k] = true;
        }
    }

    public void buildRecordMenu() {
        // Works on a copy, so replacing entry 1 below can never change mainMenuItems, whether or
        // not the grid keeps this array.
        String[] items = new String[Game.mainMenuItems.length];

        for (int k = 0; k < Game.mainMenuItems.length; ++k) {

            items[k] = Game.mainMenuItems[k];
        }

        final String load = items[1];

        this.fightMenu = new SelectionGrid(null, items, 0, 0, 4, 1, 88);

        this.fightMenu.centerVertically();
        this.fightMenu.centerHorizontally();

        // With busy4 false, entry 1 shows a fixed text and lastIndex is set to 1; otherwise the
        // original label is put back.
        if (!busy4) {

            this.fightMenu.labels[1] = "没有记录";
            this.fightMenu.lastIndex = 1;
        }
        else {
            this.fightMenu.labels[1] = load;
        }

        Game.currentState = 24;
    }

}
