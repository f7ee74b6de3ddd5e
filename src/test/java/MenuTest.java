import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The party menu that the left soft key opens on the map: its jobs, then the equip rules, stacks and a full bag. */
public class MenuTest {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int HERB = 98, CAP = 36, LEATHER_CAP = 37, FAN = 4, WOODEN_SWORD = 0, SABRE = 3, STARTED = 400;
    Phone phone;
    Class<?> game;
    Object canvas;

    @After public void stop() { phone.stop(); }

    Object get(String name) { return Phone.get(canvas, name); }
    int num(String name) { return num(canvas, name); }
    int num(Object o, String name) {
        Object v = Phone.get(o, name);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }
    int[] ints(String name) { return (int[]) get(name); }
    byte[][] bag() { return (byte[][]) get("itemSlots"); }
    byte[][] worn() { return (byte[][]) get("equipTable"); }
    int state() { return num("currentState"); }
    boolean freePlay() { return state() == 11 && num("gameMode") == 5; }
    String skill(int kind, int i) { return ((String[]) get("skillNames"))[((byte[][]) get("heroSkills"))[kind][i]]; }
    String label(int i) { return ((String[]) Phone.get(get("recordMenu"), "labels"))[i]; }
    /** Presses and releases each key in turn; each has been handled on return. */
    MenuTest keys(int... codes) { for (int c : codes) phone.tap(c); return this; }
    /** Each named field of the game (currentState, rowIndex, ...) has the given value. */
    void expect(String names, int... values) {
        String[] n = names.split(" ");
        for (int i = 0; i < n.length; i++) assertEquals(n[i], values[i], num(n[i]));
    }
    void waitFor(String what, BooleanSupplier c) {
        try { Phone.waitUntil(what, 15000, c); }
        catch (AssertionError e) { throw new AssertionError(what + " (state " + state() + ", mode " + num("gameMode") + ")"); }
    }
    interface Step { void run() throws Exception; }
    /** Runs step on the game's event thread and returns what it threw (a called method's own exception). */
    Throwable onGame(Step step) {
        Throwable[] thrown = new Throwable[1];
        phone.onEventThread(() -> {
            try { step.run(); }
            catch (InvocationTargetException e) { thrown[0] = e.getCause(); }
            catch (Exception e) { thrown[0] = e; }
        });
        return thrown[0];
    }
    /** Music off, the intro skipped, the title left, a new game: free play on the first map. */
    @Before
    public void newGame() throws Exception {
        phone = Phone.start("GameMidlet");
        game = phone.gameClass("Game");
        canvas = phone.current();
        waitFor("prompt", () -> state() == 49);
        keys(RIGHT_SOFT).waitFor("intro", () -> state() == 10);
        keys(RIGHT_SOFT, FIRE).waitFor("title", () -> num("screenTick") >= 35);
        keys(FIRE, FIRE).waitFor("free play", this::freePlay);
    }
    /** Runs story lines through the game's script engine, as the map's scripts do. */
    void script(String... lines) {
        Object list = Phone.get(game, "lineList");
        assertNull(onGame(() -> {
            Phone.call(list, "reset");
            for (String l : lines) Phone.call(list, "add", l);
            Phone.set(game, "lineIndex", 0);
            Phone.call(canvas, "setGameMode", 3, 0);
        }));
    }
    void story(String... lines) { script(lines); waitFor("script end", this::freePlay); }
    /** Heroes join at level 1 as join.s makes 诸葛亮 join; any other hero is first put on the map. */
    void join(int... kinds) {
        for (int k : kinds)
            story(k == 1 ? new String[] {"d1,true,1"} : new String[] {"<" + k + ",d,9,9,false,true,,", "d" + k + ",true,1"});
    }
    /** For rule tests only: puts id/count pairs into the bag by reflection, the rest empty. */
    void seed(int... pairs) { for (int i = 0; i < 40; i++) bag()[i / 2][i % 2] = (byte) (i < pairs.length ? pairs[i] : -1); }
    /** The message box (89): its wrapped lines joined. */
    String message() { expect("currentState", 89); return String.join("", (String[]) get("wrappedLines")); }
    /** The gold shop (right soft key): buys count of its row-th ware; the message closes back to the shop. */
    String buy(int row, int count) {
        keys(RIGHT_SOFT).expect("currentState", 41);
        for (int i = 0; i < row; i++) keys(DOWN);
        keys(FIRE);
        for (int i = 0; i < count; i++) keys(RIGHT);
        String said = keys(FIRE).message();
        keys(FIRE).expect("currentState", 41);
        assertTrue(keys(RIGHT_SOFT).freePlay());
        return said;
    }
    /** Party menu (18), then the given row opened with fire. */
    MenuTest openRow(int row) {
        keys(LEFT_SOFT).expect("currentState", 18);
        for (int i = 0; i < row; i++) keys(DOWN);
        return keys(FIRE);
    }
    MenuTest systemMenu() {
        keys(LEFT_SOFT, UP, FIRE).expect("currentState", 24);
        waitFor("record menu", () -> num(get("recordMenu"), "frameCount") > 3);
        return this;
    }
    /** A timed dialog (14): its first line, once it has closed by itself. */
    String timedDialog() {
        waitFor("dialog", () -> state() == 14);
        String line = ((String[]) Phone.get(game, "dialogLines"))[0];
        waitFor("dialog closed", () -> state() != 14);
        return line;
    }
    void hold(int key) {
        phone.press(key);
        int f = num("frameCounter");
        waitFor("frames", () -> num("frameCounter") > f + 3);
        phone.release(key);
    }
    /** The screen's pixels after a few frames; the game's paint is also run once here and must not throw. */
    int[] panel() {
        int f = num("frameCounter");
        waitFor("frames", () -> num("frameCounter") > f + 2);
        Throwable thrown = onGame(() -> Phone.call(canvas, "paint", Image.createImage(176, 224).getGraphics()));
        if (thrown != null) throw new AssertionError("paint threw " + thrown, thrown);
        return phone.screenshot().getRGB(0, 10, 176, 190, null, 0, 176);
    }
    int[] kinds(String list) throws Exception {
        Object pool = Phone.get(game, list);
        int[] k = new int[num(pool, "count")];
        for (int i = 0; i < k.length; i++) k[i] = num(Phone.call(pool, "get", i), "kind");
        return k;
    }
    /** Walks to the field (map 2) as MapTest does. */
    void toTheField() {
        MapTest walker = new MapTest();
        walker.phone = phone;
        walker.game = game;
        walker.canvas = canvas;
        walker.walkX(32);
        walker.walkY(300);
        waitFor("the field", () -> "/2.s".equals(get("currentMapName")) && freePlay());
    }
    /** What hero 0 wears on his head, the bag's first slot (id, count) and his defence. */
    int[] head() { return new int[] {worn()[0][1], bag()[0][0], bag()[0][1], ints("defensePower")[0]}; }
    /** The music flag, its record in ZHQY2 and the playing track: 1 when all say on, 0 when all say off. */
    int sound() throws Exception {
        int flag = ((byte[]) get("musicFlags"))[0], saved = phone.rms().openRecordStore("ZHQY2", false).getRecord(1)[0];
        int playing = STARTED == (Integer) Phone.call(Phone.get(get("soundPlayer"), "player"), "getState") ? 1 : 0;
        return flag == saved && saved == playing ? flag : -1;
    }
    /** The story's equip command (~) on hero 0: the refusal it shows. */
    String equipByStory(int item) {
        script("~0," + item + ",1");
        String said = timedDialog();
        waitFor("free play", this::freePlay);
        return said;
    }

