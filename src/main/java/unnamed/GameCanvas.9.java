package unnamed;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen 240x320 canvas for the battle bars, the loading gauge and the six-tab role,
 * equipment and bag screens.
 */
public class GameCanvas extends FullCanvas implements Runnable {

	public static byte state = -1;

	public static byte mode;

	int cursor = 0;
	int frameDelay = 2;
 	public static final Font smallFont = Font.getFont(0, 0, 8);
	 MessageBox messageBox;
	public static MidiPlayer imageLoader;

	byte cursorRow;

	byte speed = 1;
	byte fightMode;
	static int fadeTimer2;
	static int baseY;
	static int panelWidth;
	static int canvasHeight;
	static int counter;
	static int counter2;
	static int seedA = -1711276033;
	static int seedB = 1140850688;
	int scrollOffset;
	int battleTurn;
	int battleRound;
	int hudY;
	byte frameIndex;
	byte frameCount2;
	boolean blinkOn;
	boolean bonusMode;

	 static Image arrowDown;
	Image buttonImage;
	Image frameImage;
	Image panelImage;
	Image bgImage2;
	Image roleNameImage;
	Image classIcons;

	Image attributeIconImage;
	Image gemIcons;
	Image imgBorder;
	 Image cursorImage2;
	Image armIconImage;
	Image imgEffect;
	static Image tileImage;
	static Image bgFrame;
	static Image gmBgFrame;
	static int[][] fightData;
	static int animTick2;
	Image arrowLeft;
	Boss boss;
	static ActionSlot hero;
	
	 static IdPool equipSlots = new IdPool(3);
	int gameTime;
	/**
	 * Nine values per role, indexed by an actor's spriteId.
	 */
	static int[][] stats = new int[3][9];
	static String[] itemNames;
	static long[][] roleBonus = new long[3][2];
	byte actionId;
	byte actionType;
	int[][] gemPos;
	
	int[][] buffTable;
	/**
	 * Per-role item ids; a negative entry is drawn as an empty slot.
	 */
	static byte[][] equippedItemIds = new byte[3][5];
	byte[][] equipped;

	byte[] itemIds;
	byte[] itemRarity;
	byte listCursor;
	static byte[] bagItems;
	static int[] inventory;
	BattleScene battle;
	void paintPortraitBar(Graphics g)
	{
		int d1 = this.battle.fightSignImage.getWidth() / 4;
		int d2 = this.battle.fightSignImage.getHeight();
		int d3 = this.battle.scheduleImage.getWidth();
		int i3 = this.battle.scheduleImage.getHeight();
		// One scheduleImage segment per step from 5 to boss.extent / 10 + 5; an extent of 300
		// gives 35 segments, ending at 39.
		for (int i1 = 0; i1 < this.boss.extent / 10 + 5; i1++)
			GraphicsUtil.drawRotatedImage(g, this.battle.scheduleImage, 10, 0, d3 - 10, i3, 5, 5, 5 + i1);
		// End caps are drawn after the segments so they cover both ends of the bar.
		GraphicsUtil.drawRotatedImage(g, this.battle.scheduleImage, 0, 0, d3, i3, 5, 5, 5);

		GraphicsUtil.drawRotatedImage(g, this.battle.scheduleImage, 0, 0, d3, i3, 6, 5, this.boss.extent / 10 + 5);

		// Same /10 + 5 scale as the bar, so the hero marker lines up with it; waitTime 150 puts it
		// at 20.
		int i2 = this.hero.waitTime / 10 + 5;
		GraphicsUtil.drawRotatedImage(g, this.battle.fightSignImage, 0, 0, d1, d2, 0, 0, i2);

		// fightSignImage holds four frames side by side; this takes the fourth for the battleTurn
		// marker.
		GraphicsUtil.drawRotatedImage(g, this.battle.fightSignImage, d1 * 3, 0, d1, d2, 0, (this.battle.scheduleImage.getWidth() >> 1) + 5, this.battleTurn);
	}

