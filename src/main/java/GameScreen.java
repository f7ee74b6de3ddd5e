/*
 * Holds game logic that draws every random value from the shared static Random. rollChance returns
 * a per-index percentage success, and randomizeKinds fills randomKinds with kinds 0 to 4 under
 * per-kind caps. grantReward applies one of five reward types and returns a message built from
 * formatNumber and itemNames. For type 0, each hero in heroList gains points, and heroes that
 * reach their threshold level up and may be taught skills. The arrays randomKinds, curSkillPoints,
 * levelThresholds, counterValues, tileMap and itemNames must be filled before these methods run.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseCanvas implements Runnable {
    Image maskA;
    int[] randomKinds;

    static final byte FLAG_MASK_A = 15;
    static final byte COL_COUNT = 46;

    boolean running;

    static SlotPool heroList = new SlotPool(6);

    public static Random random = new Random();

    public static String[] itemNames;

    int[] curSkillPoints;
    int[] levelThresholds;

    int[] counterValues;
    public byte[][] tileMap;      // 每个英雄已学技能编号

    public boolean rollChance(byte index) {
        boolean result = false;
        // The remainder lies in -99..99, so val is 0..99 and 0 has half the weight of the other
        // values.
        int val = Math.abs(random.nextInt() % 100);
        // An index outside 0..4 leaves result false.
        if (index == 0) {
            if (val <= 18) {
                result = true;
            } else {
                result = false;
            }
        } else if (index == 1) {
            if (val <= 13) {
                result = true;
            } else {
                result = false;
            }
        } else if (index == 2 || index == 3 || index == 4) {
            if (val <= 10) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    // 随机生成种类，每种有数量上限，超限则重新抽取
    public void randomizeKinds() {
        // The caps are 5, 5, 4, 3 and 3, which add up to 20, so the loop can only finish when
        // randomKinds.length is at most 20.
        int cnt0 = 0;
        int cnt1 = 0;
        int cnt2 = 0;
        int cnt3 = 0;
        int cnt4 = 0;
        int i = 0;
        // i advances only on an accepted draw. A rejected draw takes its count back, and the same
        // slot is drawn again.
        while (i < randomKinds.length) {
            randomKinds[i] = Math.abs(random.nextInt() % 5);
            if (randomKinds[i] == 0) {
                cnt0++;
                if (cnt0 > 5) {
                    cnt0--;
                } else {
                    i++;
                }
            } else if (randomKinds[i] == 1) {
                cnt1++;
                if (cnt1 > 5) {
                    cnt1--;
                } else {
                    i++;
                }
            } else if (randomKinds[i] == 2) {
                cnt2++;
                if (cnt2 > 4) {
                    cnt2--;
                } else {
                    i++;
                }
            } else if (randomKinds[i] == 3) {
                cnt3++;
                if (cnt3 > 3) {
                    cnt3--;
                } else {
                    i++;
                }
            } else if (randomKinds[i] == 4) {
                cnt4++;
                if (cnt4 > 3) {
                    cnt4--;
                } else {
                    i++;
                }
            }
        }
    }

    // 发放奖励
    public String grantReward(int type) {
        // A type outside 0..4 matches no case and returns the empty string.
        int amount = 0;
        String result = "";
        int idx = 0;
        switch (type) {
            case 0:     //添加经验
                // Every hero gets the same amount, from 50 to levelThresholds[0]+49. A zero
                // levelThresholds[0] throws ArithmeticException.
                amount = Math.abs(random.nextInt() % levelThresholds[0]) + 50;
                for (int i = 0; i < heroList.getCount(); i++) {
                    curSkillPoints[i] += amount;
                    if (curSkillPoints[i] >= levelThresholds[i]) {
                        levelUp(i);
                        // Skill ids 0..31 are checked. readGridC column 3 must equal the hero
                        // index, and column 2 must not exceed counterValues[i].
                        for (int skill = 0; skill < 32; skill++) {
                            if (i == readGridC(skill, 3) && counterValues[i] >= readGridC(skill, 2)) {
                                // The skill is taught only if none of slots 0..6 holds it. The
                                // match test runs before j == 6, so a match in slot 6 still breaks
                                // first.
                                for (int j = 0; j < 7; j++) {
                                    if (tileMap[i][j] == skill) {
                                        break;
                                    }
                                    if (j == 6) {
                                        learnSkill((byte) i, (byte) skill, false);
                                    }
                                }
                            }
                        }
                    }
                }
                result = "\u5f97\u5230\u7ecf\u9a8c" + formatNumber(amount);     //得到经验
                break;
            case 1://金钱
                amount = Math.abs(random.nextInt() % 700) + 50;
                addCurrency(amount, false, 0);
                result = "\u5f97\u5230\u91d1\u94b1" + formatNumber(amount);
                break;
            case 2:     //材料
                amount = Math.abs(random.nextInt() % 2);
                // idx is 98 or 99 plus twice min(counterValues[0],29)/5. For example, 17 gives
                // 3*2=6, so idx is 104 or 105, and the highest is 108 or 109.
                idx = 98 + amount;
                amount = counterValues[0] < 30 ? counterValues[0] : 29;    //不足30用当前值，否则按29计算
                idx += (amount / 5) * 2;
                // The quantity is 2, 3 or 4.
                amount = Math.abs(random.nextInt() % 3) + 2;
                addItem(idx, amount, false);
                result = "\u5f97\u5230\uff1a" + itemNames[idx] + formatNumber(amount) + "\u4e2a";
                break;
            case 3:     //第一组材料
                // An index into dropGroups[0] is drawn, and exactly one of that item is granted.
                amount = Math.abs(random.nextInt() % dropGroups[0].length);
                addItem(dropGroups[0][amount], 1, false);
                result = "\u5f97\u5230\uff1a" + itemNames[dropGroups[0][amount]] + formatNumber(1) + "\u4e2a";     //个
                break;
            case 4:     //第二组材料
                amount = Math.abs(random.nextInt() % dropGroups[1].length);
                addItem(dropGroups[1][amount], 1, false);
                result = "\u5f97\u5230\uff1a" + itemNames[dropGroups[1][amount]] + formatNumber(1) + "\u4e2a";
                break;
        }
        return result;
    }

}
