package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    static byte screenId;
    public static byte nextScreenId = -1;
    public static byte pendingState;
    public static final Font smallFont = Font.getFont(0, 0, 8);
    public static final Font mediumFont = Font.getFont(0, 0, 0);
    static final int fontHeight = smallFont.getHeight();
    GameContext gameContext;
    public static MidiPlayer musicPlayer;
    ObjectList itemList = new ObjectList(20);
    byte menuCursor;
    byte menuPage = 1;
    byte menuOption;
    static byte volumeLevel;
    static int saveSlot;
    static int loadSlot;
    static int chapter;
    /**
     * ARGB values with alpha 0x99 (153 of 255): 0x99FFFFFF here and 0x99000000 for colorHighlight,
     * used to dim the screen.
     */
    static int colorTranslucentWhite = -1711276033;
    static int colorHighlight = -1728053248;
    int stepCount;
    int moveX;
    int moveY;
    int waitTicks;
    Image backgroundImage;
    boolean isDialogOpen;
    boolean fadeToBlack;
    boolean circleBurstActive;
    boolean isLoaded;
    int animFrame;
    int bagCapacity;
    int bagCount;
    int burstTimer;
    int animTick;
    boolean hudVisible;
    int battleTurn;
    int attackCooldown;
    int cursorY;
    String[] messageLines;
    int hudY;
    static boolean isFirstRun;
    byte frameIndex;
    byte frameCount2;
    boolean isBattle;
    boolean clearScreen;
    String currentMapName;
    static String[] equipNames;
    static final byte[] volumeLevels = {0, 25, 50, 75, 100};
    static String bgmPath;
    Image logoImage;
    static Image gmBgFrame;
    static Image bottomPanel;
    static int[][] levelTable;
    static int animTick2;
    TileMap boss;
    static Actor hero;
    static ObjectList actors = new ObjectList(60);
    static ObjectList characterList = new ObjectList(3);
    static ObjectList buffList = new ObjectList(20);
    static int cameraX;
    static int cameraY;
    boolean flashScreen;
    int damageDealt;
    static Random random = new Random();
    static int colorWhite = 16777215;
    static int colorBlack = 0;
    static int colorYellow = 16776960;
    int gameTime;
    int[][] equipTable;
    byte actionId;
    byte equipSlot;
    byte[][] equipped;
    static int[] itemBuy = new int[18];
    int drawX;
    int drawY;
    Image[] effectImages;
    Menu systemMenu;
    Menu hudPanel;
    Menu messagePanel;
    Menu equipMenu;
    Menu saveMenu;
    Menu statusMenu;
    Menu skillListMenu;
    Menu shopScene;
    Menu optionMenu;
    Menu endMenu;
    Menu confirmMenu2;
    Menu aboutScene;
    Menu exitMenu;
    ScriptRunner gameData;
    Battle battle;
    InfoPanel infoPanel;
    public static Hashtable imageCache = new Hashtable();
    static boolean cheatEnabled;
    String leftKey;
    String rightKey;

    /**
     * Lists the owned items whose group is not already equipped in another
     * slot of the selected actor.
     */
    byte[] getFreeSlots() {
	// Items are grouped in threes by id (id / 3), and a free item may not share a group with what
	// another slot of this actor holds. For example, item 4 is in group 1 (ids 3 to 5), so it is
	// left out if another slot holds item 5.
	int k = getActor(actionId).spriteId;
	refreshMagicCounts();
	int l = 0;
	byte abyte0[] = null;
	byte abyte2[] = new byte[18];
	for (int i = 0; i < 18; i++) {
	    // Only items with a positive owned count are offered.
	    if (itemBuy[i] <= 0)
		continue;
	    boolean flag = false;
	    for (int j = 0; j < 5; j++)
		if (j != equipSlot && equipped[k][j] >= 0
				&& equipped[k][j] / 3 == i / 3)
		    flag = true;

	    if (!flag) {
		abyte2[l] = (byte) i;
		l++;
	    }
	}

	// Returns null rather than an empty array when nothing qualifies; callers must check for null.
	if (l > 0) {
	    abyte0 = new byte[l];
	    for (int i1 = 0; i1 < l; i1++)
		abyte0[i1] = abyte2[i1];
	}
	return abyte0;
    }

    /**
     * Records the hero's position and places each follower four entries
     * behind the previous one in that history.
     */
    void shiftHistory() {
	// Copies from the tail toward the head so each entry is read before it is overwritten.
	for (int i = equipTable.length - 1; i > 0; i--) {
	    equipTable[i][0] = equipTable[i - 1][0];
	    equipTable[i][1] = equipTable[i - 1][1];
	    equipTable[i][2] = equipTable[i - 1][2];
	}

	equipTable[0][0] = hero.posX;
	equipTable[0][1] = hero.posY;
	equipTable[0][2] = hero.dir;
	// Entry 0 is the hero itself, so followers start at 1. Follower j reads entry j*4, so
	// equipTable needs more than 4*(followers) rows; three characters need at least 9.
	for (int j = 1; j < characterList.getSize(); j++) {
	    Actor actor = (Actor) characterList.getById(j);
	    actor.posX = equipTable[j * 4][0];
	    actor.posY = equipTable[j * 4][1];
	    actor.dir = (byte) equipTable[j * 4][2];
	    actor.moved = true;
	}

    }

    void updateActor(Actor actor) {
	// Nothing moves while ScriptRunner.state is 4.
	if (ScriptRunner.state == 4)
	    return;
	if (canMove(actor))
	    actor.moveOneStep(actor.dir);
	else if (attackCooldown > 0)
	    attackCooldown--;
	else {
	    randomizeDirection(actor, 1);
	    attackCooldown = 10;
	}
    }

    void animateActor(Actor actor) {
	actor.moveWrapped(actor.dir);
    }

    public static void drawClippedImage(Graphics g, Image image,
	    int dstX, int dstY, int srcX, int srcY, int w, int h) {
	// Leaves the clip set to the destination rectangle; callers reset it before full-screen
	// drawing.
	g.setClip(dstX, dstY, w, h);
	// The image is shifted so the source point lands on the destination. With srcX 32 and dstX 10
	// it is drawn at -22, putting pixel 32 at x 10. Anchor 20 is TOP | LEFT.
	g.drawImage(image, dstX - srcX, dstY - srcY, 20);
    }

    void refreshScreen() {
	repaint();
	serviceRepaints();
    }

    void loadMusic(int track) {
	// At volume level 0 no player is created and any running one keeps its state.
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
		if (battle.randomEncounter)
		    path = "/ft.mid";
		else
		    path = "/ft.mid";
		break;
	    }
	    // A track other than 1 or 2 leaves path null.
	    musicPlayer = new MidiPlayer(path, -1);
	    // volumeLevel indexes volumeLevels, so it must stay within 0..4, giving 0 to 100.
	    musicPlayer.setVolume(volumeLevels[volumeLevel]);
	    musicPlayer.play();
	}
    }

    public static Image loadImage(String name, int type) {
	Image image = null;
	String path = null;
	// Names are lowercased, so resource files must be named in lowercase.
	name = name.toLowerCase();
	try {
	    switch (type) {
	    case 0:
		path = (new StringBuffer()).append("/").append(name)
			.append(".p").toString();
		break;

	    case 1:
		path = (new StringBuffer()).append("/gameRes/").append(name)
			.append(".p").toString();
		break;

	    case 2:
		path = (new StringBuffer()).append("/map").append(name)
			.toString();
		break;

	    case 3:
		path = (new StringBuffer()).append("/action/").append(name)
			.append(".p").toString();
		break;
	    }
	    // On a miss only type 3 images are cached; the other types are read again on every call.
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

    static AnimationSet loadAnimation(String name, String parts[]) {
	String path = (new StringBuffer()).append("/action/").append(name)
		.append(".a").toString();
	AnimationSet animation;
	// Animations share imageCache with images under "/action/<name>.a". If a cached set's images
	// were dropped, they are reloaded from parts.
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

    static void releaseResources() {
	// Actors are released before the lists are reset, because reset drops the only references to
	// them.
	for (int i = 0; i < actors.getSize(); i++)
	    ((Actor) actors.getById(i)).release();

	actors.reset();
	characterList.reset();
	buffList.reset();
	// Clearing the cache makes every later loadImage and loadAnimation read its resource again.
	imageCache.clear();
	GraphicsUtil.printFreeMemory();
    }

    void drawSoftKeys(Graphics g) {
	// Labels are rebuilt on every call, so a screen not listed below shows no soft keys.
	leftKey = null;
	rightKey = null;
	g.setClip(0, 0, 240, 320);
	switch (nextScreenId) {
	case 7: // '\007'
	case 20: // '\024'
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

	case 8: // '\b'
	case 110:
	case 114:
	case 115:
	    leftKey = "确定";
	    rightKey = "返回";
	    break;

	case 11: // '\013'
	    if (isFirstRun)
		rightKey = "返回";
	    break;

	case 18: // '\022'
	    if (!cheatEnabled) {
		leftKey = "菜单";
		rightKey = "任务";
	    } else {
		rightKey = "返回";
	    }
	    break;
	}
	// Labels sit one font height above the bottom and are drawn 2 px higher; the right label is
	// right-aligned with a 2 px margin.
	int y = 320 - fontHeight;
	if (isBattle)
	    y = 320 - fontHeight;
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
	// The sort key is the actor's bottom edge (posY + canvasHeight). Lower actors are drawn later
	// and so overlap higher ones.
	int ai[] = new int[actors.getSize()];
	int ai1[] = new int[actors.getSize()];
	for (int i = 0; i < ai.length; i++) {
	    ai[i] = ((Actor) actors.getById(i)).posY
		    + ((Actor) actors.getById(i)).sprite.canvasHeight;
	    if (((Actor) actors.getById(i)).layer == 7)
		ai[i] = -50;
	    ai1[i] = i;
	}

	// This is a selection sort in ascending order. It is not stable, so actors with equal keys may
	// swap draw order between frames.
	for (int j = 0; j < actors.getSize() - 1; j++) {
	    int k2 = ai[j];
	    int k3 = ai1[j];
	    int l3 = j;
	    for (int i4 = j + 1; i4 < actors.getSize(); i4++)
		if (ai[i4] < k2) {
		    k2 = ai[i4];
		    k3 = ai1[i4];
		    l3 = i4;
		}

	    ai[l3] = ai[j];
	    ai[j] = k2;
	    ai1[l3] = ai1[j];
	    ai1[j] = k3;
	}

	for (int k = 0; k < ai1.length; k++) {
	    Actor actor = (Actor) actors.getById(ai1[k]);
	    if (actor.layer == 4 || actor.layer == 9 || actor.layer == 11)
		continue;
	    if (isOnScreen(actor)) {
		actor.draw(g, actor.posX + cameraX, actor.posY + cameraY);
		if (actor.visible) {
		    // speech bubble above the actor
		    AnimationSet animationset = loadAnimation("bq",
			    new String[] { "bq" });
		    // The bubble is centred on the actor horizontally and placed above the first sprite's
		    // height plus its own height plus 20 px.
		    int i1 = (cameraX + actor.posX)
			    + (actor.sprite.canvasWidth >> 1)
			    - (animationset.canvasWidth >> 1);
		    int l2 = ((cameraY + actor.posY)
			    - actor.sprite.sprites[0].bounds.height
			    - animationset.canvasHeight - 20);
		    int j4 = actor.turnCount;
		    // frameIndex must stay below the frame count of row turnCount; frameCount2 exposes
		    // that count for whoever advances frameIndex.
		    frameCount2 = (byte) animationset.frames[j4].frameCount;
		    animationset.draw(g, animationset.frames[j4].frameIds[frameIndex],
			    i1, l2);
		}
	    }
	}

    }

    /**
     * Draws the actors on layer 9.
     */
    void drawEffectLayer(Graphics g) {
	int ai[] = new int[actors.getSize()];
	int ai1[] = new int[actors.getSize()];

	for (int i = 0; i < ai.length; i++) {
	    ai[i] = ((Actor) actors.getById(i)).posY
		    + ((Actor) actors.getById(i)).sprite.canvasHeight;
	    ai1[i] = i;
	}

	for (int k = 0; k < ai1.length; k++) {
	    Actor actor = (Actor) actors.getById(ai1[k]);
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
	int ai[] = new int[actors.getSize()];
	int ai1[] = new int[actors.getSize()];

	for (int i = 0; i < ai.length; i++) {
	    ai[i] = ((Actor) actors.getById(i)).posY
		    + ((Actor) actors.getById(i)).sprite.canvasHeight;
	    ai1[i] = i;
	}

	for (int k = 0; k < ai1.length; k++) {
	    Actor actor = (Actor) actors.getById(ai1[k]);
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
	int ai[] = new int[actors.getSize()];
	int ai1[] = new int[actors.getSize()];

	for (int i = 0; i < ai.length; i++) {
	    ai[i] = ((Actor) actors.getById(i)).posY
		    + ((Actor) actors.getById(i)).sprite.canvasHeight;
	    ai1[i] = i;
	}

	for (int k = 0; k < ai1.length; k++) {
	    Actor actor = (Actor) actors.getById(ai1[k]);
	    if (actor.layer == 0) {
		if (isOnScreen(actor))
		    actor.draw(g, actor.posX + cameraX, actor.posY + cameraY);
	    }
	}
    }

    public void drawBursts(Graphics g) {
	if (hero != null && circleBurstActive) {
	    g.setClip(0, 0, boss.width, boss.height);

	    g.setColor(0);
	    // Three rings offset by 2 px. The second and third calls post-decrement, so each frame
	    // grows by 28, not 30. For example, 40x20 becomes 68x48.
	    g.drawArc((240 - hero.attackPower - animFrame + 20) >> 1,
		    ((320 - hero.defense - bagCapacity) >> 1),
		    animFrame, bagCapacity, 5, 360);

	    g.setColor(189, 190, 189);
	    g.drawArc((240 - hero.attackPower - animFrame + 18) >> 1,
		    ((320 - hero.defense - bagCapacity) >> 1),
		    animFrame--, bagCapacity--, 5, 360);

	    g.setColor(255, 255, 255);
	    g.drawArc((240 - hero.attackPower - animFrame + 16) >> 1,
		    ((320 - hero.defense - bagCapacity) >> 1),
		    animFrame--, bagCapacity--, 5, 360);
	    animFrame += 30;
	    bagCapacity += 30;
	    // Past 400 px wide the ring restarts at 40x20.
	    if (animFrame > 400) {
		animFrame = 40;
		bagCapacity = 20;
	    }
	    // burstTimer is shared with the quarter-arc effect below, so running both shortens each.
	    if (burstTimer > 0)
		burstTimer--;
	    else
		circleBurstActive = false;
	}
	if (hero != null && isLoaded) {
	    g.setClip(0, 0, boss.width, boss.height);

	    g.setColor(0xffffff);
	    g.drawArc(115, 155, bagCount, bagCount, 0, -90);
	    g.drawArc(112, 152, bagCount, bagCount, 0, -90);
	    g.drawArc(110, 150, bagCount, bagCount, 0, -90);
	    // The quarter arcs shrink by 10 per frame and wrap back to 200 below 0.
	    bagCount -= 10;
	    if (bagCount < 0)
		bagCount = 200;
	    if (burstTimer > 0)
		burstTimer--;
	    else
		isLoaded = false;
	}
    }

    public void paint(Graphics g) {
	drawFrame(g);
    }

    public void drawFrame(Graphics g) {
	g.setFont(smallFont);
	if (boss != null)
	    boss.setOrigin(-cameraX, -cameraY);
	switch (nextScreenId) {
	case 1: // '\001'
	    drawMenu(g);
	    break;

	case 7: // '\007'
	case 8: // '\b'
	case 10: // '\n'
	case 11: // '\013'
	case 12: // '\f'
	case 13: // '\r'
	case 18: // '\022'
	case 23: // '\027'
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
	    if (isBattle || nextScreenId == 33 && screenId == 1)
		break;
	    // With drawX set, a new emitter of drawY particles is added every 8th tick of animTick2.
	    if (drawX > 0 && animTick2 % 8 == 0) {
		ParticleEmitter emitter = new ParticleEmitter(effectImages,
			drawY, 0);
		int k = 0;
		int l = 0;
		if (drawX == 1) {
		    for (int i1 = 0; i1 < drawY; i1++) {
			// x spans 0..239. One case in four moves it 1..63 px left of the screen, and one in
			// four moves it 240..303.
			int i2 = Math.abs(random.nextInt() % 240);
			int j3 = Math.abs(random.nextInt() % 4);
			if (j3 == 0)
			    i2 = -1 * Math.abs(random.nextInt() % 64);
			else if (j3 == 3)
			    i2 = Math.abs(random.nextInt() % 64) + 240;
			emitter.spawn(i1, i2, random.nextInt() % 30 - 30,
				-(Math.abs(random.nextInt() % 3) + 1), 8, 160);
		    }

		} else if (drawX == 2) {
		    for (int j1 = 0; j1 < drawY; j1++)
			emitter.spawn(j1, 240, -320
				+ Math.abs(random.nextInt() % 640),
				-(Math.abs(random.nextInt() % 2) + 6), 4 - j1 % 2,
				160);

		}
		itemList.add(emitter);
	    }

	    // Layer order, back to front: map lower layer, bursts, sorted actors, map upper layer,
	    // layer 11, layer 9, then layer 0 only when cheatEnabled.
	    g.setColor(0);
	    g.fillRect(0, 0, 240, 320);
	    if (boss != null)
		boss.drawLower(g, 0, 0);
	    drawBursts(g);
	    drawSortedActors(g);
	    if (boss != null)
		boss.drawUpper(g, 0, 0);
	    drawOverlayLayer(g);
	    drawEffectLayer(g);
	    if (cheatEnabled)
		drawGroundLayer(g);
	    if (isDialogOpen)
		GraphicsUtil.fillRectAlpha(g, colorHighlight, 0, 0,
			240, 320);
	    if (currentMapName != null)
		drawOutlinedString(g, currentMapName, 240
			- smallFont.stringWidth(currentMapName) - 3, 2, 0,
			0xffff00, smallFont);

	    if (cursorY > 150 && nextScreenId == 18) {
		// The message scrolls up 2 px per frame once cursorY passes 150 on screen 18.
		hudY -= 2;
		drawScrollingText(g, messageLines, smallFont, hudY);
	    }
	    if (fadeToBlack) {
		g.setColor(0);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
	    }
	    break;
	}
	// Particles are drawn after the map on every screen, and the battle view covers them when
	// active.
	for (int i = 0; i < itemList.getSize(); i++)
	    ((ParticleEmitter) itemList.getById(i)).render(g);

	if (isBattle) {
	    g.setColor(0);
	    g.fillRect(0, 0, 240, 320);
	    battle.paint(g);
	}
	if (hudVisible && boss != null) {
	    if (battle.scheduleImage == null)
		battle.scheduleImage = loadImage("schedule", 1);
	    if (battle.fightSignImage == null)
		battle.fightSignImage = loadImage("fightsign", 1);
	    paintPortraitBar(g);
	    if (battleTurn == 11)
		gameData.loadScript("/end.s");
	}
	// Screen-specific UI is drawn over whatever the first switch produced.
	switch (nextScreenId) {
	case 0: // '\0'
	    g.setColor(colorBlack);
	    g.fillRect(0, 0, 240, 320);
	    if (logoImage != null)
		g.drawImage(logoImage, (240 - logoImage.getWidth()) / 2,
			(320 - logoImage.getHeight()) / 2, 20);
	    break;

	case 2: // '\002'
	    paintGauge(g);
	    break;

	case 3: // '\003'
	    drawCredits(g);
	    break;

	case 4: // '\004'
	    drawCredits2(g);
	    break;

	case 5: // '\005'
	    saveMenu.paint(g);
	    drawFooter(g);
	    break;

	case 6: // '\006'
	    equipMenu.paint(g);
	    drawFooter(g);
	    break;

	case 7: // '\007'
	case 8: // '\b'
	case 9: // '\t'
	    paintMain(g);
	    if (exitMenu != null)
		exitMenu.paint(g);
	    break;

	case 10: // '\n'
	    drawMessage(g, 260, 60);
	    break;

	case 11: // '\013'
	    if (battle.skillMenu != null && !isBattle)
		drawEmpty(g);
	    if (screenId == 7)
		paintMain(g);
	    if (screenId == 9) {
		paintMain(g);
		exitMenu.paint(g);
	    }
	    if (messagePanel != null) {
		if (clearScreen) {
		    g.setColor(0);
		    g.setClip(0, 0, 240, 320);
		    g.fillRect(0, 0, 240, 320);
		}
		if (equipNames.length > 0)
		    messagePanel.paint(g);
		if (isFirstRun)
		    drawSoftKeys(g);
	    }
	    break;

	case 12: // '\f'
	    drawSoftKeys(g);
	    break;

	case 13: // '\r'
	    if (clearScreen) {
		g.setColor(0);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
	    }
	    drawBackground(g);
	    break;

	case 20: // '\024'
	    drawStatusScreen(g);
	    break;

	case 33: // '!'
	    hudPanel.paint(g);
	    drawFooter(g);
	    break;

	case 101:
	    if (systemMenu != null)
		systemMenu.paint(g);
	    break;

	case 102:
	    statusMenu.paint(g);
	    break;

	case 103:
	    skillListMenu.paint(g);
	    break;

	case 109:
	    infoPanel.tabMenu.paint(g);
	    break;

	case 110:
	    drawHelpText(g);
	    break;

	case 111:
	case 112: {
	    infoPanel.itemMenu.paint(g);
	    if (infoPanel.shopMenu != null)
		infoPanel.shopMenu.paint(g);
	    g.setColor(colorYellow);
	    String s = (new StringBuffer()).append("当前持有").append(gameTime)
		    .append(" 两").toString();
	    g.drawString(s, (240 - smallFont.stringWidth(s)) - 6,
		    (320 - fontHeight) - 3, 20);
	    break;
	}
	case 114:
	    if (shopScene != null)
		shopScene.paint(g);
	    break;

	case 115:
	    if (optionMenu != null)
		optionMenu.paint(g);
	    break;

	case 116:
	    if (endMenu != null)
		endMenu.paint(g);
	    break;

	case 117:
	    if (confirmMenu2 != null)
		confirmMenu2.paint(g);
	    break;

	case 124:
	    drawSending(g);
	    break;

	case 125:
	    if (aboutScene != null)
		aboutScene.paint(g);
	    break;

	case 126:
	    g.drawImage(backgroundImage, (240 - backgroundImage
		    .getWidth()) >> 1, 8, 0);
	    drawNineSlice(g, bottomPanel, 0, 0, 240, backgroundImage
		    .getHeight() + 16, 9);
	    drawTiledFrame(g, gmBgFrame, 0, 178, 240, 142, 0, false);
	    // The skip label is hidden on every 15th tick of animTick, so it blinks.
	    if (animTick % 15 != 0)
		drawOutlinedString(g, "跳过", (240
			- smallFont.stringWidth("跳过")) - 5, (320
			- fontHeight - 2), colorWhite, 0, smallFont);

	    drawCredits2(g);
	    break;

	case 127:
	    g.setColor(0);
	    g.setClip(0, 0, 240, 320);
	    g.fillRect(0, 0, 240, 320);
	    g.setColor(0xffffff);
	    g.drawString("暂停", 110, 160, 0);
	    drawSoftKeys(g);
	    break;
	}
	drawSoftKeys(g);
	// Flashes white only on even damageDealt values, which alternates the flash as the value
	// changes.
	if (flashScreen && damageDealt % 2 == 0) {
	    g.setColor(0xffffff);
	    g.setClip(0, 0, 240, 320);
	    g.fillRect(0, 0, 240, 320);
	}
	// The clip is reset so the next paint starts with the full 240x320 screen.
	g.setClip(0, 0, 240, 320);
	g.setColor(255);
    }

}
