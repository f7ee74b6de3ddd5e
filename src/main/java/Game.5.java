/*
 * Turns every key press of a state-driven game canvas into changes to the shared game state: map
 * movement, menus, equipment and item screens, formation, shops, battle commands, cheat and code
 * screens, the main menu and exit. keyPressed first folds the key code to its absolute value,
 * drops the press while the global busy2 lock is set, and handles the speed key in every state. It
 * then switches on the static currentState. Each branch edits shared fields and usually leaves by
 * setting currentState, often returning to whatever prevState names. Many screens use a two-level
 * pattern: hasTarget2 marks a second selection step and confirmOpen marks a quantity or
 * confirmation step. Leaving a screen nulls its images and panels and calls System.gc.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import tilemap.MapData;
import tilemap.MapLoader;

/**
 * Keeps almost all game state in fields, and many of them are static: currentState, heroList, the
 * unit arrays and the per-kind stat tables. Other code can therefore read and change the same
 * state that keyPressed edits.
 */
public class Game extends GameCanvas implements Runnable {
	public String caption;
	public String productCode = "Z600";
	SelectionGrid dialogPanel;
	SelectionGrid shopPanel;
	int lineOffset = 0;
	/**
	 * Incremented when a battle item is committed and decremented when a battle target or skill
	 * choice is backed out of, so it counts committed battle actions.
	 */
	public static int actionCount2;
	/**
	 * Passed negated to startGameFlag when the map's '0' key is pressed while saveData[2] is set.
	 */
	public static boolean ignoreBounds;
	/**
	 * Set to 1 while a skill's target is being picked in state 32, and reset to -1 whenever a
	 * battle action is committed.
	 */
	int selectedIndex2 = -1;
	Image background;
	Image frameImage;
	Image[] frameImages;
	Image[] npcHeads = new Image[6];
	Image[] portraitImages;
	Image overlayImage;
	Image armSelectImage;
	Image selectedImage;
	Image bgImage;
	/**
	 * Index into heroList. Every screen that changes it wraps it over heroList.getCount(), so it
	 * stays within 0..count-1.
	 */
	int heroIndex;
	int pageIndex;
	int itemCount2;
	int levelIndex;
	int rowIndex;
	int targetHero;
	boolean critical;
	MapData animation;
	Cursor animPlayer;
	/**
	 * Cycled 1, 2, 3, 1 by key 42. A value of 0 or -1 also comes back to 1 on the next press.
	 */
	public int gameSpeed = 1;
	static final String[] heroNames = { "周大星", "诸葛亮", "赵云", "项羽", "岳飞", "戚继光" };
	static final String[] chapterNames = { "长坂救主", "楚汉之争", "精忠报国", "英勇护国" };
	/**
	 * Byte counters and unlock flags written as record 2 of the record store. The code menu reads
	 * indices 0 to 6, and index 6 above 4 unlocks everything.
	 */
	byte[] saveData;
	final String[] menuItems;
	/**
	 * Selects which branch of keyPressed handles a key. While a tile script runs from the map it
	 * is parked at -1.
	 */
	static byte currentState;
	Image moreImage;
	public MidiPlayer soundPlayer;
	final String[] labels;
	static Image[] talkIcons;
	Image cardArrow;
	Image backgroundImage;
	Image introOverlay;
	int menuCursor;
	static ResourceArchive menuHost;
	static ResourceArchive loader;
	static final byte COL_COUNT = 46;
	int menuIndex2;
	int confirmFlag;
	boolean resultPending;
	int pageIndex2;
	int shopMode;
	/**
	 * The state to return to when a sub-screen closes. Callers set it before switching to a
	 * prompt, a dialog or a confirmation.
	 */
	byte prevState;
	int battleTurn;
	int attackPower;
	int[] damageList;
	int attackKind;
	int effectId;
	static Sprite2 player;
	/**
	 * The party in formation order, holding Sprite2 entries whose kind indexes the per-kind tables
	 * below.
	 */
	static SlotPool heroList = new SlotPool(6);
	static Sprite2[] allyUnits;
	static Sprite2[] enemyUnits;
	String[] cellText;
	public int level;
	int mapWidth2;
	int mapHeight2;
	int cellWidth;
	int cellHeight;
	static boolean flagA;
	static boolean flagB;
	static boolean flagC;
	static boolean flagD;
	/**
	 * Global input lock. keyPressed ignores every key while it is true, and the battle branches
	 * set it around target selection and commits.
	 */
	static boolean busy2;
	boolean needsRedraw;
	int cursorPos;
	int animTick2;
	int introStep;
	boolean moveLeft;
	String pendingText;
	String currentMap2;
	int angerLevel;
	boolean busy4;
	/**
	 * True while a second-level choice is open, for example a hero or item target, the sell list
	 * in a shop, or a paid gamble in progress.
	 */
	boolean hasTarget2;
	/**
	 * True while the quantity or confirmation step is open. On several screens up and down do
	 * nothing while it is set.
	 */
	boolean confirmOpen;
	int gambleRoll;
	String resultText;
	int resultIndex;
	int selectedIndex;
	/**
	 * A scratch index list reused by many screens. Depending on the screen it holds item slot
	 * indices, hero kinds or equipment candidates, and it is set to null when a screen leaves its
	 * second level.
	 */
	int[] equipList;
	/**
	 * Shared random source. Here it gives the gamble roll.
	 */
	public static Random random2 = new Random();
	public static String[] itemNames;
	boolean busy;
	int gold;
	int badges;
	int price;
	int unitPrice;
	/**
	 * Equipped item per hero kind (6) and equipment slot (4). A negative value means the slot is
	 * empty.
	 */
	static byte[][] equipTable = new byte[6][4];
	/**
	 * Inventory of 20 slots, each holding an item id in [0] and a count in [1]. Filled slots come
	 * first: the scans here stop at the first id below 0, or at -1.
	 */
	static byte[][] itemSlots = new byte[20][2];
	int[] formationOrder;
	int[] counterValues;
	/**
	 * hpLimits, hpValues, mpCurrent and mpValues are indexed by hero kind (0..5). The item screen
	 * compares hpLimits with hpValues for a full-health check and mpCurrent with mpValues for a
	 * full-mana check.
	 */
	static int[] hpLimits = new int[6];
	static int[] hpValues = new int[6];
	static int[] mpCurrent = new int[6];
	static int[] mpValues = new int[6];
	int[] attackPower3;
	SelectionGrid detailPanel;
	SelectionGrid bitmapCacheA;
	SelectionGrid battleMenu;
	SelectionGrid actionPanel;
	SelectionGrid itemPanel;
	SelectionGrid enterStateOne;
	SelectionGrid dialogMenu;
	SelectionGrid bitmapCacheC;
	SelectionGrid bitmapCacheD;
	static String[] chatLines;
	int choiceTimeout;
	int choiceTicks;
	int lineIndex;
	Image headImage;
	public static final byte Groups = 4;
	private static SlotPool lineList;
	public static int frameRate = 60;
	public static int gameMode;
	public int[] battleOrder;
	public int[] aliveAllies;
	public int cursorX;
	public int[] enemyTypes;
	public int targetIndex;
	public int actorIndex;
	int cursorIndex;
	int maxCursor;
	public boolean isBoss;
	public boolean isInGame;
	public byte[][] skillMap;
	public byte[] skillCounts;
	public boolean animating;
	public int depth;
	public Image battleBackground;
	public int animTimer;
	public int bgOffsetX;
	public boolean exitRequested;
	public int helpPage;
	/**
	 * Two bytes saved as record 1. Byte 0 holds the sound choice made in state 49.
	 */
	public static byte[] musicFlags = new byte[2];
	public int idleState;
	public Image[] dialogImages;
	public boolean actionReady;
	public int comboTimer;
	public boolean invincible;
	/**
	 * Indexed by hero kind. It is set to true for every ally when a battle is started from the
	 * code menu.
	 */
	public boolean[] canAct;
	boolean dirty;

