import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** A new game on the map: scripts, maps, walking, talking, events, save point and continue. */
public class MapTest {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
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

    void waitFor(String what, java.util.function.BooleanSupplier c) {
        Phone.waitUntil(what, 15000, c);
    }

    /** From the start to free play on the first map. */
    void newGame() throws Exception {
        phone = Phone.start("GameMidlet");
        game = phone.gameClass("Game");
        canvas = phone.current();
        waitFor("prompt", () -> stat("currentState") == 49);
        phone.tap(RIGHT_SOFT);
        waitFor("intro", () -> stat("currentState") == 10);
        phone.tap(RIGHT_SOFT);
        phone.tap(FIRE);
        waitFor("title", () -> field("animTick2") >= 35);
        phone.tap(FIRE);
        phone.tap(FIRE);
        waitFor("free play", () -> stat("currentState") == 11 && stat("gameMode") == 5);
    }

    Object player() {
        return Phone.get(game, "player");
    }

    int px() {
        return ((Number) Phone.get(player(), "posX")).intValue();
    }

    int py() {
        return ((Number) Phone.get(player(), "posY")).intValue();
    }

    /** Holds a direction key for n frames of the loop. */
    void hold(int key, int frames) throws Exception {
        phone.press(key);
        int start = field("frameCounter");
        waitFor("frames", () -> field("frameCounter") >= start + frames);
        phone.release(key);
    }

    @Test
    public void explore() throws Exception {
        newGame();
        hold(RIGHT, 8);
        hold(UP, 12);
        System.out.println("after up " + px() + "," + py() + " state " + stat("currentState") + " mode " + stat("gameMode"));
        Thread.sleep(500);
        System.out.println("then state " + stat("currentState") + " mode " + stat("gameMode"));
        phone.saveScreenshot("/tmp/x1.png");
        phone.tap(-53);
        Thread.sleep(300);
        System.out.println("after 5 state " + stat("currentState") + " mode " + stat("gameMode") + " kills " + field("kills") + " lines " + ((String[]) Phone.get(game, "chatLines")).length + " busy2 " + Phone.get(game, "busy2"));
        phone.saveScreenshot("/tmp/x2.png");
        phone.tap(-53);
        Thread.sleep(300);
        System.out.println("after 5 state " + stat("currentState") + " mode " + stat("gameMode") + " kills " + field("kills") + " lines " + ((String[]) Phone.get(game, "chatLines")).length + " busy2 " + Phone.get(game, "busy2"));
        phone.saveScreenshot("/tmp/x3.png");
    }
}