    // ---- the jobs ----

    @Test
    public void heroPagesGoThroughThePartyAndShowEachHerosOwnStats() throws Exception {
        join(1);
        keys(LEFT_SOFT).expect("currentState rowIndex heroIndex", 18, 0, 0);
        int[] first = panel();
        keys(RIGHT).expect("heroIndex", 1);
        assertFalse(Arrays.equals(first, panel()));
        keys(RIGHT).expect("heroIndex", 0);
        keys(LEFT, UP).expect("heroIndex rowIndex", 1, 6);
        assertTrue(keys(RIGHT_SOFT).freePlay());
    }

    @Test
    public void equipmentWearsABoughtCapAndTakesItOff() throws Exception {
        assertEquals("已购买：布帽１个", buy(11, 1));
        expect("gold", 46);
        int defence = ints("defensePower")[0];
        openRow(1).expect("currentState rowIndex", 20, 1);
        keys(DOWN, FIRE).expect("cursorIndex", 1);
        assertArrayEquals(new int[] {0, 0}, ints("equipList"));
        keys(DOWN, FIRE).panel();
        assertArrayEquals(new int[] {CAP, -1, -1, defence + 2}, head());
        assertArrayEquals(new int[] {-1, CAP, 1, defence}, keys(FIRE, FIRE).head());
    }

    @Test
    public void itemsPageThroughTheBagAndAHerbHealsAHurtHero() throws Exception {
        buy(2, 1);
        openRow(3).expect("currentState rowIndex", 20, 3);
        keys(RIGHT).expect("pageIndex", 1);
        keys(LEFT, LEFT).expect("pageIndex", 4);
        assertArrayEquals(new int[] {0, 0}, keys(RIGHT, FIRE).ints("equipList"));
        assertEquals("周大星的生命已满，无法使用", keys(DOWN, FIRE).message());
        keys(FIRE).expect("currentState", 20);
        assertEquals(HERB, bag()[0][0]);
        int max = ints("hpMax")[0];
        ints("hpCurrent")[0] = max - 30;                // as a fight leaves him
        assertEquals("周大星增加了生命３０点", keys(FIRE, DOWN, FIRE).message());
        assertEquals(max, ints("hpCurrent")[0]);
        assertEquals(-1, bag()[0][0]);
        keys(LEFT).expect("currentState", 20);
    }

