package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
    static byte previousState;
    public static byte state = -1;
    public static byte mode;
    int cursor = 0;
    int frameDelay = 2;
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font largeFont = Font.getFont(0, 0, 16);
    /**
     * smallFont is static, so the null cast only selects the type and is never dereferenced.
     */
    static final int fontHeight = ((GameCanvas)null).smallFont.getHeight();
    Thread gameThread;
    public static HudPanel imageLoader;
    ObjectList itemList = new ObjectList(20);
    byte cursorRow;
    byte speed = 1;
    int bonusPoints;
    public static int score;
    public static int frameCount;
    final int canvasWidth;
    static int fadeTimer2;
    static int canvasHeight;
    static int counter;
    static int counter2;
    static int seedA;
    static int seedB;
    int scrollOffset;
    int columnOffset;
    int cursorIndex;
    int bonusTimer;
    boolean blocked;
    Image backgroundImage;
    boolean fadeToBlack;
    int burstTimer;
    int animTick;
    int spriteIndex;
    int battleTurn;
    int battleRound;
    int attackCooldown;
    int hudY;
    byte frameIndex;
    boolean fireHeld;
    boolean isBattle;
    boolean creditsFinished;
    boolean creditsPaused;
    static boolean isSoundEnabled;
    static boolean isVibrateOn;
    static boolean downHeld;
    static boolean isHintShown;
    String playerName;
    String currentMapName;
    String[] creditLines;
    private boolean helpScrolled;
    static String noTaskText;
    byte battleState;
    int battleDamage;
    static Image arrowDown;
    static Image backImage;
    int hpValue;
    int mpValue;
    static int animTick2;
    TileMap boss;
    static ActionSlot hero;
    static ObjectList actors;
    static ObjectList equipSlots;
    static int cameraX;
    static int cameraY;
    String nameText;
    static boolean inputBlocked;
    int attackPower;
    int defensePower;
    int mapX;
    int critValue;
    byte playerSlot;
    int hitX;
    int hitY;
    static final String[][] altSpriteNames;
    static final String[] spriteNames;
    static int[][] stats;
    static long[][] roleBonus;
    boolean[][] flagTable;
    String[] labelNames;
    int[] counts;
    int gameTime;
    int[][] equipTable;
    static byte[][] equippedItemIds;
    byte[][] equipped;
    int[] eventFlags;
    static int[] inventory;
    static byte[] availableIds;
    static int[] availableTypes;
    int drawX;
    Image[] effectImages;
    boolean isAnimating;
    static int playTime;
    ScriptRunner gameData;
    BattleScene battle;
    boolean hasKey;
    boolean encounterToggleUnlocked;
    boolean encounterEnabled;
    static boolean cheatEnabled;

    /**
     * The credits scroll up by one pixel per frame until the whole list has passed. After that, up
     * and down scroll manually within the same bounds.
     */
    private void drawCredits2(Graphics g) {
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
            // Lines start at y 240, inside the clip band from y 190 to 300, so they enter from the
            // lower part of the band.
            int offY = i * (fontHeight + 2) + 240;
            g.drawString(this.creditLines[i], x, offY + this.scrollOffset, 20);
        }
        // These exact-equality checks only fire because the offset moves in steps of 1. A larger
        // step could skip them. Scrolling back across an offset reloads the image.
        if (scrollOffset == -70) {
            if (backgroundImage != null) {
                backgroundImage = null;
            }
            backgroundImage = GameCanvas.loadImage("s1", 1);
        }
        if (scrollOffset == -170) {
            if (backgroundImage != null) {
                backgroundImage = null;
            }
            backgroundImage = GameCanvas.loadImage("s2", 1);
        }
        if (scrollOffset == -250) {
            if (backgroundImage != null) {
                backgroundImage = null;
            }
            backgroundImage = GameCanvas.loadImage("s3", 1);
        }
        // The arrows are hidden on every 25th tick, which makes them blink.
        if (this.creditsFinished && this.animTick % 25 != 0) {
            GraphicsUtil.drawFrame(g, arrowDown, 0, 0, arrowDown.getWidth(), arrowDown.getHeight(), 1, (240 - arrowDown.getWidth()) / 2, y - 20);
            GraphicsUtil.drawFrame(g, arrowDown, 0, 0, arrowDown.getWidth(), arrowDown.getHeight(), 0, (240 - arrowDown.getWidth()) / 2, 320 - arrowDown.getHeight());
        }
    }

    void drawFooter(Graphics g) {
        int height = 25;
        if (isBattle) {
            height = 90;
        }
        g.setClip(0, 320 - height, 240, backImage.getHeight());
        g.drawImage(backImage, 240 - backImage.getWidth() - 10, 320 - height, 20);
    }

    /**
     * Key code 10 is the same one isBackPressed checks.
     */
    private void onSelectPressed() {
        if (KeyMapper.consumeKeyA(10, true)) {
            GraphicsUtil.printFreeMemory();
            if (this.helpScrolled) {
                state = 1;
            } else {
                state = 7;
            }
        }
    }

    private void checkContinue() {
        if (GameCanvas.isAnyKeyPressed() || GameCanvas.isBackPressed()) {
            if (backgroundImage != null) {
                backgroundImage = null;
            }
            backgroundImage = GameCanvas.loadImage("s1", 1);
        }
    }

    /**
     * Breaks a line when the accumulated width reaches width or at a '\n'. The breaking character
     * starts the next line, and its own width is not counted there. Empty text yields an empty
     * array. Text that never breaks yields one line.
     */
    static String[] wrapText(String text, int width) {
        int index1 = 0;
        int index2 = 0;
        int lineWidth = 0;
        int lineCount = 0;
        ObjectList lines = new ObjectList(90);
        for (int i = 0; i < text.length(); ++i) {
            lineWidth += GameCanvas.smallFont.charWidth(text.charAt(i));
            if (lineWidth >= width || text.charAt(i) == '\n') {
                index2 = i;
                lines.add(new String(text.substring(index1, index2)));
                index1 = i;
                ++lineCount;
                lineWidth = 0;
            }
        }
        // After the last break index1 equals index2, so the tail starts at the last break. A
        // leading newline on the tail is skipped here.
        if (index2 < text.length()) {
            if (text.charAt(index2) == 10) {
                ++index2;
            }
            lines.add(new String(text.substring(index2, text.length())));
        }
        String[] separated = new String[lines.getSize()];
        for (int i = 0; i < separated.length; ++i) {
            separated[i] = (String)lines.getById(i);
            // Every line but the last loses a leading '\n' carried over from its break. The last
            // line was already handled above.
            if (i == lines.getSize() - 1 || separated[i].charAt(0) != '\n') continue;
            separated[i] = separated[i].substring(1, separated[i].length());
        }
        return separated;
    }

    void initStartState() {
        this.gameTime = 1000;
        this.gameData.learnSkill((byte)0, (byte)0, false);
        this.gameData.learnSkill((byte)2, (byte)3, false);
        this.gameData.learnSkill((byte)2, (byte)4, false);
        this.gameData.learnSkill((byte)2, (byte)9, false);
        this.gameData.learnSkill((byte)1, (byte)2, false);
        this.gameData.learnSkill((byte)1, (byte)4, false);
        this.gameData.learnSkill((byte)1, (byte)7, false);
        stats[2][8] = 10;
        GameCanvas.stats[0][5] = 100;
        GameCanvas.stats[1][5] = 100;
        GameCanvas.stats[2][5] = 100;
    }

    /**
     * Both the new-game and the loaded-game paths end in pushStatus and loadStats, so those see
     * either reset or loaded values.
     */
    void startGame(boolean isLoaded, int slotIndex) {
        GameCanvas.state = 2;
        animTick2 = 0;
        this.gameData.needsRefresh = isLoaded;
        GameCanvas.hero = new ActionSlot(0);
        GameCanvas.hero.layer = 0;
        GameCanvas.cameraY = 0;
        GameCanvas.cameraX = 0;
        int count = 0;
        this.hudY = 210;
        // Unit ids 26 to 36 whose stat 4 is 0 are collected, so availableIds must hold up to 11
        // entries.
        for (int i = 26; i <= 36; ++i) {
            if (this.getUnitStat(i, 4) != 0) continue;
            GameCanvas.availableIds[count] = (byte)i;
            ++count;
        }
        // When no id qualifies, availableTypes keeps its previous array.
        if (count > 0) {
            GameCanvas.availableTypes = new int[count];
            for (int i = 0; i < count; ++i) {
                GameCanvas.availableTypes[i] = GameCanvas.availableIds[i];
            }
        }
        this.gameData.runScript();
        ScriptRunner.setVariable("key", 1);
        this.fadeToBlack = false;
        if (!isLoaded) {
            this.battleState = 0;
            this.encounterEnabled = false;
            this.encounterToggleUnlocked = false;
            cheatEnabled = false;
            this.battleDamage = 0;
            GameCanvas.playTime = 0;
            for (int i = 0; i < 3; ++i) {
                // Columns 6 and 7 start equal to columns 0 and 1. Column 8 is the level, starting
                // at 1.
                stats[i][6] = stats[i][0] = this.getTileStat(i, 2);
                stats[i][7] = stats[i][1] = this.getTileStat(i, 3);
                stats[i][2] = this.getTileStat(i, 4);
                stats[i][3] = this.getTileStat(i, 5);
                stats[i][4] = this.getTileStat(i, 6);
                stats[i][8] = 1;
            }
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < BattleScene.fightIndex; ++j) {
                    // -1 marks an empty skill slot or count.
                    this.battle.skillOrder[i][j] = -1;
                }
                this.battle.skillCounts[i] = -1;
            }
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 5; ++j) {
                    // -1 marks an empty equipment slot.
                    equippedItemIds[i][j] = -1;
                    this.equipped[i][j] = -1;
                }
            }
            for (int i = 0; i < this.eventFlags.length; ++i) {
                this.eventFlags[i] = 0;
            }
            // initStartState runs after the generic reset, so its values override it, including
            // level 10 for unit 2.
            this.initStartState();
            this.gameData.loadScript("/start.s");
        } else {
            this.loadGame(slotIndex);
        }
        this.gameData.pushStatus();
        this.loadStats();
    }

    /**
     * Reads the record written by saveGame field for field in the same order. An empty store sets
     * ScriptRunner.state to 3 and returns without touching game state.
     */
    void loadGame(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore("MonkeyWorld" + slot, true);
            if (rs.getNumRecords() <= 0) {
                ScriptRunner.state = 3;
                rs.closeRecordStore();
                return;
            }
            // State 5 is held while the record is parsed. It is set back to 3 only after a
            // complete read.
            ScriptRunner.state = 5;
            ScriptRunner.script.reset();
            GraphicsUtil.printFreeMemory();
            this.gameData.textBuffer = " ";
            this.refreshScreen();
            byte[] buffer = rs.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(bais);
            short varCount = dis.readShort();
            for (int i = 0; i < varCount; ++i) {
                // The saved count drives this loop, so variableValues must be at least that long.
                ScriptRunner.variableValues[i] = dis.readInt();
            }
            GameCanvas.cameraX = dis.readShort();
            GameCanvas.cameraY = dis.readShort();
            GameCanvas.hero.posX = dis.readShort();
            GameCanvas.hero.posY = dis.readShort();
            GameCanvas.hero.direction = dis.readByte();
            this.speed = dis.readByte();
            GameCanvas.noTaskText = dis.readUTF();
            // The just-read camera position is also copied into attackPower and defensePower.
            this.attackPower = GameCanvas.cameraX;
            this.defensePower = GameCanvas.cameraY;
            this.nameText = dis.readUTF();
            this.gameTime = dis.readInt();
            for (int i = 0; i < GameCanvas.inventory.length; ++i) {
                GameCanvas.inventory[i] = dis.readInt();
            }
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 5; ++j) {
                    equippedItemIds[i][j] = dis.readByte();
                    this.equipped[i][j] = dis.readByte();
                }
                for (int j = 0; j < BattleScene.fightIndex; ++j) {
                    this.battle.skillOrder[i][j] = dis.readByte();
                    this.flagTable[i][j] = dis.readBoolean();
                }
                this.battle.skillCounts[i] = dis.readByte();
                for (int j = 0; j < 9; ++j) {
                    stats[i][j] = dis.readInt();
                }
                for (int j = 0; j < 2; ++j) {
                    roleBonus[i][j] = dis.readLong();
                }
                for (int j = 0; j < 9; ++j) {
                    this.equipTable[j][i] = dis.readShort();
                }
            }
            int storeCount = dis.readInt();
            for (int i = 0; i < 18; ++i) {
                this.eventFlags[i] = dis.readInt();
            }
            this.counts = new int[storeCount];
            this.labelNames = new String[storeCount];
            // Index 0 is skipped, as in saveGame, so labelNames[0] stays null and counts[0] stays
            // 0. loadMap's loop also starts at 1.
            for (int i = 1; i < storeCount; ++i) {
                this.labelNames[i] = dis.readUTF();
                this.counts[i] = dis.readInt();
            }
            this.hpValue = dis.readInt();
            this.mpValue = dis.readInt();
            this.playerName = dis.readUTF();
            this.currentMapName = this.playerName;
            this.bonusTimer = dis.readInt();
            this.battleState = dis.readByte();
            this.encounterToggleUnlocked = dis.readBoolean();
            this.battleDamage = dis.readInt();
            GameCanvas.playTime = dis.readInt();
            cheatEnabled = dis.readBoolean();
            this.hasKey = dis.readBoolean();
            this.bonusPoints = dis.readInt();
            this.battle.bonusPower = dis.readInt();
            this.battle.restoreStats = dis.readBoolean();
            this.battle.savedMaxHp = dis.readInt();
            this.battle.savedAttack = dis.readInt();
            this.battle.savedDefense = dis.readInt();
            this.battle.savedSpeed = dis.readInt();
            GameCanvas.score = dis.readInt();
            GameCanvas.frameCount = dis.readInt();
            // The loaded hero position, direction and the two values above are copied into these
            // fields after all reads.
            this.mapX = GameCanvas.hero.posX;
            this.critValue = GameCanvas.hero.posY;
            this.playerSlot = GameCanvas.hero.direction;
            this.hitX = this.hpValue;
            this.hitY = this.mpValue;
            this.gameData.loadScript(this.nameText);
            dis.close();
            dis = null;
            bais = null;
            rs.closeRecordStore();
            rs = null;
            GraphicsUtil.printFreeMemory();
            ScriptRunner.state = 3;
        }
        catch (Exception e) {
            // empty catch block
        }
    }

    /**
     * Record layout: every field written here must be read back by loadGame in exactly the same
     * order and width (short, byte, int, long, UTF). Adding, removing or reordering a write
     * without the matching read shifts every later field in existing saves.
     */
    void saveGame(int slot) {
        try {
            // The old store is deleted so the fresh store holds a single record with id 1, which
            // is the id loadGame reads.
            RecordStore.deleteRecordStore("MonkeyWorld" + slot);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The count is written as a short so loadGame knows how many script variables follow.
            // The count must fit in a short.
            dos.writeShort(ScriptRunner.variableCount);
            for (int i = 0; i < ScriptRunner.variableCount; ++i) {
                dos.writeInt(ScriptRunner.variableValues[i]);
            }
            dos.writeShort(GameCanvas.cameraX);
            dos.writeShort(GameCanvas.cameraY);
            dos.writeShort(GameCanvas.hero.posX);
            dos.writeShort(GameCanvas.hero.posY);
            dos.writeByte(GameCanvas.hero.direction);
            dos.writeByte(this.speed);
            dos.writeUTF(GameCanvas.noTaskText);
            dos.writeUTF(this.nameText);
            dos.writeInt(this.gameTime);
            for (int i = 0; i < GameCanvas.inventory.length; ++i) {
                dos.writeInt(GameCanvas.inventory[i]);
            }
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < 5; ++j) {
                    dos.writeByte(equippedItemIds[i][j]);
                    dos.writeByte(this.equipped[i][j]);
                }
                for (int j = 0; j < BattleScene.fightIndex; ++j) {
                    dos.writeByte(this.battle.skillOrder[i][j]);
                    dos.writeBoolean(this.flagTable[i][j]);
                }
                dos.writeByte(this.battle.skillCounts[i]);
                for (int j = 0; j < GameCanvas.stats[i].length; ++j) {
                    dos.writeInt(GameCanvas.stats[i][j]);
                }
                for (int j = 0; j < GameCanvas.roleBonus[i].length; ++j) {
                    dos.writeLong(GameCanvas.roleBonus[i][j]);
                }
                for (int j = 0; j < 9; ++j) {
                    dos.writeShort(this.equipTable[j][i]);
                }
            }
            // The count includes entry 0, which is the hero that loadMap adds first. The per-entry
            // loop below therefore starts at 1, and loadGame mirrors both the count and the skip.
            dos.writeInt(GameCanvas.equipSlots.size);
            for (int i = 0; i < 18; ++i) {
                dos.writeInt(this.eventFlags[i]);
            }
            for (int i = 1; i < GameCanvas.equipSlots.size; ++i) {
                dos.writeUTF(this.labelNames[i]);
                dos.writeInt(this.counts[i]);
            }
            dos.writeInt(this.hpValue);
            dos.writeInt(this.mpValue);
            dos.writeUTF(this.currentMapName);
            dos.writeInt(this.bonusTimer);
            dos.writeByte(this.battleState);
            dos.writeBoolean(this.encounterToggleUnlocked);
            dos.writeInt(this.battleDamage);
            dos.writeInt(GameCanvas.playTime);
            dos.writeBoolean(cheatEnabled);
            dos.writeBoolean(this.hasKey);
            dos.writeInt(this.bonusPoints);
            dos.writeInt(this.battle.bonusPower);
            dos.writeBoolean(this.battle.restoreStats);
            dos.writeInt(this.battle.savedMaxHp);
            dos.writeInt(this.battle.savedAttack);
            dos.writeInt(this.battle.savedDefense);
            dos.writeInt(this.battle.savedSpeed);
            dos.writeInt(GameCanvas.score);
            dos.writeInt(GameCanvas.frameCount);
            RecordStore rs = RecordStore.openRecordStore("MonkeyWorld" + slot, true);
            byte[] data = baos.toByteArray();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
            rs = null;
            baos.close();
            baos = null;
            dos.close();
            dos = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.gameData.showMessage("\u6e38\u620f\u5df2\u4fdd\u5b58", 0, true, false);
    }

    /**
     * The store is opened with create set to true, so checking a slot that never held a save
     * leaves an empty store behind. Such a store still reports false.
     */
    boolean hasSave(int slot) {
        boolean ok = false;
        try {
            RecordStore rs = RecordStore.openRecordStore("MonkeyWorld" + slot, true);
            if (rs.getNumRecords() > 0) {
                ok = true;
            } else {
                ok = false;
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {
            // empty catch block
        }
        return ok;
    }

    /**
     * With cheatEnabled, the sprite comes from spriteNames[spriteIndex], so spriteIndex must stay
     * 0 or 1.
     */
    void resetScene() {
        GameCanvas.hero.release();
        if (GameCanvas.cheatEnabled) {
            GameCanvas.hero.sprite = loadAnimation(spriteNames[this.spriteIndex], altSpriteNames[this.spriteIndex]);
        } else {
            GameCanvas.hero.loadSprite();
        }
    }

    /**
     * Experience threshold for the unit's current level (stats[][8]). The formulas use int
     * arithmetic and are widened only on assignment. For example, level 2 gives 120*4/8+400 = 460,
     * level 10 gives 1200*13/10+700 = 2260, level 30 gives 20000*40/20+10000 = 50000, and level 50
     * gives 80000*60/1+10000 = 4810000.
     */
    long getExpForLevel(int unitIdx) {
        long result;
        if (stats[unitIdx][8] == 0) {
            result = 100L;
        } else if (stats[unitIdx][8] == 1) {
            result = 200L;
        } else if (stats[unitIdx][8] < 9) {
            result = 120 * (stats[unitIdx][8] + 2) / (10 - stats[unitIdx][8]) + 400;
        } else if (stats[unitIdx][8] == 9) {
            result = 1300L;
        } else if (stats[unitIdx][8] < 19) {
            result = 1200 * (stats[unitIdx][8] + 3) / (20 - stats[unitIdx][8]) + 700;
        } else if (stats[unitIdx][8] == 19) {
            result = 15500L;
        } else if (stats[unitIdx][8] < 29) {
            result = 4000 * stats[unitIdx][8] / (30 - stats[unitIdx][8]) + 1000;
        } else if (stats[unitIdx][8] == 29) {
            result = 170000L;
        } else if (stats[unitIdx][8] <= 49) {
            result = 20000 * (stats[unitIdx][8] + 10) / (50 - stats[unitIdx][8]) + 10000;
        } else {
            result = 80000 * (stats[unitIdx][8] + 10) / (51 - stats[unitIdx][8]) + 10000;
        }
        return result;
    }

    /**
     * The threshold is computed before the level counter is incremented, so it uses the level
     * being left.
     */
    void levelUp(int who) {
        GameCanvas.roleBonus[who][1] = this.getExpForLevel(who);
        GameCanvas.roleBonus[who][0] = 0L;
        int[] add = new int[5];
        ++stats[who][8];
        // Equipment bonuses are removed before scaling and re-added afterwards, so the percentage
        // growth applies only to the unequipped base values.
        for (int i = 0; i < 5; ++i) {
            this.applyItemBonus(who, equippedItemIds[who][i], -1);
        }
        // Growth is add/denom per stat. For example, unit 0's column 6 at 200 becomes 200*105/100
        // = 210. From level 50 to 59, each stat grows by 108/105, so 210 becomes 216.
        int denom = 100;
        if (GameCanvas.stats[who][8] < 40) {
            // The thresholds are checked against the already-incremented level.
            switch (who) {
                case 0: {
                    add[0] = 105;
                    add[1] = 104;
                    add[2] = 106;
                    add[3] = 104;
                    add[4] = 103;
                    break;
                }
                case 1: {
                    add[0] = 103;
                    add[1] = 107;
                    add[2] = 107;
                    add[3] = 102;
                    add[4] = 104;
                    break;
                }
                case 2: {
                    add[0] = 103;
                    add[1] = 106;
                    add[2] = 108;
                    add[3] = 103;
                    add[4] = 102;
                }
            }
        } else if (GameCanvas.stats[who][8] < 50) {
            for (int i = 0; i < 5; ++i) {
                add[i] = 101;
            }
        } else if (GameCanvas.stats[who][8] < 60) {
            for (int i = 0; i < 5; ++i) {
                add[i] = 108;
            }
            denom = 105;
        }
        stats[who][6] = stats[who][6] * add[0] / denom;
        stats[who][7] = stats[who][7] * add[1] / denom;
        stats[who][2] = stats[who][2] * add[2] / denom;
        stats[who][3] = stats[who][3] * add[3] / denom;
        stats[who][4] = stats[who][4] * add[4] / denom;
        for (int i = 0; i < 5; ++i) {
            this.applyItemBonus(who, equippedItemIds[who][i], 1);
        }
        // Outside battle, columns 0 and 1 are refilled to the caps in columns 6 and 7. During
        // battle, they keep their current values.
        if (!isBattle) {
            GameCanvas.stats[who][0] = GameCanvas.stats[who][6];
            GameCanvas.stats[who][1] = GameCanvas.stats[who][7];
        }
    }

    /**
     * ScriptRunner state 4 is held while the map and actors are rebuilt, and 3 is restored at the
     * end.
     */
    boolean loadMap(String name) {
        this.gameData.setState(4);
        GameCanvas.cameraY = 0;
        GameCanvas.cameraX = 0;
        this.mpValue = 0;
        this.hpValue = 0;
        GameCanvas.releaseResources();
        this.itemList.reset();
        this.isAnimating = false;
        GameCanvas.cameraY = 0;
        GameCanvas.cameraX = 0;
        this.drawX = 0;
        ScriptRunner.setVariable("level", GameCanvas.stats[0][8]);
        this.effectImages = null;
        this.blocked = false;
        this.nameText = ScriptRunner.scriptName;
        // The hero is added first so it takes index 0 in both lists. The save format and the
        // follower loop below rely on that.
        GameCanvas.actors.add(GameCanvas.hero);
        GameCanvas.equipSlots.add(GameCanvas.hero);
        // The map object is built once and then reused through reload for later maps.
        if (this.boss == null) {
            this.boss = new TileMap("/map" + name, 240, 320, true);
        } else {
            this.boss.reload("/map" + name, false);
        }
        if (this.labelNames != null) {
            for (int i = 1; i < this.labelNames.length; ++i) {
                // Followers are spawned on the hero's tile, which is the pixel position divided by
                // the tile size.
                this.gameData.createActor(this.labelNames[i], this.counts[i], 1, GameCanvas.hero.posX / this.boss.tileWidth, GameCanvas.hero.posY / this.boss.tileHeight, null, 0, 0, 0);
            }
        }
        this.resetScene();
        this.battleTurn = this.boss.pixelWidth / 10;
        this.gameData.setState(3);
        return true;
    }

    public void keyPressed(int key) {
        KeyMapper.setKeyA(key);
        KeyMapper.clearKeyB();
    }

    /**
     * Any key release clears every held flag, not only the one for the released key.
     */
    public void keyReleased(int key) {
        KeyMapper.setKeyB(key);
        KeyMapper.clearKeyA();
        this.fireHeld = false;
        downHeld = false;
        isHintShown = false;
        isVibrateOn = false;
        isSoundEnabled = false;
    }

    /**
     * In states 127 and 10 the action key works even while input is blocked.
     */
    public static boolean isActionPressed() {
        if (KeyMapper.consumeKeyA(9, true) && (!inputBlocked || GameCanvas.state == 127 || GameCanvas.state == 10)) {
            return true;
        }
        return false;
    }

    /**
     * The back key works while input is blocked only in state 127.
     */
    public static boolean isBackPressed() {
        if (KeyMapper.consumeKeyA(10, true) && (!inputBlocked || GameCanvas.state == 127)) {
            return true;
        }
        return false;
    }

    /**
     * isActionPressed is checked first, so its state exceptions to blocking also apply here. Codes
     * 4 and 16 ignore inputBlocked.
     */
    public static boolean isAnyKeyPressed() {
        if (GameCanvas.isActionPressed() || KeyMapper.consumeKeyA(4, true) || KeyMapper.consumeKeyA(16, true)) {
            return true;
        }
        return false;
    }

    public static boolean isUpPressed() {
        if (KeyMapper.consumeKeyA(0, true) || KeyMapper.consumeKeyA(13, true)) {
            if (inputBlocked) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * This passes false where isUpPressed passes true, so up keeps scrolling the credits while
     * held.
     */
    public static boolean isUpHeld() {
        if (KeyMapper.consumeKeyA(0, false) || KeyMapper.consumeKeyA(13, false)) {
            if (inputBlocked) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static boolean isDownPressed() {
        if (KeyMapper.consumeKeyA(1, true) || KeyMapper.consumeKeyA(19, true)) {
            if (inputBlocked) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static boolean isDownHeld() {
        if (KeyMapper.consumeKeyA(1, false) || KeyMapper.consumeKeyA(19, false)) {
            if (inputBlocked) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static boolean isLeftPressed() {
        if (KeyMapper.consumeKeyA(2, true) || KeyMapper.consumeKeyA(15, true)) {
            if (inputBlocked) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static boolean isRightPressed() {
        if (KeyMapper.consumeKeyA(3, true) || KeyMapper.consumeKeyA(17, true)) {
            if (inputBlocked) {
                return false;
            }
            return true;
        }
        return false;
    }

    static {
        noTaskText = "\u6682\u65e0\u4efb\u52a1";
        seedA = -1711276033;
        seedB = 1140850688;
        actors = new ObjectList(60);
        // Capacity 3 for the hero and its followers.
        equipSlots = new ObjectList(3);
        altSpriteNames = new String[][]{{"r1"}, {"eye"}};
        spriteNames = new String[]{"r0", "eye"};
        GameCanvas.stats = new int[3][9];
        GameCanvas.roleBonus = new long[3][2];
        GameCanvas.equippedItemIds = new byte[3][5];
        playTime = 0;
    }
}
