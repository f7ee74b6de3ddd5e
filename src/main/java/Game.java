import java.util.Random;
import javax.microedition.lcdui.Image;
import font.BitmapFont;
import tilemap.MapData;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Graphics;
import tilemap.MapLoader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/*
 * Declares the shared state of a game canvas that also implements Runnable. It holds display
 * strings and label tables, image references, menu grids, battle and map counters, and fixed
 * lookup tables for stages, angles and colours. Many fields are static, so every Game instance and
 * any code reaching them through the class sees a single copy. The final instance fields have no
 * initializer, so each constructor must assign them. Arrays whose sizes come from other static
 * fields are sized once, when the class initializes.
 */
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
  boolean targetsAll = false;
  public static String[] menuTexts;
  public static int allyActionCount;
  public static int enemyActionCount;
  public static boolean soundOn = true;
  public static boolean ignoreBounds = false;
  public boolean effectActive;
  int frameTimer;
  int effectFrame;
  int cellEffectCol;
  int cellEffectRow;
  int cellEffectDuration;
  int cellEffectFrame;
  boolean tileEffectActive;
  static boolean soundMuted = false;
  Image[] hqsFrames;
  /**
   * Also starts at -1 and needs the same range check before it is used as an index.
   */
  int commandMode = -1;
  String attackMessage;
  Image[] borderImages;
  Image cardArrow;
  Image panelImage;
  Image frameImage;
  Image hudImage;
  Image[] expressionImages;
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
  int expressionType;
  int hpBarLen;
  int textPos;
  int headType;
  int expressionFrame;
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
  Image[] menuEntryImages;
  Image scrollImage;
  Image overlayImage;
  Image armSelectImage;
  Image selectedImage;
  Image bannerImage;
  Image battleTopBar;
  Image angerBarImage;
  Image angerFillImage;
  Image button1Image;
  Image button2Image;
  Image angerFullImage;
  Image battleBottomBar;
  Image fightBackground;
  Image cornerImage;
  Image titleImage;
  Image bgImage;
  Image[] coverImages;
  Image[] buttonImages;
  Image[] iconSet;
  int[] menuSlotOrder;
  boolean useAltStart;
  int selectedTab;
  int heroIndex;
  int pageIndex;
  int tabIndex;
  int scrollOffset;
  int skillCursor;
  int maxVisible = 5;
  int rowCursor;
  int selectedRow;
  int pendingCount = 0;
  int targetHero;
  boolean critical;
  Image[] sideImages = new Image[2];
  Image[] gaugeImages;
  String[] hintLines;
  public static boolean allyTurn = true;
  int waitTicks;
  public int inputCode;
  static boolean done;
  boolean evaded;
  MapData animation;
  Cursor effectAnimation;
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
  public String[] partyNames;
  public int chapterNo;
  boolean miniMapVisible;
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

  static byte[] spriteData;

  static byte[] armyData;

  static byte[] skillData;

  static byte slotLimitA = 18;
  static byte slotLimitB = 2;

  static byte itemDataCols = 12;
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

  static final String[] systemMenuItems = { "保存游戏", "继续上次", "游戏设置", 
    "返回主菜单" };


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

  byte[] saveData;
  final String[] hintTexts;
  final String[] introTexts;
  final String retreatFailText;
  final String battleFailText;
  static byte stateByte;
  private Thread loopThread;
  Image loadingImage;
  public static int totalFrames;
  public MidiPlayer soundPlayer;
  int[] randomKinds = new int[20];
  /**
   * Eight rows of exactly ten entries each. Because every row has the same length, a column index
   * from 0 to 9 is valid in any row.
   */
  static final int[][] chapterLootItems = { 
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
  public static final int[][] rewardItemPools = { 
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
  public static final int[][] shopStock = { 
    { 100, 101, 98, 99, 3, 4, 5, 20, 21, 22, 35, 36, 37, 47, 48, 49, 15, 16, 17 }, 
    { 102, 103, 100, 101, 98, 99, 3, 4, 5, 23, 24, 25, 35, 36, 37, 50, 51, 52, 15, 16, 17 }, 
    { 104, 105, 102, 103, 100, 101, 6, 10, 7, 12, 8, 11, 9, 13, 26, 27, 28, 38, 41, 39, 42, 40, 43, 53, 54, 55 }, 
    { 108, 109, 106, 107, 104, 105, 102, 103, 15, 16, 17, 19, 29, 30, 31, 44, 45, 46, 56, 57, 58 }, 
    { 60, 69, 70, 75, 76, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 90, 91, 92, 93, 94, 95, 96 } };

  static Image[] panelFrameImages;
  static Image digitImage;
  static Image damageImage;
  static Image damageDigits;
  static Image shadowImage;
  static Image logoImage;
  static Image[] talkFrameImages;
  static Image[] statusIcons;
  Image spotlightCorner;
  Image moonImage;
  Image frameBorder;
  Image messageBox;
  Image sideArrow;
  Image backgroundImage;
  Image introOverlay;
  Image offscreen;
  Image backBuffer;
  Image hudBar;
  int currentPage;
  Image[][] iconSets;
  int frameCounter;
  static ResourceArchive levelArchive;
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
  byte fightState;
  boolean wasPressed;
  byte fadeStep;
  volatile boolean running;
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
  boolean enemyCasting;
  static boolean muteSfx;
  boolean counterPending;
  boolean usingSkill;
  int actorAttack;
  int targetDefense;
  int[] allDefense;
  int[] allyDamages;
  int hitAnim;
  int targetBase;
  int enemyDamage;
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
  public static int mapOffsetY;
  String currentMapName;
  String[] cellText;
  int[] tileIds;
  byte[] cellData;
  public int chapterIndex;
  public int level;
  int mapColumns;
  int mapRows;
  int cellWidth;
  int cellHeight;
  int maxTileCol;
  int maxTileRow;
  static boolean inBattle;
  static boolean inMenu;
  static boolean leftPressed;
  static boolean pausedFlag;
  static boolean inputLocked;
  static boolean finisherStarted;
  static boolean inShop;
  int frameTick;
  boolean battleRunning;
  int contactActorId;
  int probeTile;
  boolean blockedByTile;
  boolean blocked;
  static Image[] cachedScreens = new Image[3];
  int dataPos;
  int screenTick;
  int lastRoll;
  int stepCount;
  boolean moveLeft;
  String requestedArchivePath;
  int lastTile;
  String compareText;
  String recordText;
  String loadedArchivePath;
  int keyCount;
  int angerLevel;
  boolean isMoving;
  boolean secondStepOpen;
  boolean confirmOpen;
  int gambleRoll;
  String resultText;
  int spinTicks;
  int selectedIndex;
  int[] equipList;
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

  public static String[] spriteFrameFiles;

  public static String[] skillNames;

  public static String[] skillDescriptions;

  boolean spotlightOn;
  boolean isHidden;
  int animTick;
  boolean busy;
  boolean actorMoving;
  Image[] rowImages;
  static byte SLOT_COUNT = 5;
  /**
   * slotUsed, slotA, effectX2Slots and blastFrameIndex are parallel arrays sized from SLOT_COUNT when
   * the class initializes. An index from 0 to 4 addresses the same slot in all four, and
   * reassigning SLOT_COUNT later does not resize them.
   */
  static boolean[] slotUsed = new boolean[SLOT_COUNT];
  static int[] slotA = new int[SLOT_COUNT];
  static int[] effectX2Slots = new int[SLOT_COUNT];
  static byte[] blastFrameIndex = new byte[SLOT_COUNT];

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
  byte jobType = 1;
  byte speed;
  int[] expPoints;

  int[] levelThresholds;

  int[] heroLevels;

  /**
   * The per-hero stat arrays all hold six ints, the same count as heroNames. Every value starts at
   * 0 until it is assigned.
   */
  static int[] hpCurrent = new int[6];
  static int[] hpMax = new int[6];
  static int[] mpCurrent = new int[6];
  static int[] maxMp = new int[6];
  static int[] agility = new int[6];

  static int[] cooldownMax = new int[6];

  int[] attackValues;

  int[] defensePower;

  SelectionGrid statusGrid;

  SelectionGrid recordMenu;


  SelectionGrid battleMenu;

  SelectionGrid actionPanel;

  SelectionGrid mainGrid;
  SelectionGrid formationMenu;
  SelectionGrid itemGridB;
  SelectionGrid effectLayer;
  static String[] stageNames;
  String chatName;
  int pendingCode;
  int choiceTimeout;
  int choiceTicks;
  int chatPageLines;
  int chatTopLine;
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
  int panDistX;
  int panDistY;
  int panStep;
  String toastText;
  public static final byte MODE_3 = 3;

  public static final byte DIRECTIONS = 4;

  public static final byte MODE_5 = 5;

  private static int lineIndex = 0;
  private static SlotPool lineList;

  public static int frameLimit = 60;

  public static int lastFrames = 0;

  /**
   * Sixty names, the same length as variables, so one index can address both arrays.
   */
  public static String[] variableNames = { 
    "s", "gs", "bx1", "bx2", "bx3", "bx4", "bx5", "bx6", "bx7", "bx8", 
    "bx9", "bx10", "bx11", "bx12", "bx13", "bx14", "bx15", "bx16", "bx17", "bx18", 
    "bx19", "bx20", "bx21", "bx22", "bx23", "bx24", "bx25", "bx26", "bx27", "bx28", 
    "bx29", "bx30", "bx31", "bx32", "bx33", "bx34", "bx35", "bx36", "bx37", "bx38", 
    "bx39", "bx40", "tt", "bx41", "bx42", "bx43", "bx44", "bx45", "bx46", "bx47", 
    "bx48", "bx49", "bx50", "bx51", "bx52", "bx53", "R4", "R3", "R2", "R1" };

  /**
   * Sixty counters, all starting at 0, parallel to variableNames.
   */
  public static int[] variables = { 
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

  public int battleOrderTail;

  public int activeOrderTail;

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
   * enemyX, enemyY, allyX and allyY are blank finals, so each constructor must create and
   * assign them. The array contents can still change afterwards.
   */
  public final int[] enemyX;

  public final int[] enemyY;

  public final int[] allyX;

  public final int[] allyY;

  public int effectBaseX;
  public int effectBaseY;
  public int effectDX;
  public int effectDY;
  public int effectTimer;
  public int shakeAmount;
  public int startCol;
  public int startRow;
  public int startDirection;
  public int holdFrames;
  public static int statusPanelX;

  public static int statusPanelY;

  public int targetIndex2;

  public int overlayColor;

  public SlotPool particleEffects;

  int[] cooldowns;

  int[] timers;

  public boolean isBoss;

  public int resultCountdown;

  public boolean isInGame;

  public String[] menuOptions;

  public String[] levelUpMessages;

  static final int SLOT_LIMIT = 7;

  public byte[][] heroSkills;

  public byte[] lastSkillIndex;

  public int waveCount;
  static boolean isOver;
  boolean fighting;
  int shakeX;
  int shakeY;
  public boolean encountersOn;
  public String bgName;
  public byte stepDir;
  public boolean backgroundChanged;
  public String[] eventNames;
  public int[] eventValues;
  public int currentSlot;
  public static Image markerImage;
  /**
   * Public static final, so other classes can read this value of 7 directly.
   */
  public static final int TEXT_LINES = 7;
  public int spacing;
  public int boxX;
  public int boxY;
  public int[] arcX;
  public int[] arcY;
  public int[] arcWidths;
  public int[] arcHeights;
  public int[] colorPalette;
  public int[][] digitValues;
  public int arcIndex;
  public boolean arcVisible;
  public int arcCount;

  public int[] digitColors;
  public boolean arcLocked;
  int boxWidth;
  int boxHeight;
  public int focusSlot;

  public int focusFrames;
  public boolean focusActive;
  public String hintText;
/*
 * Sets up the main game canvas. The constructor fills every table and text array the game reads,
 * fixes the screen at 176 by 224 with a centred 128 by 128 area, and loads the sound flags and
 * save bytes from a record store, or creates them there. It then starts a thread running this
 * object's run loop and calls loadResources afterwards. Much of the state is static and shared by
 * all instances: the font, the menu object, the bar positions, the sound flags, the pixel buffer
 * and the cursor sprite. Because the loop thread starts before loadResources is called, the two
 * overlap.
 */

/**
 * Extends GameCanvas and overwrites its static screenWidth, screenHeight, offsetX and offsetY
 * during construction. It implements Runnable so that this same object is the body of loopThread.
 */
  /**
   * Static, so each new Game replaces the renderer for every instance. The constructor loads it
   * from /font.dat.
   */
  public String caption;
  /**
   * Starts empty from its initializer, and the constructor then sets it to "0". Field initializers
   * always run before the constructor body, so "0" is the value after construction.
   */
  public String gateOption = "";
  /**
   * Static and created lazily: the constructor builds a GameMenu only when none exists yet, so
   * every later Game reuses the first one.
   */
  int charWidth;
  /**
   * Bar coordinates relative to the 128 by 128 area; the constructor adds offsetX and offsetY to
   * them in place. With the 176 by 224 screen, the first bar moves from (100, 14) to (124, 62).
   * Because the arrays are static, every construction adds the offset again.
   */
  static int[] barX = {100, 81, 62, 102, 86};
  /**
   * Paired by index with barX. Both hold five entries, and the shift loop walks barX.length, so
   * the two arrays must stay the same length.
   */
  static int[] barY = {14, 34, 61, 50, 80};
  final String[] menuLabels;
  final String[] menuItems;
  final String introText;
  final String adText;
  public static int frameMillis;
  final String[] questTitles;
  final String[] questDescriptions;
  final String[] helpLines;
  int[] counters;
  boolean enabled;
  byte moveSpeed;
  byte runSpeed;
  int[] attackStat;
  public int allyTarget;
  public int itemIndex;
  public int skillIndex;
  public int battleMode;
  public boolean animating;
  public String choiceText;
  public boolean onTriggerCell;
  public int hoveredIndex;
  public int[] fadeColors;
  /**
   * Matches the seven entries of itemPathSteps, markerCols, markerRows and slotOrder, and the starting value
   * of slotCount.
   */
  public static final int maxSlots = 7;
  /**
   * Twenty-six entries, the same count as pathRows, so the two can be walked with one index.
   */
  public int[] pathCols;
  public int[] pathRows;
  public int[] itemPathSteps;
  public int[] markerCols;
  public int[] markerRows;
  public int[] slotOrder;
  public int[] levelSteps;
  public int[] itemIds;
  public int[] flags;
  public boolean[] canAct;
  public int activeSlot;
  public int slotCount;
  public Image[] frames;
  public boolean targetingAllies;
  public String[] choiceLabels;
  public int[] choiceValues;
  public int encounterThreshold;
  public int fadeEnd;
  public int hintAreaWidth;
  public int scrollY;
  public int scrollTargetX;
  public int scrollTargetY;
  public int shakeDuration;
  public int shakeTicks;
  public boolean needsInit;
  public int miniMapX;
  public int miniMapY;
  public int miniMapOffsetX;
  public int miniMapOffsetY;
  public Image battleBackground;
  public int energy;
  public int energyMax;
  public int energyCost;
  public int hintAreaHeight;
  public int animTimer;
  public int hideIndex;
  public int colorStep;
  public int dimAlpha;
  public int dimAlphaTarget;
  public int weatherBatchSize;
  public Image[] iconFrames;
  public boolean colorKeyHeld;
  public int encounterSteps;
  /**
   * Two bytes kept as record 1 of the ZHQY2 store. When the store is new, both are written as 1.
   */
  public static byte[] musicFlags = new byte[2];
  public boolean redrawAll;
  public int cameraX;
  public int cameraY;
  public int cameraOffsetX;
  public int cameraOffsetY;
  public int angle;
  public Image icon;
  public Image[] blinkImages;
  public Image[] effectImages;
  public Image[] dialogImages;
  public int portraitX;
  public int portraitY;
  public boolean showHud;
  public boolean debugMode;
  public String[] choiceNames;
  public String[] choiceLabelsAlt;
  public boolean isLoading;
  public boolean success;
  public boolean confirmed;
  public boolean cancelled;
  public int shopItemCount;
  public int needed;
  public boolean bossDefeated;
  public boolean[] enabledFlags;
  public int selectedFlag;
  public boolean menuOpen;
  public boolean shopOpen;
  public byte blinkIndex;
  public static boolean loaded;
  public byte subPhase;
  public static Sprite sharedSprite;
  public static int pixelBufferColor = 0;
  /**
   * Static and reallocated by every constructor at screenWidth times a quarter of screenHeight:
   * 176 * (224 >> 2) = 176 * 56 = 9856 ints.
   */
  public static int[] pixelBuffer;
  /**
   * Set from the constructor argument; the constructor itself makes no further use of it.
   */
  GameMidlet host;
  int tempA;
  int effectFrameIndex;

    /**
     * The steps run in this order: field assignments, screen setup, persistence, the shared menu,
     * the loop thread, and loadResources last. Every field is assigned before loopThread.start(),
     * so run() finds them set. Anything that loadResources produces may not be ready yet when
     * run() first executes.
     */
    public Game(GameMidlet host) {
        startState = 2;
        currentUnit = 0;
        // Final, so this array reference cannot change after construction, but its entries can
        // still be written; the same holds for the other final text tables below.
        helpTexts = new String[]{"\u5f3a\u8005\u79d8\u7c4d\u4e00\uff1a\u968f\u65f6\u5b58\u6863",
                "\u53f3\u952e\u6253\u5f00\u968f\u8eab\u5546\u5e97\uff0c\u968f\u65f6\u4e70\u836f\u4e70\u88c5\u5907",
                "\u5f3a\u8005\u79d8\u7c4d\u4e8c\uff1a\u4fdd\u6301\u4f53\u529b\u5728\uff11\uff0f\uff12\u4ee5\u4e0a",
                "\u5f3a\u8005\u79d8\u7c4d\u4e09\uff1a\u968f\u65f6\u4fdd\u6301\u6709\u8db3\u591f\u7684\u9b54\u6cd5\u653e\u6280\u80fd",
                "\uff03\u952e\u5f00\u542f\u79d8\u7c4d\u5546\u57ce\uff0c\u52a9\u4f60\u8f7b\u677e\u8fc7\u5173",
                "\u6bcf\u5173\u5f00\u59cb\u524d\uff0c\u90fd\u80fd\u5728\u5947\u95e8\u6311\u6218\u795e\u517d\uff0c\u5237\u6781\u54c1\u54e6",
                "\uff10\u952e\u53ec\u5524\u52a9\u5750\u9a91\uff0c\u8dd1\u5f97\u5feb\uff0c\u4e0d\u9047\u654c",
                "\u602a\u6253\u4e0d\u8fc7\u4e86\uff0c\u8bc1\u660e\u4f60\u8981\u6362\u88c5\u5907\u4e86",
                "\u80cc\u5305\u6ee1\u4e86\u5c31\u62ff\u4e0d\u4e0b\u4e1c\u897f\u4e86\uff0c\u8981\u8bb0\u5f97\u4e22\u5f03\u6216\u8d29\u5356\u591a\u4f59\u7269\u54c1"};
        menuItems = new String[]{"\u4e70\u65ad\u672c\u6e38\u620f", "\u5151\u6362\u91d1\u94b1",
                "\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c", "\u5f00\u542f\u53cc\u500d\u91d1\u94b1",
                "\u83b7\u5f97\u7b49\u7ea7\u63d0\u5347", "\u83b7\u5f97\u5341\u5168\u5927\u9910",
                "\u83b7\u5f97\uff15\uff10\uff10\u679a\u5fbd\u7ae0", "\u83b7\u5f97\u4f18\u60e0\u5927\u793c\u5305",
                "\u5f00\u542f\u5750\u9a91", "\u8fdb\u5165\u8f6e\u76d8\u62bd\u5956"};
        hintTexts = new String[]{"\u5168\u4f53\u89d2\u8272\u6062\u590d\u5230\u6700\u4f73\u72b6\u6001\u3002",
                "\u6210\u529f\u6fc0\u6d3b\u6b63\u7248\u6e38\u620f\u3002",
                "\u6210\u529f\u6fc0\u6d3b\u540e\u7eed\u5267\u60c5\u3002",
                "\u5df2\u5b8c\u5168\u5f00\u542f\u6240\u6709\u5267\u60c5\u548c\u589e\u503c\u529f\u80fd\u3002",
                "\u4f60\u5df2\u83b7\u5f97\u91d1\u94b1\uff15\uff10\uff10\uff10\u5143\u3002",
                "\u6210\u529f\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c\u3002",
                "\u6210\u529f\u5f00\u542f\u53cc\u500d\u91d1\u94b1\u3002",
                "\u5168\u4f53\u89d2\u8272\u7b49\u7ea7\u63d0\u5347\u3002",
                "\u4f60\u5df2\u83b7\u5f97\u73cd\u8d35\u836f\u6750\u5404\uff11\uff15\u4e2a\u3002",
                "\u4f60\u5df2\u83b7\u5f97\uff15\uff10\uff10\u679a\u5fbd\u7ae0\u3002",
                "\u4f60\u5df2\u83b7\u5f97\u4f18\u60e0\u5927\u793c\u5305\u7684\u5956\u52b1\u3002",
                "\u5750\u9a91\u529f\u80fd\u5f00\u542f\uff0c\u8bf7\u6309\u201c\uff10\u201d\u952e\u53ec\u5524\u5750\u9a91\u9e92\u9e9f\u3002"};
        menuLabels = new String[]{"\u4f7f\u7528\u539f\u5730\u590d\u6d3b\uff0c\u5168\u4f53\u5b8c\u5168\u56de\u590d\uff0c\u8d60\u9001\uff11\uff10\uff10\u679a\u5fbd\u7ae0\uff0c\u53ea\u9700\u53d1\u9001\uff11\u6761\u77ed\u4fe1\u79d8\u7c4d\uff0c\uff12\u5143\uff0f\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a\uff10\uff11\uff10\u3000\uff15\uff15\uff15\uff15\uff10\uff11\uff12\uff13",
                "\u53ea\u9700\u53d1\u9001\uff12\u6761\u77ed\u4fe1\u79d8\u7c4d\u5373\u53ef\u6fc0\u6d3b\u6b63\u5f0f\u6e38\u620f\uff0c\uff12\u5143\uff0f\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a\uff10\uff11\uff10\u3000\uff15\uff15\uff15\uff15\uff10\uff11\uff12\uff13",
                "\u5f00\u542f\u540e\u7eed\u5267\u60c5\uff0c\u53ea\u9700\u53d1\u9001\uff11\u6761\u77ed\u4fe1\u79d8\u7c4d\uff0c\uff12\u5143\uff0f\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a\uff10\uff11\uff10\u3000\uff15\uff15\uff15\uff15\uff10\uff11\uff12\uff13",
                "\u5f00\u542f\u672c\u6e38\u620f\u6240\u6709\u5267\u60c5\u3001\u5750\u9a91\u3001\u53cc\u500d\u7ecf\u9a8c\u3001\u53cc\u500d\u91d1\u94b1\uff0c\u7b49\u7ea7\u63d0\u5347\u7b49\u529f\u80fd\uff0c\u53ea\u9700\u53d1\u9001\uff15\u6761\u77ed\u4fe1\u79d8\u7c4d\uff0c\uff12\u5143\uff0f\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5171\uff11\uff10\u5143\uff0c\u6e38\u620f\u4e2d\u4e0d\u518d\u9700\u8981\u53d1\u9001\u4efb\u4f55\u77ed\u4fe1\u79d8\u7c4d\u3002\u5ba2\u670d\u7535\u8bdd\uff1a\uff10\uff11\uff10\u3000\uff15\uff15\uff15\uff15\uff10\uff11\uff12\uff13",
                "\u94b1\u4e0d\u591f\u82b1\u4e86\uff1f\u7acb\u5373\u83b7\u5f97\uff15\uff10\uff10\uff10\u91d1\u94b1\uff0c\u53ea\u9700\u53d1\u9001\uff11\u6761\u77ed\u4fe1\u79d8\u7c4d\uff0c\uff12\u5143\uff0f\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a\uff10\uff11\uff10\u3000\uff15\uff15\uff15\uff15\uff10\uff11\uff12\uff13",
                "\u5347\u7ea7\u592a\u6162\uff1f\u5f00\u542f\u53cc\u500d\u7ecf\u9a8c\uff0c\u53ef\u8fc5\u901f\u5347\u7ea7\uff0c\u53ea\u9700\u53d1\u9001\uff11\u6761\u77ed\u4fe1\u79d8\u7c4d\uff0c\uff12\u5143\uff0f\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a\uff10\uff11\uff10\u3000\uff15\uff15\uff15\uff15\uff10\uff11\uff12\uff13",
                "\u94b1\u8d5a\u592a\u6162\u4e86\uff1f\u5f00\u542f\u53cc\u500d\u91d1\u94b1\uff0c\u53ea\u9700\u53d1\u9001\uff11\u6761\u77ed\u4fe1\u79d8\u7c4d\uff0c\uff12\u5143\uff0f\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a\uff10\uff11\uff10\u3000\uff15\uff15\uff15\uff15\uff10\uff11\uff12\uff13",
                "\u654c\u4eba\u592a\u5f3a\u5927\u4e86\uff1f\u83b7\u5f97\u7b49\u7ea7\u63d0\u5347\uff0c\u53ea\u9700\u53d1\u9001\uff11\u6761\u77ed\u4fe1\u79d8\u7c4d\uff0c\uff12\u5143\uff0f\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a\uff10\uff11\uff10\u3000\uff15\uff15\uff15\uff15\uff10\uff11\uff12\uff13",
                "\u8d2d\u4e70\u5341\u5168\u5927\u9910\uff0c\u83b7\u5f97\u5927\u91cf\u73cd\u8d35\u836f\u54c1\uff0c\u8d60\u9001\uff11\uff10\uff10\u679a\u5fbd\u7ae0\uff0c\u53ea\u9700\u53d1\u9001\uff11\u6761\u77ed\u4fe1\u79d8\u7c4d\uff0c\uff12\u5143\uff0f\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a\uff10\uff11\uff10\u3000\uff15\uff15\uff15\uff15\uff10\uff11\uff12\uff13",
                "\u8d2d\u4e70\uff15\uff10\uff10\u679a\u5fbd\u7ae0\uff0c\u7528\u4e8e\u6362\u53d6\u6781\u54c1\u88c5\u5907\uff0c\u53ea\u9700\u53d1\u9001\uff11\u6761\u77ed\u4fe1\u79d8\u7c4d\uff0c\uff12\u5143\uff0f\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a\uff10\uff11\uff10\u3000\uff15\uff15\uff15\uff15\uff10\uff11\uff12\uff13",
                "\u8d2d\u4e70\u4f18\u60e0\u5927\u793c\u5305\uff0c\u5373\u53ef\u83b7\u5f97\uff15\uff10\uff10\uff10\u91d1\u94b1\uff0c\u7b49\u7ea7\u63d0\u5347\uff0c\u5927\u91cf\u73cd\u8d35\u836f\u54c1\uff0c\u8d60\u9001\uff12\uff10\uff10\u5fbd\u7ae0\uff0c\u9700\u652f\u4ed8\uff16\u5143\uff0c\u53d1\u9001\uff13\u6761\u77ed\u4fe1\uff0c\uff12\u5143\uff0f\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u662f\u5426\u652f\u4ed8\uff1f",
                "\u8d70\u8def\u592a\u6162\u4e86\uff1f\u5f00\u542f\u8d85\u7ea7\u5750\u9a91\uff0c\u53ef\u5728\u8def\u4e0a\u6781\u901f\u98de\u9a70\uff0c\u53ea\u9700\u53d1\u9001\uff12\u6761\u77ed\u4fe1\u79d8\u7c4d\uff0c\uff12\u5143\uff0f\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a\uff10\uff11\uff10\u3000\uff15\uff15\uff15\uff15\uff10\uff11\uff12\uff13",
                "\u5df2\u6210\u529f\u53d1\u9001", "\u6761\uff0c\u8fd8\u9700\u53d1\u9001",
                "\u6761\uff0c\uff12\u5143\uff0f\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u662f\u5426\u652f\u4ed8\uff1f"};
        introText = "\u621a\u7ee7\u5149\uff1a\u6240\u6709\u5c06\u58eb\u542c\u4ee4\uff0c\u4e3a\u4e86\u7956\u56fd\uff0c\u51b2\u950b\uff01\u8fd9\u5929\uff0c\u5728\u6297\u51fb\u502d\u5bc7\u7684\u6218\u573a\u4e0a\uff0c\u6765\u81ea\u5404\u4e2a\u671d\u4ee3\u7684\u82f1\u96c4\u540c\u65f6\u53c2\u6218\uff0c\u4e3a\u4e86\u4fdd\u536b\u4ed6\u4eec\u7684\u7956\u56fd\u3002\u3002\u3002\u3002\u3002\u3002\u3002";
        introTexts = new String[]{"\u516c\u5143\uff11\uff15\uff16\uff11\u5e74\uff0c\u6297\u51fb\u65e5\u5bc7\u7684\u6218\u573a\u4e0a\uff0c\u5386\u53f2\u5e76\u6ca1\u6709\u6309\u7167\u5267\u672c\u53d1\u5c55\u3002",
                "\u9b54\u738b\u4e4b\u529b\u7684\u4ecb\u5165\uff0c\u8ba9\u65e5\u5bc7\u53d8\u5f97\u5200\u67aa\u4e0d\u5165\u3002\u621a\u5bb6\u519b\u8282\u8282\u8d25\u9000\u3002\u5982\u679c\u621a\u7ee7\u5149\u9635\u4ea1\uff1f\u4e2d\u534e\u7684\u5c48\u8fb1\u53f2\u5c06\u4f1a\u63d0\u65e9\u5230\u6765\u3002",
                "\u4e00\u4f4d\u6765\u81ea\u73b0\u4ee3\u7684\u82f1\u96c4\uff0c\u4ed6\u7a7f\u8d8a\u65f6\u7a7a\uff0c\u5e26\u7740\u4e2d\u534e\u5404\u4e2a\u671d\u4ee3\u7684\u82f1\u7075\u52a0\u5165\u6218\u6597\uff01",
                "\u536b\u6211\u4e2d\u534e\uff0c\u9f99\u9b42\u76d2\u5f00",
                "\u5468\u5927\u661f\uff1a\u621a\u5c06\u519b\uff0c\u522b\u6015\uff0c\u8d75\u4e91\uff0c\u5cb3\u98de\uff0c\u9879\u7fbd\u6211\u90fd\u5e26\u6765\u5e2e\u4f60\u4e86\uff01"};
        adText = "\u6781\u901f\uff13\uff24\u8d5b\u8f66\u5927\u4f5c\uff01\u8f7b\u8f7b\u4e00\u6309\uff0c\u9a6c\u4e0a\u4f7f\u51fa\u534e\u4e3d\u7684\u6f02\u79fb\uff0c\u5916\u661f\u4eba\uff0c\u62c9\u706f\u7b49\u5404\u8def\u539f\u521b\u4eba\u7269\u6076\u641e\u767b\u573a\uff01\u5404\u5f0f\u5145\u6ee1\u7834\u574f\u529b\u9053\u5177\u8ba9\u4f60\u548b\u820c\u5730\u8650\u5f85\u5bf9\u624b\uff01\u563f\uff0c\u53c8\u662f\u8c01\u4e71\u6254\u5bfc\u5f39\u5566\uff01";
        retreatFailText = "\u64a4\u9000\u5931\u8d25";
        battleFailText = "\u6218\u6597\u5931\u8d25";
        questTitles = new String[]{"\u8425\u6551\u8d75\u4e91\u548c\u963f\u6597", "\u5bfb\u627e\u963f\u6597",
                "\u56de\u57ce\u95e8\u9632\u5b88", "\u4fdd\u62a4\u5218\u90a6", "\u8fdb\u5993\u9662\u67e5\u63a2",
                "\u5230\u697c\u4e0a\u623f\u95f4\u67e5\u63a2", "\u4e0a\u697c\u5bfb\u627e\u6697\u53f7",
                "\u56de\u623f\u95f4\u67e5\u63a2", "\u6551\u63f4\u621a\u7ee7\u5149", "\u5411\u4e1c\u524d\u8fdb",
                "\u593a\u56de\u795e\u673a\u5927\u70ae"};
        questDescriptions = new String[]{"\u5230\u5904\u641c\u7d22\uff0c\u5bfb\u627e\u8d75\u4e91\u548c\u963f\u6597\u3002\u5f80\u5730\u56fe\u4e1c\u5357\u65b9\u5411\u524d\u8fdb\u3002",
                "\u7ee7\u7eed\u524d\u8fdb\uff0c\u963f\u6597\u5c31\u5728\u957f\u5742\u6811\u6797\u6df1\u5904\u3002",
                "\u654c\u519b\u653b\u52bf\u592a\u5f3a\u5927\uff0c\u65e0\u6cd5\u62b5\u6321\uff0c\u5411\u5317\u64a4\u9000",
                "\u57ce\u95e8\u5c31\u5feb\u5931\u5b88\uff0c\u9000\u56de\u5bab\u6bbf\u4fdd\u62a4\u5218\u90a6\u3002",
                "\u5cb3\u98de\u8ddf\u795e\u79d8\u5973\u5b50\u8fdb\u5165\u5993\u9662\uff0c\u8ddf\u8fdb\u53bb\u4e00\u63a2\u7a76\u7adf\u3002",
                "\u5cb3\u98de\u548c\u795e\u79d8\u5973\u5b50\u5728\u623f\u95f4\u5185\uff0c\u5230\u623f\u95f4\u524d\u5077\u7aa5\u3002",
                "\u623f\u95f4\u7684\u95e8\u9700\u8981\u6697\u53f7\uff0c\u4ece\u53f3\u9762\u4e0a\u697c\u627e\u627e\uff0c\u5e94\u8be5\u5728\u697c\u4e0a\u67d0\u4e2a\u5730\u65b9\u3002",
                "\u6697\u53f7\u627e\u5230\u4e86\uff0c\u56de\u5cb3\u98de\u7684\u623f\u95f4\u5f00\u95e8\uff0c\u4e00\u63a2\u7a76\u7adf\u3002",
                "\u621a\u7ee7\u5149\u6b63\u5728\u82e6\u6218\uff0c\u8d76\u5feb\u8d76\u5230\u524d\u7ebf\uff0c\u5e2e\u52a9\u621a\u7ee7\u5149\u6218\u6597\u3002",
                "\u621a\u7ee7\u5149\u7684\u519b\u961f\u906d\u5230\u82e6\u6218\uff0c\u5c3d\u5feb\u524d\u5f80\u8425\u6551\u3002",
                "\u621a\u7ee7\u5149\u519b\u7684\u795e\u673a\u5927\u70ae\u88ab\u593a\uff0c\u524d\u5f80\u5c71\u9876\u6d88\u706d\u654c\u4eba\uff0c\u593a\u56de\u5927\u70ae\u3002"};
        helpLines = new String[]{"\u6309\u952e\uff1a", "", "\u5de6\u8f6f\u4ef6\uff1a\u6253\u5f00\u4e3b\u83dc\u5355",
                "\u53f3\u8f6f\u4ef6\uff1a\u8fdb\u5165\u968f\u8eab\u5546\u5e97",
                "\uff10\u952e\uff1a\u53ec\u5524\u5750\u9a91\u9e92\u9e9f",
                "\uff03\u952e\uff1a\u8fdb\u5165\u79d8\u7c4d\u5546\u57ce",
                "\uff12\u952e\u548c\u5bfc\u822a\u952e\u4e0a\uff1a\u5411\u4e0a\u8d70",
                "\uff14\u952e\u548c\u5bfc\u822a\u952e\u5de6\uff1a\u5411\u5de6\u8d70",
                "\uff16\u952e\u548c\u5bfc\u822a\u952e\u53f3\uff1a\u5411\u53f3\u8d70",
                "\uff18\u952e\u548c\u5bfc\u822a\u95f4\u4e0b\uff1a\u5411\u4e0b\u8d70\uff0c", "\u5bf9\u767d\u7ffb\u9875",
                "\uff15\u95f4\u548c\u786e\u8ba4\u952e\uff1a\u786e\u8ba4\u9009\u62e9\uff0c", "\u5bf9\u767d\u7ffb\u9875",
                "", "\u7248\u672c\uff1a\uff11\uff0e\uff10", "\u4e2d\u56fd\u5927\u9646\u5730\u533a\u7531",
                "\uff25\uff58\uff41\uff4d\uff50\uff4c\uff45\uff53\uff4f\uff46\uff54",
                "\u72ec\u5bb6\u53d1\u884c", "\uff30\uff4f\uff57\uff45\uff52\u3000\uff42\uff59",
                "\uff25\uff58\uff41\uff4d\uff50\uff4c\uff45\uff53\uff4f\uff46\uff54", "",
                "\u5ba2\u670d\u7535\u8bdd\uff1a", "\uff18\uff10\uff10\uff15\uff15\uff15\uff10\uff11\uff12\uff13", "",
                "\u5ba2\u670d\uff25\uff4d\uff41\uff49\uff4c\uff1a",
                "\uff53\uff55\uff50\uff50\uff4f\uff52\uff54",
                "\uff4d\uff41\uff49\uff4c\uff0e\uff45\uff58\uff41\uff4d\uff50\uff4c\uff45", "", "\u5236\u4f5c\u4eba\uff1a\u5f20\u4e09",
                "\u7b56\u5212\uff1a\u674e\u56db\uff0c\u738b\u4e94",
                "\u7f8e\u672f\uff1a\u8d75\u516d\uff0c\uff21\uff22\uff0c\u5b59\u4e03",
                "\u7a0b\u5e8f\uff1a\u5468\u516b\uff0c\u90d1\u4e5d\uff0c\u4f55\u5341",
                "\u5e02\u573a\u8fd0\u8425\uff1a\u94b1\u4e00\uff0c\u51af\u4e8c",
                "\u8d28\u91cf\u68c0\u6d4b\uff1a\uff21\uff4c\uff45\uff58",
                "\u7279\u522b\u9e23\u8c22\uff1a\uff32\uff49\uff56\uff45\uff52", "", "\u611f\u8c22\u4f60\u5bf9",
                "\uff25\uff58\uff41\uff4d\uff50\uff4c\uff45\uff53\uff4f\uff46\uff54",
                "\u7684\u652f\u6301\uff0c\u6211\u4eec\u771f\u8bda\u4e3a\u4f60\u5236\u4f5c",
                "\u6700\u5feb\u4e50\u7684\u6e38\u620f\uff01"};
        // Twenty counters, all zero.
        counters = new int[20];
        iconSets = new Image[3][1];
        enabled = true;
        mode = 2;
        requestedArchivePath = null;
        // A string of one space, not an empty string; code testing for emptiness will not see it
        // as empty.
        loadedArchivePath = new String(" ");
        pageIndex = 0;
        trailHistory = new int[16][6];
        formationOrder = new int[]{1, 2, 3, 4};
        moveSpeed = 1;
        runSpeed = 2;
        expPoints = new int[6];
        levelThresholds = new int[6];
        heroLevels = new int[6];
        attackStat = new int[6];
        defensePower = new int[6];
        chatPageLines = 2;
        chatTopLine = 0;
        // These four selection indices start at -1. That is no valid array index, so any code that
        // indexes with them must assign them first.
        allyTarget = -1;
        targetIndex = -1;
        itemIndex = -1;
        skillIndex = -1;
        cursor = 0;
        // Rows 10 and 15 split the six units into two groups of three.
        enemyX = new int[]{0, 50, -50, 0, 50, 100};
        enemyY = new int[]{10, 10, 10, 15, 15, 15};
        allyX = new int[]{10, 60, 110};
        allyY = new int[]{160, 160, 160};
        battleMode = 2;
        particleEffects = new SlotPool(20);
        cooldowns = new int[12];
        timers = new int[12];
        isBoss = false;
        resultCountdown = 0;
        isInGame = true;
        heroSkills = new byte[6][7];
        lastSkillIndex = new byte[6];
        animating = false;
        choiceText = "";
        onTriggerCell = false;
        hoveredIndex = -1;
        // Three levels rising from 1 to 255.
        fadeColors = new int[]{1, 125, 255};
        hintText = null;
        pathCols = new int[]{21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11,
                11, 12};
        pathRows = new int[]{21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15, 16, 16,
                17, 18};
        itemPathSteps = new int[]{19, 11, 6, 3, 22, 25, 15};
        markerCols = new int[]{21, 19, 17, 15, 14, 12, 12};
        markerRows = new int[]{19, 19, 18, 17, 15, 16, 18};
        // Starts as the identity order 0 to 6, one entry per slot.
        slotOrder = new int[]{0, 1, 2, 3, 4, 5, 6};
        // Eight entries, the same count as itemIds.
        levelSteps = new int[]{8, 14, 16, 18, 20, 22, 24, 36};
        itemIds = new int[]{7, 10, 2, 12, 13, 14, 15, 16};
        // -1 means no slot is active, since valid slots run from 0 to slotCount - 1, that is, 0 to
        // 6.
        activeSlot = -1;
        slotCount = 7;
        hintAreaWidth = 0;
        scrollY = 0;
        scrollTargetX = 0;
        scrollTargetY = 0;
        redrawAll = true;
        showHud = true;
        shopItemCount = 0;
        selectedFlag = -1;
        enemyCasting = false;
        blinkIndex = 0;
        tempA = 0;
        effectFrameIndex = 0;
        ((Canvas) this).setFullScreenMode(true);
        this.host = host;
        // Overrides the empty initial value; see the field.
        gateOption = "0";
        this.caption = "SMS_GATE_NUMBER";
        // Joins the literal prefix to whatever readResourceHeader returns for /sms.txt. The
        // resource is read once, here, during construction.
        this.smsText = ("SMS_PRODUCT_CODE" + ((GameCanvas) this).readResourceHeader("/sms.txt"));
        // Console output only; it changes no state.
        System.out.println("gate === " + caption + " ;  sms === " + smsText + " " + "10" + " " + "01" + " " + productCode);
        this.soundPlayer = new MidiPlayer();
        // Static, so this call replaces the font for every Game, not just this one.
        textRenderer = new BitmapFont("/font.dat", true);

        this.charWidth = 12;
        // The screen size is fixed here as GameCanvas statics. The offsets, pixelBuffer and the
        // bar shift below all derive from 176 by 224.
        GameCanvas.screenWidth = 176;
        GameCanvas.screenHeight = 224;

        this.saveData = new byte[7];
        dialogImages = new Image[5];

        // centre a 128x128 area on the screen
        GameCanvas.offsetX = ((GameCanvas.screenWidth - 128) / 2);
        // Gives (224 - 128) / 2 = 48 vertically; the line above gives (176 - 128) / 2 = 24
        // horizontally.
        GameCanvas.offsetY = ((GameCanvas.screenHeight - 128) / 2);
        this.boxWidth = 48;
        this.boxHeight = 64;
        // Must follow the screen size assignments, because its length is computed from them.
        pixelBuffer = new int[GameCanvas.screenWidth * (GameCanvas.screenHeight >> 2)];
        try {
            // The true argument makes the call create the store when it does not exist, so a first
            // run ends up in the else branch.
            RecordStore store = RecordStore.openRecordStore("ZHQY2", true);
            // Having any record at all counts as existing data. Records 1 and 2 are then read into
            // the two-byte and seven-byte buffers. Under the RMS API, getRecord throws if a stored
            // record is longer than the space left in its buffer.
            if (store.getNumRecords() > 0) {
                store.getRecord(1, musicFlags, 0);
                store.getRecord(2, this.saveData, 0);
            } else {
                // flags is an alias of the static musicFlags array, so both writes below land in
                // musicFlags. A new store starts with both sound flags at 1.
                byte[] flags = musicFlags;
                musicFlags[1] = 1;
                flags[0] = 1;
                // Records go in this order so that a new store gives them IDs 1 and 2, matching
                // the getRecord calls in the branch above.
                store.addRecord(musicFlags, 0, musicFlags.length);
                store.addRecord(this.saveData, 0, this.saveData.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // shift the bar positions by the screen offset
        for (int i = 0; i < barX.length; i++) {
            // Moves each bar from area coordinates to screen coordinates by adding the offsets
            // computed above.
            barX[i] += GameCanvas.offsetX;
            barY[i] += GameCanvas.offsetY;
        }

        // Only the first Game constructed creates the menu; later ones keep the same static
        // object.
        if (gameData == null) gameData = new GameMenu();
        // Static, so this resets the value for every instance each time a Game is built.
        frameMillis = 100;
        // From here on, this object's run() executes on its own thread alongside the constructor.
        this.loopThread = new Thread(this);
        this.loopThread.start();

        // Runs on the constructing thread after the loop has started, so it overlaps with run().
        loadResources();
    }
/*
 * Runs the game from one thread: run() loops forever and, while the canvas is shown, advances the
 * state held in the static currentState byte. In-game states -1 to 99 tick the script, sprites,
 * particle effects and the end-of-battle result sequence; front-end states 100 and up animate
 * menus and repaint. hideNotify and showNotify stop and resume the loop and music. loadResources
 * and loadMenu fill the shared static tables and images and choose the next state, and startGame
 * drops menu assets before play begins. Sound settings are saved with the save buffer to a record
 * store, and static helpers draw and wrap text with the bitmap font.
 */



// Part of the Game class: the main update loop, the state switch that drives it, sound
// settings, resource loading and some text drawing helpers. The class's other members
// are declared in its other parts.
	Image[] menImages;
	Image backdrop;
	Image[] menuImages;
	Image[] menuImagesAlt;
	Image[] pageImages;
	int introTicks;
	int loopCount;
	public int extraTicks;
	boolean tickEnabled;
	/**
	 * Read by run() each frame: -1 to 99 take the in-game branch, anything else the front-end
	 * branch. For example, 14 waits on a timed choice, 15 scrolls the view offsets, and 100 to 103
	 * are menu and intro screens.
	 */
	static byte currentState;
	static Image adImage;
	static Image[] toastBackground;
	Image cursorImage;
	int menuCursor;
	static int textColor = -1;
	static final byte markerByte = 46;
	byte pendingState;
	int[] damageList;
	static SlotPool partyTrail = new SlotPool(3);
	public static int mapOffsetX;
	int introStep;
	boolean saveExists;
	static int armyCount = 115;
	SelectionGrid choicePanel;
	SelectionGrid infoPanel;
	SelectionGrid skillMenu;
	SelectionGrid mainMenu;
	SelectionGrid dialogMenu;
	int blinkFrame;
	boolean dialogBlackout;
	int moveTarget;
	int moveDirByte;
	public static int gameMode;
	public String[] rewardMessages;
	public int maxCombo;
	public int selectionOffset;
	public int challengeFight;
	public boolean hasBanner;
	public String expiryScript;
	boolean finisherActive;
	public boolean savedEncountersOn;
	public byte tempMode;

	/**
	 * Stops the loop. In state 11 it records the state in prevState and tempMode and loads menu
	 * images. Otherwise, only when fightState is negative, it keeps the state in pendingState and
	 * sets tempMode to 19. Music stops in both branches when it is enabled.
	 */
	protected void hideNotify() {
		this.running = false;
		if (Game.currentState == 11) {
			this.tempMode = (this.prevState = Game.currentState);
			if (Game.musicFlags[0] > 0) {
				this.soundPlayer.stopPlayback(0);
			}
			this.loadMenuImages();
		} else if (this.fightState < 0) {
			this.pendingState = Game.currentState;
			this.tempMode = 19;
			if (Game.musicFlags[0] > 0) {
				this.soundPlayer.stopPlayback(0);
			}
		}
	}

	/**
	 * Music restarts only for states 11 to 99 (both bounds exclusive). running is set last, so
	 * run() resumes work after the music call.
	 */
	protected void showNotify() {
		if (Game.currentState > 10 && Game.currentState < 100) {
			if (Game.musicFlags[0] > 0) {
				this.soundPlayer.playFrom(0);
			}
			this.repaint();
		}
		this.running = true;
	}

	/**
	 * With no player loaded, the track depends on stageScore: 0 loads /1.mid, 2 loads /6.mid, any
	 * other value uses chapterIndex / 2 + 2, so chapter 5 plays /4.mid. The setting is saved
	 * whichever way the switch goes.
	 */
	public void setMusicEnabled(final boolean enabled) {
		if (enabled) {
			Game.musicFlags[0] = 1;
			// An existing player is reused as is, so the track already loaded keeps playing.
			if (this.soundPlayer.player == null) {
				if (Game.gameData.stageScore == 0) {
					this.soundPlayer.load("/1.mid", true, true, 0);
				} else if (Game.gameData.stageScore == 2) {
					this.soundPlayer.load("/6.mid", true, true, 0);
				} else {
					this.soundPlayer.load(new StringBuffer().append("/").append(this.chapterIndex / 2 + 2).append(".mid").toString(), true,
							true, 0);
				}
			}
			this.soundPlayer.playFrom(0);
		} else {
			Game.musicFlags[0] = 0;
			this.soundPlayer.stopPlayback(0);
		}
		this.saveRecords();
	}

	/**
	 * Overwrites records 1 and 2, opening the store and creating it if it is missing.
	 * RecordStore.setRecord requires both record ids to exist already. Any exception, including
	 * one from a null saveData, is only printed, and the setting then stays unsaved.
	 */
	private void saveRecords() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("ZHQY2", true);
			store.setRecord(1, Game.musicFlags, 0, Game.musicFlags.length);
			store.setRecord(2, this.saveData, 0, this.saveData.length);
			store.closeRecordStore();
		} catch (Exception e2) {
			e2.printStackTrace();
			try {
				store.closeRecordStore();
			} catch (Exception e3) {
			}
		}
	}

	/**
	 * Reads three tables from /ma.pak. Each begins with a big-endian 16-bit count, so header bytes
	 * 0x00 and 0x73 give 115, and the matching text entry is split into that many name and
	 * description pairs. Ends by switching to state 49.
	 */
	public void loadResources() {
		Game.levelArchive = new ResourceArchive("/ma.pak");
		this.backgroundImage = this.loadImage("/logo1.png");
		Game.armyData = Game.levelArchive.readEntry("/1.arm");
		// The low byte is masked with 0xFF so values above 127 are not sign-extended. The high
		// byte is shifted unmasked, so the count is correct only while it fits in 15 bits.
		Game.armyCount = (Game.armyData[0] << 8 | (Game.armyData[1] & 0xFF));
		Game.itemNames = new String[Game.armyCount];
		Game.armyDescs = new String[Game.armyCount];
		this.splitLocalized("/1.ars", Game.armyCount, Game.itemNames, Game.armyDescs);
		// After the name tables are sized from the header, armyCount is set back to 115 for the
		// rest of the program.
		Game.armyCount = 115;
		Game.spriteData = Game.levelArchive.readEntry("/g.spr");
		final int spriteCount = Game.spriteData[0] << 8 | (Game.spriteData[1] & 0xFF);
		Game.spriteNames = new String[spriteCount];
		Game.spriteFrameFiles = new String[spriteCount];
		this.splitLocalized("/g.sps", spriteCount, Game.spriteNames, Game.spriteFrameFiles);
		Game.skillData = Game.levelArchive.readEntry("/skill.ski");
		final int skillCount = Game.skillData[0] << 8 | (Game.skillData[1] & 0xFF);
		Game.skillNames = new String[skillCount];
		Game.skillDescriptions = new String[skillCount];
		this.splitLocalized("/skill.sks", skillCount, Game.skillNames, Game.skillDescriptions);
		Game.currentState = 49;
	}

	/**
	 * Resets progress fields, reopens both archives, restarts /0.mid and loads menu art. It builds
	 * the main menu and then enters state 101 when menuIndex is 0, or 103 for any other value.
	 */
	public void loadMenu(final int menuIndex) {
		this.backgroundImage = null;
		this.button1Image = null;
		this.button2Image = null;
		if (this.battleBackground != null) {
			this.battleBackground = null;
		}
		// formationOrder must already hold at least 4 entries; it becomes 1, 2, 3, 4.
		for (int slot = 0; slot < 4; ++slot) {
			this.formationOrder[slot] = slot + 1;
		}
		this.angerLevel = 0;
		this.level = 0;
		this.chapterIndex = 0;
		this.gold = 0;
		Game.resourceLoader = new ResourceArchive("/co.pak");
		if (this.soundPlayer.player == null) {
			this.soundPlayer.load("/0.mid", true, true, 0);
		} else {
			// The old player is stopped, released and the heap collected before /0.mid loads, so
			// the previous track's resources are freed first.
			this.soundPlayer.stopPlayback(0);
			this.soundPlayer.release();
			System.gc();
			this.soundPlayer.load("/0.mid", true, true, 0);
		}
		if (Game.musicFlags[0] > 0) {
			this.soundPlayer.playFrom(0);
		}
		Game.levelArchive = new ResourceArchive("/ma.pak");
		Game.adImage = Game.levelArchive.getImage("/ad.i");
		this.sideArrow = Game.resourceLoader.getImage("/al.i");
		// Both arrays are cut from the same /nn.i sheet into 8 x 8 cells.
		Game.panelFrameImages = GameCanvas.splitImageMasked(Game.resourceLoader.getImage("/nn.i"), 8, 8, -1);
		Game.toastBackground = GameCanvas.splitImageMasked(Game.resourceLoader.getImage("/nn.i"), 8, 8, -1);
		// A failing image load ends this block silently, leaving that entry and every later one
		// null.
		try {
			this.menuImages = new Image[5];
			this.menuImagesAlt = new Image[5];
			this.menuSlotOrder = new int[5];
			this.pageImages = new Image[2];
			for (int i = 0; i < 5; ++i) {
				this.menuImages[i] = Image.createImage(new StringBuffer().append("/caidan").append(i + 1).append(".png").toString());
				// Repeats the index in the name, so i = 0 loads /caidan11.png beside /caidan1.png.
				this.menuImagesAlt[i] = Image.createImage(new StringBuffer().append("/caidan").append(i + 1).append("")
						.append(i + 1).append(".png").toString());
				if (i < 2) {
					// For i = 0..4 the weights come out as 3, 4, 0, 1, 2.
					this.menuSlotOrder[i] = i + 3;
				} else {
					this.menuSlotOrder[i] = i - 2;
				}
			}
			this.pageImages[0] = Image.createImage("/1.png");
			this.pageImages[1] = Image.createImage("/2.png");
			this.backdrop = Image.createImage("/bg.png");
			this.bgImage = Image.createImage("/bg4.png");
			this.borderImages = GameCanvas.splitImageMasked(this.loadImage("/main.png"), 150, 85, -1);
		} catch (Exception ex) {
		}
		this.mainMenu = new SelectionGrid(null, Game.menuLabelsMain, 0, 0, 6, 1, 76);
		this.mainMenu.frameCount = 10;
		// When there is no save data, the menu's disabledIndex is limited to 2.
		this.saveExists = this.hasSaveRecord();
		if (!this.saveExists) {
			this.mainMenu.disabledIndex = 2;
		}
		this.screenTick = 0;
		this.menuCursor = 0;
		if (menuIndex == 0) {
			Game.currentState = 101;
		} else {
			Game.currentState = 103;
		}
	}

	/**
	 * inputLocked stays set while assets are swapped. State -1 keeps run() in the in-game branch but
	 * matches no case of its switch. A restore calls initGame(true) directly. A fresh start builds
	 * a line pool, a full-screen off-screen image and runs /main.s before setGameMode(3, 0) and
	 * initGame(false).
	 */
	public void startGame(final boolean useAltStart, final boolean restore) {
		Game.inputLocked = true;
		Game.currentState = -1;
		this.menuImages = null;
		this.menuImagesAlt = null;
		this.bgImage = null;
		this.backdrop = null;
		// pageImages itself must be non-null, so loadMenu must have run first.
		this.pageImages[0] = null;
		this.pageImages[1] = null;
		this.borderImages = null;
		this.cursorImage = null;
		this.overlayImage = null;
		Game.adImage = null;
		this.mainMenu = null;
		this.useAltStart = useAltStart;
		System.gc();
		if (restore) {
			this.initGame(restore);
		} else {
			Game.lineList = new SlotPool(90);
			this.screenTick = 0;
			this.battleBackground = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
			this.loadScript(Game.resourceLoader, "/main.s");
			this.setGameMode(3, 0);
			this.initGame(false);
		}
		Game.inputLocked = false;
	}

	/**
	 * Never returns. Work happens only while running is true, which showNotify and hideNotify
	 * toggle.
	 */
	@Override
	public void run() {
		while (true) {
			if (this.running) {
				if (this.autoPlay) {
					this.particles.updateParticles();
				}
				++this.loopCount;
				// Start of this frame, used by the wait at the end of the loop.
				final long currentTimeMillis = System.currentTimeMillis();
				if (Game.currentState >= -1 && Game.currentState < 100) {
					++this.frameCounter;
					this.tickScript();
					++this.screenTick;
					if (this.tickEnabled) {
						++this.extraTicks;
					}
					switch (Game.currentState) {
					case 8:
						// Starting from 0, thirteen frames count introTicks up to 13, and the
						// fourteenth frame frees borderImages and switches to 19.
						if (this.introTicks > 12) {
							this.introTicks = 0;
							Game.currentState = 19;
							this.borderImages = null;
							break;
						}
						++this.introTicks;
						break;
					// Map state. It frees battle images. In gameMode 5, unless blockedByTile is
					// set, it runs the script of the actor for contactActorId when that actor has
					// height above 0 and no action panel is open.
					case 11:
						if (this.borderImages != null) {
							this.borderImages = null;
						}
						if (this.battleBackground != null) {
							this.battleBackground = null;
						}
						if (this.menImages == null && Game.gameData.stageScore == 42) {
							this.menImages = GameCanvas.splitImageMasked(this.loadImage("/men.png"), 32, 32, -1);
						}
						if (Game.gameMode == 5 && !this.blockedByTile) {
							if (this.getActorByActorId(this.contactActorId) != null && this.actionPanel == null) {
								if (this.getActorByActorId(this.contactActorId).hp > 0) {
									if (this.getActorByActorId(this.contactActorId).animating) {
										;
									}
									if (this.getActorByActorId(this.contactActorId).talkScript != null) {
										this.loadScript(Game.levelArchive, this.getActorByActorId(this.contactActorId).talkScript);
									}
								}
							}
						}
						// Scripted walk. The moveStep++ <= moveTarget test is inclusive, so from
						// moveStep 0 a moveTarget of 3 gives four steps. pendingId 0 moves the
						// leader; any other id moves that actor. The walk then ends through
						// setGameMode(3, 7).
						if (this.busy) {
							if (this.moveStep++ <= this.moveTarget) {
								if (this.pendingId == 0) {
									this.stepPlayer(this.moveDirection);
								} else {
									final Sprite2 mover = this.getActorByActorId(this.pendingId);
									mover.setDirectionAlt(this.moveDirection);
									// Each entry of directions is tried in turn, and the actor
									// steps once for every one that canMove allows; the facing is
									// then reset to moveDirection.
									for (int dirIdx = 0; dirIdx < mover.directions.length; ++dirIdx) {
										mover.setDirectionAlt(mover.directions[dirIdx]);
										if (this.canMove(mover)) {
											mover.animating = true;
											this.stepInDirection(mover, mover.direction);
											mover.animating = false;
										}
									}
									mover.setDirection(this.moveDirection);
								}
							} else {
								this.encountersOn = this.savedEncountersOn;
								this.busy = false;
								this.setGameMode(3, 7);
								this.pendingId = -1;
							}
						} else if (this.animTimer == 0) {
							this.stepByHeldKeys();
						}
						if (this.actorMoving) {
							// Same inclusive count as the walk above; when it runs out, the
							// sequence ends with setGameMode(3, 8) and moveActorId is cleared.
							if (this.moveCounter++ <= this.moveLimit) {
								this.stepInDirection(this.getActorByActorId(this.moveActorId), (byte) this.moveDirByte);
							} else {
								this.actorMoving = false;
								this.setGameMode(3, 8);
								this.moveActorId = -1;
							}
						}
						// Sprites of width 5 or 6 expire once animTimer exceeds frameMillis * 10.
						// Width 5 leaves a slot at its position, and width 6 runs the pending
						// expiryScript script once. The loop breaks after one expiry, so at most one
						// sprite is removed per frame.
						for (int actorIdx = 1; actorIdx < Game.actorPool.getCount(); ++actorIdx) {
							final Sprite2 sprite = (Sprite2) Game.actorPool.get(actorIdx);
							if ((sprite.width == 5 || sprite.width == 6) && sprite.animTimer > Game.frameMillis * 10) {
								if (sprite.width == 5) {
									this.addBlast(sprite.posX, sprite.posY);
								}
								this.removeSprite(sprite.actorId);
								if (sprite.width == 6 && this.expiryScript != null) {
									this.loadScript(Game.levelArchive, this.expiryScript);
									this.expiryScript = null;
									System.gc();
								}
								this.hasBanner = false;
								break;
							}
							// Sprites with positive patrolLength move on even frames only. patrolStep
							// counts these moves and resets to 0 once it exceeds patrolLength;
							// animTimer counts them too.
							if (sprite.patrolLength > 0 && this.frameCounter % 2 == 0) {
								final byte dir = sprite.direction;
								sprite.setDirectionAlt(dir);
								for (int dirIdx = 0; dirIdx < sprite.directions.length; ++dirIdx) {
									sprite.setDirectionAlt(sprite.directions[dirIdx]);
									if (this.canMove(sprite)) {
										sprite.animating = true;
										this.stepInDirection(sprite, sprite.direction);
										// In gameMode 5 with prevState 12, any such step clears
										// contactActorId and sets prevState back to 11.
										if (Game.gameMode == 5 && this.prevState == 12) {
											this.contactActorId = -1;
											this.prevState = 11;
										}
										sprite.animating = false;
									}
								}
								sprite.setDirection(dir);
								++sprite.patrolStep;
								++sprite.animTimer;
								if (sprite.patrolStep > sprite.patrolLength) {
									sprite.patrolStep = 0;
									sprite.setDirectionAlt(dir);
								}
							}
							if (!sprite.hidden) {
								;
							}
							if (!sprite.hidden && sprite.animating && sprite.kind != 5) {
								;
							}
						}
						// seq stays 1, so every partyTrail entry from index 1 is placed from trailHistory row
						// 4; trailHistory must have at least 5 rows with 3 columns.
						for (int seq = 1, posIdx = 1; posIdx < Game.partyTrail.getCount(); ++posIdx) {
							final Sprite2 sprite = (Sprite2) Game.partyTrail.get(posIdx);
							sprite.homeX = this.trailHistory[seq * 4][0];
							sprite.homeY = this.trailHistory[seq * 4][1];
							sprite.direction = (byte) this.trailHistory[seq * 4][2];
							sprite.posX = sprite.homeX;
							sprite.posY = sprite.homeY;
						}
						// Counts rows whose first value matches the expected list. Once the count
						// reaches colorPalette.length, the arc locks, focus ends and hintText is
						// shown. digitValues may have at most 7 rows, the length of expected.
						if (this.arcVisible && !this.arcLocked) {
							final int[] expected = { 102, 2, 22, 20, 220, 210, 200 };
							int matched = 0;
							for (int row = 0; row < this.digitValues.length; ++row) {
								if (this.digitValues[row][0] == expected[row]) {
									++matched;
								}
							}
							if (matched >= this.colorPalette.length) {
								this.arcLocked = true;
								this.focusActive = false;
								this.runScript(this.hintText);
							}
						}
						// Once focusFrames reaches 0, the focused actor's direction is set to 5 on
						// every frame while focusActive stays true.
						if (this.focusActive) {
							if (this.focusFrames > 0) {
								--this.focusFrames;
							} else {
								this.getActorByActorId(this.focusSlot).direction = 5;
							}
						}
						// Every fourth frame lastKey advances, held at the last pathCols index;
						// the sequence ends and frames are dropped once maxCombo is not positive.
						if (this.animating && this.frameCounter % 4 == 0) {
							++this.lastKey;
							if (this.lastKey >= this.pathCols.length) {
								this.lastKey = this.pathCols.length - 1;
								for (int counter = 0; counter < this.maxCombo; ++counter) {
									;
								}
							}
							if (this.maxCombo <= 0) {
								this.animating = false;
								this.frames = null;
								this.runScript(this.hintText);
							}
						}
						break;
					case 14:
						// choiceTicks grows by the frame period, so a choiceTimeout of 3000 with a
						// frameMillis of 100 expires after 30 frames, and a timeout of 0 never
						// expires here. On expiry it returns to state 11, or to 16 (refocusing
						// battleMenu) or 20 when prevState is one of those.
						this.choiceTicks += Game.frameMillis;
						if (this.choiceTimeout > 0 && this.choiceTicks >= this.choiceTimeout) {
							this.dialogBlackout = false;
							this.choiceTicks = 0;
							this.choicePanel = null;
							System.gc();
							this.setGameMode(3, 10);
							Game.currentState = 11;
							if (this.prevState == 16) {
								Game.currentState = this.prevState;
								this.battleMenu.focus();
								break;
							}
							if (this.prevState == 20) {
								Game.currentState = this.prevState;
							}
						}
						break;
					case 15:
						// Moves panDistX and panDistY toward zero by panStep each frame and shifts the
						// view offsets by the same amount; panDistX 24 with panStep 8 takes 3 frames.
						// The scroll ends only when both reach exactly 0, then clears inputLocked and
						// returns to state 11.
						if (this.panDistX > 0) {
							this.panDistX -= this.panStep;
							Game.mapOffsetX -= this.panStep;
						}
						if (this.panDistX < 0) {
							this.panDistX += this.panStep;
							Game.mapOffsetX += this.panStep;
						}
						if (this.panDistY > 0) {
							this.panDistY -= this.panStep;
							Game.mapOffsetY -= this.panStep;
						}
						if (this.panDistY < 0) {
							this.panDistY += this.panStep;
							Game.mapOffsetY += this.panStep;
						}
						if (this.panDistX == 0 && this.panDistY == 0) {
							Game.inputLocked = false;
							this.setGameMode(3, 9);
							Game.currentState = 11;
							break;
						}
						break;
					case 19:
						if (Game.alliesHit) {
							break;
						}
						break;
					// Finisher setup, done in one frame with inputLocked held. It drops battle panels
					// and the old animation, loads /juesha.anu, starts phase 58 and computes
					// damage for every enemy before the next frame.
					case 40:
						Game.currentState = 19;
						++Game.allyActionCount;
						Game.inputLocked = true;
						this.targetsAll = true;
						this.targetingAllies = false;
						this.battleRunning = true;
						this.effectId = 32;
						this.skillMenu = null;
						this.actionPanel = null;
						this.animation = null;
						this.effectAnimation = null;
						this.angerLevel = 0;
						System.gc();
						Game.currentState = 19;
						try {
							this.animation = MapLoader.load("/juesha.anu", false, ImageLoader.getInstance());
						} catch (Exception e) {
						}
						this.effectAnimation = new Cursor(this.animation);
						this.startPhase(58);
						// Power is the sum of attackStat for the kinds of the first three
						// allies, so allyUnits must hold at least three units.
						final int power = this.attackStat[Game.allyUnits[0].kind]
								+ this.attackStat[Game.allyUnits[1].kind] + this.attackStat[Game.allyUnits[2].kind];
						this.damageList = new int[Game.enemyUnits.length];
						for (int k = 0; k < Game.enemyUnits.length; ++k) {
							this.targetBase = Game.enemyUnits[k].defense;
							// Damage is strength minus the target's defense plus a random term.
							// nextInt() % n spans -(n-1) to n-1, so with a strength of 50 (n = 6)
							// the spread is -5..5.
							this.damageList[k] = this.calcStat(this.effectId, power) - this.targetBase
									+ Game.random.nextInt() % (this.calcStat(this.effectId, power) / 10 + 1);
						}
						this.updateAttackBuff(this.battleOrder[0]);
						this.hitCount = Game.readSkillData(this.effectId, 9);
						this.targetIndex = 0;
						this.commandMode = -1;
						Game.inputLocked = false;
						break;
					case 45:
						// Twenty-frame wait: on frame 1 the offer's SMS is sent and its result kept
						// in confirmFlag, and on frame 20 the state becomes 52 when confirmFlag is 3,
						// otherwise 46.
						++this.pageIndex2;
						if (this.pageIndex2 == 1) {
							this.confirmFlag = this.compareTexts(this.caption, this.smsText);
						}
						if (this.pageIndex2 == 20) {
							this.pageIndex2 = 0;
							Game.currentState = 46;
							if (this.confirmFlag == 3) {
								Game.currentState = 52;
							}
						}
						this.repaint();
						break;
					case 55:
						// blinkFrame values 0 to 3 just increment, and 4 passes the test and
						// resets to 0, so one cycle lasts five frames.
						if (this.blinkFrame++ > 3) {
							this.blinkFrame = 0;
							break;
						}
						break;
					}
					// Runs in every in-game state: finished effects are removed, and running ones
					// advance one frame.
					for (int slot = 0; slot < this.particleEffects.getCount(); ++slot) {
						if (((ParticleSystem) this.particleEffects.get(slot)).finished) {
							this.particleEffects.remove(slot);
						} else {
							((ParticleSystem) this.particleEffects.get(slot)).advanceFrame();
						}
					}
					// update() runs while battleRunning is set, except in state 9; redraw() runs
					// whenever it is clear.
					if (this.battleRunning && Game.currentState != 9) {
						this.update();
					}
					if (!this.battleRunning) {
						this.redraw();
					}
					// Result countdown, one per frame, calling releaseResources each time. After a
					// win, frame 40 shows rewards and frame 20 shows level-ups, or rewards at 20
					// when there are no level-up messages. At 0, a win or challengeFight 1 moves to
					// state 57, while a loss shows a message and clears resultPending.
					if (this.resultPending) {
						this.releaseResources();
						if (this.isInGame) {
							if (this.levelUpMessages != null) {
								if (this.resultCountdown == 40) {
									this.dialogMenu = this.buildGrid(this.rewardMessages);
								} else if (this.resultCountdown == 20) {
									this.dialogMenu = this.buildGrid(this.levelUpMessages);
								}
							} else if (this.resultCountdown == 20) {
								this.dialogMenu = this.buildGrid(this.rewardMessages);
							}
						} else if (this.resultCountdown == 20) {
							this.dialogMenu = this.buildGrid(new String[] { "\u6218\u6597\u5931\u8d25" });
						}
						if (this.resultCountdown == 0) {
							if (!this.isInGame && this.challengeFight != 1) {
								this.setMessage("\u6e38\u620f\u7ed3\u675f", 1);
								this.resultPending = false;
							} else {
								this.changeState(57);
							}
						}
						if (this.resultCountdown > 0) {
							--this.resultCountdown;
						}
					}
				} else {
					switch (Game.currentState) {
					// After 20 frames it loads the intro images and /op1.anu and enters state 10.
					// If music is on, it also starts /7.mid when no player exists, otherwise the
					// loaded track.
					case 100:
						++this.screenTick;
						if (this.screenTick >= 20) {
							Game.lineList = new SlotPool(90);
							this.screenTick = 0;
							this.backgroundImage = this.loadImage("/bgpt1.png");
							this.introOverlay = this.loadImage("/bgpt3.png");
							try {
								this.animation = MapLoader.load("/op1.anu", false, ImageLoader.getInstance());
							} catch (Exception e) {
							}
							this.effectAnimation = new Cursor(this.animation);
							this.introStep = 0;
							Game.currentState = 10;
							if (Game.musicFlags[0] > 0) {
								if (this.soundPlayer.player == null) {
									this.soundPlayer.load("/7.mid", true, true, 0);
								}
								this.soundPlayer.playFrom(0);
							}
						}
						this.repaint();
						break;
					case 101:
						// screenTick advances only after something sets it above 0; loadMenu leaves
						// it at 0.
						if (this.screenTick > 0) {
							++this.screenTick;
						}
						++this.frameCounter;
						this.repaint();
						break;
					case 102:
						++this.frameCounter;
						this.repaint();
						break;
					case 103:
						++this.screenTick;
						this.repaint();
						break;
					}
				}
				// soundMenu must exist here. colorStep is added to the selected channel each frame,
				// so red 250 with colorStep 10 becomes 255.
				if (this.colorKeyHeld) {
					// Step the selected ARGB channel and keep it within 0..255
					switch (this.soundMenu.cursor) {
					case 0:
						Game.alpha += this.colorStep;
						if (Game.alpha > 255) {
							Game.alpha = 255;
						}
						if (Game.alpha < 0) {
							Game.alpha = 0;
						}
						break;
					case 1:
						Game.red += this.colorStep;
						if (Game.red > 255) {
							Game.red = 255;
						}
						if (Game.red < 0) {
							Game.red = 0;
						}
						break;
					case 2:
						Game.green += this.colorStep;
						if (Game.green > 255) {
							Game.green = 255;
						}
						if (Game.green < 0) {
							Game.green = 0;
						}
						break;
					case 3:
						Game.blue += this.colorStep;
						if (Game.blue > 255) {
							Game.blue = 255;
						}
						if (Game.blue < 0) {
							Game.blue = 0;
						}
						break;
					}
					// Repacked on every frame the flag is set, even when the cursor matches no
					// channel.
					Game.argbColor = Game.alpha * 16777216 + Game.red * 65536 + Game.green * 256 + Game.blue;
				}
				// Wait out the rest of the frame
				while (System.currentTimeMillis() - currentTimeMillis < Game.frameMillis) {
					// Spins with yield rather than sleeping, so a frame that took longer than
					// frameMillis goes straight into the next one.
					Thread.yield();
				}
			}
		}
	}

	/**
	 * Sets the Graphics colour as well as passing it to the bitmap font, so later plain drawing
	 * keeps this colour.
	 */
	public static void drawText(final Graphics graphics, final String s, final int x, final int y, final int w, final int color) {
		graphics.setColor(color);
		Game.textRenderer.drawString(s, x, y, color, graphics);
	}

	/**
	 * Typewriter reveal of texts[index - 1] in 8-character rows 18 px apart from y 90, clipped to
	 * the area below 90. positions[index - 1] is the last shown character: 19 gives two full rows
	 * plus four characters of row 2. The text must be long enough for these substrings, and index
	 * must be at least 1.
	 */
	public static void drawScrollText(final Graphics graphics, final String[] texts, final int index, final int[] positions,
			final int x, final int y, final int w) {
		final int cellRows = positions[index - 1] / 8;
		final int cellCol = positions[index - 1] % 8;
		graphics.setColor(Game.colorHighlight);
		graphics.setFont(GameCanvas.font);
		graphics.setClip(0, 90, GameCanvas.screenWidth, GameCanvas.screenHeight - 90);
		final int row = positions[index - 1] / 8;
		final int col = positions[index - 1] % 8;
		if (row >= 0 && col >= 0) {
			for (int r = 0; r <= row - 1; ++r) {
				drawText(graphics,
						new StringBuffer().append("")
						.append(texts[index - 1].substring(r * 8, r * 8 + 8)).toString(),
						20, 90 + r * 18, 150, Game.textColor);
			}
			drawText(graphics,
					new StringBuffer().append("")
					.append(texts[index - 1].substring(row * 8, row * 8 + col + 1)).toString(),
					20, 90 + row * 18, 150, Game.textColor);
		}
		// Only positions[0] advances, whatever index is passed.
		++positions[0];
	}

	/**
	 * Draws each character at 12 px steps, four times in color offset one pixel left, right, up
	 * and down, then once in color2 on top, which gives an outline. The whole pass repeats once
	 * for each character of s.
	 */
	public static void drawOutlinedText(final Graphics graphics, final String s, final int x, final int y, final int outlineColor,
			final int fillColor) {
		int pos = 0;
		while (pos < s.length()) {
			final char ch = s.charAt(pos++);
			graphics.setColor(outlineColor);
			new StringBuffer().append(ch);
			for (int k = 0; k < s.length(); ++k) {
				Game.textRenderer.drawString(s.substring(k, k + 1), x - 1 + k * 12, y, outlineColor, graphics);
				Game.textRenderer.drawString(s.substring(k, k + 1), x + 1 + k * 12, y, outlineColor, graphics);
				Game.textRenderer.drawString(s.substring(k, k + 1), x + k * 12, y - 1, outlineColor, graphics);
				Game.textRenderer.drawString(s.substring(k, k + 1), x + k * 12, y + 1, outlineColor, graphics);
				Game.textRenderer.drawString(s.substring(k, k + 1), x + k * 12, y, fillColor, graphics);
			}
		}
	}

	/**
	 * Measures each character as 12 px and breaks when the running width reaches width or at a
	 * newline, which is dropped. With width 48, "abcdefgh" reaches 48 at index 4 and yields "abcd"
	 * and "efgh".
	 */
	public static String[] wrapText(final String s, final int width) {
		int start = 0;
		int lastBreak = 0;
		int lineWidth = 0;
		int lineCount = 0;
		final SlotPool lines = new SlotPool(90);
		for (int idx = 1; idx < s.length(); ++idx) {
			lineWidth += 12;
			if (lineWidth >= width || s.charAt(idx) == '\n') {
				lastBreak = idx;
				lines.add(new String(s.substring(start, lastBreak)));
				start = idx;
				if (s.charAt(idx) == '\n') {
					++start;
				}
				++lineCount;
				lineWidth = 0;
			}
		}
		// Adds the tail after the last break, skipping a newline left at lastBreak. An empty s
		// gives an empty array, and a one-character s gives that single character.
		if (lastBreak < s.length()) {
			if (s.charAt(lastBreak) == '\n') {
				++lastBreak;
			}
			lines.add(new String(s.substring(lastBreak, s.length())));
		}
		final String[] result = new String[lines.getCount()];
		for (int idx2 = 0; idx2 < lines.getCount(); ++idx2) {
			result[idx2] = (String) lines.get(idx2);
		}
		return result;
	}
/*
 * Runs a tile-map role-playing game: it sets up the party and world, saves and restores progress,
 * and loads maps with their music, tiles and party sprites. initGame builds starting stats for six
 * heroes, then either restores the single saved record or runs a start script. saveGame writes the
 * same fields in the same order that initGame reads them back. loadLevel swaps the resource
 * archive, and loadMap reads a map entry from it through the readByte cursor before loadFrames
 * slices the tile sheet. Three static image loaders share one path-keyed frame cache, which
 * clearCaches empties between maps.
 */
    public String modelName = "Z600";
    static Image[] rainFrames;
    Image rowBuffer;
    /**
     * Number of filled slots in nameList and cachedImages; new paths are appended at this index.
     */
    static byte cacheCount;
    /**
     * Frames split from each cached image; an entry may be null, and the loaders then reload it on
     * the next request.
     */
    static Image[][] cachedImages = new Image[maxCachedImages][1];
    /** Bytes a map cell holds, one for each layer. */
    byte mapCellBytes = 2;
    static boolean upPressed;
    static boolean downPressed;
    static boolean rightPressed;
    String mapArchivePath;
    byte savedPlayerDir;
    int bufferViewX;
    int bufferViewY;
    boolean particleBurstsOn;
    Image[] blastFrames;
    /**
     * Also the count of entries saveGame writes from variables, so the saved header holds 60 when
     * this is unchanged.
     */
    public static int variableCount = 60;
    boolean shakeOn;
    public Image miniMapImage;
    public int actionIndex;
    public int weatherType;
    public Image[] weatherImages;
    public boolean moonVisible;
    public int extraEnemies;
    public boolean fullScreen;
    public byte difficulty;

    /**
     * Sets starting gold, a hidden player sprite and each hero's base stats from readSpriteData columns
     * 2 to 8, and clears the equipment, item and tile tables to -1. loadVariables runs before any
     * restore, so values from a saved record overwrite it. When enableDebug is true, the record
     * store is consulted: a record restores the game, and no record goes to setGameMode(3, 12).
     * Otherwise a start script is loaded, and useAltStart picks which one.
     */
    public void initGame(boolean restore) {
        try {
            backgroundImage = null;
            // Image loading errors in this block are swallowed, so missing art leaves these fields
            // null and setup continues.
            rainFrames = GameCanvas.splitImageMasked(Image.createImage("/rain.png"), 7, 14, -1);
            button1Image = loadImage("/anniu1.png");
            button2Image = loadImage("/anniu2.png");
        } catch (Exception e) {
        }
        fullScreen = restore;
        if (!debugMode) {
        }
        debugMode = false;

        gold = 100;
        player = new Sprite2(0, 0);
        player.hidden = true;
        // Every hero starts at level 1 with 0 skill points and a threshold of 20, and HP and MP
        // start full at their limits.
        for (int i = 0; i < 6; i++) {
            expPoints[i] = 0;
            levelThresholds[i] = 20;
            heroLevels[i] = 1;
            hpCurrent[i] = readSpriteData(i, 2);
            hpMax[i] = hpCurrent[i];
            mpCurrent[i] = readSpriteData(i, 3);
            maxMp[i] = mpCurrent[i];
            agility[i] = readSpriteData(i, 4);
            cooldownMax[i] = readSpriteData(i, 5);
            attackStat[i] = readSpriteData(i, 7);
            defensePower[i] = readSpriteData(i, 8);
        }
        int i;
        for (i = 0; i < 6; i++) {
            for (int j = 0; j < 7; j++) {
                heroSkills[i][j] = -1;
            }
            lastSkillIndex[i] = -1;
        }
        adImage = resourceLoader.getImage("/ad.i");
        mapOffsetY = 0;
        mapOffsetX = 0;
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
        if (restore) {
            // restore the saved game, if a record exists
            RecordStore rs = null;
            try {
                // Opening with create set to true means a missing store is created empty, and the
                // else branch then handles it.
                rs = RecordStore.openRecordStore("ZHQY1", true);
                if (rs.getNumRecords() > 0) {
                    setGameMode(5, 38);
                    // loadedArchivePath is set to a single space so that the next loadLevel call cannot
                    // match it and must open the archive.
                    lineList.reset();
                    actionIndex = 0;
                    System.gc();
                    loadedArchivePath = " ";
                    redraw();
                    byte[] buf = rs.getRecord(1);
                    ByteArrayInputStream byteStream = new ByteArrayInputStream(buf);
                    DataInputStream dataStream = new DataInputStream(byteStream);
                    // The leading short gives how many int entries of variables follow; saveGame
                    // writes variableCount there.
                    short numEntries = dataStream.readShort();

                    for (i = 0; i < numEntries; i++) {
                        variables[i] = dataStream.readInt();
                    }
                    // The rest must be read in exactly the order saveGame writes it. Any change to
                    // one method needs the same change in the other, or every later field shifts.
                    mapOffsetX = dataStream.readShort();
                    mapOffsetY = dataStream.readShort();
                    player.posX = dataStream.readShort();
                    player.posY = dataStream.readShort();
                    player.targetY = dataStream.readShort();
                    player.targetX = dataStream.readShort();
                    player.direction = dataStream.readByte();
                    savedX = mapOffsetX;
                    savedY = mapOffsetY;
                    // Strings are stored as a one-byte length followed by that many bytes from
                    // getBytes, decoded here with the platform default charset.
                    byte length = dataStream.readByte();
                    buf = new byte[length];
                    dataStream.read(buf);
                    mapArchivePath = new String(buf);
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
                            heroSkills[i][j] = dataStream.readByte();
                        }
                        lastSkillIndex[i] = dataStream.readByte();

                        expPoints[i] = dataStream.readInt();
                        levelThresholds[i] = dataStream.readInt();
                        heroLevels[i] = dataStream.readByte();
                        hpCurrent[i] = dataStream.readInt();
                        hpMax[i] = dataStream.readInt();
                        mpCurrent[i] = dataStream.readInt();
                        maxMp[i] = dataStream.readInt();
                        agility[i] = dataStream.readInt();
                        cooldownMax[i] = dataStream.readInt();
                        attackStat[i] = dataStream.readInt();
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
                    savedPlayerX = player.posX;
                    savedPlayerY = player.posY;
                    savedTargetY = player.targetY;
                    savedTargetX = player.targetX;
                    savedPlayerDir = player.direction;
                    // Attack values above 20000 are reduced modulo 20000, so a stored 20150
                    // becomes 150 while exactly 20000 stays unchanged.
                    if (attackStat[0] > 20000) {
                        attackStat[0] = attackStat[0] % 20000;
                    }

                    lineIndex = 0;
                    // Queues two lines, the map name prefixed with "M" and the map path prefixed
                    // with "6", after lineIndex is cleared to 0.
                    lineList.add(new StringBuffer().append("M").append(mapArchivePath).toString());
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
                // 38) and with only part of the state restored. A store still open is closed.
                try {
                    rs.closeRecordStore();
                } catch (Exception e2) {
                }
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
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            dataStream.writeShort(variableCount);
            for (int i = 0; i < variableCount; i++) {
                dataStream.writeInt(variables[i]);
            }
            int i;
            dataStream.writeShort(mapOffsetX);
            dataStream.writeShort(mapOffsetY);
            dataStream.writeShort(player.posX);
            dataStream.writeShort(player.posY);
            dataStream.writeShort(player.targetY);
            dataStream.writeShort(player.targetX);
            dataStream.writeByte(player.direction);
            // The length goes out as a single byte and the string through getBytes, matching the
            // readByte-then-read pair in initGame.
            dataStream.writeByte(mapArchivePath.length());
            dataStream.write(mapArchivePath.getBytes());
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
                    dataStream.writeByte(heroSkills[i][j]);
                }
                dataStream.writeByte(lastSkillIndex[i]);
                dataStream.writeInt(expPoints[i]);
                dataStream.writeInt(levelThresholds[i]);
                dataStream.writeByte(heroLevels[i]);
                dataStream.writeInt(hpCurrent[i]);
                dataStream.writeInt(hpMax[i]);
                dataStream.writeInt(mpCurrent[i]);
                dataStream.writeInt(maxMp[i]);
                dataStream.writeInt(agility[i]);
                dataStream.writeInt(cooldownMax[i]);
                dataStream.writeInt(attackStat[i]);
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
            // The store is recreated, to hold a single record, only after every field has been
            // written, so an exception above leaves the previous save as it was.
            RecordStore.openRecordStore("ZHQY1", true).closeRecordStore();
            // Deleting and then reopening leaves an empty store, so addRecord below creates record
            // 1. The open just before guarantees the store exists, so the delete does not fail for
            // a missing store.
            RecordStore.deleteRecordStore("ZHQY1");
            RecordStore rs = RecordStore.openRecordStore("ZHQY1", true);
            byte[] buf = byteStream.toByteArray();
            rs.addRecord(buf, 0, buf.length);
            rs.closeRecordStore();
            rs = null;
            byteStream.close();
            dataStream.close();
            showDialog("游戏已保存", 2000);
            saveExists = true;
        } catch (Exception e) {
            e.printStackTrace();
            showDialog("存档失败", 2000);
        }
    }

    /**
     * Empties the three actor pools and replaces the frame cache with fresh arrays. The old arrays
     * are nulled and collected before the new ones are made, so both never need memory at once.
     */
    public static void clearCaches() {
        actorPool.reset();
        partyTrail.reset();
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
     * a hit is refreshed when its whole array is null (releaseImage) or its first frame is null.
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
        } else if (cachedImages[index] == null || cachedImages[index][0] == null) {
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
     * Gives the experience threshold for a hero's next level. Level 0 gives 20, and heroLevels 1 to 10
     * give 20 + 30 × level, so level 3 gives 110 and level 10 gives 320. Past that it adds 15
     * percent of the current threshold with integer division, so 320 becomes 320 + 48 = 368.
     */
    public int levelValue(int heroIndex) {
        if (heroLevels[heroIndex] == 0) {
            return 20;
        }
        if (heroLevels[heroIndex] >= 1 && heroLevels[heroIndex] <= 10) {
            return 20 + heroLevels[heroIndex] * 30;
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
                // Hero 1's defense grows by 2 on odd heroLevels and by 1 on even ones, judged on the
                // level before it is incremented; level 3 gives 1 + 1 = 2, and level 4 gives 1.
                deltaDef = 1 + heroLevels[heroIndex] % 2;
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
        heroLevels[heroIndex]++;
        expPoints[heroIndex] = 0;
        attackStat[heroIndex] += deltaAtk;
        defensePower[heroIndex] += deltaDef;
        agility[heroIndex] += deltaAgi;
        hpMax[heroIndex] += deltaHp;
        maxMp[heroIndex] += deltaMp;
        hpCurrent[heroIndex] = hpMax[heroIndex];
        mpCurrent[heroIndex] = maxMp[heroIndex];
    }

    /**
     * Switches the resource archive to mapPath unless it is already the one named in loadedArchivePath,
     * in which case nothing is reloaded. Tile frames, caches and the old archive are dropped and
     * collected before the new archive is built, so the two are not held together. Both paths
     * return true.
     */
    public boolean loadLevel(String mapPath) {
        requestedArchivePath = mapPath;
        if (loadedArchivePath.compareTo(mapPath) == 0) {
            return true;
        }
        boolean loadResult = true;
        clearFrames();
        clearCaches();
        levelArchive = null;
        System.gc();
        loadedArchivePath = mapPath;
        levelArchive = new ResourceArchive(mapPath);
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
        return Math.abs(mapOffsetX) / cellWidth;
    }

    public final int viewRow() {
        if (cellHeight <= 0) {
            return 0;
        }
        return Math.abs(mapOffsetY) / cellHeight;
    }

    /**
     * Returns maxTileCol only when the map's right edge lands exactly on the screen's right edge.
     * Otherwise a partial column may show, so one more is drawn.
     */
    public final int visibleColumns() {
        if (mapColumns * cellWidth + mapOffsetX == GameCanvas.screenWidth) {
            return maxTileCol;
        } else {
            return maxTileCol + 1;
        }
    }

    /**
     * Same rule as visibleColumns, applied vertically with cellHeight and screenHeight.
     */
    public final int visibleRows() {
        if (mapRows * cellHeight + mapOffsetY == GameCanvas.screenHeight) {
            return maxTileRow;
        } else {
            return maxTileRow + 1;
        }
    }

    /**
     * Reads one of the two bytes stored for a cell, skipping the four header bytes. With mapColumns
     * 20, column 3, row 2: (2 × 20 + 3) × 2 = 86, so both 0 reads index 90 and both 1 reads index
     * 91. Math.abs works on the int-promoted byte, so -128 yields 128.
     */
    public final int tileValueAt(int column, int row, int layer) {
        int id = (row * mapColumns + column) * 2;
        return Math.abs(cellData[id + layer + 4]);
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
     * levelArchive first.
     */
    public boolean loadMap(String mapNamex, String imagePath) {
        // This check runs before anything is torn down, so a refused load keeps the current map,
        // music and caches intact.
        if (mapNamex.compareTo("/y1.m") == 0 && saveData[1] == 0) {
            currentState = 44;
            menuIndex2 = 2;
            prevState = 11;
            setGameMode(5, 14);
            lineIndex = -1;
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
        encounterSteps = 0;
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

        sharedSprite = null;
        bossDefeated = true;
        particleEffects.reset();

        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        finisherStarted = false;
        moonVisible = false;
        tileEffectActive = false;
        particleBurstsOn = false;
        busy = false;
        shakeOn = false;
        spotlightOn = false;
        encountersOn = false;
        mapOffsetY = 0;
        mapOffsetX = 0;
        dimAlphaTarget = 0;
        dimAlpha = 0;
        animTick = 0;
        weatherType = 0;
        extraEnemies = 0;

        spotlightCorner = null;

        moonImage = null;
        blastFrames = null;
        markerImage = null;
        miniMapImage = null;
        weatherImages = null;
        cellData = null;
        System.gc();
        currentMapName = currentFile;
        cellText = null;
        keyCount = 0;
        resetSlots();
        // The pools were emptied by clearCaches just above, so the reset player becomes the first
        // member of each pool.
        player.reset();
        actorPool.add(player);
        heroList.add(player);
        partyTrail.add(player);

        dataPos = 0;
        cellData = levelArchive.readEntry(mapNamex);

        // map header: size in cells, then cell size
        mapColumns = readByte();
        // The header bytes are signed, so each size must stay within 1 to 127. The cell sizes are
        // later used as divisors.
        mapRows = readByte();
        cellWidth = readByte();
        cellHeight = readByte();

        System.out.println(new StringBuffer().append("vValue[0] = ").append(variables[0]).toString());
        System.out.println(new StringBuffer().append("vValue[1] = ").append(variables[1]).toString());

        // Skips mapColumns × mapRows × mapCellBytes bytes past the header to reach the key table. For a
        // 20 by 15 map with mapCellBytes 2, that is 600 bytes.
        dataPos += mapColumns * mapRows * mapCellBytes;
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
        bufferViewY = 0;
        bufferViewX = 0;
        setGameMode(3, 14);

        // For each formation member whose variableNames entry at 60 minus its value makes lookupValue
        // return 2, a sprite is placed at the player's current cell. A value of 1 reads entry 59.
        for (i = 0; i < formationOrder.length; i++) {
            if (lookupValue(variableNames[4 - formationOrder[i] + 56]) == 2) {
                createSprite(formationOrder[i], 7, player.posX / cellWidth, player.posY / cellHeight, true, true, null, null);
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
        Image img = levelArchive.getImage(path);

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
    public int indexOfTileId(int position) {
        int id = -1, len = tileIds.length;
        for (int i = 0; i < len; i++) {
            if (position == tileIds[i] && cellText[i] != null) {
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
    public static boolean isConfirmKey(int keyCode) {
        if (keyCode == 6 || keyCode == 53 || keyCode == 5) {
            return true;
        } else {
            return false;
        }
    }
/*
 * Turns every key press of a state-driven game canvas into changes to the shared game state: map
 * movement, menus, equipment and item screens, formation, shops, battle commands, cheat and code
 * screens, the main menu and exit. keyPressed first folds the key code to its absolute value,
 * drops the press while the global inputLocked lock is set, and handles the speed key in every state. It
 * then switches on the static currentState. Each branch edits shared fields and usually leaves by
 * setting currentState, often returning to whatever prevState names. Many screens use a two-level
 * pattern: secondStepOpen marks a second selection step and confirmOpen marks a quantity or
 * confirmation step. Leaving a screen nulls its images and panels and calls System.gc.
 */



	Image background;
	int quantity;
	int rowIndex;
	Image moreImage;
	int shopMode;
	int badges;
	static String[] chatLines;
	public static final byte Groups = 4;
	int maxCursor = 3;
	public int openFrames;
	public boolean actionReady;

	public void keyPressed(int keyCode) {
		// Folds negative device key codes onto the same positive values, so each case below
		// matches both signs.
		int abs = Math.abs(keyCode);
		if (inputLocked) {
			return;
		}
		// Key 42 cycles the speed in every state before the state switch runs. For example 1→2 and
		// 2→3, while at 3 the post-increment test (3 > 2) holds and the speed resets to 1.
		if ((abs == 42)
				&& ((this.gameSpeed++ > 2) || (this.gameSpeed == 0))) {
			this.gameSpeed = 1;
		}
		switch (currentState) {
		// Intro or animation screen. Key 7 skips it, drops the animation and background references
		// so they can be collected, and opens menu 1.
		case 10:
			if (abs == 7) {
				this.effectAnimation = null;
				this.animation = null;
				this.backgroundImage = null;
				this.introStep = 0;
				this.battleBackground = null;
				this.introOverlay = null;
				this.screenTick = 0;
				System.gc();
				loadMenu(1);
			}
			break;
		case 11:
			// Map input is accepted only when nothing is busy, the mode is 5, no queued lines are
			// waiting in lineList and animTimer has run out.
			if (this.busy) {
				return;
			}
			if (gameMode != 5) {
				return;
			}
			if ((lineList != null) && (lineList.getCount() > 0)) {
				return;
			}
			if (this.animTimer > 0) {
				return;
			}
			// Direction keys only raise upPressed to rightPressed (up, down, left, right). The movement
			// itself happens wherever those flags are read.
			switch (abs) {
			case 1:
			case 50:
				upPressed = true;
				break;
			case 2:
			case 56:
				downPressed = true;
				break;
			case 3:
			case 52:
				leftPressed = true;
				break;
			case 4:
			case 54:
				rightPressed = true;
				break;
			case 5:
			case 53:
				// The bounds check keeps probeTile inside the mapColumns × mapRows grid.
				// indexOfTileId returns -1 when the tile has no script entry in cellText.
				if ((gameMode == 5) && (this.probeTile >= 0)
						&& (this.probeTile < this.mapColumns * this.mapRows)) {
					int tileIndex = indexOfTileId(this.probeTile);
					if (tileIndex > -1) {
						// run the script attached to the tile under the cursor
						this.prevState = currentState;
						// currentState is -1 while loadScript runs and is put back from prevState
						// afterwards. A state the script sets during the call therefore does not
						// survive, unless the script changes prevState as well.
						currentState = -1;
						loadScript(Game.levelArchive, "/" + this.cellText[tileIndex]);
						currentState = this.prevState;
						setGameMode(3, 17);
					}
				}
				if ((this.animating) && (this.actionReady)) {
					this.actionReady = false;
					int tileX = (Game.player.posX + Game.player.frameWidth / 2)
							/ this.cellWidth;
					int tileY = (Game.player.posY + Game.player.frameHeight)
							/ this.cellHeight;
				}
				break;
			case 6:
				loadMenuImages();
				this.prevState = 11;
				break;
			case 7:
				// Key 7 opens a mode derived from level / 2, the same value that caps the chapter
				// list in state 43.
				openShop(level / 2);
				break;
			case 35:
				// Key 35 opens the code menu (state 48) with its cursor on the first entry.
				currentState = 48;
				this.selectedIndex = 0;
				break;
			case 48:
				// With saveData[2] unlocked, key 48 acts at once. Otherwise a prompt opens (state
				// 44) with menuIndex2 11, the prompt index that state 46 maps to setting
				// saveData[2].
				if (this.saveData[2] > 0) {
					toggleSize(!Game.ignoreBounds);
					break;
				}
				this.menuIndex2 = 11;
				this.prevState = 11;
				currentState = 44;
				break;
			default:
				break;
			}
			break;
		case 12:
			// Chat dialog. Only fire and the two down keys advance it.
			if ((abs != 5) && (abs != 2) && (abs != 56)) {
				break;
			}
			if (chatLines != null) {
				// Moves to the next chat line. Reaching the end of chatLines also records 12 as
				// the state the mode change came from.
				this.chatTopLine += 1;
				if (this.chatTopLine >= chatLines.length) {
					this.prevState = 12;
					setGameMode(3, 15);
					currentState = 11;
				}
				break;
			}
			setGameMode(3, 16);
			currentState = 11;
			break;
		case 14:
			// Ignores keys until choiceTimeout runs out and the choice panel has been shown for
			// more than five frames, so a held key cannot dismiss it at once.
			if (this.choiceTimeout > 0) {
				return;
			}
			if (this.choicePanel.frameCount <= 5) {
				break;
			}
			if (this.commandMenu != null) {
				this.commandMenu.focus();
			}
			if (this.prevState == 16) {
				if (this.battleMenu != null) {
					this.battleMenu.focus();
				}
			} else if (this.prevState == 20) {
				currentState = this.prevState;
			}
			this.choicePanel = null;
			this.choiceTicks = 0;
			setGameMode(3, 19);
			System.gc();
			// Returns to the state that opened the choice. When neither an action panel nor a
			// battle menu is left and the caller was not the item screen (20), it falls back to
			// the map (11).
			currentState = this.prevState;
			if (((this.actionPanel == null) && (this.battleMenu == null))
					&& (this.prevState != 20)) {
				currentState = 11;
			}
			break;
		case 16:
			// The battle menu takes keys only after three frames of its own animation. Key 7
			// closes it and returns to the map.
			if (this.battleMenu.frameCount <= 3) {
				break;
			}
			this.battleMenu.handleKey(abs);
			if (abs == 7) {
				this.cardArrow = null;
				this.battleMenu = null;
				currentState = 11;
			}
			break;
		case 18:
			// Status menu with rows 0..6. Up and down wrap, for example up from row 0 goes to row
			// 6.
			if ((abs == 1) || (abs == 50)) {
				if (rowIndex == 0) {
					rowIndex = 6;
				} else {
					rowIndex--;
				}
			}
			if ((abs == 2) || (abs == 56)) {
				if (rowIndex == 6) {
					rowIndex = 0;
				} else {
					rowIndex++;
				}
			}
			if ((abs == 52) || (abs == 3)) {
				// Left and right pick the hero and wrap at both ends of heroList.
				if (this.heroIndex == 0) {
					this.heroIndex = (heroList.getCount() - 1);
				} else {
					this.heroIndex--;
				}
			}
			if ((abs == 54) || (abs == 4)) {
				if (this.heroIndex == heroList.getCount() - 1) {
					this.heroIndex = 0;
				} else {
					this.heroIndex++;
				}
			}
			if ((abs == 5) || (abs == 53)) {
				// Rows 1, 3 and 5 open the equipment and item screen (state 20). Only row 1 keeps
				// the chosen hero, and both target flags start cleared.
				if ((rowIndex == 1) || (rowIndex == 3) || (rowIndex == 5)) {
					if (rowIndex != 1) {
						this.heroIndex = 0;
					}
					this.background = loadImage("/bg1.png");
					this.armSelectImage = resourceLoader.getImage("/armSelect.i");
					this.selectedImage = resourceLoader.getImage("/selected.i");
					currentState = 20;
					this.confirmOpen = false;
					this.secondStepOpen = false;
				} else if (rowIndex == 4) {
					this.heroIndex = 0;
					this.skillCursor = 0;
					currentState = 37;
				} else if (rowIndex == 6) {
					buildRecordMenu();
				} else if (rowIndex == 2) {
					currentState = 25;
					this.cursorIndex = 0;
					this.selectedIndex = 0;
					this.secondStepOpen = false;
				}
			}
			// Leaving the status menu releases its panel and every image it loaded, including all
			// six NPC heads, before going back to the map.
			if (abs == 7) {
				this.actionPanel = null;
				this.background = null;
				this.menuEntryImages = null;
				this.frameImage = null;
				this.overlayImage = null;
				for (int i = 0; i < 6; i++) {
					this.npcHeads[i] = null;
				}
				if (this.battleMenu != null) {
					this.battleMenu.focus();
				}
				currentState = 11;
				System.gc();
			}
			break;
		case 19: {
			// Battle command state. Keys are ignored during a boss sequence, and inputLocked stays set
			// while the selection is processed.
			if (isBoss) {
				break;
			}
			boolean handled = false;
			inputLocked = true;
			moveSelection(Game.enemyUnits, abs);
			// Once an enemy is targeted, fire commits the attack: the marker is hidden, the panel
			// is dropped and phase 52 starts. inputLocked is left set because handled skips the unlock
			// at the end.
			if ((this.targetIndex != -1) && (this.actionPanel != null)) {
				switch (abs) {
				case 5:
				case 53:
					inputLocked = true;
					handled = true;
					Game.enemyUnits[this.targetIndex].showIcon = false;
					this.actionPanel = null;
					this.battleRunning = true;
					startPhase(52);
					break;
				case 7:
					// Key 7 backs out of the target. The selection is cleared, the action panel
					// gets focus back, and the action count is decremented.
					clearSelection(this.targetingAllies);
					this.actionPanel.focus();
					this.actionPanel.active = true;
					this.battleRunning = true;
					allyActionCount -= 1;
					break;
				default:
					break;
				}
			}
			if (handled) {
				break;
			}
			// Keys that did not act on a target go to the action panel, and only while it is
			// active.
			if ((this.actionPanel != null) && this.actionPanel.active) {
				this.actionPanel.handleKey(abs);
			}
			inputLocked = false;
			break;
		}
		case 20:
			// Without a target, up and down wrap cursorIndex over 0..maxCursor. With a target open
			// and no quantity step, they wrap selectedIndex over equipList instead.
			if ((abs == 1) || (abs == 50)) {
				if (!this.secondStepOpen) {
					if (this.cursorIndex > 0) {
						this.cursorIndex -= 1;
					} else {
						this.cursorIndex = maxCursor;
					}
				} else if (!this.confirmOpen) {
					if (this.selectedIndex > 0) {
						this.selectedIndex -= 1;
					} else {
						this.selectedIndex = this.equipList.length - 1;
					}
				}
			}
			if ((abs == 2) || (abs == 56)) {
				if (!this.secondStepOpen) {
					if (this.cursorIndex < maxCursor) {
						this.cursorIndex += 1;
					} else {
						this.cursorIndex = 0;
					}
				} else if (!this.confirmOpen) {
					if (this.selectedIndex < this.equipList.length - 1) {
						this.selectedIndex += 1;
					} else {
						this.selectedIndex = 0;
					}
				}
			}
			if ((abs == 3) || (abs == 52)) {
				// In row 1, left and right change the hero. In row 3 they flip through item pages
				// 0..4, which at four slots a page covers all 20 inventory slots.
				if (this.rowIndex == 1) {
					if (!this.secondStepOpen) {
						if (this.heroIndex == 0) {
							this.heroIndex = (heroList.getCount() - 1);
						} else {
							this.heroIndex--;
						}
					}
				} else if (this.rowIndex == 3) {
					if (!this.secondStepOpen) {
						if (this.pageIndex == 0) {
							this.pageIndex = 4;
						} else {
							this.pageIndex--;
						}
					} else {
						if (this.confirmOpen) {
							// While a discard quantity is being chosen, the count wraps between 1
							// and the stack size. With a stack of 5, left from 1 gives 5 and right
							// from 5 gives 1. The slot index is cursorIndex + pageIndex × 4, so
							// page 2, cursor 3 is slot 11.
							this.quantity -= 1;
							if (this.quantity < 1) {
								this.quantity = itemSlots[(this.cursorIndex + this.pageIndex * 4)][1];
							}
						}
					}
				}
			}
			if ((abs == 4) || (abs == 54)) {
				if (this.rowIndex == 1) {
					if (!this.secondStepOpen) {
						if (this.heroIndex == heroList.getCount() - 1) {
							this.heroIndex = 0;
						} else {
							this.heroIndex++;
						}
					}
				} else if (this.rowIndex == 3) {
					if (!this.secondStepOpen) {
						if (this.pageIndex == 4) {
							this.pageIndex = 0;
						} else {
							this.pageIndex++;
						}
					} else {
						if (this.confirmOpen) {
							this.quantity += 1;
							if (this.quantity > itemSlots[(this.cursorIndex + this.pageIndex * 4)][1]) {
								this.quantity = 1;
							}
						}
					}
				}
			}
			if ((abs == 5) || (abs == 53) || (abs == 6)) {
				if (this.secondStepOpen) {
					if (this.rowIndex == 1) {
						// Equipment in row 1: entry 0 unequips the slot, and entry k equips the
						// item of inventory slot equipList[k - 1] on this hero kind.
						byte kind = ((Sprite2) heroList.get(this.heroIndex)).kind;
						if (this.selectedIndex == 0) {
							// the first entry takes off what is equipped in this slot
							if (equipTable[kind][this.cursorIndex] >= 0) {
								unequip(kind, equipTable[kind][this.cursorIndex]);
							}
						} else {
							applyEffect(kind,
									itemSlots[this.equipList[this.selectedIndex - 1]][0], 1);
						}
						this.secondStepOpen = false;
						this.equipList = null;
						this.selectedIndex = 0;
					} else if (this.selectedIndex == 0) {
						if (this.confirmOpen) {
							this.confirmOpen = false;
							removeItem(
									itemSlots[(this.cursorIndex + this.pageIndex * 4)][0],
									this.quantity);
							this.quantity = 0;
							this.secondStepOpen = false;
							this.equipList = null;
							this.selectedIndex = 0;
						} else {
							this.confirmOpen = true;
							this.quantity = 1;
						}
					} else {
						// Item ids 98..114 are checked before use. If field 5 is positive the item
						// is refused when the hero's HP is full, otherwise when MP is full, and
						// the target step closes without using the item.
						if ((readItemData(
								itemSlots[(this.cursorIndex + this.pageIndex * 4)][0],
								0) >= 98)
								&& (readItemData(
										itemSlots[(this.cursorIndex + this.pageIndex * 4)][0],
										0) <= 114)) {
							if (readItemData(
									itemSlots[(this.cursorIndex + this.pageIndex * 4)][0],
									5) > 0) {
								if (hpCurrent[this.equipList[this.selectedIndex]] == hpMax[this.equipList[this.selectedIndex]]) {
									setMessage(
											heroNames[this.equipList[this.selectedIndex]]
													+ "的生命已满，无法使用", 6);
									this.secondStepOpen = false;
									this.equipList = null;
									this.selectedIndex = 0;
									return;
								}
							} else if (mpCurrent[this.equipList[this.selectedIndex]] == maxMp[this.equipList[this.selectedIndex]]) {
								setMessage(
										heroNames[this.equipList[this.selectedIndex]]
												+ "的魔法已满，无法使用", 6);
								this.secondStepOpen = false;
								this.equipList = null;
								this.selectedIndex = 0;
								return;
							}
						}
						// In this list, entries from 1 onward hold hero kinds, so the item's
						// effect is applied to that kind.
						applyEffect(
								this.equipList[this.selectedIndex],
								itemSlots[(this.cursorIndex + this.pageIndex * 4)][0],
								1);
						this.secondStepOpen = false;
						this.equipList = null;
						this.selectedIndex = 0;
					}
				} else if (this.rowIndex == 1) {
					// Opens the equipment choice for the current slot. The list is one longer than
					// the number of matching items, so that selectedIndex, which wraps over
					// equipList.length, covers the unequip entry plus one entry per match.
					this.confirmOpen = false;
					this.secondStepOpen = true;
					byte kind = ((Sprite2) heroList.get(this.heroIndex)).kind;
					int count = 1;
					for (int m = 0; m < itemSlots.length && itemSlots[m][0] >= 0; m++) {
						// An item matches if its field 2 equals kind + 1, or is 8 for kinds 0, 4
						// and 5, or is 7 for kinds 2 and 3, or is 9 for any kind. It must also
						// have field 4 no higher than heroLevels[kind] and field 1 equal to
						// cursorIndex + 1. && binds tighter than ||, so each kind test pairs only
						// with its own category.
						if (((kind == readItemData(itemSlots[m][0], 2) - 1)
								|| ((kind == 0) || (kind == 4) || (kind == 5))
								&& (readItemData(itemSlots[m][0], 2) == 8)
								|| ((kind == 2) || (kind == 3))
								&& (readItemData(itemSlots[m][0], 2) == 7)
								|| (readItemData(itemSlots[m][0], 2) == 9))
								&& (heroLevels[kind] >= readItemData(itemSlots[m][0], 4))
								&& (this.cursorIndex + 1 == readItemData(itemSlots[m][0], 1))) {
							count++;
						}
					}
					this.equipList = new int[count];
					int n = 0;
					// The second pass repeats the same test in the same order and writes the
					// matching inventory slot indices from position 0 onward.
					for (int m = 0; m < itemSlots.length && itemSlots[m][0] >= 0; m++) {
						if (((kind == readItemData(itemSlots[m][0], 2) - 1)
								|| ((kind == 0) || (kind == 4) || (kind == 5))
								&& (readItemData(itemSlots[m][0], 2) == 8)
								|| ((kind == 2) || (kind == 3))
								&& (readItemData(itemSlots[m][0], 2) == 7)
								|| (readItemData(itemSlots[m][0], 2) == 9))
								&& (heroLevels[kind] >= readItemData(itemSlots[m][0], 4))
								&& (this.cursorIndex + 1 == readItemData(itemSlots[m][0], 1))) {
							this.equipList[(n++)] = m;
						}
					}
					this.selectedIndex = 0;
				} else if (this.rowIndex == 3) {
					this.confirmOpen = false;
					// Opening the item row needs a filled slot. The list keeps 0 at position 0 for
					// discard and the heroes' kinds at positions 1..n in formation order.
					if (itemSlots[(this.cursorIndex + this.pageIndex * 4)][0] >= 0) {
						this.secondStepOpen = true;
						this.equipList = new int[heroList.getCount() + 1];
						for (int k = 0; k < this.equipList.length - 1; k++) {
							this.equipList[(k + 1)] = ((Sprite2) heroList
									.get(k)).kind;
						}
						this.selectedIndex = 0;
					}
				}
			}
			// Key 7 steps back one level at a time: with no target it returns to the status menu
			// on bg2, from a quantity step it cancels the quantity, and from a target step it
			// drops the target.
			if (abs == 7) {
				if (!this.secondStepOpen) {
					this.background = loadImage("/bg2.png");
					System.gc();
					currentState = 18;
					this.cursorIndex = 0;
					if (this.rowIndex != 1) {
						this.heroIndex = 0;
					}
					this.pageIndex = 0;
					this.secondStepOpen = false;
					this.equipList = null;
					this.selectedIndex = 0;
				} else if (this.confirmOpen) {
					this.confirmOpen = false;
					this.quantity = 0;
				} else {
					this.secondStepOpen = false;
					this.equipList = null;
					this.selectedIndex = 0;
				}
			}
			break;
		case 22:
			// Panel state that takes keys after three frames. Key 7 hands focus back to
			// battleItemMenu and moves to the battle item list (23).
			if (this.itemTargetMenu.frameCount <= 3) {
				break;
			}
			this.itemTargetMenu.handleKey(abs);
			if (abs == 7) {
				this.battleItemMenu.focus();
				if (this.itemTargetMenu != null) {
					this.itemTargetMenu = null;
				}
				currentState = 23;
			}
			repaint();
			break;
		case 23:
			if (abs == 7) {
				// Key 7 in the battle item list first cancels an ally target and hides every ally
				// marker. With no target it returns to prevState with the action panel reset to
				// its first entry and active.
				if (this.secondStepOpen) {
					this.secondStepOpen = false;
					this.attackPower = 0;
					this.targetIndex = -1;
					this.targetingAllies = false;
					for (int i = 0; i < allyUnits.length; i++) {
						allyUnits[i].showIcon = false;
					}
				} else {
					currentState = this.prevState;
					this.equipList = null;
					this.cursorIndex = 0;
					this.commandMenu = null;
					this.actionPanel.focus();
					this.actionPanel.cursor = 0;
					this.actionPanel.active = true;
					this.actionPanel.dirty = true;
				}
			} else if ((abs == 1) || (abs == 50)) {
				if (!this.secondStepOpen) {
					// Up and down wrap cursorIndex over equipList, which holds the inventory slot
					// indices of usable items, and only before a target is chosen.
					cursorIndex--;
					if (cursorIndex < 0) {
						cursorIndex = equipList.length - 1;
					}
				}
			} else if ((abs == 2) || (abs == 56)) {
				if (!this.secondStepOpen) {
					cursorIndex++;
					if (cursorIndex > equipList.length - 1) {
						cursorIndex = 0;
					}
				}
			} else if ((abs == 3) || (abs == 52)) {
				// Left and right move the marker among allies only while a target is being chosen.
				if (this.secondStepOpen) {
					moveSelection(allyUnits, abs);
				}
			} else if ((abs == 4) || (abs == 54)) {
				if (this.secondStepOpen) {
					moveSelection(allyUnits, abs);
				}
			} else if ((abs == 5) || (abs == 53) || (abs == 6)) {
				// Committing an item on an ally takes its power from field 5 (kind 1). When field
				// 5 is 0 it uses field 6 (kind 2), which also picks the animation loaded below.
				if (this.secondStepOpen) {
					this.secondStepOpen = false;
					targetsAll = false;
					for (int i = 0; i < allyUnits.length; i++) {
						allyUnits[i].showIcon = false;
					}
					attackPower = readItemData(itemSlots[this.equipList[cursorIndex]][0], 5);
					attackKind = 1;
					if (attackPower == 0) {
						attackPower = readItemData(itemSlots[(this.equipList[cursorIndex])][0], 6);
						attackKind = 2;
					}
					allyActionCount += 1;
					effectAnimation = null;
					animation = null;
					updateAttackBuff(this.battleOrder[0]);
					// A failure while loading is swallowed, which leaves animation null before it
					// is wrapped in a Cursor.
					try {
						if (attackKind == 1) {
							this.animation = MapLoader.load("/shengguang.anu",
									false, ImageLoader.getInstance());
						} else {
							this.animation = MapLoader.load("/qunbu.anu",
									false, ImageLoader.getInstance());
						}
					} catch (Exception e) {
					}
					effectAnimation = new Cursor(animation);
					// One of the item is consumed before the battle returns to state 19. Effect id
					// 11 and phase 58 are shared with the skill path. The battle tick stays paused
					// until startPhase(58) sets battleRunning, so a queued enemy cannot clear the
					// target meanwhile.
					this.removeItem(
							itemSlots[equipList[cursorIndex]][0], 1);
					effectId = 11;
					this.targetsAll = false;
					cursorIndex = 0;
					this.commandMenu = null;
					actionPanel = null;
					System.gc();
					this.commandMode = -1;
					currentState = 19;
					startPhase(58);
				} else {
					secondStepOpen = true;
					this.targetsAll = false;
					// targetingAllies is the flag that points target selection at allyUnits rather than
					// enemyUnits. targetIndex falls back to 0, with no marker shown, if every ally
					// is on screen.
					this.targetingAllies = true;
					this.targetIndex = 0;
					for (int i = 0; i < allyUnits.length; i++) {
						allyUnits[i].showIcon = false;
					}
					// preselect the first ally that is not on screen
					for (int i = 0; i < allyUnits.length; i++) {
						if (!allyUnits[i].defeated) {
							this.targetIndex = i;
							allyUnits[i].showIcon = true;
							break;
						}
					}
				}
			}
			break;
		case 24:
			if (this.recordMenu.frameCount <= 3) {
				break;
			}
			this.recordMenu.handleKey(abs);
			if (abs == 7) {
				this.recordMenu = null;
				this.background = loadImage("/bg2.png");
				System.gc();
				if (this.battleMenu != null) {
					this.battleMenu.focus();
				}
				currentState = 18;
				this.heroIndex = 0;
			}
			break;
		case 25:
			if ((abs == 50) || (abs == 1)) {
				if (this.secondStepOpen) {
					this.selectedIndex -= 1;
					if (this.selectedIndex < 0) {
						this.selectedIndex = (heroList.getCount() - 1);
					}
				} else {
					this.cursorIndex -= 1;
					if (this.cursorIndex < 0) {
						this.cursorIndex = (heroList.getCount() - 1);
					}
				}
			}
			if ((abs == 56) || (abs == 2)) {
				if (this.secondStepOpen) {
					this.selectedIndex += 1;
					if (this.selectedIndex > heroList.getCount() - 1) {
						this.selectedIndex = 0;
					}
				} else {
					this.cursorIndex += 1;
					if (this.cursorIndex > heroList.getCount() - 1) {
						this.cursorIndex = 0;
					}
				}
			}
			if ((abs == 52) || (abs == 3)) {
				if (this.heroIndex == 0) {
					this.heroIndex = (heroList.getCount() - 1);
				} else {
					this.heroIndex--;
				}
			}
			if ((abs == 54) || (abs == 4)) {
				if (this.heroIndex == heroList.getCount() - 1) {
					this.heroIndex = 0;
				} else {
					this.heroIndex++;
				}
			}
			if ((abs == 5) || (abs == 53) || (abs == 6)) {
				if (this.secondStepOpen) {
					if (this.selectedIndex != 0) {
						if (this.cursorIndex != this.selectedIndex) {
							heroList.swap(this.cursorIndex, this.selectedIndex);
							int i = this.formationOrder[(this.cursorIndex - 1)];
							this.formationOrder[(this.cursorIndex - 1)] = this.formationOrder[(this.selectedIndex - 1)];
							this.formationOrder[(this.selectedIndex - 1)] = i;
						}
						this.secondStepOpen = false;
						this.cursorIndex = this.selectedIndex;
						this.selectedIndex = 0;
					}
				} else {
					if (this.cursorIndex != 0) {
						this.secondStepOpen = true;
						this.selectedIndex = this.cursorIndex;
					}
				}
			}
			if (abs == 7) {
				if (this.secondStepOpen) {
					this.secondStepOpen = false;
					this.selectedIndex = 0;
				} else {
					this.background = loadImage("/bg2.png");
					System.gc();
					this.cursorIndex = 0;
					this.secondStepOpen = false;
					this.selectedIndex = 0;
					currentState = 18;
					this.heroIndex = 0;
				}
			}
			break;
		case 32: {
			// Skill menu state. Every key goes to the skill panel first, and the target logic
			// below reads the selection the panel left behind.
			this.commandMenu.handleKey(abs);
			Sprite2[] targets = enemyUnits;
			if (abs == 7) {
				// Key 7 cancels a chosen target and keeps the menu open. With no target it closes
				// the menu, decrements the action count and returns to the battle command state.
				if (this.targetIndex != -1) {
					clearSelection(this.targetingAllies);
					this.commandMenu.active = true;
					this.commandMenu.focus();
					this.targetsAll = false;
					this.targetingAllies = false;
					currentState = 32;
				} else {
					this.commandMenu = null;
					this.actionPanel.focus();
					allyActionCount -= 1;
					this.battleRunning = true;
					currentState = 19;
				}
				System.gc();
			} else if (isConfirmKey(abs) && this.commandMenu.getSelectedIndex() >= 0
					&& this.heroSkills[allyUnits[battleOrder[0]].kind][this.commandMenu
							.getSelectedIndex()] >= 0) {
				effectId = this.heroSkills[allyUnits[battleOrder[0]].kind][this.commandMenu
						.getSelectedIndex()];
				this.animation = null;
				this.effectAnimation = null;
				// Each effect id 0..31 loads its own animation file, and several ids share a file.
				// An unknown id leaves the animation null.
				switch (effectId) {
				case 0:
					try {
						this.animation = MapLoader.load("/dianzhan.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 1:
					try {
						this.animation = MapLoader.load("/xuanfeng.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 2:
					try {
						this.animation = MapLoader.load("/qunbu.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 3:
					try {
						this.animation = MapLoader.load("/huozhu.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 4:
					try {
						this.animation = MapLoader.load("/luanwu.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 5:
					try {
						this.animation = MapLoader.load("/zhan5.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 6:
					try {
						this.animation = MapLoader.load("/huozhu.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 7:
					try {
						this.animation = MapLoader.load("/bijipao.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 8:
					try {
						this.animation = MapLoader.load("/yun.anu", false,
								ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 9:
					try {
						this.animation = MapLoader.load("/handi.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 10:
					try {
						this.animation = MapLoader.load("/lieyan.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 11:
					try {
						this.animation = MapLoader.load("/shengguang.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 12:
					try {
						this.animation = MapLoader.load("/shitou.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 13:
					try {
						this.animation = MapLoader.load("/qunbu.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 14:
					try {
						this.animation = MapLoader.load(
								"/quntishandian.anu", false,
								ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 15:
					try {
						this.animation = MapLoader.load("/hongjian.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 16:
					try {
						this.animation = MapLoader.load("/bing.anu", false,
								ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 17:
					try {
						this.animation = MapLoader.load("/shitou.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 18:
					try {
						this.animation = MapLoader.load("/luanwu.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 19:
					try {
						this.animation = MapLoader.load("/handi.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 20:
					try {
						this.animation = MapLoader.load(
								"/quntishandian.anu", false,
								ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 21:
					try {
						this.animation = MapLoader.load("/bijipao.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 22:
					try {
						this.animation = MapLoader.load("/sheji.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 23:
					try {
						this.animation = MapLoader.load("/saoshe.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 24:
					try {
						this.animation = MapLoader.load("/qunbu.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 25:
					try {
						this.animation = MapLoader.load("/bijipao.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 26:
					try {
						this.animation = MapLoader.load("/bing.anu", false,
								ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 27:
					try {
						this.animation = MapLoader.load("/zhan2.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 28:
					try {
						this.animation = MapLoader.load("/dianzhan.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 29:
					try {
						this.animation = MapLoader.load("/xuanfeng.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 30:
					try {
						this.animation = MapLoader.load("/qunbu2.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				case 31:
					try {
						this.animation = MapLoader.load("/handi.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.effectAnimation = new Cursor(this.animation);
					break;
				default:
					break;
				}
				// Field 4 of the skill row is its mana cost. If the acting hero's current MP is
				// below it, a message is shown and the menu stays open.
				if (mpCurrent[allyUnits[battleOrder[0]].kind] < readSkillData(
						effectId, 4)) {
					showDialog("法力不足，无法使用此武术！", 1000);
					this.commandMenu.focus();
					currentState = 32;
				} else {
					inputLocked = true;
					if (this.targetIndex == -1) {
						// pick the first unit that is not on screen as the initial target
						boolean searching = true;
						int i = 0;
						while (searching) {
							// Field 1 at 1 or more makes the skill target allies, and the acting
							// hero's own marker is then hidden. Field 8 equal to 1 marks an area
							// skill whose markers light every unit in the array.
							if (readSkillData(effectId, 1) >= 1) {
								targets = allyUnits;
								this.targetingAllies = true;
								allyUnits[battleOrder[0]].showIcon = false;
							}
							if (!targets[i].defeated) {
								if (readSkillData(effectId, 8) == 1) {
									this.targetsAll = true;
								} else {
									this.targetsAll = false;
								}
								if (this.targetsAll) {
									for (int k = 0; k < targets.length; k++) {
										targets[k].showIcon = true;
									}
								} else {
									targets[i].showIcon = true;
								}
								this.targetIndex = i;
								searching = false;
								continue;
							}
							// The search steps through the array and wraps to 0 at the end, until
							// it finds a unit that is not defeated.
							i++;
							if (i > targets.length - 1) {
								i = 0;
							}
						}
						// The panel goes inactive while the target is picked, and the method
						// returns at once, so this press does not also move or confirm the target.
						this.commandMenu.active = false;
						this.commandMenu.focus();
						this.commandMode = 1;
						inputLocked = false;
						return;
					}
				}
			}
			if (this.targetingAllies) {
				targets = allyUnits;
			}
			// Single-target skills let the arrow keys move the marker. Area skills keep every
			// marker lit and never move it.
			if (!this.targetsAll) {
				moveSelection(targets, abs);
			}
			if ((this.targetIndex != -1) && isConfirmKey(abs)) {
				inputLocked = true;
				for (int i = 0; i < targets.length; i++) {
					targets[i].showIcon = false;
				}
				// Critical hits are rolled only for skills aimed at enemies, and never for effect
				// 15.
				if ((!this.targetingAllies) && (effectId != 15)) {
					this.critical = false;
					this.critical = rollChance(allyUnits[battleOrder[0]].kind);
				}
				this.battleRunning = true;
				currentState = 19;
				startPhase(58);
				computeHit(effectId, this.targetingAllies);
				// The mana cost is deducted after computeHit runs, and field 9 of the skill row
				// sets comboTimer.
				mpCurrent[allyUnits[battleOrder[0]].kind] -= readSkillData(effectId, 4);
				hitCount = readSkillData(effectId, 9);
				// While the actor's visible bonus is active, each skill use counts speed up to 3.
				// The use after that clears the bonus and takes frameCount back out of
				// attackStat.
				if (allyUnits[battleOrder[0]].visible) {
					if (allyUnits[battleOrder[0]].attackBuffTurns < 3) {
						allyUnits[battleOrder[0]].attackBuffTurns += 1;
					} else {
						allyUnits[battleOrder[0]].attackBuffTurns = 0;
						allyUnits[battleOrder[0]].visible = false;
						attackStat[allyUnits[battleOrder[0]].kind] -= allyUnits[battleOrder[0]].attackBuffAmount;
					}
				}
				// Effect 15 grants the bonus: frameCount becomes half of attackStat for the kind
				// and is added to it. With 120 that is +60, for 180, and the same 60 is removed
				// when the bonus lapses. Using it again while active only resets speed to 0.
				if (effectId == 15) {
					targetHero = this.targetIndex;
					if (!allyUnits[targetHero].visible) {
						allyUnits[targetHero].visible = true;
						allyUnits[targetHero].attackBuffAmount = (attackStat[allyUnits[targetHero].kind] * 50 / 100);
						attackStat[allyUnits[targetHero].kind] += allyUnits[targetHero].attackBuffAmount;
					} else {
						allyUnits[targetHero].attackBuffTurns = 0;
					}
				}
				this.commandMenu = null;
				actionPanel = null;
				System.gc();
				this.commandMode = -1;
				inputLocked = false;
			}
			break;
		}
		case 37:
			// Skill list. Changing the hero resets skillCursor, because each hero has a different
			// number of skills.
			if ((abs == 52) || (abs == 3)) {
				this.skillCursor = 0;
				if (this.heroIndex == 0) {
					this.heroIndex = (heroList.getCount() - 1);
				} else {
					this.heroIndex--;
				}
			}
			if ((abs == 54) || (abs == 4)) {
				this.skillCursor = 0;
				if (this.heroIndex == heroList.getCount() - 1) {
					this.heroIndex = 0;
				} else {
					this.heroIndex++;
				}
			}
			if ((abs == 50) || (abs == 1)) {
				// skillCursor wraps over 0..skillCounts[kind] inclusive, which is one position more
				// than the count.
				if (this.skillCursor == 0) {
					this.skillCursor = lastSkillIndex[((Sprite2) heroList
							.get(this.heroIndex)).kind];
				} else {
					this.skillCursor--;
				}
			}
			if ((abs == 56) || (abs == 2)) {
				if (this.skillCursor == lastSkillIndex[((Sprite2) heroList
						.get(this.heroIndex)).kind]) {
					this.skillCursor = 0;
				} else {
					this.skillCursor++;
				}
			}
			if (abs == 7) {
				this.heroIndex = 0;
				currentState = 18;
				this.background = loadImage("/bg2.png");
				System.gc();
			}
			break;
		case 38:
			// Dialog menu and shop panel both ignore keys during their first three frames. Key 7
			// closes the shop panel and returns to the map.
			if (this.dialogMenu.frameCount <= 3) {
				break;
			}
			this.dialogMenu.handleKey(abs);
			break;
		case 39:
			if (this.shopPanel.frameCount <= 3) {
				break;
			}
			this.shopPanel.handleKey(abs);
			if (abs == 7) {
				this.cardArrow = null;
				this.shopPanel = null;
				currentState = 11;
			}
			break;
		case 41:
			switch (abs) {
			case 1:
			case 50:
				// Shop screen. Without a quantity step, up and down wrap cursorIndex over the buy
				// table (shopStock[shopMode]) or, once secondStepOpen is set, over the sell list.
				if (!this.confirmOpen) {
					this.cursorIndex -= 1;
					if (this.cursorIndex < 0) {
						if (!this.secondStepOpen) {
							this.cursorIndex = (shopStock[shopMode].length - 1);
						} else {
							this.cursorIndex = (this.equipList.length - 1);
							if (this.cursorIndex < 0) {
								this.cursorIndex = 0;
							}
						}
					}
					break;
				}
				// Up lowers the quantity by 10. On a buy, dropping below 0 wraps to the room left
				// in the stack, 99 minus the held count, or to 99 when the first free slot comes
				// before any matching stack. For example, holding 95 gives 4.
				quantity -= 10;
				if (quantity < 0) {
					if (!this.secondStepOpen) {
						for (int i = 0; i < 20; i++) {
							if ((shopStock[shopMode][this.cursorIndex] == itemSlots[i][0])
									&& (itemSlots[i][1] > 0)) {
								quantity = (99 - itemSlots[i][1]);
								break;
							}
							if (itemSlots[i][0] == -1) {
								quantity = 99;
								break;
							}
						}
					} else {
						// When selling, the quantity wraps to the full held count of the chosen
						// slot.
						quantity = itemSlots[this.equipList[this.cursorIndex]][1];
					}
				}
				price = unitPrice * quantity;
				break;
			case 2:
			case 56:
				if (!this.confirmOpen) {
					this.cursorIndex += 1;
					if (!this.secondStepOpen) {
						if (this.cursorIndex > shopStock[shopMode].length - 1) {
							this.cursorIndex = 0;
						}
						break;
					}
					if (this.cursorIndex > this.equipList.length - 1) {
						this.cursorIndex = 0;
					}
					break;
				}
				// Down raises the quantity by 10. Going past the limit wraps to 0 on a buy and to
				// 1 on a sell. Holding 95, a step from 0 to 10 exceeds the room of 4 and gives 0.
				quantity += 10;
				if (!this.secondStepOpen) {
					for (int i = 0; i < 20; i++) {
						if ((shopStock[shopMode][this.cursorIndex] == itemSlots[i][0])
								&& (itemSlots[i][1] > 0)) {
							if (quantity > 99 - itemSlots[i][1]) {
								quantity = 0;
							}
							break;
						}
						if (itemSlots[i][0] == -1) {
							if (quantity > 99) {
								quantity = 0;
							}
							break;
						}
					}
				} else if (quantity > itemSlots[this.equipList[this.cursorIndex]][1]) {
					quantity = 1;
				}
				price = unitPrice * quantity;
				break;
			case 3:
			case 52: {
				// Left and right step the quantity by 1, using the same limits and wrapping as up
				// and down.
				if (this.confirmOpen) {
					quantity -= 1;
					if (quantity < 0) {
						if (!this.secondStepOpen) {
							for (int i = 0; i < 20; i++) {
								if ((shopStock[shopMode][this.cursorIndex] == itemSlots[i][0])
										&& (itemSlots[i][1] > 0)) {
									quantity = (99 - itemSlots[i][1]);
									break;
								}
								if (itemSlots[i][0] == -1) {
									quantity = 99;
									break;
								}
							}
						} else {
							quantity = itemSlots[this.equipList[this.cursorIndex]][1];
						}
					}
					price = unitPrice * quantity;
					break;
				}
				// Outside a quantity step, left and right switch between the buy table and the
				// sell list, with the cursor reset to 0.
				if (this.secondStepOpen) {
					this.secondStepOpen = false;
					this.cursorIndex = 0;
					break;
				}
				this.secondStepOpen = true;
				this.cursorIndex = 0;
				// shop 4 deals only in items 59..96, the others in everything else
				int count = 0;
				for (int i = 0; i < 20; i++) {
					if (itemSlots[i][0] >= 0) {
						if (shopMode == 4) {
							if ((itemSlots[i][0] >= 59) && (itemSlots[i][0] <= 96)) {
								count++;
							}
						} else if ((itemSlots[i][0] < 59) || (itemSlots[i][0] > 96)) {
							count++;
						}
					}
				}
				this.equipList = new int[count];
				int k = 0;
				for (int i = 0; i < 20; i++) {
					if (itemSlots[i][0] >= 0) {
						if (shopMode == 4) {
							if ((itemSlots[i][0] >= 59) && (itemSlots[i][0] <= 96)) {
								this.equipList[(k++)] = i;
							}
						} else if ((itemSlots[i][0] < 59) || (itemSlots[i][0] > 96)) {
							this.equipList[(k++)] = i;
						}
					}
				}
				break;
			}
			case 4:
			case 54: {
				if (this.confirmOpen) {
					quantity += 1;
					if (!this.secondStepOpen) {
						for (int i = 0; i < 20; i++) {
							if ((shopStock[shopMode][this.cursorIndex] == itemSlots[i][0])
									&& (itemSlots[i][1] > 0)) {
								if (quantity > 99 - itemSlots[i][1]) {
									quantity = 0;
								}
								break;
							}
							if (itemSlots[i][0] == -1) {
								if (quantity > 99) {
									quantity = 0;
								}
								break;
							}
						}
					} else if (quantity > itemSlots[this.equipList[this.cursorIndex]][1]) {
						quantity = 1;
					}
					price = unitPrice * quantity;
					break;
				}
				if (this.secondStepOpen) {
					this.secondStepOpen = false;
					this.cursorIndex = 0;
					break;
				}
				this.secondStepOpen = true;
				this.cursorIndex = 0;
				int count = 0;
				for (int i = 0; i < 20; i++) {
					if (itemSlots[i][0] >= 0) {
						if (shopMode == 4) {
							if ((itemSlots[i][0] >= 59) && (itemSlots[i][0] <= 96)) {
								count++;
							}
						} else if ((itemSlots[i][0] < 59) || (itemSlots[i][0] > 96)) {
							count++;
						}
					}
				}
				this.equipList = new int[count];
				int k = 0;
				for (int i = 0; i < 20; i++) {
					if (itemSlots[i][0] >= 0) {
						if (shopMode == 4) {
							if ((itemSlots[i][0] >= 59) && (itemSlots[i][0] <= 96)) {
								this.equipList[(k++)] = i;
							}
						} else if ((itemSlots[i][0] < 59) || (itemSlots[i][0] > 96)) {
							this.equipList[(k++)] = i;
						}
					}
				}
				break;
			}
			case 5:
			case 6:
			case 53:
				if (this.confirmOpen) {
					if (!this.secondStepOpen) {
						// buying
						if (price <= (shopMode == 4 ? badges : gold)) {
							// Quantity 0 buys nothing. A true result from addItem (with showGet) is a
							// full inventory, and nothing is charged in that case either.
							if (quantity == 0) {
								setMessage("未购买任何物品", 6);
							} else if (addItem(shopStock[shopMode][this.cursorIndex],
									quantity, true)) {
								setMessage("物品栏已满", 6);
							} else {
								setMessage(
										"已购买："
												+ itemNames[shopStock[shopMode][this.cursorIndex]]
												+ formatNumber(quantity)
												+ "个", 6);
								if (shopMode == 4) {
									badges -= price;
								} else {
									gold -= price;
								}
							}
							confirmOpen = false;
							quantity = 0;
							unitPrice = 0;
							price = 0;
						} else {
							setMessage(shopMode == 4 ? "徽章不够，您可以在秘籍商城获得更多徽章"
									: "金钱不够，您可以在秘籍商城获得更多金钱", 6);
							confirmOpen = false;
							quantity = 0;
							unitPrice = 0;
							price = 0;
						}
					} else {
						// selling
						if (shopMode == 4) {
							badges += price;
							if (badges > 99999) {
								badges = 99999;
							}
						} else {
							gold += price;
							if (gold > 99999) {
								gold = 99999;
							}
						}
						if (removeItem(
								itemSlots[this.equipList[this.cursorIndex]][0],
								quantity)) {
							// After a removal that empties a slot, the list drops that entry and the
							// slots after it, shifted up by removeItem, move down by one; the cursor is
							// pulled back so it does not point past the new end.
							int[] shortened = new int[this.equipList.length - 1];
							int j = 0;
							for (int m = 0; m < this.equipList.length; m++) {
								if (m != this.cursorIndex) {
									shortened[(j++)] = this.equipList[m] - (m > this.cursorIndex ? 1 : 0);
								}
							}
							this.equipList = null;
							this.equipList = shortened;
							if (this.cursorIndex == this.equipList.length) {
								this.cursorIndex -= 1;
								if (this.cursorIndex < 0) {
									this.cursorIndex = 0;
								}
							}
							System.gc();
						}
						setMessage(
								"得到金钱：" + formatNumber(price), 6);
						confirmOpen = false;
						quantity = 0;
						unitPrice = 0;
						price = 0;
					}
				} else {
					// Opening the quantity step: buying starts at 0 units at the item's field 3
					// price, while selling starts at 1 unit at half that price. For example, a
					// price of 30 sells for 15.
					if (!this.secondStepOpen) {
						unitPrice = readItemData(
								shopStock[shopMode][this.cursorIndex], 3);
						price = 0;
						confirmOpen = true;
						quantity = 0;
					} else {
						if (this.equipList.length > 0) {
							unitPrice = readItemData(itemSlots[this.equipList[this.cursorIndex]][0], 3) / 2;
							price = unitPrice;
							confirmOpen = true;
							quantity = 1;
						}
					}
				}
				break;
			case 7:
				// Key 7 cancels the quantity step if one is open. Otherwise it leaves the shop for
				// the map and clears every shop field.
				if (this.confirmOpen) {
					this.confirmOpen = false;
					price = 0;
					quantity = 0;
				} else {
					currentState = 11;
					this.background = null;
					this.confirmOpen = false;
					this.secondStepOpen = false;
					price = 0;
					this.selectedIndex = 0;
					this.cursorIndex = 0;
					quantity = 0;
					this.equipList = null;
					System.gc();
				}
				break;
			default:
				break;
			}
			break;
		case 42:
			switch (abs) {
			case 1:
			case 50:
				// Four-entry fight choice that needs two fires. The second fire builds a single
				// enemy of type 38 + (3 − selectedIndex), so entry 0 gives 41 and entry 3 gives
				// 38, then starts the fight.
				if (this.confirmOpen) {
					break;
				}
				this.selectedIndex -= 1;
				if (this.selectedIndex >= 0) {
					break;
				}
				this.selectedIndex = 3;
				break;
			case 2:
			case 56:
				if (this.confirmOpen) {
					break;
				}
				this.selectedIndex += 1;
				if (this.selectedIndex <= 3) {
					break;
				}
				this.selectedIndex = 0;
				break;
			case 5:
			case 6:
			case 53:
				if (this.confirmOpen) {
					try {
						int count = 1;
						this.enemyTypes = new int[count];
						for (int j = 0; j < count; j++) {
							this.enemyTypes[j] = (38 + (3 - this.selectedIndex));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					this.background = null;
					System.gc();
					this.challengeFight = 1;
					this.contactActorId = -1; initFight(null, true);
				} else {
					confirmOpen = true;
				}
				break;
			case 7:
				if (this.confirmOpen) {
					this.confirmOpen = false;
					this.selectedIndex = 0;
					this.secondStepOpen = false;
				} else {
					currentState = 11;
					this.background = null;
					this.secondStepOpen = false;
					this.confirmOpen = false;
					this.selectedIndex = 0;
					System.gc();
				}
				break;
			default:
				break;
			}
			break;
		case 43:
			switch (abs) {
			case 1:
			case 50:
				if (this.confirmOpen) {
					break;
				}
				// Chapter choice over entries 0..level/2. A second fire stores requestedArchivePath as the
				// current map and runs script "/load" + (selectedIndex + 2) + ".s", so entry 0
				// loads "/load2.s".
				this.selectedIndex -= 1;
				if (this.selectedIndex >= 0) {
					break;
				}
				this.selectedIndex = (level / 2);
				break;
			case 2:
			case 56:
				if (this.confirmOpen) {
					break;
				}
				this.selectedIndex += 1;
				if (this.selectedIndex <= level / 2) {
					break;
				}
				this.selectedIndex = 0;
				break;
			case 5:
			case 6:
			case 53:
				if (this.confirmOpen) {
					this.background = null;
					currentState = 11;
					this.secondStepOpen = false;
					this.confirmOpen = false;
					this.mapArchivePath = this.requestedArchivePath;
					setGameMode(5, 39);
					loadScript(Game.levelArchive, "/load" + (this.selectedIndex + 2)
							+ ".s");
					this.selectedIndex = 0;
					System.gc();
				} else {
					confirmOpen = true;
				}
				break;
			case 7:
				if (this.confirmOpen) {
					this.confirmOpen = false;
					this.selectedIndex = 0;
					this.secondStepOpen = false;
				} else {
					currentState = 11;
					this.secondStepOpen = false;
					this.confirmOpen = false;
					this.selectedIndex = 0;
					this.background = null;
					System.gc();
				}
				break;
			default:
				break;
			}
			break;
		case 44:
			// Prompt state. Key 6 opens state 45 at page 0, and key 7 acts on menuIndex2: 0
			// restarts, 1 opens state 50, 2 starts level "/1_1.pak" with script "/1.s", and 3..11
			// return to prevState.
			switch (abs) {
			case 6:
				currentState = 45;
				this.pageIndex2 = 0;
				break;
			case 7:
				switch (this.menuIndex2) {
				case 0:
					isInGame = true;
					resetFight();
					this.menuIndex2 = 0;
					switchScene(0);
					break;
				case 1:
					currentState = 50;
					this.menuIndex2 = 0;
					break;
				case 2:
					loadLevel("/1_1.pak");
					setGameMode(5, 41);
					loadScript(Game.levelArchive, "/1.s");
					currentState = 11;
					this.menuIndex2 = 0;
					break;
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
					currentState = this.prevState;
					this.menuIndex2 = 0;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		case 46:
			switch (abs) {
			case 6:
				switch (this.menuIndex2) {
				case 0:
					// Results of confirmed prompts, each taken only when confirmFlag is 1. Index 0
					// starts a battle directly with every ally able to act.
					if (this.confirmFlag == 1) {
						reviveHeroes(1);
						currentState = 19;
						badges += 100;
						isInGame = true;
						this.battleRunning = true;
						this.targetsAll = false;
						this.enemyDamage = 0;
						this.allyTarget = 0;
						// aliveAllies holds the ally count at index 0, followed by the ally
						// indices. With 3 allies it is [3, 0, 1, 2], and battleOrder starts as 0,
						// 1, 2.
						this.aliveAllies = new int[allyUnits.length + 1];
						this.battleOrderTail = (allyUnits.length - 1);
						for (int j = 0; j < this.aliveAllies.length; j++) {
							if (j == 0) {
								this.aliveAllies[j] = allyUnits.length;
							} else {
								this.aliveAllies[j] = (j - 1);
							}
							if (j < allyUnits.length) {
								this.canAct[allyUnits[j].kind] = true;
								this.battleOrder[j] = j;
							}
						}
						changeState(55);
						break;
					}
					currentState = 44;
					break;
				case 1:
					if (this.confirmFlag == 1) {
						// Counters in saveData are bumped and saved before they are tested. For
						// example, saveData[0] must pass 1 before the game restarts with saved
						// progress.
						this.saveData[0] += 1;
						saveRecords();
						if (this.saveData[0] > 1) {
							this.selectedIndex = 0;
							currentState = this.prevState;
							startGame(true, false);
							this.menuIndex2 = 0;
						} else {
							currentState = 44;
						}
					} else {
						currentState = 44;
					}
					break;
				case 2:
					if (this.confirmFlag == 1) {
						this.saveData[1] += 1;
						saveRecords();
						if (this.saveData[1] > 0) {
							currentState = this.prevState;
							this.menuIndex2 = 0;
							setGameMode(3, 64);
						} else {
							currentState = 44;
						}
					} else {
						currentState = 44;
					}
					break;
				case 3:
					if (this.confirmFlag == 1) {
						// Once saveData[6] passes 4, every unlock byte is written in one step and
						// saved. Coming from state 50, the game then starts straight away.
						this.saveData[6] += 1;
						saveRecords();
						if (this.saveData[6] > 4) {
							this.saveData[0] = 2;
							this.saveData[1] = 1;
							this.saveData[2] = 1;
							this.saveData[3] = 1;
							this.saveData[4] = 1;
							this.saveData[5] = 3;
							saveRecords();
							currentState = this.prevState;
							if (this.prevState == 50) {
								currentState = 11;
								startGame(true, false);
							}
						} else {
							currentState = 44;
						}
					} else {
						currentState = 44;
					}
					break;
				case 4:
					if (this.confirmFlag == 1) {
						addCurrency(5000, false, 0);
						currentState = this.prevState;
						this.menuIndex2 = 0;
					} else {
						currentState = 44;
					}
					break;
				case 5:
					if (this.confirmFlag == 1) {
						this.saveData[3] = 1;
						currentState = this.prevState;
						this.menuIndex2 = 0;
						saveRecords();
					} else {
						currentState = 44;
					}
					break;
				case 6:
					if (this.confirmFlag == 1) {
						this.saveData[4] = 1;
						currentState = this.prevState;
						this.menuIndex2 = 0;
						saveRecords();
					} else {
						currentState = 44;
					}
					break;
				case 7:
					if (this.confirmFlag == 1) {
						// level every hero up and teach each skill it qualifies for but lacks
						for (int i = 0; i < heroList.getCount(); i++) {
							levelUp(i);
							for (int j = 0; j < 32; j++) {
								if ((i == readSkillData(j, 3))
										&& (heroLevels[i] >= readSkillData(j, 2))) {
									for (int k = 0; k < 7 && this.heroSkills[i][k] != j; k++) {
										if (k == 6) {
											learnSkill((byte) i, (byte) j,
													false);
										}
									}
								}
							}
						}
						currentState = this.prevState;
						this.menuIndex2 = 0;
					} else {
						currentState = 44;
					}
					break;
				case 8:
					if (this.confirmFlag == 1) {
						badges += 100;
						addItem(108, 15, false);
						addItem(109, 15, false);
						currentState = this.prevState;
						this.menuIndex2 = 0;
					} else {
						currentState = 44;
					}
					break;
				case 9:
					if (this.confirmFlag == 1) {
						badges += 500;
						currentState = this.prevState;
						this.menuIndex2 = 0;
					} else {
						currentState = 44;
					}
					break;
				case 10:
					if (this.confirmFlag == 1) {
						// Index 10 needs saveData[5] above 2 or saveData[6] above 4. It then
						// grants 200 of currency 1, 5000 of currency 0, two item stacks and the
						// level-up bundle. Below the full unlock, saveData[5] is reset to 0.
						this.saveData[5] += 1;
						saveRecords();
						if ((this.saveData[5] <= 2) && (this.saveData[6] <= 4)) {
							currentState = 44;
							break;
						}
						if (this.saveData[6] < 5) {
							this.saveData[5] = 0;
						}
						addCurrency(200, false, 1);
						addCurrency(5000, false, 0);
						addItem(108, 15, false);
						addItem(109, 15, false);
						for (int i = 0; i < heroList.getCount(); i++) {
							levelUp(i);
							for (int j = 0; j < 32; j++) {
								if ((i == readSkillData(j, 3))
										&& (heroLevels[i] >= readSkillData(j, 2))) {
									for (int k = 0; k < 7 && this.heroSkills[i][k] != j; k++) {
										if (k == 6) {
											learnSkill((byte) i, (byte) j,
													false);
										}
									}
								}
							}
						}
						currentState = this.prevState;
						this.menuIndex2 = 0;
						saveRecords();
					} else {
						currentState = 44;
					}
					break;
				case 11:
					if (this.confirmFlag == 1) {
						this.saveData[2] = 1;
						currentState = this.prevState;
						this.menuIndex2 = 0;
						saveRecords();
					} else {
						currentState = 44;
					}
					break;
				default:
					break;
				}
				// Every result path clears the confirmation so the next prompt starts fresh.
				this.confirmFlag = 0;
				this.resultPending = false;
				break;
			default:
				break;
			}
			break;
		case 47:
			// Story text screen. screenTick / 2 is the number of characters revealed. A key press
			// after the text plus 20 extra ticks ends the scene, and a press before the full text
			// snaps the counter to exactly twice the length, showing it whole.
			if (this.screenTick / 2 > "戚继光：所有将士听令，为了祖国，冲锋！这天，在抗击倭寇的战场上，来自各个朝代的英雄同时参战，为了保卫他们的祖国。。。。。。。"
					.length() + 20) {
				switchScene(0);
				break;
			}
			if (this.screenTick / 2 < "戚继光：所有将士听令，为了祖国，冲锋！这天，在抗击倭寇的战场上，来自各个朝代的英雄同时参战，为了保卫他们的祖国。。。。。。。"
					.length()) {
				this.screenTick = "戚继光：所有将士听令，为了祖国，冲锋！这天，在抗击倭寇的战场上，来自各个朝代的英雄同时参战，为了保卫他们的祖国。。。。。。。"
						.length() * 2;
			}
			break;
		case 48:
			switch (abs) {
			case 1:
			case 50:
				this.selectedIndex -= 1;
				if (this.selectedIndex >= 0)
					break;
				this.selectedIndex = (this.menuItems.length - 1);
				break;
			case 2:
			case 56:
				this.selectedIndex += 1;
				if (this.selectedIndex <= this.menuItems.length - 1)
					break;
				this.selectedIndex = 0;
				break;
			case 5:
			case 6:
			case 53:
				// Entries already unlocked (8, 2, 3, and 0 after the full unlock) do nothing on
				// fire. Entry 9 opens the gamble screen and loads its DU images.
				if (((this.selectedIndex == 8) && (this.saveData[2] > 0))
						|| ((this.selectedIndex == 2) && (this.saveData[3] > 0))
						|| ((this.selectedIndex == 3) && (this.saveData[4] > 0))
						|| ((this.selectedIndex == 0) && (this.saveData[6] > 4))) {
				} else if (this.selectedIndex == 9) {
					currentState = 51;
					for (int j = 0; j < this.dialogImages.length; j++) {
						this.dialogImages[j] = loadImage("/DU" + j + ".png");
					}
				} else {
					// Other entries map to prompt index selectedIndex + 3. After the full unlock
					// they go straight to the result state with confirmFlag 1, and otherwise they
					// go to the prompt first.
					if (this.saveData[6] > 4) {
						this.prevState = currentState;
						currentState = 46;
						this.confirmFlag = 1;
						this.resultPending = true;
						this.menuIndex2 = this.selectedIndex + 3;
					} else {
						this.prevState = currentState;
						currentState = 44;
						this.menuIndex2 = (this.selectedIndex + 3);
					}
				}
				break;
			case 7:
				this.selectedIndex = 0;
				currentState = 11;
				break;
			default:
				break;
			}
			break;
		case 49:
			switch (abs) {
			// Key 6 turns sound on and key 7 turns it off. Both write musicFlags to record 1 and
			// saveData to record 2, then go to state 100. Any store error is swallowed.
			case 6:
				musicFlags[0] = 1;
				try {
					RecordStore store = RecordStore.openRecordStore(
							"ZHQY2", true);
					// On an empty store both flag bytes are set to 1 and the two records are added
					// in order, so that setRecord can later find them at ids 1 and 2.
					if (store.getNumRecords() > 0) {
						store.setRecord(1, musicFlags, 0,
								musicFlags.length);
						store.setRecord(2, this.saveData, 0,
								this.saveData.length);
					} else {
						musicFlags[0] = (musicFlags[1] = 1);
						store.addRecord(musicFlags, 0,
								musicFlags.length);
						store.addRecord(this.saveData, 0,
								this.saveData.length);
					}
					store.closeRecordStore();
				} catch (Exception e) {
				}
				currentState = 100;
				this.screenTick = 0;
				break;
			case 7:
				musicFlags[0] = 0;
				try {
					RecordStore store = RecordStore.openRecordStore(
							"ZHQY2", true);
					if (store.getNumRecords() > 0) {
						store.setRecord(1, musicFlags, 0,
								musicFlags.length);
						store.setRecord(2, this.saveData, 0,
								this.saveData.length);
					} else {
						musicFlags[1] = 1;
						store.addRecord(musicFlags, 0,
								musicFlags.length);
						store.addRecord(this.saveData, 0,
								this.saveData.length);
					}
					store.closeRecordStore();
				} catch (Exception e) {
				}
				currentState = 100;
				this.screenTick = 0;
				break;
			default:
				break;
			}
			break;
		case 50:
			switch (abs) {
			case 1:
			case 50:
				this.selectedIndex -= 1;
				if (this.selectedIndex >= 0)
					break;
				this.selectedIndex = 1;
				break;
			case 2:
			case 56:
				this.selectedIndex += 1;
				if (this.selectedIndex <= 1)
					break;
				this.selectedIndex = 0;
				break;
			case 5:
			case 6:
			case 53:
				// Two-option prompt. Entry 0 opens prompt 1, and entry 1 opens prompt 3 with 50 as
				// the return state. Key 7 goes back to the main menu.
				if (this.selectedIndex == 0) {
					currentState = 44;
					this.menuIndex2 = 1;
				} else {
					currentState = 44;
					this.menuIndex2 = 3;
					this.prevState = 50;
				}
				break;
			case 7:
				currentState = 101;
				this.selectedIndex = 0;
				break;
			default:
				break;
			}
			break;
		case 51:
			switch (abs) {
			case 5:
			case 6:
			case 53:
				// During a paid gamble, the first fire rolls gambleRoll in 10..99, because
				// |nextInt % 90| is 0..89. A later fire closes the result only after gambleRoll
				// has counted down to 0 or below.
				if (this.secondStepOpen) {
					if (this.confirmOpen) {
						if (this.gambleRoll <= 0) {
							this.gambleRoll = 0;
							this.resultText = null;
							this.selectedIndex = 0;
							this.spinTicks = 0;
							this.confirmOpen = false;
							this.secondStepOpen = false;
						}
					} else {
						this.confirmOpen = true;
						this.gambleRoll = (Math.abs(random.nextInt() % 90) + 10);
					}
					break;
				}
				// Without a gamble, a fire pays 500 gold and starts one. If gold is short, the
				// first fire opens an offer and the second sends it to prompt 4, the 5000-gold
				// result.
				if (this.confirmOpen) {
					if (this.saveData[6] > 4) {
						currentState = 46;
						this.confirmFlag = 1;
						this.resultPending = true;
						this.confirmOpen = false;
						this.menuIndex2 = 4;
						this.prevState = 51;
					} else {
						currentState = 44;
						this.confirmOpen = false;
						this.menuIndex2 = 4;
						this.prevState = 51;
					}
				} else if (this.gold >= 500) {
					this.secondStepOpen = true;
					this.gold -= 500;
					this.confirmOpen = false;
					this.gambleRoll = 101;
					this.selectedIndex = 0;
					this.spinTicks = 0;
					randomizeKinds();
				} else {
					confirmOpen = true;
				}
				break;
			case 7:
				// Leaving the gamble frees its images, saves the game, and returns to the code
				// menu, but only when no gamble is in progress.
				if (!this.secondStepOpen) {
					for (int i = 0; i < this.dialogImages.length; i++) {
						this.dialogImages[i] = null;
					}
					currentState = 48;
					this.secondStepOpen = false;
					this.confirmOpen = false;
					this.gambleRoll = 0;
					saveGame();
					showDialog("游戏已保存", 1000);
				}
				break;
			default:
				break;
			}
			break;
		case 52:
			switch (abs) {
			case 5:
			case 6:
			case 53:
				// Any fire key moves on to the exit screen, 53, with 103 as the recorded origin.
				this.prevState = 103;
				currentState = 53;
				this.moreImage = loadImage("/more.png");
				break;
			default:
				break;
			}
			break;
		case 53:
			switch (abs) {
			case 6:
				// Key 6 tries to open a link through GameMidlet and quits whatever the result. Key
				// 7 returns to the main menu only when the exit screen was opened from it, and
				// quits otherwise. Each quit stops and releases the sound player first.
				if (GameMidlet.openUrl("http://portal.example/g/s?sid=YOUR_SID&cid=0&aid=g_downApp&downType=bySeries&resId=YOUR_RES_ID&chargeMethod=S&feeType=F&brand=Nokia&series=N73&typeId=6&icid=YOUR_ICID")) {
					if (this.soundPlayer.player != null) {
						this.soundPlayer.stopPlayback(0);
						this.soundPlayer.release();
						this.soundPlayer = null;
						System.gc();
					}
					GameMidlet.quit();
				} else {
					if (this.soundPlayer.player != null) {
						this.soundPlayer.stopPlayback(0);
						this.soundPlayer.release();
						this.soundPlayer = null;
						System.gc();
					}
					GameMidlet.quit();
				}
				break;
			case 7:
				if (this.prevState == 101) {
					currentState = this.prevState;
					this.moreImage = null;
					System.gc();
				} else {
					if (this.soundPlayer.player != null) {
						this.soundPlayer.stopPlayback(0);
						this.soundPlayer.release();
						this.soundPlayer = null;
						System.gc();
					}
					GameMidlet.quit();
				}
				break;
			default:
				break;
			}
			break;
		case 55:
			// Story dialog shows two lines per step. Running past the end of chatLines frees the
			// portrait images and hands control back to the map.
			if (isConfirmKey(abs) || (abs == 2) || (abs == 56)) {
				this.chatTopLine += 2;
				if (this.chatTopLine >= chatLines.length) {
					this.prevState = 55;
					setGameMode(3, 18);
					currentState = 11;
					this.headImage = null;
					this.expressionImages = null;
					talkFrameImages = null;
				}
			}
			break;
		case 75:
			if (this.soundMenu.frameCount <= 3) {
				break;
			}
			// Colour panel. Left and right set a channel step of −8 or +8 through colorKeyHeld
			// and colorStep. Key 7 returns to the status menu.
			this.soundMenu.handleKey(abs);
			if (abs == 3) {
				this.colorKeyHeld = true;
				this.colorStep = -8;
			}
			if (abs == 4) {
				this.colorKeyHeld = true;
				this.colorStep = 8;
			}
			if (abs == 7) {
				this.heroIndex = 0;
				this.openFrames = 0;
				this.background = loadImage("/bg2.png");
				System.gc();
				if (this.actionPanel != null) {
					this.actionPanel.focus();
				}
				currentState = 18;
			}
			break;
		case 88:
			if (this.dialogPanel.frameCount <= 5) {
				break;
			}
			this.dialogPanel.handleKey(abs);
			break;
		case 89:
			// Any key leaves this message. lineOffset 1 opens prompt 0, offsets 4 and 5 keep it
			// open, and other offsets return to prevState.
			switch (this.lineOffset) {
			case 1:
				if (this.saveData[6] > 4) {
					currentState = 46;
					this.menuIndex2 = 0;
					this.confirmFlag = 1;
				} else {
					currentState = 44;
					this.menuIndex2 = 0;
				}
				break;
			case 4:
			case 5:
				break;
			default:
				currentState = this.prevState;
				break;
			}
			break;
		case 101:
			// Main menu of five entries. Keys are taken only while screenTick is 0, that is, while
			// no slide animation is running. Left and right start a slide and wrap menuCursor over
			// 0..4.
			if (this.screenTick == 0) {
				switch (abs) {
				case 3:
				case 52:
					this.screenTick = 1;
					this.moveLeft = true;
					this.menuCursor -= 1;
					if (this.menuCursor < 0) {
						this.menuCursor = 4;
					}
					break;
				case 4:
				case 54:
					this.screenTick = 1;
					this.moveLeft = false;
					this.menuCursor += 1;
					if (this.menuCursor > 4) {
						this.menuCursor = 0;
					}
					break;
				case 5:
				case 6:
				case 53:
					switch (this.menuCursor) {
					case 0:
						this.angerLevel = 100;
						startGame(false, false);
						break;
					// Continue needs saveData[0] of at least 2, otherwise prompt 1 opens. Loading
					// needs saveExists, otherwise a message says there is no save.
					case 1:
						if (this.saveData[0] >= 2) {
							startGame(true, false);
						} else {
							currentState = 50;
							this.prevState = 101;
							this.menuIndex2 = 1;
						}
						break;
					case 2:
						if (!this.saveExists) {
							setMessage("没有存档", 6);
						} else {
							startGame(true, true);
						}
						break;
					case 3:
						currentState = 102;
						break;
					case 4:
						this.prevState = 103;
						if (this.soundPlayer.player != null) {
							this.soundPlayer.stopPlayback(0);
							this.soundPlayer.release();
							this.soundPlayer = null;
							System.gc();
						}
						GameMidlet.quit();
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
			break;
		case 102:
			switch (abs) {
			// Help pages 0..3 wrap with left and right. Key 7 returns to the main menu.
			case 3:
			case 52:
				this.pageIndex -= 1;
				if (this.pageIndex >= 0) {
					break;
				}
				this.pageIndex = 3;
				break;
			case 4:
			case 54:
				this.pageIndex += 1;
				if (this.pageIndex <= 3) {
					break;
				}
				this.pageIndex = 0;
				break;
			case 7:
				currentState = 101;
				this.pageIndex = 0;
				break;
			default:
				break;
			}
			break;
		case 103:
			// Splash screen. A key before tick 35 jumps the counter to 30, and a key at 35 or
			// later opens the main menu.
			if (this.screenTick >= 35) {
				currentState = 101;
				this.screenTick = 0;
			} else {
				this.screenTick = 30;
			}
			break;
		default:
			break;
		}
	}
/*
 * Runs a turn-based party battle and the menus around it, on top of GameCanvas. onEvent receives
 * choices from the SelectionGrid menus, matches the menu by reference, changes currentState and
 * focuses the next grid. startPhase moves the fight through numbered phases: it stores the phase,
 * repaints at once, then rolls critical, evade and group hits and gets damage through computeHit
 * and computeDamage, loading random animations on the way. Party data lives in static arrays
 * indexed by party slot (hpCurrent, mpCurrent, names) or by unit kind (equipTable, attackStat),
 * and battleOrder[0] and activeOrder[0] name the ally and the enemy that are acting.
 */

    /**
     * Passed with formationY to formationMenu.setPositions, giving one position for each of the five
     * formation cells.
     */
    static int[] formationX = {100, 81, 62, 102, 86};
    static int[] formationY = {14,34,61,50,80};

    static byte[] art2;

    /**
     * Indexed by party slot in the addHealth and addMagic messages, so the index must be below 6.
     */
    static final String[] names =
        {"周大星", "诸葛亮", "赵云", "项羽", "岳飞", "戚继光"};

    static final String[] bgs =
        {"长坂救主", "楚汉之争", "精忠报国","英勇护国"};

    static Image font;
    static String[] messageLines = new String[Game.TEXT_LINES];
    byte returnState;
    static int actionState;
    boolean attacking;
    int allyDefense;
    int[] allyDefenses;
    int enemyAttack;
    int enemyDefense;
    static boolean switchingState;
    static boolean firePressed;
    /** Set for a fight that may not be fled. */
    boolean escapeLocked;

    public static Random rng = new Random();


    public String helpText;
    public boolean shown;

    /**
     * Any key release clears all four directions and fire, not just the released key; in state 75
     * it also clears colorKeyHeld.
     */
    public void keyReleased(int keyCode) {
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        firePressed = false;
        if (currentState == 75) {
            colorKeyHeld = false;
        }
    }

    public void clearParticles() {
        particleEffects.reset();
    }

    /**
     * Index is a position in heroList; the cast assumes every entry is a Sprite2.
     */
    public Sprite2 getUnit(int index) {
        return (Sprite2) heroList.get(index);
    }

    // Shows the equipment icons of the given unit in the formation menu.
    private void showEquipIcons(int unit) {
        // The unit's kind, not its list position, picks the row in equipTable.
        byte kind = getUnit(unit).kind;
        for(int j = 0; j < 4; j++) {
            // Ids below zero or at least armyCount give a null icon, so the slot is drawn empty
            // instead of indexing past iconSets[2].
            if(equipTable[kind][j]<0||equipTable[kind][j]>=armyCount)
                formationMenu.icons[j] = null;
            else{
                // iconSets[2] must already be loaded; battleMenu choice 0 loads it before it calls
                // showEquipIcons.
                formationMenu.icons[j] = iconSets[2][equipTable[kind][j]];
            }
        }
    }

    /**
     * Builds a grid of 25-pixel cells with no frame from the images of getMenuImages.
     */
    public SelectionGrid createMenu() {
        Image[] images=menuImages;
        SelectionGrid menu=new SelectionGrid(images,0,0,2,4);
        menu.cellWidth=25;
        menu.cellHeight=25;
        menu.showFrame=false;
        return menu;
    }

    /**
     * Menus are told apart by reference, so a handler runs only while its field still points at
     * the grid that raised the event; fields set to null here stop further events from matching.
     */
    public void onEvent(Object source,int type,int choice) {

        if (source == shopPanel||source==dialogPanel) {
        }
        if (source==dialogMenu){
            if (choice == 0) {
                // The state is restored before the checks below, so they test the state the dialog
                // returns to and focus the grid that owns it.
                currentState = returnState;
                battleRunning = true;
                dialogMenu=null;
                System.gc();
                // In a boss fight effectLayer gets focus whatever the restored state is.
                if(isBoss){
                    if(effectLayer!=null)
                    effectLayer.focus();
                }else if(currentState==32&&targetIndex<0){
                    commandMenu.focus();
                }else if(currentState == 22){
                    itemTargetMenu.focus();
                }else if(currentState==23){
                    battleItemMenu.focus();
                }else if (currentState==19&&actionPanel!=null&&targetIndex<0) {
                    actionPanel.focus();
                }
            }

        }else if (source == battleMenu) {
            switch (choice) {
            case 0:
                // Portraits are made again for each party member from iconSets[0] by unit kind,
                // and equipment icons are cut from a sheet of 16 by 16 cells.
                iconSets[1] = new Image[partyTrail.getCount()];
                iconSets[2] = GameCanvas.splitImageMasked(resourceLoader.getImage("/arm.i"),16,16, -1);

                for (int i = 0; i < iconSets[1].length; i++) {
                    iconSets[1][i] = iconSets[0][getUnit(i).kind];
                }


                font = resourceLoader.getImage("/ar.i");
                digitImage = this.loadImage("/num.png");

               // The five-cell formation grid starts with null icons; showEquipIcons then fills the
               // first four with unit 0's equipment.
               Image[] h=new Image[5];
               formationMenu = new SelectionGrid(h, 0, 0, 5, 1);
               formationMenu.setPositions(formationX,formationY);
               formationMenu.focus();
               formationMenu.useImageCursor();
               showEquipIcons(0);
                break;
            case 1:
                // With no free item slot only a dialog is shown and the item list is not built.
                if(!hasUsableItem()){
                    this.showDialog("没有任何物品", 1500);
                    break;
                }
               // Portrait icons are dropped and collected before the item list is built.
               if(iconSets[1]!=null){
                  iconSets[1]=null;
                  System.gc();

               }
                this.buildItemList();
                break;
            case 2:
                // Portraits are rebuilt, as in choice 0, before the command menu opens for unit 0.
                iconSets[1]=new Image[partyTrail.getCount()];
                for (int i = 0; i < iconSets[1].length; i++) {
                    iconSets[1][i] = iconSets[0][getUnit(i).kind];
                }
                openCommandMenu(0, 0);
                break;
            case 3: //help
                this.showDialog(helpText, 1000);

                break;
            case 4:
                // pendingState is set before loadMenuImages runs.
                pendingState = 16;
                loadMenuImages();
                break;
            default:
                break;
            }
        } else if (source == recordMenu) {
            switch (choice) {
            case 0:
                // After initGame the battle panels are dropped so their grids no longer match in
                // onEvent and can be collected.
                saveGame();
                actionPanel=null;
                if (battleMenu != null) {
                    battleMenu=null;
                }
                System.gc();
                break;
            case 1:
                // currentState goes to -1 before the scene switch, so no state handler runs during
                // the change.
                currentState=-1;
                switchScene(1);
                startGame(true, true);
                break;
            case 2:
                 buildSoundMenu();
                break;
            case 3:
                currentState=-1;
                battleMenu=null;
                System.gc();
                switchScene(0);
                break;
            default:
                break;
            }
        } else if (source == soundMenu) {
            switch (choice) {
            case 0:
                // Flips the music setting from its present value, then refreshSoundMenu updates
                // the menu.
                if (musicFlags[0] == 1) {
                    setMusicEnabled(false);
                }
                else {
                    setMusicEnabled(true);
                }

                refreshSoundMenu();

                break;
            case 1:
                alpha=133;
                red=0;
                green=0;
                blue=0;
                break;
            default:
                break;
            }
        } else if (source == actionPanel) {

            switch (choice) {
            case 0:
                // Any exception from loadAnimation is discarded; allyActionCount has already gone up
                // by then.
                try {
                    allyActionCount++;
                    battleRunning = false;
                        loadAnimation(allyUnits[battleOrder[0]].kind);
                }catch(Exception e) {}
                break;
            case 1:
                allyActionCount++;
                battleRunning = false;
                openCommandMenu(battleOrder[0], 1);
                break;
            case 2: //item
                // pendingState keeps the battle state to come back to; state 23 is the one in
                // which battleItemMenu holds focus.
                if(!hasUsableItem()){
                    setMessage("没有任何物品", 6);
                    break;
                }
                battleRunning = false;
                iconSets[1] = null;
                equipList = null;
                secondStepOpen = false;
                selectedIndex = 0;
                cursorIndex = 0;
                System.gc();
                prevState = currentState;
                currentState = 23;
                buildItemList();
                break;
            case 3:
                // needs full anger and at least three allies, none of them absent
                if (angerLevel == 100
                    && allyUnits.length >= 3) {
                    for (int i = 0; i < allyUnits.length; i++) {
                        if (allyUnits[i].defeated) {
                            setMessage("人数不足", 6);

                            return;
                        }
                    }
                    // switchingState is true only while the state changes to 40.
                    switchingState = true;
                    currentState = 40;
                    finisherStarted = true;
                    switchingState = false;
                }
                else if(angerLevel< 100){
                    setMessage("怒气不足", 6);

                }else{
                    setMessage("人数不足", 6);
                }

                break;
            case 4: //escape
                // When escapeLocked is set, retreat is refused with a message.
                if (!escapeLocked) {
                    // nextInt() % 2 is nonzero for any odd value, negative ones too, so about half
                    // of all tries fail.
                    if(rng.nextInt()%2!=0){
                        // A failed retreat penalises the acting ally, removes the selected unit,
                        // frees resources and sends control back to state 19 with the turn
                        // counted.
                        updateAttackBuff(battleOrder[0]);

                        this.showDialog("撤退失败", 1000);
                        setGameMode(3, 20);
                        removeSelectedUnit();
                        actionPanel = null;
                        releaseResources();
                        currentState = 19;
                        allyActionCount++;
                        break;
                    }
                    // On success each visible ally is stopped and hidden, and its frameCount is
                    // taken from attackStat for its kind.
                    for (int i = 0; i < allyUnits.length; i++) {
                        if (allyUnits[i].visible) {
                            allyUnits[i].attackBuffTurns = 0;
                            allyUnits[i].visible = false;
                            attackStat[allyUnits[i].kind] -= allyUnits[i].
                                attackBuffAmount;
                        }
                    }
                    battleRunning = false; actionPanel = null;

                    reviveHeroes(0);
                    resetFight();
                    encounterSteps = 0;
                    clearParticles();
                    System.gc();
                    // State 11 is set after the fight is reset and the NPC heads are loaded.
                    currentState = 11;
                    this.showDialog("逃跑成功", 1000);
                    break;
                }
                else {
                    this.setMessage("特定战斗，不能退出，请按任意键继续！", 6);
                }

                break;
            default:
                break;
            }
        }
        else if (source == battleItemMenu) {
            // The chosen slot must hold an item id and a positive count; an item whose column 1 in
            // readItemData is 8 does nothing here.
            if (itemSlots[battleItemMenu.getSelectedIndex()][0] >= 0
                && itemSlots[battleItemMenu.getSelectedIndex()][1] > 0) {
                if (
                    readItemData(
                        itemSlots[battleItemMenu.getSelectedIndex()][0],
                        1) == 8) {
                }
                else {
                    // Otherwise a list of party names is built so a target can be picked, and
                    // state 22 gives it focus.
                    partyNames = new String[heroList.getCount()];
                    for (int i = 0; i < heroList.getCount(); i++) {
                        Sprite2 s=(Sprite2) heroList.get(i);
                        partyNames[i] =s.typeName;
                        s=null;
                    }
                    itemTargetMenu = new SelectionGrid(null, partyNames, 0, 0, heroList.getCount(), 1,63);

                    itemTargetMenu.cellHeight = 20;
                    itemTargetMenu.cellWidth=63;
                    itemTargetMenu.originX = offsetX + 30;
                    itemTargetMenu.originY = offsetY + 50;
                    itemTargetMenu.centerVertically();
                    itemTargetMenu.centerHorizontally();
                    itemTargetMenu.resetScroll();
                    itemTargetMenu.focus();
                    currentState = 22;
                }

            }
        }
        else if (source == itemTargetMenu) {
                // caster is the item id in the chosen slot, not a unit.
                byte caster = itemSlots[battleItemMenu.getSelectedIndex()][0];
                // This local hides the targetIndex field, so the field is not changed here.
                int targetIndex=
                itemTargetMenu.
                getSelectedIndex();
                // The item is applied only when column 2 of its row is between 0 and 57.
                if (caster >= 0&&(readItemData(caster, 2)>=0&&
                    readItemData(caster,2)<=57))
                 {
                    applyEffect(targetIndex, caster,
                                1);
                    // Using the item lowers the slot count; at zero the slot id becomes -1 and its
                    // icon is cleared, which marks the slot empty.
                    itemSlots[battleItemMenu.getSelectedIndex()][1]--;
                    if (itemSlots[battleItemMenu.getSelectedIndex()][1]<=0) {
                        itemSlots[battleItemMenu.getSelectedIndex()][1] =0;
                        itemSlots[battleItemMenu.getSelectedIndex()][0] = -1;
                        battleItemMenu.icons[battleItemMenu.getSelectedIndex()] = null;
                    }
                }
                if(itemTargetMenu!=null){
                    itemTargetMenu = null;
                    System.gc();
                }
                // Control always returns to the item list in state 23, whether or not the item was
                // applied.
                battleItemMenu.focus();
                currentState =23;



        }
    }

    /**
     * Adds column 5 of the item's readItemData row to HP, capped at hpMax, and reports min(missing
     * HP, amount). For max 100, current 70 and amount 50: before = 30, HP reaches 120 and is cut
     * to 100, and the message shows 30.
     */
    public void addHealth(int index, int item) {
        int before = 0;
        before = hpMax[index] - hpCurrent[index];
        hpCurrent[index] += readItemData(item, 5);
        if (before > readItemData(item, 5)) {
            before = readItemData(item, 5);
        }
        if (hpCurrent[index] > hpMax[index]) {
            hpCurrent[index] = hpMax[index];
        }
        if (readItemData(item, 5) > 0) {
            setMessage(names[index] + "增加了生命" + formatNumber(before) + "点",
                       6);
        }
    }

    /**
     * Same steps as addHealth using column 6 and the MP arrays: for max 40, current 35 and amount
     * 20 it reports 5 and leaves MP at 40.
     */
    public void addMagic(int index, int item) {
        int before = 0;
        before = maxMp[index] - mpCurrent[index];
        mpCurrent[index] += readItemData(item, 6);
        if (before > readItemData(item, 6)) {
            before = readItemData(item, 6);
        }
        if (mpCurrent[index] > maxMp[index]) {
            mpCurrent[index] = maxMp[index];
        }
        if (readItemData(item, 6) > 0) {
            setMessage(names[index] + "增加了魔法" + formatNumber(before) + "点",
                       6);
        }
    }

    /**
     * Characters that are not digits, such as a minus sign, are dropped, so 120 gives "１２０" and -5
     * gives "５".
     */
    public String formatNumber(int number) {
        String s = number + "";
        String x = "";
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= '0' && chars[i] <= '9') {
                x += fullWidthDigits[chars[i] - '0'];
            }
        }
        return x;
    }

    /**
     * Mode 1 works out an enemy's hit on the allies; otherwise counterPending picks the ally skill
     * branch and anything else is a plain ally attack. Each result is base plus rng.nextInt() %
     * (base/10 + 1); Java's % keeps the sign of the dividend, so the variation runs from
     * -(base/10) to +(base/10).
     */
    public void computeDamage(int mode) {
            if (mode == 1) {
                // damage dealt by an enemy to the allies
                allyDefense = defensePower[allyUnits[allyTarget].kind];

                // For a group hit each ally's defence is copied into allyDefenses by its kind, for the
                // per-ally damage below.
                if (targetsAll) {
                    allyDefenses = new int[allyUnits.length];
                    for (int i = 0; i < allyUnits.length; i++) {
                        allyDefenses[i] = defensePower[allyUnits[i].kind];
                    }
                }
                // Guarding raises defence by half, for example 20 to 30.
                if(allyTarget==activeSlot){
                    allyDefense+=allyDefense/2;
                }

                // When enemyCasting is set the attack is first scaled by calcStat with effectId.
                // Example: scaled attack 80 and defence 30 give base 50 and divisor 6, so damage
                // falls from 45 to 55.
                if(enemyCasting){
                    enemyDamage = calcStat(effectId, enemyUnits[activeOrder[0]].attack) - allyDefense +
                            rng.nextInt() %
                            ((calcStat(effectId, enemyUnits[activeOrder[0]].attack) - allyDefense) / 10 +
                             1 == 0 ? 1 :
                            (calcStat(effectId, enemyUnits[activeOrder[0]].attack) - allyDefense) / 10 + 1);
                    // A result under 10 is replaced by a random 6 to 10.
                    if (enemyDamage < 10) {
                        enemyDamage = Math.abs(rng.nextInt()) % 5 + 6;
                    }
                }else{
                    enemyAttack = enemyUnits[activeOrder[0]].attack;
                    enemyDamage = (enemyAttack) - allyDefense +
                              rng.nextInt() %
                              ((enemyAttack - allyDefense) / 10
                               + 1 ==
                              0 ? 1 :
                              (enemyAttack - allyDefense) / 10
                               + 1);
                    if (enemyDamage < 10) {
                        enemyDamage = Math.abs(rng.nextInt()) % 5 + 6;
                    }
                    // Group hits use 80% of the raw attack on each ally: attack 100 and defence 20
                    // give 80 - 20 = 60 and divisor 7, so 54 to 66.
                    if (targetsAll) {
                        allyDamages = new int[allyUnits.length];
                        for (int i = 0; i < allyUnits.length; i++) {
                            allyDamages[i] = (enemyAttack * 8 / 10) -
                                allyDefenses[i] +
                                rng.nextInt() %
                                (((enemyAttack * 8 / 10) -
                                  allyDefenses[i]) / 10
                                 + 1 ==
                                0 ? 1 :
                                ((enemyAttack * 8 / 10) - allyDefenses[i]) /
                                10 + 1);
                            if (allyDamages[i] < 10) {
                                allyDamages[i] = Math.abs(rng.nextInt()) % 5 + 6;
                            }
                        }
                    }
                }

                if (enemyDamage <= 0) {
                    enemyDamage = Math.abs(rng.nextInt() % 10) + 10;
                }
                activeSlot = -1;
                // The message names the whole party for a group hit, otherwise the single ally;
                // the second case reads allyUnits[allyTarget], so it needs allyTarget >= 0.
                if(allyTarget>=0){
                if (targetsAll) {
                    attackMessage="全体血量减少" + enemyDamage;
                }
                else {
                    attackMessage=
                        allyUnits[allyTarget].typeName
                        + "血量减少" + enemyDamage;
                }
                }
            }
            else if (counterPending) {
                // Only attackKind 0 is handled. A critical multiplies the ally attack by 17/10
                // before scaling (50 becomes 85); the enemy's defense is subtracted, and the
                // random divisor comes from the scaled attack, not from the difference.
                if(attackKind==0){
                    if (targetsAll) {
                            damageList = new int[enemyUnits.length];
                            for (int i = 0; i < enemyUnits.length; i++) {
                                enemyDefense = enemyUnits[i].defense;
                                if (critical) {

                                    damageList[i] = calcStat(effectId,attackStat[allyUnits[battleOrder[0]].kind]
                                                * 17 / 10) - enemyDefense +
                                                rng.nextInt() %
                                                (calcStat(effectId,attackStat[allyUnits[battleOrder[0]].kind]
                                                    * 17 / 10) / 10 +
                                                 1);
                                }
                                else {
                                    damageList[i] = calcStat(effectId,attackStat[allyUnits[battleOrder[0]].kind]) -
                                                enemyDefense +
                                                rng.nextInt() %
                                                (calcStat(effectId,attackStat[allyUnits[battleOrder[0]].kind]) /
                                                 10 +
                                                 1);
                                }
                            }
                    }
                    else {
                        enemyDefense = enemyUnits[targetIndex].defense;
                        if(critical ){
                            attackPower = calcStat(effectId,attackStat[allyUnits[battleOrder[0]].kind] *
                                        17 / 10) - enemyDefense + rng.nextInt() %
                                        (calcStat(effectId,attackStat[allyUnits[battleOrder[0]].kind] * 17 / 10) /
                                         10 + 1);
                        }
                        else {
                            attackPower = calcStat(effectId,attackStat[allyUnits[battleOrder[0]].kind]) -
                                        enemyDefense + rng.nextInt() %
                                        (calcStat(effectId,attackStat[allyUnits[battleOrder[0]].kind]) / 10 + 1);
                        }
                    }
                }
            }
            else {
                // Plain attack: with attack 60 and defense 20, a normal hit gives 40 with
                // divisor 5 (36 to 44), and a critical gives 102 - 20 = 82 with divisor 9 (74 to
                // 90).
                actorAttack = attackStat[allyUnits[battleOrder[0]].kind];
                enemyDefense = enemyUnits[targetIndex].defense;
                if (critical) {
                    attackPower = actorAttack * 17 / 10 - enemyDefense;
                    attackPower += rng.nextInt() % (attackPower / 10 + 1 == 0 ? 1 : attackPower / 10 + 1);
                }
                else {
                    attackPower = actorAttack - enemyDefense + rng.nextInt() %
                        ((actorAttack - enemyDefense) / 10 + 1 == 0 ? 1 : (actorAttack - enemyDefense) / 10 + 1);
                }

                // Any result of zero or less becomes 10 to 19.
                if (attackPower <= 0) {
                    attackPower = Math.abs(rng.nextInt() % 10) + 10;
                }

            }
    }

    /**
     * For an ally the power is the scaled attack plus up to a tenth either way, stored in
     * attackPower. Otherwise it calls computeDamage with mode 1 when enemyCasting is set and mode 0 when not,
     * and mode 0 takes the ally-side branches.
     */
    public void computeHit(int skillId, boolean ally) {
        int mode=0;
        if (ally) {
            attackPower = calcStat(skillId, ally ? attackStat[allyUnits[battleOrder[0]].kind] :
                        enemyUnits[activeOrder[0]].attack) + rng.nextInt() % (calcStat(skillId, ally ?
                attackStat[allyUnits[battleOrder[0]].kind] :
                enemyUnits[activeOrder[0]].attack) / 10 + 1);
        } else {
            if(enemyCasting){
                mode=1;
            }
            computeDamage(mode);
        }
    }

    /**
     * actionState is set and painted at once, before the phase changes any fields, and then the
     * per-phase timer and selection are reset.
     */
    public void startPhase(int phase) {
        Game.actionState = phase;

        redraw();

        frameTick = 0;
        commandMode = -1;
        battleRunning = true;
        switch (phase) {
        case 52:
            targetsAll = false;
            attacking=true;
            critical = false;
            // Critical is rolled from the acting ally's kind before damage is computed, because
            // computeDamage reads it.
            critical = rollChance(allyUnits[battleOrder[0]].kind);
            computeDamage(0);
            // The effect starts at the attacker, moved left by half of (enemy frame width - 30)
            // and up by (frame height - 45); a 50-pixel-wide frame moves it 10 to the left.
            // effectDX and effectDY run from the target to the attacker.
            effectBaseX = enemyX[battleOrder[0]] - (enemyUnits[targetIndex].frameWidth - 30) / 2;

            effectBaseY = enemyY[battleOrder[0]] - (enemyUnits[targetIndex].frameHeight - 45);
            effectDX = enemyX[battleOrder[0]] - enemyX[targetIndex];
            effectDY = enemyY[battleOrder[0]] - enemyY[targetIndex];
            break;
        case 53:
            attackReady = true;
            break;
        case 54:
            // the enemies strike back
            allyTurn = false;
            attackReady = false;
            attacking = false;
            // Enemy turn: ally icons are hidden, enemyActionCount goes up, control moves to state 19
            // and one of four strike animations is chosen at random.
            releaseResources();

            for (int i = 0; i < allyUnits.length; i++) {
                allyUnits[i].showIcon = false;
            }
            enemyActionCount++;
            currentState = 19;
            enemyAttacking = true;
            animation = null;
            effectAnimation = null;
            switch (Math.abs(rng.nextInt()%4)) {
            case 0:
                try {
                    animation = MapLoader.load("/zhan.anu", false, ImageLoader.getInstance());
                } catch (Exception ex) {
                }
                break;
            case 1:
                try {
                    animation = MapLoader.load("/zhan2.anu", false, ImageLoader.getInstance());
                } catch (Exception ex) {
                }
                break;
            case 2:
                try {
                    animation = MapLoader.load("/zhan3.anu", false, ImageLoader.getInstance());
                } catch (Exception ex) {
                }
                break;
            case 3:
                try {
                    animation = MapLoader.load("/zhan4.anu", false, ImageLoader.getInstance());
                } catch (Exception ex) {
                }
                break;
            default:
                break;
            }

            // A failed load leaves animation null, and the Cursor is still built from it.
            effectAnimation = new Cursor(animation);
            System.gc();

            // The target is a random entry from 1..aliveAllies[0].
            allyTarget = aliveAllies[Math.abs(rng.nextInt() % aliveAllies[0]) + 1];
            evaded = false;
            // Evade is rolled before the group check, so an evaded attack can never become a group
            // hit.
            evaded = rollEvade(allyUnits[allyTarget].kind);
            targetsAll = false;
            if (!evaded) {
                // chance of an attack on the whole party
                if (Math.abs(rng.nextInt()%
                             100) <=
                    enemyUnits[activeOrder[0]].width) {
                    targetsAll = true;
                    allyTarget = 0;
                }
                else {
                    targetsAll = false;
                }
            }
            // Damage is computed even on an evade so the message gets built; it is then set to
            // zero.
            computeDamage(1);

            if (evaded) {
               enemyDamage = 0;
            }

            // A group hit swaps in one of three group animations; otherwise a 20% roll swaps in
            // one of two others and multiplies damage by 1.5, for example 40 to 60.
            if (targetsAll) {
                try {
                    switch (Math.abs(rng.nextInt()%3)) {
                    case 0:
                        animation = MapLoader.load("/bing.anu", false, ImageLoader.getInstance());
                        break;
                    case 1:
                        animation = MapLoader.load("/handi.anu", false, ImageLoader.getInstance());
                        break;
                    case 2:
                        animation = MapLoader.load("/bijipao.anu", false, ImageLoader.getInstance());
                        break;
                    default:
                        break;
                    }
                } catch (Exception ex) {
                }
                effectAnimation = new Cursor(animation);
                System.gc();
            }
            else if(Math.abs(rng.nextInt() % 100)<20){
                try {
                    switch(Math.abs(rng.nextInt()%2)){
                    case 0:
                        animation = MapLoader.load("/lieyan.anu", false, ImageLoader.getInstance());
                        break;
                    case 1:
                        animation = MapLoader.load("/dianzhan.anu", false, ImageLoader.getInstance());
                        break;
                    default:
                        break;
                    }
                }catch(Exception ex){}
                effectAnimation = new Cursor(animation);
                System.gc();
                enemyDamage = enemyDamage * 15 / 10;
            }

            // The effect starts at the acting enemy and its vector points toward the chosen ally.
            effectBaseX = enemyX[activeOrder[0]] - (enemyUnits[activeOrder[0]].frameWidth - 30) / 2;
            effectBaseY = enemyY[activeOrder[0]] - (enemyUnits[activeOrder[0]].frameHeight - 45);
            effectDX = (enemyX[allyTarget] - enemyX[activeOrder[0]]);
            effectDY = (enemyY[allyTarget] - enemyY[activeOrder[0]]);
            break;
        case 55:
            alliesHit = true;
            break;
        case 58:
                counterPending = true;
            break;
        case 59:
            // enemyCasting makes computeHit call computeDamage(1), the scaled enemy path, using the
            // enemy's hitX as effectId.
            enemyCasting = true;
            releaseResources();
            currentState = 19;

            for (int i = 0; i < allyUnits.length; i++) {
                allyUnits[i].showIcon = false;
            }
            allyTarget = aliveAllies[Math.abs(rng.nextInt() % aliveAllies[0]) + 1];

            effectId=enemyUnits[activeOrder[0]].hitX;
            computeHit(effectId,false);
            // The acting enemy loses hpCurrent equal to column 4 of readSkillData row effectId, after
            // the hit is computed.
            enemyUnits[activeOrder[0]].mp -= readSkillData(effectId, 4);

            break;
        default:
            break;
        }
    }

    /**
     * serviceRepaints blocks until the queued paint is done, so the frame shows the new
     * actionState before startPhase goes on.
     */
    public void redraw() {
        this.repaint();
        this.serviceRepaints();
    }
/*
 * Runs the battle loop of a game canvas: update() fills per-unit action gauges every tick, queues
 * units whose gauge is full, and dispatches on the static actionState to changeState() once that
 * state's timer is met. changeState() clears actionState, then resolves the step: applying an
 * ally's heal or attack (53), applying an enemy's attack (55), or granting rewards and levels
 * (60). Allies and enemies share parallel bookkeeping: a ready queue with a cursor holding its
 * last index, a living-units list whose element 0 is the count, and gauges reset when a unit acts.
 * releaseResources() and releaseImage() drop cached bitmaps so that new images can be loaded.
 */
	boolean stageCleared = false;
	Image extraImage;
	int[] valueTable;
	int hitCombo;
	static final String[] chapterNames = { "\u957f\u5742\u6551\u4e3b", "\u695a\u6c49\u4e4b\u4e89", "\u7cbe\u5fe0\u62a5\u56fd",
			"\u82f1\u52c7\u62a4\u56fd" };
	Image fgImage;
	static final byte SMALL_OFFSET = 15;
	static final byte LARGE_OFFSET = 46;

	boolean attackPhase;

	SelectionGrid itemTargetMenu, bitmapCacheB, battleItemMenu, commandMenu;






	public Image pathImage;

	public void update() {
		// fill the action gauges; a unit whose gauge is full joins the queue
		for (int i = 0; i < allyUnits.length; i++) {
			Sprite2 ally = allyUnits[i];
			byte type = ally.kind;
			// An ally gauge grows by 40 per tick up to cooldownMax[kind]; with a cap of 100 it fills
			// in three ticks (40, 80, then clamped to 100), and the ally is then appended to
			// battleOrder.
			if (!ally.defeated && allyCooldowns[type] < cooldownMax[type]) {
				allyCooldowns[type] += 40;
				if (allyCooldowns[type] >= cooldownMax[type]) {
					allyCooldowns[type] = cooldownMax[type];
					battleOrder[++battleOrderTail] = i;
				}
			}
		}
		// Only the head of the ally queue may act, and not while one of the animation states 52 to
		// 55, 58 or 59 is running.
		if (battleOrder[0] >= 0 && canAct[allyUnits[battleOrder[0]].kind] == true
				&& actionState != 53 && actionState != 52
				&& actionState != 58 && actionState != 59
				&& actionState != 54 && actionState != 55) {
			canAct[allyUnits[battleOrder[0]].kind] = false;
			allyUnits[battleOrder[0]].showIcon = true;
			// The menu opens only while it is the allies' turn and allyActionCount has not reached
			// the living-ally count; reaching that count hands the turn to the enemies.
			if (allyTurn && allyActionCount != aliveAllies[0]) {
				initCommandMenu();
				enemyActionCount = 0;
			}
			if (allyActionCount == aliveAllies[0]) {
				allyTurn = false;
			}
			
		}
		for (int i = 0; i < enemyUnits.length; i++) {
			Sprite2 enemy = enemyUnits[i];
			// Enemy gauges grow by 3 per tick up to the unit's hitX, so enemies fill far more
			// slowly than allies.
			if (!enemy.defeated && enemyCooldowns[i] < enemy.hitX) {
				enemyCooldowns[i]+=3;
				if (enemyCooldowns[i] >= enemy.hitX) {
					enemyCooldowns[i] = enemy.hitX;
					activeOrder[++activeOrderTail] = i;
				}
			}
		}
		if (activeOrderTail >= 0 && actionState != 53 && actionState != 52
				&& actionState != 58 && actionState != 59
				&& actionState != 54 && actionState != 55) {
			// A pending ally target selection is cleared before the enemy phase starts.
			if (targetIndex != -1) {
				clearSelection(targetingAllies);
			}
			// Mirrors the ally side: enemyActionCount counts enemy actions, and once it equals the
			// living-enemy count the turn returns to the allies.
			if (allyTurn == false && enemyActionCount != aliveEnemies[0]) {
				startPhase(54);
				allyActionCount = 0;
				
			}
			if (enemyActionCount == aliveEnemies[0]) {
				allyTurn = true;
			}
			
		}
		frameTick++;
		// Each timed state calls changeState only after enough ticks: 53 and 55 at exactly 10, 54
		// after 6, 52 once the animation player's value is reached, and 57 when resultCountdown has counted
		// down to 0.
		switch (actionState) {
		case 51:
			changeState(51);
			break;
		case 52:
			if (frameTick >= effectAnimation.getFrameCount()) {
				changeState(52);
			}
			break;
		case 53:
			if (frameTick == 10) {
				changeState(53);
			}
			break;
		case 54:
			if (frameTick > 6) {
				changeState(54);
			}
			break;
		case 55:
			if (frameTick == 10) {
				changeState(55);
			}
			break;
		case 57:
			if (resultCountdown == 0) {
				changeState(57);
			}
			break;
		}
		redraw();
	}

	public void changeState(int state) {
		// Clearing actionState first stops update() from dispatching the same state again on the
		// next tick; frameTick is kept during a counter so its timing carries on.
		actionState = -1;
		if (!counterPending) {
			frameTick = 0;
		}
		int tempI;
		byte type;
		switch (state) {
		case 51:
			inputLocked = false;
			break;
		case 57:
			
			stageCleared = false;
			isInGame = true;
			clearParticles();
			// With living allies the map script tied to the current map actor runs, or the map is
			// refreshed; otherwise stageCleared is set.
			if (aliveAllies[0] > 0) {
				if (contactActorId >= 0 && getActorByActorId(contactActorId) != null && getActorByActorId(contactActorId).eventScript != null) {
					loadScript(levelArchive, getActorByActorId(contactActorId).eventScript);
				} else {
					removeBumpedActor();
					setGameMode(5, 46);
				}
				currentState = 11;
			} else {
				stageCleared = true;
			}
			resetFight();
			encounterSteps = 0;
			currentState = 11;
			reviveHeroes(0);
			inputLocked = false;
			break;
		case 52:
			attackPhase = false;
			// A pending counter skips the resolve phase here, and case 58 later starts phase 53
			// with usingSkill set.
			if (!counterPending) {
				startPhase(53);
			}
			break;
		case 53:
		
			// Anger rises by 4 per resolved action and is capped, so 98 becomes 102 and is clamped
			// to 100.
			angerLevel += 4;
			if (angerLevel > 100) {
				angerLevel = 100;
			}
			attackReady = false;
			usingSkill = false;
			if (counterPending) {
				counterPending = false;
			}
			boolean enemyRemoved = false; // 指示是否删除敌兵
			// targetUnits and savedTarget record which side and which position were targeted, so the queue
			// pop below can check whether that unit still stands.
			Sprite2[] targetUnits = enemyUnits; // 要操作的敌兵,默认是指定攻击的敌兵
			int savedTarget = targetIndex;
			try {
				if (targetingAllies) {// 当前攻击是否是友方攻击
					targetUnits = allyUnits;
					// A positive attackKind is a single-target skill: 1 restores hp, and any other
					// value restores mp, each clamped to that hero's maximum.
					if (attackKind > 0) {// 当前攻击是技能攻击
						type = allyUnits[targetIndex].kind;
						if (attackKind == 1) {// 恢复生命值
							hpCurrent[type] += attackPower;
							if (hpCurrent[type] > hpMax[type]) {
								hpCurrent[type] = hpMax[type];
							}
						} else {// 恢复武力值
							mpCurrent[type] += attackPower;
							if (mpCurrent[type] > maxMp[type]) {
								mpCurrent[type] = maxMp[type];
							}
						}
						attackKind = 0;
					} else if (readSkillData(effectId, 8) == 1) {// 全体恢复
						for (int i = 0; i < allyUnits.length; i++) {
							if (!allyUnits[i].defeated) {
								type = allyUnits[i].kind;
								hpCurrent[type] += attackPower;
								if (hpCurrent[type] > hpMax[type]) {
									hpCurrent[type] = hpMax[type];
								}
							}
						}
					} else {// 恢复定点生命值
						type = allyUnits[targetIndex].kind;
						hpCurrent[type] += attackPower;

						if (hpCurrent[type] > hpMax[type]) {
							hpCurrent[type] = hpMax[type];
						}
					}
				} else {
					try {
						// Without targetsAll, the loop stops at the first living enemy and applies
						// attackPower once to targetIndex; with targetsAll, every living enemy takes
						// its own damageList entry.
						for (int i = 0; i < enemyUnits.length; i++) {// 普攻
							if (!enemyUnits[i].defeated) {
								if (targetsAll)
									targetIndex = i;
								if (targetsAll) {
									enemyUnits[targetIndex].hp -= damageList[i];
								} else {
									enemyUnits[targetIndex].hp -= attackPower;
								}
								// An enemy's height serves as its hit points; at zero or below it
								// is flagged as defeated and particles burst at its sprite centre.
								if (enemyUnits[targetIndex].hp <= 0) {
									enemyUnits[targetIndex].defeated = true;
									spawnParticles(Sprite2.baseOffsetX + enemyX[targetIndex] + enemyUnits[targetIndex].frameWidth / 2, Sprite2.baseOffsetY + enemyY[targetIndex] + enemyUnits[targetIndex].frameHeight / 2, 40, 20, 1, 1, true);
								
									aliveEnemies[0]--;
									// Killing the last enemy jumps straight to the reward state
									// and returns, skipping the queue handling below.
									if (aliveEnemies[0] <= 0) {
										spawnParticles(Sprite2.baseOffsetX + enemyX[targetIndex] + enemyUnits[targetIndex].frameWidth / 2, Sprite2.baseOffsetY + enemyY[targetIndex] + enemyUnits[targetIndex].frameHeight / 2, 40, 20, 1, 1, true);
										changeState(60);
										return;
									}
									// The dead enemy is removed from the enemy ready queue by
									// shifting later entries left, which shrinks activeOrderTail by one.
									tempI = -1; // 找到单位要删除的下标
									for (int i2 = 0; i2 <= activeOrderTail; i2++) {
										if (activeOrder[i2] == targetIndex) {
											tempI = i2;
											break;
										}
									}
									if (tempI >= 0) {
										for (int i2 = tempI; i2 < activeOrderTail; i2++) {
											activeOrder[i2] = activeOrder[i2 + 1];
										}
										activeOrder[activeOrderTail] = -1;
										activeOrderTail--;
									}
									tempI = -1;
									// The count was already decremented, so the old list spans
									// indices 1 to count+1; with [3,0,1,2] and position 1 killed,
									// the count becomes 2 and the list becomes [2,0,2,-1].
									for (int i2 = 1; i2 <= aliveEnemies[0] + 1; i2++) {
										if (aliveEnemies[i2] == targetIndex) {
											tempI = i2;
											break;
										}
									}
									if (tempI >= 0) {
										for (int i2 = tempI; i2 < aliveEnemies[0] + 1; i2++) {
											aliveEnemies[i2] = aliveEnemies[i2 + 1];
										}
									}
									aliveEnemies[aliveEnemies[0] + 1] = -1;
									enemyRemoved = true;
								}
								if (!targetsAll) {
									break;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// The acting ally leaves the head of battleOrder and its gauge restarts from 0
				// when the target still stands or an enemy was removed.
				if (targetUnits[savedTarget].hp > 0 || enemyRemoved) {
					allyUnits[battleOrder[0]].showIcon = false;
				
					allyCooldowns[allyUnits[battleOrder[0]].kind] = 0;
					for (int i = 0; i < battleOrderTail; i++) {
						battleOrder[i] = battleOrder[i + 1];
					}
					battleOrder[battleOrderTail] = -1;
					battleOrderTail--;
				}
				targetIndex = -1;
			} catch (Exception e) {
				// If indexing the target throws, the handler performs the same pop without the
				// condition.
				allyUnits[battleOrder[0]].showIcon = false;
				allyCooldowns[allyUnits[battleOrder[0]].kind] = 0;
				for (int i = 0; i < battleOrderTail; i++) {
					battleOrder[i] = battleOrder[i + 1];
				}
				battleOrder[battleOrderTail] = -1;
				battleOrderTail--;
				targetIndex = -1;
			}
			try {
				// Every living hero may act again once the action is resolved.
				for (int i = 0; i < allyUnits.length; i++) {
					if (!allyUnits[i].defeated) {
						canAct[allyUnits[i].kind] = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				targetingAllies = false;
				inputLocked = false;
				hitCombo = 0;
				battleEnded = true;
				roundCount++;
			} catch (Exception e) {

				e.printStackTrace();
			}
			break;
		
		// Cases 59 and 58 drop the cached screen images and collect garbage before moving on to
		// phases 55 and 53.
		case 59:
			enemyCasting = false;
			for (int i = 0; i < cachedScreens.length; i++) {
				cachedScreens[i] = null;
			}
			System.gc();
			startPhase(55);
			break;
		case 58:
			
			counterPending = false;
			usingSkill = true;
			startPhase(53);
		
			for (int i = 0; i < cachedScreens.length; i++) {
				cachedScreens[i] = null;
			}
			System.gc();
			break;
		case 54:
			System.gc();
			enemyAttacking = false;
			startPhase(55);
			break;
		// Resolves the attack of the enemy at the head of activeOrder against the ally at
		// allyTarget, or against every living ally when targetsAll is set.
		case 55:

			attackMessage = enemyUnits[activeOrder[0]].typeName + "发动攻击";
			overlayColor = -2013265920;
			if (enemyUnits[activeOrder[0]].mp < 0) {
				enemyUnits[activeOrder[0]].mp = 0;
			}
			alliesHit = false;
			type = allyUnits[allyTarget].kind;
			if (targetsAll) {
				for (int i = 0; i < allyUnits.length; i++) {
					if (!allyUnits[i].defeated) {
						hpCurrent[allyUnits[i].kind] -= allyDamages[i];
					}
				}
			} else {
				hpCurrent[type] -= enemyDamage;
			}
			tempI = 0;
			if (targetsAll == false) {
				// A hero at zero hp is flagged as defeated; a visible one stops, is hidden, and
				// its frameCount is taken from attackStat for its kind.
				if (hpCurrent[type] <= 0) {
					hpCurrent[type] = 0;
					allyUnits[allyTarget].defeated = true;
					if (allyUnits[allyTarget].visible) {
						allyUnits[allyTarget].attackBuffTurns = 0;
						allyUnits[allyTarget].visible = false;
						attackStat[allyUnits[allyTarget].kind] -= allyUnits[allyTarget].attackBuffAmount;
					}
					aliveAllies[0]--;
					// inputLocked stays set while the bitmap caches are dropped and the defeated hero's
					// head image is loaded into npcHeads.
					inputLocked = true;
					releaseResources();
					npcHeads[type] = loadImage("/npc/headd" + type + ".png");
					inputLocked = false;
					if (aliveAllies[0] <= 0) {
						aliveAllies[0] = 0;
						changeState(60);
						return;
					}
					// Removes the fallen hero from the ready queue and the living list in the same
					// way the enemy branch does; tempI set to 1 records that a hero fell.
					tempI = -1;
					for (int i = 0; i <= battleOrderTail; i++) {
						if (battleOrder[i] == allyTarget) {
							tempI = i;
							break;
						}
					}
					if (tempI >= 0) {
						for (int i = tempI; i < battleOrderTail; i++) {
							battleOrder[i] = battleOrder[i + 1];
						}
						battleOrder[battleOrderTail] = -1;
						battleOrderTail--;
					}
					tempI = -1;
					for (int i = 1; i <= aliveAllies[0] + 1; i++) {
						if (aliveAllies[i] == allyTarget) {
							tempI = i;
							break;
						}
					}
					if (tempI >= 0) {
						for (int i = tempI; i < aliveAllies[0] + 1; i++) {
							aliveAllies[i] = aliveAllies[i + 1];
						}
					}
					aliveAllies[aliveAllies[0] + 1] = -1;
					tempI = 1;
				}
			} else {
				for (int i = 0; i < allyUnits.length; i++) {
					if (!allyUnits[i].defeated && hpCurrent[allyUnits[i].kind] <= 0) {
						hpCurrent[allyUnits[i].kind] = 0;
						allyUnits[i].defeated = true;
						if (allyUnits[i].visible) {
							allyUnits[i].attackBuffTurns = 0;
							allyUnits[i].visible = false;
							attackStat[allyUnits[i].kind] -= allyUnits[i].attackBuffAmount;
						}
						aliveAllies[0]--;
						inputLocked = true;
						releaseResources();
						npcHeads[allyUnits[i].kind] = loadImage("/npc/headd" + allyUnits[i].kind + ".png");
						inputLocked = false;
						if (aliveAllies[0] <= 0) {
							aliveAllies[0] = 0;
							changeState(60);
							return;
						}
						tempI = -1;
						for (int i2 = 0; i2 <= battleOrderTail; i2++) {
							if (battleOrder[i2] == i) {
								tempI = i2;
								break;
							}
						}
						if (tempI >= 0) {
							for (int i2 = tempI; i2 < battleOrderTail; i2++) {
								battleOrder[i2] = battleOrder[i2 + 1];
							}
							battleOrder[battleOrderTail] = -1;
							battleOrderTail--;
						}
						tempI = -1;
						for (int i2 = 1; i2 <= aliveAllies[0] + 1; i2++) {
							if (aliveAllies[i2] == i) {
								tempI = i2;
								break;
							}
						}
						if (tempI >= 0) {
							for (int i2 = tempI; i2 < aliveAllies[0] + 1; i2++) {
								aliveAllies[i2] = aliveAllies[i2 + 1];
							}
						}
						aliveAllies[aliveAllies[0] + 1] = -1;
						tempI = 1;
					}
				}
			}
			// The enemy that attacked leaves the head of activeOrder and its gauge restarts from
			// 0.
			if (hpCurrent[type] >= 0 || tempI != 0) {
			
				enemyUnits[activeOrder[0]].showIcon = false;
				enemyCooldowns[activeOrder[0]] = 0;
				for (int i = 0; i < activeOrderTail; i++) {
					activeOrder[i] = activeOrder[i + 1];
				}
				activeOrder[activeOrderTail] = -1;
				activeOrderTail--;
			}
			for (int i = 0; i < allyUnits.length; i++) {
				if (!allyUnits[i].defeated) {
					canAct[allyUnits[i].kind] = true;
				}
				
			}
			targetsAll = false;
			allyTarget = -1;
			inputLocked = false;
			break;
		case 60:
			inputLocked = true;
			battleRunning = false;
			resultPending = true;
			// Rewards are granted only when an ally survived; otherwise isInGame is cleared and
			// the result screen lasts 20 frames.
			if (aliveAllies[0] > 0) {
				// experience from all enemies, varied by up to a tenth
				int totalExp = 0;
				for (int i = 0; i < enemyUnits.length; i++) {
					totalExp += enemyUnits[i].expReward;
				}
				// The remainder can be negative, so experience varies in both directions: a total
				// of 100 gives a modulus of 11 and a result from 90 to 110.
				int exp = totalExp + random.nextInt() % (totalExp / 10 + 1);
				if (saveData[3] > 0) {
					exp += exp;
				}
				rewardMessages = new String[allyUnits.length + 2];
				int totalGold = 0;
				for (int i = 0; i < enemyUnits.length; i++) {
					totalGold += enemyUnits[i].goldReward;
				}
				// Gold uses the absolute remainder, so it only rises: a total of 60 gives a
				// modulus of 11 and a result from 60 to 70.
				int gold = totalGold + Math.abs(random.nextInt() % (totalGold / 6 + 1));
				if (saveData[4] > 0) {
					gold += gold;
				}
				// these enemy kinds pay out badges instead of money
				boolean badgeReward = enemyUnits[0].kind == 38 || enemyUnits[0].kind == 39
						|| enemyUnits[0].kind == 40 || enemyUnits[0].kind == 41 || enemyUnits[0].kind == 74;
				addCurrency(gold, false, badgeReward ? 1 : 0);
				rewardMessages[0] = (badgeReward ? "\u5f97\u5230\u5fbd\u7ae0\uff1a" : "\u5f97\u5230\u91d1\u94b1\uff1a")
						+ formatNumber(gold);
				// A roll from 1 to 100 gives nothing on 35 or less, the even item on 36 to 60, the
				// odd item on 61 to 85, and a random chapter item above 85; chapter 3 yields items
				// 100 or 101, since 3/2*2 is 2.
				int roll = Math.abs(random.nextInt() % 100) + 1;
				if (roll <= 35) {
					rewardMessages[1] = "";
				} else if (roll > 35 && roll <= 60) {
					addItem(98 + chapterIndex / 2 * 2, 1, false);
					int item = 98 + chapterIndex / 2 * 2;
					rewardMessages[1] = "\u5f97\u5230\uff1a" + itemNames[item];
				} else if (roll > 60 && roll <= 85) {
					addItem(99 + chapterIndex / 2 * 2, 1, false);
					int item = 99 + chapterIndex / 2 * 2;
					rewardMessages[1] = "\u5f97\u5230\uff1a" + itemNames[item];
				} else {
					int pick = Math.abs(random.nextInt() % chapterLootItems[chapterIndex].length);
					addItem(chapterLootItems[chapterIndex][pick], 1, false);
					int item = chapterLootItems[chapterIndex][pick];
					rewardMessages[1] = "\u5f97\u5230\uff1a" + itemNames[item];
				}
				// Slot 0 of rewardMessages holds the gold line, slot 1 the item line, and slots
				// from 2 on hold one experience line per ally position, left empty for defeated
				// allies.
				if (allyUnits.length == 1) {
					rewardMessages[2] = "\u7ecf\u9a8c\uff1a\uff0b" + formatNumber(exp);
				} else {
					for (int i = 0; i < allyUnits.length; i++) {
						if (!allyUnits[i].defeated) {
							rewardMessages[i + 2] = allyUnits[i].typeName + "\u3000" + "\u7ecf\u9a8c\uff1a" + "\uff0b"
									+ formatNumber(exp);
						} else {
							rewardMessages[i + 2] = "";
						}
					}
				}
				SlotPool messages = new SlotPool(10);
				for (int i = 0; i < allyUnits.length; i++) {
					if (!allyUnits[i].defeated) {
						byte kind = allyUnits[i].kind;
						expPoints[kind] = expPoints[kind] + exp;
						int oldLevel = heroLevels[kind];
						// levelUp is called at most once per battle, so experience beyond the next
						// threshold is only used in later battles.
						if (expPoints[kind] >= levelThresholds[kind]) {
							levelUp(kind);
						}
						String prefix = "";
						if (oldLevel < heroLevels[kind]) {
							if (allyUnits.length > 1) {
								prefix = allyUnits[i].typeName + "\u3000";
							}
							messages.add(prefix + "\u5347\u7ea7\u81f3\uff1a" + formatNumber(heroLevels[kind]));
						}
						// learn every skill of this hero whose level requirement is met
						for (int skill = 0; skill < 32; skill++) {
							if (kind == readSkillData(skill, 3) && heroLevels[kind] >= readSkillData(skill, 2)) {
								// The skill is learned only when slot reaches 6, that is, when
								// none of the hero's seven slots already holds it.
								for (int slot = 0; slot < 7 && heroSkills[kind][slot] != skill; slot++) {
									if (slot == 6) {
										learnSkill(kind, (byte) skill, false);
										messages.add(heroNames[kind] + "\u5b66\u4f1a\u4e86\uff1a" + skillNames[skill]);
									}
								}
							}
						}
					}
				}
				// resultCountdown sets how long the result screen stays, doubled to 40 when level or skill
				// messages were produced; update() leaves state 57 once it reaches 0.
				resultCountdown = 20;
				if (messages.getCount() > 0) {
					levelUpMessages = new String[messages.getCount()];
					for (int i = 0; i < messages.getCount(); i++) {
						levelUpMessages[i] = (String) messages.get(i);
					}
					resultCountdown = 40;
				}
			} else {
				isInGame = false;
				resultCountdown = 20;
			}
			inputLocked = false;
			break;
		}
		System.gc();
	}


	/**
	 * Drops the four selection grid references so the collector can reclaim their memory before a
	 * new image is loaded.
	 */
	public void releaseResources() {
		commandMenu = null;
		battleItemMenu = null;
		itemTargetMenu = null;
		bitmapCacheB = null;
		System.gc();
	}


	// drops the cached image registered under the given name
	public void releaseImage(String path) {
		// A linear search by exact string match over the registered names; an unknown name changes
		// nothing.
		int index = -1;
		for (int i = 0; i < cacheCount; i++) {
			if (path.compareTo(nameList[i]) == 0) {
				index = i;
				break;
			}
		}
		// Only the image row is nulled; the name stays registered and cacheCount is unchanged.
		if (index != -1 && cachedImages[index] != null) {
			cachedImages[index] = null;
			System.gc();
		}
	}

/*
 * Keeps a tile map pre-rendered in an off-screen image and manages the party and battle state
 * around it on a MIDP canvas. resetFight tears down battle data, reloads actor frames, restarts
 * the MIDI track, allocates the map buffers and sets needsInit. The next scrollMap call then only
 * runs initialize. Later calls shift the buffer by one cell when the view origin moves and redraw
 * the exposed edge tiles through drawTile. paintShaken copies the buffer to the screen with a
 * sub-tile offset and optional jitter. Static HP/MP arrays indexed by hero kind are shared between
 * reviveHeroes and other code.
 */

    Image backButton;
    Image[] damageFrameImages = new Image[2];
    Image[] iconImages;

    static String[] labels3 = new String[maxCachedImages];








     /**
      * Order matters here: allyUnits and enemyUnits are read in the loops below before they are
      * set to null, so moving the nulling earlier would cause a NullPointerException.
      */
     public void resetFight()
     {
             System.out.println("freeFight----------------------------------------freeFight===="+actorPool.getCount());
          // Rebuilds each actor's frames array from its stored path and frame size.
          for (int i = 0; i < actorPool.getCount(); i++) {
             System.out.println("freeFight=======AfterFight==========((UserSprite) vSprite.elementAt(i)).name:::"+((Sprite2)actorPool.get(i)).framePath+":::"+((Sprite2)actorPool.get(i)).frameWidth);
             ((Sprite2)actorPool.get(i)).frames = loadImagesFromPath(((Sprite2)actorPool.get(i)).framePath, ((Sprite2)actorPool.get(i)).frameWidth,((Sprite2)actorPool.get(i)).frameHeight);
             System.out.println("vSprite=======AfterFight=====ENF====="+((Sprite2)actorPool.get(i)).typeName+":::"+((Sprite2)actorPool.get(i)).frames.length+":::"+((Sprite2)actorPool.get(i)).frames[0]);
           }
       // Each visible ally is stopped and hidden, and its frameCount is taken back out of
       // attackStat for its kind.
       for (int i = 0; i < allyUnits.length; i++) {
            if (allyUnits[i].visible) {
                allyUnits[i].attackBuffTurns = 0;
                allyUnits[i].visible=false;
                attackStat[allyUnits[i].kind] -= allyUnits[i].attackBuffAmount;
            }
       }
       // Enemy images are released by the same path they were loaded from.
       for (int i = 0; i < enemyUnits.length; i++) {
           this.releaseImage(this.enemyUnits[i].framePath);
       }


       commandMode = -1;
       fightBackground = null;
       battleTopBar = null;
       battleBottomBar =null;
       bannerImage = null;
       overlayColor = 0;
       resultPending = false;
       fightState =0;
       needsInit=true;
       effectLayer = null;
       bitmapCacheB = null;
       commandMenu = null;
       battleOrder = null;
       activeOrder = null;
       aliveAllies = null;
       aliveEnemies = null;
       angerBarImage =null;
       angerFillImage = null;
       angerFullImage =null;
       damageFrameImages = null;
       iconImages = null;
       canAct = null;
       levelUpMessages = null;
       dialogMenu = null;
       // -1 marks "no selection" for the slot, cursor and target indices.
       activeSlot = -1;
       battleOrderTail = -1;
       activeOrderTail = -1;
       targetIndex = -1;
       allyTarget = -1;
       cursor = 0;


       enemyUnits = null;
       animation = null;
       allyUnits = null;
       effectAnimation = null;
       // With no player, the track is loaded directly. Otherwise the old track is stopped and
       // released first, and System.gc runs before the new load.
       if(this.soundPlayer.player==null)
       {
           if(gameData.stageScore==0)
           {
               this.soundPlayer.load("/" + 1 + ".mid", true, true,0);

           }else if(gameData.stageScore==2)
           {
               this.soundPlayer.load("/" + 6 + ".mid", true, true,0);
           }
           else {

               // Chapters share tracks in pairs: chapterIndex 5 gives 5/2+2 = 4, so "/4.mid" is
               // loaded, and chapter 4 loads the same file.
               this.soundPlayer.load("/" + (this.chapterIndex / 2 + 2) + ".mid", true, true,0);
           }
       }else
       {
           this.soundPlayer.stopPlayback(0);
           this.soundPlayer.release();
           System.gc();
           if(gameData.stageScore==0)
           {
               this.soundPlayer.load("/" + 1 + ".mid", true, true,0);

           }else if(gameData.stageScore==2)
           {
               this.soundPlayer.load("/" + 6 + ".mid", true, true,0);
           }
           else {

               this.soundPlayer.load("/" + (this.chapterIndex / 2 + 2) + ".mid", true, true,0);
           }
       }
       if (musicFlags[0] > 0) {
           this.soundPlayer.playFrom(0);
       }
       System.gc();
       // The buffers are created only when null, so they keep the size computed on the first call.
       if(backBuffer==null)
       backBuffer=Image.createImage((maxTileCol+1)*cellWidth,(maxTileRow+1)*cellHeight);
       if(rowBuffer==null)
       rowBuffer=Image.createImage((maxTileCol+1)*cellWidth,cellHeight);



       for (int i = 0; i < 6; i++) {

           this.npcHeads[i]=null;

       }
     }

    /**
     * mode 0 revives a fallen hero with 1 HP. Any other mode restores full HP and MP and loads
     * that hero's head image. Heroes with HP above 0 are untouched apart from defeated being
     * cleared.
     */
    public void reviveHeroes(int mode){
        int j=0;
       for (int i = 0; i < heroList.getCount(); i++) {
           ((Sprite2) heroList.get(i)).defeated =false;
           byte kind= ((Sprite2) heroList.get(i)).kind;
           if (hpCurrent[kind] <= 0)
          {
              if(mode==0)
              {
                   hpCurrent[kind] =1;
              }else
              {
                 hpCurrent[kind] = hpMax[kind];
                 mpCurrent[kind] = maxMp[kind];

                 npcHeads[kind]=loadImage("/npc/head"+kind+".png");

              }
           }


       }
    }

    public void removeBumpedActor(){
		removeSprite(contactActorId);
    }

    /**
     * The flags are checked in a fixed order, so when several are set only the first wins: upPressed
     * gives stepPlayer(3) even if leftPressed is also set. With no flag set, done becomes true.
     */
    public void stepByHeldKeys(){
        if(upPressed){
            stepPlayer(3);
        } else if(downPressed){
            stepPlayer(1);
        } else if(leftPressed){
            stepPlayer(2);
        } else if(rightPressed){
            stepPlayer(4);
        } else{
            done = true;
        }
    }

    // 滚动缓存地图，并补画新露出的格子
    public void scrollMap(){

        // The first call after resetFight only builds the buffer and returns without scrolling.
        if(needsInit){
            renderBuffer();
            needsInit = false;
            return;
        }
        // Starting from 1, the timer reaches 25 on the 24th call, and that call starts the fight.
        if(animTimer>0)
         {
             animTimer++;
         }
        if(animTimer<=1)
        {
            int viewX = viewColumn();
            int viewY = viewRow();
            int viewWidth = visibleColumns();
            int currentRow = visibleRows();
            // The buffer is shifted by exactly one cell per axis, so this relies on the view
            // moving at most one tile per axis between calls.
            if (bufferViewX != viewX || bufferViewY != viewY) {
                int bottomRow = viewY + currentRow - 1;
                int rightCol = viewX + viewWidth - 1;
                Graphics graphics = backBuffer.getGraphics();
                Graphics bufferGraphics = rowBuffer.getGraphics();

                bufferGraphics.setColor(colorBlack);

                // The outer test already requires one axis to differ, so this branch means exactly
                // one axis moved.
                if (bufferViewX == viewX || bufferViewY == viewY)//当至少有一方位置不动时 走下面FLAG
                {

                     int endRow = viewY + currentRow - 1;
                     int endCol = viewX + viewWidth - 1;
                    // The view moved right: content slides one cell left and the new right column
                    // is drawn. Example: bufferViewX 3, viewX 4 and a viewWidth of 10 redraws column
                    // 13.
                    if (bufferViewX < viewX)
                    {
                         drawImageIfPresent(graphics, backBuffer, -cellWidth, 0);
                        for (int j2 = viewY; j2 < viewY + currentRow; j2++) {
                            drawTile(graphics, endCol, j2, viewX, viewY);
                        }
                        bufferViewX = viewX;

                    }
                    else if (bufferViewX > viewX)
                    {
                        // The view moved left: each row is copied through rowBuffer and drawn one
                        // cell to the right, then the new left column is drawn.
                        for (int j3 = maxTileRow -0; j3 >= 0; j3--) {

                            bufferGraphics.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
                            drawImageIfPresent(bufferGraphics, backBuffer, 0, -j3 * cellHeight);
                            drawImageIfPresent(graphics, rowBuffer, cellWidth, (j3 ) * cellHeight);
                        }

                        for (int j4 = viewY; j4 < viewY + currentRow; j4++) {
                            drawTile(graphics, viewX, j4, viewX, viewY);
                        }
                        bufferViewX = viewX;
                    }   else if (bufferViewY < viewY) //当Y 缓存小于 当前Y 时
                                {
                                    drawImageIfPresent(graphics, backBuffer, 0, -cellHeight);
                                    for (int k = viewX; k < viewX + viewWidth; k++) {
                                        drawTile(graphics, k, endRow, viewX, viewY);
                                    }
                                    bufferViewY = viewY;

                                }
                                else if (bufferViewY > viewY) {
                                    // Rows are moved bottom-up so that row k2+1 is read before the
                                    // copy of row k2 overwrites it.
                                    for (int k2 = maxTileRow; k2 >= 0; k2--) {

                                        bufferGraphics.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
                                        drawImageIfPresent(bufferGraphics, backBuffer, 0, -k2 * cellHeight);
                                        drawImageIfPresent(graphics, rowBuffer, 0, (k2 + 1) * cellHeight);
                                    }
                                    for (int l2 = viewX; l2 < viewX + viewWidth; l2++) {
                                        drawTile(graphics, l2, viewY, viewX, viewY);
                                    }
                                    bufferViewY = viewY;

                                }
                }
                else if ((bufferViewX > viewX) && (bufferViewY > viewY))
                {
                    // Diagonal up-left move: content shifts right and down, then the left column
                    // and the top row are redrawn. The top row starts at viewX+1 because the left
                    // column already covered that corner.
                    for (int l = maxTileRow - 1; l >= 0; l--) {
                        bufferGraphics.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
                        drawImageIfPresent(bufferGraphics, backBuffer, 0, -l * cellHeight);
                        drawImageIfPresent(graphics,rowBuffer,cellWidth,(l + 1) * cellHeight);
                    }
                    for (int l1 = viewY; l1 < viewY + currentRow; l1++) {
                        drawTile(graphics, viewX, l1, viewX, viewY);
                    }
                    for (int i1 = viewX + 1; i1 < viewX + viewWidth; i1++) {
                        drawTile(graphics, i1, viewY, viewX, viewY);
                    }
                }
                else if ((bufferViewX < viewX) && (bufferViewY > viewY)) {
                    // Diagonal up-right move: content shifts left and down, then the right column
                    // below the top row and the whole top row are redrawn.
                    for (int i2 = maxTileRow - 1; i2 >= 0; i2--) {
                        bufferGraphics.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
                        drawImageIfPresent(bufferGraphics, backBuffer, -cellWidth, -i2 * cellHeight);
                        drawImageIfPresent(graphics, rowBuffer, 0, (i2 + 1) * cellHeight);
                    }

                    for (int j1 = viewY + 1; j1 < viewY + currentRow; j1++) {
                        drawTile(graphics, rightCol, j1, viewX, viewY);
                    }
                    for (int j2 = viewX; j2 < viewX + viewWidth; j2++) {
                        drawTile(graphics, j2, viewY, viewX, viewY);
                    }

                }   else if ((bufferViewX < viewX) && (bufferViewY < viewY)) {

                    // Diagonal down-right move: a direct self-copy shifts content up and left. The
                    // bottom row stops before the last column, which the right-column loop already
                    // drew.
                    drawImageIfPresent(graphics, backBuffer, -cellWidth, -cellHeight);
                    for (int k1 = viewY; k1 < viewY + currentRow; k1++) {
                        drawTile(graphics, rightCol, k1, viewX, viewY);
                    }
                    for (int k2 = viewX; k2 < (viewX + viewWidth) - 1; k2++) {
                        drawTile(graphics, k2, bottomRow, viewX, viewY);
                    }

                }
                 else if ((bufferViewX > viewX) && (bufferViewY < viewY))
                            {
                                // Diagonal down-left move: content shifts right and up, row by
                                // row through rowBuffer from the top, then the left column and the
                                // bottom row from viewX+1 are redrawn.
                                for (int l = 0; l < maxTileRow; l++) {
                                    bufferGraphics.fillRect(0, 0, rowBuffer.getWidth(), rowBuffer.getHeight());
                                    drawImageIfPresent(bufferGraphics, backBuffer, 0, -(l + 1) * cellHeight);
                                    drawImageIfPresent(graphics, rowBuffer, cellWidth, l * cellHeight);
                                }
                                for (int l1 = viewY; l1 < viewY + currentRow; l1++) {
                                    drawTile(graphics, viewX, l1, viewX, viewY);
                                }
                                for (int l2 = viewX + 1; l2 < viewX + viewWidth; l2++) {
                                    drawTile(graphics, l2, bottomRow, viewX, viewY);
                                }

                    }
                // Records the new origin so the next call compares against it.
                bufferViewX = viewX;
                bufferViewY = viewY;
            }

        }else{
            if (animTimer == 25) {
                animTimer=0;
                challengeFight=0;
                initFight(null, false);

            }
        }

    }

    /**
     * Converts map cell (col,row) to buffer pixels relative to the origin cell. For example, col
     * 12 with originCol 10 and a 16-pixel cell draws at x 32.
     */
    public void drawTile(Graphics graphics,int col,int row,int originCol,int originRow){
        // Cells outside the map are left as they are, not cleared.
        if(col>=mapColumns||row>= mapRows||col<0||row<0){
            return ;
        }
        graphics.setColor(colorBlack);
        graphics.fillRect((col - originCol)*cellWidth,(row - originRow)*cellHeight,cellWidth,cellHeight);
        // Tile value v selects tileImages[v-1], so 0 means an empty layer. Layer 1 is drawn after
        // layer 0, on top of it.
        if(tileValueAt(col,row,0)!=0){
            drawImageIfPresent(graphics,tileImages[tileValueAt(col,row, 0) - 1],(col - originCol)*cellWidth,(row - originRow)*cellHeight);   
        }
        if(tileValueAt(col,row, 1)>0){
            drawImageIfPresent(graphics,tileImages[tileValueAt(col,row, 1) - 1],(col - originCol)*cellWidth,(row - originRow)*cellHeight);
        }
    }




    /**
     * Blits backBuffer with a sub-tile offset and, while shaking, a small random jitter.
     */
    public void paintShaken(Graphics graphics){
		// Integer division truncates toward zero. For mapOffsetX -37 and cellWidth 16, -37/16 is -2,
		// giving -32, so shakeX = -37 + 32 = -5.
		int shakeX = mapOffsetX + Math.abs(mapOffsetX / cellWidth * cellWidth);
		int shakeY = mapOffsetY + Math.abs(mapOffsetY / cellHeight * cellHeight);
		int dx,dy;
		if(shakeOn&&shakeTicks<shakeDuration){
			// Random.nextInt() can be negative, so the remainder gives dx in -1..1 and dy in
			// -3..3. shakeTicks only counts up here, so the shake stops after shakeDuration frames
			// unless something else resets it.
			dx = (random.nextInt() % 2);
			dy = (random.nextInt() % 4);
			shakeTicks++;
		}
		else{
			dy = 0;
			dx = 0;
		}
        drawImageIfPresent(graphics,backBuffer,shakeX + dx,shakeY+dy);
    }
/*
 * Draws every screen of the game from one paint method that branches on the shared static
 * currentState. Four switch passes run in a fixed order, and each later pass draws over the earlier
 * ones. The first pass draws the tile map, actors and world effects. The second adds one panel for
 * state 22. The third adds per-state overlays such as dialogs, battle menus and status pages. The
 * fourth draws full-screen sequences: the intro, the music prompt, the title and the help pages.
 * The passes share static state (player, actorPool, heroList, the camera offsets
 * mapOffsetX/mapOffsetY, the five blast slots) with instance counters that run elsewhere. Paint also
 * changes state itself: it advances effect frames, rotates card order, loads intro map data and
 * switches currentState.
 */

/**
 * Keeps each screen's state as flat fields that paint reads every frame. Paint is not free of side
 * effects: several animations step once per call, so their speed depends on how often the canvas
 * repaints.
 */
    /**
     * Overwritten every frame on stage 42 from the "gs" variable, so setting it elsewhere has no
     * lasting effect on that stage.
     */
    static boolean useAltArt = false;
    public ParticleSystem particleSystem;
    static Image pointerImage;
    Image backImage;
    static final byte FLAG_MASK_A = 15;
    static boolean[] blastActive = new boolean[Game.SLOT_COUNT];
    static int[] blastX = new int[Game.SLOT_COUNT];
    static int[] blastY = new int[Game.SLOT_COUNT];
    SelectionGrid statusPanel;
    /**
     * Vertical bob added to the state 55 advance pointer.
     */
    int labelOffsetY;
    static String[] dialogLines;
    public int frameSkip;
    /**
     * Particle systems added by the weather spawner. All of them are drawn every frame in the
     * world branch, even when the map itself is skipped.
     */
    public SlotPool weatherParticles;
    public int[] indices;
    /**
     * A world rectangle: a blast whose centre ends inside it shows hintText. hintAreaX and hintAreaY
     * are its corner, hintAreaWidth its width and hintAreaHeight its height.
     */
    public int hintAreaX;
    public int hintAreaY;
    public Image[] cursorFrames;
    public Image[] effects;
    /**
     * Counts each time the player steps onto or off cell (16, 17). Its value modulo 6 decides
     * which choice panel opens, and the value 5 loads the ball and fire images.
     */
    public int cellStepCount;
    public boolean cellStepChanged;


    public void paint(Graphics graphics) {
        // States listed here all share the map-based world branch. Later passes may draw their own
        // overlays on top.
        switch (Game.currentState) {
            case 11:
            case 12:
            case 14:
            case 15:
            case 16:
            case 18:
            case 20:
            case 22:
            case 24:
            case 25:
            case 37:
            case 41:
            case 42:
            case 43:
            case 55:
            case 75:
                // Clears to black. The world branch clears again just before drawing the map.
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // spawn a new batch of weather particles every eighth frame
                if (this.weatherType > 0 && this.frameCounter % 8 == 0) {
                    // Each particle gets a random x across the screen width. A second roll gives
                    // sides 0 to 3 about a quarter of the time each. Side 0 moves the start up to
                    // 63 pixels left of the screen, side 3 up to 63 pixels right of it, and sides
                    // 1 and 2 keep the on-screen x.
                    int x = 0;
                    int side = 0;
                    if (this.weatherType == 1) {
                        ParticleSystem particles = new ParticleSystem(this.weatherImages, this.weatherBatchSize, 0);
                        for (int i = 0; i < this.weatherBatchSize; i++) {
                            x = Math.abs(random.nextInt() % GameCanvas.screenWidth);
                            side = Math.abs(random.nextInt() % 4);
                            if (side == 0) {
                                x = -1 * Math.abs(random.nextInt() % 64);
                            } else if (side == 3) {
                                x = Math.abs(random.nextInt() % 64) + GameCanvas.screenWidth;
                            }
                            // Start y is nextInt()%30 - 30, which lies between -59 and -1, so
                            // particles begin above the top edge. The next argument is between -1
                            // and -3. The same batch size weatherBatchSize sets both the system capacity
                            // and the loop count.
                            particles.addParticle(i, x, random.nextInt() % 30 - 30, -(Math.abs(random.nextInt() % 3) + 1), 8, GameCanvas.screenHeight / 2);
                        }
                        this.weatherParticles.add(particles);
                    } else if (this.weatherType == 2) {
                        // Style 2 differs from style 1: y is between -29 and 0, the next value is
                        // between -2 and 2, and the one after that alternates 4 and 3 between even
                        // and odd particles.
                        ParticleSystem particles = new ParticleSystem(this.weatherImages, this.weatherBatchSize, 0);
                        for (int i = 0; i < this.weatherBatchSize; i++) {
                            x = Math.abs(random.nextInt() % GameCanvas.screenWidth);
                            side = Math.abs(random.nextInt() % 4);
                            if (side == 0) {
                                x = -1 * Math.abs(random.nextInt() % 64);
                            } else if (side == 3) {
                                x = Math.abs(random.nextInt() % 64) + GameCanvas.screenWidth;
                            }
                            particles.addParticle(i, x, -1 * Math.abs(random.nextInt() % 30), random.nextInt() % 3, 4 - i % 2, GameCanvas.screenHeight / 2);
                        }
                        this.weatherParticles.add(particles);
                    }
                }
                // State 22 is in the case list above, but its world is drawn only when it was
                // entered from state 16. State 23 is tested here for the same rule.
                if (Game.currentState != 23 && Game.currentState != 22 || this.prevState == 16) {
                    // Any exception thrown while drawing the world is swallowed, and the rest of
                    // that world layer is skipped for this frame. The panels after the catch are
                    // still drawn.
                    try {
                        // The world needs a known cell size. State 9 is excluded.
                        if (this.cellWidth != 0 && this.cellHeight != 0 && Game.currentState != 9) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            // The same two calls open states 39 and 88, so every map screen builds
                            // its base layer the same way.
                            this.scrollMap();
                            this.paintShaken(graphics);
                            int fade = 0;
                            if (this.dimAlphaTarget != 0) {
                                // Overlay whose top byte is dimAlpha over a fixed low colour.
                                // Raising dimAlpha by 2 on every other frame takes about
                                // dimAlphaTarget frames to reach the target; for example, a target of
                                // 100 takes 100 frames.
                                GameCanvas.fillArea(graphics, this.dimAlpha << 24 | 0x60606, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, false);
                                if (this.frameCounter % 2 == 0 && this.dimAlpha < this.dimAlphaTarget) {
                                    this.dimAlpha += 2;
                                }
                                // fade is the current alpha capped at 120. The moonVisible image uses
                                // half of it to slide in from the left edge.
                                fade = this.dimAlpha;
                                if (fade > 120) {
                                    fade = 120;
                                }
                            }

                            if (this.particleBurstsOn) {
                                // animTick cycles from 0 to 31 and resets after passing 30. Tick
                                // 10 spawns one burst about every 32 frames, within ±29 pixels of
                                // a point 20 pixels above the screen centre.
                                if (this.animTick++ > 30) {
                                    this.animTick = 0;
                                }
                                if (this.animTick == 10) {
                                    spawnParticles(random.nextInt() % 30 + GameCanvas.screenWidth / 2, random.nextInt() % 30 + GameCanvas.screenHeight / 2 - 20, 50, 40, 0, 0, false);
                                }
                            }

                            if (this.arcVisible) {
                                // Arcs are drawn from last to first so that arc 0 ends on top.
                                // Each is a half ellipse from 0 to 180 degrees in its own
                                // rectangle.
                                for (int i = this.arcX.length - 1; i >= 0; i--) {
                                    graphics.setColor(this.colorPalette[i]);
                                    graphics.fillArc(this.arcX[i] + Game.mapOffsetX, this.arcY[i] + Game.mapOffsetY, this.arcWidths[i], this.arcHeights[i], 0, 180);
                                }
                                // Locked arcs cover the box arc with black, and the highlight at
                                // the end of the world layer is skipped.
                                if (this.arcLocked) {
                                    graphics.setColor(0);
                                    graphics.fillArc(this.boxX + Game.mapOffsetX, this.boxY + Game.mapOffsetY, this.boxWidth, this.boxHeight, 0, 180);
                                }
                            }

                            if (Game.gameData.stageScore == 42) {
                                // The flag sits at cell column 7 in the top row. Its image and the
                                // shared useAltArt flag both switch when the variable reaches 23.
                                if (lookupValue("gs") < 23) {
                                    Game.useAltArt = false;
                                    graphics.drawImage(this.menImages[0], 7 * this.cellWidth + Game.mapOffsetX, Game.mapOffsetY, 0);
                                } else {
                                    Game.useAltArt = true;
                                    graphics.drawImage(this.menImages[1], 7 * this.cellWidth + Game.mapOffsetX, Game.mapOffsetY, 0);
                                }
                            }

                            // glowing ring under the player when standing on a marked cell
                            if (this.animating) {
                                for (int i = 0; i < this.markerCols.length; i++) {
                                    // The player's cell uses the centre of the frame for the
                                    // column and the feet for the row. For example, posX 70,
                                    // frameWidth 20 and cellWidth 16 give (70+10)/16 = column 5.
                                    if ((Game.player.posX + Game.player.frameWidth / 2) / this.cellWidth == this.markerCols[i] && (Game.player.posY + Game.player.frameHeight) / this.cellHeight == this.markerRows[i]) {
                                        // The colour changes every frame through four values. The
                                        // ring is 10 pixels larger than the cell and centred on
                                        // it, and the loop stops at the first matching cell.
                                        int phase = this.frameCounter % 4;
                                        int color = 0;
                                        switch (phase) {
                                            case 0:
                                                color = 15856652;
                                                break;
                                            case 1:
                                                color = 15060001;
                                                break;
                                            case 2:
                                                color = 15046945;
                                                break;
                                            case 3:
                                                color = 3540740;
                                                break;
                                            default:
                                                break;
                                        }
                                        graphics.setColor(color);
                                        graphics.fillArc(this.markerCols[i] * this.cellWidth - 5 + Game.mapOffsetX, this.markerRows[i] * this.cellHeight - 5 + Game.mapOffsetY, this.cellWidth + 10, this.cellHeight + 10, 0, 360);
                                        break;
                                    }
                                }
                            }

                            if (this.pathImage != null) {
                                // Lines run between the centres of consecutive marked cells, while
                                // the image sits at each cell's top-left corner. The last point is
                                // drawn after the loop because the loop stops one short of it.
                                for (int i = 0; i < this.markerCols.length - 1; i++) {
                                    graphics.setColor(Game.textColor);
                                    graphics.drawLine(this.markerCols[i] * this.cellWidth + Game.mapOffsetX + this.cellWidth / 2, this.markerRows[i] * this.cellHeight + Game.mapOffsetY + this.cellHeight / 2, this.markerCols[i + 1] * this.cellWidth + Game.mapOffsetX + this.cellWidth / 2, this.markerRows[i + 1] * this.cellHeight + Game.mapOffsetY + this.cellHeight / 2);
                                    GameCanvas.drawImageIfPresent(graphics, this.pathImage, this.markerCols[i] * this.cellWidth + Game.mapOffsetX, this.markerRows[i] * this.cellHeight + Game.mapOffsetY);
                                }
                                GameCanvas.drawImageIfPresent(graphics, this.pathImage, this.markerCols[this.markerCols.length - 1] * this.cellWidth + Game.mapOffsetX, this.markerRows[this.markerCols.length - 1] * this.cellHeight + Game.mapOffsetY);
                            }

                            if (this.effects != null && Game.gameData.stageScore == 4) {
                            }

                            if (this.effectActive) {
                                if (this.effectFrame < this.frameTimer) {
                                    // The image cycles with effectFrame % 7, so effectImages must
                                    // hold at least seven frames. Actor 0's screen position is
                                    // read again on every frame.
                                    graphics.drawImage(this.effectImages[this.effectFrame % 7], this.getActorByKind(0).getScreenX() - (Game.ignoreBounds ? 0 : 15), this.getActorByKind(0).getScreenY() - (Game.ignoreBounds ? 0 : 8), 0);
                                    this.effectFrame++;
                                } else {
                                    this.effectActive = false;
                                    this.effectImages = null;
                                }
                            }

                            if (this.tileEffectActive) {
                                int shiftX = 0;
                                int shiftY = 0;
                                // The effect image is shifted per stage. Stage 6 moves it 48 left
                                // and 10 up, stage 7 moves it 28 left and 9 down, and other stages
                                // use no shift.
                                if (Game.gameData.stageScore == 6) {
                                    shiftX = 48;
                                    shiftY = 10;
                                } else if (Game.gameData.stageScore == 7) {
                                    shiftX = 28;
                                    shiftY = -9;
                                }
                                if (this.cellEffectFrame < this.cellEffectDuration) {
                                    graphics.drawImage(this.effectImages[this.cellEffectFrame % 7], Game.mapOffsetX + this.cellEffectCol * this.cellWidth - shiftX, Game.mapOffsetY + this.cellEffectRow * this.cellHeight - shiftY, 0);
                                    this.cellEffectFrame++;
                                } else {
                                    this.tileEffectActive = false;
                                    this.effectImages = null;
                                    // When the effect ends, event (3, 21) fires and the screen
                                    // switches to 11 within this paint call, so later passes
                                    // already see state 11.
                                    setGameMode(3, 21);
                                    Game.currentState = 11;
                                }
                            }

                            if (this.animating) {
                                // An item is drawn only while its enabledFlags entry is false. The
                                // cell comes through itemPathSteps[i], not from i directly.
                                for (int i = 0; i < this.indices.length; i++) {
                                    if (!this.enabledFlags[i]) {
                                        GameCanvas.drawImageIfPresent(graphics, this.frames[i], this.pathCols[this.itemPathSteps[i]] * this.cellWidth + Game.mapOffsetX, this.pathRows[this.itemPathSteps[i]] * this.cellHeight + Game.mapOffsetY);
                                    }
                                }
                            }

                            if (this.cursorFrames != null) {
                                // The test uses a point 10 pixels below the player's feet. With
                                // cellHeight 16, a player whose bottom is at y 262 tests
                                // (262+10)/16 = row 17.
                                if (!this.onTriggerCell && (Game.player.posX + Game.player.frameWidth / 2) / this.cellWidth == 16 && (Game.player.posY + Game.player.frameHeight + 10) / this.cellHeight == 17) {
                                    this.onTriggerCell = true;
                                    this.cellStepCount++;
                                    this.cellStepChanged = true;
                                }
                                // Leaving the cell also raises cellStepCount. Stepping on and then
                                // off adds 2, so the count is odd while the player stands on the
                                // cell.
                                if (this.onTriggerCell && ((Game.player.posX + Game.player.frameWidth / 2) / this.cellWidth != 16 || (Game.player.posY + Game.player.frameHeight + 10) / this.cellHeight != 17)) {
                                    this.onTriggerCell = false;
                                    this.cellStepCount++;
                                    this.cellStepChanged = true;
                                }
                                // The count cycles modulo 6. Values 1 and 3 open a choice panel on
                                // their change frame: 1 and 7 use choiceLabels, 3 and 9 use
                                // choiceLabelsAlt. cellStepChanged makes sure each change opens the
                                // panel only once.
                                if ((this.cellStepCount % 6 == 1 || this.cellStepCount % 6 == 3) && this.cellStepChanged) {
                                    this.cellStepChanged = false;
                                    this.prevState = Game.currentState;
                                    this.choiceTimeout = 4500;
                                    String[] strings = this.choiceLabels;
                                    int panelWidth = GameCanvas.screenWidth - 50;
                                    // The alternate labels use a panel 30 pixels narrower and show
                                    // the item frames as icons.
                                    if (this.cellStepCount % 6 == 3) {
                                        strings = this.choiceLabelsAlt;
                                        panelWidth = GameCanvas.screenWidth - 80;
                                    }
                                    // The panel is centred vertically at 17 pixels per row. For
                                    // example, four labels on a 208-pixel screen give y =
                                    // (208-68)/2 = 70.
                                    this.choicePanel = new SelectionGrid(null, strings, 2, (GameCanvas.screenHeight - strings.length * 17) / 2, strings.length, 1, panelWidth);
                                    if (this.cellStepCount % 6 == 3) {
                                        this.choicePanel.icons = this.frames;
                                    }
                                    // The panel opens with no focused row and inactive, and the
                                    // screen switches to 14, where it is painted over the world.
                                    this.choicePanel.cursor = -1;
                                    this.choicePanel.active = false;
                                    Game.currentState = 14;
                                }
                                // A count of exactly 5 happens once, after the fifth step on or
                                // off the cell. It loads the path image and the fire strip (10
                                // frames of height 17), resets the message queue and the damage
                                // total, and fires event (3, 22).
                                if (this.cellStepCount == 5 && this.cellStepChanged) {
                                    this.cellStepChanged = false;
                                    this.pathImage = Game.levelArchive.getImage("/ball.i");
                                    this.effects = GameCanvas.splitImageMasked(Game.levelArchive.getImage("/fire.i"), 10, 17, -1);
                                    Game.lineList.reset();
                                    Game.lineList.add("m");
                                    Game.lineIndex = 0;
                                    setGameMode(3, 22);
                                }
                                // (cellStepCount+1)%2 picks frame 0 while the player is on the cell
                                // (odd count) and frame 1 otherwise.
                                GameCanvas.drawImageIfPresent(graphics, this.cursorFrames[(this.cellStepCount + 1) % 2], 16 * this.cellWidth + Game.mapOffsetX, 17 * this.cellHeight + Game.mapOffsetY);
                            }

                            // sort actors by the y of their feet so that nearer ones are drawn last
                            int[] footY = new int[Game.actorPool.getCount()];
                            int[] order = new int[Game.actorPool.getCount()];
                            for (int i = 0; i < footY.length; i++) {
                                footY[i] = ((Sprite2) Game.actorPool.get(i)).posY + ((Sprite2) Game.actorPool.get(i)).frameHeight;
                                order[i] = i;
                            }
                            // Selection sort on foot y, with order carrying the pool indices. For
                            // example, feet at 80, 50, 65 give the order 1, 2, 0, so the actor
                            // highest on screen is drawn first and the lowest last.
                            for (int i = 0; i < Game.actorPool.getCount() - 1; i++) {
                                int minY = footY[i];
                                int minIndex = order[i];
                                int minPos = i;
                                for (int j = i + 1; j < Game.actorPool.getCount(); j++) {
                                    if (footY[j] < minY) {
                                        minY = footY[j];
                                        minIndex = order[j];
                                        minPos = j;
                                    }
                                }
                                footY[minPos] = footY[i];
                                footY[i] = minY;
                                order[minPos] = order[i];
                                order[i] = minIndex;
                            }
                            for (int i = 0; i < order.length; i++) {
                                Sprite2 sprite = (Sprite2) Game.actorPool.get(order[i]);
                                // Only ready actors inside the view are drawn. Those of kind 0, 1
                                // or 2 also advance their own animTimer, so their animation pauses
                                // while they are off screen.
                                if (sprite.ready) {
                                    if (this.isOnScreen(sprite)) {
                                        sprite.drawAnimated(graphics, Game.mapOffsetX, Game.mapOffsetY);
                                        if (sprite.kind == 0 || sprite.kind == 1 || sprite.kind == 2) {
                                            sprite.animTimer++;
                                        }
                                    }
                                }
                            }

                            // Layer 1 is drawn after the actors so its tiles cover them. A tile
                            // value v draws tileImages[v-1], which makes 0 mean an empty cell.
                            // Only the visible rows and columns are visited.
                            if (this.animTimer == 0) {
                                for (int row = this.viewRow(); row < this.viewRow() + this.visibleRows(); row++) {
                                    for (int col = this.viewColumn(); col < this.viewColumn() + this.visibleColumns(); col++) {
                                        if (this.tileValueAt(col, row, 1) != 0) {
                                            GameCanvas.drawImageIfPresent(graphics, this.tileImages[this.tileValueAt(col, row, 1) - 1], col * this.cellWidth + Game.mapOffsetX, row * this.cellHeight + Game.mapOffsetY);
                                        }
                                    }
                                }
                            }

                            if (this.effectCount > 0) {
                                // effectFrameIndex flips between 0 and 1 on each frame that has effects. It
                                // reaches 1, then the next frame finds it at 1 or above and resets
                                // it.
                                if (this.effectFrameIndex++ >= 1) {
                                    this.effectFrameIndex = 0;
                                }
                                for (int i = 0; i < this.effectCount; i++) {
                                    this.drawEffect(graphics, i);
                                }
                            }

                            if (this.autoPlay && this.particleSystem != null) {
                                this.particleSystem.drawLayer(graphics, this.gameSpeed);
                            }

                            if (this.moonVisible) {
                                GameCanvas.drawImageIfPresent(graphics, this.moonImage, fade / 2 - this.moonImage.getWidth() - 20, 20);
                            }

                            // On even frames, the current arc and the one before it are outlined.
                            // For arcIndex 0, the box arc stands in as the one before, and the
                            // index must be from 0 to 6.
                            if (this.arcVisible && this.arcIndex >= 0 && this.arcIndex < 7 && this.frameCounter % 2 == 0 && !this.arcLocked) {
                                graphics.setColor(Game.textColor);
                                graphics.drawArc(this.arcX[this.arcIndex] + Game.mapOffsetX, this.arcY[this.arcIndex] + Game.mapOffsetY, this.arcWidths[this.arcIndex], this.arcHeights[this.arcIndex], 0, 180);
                                if (this.arcIndex == 0) {
                                    graphics.drawArc(this.boxX + Game.mapOffsetX, this.boxY + Game.mapOffsetY, this.boxWidth, this.boxHeight, 0, 180);
                                } else {
                                    graphics.drawArc(this.arcX[this.arcIndex - 1] + Game.mapOffsetX, this.arcY[this.arcIndex - 1] + Game.mapOffsetY, this.arcWidths[this.arcIndex - 1], this.arcHeights[this.arcIndex - 1], 0, 180);
                                }
                            }

                            for (int i = 0; i < Game.SLOT_COUNT; i++) {
                                if (Game.blastActive[i]) {
                                    // Draws the slot's current frame, then advances it, so the
                                    // pushback test below sees frame 1 right after frame 0 has
                                    // been shown.
                                    GameCanvas.drawImageIfPresent(graphics, this.blastFrames[Game.blastFrameIndex[i]], Game.blastX[i] + Game.mapOffsetX, Game.blastY[i] + Game.mapOffsetY);
                                    Game.blastFrameIndex[i]++;
                                    if (Game.blastFrameIndex[i] == 1) {
                                        // first frame: push the player back if caught in the blast area
                                        int left = Game.blastX[i] - this.blastFrames[0].getWidth() - 5;
                                        int top = Game.blastY[i] - this.blastFrames[0].getHeight() - 5;
                                        int right = Game.blastX[i] + this.blastFrames[0].getWidth() * 2 + 10;
                                        int bottom = Game.blastY[i] + this.blastFrames[0].getHeight() * 2 + 10;
                                        // The player must lie entirely inside the blast area. With
                                        // x 100 and a frame 20 wide, the area runs from 75 to 150.
                                        if (Game.player.posX > left && Game.player.posY > top && Game.player.posX + Game.player.frameWidth < right && Game.player.posY + Game.player.frameHeight < bottom) {
                                            // The facing is saved, changed with setDirectionAlt,
                                            // used to step the player three times with update, and
                                            // then restored, so the player ends facing as before.
                                            byte direction = Game.player.direction;
                                            Game.player.setDirectionAlt(direction);
                                            this.stepPlayer(Game.player.direction);
                                            this.stepPlayer(Game.player.direction);
                                            this.stepPlayer(Game.player.direction);
                                            Game.player.setDirection(direction);
                                        }
                                    } else if (Game.blastFrameIndex[i] >= this.blastFrames.length) {
                                        Game.blastActive[i] = false;
                                        int centerX = Game.blastX[i] + this.blastFrames[0].getWidth() / 2;
                                        int centerY = Game.blastY[i] + this.blastFrames[0].getHeight() / 2;
                                        if (centerX >= this.hintAreaX && centerX <= this.hintAreaX + this.hintAreaWidth && centerY >= this.hintAreaY && centerY <= this.hintAreaY + this.hintAreaHeight) {
                                            this.runScript(this.hintText);
                                        }
                                    }
                                }
                            }

                            // darken everything but a 64x64 window around the player
                            if (this.spotlightOn) {
                                int windowX = Game.player.targetY + Game.player.frameWidth / 2 - 32;
                                int windowY = Game.player.targetX + Game.player.frameHeight / 2 - 32;
                                graphics.setColor(0);
                                // Four black rectangles cover everything outside the 64-pixel
                                // square: above it, below it, left of it and right of it.
                                graphics.fillRect(0, 0, GameCanvas.screenWidth, windowY);
                                graphics.fillRect(0, windowY + 64, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                graphics.fillRect(0, windowY, windowX, 64);
                                graphics.fillRect(windowX + 64, windowY, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                // spotlightCorner is drawn in all four corners of the window. Three
                                // transforms mirror it so its edges face the centre.
                                GameCanvas.drawImageIfPresent(graphics, this.spotlightCorner, windowX, windowY);
                                GameCanvas.drawSprite(graphics, this.spotlightCorner, windowX + (64 - this.spotlightCorner.getWidth()), windowY, Sprite.TRANS_MIRROR);
                                GameCanvas.drawSprite(graphics, this.spotlightCorner, windowX + (64 - this.spotlightCorner.getWidth()), windowY + (64 - this.spotlightCorner.getHeight()), Sprite.TRANS_ROT180);
                                GameCanvas.drawSprite(graphics, this.spotlightCorner, windowX, windowY + (64 - this.spotlightCorner.getHeight()), Sprite.TRANS_MIRROR_ROT180);
                            }
                        }

                        // Particle systems are drawn whether or not the map was drawn, and they
                        // lie above every world layer.
                        for (int i = 0; i < this.weatherParticles.getCount(); i++) {
                            ((ParticleSystem) this.weatherParticles.get(i)).drawFrame(graphics);
                        }
                    } catch (Exception e) {
                    }

                    // A band 40 pixels tall from five pixels above the battle menu, edged with two
                    // highlight lines. Arrows sit 11 pixels down at both sides, and the right one
                    // is drawn mirrored.
                    if (this.battleMenu != null && Game.currentState == 16) {
                        GameCanvas.fillArea(graphics, Game.argbColor, 0, this.battleMenu.originY - 5, GameCanvas.screenWidth, 40, false);
                        graphics.setColor(Game.colorHighlight);
                        graphics.drawLine(0, this.battleMenu.originY - 5, GameCanvas.screenWidth, this.battleMenu.originY - 5);
                        graphics.drawLine(0, this.battleMenu.originY + 35, GameCanvas.screenWidth, this.battleMenu.originY + 35);
                        this.battleMenu.paint(graphics);
                        GameCanvas.drawImageIfPresent(graphics, this.cardArrow, this.battleMenu.originX - 5, this.battleMenu.originY + 11);
                        GameCanvas.drawSprite(graphics, this.cardArrow, this.battleMenu.originX + this.battleMenu.getGridWidth() - 1, this.battleMenu.originY + 11, Sprite.TRANS_MIRROR);
                    }

                    if (this.battleItemMenu != null) {
                        // For its first two frames, the panel shows only a small centred
                        // placeholder and then leaves the switch. Those frames skip the mini map,
                        // toast, marquee and shutter.
                        if (this.openFrames <= 1) {
                            drawPanel(graphics, (GameCanvas.screenWidth - 20) / 2, (GameCanvas.screenHeight - 20) / 2, 20, 20, true);
                            this.openFrames++;
                            break;
                        }
                        this.drawItemList(graphics);
                    }

                    // mini map in the top right corner
                    if (this.miniMapVisible) {
                        // The map is a disc 30 pixels wide, 10 pixels in from the top right
                        // corner. Its centre is miniMapX, miniMapY.
                        int size = 30;
                        this.miniMapX = GameCanvas.screenWidth - 10 - size / 2;
                        this.miniMapY = 10 + size / 2;
                        int left = GameCanvas.screenWidth - 10 - size;
                        int top = 10;
                        graphics.setColor(65280);
                        graphics.fillArc(left - 2, top - 2, size + 4, size + 4, 0, 360);
                        int baseX = left + this.miniMapOffsetX;
                        int baseY = top + this.miniMapOffsetY;
                        // The line runs from the centre to a point offset by miniMapOffsetX minus
                        // the player's column. For example, offset 20 and column 12 place the
                        // target 8 pixels right of the centre.
                        int targetX = baseX + (this.miniMapX - left - Game.player.posX / this.cellWidth);
                        int targetY = baseY + (this.miniMapY - top - Game.player.posY / this.cellHeight);
                        // The clip keeps the line and the marker inside the disc's inner area. It
                        // is then widened again so the banner can be drawn centred on the disc.
                        graphics.setClip(left + 2, top + 2, size - 4, size - 4);
                        graphics.setColor(Game.colorHighlight);
                        graphics.drawLine(targetX, targetY, this.miniMapX, this.miniMapY);
                        graphics.drawArc(targetX, targetY, 1, 1, 0, 360);
                        graphics.drawArc(targetX - 1, targetY - 1, 2, 2, 0, 360);
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        graphics.drawImage(this.miniMapImage, this.miniMapX - this.miniMapImage.getWidth() / 2, this.miniMapY - this.miniMapImage.getHeight() / 2, anchorTopLeft);
                    }

                    // Text longer than four characters gets an 85-pixel toast with text at x 13.
                    // Exactly four characters get a 70-pixel toast with text at x 10, and shorter
                    // text gets the same toast with text at x 16.
                    if (this.toastText != null) {
                        if (this.toastText.length() > 4) {
                            drawPanelWithImages(graphics, Game.toastBackground, 0, 0, 85, 30, true);
                            Game.textRenderer.drawString(this.toastText, 13, 7, -31744, graphics);
                        } else {
                            drawPanelWithImages(graphics, Game.toastBackground, 0, 0, 70, 30, true);
                            if (this.toastText.length() >= 4) {
                                Game.textRenderer.drawString(this.toastText, 10, 7, -31744, graphics);
                            } else {
                                Game.textRenderer.drawString(this.toastText, 16, 7, -31744, graphics);
                            }
                        }
                    }

                    if (Game.currentState == 11 && Game.gameMode == 5) {
                        graphics.drawImage(this.button1Image, 0, GameCanvas.screenHeight - 22, anchorTopLeft);
                        graphics.drawImage(this.button2Image, GameCanvas.screenWidth - 58, GameCanvas.screenHeight - 22, anchorTopLeft);
                        graphics.setClip(40, GameCanvas.screenHeight - 18, GameCanvas.screenWidth - 108, 24);
                        // Clipped to a band between the two buttons and scrolled left one pixel
                        // per screenTick step, restarting every 100. It is drawn twice, one pixel
                        // apart, for a shadow.
                        Game.textRenderer.drawString("按＃号键进入秘籍商城", 81 - this.screenTick % 100, GameCanvas.screenHeight - 18, -16777216, graphics);
                        Game.textRenderer.drawString("按＃号键进入秘籍商城", 80 - this.screenTick % 100, GameCanvas.screenHeight - 18, -1, graphics);
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }

                    // shutter transition made of eight vertical stripes
                    if (this.animTimer > 0) {
                        graphics.setColor(Game.colorBlack);
                        for (int i = 0; i < 8; i++) {
                            // Stripe i starts once animTimer/3 reaches i-1. The two stripes being
                            // revealed grow from their centres, and earlier ones are full. For
                            // example, with screenWidth 176 and animTimer 4, stripe 0 is full at 0
                            // and 22 wide, stripe 1 starts at x 26 and is 12 wide, and stripe 2
                            // starts at x 54 and is 3 wide.
                            if (this.animTimer / 3 >= i - 1) {
                                graphics.fillRect(i * (GameCanvas.screenWidth / 8) + GameCanvas.screenWidth / 8 / 2 - (this.animTimer / 3 != i && this.animTimer / 3 + 1 != i ? GameCanvas.screenWidth / 8 / 2 : (this.animTimer / 3 == i ? this.animTimer - 3 * i + 3 : this.animTimer - 3 * (i - 1)) * (GameCanvas.screenWidth / 8 / 2) / 6), 0, this.animTimer / 3 != i && this.animTimer / 3 + 1 != i ? GameCanvas.screenWidth / 8 : (this.animTimer / 3 == i ? this.animTimer - 3 * i + 3 : this.animTimer - 3 * (i - 1)) * (GameCanvas.screenWidth / 8 / 6), GameCanvas.screenHeight);
                            }
                        }
                    }
                }
                break;
            case 39:
                // Shop screen: the map is drawn as the backdrop, then the shop and status panels
                // over it.
                this.scrollMap();
                this.paintShaken(graphics);
                if (this.shopPanel != null) {
                    this.shopPanel.paint(graphics);
                }
                if (this.statusPanel != null) {
                    this.statusPanel.paint(graphics);
                }
                break;
            case 44:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Shows the text of the chosen entry. Three entries add a second line showing a
                // stored byte count and how many remain to a limit: 2 for saveData[0], 3 for
                // saveData[5] and 5 for saveData[6]. For example, a count of 1 against a limit of
                // 3 shows 1 and 2.
                drawWrappedText(graphics, this.menuLabels[this.menuIndex2], 20, 20, GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 40, 12, -1, 0);
                if (this.menuIndex2 == 1) {
                    if (this.saveData[0] == 1 || this.saveData[0] == 0) {
                        drawWrappedText(graphics, new StringBuffer().append(this.menuLabels[12]).append(this.formatNumber(this.saveData[0])).append(this.menuLabels[13]).append(this.formatNumber(2 - this.saveData[0])).append(this.menuLabels[14]).toString(), 20, 140, GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 140, 12, -1, 0);
                    }
                } else if (this.menuIndex2 == 10) {
                    if (this.saveData[5] < 3) {
                        drawWrappedText(graphics, new StringBuffer().append(this.menuLabels[12]).append(this.formatNumber(this.saveData[5])).append(this.menuLabels[13]).append(this.formatNumber(3 - this.saveData[5])).append(this.menuLabels[14]).toString(), 20, 140, GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 140, 12, -1, 0);
                    }
                } else if (this.menuIndex2 == 3 && this.saveData[6] < 5) {
                    drawWrappedText(graphics, new StringBuffer().append(this.menuLabels[12]).append(this.formatNumber(this.saveData[6])).append(this.menuLabels[13]).append(this.formatNumber(5 - this.saveData[6])).append(this.menuLabels[14]).toString(), 20, 140, GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 140, 12, -1, 0);
                }
                // Labels for the left and right soft keys.
                this.drawText(graphics, "确定", 2, GameCanvas.screenHeight - 18, -16777216, -1);
                this.drawText(graphics, "取消", GameCanvas.screenWidth - 26, GameCanvas.screenHeight - 18, -16777216, -1);
                break;
            case 45:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Centred as a 72-pixel string, which is six characters at 12 pixels each.
                this.drawText(graphics, "发送中。。。", (GameCanvas.screenWidth - 72) / 2, (GameCanvas.screenHeight - 18) / 2, -16777216, -1);
                break;
            case 46:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The result text is hidden while a result is still pending. confirmFlag 1 picks
                // the first of the two texts.
                if (!this.resultPending) {
                    this.drawText(graphics, this.confirmFlag == 1 ? "发送成功" : "发送失败", (GameCanvas.screenWidth - 48) / 2, (GameCanvas.screenHeight - 18) / 2, -16777216, -1);
                }
                // On success, the entry's hint is shown directly, except for entries 1, 10 and 3.
                // Those need their stored count to be at least 1, 2 or 4.
                if (this.confirmFlag == 1) {
                    if (this.menuIndex2 != 1 && this.menuIndex2 != 10 && this.menuIndex2 != 3) {
                        drawWrappedText(graphics, this.hintTexts[this.menuIndex2], (GameCanvas.screenWidth - 120) / 2, (GameCanvas.screenHeight - 18) / 2 + 20, 120, 120, 12, -1, 0);
                    } else if (this.menuIndex2 == 1) {
                        if (this.saveData[0] >= 1) {
                            drawWrappedText(graphics, this.hintTexts[this.menuIndex2], (GameCanvas.screenWidth - 120) / 2, (GameCanvas.screenHeight - 18) / 2 + 20, 120, 120, 12, -1, 0);
                        }
                    } else if (this.menuIndex2 == 10) {
                        if (this.saveData[5] >= 2) {
                            drawWrappedText(graphics, this.hintTexts[this.menuIndex2], (GameCanvas.screenWidth - 120) / 2, (GameCanvas.screenHeight - 18) / 2 + 20, 120, 120, 12, -1, 0);
                        }
                    } else if (this.menuIndex2 == 3 && this.saveData[6] >= 4) {
                        drawWrappedText(graphics, this.hintTexts[this.menuIndex2], (GameCanvas.screenWidth - 120) / 2, (GameCanvas.screenHeight - 18) / 2 + 20, 120, 120, 12, -1, 0);
                    }
                }
                this.drawText(graphics, "确定", 2, GameCanvas.screenHeight - 18, -16777216, -1);
                break;
            case 47:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Typewriter: one more character every two screenTick steps. Once the half-tick
                // count exceeds the text length by 15, the screen switches to the closing line.
                // For a text of 60 characters, that happens at screenTick 150.
                if (this.screenTick / 2 > "戚继光：所有将士听令，为了祖国，冲锋！这天，在抗击倭寇的战场上，来自各个朝代的英雄同时参战，为了保卫他们的祖国。。。。。。。".length() + 15) {
                    drawWrappedText(graphics, "全剧终", (GameCanvas.screenWidth - 36) / 2, (GameCanvas.screenHeight - 18) / 2, 40, 14, 12, -1, 0);
                    break;
                }
                drawWrappedText(graphics, this.screenTick / 2 < "戚继光：所有将士听令，为了祖国，冲锋！这天，在抗击倭寇的战场上，来自各个朝代的英雄同时参战，为了保卫他们的祖国。。。。。。。".length() ? "戚继光：所有将士听令，为了祖国，冲锋！这天，在抗击倭寇的战场上，来自各个朝代的英雄同时参战，为了保卫他们的祖国。。。。。。。".substring(0, this.screenTick / 2) : "戚继光：所有将士听令，为了祖国，冲锋！这天，在抗击倭寇的战场上，来自各个朝代的英雄同时参战，为了保卫他们的祖国。。。。。。。", (GameCanvas.screenWidth - 156) / 2, (GameCanvas.screenHeight - 156) / 2, 156, 156, 12, -1, 0);
                break;
            case 48:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                for (int i = 0; i < this.menuItems.length; i++) {
                    if (this.selectedIndex == i) {
                        graphics.setColor(-7760159);
                        // Each item is centred at 12 pixels per character on rows 16 apart. The
                        // selected one gets a bar 10 pixels wider on each side, with its text in
                        // black.
                        graphics.fillRect((GameCanvas.screenWidth - this.menuItems[i].length() * 12) / 2 - 10, (GameCanvas.screenHeight - this.menuItems.length * 16) / 2 + i * 16 - 2, this.menuItems[i].length() * 12 + 20, 16);
                        Game.textRenderer.drawString(this.menuItems[i], (GameCanvas.screenWidth - this.menuItems[i].length() * 12) / 2, (GameCanvas.screenHeight - this.menuItems.length * 16) / 2 + i * 16, -16777216, graphics);
                    } else {
                        // The last item, when not selected, blinks between two colours every two
                        // frames. All other items are drawn in white.
                        Game.textRenderer.drawString(this.menuItems[i], (GameCanvas.screenWidth - this.menuItems[i].length() * 12) / 2, (GameCanvas.screenHeight - this.menuItems.length * 16) / 2 + i * 16, i == this.menuItems.length - 1 ? this.frameCounter / 2 % 2 == 0 ? -16583407 : -1 : -1, graphics);
                    }
                    // A status label follows items 8, 2, 3 and 0 when their stored byte (saveData
                    // 2, 3, 4 and 6) has passed its threshold.
                    if (i == 8 && this.saveData[2] > 0) {
                        Game.textRenderer.drawString("已开启", (GameCanvas.screenWidth - this.menuItems[i].length() * 12) / 2 + this.menuItems[i].length() * 12 + 15, (GameCanvas.screenHeight - this.menuItems.length * 16) / 2 + i * 16, -1, graphics);
                    } else if (i == 2 && this.saveData[3] > 0) {
                        Game.textRenderer.drawString("已开启", (GameCanvas.screenWidth - this.menuItems[i].length() * 12) / 2 + this.menuItems[i].length() * 12 + 15, (GameCanvas.screenHeight - this.menuItems.length * 16) / 2 + i * 16, -1, graphics);
                    } else if (i == 3 && this.saveData[4] > 0) {
                        Game.textRenderer.drawString("已开启", (GameCanvas.screenWidth - this.menuItems[i].length() * 12) / 2 + this.menuItems[i].length() * 12 + 15, (GameCanvas.screenHeight - this.menuItems.length * 16) / 2 + i * 16, -1, graphics);
                    } else if (i == 0 && this.saveData[6] > 4) {
                        Game.textRenderer.drawString("已开启", (GameCanvas.screenWidth - this.menuItems[i].length() * 12) / 2 + this.menuItems[i].length() * 12 + 15, (GameCanvas.screenHeight - this.menuItems.length * 16) / 2 + i * 16, -1, graphics);
                    }
                }
                Game.textRenderer.drawString("确定", 3, GameCanvas.screenHeight - 18, -1, graphics);
                Game.textRenderer.drawString("返回", GameCanvas.screenWidth - 27, GameCanvas.screenHeight - 18, -1, graphics);
                break;
            case 50:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(-7760159);
                // The highlight bar moves 20 pixels per option. The description below comes from
                // menuLabels 1 or 3, depending on the selection.
                graphics.fillRect((GameCanvas.screenWidth - 72) / 2 - 10, 18 + this.selectedIndex * 20, 92, 16);
                Game.textRenderer.drawString("开启正版游戏", (GameCanvas.screenWidth - 72) / 2, 20, this.selectedIndex == 0 ? -16777216 : -1, graphics);
                Game.textRenderer.drawString("买断本游戏", (GameCanvas.screenWidth - 60) / 2, 40, this.selectedIndex == 1 ? -16777216 : -1, graphics);
                drawWrappedText(graphics, this.menuLabels[this.selectedIndex == 0 ? 1 : 3], 20, 85, GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 40, 12, -1, 0);
                Game.textRenderer.drawString("确定", 3, GameCanvas.screenHeight - 18, -1, graphics);
                Game.textRenderer.drawString("返回", GameCanvas.screenWidth - 27, GameCanvas.screenHeight - 18, -1, graphics);
                break;
            case 51: {
                // prize wheel
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Two nested rectangles make the frame. The inner one flashes to a second colour
                // on even frames after the wheel has stopped with the result showing.
                graphics.setColor(-5626);
                graphics.fillRect(8, 4, GameCanvas.screenWidth - 16, GameCanvas.screenHeight - 41);
                graphics.setColor(-5716245);
                if (this.secondStepOpen && this.confirmOpen && this.gambleRoll == 0 && this.frameCounter % 2 == 0) {
                    graphics.setColor(-1517829);
                }
                graphics.fillRect(10, 6, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 45);
                int offsetX = 0;
                int offsetY = 0;
                if (this.secondStepOpen) {
                    // slots run clockwise around the rim
                    for (int i = 0; i < this.randomKinds.length; i++) {
                        // The slots walk clockwise around a rectangle, 25 pixels apart across and
                        // 30 down. Slots 1 to 5 go right, 6 to 10 go down, 11 to 15 go left and 16
                        // onward go up. Slot 7, for example, sits at offset (125, 60).
                        if (i < 6 && i > 0) {
                            offsetX += 25;
                        } else if (i >= 6 && i < 11) {
                            offsetY += 30;
                        } else if (i >= 11 && i < 16) {
                            offsetX -= 25;
                        } else if (i != 0) {
                            offsetY -= 30;
                        }
                        graphics.drawImage(this.dialogImages[this.randomKinds[i]], 15 + offsetX, 15 + offsetY, anchorTopLeft);
                        // The current slot gets a border that changes colour every two frames.
                        if (this.selectedIndex == i) {
                            if (this.frameCounter / 2 % 2 == 0) {
                                graphics.setColor(-16449021);
                            } else {
                                graphics.setColor(-5176829);
                            }
                            graphics.drawRect(13 + offsetX, 13 + offsetY, 20, 20);
                        }
                    }
                    if (this.gambleRoll != 0) {
                        if (this.gambleRoll > 1) {
                            if (this.gambleRoll != 101) {
                                this.gambleRoll--;
                                this.spinTicks++;
                            }
                            // The step interval is 9 - gambleRoll/10. At 101 the threshold is -1,
                            // so the selection steps every frame. At 50, spinTicks climbs from 1
                            // to 5 before stepping, one step every 5 frames. At 5, it steps every
                            // 10 frames, so the wheel slows down.
                            if (this.spinTicks > 9 - this.gambleRoll / 10) {
                                this.spinTicks = 0;
                                this.selectedIndex++;
                                if (this.selectedIndex >= this.randomKinds.length) {
                                    this.selectedIndex = 0;
                                }
                            }
                        } else if (this.gambleRoll == 101) {
                            this.selectedIndex++;
                            if (this.selectedIndex >= this.randomKinds.length) {
                                this.selectedIndex = 0;
                            }
                        } else if (this.gambleRoll == 1) {
                            // At 1 the wheel stops and grantReward runs once for the landing slot.
                            // Its text stays in resultText for display.
                            this.gambleRoll = 0;
                            this.resultText = this.grantReward(this.randomKinds[this.selectedIndex]);
                        }
                    }
                    // While the wheel is stopped with the result open, only the result and the
                    // continue key are shown. Otherwise the stop key and the stop prompt are
                    // drawn.
                    if (this.confirmOpen) {
                        if (this.gambleRoll == 0 && this.resultText != null) {
                            drawWrappedText(graphics, this.resultText, (GameCanvas.screenWidth - 96) / 2, 20 + (GameCanvas.screenHeight - 92) / 2, 96, 30, 12, -16777216, 0);
                            Game.textRenderer.drawString("继续", (GameCanvas.screenWidth - 24) / 2, GameCanvas.screenHeight - 18, -1, graphics);
                        }
                        break;
                    }
                    Game.textRenderer.drawString("停止", (GameCanvas.screenWidth - 24) / 2, GameCanvas.screenHeight - 18, -1, graphics);
                    Game.textRenderer.drawString("按确定键停止转动", (GameCanvas.screenWidth - 96) / 2, 20 + (GameCanvas.screenHeight - 92) / 2, -16777216, graphics);
                    break;
                }
                // When the wheel is inactive, confirmOpen picks between the opening prompt and a
                // second prompt, each with confirm and back keys.
                if (!this.confirmOpen) {
                    drawWrappedText(graphics, "轮盘抽奖一次投注５００金钱，有几率获得神器哦！是否现在开始？", (GameCanvas.screenWidth - 120) / 2, 40, 120, 120, 12, -16777216, 0);
                    Game.textRenderer.drawString("确定", 3, GameCanvas.screenHeight - 18, -1, graphics);
                    Game.textRenderer.drawString("返回", GameCanvas.screenWidth - 27, GameCanvas.screenHeight - 18, -1, graphics);
                    break;
                }
                drawWrappedText(graphics, "你的金钱不足，是否立即获得５０００金钱？点击确定进入收费", (GameCanvas.screenWidth - 120) / 2, 40, 120, 120, 12, -16777216, 0);
                Game.textRenderer.drawString("确定", 3, GameCanvas.screenHeight - 18, -1, graphics);
                Game.textRenderer.drawString("返回", GameCanvas.screenWidth - 27, GameCanvas.screenHeight - 18, -1, graphics);
                break;
            }
            case 52:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawWrappedText(graphics, "支持正版，请使用手机进行游戏！", (GameCanvas.screenWidth - 156) / 2, (GameCanvas.screenHeight - 120) / 2, 156, 120, 12, -1, 0);
                Game.textRenderer.drawString("确定", 3, GameCanvas.screenHeight - 18, -1, graphics);
                break;
            case 53:
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawWrappedText(graphics, "极速３Ｄ赛车大作！轻轻一按，马上使出华丽的漂移，外星人，拉灯等各路原创人物恶搞登场！各式充满破坏力道具让你咋舌地虐待对手！嘿，又是谁乱扔导弹啦！", (GameCanvas.screenWidth - 170) / 2, GameCanvas.screenHeight - 115, 170, 80, 12, -1, 0);
                drawWrappedText(graphics, "是否立即下载梦幻卡丁车３？", (GameCanvas.screenWidth - 150) / 2, GameCanvas.screenHeight - 40, 160, 20, 12, -1, 0);
                graphics.setColor(16777215);
                // A white frame 2 pixels wide around the image, which is centred horizontally 5
                // pixels from the top.
                graphics.fillRect((GameCanvas.screenWidth - this.moreImage.getWidth()) / 2 - 2, 3, this.moreImage.getWidth() + 4, this.moreImage.getHeight() + 4);
                graphics.drawImage(this.moreImage, (GameCanvas.screenWidth - this.moreImage.getWidth()) / 2, 5, anchorTopLeft);
                Game.textRenderer.drawString("确定", 3, GameCanvas.screenHeight - 18, -1, graphics);
                Game.textRenderer.drawString("离开", GameCanvas.screenWidth - 27, GameCanvas.screenHeight - 18, -1, graphics);
                break;
            case 88:
                // Draws the map as the backdrop, then the dialog panel over it.
                this.scrollMap();
                this.paintShaken(graphics);
                if (this.dialogPanel != null) {
                    this.dialogPanel.paint(graphics);
                }
                break;
            case 89:
                // The box is sized from the first line's length at 12 pixels per character plus
                // 20, and 15 pixels per line plus 10. Each line is centred on its own length.
                drawPanel(graphics, (GameCanvas.screenWidth - this.wrappedLines[0].length() * 12) / 2 - 10, (GameCanvas.screenHeight - this.wrappedLines.length * 15) / 2, this.wrappedLines[0].length() * 12 + 20, this.wrappedLines.length * 15 + 10, true);
                for (int i = 0; i < this.wrappedLines.length; i++) {
                    this.drawText(graphics, this.wrappedLines[i], (GameCanvas.screenWidth - this.wrappedLines[i].length() * 12) / 2, (GameCanvas.screenHeight - this.wrappedLines.length * 15) / 2 + 5 + i * 15, -256, -7258365);
                }
                break;
            default:
                break;
        }

        // Second pass: state 22 adds its panel after the world has been drawn.
        switch (Game.currentState) {
            case 22:
                this.itemTargetMenu.paint(graphics);
                break;
            default:
                break;
        }

        // Third pass: per-state overlays drawn over anything from the first pass.
        switch (Game.currentState) {
            case 8: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Returns before drawing the bar, which also skips the last pass and the final
                // clip reset for this frame.
                if (this.actionIndex <= 0) {
                    return;
                }
                graphics.setColor(16768000);
                int margin = 6;
                // The bar grows 10 pixels per point, up to 115. For example, hpValue 9 gives 90
                // and hpValue 12 is capped at 115.
                int barWidth = this.introTicks * 10;
                if (barWidth > 115) {
                    barWidth = 115;
                }
                graphics.fillRect(GameCanvas.offsetX + 6, 118, barWidth, 12);
                drawPanel(graphics, GameCanvas.offsetX + 4, 118, 120, 13, false);
                int blink = this.screenTick % 2;
                if (Game.lineIndex * 120 / this.actionIndex > 180) {
                    int glowWidth = 180;
                }
                drawWrappedText(graphics, this.helpTexts[this.lastRoll], (GameCanvas.screenWidth - 156) / 2, 148, 156, 72, 12, -1, 0);
                break;
            }
            case 9: {
                System.out.println(new StringBuffer().append("bgImg----------------::::::").append(this.backImage).toString());
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.actionIndex <= 0) {
                    return;
                }
                graphics.setColor(16768000);
                int margin = 6;
                // The bar is lineIndex as a share of actionIndex, scaled to 115. For example, 30
                // of 60 gives 57 pixels.
                int barWidth = Game.lineIndex * 115 / this.actionIndex;
                if (barWidth > 115) {
                    barWidth = 115;
                }
                graphics.fillRect(GameCanvas.offsetX + 6, 118, barWidth, 12);
                drawPanel(graphics, GameCanvas.offsetX + 4, 118, 120, 13, false);
                int blink = this.screenTick % 2;
                int glowWidth = Game.lineIndex * 120 / this.actionIndex;
                int glowFull = 0;
                if (glowWidth > 180) {
                    int full = 1;
                    int clipped = 180;
                }
                drawWrappedText(graphics, this.helpTexts[this.lastRoll], (GameCanvas.screenWidth - 156) / 2, 148, 156, 72, 12, -1, 0);
                break;
            }
            case 12: {
                // One chance in five per frame to move to the next of three portrait frames,
                // wrapping from 2 back to 0.
                if (Math.abs(random.nextInt()) % 5 == 0) {
                    if (this.expressionFrame >= 2) {
                        this.expressionFrame = 0;
                    } else {
                        this.expressionFrame++;
                    }
                }
                // The overlay sits 17 pixels above the actor of headType, with a random 0 or 1
                // pixel jitter. The null test looks at a randomly chosen frame, not the one drawn.
                if (this.expressionImages[Math.abs(random.nextInt()) % 3] != null && this.expressionType > 0) {
                    graphics.drawImage(this.expressionImages[this.expressionFrame], this.getActorByActorId(this.headType).getScreenX(), this.getActorByActorId(this.headType).getScreenY() - 17 + Math.abs(random.nextInt()) % 2, 0);
                }
                if (Game.chatLines != null) {
                }
                int headX = 0;
                int headY = 0;
                // Speaker 0 gets its head and name plate at the left. Others get them at the
                // right, placed from the head image's size when there is one.
                if (this.npcId == 0 && Game.chatLines != null) {
                    int leftX = 2;
                    int baseY = 204 - this.headImage.getHeight();
                    drawPanel(graphics, leftX - 3, baseY - 48, 46, 46, true);
                    graphics.drawImage(this.headImage, leftX, baseY - 45, 0);
                    drawPanel(graphics, leftX + 40 + 3, baseY - 12 - 12, 56, 26, true);
                    this.drawText(graphics, this.chatName, leftX + 40 + 13, baseY - 3 - 12, Game.textColor, 0);
                } else if (this.npcId != 0 && Game.chatLines != null) {
                    if (this.headImage != null) {
                        headX = 174 - this.headImage.getWidth();
                    }
                    if (this.headImage != null) {
                        headY = 204 - this.headImage.getHeight();
                    }
                    if (this.headImage != null) {
                        drawPanel(graphics, headX - 3, headY - 48, 46, 46, true);
                        graphics.drawImage(this.headImage, headX, headY - 45, 0);
                    }
                    drawPanel(graphics, headX - 53, headY - 44 + 12, 50, 24, true);
                    this.drawText(graphics, this.chatName, headX - 43, headY - 40 + 12, Game.textColor, 0);
                }
                int shown = 0;
                // Lines are 16 pixels apart, starting at chatLines[chatTopLine] and stopping after chatPageLines
                // lines or at the end of the array.
                for (int line = this.chatTopLine; line < Game.chatLines.length; line++) {
                    this.drawText(graphics, Game.chatLines[line], 18, 164 + (line - this.chatTopLine) * 16, 0, Game.textColor);
                    shown++;
                    if (shown >= this.chatPageLines) {
                        break;
                    }
                }
                break;
            }
            case 14:
                if (this.commandMenu != null) {
                    this.commandMenu.paint(graphics);
                    // Once the panel has run three frames, it shows the current hero's name in a
                    // box above it and a row of hero icons. A frame marks the current icon.
                    if (this.commandMenu.frameCount >= 3) {
                        int panelX = this.commandMenu.originX;
                        int panelY = this.commandMenu.originY;
                        String name = ((Sprite2) Game.heroList.get(this.currentUnit)).typeName;
                        drawPanel(graphics, panelX, panelY - 25, GameCanvas.font.stringWidth(name) + 4, 24, true);
                        this.drawText(graphics, name, panelX + 2, panelY - 22, Game.colorHighlight, Game.textColor);
                        for (int i = 0; i < this.iconSets[1].length; i++) {
                            if (i == this.currentUnit) {
                                drawPanel(graphics, this.commandMenu.originX + i * (this.iconSets[1][i].getWidth() + 2) + 3, this.commandMenu.originY + 3, this.iconSets[1][i].getWidth() + 4, this.iconSets[1][i].getHeight() + 4, false);
                            }
                            GameCanvas.drawImageIfPresent(graphics, this.iconSets[1][i], this.commandMenu.originX + i * (this.iconSets[1][i].getWidth() + 2) + 5, this.commandMenu.originY + 5);
                        }
                    }
                }
                if (this.choicePanel != null) {
                    // A finished dialog blacks out the screen before the choice panel is drawn.
                    if (this.dialogBlackout) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    // The panel is drawn once cellStepCount is above zero, or at zero when
                    // dialogLines has entries.
                    if (this.cellStepCount == 0 && Game.dialogLines.length > 0 || this.cellStepCount > 0) {
                        this.choicePanel.paint(graphics);
                        // The advance pointer appears only for panels without a timeout, after
                        // their third frame, and bobs 0 to 2 pixels.
                        if (this.choiceTimeout <= 0 && this.choicePanel.frameCount > 2) {
                            GameCanvas.drawImageIfPresent(graphics, Game.pointerImage, this.choicePanel.originX + this.choicePanel.getGridWidth() - 10, this.choicePanel.originY + this.choicePanel.getGridHeight() - 18 + this.screenTick % 3);
                        }
                    }
                }
                break;
            case 18:
                this.drawStatusPage(graphics, 0);
                break;
            case 19:
            case 23:
            case 32:
            case 38:
            case 40:
                // State 23 is drawn here only when it was entered from state 19.
                if (Game.currentState == 19 || Game.currentState == 32 || Game.currentState == 38 || Game.currentState == 40 || this.prevState == 19 && (Game.currentState == 23 || Game.currentState == 22)) {
                    this.paintBattle(graphics);
                    if (this.isBoss && this.effectLayer != null) {
                        this.effectLayer.paint(graphics);
                    }
                    if (Game.currentState == 19 && this.actionPanel != null && Game.allyTurn && this.actionPanel.active) {
                        this.actionPanel.paint(graphics);
                    }
                    if (this.commandMenu != null && Game.currentState == 32 && this.commandMenu.active) {
                        this.commandMenu.paint(graphics);
                    }
                    // The unit list replaces the first two frames of state 23 with nothing.
                    if (Game.currentState == 23) {
                        if (this.openFrames <= 1) {
                            this.openFrames++;
                        } else {
                            this.drawItemList(graphics);
                        }
                    }
                    // the choice panel closes itself once its timeout has run out
                    if (this.choicePanel != null) {
                        this.choicePanel.paint(graphics);
                        // For example, a timeout of 4500 with frameMillis 50 closes the panel after
                        // 90 frames. Focus then goes back to the action panel or the unit panel,
                        // depending on which state opened it.
                        this.choiceTicks += Game.frameMillis;
                        if (this.choiceTicks >= this.choiceTimeout) {
                            this.choiceTicks = 0;
                            this.choicePanel = null;
                            System.gc();
                            if (this.prevState == 19 && this.actionPanel != null) {
                                this.actionPanel.focus();
                            }
                            if (this.prevState == 32 && this.commandMenu != null) {
                                this.commandMenu.focus();
                            }
                        }
                    }
                    if (this.dialogMenu != null) {
                        this.dialogMenu.paint(graphics);
                    }
                }
                break;
            case 20:
                this.drawTabContent(graphics);
                break;
            case 24:
                if (this.recordMenu != null) {
                    this.recordMenu.paint(graphics);
                }
                break;
            case 25:
                this.drawStatusPage(graphics, 2);
                break;
            case 37:
                this.drawStatusPage(graphics, 4);
                break;
            case 41:
                this.drawShopDialog(graphics);
                break;
            case 42:
                this.paintBeastSelect(graphics);
                break;
            case 43:
                this.paintChapterSelect(graphics);
                break;
            case 55: {
                // Talk box along the bottom, 50 pixels tall. The head image is drawn 40 pixels
                // above it.
                this.getActorIdByName(this.chatName);
                int padding = 16;
                if (Math.abs(random.nextInt()) % 5 == 0) {
                    if (this.expressionFrame >= 2) {
                        this.expressionFrame = 0;
                    } else {
                        this.expressionFrame++;
                    }
                }
                if (this.expressionImages[Math.abs(random.nextInt()) % 3] != null && this.expressionType > 0) {
                    graphics.drawImage(this.expressionImages[this.expressionFrame], this.getActorByKind(this.headType).getScreenX(), this.getActorByKind(this.headType).getScreenY() - 17 + Math.abs(random.nextInt()) % 2, 0);
                }
                drawPanelWithImages(graphics, Game.talkFrameImages, 2, GameCanvas.screenHeight - 56, GameCanvas.screenWidth - 4, 50, true);
                // Speaker 0 puts the head at the left and the name plate at the right. Otherwise
                // both are mirrored. The plate is as wide as the name plus 30 pixels.
                if (this.npcId == 0) {
                    graphics.drawImage(this.headImage, 2, GameCanvas.screenHeight - 96, 0);
                    drawPanelWithImages(graphics, Game.toastBackground, 2 + GameCanvas.screenWidth - 4 - (GameCanvas.stringWidth(this.chatName, GameCanvas.font) + padding + 14), GameCanvas.screenHeight - 80, GameCanvas.stringWidth(this.chatName, GameCanvas.font) + padding + 14, 25, true);
                    this.drawText(graphics, this.chatName, 13 + (2 + GameCanvas.screenWidth - 4) - (GameCanvas.stringWidth(this.chatName, GameCanvas.font) + padding + 14), GameCanvas.screenHeight - 72, 9518851, 0);
                } else {
                    graphics.drawImage(this.headImage, 2 + GameCanvas.screenWidth - 4 - this.headImage.getWidth(), GameCanvas.screenHeight - 96, 0);
                    drawPanelWithImages(graphics, Game.toastBackground, 2, GameCanvas.screenHeight - 80, GameCanvas.stringWidth(this.chatName, GameCanvas.font) + padding + 14, 25, true);
                    this.drawText(graphics, this.chatName, 14, GameCanvas.screenHeight - 72, 9518851, 0);
                }
                int shown = 0;
                // Lines are 18 pixels apart, with the same chatTopLine and chatPageLines window as state 12.
                for (int line = this.chatTopLine; line < Game.chatLines.length; line++) {
                    this.drawText(graphics, Game.chatLines[line], 12, GameCanvas.screenHeight - 62 + 17 + (line - this.chatTopLine) * 18, 0, 3736580);
                    shown++;
                    if (shown >= this.chatPageLines) {
                        break;
                    }
                }
                GameCanvas.drawImageIfPresent(graphics, Game.pointerImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 22 + this.labelOffsetY);
                break;
            }
            case 75:
                this.soundMenu.paint(graphics);
                // openFrames stops at 2, so the first two frames are counted and later frames leave it
                // unchanged.
                if (this.openFrames <= 1) {
                    this.openFrames++;
                }
                break;
            default:
                break;
        }

        // Fourth pass: full-screen sequences that draw over everything before them.
        switch (Game.currentState) {
            case 10:
                // opening cutscene
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Intro steps advance inside paint and reset screenTick at each change. The counter
                // is advanced outside paint, so its rate sets the pace.
                switch (this.introStep) {
                    case 0:
                        if (this.screenTick < 25) {
                            graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                            // The background slides left 3 pixels per tick inside a 176 by 72
                            // window, stopping at 64 pixels (reached at tick 22). Tick 25 moves on
                            // to step 1.
                            graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - 176) / 2 - (this.screenTick * 3 <= 64 ? this.screenTick * 3 : 64), 36, anchorTopLeft);
                            break;
                        }
                        graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                        graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - 176) / 2 - 64, 36, anchorTopLeft);
                        this.screenTick = 0;
                        this.introStep = 1;
                        break;
                    case 1:
                        graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                        graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - 176) / 2 - 64, 36, anchorTopLeft);
                        // Plays the loaded animation one frame per call, while introTexts[0]
                        // appears one character per tick.
                        if (this.effectAnimation.getFrame() < this.effectAnimation.getFrameCount() - 1) {
                            this.effectAnimation.setPosition((GameCanvas.screenWidth - 176) / 2, 36);
                            this.effectAnimation.advanceFrame();
                            this.effectAnimation.render(graphics);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            if (this.screenTick < this.introTexts[0].length()) {
                                drawWrappedText(graphics, this.introTexts[0].substring(0, this.screenTick), (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                                break;
                            }
                            drawWrappedText(graphics, this.introTexts[0], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                            break;
                        }
                        // When the animation ends, the next one loads. A load failure is
                        // swallowed, so the new Cursor is built from whatever animation then holds.
                        this.introStep = 2;
                        this.screenTick = 0;
                        try {
                            this.animation = MapLoader.load("/op2.anu", false, ImageLoader.getInstance());
                        } catch (Exception e) {
                        }
                        this.effectAnimation = new Cursor(this.animation);
                        break;
                    case 2:
                        graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                        graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - 176) / 2 - 64, 36, anchorTopLeft);
                        // The step ends only when the animation is done and the text has been
                        // fully shown for ten more ticks.
                        if (this.effectAnimation.getFrame() >= this.effectAnimation.getFrameCount() - 1 && this.screenTick >= this.introTexts[1].length() + 10) {
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            drawWrappedText(graphics, this.introTexts[1], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                            this.introStep = 3;
                            this.screenTick = 0;
                            break;
                        }
                        this.effectAnimation.setPosition((GameCanvas.screenWidth - 176) / 2, 36);
                        if (this.effectAnimation.getFrame() < this.effectAnimation.getFrameCount() - 1) {
                            this.effectAnimation.advanceFrame();
                        }
                        this.effectAnimation.render(graphics);
                        // two white frames, then two black frames, as a flash
                        if (this.screenTick != this.introTexts[1].length() + 6 && this.screenTick != this.introTexts[1].length() + 7) {
                            // Ticks L+6 and L+7 after a text of length L fill white, and L+8 and
                            // L+9 fill black.
                            if (this.screenTick == this.introTexts[1].length() + 8 || this.screenTick == this.introTexts[1].length() + 9) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            }
                        } else {
                            graphics.setColor(-1);
                            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        }
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (this.screenTick < this.introTexts[1].length()) {
                            drawWrappedText(graphics, this.introTexts[1].substring(0, this.screenTick), (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                            break;
                        }
                        drawWrappedText(graphics, this.introTexts[1], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                        break;
                    case 3:
                        // For 20 ticks, a black band and the overlay rise 7 pixels per tick across
                        // the window.
                        if (this.screenTick < 20) {
                            graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                            graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - 176) / 2 - 64, 36, anchorTopLeft);
                            graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                            graphics.setColor(0);
                            graphics.fillRect((GameCanvas.screenWidth - 176) / 2, 144 - this.screenTick * 7, 176, 276);
                            graphics.drawImage(this.introOverlay, (GameCanvas.screenWidth - 176) / 2, 108 - this.screenTick * 7, anchorTopLeft);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            drawWrappedText(graphics, this.introTexts[1], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                            break;
                        }
                        // At tick 20 the window is blanked and the second background replaces the
                        // first. The old image is released before the garbage collector is asked
                        // to run.
                        if (this.screenTick == 20) {
                            graphics.setColor(0);
                            graphics.fillRect((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            drawWrappedText(graphics, this.introTexts[1], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                            this.backgroundImage = this.loadImage("/bgpt2.png");
                            System.gc();
                            break;
                        }
                        // Ticks 21 to 40 run a second rising wipe over the new background, at the
                        // same 7 pixels per tick.
                        if (this.screenTick > 20 && this.screenTick <= 40) {
                            graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                            graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - 176) / 2, 48, anchorTopLeft);
                            graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                            graphics.setColor(0);
                            graphics.fillRect((GameCanvas.screenWidth - 176) / 2, 36 - (this.screenTick - 21) * 7, 176, 100);
                            graphics.drawImage(this.introOverlay, (GameCanvas.screenWidth - 176) / 2, 108 - (this.screenTick - 21) * 7, anchorTopLeft);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            drawWrappedText(graphics, this.introTexts[1], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                            break;
                        }
                        // Ticks 41 to 54 move the background down 2 pixels per tick. After that it
                        // is placed at the window top and the third animation loads.
                        if (this.screenTick >= 41 && this.screenTick < 55) {
                            graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                            graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - 176) / 2, 48 + (this.screenTick - 41) * 2, anchorTopLeft);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            drawWrappedText(graphics, this.introTexts[1], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                            break;
                        }
                        graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                        graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - 176) / 2, 36, anchorTopLeft);
                        this.introStep = 4;
                        this.screenTick = 0;
                        try {
                            this.animation = MapLoader.load("/op3.anu", false, ImageLoader.getInstance());
                        } catch (Exception e) {
                        }
                        this.effectAnimation = new Cursor(this.animation);
                        break;
                    // Same pattern as step 1, using introTexts[2] and the third animation.
                    case 4:
                        graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                        graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - 176) / 2, 36, anchorTopLeft);
                        if (this.effectAnimation.getFrame() < this.effectAnimation.getFrameCount() - 1) {
                            this.effectAnimation.setPosition((GameCanvas.screenWidth - 176) / 2, 36);
                            if (this.effectAnimation.getFrame() < this.effectAnimation.getFrameCount() - 1) {
                                this.effectAnimation.advanceFrame();
                            }
                            this.effectAnimation.render(graphics);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            if (this.screenTick < this.introTexts[2].length()) {
                                drawWrappedText(graphics, this.introTexts[2].substring(0, this.screenTick), (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                                break;
                            }
                            drawWrappedText(graphics, this.introTexts[2], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                            break;
                        }
                        this.introStep = 5;
                        this.screenTick = 0;
                        try {
                            this.animation = MapLoader.load("/op4.anu", false, ImageLoader.getInstance());
                        } catch (Exception e) {
                        }
                        this.effectAnimation = new Cursor(this.animation);
                        break;
                    // Black screen with the fourth animation and introTexts[3]. This is the last
                    // step that uses a effectAnimation.
                    case 5:
                        graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (this.effectAnimation.getFrame() < this.effectAnimation.getFrameCount() - 1) {
                            this.effectAnimation.setPosition((GameCanvas.screenWidth - 176) / 2, 36);
                            this.effectAnimation.advanceFrame();
                            this.effectAnimation.render(graphics);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            if (this.screenTick < this.introTexts[3].length()) {
                                drawWrappedText(graphics, this.introTexts[3].substring(0, this.screenTick), (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                                break;
                            }
                            drawWrappedText(graphics, this.introTexts[3], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                            break;
                        }
                        this.introStep = 6;
                        this.screenTick = 0;
                        break;
                    case 6:
                        if (this.screenTick < 45) {
                            graphics.setColor(-1);
                            // A white rectangle grows 42 pixels on every side per tick from the
                            // 176 by 72 window, so it covers any screen within a few ticks. The
                            // text turns black to stay visible on white.
                            graphics.fillRect((GameCanvas.screenWidth - 176) / 2 - this.screenTick * 42, 36 - this.screenTick * 42, 176 + this.screenTick * 84, 72 + this.screenTick * 84);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            if (this.screenTick < this.introTexts[4].length()) {
                                drawWrappedText(graphics, this.introTexts[4].substring(0, this.screenTick), (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -16777216, 0);
                                break;
                            }
                            drawWrappedText(graphics, this.introTexts[4], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -16777216, 0);
                            break;
                        }
                        // At tick 45 the intro releases its images, effectAnimation and map data, asks for
                        // garbage collection and opens menu 1.
                        if (this.screenTick >= 45) {
                            graphics.setColor(-1);
                            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            this.introStep = 0;
                            this.screenTick = 0;
                            this.introOverlay = null;
                            this.effectAnimation = null;
                            this.animation = null;
                            this.backgroundImage = null;
                            this.introStep = 0;
                            this.battleBackground = null;
                            this.screenTick = 0;
                            System.gc();
                            this.loadMenu(1);
                        }
                        break;
                    default:
                        break;
                }
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // The skip label is drawn on every intro frame.
                Game.textRenderer.drawString("跳过", GameCanvas.screenWidth - 30, GameCanvas.screenHeight - 18, Game.textColor, graphics);
                break;
            case 49:
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                Game.textRenderer.drawString("是否开启音乐", (GameCanvas.screenWidth - 72) / 2, (GameCanvas.screenHeight - 18) / 2, -1, graphics);
                Game.textRenderer.drawString("是", 2, GameCanvas.screenHeight - 18, -1, graphics);
                Game.textRenderer.drawString("否", GameCanvas.screenWidth - 14, GameCanvas.screenHeight - 18, -1, graphics);
                break;
            case 100:
                graphics.setColor(Game.textColor);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (this.backgroundImage != null) {
                    // Anchor 1|2 is the MIDP horizontal centre and vertical centre, so the image
                    // is centred on the screen.
                    graphics.drawImage(this.backgroundImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1 | 2);
                }
                break;
            case 101:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.drawImage(this.backdrop, 0, 0, 0);
                graphics.drawImage(this.bgImage, 0, -12, anchorTopLeft);
                // Anchor 20 is top and left. The border cycles through three frames, one per
                // frame.
                graphics.drawImage(this.borderImages[this.frameCounter % 3], (GameCanvas.screenWidth - this.borderImages[0].getWidth()) / 2, 55, anchorTopLeft);
                // cards slide sideways for five frames, then the order is rotated
                if (this.screenTick >= 1 && this.screenTick <= 5) {
                    for (int i = 0; i < 5; i++) {
                        graphics.setClip(5, 137, 175, 80);
                        // For ticks 1 to 5, the cards slide 5 pixels per tick inside a 175-pixel
                        // clip. A second copy offset by 175 fills the gap on the far side.
                        graphics.drawImage(this.menuImages[this.menuSlotOrder[i]], 30 + (!this.moveLeft ? -this.screenTick : this.screenTick) * 5 + i * 25, 137, anchorTopLeft);
                        graphics.drawImage(this.menuImages[this.menuSlotOrder[i]], 30 + (!this.moveLeft ? -this.screenTick : this.screenTick) * 5 + i * 25 + (this.moveLeft ? -175 : 175), 137, anchorTopLeft);
                    }
                    break;
                }
                // At tick 6 the order rotates by one place. Moving right, [a,b,c,d,e] becomes
                // [b,c,d,e,a]; moving left, it becomes [e,a,b,c,d].
                if (this.screenTick == 6) {
                    if (!this.moveLeft) {
                        int[] previous = new int[5];
                        for (int i = 0; i < 5; i++) {
                            previous[i] = this.menuSlotOrder[i];
                        }
                        for (int i = 0; i < 5; i++) {
                            if (i == 4) {
                                this.menuSlotOrder[i] = previous[0];
                            } else {
                                this.menuSlotOrder[i] = previous[i + 1];
                            }
                        }
                    } else {
                        int[] previous = new int[5];
                        for (int i = 0; i < 5; i++) {
                            previous[i] = this.menuSlotOrder[i];
                        }
                        for (int i = 0; i < 5; i++) {
                            if (i == 0) {
                                this.menuSlotOrder[0] = previous[4];
                            } else {
                                this.menuSlotOrder[i] = previous[i - 1];
                            }
                        }
                    }
                }
                // The first arrow is revealed 33 pixels per tick over ticks 6 to 8. The second
                // arrow is revealed over ticks 9 to 11 with a clip that rises from the bottom.
                if (this.screenTick >= 6 && this.screenTick < 9) {
                    graphics.setClip((GameCanvas.screenWidth - 24) / 2, 130, 30, (this.screenTick - 6) * 33);
                    graphics.drawImage(this.pageImages[0], (GameCanvas.screenWidth - 24) / 2, 130, anchorTopLeft);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                } else if (this.screenTick >= 9 && this.screenTick < 12) {
                    graphics.drawImage(this.pageImages[0], (GameCanvas.screenWidth - 24) / 2, 130, anchorTopLeft);
                    graphics.setClip((GameCanvas.screenWidth - 24) / 2, GameCanvas.screenHeight - (this.screenTick - 9) * 33, 30, (this.screenTick - 9) * 33);
                    graphics.drawImage(this.pageImages[1], (GameCanvas.screenWidth - 24) / 2 + 12, 130, anchorTopLeft);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                } else if (this.screenTick >= 12 || this.screenTick == 0) {
                    if (this.screenTick >= 12) {
                        this.screenTick = 0;
                    }
                    graphics.drawImage(this.pageImages[0], (GameCanvas.screenWidth - 24) / 2, 130, anchorTopLeft);
                    graphics.drawImage(this.pageImages[1], (GameCanvas.screenWidth - 24) / 2 + 12, 130, anchorTopLeft);
                }
                // Cards are 25 pixels apart from x 30. The middle slot, index 2, uses the badge
                // image instead of the card image.
                for (int i = 0; i < 5; i++) {
                    if (2 == i) {
                        graphics.drawImage(this.menuImagesAlt[this.menuSlotOrder[i]], 30 + i * 25, 137, anchorTopLeft);
                    } else {
                        graphics.drawImage(this.menuImages[this.menuSlotOrder[i]], 30 + i * 25, 137, anchorTopLeft);
                    }
                }
                break;
            case 102:
                graphics.drawImage(this.backdrop, 0, 0, anchorTopLeft);
                Game.textRenderer.drawString("帮助关于", (GameCanvas.screenWidth - 72) / 2 + 1, 11, -1, graphics);
                Game.textRenderer.drawString("帮助关于", (GameCanvas.screenWidth - 72) / 2, 10, -16777216, graphics);
                Game.textRenderer.drawString("返回", GameCanvas.screenWidth - 26 + 1, GameCanvas.screenHeight - 16 + 1, -1, graphics);
                Game.textRenderer.drawString("返回", GameCanvas.screenWidth - 26, GameCanvas.screenHeight - 16, -16777216, graphics);
                // Ten lines per page, starting at pageIndex*10. The last page simply shows fewer
                // lines.
                for (int i = 0; i < 10; i++) {
                    if (i + this.pageIndex * 10 < this.helpLines.length) {
                        Game.textRenderer.drawString(this.helpLines[i + this.pageIndex * 10], (GameCanvas.screenWidth - this.helpLines[i + this.pageIndex * 10].length() * 12) / 2 + 1, (GameCanvas.screenHeight - 168) / 2 + 11 + i * 16, -1, graphics);
                        Game.textRenderer.drawString(this.helpLines[i + this.pageIndex * 10], (GameCanvas.screenWidth - this.helpLines[i + this.pageIndex * 10].length() * 12) / 2, (GameCanvas.screenHeight - 168) / 2 + i * 16 + 10, -16777216, graphics);
                    }
                }
                // The side arrows bob 1 pixel every three frames, in opposite directions. The
                // right one is drawn mirrored.
                GameCanvas.drawImageIfPresent(graphics, this.sideArrow, 4 + this.frameCounter / 3 % 2, (GameCanvas.screenHeight - 10) / 2);
                GameCanvas.drawSprite(graphics, this.sideArrow, GameCanvas.screenWidth - 14 + (1 - this.frameCounter / 3 % 2), (GameCanvas.screenHeight - 10) / 2, Sprite.TRANS_MIRROR);
                break;
            case 103:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.drawImage(this.backdrop, 0, 0, 0);
                // Ticks 20 to 29 slide the image up 18 pixels per tick from y 164. When the next
                // position would drop below 2, it is drawn at its resting y of -12.
                if (this.screenTick >= 20 && this.screenTick < 30) {
                    graphics.setClip(0, 0, GameCanvas.screenWidth, 180);
                    if (164 - (this.screenTick - 20) * 18 >= 2) {
                        graphics.drawImage(this.bgImage, 0, 164 - (this.screenTick - 20) * 18, anchorTopLeft);
                    } else {
                        graphics.drawImage(this.bgImage, 0, -12, anchorTopLeft);
                    }
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                if (this.screenTick >= 30) {
                    graphics.drawImage(this.bgImage, 0, -12, anchorTopLeft);
                    // The prompt shows for six ticks and hides for six, with a one-pixel shadow.
                    if (this.screenTick / 6 % 2 == 1) {
                        Game.textRenderer.drawString("任意键开始游戏", (GameCanvas.screenWidth - 84) / 2 + 1, GameCanvas.screenHeight - 25, Game.textColor, graphics);
                        Game.textRenderer.drawString("任意键开始游戏", (GameCanvas.screenWidth - 84) / 2, GameCanvas.screenHeight - 25, Game.colorBlack, graphics);
                    }
                }
                // For the first 20 ticks, the border is revealed by a centred clip that widens 12
                // pixels per tick.
                if (this.screenTick < 20) {
                    graphics.setClip(GameCanvas.screenWidth / 2 - this.screenTick * 12 / 2, 0, this.screenTick * 12, GameCanvas.screenHeight);
                }
                graphics.drawImage(this.borderImages[this.screenTick % 3], (GameCanvas.screenWidth - this.borderImages[0].getWidth()) / 2, 55, anchorTopLeft);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                break;
            default:
                break;
        }
        // Every pass ends with the full-screen clip restored, unless a state returned early.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(-60875);
    }
/*
 * Draws the party menu panels: hero status pages, the equipment, inventory and quest tabs, and the
 * buy/sell shop dialog. Every method begins with the shared background at originX/originY, so all
 * positions are offsets from that corner. Each method resolves the shown hero's kind byte from the
 * Sprite2 at heroIndex in heroList, and that byte indexes the six-entry per-kind stat arrays,
 * equipTable and the skill tables. Cursor, page and popup fields (cursorIndex, pageIndex,
 * selectedIndex, secondStepOpen, confirmOpen, quantity, price) are only read here; the one field
 * written is drawMode, set to 3 by the equipment and inventory tabs.
 */

    int drawMode;

    /**
     * Draws the shared footer (portrait, name, gold and per-kind counters) and then the body
     * selected by tab: 0 is stats, 2 is the party list, 4 is skills; any other tab draws only the
     * footer.
     */
    public void drawStatusPage(Graphics graphics, int tab) {
        byte kind = ((Sprite2) heroList.get(heroIndex)).kind;
        graphics.drawImage(background, originX, originY, 0);
        // The portrait marker moves down 14 pixels per rowIndex, so rowIndex 2 draws it at originY
        // + 43.
        graphics.drawImage(menuEntryImages[rowIndex], originX + 145, originY + 15 + rowIndex * 14, 0);
        graphics.drawImage(npcHeads[kind], originX + 10, originY + 145, 0);
        textRenderer.drawString(heroNames[kind], originX + 60, originY + 148, 65280, graphics);
        GameCanvas.drawNumberString(graphics, digitImage, gold + "", originX + 122, originY + 152, 5, 0);
        GameCanvas.drawNumberString(graphics, digitImage, heroLevels[kind] + " ", originX + 82, originY + 166, 5, 0);
        // Shown as current over threshold, both taken from the per-kind arrays for this hero.
        GameCanvas.drawNumberString(graphics, digitImage, expPoints[kind]
                + "/ " + levelThresholds[kind], originX + 82, originY + 176, 5, 0);
        switch (tab) {
            case 0:
                textRenderer.drawString("体力：", originX + 20, originY + 20, 9518851, graphics);
                GameCanvas.drawNumberString(graphics, digitImage, hpCurrent[kind]
                        + "/" + hpMax[kind], originX + 20 + 48, originY + 23, 5, 0);
                textRenderer.drawString("魔法：", originX + 20, originY + 20 + 14, 9518851, graphics);
                GameCanvas.drawNumberString(graphics, digitImage, mpCurrent[kind]
                        + "/" + maxMp[kind], originX + 20 + 48, originY + 14 + 23, 5, 0);
                textRenderer.drawString("攻击", originX + 20, originY + 20 + 28, 9518851, graphics);
                GameCanvas.drawNumberString(graphics, digitImage, attackStat[kind] + "", originX + 20 + 48, originY + 28 + 23, 5, 0);
                textRenderer.drawString("防御", originX + 20, originY + 20 + 42, 9518851, graphics);
                GameCanvas.drawNumberString(graphics, digitImage, defensePower[kind] + "", originX + 20 + 48, originY + 42 + 23, 5, 0);
                textRenderer.drawString("敏捷", originX + 20, originY + 20 + 56, 9518851, graphics);
                GameCanvas.drawNumberString(graphics, digitImage, agility[kind] + "", originX + 20 + 48, originY + 56 + 23, 5, 0);
                // Two one-pixel lines in different colours, one row apart, form the divider
                // between the base stats and the anger and badge rows.
                graphics.setColor(-7258365);
                graphics.drawLine(originX + 6, originY + 16 + 84, originX + 143, originY + 16 + 84);
                graphics.setColor(-1735403);
                graphics.drawLine(originX + 6, originY + 17 + 84, originX + 143, originY + 17 + 84);
                textRenderer.drawString("怒气", originX + 20, originY + 20 + 84, 9518851, graphics);
                GameCanvas.drawNumberString(graphics, digitImage, angerLevel + "/" + 100, originX + 20 + 48, originY + 84 + 23, 5, 0);
                textRenderer.drawString("徽章", originX + 20, originY + 20 + 98, 9518851, graphics);
                GameCanvas.drawNumberString(graphics, digitImage, badges + "", originX + 20 + 48, originY + 98 + 23, 5, 0);
                break;
            case 2:
                // Each party member gets a 16-pixel row; the cursor fill is drawn first and the
                // selection fill second, so when both mark the same row the selection colour wins.
                for (int i = 0; i < heroList.getCount(); i++) {
                    if (i == cursorIndex) {
                        graphics.setColor(16441464);
                        graphics.fillRect(originX + 19, originY + 13 + 16 * i, 48, 16);
                    }
                    if (secondStepOpen && i == selectedIndex) {
                        graphics.setColor(5914680);
                        graphics.fillRect(originX + 19, originY + 13 + 16 * i, 48, 16);
                    }
                    textRenderer.drawString(((Sprite2) heroList.get(i)).typeName, originX + 20, originY + 15 + 16 * i, 9518851, graphics);
                    if (i < 3) {
                        textRenderer.drawString("——　参战", originX + 20 + 48, originY + 15 + 16 * i, 9518851, graphics);
                    }
                }
                break;
            case 4:
                {
                    // Loops from 0 through lastSkillIndex[kind] inclusive; entries 0 to 3 go in a
                    // left column and the rest in a right column at x + 80, so entry 5 lands in
                    // the right column's second row at originY + 28.
                    for (int i = 0; i <= lastSkillIndex[kind]; i++) {
                        // Only the entry at skillCursor is drawn in the highlight colour; all
                        // others use the normal text colour.
                        if (i != skillCursor) {
                            if (i < 4) {
                                textRenderer.drawString(skillNames[heroSkills[kind][i]], originX + 20, originY + 15 + 13 * i, 9518851, graphics);
                            } else {
                                textRenderer.drawString(skillNames[heroSkills[kind][i]], originX + 80, originY + 15 + 13 * (i - 4), 9518851, graphics);
                            }
                        } else if (i < 4) {
                            textRenderer.drawString(skillNames[heroSkills[kind][skillCursor]], originX + 20, originY + 15 + 13 * i, 4674014, graphics);
                        } else {
                            textRenderer.drawString(skillNames[heroSkills[kind][skillCursor]], originX + 80, originY + 15 + 13 * (i - 4), 4674014, graphics);
                        }
                    }
                    // The chosen skill's description is wrapped at width 100 and drawn in 14-pixel
                    // lines starting 75 pixels below the panel top.
                    String[] lines = wrapText(skillDescriptions[heroSkills[kind][skillCursor]], 100);
                    for (int i = 0; i < lines.length; i++) {
                        textRenderer.drawString(lines[i], originX + 15, originY + 75 + i * 14, 4674014, graphics);
                    }
                    break;
                }
            default:
                break;
        }

    }

    /**
     * Draws the tab chosen by rowIndex: 1 shows the current hero's equipment slots, 3 shows the
     * paged inventory and 5 shows the current quest; each branch layers its popups over the list.
     */
    public void drawTabContent(Graphics graphics) {
        byte kind = ((Sprite2) heroList.get(heroIndex)).kind;
        graphics.drawImage(background, originX, originY, 0);
        if (rowIndex == 1) {
            drawMode = 3;
            textRenderer.drawString("装备", originX + 75, originY + 9, -7258365, graphics);
            graphics.setColor(16441464);
            // Cursor bar is a 16-pixel row spanning the background width minus a 5-pixel margin on
            // each side.
            graphics.fillRect(originX + 5, originY + 28 + 16 * cursorIndex, background.getWidth() - 10, 16);
            for (int i = 0; i < equipTable[kind].length; i++) {
                textRenderer.drawString(equipSlotNames[i], originX + 10, originY + 30 + 16 * i, 16745472, graphics);
                // Right-aligns the item name in a 48-pixel field ending at x + 168, taking 12
                // pixels per character; a two-character name starts at x + 144, and the empty
                // marker is counted as one character.
                textRenderer.drawString(equipTable[kind][i] >= 0 ? itemNames[equipTable[kind][i]] : "无", originX + 120 + (48 - (equipTable[kind][i] >= 0 ? itemNames[equipTable[kind][i]].length() * 12 : 12)), originY + 30 + 16 * i, 16745472, graphics);
            }
            if (equipTable[kind][cursorIndex] >= 0) {
                // The description of the item equipped in the cursor slot is only drawn when that
                // slot is not empty.
                drawWrappedText(graphics, armyDescs[equipTable[kind][cursorIndex]], originX + 62, originY + 106, background.getWidth() - 63, 80, 12, -31744, 0);
            }
            // Frame behind the hero portrait; it is filled in the cursor colour still set from the
            // bar above.
            graphics.fillRect(originX + 5, originY + 106, 50, 44);
            graphics.setColor(0);
            graphics.drawRect(originX + 5, originY + 106, 50, 44);
            graphics.drawImage(npcHeads[kind], originX + 10, originY + 108, 0);
            // frameCounter / 3 % 2 switches between 0 and 1 every three frames; the left arrow
            // adds it and the right arrow adds one minus it, so the two arrows bounce in opposite
            // directions.
            GameCanvas.drawImageIfPresent(graphics, sideArrow, originX + 2 + frameCounter / 3 % 2, originY + 123);
            GameCanvas.drawSprite(graphics, sideArrow, originX + 52 + (1 - frameCounter / 3 % 2), originY + 123, Sprite.TRANS_MIRROR);
            // The popup opens one row under the cursor slot and is 6 + 14 pixels per entry tall;
            // row 0 is the unequip option and row i names the item in slot equipList[i - 1].
            if (secondStepOpen) {
                graphics.setColor(16119285);
                graphics.fillRect(originX + 110, originY + 30 + 16 * (cursorIndex + 1), 52, 6 + equipList.length * 14);
                graphics.setColor(0);
                graphics.drawRect(originX + 110, originY + 30 + 16 * (cursorIndex + 1), 52, 6 + equipList.length * 14);
                graphics.setColor(16441464);
                graphics.fillRect(originX + 112, originY + 32 + 16 * (cursorIndex + 1) + 14 * selectedIndex, 48, 14);
                for (int i = 0; i < equipList.length; i++) {
                    if (i == 0) {
                        textRenderer.drawStringBuffered("取下装备", originX + 112, originY + 32 + 16 * (cursorIndex + 1) + 14 * i, -15580654, graphics);
                    } else {
                        textRenderer.drawStringBuffered(itemNames[itemSlots[equipList[i - 1]][0]], originX + 112, originY + 32 + 16 * (cursorIndex + 1) + 14 * i, -15580654, graphics);
                    }
                }
            }
        } else if (rowIndex == 3) {
            drawMode = 3;
            textRenderer.drawString("物品", originX + 75, originY + 9, -7258365, graphics);
            // Page number shown is pageIndex + 1, so the first page reads as page 1.
            textRenderer.drawString("第" + formatNumber(pageIndex + 1) + "页", originX + 133, originY + 12, -954557, graphics);
            graphics.setColor(16441464);
            graphics.fillRect(originX + 5, originY + 28 + 16 * cursorIndex, background.getWidth() - 10, 16);
            // Inventory slot for row i is i + pageIndex * 4; for example page 2, row 1 shows slot
            // 9.
            for (int i = 0; i < 4; i++) {
                textRenderer.drawStringBuffered(itemSlots[i + pageIndex * 4][0] >= 0 ? itemNames[itemSlots[i + pageIndex * 4][0]] : "无", originX + 10, originY + 30 + 16 * i, -31744, graphics);
                textRenderer.drawStringBuffered("×", originX + 135, originY + 30 + 16 * i, -31744, graphics);
                // Count is right-aligned to end at x + 172 using 12 pixels per character; an empty
                // slot shows a count of 0.
                textRenderer.drawStringBuffered(formatNumber(itemSlots[i + pageIndex * 4][0] >= 0 ? itemSlots[i + pageIndex * 4][1] : 0), originX + 172 - formatNumber(itemSlots[i + pageIndex * 4][0] >= 0 ? itemSlots[i + pageIndex * 4][1]
                        : 0).length() * 12, originY + 30 + 16 * i, -31744, graphics);
            }
            if (itemSlots[cursorIndex + pageIndex * 4][0] >= 0) {
                drawWrappedText(graphics, armyDescs[itemSlots[cursorIndex + pageIndex * 4][0]], originX + 5, originY + 106, background.getWidth() - 10, 80, 12, -31744, 0);
            }
            // Row 0 is the discard option; rows from 1 on show heroNames[equipList[i]], which
            // makes entry 0 of equipList unused for text here.
            if (secondStepOpen) {
                graphics.setColor(16119285);
                graphics.fillRect(originX + 110, originY + 30 + 16 * (cursorIndex + 1), 52, 6 + equipList.length * 14);
                graphics.setColor(0);
                graphics.drawRect(originX + 110, originY + 30 + 16 * (cursorIndex + 1), 52, 6 + equipList.length * 14);
                graphics.setColor(16441464);
                graphics.fillRect(originX + 112, originY + 32 + 16 * (cursorIndex + 1) + 14 * selectedIndex, 48, 14);
                for (int i = 0; i < equipList.length; i++) {
                    if (i == 0) {
                        textRenderer.drawStringBuffered("丢弃", originX + 112, originY + 32 + 16 * (cursorIndex + 1) + 14 * i, -15580654, graphics);
                    } else {
                        textRenderer.drawStringBuffered(heroNames[equipList[i]], originX + 112, originY + 32 + 16 * (cursorIndex + 1) + 14 * i, -15580654, graphics);
                    }
                }
                // Discard confirmation box drawn over the popup, showing quantity between the
                // two bouncing arrows.
                if (confirmOpen) {
                    graphics.setColor(16119285);
                    graphics.fillRect(originX + 50, originY + 60, 80, 48);
                    graphics.setColor(0);
                    graphics.drawRect(originX + 50, originY + 60, 80, 48);
                    textRenderer.drawStringBuffered("确定", originX + 50 + 3, originY + 60 + 32, -7258365, graphics);
                    textRenderer.drawStringBuffered("取消", originX + 50 + 54, originY + 60 + 32, -7258365, graphics);
                    textRenderer.drawStringBuffered("是否丢弃物品", originX + 50 + 4, originY + 60 + 2, -7258365, graphics);
                    textRenderer.drawStringBuffered("数量：", originX + 50 + 4, originY + 60 + 16, -7258365, graphics);
                    textRenderer.drawStringBuffered(formatNumber(quantity), originX + 50 + 6 + 50, originY + 60 + 16, -1611579645, graphics);
                    GameCanvas.drawImageIfPresent(graphics, sideArrow, originX + 50 + 4 + 42 + frameCounter / 3 % 2, originY + 60 + 16);
                    GameCanvas.drawSprite(graphics, sideArrow, originX + 50 + 4 + 64 + (1 - frameCounter / 3 % 2), originY + 60 + 16, Sprite.TRANS_MIRROR);
                }
            }
        } else if (rowIndex == 5) {
            textRenderer.drawString("任务", originX + 75, originY + 9, -7258365, graphics);
            // pick the quest entry from the "gs" progress value
            int index = 0;
            if (lookupValue("gs") > 0 && lookupValue("gs") < 3) {
                index = 0;
            } else if (lookupValue("gs") >= 3 && lookupValue("gs") <= 4) {
                index = 1;
            } else if (lookupValue("gs") > 4 && lookupValue("gs") < 12) {
                index = 2;
            } else if (lookupValue("gs") >= 12 && lookupValue("gs") < 16) {
                index = 3;
            } else if (lookupValue("gs") >= 16 && lookupValue("gs") <= 19) {
                index = 4;
            } else if (lookupValue("gs") >= 20 && lookupValue("gs") < 21) {
                index = 5;
            } else if (lookupValue("gs") >= 21 && lookupValue("gs") < 23) {
                index = 6;
            } else if (lookupValue("gs") >= 23 && lookupValue("gs") < 24) {
                index = 7;
            } else if (lookupValue("gs") >= 28 && lookupValue("gs") < 30) {
                index = 8;
            } else if (lookupValue("gs") >= 30 && lookupValue("gs") < 31) {
                index = 9;
            } else if (lookupValue("gs") >= 31 && lookupValue("gs") < 34) {
                index = 10;
            }
            graphics.setColor(16441464);
            graphics.fillRect(originX + 3, originY + 29, 170, 14);
            graphics.setColor(0);
            graphics.drawRect(originX + 3, originY + 29, 170, 14);
            // Game state 2 replaces the quest title and description with fixed no-quest text.
            if (gameData.stageScore != 2) {
                // Centres the title on x + 88 by moving left half its width at 12 pixels per
                // character.
                textRenderer.drawString(questTitles[index], originX + 88 - questTitles[index].length() * 12 / 2, originY + 30, 9518851, graphics);
                String[] lines = wrapText(questDescriptions[index], 100);
                for (int i = 0; i < lines.length; i++) {
                    textRenderer.drawString(lines[i], originX + 25, originY + 125 + i * 14, 4674014, graphics);
                }
            } else {
                textRenderer.drawString("无任务", originX + 88 - 18, originY + 30, 9518851, graphics);
                textRenderer.drawString("和诸葛亮对话进入下个时空", originX + 15, originY + 125, 4674014, graphics);
            }
        }

    }

    /**
     * Draws the shop panel: the buy and sell tabs, a six-row scrolling list of shop stock (buy
     * mode) or of equipList's inventory slots (sell mode), the description of the entry at
     * cursorIndex, and a quantity confirmation box while confirmOpen is set.
     */
    public void drawShopDialog(Graphics graphics) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(background, originX, originY, anchorTopLeft);
        textRenderer.drawStringBuffered("购买", originX + 38, originY + 9, -7258365, graphics);
        textRenderer.drawStringBuffered("贩卖", originX + 117, originY + 9, -7258365, graphics);
        textRenderer.drawStringBuffered("确定", originX + 6, originY + 174, -7258365, graphics);
        textRenderer.drawStringBuffered("取消", originX + 146, originY + 174, -7258365, graphics);
        // shopMode 4 is the badge shop: it shows the badge balance and prices with the badge
        // suffix, while every other mode uses gold.
        String balance = shopMode == 4 ? "徽章：" + formatNumber(badges) : "金钱：" + formatNumber(gold);
        textRenderer.drawStringBuffered(balance, originX + (176 - balance.length() * 12) / 2, originY + 174, -7258365, graphics);
        graphics.setColor(-7258365);
        // The tab's bottom edge is drawn from the panel's right edge in buy mode, or from its left
        // edge in sell mode, up to x + 87, so the line is left out only under the active tab.
        graphics.drawLine((!secondStepOpen ? background.getWidth() : 0) + originX, originY + 29, originX + 87, originY + 29);
        graphics.setColor(-1735403);
        graphics.drawLine((!secondStepOpen ? background.getWidth() : 0) + originX, originY + 28, originX + 87, originY + 28);
        graphics.setColor(-7258365);
        graphics.drawLine(originX + 86, originY + 3, originX + 86, originY + 29);
        graphics.setColor(-1735403);
        graphics.drawLine(originX + 87, originY + 3, originX + 87, originY + 28);
        // Six visible rows: while cursorIndex is below 6 row i shows entry i and the bar follows
        // the cursor; otherwise the window starts at cursorIndex - 5 and the bar stays on row 5,
        // so cursorIndex 8 shows entries 3 to 8.
        for (int i = 0; i < 6; i++) {
            if (!secondStepOpen) {
                if (i == (cursorIndex < 6 ? cursorIndex : 5)) {
                    graphics.setColor(-31744);
                    graphics.fillRect(originX + 4, originY + 33 + i * 14, background.getWidth() - 8, 14);
                }
                textRenderer.drawStringBuffered(itemNames[shopStock[shopMode][cursorIndex < 6 ? i : cursorIndex - 5 + i]], originX + 6, originY + 34 + i * 14, -15580654, graphics);
                // Buy price is readItemData(itemId, 3), right-aligned to end at x + 168.
                textRenderer.drawStringBuffered(formatNumber(readItemData(shopStock[shopMode][cursorIndex < 6 ? i : cursorIndex - 5 + i], 3)) + (shopMode == 4 ? "徽" : "金"), originX + 168 - (formatNumber(readItemData(shopStock[shopMode][cursorIndex < 6 ? i : cursorIndex - 5 + i], 3)) + (shopMode == 4 ? "徽" : "金")).length() * 12, originY + 34 + i * 14, -15580654, graphics);
            } else {
                if (i == (cursorIndex < 6 ? cursorIndex : 5)) {
                    graphics.setColor(-31744);
                    graphics.fillRect(originX + 4, originY + 33 + i * 14, background.getWidth() - 8, 14);
                }
                // In sell mode rows exist only for the entries of equipList, so a short list
                // leaves the lower rows blank.
                if (i < equipList.length) {
                    textRenderer.drawStringBuffered(itemNames[itemSlots[equipList[cursorIndex < 6 ? i : cursorIndex - 5 + i]][0]], originX + 6, originY + 34 + i * 14, -15580654, graphics);
                    // Sell price is half of readItemData(itemId, 3) by integer division, so an item
                    // listed at 25 sells for 12.
                    textRenderer.drawStringBuffered(formatNumber(readItemData(itemSlots[equipList[cursorIndex < 6 ? i : cursorIndex - 5 + i]][0], 3) / 2) + (shopMode == 4 ? "徽" : "金"), originX + 168 - (formatNumber(readItemData(itemSlots[equipList[cursorIndex < 6 ? i : cursorIndex - 5 + i]][0], 3) / 2) + (shopMode == 4 ? "徽" : "金")).length() * 12, originY + 34 + i * 14, -15580654, graphics);
                    textRenderer.drawStringBuffered("×" + formatNumber(itemSlots[equipList[cursorIndex < 6 ? i : cursorIndex - 5 + i]][1]), originX + 70, originY + 34 + i * 14, -15580654, graphics);
                }
            }
        }
        // The description always uses cursorIndex directly, not the scrolled row position; in sell
        // mode it is skipped when there is nothing to sell.
        if (!secondStepOpen) {
            drawWrappedText(graphics, armyDescs[shopStock[shopMode][cursorIndex]], originX + 4, originY + 134, 170, 60, 12, -15580654, 0);
        } else if (equipList.length > 0) {
            drawWrappedText(graphics, armyDescs[itemSlots[equipList[cursorIndex]][0]], originX + 4, originY + 134, 170, 60, 12, -15580654, 0);
        }
        if (confirmOpen) {
            graphics.setColor(16119285);
            graphics.fillRect(originX + 35, originY + 50, 110, 72);
            graphics.setColor(0);
            graphics.drawRect(originX + 35, originY + 50, 110, 72);
            textRenderer.drawStringBuffered("确定", originX + 35 + 3, originY + 50 + 58, -7258365, graphics);
            textRenderer.drawStringBuffered("取消", originX + 35 + 84, originY + 50 + 58, -7258365, graphics);
            textRenderer.drawStringBuffered(!secondStepOpen ? "是否购买物品" : "是否卖出物品", originX + 35 + 22, originY + 50 + 2, -7258365, graphics);
            textRenderer.drawStringBuffered("数量：", originX + 35 + 14, originY + 50 + 16, -7258365, graphics);
            // When the formatted count is a single character it gets a leading full-width zero, so
            // a count of 7 is shown as two characters.
            textRenderer.drawStringBuffered(formatNumber(quantity).length() == 1 ? "０" + formatNumber(quantity) : formatNumber(quantity), originX + 35 + 16 + 50, originY + 50 + 16, -1611579645, graphics);
            GameCanvas.drawImageIfPresent(graphics, sideArrow, originX + 35 + 14 + 42 + frameCounter / 3 % 2, originY + 50 + 16);
            GameCanvas.drawSprite(graphics, sideArrow, originX + 35 + 14 + 77 + (1 - frameCounter / 3 % 2), originY + 50 + 16, Sprite.TRANS_MIRROR);
            // In buy mode the label is the price; in sell mode it names the currency (badges for
            // shopMode 4, gold otherwise) and shows price as the total received. The text is
            // centred in a 100-pixel span at 12 pixels per character.
            textRenderer.drawStringBuffered(shopMode == 4 ? (!secondStepOpen ? "价格：" : "徽章：") + formatNumber(price) : (!secondStepOpen ? "价格：" : "金钱：") + formatNumber(price), originX + 35 + 3 + (100 - (shopMode == 4 ? (!secondStepOpen ? "价格：" : "徽章：") + formatNumber(price) : (!secondStepOpen ? "价格：" : "金钱：") + formatNumber(price)).length() * 12) / 2, originY + 50 + 30, -7258365, graphics);
        }
    }

/*
 * Draws the chapter select screen, the beast select screen and the player portrait, and builds the
 * battle command menu. Screen drawing is placed relative to originX/originY, and the portrait
 * relative to the offset tables. Both select screens use selectedIndex to pick the highlighted row
 * and the description text. They also use confirmOpen to draw a confirm box over the list. The portrait
 * reads angerLevel and frameCounter on every paint, so changes to them show on the next frame.
 */

// Game canvas with chapter/beast selection and command menus

    // UI label arrays

    // Game state
  // Confirm selection dialog shown

    // Sprite offset tables

    // Draws the chapter select screen
    public void paintChapterSelect(Graphics g) {
        // Anchor 20 is TOP|LEFT, so originX/originY is the background's top-left corner and every
        // offset below is measured from it.
        g.drawImage(background, originX, originY, anchorTopLeft);
        textRenderer.drawString("\u5173\u5361", originX + 75, originY + 9, -7258365, g);
        textRenderer.drawStringBuffered("\u786e\u5b9a", originX + 6, originY + 174, -7258365, g);
        textRenderer.drawStringBuffered("\u53d6\u6d88", originX + 146, originY + 174, -7258365, g);
        // Only chapters up to index layer/2 are listed; for example, layer 3 shows rows 0 and 1.
        // The i < 4 bound keeps the index inside chapterNames however large level gets.
        for (int i = 0; i < 4 && i <= level / 2; i++) {
            if (selectedIndex == i) {
                g.setColor(-31744);
                // The highlight bar starts one pixel above the text row and is 14 high inside the
                // 16-pixel row pitch, so neighbouring bars never touch.
                g.fillRect(originX + 4, originY + 29 + i * 16, background.getWidth() - 8, 14);
            }
            textRenderer.drawString(chapterNames[i], originX + 60, originY + 30 + i * 16, -15580654, g);
        }
        // selectedIndex also indexes the description array, so it has to stay within 0–3.
        drawWrappedText(g, chapterTexts[selectedIndex], originX + 5, originY + 106, background.getWidth() - 10, 80, 12, -31744, 0);
        // The confirm box is drawn after the list and description so that it covers them.
        if (confirmOpen) {
            g.setColor(0xf5f5f5);
            g.fillRect(originX + 33, originY + 60, 110, 48);
            g.setColor(0);
            g.drawRect(originX + 33, originY + 60, 110, 48);
            textRenderer.drawStringBuffered("\u786e\u5b9a", originX + 33 + 3, originY + 60 + 32, -7258365, g);
            textRenderer.drawStringBuffered("\u53d6\u6d88", originX + 33 + 84, originY + 60 + 32, -7258365, g);
            textRenderer.drawStringBuffered(new StringBuffer().append("\u662f\u5426\u8fdb\u5165").append(chapterNames[selectedIndex]).toString(), originX + 33 + 4, originY + 60 + 2, -7258365, g);
        }
    }

    // Draws the beast select screen
    public void paintBeastSelect(Graphics g) {
        g.drawImage(background, originX, originY, anchorTopLeft);
        textRenderer.drawString("\u795e\u517d", originX + 75, originY + 9, -7258365, g);
        textRenderer.drawStringBuffered("\u786e\u5b9a", originX + 6, originY + 174, -7258365, g);
        textRenderer.drawStringBuffered("\u53d6\u6d88", originX + 146, originY + 174, -7258365, g);
        // Unlike the chapter list, all four beasts are always listed, whatever layer is.
        for (int i = 0; i < 4; i++) {
            if (selectedIndex == i) {
                g.setColor(-31744);
                g.fillRect(originX + 4, originY + 29 + i * 16, background.getWidth() - 8, 14);
            }
            textRenderer.drawString(beastNames[i], originX + 76, originY + 30 + i * 16, -15580654, g);
        }
        drawWrappedText(g, beastDescs[selectedIndex], originX + 5, originY + 106, background.getWidth() - 10, 80, 12, -31744, 0);
        if (confirmOpen) {
            g.setColor(0xf5f5f5);
            // This box is 90 wide rather than 110, so the second button sits at +64 instead of
            // +84.
            g.fillRect(originX + 43, originY + 60, 90, 48);
            g.setColor(0);
            g.drawRect(originX + 43, originY + 60, 90, 48);
            textRenderer.drawStringBuffered("\u786e\u5b9a", originX + 43 + 3, originY + 60 + 32, -7258365, g);
            textRenderer.drawStringBuffered("\u53d6\u6d88", originX + 43 + 64, originY + 60 + 32, -7258365, g);
            textRenderer.drawStringBuffered(new StringBuffer().append("\u662f\u5426\u6311\u6218").append(beastNames[selectedIndex]).toString(), originX + 43 + 5, originY + 60 + 2, -7258365, g);
        }
    }

    // Builds the battle command menu (replaces the fourth command with "\u7edd\u6740" for actorId 0)
    public void initCommandMenu() {
        String[] commands = new String[commandNames.length];
        for (int i = 0; i < commandNames.length; i++) {
            commands[i] = commandNames[i];
            // This check runs on every pass. Pass i=3 copies commandNames[3] back into slot 3, but
            // pass i=4 puts the replacement in again. So when actorId is 0, slot 3 holds the
            // replacement once the loop ends.
            if (player.actorId == 0) {
                commands[3] = "\u7edd\u6740";
            }
        }
        String temp = commands[1];
        actionPanel = new SelectionGrid(null, commands, 0, 0, 5, 1, 40);
        actionPanel.cellHeight = 20;
        actionPanel.alignLeftCentered();
        actionPanel.showFrame = true;
        actionPanel.focus();
        actionPanel.active = true;
        actionPanel.clearOnSelect = true;
    }

    // Draws the player portrait with anger bar overlay
    public void paintPortrait(Graphics g) {
        g.drawImage(angerBarImage, allyX[2] + 45, allyY[2] + 7, anchorTopLeft);
        // The clip's top rises as anger grows and the clip stays 40 high, so angerFillImage fills
        // from the bottom up. At anger 60 the top is y+45−20 = y+25. At 100 it is y+45−33−2 =
        // y+10, the image's own top edge.
        g.setClip(allyX[2] + 48, allyY[2] + 38 - angerLevel / 3 - (angerLevel == 100 ? 2 : 0) + 7, 20, 40);
        g.drawImage(angerFillImage, allyX[2] + 48, allyY[2] + 10, anchorTopLeft);
        if (angerLevel == 100) {
            g.setClip(allyX[2] + 44, allyY[2] + 37, 18, 20);
            // frameCounter/2%2 switches between 0 and 1 every two frames. This shifts the image by
            // 0 or 18 pixels, so the 18-wide clip shows one of two frames in turn.
            g.drawImage(angerFullImage, allyX[2] + 44 - frameCounter / 2 % 2 * 18, allyY[2] + 37, anchorTopLeft);
        }
        // The clip is reset to the full screen so that later drawing is not cut to the portrait
        // area.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

/*
 * Paints one frame of the battle screen: the top bar and bottom panel, the ally row with HP and MP
 * figures, enemyUnits, attack and skill effect animations, floating damage or heal numbers, and
 * overlays. paintBattle mostly reads flags, counters, targets and damages that other code sets,
 * but it also advances effectAnimation, sets unit actions and frames, changes the shake offsets,
 * frameTick and pauseFrames, and calls changeState once a skill animation has run its course.
 * Layers are drawn in a fixed order, so each later layer covers the earlier ones. Ally stats are
 * looked up by heroIndex, while screen positions are looked up by slot.
 */

/**
 * Holds the battle's drawing state in fields shared between paintBattle and the code that drives
 * the battle. Many of them are static (allyUnits, enemyUnits, actionState, the HP and MP tables,
 * enemyAttacking, alliesHit), so all Game instances share one copy.
 */
    /**
     * Starts at -1. The only value read here is 1, which selects the target-battleOrder prompt when
     * actionState is not 52.
     */
    /**
     * paintBattle sets this for state 52 and command mode 1 and clears it in every other state
     * except 55, so in state 55 whatever text was set earlier stays on screen.
     */
    String promptText;
    Image auxImage;
    Image missImage;
    /**
     * When true, the two damageFrameImages pieces are drawn around each enemy damage number.
     */
    static Image healDigits;
    boolean suppressDamage;
    static boolean enemyAttacking;
    static boolean alliesHit;
    /**
     * Per-ally-slot damage, used when an enemy's normal attack hits every ally. allyDamage is the
     * single figure used otherwise.
     */
    /**
     * Amount shown for single-target player attacks and for heals. For multi-hit skills it is
     * split evenly across hitCount hits by integer division.
     */
    /**
     * Per-enemy-slot damage, used when a player skill hits every enemy.
     */
    /**
     * Index into skillNames and the case chosen in the effect switch. Value 32 also makes the
     * enemyUnits shake and the overlay flash.
     */
    /**
     * Ally slot hit by a single-target enemy attack. The jolt, the damage number and the evade
     * image are all placed on this slot.
     */
    /**
     * attackerX and attackerY are where the attacking enemy is drawn at the start of its lunge.
     * attackerDistance sets how far it travels down the screen.
     */
    public int extraCounter;
    /**
     * Number of extra paints that hold the enemy lunge at tick 3. It is reloaded to 2 when the
     * lunge reaches tick 4.
     */
    public int pauseFrames;
    /**
     * Holds Overlay objects that are painted after everything else, so they always appear on top.
     */
    public SlotPool floatingTexts = new SlotPool(10);
    public int auxIndex;
    public Image effectImage;
    public int hitCount;
    /**
     * Turns player actions into heals: targetIndex then refers to allyUnits, and "+" numbers in
     * healDigits replace damage.
     */
    /**
     * Switches attacks, heals and enemy hits from a single slot to every living unit on the
     * affected side.
     */

    /**
     * Expects targetIndex, allyTarget and activeOrder[0] to be valid slots for the branches that
     * read them, and effectAnimation to be set whenever an attack or skill is shown. Nothing here
     * advances frameTick; it only reads it, except during the lunge hold.
     */
    public void paintBattle(Graphics graphics) {
        // vertical jolt of the ally being hit
        int shake = 0;
        if (alliesHit && !evaded) {
            // The sign alternates and the size shrinks as frameTick grows. Tick 2 gives 10-2=8,
            // which is even, so -4; tick 3 gives 7, which is odd, so +3 (7/2=3); tick 9 gives
            // 1/2=0, so no movement.
            if ((10 - this.frameTick) % 2 == 0) {
                shake = -(10 - this.frameTick) / 2;
            } else {
                shake = (10 - this.frameTick) / 2;
            }
        }
        // The bars go down first so every later layer can cover them. The panel is anchored 69 px
        // above the bottom edge.
        graphics.drawImage(battleTopBar, 0, 0, 0);
        graphics.drawImage(battleBottomBar, 0, GameCanvas.screenHeight - 69, 0);
        // State 52 takes priority over command mode 1. In state 55 the earlier promptText is left
        // untouched instead of being cleared.
        if (actionState == 52) {
            promptText = "\u4f7f\u7528\u4e86\u666e\u901a\u653b\u51fb";
        } else if (commandMode == 1) {
            promptText = "\u9009\u62e9\u653b\u51fb\u5bf9\u8c61";
        } else if (actionState != 55) {
            promptText = null;
        }
        graphics.setColor(153, 16, 15);
        if (promptText != null) {
            // Example: on a 240 px screen with charWidth 12, a 5-glyph prompt is 60 px wide and
            // starts at x = (240-60)/2 = 90.
            int textWidth = charWidth * promptText.length();
            textRenderer.drawString(promptText, (GameCanvas.screenWidth - textWidth) / 2, 2, -6746354, graphics);
        }
        if (counterPending || this.enemyCasting) {
            // shakeX starts at 0. Ticks with remainder 0 or 1 flip shakeX between 0 and 2, and the
            // other ticks flip shakeY, so every four ticks the enemyUnits step 2 px right and back,
            // then 2 px down and back.
            if (effectId == 32) {
                if (this.frameTick % 4 == 0) {
                    shakeX = 2 - shakeX;
                } else if (this.frameTick % 4 == 1) {
                    shakeX = 2 - shakeX;
                } else if (this.frameTick % 4 == 1) {
                    shakeY = 2 - shakeY;
                } else {
                    shakeY = 2 - shakeY;
                }
            } else {
                shakeX = 0;
                shakeY = 0;
            }
        }
        // Drawn directly below the top bar, so the prompt text at y=2 is never covered.
        graphics.drawImage(fightBackground, 0, battleTopBar.getHeight(), 0);
        // red flash on the first frame of a hit
        if (alliesHit && !evaded && 10 - this.frameTick > 9) {
            // The test 10 - frameTick > 9 holds only while frameTick is 0 or less. The fill covers
            // the bars and background, but the units drawn afterwards stay visible over it.
            graphics.setColor(-65536);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        for (int i = 0; i < allyUnits.length; i++) {
            byte hero = allyUnits[i].kind;
            // The match is by heroIndex, so the box follows the hero, not a fixed slot.
            // blinkCounter/4%2 shows it for 4 counts and hides it for 4. It is suppressed during
            // hits, enemy attacks and states 54, 55 and 59.
            if (battleOrder[0] >= 0 && allyUnits[battleOrder[0]].kind == hero && frameCounter / 4 % 2 == 0 && !alliesHit && !enemyAttacking && actionState != 59 && actionState != 54 && actionState != 55) {
                graphics.setColor(1410103);
                // Two concentric outlines: a coloured one 2 px outside the portrait position and a
                // black one 1 px further out.
                graphics.drawRect(allyX[i] - 2, allyY[i] - 2, 44, 44);
                graphics.setColor(0);
                graphics.drawRect(allyX[i] - 3, allyY[i] - 3, 46, 46);
            }
            // This ally gets the jolt if it is the single target and not evaded, or if all allyUnits
            // are being hit and it is alive. Outside a hit, shake is 0, so the first case draws
            // the ally in place anyway.
            if (allyTarget == i && !targetsAll && !evaded || alliesHit && targetsAll && !allyUnits[i].defeated) {
                graphics.drawImage(npcHeads[hero], allyX[i], allyY[i] + shake, 0);
            } else {
                graphics.drawImage(npcHeads[hero], allyX[i], allyY[i], 0);
            }
            // HP and MP figures come from the heroIndex tables and are printed as current/max at
            // 45 and 51 px below the slot's top edge.
            GameCanvas.drawNumberString(graphics, digitImage, new StringBuffer().append("").append(hpCurrent[hero]).append("/").append(hpMax[hero]).toString(),
                    allyX[i], allyY[i] + 45, 5, 0);
            GameCanvas.drawNumberString(graphics, digitImage, new StringBuffer().append("").append(mpCurrent[hero]).append("/").append(maxMp[hero]).toString(),
                    allyX[i], allyY[i] + 51, 5, 0);
            if (allyUnits[i].showIcon) {
                // bounceCounter/2%2*2 yields 0 or 2, switching every two counts, so the upper icon
                // bobs 2 px.
                graphics.drawImage(markerImages[0], allyX[i] + 25, allyY[i] + 5 + screenTick / 2 % 2 * 2, 0);
                graphics.drawImage(markerImages[1], allyX[i] + 25, allyY[i] + 23, 0);
            }
        }
        // The HUD is drawn after the allyUnits but before heal sprites, effects and enemyUnits, so those
        // can cover it.
        paintPortrait(graphics);
        // While healing, each healed ally's Sprite2 sprite is drawn over its portrait: only living
        // allyUnits for a group heal, the target slot alone otherwise.
        if (targetingAllies) {
            if (targetsAll) {
                for (int i = 0; i < allyUnits.length; i++) {
                    if (!allyUnits[i].defeated) {
                        allyUnits[i].draw(graphics, allyX[i], allyY[i]);
                    }
                }
            } else {
                allyUnits[this.targetIndex].draw(graphics, allyX[this.targetIndex], allyY[this.targetIndex]);
            }
        }
        if (attackReady) {
            // Holds the list that numbers and actions apply to: enemyUnits by default, allyUnits when
            // healing.
            Sprite2[] targets = Game.enemyUnits;
            if (targetingAllies) {
                targets = allyUnits;
            } else {
                // The targeted enemy is drawn first so that effects and numbers land on top of it.
                // It is skipped in the loop further down to avoid drawing it twice. Any exception
                // thrown while drawing it is ignored and painting continues.
                try {
                    Game.enemyUnits[this.targetIndex]
                            .draw(graphics, enemyX[this.targetIndex] - (Game.enemyUnits[this.targetIndex].frameWidth - 30) / 2,
                            enemyY[this.targetIndex] - (Game.enemyUnits[this.targetIndex].frameHeight - 45));
                } catch (Exception e) {}
            }
            // For skills this branch only draws numbers and starts actions. The skill's animation
            // itself comes from the switch at the end of the method.
            if (usingSkill) {
                if (targetsAll) {
                    for (int i = 0; i < targets.length; i++) {
                        if (!targets[i].defeated) {
                            // Action 4 starts once, on tick 1, for every living target. Heals
                            // never set it.
                            if (this.frameTick == 1 && !targetingAllies) {
                                targets[i].setDirection(4);
                            }
                            if (targetingAllies) {
                                // Heal numbers float up 2 px per tick from 20 px right of and 15
                                // px above the ally's slot.
                                GameCanvas.drawNumberString(graphics, healDigits, new StringBuffer().append("+").append(attackPower).toString(), 20 + allyX[i],
                                        -15 + allyY[i] - this.frameTick * 2, 8, 0);
                            } else {
                                // Each living enemy shows hitCount numbers of
                                // enemyDamages[i]/hitCount. Odd hits shift 25 px left and every
                                // hit sits 3 px lower than the one before, so the numbers form a
                                // zigzag.
                                for (int hit = 0; hit < hitCount; hit++) {
                                    if (critical) {
                                        graphics.drawImage(damageFrameImages[0], Sprite2.baseOffsetX + enemyX[i] - 9 - hit % 2 * 25,
                                                Sprite2.baseOffsetY + enemyY[i] - (Game.enemyUnits[i].frameHeight - 45) - 20 - this.frameTick * 2 + hit * 3, 0);
                                        // The second frame piece is placed 10 px per digit to the
                                        // right of the first. Example: a per-hit value of 45 has 2
                                        // digits, so it sits 20 px further right.
                                        graphics.drawImage(damageFrameImages[1],
                                                Sprite2.baseOffsetX + enemyX[i] - 9 + new StringBuffer().append("")
                                                .append(this.damageList[i] / hitCount).toString().length() * 10 - hit % 2 * 25,
                                                Sprite2.baseOffsetY + enemyY[i] - (Game.enemyUnits[i].frameHeight - 45) - 20 - this.frameTick * 2 + hit * 3, 0);
                                    }
                                    // Hit number n appears only once frameTick passes 3n, so the
                                    // numbers pop up one after another.
                                    if (this.frameTick > hit * 3) {
                                        GameCanvas.drawNumberString(graphics, damageDigits,
                                                new StringBuffer().append("-").append(this.damageList[i] / hitCount).toString(),
                                                Sprite2.baseOffsetX + enemyX[i] + 5 - hit % 2 * 25,
                                                Sprite2.baseOffsetY + enemyY[i] - (Game.enemyUnits[i].frameHeight - 45) - 10 - this.frameTick * 2 + hit * 3, 8, 0);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (this.frameTick == 1 && !targetingAllies) {
                        targets[this.targetIndex].setDirection(4);
                    }
                    if (targetingAllies) {
                        // Heals whose readSkillData(skillId, 1) is 2 show no number.
                        if (readSkillData(effectId, 1) != 2) {
                            GameCanvas.drawNumberString(graphics, healDigits, new StringBuffer().append("+").append(attackPower).toString(), 20 + allyX[this.targetIndex],
                                    -15 + allyY[this.targetIndex] - this.frameTick * 2, 8, 0);
                        }
                    } else {
                        // Example: attackValue 100 with hitCount 3 shows "-33" three times. The
                        // hits appear from ticks 1, 4 and 7, at x offsets 0, -25 and 0 and y
                        // offsets 0, +3 and +6, all rising 2 px per tick.
                        for (int i = 0; i < hitCount; i++) {
                            if (this.frameTick > i * 3) {
                                if (critical) {
                                    graphics.drawImage(damageFrameImages[0], Sprite2.baseOffsetX + enemyX[this.targetIndex] - 9 - i % 2 * 25,
                                            Sprite2.baseOffsetY + enemyY[this.targetIndex] - (Game.enemyUnits[this.targetIndex].frameHeight - 45) - 20 - this.frameTick * 2 + i * 3,
                                            0);
                                    // The right-hand piece is offset 10 px per digit of the
                                    // per-hit value, matching the width of the number drawn
                                    // between the pieces.
                                    graphics.drawImage(damageFrameImages[1],
                                            Sprite2.baseOffsetX + enemyX[this.targetIndex] - 9
                                            + new StringBuffer().append("").append(attackPower / hitCount).toString().length() * 10
                                            - i % 2 * 25,
                                            Sprite2.baseOffsetY + enemyY[this.targetIndex] - (Game.enemyUnits[this.targetIndex].frameHeight - 45) - 20 - this.frameTick * 2 + i * 3,
                                            0);
                                }
                                GameCanvas.drawNumberString(graphics, damageDigits, new StringBuffer().append("-").append(attackPower / hitCount).toString(),
                                        Sprite2.baseOffsetX + enemyX[this.targetIndex] + 5 - i % 2 * 25,
                                        Sprite2.baseOffsetY + enemyY[this.targetIndex] - (Game.enemyUnits[this.targetIndex].frameHeight - 45) - 10 - this.frameTick * 2 + i * 3, 8,
                                        0);
                            }
                        }
                    }
                }
            } else {
                // A normal attack plays effectAnimation over the target for frameCount ticks,
                // advancing it one frame per paint, anchored near the screen centre plus the
                // enemy's offset.
                if (this.frameTick < effectAnimation.getFrameCount()) {
                    effectAnimation.setPosition(GameCanvas.screenWidth / 2 + 10 + enemyX[this.targetIndex], GameCanvas.screenHeight / 2 + 20 + enemyY[this.targetIndex]);
                    effectAnimation.advanceFrame();
                    effectAnimation.render(graphics);
                }
                // The target's action 4 starts once, on tick 1.
                if (this.frameTick == 1) {
                    Game.enemyUnits[this.targetIndex].setDirection(4);
                }
                if (critical) {
                    graphics.drawImage(damageFrameImages[0], Sprite2.baseOffsetX + enemyX[this.targetIndex] - 9,
                            Sprite2.baseOffsetY + enemyY[this.targetIndex] - (Game.enemyUnits[this.targetIndex].frameHeight - 45) - 20 - this.frameTick * 2, 0);
                    graphics.drawImage(damageFrameImages[1],
                            Sprite2.baseOffsetX + enemyX[this.targetIndex] - 9
                            + new StringBuffer().append("").append(attackPower).toString().length() * 10,
                            Sprite2.baseOffsetY + enemyY[this.targetIndex] - (Game.enemyUnits[this.targetIndex].frameHeight - 45) - 20 - this.frameTick * 2, 0);
                }
                // A normal attack shows attackValue as a single number, not split into hits.
                GameCanvas.drawNumberString(graphics, damageDigits, new StringBuffer().append("-").append(attackPower).toString(), Sprite2.baseOffsetX + enemyX[this.targetIndex] + 5,
                        Sprite2.baseOffsetY + enemyY[this.targetIndex] - (Game.enemyUnits[this.targetIndex].frameHeight - 45) - 10 - this.frameTick * 2, 8, 0);
            }
            // The other living enemyUnits are drawn after the effect and numbers and may cover them.
            // When healing, every living enemy is drawn here because none was drawn earlier.
            for (int i = 0; i < Game.enemyUnits.length; i++) {
                if ((targetingAllies || i != this.targetIndex) && Game.enemyUnits[i].hp > 0) {
                    Game.enemyUnits[i].draw(graphics, enemyX[i] - (Game.enemyUnits[i].frameWidth - 30) / 2, enemyY[i] - (Game.enemyUnits[i].frameHeight - 45));
                }
            }
        } else if (enemyAttacking && this.frameTick >= 3) {
            // The hit effect plays from tick 3 for frameCount ticks.
            if (this.frameTick < effectAnimation.getFrameCount() + 3) {
                if (targetsAll) {
                    // The frame is advanced once before the loop so every living ally shows the
                    // same frame of the effect.
                    effectAnimation.advanceFrame();
                    for (int i = 0; i < allyUnits.length; i++) {
                        if (!allyUnits[i].defeated) {
                            effectAnimation.setPosition(23 + allyX[i], allyY[i] + 40);
                            effectAnimation.render(graphics);
                        }
                    }
                } else {
                    effectAnimation.setPosition(23 + allyX[allyTarget], allyY[allyTarget] + 40);
                    effectAnimation.advanceFrame();
                    effectAnimation.render(graphics);
                }
            }
            for (int i = 0; i < Game.enemyUnits.length; i++) {
                // Living enemyUnits other than the attacker stand still. The attacker is drawn by the
                // lunge code below.
                if (i != activeOrder[0] && Game.enemyUnits[i].hp > 0) {
                    Game.enemyUnits[i].draw(graphics, enemyX[i] - (Game.enemyUnits[i].frameWidth - 30) / 2, enemyY[i] - (Game.enemyUnits[i].frameHeight - 45));
                } else {
                    // The attacker's frame is reset to 0 when the lunge starts at tick 3 and again
                    // when it reaches tick 4.
                    if (this.frameTick == 3) {
                        Game.enemyUnits[activeOrder[0]].frameIndex = 0;
                    }
                    // While pauseFrames remains, frameTick is stepped back by one and one pause
                    // frame is used up, holding the lunge at tick 3.
                    if (this.frameTick == 3 && pauseFrames > 0) {
                        this.frameTick--;
                        pauseFrames--;
                    }
                    // the attacker lunges forward for up to four ticks
                    int savedTick = this.frameTick;
                    if (this.frameTick >= 4) {
                        this.frameTick = 4;
                    }
                    // Vertical offset: (t-1)*6 + (t-1)*attackerDistance/3 for t below 4; for t of
                    // 4 or more, 12 + 2*attackerDistance/3. With attackerDistance 90, tick 2 gives
                    // 6+30=36 and tick 3 gives 12+60=72, the value held from then on.
                    Game.enemyUnits[activeOrder[0]]
                            .draw(graphics, effectBaseX,
                            effectBaseY + (this.frameTick < 4 ? (this.frameTick - 1) * 6 : 12) + (this.frameTick < 4 ? this.frameTick - 1 : 2) * effectDY / 3);
                    // frameTick is restored so the clamp to 4 only affects this drawing and not
                    // the numbers or the effect timing.
                    this.frameTick = savedTick;
                    if (this.frameTick == 4) {
                        Game.enemyUnits[activeOrder[0]].frameIndex = 0;
                        // pauseFrames is reloaded so the next lunge again holds at tick 3.
                        pauseFrames = 2;
                    }
                }
            }
        } else {
            // When there is no attack, only living enemyUnits are drawn.
            for (int i = 0; i < Game.enemyUnits.length; i++) {
                if (Game.enemyUnits[i].hp > 0) {
                    Game.enemyUnits[i].draw(graphics, enemyX[i] - (Game.enemyUnits[i].frameWidth - 30) / 2, enemyY[i] - (Game.enemyUnits[i].frameHeight - 45));
                }
            }
        }
        // Enemy hit numbers are drawn over the units. suppressDamage hides them all, including the
        // evade image.
        if (!suppressDamage && alliesHit) {
            if (this.enemyCasting) {
                // Skills whose readSkillData(skillId, 8) is 1 start action 4 on every ally slot at
                // tick 1, with no check of dead.
                if (readSkillData(effectId, 8) == 1) {
                    for (int i = 0; i < allyUnits.length; i++) {
                        if (this.frameTick == 1) {
                            allyUnits[i].setDirection(4);
                        }
                        GameCanvas.drawNumberString(graphics, damageDigits, new StringBuffer().append("-").append(enemyDamage).toString(), 20 + allyX[allyTarget],
                                -15 + allyY[allyTarget] - this.frameTick * 2, 8, 0);
                    }
                } else {
                    if (this.frameTick == 1) {
                        allyUnits[allyTarget].setDirection(4);
                    }
                    GameCanvas.drawNumberString(graphics, damageDigits, new StringBuffer().append("-").append(enemyDamage).toString(), 20 + allyX[allyTarget],
                            -15 + allyY[allyTarget] - this.frameTick * 2, 8, 0);
                }
            } else if (targetsAll) {
                // A group normal attack shows each living ally its own allyDamages entry.
                for (int i = 0; i < allyUnits.length; i++) {
                    if (!allyUnits[i].defeated) {
                        if (this.frameTick == 1) {
                            allyUnits[i].setDirection(4);
                        }
                        GameCanvas.drawNumberString(graphics, damageDigits, new StringBuffer().append("-").append(allyDamages[i]).toString(), 20 + allyX[i],
                                -15 + allyY[i] - this.frameTick * 2, 8, 0);
                    }
                }
            } else if (!evaded) {
                if (this.frameTick == 1) {
                    allyUnits[allyTarget].setDirection(4);
                }
                GameCanvas.drawNumberString(graphics, damageDigits, new StringBuffer().append("-").append(enemyDamage).toString(), 20 + allyX[allyTarget],
                        -15 + allyY[allyTarget] - this.frameTick * 2, 8, 0);
            } else {
                // A miss shows missImage at the spot where the number would float.
                graphics.drawImage(missImage, 20 + allyX[allyTarget], -15 + allyY[allyTarget] - this.frameTick * 2, 0);
            }
        }
        if (counterPending || this.enemyCasting) {
            // The skill overlay fills from y=25 down for the height of the background, hiding the
            // units and numbers drawn so far. Only living enemyUnits are redrawn on it, offset by the
            // shake. Skill 32 turns the fill white on even blinkCounter values.
            graphics.setColor(0);
            if (effectId == 32 && frameCounter % 2 == 0) {
                graphics.setColor(16777215);
            }
            graphics.fillRect(0, 25, GameCanvas.screenWidth, fightBackground.getHeight());
            for (int i = 0; i <= Game.enemyUnits.length - 1; i++) {
                if (Game.enemyUnits[i].hp > 0) {
                    Game.enemyUnits[i].draw(graphics, enemyX[i] - (Game.enemyUnits[i].frameWidth - 30) / 2 + shakeX, enemyY[i] - (Game.enemyUnits[i].frameHeight - 45) + shakeY);
                }
            }
            // state entered once the skill animation has finished
            int nextState = 58;
            // The state change is requested only from inside the switch, after the effect for this
            // skill has run long enough.
            if (this.enemyCasting) {
                nextState = 59;
            }
            // The skill name sits at y=5, above the fill that starts at y=25, so it stays
            // readable.
            drawOutlinedText(graphics, skillNames[effectId], 5, 5, colorBlack, colorHighlight);
            int spareX = 0;
            int spareY = 0;
            int spareFrame = 0;
            // Each case places the effect, advances it by at most one frame, paints it, and calls
            // changeState once frameTick reaches frameCount times 1, 2 or 3. Example: frameCount 8
            // with multiplier 3 ends at tick 24. The cases differ in anchor point and in whether
            // they target one slot, slot 0 or all living units.
            switch (effectId) {
                case 0:
                    {
                        // Anchored on the targeted enemy, 10 px right of and 20 px below the
                        // screen centre plus its offset.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + enemyX[target], originY + enemyY[target]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 1:
                    {
                        // Anchored on enemy slot 0 whatever the target, with a 10 px vertical
                        // offset.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 10;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 2:
                    {
                        // Drawn on every living ally at 16 px right of and 34 px above its slot.
                        // The single advance before the loop keeps all copies on the same frame.
                        int originX = 16;
                        int originY = -34;
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        for (int j = 0; j < allyUnits.length; j++) {
                            if (!allyUnits[j].defeated) {
                                effectAnimation.setPosition(originX + allyX[j], originY + allyY[j]);
                                effectAnimation.render(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.getFrameCount()) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 3:
                    {
                        // Anchored on enemy slot 0, like case 1.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 10;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 4:
                    {
                        // Anchored on enemy slot 0 with a 20 px vertical offset.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 5:
                    {
                        // Anchored on the targeted enemy with a 10 px vertical offset.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 10;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + enemyX[target], originY + enemyY[target]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 6:
                    {
                        // Anchored on enemy slot 0 and ends after one pass of frameCount ticks.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 10;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount()) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 7:
                    {
                        // Drawn on every living enemy. The effect advances once per paint, not
                        // once per enemy.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        for (int j = 0; j < Game.enemyUnits.length; j++) {
                            if (!Game.enemyUnits[j].defeated) {
                                effectAnimation.setPosition(originX + enemyX[j], originY + enemyY[j]);
                                effectAnimation.render(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.getFrameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 8:
                    {
                        // Anchored on the targeted enemy but 65 px below the screen centre, lower
                        // than the other enemy cases.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 65;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + enemyX[target], originY + enemyY[target]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 9:
                    {
                        // Group effect on all living enemyUnits that lasts three times frameCount
                        // ticks.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        for (int j = 0; j < Game.enemyUnits.length; j++) {
                            if (!Game.enemyUnits[j].defeated) {
                                effectAnimation.setPosition(originX + enemyX[j], originY + enemyY[j]);
                                effectAnimation.render(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.getFrameCount() * 3) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 10:
                    {
                        // Targeted enemy with the anchor 15 px right of centre instead of 10.
                        int originX = GameCanvas.screenWidth / 2 + 15;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + enemyX[target], originY + enemyY[target]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount()) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 11:
                    {
                        // Here targetIndex is read as an ally slot; the effect sits at the same
                        // (16, -34) offset as the group ally effects.
                        int originX = 16;
                        int originY = -34;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + allyX[target], originY + allyY[target]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount()) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 12:
                    {
                        // Enemy slot 0, one pass.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount()) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 13:
                    {
                        // Same placement as case 2: every living ally at (16, -34), one pass.
                        int originX = 16;
                        int originY = -34;
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        for (int j = 0; j < allyUnits.length; j++) {
                            if (!allyUnits[j].defeated) {
                                effectAnimation.setPosition(originX + allyX[j], originY + allyY[j]);
                                effectAnimation.render(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.getFrameCount()) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 14:
                    {
                        // Enemy slot 0, held for two passes of frameCount ticks.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount() * 2) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 15:
                    {
                        // Single ally target at (16, -34), like case 11.
                        int originX = 16;
                        int originY = -34;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + allyX[target], originY + allyY[target]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount()) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 16:
                    {
                        // All living enemyUnits with a 15 px vertical offset, two passes.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 15;
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        for (int j = 0; j < Game.enemyUnits.length; j++) {
                            if (!Game.enemyUnits[j].defeated) {
                                effectAnimation.setPosition(originX + enemyX[j], originY + enemyY[j]);
                                effectAnimation.render(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.getFrameCount() * 2) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 17:
                    {
                        // Enemy slot 0, one pass.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 18:
                    {
                        // Enemy slot 0, one pass, with the same placement as case 17.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 19:
                    {
                        // Targeted enemy, one pass.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + enemyX[target], originY + enemyY[target]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 20:
                    {
                        // Enemy slot 0, two passes.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount() * 2) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 21:
                    {
                        // Targeted enemy with a 10 px vertical offset, three passes.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 10;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + enemyX[target], originY + enemyY[target]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount() * 3) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 22:
                    {
                        // Targeted enemy, two passes.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + enemyX[target], originY + enemyY[target]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount() * 2) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 23:
                    {
                        // Enemy slot 0, one pass.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 24:
                    {
                        // Every living ally at (16, -34), one pass.
                        int originX = 16;
                        int originY = -34;
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        for (int j = 0; j < allyUnits.length; j++) {
                            if (!allyUnits[j].defeated) {
                                effectAnimation.setPosition(originX + allyX[j], originY + allyY[j]);
                                effectAnimation.render(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.getFrameCount()) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 25:
                    {
                        // All living enemyUnits with the anchor 20 px left of centre instead of to
                        // the right.
                        int originX = GameCanvas.screenWidth / 2 - 20;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        for (int j = 0; j < Game.enemyUnits.length; j++) {
                            if (!Game.enemyUnits[j].defeated) {
                                effectAnimation.setPosition(originX + enemyX[j], originY + enemyY[j]);
                                effectAnimation.render(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.getFrameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 26:
                    {
                        // All living enemyUnits, two passes.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        for (int j = 0; j < Game.enemyUnits.length; j++) {
                            if (!Game.enemyUnits[j].defeated) {
                                effectAnimation.setPosition(originX + enemyX[j], originY + enemyY[j]);
                                effectAnimation.render(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.getFrameCount() * 2) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 27:
                    {
                        // All living enemyUnits, two passes, with the same placement as case 26.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        for (int j = 0; j < Game.enemyUnits.length; j++) {
                            if (!Game.enemyUnits[j].defeated) {
                                effectAnimation.setPosition(originX + enemyX[j], originY + enemyY[j]);
                                effectAnimation.render(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.getFrameCount() * 2) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 28:
                    {
                        // Targeted enemy, one pass.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + enemyX[target], originY + enemyY[target]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 29:
                    {
                        // Enemy slot 0, one pass.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 30:
                    {
                        // Single ally target with a small (2, -5) offset from its slot.
                        int originX = 2;
                        int originY = -5;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + allyX[target], originY + allyY[target]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount()) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 31:
                    {
                        // All living enemyUnits with a 10 px vertical offset, three passes.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 10;
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        for (int j = 0; j < Game.enemyUnits.length; j++) {
                            if (!Game.enemyUnits[j].defeated) {
                                effectAnimation.setPosition(originX + enemyX[j], originY + enemyY[j]);
                                effectAnimation.render(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.getFrameCount() * 3) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 32:
                    {
                        // Enemy slot 0 with a 10 px vertical offset. This is the skill that also
                        // shakes and flashes the overlay.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 10;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.getFrame() < effectAnimation.getFrameCount()) {
                            effectAnimation.advanceFrame();
                        }
                        effectAnimation.render(graphics);
                        if (this.frameTick >= effectAnimation.getFrameCount() * 1) {
                            // The shake offsets are zeroed before the state change so the enemyUnits
                            // are drawn in place afterwards.
                            shakeX = 0;
                            shakeY = 0;
                            changeState(nextState);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        // Overlays are painted last, above the skill overlay and all numbers.
        for (int i = 0; i < particleEffects.getCount(); i++) {
            ((ParticleSystem) particleEffects.get(i)).drawFrame(graphics);
        }
    }
/*
 * Runs the tile-map walking part of a game canvas. It moves the player sprite over a grid of
 * cells, scrolls the viewport, and tests each step against the map edges, the walkability bytes of
 * each cell and the other actors in a shared pool. Collisions and trigger cells load scripts and
 * switch the game mode. Other methods set up portraits, expression frames and wrapped text for NPC
 * dialogue. The movement flags canMove writes (blocked, blockedByTile, probeTile, contactActorId) are
 * read by update right after the call, so the two must run in that order.
 */
  
  
  
  
  
  
  
  
  
  /**
   * The array reference is final but its contents are not; refreshSoundMenu rewrites element 0
   * before using it.
   */
  static final String[] soundLabels = { "\u97f3\u6548\uff1a", "\u6062\u590d\u9ed8\u8ba4\u503c" };
  






  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  

  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  
  public int moveCount;
  
  
  
  public int auxValue;
  
  
  
  
  
  
  
  
  
  /**
   * Any listType other than 0 searches actorPool. Returns the index of the first sprite whose kind
   * matches, or -1.
   */
  public int indexOfKindInList(int kind, int listType)
  {
    SlotPool pool = actorPool;
    if (listType == 0) {
      pool = partyTrail;
    }
    for (int i = 0; i < pool.getCount(); i++) {
      if (kind == ((Sprite2)pool.get(i)).kind)
      {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Returns the matching actor's actorId rather than its pool index, and -1 when no typeName
   * equals name.
   */
  public int getActorIdByName(String name)
  {
    for (int i = 0; i < actorPool.getCount(); i++) {
      if (name.compareTo(((Sprite2)actorPool.get(i)).typeName) == 0) {
        return ((Sprite2)actorPool.get(i)).actorId;
      }
    }
    return -1;
  }
  
  /**
   * Advances the player one step and records the result. A cell script runs only on entering a new
   * cell, because lastTile must differ from the cell under the hit-box centre.
   */
  public void stepPlayer(int direction)
  {
    player.setDirectionAlt(direction);
    done = false;
    // Cell under the centre of the hit box, before the move is tried.
    int j = toTileIndex(player.posX + player.hitOffsetX + player.hitW / 2, player.posY + player.hitOffsetY + player.hitH / 2);
    int textIndex = indexOfTileId(j);
    // Scripts fire only in game mode 5, and only for cells that indexOfTileId maps to an entry of
    // cellText.
    if ((textIndex != -1) && (this.lastTile != j) && (gameMode == 5))
    {
      keyReleased(0);
      loadScript(levelArchive, new StringBuffer().append("/").append(this.cellText[textIndex]).toString());
      setGameMode(3, 23);
    }
    this.lastTile = j;
    player.stateIndex = direction;
    // If the step is refused and canMove recorded a non-zero contactActorId, that value survives;
    // otherwise contactActorId ends as -1.
    int m = -1;
    this.moveCount = 0;
    if (canMove(player)) {
      moveViewport(player.direction);
    } else if (this.contactActorId != 0) {
      m = this.contactActorId;
    }
    player.setDirectionAlt(player.direction);
    this.contactActorId = m;
    // shift the recorded positions one slot back and store the current one first
    for (j = this.trailHistory.length - 1; j > 0; j--)
    {
      this.trailHistory[j][0] = this.trailHistory[(j - 1)][0];
      this.trailHistory[j][1] = this.trailHistory[(j - 1)][1];
      this.trailHistory[j][2] = this.trailHistory[(j - 1)][2];
    }
    this.trailHistory[0][0] = player.posX;
    this.trailHistory[0][1] = player.posY;
    this.trailHistory[0][2] = player.direction;
    // Each unblocked step in mode 5 counts up. Once the count passes encounterThreshold with encountersOn set
    // and fadeEnd positive, there is roughly a two-in-three chance the counter is cut to a fifth
    // (for example 60 to 12). Otherwise an idle action starts, with actionIndex defaulting to 5
    // when it is not positive.
    if ((!ignoreBounds) && (!this.blocked) && (gameMode == 5))
    {
      this.encounterSteps += 1;
      if ((this.encountersOn) && (this.encounterSteps > this.encounterThreshold))
      {
        if (this.fadeEnd > 0)
        {
          if (Math.abs(random.nextInt() % 3) != 0) {
            this.encounterSteps /= 5;
          } else {
            if (this.actionIndex <= 0) { this.actionIndex = 5;
            }
            this.challengeFight = 0;
            this.animTimer = 1;
          }
        }
      }
    }
  }
  
  /**
   * Tests one step of stepSize in the sprite's direction without moving it: 1 lowers y, 2 raises
   * x, 3 raises y, 4 lowers x, and any other value tests the current spot. It returns false on the
   * first failure and sets blocked, plus blockedByTile for a cell failure.
   */
  public boolean canMove(Sprite2 aSprite)
  {
    if (aSprite.actorId == 0) {
      this.probeTile = -1;
    }
    this.blockedByTile = false;
    this.blocked = false;
    int hitBoxX = aSprite.posX + aSprite.hitOffsetX;
    int hitBoxY = aSprite.posY + aSprite.hitOffsetY;
    int nextX = aSprite.posX;
    int nextY = aSprite.posY;
    switch (aSprite.direction)
    {
    case 1: 
      hitBoxY -= aSprite.stepSize;
      nextY -= aSprite.stepSize;
      break;
    case 2: 
      hitBoxX += aSprite.stepSize;
      nextX += aSprite.stepSize;
      break;
    case 3: 
      hitBoxY += aSprite.stepSize;
      nextY += aSprite.stepSize;
      break;
    case 4: 
      hitBoxX -= aSprite.stepSize;
      nextX -= aSprite.stepSize;
    }
    // The frame must stay strictly inside the map's pixel size. With mapColumns 20 and cellWidth 16
    // the map is 320 wide, so a frame at x 300 and 20 wide reaches 320 and is refused.
    if ((!ignoreBounds) && (
      (nextX < 0) || (nextY < 0) || (nextX + aSprite.frameWidth >= this.mapColumns * this.cellWidth) || (nextY + aSprite.frameHeight >= this.mapRows * this.cellHeight)))
    {
      if (aSprite.actorId == 0) {
        this.contactActorId = -1;
      }
      this.blocked = true;
      return false;
    }
    int i;
    // Nine probe points are tested in this order: top-middle, bottom-middle, left-middle,
    // right-middle, the four corners, then the centre. For actorId 0, probeTile ends as the first
    // blocked probe, or as the centre when all pass.
    i = toTileIndex(hitBoxX + aSprite.hitW / 2, hitBoxY);
    if (aSprite.actorId == 0) {
      this.probeTile = i;
    }
    if (!isWalkable(i))
    {
      this.blockedByTile = true;
      this.blocked = true;
      return false;
    }
    i = toTileIndex(hitBoxX + aSprite.hitW / 2, hitBoxY + aSprite.hitH);
    if (aSprite.actorId == 0) {
      this.probeTile = i;
    }
    if (!isWalkable(i))
    {
      this.blockedByTile = true;
      this.blocked = true;
      return false;
    }
    i = toTileIndex(hitBoxX, hitBoxY + aSprite.hitH / 2);
    if (aSprite.actorId == 0) {
      this.probeTile = i;
    }
    if (!isWalkable(i))
    {
      this.blockedByTile = true;
      this.blocked = true;
      return false;
    }
    i = toTileIndex(hitBoxX + aSprite.hitW, hitBoxY + aSprite.hitH / 2);
    if (aSprite.actorId == 0) {
      this.probeTile = i;
    }
    if (!isWalkable(i))
    {
      this.blockedByTile = true;
      this.blocked = true;
      return false;
    }
    i = toTileIndex(hitBoxX, hitBoxY);
    if (aSprite.actorId == 0) {
      this.probeTile = i;
    }
    if (!isWalkable(i))
    {
      this.blockedByTile = true;
      this.blocked = true;
      return false;
    }
    i = toTileIndex(hitBoxX + aSprite.hitW, hitBoxY);
    if (aSprite.actorId == 0) {
      this.probeTile = i;
    }
    if (!isWalkable(i))
    {
      this.blockedByTile = true;
      this.blocked = true;
      return false;
    }
    i = toTileIndex(hitBoxX + aSprite.hitW, hitBoxY + aSprite.hitH);
    if (aSprite.actorId == 0) {
      this.probeTile = i;
    }
    if (!isWalkable(i))
    {
      this.blockedByTile = true;
      this.blocked = true;
      return false;
    }
    i = toTileIndex(hitBoxX, hitBoxY + aSprite.hitH);
    if (aSprite.actorId == 0) {
      this.probeTile = i;
    }
    if (!isWalkable(i))
    {
      this.blockedByTile = true;
      this.blocked = true;
      return false;
    }
    i = toTileIndex(hitBoxX + aSprite.hitW / 2, hitBoxY + aSprite.hitH / 2);
    if (aSprite.actorId == 0) {
      this.probeTile = i;
    }
    if (!isWalkable(i))
    {
      this.blockedByTile = true;
      this.blocked = true;
      return false;
    }
    // check for collisions with the other visible actors
    boolean clear = true;
    for (i = 0; i < actorPool.getCount(); i++)
    {
      Sprite2 other = (Sprite2)actorPool.get(i);
      // Hidden actors are skipped except the one at index 0, and only actors currently on screen
      // are tested.
      if ((!other.hidden) || (i <= 0))
      {
        if (!other.equals(aSprite)) {
          if (isOnScreen((Sprite2)actorPool.get(i)))
          {
            // Five points of the moved hit box (four corners and centre) are tested against the
            // other actor's contains.
            if (other.contains(hitBoxX, hitBoxY)) {
              clear = false;
            } else if (other.contains(hitBoxX + aSprite.hitW, hitBoxY)) {
              clear = false;
            } else if (other.contains(hitBoxX, hitBoxY + aSprite.hitH)) {
              clear = false;
            } else if (other.contains(hitBoxX + aSprite.hitW, hitBoxY + aSprite.hitH)) {
              clear = false;
            } else if (other.contains(hitBoxX + aSprite.hitW / 2, hitBoxY + aSprite.hitH / 2)) {
              clear = false;
            }
            if (!clear)
            {
              // A paused non-player sprite with positive hp that bumps into the index-0 actor
              // in mode 5, with no action panel open, records its own actorId and switches to mode
              // 3. It loads its message only when the player's hp is positive.
              if ((!aSprite.equals(player)) && (i == 0) && (aSprite.paused) && (aSprite.hp > 0) && (gameMode == 5) && (this.actionPanel == null))
              {
                this.contactActorId = aSprite.actorId;
                if (player.hp > 0) {
                  loadScript(levelArchive, aSprite.talkScript);
                }
                setGameMode(3, 24);
              }
              // When the player is the mover, the bumped actor's actorId is stored. Its script
              // runs only if getActorByActorId finds an animating actor for that actorId.
              if (aSprite.equals(player))
              {
                this.contactActorId = other.actorId;
                if ((getActorByActorId(this.contactActorId) != null) && (gameMode == 5) && (this.actionPanel == null) && (getActorByActorId(this.contactActorId).animating))
                {
                  if ((player.hp > 0) && (getActorByActorId(this.contactActorId).talkScript != null)) {
                    loadScript(levelArchive, getActorByActorId(this.contactActorId).talkScript);
                  }
                  setGameMode(3, 25);
                }
              }
              this.blocked = true;
              return false;
            }
          }
        }
      }
    }
    return true;
  }
  
  /**
   * recordMenu must already exist. A musicFlags[0] of zero picks the second on/off label, and any
   * other value picks the first.
   */
  public void refreshSoundMenu()
  {
    String str = onOffLabels[0];
    if (musicFlags[0] == 0) {
      str = onOffLabels[1];
    }
    soundLabels[0] = "\u97f3\u6548\uff1a";
    this.soundMenu.labels[0] = new StringBuffer().append(soundLabels[0]).append(str).toString();
  }
  
  /**
   * Roughly one call in chance picks one of directions 1 to 4 at random; otherwise the direction
   * is unchanged. A chance of 0 makes the remainder throw ArithmeticException.
   */
  public void randomMove(Sprite2 aSprite, int chance)
  {
    int i = 0;
    // nextInt can be negative, but a remainder of zero still tests true, so the odds do not depend
    // on the sign.
    if (random.nextInt() % chance == 0) {
      i = Math.abs(random.nextInt() % 4) + 1;
    }
    switch (i)
    {
    case 1: 
      aSprite.setDirection(1);
      break;
    case 2: 
      aSprite.setDirection(2);
      break;
    case 3: 
      aSprite.setDirection(3);
      break;
    case 4: 
      aSprite.setDirection(4);
    }
  }
  
  /**
   * Moves only while the sprite is both animating and ready. Here direction 1 adds stepSize to
   * posY, 3 subtracts it, 2 subtracts from posX and 4 adds.
   */
  public void stepInDirection(Sprite2 aSprite, byte direction)
  {
    if ((aSprite.animating) && (aSprite.ready))
    {
      switch (direction)
      {
      case 1: 
        aSprite.posY += aSprite.stepSize;
        break;
      case 3: 
        aSprite.posY -= aSprite.stepSize;
        break;
      case 2: 
        aSprite.posX -= aSprite.stepSize;
        break;
      case 4: 
        aSprite.posX += aSprite.stepSize;
      }
      // lastTime cycles from 0 up to moveState - 1 and then wraps back to 0.
      if (++aSprite.lastTime >= aSprite.moveState) {
        aSprite.lastTime = 0;
      }
      aSprite.animTimer += 1;
    }
  }
  
  /**
   * Any exception, such as a tile index outside cellData or cellData being null, makes the tile
   * count as walkable.
   */
  public boolean isWalkable(int tile)
  {
    // tile entries start after a 4-byte header, two bytes per tile
    try
    {
      if (this.cellData[(tile * 2 + 4)] == 0) {
        return false;
      }
      for (int i = 0; i < this.mapCellBytes; i++) {
        if (this.cellData[(tile * 2 + i + 4)] < 0) {
          return false;
        }
      }
      return true;
    }
    catch (Exception e) {}
    return true;
  }
  
  /**
   * Row-major cell index using truncating division. With 16x16 cells and mapColumns 20, pixel (40,
   * 35) is row 2, column 2, so index 42.
   */
  public int toTileIndex(int x, int y)
  {
    return y / this.cellHeight * this.mapColumns + x / this.cellWidth;
  }
  
  /**
   * Strict comparisons, so a sprite whose edge only touches the screen edge counts as off screen.
   */
  public boolean isOnScreen(Sprite2 aSprite)
  {
    return (aSprite.posX + aSprite.frameWidth > Math.abs(mapOffsetX)) && (aSprite.posY + aSprite.frameHeight > Math.abs(mapOffsetY)) && (aSprite.posX < Math.abs(mapOffsetX) + GameCanvas.screenWidth) && (aSprite.posY < Math.abs(mapOffsetY) + GameCanvas.screenHeight);
  }
  
  /**
   * Returns false while the player has not yet passed half the screen toward the given direction,
   * which makes moveViewport move the sprite instead of scrolling. Directions outside 1 to 4
   * always return true.
   */
  public boolean isBeyondCenter(int direction)
  {
    int k = player.targetY + player.frameWidth / 2;
    int j = player.targetX + player.frameHeight / 2;
    int i = GameCanvas.screenWidth / 2;
    int m = GameCanvas.screenHeight / 2;
    if (direction == 2)
    {
      // For example, with k at 100 on a 240-wide screen (half is 120), direction 2 returns false.
      if (k < i) {
        return false;
      }
    }
    else if (direction == 4)
    {
      if (k > i) {
        return false;
      }
    }
    else if (direction == 3)
    {
      if (j < m) {
        return false;
      }
    }
    else if (direction == 1)
    {
      if (j > m) {
        return false;
      }
    }
    else {
      return true;
    }
    return true;
  }
  
  /**
   * Looks up the actor by actorId; a missing actor or any exception gives null.
   */
  public Sprite2 getActorByActorId(int actorId)
  {
    try
    {
      int index = indexOfActorId(actorId);
      if (index < 0) {
        return null;
      }
      return (Sprite2)actorPool.get(index);
    }
    catch (Exception e) {}
    return null;
  }
  
  public int indexOfActorId(int actorId)
  {
    for (int i = 0; i < actorPool.getCount(); i++) {
      if (((Sprite2)actorPool.get(i)).actorId == actorId) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Looks up the actor by kind; a missing actor or any exception gives null.
   */
  public Sprite2 getActorByKind(int kind)
  {
    try
    {
      int index = indexOfKind(kind);
      if (index < 0) {
        return null;
      }
      return (Sprite2)actorPool.get(index);
    }
    catch (Exception e) {}
    return null;
  }
  
  public int indexOfKind(int kind)
  {
    for (int i = 0; i < actorPool.getCount(); i++) {
      if (((Sprite2)actorPool.get(i)).kind == kind) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Returns false when the map cannot scroll further that way; unknown directions return true
   * without scrolling.
   */
  public boolean scrollMap(int dir, int size)
  {
    boolean result = true;
    switch (dir)
    {
    default: 
      break;
    case 2: 
      // The test reduces to mapOffsetX > screenWidth - mapPixelWidth. With a 240 screen and a 320
      // map the limit is -80, so from -76 with size 4 it scrolls to -80 and then stops.
      if (mapOffsetX - size > GameCanvas.screenWidth - this.mapColumns * this.cellWidth - size)
      {
        mapOffsetX -= size;
        result = true;
      }
      else
      {
        result = false;
      }
      break;
    case 4: 
      // Scrolling back is allowed only while the offset is still negative.
      if (mapOffsetX < 0)
      {
        mapOffsetX += size;
        result = true;
      }
      else
      {
        result = false;
      }
      break;
    case 3: 
      if (mapOffsetY - size > GameCanvas.screenHeight - this.mapRows * this.cellHeight - size)
      {
        mapOffsetY -= size;
        result = true;
      }
      else
      {
        result = false;
      }
      break;
    case 1: 
      if (mapOffsetY < 0)
      {
        mapOffsetY += size;
        result = true;
      }
      else
      {
        result = false;
      }
      break;
    }
    return result;
  }
  
  /**
   * Scrolls the map only when the player is past the screen centre and the map can still scroll.
   * Otherwise the player sprite itself moves, clipped to the screen rectangle.
   */
  private void moveViewport(int direction)
  {
    if (isBeyondCenter(direction))
    {
      if (scrollMap(direction, player.stepSize))
      {
        player.stepInDirection(direction);
      }
      else
      {
        player.move(direction, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }
      return;
    }
    player.move(direction, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }
  
  /**
   * Resets scroll and player, then replays steps right and down across the whole map so view and
   * player end in step with each other. Width 20 cells of 16 px with stepSize 4 from x 0 gives 80
   * rightward iterations.
   */
  public void placePlayer(int cellX, int cellY)
  {
    this.startCol = cellX;this.startRow = cellY;
    this.startDirection = player.direction;
    resetTrail();
    mapOffsetY = (mapOffsetX = 0);
    player.reset();
    // The loop start reads posX after player.reset, so the reset must come first.
    for (int x = player.posX; x < cellX * this.cellWidth; x += player.stepSize)
    {
      moveViewport(2);
      renderBuffer();
    }
    for (int y = player.posY; y < cellY * this.cellHeight; y += player.stepSize)
    {
      moveViewport(3);
      renderBuffer();
    }
  }
  
  /**
   * Both images are cleared first, so an unmatched headType or expressionType leaves them null.
   * Several headType values share one portrait file.
   */
  public void initNpcWithText(int npcId, int headType, int expressionType, String name, String content, int delay)
  {
    this.expressionType = expressionType;
    this.headType = headType;
    this.npcId = npcId;
    this.headImage = null;
    this.expressionImages = null;
    switch (this.headType)
    {
    case 0: 
      this.headImage = loadImage("/npc/head0.png");
      break;
    case 1: 
      this.headImage = loadImage("/npc/head1.png");
      break;
    case 2: 
      this.headImage = loadImage("/npc/head2.png");
      break;
    case 3: 
    case 58: 
      this.headImage = loadImage("/npc/head3.png");
      break;
    case 4: 
      this.headImage = loadImage("/npc/head4.png");
      break;
    case 5: 
      this.headImage = loadImage("/npc/head5.png");
      break;
    case 26: 
    case 61: 
      this.headImage = loadImage("/npc/rnh.png");
      break;
    case 38: 
    case 74: 
      this.headImage = loadImage("/npc/head6.png");
      break;
    case 46: 
      this.headImage = loadImage("/npc/t2.png");
      break;
    case 53: 
    case 54: 
      this.headImage = loadImage("/npc/t4.png");
      break;
    case 55: 
      this.headImage = loadImage("/npc/t3.png");
      break;
    case 57: 
      this.headImage = loadImage("/npc/head8.png");
      break;
    case 60: 
      this.headImage = loadImage("/npc/nr.png");
      break;
    case 64: 
      this.headImage = loadImage("/npc/cm.png");
      break;
    case 65: 
      this.headImage = loadImage("/npc/qh.png");
      break;
    case 66: 
      this.headImage = loadImage("/npc/kzs.png");
      break;
    case 67: 
      this.headImage = loadImage("/npc/jb.png");
      break;
    case 73: 
      this.headImage = loadImage("/npc/head7.png");
      break;
    case 75: 
      this.headImage = loadImage("/npc/dj.png");
    }
    // Expression sheets are cut into 16x16 frames, and a load failure is swallowed, leaving
    // expressionImages null.
    try
    {
      switch (this.expressionType)
      {
      case 0: 
        this.expressionImages = splitImageMasked(Image.createImage("/xiao.png"), 16, 16, -1);
        break;
      case 1: 
        this.expressionImages = splitImageMasked(Image.createImage("/ku.png"), 16, 16, -1);
        break;
      case 2: 
        this.expressionImages = splitImageMasked(Image.createImage("/jing.png"), 16, 16, -1);
        break;
      case 3: 
        this.expressionImages = splitImageMasked(Image.createImage("/nu.png"), 16, 16, -1);
        break;
      case 4: 
        this.expressionImages = splitImageMasked(Image.createImage("/xiu.png"), 16, 16, -1);
        break;
      case 5: 
        this.expressionImages = splitImageMasked(Image.createImage("/jiong.png"), 16, 16, -1);
        break;
      case 6: 
        this.expressionImages = splitImageMasked(Image.createImage("/wen.png"), 16, 16, -1);
        break;
      case 7: 
        this.expressionImages = splitImageMasked(Image.createImage("/talk.png"), 16, 16, -1);
        break;
      case 8: 
        this.expressionImages = splitImageMasked(Image.createImage("/han.png"), 16, 16, -1);
        break;
      case 9: 
        this.expressionImages = splitImageMasked(Image.createImage("/yunn.png"), 16, 16, -1);
      }
    }
    catch (Exception e) {}
    // talkFrameImages is static and loaded only once, then reused by every later dialogue.
    if (talkFrameImages == null) {
      talkFrameImages = splitImageMasked(resourceLoader.getImage("/talk.i"), 16, 16, -1);
    }
    this.chatTopLine = 0;
    this.chatName = name;
    chatLines = wrapText(content, GameCanvas.screenWidth - 30);
    currentState = 55;
    setGameMode(4, 26);
  }
  
  /**
   * Unlike initNpcWithText, the portrait is chosen by the kind of the actor whose actorId equals
   * headType, and images are not cleared first. An unmatched kind or expressionType keeps the previous
   * image.
   */
  public void initNpc(int npcId, int headType, int expressionType, String name, String content)
  {
    this.expressionType = expressionType;
    this.headType = headType;
    this.npcId = npcId;
    switch (getActorByActorId(this.headType).kind)
    {
    case 0: 
      this.headImage = resourceLoader.getImage("/head0.i");
      break;
    case 1: 
      this.headImage = resourceLoader.getImage("/head1.i");
      break;
    case 2: 
      this.headImage = resourceLoader.getImage("/head2.i");
      break;
    case 3: 
      this.headImage = resourceLoader.getImage("/head3.i");
      break;
    case 4: 
      this.headImage = resourceLoader.getImage("/head4.i");
      break;
    case 5: 
      this.headImage = resourceLoader.getImage("/head5.i");
      break;
    case 38: 
    case 74: 
      this.headImage = resourceLoader.getImage("/head6.i");
      break;
    case 46: 
      this.headImage = resourceLoader.getImage("/t2.i");
      break;
    case 53: 
    case 54: 
      this.headImage = resourceLoader.getImage("/t3.i");
      break;
    case 55: 
      this.headImage = resourceLoader.getImage("/t4.i");
      break;
    case 57: 
      this.headImage = resourceLoader.getImage("/head8.i");
      break;
    case 60: 
      this.headImage = resourceLoader.getImage("/rn.i");
      break;
    case 61: 
      this.headImage = resourceLoader.getImage("/rnh.i");
      break;
    case 64: 
      this.headImage = resourceLoader.getImage("/cm.i");
      break;
    case 66: 
      this.headImage = resourceLoader.getImage("/kzs.i");
      break;
    case 67: 
      this.headImage = resourceLoader.getImage("/jb.i");
      break;
    case 73: 
      this.headImage = resourceLoader.getImage("/head7.i");
    }
    try
    {
      switch (this.expressionType)
      {
      case 0: 
        this.expressionImages = splitImageMasked(Image.createImage("/xiao.png"), 16, 16, -1);
        break;
      case 1: 
        this.expressionImages = splitImageMasked(Image.createImage("/ku.png"), 16, 16, -1);
        break;
      case 2: 
        this.expressionImages = splitImageMasked(Image.createImage("/jing.png"), 16, 16, -1);
        break;
      case 3: 
        this.expressionImages = splitImageMasked(Image.createImage("/nu.png"), 16, 16, -1);
        break;
      case 4: 
        this.expressionImages = splitImageMasked(Image.createImage("/xiu.png"), 16, 16, -1);
        break;
      case 5: 
        this.expressionImages = splitImageMasked(Image.createImage("/jiong.png"), 16, 16, -1);
        break;
      case 6: 
        this.expressionImages = splitImageMasked(Image.createImage("/wen.png"), 16, 16, -1);
        break;
      case 7: 
        this.expressionImages = splitImageMasked(Image.createImage("/talk.png"), 16, 16, -1);
        break;
      case 8: 
        this.expressionImages = splitImageMasked(Image.createImage("/han.png"), 16, 16, -1);
        break;
      case 9: 
        this.expressionImages = splitImageMasked(Image.createImage("/yunn.png"), 16, 16, -1);
      }
    }
    catch (Exception e) {}
    this.chatTopLine = 0;
    this.chatName = name;
    // A null content keeps the previously wrapped chatLines.
    if (content != null) {
      chatLines = wrapText(content, GameCanvas.screenWidth - 30);
    }
    currentState = 12;
    this.textPos = 0;
    setGameMode(4, 27);
  }
  
  /**
   * Saves the current state in prevState so it can be restored after the dialog. The panel is
   * centred by line count: three lines on a 240x320 screen give x (240-36)/2 = 102 and y
   * (320-42)/2 = 139.
   */
  public void showDialog(String content, int timeout)
  {
    this.prevState = currentState;
    this.choiceTimeout = timeout;
    this.choiceTicks = 0;
    this.dialogBlackout = false;
    dialogLines = wrapText(content, GameCanvas.screenWidth - 40);
    this.choicePanel = new SelectionGrid(null, dialogLines, (GameCanvas.screenWidth - dialogLines.length * 12) / 2, (GameCanvas.screenHeight - dialogLines.length * 14) / 2, dialogLines.length, 1, GameCanvas.screenWidth - 26);
    this.choicePanel.active = false;
    currentState = 14;
    setGameMode(4, 28);
  }
  
  /**
   * npcId 0 drives the actor named by pendingId through moveDirection/moveStep/moveTarget. Any
   * other id drives that actor through moveDirByte/moveCounter/moveLimit. Both paths end in mode
   * 4.
   */
  public void startMoving(int npcId, int direction, int length)
  {
    if (npcId == 0)
    {
      this.moveDirection = direction;
      this.moveStep = 0;
      int step = getActorByActorId(this.pendingId).stepSize;
      if (this.pendingId != 0) {
        getActorByActorId(this.pendingId).direction = ((byte)direction);
      }
      // With cellWidth 16, stepSize 4 and length 3 this is 3*4-1 = 11; cellWidth/step uses integer
      // division.
      this.moveTarget = (length * (this.cellWidth / step) - 1);
      this.busy = true;
    }
    else
    {
      try
      {
        this.moveDirByte = ((byte)direction);
        this.moveCounter = 0;
        this.actorMoving = true;
        this.moveActorId = npcId;
        int step = getActorByActorId(this.moveActorId).stepSize;
        // Same inputs give 3*(4-1) = 9 here. Any exception from the lookup is printed and movement
        // setup stops, but the mode still switches.
        this.moveLimit = (length * (this.cellWidth / step - 1));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    setGameMode(4, 29);
  }
  
  /**
   * Actions 0 and 1 release the map's images, text and caches and reset the line list. Action 0
   * also leaves for screen 1 with debugMode off, while 1 stays with debugMode on. Any other action
   * only sets state 47 and restarts screenTick.
   */
  public void switchScene(int action)
  {
    if ((action == 0) || (action == 1))
    {
      this.loadedArchivePath = "";
      this.tileImages = null;
      this.cellText = null;
      this.actionPanel = null;
      this.toastText = null;
      clearCaches();
      this.cellData = null;
      sharedSprite = null;
      this.backImage = null;
      this.rowBuffer = null;
      this.effectCount = 0;
      System.gc();
      lineList.reset();
      lineIndex = -1;
      pixelBufferColor = 0;
      if (action == 0)
      {
        this.debugMode = false;
        loadMenu(1);
      }
      else
      {
        this.debugMode = true;
      }
    }
    else
    {
      currentState = 47;
      this.screenTick = 0;
    }
  }
  
  /**
   * type 0 adds to gold and any other type to badges; each is capped at 99999 (99990 plus 20 gives
   * 99999). There is no lower limit. The message shows the amount passed in, not the capped total.
   */
  public void addCurrency(int amount, boolean showMsg, int type)
  {
    if (type == 0)
    {
      this.gold += amount;
      if (this.gold > 99999) {
        this.gold = 99999;
      }
      if (showMsg) {
        setMessage(new StringBuffer().append("\u5f97\u5230\uff1a").append(formatNumber(amount)).append("\u91d1\u94b1").toString(), 6);
      }
    }
    else
    {
      this.badges += amount;
      if (this.badges > 99999) {
        this.badges = 99999;
      }
      if (showMsg) {
        setMessage(new StringBuffer().append("\u5f97\u5230\uff1a").append(formatNumber(amount)).append("\u5fbd\u7ae0").toString(), 6);
      }
    }
  }
  
  /**
   * x and y are offsets added to wherever createSprite placed the sprite, and every spawned actor is
   * marked flipped.
   */
  public void spawnActor(int kind, int direction, int cellX, int cellY, int x, int y, String talkScript)
  {
    Sprite2 sp = createSprite(kind, direction, cellX, cellY, false, false, talkScript, null);
    sp.posX += x;
    sp.posY += y;
    sp.flipped = true;
  }
/*
 * Runs the game-side state of a tile-map RPG canvas: it creates and removes map actors, tracks the
 * party, inventory and skill tables, loads line-based scripts into a shared line list, and sets up
 * turn-based battles. Most state is static and shared: actorPool holds the actors on the current
 * map, heroList the party, and variables the script flags read with lookupValue and written by
 * setFlag. Methods often bracket their work with paired setGameMode calls and steer the main loop
 * by assigning currentState, such as 8 for a battle, 9 for a scripted fight, 11 after restoreState
 * and 15 after startPan. loadVariables must run before loadScript or initFight, because it
 * creates lineList, which both of them reset.
 */
	public static int turnPhase;
	Image[] markerImages;
	public int menuState;  
	static int fightStage;
	
	
	boolean rect;
	int spriteCount;
	int savedX,savedY; //进入全屏前的位置
	int savedPlayerX,savedPlayerY;//进入全屏前的玩家位置
	/**
	 * restoreState copies savedTargetY into player.targetY and savedTargetX into player.targetX, so the pair
	 * is saved crosswise.
	 */
	int savedTargetY,savedTargetX;
//进入全屏前的方向
  //物品列表中的物品ID及其数目
	static boolean isFighting;
	public int allyTemp;
	public static boolean isPendingSave;

	/**
	 * Converts the cell coordinates to pixels, so cell (3,2) with 16x16 cells gives position
	 * (48,32). It then registers the sprite in actorPool, also in heroList when it joins the
	 * party, and raises the recruit flag for kinds 1 to 4.
	 */
	public Sprite2 createSprite(int kind, int direction, int cellX, int cellY, boolean joinParty, boolean enabled, String talkScript, String eventScript) {
		spriteCount++;
		this.setGameMode(4,30);
		Sprite2 sprite = new Sprite2(kind, spriteCount);
		sprite.setDirection(direction);
		//地图42上，类型4和61不显示
		if (gameData.stageScore == 42) {
			if (kind != 4 && kind != 61) {
				sprite.visible = true;
			} else {
				sprite.visible = false;
			}
		} else {
			sprite.visible = true;
		}
		sprite.inParty = joinParty;
		sprite.animating = enabled;
		sprite.talkScript = talkScript;
		sprite.eventScript = eventScript;
		sprite.posX = cellX * cellWidth;
		sprite.posY = cellY * cellHeight;
		//全屏时避开玩家所在的位置
		if (fullScreen && (sprite.contains(savedPlayerX + player.hitOffsetX, savedPlayerY + player.hitOffsetY)
				|| sprite.contains(savedPlayerX + player.hitOffsetX, savedPlayerY + player.hitOffsetY + player.hitH)
				|| sprite.contains(savedPlayerX + player.hitOffsetX + player.hitW, savedPlayerY + player.hitOffsetY + player.hitH)
				|| sprite.contains(savedPlayerX + player.hitOffsetX + player.hitW, savedPlayerY + player.hitOffsetY))) {
			sprite.posY += cellHeight;
			if (!canMove(sprite)) {
				sprite.posY -= cellHeight * 2;
			}
			if (!canMove(sprite)) {
				sprite.posX += cellWidth;
			}
			if (!canMove(sprite)) {
				sprite.posX -= cellWidth * 2;
			}
		}
		// A flag only moves from 0 to 1 here, so a flag already promoted to 2 by restoreState is
		// never lowered.
		if (joinParty) {
			if (kind == 1) {
				if (lookupValue("R1") == 0) {
					setFlag("R1", 1);
				}
			} else if (kind == 2) {
				if (lookupValue("R2") == 0) {
					setFlag("R2", 1);
				}
			} else if (kind == 3) {
				if (lookupValue("R3") == 0) {
					setFlag("R3", 1);
				}
			} else if (kind == 4 && lookupValue("R4") == 0) {
				setFlag("R4", 1);
			}
		}
		// The direction is applied a second time, after visibility, scripts and position have been
		// set.
		sprite.setDirection(direction);
		actorPool.add(sprite);
		if (sprite.inParty) {
			// A party member on the map walks in the player's trail, as setUnitActive leaves it:
			// hidden, so that it blocks no one.
			sprite.hidden = true;
			partyTrail.add(sprite);
			//队伍中还没有同类型的角色时加入
			for (int i = 0; i < heroList.getCount() && ((Sprite2) heroList.get(i)).kind != sprite.kind; i++) {
				if (i == heroList.getCount() - 1) {
					heroList.add(sprite);
				}
			}
		}
		// Closes the setGameMode(4,30) bracket opened at the top.
		this.setGameMode(3,31);
		return sprite;
	}

	/**
	 * contactActorId is cleared to -1 before the lookup, so the reference to the battle actor is
	 * dropped even when no actor of that type exists; a negative index means not found.
	 */
	public void removeSprite(int actorId) {
			this.contactActorId=-1;
			int index = this.indexOfActorId(actorId);
			if (index < 0) {
				return;
			}
			actorPool.remove(index);
	}
	
	/**
	 * index is a position in heroList, but the stat arrays are indexed by that hero's kind.
	 */
	public void restorePartyHp(int index) {
			byte kind = ((Sprite2) heroList.get(index)).kind;
			hpCurrent[kind] = hpMax[kind];
			mpCurrent[kind] = maxMp[kind];	
			
	}

public void restoreState() {
		
		menuState = 0;
	
		// Leaves full-screen mode by putting back the view offsets and the player position and
		// direction saved when it was entered.
		if (fullScreen) {
			fullScreen = false;
			mapOffsetX = savedX;
			mapOffsetY = savedY;
			player.posX = savedPlayerX;
			player.posY = savedPlayerY;
			player.targetY = savedTargetY;
			player.targetX = savedTargetX;
			player.direction = savedPlayerDir;
		}

		
		// Moves each recruit flag from 1 to 2; flags at 0 or 2 stay unchanged.
		if(lookupValue("R1")==1) {
			setFlag("R1",2);
		}
		if(lookupValue("R2")==1) {
			setFlag("R2",2);
		}
		if(lookupValue("R3")==1) {
			setFlag("R3",2);
		}
		if(lookupValue("R4")==1) {
			setFlag("R4",2);
		}

		currentState = 11;
		tick=0;
		
	}

public void loadVariables() {
	
		 // Replaces lineList with a fresh pool of 90 slots, then clears every global variable
		 // before /var.s sets them.
		 lineList = new SlotPool(90);
		 for(int i=0;i<variables.length;i++) {
		 variables[i]=0;
		 }
		 loadScript(resourceLoader, "/var.s");
		 this.setGameMode(3,34);
	   
		 // Blocks until script execution sets gameMode to 5, so the script steps run by tickScript
		 // must eventually do so.
		 while(gameMode!=5) {
			 
		 this.tickScript();
		 }
		 
	}

private boolean loadScript(ResourceArchive archive, String fileName) {
		actionIndex = -1;
		// Falls back to the shared resourceLoader archive when the file is not in the archive
		// passed in.
		if (archive.indexOf(fileName) < 0) {
			archive = resourceLoader;
		}
		this.setGameMode(4,45);
		if (fileName == null) {
			return false;
		}
		if (fileName.trim().length() <= 0) {
			return false;
		}
		currentFile = fileName;
		// The appended '\r' makes sure the last line is flushed into the list.
		String text = archive.getText(fileName) + '\r';
		int lineStart = 0;
		lineIndex = 0;
		lineList.reset();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\r') {
				String line = new String(text.substring(lineStart, i).trim());
				// The next substring starts at this '\r', and trim removes it together with any
				// following '\n'.
				lineStart = i;
				if (line.trim().length() > 0) {
					//以'4'或'I'开头的第一行为入口
					if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && actionIndex < 0) {
						actionIndex = lineList.getCount();
					}
					lineList.add(line);
				}
			}
		}
		if (actionIndex < 0) {
			actionIndex = lineList.getCount();
		}
		this.setGameMode(3,36);
		return true;
	}

private void setFlag(String name, int value) {
		variables[findDataIndex(name)] = value;
	}

/**
 * Stores the three values for the spawn step, marks inputLocked and switches the main loop to state 15.
 */
public void startPan(int panX, int panY, int panSpeed) {
		inputLocked = true;
		this.panDistX = panX;
		this.panDistY = panY;
		this.panStep = panSpeed;

		currentState = 15;

		this.setGameMode(4,32);
	
}

/**
 * cellData holds two bytes per cell after a 4-byte header, and layer selects the byte. For
 * example, with mapColumns 20, cell (3,2) on layer 1 is position 43 and byte 43*2+4+1 = 91.
 */
public void setCellData(int layer, int x, int y, int num) {
		int position = y * this.mapColumns + x;
		this.cellData[position * 2 + layer+ 4] = (byte)num;
	}
public void clearCellText(int x, int y) {
	int position = y * this.mapColumns + x;
	// Text entries are looked up by linear cell position; a negative index means the cell has no
	// text.
	int index = this.indexOfTileId(position);
	if (index >= 0) {
		this.cellText[index] = null;
	}
	}
	
public void initFight(String stance, boolean noEscape) {
    // Drops the animation frames of every map actor except kind 74, to release memory before the
    // battle images load.
    for(int i=0;i<actorPool.getCount();i++) {
   	 	System.out.println("vSprite================="+((Sprite2) actorPool.get(i)).typeName);	
	    if(((Sprite2) actorPool.get(i)).kind!=74) {
	    	for(int k=0;k<((Sprite2) actorPool.get(i)).frames.length;k++) {
	    		((Sprite2) actorPool.get(i)).frames[k]=null;
	    	}
	    	((Sprite2) actorPool.get(i)).frames=null;	
	    }
	    
			}
	try {
		currentState = 8;
		int roll=0;
		//与上次不同的随机数
		while (true) {
			// Math.abs of a value modulo 9 gives 0 to 8; the loop draws again until the value
			// differs from lastRoll.
			roll = Math.abs(random.nextInt() % 9);
			if (roll != lastRoll) {
				lastRoll = roll;
				break;
			}
		}
		
		this.backImage = null;
		this.rowBuffer = null;
		System.gc();
		escapeLocked = noEscape;
		fightState = -1;
		isPendingSave = false;
		allyTurn=true;
		turnPhase = 0;
		allyActionCount=0;
		enemyActionCount=0;
		isFighting = false;
		this.setGameMode(5,33);
		lineList.reset();
		particleEffects.reset();
		// ARGB value: semi-transparent black.
		overlayColor = 0x88000000;
		Sprite2 smain = null;
		int getMain = 0;
		int eNum = 0;
		// The fight is against the map actor whose type is contactActorId, unless contactActorId is above
		// 1 and that actor is kind 29, which gives a random encounter instead.
		smain = getActorByActorId(contactActorId);
		if (contactActorId > 1 && getActorByActorId(contactActorId).kind == 29) {
			smain = null;
		}
		
		if (smain != null) {
			// These leading enemy types always fight alone. Otherwise extraEnemies+1 enemies are created,
			// and getMain holds that count negated.
			if (enemyTypes[0] == 58 || enemyTypes[0] == 19 || enemyTypes[0] == 74 || enemyTypes[0] == 38 || enemyTypes[0] == 39 || enemyTypes[0] == 40 || enemyTypes[0] == 41) {
				enemyUnits = new Sprite2[1];
				getMain = -1;
			} else {
				getMain = -1 * (extraEnemies + 1);
				enemyUnits = new Sprite2[-1 * getMain];
			}
			// These remaps write to the map actor's own kind, so the change stays on the actor
			// after the battle. For example, kind 53 becomes 9 below level 3 and 18 from level 3
			// on.
			if (smain.kind == 53) {
				if (level < 3) {
					smain.kind = 9;
				} else {
					smain.kind = 18;
				}
			}
			if (smain.kind == 55) {
				if (level < 2) {
					smain.kind = 13;
				} else if (level >= 2 && level <= 3) {
					smain.kind = 18;
				}else  {
					smain.kind = 30;
				}
			}
			if (smain.kind == 3 || smain.kind == 58) {
				smain.kind = 19;
			}			
			if(smain.kind==60) {
			smain.kind=26;
			}
			if(smain.kind==67) {
			smain.kind=25;	
			}
			if(smain.kind==72 || smain.kind==61) {
				smain.kind=27;	
				}
			if(smain.kind==75) {
				smain.kind=36;	
				}
			// Enemy ids run from -1 down to getMain. With extraEnemies 2, getMain is -3, which gives ids
			// -1, -2 and -3; the first uses the map actor's kind and the rest use enemyTypes[0].
			for (int i = -1; i >= getMain; i--) {
				if (i == -1) {
					enemyUnits[eNum] = new Sprite2(smain.kind, i);
				} else {
					enemyUnits[eNum] = new Sprite2(enemyTypes[0], i);
				}
				eNum++;
			}
		} else {
			//随机敌方
			getMain = -1 * (Math.abs(random.nextInt() % 3) + 1);
			if (getMain == -1) {
				getMain = -3;
			}

			if (enemyTypes[0] == 58 || enemyTypes[0] == 19 || enemyTypes[0] == 74 || enemyTypes[0] == 38 || enemyTypes[0] == 39 || enemyTypes[0] == 40 || enemyTypes[0] == 41) {
				enemyUnits = new Sprite2[1];
				getMain = -1;
			} else {
				enemyUnits = new Sprite2[-1 * getMain];
			}
			for (int i = -1; i >= getMain; i--) {
				// Each random enemy draws its own type from enemyTypes.
				int typeIdx=Math.abs(random.nextInt() % enemyTypes.length);
				enemyUnits[eNum] = new Sprite2(enemyTypes[typeIdx], i);
				eNum++;
			}
		}		
		
		// Only the first three members of heroList fight.
		int partySize = heroList.getCount() < 3 ? heroList.getCount() : 3;
		
		battleOrder = new int[partySize];
		allyUnits = new Sprite2[partySize];
		activeOrder = new int[enemyUnits.length];
		
		allyCooldowns = new int[6];
		canAct = new boolean[6];
		digitImage = loadImage("/num.png");
		damageDigits = loadImage("/num2.png");
		healDigits = loadImage("/num3.png");
		missImage = loadImage("/miss.png");
		
		battleTopBar = loadImage("/bj1.png");
		battleBottomBar = loadImage("/bj2.png");
		angerBarImage = loadImage("/nu1.png");
		angerFillImage = loadImage("/nu2.png");
		angerFullImage = loadImage("/nu3.png");
		markerImages = new Image[2];
		markerImages[0] = loadImage("/j1.png");
		markerImages[1] = loadImage("/j2.png");
		// The marker Sprite2 shows over a unit whose showIcon is set: the same one the allies show.
		iconImage = markerImages[0];
		
		// Cuts /bj.png into 40x31 frames.
		damageFrameImages = GameCanvas.splitImageMasked(loadImage("/bj.png"), 40, 31, -1);
		
		// Picks the battle background from the stage id, with fightbg4 for any stage not listed.
		if (gameData.stageScore == 1 || gameData.stageScore == 4|| gameData.stageScore == 5|| gameData.stageScore == 6 || gameData.stageScore == 7) {
			fightBackground = loadImage("/fightbg2.png");
		} else if (gameData.stageScore == 8 || gameData.stageScore == 9) {
			fightBackground = loadImage("/fightbg.png");
		} else if (gameData.stageScore == 10||gameData.stageScore ==2) {
			fightBackground = loadImage("/fightbg3.png");
		}else if (gameData.stageScore ==11) {
			fightBackground = loadImage("/fightbg2.png");
		}else if (gameData.stageScore ==12) {
			fightBackground = loadImage("/fightbg2.png");
		}else if (gameData.stageScore ==15) {
			fightBackground = loadImage("/fightbg1.png");
		}else {
			fightBackground = loadImage("/fightbg4.png");
		}

		for (int i = 0; i < 6; i++) {
			npcHeads[i] = loadImage("/npc/head" + i + ".png");
		}

		int randomIndex = 0;

		 {

			// Any loaded music is stopped and released before the battle track loads, and playback
			// starts only when musicFlags[0] is positive.
			if (soundPlayer.player == null) {
				soundPlayer.load("/0.mid", true, true, 0);
			} else {
				soundPlayer.stopPlayback(0);
				soundPlayer.release();
				System.gc();
				soundPlayer.load("/0.mid", true, true, 0);
			}
				if(musicFlags[0]>0) {
					soundPlayer.playFrom(0);
				}

		}

		for (int i = 0; i < partySize; i++) {
			int allyId = i;
			
			allyUnits[i] = (Sprite2) heroList.get(allyId);
			battleOrder[i] = -1;

			allyUnits[i].showIcon = false;
			// Battle image names come from the kind: kind 0 gives "/a1.i".
			allyUnits[i].imageName = "/a" + (allyUnits[i].kind+1) + ".i";

		}
		
		for (int i = 0; i < partySize; i++) {
			// The multiplication happens before the division, so luck 10 gives 20/3 = 6 as the
			// starting cooldown.
			allyCooldowns[allyUnits[i].kind] = cooldownMax[allyUnits[i].kind] * 2 / 3;	
			canAct[allyUnits[i].kind] = true;
		}

		//初始化敌人冷却时间
		enemyCooldowns = new int[enemyUnits.length];
		for (int i = 0; i < enemyUnits.length; i++) {
			activeOrder[i] = -1;
			enemyCooldowns[i] = 0;
			enemyUnits[i].showIcon = false;
		}

		//第0项为数量，其后为各单位的下标
		aliveAllies = new int[partySize + 1];
		for (int i = 0; i < aliveAllies.length; i++) {
			if (i == 0) {
				aliveAllies[i] = partySize;
			} else {
				aliveAllies[i] = i - 1;
			}
		}
		
		// Same layout as aliveAllies: the count first, then the unit indexes.
		aliveEnemies = new int[enemyUnits.length + 1];
		for (int i = 0; i < aliveEnemies.length; i++) {
			if (i == 0) {
				aliveEnemies[i] = enemyUnits.length;
			} else {
				aliveEnemies[i] = i - 1;
			}
		}
		
		// Starts the first round only after every battle table is filled.
		beginRound(-1);

	} catch (Exception e) {
		e.printStackTrace();
	}
}

/**
 * Opens the first round of a fight: no unit is queued yet, and update() drives the fight from now.
 */
public void beginRound(int queueIndex) {
		battleOrderTail = queueIndex;
		activeOrderTail = queueIndex;
		battleRunning = true;
	}

public void learnSkill(byte allyId, byte skillId, boolean showGet) {
			byte slot = allyId;
			int next = this.lastSkillIndex[slot];
			next++;
			// Skills are written at count+1, so with count 0 the first skill goes into cell 1.
			// When the row is full the skill is dropped, but the message is still shown if showGet
			// is set.
			if (next < this.heroSkills[slot].length) {
				this.heroSkills[slot][next] = skillId;
				this.lastSkillIndex[slot]++;
			}

			if (showGet) {
				showDialog(heroNames[allyId] + "学会了：" + skillNames[skillId], 1000);
			}

		}
/**
 * Stacks onto the slot that already holds itemId, otherwise uses the first empty slot. The result
 * is true only when the full-inventory message was shown, which happens only with showGet; without
 * it, a full inventory returns false silently.
 */
public boolean addItem(int itemId, int count, boolean showGet) {
		if (itemId >= 0 && itemId < armyCount) {
			int fullShown = 0;

			for (int i = 0; i < this.itemSlots.length; i++) {
				if (this.itemSlots[i][0] == itemId) {
					// Counts are clamped to 99 before the byte cast, and a resulting 0 is raised to 1.
					this.itemSlots[i][1] = (byte) Math.min(this.itemSlots[i][1] + count, 99);
					if (this.itemSlots[i][1] == 0) {
						this.itemSlots[i][1] = 1;
					}
					break;
				}

				if (this.itemSlots[i][0] == -1) {
					this.itemSlots[i][0] = (byte) itemId;
					this.itemSlots[i][1] = (byte) Math.min(count, 99);
					if (this.itemSlots[i][1] == 0) {
						this.itemSlots[i][1] = 1;
					}
					break;
				}
				
				// Reached only when the last slot neither matched nor was empty.
				if (i == this.itemSlots.length - 1 && showGet) {
					fullShown = 1;
					setMessage("物品栏已满", 6);
					return true;
				}
			}

			if (showGet && fullShown == 0) {
					setMessage("得到："+itemNames[itemId]+formatNumber(count)+"个", 6);
			}

			return false;
		} else {
			return false;
		}
	}
/**
 * Returns true only when the slot empties. Removing 1 from a stack of 3 leaves 2 and returns
 * false, as does a missing item.
 */
public boolean removeItem(int itemId, int count) {
		for (int i = 0; i < this.itemSlots.length; i++) {
			if (this.itemSlots[i][0] == itemId) {
				this.itemSlots[i][1] = (byte) (this.itemSlots[i][1] - count);
				if (this.itemSlots[i][1] <= 0) {
					this.itemSlots[i][0] = -1;
					this.itemSlots[i][1] = -1;
					//后面的物品前移
					for (int j = i; j < this.itemSlots.length; j++) {
						if (j != this.itemSlots.length - 1) {
							this.itemSlots[j][0] = this.itemSlots[j + 1][0];
							this.itemSlots[j][1] = this.itemSlots[j + 1][1];
						} else {
							this.itemSlots[j][0] = -1;
							this.itemSlots[j][1] = -1;
						}
					}
					return true;
				}
				break;
			}
			
			if (i == this.itemSlots.length - 1) {
				System.out.println("未找到此物品");
				return false;
			}
		}

	   return false;
	}

/**
 * Items whose grid value in column 0 lies between 98 and 114 are consumed; other items are
 * equipped when fTrack is positive and otherwise applied as damage.
 */
public void applyEffect(int target, int item, int sign) {
		if (readItemData(item, 0) >= 98 && readItemData(item, 0) <= 114) {
			consumeItem(target, item);
		} else if (sign > 0) {
			equipItem(target, item, sign);
		} else {
			consumeItem(target, item);
		}

	}

/**
 * One unit is removed from the inventory before the effect is applied and shown.
 */
public void consumeItem(int target, int item) {
		removeItem(item, 1);
		addHealth(target, item);
		addMagic(target, item);
	}

/**
 * Like initFight, it releases the map images and rerolls lastRoll, but it enters state 9 and only
 * stores the script for later. The flags reset here are initialised on the next step because
 * needsInit is set.
 */
public void setFightScript(String script) {
					this.backImage = null;
					this.rowBuffer = null;
					System.gc();
					currentState = 9;
					int roll=0;
					while (true) {
						roll = Math.abs(random.nextInt() % 9);
						if (roll != lastRoll) {
							lastRoll = roll;
							break;
						}
					}
					
					fightStage = 1;

					inputLocked = false;
					if (player != null) {
						player.stateIndex = 7;
					}

					toastText = script;
					screenTick = 0;
					arcVisible= false;
					miniMapVisible = false;
					needsInit = true;
}

    
/*
 * Interprets a line-based script that drives the game. tickScript runs one entry of lineList per
 * call while gameMode is 3, handing it to executeCommand. executeCommand picks a command by the
 * line's first character and reads comma-separated arguments through getArg, getIntArg and
 * getBoolArg. Any argument or condition may name a flag: findDataIndex and lookupValue search the
 * first variableCount names in variableNames and read the matching variables slot. Jumps move the shared
 * lineIndex cursor through seekLabel. Because tickScript adds one after every command, a jump
 * resumes on the line after the label.
 */
    public String deviceModel = "Z600";
    int selectedSlot = -1;
    /**
     * Parallel 20-entry arrays filled by the '7' and '{' commands at index effectCount, which each
     * of those commands then advances by one.
     */
    public int[] itemX = new int[20];
    public int[] itemY = new int[20];
    static byte[] rawData;
    static Image sharedImage;
    static String[] texts = new String[Game.maxCachedImages];
    static final byte SIZE_SMALL = 15;
    static final byte SIZE_MEDIUM = 46;
    static final byte SIZE_LARGE = 54;
    int tileWidth;
    int tileHeight;
    String mapScript;
    int[] baseValues;
    public static final byte DIRECTION_COUNT = 4;

    // Runs one script line: the first character selects the command, lines ending in ':' are labels.
    public final void executeCommand(String command)
    {
        // The command must be non-empty, because both checks read a character. A label line such
        // as "start:" does nothing when run; it only serves as a target for seekLabel.
        if (command.charAt(command.length() - 1) == ':')
        {
            return;
        }
        // Arguments follow the command character: getArg splits the rest on commas, and argument 1
        // is the first field after the command character.
        switch (command.charAt(0))
        {
            case '?':
            {
                // Writes one cell from four integer arguments, then redraws the cells so the
                // change shows.
                setCellData(getIntArg(command, 1), getIntArg(command, 2),
                        getIntArg(command, 3), getIntArg(command, 4));
                renderBuffer();
                break;
            }
            case '8':
            {
                // '8' is an assignment such as "8a=b+3". The name before '=' must be a flag, and
                // the right side is either a single value or two operands joined by one operator.
                String[] operators =
                {
                    "+", "-", "*", "/", "%"
                };
                String expression = command.substring(1, command.length());
                int target = findDataIndex(splitArg(expression, 1, "=").trim());
                int eqPos = expression.indexOf('=');
                int opPos = 0;
                int op = (-1);
                // The whole expression is searched in list order, so '+' wins over '-', '-' over
                // '*', and so on; only that one operator is applied.
                for (int k = 0; k < operators.length; k++)
                {
                    opPos = expression.indexOf(operators[k]);
                    if (opPos >= 0)
                    {
                        op = k;
                        break;
                    }
                }
                if (op >= 0)
                {
                    int left = 0;
                    int right = 0;
                    String leftText = expression.substring(eqPos + 1, opPos).trim();
                    String rightText = expression.substring(opPos + 1,
                            expression.length()).trim();
                    // Each operand is read as a flag first. A zero from lookupValue, whether from
                    // an unknown name or a flag holding 0, falls back to parsing the text as a
                    // number. With b at 7, "a=b+3" gives 7 + 3 = 10.
                    left = lookupValue(leftText);
                    if (left == 0)
                    {
                        left = GameCanvas.parseIntSafe(leftText);
                    }
                    right = lookupValue(rightText);
                    if (right == 0)
                    {
                        right = GameCanvas.parseIntSafe(rightText);
                    }
                    int result = 0;
                    switch (op)
                    {
                            case 0:
                            {
                                result = left + right;
                                break;
                            }
                            case 1:
                            {
                                result = left - right;
                                break;
                            }
                            case 2:
                            {
                                result = left * right;
                                break;
                            }
                            case 3:
                            {
                                // A zero divisor leaves result at 0 instead of throwing.
                                if (right != 0)
                                {
                                    result = left / right;
                                }
                                break;
                            }
                            case 4:
                            {
                                if (right != 0)
                                {
                                    result = left % right;
                                }
                                break;
                            }
                            default:
                            {
                                break;
                            }
                    }
                    // Stored through setFlag under the target's name taken from variableNames.
                    setFlag(variableNames[target], result);
                }
                else
                {
                    // Without an operator, the right side is copied from a flag when it names one,
                    // otherwise parsed as a number. "a=b" copies b's value and "a=12" stores 12.
                    String valueText = expression.substring(eqPos + 1, expression.length()).trim();
                    if (findDataIndex(valueText) >= 0)
                    {
                        setFlag(variableNames[target], lookupValue(valueText));
                    }
                    else
                    {
                        setFlag(variableNames[target], GameCanvas.parseIntSafe(valueText));
                    }
                }
                break;
            }
            case 't':
            {
                // Argument 1 counts from the end of partyTrail: with three entries in partyTrail, an
                // argument of 2 addresses actorPool entry 3 - 1 + 2 = 4.
                int index = partyTrail.getCount() - 1 + getIntArg(command, 1);
                ((Sprite2) actorPool.get(index)).direction = ((byte) parseDirection(
                        getArg(command, 2).toLowerCase()));
                ((Sprite2) actorPool.get(index)).patrolLength = getIntArg(command, 3);
                break;
            }
            case 'Y':
            {
                // Looks the actor up by name, remembers its id in pendingId and starts a move in
                // the parsed direction, using argument 3 as the amount.
                pendingId = getActorIdByName(getArg(command, 1));
                startMoving(pendingId, parseDirection(getArg(command, 2).toLowerCase()),
                        getIntArg(command, 3));
                break;
            }
            case 'U':
            {
                // Returns at once after saving, leaving the rest of the switch untouched.
                saveGame();
                return;
            }
            case 'V':
            {
                restorePartyHp(getIntArg(command, 1));
                break;
            }
            case 'W':
            {
                int duration = getIntArg(command, 1);
                // getIntArg returns 0 for a missing or unparsable argument, so such a wait becomes
                // 1000 and shows an empty dialog.
                if (duration <= 0)
                {
                    duration = 1000;
                }
                showDialog("", duration);
                break;
            }
            case 'X':
            {
                removeSprite(getActorIdByName(getArg(command, 1)));
                break;
            }
            case 's':
            {
                particleBurstsOn = true;
                break;
            }
            case 'i':
            {
                initHintLayout(getIntArg(command, 1),
                        getIntArg(command, 2),
                        getIntArg(command, 3),
                        getIntArg(command, 4),
                        getArg(command, 5),
                        getArg(command, 6));
                break;
            }
            case '0':
            {
                placePlayer(getIntArg(command, 1),
                        getIntArg(command, 2));
                break;
            }
            case '_':
            {
                soundPlayer.stopPlayback(0);
                break;
            }
            case 'p':
            {
                this.dimAlpha = getIntArg(command, 1);
                dimAlphaTarget = getIntArg(command, 2);
                moonVisible = getBoolArg(command, 3);
                // Stores the background offsets and moonVisible, then loads /moon.i into moonImage.
                moonImage = levelArchive.getImage("/moon.i");
                break;
            }
            case 'o':
            {
                // Raises the member to at least the given level, then grants every skill id from 0
                // to 31 with the right owner. A skill qualifies when column 3 of its row names
                // this member and column 2 is at most the member's counter value.
                int member = getIntArg(command, 1);
                int level = getIntArg(command, 2);
                while (heroLevels[member] < level)
                {
                    levelUp(member);
                }
                for (int skill = 0; skill < 32; skill++)
                {
                    if ((member == readSkillData(skill, 3)) && (heroLevels[member] >= readSkillData(skill, 2)))
                    {
                        // The body reaches slot 6 only if none of slots 0 to 6 holds the skill,
                        // because the condition is tested before each pass. A skill already in any
                        // slot is therefore never learned twice.
                        for (int slot = 0; (slot < 7)
                                && (heroSkills[member][slot] != skill); slot++)
                        {
                            if (slot == 6)
                            {
                                learnSkill((byte) member, (byte) skill, false);
                            }
                        }
                    }
                }
                break;
            }
            case 'M':
            {
                loadLevel(getArg(command, 1));
                break;
            }
            case '9':
            {
                // Conditional jump: when the logic holds, execution continues after the label
                // named in argument 2.
                if (evalLogic(getArg(command, 1)))
                {
                    seekLabel(getArg(command, 2));
                    break;
                }
                // When the test fails and a label was given, the next line simply runs.
                if (getArg(command, 2).length() > 0)
                {
                    break;
                }
                // When the test fails and no label was given, lineIndex advances to the next line
                // equal to "a". tickScript's increment then resumes after that line. When no such
                // line exists, the cursor stops at the end.
                for (int line = lineIndex; line < lineList.getCount()
                        && (((String) lineList.get(line)).compareTo("a")) != 0; line++)
                {
                    lineIndex += 1;
                }
                break;
            }
            case '[':
            {
                String name = getArg(command, 1);
                if (findDataIndex(name) == (-1))
                {
                    break;
                }
                // Stores a value from 0 to one less than argument 2 straight into variables,
                // bypassing setFlag. An unknown flag name changes nothing.
                variables[findDataIndex(name)] = Math.abs(random.nextInt()
                        % getIntArg(command, 2));
                break;
            }
            case '>':
            {
                player.setDirection(parseDirection(getArg(command, 1).toLowerCase())
                );
                break;
            }
            case 'L':
            {
                int index = getIntArg(command, 1);
                // Argument 3 true makes argument 1 an absolute index; otherwise it is counted from
                // the end of partyTrail.
                if (!getBoolArg(command, 3))
                {
                    index += partyTrail.getCount() - 1;
                }
                getActorByActorId(index).talkScript = getArg(command, 2).trim();
                break;
            }
            case 'x':
            {
                difficulty = 1;
                hasBanner = true;
                expiryScript = getArg(command, 1);
                // Also adds one of item 29 after setting the banner.
                addItem(29, 1, false);
                break;
            }
            case 'A':
            {
                int index = getIntArg(command, 1);
                if (!getBoolArg(command, 3))
                {
                    // Same relative numbering as 'L', but counted from the end of heroList.
                    index += heroList.getCount() - 1;
                }
                getActorByActorId(index).direction = ((byte) parseDirection(getArg(command, 2).toLowerCase())
                );
                break;
            }
            case '|':
            {
                cellEffectCol = getIntArg(command, 1);
                cellEffectRow = getIntArg(command, 2);
                cellEffectDuration = getIntArg(command, 3);
                cellEffectFrame = 0;
                tileEffectActive = true;
                setGameMode(4, 37);
                if (effectImages == null)
                {
                    effectImages = GameCanvas.splitImageMasked(
                            loadImage("/hqs.png"),
                            51, 45, (-1));
                }
                break;
            }
            case '}':
            {
                // Finds the actor through indexOfKindInList and places it in tile units: argument 3
                // times tileWidth and argument 4 times tileHeight. A negative slot ends the
                // command with nothing changed.
                int slot = indexOfKindInList(getIntArg(command, 1), 1);
                if (slot < 0)
                {
                    return;
                }
                Sprite2 sprite = (Sprite2) actorPool.get(slot);
                sprite.visible = getBoolArg(command, 2);
                sprite.posX = getIntArg(command, 3) * tileWidth;
                sprite.posY = getIntArg(command, 4) * tileHeight;
                break;
            }
            case '~':
            {
                try
                {
                    // Any exception from equipItem is printed and the script keeps running.
                    equipItem(getIntArg(command, 1),
                            getIntArg(command, 2),
                            getIntArg(command, 3));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            }
            case 'S':
            {
                clearCellText(getIntArg(command, 1), getIntArg(command, 2));
                break;
            }
            case '`':
            {
                // Argument 1 gives the count, and the names follow from argument 2 onward.
                int count = getIntArg(command, 1);
                choiceNames = new String[count];
                choiceValues = new int[count];
                for (int k = 0; k < count; k++)
                {
                    choiceNames[k] = getArg(command, k + 2);
                }
                break;
            }
            case '1':
            {
                initNpcWithText(getIntArg(command, 1),
                        getIntArg(command, 2),
                        getIntArg(command, 3),
                        getArg(command, 4),
                        getArg(command, 5),
                        getIntArg(command, 6));
                break;
            }
            case '2':
            {
                selectMenuAction(getIntArg(command, 1));
                break;
            }
            case '5':
            {
                addCurrency(getIntArg(command, 1),
                        getBoolArg(command, 2),
                        0);
                break;
            }
            case 'l':
            {
                cycleDigit(arcIndex, getIntArg(command, 1));
                break;
            }
            case 'm':
            {
                clearParticles();
                break;
            }
            case '7':
            {
                // '7' and '{' record the same three values into the next free entry.
                itemType[effectCount] = getIntArg(command, 1);
                itemX[effectCount] = getIntArg(command, 2);
                itemY[effectCount] = getIntArg(command, 3);
                effectCount++;
                break;
            }
            case '{':
            {
                itemType[effectCount] = getIntArg(command, 1);
                itemX[effectCount] = getIntArg(command, 2);
                itemY[effectCount] = getIntArg(command, 3);
                effectCount += 1;
                break;
            }
            case 'd':
            {
                setUnitActive(getIntArg(command, 1),
                        getBoolArg(command, 2),
                        getIntArg(command, 3));
                break;
            }
            case 'r':
            {
                bgName = getArg(command, 1);
                break;
            }
            case 'B':
            {
                pendingId = getIntArg(command, 1);
                // Relative to the end of heroList unless argument 4 is true.
                if (!getBoolArg(command, 4))
                {
                    pendingId = heroList.getCount() - 1 + pendingId;
                }
                startMoving(pendingId, parseDirection(getArg(command, 2).toLowerCase()
                ), getIntArg(command, 3));
                break;
            }
            case 'F':
            {
                // Remembers the current encountersOn in savedEncountersOn and switches encountersOn off before moving
                // the actor given absolutely in argument 1.
                savedEncountersOn = encountersOn;
                if (savedEncountersOn)
                {
                    encountersOn = false;
                }
                pendingId = 0;
                startMoving(getIntArg(command, 1), parseDirection(getArg(command, 2).toLowerCase()
                ), getIntArg(command, 3));
                break;
            }
            case ']':
            {
                setLevel(getIntArg(command, 1));
                break;
            }
            case '\\':
            {
                switchScene(getIntArg(command, 1));
                break;
            }
            case 'z':
            {
                extraEnemies = getIntArg(command, 1);
                break;
            }
            case 'q':
            {
                weatherType = getIntArg(command, 1);
                if (weatherType > 0)
                {
                    if (weatherType == 1)
                    {
                        weatherImages = new Image[2];
                        weatherImages[0] = resourceLoader.getImage("/mg81.i");
                        weatherImages[1] = resourceLoader.getImage("/mg82.i");
                        weatherBatchSize = 30;
                    }
                    else
                    {
                        weatherImages = new Image[2];
                        weatherImages[0] = resourceLoader.getImage("/snow1.i");
                        weatherImages[1] = resourceLoader.getImage("/snow2.i");
                        weatherBatchSize = 30;
                    }
                }
                break;
            }
            case 'E':
            {
                removeBumpedActor();
                break;
            }
            case '3':
            {
                // Applies the autoPlay and speed arguments first, so loadMap sees them; arguments
                // 1 and 2 name what to load.
                autoPlay = getBoolArg(command, 3);
                gameSpeed = getIntArg(command, 4);
                if ((gameSpeed <= 0) || (gameSpeed > 2))
                {
                    gameSpeed = 1;
                }
                loadMap(getArg(command, 1), getArg(command, 2));
                break;
            }
            case 'y':
            {
                // Drops the reference and requests a garbage collection, so the image can be
                // reclaimed before later loads.
                iconSets[0] = null;
                System.gc();
                bossDefeated = false;
                break;
            }
            case '@':
            {
                int index = getIntArg(command, 1);
                if (!getBoolArg(command, 2))
                {
                    index += heroList.getCount() - 1;
                }
                removeSprite(index);
                break;
            }
            case 'k':
            {
                // arcIndex wraps downward: 0 becomes -1, which becomes 6.
                arcIndex -= 1;
                if (arcIndex < 0)
                {
                    arcIndex = 6;
                }
                focusSlot = getIntArg(command, 1);
                // The focused actor is counted from the end of partyTrail and gets direction 6.
                getActorByActorId(partyTrail.getCount() - 1 + focusSlot).direction = ((byte) 6);
                focusActive = true;
                focusFrames = 2;
                break;
            }
            case 'h':
            {
                setUnitFlag(getIntArg(command, 1), getBoolArg(command, 2));
                break;
            }
            case 'v':
            {
                choiceLabelsAlt = new String[getIntArg(command, 1)];
                for (int k = 0; k < choiceLabelsAlt.length; k++)
                {
                    choiceLabelsAlt[k] = getArg(command, k + 2);
                }
                break;
            }
            case 'u':
            {
                addCurrency(getIntArg(command, 1),
                        getBoolArg(command, 2),
                        0);
                break;
            }
            case 'b':
            {
                // Reads count name/value pairs. "b2,open,1,close,0" yields eventNames {"open",
                // "close"} and eventValues {1, 0}, taken from arguments 2 and 3, then 4 and 5. A
                // count of 0 or less keeps the old arrays.
                int count = getIntArg(command, 1);
                if (count > 0)
                {
                    eventNames = new String[count];
                    eventValues = new int[count];
                    int argOffset = 0;
                    for (int k = 0; k < eventNames.length; k++)
                    {
                        eventNames[k] = getArg(command, argOffset + 2);
                        eventValues[k] = getIntArg(command, argOffset + 3);
                        argOffset += 2;
                    }
                }
                break;
            }
            case 'n':
            {
                shakeDuration = getIntArg(command, 1);
                shakeTicks = 0;
                shakeOn = true;
                break;
            }
            case '=':
            {
                startPan(getIntArg(command, 1),
                        getIntArg(command, 2),
                        getIntArg(command, 3));
                break;
            }
            case 'j':
            {
                int value = getIntArg(command, 1);
                // The single argument is passed for all four numeric parameters.
                spawnParticles(value, value, value, value, 0, 0, false);
                break;
            }
            case '4':
            {
                int duration = getIntArg(command, 2);
                showDialog(getArg(command, 1), duration);
                dialogBlackout = getBoolArg(command, 3);
                break;
            }
            case '6':
            {
                mapArchivePath = requestedArchivePath;
                setGameMode(5, 41);
                loadScript(levelArchive, getArg(command, 1));
                lineIndex = -1;
                break;
            }
            case ';':
            {
                // Moves the cursor to the end so no further line of the current script runs.
                setGameMode(5, 42);
                lineIndex = lineList.getCount();
                break;
            }
            case ':':
            {
                // Unconditional jump to the named label.
                seekLabel(getArg(command, 1));
                break;
            }
            case 'g':
            {
                spawnActor(getIntArg(command, 1),
                        parseDirection(getArg(command, 2).toLowerCase()),
                        getIntArg(command, 3),
                        getIntArg(command, 4),
                        getIntArg(command, 5),
                        getIntArg(command, 6),
                        getArg(command, 7));
                break;
            }
            case 'K':
            {
                int index = getIntArg(command, 1);
                if (!getBoolArg(command, 3))
                {
                    index += partyTrail.getCount() - 1;
                }
                getActorByActorId(index).eventScript = getArg(command, 2);
                break;
            }
            case 'C':
            {
                int index = getIntArg(command, 1);
                if (!getBoolArg(command, 3))
                {
                    index += partyTrail.getCount() - 1;
                }
                getActorByActorId(index).animating = getBoolArg(command, 2);
                break;
            }
            case 'c':
            {
                int index = getIntArg(command, 1);
                if (!getBoolArg(command, 3))
                {
                    index += partyTrail.getCount() - 1;
                }
                getActorByActorId(index).stepSize = getIntArg(command, 2);
                break;
            }
            case 'D':
            {
                challengeFight = 0;
                // Clears challengeFight, then starts a fight named by argument 1.
                initFight(getArg(command, 1), true);
                break;
            }
            case 'H':
            {
                // Clears frames before a new fight script is set.
                clearFrames();
                setFightScript(getArg(command, 1));
                break;
            }
            case 'e':
            {
                try
                {
                    // Argument 1 is the count, and the types follow from argument 2. Exceptions
                    // are printed instead of stopping the script.
                    int count = getIntArg(command, 1);
                    enemyTypes = new int[count];
                    for (int k = 0; k < count; k++)
                    {
                        enemyTypes[k] = getIntArg(command, k + 2);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            }
            case 'w':
            {
                choiceLabels = new String[getIntArg(command, 1)];
                for (int k = 0; k < choiceLabels.length; k++)
                {
                    choiceLabels[k] = getArg(command, k + 2);
                }
                break;
            }
            case 'N':
            {
                learnSkill((byte) getIntArg(command, 1),
                        (byte) getIntArg(command, 2),
                        getBoolArg(command, 3));
                break;
            }
            case 'I':
            {
                restoreState();
                break;
            }
            case '^':
            {
                setUnitImage(getIntArg(command, 1),
                        getArg(command, 2),
                        getIntArg(command, 3),
                        getIntArg(command, 4),
                        getIntArg(command, 5),
                        getIntArg(command, 6),
                        getIntArg(command, 7));
                break;
            }
            case 'P':
            {
                spotlightOn = getBoolArg(command, 1);
                spotlightCorner = resourceLoader.getImage("/mk.i");
                break;
            }
            case 'f':
            {
                try
                {
                    // Argument 1 true turns encountersOn on and anything else turns it off. The fade
                    // bounds are stored either way.
                    boolean enabled = getBoolArg(command, 1);
                    encounterThreshold = getIntArg(command, 2);
                    fadeEnd = getIntArg(command, 3);
                    if (enabled)
                    {
                        encountersOn = true;
                    }
                    else
                    {
                        encountersOn = false;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    e.printStackTrace();
                }
                break;
            }
            // The DEL character selects this command.
            case '\177':
            {
                toggleSize(getBoolArg(command, 1));
                break;
            }
            case 'O':
            {
                learnSkill((byte) getIntArg(command, 1), (byte) getIntArg(command, 2),
                        getBoolArg(command, 3));
                break;
            }
            // Unknown command characters are ignored. The '<' case after default still matches,
            // because case order does not affect a switch.
            default:
            {
                break;
            }
            case '<':
            {
                int id = getIntArg(command, 1);
                String directionText = getArg(command, 2).toLowerCase();
                int x = getIntArg(command, 3);
                int y = getIntArg(command, 4);
                boolean joinParty = getBoolArg(command, 5);
                boolean second = getBoolArg(command, 6);
                String talkScript = getArg(command, 7);
                String eventScript = getArg(command, 8);
                // Text arguments shorter than two characters count as absent and are passed on as
                // null.
                if ((talkScript != null) && (talkScript.length() < 2))
                {
                    talkScript = null;
                }
                if ((eventScript != null) && (eventScript.length() < 2))
                {
                    eventScript = null;
                }
                createSprite(id, parseDirection(directionText), x, y, joinParty, second, talkScript, eventScript);
                break;
            }
        }
    }

    /**
     * Claims the first free slot and stores the position with its byte reset. If every slot is
     * taken, slot stays 0 and slot 0 is overwritten.
     */
    public void addBlast(int x, int y)
    {
        int slot = 0;
        for (int k = 0; k < SLOT_COUNT; k++)
        {
            if (!blastActive[k])
            {
                slot = k;
                break;
            }
        }
        blastX[slot] = x;
        blastY[slot] = y;
        blastFrameIndex[slot] = 0;
        blastActive[slot] = true;
    }

    /**
     * Maps "u", "d", "l" and "r" to 3, 1, 2 and 4. Any other text, empty included, gives 1, the
     * same as "d". Callers lower-case the text first.
     */
    public int parseDirection(String text)
    {
        int direction = 1;
        if (text.compareTo("u") == 0)
        {
            direction = 3;
        }
        else if (text.compareTo("d") == 0)
        {
            direction = 1;
        }
        else if (text.compareTo("l") == 0)
        {
            direction = 2;
        }
        else if (text.compareTo("r") == 0)
        {
            direction = 4;
        }
        return direction;
    }

    // Compares a flag with a flag or number: "<", "=", ">", "!" (not equal), "]" (>=), "[" (<=).
    public final boolean evalCondition(String condition)
    {
        String text = "";
        int op = 0;
        String[] operators =
        { "<", "=", ">", "!", "]", "["
        };
        int pos = 0;
        op = 0;
        // The first operator in list order found anywhere in the text decides the split, so
        // "hp<10" splits at '<' into "hp" and "10".
        for (op = 0; op < operators.length; op++)
        {
            pos = condition.indexOf(operators[op]);
            if (pos >= 0)
            {
                break;
            }
        }
        // No operator found makes the condition false.
        if (pos < 0)
        {
            return false;
        }
        // The left side is read only as a flag; an unknown name reads as 0.
        int left = lookupValue(condition.substring(0, pos));

        String rightText = condition.substring(pos + 1, condition.length());
        int right = lookupValue(rightText);
        // As in the '8' command, a zero from lookupValue falls back to parsing the right side as a
        // number.
        if (lookupValue(rightText) == 0)
        {
            right = GameCanvas.parseIntSafe(
                    condition.substring(pos + 1, condition.length()));
        }
        switch (op)
        {
                case 0:
                {
                    return left < right;
                }
                case 1:
                {
                    return left == right;
                }
                case 2:
                {
                    return left > right;
                }
                case 3:
                {
                    return left != right;
                }
                case 4:
                {
                    return left >= right;
                }
                case 5:
                {
                    return left <= right;
                }

        }
        return true;
    }

    /**
     * Handles one '&&' or one '||' between two conditions, checking '&&' first when both appear.
     * The left part ends one character before the operator, so "a>1 && b<2" needs the space before
     * '&&'. An operator at position 0 is not treated as a connective.
     */
    public final boolean evalLogic(String condition)
    {
        int andPos = condition.indexOf("&&");
        int orPos = condition.indexOf("||");
        String left = "";
        String right = "";
        if ((andPos > 0) || (orPos > 0))
        {
            int pos = andPos > 0 ? andPos : orPos;
            left = condition.substring(0, pos - 1).trim();
            right = condition.substring(pos + 2, condition.length()).trim();
        }
        if (andPos > 0)
        {
            return evalCondition(left) && evalCondition(right);
        }
        if (orPos > 0)
        {
            return evalCondition(left) || evalCondition(right);
        }
        return evalCondition(condition);
    }

    /**
     * Searches from the top, ignoring case, for a line equal to the label plus ':'. On a match,
     * lineIndex points at the label line, and tickScript's increment then runs the line after it.
     * Without a match, lineIndex is unchanged.
     */
    public final void seekLabel(String label)
    {
        for (int k = 0; k < lineList.getCount(); k++)
        {
            String line = ((String) lineList.get(k)).toLowerCase();
            label = label.toLowerCase();
            if (line.compareTo(
                    new StringBuffer().append(label).append(":").toString())
                    == 0)
            {
                lineIndex = k;
                break;
            }
        }
    }

    /**
     * Exact, case-insensitive match against the first variableCount entries of variableNames; returns -1
     * when absent.
     */
    public final int findDataIndex(String name)
    {
        for (int k = 0; k < variableCount; k++)
        {
            if (variableNames[k].toLowerCase().toString().compareTo(name.toLowerCase())
                    == 0)
            {
                return k;
            }
        }
        return (-1);
    }

    /**
     * Same search as findDataIndex, but returns the flag's value, or 0 for an unknown name.
     * Callers cannot tell a missing flag from one holding 0.
     */
    public final int lookupValue(String name)
    {
        for (int k = 0; k < variableCount; k++)
        {
            if (variableNames[k].toLowerCase().compareTo(name.toLowerCase())
                    == 0)
            {
                return variables[k];
            }
        }
        return 0;
    }

    /**
     * Drops the command character and trims, then appends a comma so the last field is terminated
     * too, and returns field argIndex (1-based). For "g3,u,1" the split text is "3,u,1," and field
     * 2 starts at offset 2. Empty argument text or any exception from the split yields null.
     */
    public final String getArg(String command, int argIndex)
    {
        try
        {
            String args = new String(command.substring(1, command.length()).trim());
            if (args.length() <= 0)
            {
                return null;
            }
            return splitArg(
                    new StringBuffer().append(args).append(",").toString(),
                    argIndex,
                    ",");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Only a case-insensitive "true" gives true. Anything else, including a null from getArg,
     * gives false through the catch.
     */
    public final boolean getBoolArg(String command, int argIndex)
    {
        try
        {
            if (getArg(command, argIndex).toLowerCase().compareTo("true")
                    != 0)
            {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * An argument naming a flag yields that flag's value; any other argument is parsed with
     * parseIntSafe. For a missing argument, getArg returns null, the trim throws and the catch
     * returns 0.
     */
    public final int getIntArg(String command, int argIndex)
    {
        try
        {
            String arg = getArg(command, argIndex).trim();
            if (findDataIndex(arg) >= 0)
            {
                return lookupValue(arg);
            }
            return GameCanvas.parseIntSafe(getArg(command, argIndex));
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    // Runs the next script line while in script mode; leaves script mode at the end.
    public final void tickScript()
    {
        if (gameMode == 3)
        {
            if (lineIndex < lineList.getCount())
            {
                // One line runs per call. The increment comes after the command, so commands that
                // set lineIndex land one past the index they set.
                executeCommand((String) lineList.get(lineIndex));
                lineIndex += 1;
            }
            else
            {
                // Past the last line: switch to mode 5, empty lineList, reset actionIndex and
                // request a garbage collection.
                setGameMode(5, 43);
                lineList.reset();
                actionIndex = 0;
                System.gc();
            }
        }
    }

    /**
     * Only the mode is stored; the second argument is not used here.
     */
    public void setGameMode(int mode, int code)
    {
        Game.gameMode = mode;
    }

    /**
     * Returns the text from the start of field fieldIndex, found by indexOfField, to the offset
     * GameCanvas.indexOfNth gives for the same field.
     */
    public static String splitArg(String text, int fieldIndex,
            String separator)
    {
        int start = indexOfField(text, fieldIndex, separator);
        int end = GameCanvas.indexOfNth(text, fieldIndex, separator);
        return new String(text.substring(start, end));
    }

    // Start offset of the n-th separated field (1-based), or -1 if there are too few separators.
    public static int indexOfField(String text, int fieldIndex,
            String separator)
    {
        if (fieldIndex == 1)
        {
            return 0;
        }
        int from = 0;
        int found;
        int count = 1;
        // Each pass skips one separator. For "a,b,c" and field 3, the first pass finds ',' at 1
        // and count becomes 2; the second finds ',' at 3 and count becomes 3, so 4 is returned,
        // the start of "c". A fieldIndex below 1 never equals count and ends in -1 once the
        // separators run out.
        do
        {
            found = text.indexOf(separator, from);
            count++;
            if (found == (-1))
            {
                return (-1);
            }
            from = found + separator.length();
        }
        while (count != fieldIndex);
        return from;
    }

    /**
     * Turns a sprite diagonally toward the point held in its phase and timer fields. Step counts
     * are each distance divided by stepSize. The sprite is left alone unless at least one axis has
     * a count from 1 to stepSize. With posX 40, phase 20 and stepSize 4, stepsX is 20 / 4 = 5,
     * above 4, so the x axis alone does not qualify.
     */
    public void aimActor(Sprite2 sprite)
    {
        int stepsX = Math.abs(sprite.posX - sprite.homeX) / sprite.stepSize;
        int stepsY = Math.abs(sprite.posY - sprite.homeY) / sprite.stepSize;
        if (((stepsX > sprite.stepSize) || (stepsX <= 0))
                && ((stepsY > sprite.stepSize) || (stepsY <= 0)))
        {
            return;
        }
        // Codes 5 to 8 cover the four combinations of posX and posY being above or below their
        // targets. When either coordinate equals its target, no case matches and the direction
        // stays as it was.
        if ((sprite.posX > sprite.homeX) && (sprite.posY > sprite.homeY))
        {
            sprite.setDirection(5);
        }
        else if ((sprite.posX < sprite.homeX) && (sprite.posY < sprite.homeY))
        {
            sprite.setDirection(8);
        }
        else if ((sprite.posY > sprite.homeY) && (sprite.posX < sprite.homeX))
        {
            sprite.setDirection(6);
        }
        else if ((sprite.posY < sprite.homeY) && (sprite.posX > sprite.homeX))
        {
            sprite.setDirection(7);
        }
    }

    /**
     * Linear search of partyTrail for the first Sprite2 whose actorId equals id. The result is an
     * index into partyTrail, not into actorPool, or -1 when none matches.
     */
    public int findActorIndexById(int id)
    {
        for (int k = 0; k < partyTrail.getCount(); k++)
        {
            if (((Sprite2) partyTrail.get(k)).actorId == id)
            {
                return k;
            }
        }
        return (-1);
    }
/*
 * Holds the battle and menu state of the game canvas, plus routines that draw framed panels, read
 * packed 16-bit tables, pick and step targets, queue acting allies, build command, item, sound and
 * save menus, and spawn particles. Most of this state is in shared static fields (unit arrays,
 * SlotPools, packed tables, currentState), which many methods read and write, so call order
 * matters. loadAnimation picks a target when targetIndex is -1, moveSelection then steps that
 * target, and clearSelection hides the markers and sets targetIndex back to -1. Each menu builder
 * creates a SelectionGrid, focuses it and sets currentState to a code for that screen.
 */
    static byte spriteDataCols = 18;
    static byte cellBytes = 2;
    static byte skillDataCols = 10;
    public static int sharedValue;
    SelectionGrid soundMenu;
    public byte animFrame;

    public static void drawPanel(Graphics graphics, final int x, final int y, int width, int height, boolean filled) {
        // When the flag is true the size is clamped to at least 8x16 and the interior, inset 3 px
        // on each side, is filled before the frame; the frame itself is always drawn.
        if (filled) {

            if (width < 8) width = 8;
            if (height < 16) height = 16;

            argbColor = alpha * 16777216 + red * 65536 + green * 256 + blue;

            fillArea(graphics, argbColor, x + 3, y + 3, width - 6, height - 6, false);
        }

        // The top and bottom edge tiles start at x + 4 and this clip trims the last tile. Example:
        // width 100 with 8 px tiles draws 100 / 8 + 1 = 13 tiles, 104 px in all, cut off at the
        // clip.
        graphics.setClip(x - 3, y, width - 4, height);

        for (int k = 0; k < width / panelFrameImages[1].getWidth() + 1; ++k) {

            drawImageIfPresent(graphics, panelFrameImages[1], x + panelFrameImages[1].getWidth() * k + 4, y);
            drawImageIfPresent(graphics, panelFrameImages[7], x + panelFrameImages[1].getWidth() * k + 4,
                    y + height - panelFrameImages[7].getHeight());
        }

        if (width > 8 && height > 8) {

            // Side tiles are clipped 3 px short at the top and bottom so they stop beneath the
            // corner pieces.
            graphics.setClip(x, y + 3, width, height - 6);

            for (int j = 0; j < height / panelFrameImages[3].getHeight() + 1; ++j) {

                drawImageIfPresent(graphics, panelFrameImages[3], x, y + panelFrameImages[3].getHeight() * j);
                drawImageIfPresent(graphics, panelFrameImages[5], x + width - panelFrameImages[5].getWidth(),
                        y + panelFrameImages[5].getHeight() * j);
            }
        }

        if (width > 8 && height > 8) {

            // The clip is reset to the full screen before the corners are drawn last, so they
            // cover the ends of the edge tiles.
            graphics.setClip(0, 0, screenWidth, screenHeight);

            drawImageIfPresent(graphics, panelFrameImages[0], x, y);
            drawImageIfPresent(graphics, panelFrameImages[2], x + width - panelFrameImages[2].getWidth(), y);
            drawImageIfPresent(graphics, panelFrameImages[6], x, y + height - panelFrameImages[6].getHeight());
            drawImageIfPresent(graphics, panelFrameImages[8], x + width - panelFrameImages[8].getWidth(),
                    y + height - panelFrameImages[8].getHeight());
        }
    }

    public static void drawPanelWithImages(final Graphics graphics, final Image[] images, final int x, final int y, int width,
                                           int height, boolean filled) {
        // Same layout as drawPanel but with images from the caller and a fixed solid fill in place
        // of fillArea; images must hold at least nine entries in the same 3x3 order.
        if (filled) {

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

        if (Game.levelArchive != null) {

            localized = Game.levelArchive.getText(key);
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
    public static int readItemData(final int row, final int col) {
        // Index is row * cols * 2 + col * 2 + 2, one cell past the plain offset. Example:
        // readItemData(1, 3) reads bytes 32 and 33. The high byte is sign-extended, so the result
        // lies in -32768..32767.
        final int colIndex = row * itemDataCols * cellBytes + col * cellBytes + cellBytes;

        return Game.armyData[colIndex] << 8 | Game.armyData[colIndex + 1] & 0xFF;
    }

    public static int readSkillData(final int row, final int col) {
        final int colIndex = row * skillDataCols * cellBytes + col * cellBytes + cellBytes;

        return Game.skillData[colIndex] << 8 | Game.skillData[colIndex + 1] & 0xFF;
    }

    public static int readSpriteData(final int row, final int col) {
        final int colIndex = row * spriteDataCols * cellBytes + col * cellBytes + cellBytes;

        return Game.spriteData[colIndex] << 8 | Game.spriteData[colIndex + 1] & 0xFF;
    }

    public void clearSelection(final boolean allyTargets) {
        // When the argument is true an ally target is cleared; a value of 1 in the current actor's
        // skill slot for the chosen command means every ally was marked, so every marker is
        // cleared.
        if (allyTargets) {

            if (heroSkills[allyUnits[ battleOrder[0]].kind][commandMenu.getSelectedIndex()] == 1) {

                for (int k = 0; k < allyUnits.length; ++k) {

                    allyUnits[k].showIcon = false;
                }
            }
            else {

                allyUnits[targetIndex].showIcon = false;
            }
        }
        else if (targetsAll) {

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
        inputLocked = true;

        // The search only ends once an enemy that is not defeated is found, so at least one such
        // enemy must exist.
        if (targetIndex == -1) {

            boolean searching = true;
            int search = 0;

            // Select the first enemy that is not on screen.
            while (searching) {

                if (!enemyUnits[search].defeated) {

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
            inputLocked = false;
        }

        final Sprite2 hero = (Sprite2) heroList.get( battleOrder[0]);

        // A visible hero counts up through speed on each call: from 0 it reaches 3 after three
        // calls, and on the fourth it is reset and hidden, and its frameCount is taken from
        // attackStat for its kind.
        if (hero.visible) {

            if (hero.attackBuffTurns < 3) {

                ++hero.attackBuffTurns;
            }
            else {
                hero.attackBuffTurns = 0;
                hero.visible = false;
                attackStat[hero.kind] -= hero.attackBuffAmount;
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
        effectAnimation = new Cursor(animation);

        System.gc();

        commandMode = 0;
    }

    public void resetTrail() {
        int gridX = 0;
        int gridY = 0;

        // Tile coordinates become pixels. Example: startCol 5 with cellWidth 16 gives x 80.
        gridX = startCol * cellWidth;
        gridY = startRow * cellHeight;

        for (int k = 0; k < 16; ++k) {

            trailHistory[k][0] = gridX;
            trailHistory[k][1] = gridY;
            trailHistory[k][2] = startDirection;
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
        if (!attackReady && !usingSkill) {
            if (!counterPending && targetIndex >= 0) {
                // Direction 3 steps back and direction 4 steps forward, both wrapping around.
                // Example: with 4 units and target 0, direction 3 tries index 3 first. Units with
                // that are defeated are skipped, and if none other qualifies the search comes back to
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

                            if (!units[targetIndex].defeated) {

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

                            if (!units[targetIndex].defeated) {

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

    public void spawnParticles(final int x, final int y, final int count, final int maxLife, final int useImages, final int generations,
                               final boolean move) {
        // The move flag picks between a two-image set and a three-image set.
        String[] images = move ? new String[] { "/h1.i", "/h2.i" } : new String[] { "/b1.i", "/b2.i", "/b3.i" };
        ParticleSystem particle;

        if (useImages == 0) {

            // The remainder lies in -(length-1)..length-1, so its absolute value is always a valid
            // index.
            final int step = Math.abs(Game.random.nextInt() % images.length);

            particle = new ParticleSystem(Game.resourceLoader.getImage(images[step]), count, generations);

            particle.setAcceleration(0, 4);
        }
        else {

            Image[] particleImages = new Image[images.length];

            for (int o = 0; o < particleImages.length; ++o) {

                particleImages[o] = Game.resourceLoader.getImage(images[o]);
            }

            particle = new ParticleSystem(particleImages, count, generations);
            particle.setAcceleration(2, 2);
        }

        // Velocities fall in -19..19. Without move, velY is never positive, so particles only
        // rise. Lifetime is 0..maxLife-1, and a maxLife of 0 makes the modulo throw.
        int t = 20;

        for (int p = 0; p < count; ++p) {

            int velX;
            int velY;
            int life;

            if (!move) {

                velX = Game.random.nextInt() % t;
                velY = -1 * Math.abs(Game.random.nextInt() % t);
                life = Math.abs(Game.random.nextInt() % maxLife);
            }
            else {

                velX = Game.random.nextInt() % t;
                velY = Game.random.nextInt() % t;
                life = Math.abs(Game.random.nextInt() % maxLife);
            }

            particle.addParticle(p, x, y, velX, velY, life);
        }

        particleEffects.add(particle);
    }

    public void removeSelectedUnit() {
        // The actor at the front of the queue loses its marker, and its kind is marked able to act
        // with cooldown 0 before the queue shifts.
        allyUnits[ battleOrder[0]].showIcon = false;
        canAct[allyUnits[ battleOrder[0]].kind] = true;
        allyCooldowns[allyUnits[ battleOrder[0]].kind] = 0;

        // Shifts entries 1..cursorX down by one. Example: [2,0,1,-1] with battleOrderTail 2 becomes
        // [0,1,-1,-1] with battleOrderTail 1. battleOrder needs more than battleOrderTail entries.
        for (int k = 0; k < battleOrderTail; ++k) {

            battleOrder[k] =  battleOrder[k + 1];
        }

        battleOrder[battleOrderTail] = -1;

        --battleOrderTail;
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

        lastSkill = lastSkillIndex[kind];

        String[] commands = null;

        // A negative count for the kind returns null. Example: a count of 2 gives three labels
        // from heroSkills slots 0 to 2.
        if (lastSkill >= 0) {

            commands = new String[lastSkill + 1];

            for (int j = 0; j < lastSkill + 1; ++j) {

                commands[j] = skillNames[heroSkills[kind][j]];
            }
        }

        return commands;
    }

    public void openCommandMenu(final int unit, final int group) {
        final String[] commands = getCommandLabels(unit, group);

        commandMenu = new SelectionGrid(null, commands, 30, 40, 4, 1, 60);

        commandMenu.focus();
        commandMenu.active = true;
        commandMenu.dirty = true;

        currentState = 32;

        // Only group 0 centers the grid and records the unit for later steps.
        if (group == 0) {

            commandMenu.captionOffset = 24;
            commandMenu.centerHorizontally();
            commandMenu.centerVertically();

            this.currentUnit = unit;
        }
    }

    public void buildItemList() {
        int count = 0;

        // Two passes over the same rows: the first counts matches to size equipList, the second
        // stores row indexes. A row matches when column difficulty2 of its armyData row is 0.
        for (int u = 0; u < itemSlots.length && itemSlots[u][0] >= 0; ++u) {

            final int id = readItemData(itemSlots[u][0], this.jobType);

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

            final int id = readItemData(itemSlots[u][0], this.jobType);

            if (id == 0) {

                equipList[count++] = u;
            }
        }

        String[] texts = new String[] { "", "" };

        // A one-cell grid with empty labels, placed off screen, takes focus and input while
        // drawItemList paints the real list.
        commandMenu = new SelectionGrid(null, texts, -10, -10, 1, 1, 1);
        commandMenu.focus();
        commandMenu.active = true;
        commandMenu.dirty = true;
    }

    public void drawItemList(final Graphics graphics) {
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
            final int search = this.indexOfKindInList(unit, 1);

            if (search < 0) {

                return;
            }

            final Sprite2 sprite = (Sprite2) actorPool.get(search);

            sprite.hidden = true;

            final int length = Game.heroList.getCount();

            if (length > 1) {

                // Keep the last hero in the list last when it has the higher kind.
                if ( ( (Sprite2) Game.heroList.get(length - 1) ).kind > sprite.kind) {

                    final Sprite2 lastHero = (Sprite2) heroList.get( length - 1 );

                    heroList.remove(length - 1);
                    heroList.add(sprite);
                    heroList.add(lastHero);
                }
                else {

                    heroList.add((Sprite2) actorPool.get(search));
                }

            }
            else {

                heroList.add((Sprite2) actorPool.get(search));
            }

            // Relies on levelUp raising heroLevels[unit]; the loop runs until the value reaches
            // the level.
            while (heroLevels[unit] < level) {

                levelUp(unit);
            }

            for (int m = 0; m < 32; ++m) {

                // A skillData row is learned when column 3 names this unit and column 2 is at most its
                // value. The inner loop reaches n == 6 only if none of slots 0 to 6 hold that
                // skill, so known skills are not learned twice.
                if (unit == readSkillData(m, 3) && heroLevels[unit] >= readSkillData(m, 2)) {

                    for (int n = 0; n < 7 && heroSkills[unit][n] != (byte) m; ++n) {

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

            final int search = this.indexOfKindInList(unit, 0);

            if (search < 0) {

                return;
            }

            Game.heroList.remove(search);

            // The hero's sprite in actorPool is shown again and stops animating, which undoes the
            // hiding done on activation.
            final int actorIdx = this.indexOfKindInList(unit, 1);

            ( (Sprite2) Game.actorPool.get(actorIdx) ).hidden = false;
            ( (Sprite2) Game.actorPool.get(actorIdx) ).animating = false;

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
        this.backgroundChanged = true;
        // A new background restarts its frame count and asks for a redraw.
        this.animFrame = 0;
    }

    public void setUnitImage(final int unit, final String image, final int frameWidth, final int frameHeight, final int frameNumber, final int markerTicks,
                             final int listType) {
        // resourceLoader is tried first and levelArchive is the fallback. Only the first piece of the
        // masked split is kept.
        Image source = Game.resourceLoader.getImage(image);

        if (source == null) {

            source = Game.levelArchive.getImage(image);
        }

        Game.markerImage = GameCanvas.splitImageMasked(source, frameWidth, frameHeight, frameNumber - 1)[0];

        ( (Sprite2) actorPool.get(indexOfKindInList(unit, listType)) ).markerTimer = (byte) markerTicks;
    }

    public void setUnitFlag(final int unit, boolean enable) {
        // Nothing happens when the unit is not in heroList.
        final int search = this.indexOfKindInList(unit, 0);

        if (search < 0) {

            return;
        }

        if (enable) {

            // Image name is built from unit + 1. Example: unit 2 loads "/3.i".
            Game.markerImage = Game.resourceLoader.getImage("/" + ( unit + 1 ) + ".i");

            ( (Sprite2) Game.heroList.get(search) ).markerTimer = -1;
            ( (Sprite2) Game.heroList.get(search) ).imageHidden = true;
        }
        else {

            ( (Sprite2) Game.heroList.get(search) ).markerTimer = 0;
            ( (Sprite2) Game.heroList.get(search) ).imageHidden = false;
        }
    }

    public void initHintLayout(final int spriteId, final int tileX, final int tileY, final int ringSpacing, final String talkScript,
                               final String hintScript) {
        // Registers a type-7 sprite at the tile, then lays out seven rings around its pixel
        // position.
        this.createSprite(spriteId, 7, tileX, tileY, false, false, talkScript, null);

        this.arcVisible = true;
        this.hintText = hintScript;
        this.spacing = ringSpacing;

        this.boxX = tileX * cellWidth;
        this.boxY = tileY * cellHeight;

        this.digitValues = new int[7][4];

        for (int k = 0; k < this.digitValues.length; ++k) {

            this.digitValues[k][0] = 0;
        }

        this.arcX = new int[7];
        this.arcY = new int[7];
        this.arcWidths = new int[7];
        this.arcHeights = new int[7];

        this.colorPalette = new int[] { 15655136, 13747910, 12102828, 10392467, 8418677, 6248536, 3814709 };

        this.arcIndex = 7;

        for (int rx = 0; rx < this.arcX.length; ++rx) {

            // Ring rx sits spacing * (rx + 1) up and left of the box, and its offset grows by
            // twice that amount. Example: spacing 4 with boxX 80 gives ring 0 at 76 with offset
            // boxWidth + 8, and ring 6 at 52 with offset boxWidth + 56.
            this.arcX[rx] = this.boxX - this.spacing * ( rx + 1 );
            this.arcY[rx] = this.boxY - this.spacing * ( rx + 1 );

            this.arcWidths[rx] = this.boxWidth + this.spacing * 2 * ( rx + 1 );
            this.arcHeights[rx] = this.boxHeight + this.spacing * 2 * ( rx + 1 );
        }
    }

    // Splits the stored value into its hundreds, tens and units digits.
    public void decodeDigits(final int ring) {
        // Index -1 is ignored. Example: a combined value of 215 stores 2, 1 and 5 in slots 1 to 3.
        if (ring >= 0) {

            this.digitValues[ring][1] = this.digitValues[ring][0] / 100;

            this.digitValues[ring][2] = ( this.digitValues[ring][0] - this.digitValues[ring][1] * 100 ) / 10;

            this.digitValues[ring][3] = this.digitValues[ring][0] - this.digitValues[ring][1] * 100 - this.digitValues[ring][2] *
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
        // Works on a copy, so replacing entry 1 below can never change systemMenuItems, whether or
        // not the grid keeps this array.
        String[] items = new String[Game.systemMenuItems.length];

        for (int k = 0; k < Game.systemMenuItems.length; ++k) {

            items[k] = Game.systemMenuItems[k];
        }

        final String load = items[1];

        this.recordMenu = new SelectionGrid(null, items, 0, 0, 4, 1, 88);

        this.recordMenu.centerVertically();
        this.recordMenu.centerHorizontally();

        // With saveExists false, entry 1 shows a fixed text and disabledIndex is set to 1; otherwise the
        // original label is put back.
        if (!saveExists) {

            this.recordMenu.labels[1] = "没有记录";
            this.recordMenu.disabledIndex = 1;
        }
        else {
            this.recordMenu.labels[1] = load;
        }

        Game.currentState = 24;
    }

/*
 * Holds the allyUnits, inventory and screen state of a tile-based role-playing game, plus the helpers
 * that change them. Inventory lives in itemSlots as id and count pairs, worn gear in equipTable,
 * and each member's stats in the hp, mp, attack and defense arrays. equipItem and unequip move
 * items between inventory and equipTable and keep the stats in step through the adjust methods.
 * Screens change by setting currentState, usually while loading a background image and centering it
 * through originX and originY. The drawing helpers cover the tiled back buffer, orbiting effects,
 * paged text, a tiled wipe and a two-copy blur built on findNeighborIndex.
 */
    public String currentText;
    int bufferHeight;
    public int[] effectType = new int[20];
    static byte[] dataBytes;
    static final String[] pauseMenuItems = {"\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21", "\u6e38\u620f\u8bbe\u7f6e",
            "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    static final byte SCREEN_7 = 7;
    static final byte SCREEN_44 = 44;
    static final byte SCREEN_46 = 46;
    int[] visibleIndexes;
    SelectionGrid menuGrid;
    public byte[][] byteGrid;
    public int tickCount;
    public int hudAlpha;
    public boolean active;
    int orbitStep;

    /**
     * Builds visibleIndexes in two passes over itemSlots: the first counts the matching slots so
     * the array can be sized exactly, and the second fills it with slot indexes. Mode 4 keeps item
     * ids 59 to 96 and every other mode keeps the ids outside that range; empty slots are never
     * kept. For example, with slots holding ids 10, 60 and -1, mode 4 yields [1] and mode 0 yields
     * [0].
     */
    public void openShop(int shopMode) {
        currentState = 41;
        confirmOpen = false;
        secondStepOpen = false;
        cursorIndex = selectedIndex = quantity = 0;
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
        originX = (GameCanvas.screenWidth - background.getWidth()) / 2;
        originY = (GameCanvas.screenHeight - background.getHeight()) / 2;
    }

    public void loadMenuImages() {
        // Cuts the name sheet into 25 by 14 cells to get the portrait images.
        menuEntryImages = GameCanvas.splitImageMasked(resourceLoader.getImage("/name.i"), 25, 14, -1);
        backButton = resourceLoader.getImage("/fanhui.i");
        overlayImage = resourceLoader.getImage("/cha.i");
        digitImage = loadImage("/num.png");
        for (int i = 0; i < 6; i++) {
            npcHeads[i] = loadImage(new StringBuffer().append("/npc/head").append(i).append(".png").toString());
        }
        rowIndex = 0;
        currentState = 18;
        background = loadImage("/bg2.png");
        heroIndex = 0;
        originX = (GameCanvas.screenWidth - background.getWidth()) / 2;
        originY = (GameCanvas.screenHeight - background.getHeight()) / 2;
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
        int widthTiles = visibleColumns();
        int heightTiles = visibleRows();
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
        this.cellStepCount = 0;
        this.active = true;
        this.onTriggerCell = false;
        this.cellStepChanged = false;

        System.gc();
    }

    /**
     * Lays out a one-column grid with one row per label. It is returned hidden and inactive, so
     * the caller must turn it on before it shows or takes input.
     */
    public SelectionGrid buildGrid(String[] mTexts) {
        SelectionGrid sb = new SelectionGrid(null, mTexts, 50, 50, mTexts.length, 1, 150);
        sb.centerHorizontally();
        sb.resetScroll();
        sb.active = false;
        sb.visible = true;
        return sb;
    }

    public Image[] getArmImages() {
        // Counts the slots whose jobType column from readSkillData is non-negative and whose count is
        // positive; that count sizes the returned array, and null is returned when it is zero.
        int nSize = 0;
        for (int n1 = 0; n1 < itemSlots.length; n1++) {
            if (readSkillData(n1, jobType) >= 0 && itemSlots[n1][1] > 0) {
                nSize++;
            }
        }

        Image[] images = null;

        if (nSize > 0) {
            images = new Image[nSize];
            // The arm sheet is split into 16 by 16 icons only on first use and then cached in
            // iconSets[1].
            if (iconSets[1] == null) {
                iconSets[1] = GameCanvas.splitImageMasked(resourceLoader.getImage("/arm.i"), 16, 16, -1);
            }
            int imageIdx = 0;
            for (int n1 = 0; n1 < itemSlots.length; n1++) {
                if (readSkillData(n1, jobType) >= 0 && itemSlots[n1][1] > 0) {
                    images[imageIdx] = iconSets[1][itemSlots[n1][0]];
                    imageIdx++;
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
        for (int n1 = trailHistory.length - 1; n1 > 0; n1--) {
            trailHistory[n1][0] = trailHistory[n1 - 1][0];
            trailHistory[n1][1] = trailHistory[n1 - 1][1];
            trailHistory[n1][2] = trailHistory[n1 - 1][2];
        }
        trailHistory[0][0] = player.posX;
        trailHistory[0][1] = player.posY;
        trailHistory[0][2] = player.direction;
    }

    /**
     * Walks the slots in order and stops at the first empty one, so slots after a gap are never
     * checked. It returns true as soon as an item's jobType column reads 0.
     */
    public boolean hasUsableItem() {
        boolean found = false;
        for (int n1 = 0; n1 < itemSlots.length && itemSlots[n1][0] >= 0; n1++) {
            if (readItemData(itemSlots[n1][0], jobType) == 0) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Acts only on iconSets that are on screen. A sprite that can move steps in its own direction
     * unless it is frozen; one that cannot move is pushed in direction 1 instead.
     */
    public void applyEffect(Sprite2 sprite) {
        if (isOnScreen(sprite)) {
            if (canMove(sprite)) {
                if (!sprite.frozen) {
                    stepInDirection(sprite, sprite.direction);
                }
            } else {
                stepInDirection(sprite, (byte) 1);
            }
        }
    }

    public void runScript(String path) {
        if (path != null) {
            loadScript(levelArchive, path);
        }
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

    public void drawEffect(Graphics graphics, int slot) {
        // near the player the effect circles around its spot
        if (Math.abs(player.posX + player.hitOffsetX - effectX[slot]) < 32 && Math.abs(player.posY + player.hitOffsetY - effectY[slot]) < 32) {
            if (orbitStep >= 24) {
                orbitStep = 0;
            }
            // Each draw moves one step around the circle. With effectScale 20 and orbitStep 2, the
            // offset is 866*20/1000 = 17 px in x and 500*20/1000 = 10 px in y.
            graphics.drawImage(effectFrames[effectType[slot]][effectFrameIndex], effectX[slot] + mapOffsetX + cosTable[orbitStep] * effectScale / 1000,
                    effectY[slot] + mapOffsetY + sinTable[orbitStep] * effectScale / 1000, anchorTopLeft);
            orbitStep++;
        } else {
            graphics.drawImage(effectFrames[effectType[slot]][effectFrameIndex], effectX[slot] + mapOffsetX, effectY[slot] + mapOffsetY, anchorTopLeft);
        }
    }

    /**
     * Wraps the text to the screen width minus 85 and saves the current screen in prevState
     * before switching to screen 89, so the previous screen can be brought back.
     */
    public void setMessage(String s, int nMaxCur) {
        wrappedLines = wrapText(s, GameCanvas.screenWidth - 85);
        lineOffset = nMaxCur;
        // A message over a message returns where the first one came from.
        if (currentState != 89) {
            prevState = currentState;
        }
        currentState = 89;
    }

    /**
     * The purchase: sends smsText to the gate number through the GameMenu. Answers 1 when the
     * message went out, or 3 when this phone cannot send it.
     */
    public int compareTexts(String address, String text) {
        return gameData.sendSms(address, text) ? 1 : 3;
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
    public void drawWrappedText(Graphics graphics, String sSource, int x, int y, int width, int height, int charSize, int color, int page) {
        char[] dest = new char[sSource.length()];
        char[] src = sSource.toCharArray();
        for (int i = 0; i < width / charSize * (height / (charSize + 1)) && i + width / charSize * (height / (charSize + 1)) * page < src.length; i++) {
            textRenderer.drawCharBuffered(src[i + width / charSize * (height / (charSize + 1)) * page], x + i % (width / charSize) * charSize,
                    y + i / (width / charSize) * (charSize + 1), color, graphics);
        }
    }

    /**
     * Reads a screen-sized block of pixels, so the image must be at least GameCanvas.screenWidth by
     * GameCanvas.screenHeight or getRGB throws. centerX and centerY are the center column and row.
     * Each pixel is copied to two shifted spots, one with nBlur and one with nBlur + 1; these have
     * opposite parities, so one copy moves toward the center and the other away from it.
     */
    protected Image blurImage(Image image, int nBlur, int centerX, int centerY) {
        Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        int[] rgbData1D = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
        int[] rgbData2D = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
        int[] farPixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];

        image.getRGB(rgbData1D, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // scatter each pixel to its two shifted positions
        for (int inSub = 0; inSub < rgbData1D.length; inSub++) {
            int r = rgbData1D[inSub] >> 16 & 0xff;
            int g = rgbData1D[inSub] >> 8 & 0xff;
            int b = rgbData1D[inSub] & 0xff;
            if (findNeighborIndex(inSub, nBlur, centerX, centerY) != 0) {
                // Setting the top bit makes every copied pixel non-zero, even a black one, so in
                // the second loop a zero entry means nothing landed there.
                rgbData2D[findNeighborIndex(inSub, nBlur, centerX, centerY)] = 0x80000000 | r << 16 | g << 8 | b;
            }
            if (findNeighborIndex(inSub, nBlur + 1, centerX, centerY) != 0) {
                farPixels[findNeighborIndex(inSub, nBlur + 1, centerX, centerY)] = 0x80000000 | r << 16 | g << 8 | b;
            }
        }

        // average the original with the shifted copies
        for (int inSub = 0; inSub < rgbData1D.length; inSub++) {
            int nearR = rgbData2D[inSub] >> 16 & 0xff;
            int nearG = rgbData2D[inSub] >> 8 & 0xff;
            int nearB = rgbData2D[inSub] & 0xff;
            int farR = farPixels[inSub] >> 16 & 0xff;
            int farG = farPixels[inSub] >> 8 & 0xff;
            int farB = farPixels[inSub] & 0xff;
            int srcR = rgbData1D[inSub] >> 16 & 0xff;
            int srcG = rgbData1D[inSub] >> 8 & 0xff;
            int srcB = rgbData1D[inSub] & 0xff;
            // Where no copy landed, the source pixel is kept. Where one copy landed, the result is
            // the mean of the source and that copy. Where both landed, it is the mean of all
            // three. Every output pixel is made fully opaque.
            if (rgbData2D[inSub] == 0 && farPixels[inSub] == 0) {
                rgbData2D[inSub] = 0xff000000 | srcR << 16 | srcG << 8 | srcB;
            } else if (rgbData2D[inSub] == 0) {
                rgbData2D[inSub] = 0xff000000 | (farR + srcR) / 2 << 16 | (farG + srcG) / 2 << 8 | (farB + srcB) / 2;
            } else if (farPixels[inSub] == 0) {
                rgbData2D[inSub] = 0xff000000 | (nearR + srcR) / 2 << 16 | (nearG + srcG) / 2 << 8 | (nearB + srcB) / 2;
            } else {
                rgbData2D[inSub] = 0xff000000 | (nearR + farR + srcR) / 3 << 16 | (nearG + farG + srcG) / 3 << 8 | (nearB + farB + srcB) / 3;
            }
        }
        return Image.createRGBImage(rgbData2D, GameCanvas.screenWidth, GameCanvas.screenHeight, true);
    }

    // index that pixel moves to, or 0 when it would leave the screen
    protected int findNeighborIndex(int pixel, int blur, int centerX, int centerY) {
        // The shift shrinks with distance from the center by the divisor 100 / (blur / 2 + 1), and
        // then one more pixel is added toward the center. For example, with blur 4 the divisor is
        // 33. With the center at (120, 160), pixel (20, 160) gets dx = 100 / 33 + 1 = 4 and dy = 0
        // + (-1) = -1, so it moves to (24, 159). An odd blur negates both, which pushes the pixel
        // away from the center instead.
        int shiftScale = blur / 2 + 1;
        int row = pixel / GameCanvas.screenWidth;
        int col = pixel % GameCanvas.screenWidth;
        // The center pixel itself has no direction to move in, so it reports no target.
        if (Math.abs(centerX - col) + Math.abs(centerY - row) == 0) {
            return 0;
        }
        int dx = (centerX - col) / (100 / shiftScale) + (centerX > col ? 1 : -1);
        int dy = (centerY - row) / (100 / shiftScale) + (centerY > row ? 1 : -1);
        if (blur % 2 != 0) {
            dx = -dx;
            dy = -dy;
        }
        if (col + dx >= 0 && col + dx < GameCanvas.screenWidth) {
            if (row + dy >= 0 && row + dy < GameCanvas.screenHeight) {
                return col + dx + (row + dy) * GameCanvas.screenWidth;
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
        hpMax[nPlayer] += nSignal * readItemData(nItem, 5);
        if (hpCurrent[nPlayer] > hpMax[nPlayer]) {
            hpCurrent[nPlayer] = hpMax[nPlayer];
        }
    }

    /**
     * Same rule as adjustHp, using column 6 and the MP pair.
     */
    public void adjustMp(int nPlayer, int nItem, int nBy) {
        maxMp[nPlayer] += nBy * readItemData(nItem, 6);
        if (mpCurrent[nPlayer] > maxMp[nPlayer]) {
            mpCurrent[nPlayer] = maxMp[nPlayer];
        }
    }

    /**
     * Adds or removes the item's column 7 value; attack has no cap to clamp against.
     */
    public void adjustAttack(int nPlayer, int nItem, int nSignal) {
        attackStat[nPlayer] += nSignal * readItemData(nItem, 7);
    }

    /**
     * Adds or removes the item's column 8 value, with no clamping.
     */
    public void adjustDefense(int nPlayer, int nItem, int nSignal) {
        defensePower[nPlayer] += nSignal * readItemData(nItem, 8);
    }

    /**
     * Item column 1 gives the slot type, and types 1 to 4 clear equipTable columns 0 to 3. For any
     * other type the table is left as it is, but the stats are still reversed and one copy goes
     * back into the inventory.
     */
    public void unequip(int nPlayer, int nItem) {
        switch ((byte) readItemData(nItem, 1)) {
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

    public void equipItem(int nPlayer, int nItemIndex, int nSignal) {
        // The item's column 2 is the class it allows. It passes when that value equals the member
        // index + 1, when it is 8 and the member is 0, 4 or 5, when it is 7 and the member is 2 or
        // 3, or when it is 9, which allows anyone. For example, member 2 may wear a column 2 value
        // of 7 or 3.
        if (nPlayer != readItemData(nItemIndex, 2) - 1 && (nPlayer != 0 && nPlayer != 4 && nPlayer != 5 || readItemData(nItemIndex, 2) != 8)
                && (nPlayer != 2 && nPlayer != 3 || readItemData(nItemIndex, 2) != 7) && readItemData(nItemIndex, 2) != 9) {
            showDialog("\u804c\u4e1a\u4e0d\u7b26\u5408", 1000);
        } else {
            // Column 4 is the minimum level; a lower level shows the second dialog and changes
            // nothing.
            if (heroLevels[nPlayer] >= readItemData(nItemIndex, 4)) {
                int gridE = readItemData(nItemIndex, 1);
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
                switch ((byte) readItemData(nItemIndex, 1)) {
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
                // The new item's bonuses are applied scaled by nSignal, so the caller normally
                // passes 1.
                adjustHp(nPlayer, nItemIndex, nSignal);
                adjustMp(nPlayer, nItemIndex, nSignal);
                adjustAttack(nPlayer, nItemIndex, nSignal);
                adjustDefense(nPlayer, nItemIndex, nSignal);
                return;
            }
            showDialog("\u7b49\u7ea7\u672a\u8fbe\u5230", 1000);
        }
    }

    // counts down a temporary attack bonus and removes it after three turns
    public void updateAttackBuff(int allySlot) {
        // buffTurns counts 1, 2 and 3 on successive calls, and the fourth call clears the buff.
        // The bonus is subtracted from the buffTarget member, which need not be allySlot.
        if (allyUnits[allySlot].visible) {
            if (allyUnits[allySlot].attackBuffTurns < 3) {
                allyUnits[allySlot].attackBuffTurns++;
            } else {
                allyUnits[allySlot].attackBuffTurns = 0;
                allyUnits[allySlot].visible = false;
                attackStat[allyUnits[allySlot].kind] -= allyUnits[allySlot].attackBuffAmount;
            }
        }
    }

    public String[] getSkillNames() {
        int count = 0;
        // Sized by memberCount and filled only from non-empty slots among the first memberCount
        // entries, so any unused entries at the end stay null.
        String[] result = new String[memberCount];
        for (int n1 = 0; n1 < memberCount; n1++) {
            if (itemSlots[n1][0] != -1) {
                result[count] = itemNames[itemSlots[n1][0]];
                count++;
            }
        }
        return result;
    }

    public String[] getItemNames() {
        int count = 0;
        // Always 20 long; one entry per non-empty slot is packed at the front, and the rest stay
        // null.
        String[] result = new String[20];
        for (int n1 = 0; n1 < itemSlots.length; n1++) {
            if (itemSlots[n1][0] != -1) {
                result[count++] = armyDescs[itemSlots[n1][0]];
            }
        }
        return result;
    }

    public byte[] getItemCounts() {
        int count = 0;
        // Packs the non-zero counts of the first memberCount slots, then copies them into an array
        // trimmed to exactly that many entries.
        byte[] packed = new byte[memberCount];
        for (int n1 = 0; n1 < memberCount; n1++) {
            if (itemSlots[n1][1] != 0) {
                packed[count] = itemSlots[n1][1];
                count++;
            }
        }

        byte[] result = new byte[count];
        for (int n1 = 0; n1 < count; n1++) {
            if (packed[n1] != 0) {
                result[n1] = packed[n1];
            }
        }
        return result;
    }

    public void toggleSize(boolean enlarge) {
        // Does nothing while gameData.stageScore is 2. A true argument enlarges the player only
        // when it is small, and a false argument shrinks it only when it is large, so repeating a
        // call has no further effect. Each change restarts the effect animation at frame 0.
        if (gameData.stageScore != 2) {
            if (!enlarge) {
                if (ignoreBounds) {
                    if (effectImages == null) {
                        effectImages = GameCanvas.splitImageMasked(loadImage("/hqs.png"), 51, 45, -1);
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
                    effectImages = GameCanvas.splitImageMasked(loadImage("/hqs.png"), 51, 45, -1);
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

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Index 0 opens the item list in mode 4 and indexes 1 and 2 open screens 42 and 43; any other
     * index does nothing.
     */
    public void selectMenuAction(int index) {
        switch (index) {
            case 0:
                openShop(4);
                break;
            case 1:
                openBeastSelect();
                break;
            case 2:
                openChapterSelect();
                break;
            default:
                break;
        }
    }

    public void openBeastSelect() {
        currentState = 42;
        secondStepOpen = false;
        confirmOpen = false;
        selectedIndex = 0;
        background = loadImage("/bg1.png");
        originX = (GameCanvas.screenWidth - background.getWidth()) / 2;
        originY = (GameCanvas.screenHeight - background.getHeight()) / 2;
    }

    public void openChapterSelect() {
        currentState = 43;
        secondStepOpen = false;
        confirmOpen = false;
        selectedIndex = 0;
        background = loadImage("/bg1.png");
        originX = (GameCanvas.screenWidth - background.getWidth()) / 2;
        originY = (GameCanvas.screenHeight - background.getHeight()) / 2;
    }

    /**
     * Base column 5 plus a tenth of column 7 times the bonus, with integer division. For example,
     * with 50 and 12 and a bonus of 5, the result is 50 + 60 / 10 = 56.
     */
    public int calcStat(int skillId, int bonus) {
        return readSkillData(skillId, 5) + readSkillData(skillId, 7) * bonus / 10;
    }

    // random success check, the chance depends on the kind
    public boolean rollEvade(byte kind) {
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
/*
 * Holds game logic that draws every random value from the shared static Random. rollChance returns
 * a per-index percentage success, and randomizeKinds fills randomKinds with kinds 0 to 4 under
 * per-kind caps. grantReward applies one of five reward types and returns a message built from
 * formatNumber and itemNames. For type 0, each hero in heroList gains points, and heroes that
 * reach their threshold level up and may be taught skills. The arrays randomKinds, expPoints,
 * levelThresholds, heroLevels, heroSkills and itemNames must be filled before these methods run.
 */
    Image maskA;







      // 每个英雄已学技能编号

    public boolean rollChance(byte kind) {
        boolean result = false;
        // The remainder lies in -99..99, so val is 0..99 and 0 has half the weight of the other
        // values.
        int val = Math.abs(random.nextInt() % 100);
        // A kind outside 0..4 leaves result false.
        if (kind == 0) {
            if (val <= 18) {
                result = true;
            } else {
                result = false;
            }
        } else if (kind == 1) {
            if (val <= 13) {
                result = true;
            } else {
                result = false;
            }
        } else if (kind == 2 || kind == 3 || kind == 4) {
            if (val <= 10) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    // 随机生成种类，每种有数量上限，超限则重新抽取
    public void randomizeKinds() {
        // The caps are 5, 5, 4, 3 and 3, which add up to 20, so the loop can only finish when
        // randomKinds.length is at most 20.
        int cnt0 = 0;
        int cnt1 = 0;
        int cnt2 = 0;
        int cnt3 = 0;
        int cnt4 = 0;
        int i = 0;
        // i advances only on an accepted draw. A rejected draw takes its count back, and the same
        // slot is drawn again.
        while (i < randomKinds.length) {
            randomKinds[i] = Math.abs(random.nextInt() % 5);
            if (randomKinds[i] == 0) {
                cnt0++;
                if (cnt0 > 5) {
                    cnt0--;
                } else {
                    i++;
                }
            } else if (randomKinds[i] == 1) {
                cnt1++;
                if (cnt1 > 5) {
                    cnt1--;
                } else {
                    i++;
                }
            } else if (randomKinds[i] == 2) {
                cnt2++;
                if (cnt2 > 4) {
                    cnt2--;
                } else {
                    i++;
                }
            } else if (randomKinds[i] == 3) {
                cnt3++;
                if (cnt3 > 3) {
                    cnt3--;
                } else {
                    i++;
                }
            } else if (randomKinds[i] == 4) {
                cnt4++;
                if (cnt4 > 3) {
                    cnt4--;
                } else {
                    i++;
                }
            }
        }
    }

    // 发放奖励
    public String grantReward(int type) {
        // A type outside 0..4 matches no case and returns the empty string.
        int amount = 0;
        String result = "";
        int idx = 0;
        switch (type) {
            case 0:     //添加经验
                // Every hero gets the same amount, from 50 to levelThresholds[0]+49. A zero
                // levelThresholds[0] throws ArithmeticException.
                amount = Math.abs(random.nextInt() % levelThresholds[0]) + 50;
                for (int i = 0; i < heroList.getCount(); i++) {
                    expPoints[i] += amount;
                    if (expPoints[i] >= levelThresholds[i]) {
                        levelUp(i);
                        // Skill ids 0..31 are checked. readSkillData column 3 must equal the hero
                        // index, and column 2 must not exceed heroLevels[i].
                        for (int skill = 0; skill < 32; skill++) {
                            if (i == readSkillData(skill, 3) && heroLevels[i] >= readSkillData(skill, 2)) {
                                // The skill is taught only if none of slots 0..6 holds it. The
                                // match test runs before j == 6, so a match in slot 6 still breaks
                                // first.
                                for (int j = 0; j < 7; j++) {
                                    if (heroSkills[i][j] == skill) {
                                        break;
                                    }
                                    if (j == 6) {
                                        learnSkill((byte) i, (byte) skill, false);
                                    }
                                }
                            }
                        }
                    }
                }
                result = "\u5f97\u5230\u7ecf\u9a8c" + formatNumber(amount);     //得到经验
                break;
            case 1://金钱
                amount = Math.abs(random.nextInt() % 700) + 50;
                addCurrency(amount, false, 0);
                result = "\u5f97\u5230\u91d1\u94b1" + formatNumber(amount);
                break;
            case 2:     //材料
                amount = Math.abs(random.nextInt() % 2);
                // idx is 98 or 99 plus twice min(heroLevels[0],29)/5. For example, 17 gives
                // 3*2=6, so idx is 104 or 105, and the highest is 108 or 109.
                idx = 98 + amount;
                amount = heroLevels[0] < 30 ? heroLevels[0] : 29;    //不足30用当前值，否则按29计算
                idx += (amount / 5) * 2;
                // The quantity is 2, 3 or 4.
                amount = Math.abs(random.nextInt() % 3) + 2;
                addItem(idx, amount, false);
                result = "\u5f97\u5230\uff1a" + itemNames[idx] + formatNumber(amount) + "\u4e2a";
                break;
            case 3:     //第一组材料
                // An index into rewardItemPools[0] is drawn, and exactly one of that item is granted.
                amount = Math.abs(random.nextInt() % rewardItemPools[0].length);
                addItem(rewardItemPools[0][amount], 1, false);
                result = "\u5f97\u5230\uff1a" + itemNames[rewardItemPools[0][amount]] + formatNumber(1) + "\u4e2a";     //个
                break;
            case 4:     //第二组材料
                amount = Math.abs(random.nextInt() % rewardItemPools[1].length);
                addItem(rewardItemPools[1][amount], 1, false);
                result = "\u5f97\u5230\uff1a" + itemNames[rewardItemPools[1][amount]] + formatNumber(1) + "\u4e2a";
                break;
        }
        return result;
    }


  /** Colours SelectionGrid draws its texts and cursor in. */
  static int mainTextColor = -1;
  static int positiveColor = 0x00ff00;
  static int negativeColor = 0xff0000;
  static int cursorColor = 0xffff00;
  static Image cursorArrow;
  /** Icon Sprite2 shows above a sprite whose showIcon is set, unless suppressed or blocked. */
  static Image iconImage;
  static boolean iconSuppressed;
  static boolean iconBlocked;
  static Image overlayFrame;
  /** While set, walking sprites show their middle frame. */
  static boolean walkingFrozen;
  /** Bytes of one /g.spr record: 18 shorts. */
  static final int spriteRecordSize = 36;
  /** Colour of the cached background image fillArea fills. */
  int backgroundColor;
  static boolean backgroundDrawn;

  void refresh() {
    repaint();
  }

  void drawBackground(Graphics g) {
    g.drawImage(backgroundImage, 0, 0, 0);
  }
}
