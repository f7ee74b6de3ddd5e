/*
 * Runs the game-side state of a tile-map RPG canvas: it creates and removes map actors, tracks the
 * party, inventory and skill tables, loads line-based scripts into a shared line list, and sets up
 * turn-based battles. Most state is static and shared: actorPool holds the actors on the current
 * map, heroList the party, and globalVars the script flags read with lookupValue and written by
 * setFlag. Methods often bracket their work with paired setGameMode calls and steer the main loop
 * by assigning currentState, such as 8 for a battle, 9 for a scripted fight, 11 after restoreState
 * and 15 after setSpawnPoint. loadVariables must run before loadScript or initFight, because it
 * creates lineList, which both of them reset.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public class Game extends GameCanvas implements Runnable{
	public static Stage stage;
	public static int turnPhase;
	public static int actionCount2;
	public static boolean allyTurn=true;
	Image cursorImage;
	Image[] npcHeads = new Image[6];
	Image missImage;
	Image background2;
	Image effectImage1;
	Image effectImage2;
	Image animImage;
	Image bgImage2;
	Image cursorImage2;
	Image[] bjFrames=new Image[2];
	Image[] jImages;
	public int menuState;  
	int tick;
	static int fightStage;
	/**
	 * Indexed by hero kind 0 to 5, the same index used by the hp, mp, luck and cooldown arrays;
	 * learnSkill uses it to build its message.
	 */
	static final String[] heroNames={"周大星","诸葛亮","赵云","项羽","岳飞","戚继光"};
	static byte currentState;
	
	public MidiPlayer soundPlayer; 
	static Image digitImage;
	static Image digitImage3;
	static Image downImage;
	Image backButton;
	Image backImage;
	Image rowBuffer;
	
	static ResourceArchive resourceLoader;
	static String[] labels3 = new String[maxCachedImages];
	static final byte FLAG_MASK_A = 15;
	static final byte COL_COUNT = 46;
	byte lastDir;
	boolean restartFlag;
	boolean rect;
	static Sprite2 player;
	static SlotPool actorPool = new SlotPool(30);
	static SlotPool heroList=new SlotPool(6);
	static Sprite2[] allyUnits;
	static Sprite2[] enemyUnits;
	public static int offsetX2;
	public static int offsetY2;
	String[] cellText;
	byte[] cellData;
	public int level;
	int mapWidth2;
	int cellWidth;
	int cellHeight;
	static boolean busy2;
	int currentMap;
	int animTick2;
	int lastRoll;
	int spriteCount;
	int savedX,savedY; //进入全屏前的位置
	int cursorX2,cursorY2;//进入全屏前的玩家位置
	/**
	 * restoreState copies baseAtk into player.targetY and baseDef into player.targetX, so the pair
	 * is saved crosswise.
	 */
	int baseAtk,baseDef;
	byte playerLevel;//进入全屏前的方向
	public static Random random = new Random();
	public static String[] itemNames;
	public static String[] skillNames;
	static int armyCount=115;
	/**
	 * An id of -1 marks an empty slot; removeItem keeps the used slots packed at the front, and
	 * addItem clamps counts to the range 1 to 99.
	 */
	static byte[][] itemSlots = new byte[20][2];  //物品列表中的物品ID及其数目
	/**
	 * The four hp and mp arrays are indexed by hero kind, not by position in heroList.
	 */
	static int[] hpLimits = new int[6];
	static int[] hpValues = new int[6];
	static int[] mpLimits = new int[6];
	static int[] mpValues = new int[6];
	static int[] luckArray=new int[6];
	int spawnX;
	int spawnY;
	int spawnZ;
	String pendingText2;
	private static int lineCount;
	private static SlotPool lineList;
	public static int gameMode;
	public static String currentFile;
	public int[] battleOrder;
	public int[] activeOrder;
	public int[] aliveAllies;
	public int[] aliveEnemies;
	public int[] enemyTypes;
	/**
	 * Sized 6 and indexed by hero kind, so a hero keeps the same cell whatever its battle slot.
	 */
	public static int[] allyCooldowns;
	public int[] enemyCooldowns;
	public int baseLayer;
	public int battleCount;
	public int overlayColor;
	public SlotPool battleState;
	/**
	 * learnSkill treats each row as one hero's skill list, with skillCounts holding the index of
	 * the last filled cell.
	 */
	public byte[][] tileMap;
	public byte[] skillCounts;
	static boolean isFighting;
	public boolean arcVisible;
	public boolean hasSave;
	public int entryLine;
	public int allyTemp;
	public static byte[] musicFlags = new byte[2];
	public boolean needsInit;
	public int combo;
	public boolean[] canAct;
	public boolean fullScreen;
	public static boolean isPendingSave;

	/**
	 * Converts the cell coordinates to pixels, so cell (3,2) with 16x16 cells gives position
	 * (48,32). It then registers the sprite in actorPool, also in heroList when it joins the
	 * party, and raises the recruit flag for kinds 1 to 4.
	 */
	public Sprite2 createSprite(int kind, int state, int cellX, int cellY, boolean joinParty, boolean enabled, String talkScript, String eventScript) {
		spriteCount++;
		this.setGameMode(4,30);
		Sprite2 sprite = new Sprite2(kind, spriteCount);
		sprite.setState(state);
		//地图42上，类型4和61不显示
		if (stage.id == 42) {
			if (kind != 4 && kind != 61) {
				sprite.visible = true;
			} else {
				sprite.visible = false;
			}
		} else {
			sprite.visible = true;
		}
		sprite.inParty = joinParty;
		sprite.enabled = enabled;
		sprite.talkScript = talkScript;
		sprite.eventScript = eventScript;
		sprite.posX = cellX * cellWidth;
		sprite.posY = cellY * cellHeight;
		//全屏时避开玩家所在的位置
		if (fullScreen && (sprite.contains(cursorX2 + player.boxX, cursorY2 + player.boxY)
				|| sprite.contains(cursorX2 + player.boxX, cursorY2 + player.boxY + player.boxHeight)
				|| sprite.contains(cursorX2 + player.boxX + player.boxWidth, cursorY2 + player.boxY + player.boxHeight)
				|| sprite.contains(cursorX2 + player.boxX + player.boxWidth, cursorY2 + player.boxY))) {
			sprite.posY += cellHeight;
			if (!canPlace(sprite)) {
				sprite.posY -= cellHeight * 2;
			} else if (!canPlace(sprite)) {
				sprite.posX += cellWidth;
			} else if (!canPlace(sprite)) {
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
		// The state is applied a second time, after visibility, scripts and position have been
		// set.
		sprite.setState(state);
		actorPool.add(sprite);
		if (sprite.inParty) {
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
	 * currentMap is cleared to -1 before the lookup, so the reference to the battle actor is
	 * dropped even when no actor of that type exists; a negative index means not found.
	 */
	public void removeSprite(int type) {
			this.currentMap=-1;
			int index = this.indexOfType(type);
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
			hpLimits[kind] = hpValues[kind];
			mpLimits[kind] = mpValues[kind];	
			
	}

public void restoreState() {
		
		menuState = 0;
	
		// Leaves full-screen mode by putting back the view offsets and the player position and
		// direction saved when it was entered.
		if (fullScreen) {
			fullScreen = false;
			offsetX2 = savedX;
			offsetY2 = savedY;
			player.posX = cursorX2;
			player.posY = cursorY2;
			player.targetY = baseAtk;
			player.targetX = baseDef;
			player.direction = playerLevel;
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
		 for(int i=0;i<globalVars.length;i++) {
		 globalVars[i]=0;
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
		entryLine = 0;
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
		String text = archive.readText(fileName) + '\r';
		int lineStart = 0;
		lineCount = 0;
		lineList.reset();
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\r') {
				String line = new String(text.substring(lineStart, i).trim());
				// The next substring starts at this '\r', and trim removes it together with any
				// following '\n'.
				lineStart = i;
				if (line.trim().length() > 0) {
					//以'4'或'I'开头的第一行为入口
					if ((line.charAt(0) == '4' || line.charAt(0) == 'I') && entryLine == 0) {
						entryLine = lineList.getCount();
					}
					lineList.add(line);
				}
			}
		}
		if (entryLine == 0) {
			entryLine = lineList.getCount();
		}
		this.setGameMode(3,36);
		return true;
	}

private void setFlag(String name, int value) {
		globalVars[indexOfVariable(name)] = value;
	}

/**
 * Stores the three values for the spawn step, marks busy2 and switches the main loop to state 15.
 */
public void setSpawnPoint(int layor3, int orientation, int gzCount2) {
		busy2 = true;
		this.spawnX = layor3;
		this.spawnY = orientation;
		this.spawnZ = gzCount2;

		currentState = 15;

		this.setGameMode(4,32);
	
}

/**
 * cellData holds two bytes per cell after a 4-byte header, and layer selects the byte. For
 * example, with mapWidth2 20, cell (3,2) on layer 1 is position 43 and byte 43*2+4+1 = 91.
 */
public void setCellData(int layer, int x, int y, int num) {
		int position = y * this.mapWidth2 + x;
		this.cellData[position * 2 + layer+ 4] = (byte)num;
	}
public void clearCellText(int x, int y) {
	int position = y * this.mapWidth2 + x;
	// Text entries are looked up by linear cell position; a negative index means the cell has no
	// text.
	int index = this.indexOfTileId(position);
	if (index >= 0) {
		this.cellText[index] = null;
	}
	}
	
public void initFight(String stance, boolean flag) {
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
		int temp0=0;
		//与上次不同的随机数
		while (true) {
			// Math.abs of a value modulo 9 gives 0 to 8; the loop draws again until the value
			// differs from lastRoll.
			temp0 = Math.abs(random.nextInt() % 9);
			if (temp0 != lastRoll) {
				lastRoll = temp0;
				break;
			}
		}
		
		this.backImage = null;
		this.rowBuffer = null;
		System.gc();
		restartFlag = flag;
		lastDir = -1;
		isPendingSave = false;
		allyTurn=true;
		turnPhase = 0;
		actionCount2=0;
		battleCount=0;
		isFighting = false;
		this.setGameMode(5,33);
		lineList.reset();
		battleState.reset();
		// ARGB value: semi-transparent black.
		overlayColor = 0x88000000;
		Sprite2 smain = null;
		int getMain = 0;
		int eNum = 0;
		// The fight is against the map actor whose type is currentMap, unless currentMap is above
		// 1 and that actor is kind 29, which gives a random encounter instead.
		smain = getActorByType(currentMap);
		if (currentMap > 1 && getActorByType(currentMap).kind == 29) {
			smain = null;
		}
		
		if (smain != null) {
			// These leading enemy types always fight alone. Otherwise combo+1 enemies are created,
			// and getMain holds that count negated.
			if (enemyTypes[0] == 58 || enemyTypes[0] == 19 || enemyTypes[0] == 74 || enemyTypes[0] == 38 || enemyTypes[0] == 39 || enemyTypes[0] == 40 || enemyTypes[0] == 41) {
				enemyUnits = new Sprite2[1];
				getMain = -1;
			} else {
				getMain = -1 * (combo + 1);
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
			// Enemy ids run from -1 down to getMain. With combo 2, getMain is -3, which gives ids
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
				int tt0=Math.abs(random.nextInt() % enemyTypes.length);
				enemyUnits[eNum] = new Sprite2(enemyTypes[tt0], i);
				eNum++;
			}
		}		
		
		// Only the first three members of heroList fight.
		int partySize2 = heroList.getCount() < 3 ? heroList.getCount() : 3;
		
		battleOrder = new int[partySize2];
		allyUnits = new Sprite2[partySize2];
		activeOrder = new int[enemyUnits.length];
		
		allyCooldowns = new int[6];
		canAct = new boolean[6];
		digitImage = loadImage("/num.png");
		digitImage3 = loadImage("/num2.png");
		downImage = loadImage("/num3.png");
		missImage = loadImage("/miss.png");
		
		background2 = loadImage("/bj1.png");
		bgImage2 = loadImage("/bj2.png");
		effectImage1 = loadImage("/nu1.png");
		effectImage2 = loadImage("/nu2.png");
		animImage = loadImage("/nu3.png");
		jImages = new Image[2];
		jImages[0] = loadImage("/j1.png");
		jImages[1] = loadImage("/j2.png");
		
		// Cuts /bj.png into 40x31 frames.
		bjFrames = GameCanvas.splitImageMasked(loadImage("/bj.png"), 40, 31, -1);
		
		// Picks the battle background from the stage id, with fightbg4 for any stage not listed.
		if (stage.id == 1 || stage.id == 4|| stage.id == 5|| stage.id == 6 || stage.id == 7) {
			cursorImage2 = loadImage("/fightbg2.png");
		} else if (stage.id == 8 || stage.id == 9) {
			cursorImage2 = loadImage("/fightbg.png");
		} else if (stage.id == 10||stage.id ==2) {
			cursorImage2 = loadImage("/fightbg3.png");
		}else if (stage.id ==11) {
			cursorImage2 = loadImage("/fightbg2.png");
		}else if (stage.id ==12) {
			cursorImage2 = loadImage("/fightbg2.png");
		}else if (stage.id ==15) {
			cursorImage2 = loadImage("/fightbg1.png");
		}else {
			cursorImage2 = loadImage("/fightbg4.png");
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

		for (int i = 0; i < partySize2; i++) {
			int allyId = i;
			
			allyUnits[i] = (Sprite2) heroList.get(allyId);
			battleOrder[i] = -1;

			allyUnits[i].showIcon = false;
			// Battle image names come from the kind: kind 0 gives "/a1.i".
			allyUnits[i].imageName = "/a" + (allyUnits[i].kind+1) + ".i";

		}
		
		for (int i = 0; i < partySize2; i++) {
			// The multiplication happens before the division, so luck 10 gives 20/3 = 6 as the
			// starting cooldown.
			allyCooldowns[allyUnits[i].kind] = luckArray[allyUnits[i].kind] * 2 / 3;	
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
		aliveAllies = new int[partySize2 + 1];
		for (int i = 0; i < aliveAllies.length; i++) {
			if (i == 0) {
				aliveAllies[i] = partySize2;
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

public void learnSkill(byte allyId, byte skillId, boolean showGet) {
			byte slot = allyId;
			int next = this.skillCounts[slot];
			next++;
			// Skills are written at count+1, so with count 0 the first skill goes into cell 1.
			// When the row is full the skill is dropped, but the message is still shown if showGet
			// is set.
			if (next < this.tileMap[slot].length) {
				this.tileMap[slot][next] = skillId;
				this.skillCounts[slot]++;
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
					this.itemSlots[i][1] += count;
					// Counts are clamped to 99, and a resulting 0 is raised to 1.
					if (this.itemSlots[i][1] > 99) {
						this.itemSlots[i][1] = 99;
					} else if (this.itemSlots[i][1] == 0) {
						this.itemSlots[i][1] = 1;
					}
					break;
				}

				if (this.itemSlots[i][0] == -1) {
					this.itemSlots[i][0] = (byte) itemId;
					this.itemSlots[i][1] = (byte) count;
					if (this.itemSlots[i][1] > 99) {
						this.itemSlots[i][1] = 99;
					} else if (this.itemSlots[i][1] == 0) {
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
public void applyEffect(int fx, int item, int fTrack) {
		if (readGridB(item, 0) >= 98 && readGridB(item, 0) <= 114) {
			consumeItem(fx, item);
		} else if (fTrack > 0) {
			equipItem(fx, item, fTrack);
		} else {
			applyDamage(fx, item);
		}

	}

/**
 * One unit is removed from the inventory before the effect is applied and shown.
 */
public void consumeItem(int target, int item) {
		removeItem(item, 1);
		useItemOn(target, item);
		showItemEffect(target, item);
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
					int temp0=0;
					while (true) {
						temp0 = Math.abs(random.nextInt() % 9);
						if (temp0 != lastRoll) {
							lastRoll = temp0;
							break;
						}
					}
					
					fightStage = 1;

					busy2 = false;
					if (player != null) {
						player.stateIndex = 7;
					}

					pendingText2 = script;
					animTick2 = 0;
					arcVisible= false;
					hasSave = false;
					needsInit = true;
}

    
}
