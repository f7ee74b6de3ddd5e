/*
 * Drives the game through fights with key taps and checks the outcome by reading the game's and
 * canvas's fields by name. toFight and toTheStrongFoe walk into scripted foes and wait for state
 * 19, the battle screen. command waits until the command menu is ready and then moves down to an
 * entry. attackUntilTheEnd and attackUntilHurt repeat that until the state leaves 19 or the
 * leader's hp changes. The tests then check rewards, refusals, formation swaps, mp cost, item use
 * and the defeat path, and aFinishedEffectStartsOneFollowUpEffect steps a ParticleSystem by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Battles: start, commands, enemy turns, victory and defeat. */
public class BattleTest extends Play {

    /** Walks into the town's wild dog, whose script starts a fight with it. */
    void toFight() throws Exception {
        // toFight begins with its own new game, so each test that calls it starts from the first
        // map's opening position.
        newGame();
        walkY(160);
        walkX(300);
        waitFor("the battle screen", () -> state() == 19);
    }

    /** Walks from the map into the town's strong foe, whose script starts a fight with it. */
    void toTheStrongFoe() {
        // Unlike toFight this starts no game, so the caller must already be in free play on the
        // first map, either after newGame or after an earlier fight.
        walkY(112);
        walkX(0);
        waitFor("the battle screen", () -> state() == 19);
    }

    boolean menuWaits() {
        // The menu counts as waiting only once it exists, is active and has run more than three
        // frames, so taps are not sent while it is still opening.
        Object menu = Phone.get(canvas, "actionPanel");
        return menu != null && (Boolean) Phone.get(menu, "active") && num(menu, "frameCount") > 3;
    }

    /** Attacks the first foe whenever the command menu waits, until the fight is over. */
    void attackUntilTheEnd() throws Exception {
        // Polls every 200 ms and ends only when the state leaves 19, whether the fight was won or
        // lost.
        while (state() == 19) {
            if (menuWaits()) {
                // Entry 0 is the attack, and the extra FIRE picks the first foe as its target.
                command(0);
                phone.tap(FIRE);
            }
            Thread.sleep(200);
        }
    }

    /** Attacks whenever the command menu waits, until a foe has hurt the leader below hp. */
    void attackUntilHurt(int hp) throws Exception {
        // Compares the leader's current hp for equality, so any change to hp[0] ends the loop, as
        // does the end of the fight.
        while (state() == 19 && table("hpCurrent")[0] == hp) {
            if (menuWaits()) {
                command(0);
                phone.tap(FIRE);
            }
            Thread.sleep(200);
        }
    }

    /** Waits until the command menu waits for the player, then picks entry n. */
    void command(int n) {
        waitFor("the command menu", this::menuWaits);
        // Each DOWN moves one entry, so command(3) taps DOWN three times before FIRE; the tests
        // use 0 attack, 1 skill, 2 item, 3 finisher and 4 flee.
        for (int i = 0; i < n; i++) {
            phone.tap(DOWN);
        }
        phone.tap(FIRE);
    }

    int enemyHp() {
        Object[] u = (Object[]) Phone.get(game, "enemyUnits");
        // Gives -1 while enemyUnits is still null, so waitFor conditions can run before the fight
        // has set up its foes; only the first foe is read.
        return u == null ? -1 : num(u[0], "hp");
    }

    @Test
    public void attacksWinTheFightAndThePostBattleScriptRemovesTheFoe() throws Exception {
        toFight();
        // Gold, the leader's exp and the foe's hp are recorded before the first command so the
        // later checks can compare against them.
        int gold = field("gold");
        int exp = ((int[]) Phone.get(canvas, "expPoints"))[0];
        int hp = enemyHp();
        command(0);
        phone.tap(FIRE);
        // Waiting for one hit first shows that a single attack lands before the loop takes over.
        waitFor("a hit", () -> enemyHp() < hp);
        attackUntilTheEnd();
        // actor 20 being null means the post-battle script removed the foe from the map.
        waitFor("back on the map, the foe gone", () -> freePlay() && actor(20) == null);
        assertTrue(field("gold") > gold);
        assertTrue(((int[]) Phone.get(canvas, "expPoints"))[0] > exp);
    }

    @Test
    public void aSecondFightOnTheSameMapOpensItsCommandMenuAndEnds() throws Exception {
        toFight();
        attackUntilTheEnd();
        waitFor("back on the map", () -> freePlay() && actor(20) == null);
        // The second fight starts straight from the map after the first, with no new game between
        // them.
        toTheStrongFoe();
        waitFor("its command menu", this::menuWaits);
        assertNull("the first fight's rewards are gone", Phone.get(canvas, "dialogMenu"));
        attackUntilTheEnd();
        // State 89 is the message box, which this fight ends in.
        waitFor("its end", () -> state() == 89);
    }

