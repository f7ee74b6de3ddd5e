/*
 * Draws the party menu panels: hero status pages, the equipment, inventory and quest tabs, and the
 * buy/sell shop dialog. Every method begins with the shared background at originX/originY, so all
 * positions are offsets from that corner. Each method resolves the shown hero's kind byte from the
 * Sprite2 at heroIndex in heroList, and that byte indexes the six-entry per-kind stat arrays,
 * equipTable and the skill tables. Cursor, page and popup fields (cursorIndex, pageIndex,
 * selectedIndex, hasTarget2, confirmOpen, itemCount2, price) are only read here; the one field
 * written is drawMode, set to 3 by the equipment and inventory tabs.
 */
import font.BitmapFont;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Game extends GameCanvas implements Runnable {

    static BitmapFont textRenderer;
    public static GameMenu gameData;
    Image background;
    Image[] npcHeads = new Image[6];
    Image[] portraitImages;
    /**
     * Position in heroList of the hero whose pages are shown; not a hero kind, which comes from
     * the sprite at this position.
     */
    int heroIndex;
    int pageIndex;
    int itemCount2;
    int levelIndex;
    /**
     * Selects the tab both for the portrait marker in drawStatusPage and for the content branch in
     * drawTabContent, where 1, 3 and 5 are handled and any other value draws only the background.
     */
    int rowIndex;
    /**
     * Indexed by a hero's kind byte, so its order must match npcHeads and the six-entry per-kind
     * stat arrays.
     */
    static final String[] heroNames =
            {
                    "周大星", "诸葛亮", "赵云", "项羽", "岳飞", "戚继光"
            };
    /**
     * One name per equipment slot; its order matches the four columns of each equipTable row.
     */
    static final String[] equipSlotNames =
            {
                    "武器", "帽子", "衣服", "鞋子"
            };
    final String[] labels;
    final String[] labels2;
    static Image digitImage;
    Image arrowImage2;
    int frameCounter;
    static String[] labels3 = new String[Game.labelCount];
    int shopMode;
    /**
     * Ordered party of Sprite2 entries, at most six; the status list marks its first three
     * positions as joining battle.
     */
    static SlotPool heroList = new SlotPool(6);
    int angerLevel;
    /**
     * In the equipment and inventory tabs, true means the action popup is open; in the shop it
     * means sell mode instead of buy mode; in the party list it highlights selectedIndex.
     */
    boolean hasTarget2;
    boolean confirmOpen;
    int selectedIndex;
    /**
     * Rows of the open popup or of the sell list; each entry either indexes itemSlots or, in the
     * inventory popup, heroNames.
     */
    int[] equipList;
    /**
     * Top-left corner of the panel; every draw call below adds fixed pixel offsets to this pair.
     */
    int originX;
    int originY;
    public static String[] itemNames;
    public static String[] armyDescs;
    public static String[] skillNames;
    public static String[] skillDescriptions;
    int gold;
    int badges;
    int price;
    /**
     * One row per hero kind and one column per equipment slot; a negative byte means the slot is
     * empty, otherwise it indexes itemNames and armyDescs.
     */
    static byte[][] equipTable = new byte[6][4];
    /**
     * Inventory of 20 slots, each holding an item id in column 0 (negative when empty) and a count
     * in column 1; the inventory tab shows them in five pages of four.
     */
    static byte[][] itemSlots = new byte[20][2];
    int[] curSkillPoints;
    int[] levelThresholds;
    int[] counterValues;
    static int[] hpCurrent = new int[6];
    static int[] hpMax = new int[6];
    static int[] mpCurrent = new int[6];
    static int[] maxMp = new int[6];
    static int[] agility = new int[6];
    int[] attackPower3;
    int[] defensePower;
    int cursorIndex;
    int drawMode;
    public byte[][] tileMap;
    public byte[] skillCounts;
    public int bgOffsetX;

    /**
     * Draws the shared footer (portrait, name, gold and per-kind counters) and then the body
     * selected by tab: 0 is stats, 2 is the party list, 4 is skills; any other tab draws only the
     * footer.
     */
    public void drawStatusPage(Graphics graphics, int tab) {
        byte kind = ((Sprite2) heroList.get(heroIndex)).kind;
        graphics.drawImage(background, originX, originY, 0);
        // The portrait marker moves down 14 pixels per rowIndex, so rowIndex 2 draws it at originY
        // + 43.
        graphics.drawImage(portraitImages[rowIndex], originX + 145, originY + 15 + rowIndex * 14, 0);
        graphics.drawImage(npcHeads[kind], originX + 10, originY + 145, 0);
        textRenderer.drawString(heroNames[kind], originX + 60, originY + 148, 65280, graphics);
        GameCanvas.drawNumberString(graphics, digitImage, gold + "", originX + 122, originY + 152, 5, 0);
        GameCanvas.drawNumberString(graphics, digitImage, counterValues[kind] + " ", originX + 82, originY + 166, 5, 0);
        // Shown as current over threshold, both taken from the per-kind arrays for this hero.
        GameCanvas.drawNumberString(graphics, digitImage, curSkillPoints[kind]
                + "/ " + levelThresholds[kind], originX + 82, originY + 176, 5, 0);
        switch (tab) {
            case 0:
                textRenderer.drawString("体力：", originX + 20, originY + 20, 9518851, graphics);
                GameCanvas.drawNumberString(graphics, digitImage, hpCurrent[kind]
                        + "/" + hpMax[kind], originX + 20 + 48, originY + 23, 5, 0);
                textRenderer.drawString("魔法：", originX + 20, originY + 20 + 14, 9518851, graphics);
                GameCanvas.drawNumberString(graphics, digitImage, mpCurrent[kind]
                        + "/" + maxMp[kind], originX + 20 + 48, originY + 14 + 23, 5, 0);
                textRenderer.drawString("攻击", originX + 20, originY + 20 + 28, 9518851, graphics);
                GameCanvas.drawNumberString(graphics, digitImage, attackPower3[kind] + "", originX + 20 + 48, originY + 28 + 23, 5, 0);
                textRenderer.drawString("防御", originX + 20, originY + 20 + 42, 9518851, graphics);
                GameCanvas.drawNumberString(graphics, digitImage, defensePower[kind] + "", originX + 20 + 48, originY + 42 + 23, 5, 0);
                textRenderer.drawString("敏捷", originX + 20, originY + 20 + 56, 9518851, graphics);
                GameCanvas.drawNumberString(graphics, digitImage, agility[kind] + "", originX + 20 + 48, originY + 56 + 23, 5, 0);
                // Two one-pixel lines in different colours, one row apart, form the divider
                // between the base stats and the anger and badge rows.
                graphics.setColor(-7258365);
                graphics.drawLine(originX + 6, originY + 16 + 84, originX + 143, originY + 16 + 84);
                graphics.setColor(-1735403);
                graphics.drawLine(originX + 6, originY + 17 + 84, originX + 143, originY + 17 + 84);
                textRenderer.drawString("怒气", originX + 20, originY + 20 + 84, 9518851, graphics);
                GameCanvas.drawNumberString(graphics, digitImage, angerLevel + "/" + 100, originX + 20 + 48, originY + 84 + 23, 5, 0);
                textRenderer.drawString("徽章", originX + 20, originY + 20 + 98, 9518851, graphics);
                GameCanvas.drawNumberString(graphics, digitImage, badges + "", originX + 20 + 48, originY + 98 + 23, 5, 0);
                break;
            case 2:
                // Each party member gets a 16-pixel row; the cursor fill is drawn first and the
                // selection fill second, so when both mark the same row the selection colour wins.
                for (int i = 0; i < heroList.getCount(); i++) {
                    if (i == cursorIndex) {
                        graphics.setColor(16441464);
                        graphics.fillRect(originX + 19, originY + 13 + 16 * i, 48, 16);
                    }
                    if (hasTarget2 && i == selectedIndex) {
                        graphics.setColor(5914680);
                        graphics.fillRect(originX + 19, originY + 13 + 16 * i, 48, 16);
                    }
                    textRenderer.drawString(((Sprite2) heroList.get(i)).typeName, originX + 20, originY + 15 + 16 * i, 9518851, graphics);
                    if (i < 3) {
                        textRenderer.drawString("——　参战", originX + 20 + 48, originY + 15 + 16 * i, 9518851, graphics);
                    }
                }
                break;
            case 4:
                {
                    // Loops from 0 through skillCounts[kind] inclusive; entries 0 to 3 go in a
                    // left column and the rest in a right column at x + 80, so entry 5 lands in
                    // the right column's second row at originY + 28.
                    for (int i = 0; i <= skillCounts[kind]; i++) {
                        // Only the entry at levelIndex is drawn in the highlight colour; all
                        // others use the normal text colour.
                        if (i != levelIndex) {
                            if (i < 4) {
                                textRenderer.drawString(skillNames[tileMap[kind][i]], originX + 20, originY + 15 + 13 * i, 9518851, graphics);
                            } else {
                                textRenderer.drawString(skillNames[tileMap[kind][i]], originX + 80, originY + 15 + 13 * (i - 4), 9518851, graphics);
                            }
                        } else if (i < 4) {
                            textRenderer.drawString(skillNames[tileMap[kind][levelIndex]], originX + 20, originY + 15 + 13 * i, 4674014, graphics);
                        } else {
                            textRenderer.drawString(skillNames[tileMap[kind][levelIndex]], originX + 80, originY + 15 + 13 * (i - 4), 4674014, graphics);
                        }
                    }
                    // The chosen skill's description is wrapped at width 100 and drawn in 14-pixel
                    // lines starting 75 pixels below the panel top.
                    String[] lines = wrapText(skillDescriptions[tileMap[kind][levelIndex]], 100);
                    for (int i = 0; i < lines.length; i++) {
                        textRenderer.drawString(lines[i], originX + 15, originY + 75 + i * 14, 4674014, graphics);
                    }
                    break;
                }
            default:
                break;
        }

    }

    /**
     * Draws the tab chosen by rowIndex: 1 shows the current hero's equipment slots, 3 shows the
     * paged inventory and 5 shows the current quest; each branch layers its popups over the list.
     */
    public void drawTabContent(Graphics graphics) {
        byte kind = ((Sprite2) heroList.get(heroIndex)).kind;
        graphics.drawImage(background, originX, originY, 0);
        if (rowIndex == 1) {
            drawMode = 3;
            textRenderer.drawString("装备", originX + 75, originY + 9, -7258365, graphics);
            graphics.setColor(16441464);
            // Cursor bar is a 16-pixel row spanning the background width minus a 5-pixel margin on
            // each side.
            graphics.fillRect(originX + 5, originY + 28 + 16 * cursorIndex, background.getWidth() - 10, 16);
            for (int i = 0; i < equipTable[kind].length; i++) {
                textRenderer.drawString(equipSlotNames[i], originX + 10, originY + 30 + 16 * i, 16745472, graphics);
                // Right-aligns the item name in a 48-pixel field ending at x + 168, taking 12
                // pixels per character; a two-character name starts at x + 144, and the empty
                // marker is counted as one character.
                textRenderer.drawString(equipTable[kind][i] >= 0 ? itemNames[equipTable[kind][i]] : "无", originX + 120 + (48 - (equipTable[kind][i] >= 0 ? itemNames[equipTable[kind][i]].length() * 12 : 12)), originY + 30 + 16 * i, 16745472, graphics);
            }
            if (equipTable[kind][cursorIndex] >= 0) {
                // The description of the item equipped in the cursor slot is only drawn when that
                // slot is not empty.
                drawWrappedText(graphics, armyDescs[equipTable[kind][cursorIndex]], originX + 62, originY + 106, background.getWidth() - 63, 80, 12, -31744, 0);
            }
            // Frame behind the hero portrait; it is filled in the cursor colour still set from the
            // bar above.
            graphics.fillRect(originX + 5, originY + 106, 50, 44);
            graphics.setColor(0);
            graphics.drawRect(originX + 5, originY + 106, 50, 44);
            graphics.drawImage(npcHeads[kind], originX + 10, originY + 108, 0);
            // frameCounter / 3 % 2 switches between 0 and 1 every three frames; the left arrow
            // adds it and the right arrow adds one minus it, so the two arrows bounce in opposite
            // directions.
            GameCanvas.drawImageIfPresent(graphics, arrowImage2, originX + 2 + frameCounter / 3 % 2, originY + 123);
            GameCanvas.drawSprite(graphics, arrowImage2, originX + 52 + (1 - frameCounter / 3 % 2), originY + 123, GameCanvas.layerCount);
            // The popup opens one row under the cursor slot and is 6 + 14 pixels per entry tall;
            // row 0 is the unequip option and row i names the item in slot equipList[i - 1].
            if (hasTarget2) {
                graphics.setColor(16119285);
                graphics.fillRect(originX + 110, originY + 30 + 16 * (cursorIndex + 1), 52, 6 + equipList.length * 14);
                graphics.setColor(0);
                graphics.drawRect(originX + 110, originY + 30 + 16 * (cursorIndex + 1), 52, 6 + equipList.length * 14);
                graphics.setColor(16441464);
                graphics.fillRect(originX + 112, originY + 32 + 16 * (cursorIndex + 1) + 14 * selectedIndex, 48, 14);
                for (int i = 0; i < equipList.length; i++) {
                    if (i == 0) {
                        textRenderer.drawStringBuffered("取下装备", originX + 112, originY + 32 + 16 * (cursorIndex + 1) + 14 * i, -15580654, graphics);
                    } else {
                        textRenderer.drawStringBuffered(itemNames[itemSlots[equipList[i - 1]][0]], originX + 112, originY + 32 + 16 * (cursorIndex + 1) + 14 * i, -15580654, graphics);
                    }
                }
            }
        } else if (rowIndex == 3) {
            drawMode = 3;
            textRenderer.drawString("物品", originX + 75, originY + 9, -7258365, graphics);
            // Page number shown is pageIndex + 1, so the first page reads as page 1.
            textRenderer.drawString("第" + formatNumber(pageIndex + 1) + "页", originX + 133, originY + 12, -954557, graphics);
            graphics.setColor(16441464);
            graphics.fillRect(originX + 5, originY + 28 + 16 * cursorIndex, background.getWidth() - 10, 16);
            // Inventory slot for row i is i + pageIndex * 4; for example page 2, row 1 shows slot
            // 9.
            for (int i = 0; i < 4; i++) {
                textRenderer.drawStringBuffered(itemSlots[i + pageIndex * 4][0] >= 0 ? itemNames[itemSlots[i + pageIndex * 4][0]] : "无", originX + 10, originY + 30 + 16 * i, -31744, graphics);
                textRenderer.drawStringBuffered("×", originX + 135, originY + 30 + 16 * i, -31744, graphics);
                // Count is right-aligned to end at x + 172 using 12 pixels per character; an empty
                // slot shows a count of 0.
                textRenderer.drawStringBuffered(formatNumber(itemSlots[i + pageIndex * 4][0] >= 0 ? itemSlots[i + pageIndex * 4][1] : 0), originX + 172 - formatNumber(itemSlots[i + pageIndex * 4][0] >= 0 ? itemSlots[i + pageIndex * 4][1]
                        : 0).length() * 12, originY + 30 + 16 * i, -31744, graphics);
            }
            if (itemSlots[cursorIndex + pageIndex * 4][0] >= 0) {
                drawWrappedText(graphics, armyDescs[itemSlots[cursorIndex + pageIndex * 4][0]], originX + 5, originY + 106, background.getWidth() - 10, 80, 12, -31744, 0);
            }
            // Row 0 is the discard option; rows from 1 on show heroNames[equipList[i]], which
            // makes entry 0 of equipList unused for text here.
            if (hasTarget2) {
                graphics.setColor(16119285);
                graphics.fillRect(originX + 110, originY + 30 + 16 * (cursorIndex + 1), 52, 6 + equipList.length * 14);
                graphics.setColor(0);
                graphics.drawRect(originX + 110, originY + 30 + 16 * (cursorIndex + 1), 52, 6 + equipList.length * 14);
                graphics.setColor(16441464);
                graphics.fillRect(originX + 112, originY + 32 + 16 * (cursorIndex + 1) + 14 * selectedIndex, 48, 14);
                for (int i = 0; i < equipList.length; i++) {
                    if (i == 0) {
                        textRenderer.drawStringBuffered("丢弃", originX + 112, originY + 32 + 16 * (cursorIndex + 1) + 14 * i, -15580654, graphics);
                    } else {
                        textRenderer.drawStringBuffered(heroNames[equipList[i]], originX + 112, originY + 32 + 16 * (cursorIndex + 1) + 14 * i, -15580654, graphics);
                    }
                }
                // Discard confirmation box drawn over the popup, showing itemCount2 between the
                // two bouncing arrows.
                if (confirmOpen) {
                    graphics.setColor(16119285);
                    graphics.fillRect(originX + 50, originY + 60, 80, 48);
                    graphics.setColor(0);
                    graphics.drawRect(originX + 50, originY + 60, 80, 48);
                    textRenderer.drawStringBuffered("确定", originX + 50 + 3, originY + 60 + 32, -7258365, graphics);
                    textRenderer.drawStringBuffered("取消", originX + 50 + 54, originY + 60 + 32, -7258365, graphics);
                    textRenderer.drawStringBuffered("是否丢弃物品", originX + 50 + 4, originY + 60 + 2, -7258365, graphics);
                    textRenderer.drawStringBuffered("数量：", originX + 50 + 4, originY + 60 + 16, -7258365, graphics);
                    textRenderer.drawStringBuffered(formatNumber(itemCount2), originX + 50 + 6 + 50, originY + 60 + 16, -1611579645, graphics);
                    GameCanvas.drawImageIfPresent(graphics, arrowImage2, originX + 50 + 4 + 42 + frameCounter / 3 % 2, originY + 60 + 16);
                    GameCanvas.drawSprite(graphics, arrowImage2, originX + 50 + 4 + 64 + (1 - frameCounter / 3 % 2), originY + 60 + 16, GameCanvas.layerCount);
                }
            }
        } else if (rowIndex == 5) {
            textRenderer.drawString("任务", originX + 75, originY + 9, -7258365, graphics);
            // pick the quest entry from the "gs" progress value
            int index = 0;
            if (lookupValue("gs") > 0 && lookupValue("gs") < 3) {
                index = 0;
            } else if (lookupValue("gs") >= 3 && lookupValue("gs") <= 4) {
                index = 1;
            } else if (lookupValue("gs") > 4 && lookupValue("gs") < 12) {
                index = 2;
            } else if (lookupValue("gs") >= 12 && lookupValue("gs") < 16) {
                index = 3;
            } else if (lookupValue("gs") >= 16 && lookupValue("gs") <= 19) {
                index = 4;
            } else if (lookupValue("gs") >= 20 && lookupValue("gs") < 21) {
                index = 5;
            } else if (lookupValue("gs") >= 21 && lookupValue("gs") < 23) {
                index = 6;
            } else if (lookupValue("gs") >= 23 && lookupValue("gs") < 24) {
                index = 7;
            } else if (lookupValue("gs") >= 28 && lookupValue("gs") < 30) {
                index = 8;
            } else if (lookupValue("gs") >= 30 && lookupValue("gs") < 31) {
                index = 9;
            } else if (lookupValue("gs") >= 31 && lookupValue("gs") < 34) {
                index = 10;
            }
            graphics.setColor(16441464);
            graphics.fillRect(originX + 3, originY + 29, 170, 14);
            graphics.setColor(0);
            graphics.drawRect(originX + 3, originY + 29, 170, 14);
            // Game state 2 replaces the quest title and description with fixed no-quest text.
            if (gameData.state != 2) {
                // Centres the title on x + 88 by moving left half its width at 12 pixels per
                // character.
                textRenderer.drawString(labels[index], originX + 88 - labels[index].length() * 12 / 2, originY + 30, 9518851, graphics);
                String[] lines = wrapText(labels2[index], 100);
                for (int i = 0; i < lines.length; i++) {
                    textRenderer.drawString(lines[i], originX + 25, originY + 125 + i * 14, 4674014, graphics);
                }
            } else {
                textRenderer.drawString("无任务", originX + 88 - 18, originY + 30, 9518851, graphics);
                textRenderer.drawString("和诸葛亮对话进入下个时空", originX + 15, originY + 125, 4674014, graphics);
            }
        }

    }

    /**
     * Draws the shop panel: the buy and sell tabs, a six-row scrolling list of shop stock (buy
     * mode) or of equipList's inventory slots (sell mode), the description of the entry at
     * cursorIndex, and a quantity confirmation box while confirmOpen is set.
     */
    public void drawShopDialog(Graphics graphics) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(background, originX, originY, 20);
        textRenderer.drawStringBuffered("购买", originX + 38, originY + 9, -7258365, graphics);
        textRenderer.drawStringBuffered("贩卖", originX + 117, originY + 9, -7258365, graphics);
        textRenderer.drawStringBuffered("确定", originX + 6, originY + 174, -7258365, graphics);
        textRenderer.drawStringBuffered("取消", originX + 146, originY + 174, -7258365, graphics);
        // shopMode 4 is the badge shop: it shows the badge balance and prices with the badge
        // suffix, while every other mode uses gold.
        textRenderer.drawStringBuffered(shopMode == 4 ? "徽章：" + formatNumber(badges) : "金钱：" + formatNumber(gold), originX + (176 - ("金钱：" + formatNumber(gold)).length() * 12) / 2, originY + 174, -7258365, graphics);
        graphics.setColor(-7258365);
        // The tab's bottom edge is drawn from the panel's right edge in buy mode, or from its left
        // edge in sell mode, up to x + 87, so the line is left out only under the active tab.
        graphics.drawLine((!hasTarget2 ? background.getWidth() : 0) + originX, originY + 29, originX + 87, originY + 29);
        graphics.setColor(-1735403);
        graphics.drawLine((!hasTarget2 ? background.getWidth() : 0) + originX, originY + 28, originX + 87, originY + 28);
        graphics.setColor(-7258365);
        graphics.drawLine(originX + 86, originY + 3, originX + 86, originY + 29);
        graphics.setColor(-1735403);
        graphics.drawLine(originX + 87, originY + 3, originX + 87, originY + 28);
        // Six visible rows: while cursorIndex is below 6 row i shows entry i and the bar follows
        // the cursor; otherwise the window starts at cursorIndex - 5 and the bar stays on row 5,
        // so cursorIndex 8 shows entries 3 to 8.
        for (int i = 0; i < 6; i++) {
            if (!hasTarget2) {
                if (i == (cursorIndex < 6 ? cursorIndex : 5)) {
                    graphics.setColor(-31744);
                    graphics.fillRect(originX + 4, originY + 33 + i * 14, background.getWidth() - 8, 14);
                }
                textRenderer.drawStringBuffered(itemNames[shopItemIds[shopMode][cursorIndex < 6 ? i : cursorIndex - 5 + i]], originX + 6, originY + 34 + i * 14, -15580654, graphics);
                // Buy price is readGridB(itemId, 3), right-aligned to end at x + 168.
                textRenderer.drawStringBuffered(formatNumber(readGridB(shopItemIds[shopMode][cursorIndex < 6 ? i : cursorIndex - 5 + i], 3)) + (shopMode == 4 ? "徽" : "金"), originX + 168 - (formatNumber(readGridB(shopItemIds[shopMode][cursorIndex < 6 ? i : cursorIndex - 5 + i], 3)) + (shopMode == 4 ? "徽" : "金")).length() * 12, originY + 34 + i * 14, -15580654, graphics);
            } else {
                if (i == (cursorIndex < 6 ? cursorIndex : 5)) {
                    graphics.setColor(-31744);
                    graphics.fillRect(originX + 4, originY + 33 + i * 14, background.getWidth() - 8, 14);
                }
                // In sell mode rows exist only for the entries of equipList, so a short list
                // leaves the lower rows blank.
                if (i < equipList.length) {
                    textRenderer.drawStringBuffered(itemNames[itemSlots[equipList[cursorIndex < 6 ? i : cursorIndex - 5 + i]][0]], originX + 6, originY + 34 + i * 14, -15580654, graphics);
                    // Sell price is half of readGridB(itemId, 3) by integer division, so an item
                    // listed at 25 sells for 12.
                    textRenderer.drawStringBuffered(formatNumber(readGridB(itemSlots[equipList[cursorIndex < 6 ? i : cursorIndex - 5 + i]][0], 3) / 2) + (shopMode == 4 ? "徽" : "金"), originX + 168 - (formatNumber(readGridB(itemSlots[equipList[cursorIndex < 6 ? i : cursorIndex - 5 + i]][0], 3) / 2) + (shopMode == 4 ? "徽" : "金")).length() * 12, originY + 34 + i * 14, -15580654, graphics);
                    textRenderer.drawStringBuffered("×" + formatNumber(itemSlots[equipList[cursorIndex < 6 ? i : cursorIndex - 5 + i]][1]), originX + 70, originY + 34 + i * 14, -15580654, graphics);
                }
            }
        }
        // The description always uses cursorIndex directly, not the scrolled row position; in sell
        // mode it is skipped when there is nothing to sell.
        if (!hasTarget2) {
            drawWrappedText(graphics, armyDescs[shopItemIds[shopMode][cursorIndex]], originX + 4, originY + 134, 170, 60, 12, -15580654, 0);
        } else if (equipList.length > 0) {
            drawWrappedText(graphics, armyDescs[itemSlots[equipList[cursorIndex]][0]], originX + 4, originY + 134, 170, 60, 12, -15580654, 0);
        }
        if (confirmOpen) {
            graphics.setColor(16119285);
            graphics.fillRect(originX + 35, originY + 50, 110, 72);
            graphics.setColor(0);
            graphics.drawRect(originX + 35, originY + 50, 110, 72);
            textRenderer.drawStringBuffered("确定", originX + 35 + 3, originY + 50 + 58, -7258365, graphics);
            textRenderer.drawStringBuffered("取消", originX + 35 + 84, originY + 50 + 58, -7258365, graphics);
            textRenderer.drawStringBuffered(!hasTarget2 ? "是否购买物品" : "是否卖出物品", originX + 35 + 22, originY + 50 + 2, -7258365, graphics);
            textRenderer.drawStringBuffered("数量：", originX + 35 + 14, originY + 50 + 16, -7258365, graphics);
            // When the formatted count is a single character it gets a leading full-width zero, so
            // a count of 7 is shown as two characters.
            textRenderer.drawStringBuffered(formatNumber(itemCount2).length() == 1 ? "０" + formatNumber(itemCount2) : formatNumber(itemCount2), originX + 35 + 16 + 50, originY + 50 + 16, -1611579645, graphics);
            GameCanvas.drawImageIfPresent(graphics, arrowImage2, originX + 35 + 14 + 42 + frameCounter / 3 % 2, originY + 50 + 16);
            GameCanvas.drawSprite(graphics, arrowImage2, originX + 35 + 14 + 77 + (1 - frameCounter / 3 % 2), originY + 50 + 16, GameCanvas.layerCount);
            // In buy mode the label is the price; in sell mode it names the currency (badges for
            // shopMode 4, gold otherwise) and shows price as the total received. The text is
            // centred in a 100-pixel span at 12 pixels per character.
            textRenderer.drawStringBuffered(shopMode == 4 ? (!hasTarget2 ? "价格：" : "徽章：") + formatNumber(price) : (!hasTarget2 ? "价格：" : "金钱：") + formatNumber(price), originX + 35 + 3 + (100 - (shopMode == 4 ? (!hasTarget2 ? "价格：" : "徽章：") + formatNumber(price) : (!hasTarget2 ? "价格：" : "金钱：") + formatNumber(price)).length() * 12) / 2, originY + 50 + 30, -7258365, graphics);
        }
    }

}

/* end Game */
