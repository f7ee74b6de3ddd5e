/*
 * Plays a new game on the map through Play's helpers and checks Game and canvas fields to cover
 * loading, walking limits, talks, NPC scripts, map changes, followers, saving and continuing. Some
 * tests drive parts of the game directly instead. One feeds the script engine its own lines on the
 * event thread. One draws a sprite whose record has been patched to an archive-only load flag.
 * Others call decodeUtf8 on crafted bytes or make ResourceArchive read streams and tables built in
 * the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** A new game on the map: scripts, maps, walking, talking, events, save point and continue. */
public class MapTest extends Play {

    @Test
    public void newGameRunsThroughTheLoadingScreenToTheFirstMap() throws Exception {
        phone = Phone.start("GameMidlet");
        // start(0) here and start(2) in the save test pick the new-game card and the continue
        // card.
        start(0);
        // State 9 is the loading screen, which shows the map's title as a toast before free play.
        waitFor("loading screen", () -> state() == 9);
        assertEquals("长坂坡", Phone.get(canvas, "toastText"));
        waitFor("free play", this::freePlay);
        assertEquals("/1.s", Phone.get(canvas, "currentMapName"));
        assertEquals(80, px());
        assertEquals(80, py());
    }

    @Test
    public void walkingScrollsTheViewAndWallsAndEdgesStop() throws Exception {
        newGame();
        int viewX = stat("mapOffsetX");
        walkX(200);
        assertEquals(200, px());
        // Walking right scrolls the map, so mapOffsetX falls below its starting value.
        assertTrue(stat("mapOffsetX") < viewX);
        walkY(0);
        // The walls and the map's edge stop the player at y 8 and x 12 instead of 0.
        assertEquals(8, py());
        walkX(0);
        assertEquals(12, px());
    }

    @Test
    public void bumpingAnNpcOpensItsTalkWithPortraitAndName() throws Exception {
        newGame();
        walkX(112);
        walkY(0);
        waitFor("talk", () -> state() == 55);
        assertNotNull(Phone.get(canvas, "headImage"));
        assertEquals("村长", Phone.get(canvas, "chatName"));
        // Each KEY_5 moves chatTopLine on by 2, and the second one ends the talk.
        assertEquals(0, field("chatTopLine"));
        phone.tap(KEY_5);
        assertEquals(2, field("chatTopLine"));
        phone.tap(KEY_5);
        waitFor("back on the map", this::freePlay);
    }

    @Test
    public void anNpcScriptShowsATimedMessageWalksAndPans() throws Exception {
        newGame();
        // Actor 57 is the NPC who walks; its starting x is kept to see it move left later.
        Object walker = actor(57);
        int walkerX = num(walker, "posX");
        walkY(144);
        walkX(200);
        // State 14 with a positive choiceTimeout is a timed message.
        waitFor("timed message", () -> state() == 14 && field("choiceTimeout") > 0);
        assertEquals(0, field("actionIndex"));          // walk.s opens with its entry line
        waitFor("walk", () -> num(walker, "posX") < walkerX);
        // The script walks the player to y 160 and then pans the view (state 15), which must be
        // closed before free play returns.
        waitFor("player walked", () -> py() == 160);
        waitFor("pan", () -> state() == 15);
        closeMessage();
        waitFor("free play", this::freePlay);
    }

    @Test
    public void aFireCellRunsOn5AndTriggerCellsLeadToAnotherMapAndBack() throws Exception {
        newGame();
        walkX(144);
        walkY(0);
        // KEY_5 runs the fire cell the player is standing on, and its message is closed.
        phone.tap(KEY_5);
        closeMessage();
        waitFor("free play", this::freePlay);
        walkX(32);
        walkY(300);
        waitFor("the field", () -> "/2.s".equals(Phone.get(canvas, "currentMapName")) && freePlay());
        // Walking to the town's south trigger enters the field (/2.s) at (112, 16), and the north
        // exit leads back to x 80 in town.
        assertEquals(112, px());
        assertEquals(16, py());
        walk(UP, () -> false);                          // into the north exit
        waitFor("back in town", () -> "/1.s".equals(Phone.get(canvas, "currentMapName")) && freePlay());
        assertEquals(80, px());
    }