    @Test
    public void threeHeroesWhoJoinedInTheStorySwapPlacesAndUseTheFinisher() throws Exception {
        newGame();
        walkX(192);
        walkY(0);
        talkThrough();
        waitFor("free play", this::freePlay);
        walkY(112);
        walkX(300);
        talkThrough();
        // The two talks in the story each add a hero, so the party holds three when this wait
        // ends.
        waitFor("three heroes", () -> freePlay() && num(Phone.get(game, "heroList"), "count") == 3);
        for (int key : new int[] {LEFT_SOFT, DOWN, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE}) {
            phone.tap(key);                               // the formation page: the second and third swap
        }
        Object heroes = Phone.get(game, "heroList");
        // After the swap the second slot holds kind 2 and the third holds kind 1, the reverse of
        // the order in which they joined.
        assertEquals(2, num(Phone.call(heroes, "get", 1), "kind"));
        assertEquals(1, num(Phone.call(heroes, "get", 2), "kind"));
        phone.tap(RIGHT_SOFT);
        phone.tap(RIGHT_SOFT);
        waitFor("free play", this::freePlay);
        walkY(160);
        walkX(0);
        waitFor("the battle screen", () -> state() == 19);
        // With three living heroes the finisher runs: effect 32 plays and angerLevel falls below
        // 100.
        command(3);
        waitFor("the finisher", () -> field("effectId") == 32 && field("angerLevel") < 100);
        waitFor("back on the map, the foe gone", () -> freePlay() && actor(20) == null);
    }

    @Test
    public void theFinisherNeedsThreeLivingAllies() throws Exception {
        toFight();
        // Only the starting hero is in the party here, so the finisher is refused with a message
        // box.
        command(3);
        waitFor("refused", () -> state() == 89);
        assertEquals("人数不足", ((String[]) Phone.get(canvas, "wrappedLines"))[0]);
    }

    @Test
    public void aScriptedFightCannotBeFled() throws Exception {
        toFight();
        // Entry 4 is flee, which a scripted fight turns down with a message.
        command(4);
        waitFor("refused", () -> state() == 89);
        assertTrue(((String[]) Phone.get(canvas, "wrappedLines"))[0].startsWith("特定战斗"));
    }

    @Test
    public void enemyTurnsHitAndADefeatEndsInTheUnpaidReviveOffer() throws Exception {
        newGame();
        toTheStrongFoe();
        int hp = table("hpCurrent")[0];
        // The strong foe is fought from a fresh game, so its attacks lower the leader's hp before
        // the party falls.
        attackUntilHurt(hp);
        assertTrue(table("hpCurrent")[0] < hp);
        attackUntilTheEnd();
        waitFor("game over", () -> state() == 89);
        assertEquals("游戏结束", ((String[]) Phone.get(canvas, "wrappedLines"))[0]);
        // FIRE closes the game-over message and opens the offer screen (44) on its first entry;
        // LEFT_SOFT leads on to state 52.
        phone.tap(FIRE);
        assertEquals(44, state());
        assertEquals(0, field("menuIndex2"));
        phone.tap(LEFT_SOFT);
        waitFor("unpaid", () -> state() == 52);
    }

    @Test
    public void aFinishedEffectStartsOneFollowUpEffect() throws Exception {
        newGame();
        Object effects = Phone.get(canvas, "particleEffects");
        Object effect = phone.gameClass("ParticleSystem").getConstructor(Image[].class, int.class, int.class)
                .newInstance(new Image[] {Image.createImage(2, 2)}, 3, 2);   // generations 2: one follow-up
        for (int i = 0; i < 3; i++) {
            // Three particles are added to the system by hand before it is stepped.
            Phone.call(effect, "addParticle", i, 0, 0, 0, 0, 0);
        }
        int count = num(effects, "count");
        while (!(Boolean) Phone.get(effect, "finished")) {
            Phone.call(effect, "advanceFrame");
        }
        // Exactly one new effect joins particleEffects once the first has finished.
        assertEquals(count + 1, num(effects, "count"));
    }

    int[] table(String name) {
        // Reads one of the game's static int arrays; index 0 belongs to the party leader.
        return (int[]) Phone.get(game, name);
    }

    @Test
    public void aLearnedSkillCostsMpAndHitsTheFoe() throws Exception {
        toFight();
        int mp = table("mpCurrent")[0], hp = enemyHp();
        command(1);
        // State 32 is the skill list; FIRE once picks the first skill and once more picks its
        // target.
        waitFor("the skill list", () -> state() == 32 && num(Phone.get(canvas, "commandMenu"), "frameCount") > 3);
        phone.tap(FIRE);
        phone.tap(FIRE);
        waitFor("the skill", () -> table("mpCurrent")[0] < mp && enemyHp() < hp);
        // The first learned skill costs exactly 5 mp.
        assertEquals(mp - 5, table("mpCurrent")[0]);
    }

    @Test
    public void aPotionHealsTheChosenAllyAndLeavesTheBag() throws Exception {
        toFight();
        byte[][] bag = (byte[][]) Phone.get(game, "itemSlots");
        bag[0][0] = 98;                                   // two herbs, as a shop visit leaves them
        bag[0][1] = 2;
        // The live array is halved in place, so the game itself sees the lower hp.
        int hurt = table("hpCurrent")[0] /= 2;            // hurt, as a foe's bite leaves the leader
        // The command is only given once activeOrderTail is non-negative, so the foe's turn has
        // been queued first.
        waitFor("the foe's turn queued", () -> field("activeOrderTail") >= 0);
        command(2);
        waitFor("the item list", () -> state() == 23);
        // The pause lets the item list finish opening before the taps that pick the herb and then
        // the ally.
        Thread.sleep(500);
        phone.tap(FIRE);
        phone.tap(FIRE);
        waitFor("healed", () -> table("hpCurrent")[0] > hurt);
        // One of the two herbs is used up, so the stack drops from 2 to 1.
        assertEquals(1, bag[0][1]);
    }
}
