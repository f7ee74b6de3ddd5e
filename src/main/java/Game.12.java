/*
 * Paints one frame of the battle screen: the top bar and bottom panel, the ally row with HP and MP
 * figures, enemies, attack and skill effect animations, floating damage or heal numbers, and
 * overlays. paintBattle mostly reads flags, counters, targets and damages that other code sets,
 * but it also advances effectAnimation, sets unit actions and frames, changes the shake offsets,
 * frameTick and pauseFrames, and calls changeState once a skill animation has run its course.
 * Layers are drawn in a fixed order, so each later layer covers the earlier ones. Ally stats are
 * looked up by heroIndex, while screen positions are looked up by slot.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import font.BitmapFont;

/**
 * Holds the battle's drawing state in fields shared between paintBattle and the code that drives
 * the battle. Many of them are static (allies, enemies, battleState, the HP and MP tables,
 * enemyAttacking, alliesHit), so all Game instances share one copy.
 */
public class Game extends GameCanvas implements Runnable {
    static BitmapFont bitmapFont;
    /**
     * Starts at -1. The only value read here is 1, which selects the target-selection prompt when
     * battleState is not 52.
     */
    int commandMode = -1;
    /**
     * paintBattle sets this for state 52 and command mode 1 and clears it in every other state
     * except 55, so in state 55 whatever text was set earlier stays on screen.
     */
    String promptText;
    Image auxImage;
    /**
     * Indexed by Unit.heroIndex, not by ally slot, so an ally keeps its picture whichever slot it
     * occupies.
     */
    Image[] heroImages = new Image[6];
    Image evadeImage;
    Image topBar;
    Image bottomPanel;
    Image battleBackground;
    /**
     * Width of one glyph of bitmapFont, used to centre the prompt as charWidth times the string
     * length.
     */
    int charWidth;
    /**
     * When true, the two damageFrameImages pieces are drawn around each enemy damage number.
     */
    boolean showDamageFrame;
    Image[] damageFrameImages = new Image[2];
    Image[] statusIcons;
    /**
     * When set, an enemy hit on the targeted ally produces no jolt and no red flash, and
     * evadeImage floats up in place of a damage number.
     */
    boolean evaded;
    Animation effectAnimation;
    static final String[] chapterNames = {"\u957f\u5742\u6551\u4e3b", "\u695a\u6c49\u4e4b\u4e89", "\u7cbe\u5fe0\u62a5\u56fd",
            "\u82f1\u52c7\u62a4\u56fd"};
    final String[] labels;
    static Image smallDigits;
    static Image damageDigits;
    static Image healDigits;
    Image overlayImage;
    int blinkCounter;
    /**
     * Outline colours passed to drawOutlinedText for the skill name.
     */
    static int colorHighlight = -65536;
    static int colorBlack = -16777216;
    /**
     * Compared here with 52, 54, 55 and 59. When a skill animation ends, paintBattle moves it to
     * 58 for a player skill or 59 for an enemy skill through changeState.
     */
    static int battleState;
    boolean suppressDamage;
    boolean playerAttacking;
    static boolean enemyAttacking;
    boolean enemySkill;
    static boolean alliesHit;
    boolean playerSkill;
    boolean skillAttack;
    /**
     * Per-ally-slot damage, used when an enemy's normal attack hits every ally. allyDamage is the
     * single figure used otherwise.
     */
    int[] allyDamages;
    int allyDamage;
    /**
     * Amount shown for single-target player attacks and for heals. For multi-hit skills it is
     * split evenly across hitCount hits by integer division.
     */
    int attackValue;
    /**
     * Per-enemy-slot damage, used when a player skill hits every enemy.
     */
    int[] enemyDamages;
    /**
     * Index into skillNames and the case chosen in the effect switch. Value 32 also makes the
     * enemies shake and the overlay flash.
     */
    int skillId;
    static Unit[] allies;
    static Unit[] enemies;
    /**
     * Tick count within the current attack or skill phase. Numbers rise 2 px per tick, hits are
     * staggered 3 ticks apart, unit actions start at tick 1, and skills end once it reaches a
     * multiple of the animation length.
     */
    int frameTick;
    int bounceCounter;
    public static String[] skillNames;
    /**
     * The HP and MP tables are indexed by heroIndex, with six entries to match heroImages.
     */
    static int[] hpCurrent = new int[6];
    static int[] hpMax = new int[6];
    static int[] mpCurrent = new int[6];
    static int[] maxMp = new int[6];
    /**
     * selection[0] is the ally slot whose selection box is drawn. A negative value means no box is
     * drawn.
     */
    public int[] selection;
    /**
     * attackers[0] is the enemy slot that is currently attacking. The enemy-attack branch draws
     * that enemy at the lunge position instead of in place.
     */
    public int[] attackers;
    /**
     * Slot in enemies, or in allies when healing is set or a case of the skill switch places its
     * effect on an ally.
     */
    public int targetIndex;
    /**
     * Ally slot hit by a single-target enemy attack. The jolt, the damage number and the evade
     * image are all placed on this slot.
     */
    public int allyTarget;
    /**
     * Enemy coordinates are offsets. Unit.draw takes them directly, damage numbers add Unit.baseX
     * and Unit.baseY, and effects add a point near the screen centre. Ally coordinates are used as
     * screen positions without adjustment.
     */
    public final int[] enemyX;
    public final int[] enemyY;
    public final int[] allyX;
    public final int[] allyY;
    /**
     * attackerX and attackerY are where the attacking enemy is drawn at the start of its lunge.
     * attackerDistance sets how far it travels down the screen.
     */
    public int attackerX;
    public int attackerY;
    public int attackerDistance;
    public int extraCounter;
    /**
     * Number of extra paints that hold the enemy lunge at tick 3. It is reloaded to 2 when the
     * lunge reaches tick 4.
     */
    public int pauseFrames;
    /**
     * Holds Overlay objects that are painted after everything else, so they always appear on top.
     */
    public ItemList floatingTexts;
    /**
     * Offsets added to every enemy while the skill overlay is drawn. For skill 32 they switch
     * between 0 and 2; for other skills they stay 0.
     */
    int shakeX;
    int shakeY;
    public int auxIndex;
    public Image effectImage;
    public int hitCount;
    /**
     * Turns player actions into heals: targetIndex then refers to allies, and "+" numbers in
     * healDigits replace damage.
     */
    public boolean healing;
    /**
     * Switches attacks, heals and enemy hits from a single slot to every living unit on the
     * affected side.
     */
    boolean targetAll;

