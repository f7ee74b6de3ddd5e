/*
 * Runs the battle loop of a game canvas: update() fills per-unit action gauges every tick, queues
 * units whose gauge is full, and dispatches on the static actionState to changeState() once that
 * state's timer is met. changeState() clears actionState, then resolves the step: applying an
 * ally's heal or attack (53), applying an enemy's attack (55), or granting rewards and levels
 * (60). Allies and enemies share parallel bookkeeping: a ready queue with a cursor holding its
 * last index, a living-units list whose element 0 is the count, and gauges reset when a unit acts.
 * releaseResources() and releaseImage() drop cached bitmaps so that new images can be loaded.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public class Game extends GameCanvas implements Runnable {
	boolean stageCleared = false;
	Image[] effectImages;
	String attackMessage;
	Image extraImage;
	Image[] npcHeads = new Image[6];
	int[] valueTable;
	AnimPlayer animPlayer;
	boolean battleEnded = false;
	int roundCount;
	int hitCombo;
	static final String[] menuLabels = { "\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21", "\u6e38\u620f\u8bbe\u7f6e",
			"\u8fd4\u56de\u4e3b\u83dc\u5355" };
	/**
	 * Six names indexed by hero kind, the same index used by the six-slot hp, mp and luck arrays
	 * and by npcHeads.
	 */
	static final String[] heroNames = { "\u5468\u5927\u661f", "\u8bf8\u845b\u4eae", "\u8d75\u4e91", "\u9879\u7fbd",
			"\u5cb3\u98de", "\u621a\u7ee7\u5149" };
	static final String[] chapterNames = { "\u957f\u5742\u6551\u4e3b", "\u695a\u6c49\u4e4b\u4e89", "\u7cbe\u5fe0\u62a5\u56fd",
			"\u82f1\u52c7\u62a4\u56fd" };
	byte[] bonusFlags;
	static byte screenState;
	final String[] textLines;
	Image bgImage;
	Image fgImage;
	static final byte SMALL_OFFSET = 15;
	static final byte LARGE_OFFSET = 46;
	static int actionState;

	boolean attackPhase;
	boolean attackReady;
	static boolean battleStarted;
	boolean paused;
	static boolean attackPending;
	boolean counterPending;
	boolean frozen;
	/**
	 * Per-ally damage used by enemy attacks that hit every living ally, that is, when dirty is
	 * set.
	 */
	int[] allDamage;
	int battleTurn;
	int attackPower;
	/**
	 * Per-enemy damage, indexed by enemy position, applied when an ally action hits every living
	 * enemy.
	 */
	int[] damageList;
	int attackKind;
	int effectId;
	/**
	 * Units on each side; a unit whose onScreen flag is true is treated as defeated throughout the
	 * battle code.
	 */
	static Sprite2[] allyUnits;
	static Sprite2[] enemyUnits;
	public static int offsetY2;
	public int chapterIndex;
	static boolean busy2;
	int actionCount;
	boolean needsRedraw;
	public static int actionCount2;
	public static int battleCount;
	public static boolean allyTurn = true;
	int currentMap;
	static Image[] cachedScreens = new Image[3];
	int angerLevel;
	public static Random random = new Random();
	public static String[] itemNames;

	public static String[] skillNames;
	static int armyCount = 115;
	int[] heroExp;
	int[] heroExpNext;
	int[] heroLevel;
	/**
	 * Stat arrays indexed by a unit's kind, not by its position in allyUnits.
	 */
	static int[] hpCurrent = new int[6];
	static int[] hpMax = new int[6];
	static int[] mpCurrent = new int[6];
	static int[] maxMp = new int[6];
	static int[] luckArray = new int[6];
	int[] attackPower3;
	SelectionGrid bitmapCacheA, bitmapCacheB, bitmapCacheC, bitmapCacheD;

	public static final byte DIRECTIONS = 4;
	public static int frameRate = 60;

	/**
	 * Ready queue of ally positions; cursorX holds its last filled index, and empty slots are set
	 * to -1 when the queue shifts.
	 */
	public int[] battleOrder;
	/**
	 * Ready queue of enemy positions; cursorY holds its last filled index, and cursor values of 0
	 * or more mean an enemy is waiting.
	 */
	public int[] activeOrder;
	/**
	 * Element 0 holds the living count and elements 1 to count hold unit positions; a removal
	 * shifts the tail left and writes -1 after it.
	 */
	public int[] aliveAllies;
	public int[] aliveEnemies;
	public int cursorX;
	public int cursorY;
	public int targetIndex;

	public int actorIndex;
	/**
	 * Ally gauges are indexed by kind, while enemyCooldowns is indexed by enemy position.
	 */
	public static int[] allyCooldowns;
	public int[] enemyCooldowns;

	public final int[] unitX;
	public final int[] unitY;
	public int baseLayer;
	public int overlayColor;
	public boolean isBoss;
	public int frame;
	public boolean isInGame;
	public String[] rewardMessages;
	public String[] levelUpMessages;

	public byte[][] tileMap;

	public int bgOffsetX;
	public int idleCounter;
	public Image pathImage;
	public boolean blinking;
	/**
	 * When set, the pending action targets allies (healing) rather than enemies.
	 */
	public boolean invincible;
	/**
	 * Per-kind gate so that a hero at the head of the queue opens the command menu only once,
	 * until a resolved action sets the flag again.
	 */
	public boolean[] canAct;
	/**
	 * Marks the pending attack as hitting every living unit of the target side, using damageList
	 * or allDamage instead of a single value.
	 */
	boolean dirty;

	public void update() {
		// fill the action gauges; a unit whose gauge is full joins the queue
		for (int i = 0; i < allyUnits.length; i++) {
			Sprite2 hc2 = allyUnits[i];
			byte type = hc2.kind;
			// An ally gauge grows by 40 per tick up to luckArray[kind]; with a cap of 100 it fills
			// in three ticks (40, 80, then clamped to 100), and the ally is then appended to
			// battleOrder.
			if (!hc2.onScreen && allyCooldowns[type] < luckArray[type]) {
				allyCooldowns[type] += 40;
				if (allyCooldowns[type] >= luckArray[type]) {
					allyCooldowns[type] = luckArray[type];
					battleOrder[++cursorX] = i;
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
			// The menu opens only while it is the allies' turn and actionCount2 has not reached
			// the living-ally count; reaching that count hands the turn to the enemies.
			if (allyTurn && actionCount2 != aliveAllies[0]) {
				initCommandMenu();
				battleCount = 0;
			}
			if (actionCount2 == aliveAllies[0]) {
				allyTurn = false;
			}
			
		}
		for (int i = 0; i < enemyUnits.length; i++) {
			Sprite2 hc2 = enemyUnits[i];
			// Enemy gauges grow by 3 per tick up to the unit's hitX, so enemies fill far more
			// slowly than allies.
			if (!hc2.onScreen && enemyCooldowns[i] < hc2.hitX) {
				enemyCooldowns[i]+=3;
				if (enemyCooldowns[i] >= hc2.hitX) {
					enemyCooldowns[i] = hc2.hitX;
					activeOrder[++cursorY] = i;
				}
			}
		}
		if (cursorY >= 0 && actionState != 53 && actionState != 52
				&& actionState != 58 && actionState != 59
				&& actionState != 54 && actionState != 55) {
			// A pending ally target selection is cleared before the enemy phase starts.
			if (targetIndex != -1) {
				clearSelection(invincible);
			}
			// Mirrors the ally side: battleCount counts enemy actions, and once it equals the
			// living-enemy count the turn returns to the allies.
			if (allyTurn == false && battleCount != aliveEnemies[0]) {
				startPhase(54);
				actionCount2 = 0;
				
			}
			if (battleCount == aliveEnemies[0]) {
				allyTurn = true;
			}
			
		}
		actionCount++;
		// Each timed state calls changeState only after enough ticks: 53 and 55 at exactly 10, 54
		// after 6, 52 once the animation player's value is reached, and 57 when frame has counted
		// down to 0.
		switch (actionState) {
		case 51:
			changeState(51);
			break;
		case 52:
			if (actionCount >= animPlayer.queryForValue()) {
				changeState(52);
			}
			break;
		case 53:
			if (actionCount == 10) {
				changeState(53);
			}
			break;
		case 54:
			if (actionCount > 6) {
				changeState(54);
			}
			break;
		case 55:
			if (actionCount == 10) {
				changeState(55);
			}
			break;
		case 57:
			if (frame == 0) {
				changeState(57);
			}
			break;
		}
		redraw();
	}

	public void changeState(int state) {
		// Clearing actionState first stops update() from dispatching the same state again on the
		// next tick; actionCount is kept during a counter so its timing carries on.
		actionState = -1;
		if (!counterPending) {
			actionCount = 0;
		}
		int tempI;
		byte type;
		switch (state) {
		case 51:
			busy2 = false;
			break;
		case 57:
			
			stageCleared = false;
			isInGame = true;
			refreshStatus();
			// With living allies the map script tied to the current map actor runs, or the map is
			// refreshed; otherwise stageCleared is set.
			if (aliveAllies[0] > 0) {
				if (currentMap >= 0 && getActorByType(currentMap).label != null) {
					loadScript(menuHost, getActorByType(currentMap).label);
				} else {
					refreshMap();
					setGameMode(5, 46);
				}
				screenState = 11;
			} else {
				stageCleared = true;
			}
			resetFight();
			idleCounter = 0;
			screenState = 11;
			loadNpcHeads(0);
			busy2 = false;
			break;
		case 52:
			attackPhase = false;
			// A pending counter skips the resolve phase here, and case 58 later starts phase 53
			// with frozen set.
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
			frozen = false;
			if (counterPending) {
				counterPending = false;
			}
			boolean tempB = false; // 临时变量,指示是否删除敌兵
			// tempH and tempI2 record which side and which position were targeted, so the queue
			// pop below can check whether that unit still stands.
			Sprite2[] tempH = enemyUnits; // 要操作的敌兵,默认是指定攻击的敌兵
			int tempI2 = targetIndex;
			try {
				if (invincible) {// 当前攻击是否是友方攻击
					tempH = allyUnits;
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
					} else if (readGridC(effectId, 8) == 1) {// 全体恢复
						for (int i = 0; i < allyUnits.length; i++) {
							if (!allyUnits[i].onScreen) {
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
						// Without dirty, the loop stops at the first living enemy and applies
						// attackPower once to targetIndex; with dirty, every living enemy takes
						// its own damageList entry.
						for (int i = 0; i < enemyUnits.length; i++) {// 普攻
							if (!enemyUnits[i].onScreen) {
								if (dirty)
									targetIndex = i;
								if (dirty) {
									enemyUnits[targetIndex].height -= damageList[i];
								} else {
									enemyUnits[targetIndex].height -= attackPower;
								}
								// An enemy's height serves as its hit points; at zero or below it
								// is flagged as defeated and particles burst at its sprite centre.
								if (enemyUnits[targetIndex].height <= 0) {
									enemyUnits[targetIndex].onScreen = true;
									spawnParticles(Sprite2.baseOffsetX + unitX[targetIndex] + enemyUnits[targetIndex].frameWidth / 2, Sprite2.baseOffsetY + unitY[targetIndex] + enemyUnits[targetIndex].frameHeight / 2, 40, 20, 1, 1, true);
								
									aliveEnemies[0]--;
									// Killing the last enemy jumps straight to the reward state
									// and returns, skipping the queue handling below.
									if (aliveEnemies[0] <= 0) {
										spawnParticles(Sprite2.baseOffsetX + unitX[targetIndex] + enemyUnits[targetIndex].frameWidth / 2, Sprite2.baseOffsetY + unitY[targetIndex] + enemyUnits[targetIndex].frameHeight / 2, 40, 20, 1, 1, true);
										changeState(60);
										return;
									}
									// The dead enemy is removed from the enemy ready queue by
									// shifting later entries left, which shrinks cursorY by one.
									tempI = -1; // 找到单位要删除的下标
									for (int i2 = 0; i2 <= cursorY; i2++) {
										if (activeOrder[i2] == targetIndex) {
											tempI = i2;
											break;
										}
									}
									if (tempI >= 0) {
										for (int i2 = tempI; i2 < cursorY; i2++) {
											activeOrder[i2] = activeOrder[i2 + 1];
										}
										activeOrder[cursorY] = -1;
										cursorY--;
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
									tempB = true;
								}
								if (!dirty) {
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
				if (tempH[tempI2].height > 0 || tempB) {
					allyUnits[battleOrder[0]].showIcon = false;
				
					allyCooldowns[allyUnits[battleOrder[0]].kind] = 0;
					for (int i = 0; i < cursorX; i++) {
						battleOrder[i] = battleOrder[i + 1];
					}
					battleOrder[cursorX] = -1;
				}
				cursorX--;
				targetIndex = -1;
			} catch (Exception e) {
				// If indexing the target throws, the handler performs the same pop without the
				// condition.
				allyUnits[battleOrder[0]].showIcon = false;
				allyCooldowns[allyUnits[battleOrder[0]].kind] = 0;
				for (int i = 0; i < cursorX; i++) {
					battleOrder[i] = battleOrder[i + 1];
				}
				battleOrder[cursorX] = -1;
				cursorX--;
				targetIndex = -1;
			}
			try {
				// Every living hero may act again once the action is resolved.
				for (int i = 0; i < allyUnits.length; i++) {
					if (!allyUnits[i].onScreen) {
						canAct[allyUnits[i].kind] = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				invincible = false;
				busy2 = false;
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
			paused = false;
			for (int i = 0; i < cachedScreens.length; i++) {
				cachedScreens[i] = null;
			}
			System.gc();
			startPhase(55);
			break;
		case 58:
			
			counterPending = false;
			frozen = true;
			startPhase(53);
		
			for (int i = 0; i < cachedScreens.length; i++) {
				cachedScreens[i] = null;
			}
			System.gc();
			break;
		case 54:
			System.gc();
			battleStarted = false;
			startPhase(55);
			break;
		// Resolves the attack of the enemy at the head of activeOrder against the ally at
		// actorIndex, or against every living ally when dirty is set.
		case 55:

			attackMessage = enemyUnits[activeOrder[0]].typeName + "发动攻击";
			overlayColor = -2013265920;
			if (enemyUnits[activeOrder[0]].offsetX < 0) {
				enemyUnits[activeOrder[0]].offsetX = 0;
			}
			attackPending = false;
			type = allyUnits[actorIndex].kind;
			if (dirty) {
				for (int i = 0; i < allyUnits.length; i++) {
					if (!allyUnits[i].onScreen) {
						hpCurrent[allyUnits[i].kind] -= allDamage[i];
					}
				}
			} else {
				hpCurrent[type] -= battleTurn;
			}
			tempI = 0;
			if (dirty == false) {
				// A hero at zero hp is flagged as defeated; a visible one stops, is hidden, and
				// its frameCount is taken from attackPower3 for its kind.
				if (hpCurrent[type] <= 0) {
					hpCurrent[type] = 0;
					allyUnits[actorIndex].onScreen = true;
					if (allyUnits[actorIndex].visible) {
						allyUnits[actorIndex].speed = 0;
						allyUnits[actorIndex].visible = false;
						attackPower3[allyUnits[actorIndex].kind] -= allyUnits[actorIndex].frameCount;
					}
					aliveAllies[0]--;
					// busy2 stays set while the bitmap caches are dropped and the defeated hero's
					// head image is loaded into npcHeads.
					busy2 = true;
					releaseResources();
					npcHeads[type] = loadImage("/npc/headd" + type + ".png");
					busy2 = false;
					if (aliveAllies[0] <= 0) {
						aliveAllies[0] = 0;
						changeState(60);
						return;
					}
					// Removes the fallen hero from the ready queue and the living list in the same
					// way the enemy branch does; tempI set to 1 records that a hero fell.
					tempI = -1;
					for (int i = 0; i <= cursorX; i++) {
						if (battleOrder[i] == actorIndex) {
							tempI = i;
							break;
						}
					}
					if (tempI >= 0) {
						for (int i = tempI; i < cursorX; i++) {
							battleOrder[i] = battleOrder[i + 1];
						}
						battleOrder[cursorX] = -1;
						cursorX--;
					}
					tempI = -1;
					for (int i = 1; i <= aliveAllies[0] + 1; i++) {
						if (aliveAllies[i] == actorIndex) {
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
					if (!allyUnits[i].onScreen && hpCurrent[allyUnits[i].kind] <= 0) {
						hpCurrent[allyUnits[i].kind] = 0;
						allyUnits[i].onScreen = true;
						if (allyUnits[i].visible) {
							allyUnits[i].speed = 0;
							allyUnits[i].visible = false;
							attackPower3[allyUnits[i].kind] -= allyUnits[i].frameCount;
						}
						aliveAllies[0]--;
						busy2 = true;
						releaseResources();
						npcHeads[allyUnits[i].kind] = loadImage("/npc/headd" + allyUnits[i].kind + ".png");
						busy2 = false;
						if (aliveAllies[0] <= 0) {
							aliveAllies[0] = 0;
							changeState(60);
							return;
						}
						tempI = -1;
						for (int i2 = 0; i2 <= cursorX; i2++) {
							if (battleOrder[i2] == i) {
								tempI = i2;
								break;
							}
						}
						if (tempI >= 0) {
							for (int i2 = tempI; i2 < cursorX; i2++) {
								battleOrder[i2] = battleOrder[i2 + 1];
							}
							battleOrder[cursorX] = -1;
							cursorX--;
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
				for (int i = 0; i < cursorY; i++) {
					activeOrder[i] = activeOrder[i + 1];
				}
				activeOrder[cursorY] = -1;
				cursorY--;
			}
			for (int i = 0; i < allyUnits.length; i++) {
				if (!allyUnits[i].onScreen) {
					canAct[allyUnits[i].kind] = true;
				}
				
			}
			dirty = false;
			actorIndex = -1;
			busy2 = false;
			break;
		case 60:
			busy2 = true;
			needsRedraw = false;
			isBoss = true;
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
				if (bonusFlags[3] > 0) {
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
				if (bonusFlags[4] > 0) {
					gold += gold;
				}
				// these enemy kinds pay out badges instead of money
				boolean badgeReward = enemyUnits[0].kind == 38 || enemyUnits[0].kind == 39
						|| enemyUnits[0].kind == 40 || enemyUnits[0].kind == 41 || enemyUnits[0].kind == 74;
				addMoney(gold, false, badgeReward ? 1 : 0);
				rewardMessages[0] = (badgeReward ? "\u5f97\u5230\u5fbd\u7ae0\uff1a" : "\u5f97\u5230\u91d1\u94b1\uff1a")
						+ numberText(gold);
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
					int pick = Math.abs(random.nextInt() % chapterItems[chapterIndex].length);
					addItem(chapterItems[chapterIndex][pick], 1, false);
					int item = chapterItems[chapterIndex][pick];
					rewardMessages[1] = "\u5f97\u5230\uff1a" + itemNames[item];
				}
				// Slot 0 of rewardMessages holds the gold line, slot 1 the item line, and slots
				// from 2 on hold one experience line per ally position, left empty for defeated
				// allies.
				if (allyUnits.length == 1) {
					rewardMessages[2] = "\u7ecf\u9a8c\uff1a\uff0b" + numberText(exp);
				} else {
					for (int i = 0; i < allyUnits.length; i++) {
						if (!allyUnits[i].onScreen) {
							rewardMessages[i + 2] = allyUnits[i].typeName + "\u3000" + "\u7ecf\u9a8c\uff1a" + "\uff0b"
									+ numberText(exp);
						} else {
							rewardMessages[i + 2] = "";
						}
					}
				}
				SimpleList messages = new SimpleList(10);
				for (int i = 0; i < allyUnits.length; i++) {
					if (!allyUnits[i].onScreen) {
						byte kind = allyUnits[i].kind;
						heroExp[kind] = heroExp[kind] + exp;
						int oldLevel = heroLevel[kind];
						// levelUp is called at most once per battle, so experience beyond the next
						// threshold is only used in later battles.
						if (heroExp[kind] >= heroExpNext[kind]) {
							levelUp(kind);
						}
						String prefix = "";
						if (oldLevel < heroLevel[kind]) {
							if (allyUnits.length > 1) {
								prefix = allyUnits[i].typeName + "\u3000";
							}
							messages.add(prefix + "\u5347\u7ea7\u81f3\uff1a" + numberText(heroLevel[kind]));
						}
						// learn every skill of this hero whose level requirement is met
						for (int skill = 0; skill < 32; skill++) {
							if (kind == readGridC(skill, 3) && heroLevel[kind] >= readGridC(skill, 2)) {
								// The skill is learned only when slot reaches 6, that is, when
								// none of the hero's seven slots already holds it.
								for (int slot = 0; slot < 7 && tileMap[kind][slot] != skill; slot++) {
									if (slot == 6) {
										learnSkill((byte) kind, (byte) skill, false);
										messages.add(heroNames[kind] + "\u5b66\u4f1a\u4e86\uff1a" + skillNames[skill]);
									}
								}
							}
						}
					}
				}
				// frame sets how long the result screen stays, doubled to 40 when level or skill
				// messages were produced; update() leaves state 57 once it reaches 0.
				frame = 20;
				if (messages.size() > 0) {
					levelUpMessages = new String[messages.size()];
					for (int i = 0; i < messages.size(); i++) {
						levelUpMessages[i] = (String) messages.get(i);
					}
					frame = 40;
				}
			} else {
				isInGame = false;
				frame = 20;
			}
			busy2 = false;
			break;
		}
		System.gc();
	}


	/**
	 * Drops the four selection grid references so the collector can reclaim their memory before a
	 * new image is loaded.
	 */
	public void releaseResources() {
		bitmapCacheD = null;
		bitmapCacheC = null;
		bitmapCacheA = null;
		bitmapCacheB = null;
		System.gc();
	}

	static ResourceArchive menuHost;
	static byte cacheCount;
	/**
	 * Parallel caches: nameList[i] names the image row cachedImages[i], and cacheCount is the
	 * number of registered entries.
	 */
	static String[] nameList = new String[maxCachedImages];
	static Image[][] cachedImages = new Image[maxCachedImages][1];

	// drops the cached image registered under the given name
	public void releaseImage(String name0) {
		// A linear search by exact string match over the registered names; an unknown name changes
		// nothing.
		int index = -1;
		for (int i = 0; i < cacheCount; i++) {
			if (name0.compareTo(nameList[i]) == 0) {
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

}