	public void keyPressed(int keyCode) {
		// Folds negative device key codes onto the same positive values, so each case below
		// matches both signs.
		int abs = Math.abs(keyCode);
		if (busy2) {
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
				this.animPlayer = null;
				this.animation = null;
				this.backgroundImage = null;
				this.introStep = 0;
				this.battleBackground = null;
				this.introOverlay = null;
				this.animTick2 = 0;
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
			// Direction keys only raise flagA to flagD (up, down, left, right). The movement
			// itself happens wherever those flags are read.
			switch (abs) {
			case 1:
			case 50:
				flagA = true;
				break;
			case 2:
			case 56:
				flagB = true;
				break;
			case 3:
			case 52:
				flagC = true;
				break;
			case 4:
			case 54:
				flagD = true;
				break;
			case 5:
			case 53:
				// The bounds check keeps cursorPos inside the mapWidth2 × mapHeight2 grid.
				// indexOfTileId returns -1 when the tile has no script entry in cellText.
				if ((gameMode == 5) && (this.cursorPos >= 0)
						&& (this.cursorPos < this.mapWidth2 * this.mapHeight2)) {
					int tileIndex = indexOfTileId(this.cursorPos);
					if (tileIndex > -1) {
						// run the script attached to the tile under the cursor
						this.prevState = currentState;
						// currentState is -1 while loadScript runs and is put back from prevState
						// afterwards. A state the script sets during the call therefore does not
						// survive, unless the script changes prevState as well.
						currentState = -1;
						loadScript(Game.menuHost, "/" + this.cellText[tileIndex]);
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
				enterMode(level / 2);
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
					startGameFlag(!Game.ignoreBounds);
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
				this.lineIndex += 1;
				if (this.lineIndex >= chatLines.length) {
					this.prevState = 12;
					setGameMode(3, 15);
					currentState = 11;
				}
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
			if (this.enterStateOne.frameCount <= 5) {
				break;
			}
			if (this.bitmapCacheD != null) {
				this.bitmapCacheD.focus();
			}
			if (this.prevState == 16) {
				if (this.battleMenu != null) {
					this.battleMenu.focus();
				}
			} else if (this.prevState == 20) {
				currentState = this.prevState;
			}
			this.enterStateOne = null;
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
					this.armSelectImage = loader.getImage("/armSelect.i");
					this.selectedImage = loader.getImage("/selected.i");
					currentState = 20;
					this.confirmOpen = false;
					this.hasTarget2 = false;
				} else if (rowIndex == 4) {
					this.heroIndex = 0;
					this.levelIndex = 0;
					currentState = 37;
				} else if (rowIndex == 6) {
					buildRecordMenu();
				} else if (rowIndex == 2) {
					currentState = 25;
					this.cursorIndex = 0;
					this.selectedIndex = 0;
					this.hasTarget2 = false;
				}
			}
			// Leaving the status menu releases its panel and every image it loaded, including all
			// six NPC heads, before going back to the map.
			if (abs == 7) {
				this.actionPanel = null;
				this.background = null;
				this.portraitImages = null;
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
			// Battle command state. Keys are ignored during a boss sequence, and busy2 stays set
			// while the selection is processed.
			if (isBoss) {
				break;
			}
			boolean handled = false;
			busy2 = true;
			moveSelection(Game.enemyUnits, abs);
			// Once an enemy is targeted, fire commits the attack: the marker is hidden, the panel
			// is dropped and phase 52 starts. busy2 is left set because handled skips the unlock
			// at the end.
			if ((this.targetIndex != -1) && (this.actionPanel != null)) {
				switch (abs) {
				case 5:
				case 53:
					busy2 = true;
					handled = true;
					Game.enemyUnits[this.targetIndex].showIcon = false;
					this.actionPanel = null;
					this.needsRedraw = true;
					startPhase(52);
					break;
				case 7:
					// Key 7 backs out of the target. The selection is cleared, the action panel
					// gets focus back, and the action count is decremented.
					clearSelection(this.invincible);
					this.actionPanel.focus();
					this.actionPanel.active = true;
					this.needsRedraw = true;
					actionCount2 -= 1;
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
			busy2 = false;
			break;
		}
		case 20:
			// Without a target, up and down wrap cursorIndex over 0..maxCursor. With a target open
			// and no quantity step, they wrap selectedIndex over equipList instead.
			if ((abs == 1) || (abs == 50)) {
				if (!this.hasTarget2) {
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
				if (!this.hasTarget2) {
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
					if (!this.hasTarget2) {
						if (this.heroIndex == 0) {
							this.heroIndex = (heroList.getCount() - 1);
						} else {
							this.heroIndex--;
						}
					}
				} else if (this.rowIndex == 3) {
					if (!this.hasTarget2) {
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
							this.itemCount2 -= 1;
							if (this.itemCount2 < 1) {
								this.itemCount2 = itemSlots[(this.cursorIndex + this.pageIndex * 4)][1];
							}
						}
					}
				}
			}
			if ((abs == 4) || (abs == 54)) {
				if (this.rowIndex == 1) {
					if (!this.hasTarget2) {
						if (this.heroIndex == heroList.getCount() - 1) {
							this.heroIndex = 0;
						} else {
							this.heroIndex++;
						}
					}
				} else if (this.rowIndex == 3) {
					if (!this.hasTarget2) {
						if (this.pageIndex == 4) {
							this.pageIndex = 0;
						} else {
							this.pageIndex++;
						}
					} else {
						if (this.confirmOpen) {
							this.itemCount2 += 1;
							if (this.itemCount2 > itemSlots[(this.cursorIndex + this.pageIndex * 4)][1]) {
								this.itemCount2 = 1;
							}
						}
					}
				}
			}
			if ((abs == 5) || (abs == 53) || (abs == 6)) {
				if (this.hasTarget2) {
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
						this.hasTarget2 = false;
						this.equipList = null;
						this.selectedIndex = 0;
					} else if (this.selectedIndex == 0) {
						if (this.confirmOpen) {
							this.confirmOpen = false;
							removeItem(
									itemSlots[(this.cursorIndex + this.pageIndex * 4)][0],
									this.itemCount2);
							this.itemCount2 = 0;
							this.hasTarget2 = false;
							this.equipList = null;
							this.selectedIndex = 0;
						} else {
							this.confirmOpen = true;
							this.itemCount2 = 1;
						}
					} else {
						// Item ids 98..114 are checked before use. If field 5 is positive the item
						// is refused when the hero's HP is full, otherwise when MP is full, and
						// the target step closes without using the item.
						if ((readGridB(
								itemSlots[(this.cursorIndex + this.pageIndex * 4)][0],
								0) >= 98)
								&& (readGridB(
										itemSlots[(this.cursorIndex + this.pageIndex * 4)][0],
										0) <= 114)) {
							if (readGridB(
									itemSlots[(this.cursorIndex + this.pageIndex * 4)][0],
									5) > 0) {
								if (hpLimits[this.equipList[this.selectedIndex]] == hpValues[this.equipList[this.selectedIndex]]) {
									setMessage(
											heroNames[this.equipList[this.selectedIndex]]
													+ "的生命已满，无法使用", 6);
									this.hasTarget2 = false;
									this.equipList = null;
									this.selectedIndex = 0;
									return;
								}
							} else if (mpCurrent[this.equipList[this.selectedIndex]] == mpValues[this.equipList[this.selectedIndex]]) {
								setMessage(
										heroNames[this.equipList[this.selectedIndex]]
												+ "的魔法已满，无法使用", 6);
								this.hasTarget2 = false;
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
						this.hasTarget2 = false;
						this.equipList = null;
						this.selectedIndex = 0;
					}
				} else if (this.rowIndex == 1) {
					// Opens the equipment choice for the current slot. The list is one longer than
					// the number of matching items, so that selectedIndex, which wraps over
					// equipList.length, covers the unequip entry plus one entry per match.
					this.confirmOpen = false;
					this.hasTarget2 = true;
					byte kind = ((Sprite2) heroList.get(this.heroIndex)).kind;
					int count = 1;
					for (int m = 0; m < itemSlots.length && itemSlots[m][0] >= 0; m++) {
						// An item matches if its field 2 equals kind + 1, or is 8 for kinds 0, 4
						// and 5, or is 7 for kinds 2 and 3, or is 9 for any kind. It must also
						// have field 4 no higher than counterValues[kind] and field 1 equal to
						// cursorIndex + 1. && binds tighter than ||, so each kind test pairs only
						// with its own category.
						if (((kind == readGridB(itemSlots[m][0], 2) - 1)
								|| ((kind == 0) || (kind == 4) || (kind == 5))
								&& (readGridB(itemSlots[m][0], 2) == 8)
								|| ((kind == 2) || (kind == 3))
								&& (readGridB(itemSlots[m][0], 2) == 7)
								|| (readGridB(itemSlots[m][0], 2) == 9))
								&& (counterValues[kind] >= readGridB(itemSlots[m][0], 4))
								&& (this.cursorIndex + 1 == readGridB(itemSlots[m][0], 1))) {
							count++;
						}
					}
					this.equipList = new int[count];
					int n = 0;
					// The second pass repeats the same test in the same order and writes the
					// matching inventory slot indices from position 0 onward.
					for (int m = 0; m < itemSlots.length && itemSlots[m][0] >= 0; m++) {
						if (((kind == readGridB(itemSlots[m][0], 2) - 1)
								|| ((kind == 0) || (kind == 4) || (kind == 5))
								&& (readGridB(itemSlots[m][0], 2) == 8)
								|| ((kind == 2) || (kind == 3))
								&& (readGridB(itemSlots[m][0], 2) == 7)
								|| (readGridB(itemSlots[m][0], 2) == 9))
								&& (counterValues[kind] >= readGridB(itemSlots[m][0], 4))
								&& (this.cursorIndex + 1 == readGridB(itemSlots[m][0], 1))) {
							this.equipList[(n++)] = m;
						}
					}
					this.selectedIndex = 0;
				} else if (this.rowIndex == 3) {
					this.confirmOpen = false;
					// Opening the item row needs a filled slot. The list keeps 0 at position 0 for
					// discard and the heroes' kinds at positions 1..n in formation order.
					if (itemSlots[(this.cursorIndex + this.pageIndex * 4)][0] >= 0) {
						this.hasTarget2 = true;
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
				if (!this.hasTarget2) {
					this.background = loadImage("/bg2.png");
					System.gc();
					currentState = 18;
					this.cursorIndex = 0;
					if (this.rowIndex != 1) {
						this.heroIndex = 0;
					}
					this.pageIndex = 0;
					this.hasTarget2 = false;
					this.equipList = null;
					this.selectedIndex = 0;
				} else if (this.confirmOpen) {
					this.confirmOpen = false;
					this.itemCount2 = 0;
				} else {
					this.hasTarget2 = false;
					this.equipList = null;
					this.selectedIndex = 0;
				}
			}
			break;
		case 22:
			// Panel state that takes keys after three frames. Key 7 hands focus back to
			// bitmapCacheC and moves to the battle item list (23).
			if (this.bitmapCacheA.frameCount <= 3) {
				break;
			}
			this.bitmapCacheA.handleKey(abs);
			if (abs == 7) {
				this.bitmapCacheC.focus();
				if (this.bitmapCacheA != null) {
					this.bitmapCacheA = null;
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
				if (this.hasTarget2) {
					this.hasTarget2 = false;
					this.attackPower = 0;
					this.targetIndex = -1;
					this.invincible = false;
					for (int i = 0; i < allyUnits.length; i++) {
						allyUnits[i].showIcon = false;
					}
				} else {
					currentState = this.prevState;
					this.equipList = null;
					this.cursorIndex = 0;
					this.bitmapCacheD = null;
					this.actionPanel.focus();
					this.actionPanel.cursor = 0;
					this.actionPanel.active = true;
					this.actionPanel.dirty = true;
				}
			} else if ((abs == 1) || (abs == 50)) {
				if (!this.hasTarget2) {
					// Up and down wrap cursorIndex over equipList, which holds the inventory slot
					// indices of usable items, and only before a target is chosen.
					cursorIndex--;
					if (cursorIndex < 0) {
						cursorIndex = equipList.length - 1;
					}
				}
			} else if ((abs == 2) || (abs == 56)) {
				if (!this.hasTarget2) {
					cursorIndex++;
					if (cursorIndex > equipList.length - 1) {
						cursorIndex = 0;
					}
				}
			} else if ((abs == 3) || (abs == 52)) {
				// Left and right move the marker among allies only while a target is being chosen.
				if (this.hasTarget2) {
					moveSelection(allyUnits, abs);
				}
			} else if ((abs == 4) || (abs == 54)) {
				if (this.hasTarget2) {
					moveSelection(allyUnits, abs);
				}
			} else if ((abs == 5) || (abs == 53) || (abs == 6)) {
				// Committing an item on an ally takes its power from field 5 (kind 1). When field
				// 5 is 0 it uses field 6 (kind 2), which also picks the animation loaded below.
				if (this.hasTarget2) {
					this.hasTarget2 = false;
					dirty = false;
					for (int i = 0; i < allyUnits.length; i++) {
						allyUnits[i].showIcon = false;
					}
					attackPower = readGridB(itemSlots[this.equipList[cursorIndex]][0], 5);
					attackKind = 1;
					if (attackPower == 0) {
						attackPower = readGridB(itemSlots[(this.equipList[cursorIndex])][0], 6);
						attackKind = 2;
					}
					actionCount2 += 1;
					animPlayer = null;
					animation = null;
					tickTimedEffect(this.battleOrder[0]);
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
					animPlayer = new Cursor(animation);
					this.needsRedraw = true;
					// One of the item is consumed before the battle returns to state 19. Effect id
					// 11 and phase 58 are shared with the skill path.
					this.removeItem(
							itemSlots[equipList[cursorIndex]][0], 1);
					effectId = 11;
					this.dirty = false;
					cursorIndex = 0;
					this.bitmapCacheD = null;
					actionPanel = null;
					System.gc();
					this.selectedIndex2 = -1;
					currentState = 19;
					startPhase(58);
				} else {
					hasTarget2 = true;
					this.dirty = false;
					// invincible is the flag that points target selection at allyUnits rather than
					// enemyUnits. targetIndex falls back to 0, with no marker shown, if every ally
					// is on screen.
					this.invincible = true;
					this.targetIndex = 0;
					for (int i = 0; i < allyUnits.length; i++) {
						allyUnits[i].showIcon = false;
					}
					// preselect the first ally that is not on screen
					for (int i = 0; i < allyUnits.length; i++) {
						if (!allyUnits[i].onScreen) {
							this.targetIndex = i;
							allyUnits[i].showIcon = true;
							break;
						}
					}
				}
			}
			break;
		case 24:
			if (this.itemPanel.frameCount <= 3) {
				break;
			}
			this.itemPanel.handleKey(abs);
			if (abs == 7) {
				this.itemPanel = null;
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
				if (this.hasTarget2) {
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
				if (this.hasTarget2) {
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
				if (this.hasTarget2) {
					if (this.selectedIndex != 0) {
						if (this.cursorIndex != this.selectedIndex) {
							heroList.swap(this.cursorIndex, this.selectedIndex);
							int i = this.formationOrder[(this.cursorIndex - 1)];
							this.formationOrder[(this.cursorIndex - 1)] = this.formationOrder[(this.selectedIndex - 1)];
							this.formationOrder[(this.selectedIndex - 1)] = i;
						}
						this.hasTarget2 = false;
						this.cursorIndex = this.selectedIndex;
						this.selectedIndex = 0;
					}
				} else {
					if (this.cursorIndex != 0) {
						this.hasTarget2 = true;
						this.selectedIndex = this.cursorIndex;
					}
				}
			}
			if (abs == 7) {
				if (this.hasTarget2) {
					this.hasTarget2 = false;
					this.selectedIndex = 0;
				} else {
					this.background = loadImage("/bg2.png");
					System.gc();
					this.cursorIndex = 0;
					this.hasTarget2 = false;
					this.selectedIndex = 0;
					currentState = 18;
					this.heroIndex = 0;
				}
			}
			break;
		case 32: {
			// Skill menu state. Every key goes to the skill panel first, and the target logic
			// below reads the selection the panel left behind.
			this.bitmapCacheD.handleKey(abs);
			Sprite2[] targets = enemyUnits;
			if (abs == 7) {
				// Key 7 cancels a chosen target and keeps the menu open. With no target it closes
				// the menu, decrements the action count and returns to the battle command state.
				if (this.targetIndex != -1) {
					clearSelection(this.invincible);
					this.bitmapCacheD.active = true;
					this.bitmapCacheD.focus();
					this.dirty = false;
					this.invincible = false;
					currentState = 32;
				} else {
					this.bitmapCacheD = null;
					this.actionPanel.focus();
					actionCount2 -= 1;
					this.needsRedraw = true;
					currentState = 19;
				}
				System.gc();
			} else if (isSoftKey(abs)
					&& this.skillMap[allyUnits[battleOrder[0]].kind][this.bitmapCacheD
							.getSelectedIndex()] >= 0) {
				effectId = this.skillMap[allyUnits[battleOrder[0]].kind][this.bitmapCacheD
						.getSelectedIndex()];
				this.animation = null;
				this.animPlayer = null;
				// Each effect id 0..31 loads its own animation file, and several ids share a file.
				// An unknown id leaves the animation null.
				switch (effectId) {
				case 0:
					try {
						this.animation = MapLoader.load("/dianzhan.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 1:
					try {
						this.animation = MapLoader.load("/xuanfeng.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 2:
					try {
						this.animation = MapLoader.load("/qunbu.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 3:
					try {
						this.animation = MapLoader.load("/huozhu.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 4:
					try {
						this.animation = MapLoader.load("/luanwu.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 5:
					try {
						this.animation = MapLoader.load("/zhan5.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 6:
					try {
						this.animation = MapLoader.load("/huozhu.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 7:
					try {
						this.animation = MapLoader.load("/bijipao.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 8:
					try {
						this.animation = MapLoader.load("/yun.anu", false,
								ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 9:
					try {
						this.animation = MapLoader.load("/handi.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 10:
					try {
						this.animation = MapLoader.load("/lieyan.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 11:
					try {
						this.animation = MapLoader.load("/shengguang.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 12:
					try {
						this.animation = MapLoader.load("/shitou.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 13:
					try {
						this.animation = MapLoader.load("/qunbu.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 14:
					try {
						this.animation = MapLoader.load(
								"/quntishandian.anu", false,
								ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 15:
					try {
						this.animation = MapLoader.load("/hongjian.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 16:
					try {
						this.animation = MapLoader.load("/bing.anu", false,
								ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 17:
					try {
						this.animation = MapLoader.load("/shitou.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 18:
					try {
						this.animation = MapLoader.load("/luanwu.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 19:
					try {
						this.animation = MapLoader.load("/handi.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 20:
					try {
						this.animation = MapLoader.load(
								"/quntishandian.anu", false,
								ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 21:
					try {
						this.animation = MapLoader.load("/bijipao.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 22:
					try {
						this.animation = MapLoader.load("/sheji.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 23:
					try {
						this.animation = MapLoader.load("/saoshe.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 24:
					try {
						this.animation = MapLoader.load("/qunbu.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 25:
					try {
						this.animation = MapLoader.load("/bijipao.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 26:
					try {
						this.animation = MapLoader.load("/bing.anu", false,
								ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 27:
					try {
						this.animation = MapLoader.load("/zhan2.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 28:
					try {
						this.animation = MapLoader.load("/dianzhan.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 29:
					try {
						this.animation = MapLoader.load("/xuanfeng.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 30:
					try {
						this.animation = MapLoader.load("/qunbu2.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				case 31:
					try {
						this.animation = MapLoader.load("/handi.anu",
								false, ImageLoader.getInstance());
					} catch (Exception e) {
					}
					this.animPlayer = new Cursor(this.animation);
					break;
				default:
					break;
				}
				// Field 4 of the skill row is its mana cost. If the acting hero's current MP is
				// below it, a message is shown and the menu stays open.
				if (mpCurrent[allyUnits[battleOrder[0]].kind] < readGridC(
						effectId, 4)) {
					showDialog("法力不足，无法使用此武术！", 1000);
					this.bitmapCacheD.focus();
					currentState = 32;
				} else {
					busy2 = true;
					if (this.targetIndex == -1) {
						// pick the first unit that is not on screen as the initial target
						boolean searching = true;
						int i = 0;
						while (searching) {
							// Field 1 at 1 or more makes the skill target allies, and the acting
							// hero's own marker is then hidden. Field 8 equal to 1 marks an area
							// skill whose markers light every unit in the array.
							if (readGridC(effectId, 1) >= 1) {
								targets = allyUnits;
								this.invincible = true;
								allyUnits[battleOrder[0]].showIcon = false;
							}
							if (!targets[i].onScreen) {
								if (readGridC(effectId, 8) == 1) {
									this.dirty = true;
								} else {
									this.dirty = false;
								}
								if (this.dirty) {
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
							// it finds a unit whose onScreen is false.
							i++;
							if (i > targets.length - 1) {
								i = 0;
							}
						}
						// The panel goes inactive while the target is picked, and the method
						// returns at once, so this press does not also move or confirm the target.
						this.bitmapCacheD.active = false;
						this.bitmapCacheD.focus();
						this.selectedIndex2 = 1;
						selectedSkillUnused();
						busy2 = false;
						return;
					}
				}
			}
			if (this.invincible) {
				targets = allyUnits;
			}
			// Single-target skills let the arrow keys move the marker. Area skills keep every
			// marker lit and never move it.
			if (!this.dirty) {
				moveSelection(targets, abs);
			}
			if ((this.targetIndex != -1) && isSoftKey(abs)) {
				busy2 = true;
				for (int i = 0; i < targets.length; i++) {
					targets[i].showIcon = false;
				}
				// Critical hits are rolled only for skills aimed at enemies, and never for effect
				// 15.
				if ((!this.invincible) && (effectId != 15)) {
					this.critical = false;
					this.critical = rollCritical(allyUnits[battleOrder[0]].kind);
				}
				this.needsRedraw = true;
				currentState = 19;
				startPhase(58);
				computeHit(effectId, this.invincible);
				// The mana cost is deducted after computeHit runs, and field 9 of the skill row
				// sets comboTimer.
				mpCurrent[allyUnits[battleOrder[0]].kind] -= readGridC(effectId, 4);
				comboTimer = readGridC(effectId, 9);
				// While the actor's visible bonus is active, each skill use counts speed up to 3.
				// The use after that clears the bonus and takes frameCount back out of
				// attackPower3.
				if (allyUnits[battleOrder[0]].visible) {
					if (allyUnits[battleOrder[0]].speed < 3) {
						allyUnits[battleOrder[0]].speed += 1;
					} else {
						allyUnits[battleOrder[0]].speed = 0;
						allyUnits[battleOrder[0]].visible = false;
						attackPower3[allyUnits[battleOrder[0]].kind] -= allyUnits[battleOrder[0]].frameCount;
					}
				}
				// Effect 15 grants the bonus: frameCount becomes half of attackPower3 for the kind
				// and is added to it. With 120 that is +60, for 180, and the same 60 is removed
				// when the bonus lapses. Using it again while active only resets speed to 0.
				if (effectId == 15) {
					targetHero = allyUnits[this.targetIndex].kind;
					if (!allyUnits[targetHero].visible) {
						allyUnits[targetHero].visible = true;
						allyUnits[targetHero].frameCount = (attackPower3[allyUnits[targetHero].kind] * 50 / 100);
						attackPower3[allyUnits[targetHero].kind] += allyUnits[targetHero].frameCount;
					} else {
						allyUnits[targetHero].speed = 0;
					}
				}
				this.bitmapCacheD = null;
				actionPanel = null;
				System.gc();
				this.selectedIndex2 = -1;
				busy2 = false;
			}
			break;
		}
		case 37:
			// Skill list. Changing the hero resets levelIndex, because each hero has a different
			// number of skills.
			if ((abs == 52) || (abs == 3)) {
				this.levelIndex = 0;
				if (this.heroIndex == 0) {
					this.heroIndex = (heroList.getCount() - 1);
				} else {
					this.heroIndex--;
				}
			}
			if ((abs == 54) || (abs == 4)) {
				this.levelIndex = 0;
				if (this.heroIndex == heroList.getCount() - 1) {
					this.heroIndex = 0;
				} else {
					this.heroIndex++;
				}
			}
			if ((abs == 50) || (abs == 1)) {
				// levelIndex wraps over 0..skillCounts[kind] inclusive, which is one position more
				// than the count.
				if (this.levelIndex == 0) {
					this.levelIndex = skillCounts[((Sprite2) heroList
							.get(this.heroIndex)).kind];
				} else {
					this.levelIndex--;
				}
			}
			if ((abs == 56) || (abs == 2)) {
				if (this.levelIndex == skillCounts[((Sprite2) heroList
						.get(this.heroIndex)).kind]) {
					this.levelIndex = 0;
				} else {
					this.levelIndex++;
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
				// table (shopTable[shopMode]) or, once hasTarget2 is set, over the sell list.
				if (!this.confirmOpen) {
					this.cursorIndex -= 1;
					if (this.cursorIndex < 0) {
						if (!this.hasTarget2) {
							this.cursorIndex = (shopTable[shopMode].length - 1);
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
				itemCount2 -= 10;
				if (itemCount2 < 0) {
					if (!this.hasTarget2) {
						for (int i = 0; i < 20; i++) {
							if ((shopTable[shopMode][this.cursorIndex] == itemSlots[i][0])
									&& (itemSlots[i][1] > 0)) {
								itemCount2 = (99 - itemSlots[i][1]);
								break;
							}
							if (itemSlots[i][0] == -1) {
								itemCount2 = 99;
								break;
							}
						}
					} else {
						// When selling, the quantity wraps to the full held count of the chosen
						// slot.
						itemCount2 = itemSlots[this.equipList[this.cursorIndex]][1];
					}
				}
				price = unitPrice * itemCount2;
				break;
			case 2:
			case 56:
				if (!this.confirmOpen) {
					this.cursorIndex += 1;
					if (!this.hasTarget2) {
						if (this.cursorIndex > shopTable[shopMode].length - 1) {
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
				itemCount2 += 10;
				if (!this.hasTarget2) {
					for (int i = 0; i < 20; i++) {
						if ((shopTable[shopMode][this.cursorIndex] == itemSlots[i][0])
								&& (itemSlots[i][1] > 0)) {
							if (itemCount2 > 99 - itemSlots[i][1]) {
								itemCount2 = 0;
							}
							break;
						}
						if (itemSlots[i][0] == -1) {
							if (itemCount2 > 99) {
								itemCount2 = 0;
							}
							break;
						}
					}
				} else if (itemCount2 > itemSlots[this.equipList[this.cursorIndex]][1]) {
					itemCount2 = 1;
				}
				price = unitPrice * itemCount2;
				break;
			case 3:
			case 52: {
				// Left and right step the quantity by 1, using the same limits and wrapping as up
				// and down.
				if (this.confirmOpen) {
					itemCount2 -= 1;
					if (itemCount2 < 0) {
						if (!this.hasTarget2) {
							for (int i = 0; i < 20; i++) {
								if ((shopTable[shopMode][this.cursorIndex] == itemSlots[i][0])
										&& (itemSlots[i][1] > 0)) {
									itemCount2 = (99 - itemSlots[i][1]);
									break;
								}
								if (itemSlots[i][0] == -1) {
									itemCount2 = 99;
									break;
								}
							}
						} else {
							itemCount2 = itemSlots[this.equipList[this.cursorIndex]][1];
						}
					}
					price = unitPrice * itemCount2;
					break;
				}
				// Outside a quantity step, left and right switch between the buy table and the
				// sell list, with the cursor reset to 0.
				if (this.hasTarget2) {
					this.hasTarget2 = false;
					this.cursorIndex = 0;
					break;
				}
				this.hasTarget2 = true;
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
					itemCount2 += 1;
					if (!this.hasTarget2) {
						for (int i = 0; i < 20; i++) {
							if ((shopTable[shopMode][this.cursorIndex] == itemSlots[i][0])
									&& (itemSlots[i][1] > 0)) {
								if (itemCount2 > 99 - itemSlots[i][1]) {
									itemCount2 = 0;
								}
								break;
							}
							if (itemSlots[i][0] == -1) {
								if (itemCount2 > 99) {
									itemCount2 = 0;
								}
								break;
							}
						}
					} else if (itemCount2 > itemSlots[this.equipList[this.cursorIndex]][1]) {
						itemCount2 = 1;
					}
					price = unitPrice * itemCount2;
					break;
				}
				if (this.hasTarget2) {
					this.hasTarget2 = false;
					this.cursorIndex = 0;
					break;
				}
				this.hasTarget2 = true;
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
					if (!this.hasTarget2) {
						// buying
						if (price <= (shopMode == 4 ? badges : gold)) {
							// A true result from addItem is treated as a full inventory, and
							// nothing is charged in that case or when the quantity is 0.
							if (addItem(shopTable[shopMode][this.cursorIndex],
									itemCount2, false)) {
								setMessage("物品栏已满", 6);
							} else if (itemCount2 == 0) {
								setMessage("未购买任何物品", 6);
							} else {
								setMessage(
										"已购买："
												+ itemNames[shopTable[shopMode][this.cursorIndex]]
												+ formatNumber(itemCount2)
												+ "个", 6);
								if (shopMode == 4) {
									badges -= price;
								} else {
									gold -= price;
								}
							}
							confirmOpen = false;
							itemCount2 = 0;
							unitPrice = 0;
							price = 0;
						} else {
							setMessage(shopMode == 4 ? "徽章不够，您可以在秘籍商城获得更多徽章"
									: "金钱不够，您可以在秘籍商城获得更多金钱", 6);
							confirmOpen = false;
							itemCount2 = 0;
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
								itemCount2)) {
							// After a removal that empties a slot, the list is rebuilt one element
							// shorter from its first entries, and the cursor is pulled back so it
							// does not point past the new end.
							int[] shortened = new int[this.equipList.length - 1];
							int j = 0;
							for (int m = 0; m < this.equipList.length; m++) {
								if (j < shortened.length) {
									shortened[(j++)] = this.equipList[m];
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
						itemCount2 = 0;
						unitPrice = 0;
						price = 0;
					}
				} else {
					// Opening the quantity step: buying starts at 0 units at the item's field 3
					// price, while selling starts at 1 unit at half that price. For example, a
					// price of 30 sells for 15.
					if (!this.hasTarget2) {
						unitPrice = readGridB(
								shopTable[shopMode][this.cursorIndex], 3);
						price = 0;
						confirmOpen = true;
						itemCount2 = 0;
					} else {
						if (this.equipList.length > 0) {
							unitPrice = readGridB(itemSlots[this.equipList[this.cursorIndex]][0], 3) / 2;
							price = unitPrice;
							confirmOpen = true;
							itemCount2 = 1;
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
					itemCount2 = 0;
				} else {
					currentState = 11;
					this.background = null;
					this.confirmOpen = false;
					this.hasTarget2 = false;
					price = 0;
					this.selectedIndex = 0;
					this.cursorIndex = 0;
					itemCount2 = 0;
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
					this.idleState = 1;
					initFight(null, true);
				} else {
					confirmOpen = true;
				}
				break;
			case 7:
				if (this.confirmOpen) {
					this.confirmOpen = false;
					this.selectedIndex = 0;
					this.hasTarget2 = false;
				} else {
					currentState = 11;
					this.background = null;
					this.hasTarget2 = false;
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
				// Chapter choice over entries 0..level/2. A second fire stores pendingText as the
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
					this.hasTarget2 = false;
					this.confirmOpen = false;
					this.currentMap2 = this.pendingText;
					setGameMode(5, 39);
					loadScript(Game.menuHost, "/load" + (this.selectedIndex + 2)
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
					this.hasTarget2 = false;
				} else {
					currentState = 11;
					this.hasTarget2 = false;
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
					loadScript(Game.menuHost, "/1.s");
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
						loadNpcHeads(1);
						currentState = 19;
						badges += 100;
						isInGame = true;
						this.needsRedraw = true;
						this.dirty = false;
						this.battleTurn = 0;
						this.actorIndex = 0;
						// aliveAllies holds the ally count at index 0, followed by the ally
						// indices. With 3 allies it is [3, 0, 1, 2], and battleOrder starts as 0,
						// 1, 2.
						this.aliveAllies = new int[allyUnits.length + 1];
						this.cursorX = (allyUnits.length - 1);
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
								if ((i == readGridC(j, 3))
										&& (counterValues[i] >= readGridC(j, 2))) {
									for (int k = 0; k < 7 && this.skillMap[i][k] != j; k++) {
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
								if ((i == readGridC(j, 3))
										&& (counterValues[i] >= readGridC(j, 2))) {
									for (int k = 0; k < 7 && this.skillMap[i][k] != j; k++) {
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
			// Story text screen. animTick2 / 2 is the number of characters revealed. A key press
			// after the text plus 20 extra ticks ends the scene, and a press after the full text
			// snaps the counter to exactly twice the length.
			if (this.animTick2 / 2 > "戚继光：所有将士听令，为了祖国，冲锋！这天，在抗击倭寇的战场上，来自各个朝代的英雄同时参战，为了保卫他们的祖国。。。。。。。"
					.length() + 20) {
				switchScene(0);
				break;
			}
			if (this.animTick2 / 2 > "戚继光：所有将士听令，为了祖国，冲锋！这天，在抗击倭寇的战场上，来自各个朝代的英雄同时参战，为了保卫他们的祖国。。。。。。。"
					.length()) {
				this.animTick2 = "戚继光：所有将士听令，为了祖国，冲锋！这天，在抗击倭寇的战场上，来自各个朝代的英雄同时参战，为了保卫他们的祖国。。。。。。。"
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
				this.animTick2 = 0;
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
				this.animTick2 = 0;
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
				if (this.hasTarget2) {
					if (this.confirmOpen) {
						if (this.gambleRoll <= 0) {
							this.gambleRoll = 0;
							this.resultText = null;
							this.selectedIndex = 0;
							this.resultIndex = 0;
							this.confirmOpen = false;
							this.hasTarget2 = false;
						}
					} else {
						this.confirmOpen = true;
						this.gambleRoll = (Math.abs(random2.nextInt() % 90) + 10);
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
					this.hasTarget2 = true;
					this.gold -= 500;
					this.confirmOpen = false;
					this.gambleRoll = 101;
					this.selectedIndex = 0;
					this.resultIndex = 0;
					randomizeKinds();
				} else {
					confirmOpen = true;
				}
				break;
			case 7:
				// Leaving the gamble frees its images, saves the game, and returns to the code
				// menu, but only when no gamble is in progress.
				if (!this.hasTarget2) {
					for (int i = 0; i < this.dialogImages.length; i++) {
						this.dialogImages[i] = null;
					}
					currentState = 48;
					this.hasTarget2 = false;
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
			if (isSoftKey(abs) || (abs == 2) || (abs == 56)) {
				this.lineIndex += 2;
				if (this.lineIndex >= chatLines.length) {
					this.prevState = 55;
					setGameMode(3, 18);
					currentState = 11;
					this.headImage = null;
					this.frameImages = null;
					talkIcons = null;
				}
			}
			break;
		case 75:
			if (this.detailPanel.frameCount <= 3) {
				break;
			}
			// Help panel. Left and right request a page scroll of −8 or +8 through exitRequested
			// and helpPage. Key 7 returns to the status menu.
			this.detailPanel.handleKey(abs);
			if (abs == 3) {
				this.exitRequested = true;
				this.helpPage = -8;
			}
			if (abs == 4) {
				this.exitRequested = true;
				this.helpPage = 8;
			}
			if (abs == 7) {
				this.heroIndex = 0;
				this.depth = 0;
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
			// Main menu of five entries. Keys are taken only while animTick2 is 0, that is, while
			// no slide animation is running. Left and right start a slide and wrap menuCursor over
			// 0..4.
			if (this.animTick2 == 0) {
				switch (abs) {
				case 3:
				case 52:
					this.animTick2 = 1;
					this.moveLeft = true;
					this.menuCursor -= 1;
					if (this.menuCursor < 0) {
						this.menuCursor = 4;
					}
					break;
				case 4:
				case 54:
					this.animTick2 = 1;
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
					// needs busy4, otherwise a message says there is no save.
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
						if (!this.busy4) {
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
			if (this.animTick2 >= 35) {
				currentState = 101;
				this.animTick2 = 0;
			} else {
				this.animTick2 = 30;
			}
			break;
		default:
			break;
		}
	}
}
