/*
 * Runs a turn-based party battle and the menus around it, on top of GameCanvas. onEvent receives
 * choices from the SelectionGrid menus, matches the menu by reference, changes currentState and
 * focuses the next grid. startPhase moves the fight through numbered phases: it stores the phase,
 * repaints at once, then rolls critical, evade and group hits and gets damage through computeHit
 * and computeDamage, loading random animations on the way. Party data lives in static arrays
 * indexed by party slot (hpCurrent, mpCurrent, names) or by unit kind (equipTable, attackPower3),
 * and battleOrder[0] and activeOrder[0] name the ally and the enemy that are acting.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import tilemap.MapData;
import tilemap.MapLoader;

public class Game extends GameCanvas implements Runnable {
    SelectionGrid dialogPanel;
    SelectionGrid shopPanel;
    /**
     * Indexed by digit value; formatNumber uses it to turn each ASCII digit into its full-width
     * form.
     */
    public String[] fullWidthDigits = new String[] {"０", "１", "２", "３", "４", "５", "６", "７", "８", "９" };
    public static int actionCount2;
    public static int battleCount;
    Image[] effectImages;
    int selectedIndex2 = -1;
    String attackMessage;
    Image frameImage;
    boolean critical;
    boolean playerTurn = true;
    boolean evaded;
    MapData animation;
    Cursor animPlayer;
    public String[] skillNames2;
    /**
     * Choice 1 of the music menu puts these four values back to 133, 0, 0 and 0, the same values
     * they are declared with.
     */
    public static int alpha = 133;
    public static int alpha1 = 0;
    public static int alpha2 = 0;
    public static int alpha3 = 0;

    /**
     * Passed with as_idx to formationMenu.setPositions, giving one position for each of the five
     * formation cells.
     */
    static int[] xs_idx = {100, 81, 62, 102, 86};
    static int[] as_idx = {14,34,61,50,80};

    static byte[] art2;

    /**
     * Indexed by party slot in the addHealth and addMagic messages, so the index must be below 6.
     */
    static final String[] names =
        {"周大星", "诸葛亮", "赵云", "项羽", "岳飞", "戚继光"};

    static final String[] bgs =
        {"长坂救主", "楚汉之争", "精忠报国","英勇护国"};

    static byte currentState;
    static Image drawChar;
    static Image font;
    Image[][] iconSets;
    static DataModel res;
    static String[] messageLines = new String[Game.maxLines];
    byte pendingState;
    boolean flagA;
    byte returnState;
    static int actionState;
    boolean attacking;
    boolean drawRect;
    static boolean flag;
    boolean paused;
    static boolean attackReady;
    boolean counterPending;
    int attackPower2;
    int allyDefense;
    int[] data2;
    int[] data3;
    int hd2;
    int hd;
    int enemyDamage;
    int attackPower;
    int[] data4;
    int attackKind;
    int effectId;
    /**
     * heroList holds up to six party units and getUnit reads from it; the portrait loops take
     * their length from cache3 but fetch units from heroList, so every index below cache3's count
     * must exist in heroList.
     */
    static SlotPool cache3 = new SlotPool(3);
    static SlotPool heroList = new SlotPool(6);
    static Sprite2[] allyUnits;
    static Sprite2[] enemyUnits;
    static boolean upPressed;
    static boolean downPressed;
    static boolean leftPressed;
    static boolean rightPressed;
    static boolean switchingState;
    static boolean firePressed;
    int tickMs;
    boolean needsRedraw;
    int angerLevel;
    boolean loadSaved;
    boolean hasTarget2;
    int selectedIndex;
    int[] equipList;

    public static Random rng = new Random();

    static int armyCount = 115;
    /**
     * Rows are unit kinds and columns are four equipment slots; setFormation shows any value
     * outside 0..armyCount-1 as an empty slot.
     */
    static byte[][] equipTable = new byte[6][4];
    /**
     * Twenty item slots, each holding an item id and a count; an id of -1 marks an empty slot, and
     * the bitmapCacheA handler writes -1 when the count reaches zero.
     */
    static byte[][] memberSlots = new byte[20][2];
    /**
     * These four arrays are indexed by party slot 0..5, the same index addHealth and addMagic
     * take.
     */
    static int[] hpCurrent = new int[6];
    static int[] hpMax = new int[6];
    static int[] mpCurrent = new int[6];
    static int[] maxMp = new int[6];
    int[] attackPower3;
    int[] data;
    SelectionGrid musicMenu;
    SelectionGrid bitmapCacheA;
    SelectionGrid battleMenu;
    SelectionGrid actionPanel;
    SelectionGrid fightMenu;
    SelectionGrid dialogMenu;
    SelectionGrid formationMenu;
    SelectionGrid bitmapCacheC;
    SelectionGrid bitmapCacheD;
    SelectionGrid effectLayer;
    public static final byte DIRECTIONS = 4;

    public static int frameRate = 60;
    /**
     * battleOrder[0] is the index in allyUnits of the acting ally, and activeOrder[0] is the
     * acting enemy in enemyUnits.
     */
    public int[] battleOrder;
    public int[] activeOrder;
    /**
     * aliveAllies[0] holds a count and entries 1..count hold ally indices; startPhase picks a
     * random target from that range, so the count must be at least 1.
     */
    public int[] aliveAllies;
    public int targetIndex;
    public int actorIndex;
    int cursorIndex;
    /**
     * Screen positions indexed by ally index (battleOrder[0], actorIndex) and by enemy index
     * (targetIndex, activeOrder[0]) alike.
     */
    public final int[] unitX;
    public final int[] unitY;
    public int effectX;
    public int effectY;
    public int effectDX;
    public int effectDY;
    public SlotPool battleState;
    public boolean isBoss;
    public byte[][] grid;
    boolean flagE;
    public String helpText;
    public int itemIndex;
    public boolean keyHeld;
    /**
     * The music toggle treats memFlags[0] == 1 as music currently on and switches it the other
     * way.
     */
    public static byte[] memFlags = new byte[2];
    public int idleCounter;
    public Image backgroundImage;
    public boolean shown;
    /**
     * The ally whose defence computeDamage(1) raises by half; it is set back to -1 after each
     * enemy hit, so the bonus lasts for one hit only.
     */
    public int activeSlot;
    /**
     * True when the current attack strikes a whole side; computeDamage then fills the per-unit
     * arrays data2, data3 or data4 instead of a single value.
     */
    boolean dirty;

    /**
     * Any key release clears all four directions and fire, not just the released key; in state 75
     * it also clears keyHeld.
     */
    public void keyReleased(int keyCode) {
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        firePressed = false;
        if (currentState == 75) {
            keyHeld = false;
        }
    }

    public void refreshStatus() {
        battleState.reset();
    }

    /**
     * Index is a position in heroList; the cast assumes every entry is a Sprite2.
     */
    public Sprite2 getUnit(int index) {
        return (Sprite2) heroList.get(index);
    }

    // Shows the equipment icons of the given unit in the formation menu.
    private void setFormation(int i) {
        // The unit's kind, not its list position, picks the row in equipTable.
        byte kind = getUnit(i).kind;
        for(int j = 0; j < 4; j++) {
            // Ids below zero or at least armyCount give a null icon, so the slot is drawn empty
            // instead of indexing past iconSets[2].
            if(equipTable[kind][j]<0||equipTable[kind][j]>=armyCount)
                formationMenu.icons[j] = null;
            else{
                // iconSets[2] must already be loaded; battleMenu choice 0 loads it before it calls
                // setFormation.
                formationMenu.icons[j] = iconSets[2][equipTable[kind][j]];
            }
        }
    }

    /**
     * Builds a grid of 25-pixel cells with no frame from the images of getMenuImages.
     */
    public SelectionGrid createMenu() {
        Image[] images=getMenuImages();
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
                needsRedraw = true;
                dialogMenu=null;
                System.gc();
                // In a boss fight effectLayer gets focus whatever the restored state is.
                if(isBoss){
                    if(effectLayer!=null)
                    effectLayer.focus();
                }else if(currentState==32&&targetIndex<0){
                    bitmapCacheD.focus();
                }else if(currentState == 22){
                    bitmapCacheA.focus();
                }else if(currentState==23){
                    bitmapCacheC.focus();
                }else if (currentState==19&&actionPanel!=null&&targetIndex<0) {
                    actionPanel.focus();
                }
            }

        }else if (source == battleMenu) {
            switch (choice) {
            case 0:
                // Portraits are made again for each party member from iconSets[0] by unit kind,
                // and equipment icons are cut from a sheet of 16 by 16 cells.
                iconSets[1] = new Image[cache3.getCount()];
                iconSets[2] = GameCanvas.splitImageMasked(res.getImage("/arm.i"),16,16, -1);

                for (int i = 0; i < iconSets[1].length; i++) {
                    iconSets[1][i] = iconSets[0][getUnit(i).kind];
                }


                font = res.getImage("/ar.i");
                drawChar = this.loadImage("/num.png");

               // The five-cell formation grid starts with null icons; setFormation then fills the
               // first four with unit 0's equipment.
               Image[] h=new Image[5];
               formationMenu = new SelectionGrid(h, 0, 0, 5, 1);
               formationMenu.setPositions(xs_idx,as_idx);
               formationMenu.focus();
               formationMenu.useImageCursor();
               setFormation(0);
                break;
            case 1:
                // With no free item slot only a dialog is shown and the item list is not built.
                if(!hasFreeSlot()){
                    this.showDialog("没有任何物品", 1500);
                    break;
                }
               // Portrait icons are dropped and collected before the item list is built.
               if(iconSets[1]!=null){
                  iconSets[1]=null;
                  System.gc();

               }
                this.buildUnitList();
                break;
            case 2:
                // Portraits are rebuilt, as in choice 0, before the command menu opens for unit 0.
                iconSets[1]=new Image[cache3.getCount()];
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
        } else if (source == fightMenu) {
            switch (choice) {
            case 0:
                // After initGame the battle panels are dropped so their grids no longer match in
                // onEvent and can be collected.
                initGame();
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
                startGame(loadSaved);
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
        } else if (source == musicMenu) {
            switch (choice) {
            case 0:
                // Flips the music setting from its present value, then refreshSoundMenu updates
                // the menu.
                if (memFlags[0] == 1) {
                    setMusicEnabled(false);
                }
                else {
                    setMusicEnabled(true);
                }

                refreshSoundMenu();

                break;
            case 1:
                alpha=133;
                alpha1=0;
                alpha2=0;
                alpha3=0;
                break;
            default:
                break;
            }
        } else if (source == actionPanel) {

            switch (choice) {
            case 0:
                // Any exception from loadAnimation is discarded; actionCount2 has already gone up
                // by then.
                try {
                    actionCount2++;
                    needsRedraw = false;
                        loadAnimation(allyUnits[battleOrder[0]].kind);
                }catch(Exception e) {}
                break;
            case 1:
                actionCount2++;
                needsRedraw = false;
                openCommandMenu(battleOrder[0], 1);
                break;
            case 2: //item
                // pendingState keeps the battle state to come back to; state 23 is the one in
                // which bitmapCacheC holds focus.
                if(!hasFreeSlot()){
                    setMessage("没有任何物品", 6);
                    break;
                }
                needsRedraw = false;
                iconSets[1] = null;
                equipList = null;
                hasTarget2 = false;
                selectedIndex = 0;
                cursorIndex = 0;
                System.gc();
                pendingState = currentState;
                currentState = 23;
                buildUnitList();
                break;
            case 3:
                // needs full anger and at least three allies, none of them absent
                if (angerLevel == 100
                    && allyUnits.length >= 3) {
                    for (int i = 0; i < allyUnits.length; i++) {
                        if (allyUnits[i].onScreen) {
                            setMessage("人数不足", 6);

                            return;
                        }
                    }
                    // switchingState is true only while the state changes to 40.
                    switchingState = true;
                    currentState = 40;
                    flagE = true;
                    switchingState = false;
                }
                else if(angerLevel< 100){
                    setMessage("怒气不足", 6);

                }else{
                    setMessage("人数不足", 6);
                }

                break;
            case 4: //escape
                // When flagA is set, retreat is refused with a message.
                if (!flagA) {
                    // nextInt() % 2 is nonzero for any odd value, negative ones too, so about half
                    // of all tries fail.
                    if(rng.nextInt()%2!=0){
                        // A failed retreat penalises the acting ally, removes the selected unit,
                        // frees resources and sends control back to state 19 with the turn
                        // counted.
                        penalizeRetreat(battleOrder[0]);

                        this.showDialog("撤退失败", 1000);
                        setGameMode(3, 20);
                        removeSelectedUnit();
                        actionPanel = null;
                        releaseResources();
                        currentState = 19;
                        actionCount2++;
                        break;
                    }
                    // On success each visible ally is stopped and hidden, and its frameCount is
                    // taken from attackPower3 for its kind.
                    for (int i = 0; i < allyUnits.length; i++) {
                        if (allyUnits[i].visible) {
                            allyUnits[i].speed = 0;
                            allyUnits[i].visible = false;
                            attackPower3[allyUnits[i].kind] -= allyUnits[i].
                                frameCount;
                        }
                    }
                    needsRedraw = false;

                    loadNpcHeads(0);
                    resetFight();
                    idleCounter = 0;
                    refreshStatus();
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
        else if (source == bitmapCacheC) {
            // The chosen slot must hold an item id and a positive count; an item whose column 1 in
            // readGridB is 8 does nothing here.
            if (memberSlots[bitmapCacheC.getSelectedIndex()][0] >= 0
                && memberSlots[bitmapCacheC.getSelectedIndex()][1] > 0) {
                if (
                    readGridB(
                        memberSlots[bitmapCacheC.getSelectedIndex()][0],
                        1) == 8) {
                }
                else {
                    // Otherwise a list of party names is built so a target can be picked, and
                    // state 22 gives it focus.
                    skillNames2 = new String[heroList.getCount()];
                    for (int i = 0; i < heroList.getCount(); i++) {
                        Sprite2 s=(Sprite2) heroList.get(i);
                        skillNames2[i] =s.typeName;
                        s=null;
                    }
                    bitmapCacheA = new SelectionGrid(null, skillNames2, 0, 0, heroList.getCount(), 1,63);

                    bitmapCacheA.cellHeight = 20;
                    bitmapCacheA.cellWidth=63;
                    bitmapCacheA.originX = offsetX + 30;
                    bitmapCacheA.originY = offsetY + 50;
                    bitmapCacheA.centerVertically();
                    bitmapCacheA.centerHorizontally();
                    bitmapCacheA.resetScroll();
                    bitmapCacheA.focus();
                    currentState = 22;
                }

            }
        }
        else if (source == bitmapCacheA) {
                // caster is the item id in the chosen slot, not a unit.
                byte caster = memberSlots[bitmapCacheC.getSelectedIndex()][0];
                // This local hides the targetIndex field, so the field is not changed here.
                int targetIndex=
                bitmapCacheA.
                getSelectedIndex();
                // The item is applied only when column 2 of its row is between 0 and 57.
                if (caster >= 0&&(readGridB(caster, 2)>=0&&
                    readGridB(caster,2)<=57))
                 {
                    applyEffect(targetIndex, caster,
                                1);
                    // Using the item lowers the slot count; at zero the slot id becomes -1 and its
                    // icon is cleared, which marks the slot empty.
                    memberSlots[bitmapCacheC.getSelectedIndex()][1]--;
                    if (memberSlots[bitmapCacheC.getSelectedIndex()][1]<=0) {
                        memberSlots[bitmapCacheC.getSelectedIndex()][1] =0;
                        memberSlots[bitmapCacheC.getSelectedIndex()][0] = -1;
                        bitmapCacheC.icons[bitmapCacheC.getSelectedIndex()] = null;
                    }
                }
                if(bitmapCacheA!=null){
                    bitmapCacheA = null;
                    System.gc();
                }
                // Control always returns to the item list in state 23, whether or not the item was
                // applied.
                bitmapCacheC.focus();
                currentState =23;



        }
    }

    /**
     * Adds column 5 of the item's readGridB row to HP, capped at hpMax, and reports min(missing
     * HP, amount). For max 100, current 70 and amount 50: before = 30, HP reaches 120 and is cut
     * to 100, and the message shows 30.
     */
    public void addHealth(int index, int skill) {
        int before = 0;
        before = hpMax[index] - hpCurrent[index];
        hpCurrent[index] += readGridB(skill, 5);
        if (before > readGridB(skill, 5)) {
            before = readGridB(skill, 5);
        }
        if (hpCurrent[index] > hpMax[index]) {
            hpCurrent[index] = hpMax[index];
        }
        if (readGridB(skill, 5) > 0) {
            setMessage(names[index] + "增加了生命" + formatNumber(before) + "点",
                       6);
        }
    }

    /**
     * Same steps as addHealth using column 6 and the MP arrays: for max 40, current 35 and amount
     * 20 it reports 5 and leaves MP at 40.
     */
    public void addMagic(int index, int skill) {
        int before = 0;
        before = maxMp[index] - mpCurrent[index];
        mpCurrent[index] += readGridB(skill, 6);
        if (before > readGridB(skill, 6)) {
            before = readGridB(skill, 6);
        }
        if (mpCurrent[index] > maxMp[index]) {
            mpCurrent[index] = maxMp[index];
        }
        if (readGridB(skill, 6) > 0) {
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
        char[] digits = new char[s.length()];
        char[] chars_s = s.toCharArray();
        for (int i = 0; i < chars_s.length; i++) {
            if (chars_s[i] >= '0' && chars_s[i] <= '9') {
                x += fullWidthDigits[chars_s[i] - '0'];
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
                allyDefense = data[allyUnits[actorIndex].kind];

                // For a group hit each ally's defence is copied into data2 by its kind, for the
                // per-ally damage below.
                if (dirty) {
                    data2 = new int[allyUnits.length];
                    for (int i = 0; i < allyUnits.length; i++) {
                        data2[i] = data[allyUnits[i].kind];
                    }
                }
                // Guarding raises defence by half, for example 20 to 30.
                if(actorIndex==activeSlot){
                    allyDefense+=allyDefense/2;
                }

                // When paused the attack is first scaled by calcScaledValue with effectId.
                // Example: scaled attack 80 and defence 30 give base 50 and divisor 6, so damage
                // falls from 45 to 55.
                if(paused){
                    enemyDamage = calcScaledValue(effectId, enemyUnits[activeOrder[0]].attack) - allyDefense +
                            rng.nextInt() %
                            ((calcScaledValue(effectId, enemyUnits[activeOrder[0]].attack) - allyDefense) / 10 +
                             1 == 0 ? 1 :
                            (calcScaledValue(effectId, enemyUnits[activeOrder[0]].attack) - allyDefense) / 10 + 1);
                    // A result under 10 is replaced by a random 6 to 10.
                    if (enemyDamage < 10) {
                        enemyDamage = Math.abs(rng.nextInt()) % 5 + 6;
                    }
                }else{
                    hd2 = enemyUnits[activeOrder[0]].attack;
                    enemyDamage = (hd2) - allyDefense +
                              rng.nextInt() %
                              ((hd2 - allyDefense) / 10
                               + 1 ==
                              0 ? 1 :
                              (hd2 - allyDefense) / 10
                               + 1);
                    if (enemyDamage < 10) {
                        enemyDamage = Math.abs(rng.nextInt()) % 5 + 6;
                    }
                    // Group hits use 80% of the raw attack on each ally: attack 100 and defence 20
                    // give 80 - 20 = 60 and divisor 7, so 54 to 66.
                    if (dirty) {
                        data3 = new int[allyUnits.length];
                        for (int i = 0; i < allyUnits.length; i++) {
                            data3[i] = (hd2 * 8 / 10) -
                                data2[i] +
                                rng.nextInt() %
                                (((hd2 * 8 / 10) -
                                  data2[i]) / 10
                                 + 1 ==
                                0 ? 1 :
                                ((hd2 * 8 / 10) - data2[i]) /
                                10 + 1);
                            if (data3[i] < 10) {
                                data3[i] = Math.abs(rng.nextInt()) % 5 + 6;
                            }
                        }
                    }
                }

                if (enemyDamage <= 0) {
                    enemyDamage = Math.abs(rng.nextInt() % 10) + 10;
                }
                activeSlot = -1;
                // The message names the whole party for a group hit, otherwise the single ally;
                // the second case reads allyUnits[actorIndex], so it needs actorIndex >= 0.
                if(actorIndex>=0){
                if (dirty) {
                    attackMessage="全体血量减少" + enemyDamage;
                }
                else {
                    attackMessage=
                        allyUnits[actorIndex].typeName
                        + "血量减少" + enemyDamage;
                }
                }
            }
            else if (counterPending) {
                // Only attackKind 0 is handled. A critical multiplies the ally attack by 17/10
                // before scaling (50 becomes 85); the enemy's hitHeight is subtracted, and the
                // random divisor comes from the scaled attack, not from the difference.
                if(attackKind==0){
                    if (dirty) {
                            data4 = new int[enemyUnits.length];
                            for (int i = 0; i < enemyUnits.length; i++) {
                                hd = enemyUnits[i].hitHeight;
                                if (critical) {

                                    data4[i] = calcScaledValue(effectId,attackPower3[allyUnits[battleOrder[0]].kind]
                                                * 17 / 10) - hd +
                                                rng.nextInt() %
                                                (calcScaledValue(effectId,attackPower3[allyUnits[battleOrder[0]].kind]
                                                    * 17 / 10) / 10 +
                                                 1);
                                }
                                else {
                                    data4[i] = calcScaledValue(effectId,attackPower3[allyUnits[battleOrder[0]].kind]) -
                                                hd +
                                                rng.nextInt() %
                                                (calcScaledValue(effectId,attackPower3[allyUnits[battleOrder[0]].kind]) /
                                                 10 +
                                                 1);
                                }
                            }
                    }
                    else {
                        hd = enemyUnits[targetIndex].hitHeight;
                        if(critical ){
                            attackPower = calcScaledValue(effectId,attackPower3[allyUnits[battleOrder[0]].kind] *
                                        17 / 10) - hd + rng.nextInt() %
                                        (calcScaledValue(effectId,attackPower3[allyUnits[battleOrder[0]].kind] * 17 / 10) /
                                         10 + 1);
                        }
                        else {
                            attackPower = calcScaledValue(effectId,attackPower3[allyUnits[battleOrder[0]].kind]) -
                                        hd + rng.nextInt() %
                                        (calcScaledValue(effectId,attackPower3[allyUnits[battleOrder[0]].kind]) / 10 + 1);
                        }
                    }
                }
            }
            else {
                // Plain attack: with attack 60 and hitHeight 20, a normal hit gives 40 with
                // divisor 5 (36 to 44), and a critical gives 102 - 20 = 82 with divisor 9 (74 to
                // 90).
                attackPower2 = attackPower3[allyUnits[battleOrder[0]].kind];
                hd = enemyUnits[targetIndex].hitHeight;
                if (critical) {
                    attackPower = attackPower2 * 17 / 10 - hd;
                    attackPower += rng.nextInt() % (attackPower / 10 + 1 == 0 ? 1 : attackPower / 10 + 1);
                }
                else {
                    attackPower = attackPower2 - hd + rng.nextInt() %
                        ((attackPower2 - hd) / 10 + 1 == 0 ? 1 : (attackPower2 - hd) / 10 + 1);
                }

                // Any result of zero or less becomes 10 to 19.
                if (attackPower <= 0) {
                    attackPower = Math.abs(rng.nextInt() % 10) + 10;
                }

            }
    }

    /**
     * For an ally the power is the scaled attack plus up to a tenth either way, stored in
     * attackPower. Otherwise it calls computeDamage with mode 1 when paused and mode 0 when not,
     * and mode 0 takes the ally-side branches.
     */
    public void computeHit(int attackKind2, boolean ally) {
        int mode=0;
        if (ally) {
            attackPower = calcScaledValue(attackKind2, ally ? attackPower3[allyUnits[battleOrder[0]].kind] :
                        enemyUnits[activeOrder[0]].attack) + rng.nextInt() % (calcScaledValue(attackKind2, ally ?
                attackPower3[allyUnits[battleOrder[0]].kind] :
                enemyUnits[activeOrder[0]].attack) / 10 + 1);
        } else {
            if(paused){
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

        tickMs = 0;
        selectedIndex2 = -1;
        needsRedraw = true;
        switch (phase) {
        case 52:
            dirty = false;
            attacking=true;
            critical = false;
            // Critical is rolled from the acting ally's kind before damage is computed, because
            // computeDamage reads it.
            critical = rollChance(allyUnits[battleOrder[0]].kind);
            computeDamage(0);
            // The effect starts at the attacker, moved left by half of (enemy frame width - 30)
            // and up by (frame height - 45); a 50-pixel-wide frame moves it 10 to the left.
            // effectDX and effectDY run from the target to the attacker.
            effectX = unitX[battleOrder[0]] - (enemyUnits[targetIndex].frameWidth - 30) / 2;

            effectY = unitY[battleOrder[0]] - (enemyUnits[targetIndex].frameHeight - 45);
            effectDX = unitX[battleOrder[0]] - unitX[targetIndex];
            effectDY = unitY[battleOrder[0]] - unitY[targetIndex];
            break;
        case 53:
            drawRect = true;
            break;
        case 54:
            // the enemies strike back
            playerTurn = false;
            drawRect = false;
            attacking = false;
            // Enemy turn: ally icons are hidden, battleCount goes up, control moves to state 19
            // and one of four strike animations is chosen at random.
            releaseResources();

            for (int i = 0; i < allyUnits.length; i++) {
                allyUnits[i].showIcon = false;
            }
            battleCount++;
            currentState = 19;
            flag = true;
            animation = null;
            animPlayer = null;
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
            animPlayer = new Cursor(animation);
            System.gc();

            // The target is a random entry from 1..aliveAllies[0].
            actorIndex = aliveAllies[Math.abs(rng.nextInt() % aliveAllies[0]) + 1];
            evaded = false;
            // Evade is rolled before the group check, so an evaded attack can never become a group
            // hit.
            evaded = rollEvade(allyUnits[actorIndex].kind);
            dirty = false;
            if (!evaded) {
                // chance of an attack on the whole party
                if (Math.abs(rng.nextInt()%
                             100) <=
                    enemyUnits[activeOrder[0]].width) {
                    dirty = true;
                    actorIndex = 0;
                }
                else {
                    dirty = false;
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
            if (dirty) {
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
                animPlayer = new Cursor(animation);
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
                animPlayer = new Cursor(animation);
                System.gc();
                enemyDamage = enemyDamage * 15 / 10;
            }

            // The effect starts at the acting enemy and its vector points toward the chosen ally.
            effectX = unitX[activeOrder[0]] - (enemyUnits[activeOrder[0]].frameWidth - 30) / 2;
            effectY = unitY[activeOrder[0]] - (enemyUnits[activeOrder[0]].frameHeight - 45);
            effectDX = (unitX[actorIndex] - unitX[activeOrder[0]]);
            effectDY = (unitY[actorIndex] - unitY[activeOrder[0]]);
            break;
        case 55:
            attackReady = true;
            break;
        case 58:
                counterPending = true;
            break;
        case 59:
            // paused makes computeHit call computeDamage(1), the scaled enemy path, using the
            // enemy's hitX as effectId.
            paused = true;
            releaseResources();
            currentState = 19;

            for (int i = 0; i < allyUnits.length; i++) {
                allyUnits[i].showIcon = false;
            }
            actorIndex = aliveAllies[Math.abs(rng.nextInt() % aliveAllies[0]) + 1];

            effectId=enemyUnits[activeOrder[0]].hitX;
            computeHit(effectId,false);
            // The acting enemy loses hpCurrent equal to column 4 of readGridC row effectId, after
            // the hit is computed.
            enemyUnits[activeOrder[0]].hpCurrent -= readGridC(effectId, 4);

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
}
