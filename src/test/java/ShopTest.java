import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Shops, code shop, roulette, chapter and beast screens, mount, speed, ending, GameMenu's forms and stores,
 *  played with keys; fire cells in the first map's top wall (data/1_1/1.m.txt): column 1 gold.s, 2 badge.s,
 *  3 beast.s, 4 chapter.s, 6 end.s. Offers are paid only through the test's sms:// Connection. */
public class ShopTest {
    /**
     * Character literals such as '#', '*' and '0' are passed to tap as their char codes, so they
     * share this int key space.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LSOFT = -6, RSOFT = -7, KEY_5 = 53;
    /**
     * Only the length of this text is used, as a measure for screenTick in the ending test (two
     * ticks per character).
     */
    static final String ENDING = "戚继光：所有将士听令，为了祖国，冲锋！这天，在抗击倭寇的战场上，来自各个朝代的英雄同时参战，为了保卫他们的祖国。。。。。。。";
    Phone phone;
    Object canvas;

    @After
    public void stop() { Connection.paying = false; Connection.SENT.clear(); phone.stop(); }
    /**
     * Accepts any Number field and unboxes it; Phone.get throws AssertionError if the field is
     * missing.
     */
    int f(String name) { return ((Number) Phone.get(canvas, name)).intValue(); }
    boolean on(String name) { return (Boolean) Phone.get(canvas, name); }
    int state() { return f("currentState"); }
    byte[] saveData() { return (byte[]) Phone.get(canvas, "saveData"); }
    int[] ints(String name) { return (int[]) Phone.get(canvas, name); }
    static int num(Object o, String field) { return ((Number) Phone.get(o, field)).intValue(); }
    int px() { return num(Phone.get(canvas, "player"), "posX"); }
    int py() { return num(Phone.get(canvas, "player"), "posY"); }
    /**
     * Free play means state 11 together with gameMode 5; either one alone also occurs outside the
     * map.
     */
    boolean freePlay() { return state() == 11 && f("gameMode") == 5; }
    boolean onMap(String script) { return script.equals(Phone.get(canvas, "currentMapName")) && freePlay(); }

    /** Taps the keys, then checks name, value, ...: a game field, or "#id" for the count of item id in the bag. */
    void keys(int[] codes, Object... nameValue) {
        for (int c : codes) phone.tap(c);
        for (int i = 0; i < nameValue.length; i += 2) {
            String n = (String) nameValue[i];
            // The expected value is compared as an object with the int boxed to Integer, so
            // expectations must be written as int literals. For example "#98", 3 compares held(98)
            // with 3.
            assertEquals(n, nameValue[i + 1], n.startsWith("#") ? held(Integer.parseInt(n.substring(1))) : f(n));
        }
    }
    static int[] k(int... codes) { return codes; }
    void waitFor(String what, BooleanSupplier c) {
        // Allows 30 s, twice Play's limit; on timeout the error is rethrown with the current state
        // and gameMode appended.
        try { Phone.waitUntil(what, 30000, c); }
        catch (AssertionError e) { throw new AssertionError(what + " (state " + state() + ", mode " + f("gameMode") + ")"); }
    }
    Object onEvent(Callable<Object> c) {
        Object[] out = new Object[1];
        // Checked exceptions are wrapped because a handler must be a Runnable. If the MIDlet is
        // destroyed meanwhile, out[0] stays null.
        phone.onEventThread(() -> { try { out[0] = c.call(); } catch (Exception e) { throw new RuntimeException(e); } });
        return out[0];
    }
    void boot() {
        phone = Phone.start("GameMidlet");
        // Read straight after start: Phone.start has already synced, so the canvas set in startApp
        // is current.
        canvas = phone.current();
        waitFor("prompt", () -> state() == 49);
    }

