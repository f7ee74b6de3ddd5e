/*
 * Draws every screen of the game from one paint method that branches on the shared static
 * screenState. Four switch passes run in a fixed order, and each later pass draws over the earlier
 * ones. The first pass draws the tile map, actors and world effects. The second adds one panel for
 * state 22. The third adds per-state overlays such as dialogs, battle menus and status pages. The
 * fourth draws full-screen sequences: the intro, the music prompt, the title and the help pages.
 * The passes share static state (player, actorPool, heroList, the camera offsets
 * offsetX2/offsetY2, the five blast slots) with instance counters that run elsewhere. Paint also
 * changes state itself: it advances effect frames, rotates card order, loads intro map data and
 * switches screenState.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import font.BitmapFont;
import tilemap.MapData;
import tilemap.MapLoader;

/**
 * Keeps each screen's state as flat fields that paint reads every frame. Paint is not free of side
 * effects: several animations step once per call, so their speed depends on how often the canvas
 * repaints.
 */
public class Game extends GameCanvas implements Runnable {
    /**
     * Bitmap font used for all loose text. Its drawString takes the text, x, y, an ARGB int colour
     * and the Graphics, so a string drawn twice with a one-pixel offset and two colours gets a
     * shadow.
     */
    static BitmapFont textRenderer;
    public String caption;
    /**
     * Only stageScore is read from it here, to pick drawing that belongs to one stage: the flag at
     * 42, the effect shifts at 6 and 7, and a branch at 4 that does nothing.
     */
    public static GameMenu gameData;
    /**
     * Lines for the state 89 box. The box width comes from the length of the first line only, so
     * any longer later line runs past the panel edge.
     */
    String[] wrappedLines;
    MenuPanel dialogPanel;
    MenuPanel shopPanel;
    /**
     * Read only in state 19: the action panel is painted only while this is true and the panel is
     * active.
     */
    public static boolean allyTurn = true;
    /**
     * When true, the effect drawn over actor 0 sits at the actor's exact screen position;
     * otherwise it is moved 15 pixels left and 8 up.
     */
    public static boolean ignoreBounds;
    /**
     * While set, the effect steps effectFrame up to frameTimer, cycling through seven images. It
     * then clears itself and drops effectImages.
     */
    public boolean effectActive;
    int frameTimer;
    int effectFrame;
    /**
     * mapIndex and mapX are the cell column and row where the busy3 effect is drawn. hitFrames is
     * how many frames it runs, and frameCounter2 is its progress.
     */
    int mapIndex;
    int mapX;
    int hitFrames;
    int frameCounter2;
    /**
     * When the busy3 effect ends it also sets effectImages to null. Both effects share that array,
     * so they should not run at the same time.
     */
    boolean busy3;
    /**
     * Overwritten every frame on stage 42 from the "gs" variable, so setting it elsewhere has no
     * lasting effect on that stage.
     */
    static boolean useAltArt = false;
    Image[] effectImages;
    Image[] borderImages;
    Image frameImage;
    Image[] frameImages;
    /**
     * Must be above zero for the talking portrait overlay to be drawn. portraitIndex picks among
     * three frameImages, and headType picks which actor the overlay sits on.
     */
    int avatarType;
    int portraitIndex;
    int headType;
    Image[] flagImages;
    Image button1Image;
    Image button2Image;
    Image backdrop;
    Image bgImage;
    Image[] cardImages;
    Image[] badgeImages;
    Image[] arrowImages;
    /**
     * Five indices into cardImages and badgeImages. State 101 rotates them by one place after each
     * slide, and the middle entry is drawn as a badge.
     */
    int[] unitWeights;
    int hpValue;
    int pageIndex;
    MapData mapData;
    Cursor cursor;
    /**
     * Number of drawEffect calls made each frame. With zero, the tempB toggle does not advance
     * either.
     */
    public int effectCount = 0;
    public ParticleSystem particleSystem;
    /**
     * The particle layer is drawn only when this is true and particleSystem is not null. gameSpeed
     * is passed to drawLayer unchanged.
     */
    public boolean autoPlay;
    public int gameSpeed = 1;
    /**
     * Packs four components into one ARGB int as alpha*2^24 + red*2^16 + green*2^8 + blue. For
     * example, components 1, 2, 3, 4 give 16777216 + 131072 + 768 + 4 = 16909060. Each component
     * must stay within 0..255, or it spills into the byte of its neighbour.
     */
    public static int argbColor = Game.colorAlpha * 16777216 + Game.colorRed * 65536 + Game.colorGreen * 256 + Game.colorBlue;
    final String[] helpTexts;
    byte[] saveData;
    final String[] menuItems;
    final String[] hintTexts;
    final String[] menuLabels;
    final String[] introTexts;
    /**
     * Selects the branch taken in each of the four paint passes. A state can appear in more than
     * one pass; 14, for example, draws the world first and then the choice overlays.
     */
    static byte screenState;
    Image qrImage;
    /**
     * Added to choiceTicks on each battle-state frame while a choice panel is open. A larger step
     * closes the panel sooner.
     */
    public static int choiceStep;
    final String[] helpLines;
    /**
     * The prize wheel's slot contents. Each value indexes dialogImages for drawing and is passed
     * to grantReward when the wheel stops.
     */
    int[] randomKinds;
    static Image pointerImage;
    static Image[] talkIcons;
    static Image[] toastBackground;
    Image flashImage;
    Image mapBuffer;
    Image cardArrow;
    Image arrowImage2;
    Image backgroundImage;
    Image introOverlay;
    Image backImage;
    /**
     * Only row 1 is used here: one icon per hero in the state 14 bar, laid out at the icon width
     * plus 2 pixels apart.
     */
    Image[][] sprites;
    /**
     * Drives most blinking in paint through its parity or its value modulo 4. Paint itself never
     * advances it.
     */
    int frameCounter;
    /**
     * Archive that returns images by path. Here it loads the ball and fire images when blinkCount
     * reaches 5.
     */
    static ResourceArchive canvasLayer;
    static String[] nameList = new String[Game.nameCount];
    static int colorHighlight = -65536;
    static int textColor = -1;
    static int colorBlack = -16777216;
    static final byte FLAG_MASK_A = 15;
    static final byte COL_COUNT = 46;
    int menuIndex2;
    int confirmFlag;
    boolean resultPending;
    /**
     * Screen state saved when a choice panel opens. Battle states use it to give focus back to the
     * right panel once the choice panel times out.
     */
    byte prevState;
    boolean paused;
    Image[] tileImages;
    /**
     * The controlled actor. Its cell is found from the centre of its frame horizontally and from
     * its feet vertically: (posX + frameWidth/2)/cellWidth and (posY + frameHeight)/cellHeight.
     */
    static Sprite2 player;
    /**
     * All world actors, with room for 30. Paint depth-sorts and draws them every frame in the
     * world branch.
     */
    static SlotPool actorPool = new SlotPool(30);
    /**
     * Up to six heroes. State 14 reads the name of the entry at currentUnit.
     */
    static SlotPool heroList = new SlotPool(6);
    /**
     * Camera offset added to every world coordinate before drawing, so cell (c, r) appears at
     * c*cellWidth + offsetX2, r*cellHeight + offsetY2.
     */
    public static int offsetX2;
    public static int offsetY2;
    /**
     * Size of one map cell in pixels. While either is zero, the whole world layer is skipped,
     * which also avoids dividing by zero in the cell lookups.
     */
    int cellWidth;
    int cellHeight;
    int animTick2;
    int lastRoll;
    int introStep;
    boolean moveLeft;
    boolean hasTarget2;
    boolean confirmOpen;
    /**
     * Wheel countdown. 101 spins at full speed, values from 100 down to 2 decelerate, 1 settles
     * and grants the reward, and 0 means stopped.
     */
    int gambleRoll;
    String resultText;
    /**
     * Counts frames between wheel steps during deceleration and is reset after each step.
     */
    int resultIndex;
    /**
     * Shared by states 48, 50 and 51 as the highlighted item or the current wheel slot. Each
     * screen reads it with its own range.
     */
    int selectedIndex;
    public static Random random = new Random();
    int rowCount;
    boolean flagF;
    boolean flagG;
    int animTick;
    Image[] effectFrames2;
    /**
     * A fixed pool of five blast effects kept in parallel arrays. boolFlags marks a slot as live,
     * effectX2/effectY2 hold its world position, and byteFlags holds its current frame, which
     * paint advances.
     */
    static byte SLOT_COUNT = 5;
    static boolean[] boolFlags = new boolean[Game.SLOT_COUNT];
    static int[] effectX2 = new int[Game.SLOT_COUNT];
    static int[] effectY2 = new int[Game.SLOT_COUNT];
    static byte[] byteFlags = new byte[Game.SLOT_COUNT];
    /**
     * Index into heroList and into sprites[1] for the highlighted hero in state 14.
     */
    public int currentUnit;
    MenuPanel statusPanel;
    MenuPanel scenePanel;
    MenuPanel bitmapCacheA;
    MenuPanel battleMenu;
    MenuPanel actionPanel;
    MenuPanel bannerPanel;
    MenuPanel choicePanel;
    MenuPanel overlayPanel;
    MenuPanel bitmapCacheC;
    MenuPanel bitmapCacheD;
    MenuPanel effectLayer;
    /**
     * Lines of the current conversation. States 12 and 55 loop over it without a null check, so it
     * must be set before either state is entered.
     */
    static String[] chatLines;
    String chatName;
    /**
     * Vertical bob added to the state 55 advance pointer.
     */
    int labelOffsetY;
    /**
     * The limit choiceTicks must reach before a battle choice panel closes. While it is zero or
     * below, state 14 instead shows the advance pointer on its choice panel.
     */
    int choiceTimeout;
    int choiceTicks;
    /**
     * In the chat states, kills is the index of the first line drawn and lives caps how many lines
     * are drawn from there.
     */
    int lives;
    int kills;
    /**
     * Zero puts the speaking head and name plate on the left; any other value mirrors them to the
     * right.
     */
    int npcId;
    Image headImage;
    boolean dialogDone;
    static String[] dialogLines;
    String pendingText2;
    /**
     * Numerator of the state 9 bar ratio, with actionIndex as the denominator. It is reset to zero
     * when blinkCount reaches 5.
     */
    private static int damageDone;
    /**
     * Cleared and given a single "m" entry when blinkCount reaches 5.
     */
    private static SlotPool messageQueue;
    /**
     * Only mode 5 draws the bottom buttons and the scrolling text in state 11.
     */
    public static int gameMode;
    public int frameSkip;
    /**
     * Particle systems added by the weather spawner. All of them are drawn every frame in the
     * world branch, even when the map itself is skipped.
     */
    public SlotPool spriteSlots;
    public boolean isBoss;
    /**
     * boxX, boxY, anchorX and anchorY form one more half-arc rectangle. It is filled black when
     * arcs are locked and outlined with the first arc when arcIndex is 0.
     */
    public int boxX;
    public int boxY;
    /**
     * Parallel arrays, one entry per half-arc: position, size and fill colour. All must have the
     * length of arcX, and highlighting assumes at most seven entries.
     */
    public int[] arcX;
    public int[] arcY;
    public int[] arcOffsetX;
    public int[] arcOffsetY;
    public int[] colorPalette;
    public int arcIndex;
    public boolean arcVisible;
    public boolean arcLocked;
    int anchorX;
    int anchorY;
    public String hintText;
    /**
     * jumpTable and fallTable map a reward index to a cell column and row. Item i is drawn at
     * jumpTable[rewards[i]], fallTable[rewards[i]] with frames[i].
     */
    public int[] jumpTable;
    public int[] fallTable;
    public int[] rewards;
    /**
     * Parallel with markerRows: costs[i] is the column and markerRows[i] the row of marked cell i,
     * which is also path point i.
     */
    public int[] costs;
    public int[] markerRows;
    public int[] indices;
    /**
     * True hides item i. Paint draws only the entries whose flag is false.
     */
    public boolean[] enabledFlags;
    public Image[] frames;
    /**
     * Turns on both the glowing ring under the player and the drawing of hidden items.
     */
    public boolean animating;
    /**
     * Counts frames since a panel appeared. Frames with depth 0 and 1 show a placeholder or
     * nothing, and only later frames draw the full content.
     */
    public int depth;
    public Image battleBackground;
    /**
     * Turns on the round mini map in the top right corner.
     */
    public boolean hasSave;
    public int miniMapOffsetX;
    public int miniMapOffsetY;
    public int miniMapX;
    public int miniMapY;
    public Image bannerImage2;
    /**
     * Divisor for the bar ratios in states 8 and 9. States 8 and 9 stop painting at once while it
     * is zero or below, so the division never sees zero.
     */
    public int actionIndex;
    /**
     * Shutter progress. While it is above zero, stripes cover the screen and the upper tile layer
     * is skipped.
     */
    public int animTimer;
    /**
     * A world rectangle: a blast whose centre ends inside it shows hintText. shakeX2 and shakeY2
     * are its corner, scrollX its width and fadeLevel its height.
     */
    public int shakeX2;
    public int shakeY2;
    public int scrollX;
    public int fadeLevel;
    /**
     * bgOffsetX is the current overlay alpha and bgOffsetY the alpha it climbs to. With bgOffsetY
     * at zero, no overlay is drawn.
     */
    public int bgOffsetX;
    public int bgOffsetY;
    /**
     * Chooses the weather: 1 and 2 are two particle styles, and 0 or below spawns nothing.
     * iconIndex is the number of particles per batch.
     */
    public int menuIndex;
    public int iconIndex;
    public Image[] effectImages2;
    public Image[] cursorFrames;
    public Image[] effects;
    public Image[] dialogImages;
    /**
     * Counts each time the player steps onto or off cell (16, 17). Its value modulo 6 decides
     * which choice panel opens, and the value 5 loads the ball and fire images.
     */
    public int blinkCount;
    public boolean blinking;
    public String[] choiceLabelsAlt;
    public String[] choiceLabels;
    public boolean blinkChanged;
    public boolean flagJ;
    int tempB;
    public static byte[] musicFlags = new byte[2];
    /**
     * When set, the marked cells are joined by lines and this image is drawn on each of them.
     */
    public Image pathImage;


