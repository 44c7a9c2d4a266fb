/*
 * Plays the item shop and stone crafting screens by key presses and checks money, inventory and
 * stone counts after each deal. Each test hands a Callable step class to Host.run. The steps open
 * a screen by loading its script and ticking twice, press keys through press, and read each result
 * with answer. They also set GameCanvas's static fields directly, either to stage a case or to
 * step back to a parent list.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ShopTest {
	@Test
	public void buyAndSellAtTheItemShop() throws Exception {
		Host.run(BuyAndSell.class);
	}

	@Test
	public void theShopRefuses() throws Exception {
		Host.run(ShopRefusals.class);
	}

	@Test
	public void craftStonesFromFragments() throws Exception {
		Host.run(Craft.class);
	}

	static final int DOWN = -2, FIRE = -5;

	/** Presses a key on the shop and crafting screens, handing it on as update() does. */
	static void press(int key) {
		GameCanvas game = Play.game;
		game.keyPressed(key);
		// The state is read after keyPressed, and only these five states hand the key on to a
		// menu; in any other state the key is only recorded before the tick.
		switch (GameCanvas.state) {
		case 109:
			game.itemShop.tabMenu.handleInput();
			break;
		case 112:
			game.itemShop.itemMenu.handleInput();
			break;
		case 111:
			game.itemShop.shopMenu.handleInput();
			break;
		case 103:
			game.stoneMenu.handleInput();
			break;
		case 102:
			game.craftActionMenu.handleInput();
			break;
		}
		Play.tick();
	}

	static void press(int key, int times) {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/** Talks to the item shop keeper, whose script opens the shop. */
	static GameCanvas openItemShop() throws InterruptedException {
		// The running game is reused only when it exists and stands on the map, state 18;
		// otherwise a new game starts, so the helper works both as the first step and after
		// another one.
		GameCanvas game = Play.game == null || GameCanvas.state != 18 ? Play.newGame() : Play.game;
		game.scriptRunner.loadScript("/itemshop.s");
		Play.ticks(2);
		assertEquals(109, GameCanvas.state);
		return game;
	}

	/** Closes the message on screen, as the talk key does, and returns to the list behind it. */
	static String answer() {
		String text = BattleTest.message();
		Play.game.restoreState();
		return text;
	}

	public static class BuyAndSell implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = openItemShop();
			int money = game.playerMoney;
			press(FIRE);
			assertEquals("the buy list", 112, GameCanvas.state);
			assertEquals("小还丹 / 20 两", game.itemShop.itemMenu.items[0]);
			press(FIRE);
			assertEquals(111, GameCanvas.state);
			press(FIRE);
			assertEquals("购买成功！", answer());
			assertEquals(money - 20, game.playerMoney);
			assertEquals(1, GameCanvas.inventory[26]);
			assertEquals(112, GameCanvas.state);
			press(DOWN, 12);
			press(FIRE);
			press(FIRE);
			assertEquals("购买成功！", answer());
			assertEquals("fragments come a hundred at a time", 100, GameCanvas.inventory[38]);

			// back to the buy and sell choice, as the back key does
			game.itemShop.itemMenu = null;
			game.itemShop.tabMenu.activate();
			GameCanvas.state = 109;
			press(DOWN);
			press(FIRE);
			assertEquals("the sell list", 112, GameCanvas.state);
			press(FIRE);
			press(FIRE);
			assertEquals("卖出成功！", answer());
			// With starting money m, the pill costs 20 (m - 20) and the entry twelve steps down
			// costs another 20 (m - 40); selling the pill returns half of 20, giving m - 30.
			assertEquals("sold for half the price", money - 20 - 20 + 10, game.playerMoney);
			assertEquals(0, GameCanvas.inventory[26]);
			return null;
		}
	}

	public static class ShopRefusals implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = openItemShop();
			// Five is below the pill's price of 20, so the purchase is refused and the money stays
			// at 5.
			game.playerMoney = 5;
			press(FIRE);
			press(FIRE);
			press(FIRE);
			assertEquals("真遗憾，钱不够！", answer());
			assertEquals(5, game.playerMoney);
			game.playerMoney = 1000;
			// With money no longer short, twenty pills leaves only the full count to refuse the
			// next purchase.
			GameCanvas.inventory[26] = 20;
			press(FIRE);
			press(FIRE);
			assertEquals("数量已满！", answer());
			assertEquals(20, GameCanvas.inventory[26]);

			GameCanvas.inventory[27] = 18;
			// 18 + 5 would be 23, but addCollectible stops at 20, the same cap the shop keeps.
			game.scriptRunner.addCollectible(27, 5, false);
			assertEquals("a script gift stops at twenty", 20, GameCanvas.inventory[27]);

			GameCanvas.inventory[26] = 0;
			GameCanvas.inventory[27] = 0;
			game.itemShop.itemMenu = null;
			game.itemShop.tabMenu.activate();
			GameCanvas.state = 109;
			press(DOWN);
			press(FIRE);
			assertEquals("nothing to sell", "没有任何物品", BattleTest.message());
			return null;
		}
	}

	public static class Craft implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = Play.newGame();
			game.scriptRunner.loadScript("/craft.s");
			Play.ticks(2);
			assertEquals("the crafting list", 103, GameCanvas.state);
			assertEquals("every stone can be crafted", 18, game.stoneMenu.items.length);

			press(FIRE);
			assertEquals(102, GameCanvas.state);
			press(FIRE);
			assertEquals("血灵石碎片数量不足！", answer());
			// 420 fragments pay for one tier-1 stone at 100, leaving 320.
			GameCanvas.inventory[38] = 420;
			press(FIRE);
			assertEquals("合成了一枚初级血灵石", answer());
			assertEquals(1, game.stoneCounts[0]);
			assertEquals("a tier-1 stone takes 100 fragments", 320, GameCanvas.inventory[38]);

			game.craftActionMenu = null;
			game.stoneMenu.activate();
			GameCanvas.state = 103;
			press(DOWN);
			press(FIRE);
			// The second entry uses the single tier-1 stone and all 320 remaining fragments, so
			// both counts fall to zero.
			press(FIRE);
			assertEquals("合成了一枚中级血灵石", answer());
			assertEquals("the tier-1 stone is used up", 0, game.stoneCounts[0]);
			assertEquals(1, game.stoneCounts[1]);
			assertEquals(0, GameCanvas.inventory[38]);

			// 320 fragments without a tier-1 stone are refused and nothing is taken, so the
			// missing stone alone blocks this craft.
			GameCanvas.inventory[38] = 320;
			press(FIRE);
			assertEquals("a tier-2 stone needs a tier-1 one", "合成中级血灵石需要消耗一枚初级血灵石", answer());
			assertEquals(320, GameCanvas.inventory[38]);

			game.craftActionMenu = null;
			game.stoneMenu.activate();
			GameCanvas.state = 103;
			press(DOWN, 14);
			// 299 is one short of the 300 this entry needs; at exactly 300 the craft goes through
			// and uses them all.
			GameCanvas.inventory[43] = 299;
			press(FIRE);
			press(FIRE);
			assertEquals("暗属性魔石碎片数量不足！", answer());
			GameCanvas.inventory[43] = 300;
			press(FIRE);
			assertEquals("合成了一枚暗之本", answer());
			assertEquals("暗之本 takes the 300 fragments its description gives", 0, GameCanvas.inventory[43]);
			return null;
		}
	}
}