	void paintGauge(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		drawTiledFrame(g, bgFrame, 0, 160, 240, 20, 3, false);
		// Integer multiply before divide keeps precision: pc 30 of length 120 gives 60 of 240
		// pixels and "25%". scriptLength must be non-zero or this throws ArithmeticException.
		drawTiledFrame(g, bgFrame, 0, 160, ScriptEngine.lastCommandPc * 240 / ScriptEngine.scriptLength, 20, 0, false);
        g.setColor(-1);
        g.setClip(0, 160, 240, 30);
        // Subtraction binds before the shift, so this is (240 - three char widths) / 2, centering
        // a short percentage label.
        drawOutlinedString(g, ScriptEngine.lastCommandPc * 100 / ScriptEngine.scriptLength + "%", 240 - smallFont.charWidth('s') * 3 >> 1, 160, -1, 0, smallFont);
        AnimationSet animSet = loadAnimation("r0", new String[]{"r1"});
        int gaugeWidth = ScriptEngine.lastCommandPc * 240 / ScriptEngine.scriptLength;
        int gaugeY = 160;
		this.frameCount2 = (byte)animSet.frames[8].frameCount;
		// advance the animation frame every frameDelay + 1 calls
		if (cursor < frameDelay) {
			++cursor;
		} else {
			cursor = 0;
			++frameIndex;
		}
		// Wraps to the first frame once frameIndex passes the last frame of animation 8.
		if (frameIndex > this.frameCount2 - 1) {
			frameIndex = 0;
		}
        animSet.draw(g, animSet.frames[8].frameIds[frameIndex], gaugeWidth, gaugeY);
        // hudY drops 3 on every paint, which scrolls the message lines upward.
        drawScrollingTextWrap(g, messageLines, smallFont, this.hudY -= 3, 1);
    }
	String[] messageLines;
	
	void paintMain(Graphics g)
	{
		// scrolling tiled background
		int p1 = 0;
		for (int j = 0; j < 480; j += 32)
		{

			for (int i = 0; i < 640; i += 16)
			{
				GraphicsUtil.drawRotatedImage(g, tileImage, 48, 0, 32, 16, 0, j - p1 % 2 * 16 + this.battleRound, i + this.battleRound);
				// The inner loop runs 40 times, an even count, so every column starts on the same
				// parity and alternate tiles shift left by 16 in a brick pattern.
				p1++;
			}

		}

		// The scroll wraps at -224, which is 7 tile columns of 32 and 14 tile rows of 16, so the
		// reset to 0 lands on an identical tile layout and does not jump.
		this.battleRound = (this.battleRound - 1);
		if (this.battleRound < -224)
			this.battleRound = 0;

		// Top of the lower panel: below six attribute-icon rows and one panel frame.
		int p3 = this.baseY + this.attributeIconImage.getHeight() * 6 + gmBgFrame.getHeight();
		paintTabs(g);

		// Modes 0 to 4 share the role portrait and stat rows; mode 5 draws only its menu items.
		if (this.fightMode < 5)
		{
			paintRoleSlot(g);
			paintRows(g);
			switch (this.fightMode)
			{

			case 1:
				paintGemGrid(g, 0, p3, 4);
				paintItemList(g, p3);
				drawSlicedBar(g, gmBgFrame, this.fadeTimer2, p3 - 3, this.panelWidth, gmBgFrame.getHeight(), 0);
				break;
			case 4:
				paintItemGrid(g, p3);
				paintItemSlots(g, p3);
				drawSlicedBar(g, gmBgFrame, this.fadeTimer2, p3 - 3, this.panelWidth, gmBgFrame.getHeight(), 0);
				break;
			case 0:
				paintStatRows(g, p3);
				paintGemGrid(g, 0, p3, 2);
				drawSlicedBar(g, gmBgFrame, this.fadeTimer2, p3 - 3, this.panelWidth, gmBgFrame.getHeight(), 0);
				break;
			case 2:
				drawSlicedBar(g, gmBgFrame, this.fadeTimer2, p3 - 3, this.panelWidth, gmBgFrame.getHeight(), 1);
				this.battle.skillMenu.paint(g);
				break;
			case 3:
				drawSlicedBar(g, gmBgFrame, this.fadeTimer2, p3 - 3, this.panelWidth, gmBgFrame.getHeight(), 1);
				paintMenu(g, p3 + 7, 3);

			}

		}

		if (this.fightMode == 5) {
			drawMenuItems(g);
		}
	}

