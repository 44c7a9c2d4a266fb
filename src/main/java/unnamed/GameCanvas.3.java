package unnamed;

import com.fenroto.client.GameMidlet;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: loads the data tables, runs the game loop and draws the menu screens.
public class GameCanvas extends FullCanvas implements Runnable {
	static byte previousState = (byte) 0;

	public static byte state = -1;

	public static byte mode;

	public static final Font smallFont = Font.getFont(0, 0, 8);

	static final int fontHeight = smallFont.getHeight();

	MessageBox messageBox;
	public static HudPanel imageLoader;
	ObjectList itemList = new ObjectList(20);
	byte cursorRow;
	byte speed = 1;
	byte fightMode;
	byte dialogMode;
	static byte volumeLevel;
	public static int score;
	public static int frameCount;
	final int canvasWidth;
	static int baseY;
	static int counter;
	static int seedA = -1711276033;
	static int seedB = 1140850688;
	static int colorAccent;
	int scrollOffset;
	int panelHeight;
	int columnOffset;
	int cursorIndex;
	int menuHeight;
	int itemX;
	int itemY;
	int blinkTimer;
	int bannerY;
	int barY;
	Image backgroundImage;
	String pageText;
	int fadeTimer;
	int boxX;
	int wordIndex;
	int animTick;
	int buyIndex;
	boolean hudVisible;
	int battleTurn;
	int cursorY;
	int hudY;
	int mapWidth;
	byte frameIndex;
	byte frameCount2;
	boolean isEquipOpen;
	boolean isPause;
	boolean cancelExit;
	boolean creditsFinished;
	boolean creditsPaused;
	boolean blinkOn;
	boolean needToRemind;
	String lastAction;
	String[] creditLines;
	String[] enemyNames;
	static String bgmPath;
	Image logoImage;
	Image coverImage;
	static Image arrowDown;
	static Image backImage;
	static Image tileImage;
	static Image bottomPanel;
	static Image bgFrame;
	static Image gmBgFrame;
	int baseTextY;
	int mpBar;
	int hpValue;
	int mpValue;
	static short[] skillData;
	static int[][] fightData;
	static byte fightColumns = 7;
	static byte skillColumns = 8;
	static int animTick2;
	Image imgFrame;
	Image arrowLeft;
	Boss boss;
	static Actor hero;
	static ObjectList actors = new ObjectList(60);
	static ObjectList buffList = new ObjectList(20);
	static int cameraX;
	static int cameraY;
	static boolean inputBlocked;
	boolean isConfirm;
	boolean flashScreen;
	int damageDealt;
	boolean[][] flagTable;
	int hpDelta;
	int mpDelta;
	int deltaStep;
	DataManager gameData;
	BattleScene battle;
	boolean encounterEnabled;
	int lineCount;
	int scoreB;
	int pageCount;

