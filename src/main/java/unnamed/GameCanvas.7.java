package unnamed;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// Equipment, item and system menus, the key handling for them, and the images they need.
public class GameCanvas extends FullCanvas implements Runnable{
	static byte screenId;
	public static byte nextScreenId = -1;

	public static byte mode;
	int frameDelay = 2;
	public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_LARGE);
	static final int fontHeight = smallFont.getHeight();
	MessageBox messageBox;
	Thread gameThread;
	public static MapCanvas mapcanvas;
	byte subState;
	byte speed = 1;
	byte fightMode;
	byte dialogMode;
	int stateTimer;

	public static int frameCount;
	static int canvasWidth;
	static int baseY;
	static int panelWidth;
	static int canvasHeight;
	static int counter;
	static int seedA = -1711276033;

	int scrollOffset;
	int panelHeight;

	int cursorIndex;

	int itemY;
	int dialogState;
	int bonusPoints;
	int bonusTimer;

	int bannerY;

	int marqueeX;
	int fadeTimer;

	int animFrame;
	int scrollY;
	int scrollMax;
	int textX;
	int textY;
	int textWidth;
	int textHeight;
	int pageIndex;
	int pageTotal;
	int listTop;
	int listBottom;
	int eyeMode;
	int eyeX;
	int eyeY;

	byte frameIndex;
	boolean isBattle;
	boolean creditsFinished;
	boolean blinkOn;
	boolean bonusMode;

	String[] itemNames2;
	String[] creditLines;
	private boolean helpScrolled;

	static final String[] soundLabel = { "音效：" };
	static String[] purchaseLabels = new String[3];
	static final String[] buyMenuLabels = { "购买", "说明", "返回" };

	byte messageIndex;
	String[] battleNames;
	String[] enemyNames;
	String[] battleLogs;
	static Image digitsImage;
	static Image iconImage;
	Image buttonImage;
	Image frameImage;
	Image panelImage;
	Image roleNameImage;
	Image classIcons;
	Image frameImage2;
	Image imgTitle;
	Image attributeIconImage;
	Image imgEnemy;
	Image iconImage2;
	Image gemIcons;
	Image stoneFrameImage;
	Image cursorImage2;
	Image imgBox;
	Image armIconImage;
	Image imgEffect;
	Image imgGem;
	static Image tileImage;
	int baseTextY;
	int mpBar;
	static int animTick2;

	Image arrowLeft;
	static ActionSlot hero;
	static IdPool equipSlots = new IdPool(3);
	static IdPool buffList = new IdPool(20);

	static int[][] stats = new int[3][9];
	boolean[][] flagTable;
	byte actionId;
	byte actionType;
	static byte[][] equippedItemIds = new byte[3][5];
	byte[][] equipped;
	int[] eventFlags;

	byte[] itemIds;
	byte[] pendingAccessoryId;

	byte pendingSlot;
	static byte[] bagItems;
	static int[] inventory;
	static int[] availableCounts;

	static int[] itemBuy = new int[18];
	MenuList battleMenu;
	MenuList missionMenu;
	MenuList hudPanel;
	MenuList equipMenu;
	MenuList actionMenu;
	MenuList confirmMenu;
	MenuList bagMenu;
	MenuList optionMenu;
	MenuList endMenu;
	MenuList confirmMenu2;
	MenuList exitMenu;
	ScriptRunner gameData;
	BattleScene battle;
	boolean hasKey;
	boolean encounterEnabled;
	int lineCount;
	int pageCount;
	static boolean cheatEnabled;

	void handleInput2() {
		if (!blinkOn) {
			if (isUpPressed()) {
				// At the top level, up and down move through pages 0 to 5 and wrap, so up from 0
				// goes to 5. Any other key opens the page, and back leaves the menus.
				fightMode = (byte) (fightMode == 0 ? 5 : fightMode - 1);
				refreshPage();
			} else if (isDownPressed()) {
				fightMode = (byte) (fightMode == 5 ? 0 : fightMode + 1);
				refreshPage();
			} else if (isAnyKeyPressed()) {
				blinkOn = true;
				actionType = 0;
				if (fightMode == 1 || fightMode == 4)
					showItemInfo(fightMode);
			} else if (isBackPressed()) {
				// Resets the text origin to half the panel width less 6. For example, a panelWidth
				// of 176 gives 85.
				baseTextY = mpBar = (panelWidth - 6) >> 1;
				clearImages();
				nextScreenId = (byte) 18;
			}
			// This runs on every frame the top level is shown with page 2 selected, using the
			// current actionId. actionId is then reset so any page opens on the first party
			// member.
			if (fightMode == 2)
				battle.openSkillMenu(actionId);
			actionId = 0;
		} else {
			if (fightMode == 2)
				refreshSubmenu();
			// Back leaves the item choice (bonusMode) first, and only a second back closes the
			// page.
			if (isBackPressed())
				if (!bonusMode) {
					blinkOn = false;
					messageBox = null;
					animTick2 = 0;
					actionType = 0;
				} else {
					bonusMode = false;
					itemIds = null;
					pendingAccessoryId = null;
					pendingSlot = 0;
				}
			if (isLeftPressed()) {
				switch (fightMode) {
				case 0:
					if (actionId > 0)
						actionId--;
					break;
				case 1:
				case 4:
					if (!bonusMode) {
						if (actionId > 0) {
							actionId--;
							refreshList(fightMode);
						}
					} else if (pendingSlot > 0) {
						pendingSlot--;
						showItemInfo(fightMode);
					}
					break;
				case 3:
					if (!bonusMode && actionId > 0)
						actionId--;
					if (bonusMode)
						dialogMode = (byte) (dialogMode == 0 ? 1 : 0);
					break;
				default:
					break;
				}
			} else if (isRightPressed()) {
				switch (fightMode) {
				case 0:
				case 1:
				case 4:
					if (!bonusMode) {
						// actionId is bounded by the party size in equipSlots.
						if (actionId < equipSlots.size - 1) {
							actionId++;
							refreshList(fightMode);
						}
					} else {
						// The upper bound is the last index of the candidate list for the open
						// page. On page 0 it stays 0, so pendingSlot does not move there.
						int i = 0;
						if (fightMode == 1)
							i = itemIds.length - 1;
						if (fightMode == 4)
							i = pendingAccessoryId.length - 1;
						if (pendingSlot < i) {
							pendingSlot++;
							showItemInfo(fightMode);
						}
					}
					break;
				case 3:
					if (!bonusMode && actionId < equipSlots.size - 1)
						actionId++;
					if (bonusMode)
						dialogMode = (byte) (dialogMode == 0 ? 1 : 0);
					break;
				default:
					break;
				}
			} else if (isUpPressed()) {
				switch (fightMode) {
				case 1:
				case 4:
					if (!bonusMode) {
						// Equipment and magic-stone pages cycle the slot row through 0 to 2 and
						// wrap.
						actionType = (byte) (actionType == 0 ? 2 : actionType - 1);
						refreshList(fightMode);
					}
					break;
				case 3:
					if (!bonusMode && bagItems != null)
						actionType = (byte) (actionType > 0 ? actionType - 1 : 0);
					break;
				case 5:
					// System entries run 0 to 5 and wrap. Entry 2 is skipped when hasKey is false,
					// to 1 going up and to 3 going down.
					actionType = (byte) (actionType == 0 ? 5 : actionType - 1);
					if (!hasKey && actionType == 2)
						actionType = 1;
					break;
				default:
					break;
				}
			} else if (isDownPressed()) {
				switch (fightMode) {
				case 1:
				case 4:
					if (!bonusMode) {
						actionType = (byte) (actionType == 2 ? 0 : actionType + 1);
						refreshList(fightMode);
					}
					break;
				case 3:
					if (!bonusMode && bagItems != null)
						actionType = (byte) (actionType < (byte) (bagItems.length - 1) ? actionType + 1
								: (byte) (bagItems.length - 1));
					break;
				case 5:
					actionType = (byte) (actionType == 5 ? 0 : actionType + 1);
					if (!hasKey && actionType == 2)
						actionType = 3;
					break;
				default:
					break;
				}
			} else if (isAnyKeyPressed()) {
				// The selected member's sprite id picks the row in equippedItemIds and equipped.
				int i = getActorAt(actionId).spriteId;
				switch (fightMode) {
				case 1:
					if (!bonusMode) {
						// A null result means nothing fits this slot. The unequip menu is still
						// offered when the slot holds an item, since -1 marks an empty slot.
						itemIds = findEquippableItems();
						if (itemIds != null) {
							bonusMode = true;
							showItemInfo(fightMode);
						} else if (equippedItemIds[i][actionType] != -1)
							showUnequipMenu();
						else
							gameData.showMessage("没有可以装备的武器或防具", 0, true, false);
					} else
						showEquipMenu();
					break;
				case 3:
					if (!bonusMode) {
						if (bagItems != null) {
							bonusMode = true;
							dialogMode = (byte) 0;
							showItemInfo(3);
						}
					} else {
						// Leaving bonusMode first returns the bag to list level whatever the
						// choice does.
						bonusMode = false;
						switch (dialogMode) {
						case 0: {
							byte itemId = bagItems[actionType];
							// Items 0 to 37 act by their type. Types 5 and 7 apply to every party
							// member. Other types go to screen 8, where handleEquipInput picks one
							// target.
							if (itemId <= 37) {
								if (getUnitStat(itemId, 2) != 5 && getUnitStat(itemId, 2) != 7) {
									nextScreenId = (byte) 8;
									break;
								}
								for (int k = 0; k < equipSlots.size; k++)
									applyItemEffect(((ActionSlot) equipSlots.getById(k)).spriteId, itemId);
							} else if (itemId == 41)
								useEyeItem();
							else
								gameData.showMessage("无法使用", 0, true, false);
							break;
						}
						default:
							break;
						}
					}
					break;
				case 4:
					if (!bonusMode) {
						pendingAccessoryId = getFreeSlots();
						if (pendingAccessoryId != null) {
							bonusMode = true;
							showItemInfo(fightMode);
						} else if (equipped[i][actionType] != -1)
							showUnequipMenu();
						else
							gameData.showMessage("没有可以装备的魔石", 0, true, false);
					} else
						showEquipMenu();
					break;
				case 5:
					switch (actionType) {
					case 0:
						clearImages();
						blinkOn = false;
						nextScreenId = (byte) 18;
						// swap each timer between a timestamp and an elapsed duration
						for (int k = 0; k < buffList.size; k++) {
							ActionSlot actionslot = (ActionSlot) buffList.getById(k);
							actionslot.expireTime = (System.currentTimeMillis() - actionslot.expireTime);
						}
						break;
					case 1:
						blinkOn = false;
						showMenuList();
						actionType = 0;
						break;
					case 2:
						blinkOn = false;
						showSlotMenu();
						actionType = 0;
						for (int k = 0; k < buffList.size; k++) {
							ActionSlot actionslot = (ActionSlot) buffList.getById(k);
							actionslot.expireTime = (System.currentTimeMillis() - actionslot.expireTime);
						}
						break;
					case 3:
						showSoundMenu();
						break;
					case 4:
						// Help text is wrapped to 240 - panelHeight - 20 pixels. For example, a
						// panelHeight of 40 gives 180.
						creditLines = wrapText(helpTexts[0], 240 - panelHeight - 20);
						scrollOffset = 0;
						creditsFinished = false;
						nextScreenId = (byte) 3;
						helpScrolled = false;
						break;
					case 5:
						blinkOn = false;
						nextScreenId = (byte) -1;
						actionType = 0;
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
	 * This chooses which member receives the bag item at bagItems[actionType]. Back returns to
	 * screen 7.
	 */
	void handleEquipInput() {
		if (isLeftPressed()) {
			if (actionId > 0)
				actionId--;
		} else if (isRightPressed()) {
			if (actionId < equipSlots.size - 1)
				actionId++;
		} else if (isAnyKeyPressed()) {
			byte i = bagItems[actionType];
			applyItemEffect(getActorAt(actionId).spriteId, i);
		} else if (isBackPressed())
			nextScreenId = (byte) 7;
	}

	/**
	 * Types 4 and 5 add fixed amounts from columns 7 and 8 to stats 0 and 1. Types 6 and 7 add a
	 * percentage of the maxima in stats 6 and 7. For example, a value of 30 with a maximum of 200
	 * adds 60. Each call consumes one unit of the item.
	 */
	void applyItemEffect(int heroIndex, int itemId) {
		if (getUnitStat(itemId, 2) == 4 || getUnitStat(itemId, 2) == 5) {
			stats[heroIndex][0] += getUnitStat(itemId, 7);
			stats[heroIndex][1] += getUnitStat(itemId, 8);
		}
		if (getUnitStat(itemId, 2) == 6 || getUnitStat(itemId, 2) == 7) {
			stats[heroIndex][0] += getUnitStat(itemId, 7) * stats[heroIndex][6] / 100;
			stats[heroIndex][1] += getUnitStat(itemId, 8) * stats[heroIndex][7] / 100;
		}
		// Item 37 sets both values to their maxima.
		if (itemId == 37)
			for (int i = 0; i <= 2; i++) {
				stats[heroIndex][0] = stats[heroIndex][6];
				stats[heroIndex][1] = stats[heroIndex][7];
			}
		// Values never stay above their maxima after an item.
		if (stats[heroIndex][0] > stats[heroIndex][6])
			stats[heroIndex][0] = stats[heroIndex][6];
		if (stats[heroIndex][1] > stats[heroIndex][7])
			stats[heroIndex][1] = stats[heroIndex][7];
		if (!isBattle)
			nextScreenId = (byte) 7;
		else
			battle.applyItemEffect(heroIndex, itemId);
		inventory[itemId]--;
		// When the last unit is used the bag list is rebuilt and the cursor clamped to its new
		// last index. It stays unchanged if the list becomes null.
		if (inventory[itemId] <= 0) {
			bagItems = findEligibleItems();
			if (bagItems != null && actionType > bagItems.length - 1)
				actionType = (byte) (bagItems.length - 1);
		}
	}

	/**
	 * This stores the hero's tile position, sets the script variable "eye" to 1 and consumes one
	 * item 41.
	 */
	void useEyeItem() {
		cheatEnabled = true;
		eyeMode = 1;
		eyeX = hero.tileX;
		eyeY = hero.tileY;
		resetScene();
		clearImages();
		nextScreenId = (byte) 18;
		ScriptRunner.variableValues[ScriptRunner.indexOfVariable("eye")] = 1;
		inventory[41]--;
		if (inventory[41] <= 0) {
			bagItems = findEligibleItems();
			if (bagItems != null && actionType > bagItems.length - 1)
				actionType = (byte) (bagItems.length - 1);
		}
	}

	/**
	 * Available count is the number owned less the number equipped across 3 members by 5 slots.
	 * Empty slots (-1) are skipped. For example, 2 owned with 1 equipped leaves 1.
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
	 * This does the same as refreshAvailableCounts for magic stones: eventFlags less the entries
	 * in equipped, written into itemBuy.
	 */
	void refreshMagicCounts() {
		int i;
		for (i = 0; i < eventFlags.length; i++)
			itemBuy[i] = eventFlags[i];
		for (i = 0; i < 3; i++)
			for (int k = 0; k < 5; k++)
				if (equipped[i][k] >= 0)
					itemBuy[equipped[i][k]]--;
	}

	/**
	 * Dropping these references lets the images be reclaimed. tileImage and arrowLeft are kept and
	 * reused by loadImages.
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
		stoneFrameImage = null;
		gemIcons = null;
		imgEnemy = null;
		iconImage2 = null;
		cursorImage2 = null;
		armIconImage = null;
		imgGem = null;
		imgEffect = null;
		digitsImage = null;
		imgBox = null;
		GraphicsUtil.printFreeMemory();
	}

	/**
	 * tileImage, panelImage and arrowLeft are loaded only when absent. Afterwards the menus start
	 * on page 0 with screen 7 queued.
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
		stoneFrameImage = loadImage("stoneframe", 1);
		gemIcons = loadImage("uiicon", 1);
		imgEnemy = loadImage("label", 1);
		if (arrowLeft == null)
			arrowLeft = loadImage("arrow_l", 1);
		cursorImage2 = loadImage("dynamicframe", 1);
		armIconImage = loadImage("armicon", 1);
		imgGem = loadImage("word", 1);
		imgEffect = loadImage("magicstone", 1);
		screenId = 18;
		nextScreenId = 7;
		fightMode = 0;
	}

	/**
	 * This is called on every page change. It drops the previous page's imgBox before page 5 loads
	 * its own.
	 */
	void refreshPage() {
		baseTextY = mpBar = (panelWidth - 6) >> 1;
		if (imgBox != null)
			imgBox = null;
		switch (fightMode) {
		case 3:
			bagItems = findEligibleItems();
			actionType = 0;
			break;
		case 5:
			imgBox = loadImage("systemword", 1);
			break;
		default:
			break;
		}
	}

	void showEquipMenu() {
		String[] strings = { "装备", "卸下", "取消" };
		// The width is the first label plus 10 pixels of padding.
		exitMenu = new MenuList(null, strings, 0, baseY + canvasHeight * 2 / 3, 3, 1,
				smallFont.stringWidth(strings[0]) + 10);
		exitMenu.centerX();
		exitMenu.centerY();
		exitMenu.drawFrame = true;
		exitMenu.activate();
		nextScreenId = (byte) 9;
	}

	void showUnequipMenu() {
		String[] strings = { "卸下", "取消" };
		exitMenu = new MenuList(null, strings, 0, baseY + canvasHeight * 2 / 3, 2, 1,
				smallFont.stringWidth(strings[0]) + 10);
		exitMenu.centerX();
		exitMenu.centerY();
		exitMenu.drawFrame = true;
		exitMenu.activate();
		nextScreenId = (byte) 9;
	}

	void showStoryMenu() {
		String[] strings = new String[speed];
		strings[0] = "剧情及任务";
		// At most 4 rows are shown at once.
		missionMenu = new MenuList(null, strings, 0, baseY + 48, strings.length >= 4 ? 4 : strings.length, 1, 130);
		missionMenu.centerX();
		missionMenu.activate();
		missionMenu.fullBackground = true;
		missionMenu.bgIndex = 4;
		showItemInfo(5);
		screenId = (byte) 18;
		nextScreenId = (byte) 20;
	}

	/**
	 * All three save slots are read before the menu is built from purchaseLabels.
	 */
	void showSlotMenu() {
		for (int i = 0; i < 3; i++)
			loadSaveSlot(i);
		equipMenu = new MenuList(null, purchaseLabels, 0, 0, 3, 1, 170);
		equipMenu.leftAlign = true;
		equipMenu.fullBackground = true;
		equipMenu.bgIndex = 4;
		equipMenu.centerY();
		equipMenu.centerX();
		equipMenu.activate();
		// This keeps the current screen in screenId before switching to screen 6.
		screenId = nextScreenId;
		nextScreenId = (byte) 6;
	}

	void showSoundMenu() {
		hudPanel = new MenuList(null, soundLabel, 0, 0, 1, 1, 110);
		initSoundLabels();
		hudPanel.fullBackground = true;
		hudPanel.bgIndex = 4;
		hudPanel.centerY();
		hudPanel.centerX();
		hudPanel.activate();
		screenId = nextScreenId;
		nextScreenId = (byte) 33;
	}

	void showSynthMenu() {
		String[] strings = { "合成", "说明", "取消" };
		confirmMenu = new MenuList(null, strings, 0, 0, 3, 1, 50);
		Object object = null;
		confirmMenu.centerY();
		confirmMenu.centerX();
		confirmMenu.activate();
		confirmMenu.drawFrame = true;
		screenId = (byte) 103;
		nextScreenId = (byte) 102;
	}

	void showBagMenu() {
		bagMenu = new MenuList(null, stoneNames, 0, 0, 3, 1, 70);
		bagMenu.centerY();
		bagMenu.centerX();
		bagMenu.activate();
		bagMenu.drawFrame = true;
		screenId = (byte) 18;
		nextScreenId = (byte) 103;
	}

	void showResumeMenu() {
		String[] strings = new String[2];
		strings[0] = "即时复活";
		strings[1] = "退出游戏";
		endMenu = new MenuList(null, strings, 0, 40, 2, 1, 100);
		endMenu.drawFrame = true;
		endMenu.centerX();
		nextScreenId = (byte) 116;
	}

	void showYesNoMenu() {
		String[] strings = new String[2];
		strings[0] = "是";
		strings[1] = "否";
		confirmMenu2 = new MenuList(null, strings, 0, 40, 2, 1, 100);
		confirmMenu2.drawFrame = true;
		confirmMenu2.centerX();
		nextScreenId = (byte) 117;
	}

	void showBuyMenu() {
		optionMenu = new MenuList(null, buyMenuLabels, 95, 40, 3, 1, 50);
		optionMenu.drawFrame = true;
		optionMenu.centerX();
		nextScreenId = (byte) 115;
	}

	void showShopMenu() {
		optionMenu = new MenuList(null, elementShopItems, 95, 40, 3, 1, 50);
		optionMenu.drawFrame = true;
		optionMenu.centerX();
		nextScreenId = (byte) 115;
	}

	void showEncounterToggleMenu() {
		if (encounterEnabled) {
			String[] strings = { "关闭遇敌开关", "说明", "返回" };
			optionMenu = new MenuList(null, strings, 95, 40, 3, 1, 50);
		} else {
			String[] strings = { "开启遇敌开关", "说明", "返回" };
			optionMenu = new MenuList(null, strings, 95, 40, 3, 1, 50);
		}
		optionMenu.drawFrame = true;
		optionMenu.centerX();
		nextScreenId = (byte) 115;
	}

	void showMessage(int i) {
		nextScreenId = (byte) 110;
		messageIndex = (byte) i;
		String string = new StringBuffer().append(battleNames[messageIndex]).append("\n\n")
				.append("点击“确定”，短信点播游戏秘籍，").append(enemyNames[messageIndex])
				.append("信息费1元/条（此处共需发1条，合计1元），不含通信费。客服：0000-00000000").toString();
		battleLogs = wrapText(string, 200);
		// Lines per page for a 320-pixel height. For example, a fontHeight of 16 gives (320 - 16 -
		// 23) / 16 = 17.
		lineCount = (320 - fontHeight - 23) / fontHeight;
		// pageCount is 0 when the text fits on one page. Otherwise it is the whole number of full
		// pages, so 40 lines at 17 per page gives 2.
		if (battleLogs.length > lineCount)
			pageCount = battleLogs.length / lineCount;
		else
			pageCount = 0;
	}

	void showMenuList() {
		for (int i = 0; i < 3; i++)
			loadSaveSlot(i);
		if (screenId == 1)
			actionMenu = new MenuList(null, purchaseLabels, 0, 0, 3, 1, 150);
		else
			actionMenu = new MenuList(null, purchaseLabels, 0, 0, 3, 1, 150);
		actionMenu.fullBackground = true;
		actionMenu.bgIndex = 4;
		actionMenu.leftAlign = true;
		actionMenu.centerY();
		actionMenu.centerX();
		actionMenu.activate();
		screenId = nextScreenId;
		nextScreenId = (byte) 5;
	}

	void showMagicMenu() {
		battleMenu = new MenuList(null, itemNames2, 0, 40, itemNames2.length, 1, 130);
		battleMenu.centerX();
		battleMenu.drawFrame = true;
		nextScreenId = (byte) 101;
	}

	/**
	 * Candidates are items of type 3 or lower that are not all equipped and belong to this member
	 * or to 99. Their type must match the slot row, and row 4 takes type 3.
	 */
	byte[] findEquippableItems() {
		refreshAvailableCounts();
		int actorId = getActorAt(actionId).spriteId;
		int count = 0;
		byte[] result = null;
		Object object = null;
		byte[] candidates = new byte[8];
		for (int i = 0; i < inventory.length; i++)
			if (getUnitStat(i, 2) <= 3 && availableCounts[i] > 0 && (getUnitStat(i, 1) == actorId || getUnitStat(i, 1) == 99)
					&& (getUnitStat(i, 2) == actionType && actionType < 4 || getUnitStat(i, 2) == 3 && actionType == 4)) {
				candidates[count] = (byte) i;
				count++;
			}
		// The result holds exactly the matches, or is null when there are none.
		if (count > 0) {
			result = new byte[count];
			for (int i = 0; i < count; i++)
				result[i] = candidates[i];
		}
		return result;
	}

}