    public void paint(Graphics graphics) {
        // States listed here all share the map-based world branch. Later passes may draw their own
        // overlays on top.
        switch (Game.screenState) {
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
                if (this.menuIndex > 0 && this.frameCounter % 8 == 0) {
                    // Each particle gets a random x across the screen width. A second roll gives
                    // sides 0 to 3 about a quarter of the time each. Side 0 moves the start up to
                    // 63 pixels left of the screen, side 3 up to 63 pixels right of it, and sides
                    // 1 and 2 keep the on-screen x.
                    int x = 0;
                    int side = 0;
                    if (this.menuIndex == 1) {
                        ParticleSystem particles = new ParticleSystem(this.effectImages2, this.iconIndex, 0);
                        for (int i = 0; i < this.iconIndex; i++) {
                            x = Math.abs(random.nextInt() % GameCanvas.screenWidth);
                            side = Math.abs(random.nextInt() % 4);
                            if (side == 0) {
                                x = -1 * Math.abs(random.nextInt() % 64);
                            } else if (side == 3) {
                                x = Math.abs(random.nextInt() % 64) + GameCanvas.screenWidth;
                            }
                            // Start y is nextInt()%30 - 30, which lies between -59 and -1, so
                            // particles begin above the top edge. The next argument is between -1
                            // and -3. The same batch size iconIndex sets both the system capacity
                            // and the loop count.
                            particles.addParticle(i, x, random.nextInt() % 30 - 30, -(Math.abs(random.nextInt() % 3) + 1), 8, GameCanvas.screenHeight / 2);
                        }
                        this.spriteSlots.add(particles);
                    } else if (this.menuIndex == 2) {
                        // Style 2 differs from style 1: y is between -29 and 0, the next value is
                        // between -2 and 2, and the one after that alternates 4 and 3 between even
                        // and odd particles.
                        ParticleSystem particles = new ParticleSystem(this.effectImages2, this.iconIndex, 0);
                        for (int i = 0; i < this.iconIndex; i++) {
                            x = Math.abs(random.nextInt() % GameCanvas.screenWidth);
                            side = Math.abs(random.nextInt() % 4);
                            if (side == 0) {
                                x = -1 * Math.abs(random.nextInt() % 64);
                            } else if (side == 3) {
                                x = Math.abs(random.nextInt() % 64) + GameCanvas.screenWidth;
                            }
                            particles.addParticle(i, x, -1 * Math.abs(random.nextInt() % 30), random.nextInt() % 3, 4 - i % 2, GameCanvas.screenHeight / 2);
                        }
                        this.spriteSlots.add(particles);
                    }
                }
                // State 22 is in the case list above, but its world is drawn only when it was
                // entered from state 16. State 23 is tested here for the same rule.
                if (Game.screenState != 23 && Game.screenState != 22 || this.prevState == 16) {
                    // Any exception thrown while drawing the world is swallowed, and the rest of
                    // that world layer is skipped for this frame. The panels after the catch are
                    // still drawn.
                    try {
                        // The world needs a known cell size. State 9 is excluded.
                        if (this.cellWidth != 0 && this.cellHeight != 0 && Game.screenState != 9) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            // The same two calls open states 39 and 88, so every map screen builds
                            // its base layer the same way.
                            this.scrollMap();
                            this.paintShaken(graphics);
                            int fade = 0;
                            if (this.bgOffsetY != 0) {
                                // Overlay whose top byte is bgOffsetX over a fixed low colour.
                                // Raising bgOffsetX by 2 on every other frame takes about
                                // bgOffsetY frames to reach the target; for example, a target of
                                // 100 takes 100 frames.
                                GameCanvas.drawScreen(graphics, this.bgOffsetX << 24 | 0x60606, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, false);
                                if (this.frameCounter % 2 == 0 && this.bgOffsetX < this.bgOffsetY) {
                                    this.bgOffsetX += 2;
                                }
                                // fade is the current alpha capped at 120. The flagJ image uses
                                // half of it to slide in from the left edge.
                                fade = this.bgOffsetX;
                                if (fade > 120) {
                                    fade = 120;
                                }
                            }

                            if (this.flagG) {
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
                                    graphics.fillArc(this.arcX[i] + Game.offsetX2, this.arcY[i] + Game.offsetY2, this.arcOffsetX[i], this.arcOffsetY[i], 0, 180);
                                }
                                // Locked arcs cover the box arc with black, and the highlight at
                                // the end of the world layer is skipped.
                                if (this.arcLocked) {
                                    graphics.setColor(0);
                                    graphics.fillArc(this.boxX + Game.offsetX2, this.boxY + Game.offsetY2, this.anchorX, this.anchorY, 0, 180);
                                }
                            }

                            if (Game.gameData.stageScore == 42) {
                                // The flag sits at cell column 7 in the top row. Its image and the
                                // shared useAltArt flag both switch when the variable reaches 23.
                                if (getVariable("gs") < 23) {
                                    Game.useAltArt = false;
                                    graphics.drawImage(this.flagImages[0], 7 * this.cellWidth + Game.offsetX2, Game.offsetY2, 0);
                                } else {
                                    Game.useAltArt = true;
                                    graphics.drawImage(this.flagImages[1], 7 * this.cellWidth + Game.offsetX2, Game.offsetY2, 0);
                                }
                            }

                            // glowing ring under the player when standing on a marked cell
                            if (this.animating) {
                                for (int i = 0; i < this.costs.length; i++) {
                                    // The player's cell uses the centre of the frame for the
                                    // column and the feet for the row. For example, posX 70,
                                    // frameWidth 20 and cellWidth 16 give (70+10)/16 = column 5.
                                    if ((Game.player.posX + Game.player.frameWidth / 2) / this.cellWidth == this.costs[i] && (Game.player.posY + Game.player.frameHeight) / this.cellHeight == this.markerRows[i]) {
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
                                        graphics.fillArc(this.costs[i] * this.cellWidth - 5 + Game.offsetX2, this.markerRows[i] * this.cellHeight - 5 + Game.offsetY2, this.cellWidth + 10, this.cellHeight + 10, 0, 360);
                                        break;
                                    }
                                }
                            }

                            if (this.pathImage != null) {
                                // Lines run between the centres of consecutive marked cells, while
                                // the image sits at each cell's top-left corner. The last point is
                                // drawn after the loop because the loop stops one short of it.
                                for (int i = 0; i < this.costs.length - 1; i++) {
                                    graphics.setColor(Game.textColor);
                                    graphics.drawLine(this.costs[i] * this.cellWidth + Game.offsetX2 + this.cellWidth / 2, this.markerRows[i] * this.cellHeight + Game.offsetY2 + this.cellHeight / 2, this.costs[i + 1] * this.cellWidth + Game.offsetX2 + this.cellWidth / 2, this.markerRows[i + 1] * this.cellHeight + Game.offsetY2 + this.cellHeight / 2);
                                    GameCanvas.drawSprite(graphics, this.pathImage, this.costs[i] * this.cellWidth + Game.offsetX2, this.markerRows[i] * this.cellHeight + Game.offsetY2);
                                }
                                GameCanvas.drawSprite(graphics, this.pathImage, this.costs[this.costs.length - 1] * this.cellWidth + Game.offsetX2, this.markerRows[this.costs.length - 1] * this.cellHeight + Game.offsetY2);
                            }

                            if (this.effects != null && Game.gameData.stageScore == 4) {
                            }

                            if (this.effectActive) {
                                if (this.effectFrame < this.frameTimer) {
                                    // The image cycles with effectFrame % 7, so effectImages must
                                    // hold at least seven frames. Actor 0's screen position is
                                    // read again on every frame.
                                    graphics.drawImage(this.effectImages[this.effectFrame % 7], this.getActorById(0).getScreenX() - (Game.ignoreBounds ? 0 : 15), this.getActorById(0).getScreenY() - (Game.ignoreBounds ? 0 : 8), 0);
                                    this.effectFrame++;
                                } else {
                                    this.effectActive = false;
                                    this.effectImages = null;
                                }
                            }

                            if (this.busy3) {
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
                                if (this.frameCounter2 < this.hitFrames) {
                                    graphics.drawImage(this.effectImages[this.frameCounter2 % 7], Game.offsetX2 + this.mapIndex * this.cellWidth - shiftX, Game.offsetY2 + this.mapX * this.cellHeight - shiftY, 0);
                                    this.frameCounter2++;
                                } else {
                                    this.busy3 = false;
                                    this.effectImages = null;
                                    // When the effect ends, event (3, 21) fires and the screen
                                    // switches to 11 within this paint call, so later passes
                                    // already see state 11.
                                    triggerEvent(3, 21);
                                    Game.screenState = 11;
                                }
                            }

                            if (this.animating) {
                                // An item is drawn only while its enabledFlags entry is false. The
                                // cell comes through rewards[i], not from i directly.
                                for (int i = 0; i < this.indices.length; i++) {
                                    if (!this.enabledFlags[i]) {
                                        GameCanvas.drawSprite(graphics, this.frames[i], this.jumpTable[this.rewards[i]] * this.cellWidth + Game.offsetX2, this.fallTable[this.rewards[i]] * this.cellHeight + Game.offsetY2);
                                    }
                                }
                            }

                            if (this.cursorFrames != null) {
                                // The test uses a point 10 pixels below the player's feet. With
                                // cellHeight 16, a player whose bottom is at y 262 tests
                                // (262+10)/16 = row 17.
                                if (!this.blinking && (Game.player.posX + Game.player.frameWidth / 2) / this.cellWidth == 16 && (Game.player.posY + Game.player.frameHeight + 10) / this.cellHeight == 17) {
                                    this.blinking = true;
                                    this.blinkCount++;
                                    this.blinkChanged = true;
                                }
                                // Leaving the cell also raises blinkCount. Stepping on and then
                                // off adds 2, so the count is odd while the player stands on the
                                // cell.
                                if (this.blinking && ((Game.player.posX + Game.player.frameWidth / 2) / this.cellWidth != 16 || (Game.player.posY + Game.player.frameHeight + 10) / this.cellHeight != 17)) {
                                    this.blinking = false;
                                    this.blinkCount++;
                                    this.blinkChanged = true;
                                }
                                // The count cycles modulo 6. Values 1 and 3 open a choice panel on
                                // their change frame: 1 and 7 use choiceLabels, 3 and 9 use
                                // choiceLabelsAlt. blinkChanged makes sure each change opens the
                                // panel only once.
                                if ((this.blinkCount % 6 == 1 || this.blinkCount % 6 == 3) && this.blinkChanged) {
                                    this.blinkChanged = false;
                                    this.prevState = Game.screenState;
                                    this.choiceTimeout = 4500;
                                    String[] strings = this.choiceLabels;
                                    int panelWidth = GameCanvas.screenWidth - 50;
                                    // The alternate labels use a panel 30 pixels narrower and show
                                    // the item frames as icons.
                                    if (this.blinkCount % 6 == 3) {
                                        strings = this.choiceLabelsAlt;
                                        panelWidth = GameCanvas.screenWidth - 80;
                                    }
                                    // The panel is centred vertically at 17 pixels per row. For
                                    // example, four labels on a 208-pixel screen give y =
                                    // (208-68)/2 = 70.
                                    this.choicePanel = new MenuPanel(null, strings, 2, (GameCanvas.screenHeight - strings.length * 17) / 2, strings.length, 1, panelWidth);
                                    if (this.blinkCount % 6 == 3) {
                                        this.choicePanel.icons = this.frames;
                                    }
                                    // The panel opens with no focused row and inactive, and the
                                    // screen switches to 14, where it is painted over the world.
                                    this.choicePanel.focusIndex = -1;
                                    this.choicePanel.active = false;
                                    Game.screenState = 14;
                                }
                                // A count of exactly 5 happens once, after the fifth step on or
                                // off the cell. It loads the path image and the fire strip (10
                                // frames of height 17), resets the message queue and the damage
                                // total, and fires event (3, 22).
                                if (this.blinkCount == 5 && this.blinkChanged) {
                                    this.blinkChanged = false;
                                    this.pathImage = Game.canvasLayer.getImage("/ball.i");
                                    this.effects = GameCanvas.splitImageMasked(Game.canvasLayer.getImage("/fire.i"), 10, 17, -1);
                                    Game.messageQueue.reset();
                                    Game.messageQueue.add("m");
                                    Game.damageDone = 0;
                                    triggerEvent(3, 22);
                                }
                                // (blinkCount+1)%2 picks frame 0 while the player is on the cell
                                // (odd count) and frame 1 otherwise.
                                GameCanvas.drawSprite(graphics, this.cursorFrames[(this.blinkCount + 1) % 2], 16 * this.cellWidth + Game.offsetX2, 17 * this.cellHeight + Game.offsetY2);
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
                                        sprite.drawAnimated(graphics, Game.offsetX2, Game.offsetY2);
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
                                for (int row = this.firstVisibleRow(); row < this.firstVisibleRow() + this.visibleRowCount(); row++) {
                                    for (int col = this.firstVisibleColumn(); col < this.firstVisibleColumn() + this.visibleColumnCount(); col++) {
                                        if (this.tileValueAt(col, row, 1) != 0) {
                                            GameCanvas.drawSprite(graphics, this.tileImages[this.tileValueAt(col, row, 1) - 1], col * this.cellWidth + Game.offsetX2, row * this.cellHeight + Game.offsetY2);
                                        }
                                    }
                                }
                            }

                            if (this.effectCount > 0) {
                                // tempB flips between 0 and 1 on each frame that has effects. It
                                // reaches 1, then the next frame finds it at 1 or above and resets
                                // it.
                                if (this.tempB++ >= 1) {
                                    this.tempB = 0;
                                }
                                for (int i = 0; i < this.effectCount; i++) {
                                    this.drawEffect(graphics, i);
                                }
                            }

                            if (this.autoPlay && this.particleSystem != null) {
                                this.particleSystem.drawLayer(graphics, this.gameSpeed);
                            }

                            if (this.flagJ) {
                                GameCanvas.drawSprite(graphics, this.mapBuffer, fade / 2 - this.mapBuffer.getWidth() - 20, 20);
                            }

                            // On even frames, the current arc and the one before it are outlined.
                            // For arcIndex 0, the box arc stands in as the one before, and the
                            // index must be from 0 to 6.
                            if (this.arcVisible && this.arcIndex >= 0 && this.arcIndex < 7 && this.frameCounter % 2 == 0 && !this.arcLocked) {
                                graphics.setColor(Game.textColor);
                                graphics.drawArc(this.arcX[this.arcIndex] + Game.offsetX2, this.arcY[this.arcIndex] + Game.offsetY2, this.arcOffsetX[this.arcIndex], this.arcOffsetY[this.arcIndex], 0, 180);
                                if (this.arcIndex == 0) {
                                    graphics.drawArc(this.boxX + Game.offsetX2, this.boxY + Game.offsetY2, this.anchorX, this.anchorY, 0, 180);
                                } else {
                                    graphics.drawArc(this.arcX[this.arcIndex - 1] + Game.offsetX2, this.arcY[this.arcIndex - 1] + Game.offsetY2, this.arcOffsetX[this.arcIndex - 1], this.arcOffsetY[this.arcIndex - 1], 0, 180);
                                }
                            }

                            for (int i = 0; i < Game.SLOT_COUNT; i++) {
                                if (Game.boolFlags[i]) {
                                    // Draws the slot's current frame, then advances it, so the
                                    // pushback test below sees frame 1 right after frame 0 has
                                    // been shown.
                                    GameCanvas.drawSprite(graphics, this.effectFrames2[Game.byteFlags[i]], Game.effectX2[i] + Game.offsetX2, Game.effectY2[i] + Game.offsetY2);
                                    Game.byteFlags[i]++;
                                    if (Game.byteFlags[i] == 1) {
                                        // first frame: push the player back if caught in the blast area
                                        int left = Game.effectX2[i] - this.effectFrames2[0].getWidth() - 5;
                                        int top = Game.effectY2[i] - this.effectFrames2[0].getHeight() - 5;
                                        int right = Game.effectX2[i] + this.effectFrames2[0].getWidth() * 2 + 10;
                                        int bottom = Game.effectY2[i] + this.effectFrames2[0].getHeight() * 2 + 10;
                                        // The player must lie entirely inside the blast area. With
                                        // x 100 and a frame 20 wide, the area runs from 75 to 150.
                                        if (Game.player.posX > left && Game.player.posY > top && Game.player.posX + Game.player.frameWidth < right && Game.player.posY + Game.player.frameHeight < bottom) {
                                            // The facing is saved, changed with setDirectionAlt,
                                            // used to step the player three times with update, and
                                            // then restored, so the player ends facing as before.
                                            byte direction = Game.player.direction;
                                            Game.player.setDirectionAlt(direction);
                                            this.update(Game.player.direction);
                                            this.update(Game.player.direction);
                                            this.update(Game.player.direction);
                                            Game.player.setDirection(direction);
                                        }
                                    } else if (Game.byteFlags[i] >= this.effectFrames2.length) {
                                        Game.boolFlags[i] = false;
                                        int centerX = Game.effectX2[i] + this.effectFrames2[0].getWidth() / 2;
                                        int centerY = Game.effectY2[i] + this.effectFrames2[0].getHeight() / 2;
                                        if (centerX >= this.shakeX2 && centerX <= this.shakeX2 + this.scrollX && centerY >= this.shakeY2 && centerY <= this.shakeY2 + this.fadeLevel) {
                                            this.showMessage(this.hintText);
                                        }
                                    }
                                }
                            }

                            // darken everything but a 64x64 window around the player
                            if (this.flagF) {
                                int windowX = Game.player.targetY + Game.player.frameWidth / 2 - 32;
                                int windowY = Game.player.targetX + Game.player.frameHeight / 2 - 32;
                                graphics.setColor(0);
                                // Four black rectangles cover everything outside the 64-pixel
                                // square: above it, below it, left of it and right of it.
                                graphics.fillRect(0, 0, GameCanvas.screenWidth, windowY);
                                graphics.fillRect(0, windowY + 64, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                graphics.fillRect(0, windowY, windowX, 64);
                                graphics.fillRect(windowX + 64, windowY, GameCanvas.screenWidth, GameCanvas.screenHeight);
                                // flashImage is drawn in all four corners of the window. Three
                                // transforms mirror it so its edges face the centre.
                                GameCanvas.drawSprite(graphics, this.flashImage, windowX, windowY);
                                GameCanvas.drawSpriteTransformed(graphics, this.flashImage, windowX + (64 - this.flashImage.getWidth()), windowY, GameCanvas.layerCount);
                                GameCanvas.drawSpriteTransformed(graphics, this.flashImage, windowX + (64 - this.flashImage.getWidth()), windowY + (64 - this.flashImage.getHeight()), GameCanvas.spriteCount);
                                GameCanvas.drawSpriteTransformed(graphics, this.flashImage, windowX, windowY + (64 - this.flashImage.getHeight()), GameCanvas.playerIndex);
                            }
                        }

                        // Particle systems are drawn whether or not the map was drawn, and they
                        // lie above every world layer.
                        for (int i = 0; i < this.spriteSlots.getCount(); i++) {
                            ((ParticleSystem) this.spriteSlots.get(i)).drawFrame(graphics);
                        }
                    } catch (Exception e) {
                    }

                    // A band 40 pixels tall from five pixels above the battle menu, edged with two
                    // highlight lines. Arrows sit 11 pixels down at both sides, and the right one
                    // is drawn mirrored.
                    if (this.battleMenu != null && Game.screenState == 16) {
                        GameCanvas.drawScreen(graphics, Game.argbColor, 0, this.battleMenu.originY - 5, GameCanvas.screenWidth, 40, false);
                        graphics.setColor(Game.colorHighlight);
                        graphics.drawLine(0, this.battleMenu.originY - 5, GameCanvas.screenWidth, this.battleMenu.originY - 5);
                        graphics.drawLine(0, this.battleMenu.originY + 35, GameCanvas.screenWidth, this.battleMenu.originY + 35);
                        this.battleMenu.paint(graphics);
                        GameCanvas.drawSprite(graphics, this.cardArrow, this.battleMenu.originX - 5, this.battleMenu.originY + 11);
                        GameCanvas.drawSpriteTransformed(graphics, this.cardArrow, this.battleMenu.originX + this.battleMenu.getGridWidth() - 1, this.battleMenu.originY + 11, GameCanvas.layerCount);
                    }

                    if (this.bitmapCacheC != null) {
                        // For its first two frames, the panel shows only a small centred
                        // placeholder and then leaves the switch. Those frames skip the mini map,
                        // toast, marquee and shutter.
                        if (this.depth <= 1) {
                            drawPanel(graphics, (GameCanvas.screenWidth - 20) / 2, (GameCanvas.screenHeight - 20) / 2, 20, 20, true);
                            this.depth++;
                            break;
                        }
                        this.drawUnitList(graphics);
                    }

                    // mini map in the top right corner
                    if (this.hasSave) {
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
                        graphics.drawImage(this.bannerImage2, this.miniMapX - this.bannerImage2.getWidth() / 2, this.miniMapY - this.bannerImage2.getHeight() / 2, 20);
                    }

                    // Text longer than four characters gets an 85-pixel toast with text at x 13.
                    // Exactly four characters get a 70-pixel toast with text at x 10, and shorter
                    // text gets the same toast with text at x 16.
                    if (this.pendingText2 != null) {
                        if (this.pendingText2.length() > 4) {
                            drawPanelWithImages(graphics, Game.toastBackground, 0, 0, 85, 30, true);
                            Game.textRenderer.drawString(this.pendingText2, 13, 7, -31744, graphics);
                        } else {
                            drawPanelWithImages(graphics, Game.toastBackground, 0, 0, 70, 30, true);
                            if (this.pendingText2.length() >= 4) {
                                Game.textRenderer.drawString(this.pendingText2, 10, 7, -31744, graphics);
                            } else {
                                Game.textRenderer.drawString(this.pendingText2, 16, 7, -31744, graphics);
                            }
                        }
                    }

                    if (Game.screenState == 11 && Game.gameMode == 5) {
                        graphics.drawImage(this.button1Image, 0, GameCanvas.screenHeight - 22, 20);
                        graphics.drawImage(this.button2Image, GameCanvas.screenWidth - 58, GameCanvas.screenHeight - 22, 20);
                        graphics.setClip(40, GameCanvas.screenHeight - 18, GameCanvas.screenWidth - 108, 24);
                        // Clipped to a band between the two buttons and scrolled left one pixel
                        // per animTick2 step, restarting every 100. It is drawn twice, one pixel
                        // apart, for a shadow.
                        Game.textRenderer.drawString("按＃号键进入秘籍商城", 81 - this.animTick2 % 100, GameCanvas.screenHeight - 18, -16777216, graphics);
                        Game.textRenderer.drawString("按＃号键进入秘籍商城", 80 - this.animTick2 % 100, GameCanvas.screenHeight - 18, -1, graphics);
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
                // Typewriter: one more character every two animTick2 steps. Once the half-tick
                // count exceeds the text length by 15, the screen switches to the closing line.
                // For a text of 60 characters, that happens at animTick2 150.
                if (this.animTick2 / 2 > "戚继光：所有将士听令，为了祖国，冲锋！这天，在抗击倭寇的战场上，来自各个朝代的英雄同时参战，为了保卫他们的祖国。。。。。。。".length() + 15) {
                    drawWrappedText(graphics, "全剧终", (GameCanvas.screenWidth - 36) / 2, (GameCanvas.screenHeight - 18) / 2, 40, 14, 12, -1, 0);
                    break;
                }
                drawWrappedText(graphics, this.animTick2 / 2 < "戚继光：所有将士听令，为了祖国，冲锋！这天，在抗击倭寇的战场上，来自各个朝代的英雄同时参战，为了保卫他们的祖国。。。。。。。".length() ? "戚继光：所有将士听令，为了祖国，冲锋！这天，在抗击倭寇的战场上，来自各个朝代的英雄同时参战，为了保卫他们的祖国。。。。。。。".substring(0, this.animTick2 / 2) : "戚继光：所有将士听令，为了祖国，冲锋！这天，在抗击倭寇的战场上，来自各个朝代的英雄同时参战，为了保卫他们的祖国。。。。。。。", (GameCanvas.screenWidth - 156) / 2, (GameCanvas.screenHeight - 156) / 2, 156, 156, 12, -1, 0);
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
                if (this.hasTarget2 && this.confirmOpen && this.gambleRoll == 0 && this.frameCounter % 2 == 0) {
                    graphics.setColor(-1517829);
                }
                graphics.fillRect(10, 6, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 45);
                int offsetX = 0;
                int offsetY = 0;
                if (this.hasTarget2) {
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
                        graphics.drawImage(this.dialogImages[this.randomKinds[i]], 15 + offsetX, 15 + offsetY, 20);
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
                                this.resultIndex++;
                            }
                            // The step interval is 9 - gambleRoll/10. At 101 the threshold is -1,
                            // so the selection steps every frame. At 50, resultIndex climbs from 1
                            // to 5 before stepping, one step every 5 frames. At 5, it steps every
                            // 10 frames, so the wheel slows down.
                            if (this.resultIndex > 9 - this.gambleRoll / 10) {
                                this.resultIndex = 0;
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
                graphics.fillRect((GameCanvas.screenWidth - this.qrImage.getWidth()) / 2 - 2, 3, this.qrImage.getWidth() + 4, this.qrImage.getHeight() + 4);
                graphics.drawImage(this.qrImage, (GameCanvas.screenWidth - this.qrImage.getWidth()) / 2, 5, 20);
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
        switch (Game.screenState) {
            case 22:
                this.bitmapCacheA.paint(graphics);
                break;
            default:
                break;
        }

        // Third pass: per-state overlays drawn over anything from the first pass.
        switch (Game.screenState) {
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
                int barWidth = this.hpValue * 10;
                if (barWidth > 115) {
                    barWidth = 115;
                }
                graphics.fillRect(GameCanvas.offsetX + 6, 118, barWidth, 12);
                drawPanel(graphics, GameCanvas.offsetX + 4, 118, 120, 13, false);
                int blink = this.animTick2 % 2;
                if (Game.damageDone * 120 / this.actionIndex > 180) {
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
                // The bar is damageDone as a share of actionIndex, scaled to 115. For example, 30
                // of 60 gives 57 pixels.
                int barWidth = Game.damageDone * 115 / this.actionIndex;
                if (barWidth > 115) {
                    barWidth = 115;
                }
                graphics.fillRect(GameCanvas.offsetX + 6, 118, barWidth, 12);
                drawPanel(graphics, GameCanvas.offsetX + 4, 118, 120, 13, false);
                int blink = this.animTick2 % 2;
                int glowWidth = Game.damageDone * 120 / this.actionIndex;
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
                    if (this.portraitIndex >= 2) {
                        this.portraitIndex = 0;
                    } else {
                        this.portraitIndex++;
                    }
                }
                // The overlay sits 17 pixels above the actor of headType, with a random 0 or 1
                // pixel jitter. The null test looks at a randomly chosen frame, not the one drawn.
                if (this.frameImages[Math.abs(random.nextInt()) % 3] != null && this.avatarType > 0) {
                    graphics.drawImage(this.frameImages[this.portraitIndex], this.getActorByType(this.headType).getScreenX(), this.getActorByType(this.headType).getScreenY() - 17 + Math.abs(random.nextInt()) % 2, 0);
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
                // Lines are 16 pixels apart, starting at chatLines[kills] and stopping after lives
                // lines or at the end of the array.
                for (int line = this.kills; line < Game.chatLines.length; line++) {
                    this.drawText(graphics, Game.chatLines[line], 18, 164 + (line - this.kills) * 16, 0, Game.textColor);
                    shown++;
                    if (shown >= this.lives) {
                        break;
                    }
                }
                break;
            }
            case 14:
                if (this.bitmapCacheD != null) {
                    this.bitmapCacheD.paint(graphics);
                    // Once the panel has run three frames, it shows the current hero's name in a
                    // box above it and a row of hero icons. A frame marks the current icon.
                    if (this.bitmapCacheD.frameCount >= 3) {
                        int panelX = this.bitmapCacheD.originX;
                        int panelY = this.bitmapCacheD.originY;
                        String name = ((Sprite2) Game.heroList.get(this.currentUnit)).typeName;
                        drawPanel(graphics, panelX, panelY - 25, GameCanvas.font.stringWidth(name) + 4, 24, true);
                        this.drawText(graphics, name, panelX + 2, panelY - 22, Game.colorHighlight, Game.textColor);
                        for (int i = 0; i < this.sprites[1].length; i++) {
                            if (i == this.currentUnit) {
                                drawPanel(graphics, this.bitmapCacheD.originX + i * (this.sprites[1][i].getWidth() + 2) + 3, this.bitmapCacheD.originY + 3, this.sprites[1][i].getWidth() + 4, this.sprites[1][i].getHeight() + 4, false);
                            }
                            GameCanvas.drawSprite(graphics, this.sprites[1][i], this.bitmapCacheD.originX + i * (this.sprites[1][i].getWidth() + 2) + 5, this.bitmapCacheD.originY + 5);
                        }
                    }
                }
                if (this.choicePanel != null) {
                    // A finished dialog blacks out the screen before the choice panel is drawn.
                    if (this.dialogDone) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    }
                    // The panel is drawn once blinkCount is above zero, or at zero when
                    // dialogLines has entries.
                    if (this.blinkCount == 0 && Game.dialogLines.length > 0 || this.blinkCount > 0) {
                        this.choicePanel.paint(graphics);
                        // The advance pointer appears only for panels without a timeout, after
                        // their third frame, and bobs 0 to 2 pixels.
                        if (this.choiceTimeout <= 0 && this.choicePanel.frameCount > 2) {
                            GameCanvas.drawSprite(graphics, Game.pointerImage, this.choicePanel.originX + this.choicePanel.getGridWidth() - 10, this.choicePanel.originY + this.choicePanel.getGridHeight() - 18 + this.animTick2 % 3);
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
                if (Game.screenState == 19 || Game.screenState == 32 || Game.screenState == 38 || Game.screenState == 40 || this.prevState == 19 && (Game.screenState == 23 || Game.screenState == 22)) {
                    this.drawBattle(graphics);
                    if (this.isBoss && this.effectLayer != null) {
                        this.effectLayer.paint(graphics);
                    }
                    if (Game.screenState == 19 && this.actionPanel != null && Game.allyTurn && this.actionPanel.active) {
                        this.actionPanel.paint(graphics);
                    }
                    if (this.bitmapCacheD != null && Game.screenState == 32 && this.bitmapCacheD.active) {
                        this.bitmapCacheD.paint(graphics);
                    }
                    // The unit list replaces the first two frames of state 23 with nothing.
                    if (Game.screenState == 23) {
                        if (this.depth <= 1) {
                            this.depth++;
                        } else {
                            this.drawUnitList(graphics);
                        }
                    }
                    // the choice panel closes itself once its timeout has run out
                    if (this.choicePanel != null) {
                        this.choicePanel.paint(graphics);
                        // For example, a timeout of 4500 with choiceStep 50 closes the panel after
                        // 90 frames. Focus then goes back to the action panel or the unit panel,
                        // depending on which state opened it.
                        this.choiceTicks += Game.choiceStep;
                        if (this.choiceTicks >= this.choiceTimeout) {
                            this.choiceTicks = 0;
                            this.choicePanel = null;
                            System.gc();
                            if (this.prevState == 19 && this.actionPanel != null) {
                                this.actionPanel.focus();
                            }
                            if (this.prevState == 32 && this.bitmapCacheD != null) {
                                this.bitmapCacheD.focus();
                            }
                        }
                    }
                    if (this.overlayPanel != null) {
                        this.overlayPanel.paint(graphics);
                    }
                }
                break;
            case 20:
                this.drawTabContent(graphics);
                break;
            case 24:
                if (this.bannerPanel != null) {
                    this.bannerPanel.paint(graphics);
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
                this.getCodeByName(this.chatName);
                int padding = 16;
                if (Math.abs(random.nextInt()) % 5 == 0) {
                    if (this.portraitIndex >= 2) {
                        this.portraitIndex = 0;
                    } else {
                        this.portraitIndex++;
                    }
                }
                if (this.frameImages[Math.abs(random.nextInt()) % 3] != null && this.avatarType > 0) {
                    graphics.drawImage(this.frameImages[this.portraitIndex], this.getActorById(this.headType).getScreenX(), this.getActorById(this.headType).getScreenY() - 17 + Math.abs(random.nextInt()) % 2, 0);
                }
                drawPanelWithImages(graphics, Game.talkIcons, 2, GameCanvas.screenHeight - 56, GameCanvas.screenWidth - 4, 50, true);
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
                // Lines are 18 pixels apart, with the same kills and lives window as state 12.
                for (int line = this.kills; line < Game.chatLines.length; line++) {
                    this.drawText(graphics, Game.chatLines[line], 12, GameCanvas.screenHeight - 62 + 17 + (line - this.kills) * 18, 0, 3736580);
                    shown++;
                    if (shown >= this.lives) {
                        break;
                    }
                }
                GameCanvas.drawSprite(graphics, Game.pointerImage, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 22 + this.labelOffsetY);
                break;
            }
            case 75:
                this.scenePanel.paint(graphics);
                // depth stops at 2, so the first two frames are counted and later frames leave it
                // unchanged.
                if (this.depth <= 1) {
                    this.depth++;
                }
                break;
            default:
                break;
        }

        // Fourth pass: full-screen sequences that draw over everything before them.
        switch (Game.screenState) {
            case 10:
                // opening cutscene
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Intro steps advance inside paint and reset animTick2 at each change. The counter
                // is advanced outside paint, so its rate sets the pace.
                switch (this.introStep) {
                    case 0:
                        if (this.animTick2 < 25) {
                            graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                            // The background slides left 3 pixels per tick inside a 176 by 72
                            // window, stopping at 64 pixels (reached at tick 22). Tick 25 moves on
                            // to step 1.
                            graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - 176) / 2 - (this.animTick2 * 3 <= 64 ? this.animTick2 * 3 : 64), 36, 20);
                            break;
                        }
                        graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                        graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - 176) / 2 - 64, 36, 20);
                        this.animTick2 = 0;
                        this.introStep = 1;
                        break;
                    case 1:
                        graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                        graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - 176) / 2 - 64, 36, 20);
                        // Plays the loaded animation one frame per call, while introTexts[0]
                        // appears one character per tick.
                        if (this.cursor.getFrame() < this.cursor.getFrameCount() - 1) {
                            this.cursor.setPosition((GameCanvas.screenWidth - 176) / 2, 36);
                            this.cursor.nextFrame();
                            this.cursor.render(graphics);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            if (this.animTick2 < this.introTexts[0].length()) {
                                drawWrappedText(graphics, this.introTexts[0].substring(0, this.animTick2), (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                                break;
                            }
                            drawWrappedText(graphics, this.introTexts[0], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                            break;
                        }
                        // When the animation ends, the next one loads. A load failure is
                        // swallowed, so the new Cursor is built from whatever mapData then holds.
                        this.introStep = 2;
                        this.animTick2 = 0;
                        try {
                            this.mapData = MapLoader.load("/op2.anu", false, ImageLoader.getInstance());
                        } catch (Exception e) {
                        }
                        this.cursor = new Cursor(this.mapData);
                        break;
                    case 2:
                        graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                        graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - 176) / 2 - 64, 36, 20);
                        // The step ends only when the animation is done and the text has been
                        // fully shown for ten more ticks.
                        if (this.cursor.getFrame() >= this.cursor.getFrameCount() - 1 && this.animTick2 >= this.introTexts[1].length() + 10) {
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            drawWrappedText(graphics, this.introTexts[1], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                            this.introStep = 3;
                            this.animTick2 = 0;
                            break;
                        }
                        this.cursor.setPosition((GameCanvas.screenWidth - 176) / 2, 36);
                        if (this.cursor.getFrame() < this.cursor.getFrameCount() - 1) {
                            this.cursor.nextFrame();
                        }
                        this.cursor.render(graphics);
                        // two white frames, then two black frames, as a flash
                        if (this.animTick2 != this.introTexts[1].length() + 6 && this.animTick2 != this.introTexts[1].length() + 7) {
                            // Ticks L+6 and L+7 after a text of length L fill white, and L+8 and
                            // L+9 fill black.
                            if (this.animTick2 == this.introTexts[1].length() + 8 || this.animTick2 == this.introTexts[1].length() + 9) {
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            }
                        } else {
                            graphics.setColor(-1);
                            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        }
                        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (this.animTick2 < this.introTexts[1].length()) {
                            drawWrappedText(graphics, this.introTexts[1].substring(0, this.animTick2), (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                            break;
                        }
                        drawWrappedText(graphics, this.introTexts[1], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                        break;
                    case 3:
                        // For 20 ticks, a black band and the overlay rise 7 pixels per tick across
                        // the window.
                        if (this.animTick2 < 20) {
                            graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                            graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - 176) / 2 - 64, 36, 20);
                            graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                            graphics.setColor(0);
                            graphics.fillRect((GameCanvas.screenWidth - 176) / 2, 144 - this.animTick2 * 7, 176, 276);
                            graphics.drawImage(this.introOverlay, (GameCanvas.screenWidth - 176) / 2, 108 - this.animTick2 * 7, 20);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            drawWrappedText(graphics, this.introTexts[1], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                            break;
                        }
                        // At tick 20 the window is blanked and the second background replaces the
                        // first. The old image is released before the garbage collector is asked
                        // to run.
                        if (this.animTick2 == 20) {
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
                        if (this.animTick2 > 20 && this.animTick2 <= 40) {
                            graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                            graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - 176) / 2, 48, 20);
                            graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                            graphics.setColor(0);
                            graphics.fillRect((GameCanvas.screenWidth - 176) / 2, 36 - (this.animTick2 - 21) * 7, 176, 100);
                            graphics.drawImage(this.introOverlay, (GameCanvas.screenWidth - 176) / 2, 108 - (this.animTick2 - 21) * 7, 20);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            drawWrappedText(graphics, this.introTexts[1], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                            break;
                        }
                        // Ticks 41 to 54 move the background down 2 pixels per tick. After that it
                        // is placed at the window top and the third animation loads.
                        if (this.animTick2 >= 41 && this.animTick2 < 55) {
                            graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                            graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - 176) / 2, 48 + (this.animTick2 - 41) * 2, 20);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            drawWrappedText(graphics, this.introTexts[1], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                            break;
                        }
                        graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                        graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - 176) / 2, 36, 20);
                        this.introStep = 4;
                        this.animTick2 = 0;
                        try {
                            this.mapData = MapLoader.load("/op3.anu", false, ImageLoader.getInstance());
                        } catch (Exception e) {
                        }
                        this.cursor = new Cursor(this.mapData);
                        break;
                    // Same pattern as step 1, using introTexts[2] and the third animation.
                    case 4:
                        graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                        graphics.drawImage(this.backgroundImage, (GameCanvas.screenWidth - 176) / 2, 36, 20);
                        if (this.cursor.getFrame() < this.cursor.getFrameCount() - 1) {
                            this.cursor.setPosition((GameCanvas.screenWidth - 176) / 2, 36);
                            if (this.cursor.getFrame() < this.cursor.getFrameCount() - 1) {
                                this.cursor.nextFrame();
                            }
                            this.cursor.render(graphics);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            if (this.animTick2 < this.introTexts[2].length()) {
                                drawWrappedText(graphics, this.introTexts[2].substring(0, this.animTick2), (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                                break;
                            }
                            drawWrappedText(graphics, this.introTexts[2], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                            break;
                        }
                        this.introStep = 5;
                        this.animTick2 = 0;
                        try {
                            this.mapData = MapLoader.load("/op4.anu", false, ImageLoader.getInstance());
                        } catch (Exception e) {
                        }
                        this.cursor = new Cursor(this.mapData);
                        break;
                    // Black screen with the fourth animation and introTexts[3]. This is the last
                    // step that uses a cursor.
                    case 5:
                        graphics.setClip((GameCanvas.screenWidth - 176) / 2, 36, 176, 72);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        if (this.cursor.getFrame() < this.cursor.getFrameCount() - 1) {
                            this.cursor.setPosition((GameCanvas.screenWidth - 176) / 2, 36);
                            this.cursor.nextFrame();
                            this.cursor.render(graphics);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            if (this.animTick2 < this.introTexts[3].length()) {
                                drawWrappedText(graphics, this.introTexts[3].substring(0, this.animTick2), (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                                break;
                            }
                            drawWrappedText(graphics, this.introTexts[3], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -1, 0);
                            break;
                        }
                        this.introStep = 6;
                        this.animTick2 = 0;
                        break;
                    case 6:
                        if (this.animTick2 < 45) {
                            graphics.setColor(-1);
                            // A white rectangle grows 42 pixels on every side per tick from the
                            // 176 by 72 window, so it covers any screen within a few ticks. The
                            // text turns black to stay visible on white.
                            graphics.fillRect((GameCanvas.screenWidth - 176) / 2 - this.animTick2 * 42, 36 - this.animTick2 * 42, 176 + this.animTick2 * 84, 72 + this.animTick2 * 84);
                            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            if (this.animTick2 < this.introTexts[4].length()) {
                                drawWrappedText(graphics, this.introTexts[4].substring(0, this.animTick2), (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -16777216, 0);
                                break;
                            }
                            drawWrappedText(graphics, this.introTexts[4], (GameCanvas.screenWidth - 156) / 2, 122, 156, 100, 12, -16777216, 0);
                            break;
                        }
                        // At tick 45 the intro releases its images, cursor and map data, asks for
                        // garbage collection and opens menu 1.
                        if (this.animTick2 >= 45) {
                            graphics.setColor(-1);
                            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                            this.introStep = 0;
                            this.animTick2 = 0;
                            this.introOverlay = null;
                            this.cursor = null;
                            this.mapData = null;
                            this.backgroundImage = null;
                            this.introStep = 0;
                            this.battleBackground = null;
                            this.animTick2 = 0;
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
                graphics.drawImage(this.bgImage, 0, -12, 20);
                // Anchor 20 is top and left. The border cycles through three frames, one per
                // frame.
                graphics.drawImage(this.borderImages[this.frameCounter % 3], (GameCanvas.screenWidth - this.borderImages[0].getWidth()) / 2, 55, 20);
                // cards slide sideways for five frames, then the order is rotated
                if (this.animTick2 >= 1 && this.animTick2 <= 5) {
                    for (int i = 0; i < 5; i++) {
                        graphics.setClip(5, 137, 175, 80);
                        // For ticks 1 to 5, the cards slide 5 pixels per tick inside a 175-pixel
                        // clip. A second copy offset by 175 fills the gap on the far side.
                        graphics.drawImage(this.cardImages[this.unitWeights[i]], 30 + (!this.moveLeft ? -this.animTick2 : this.animTick2) * 5 + i * 25, 137, 20);
                        graphics.drawImage(this.cardImages[this.unitWeights[i]], 30 + (!this.moveLeft ? -this.animTick2 : this.animTick2) * 5 + i * 25 + (this.moveLeft ? -175 : 175), 137, 20);
                    }
                    break;
                }
                // At tick 6 the order rotates by one place. Moving right, [a,b,c,d,e] becomes
                // [b,c,d,e,a]; moving left, it becomes [e,a,b,c,d].
                if (this.animTick2 == 6) {
                    if (!this.moveLeft) {
                        int[] previous = new int[5];
                        for (int i = 0; i < 5; i++) {
                            previous[i] = this.unitWeights[i];
                        }
                        for (int i = 0; i < 5; i++) {
                            if (i == 4) {
                                this.unitWeights[i] = previous[0];
                            } else {
                                this.unitWeights[i] = previous[i + 1];
                            }
                        }
                    } else {
                        int[] previous = new int[5];
                        for (int i = 0; i < 5; i++) {
                            previous[i] = this.unitWeights[i];
                        }
                        for (int i = 0; i < 5; i++) {
                            if (i == 0) {
                                this.unitWeights[0] = previous[4];
                            } else {
                                this.unitWeights[i] = previous[i - 1];
                            }
                        }
                    }
                }
                // The first arrow is revealed 33 pixels per tick over ticks 6 to 8. The second
                // arrow is revealed over ticks 9 to 11 with a clip that rises from the bottom.
                if (this.animTick2 >= 6 && this.animTick2 < 9) {
                    graphics.setClip((GameCanvas.screenWidth - 24) / 2, 130, 30, (this.animTick2 - 6) * 33);
                    graphics.drawImage(this.arrowImages[0], (GameCanvas.screenWidth - 24) / 2, 130, 20);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                } else if (this.animTick2 >= 9 && this.animTick2 < 12) {
                    graphics.drawImage(this.arrowImages[0], (GameCanvas.screenWidth - 24) / 2, 130, 20);
                    graphics.setClip((GameCanvas.screenWidth - 24) / 2, GameCanvas.screenHeight - (this.animTick2 - 9) * 33, 30, (this.animTick2 - 9) * 33);
                    graphics.drawImage(this.arrowImages[1], (GameCanvas.screenWidth - 24) / 2 + 12, 130, 20);
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                } else if (this.animTick2 >= 12 || this.animTick2 == 0) {
                    if (this.animTick2 >= 12) {
                        this.animTick2 = 0;
                    }
                    graphics.drawImage(this.arrowImages[0], (GameCanvas.screenWidth - 24) / 2, 130, 20);
                    graphics.drawImage(this.arrowImages[1], (GameCanvas.screenWidth - 24) / 2 + 12, 130, 20);
                }
                // Cards are 25 pixels apart from x 30. The middle slot, index 2, uses the badge
                // image instead of the card image.
                for (int i = 0; i < 5; i++) {
                    if (2 == i) {
                        graphics.drawImage(this.badgeImages[this.unitWeights[i]], 30 + i * 25, 137, 20);
                    } else {
                        graphics.drawImage(this.cardImages[this.unitWeights[i]], 30 + i * 25, 137, 20);
                    }
                }
                break;
            case 102:
                graphics.drawImage(this.backdrop, 0, 0, 20);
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
                GameCanvas.drawSprite(graphics, this.arrowImage2, 4 + this.frameCounter / 3 % 2, (GameCanvas.screenHeight - 10) / 2);
                GameCanvas.drawSpriteTransformed(graphics, this.arrowImage2, GameCanvas.screenWidth - 14 + (1 - this.frameCounter / 3 % 2), (GameCanvas.screenHeight - 10) / 2, GameCanvas.layerCount);
                break;
            case 103:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.drawImage(this.backdrop, 0, 0, 0);
                // Ticks 20 to 29 slide the image up 18 pixels per tick from y 164. When the next
                // position would drop below 2, it is drawn at its resting y of -12.
                if (this.animTick2 >= 20 && this.animTick2 < 30) {
                    graphics.setClip(0, 0, GameCanvas.screenWidth, 180);
                    if (164 - (this.animTick2 - 20) * 18 >= 2) {
                        graphics.drawImage(this.bgImage, 0, 164 - (this.animTick2 - 20) * 18, 20);
                    } else {
                        graphics.drawImage(this.bgImage, 0, -12, 20);
                    }
                    graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
                if (this.animTick2 >= 30) {
                    graphics.drawImage(this.bgImage, 0, -12, 20);
                    // The prompt shows for six ticks and hides for six, with a one-pixel shadow.
                    if (this.animTick2 / 6 % 2 == 1) {
                        Game.textRenderer.drawString("任意键开始游戏", (GameCanvas.screenWidth - 84) / 2 + 1, GameCanvas.screenHeight - 25, Game.textColor, graphics);
                        Game.textRenderer.drawString("任意键开始游戏", (GameCanvas.screenWidth - 84) / 2, GameCanvas.screenHeight - 25, Game.colorBlack, graphics);
                    }
                }
                // For the first 20 ticks, the border is revealed by a centred clip that widens 12
                // pixels per tick.
                if (this.animTick2 < 20) {
                    graphics.setClip(GameCanvas.screenWidth / 2 - this.animTick2 * 12 / 2, 0, this.animTick2 * 12, GameCanvas.screenHeight);
                }
                graphics.drawImage(this.borderImages[this.animTick2 % 3], (GameCanvas.screenWidth - this.borderImages[0].getWidth()) / 2, 55, 20);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                break;
            default:
                break;
        }
        // Every pass ends with the full-screen clip restored, unless a state returned early.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(-60875);
    }
}
