package unnamed;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    boolean isRunning = false;
    static byte previousState;
    public static byte state = -1;
    public static byte mode;
    int cursor = 0;
    int frameDelay = 2;
    public static final Font FONT_SMALL = Font.getFont(0, 0, Font.SIZE_SMALL);
    public static final Font FONT_MEDIUM = Font.getFont(0, 0, Font.SIZE_MEDIUM);
    public static final Font FONT_LARGE = Font.getFont(0, 0, Font.SIZE_LARGE);
    Menu messageBox;
    Thread gameThread;
    public static HudPanel imageLoader;
    ObjectList itemList = new ObjectList(20);
    byte cursorRow;
    byte speed = 1;
    byte dialogMode;
    static byte volumeLevel;
    int bonusPoints;
    public static int score;
    public static int frameCount;
    static int screenWidth;
    static int canvasHeight;
    static int counter;
    static int seedA = -1711276033;
    static int seedB = 1140850688;
    int scrollOffset;
    int scrollRange;
    int charIndex;
    int columnOffset;
    int cursorY;
    int blinkTimer;
    int rollOffset;
    int pageCount;
    int boxX;
    int bannerY;
    int dialogState;
    Image backgroundImage;
    int marqueeX;
    int fadeTimer;
    int battleTurn;
    int itemY;
    int cursorIndex;
    int bonusTimer;
    int panelX;
    int panelY;
    int stepCount;
    static boolean isFirstRun;
    int mapOffsetX;
    int mapOffsetY;
    byte frameIndex;
    boolean blocked2;
    boolean blockedByBox;
    boolean isBattle;
    boolean pageComplete;
    boolean exitRequested;
    boolean textFinished;
    static boolean isSoundEnabled;
    static boolean isVibrateOn;
    static boolean downHeld;
    static boolean isHintShown;
    String[] creditLines;
    static String[] menuItems;
    private boolean helpOpen;
    static final byte[] volumeLevels = {0, 25, 50, 75, 100};
    int lootCount;
    byte battleTurn2;
    byte battleState;
    int battleDamage;
    String confirmText;
    String noticeText;
    String errorText;
    Image cornerImage;
    static Actor hero;
    static ObjectList equipSlots = new ObjectList(3);
    static ObjectList buffList = new ObjectList(20);
    String currentFile;
    static int[][] stats = new int[3][9];
    boolean[][] flagGrid;
    static int playTime = 0;
    SelectMenu battleMenu;
    SelectMenu missionMenu;
    SelectMenu hudPanel;
    SelectMenu equipSlotMenu;
    SelectMenu equipMenu;
    SelectMenu itemMenu;
    SelectMenu shopMenu;
    SelectMenu shopScene;
    SelectMenu optionMenu;
    SelectMenu endMenu;
    SelectMenu confirmMenu2;
    SelectMenu aboutScene;
    SelectMenu saveMenu;
    DataManager gameData;
    BattleScene battle;
    InfoPanel infoPanel;
    boolean hasKey;
    boolean encounterToggleUnlocked;
    boolean encounterEnabled;
    int scoreB;
    int scoreBMax;
    static boolean cheatEnabled;

    void update() {
        if (!License.isLicensed()) {
            return;
        }
        switch (state) {
            case 1:
                if (isLeftPressed()) {
                    bannerY = 0;
                    dialogState = 240;
                    columnOffset = cursorY;
                    cursorY--;
                    if (cursorY < 0) {
                        cursorY = 5;  // Wrap to bottom
                    }
                } else if (isRightPressed()) {
                    bannerY = 0;
                    dialogState = 240;
                    columnOffset = cursorY;
                    cursorY++;
                    if (cursorY > 5) {
                        cursorY = 0;  // Wrap to top
                    }
                }

                if (isAnyKeyPressed()) {
                    switch (cursorY) {
                        case 0:
                            startGame(false, 0);
                            break;
                        case 1:
                            showMagicMenu();
                            break;
                        case 2:
                        case 4:
                            creditLines = wrapText(
                                infoTexts[(cursorY >> 1) - 1],
                                240 - scrollRange - 20);
                            scrollOffset = 0;
                            textFinished = false;
                            helpOpen = true;
                            state = 3;
                            break;
                        case 3:
                            showSoundMenu();
                            break;
                        case 5:
                            exitRequested = true;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                onSelectPressed();
                break;
            case 4:
                checkContinue();
                break;
            case 5:
                equipMenu.handleInput();
                if (isBackPressed()) {
                    state = previousState;
                }
                break;
            case 6:
                equipSlotMenu.handleInput();
                if (isBackPressed()) {
                    state = previousState;
                }
                break;
            case 7:
                handleInput2();
                break;
            case 8:
                handleEquipInput();
                break;
            case 9:
                saveMenu.handleInput();
                if (isBackPressed()) {
                    state = 7;
                    saveMenu = null;
                }
                break;
            case 10:
                if (isAnyKeyPressed()) {
                    if (!pageComplete) {
                        pageComplete = true;
                        if (menuItems.length - pageCount >= 2) {
                            cursorRow = 2;
                        } else {
                            cursorRow = 1;
                        }
                    } else if (pageCount < menuItems.length - 2) {
                        pageComplete = false;
                        pageCount += 2;
                        cursorRow = 0;
                        charIndex = 0;
                    } else {
                        previousState = 10;

                        if (DataManager.state != 5) {
                            gameData.setState(3);
                        }

                        cornerImage = null;
                        state = 18;
                        System.gc();
                    }
                }

                break;
            case 11:
                if (isFirstRun) {
                    if (isBackPressed()) {
                        if (rollOffset <= 0) {
                            finishStage();
                        }

                        isFirstRun = false;
                    }
                } else if (isAnyKeyPressed()) {
                    if (rollOffset <= 0) {
                        finishStage();
                    }
                }

                break;
            case 12:
                updateCredits();
                break;
            case 13:
                if (isAnyKeyPressed() && fadeTimer <= 0) {
                    finishStage();
                }

                break;
            case 15:
                battle.updateBattle();
                break;
            case 18:
                stepCount = 0;
                if (DataManager.state == 5) {
                    if (isDownPressed()) {
                        hero.setDirection(0);
                        isSoundEnabled = true;
                    }

                    if (isUpPressed()) {
                        hero.setDirection(1);
                        isVibrateOn = true;
                    }

                    if (isLeftPressed()) {
                        hero.setDirection(2);
                        downHeld = true;
                    }

                    if (isRightPressed()) {
                        hero.setDirection(3);
                        isHintShown = true;
                    }

                    if (isActionPressed()) {
                        if (!cheatEnabled) {
                            loadImages();

                            for (int idx = 0; idx < buffList.size; idx++) {
                                ((Actor) buffList.getById(idx)).expireTime = System.currentTimeMillis();
                            }

                            state = 7;
                        }
                        break;
                    } else if (isBackPressed()) {
                        if (!cheatEnabled) {
                            showStoryMenu();
                        } else {
                            cheatEnabled = false;
                            hero.posX = mapOffsetX;
                            hero.posY = mapOffsetY;
                            centerCamera();
                            resetScene();
                        }
                    }

                    if (isAnyKeyPressed() && (blockedByBox || blocked2)) {
                        Actor actor = gameData.findActorByName(currentFile);
                        if (actor != null) {
                            if (actor.layer == 8 && actor.name == currentFile) {
                                actor.setDirection(0);
                                actor.layer = 5;
                            }
                            if (actor.label != null) {
                                if (DataManager.state == 5) {
                                    actor.faceDirection(hero.direction);
                                }

                                gameData.loadScript(actor.label);
                                blocked2 = false;
                                blockedByBox = false;
                            }
                        }
                    }
                }
                break;
            case 20:
                if (missionMenu != null) {
                    missionMenu.handleInput();
                }
                if (isBackPressed()) {
                    missionMenu = null;
                    messageBox = null;
                    state = 18;
                }
                break;
            case 33:

                if (isBackPressed() || isAnyKeyPressed()) {
                    hudPanel = null;
                    if (previousState != 0 && previousState != -1) {
                        state = previousState;
                    } else {
                        loadMenuImages();
                    }
                }

                if (isRightPressed() || isDownPressed()) {
                    if (volumeLevel < 4) {
                        volumeLevel++;
                        if (volumeLevel == 1) {
                            loadMusic(1);
                        } else {
                            imageLoader.rewind();
                            imageLoader.setVolume(volumeLevels[volumeLevel]);
                            imageLoader.play();
                        }
                    } else {
                        volumeLevel = 0;
                        imageLoader.close();
                        imageLoader = null;
                    }

                    saveSettings();
                    applyVolume();
                }

                if (!isLeftPressed() && !isUpPressed()) {
                    break;
                }
                if (volumeLevel > 0) {
                    volumeLevel--;
                    if (volumeLevel > 0) {
                        imageLoader.rewind();
                        imageLoader.setVolume(volumeLevels[volumeLevel]);
                        imageLoader.play();
                    } else {
                        imageLoader.close();
                        imageLoader = null;
                    }
                } else {
                    volumeLevel = 4;
                    loadMusic(1);
                }

                saveSettings();
                applyVolume();
                break;
            case 101:
                battleMenu.handleInput();
                if (isBackPressed()) {
                    battleMenu = null;
                    state = 18;
                }
                break;
            case 102:
                itemMenu.handleInput();
                if (isBackPressed()) {
                    itemMenu = null;
                    state = 103;
                    shopMenu.activate();
                }
                break;
            case 103:
                shopMenu.handleInput();
                if (isBackPressed()) {
                    shopMenu = null;
                    state = 18;
                }
                break;
            case 109:
                infoPanel.tabMenu.handleInput();
                if (isBackPressed()) {
                    infoPanel.tabMenu = null;
                    state = 18;
                }
                break;
            case 110:
                // Purchase confirmed: send the message and grant the chosen reward
                if (isActionPressed()) {
                    state = 124;
                    switch (battleTurn2) {
                        case 0:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                battleState = 1;
                                gameData.showMessage(
                                    "经验已调整为初始设定值的2倍，请继续游戏",
                                    0, true, false);
                            } else {
                                state = 18;
                                gameData.showMessage(
                                    "发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 1:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                battleState = 2;
                                gameData.showMessage(
                                    "经验已调整为初始设定值的5倍，请继续游戏",
                                    0, true, false);
                            } else {
                                state = 18;
                                gameData.showMessage(
                                    "发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 2:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                battleDamage = 1;
                                gameData.showMessage(
                                    "金钱掉落已调整为初始设定值的2倍，请继续游戏",
                                    0, true, false);
                            } else {
                                state = 18;
                                gameData.showMessage(
                                    "发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 3:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                battleDamage = 2;
                                gameData.showMessage(
                                    "金钱掉落已调整为初始设定值的5倍，请继续游戏",
                                    0, true, false);
                            } else {
                                state = 18;
                                gameData.showMessage(
                                    "发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 4:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                hasKey = true;
                                gameData.showMessage(
                                    "游戏已经可以即时存档，请继续游戏",
                                    0, true, false);
                            } else {
                                state = 18;
                                gameData.showMessage(
                                    "发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 5:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                playTime = 1;
                                gameData.showMessage(
                                    "战力获得以调整为初始设定2倍，请继续游戏",
                                    0, true, false);
                            } else {
                                state = 18;
                                gameData.showMessage(
                                    "发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 6:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                playTime = 2;
                                gameData.showMessage(
                                    "战力获得以调整为初始设定5倍，请继续游戏",
                                    0, true, false);
                            } else {
                                state = 18;
                                gameData.showMessage(
                                    "发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 7:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                for (int idx = 0; idx < equipSlots.size; idx++) {
                                    addSkill(idx);
                                    addSkill(idx);
                                }
                                gameData.showMessage(
                                    "全角色等级提升2级，请继续游戏",
                                    0, true, false);
                            } else {
                                state = 18;
                                gameData.showMessage(
                                    "发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 8:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                for (int idx = 0; idx < 5; idx++) {
                                    int placeholder = 0;
                                    int itemId = Battle.pickRandom(0, 47);
                                    gameData.addCollectible(itemId, 1, false);
                                }
                                gameData.showMessage(
                                    "已成功购买《骑士》幸福大礼包，得到5样物品请查收",
                                    0, true, false);
                            } else {
                                state = 18;
                                gameData.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 9:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                int total = 0;
                                for (int idx = 0; idx < equipSlots.getSize(); idx++) {
                                    int spriteSlot = ((Actor) equipSlots.getById(idx)).spriteId;
                                    stats[spriteSlot][0] = stats[spriteSlot][6];
                                    stats[spriteSlot][1] = stats[spriteSlot][7];
                                    stats[spriteSlot][5] = 100;
                                }
                                battle.resetBattle();
                            } else {
                                gameData.loadScript("/end.s");
                                state = 18;
                                battle.cleanupBattle();
                                endMenu = null;
                                return;
                            }
                            break;
                        case 10:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                gameData.addItem(2, 1, false);
                            } else {
                                state = 18;
                                gameData.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 11:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                gameData.addItem(5, 1, false);
                            } else {
                                state = 18;
                                gameData.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 12:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                gameData.addItem(8, 1, false);
                            } else {
                                state = 18;
                                gameData.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 13:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                gameData.addItem(11, 1, false);
                            } else {
                                state = 18;
                                gameData.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 14:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                gameData.addItem(14, 1, false);
                            } else {
                                state = 18;
                                gameData.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 15:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                gameData.addItem(17, 1, false);
                            } else {
                                state = 18;
                                gameData.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 16:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                int tankCount = DataManager.getVariableValue("tankNum");
                                tankCount += 2;
                                DataManager.setVariable("tankNum", tankCount);
                            } else {
                                state = 18;
                                gameData.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 17:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                encounterToggleUnlocked = true;
                            } else {
                                state = 18;
                                gameData.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 18:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                gameData.addMoney(20000, false);
                            } else {
                                state = 18;
                                gameData.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 19:
                            if (Validator.sendSms(noticeText, confirmText, errorText)) {
                                state = 18;
                                DataManager.variableValues[DataManager.indexOfVariable("isST")] = 1;
                                saveStats();
                            } else {
                                state = 18;
                                gameData.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (isBackPressed()) {
                    if (battleTurn2 == 9) {
                        gameData.loadScript("/end.s");
                        state = 18;
                        battle.cleanupBattle();
                        endMenu = null;
                        return;
                    }

                    state = 115;
                }

                if (isDownPressed() && scoreB > 0) {
                    scoreB--;
                }
                if (isUpPressed() && scoreB < scoreBMax) {
                    scoreB++;
                }

                break;
            case 111:
                infoPanel.detailMenu.handleInput();
                if (isBackPressed()) {
                    infoPanel.detailMenu = null;
                    infoPanel.listMenu.activate();
                    state = 112;
                }
                break;
            case 112:
                infoPanel.listMenu.handleInput();
                if (isBackPressed()) {
                    infoPanel.listMenu = null;
                    infoPanel.tabMenu.activate();
                    state = 109;
                }
                break;
            case 114:
                if (isAnyKeyPressed()) {
                    lootCount = (byte) shopScene.getSelectedIndex();
                    if (lootCount == 0) {
                        showStoryMenu();
                    } else {
                        if (lootCount == 1 && battleState == 2) {
                            break;
                        }
                        if (lootCount == 2 && battleDamage == 2) {
                            break;
                        }
                        if (lootCount == 3 && hasKey) {
                            break;
                        }
                        if (lootCount == 4 && playTime == 2) {
                            break;
                        }
                        if (lootCount == 7) {
                            showShopMenu();
                        } else if (lootCount == 9 && encounterToggleUnlocked) {
                            showEncounterToggleMenu();
                        } else {
                            showBuyMenu();
                        }
                    }
                }

                shopScene.handleInput();

                if (isBackPressed()) {
                    shopScene = null;
                    state = 18;
                }
                break;
            case 115:
                if (isAnyKeyPressed()) {
                    int menuChoice = optionMenu.getSelectedIndex();
                    switch (lootCount) {
                        case 1:
                            switch (menuChoice) {
                                case 0:
                                    if (battleState == 0) {
                                        showMessage(0);
                                    } else if (battleState == 1) {
                                        showMessage(1);
                                    }
                                    break;
                                case 1:
                                    if (battleState == 0) {
                                        gameData.showMessage(
                                            "发送一条短信将战斗获得的经验值调整为初始设定值的2倍！",
                                            0, true, false);
                                    } else if (battleState == 1) {
                                        gameData.showMessage(
                                            "发送一条短信将战斗获得的经验值调整为初始设定值的5倍！",
                                            0, true, false);
                                    }
                                    break;
                                case 2:
                                    optionMenu = null;
                                    shopScene.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (menuChoice) {
                                case 0:
                                    if (battleDamage == 0) {
                                        showMessage(2);
                                    } else if (battleDamage == 1) {
                                        showMessage(3);
                                    }
                                    break;
                                case 1:
                                    if (battleDamage == 0) {
                                        gameData.showMessage(
                                            "发送一条短信将战斗获得的金钱调整为初始设定值的2倍！",
                                            0, true, false);
                                    } else if (battleDamage == 1) {
                                        gameData.showMessage(
                                            "发送一条短信将战斗获得的金钱调整为初始设定值的5倍！",
                                            0, true, false);
                                    }
                                    break;
                                case 2:
                                    optionMenu = null;
                                    shopScene.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (menuChoice) {
                                case 0:
                                    showMessage(4);
                                    break;
                                case 1:
                                    gameData.showMessage(
                                        "发送一条短信将获得的即时存档的功能！",
                                        0, true, false);
                                    break;
                                case 2:
                                    optionMenu = null;
                                    shopScene.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            switch (menuChoice) {
                                case 0:
                                    if (playTime == 0) {
                                        showMessage(5);
                                    } else if (playTime == 1) {
                                        showMessage(6);
                                    }
                                    break;
                                case 1:
                                    if (playTime == 0) {
                                        gameData.showMessage(
                                            "发送一条短信将战斗获得的战力调整为初始设定值的2倍！",
                                            0, true, false);
                                    } else if (playTime == 1) {
                                        gameData.showMessage(
                                            "发送一条短信将战斗获得的战力调整为初始设定值的5倍！",
                                            0, true, false);
                                    }
                                    break;
                                case 2:
                                    optionMenu = null;
                                    shopScene.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            switch (menuChoice) {
                                case 0:
                                    showMessage(7);
                                    break;
                                case 1:
                                    gameData.showMessage(
                                        "发送一条短信将全体角色等级提升2级",
                                        0, true, false);
                                    break;
                                case 2:
                                    optionMenu = null;
                                    shopScene.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            switch (menuChoice) {
                                case 0:
                                    showMessage(8);
                                    break;
                                case 1:
                                    gameData.showMessage(
                                        "购买《骑士》幸福大礼包，随机获得5件物品道具",
                                        0, true, false);
                                    break;
                                case 2:
                                    optionMenu = null;
                                    shopScene.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 7:
                            switch (menuChoice) {
                                case 0:
                                    showMessage(10);
                                    break;
                                case 1:
                                    showMessage(11);
                                    break;
                                case 2:
                                    showMessage(12);
                                    break;
                                case 3:
                                    showMessage(13);
                                    break;
                                case 4:
                                    showMessage(14);
                                    break;
                                case 5:
                                    showMessage(15);
                                    break;
                                case 6:
                                    gameData.showMessage("购买顶级魔石一颗", 0, true, false);
                                    break;
                                case 7:
                                    optionMenu = null;
                                    shopScene.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 8:
                            switch (menuChoice) {
                                case 0:
                                    showMessage(16);
                                    break;
                                case 1:
                                    gameData.showMessage(
                                        "发送一条短信将得到木板2块",
                                        0, true, false);
                                    break;
                                case 2:
                                    optionMenu = null;
                                    shopScene.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 9:
                            switch (menuChoice) {
                                case 0:
                                    if (encounterToggleUnlocked) {
                                        if (encounterEnabled) {
                                            encounterEnabled = false;
                                            shopScene.items[9] =
                                                "遇敌开关(已关闭)";
                                        } else {
                                            encounterEnabled = true;
                                            shopScene.items[9] =
                                                "遇敌开关(已开启)";
                                        }
                                        optionMenu = null;
                                        shopScene.activate();
                                        state = 114;
                                    } else {
                                        showMessage(17);
                                    }
                                    break;
                                case 1:
                                    if (encounterToggleUnlocked) {
                                        gameData.showMessage(
                                            "开启遇敌开关遇到敌人将不会进入战斗，关闭回复正常",
                                            0, true, false);
                                    } else {
                                        gameData.showMessage(
                                            "发送一条短信购买遇敌开关功能",
                                            0, true, false);
                                    }
                                    break;
                                case 2:
                                    optionMenu = null;
                                    shopScene.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 10:
                            switch (menuChoice) {
                                case 0:
                                    showMessage(18);
                                    break;
                                case 1:
                                    gameData.showMessage(
                                        "发送一条短信将得到20000G",
                                        0, true, false);
                                    break;
                                case 2:
                                    optionMenu = null;
                                    shopScene.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (optionMenu != null) {
                    optionMenu.handleInput();
                }
                if (isBackPressed()) {
                    optionMenu = null;
                    shopScene.activate();
                    state = 114;
                }
                break;
            case 116:
                if (isAnyKeyPressed()) {
                    switch (endMenu.getSelectedIndex()) {
                        case 0:
                            showMessage(9);
                            break;
                        case 1:
                            gameData.loadScript("/end.s");
                            state = 18;
                            battle.cleanupBattle();
                            endMenu = null;
                            break;
                        default:
                            break;
                    }
                }

                if (endMenu != null) {
                    endMenu.handleInput();
                }
                break;
            case 117:
                if (isAnyKeyPressed()) {
                    switch (confirmMenu2.getSelectedIndex()) {
                        case 0:
                            showMessage(19);
                            break;
                        case 1:
                            state = 18;
                            confirmMenu2 = null;
                            break;
                        default:
                            break;
                    }
                }

                if (confirmMenu2 != null) {
                    confirmMenu2.handleInput();
                }
                break;
            case 125:
                if (isAnyKeyPressed()) {
                    switch (aboutScene.getSelectedIndex()) {
                        case 0:
                            gameData.showMessage(
                                    "在游戏中发送五次短信获得1个UI币，发送10次得2个UI币，20次得10个UI币，50次得100个UI币",
                                    0, true, false);
                            break;
                        case 1:
                            gameData.showMessage(
                                    "在游戏中可以使用UI币获得原本必须通过发送短信才能获得的奖励，使用时不需要特意选择，系统会优先选择扣除UI币",
                                    0, true, false);
                            break;
                        case 2:
                            gameData.showMessage("UI币：" + score, 0, true, false);
                            break;
                        case 3:
                            gameData.showMessage("已发送" + frameCount + "条短信", 0, true, false);
                            break;
                        case 4:
                            aboutScene = null;
                            shopScene.activate();
                            state = 114;
                            break;
                        default:
                            break;
                    }
                }

                if (aboutScene != null) {
                    aboutScene.handleInput();
                }
                if (isBackPressed()) {
                    aboutScene = null;
                    shopScene.activate();
                    state = 114;
                }
                break;
            case 126:
                if (isBackPressed()) {
                    if (backgroundImage != null) {
                        backgroundImage = null;
                    }

                    if (messageBox != null) {
                        messageBox = null;
                    }

                    marqueeX = 0;
                    resetGame(false, 0);
                }

                break;
            case 127:
                if (isBackPressed()) {
                    if (volumeLevel != 0) {
                        if (isBattle) {
                            loadMusic(2);
                        } else {
                            loadMusic(1);
                        }
                    }

                    state = mode;
                }
                break;
            default:
                break;
        }
    }

}
