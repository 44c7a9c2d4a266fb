/*
 * Exercises the store opened from the map's task list and the SMS fee screens that the store, the
 * revive menu and the story gate lead to. It also covers the encounter switch with its saving, and
 * the count of sent messages that earns UI coins. Several steps call the method update() would
 * call for a key, such as showSmsOffer with an offer id, and then check state, smsOfferLines and
 * smsOfferId.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class StoreTest {
	@Test
	public void theTaskListOpensTheStoreAndItsFeeScreen() throws Exception {
		Host.run(Store.class);
	}

	@Test
	public void theEncounterSwitchStopsBattles() throws Exception {
		Host.run(EncounterSwitch.class);
	}

	@Test
	public void uiCoinsCountSentMessages() throws Exception {
		Host.run(Coins.class);
	}

	@Test
	public void defeatOffersTheReviveMenuWhenSmsIsOn() throws Exception {
		Host.run(Revive.class);
	}

	@Test
	public void theStoryGateAsksAndOpensOnceUnlocked() throws Exception {
		Host.run(Gate.class);
	}

	/** Opens the store from the map: the right soft key's task list, then its entry. */
	static GameCanvas openStore() throws InterruptedException {
		GameCanvas game = Play.newGame();
		game.showStoryMenu();
		assertEquals(20, GameCanvas.state);
		// -5 is FIRE in the other tests; the key goes straight to taskMenu.handleInput because no
		// press helper covers state 20.
		game.keyPressed(-5);
		game.taskMenu.handleInput();
		assertEquals(114, GameCanvas.state);
		return game;
	}

	public static class Store implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = openStore();
			Play.tick();
			assertEquals(11, game.storeMenu.items.length);
			assertEquals("遇敌开关(已关闭)", game.storeMenu.items[9]);
			// 购买 on the first entry after UI币, as update() does in states 114 and 115
			game.storeSelection = 1;
			game.showBuyMenu();
			assertEquals(115, GameCanvas.state);
			game.showSmsOffer(0);
			assertEquals("the fee screen", 110, GameCanvas.state);
			Play.tick();
			String text = String.join("", game.smsOfferLines);
			assertTrue(text.startsWith("开启2倍经验"));
			assertTrue(text.contains("将战斗经验调整到2倍！信息费1元/条"));
			assertEquals("the fee screen remembers which item", 0, game.smsOfferId);
			return null;
		}
	}

	public static class EncounterSwitch implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = openStore();
			// fee 17 unlocks the switch and the store's toggle turns it on
			game.encounterToggleUnlocked = true;
			game.encounterEnabled = true;
			game.showStoreMenu();
			assertEquals("遇敌开关(已开启)", game.storeMenu.items[9]);
			GameCanvas.state = 18;

			ActionSlot monster = game.scriptRunner.findActorByName("monster");
			// The hero is placed 24 pixels left of the monster on its row and takes five walk(3)
			// steps into it; with the switch on, that touch must start no battle.
			GameCanvas.hero.posX = monster.posX - 24;
			GameCanvas.hero.posY = monster.posY;
			for (int i = 0; i < 5; i++) {
				Play.walk(3);
			}
			assertEquals("a touch starts no battle", 18, GameCanvas.state);
			assertFalse(game.npcEncounterActive);

			game.showSaveMenu();
			// -2 and -5 are DOWN and FIRE: one step down the save slot list, then save there.
			SystemTest.press(-2);
			SystemTest.press(-5);
			assertEquals("游戏已保存", ShopTest.answer());
			// The switch is cleared before loading, so the check below can only pass if the save
			// restores it.
			game.encounterEnabled = false;
			game.loadGameData(true, 1);
			Play.untilMap();
			assertTrue("the save keeps the switch", game.encounterEnabled);
			return null;
		}
	}

	public static class Coins implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = openStore();
			game.showCoinMenu();
			assertEquals(125, GameCanvas.state);
			Play.tick();
			assertEquals(GameCanvas.uiCoinMenu.length, game.coinMenu.items.length);
			// Both counters start at zero: sends one to four give no coin, the fifth gives one,
			// and the tenth brings the total to three.
			for (int i = 0; i < 4; i++) {
				GameCanvas.countSentSms();
			}
			assertEquals(0, GameCanvas.uiCoins);
			GameCanvas.countSentSms();
			assertEquals("five messages earn a coin", 1, GameCanvas.uiCoins);
			for (int i = 0; i < 5; i++) {
				GameCanvas.countSentSms();
			}
			assertEquals("ten earn two more", 3, GameCanvas.uiCoins);
			assertEquals(10, GameCanvas.smsSentCount);
			return null;
		}
	}

	public static class Revive implements Callable<Object> {
		public Object call() throws Exception {
			BattleScene battle = BattleTest.startBattle();
			GameCanvas.smsEnabled = true;
			// The enemy's entries 0, 2 and 6 go to 10000 and both party members' first entry to 1,
			// so that fight(0) ends in defeat.
			battle.enemies[0].stats[2] = 10000;
			battle.enemies[0].stats[0] = battle.enemies[0].stats[6] = 10000;
			GameCanvas.stats[0][0] = 1;
			GameCanvas.stats[1][0] = 1;
			BattleTest.fight(0);
			assertEquals("the revive menu", 116, GameCanvas.state);
			Play.tick();
			assertEquals("即时复活", Play.game.reviveMenu.items[0]);
			// 即时复活, as update() does
			Play.game.showSmsOffer(9);
			assertTrue(String.join("", Play.game.smsOfferLines).startsWith("短信复活"));
			return null;
		}
	}

	public static class Gate implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = Play.newGame();
			int isST = ScriptRunner.indexOfVariable("isST");
			ScriptRunner.variableValues[isST] = 0;
			ActionSlot hero = GameCanvas.hero;
			// Positions are pixels on 16-pixel tiles: the hero starts on tile (10, 9) and walks
			// until a script leaves the map state, at most 20 steps.
			hero.posX = 10 * 16;
			hero.posY = 9 * 16;
			for (int i = 0; i < 20 && GameCanvas.state == 18; i++) {
				Play.walk(1);
			}
			assertEquals("/gate.s", ScriptRunner.scriptName);
			assertEquals("the gate asks", 117, GameCanvas.state);
			assertEquals("是", game.storyUnlockMenu.items[0]);
			assertEquals("否", game.storyUnlockMenu.items[1]);
			// 是, as update() does
			game.showSmsOffer(19);
			assertTrue(String.join("", game.smsOfferLines).startsWith("开启剧情"));
			assertEquals(19, game.smsOfferId);

			// 否, and back on the fee screen, return to the map as update() does: the way is still shut
			GameCanvas.state = 18;
			Play.settle();
			// blocked is row-major and 20 tiles wide, so 12 * 20 + 10 = 250 is tile (10, 12),
			// still shut while isST is 0.
			assertTrue(game.tileMap.blocked[12 * 20 + 10]);
			// once 确定 has set isST, the gate opens the way
			ScriptRunner.variableValues[isST] = 1;
			// After eight walk(0) steps, walk(1) repeats while ScriptRunner.state stays 5, for at
			// most 12 steps. Then settle and twenty more walk(1) steps must carry the hero to y >=
			// 13 * 16 = 208, past row 12.
			for (int i = 0; i < 8; i++) {
				Play.walk(0);
			}
			for (int i = 0; i < 12 && ScriptRunner.state == 5; i++) {
				Play.walk(1);
			}
			Play.settle();
			for (int i = 0; i < 20; i++) {
				Play.walk(1);
			}
			assertTrue("the hero passes the wall's row", hero.posY >= 13 * 16);
			return null;
		}
	}
}