	void paintTabs(Graphics g)
	{
		int d1 = this.buttonImage.getWidth() / 6;
		int d2 = this.buttonImage.getHeight();
		int d3 = this.frameImage.getWidth() >> 1;
		int i3 = this.frameImage.getHeight();
		int i1 = this.baseY + 15;
		// Centres the button vertically inside its tab frame.
		int i2 = i1 + (i3 - d2 >> 1);
		for (int i0 = 0; i0 < 6; i0++)
		{
			// The selected tab uses the right half of frameImage and sits further left; the others
			// use the left half.
			if (this.fightMode == i0)
			{
				GraphicsUtil.drawRotatedImage(g, this.frameImage, d3, 0, d3, i3, 0, 10, i1 + i0 * i3);
				if (this.blinkOn)
					GraphicsUtil.drawRotatedImage(g, this.frameImage, 0, 0, d3, i3, 0, 10 + this.battleRound % 2, i1 + i0 * i3);

				GraphicsUtil.drawRotatedImage(g, this.buttonImage, i0 * d1, 0, d1, d2, 0, d1 >> 1, i2 + i0 * i3);
			}
			else
			{
				GraphicsUtil.drawRotatedImage(g, this.frameImage, 0, 0, d3, i3, 0, (d3 >> 1) + 10, i1 + i0 * i3);

				GraphicsUtil.drawRotatedImage(g, this.buttonImage, i0 * d1, 0, d1, d2, 0, (d3 >> 1) + 13, i2 + i0 * i3);
			}

		}

		drawNineSlice(g, gmBgFrame, this.fadeTimer2, this.baseY, this.panelWidth, canvasHeight + 16, 0);
	}

	void paintRows(Graphics g) {
		int h3 = 65;
		int h1 = 16;
		int d2 = this.fadeTimer2 + 7;
		int d3 = this.baseY + (gmBgFrame.getHeight() / 2);
		int i1 = this.attributeIconImage.getWidth() / 6;
		int i2 = this.attributeIconImage.getHeight();

		int d4 = d2 + i1 + 3;
		for (int i0 = 0; i0 < 5; i0++) {
			int i4 = d3 + h1 * i0 + 11;
			drawTiledFrame(g, null, d2, i4 - 2, h3, 13, 1, false);

			// Rows 0 and 1 show current over maximum, stats index 0 and 1 against 6 and 7; rows 2
			// to 4 show stats 2 to 4 as plain numbers.
			if (i0 < 2) {
				drawClippedImage(g, this.battle.fightIconImage, d2 + 1, i4 - 2, i0 * 14, 0, i1, i2);
				drawRatio(g, stats[this.getActor(this.actionId).spriteId][i0], stats[this.getActor(this.actionId).spriteId][i0 + 6], d4, i4, 4, 0);
			} else if (i0 < 6) {
				// Attribute icons 0 to 2 are used here; paintStatRows uses 3 to 5.
				drawClippedImage(g, this.attributeIconImage, d2 + 1, i4 - 2, (i0 - 2) * 14, 0, i1, i2);
				drawNumber(g, stats[this.getActor(this.actionId).spriteId][i0], d4 + 10, i4, 5, 0);
			} else {
				drawRatio(g, this.roleBonus[this.getActor(this.actionId).spriteId][0], this.roleBonus[this.getActor(this.actionId).spriteId][1], d4, i4, 2, 0);
			}
		}
	}

