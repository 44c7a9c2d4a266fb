/*
 * Runs the whole game on one full-screen canvas. A background thread repeatedly calls update for
 * input, updateGame for one simulation tick and refreshScreen to paint. The shared static byte
 * state picks which screen each of these three handles, and screens change by assigning state,
 * usually after storing the screen to return to in previousState, which restoreState, the back
 * keys and the pause screen read. Data tables loaded from the .tbd resources, plus the static
 * stats, roleBonus and equipment arrays, hold the party's data; saveGame and loadGame write and
 * read them in one fixed order, and readSaveSlot skips through the same layout. On the map,
 * canMove tests tile and actor collisions, centerCamera scrolls the view and ScriptRunner runs the
 * story, while the MenuList menus report their selections back through onMenuAction.
 */
package unnamed;

import com.fenroto.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas and game loop. Construction sets the screen geometry, reads SMS properties only when
 * smsEnabled is set, and starts the game thread before loadStaticImages is called.
 */
public class GameCanvas extends FullCanvas implements Runnable {


    /**
     * Read only inside the constructor's smsEnabled branch, so it has no effect unless smsEnabled
     * is set before construction.
     */
    boolean testMode = false;

    //Font
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Height of smallFont. The SMS offer paging in showSmsOffer, the soft-key row and the centring
     * of dialog text are all computed from it.
     */
    static final int fontHeight = smallFont.getHeight();

    /**
     * Screen to return to. The show*Menu methods and loadImages store it before they switch.
     * restoreState, the back keys in screens 5 and 6, and the sound menu read it. loadMenuImages
     * plays music only when it is not 0.
     */
    static byte previousState;
    //游戏状态
    public static byte state = -1;

    /**
     * Screen saved by hideNotify when the canvas is hidden. Back in state 127 restores it.
     */
    public static byte mode;
    /**
     * Counts paints between frames of the walking sprite on the loading gauge. paintGauge resets
     * it and advances frameIndex once it reaches frameDelay.
     */
    int cursor = 0; //光标

    /**
     * With the value 2, paintGauge advances the gauge sprite one frame every third paint.
     */
    int frameDelay = 2;

    /**
     * Info box for the selected item, stone or task. updateGame calls scrollStep on it every tick,
     * and many screen changes set it to null to hide it.
     */
    MessageBox messageBox;

    /**
     * Created and started at the end of the constructor, running run() until exitRequested is set.
     */
    Thread gameThread;

    /**
     * Background music player. It is null while the volume is 0 and after hideNotify closes it.
     * loadMusic closes any existing player before creating a new one, so only one plays at a time.
     */
    public static MidiPlayer musicPlayer;

    /**
     * Active particle effects. drawFrame adds an emitter whenever particleEffectType is set and
     * uiTick % 8 is 0, and updateGame updates each one and removes those that are done.
     */
    IdPool particleEmitters = new IdPool(20);

    byte[] keyStates = {-1, -1, -1, -1, -1};

    /**
     * Typing progress of the two-line dialog box. It is 0 while the first line types, 1 while the
     * second types and 2 once both are shown. drawMessage advances it and state 10 jumps it ahead
     * when a key is pressed.
     */
    byte cursorRow;

    /**
     * Sizes the task list built by showStoryMenu, whose first entry is always filled. saveGame and
     * loadGame store it as a byte.
     */
    byte taskCount = 1;

    /**
     * Selected tab of the status screen (state 7): 0 stats, 1 equipment, 2 skills, 3 bag, 4
     * stones, 5 system. Up and down wrap over 0 to 5, and paintMain draws the matching page.
     */
    byte menuPage;

    /**
     * Which of the two buttons in the bag's use panel is highlighted, 0 or 1. Left and right
     * toggle it while choosingItem is set. Pressing action with 0 uses the item and with 1 only
     * leaves the choice.
     */
    byte dialogMode;

    /**
     * Index into volumeLevels, from 0 to 4. At 0 the game is silent, and several places then skip
     * creating or touching musicPlayer. It is stored as one byte in the GameSet record store.
     */
    static byte volumeLevel;

    int bonusPoints;

    /**
     * Granted by countSentSms at fixed message counts and shown in the coin menu. saveGame and
     * loadGame store it.
     */
    public static int uiCoins;

    public static int smsSentCount;

    final int canvasWidth;
    /**
     * Status and menu panel geometry, set in the constructor: a 176 x 192 panel at x 42 and y 56,
     * so it sits 10 px right of the centred position (240 - 176) / 2 = 32.
     */
    static int panelX;
    static int baseY;

    static int panelWidth;
    static int panelHeight;
    static int counter;
    static int counter2;
    /**
     * ARGB values for GraphicsUtil.fillRectAlpha. drawFrame dims the map with colorBlackAlpha99
     * while dimScreen is set.
     */
    static int colorWhiteAlpha99 = -1711276033;
    static int colorBlackAlpha99 = -1728053248;
    static int colorBlackAlpha44 = 1140850688;
    /**
     * Target frame period in milliseconds, set to 50 in the constructor. It also counts down
     * speech bubbles and message and picture timeouts each tick.
     */
    static int frameIntervalMs;
    /**
     * Vertical offset of the scrolling text on the help and intro screens. It only decreases while
     * the text auto-scrolls and is raised back towards 0 by the up key, so it stays at 0 or below.
     */
    int scrollOffset;
    /**
     * Subtracted from the 240 px screen width to get wrap widths. The default 40 gives 200 px for
     * the opening story and, after another 20, 180 px for help text.
     */
    int wrapMargin;
    /**
     * Number of characters of the current dialog line typed so far. drawMessage raises it by one
     * per paint and resets it when a line completes.
     */
    int charIndex;
    int itemCount2;
    int columnOffset;
    /**
     * Highlighted title option, 0 to 5. It selects both the strip of imgFrame that is drawn and
     * the hint in titleMenuHints.
     */
    int cursorIndex;
    /**
     * Bobs the dialog's continue arrow. State 10 advances it each tick through 0 to 4 before it
     * wraps back to 0.
     */
    int arrowBobOffset;
    /**
     * Optional auto-close time of the message screen (state 11) in milliseconds. At 0 or below, a
     * key is needed instead.
     */
    int messageTimeout;
    int messageElapsed;
    /**
     * Index of the first of the two dialog lines on screen. It advances by 2 per page until fewer
     * than three lines remain.
     */
    int dialogLineIndex;
    int bonusTimer;
    int clickCount;

    /**
     * One hint per title option, indexed by cursorIndex. Entry 3, the sound option, is a single
     * space, so no hint text shows for it.
     */
    static final String[] titleMenuHints = {
            "开始奇妙搞笑的冒险之路吧！",
            "继续“七”天大圣的伟业吧！",
            "成为大圣的必备指点天书！",
            " ",
            "了解“七”天大圣的缔造者！",
            "离开这个神奇的冒险世界？"
    };

    int blinkTimer;
    /**
     * The title hint starts at hintX 240 and slides left by 20 px per paint until it passes
     * hintTargetX. Moving the title cursor puts it back at 240, so each new hint slides in again.
     */
    int hintX;
    int hintTargetX;
    int cellX;
    int cellY;
    int marqueeX;
    /**
     * Set by canMove when one of its tile probes fails. It is cleared at the start of every test
     * and by loadMap.
     */
    boolean blocked;
    /**
     * Picture shown on the picture screen (13) and the opening-story screen (126). drawIntroScroll
     * swaps it between s1, s2 and s3 as the text scrolls.
     */
    Image backgroundImage;
    /**
     * Opening story text. loadGameData wraps it into creditLines when a new game starts.
     */
    String pageText;
    /**
     * Optional auto-close time of the picture screen (state 13). updateGame adds frameIntervalMs
     * to pictureElapsed each tick.
     */
    int pictureTimeout;
    int pictureElapsed;
    boolean dimScreen;
    /**
     * When set, drawFrame covers the map screens with solid black after everything else is drawn.
     * startGame clears it.
     */
    boolean fadeToBlack;
    boolean circleBurstActive;
    boolean arcBurstActive;

    /**
     * Size of the circle burst in drawBursts. It grows by 28 per paint (two post-decrements and
     * then +30) and returns to 40 x 20 once the width passes 400.
     */
    int ringWidth;
    int ringHeight;
    /**
     * Size of the quarter arcs in the arc burst. It shrinks by 10 per paint and returns to 200
     * when it drops below 0.
     */
    int arcSize;
    /**
     * Paints left for an active burst. When it reaches 0, drawBursts switches the burst off.
     */
    int burstTimer;
    /**
     * Counts ticks of the map-based screens. It paces the HUD countdown and the blinking of the
     * skip label and intro arrows.
     */
    int animTick;

    static final String[] storyText = {
            " \n" +
                    " \n" +
                    " \n" +
                    " \n" +
                    " \n" +
                    " \n" +
                    " \n" +
                    " \n" +
                    " \n" +
                    " 盖盘古开天之辟，人界被分为四大神州，分与辖制。万物有灵，所以其中常有飞禽走兽修炼成精，祸害人间，不论老虎，母猪，旺财，小强皆聚众占山为王，打家劫舍，滋扰百姓。南瞻部洲有精致小山一座，名曰神木山，乃猴精霸占，本故事主人公就出生于此，可惜造化弄人，本主角由于尾巴长度超标，面目猥琐以致被猴群排挤，最终被赶下山去，大家先坐下，本故事呢就从这里开始讲好了......"
    };

    /**
     * Row of spriteNames and altSpriteNames used in eye view: 0 is the normal sprite and 1 the eye
     * sprite. useEyeItem sets it to 1.
     */
    int spriteIndex;

    /**
     * Countdown that resumes the script. Within the actor loop it drops by one on even uiTick
     * values, and when it reaches exactly 0 it sets the script to state 3 and moves to -1, so the
     * resume fires once.
     */
    int actionWaitTicks;

    /**
     * Shows the progress bar drawn by paintPortraitBar. While it is set, battleTurn drops by one
     * every third animTick until it reaches 10.
     */
    boolean hudVisible;

    /**
     * Y position of the second marker in paintPortraitBar. loadMap starts it at tileMap.pixelWidth
     * / 10, and drawFrame loads /end.s whenever it equals 11 while the HUD is shown.
     */
    int battleTurn;

    /**
     * Drives the drifting tiled background of the status screen. It falls by 1 per paint to -224
     * and then returns to 0. Its parity also jitters the frame of the open tab.
     */
    int bgScrollOffset;

    /**
     * Ticks a blocked actor waits in updateActor before it picks a new random direction. One
     * counter is shared by all actors and is reset to 10 after each turn.
     */
    int turnCooldown;
    /**
     * Counts map ticks while input is not blocked. The tip marquee starts once it passes 150.
     */
    int mapTickCount;
    /**
     * X position of the scrolling tip. drawScrollingText and drawScrollingTextWrap set it back to
     * 210 when a tip has fully left the screen.
     */
    int tipScrollX;

    /**
     * Index into messageLines of the tip being scrolled.
     */
    int tipIndex;

    String[] messageLines;

    /**
     * Stone bonuses: row = stone group (id / 3) for groups 0 to 2, column = tier (id % 3).
     * applyStoneBonus adds and removes these values.
     */
    int[][] stoneBonusTable;

    /**
     * In state 11, true means only the back key closes the message and its soft key is drawn. The
     * first back clears it. The constructor starts it as true.
     */
    static boolean taskHintMode;
    /**
     * Hero position before eye view started. Back on the map restores it and recentres the camera.
     */
    int eyeReturnX;
    int eyeReturnY;

    /**
     * Frame counter shared by the speech bubbles and the loading-gauge sprite. It must stay below
     * frameIndexLimit, the frame count of the animation last drawn.
     */
    byte frameIndex;

    byte frameIndexLimit;

    /**
     * Side-step direction chosen by findFreeDirection for the current blocked stretch, or -1 when
     * there is none.
     */
    int pendingDirection;
    /**
     * Keeps a side-step choice for as long as the hero stays blocked. A successful straight move
     * and any key release clear it.
     */
    boolean sideStepLatched;
    /**
     * Set by canMove when the hero's widened box touches an actor or it bumps into a layer 2 or 3
     * actor. While it is set, the action key on the map starts that actor's script.
     */
    boolean nearActor;
    /**
     * Set by canMove when another actor runs into the hero without starting an encounter. Like
     * nearActor, it lets the action key talk to that actor.
     */
    boolean actorTouchingHero;
    /**
     * Set when touching a layer 1 actor starts its script. While it is set, canMove refuses every
     * hero step and moveHero does not try a side step.
     */
    boolean npcEncounterActive;
    boolean isBattle;
    boolean isTaskOpen;
    boolean isRunning2;
    /**
     * Ends the loop in run, which then calls GameMidlet.exitGame. Title option 5 sets it.
     */
    boolean exitRequested;
    /**
     * True once the help or intro text has auto-scrolled to its end. After that, up and down
     * scroll it by hand.
     */
    boolean creditsFinished;
    /**
     * Stops the auto-scroll of help and intro text while set. loadGameData and loadMenuImages
     * clear it.
     */
    boolean creditsPaused;
    /**
     * Status screen focus: false while choosing a tab, true while keys act inside the selected
     * page.
     */
    boolean pageOpen;
    /**
     * True while a candidate list (equipment, stones) or the bag's use panel is open inside a
     * page. The first back clears it before a second back closes the page.
     */
    boolean choosingItem;
    /**
     * When set, the message and picture screens paint a black background first, and drawBackground
     * draws its fan of lines.
     */
    boolean clearScreen;
    /**
     * Held-direction flags. State 18 sets them when a key is pressed, handleInput moves the hero
     * each tick while one is set, and keyReleased clears all four.
     */
    static boolean upHeld;
    static boolean downHeld;
    static boolean isNewGame;
    static boolean isDataSaved;
    public static String versionText;

    /**
     * Script to load after the choice menu. loadGame also reads the saved map name into it.
     */
    String choiceScriptName;
    /**
     * Map title drawn at the top right of map screens. saveGame stores it, and readSaveSlot shows
     * it as the slot label.
     */
    String currentMapName;
    /**
     * Name drawn above the dialog box by drawMessage.
     */
    String speakerName;
    /**
     * When the scripted move of the actor with this name finishes, updateGame resumes the script
     * (state 3).
     */
    String awaitedActorName;
    String infoText;
    String[] choiceLabels;

    /**
     * Wrapped lines of the help page or the opening story, drawn by drawHelpScroll and
     * drawIntroScroll.
     */
    String[] creditLines;

    static String[] messagePanelLines;
    static String[] dialogLines;
    /**
     * True when help was opened from the title menu. Back then returns to the title (1) instead of
     * the status screen (7).
     */
    private boolean helpScrolled;
    /**
     * Entry 0 is the manual, opened from title option 2 and from system row 4. Entry 1 is opened
     * from title option 4.
     */
    static final String[] helpTexts = {
            " \n\n\n\n\n\n\n-游戏简介:   \n " +
                    "南瞻部洲有精致小山一座，名曰神木山，乃猴精霸占，本故事主人公就出生于此，可惜造化弄人，本主角由于尾巴长度超标，面目猥琐以致被猴群排挤，最终被赶下山去，大家先坐下，本故事呢就从这里开始讲好了......" +
                    "\n\n- 操作方法 -" +
                    "\n人物移动：" +
                    "\n    导航键 及 2,4,6,8键" +
                    "\n\n游戏菜单及确定：" +
                    "\n    左软键" +
                    "\n\n取消：" +
                    "\n  右软键" +
                    "\n\n对话：" +
                    "\n数字键5及确定键",
            " \n\n\n\n\n" +
                    "\n\n- 关于 -" +
                    "\n\n星海游戏代理发行" +
                    "\n\n客服EMAIL：" +
                    "\n\nsupport@publisher.example" +
                    "\n\n客服电话：" +
                    "\n\n000-00000000"
    };
    /**
     * Task text shown by showItemInfo(5) under the task list. saveGame and loadGame store it.
     */
    static String noTaskText = "暂无任务";

    static final String[] mainMenuItems = {
            "继续游戏",
            "保存游戏",
            "读取游戏",
            "游戏设置",
            "天书指点",
            "返回主菜单"
    };
    static final String[] soundLabel = {"音效："};
    static final String[] statusTabs = {"属性", "物品", "技能", "任务", "系统"};
    //声音大小选择
    static final byte[] volumeLevels = {0, 25, 50, 75, 100};
    static final String[] equipSetMessages = {
            "天罡套装集齐！\n属性增加！",
            "云霞套装集齐！\n属性增加！",
            "御风套装集齐！\n属性增加！"
    };
    /**
     * Eighteen stones in six groups of three tiers, so id / 3 gives the group and id % 3 the tier.
     * stoneMenu lists them in this order, and craftMaterial and the stone page index them by id.
     */
    static final String[] stoneNames = {
            "初级血灵石",
            "中级血灵石",
            "高级血灵石",
            "初级攻防石",
            "中级攻防石",
            "高级攻防石",
            "初级敏捷石",
            "中级敏捷石",
            "高级敏捷石",
            "金之本",
            "金之意",
            "金之极",
            "光之本",
            "光之意",
            "光之极",
            "暗之本",
            "暗之意",
            "暗之极"
    };
    /**
     * The entries follow stoneNames in the same order: the blood, attack-defence and agility
     * stones, then the metal, light and dark magic stones, at three tiers each.
     */
    static final String[] stoneDescriptions = {
            "初级属性的血灵石，提升100点灵力和血值上限。可以由100个血灵石碎片合成。",
            "中级属性的血灵石，提升200点灵力和血值上限，由1枚初级血灵石和320个血灵石碎片合成。",
            "高级属性的血灵石，提升300点灵力和血值上限，由1枚中级血灵石和600个血灵石碎片合成。",
            "初级属性的攻防石，提升10点攻击力和防御力。可以由100个攻防石碎片合成。",
            "中级属性的攻防石，提升30点攻击力和防御力，由1枚初级攻防石和320个攻防石碎片合成。",
            "高级属性的攻防石，提升50点攻击力和防御力，由1枚中级攻防石和600个攻防石碎片合成。",
            "初级属性的敏捷石，提升5点敏捷值。可以由100个敏捷石碎片合成。",
            "中级属性的敏捷石，提升10点敏捷值，由1枚初级敏捷石和320个敏捷石碎片合成。",
            "高级属性的敏捷石，提升15点敏捷值，由1枚中级敏捷石和600个敏捷石碎片合成。",
            "初级的金属性魔石，具有低级的属性能力。可以由100个金属性的魔石晶体碎片合成。",
            "中级的金属性魔石，中等属性能力，由1枚金之本和320个金属性的魔石晶体碎片合成。",
            "高级的金属性魔石，具有较高的属性能力，由1枚金之意和600个金属性的魔石晶体碎片合成。",
            "初级的光属性魔石，具有低级的属性能力。可以由230个光属性的魔石晶体碎片合成。",
            "中级的光属性魔石，中等属性能力，由1枚光之本和500个光属性的魔石晶体碎片合成。",
            "高级的光属性魔石，具有较高的属性能力，由1枚光之意和1000个光属性的魔石晶体碎片合成。",
            "初级的暗属性魔石，具有低级的属性能力。可以由300个暗属性的魔石晶体碎片合成。",
            "中级的暗属性魔石，中等属性能力，由1枚暗之本和700个暗属性的魔石晶体碎片合成。",
            "高级的暗属性魔石，具有较高的属性能力，由1枚暗之意和1200个暗属性的魔石晶体碎片合成。"
    };
    /**
     * One name per stone group (id / 3), matching the inventory entries 38 + group that
     * craftMaterial spends.
     */
    static final String[] fragmentNames = {
            "血灵石碎片",
            "攻防石碎片",
            "敏捷石碎片",
            "金属性魔石碎片",
            "光属性魔石碎片",
            "暗属性魔石碎片"
    };

    /**
     * Sized to match the three entries of storageLabels, one label per save slot.
     */
    static String[] purchaseLabels = new String[3];
    /**
     * Prefixes that readSaveSlot puts in front of each slot's label.
     */
    static String[] storageLabels = {
            "存档一：",
            "存档二：",
            "存档三："
    };
    static final String[] equipShopItems = {"购买装备", "卖出装备"};
    static final String[] itemShopItems = {"购买道具", "卖出道具"};
    static final String[] shopActions = {"购买", "说明", "取消"};
    static final String[] sellActions = {"卖出", "说明", "取消"};
    static final String[] equipActions = {"选择装备", "卸下装备"};
    static final String[] undoMessages = {"撤退失败！", "无法撤退！"};
    static final String[] expBonusOptions = {
            "双倍战斗经验奖励",
            "四倍战斗经验奖励"
    };
    /**
     * The order must match the cases in update for state 125: 0 and 1 explain, 2 shows the coin
     * count, 3 shows the sent count, 4 returns to the store.
     */
    static final String[] uiCoinMenu = {
            "如何获得UI币",
            "UI币的作用",
            "UI币数量",
            "已发送短信",
            "返回"
    };
    /**
     * Buy, explain and back, in the order of the menuChoice cases 0, 1 and 2 in state 115.
     */
    static final String[] buyMenuLabels = {"购买", "说明", "返回"};
    /**
     * The SMS store's entries, in the order update() handles them in state 114.
     */
    static final String[] storeMenuItems = {
            "UI币",
            "经验加倍",
            "金钱加倍",
            "即时存档",
            "战力加倍",
            "全体升级",
            "幸福大礼包",
            "极品魔石",
            "木板",
            "遇敌开关",
            "购买金币"
    };
    /**
     * Six stone purchases, then explain and back. Under storeSelection 7 their menu rows 0 to 5
     * open SMS offers 10 to 15.
     */
    static final String[] elementShopItems = {
            "购买地之极",
            "购买水之极",
            "购买火之极",
            "购买金之极",
            "购买光之极",
            "购买暗之极",
            "说明",
            "返回"
    };
    static final String[] swordFlyMenu = {"永久开启御剑飞仙", "说明", "暂不开启"};
    static final String[] enterMenu = {"进入", "说明", "离开"};
    static final String[] smsExpOptions = {
            "发送一条短信将战斗获得的经验值调整为初始设定值的2倍！",
            "发送一条短信将战斗获得的经验值调整为初始设定值的4倍！"
    };
    static final String[] expAdjustMessages = {
            "经验已调整为初始设定值的2倍，请继续游戏",
            "经验已调整为初始设定值的4倍，请继续游戏"
    };

    /**
     * Static and read only in the constructor, so it must be set before the canvas is created to
     * have any effect.
     */
    static boolean smsEnabled = false;

    /**
     * Store entry chosen in state 114. State 115 reads it to decide which option list it is
     * handling.
     */
    int storeSelection;
    int currentPage;
    /**
     * Offer shown on the confirmation page (state 110). It selects the reward in update and the
     * behaviour of back, and it indexes smsOfferNames and smsOfferDescriptions.
     */
    byte smsOfferId;
    /**
     * Experience boost level: 0 none, 1 after offer 0, 2 after offer 1. At 2 the store ignores its
     * entry. saveGame and loadGame store it.
     */
    byte expBoostLevel;

    /**
     * Money boost level, stepped by offers 2 and 3 in the same way as expBoostLevel.
     */
    int goldBoostLevel;
    /**
     * The offer page text wrapped to 200 px, drawn by drawSmsOffer.
     */
    String[] smsOfferLines;
    String[] smsOfferNames;

    final String feeNotice;
    String[] smsOfferDescriptions;
    /**
     * Port, number and command passed to SmsSender.sendSms for every offer.
     */
    String smsPort;
    String smsNumber;
    String smsCommand;
    /**
     * readSaveSlot stores here the value saved at the bonusTimer position of the last slot it
     * read.
     */
    int playTime2;
    /**
     * Path of music track 1 in loadMusic.
     */
    static String bgmPath;
    Image logoImage;
    Image coverImage;
    Image cursorImage;
    static Image bgImage;
    static Image digitsImage;
    static Image iconImage;
    static Image arrowDown;
    static Image backImage;
    Image buttonImage;
    Image frameImage;
    Image panelImage;
    Image rolePortrait;
    /**
     * Role whose portrait is in rolePortrait, so paintRoleSlot loads a new portrait only when the
     * shown role changes.
     */
    int rolePortraitId;
    Image cornerImage;
    Image roleNameImage;
    Image classIcons;
    Image frameImage2;
    final int centerX;
    /**
     * On tabs 1 and 3 (baseTextY) and tabs 2 and 3 (mpBar), state 7 lowers these by 20 per tick
     * down to 0. refreshPage and leaving the status screen reset both to (176 - 6) >> 1 = 85.
     */
    int baseTextY;
    int mpBar;
    /**
     * Camera pan accumulated by state 23. saveGame stores it.
     */
    int panOffsetX;
    int panOffsetY;
    /**
     * First short of each /spr.tbd record, filled by loadSpriteTable.
     */
    static short[] skillData;
    /**
     * fightColumns ints per fighter record. startGame reads columns 2 to 6 of rows 0 to 2 as the
     * three roles' base stats.
     */
    static int[][] fightData;
    /**
     * itemColumns shorts per item. In this class column 1 is the owning role (99 for any), 2 the
     * type (0 to 3 equipment, above 3 usable), 4 is tested by startGame, 6 is the required level
     * and 7 to 11 are bonuses or healing amounts.
     */
    static short[][] itemStats;
    int itemTypeCount;
    /**
     * Values per record in fightSpr.tbd, item.tbd and skill.tbd. Each loader reads column 0, then
     * a name, then the remaining columns.
     */
    static byte fightColumns = 7;
    static byte itemColumns = 14;
    static byte skillColumns = 8;
    /**
     * General tick counter whose range depends on the screen: up to 50 for the logos, 0 to 8 on
     * the menus, 0 to 13 on the gauge, 0 to 3 on the map screens and 0 to 5 on an open status
     * page.
     */
    static int uiTick;
    Image imgFrame;
    Image arrowLeft;
    TileMap tileMap;
    static int frameCounter = 0;
    /**
     * Player actor. loadMap adds it first to actors and partyMembers. exitToMenu modes 0 and 1 set
     * it to null.
     */
    static ActionSlot hero;
    /**
     * All actors of the current map, including the hero. Drawing, collision and the per-tick loop
     * walk this pool. releaseResources empties it.
     */
    static IdPool actors = new IdPool(60);
    /**
     * The hero at index 0, then the followers recreated from partyNames. Its size bounds
     * memberCursor.
     */
    static IdPool partyMembers = new IdPool(3);
    /**
     * Actors waiting to reappear. updateGame measures from startTime + expireTime and, after 30 s,
     * puts them back on layer 1 and drops them. The status menu stores a timestamp in expireTime
     * and turns it back into a duration on leaving, so time spent in the menu does not count.
     */
    static IdPool defeatedNpcs = new IdPool(20);
    /**
     * Negated world position of the screen's top-left corner, so world x + cameraX gives screen x.
     * centerCamera and state 23 change it.
     */
    static int cameraX;
    static int cameraY;
    /**
     * Script that was running when the current map loaded. saveGame stores it, and loadGame loads
     * it again.
     */
    String nameText;
    /**
     * When set, the direction checks and most button checks return false. Action still works in
     * states 127 and 10 and back in state 127. It also stops mapTickCount and hero input on the
     * map.
     */
    static boolean inputBlocked;
    /**
     * Name of the actor the action key talks to. canMove sets it.
     */
    String nearActorName;
    String encounterNpcName;
    /**
     * Copies of the loaded camera, hero and pan values, taken at the end of loadGame.
     */
    int savedCameraX;
    int savedCameraY;
    int savedHeroX;
    int savedHeroY;
    byte savedHeroDirection;
    int savedPanX;
    int savedPanY;
    static Random random = new Random();
    /**
     * Row 0 is the normal hero sprite and row 1 the eye sprite. reloadHeroSprite picks a row by
     * spriteIndex while eyeViewActive is set.
     */
    static final String[][] altSpriteNames = {{"r1"}, {"eye"}};
    static final String[] spriteNames = {"r0", "eye"};
    static String[] itemNames;
    static String[] itemDescs;
    static int colorOrange = 16748838;
    static int colorGreen = 65280;
    static int colorBlue = 255;
    static int colorWhite = 16777215;
    static int colorBlack = 0;
    static int colorYellow = 16776960;
    static int colorRed = 16711680;
    /**
     * Per role, nine ints: 0 and 1 are current values capped by their maxima 6 and 7, 2 to 4 are
     * attributes scaled by level and equipment, 5 is a value out of 100, and 8 is the level.
     */
    static int[][] stats = new int[3][9];
    /**
     * Per role: [0] is progress and [1] is the threshold for the next level. levelUp sets [1] from
     * getExpForLevel and clears [0]. The stats page draws them as a percentage.
     */
    static long[][] roleBonus = new long[3][2];
    /**
     * Per role and skill flag, sized by loadSkillData. saveGame stores it next to
     * battle.skillOrder.
     */
    boolean[][] flagTable;
    /**
     * Follower names and sprite ids, filled from index 1. loadMap recreates a follower for each.
     */
    String[] partyNames;
    int[] partySpriteIds;
    /**
     * The constructor starts it at 500 and a new game at 1000. The shop compares prices against
     * it.
     */
    int playerMoney;
    /**
     * The last nine hero positions as [x, y, direction], newest first. shiftHistory fills it, and
     * followers read rows 4 and 8.
     */
    int[][] trailHistory;
    /**
     * Index into partyMembers of the member shown on the status pages. Tables are indexed by that
     * member's spriteId, not by this index.
     */
    byte memberCursor;
    /**
     * Row inside the open status page: an equipment or stone slot, a bag entry or a system entry.
     */
    byte rowCursor;
    /**
     * Screen positions of the equipment and stone slots, recomputed on every paint by
     * paintEquipSlots and paintStoneSlots.
     */
    int[][] equipSlotPos;
    int[][] stoneSlotPos;
    /**
     * Same 3x5 shape as equippedStoneIds, which mirrors this table.
     */
    static byte[][] equippedItemIds = new byte[3][5];
    /**
     * Per role, stone ids in five slots, where -1 is empty. Only slots 0 to 2 are drawn and
     * selectable.
     */
    byte[][] equippedStoneIds;
    /**
     * Owned stones per id, including equipped ones. craftMaterial adds to it and
     * refreshMagicCounts subtracts the equipped ones into availableStoneCounts.
     */
    int[] stoneCounts;
    /**
     * Candidate lists for the open equipment or stone slot. null means there is nothing to choose,
     * which the equip menus treat as the unequip case.
     */
    byte[] equipCandidates;
    byte[] stoneCandidates;
    /**
     * Position in the candidate list. The candidate rows scroll once it reaches 4.
     */
    byte listCursor;
    /**
     * Ids of owned usable items, or null when there are none. findEligibleItems rebuilds it
     * whenever an item runs out.
     */
    static byte[] bagItems;
    /**
     * Count per item id, sized from item.tbd. craftMaterial spends entries 38 + group as
     * fragments, and useEyeItem spends entry 41.
     */
    static int[] inventory;
    /**
     * inventory minus equipped copies, recomputed by refreshAvailableCounts before candidates are
     * listed.
     */
    static int[] availableCounts;
    /**
     * Same length as stoneCounts, which mirrors this array.
     */
    static int[] availableStoneCounts = new int[18];
    /**
     * Shop row to item id. startGame fills the start of it with the ids 26 to 36 whose stat 4 is
     * 0.
     */
    static byte[] availableIds;
    static int[] shopPrices;
    static int[] itemMax;
    /**
     * 0 for no particles. 1 spawns falling particles across the top, and 2 spawns fast particles
     * from the right edge.
     */
    int particleEffectType;
    int particlesPerEmitter;
    Image[] effectImages;
    boolean isAnimating;
    /**
     * Camera pan still to do in state 23. Positive values lower cameraX or cameraY, scrolling the
     * view towards larger world coordinates.
     */
    int panRemainingX;
    int panRemainingY;
    int deltaStep;
    static int powerBoostLevel = 0;
    MenuList choiceMenu;
    MenuList taskMenu;
    MenuList volumeMenu;
    MenuList messagePanel;
    MenuList saveSlotMenu;
    MenuList loadSlotMenu;
    MenuList craftActionMenu;
    MenuList stoneMenu;
    MenuList storeMenu;
    MenuList storeOptionMenu;
    MenuList reviveMenu;
    MenuList storyUnlockMenu;
    MenuList coinMenu;
    MenuList equipActionMenu;
    ScriptRunner scriptRunner;
    BattleScene battle;
    ItemMenu itemShop;
    /**
     * Resource cache keyed by path. loadImage fills it for type 3 images only, and loadAnimation
     * for whole animation sets. releaseResources and exitToMenu clear it.
     */
    public static Hashtable imageCache = new Hashtable<>();
    String url;
    /**
     * Starts true in the constructor. When false, the system page skips entry 2 and the store
     * sells it through offer 4.
     */
    boolean quickSaveUnlocked;
    /**
     * Bought through offer 17. Once owned, the store entry toggles encounterEnabled instead of
     * selling.
     */
    boolean encounterToggleUnlocked;
    /**
     * While true, touching a layer 1 actor no longer starts its script, and chasing actors stop
     * reacting to the hero.
     */
    boolean encounterEnabled;
    /**
     * Lines per SMS offer page, computed by showSmsOffer.
     */
    int lineCount;
    /**
     * Current page of the SMS offer text, from 0 up to pageCount.
     */
    int smsOfferPage;
    int pageCount;
    /**
     * Eye view: the hero uses the eye sprite, skips tile and actor tests and does not pull
     * followers. Back on the map returns it to eyeReturnX and eyeReturnY.
     */
    static boolean eyeViewActive;
    /**
     * Soft-key labels, recomputed on each drawSoftKeys call.
     */
    String leftKey;
    String rightKey;
	/**
	 * On picture timeout, true leaves to the title through exitToMenu(0) and false returns through
	 * restoreState.
	 */
	boolean exitToMenuOnTimeout;
	/**
	 * A strip of 16 px wide tiles. drawTiledFrame and drawTiledBox use column index * 16, and
	 * paintMain uses the tile at x 48.
	 */
	static Image tileImage;
	/**
	 * Talk frame image. When it is passed as the border, drawTiledFrame insets the fill twice.
	 */
	static Image bottomPanel;
	static Image bgFrame;
	static Image gmBgFrame;
	/**
	 * While set, updateGame counts tileMap.timer down and clears the flag at 0.
	 */
	boolean isConfirm;
	/**
	 * While set, every even value of damageDealt paints a white screen, and updateGame counts
	 * damageDealt down to 0.
	 */
	boolean flashScreen;
	int damageDealt;
    static boolean leftHeld;
    static boolean rightHeld;
    /**
     * Copy of the filled part of availableIds, made by startGame when at least one id qualifies.
     */
    static int[] availableTypes;
    /**
     * True once the dialog box shows all its text. The continue arrow is drawn and the next key
     * advances the page.
     */
    boolean textComplete;
    /**
     * Map name read by readSaveSlot for the last slot.
     */
    String itemName;
	Image imgTitle;
	Image attributeIconImage;
	Image imgEnemy;
	Image iconImage2;
	Image gemIcons;
	Image imgBorder;
	Image animatedCursor;
	Image imgBox;
	Image armIconImage;
	Image imgEffect;
	Image imgGem;


