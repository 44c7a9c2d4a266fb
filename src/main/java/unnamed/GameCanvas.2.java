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
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main canvas and game loop. Construction sets the screen geometry, reads SMS properties only when
 * smsEnabled is set, and starts the game thread before initializeDisplay is called.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    boolean testMode = false;
    /**
     * Starts at -1. The value 127 (Byte.MAX_VALUE) marks the hidden state entered by hideNotify.
     */
    public static byte state = -1;
    /**
     * Holds the state to resume after hideNotify replaces state with 127.
     */
    public static byte nextState;
    Thread gameThread;
    public static MediaLoader imageLoader;
    byte subState;
    byte mode = 1;
    byte option;
    static byte vol;
    final int margin;
    static int boxX;
    static int boxY;
    static int screenWidth;
    static int screenHeight;
    static int panelX;
    static int panelY;
    static int translucentWhite = -1711276033;
    static int translucentBlack = 1140850688;
    static int frameDelay;
    int introTimer;
    int introLineHeight;
    int introLine;
    int introStep;
    int introOffset;
    int introIndex;
    int introScrollY;
    int introFrame;
    int introCount;
    String introText;
    boolean introDone;
    boolean isPaused;
    boolean isLoading;
    boolean isBusy;
    int tipX;
    int tipY;
    int tipWidth;
    int tipTimer;
    int tipScroll;
    int tipLength;
    int tipFrame;
    boolean tipVisible;
    int tipCounter;
    int tipOffset;
    int tipDelay;
    int tipStep;
    String[] tips;
    int tipIndex;
    int[][] levelTable;
    boolean firstRun;
    String message;
    static boolean smsEnabled = false;
    int feeIndex;
    String[] feeNames;
    String[] feeDescriptions;
    final String feeNotice;
    String smsText;
    String sendNumber;
    String smsCommand;
    Image frameImg;
    Image backgroundImg;
    Image iconImg;
    Image cursorImg;
    Image titleImg;
    Image logoImg;
    Image panelImg;
    Image buttonImg;
    Image barImg;
    Image digitImg;
    Image faceImg;
    Image boxImg;
    static Image fontImg;
    static Image arrowImg;
    static Image menuImg;
    static Image shadowImg;
    int imageIndex;
    final int centerX;
    int barX;
    int arrowX;
    int arrowY;
    int barY;
    static short[] indexTable;
    static int[][] statTable;
    static short[][] btType;
    int btCount;
    static byte rowCount = 7;
    static byte seqLimit = 14;
    static byte colCount = 8;
    static int selectedItem;
    Image bufferImg;
    Image snapshotImg;
    Panel panel;
    static int loadStep = 0;
    static Actor activeActor;
    /**
     * Capacities: up to 60 map objects, 3 party members and 20 effects.
     */
    static ObjectList objects = new ObjectList(60);
    static ObjectList members = new ObjectList(3);
    static ObjectList effects = new ObjectList(20);
    static int mapX;
    static int mapY;
    String titleText;
    static boolean inBattle;
    String nameText;
    String infoText;
    boolean keyLocked;
    boolean showMenu;
    boolean showHelp;
    int keyCode;
    int keyTimer;
    int menuIndex;
    int menuTop;
    int menuCount;
    int menuScroll;
    byte direction;
    int moveX;
    int moveY;
    static Random random = new Random();
    static final String[][] resourceGroups = {{"r1"}, {"eye"}};
    static final String[] resourceNames = {"r0", "eye"};
    static String[] btName;
    static String[] btDesc;
    static int colorOrange = 16748838;
    static int colorGreen = 65280;
    static int colorBlue = 255;
    static int colorWhite = 16777215;
    static int colorBlack = 0;
    static int colorYellow = 16776960;
    static int colorRed = 16711680;
    /**
     * One row per party member. These three rows match the capacity of members.
     */
    static int[][] memberStats = new int[3][9];
    static long[][] memberExp = new long[3][2];
    boolean[][] unlocked;
    String[] menuItems;
    int[] menuValues;
    int maxCount;
    int[][] slotTable;
    byte slotRow;
    byte slotCol;
    int[][] startPoints;
    int[][] endPoints;
    /**
     * Same 3x5 shape as slotBackup, which mirrors this table.
     */
    static byte[][] memberSlots = new byte[3][5];
    byte[][] slotBackup;
    int[] countBackup;
    byte[] typeList;
    byte[] levelList;
    byte listIndex;
    static byte[] flagBytes;
    static int[] btReq;
    static int[] btNum;
    /**
     * Same length as countBackup, which mirrors this array.
     */
    static int[] counts = new int[18];
    static byte[] btLimit;
    static int[] btRate;
    static int[] btMax;
    static int[] valueTable;
    int listTop;
    int listCount;
    Image[] images;
    boolean imagesLoaded;
    int animFrame;
    int animTimer;
    int animStep;
    static int globalTimer = 0;
    Sprite heroSprite;
    Sprite npcSprite;
    Sprite cursorSprite;
    Sprite effectSprite;
    Sprite iconSprite;
    Sprite arrowSprite;
    Sprite faceSprite;
    Sprite itemSprite;
    Sprite menuSprite;
    Sprite numberSprite;
    Sprite skillSprite;
    Sprite statusSprite;
    Sprite mapSprite;
    Sprite hitSprite;
    GameData gameData;
    CanvasController controller;
    CanvasAssistant assistant;
    public static Hashtable cache = new Hashtable<>();
    String url;
    boolean smsAllowed;
    boolean smsSending;
    boolean smsSent;
    int smsIndex;
    int smsCount;
    int smsResult;
    static boolean purchased;
    String resultText;
    String hintText;

    public GameCanvas() {
        margin = 2;
        introTimer = 0;
        introLineHeight = 40;
        introLine = 0;
        introOffset = 0;
        introIndex = 0;
        introScrollY = 240;
        introFrame = 0;
        introCount = 0;
        introText = "\u4e94\u767e\u5e74\u524d\u9f50\u5929\u5927\u5723\u5927\u95f9\u5929\u5bab\u88ab\u5982\u6765\u4f5b\u7956\u538b\u5728\u4e94\u6307\u5c71\u4e0b\u3002\u4e94\u767e\u5e74\u540e\u7684\u67d0\u4e00\u5929\uff0c\u4e00\u53ea\u53eb\u505a\u9ed1\u6bdb\u7684\u5c0f\u7334\u5b50\u8bde\u751f\u5728\u5357\u77bb\u90e8\u6d32\u795e\u6728\u5c71\u4e0b\u7684\u4e00\u4e2a\u5c0f\u5c0f\u6751\u843d\u3002\u4ece\u5c0f\u5c31\u542c\u5988\u5988\u8bb2\u7740\u5927\u5723\u7684\u6545\u4e8b\uff0c\u957f\u5927\u4ee5\u540e\uff0c\u60f3\u8981\u6709\u6240\u4f5c\u4e3a\uff0c\u95ef\u8361\u5929\u4e0b\u3002\u79bb\u5f00\u6751\u843d\u7684\u9ed1\u6bdb\u6765\u5230\u4e86\u795e\u6728\u5c71\u7334\u7fa4\uff0c\u4e3a\u81ea\u5df1\u5bfc\u6f14\u4e86\u4e00\u573a\u201c\u77f3\u7334\u51fa\u4e16\u201d\u7684\u95f9\u5267,\u4f01\u671b\u80fd\u4ee5\u6b64\u5f97\u5230\u5927\u5bb6\u7684\u91cd\u89c6\uff0c\u6ca1\u60f3\u5230\uff0c\u7740\u9646\u5730\u70b9\u9009\u9519\u4e86\uff0c\u6389\u5230\u4e86\u795e\u6728\u5c71\u5316\u7caa\u6c60~\u88ab\u5927\u5bb6\u8bef\u8ba4\u4e3a\u761f\u795e\u7684\u4f7f\u8005\uff0c\u8ffd\u6253\u7740\u8d76\u4e0b\u5c71\u53bb\u3002\u3002\u3002\u88ab\u8d76\u4e0b\u5c71\u7684\u9ed1\u6bdb\uff0c\u4e5e\u8ba8\u65e0\u95e8\uff0c\u53ea\u80fd\u5728\u5b89\u548c\u6751\u9644\u8fd1\u5f98\u5f8a\uff0c\u505a\u4e00\u4e9b\u5c0f\u5077\u5c0f\u6478\u7684\u4e8b\u60c5\u6765\u586b\u9971\u809a\u5b50\u3002\u3002\u3002\u6709\u8fd9\u4e48\u4e00\u5929\u3002\u3002\u3002\u3002\u3002\u3002";
        introDone = false;
        isPaused = false;
        isLoading = false;
        isBusy = false;
        tipX = 40;
        tipY = 20;
        tipWidth = 200;
        tipTimer = 0;
        tipScroll = 0;
        tipLength = 0;
        tipFrame = 0;
        tipVisible = false;
        tipCounter = 0;
        tipOffset = 0;
        tipDelay = 10;
        tipStep = 0;
        tips = new String[]{"\u6253\u5f00\u83dc\u5355\u8fdb\u5165\u7cfb\u7edf\u83dc\u5355\u53ef\u8fdb\u884c\u6e38\u620f\u8bbe\u7f6e",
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
        // Three rows of three values each.
        levelTable = new int[][]{{100, 200, 300}, {10, 30, 50}, {5, 10, 15}};
        firstRun = true;
        message = "";
        feeIndex = 1;
        // feeNames and feeDescriptions are parallel arrays with 20 entries each, both indexed by
        // feeIndex. Adding to one means adding to the other at the same position.
        feeNames = new String[]{"\u5f00\u542f2\u500d\u7ecf\u9a8c", "\u5f00\u542f5\u500d\u7ecf\u9a8c",
                "\u5f00\u542f2\u500d\u91d1\u94b1\u6389\u843d", "\u5f00\u542f5\u500d\u91d1\u94b1\u6389\u843d",
                "\u5f00\u542f\u5373\u65f6\u5b58\u6863", "\u5f00\u542f2\u500d\u6218\u529b\u83b7\u5f97",
                "\u5f00\u542f5\u500d\u6218\u529b\u83b7\u5f97", "\u5168\u89d2\u8272\u7b49\u7ea7\u63d0\u53472\u7ea7",
                "\u8d2d\u4e70\u300a\u9a91\u58eb\u300b\u5e78\u798f\u5927\u793c\u5305", "\u77ed\u4fe1\u590d\u6d3b",
                "\u8d2d\u4e70\u5730\u4e4b\u6781", "\u8d2d\u4e70\u6c34\u4e4b\u6781", "\u8d2d\u4e70\u706b\u4e4b\u6781",
                "\u8d2d\u4e70\u91d1\u4e4b\u6781", "\u8d2d\u4e70\u5149\u4e4b\u6781", "\u8d2d\u4e70\u6697\u4e4b\u6781",
                "\u8d2d\u4e70\u6728\u677f", "\u8d2d\u4e70\u9047\u654c\u5f00\u5173\u529f\u80fd",
                "\u8d2d\u4e70\u91d1\u5e01", "\u5f00\u542f\u5267\u60c5"};
        feeDescriptions = new String[]{"\u5c06\u6218\u6597\u7ecf\u9a8c\u8c03\u6574\u52302\u500d\uff01",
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
        smsText = "";
        sendNumber = "";
        smsCommand = "";
        maxCount = 500;
        // Shapes of slotBackup and countBackup must stay equal to memberSlots and counts so a
        // backup can be copied back entry for entry.
        slotTable = new int[9][3];
        startPoints = new int[5][2];
        endPoints = new int[5][2];
        slotBackup = new byte[3][5];
        countBackup = new int[18];
        smsAllowed = true;
        smsSending = false;
        smsSent = false;
        gameData = new GameData(this);
        controller = new CanvasController(this);
        assistant = new CanvasAssistant(this);
        panelX = 56;
        panelY = 96;
        boxX = 42;
        boxY = 56;
        // These are static fields, so every construction resets them for all users of the class.
        screenWidth = 176;
        screenHeight = 192;
        // a little left of the horizontal center
        int center = (screenWidth >> 1) - 3;
        // With screenWidth 176 this gives 88 - 3 = 85.
        centerX = center;
        arrowX = center;
        barX = center;
        // smsEnabled is false unless changed elsewhere, so sendNumber and smsCommand keep "" and
        // url stays null.
        if (smsEnabled) {
            try {
                // test mode uses a fixed number instead of the JAD property
                if (testMode) {
                    sendNumber = "10000000000";
                } else {
                    sendNumber = GameMidlet.getProperty("SendNo");
                }
                smsCommand = GameMidlet.getProperty("smsCMD");
                url = GameMidlet.getProperty("URL");
            } catch (Exception e) {
                GraphicsUtil.printError(e);
            }
        }
        frameDelay = 50;
        gameThread = new Thread(this);
        gameThread.start();
        initializeDisplay();
    }

    /**
     * Integer division truncates, so 2999 ms since startTime gives 1, not 3.
     */
    long elapsedSeconds(long startTime) {
        return (System.currentTimeMillis() - startTime) / 1000L;
    }

    /**
     * GameSet holds one record, with record 1 as its only entry. Its first byte is the volume. An
     * empty store means first run, and the volume defaults to 4. Music is loaded only when the
     * volume is above zero.
     */
    void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("GameSet", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                vol = dis.readByte();
            } else {
                vol = 4;
            }
            store.closeRecordStore();
            if (vol > 0) {
                this.loadMusic(1);
            }
        } catch (Exception e) {
            GraphicsUtil.printError(e);
        }
    }

    /**
     * Writes the single-byte layout that loadSettings reads. In a new store the first added record
     * gets ID 1, so later runs overwrite it through setRecord(1).
     */
    void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("GameSet", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(vol);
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
     * GameSet2 is kept separate from GameSet, so its layout can change without affecting the
     * volume record. Its one int goes into the game flag named isST. An empty store leaves that
     * flag unchanged.
     */
    void loadStats() {
        try {
            RecordStore store = RecordStore.openRecordStore("GameSet2", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                int tmpVar3 = dis.readInt();
                GameData.gameFlags[GameData.varIndex("isST")] = tmpVar3;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            GraphicsUtil.printError(e);
        }
    }

    /**
     * Writes one int from the isST flag, matching what loadStats reads back from record 1.
     */
    void saveStats() {
        try {
            RecordStore store = RecordStore.openRecordStore("GameSet2", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            int temp = GameData.gameFlags[GameData.varIndex("isST")];
            dos.writeInt(temp);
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
     * The guard keeps a second hide call from overwriting nextState with 127, which would lose the
     * state to resume.
     */
    protected void hideNotify() {
        if (state != 127) {
            nextState = state;
            state = 127;

                // The loader is closed and cleared only when the volume is non-zero. Code that
                // plays sound afterwards has to create imageLoader again.
                if (vol != 0) {
                    imageLoader.close();
                    imageLoader = null;
                }

        }
    }

    protected void showNotify() {
    }

    /**
     * Reads /item.tbd in this order: an int count, then for each item a short, a UTF name,
     * seqLimit - 1 more shorts and a UTF description. With seqLimit 14, each item has 14 shorts in
     * total.
     */
    void loadItems() {
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(this.getClass().getResourceAsStream("/item.tbd"));

            // btCount is assigned before any array is allocated. A read failure partway through
            // leaves the arrays sized for btCount with only the earlier items filled.
            btCount = dis.readInt();
            btType = new short[btCount][seqLimit];
            btName = new String[btCount];
            btDesc = new String[btCount];
            // btReq, btNum, btLimit, btRate and btMax are only allocated here. Nothing in this
            // file reads values into them, so they hold zeros after loading.
            btReq = new int[btCount];
            btNum = new int[btCount];
            btLimit = new byte[btCount];
            btRate = new int[btCount];
            btMax = new int[btCount];
            for (int i = 0; i < btCount; i++) {
                // The first short comes before the name, so it cannot be read in the same loop as
                // the other shorts.
                btType[i][0] = dis.readShort();

                btName[i] = dis.readUTF();
                for (int j = 1; j < seqLimit; j++) {
                    btType[i][j] = dis.readShort();
                }

                btDesc[i] = dis.readUTF();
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
}
