package unnamed;

public class ItemMenu {
	GameCanvas owner;
	MenuList tabMenu;
	MenuList itemMenu;
	MenuList shopMenu;

	int mode;
	int sortOrder;
	int listKind;
	int count;

	public ItemMenu(GameCanvas gc) {
		owner = gc;
	}

	public String[] buildItemNames() {
		int num_items = 0;
		String[] itemNames = null;
		int iMin = 0;
		int iMax = 50;
		// Mode 1 lists ids 26 to 40, or 26 to 41 once the script variable event reaches 3; other
		// modes scan 0 to 50.
		if (mode == 1) {
			iMin = 26;

			int ict = ScriptRunner.getVariableValue("event");
			if (ict < 3)
				iMax = 40;
			else
				iMax = 41;

		}
		for (int cti = iMin; cti <= iMax; cti++) {
			if (mode == 1) {
				int ict2 = GameCanvas.getItemStat(cti, 5);
				// listKind 1 halves the price by integer division, e.g. 75 becomes 37.
				if (listKind == 1)
					ict2 = ict2 / 2;
				owner.refreshAvailableCounts();

				// In mode 1, listKind 1 keeps only ids with a positive available count, and
				// listKind 0 keeps every id.
				if ((mode == 0 && (listKind == 0 || (listKind == 1 && GameCanvas.availableCounts[cti] > 0)))
						|| (mode == 1 && (listKind == 0 || (listKind == 1 && GameCanvas.availableCounts[cti] > 0)))) {
					// The static arrays are filled from index 0, and num_items is their valid
					// length for this build.
					GameCanvas.availableIds[num_items] = (byte) cti;
					GameCanvas.shopPrices[num_items] = ict2;
					num_items = num_items + 1;
				}

			} else {
				// Outside mode 1, ids 19, 25 and 26 to 41 are never listed.
				if (cti != 19 && cti != 25 && (cti < 26 || cti > 37)
						&& (cti < 38 || cti > 41)) {
					int ict2 = GameCanvas.getItemStat(cti, 5);
					int ictm = GameCanvas.getItemStat(cti, 3);
					if (listKind == 1)
						ict2 = ict2 / 2;
					owner.refreshAvailableCounts();
					if ((mode == 0 && (listKind == 0 || (listKind == 1 && GameCanvas.availableCounts[cti] > 0)))
							|| (mode == 1 && (listKind == 0 || (listKind == 1 && GameCanvas.availableCounts[cti] > 0)))) {
						GameCanvas.availableIds[num_items] = (byte) cti;
						GameCanvas.shopPrices[num_items] = ict2;
						GameCanvas.itemMax[num_items] = ictm;
						num_items = num_items + 1;
					}
				}

			}
		}
		// With no matching items the result stays null, which openItemMenu treats as an empty
		// inventory.
		if (num_items > 0) {
			itemNames = new String[num_items];

			for (int cti = 0; cti < num_items; cti++) {
				if (listKind == 1) {
					System.out.println(GameCanvas.itemNames[GameCanvas.availableIds[cti]]
							+ "ooooooooooooo" + GameCanvas.availableIds[cti]);
					if ((GameCanvas.itemNames[GameCanvas.availableIds[cti]]=="血灵石碎片")) {
						
						System.out.println(GameCanvas.itemNames[GameCanvas.availableIds[cti]]
								+ "ooooooooooooo" );
					}
					String ttk = "×"
							+ (GameCanvas.availableCounts[GameCanvas.availableIds[cti]] ) + " / "
							+ GameCanvas.shopPrices[cti] + " 两";

					itemNames[cti] = GameCanvas.itemNames[GameCanvas.availableIds[cti]]
							+ ttk;
				} else {

					// cti is the list position here, not the item id; positions 12 to 14 get the
					// *100 label.
					if (mode == 1
							&& (cti > 11 && cti < 15)) {
						itemNames[cti] = GameCanvas.itemNames[GameCanvas.availableIds[cti]]
								+ "*100 / " + GameCanvas.shopPrices[cti] + " 两";
					} else {
						itemNames[cti] = GameCanvas.itemNames[GameCanvas.availableIds[cti]]
								+ " / " + GameCanvas.shopPrices[cti] + " 两";
					}
				}
			}
		}

		return itemNames;
	}

	public void openItemMenu() {
		String[] ct = buildItemNames();
		// An empty list shows a message and switches to state 18 instead of opening a menu.
		if (ct == null) {
			tabMenu = null;
			GameCanvas.state = 18;
			owner.scriptRunner.showMessage("没有任何物品", 0, true, false);
 
			return;
		}
		itemMenu = new MenuList(null, ct, 0, 25, 6, 1, 150);
		itemMenu.centerX();
		itemMenu.drawFrame = true;
		GameCanvas.state = 112;
	}

	public void openShopMenu() {
		if (listKind == 0) {
			String[] ct = new String[GameCanvas.shopActions.length];
			for (int i = 0; i < GameCanvas.shopActions.length; i++)
				ct[i] = GameCanvas.shopActions[i];
			shopMenu = new MenuList(null, ct, 0, 40, 3, 1, 78);
			shopMenu.centerX();
			shopMenu.drawFrame = true;
			GameCanvas.state = 111;
		} else {
			String[] ct = new String[GameCanvas.sellActions.length];
			for (int i = 0; i < GameCanvas.sellActions.length; i++)
				ct[i] = GameCanvas.sellActions[i];
			shopMenu = new MenuList(null, ct, 0, 40, 3, 1, 78);
			shopMenu.centerX();
			shopMenu.drawFrame = true;
			GameCanvas.state = 111;
		}
	}

	public void openTabMenu() {
		if (!(mode == 0)) {
			String[] ct = new String[GameCanvas.itemShopItems.length];
			for (int i = 0; i < GameCanvas.itemShopItems.length; i++)
				ct[i] = GameCanvas.itemShopItems[i];
			tabMenu = new MenuList(null, ct, 0, 40, 2, 1, 78);
			tabMenu.centerX();
			tabMenu.drawFrame = true;
			GameCanvas.state = 109;
		} 
		else {
			String[] ct = new String[GameCanvas.equipShopItems.length];
			for (int i = 0; i < GameCanvas.equipShopItems.length; i++)
				ct[i] = GameCanvas.equipShopItems[i];
			tabMenu = new MenuList(null, ct, 0, 40, 2, 1, 78);
			tabMenu.centerX();
			tabMenu.drawFrame = true;
			GameCanvas.state = 109;
		}
	}

}
