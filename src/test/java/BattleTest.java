import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

/** Battles: start, commands, enemy turns, victory and defeat. */
public class BattleTest {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, RIGHT_SOFT = -7, LEFT_SOFT = -6, KEY_5 = 53;
    Phone phone;
    Class<?> game;
    Object canvas;

    @After
    public void stop() {
        phone.stop();
    }

    int stat(String name) {
        return ((Number) Phone.get(game, name)).intValue();
    }

    int field(String name) {
        return ((Number) Phone.get(canvas, name)).intValue();
    }

    int state() {
        return stat("currentState");
    }

    void waitFor(String what, BooleanSupplier c) {
        try {
            Phone.waitUntil(what, 15000, c);
        } catch (AssertionError e) {
            throw new AssertionError(what + " (state " + state() + ", mode " + stat("gameMode") + ", at " + px() + "," + py() + ")");
        }
    }

    boolean freePlay() {
        return state() == 11 && stat("gameMode") == 5;
    }

    /** Music off, the intro skipped, the title left, then the menu card given. */
    void start(int card) throws Exception {
        game = phone.gameClass("Game");
        canvas = phone.current();
        waitFor("prompt", () -> state() == 49);
        phone.tap(RIGHT_SOFT);
        waitFor("intro", () -> state() == 10);
        phone.tap(RIGHT_SOFT);
        phone.tap(FIRE);
        waitFor("title", () -> field("animTick2") >= 35);
        phone.tap(FIRE);
        for (int i = 0; i < card; i++) {
            phone.tap(RIGHT);
            waitFor("slide", () -> field("animTick2") == 0);
        }
        phone.tap(FIRE);
    }

    void newGame() throws Exception {
        phone = Phone.start("GameMidlet");
        start(0);
        waitFor("free play", this::freePlay);
    }

    Object player() {
        return Phone.get(game, "player");
    }

    static int num(Object o, String field) {
        return ((Number) Phone.get(o, field)).intValue();
    }

    int px() {
        return num(player(), "posX");
    }

    int py() {
        return num(player(), "posY");
    }

    /** Holds a direction key until the player is at the target, stops moving, or the map is left. */
    void walk(int key, BooleanSupplier there) {
        phone.press(key);
        int[] last = {px() * 1000 + py(), field("frameCounter")};
        waitFor("walk", () -> {
            if (there.getAsBoolean() || !freePlay()) return true;
            if (px() * 1000 + py() != last[0]) {
                last[0] = px() * 1000 + py();
                last[1] = field("frameCounter");
            }
            return field("frameCounter") > last[1] + 3;
        });
        phone.release(key);
    }

    void walkX(int x) {
        walk(x > px() ? RIGHT : LEFT, () -> px() == x);
    }

    void walkY(int y) {
        walk(y > py() ? DOWN : UP, () -> py() == y);
    }

    /** Waits for a message box (14) and closes it with fire once it takes keys. */
    void closeMessage() {
        waitFor("message", () -> state() == 14);
        waitFor("message shown", () -> field("choiceTimeout") <= 0 && num(Phone.get(canvas, "choicePanel"), "frameCount") > 5);
        phone.tap(FIRE);
    }

    /** Turns the talk box's pages with 5 until it closes. */
    void talkThrough() {
        waitFor("talk", () -> state() == 55);
        while (state() == 55) {
            phone.tap(KEY_5);
        }
    }

    /** The map actor of the given sprite kind. */
    Object actor(int kind) {
        Object pool = Phone.get(game, "actorPool");
        for (int i = 0; i < num(pool, "count"); i++) {
            Object a;
            try {
                a = Phone.call(pool, "get", i);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            if (a != null && num(a, "kind") == kind) return a;
        }
        return null;
    }

    int flag(String name) throws Exception {
        return ((Number) Phone.call(canvas, "lookupValue", name)).intValue();
    }

    /** Walks into the town's wild dog, whose script starts a fight with it. */
    void toFight() throws Exception {
        newGame();
        walkY(160);
        walkX(300);
        waitFor("the battle screen", () -> state() == 19);
    }

    boolean menuWaits() {
        Object menu = Phone.get(canvas, "actionPanel");
        return menu != null && (Boolean) Phone.get(menu, "active") && num(menu, "frameCount") > 3;
    }

    /** Attacks the first foe whenever the command menu waits, until the fight is over. */
    void attackUntilTheEnd() throws Exception {
        while (state() == 19) {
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
        for (int i = 0; i < n; i++) {
            phone.tap(DOWN);
        }
        phone.tap(FIRE);
    }

    int enemyHp() {
        Object[] u = (Object[]) Phone.get(game, "enemyUnits");
        return u == null ? -1 : num(u[0], "height");
    }

    @Test
    public void attacksWinTheFightAndThePostBattleScriptRemovesTheFoe() throws Exception {
        toFight();
        int gold = field("gold");
        int exp = ((int[]) Phone.get(canvas, "curSkillPoints"))[0];
        int hp = enemyHp();
        command(0);
        phone.tap(FIRE);
        waitFor("a hit", () -> enemyHp() < hp);
        attackUntilTheEnd();
        waitFor("back on the map, the foe gone", () -> freePlay() && actor(20) == null);
        assertTrue(field("gold") > gold);
        assertTrue(((int[]) Phone.get(canvas, "curSkillPoints"))[0] > exp);
    }

    @Test
    public void theFinisherNeedsThreeLivingAllies() throws Exception {
        toFight();
        command(3);
        waitFor("refused", () -> state() == 89);
        assertEquals("人数不足", ((String[]) Phone.get(canvas, "wrappedLines"))[0]);
    }

    @Test
    public void aScriptedFightCannotBeFled() throws Exception {
        toFight();
        command(4);
        waitFor("refused", () -> state() == 89);
        assertTrue(((String[]) Phone.get(canvas, "wrappedLines"))[0].startsWith("特定战斗"));
    }

    @Test
    public void enemyTurnsHitAndADefeatEndsInTheUnpaidReviveOffer() throws Exception {
        newGame();
        walkY(112);
        walkX(0);
        waitFor("the battle screen", () -> state() == 19);
        int hp = ((int[]) Phone.get(game, "hpCurrent"))[0];
        command(0);
        phone.tap(FIRE);
        waitFor("a hit", () -> ((int[]) Phone.get(game, "hpCurrent"))[0] < hp);
        attackUntilTheEnd();
        waitFor("game over", () -> state() == 89);
        assertEquals("游戏结束", ((String[]) Phone.get(canvas, "wrappedLines"))[0]);
        phone.tap(FIRE);
        assertEquals(44, state());
        assertEquals(0, field("menuIndex2"));
        phone.tap(LEFT_SOFT);
        waitFor("unpaid", () -> state() == 52);
    }
}