    @Test
    public void theQuestPageFollowsTheStoryFlag() throws Exception {
        openRow(5).expect("currentState rowIndex", 20, 5);
        int[] hub = panel();                            // the first map has no quest
        keys(RIGHT_SOFT, RIGHT_SOFT).toTheField();
        int[] first = openRow(5).panel();
        assertFalse(Arrays.equals(hub, first));
        keys(RIGHT_SOFT, RIGHT_SOFT).story("8gs=3");
        assertFalse(Arrays.equals(first, openRow(5).panel()));
    }

    @Test
    public void formationSwapsTwoHeroesAndTheMapFollowsTheNewOrder() throws Exception {
        join(1, 2);
        assertArrayEquals(new int[] {0, 1, 2}, kinds("heroList"));
        openRow(2).keys(DOWN, FIRE).expect("currentState secondStepOpen", 25, 1);
        keys(DOWN, FIRE).panel();
        assertArrayEquals(new int[] {0, 2, 1}, kinds("heroList"));
        assertArrayEquals(new int[] {2, 1, 3, 4}, ints("formationOrder"));
        keys(RIGHT_SOFT, RIGHT_SOFT).toTheField();
        assertArrayEquals(new int[] {0, 2, 1}, kinds("heroList"));
        assertArrayEquals(new int[] {0, 2, 1}, kinds("partyTrail"));
    }

    @Test
    public void skillsPageShowsEachHerosLearnedSkills() throws Exception {
        join(1);
        openRow(4).expect("currentState skillCursor", 37, 0);
        int[] first = panel();
        assertEquals("连斩", skill(0, 0));
        keys(DOWN).expect("skillCursor", 0);
        keys(RIGHT).expect("heroIndex skillCursor", 1, 0);
        assertEquals("火计", skill(1, 0));
        assertFalse(Arrays.equals(first, panel()));
        keys(RIGHT_SOFT, RIGHT_SOFT).story("o0,4");      // the story's level-up line
        openRow(4).keys(DOWN).expect("skillCursor", 1);
        assertEquals("旋风斩", skill(0, 1));
        assertFalse(Arrays.equals(first, panel()));
        keys(RIGHT_SOFT).expect("currentState", 18);
    }

    @Test
    public void systemMenuSavesAndContinuesTheLastSave() throws Exception {
        assertEquals("没有记录", systemMenu().label(1));
        keys(DOWN, FIRE).expect("currentState", 24);
        assertEquals("游戏已保存", keys(UP, FIRE).timedDialog());
        waitFor("map", this::freePlay);
        assertEquals(1, phone.rms().openRecordStore("ZHQY1", false).getNumRecords());
        buy(2, 1);
        assertEquals("继续上次", systemMenu().label(1));
        keys(DOWN, FIRE).waitFor("continued", this::freePlay);
        expect("gold", 100);
        assertEquals(-1, bag()[0][0]);
    }

    @Test
    public void systemMenuGoesBackToTheTitle() throws Exception {
        systemMenu().keys(DOWN, DOWN, DOWN, FIRE).waitFor("title", () -> state() == 103);
    }

    @Test
    public void settingsToggleTheSoundAndSetThePanelColour() throws Exception {
        systemMenu().keys(DOWN, DOWN, FIRE).expect("currentState", 75);
        Object menu = get("soundMenu");
        waitFor("settings", () -> num(menu, "frameCount") > 3);
        String off = ((String[]) Phone.get(menu, "labels"))[0];
        assertEquals(1, keys(FIRE).sound());
        assertNotEquals(off, ((String[]) Phone.get(menu, "labels"))[0]);
        assertEquals(0, keys(FIRE).sound());
        assertEquals(off, ((String[]) Phone.get(menu, "labels"))[0]);
        hold(LEFT);
        assertTrue(num("alpha") < 133 && (133 - num("alpha")) % 8 == 0);
        keys(DOWN).hold(RIGHT);
        assertTrue(num("red") > 0);
        keys(FIRE).expect("alpha red", 133, 0);
        keys(RIGHT_SOFT).expect("currentState", 18);
    }

