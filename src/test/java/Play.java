import java.util.function.BooleanSupplier;
import org.junit.After;

/** What the map and battle tests share: a new game played with the keys, read through reflection. */
abstract class Play {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_5 = 53;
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
        waitFor("title", () -> field("screenTick") >= 35);
        phone.tap(FIRE);
        for (int i = 0; i < card; i++) {
            phone.tap(RIGHT);
            waitFor("slide", () -> field("screenTick") == 0);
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

}
