/*
 * Declares the shared state of a game canvas that also implements Runnable. It holds display
 * strings and label tables, image references, menu grids, battle and map counters, and fixed
 * lookup tables for stages, angles and colours. Many fields are static, so every Game instance and
 * any code reaching them through the class sees a single copy. The final instance fields have no
 * initializer, so each constructor must assign them. Arrays whose sizes come from other static
 * fields are sized once, when the class initializes.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;
import font.BitmapFont;
import tilemap.MapData;

public class Game extends GameCanvas
  implements Runnable
{
  /**
   * Static, so one renderer is shared by every Game instance rather than held per canvas.
   */
  static BitmapFont textRenderer;
  public String gateCode;
  public String smsText;
  /**
   * Starts as two empty strings, never null, so either entry can be read or measured before
   * anything assigns it.
   */
  public String[] labelPair = { "", "" };

  public String statusText = "";

  public String infoText = "";
  public String saveName = "";
  public String playerName = "";
  public String titleText = "";
  public String productCode = "Z600";

  public static GameMenu gameData = null;
  String[] wrappedLines;
  SelectionGrid dialogPanel;
  SelectionGrid itemGrid;
  SelectionGrid shopPanel;
  static final String[] rankRevive = { "排名", "复活" };
  static final String[] itemEquip = { "物品", "装备" };
  static final byte keyA = 88;
  static final byte keyB = 89;
  static final byte keyC = 39;
  int lineOffset = 0;
  /**
   * Index i holds the full-width form of digit i, so a number can be shown one digit at a time.
   * For example 12 becomes fullWidthDigits[1] followed by fullWidthDigits[2], giving "１２".
   */
  public String[] fullWidthDigits = { "０", "１", "２", "３", "４", 
    "５", "６", "７", "８", "９" };
  static byte[] saveBuffer;
  String[] optionLabels;
  String[] optionValues;
  byte[] flagBytes;
  /**
   * Starts at -1, which is not a valid array index, so any code that indexes with it must check it
   * first.
   */
  public static int focusIndex = -1;
  boolean dirty = false;
  public static String[] menuTexts;
  public static int actionCount2;
  public static int battleCount;
  public static boolean soundOn = true;
  public static boolean ignoreBounds = false;
  public boolean effectActive;
  int frameTimer;
  int effectFrame;
  int mapIndex;
  int mapX;
  int hitFrames;
  int frameCounter2;
  boolean busy3;
  static boolean soundMuted = false;
  Image[] hqsFrames;
  /**
   * Also starts at -1 and needs the same range check before it is used as an index.
   */
  int selectedIndex2 = -1;
  String attackMessage;
  Image[] borderImages;
  Image cardArrow;
  Image panelImage;
  Image frameImage;
  Image hudImage;
  Image[] frameImages;
  Image[] faceImages;
  Image[] bodyImages;
  Image[] handImages;
  Image[] legImages;
  Image[] weaponImages;
  Image[] shieldImages;
  Image[] helmImages;
  Image[] hairImages;
  Image[] capeImages;
  Image[] bootImages;
  int avatarType;
  int hpBarLen;
  int textPos;
  int headType;
  int portraitIndex;
  /**
   * A one-element array rather than a plain int, so the value can be replaced in place through the
   * array reference.
   */
  int[] hitFrameIds = { 17 };

  int[] animIds = { 15 };
  Image[] npcImages;
  /**
   * Only npcHeads, menuBars and statIcons are allocated here, and their slots start null. The
   * other image arrays stay null until they are assigned.
   */
  Image[] npcHeads = new Image[6];

  Image[] menuBars = new Image[2];
  Image[] statIcons = new Image[6];
  Image[] portraitImages;
  Image scrollImage;
  Image overlayImage;
  Image armSelectImage;
  Image selectedImage;
  Image bannerImage;
  Image background2;
  Image effectImage1;
  Image effectImage2;
  Image button1Image;
  Image button2Image;
  Image animImage;
  Image bgImage2;
  Image cursorImage2;
  Image cornerImage;
  Image titleImage;
  Image bgImage;
  Image[] coverImages;
  Image[] buttonImages;
  Image[] iconSet;
  int[] unitWeights;
  boolean useAltStart;
  int selectedTab;
  int heroIndex;
  int pageIndex;
  int tabIndex;
  int scrollOffset;
  int levelIndex;
  int maxVisible = 5;
  int rowCursor;
  int selectedRow;
  int pendingCount = 0;
  int targetHero;
  boolean critical;
  Image[] sideImages = new Image[2];
  Image[] gaugeImages;
  String[] hintLines;
  boolean playerTurn = true;
  int waitTicks;
  public int inputCode;
  static boolean done;
  boolean evaded;
  MapData currentMap;
  Cursor animPlayer;
  int tick;
  int comboCount;
  boolean lockInput = false;
  boolean battleEnded = false;
  int roundCount;
  int lastAction;
  static int shakeLevel;
  /**
   * The four state codes run from 0 to 3, matching the int state field. Their values are used
   * directly, so they cannot be renumbered without updating every comparison.
   */
  static final int STATE_NONE = 0;
  static final int STATE_MENU = 1;
  static final int STATE_MAP = 2;
  static final int STATE_BATTLE = 3;
  // cosine and sine in 15-degree steps, scaled by 1000
  int[] cosTable = { 1000, 966, 866, 707, 500, 256, 0, -256, -500, -707, 
    -866, -966, -1000, -966, -866, -707, -500, -256, 0, 256, 
    500, 707, 866, 966 };

  /**
   * Each pair shares an index, and only indexes 0 to 23 exist. Index 4 gives cos 500 and sin 866,
   * so a radius of 40 maps to x = 40*500/1000 = 20 and y = 40*866/1000 = 34 in integer arithmetic.
   * An angle of 375 degrees must first be reduced to index 25 % 24 = 1. sinTable[i] equals
   * cosTable[(i + 18) % 24].
   */
  int[] sinTable = { 0, 256, 500, 707, 866, 966, 1000, 966, 866, 707, 
    500, 256, 0, -256, -500, -707, -866, -966, -1000, -966, 
    -866, -707, -500, -256 };

  /**
   * Only the outer array of three is allocated. Each row is null until a frame array is stored in
   * it.
   */
  Image[][] effectFrames = new Image[3][];
  public int effectScale = 20;
  /**
   * effectX, effectY and itemType are all fixed at 20 entries, so any index used with them must
   * stay below 20.
   */
  public int[] effectX = new int[20];
  public int[] effectY = new int[20];
  public int[] itemType = new int[20];
  public int effectCount = 0;
  public int[] effectAngles;
  public int[] effectSpeeds;
  static Image[] overlayFrames;
  static Image overlayBase;
  public ParticleSystem particles;
  public boolean autoPlay;
  public boolean fullscreen;
  public int gameSpeed = 1;
  public int cursorSpeed = 9;
  public int wanderRange;
  public String[] skillNames2;
  public int chapterNo;
  boolean hasSave;
  /**
   * A blank final, so every constructor must assign it exactly once.
   */
  public final int startState;
  public static int alpha = 133;
  public static int red = 0;
  public static int green = 0;
  public static int blue = 0;
  /**
   * Computed once at class initialization. 133 * 16777216 = 2231369728 exceeds the int range and
   * wraps to -2063597568, which is the bit pattern 0x85000000: alpha 133 with zero colour
   * channels. Changing alpha, red, green or blue later does not recompute this value.
   */
  public static int argbColor = alpha * 16777216 + red * 65536 + green * 256 + blue;
  public int state;
  /**
   * hpRatios and mpRatios both have five entries, the same count as heroNamesB.
   */
  static int[] hpRatios = { 100, 81, 62, 102, 86 };

  static int[] mpRatios = { 14, 34, 61, 50, 80 };
  /**
   * A byte field, so any value stored in it must stay within -128 to 127.
   */
  public static byte waitFrames = 36;

  static byte[] scoreBytes;

  static byte[] armyData;

  static byte[] stageBytes;

  static byte slotLimitA = 18;
  static byte slotLimitB = 2;

  static byte colsB = 12;
  static byte rowLimit = 10;

  static final String moneyLabel = "金钱";
  static final String badgeLabel = "徽章";

  static final String savedMsg = "游戏已保存";

  static final String noSaveMsg = "没有存档";

  static final String noRecordMsg = "没有记录";

  /**
   * Seven entries. Any index chosen by a menu cursor must stay in 0 to 6.
   */
  static final String[] menuLabelsMain = { "试玩模式", "剧情模式", "旧的回忆", 
    "游戏帮助", "制作群", "关于游戏", "退出游戏" };

  static final String[] tabNames = { "人物", "物品", "技能", "卷轴", 
    "系统" };

  static final String[] mainMenuItems = { "保存游戏", "继续上次", "游戏设置", 
    "返回主菜单" };

  static final String[] soundLabels = { "音效：", "恢复默认值" };

  static final String[] commandNames = { "攻击", "技能", "物品", "换人", 
    "逃跑" };

  static final String[] heroNames = { "周大星", "诸葛亮", "赵云", "项羽", 
    "岳飞", "戚继光" };

  /**
   * Equal to heroNames without its first entry, so heroNamesB[i] is heroNames[i + 1].
   */
  static final String[] heroNamesB = { "诸葛亮", "赵云", "项羽", "岳飞", 
    "戚继光" };

  /**
   * Four names, matching the second dimension of equipTable.
   */
  static final String[] equipSlotNames = { "武器", "帽子", "衣服", "鞋子" };

  static final String[] onOffLabels = { "开", "关" };

  static final String noItemMsg = "没有任何物品";

  static final String noSkillMsg = "没有任何技能";

  static final String bombEmptyMsg = "该死！炸弹放光了！";

  static final String equipUseMsg = "装备使用";

  static final String successMsg = "成功";

  static final String failMsg = "失败";

  static final String levelReqMsg = "等级要求：";

  static final String mpLowMsg = "法力不足，无法使用此武术！";

  static final String expLabel = "经验：";

  static final String levelUpLabel = "升级至：";

  static final String gotMoneyLabel = "得到金钱：";

  static final String gotBadgeLabel = "得到徽章：";

  static final String gotLabel = "得到：";

  static final String colonLabel = "：";

  static final String learnedLabel = "学会了：";

  static final String[] beastNames = { "玄武", "朱雀", "白虎", "青龙" };

  /**
   * Parallel to beastNames: the entry at index i describes beastNames[i], so both arrays must keep
   * the same order and length.
   */
  static final String[] beastDescs = { 
    "又名蛇龟。不擅攻击，但拥有很强的防御力，要做好打持久战的准备。建议挑战级数：８级", 
    "别名凤凰，因其拥有极顽强的生命力，又称不死鸟。建议挑战级数：１４级", 
    "以凶猛著称，强大的攻击力配合不俗的防御力，防御低者勿近。建议挑战级数：通过朱雀者１４级、没过朱雀者２０级", 
    "四圣兽之首，亦名苍龙，其霸气足以令弱者窒息而亡。建议挑战级数：通过朱雀并达到２０级" };

  static final String[] chapterNames = { "长坂救主", "楚汉之争", "精忠报国", 
    "英勇护国" };

  /**
   * Parallel to chapterNames, four entries each, read at the same index.
   */
  static final String[] chapterTexts = { "长坂坡战役，赵云陷入危机，阿斗下落不明。", 
    "楚汉的战争一面倒，刘邦陷入惨败的危机。", 
    "岳飞被妖人迷惑，沉迷酒色，国家未来的希望垂危。", 
    "倭寇大举入侵，我军溃败，似乎幕后有不寻常之人操纵着。" };

  /**
   * The final text fields here have no initializer, so every constructor must set each of them.
   */
  final String[] helpTexts;

  byte[] mapFlags;
  final String[] itemTexts;
  final String[] hintTexts;
  final String[] menuLabels;
  final String slotText;
  final String[] introTexts;
  final String configPath;
  final String retreatFailText;
  final String battleFailText;
  static byte stateByte;
  private Thread loopThread;
  Image loadingImage;
  public static int totalFrames;
  public MidiPlayer soundPlayer;
  final String[] labels;
  final String[] labels2;
  final String[] hintLabels;
  int[] randomKinds;
  /**
   * Eight rows of exactly ten entries each. Because every row has the same length, a column index
   * from 0 to 9 is valid in any row.
   */
  static final int[][] stageLayoutA = { 
    { 20, 20, 21, 21, 22, 22, 47, 48, 49, 49 }, 
    { 3, 4, 5, 22, 24, 35, 37, 49, 51, 52 }, 
    { 3, 4, 5, 23, 24, 25, 37, 39, 50, 52 }, 
    { 5, 8, 21, 23, 28, 38, 40, 53, 54, 55 }, 
    { 77, 9, 25, 26, 27, 39, 40, 43, 43, 55 }, 
    { 11, 14, 29, 31, 39, 41, 43, 55, 56, 58 }, 
    { 15, 16, 17, 19, 41, 42, 43, 56, 57, 58 }, 
    { 15, 16, 17, 19, 41, 42, 43, 29, 30, 31 } };

  /**
   * Jagged: row 0 has 40 entries and row 1 has 36. A loop must use each row's own length, not a
   * shared bound.
   */
  public static final int[][] stageLayoutB = { 
    { 3, 4, 5, 6, 7, 8, 6, 7, 8, 3, 4, 5, 6, 7, 8, 6, 
    7, 8, 6, 7, 8, 9, 10, 11, 12, 6, 7, 8, 10, 11, 12, 13, 
    15, 16, 17, 19, 76, 78, 86, 88 }, 
    { 20, 21, 22, 23, 24, 26, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 
    38, 41, 42, 43, 41, 42, 43, 41, 47, 48, 49, 50, 51, 52, 53, 54, 
    55, 56, 57, 58 } };

  /**
   * Five rows of different lengths: 19, 21, 26, 21 and 23. Indexes must be checked against the
   * chosen row. The final modifier fixes only the outer reference, so entries can still be changed
   * in place.
   */
  public static final int[][] stageLayoutC = { 
    { 100, 101, 98, 99, 3, 4, 5, 20, 21, 22, 35, 36, 37, 47, 48, 49, 15, 16, 17 }, 
    { 102, 103, 100, 101, 98, 99, 3, 4, 5, 23, 24, 25, 35, 36, 37, 50, 51, 52, 15, 16, 17 }, 
    { 104, 105, 102, 103, 100, 101, 6, 10, 7, 12, 8, 11, 9, 13, 26, 27, 28, 38, 41, 39, 42, 40, 43, 53, 54, 55 }, 
    { 108, 109, 106, 107, 104, 105, 102, 103, 15, 16, 17, 19, 29, 30, 31, 44, 45, 46, 56, 57, 58 }, 
    { 60, 69, 70, 75, 76, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 90, 91, 92, 93, 94, 95, 96 } };

  static Image[] frameImages2;
  static Image digitImage;
  static Image damageImage;
  static Image digitImage3;
  static Image shadowImage;
  static Image logoImage;
  static Image[] talkIcons;
  static Image[] statusIcons;
  Image flashImage;
  Image mapBuffer;
  Image frameBorder;
  Image messageBox;
  Image arrowImage2;
  Image backgroundImage;
  Image introOverlay;
  Image offscreen;
  Image backBuffer;
  Image hudBar;
  int currentPage;
  Image[][] sprites;
  int frameCounter;
  static ResourceArchive menuHost;
  static ResourceArchive resourceLoader;
  static byte slotCursor;
  /**
   * Sets the lengths of nameList and imageCache when the class initializes. Changing it afterwards
   * does not resize either array.
   */
  static byte maxCachedImages = 16;

  static String[] nameList = new String[maxCachedImages];
  /**
   * nameList and imageCache are parallel, 16 entries each. Every imageCache row is a one-element
   * array whose slot starts null.
   */
  static Image[][] imageCache = new Image[maxCachedImages][1];

  /**
   * The direction and button codes take the distinct values 1 to 8, so a single byte comparison
   * identifies each one.
   */
  static final byte UP = 3;
  static final byte DOWN = 1;
  static final byte LEFT = 2;
  static final byte RIGHT = 4;
  static final byte FIRE = 5;
  static final byte SOFT_LEFT = 6;
  static final byte ROW_COUNT = 7;
  static final byte SOFT_RIGHT = 8;

  /**
   * Colours are packed ARGB ints. -65536 is 0xFFFF0000, -1 is 0xFFFFFFFF, -16777216 is 0xFF000000,
   * -256 is 0xFFFFFF00 and -16711936 is 0xFF00FF00.
   */
  static int colorHighlight = -65536;
  static int colorWhite = -1;

  static int colorBlack = -16777216;
  static int colorYellow = -256;
  static int colorLime = -16711936;
  /**
   * Unlike the colours above, the top byte of this value is zero.
   */
  static int colorDark = 3736580;

  /**
   * These byte codes are compared by value. Their names give no ordering, so code must rely on the
   * literal values, not on declaration order.
   */
  static final byte CODE_100 = 100;
  static final byte CODE_101 = 101;
  static final byte CODE_103 = 103;
  static final byte CODE_102 = 102;
  static final byte CODE_9 = 9;
  static final byte CODE_8 = 8;
  static final byte CODE_10 = 10;
  static final byte CODE_2 = 2;
  static final byte CODE_11 = 11;
  static final byte CODE_55 = 55;
  static final byte CODE_14 = 14;
  static final byte CODE_15 = 15;
  static final byte FLAG_MASK_A = 16;
  static final byte CODE_18 = 18;
  static final byte CODE_25 = 25;
  static final byte CODE_24 = 24;
  static final byte CODE_19 = 19;
  static final byte CODE_20 = 20;
  static final byte CODE_22 = 22;
  static final byte CODE_23 = 23;
  static final byte CODE_75 = 75;
  static final byte CODE_32 = 32;
  static final byte CODE_37 = 37;
  static final byte CODE_38 = 38;
  static final byte CODE_40 = 40;
  static final byte CODE_12 = 12;
  static final byte CODE_41 = 41;
  static final byte CODE_42 = 42;
  static final byte CODE_43 = 43;

  static final byte CODE_44 = 44;
  static final byte CODE_45 = 45;
  static final byte COL_COUNT = 46;
  static final byte CODE_47 = 47;
  static final byte CODE_48 = 48;
  static final byte CODE_49 = 49;
  static final byte CODE_50 = 50;
  static final byte CODE_51 = 51;
  static final byte CODE_52 = 52;

  static final byte CODE_53 = 53;

  int menuIndex2;
  int confirmFlag;
  boolean resultPending;
  int pageIndex2;
  int mode;
  byte prevState;
  byte lastDir;
  boolean wasPressed;
  byte fadeStep;
  boolean running;
  /**
   * The B variants repeat the values of CODE_51, CODE_52, CODE_53 and CODE_55, so a comparison
   * against a value cannot tell such a pair apart.
   */
  static final byte CODE_51B = 51;
  static final byte CODE_52B = 52;
  static final byte CODE_53B = 53;
  static final byte CODE_54 = 54;
  static final byte CODE_55B = 55;
  static final byte CODE_57 = 57;
  static final byte CODE_58 = 58;
  static final byte CODE_59 = 59;
  static final byte CODE_60 = 60;
  static int lastKey;
  boolean dialogOpen;
  boolean attackReady;
  static boolean fastMode;
  boolean paused;
  static boolean muteSfx;
  boolean counterPending;
  boolean frozen;
  int attackPower2;
  int targetDefense;
  int[] allDefense;
  int[] allDamage;
  int hitAnim;
  int targetBase;
  int battleTurn;
  int attackPower;
  int[] damageValues;
  int attackKind;
  int effectId;
  Image[] tileImages;
  static Sprite2 player;
  /**
   * These pools are static and created when the class initializes, so every Game instance shares
   * the same three pools.
   */
  static SlotPool actorPool = new SlotPool(30);

  static SlotPool effectPool = new SlotPool(3);

  static SlotPool heroList = new SlotPool(6);

  static Sprite2[] allyUnits;
  static Sprite2[] enemyUnits;
  byte hitStyle;
  public static int offsetX;
  public static int offsetY2;
  String currentMapName;
  String[] cellText;
  int[] tileIds;
  byte[] cellData;
  public int chapterIndex;
  public int level;
  int mapWidth2;
  int mapHeight2;
  int cellWidth;
  int cellHeight;
  int maxTileCol;
  int maxTileRow;
  static boolean inBattle;
  static boolean inMenu;
  static boolean escapeFlag;
  static boolean pausedFlag;
  static boolean busy2;
  static boolean flagE;
  static boolean inShop;
  int bgOffset;
  boolean needsRedraw;
  int currentMap2;
  int cursorPos;
  boolean blockedByTile;
  boolean blocked;
  static Image[] cachedScreens = new Image[3];
  int dataPos;
  int animTick2;
  int lastRoll;
  int stepCount;
  boolean moveLeft;
  String pendingText;
  int lastTile;
  String compareText;
  String recordText;
  String inputBuffer;
  int keyCount;
  int angerLevel;
  boolean isMoving;
  boolean hasTarget2;
  boolean confirmOpen;
  int gambleRoll;
  String resultText;
  int resultIndex;
  int selectedIndex;
  int[] equipList;
  int savedX;
  int savedY;
  int cursorX2;
  int cursorY2;
  int baseAtk;
  int baseDef;
  byte tickPhase;

  /**
   * One shared generator serves every caller, so the sequence each caller sees depends on how many
   * draws were made elsewhere first.
   */
  public static Random random = new Random();

  int originX;

  int originY;

  int lastX;

  int lastY;

  public static String[] itemNames;

  public static String[] armyDescs;

  public static String[] spriteNames;

  public static String[] spriteDescs;

  public static String[] skillNames;

  public static String[] skillDescriptions;

  boolean flagF;
  boolean isHidden;
  int animTick;
  boolean busy;
  boolean hasTarget;
  Image[] rowImages;
  static byte SLOT_COUNT = 5;
  /**
   * slotUsed, slotA, effectX2Slots and byteFlags are parallel arrays sized from SLOT_COUNT when
   * the class initializes. An index from 0 to 4 addresses the same slot in all four, and
   * reassigning SLOT_COUNT later does not resize them.
   */
  static boolean[] slotUsed = new boolean[SLOT_COUNT];
  static int[] slotA = new int[SLOT_COUNT];
  static int[] effectX2Slots = new int[SLOT_COUNT];
  static byte[] byteFlags = new byte[SLOT_COUNT];

  public static final byte MAX_CHOICES = 6;
  int gold;
  int goldTotal;
  int price;
  int unitPrice;

  public int currentUnit;

  static int maxRows = 115;
  /**
   * Six rows of four bytes, the same counts as heroNames and equipSlotNames. Every entry starts at
   * 0.
   */
  static byte[][] equipTable = new byte[6][4];
  static byte[][] itemSlots = new byte[20][2];
  int[][] trailHistory;
  int[] formationOrder;
  byte jobType;
  byte speed;
  int[] curSkillPoints;

  int[] levelThresholds;

  int[] counterValues;

  /**
   * The per-hero stat arrays all hold six ints, the same count as heroNames. Every value starts at
   * 0 until it is assigned.
   */
  static int[] hpLimits = new int[6];
  static int[] hpMax = new int[6];
  static int[] mpCurrent = new int[6];
  static int[] maxMp = new int[6];
  static int[] agility = new int[6];

  static int[] luckArray = new int[6];

  int[] attackValues;

  int[] defensePower;

  SelectionGrid statusGrid;

  SelectionGrid fightMenu;

  SelectionGrid bitmapCacheA;

  SelectionGrid battleMenu;

  SelectionGrid actionPanel;

  SelectionGrid bannerPanel;
  SelectionGrid enterStateOne;
  SelectionGrid bitmapCacheB;
  SelectionGrid mainGrid;
  SelectionGrid formationMenu;
  SelectionGrid bitmapCacheC;
  SelectionGrid bitmapCacheD;
  SelectionGrid itemGridB;
  SelectionGrid effectLayer;
  static String[] stageNames;
  String chatName;
  int pendingCode;
  int choiceTimeout;
  int choiceTicks;
  int lives;
  int kills;
  int npcId;
  Image headImage;
  boolean isVisible;
  int moveDirection;
  int moveStep;
  int stepTimer;
  int pendingId;
  int sliderPos;
  int moveCounter;
  int moveLimit;
  int moveActorId;
  static String[] statusLabels;
  int spawnX;
  int spawnY;
  int spawnZ;
  String pendingText2;
  public static final byte MODE_3 = 3;

  public static final byte DIRECTIONS = 4;

  public static final byte MODE_5 = 5;

  private static int nextId = 0;
  private static SlotPool spawnPool;

  public static int frameLimit = 60;

  public static int lastFrames = 0;

  /**
   * Sixty names, the same length as hitCounts, so one index can address both arrays.
   */
  public static String[] imageNames = { 
    "s", "gs", "bx1", "bx2", "bx3", "bx4", "bx5", "bx6", "bx7", "bx8", 
    "bx9", "bx10", "bx11", "bx12", "bx13", "bx14", "bx15", "bx16", "bx17", "bx18", 
    "bx19", "bx20", "bx21", "bx22", "bx23", "bx24", "bx25", "bx26", "bx27", "bx28", 
    "bx29", "bx30", "bx31", "bx32", "bx33", "bx34", "bx35", "bx36", "bx37", "bx38", 
    "bx39", "bx40", "tt", "bx41", "bx42", "bx43", "bx44", "bx45", "bx46", "bx47", 
    "bx48", "bx49", "bx50", "bx51", "bx52", "bx53", "R4", "R3", "R2", "R1" };

  /**
   * Sixty counters, all starting at 0, parallel to imageNames.
   */
  public static int[] hitCounts = { 
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
  public static int curFrame = 0;

  public static String currentFile;

  public int[] battleOrder;

  public int[] activeOrder;

  public int[] aliveAllies;

  public int[] aliveEnemies;

  public int cursorX;

  public int cursorY;

  public int[] enemyTypes;

  public int targetIndex;

  public int dialogIndex;

  public int memberCount;
  int cursorIndex;
  int statusIndex;

  public static int[] allyCooldowns;

  public int[] enemyCooldowns;

  public byte cursor;

  /**
   * unitX, unitY, offsetX3 and offsetY3 are blank finals, so each constructor must create and
   * assign them. The array contents can still change afterwards.
   */
  public final int[] unitX;

  public final int[] unitY;

  public final int[] offsetX3;

  public final int[] offsetY3;

  public int effectBaseX;
  public int effectBaseY;
  public int effectDX;
  public int effectDY;
  public int effectTimer;
  public int shakeAmount;
  public int mapWidth;
  public int mapHeight;
  public int baseLayer;
  public int holdFrames;
  public static int statusPanelX;

  public static int statusPanelY;

  public int targetIndex2;

  public int overlayColor;

  public SlotPool battleState;

  int[] cooldowns;

  int[] timers;

  public boolean isBoss;

  public int frame;

  public boolean isInGame;

  public String[] menuOptions;

  public String[] levelUpMessages;

  static final int SLOT_LIMIT = 7;

  public byte[][] tileMap;

  public byte[] skillCounts;

  public int waveCount;
  static boolean isOver;
  boolean fighting;
  int shakeX;
  int shakeY;
  public boolean autoMove;
  public String bgName;
  public byte stepDir;
  public boolean needsRedraw2;
  public String[] eventNames;
  public int[] eventValues;
  public int currentSlot;
  public static Image backgroundImage2;
  /**
   * Public static final, so other classes can read this value of 7 directly.
   */
  public static final int TEXT_LINES = 7;
  public int spacing;
  public int boxX;
  public int boxY;
  public int[] arcX;
  public int[] arcY;
  public int[] arcOffsetX;
  public int[] arcOffsetY;
  public int[] colorPalette;
  public int[][] digitValues;
  public int arcIndex;
  public boolean arcVisible;
  public int arcCount;

  public int[] digitColors;
  public boolean arcLocked;
  int anchorX;
  int anchorY;
  public int focusSlot;

  public int focusFrames;
  public boolean focusActive;
  public String hintText;
}