    /** Music off, intro skipped, title left, "new game" card: the first map with 100 gold. */
    void newGame() {
        boot();
        // At the prompt (49) the right soft key turns music off and moves on to the intro (10).
        phone.tap(RSOFT);
        waitFor("intro", () -> state() == 10);
        keys(k(RSOFT, FIRE));
        waitFor("title", () -> f("screenTick") >= 35);
        // The first FIRE leaves the title and the second picks card 0, the new game.
        keys(k(FIRE, FIRE));
        waitFor("free play", this::freePlay);
    }
    void walk(int key, BooleanSupplier there) {
        phone.press(key);
        // Position packed as px*1000+py, so (32, 300) becomes 32300; this stays unique while py is
        // below 1000.
        int[] last = {px() * 1000 + py(), f("frameCounter")};
        waitFor("walk", () -> {
            if (there.getAsBoolean() || !freePlay()) return true;
            if (px() * 1000 + py() != last[0]) { last[0] = px() * 1000 + py(); last[1] = f("frameCounter"); }
            // Ends the wait when the position has not changed for more than 3 frames, so walking
            // into a wall returns instead of timing out.
            return f("frameCounter") > last[1] + 3;
        });
        phone.release(key);
    }
    /** Walks below the fire cell of column col in the top wall and presses 5. */
    void fireCell(int col) {
        // Fire cells sit at x = col*16, so column 1 is x 16. The walk goes sideways first, then up
        // to row 0.
        walk(col * 16 > px() ? RIGHT : LEFT, () -> px() == col * 16);
        walk(UP, () -> py() == 0);
        // Pressing 5 while standing under the cell runs its script.
        phone.tap(KEY_5);
    }
    /** Taps the keys, then the message box (89) text; a key closes it. */
    String message(int... codes) {
        keys(codes);
        waitFor("message", () -> state() == 89);
        // The wrapped lines are joined without separators, so a message split over several lines
        // still equals the whole string.
        return String.join("", (String[]) Phone.get(canvas, "wrappedLines"));
    }
    /** gold.s (5 1000,true) gives 1000 gold with a message. */
    void gold1000() {
        fireCell(1);
        assertEquals("得到：１０００金钱", message());
        phone.tap(FIRE);
        waitFor("free play", this::freePlay);
        // The new game's 100 gold plus 1000 from gold.s gives 1100.
        keys(k(), "gold", 1100);
    }
    int held(int id) {
        // Each slot holds {id, count}; the first slot with a matching id wins, and 0 means the
        // item is not held.
        for (byte[] s : (byte[][]) Phone.get(canvas, "itemSlots")) if (s[0] == id) return s[1];
        return 0;
    }
    /** Bag slots {id, count, ...}, the rest empty. */
    void bag(int... idCount) {
        byte[][] slots = (byte[][]) Phone.get(canvas, "itemSlots");
        for (int i = 0; i < slots.length; i++)
            for (int j = 0; j < 2; j++) slots[i][j] = (byte) (2 * i < idCount.length ? idCount[2 * i + j] : -1);
    }

    // ---- 1. shops ----
    @Test
    public void theGoldShopBuysWithGoldAndSellsFromTheBag() {
        newGame();
        gold1000();
        keys(k(RSOFT), "currentState", 41, "shopMode", 0);            // level 0: gold shop row 0
        keys(k(DOWN, DOWN, FIRE), "unitPrice", 60);                   // row 2: 药草 (98)
        // 13 at 60 gives a price of 780, matching the quantity shown.
        keys(k(RIGHT, RIGHT, RIGHT, DOWN), "quantity", 13, "price", 780);
        assertEquals("已购买：药草３个", message(UP, FIRE));
        // UP brings the quantity to 3 before buying: 1100 - 3*60 = 920.
        keys(k(), "gold", 920, "#98", 3);
        assertEquals("未购买任何物品", message(FIRE, UP, UP, FIRE, FIRE));   // row 0 (止血散, not held): quantity 0
        keys(k(), "gold", 920, "#100", 0);
        keys(k(FIRE, RIGHT));                                         // sell tab
        assertTrue(on("secondStepOpen"));
        assertArrayEquals(new int[] {0}, ints("equipList"));
        assertEquals("得到金钱：６０", message(FIRE, RIGHT, FIRE));          // 2 at half price
        // Two were sold at 30 each: 920 + 60 = 980, and 3 - 2 leaves 1.
        keys(k(), "gold", 980, "#98", 1);
        keys(k(FIRE, RSOFT), "currentState", 11);
    }

