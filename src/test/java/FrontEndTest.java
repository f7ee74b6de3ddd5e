/*
 * Starts the midlet afresh through Phone for each test and steps through the front-end screens
 * with key taps, checking Game's currentState and the current screen's fields after each step.
 * start waits for state 49, the music prompt. toMainMenu goes on through the intro, skips it, and
 * passes the title's 35-tick wait to reach state 101. toCard moves the card carousel one slide at
 * a time. @After stops the phone, so no state carries over between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The front end as a player meets it: music prompt, logo, intro, title, main menu, pause. */
public class FrontEndTest {
    /**
     * Negative key codes for fire, the d-pad and the two soft keys, as the phone passes them to
     * the game; MenuTest uses the same values.
     */
    static final int FIRE = -5, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    Phone phone;
    Class<?> game;

    @After
    public void stop() {
        phone.stop();
    }

    int state() {
        // Read as a Number, so any integer type of currentState works.
        return ((Number) Phone.get(game, "currentState")).intValue();
    }

    void waitState(int state) {
        Phone.waitUntil("state " + state, 10000, () -> state() == state);
    }

    Object field(String name) {
        // Reads from whichever screen is current at the time of the call, so it follows screen
        // changes.
        return Phone.get(phone.current(), name);
    }

    void start() throws Exception {
        phone = Phone.start("GameMidlet");
        game = phone.gameClass("Game");
        waitState(49);
    }

    /** Music off, past the logo, the intro skipped, the title left: the main menu. */
    void toMainMenu() throws Exception {
        start();
        phone.tap(RIGHT_SOFT);
        waitState(10);
        phone.tap(RIGHT_SOFT);
        waitState(103);
        phone.tap(FIRE);
        // The title ignores FIRE until screenTick reaches 35, so the second FIRE waits for that.
        Phone.waitUntil("title tick 35", () -> ((Integer) field("screenTick")) >= 35);
        phone.tap(FIRE);
        waitState(101);
    }

    /** Moves the card carousel to card n and waits until the slide has ended. */
    void toCard(int n) {
        while ((Integer) field("menuCursor") != n) {
            // Each RIGHT starts a slide, during which screenTick is above 0; the loop waits for it
            // to return to 0 before the next tap.
            phone.tap(RIGHT);
            Phone.waitUntil("slide", () -> ((Integer) field("screenTick")) == 0);
        }
    }

    @Test
    public void musicChoiceIsKeptForTheNextStart() throws Exception {
        start();
        // RIGHT_SOFT at the prompt turns music off, which sets flag 0 and moves on to the logo
        // (100).
        phone.tap(RIGHT_SOFT);
        assertEquals(0, ((byte[]) Phone.get(game, "musicFlags"))[0]);
        assertEquals(100, state());
        // restart returns a new Phone, so Game's class is fetched again before its statics are
        // read.
        phone = phone.restart();
        game = phone.gameClass("Game");
        waitState(49);
        assertEquals(0, ((byte[]) Phone.get(game, "musicFlags"))[0]);
        // LEFT_SOFT turns music on, and that choice also survives a restart.
        phone.tap(LEFT_SOFT);
        phone = phone.restart();
        game = phone.gameClass("Game");
        waitState(49);
        assertEquals(1, ((byte[]) Phone.get(game, "musicFlags"))[0]);
    }

    @Test
    public void logoLeadsToTheIntroWhichTheRightSoftKeySkips() throws Exception {
        start();
        // LEFT_SOFT also leaves the prompt for the logo straight away.
        phone.tap(LEFT_SOFT);
        assertEquals(100, state());
        waitState(10);
        assertNotNull(field("effectAnimation"));
        phone.tap(RIGHT_SOFT);
        waitState(103);
    }

    @Test
    public void cardsSlideAndHelpPagesTurn() throws Exception {
        toMainMenu();
        phone.tap(RIGHT);
        assertEquals(1, field("menuCursor"));
        assertTrue((Integer) field("screenTick") > 0);
        Phone.waitUntil("slide", () -> ((Integer) field("screenTick")) == 0);
        toCard(3);
        phone.tap(FIRE);
        assertEquals(102, state());
        phone.tap(RIGHT);
        assertEquals(1, field("pageIndex"));
        // From page 1, two LEFT taps land on page 3, so turning left from page 0 wraps to the last
        // of the four pages.
        phone.tap(LEFT);
        phone.tap(LEFT);
        assertEquals(3, field("pageIndex"));
        phone.tap(RIGHT_SOFT);
        assertEquals(101, state());
    }

    @Test
    public void storyModeStaysLockedBehindItsUnpaidOffer() throws Exception {
        toMainMenu();
        toCard(1);
        phone.tap(FIRE);
        assertEquals(50, state());
        phone.tap(FIRE);
        assertEquals(44, state());
        // LEFT_SOFT takes the offer to state 45 and then to 52, and saveData[0] stays 0, so story
        // mode is not unlocked.
        phone.tap(LEFT_SOFT);
        assertEquals(45, state());
        waitState(52);
        assertEquals(0, ((byte[]) field("saveData"))[0]);
    }

    @Test
    public void continuingWithNoSaveSaysSo() throws Exception {
        toMainMenu();
        toCard(2);
        phone.tap(FIRE);
        // With no save, continuing opens message box 89, and FIRE returns to the main menu.
        assertEquals(89, state());
        assertEquals("没有存档", ((String[]) field("wrappedLines"))[0]);
        phone.tap(FIRE);
        assertEquals(101, state());
    }

    @Test
    public void newGameRunsTheFirstScript() throws Exception {
        toMainMenu();
        phone.tap(FIRE);
        // lineIndex above 0 shows that the first script has started running lines.
        Phone.waitUntil("a script line", () -> state() != 101 && ((Number) field("lineIndex")).intValue() > 0);
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        toMainMenu();
        toCard(4);
        // press without release: the quit card ends the midlet on the key's press alone.
        phone.press(FIRE);
        assertTrue(phone.isDestroyed());
    }

    @Test
    public void hidingThePhonePausesTheLoop() throws Exception {
        toMainMenu();
        Object canvas = phone.current();
        phone.hide();
        // Hiding clears running, and frameCounter stays fixed for 300 ms; showing sets running
        // again and the frames resume.
        assertFalse((Boolean) Phone.get(canvas, "running"));
        int frame = (Integer) Phone.get(canvas, "frameCounter");
        Thread.sleep(300);
        assertEquals(frame, Phone.get(canvas, "frameCounter"));
        phone.show();
        assertTrue((Boolean) Phone.get(canvas, "running"));
        Phone.waitUntil("frames again", () -> (Integer) Phone.get(canvas, "frameCounter") > frame);
    }
}