    @Test
    public void aRecruitedHeroJoinsAndFollows() throws Exception {
        newGame();
        walkX(192);
        walkY(0);
        talkThrough();
        waitFor("joined", () -> num(Phone.get(game, "heroList"), "count") == 2);
        // Joining sets the story flag R1 to 2.
        assertEquals(2, flag("R1"));
        waitFor("free play", this::freePlay);
        walkY(100);
        walkX(32);
        walkY(300);
        waitFor("the field", () -> "/2.s".equals(Phone.get(canvas, "currentMapName")) && freePlay());
        Object followers = Phone.get(game, "partyTrail");
        // partyTrail holds the player and one follower of kind 1, whose position changes once the
        // player walks.
        assertEquals(2, num(followers, "count"));
        Object follower = Phone.call(followers, "get", 1);
        assertEquals(1, num(follower, "kind"));
        int fx = num(follower, "posX"), fy = num(follower, "posY");
        walkX(200);
        assertTrue(num(follower, "posX") != fx || num(follower, "posY") != fy);
    }

    @Test
    public void flagsBranchesAndJumpsFollowTheScript() throws Exception {
        newGame();
        Object lines = Phone.get(game, "lineList");
        // The line list is rebuilt and the engine restarted inside onEventThread, the same way
        // MenuTest.script runs its lines.
        phone.onEventThread(() -> {
            try {
                Phone.call(lines, "reset");
                // Traced by the checks below: gs goes 4, then 12, then 2 (12 % 5). Dividing by 0
                // leaves s at 0. The true test "9gs=2,two" jumps past bx1. bx2 becomes gs+1 = 3. A
                // false gs>5 leaves bx3 at 0. The && test jumps to end past bx4. ":skip" jumps
                // past bx7. ";" stops the script before bx6.
                for (String l : new String[] {"8gs=4", "8gs=gs*3", "8gs=gs%5", "8s=gs/0", "9gs=2,two",
                        "8bx1=99", "two:", "8bx2=gs+1", "9gs>5", "8bx3=1", "a", "9bx2=3 && s=0,end",
                        "8bx4=1", "end:", "[zz,3", ":skip", "8bx7=1", "skip:", "8bx5=7", ";", "8bx6=1"}) {
                    Phone.call(lines, "add", l);
                }
                Phone.set(game, "lineIndex", 0);
                Phone.call(canvas, "setGameMode", 3, 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The script hands back to free play once it has run out.
        waitFor("script end", this::freePlay);
        assertEquals(2, flag("gs"));
        assertEquals(0, flag("s"));
        assertEquals(0, flag("bx1"));
        assertEquals(3, flag("bx2"));
        assertEquals(0, flag("bx3"));
        assertEquals(0, flag("bx4"));
        assertEquals(7, flag("bx5"));
        assertEquals(0, flag("bx6"));
        assertEquals(0, flag("bx7"));
        // The "[zz,3" line leaves flag zz at 0.
        assertEquals(0, flag("zz"));
    }

    @Test
    public void theSavePointSavesAndTheTitleContinuesThere() throws Exception {
        newGame();
        walkY(144);
        walkX(40);
        talkThrough();
        // The talk at the save point saves the game and shows a timed dialog (14).
        waitFor("saved", () -> state() == 14);
        assertEquals("游戏已保存", ((String[]) Phone.get(game, "dialogLines"))[0]);
        int x = px(), y = py();
        phone = phone.restart();
        // Continuing after a restart puts the player back on /1.s at the saved position.
        start(2);
        waitFor("continued", this::freePlay);
        assertEquals("/1.s", Phone.get(canvas, "currentMapName"));
        assertEquals(x, px());
        assertEquals(y, py());
    }

    @Test
    public void stepsInTheFieldMeetFoesUnlessTheUnpaidMountIsRefused() throws Exception {
        newGame();
        // Key '0' opens offer 44 on entry 11, and RIGHT_SOFT refuses it before the walk to the
        // field.
        phone.tap('0');
        assertEquals(44, state());
        assertEquals(11, field("menuIndex2"));
        phone.tap(RIGHT_SOFT);
        waitFor("free play", this::freePlay);
        walkX(32);
        walkY(300);
        waitFor("the field", () -> "/2.s".equals(Phone.get(canvas, "currentMapName")) && freePlay());
        // Walks back and forth at most 20 times, stopping early once the state leaves 11; a fight
        // shows as state 8 or 19.
        for (int i = 0; i < 20 && state() == 11; i++) {
            walkX(200);
            walkX(40);
        }
        waitFor("a fight", () -> state() == 8 || state() == 19);
    }

    @Test
    public void theLockedContinuationGoesBackToTheFirstMap() throws Exception {
        newGame();
        walkX(32);
        walkY(300);
        waitFor("the field", () -> "/2.s".equals(Phone.get(canvas, "currentMapName")) && freePlay());
        walkY(100);
        // Walking north in the field opens offer 44 on entry 2, and refusing it reloads the first
        // map's archive /1_1.pak.
        waitFor("offer", () -> state() == 44);
        assertEquals(2, field("menuIndex2"));
        phone.tap(RIGHT_SOFT);
        waitFor("back", () -> state() == 11);
        assertEquals("/1_1.pak", Phone.get(canvas, "loadedArchivePath"));
    }

    @Test
    public void aStandingPlayerKeepsItsWalkStep() throws Exception {
        newGame();
        Set<Integer> steps = new HashSet<>();
        // The player counts as standing once it was last drawn where it is; walkStep is then
        // sampled each poll for six frames and must hold a single value.
        waitFor("the player drawn where it stands", () -> num(player(), "lastPosX") == px() && num(player(), "lastPosY") == py());
        int frame = field("frameCounter");
        waitFor("six frames", () -> {
            steps.add(num(player(), "walkStep"));
            return field("frameCounter") > frame + 6;
        });
        assertEquals(1, steps.size());
    }

    @Test
    public void aSpriteWhoseFramesComeFromTheArchiveIsDrawn() throws Exception {
        newGame();
        byte[] data = (byte[]) Phone.get(game, "spriteData");
        // The load flag of kind 19 sits 3 bytes into its record, after the first 2 bytes of
        // spriteData.
        int kind = 19, flag = 2 + kind * stat("spriteRecordSize") + 3;
        data[flag] = 5;                                   // load flag 5: frames from the archive only
        Object sprite = phone.gameClass("Sprite2").getConstructor(int.class, int.class).newInstance(kind, 0);
        // The test passes if drawAnimated finishes without throwing.
        Phone.call(sprite, "drawAnimated", Image.createImage(176, 224).getGraphics(), 0, 0);
    }

    @Test
    public void decodedTextKeepsItsFirstCharAndDropsOnlyAByteOrderMark() throws Exception {
        phone = Phone.start("GameMidlet");
        Class<?> c = phone.gameClass("GameCanvas");
        byte[] plain = "村长".getBytes("UTF-8"), marked = "\uFEFF村长".getBytes("UTF-8");
        // The same text comes back with or without the UTF-8 byte order mark in front, and its
        // first char is kept.
        assertEquals("村长", Phone.call(c, "decodeUtf8", plain, 0, plain.length));
        assertEquals("村长", Phone.call(c, "decodeUtf8", marked, 0, marked.length));
    }

    @Test(timeout = 10000)
    public void decodingEndsAtASequenceCutOffByTheEndOfTheBytes() throws Exception {
        phone = Phone.start("GameMidlet");
        // 0xE6 opens a three-byte UTF-8 sequence, but the bytes end after it, so only "a" is
        // decoded; the timeout fails the test if decoding hangs.
        assertEquals("a", Phone.call(phone.gameClass("GameCanvas"), "decodeUtf8", new byte[] {'a', (byte) 0xE6}, 0, 2));
    }

    @Test
    public void anArchiveStreamThatGivesFewBytesAReadLoadsWhole() throws Exception {
        phone = Phone.start("GameMidlet");
        Class<?> c = phone.gameClass("ResourceArchive");
        Object whole = c.getConstructor(String.class).newInstance("/1_1.pak"), pieces = c.getConstructor().newInstance();
        // The stream gives at most 100 bytes per read, so readArchive has to keep reading until
        // the whole archive is in; the text is compared with one loaded by path.
        Phone.call(pieces, "readArchive", new ByteArrayInputStream(Files.readAllBytes(Paths.get("src/main/resources/1_1.pak"))) {
            public int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 100));
            }
        });
        assertEquals(Phone.call(whole, "getText", "/well.s"), Phone.call(pieces, "getText", "/well.s"));
    }

    @Test
    public void anArchivesLastNameEndedByTheTableEndIsFound() throws Exception {
        phone = Phone.start("GameMidlet");
        byte[] table = {0, 0, 0, 2, 'a', '.', 's'};      // one entry of 2 bytes, no carriage return after it
        ByteArrayOutputStream pak = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(pak);
        // 21 = 12 bytes for these three ints + 7 table bytes + 2 data bytes; then the table's
        // length and an entry count of 1.
        out.writeInt(12 + table.length + 2);
        out.writeInt(table.length);
        out.writeInt(1);
        out.write(table);
        out.write(new byte[] {'h', 'i'});
        Object archive = phone.gameClass("ResourceArchive").getConstructor().newInstance();
        Phone.call(archive, "readArchive", new ByteArrayInputStream(pak.toByteArray()));
        // The name is looked up with a leading slash even though the table stores "a.s".
        assertEquals("hi", Phone.call(archive, "getText", "/a.s"));
    }
}