	void paintRoleSlot(Graphics g) {
		int spriteId = getActor(this.actionId).spriteId;

		// Loaded only the first time a non-zero role is shown and then kept; role 0 draws
		// panelImage instead.
		if ((bgImage2 == null) && (spriteId != 0)) {
			bgImage2 = loadImage("otherRole" + spriteId, 1);
		}

		int d1 = this.panelImage.getWidth();
		int d2 = this.panelImage.getHeight();
		int dw3 = this.roleNameImage.getWidth() / 4;
		int dh3 = this.roleNameImage.getHeight();
		int w3 = this.arrowLeft.getWidth();

		int dx = this.fadeTimer2 + (this.panelWidth >> 1) - gmBgFrame.getHeight() + 1;
		int dy = this.baseY + 1;
		if (spriteId == 0) {
			GraphicsUtil.drawImageTransformed(g, this.panelImage, dx, dy, 0);
		} else {
			GraphicsUtil.drawImageTransformed(g, this.bgImage2, dx + (this.bgImage2.getWidth() >> 1), dy, 0);
		}

		int txdx = dx + d1 - dw3 - w3;
		int tydy = dy + d2 - dh3;

		int fx = txdx - 2 - this.arrowLeft.getWidth();

		int fx2 = txdx + dw3 + 2;

		int fy = tydy + (dh3 - this.arrowLeft.getHeight() >> 1);

		// While the script variable "event" is below 2, role 2 shows the fourth name frame instead
		// of its own.
		if ((spriteId == 2) && (ScriptEngine.variableValues[ScriptEngine.indexOfVariable("event")] < 2))
		{
			drawClippedImage(g, this.roleNameImage, txdx, tydy, 3 * this.roleNameImage.getWidth() / 4, 0, this.roleNameImage.getWidth() / 4, this.roleNameImage.getHeight());
		}

		else {
			drawClippedImage(g, this.roleNameImage, txdx, tydy, spriteId * this.roleNameImage.getWidth() / 4, 0, this.roleNameImage.getWidth() / 4, this.roleNameImage.getHeight());
		}

		// Flashes only while animTick2 is 0 to 2 in state 8.
		if ((this.state == 8) && (this.animTick2 / 3 == 0)) {
			drawCornerFrame(g, bgFrame, dx, dy + 2, d1, d2,false);
		}

		if (this.actionId > 0) {
			GraphicsUtil.drawRotatedImage(g, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 0, fx, fy);
		}
		// Left and right arrows appear only when another role exists on that side of equipSlots.
		if (this.actionId < this.equipSlots.size - 1)
			GraphicsUtil.drawRotatedImage(g, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 2, fx2, fy);
	}

	void paintItemSlots(Graphics g, int y) {
		int cellSize = this.imgBorder.getHeight();
		int centerX = this.fadeTimer2 + (this.panelWidth >> 1);
		int rowY = y + gmBgFrame.getHeight() - 5;
		int boxH = this.baseY + canvasHeight - y - 14;
		
		drawSlicedBar(g, bgFrame, centerX - 2, rowY, 2, boxH, 3);
		int cols = this.imgEffect.getWidth() / cellSize;
		for (int i = 0; i < 4; i++) {
			drawClippedImage(g, this.imgBorder, centerX + i * cellSize + 10, rowY, cellSize, 0, cellSize, cellSize);
			if (this.itemRarity != null){
				// once the cursor passes the fourth slot the row scrolls with it
				if (this.listCursor < 4) {
					if (i < this.itemRarity.length) {
						// Sheet cells run left to right: an id maps to column id % cols and row id
						// / cols.
						drawClippedImage(g, this.imgEffect, centerX + i * cellSize + 10, rowY, this.itemRarity[i] % cols * cellSize, this.itemRarity[i] / cols * cellSize, cellSize, cellSize);
					}
				} else {
					// Scrolled window starts at listCursor - 3, so the cursor item fills the
					// fourth cell; listCursor 6 shows items 3 to 6. listCursor must stay below
					// itemRarity.length.
					drawClippedImage(g, this.imgEffect, centerX + i * cellSize + 10, rowY, this.itemRarity[(this.listCursor - 3 + i)] % cols * cellSize, this.itemRarity[(this.listCursor - 3 + i)] / cols * cellSize, cellSize, cellSize);
				}

				if (this.listCursor > 0) {
					GraphicsUtil.drawRotatedImage(g, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 0, centerX + 1, rowY + (cellSize - this.arrowLeft.getHeight() >> 1));
				}

				if (this.listCursor < this.itemRarity.length - 1) {
					GraphicsUtil.drawRotatedImage(g, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 2, centerX + 4 * cellSize + 11, rowY + (cellSize - this.arrowLeft.getHeight() >> 1));
				}
			}
		}

		if (this.bonusMode) {
			// Once scrolled, the cursor stays on the fourth cell, matching the window above.
			if (this.listCursor < 4)
				drawClippedImage(g, this.cursorImage2, centerX + this.listCursor * cellSize + 7, rowY - 3, this.animTick2 / 3 * this.cursorImage2.getHeight(), 0, this.cursorImage2.getHeight(), this.cursorImage2.getHeight());
			else {
				drawClippedImage(g, this.cursorImage2, centerX + 3 * cellSize + 7, rowY - 3, this.animTick2 / 3 * this.cursorImage2.getHeight(), 0, this.cursorImage2.getHeight(), this.cursorImage2.getHeight());
			}
		}

		if (this.messageBox != null) {
			this.messageBox.draw(g, centerX + 5, rowY + 10 + cellSize, -1, 0);
		}
	}
	