    @Test
    public void soundOnWithAPlayerThatWillNotStartKeepsTheSettingsWorking() throws Exception {
        systemMenu().keys(DOWN, DOWN, FIRE).expect("currentState", 75);
        waitFor("settings", () -> num(get("soundMenu"), "frameCount") > 3);
        Phone.set(get("soundPlayer"), "player", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Player.class}, (p, m, args) -> {
                    if (m.getName().equals("start")) throw new MediaException("busy");   // another player holds the audio
                    return m.getName().equals("getState") ? Player.PREFETCHED : null;
                }));
        keys(FIRE, RIGHT_SOFT).expect("currentState", 18);
        assertEquals(1, ((byte[]) get("musicFlags"))[0]);
    }

    // ---- equip rules, stacks and a full bag ----

    @Test
    public void theEquipListOffersOnlyGearOfTheHerosClassAndLevel() throws Exception {
        join(1);
        seed(FAN, 1, SABRE, 1, WOODEN_SWORD, 1);         // rule test: bag filled by reflection
        assertArrayEquals(new int[] {2, 0}, openRow(1).keys(FIRE).ints("equipList"));
        keys(RIGHT_SOFT, RIGHT, FIRE).expect("heroIndex", 1);
        assertArrayEquals(new int[] {0, 0}, ints("equipList"));
        keys(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT).story("o0,16");
        assertArrayEquals(new int[] {1, 2, 0}, openRow(1).keys(FIRE).ints("equipList"));
    }

    @Test
    public void wearingOverGearPutsTheOldPieceBackInTheBag() throws Exception {
        seed(CAP, 1, LEATHER_CAP, 1);                   // rule test: bag filled by reflection
        int defence = ints("defensePower")[0];
        openRow(1).keys(DOWN, FIRE, DOWN, FIRE);
        assertArrayEquals(new int[] {CAP, LEATHER_CAP, 1, defence + 2}, head());
        assertArrayEquals(new int[] {LEATHER_CAP, CAP, 1, defence + 4}, keys(FIRE, DOWN, FIRE).head());
        assertEquals(-1, bag()[1][0]);
    }

    @Test
    public void theStorysEquipCommandRefusesTheWrongClassAndTooLowALevel() throws Exception {
        seed(FAN, 1, SABRE, 1);                         // rule test: bag filled by reflection
        int attack = ints("attackStat")[0];
        assertEquals("职业不符合", equipByStory(FAN));
        assertEquals("等级未达到", equipByStory(SABRE));
        assertEquals(-1, worn()[0][0]);
        assertEquals(attack, ints("attackStat")[0]);
        assertArrayEquals(new byte[] {FAN, 1}, bag()[0]);
        assertArrayEquals(new byte[] {SABRE, 1}, bag()[1]);
    }

    @Test
    public void discardingTakesTheChosenCountOffAStack() throws Exception {
        seed(HERB, 5, CAP, 1);                          // rule test: bag filled by reflection
        openRow(3).keys(FIRE, FIRE).expect("confirmOpen quantity", 1, 1);
        keys(LEFT).expect("quantity", 5);
        keys(RIGHT, RIGHT).expect("quantity", 2);
        assertArrayEquals(new byte[] {HERB, 3}, keys(FIRE).bag()[0]);
        assertArrayEquals(new byte[] {CAP, 1}, keys(FIRE, FIRE, LEFT, FIRE).bag()[0]);
        assertEquals(-1, bag()[1][0]);
    }

    @Test
    public void boughtWaresStackOnTheSameItemUpToNinetyNine() throws Exception {
        seed(CAP, 1, HERB, 95);                         // rule test: bag filled by reflection
        buy(11, 1);
        assertArrayEquals(new byte[] {CAP, 2}, bag()[0]);
        assertEquals(-1, bag()[2][0]);
        keys(RIGHT_SOFT, DOWN, DOWN, FIRE, LEFT).expect("quantity", 4);
    }

    @Test
    public void aFullBagTakesNoMoreAndCostsNothing() throws Exception {
        seed(20, 1, 21, 1, 22, 1, 23, 1, 24, 1, 25, 1, 26, 1, 27, 1, 28, 1, 29, 1,  // rule test: bag filled
                30, 1, 31, 1, 32, 1, 33, 1, 34, 1, 35, 1, 36, 1, 37, 1, 38, 1, 39, 1);  // by reflection
        assertEquals("物品栏已满", buy(2, 1));
        expect("gold", 100);
        for (byte[] slot : bag()) assertNotEquals(HERB, slot[0]);
    }

    @Test
    public void aCentredGridWhoseLastRowIsShortPaints() throws Exception {
        Object grid = phone.gameClass("SelectionGrid").getConstructor(String.class, String[].class, int.class, int.class,
                int.class, int.class, int.class).newInstance(null, new String[] {"是", "否", "是"}, 0, 0, 2, 2, 40);
        Phone.set(grid, "textAlign", (byte) 1);
        Image image = Image.createImage(176, 224);
        for (int i = 0; i < 3; i++) assertNull(onGame(() -> Phone.call(grid, "paint", image.getGraphics())));   // the third paints the labels
    }
}
