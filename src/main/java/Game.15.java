/*
 * Interprets a line-based script that drives the game. tickScript runs one entry of lineList per
 * call while gameMode is 3, handing it to executeCommand. executeCommand picks a command by the
 * line's first character and reads comma-separated arguments through getArg, getIntArg and
 * getBoolArg. Any argument or condition may name a flag: findDataIndex and lookupValue search the
 * first frameRate names in imageNames and read the matching flagValues slot. Jumps move the shared
 * lineCount cursor through seekLabel. Because tickScript adds one after every command, a jump
 * resumes on the line after the label.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public class Game extends GameCanvas implements Runnable
{
    public String deviceModel = "Z600";
    /**
     * Set together by the '|' command, which also clears frameCounter2, sets busy3 and switches to
     * mode 4.
     */
    int mapIndex;
    int mapX;
    int hitFrames;
    int frameCounter2;
    boolean busy3;
    /**
     * Built on the first '|' command by slicing /hqs.png into 51 by 45 frames; later '|' commands
     * reuse the same frames.
     */
    Image[] effectImages;
    int selectedSlot = -1;
    Image frameImage;
    Image panelImage;
    /**
     * Parallel 20-entry arrays filled by the '7' and '{' commands at index effectCount, which each
     * of those commands then advances by one.
     */
    public int[] itemX = new int[20];
    public int[] itemY = new int[20];
    public int[] itemType = new int[20];
    public int effectCount = 0;
    public boolean autoPlay;
    /**
     * Set by the '3' command and kept at 1 or 2; zero, negative or larger values become 1.
     */
    public int gameSpeed = 1;
    static byte[] rawData;
    static final String[] menuItems = { "\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed\u4e0a\u6b21", "\u6e38\u620f\u8bbe\u7f6e",
            "\u8fd4\u56de\u4e3b\u83dc\u5355" };
    final String caption;
    public SoundPlayer soundPlayer;
    final String[] captions;
    static Image sharedImage;
    Image flashImage;
    Image mapBuffer;
    Image[][] sprites;
    static ResourceStore canvasLayer;
    static ResourceStore rsManagerMain;
    static String[] texts = new String[Game.textCount];
    static final byte SIZE_SMALL = 15;
    static final byte SIZE_MEDIUM = 46;
    static final byte SIZE_LARGE = 54;
    /**
     * Turned by the '>' command through setDirection.
     */
    static Sprite2 cursorUnit;
    /**
     * The '}' command reads this pool at the slot returned by findActorSlot. The 't' command
     * indexes it by cache3's count minus one plus a relative number.
     */
    static ObjectList actorPool = new ObjectList(30);
    /**
     * Its count minus one is the base added to relative actor numbers by 't', 'L', 'K', 'C', 'c'
     * and 'k'; findActorIndexById also searches it.
     */
    static ObjectList cache3 = new ObjectList(3);
    /**
     * Its count minus one is the base added to relative numbers by 'A', 'B' and '@' unless their
     * absolute flag is true.
     */
    static ObjectList heroList = new ObjectList(6);
    int tileWidth;
    int tileHeight;
    String pendingText;
    String mapScript;
    String currentMap2;
    /**
     * Shared generator; the '[' command draws from it.
     */
    public static Random random = new Random();
    boolean flagF;
    boolean flagG;
    /**
     * Sizes the four parallel static slot arrays below, which addSlot fills.
     */
    static byte SLOT_COUNT = 5;
    /**
     * True marks a claimed slot; addSlot takes the first false one.
     */
    static boolean[] boolFlags = new boolean[Game.SLOT_COUNT];
    static int[] effectX2 = new int[Game.SLOT_COUNT];
    static int[] effectY2 = new int[Game.SLOT_COUNT];
    /**
     * Reset to 0 whenever addSlot claims the slot.
     */
    static byte[] byteFlags = new byte[Game.SLOT_COUNT];
    int[] baseValues;
    /**
     * Indexed by party member in the 'o' command, which calls levelUp until the entry reaches the
     * requested level.
     */
    int[] counterValues;
    /**
     * Set by the '4' command from its third argument.
     */
    boolean dialogDone;
    /**
     * Set by 'Y' and 'B' to the id of the actor they start moving; 'F' sets it to 0.
     */
    int pendingId;
    public static final byte DIRECTION_COUNT = 4;
    private static int lineCount;
    /**
     * Lines of the current script. tickScript reads it and empties it with reset once the cursor
     * passes the end.
     */
    private static ObjectList lineList;
    /**
     * Also bounds the flag search in findDataIndex and lookupValue: only the first frameRate
     * entries of imageNames are compared (60 unless changed).
     */
    public static int frameRate = 60;
    /**
     * tickScript runs lines only while this is 3. setGameMode writes it.
     */
    public static int gameMode;
    public int[] enemyTypes;
    /**
     * Read by 'o' as tileMap[member][slot] for slots 0 to 6 to see whether a skill is already
     * held.
     */
    public byte[][] tileMap;
    /**
     * Switched by the 'f' command. 'F' copies it into muted and clears it while its move runs.
     */
    public boolean autoMove;
    public String bgName;
    /**
     * Filled in pairs by the 'b' command; eventValues[k] belongs to eventNames[k].
     */
    public String[] eventNames;
    public int[] eventValues;
    /**
     * Decremented by 'k', wrapping from below 0 to 6. 'l' passes it to cycleDigit.
     */
    public int arcIndex;
    /**
     * Set by 'k' together with focusFrames = 2 and focusActive = true.
     */
    public int focusSlot;
    public int focusFrames;
    public boolean focusActive;
    /**
     * Filled by the '`' command. choiceValues is allocated to the same length and left at zeros.
     */
    public String[] choiceNames;
    public int[] choiceValues;
    /**
     * Set by 'n', which also resets shakeTicks to 0 and sets flagI.
     */
    public int shakeDuration;
    public int shakeTicks;
    boolean flagI;
    /**
     * Reset to 0 when tickScript reaches the end of a script.
     */
    public int actionIndex;
    public int bgOffsetX;
    public int bgOffsetY;
    /**
     * Set by 'q': 1 loads the mg81/mg82 images into effectImages2, any larger value loads the snow
     * images, and 0 or less loads nothing. Both loading cases set iconIndex to 30.
     */
    public int menuIndex;
    public int iconIndex;
    public Image[] effectImages2;
    public static byte[] smallBuffer = new byte[2];
    /**
     * Both set by the 'f' command from its second and third arguments.
     */
    public int fadeStart;
    public int fadeEnd;
    /**
     * Cleared by the 'D' command before a fight starts.
     */
    public int idleState;
    /**
     * Filled by 'v'; choiceLabels is filled the same way by 'w'.
     */
    public String[] choiceLabelsAlt;
    public String[] choiceLabels;
    /**
     * Set by the 'x' command together with bannerText and difficulty 1.
     */
    public boolean hasBanner;
    public String bannerText;
    public boolean flagJ;
    /**
     * Cleared by the 'y' command after sprites[0] is dropped.
     */
    public boolean bossDefeated;
    public int combo;
    public boolean muted;
    public byte difficulty;

    // Runs one script line: the first character selects the command, lines ending in ':' are labels.
    public final void executeCommand(String command)
    {
        // The command must be non-empty, because both checks read a character. A label line such
        // as "start:" does nothing when run; it only serves as a target for seekLabel.
        if (command.charAt(command.length() - 1) == ':')
        {
            return;
        }
        // Arguments follow the command character: getArg splits the rest on commas, and argument 1
        // is the first field after the command character.
        switch (command.charAt(0))
        {
            case '?':
            {
                // Writes one cell from four integer arguments, then redraws the cells so the
                // change shows.
                setCellData(getIntArg(command, 1), getIntArg(command, 2),
                        getIntArg(command, 3), getIntArg(command, 4));
                refreshCells();
                break;
            }
            case '8':
            {
                // '8' is an assignment such as "8a=b+3". The name before '=' must be a flag, and
                // the right side is either a single value or two operands joined by one operator.
                String[] operators =
                {
                    "+", "-", "*", "/", "%"
                };
                String expression = command.substring(1, command.length());
                int target = findDataIndex(splitArg(expression, 1, "=").trim());
                int eqPos = expression.indexOf('=');
                int opPos = 0;
                int op = (-1);
                // The whole expression is searched in list order, so '+' wins over '-', '-' over
                // '*', and so on; only that one operator is applied.
                for (int k = 0; k < operators.length; k++)
                {
                    opPos = expression.indexOf(operators[k]);
                    if (opPos >= 0)
                    {
                        op = k;
                        break;
                    }
                }
                if (op >= 0)
                {
                    int left = 0;
                    int right = 0;
                    String leftText = expression.substring(eqPos + 1, opPos).trim();
                    String rightText = expression.substring(opPos + 1,
                            expression.length()).trim();
                    // Each operand is read as a flag first. A zero from lookupValue, whether from
                    // an unknown name or a flag holding 0, falls back to parsing the text as a
                    // number. With b at 7, "a=b+3" gives 7 + 3 = 10.
                    left = lookupValue(leftText);
                    if (left == 0)
                    {
                        left = GameCanvas.parseIntSafe(leftText);
                    }
                    right = lookupValue(rightText);
                    if (right == 0)
                    {
                        right = GameCanvas.parseIntSafe(rightText);
                    }
                    int result = 0;
                    switch (op)
                    {
                            case 0:
                            {
                                result = left + right;
                                break;
                            }
                            case 1:
                            {
                                result = left - right;
                                break;
                            }
                            case 2:
                            {
                                result = left * right;
                                break;
                            }
                            case 3:
                            {
                                // A zero divisor leaves result at 0 instead of throwing.
                                if (right != 0)
                                {
                                    result = left / right;
                                }
                                break;
                            }
                            case 4:
                            {
                                if (right != 0)
                                {
                                    result = left % right;
                                }
                                break;
                            }
                            default:
                            {
                                break;
                            }
                    }
                    // Stored through setFlag under the target's name taken from imageNames.
                    setFlag(imageNames[target], result);
                }
                else
                {
                    // Without an operator, the right side is copied from a flag when it names one,
                    // otherwise parsed as a number. "a=b" copies b's value and "a=12" stores 12.
                    String valueText = expression.substring(eqPos + 1, expression.length()).trim();
                    if (findDataIndex(valueText) >= 0)
                    {
                        setFlag(imageNames[target], lookupValue(valueText));
                    }
                    else
                    {
                        setFlag(imageNames[target], GameCanvas.parseIntSafe(valueText));
                    }
                }
                break;
            }
            case 't':
            {
                // Argument 1 counts from the end of cache3: with three entries in cache3, an
                // argument of 2 addresses actorPool entry 3 - 1 + 2 = 4.
                int index = cache3.getCount() - 1 + getIntArg(command, 1);
                ((Sprite2) actorPool.get(index)).direction = ((byte) parseDirection(
                        getArg(command, 2).toLowerCase()));
                ((Sprite2) actorPool.get(index)).moveDir = getIntArg(command, 3);
                break;
            }
            case 'Y':
            {
                // Looks the actor up by name, remembers its id in pendingId and starts a move in
                // the parsed direction, using argument 3 as the amount.
                pendingId = getCodeByName(getArg(command, 1));
                startMoving(pendingId, parseDirection(getArg(command, 2).toLowerCase()),
                        getIntArg(command, 3));
                break;
            }
            case 'U':
            {
                // Returns at once after saving, leaving the rest of the switch untouched.
                saveGame();
                return;
            }
            case 'V':
            {
                restorePartyHp(getIntArg(command, 1));
                break;
            }
            case 'W':
            {
                int duration = getIntArg(command, 1);
                // getIntArg returns 0 for a missing or unparsable argument, so such a wait becomes
                // 1000 and shows an empty dialog.
                if (duration <= 0)
                {
                    duration = 1000;
                }
                showDialog("", duration);
                break;
            }
            case 'X':
            {
                removeSprite(getCodeByName(getArg(command, 1)));
                break;
            }
            case 's':
            {
                flagG = true;
                break;
            }
            case 'i':
            {
                initHintLayout(getIntArg(command, 1),
                        getIntArg(command, 2),
                        getIntArg(command, 3),
                        getIntArg(command, 4),
                        getArg(command, 5),
                        getArg(command, 6));
                break;
            }
            case '0':
            {
                setMapSize(getIntArg(command, 1),
                        getIntArg(command, 2));
                break;
            }
            case '_':
            {
                soundPlayer.stopPlayback(0);
                break;
            }
            case 'p':
            {
                this.bgOffsetX = getIntArg(command, 1);
                bgOffsetY = getIntArg(command, 2);
                flagJ = getBoolArg(command, 3);
                // Stores the background offsets and flagJ, then loads /moon.i into mapBuffer.
                mapBuffer = canvasLayer.getImage("/moon.i");
                break;
            }
            case 'o':
            {
                // Raises the member to at least the given level, then grants every skill id from 0
                // to 31 with the right owner. A skill qualifies when column 3 of its row names
                // this member and column 2 is at most the member's counter value.
                int member = getIntArg(command, 1);
                int level = getIntArg(command, 2);
                while (counterValues[member] < level)
                {
                    levelUp(member);
                }
                for (int skill = 0; skill < 32; skill++)
                {
                    if ((member == readGridC(skill, 3)) && (counterValues[member] >= readGridC(skill, 2)))
                    {
                        // The body reaches slot 6 only if none of slots 0 to 6 holds the skill,
                        // because the condition is tested before each pass. A skill already in any
                        // slot is therefore never learned twice.
                        for (int slot = 0; (slot < 7)
                                && (tileMap[member][slot] != skill); slot++)
                        {
                            if (slot == 6)
                            {
                                learnSkill((byte) member, (byte) skill, false);
                            }
                        }
                    }
                }
                break;
            }
            case 'M':
            {
                loadLevel(getArg(command, 1));
                break;
            }
            case '9':
            {
                // Conditional jump: when the logic holds, execution continues after the label
                // named in argument 2.
                if (evalLogic(getArg(command, 1)))
                {
                    seekLabel(getArg(command, 2));
                    break;
                }
                // When the test fails and a label was given, the next line simply runs.
                if (getArg(command, 2).length() > 0)
                {
                    break;
                }
                // When the test fails and no label was given, lineCount advances to the next line
                // equal to "a". tickScript's increment then resumes after that line. When no such
                // line exists, the cursor stops at the end.
                for (int line = lineCount; line < lineList.getCount()
                        && (((String) lineList.get(line)).compareTo("a")) != 0; line++)
                {
                    lineCount += 1;
                }
                break;
            }
            case '[':
            {
                String name = getArg(command, 1);
                if (findDataIndex(name) == (-1))
                {
                    break;
                }
                // Stores a value from 0 to one less than argument 2 straight into flagValues,
                // bypassing setFlag. An unknown flag name changes nothing.
                flagValues[findDataIndex(name)] = Math.abs(random.nextInt()
                        % getIntArg(command, 2));
                break;
            }
            case '>':
            {
                cursorUnit.setDirection(parseDirection(getArg(command, 1).toLowerCase())
                );
                break;
            }
            case 'L':
            {
                int index = getIntArg(command, 1);
                // Argument 3 true makes argument 1 an absolute index; otherwise it is counted from
                // the end of cache3.
                if (!getBoolArg(command, 3))
                {
                    index += cache3.getCount() - 1;
                }
                getActorByType(index).text = getArg(command, 2).trim();
                break;
            }
            case 'x':
            {
                difficulty = 1;
                hasBanner = true;
                bannerText = getArg(command, 1);
                // Also adds one of item 29 after setting the banner.
                addItem(29, 1, false);
                break;
            }
            case 'A':
            {
                int index = getIntArg(command, 1);
                if (!getBoolArg(command, 3))
                {
                    // Same relative numbering as 'L', but counted from the end of heroList.
                    index += heroList.getCount() - 1;
                }
                getActorByType(index).direction = ((byte) parseDirection(getArg(command, 2).toLowerCase())
                );
                break;
            }
            case '|':
            {
                mapIndex = getIntArg(command, 1);
                mapX = getIntArg(command, 2);
                hitFrames = getIntArg(command, 3);
                frameCounter2 = 0;
                busy3 = true;
                setGameMode(4, 37);
                if (effectImages == null)
                {
                    effectImages = GameCanvas.splitImageMasked(
                            loadImage("/hqs.png"),
                            51, 45, (-1));
                }
                break;
            }
            case '}':
            {
                // Finds the actor through findActorSlot and places it in tile units: argument 3
                // times tileWidth and argument 4 times tileHeight. A negative slot ends the
                // command with nothing changed.
                int slot = findActorSlot(getIntArg(command, 1), 1);
                if (slot < 0)
                {
                    return;
                }
                Sprite2 sprite = (Sprite2) actorPool.get(slot);
                sprite.visible = getBoolArg(command, 2);
                sprite.posX = getIntArg(command, 3) * tileWidth;
                sprite.posY = getIntArg(command, 4) * tileHeight;
                break;
            }
            case '~':
            {
                try
                {
                    // Any exception from equipItem is printed and the script keeps running.
                    equipItem(getIntArg(command, 1),
                            getIntArg(command, 2),
                            getIntArg(command, 3));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            }
            case 'S':
            {
                clearCellText(getIntArg(command, 1), getIntArg(command, 2));
                break;
            }
            case '`':
            {
                // Argument 1 gives the count, and the names follow from argument 2 onward.
                int count = getIntArg(command, 1);
                choiceNames = new String[count];
                choiceValues = new int[count];
                for (int k = 0; k < count; k++)
                {
                    choiceNames[k] = getArg(command, k + 2);
                }
                break;
            }
            case '1':
            {
                initNpcWithText(getIntArg(command, 1),
                        getIntArg(command, 2),
                        getIntArg(command, 3),
                        getArg(command, 4),
                        getArg(command, 5),
                        getIntArg(command, 6));
                break;
            }
            case '2':
            {
                triggerEvent(getIntArg(command, 1));
                break;
            }
            case '5':
            {
                addCurrency(getIntArg(command, 1),
                        getBoolArg(command, 2),
                        0);
                break;
            }
            case 'l':
            {
                cycleDigit(arcIndex, getIntArg(command, 1));
                break;
            }
            case 'm':
            {
                refreshStatus();
                break;
            }
            case '7':
            {
                // '7' and '{' record the same three values into the next free entry.
                itemType[effectCount] = getIntArg(command, 1);
                itemX[effectCount] = getIntArg(command, 2);
                itemY[effectCount] = getIntArg(command, 3);
                effectCount++;
                break;
            }
            case '{':
            {
                itemType[effectCount] = getIntArg(command, 1);
                itemX[effectCount] = getIntArg(command, 2);
                itemY[effectCount] = getIntArg(command, 3);
                effectCount += 1;
                break;
            }
            case 'd':
            {
                setUnitActive(getIntArg(command, 1),
                        getBoolArg(command, 2),
                        getIntArg(command, 3));
                break;
            }
            case 'r':
            {
                bgName = getArg(command, 1);
                break;
            }
            case 'B':
            {
                pendingId = getIntArg(command, 1);
                // Relative to the end of heroList unless argument 4 is true.
                if (!getBoolArg(command, 4))
                {
                    pendingId = heroList.getCount() - 1 + pendingId;
                }
                startMoving(pendingId, parseDirection(getArg(command, 2).toLowerCase()
                ), getIntArg(command, 3));
                break;
            }
            case 'F':
            {
                // Remembers the current autoMove in muted and switches autoMove off before moving
                // the actor given absolutely in argument 1.
                muted = autoMove;
                if (muted)
                {
                    autoMove = false;
                }
                pendingId = 0;
                startMoving(getIntArg(command, 1), parseDirection(getArg(command, 2).toLowerCase()
                ), getIntArg(command, 3));
                break;
            }
            case ']':
            {
                setStage(getIntArg(command, 1));
                break;
            }
            case '\\':
            {
                showEffect(getIntArg(command, 1));
                break;
            }
            case 'z':
            {
                combo = getIntArg(command, 1);
                break;
            }
            case 'q':
            {
                menuIndex = getIntArg(command, 1);
                if (menuIndex > 0)
                {
                    if (menuIndex == 1)
                    {
                        effectImages2 = new Image[2];
                        effectImages2[0] = rsManagerMain.getImage("/mg81.i");
                        effectImages2[1] = rsManagerMain.getImage("/mg82.i");
                        iconIndex = 30;
                    }
                    else
                    {
                        effectImages2 = new Image[2];
                        effectImages2[0] = rsManagerMain.getImage("/snow1.i");
                        effectImages2[1] = rsManagerMain.getImage("/snow2.i");
                        iconIndex = 30;
                    }
                }
                break;
            }
            case 'E':
            {
                refreshMap();
                break;
            }
            case '3':
            {
                // Applies the autoPlay and speed arguments first, so loadMap sees them; arguments
                // 1 and 2 name what to load.
                autoPlay = getBoolArg(command, 3);
                gameSpeed = getIntArg(command, 4);
                if ((gameSpeed <= 0) || (gameSpeed > 2))
                {
                    gameSpeed = 1;
                }
                loadMap(getArg(command, 1), getArg(command, 2));
                break;
            }
            case 'y':
            {
                // Drops the reference and requests a garbage collection, so the image can be
                // reclaimed before later loads.
                sprites[0] = null;
                System.gc();
                bossDefeated = false;
                break;
            }
            case '@':
            {
                int index = getIntArg(command, 1);
                if (!getBoolArg(command, 2))
                {
                    index += heroList.getCount() - 1;
                }
                removeSprite(index);
                break;
            }
            case 'k':
            {
                // arcIndex wraps downward: 0 becomes -1, which becomes 6.
                arcIndex -= 1;
                if (arcIndex < 0)
                {
                    arcIndex = 6;
                }
                focusSlot = getIntArg(command, 1);
                // The focused actor is counted from the end of cache3 and gets direction 6.
                getActorByType(cache3.getCount() - 1 + focusSlot).direction = ((byte) 6);
                focusActive = true;
                focusFrames = 2;
                break;
            }
            case 'h':
            {
                setUnitFlag(getIntArg(command, 1), getBoolArg(command, 2));
                break;
            }
            case 'v':
            {
                choiceLabelsAlt = new String[getIntArg(command, 1)];
                for (int k = 0; k < choiceLabelsAlt.length; k++)
                {
                    choiceLabelsAlt[k] = getArg(command, k + 2);
                }
                break;
            }
            case 'u':
            {
                addCurrency(getIntArg(command, 1),
                        getBoolArg(command, 2),
                        0);
                break;
            }
            case 'b':
            {
                // Reads count name/value pairs. "b2,open,1,close,0" yields eventNames {"open",
                // "close"} and eventValues {1, 0}, taken from arguments 2 and 3, then 4 and 5. A
                // count of 0 or less keeps the old arrays.
                int count = getIntArg(command, 1);
                if (count > 0)
                {
                    eventNames = new String[count];
                    eventValues = new int[count];
                    int argOffset = 0;
                    for (int k = 0; k < eventNames.length; k++)
                    {
                        eventNames[k] = getArg(command, argOffset + 2);
                        eventValues[k] = getIntArg(command, argOffset + 3);
                        argOffset += 2;
                    }
                }
                break;
            }
            case 'n':
            {
                shakeDuration = getIntArg(command, 1);
                shakeTicks = 0;
                flagI = true;
                break;
            }
            case '=':
            {
                setSpawnPoint(getIntArg(command, 1),
                        getIntArg(command, 2),
                        getIntArg(command, 3));
                break;
            }
            case 'j':
            {
                int value = getIntArg(command, 1);
                // The single argument is passed for all four numeric parameters.
                spawnParticles(value, value, value, value, 0, 0, false);
                break;
            }
            case '4':
            {
                int duration = getIntArg(command, 2);
                showDialog(getArg(command, 1), duration);
                dialogDone = getBoolArg(command, 3);
                break;
            }
            case '6':
            {
                currentMap2 = pendingText;
                setGameMode(5, 41);
                loadScript(canvasLayer, getArg(command, 1));
                lineCount = -1;
                break;
            }
            case ';':
            {
                // Moves the cursor to the end so no further line of the current script runs.
                setGameMode(5, 42);
                lineCount = lineList.getCount();
                break;
            }
            case ':':
            {
                // Unconditional jump to the named label.
                seekLabel(getArg(command, 1));
                break;
            }
            case 'g':
            {
                spawnActor(getIntArg(command, 1),
                        parseDirection(getArg(command, 2).toLowerCase()),
                        getIntArg(command, 3),
                        getIntArg(command, 4),
                        getIntArg(command, 5),
                        getIntArg(command, 6),
                        getArg(command, 7));
                break;
            }
            case 'K':
            {
                int index = getIntArg(command, 1);
                if (!getBoolArg(command, 3))
                {
                    index += cache3.getCount() - 1;
                }
                getActorByType(index).label = getArg(command, 2);
                break;
            }
            case 'C':
            {
                int index = getIntArg(command, 1);
                if (!getBoolArg(command, 3))
                {
                    index += cache3.getCount() - 1;
                }
                getActorByType(index).animating = getBoolArg(command, 2);
                break;
            }
            case 'c':
            {
                int index = getIntArg(command, 1);
                if (!getBoolArg(command, 3))
                {
                    index += cache3.getCount() - 1;
                }
                getActorByType(index).stepSize = getIntArg(command, 2);
                break;
            }
            case 'D':
            {
                idleState = 0;
                // Clears idleState, then starts a fight named by argument 1.
                initFight(getArg(command, 1), true);
                break;
            }
            case 'H':
            {
                // Clears frames before a new fight script is set.
                clearFrames();
                setFightScript(getArg(command, 1));
                break;
            }
            case 'e':
            {
                try
                {
                    // Argument 1 is the count, and the types follow from argument 2. Exceptions
                    // are printed instead of stopping the script.
                    int count = getIntArg(command, 1);
                    enemyTypes = new int[count];
                    for (int k = 0; k < count; k++)
                    {
                        enemyTypes[k] = getIntArg(command, k + 2);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                break;
            }
            case 'w':
            {
                choiceLabels = new String[getIntArg(command, 1)];
                for (int k = 0; k < choiceLabels.length; k++)
                {
                    choiceLabels[k] = getArg(command, k + 2);
                }
                break;
            }
            case 'N':
            {
                learnSkill((byte) getIntArg(command, 1),
                        (byte) getIntArg(command, 2),
                        getBoolArg(command, 3));
                break;
            }
            case 'I':
            {
                restoreState();
                break;
            }
            case '^':
            {
                setUnitImage(getIntArg(command, 1),
                        getArg(command, 2),
                        getIntArg(command, 3),
                        getIntArg(command, 4),
                        getIntArg(command, 5),
                        getIntArg(command, 6),
                        getIntArg(command, 7));
                break;
            }
            case 'P':
            {
                flagF = getBoolArg(command, 1);
                flashImage = rsManagerMain.getImage("/mk.i");
                break;
            }
            case 'f':
            {
                try
                {
                    // Argument 1 true turns autoMove on and anything else turns it off. The fade
                    // bounds are stored either way.
                    boolean enabled = getBoolArg(command, 1);
                    fadeStart = getIntArg(command, 2);
                    fadeEnd = getIntArg(command, 3);
                    if (enabled)
                    {
                        autoMove = true;
                    }
                    else
                    {
                        autoMove = false;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    e.printStackTrace();
                }
                break;
            }
            // The DEL character selects this command.
            case '\177':
            {
                setActive(getBoolArg(command, 1));
                break;
            }
            case 'O':
            {
                assignSkill((byte) getIntArg(command, 1),
                        getIntArg(command, 2),
                        getBoolArg(command, 3));
                break;
            }
            // Unknown command characters are ignored. The '<' case after default still matches,
            // because case order does not affect a switch.
            default:
            {
                break;
            }
            case '<':
            {
                int id = getIntArg(command, 1);
                String directionText = getArg(command, 2).toLowerCase();
                int x = getIntArg(command, 3);
                int y = getIntArg(command, 4);
                boolean first = getBoolArg(command, 5);
                boolean second = getBoolArg(command, 6);
                String text1 = getArg(command, 7);
                String text2 = getArg(command, 8);
                // Text arguments shorter than two characters count as absent and are passed on as
                // null.
                if ((text1 != null) && (text1.length() < 2))
                {
                    text1 = null;
                }
                if ((text2 != null) && (text2.length() < 2))
                {
                    text2 = null;
                }
                addSprite(id, parseDirection(directionText), x, y, first, second, text1, text2);
                break;
            }
        }
    }

    /**
     * Claims the first free slot and stores the position with its byte reset. If every slot is
     * taken, slot stays 0 and slot 0 is overwritten.
     */
    public void addSlot(int x, int y)
    {
        int slot = 0;
        for (int k = 0; k < SLOT_COUNT; k++)
        {
            if (!boolFlags[k])
            {
                slot = k;
                break;
            }
        }
        effectX2[slot] = x;
        effectY2[slot] = y;
        byteFlags[slot] = 0;
        boolFlags[slot] = true;
    }

    /**
     * Maps "u", "d", "l" and "r" to 3, 1, 2 and 4. Any other text, empty included, gives 1, the
     * same as "d". Callers lower-case the text first.
     */
    public int parseDirection(String text)
    {
        int direction = 1;
        if (text.compareTo("u") == 0)
        {
            direction = 3;
        }
        else if (text.compareTo("d") == 0)
        {
            direction = 1;
        }
        else if (text.compareTo("l") == 0)
        {
            direction = 2;
        }
        else if (text.compareTo("r") == 0)
        {
            direction = 4;
        }
        return direction;
    }

    // Compares a flag with a flag or number: "<", "=", ">", "!" (not equal), "]" (>=), "[" (<=).
    public final boolean evalCondition(String condition)
    {
        String text = "";
        int op = 0;
        String[] operators =
        { "<", "=", ">", "!", "]", "["
        };
        int pos = 0;
        op = 0;
        // The first operator in list order found anywhere in the text decides the split, so
        // "hp<10" splits at '<' into "hp" and "10".
        for (op = 0; op < operators.length; op++)
        {
            pos = condition.indexOf(operators[op]);
            if (pos >= 0)
            {
                break;
            }
        }
        // No operator found makes the condition false.
        if (pos < 0)
        {
            return false;
        }
        // The left side is read only as a flag; an unknown name reads as 0.
        int left = lookupValue(condition.substring(0, pos));

        String rightText = condition.substring(pos + 1, condition.length());
        int right = lookupValue(rightText);
        // As in the '8' command, a zero from lookupValue falls back to parsing the right side as a
        // number.
        if (lookupValue(rightText) == 0)
        {
            right = GameCanvas.parseIntSafe(
                    condition.substring(pos + 1, condition.length()));
        }
        switch (op)
        {
                case 0:
                {
                    return left < right;
                }
                case 1:
                {
                    return left == right;
                }
                case 2:
                {
                    return left > right;
                }
                case 3:
                {
                    return left != right;
                }
                case 4:
                {
                    return left >= right;
                }
                case 5:
                {
                    return left <= right;
                }

        }
        return true;
    }

    /**
     * Handles one '&&' or one '||' between two conditions, checking '&&' first when both appear.
     * The left part ends one character before the operator, so "a>1 && b<2" needs the space before
     * '&&'. An operator at position 0 is not treated as a connective.
     */
    public final boolean evalLogic(String condition)
    {
        int andPos = condition.indexOf("&&");
        int orPos = condition.indexOf("||");
        String left = "";
        String right = "";
        if ((andPos > 0) || (orPos > 0))
        {
            int pos = andPos > 0 ? andPos : orPos;
            left = condition.substring(0, pos - 1).trim();
            right = condition.substring(pos + 2, condition.length()).trim();
        }
        if (andPos > 0)
        {
            return evalCondition(left) && evalCondition(right);
        }
        if (orPos > 0)
        {
            return evalCondition(left) || evalCondition(right);
        }
        return evalCondition(condition);
    }

    /**
     * Searches from the top, ignoring case, for a line equal to the label plus ':'. On a match,
     * lineCount points at the label line, and tickScript's increment then runs the line after it.
     * Without a match, lineCount is unchanged.
     */
    public final void seekLabel(String label)
    {
        for (int k = 0; k < lineList.getCount(); k++)
        {
            String line = ((String) lineList.get(k)).toLowerCase();
            label = label.toLowerCase();
            if (line.compareTo(
                    new StringBuffer().append(label).append(":").toString())
                    == 0)
            {
                lineCount = k;
                break;
            }
        }
    }

    /**
     * Exact, case-insensitive match against the first frameRate entries of imageNames; returns -1
     * when absent.
     */
    public final int findDataIndex(String name)
    {
        for (int k = 0; k < frameRate; k++)
        {
            if (imageNames[k].toLowerCase().toString().compareTo(name.toLowerCase())
                    == 0)
            {
                return k;
            }
        }
        return (-1);
    }

    /**
     * Same search as findDataIndex, but returns the flag's value, or 0 for an unknown name.
     * Callers cannot tell a missing flag from one holding 0.
     */
    public final int lookupValue(String name)
    {
        for (int k = 0; k < frameRate; k++)
        {
            if (imageNames[k].toLowerCase().compareTo(name.toLowerCase())
                    == 0)
            {
                return flagValues[k];
            }
        }
        return 0;
    }

    /**
     * Drops the command character and trims, then appends a comma so the last field is terminated
     * too, and returns field argIndex (1-based). For "g3,u,1" the split text is "3,u,1," and field
     * 2 starts at offset 2. Empty argument text or any exception from the split yields null.
     */
    public final String getArg(String command, int argIndex)
    {
        try
        {
            String args = new String(command.substring(1, command.length()).trim());
            if (args.length() <= 0)
            {
                return null;
            }
            return splitArg(
                    new StringBuffer().append(args).append(",").toString(),
                    argIndex,
                    ",");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Only a case-insensitive "true" gives true. Anything else, including a null from getArg,
     * gives false through the catch.
     */
    public final boolean getBoolArg(String command, int argIndex)
    {
        try
        {
            if (getArg(command, argIndex).toLowerCase().compareTo("true")
                    != 0)
            {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * An argument naming a flag yields that flag's value; any other argument is parsed with
     * parseIntSafe. For a missing argument, getArg returns null, the trim throws and the catch
     * returns 0.
     */
    public final int getIntArg(String command, int argIndex)
    {
        try
        {
            String arg = getArg(command, argIndex).trim();
            if (findDataIndex(arg) >= 0)
            {
                return lookupValue(arg);
            }
            return GameCanvas.parseIntSafe(getArg(command, argIndex));
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    // Runs the next script line while in script mode; leaves script mode at the end.
    public final void tickScript()
    {
        if (gameMode == 3)
        {
            if (lineCount < lineList.getCount())
            {
                // One line runs per call. The increment comes after the command, so commands that
                // set lineCount land one past the index they set.
                executeCommand((String) lineList.get(lineCount));
                lineCount += 1;
            }
            else
            {
                // Past the last line: switch to mode 5, empty lineList, reset actionIndex and
                // request a garbage collection.
                setGameMode(5, 43);
                lineList.reset();
                actionIndex = 0;
                System.gc();
            }
        }
    }

    /**
     * Only the mode is stored; the second argument is not used here.
     */
    public void setGameMode(int mode, int code)
    {
        Game.gameMode = mode;
    }

    /**
     * Returns the text from the start of field fieldIndex, found by indexOfNth2, to the offset
     * GameCanvas.indexOfNth gives for the same field.
     */
    public static String splitArg(String text, int fieldIndex,
            String separator)
    {
        int start = indexOfNth2(text, fieldIndex, separator);
        int end = GameCanvas.indexOfNth(text, fieldIndex, separator);
        return new String(text.substring(start, end));
    }

    // Start offset of the n-th separated field (1-based), or -1 if there are too few separators.
    public static int indexOfNth2(String text, int fieldIndex,
            String separator)
    {
        if (fieldIndex == 1)
        {
            return 0;
        }
        int from = 0;
        int found;
        int count = 1;
        // Each pass skips one separator. For "a,b,c" and field 3, the first pass finds ',' at 1
        // and count becomes 2; the second finds ',' at 3 and count becomes 3, so 4 is returned,
        // the start of "c". A fieldIndex below 1 never equals count and ends in -1 once the
        // separators run out.
        do
        {
            found = text.indexOf(separator, from);
            count++;
            if (found == (-1))
            {
                return (-1);
            }
            from = found + separator.length();
        }
        while (count != fieldIndex);
        return from;
    }

    /**
     * Turns a sprite diagonally toward the point held in its phase and timer fields. Step counts
     * are each distance divided by stepSize. The sprite is left alone unless at least one axis has
     * a count from 1 to stepSize. With posX 40, phase 20 and stepSize 4, stepsX is 20 / 4 = 5,
     * above 4, so the x axis alone does not qualify.
     */
    public void aimActor(Sprite2 sprite)
    {
        int stepsX = Math.abs(sprite.posX - sprite.phase) / sprite.stepSize;
        int stepsY = Math.abs(sprite.posY - sprite.timer) / sprite.stepSize;
        if (((stepsX > sprite.stepSize) || (stepsX <= 0))
                && ((stepsY > sprite.stepSize) || (stepsY <= 0)))
        {
            return;
        }
        // Codes 5 to 8 cover the four combinations of posX and posY being above or below their
        // targets. When either coordinate equals its target, no case matches and the direction
        // stays as it was.
        if ((sprite.posX > sprite.phase) && (sprite.posY > sprite.timer))
        {
            sprite.setDirection(5);
        }
        else if ((sprite.posX < sprite.phase) && (sprite.posY < sprite.timer))
        {
            sprite.setDirection(8);
        }
        else if ((sprite.posY > sprite.timer) && (sprite.posX < sprite.phase))
        {
            sprite.setDirection(6);
        }
        else if ((sprite.posY < sprite.timer) && (sprite.posX > sprite.phase))
        {
            sprite.setDirection(7);
        }
    }

    /**
     * Linear search of cache3 for the first Sprite2 whose variant equals id. The result is an
     * index into cache3, not into actorPool, or -1 when none matches.
     */
    public int findActorIndexById(int id)
    {
        for (int k = 0; k < cache3.getCount(); k++)
        {
            if (((Sprite2) cache3.get(k)).variant == id)
            {
                return k;
            }
        }
        return (-1);
    }
}