    @Test
    public void script20OpensTheBadgeShopThatDealsInBadges() {
        newGame();
        Phone.set(canvas, "badges", 100);                             // badges come from paid offers: set for this test
        fireCell(2);                                                  // badge.s: 2 0
        waitFor("badge shop", () -> state() == 41);
        // Two keys at 20 badges each give a price of 40.
        keys(k(FIRE, RIGHT, RIGHT), "shopMode", 4, "price", 40);      // row 0: 铜钥匙 (60), 20 badges
        assertEquals("已购买：铜钥匙２个", message(FIRE));
        // 100 - 40 = 60 badges; gold stays at 100 because this shop charges only badges.
        keys(k(), "badges", 60, "gold", 100, "#60", 2);
        // Half of 20 is 10: 60 + 10 = 70.
        keys(k(FIRE, LEFT, FIRE, FIRE), "badges", 70, "#60", 1);      // sell one for half the price
        keys(k(FIRE, LEFT, FIRE, UP), "quantity", 98);              // buy tab: -10 wraps to the room left
        assertEquals("徽章不够，您可以在秘籍商城获得更多徽章", message(FIRE));
        keys(k(), "badges", 70);
    }

    @Test
    public void quantityPriceAndBagRules() {
        newGame();                                                    // gold and bag set by reflection: rule test
        Phone.set(canvas, "gold", 1000);
        bag(100, 95);
        // 95 held leaves room for 4 more in a stack of 99, so 4*310 = 1240.
        keys(k(RSOFT, FIRE, LEFT), "quantity", 4, "price", 4 * 310);  // 止血散 (310), 95 held: -1 wraps to the room
        keys(k(RIGHT), "quantity", 0);
        keys(k(DOWN), "quantity", 0);
        keys(k(RSOFT, DOWN, FIRE, UP), "quantity", 99);             // 还魂丹 not held, a free slot
        keys(k(DOWN), "quantity", 0);
        phone.tap(RSOFT);
        int[] full = new int[40];
        // Twenty slots, each holding one of item ids 0 to 19, so no slot is free.
        for (int i = 0; i < 20; i++) { full[2 * i] = i; full[2 * i + 1] = 1; }
        bag(full);
        assertEquals("物品栏已满", message(FIRE, RIGHT, FIRE));            // full bag: nothing added, nothing paid
        // A full bag charges nothing: gold stays at 1000.
        keys(k(), "gold", 1000, "#101", 0);
        bag(98, 2, 60, 1, 99, 1);
        keys(k(FIRE, RIGHT));                                         // message closed; sell list skips the story item
        assertArrayEquals(new int[] {0, 2}, ints("equipList"));
        keys(k(FIRE, LEFT), "quantity", 0);
        keys(k(LEFT), "quantity", 2);                               // below 0 wraps to the held count
        keys(k(RIGHT), "quantity", 1);
        assertEquals("得到金钱：６０", message(RIGHT, FIRE));
        phone.tap(FIRE);
        int[] list = ints("equipList");                               // the emptied stack leaves, 金创药 stays
        assertEquals(1, list.length);
        // The one remaining entry points at the slot holding id 99.
        assertEquals(99, ((byte[][]) Phone.get(canvas, "itemSlots"))[list[0]][0]);
    }

    // ---- 2. code shop, 5. mount ----
    /** From the offer (44): left soft, the sending screen (45), then the result (46) or the refusal (52). */
    void send() {
        keys(k(LSOFT), "currentState", 45);
        // State 45 lasts while the send runs; the wait ends on either outcome.
        waitFor("sent", () -> state() != 45);
    }

