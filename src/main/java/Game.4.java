/*
 * Runs a tile-map role-playing game: it sets up the party and world, saves and restores progress,
 * and loads maps with their music, tiles and party sprites. initGame builds starting stats for six
 * heroes, then either restores the single saved record or runs a start script. saveGame writes the
 * same fields in the same order that initGame reads them back. loadLevel swaps the resource
 * archive, and loadMap reads a map entry from it through the readByte cursor before loadFrames
 * slices the tile sheet. Three static image loaders share one path-keyed frame cache, which
 * clearCaches empties between maps.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class Game extends GameCanvas implements Runnable {
    public String modelName = "Z600";
    public static GameMenu gameData;
    boolean busy3;
    Image button2Image;
    Image button1Image;
    Image button2Image2;
    Image bgImage;
    boolean useAltStart;
    static Image[] rainFrames;
    public ParticleSystem particles;
    public boolean autoPlay;
    byte[] saveData;
    static byte currentState;
    public MidiPlayer soundPlayer;
    static Image adImage;
    Image flashImage;
    Image mapBuffer;
    Image backgroundImage;
    Image backBuffer;
    Image rowBuffer;
    static ResourceArchive canvasLayer;
    static ResourceArchive resourceLoader;
    /**
     * Number of filled slots in nameList and cachedImages; new paths are appended at this index.
     */
    static byte cacheCount;
    /**
     * Capacity of the shared frame cache; clearCaches reallocates both cache arrays at this size.
     */
    static byte maxCachedImages = 16;
    /**
     * Paths of cached images, parallel to cachedImages by index, so slot i of both arrays belongs
     * to one path.
     */
    static String[] nameList = new String[maxCachedImages];
    /**
     * Frames split from each cached image; an entry may be null, and the loaders then reload it on
     * the next request.
     */
    static Image[][] cachedImages = new Image[maxCachedImages][1];
    static final byte ROW_COUNT = 7;
    static final byte COL_COUNT = 46;
    int menuIndex2;
    byte prevState;
    Image[] tileImages;
    static Sprite2 player;
    static SlotPool actorPool = new SlotPool(30);
    static SlotPool npcPool = new SlotPool(3);
    static SlotPool heroList = new SlotPool(6);
    byte phase;
    public static int offsetX2;
    public static int offsetY2;
    String currentMapName;
    /**
     * Text stored with each map entry, parallel to tileIds and filled by loadMap.
     */
    String[] cellText;
    /**
     * Numeric keys read from the map entry, two bytes each; indexOfTileId searches this array.
     */
    int[] tileIds;
    /**
     * Raw bytes of the current map entry: a four-byte header, then per-cell data that tileValueAt
     * reads two bytes at a time.
     */
    byte[] cellData;
    public int chapterIndex;
    public int level;
    int mapWidth2;
    int mapHeight2;
    /**
     * Pixel width of one map cell, read from the map header; it divides offsets and screen width,
     * so it must be set before any view method runs.
     */
    int cellWidth;
    int cellHeight;
    int maxTileCol;
    int maxTileRow;
    static boolean flagA;
    static boolean flagB;
    static boolean escapeFlag;
    static boolean flagD;
    static boolean flagE;
    /**
     * Read cursor into cellData for readByte; loadMap resets it to 0 before parsing a new entry.
     */
    int dataPos;
    String pendingText;
    String compareText;
    String currentMap2;
    String inputBuffer;
    int keyCount;
    int angerLevel;
    boolean busy4;
    int savedX;
    int savedY;
    int cursorX2;
    int cursorY2;
    int baseAtk;
    int baseDef;
    byte playerLevel;
    int counter;
    int rowCount;
    boolean flagF;
    boolean flagG;
    int animTick;
    boolean busy;
    Image[] effectFrames2;
    int gold;
    /**
     * Four equipment bytes per hero for six heroes, with -1 in every slot after initGame.
     */
    static byte[][] equipTable = new byte[6][4];
    /**
     * Twenty pairs of bytes, all set to -1 at start and saved and restored pair by pair.
     */
    static byte[][] itemSlots = new byte[20][2];
    /**
     * Sixteen shorts per hero, indexed [entry][hero], written and read in that order by saveGame
     * and initGame.
     */
    int[][] trailHistory;
    int[] formationOrder;
    int[] curSkillPoints;
    int[] levelThresholds;
    int[] levels;
    /**
     * Per-hero arrays of six entries; levelUp raises the current value and then copies it into the
     * limit.
     */
    static int[] hpLimits = new int[6];
    static int[] hpValues = new int[6];
    static int[] mpLimits = new int[6];
    static int[] mpValues = new int[6];
    static int[] agility = new int[6];
    static int[] luckArray = new int[6];
    int[] attackPower3;
    int[] defensePower;
    public static final byte DIRECTIONS = 4;
    private static int stateCode;
    private static SlotPool lineList;
    /**
     * Also the count of entries saveGame writes from variables, so the saved header holds 60 when
     * this is unchanged.
     */
    public static int frameRate = 60;
    public static String currentFile;
    public SlotPool battleState;
    public byte[][] tileMap;
    public byte[] skillCounts;
    public boolean autoMove;
    public static Image backgroundImage2;
    boolean flagI;
    public Image bannerImage2;
    public int actionIndex;
    public int bgOffsetX;
    public int bgOffsetY;
    public int menuIndex;
    public Image[] effectImages2;
    public static byte[] musicFlags = new byte[2];
    public int idleCounter;
    public boolean flagJ;
    public boolean bossDefeated;
    public int combo;
    public boolean fullScreen;
    public boolean debugMode;
    public byte difficulty;
    public static Sprite cursorSprite;

    /**
     * Sets starting gold, a hidden player sprite and each hero's base stats from readGridA columns
     * 2 to 8, and clears the equipment, item and tile tables to -1. loadVariables runs before any
     * restore, so values from a saved record overwrite it. When enableDebug is true, the record
     * store is consulted: a record restores the game, and no record goes to setGameMode(3, 12).
     * Otherwise a start script is loaded, and useAltStart picks which one.
     */
    public void initGame(boolean enableDebug) {
        try {
            backgroundImage = null;
            // Image loading errors in this block are swallowed, so missing art leaves these fields
            // null and setup continues.
            rainFrames = GameCanvas.splitImageMasked(Image.createImage("/rain.png"), 7, 14, -1);
            button1Image = loadImage("/anniu1.png");
            button2Image2 = loadImage("/anniu2.png");
        } catch (Exception e) {
        }
        fullScreen = enableDebug;
        if (!debugMode) {
        }
        debugMode = false;

        gold = 100;
        player = new Sprite2(0, 0);
        player.hidden = true;
        // Every hero starts at level 1 with 0 skill points and a threshold of 20, and HP and MP
        // start full at their limits.
        for (int i = 0; i < 6; i++) {
            curSkillPoints[i] = 0;
            levelThresholds[i] = 20;
            levels[i] = 1;
            hpLimits[i] = readGridA(i, 2);
            hpValues[i] = hpLimits[i];
            mpLimits[i] = readGridA(i, 3);
            mpValues[i] = mpLimits[i];
            agility[i] = readGridA(i, 4);
            luckArray[i] = readGridA(i, 5);
            attackPower3[i] = readGridA(i, 7);
            defensePower[i] = readGridA(i, 8);
        }
        int i;
        for (i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                tileMap[i][j] = -1;
            }
            skillCounts[i] = -1;
        }
        adImage = resourceLoader.getImage("/ad.i");
        offsetY2 = 0;
        offsetX2 = 0;
        for (int j = 0; j < 6; j++) {
            for (i = 0; i < 4; i++) {
                equipTable[j][i] = -1;
            }
        }

        for (i = 0; i < 20; i++) {
            for (int j = 0; j < 2; j++) {
                itemSlots[i][j] = -1;
            }
        }

        for (i = 0; i < itemSlots.length; i++) {
            itemSlots[i][0] = -1;
            itemSlots[i][1] = -1;
        }

        loadVariables();
        if (enableDebug) {
            // restore the saved game, if a record exists
            try {
                // Opening with create set to true means a missing store is created empty, and the
                // else branch then handles it.
                RecordStore rs = RecordStore.openRecordStore("ZHQY1", true);
                if (rs.getNumRecords() > 0) {
                    setGameMode(5, 38);
                    // inputBuffer is set to a single space so that the next loadLevel call cannot
                    // match it and must open the archive.
                    lineList.reset();
                    actionIndex = 0;
                    System.gc();
                    inputBuffer = " ";
                    redraw();
                    byte[] buf = rs.getRecord(1);
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(buf);
                    DataInputStream dataStream = new DataInputStream(byteStream);
                    // The leading short gives how many int entries of variables follow; saveGame
                    // writes frameRate there.
                    short numEntries = dataStream.readShort();

                    for (i = 0; i < numEntries; i++) {
                        variables[i] = dataStream.readInt();
                    }
                    // The rest must be read in exactly the order saveGame writes it. Any change to
                    // one method needs the same change in the other, or every later field shifts.
                    offsetX2 = dataStream.readShort();
                    offsetY2 = dataStream.readShort();
                    player.posX = dataStream.readShort();
                    player.posY = dataStream.readShort();
                    player.targetY = dataStream.readShort();
                    player.targetX = dataStream.readShort();
                    player.direction = dataStream.readByte();
                    savedX = offsetX2;
                    savedY = offsetY2;
                    // Strings are stored as a one-byte length followed by that many bytes from
                    // getBytes, decoded here with the platform default charset.
                    byte length = dataStream.readByte();
                    buf = new byte[length];
                    dataStream.read(buf);
                    currentMap2 = new String(buf);
                    int len = dataStream.readByte();
                    buf = new byte[len];
                    dataStream.read(buf);
                    // This second string is the map path that saveGame took from currentMapName;
                    // it is not stored back into a field but used in the queued line below.
                    String mapPath = new String(buf);

                    gold = dataStream.readInt();
                    for (i = 0; i < itemSlots.length; i++) {
                        itemSlots[i][0] = dataStream.readByte();
                        itemSlots[i][1] = dataStream.readByte();
                    }
                    for (i = 0; i < 6; i++) {
                        int j;
                        for (j = 0; j < 4; j++) {
                            equipTable[i][j] = dataStream.readByte();
                        }

                        for (j = 0; j < 7; j++) {
                            tileMap[i][j] = dataStream.readByte();
                        }
                        skillCounts[i] = dataStream.readByte();

                        curSkillPoints[i] = dataStream.readInt();
                        levelThresholds[i] = dataStream.readInt();
                        levels[i] = dataStream.readByte();
                        hpLimits[i] = dataStream.readInt();
                        hpValues[i] = dataStream.readInt();
                        mpLimits[i] = dataStream.readInt();
                        mpValues[i] = dataStream.readInt();
                        agility[i] = dataStream.readInt();
                        luckArray[i] = dataStream.readInt();
                        attackPower3[i] = dataStream.readInt();
                        defensePower[i] = dataStream.readInt();
                        for (j = 0; j < 16; j++) {
                            trailHistory[j][i] = dataStream.readShort();
                        }
                    }
                    difficulty = dataStream.readByte();
                    angerLevel = dataStream.readInt();
                    chapterIndex = dataStream.readInt();
                    level = dataStream.readInt();
                    for (i = 0; i < 4; i++) {
                        formationOrder[i] = dataStream.readInt();
                    }
                    // Copies the restored player values into the saved-position fields, in the
                    // same pairing the reads above used.
                    cursorX2 = player.posX;
                    cursorY2 = player.posY;
                    baseAtk = player.targetY;
                    baseDef = player.targetX;
                    playerLevel = player.direction;
                    // Attack values above 20000 are reduced modulo 20000, so a stored 20150
                    // becomes 150 while exactly 20000 stays unchanged.
                    if (attackPower3[0] > 20000) {
                        attackPower3[0] = attackPower3[0] % 20000;
                    }

                    stateCode = 0;
                    // Queues two lines, the map name prefixed with "M" and the map path prefixed
                    // with "6", after stateCode is cleared to 0.
                    lineList.add(new StringBuffer().append("M").append(currentMap2).toString());
                    lineList.add(new StringBuffer().append("6").append(mapPath).toString());
                    dataStream.close();

                    byteStream = null;
                    dataStream = null;
                    rs.closeRecordStore();
                    rs = null;
                    System.gc();
                    setGameMode(3, 12);
                } else {
                    setGameMode(3, 12);
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                // Any read or store failure ends initGame silently, possibly after setGameMode(5,
                // 38) and with only part of the state restored.
                return;
            }
            return;
        } else if (useAltStart) {
            loadScript(resourceLoader, "/start1.s");
            return;
        } else {
            loadScript(resourceLoader, "/start.s");
            return;
        }
    }

    /**
     * Encodes the whole game state into one byte array and stores it as the only record of the
     * store, so initGame can always read record 1.
     */
    public void saveGame() {
        try {
            // recreate the record store so it holds a single record
            RecordStore.openRecordStore("ZHQY1", true).closeRecordStore();
            // Deleting and then reopening leaves an empty store, so addRecord below creates record
            // 1. The open just before guarantees the store exists, so the delete does not fail for
            // a missing store.
            RecordStore.deleteRecordStore("ZHQY1");
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeShort(frameRate);
            for (int i = 0; i < frameRate; i++) {
                dataStream.writeInt(variables[i]);
            }
            int i;
            dataStream.writeShort(offsetX2);
            dataStream.writeShort(offsetY2);
            dataStream.writeShort(player.posX);
            dataStream.writeShort(player.posY);
            dataStream.writeShort(player.targetY);
            dataStream.writeShort(player.targetX);
            dataStream.writeByte(player.direction);
            // The length goes out as a single byte and the string through getBytes, matching the
            // readByte-then-read pair in initGame.
            dataStream.writeByte(currentMap2.length());
            dataStream.write(currentMap2.getBytes());
            // currentMapName is what initGame reads back as the map path for the "6" line.
            dataStream.writeByte(currentMapName.length());
            dataStream.write(currentMapName.getBytes());
            dataStream.writeInt(gold);
            for (i = 0; i < itemSlots.length; i++) {
                dataStream.writeByte(itemSlots[i][0]);
                dataStream.writeByte(itemSlots[i][1]);
            }
            int j;
            for (i = 0; i < 6; i++) {
                for (j = 0; j < 4; j++) {
                    dataStream.writeByte(equipTable[i][j]);
                }
                for (j = 0; j < 7; j++) {
                    dataStream.writeByte(tileMap[i][j]);
                }
                dataStream.writeByte(skillCounts[i]);
                dataStream.writeInt(curSkillPoints[i]);
                dataStream.writeInt(levelThresholds[i]);
                dataStream.writeByte(levels[i]);
                dataStream.writeInt(hpLimits[i]);
                dataStream.writeInt(hpValues[i]);
                dataStream.writeInt(mpLimits[i]);
                dataStream.writeInt(mpValues[i]);
                dataStream.writeInt(agility[i]);
                dataStream.writeInt(luckArray[i]);
                dataStream.writeInt(attackPower3[i]);
                dataStream.writeInt(defensePower[i]);
                for (j = 0; j < 16; j++) {
                    dataStream.writeShort(trailHistory[j][i]);
                }
            }

            dataStream.writeByte(difficulty);
            dataStream.writeInt(angerLevel);
            dataStream.writeInt(chapterIndex);
            dataStream.writeInt(level);
            for (i = 0; i < 4; i++) {
                dataStream.writeInt(formationOrder[i]);
            }
            // The record is added only after every field has been written, so an exception above
            // leaves the store deleted and with no record.
            RecordStore rs = RecordStore.openRecordStore("ZHQY1", true);
            byte[] buf = byteStream.toByteArray();
            rs.addRecord(buf, 0, buf.length);
            rs.closeRecordStore();
            rs = null;
            byteStream.close();
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        showDialog("游戏已保存", 2000);
        busy4 = true;
    }

    /**
     * Empties the three actor pools and replaces the frame cache with fresh arrays. The old arrays
     * are nulled and collected before the new ones are made, so both never need memory at once.
     */
    public static void clearCaches() {
        actorPool.reset();
        npcPool.reset();
        heroList.reset();
        nameList = null;
        cachedImages = (Image[][]) null;
        System.gc();
        nameList = new String[maxCachedImages];
        cachedImages = new Image[maxCachedImages][1];
        cacheCount = 0;
    }

    /**
     * Returns the frames for path from the shared cache, splitting and storing them on a miss. The
     * cache is keyed by path alone, so a later call with other frame sizes or another loader gets
     * the frames first cached for that path. A found slot whose array is null is refilled in
     * place; otherwise a new slot is appended at cacheCount.
     */
    public static Image[] loadImagesFromLoader(ResourceArchive loader, String path, int frameWidth, int frameHeight) {
        int index = -1;
        int i = 0;
        while (i < cacheCount) {
            if (path.compareTo(nameList[i]) == 0) {
                index = i;
                break;
            } else {
                i++;
            }
        }

        if (index == -1) {
            nameList[cacheCount] = path;
            // A miss claims the next free slot, and the function returns it through cacheCount - 1
            // after the count is bumped.
            cachedImages[cacheCount] = GameCanvas.splitImageMasked(loader.getImage(path), frameWidth, frameHeight, -1);
            cacheCount++;
            return cachedImages[cacheCount - 1];
        } else if (cachedImages[index] == null) {
            cachedImages[index] = GameCanvas.splitImageMasked(loader.getImage(path), frameWidth, frameHeight, -1);
        }
        return cachedImages[index];
    }

    /**
     * Same cache lookup as loadImagesFromPath, but it prints the found index and the cached value
     * to standard output on each call.
     */
    public static Image[] loadImagesLogged(String path, int frameWidth, int frameHeight) {
        int index = -1;
        int i = 0;
        while (i < cacheCount) {
            if (path.compareTo(nameList[i]) == 0) {
                index = i;
                break;
            } else {
                i++;
            }
        }
        System.out.println(new StringBuffer().append("=====foundData=======").append(index).toString());

        if (index == -1) {
            nameList[cacheCount] = path;
            cachedImages[cacheCount] = GameCanvas.splitImageMasked(GameCanvas.loadNpcImage(path), frameWidth, frameHeight, -1);
            cacheCount++;
            return cachedImages[cacheCount - 1];
        } else {
            System.out.println(new StringBuffer().append("=====foundData=====foundData==").append(index).append(":::::").append(cachedImages[index]).toString());
            if (cachedImages[index] == null) {
                cachedImages[index] = GameCanvas.splitImageMasked(GameCanvas.loadNpcImage(path), frameWidth, frameHeight, -1);
            }
        }
        return cachedImages[index];
    }

    /**
     * Differs from loadImagesFromLoader in two ways: images come from GameCanvas.loadNpcImage, and
     * a hit is refreshed when its first frame is null rather than when the whole array is null.
     */
    public static Image[] loadImagesFromPath(String path, int frameWidth, int frameHeight) {
        int index = -1;
        int i = 0;
        while (i < cacheCount) {
            if (path.compareTo(nameList[i]) == 0) {
                index = i;
                break;
            } else {
                i++;
            }
        }

        if (index == -1) {
            nameList[cacheCount] = path;
            cachedImages[cacheCount] = GameCanvas.splitImageMasked(GameCanvas.loadNpcImage(path), frameWidth, frameHeight, -1);
            cacheCount++;
            return cachedImages[cacheCount - 1];
        } else if (cachedImages[index][0] == null) {
            cachedImages[index] = GameCanvas.splitImageMasked(GameCanvas.loadNpcImage(path), frameWidth, frameHeight, -1);
        }
        return cachedImages[index];
    }

    public int hashKey(String p) {
        return GameCanvas.parseIntSafe(p);
    }

    public String intToString(int value) {
        return String.valueOf(value);
    }

    /**
     * Gives the experience threshold for a hero's next level. Level 0 gives 20, and levels 1 to 10
     * give 20 + 30 × level, so level 3 gives 110 and level 10 gives 320. Past that it adds 15
     * percent of the current threshold with integer division, so 320 becomes 320 + 48 = 368.
     */
    public int levelValue(int heroIndex) {
        if (levels[heroIndex] == 0) {
            return 20;
        }
        if (levels[heroIndex] >= 1 && levels[heroIndex] <= 10) {
            return 20 + levels[heroIndex] * 30;
        }
        return levelThresholds[heroIndex] + (levelThresholds[heroIndex] * 15) / 100;
    }

    /**
     * Applies one level of growth for the hero at heroIndex. The growth comes from a fixed table
     * per hero, and any index outside 0 to 5 gets no stat change. The threshold is recomputed
     * before the level is incremented, so it is based on the old level. Skill points reset to 0,
     * and HP and MP limits are set to the raised current values, which also refills them if they
     * were below the limit.
     */
    public void levelUp(int heroIndex) {
        int deltaAtk = 0;
        int deltaDef = 0;
        int deltaHp = 0;
        int deltaMp = 0;
        int deltaAgi = 0;
        switch (heroIndex) {
            default:
                break;

            case 0:
                deltaAtk = 3;
                deltaDef = 2;
                deltaHp = 15;
                deltaMp = 15;
                deltaAgi = 4;
                break;

            case 1:
                deltaAtk = 2;
                // Hero 1's defense grows by 2 on odd levels and by 1 on even ones, judged on the
                // level before it is incremented; level 3 gives 1 + 1 = 2, and level 4 gives 1.
                deltaDef = 1 + levels[heroIndex] % 2;
                deltaHp = 13;
                deltaMp = 20;
                deltaAgi = 1;
                break;

            case 2:
                deltaAtk = 4;
                deltaDef = 2;
                deltaHp = 16;
                deltaMp = 12;
                deltaAgi = 2;
                break;

            case 3:
                deltaAtk = 5;
                deltaDef = 2;
                deltaHp = 17;
                deltaMp = 10;
                deltaAgi = 1;
                break;

            case 4:
                deltaAtk = 4;
                deltaDef = 2;
                deltaHp = 15;
                deltaMp = 13;
                deltaAgi = 2;
                break;

            case 5:
                deltaAtk = 3;
                deltaDef = 2;
                deltaHp = 14;
                deltaMp = 15;
                deltaAgi = 4;
                break;
        }
        levelThresholds[heroIndex] = levelValue(heroIndex);
        levels[heroIndex]++;
        curSkillPoints[heroIndex] = 0;
        attackPower3[heroIndex] += deltaAtk;
        defensePower[heroIndex] += deltaDef;
        agility[heroIndex] += deltaAgi;
        hpValues[heroIndex] += deltaHp;
        mpValues[heroIndex] += deltaMp;
        hpLimits[heroIndex] = hpValues[heroIndex];
        mpLimits[heroIndex] = mpValues[heroIndex];
    }

    /**
     * Switches the resource archive to mapPath unless it is already the one named in inputBuffer,
     * in which case nothing is reloaded. Tile frames, caches and the old archive are dropped and
     * collected before the new archive is built, so the two are not held together. Both paths
     * return true.
     */
    public boolean loadLevel(String mapPath) {
        pendingText = mapPath;
        if (inputBuffer.compareTo(mapPath) == 0) {
            return true;
        }
        boolean loadResult = true;
        clearFrames();
        clearCaches();
        canvasLayer = null;
        System.gc();
        inputBuffer = mapPath;
        canvasLayer = new ResourceArchive(mapPath);
        setGameMode(3, 12);
        return loadResult;
    }

    /**
     * Index of the leftmost map column in view, from the scroll offset. An offset of -40 with
     * 16-pixel cells gives 2. Before a map sets cellWidth, the guard returns 0.
     */
    public final int viewColumn() {
        if (cellWidth <= 0) {
            return 0;
        }
        return Math.abs(offsetX2) / cellWidth;
    }

    public final int viewRow() {
        if (cellHeight <= 0) {
            return 0;
        }
        return Math.abs(offsetY2) / cellHeight;
    }

    /**
     * Returns maxTileCol only when the map's right edge lands exactly on the screen's right edge.
     * Otherwise a partial column may show, so one more is drawn.
     */
    public final int visibleColumns() {
        if (mapWidth2 * cellWidth + offsetX2 == GameCanvas.screenWidth) {
            return maxTileCol;
        } else {
            return maxTileCol + 1;
        }
    }

    /**
     * Same rule as visibleColumns, applied vertically with cellHeight and screenHeight.
     */
    public final int visibleRows() {
        if (mapHeight2 * cellHeight + offsetY2 == GameCanvas.screenHeight) {
            return maxTileRow;
        } else {
            return maxTileRow + 1;
        }
    }

    /**
     * Reads one of the two bytes stored for a cell, skipping the four header bytes. With mapWidth2
     * 20, column 3, row 2: (2 × 20 + 3) × 2 = 86, so both 0 reads index 90 and both 1 reads index
     * 91. Math.abs works on the int-promoted byte, so -128 yields 128.
     */
    public final int tileValueAt(int column, int row, int both) {
        int id = (row * mapWidth2 + column) * 2;
        return Math.abs(cellData[id + both + 4]);
    }

    /**
     * Sequential reader over cellData used by loadMap's parser; it does not check bounds, so
     * reading past the entry throws.
     */
    public byte readByte() {
        byte value = cellData[dataPos];
        dataPos++;
        return value;
    }

    /**
     * Loads the map entry mapNamex from the current archive and resets per-map state. For one map
     * name, it can refuse and switch game mode instead, returning false. Otherwise it picks
     * stageScore and chapterIndex from the map name and restarts the music. It then parses the
     * header, cell data and key table, slices the tile sheet from imagePath and sizes the scroll
     * buffers. Finally it places formation sprites and returns true. loadLevel must have set
     * canvasLayer first.
     */
    public boolean loadMap(String mapNamex, String imagePath) {
        // This check runs before anything is torn down, so a refused load keeps the current map,
        // music and caches intact.
        if (mapNamex.compareTo("/y1.m") == 0 && saveData[1] == 0) {
            currentState = 44;
            menuIndex2 = 2;
            prevState = 11;
            setGameMode(5, 14);
            stateCode = -1;
            return false;
        }
        if (soundPlayer.player != null) {
            soundPlayer.stopPlayback(0);
            soundPlayer.release();
        }
        if (mapNamex.compareTo("/c2.m") == 0) {
            gameData.stageScore = 1;
            chapterIndex = 0;
        } else if (mapNamex.compareTo("/1.m") == 0) {
            gameData.stageScore = 2;
        } else if (mapNamex.compareTo("/2.m") == 0) {
            gameData.stageScore = 3;
            chapterIndex = 0;
        } else if (mapNamex.compareTo("/c1.m") == 0) {
            gameData.stageScore = 4;
            chapterIndex = 0;
        } else if (mapNamex.compareTo("/c4.m") == 0) {
            gameData.stageScore = 5;
            chapterIndex = 1;
        } else if (mapNamex.compareTo("/c3.m") == 0) {
            gameData.stageScore = 6;
            chapterIndex = 0;
        } else if (mapNamex.compareTo("/c5.m") == 0) {
            gameData.stageScore = 7;
            chapterIndex = 1;
        } else if (mapNamex.compareTo("/x1.m") == 0) {
            gameData.stageScore = 8;
            chapterIndex = 2;
        } else if (mapNamex.compareTo("/x1_1.m") == 0) {
            gameData.stageScore = 8;
            chapterIndex = 2;
        } else if (mapNamex.compareTo("/x2.m") == 0) {
            gameData.stageScore = 9;
            chapterIndex = 2;
        } else if (mapNamex.compareTo("/x3.m") == 0) {
            gameData.stageScore = 10;
            chapterIndex = 3;
        } else if (mapNamex.compareTo("/y1.m") == 0) {
            gameData.stageScore = 11;
            chapterIndex = 4;
        } else if (mapNamex.compareTo("/j.m") == 0) {
            gameData.stageScore = 42;
            chapterIndex = 4;
        } else if (mapNamex.compareTo("/j1.m") == 0) {
            gameData.stageScore = 43;
            chapterIndex = 4;
        } else if (mapNamex.compareTo("/j2.m") == 0) {
            gameData.stageScore = 44;
            chapterIndex = 4;
        } else if (mapNamex.compareTo("/j3.m") == 0) {
            gameData.stageScore = 45;
            chapterIndex = 4;
        } else if (mapNamex.compareTo("/yf.m") == 0) {
            gameData.stageScore = 46;
            chapterIndex = 5;
        } else if (mapNamex.compareTo("/z.m") == 0) {
            gameData.stageScore = 12;
            chapterIndex = 5;
        } else if (mapNamex.compareTo("/s.m") == 0) {
            gameData.stageScore = 47;
            chapterIndex = 5;
        } else if (mapNamex.compareTo("/fb.m") == 0) {
            gameData.stageScore = 48;
            chapterIndex = 5;
        } else if (mapNamex.compareTo("/c.m") == 0) {
            gameData.stageScore = 15;
            chapterIndex = 7;
        } else if (mapNamex.compareTo("/h1.m") == 0) {
            gameData.stageScore = 15;
            chapterIndex = 6;
        } else if (mapNamex.compareTo("/h2.m") == 0) {
            gameData.stageScore = 15;
            chapterIndex = 6;
        } else if (mapNamex.compareTo("/h3.m") == 0) {
            gameData.stageScore = 15;
            chapterIndex = 7;
        } else if (mapNamex.compareTo("/h4.m") == 0) {
            gameData.stageScore = 15;
            chapterIndex = 7;
        } else if (mapNamex.compareTo("/h5.m") == 0) {
            gameData.stageScore = 15;
            chapterIndex = 7;
        } else {
            gameData.stageScore = 0;
        }

        // Music choice: stageScore 0 plays /1.mid, stageScore 2 plays /6.mid, and any other uses
        // chapterIndex / 2 + 2, so chapter 5 plays /4.mid. Map names not listed above keep the
        // previous chapterIndex.
        if (soundPlayer.player == null) {
            if (gameData.stageScore == 0) {
                soundPlayer.load("/1.mid", true, true, 0);
            } else if (gameData.stageScore == 2) {
                soundPlayer.load("/6.mid", true, true, 0);
            } else {
                soundPlayer.load(new StringBuffer().append("/").append(chapterIndex / 2 + 2).append(".mid").toString(), true, true, 0);
            }
        } else {
            soundPlayer.stopPlayback(0);
            soundPlayer.release();
            System.gc();
            if (gameData.stageScore == 0) {
                soundPlayer.load("/1.mid", true, true, 0);
            } else if (gameData.stageScore == 2) {
                soundPlayer.load("/6.mid", true, true, 0);
            } else {
                soundPlayer.load(new StringBuffer().append("/").append(chapterIndex / 2 + 2).append(".mid").toString(), true, true, 0);
            }
        }
        // Playback starts only when the first music flag is positive; otherwise the track is
        // loaded but stays silent.
        if (musicFlags[0] > 0) {
            soundPlayer.playFrom(0);
        }
        int i;
        idleCounter = 0;
        setGameMode(4, 13);
        backBuffer = null;
        rowBuffer = null;
        // Any old particle system is always discarded, and a new one with 50 particles is made
        // only when autoPlay is set.
        if (particles != null) {
            particles = null;
        }
        if (autoPlay && particles == null) {
            particles = new ParticleSystem(50);
        }

        System.gc();
        clearCaches();

        cursorSprite = null;
        bossDefeated = true;
        battleState.reset();

        flagD = false;
        escapeFlag = false;
        flagB = false;
        flagA = false;
        flagE = false;
        flagJ = false;
        busy3 = false;
        flagG = false;
        busy = false;
        flagI = false;
        flagF = false;
        autoMove = false;
        offsetY2 = 0;
        offsetX2 = 0;
        bgOffsetY = 0;
        bgOffsetX = 0;
        animTick = 0;
        menuIndex = 0;
        combo = 0;

        flashImage = null;

        mapBuffer = null;
        effectFrames2 = null;
        backgroundImage2 = null;
        bannerImage2 = null;
        effectImages2 = null;
        cellData = null;
        System.gc();
        currentMapName = currentFile;
        cellText = null;
        keyCount = 0;
        resetState();
        // The pools were emptied by clearCaches just above, so the reset player becomes the first
        // member of each pool.
        player.reset();
        actorPool.add(player);
        heroList.add(player);
        npcPool.add(player);

        dataPos = 0;
        cellData = canvasLayer.readEntry(mapNamex);

        // map header: size in cells, then cell size
        mapWidth2 = readByte();
        // The header bytes are signed, so each size must stay within 1 to 127. The cell sizes are
        // later used as divisors.
        mapHeight2 = readByte();
        cellWidth = readByte();
        cellHeight = readByte();

        System.out.println(new StringBuffer().append("vValue[0] = ").append(variables[0]).toString());
        System.out.println(new StringBuffer().append("vValue[1] = ").append(variables[1]).toString());

        // Skips mapWidth2 × mapHeight2 × phase bytes past the header to reach the key table. For a
        // 20 by 15 map with phase 2, that is 600 bytes.
        dataPos += mapWidth2 * mapHeight2 * phase;
        byte length = readByte();
        cellText = new String[length];
        tileIds = new int[length];
        int index = 0;
        for (i = 0; i < length; i++) {
            // Java evaluates operands left to right, so the first byte read is the high byte, and
            // & binds tighter than |, so only the low byte is masked. The bytes 0x01 then 0x2C
            // give 300. A negative high byte gives a negative key.
            int key = (readByte() << 8) | readByte() & 0xFF;
            int count = readByte();
            tileIds[index] = key;
            // Text bytes are decoded with the platform default charset, starting at the current
            // cursor, and the cursor then moves past them.
            String cellContent = new String(cellData, dataPos, count);
            dataPos += count;
            cellText[index] = cellContent;
            index++;
        }
        compareText = imagePath;
        // Must come after the header is read, because slicing uses cellWidth and cellHeight.
        loadFrames(imagePath);
        // With a 176-pixel-wide screen and 16-pixel cells, this gives 11 columns. The buffers
        // below then hold 12 columns (192 pixels), leaving room for a partly scrolled column.
        maxTileCol = GameCanvas.screenWidth / cellWidth;
        maxTileRow = GameCanvas.screenHeight / cellHeight;
        // The buffers were nulled earlier in this method, so they are always rebuilt at the new
        // map's cell size.
        if (backBuffer == null) {
            backBuffer = Image.createImage((maxTileCol + 1) * cellWidth, (maxTileRow + 1) * cellHeight);
        }
        if (rowBuffer == null) {
            rowBuffer = Image.createImage((maxTileCol + 1) * cellWidth, cellHeight);
        }
        rowCount = 0;
        counter = 0;
        setGameMode(3, 14);

        // For each formation member whose imageNames entry at 60 minus its value makes lookupValue
        // return 2, a sprite is placed at the player's current cell. A value of 1 reads entry 59.
        for (i = 0; i < formationOrder.length; i++) {
            if (lookupValue(imageNames[4 - formationOrder[i] + 56]) == 2) {
                addSprite(formationOrder[i], 7, player.posX / cellWidth, player.posY / cellHeight, true, true, null, null);
            }
        }

        return true;
    }

    public void clearFrames() {
        tileImages = null;
        System.gc();
    }

    /**
     * Looks up the tile sheet in the map's archive first and falls back to the shared
     * resourceLoader. It then slices the sheet into cell-sized frames, so tile frame i is the i-th
     * cell of the sheet.
     */
    public void loadFrames(String path) {
        clearFrames();
        Image img = canvasLayer.getImage(path);

        if (img == null) {
            img = resourceLoader.getImage(path);
        }
        tileImages = GameCanvas.splitImageMasked(img, cellWidth, cellHeight, -1);
        img = null;
        System.gc();
    }

    /**
     * Returns the first index whose key equals hash and whose text is not null, or -1 when there
     * is none. A key that appears more than once always resolves to its earliest entry.
     */
    public int indexOfTileId(int hash) {
        int id = -1, len = tileIds.length;
        for (int i = 0; i < len; i++) {
            if (hash == tileIds[i] && cellText[i] != null) {
                id = i;
                break;
            }
        }
        return id;
    }

    /**
     * Treats the key codes 6, 53 and 5 as matches, and all others, including negative codes, as
     * non-matches.
     */
    public static boolean isSoftKey(int keyCode) {
        if (keyCode == 6 || keyCode == 53 || keyCode == 5) {
            return true;
        } else {
            return false;
        }
    }
}