    /**
     * Values of ActionSlot.direction, saved as a byte. findFreeDirection returns one of them or
     * -1.
     */
    static final int
            DIR_UP = 0,
            DIR_DOWN = 1,
            DIR_LEFT = 2,
            DIR_RIGHT = 3;

    int keyCount;

    /**
     * Tile under the hero's centre at the last moveHero call. A label script fires only when this
     * changes.
     */
    int lastTileIndex;

    // battleAfterScript starts a random battle when a script ends; altPlayerSprite gives the hero
    // the player1 battle sprite; the battle clears battleData.
    boolean battleAfterScript;
    static boolean altPlayerSprite;
    Object battleData;
    // Set by script commands: 0x1a, 0x3b, 0x3d, 0x3e (seLoop also loops playSound), 0x11, 0x0c.
    static boolean forceRefresh;
    int resultValue;
    static int cameraMode;
    boolean bgmLoop;
    int bgmVolume;
    boolean seLoop;
    int roleMode;
    boolean roleChanged;
    boolean partyChanged;


    /**
     * Builds the helpers that keep a reference back to this canvas, fixes the panel geometry,
     * optionally reads the SMS properties and starts the thread. Until loadStaticImages sets state
     * to 0, the update and paint switches have no case for the current state, so the thread's
     * first frames do nothing.
     */
    public GameCanvas() {
        canvasWidth = 2;
        scrollOffset = 0;
        wrapMargin = 40;
        charIndex = 0;
        columnOffset = 0;
        cursorIndex = 0;
        // Start off-screen to the right so the first hint slides in.
        hintX = 240;
        hintTargetX = 0;
        cellX = 0;
        pageText = "\u4e94\u767e\u5e74\u524d\u9f50\u5929\u5927\u5723\u5927\u95f9\u5929\u5bab\u88ab\u5982\u6765\u4f5b\u7956\u538b\u5728\u4e94\u6307\u5c71\u4e0b\u3002\u4e94\u767e\u5e74\u540e\u7684\u67d0\u4e00\u5929\uff0c\u4e00\u53ea\u53eb\u505a\u9ed1\u6bdb\u7684\u5c0f\u7334\u5b50\u8bde\u751f\u5728\u5357\u77bb\u90e8\u6d32\u795e\u6728\u5c71\u4e0b\u7684\u4e00\u4e2a\u5c0f\u5c0f\u6751\u843d\u3002\u4ece\u5c0f\u5c31\u542c\u5988\u5988\u8bb2\u7740\u5927\u5723\u7684\u6545\u4e8b\uff0c\u957f\u5927\u4ee5\u540e\uff0c\u60f3\u8981\u6709\u6240\u4f5c\u4e3a\uff0c\u95ef\u8361\u5929\u4e0b\u3002\u79bb\u5f00\u6751\u843d\u7684\u9ed1\u6bdb\u6765\u5230\u4e86\u795e\u6728\u5c71\u7334\u7fa4\uff0c\u4e3a\u81ea\u5df1\u5bfc\u6f14\u4e86\u4e00\u573a\u201c\u77f3\u7334\u51fa\u4e16\u201d\u7684\u95f9\u5267,\u4f01\u671b\u80fd\u4ee5\u6b64\u5f97\u5230\u5927\u5bb6\u7684\u91cd\u89c6\uff0c\u6ca1\u60f3\u5230\uff0c\u7740\u9646\u5730\u70b9\u9009\u9519\u4e86\uff0c\u6389\u5230\u4e86\u795e\u6728\u5c71\u5316\u7caa\u6c60~\u88ab\u5927\u5bb6\u8bef\u8ba4\u4e3a\u761f\u795e\u7684\u4f7f\u8005\uff0c\u8ffd\u6253\u7740\u8d76\u4e0b\u5c71\u53bb\u3002\u3002\u3002\u88ab\u8d76\u4e0b\u5c71\u7684\u9ed1\u6bdb\uff0c\u4e5e\u8ba8\u65e0\u95e8\uff0c\u53ea\u80fd\u5728\u5b89\u548c\u6751\u9644\u8fd1\u5f98\u5f8a\uff0c\u505a\u4e00\u4e9b\u5c0f\u5077\u5c0f\u6478\u7684\u4e8b\u60c5\u6765\u586b\u9971\u809a\u5b50\u3002\u3002\u3002\u6709\u8fd9\u4e48\u4e00\u5929\u3002\u3002\u3002\u3002\u3002\u3002";
        dimScreen = false;
        fadeToBlack = false;
        circleBurstActive = false;
        arcBurstActive = false;
        ringWidth = 40;
        ringHeight = 20;
        arcSize = 200;
        burstTimer = 0;
        animTick = 0;
        spriteIndex = 0;
        actionWaitTicks = 0;
        hudVisible = false;
        battleTurn = 0;
        bgScrollOffset = 0;
        // A blocked actor waits ten updateActor calls before turning.
        turnCooldown = 10;
        mapTickCount = 0;
        messageLines = new String[]{"\u6253\u5f00\u83dc\u5355\u8fdb\u5165\u7cfb\u7edf\u83dc\u5355\u53ef\u8fdb\u884c\u6e38\u620f\u8bbe\u7f6e",
                "\u5b9d\u77f3\u788e\u7247\u8fbe\u5230\u4e00\u5b9a\u6570\u91cf\u53ef\u4ee5\u5408\u5e76\u6210\u5b9d\u77f3",
                "\u5b9d\u77f3\u53ef\u4ee5\u901a\u8fc7\u5408\u6210\u8fdb\u884c\u5347\u7ea7",
                "\u8840\u7075\u77f3\u53ef\u63d0\u9ad8\u4eba\u7269\u7684\u8840\u503c\u548c\u7075\u529b",
                "\u653b\u9632\u77f3\u53ef\u63d0\u9ad8\u4eba\u7269\u7684\u653b\u51fb\u529b\u548c\u9632\u5fa1\u529b",
                "\u4f4e\u7ea7\u5b9d\u77f3\u9700\u8981\u5148\u5378\u4e0b\u624d\u53ef\u4ee5\u5408\u6210\u4e3a\u9ad8\u7ea7\u5b9d\u77f3",
                "\u654f\u6377\u77f3\u53ef\u589e\u52a0\u4eba\u7269\u7684\u654f\u6377\u503c",
                "\u654f\u6377\u503c\u8d8a\u9ad8\u6218\u6597\u653b\u51fb\u901f\u5ea6\u8d8a\u5feb",
                "\u8def\u53e3\u5904\u7684\u8def\u724c\u53ef\u4ee5\u63d0\u4f9b\u9053\u8def\u65b9\u5411\u6307\u5f15",
                "\u5728\u4fdd\u5b58\u70b9\u53ef\u8fdb\u5165\u5546\u5e97\u8fdb\u884c\u7269\u54c1\u4e70\u5356",
                "\u5728\u4fdd\u5b58\u70b9\u53ef\u4ee5\u8fdb\u884c\u5b9d\u77f3\u5408\u6210",
                "\u5b9d\u77f3\u788e\u7247\u53ea\u6709\u5728\u5408\u6210\u4e3a\u5b9d\u77f3\u540e\u624d\u53ef\u4ee5\u9576\u5d4c",
                "\u961f\u4f0d\u6210\u5458\u53ef\u4ee5\u5728\u4fdd\u5b58\u70b9\u8fdb\u884c\u6cbb\u7597\u6062\u590d",
                "\u5728\u4fdd\u5b58\u70b9\u53ef\u4ee5\u8fdb\u884c\u6e38\u620f\u5b58\u6863",
                "\u91d1\u7532\u5723\u8863\u662f\u6700\u9ad8\u7ea7\u88c5\u5907\uff0c\u53ef\u5927\u5e45\u63d0\u9ad8\u653b\u51fb\u529b\u548c\u9632\u5fa1\u529b",
                "\u7d2b\u971e\u4ed9\u5b50\u7684\u68b5\u5929\u73b2\u97f3\u662f\u6700\u9ad8\u7ea7\u6280\u80fd",
                "\u9e70\u773c\u77f3\u53ef\u4ee5\u8ba9\u4eba\u7269\u5728\u539f\u5730\u773a\u671b\u6574\u4e2a\u5730\u56fe\uff0c\u80fd\u8ba9\u4f60\u5c11\u8d70\u4e0d\u5c11\u51a4\u6789\u8def\u54e6~~",
                "\u6012\u6c14\u503c\u81ea\u52a8\u589e\u52a0\uff0c\u50a8\u6ee1\u53ef\u53d1\u52a8\u6012\u51fb\uff0c\u4f1a\u6709\u610f\u60f3\u4e0d\u5230\u7684\u7ed3\u679c",
                "\u6218\u6597\u4e2d\u8fde\u70b9\u786e\u5b9a\u952e\u4f1a\u6709\u4e00\u5b9a\u51e0\u7387\u51fa\u73b0\u66b4\u51fb\uff0c\u653b\u51fb\u529b\u8d85\u5f3a",
                "\u591a\u4f7f\u7528\u9b54\u6cd5\u53ef\u4ee5\u5feb\u901f\u6d88\u706d\u654c\u4eba"};
        tipIndex = 0;
        // For example, the top agility stone, id 8 (group 2, tier 2), adds stoneBonusTable[2][2] =
        // 15 to stats[4].
        stoneBonusTable = new int[][]{{100, 200, 300}, {10, 30, 50}, {5, 10, 15}};
        // Until the first back press, the message screen closes only with back.
        taskHintMode = true;
        speakerName = "";
        smsOfferId = 1;
        // smsOfferNames and smsOfferDescriptions are parallel arrays with 20 entries each, both indexed by
        // smsOfferId. Adding to one means adding to the other at the same position.
        smsOfferNames = new String[]{"\u5f00\u542f2\u500d\u7ecf\u9a8c", "\u5f00\u542f5\u500d\u7ecf\u9a8c",
                "\u5f00\u542f2\u500d\u91d1\u94b1\u6389\u843d", "\u5f00\u542f5\u500d\u91d1\u94b1\u6389\u843d",
                "\u5f00\u542f\u5373\u65f6\u5b58\u6863", "\u5f00\u542f2\u500d\u6218\u529b\u83b7\u5f97",
                "\u5f00\u542f5\u500d\u6218\u529b\u83b7\u5f97", "\u5168\u89d2\u8272\u7b49\u7ea7\u63d0\u53472\u7ea7",
                "\u8d2d\u4e70\u300a\u9a91\u58eb\u300b\u5e78\u798f\u5927\u793c\u5305", "\u77ed\u4fe1\u590d\u6d3b",
                "\u8d2d\u4e70\u5730\u4e4b\u6781", "\u8d2d\u4e70\u6c34\u4e4b\u6781", "\u8d2d\u4e70\u706b\u4e4b\u6781",
                "\u8d2d\u4e70\u91d1\u4e4b\u6781", "\u8d2d\u4e70\u5149\u4e4b\u6781", "\u8d2d\u4e70\u6697\u4e4b\u6781",
                "\u8d2d\u4e70\u6728\u677f", "\u8d2d\u4e70\u9047\u654c\u5f00\u5173\u529f\u80fd",
                "\u8d2d\u4e70\u91d1\u5e01", "\u5f00\u542f\u5267\u60c5"};
        smsOfferDescriptions = new String[]{"\u5c06\u6218\u6597\u7ecf\u9a8c\u8c03\u6574\u52302\u500d\uff01",
                "\u5c06\u6218\u6597\u7ecf\u9a8c\u8c03\u6574\u52305\u500d\uff01",
                "\u5c06\u91d1\u94b1\u6389\u843d\u8c03\u6574\u52302\u500d\uff01",
                "\u5c06\u91d1\u94b1\u6389\u843d\u8c03\u6574\u4e3a\u521d\u59cb\u8bbe\u5b9a\u503c\u76845\u500d\uff01",
                "\u5c06\u5f00\u542f\u5373\u65f6\u5b58\u6863\u7684\u529f\u80fd",
                "\u5c06\u6218\u6597\u6218\u529b\u8c03\u6574\u52302\u500d\uff01",
                "\u5c06\u6218\u6597\u6218\u529b\u8c03\u6574\u52305\u500d\uff01",
                "\u6240\u6709\u89d2\u8272\u63d0\u53472\u4e2a\u7b49\u7ea7",
                "\u968f\u673a\u5f97\u52305\u4e2a\u7269\u54c1\u9053\u5177",
                "\u5168\u4f53\u961f\u5458\u6ee1\u72b6\u6001\u590d\u6d3b\u7ee7\u7eed\u6218\u6597",
                "\u8d2d\u4e70\u5730\u4e4b\u6781", "\u8d2d\u4e70\u6c34\u4e4b\u6781", "\u8d2d\u4e70\u706b\u4e4b\u6781",
                "\u8d2d\u4e70\u91d1\u4e4b\u6781", "\u8d2d\u4e70\u5149\u4e4b\u6781", "\u8d2d\u4e70\u6697\u4e4b\u6781",
                "\u8d2d\u4e70\u6728\u677f2\u5757",
                "\u8d2d\u4e70\u9047\u654c\u5f00\u5173\u529f\u80fd\u53ef\u968f\u65f6\u8bbe\u7f6e\u662f\u5426\u6218\u6597",
                "\u4e00\u6b21\u8d2d\u4e70\u91d1\u5e01\uff0820000G\uff09",
                "\u4eab\u53d7\u5b8c\u6574\u5267\u60c5\uff01\u6ce8\uff1a\u672c\u6536\u8d39\u53ea\u6b64\u4e00\u5904\u3002"};
        feeNotice = "\u4fe1\u606f\u8d391\u5143/\u6761\uff08\u6b64\u5904\u5171\u9700\u53d11\u6761\uff0c\u5408\u8ba11\u5143\uff09\uff0c\u4e0d\u542b\u901a\u4fe1\u8d39\u3002\u5ba2\u670d\uff1a0000-00000000";
        smsPort = "";
        smsNumber = "";
        smsCommand = "";
        // A new game replaces this with 1000 in initStartState, and loadGame replaces it with the
        // saved amount.
        playerMoney = 500;
        // Shapes of equippedStoneIds and stoneCounts must stay equal to equippedItemIds and availableStoneCounts so a
        // backup can be copied back entry for entry.
        trailHistory = new int[9][3];
        equipSlotPos = new int[5][2];
        stoneSlotPos = new int[5][2];
        equippedStoneIds = new byte[3][5];
        stoneCounts = new int[18];
        quickSaveUnlocked = true;
        encounterToggleUnlocked = false;
        encounterEnabled = false;
        // Each helper receives this canvas. All three exist before any loader runs, since
        // loadSkillData writes battle.skillOrder.
        scriptRunner = new ScriptRunner(this);
        battle = new BattleScene(this);
        itemShop = new ItemMenu(this);
        counter = 56;
        counter2 = 96;
        panelX = 42;
        baseY = 56;
        panelWidth = 176;
        panelHeight = 192;
        // a little left of the horizontal center
        int center = (panelWidth >> 1) - 3;
        // With panelWidth 176 this gives 88 - 3 = 85.
        centerX = center;
        mpBar = center;
        baseTextY = center;
        // smsEnabled is false unless changed elsewhere, so smsNumber and smsCommand keep "" and
        // url stays null.
        if (smsEnabled) {
            try {
                // test mode uses a fixed number instead of the JAD property
                if (testMode) {
                    smsNumber = "10000000000";
                } else {
                    smsNumber = GameMidlet.readProperty("SendNo");
                }
                smsCommand = GameMidlet.readProperty("smsCMD");
                url = GameMidlet.readProperty("URL");
            } catch (Exception e) {
                GraphicsUtil.printError(e);
            }
        }
        // 50 ms gives a target of 20 frames per second.
        frameIntervalMs = 50;
        gameThread = new Thread(this);
        gameThread.start();
        // Called after the thread starts. It finishes by setting state 0, which starts the logo
        // sequence.
        loadStaticImages();
    }

    /**
     * Whole seconds since startTime, by integer division, so 1999 ms counts as 1 second.
     */
    long elapsedSeconds(long startTime) {
        return (System.currentTimeMillis() - startTime) / 1000L;
    }

