/*
 * Builds and opens the shop and inventory menus for the owning GameCanvas. buildItemNames scans a
 * range of item ids and fills GameCanvas.availableIds, shopPrices and, outside mode 1, itemMax in
 * step with one another, then turns them into labels. The open methods wrap label arrays in
 * MenuList objects and switch GameCanvas.state. mode and listKind must be set before calling;
 * listKind 1 halves prices and keeps only items whose available count is positive.
 */
package unnamed;

public class ItemMenu {
	GameCanvas owner;
	MenuList tabMenu;
	MenuList itemMenu;
	MenuList shopMenu;

	int mode;
	int sortOrder;
	int listKind;
	int selectedIndex;

	public ItemMenu(GameCanvas gc) {
		owner = gc;
	}

	/**
	 * Returns null when no item qualifies; openItemMenu relies on this to show its empty message.
	 */
	public String[] buildItemNames() {
		int num_items = 0;
		String[] itemNames = null;
		int iMin = 0;
		int iMax = 50;
		// In mode 1 the range is ids 26 to 40 while the script variable "event" is below 3, and 26
		// to 41 after that.
		if (mode == 1) {
			iMin = 26;

			if (ScriptRunner.getVariableValue("event") < 3)
				iMax = 40;
			else
				iMax = 41;

		}
		for (int itemId = iMin; itemId <= iMax; itemId++) {
			if (mode == 1) {
				int price = GameCanvas.getItemStat(itemId, 5);
				// Integer division rounds down; for example, a price of 75 lists as 37.
				if (listKind == 1)
					price = price / 2;
				// Counts are refreshed before each read of availableCounts.
				owner.refreshAvailableCounts();

				if ((mode == 0 && (listKind == 0 || (listKind == 1 && GameCanvas.availableCounts[itemId] > 0)))
						|| (mode == 1 && (listKind == 0 || (listKind == 1 && GameCanvas.availableCounts[itemId] > 0)))) {
					// num_items indexes the shared arrays in step. Ids are stored as bytes, which
					// holds the largest id here, 50.
					GameCanvas.availableIds[num_items] = (byte) itemId;
					GameCanvas.shopPrices[num_items] = price;
					num_items++;
				}

			} else {
				// Keeps ids 0 to 18, 20 to 24 and 42 to 50, because the two range tests together
				// exclude 26 to 41.
				if (itemId != 19 && itemId != 25 && (itemId < 26 || itemId > 37)
						&& (itemId < 38 || itemId > 41)) {
					int price = GameCanvas.getItemStat(itemId, 5);
					int ictm = GameCanvas.getItemStat(itemId, 3);
					if (listKind == 1)
						price = price / 2;
					owner.refreshAvailableCounts();
					if ((mode == 0 && (listKind == 0 || (listKind == 1 && GameCanvas.availableCounts[itemId] > 0)))
							|| (mode == 1 && (listKind == 0 || (listKind == 1 && GameCanvas.availableCounts[itemId] > 0)))) {
						GameCanvas.availableIds[num_items] = (byte) itemId;
						GameCanvas.shopPrices[num_items] = price;
						GameCanvas.itemMax[num_items] = ictm;
						num_items++;
					}
				}

			}
		}
		if (num_items > 0) {
			itemNames = new String[num_items];

			for (int pos = 0; pos < num_items; pos++) {
				// With listKind 1, each label shows the name, ×count and price; otherwise it shows
				// the name and price only.
				if (listKind == 1) {
					System.out.println(GameCanvas.itemNames[GameCanvas.availableIds[pos]]
							+ "ooooooooooooo" + GameCanvas.availableIds[pos]);
					if ((GameCanvas.itemNames[GameCanvas.availableIds[pos]]=="血灵石碎片")) {
						
						System.out.println(GameCanvas.itemNames[GameCanvas.availableIds[pos]]
								+ "ooooooooooooo" );
					}
					String countAndPrice = "×"
							+ (GameCanvas.availableCounts[GameCanvas.availableIds[pos]] ) + " / "
							+ GameCanvas.shopPrices[pos] + " 两";

					itemNames[pos] = GameCanvas.itemNames[GameCanvas.availableIds[pos]]
							+ countAndPrice;
				} else {

					// List positions 12 to 14 get the *100 label.
					if (mode == 1
							&& (pos > 11 && pos < 15)) {
						itemNames[pos] = GameCanvas.itemNames[GameCanvas.availableIds[pos]]
								+ "*100 / " + GameCanvas.shopPrices[pos] + " 两";
					} else {
						itemNames[pos] = GameCanvas.itemNames[GameCanvas.availableIds[pos]]
								+ " / " + GameCanvas.shopPrices[pos] + " 两";
					}
				}
			}
		}

		return itemNames;
	}

	public void openItemMenu() {
		// An empty list clears tabMenu, sets state 18 and shows a message instead of a menu.
		// Otherwise a framed, centred itemMenu is built and the state becomes 112.
		String[] labels = buildItemNames();
		if (labels == null) {
			tabMenu = null;
			GameCanvas.state = 18;
			owner.scriptRunner.showMessage("没有任何物品", 0, true, false);
 
			return;
		}
		itemMenu = new MenuList(null, labels, 0, 25, 6, 1, 150);
		itemMenu.centerX();
		itemMenu.drawFrame = true;
		GameCanvas.state = 112;
	}

	public void openShopMenu() {
		// listKind chooses the shopActions or sellActions labels; both branches build the same
		// framed 3-row menu and set state 111.
		if (listKind == 0) {
			String[] labels = new String[GameCanvas.shopActions.length];
			for (int i = 0; i < GameCanvas.shopActions.length; i++)
				labels[i] = GameCanvas.shopActions[i];
			shopMenu = new MenuList(null, labels, 0, 40, 3, 1, 78);
			shopMenu.centerX();
			shopMenu.drawFrame = true;
			GameCanvas.state = 111;
		} else {
			String[] labels = new String[GameCanvas.sellActions.length];
			for (int i = 0; i < GameCanvas.sellActions.length; i++)
				labels[i] = GameCanvas.sellActions[i];
			shopMenu = new MenuList(null, labels, 0, 40, 3, 1, 78);
			shopMenu.centerX();
			shopMenu.drawFrame = true;
			GameCanvas.state = 111;
		}
	}

	public void openTabMenu() {
		// Mode 0 uses equipShopItems and any other mode uses itemShopItems; both set state 109.
		if (mode != 0) {
			String[] labels = new String[GameCanvas.itemShopItems.length];
			for (int i = 0; i < GameCanvas.itemShopItems.length; i++)
				labels[i] = GameCanvas.itemShopItems[i];
			tabMenu = new MenuList(null, labels, 0, 40, 2, 1, 78);
			tabMenu.centerX();
			tabMenu.drawFrame = true;
			GameCanvas.state = 109;
		} 
		else {
			String[] labels = new String[GameCanvas.equipShopItems.length];
			for (int i = 0; i < GameCanvas.equipShopItems.length; i++)
				labels[i] = GameCanvas.equipShopItems[i];
			tabMenu = new MenuList(null, labels, 0, 40, 2, 1, 78);
			tabMenu.centerX();
			tabMenu.drawFrame = true;
			GameCanvas.state = 109;
		}
	}

}
