/*
 * Keeps a tile map pre-rendered in an off-screen image and manages the party and battle state
 * around it on a MIDP canvas. resetFight tears down battle data, reloads actor frames, restarts
 * the MIDI track, allocates the map buffers and sets needsInit. The next scrollMap call then only
 * runs initialize. Later calls shift the buffer by one cell when the view origin moves and redraw
 * the exposed edge tiles through drawTile. paintShaken copies the buffer to the screen with a
 * sub-tile offset and optional jitter. Static HP/MP arrays indexed by hero kind are shared between
 * loadNpcHeads and other code.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import tilemap.MapData;

public class Game extends GameCanvas implements Runnable
{

    public static GameMenu gameState;
    int selectedIndex2 = -1;
    Image backButton;
    Image[] npcHeads = new Image[6];
    Image bannerImage;
    Image background2;
    Image effectImage1;
    Image effectImage2;
    Image animImage;
    Image bgImage2;
    Image cursorImage2;
    Image[] bjFrames = new Image[2];
    Image[] iconImages;
    static boolean done;
	MapData animation;
    Cursor   animPlayer;
    static byte[] gridC;
    public MidiPlayer soundPlayer;

    /**
     * Holds the rendered map, sized in resetFight to (maxTileCol+1) by (maxTileRow+1) cells;
     * allocated only once and reused afterwards.
     */
    Image backBuffer;
    /**
     * Holds one cell-high strip of backBuffer, used to move rows when the buffer content shifts
     * right or down.
     */
    Image rowBuffer;
    static String[] labels3 = new String[labelCount];
    /**
     * Opaque black in ARGB, used to clear cells before tiles are drawn.
     */
    static int colorBlack = 0xff000000;
    static final byte FLAG_MASK_A = 0x0f;
    static final byte COL_COUNT = 46;

    byte lastDir;
    boolean paused;

    int[] damageList;
    Image[] tileImages;


    /**
     * Actor pool with 30 slots; resetFight reloads the frame images of every entry.
     */
    static SlotPool actorPool = new SlotPool(30);
    static SlotPool heroList = new SlotPool(6);
    static Sprite2[] allyUnits;
    static Sprite2[] enemyUnits;
    public static int offsetX2;
    public static int offsetY2;
    public int chapterIndex;

    int mapWidth2;
    int mapHeight2;
    int cellWidth;
    int cellHeight;
    int maxTileCol;
    int maxTileRow;

    static boolean flagA;
    static boolean flagB;
    static boolean escapeFlag;
    static boolean flagD;
    int currentMap;
    public static Random random = new Random();
    /**
     * Tile column of the view origin that backBuffer currently shows; compared with viewX() to
     * detect a horizontal scroll.
     */
    int counter;
    /**
     * Tile row of the view origin that backBuffer currently shows; compared with viewY() to detect
     * a vertical scroll.
     */
    int rowCount;
    /**
     * Indexed by a hero's kind byte, so kinds must fall in 0..5.
     */
    static int[] hpCurrent = new int[6];
    static int[] hpMax = new int[6];
    static int[] mpCurrent = new int[6];
    static int[] maxMp = new int[6];
    int[] attackPower3;
    SelectionGrid bitmapCacheB;
    SelectionGrid bitmapCacheD;
    SelectionGrid effectLayer;
    public int[] battleOrder;
    public int[] activeOrder;
    public int[] aliveAllies;
    public int[] aliveEnemies;
    public int   cursorX;
    public int   cursorY;
    public int targetIndex;
    public int actorIndex;
    public byte cursor;
    public int overlayColor;
    public boolean isBoss;
    public String[] levelUpMessages;
    public int shakeDuration;
    public int shakeTicks;
    boolean flagI;
    /**
     * A value of 0 means normal scrolling. When it is set to 1, each scrollMap call increments it
     * and skips scrolling until it reaches 25.
     */
    public int animTimer;
    public int bgOffsetX;
    /**
     * resetFight starts music only when element 0 is positive.
     */
    public static byte[] musicFlags = new byte[2];
    public boolean needsInit;
    public int idleState;
    public boolean[] canAct;
    public int activeSlot;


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
       // attackPower3 for its kind.
       for (int i = 0; i < allyUnits.length; i++) {
            if (allyUnits[i].visible) {
                allyUnits[i].speed = 0;
                allyUnits[i].visible=false;
                attackPower3[allyUnits[i].kind] -= allyUnits[i].frameCount;
            }
       }
       // Enemy images are released by the same path they were loaded from.
       for (int i = 0; i < enemyUnits.length; i++) {
           this.releaseImage(this.enemyUnits[i].framePath);
       }


       selectedIndex2 = -1;
       cursorImage2 = null;
       background2 = null;
       bgImage2 =null;
       bannerImage = null;
       overlayColor = 0;
       isBoss = false;
       lastDir =0;
       needsInit=true;
       effectLayer = null;
       bitmapCacheB = null;
       bitmapCacheD = null;
       battleOrder = null;
       activeOrder = null;
       aliveAllies = null;
       aliveEnemies = null;
       effectImage1 =null;
       effectImage2 = null;
       animImage =null;
       bjFrames = null;
       iconImages = null;
       canAct = null;
       levelUpMessages = null;
       // -1 marks "no selection" for the slot, cursor and target indices.
       activeSlot = -1;
       cursorX = -1;
       cursorY = -1;
       targetIndex = -1;
       actorIndex = -1;
       cursor = 0;


       enemyUnits = null;
       animation = null;
       allyUnits = null;
       animPlayer = null;
       // With no player, the track is loaded directly. Otherwise the old track is stopped and
       // released first, and System.gc runs before the new load.
       if(this.soundPlayer.player==null)
       {
           if(gameState.stageScore==0)
           {
               this.soundPlayer.load("/" + 1 + ".mid", true, true,0);

           }else if(gameState.stageScore==2)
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
           if(gameState.stageScore==0)
           {
               this.soundPlayer.load("/" + 1 + ".mid", true, true,0);

           }else if(gameState.stageScore==2)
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
     * that hero's head image. Heroes with HP above 0 are untouched apart from onScreen being
     * cleared.
     */
    public void loadNpcHeads(int mode){
        int j=0;
       for (int i = 0; i < heroList.getCount(); i++) {
           ((Sprite2) heroList.get(i)).onScreen =false;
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

    public void refreshMap(){
		removeSprite(currentMap);
    }

    /**
     * The flags are checked in a fixed order, so when several are set only the first wins: flagA
     * gives update(3) even if escapeFlag is also set. With no flag set, done becomes true.
     */
    public void chooseOutcome(){
        if(flagA){
            update(3);
        } else if(flagB){
            update(1);
        } else if(escapeFlag){
            update(2);
        } else if(flagD){
            update(4);
        } else{
            done = true;
        }
    }

    // 滚动缓存地图，并补画新露出的格子
    public void scrollMap(){

        // The first call after resetFight only builds the buffer and returns without scrolling.
        if(needsInit){
            initialize();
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
            int viewX = viewX();
            int viewY = viewY();
            int viewWidth = viewWidth();
            int currentRow = currentRow();
            // The buffer is shifted by exactly one cell per axis, so this relies on the view
            // moving at most one tile per axis between calls.
            if (counter != viewX || rowCount != viewY) {
                int bottomRow = viewY + currentRow - 1;
                int rightCol = viewX + viewWidth - 1;
                Graphics graphics = backBuffer.getGraphics();
                Graphics bufferGraphics = rowBuffer.getGraphics();

                bufferGraphics.setColor(colorBlack);

                // The outer test already requires one axis to differ, so this branch means exactly
                // one axis moved.
                if (counter == viewX || rowCount == viewY)//当至少有一方位置不动时 走下面FLAG
                {

                     int endRow = viewY + currentRow - 1;
                     int endCol = viewX + viewWidth - 1;
                    // The view moved right: content slides one cell left and the new right column
                    // is drawn. Example: counter 3, viewX 4 and a viewWidth of 10 redraws column
                    // 13.
                    if (counter < viewX)
                    {
                         drawImageIfPresent(graphics, backBuffer, -cellWidth, 0);
                        for (int j2 = viewY; j2 < viewY + currentRow; j2++) {
                            drawTile(graphics, endCol, j2, viewX, viewY);
                        }
                        counter = viewX;

                    }
                    else if (counter > viewX)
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
                        counter = viewX;
                    }   else if (rowCount < viewY) //当Y 缓存小于 当前Y 时
                                {
                                    drawImageIfPresent(graphics, backBuffer, 0, -cellHeight);
                                    for (int k = viewX; k < viewX + viewWidth; k++) {
                                        drawTile(graphics, k, endRow, viewX, viewY);
                                    }
                                    rowCount = viewY;

                                }
                                else if (rowCount > viewY) {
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
                                    rowCount = viewY;

                                }
                }
                else if ((counter > viewX) && (rowCount > viewY))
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
                else if ((counter < viewX) && (rowCount > viewY)) {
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

                }   else if ((counter < viewX) && (rowCount < viewY)) {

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
                 else if ((counter > viewX) && (rowCount < viewY))
                            {
                                // Diagonal down-left move: content shifts right and up, then the
                                // left column and the bottom row from viewX+1 are redrawn.
                                drawImageIfPresent(graphics, backBuffer, cellWidth, -cellHeight);
                                for (int l1 = viewY; l1 < viewY + currentRow; l1++) {
                                    drawTile(graphics, viewX, l1, viewX, viewY);
                                }
                                for (int l2 = viewX + 1; l2 < viewX + viewWidth; l2++) {
                                    drawTile(graphics, l2, bottomRow, viewX, viewY);
                                }

                    }
                // Records the new origin so the next call compares against it.
                counter = viewX;
                rowCount = viewY;
            }

        }else{
            if (animTimer == 25) {
                animTimer=0;
                idleState=0;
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
        if(col>=mapWidth2||row>= mapHeight2||col<0||row<0){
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
		// Integer division truncates toward zero. For offsetX2 -37 and cellWidth 16, -37/16 is -2,
		// giving -32, so shakeX = -37 + 32 = -5.
		int shakeX = offsetX2 + Math.abs(offsetX2 / cellWidth * cellWidth);
		int shakeY = offsetY2 + Math.abs(offsetY2 / cellHeight * cellHeight);
		int dx,dy;
		if(flagI&&shakeTicks<shakeDuration){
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
}