	/**
	 * Record layout: short, then three UTF strings, repeated for the count read first. A missing
	 * resource or a short file is printed and swallowed; arrays keep null/zero for unread records.
	 */
	void setStatus() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream("/spr.tbd"));
			int length = dis.readInt();
			skillData = new short[length];
			Actor.spriteNames = new String[length];
			Actor.spriteFiles = new String[length];
			Actor.spriteParams = new String[length];
			for (int i = 0; i < length; i++) {
				skillData[i] = dis.readShort();
				Actor.spriteNames[i] = dis.readUTF();
				Actor.spriteFiles[i] = dis.readUTF();
				Actor.spriteParams[i] = dis.readUTF();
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
	 * Record layout: int, UTF name, six more ints (fightColumns 7 in total), then two UTF strings.
	 * Any read error is printed and swallowed, leaving later entries null or zero.
	 */
	void loadFightData() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream("/fightSpr.tbd"));
			FightData.count = dis.readInt();
			fightData = new int[FightData.count][fightColumns];
			FightData.spriteNames = new String[FightData.count];
			FightData.spriteFiles = new String[FightData.count];
			FightData.dataPaths = new String[FightData.count];
			for (int i = 0; i < FightData.count; i++) {
				fightData[i][0] = dis.readInt();
				FightData.spriteNames[i] = dis.readUTF();
				for (int k = 1; k < fightColumns; k++) {
					fightData[i][k] = dis.readInt();
				}
				FightData.spriteFiles[i] = dis.readUTF();
				FightData.dataPaths[i] = dis.readUTF();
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
	 * Record layout: short, UTF name, seven more shorts (skillColumns 8 in total), then three UTF
	 * strings. battle must already exist, since battle.skillOrder is allocated here. Every call
	 * reallocates flagTable and skillOrder, so earlier contents are lost.
	 */
	void loadSkillData() {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream("/skill.tbd"));
			BattleScene.fightIndex = dis.readInt();
			BattleScene.skillData = new short[BattleScene.fightIndex][skillColumns];
			battle.skillOrder = new byte[3][BattleScene.fightIndex];
			flagTable = new boolean[3][BattleScene.fightIndex];
			SkillTable.skillNames = new String[BattleScene.fightIndex];
			SkillTable.skillDescriptions = new String[BattleScene.fightIndex];
			SkillTable.skillIcons = new String[BattleScene.fightIndex];
			SkillTable.skillTargets = new String[BattleScene.fightIndex];
			for (int i = 0; i < BattleScene.fightIndex; i++) {
				BattleScene.skillData[i][0] = dis.readShort();
				SkillTable.skillNames[i] = dis.readUTF();
				for (int k = 1; k < skillColumns; k++) {
					BattleScene.skillData[i][k] = dis.readShort();
				}
				SkillTable.skillDescriptions[i] = dis.readUTF();
				SkillTable.skillIcons[i] = dis.readUTF();
				SkillTable.skillTargets[i] = dis.readUTF();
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

	void loadStaticImages() {
		logoImage = loadImage("logo1", 0);
		backImage = loadImage("back", 0);
		tileImage = loadImage("tile", 1);
		bgFrame = loadImage("bgframe", 1);
		gmBgFrame = loadImage("gmbgframe", 1);
		animTick2 = 0;
		bgmPath = "/main.mid";
		state = 0;
	}

	/**
	 * Images are loaded only when null, so those kept from the splash screen or a previous menu
	 * visit are reused.
	 */
	void loadMenuImages() {
		logoImage = null;
		bgmPath = "/main.mid";
		initResources();
		setStatus();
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
		if (previousState != 0) {
			loadMusic(1);
		}
		animTick2 = 0;
		creditsPaused = false;
		cursorIndex = 0;
		state = 1;
	}

	/**
	 * state is -1 while loading. Menu images are dropped to free memory and are reloaded by
	 * loadMenuImages; opening text is wrapped to 240 - panelHeight pixels.
	 */
	void loadGameData(boolean m, int s) {
		creditsPaused = false;
		state = -1;
		coverImage = null;
		imgFrame = null;
		arrowLeft = null;
		GraphicsUtil.printFreeMemory();
		loadSkillData();
		if (m) {
			startGame(m, s);
		} else {
			DataManager.objects = new ObjectList(90);
			gameData.setState(3);
			scrollOffset = 0;
			creditsFinished = false;
			if (backgroundImage != null) {
				backgroundImage = null;
			}
			backgroundImage = loadImage("s1", 1);
			creditLines = wrapText(pageText, 240 - panelHeight);
			state = 126;
			animTick2 = 0;
		}
	}

	/**
	 * Bonuses fire only on the exact ticks 5, 10, 20 and 50, adding 113 in total. frameCount is
	 * never reset here, so nothing more is added after 50.
	 */
	public static void updateScore() {
		frameCount++;
		if (frameCount == 50) {
			score += 100;
		} else if (frameCount == 20) {
			score += 10;
		} else if (frameCount == 10) {
			score += 2;
		} else if (frameCount == 5) {
			score += 1;
		}
	}
	
	/**
	 * colorAccent is the frame period in ms. update() falls outside the timed span; if updateGame
	 * and refreshScreen take 30 ms of an 80 ms period, the thread sleeps 50 ms.
	 */
	public void run() {
		long advance;

		while (!cancelExit) {
			update();
			advance = System.currentTimeMillis();
			updateGame();
			refreshScreen();
			advance = System.currentTimeMillis() - advance;
			if (advance < colorAccent) {
				try {
					Thread.sleep(colorAccent - advance);
				} catch (Exception exception) {
				}
			}
		}
		GameMidlet.exitGame();
	}

	void updateGame() {
		int i;
		if (messageBox != null)
			messageBox.scrollStep();
		// Each case falls through to default, so step() runs only in states 0, 2, 15 and 18.
		switch (state) {
		case 18: // '\022'
		case 15: // '\017'
		case 2: // '\002'
		case 0: // '\0'
			gameData.step();
		default:
			break;
		}
		// World updates run only in states above 9 that are not paused and not one of the listed
		// overlay states.
		if (state > 9 && !isPause && state != 114 && state != 115 && state != 110 && state != 11
				&& state != 13 && state != 20) {
			for (i = 0; i < buffList.size; i++) {
				Actor actor = (Actor) buffList.get(i);
				if (elapsedSeconds(actor.startTime + actor.expireTime) > 30L) {
					actor.layer = 1;
					actor.expireTime = 0L;
					buffList.remove(i);
					actor = null;
				}
			}
			if (hudVisible && animTick % 3 == 0 && battleTurn > 10)
				battleTurn--;
			animTick++;
			animTick2 = animTick2 >= 3 ? 0 : animTick2 + 1;
			byte byte1;
			if (frameIndex < frameCount2 - 1)
				byte1 = (byte) (frameIndex + 1);
			else
				byte1 = 0;
			frameIndex = byte1;
			// Cleared every tick so the walk/special animation choice below reflects only this
			// tick's movement.
			for (i = 0; i < actors.size(); i++)
				((Actor) actors.get(i)).moved = false;

			if (state == 18) {
				if (!inputBlocked)
					cursorY++;
				if (DataManager.state == 5 && hero.layer != 4 && !inputBlocked) {
					handleInput();
				}
			}
			for (i = 0; i < actors.size(); i++) {
				Actor actor = (Actor) actors.get(i);
				// Visible actors lose one frame period per tick; once less than a period remains
				// they are hidden with stateTime 0.
				if (actor.visible) {
					if (actor.stateTime >= colorAccent)
						actor.stateTime -= colorAccent;
					else {
						actor.stateTime = 0;
						actor.visible = false;
					}
				}
				if (actor.active) {
					// Post-increment means the actor runs for energy + 1 ticks from health 0; with
					// energy 2 it moves on health 0, 1 and 2 and is deactivated on the fourth
					// tick.
					if (actor.health++ <= actor.energy) {
						if (actor.layer == 0) {
							moveCursor(actor.delay);
						} else {
							actor.setDirection(actor.delay);
							if (canMove(actor)) {
								actor.moveOneStep(actor.direction);
							}
						}
					} else {
						actor.active = false;
						if (actor.name.equals(lastAction)) {
							gameData.setState(3);
						}
					}
				} else {
					if (actor.layer == 1 && !actor.alive && !isPause) {
						if (actor.isOutOfRange()) {
							actor.faceTowards(actor.homeX, actor.homeY);
							updateActor(actor);
						} else if (actor.collidesWithLeash(hero) && actor.collidesWith(hero) && DataManager.state == 5
								&& !isEquipOpen && !encounterEnabled) {
							// wanderRange counts ticks between re-aims at the hero's sprite
							// centre, which happens once it reaches margin.
							if (actor.wanderRange >= actor.margin) {
								actor.wanderRange = 0;
								actor.faceTowards(hero.posX + (hero.sprite.frameWidth >> 1),
										hero.posY + (hero.sprite.frameHeight >> 1));
							} else {
								actor.wanderRange++;
							}
							updateActor(actor);
						} else if (GraphicsUtil.randomInt(0, 10) == 0) {
							actor.setDirection(GraphicsUtil.randomInt(0, 4));
						} else {
							updateActor(actor);
						}
					}
					if (actor.layer == 6 && !isPause && actor.priority > 0) {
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
				// This countdown runs once per actor each tick, and not at all when actors is
				// empty. Reaching 0 calls setState(3) once, then drops to -1 so it stops.
				if (buyIndex > 0 && animTick2 % 2 == 0)
					buyIndex--;
				else if (buyIndex == 0) {
					gameData.setState(3);
					buyIndex--;
				}
				actor = null;
			}
		}
		switch (state) {
		case 0: // '\0'
			// Logo frames switch at ticks 20 and 40; after tick 50 the settings load and the sound
			// menu opens.
			if (animTick2 < 50) {
				if (animTick2 == 20)
					logoImage = loadImage("logo2", 0);
				if (animTick2 == 40)
					logoImage = loadImage("logo", 0);
				animTick2++;
			} else {
				loadSettings();
				showSoundMenu();
			}
			break;
		case 1: // '\001'
		case 8: // '\b'
			if (animTick2 < 8)
				animTick2++;
			else
				animTick2 = 0;
			break;
		case 2: // '\002'
			animTick2 = animTick2 < 13 ? animTick2 + 1 : 0;
			break;
		case 7: // '\007'
			if (blinkOn) {
				animTick2 = animTick2 == 5 ? 0 : animTick2 + 1;
			}
			if (fightMode == 1 || fightMode == 3) {
				if (baseTextY >= 20)
					baseTextY -= 20;
				else
					baseTextY = 0;
			}
			if (fightMode == 2 || fightMode == 3) {
				if (mpBar >= 20)
					mpBar -= 20;
				else
					mpBar = 0;
			}
			break;
		case 10: // '\n'
			if (state == 10)
				if (menuHeight++ > 3)
					menuHeight = 0;
			break;
		case 11: // '\013'
			// A period of 1 ms is counted as 50 ms here. itemX of 0 disables the timeout.
			itemY += colorAccent == 1 ? 50 : colorAccent;
			if (itemX > 0 && itemY >= itemX)
				onTimerExpired();
			break;
		case 13: // '\r'
			boxX += colorAccent;
			// fadeTimer of 0 disables the timeout; needToRemind chooses between leaving to the
			// menu and the normal expiry.
			if (fadeTimer > 0 && boxX >= fadeTimer) {
				if (needToRemind) {
					exitToMenu(0);
				} else {
					onTimerExpired();
				}
			}
			break;
		case 15: // '\017'
			battle.update();
			break;
		case 23: // '\027'
			// Animates pending HP/MP changes by deltaStep per tick and clamps the last step. With
			// hpDelta 25 and deltaStep 10 the steps are 10, 10, 5. deltaStep must be positive, or
			// a non-zero delta never reaches 0.
			if (hpDelta == 0 && mpDelta == 0) {
				gameData.setState(3);
				state = 18;
			} else {
				if (hpDelta > 0)
					if (hpDelta >= deltaStep) {
						hpDelta -= deltaStep;
						hpValue -= deltaStep;
						cameraX -= deltaStep;
					} else {
						hpValue -= hpDelta;
						cameraX -= hpDelta;
						hpDelta = 0;
					}
				if (hpDelta < 0)
					if (hpDelta <= -deltaStep) {
						hpDelta += deltaStep;
						hpValue += deltaStep;
						cameraX += deltaStep;
					} else {
						hpValue += hpDelta;
						cameraX += hpDelta;
						hpDelta = 0;
					}
				if (mpDelta > 0)
					if (mpDelta >= deltaStep) {
						mpDelta -= deltaStep;
						mpValue -= deltaStep;
						cameraY -= deltaStep;
					} else {
						mpValue -= mpDelta;
						cameraY -= mpDelta;
						mpDelta = 0;
					}
				if (mpDelta < 0) {
					if (mpDelta <= -deltaStep) {
						mpDelta += deltaStep;
						mpValue += deltaStep;
						cameraY += deltaStep;
					} else {
						mpValue += mpDelta;
						cameraY += mpDelta;
						mpDelta = 0;
					}
				}
			}
		default:
			break;
		}
		for (int j = 0; j < itemList.size(); j++)
			if (((Sprite) itemList.get(j)).finished)
				itemList.remove(j);
			else
				((Sprite) itemList.get(j)).update();

		// boss must be set whenever isConfirm is true.
		if (isConfirm)
			if (boss.timer > 0)
				boss.timer--;
			else
				isConfirm = false;
		if (flashScreen)
			if (damageDealt > 0)
				damageDealt--;
			else
				flashScreen = false;
	}

	/**
	 * Draws the text four times offset by one pixel in the outline colour, then once in the main
	 * colour. The clip is left set to the text box.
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

	void drawMenu(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.drawImage(coverImage, 0, 0, 20);
		int imgWid = imgFrame.getWidth();
		int imgHei = imgFrame.getHeight() / 6;

		// Subtraction binds before the shift, so this centres the option strip: (240 - imgWid) /
		// 2.
		int imgX = 240 - imgWid >> 1;
		int imgY = 320 - imgHei - 30;
		int textGap = 10;
		int x1 = imgX - 34;
		int x2 = imgX + imgWid + 21;
		// the side arrows bob in and out every five ticks
		if (animTick2 % 10 < 5) {
			x1 -= 3;
			x2 += 3;
		} else {
			x1 += 3;
			x2 -= 3;
		}

		// imgWid - imgWid >> 1 evaluates to 0. imgFrame holds six options stacked vertically, so
		// cursorIndex must stay 0..5; a 180 px tall image gives 30 px per option.
		GraphicsUtil.drawRotatedImage(g, imgFrame, imgWid - imgWid >> 1, cursorIndex
				* imgHei, imgWid, imgHei, 0, imgX, imgY);

		// The hint slides in from the right by 20 px per frame until it reaches the centred
		// position plus 4.
		barY = (240 - smallFont.stringWidth(tutorialHints[cursorIndex]) >> 1) + 4;
		if (bannerY > barY) {
			g.setColor(-1);
			g.setClip(bannerY, imgY, 240, 320);
			String text = tutorialHints[cursorIndex];
			drawOutlinedString(g, text, bannerY, 320 - imgHei - textGap, -1,
					0, smallFont);
			bannerY -= textGap + 10;
		} else {
			g.setColor(-1);
			g.setClip(bannerY, imgY, 240, 320);
			String text = tutorialHints[cursorIndex];
			drawOutlinedString(g, text, bannerY, 320 - imgHei - textGap, -1,
					0, smallFont);
		}
		GraphicsUtil.drawRotatedImage(g, arrowLeft, 0, 0, arrowLeft
				.getWidth(), arrowLeft.getHeight(), 0, x1, imgY
				+ (imgHei - arrowLeft.getHeight() >> 1));
		GraphicsUtil.drawRotatedImage(g, arrowLeft, 0, 0, arrowLeft
				.getWidth(), arrowLeft.getHeight(), 2, x2, imgY
				+ (imgHei - arrowLeft.getHeight() >> 1));
	}

	void drawSending(Graphics g) {
		final String sending = "发送中...";
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(-1);
		g.setClip(0, 0, 240, 320);
		g.drawString(sending, 240 - smallFont.stringWidth(sending) >> 1,
				(320 - fontHeight) >> 1, 20);
	}

	void drawHelpText(Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(-1);
		for (int i = 0; i < enemyNames.length; i++) {
			// Scrolls by pages of lineCount lines. With fontHeight 12, lineCount 10 and page 1,
			// line 10 lands at y 20; lines outside the text area are skipped.
			int y = 20 + i * fontHeight - lineCount * fontHeight * scoreB;
			if (y < 20 || y > 320 - (fontHeight << 1) - 4) {
				continue;
			}
			g.drawString(enemyNames[i], 20, y, 20);
		}
		// Arrows appear only when there is a further page in that direction.
		if (scoreB < pageCount) {
			GraphicsUtil.drawRotatedImage(g, arrowDown, 0, 0, 13, 13, 0,
					121, 320 - fontHeight);
		}
		if (scoreB > 0) {
			GraphicsUtil.drawRotatedImage(g, arrowDown, 0, 0, 13, 13, 1,
					106, 320 - fontHeight);
		}
	}

	/**
	 * Wraps the index first. Once the line has scrolled fully off the left edge, the x position
	 * restarts at 210 and the next line is chosen.
	 */
	void drawScrollingText(Graphics g, String[] strings, Font f, int baseX) {
		if (mapWidth >= strings.length) {
			mapWidth = 0;
		}
		g.drawString(strings[mapWidth], baseX, 20, 0);
		drawOutlinedString(g, strings[mapWidth], baseX, 20, 0,
				16776960, smallFont);
		if (baseX + smallFont.stringWidth(strings[mapWidth]) < 0) {
			hudY = 210;
			mapWidth++;
		}
	}

	void drawScrollingTextWrap(Graphics g, String[] strings, Font f, int baseX,
			int y) {
		g.drawString(strings[mapWidth], baseX, 20, 0);
		drawOutlinedString(g, strings[mapWidth], baseX, 20, 0,
				16776960, smallFont);
		if (baseX + smallFont.stringWidth(strings[mapWidth]) < 0) {
			hudY = 210;
			// mapWidth is not range-checked in this variant, so it must already be a valid index.
			mapWidth = GraphicsUtil.randomInt(0, strings.length - 1);
		}
	}

	private void drawCredits(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		int i = 28;
		int k = 30;
		int l = 55;
		drawFrame(g, gmBgFrame, 0, 0, 240, 320, 4);
		int m = 1;
		// scroll automatically until the end is reached, then follow up/down keys
		if (!creditsFinished) {
			if (!creditsPaused) {
				if (creditLines.length * (fontHeight + 4) + scrollOffset >= 320 - l) {
					scrollOffset -= m;
				} else {
					creditsFinished = true;
				}
			}
		} else if (isUpHeld()) {
			if (scrollOffset < 0) {
				scrollOffset += m;
			}
		} else if (isDownHeld() && creditLines.length * (fontHeight + 4) + scrollOffset >= 320 - l) {
			scrollOffset -= m;
		}
		g.setColor(-1);
		g.setClip(0, k, 240, 320 - l);
		for (int i1 = 0; i1 < creditLines.length; i1++) {
			int j1 = i1 * (fontHeight + 4) + 30;
			g.drawString(creditLines[i1], i, j1 + scrollOffset, 20);
		}
		drawFooter(g);
		if (creditsFinished) {
			if (scrollOffset < 0) {
				GraphicsUtil.drawRotatedImage(g, arrowDown, 0, 0, arrowDown
						.getWidth(), arrowDown.getHeight(), 1,
						(240 - arrowDown.getWidth()) / 2, 10);
			}
			if (creditLines.length * (fontHeight + 4) + scrollOffset >= 320 - l) {
				g.drawImage(arrowDown, (240 - arrowDown.getWidth()) / 2, 295, 20);
			}
		}
	}

}