    /**
     * Expects targetIndex, allyTarget and attackers[0] to be valid slots for the branches that
     * read them, and effectAnimation to be set whenever an attack or skill is shown. Nothing here
     * advances frameTick; it only reads it, except during the lunge hold.
     */
    public void paintBattle(Graphics graphics) {
        // vertical jolt of the ally being hit
        int shake = 0;
        if (alliesHit && !evaded) {
            // The sign alternates and the size shrinks as frameTick grows. Tick 2 gives 10-2=8,
            // which is even, so -4; tick 3 gives 7, which is odd, so +3 (7/2=3); tick 9 gives
            // 1/2=0, so no movement.
            if ((10 - this.frameTick) % 2 == 0) {
                shake = -(10 - this.frameTick) / 2;
            } else {
                shake = (10 - this.frameTick) / 2;
            }
        }
        // The bars go down first so every later layer can cover them. The panel is anchored 69 px
        // above the bottom edge.
        graphics.drawImage(topBar, 0, 0, 0);
        graphics.drawImage(bottomPanel, 0, GameCanvas.screenHeight - 69, 0);
        // State 52 takes priority over command mode 1. In state 55 the earlier promptText is left
        // untouched instead of being cleared.
        if (battleState == 52) {
            promptText = "\u4f7f\u7528\u4e86\u666e\u901a\u653b\u51fb";
        } else if (commandMode == 1) {
            promptText = "\u9009\u62e9\u653b\u51fb\u5bf9\u8c61";
        } else if (battleState != 55) {
            promptText = null;
        }
        graphics.setColor(153, 16, 15);
        if (promptText != null) {
            // Example: on a 240 px screen with charWidth 12, a 5-glyph prompt is 60 px wide and
            // starts at x = (240-60)/2 = 90.
            int textWidth = charWidth * promptText.length();
            bitmapFont.drawString(promptText, (GameCanvas.screenWidth - textWidth) / 2, 2, -6746354, graphics);
        }
        if (playerSkill || this.enemySkill) {
            // shakeX starts at 0. Ticks with remainder 0 or 1 flip shakeX between 0 and 2, and the
            // other ticks flip shakeY, so every four ticks the enemies step 2 px right and back,
            // then 2 px down and back.
            if (skillId == 32) {
                if (this.frameTick % 4 == 0) {
                    shakeX = 2 - shakeX;
                } else if (this.frameTick % 4 == 1) {
                    shakeX = 2 - shakeX;
                } else if (this.frameTick % 4 == 1) {
                    shakeY = 2 - shakeY;
                } else {
                    shakeY = 2 - shakeY;
                }
            } else {
                shakeX = 0;
                shakeY = 0;
            }
        }
        // Drawn directly below the top bar, so the prompt text at y=2 is never covered.
        graphics.drawImage(battleBackground, 0, topBar.getHeight(), 0);
        // red flash on the first frame of a hit
        if (alliesHit && !evaded && 10 - this.frameTick > 9) {
            // The test 10 - frameTick > 9 holds only while frameTick is 0 or less. The fill covers
            // the bars and background, but the units drawn afterwards stay visible over it.
            graphics.setColor(-65536);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        for (int i = 0; i < allies.length; i++) {
            byte hero = allies[i].heroIndex;
            // The match is by heroIndex, so the box follows the hero, not a fixed slot.
            // blinkCounter/4%2 shows it for 4 counts and hides it for 4. It is suppressed during
            // hits, enemy attacks and states 54, 55 and 59.
            if (selection[0] >= 0 && allies[selection[0]].heroIndex == hero && blinkCounter / 4 % 2 == 0 && !alliesHit && !enemyAttacking && battleState != 59 && battleState != 54 && battleState != 55) {
                graphics.setColor(1410103);
                // Two concentric outlines: a coloured one 2 px outside the portrait position and a
                // black one 1 px further out.
                graphics.drawRect(allyX[i] - 2, allyY[i] - 2, 44, 44);
                graphics.setColor(0);
                graphics.drawRect(allyX[i] - 3, allyY[i] - 3, 46, 46);
            }
            // This ally gets the jolt if it is the single target and not evaded, or if all allies
            // are being hit and it is alive. Outside a hit, shake is 0, so the first case draws
            // the ally in place anyway.
            if (allyTarget == i && !targetAll && !evaded || alliesHit && targetAll && !allies[i].dead) {
                graphics.drawImage(heroImages[hero], allyX[i], allyY[i] + shake, 0);
            } else {
                graphics.drawImage(heroImages[hero], allyX[i], allyY[i], 0);
            }
            // HP and MP figures come from the heroIndex tables and are printed as current/max at
            // 45 and 51 px below the slot's top edge.
            GameCanvas.drawNumber(graphics, smallDigits, new StringBuffer().append("").append(hpCurrent[hero]).append("/").append(hpMax[hero]).toString(),
                    allyX[i], allyY[i] + 45, 5, 0);
            GameCanvas.drawNumber(graphics, smallDigits, new StringBuffer().append("").append(mpCurrent[hero]).append("/").append(maxMp[hero]).toString(),
                    allyX[i], allyY[i] + 51, 5, 0);
            if (allies[i].statusMarked) {
                // bounceCounter/2%2*2 yields 0 or 2, switching every two counts, so the upper icon
                // bobs 2 px.
                graphics.drawImage(statusIcons[0], allyX[i] + 25, allyY[i] + 5 + bounceCounter / 2 % 2 * 2, 0);
                graphics.drawImage(statusIcons[1], allyX[i] + 25, allyY[i] + 23, 0);
            }
        }
        // The HUD is drawn after the allies but before heal sprites, effects and enemies, so those
        // can cover it.
        drawHud(graphics);
        // While healing, each healed ally's Unit sprite is drawn over its portrait: only living
        // allies for a group heal, the target slot alone otherwise.
        if (healing) {
            if (targetAll) {
                for (int i = 0; i < allies.length; i++) {
                    if (!allies[i].dead) {
                        allies[i].draw(graphics, allyX[i], allyY[i]);
                    }
                }
            } else {
                allies[this.targetIndex].draw(graphics, allyX[this.targetIndex], allyY[this.targetIndex]);
            }
        }
        if (playerAttacking) {
            // Holds the list that numbers and actions apply to: enemies by default, allies when
            // healing.
            Unit[] targets = Game.enemies;
            if (healing) {
                targets = allies;
            } else {
                // The targeted enemy is drawn first so that effects and numbers land on top of it.
                // It is skipped in the loop further down to avoid drawing it twice. Any exception
                // thrown while drawing it is ignored and painting continues.
                try {
                    Game.enemies[this.targetIndex]
                            .draw(graphics, enemyX[this.targetIndex] - (Game.enemies[this.targetIndex].width - 30) / 2,
                            enemyY[this.targetIndex] - (Game.enemies[this.targetIndex].height - 45));
                } catch (Exception e) {}
            }
            // For skills this branch only draws numbers and starts actions. The skill's animation
            // itself comes from the switch at the end of the method.
            if (skillAttack) {
                if (targetAll) {
                    for (int i = 0; i < targets.length; i++) {
                        if (!targets[i].dead) {
                            // Action 4 starts once, on tick 1, for every living target. Heals
                            // never set it.
                            if (this.frameTick == 1 && !healing) {
                                targets[i].setAction(4);
                            }
                            if (healing) {
                                // Heal numbers float up 2 px per tick from 20 px right of and 15
                                // px above the ally's slot.
                                GameCanvas.drawNumber(graphics, healDigits, new StringBuffer().append("+").append(attackValue).toString(), 20 + allyX[i],
                                        -15 + allyY[i] - this.frameTick * 2, 8, 0);
                            } else {
                                // Each living enemy shows hitCount numbers of
                                // enemyDamages[i]/hitCount. Odd hits shift 25 px left and every
                                // hit sits 3 px lower than the one before, so the numbers form a
                                // zigzag.
                                for (int hit = 0; hit < hitCount; hit++) {
                                    if (showDamageFrame) {
                                        graphics.drawImage(damageFrameImages[0], Unit.baseX + enemyX[i] - 9 - hit % 2 * 25,
                                                Unit.baseY + enemyY[i] - (Game.enemies[i].height - 45) - 20 - this.frameTick * 2 + hit * 3, 0);
                                        // The second frame piece is placed 10 px per digit to the
                                        // right of the first. Example: a per-hit value of 45 has 2
                                        // digits, so it sits 20 px further right.
                                        graphics.drawImage(damageFrameImages[1],
                                                Unit.baseX + enemyX[i] - 9 + new StringBuffer().append("")
                                                .append(this.enemyDamages[i] / hitCount).toString().length() * 10 - hit % 2 * 25,
                                                Unit.baseY + enemyY[i] - (Game.enemies[i].height - 45) - 20 - this.frameTick * 2 + hit * 3, 0);
                                    }
                                    // Hit number n appears only once frameTick passes 3n, so the
                                    // numbers pop up one after another.
                                    if (this.frameTick > hit * 3) {
                                        GameCanvas.drawNumber(graphics, damageDigits,
                                                new StringBuffer().append("-").append(this.enemyDamages[i] / hitCount).toString(),
                                                Unit.baseX + enemyX[i] + 5 - hit % 2 * 25,
                                                Unit.baseY + enemyY[i] - (Game.enemies[i].height - 45) - 10 - this.frameTick * 2 + hit * 3, 8, 0);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (this.frameTick == 1 && !healing) {
                        targets[this.targetIndex].setAction(4);
                    }
                    if (healing) {
                        // Heals whose skillProperty(skillId, 1) is 2 show no number.
                        if (skillProperty(skillId, 1) != 2) {
                            GameCanvas.drawNumber(graphics, healDigits, new StringBuffer().append("+").append(attackValue).toString(), 20 + allyX[this.targetIndex],
                                    -15 + allyY[this.targetIndex] - this.frameTick * 2, 8, 0);
                        }
                    } else {
                        // Example: attackValue 100 with hitCount 3 shows "-33" three times. The
                        // hits appear from ticks 1, 4 and 7, at x offsets 0, -25 and 0 and y
                        // offsets 0, +3 and +6, all rising 2 px per tick.
                        for (int i = 0; i < hitCount; i++) {
                            if (this.frameTick > i * 3) {
                                if (showDamageFrame) {
                                    graphics.drawImage(damageFrameImages[0], Unit.baseX + enemyX[this.targetIndex] - 9 - i % 2 * 25,
                                            Unit.baseY + enemyY[this.targetIndex] - (Game.enemies[this.targetIndex].height - 45) - 20 - this.frameTick * 2 + i * 3,
                                            0);
                                    // The right-hand piece is offset 10 px per digit of the
                                    // per-hit value, matching the width of the number drawn
                                    // between the pieces.
                                    graphics.drawImage(damageFrameImages[1],
                                            Unit.baseX + enemyX[this.targetIndex] - 9
                                            + new StringBuffer().append("").append(attackValue / hitCount).toString().length() * 10
                                            - i % 2 * 25,
                                            Unit.baseY + enemyY[this.targetIndex] - (Game.enemies[this.targetIndex].height - 45) - 20 - this.frameTick * 2 + i * 3,
                                            0);
                                }
                                GameCanvas.drawNumber(graphics, damageDigits, new StringBuffer().append("-").append(attackValue / hitCount).toString(),
                                        Unit.baseX + enemyX[this.targetIndex] + 5 - i % 2 * 25,
                                        Unit.baseY + enemyY[this.targetIndex] - (Game.enemies[this.targetIndex].height - 45) - 10 - this.frameTick * 2 + i * 3, 8,
                                        0);
                            }
                        }
                    }
                }
            } else {
                // A normal attack plays effectAnimation over the target for frameCount ticks,
                // advancing it one frame per paint, anchored near the screen centre plus the
                // enemy's offset.
                if (this.frameTick < effectAnimation.frameCount()) {
                    effectAnimation.setPosition(GameCanvas.screenWidth / 2 + 10 + enemyX[this.targetIndex], GameCanvas.screenHeight / 2 + 20 + enemyY[this.targetIndex]);
                    effectAnimation.nextFrame();
                    effectAnimation.paint(graphics);
                }
                // The target's action 4 starts once, on tick 1.
                if (this.frameTick == 1) {
                    Game.enemies[this.targetIndex].setAction(4);
                }
                if (showDamageFrame) {
                    graphics.drawImage(damageFrameImages[0], Unit.baseX + enemyX[this.targetIndex] - 9,
                            Unit.baseY + enemyY[this.targetIndex] - (Game.enemies[this.targetIndex].height - 45) - 20 - this.frameTick * 2, 0);
                    graphics.drawImage(damageFrameImages[1],
                            Unit.baseX + enemyX[this.targetIndex] - 9
                            + new StringBuffer().append("").append(attackValue).toString().length() * 10,
                            Unit.baseY + enemyY[this.targetIndex] - (Game.enemies[this.targetIndex].height - 45) - 20 - this.frameTick * 2, 0);
                }
                // A normal attack shows attackValue as a single number, not split into hits.
                GameCanvas.drawNumber(graphics, damageDigits, new StringBuffer().append("-").append(attackValue).toString(), Unit.baseX + enemyX[this.targetIndex] + 5,
                        Unit.baseY + enemyY[this.targetIndex] - (Game.enemies[this.targetIndex].height - 45) - 10 - this.frameTick * 2, 8, 0);
            }
            // The other living enemies are drawn after the effect and numbers and may cover them.
            // When healing, every living enemy is drawn here because none was drawn earlier.
            for (int i = 0; i < Game.enemies.length; i++) {
                if ((healing || i != this.targetIndex) && Game.enemies[i].hp > 0) {
                    Game.enemies[i].draw(graphics, enemyX[i] - (Game.enemies[i].width - 30) / 2, enemyY[i] - (Game.enemies[i].height - 45));
                }
            }
        } else if (enemyAttacking && this.frameTick >= 3) {
            // The hit effect plays from tick 3 for frameCount ticks.
            if (this.frameTick < effectAnimation.frameCount() + 3) {
                if (targetAll) {
                    // The frame is advanced once before the loop so every living ally shows the
                    // same frame of the effect.
                    effectAnimation.nextFrame();
                    for (int i = 0; i < allies.length; i++) {
                        if (!allies[i].dead) {
                            effectAnimation.setPosition(23 + allyX[i], allyY[i] + 40);
                            effectAnimation.paint(graphics);
                        }
                    }
                } else {
                    effectAnimation.setPosition(23 + allyX[allyTarget], allyY[allyTarget] + 40);
                    effectAnimation.nextFrame();
                    effectAnimation.paint(graphics);
                }
            }
            for (int i = 0; i < Game.enemies.length; i++) {
                // Living enemies other than the attacker stand still. The attacker is drawn by the
                // lunge code below.
                if (i != attackers[0] && Game.enemies[i].hp > 0) {
                    Game.enemies[i].draw(graphics, enemyX[i] - (Game.enemies[i].width - 30) / 2, enemyY[i] - (Game.enemies[i].height - 45));
                } else {
                    // The attacker's frame is reset to 0 when the lunge starts at tick 3 and again
                    // when it reaches tick 4.
                    if (this.frameTick == 3) {
                        Game.enemies[attackers[0]].frame = 0;
                    }
                    // While pauseFrames remains, frameTick is stepped back by one and one pause
                    // frame is used up, holding the lunge at tick 3.
                    if (this.frameTick == 3 && pauseFrames > 0) {
                        this.frameTick--;
                        pauseFrames--;
                    }
                    // the attacker lunges forward for up to four ticks
                    int savedTick = this.frameTick;
                    if (this.frameTick >= 4) {
                        this.frameTick = 4;
                    }
                    // Vertical offset: (t-1)*6 + (t-1)*attackerDistance/3 for t below 4; for t of
                    // 4 or more, 12 + 2*attackerDistance/3. With attackerDistance 90, tick 2 gives
                    // 6+30=36 and tick 3 gives 12+60=72, the value held from then on.
                    Game.enemies[attackers[0]]
                            .draw(graphics, attackerX,
                            attackerY + (this.frameTick < 4 ? (this.frameTick - 1) * 6 : 12) + (this.frameTick < 4 ? this.frameTick - 1 : 2) * attackerDistance / 3);
                    // frameTick is restored so the clamp to 4 only affects this drawing and not
                    // the numbers or the effect timing.
                    this.frameTick = savedTick;
                    if (this.frameTick == 4) {
                        Game.enemies[attackers[0]].frame = 0;
                        // pauseFrames is reloaded so the next lunge again holds at tick 3.
                        pauseFrames = 2;
                    }
                }
            }
        } else {
            // When there is no attack, only living enemies are drawn.
            for (int i = 0; i < Game.enemies.length; i++) {
                if (Game.enemies[i].hp > 0) {
                    Game.enemies[i].draw(graphics, enemyX[i] - (Game.enemies[i].width - 30) / 2, enemyY[i] - (Game.enemies[i].height - 45));
                }
            }
        }
        // Enemy hit numbers are drawn over the units. suppressDamage hides them all, including the
        // evade image.
        if (!suppressDamage && alliesHit) {
            if (this.enemySkill) {
                // Skills whose skillProperty(skillId, 8) is 1 start action 4 on every ally slot at
                // tick 1, with no check of dead.
                if (skillProperty(skillId, 8) == 1) {
                    for (int i = 0; i < allies.length; i++) {
                        if (this.frameTick == 1) {
                            allies[i].setAction(4);
                        }
                        GameCanvas.drawNumber(graphics, damageDigits, new StringBuffer().append("-").append(allyDamage).toString(), 20 + allyX[allyTarget],
                                -15 + allyY[allyTarget] - this.frameTick * 2, 8, 0);
                    }
                } else {
                    if (this.frameTick == 1) {
                        allies[allyTarget].setAction(4);
                    }
                    GameCanvas.drawNumber(graphics, damageDigits, new StringBuffer().append("-").append(allyDamage).toString(), 20 + allyX[allyTarget],
                            -15 + allyY[allyTarget] - this.frameTick * 2, 8, 0);
                }
            } else if (targetAll) {
                // A group normal attack shows each living ally its own allyDamages entry.
                for (int i = 0; i < allies.length; i++) {
                    if (!allies[i].dead) {
                        if (this.frameTick == 1) {
                            allies[i].setAction(4);
                        }
                        GameCanvas.drawNumber(graphics, damageDigits, new StringBuffer().append("-").append(allyDamages[i]).toString(), 20 + allyX[i],
                                -15 + allyY[i] - this.frameTick * 2, 8, 0);
                    }
                }
            } else if (!evaded) {
                if (this.frameTick == 1) {
                    allies[allyTarget].setAction(4);
                }
                GameCanvas.drawNumber(graphics, damageDigits, new StringBuffer().append("-").append(allyDamage).toString(), 20 + allyX[allyTarget],
                        -15 + allyY[allyTarget] - this.frameTick * 2, 8, 0);
            } else {
                // A miss shows evadeImage at the spot where the number would float.
                graphics.drawImage(evadeImage, 20 + allyX[allyTarget], -15 + allyY[allyTarget] - this.frameTick * 2, 0);
            }
        }
        if (playerSkill || this.enemySkill) {
            // The skill overlay fills from y=25 down for the height of the background, hiding the
            // units and numbers drawn so far. Only living enemies are redrawn on it, offset by the
            // shake. Skill 32 turns the fill white on even blinkCounter values.
            graphics.setColor(0);
            if (skillId == 32 && blinkCounter % 2 == 0) {
                graphics.setColor(16777215);
            }
            graphics.fillRect(0, 25, GameCanvas.screenWidth, battleBackground.getHeight());
            for (int i = 0; i <= Game.enemies.length - 1; i++) {
                if (Game.enemies[i].hp > 0) {
                    Game.enemies[i].draw(graphics, enemyX[i] - (Game.enemies[i].width - 30) / 2 + shakeX, enemyY[i] - (Game.enemies[i].height - 45) + shakeY);
                }
            }
            // state entered once the skill animation has finished
            int nextState = 58;
            // The state change is requested only from inside the switch, after the effect for this
            // skill has run long enough.
            if (this.enemySkill) {
                nextState = 59;
            }
            // The skill name sits at y=5, above the fill that starts at y=25, so it stays
            // readable.
            drawOutlinedText(graphics, skillNames[skillId], 5, 5, colorBlack, colorHighlight);
            int spareX = 0;
            int spareY = 0;
            int spareFrame = 0;
            // Each case places the effect, advances it by at most one frame, paints it, and calls
            // changeState once frameTick reaches frameCount times 1, 2 or 3. Example: frameCount 8
            // with multiplier 3 ends at tick 24. The cases differ in anchor point and in whether
            // they target one slot, slot 0 or all living units.
            switch (skillId) {
                case 0:
                    {
                        // Anchored on the targeted enemy, 10 px right of and 20 px below the
                        // screen centre plus its offset.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + enemyX[target], originY + enemyY[target]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 1:
                    {
                        // Anchored on enemy slot 0 whatever the target, with a 10 px vertical
                        // offset.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 10;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 2:
                    {
                        // Drawn on every living ally at 16 px right of and 34 px above its slot.
                        // The single advance before the loop keeps all copies on the same frame.
                        int originX = 16;
                        int originY = -34;
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        for (int j = 0; j < allies.length; j++) {
                            if (!allies[j].dead) {
                                effectAnimation.setPosition(originX + allyX[j], originY + allyY[j]);
                                effectAnimation.paint(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.frameCount()) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 3:
                    {
                        // Anchored on enemy slot 0, like case 1.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 10;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 4:
                    {
                        // Anchored on enemy slot 0 with a 20 px vertical offset.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 5:
                    {
                        // Anchored on the targeted enemy with a 10 px vertical offset.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 10;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + enemyX[target], originY + enemyY[target]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 6:
                    {
                        // Anchored on enemy slot 0 and ends after one pass of frameCount ticks.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 10;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount()) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 7:
                    {
                        // Drawn on every living enemy. The effect advances once per paint, not
                        // once per enemy.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        for (int j = 0; j < Game.enemies.length; j++) {
                            if (!Game.enemies[j].dead) {
                                effectAnimation.setPosition(originX + enemyX[j], originY + enemyY[j]);
                                effectAnimation.paint(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.frameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 8:
                    {
                        // Anchored on the targeted enemy but 65 px below the screen centre, lower
                        // than the other enemy cases.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 65;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + enemyX[target], originY + enemyY[target]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 9:
                    {
                        // Group effect on all living enemies that lasts three times frameCount
                        // ticks.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        for (int j = 0; j < Game.enemies.length; j++) {
                            if (!Game.enemies[j].dead) {
                                effectAnimation.setPosition(originX + enemyX[j], originY + enemyY[j]);
                                effectAnimation.paint(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.frameCount() * 3) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 10:
                    {
                        // Targeted enemy with the anchor 15 px right of centre instead of 10.
                        int originX = GameCanvas.screenWidth / 2 + 15;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + enemyX[target], originY + enemyY[target]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount()) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 11:
                    {
                        // Here targetIndex is read as an ally slot; the effect sits at the same
                        // (16, -34) offset as the group ally effects.
                        int originX = 16;
                        int originY = -34;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + allyX[target], originY + allyY[target]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount()) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 12:
                    {
                        // Enemy slot 0, one pass.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount()) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 13:
                    {
                        // Same placement as case 2: every living ally at (16, -34), one pass.
                        int originX = 16;
                        int originY = -34;
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        for (int j = 0; j < allies.length; j++) {
                            if (!allies[j].dead) {
                                effectAnimation.setPosition(originX + allyX[j], originY + allyY[j]);
                                effectAnimation.paint(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.frameCount()) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 14:
                    {
                        // Enemy slot 0, held for two passes of frameCount ticks.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount() * 2) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 15:
                    {
                        // Single ally target at (16, -34), like case 11.
                        int originX = 16;
                        int originY = -34;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + allyX[target], originY + allyY[target]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount()) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 16:
                    {
                        // All living enemies with a 15 px vertical offset, two passes.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 15;
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        for (int j = 0; j < Game.enemies.length; j++) {
                            if (!Game.enemies[j].dead) {
                                effectAnimation.setPosition(originX + enemyX[j], originY + enemyY[j]);
                                effectAnimation.paint(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.frameCount() * 2) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 17:
                    {
                        // Enemy slot 0, one pass.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 18:
                    {
                        // Enemy slot 0, one pass, with the same placement as case 17.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 19:
                    {
                        // Targeted enemy, one pass.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + enemyX[target], originY + enemyY[target]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 20:
                    {
                        // Enemy slot 0, two passes.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount() * 2) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 21:
                    {
                        // Targeted enemy with a 10 px vertical offset, three passes.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 10;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + enemyX[target], originY + enemyY[target]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount() * 3) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 22:
                    {
                        // Targeted enemy, two passes.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + enemyX[target], originY + enemyY[target]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount() * 2) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 23:
                    {
                        // Enemy slot 0, one pass.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 24:
                    {
                        // Every living ally at (16, -34), one pass.
                        int originX = 16;
                        int originY = -34;
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        for (int j = 0; j < allies.length; j++) {
                            if (!allies[j].dead) {
                                effectAnimation.setPosition(originX + allyX[j], originY + allyY[j]);
                                effectAnimation.paint(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.frameCount()) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 25:
                    {
                        // All living enemies with the anchor 20 px left of centre instead of to
                        // the right.
                        int originX = GameCanvas.screenWidth / 2 - 20;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        for (int j = 0; j < Game.enemies.length; j++) {
                            if (!Game.enemies[j].dead) {
                                effectAnimation.setPosition(originX + enemyX[j], originY + enemyY[j]);
                                effectAnimation.paint(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.frameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 26:
                    {
                        // All living enemies, two passes.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        for (int j = 0; j < Game.enemies.length; j++) {
                            if (!Game.enemies[j].dead) {
                                effectAnimation.setPosition(originX + enemyX[j], originY + enemyY[j]);
                                effectAnimation.paint(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.frameCount() * 2) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 27:
                    {
                        // All living enemies, two passes, with the same placement as case 26.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        for (int j = 0; j < Game.enemies.length; j++) {
                            if (!Game.enemies[j].dead) {
                                effectAnimation.setPosition(originX + enemyX[j], originY + enemyY[j]);
                                effectAnimation.paint(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.frameCount() * 2) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 28:
                    {
                        // Targeted enemy, one pass.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + enemyX[target], originY + enemyY[target]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 29:
                    {
                        // Enemy slot 0, one pass.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 20;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount() * 1) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 30:
                    {
                        // Single ally target with a small (2, -5) offset from its slot.
                        int originX = 2;
                        int originY = -5;
                        int target = this.targetIndex;
                        effectAnimation.setPosition(originX + allyX[target], originY + allyY[target]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount()) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 31:
                    {
                        // All living enemies with a 10 px vertical offset, three passes.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 10;
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        for (int j = 0; j < Game.enemies.length; j++) {
                            if (!Game.enemies[j].dead) {
                                effectAnimation.setPosition(originX + enemyX[j], originY + enemyY[j]);
                                effectAnimation.paint(graphics);
                            }
                        }
                        if (this.frameTick >= effectAnimation.frameCount() * 3) {
                            changeState(nextState);
                        }
                        break;
                    }
                case 32:
                    {
                        // Enemy slot 0 with a 10 px vertical offset. This is the skill that also
                        // shakes and flashes the overlay.
                        int originX = GameCanvas.screenWidth / 2 + 10;
                        int originY = GameCanvas.screenHeight / 2 + 10;
                        effectAnimation.setPosition(originX + enemyX[0], originY + enemyY[0]);
                        if (effectAnimation.currentFrame() < effectAnimation.frameCount()) {
                            effectAnimation.nextFrame();
                        }
                        effectAnimation.paint(graphics);
                        if (this.frameTick >= effectAnimation.frameCount() * 1) {
                            // The shake offsets are zeroed before the state change so the enemies
                            // are drawn in place afterwards.
                            shakeX = 0;
                            shakeY = 0;
                            changeState(nextState);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        // Overlays are painted last, above the skill overlay and all numbers.
        for (int i = 0; i < floatingTexts.size(); i++) {
            ((Overlay) floatingTexts.get(i)).draw(graphics);
        }
    }
}
