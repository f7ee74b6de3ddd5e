/*
 * Runs the tile-map walking part of a game canvas. It moves the player sprite over a grid of
 * cells, scrolls the viewport, and tests each step against the map edges, the walkability bytes of
 * each cell and the other actors in a shared pool. Collisions and trigger cells load scripts and
 * switch the game mode. Other methods set up portraits, expression frames and wrapped text for NPC
 * dialogue. The movement flags canMove writes (blocked, blockedByTile, cursorPos, currentMap) are
 * read by update right after the call, so the two must run in that order.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Game
  extends BaseCanvas
  implements Runnable
{
  public String productCode = "Z600";
  
  /**
   * When true, canMove skips the map-edge test and update skips the idle-counter logic.
   */
  public static boolean ignoreBounds;
  
  Image[] frameImages;
  
  int avatarType;
  
  int textPos;
  
  int headType;
  
  Image bgImage;
  
  static boolean done;
  
  public int effectCount = 0;
  
  /**
   * The array reference is final but its contents are not; refreshSoundMenu rewrites element 0
   * before using it.
   */
  static final String[] soundLabels = { "\u97f3\u6548\uff1a", "\u6062\u590d\u9ed8\u8ba4\u503c" };
  
  static final String[] onOffLabels = { "\u5f00", "\u5173" };

  static byte currentState;

  static Image[] talkIcons;

  Image backImage;

  Image rowBuffer;

  static ResourceArchive menuHost;

  static ResourceArchive resourceLoader;
  
  static final byte FLAG_MASK_A = 15;
  
  static final byte COL_COUNT = 46;
  
  byte prevState;
  
  int[] valueTable;
  
  Image[] tileImages;
  
  static Sprite2 player;
  
  /**
   * Index 0 of this pool is special: canMove still collides with it when hidden, and a paused NPC
   * bumping into it can start a script.
   */
  static SlotPool actorPool = new SlotPool(30);
  
  /**
   * Searched instead of actorPool by indexOfIdInList when listType is 0.
   */
  static SlotPool cache3 = new SlotPool(3);
  
  byte phase;
  
  /**
   * Scroll offsets are zero or negative, since scrollMap only subtracts for directions 2 and 3 and
   * adds back only while below zero; isOnScreen uses their absolute values as the camera position.
   */
  public static int offsetX2;
  
  public static int offsetY2;
  
  String[] cellText;
  
  /**
   * From byte 4 on, byte tile*2+4 being zero blocks a tile, and so does any negative byte among
   * the first phase bytes of its entry.
   */
  byte[] cellData;
  
  int mapWidth2;
  
  int mapHeight2;
  
  int cellWidth;
  
  int cellHeight;
  
  /**
   * After update this holds the variant of the actor last bumped into, or -1 when the player moved
   * or hit the map edge.
   */
  int currentMap;
  
  /**
   * Tile index last probed by canMove for a sprite whose variant is 0, or -1 when that step left
   * the map.
   */
  int cursorPos;
  
  boolean blockedByTile;
  
  boolean blocked;
  
  int animTick2;
  
  int lastTile;

  String inputBuffer;
  
  public static Random random = new Random();
  
  int counter;
  
  boolean busy;
  
  boolean hasTarget;
  
  int gold;
  
  int badges;
  
  /**
   * Each row is {x, y, direction}, with the newest position at row 0.
   */
  int[][] trailHistory;
  
  SelectionGrid fightMenu;
  
  SelectionGrid actionPanel;
  
  SelectionGrid choicePanel;
  
  static String[] chatLines;
  
  String chatName;
  
  int choiceTimeout;
  
  int choiceTicks;
  
  int kills;
  
  int npcId;
  
  Image headImage;
  
  boolean dialogDone;
  
  int moveDirection;
  
  int moveStep;
  
  int moveTarget;
  
  int pendingId;
  
  int moveDirByte;
  
  int moveCounter;
  
  int moveLimit;
  
  int moveActorId;
  
  static String[] dialogLines;
  
  String pendingText2;
  
  private static int lineCount;
  
  private static SlotPool lineList;
  
  public static int gameMode;
  
  public int mapWidth;
  
  public int mapHeight;
  
  public int baseLayer;
  
  public boolean autoMove;
  
  public int moveCount;
  
  public int actionIndex;
  
  public int animTimer;
  
  public int auxValue;
  
  public static byte[] musicFlags = new byte[2];
  
  public int fadeStart;
  
  public int fadeEnd;
  
  public int idleCounter;
  
  public int idleState;
  
  public boolean debugMode;
  
  public static Sprite cursorSprite;
  
  public static int instanceCount = 0;
  
  /**
   * Any listType other than 0 searches actorPool. Returns the index of the first sprite whose kind
   * matches, or -1.
   */
  public int indexOfIdInList(int kind, int listType)
  {
    SlotPool pool = actorPool;
    if (listType == 0) {
      pool = cache3;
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
   * Returns the matching actor's variant rather than its pool index, and -1 when no typeName
   * equals name.
   */
  public int getCodeByName(String name)
  {
    for (int i = 0; i < actorPool.getCount(); i++) {
      if (name.compareTo(((Sprite2)actorPool.get(i)).typeName) == 0) {
        return ((Sprite2)actorPool.get(i)).variant;
      }
    }
    return -1;
  }
  
  /**
   * Advances the player one step and records the result. A cell script runs only on entering a new
   * cell, because lastTile must differ from the cell under the hit-box centre.
   */
  public void update(int index)
  {
    player.setDirectionAlt(index);
    done = false;
    // Cell under the centre of the hit box, before the move is tried.
    int j = toTileIndex(player.posX + player.hitOffsetX + player.hitW / 2, player.posY + player.hitOffsetY + player.hitH / 2);
    int textIndex = indexOfTileId(j);
    // Scripts fire only in game mode 5, and only for cells that indexOfTileId maps to an entry of
    // cellText.
    if ((textIndex != -1) && (this.lastTile != j) && (gameMode == 5))
    {
      keyReleased(0);
      loadScript(menuHost, new StringBuffer().append("/").append(this.cellText[textIndex]).toString());
      setGameMode(3, 23);
    }
    this.lastTile = j;
    player.stateIndex = index;
    // If the step is refused and canMove recorded a non-zero currentMap, that value survives;
    // otherwise currentMap ends as -1.
    int m = -1;
    this.moveCount = 0;
    if (canMove(player)) {
      moveViewport(player.direction);
    } else if (this.currentMap != 0) {
      m = this.currentMap;
    }
    player.setDirectionAlt(player.direction);
    this.currentMap = m;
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
    // Each unblocked step in mode 5 counts up. Once the count passes fadeStart with autoMove set
    // and fadeEnd positive, there is roughly a two-in-three chance the counter is cut to a fifth
    // (for example 60 to 12). Otherwise an idle action starts, with actionIndex defaulting to 5
    // when it is not positive.
    if ((!ignoreBounds) && (!this.blocked) && (gameMode == 5))
    {
      this.idleCounter += 1;
      if ((this.autoMove) && (this.idleCounter > this.fadeStart))
      {
        if (this.fadeEnd > 0)
        {
          if (Math.abs(random.nextInt() % 3) != 0) {
            this.idleCounter /= 5;
          } else {
            if (this.actionIndex <= 0) { this.actionIndex = 5;
            }
            this.idleState = 0;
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
    if (aSprite.variant == 0) {
      this.cursorPos = -1;
    }
    this.blockedByTile = false;
    this.blocked = false;
    int n = aSprite.posX + aSprite.hitOffsetX;
    int k = aSprite.posY + aSprite.hitOffsetY;
    int m = aSprite.posX;
    int j = aSprite.posY;
    switch (aSprite.direction)
    {
    case 1: 
      k -= aSprite.stepSize;
      j -= aSprite.stepSize;
      break;
    case 2: 
      n += aSprite.stepSize;
      m += aSprite.stepSize;
      break;
    case 3: 
      k += aSprite.stepSize;
      j += aSprite.stepSize;
      break;
    case 4: 
      n -= aSprite.stepSize;
      m -= aSprite.stepSize;
    }
    // The frame must stay strictly inside the map's pixel size. With mapWidth2 20 and cellWidth 16
    // the map is 320 wide, so a frame at x 300 and 20 wide reaches 320 and is refused.
    if ((!ignoreBounds) && (
      (m < 0) || (j < 0) || (m + aSprite.frameWidth >= this.mapWidth2 * this.cellWidth) || (j + aSprite.frameHeight >= this.mapHeight2 * this.cellHeight)))
    {
      if (aSprite.variant == 0) {
        this.currentMap = -1;
      }
      this.blocked = true;
      return false;
    }
    int i;
    // Nine probe points are tested in this order: top-middle, bottom-middle, left-middle,
    // right-middle, the four corners, then the centre. For variant 0, cursorPos ends as the first
    // blocked probe, or as the centre when all pass.
    i = toTileIndex(n + aSprite.hitW / 2, k);
    if (aSprite.variant == 0) {
      this.cursorPos = i;
    }
    if (!isWalkable(i))
    {
      this.blockedByTile = true;
      this.blocked = true;
      return false;
    }
    i = toTileIndex(n + aSprite.hitW / 2, k + aSprite.hitH);
    if (aSprite.variant == 0) {
      this.cursorPos = i;
    }
    if (!isWalkable(i))
    {
      this.blockedByTile = true;
      this.blocked = true;
      return false;
    }
    i = toTileIndex(n, k + aSprite.hitH / 2);
    if (aSprite.variant == 0) {
      this.cursorPos = i;
    }
    if (!isWalkable(i))
    {
      this.blockedByTile = true;
      this.blocked = true;
      return false;
    }
    i = toTileIndex(n + aSprite.hitW, k + aSprite.hitH / 2);
    if (aSprite.variant == 0) {
      this.cursorPos = i;
    }
    if (!isWalkable(i))
    {
      this.blockedByTile = true;
      this.blocked = true;
      return false;
    }
    i = toTileIndex(n, k);
    if (aSprite.variant == 0) {
      this.cursorPos = i;
    }
    if (!isWalkable(i))
    {
      this.blockedByTile = true;
      this.blocked = true;
      return false;
    }
    i = toTileIndex(n + aSprite.hitW, k);
    if (aSprite.variant == 0) {
      this.cursorPos = i;
    }
    if (!isWalkable(i))
    {
      this.blockedByTile = true;
      this.blocked = true;
      return false;
    }
    i = toTileIndex(n + aSprite.hitW, k + aSprite.hitH);
    if (aSprite.variant == 0) {
      this.cursorPos = i;
    }
    if (!isWalkable(i))
    {
      this.blockedByTile = true;
      this.blocked = true;
      return false;
    }
    i = toTileIndex(n, k + aSprite.hitH);
    if (aSprite.variant == 0) {
      this.cursorPos = i;
    }
    if (!isWalkable(i))
    {
      this.blockedByTile = true;
      this.blocked = true;
      return false;
    }
    i = toTileIndex(n + aSprite.hitW / 2, k + aSprite.hitH / 2);
    if (aSprite.variant == 0) {
      this.cursorPos = i;
    }
    if (!isWalkable(i))
    {
      this.blockedByTile = true;
      this.blocked = true;
      return false;
    }
    // check for collisions with the other visible actors
    boolean bool = true;
    for (i = 0; i < actorPool.getCount(); i++)
    {
      Sprite2 localSprite2 = (Sprite2)actorPool.get(i);
      // Hidden actors are skipped except the one at index 0, and only actors currently on screen
      // are tested.
      if ((!localSprite2.hidden) || (i <= 0))
      {
        if (!localSprite2.equals(aSprite)) {
          if (isOnScreen((Sprite2)actorPool.get(i)))
          {
            // Five points of the moved hit box (four corners and centre) are tested against the
            // other actor's contains.
            if (localSprite2.contains(n, k)) {
              bool = false;
            } else if (localSprite2.contains(n + aSprite.hitW, k)) {
              bool = false;
            } else if (localSprite2.contains(n, k + aSprite.hitH)) {
              bool = false;
            } else if (localSprite2.contains(n + aSprite.hitW, k + aSprite.hitH)) {
              bool = false;
            } else if (localSprite2.contains(n + aSprite.hitW / 2, k + aSprite.hitH / 2)) {
              bool = false;
            }
            if (!bool)
            {
              // A paused non-player sprite with positive height that bumps into the index-0 actor
              // in mode 5, with no action panel open, records its own variant and switches to mode
              // 3. It loads its message only when the player's height is positive.
              if ((!aSprite.equals(player)) && (i == 0) && (aSprite.paused) && (aSprite.height > 0) && (gameMode == 5) && (this.actionPanel == null))
              {
                this.currentMap = aSprite.variant;
                if (player.height > 0) {
                  loadScript(menuHost, aSprite.message);
                }
                setGameMode(3, 24);
              }
              // When the player is the mover, the bumped actor's variant is stored. Its script
              // runs only if getActorByType finds an animating actor for that variant.
              if (aSprite.equals(player))
              {
                this.currentMap = localSprite2.variant;
                if ((getActorByType(this.currentMap) != null) && (gameMode == 5) && (this.actionPanel == null) && (getActorByType(this.currentMap).animating))
                {
                  if ((player.height > 0) && (getActorByType(this.currentMap).message != null)) {
                    loadScript(menuHost, getActorByType(this.currentMap).message);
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
   * fightMenu must already exist. A musicFlags[0] of zero picks the second on/off label, and any
   * other value picks the first.
   */
  public void refreshSoundMenu()
  {
    String str = onOffLabels[0];
    if (musicFlags[0] == 0) {
      str = onOffLabels[1];
    }
    soundLabels[0] = "\u97f3\u6548\uff1a";
    this.fightMenu.labels[0] = new StringBuffer().append(soundLabels[0]).append(str).toString();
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
      for (int i = 0; i < this.phase; i++) {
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
   * Row-major cell index using truncating division. With 16x16 cells and mapWidth2 20, pixel (40,
   * 35) is row 2, column 2, so index 42.
   */
  public int toTileIndex(int x, int y)
  {
    return y / this.cellHeight * this.mapWidth2 + x / this.cellWidth;
  }
  
  /**
   * Strict comparisons, so a sprite whose edge only touches the screen edge counts as off screen.
   */
  public boolean isOnScreen(Sprite2 aSprite)
  {
    return (aSprite.posX + aSprite.frameWidth > Math.abs(offsetX2)) && (aSprite.posY + aSprite.frameHeight > Math.abs(offsetY2)) && (aSprite.posX < Math.abs(offsetX2) + BaseCanvas.screenWidth) && (aSprite.posY < Math.abs(offsetY2) + BaseCanvas.screenHeight);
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
    int i = BaseCanvas.screenWidth / 2;
    int m = BaseCanvas.screenHeight / 2;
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
   * Looks up the actor by variant; a missing actor or any exception gives null.
   */
  public Sprite2 getActorByType(int type)
  {
    try
    {
      int index = indexOfType(type);
      if (index < 0) {
        return null;
      }
      return (Sprite2)actorPool.get(index);
    }
    catch (Exception e) {}
    return null;
  }
  
  public int indexOfType(int variant)
  {
    for (int i = 0; i < actorPool.getCount(); i++) {
      if (((Sprite2)actorPool.get(i)).variant == variant) {
        return i;
      }
    }
    return -1;
  }
  
  /**
   * Looks up the actor by kind; a missing actor or any exception gives null.
   */
  public Sprite2 getActorById(int id)
  {
    try
    {
      int index = indexOfId(id);
      if (index < 0) {
        return null;
      }
      return (Sprite2)actorPool.get(index);
    }
    catch (Exception e) {}
    return null;
  }
  
  public int indexOfId(int id)
  {
    for (int i = 0; i < actorPool.getCount(); i++) {
      if (((Sprite2)actorPool.get(i)).kind == id) {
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
      // The test reduces to offsetX2 > screenWidth - mapPixelWidth. With a 240 screen and a 320
      // map the limit is -80, so from -76 with size 4 it scrolls to -80 and then stops.
      if (offsetX2 - size > BaseCanvas.screenWidth - this.mapWidth2 * this.cellWidth - size)
      {
        offsetX2 -= size;
        result = true;
      }
      else
      {
        result = false;
      }
      break;
    case 4: 
      // Scrolling back is allowed only while the offset is still negative.
      if (offsetX2 < 0)
      {
        offsetX2 += size;
        result = true;
      }
      else
      {
        result = false;
      }
      break;
    case 3: 
      if (offsetY2 - size > BaseCanvas.screenHeight - this.mapHeight2 * this.cellHeight - size)
      {
        offsetY2 -= size;
        result = true;
      }
      else
      {
        result = false;
      }
      break;
    case 1: 
      if (offsetY2 < 0)
      {
        offsetY2 += size;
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
        player.move(direction, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
      }
      return;
    }
    player.move(direction, 0, 0, BaseCanvas.screenWidth, BaseCanvas.screenHeight);
  }
  
  /**
   * Resets scroll and player, then replays steps right and down across the whole map so view and
   * player end in step with each other. Width 20 cells of 16 px with stepSize 4 from x 0 gives 80
   * rightward iterations.
   */
  public void setMapSize(int w, int h)
  {
    this.mapWidth = w;this.mapHeight = h;
    this.baseLayer = player.direction;
    syncCursorPosition();
    offsetY2 = (offsetX2 = 0);
    player.reset();
    // The loop start reads posX after player.reset, so the reset must come first.
    for (int x = player.posX; x < w * this.cellWidth; x += player.stepSize)
    {
      moveViewport(2);
      updateView();
    }
    for (int y = player.posY; y < h * this.cellHeight; y += player.stepSize)
    {
      moveViewport(3);
      updateView();
    }
  }
  
  /**
   * Both images are cleared first, so an unmatched headType or avatarType leaves them null.
   * Several headType values share one portrait file.
   */
  public void initNpcWithText(int npcId, int headType, int avatarType, String name, String content, int delay)
  {
    this.avatarType = avatarType;
    this.headType = headType;
    this.npcId = npcId;
    this.headImage = null;
    this.frameImages = null;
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
    // frameImages null.
    try
    {
      switch (this.avatarType)
      {
      case 0: 
        this.frameImages = splitImageMasked(Image.createImage("/xiao.png"), 16, 16, -1);
        break;
      case 1: 
        this.frameImages = splitImageMasked(Image.createImage("/ku.png"), 16, 16, -1);
        break;
      case 2: 
        this.frameImages = splitImageMasked(Image.createImage("/jing.png"), 16, 16, -1);
        break;
      case 3: 
        this.frameImages = splitImageMasked(Image.createImage("/nu.png"), 16, 16, -1);
        break;
      case 4: 
        this.frameImages = splitImageMasked(Image.createImage("/xiu.png"), 16, 16, -1);
        break;
      case 5: 
        this.frameImages = splitImageMasked(Image.createImage("/jiong.png"), 16, 16, -1);
        break;
      case 6: 
        this.frameImages = splitImageMasked(Image.createImage("/wen.png"), 16, 16, -1);
        break;
      case 7: 
        this.frameImages = splitImageMasked(Image.createImage("/talk.png"), 16, 16, -1);
        break;
      case 8: 
        this.frameImages = splitImageMasked(Image.createImage("/han.png"), 16, 16, -1);
        break;
      case 9: 
        this.frameImages = splitImageMasked(Image.createImage("/yunn.png"), 16, 16, -1);
      }
    }
    catch (Exception localException1) {}
    // talkIcons is static and loaded only once, then reused by every later dialogue.
    if (talkIcons == null) {
      talkIcons = splitImageMasked(resourceLoader.getImage("/talk.i"), 16, 16, -1);
    }
    this.kills = 0;
    this.chatName = name;
    chatLines = wrapText(content, BaseCanvas.screenWidth - 30);
    currentState = 55;
    setGameMode(4, 26);
  }
  
  /**
   * Unlike initNpcWithText, the portrait is chosen by the kind of the actor whose variant equals
   * headType, and images are not cleared first. An unmatched kind or avatarType keeps the previous
   * image.
   */
  public void initNpc(int npcId, int headType, int avatarType, String name, String content)
  {
    this.avatarType = avatarType;
    this.headType = headType;
    this.npcId = npcId;
    switch (getActorByType(this.headType).kind)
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
      switch (this.avatarType)
      {
      case 0: 
        this.frameImages = splitImageMasked(Image.createImage("/xiao.png"), 16, 16, -1);
        break;
      case 1: 
        this.frameImages = splitImageMasked(Image.createImage("/ku.png"), 16, 16, -1);
        break;
      case 2: 
        this.frameImages = splitImageMasked(Image.createImage("/jing.png"), 16, 16, -1);
        break;
      case 3: 
        this.frameImages = splitImageMasked(Image.createImage("/nu.png"), 16, 16, -1);
        break;
      case 4: 
        this.frameImages = splitImageMasked(Image.createImage("/xiu.png"), 16, 16, -1);
        break;
      case 5: 
        this.frameImages = splitImageMasked(Image.createImage("/jiong.png"), 16, 16, -1);
        break;
      case 6: 
        this.frameImages = splitImageMasked(Image.createImage("/wen.png"), 16, 16, -1);
        break;
      case 7: 
        this.frameImages = splitImageMasked(Image.createImage("/talk.png"), 16, 16, -1);
        break;
      case 8: 
        this.frameImages = splitImageMasked(Image.createImage("/han.png"), 16, 16, -1);
        break;
      case 9: 
        this.frameImages = splitImageMasked(Image.createImage("/yunn.png"), 16, 16, -1);
      }
    }
    catch (Exception localException2) {}
    this.kills = 0;
    this.chatName = name;
    // A null content keeps the previously wrapped chatLines.
    if (content != null) {
      chatLines = wrapText(content, BaseCanvas.screenWidth - 30);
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
    this.dialogDone = false;
    dialogLines = wrapText(content, BaseCanvas.screenWidth - 40);
    this.choicePanel = new SelectionGrid(null, dialogLines, (BaseCanvas.screenWidth - dialogLines.length * 12) / 2, (BaseCanvas.screenHeight - dialogLines.length * 14) / 2, dialogLines.length, 1, BaseCanvas.screenWidth - 26);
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
      int step = getActorByType(this.pendingId).stepSize;
      if (this.pendingId != 0) {
        getActorByType(this.pendingId).direction = ((byte)direction);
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
        this.hasTarget = true;
        this.moveActorId = npcId;
        int step = getActorByType(this.moveActorId).stepSize;
        // Same inputs give 3*(4-1) = 9 here. Any exception from the lookup is printed and movement
        // setup stops, but the mode still switches.
        this.moveLimit = (length * (this.cellWidth / step - 1));
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
      }
    }
    setGameMode(4, 29);
  }
  
  /**
   * Actions 0 and 1 release the map's images, text and caches and reset the line list. Action 0
   * also leaves for screen 1 with debugMode off, while 1 stays with debugMode on. Any other action
   * only sets state 47 and restarts animTick2.
   */
  public void switchScene(int action)
  {
    if ((action == 0) || (action == 1))
    {
      this.inputBuffer = "";
      this.tileImages = null;
      this.cellText = null;
      this.actionPanel = null;
      this.pendingText2 = null;
      clearCaches();
      this.cellData = null;
      cursorSprite = null;
      this.backImage = null;
      this.rowBuffer = null;
      this.effectCount = 0;
      System.gc();
      lineList.reset();
      lineCount = -1;
      instanceCount = 0;
      if (action == 0)
      {
        this.debugMode = false;
        changeScreen(1);
      }
      else
      {
        this.debugMode = true;
      }
    }
    else
    {
      currentState = 47;
      this.animTick2 = 0;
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
   * x and y are offsets added to wherever addSprite placed the sprite, and every spawned actor is
   * marked flipped.
   */
  public void spawnActor(int type, int kind, int name, int effect, int x, int y, String dir)
  {
    Sprite2 sp = addSprite(type, kind, name, effect, false, false, dir, null);
    sp.posX += x;
    sp.posY += y;
    sp.flipped = true;
  }
}