    @Test
    public void eachCodeShopEntryLeadsToItsOfferAndUnpaidToTheAd() {
        newGame();
        phone.tap('#');
        for (int e = 0; e < 9; e++) {
            // Entry e opens offer 44 with menuIndex2 e+3; right soft returns to the list (48) and
            // DOWN moves to entry e+1.
            keys(k(FIRE), "currentState", 44, "menuIndex2", e + 3);
            keys(k(RSOFT, DOWN), "currentState", 48, "selectedIndex", e + 1);
        }
        keys(k(UP, FIRE));
        send();
        keys(k(), "currentState", 52);
        // Byte 2 of the save stays 0 without payment; the mount test shows it becomes 1 after a
        // paid send.
        assertEquals(0, saveData()[2]);
        assertTrue(Connection.SENT.isEmpty());
        keys(k(FIRE), "currentState", 53);
        assertNotNull(Phone.get(canvas, "moreImage"));
        phone.press(LSOFT);                                           // the download link, then quit
        waitFor("quit", phone::isDestroyed);
        // Exactly one platformRequest is recorded; Phone answers it with false.
        assertEquals(1, phone.platformRequests.size());
    }

    @Test
    public void sentMessagesPayTheCodeShopRewards() {
        Connection.paying = true;
        newGame();
        phone.tap('#');
        int level = ints("heroLevels")[0];
        // Indexed by entry: entry 0 needs 5 sends, entry 7 needs 3 and each other entry 1, so 5 +
        // 7 + 3 = 15 as checked below.
        int[] sends = {5, 1, 1, 1, 1, 1, 1, 3, 1};
        for (int e = 1; e <= 9; e++) {
            // e % 9 keeps 1 to 8 unchanged and maps 9 to 0.
            int entry = e % 9;                                        // entry 0 (buy outright) last: it unlocks all
            while (f("selectedIndex") != entry) phone.tap(DOWN);
            for (int i = 0; i < sends[entry]; i++) {
                keys(k(FIRE), "currentState", 44);
                send();
                // Left soft on the result screen returns to the list (48).
                keys(k(LSOFT));
            }
            assertEquals("entry " + entry, 48, state());
        }
        assertEquals(15, Connection.SENT.size());
        assertTrue(Connection.SENT.get(0).startsWith("sms://SMS_GATE_NUMBER|LSOSMS_PRODUCT_CODE"));
        keys(k(), "gold", 100 + 5000 + 5000, "badges", 100 + 500 + 200);
        assertEquals(Arrays.asList(30, 30), Arrays.asList(held(108), held(109)));
        assertTrue(ints("heroLevels")[0] >= level + 2);
        assertArrayEquals(new byte[] {2, 1, 1, 1, 1, 3, 5}, saveData());
    }

    @Test
    public void theMountIsLockedUntilBought() {
        newGame();
        keys(k('0'), "currentState", 44, "menuIndex2", 11);
        keys(k(RSOFT), "currentState", 11);
        Connection.paying = true;
        phone.tap('0');
        send();
        keys(k(LSOFT), "currentState", 11);
        assertEquals(1, saveData()[2]);
        // Left to x 32, then down to y 300, leaves /1.m for the field script /2.s.
        walk(LEFT, () -> px() == 32);                                 // no mount in town (/1.m): to the field
        walk(DOWN, () -> py() == 300);
        waitFor("the field", () -> onMap("/2.s"));
        assertFalse(on("ignoreBounds"));
        phone.tap('0');
        assertTrue(on("ignoreBounds"));
        assertEquals(46, num(Phone.get(canvas, "player"), "frameWidth"));
    }

