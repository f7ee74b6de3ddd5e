/*
 * Runs the game from one thread: run() loops forever and, while the canvas is shown, advances the
 * state held in the static currentState byte. In-game states -1 to 99 tick the script, sprites,
 * particle effects and the end-of-battle result sequence; front-end states 100 and up animate
 * menus and repaint. hideNotify and showNotify stop and resume the loop and music. loadResources
 * and loadMenu fill the shared static tables and images and choose the next state, and startGame
 * drops menu assets before play begins. Sound settings are saved with the save buffer to a record
 * store, and static helpers draw and wrap text with the bitmap font.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import font.BitmapFont;
import tilemap.MapData;
import tilemap.MapLoader;

// Part of the Game class: the main update loop, the state switch that drives it, sound
// settings, resource loading and some text drawing helpers. The class's other members
// are declared in its other parts.
public class Game extends GameCanvas implements Runnable {
	/**
	 * Shared bitmap font used by every static text helper below; it must be assigned before
	 * drawText, drawScrollText or drawOutlinedText is called, since they use it directly.
	 */
	static BitmapFont fontRenderer;
	public String caption;
	public String smsText;
	public static GameMenu gameData;
	public static int actionCount2;
	int selectedIndex2 = -1;
	Image[] borderImages;
	Image panelImage;
	Image[] menImages;
	Image button1Image;
	Image button2Image;
	Image bgPlain;
	Image bgImage;
	Image[] menuImages;
	Image[] menuImagesAlt;
	Image[] pageImages;
	int[] unitWeights;
	boolean useAltStart;
	int introTicks;
	int loopCount;
	MapData animation;
	Cursor animPlayer;
	public ParticleSystem particles;
	public boolean autoPlay;
	public int extraTicks;
	boolean tickEnabled;
	/**
	 * Channels of the adjustable overlay colour; run() clamps each one to 0..255 and repacks them
	 * into argbColor.
	 */
	public static int alpha = 133;
	public static int red = 0;
	public static int green = 0;
	public static int blue = 0;
	/**
	 * Packed as alpha, red, green, blue bytes from high to low: with the defaults 133, 0, 0, 0
	 * this is 133 * 16777216 = 2231369728, which wraps in an int to -2063597568 while the top byte
	 * still holds 133.
	 */
	public static int argbColor = Game.alpha * 16777216 + Game.red * 65536 + Game.green * 256 + Game.blue;
	static byte[] spriteData;
	static byte[] armyData;
	static byte[] skillData;
	byte[] saveData;
	/**
	 * Read by run() each frame: -1 to 99 take the in-game branch, anything else the front-end
	 * branch. For example, 14 waits on a timed choice, 15 scrolls the view offsets, and 100 to 103
	 * are menu and intro screens.
	 */
	static byte currentState;
	/**
	 * Frame period in milliseconds: run() waits until this many ms have passed each loop. The same
	 * value is added to choiceTicks in state 14 and, times 10, is the lifetime of expiring
	 * sprites.
	 */
	public static int choiceStep;
	public MidiPlayer soundPlayer;
	static Image[] frameImages2;
	static Image adImage;
	static Image[] toastBackground;
	Image overlayImage;
	Image arrowImage2;
	Image backgroundImage;
	Image introOverlay;
	Image cursorImage;
	int menuCursor;
	int frameCounter;
	/**
	 * Opened on /ma.pak by loadResources and again by loadMenu; it supplies data tables,
	 * animations and map scripts.
	 */
	static ResourceArchive canvasLayer;
	/**
	 * Opened on /co.pak by loadMenu; startGame reads /main.s from it, so loadMenu must run first.
	 */
	static ResourceArchive resourceLoader;
	static String[] nameList = new String[Game.maxCachedImages];
	static int colorHighlight = -65536;
	static int textColor = -1;
	static final byte markerByte = 46;
	int confirmFlag;
	int pageIndex2;
	byte prevState;
	byte lastDir;
	byte pendingState;
	boolean running;
	boolean paused;
	static boolean attackPending;
	int targetBase;
	int[] damageList;
	int effectId;
	/**
	 * Map actors; the loops in run() start at index 1, so slot 0 is never stepped or expired
	 * there.
	 */
	static SlotPool actorPool = new SlotPool(30);
	static SlotPool cache3 = new SlotPool(3);
	static Sprite2[] allyUnits;
	static Sprite2[] enemyUnits;
	public static int offsetX2;
	public static int offsetY2;
	public int chapterIndex;
	public int level;
	static boolean busy2;
	boolean needsRedraw;
	int currentMap;
	boolean blockedByTile;
	int animTick2;
	int introStep;
	int angerLevel;
	boolean busy4;
	public static Random random = new Random();
	public static String[] itemNames;
	public static String[] armyDescs;
	public static String[] spriteNames;
	public static String[] spriteDescs;
	public static String[] skillNames;
	public static String[] skillDescriptions;
	boolean busy;
	boolean hasTarget;
	int gold;
	static int armyCount = 115;
	int[][] grid;
	int[] formationOrder;
	int[] attackPower3;
	SelectionGrid colorMenu;
	SelectionGrid battleMenu;
	SelectionGrid actionPanel;
	SelectionGrid choicePanel;
	SelectionGrid infoPanel;
	SelectionGrid skillMenu;
	SelectionGrid mainMenu;
	SelectionGrid dialogMenu;
	int blinkFrame;
	int choiceTimeout;
	int choiceTicks;
	boolean dialogDone;
	int moveDirection;
	int moveStep;
	int moveTarget;
	int pendingId;
	int moveDirByte;
	int moveCounter;
	int moveLimit;
	int moveActorId;
	int spawnX;
	int spawnY;
	int spawnZ;
	public static final byte slotCount = 4;
	/**
	 * Recreated with 90 slots when a fresh game starts and when the intro in state 100 loads.
	 */
	private static SlotPool lineList;
	public static int gameMode;
	public int[] battleOrder;
	public int targetIndex;
	public SlotPool battleState;
	public boolean resultPending;
	public int frame;
	public boolean isInGame;
	public String[] rewardMessages;
	public String[] levelUpMessages;
	public boolean autoMove;
	public int[] colorPalette;
	public int[][] digitValues;
	public boolean arcVisible;
	public boolean arcLocked;
	public int focusSlot;
	public int focusFrames;
	public boolean focusActive;
	public String hintText;
	public int[] jumpTable;
	public int lastKey;
	public int maxCombo;
	public Image[] frames;
	public boolean animating;
	public Image battleBackground;
	public int animTimer;
	public int selectionOffset;
	public boolean exitRequested;
	public int helpPage;
	/**
	 * Element 0 is the music switch (positive means on); saveRecords writes the whole array as
	 * record 1.
	 */
	public static byte[] musicFlags = new byte[2];
	public int idleState;
	public boolean hasBanner;
	public String bannerText;
	public int comboTimer;
	public boolean isBoss;
	boolean finisherActive;
	public boolean muted;
	public byte tempMode;

	/**
	 * Stops the loop. In state 11 it records the state in prevState and tempMode and loads menu
	 * images. Otherwise, only when lastDir is negative, it keeps the state in pendingState and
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
		} else if (this.lastDir < 0) {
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
		try {
			final RecordStore store = RecordStore.openRecordStore("ZHQY2", true);
			store.setRecord(1, Game.musicFlags, 0, Game.musicFlags.length);
			store.setRecord(2, this.saveData, 0, this.saveData.length);
			store.closeRecordStore();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

	/**
	 * Reads three tables from /ma.pak. Each begins with a big-endian 16-bit count, so header bytes
	 * 0x00 and 0x73 give 115, and the matching text entry is split into that many name and
	 * description pairs. Ends by switching to state 49.
	 */
	public void loadResources() {
		Game.canvasLayer = new ResourceArchive("/ma.pak");
		this.backgroundImage = this.loadImage("/logo1.png");
		Game.armyData = Game.canvasLayer.readEntry("/1.arm");
		// The low byte is masked with 0xFF so values above 127 are not sign-extended. The high
		// byte is shifted unmasked, so the count is correct only while it fits in 15 bits.
		Game.armyCount = (Game.armyData[0] << 8 | (Game.armyData[1] & 0xFF));
		Game.itemNames = new String[Game.armyCount];
		Game.armyDescs = new String[Game.armyCount];
		this.splitLocalized("/1.ars", Game.armyCount, Game.itemNames, Game.armyDescs);
		// After the name tables are sized from the header, armyCount is set back to 115 for the
		// rest of the program.
		Game.armyCount = 115;
		Game.spriteData = Game.canvasLayer.readEntry("/g.spr");
		final int spriteCount = Game.spriteData[0] << 8 | (Game.spriteData[1] & 0xFF);
		Game.spriteNames = new String[spriteCount];
		Game.spriteDescs = new String[spriteCount];
		this.splitLocalized("/g.sps", spriteCount, Game.spriteNames, Game.spriteDescs);
		Game.skillData = Game.canvasLayer.readEntry("/skill.ski");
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
		Game.canvasLayer = new ResourceArchive("/ma.pak");
		Game.adImage = Game.canvasLayer.getImage("/ad.i");
		this.arrowImage2 = Game.resourceLoader.getImage("/al.i");
		// Both arrays are cut from the same /nn.i sheet into 8 x 8 cells.
		Game.frameImages2 = GameCanvas.splitImageMasked(Game.resourceLoader.getImage("/nn.i"), 8, 8, -1);
		Game.toastBackground = GameCanvas.splitImageMasked(Game.resourceLoader.getImage("/nn.i"), 8, 8, -1);
		// A failing image load ends this block silently, leaving that entry and every later one
		// null.
		try {
			this.menuImages = new Image[5];
			this.menuImagesAlt = new Image[5];
			this.unitWeights = new int[5];
			this.pageImages = new Image[2];
			for (int i = 0; i < 5; ++i) {
				this.menuImages[i] = Image.createImage(new StringBuffer().append("/caidan").append(i + 1).append(".png").toString());
				// Repeats the index in the name, so i = 0 loads /caidan11.png beside /caidan1.png.
				this.menuImagesAlt[i] = Image.createImage(new StringBuffer().append("/caidan").append(i + 1).append("")
						.append(i + 1).append(".png").toString());
				if (i < 2) {
					// For i = 0..4 the weights come out as 3, 4, 0, 1, 2.
					this.unitWeights[i] = i + 3;
				} else {
					this.unitWeights[i] = i - 2;
				}
			}
			this.pageImages[0] = Image.createImage("/1.png");
			this.pageImages[1] = Image.createImage("/2.png");
			this.bgPlain = Image.createImage("/bg.png");
			this.bgImage = Image.createImage("/bg4.png");
			this.borderImages = GameCanvas.splitImageMasked(this.loadImage("/main.png"), 150, 85, -1);
		} catch (Exception ex) {
		}
		this.mainMenu = new SelectionGrid(null, Game.menuLabels, 0, 0, 6, 1, 76);
		this.mainMenu.frameCount = 10;
		// When there is no save data, the menu's lastIndex is limited to 2.
		this.busy4 = this.hasSaveData();
		if (!this.busy4) {
			this.mainMenu.lastIndex = 2;
		}
		this.animTick2 = 0;
		this.menuCursor = 0;
		if (menuIndex == 0) {
			Game.currentState = 101;
		} else {
			Game.currentState = 103;
		}
	}

	/**
	 * busy2 stays set while assets are swapped. State -1 keeps run() in the in-game branch but
	 * matches no case of its switch. A restore calls initGame(true) directly. A fresh start builds
	 * a line pool, a full-screen off-screen image and runs /main.s before setGameMode(3, 0) and
	 * initGame(false).
	 */
	public void startGame(final boolean useAltStart, final boolean restore) {
		Game.busy2 = true;
		Game.currentState = -1;
		this.menuImages = null;
		this.menuImagesAlt = null;
		this.bgImage = null;
		this.bgPlain = null;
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
			this.animTick2 = 0;
			this.battleBackground = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
			this.loadScript(Game.resourceLoader, "/main.s");
			this.setGameMode(3, 0);
			this.initGame(false);
		}
		Game.busy2 = false;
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
					++this.animTick2;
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
					// set, it runs the script of the actor for currentMap when that actor has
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
							if (this.getActorByType(this.currentMap) != null && this.actionPanel == null) {
								if (this.getActorByType(this.currentMap).height > 0) {
									if (this.getActorByType(this.currentMap).animating) {
										;
									}
									if (this.getActorByType(this.currentMap).scriptName != null) {
										this.loadScript(Game.canvasLayer, this.getActorByType(this.currentMap).scriptName);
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
									this.stepLeader(this.moveDirection);
								} else {
									final Sprite2 mover = this.getActorByType(this.pendingId);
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
								this.autoMove = this.muted;
								this.busy = false;
								this.setGameMode(3, 7);
								this.pendingId = -1;
							}
						} else if (this.animTimer == 0) {
							this.chooseOutcome();
						}
						if (this.hasTarget) {
							// Same inclusive count as the walk above; when it runs out, the
							// sequence ends with setGameMode(3, 8) and moveActorId is cleared.
							if (this.moveCounter++ <= this.moveLimit) {
								this.stepInDirection(this.getActorByType(this.moveActorId), (byte) this.moveDirByte);
							} else {
								this.hasTarget = false;
								this.setGameMode(3, 8);
								this.moveActorId = -1;
							}
						}
						// Sprites of width 5 or 6 expire once animTimer exceeds choiceStep * 10.
						// Width 5 leaves a slot at its position, and width 6 runs the pending
						// bannerText script once. The loop breaks after one expiry, so at most one
						// sprite is removed per frame.
						for (int actorIdx = 1; actorIdx < Game.actorPool.getCount(); ++actorIdx) {
							final Sprite2 sprite = (Sprite2) Game.actorPool.get(actorIdx);
							if ((sprite.width == 5 || sprite.width == 6) && sprite.animTimer > Game.choiceStep * 10) {
								if (sprite.width == 5) {
									this.addSlot(sprite.posX, sprite.posY);
								}
								this.removeSprite(sprite.variant);
								if (sprite.width == 6 && this.bannerText != null) {
									this.loadScript(Game.canvasLayer, this.bannerText);
									this.bannerText = null;
									System.gc();
								}
								this.hasBanner = false;
								break;
							}
							// Sprites with positive moveDir move on even frames only. frameTime
							// counts these moves and resets to 0 once it exceeds moveDir;
							// animTimer counts them too.
							if (sprite.moveDir > 0 && this.frameCounter % 2 == 0) {
								final byte dir = sprite.direction;
								sprite.setDirectionAlt(dir);
								for (int stepIdx2 = 0; stepIdx2 < sprite.directions.length; ++stepIdx2) {
									sprite.setDirectionAlt(sprite.directions[stepIdx2]);
									if (this.canMove(sprite)) {
										sprite.animating = true;
										this.stepInDirection(sprite, sprite.direction);
										// In gameMode 5 with prevState 12, any such step clears
										// currentMap and sets prevState back to 11.
										if (Game.gameMode == 5 && this.prevState == 12) {
											this.currentMap = -1;
											this.prevState = 11;
										}
										sprite.animating = false;
									}
								}
								sprite.setDirection(dir);
								++sprite.frameTime;
								++sprite.animTimer;
								if (sprite.frameTime > sprite.moveDir) {
									sprite.frameTime = 0;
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
						// seq stays 1, so every cache3 entry from index 1 is placed from grid row
						// 4; grid must have at least 5 rows with 3 columns.
						for (int seq = 1, posIdx = 1; posIdx < Game.cache3.getCount(); ++posIdx) {
							final Sprite2 sprite = (Sprite2) Game.cache3.get(posIdx);
							sprite.phase = this.grid[seq * 4][0];
							sprite.timer = this.grid[seq * 4][1];
							sprite.direction = (byte) this.grid[seq * 4][2];
							sprite.posX = sprite.phase;
							sprite.posY = sprite.timer;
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
								this.showMessage(this.hintText);
							}
						}
						// Once focusFrames reaches 0, the focused actor's direction is set to 5 on
						// every frame while focusActive stays true.
						if (this.focusActive) {
							if (this.focusFrames > 0) {
								--this.focusFrames;
							} else {
								this.getActorByType(this.focusSlot).direction = 5;
							}
						}
						// Every fourth frame lastKey advances, held at the last jumpTable index;
						// the sequence ends and frames are dropped once maxCombo is not positive.
						if (this.animating && this.frameCounter % 4 == 0) {
							++this.lastKey;
							if (this.lastKey >= this.jumpTable.length) {
								this.lastKey = this.jumpTable.length - 1;
								for (int counter = 0; counter < this.maxCombo; ++counter) {
									;
								}
							}
							if (this.maxCombo <= 0) {
								this.animating = false;
								this.frames = null;
								this.showMessage(this.hintText);
							}
						}
						break;
					case 14:
						// choiceTicks grows by the frame period, so a choiceTimeout of 3000 with a
						// choiceStep of 100 expires after 30 frames, and a timeout of 0 never
						// expires here. On expiry it returns to state 11, or to 16 (refocusing
						// battleMenu) or 20 when prevState is one of those.
						this.choiceTicks += Game.choiceStep;
						if (this.choiceTimeout > 0 && this.choiceTicks >= this.choiceTimeout) {
							this.dialogDone = false;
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
						// Moves spawnX and spawnY toward zero by spawnZ each frame and shifts the
						// view offsets by the same amount; spawnX 24 with spawnZ 8 takes 3 frames.
						// The scroll ends only when both reach exactly 0, then clears busy2 and
						// returns to state 11.
						if (this.spawnX > 0) {
							this.spawnX -= this.spawnZ;
							Game.offsetX2 -= this.spawnZ;
						}
						if (this.spawnX < 0) {
							this.spawnX += this.spawnZ;
							Game.offsetX2 += this.spawnZ;
						}
						if (this.spawnY > 0) {
							this.spawnY -= this.spawnZ;
							Game.offsetY2 -= this.spawnZ;
						}
						if (this.spawnY < 0) {
							this.spawnY += this.spawnZ;
							Game.offsetY2 += this.spawnZ;
						}
						if (this.spawnX == 0 && this.spawnY == 0) {
							Game.busy2 = false;
							this.setGameMode(3, 9);
							Game.currentState = 11;
							break;
						}
						break;
					case 19:
						if (Game.attackPending) {
							break;
						}
						break;
					// Finisher setup, done in one frame with busy2 held. It drops battle panels
					// and the old animation, loads /juesha.anu, starts phase 58 and computes
					// damage for every enemy before the next frame.
					case 40:
						Game.currentState = 19;
						++Game.actionCount2;
						Game.busy2 = true;
						this.finisherActive = true;
						this.isBoss = false;
						this.needsRedraw = true;
						this.effectId = 32;
						this.skillMenu = null;
						this.actionPanel = null;
						this.animation = null;
						this.animPlayer = null;
						this.angerLevel = 0;
						System.gc();
						Game.currentState = 19;
						try {
							this.animation = MapLoader.load("/juesha.anu", false, ImageLoader.getInstance());
						} catch (Exception ex2) {
						}
						this.animPlayer = new Cursor(this.animation);
						this.startPhase(58);
						// Power is the sum of attackPower3 for the kinds of the first three
						// allies, so allyUnits must hold at least three units.
						final int power = this.attackPower3[Game.allyUnits[0].kind]
								+ this.attackPower3[Game.allyUnits[1].kind] + this.attackPower3[Game.allyUnits[2].kind];
						this.damageList = new int[Game.enemyUnits.length];
						for (int k = 0; k < Game.enemyUnits.length; ++k) {
							this.targetBase = Game.enemyUnits[k].hitHeight;
							// Damage is strength minus the target's hitHeight plus a random term.
							// nextInt() % n spans -(n-1) to n-1, so with a strength of 50 (n = 6)
							// the spread is -5..5.
							this.damageList[k] = this.computeStrength(this.effectId, power) - this.targetBase
									+ Game.random.nextInt() % (this.computeStrength(this.effectId, power) / 10 + 1);
						}
						this.tickTimedEffect(this.battleOrder[0]);
						this.comboTimer = Game.readGridC(this.effectId, 9);
						this.targetIndex = 0;
						this.selectedIndex2 = -1;
						Game.busy2 = false;
						break;
					case 45:
						// Twenty-frame check: on frame 1 caption and smsText are compared into
						// confirmFlag, and on frame 20 the state becomes 52 when confirmFlag is 3,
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
					for (int slot = 0; slot < this.battleState.getCount(); ++slot) {
						if (((ParticleSystem) this.battleState.get(slot)).finished) {
							this.battleState.remove(slot);
						} else {
							((ParticleSystem) this.battleState.get(slot)).advanceFrame();
						}
					}
					// update() runs while needsRedraw is set, except in state 9; redraw() runs
					// whenever it is clear.
					if (this.needsRedraw && Game.currentState != 9) {
						this.update();
					}
					if (!this.needsRedraw) {
						this.redraw();
					}
					// Result countdown, one per frame, calling releaseResources each time. After a
					// win, frame 40 shows rewards and frame 20 shows level-ups, or rewards at 20
					// when there are no level-up messages. At 0, a win or idleState 1 moves to
					// state 57, while a loss shows a message and clears resultPending.
					if (this.resultPending) {
						this.releaseResources();
						if (this.isInGame) {
							if (this.levelUpMessages != null) {
								if (this.frame == 40) {
									this.dialogMenu = this.buildGrid(this.rewardMessages);
								} else if (this.frame == 20) {
									this.dialogMenu = this.buildGrid(this.levelUpMessages);
								}
							} else if (this.frame == 20) {
								this.dialogMenu = this.buildGrid(this.rewardMessages);
							}
						} else if (this.frame == 20) {
							(new String[1])[0] = "\u6218\u6597\u5931\u8d25";
						}
						if (this.frame == 0) {
							if (!this.isInGame && this.idleState != 1) {
								this.setMessage("\u6e38\u620f\u7ed3\u675f", 1);
								this.resultPending = false;
							} else {
								this.changeState(57);
							}
						}
						if (this.frame > 0) {
							--this.frame;
						}
					}
				} else {
					switch (Game.currentState) {
					// After 20 frames it loads the intro images and /op1.anu and enters state 10.
					// If music is on, it also starts /7.mid when no player exists, otherwise the
					// loaded track.
					case 100:
						++this.animTick2;
						if (this.animTick2 >= 20) {
							Game.lineList = new SlotPool(90);
							this.animTick2 = 0;
							this.backgroundImage = this.loadImage("/bgpt1.png");
							this.introOverlay = this.loadImage("/bgpt3.png");
							try {
								this.animation = MapLoader.load("/op1.anu", false, ImageLoader.getInstance());
							} catch (Exception ex3) {
							}
							this.animPlayer = new Cursor(this.animation);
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
						// animTick2 advances only after something sets it above 0; loadMenu leaves
						// it at 0.
						if (this.animTick2 > 0) {
							++this.animTick2;
						}
						++this.frameCounter;
						this.repaint();
						break;
					case 102:
						++this.frameCounter;
						this.repaint();
						break;
					case 103:
						++this.animTick2;
						this.repaint();
						break;
					}
				}
				// colorMenu must exist here. helpPage is added to the selected channel each frame,
				// so red 250 with helpPage 10 becomes 255.
				if (this.exitRequested) {
					// Step the selected ARGB channel and keep it within 0..255
					switch (this.colorMenu.cursor) {
					case 0:
						Game.alpha += this.helpPage;
						if (Game.alpha > 255) {
							Game.alpha = 255;
						}
						if (Game.alpha < 0) {
							Game.alpha = 0;
						}
						break;
					case 1:
						Game.red += this.helpPage;
						if (Game.red > 255) {
							Game.red = 255;
						}
						if (Game.red < 0) {
							Game.red = 0;
						}
						break;
					case 2:
						Game.green += this.helpPage;
						if (Game.green > 255) {
							Game.green = 255;
						}
						if (Game.green < 0) {
							Game.green = 0;
						}
						break;
					case 3:
						Game.blue += this.helpPage;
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
				while (System.currentTimeMillis() - currentTimeMillis < Game.choiceStep) {
					// Spins with yield rather than sleeping, so a frame that took longer than
					// choiceStep goes straight into the next one.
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
		Game.fontRenderer.drawString(s, x, y, color, graphics);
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
	public static void drawOutlinedText(final Graphics graphics, final String s, final int x, final int y, final int color,
			final int color2) {
		int pos = 0;
		while (pos < s.length()) {
			final char ch = s.charAt(pos++);
			graphics.setColor(color);
			new StringBuffer().append(ch);
			for (int k = 0; k < s.length(); ++k) {
				Game.fontRenderer.drawString(s.substring(k, k + 1), x - 1 + k * 12, y, color, graphics);
				Game.fontRenderer.drawString(s.substring(k, k + 1), x + 1 + k * 12, y, color, graphics);
				Game.fontRenderer.drawString(s.substring(k, k + 1), x + k * 12, y - 1, color, graphics);
				Game.fontRenderer.drawString(s.substring(k, k + 1), x + k * 12, y + 1, color, graphics);
				Game.fontRenderer.drawString(s.substring(k, k + 1), x + k * 12, y, color2, graphics);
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
}