	void paintItemGrid(Graphics g, int y) {
		int dx = this.fadeTimer2 + 4;
		int cellW = this.imgBorder.getWidth() >> 1;
		int cellH = this.imgBorder.getHeight();
		int spriteId = this.getActor(this.actionId).spriteId;
		int rectW = 16;
		int rectH = 16;
		int cols = this.imgEffect.getWidth() / rectW;
		
        // Three slot rows 20 pixels apart, with the middle one indented one cell further right.
        buffTable[0][0] = dx + cellW;
        buffTable[0][1] = y + this.buttonImage.getHeight() + 5;
        buffTable[1][0] = dx + (cellW << 1);
        buffTable[1][1] = y + this.buttonImage.getHeight() + 25;
        buffTable[2][0] = dx + cellW;
        buffTable[2][1] = y + this.buttonImage.getHeight() + 45;

		drawTiledBox(g, dx, y, this.panelWidth >> 1, (canvasHeight >> 1) - gmBgFrame.getHeight(), 2);
		drawTiledBox(g, dx + 6, buffTable[2][1] + cellH, (this.panelWidth >> 1) - 6, 14, 2);

		for (int i7 = 0; i7 < 3; i7++) {
			drawClippedImage(g, this.imgBorder, buffTable[i7][0], buffTable[i7][1], 0, 0, cellW, cellH);
			drawClippedImage(g, this.imgBorder, buffTable[i7][0] + cellW + 5, buffTable[i7][1], cellW, 0, cellW, cellH);
			
			if (this.fightMode == 4 && this.actionType == i7) {
				drawClippedImage(g, this.cursorImage2, buffTable[i7][0] + cellW + 2, buffTable[i7][1] - 3, this.animTick2 / 3 * this.cursorImage2.getHeight(), 0, this.cursorImage2.getHeight(), this.cursorImage2.getHeight());
			}

			// A negative id marks an empty slot, which gets only its border.
			if (this.equipped[spriteId][i7] >= 0) {
				drawClippedImage(g, this.imgEffect, buffTable[i7][0] + cellW + 5, buffTable[i7][1], rectW * (this.equipped[spriteId][i7] % cols), rectH * (this.equipped[spriteId][i7] / cols), rectW, rectH);
			}
		}
	}
	
	void paintGemGrid(Graphics g, int centerX, int y, int count) {
		int w1 = this.gemIcons.getWidth() / 3;
		int h1 = this.gemIcons.getHeight();
		int spriteId = this.getActor(this.actionId).spriteId;
		
		int padding = 4;
		int w2 = this.classIcons.getWidth() / 3;
		int h2 = this.classIcons.getHeight();
		
		int px = this.fadeTimer2 + (this.panelWidth >> 2) - (w2 >> 2) - 4;
		int py = y + this.buttonImage.getHeight();
		int cellSize = 16;
		int cellH = 16;
		int cols = this.armIconImage.getWidth() / cellSize;
		int imgW2 = imgBorder.getWidth() >> 1;
		int imgH2 = imgBorder.getHeight();
		
		// slots left and right of the portrait, and one below it
		gemPos[0][0] = (px - imgW2 - padding);
		gemPos[1][0] = (px + w2 + padding);
		gemPos[0][1] = (gemPos[1][1] = py + imgH2);
		// Centres the third slot under the portrait.
		gemPos[2][0] = (px  + (w2 - imgW2 >> 1));
		gemPos[2][1] = (py + h2 + padding);

		drawTiledBox(g, this.fadeTimer2 + 4, y, this.panelWidth >> 1, h2 + (imgH2 << 1) + padding, 2);
		drawTiledBox(g, this.fadeTimer2 + 10, gemPos[2][1] + imgW2  - padding, (this.panelWidth >> 1) - 6, cellH, 2);

		drawClippedImage(g, this.classIcons, px, py, spriteId * w2, 0, w2, h2);

		for (int i = 0; i < 3; i++) {
			// A negative id is an empty slot and shows placeholder gem icon i instead of an item.
			if (equippedItemIds[spriteId][i] >= 0)
			{
				drawTiledBox(g, gemPos[i][0] - (padding >> 1), gemPos[i][1] - (padding >> 1), cellSize + padding, cellSize + padding, 0);
				drawClippedImage(g, this.armIconImage, gemPos[i][0], gemPos[i][1], cellSize * (equippedItemIds[spriteId][i] % cols), cellH * (equippedItemIds[spriteId][i] / cols), cellSize, cellH);
				drawCornerFrame(g, bgFrame, gemPos[i][0] - (padding >> 1), gemPos[i][1] - (padding >> 1), cellSize + padding, cellSize + padding,false);

			}
			else
			{
				drawTiledBox(g, gemPos[i][0] - (padding >> 1), gemPos[i][1] - (padding >> 1), cellSize + padding, cellSize + padding, 0);
				drawCornerFrame(g, bgFrame, gemPos[i][0] - (padding >> 1), gemPos[i][1] - (padding >> 1), cellSize + padding, cellSize + padding,false);
		        drawClippedImage(g, this.gemIcons, gemPos[i][0] + (padding >> 1), gemPos[i][1] + (padding >> 1), w1 * i, 0, w1, h1);
			}
			if ((this.fightMode == 1) && (this.actionType == i)) {
				drawClippedImage(g, this.cursorImage2, gemPos[i][0] - padding + 1, gemPos[i][1] - padding + 1, this.animTick2 / 3 * this.cursorImage2.getHeight(), 0, this.cursorImage2.getHeight(), this.cursorImage2.getHeight());
			}
		}
	}
	
