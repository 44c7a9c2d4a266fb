package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    static byte previousState;
    public static byte state = -1;
    int frameDelay = 2;
    public static final Font largeFont = Font.getFont(0, 0, 16);
    MessageBox messageBox;
    byte actionType;
    byte cursorRow = 1;
    byte fightMode;
    static int travelPhase;
    static int fadeTimer;
    static int fadeTimer2;
    static int baseY;
    static int highlightColor = -1711276033;
    static int shadeColor = 1140850688;
    int columnOffset;
    int cursorIndex;
    int menuHeight;
    int itemY;
    int stageNumber;
    Image backgroundImage;
    int animTick;
    byte frameIndex;
    boolean isBattle;
    boolean blinkOn;
    boolean bonusMode;
    String playerName;
    String itemName;
    static String[] purchaseLabels = new String[3];
    /**
     * One label per save slot, indexed by the slot number passed to readSaveSlot.
     */
    static String[] storageLabels = {"存档一：", "存档二：", "存档三："};
    int playTime2;
    static int animTick2;
    static ObjectList equipSlots = new ObjectList(3);
    static String[] itemDescs;
    static int[][] stats = new int[3][9];
    boolean[][] flagTable;
    int gameTime;
    byte actionId;
    byte actionType2;
    /**
     * Rows are the 3 party members and columns are 5 equipment slots. -1 marks an empty slot.
     */
    static byte[][] equippedItemIds = new byte[3][5];
    byte[][] equipped;
    int[] eventFlags;
    byte[] itemIds;
    byte[] itemRarity;
    byte listCursor;
    static int[] inventory;
    /**
     * The 18 entries match the 18 ints read back from each save.
     */
    static int[] itemBuy = new int[18];
    static byte[] availableIds;
    static int[] itemRate;
    static int[] itemMax;
    MenuList battleMenu;
    MenuList messagePanel;
    MenuList equipMenu;
    MenuList actionMenu;
    MenuList confirmMenu;
    MenuList bagMenu;
    MenuList optionMenu;
    MenuList aboutScene;
    MenuList exitMenu;
    ScriptRunner gameData;
    BattleScene battle;
    ItemMenu infoPanel;

    void onMenuAction(Object source, int eventType, int choice) {
        switch (eventType) {
            case 0:
                if ((MenuList) source == infoPanel.tabMenu) {
                    infoPanel.listKind = choice;
                    infoPanel.openItemMenu();
                    break;
                }
                if ((MenuList) source == infoPanel.itemMenu) {
                    infoPanel.count = infoPanel.itemMenu.getSelectedIndex();
                    infoPanel.openShopMenu();
                    break;
                }
                if ((MenuList) source == infoPanel.shopMenu) {
                    switch (choice) {
                        case 0:
                            infoPanel.shopMenu = null;
                            state = 112;
                            if (infoPanel.listKind == 0) {
                                // The price is compared against gameTime, and the purchase is
                                // refused when that would go negative.
                                if (gameTime - itemRate[infoPanel.count] < 0) {
                                    gameData.showMessage("真遗憾，钱不够！", 0, true, false);
                                    break;
                                }
                               if (infoPanel.mode == 1) {
                                    // In mode 1 the holding is capped at 20 per item. Entries 12
                                    // to 14 are exempt because they add 100 units per purchase.
                                    if (inventory[availableIds[infoPanel.count]] > 19 && (infoPanel.count < 12 || infoPanel.count > 14)) {
                                  gameData.showMessage("数量已满！", 0, true, false);
                                       break;
                                    }
                              }
                                gameData.addMoney(-itemRate[infoPanel.count], false);
                                if (infoPanel.mode == 0) {
                                    // In mode 0, entries above 23 are granted through addItem
                                    // using the id from itemMax. Lower entries are granted as
                                    // collectibles by their available id.
                                    if (infoPanel.count > 23) {
                                        gameData.addItem(itemMax[infoPanel.count], 1, false);
                                    } else {
                                        gameData.addCollectible(availableIds[infoPanel.count], 1, false);
                                    }
                                } else if (infoPanel.count > 11 && infoPanel.count < 15) {
                                    inventory[availableIds[infoPanel.count]] += 100;
                                } else {
                                    gameData.addCollectible(availableIds[infoPanel.count], 1, false);
                                }
                                gameData.showMessage("购买成功！", 0, true, false);
                                break;
                           }
                            // Ids 38 to 40 are sold in lots of 100, and a holding below 100
                            // refuses the sale. All other ids are sold one at a time for itemRate.
                            if (availableIds[infoPanel.count] >= 38 && availableIds[infoPanel.count] <= 40 && inventory[availableIds[infoPanel.count]] >= 100) {
                                 inventory[availableIds[infoPanel.count]] -= 100;
                                gameData.showMessage("卖出成功！", 0, true, false);
                                break;
                            }
                            if (availableIds[infoPanel.count] >= 38 && availableIds[infoPanel.count] <= 40 && inventory[availableIds[infoPanel.count]] < 100) {
                                gameData.showMessage("数量不足", 0, true, false);
                                break;
                            }
                            
                                gameData.addMoney(itemRate[infoPanel.count], false);
                                inventory[availableIds[infoPanel.count]]--;
                                gameData.showMessage("卖出成功！", 0, true, false);
                            break;
                        case 1:
                            String name = itemDescs[availableIds[infoPanel.count]];
                            gameData.showMessage(name, 0, true, false);
                            break;
                        case 2:
                            infoPanel.shopMenu = null;
                            infoPanel.itemMenu.activate();
                            state = 112;
                            break;
                    }
                    break;
                }
                if ((MenuList) source == actionMenu) {
                        if (hasSave(choice)) {
                            // A slot loads only if it holds a save. Images and resources are
                            // released before the stage starts.
                            clearImages();
                            actionMenu = null;
                            releaseResources();
                            startStage(true, choice);
                        }
                        break;
                }
                if ((MenuList) source == equipMenu) {
                    saveGame(choice);
                    clearImages();
                    break;
                }
                if ((MenuList) source == battleMenu) {
                    int index = battleMenu.getSelectedIndex();
                    battleMenu = null;
                    state = 18;
                    // The chosen option reaches the script only through the "optionIndex"
                    // variable. It must be set before the script named by playerName is loaded.
                    ScriptRunner.setVariable("optionIndex", index);
                    gameData.loadScript(playerName);
                    break;
                }
                if ((MenuList) source == bagMenu) {
                    showSynthMenu();
                    break;
                }
                if ((MenuList) source == confirmMenu) {
                    // The stone index comes from bagMenu, the stone list still open behind this
                    // menu, not from the confirm menu.
                    int index = bagMenu.getSelectedIndex();
                    switch (confirmMenu.getSelectedIndex()) {
                        case 0:
                            craftMaterial(index);
                            break;
                        case 1:
                            gameData.showMessage(stoneNames[index] + ":" + stoneDescriptions[index], 0, true, false);
                            break;
                        case 2:
                            confirmMenu = null;
                            bagMenu.activate();
                            state = 103;
                            break;
                    }
                    break;
                }
                if ((MenuList) source == battle.actionMenu) {
                    battle.handleMenuChoice(choice);
                    break;
                }
                if ((MenuList) source == exitMenu) {
                    // Equipment tables are indexed by the party member's spriteId, not by the
                    // cursor position actionId.
                    int slotIndex = findSlot(actionId).spriteId;
                    exitMenu = null;
                    state = 7;
                    switch (choice) {
                        case 0:
                            if (fightMode == 1) {
                                // A null itemIds means the empty entry was picked. That unequips
                                // the current item and removes its bonus.
                                if (itemIds == null && equippedItemIds[slotIndex][actionType2] != -1) {
                                    applyItemBonus(slotIndex, equippedItemIds[slotIndex][actionType2], -1);
                                    equippedItemIds[slotIndex][actionType2] = -1;
                                } else if (stats[slotIndex][8] >= getUnitStat(itemIds[listCursor], 6)) {
                                    applyItemBonus(slotIndex, equippedItemIds[slotIndex][actionType2], -1);
                                    equippedItemIds[slotIndex][actionType2] = itemIds[listCursor];
                                    applyItemBonus(slotIndex, equippedItemIds[slotIndex][actionType2], 1);
                                } else {
                                    gameData.showMessage("等级不足无法装备", 0, true, false);
                                }
                                itemIds = null;
                            } else if (fightMode == 4) {
                                if (itemRarity == null && equipped[slotIndex][actionType2] != -1) {
                                    unequip(slotIndex);
                                } else {
                                    equipWeapon(slotIndex);
                                    itemRarity = null;
                                }
                            }
                            // Both choices clear the list cursor and bonusMode so the next list
                            // opens from the top.
                            listCursor = 0;
                            bonusMode = false;
                            break;
                        case 1:
                            if (fightMode == 1 && itemIds != null) {
                                applyItemBonus(slotIndex, equippedItemIds[slotIndex][actionType2], -1);
                                equippedItemIds[slotIndex][actionType2] = -1;
                                itemIds = null;
                            } else if (fightMode == 4 && itemRarity != null) {
                                unequip(slotIndex);
                                itemRarity = null;
                            }
                            listCursor = 0;
                            bonusMode = false;
                            break;
                    }
                }
                break;
        }
    }

    void restoreState() {
        if (battle.skillMenu != null) {
            battle.skillMenu.activate();
            battle.skillMenu.enabled = true;
        }
        messagePanel = null;
        itemY = 0;
        if (!isBattle) {
            gameData.setState(3);
        }
        GraphicsUtil.printFreeMemory();
        if (backgroundImage != null) {
            backgroundImage = null;
        }
        // States 112, 6 and 9 return early and never assign state = previousState. Each instead
        // drops its own menu reference or reopens its own list.
        if (previousState == 112) {
            // List kind 0 goes back to the existing item menu. Other kinds discard it and build a
            // new one through openItemMenu under state 109.
            if (infoPanel.listKind == 0) {
                state = 112;
                infoPanel.itemMenu.activate();
            } else {
                infoPanel.itemMenu = null;
                state = 109;
                infoPanel.openItemMenu();
            }
            return;
        }
        if (previousState == 6) {
            equipMenu = null;
            state = 18;
            return;
        }
        if (previousState == 9) {
            exitMenu = null;
            state = 7;
            return;
        }
        // Each of these previous states gets its menu reactivated so it takes input again.
        state = previousState;
        if (previousState == 115) {
            optionMenu.activate();
        }
        if (previousState == 125) {
            aboutScene.activate();
        }
        if (previousState == 111) {
            infoPanel.shopMenu.activate();
        }
        if (previousState == 102) {
            confirmMenu.activate();
        }
        if (previousState == 103) {
            bagMenu.activate();
        }
    }

    // Builds the label of a save slot; every other saved field is read and skipped.
    private void readSaveSlot(int slot) {
        try {
            // Each save slot is its own record store, named "MonkeyWorld" plus the slot number
            // (slot 2 gives "MonkeyWorld2"). The store is created if absent, so an empty store is
            // labelled as having no save.
            RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("MonkeyWorld").append(slot).toString(), true);
            if (store.getNumRecords() <= 0) {
                purchaseLabels[slot] = new StringBuffer().append(storageLabels[slot]).append(" ").append("没有存档").toString();
                store.closeRecordStore();
                return;
            }
            byte[] recordData = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(recordData);
            DataInputStream dataStream = new DataInputStream(byteStream);
            // The reads must follow the written layout field for field, since nothing marks
            // boundaries. The leading short counts the ints that follow. Only itemName and
            // playTime2 are kept.
            short entryCount = dataStream.readShort();
            for (int idx = 0; idx < entryCount; idx++) {
                dataStream.readInt();
            }
            dataStream.readShort();
            dataStream.readShort();
            dataStream.readShort();
            dataStream.readShort();
            dataStream.readByte();
            dataStream.readByte();
            dataStream.readUTF();
            dataStream.readUTF();
            dataStream.readInt();
            // The number of inventory ints skipped is taken from the current inventory.length, so
            // the save layout is tied to that array's size.
            for (int idx = 0; idx < inventory.length; idx++) {
                dataStream.readInt();
            }
            // This is one block per party member (3), and each block is a fixed size. It holds 5
            // byte pairs, skillCount byte/boolean pairs, one byte, 9 stat ints, two longs and 9
            // shorts.
            for (int idx = 0; idx < 3; idx++) {
                for (int sub = 0; sub < 5; sub++) {
                    dataStream.readByte();
                    dataStream.readByte();
                }
                for (int sub = 0; sub < BattleScene.skillCount; sub++) {
                    dataStream.readByte();
                    dataStream.readBoolean();
                }
                dataStream.readByte();
                for (int sub = 0; sub < stats[idx].length; sub++) {
                    dataStream.readInt();
                }
                dataStream.readLong();
                dataStream.readLong();
                for (int sub = 0; sub < 9; sub++) {
                    dataStream.readShort();
                }
            }
            int listCount = dataStream.readInt();
            for (int idx = 0; idx < 18; idx++) {
                dataStream.readInt();
            }
            // The loop starts at 1, so listCount - 1 UTF/int pairs follow. A listCount of 0 or 1
            // skips none.
            for (int idx = 1; idx < listCount; idx++) {
                dataStream.readUTF();
                dataStream.readInt();
            }
            dataStream.readInt();
            dataStream.readInt();
            itemName = dataStream.readUTF();
            purchaseLabels[slot] = new StringBuffer().append(storageLabels[slot]).append("  ").append(itemName).toString();
            playTime2 = dataStream.readInt();
            dataStream.readByte();
            dataStream.readBoolean();
            dataStream.readBoolean();
            dataStream.readBoolean();
            dataStream.readInt();
            dataStream.readInt();
            dataStream.readBoolean();
            dataStream.readInt();
            dataStream.readInt();
            dataStream.readInt();
            dataStream.readInt();
            dataStream.readInt();
            dataStream.readInt();
            dataStream.close();
            store.closeRecordStore();
            byteStream.close();
            dataStream.close();
            recordData = null;
            byteStream = null;
            dataStream = null;
            GraphicsUtil.printFreeMemory();
        } catch (Exception ex) {
       }
    }

    ActionSlot findSlot(int index) {
        return (ActionSlot)equipSlots.get(index);
    }
    
