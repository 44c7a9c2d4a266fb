package unnamed;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    boolean isRunning = false;

    //Font
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Static fields initialise in textual order, so this must stay below smallFont. If it were
     * moved above, smallFont would still be null and class initialisation would fail with a
     * NullPointerException.
     */
    static final int fontHeight = smallFont.getHeight();

    static byte previousState;
    //游戏状态
    public static byte state = -1;

    public static byte mode;
    int cursor = 0; //光标

    int frameDelay = 2;

    MessageBox messageBox;

    Thread gameThread;

    public static MidiPlayer imageLoader;

    ObjectList itemList = new ObjectList(20);

    byte[] keyStates = {-1, -1, -1, -1, -1};

    byte cursorRow;

    byte speed = 1;

    byte fightMode;

    byte dialogMode;

    static byte volumeLevel;

    int bonusPoints;

    public static int score;

    public static int frameCount;

    /**
     * Final with no initialiser, so every constructor must assign it exactly once or the class
     * will not compile.
     */
    final int canvasWidth;
    static int screenWidth;
    static int baseY;

    static int panelWidth;
    static int canvasHeight;
    static int counter;
    static int counter2;
    static int seedA = -1711276033;
    static int colorHighlight = -1728053248;
    static int seedB = 1140850688;
    static int colorAccent;
    int scrollOffset;
    int panelHeight;
    int charIndex;
    int itemCount2;
    int columnOffset;
    int cursorIndex;
    int menuHeight;
    int itemX;
    int itemY;
    int dialogState;
    int bonusTimer;
    int clickCount;

    /**
     * Six hints. Index 3 holds a single space instead of text, so the entries after it keep their
     * positions.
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
    int bannerY;
    int barY;
    int cellX;
    int cellY;
    int marqueeX;
    boolean blocked;
    Image backgroundImage;
    String pageText;
    int fadeTimer2;
    int boxY;
    boolean isDialogOpen;
    boolean fadeToBlack;
    boolean circleBurstActive;
    boolean isLoaded;

    int scrollX;
    int scrollY;
    int scrollSpeed;
    int lineStart;
    int lineEnd;

    /**
     * The nine leading " \n" lines put nine blank lines ahead of the prose.
     */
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

    int selectionRow;

    int buyIndex;

    boolean hudVisible;

    int battleTurn;

    int battleRound;

    int attackCooldown;
    int cursorY;
    int hudY;

    int mapWidth;

    String[] messageLines;

    int[][] goalOffsets;

    static boolean isFirstRun;
    int mapOffsetX;
    int mapOffsetY;

    byte frameIndex;

    byte frameCount2;

    int pendingDirection;
    boolean fireHeld;
    boolean blocked2;
    boolean blockedByBox;
    boolean isEquipOpen;
    boolean isBattle;
    boolean isTaskOpen;
    boolean isRunning2;
    boolean exitRequested;
    boolean creditsFinished;
    boolean creditsPaused;
    boolean blinkOn;
    boolean bonusMode;
    boolean clearScreen;
    static boolean isSoundEnabled;
    static boolean isVibrateOn;
    static boolean isNewGame;
    static boolean isDataSaved;
    public static String versionText;

    String playerName;
    String currentMapName;
    String message;
    String lastAction;
    String infoText;
    String[] itemNames2;

    String[] creditLines;

    static String[] equipNames;
    static String[] menuItems;
    private boolean helpScrolled;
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
    static final String[] stoneNames = {
            "初级血灵石",
            "中级血灵石",
            "高级血灵石",
            "初级攻防石",
            "中级攻防石",
            "高级攻防石",
            "初级敏捷石",
            "中级敏捷石",
            "高级敏捷石"
    };
    /**
     * The first nine entries follow stoneNames in the same order. The last nine describe the
     * metal, light and dark magic stones at three tiers each, so this array has eighteen entries
     * against nine names.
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
     * One fragment per stone family, in the family order used by stoneDescriptions: blood,
     * attack-defence, agility, then metal, light and dark.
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
     * Sized to match the three entries of saveSlotPrefixes, one label per save slot.
     */
    static String[] saveSlotLabels = new String[3];
    static String[] saveSlotPrefixes = {
            "存档一：",
            "存档二：",
            "存档三："
    };
    static final String[] equipShopItems = {"购买装备", "卖出装备"};
    static final String[] itemShopItems = {"购买道具", "卖出道具"};
    static final String[] shopActions = {"购买", "说明", "取消"};
    /**
     * Same order and length as shopActions, with the sell action in place of the buy action.
     */
    static final String[] sellActions = {"卖出", "说明", "取消"};
    static final String[] equipActions = {"选择装备", "卸下装备"};
    static final String[] undoMessages = {"撤退失败！", "无法撤退！"};
    /**
     * Index 0 is the double bonus and index 1 the quadruple, in the same order as smsExpOptions
     * and expAdjustMessages. Keep the three arrays aligned when editing any of them.
     */
    static final String[] expBonusOptions = {
            "双倍战斗经验奖励",
            "四倍战斗经验奖励"
    };
    static final String[] uiCoinMenu = {
            "如何获得UI币",
            "UI币的作用",
            "UI币数量",
            "已发送短信",
            "返回"
    };
    static final String[] buyMenuLabels = {"购买", "说明", "返回"};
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

    static boolean isSpecialMode = false;

    int lootCount;
    int currentPage;
    byte battleTurn2;
    byte battleState;

    int battleDamage;
    String[] battleLogs;
    String[] battleNames;

    /**
     * Final and blank like canvasWidth, so each constructor has to assign it exactly once.
     */
    final String feeNotice;
    String[] enemyNames;
    String confirmText;
    String noticeText;
    String errorText;
    int playTime2;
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
    Image bgImage2;
    Image cornerImage;
    Image roleNameImage;
    Image classIcons;
    Image frameImage2;
}