    // ---- 3. roulette ----
    @Test
    public void theRouletteTakes500GoldFillsTheWheelStopsAndPaysOut() {
        newGame();
        gold1000();
        keys(k('#', UP, FIRE), "currentState", 51);                   // entry 9
        keys(k(FIRE), "gold", 600, "gambleRoll", 101);
        // Cloned so that later changes to the wheel do not alter the copy used to read the result.
        int[] kinds = ints("randomKinds").clone();
        int[] perKind = new int[5];
        // Indexes 0 to 4; a kind outside that range would throw ArrayIndexOutOfBoundsException.
        for (int kind : kinds) perKind[kind]++;                       // the caps (5, 5, 4, 3, 3) fill all 20 slots
        assertArrayEquals(new int[] {5, 5, 4, 3, 3}, perKind);
        // Waits until the wheel has moved past index 2 before FIRE stops it; gambleRoll then drops
        // from 101 to at most 99.
        waitFor("turning", () -> f("selectedIndex") > 2);
        phone.tap(FIRE);
        assertTrue(f("gambleRoll") <= 99);
        waitFor("stopped", () -> f("gambleRoll") == 0 && Phone.get(canvas, "resultText") != null);
        String result = (String) Phone.get(canvas, "resultText");
        int kind = kinds[f("selectedIndex")];
        // Everything but full-width digits is stripped. Integer.parseInt accepts those digits
        // through Character.digit, so a result containing "１２０" adds 120.
        if (kind == 1) keys(k(), "gold", 600 + Integer.parseInt(result.replaceAll("[^０-９]", "")));
        else if (kind == 0) assertTrue(result.startsWith("得到经验"));
        else assertTrue(result, result.matches("得到：.+[０-９]个") && ((byte[][]) Phone.get(canvas, "itemSlots"))[0][0] >= 0);
        phone.tap(FIRE);
        assertNull(Phone.get(canvas, "resultText"));
        assertFalse(on("secondStepOpen"));
        phone.tap(RSOFT);
        // Right soft leaves the roulette and saves, and the dialog's first line confirms it.
        assertEquals("游戏已保存", ((String[]) Phone.get(canvas, "dialogLines"))[0]);
    }

    @Test
    public void theRouletteWithTooLittleGoldOffersGoldAndUnpaidQuits() {
        newGame();
        // With 100 gold, below the 500 stake, FIRE on the roulette leads to the gold offer (44).
        keys(k('#', UP, FIRE, FIRE, FIRE), "currentState", 44, "menuIndex2", 4);  // 100 gold: the offer, then prompt 4
        keys(k(RSOFT), "currentState", 51);
        keys(k(FIRE, FIRE));
        send();
        keys(k(FIRE), "currentState", 53);
        phone.press(RSOFT);                                           // opened from the game, not the title: quits
        waitFor("quit", phone::isDestroyed);
        assertTrue(phone.platformRequests.isEmpty());
    }

    // ---- 4. chapter select and beast challenge, 6. speed ----
    @Test
    public void theChapterScriptOpensChapterSelectAndTheLevelPicksTheGoldShop() {
        newGame();
        fireCell(4);                                                  // chapter.s: ]6, 2 2
        waitFor("chapters", () -> state() == 43);
        // Chapter 1 sets level 6, and the shop opened below then uses shopMode 3.
        keys(k(DOWN, FIRE, FIRE), "level", 6);                        // chapter 1: /load3.s
        waitFor("the field", () -> onMap("/2.s"));
        keys(k(RSOFT), "currentState", 41, "shopMode", 3);
    }

    @Test
    public void theBeastScriptOpensTheChallengeAndAFight() {
        newGame();
        fireCell(3);                                                  // beast.s: 2 1
        waitFor("beasts", () -> state() == 42);
        keys(k(DOWN, FIRE, FIRE), "currentState", 8);
        assertEquals(40, ints("enemyTypes")[0]);
        waitFor("fight", () -> state() == 19);
    }

