/*
 * Sets up the main game canvas. The constructor fills every table and text array the game reads,
 * fixes the screen at 176 by 224 with a centred 128 by 128 area, and loads the sound flags and
 * save bytes from a record store, or creates them there. It then starts a thread running this
 * object's run loop and calls loadResources afterwards. Much of the state is static and shared by
 * all instances: the font, the menu object, the bar positions, the sound flags, the pixel buffer
 * and the cursor sprite. Because the loop thread starts before loadResources is called, the two
 * overlap.
 */
import font.BitmapFont;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Extends GameCanvas and overwrites its static screenWidth, screenHeight, offsetX and offsetY
 * during construction. It implements Runnable so that this same object is the body of loopThread.
 */
public class Game extends GameCanvas
  implements Runnable
{
  /**
   * Static, so each new Game replaces the renderer for every instance. The constructor loads it
   * from /font.dat.
   */
  static BitmapFont fontRenderer;
  public String caption;
  public String smsText;
  /**
   * Starts empty from its initializer, and the constructor then sets it to "0". Field initializers
   * always run before the constructor body, so "0" is the value after construction.
   */
  public String gateOption = "";
  /**
   * The constructor uses this only in its console line.
   */
  public String productCode = "Z600";
  /**
   * Static and created lazily: the constructor builds a GameMenu only when none exists yet, so
   * every later Game reuses the first one.
   */
  public static GameMenu gameState;
  int charWidth;
  /**
   * Final and always 2 once construction finishes.
   */
  public final int startState;
  public int currentUnit;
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
  final String[] helpTexts;
  /**
   * Seven bytes kept as record 2 of the ZHQY2 store. The constructor fills them from that record,
   * or writes them out as the zero bytes of a new array when the store is empty.
   */
  byte[] saveData;
  final String[] menuItems;
  final String[] resultTexts;
  final String[] offerTexts;
  final String introText;
  final String[] introTexts;
  final String adText;
  final String retreatFailText;
  final String battleFailText;
  private Thread loopThread;
  public static int choiceStep;
  public MidiPlayer soundPlayer;
  final String[] questTitles;
  final String[] questDescriptions;
  final String[] aboutTexts;
  int[] counters;
  Image[][] sprites;
  /**
   * Its length comes from the maxCachedImages constant when the class is initialised, not from any
   * constructor argument.
   */
  static String[] nameList = new String[Game.maxCachedImages];
  boolean enabled;
  byte mode;
  String pendingText;
  String inputBuffer;
  public int pageIndex;
  /**
   * Sixteen rows of six ints, all zero after construction.
   */
  int[][] grid;
  int[] formationOrder;
  byte moveSpeed;
  byte runSpeed;
  int[] skillPoints;
  int[] levelThresholds;
  int[] counterValues;
  int[] attackPower;
  int[] defensePower;
  Scene scene;
  int lives;
  int kills;
  public int actorIndex;
  public int targetIndex;
  public int itemIndex;
  public int skillIndex;
  public byte cursor;
  /**
   * Six x positions paired by index with unitY. The third entry is -50, so that unit sits 50
   * pixels left of the first one.
   */
  public final int[] unitX;
  public final int[] unitY;
  /**
   * Three slot columns, 50 pixels apart, all placed on row 160 by slotY.
   */
  public final int[] slotX;
  public final int[] slotY;
  public int battleMode;
  /**
   * Created with 20 as its only constructor argument.
   */
  public SlotPool battleState;
  int[] cooldowns;
  int[] timers;
  public boolean isBoss;
  public int frame;
  public boolean isInGame;
  public byte[][] tileMap;
  public byte[] skillCounts;
  public boolean animating;
  public String choiceText;
  public boolean blinking;
  public int hoveredIndex;
  public int[] fadeColors;
  int anchorX;
  int anchorY;
  public String hintText;
  /**
   * Matches the seven entries of rewards, costs, markerRows and slotOrder, and the starting value
   * of slotCount.
   */
  public static final int maxSlots = 7;
  /**
   * Twenty-six entries, the same count as fallTable, so the two can be walked with one index.
   */
  public int[] jumpTable;
  public int[] fallTable;
  public int[] rewards;
  public int[] costs;
  public int[] markerRows;
  public int[] slotOrder;
  public int[] levelSteps;
  public int[] itemIds;
  public int[] flags;
  public boolean[] canAct;
  public int activeSlot;
  public int slotCount;
  public Image[] frames;
  public boolean needsRedraw;
  public boolean invincible;
  public int comboTimer;
  public String[] choiceLabels;
  public String statusText;
  public int[] choiceValues;
  public Image bannerImage;
  public int fadeStart;
  public int fadeEnd;
  public int scrollX;
  public int scrollY;
  public int scrollTargetX;
  public int scrollTargetY;
  public int shakeX;
  public int shakeY;
  public int shakeDuration;
  public int shakeTicks;
  boolean dirty;
  public boolean needsInit;
  public int miniMapX;
  public int miniMapY;
  public int miniMapOffsetX;
  public int miniMapOffsetY;
  public Image battleBackground;
  public int energy;
  public int energyMax;
  public int energyCost;
  public int fadeLevel;
  public int animTimer;
  public int hideIndex;
  public int level;
  public int helpPage;
  public int bgOffsetX;
  public int bgOffsetY;
  public int iconIndex;
  public Image[] iconFrames;
  public boolean exitRequested;
  public int idleCounter;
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
  public String bgName;
  public boolean confirmed;
  public boolean cancelled;
  public int shopItemCount;
  public int needed;
  public boolean bossDefeated;
  public boolean[] enabledFlags;
  public int selectedFlag;
  boolean paused;
  public boolean menuOpen;
  public boolean shopOpen;
  public boolean dialogOpen;
  public byte blinkIndex;
  public static boolean loaded;
  public byte subPhase;
  public static Sprite cursorSprite;
  public static int instanceCount = 0;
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
  int tempB;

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
        resultTexts = new String[]{"\u5168\u4f53\u89d2\u8272\u6062\u590d\u5230\u6700\u4f73\u72b6\u6001\u3002",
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
        offerTexts = new String[]{"\u4f7f\u7528\u539f\u5730\u590d\u6d3b\uff0c\u5168\u4f53\u5b8c\u5168\u56de\u590d\uff0c\u8d60\u9001\uff11\uff10\uff10\u679a\u5fbd\u7ae0\uff0c\u53ea\u9700\u53d1\u9001\uff11\u6761\u77ed\u4fe1\u79d8\u7c4d\uff0c\uff12\u5143\uff0f\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a\uff10\uff11\uff10\u3000\uff15\uff15\uff15\uff15\uff10\uff11\uff12\uff13",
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
        aboutTexts = new String[]{"\u6309\u952e\uff1a", "", "\u5de6\u8f6f\u4ef6\uff1a\u6253\u5f00\u4e3b\u83dc\u5355",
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
        sprites = new Image[3][1];
        enabled = true;
        mode = 2;
        pendingText = null;
        // A string of one space, not an empty string; code testing for emptiness will not see it
        // as empty.
        inputBuffer = new String(" ");
        pageIndex = 0;
        grid = new int[16][6];
        formationOrder = new int[]{1, 2, 3, 4};
        moveSpeed = 1;
        runSpeed = 2;
        skillPoints = new int[6];
        levelThresholds = new int[6];
        counterValues = new int[6];
        attackPower = new int[6];
        defensePower = new int[6];
        lives = 2;
        kills = 0;
        // These four selection indices start at -1. That is no valid array index, so any code that
        // indexes with them must assign them first.
        actorIndex = -1;
        targetIndex = -1;
        itemIndex = -1;
        skillIndex = -1;
        cursor = 0;
        // Rows 10 and 15 split the six units into two groups of three.
        unitX = new int[]{0, 50, -50, 0, 50, 100};
        unitY = new int[]{10, 10, 10, 15, 15, 15};
        slotX = new int[]{10, 60, 110};
        slotY = new int[]{160, 160, 160};
        battleMode = 2;
        battleState = new SlotPool(20);
        cooldowns = new int[12];
        timers = new int[12];
        isBoss = false;
        frame = 0;
        isInGame = true;
        tileMap = new byte[6][7];
        skillCounts = new byte[6];
        animating = false;
        choiceText = "";
        blinking = false;
        hoveredIndex = -1;
        // Three levels rising from 1 to 255.
        fadeColors = new int[]{1, 125, 255};
        hintText = null;
        jumpTable = new int[]{21, 22, 22, 21, 21, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 14, 13, 14, 14, 13, 12, 12, 11,
                11, 12};
        fallTable = new int[]{21, 20, 19, 19, 18, 18, 19, 20, 20, 20, 19, 18, 17, 16, 16, 17, 18, 17, 16, 15, 15, 15, 16, 16,
                17, 18};
        rewards = new int[]{19, 11, 6, 3, 22, 25, 15};
        costs = new int[]{21, 19, 17, 15, 14, 12, 12};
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
        scrollX = 0;
        scrollY = 0;
        scrollTargetX = 0;
        scrollTargetY = 0;
        redrawAll = true;
        showHud = true;
        shopItemCount = 0;
        selectedFlag = -1;
        paused = false;
        blinkIndex = 0;
        tempA = 0;
        tempB = 0;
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
        fontRenderer = new BitmapFont("/font.dat", true);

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
        this.anchorX = 48;
        this.anchorY = 64;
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
        if (gameState == null) gameState = new GameMenu();
        // Static, so this resets the value for every instance each time a Game is built.
        choiceStep = 100;
        // From here on, this object's run() executes on its own thread alongside the constructor.
        this.loopThread = new Thread(this);
        this.loopThread.start();

        // Runs on the constructing thread after the loop has started, so it overlaps with run().
        loadResources();
    }
}
