package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    public static byte gameState;
    public static final Font smallFont = Font.getFont(0, 0, 8);
    static final int fontHeight = smallFont.getHeight();
    MessageBox messageBox;
    public static ImageLoader imageLoader;
    static byte volumeLevel;
    static int baseY;
    static int panelWidth;
    static int counter;
    static int counter2;
    static int seedA = -1711276033;
    int cursorIndex;
    boolean active;
    Image backgroundImage;
    int animTick;
    int refreshCount;
    int battleTurn;
    int[][] goalOffsets;
    boolean blocked2;
    boolean blockedByBox;
    boolean isEquipOpen;
    boolean bonusMode;
    String currentMapName;
    static final String[] soundLabel = {"\u97f3\u6548\uff1a"};
    static final byte[] volumeLevels = {0, 25, 50, 75, 100};
    Image cursorImage;
    static Image bgImage;
    static int[][] fightData;
    static short[][] itemStats;
    TileMap boss;
    static int frameCounter = 0;
    static ActionSlot hero;
    static EntityList actors = new EntityList(60);
    static EntityList equipSlots = new EntityList(3);
    static int cameraX;
    static int cameraY;
    String currentFile;
    String extraText;
    boolean blocked;
    static Random random = new Random();
    static String[] itemNames;
    static String[] itemDescs;
    static int[][] stats = new int[3][9];
    String[] labelNames;
    byte actionId;
    byte actionType;
    static byte[][] equippedItems = new byte[3][5];
    byte[][] equipped;
    byte[] itemIds;
    byte[] itemRarity;
    byte listCursor;
    static byte[] bagItems;
    static int[] inventory;
    static int[] availableCounts;
    static int[] craftedCounts = new int[18];
    MenuList battleMenu;
    MenuList missionMenu;
    MenuList hudPanel;
    ScriptRunner gameData;
    BattleScene battle;
    ItemMenu infoPanel;
    public static Hashtable imageCache = new Hashtable();
    boolean encounterEnabled;
    static boolean cheatEnabled;

    boolean canMove(ActionSlot actor) {
        if (actor == hero && isEquipOpen) {
            return false;
        }

        blocked = false;
        int x = actor.posX;
        int y = actor.posY;
        switch (actor.direction) {
            case 0: {
                y -= actor.step;
                break;
            }
            case 1: {
                y += actor.step;
                break;
            }
            case 2: {
                x -= actor.step;
                break;
            }
            case 3: {
                x += actor.step;
            }
        }
        int spriteWidth = actor.sprite.width;
        int spriteHeight = actor.sprite.height;
        // The target must lie strictly inside the map, so a sprite touching any map edge is
        // refused as well.
        if (x <= 0 || y <= 0 || x + spriteWidth >= boss.width || y + spriteHeight >= boss.height) {
            return false;
        }
        if (actor == hero) {
            // With cheatEnabled the hero skips every tile test and, further down, every actor test
            // that is guarded by it.
            if (!cheatEnabled) {
                // Nine points are sampled: the four edge midpoints, the four corners and the
                // centre. The first point on an unwalkable tile stops the move and sets blocked.
                if (!this.isWalkable(this.tileIndex(x + actor.sprite.width / 2, y))) {
                    this.blocked = true;
                    return false;
                }
                if (!this.isWalkable(this.tileIndex(x + actor.sprite.width / 2, y + actor.sprite.height))) {
                    this.blocked = true;
                    return false;
                }
                if (!this.isWalkable(this.tileIndex(x, y + actor.sprite.height / 2))) {
                    this.blocked = true;
                    return false;
                }
                if (!this.isWalkable(this.tileIndex(x + actor.sprite.width, y + actor.sprite.height / 2))) {
                    this.blocked = true;
                    return false;
                }
                if (!this.isWalkable(this.tileIndex(x, y))) {
                    this.blocked = true;
                    return false;
                }
                if (!this.isWalkable(this.tileIndex(x + actor.sprite.width, y))) {
                    this.blocked = true;
                    return false;
                }
                if (!this.isWalkable(this.tileIndex(x + actor.sprite.width, y + actor.sprite.height))) {
                    this.blocked = true;
                    return false;
                }
                if (!this.isWalkable(this.tileIndex(x, y + actor.sprite.height))) {
                    this.blocked = true;
                    return false;
                }
                if (!this.isWalkable(this.tileIndex(x + actor.sprite.width / 2, y + actor.sprite.height / 2))) {
                    this.blocked = true;
                    return false;
                }
            }
        } else {
            if (!this.isWalkable(this.tileIndex(x + actor.sprite.width / 2, y))) {
                this.blocked = true;
                return false;
            }
            if (!this.isWalkable(this.tileIndex(x + actor.sprite.width / 2, y + actor.sprite.height))) {
                this.blocked = true;
                return false;
            }
            if (!this.isWalkable(this.tileIndex(x, y + actor.sprite.height / 2))) {
                this.blocked = true;
                return false;
            }
            if (!this.isWalkable(this.tileIndex(x + actor.sprite.width, y + actor.sprite.height / 2))) {
                this.blocked = true;
                return false;
            }
            if (!this.isWalkable(this.tileIndex(x, y))) {
                this.blocked = true;
                return false;
            }
            if (!this.isWalkable(this.tileIndex(x + actor.sprite.width, y))) {
                this.blocked = true;
                return false;
            }
            if (!this.isWalkable(this.tileIndex(x + actor.sprite.width, y + actor.sprite.height))) {
                this.blocked = true;
                return false;
            }
            if (!this.isWalkable(this.tileIndex(x, y + actor.sprite.height))) {
                this.blocked = true;
                return false;
            }
            if (!this.isWalkable(this.tileIndex(x + actor.sprite.width / 2, y + actor.sprite.height / 2))) {
                this.blocked = true;
                return false;
            }
        }
        // These flags are cleared only after the bounds and tile tests pass, so an early return
        // above leaves their previous values in place.
        if (actor == hero) {
            this.blocked2 = false;
        } else {
            this.blockedByBox = false;
        }
        for (int i = 0; i < actors.getSize(); ++i) {
            ActionSlot other = (ActionSlot)actors.getById(i);
            // Self, non-hero actors on layer 0, and actors on layers 4, 5, 7, 9 and 11 never block
            // movement.
            if (other.equals(actor) || other.layer == 0 && !other.equals(hero) || other.layer == 4 || other.layer == 5 || other.layer == 9 || other.layer == 11 || other.layer == 7) continue;
            // This widened box reaches 15 left, 20 right, 20 above and 15 below the sprite. For a
            // 16x16 hero it is 51x51. It only records the nearby actor in currentFile and does not
            // stop the move.
            if (other.overlaps(x - 15, y - 20, actor.sprite.width + 35, actor.sprite.height + 35) && actor.equals(hero) && !cheatEnabled) {
                this.blocked2 = true;
                this.currentFile = other.name;
            }
            if (!other.overlaps(x, y, actor.sprite.width, actor.sprite.height)) continue;
            if (actor.equals(hero) && !cheatEnabled) {
                // A layer 1 actor starts its script only while ScriptRunner.state is 5, no
                // encounter is enabled and no script is already open. isEquipOpen then freezes the
                // hero at the top of canMove.
                if (other.layer == 1 && !this.isEquipOpen && ScriptRunner.state == 5 && !this.encounterEnabled) {
                    this.isEquipOpen = true;
                    other.alive = true;
                    other.action = 0;
                    this.extraText = other.name;
                    this.gameData.loadScript(other.label);
                }
                if (other.layer == 2 || other.layer == 3) {
                    this.blocked2 = true;
                    this.currentFile = other.name;
                }
                // The hero is always stopped by an overlapping actor, whether or not a script
                // started.
                return false;
            }
            // Overlaps between two non-hero actors block only when the moving actor is on layer 1,
            // 3 or 6.
            if (actor.layer != 1 && actor.layer != 3 && actor.layer != 6) continue;
            if (other.equals(hero) && !cheatEnabled) {
                if (actor.layer == 1 && !this.isEquipOpen && ScriptRunner.state == 5 && !this.encounterEnabled) {
                    this.isEquipOpen = true;
                    actor.alive = true;
                    this.extraText = actor.name;
                    other.action = 0;
                    this.gameData.loadScript(actor.label);
                } else {
                    this.blockedByBox = true;
                    this.currentFile = actor.name;
                }
            }
            return false;
        }
        return true;
    }

    static String noTaskText = "\u6682\u65e0\u4efb\u52a1";
    void updateVolumeLabel() {
        // volumeLevel must stay within 0..4 to index volumeLevels. The label shows the percentage.
        String string = "" + volumeLevels[volumeLevel];
        GameCanvas.soundLabel[0] = "\u97f3\u91cf\uff1a";
        this.hudPanel.items[0] = new StringBuffer().append(GameCanvas.soundLabel[0]).append(string).toString();
    }

    void randomizeDirection(ActionSlot actor, int n) {
        int number = 0;
        // n must not be 0. Math.abs of Integer.MIN_VALUE stays negative, but MIN_VALUE % 4 is 0,
        // so the result is always 0..3.
        if (random.nextInt() % n == 0) {
            while (number == actor.direction) {
                number = Math.abs(random.nextInt()) % 4;
            }
        }
        actor.setDirection(number);
    }

    boolean isWalkable(int n) {
        return boss.isWalkable(n);
    }

    int tileIndex(int x, int y) {
        // Row-major index. With 16x16 tiles and 20 tiles per row, the point (40, 33) gives 2 * 20
        // + 2 = 42. The callers in canMove only pass coordinates above 0.
        return y / boss.tileHeight * boss.tilesPerRow + x / boss.tileWidth;
    }

    void updateBounds(ActionSlot actor) {
        int index = 0;
        // Only frame 0's hit box is used, whatever frame is being shown.
        MonsterEntry hitBox = actor.sprite.frames[index].hitBox;
        // attackPower and defense take the hit box's attackPower and defense, and isOnScreen
        // treats them as width and height. idleTime and waitTime hold the box's world left and
        // top.
        actor.attackPower = hitBox.attackPower;
        actor.defense = hitBox.defense;
        actor.idleTime = actor.posX + hitBox.offsetX;
        actor.waitTime = actor.posY + hitBox.offsetY;
    }

    /**
     * Checks if an actor is visible on the current screen.
     */
    boolean isOnScreen(ActionSlot actor) {
        // cameraX and cameraY hold the negated view origin, so Math.abs gives the view's left and
        // top. The view is 240x320.
        this.updateBounds(actor);
        // Check if actor's bounding box intersects with the visible area
        if (actor.idleTime + actor.attackPower > Math.abs(cameraX) &&
            actor.waitTime + actor.defense > Math.abs(cameraY) &&
            actor.idleTime < Math.abs(cameraX) + 240 &&
            actor.waitTime < Math.abs(cameraY) + 320) {
            return true;
        }
        return false;
    }

    void centerCamera() {
        // This centres the hero in a 240x320 view. For example, hero posX 300 with width 20 gives
        // x = 190.
        int x = hero.posX + hero.sprite.width / 2 - 120;
        int y = hero.posY + hero.sprite.height / 2 - 160;
        if (x > boss.width - 240) {
            x = boss.width - 240;
        }
        // The lower clamp runs last, so on a map narrower than 240 the view starts at 0 rather
        // than going negative.
        if (x < 0) {
            x = 0;
        }
        if (y > boss.height - 320) {
            y = boss.height - 320;
        }
        if (y < 0) {
            y = 0;
        }
        // The origin is stored negated, as a drawing offset.
        cameraX = -x;
        cameraY = -y;
    }

    void moveSelected(int n) {
        // The camera is re-centred after every single step.
        hero.moveOneStep(n);
        centerCamera();
    }

    void showItemInfo(int infoType) {
        int spriteIndex = ((ActionSlot)equipSlots.getById((int)this.actionId)).spriteId;
        // Only info types 1, 3, 4 and 5 show a box. Any other value leaves messageBox unchanged.
        switch (infoType) {
            case 1: {
                if (bonusMode) {
                    messageBox = new MessageBox(new StringBuffer().append(itemNames[itemIds[listCursor]]).append("X").append(availableCounts[itemIds[listCursor]]).append("; ").append(itemDescs[itemIds[listCursor]]).toString(), 78, 40, smallFont.getHeight(), 1, smallFont);
                    return;
                }
                // A negative entry marks an empty slot, and nothing is shown for it.
                if (equippedItems[spriteIndex][actionType] < 0) return;
                messageBox = new MessageBox(new StringBuffer().append(itemNames[equippedItems[spriteIndex][actionType]]).append("; ").append(itemDescs[equippedItems[spriteIndex][actionType]]).toString(), 78, 40, smallFont.getHeight(), 1, smallFont);
                return;
            }
            case 3: {
                if (bagItems == null) return;
                messageBox = new MessageBox(itemDescs[bagItems[actionType]], panelWidth - 50, 65, smallFont.getHeight(), 1, smallFont);
                return;
            }
            case 4: {
                if (bonusMode) {
                    messageBox = new MessageBox(new StringBuffer().append(stoneNames[itemRarity[listCursor]]).append("X").append(craftedCounts[itemRarity[listCursor]]).append("; ").append(stoneDescriptions[itemRarity[listCursor]]).toString(), 78, 40, smallFont.getHeight(), 1, smallFont);
                    return;
                }
                if (equipped[spriteIndex][actionType] < 0) return;
                messageBox = new MessageBox(new StringBuffer().append(stoneNames[equipped[spriteIndex][actionType]]).append("; ").append(stoneDescriptions[equipped[spriteIndex][actionType]]).toString(), 78, 40, smallFont.getHeight(), 1, smallFont);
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
        // Modes 0 and 1 tear down the map, leaving hero and boss null. canMove, centerCamera and
        // tileIndex must not run again until a map is loaded. Only mode 0 rewinds the loader and
        // loads menu images. Any other mode returns the battle to the map.
        if (n == 0 || n == 1) {
            this.battleMenu = null;
            this.missionMenu = null;
            this.infoPanel.tabMenu = null;
            this.infoPanel.itemMenu = null;
            this.infoPanel.shopMenu = null;
            this.cursorImage = null;
            this.currentMapName = null;
            bgImage = null;
            this.backgroundImage = null;
            hero = null;
            this.labelNames = null;
            this.boss = null;
            GraphicsUtil.printFreeMemory();
            if (n == 0) {
                if (imageLoader != null) {
                    imageLoader.rewind();
                }
                this.loadMenuImages();
            }
            this.clearImages();
            GameCanvas.releaseResources();
            ScriptRunner.script.reset();
            this.gameData.programCounter = 0;
            frameCounter = 0;
            this.gameData.textBuffer = " ";
            imageCache.clear();
        } else {
            this.battle.returnToMap();
        }
    }

    void equipWeapon(int id) {
        // The old slot value is read before it is overwritten, so its offsets are subtracted
        // before the new ones are added.
        this.updateWeight(id, this.equipped[id][this.actionType], this.itemRarity[this.listCursor]);
        this.equipped[id][this.actionType] = this.itemRarity[this.listCursor];
        // The first equip moves variable 10 from 0 to 2. Later equips leave it unchanged.
        if (ScriptRunner.getVariableValue(ScriptRunner.variableNames[10]) == 0) {
            ScriptRunner.setVariable(ScriptRunner.variableNames[10], 2);
        }
    }

    void unequip(int id) {
        this.updateWeight(id, this.equipped[id][this.actionType], -1);
        // -1 marks an empty slot, and updateWeight skips it.
        this.equipped[id][this.actionType] = -1;
    }

    void updateWeight(int unitId, int oldSlot, int newSlot) {
        if (oldSlot != -1) {
            // id / 3 picks the stat group and id % 3 picks the column in goalOffsets. For example,
            // id 4 adds goalOffsets[1][1] to stats 2 and 3. Ids from 9 up match no case. Unlike
            // applyItemBonus, this does not clamp stats 0 and 1.
            switch (oldSlot / 3) {
                case 0: {
                    GameCanvas.stats[unitId][6] = GameCanvas.stats[unitId][6] - this.goalOffsets[0][oldSlot % 3];
                    GameCanvas.stats[unitId][7] = GameCanvas.stats[unitId][7] - this.goalOffsets[0][oldSlot % 3];
                    break;
                }
                case 1: {
                    GameCanvas.stats[unitId][2] = GameCanvas.stats[unitId][2] - this.goalOffsets[1][oldSlot % 3];
                    GameCanvas.stats[unitId][3] = GameCanvas.stats[unitId][3] - this.goalOffsets[1][oldSlot % 3];
                    break;
                }
                case 2: {
                    GameCanvas.stats[unitId][4] = GameCanvas.stats[unitId][4] - this.goalOffsets[2][oldSlot % 3];
                }
            }
        }
        if (newSlot != -1) {
            switch (newSlot / 3) {
                case 0: {
                    GameCanvas.stats[unitId][6] = GameCanvas.stats[unitId][6] + this.goalOffsets[0][newSlot % 3];
                    GameCanvas.stats[unitId][7] = GameCanvas.stats[unitId][7] + this.goalOffsets[0][newSlot % 3];
                    break;
                }
                case 1: {
                    GameCanvas.stats[unitId][2] = GameCanvas.stats[unitId][2] + this.goalOffsets[1][newSlot % 3];
                    GameCanvas.stats[unitId][3] = GameCanvas.stats[unitId][3] + this.goalOffsets[1][newSlot % 3];
                    break;
                }
                case 2: {
                    GameCanvas.stats[unitId][4] = GameCanvas.stats[unitId][4] + this.goalOffsets[2][newSlot % 3];
                }
            }
        }
    }

    void applyItemBonus(int unit, int index, int factor) {
        // An out-of-range index is ignored. factor is the multiplier, so a negative factor removes
        // a bonus. Item columns 7 to 11 feed unit stats 6, 7, 2, 3 and 4, and only positive values
        // count.
        if (index >= 0 && index < inventory.length) {
            if (GameCanvas.getUnitStat(index, 7) > 0) {
                GameCanvas.stats[unit][6] = GameCanvas.stats[unit][6] + factor * GameCanvas.getUnitStat(index, 7);
            }
            if (GameCanvas.getUnitStat(index, 8) > 0) {
                GameCanvas.stats[unit][7] = GameCanvas.stats[unit][7] + factor * GameCanvas.getUnitStat(index, 8);
            }
            if (GameCanvas.getUnitStat(index, 9) > 0) {
                GameCanvas.stats[unit][2] = GameCanvas.stats[unit][2] + factor * GameCanvas.getUnitStat(index, 9);
            }
            if (GameCanvas.getUnitStat(index, 10) > 0) {
                GameCanvas.stats[unit][3] = GameCanvas.stats[unit][3] + factor * GameCanvas.getUnitStat(index, 10);
            }
            if (GameCanvas.getUnitStat(index, 11) > 0) {
                GameCanvas.stats[unit][4] = GameCanvas.stats[unit][4] + factor * GameCanvas.getUnitStat(index, 11);
            }
            // Stats 0 and 1 are capped by stats 6 and 7. For example, removing a bonus of 20 from
            // a stat 6 of 100 leaves 80, and a stat 0 of 95 drops to 80.
            if (GameCanvas.stats[unit][0] > GameCanvas.stats[unit][6]) {
                GameCanvas.stats[unit][0] = GameCanvas.stats[unit][6];
            }
            if (GameCanvas.stats[unit][1] > GameCanvas.stats[unit][7]) {
                GameCanvas.stats[unit][1] = GameCanvas.stats[unit][7];
            }
        }
    }

    static int getUnitStat(int unit, int index) {
        return itemStats[unit][index];
    }

    static int getTileStat(int row, int col) {
        return fightData[row][col];
    }

    byte[] findEligibleItems() {
        int count = 0;
        byte[] array = new byte[inventory.length];

        for (int i = 0; i < inventory.length; ++i) {
            if (GameCanvas.getUnitStat(i, 2) > 3 && inventory[i] > 0) {
                // Indexes are stored as bytes, so they are exact only for inventories of up to 128
                // entries.
                array[count++] = (byte)i;
            }
        }

        byte[] array2 = null;
        // When no item qualifies, this returns null rather than an empty array.
        if (count > 0) {
            array2 = new byte[count];
            for (int i = 0; i < count; ++i) {
                array2[i] = array[i];
            }
        }
        return array2;
    }
}