    /**
     * Reads one byte from record 1 of the GameSet store into volumeLevel, or uses 4 on first run,
     * then starts the title music unless the volume is 0. Any exception is only printed.
     */
    void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("GameSet", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                volumeLevel = dis.readByte();
            } else {
                // 4 is the highest index of volumeLevels, the loudest setting.
                volumeLevel = 4;
            }
            store.closeRecordStore();
            if (volumeLevel > 0) {
                this.loadMusic(1);
            }
        } catch (Exception e) {
            GraphicsUtil.printError(e);
        }
    }

    /**
     * Overwrites record 1 when it exists and adds it otherwise, so the store holds a single record
     * with one byte.
     */
    void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("GameSet", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(volumeLevel);
            byte[] bytes = baos.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            store.closeRecordStore();
            baos.close();
            dos.close();
        } catch (Exception e) {
            GraphicsUtil.printError(e);
        }
    }

    /**
     * Copies the int in record 1 of GameSet2 into the script variable isST. With no record, the
     * variable keeps its value. The unlock is stored apart from the save slots, so it survives new
     * games.
     */
    void loadStoryUnlock() {
        try {
            RecordStore store = RecordStore.openRecordStore("GameSet2", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                int isSTValue = dis.readInt();
                ScriptRunner.variableValues[ScriptRunner.indexOfVariable("isST")] = isSTValue;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            GraphicsUtil.printError(e);
        }
    }

    /**
     * Writes one int from the isST flag, matching what loadStoryUnlock reads back from record 1.
     */
    void saveStoryUnlock() {
        try {
            RecordStore store = RecordStore.openRecordStore("GameSet2", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(ScriptRunner.variableValues[ScriptRunner.indexOfVariable("isST")]);
            byte[] bytes = baos.toByteArray();
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            store.closeRecordStore();
            baos.close();
            dos.close();
        } catch (Exception e) {
            GraphicsUtil.printError(e);
        }
    }

    /**
     * The guard keeps a second hide call from overwriting mode with 127, which would lose the
     * state to resume.
     */
    protected void hideNotify() {
        if (state != 127) {
            // mode remembers the screen, and state 127 shows the pause screen until back is
            // pressed.
            mode = state;
            state = 127;

                // The loader is closed and cleared only when the volume is non-zero. Code that
                // plays sound afterwards has to create musicPlayer again.
                if (volumeLevel != 0) {
                    musicPlayer.close();
                    musicPlayer = null;
                }

        }
    }

    /**
     * Empty. Resuming happens through back on the pause screen.
     */
    protected void showNotify() {
    }

    /**
     * Reads /item.tbd in this order: an int count, then for each item a short, a UTF name,
     * itemColumns - 1 more shorts and a UTF description. With itemColumns 14, each item has 14 shorts in
     * total.
     */
    void loadItems() {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(this.getClass().getResourceAsStream("/item.tbd"));

            // itemTypeCount is assigned before any array is allocated. A read failure partway through
            // leaves the arrays sized for itemTypeCount with only the earlier items filled.
            itemTypeCount = dis.readInt();
            // Every per-item array is sized by the count at the head of the file, so
            // inventory.length equals itemTypeCount from here on.
            itemStats = new short[itemTypeCount][itemColumns];
            itemNames = new String[itemTypeCount];
            itemDescs = new String[itemTypeCount];
            // inventory, availableCounts, availableIds, shopPrices and itemMax are only allocated here. Nothing in this
            // file reads values into them, so they hold zeros after loading.
            inventory = new int[itemTypeCount];
            availableCounts = new int[itemTypeCount];
            availableIds = new byte[itemTypeCount];
            shopPrices = new int[itemTypeCount];
            itemMax = new int[itemTypeCount];
            for (int i = 0; i < itemTypeCount; i++) {
                itemStats[i][0] = dis.readShort();

                itemNames[i] = dis.readUTF();
                for (int j = 1; j < itemColumns; j++) {
                    itemStats[i][j] = dis.readShort();
                }

                itemDescs[i] = dis.readUTF();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Reads /spr.tbd: an int count, then per entry a short into skillData and three UTF strings
	 * into ActionSlot's name, file and parameter tables, all indexed by entry number.
	 */
	void loadSpriteTable() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream("/spr.tbd"));
			int length = dis.readInt();
			skillData = new short[length];
			ActionSlot.spriteNames = new String[length];
			ActionSlot.spriteFiles = new String[length];
			ActionSlot.spriteParams = new String[length];
			for (int i = 0; i < length; i++) {
				skillData[i] = dis.readShort();
				ActionSlot.spriteNames[i] = dis.readUTF();
				ActionSlot.spriteFiles[i] = dis.readUTF();
				ActionSlot.spriteParams[i] = dis.readUTF();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
			} catch (IOException re) {
				re.printStackTrace();
			}
		}
	}

	/**
	 * Reads /fightSpr.tbd. Monster.typeBase holds the record count and sizes fightData and
	 * Monster's three string tables. Each record is an int, a name, fightColumns - 1 more ints,
	 * then two strings.
	 */
	void loadFightData() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream("/fightSpr.tbd"));
			Monster.typeBase = dis.readInt();
			fightData = new int[Monster.typeBase][fightColumns];
			Monster.spriteNames = new String[Monster.typeBase];
			Monster.animationNames = new String[Monster.typeBase];
			Monster.dataPaths = new String[Monster.typeBase];
			for (int i = 0; i < Monster.typeBase; i++) {
				fightData[i][0] = dis.readInt();
				Monster.spriteNames[i] = dis.readUTF();
				for (int k = 1; k < fightColumns; k++) {
					fightData[i][k] = dis.readInt();
				}
				Monster.animationNames[i] = dis.readUTF();
				Monster.dataPaths[i] = dis.readUTF();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
			} catch (IOException re) {
				re.printStackTrace();
			}
		}
	}

	/**
	 * Reads /skill.tbd. BattleScene.skillCount sizes the skill tables and also battle.skillOrder
	 * and flagTable. loadGameData calls this again, so both per-role tables start empty before
	 * startGame or loadGame fills them.
	 */
	void loadSkillData() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream("/skill.tbd"));
			BattleScene.skillCount = dis.readInt();
			BattleScene.skillData = new short[BattleScene.skillCount][skillColumns];
			battle.skillOrder = new byte[3][BattleScene.skillCount];
			flagTable = new boolean[3][BattleScene.skillCount];
			SpriteEffect.skillNames = new String[BattleScene.skillCount];
			SpriteEffect.skillDescriptions = new String[BattleScene.skillCount];
			SpriteEffect.animationNames = new String[BattleScene.skillCount];
			SpriteEffect.sheetParams = new String[BattleScene.skillCount];
			for (int i = 0; i < BattleScene.skillCount; i++) {
				BattleScene.skillData[i][0] = dis.readShort();
				SpriteEffect.skillNames[i] = dis.readUTF();
				for (int k = 1; k < skillColumns; k++) {
					BattleScene.skillData[i][k] = dis.readShort();
				}
				SpriteEffect.skillDescriptions[i] = dis.readUTF();
				SpriteEffect.animationNames[i] = dis.readUTF();
				SpriteEffect.sheetParams[i] = dis.readUTF();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null) {
					dis.close();
					dis = null;
				}
			} catch (IOException re) {
				re.printStackTrace();
			}
		}
	}

	/**
	 * Loads the logo and the frames needed from the first screen on, then enters state 0, whose
	 * ticks swap the logos and then open the sound menu.
	 */
	void loadStaticImages() {
		logoImage = loadImage("logo1", 0);
		backImage = loadImage("back", 0);
		tileImage = loadImage("tile", 1);
		bgFrame = loadImage("bgframe", 1);
		gmBgFrame = loadImage("gmbgframe", 1);
		uiTick = 0;
		bgmPath = "/main.mid";
		state = 0;
	}

	/**
	 * Loads the data tables and the title-menu images, each image only when missing, then enters
	 * the title menu (state 1). The sound menu calls it when it was opened from the logo screen,
	 * and exitToMenu mode 0 calls it on leaving a game.
	 */
	void loadMenuImages() {
		logoImage = null;
		bgmPath = "/main.mid";
		loadItems();
		loadSpriteTable();
		loadFightData();
		loadSkillData();
		if (coverImage == null) {
			coverImage = loadImage("cover", 0);
		}
		if (imgFrame == null) {
			imgFrame = loadImage("option", 0);
		}
		if (arrowLeft == null) {
			arrowLeft = loadImage("arrow_l", 1);
		}
		if (bottomPanel == null) {
			bottomPanel = loadImage("talkframe", 1);
		}
		if (bgFrame == null) {
			bgFrame = loadImage("bgframe", 1);
		}
		if (arrowDown == null) {
			arrowDown = loadImage("arrow_d", 1);
		}
		if (tileImage == null) {
			tileImage = loadImage("tile", 1);
		}
		if (backImage == null) {
			backImage = loadImage("back", 0);
		}
		// Coming from the logo screen, previousState is 0 and loadSettings has already started the
		// music, so it is not restarted.
		if (previousState != 0) {
			loadMusic(1);
		}
		uiTick = 0;
		creditsPaused = false;
		cursorIndex = 0;
		state = 1;
	}

	/**
	 * state is -1 while loading. Menu images are dropped to free memory and are reloaded by
	 * loadMenuImages; opening text is wrapped to 240 - wrapMargin pixels.
	 */
	void loadGameData(boolean m, int s) {
		creditsPaused = false;
		state = -1;
		coverImage = null;
		imgFrame = null;
		arrowLeft = null;
		GraphicsUtil.printFreeMemory();
		loadSkillData();
		// true loads slot s right away. false plays the opening story first, and startGame runs
		// only when back is pressed in state 126.
		if (m) {
			startGame(m, s);
		} else {
			ScriptRunner.script = new IdPool(90);
			scriptRunner.setState(3);
			scrollOffset = 0;
			creditsFinished = false;
			backgroundImage = null;
			backgroundImage = loadImage("s1", 1);
			creditLines = wrapText(pageText, 240 - wrapMargin);
			state = 126;
			uiTick = 0;
		}
	}

	/**
	 * Bonuses fire only on the exact ticks 5, 10, 20 and 50, adding 113 in total. smsSentCount is
	 * never reset here, so nothing more is added after 50.
	 */
	public static void countSentSms() {
		smsSentCount++;
		if (smsSentCount == 50) {
			uiCoins += 100;
		} else if (smsSentCount == 20) {
			uiCoins += 10;
		} else if (smsSentCount == 10) {
			uiCoins += 2;
		} else if (smsSentCount == 5) {
			uiCoins += 1;
		}
	}
	
	/**
	 * frameIntervalMs is the frame period in ms. update() falls outside the timed span; if updateGame
	 * and refreshScreen take 30 ms of an 80 ms period, the thread sleeps 50 ms.
	 */
	public void run() {
		long advance;

		while (!exitRequested) {
			// update runs before the timed span, so only updateGame and painting count against the
			// frame period.
			update();
			advance = System.currentTimeMillis();
			updateGame();
			refreshScreen();
			advance = System.currentTimeMillis() - advance;
			if (advance < frameIntervalMs) {
				try {
					Thread.sleep(frameIntervalMs - advance);
				} catch (Exception exception) {
				}
			}
		}
		// Reached once exitRequested is set, for example by title option 5.
		GameMidlet.exitGame();
	}

	/**
	 * Advances one tick. Scripts step on screens 0, 2, 15 and 18. On map-like screens actors move
	 * and timers run. Then come the per-screen counters, the particle emitters and the confirm and
	 * flash timers.
	 */
	void updateGame() {
		int i;
		if (messageBox != null)
			messageBox.scrollStep();
		// The four cases fall through to one step call, so the script advances on these screens
		// only.
		switch (state) {
		case 18:
		case 15:
		case 2:
		case 0:
			scriptRunner.step();
		default:
			break;
		}
		// The actor loop runs on screens above 9 other than 11, 13, 20, 110, 114 and 115, and
		// never during battle, so actors stand still behind those overlays.
		if (state > 9 && !isBattle && state != 114 && state != 115 && state != 110 && state != 11
				&& state != 13 && state != 20) {
			for (i = 0; i < defeatedNpcs.size; i++) {
				ActionSlot actor = (ActionSlot) defeatedNpcs.getById(i);
				// The respawn clock is measured from startTime + expireTime, so the menu code can
				// push the reference forward by adding time to expireTime.
				if (elapsedSeconds(actor.startTime + actor.expireTime) > 30L) {
					actor.layer = 1;
					actor.expireTime = 0L;
					defeatedNpcs.removeById(i);
					actor = null;
				}
			}
			// battleTurn stops at 10, and each step takes three animTick values.
			if (hudVisible && animTick % 3 == 0 && battleTurn > 10)
				battleTurn--;
			animTick++;
			// On these screens uiTick cycles through 0 to 3.
			uiTick = uiTick >= 3 ? 0 : uiTick + 1;
			// frameIndex wraps at frameIndexLimit, the frame count of the last speech bubble
			// drawn.
			if (frameIndex < frameIndexLimit - 1)
				frameIndex = (byte) (frameIndex + 1);
			else
				frameIndex = 0;
			// moved flags are cleared first. Only flags set again later in this tick, for example
			// by shiftHistory for the followers, make an actor use animateSpecial below.
			for (i = 0; i < actors.getSize(); i++)
				((ActionSlot) actors.getById(i)).moved = false;

			if (state == 18) {
				if (!inputBlocked)
					mapTickCount++;
				// Held directions are turned into steps only while the script waits for input
				// (state 5), the hero is not on layer 4 and input is not blocked.
				if (ScriptRunner.state == 5 && hero.layer != 4 && !inputBlocked) {
					handleInput();
				}
			}
			for (i = 0; i < actors.getSize(); i++) {
				ActionSlot actor = (ActionSlot) actors.getById(i);
				// visible marks an actor showing a speech bubble. stateTime counts down by the
				// frame period and hides the bubble once less than one period is left.
				if (actor.visible) {
					if (actor.stateTime >= frameIntervalMs)
						actor.stateTime -= frameIntervalMs;
					else {
						actor.stateTime = 0;
						actor.visible = false;
					}
				}
				if (actor.active) {
					// Post-increment means the actor runs for moveTickLimit + 1 ticks from moveTick 0;
					// with moveTickLimit 2 it moves on moveTick 0, 1 and 2 and is deactivated on the fourth
					// tick.
					if (actor.moveTick++ <= actor.moveTickLimit) {
						// Layer 0 actors move through moveHero, so the camera, label scripts and
						// followers react as they do to player input. Other actors only step when
						// canMove allows it.
						if (actor.layer == 0) {
							moveHero(actor.moveDirection);
						} else {
							actor.setDirection(actor.moveDirection);
							if (canMove(actor)) {
								actor.moveOneStep(actor.direction);
							}
						}
					} else {
						actor.active = false;
						// A null awaitedActorName never matches, so finishing a move then does not
						// resume the script.
						if (actor.name.equals(awaitedActorName)) {
							scriptRunner.setState(3);
						}
					}
				} else {
					if (actor.layer == 1 && !actor.alive && !isBattle) {
						// A layer 1 actor that is not engaged walks home when out of range, chases
						// the hero inside its leash, or otherwise wanders.
						if (actor.isOutOfRange()) {
							actor.faceTowards(actor.homeX, actor.homeY);
							updateActor(actor);
						} else if (actor.collidesWithLeash(hero) && actor.collidesWith(hero) && ScriptRunner.state == 5
								&& !npcEncounterActive && !encounterEnabled) {
							// reaimTimer counts ticks between re-aims at the hero's sprite
							// centre, which happens once it reaches reaimInterval.
							if (actor.reaimTimer >= actor.reaimInterval) {
								actor.reaimTimer = 0;
								actor.faceTowards(hero.posX + (hero.sprite.canvasWidth >> 1),
										hero.posY + (hero.sprite.canvasHeight >> 1));
							} else {
								actor.reaimTimer++;
							}
							updateActor(actor);
						} else if (GraphicsUtil.randomInt(0, 10) == 0) {
							actor.setDirection(GraphicsUtil.randomInt(0, 4));
						} else {
							updateActor(actor);
						}
					}
					// Layer 6 actors step every tick. Once lives reaches priority, lives is
					// cleared and randomizeDirection is tried with n = 4.
					if (actor.layer == 6 && !isBattle && actor.priority > 0) {
						updateActor(actor);
						if (actor.lives >= actor.priority) {
							actor.lives = 0;
							randomizeDirection(actor, 4);
						}
					}
					if (actor.layer == 10) {
						updateActor(actor);
					}
					if (actor.layer == 9 && actor.priority > 0) {
						animateActor(actor);
					}
				}
				if (actor.moved && actor.layer != 4) {
					actor.animateSpecial(actor.direction);
				} else {
					actor.animateWalk(actor.direction);
				}
				// This sits inside the actor loop, so on an even uiTick the countdown drops once
				// per actor: with three actors, by three.
				if (actionWaitTicks > 0 && uiTick % 2 == 0)
					actionWaitTicks--;
				else if (actionWaitTicks == 0) {
					scriptRunner.setState(3);
					actionWaitTicks--;
				}
				actor = null;
			}
		}
		switch (state) {
		case 0:
			// Logo sequence: logo2 at tick 20, logo at tick 40, then after tick 50 the settings
			// load and the sound menu opens, which leaves state 0.
			if (uiTick < 50) {
				if (uiTick == 20)
					logoImage = loadImage("logo2", 0);
				if (uiTick == 40)
					logoImage = loadImage("logo", 0);
				uiTick++;
			} else {
				loadSettings();
				showSoundMenu();
			}
			break;
		case 1:
		case 8:
			if (uiTick < 8)
				uiTick++;
			else
				uiTick = 0;
			break;
		case 2:
			uiTick = uiTick < 13 ? uiTick + 1 : 0;
			break;
		case 7:
			// On open pages uiTick runs 0 to 5, and the paint code divides it by 3 to pick one of
			// two cursor frames.
			if (pageOpen) {
				uiTick = uiTick == 5 ? 0 : uiTick + 1;
			}
			if (menuPage == 1 || menuPage == 3) {
				if (baseTextY >= 20)
					baseTextY -= 20;
				else
					baseTextY = 0;
			}
			if (menuPage == 2 || menuPage == 3) {
				if (mpBar >= 20)
					mpBar -= 20;
				else
					mpBar = 0;
			}
			break;
		case 10:
			if (state == 10)
				if (arrowBobOffset++ > 3)
					arrowBobOffset = 0;
			break;
		case 11:
			// A period of 1 ms is counted as 50 ms here. messageTimeout of 0 disables the timeout.
			messageElapsed += frameIntervalMs == 1 ? 50 : frameIntervalMs;
			if (messageTimeout > 0 && messageElapsed >= messageTimeout)
				restoreState();
			break;
		case 13:
			// Unlike the message screen, no 1 ms period rule applies here.
			pictureElapsed += frameIntervalMs;
			// pictureTimeout of 0 disables the timeout; exitToMenuOnTimeout chooses between leaving to the
			// menu and the normal expiry.
			if (pictureTimeout > 0 && pictureElapsed >= pictureTimeout) {
				if (exitToMenuOnTimeout) {
					exitToMenu(0);
				} else {
					restoreState();
				}
			}
			break;
		case 15:
			battle.update();
			break;
		case 23:
			// Animates pending HP/MP changes by deltaStep per tick and clamps the last step. With
			// panRemainingX 25 and deltaStep 10 the steps are 10, 10, 5. deltaStep must be positive, or
			// a non-zero delta never reaches 0.
			if (panRemainingX == 0 && panRemainingY == 0) {
				// Once nothing is left to pan, the script resumes and the map screen returns.
				scriptRunner.setState(3);
				state = 18;
			} else {
				// Each axis moves towards zero by at most deltaStep per tick. panOffset and the
				// camera change by the same amount, so the saved pan follows the camera.
				if (panRemainingX > 0)
					if (panRemainingX >= deltaStep) {
						panRemainingX -= deltaStep;
						panOffsetX -= deltaStep;
						cameraX -= deltaStep;
					} else {
						panOffsetX -= panRemainingX;
						cameraX -= panRemainingX;
						panRemainingX = 0;
					}
				if (panRemainingX < 0)
					if (panRemainingX <= -deltaStep) {
						panRemainingX += deltaStep;
						panOffsetX += deltaStep;
						cameraX += deltaStep;
					} else {
						panOffsetX += panRemainingX;
						cameraX += panRemainingX;
						panRemainingX = 0;
					}
				if (panRemainingY > 0)
					if (panRemainingY >= deltaStep) {
						panRemainingY -= deltaStep;
						panOffsetY -= deltaStep;
						cameraY -= deltaStep;
					} else {
						panOffsetY -= panRemainingY;
						cameraY -= panRemainingY;
						panRemainingY = 0;
					}
				if (panRemainingY < 0) {
					if (panRemainingY <= -deltaStep) {
						panRemainingY += deltaStep;
						panOffsetY += deltaStep;
						cameraY += deltaStep;
					} else {
						panOffsetY += panRemainingY;
						cameraY += panRemainingY;
						panRemainingY = 0;
					}
				}
			}
		default:
			break;
		}
		// j-- after a removal keeps the loop on the entry that moved into slot j.
		for (int j = 0; j < particleEmitters.getSize(); j++)
			if (((ParticleEmitter) particleEmitters.getById(j)).done)
				particleEmitters.removeById(j--);
			else
				((ParticleEmitter) particleEmitters.getById(j)).update();

		// tileMap must be set whenever isConfirm is true.
		if (isConfirm)
			if (tileMap.timer > 0)
				tileMap.timer--;
			else
				isConfirm = false;
		// With damageDealt 6 the screen flashes white on 6, 4, 2 and 0, then the flag clears.
		if (flashScreen)
			if (damageDealt > 0)
				damageDealt--;
			else
				flashScreen = false;
	}

	/**
	 * Draws the outline colour at four one-pixel offsets, then the text colour on top. 20 is
	 * Graphics.TOP | Graphics.LEFT. The clip set here stays in place, so callers that draw more
	 * must set their own.
	 */
	static void drawOutlinedString(Graphics g, String string, int x, int y,
			int outline, int color, Font f) {
		g.setClip(x - 1, y - 1, f.stringWidth(string) + 1, f.getHeight());
		g.setColor(outline);
		g.drawString(string, x - 1, y, 20);
		g.drawString(string, x + 1, y, 20);
		g.drawString(string, x, y - 1, 20);
		g.drawString(string, x, y + 1, 20);
		g.setColor(color);
		g.drawString(string, x, y, GraphicsUtil.anchor);
	}

	/**
	 * Title screen: the cover, the option strip cut from imgFrame, a sliding hint and two bobbing
	 * arrows around the strip.
	 */
	void drawMenu(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(coverImage, 0, 0, 20);
		int imgWid = imgFrame.getWidth();
		int imgHei = imgFrame.getHeight() / 6;

		// Shift binds more loosely than minus, so this is (240 - imgWid) >> 1, which centres the
		// strip.
		int imgX = 240 - imgWid >> 1;
		int imgY = 320 - imgHei - 30;
		int textGap = 10;
		int x1 = imgX - 34;
		int x2 = imgX + imgWid + 21;
		// the side arrows bob in and out every five ticks
		if (uiTick % 10 < 5) {
			x1 -= 3;
			x2 += 3;
		} else {
			x1 += 3;
			x2 -= 3;
		}

		// imgFrame holds six options stacked vertically, so cursorIndex must stay 0..5; a 180 px
		// tall image gives 30 px per option.
		GraphicsUtil.drawRotatedImage(g, imgFrame, 0, cursorIndex
				* imgHei, imgWid, imgHei, 0, imgX, imgY);

		// Centres the hint and shifts it 4 px right.
		hintTargetX = (240 - smallFont.stringWidth(titleMenuHints[cursorIndex]) >> 1) + 4;
		// The hint slides left by textGap + 10 = 20 px per paint and stops once it is no longer
		// right of the target, up to 19 px beyond it.
		if (hintX > hintTargetX) {
			g.setColor(-1);
			g.setClip(hintX, imgY, 240, 320);
			drawOutlinedString(g, titleMenuHints[cursorIndex], hintX, 320 - imgHei - textGap, -1,
					0, smallFont);
			hintX -= textGap + 10;
		} else {
			g.setColor(-1);
			g.setClip(hintX, imgY, 240, 320);
			drawOutlinedString(g, titleMenuHints[cursorIndex], hintX, 320 - imgHei - textGap, -1,
					0, smallFont);
		}
		GraphicsUtil.drawRotatedImage(g, arrowLeft, 0, 0, arrowLeft
				.getWidth(), arrowLeft.getHeight(), 0, x1, imgY
				+ (imgHei - arrowLeft.getHeight() >> 1));
		// The right arrow reuses arrowLeft with transform 2 instead of a second image.
		GraphicsUtil.drawRotatedImage(g, arrowLeft, 0, 0, arrowLeft
				.getWidth(), arrowLeft.getHeight(), 2, x2, imgY
				+ (imgHei - arrowLeft.getHeight() >> 1));
	}

	/**
	 * Screen for state 124, which update sets just before it calls SmsSender.sendSms.
	 */
	void drawSending(Graphics g) {
		final String sending = "发送中...";
		g.setColor(colorBlack);
		g.fillRect(0, 0, 240, 320);
		g.setColor(-1);
		g.setClip(0, 0, 240, 320);
		g.drawString(sending, 240 - smallFont.stringWidth(sending) >> 1,
				(320 - fontHeight) >> 1, 20);
	}

	/**
	 * SMS offer page. Lines start at y 20 and shift up by lineCount lines per page, and lines
	 * outside 20 to 320 - 2 * fontHeight - 4 are skipped. With fontHeight 16 that window holds 17
	 * lines. Arrows show when another page exists above or below.
	 */
	void drawSmsOffer(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(colorBlack);
		g.fillRect(0, 0, 240, 320);
		g.setColor(-1);
		for (int i = 0; i < smsOfferLines.length; i++) {
			int y = 20 + i * fontHeight - lineCount * fontHeight * smsOfferPage;
			if (y < 20 || y > 320 - (fontHeight << 1) - 4) {
				continue;
			}
			g.drawString(smsOfferLines[i], 20, y, 20);
		}
		if (smsOfferPage < pageCount) {
			GraphicsUtil.drawRotatedImage(g, arrowDown, 0, 0, 13, 13, 0,
					121, 320 - fontHeight);
		}
		if (smsOfferPage > 0) {
			GraphicsUtil.drawRotatedImage(g, arrowDown, 0, 0, 13, 13, 1,
					106, 320 - fontHeight);
		}
	}

	/**
	 * Draws tip tipIndex at baseX on row 20. Once the whole string has passed the left edge, it
	 * resets tipScrollX to 210 and moves to the next tip, wrapping to 0 past the end.
	 */
	void drawScrollingText(Graphics g, String[] strings, Font f, int baseX) {
		if (tipIndex >= strings.length) {
			tipIndex = 0;
		}
		g.drawString(strings[tipIndex], baseX, 20, 0);
		drawOutlinedString(g, strings[tipIndex], baseX, 20, 0,
				colorYellow, smallFont);
		if (baseX + smallFont.stringWidth(strings[tipIndex]) < 0) {
			tipScrollX = 210;
			tipIndex++;
		}
	}

	void drawScrollingTextWrap(Graphics g, String[] strings, Font f, int baseX,
			int y) {
		g.drawString(strings[tipIndex], baseX, 20, 0);
		drawOutlinedString(g, strings[tipIndex], baseX, 20, 0,
				colorYellow, smallFont);
		if (baseX + smallFont.stringWidth(strings[tipIndex]) < 0) {
			tipScrollX = 210;
			// tipIndex is not range-checked in this variant, so it must already be a valid index.
			tipIndex = GraphicsUtil.randomInt(0, strings.length - 1);
		}
	}

	/**
	 * Help page. It auto-scrolls up 1 px per paint until the text height plus scrollOffset drops
	 * below 265; then up and down keys scroll within 0 and that limit. For example, 20 lines with
	 * fontHeight 16 make 400 px and stop at offset -136.
	 */
	private void drawHelpScroll(Graphics g) {
		g.setColor(colorBlack);
		g.fillRect(0, 0, 240, 320);
		int textX = 28;
		int clipTop = 30;
		int bottomMargin = 55;
		drawNineSlice(g, gmBgFrame, 0, 0, 240, 320, 4);
		int scrollSpeed = 1;
		// scroll automatically until the end is reached, then follow up/down keys
		if (!creditsFinished) {
			if (!creditsPaused) {
				if (creditLines.length * (fontHeight + 4) + scrollOffset >= 320 - bottomMargin) {
					scrollOffset -= scrollSpeed;
				} else {
					creditsFinished = true;
				}
			}
		} else if (isUpHeld()) {
			if (scrollOffset < 0) {
				scrollOffset += scrollSpeed;
			}
		} else if (isDownHeld() && creditLines.length * (fontHeight + 4) + scrollOffset >= 320 - bottomMargin) {
			scrollOffset -= scrollSpeed;
		}
		g.setColor(-1);
		g.setClip(0, clipTop, 240, 320 - bottomMargin);
		for (int i1 = 0; i1 < creditLines.length; i1++) {
			// Lines are 4 px apart and start at y 30, inside the clip from 30 to 295.
			g.drawString(creditLines[i1], textX, i1 * (fontHeight + 4) + 30 + scrollOffset, 20);
		}
		drawFooter(g);
		if (creditsFinished) {
			if (scrollOffset < 0) {
				GraphicsUtil.drawRotatedImage(g, arrowDown, 0, 0, arrowDown
						.getWidth(), arrowDown.getHeight(), 1,
						(240 - arrowDown.getWidth()) / 2, 10);
			}
			// The down arrow shows while text remains below the window.
			if (creditLines.length * (fontHeight + 4) + scrollOffset >= 320 - bottomMargin) {
				g.drawImage(arrowDown, (240 - arrowDown.getWidth()) / 2, 295, 20);
			}
		}
	}

    /**
     * Opening story text in a 110 px window from y 190, starting 240 px down. It auto-scrolls
     * until the whole text height plus scrollOffset drops below 0: 30 lines of 16 px make 540 px
     * and finish at -541. The picture changes at set offsets and the arrows blink afterwards.
     */
    private void drawIntroScroll(Graphics g) {
        int x = 15;
        int y = 190;
        int h = 110;
        int spd = 1;
        if (!this.creditsFinished) {
            if (!this.creditsPaused) {
                if (this.creditLines.length * (fontHeight + 2) + this.scrollOffset >= 0) {
                    this.scrollOffset -= spd;
                } else {
                    this.creditsFinished = true;
                }
            }
        } else if (isUpHeld()) {
            if (this.scrollOffset < 0) {
                this.scrollOffset += spd;
            }
        } else if (isDownHeld() && this.creditLines.length * (fontHeight + 2) + this.scrollOffset >= 0) {
            this.scrollOffset -= spd;
        }
        g.setColor(-1);
        g.setClip(0, y, 240, h);
        for (int i = 0; i < this.creditLines.length; ++i) {
            g.drawString(this.creditLines[i], x, i * (fontHeight + 2) + 240 + this.scrollOffset, 20);
        }
        // Exact matches work because the offset moves by 1 per paint, and scrolling back by hand
        // to one of these offsets loads that picture again.
        if (scrollOffset == -70) {
            backgroundImage = null;
            backgroundImage = GameCanvas.loadImage("s1", 1);
        }
        if (scrollOffset == -170) {
            backgroundImage = null;
            backgroundImage = GameCanvas.loadImage("s2", 1);
        }
        if (scrollOffset == -250) {
            backgroundImage = null;
            backgroundImage = GameCanvas.loadImage("s3", 1);
        }
        // The arrows show except on every 25th animTick, which makes them blink.
        if (this.creditsFinished && this.animTick % 25 != 0) {
            GraphicsUtil.drawRotatedImage(g, arrowDown, 0, 0, arrowDown.getWidth(), arrowDown.getHeight(), 1, (240 - arrowDown.getWidth()) / 2, y - 20);
            GraphicsUtil.drawRotatedImage(g, arrowDown, 0, 0, arrowDown.getWidth(), arrowDown.getHeight(), 0, (240 - arrowDown.getWidth()) / 2, 320 - arrowDown.getHeight());
        }
    }

    /**
     * Draws the back button image at the bottom right, 90 px up in battle and 25 px otherwise.
     */
    void drawFooter(Graphics g) {
        int height = 25;
        if (isBattle) {
            height = 90;
        }
        g.setClip(0, 320 - height, 240, backImage.getHeight());
        g.drawImage(backImage, 240 - backImage.getWidth() - 10, 320 - height, 20);
    }

    private void onHelpBackPressed() {
        // Key 10 is the back key, as in isBackPressed, but read here without the inputBlocked
        // rule.
        if (KeyMapper.consumePressedKey(10, true)) {
            GraphicsUtil.printFreeMemory();
            if (this.helpScrolled) {
                state = 1;
            } else {
                state = 7;
            }
        }
    }

    /**
     * State 4's only reaction to any key is to reload the s1 picture. It does not change the
     * screen.
     */
    private void checkContinue() {
        if (GameCanvas.isAnyKeyPressed() || GameCanvas.isBackPressed()) {
            backgroundImage = null;
            backgroundImage = GameCanvas.loadImage("s1", 1);
        }
    }

    /**
     * Splits text into lines by summing smallFont character widths, ending a line at a newline or
     * once the sum reaches width. The breaking character starts the next line but is not counted
     * in its width. For example, at width 30 with 12 px characters, "ABCDE" gives "AB" and then
     * "CDE". Empty text gives an empty array.
     */
    static String[] wrapText(String text, int width) {
        int index1 = 0;
        int index2 = 0;
        int lineWidth = 0;
        IdPool lines = new IdPool(90);
        for (int i = 0; i < text.length(); ++i) {
            lineWidth += GameCanvas.smallFont.charWidth(text.charAt(i));
            if (lineWidth >= width || text.charAt(i) == '\n') {
                index2 = i;
                lines.add(new String(text.substring(index1, index2)));
                index1 = i;
                lineWidth = 0;
            }
        }
        // The tail after the last break is added here, without its leading newline. Text without
        // any break becomes one line.
        if (index2 < text.length()) {
            if (text.charAt(index2) == '\n') {
                ++index2;
            }
            lines.add(new String(text.substring(index2)));
        }
        String[] separated = new String[lines.getSize()];
        for (int i = 0; i < separated.length; ++i) {
            separated[i] = (String)lines.getById(i);
            // Other lines drop a leading newline left by the break. The last line is skipped
            // because it was already trimmed above.
            if (i == lines.getSize() - 1 || !separated[i].startsWith("\n")) continue;
            separated[i] = separated[i].substring(1);
        }
        return separated;
    }

    /**
     * New-game extras: 1000 money and seven learnSkill calls. Role 2's level is set to 10,
     * overriding the 1 set by startGame, and each role's stats[5] is set to 100.
     */
    void initStartState() {
        this.playerMoney = 1000;
        this.scriptRunner.learnSkill((byte)0, (byte)0, false);
        this.scriptRunner.learnSkill((byte)2, (byte)3, false);
        this.scriptRunner.learnSkill((byte)2, (byte)4, false);
        this.scriptRunner.learnSkill((byte)2, (byte)9, false);
        this.scriptRunner.learnSkill((byte)1, (byte)2, false);
        this.scriptRunner.learnSkill((byte)1, (byte)4, false);
        this.scriptRunner.learnSkill((byte)1, (byte)7, false);
        stats[2][8] = 10;
        GameCanvas.stats[0][5] = 100;
        GameCanvas.stats[1][5] = 100;
        GameCanvas.stats[2][5] = 100;
    }

    /**
     * Both the new-game and the loaded-game paths end in pushStatus and loadStoryUnlock, so those see
     * either reset or loaded values.
     */
    void startGame(boolean isLoaded, int slotIndex) {
        // State 2 shows the loading gauge while the start script runs.
        GameCanvas.state = 2;
        uiTick = 0;
        this.scriptRunner.loadingSavedGame = isLoaded;
        GameCanvas.hero = new ActionSlot(0);
        GameCanvas.hero.layer = 0;
        GameCanvas.cameraY = 0;
        GameCanvas.cameraX = 0;
        int count = 0;
        this.tipScrollX = 210;
        // availableIds starts with the ids 26 to 36 whose item stat 4 is 0, in ascending order,
        // and availableTypes gets a copy when any exist.
        for (int i = 26; i <= 36; ++i) {
            if (this.getItemStat(i, 4) != 0) continue;
            GameCanvas.availableIds[count] = (byte)i;
            ++count;
        }
        if (count > 0) {
            GameCanvas.availableTypes = new int[count];
            for (int i = 0; i < count; ++i) {
                GameCanvas.availableTypes[i] = GameCanvas.availableIds[i];
            }
        }
        this.scriptRunner.runScript();
        ScriptRunner.setVariable("key", 1);
        this.fadeToBlack = false;
        if (!isLoaded) {
            this.expBoostLevel = 0;
            this.encounterEnabled = false;
            this.encounterToggleUnlocked = false;
            eyeViewActive = false;
            this.goldBoostLevel = 0;
            GameCanvas.powerBoostLevel = 0;
            for (int i = 0; i < 3; ++i) {
                // Base stats come from fightData rows 0 to 2, so the first three fighter records
                // are the party roles. The current values 0 and 1 start equal to their maxima 6
                // and 7.
                stats[i][6] = stats[i][0] = this.getFighterStat(i, 2);
                stats[i][7] = stats[i][1] = this.getFighterStat(i, 3);
                stats[i][2] = this.getFighterStat(i, 4);
                stats[i][3] = this.getFighterStat(i, 5);
                stats[i][4] = this.getFighterStat(i, 6);
                stats[i][8] = 1;
            }
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < BattleScene.skillCount; ++j) {
                    // -1 marks an empty skill slot, and lastSkillIndex -1 means no skill has been
                    // used yet.
                    this.battle.skillOrder[i][j] = -1;
                }
                this.battle.lastSkillIndex[i] = -1;
            }
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 5; ++j) {
                    equippedItemIds[i][j] = -1;
                    this.equippedStoneIds[i][j] = -1;
                }
            }
            for (int i = 0; i < this.stoneCounts.length; ++i) {
                this.stoneCounts[i] = 0;
            }
            // initStartState runs after these defaults, so its values win, such as role 2's level
            // 10.
            this.initStartState();
            this.scriptRunner.loadScript("/start.s");
        } else {
            this.loadGame(slotIndex);
        }
        // Both paths end here, so the script status and the story unlock are pushed after either
        // the new-game values or the loaded ones are in place.
        this.scriptRunner.pushStatus();
        this.loadStoryUnlock();
    }

    /**
     * Restores a slot in exactly the order saveGame wrote it. An empty slot only sets
     * ScriptRunner.state to 3. Any exception ends the read silently, keeping the fields already
     * read.
     */
    void loadGame(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore("MonkeyWorld" + slot, true);
            if (rs.getNumRecords() <= 0) {
                ScriptRunner.state = 3;
                rs.closeRecordStore();
                return;
            }
            ScriptRunner.state = 5;
            ScriptRunner.script.reset();
            GraphicsUtil.printFreeMemory();
            this.scriptRunner.textBuffer = " ";
            // Paints once with the text buffer cleared before the record is read.
            this.refreshScreen();
            byte[] buffer = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(bais);
            // The saved variable count, not the current one, drives this loop, so variableValues
            // must be at least that long.
            short varCount = dis.readShort();
            for (int i = 0; i < varCount; ++i) {
                ScriptRunner.variableValues[i] = dis.readInt();
            }
            GameCanvas.cameraX = dis.readShort();
            GameCanvas.cameraY = dis.readShort();
            GameCanvas.hero.posX = dis.readShort();
            GameCanvas.hero.posY = dis.readShort();
            GameCanvas.hero.direction = dis.readByte();
            this.taskCount = dis.readByte();
            GameCanvas.noTaskText = dis.readUTF();
            // The just-read camera position is also copied into savedCameraX and savedCameraY.
            this.savedCameraX = GameCanvas.cameraX;
            this.savedCameraY = GameCanvas.cameraY;
            this.nameText = dis.readUTF();
            this.playerMoney = dis.readInt();
            // inventory.length must equal the item count at save time, since both sides loop over
            // it.
            for (int i = 0; i < GameCanvas.inventory.length; ++i) {
                GameCanvas.inventory[i] = dis.readInt();
            }
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 5; ++j) {
                    equippedItemIds[i][j] = dis.readByte();
                    this.equippedStoneIds[i][j] = dis.readByte();
                }
                // The loop over BattleScene.skillCount requires the same skill count as when the
                // slot was saved.
                for (int j = 0; j < BattleScene.skillCount; ++j) {
                    this.battle.skillOrder[i][j] = dis.readByte();
                    this.flagTable[i][j] = dis.readBoolean();
                }
                this.battle.lastSkillIndex[i] = dis.readByte();
                for (int j = 0; j < 9; ++j) {
                    stats[i][j] = dis.readInt();
                }
                for (int j = 0; j < 2; ++j) {
                    roleBonus[i][j] = dis.readLong();
                }
                for (int j = 0; j < 9; ++j) {
                    // Pass i covers column i of trailHistory (x, y or direction), so over the
                    // three passes the whole 9 x 3 table is read.
                    this.trailHistory[j][i] = dis.readShort();
                }
            }
            // The saved party size is read before the 18 stone counts, as saveGame wrote it.
            int storeCount = dis.readInt();
            for (int i = 0; i < 18; ++i) {
                this.stoneCounts[i] = dis.readInt();
            }
            this.partySpriteIds = new int[storeCount];
            this.partyNames = new String[storeCount];
            // Index 0 is skipped, as in saveGame, so partyNames[0] stays null and partySpriteIds[0] stays
            // 0. loadMap's loop also starts at 1.
            for (int i = 1; i < storeCount; ++i) {
                this.partyNames[i] = dis.readUTF();
                this.partySpriteIds[i] = dis.readInt();
            }
            this.panOffsetX = dis.readInt();
            this.panOffsetY = dis.readInt();
            this.choiceScriptName = dis.readUTF();
            // The saved map title names both the choice script field and the map shown at the top
            // right.
            this.currentMapName = this.choiceScriptName;
            this.bonusTimer = dis.readInt();
            this.expBoostLevel = dis.readByte();
            this.encounterToggleUnlocked = dis.readBoolean();
            this.goldBoostLevel = dis.readInt();
            GameCanvas.powerBoostLevel = dis.readInt();
            eyeViewActive = dis.readBoolean();
            this.quickSaveUnlocked = dis.readBoolean();
            this.bonusPoints = dis.readInt();
            this.battle.bossGold = dis.readInt();
            this.battle.restoreStats = dis.readBoolean();
            this.battle.savedMaxHp = dis.readInt();
            this.battle.savedAttack = dis.readInt();
            this.battle.savedDefense = dis.readInt();
            this.battle.savedSpeed = dis.readInt();
            GameCanvas.uiCoins = dis.readInt();
            GameCanvas.smsSentCount = dis.readInt();
            this.encounterEnabled = dis.readBoolean();
            this.savedHeroX = GameCanvas.hero.posX;
            this.savedHeroY = GameCanvas.hero.posY;
            this.savedHeroDirection = GameCanvas.hero.direction;
            this.savedPanX = this.panOffsetX;
            this.savedPanY = this.panOffsetY;
            // nameText names the script that was running when the map loaded, and loading it
            // restarts the game from there.
            this.scriptRunner.loadScript(this.nameText);
            dis.close();
            dis = null;
            bais = null;
            rs.closeRecordStore();
            rs = null;
            GraphicsUtil.printFreeMemory();
            ScriptRunner.state = 3;
        }
        catch (Exception e) {
        }
    }

    /**
     * Deletes and rewrites the slot's record store as one record. The field order is the save
     * format shared with loadGame and readSaveSlot, so a new field must be added to all three at
     * the same position. showSaveMenu reads every slot with create enabled first, so each store
     * exists before this delete.
     */
    void saveGame(int slot) {
        try {
            // The party's names and sprite ids are taken from the party itself, as they stand now.
            this.scriptRunner.rebuildActorIds();
            RecordStore.deleteRecordStore("MonkeyWorld" + slot);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The variable count is written as a short, so loadGame knows how many ints follow.
            dos.writeShort(ScriptRunner.variableCount);
            for (int i = 0; i < ScriptRunner.variableCount; ++i) {
                dos.writeInt(ScriptRunner.variableValues[i]);
            }
            dos.writeShort(GameCanvas.cameraX);
            dos.writeShort(GameCanvas.cameraY);
            dos.writeShort(GameCanvas.hero.posX);
            dos.writeShort(GameCanvas.hero.posY);
            dos.writeByte(GameCanvas.hero.direction);
            dos.writeByte(this.taskCount);
            dos.writeUTF(GameCanvas.noTaskText);
            dos.writeUTF(this.nameText);
            dos.writeInt(this.playerMoney);
            for (int i = 0; i < GameCanvas.inventory.length; ++i) {
                dos.writeInt(GameCanvas.inventory[i]);
            }
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 5; ++j) {
                    dos.writeByte(equippedItemIds[i][j]);
                    dos.writeByte(this.equippedStoneIds[i][j]);
                }
                for (int j = 0; j < BattleScene.skillCount; ++j) {
                    dos.writeByte(this.battle.skillOrder[i][j]);
                    dos.writeBoolean(this.flagTable[i][j]);
                }
                dos.writeByte(this.battle.lastSkillIndex[i]);
                for (int j = 0; j < GameCanvas.stats[i].length; ++j) {
                    dos.writeInt(GameCanvas.stats[i][j]);
                }
                for (int j = 0; j < GameCanvas.roleBonus[i].length; ++j) {
                    dos.writeLong(GameCanvas.roleBonus[i][j]);
                }
                for (int j = 0; j < 9; ++j) {
                    dos.writeShort(this.trailHistory[j][i]);
                }
            }
            // The party size goes before the stone counts, and names and sprite ids follow only
            // for members 1 and up.
            dos.writeInt(GameCanvas.partyMembers.size);
            for (int i = 0; i < 18; ++i) {
                dos.writeInt(this.stoneCounts[i]);
            }
            for (int i = 1; i < GameCanvas.partyMembers.size; ++i) {
                dos.writeUTF(this.partyNames[i]);
                dos.writeInt(this.partySpriteIds[i]);
            }
            dos.writeInt(this.panOffsetX);
            dos.writeInt(this.panOffsetY);
            dos.writeUTF(this.currentMapName);
            dos.writeInt(this.bonusTimer);
            dos.writeByte(this.expBoostLevel);
            dos.writeBoolean(this.encounterToggleUnlocked);
            dos.writeInt(this.goldBoostLevel);
            dos.writeInt(GameCanvas.powerBoostLevel);
            dos.writeBoolean(eyeViewActive);
            dos.writeBoolean(this.quickSaveUnlocked);
            dos.writeInt(this.bonusPoints);
            dos.writeInt(this.battle.bossGold);
            dos.writeBoolean(this.battle.restoreStats);
            dos.writeInt(this.battle.savedMaxHp);
            dos.writeInt(this.battle.savedAttack);
            dos.writeInt(this.battle.savedDefense);
            dos.writeInt(this.battle.savedSpeed);
            dos.writeInt(GameCanvas.uiCoins);
            dos.writeInt(GameCanvas.smsSentCount);
            dos.writeBoolean(this.encounterEnabled);
            RecordStore rs = RecordStore.openRecordStore("MonkeyWorld" + slot, true);
            byte[] data = baos.toByteArray();
            try {
                rs.addRecord(data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
            rs = null;
            baos.close();
            baos = null;
            dos.close();
            dos = null;
            // The confirmation is a normal message, so restoreState later closes the save menu
            // through its previousState 6 branch.
            this.scriptRunner.showMessage("\u6e38\u620f\u5df2\u4fdd\u5b58", 0, true, false);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening with create enabled leaves an empty store for a slot that never had a save, and the
     * answer is then false.
     */
    boolean hasSave(int slot) {
        boolean ok = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("MonkeyWorld" + slot, true);
            ok = rs.getNumRecords() > 0;
            rs.closeRecordStore();
        }
        catch (Exception e) {
        }
        return ok;
    }

    /**
     * With eyeViewActive, the sprite comes from spriteNames[spriteIndex], so spriteIndex must stay
     * 0 or 1.
     */
    void reloadHeroSprite() {
        GameCanvas.hero.release();
        if (GameCanvas.eyeViewActive) {
            // The eye-view sprite comes from the static name tables. Otherwise the hero loads its
            // own sprite.
            GameCanvas.hero.sprite = loadAnimation(spriteNames[this.spriteIndex], altSpriteNames[this.spriteIndex]);
        } else {
            GameCanvas.hero.loadSprite();
        }
    }

    /**
     * Experience threshold for the unit's current level (stats[][8]). The formulas use int
     * arithmetic and are widened only on assignment. For example, level 2 gives 120*4/8+400 = 460,
     * level 10 gives 1200*13/10+700 = 2260, level 30 gives 20000*40/20+10000 = 50000, and level 50
     * gives 80000*60/10+10000 = 490000.
     */
    long getExpForLevel(int unitIdx) {
        long result;
        if (stats[unitIdx][8] == 0) {
            result = 100L;
        } else if (stats[unitIdx][8] == 1) {
            result = 200L;
        } else if (stats[unitIdx][8] < 9) {
            // Integer division: level 5 gives 120 * 7 / 5 + 400 = 568.
            result = 120 * (stats[unitIdx][8] + 2) / (10 - stats[unitIdx][8]) + 400;
        } else if (stats[unitIdx][8] == 9) {
            result = 1300L;
        } else if (stats[unitIdx][8] < 19) {
            result = 1200 * (stats[unitIdx][8] + 3) / (20 - stats[unitIdx][8]) + 700;
        } else if (stats[unitIdx][8] == 19) {
            result = 15500L;
        } else if (stats[unitIdx][8] < 29) {
            // Level 20 gives 4000 * 20 / 10 + 1000 = 9000.
            result = 4000 * stats[unitIdx][8] / (30 - stats[unitIdx][8]) + 1000;
        } else if (stats[unitIdx][8] == 29) {
            result = 170000L;
        } else if (stats[unitIdx][8] <= 49) {
            result = 20000 * (stats[unitIdx][8] + 10) / (50 - stats[unitIdx][8]) + 10000;
        } else {
            // Levels must stay below 60 here, since this branch divides by 60 - level. Level 55
            // gives 80000 * 65 / 5 + 10000 = 1050000.
            result = 80000 * (stats[unitIdx][8] + 10) / (60 - stats[unitIdx][8]) + 10000;
        }
        return result;
    }

    /**
     * Raises a role by one level. getExpForLevel runs before the level is raised, so
     * roleBonus[who][1] holds the threshold for the old level. Equipment bonuses are removed, the
     * base stats are scaled by growth / denom, and the bonuses are added back, so equipment stays
     * a flat amount on top of the scaled base.
     */
    void levelUp(int who) {
        GameCanvas.roleBonus[who][1] = this.getExpForLevel(who);
        GameCanvas.roleBonus[who][0] = 0L;
        int[] growth = new int[5];
        ++stats[who][8];
        for (int i = 0; i < 5; ++i) {
            this.applyItemBonus(who, equippedItemIds[who][i], -1);
        }
        // Growth is growth/denom per stat. For example, unit 0's column 6 at 200 becomes 200*105/100
        // = 210. From level 50 to 59, each stat grows by 108/105, so 210 becomes 216.
        int denom = 100;
        // Below level 40 each role has its own growth per stat, from 40 to 49 every stat grows by
        // 1 percent, and from 50 to 59 by 108 / 105.
        if (GameCanvas.stats[who][8] < 40) {
            switch (who) {
                case 0: {
                    growth[0] = 105;
                    growth[1] = 104;
                    growth[2] = 106;
                    growth[3] = 104;
                    growth[4] = 103;
                    break;
                }
                case 1: {
                    growth[0] = 103;
                    growth[1] = 107;
                    growth[2] = 107;
                    growth[3] = 102;
                    growth[4] = 104;
                    break;
                }
                case 2: {
                    growth[0] = 103;
                    growth[1] = 106;
                    growth[2] = 108;
                    growth[3] = 103;
                    growth[4] = 102;
                }
            }
        } else if (GameCanvas.stats[who][8] < 50) {
            for (int i = 0; i < 5; ++i) {
                growth[i] = 101;
            }
        } else if (GameCanvas.stats[who][8] < 60) {
            for (int i = 0; i < 5; ++i) {
                growth[i] = 108;
            }
            denom = 105;
        }
        stats[who][6] = stats[who][6] * growth[0] / denom;
        stats[who][7] = stats[who][7] * growth[1] / denom;
        stats[who][2] = stats[who][2] * growth[2] / denom;
        stats[who][3] = stats[who][3] * growth[3] / denom;
        stats[who][4] = stats[who][4] * growth[4] / denom;
        for (int i = 0; i < 5; ++i) {
            this.applyItemBonus(who, equippedItemIds[who][i], 1);
        }
        // Outside battle a level-up refills the current values 0 and 1 to their new maxima.
        if (!isBattle) {
            GameCanvas.stats[who][0] = GameCanvas.stats[who][6];
            GameCanvas.stats[who][1] = GameCanvas.stats[who][7];
        }
    }

    /**
     * Switches to map name. It pauses the script (state 4), releases all actors and cached images,
     * adds the hero first, loads or reloads the tile map, recreates followers on the hero's tile,
     * reloads the hero sprite and resumes the script (state 3).
     */
    boolean loadMap(String name) {
        this.scriptRunner.setState(4);
        GameCanvas.cameraY = 0;
        GameCanvas.cameraX = 0;
        this.panOffsetY = 0;
        this.panOffsetX = 0;
        // releaseResources also empties partyMembers, so the hero is added back before any
        // follower is created.
        GameCanvas.releaseResources();
        this.particleEmitters.reset();
        this.isAnimating = false;
        GameCanvas.cameraY = 0;
        GameCanvas.cameraX = 0;
        this.particleEffectType = 0;
        // The script variable "level" gets role 0's level on every map change.
        ScriptRunner.setVariable("level", GameCanvas.stats[0][8]);
        this.effectImages = null;
        this.blocked = false;
        // nameText becomes the script that requested this map, which saveGame stores.
        this.nameText = ScriptRunner.scriptName;
        GameCanvas.actors.add(GameCanvas.hero);
        GameCanvas.partyMembers.add(GameCanvas.hero);
        // The first map constructs TileMap, and later ones reload it in place.
        if (this.tileMap == null) {
            this.tileMap = new TileMap("/map" + name, 240, 320, true);
        } else {
            this.tileMap.reload("/map" + name, false);
        }
        this.currentMapName = this.tileMap.title;
        if (this.partyNames != null) {
            for (int i = 1; i < this.partyNames.length; ++i) {
                // createActor gets the hero's tile coordinates, so every follower starts on the
                // hero's tile until shiftHistory spreads them out.
                this.scriptRunner.createActor(this.partyNames[i], this.partySpriteIds[i], 1, GameCanvas.hero.posX / this.tileMap.tileWidth, GameCanvas.hero.posY / this.tileMap.tileHeight, null, 0, 0, 0);
            }
        }
        this.reloadHeroSprite();
        // battleTurn starts at a tenth of the map's pixel width and counts down while the HUD is
        // shown.
        this.battleTurn = this.tileMap.pixelWidth / 10;
        this.scriptRunner.setState(3);
        return true;
    }

    /**
     * A press replaces the last pressed key in KeyMapper and clears the last released one.
     */
    public void keyPressed(int key) {
        KeyMapper.setPressedKey(key);
        KeyMapper.clearReleasedKey();
    }

    /**
     * Any release clears all four held flags, so letting go of one key stops movement even while
     * another is still down.
     */
    public void keyReleased(int key) {
        KeyMapper.setReleasedKey(key);
        KeyMapper.clearPressedKey();
        this.sideStepLatched = false;
        leftHeld = false;
        rightHeld = false;
        downHeld = false;
        upHeld = false;
    }

    public static boolean isActionPressed() {
        // The key check is evaluated before the inputBlocked test, since && evaluates left to
        // right.
        return KeyMapper.consumePressedKey(9, true) && (!inputBlocked || GameCanvas.state == 127 || GameCanvas.state == 10);
    }

    public static boolean isBackPressed() {
        return KeyMapper.consumePressedKey(10, true) && (!inputBlocked || GameCanvas.state == 127);
    }

    /**
     * Action (key 9) or keys 4 and 16 count as a general confirm.
     */
    public static boolean isAnyKeyPressed() {
        return GameCanvas.isActionPressed() || KeyMapper.consumePressedKey(4, true) || KeyMapper.consumePressedKey(16, true);
    }

    /**
     * Each direction accepts two key codes: up 0 or 13, down 1 or 19, left 2 or 15, right 3 or 17.
     * The Held variants pass false instead of true to consumePressedKey.
     */
    public static boolean isUpPressed() {
        return (KeyMapper.consumePressedKey(0, true) || KeyMapper.consumePressedKey(13, true)) && !inputBlocked;
    }

    public static boolean isUpHeld() {
        return (KeyMapper.consumePressedKey(0, false) || KeyMapper.consumePressedKey(13, false)) && !inputBlocked;
    }

    public static boolean isDownPressed() {
        return (KeyMapper.consumePressedKey(1, true) || KeyMapper.consumePressedKey(19, true)) && !inputBlocked;
    }

    public static boolean isDownHeld() {
        return (KeyMapper.consumePressedKey(1, false) || KeyMapper.consumePressedKey(19, false)) && !inputBlocked;
    }

    public static boolean isLeftPressed() {
        return (KeyMapper.consumePressedKey(2, true) || KeyMapper.consumePressedKey(15, true)) && !inputBlocked;
    }

    public static boolean isRightPressed() {
        return (KeyMapper.consumePressedKey(3, true) || KeyMapper.consumePressedKey(17, true)) && !inputBlocked;
    }

    /**
     * Handles input for the current screen and switches screens. It runs once per frame before the
     * timed part of run and does nothing while License.isLicensed returns false.
     */
    void update() {
        if (!License.isLicensed()) {
            return;
        }
        switch (state) {
            case 1:
                // Left and right move the title cursor over 0 to 5 with wraparound and restart the
                // hint slide.
                if (isLeftPressed()) {
                    blinkTimer = 0;
                    hintX = 240;
                    columnOffset = cursorIndex;
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = 5;  // Wrap to bottom
                    }
                } else if (isRightPressed()) {
                    blinkTimer = 0;
                    hintX = 240;
                    columnOffset = cursorIndex;
                    cursorIndex++;
                    if (cursorIndex > 5) {
                        cursorIndex = 0;  // Wrap to top
                    }
                }

                if (isAnyKeyPressed()) {
                    // 0 new game through the opening story, 1 load, 2 and 4 the two help pages, 3
                    // sound, 5 quit.
                    switch (cursorIndex) {
                        case 0:
                            loadGameData(false, 0);
                            break;
                        case 1:
                            showLoadMenu();
                            break;
                        case 2:
                        case 4:
                            // (cursorIndex >> 1) - 1 maps option 2 to help page 0 and option 4 to
                            // page 1.
                            creditLines = wrapText(
                                helpTexts[(cursorIndex >> 1) - 1],
                                240 - wrapMargin - 20);
                            scrollOffset = 0;
                            creditsFinished = false;
                            helpScrolled = true;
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
                onHelpBackPressed();
                break;
            case 4:
                checkContinue();
                break;
            case 5:
                // Save and load menus take their own input, and back returns to the screen stored
                // when they opened.
                loadSlotMenu.handleInput();
                if (isBackPressed()) {
                    state = previousState;
                }
                break;
            case 6:
                saveSlotMenu.handleInput();
                if (isBackPressed()) {
                    state = previousState;
                }
                break;
            case 7:
                handleStatusMenuInput();
                break;
            case 8:
                handleItemTargetInput();
                break;
            case 9:
                equipActionMenu.handleInput();
                if (isBackPressed()) {
                    state = 7;
                    equipActionMenu = null;
                }
                break;
            case 10:
                // The first key finishes the typing at once. Later keys advance two lines at a
                // time. After the last pair the dialog closes to the map and resumes the script
                // unless it is waiting for input (state 5).
                if (isAnyKeyPressed()) {
                    if (!textComplete) {
                        textComplete = true;
                        // cursorRow 2 shows two full lines when at least two remain, and 1 shows a
                        // last single line.
                        if (dialogLines.length - dialogLineIndex >= 2) {
                            cursorRow = 2;
                        } else {
                            cursorRow = 1;
                        }
                    } else if (dialogLineIndex < dialogLines.length - 2) {
                        textComplete = false;
                        dialogLineIndex += 2;
                        cursorRow = 0;
                        charIndex = 0;
                    } else {
                        previousState = 10;

                        if (ScriptRunner.state != 5) {
                            scriptRunner.setState(3);
                        }

                        cornerImage = null;
                        state = 18;
                        System.gc();
                    }
                }

                break;
            case 11:
                // With taskHintMode only back closes the message, and only when no timeout is set.
                // Otherwise any key does.
                if (taskHintMode) {
                    if (isBackPressed()) {
                        if (messageTimeout <= 0) {
                            restoreState();
                        }

                        taskHintMode = false;
                    }
                } else if (isAnyKeyPressed()) {
                    if (messageTimeout <= 0) {
                        restoreState();
                    }
                }

                break;
            case 12:
                updateCredits();
                break;
            case 13:
                if (isAnyKeyPressed() && pictureTimeout <= 0) {
                    restoreState();
                }

                break;
            case 15:
                battle.handleInput();
                break;
            case 18:
                // Direction keys turn the hero at once and set the held flags that handleInput
                // turns into steps in updateGame.
                clickCount = 0;
                if (ScriptRunner.state == 5) {
                    if (isUpPressed()) {
                        hero.setDirection(DIR_UP);
                        upHeld = true;
                    }

                    if (isDownPressed()) {
                        hero.setDirection(DIR_DOWN);
                        downHeld = true;
                    }

                    if (isLeftPressed()) {
                        hero.setDirection(DIR_LEFT);
                        leftHeld = true;
                    }

                    if (isRightPressed()) {
                        hero.setDirection(DIR_RIGHT);
                        rightHeld = true;
                    }

                    // Action opens the status menu (loadImages switches to state 7) and stamps
                    // each waiting actor's expireTime with the current time, which leaving the
                    // menu turns back into a duration.
                    if (isActionPressed()) {
                        if (!eyeViewActive) {
                            loadImages();

                            for (int idx = 0; idx < defeatedNpcs.size; idx++) {
                                ((ActionSlot) defeatedNpcs.getById(idx)).expireTime = System.currentTimeMillis();
                            }

                            state = 7;
                        }
                        // This break leaves the whole state 18 case, so the talk check below is
                        // skipped on that tick.
                        break;
                    } else if (isBackPressed()) {
                        if (!eyeViewActive) {
                            showStoryMenu();
                        } else {
                            eyeViewActive = false;
                            hero.posX = eyeReturnX;
                            hero.posY = eyeReturnY;
                            centerCamera();
                            reloadHeroSprite();
                        }
                    }

                    // Talking needs an actor flagged by canMove, found by name.
                    if (isAnyKeyPressed() && (actorTouchingHero || nearActor)) {
                        ActionSlot actor = scriptRunner.findActorByName(nearActorName);
                        if (actor != null) {
                            // Layer 8 actors face direction 0 and become layer 5 when spoken to,
                            // and canMove ignores layer 5 from then on. == compares string
                            // references.
                            if (actor.layer == 8 && actor.name == nearActorName) {
                                actor.setDirection(0);
                                actor.layer = 5;
                            }
                            if (actor.label != null) {
                                if (ScriptRunner.state == 5) {
                                    actor.faceOpposite(hero.direction);
                                }

                                scriptRunner.loadScript(actor.label);
                                nearActor = false;
                                actorTouchingHero = false;
                            }
                        }
                    }
                }
                break;
            case 20:
                if (taskMenu != null) {
                    taskMenu.handleInput();
                }
                if (isBackPressed()) {
                    taskMenu = null;
                    messageBox = null;
                    state = 18;
                }
                break;
            // Sound menu: action or back closes it. Right or down raises the level and wraps from
            // 4 to 0, left or up lowers it and wraps from 0 to 4, and each change is saved at once
            // and the label rebuilt.
            case 33:

                if (isBackPressed() || isAnyKeyPressed()) {
                    volumeMenu = null;
                    if (previousState != 0 && previousState != -1) {
                        state = previousState;
                    } else {
                        loadMenuImages();
                    }
                }

                if (isRightPressed() || isDownPressed()) {
                    if (volumeLevel < 4) {
                        volumeLevel++;
                        // Going from 0 to 1 needs a new player, since muting closed the old one.
                        if (volumeLevel == 1) {
                            loadMusic(1);
                        } else {
                            musicPlayer.rewind();
                            musicPlayer.setVolume(volumeLevels[volumeLevel]);
                            musicPlayer.play();
                        }
                    } else {
                        volumeLevel = 0;
                        musicPlayer.close();
                        musicPlayer = null;
                    }

                    saveSettings();
                    updateVolumeLabel();
                }

                // The rest of the case runs only when left or up was pressed.
                if (!isLeftPressed() && !isUpPressed()) {
                    break;
                }
                if (volumeLevel > 0) {
                    volumeLevel--;
                    if (volumeLevel > 0) {
                        musicPlayer.rewind();
                        musicPlayer.setVolume(volumeLevels[volumeLevel]);
                        musicPlayer.play();
                    } else {
                        musicPlayer.close();
                        musicPlayer = null;
                    }
                } else {
                    volumeLevel = 4;
                    loadMusic(1);
                }

                saveSettings();
                updateVolumeLabel();
                break;
            case 101:
                choiceMenu.handleInput();
                if (isBackPressed()) {
                    choiceMenu = null;
                    state = 18;
                }
                break;
            case 102:
                craftActionMenu.handleInput();
                if (isBackPressed()) {
                    craftActionMenu = null;
                    state = 103;
                    stoneMenu.activate();
                }
                break;
            case 103:
                stoneMenu.handleInput();
                if (isBackPressed()) {
                    stoneMenu = null;
                    state = 18;
                }
                break;
            case 109:
                itemShop.tabMenu.handleInput();
                if (isBackPressed()) {
                    itemShop.tabMenu = null;
                    state = 18;
                }
                break;
            case 110:
                // Purchase confirmed: send the message and grant the chosen reward
                if (isActionPressed()) {
                    // State 124 shows the sending screen. Every offer except 9 sets state 18
                    // afterwards, whichever way the send goes.
                    state = 124;
                    // A failed send shows the same retry message and grants nothing.
                    switch (smsOfferId) {
                        case 0:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                // Offer 0 sets the experience level to 1 and offer 1 to 2. At 2
                                // the store ignores its entry.
                                expBoostLevel = 1;
                                scriptRunner.showMessage(
                                    "经验已调整为初始设定值的2倍，请继续游戏",
                                    0, true, false);
                            } else {
                                state = 18;
                                scriptRunner.showMessage(
                                    "发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 1:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                expBoostLevel = 2;
                                scriptRunner.showMessage(
                                    "经验已调整为初始设定值的5倍，请继续游戏",
                                    0, true, false);
                            } else {
                                state = 18;
                                scriptRunner.showMessage(
                                    "发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 2:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                goldBoostLevel = 1;
                                scriptRunner.showMessage(
                                    "金钱掉落已调整为初始设定值的2倍，请继续游戏",
                                    0, true, false);
                            } else {
                                state = 18;
                                scriptRunner.showMessage(
                                    "发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 3:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                goldBoostLevel = 2;
                                scriptRunner.showMessage(
                                    "金钱掉落已调整为初始设定值的5倍，请继续游戏",
                                    0, true, false);
                            } else {
                                state = 18;
                                scriptRunner.showMessage(
                                    "发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 4:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                quickSaveUnlocked = true;
                                scriptRunner.showMessage(
                                    "游戏已经可以即时存档，请继续游戏",
                                    0, true, false);
                            } else {
                                state = 18;
                                scriptRunner.showMessage(
                                    "发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 5:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                powerBoostLevel = 1;
                                scriptRunner.showMessage(
                                    "战力获得以调整为初始设定2倍，请继续游戏",
                                    0, true, false);
                            } else {
                                state = 18;
                                scriptRunner.showMessage(
                                    "发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 6:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                powerBoostLevel = 2;
                                scriptRunner.showMessage(
                                    "战力获得以调整为初始设定5倍，请继续游戏",
                                    0, true, false);
                            } else {
                                state = 18;
                                scriptRunner.showMessage(
                                    "发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 7:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                // Each partyMembers position from 0 up gets two levelUp calls.
                                for (int idx = 0; idx < partyMembers.size; idx++) {
                                    levelUp(idx);
                                    levelUp(idx);
                                }
                                scriptRunner.showMessage(
                                    "全角色等级提升2级，请继续游戏",
                                    0, true, false);
                            } else {
                                state = 18;
                                scriptRunner.showMessage(
                                    "发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 8:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                for (int idx = 0; idx < 5; idx++) {
                                    // Five collectibles with ids from randomInt(0, 47), so the
                                    // same id can come twice.
                                    scriptRunner.addCollectible(GraphicsUtil.randomInt(0, 47), 1, false);
                                }
                                scriptRunner.showMessage(
                                    "已成功购买《骑士》幸福大礼包，得到5样物品请查收",
                                    0, true, false);
                            } else {
                                state = 18;
                                scriptRunner.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 9:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                // Revive refills current values to their maxima and stats[5] to
                                // 100 for each member, indexed by spriteId, then the battle
                                // resumes.
                                for (int idx = 0; idx < partyMembers.getSize(); idx++) {
                                    int spriteSlot = ((ActionSlot) partyMembers.getById(idx)).spriteId;
                                    stats[spriteSlot][0] = stats[spriteSlot][6];
                                    stats[spriteSlot][1] = stats[spriteSlot][7];
                                    stats[spriteSlot][5] = 100;
                                }
                                battle.resetBattle();
                            } else {
                                // A failed revive ends the game through /end.s, just like
                                // declining in the revive menu.
                                scriptRunner.loadScript("/end.s");
                                state = 18;
                                battle.cleanupBattle();
                                reviveMenu = null;
                                return;
                            }
                            break;
                        case 10:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                // Offers 10 to 15 grant one stone each with ids 2, 5, 8, 11, 14
                                // and 17, the third tier (id % 3 == 2) of groups 0 to 5.
                                scriptRunner.addStones(2, 1, false);
                            } else {
                                state = 18;
                                scriptRunner.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 11:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                scriptRunner.addStones(5, 1, false);
                            } else {
                                state = 18;
                                scriptRunner.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 12:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                scriptRunner.addStones(8, 1, false);
                            } else {
                                state = 18;
                                scriptRunner.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 13:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                scriptRunner.addStones(11, 1, false);
                            } else {
                                state = 18;
                                scriptRunner.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 14:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                scriptRunner.addStones(14, 1, false);
                            } else {
                                state = 18;
                                scriptRunner.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 15:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                scriptRunner.addStones(17, 1, false);
                            } else {
                                state = 18;
                                scriptRunner.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 16:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                // Adds two to the script variable tankNum.
                                int tankCount = ScriptRunner.getVariableValue("tankNum");
                                tankCount += 2;
                                ScriptRunner.setVariable("tankNum", tankCount);
                            } else {
                                state = 18;
                                scriptRunner.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 17:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                encounterToggleUnlocked = true;
                            } else {
                                state = 18;
                                scriptRunner.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 18:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                scriptRunner.addMoney(20000, false);
                            } else {
                                state = 18;
                                scriptRunner.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        case 19:
                            if (SmsSender.sendSms(smsNumber, smsPort, smsCommand)) {
                                state = 18;
                                ScriptRunner.variableValues[ScriptRunner.indexOfVariable("isST")] = 1;
                                // Saving to GameSet2 keeps the unlock across new games, since
                                // startGame reloads it.
                                saveStoryUnlock();
                            } else {
                                state = 18;
                                scriptRunner.showMessage("发送失败,请重试！", 0, true, false);
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Back from the revive offer (9) ends the game, back from the story offer (19)
                // returns to the map, and back from any other offer returns to the option list in
                // state 115.
                if (isBackPressed()) {
                    if (smsOfferId == 9) {
                        scriptRunner.loadScript("/end.s");
                        state = 18;
                        battle.cleanupBattle();
                        reviveMenu = null;
                        return;
                    }
                    if (smsOfferId == 19) {
                        state = 18;
                        storyUnlockMenu = null;
                        return;
                    }

                    state = 115;
                }

                // Up and down page through the offer text, from 0 to pageCount.
                if (isUpPressed() && smsOfferPage > 0) {
                    smsOfferPage--;
                }
                if (isDownPressed() && smsOfferPage < pageCount) {
                    smsOfferPage++;
                }

                break;
            case 111:
                // The shop menus nest: tabs (109), items (112) and actions (111). Back steps up
                // one level and reactivates the menu below.
                itemShop.shopMenu.handleInput();
                if (isBackPressed()) {
                    itemShop.shopMenu = null;
                    itemShop.itemMenu.activate();
                    state = 112;
                }
                break;
            case 112:
                itemShop.itemMenu.handleInput();
                if (isBackPressed()) {
                    itemShop.itemMenu = null;
                    itemShop.tabMenu.activate();
                    state = 109;
                }
                break;
            // Store entries already at their limit ignore the key: experience or power at level 2,
            // money at level 2 and quick save once owned.
            case 114:
                if (isAnyKeyPressed()) {
                    storeSelection = (byte) storeMenu.getSelectedIndex();
                    if (storeSelection == 0) {
                        showCoinMenu();
                    } else {
                        if (storeSelection == 1 && expBoostLevel == 2) {
                            // This break leaves case 114 entirely, so handleInput and the back
                            // check are skipped for this tick.
                            break;
                        }
                        if (storeSelection == 2 && goldBoostLevel == 2) {
                            break;
                        }
                        if (storeSelection == 3 && quickSaveUnlocked) {
                            break;
                        }
                        if (storeSelection == 4 && powerBoostLevel == 2) {
                            break;
                        }
                        // Entry 7 opens the stone list, entry 9 opens the toggle once it is owned,
                        // and every other entry opens the buy, explain and back options.
                        if (storeSelection == 7) {
                            showShopMenu();
                        } else if (storeSelection == 9 && encounterToggleUnlocked) {
                            showEncounterToggleMenu();
                        } else {
                            showBuyMenu();
                        }
                    }
                }

                storeMenu.handleInput();

                if (isBackPressed()) {
                    storeMenu = null;
                    state = 18;
                }
                break;
            case 115:
                // storeSelection picks the offer family and menuChoice the action: 0 buy, 1
                // explain, 2 back for most entries. The experience, money and power entries offer
                // the first offer of their pair at level 0 and the second at level 1.
                if (isAnyKeyPressed()) {
                    int menuChoice = storeOptionMenu.getSelectedIndex();
                    switch (storeSelection) {
                        case 1:
                            switch (menuChoice) {
                                case 0:
                                    if (expBoostLevel == 0) {
                                        showSmsOffer(0);
                                    } else if (expBoostLevel == 1) {
                                        showSmsOffer(1);
                                    }
                                    break;
                                case 1:
                                    if (expBoostLevel == 0) {
                                        scriptRunner.showMessage(
                                            "发送一条短信将战斗获得的经验值调整为初始设定值的2倍！",
                                            0, true, false);
                                    } else if (expBoostLevel == 1) {
                                        scriptRunner.showMessage(
                                            "发送一条短信将战斗获得的经验值调整为初始设定值的5倍！",
                                            0, true, false);
                                    }
                                    break;
                                case 2:
                                    storeOptionMenu = null;
                                    storeMenu.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 2:
                            switch (menuChoice) {
                                case 0:
                                    if (goldBoostLevel == 0) {
                                        showSmsOffer(2);
                                    } else if (goldBoostLevel == 1) {
                                        showSmsOffer(3);
                                    }
                                    break;
                                case 1:
                                    if (goldBoostLevel == 0) {
                                        scriptRunner.showMessage(
                                            "发送一条短信将战斗获得的金钱调整为初始设定值的2倍！",
                                            0, true, false);
                                    } else if (goldBoostLevel == 1) {
                                        scriptRunner.showMessage(
                                            "发送一条短信将战斗获得的金钱调整为初始设定值的5倍！",
                                            0, true, false);
                                    }
                                    break;
                                case 2:
                                    storeOptionMenu = null;
                                    storeMenu.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (menuChoice) {
                                case 0:
                                    showSmsOffer(4);
                                    break;
                                case 1:
                                    scriptRunner.showMessage(
                                        "发送一条短信将获得的即时存档的功能！",
                                        0, true, false);
                                    break;
                                case 2:
                                    storeOptionMenu = null;
                                    storeMenu.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            switch (menuChoice) {
                                case 0:
                                    if (powerBoostLevel == 0) {
                                        showSmsOffer(5);
                                    } else if (powerBoostLevel == 1) {
                                        showSmsOffer(6);
                                    }
                                    break;
                                case 1:
                                    if (powerBoostLevel == 0) {
                                        scriptRunner.showMessage(
                                            "发送一条短信将战斗获得的战力调整为初始设定值的2倍！",
                                            0, true, false);
                                    } else if (powerBoostLevel == 1) {
                                        scriptRunner.showMessage(
                                            "发送一条短信将战斗获得的战力调整为初始设定值的5倍！",
                                            0, true, false);
                                    }
                                    break;
                                case 2:
                                    storeOptionMenu = null;
                                    storeMenu.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            switch (menuChoice) {
                                case 0:
                                    showSmsOffer(7);
                                    break;
                                case 1:
                                    scriptRunner.showMessage(
                                        "发送一条短信将全体角色等级提升2级",
                                        0, true, false);
                                    break;
                                case 2:
                                    storeOptionMenu = null;
                                    storeMenu.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 6:
                            switch (menuChoice) {
                                case 0:
                                    showSmsOffer(8);
                                    break;
                                case 1:
                                    scriptRunner.showMessage(
                                        "购买《骑士》幸福大礼包，随机获得5件物品道具",
                                        0, true, false);
                                    break;
                                case 2:
                                    storeOptionMenu = null;
                                    storeMenu.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 7:
                            switch (menuChoice) {
                                case 0:
                                    showSmsOffer(10);
                                    break;
                                case 1:
                                    showSmsOffer(11);
                                    break;
                                case 2:
                                    showSmsOffer(12);
                                    break;
                                case 3:
                                    showSmsOffer(13);
                                    break;
                                case 4:
                                    showSmsOffer(14);
                                    break;
                                case 5:
                                    showSmsOffer(15);
                                    break;
                                case 6:
                                    scriptRunner.showMessage("购买顶级魔石一颗", 0, true, false);
                                    break;
                                case 7:
                                    storeOptionMenu = null;
                                    storeMenu.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 8:
                            switch (menuChoice) {
                                case 0:
                                    showSmsOffer(16);
                                    break;
                                case 1:
                                    scriptRunner.showMessage(
                                        "发送一条短信将得到木板2块",
                                        0, true, false);
                                    break;
                                case 2:
                                    storeOptionMenu = null;
                                    storeMenu.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 9:
                            switch (menuChoice) {
                                case 0:
                                    // Once the toggle is owned, choice 0 flips encounterEnabled
                                    // and relabels store entry 9 instead of selling it again.
                                    if (encounterToggleUnlocked) {
                                        if (encounterEnabled) {
                                            encounterEnabled = false;
                                            storeMenu.items[9] =
                                                "遇敌开关(已关闭)";
                                        } else {
                                            encounterEnabled = true;
                                            storeMenu.items[9] =
                                                "遇敌开关(已开启)";
                                        }
                                        storeOptionMenu = null;
                                        storeMenu.activate();
                                        state = 114;
                                    } else {
                                        showSmsOffer(17);
                                    }
                                    break;
                                case 1:
                                    if (encounterToggleUnlocked) {
                                        scriptRunner.showMessage(
                                            "开启遇敌开关遇到敌人将不会进入战斗，关闭回复正常",
                                            0, true, false);
                                    } else {
                                        scriptRunner.showMessage(
                                            "发送一条短信购买遇敌开关功能",
                                            0, true, false);
                                    }
                                    break;
                                case 2:
                                    storeOptionMenu = null;
                                    storeMenu.activate();
                                    state = 114;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 10:
                            switch (menuChoice) {
                                case 0:
                                    showSmsOffer(18);
                                    break;
                                case 1:
                                    scriptRunner.showMessage(
                                        "发送一条短信将得到20000G",
                                        0, true, false);
                                    break;
                                case 2:
                                    storeOptionMenu = null;
                                    storeMenu.activate();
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

                // The key is handled before the menu moves its cursor, and the menu may be null by
                // now when a choice closed it.
                if (storeOptionMenu != null) {
                    storeOptionMenu.handleInput();
                }
                if (isBackPressed()) {
                    storeOptionMenu = null;
                    storeMenu.activate();
                    state = 114;
                }
                break;
            case 116:
                // Revive menu: 0 shows the revive offer (9), 1 ends the game through /end.s.
                if (isAnyKeyPressed()) {
                    switch (reviveMenu.getSelectedIndex()) {
                        case 0:
                            showSmsOffer(9);
                            break;
                        case 1:
                            scriptRunner.loadScript("/end.s");
                            state = 18;
                            battle.cleanupBattle();
                            reviveMenu = null;
                            break;
                        default:
                            break;
                    }
                }

                if (reviveMenu != null) {
                    reviveMenu.handleInput();
                }
                break;
            case 117:
                if (isAnyKeyPressed()) {
                    // Story unlock prompt: 0 shows offer 19, 1 returns to the map.
                    switch (storyUnlockMenu.getSelectedIndex()) {
                        case 0:
                            showSmsOffer(19);
                            break;
                        case 1:
                            state = 18;
                            storyUnlockMenu = null;
                            break;
                        default:
                            break;
                    }
                }

                if (storyUnlockMenu != null) {
                    storyUnlockMenu.handleInput();
                }
                break;
            case 125:
                if (isAnyKeyPressed()) {
                    switch (coinMenu.getSelectedIndex()) {
                        case 0:
                            scriptRunner.showMessage(
                                    "在游戏中发送五次短信获得1个UI币，发送10次得2个UI币，20次得10个UI币，50次得100个UI币",
                                    0, true, false);
                            break;
                        case 1:
                            scriptRunner.showMessage(
                                    "在游戏中可以使用UI币获得原本必须通过发送短信才能获得的奖励，使用时不需要特意选择，系统会优先选择扣除UI币",
                                    0, true, false);
                            break;
                        case 2:
                            scriptRunner.showMessage("UI币：" + uiCoins, 0, true, false);
                            break;
                        case 3:
                            scriptRunner.showMessage("已发送" + smsSentCount + "条短信", 0, true, false);
                            break;
                        case 4:
                            coinMenu = null;
                            storeMenu.activate();
                            state = 114;
                            break;
                        default:
                            break;
                    }
                }

                if (coinMenu != null) {
                    coinMenu.handleInput();
                }
                if (isBackPressed()) {
                    coinMenu = null;
                    storeMenu.activate();
                    state = 114;
                }
                break;
            case 126:
                // Back skips the opening story and starts a new game.
                if (isBackPressed()) {
                    backgroundImage = null;

                    messageBox = null;

                    marqueeX = 0;
                    startGame(false, 0);
                }

                break;
            case 127:
                // Back resumes the screen stored in mode. Music restarts with the battle track (2)
                // in battle or track 1 otherwise, because hideNotify closed the player.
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

    /**
     * Receives MenuList selections: source identifies the menu, eventType 0 is the only type
     * handled, and choice is the chosen row. Each branch ends in break, so only the first matching
     * menu acts.
     */
    void onMenuAction(Object source, int eventType, int choice) {
        switch (eventType) {
            case 0:
                if (source == itemShop.tabMenu) {
                    itemShop.listKind = choice;
                    itemShop.openItemMenu();
                    break;
                }
                if (source == itemShop.itemMenu) {
                    itemShop.selectedIndex = itemShop.itemMenu.getSelectedIndex();
                    itemShop.openShopMenu();
                    break;
                }
                if (source == itemShop.shopMenu) {
                    switch (choice) {
                        case 0:
                            itemShop.shopMenu = null;
                            state = 112;
                            // listKind 0 is the buy tab, and any other value is the sell tab
                            // below.
                            if (itemShop.listKind == 0) {
                                // The price is compared against playerMoney, and the purchase is
                                // refused when that would go negative.
                                if (playerMoney - shopPrices[itemShop.selectedIndex] < 0) {
                                    scriptRunner.showMessage("真遗憾，钱不够！", 0, true, false);
                                    break;
                                }
                               // In mode 1, holding more than 19 blocks a purchase, except for
                               // shop rows 12 to 14, which are bought in lots of 100 below.
                               if (itemShop.mode == 1) {
                                    if (inventory[availableIds[itemShop.selectedIndex]] > 19 && (itemShop.selectedIndex < 12 || itemShop.selectedIndex > 14)) {
                                  scriptRunner.showMessage("数量已满！", 0, true, false);
                                       break;
                                    }
                              }
                                scriptRunner.addMoney(-shopPrices[itemShop.selectedIndex], false);
                                if (itemShop.mode == 0) {
                                    // In mode 0, entries above 23 are granted through addStones
                                    // using the id from itemMax. Lower entries are granted as
                                    // collectibles by their available id.
                                    if (itemShop.selectedIndex > 23) {
                                        scriptRunner.addStones(itemMax[itemShop.selectedIndex], 1, false);
                                    } else {
                                        scriptRunner.addCollectible(availableIds[itemShop.selectedIndex], 1, false);
                                    }
                                } else if (itemShop.selectedIndex > 11 && itemShop.selectedIndex < 15) {
                                    inventory[availableIds[itemShop.selectedIndex]] += 100;
                                } else {
                                    scriptRunner.addCollectible(availableIds[itemShop.selectedIndex], 1, false);
                                }
                                scriptRunner.showMessage("购买成功！", 0, true, false);
                                break;
                           }
                            // Ids 38 to 40 are sold in lots of 100, and a holding below 100
                            // refuses the sale. All other ids are sold one at a time for shopPrices.
                            if (availableIds[itemShop.selectedIndex] >= 38 && availableIds[itemShop.selectedIndex] <= 40 && inventory[availableIds[itemShop.selectedIndex]] >= 100) {
                                 inventory[availableIds[itemShop.selectedIndex]] -= 100;
                                scriptRunner.showMessage("卖出成功！", 0, true, false);
                                break;
                            }
                            if (availableIds[itemShop.selectedIndex] >= 38 && availableIds[itemShop.selectedIndex] <= 40 && inventory[availableIds[itemShop.selectedIndex]] < 100) {
                                scriptRunner.showMessage("数量不足", 0, true, false);
                                break;
                            }
                            
                                scriptRunner.addMoney(shopPrices[itemShop.selectedIndex], false);
                                inventory[availableIds[itemShop.selectedIndex]]--;
                                scriptRunner.showMessage("卖出成功！", 0, true, false);
                            break;
                        case 1:
                            scriptRunner.showMessage(itemDescs[availableIds[itemShop.selectedIndex]], 0, true, false);
                            break;
                        case 2:
                            itemShop.shopMenu = null;
                            itemShop.itemMenu.activate();
                            state = 112;
                            break;
                    }
                    break;
                }
                if (source == loadSlotMenu) {
                        // Choosing an empty slot leaves the load menu open.
                        if (hasSave(choice)) {
                            clearImages();
                            loadSlotMenu = null;
                            releaseResources();
                            loadGameData(true, choice);
                        }
                        break;
                }
                if (source == saveSlotMenu) {
                    saveGame(choice);
                    clearImages();
                    break;
                }
                // Selecting the task list's entry opens the SMS store.
                if (source == taskMenu) {
                    showStoreMenu();
                    break;
                }
                if (source == choiceMenu) {
                    int index = choiceMenu.getSelectedIndex();
                    choiceMenu = null;
                    state = 18;
                    // The chosen option reaches the script only through the "optionIndex"
                    // variable. It must be set before the script named by choiceScriptName is loaded.
                    ScriptRunner.setVariable("optionIndex", index);
                    scriptRunner.loadScript(choiceScriptName);
                    break;
                }
                if (source == stoneMenu) {
                    showSynthMenu();
                    break;
                }
                if (source == craftActionMenu) {
                    // The stone index comes from stoneMenu, the stone list still open behind this
                    // menu, not from the confirm menu.
                    int index = stoneMenu.getSelectedIndex();
                    switch (craftActionMenu.getSelectedIndex()) {
                        case 0:
                            craftMaterial(index);
                            break;
                        case 1:
                            scriptRunner.showMessage(stoneNames[index] + ":" + stoneDescriptions[index], 0, true, false);
                            break;
                        case 2:
                            craftActionMenu = null;
                            stoneMenu.activate();
                            state = 103;
                            break;
                    }
                    break;
                }
                if (source == battle.actionMenu) {
                    battle.handleMenuChoice(choice);
                    break;
                }
                if (source == equipActionMenu) {
                    // Equipment tables are indexed by the party member's spriteId, not by the
                    // cursor position memberCursor.
                    int slotIndex = getPartyMember(memberCursor).spriteId;
                    equipActionMenu = null;
                    state = 7;
                    switch (choice) {
                        case 0:
                            if (menuPage == 1) {
                                // A null equipCandidates means the empty entry was picked. That unequips
                                // the current item and removes its bonus.
                                if (equipCandidates == null && equippedItemIds[slotIndex][rowCursor] != -1) {
                                    applyItemBonus(slotIndex, equippedItemIds[slotIndex][rowCursor], -1);
                                    equippedItemIds[slotIndex][rowCursor] = -1;
                                } else if (stats[slotIndex][8] >= getItemStat(equipCandidates[listCursor], 6)) {
                                    applyItemBonus(slotIndex, equippedItemIds[slotIndex][rowCursor], -1);
                                    equippedItemIds[slotIndex][rowCursor] = equipCandidates[listCursor];
                                    applyItemBonus(slotIndex, equippedItemIds[slotIndex][rowCursor], 1);
                                } else {
                                    scriptRunner.showMessage("等级不足无法装备", 0, true, false);
                                }
                                equipCandidates = null;
                            } else if (menuPage == 4) {
                                if (stoneCandidates == null && equippedStoneIds[slotIndex][rowCursor] != -1) {
                                    unequipStone(slotIndex);
                                } else {
                                    equipStone(slotIndex);
                                    stoneCandidates = null;
                                }
                            }
                            // Both choices clear the list cursor and choosingItem so the next list
                            // opens from the top.
                            listCursor = 0;
                            choosingItem = false;
                            break;
                        // In the two-entry unequip menu the candidates are null, so choice 0
                        // unequips through case 0 and choice 1 does nothing, acting as cancel. In
                        // the three-entry menu choice 1 unequips, and choice 2 has no case and
                        // just closes the menu.
                        case 1:
                            if (menuPage == 1 && equipCandidates != null) {
                                applyItemBonus(slotIndex, equippedItemIds[slotIndex][rowCursor], -1);
                                equippedItemIds[slotIndex][rowCursor] = -1;
                                equipCandidates = null;
                            } else if (menuPage == 4 && stoneCandidates != null) {
                                unequipStone(slotIndex);
                                stoneCandidates = null;
                            }
                            listCursor = 0;
                            choosingItem = false;
                            break;
                    }
                }
                break;
        }
    }

    /**
     * Closes a message or picture and returns to previousState. The shop, save and equipment
     * screens need extra steps, and menus that were under the message are reactivated so they take
     * input again. Outside battle the script resumes.
     */
    void restoreState() {
        if (battle.skillMenu != null) {
            battle.skillMenu.activate();
            battle.skillMenu.enabled = true;
        }
        messagePanel = null;
        messageElapsed = 0;
        if (!isBattle) {
            scriptRunner.setState(3);
        }
        GraphicsUtil.printFreeMemory();
        backgroundImage = null;
        // After a message from the item list, the buy tab returns to the same list. The sell tab
        // drops the list and rebuilds it through openItemMenu after setting state 109.
        if (previousState == 112) {
            if (itemShop.listKind == 0) {
                state = 112;
                itemShop.itemMenu.activate();
            } else {
                itemShop.itemMenu = null;
                state = 109;
                itemShop.openItemMenu();
            }
            return;
        }
        if (previousState == 6) {
            saveSlotMenu = null;
            state = 18;
            return;
        }
        if (previousState == 9) {
            equipActionMenu = null;
            state = 7;
            return;
        }
        state = previousState;
        if (previousState == 115) {
            storeOptionMenu.activate();
        }
        if (previousState == 125) {
            coinMenu.activate();
        }
        if (previousState == 111) {
            itemShop.shopMenu.activate();
        }
        if (previousState == 102) {
            craftActionMenu.activate();
        }
        if (previousState == 103) {
            stoneMenu.activate();
        }
    }

    // Builds the label of a save slot; every other saved field is read and skipped.
    private void readSaveSlot(int slot) {
        // An empty or new store gets the no-save label. Reads must follow saveGame's order exactly
        // so that the map name lands in the label.
        try {
            RecordStore store = RecordStore.openRecordStore("MonkeyWorld" + slot, true);
            if (store.getNumRecords() <= 0) {
                purchaseLabels[slot] = storageLabels[slot] + " " + "没有存档";
                store.closeRecordStore();
                return;
            }
            byte[] recordData = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(recordData);
            DataInputStream dataStream = new DataInputStream(byteStream);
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
            // Skipping the inventory needs the same item count as at save time.
            for (int idx = 0; idx < inventory.length; idx++) {
                dataStream.readInt();
            }
            // This is one block per party member (3), and each block is a fixed size. It holds 5
            // byte pairs, fightIndex byte/boolean pairs, one byte, 9 stat ints, two longs and 9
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
            // Followers from 1 only, as saved.
            for (int idx = 1; idx < listCount; idx++) {
                dataStream.readUTF();
                dataStream.readInt();
            }
            dataStream.readInt();
            dataStream.readInt();
            // The saved currentMapName becomes the slot label.
            itemName = dataStream.readUTF();
            purchaseLabels[slot] = storageLabels[slot] + "  " + itemName;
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
            recordData = null;
            byteStream = null;
            dataStream = null;
            GraphicsUtil.printFreeMemory();
        } catch (Exception ex) {
       }
    }

    ActionSlot getPartyMember(int index) {
        return (ActionSlot)partyMembers.getById(index);
    }
    
/**
 * Makes stone itemIndex from fragments in inventory[38 + group]. Tier 0 needs fragments only;
 * tiers 1 and 2 also consume one unequipped stone of the tier below. For example, id 13 (group 4,
 * tier 1) costs 500 fragments from inventory[42] plus one stone 12.
 */
void craftMaterial(int itemIndex) {
        int group = itemIndex / 3;
        int tier = itemIndex % 3;
        int cost = 0;
        switch (tier) {
            case 0:
                // Price bands: indices below 12 are cheapest, 12 to 14 are mid-priced, and 15 and
                // up cost the most.
                if (itemIndex < 12) {
                    cost = 100;
                    break;
                }
                if (itemIndex < 15) {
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
        // Refreshing first makes availableStoneCounts leave out equipped stones, so an equipped
        // lower stone cannot be used up.
        refreshMagicCounts();
        if (inventory[38 + group] >= cost) {
            if (tier == 0) {
                inventory[38 + group] -= cost;
                stoneCounts[itemIndex]++;
                scriptRunner.showMessage("合成了一枚" + stoneNames[itemIndex], 0, true, false);
                return;
            }
            if (availableStoneCounts[itemIndex - 1] > 0) {
                inventory[38 + group] -= cost;
                // The lower stone is taken from the owned total, and the new one is added to it.
                stoneCounts[itemIndex - 1]--;
                stoneCounts[itemIndex]++;
                scriptRunner.showMessage("合成了一枚" + stoneNames[itemIndex], 0, true, false);
                return;
            }
            // Enough fragments but no free lower stone: the message names the stone that is
            // needed.
            scriptRunner.showMessage("合成" + stoneNames[itemIndex] + "需要消耗一枚" + stoneNames[itemIndex - 1],
                    0, true, false);
            return;
        }
        scriptRunner.showMessage(fragmentNames[group] + "数量不足！", 0, true, false);
    }

    /**
     * Skill page input: left and right change the member with wraparound and rebuild the skill
     * menu, and action shows the description of the selected skill.
     */
    void updateSelection() {
        if (isLeftPressed()) {
            memberCursor--;
            if (memberCursor < 0) {
                memberCursor = (byte)(partyMembers.getSize() - 1);
            }
            battle.openSkillMenu(memberCursor);
        } else if (isRightPressed()) {
            memberCursor++;
            if (memberCursor >= partyMembers.getSize()) {
                memberCursor = 0;
            }
            battle.openSkillMenu(memberCursor);
        }
        if (battle.skillMenu != null) {
            if (isBackPressed()) {
                // Back reloads images and resets to the first member with menuPage 2.
                clearImages();
                loadImages();
                memberCursor = 0;
                menuPage = 2;
                pageOpen = false;
                uiTick = 0;
                messageBox = null;
                GraphicsUtil.printFreeMemory();
            } else if (battle.skillMenu.enabled && isAnyKeyPressed()) {
                // skillOrder maps a menu row to a skill id for that role, and the id indexes the
                // description table.
                battle.currentCommand = battle.skillOrder[((ActionSlot)partyMembers.getById(memberCursor)).spriteId][battle.skillMenu.getSelectedIndex()];
                scriptRunner.showMessage(SpriteEffect.skillDescriptions[battle.currentCommand], 0, true, false);
            }
            battle.skillMenu.handleInput();
        }
    }

    /**
     * Refreshes the info box after the member or row changes on the equipment page (1) or the
     * stone page (4).
     */
    void handleEquipAction(int action) {
        int slotIndex = getPartyMember(memberCursor).spriteId;
        // Action 1 looks in equippedItemIds and action 4 looks in equippedStoneIds. A negative id is an
        // empty slot, which closes any info box instead of showing one.
        if (action == 1) {
            if (equippedItemIds[slotIndex][rowCursor] >= 0) {
                showItemInfo(action);
            } else if (messageBox != null) {
                messageBox = null;
            }
        } else if (action == 4) {
            if (equippedStoneIds[slotIndex][rowCursor] >= 0) {
                showItemInfo(action);
            } else if (messageBox != null) {
                messageBox = null;
            }
        }
    }

	/**
	 * Two levels of input. With pageOpen false, up and down pick a tab and action opens it. With
	 * pageOpen true, keys act inside the page.
	 */
	void handleStatusMenuInput() {
		if (!pageOpen) {
			if (isUpPressed()) {
				menuPage = (byte) (menuPage == 0 ? 5 : menuPage - 1);
				refreshPage();
			} else if (isDownPressed()) {
				menuPage = (byte) (menuPage == 5 ? 0 : menuPage + 1);
				refreshPage();
			} else if (isAnyKeyPressed()) {
				pageOpen = true;
				rowCursor = 0;
				if (menuPage == 1 || menuPage == 4)
					showItemInfo(menuPage);
			} else if (isBackPressed()) {
				// Leaving for the map resets both panel offsets to 85.
				baseTextY = mpBar = (panelWidth - 6) >> 1;
				clearImages();
				state = 18;
			}
			// This runs on every frame the top level is shown with page 2 selected, using the
			// current memberCursor. memberCursor is then reset so any page opens on the first party
			// member.
			if (menuPage == 2)
				battle.openSkillMenu(memberCursor);
			memberCursor = 0;
		} else {
			if (menuPage == 2)
				updateSelection();
			// Back leaves the item choice (choosingItem) first, and only a second back closes the
			// page.
			if (isBackPressed())
				if (!choosingItem) {
					pageOpen = false;
					messageBox = null;
					uiTick = 0;
					rowCursor = 0;
				} else {
					choosingItem = false;
					equipCandidates = null;
					stoneCandidates = null;
					listCursor = 0;
				}
			if (isLeftPressed()) {
				switch (menuPage) {
				case 0:
					if (memberCursor > 0)
						memberCursor--;
					break;
				case 1:
				case 4:
					if (!choosingItem) {
						if (memberCursor > 0) {
							memberCursor--;
							handleEquipAction(menuPage);
						}
					} else if (listCursor > 0) {
						listCursor--;
						showItemInfo(menuPage);
					}
					break;
				case 3:
					if (!choosingItem && memberCursor > 0)
						memberCursor--;
					if (choosingItem)
						dialogMode = (byte) (dialogMode == 0 ? 1 : 0);
					break;
				default:
					break;
				}
			} else if (isRightPressed()) {
				switch (menuPage) {
				case 0:
				case 1:
				case 4:
					if (!choosingItem) {
						// memberCursor is bounded by the party size in partyMembers.
						if (memberCursor < partyMembers.size - 1) {
							memberCursor++;
							handleEquipAction(menuPage);
						}
					} else {
						// The upper bound is the last index of the candidate list for the open
						// page. On page 0 it stays 0, so listCursor does not move there.
						int lastIndex = 0;
						if (menuPage == 1)
							lastIndex = equipCandidates.length - 1;
						if (menuPage == 4)
							lastIndex = stoneCandidates.length - 1;
						if (listCursor < lastIndex) {
							listCursor++;
							showItemInfo(menuPage);
						}
					}
					break;
				case 3:
					if (!choosingItem && memberCursor < partyMembers.size - 1)
						memberCursor++;
					if (choosingItem)
						dialogMode = (byte) (dialogMode == 0 ? 1 : 0);
					break;
				default:
					break;
				}
			} else if (isUpPressed()) {
				switch (menuPage) {
				case 1:
				case 4:
					if (!choosingItem) {
						// Equipment and stone rows wrap over 0 to 2, the three slots the paint
						// code draws.
						rowCursor = (byte) (rowCursor == 0 ? 2 : rowCursor - 1);
						handleEquipAction(menuPage);
					}
					break;
				case 3:
					if (!choosingItem && bagItems != null)
						rowCursor = (byte) (rowCursor > 0 ? rowCursor - 1 : 0);
					break;
				case 5:
					// System entries run 0 to 5 and wrap. Entry 2 is skipped when quickSaveUnlocked is false,
					// to 1 going up and to 3 going down.
					rowCursor = (byte) (rowCursor == 0 ? 5 : rowCursor - 1);
					if (!quickSaveUnlocked && rowCursor == 2)
						rowCursor = 1;
					break;
				default:
					break;
				}
			} else if (isDownPressed()) {
				switch (menuPage) {
				case 1:
				case 4:
					if (!choosingItem) {
						rowCursor = (byte) (rowCursor == 2 ? 0 : rowCursor + 1);
						handleEquipAction(menuPage);
					}
					break;
				case 3:
					if (!choosingItem && bagItems != null)
						rowCursor = (byte) (rowCursor < (byte) (bagItems.length - 1) ? rowCursor + 1
								: bagItems.length - 1);
					break;
				case 5:
					rowCursor = (byte) (rowCursor == 5 ? 0 : rowCursor + 1);
					if (!quickSaveUnlocked && rowCursor == 2)
						rowCursor = 3;
					break;
				default:
					break;
				}
			} else if (isAnyKeyPressed()) {
				// The selected member's sprite id picks the row in equippedItemIds and equippedStoneIds.
				int slotIndex = getPartyMember(memberCursor).spriteId;
				switch (menuPage) {
				case 1:
					if (!choosingItem) {
						equipCandidates = findEquippableItems();
						if (equipCandidates != null) {
							choosingItem = true;
							showItemInfo(menuPage);
						} else if (equippedItemIds[slotIndex][rowCursor] != -1)
							showUnequipMenu();
						else
							scriptRunner.showMessage("没有可以装备的武器或防具", 0, true, false);
					} else
						showEquipMenu();
					break;
				case 3:
					if (!choosingItem) {
						if (bagItems != null) {
							choosingItem = true;
							dialogMode = 0;
							showItemInfo(3);
						}
					} else {
						// Leaving choosingItem first returns the bag to list level whatever the
						// choice does.
						choosingItem = false;
						switch (dialogMode) {
						case 0: {
							byte itemId = bagItems[rowCursor];
							// Items 0 to 37 act by their type. Types 5 and 7 apply to every party
							// member. Other types go to screen 8, where handleItemTargetInput picks one
							// target.
							if (itemId <= 37) {
								// Types 4 and 6 go to the target screen. Types 5 and 7 reach the
								// whole party.
								if (getItemStat(itemId, 2) != 5 && getItemStat(itemId, 2) != 7) {
									state = 8;
									break;
								}
								// Each member's call takes one, so all but one are put back first.
								inventory[itemId] += partyMembers.size - 1;
								for (int k = 0; k < partyMembers.size; k++)
									applyItemEffect(((ActionSlot) partyMembers.getById(k)).spriteId, itemId);
							} else if (itemId == 41)
								useEyeItem();
							else
								scriptRunner.showMessage("无法使用", 0, true, false);
							break;
						}
						default:
							break;
						}
					}
					break;
				case 4:
					if (!choosingItem) {
						stoneCandidates = findEquippableStones();
						if (stoneCandidates != null) {
							choosingItem = true;
							showItemInfo(menuPage);
						} else if (equippedStoneIds[slotIndex][rowCursor] != -1)
							showUnequipMenu();
						else
							scriptRunner.showMessage("没有可以装备的魔石", 0, true, false);
					} else
						showEquipMenu();
					break;
				case 5:
					// System entries: 0 resume, 1 load, 2 save, 3 sound, 4 help, 5 back to the
					// title.
					switch (rowCursor) {
					case 0:
						clearImages();
						pageOpen = false;
						state = 18;
						// swap each timer between a timestamp and an elapsed duration
						for (int k = 0; k < defeatedNpcs.size; k++) {
							ActionSlot buff = (ActionSlot) defeatedNpcs.getById(k);
							buff.expireTime = (System.currentTimeMillis() - buff.expireTime);
						}
						break;
					case 1:
						pageOpen = false;
						showLoadMenu();
						rowCursor = 0;
						break;
					case 2:
						pageOpen = false;
						showSaveMenu();
						rowCursor = 0;
						// Saving also turns the timestamps back into durations, because the save
						// path leaves the status menu too.
						for (int k = 0; k < defeatedNpcs.size; k++) {
							ActionSlot buff = (ActionSlot) defeatedNpcs.getById(k);
							buff.expireTime = (System.currentTimeMillis() - buff.expireTime);
						}
						break;
					case 3:
						showSoundMenu();
						break;
					case 4:
						// Help text is wrapped to 240 - wrapMargin - 20 pixels. For example, a
						// wrapMargin of 40 gives 180.
						creditLines = wrapText(helpTexts[0], 240 - wrapMargin - 20);
						scrollOffset = 0;
						creditsFinished = false;
						state = 3;
						helpScrolled = false;
						break;
					case 5:
						pageOpen = false;
						// exitToMenu(0) reloads the title menu and ends in state 1.
						state = -1;
						rowCursor = 0;
						GraphicsUtil.printFreeMemory();
						exitToMenu(0);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * This chooses which member receives the bag item at bagItems[rowCursor]. Back returns to
	 * screen 7.
	 */
	void handleItemTargetInput() {
		if (isLeftPressed()) {
			if (memberCursor > 0)
				memberCursor--;
		} else if (isRightPressed()) {
			if (memberCursor < partyMembers.size - 1)
				memberCursor++;
		} else if (isAnyKeyPressed()) {
			byte itemId = bagItems[rowCursor];
			// applyItemEffect returns to screen 7 outside battle and takes one from the inventory.
			applyItemEffect(getPartyMember(memberCursor).spriteId, itemId);
		} else if (isBackPressed())
			state = 7;
	}

	/**
	 * Item type (stat 2) 4 or 5 adds stats 7 and 8 as flat amounts to current values 0 and 1.
	 * Types 6 or 7 add them as percentages of maxima 6 and 7; for example 30 with a maximum of 500
	 * adds 30 * 500 / 100 = 150. Item 37 refills both, and the results are capped at the maxima.
	 */
	void applyItemEffect(int heroIndex, int itemId) {
		if (getItemStat(itemId, 2) == 4 || getItemStat(itemId, 2) == 5) {
			stats[heroIndex][0] += getItemStat(itemId, 7);
			stats[heroIndex][1] += getItemStat(itemId, 8);
		}
		if (getItemStat(itemId, 2) == 6 || getItemStat(itemId, 2) == 7) {
			stats[heroIndex][0] += getItemStat(itemId, 7) * stats[heroIndex][6] / 100;
			stats[heroIndex][1] += getItemStat(itemId, 8) * stats[heroIndex][7] / 100;
		}
		if (itemId == 37) {
			stats[heroIndex][0] = stats[heroIndex][6];
			stats[heroIndex][1] = stats[heroIndex][7];
		}
		if (stats[heroIndex][0] > stats[heroIndex][6])
			stats[heroIndex][0] = stats[heroIndex][6];
		if (stats[heroIndex][1] > stats[heroIndex][7])
			stats[heroIndex][1] = stats[heroIndex][7];
		if (!isBattle)
			state = 7;
		else
			battle.applyItemEffect(heroIndex, itemId);
		inventory[itemId]--;
		// Once an item runs out, the bag list is rebuilt and the cursor pulled back onto its last
		// entry, or the list becomes null when it is empty.
		if (inventory[itemId] <= 0) {
			bagItems = findEligibleItems();
			if (bagItems != null && rowCursor > bagItems.length - 1)
				rowCursor = (byte) (bagItems.length - 1);
		}
	}

	/**
	 * Starts the eye view: remembers the position, swaps to the eye sprite, leaves the menu for
	 * the map, sets the script variable eye to 1 and uses one item 41.
	 */
	void useEyeItem() {
		eyeViewActive = true;
		spriteIndex = 1;
		eyeReturnX = hero.posX;
		eyeReturnY = hero.posY;
		reloadHeroSprite();
		clearImages();
		state = 18;
		ScriptRunner.variableValues[ScriptRunner.indexOfVariable("eye")] = 1;
		inventory[41]--;
		if (inventory[41] <= 0) {
			bagItems = findEligibleItems();
			if (bagItems != null && rowCursor > bagItems.length - 1)
				rowCursor = (byte) (bagItems.length - 1);
		}
	}

	/**
	 * availableCounts is inventory minus the copies equipped by all three roles. An item equipped
	 * in two slots counts twice.
	 */
	void refreshAvailableCounts() {
		int i;
		for (i = 0; i < availableCounts.length; i++)
			availableCounts[i] = inventory[i];
		for (i = 0; i < 3; i++)
			for (int k = 0; k < 5; k++)
				if (equippedItemIds[i][k] >= 0)
					availableCounts[equippedItemIds[i][k]]--;
	}

	/**
	 * This does the same as refreshAvailableCounts for magic stones: stoneCounts less the entries
	 * in equippedStoneIds, written into availableStoneCounts.
	 */
	void refreshMagicCounts() {
		int i;
		for (i = 0; i < stoneCounts.length; i++)
			availableStoneCounts[i] = stoneCounts[i];
		for (i = 0; i < 3; i++)
			for (int k = 0; k < 5; k++)
				if (equippedStoneIds[i][k] >= 0)
					availableStoneCounts[equippedStoneIds[i][k]]--;
	}

	/**
	 * Drops the status menu images. tileImage, panelImage and arrowLeft are kept, and loadImages
	 * loads those three only when they are null.
	 */
	void clearImages() {
		buttonImage = null;
		frameImage = null;
		roleNameImage = null;
		panelImage = null;
		classIcons = null;
		iconImage = null;
		imgTitle = null;
		frameImage2 = null;
		attributeIconImage = null;
		battle.fightIconImage = null;
		imgBorder = null;
		gemIcons = null;
		imgEnemy = null;
		iconImage2 = null;
		animatedCursor = null;
		armIconImage = null;
		imgGem = null;
		imgEffect = null;
		digitsImage = null;
		imgBox = null;
		GraphicsUtil.printFreeMemory();
	}

	/**
	 * Loads the status menu images and opens the menu on tab 0, with the map (18) as
	 * previousState.
	 */
	void loadImages() {
		buttonImage = loadImage("menuword", 1);
		frameImage = loadImage("optionbg", 1);
		if (tileImage == null)
			tileImage = loadImage("tile", 1);
		if (panelImage == null)
			panelImage = loadImage("rolehead0", 1);
		roleNameImage = loadImage("rolename", 1);
		classIcons = loadImage("role", 1);
		digitsImage = loadImage("num", 1);
		iconImage = loadImage("sign", 1);
		attributeIconImage = loadImage("attributeicon", 1);
		battle.fightIconImage = loadImage("fightIcon", 1);
		imgBorder = loadImage("stoneframe", 1);
		gemIcons = loadImage("uiicon", 1);
		imgEnemy = loadImage("label", 1);
		if (arrowLeft == null)
			arrowLeft = loadImage("arrow_l", 1);
		animatedCursor = loadImage("dynamicframe", 1);
		armIconImage = loadImage("armicon", 1);
		imgGem = loadImage("word", 1);
		imgEffect = loadImage("magicstone", 1);
		previousState = 18;
		state = 7;
		menuPage = 0;
	}

	/**
	 * Called on each tab change. The bag tab rebuilds bagItems and puts the cursor at 0. The
	 * system tab loads its label strip into imgBox, which drawMenuItems draws from.
	 */
	void refreshPage() {
		baseTextY = mpBar = (panelWidth - 6) >> 1;
		imgBox = null;
		switch (menuPage) {
		case 3:
			bagItems = findEligibleItems();
			rowCursor = 0;
			break;
		case 5:
			imgBox = loadImage("systemword", 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Three-entry action menu: equip, unequip and cancel. onMenuAction maps its choices.
	 */
	void showEquipMenu() {
		String[] strings = { "装备", "卸下", "取消" };
		equipActionMenu = new MenuList(null, strings, 0, baseY + panelHeight * 2 / 3, 3, 1,
				smallFont.stringWidth(strings[0]) + 10);
		equipActionMenu.centerX();
		equipActionMenu.centerY();
		equipActionMenu.drawFrame = true;
		equipActionMenu.activate();
		state = 9;
	}

	void showUnequipMenu() {
		String[] strings = { "卸下", "取消" };
		equipActionMenu = new MenuList(null, strings, 0, baseY + panelHeight * 2 / 3, 2, 1,
				smallFont.stringWidth(strings[0]) + 10);
		equipActionMenu.centerX();
		equipActionMenu.centerY();
		equipActionMenu.drawFrame = true;
		equipActionMenu.activate();
		state = 9;
	}

	/**
	 * Task list with taskCount rows of which only the first is labelled, showing up to four rows.
	 * The task text box comes from showItemInfo(5).
	 */
	void showStoryMenu() {
		String[] strings = new String[taskCount];
		strings[0] = "剧情及任务";
		taskMenu = new MenuList(null, strings, 0, baseY + 48, strings.length >= 4 ? 4 : strings.length, 1, 130);
		taskMenu.centerX();
		taskMenu.activate();
		taskMenu.fullBackground = true;
		taskMenu.bgIndex = 4;
		showItemInfo(5);
		previousState = 18;
		state = 20;
	}

	void showSaveMenu() {
		// readSaveSlot refreshes purchaseLabels for all three slots before the menu is built from
		// that array.
		for (int i = 0; i < 3; i++)
			readSaveSlot(i);
		saveSlotMenu = new MenuList(null, purchaseLabels, 0, 0, 3, 1, 170);
		saveSlotMenu.leftAlign = true;
		saveSlotMenu.fullBackground = true;
		saveSlotMenu.bgIndex = 4;
		saveSlotMenu.centerY();
		saveSlotMenu.centerX();
		saveSlotMenu.activate();
		// This keeps the current screen in previousState before switching to screen 6.
		previousState = state;
		state = 6;
	}

	void showSoundMenu() {
		// Built with one item, which updateVolumeLabel fills with the current volume.
		volumeMenu = new MenuList(null, soundLabel, 0, 0, 1, 1, 110);
		updateVolumeLabel();
		volumeMenu.fullBackground = true;
		volumeMenu.bgIndex = 4;
		volumeMenu.centerY();
		volumeMenu.centerX();
		volumeMenu.activate();
		previousState = state;
		state = 33;
	}

	void showSynthMenu() {
		String[] strings = { "合成", "说明", "取消" };
		// Crafting confirmation opened from the stone list. onMenuAction reads the stone from
		// stoneMenu and the action from this menu.
		craftActionMenu = new MenuList(null, strings, 0, 0, 3, 1, 50);
		craftActionMenu.centerY();
		craftActionMenu.centerX();
		craftActionMenu.activate();
		craftActionMenu.drawFrame = true;
		previousState = 103;
		state = 102;
	}

	void showStoneMenu() {
		stoneMenu = new MenuList(null, stoneNames, 0, 0, 3, 1, 70);
		stoneMenu.centerY();
		stoneMenu.centerX();
		stoneMenu.activate();
		stoneMenu.drawFrame = true;
		previousState = 18;
		state = 103;
	}

	/**
	 * Revive prompt in state 116. Row 0 shows the revive offer and row 1 ends the game.
	 */
	void showReviveMenu() {
		String[] strings = new String[2];
		strings[0] = "即时复活";
		strings[1] = "退出游戏";
		reviveMenu = new MenuList(null, strings, 0, 40, 2, 1, 100);
		reviveMenu.drawFrame = true;
		reviveMenu.centerX();
		state = 116;
	}

	/**
	 * The SMS store, opened from the task list's entry; back returns to the map.
	 */
	void showStoreMenu() {
		// Shows six of the store entries at a time. Entry 9 is relabelled with the current state
		// of the encounter toggle.
		storeMenu = new MenuList(null, storeMenuItems, 0, 0, 6, 1, 120);
		storeMenu.items[9] = encounterEnabled ? "遇敌开关(已开启)" : "遇敌开关(已关闭)";
		storeMenu.fullBackground = true;
		storeMenu.bgIndex = 4;
		storeMenu.centerY();
		storeMenu.centerX();
		storeMenu.activate();
		taskMenu = null;
		messageBox = null;
		state = 114;
	}

	/**
	 * The UI coin screen, the store's first entry; its last entry and back return to the store.
	 */
	void showCoinMenu() {
		coinMenu = new MenuList(null, uiCoinMenu, 0, 40, uiCoinMenu.length, 1, 100);
		coinMenu.drawFrame = true;
		coinMenu.centerX();
		state = 125;
	}

	/**
	 * Story unlock prompt in state 117. Row 0 shows offer 19.
	 */
	void showYesNoMenu() {
		String[] strings = new String[2];
		strings[0] = "是";
		strings[1] = "否";
		storyUnlockMenu = new MenuList(null, strings, 0, 40, 2, 1, 100);
		storyUnlockMenu.drawFrame = true;
		storyUnlockMenu.centerX();
		state = 117;
	}

	void showBuyMenu() {
		storeOptionMenu = new MenuList(null, buyMenuLabels, 95, 40, 3, 1, 50);
		storeOptionMenu.drawFrame = true;
		storeOptionMenu.centerX();
		state = 115;
	}

	void showShopMenu() {
		// Shows three of the eight stone-shop entries at a time.
		storeOptionMenu = new MenuList(null, elementShopItems, 95, 40, 3, 1, 50);
		storeOptionMenu.drawFrame = true;
		storeOptionMenu.centerX();
		state = 115;
	}

	void showEncounterToggleMenu() {
		if (encounterEnabled) {
			String[] strings = { "关闭遇敌开关", "说明", "返回" };
			storeOptionMenu = new MenuList(null, strings, 95, 40, 3, 1, 50);
		} else {
			String[] strings = { "开启遇敌开关", "说明", "返回" };
			storeOptionMenu = new MenuList(null, strings, 95, 40, 3, 1, 50);
		}
		storeOptionMenu.drawFrame = true;
		storeOptionMenu.centerX();
		state = 115;
	}

	/**
	 * Builds the offer page for offer i and computes the paging. With fontHeight 16, lineCount =
	 * (320 - 16 - 23) / 16 = 17, and 40 lines give pageCount 40 / 17 = 2, so pages 0 to 2.
	 */
	void showSmsOffer(int i) {
		state = 110;
		smsOfferId = (byte) i;
		String string = new StringBuffer().append(smsOfferNames[smsOfferId]).append("\n\n")
				.append("点击“确定”，短信点播游戏秘籍，").append(smsOfferDescriptions[smsOfferId])
				.append("信息费1元/条（此处共需发1条，合计1元），不含通信费。客服：0000-00000000").toString();
		smsOfferLines = wrapText(string, 200);
		lineCount = (320 - fontHeight - 23) / fontHeight;
		if (smsOfferLines.length > lineCount)
			pageCount = smsOfferLines.length / lineCount;
		else
			pageCount = 0;
	}

	void showLoadMenu() {
		for (int i = 0; i < 3; i++)
			readSaveSlot(i);
		loadSlotMenu = new MenuList(null, purchaseLabels, 0, 0, 3, 1, 150);
		loadSlotMenu.fullBackground = true;
		loadSlotMenu.bgIndex = 4;
		loadSlotMenu.leftAlign = true;
		loadSlotMenu.centerY();
		loadSlotMenu.centerX();
		loadSlotMenu.activate();
		previousState = state;
		state = 5;
	}

	void showChoiceMenu() {
		choiceMenu = new MenuList(null, choiceLabels, 0, 40, choiceLabels.length, 1, 130);
		choiceMenu.centerX();
		choiceMenu.drawFrame = true;
		state = 101;
	}

	/**
	 * Equipment for the selected member and row: types 0 to 3 with a free copy, owned by that role
	 * or by 99 (any), whose type equals rowCursor, or type 3 for row 4. The result holds at most
	 * eight ids, the size of candidates, and is null when none match.
	 */
	byte[] findEquippableItems() {
		refreshAvailableCounts();
		int actorId = getPartyMember(memberCursor).spriteId;
		int count = 0;
		byte[] result = null;
		byte[] candidates = new byte[8];
		for (int i = 0; i < inventory.length; i++)
			if (getItemStat(i, 2) <= 3 && availableCounts[i] > 0 && (getItemStat(i, 1) == actorId || getItemStat(i, 1) == 99)
					&& (getItemStat(i, 2) == rowCursor && rowCursor < 4 || getItemStat(i, 2) == 3 && rowCursor == 4)) {
				candidates[count] = (byte) i;
				count++;
			}
		if (count > 0) {
			result = new byte[count];
			for (int i = 0; i < count; i++)
				result[i] = candidates[i];
		}
		return result;
	}

    /**
     * Lists the owned items whose group is not already equipped in another
     * slot of the selected actor.
     */
    byte[] findEquippableStones() {
	int actorId = getPartyMember(memberCursor).spriteId;
	refreshMagicCounts();
	int count = 0;
	byte result[] = null;
	byte candidates[] = new byte[18];
	for (int i = 0; i < 18; i++) {
	    if (availableStoneCounts[i] <= 0)
		continue;
	    // A stone is offered only when no other slot of this role holds one of the same group (id
	    // / 3). The slot being changed is skipped, so its own stone can be replaced by another of
	    // that group.
	    boolean groupTaken = false;
	    for (int j = 0; j < 5; j++)
		if (j != rowCursor && equippedStoneIds[actorId][j] >= 0
				&& equippedStoneIds[actorId][j] / 3 == i / 3)
		    groupTaken = true;

	    if (!groupTaken) {
		candidates[count] = (byte) i;
		count++;
	    }
	}

	if (count > 0) {
	    result = new byte[count];
	    for (int i1 = 0; i1 < count; i1++)
		result[i1] = candidates[i1];
	}
	return result;
    }

    /**
     * Records the hero's position and places each follower four entries
     * behind the previous one in that history.
     */
    void shiftHistory() {
	// Shifting from the end lets each row copy its older neighbour before that neighbour is
	// overwritten. The oldest row is dropped.
	for (int i = trailHistory.length - 1; i > 0; i--) {
	    trailHistory[i][0] = trailHistory[i - 1][0];
	    trailHistory[i][1] = trailHistory[i - 1][1];
	    trailHistory[i][2] = trailHistory[i - 1][2];
	}

	trailHistory[0][0] = hero.posX;
	trailHistory[0][1] = hero.posY;
	trailHistory[0][2] = hero.direction;
	// Entry 0 is the hero itself, so followers start at 1. Follower j reads entry j*4, so
	// trailHistory needs more than 4*(followers) rows; three characters need at least 9.
	for (int j = 1; j < partyMembers.getSize(); j++) {
	    ActionSlot actor = (ActionSlot) partyMembers.getById(j);
	    actor.posX = trailHistory[j * 4][0];
	    actor.posY = trailHistory[j * 4][1];
	    actor.direction = (byte) trailHistory[j * 4][2];
	    actor.moved = true;
	}

    }

    /**
     * Steps an actor when the way is free. When it is blocked, it waits out turnCooldown and then
     * tries a new random direction. Nothing happens while the script is in state 4, which loadMap
     * sets while rebuilding.
     */
    void updateActor(ActionSlot actor) {
	if (ScriptRunner.state == 4)
	    return;
	if (canMove(actor))
	    actor.moveOneStep(actor.direction);
	else if (turnCooldown > 0)
	    turnCooldown--;
	else {
	    randomizeDirection(actor, 1);
	    turnCooldown = 10;
	}
    }

    void animateActor(ActionSlot actor) {
	actor.moveWrapped(actor.direction);
    }

    /**
     * Shows the w x h region at (srcX, srcY) of image at (dstX, dstY) by clipping to the
     * destination and offsetting the whole image. The clip stays set afterwards.
     */
    public static void drawClippedImage(Graphics g, Image image,
	    int dstX, int dstY, int srcX, int srcY, int w, int h) {
	g.setClip(dstX, dstY, w, h);
	g.drawImage(image, dstX - srcX, dstY - srcY, 20);
    }

    /**
     * serviceRepaints waits for the pending paint, so the frame time measured in run includes
     * painting.
     */
    void refreshScreen() {
	repaint();
	serviceRepaints();
    }

    /**
     * Track 1 is bgmPath and track 2 the battle track. A loop count of -1 repeats the music, as in
     * playSound.
     */
    void loadMusic(int track) {
	if (volumeLevel > 0) {
	    if (musicPlayer != null) {
		musicPlayer.close();
		musicPlayer = null;
	    }
	    String path = null;
	    switch (track) {
	    case 1:
		path = bgmPath;
		break;

	    case 2:
		path = "/ft.mid";
		break;
	    }
	    musicPlayer = new MidiPlayer(path, -1);
	    musicPlayer.setVolume(volumeLevels[volumeLevel]);
	    musicPlayer.play();
	}
    }

    /**
     * Builds the path from type: 0 the root, 1 /gameRes/, 2 a /map prefix with no extension, 3
     * /action/. Names are lowercased first, only type 3 images are cached, and on an exception a 2
     * x 2 image is returned instead.
     */
    public static Image loadImage(String name, int type) {
	Image image = null;
	String path = null;
	name = name.toLowerCase();
	try {
	    switch (type) {
	    case 0:
		path = "/" + name + ".p";
		break;

	    case 1:
		path = "/gameRes/" + name + ".p";
		break;

	    case 2:
		path = "/map" + name;
		break;

	    case 3:
		path = "/action/" + name + ".p";
		break;
	    }
	    if (imageCache.containsKey(path)) {
		image = (Image) imageCache.get(path);
		if (image == null) {
		    image = GraphicsUtil.loadImageResource(path);
		    imageCache.put(path, image);
		}
	    } else {
		image = GraphicsUtil.loadImageResource(path);
		if (type == 3)
		    imageCache.put(path, image);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    image = Image.createImage(2, 2);
	}
	return image;
    }

    /**
     * Animation sets are cached per .a path. A cached set whose images were released gets them
     * reloaded from parts.
     */
    static AnimationSet loadAnimation(String name, String parts[]) {
	String path = "/action/" + name + ".a";
	AnimationSet animation;
	if (imageCache.containsKey(path)) {
	    animation = (AnimationSet) imageCache.get(path);
	    if (animation.images == null) {
		animation.images = new Image[parts.length];
		for (int i = 0; i < parts.length; i++)
		    animation.images[i] = loadImage(parts[i], 3);
	    }
	} else {
	    animation = AnimationSet.loadFromResource(path, parts);
	    imageCache.put(path, animation);
	}
	return animation;
    }

    /**
     * Releases every actor's sprite, including the hero's, and empties the actor pools and the
     * image cache. loadMap reloads the hero's sprite afterwards.
     */
    static void releaseResources() {
	for (int i = 0; i < actors.getSize(); i++)
	    ((ActionSlot) actors.getById(i)).release();

	actors.reset();
	partyMembers.reset();
	defeatedNpcs.reset();
	imageCache.clear();
	GraphicsUtil.printFreeMemory();
    }

    /**
     * Chooses the labels for the state. The left one is drawn at the bottom left and the right one
     * right-aligned, in black with a white outline.
     */
    void drawSoftKeys(Graphics g) {
	leftKey = null;
	rightKey = null;
	g.setClip(0, 0, 240, 320);
	switch (state) {
	case 7:
	case 20:
	case 101:
	case 102:
	case 103:
	case 108:
	case 109:
	case 111:
	case 112:
	case 127:
	    rightKey = "返回";
	    break;

	case 8:
	case 110:
	case 114:
	case 115:
	    leftKey = "确定";
	    rightKey = "返回";
	    break;

	case 11:
	    if (taskHintMode)
		rightKey = "返回";
	    break;

	case 18:
	    if (!eyeViewActive) {
		leftKey = "菜单";
		rightKey = "任务";
	    } else {
		rightKey = "返回";
	    }
	    break;
	}
	int y = 320 - fontHeight;
	g.setColor(colorBlack);
	if (leftKey != null)
	    drawOutlinedString(g, leftKey, 2, y - 2, -1, 0, smallFont);
	if (rightKey != null)
	    drawOutlinedString(g, rightKey, 240
		    - smallFont.stringWidth(rightKey) - 2, y - 2, -1, 0,
		    smallFont);
    }

    /**
     * Draws the actors sorted by their bottom edge, skipping layers 4, 9 and
     * 11; layer 7 is always drawn first.
     */
    void drawSortedActors(Graphics g) {
	int sortKeys[] = new int[actors.getSize()];
	int drawOrder[] = new int[actors.getSize()];
	for (int i = 0; i < sortKeys.length; i++) {
	    sortKeys[i] = ((ActionSlot) actors.getById(i)).posY
		    + ((ActionSlot) actors.getById(i)).sprite.canvasHeight;
	    if (((ActionSlot) actors.getById(i)).layer == 7)
		sortKeys[i] = -50;
	    drawOrder[i] = i;
	}

	// Selection sort on sortKeys that carries each actor index along in drawOrder, so the actor
	// with the lowest bottom edge is drawn first. For example, keys 120, 80 and -50 give the draw
	// order 2, 1, 0.
	for (int j = 0; j < actors.getSize() - 1; j++) {
	    int minKey = sortKeys[j];
	    int minIndex = drawOrder[j];
	    int minPos = j;
	    for (int next = j + 1; next < actors.getSize(); next++)
		if (sortKeys[next] < minKey) {
		    minKey = sortKeys[next];
		    minIndex = drawOrder[next];
		    minPos = next;
		}

	    sortKeys[minPos] = sortKeys[j];
	    sortKeys[j] = minKey;
	    drawOrder[minPos] = drawOrder[j];
	    drawOrder[j] = minIndex;
	}

	for (int k = 0; k < drawOrder.length; k++) {
	    ActionSlot actor = (ActionSlot) actors.getById(drawOrder[k]);
	    if (actor.layer == 4 || actor.layer == 9 || actor.layer == 11)
		continue;
	    // Off-screen actors are skipped. isOnScreen also refreshes their bounds for this frame.
	    if (isOnScreen(actor)) {
		actor.draw(g, actor.posX + cameraX, actor.posY + cameraY);
		if (actor.visible) {
		    // speech bubble above the actor
		    AnimationSet bubble = loadAnimation("bq",
			    new String[] { "bq" });
		    // The bubble is centred on the sprite and placed 20 px above the height of its first
		    // frame's bounding box.
		    int bubbleX = (cameraX + actor.posX)
			    + (actor.sprite.canvasWidth >> 1)
			    - (bubble.canvasWidth >> 1);
		    int bubbleY = ((cameraY + actor.posY)
			    - actor.sprite.sprites[0].boundingBox.height
			    - bubble.canvasHeight - 20);
		    int bubbleRow = actor.bubbleAction;
		    // frameIndex must stay below the frame count of row bubbleAction; frameIndexLimit exposes
		    // that count for whoever advances frameIndex.
		    frameIndexLimit = (byte) bubble.actions[bubbleRow].count;
		    bubble.draw(g, bubble.actions[bubbleRow].spriteIndices[frameIndex],
			    bubbleX, bubbleY);
		}
	    }
	}

    }

    /**
     * Draws the actors on layer 9.
     */
    void drawEffectLayer(Graphics g) {
	// Layer 9 actors are drawn in pool order. The sort keys are filled but not sorted.
	int sortKeys[] = new int[actors.getSize()];
	int drawOrder[] = new int[actors.getSize()];

	for (int i = 0; i < sortKeys.length; i++) {
	    sortKeys[i] = ((ActionSlot) actors.getById(i)).posY
		    + ((ActionSlot) actors.getById(i)).sprite.canvasHeight;
	    drawOrder[i] = i;
	}

	for (int k = 0; k < drawOrder.length; k++) {
	    ActionSlot actor = (ActionSlot) actors.getById(drawOrder[k]);
	    if (actor.layer == 9) {
		if (isOnScreen(actor))
		    actor.draw(g, actor.posX + cameraX, actor.posY + cameraY);
	    }
	}
    }

    /**
     * Draws the actors on layer 11.
     */
    void drawOverlayLayer(Graphics g) {
	int sortKeys[] = new int[actors.getSize()];
	int drawOrder[] = new int[actors.getSize()];

	for (int i = 0; i < sortKeys.length; i++) {
	    sortKeys[i] = ((ActionSlot) actors.getById(i)).posY
		    + ((ActionSlot) actors.getById(i)).sprite.canvasHeight;
	    drawOrder[i] = i;
	}

	for (int k = 0; k < drawOrder.length; k++) {
	    ActionSlot actor = (ActionSlot) actors.getById(drawOrder[k]);
	    if (actor.layer == 11) {
		if (isOnScreen(actor))
		    actor.draw(g, actor.posX + cameraX, actor.posY + cameraY);
	    }
	}

    }

    /**
     * Draws the actors on layer 0.
     */
    void drawGroundLayer(Graphics g) {
	int sortKeys[] = new int[actors.getSize()];
	int drawOrder[] = new int[actors.getSize()];

	for (int i = 0; i < sortKeys.length; i++) {
	    sortKeys[i] = ((ActionSlot) actors.getById(i)).posY
		    + ((ActionSlot) actors.getById(i)).sprite.canvasHeight;
	    drawOrder[i] = i;
	}

	for (int k = 0; k < drawOrder.length; k++) {
	    ActionSlot actor = (ActionSlot) actors.getById(drawOrder[k]);
	    if (actor.layer == 0) {
		if (isOnScreen(actor))
		    actor.draw(g, actor.posX + cameraX, actor.posY + cameraY);
	    }
	}
    }

    /**
     * Circle burst: three ellipses 2 px apart, centred near the screen. Because of the
     * post-decrements and the +30, the size grows by 28 per paint, so 40 x 20 becomes 68 x 48. Arc
     * burst: three quarter arcs that shrink by 10 per paint. Both stop when burstTimer runs out.
     */
    public void drawBursts(Graphics g) {
	if (hero != null && circleBurstActive) {
	    g.setClip(0, 0, tileMap.width, tileMap.height);

	    g.setColor(colorBlack);
	    g.drawArc((240 - hero.boundsWidth - ringWidth + 20) >> 1,
		    ((320 - hero.boundsHeight - ringHeight) >> 1),
		    ringWidth, ringHeight, 5, 360);

	    g.setColor(189, 190, 189);
	    g.drawArc((240 - hero.boundsWidth - ringWidth + 18) >> 1,
		    ((320 - hero.boundsHeight - ringHeight) >> 1),
		    ringWidth--, ringHeight--, 5, 360);

	    g.setColor(255, 255, 255);
	    g.drawArc((240 - hero.boundsWidth - ringWidth + 16) >> 1,
		    ((320 - hero.boundsHeight - ringHeight) >> 1),
		    ringWidth--, ringHeight--, 5, 360);
	    ringWidth += 30;
	    ringHeight += 30;
	    if (ringWidth > 400) {
		ringWidth = 40;
		ringHeight = 20;
	    }
	    if (burstTimer > 0)
		burstTimer--;
	    else
		circleBurstActive = false;
	}
	if (hero != null && arcBurstActive) {
	    g.setClip(0, 0, tileMap.width, tileMap.height);

	    g.setColor(colorWhite);
	    g.drawArc(115, 155, arcSize, arcSize, 0, -90);
	    g.drawArc(112, 152, arcSize, arcSize, 0, -90);
	    g.drawArc(110, 150, arcSize, arcSize, 0, -90);
	    arcSize -= 10;
	    if (arcSize < 0)
		arcSize = 200;
	    if (burstTimer > 0)
		burstTimer--;
	    else
		arcBurstActive = false;
	}
    }

    public void paint(Graphics g) {
	drawFrame(g);
    }

    /**
     * Paints one frame: the map screens draw the map and actors first, then come the battle, the
     * HUD, the layer for the current screen, the soft keys and the white flash.
     */
    public void drawFrame(Graphics g) {
	g.setFont(smallFont);
	// The tile map takes the world position of the view, the negated camera offsets.
	if (tileMap != null)
	    tileMap.setOrigin(-cameraX, -cameraY);
	switch (state) {
	case 1:
	    drawMenu(g);
	    break;

	case 7:
	case 8:
	case 10:
	case 11:
	case 12:
	case 13:
	case 18:
	case 23:
	case 101:
	case 102:
	case 103:
	case 109:
	case 111:
	case 112:
	case 114:
	case 115:
	case 116:
	case 117:
	case 125:
	case 126:
	    // In battle the map is skipped, since the battle paints over everything.
	    if (isBattle || state == 33 && previousState == 1)
		break;
	    // With particleEffectType set, a new emitter of particlesPerEmitter particles is added every 8th tick of uiTick.
	    if (particleEffectType > 0 && uiTick % 8 == 0) {
		ParticleEmitter emitter = new ParticleEmitter(effectImages,
			particlesPerEmitter, 0);
		if (particleEffectType == 1) {
		    for (int i1 = 0; i1 < particlesPerEmitter; i1++) {
			// x lies within the screen, except that edgeRoll 0 puts it just left of it (0 to -63)
			// and 3 just right of it (240 to 303), one chance in four each. y starts 1 to 59 px
			// above the top.
			int spawnX = Math.abs(random.nextInt() % 240);
			int edgeRoll = Math.abs(random.nextInt() % 4);
			if (edgeRoll == 0)
			    spawnX = -Math.abs(random.nextInt() % 64);
			else if (edgeRoll == 3)
			    spawnX = Math.abs(random.nextInt() % 64) + 240;
			emitter.spawn(i1, spawnX, random.nextInt() % 30 - 30,
				-(Math.abs(random.nextInt() % 3) + 1), 8, 160);
		    }

		} else if (particleEffectType == 2) {
		    for (int j1 = 0; j1 < particlesPerEmitter; j1++)
			emitter.spawn(j1, 240, -320
				+ Math.abs(random.nextInt() % 640),
				-(Math.abs(random.nextInt() % 2) + 6), 4 - j1 % 2,
				160);

		}
		particleEmitters.add(emitter);
	    }

	    // Layer order, back to front: map lower layer, bursts, sorted actors, map upper layer,
	    // layer 11, layer 9, then layer 0 only when eyeViewActive.
	    g.setColor(colorBlack);
	    g.fillRect(0, 0, 240, 320);
	    if (tileMap != null)
		tileMap.drawLower(g, 0, 0);
	    drawBursts(g);
	    drawSortedActors(g);
	    if (tileMap != null)
		tileMap.drawUpper(g, 0, 0);
	    drawOverlayLayer(g);
	    drawEffectLayer(g);
	    if (eyeViewActive)
		drawGroundLayer(g);
	    if (dimScreen)
		GraphicsUtil.fillRectAlpha(g, colorBlackAlpha99, 0, 0,
			240, 320);
	    if (currentMapName != null)
		drawOutlinedString(g, currentMapName, 240
			- smallFont.stringWidth(currentMapName) - 3, 2, 0,
			colorYellow, smallFont);

	    if (mapTickCount > 150 && state == 18) {
		// The message scrolls up 2 px per frame once mapTickCount passes 150 on screen 18.
		tipScrollX -= 2;
		drawScrollingText(g, messageLines, smallFont, tipScrollX);
	    }
	    if (fadeToBlack) {
		g.setColor(colorBlack);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
	    }
	    break;
	}
	for (int i = 0; i < particleEmitters.getSize(); i++)
	    ((ParticleEmitter) particleEmitters.getById(i)).render(g);

	// The battle paints on black over whatever was drawn before.
	if (isBattle) {
	    g.setColor(colorBlack);
	    g.fillRect(0, 0, 240, 320);
	    battle.paint(g);
	}
	if (hudVisible && tileMap != null) {
	    // The bar images load on first use.
	    if (battle.scheduleImage == null)
		battle.scheduleImage = loadImage("schedule", 1);
	    if (battle.fightSignImage == null)
		battle.fightSignImage = loadImage("fightsign", 1);
	    paintPortraitBar(g);
	    if (battleTurn == 11)
		scriptRunner.loadScript("/end.s");
	}
	switch (state) {
	case 0:
	    g.setColor(colorBlack);
	    g.fillRect(0, 0, 240, 320);
	    if (logoImage != null)
		g.drawImage(logoImage, (240 - logoImage.getWidth()) / 2,
			(320 - logoImage.getHeight()) / 2, 20);
	    break;

	case 2:
	    paintGauge(g);
	    break;

	case 3:
	    drawHelpScroll(g);
	    break;

	case 4:
	    drawIntroScroll(g);
	    break;

	case 5:
	    loadSlotMenu.paint(g);
	    drawFooter(g);
	    break;

	case 6:
	    saveSlotMenu.paint(g);
	    drawFooter(g);
	    break;

	case 7:
	case 8:
	case 9:
	    paintMain(g);
	    if (equipActionMenu != null)
		equipActionMenu.paint(g);
	    break;

	case 10:
	    drawMessage(g, 260, 60);
	    break;

	case 11:
	    if (battle.skillMenu != null && !isBattle)
		drawEmpty(g);
	    // A message opened from the status screen is drawn over it.
	    if (previousState == 7)
		paintMain(g);
	    if (previousState == 9) {
		paintMain(g);
		equipActionMenu.paint(g);
	    }
	    if (messagePanel != null) {
		if (clearScreen) {
		    g.setColor(colorBlack);
		    g.setClip(0, 0, 240, 320);
		    g.fillRect(0, 0, 240, 320);
		}
		if (messagePanelLines.length > 0)
		    messagePanel.paint(g);
		if (taskHintMode)
		    drawSoftKeys(g);
	    }
	    break;

	case 12:
	    drawSoftKeys(g);
	    break;

	case 13:
	    if (clearScreen) {
		g.setColor(colorBlack);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
	    }
	    drawBackground(g);
	    break;

	case 20:
	    drawPanel(g);
	    break;

	case 33:
	    volumeMenu.paint(g);
	    drawFooter(g);
	    break;

	case 101:
	    if (choiceMenu != null)
		choiceMenu.paint(g);
	    break;

	case 102:
	    craftActionMenu.paint(g);
	    break;

	case 103:
	    stoneMenu.paint(g);
	    break;

	case 109:
	    itemShop.tabMenu.paint(g);
	    break;

	case 110:
	    drawSmsOffer(g);
	    break;

	case 111:
	case 112: {
	    itemShop.itemMenu.paint(g);
	    if (itemShop.shopMenu != null)
		itemShop.shopMenu.paint(g);
	    g.setColor(colorYellow);
	    String s = "当前持有" + playerMoney + " 两";
	    g.drawString(s, (240 - smallFont.stringWidth(s)) - 6,
		    (320 - fontHeight) - 3, 20);
	    break;
	}
	case 114:
	    if (storeMenu != null)
		storeMenu.paint(g);
	    break;

	case 115:
	    if (storeOptionMenu != null)
		storeOptionMenu.paint(g);
	    break;

	case 116:
	    if (reviveMenu != null)
		reviveMenu.paint(g);
	    break;

	case 117:
	    if (storyUnlockMenu != null)
		storyUnlockMenu.paint(g);
	    break;

	case 124:
	    drawSending(g);
	    break;

	case 125:
	    if (coinMenu != null)
		coinMenu.paint(g);
	    break;

	case 126:
	    g.drawImage(backgroundImage, (240 - backgroundImage
		    .getWidth()) >> 1, 8, 0);
	    drawNineSlice(g, bottomPanel, 0, 0, 240, backgroundImage
		    .getHeight() + 16, 9);
	    drawTiledFrame(g, gmBgFrame, 0, 178, 240, 142, 0, false);
	    // The skip label blinks off on every fifteenth animTick.
	    if (animTick % 15 != 0)
		drawOutlinedString(g, "跳过", (240
			- smallFont.stringWidth("跳过")) - 5, (320
			- fontHeight - 2), colorWhite, 0, smallFont);

	    drawIntroScroll(g);
	    break;

	case 127:
	    g.setColor(colorBlack);
	    g.setClip(0, 0, 240, 320);
	    g.fillRect(0, 0, 240, 320);
	    g.setColor(colorWhite);
	    g.drawString("暂停", 110, 160, 0);
	    drawSoftKeys(g);
	    break;
	}
	drawSoftKeys(g);
	if (flashScreen && damageDealt % 2 == 0) {
	    g.setColor(colorWhite);
	    g.setClip(0, 0, 240, 320);
	    g.fillRect(0, 0, 240, 320);
	}
	// The clip is reset so the next frame starts with the full screen.
	g.setClip(0, 0, 240, 320);
	g.setColor(255);
    }
	/**
	 * HUD progress bar at the left edge: scheduleImage segments from y 5 to pixelHeight / 10 + 5
	 * with end caps, a marker at the hero's boundsY on the same 1 / 10 scale, and a second marker
	 * at battleTurn.
	 */
	void paintPortraitBar(Graphics g)
	{
		// fightSignImage holds four cells. Cell 0 marks the hero and cell 3 marks battleTurn.
		int signW = this.battle.fightSignImage.getWidth() / 4;
		int signH = this.battle.fightSignImage.getHeight();
		int barW = this.battle.scheduleImage.getWidth();
		int barH = this.battle.scheduleImage.getHeight();
		// One scheduleImage segment per step from 5 to tileMap.pixelHeight / 10 + 5; a height of 300
		// gives 35 segments, ending at 39.
		for (int segment = 0; segment < this.tileMap.pixelHeight / 10 + 5; segment++)
			GraphicsUtil.drawRotatedImage(g, this.battle.scheduleImage, 10, 0, barW - 10, barH, 5, 5, 5 + segment);
		GraphicsUtil.drawRotatedImage(g, this.battle.scheduleImage, 0, 0, barW, barH, 5, 5, 5);

		GraphicsUtil.drawRotatedImage(g, this.battle.scheduleImage, 0, 0, barW, barH, 6, 5, this.tileMap.pixelHeight / 10 + 5);

		// Same /10 + 5 scale as the bar, so the hero marker lines up with it; boundsY 150 puts it
		// at 20.
		GraphicsUtil.drawRotatedImage(g, this.battle.fightSignImage, 0, 0, signW, signH, 0, 0, this.hero.boundsY / 10 + 5);

		GraphicsUtil.drawRotatedImage(g, this.battle.fightSignImage, signW * 3, 0, signW, signH, 0, (this.battle.scheduleImage.getWidth() >> 1) + 5, this.battleTurn);
	}

	/**
	 * Loading screen: a bar filled to lastCommandPc / scriptLength of 240 px, the percentage, a
	 * walking sprite at the fill edge and the tip ticker. scriptLength must not be 0. For example,
	 * 30 of 120 fills 60 px and shows 25%.
	 */
	void paintGauge(Graphics g) {
		g.setColor(colorBlack);
		g.fillRect(0, 0, 240, 320);
		drawTiledFrame(g, bgFrame, 0, 160, 240, 20, 3, false);
		drawTiledFrame(g, bgFrame, 0, 160, ScriptRunner.lastCommandPc * 240 / ScriptRunner.scriptLength, 20, 0, false);
        g.setColor(-1);
        g.setClip(0, 160, 240, 30);
        // The x value (240 - 3 * charWidth('s')) >> 1 centres a text of about three characters.
        drawOutlinedString(g, ScriptRunner.lastCommandPc * 100 / ScriptRunner.scriptLength + "%", 240 - smallFont.charWidth('s') * 3 >> 1, 160, -1, 0, smallFont);
        AnimationSet animSet = loadAnimation("r0", new String[]{"r1"});
        int gaugeWidth = ScriptRunner.lastCommandPc * 240 / ScriptRunner.scriptLength;
        int gaugeY = 160;
		// Action 8 of the r0 animation is the gauge's walking loop.
		this.frameIndexLimit = (byte)animSet.actions[8].count;
		// advance the animation frame every frameDelay + 1 calls
		if (cursor < frameDelay) {
			++cursor;
		} else {
			cursor = 0;
			++frameIndex;
		}
		if (frameIndex > this.frameIndexLimit - 1) {
			frameIndex = 0;
		}
        animSet.draw(g, animSet.actions[8].spriteIndices[frameIndex], gaugeWidth, gaugeY);
        // tipScrollX drops 3 on every paint, which scrolls the message lines upward.
        drawScrollingTextWrap(g, messageLines, smallFont, this.tipScrollX -= 3, 1);
    }
	
	/**
	 * Status screen: a drifting tiled background, the tab column, then the page for menuPage.
	 * Pages 0 to 4 share the role header and stat rows, and page 5 is the system list.
	 */
	void paintMain(Graphics g)
	{
		// scrolling tiled background
		int tileCounter = 0;
		// j steps x from 0 to 448 by 32 and i steps y from 0 to 624 by 16. The inner loop runs 40
		// times, so tileCounter's parity shifts every other row 16 px left. Both coordinates add
		// bgScrollOffset, so the pattern drifts up and left by 1 px per paint.
		for (int j = 0; j < 480; j += 32)
		{

			for (int i = 0; i < 640; i += 16)
			{
				GraphicsUtil.drawRotatedImage(g, tileImage, 48, 0, 32, 16, 0, j - tileCounter % 2 * 16 + this.bgScrollOffset, i + this.bgScrollOffset);
				tileCounter++;
			}

		}

		this.bgScrollOffset--;
		if (this.bgScrollOffset < -224)
			this.bgScrollOffset = 0;

		// Top of the lower page area, below the six attribute icon rows and one frame height.
		int panelTop = this.baseY + this.attributeIconImage.getHeight() * 6 + gmBgFrame.getHeight();
		paintTabs(g);

		if (this.menuPage < 5)
		{
			paintRoleSlot(g);
			paintRows(g);
			switch (this.menuPage)
			{

			case 1:
				paintEquipSlots(g, 0, panelTop, 4);
				paintEquipCandidates(g, panelTop);
				drawSlicedBar(g, gmBgFrame, this.panelX, panelTop - 3, this.panelWidth, gmBgFrame.getHeight(), 0);
				break;
			case 4:
				paintStoneSlots(g, panelTop);
				paintStoneCandidates(g, panelTop);
				drawSlicedBar(g, gmBgFrame, this.panelX, panelTop - 3, this.panelWidth, gmBgFrame.getHeight(), 0);
				break;
			case 0:
				paintStatRows(g, panelTop);
				paintEquipSlots(g, 0, panelTop, 2);
				drawSlicedBar(g, gmBgFrame, this.panelX, panelTop - 3, this.panelWidth, gmBgFrame.getHeight(), 0);
				break;
			case 2:
				drawSlicedBar(g, gmBgFrame, this.panelX, panelTop - 3, this.panelWidth, gmBgFrame.getHeight(), 1);
				this.battle.skillMenu.paint(g);
				break;
			case 3:
				drawSlicedBar(g, gmBgFrame, this.panelX, panelTop - 3, this.panelWidth, gmBgFrame.getHeight(), 1);
				paintBagList(g, panelTop + 7, 3);

			}

		}

		if (this.menuPage == 5) {
			drawMenuItems(g);
		}
	}

	/**
	 * Six tabs stacked from baseY + 15, one per menuPage. The selected tab uses the right half of
	 * frameImage at x 10 and, while open, also the left half jittered by bgScrollOffset % 2. Other
	 * tabs use the left half shifted right. The panel frame is drawn last.
	 */
	void paintTabs(Graphics g)
	{
		// buttonImage holds the six tab labels side by side.
		int buttonW = this.buttonImage.getWidth() / 6;
		int buttonH = this.buttonImage.getHeight();
		int frameHalfW = this.frameImage.getWidth() >> 1;
		int tabH = this.frameImage.getHeight();
		int tabsTop = this.baseY + 15;
		int buttonTop = tabsTop + (tabH - buttonH >> 1);
		for (int tab = 0; tab < 6; tab++)
		{
			if (this.menuPage == tab)
			{
				GraphicsUtil.drawRotatedImage(g, this.frameImage, frameHalfW, 0, frameHalfW, tabH, 0, 10, tabsTop + tab * tabH);
				if (this.pageOpen)
					GraphicsUtil.drawRotatedImage(g, this.frameImage, 0, 0, frameHalfW, tabH, 0, 10 + this.bgScrollOffset % 2, tabsTop + tab * tabH);

				GraphicsUtil.drawRotatedImage(g, this.buttonImage, tab * buttonW, 0, buttonW, buttonH, 0, buttonW >> 1, buttonTop + tab * tabH);
			}
			else
			{
				GraphicsUtil.drawRotatedImage(g, this.frameImage, 0, 0, frameHalfW, tabH, 0, (frameHalfW >> 1) + 10, tabsTop + tab * tabH);

				GraphicsUtil.drawRotatedImage(g, this.buttonImage, tab * buttonW, 0, buttonW, buttonH, 0, (frameHalfW >> 1) + 13, buttonTop + tab * tabH);
			}

		}

		drawNineSlice(g, gmBgFrame, this.panelX, this.baseY, this.panelWidth, panelHeight + 16, 0);
	}

	/**
	 * Stat rows for the selected member: rows 0 and 1 show current and maximum (0 of 6 and 1 of 7)
	 * as percentages, and rows 2 to 4 show stats 2 to 4 as five-digit numbers.
	 */
	void paintRows(Graphics g) {
		int rowW = 65;
		int rowH = 16;
		int rowX = this.panelX + 7;
		int rowsTop = this.baseY + (gmBgFrame.getHeight() / 2);
		int iconW = this.attributeIconImage.getWidth() / 6;
		int iconH = this.attributeIconImage.getHeight();

		int valueX = rowX + iconW + 3;
		for (int row = 0; row < 5; row++) {
			int rowY = rowsTop + rowH * row + 11;
			drawTiledFrame(g, null, rowX, rowY - 2, rowW, 13, 1, false);

			if (row < 2) {
				drawClippedImage(g, this.battle.fightIconImage, rowX + 1, rowY - 2, row * 14, 0, iconW, iconH);
				drawRatio(g, stats[this.getPartyMember(this.memberCursor).spriteId][row], stats[this.getPartyMember(this.memberCursor).spriteId][row + 6], valueX, rowY, 4, 0);
			} else if (row < 6) {
				drawClippedImage(g, this.attributeIconImage, rowX + 1, rowY - 2, (row - 2) * 14, 0, iconW, iconH);
				drawNumber(g, stats[this.getPartyMember(this.memberCursor).spriteId][row], valueX + 10, rowY, 5, 0);
			} else {
				drawRatio(g, this.roleBonus[this.getPartyMember(this.memberCursor).spriteId][0], this.roleBonus[this.getPartyMember(this.memberCursor).spriteId][1], valueX, rowY, 2, 0);
			}
		}
	}

	void paintRoleSlot(Graphics g) {
		int spriteId = getPartyMember(this.memberCursor).spriteId;

		// Loaded when a non-zero role is shown and kept while that role stays; role 0 draws
		// panelImage instead.
		if ((rolePortrait == null || rolePortraitId != spriteId) && (spriteId != 0)) {
			rolePortrait = loadImage("otherRole" + spriteId, 1);
			rolePortraitId = spriteId;
		}

		int portraitW = this.panelImage.getWidth();
		int portraitH = this.panelImage.getHeight();
		int nameW = this.roleNameImage.getWidth() / 4;
		int nameH = this.roleNameImage.getHeight();
		int arrowW = this.arrowLeft.getWidth();

		int dx = this.panelX + (this.panelWidth >> 1) - gmBgFrame.getHeight() + 1;
		int dy = this.baseY + 1;
		if (spriteId == 0) {
			GraphicsUtil.drawImageTransformed(g, this.panelImage, dx, dy, 0);
		} else {
			GraphicsUtil.drawImageTransformed(g, this.rolePortrait, dx + (this.rolePortrait.getWidth() >> 1), dy, 0);
		}

		int txdx = dx + portraitW - nameW - arrowW;
		int tydy = dy + portraitH - nameH;

		int fx = txdx - 2 - this.arrowLeft.getWidth();

		int fx2 = txdx + nameW + 2;

		int fy = tydy + (nameH - this.arrowLeft.getHeight() >> 1);

		// Role 2 shows the fourth name cell instead of its own until the script variable event
		// reaches 2.
		if ((spriteId == 2) && (ScriptRunner.variableValues[ScriptRunner.indexOfVariable("event")] < 2))
		{
			drawClippedImage(g, this.roleNameImage, txdx, tydy, 3 * this.roleNameImage.getWidth() / 4, 0, this.roleNameImage.getWidth() / 4, this.roleNameImage.getHeight());
		}

		else {
			drawClippedImage(g, this.roleNameImage, txdx, tydy, spriteId * this.roleNameImage.getWidth() / 4, 0, this.roleNameImage.getWidth() / 4, this.roleNameImage.getHeight());
		}

		// Flashes only while uiTick is 0 to 2 in state 8.
		if ((this.state == 8) && (this.uiTick / 3 == 0)) {
			drawCornerFrame(g, bgFrame, dx, dy + 2, portraitW, portraitH,false);
		}

		// The left arrow appears only when a member exists before memberCursor.
		if (this.memberCursor > 0) {
			GraphicsUtil.drawRotatedImage(g, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 0, fx, fy);
		}
		// Left and right arrows appear only when another role exists on that side of partyMembers.
		if (this.memberCursor < this.partyMembers.size - 1)
			GraphicsUtil.drawRotatedImage(g, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 2, fx2, fy);
	}

	/**
	 * Four candidate cells to the right of a vertical divider, a selection cursor while choosing
	 * and the info box below. Once listCursor reaches 4, the window scrolls so the cursor stays in
	 * the last cell.
	 */
	void paintStoneCandidates(Graphics g, int y) {
		int cellSize = this.imgBorder.getHeight();
		int centerX = this.panelX + (this.panelWidth >> 1);
		int rowY = y + gmBgFrame.getHeight() - 5;
		int boxH = this.baseY + panelHeight - y - 14;
		
		drawSlicedBar(g, bgFrame, centerX - 2, rowY, 2, boxH, 3);
		// cols is the number of icons per row of imgEffect: stone id maps to column id % cols and
		// row id / cols. With 16 px cells and a 96 px image, id 8 is column 2, row 1.
		int cols = this.imgEffect.getWidth() / cellSize;
		for (int i = 0; i < 4; i++) {
			drawClippedImage(g, this.imgBorder, centerX + i * cellSize + 10, rowY, cellSize, 0, cellSize, cellSize);
			if (this.stoneCandidates != null){
				// once the cursor passes the fourth slot the row scrolls with it
				if (this.listCursor < 4) {
					if (i < this.stoneCandidates.length) {
						drawClippedImage(g, this.imgEffect, centerX + i * cellSize + 10, rowY, this.stoneCandidates[i] % cols * cellSize, this.stoneCandidates[i] / cols * cellSize, cellSize, cellSize);
					}
				} else {
					// Scrolled window starts at listCursor - 3, so the cursor item fills the
					// fourth cell; listCursor 6 shows items 3 to 6. listCursor must stay below
					// stoneCandidates.length.
					drawClippedImage(g, this.imgEffect, centerX + i * cellSize + 10, rowY, this.stoneCandidates[(this.listCursor - 3 + i)] % cols * cellSize, this.stoneCandidates[(this.listCursor - 3 + i)] / cols * cellSize, cellSize, cellSize);
				}

				if (this.listCursor > 0) {
					GraphicsUtil.drawRotatedImage(g, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 0, centerX + 1, rowY + (cellSize - this.arrowLeft.getHeight() >> 1));
				}

				if (this.listCursor < this.stoneCandidates.length - 1) {
					GraphicsUtil.drawRotatedImage(g, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 2, centerX + 4 * cellSize + 11, rowY + (cellSize - this.arrowLeft.getHeight() >> 1));
				}
			}
		}

		if (this.choosingItem) {
			if (this.listCursor < 4)
				drawClippedImage(g, this.animatedCursor, centerX + this.listCursor * cellSize + 7, rowY - 3, this.uiTick / 3 * this.animatedCursor.getHeight(), 0, this.animatedCursor.getHeight(), this.animatedCursor.getHeight());
			else {
				drawClippedImage(g, this.animatedCursor, centerX + 3 * cellSize + 7, rowY - 3, this.uiTick / 3 * this.animatedCursor.getHeight(), 0, this.animatedCursor.getHeight(), this.animatedCursor.getHeight());
			}
		}

		if (this.messageBox != null) {
			this.messageBox.draw(g, centerX + 5, rowY + 10 + cellSize, -1, 0);
		}
	}
	
	/**
	 * Three stone slots 20 px apart with their frames, the cursor on rowCursor on page 4, and the
	 * equipped stone's icon from imgEffect in 16 px cells.
	 */
	void paintStoneSlots(Graphics g, int y) {
		int dx = this.panelX + 4;
		int cellW = this.imgBorder.getWidth() >> 1;
		int cellH = this.imgBorder.getHeight();
		int spriteId = this.getPartyMember(this.memberCursor).spriteId;
		int rectW = 16;
		int rectH = 16;
		int cols = this.imgEffect.getWidth() / rectW;
		
        stoneSlotPos[0][0] = dx + cellW;
        stoneSlotPos[0][1] = y + this.buttonImage.getHeight() + 5;
        stoneSlotPos[1][0] = dx + (cellW << 1);
        stoneSlotPos[1][1] = y + this.buttonImage.getHeight() + 25;
        stoneSlotPos[2][0] = dx + cellW;
        stoneSlotPos[2][1] = y + this.buttonImage.getHeight() + 45;

		drawTiledBox(g, dx, y, this.panelWidth >> 1, (panelHeight >> 1) - gmBgFrame.getHeight(), 2);
		drawTiledBox(g, dx + 6, stoneSlotPos[2][1] + cellH, (this.panelWidth >> 1) - 6, 14, 2);

		for (int i7 = 0; i7 < 3; i7++) {
			drawClippedImage(g, this.imgBorder, stoneSlotPos[i7][0], stoneSlotPos[i7][1], 0, 0, cellW, cellH);
			drawClippedImage(g, this.imgBorder, stoneSlotPos[i7][0] + cellW + 5, stoneSlotPos[i7][1], cellW, 0, cellW, cellH);
			
			if (this.menuPage == 4 && this.rowCursor == i7) {
				drawClippedImage(g, this.animatedCursor, stoneSlotPos[i7][0] + cellW + 2, stoneSlotPos[i7][1] - 3, this.uiTick / 3 * this.animatedCursor.getHeight(), 0, this.animatedCursor.getHeight(), this.animatedCursor.getHeight());
			}

			if (this.equippedStoneIds[spriteId][i7] >= 0) {
				drawClippedImage(g, this.imgEffect, stoneSlotPos[i7][0] + cellW + 5, stoneSlotPos[i7][1], rectW * (this.equippedStoneIds[spriteId][i7] % cols), rectH * (this.equippedStoneIds[spriteId][i7] / cols), rectW, rectH);
			}
		}
	}
	
	/**
	 * Class icon of the member with three slots around it, to the left, to the right and below. An
	 * empty slot shows placeholder cell i of gemIcons, and the cursor marks rowCursor on page 1.
	 */
	void paintEquipSlots(Graphics g, int centerX, int y, int count) {
		int gemIconW = this.gemIcons.getWidth() / 3;
		int gemIconH = this.gemIcons.getHeight();
		int spriteId = this.getPartyMember(this.memberCursor).spriteId;
		
		int padding = 4;
		int classIconW = this.classIcons.getWidth() / 3;
		int classIconH = this.classIcons.getHeight();
		
		int px = this.panelX + (this.panelWidth >> 2) - (classIconW >> 2) - 4;
		int py = y + this.buttonImage.getHeight();
		int cellSize = 16;
		int cellH = 16;
		int cols = this.armIconImage.getWidth() / cellSize;
		int imgW2 = imgBorder.getWidth() >> 1;
		int imgH2 = imgBorder.getHeight();
		
		// slots left and right of the portrait, and one below it
		equipSlotPos[0][0] = (px - imgW2 - padding);
		equipSlotPos[1][0] = (px + classIconW + padding);
		equipSlotPos[0][1] = (equipSlotPos[1][1] = py + imgH2);
		equipSlotPos[2][0] = (px  + (classIconW - imgW2 >> 1));
		equipSlotPos[2][1] = (py + classIconH + padding);

		drawTiledBox(g, this.panelX + 4, y, this.panelWidth >> 1, classIconH + (imgH2 << 1) + padding, 2);
		drawTiledBox(g, this.panelX + 10, equipSlotPos[2][1] + imgW2  - padding, (this.panelWidth >> 1) - 6, cellH, 2);

		drawClippedImage(g, this.classIcons, px, py, spriteId * classIconW, 0, classIconW, classIconH);

		for (int i = 0; i < 3; i++) {
			if (equippedItemIds[spriteId][i] >= 0)
			{
				drawTiledBox(g, equipSlotPos[i][0] - (padding >> 1), equipSlotPos[i][1] - (padding >> 1), cellSize + padding, cellSize + padding, 0);
				drawClippedImage(g, this.armIconImage, equipSlotPos[i][0], equipSlotPos[i][1], cellSize * (equippedItemIds[spriteId][i] % cols), cellH * (equippedItemIds[spriteId][i] / cols), cellSize, cellH);
				drawCornerFrame(g, bgFrame, equipSlotPos[i][0] - (padding >> 1), equipSlotPos[i][1] - (padding >> 1), cellSize + padding, cellSize + padding,false);

			}
			else
			{
				drawTiledBox(g, equipSlotPos[i][0] - (padding >> 1), equipSlotPos[i][1] - (padding >> 1), cellSize + padding, cellSize + padding, 0);
				drawCornerFrame(g, bgFrame, equipSlotPos[i][0] - (padding >> 1), equipSlotPos[i][1] - (padding >> 1), cellSize + padding, cellSize + padding,false);
		        drawClippedImage(g, this.gemIcons, equipSlotPos[i][0] + (padding >> 1), equipSlotPos[i][1] + (padding >> 1), gemIconW * i, 0, gemIconW, gemIconH);
			}
			if ((this.menuPage == 1) && (this.rowCursor == i)) {
				drawClippedImage(g, this.animatedCursor, equipSlotPos[i][0] - padding + 1, equipSlotPos[i][1] - padding + 1, this.uiTick / 3 * this.animatedCursor.getHeight(), 0, this.animatedCursor.getHeight(), this.animatedCursor.getHeight());
			}
		}
	}
	
	/**
	 * Four rows: level, money, level progress (roleBonus 0 of 1 as a percentage) and stats[5] out
	 * of 100.
	 */
	void paintStatRows(Graphics g, int y) {
		int w1 = 65;
		int statHeight = 16;
		int dx = this.panelX + (this.panelWidth >> 1);
		int attrIconW = this.attributeIconImage.getWidth() / 6;
		int attrIconH = this.attributeIconImage.getHeight();
		int dx3 = dx + attrIconW + (statHeight >> 1);

		for (int i = 0; i < 4; i++) {
			int dy = y + statHeight * i + statHeight;
			
			drawTiledFrame(g, null, dx, dy - 2, w1, 13, 1, false);
			
			if (i < 3) {
				drawClippedImage(g, this.attributeIconImage, dx + 1, dy - 2, (i + 3) * 14, 0, attrIconW, attrIconH);
				switch (i) {
				case 0:
					// Row 0 shows stats index 8, row 1 playerMoney, row 2 the role bonus ratio.
					drawNumber(g, stats[this.getPartyMember(this.memberCursor).spriteId][8], dx3, dy, 2, 0);
					break;
				case 1:
					drawNumber(g, this.playerMoney, dx3, dy, 8, 0);
					
					break;
				case 2:
					drawRatio(g, this.roleBonus[this.getPartyMember(this.memberCursor).spriteId][0], this.roleBonus[this.getPartyMember(this.memberCursor).spriteId][1], dx3, dy, 2, 0);
					break;
				default:
					break;
												
				}
			} else {
				drawClippedImage(g, this.battle.fightIconImage, dx + 1, dy - 2, 28, 0, attrIconW, attrIconH);
				drawRatio(g, stats[this.getPartyMember(this.memberCursor).spriteId][5], 100L, dx3, dy, 2, 0);
			}
		}
	}

	/**
	 * Same layout and scrolling as paintStoneCandidates, drawing equipment icons from
	 * armIconImage.
	 */
	void paintEquipCandidates(Graphics g, int y) {
		int cellSize = this.imgBorder.getWidth() >> 1;
		int rectSize = this.imgBorder.getHeight();
		int dx = this.panelX + (this.panelWidth >> 1);
		int panelH = this.baseY + panelHeight - y - 14;
		int panelY = y + gmBgFrame.getHeight() - 5;
		int cols = this.armIconImage.getWidth() / cellSize;

		drawSlicedBar(g, bgFrame, dx - 2, panelY, 2, panelH, 3);

		for (int i = 0; i < 4; i++) {
			drawClippedImage(g, this.imgBorder, dx + i * cellSize + 10, panelY, cellSize, 0, cellSize, cellSize);
			if (this.equipCandidates != null){
				if (this.listCursor < 4) {
					if (i < this.equipCandidates.length) {
						drawClippedImage(g, this.armIconImage, dx + i * cellSize + 10, panelY, this.equipCandidates[i] % cols * cellSize, this.equipCandidates[i] / cols * cellSize, cellSize, cellSize);
					}
				} else {
					// Same window rule as the gem row: listCursor 5 shows equipCandidates 2 to 5, and
					// listCursor must stay below equipCandidates.length.
					drawClippedImage(g, this.armIconImage, dx + i * cellSize + 10, panelY, this.equipCandidates[(this.listCursor - 3 + i)] % cols * cellSize, this.equipCandidates[(this.listCursor - 3 + i)] / cols * cellSize, cellSize, cellSize);
				}
	
				if (this.listCursor > 0) {
					GraphicsUtil.drawRotatedImage(g, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 0, dx + 1, panelY + (cellSize - this.arrowLeft.getHeight() >> 1));
				}
	
				if (this.listCursor < this.equipCandidates.length - 1) {
					GraphicsUtil.drawRotatedImage(g, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 2, dx + 4 * cellSize + 11, panelY + (cellSize - this.arrowLeft.getHeight() >> 1));
				}
			}
		}

		if (this.choosingItem) {
			if (this.listCursor < 4)
				drawClippedImage(g, this.animatedCursor, dx + this.listCursor * cellSize + 7, panelY - 3, this.uiTick / 3 * this.animatedCursor.getHeight(), 0, this.animatedCursor.getHeight(), this.animatedCursor.getHeight());
			else {
				drawClippedImage(g, this.animatedCursor, dx + 3 * cellSize + 7, panelY - 3, this.uiTick / 3 * this.animatedCursor.getHeight(), 0, this.animatedCursor.getHeight(), this.animatedCursor.getHeight());
			}
		}

		if (this.messageBox != null) {
			this.messageBox.draw(g, dx + 5, panelY + rectSize + 5, -1, 0);
		}
	}

	/**
	 * count bag rows from bagItems. While rowCursor is below count - 1 the list starts at item 0;
	 * otherwise it scrolls so the selection sits on the last row. The list stops early when
	 * bagItems is shorter than count.
	 */
	void paintBagList(Graphics g, int y, int count) {
		int rowH = 26;
		int textOffset = 3;
		int pad = 8;
		if (bagItems != null)
		{
			// highlight the selected row, kept on the last visible row while scrolling
			if (rowCursor < count) {
				drawTiledFrame(g, this.bgFrame, this.panelX + pad, y + rowH * rowCursor, 
						this.panelWidth - (pad << 1), rowH,1, false);
			} else {
				drawTiledFrame(g, this.bgFrame, this.panelX + pad, y + rowH * (count - 1),
						this.panelWidth - (pad << 1), rowH,1, false);
			}
			String itemName = null , itemCount = null;
			
			for (int menuIndex = 0; menuIndex < count; menuIndex++) {
				
				if (rowCursor < count - 1) {
					itemName = itemNames[bagItems[menuIndex]];
					itemCount = " X "+inventory[bagItems[menuIndex]];
				} else {
					// Scrolled window: the first row is rowCursor - (count - 1), so the selection
					// sits on the last row; with count 3 and rowCursor 5, items 3, 4 and 5 are
					// listed.
					itemName = itemNames[bagItems[(this.rowCursor - (count - 1) + menuIndex)]];
					itemCount = " X "+inventory[bagItems[(this.rowCursor - (count - 1) + menuIndex)]];
				}
	
				if (itemName != null) {
					drawOutlinedString(g, itemName, this.panelX + pad + 5, y + textOffset + menuIndex * rowH, -1, 0, this.smallFont);
				}
	
				if (itemCount != null) {
					drawOutlinedString(g, itemCount,  this.panelWidth - (pad << 1), y + textOffset + menuIndex * rowH, -1, 0, this.smallFont);
				}
	
				// Stops at the last bag entry so a short list is not read past its end.
				if (menuIndex == this.bagItems.length - 1) {
					break;
				}
			}
		
			// The up arrow shows once the list has scrolled, and the down arrow while entries
			// remain below the selection.
			if (rowCursor >= count) {
				GraphicsUtil.drawRotatedImage(g, this.arrowDown, 0, 0, 13, 13, 1, 145, this.uiTick % 4 < 2 ? y + 3 : y);
			}
	
			if (this.bagItems.length > count) {
				if (rowCursor < this.bagItems.length - 1) {
					GraphicsUtil.drawRotatedImage(g, this.arrowDown, 0, 0, 13, 13, 0, 145, this.uiTick % 4 < 2 ? y + (count - 1) * rowH : y + (count - 1) * rowH + 3);
				}
	
			}
		
			if (this.choosingItem) {
				drawStatusPanel(g, this.baseY + 50);
			}
		}else {
			String tips = "全都用完了！";
	        drawOutlinedString(g, tips, 240 - smallFont.stringWidth(tips) >> 1, y + 10, -1, 0, this.smallFont);
		}
	}

    /**
     * Use panel: an 85 px frame with the item text and two buttons cut from the eight-cell imgGem.
     * The left button uses cell 6 when dialogMode is 0 and cell 2 otherwise; the right one uses
     * cell 7 when dialogMode is 1 and cell 3 otherwise.
     */
    void drawStatusPanel(Graphics g, int y) {
        int x = panelX + 20;
        int w = panelWidth - 40;
        drawTiledFrame(g, bgFrame, x, y, w, 85, 2, false);

        if (messageBox != null) {
            messageBox.draw(g, x + 5, y + 5, 0xFFFFFFFF, 0);
        }
        int gs = imgGem.getWidth() >> 3;
        int gh = imgGem.getHeight();

        drawClippedImage(g, imgGem, x + 10, y + 68, (dialogMode == 0) ? gs * 6 : gs * 2, 0, gs, gh);
        drawClippedImage(g, imgGem, x + w - 10 - gs, y + 68, (dialogMode == 1) ? gs * 7 : gs * 3, 0, gs, gh);
    }

    /**
     * System page: six boxes 10 px apart. Entry 2 shows only when quick save is unlocked and
     * currentMap is not 998. When it is hidden, offsetY moves the later entries up one place.
     */
    void drawMenuItems(Graphics g) {
        int bw = imgBox.getWidth() / 6;
        int bh = imgBox.getHeight();
        int yStart = 15;
        int outerMargin = (240 - bw) >> 1;
        int gap = 10;
        int innerMargin = 8;
        int offsetY = 0;


        for (int i = 0; i < 6; i++) {
            // the third entry is only offered when the key is held outside map 998
            if (quickSaveUnlocked && ScriptRunner.getVariableValue("currentMap") != 998 || i != 2) {
                int boxX = panelX + (panelWidth >> 1) - bw;
                int boxY = baseY + yStart + (i - offsetY) * (bh + gap);
                drawCornerFrame(g, bgFrame, boxX, boxY, bw * 2, bh + innerMargin, false);
                // The selected entry (rowCursor) uses tile column 0, the others column 1.
                if (i == rowCursor)
                    drawTiledBox(g, boxX, boxY, bw * 2, bh + innerMargin, 0);
                else
                    drawTiledBox(g, boxX, boxY, bw * 2, bh + innerMargin, 1);

                GraphicsUtil.drawRotatedImage(g, imgBox, bw * i, 0, bw, bh, 0, outerMargin + innerMargin, boxY + 5);
            } else {
                offsetY = 1;
            }
        }
    }

    /**
     * Fills a rectangle with 16 x 16 cells of tileImage column index, cutting the last row and
     * column to the remainder: a width of 65 gives four full columns and one 1 px column. With a
     * border image it insets by 3 px per side (6 for bottomPanel) and draws the border around the
     * full rectangle.
     */
    static void drawTiledFrame(Graphics g, Image btmImg, int aX, int aY, int aW, int aH, int index, boolean backStyle) {
        int lineSize = 3;
        int x = aX, y = aY, w = aW, h = aH;

        if (btmImg != null) {
            x += lineSize;
            y += lineSize;
            w -= (lineSize << 1);
            h -= (lineSize << 1);
            if (bottomPanel != null && btmImg.equals(bottomPanel)) {
                x += lineSize;
                y += lineSize;
                w -= (lineSize << 1);
                h -= (lineSize << 1);
            }
            drawCornerFrame(g, btmImg, aX, aY, aW, aH, backStyle);
        }

        int tw = 16;
        int th = 16;
        int tCols = w / tw;
        int tRows = h / th;
        int cw = tw, ch = th;
        if (tCols * tw < w) {
            tCols++;
        }
        if (tRows * th < h) {
            tRows++;
        }


        for (int i = 0; i < (tCols * tRows); i++) {
            int px = (i % tCols);
            int py = (i / tCols);
            if (px == (tCols - 1))
                cw = w - (tw * (tCols - 1));
            else
                cw = tw;

            if (py == (tRows - 1))
                ch = h - (th * (tRows - 1));
            else
                ch = th;

            GraphicsUtil.drawRotatedImage(g, tileImage, index * tw, 0, cw, ch,
                    0, x + tw * px, y + th * py);
        }
    }

    /**
     * The same fill as drawTiledFrame without a border, always inset by 3 px per side.
     */
    static void drawTiledBox(Graphics g, int x, int y, int w, int h, int index) {
        int lineSize = 3;
        x += lineSize;
        y += lineSize;
        w -= (lineSize << 1);
        h -= (lineSize << 1);
        int tw = 16;
        int th = 16;
        int tCols = w / tw;
        int tRows = h / th;
        int cw = tw, ch = th;
        if (tCols * tw < w) {
            tCols++;
        }
        if (tRows * th < h) {
            tRows++;
        }
        for (int i = 0; i < (tCols * tRows); i++) {
            int px = (i % tCols);
            int py = (i / tCols);
            if (px == (tCols - 1))
                cw = w - (tw * (tCols - 1));
            else
                cw = tw;

            if (py == (tRows - 1))
                ch = h - (th * (tRows - 1));
            else
                ch = th;

            GraphicsUtil.drawRotatedImage(g, tileImage, index * tw, 0, cw, ch,
                    0, x + tw * px, y + th * py);
        }
    }

    /**
     * Border from a two-cell image: the left cell is the corner and the right cell the edge, each
     * placed with a transform per side. Nothing is drawn when the box is no larger than one cell.
     */
    static void drawCornerFrame(Graphics g, Image img, int x1, int y1, int w, int h, boolean backStyle) {
        int cw = img.getWidth() / 2;
        int ch = img.getHeight();

        if (w <= cw || h <= ch) {
            return;
        }
        for (int i = 1; i < w / cw; i++) {
            GraphicsUtil.drawRotatedImage(g, img, cw, 0, cw, ch, 0, x1 + cw * i, y1);
            GraphicsUtil.drawRotatedImage(g, img, cw, 0, cw, ch, 3, x1 + cw * i, y1 + h - ch);
        }
        for (int i = 1; i < h / ch; i++) {
            GraphicsUtil.drawRotatedImage(g, img, cw, 0, cw, ch, 6, x1, y1 + ch * i);
            GraphicsUtil.drawRotatedImage(g, img, cw, 0, cw, ch, 5, x1 + w - cw, y1 + ch * i);

        }

        GraphicsUtil.drawRotatedImage(g, img, 0, 0, cw, ch, 0, x1, y1);
        GraphicsUtil.drawRotatedImage(g, img, 0, 0, cw, ch, 2, x1 + w - cw, y1);
        GraphicsUtil.drawRotatedImage(g, img, 0, 0, cw, ch, 1, x1, y1 + h - ch);
        GraphicsUtil.drawRotatedImage(g, img, 0, 0, cw, ch, 3, x1 + w - cw, y1 + h - ch);

    }


    /**
     * Fills with tile column index, except for index 9, which skips the fill, then draws edges and
     * corners from the first two cells of a three-cell image.
     */
    static void drawNineSlice(Graphics g, Image image, int x, int y, int w, int h, int index) {
        int cw = image.getWidth() / 3;
        int ch = image.getHeight();
        if (index != 9) {
            drawTiledBox(g, x, y, w, h, index);
        }
        if (w <= cw || h <= ch) {
            return;
        }

        for (int i = 1; i < w / cw - 1; i++) {
            GraphicsUtil.drawRotatedImage(g, image, cw, 0, cw, ch, 3, x + cw * i, y);
            GraphicsUtil.drawRotatedImage(g, image, cw, 0, cw, ch, 0, x + cw * i, y + h - ch);
        }
        for (int i = 1; i < h / ch - 1; i++) {
            GraphicsUtil.drawRotatedImage(g, image, cw, 0, cw, ch, 5, x, y + ch * i);
            GraphicsUtil.drawRotatedImage(g, image, cw, 0, cw, ch, 6, x + w - cw, y + ch * i);
        }
        GraphicsUtil.drawRotatedImage(g, image, 0, 0, cw, ch, 5, x, y);
        GraphicsUtil.drawRotatedImage(g, image, 0, 0, cw, ch, 3, x + w - cw, y);
        GraphicsUtil.drawRotatedImage(g, image, 0, 0, cw, ch, 0, x, y + h - ch);
        GraphicsUtil.drawRotatedImage(g, image, 0, 0, cw, ch, 2, x + w - cw, y + h - ch);
    }

    /**
     * Modes 0 and 1 draw a horizontal run of edge cells: mode 0 with corner caps, mode 1 with caps
     * taken from x 32 of the image. Modes 2 and up draw a vertical run without caps.
     */
    static void drawSlicedBar(Graphics g, Image img, int x, int y, int w, int h, int mode) {
        int cw = img.getWidth() / 3;
        int ch = img.getHeight();
        if (mode < 2) {
            for (int i = 1; i < w / cw - 1; i++) {
                GraphicsUtil.drawRotatedImage(g, img, cw, 0, cw, ch, 3, x + cw * i, y);
            }
        } else {
            for (int i = 1; i < h / ch - 1; i++) {
                GraphicsUtil.drawRotatedImage(g, img, cw, 0, cw, ch, 5, x, y + ch * i);
            }
        }

        if (mode == 0) {
            GraphicsUtil.drawRotatedImage(g, img, 0, 0, cw, ch, 5, x, y);
            GraphicsUtil.drawRotatedImage(g, img, 0, 0, cw, ch, 3, x + w - cw, y);
        } else if (mode == 1) {
            GraphicsUtil.drawRotatedImage(g, img, 32, 0, cw, ch, 3, x, y);
            GraphicsUtil.drawRotatedImage(g, img, 32, 0, cw, ch, 1, x + w - cw, y);
        }

    }

    /**
     * Dialog box: the speaker name above it, an optional portrait at the right, then two lines
     * typed one character per paint through cursorRow and charIndex. The first line is white and
     * the second black.
     */
    void drawMessage(Graphics g, int y, int h) {
        drawOutlinedString(g, speakerName, 10, y - 2 - fontHeight, colorWhite, 0, smallFont);
        if (cornerImage != null) {
            g.setClip(240 - cornerImage.getWidth(), y - cornerImage.getHeight(), cornerImage.getWidth(), cornerImage.getHeight());
            g.drawImage(cornerImage, 240 - cornerImage.getWidth(), y - cornerImage.getHeight(), 0);
        }
        drawTiledFrame(g, bottomPanel, 0, y, 240, h, 0, false);
        if (textComplete) {
            // The arrow is placed at y 300, shifted by arrowBobOffset.
            g.setClip(225, arrowBobOffset + 300, arrowDown.getWidth(), arrowDown.getHeight());
            g.drawImage(arrowDown, 225, arrowBobOffset + 300, 20 );

        }

        int margin = 10;
        // Centres two lines in the box: with h 60 and fontHeight 16, (60 - 36) >> 1 = 12, plus 1,
        // gives y + 13.
        int defY = y + (h - (fontHeight + 2 << 1) >> 1) + 1;

        g.setClip(margin, defY, 240, 50);

        int lineGap = fontHeight;
        g.setColor(0xFFFFFFFF);

        // types out the current line, then the next one, one character per frame
        if (this.cursorRow == 0) {
            // Typing advances in paint, so its speed follows the frame rate.
            int len = dialogLines[this.dialogLineIndex].length();
            if (this.charIndex <= len - 1) {
                this.charIndex++;
                GraphicsUtil.drawColorMarkupText(g, dialogLines[this.dialogLineIndex].substring(0, this.charIndex), margin, defY, 0xFFFFFFFF, 0);
            } else {
                this.cursorRow++;
                this.charIndex = 0;
            }
        }
        if (this.cursorRow == 1) {
            GraphicsUtil.drawColorMarkupText(g, dialogLines[this.dialogLineIndex], margin, defY, 0xFFFFFFFF, 0);
            if (dialogLines.length - this.dialogLineIndex < 2) {
                textComplete = true;
            } else {
                int len = dialogLines[this.dialogLineIndex + 1].length();
                if (this.charIndex <= len - 1) {
                    this.charIndex++;
                    GraphicsUtil.drawColorMarkupText(g, dialogLines[this.dialogLineIndex + 1].substring(0, this.charIndex), margin, defY + lineGap, 0, 0);
                } else {
                    this.cursorRow++;
                    this.charIndex = 0;
                }
            }
        }
        if (this.cursorRow == 2) {
            textComplete = true;
            for (int i = 0; i < 2; i++) {
                int dy = defY + i * lineGap;
                if (i == 0)
                    GraphicsUtil.drawColorMarkupText(g, dialogLines[this.dialogLineIndex + i], margin, dy, 0xFFFFFFFF, 0);
                else
                    GraphicsUtil.drawColorMarkupText(g, dialogLines[this.dialogLineIndex + i], margin, dy, 0, 0);
            }
        }
    }


    /**
     * Centres backgroundImage. With clearScreen it first draws a fan of lines behind it, each row
     * j spanning 120 ± (j / 3 + 9) at y j - 27.
     */
    void drawBackground(Graphics g) {
        if (clearScreen) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0x00DBE4D6);
            int startY = (320 - backgroundImage.getHeight() >> 1);
            for (int j = 0; j < startY + backgroundImage.getHeight(); j++) {
                g.drawLine(120 - j / 3 - 9, j - 27, 120 + j / 3 + 9, j - 27);
            }
            g.setClip(240 - backgroundImage.getWidth() >> 1, 320 - backgroundImage.getHeight() >> 1, backgroundImage.getWidth(), backgroundImage.getHeight());
            g.drawImage(backgroundImage, 240 - backgroundImage.getWidth() >> 1, 320 - backgroundImage.getHeight() >> 1, 0);



        } else {
            g.setClip(240 - backgroundImage.getWidth() >> 1, 320 - backgroundImage.getHeight() >> 1, backgroundImage.getWidth(), backgroundImage.getHeight());
            g.drawImage(backgroundImage, 240 - backgroundImage.getWidth() >> 1, 320 - backgroundImage.getHeight() >> 1, 0);

        }
    }

    /**
     * Draws value using cells of the 20-cell digitsImage (0 to 9 plain, 10 to 19 for textColor 1)
     * and returns the width of the digits. For example, 305 finds the lead digit 3 with scale 100
     * and then draws 0 and 5. Negative values show as 0, and values with more than digit places
     * show digit copies of icon 3 instead.
     */
    int drawNumber(Graphics g, long value, int x, int y, int digit, int textColor) {
        if (value < 0) {
            value = 0;
        }
        int gapBetweenNumbers = 0;
        int numW = digitsImage.getWidth() / 20;
        int numH = digitsImage.getHeight();
        int digitCount = 1;
        long[] leadDigitAndScale = new long[]{value, 1};
        while (leadDigitAndScale[0] > 9) {
            digitCount++;
            leadDigitAndScale[0] /= 10;
            leadDigitAndScale[1] *= 10;
        }
        if (digitCount > digit) {
            for (int i = 0; i < digit; i++) {
                drawIcon(g, x + i * (numW + gapBetweenNumbers), y, 3);
            }
        } else {
            for (int i = 0; i < digitCount; i++) {
                if (i == 0) {
                    drawClippedImage(g, digitsImage, x, y, (int) ((textColor == 1) ? (leadDigitAndScale[0] + 10) * numW : leadDigitAndScale[0] * numW), 0, numW, numH);
                } else {
                    leadDigitAndScale[1] /= 10;
                    drawClippedImage(g, digitsImage, x + i * (numW + gapBetweenNumbers), y, (int) ((textColor == 1) ? ((value / leadDigitAndScale[1] % 10 + 10)) * numW : (value / leadDigitAndScale[1] % 10) * numW), 0, numW, numH);
                }

            }

        }
        return (numW + gapBetweenNumbers) * digitCount;
    }

    /**
     * Four-cell icon strip: 0 sits between drawPair's values, 1 ends a ratio, 2 separates a
     * ratio's decimals and 3 fills an overflowed number.
     */
    int drawIcon(Graphics g, int x, int y, int index) {
        int cellW = iconImage.getWidth() / 4;
        int cellH = iconImage.getHeight();
        drawClippedImage(g, iconImage, x, y, index * cellW, 0, cellW, cellH);
        return cellW;
    }

    int drawPair(Graphics g, int value1, int value2, int x, int y, int digit, int textColor) {
        int numberWidth = drawNumber(g, value1, x, y, digit, textColor);
        int iconWidth = drawIcon(g, x + numberWidth, y, 0);
        drawNumber(g, value2, x + numberWidth + iconWidth, y, digit, textColor);
        // The returned width doubles the first number's width plus the icon, so it matches only
        // when both numbers have the same number of digits.
        return (numberWidth + iconWidth) * 2;
    }

    /**
     * Draws numerator / denominator as a percentage with digit decimal places: intPart = n * 100 /
     * d, and fracPart is the remainder scaled by 10^digit. For example, 1 of 3 with digit 2 gives
     * 33 and 33, while 250 of 500 gives 50 with no decimals. A zero denominator draws 0.
     */
    void drawRatio(Graphics g, long numerator, long denominator, int x, int y, int digit, int textColor) {
        long val_ratio = numerator * 100;
        int digit2 = 1;
        int digitLeft = digit;
        while (digitLeft > 0) {
            digitLeft--;
            digit2 *= 10;
        }
        int intPart = (int) (denominator == 0 ? 0 : val_ratio / denominator);
        int fracPart = (int) (denominator == 0 ? 0 : val_ratio % denominator * digit2 / denominator);
        int intWidth = drawNumber(g, intPart, x, y, 3, textColor);
        int sepWidth = fracPart == 0 ? 0 : drawIcon(g, (x + intWidth), y, 2);
        // The decimals keep their leading zeros: with digit 2, 2.05 shows 05 after the separator.
        for (int pad = digit2 / 10; fracPart > 0 && fracPart < pad; pad /= 10)
            sepWidth += drawNumber(g, 0, x + intWidth + sepWidth, y, 1, textColor);
        int fracWidth = fracPart == 0 ? 0 : drawNumber(g, fracPart, (x + intWidth + sepWidth), y, digit, textColor);
        drawIcon(g, (x + intWidth + sepWidth + fracWidth), y, 1);
    }

    void drawEmpty(Graphics g) {

    }

    /**
     * Task screen: the task list and, below it, an 80 px frame holding the task text box.
     */
    void drawPanel(Graphics g) {
        if (taskMenu != null) {
            taskMenu.paint(g);
        }
        int aX = 5;
        int w = panelWidth;
        int aY = baseY;
        int h = 80;
        int x = (240 - w >> 1) + aX;
        int y = aY + 130;

        drawTiledFrame(g, bgFrame, 240 - w >> 1, aY + 125, w, h, 0, false);
        if (messageBox != null) {
            messageBox.draw(g, x, y, 0xFFFFFFFF, 0);
        }
    }

    // Looks for a free side step when the hero is blocked, probing the tiles beside it.
    int findFreeDirection() {
        // Probes lie 16 and 32 px to each side of the sprite centre, once on the current row or
        // column and once 16 px ahead. A side counts as free only when all four of its probes are
        // unblocked.
        int CI = 32;
        boolean f1 = false, f2 = false, f3 = false, f4 = false, f5 = false, f6 = false, f7 = false, f8 = false;

        if (hero.direction == DIR_UP || hero.direction == DIR_DOWN) {
            f1 = tileMap.isBlocked((hero.posX + (hero.sprite.canvasWidth >> 1)) - CI, (hero.posY + (hero.sprite.canvasHeight >> 1)) - (hero.direction == DIR_UP ? CI >> 1 : -CI >> 1));
            f2 = tileMap.isBlocked((hero.posX + (hero.sprite.canvasWidth >> 1)) - (CI >> 1), (hero.posY + (hero.sprite.canvasHeight >> 1)) - (hero.direction == DIR_UP ? CI >> 1 : -CI >> 1));
            f3 = tileMap.isBlocked((hero.posX + (hero.sprite.canvasWidth >> 1)) + CI, (hero.posY + (hero.sprite.canvasHeight >> 1)) - (hero.direction == DIR_UP ? CI >> 1 : -CI >> 1));
            f4 = tileMap.isBlocked((hero.posX + (hero.sprite.canvasWidth >> 1)) + (CI >> 1), (hero.posY + (hero.sprite.canvasHeight >> 1)) - (hero.direction == DIR_UP ? CI >> 1 : -CI >> 1));

            f5 = tileMap.isBlocked((hero.posX + (hero.sprite.canvasWidth >> 1)) - CI, (hero.posY + (hero.sprite.canvasHeight >> 1)));
            f6 = tileMap.isBlocked((hero.posX + (hero.sprite.canvasWidth >> 1)) - (CI >> 1), (hero.posY + (hero.sprite.canvasHeight >> 1)));
            f7 = tileMap.isBlocked((hero.posX + (hero.sprite.canvasWidth >> 1)) + CI, (hero.posY + (hero.sprite.canvasHeight >> 1)));
            f8 = tileMap.isBlocked((hero.posX + (hero.sprite.canvasWidth >> 1)) + (CI >> 1), (hero.posY + (hero.sprite.canvasHeight >> 1)));


            // The hero steps to the side whose tiles are all free. The left side is tested before
            // the right, so when both sides are free, DIR_LEFT wins. Any other facing value gives
            // -1.
            if ((!f1 && !f5) && (!f2 && !f6)) {
                return DIR_LEFT;
            } else if ((!f3 && !f7) && (!f4 && !f8)) {
                return DIR_RIGHT;
            } else {
                return -1;
            }
        } else if (hero.direction == DIR_LEFT || hero.direction == DIR_RIGHT) {
            f1 = tileMap.isBlocked((hero.posX + (hero.sprite.canvasWidth >> 1)) + (hero.direction == DIR_RIGHT ? CI >> 1 : -CI >> 1), (hero.posY + (hero.sprite.canvasHeight >> 1)) - CI);
            f2 = tileMap.isBlocked((hero.posX + (hero.sprite.canvasWidth >> 1)) + (hero.direction == DIR_RIGHT ? CI >> 1 : -CI >> 1), (hero.posY + (hero.sprite.canvasHeight >> 1)) - (CI >> 1));
            f3 = tileMap.isBlocked((hero.posX + (hero.sprite.canvasWidth >> 1)) + (hero.direction == DIR_RIGHT ? CI >> 1 : -CI >> 1), (hero.posY + (hero.sprite.canvasHeight >> 1)) + CI);
            f4 = tileMap.isBlocked((hero.posX + (hero.sprite.canvasWidth >> 1)) + (hero.direction == DIR_RIGHT ? CI >> 1 : -CI >> 1), (hero.posY + (hero.sprite.canvasHeight >> 1)) + (CI >> 1));

            f5 = tileMap.isBlocked((hero.posX + (hero.sprite.canvasWidth >> 1)), (hero.posY + (hero.sprite.canvasHeight >> 1)) - CI);
            f6 = tileMap.isBlocked((hero.posX + (hero.sprite.canvasWidth >> 1)), (hero.posY + (hero.sprite.canvasHeight >> 1)) - (CI >> 1));
            f7 = tileMap.isBlocked((hero.posX + (hero.sprite.canvasWidth >> 1)), (hero.posY + (hero.sprite.canvasHeight >> 1)) + CI);
            f8 = tileMap.isBlocked((hero.posX + (hero.sprite.canvasWidth >> 1)), (hero.posY + (hero.sprite.canvasHeight >> 1)) + (CI >> 1));
            if ((!f1 && !f5) && (!f2 && !f6)) {
                return DIR_UP;
            } else if ((!f3 && !f7) && (!f4 && !f8)) {
                return DIR_DOWN;
            } else {
                return -1;
            }
        }

        return -1;

    }

    /**
     * Turns the hero, runs any label script on entering a new tile, then steps either straight or
     * by a side step around an obstacle. After a step the camera recentres, and outside eye view
     * the followers move along the trail.
     */
    void moveHero(int direction) {
        hero.setDirection(direction);
        // The label check uses the tile under the hero's centre before the step.
        int cur = tileIndex((hero.posX + (hero.sprite.canvasWidth >> 1)), (hero.posY + (hero.sprite.canvasHeight >> 1)));

        String label = tileMap.getLabel(cur);
        // lastTileIndex keeps the last tile, so a label's script loads only when the hero enters a
        // new tile, and only while ScriptRunner.state is 5.
        if (lastTileIndex != cur && ScriptRunner.state == 5)
            if (label != null) {
                if (!eyeViewActive) {
                    scriptRunner.loadScript("/" + label);
                }
            }
        lastTileIndex = cur;

        hero.requestedDirection = direction;
        clickCount = 0;

        byte hDir = -1;

        if (canMove(hero)) {
            sideStepLatched = false;
            hDir = hero.direction;
            clickCount++;
            hero.setDirection(hero.requestedDirection);
        } else {
            // No side-step is tried on a labeled tile, while nearActor is set or while the
            // equipment view is open.
            if (label != null || nearActor || npcEncounterActive) {
                pendingDirection = -1;
            } else {
                // sideStepLatched latches the side-step choice, so findFreeDirection runs once per
                // blocked stretch. A direct move clears the latch.
                if (!sideStepLatched) {
                    pendingDirection = findFreeDirection();
                    sideStepLatched = true;
                }
            }
            if (pendingDirection == -1) {
                hero.setDirection(hero.requestedDirection);
            } else {
                hero.setDirection(pendingDirection);
                if (canMove(hero)) {
                    hDir = hero.direction;
                }
            }
        }
        if (hDir != -1) {
            stepHero(hDir);
            if (!eyeViewActive)
                shiftHistory();
        }
    }


    /**
     * Only one direction is applied per tick, in the priority up, right, left, down.
     */
    void handleInput() {
        if (upHeld) {
            moveHero(DIR_UP);
            return;
        }
        if (rightHeld) {
            moveHero(DIR_RIGHT);
            return;
        }
        if (leftHeld) {
            moveHero(DIR_LEFT);
            return;
        }
        if (downHeld) {
            moveHero(DIR_DOWN);
        }

    }

    /**
     * Tests whether actor can move one step in its direction: the sprite box must stay strictly
     * inside the map, all nine probe points (corners, edge midpoints and centre) must be on
     * walkable tiles, and it must not overlap a solid actor. Touching actors also sets the talk
     * flags and starts encounters along the way.
     */
    boolean canMove(ActionSlot actor) {
        if (actor == hero && npcEncounterActive) {
            return false;
        }

        blocked = false;
        int x = actor.posX;
        int y = actor.posY;
        switch (actor.direction) {
            case DIR_UP: {
                y -= actor.step;
                break;
            }
            case DIR_DOWN: {
                y += actor.step;
                break;
            }
            case DIR_LEFT: {
                x -= actor.step;
                break;
            }
            case DIR_RIGHT: {
                x += actor.step;
            }
        }
        int spriteWidth = actor.sprite.canvasWidth;
        int spriteHeight = actor.sprite.canvasHeight;
        // A box touching x 0 or y 0, or reaching the map's width or height, counts as blocked.
        if (x <= 0 || y <= 0 || x + spriteWidth >= tileMap.width || y + spriteHeight >= tileMap.height) {
            return false;
        }
        if (actor == hero) {
            // With eyeViewActive the hero skips every tile test and, further down, every actor test
            // that is guarded by it.
            if (!eyeViewActive) {
                if (!this.isWalkable(this.tileIndex(x + actor.sprite.canvasWidth / 2, y))) {
                    this.blocked = true;
                    return false;
                }
                if (!this.isWalkable(this.tileIndex(x + actor.sprite.canvasWidth / 2, y + actor.sprite.canvasHeight))) {
                    this.blocked = true;
                    return false;
                }
                if (!this.isWalkable(this.tileIndex(x, y + actor.sprite.canvasHeight / 2))) {
                    this.blocked = true;
                    return false;
                }
                if (!this.isWalkable(this.tileIndex(x + actor.sprite.canvasWidth, y + actor.sprite.canvasHeight / 2))) {
                    this.blocked = true;
                    return false;
                }
                if (!this.isWalkable(this.tileIndex(x, y))) {
                    this.blocked = true;
                    return false;
                }
                if (!this.isWalkable(this.tileIndex(x + actor.sprite.canvasWidth, y))) {
                    this.blocked = true;
                    return false;
                }
                if (!this.isWalkable(this.tileIndex(x + actor.sprite.canvasWidth, y + actor.sprite.canvasHeight))) {
                    this.blocked = true;
                    return false;
                }
                if (!this.isWalkable(this.tileIndex(x, y + actor.sprite.canvasHeight))) {
                    this.blocked = true;
                    return false;
                }
                if (!this.isWalkable(this.tileIndex(x + actor.sprite.canvasWidth / 2, y + actor.sprite.canvasHeight / 2))) {
                    this.blocked = true;
                    return false;
                }
            }
        } else {
            if (!this.isWalkable(this.tileIndex(x + actor.sprite.canvasWidth / 2, y))) {
                this.blocked = true;
                return false;
            }
            if (!this.isWalkable(this.tileIndex(x + actor.sprite.canvasWidth / 2, y + actor.sprite.canvasHeight))) {
                this.blocked = true;
                return false;
            }
            if (!this.isWalkable(this.tileIndex(x, y + actor.sprite.canvasHeight / 2))) {
                this.blocked = true;
                return false;
            }
            if (!this.isWalkable(this.tileIndex(x + actor.sprite.canvasWidth, y + actor.sprite.canvasHeight / 2))) {
                this.blocked = true;
                return false;
            }
            if (!this.isWalkable(this.tileIndex(x, y))) {
                this.blocked = true;
                return false;
            }
            if (!this.isWalkable(this.tileIndex(x + actor.sprite.canvasWidth, y))) {
                this.blocked = true;
                return false;
            }
            if (!this.isWalkable(this.tileIndex(x + actor.sprite.canvasWidth, y + actor.sprite.canvasHeight))) {
                this.blocked = true;
                return false;
            }
            if (!this.isWalkable(this.tileIndex(x, y + actor.sprite.canvasHeight))) {
                this.blocked = true;
                return false;
            }
            if (!this.isWalkable(this.tileIndex(x + actor.sprite.canvasWidth / 2, y + actor.sprite.canvasHeight / 2))) {
                this.blocked = true;
                return false;
            }
        }
        // The flags are cleared before the scan, so they reflect only this move attempt.
        if (actor == hero) {
            this.nearActor = false;
        } else {
            this.actorTouchingHero = false;
        }
        for (int i = 0; i < actors.getSize(); ++i) {
            ActionSlot other = (ActionSlot)actors.getById(i);
            // Skipped: the actor itself, layer 0 actors other than the hero (the followers) and
            // layers 4, 5, 7, 9 and 11, which never block.
            if (other.equals(actor) || other.layer == 0 && !other.equals(hero) || other.layer == 4 || other.layer == 5 || other.layer == 9 || other.layer == 11 || other.layer == 7) continue;
            // This widened box reaches 15 left, 20 right, 20 above and 15 below the sprite. For a
            // 16x16 hero it is 51x51. It only records the nearby actor in nearActorName and does not
            // stop the move.
            if (other.overlaps(x - 15, y - 20, actor.sprite.canvasWidth + 35, actor.sprite.canvasHeight + 35) && actor.equals(hero) && !eyeViewActive) {
                this.nearActor = true;
                this.nearActorName = other.name;
            }
            if (!other.overlaps(x, y, actor.sprite.canvasWidth, actor.sprite.canvasHeight)) continue;
            if (actor.equals(hero) && !eyeViewActive) {
                // A layer 1 actor starts its script only while ScriptRunner.state is 5, no
                // encounter is enabled and no script is already open. npcEncounterActive then freezes the
                // hero at the top of canMove.
                if (other.layer == 1 && !this.npcEncounterActive && ScriptRunner.state == 5 && !this.encounterEnabled) {
                    this.npcEncounterActive = true;
                    other.alive = true;
                    other.action = 0;
                    this.encounterNpcName = other.name;
                    this.scriptRunner.loadScript(other.label);
                }
                if (other.layer == 2 || other.layer == 3) {
                    this.nearActor = true;
                    this.nearActorName = other.name;
                }
                return false;
            }
            // Of the non-hero movers, only layers 1, 3 and 6 are stopped by other actors. The rest
            // pass through.
            if (actor.layer != 1 && actor.layer != 3 && actor.layer != 6) continue;
            if (other.equals(hero) && !eyeViewActive) {
                // A layer 1 actor running into the hero starts the same encounter as the hero
                // running into it.
                if (actor.layer == 1 && !this.npcEncounterActive && ScriptRunner.state == 5 && !this.encounterEnabled) {
                    this.npcEncounterActive = true;
                    actor.alive = true;
                    this.encounterNpcName = actor.name;
                    other.action = 0;
                    this.scriptRunner.loadScript(actor.label);
                } else {
                    this.actorTouchingHero = true;
                    this.nearActorName = actor.name;
                }
            }
            return false;
        }
        return true;
    }
    /**
     * Rebuilds the single menu item as the label followed by volumeLevels[volumeLevel], so level 2
     * shows 50.
     */
    void updateVolumeLabel() {
        String volumeText = "" + volumeLevels[volumeLevel];
        GameCanvas.soundLabel[0] = "\u97f3\u91cf\uff1a";
        this.volumeMenu.items[0] = GameCanvas.soundLabel[0] + volumeText;
    }

    /**
     * Picks a different direction from 0 to 3 when random.nextInt() % n is 0, which happens about
     * once in n calls; otherwise it keeps the current one. With n 1 the direction always changes.
     */
    void randomizeDirection(ActionSlot actor, int n) {
        int newDirection = actor.direction;
        if (random.nextInt() % n == 0) {
            while (newDirection == actor.direction) {
                newDirection = Math.abs(random.nextInt()) % 4;
            }
        }
        actor.setDirection(newDirection);
    }

    boolean isWalkable(int n) {
        return tileMap.isWalkable(n);
    }

    /**
     * Row-major tile number: with 16 x 16 tiles and 40 per row, point (100, 50) is 3 * 40 + 6 =
     * 126.
     */
    int tileIndex(int x, int y) {
        return y / tileMap.tileHeight * tileMap.tilesPerRow + x / tileMap.tileWidth;
    }

    void updateBounds(ActionSlot actor) {
        FramePart hitBox = actor.sprite.sprites[0].boundingBox;
        // The bounds take the hit box's width and height and its world left and top, and
        // isOnScreen tests them as a rectangle.
        actor.boundsWidth = hitBox.width;
        actor.boundsHeight = hitBox.height;
        actor.boundsX = actor.posX + hitBox.srcX;
        actor.boundsY = actor.posY + hitBox.srcY;
    }

    /**
     * Checks if an actor is visible on the current screen.
     */
    boolean isOnScreen(ActionSlot actor) {
        // Math.abs turns the negated camera offsets back into world coordinates of the 240 x 320
        // view.
        this.updateBounds(actor);
        // Check if actor's bounding box intersects with the visible area
        if (actor.boundsX + actor.boundsWidth > Math.abs(cameraX) &&
            actor.boundsY + actor.boundsHeight > Math.abs(cameraY) &&
            actor.boundsX < Math.abs(cameraX) + 240 &&
            actor.boundsY < Math.abs(cameraY) + 320) {
            return true;
        }
        return false;
    }

    /**
     * Centres the view on the hero, clamped so that no area outside the map shows, and stores the
     * negated offsets. For example, a hero centre at x 100 gives -20, which is clamped to 0, and a
     * centre at y 900 on a 960 px map gives 740, which is clamped to 640.
     */
    void centerCamera() {
        int x = hero.posX + hero.sprite.canvasWidth / 2 - 120;
        int y = hero.posY + hero.sprite.canvasHeight / 2 - 160;
        if (x > tileMap.width - 240) {
            x = tileMap.width - 240;
        }
        if (x < 0) {
            x = 0;
        }
        if (y > tileMap.height - 320) {
            y = tileMap.height - 320;
        }
        if (y < 0) {
            y = 0;
        }
        cameraX = -x;
        cameraY = -y;
    }

    /**
     * Every hero step recentres the camera at once.
     */
    void stepHero(int n) {
        hero.moveOneStep(n);
        centerCamera();
    }

    /**
     * Builds messageBox for the info type: 1 equipment (the candidate with its free count while
     * choosing, otherwise the equipped item), 3 bag item, 4 stone, 5 task text. An empty slot
     * leaves any existing box in place.
     */
    void showItemInfo(int infoType) {
        int spriteId = ((ActionSlot)partyMembers.getById(this.memberCursor)).spriteId;
        switch (infoType) {
            case 1: {
                if (choosingItem) {
                    messageBox = new MessageBox(itemNames[equipCandidates[listCursor]] + "X" + availableCounts[equipCandidates[listCursor]] + "; " + itemDescs[equipCandidates[listCursor]], 78, 40, smallFont.getHeight(), 1, smallFont);
                    return;
                }
                if (equippedItemIds[spriteId][rowCursor] < 0) return;
                messageBox = new MessageBox(itemNames[equippedItemIds[spriteId][rowCursor]] + "; " + itemDescs[equippedItemIds[spriteId][rowCursor]], 78, 40, smallFont.getHeight(), 1, smallFont);
                return;
            }
            case 3: {
                if (bagItems == null) return;
                messageBox = new MessageBox(itemDescs[bagItems[rowCursor]], panelWidth - 50, 65, smallFont.getHeight(), 1, smallFont);
                return;
            }
            case 4: {
                if (choosingItem) {
                    messageBox = new MessageBox(stoneNames[stoneCandidates[listCursor]] + "X" + availableStoneCounts[stoneCandidates[listCursor]] + "; " + stoneDescriptions[stoneCandidates[listCursor]], 78, 40, smallFont.getHeight(), 1, smallFont);
                    return;
                }
                if (equippedStoneIds[spriteId][rowCursor] < 0) return;
                messageBox = new MessageBox(stoneNames[equippedStoneIds[spriteId][rowCursor]] + "; " + stoneDescriptions[equippedStoneIds[spriteId][rowCursor]], 78, 40, smallFont.getHeight(), 1, smallFont);
                return;
            }
            case 5: {
                if (noTaskText == null) return;
                messageBox = new MessageBox(noTaskText, panelWidth - 10, 70, smallFont.getHeight(), 1, smallFont);
                return;
            }
        }
    }

    void exitToMenu(int n) {
        // Modes 0 and 1 tear down the map, leaving hero and tileMap null. canMove, centerCamera and
        // tileIndex must not run again until a map is loaded. Only mode 0 rewinds the loader and
        // loads menu images. Any other mode returns the battle to the map.
        if (n == 0 || n == 1) {
            this.choiceMenu = null;
            this.taskMenu = null;
            this.itemShop.tabMenu = null;
            this.itemShop.itemMenu = null;
            this.itemShop.shopMenu = null;
            this.cursorImage = null;
            this.currentMapName = null;
            bgImage = null;
            this.backgroundImage = null;
            hero = null;
            this.partyNames = null;
            this.tileMap = null;
            GraphicsUtil.printFreeMemory();
            if (n == 0) {
                if (musicPlayer != null) {
                    musicPlayer.rewind();
                }
                this.loadMenuImages();
            }
            this.clearImages();
            GameCanvas.releaseResources();
            ScriptRunner.script.reset();
            this.scriptRunner.programCounter = 0;
            frameCounter = 0;
            this.scriptRunner.textBuffer = " ";
            imageCache.clear();
        } else {
            this.battle.returnToMap();
        }
    }

    /**
     * Swaps the old stone's bonus for the new one's, then records the new stone. The script
     * variable named by variableNames[10] is set to 2 the first time, while it is still 0.
     */
    void equipStone(int id) {
        this.applyStoneBonus(id, this.equippedStoneIds[id][this.rowCursor], this.stoneCandidates[this.listCursor]);
        this.equippedStoneIds[id][this.rowCursor] = this.stoneCandidates[this.listCursor];
        if (ScriptRunner.getVariableValue(ScriptRunner.variableNames[10]) == 0) {
            ScriptRunner.setVariable(ScriptRunner.variableNames[10], 2);
        }
    }

    void unequipStone(int id) {
        this.applyStoneBonus(id, this.equippedStoneIds[id][this.rowCursor], -1);
        // -1 marks an empty slot, and applyStoneBonus skips it.
        this.equippedStoneIds[id][this.rowCursor] = -1;
    }

    void applyStoneBonus(int unitId, int oldSlot, int newSlot) {
        if (oldSlot != -1) {
            // id / 3 picks the stat group and id % 3 picks the column in stoneBonusTable. For example,
            // id 4 adds stoneBonusTable[1][1] to stats 2 and 3. Ids from 9 up match no case. Unlike
            // applyItemBonus, this does not clamp stats 0 and 1.
            switch (oldSlot / 3) {
                case 0: {
                    GameCanvas.stats[unitId][6] -= this.stoneBonusTable[0][oldSlot % 3];
                    GameCanvas.stats[unitId][7] -= this.stoneBonusTable[0][oldSlot % 3];
                    break;
                }
                case 1: {
                    GameCanvas.stats[unitId][2] -= this.stoneBonusTable[1][oldSlot % 3];
                    GameCanvas.stats[unitId][3] -= this.stoneBonusTable[1][oldSlot % 3];
                    break;
                }
                case 2: {
                    GameCanvas.stats[unitId][4] -= this.stoneBonusTable[2][oldSlot % 3];
                }
            }
        }
        if (newSlot != -1) {
            switch (newSlot / 3) {
                case 0: {
                    GameCanvas.stats[unitId][6] += this.stoneBonusTable[0][newSlot % 3];
                    GameCanvas.stats[unitId][7] += this.stoneBonusTable[0][newSlot % 3];
                    break;
                }
                case 1: {
                    GameCanvas.stats[unitId][2] += this.stoneBonusTable[1][newSlot % 3];
                    GameCanvas.stats[unitId][3] += this.stoneBonusTable[1][newSlot % 3];
                    break;
                }
                case 2: {
                    GameCanvas.stats[unitId][4] += this.stoneBonusTable[2][newSlot % 3];
                }
            }
        }
    }

    /**
     * Adds (factor 1) or removes (factor -1) the item's positive bonuses from columns 7 to 11 to
     * stats 6, 7, 2, 3 and 4, then caps the current values 0 and 1 at the maxima. An index outside
     * inventory, such as -1 for an empty slot, is ignored. Removing a +50 maximum from 550 caps a
     * current 530 at 500.
     */
    void applyItemBonus(int unit, int index, int factor) {
        if (index >= 0 && index < inventory.length) {
            if (GameCanvas.getItemStat(index, 7) > 0) {
                GameCanvas.stats[unit][6] += factor * GameCanvas.getItemStat(index, 7);
            }
            if (GameCanvas.getItemStat(index, 8) > 0) {
                GameCanvas.stats[unit][7] += factor * GameCanvas.getItemStat(index, 8);
            }
            if (GameCanvas.getItemStat(index, 9) > 0) {
                GameCanvas.stats[unit][2] += factor * GameCanvas.getItemStat(index, 9);
            }
            if (GameCanvas.getItemStat(index, 10) > 0) {
                GameCanvas.stats[unit][3] += factor * GameCanvas.getItemStat(index, 10);
            }
            if (GameCanvas.getItemStat(index, 11) > 0) {
                GameCanvas.stats[unit][4] += factor * GameCanvas.getItemStat(index, 11);
            }
            if (GameCanvas.stats[unit][0] > GameCanvas.stats[unit][6]) {
                GameCanvas.stats[unit][0] = GameCanvas.stats[unit][6];
            }
            if (GameCanvas.stats[unit][1] > GameCanvas.stats[unit][7]) {
                GameCanvas.stats[unit][1] = GameCanvas.stats[unit][7];
            }
        }
    }

    static int getItemStat(int unit, int index) {
        return itemStats[unit][index];
    }

    static int getFighterStat(int row, int col) {
        return fightData[row][col];
    }

    /**
     * Bag list: owned items whose type (stat 2) is above 3, so not equipment, in id order, or null
     * when there are none.
     */
    byte[] findEligibleItems() {
        int count = 0;
        byte[] candidates = new byte[inventory.length];

        for (int i = 0; i < inventory.length; ++i) {
            if (GameCanvas.getItemStat(i, 2) > 3 && inventory[i] > 0) {
                candidates[count++] = (byte)i;
            }
        }

        byte[] result = null;
        if (count > 0) {
            result = new byte[count];
            for (int i = 0; i < count; ++i) {
                result[i] = candidates[i];
            }
        }
        return result;
    }

    /**
     * Nothing enters state 12, so its screen takes no input of its own.
     */
    void updateCredits() {
    }

    /**
     * Plays the sound effect /name.mid once, or looping while seLoop is set, at the current volume.
     */
    void playSound(String name) {
        if (volumeLevel > 0) {
            MidiPlayer se = new MidiPlayer("/" + name + ".mid", seLoop ? -1 : 1);
            se.setVolume(volumeLevels[volumeLevel]);
            se.play();
        }
    }

    /**
     * Sets the script variable currentMap, which drawMenuItems compares with 998.
     */
    void setMapId(int id) {
        ScriptRunner.setVariable("currentMap", id);
    }

    /**
     * True when the centre of the actor's sprite box lies on a blocked tile.
     */
    boolean isBlocked(ActionSlot actor) {
        return tileMap.isBlocked(actor.posX + (actor.sprite.canvasWidth >> 1), actor.posY + (actor.sprite.canvasHeight >> 1));
    }

    /**
     * Emitters are dropped by updateGame once done, so a finished effect needs nothing more here.
     */
    void onEffectFinished() {
    }
}