    @Test
    public void starCyclesTheSpeedInAnyState() {
        newGame();
        // Each '*' advances gameSpeed through 1, 2 and 3: 2, 3, 1, then 2 again across the four
        // states.
        keys(k('*'), "gameSpeed", 2);                                 // map
        keys(k(RSOFT, '*'), "currentState", 41, "gameSpeed", 3);      // shop
        keys(k(RSOFT, '#', '*'), "currentState", 48, "gameSpeed", 1);  // code shop
        keys(k(UP, FIRE, '*'), "currentState", 51, "gameSpeed", 2);   // roulette
    }

    // ---- 7. ending ----
    @Test
    public void theLastScriptShowsTheEndingThenTheTitle() {
        newGame();
        fireCell(6);                                                  // end.s: \2
        waitFor("ending", () -> state() == 47);
        phone.tap(FIRE);                                              // while typing: the whole text
        // FIRE during typing shows the whole text at once, so screenTick jumps to at least twice
        // the length.
        assertTrue(f("screenTick") >= ENDING.length() * 2);
        // Then waits about 20 characters' worth of ticks past the full text.
        waitFor("the end", () -> f("screenTick") / 2 > ENDING.length() + 20);
        keys(k(FIRE), "currentState", 103);
        waitFor("title", () -> f("screenTick") >= 35);
        keys(k(FIRE), "currentState", 101);
    }

    // ---- 8. GameMenu ----
    void assertForm(Object menu, String call, String title, String... commands) throws Exception {
        // The show call runs on the event thread because it changes what the Display shows.
        onEvent(() -> Phone.call(menu, call));
        waitFor(call, () -> phone.current() instanceof Form && title.equals(((Form) phone.current()).getTitle()));
        Vector<?> cmds = (Vector<?>) Phone.call(phone.current(), "getCommands");
        // Command labels are compared in order, so the order in which the form adds its commands
        // matters.
        assertArrayEquals(commands, cmds.stream().map(c -> ((Command) c).getLabel()).toArray());
    }
    /** Sets stageScore, calls saveStage or loadStage, answers the STAGE record. */
    int stage(Object menu, int score, String call) {
        // stageScore is a byte field, so the value is narrowed before it is set.
        Phone.set(menu, "stageScore", (byte) score);
        onEvent(() -> Phone.call(menu, call));
        // Reads the first byte of record 1 in STAGE on the event thread; the store belongs to this
        // phone's fresh in-memory record store manager.
        return ((byte[]) onEvent(() -> RecordStore.openRecordStore("STAGE", false).getRecord(1)))[0];
    }

    @Test
    public void gameMenuFormsStageStoreAndSms() throws Exception {
        boot();
        Object menu = Phone.get(canvas, "gameData");
        assertForm(menu, "showGameOver", "游戏结束", "排名", "复活");
        assertForm(menu, "showExitPrompt", "是否退出游戏？", "排名", "取消");
        assertForm(menu, "showRankMenu", "排名", "排名", "退出");
        assertEquals(1, stage(menu, 0, "saveStage"));                 // an empty store keeps 1
        assertEquals(7, stage(menu, 7, "saveStage"));
        // 8 beats the stored 7, so loadStage unlocks, keeps 8 and raises the message checked
        // below.
        assertEquals(8, stage(menu, 8, "loadStage"));                 // 8 beats 7: unlocked, kept, asked via setMessage
        assertFalse((Boolean) Phone.get(menu, "stageLocked"));
        assertTrue(message().startsWith("您想进入下一关吗？"));
        assertEquals(8, stage(menu, 8, "loadStage"));                 // 8 does not beat 8
        assertTrue((Boolean) Phone.get(menu, "stageLocked"));
        assertEquals(false, onEvent(() -> Phone.call(menu, "sendSms", "10", "x")));
        Connection.paying = true;
        assertEquals(true, onEvent(() -> Phone.call(menu, "sendSms", "10", "x")));
        assertEquals(Arrays.asList("sms://10|LSOx"), Connection.SENT);
    }
}