	void paintStatRows(Graphics g, int y) {
		int w1 = 65;
		int statHeight = 16;
		int dx = this.fadeTimer2 + (this.panelWidth >> 1);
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
					// Row 0 shows stats index 8, row 1 gameTime, row 2 the role bonus ratio.
					drawNumber(g, stats[this.getActor(this.actionId).spriteId][8], dx3, dy, 2, 0);
					break;
				case 1:
					drawNumber(g, this.gameTime, dx3, dy, 8, 0);
					
					break;
				case 2:
					drawRatio(g, this.roleBonus[this.getActor(this.actionId).spriteId][0], this.roleBonus[this.getActor(this.actionId).spriteId][1], dx3, dy, 2, 0);
					break;
				default:
					break;
												
				}
			} else {
				drawClippedImage(g, this.battle.fightIconImage, dx + 1, dy - 2, 28, 0, attrIconW, attrIconH);
				// Row 3 shows stats index 5 out of 100, with the third 14-pixel fight icon.
				drawRatio(g, stats[this.getActor(this.actionId).spriteId][5], 100L, dx3, dy, 2, 0);
			}
		}
	}

	void paintItemList(Graphics g, int y) {
		int cellSize = this.imgBorder.getWidth() >> 1;
		int rectSize = this.imgBorder.getHeight();
		int dx = this.fadeTimer2 + (this.panelWidth >> 1);
		int panelH = this.baseY + canvasHeight - y - 14;
		int panelY = y + gmBgFrame.getHeight() - 5;
		int cols = this.armIconImage.getWidth() / cellSize;

		drawSlicedBar(g, bgFrame, dx - 2, panelY, 2, panelH, 3);

		for (int i = 0; i < 4; i++) {
			drawClippedImage(g, this.imgBorder, dx + i * cellSize + 10, panelY, cellSize, 0, cellSize, cellSize);
			if (this.itemIds != null){
				if (this.listCursor < 4) {
					if (i < this.itemIds.length) {
						drawClippedImage(g, this.armIconImage, dx + i * cellSize + 10, panelY, this.itemIds[i] % cols * cellSize, this.itemIds[i] / cols * cellSize, cellSize, cellSize);
					}
				} else {
					// Same window rule as the gem row: listCursor 5 shows itemIds 2 to 5, and
					// listCursor must stay below itemIds.length.
					drawClippedImage(g, this.armIconImage, dx + i * cellSize + 10, panelY, this.itemIds[(this.listCursor - 3 + i)] % cols * cellSize, this.itemIds[(this.listCursor - 3 + i)] / cols * cellSize, cellSize, cellSize);
				}
	
				if (this.listCursor > 0) {
					GraphicsUtil.drawRotatedImage(g, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 0, dx + 1, panelY + (cellSize - this.arrowLeft.getHeight() >> 1));
				}
	
				if (this.listCursor < this.itemIds.length - 1) {
					GraphicsUtil.drawRotatedImage(g, this.arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(), 2, dx + 4 * cellSize + 11, panelY + (cellSize - this.arrowLeft.getHeight() >> 1));
				}
			}
		}

		if (this.bonusMode) {
			if (this.listCursor < 4)
				drawClippedImage(g, this.cursorImage2, dx + this.listCursor * cellSize + 7, panelY - 3, this.animTick2 / 3 * this.cursorImage2.getHeight(), 0, this.cursorImage2.getHeight(), this.cursorImage2.getHeight());
			else {
				drawClippedImage(g, this.cursorImage2, dx + 3 * cellSize + 7, panelY - 3, this.animTick2 / 3 * this.cursorImage2.getHeight(), 0, this.cursorImage2.getHeight(), this.cursorImage2.getHeight());
			}
		}

		if (this.messageBox != null) {
			this.messageBox.draw(g, dx + 5, panelY + rectSize + 5, -1, 0);
		}
	}

	void paintMenu(Graphics g, int y, int count) {
		int rowH = 26;
		int textOffset = 3;
		int pad = 8;
		if (bagItems != null)
		{
			// highlight the selected row, kept on the last visible row while scrolling
			if (actionType < count) {
				drawTiledFrame(g, this.bgFrame, this.fadeTimer2 + pad, y + rowH * actionType, 
						this.panelWidth - (pad << 1), rowH,1, false);
			} else {
				drawTiledFrame(g, this.bgFrame, this.fadeTimer2 + pad, y + rowH * (count - 1),
						this.panelWidth - (pad << 1), rowH,1, false);
			}
			String itemName = null , itemCount = null;
			
			for (int menuIndex = 0; menuIndex < count; menuIndex++) {
				
				if (actionType < count - 1) {
					itemName = itemNames[bagItems[menuIndex]];
					itemCount = " X "+inventory[bagItems[menuIndex]] + "";
				} else {
					// Scrolled window: the first row is actionType - (count - 1), so the selection
					// sits on the last row; with count 3 and actionType 5, items 3, 4 and 5 are
					// listed.
					itemName = itemNames[bagItems[(this.actionType - (count - 1) + menuIndex)]];
					itemCount = " X "+inventory[bagItems[(this.actionType - (count - 1) + menuIndex)]] + "";
				}
	
				if (itemName != null) {
					drawOutlinedString(g, itemName, this.fadeTimer2 + pad + 5, y + textOffset + menuIndex * rowH, -1, 0, this.smallFont);
				}
	
				if (itemCount != null) {
					drawOutlinedString(g, itemCount,  this.panelWidth - (pad << 1), y + textOffset + menuIndex * rowH, -1, 0, this.smallFont);
				}
	
				// Stops once the last bag item is drawn, so a bag shorter than count is not
				// indexed past its end.
				if (menuIndex == this.bagItems.length - 1) {
					break;
				}
			}
		
			// The up arrow appears only while the list is scrolled; both arrows bob 3 pixels every
			// two ticks.
			if (actionType >= count) {
				GraphicsUtil.drawRotatedImage(g, this.arrowDown, 0, 0, 13, 13, 1, 145, this.animTick2 % 4 < 2 ? y + 3 : y);
			}
	
			// The down arrow appears only when the bag has more items than rows and the last item
			// is not selected.
			if (this.bagItems.length > count) {
				if (actionType < this.bagItems.length - 1) {
					GraphicsUtil.drawRotatedImage(g, this.arrowDown, 0, 0, 13, 13, 0, 145, this.animTick2 % 4 < 2 ? y + (count - 1) * rowH : y + (count - 1) * rowH + 3);
				}
	
			}
		
			if (this.bonusMode) {
				drawStatusPanel(g, this.baseY + 50);
			}
		}else {
			// A null bagItems draws only this centred notice.
			String tips = "全都用完了！";
	        drawOutlinedString(g, tips, 240 - smallFont.stringWidth(tips) >> 1, y + 10, -1, 0, this.smallFont);
		}
	}

}