void craftMaterial(int itemIndex) {
        // Stones come in groups of three tiers, and fragments for group g sit at inventory[38 +
        // g]. For example, itemIndex 13 gives group 4, tier 1 and a cost of 500, paid from
        // inventory[42].
        int group = itemIndex / 3;
        int tier = itemIndex % 3;
        int cost = 0;
        switch (tier) {
            case 0:
                // Price bands: indices below 12 are cheapest, 12 to 15 are mid-priced, and 16 and
                // up cost the most.
                if (itemIndex < 12) {
                    cost = 100;
                    break;
                }
                if (itemIndex < 16) {
                    cost = 230;
                    break;
                }
                cost = 300;
                break;
            case 1:
                if (itemIndex < 12) {
                    cost = 320;
                    break;
                }
                if (itemIndex < 16) {
                    cost = 500;
                    break;
                }
                cost = 700;
                break;
            case 2:
                if (itemIndex < 12) {
                    cost = 600;
                    break;
                }
                if (itemIndex < 16) {
                    cost = 1000;
                    break;
                }
                cost = 1200;
                break;
        }
        // Counts are refreshed before the fragment check so the test below sees current values.
        refreshMagicCounts();
        if (inventory[38 + group] >= cost) {
            if (tier == 0) {
                inventory[38 + group] -= cost;
                eventFlags[itemIndex]++;
                gameData.showMessage(new StringBuffer().append("合成了一枚").append(stoneNames[itemIndex]).toString(), 0, true, false);
                return;
            }
            // Tiers above 0 also use up one stone of the tier below. Without one, only a hint is
            // shown and nothing is spent.
            if (itemBuy[itemIndex - 1] > 0) {
                inventory[38 + group] -= cost;
                eventFlags[itemIndex - 1]--;
                eventFlags[itemIndex]++;
                gameData.showMessage(new StringBuffer().append("合成了一枚").append(stoneNames[itemIndex]).toString(), 0, true, false);
                return;
            }
            gameData.showMessage(new StringBuffer().append("合成").append(stoneNames[itemIndex]).append("需要消耗一枚").append(stoneNames[itemIndex - 1]).toString(),
                    0, true, false);
            return;
        }
        gameData.showMessage(new StringBuffer().append(fragmentNames[group]).append("数量不足！").toString(), 0, true, false);
    }

    void updateSelection() {
        if (isLeftPressed()) {
            actionId--;
            // Left and right wrap around the party. With 3 members, left from 0 goes to 2 and
            // right from 2 goes to 0.
            if (actionId < 0) {
                actionId = (byte)(equipSlots.size() - 1);
            }
            battle.openSkillMenu(actionId);
        } else if (isRightPressed()) {
            actionId++;
            if (actionId >= equipSlots.size()) {
                actionId = 0;
            }
            battle.openSkillMenu(actionId);
        }
        if (battle.skillMenu != null) {
            if (isBackPressed()) {
                // Back reloads images and resets to the first member with fightMode 2.
                clearImages();
                loadImages();
                actionId = 0;
                fightMode = 2;
                blinkOn = false;
                animTick2 = 0;
                messageBox = null;
                GraphicsUtil.printFreeMemory();
            } else if (battle.skillMenu.enabled && isAnyKeyPressed()) {
                battle.currentCommand = battle.skillOrder[((ActionSlot)equipSlots.get(actionId)).spriteId][battle.skillMenu.getSelectedIndex()];
                String name = SpriteEffect.actionNames[battle.currentCommand];
                gameData.showMessage(name, 0, true, false);
            }
            battle.skillMenu.handleInput();
        }
    }

    void handleEquipAction(int action) {
        int slotIndex = findSlot(actionId).spriteId;
        // Action 1 looks in equippedItemIds and action 4 looks in equipped. A negative id is an
        // empty slot, which closes any info box instead of showing one.
        if (action == 1) {
            if (equippedItemIds[slotIndex][actionType2] >= 0) {
                showItemInfo(action);
            } else if (messageBox != null) {
                messageBox = null;
            }
        } else if (action == 4) {
            if (equipped[slotIndex][actionType2] >= 0) {
                showItemInfo(action);
            } else if (messageBox != null) {
                messageBox = null;
            }
        }
    }
}
