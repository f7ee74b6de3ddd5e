/*
 * Holds one game actor: its stats and hit box, read as 16-bit values from a per-kind record in
 * Game.spriteData; its animation frames, loaded from archive images; and its position, facing and
 * timers. move and stepInDirection change the target and screen position. setDirection and
 * setDirectionAlt set the facing that picks frames. draw or drawAnimated render the sprite,
 * advancing animTimer, walkStep, shakeOffset, iconTimer and markerTimer on each call. drawAnimated
 * compares posX/posY with the lastPosX/lastPosY saved by its previous call to tell whether the
 * sprite moved, so it must run once per frame for walking to animate.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite2 {

	/**
	 * Facing codes 1 to 4; setDirection stores them unchanged and uses them as the component pair
	 * for the diagonal codes 5 to 8.
	 */
	static final int  UPLEFT_DIR    = 1;
	static final int  UPRIGHT_DIR   = 2;
	static final int  DOWNRIGHT_DIR = 3;
	static final int  DOWNLEFT_DIR  = 4;

	/**
	 * Screen offsets added by draw only; drawAnimated places the sprite at posX/posY plus the
	 * frame origin alone.
	 */
	public static int baseOffsetX = 80;
	public static int baseOffsetY = 80;

	public static int  shadowX = 120,
		shadowY = 120;

	/**
	 * hidden makes draw skip the sprite image and show only the icon; showIcon turns that icon on
	 * in both modes.
	 */
	public boolean      hidden  = false,
		showIcon = false;

	/**
	 * Counts draw calls that show the icon and wraps after passing 1000; its parity shifts the
	 * icon down 0 or 2 pixels on alternate calls.
	 */
	public int    iconTimer;

	public boolean defeated;

	public int              ticks   = 0;

	/**
	 * When set, draw renders Game.overlayFrame instead of frames[frameIndex].
	 */
	public boolean    useOverlayFrame;
    
	// ticks left to show the marker above the sprite, -1 keeps it shown
	public byte       markerTimer;

	public boolean    flipped;

	public Image iconSmall;

	/**
	 * Suppresses the frame in drawAnimated while the marker still draws, then centred on the
	 * position point instead of above the frame.
	 */
	public boolean      imageHidden;

	public int          patrolLength;

	public int          patrolStep;

	int         cachedX,
                cachedY,
                cachedZ;

	/**
	 * altFrames is assigned only when the record's width is 5, and then it is the same array as
	 * frames.
	 */
	Image[]       frames,
                altFrames;
        
	/**
	 * hitOffsetX/Y and hitW/H form the box tested by contains; stepSize is the distance move and
	 * stepInDirection apply per step; a width of 5 selects archive frame loading.
	 */
	int  posX, posY,
		targetX, targetY,
		hitOffsetX, hitOffsetY,
		hitW, hitH,
		width, hp,
		hitX, goldReward,
		attack, defense,
		mp, expReward,
		stepSize,
		lastTime;

	/**
	 * Read cursor into Game.spriteData; readShort advances it by two bytes per value.
	 */
	int dataPos;
        
	public int stateIndex;
        
	/**
	 * Selects the stats record, the frame file and the frame-choice rules in drawAnimated.
	 */
	public byte kind;
        
	public byte direction;

	// shared for all move states
	int           animTimer,
		smallAnimTimer,
		frameWidth,
		frameHeight,
		walkStep;

	/**
	 * Ping-pong walk order: walkStep 0 to 3 maps to frame offsets 0, 1, 2, 1, so the legs swing
	 * back through the middle pose.
	 */
	int[]         walkCycle = {0, 1, 2, 1};

	/**
	 * The two single facings that make up a diagonal facing 5 to 8; filled by setDirection and
	 * setDirectionAlt.
	 */
	public byte[]        directions = new byte[2];

	int                 tickCount;

	int                 lastPosX,
		lastPosY;

	// state data stuff
	public static final byte    DEFAULT_STATE = 1;

	/**
	 * Horizontal shake in pixels, applied by draw; shake(3) draws at -3, +2, -1 and then 0 over
	 * four calls.
	 */
	int                 shakeOffset;
	/**
	 * contains reports no hit while this is false; reset sets it true.
	 */
	boolean             ready;

	int                 homeX;

	int                 homeY;

	boolean             useAltFrameSetDebug;

	public boolean      visible;

	boolean animating;

	String              imageName;

	String              framePath;

	String              overlayName;

	boolean             hasOverlay;

	/**
	 * Milliseconds of animTimer during which drawAnimated shows overlayImage instead of the normal
	 * frame.
	 */
	int                 overlayDelay,
		actorId;

	Image               overlayImage;

	String talkScript;

	String typeName;

	int attackBuffAmount;

	int frameDelay;

	int state;

	int moveState;

	// turns a temporary attack bonus has run (see Game.updateAttackBuff)
	int attackBuffTurns;

	boolean inParty, frozen, paused;

	String eventScript;

	/**
	 * dataPos starts at 2 + kind * Game.spriteRecordSize. Eighteen big-endian shorts are read from
	 * there, the first ignored and the rest in the order of the assignments below, so reordering
	 * these lines shifts every field.
	 */
	public Sprite2(int type, int id) {
            actorId = id;
            kind = (byte)type;

            typeName = Game.spriteNames[kind];

            dataPos = 2 + kind * Game.spriteRecordSize;

            // the first value of the record is skipped
            readShort();
            width = readShort();
            hp = readShort();
            mp = readShort();
            expReward = readShort();

            hitX = readShort();
            goldReward = readShort();
            attack  = readShort();
            defense = readShort();
            frameWidth = readShort();
            frameHeight = readShort();

            this.state = readShort();
            this.moveState = readShort();
            this.stepSize = readShort();

            hitOffsetX = readShort();
            hitOffsetY = readShort();
            hitW = readShort();
            hitH = readShort();

            framePath = "/" + Game.spriteFrameFiles[kind];

            // look in the primary archive first, else use the secondary one
            ResourceArchive archive;
            // ResourceArchive.indexOf needs the leading slash added to framePath, because it drops
            // one leading character when comparing against stored names.
            if (Game.levelArchive.indexOf(framePath) >= 0) {
                archive = Game.levelArchive;
            } else {
                archive = Game.resourceLoader;
            }

            System.out.println("frame---------- Name :: " + framePath + ":::;" + width);

            if (framePath.equals("/r0.i")) {
                System.out.println("=====imageName=====");
            }
            // With width 5 the frames come from the archive alone.
            if (width == 5) {
                // Both frame arrays share the archive images here; other widths load through
                // Game.loadImagesFromPath and leave altFrames null.
                frames = altFrames = Game.loadImagesFromLoader(archive, framePath, frameWidth, frameHeight);
            } else {
                frames = Game.loadImagesFromPath(framePath, frameWidth, frameHeight);
            }

            // reset runs last so every new sprite starts at the origin, facing 7, ready and
            // animating.
            reset();
	}
	
	public void reset()
	{
		targetX = targetY = posY = posX = 0;
		// Facing 7 is set directly, so directions keeps its zeros until setDirection or
		// setDirectionAlt runs.
		direction = 7;
		ready = true;
		animating = true;
	}

        /**
         * Draws with the base offsets and frameIndex, not posX/posY, and advances the shake and
         * icon timers once per call.
         */
        public void draw(Graphics g, int frameX, int frameY) {
            // animTimer and tickCount wrap to 0 after passing their limits, so they stay small
            // while counting up on every call.
            if (animTimer > 10000)
                animTimer = 0;
            animTimer += Game.frameMillis;

            if (tickCount > 1000)
                tickCount = 0;
            tickCount++;

            g.setColor(0);

            // alternate the shake direction
            if (shakeOffset % 2 == 1)
                shakeOffset = -shakeOffset;

            if (hidden)
                {
                    if (showIcon)
                        {
                            iconTimer++;
                            if (iconTimer > 1000)
                                iconTimer = 0;

                            // In the hidden mode the icon sits at a fixed offset from the frame
                            // origin, without the base offsets.
                            if (!Game.iconSuppressed && !Game.iconBlocked)
                            {
                                GameCanvas.drawImageIfPresent(g, Game.iconImage, frameX + ICON_OFFSET_X,
                                              frameY - ICON_OFFSET_Y + (2 * (iconTimer % 2)));
                            }
                        }
                }
            else
                {
                    if (useOverlayFrame)
                        {
                            GameCanvas.drawFrame(g, Game.overlayFrame, baseOffsetX + frameX + shakeOffset,
                                    baseOffsetY + frameY, frameWidth, frameHeight, false);
                        }
                    else
                    {
                    GameCanvas.drawImageIfPresent(g, frames[frameIndex], baseOffsetX + frameX + shakeOffset, baseOffsetY + frameY);
                    }

                        if (showIcon)
                            {
                                // The icon is centred on the frame and drawn 2 pixels above its
                                // top: with frameWidth 24 and a 10-pixel-wide icon, it starts 7
                                // pixels right of the frame origin.
                                iconTimer++;
                                if (iconTimer > 1000)
                                    iconTimer = 0;
                                // Need to center icon according to underlying sprite image.
                                GameCanvas.drawImageIfPresent(g, Game.iconImage, baseOffsetX + frameX + ((frameWidth - Game.iconImage.getWidth()) / 2),
                                        baseOffsetY + frameY - Game.iconImage.getHeight() -
                                        2 + // offset the icon from the top by this much
                                        (2 * (iconTimer % 2)));
                            }
                }

            // Earlier, only positive odd offsets flip sign, because -3 % 2 is -1 in Java. Here any
            // nonzero offset becomes its absolute value minus one, so it decays toward 0 and never
            // stays negative between calls.
            if (Math.abs(shakeOffset) > 0)
            {
                    shakeOffset = Math.abs(shakeOffset);
                    shakeOffset--;
            }
        }

        /**
         * A running shake is not restarted or enlarged; a new offset takes effect only once
         * shakeOffset has decayed to 0.
         */
        public void shake(int offset) {
            if (shakeOffset <= 0)
                shakeOffset = offset;
        }

        /**
         * Screen position last recorded by drawAnimated while the image was shown; 0 before any
         * such draw.
         */
        public int getScreenX() {
            return screenX;
        }

        public int getScreenY() {
            return screenY;
        }

        int screenY, screenX;

        /**
         * Draws at posX/posY plus the frame origin. It picks a frame from kind, facing and
         * movement, or shows the overlay, then draws the marker, and finally records the position
         * for the next call's movement test.
         */
        public void drawAnimated(Graphics g, int frameX, int frameY) {
            if (this.animTimer > 9999)
                {
                    this.animTimer = 0;
                }
            // lastPosX and lastPosY hold the position of the previous draw.
            if (this.lastPosX != this.posX || this.lastPosY != this.posY)
                {
                    // advance the animation only while the sprite moves
                    this.animTimer += Game.frameMillis;
                }

            // bob lifts the sprite 1 pixel on odd animTimer values, only for an animating sprite
            // with state 4 and moveState 1 while Game.currentState is 11.
            int bob = 0;
            if (this.animating && this.state == 4 && this.moveState == 1 &&
                Game.currentState == 11)
                {
                    bob = (this.animTimer % 2);
                }

            // show the overlay image while its delay runs
            if (animTimer < overlayDelay && hasOverlay)
                {
                    GameCanvas.drawImageIfPresent(g, overlayImage, this.posX + frameX, this.posY + frameY - bob);
                }
            else
                {
                    // The overlay is dropped once its time is over. This method grows animTimer
                    // only while the sprite moves, so a standing sprite keeps its overlay unless
                    // draw or setOverlay changes animTimer.
                    clearOverlay();

                    int frame = 0;
                    int anim = 0;

                    // Kind 0 has three walk frames per facing: 6 to 8 for facing 1, 9 to 11 for 2,
                    // 0 to 2 for 3 and 3 to 5 for 4. They are stepped through walkCycle, and while
                    // Game.walkingFrozen is set the middle frame is shown.
                    if (kind == 0)
                        {
                            if (this.lastPosX != this.posX || this.lastPosY != this.posY)
                                {
                                    anim = this.animTimer % 3;

                                    // walkStep moves only on calls where the position changed, so
                                    // a standing sprite holds its last pose; facing 2 with
                                    // walkStep going from 0 to 1 gives frame 9 + 1 = 10.
                                    walkStep++;
                                    if (walkStep > 3)
                                        walkStep = 0;
                                }
                            // Diagonal facings 5 to 8 match no case and leave frame 0.
                            switch (this.direction)
                                {
                                    case 1:
                                        frame = 6 + walkCycle[walkStep];
                                        if (Game.walkingFrozen)
                                            {
                                                frame = 7;
                                                
                                            }
                                        anim = 0;
                                        break;
                                    case 2:
                                        frame = 9 + walkCycle[walkStep];
                                        if (Game.walkingFrozen)
                                            {
                                                frame = 10;
                                                
                                            }
                                        break;
                                    case 3:
                                        frame = 0 + walkCycle[walkStep];
                                        if (Game.walkingFrozen)
                                            {
                                                frame = 1;
                                                
                                            }
                                        break;
                                    case 4:
                                        frame = 3 + walkCycle[walkStep];
                                        if (Game.walkingFrozen)
                                            {
                                                frame = 4;
                                               
                                            }
                                        anim = 0;
                                        break;
                                    default:
                                        break;
                                }
                        }
                    else if (kind == 1 || kind == 2 || kind == 3 || kind == 4 ||
                             kind == 5 || kind == 7 || kind == 46 || kind == 73 ||
                             kind == 53 || kind == 55 || kind == 57 || kind == 58 ||
                             kind == 59 || kind == 61)
                        {
                            // These kinds share kind 0's frame layout but always show the middle
                            // standing frame of the facing (7, 10, 1 or 4), even though walkStep
                            // still advances.
                            if (this.lastPosX != this.posX || this.lastPosY != this.posY)
                                {
                                    anim = this.animTimer % 3;

                                    walkStep++;
                                    if (walkStep > 3)
                                        walkStep = 0;
                                }
                            switch (this.direction)
                                {
                                    case 1:
                                        frame = 7;
                                       
                                        anim = 0;
                                        break;
                                    case 2:
                                        frame = 10;
                                       
                                        break;
                                    case 3:
                                        frame = 1;
                                       
                                        break;
                                    case 4:
                                        frame = 4;
                                      
                                        anim = 0;
                                        break;
                                    default:
                                        break;
                                }
                        }
                    // kinds with a cycled, random or fixed frame
                    else if (kind == 50 || kind == 51 || kind == 52 || kind == 56 ||
                             kind == 66 || kind == 72 || kind == 47 || kind == 42 ||
                             kind == 43 || kind == 44 || kind == 45)
                        {
                            // Kinds 50 to 52 cycle three frames from animTimer. Kinds 56 and 72
                            // pick a random frame among 2 or 4, with Math.abs keeping the
                            // remainder non-negative. Kinds 47 and 42 to 45 show frame 0 only when
                            // facing 3. Kind 66 follows whether Game.variables[42] is 0.
                            if (kind == 50 || kind == 51 || kind == 52)
                                {
                                    frame = animTimer % 3;
                                }
                            else if (kind == 56)
                                {
                                    frame = Math.abs(Game.random.nextInt() % 2);
                                }
                            else if (kind == 72)
                                {
                                    frame = Math.abs(Game.random.nextInt() % 4);
                                }
                            else if (kind == 47 || kind == 42 || kind == 43 || kind == 44 ||
                                     kind == 45)
                                {
                                    if (direction == DOWNRIGHT_DIR)
                                        {
                                            frame = 0;
                                        }
                                    else
                                        {
                                            frame = 1;
                                        }
                                }
                            else if (kind == 66)
                                {
                                    if (Game.variables[42] == 0)
                                        {
                                            frame = 0;
                                        }
                                    else
                                        {
                                            frame = 1;
                                        }
                                }
                        }
                    else
                        {
                            // All other kinds hold two frames per facing: 0-1, 2-3, 4-5 and 6-7
                            // for facings 1 to 4. The second frame appears on odd animTimer values
                            // while moving; facing 3 with animTimer 41 and a changed position
                            // gives frame 5.
                            if (this.lastPosX != this.posX || this.lastPosY != this.posY)
                                {
                                    anim = this.animTimer % 2;
                                }
                            switch (this.direction)
                                {
                                    case 1:
                                        frame = 0 + anim;
                                        anim = 0;
                                        break;
                                    case 2:
                                        frame = 2 + anim;
                                        break;
                                    case 3:
                                        frame = 4 + anim;
                                        break;
                                    case 4:
                                        frame = 6 + anim;
                                        anim = 0;
                                        break;
                                    default:
                                        break;
                                }
                        }
                    // Clamping keeps short frame sets in range: a sprite with three frames facing
                    // 4 asks for frame 6 and gets frame 2.
                    if (frame >= frames.length)
                        frame = frames.length - 1;
                    if (!imageHidden)
                        {
                            // Stored for getScreenX/getScreenY; not updated while imageHidden is
                            // set.
                            screenX = this.posX + frameX;
                            screenY = this.posY + frameY - bob;

                            // Kind 69 draws the frame twice, 5 and 15 pixels right of the
                            // position, each jittering down 0 to 2 pixels with animTimer.
                            if (kind == 69)
                            {
                                GameCanvas.drawImageIfPresent(g, frames[frame], this.posX + frameX + 5, this.posY + frameY - bob + (animTimer%3));
                                GameCanvas.drawImageIfPresent(g, frames[frame], this.posX + frameX + 15, this.posY + frameY - bob + (animTimer%3));
                            }
                            else
                                GameCanvas.drawImageIfPresent(g, frames[frame], this.posX + frameX, this.posY + frameY - bob);
                        }
                    // Positive values count down one per call and stop at 0; the byte type limits
                    // a countdown to 127 calls.
                    if (markerTimer > 0 || markerTimer == -1)
                        {
                            // centre the marker above the sprite
                            int w = Game.markerImage.getWidth();
                            int h = Game.markerImage.getHeight();

                            int tx = this.posX + frameX + frameWidth / 2 - w / 2;
                            int ty = this.posY + frameY - bob - 2 - h;

                            // With the image hidden, the marker is centred horizontally on the
                            // position point and drawn half its height below it.
                            if (imageHidden)
                                {
                                    tx = this.posX + frameX - w / 2;
                                    ty = this.posY + frameY - bob + h / 2;
                                }

                            GameCanvas.drawSprite(g, Game.markerImage, tx, ty,
                                    0);

                            if (markerTimer > 0)
                                {
                                    markerTimer--;
                                    if (markerTimer < 0)
                                        markerTimer = 0;
                                }
                        }
                }

            // Saved on every path, overlay included, so the next call's movement test compares
            // against this frame.
            this.lastPosX = this.posX;
            this.lastPosY = this.posY;
        } 

        /**
         * Steps only while the target coordinate is inside the bounds; note the argument order
         * minY, minX, maxY, maxX. targetX pairs with the vertical screen position and targetY with
         * the horizontal one: facing 1 lowers both targetX and posY. The bound is tested before
         * the step, so facing 1 with targetX = minX + 1 and stepSize 4 still moves, leaving
         * targetX at minX - 3.
         */
        public void move(int dir, int minY, int minX, int maxY, int maxX) {
            switch (dir)
            {
                case UPLEFT_DIR:
                    if (targetX > minX)
                        {
                            targetX -= stepSize;
                            stepInDirection(dir);
                        }
                    break;
                case UPRIGHT_DIR:
                    if (targetY < maxY)
                        {
                            targetY += stepSize;
                            stepInDirection(dir);
                        }
                    break;
                case DOWNRIGHT_DIR:
                    if (targetX < maxX)
                        {
                            targetX += stepSize;
                            stepInDirection(dir);
                        }
                    break;
                case DOWNLEFT_DIR:
                    if (targetY > minY)
                        {
                            targetY -= stepSize;
                            stepInDirection(dir);
                        }
                    break;
                default:
                    break;
            }
        }

        /**
         * Changes only the screen position: facing 1 moves up, 2 right, 3 down and 4 left by
         * stepSize; any other value leaves it unchanged.
         */
        public void stepInDirection(int dir) {
            switch (dir)
                {
                    case UPLEFT_DIR:
                        posY -= stepSize;
                        break;
                    case UPRIGHT_DIR:
                        posX += stepSize;
                        break;
                    case DOWNRIGHT_DIR:
                        posY += stepSize;
                        break;
                    case DOWNLEFT_DIR:
                        posX -= stepSize;
                        break;
                    default:
                        break;
                }
        }

        /**
         * Both edges are inclusive, so with posX 10, hitOffsetX 2 and hitW 8 the x test accepts 12
         * to 20, nine columns.
         */
        public boolean contains(int x, int y) {
            if (ready)
                {
                    // hitOffsetX/Y are 0 where the object has no hit offsets
                    if ((x >= (posX + hitOffsetX)) && (y >= posY + hitOffsetY) && (x <= (
                        posX + hitOffsetX) + hitW) && y <= (posY + hitOffsetY) +
                                                                               hitH)
                        {
                            return true;
                        }
                    else
                        {
                            return false;
                        }
                }
            else
                {
                    return false;
                }
        }

        /**
         * Values outside 1 to 8 are ignored and keep the current facing; codes 5 to 8 keep their
         * own value as the facing and store their two component facings in directions.
         */
        public void setDirection(int dir) {
            switch (dir)
                {
                    case 1:
                        direction = UPLEFT_DIR;
                        break;
                    case 2:
                        direction = UPRIGHT_DIR;
                        break;
                    case 3:
                        direction = DOWNRIGHT_DIR;
                        break;
                    case 4:
                        direction = DOWNLEFT_DIR;
                        break;
                    case 5:
                        direction = 5;
                        directions[0] = UPLEFT_DIR;
                        directions[1] = DOWNLEFT_DIR;
                        break;
                    case 6:
                        direction = 6;
                        directions[0] = UPLEFT_DIR;
                        directions[1] = UPRIGHT_DIR;
                        break;
                    case 7:
                        direction = 7;
                        directions[0] = DOWNRIGHT_DIR;
                        directions[1] = DOWNLEFT_DIR;
                        break;
                    case 8:
                        direction = 8;
                        directions[0] = DOWNRIGHT_DIR;
                        directions[1] = UPRIGHT_DIR;
                        break;
                }
        }

        /**
         * Maps each facing to its opposite: 1 to 3, 2 to 4, 3 to 1, 4 to 2, and 5 to 8 become 8,
         * 7, 6 and 5. For diagonals, the pair set by setDirection is then overwritten with the
         * pair of the code passed in, so setDirectionAlt(5) gives facing 8 with directions UPLEFT
         * and DOWNLEFT.
         */
        public void setDirectionAlt(int dir) {
            switch (dir)
                {
                    // this is actual direction it should face
                    case 1:
                        setDirection(DOWNRIGHT_DIR);
                        break;
                    case 2:
                        setDirection(DOWNLEFT_DIR);
                        break;
                    case 3:
                        setDirection(UPLEFT_DIR);
                        break;
                    case 4:
                        setDirection(UPRIGHT_DIR);
                        break;
                    // diagonal
                    case 5:
                        setDirection(8);
                        directions[0] = UPLEFT_DIR;
                        directions[1] = DOWNLEFT_DIR;
                        break;
                    case 6:
                        setDirection(7);
                        directions[0] = UPLEFT_DIR;
                        directions[1] = UPRIGHT_DIR;
                        break;
                    case 7:
                        setDirection(6);
                        directions[0] = DOWNRIGHT_DIR;
                        directions[1] = DOWNLEFT_DIR;
                        break;
                    case 8:
                        setDirection(5);
                        directions[0] = DOWNRIGHT_DIR;
                        directions[1] = UPRIGHT_DIR;
                        break;
                }
        }

        public void clearOverlay() {
            overlayImage = null;
            hasOverlay = false;
        }

        // overlay 0 loads the image from the archives; any value marks the overlay as shown
        public void setOverlay(int overlay, int delay1) {
            // Other overlay values keep the previous overlayImage and overlayDelay and leave
            // animTimer alone; imageName is looked up in Game.resourceLoader first, then in
            // Game.levelArchive.
            switch (overlay)
            {
                case 0:
	            overlayImage = Game.resourceLoader.getImage(imageName);
	            if (overlayImage == null)
	                {
                            overlayImage = Game.levelArchive.getImage(imageName);
	                }
	            overlayDelay = delay1;
	            // animTimer restarts, so the overlay shows for delay1 milliseconds of animTimer
	            // from now.
	            animTimer = 0;
                break;
            default:
                break;
            }
            hasOverlay = true;
        }

        /**
         * Reads an unsigned big-endian 16-bit value and advances dataPos by two. Bytes 0x01 and
         * 0x2C give 300, and masking with 0xff stops negative bytes from sign-extending, so
         * results lie in 0 to 65535.
         */
        public int readShort() {
            int high, low;

            high = Game.spriteData[dataPos++];
            low = Game.spriteData[dataPos++];

            return ((high & 0xff) << 8) | (low & 0xff);
        }

        /**
         * Icon offset from the frame origin used by draw when the sprite is hidden: 16 pixels
         * right and 20 up.
         */
        private static final int        ICON_OFFSET_Y = 20,
                                        ICON_OFFSET_X = 16;
        /**
         * Frame drawn by draw; drawAnimated picks its own frame and ignores this.
         */
        public int frameIndex = 0;
}
