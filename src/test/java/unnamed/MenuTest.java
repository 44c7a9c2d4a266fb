package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MenuTest {
	@Test
	public void pagesShowStatsAndSkills() throws Exception {
		Host.run(Pages.class);
	}

	@Test
	public void equipAndUnequipAWeapon() throws Exception {
		Host.run(Equipment.class);
	}

	@Test
	public void useBagItems() throws Exception {
		Host.run(Bag.class);
	}

	@Test
	public void socketAndRefuseMagicStones() throws Exception {
		Host.run(Stones.class);
	}

	@Test
	public void showABoughtTopStone() throws Exception {
		Host.run(TopStone.class);
	}

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	/** Presses a key on the menu screens, handing it on as update() does in states 7, 8 and 9. */
	static void press(int key) {
		GameCanvas game = Play.game;
		game.keyPressed(key);
		switch (GameCanvas.state) {
		case 7:
			game.handleStatusMenuInput();
			break;
		case 8:
			game.handleItemTargetInput();
			break;
		case 9:
			game.equipActionMenu.handleInput();
			break;
		}
		Play.tick();
	}

	/** Opens the menu from the map, as the left soft key does, on the given page. */
	static GameCanvas openPage(int page) throws InterruptedException {
		GameCanvas game = Play.game == null || GameCanvas.state != 18 ? Play.newGame() : Play.game;
		game.loadImages();
		assertEquals(7, GameCanvas.state);
		for (int i = 0; i < page; i++) {
			press(DOWN);
		}
		assertEquals(page, game.menuPage);
		press(FIRE);
		return game;
	}

	public static class Pages implements Callable<Object> {
		public Object call() throws Exception {
			Play.newGame();
			ScriptTest.run("\u000b紫霞,2,d,,4,6,6,0,0", "\u0023紫霞,true,true,false");
			GameCanvas game = openPage(0);
			assertTrue(game.pageOpen);
			press(RIGHT);
			assertEquals("right shows the next member", 1, game.memberCursor);
			Image portrait = game.rolePortrait;
			press(RIGHT);
			assertEquals(2, game.memberCursor);
			assertTrue("the third member shows her own portrait", game.rolePortrait != portrait);

			// a red closing icon: 2.05 percent draws 2, the separator and 05 before it
			GameCanvas.iconImage = Image.createImage(96, 32);
			Graphics icons = GameCanvas.iconImage.getGraphics();
			icons.setColor(0xff0000);
			icons.fillRect(24, 0, 24, 32);
			Image screen = Image.createImage(240, 320);
			game.drawRatio(screen.getGraphics(), 205, 10000, 0, 0, 2, 0);
			int[] row = new int[240];
			screen.getRGB(row, 0, 240, 0, 0, 240, 1);
			int x = 0;
			while ((row[x] & 0xffffff) != 0xff0000) {
				x++;
			}
			assertEquals("the decimals keep their leading zero", 3 * (GameCanvas.digitsImage.getWidth() / 20) + 24, x);
			press(BACK);
			press(DOWN);
			press(DOWN);
			assertEquals(2, game.menuPage);
			assertEquals("the skills page lists the member's one skill", 1, game.battle.skillMenu.items.length);
			assertEquals(SpriteEffect.skillNames[0], game.battle.skillMenu.items[0]);
			press(FIRE);
			press(FIRE);
			assertEquals("OK tells about the skill", 11, GameCanvas.state);
			game.restoreState();
			press(BACK);
			for (int page = 3; page <= 5; page++) {
				press(DOWN);
				Play.ticks(2);
			}
			assertEquals(5, game.menuPage);
			return null;
		}
	}

	public static class Equipment implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = Play.newGame();
			game.scriptRunner.addCollectible(0, 1, false);
			game.scriptRunner.addCollectible(3, 1, false);
			GameCanvas.state = 18;
			int attack = GameCanvas.stats[0][2];
			openPage(1);
			press(FIRE);
			assertEquals("two weapons to choose", 2, game.equipCandidates.length);
			press(FIRE);
			assertEquals(9, GameCanvas.state);
			press(FIRE);
			assertEquals("the wooden sword adds its attack", attack + 5, GameCanvas.stats[0][2]);
			assertEquals(0, GameCanvas.equippedItemIds[0][0]);

			press(FIRE);
			press(RIGHT);
			assertEquals("the second candidate", 3, game.equipCandidates[game.listCursor]);
			press(FIRE);
			press(FIRE);
			assertEquals("等级不足无法装备", BattleTest.message());
			game.restoreState();
			assertEquals(attack + 5, GameCanvas.stats[0][2]);

			press(FIRE);
			press(FIRE);
			press(DOWN);
			press(FIRE);
			assertEquals("卸下 takes the sword off", -1, GameCanvas.equippedItemIds[0][0]);
			assertEquals(attack, GameCanvas.stats[0][2]);
			return null;
		}
	}

	public static class Bag implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = Play.newGame();
			game.scriptRunner.addCollectible(26, 2, false);
			game.scriptRunner.addCollectible(29, 1, false);
			game.scriptRunner.addCollectible(41, 1, false);
			GameCanvas.state = 18;
			GameCanvas.stats[0][0] = 10;
			openPage(3);
			assertEquals(3, GameCanvas.bagItems.length);
			press(FIRE);
			press(FIRE);
			assertEquals("pick the member", 8, GameCanvas.state);
			press(FIRE);
			assertEquals("the pill heals 50", 60, GameCanvas.stats[0][0]);
			assertEquals(1, GameCanvas.inventory[26]);
			assertEquals(7, GameCanvas.state);
			GameCanvas.stats[0][0] = GameCanvas.stats[0][6] - 1;
			press(FIRE);
			press(FIRE);
			press(FIRE);
			assertEquals("HP stops at its maximum", GameCanvas.stats[0][6], GameCanvas.stats[0][0]);
			assertEquals(0, GameCanvas.inventory[26]);
			assertEquals("the used-up pill leaves the bag", 2, GameCanvas.bagItems.length);

			GameCanvas.stats[1][0] = 10;
			press(FIRE);
			press(FIRE);
			assertEquals("the party pill heals every member", 50, GameCanvas.stats[1][0]);
			assertEquals("for one unit", 0, GameCanvas.inventory[29]);
			assertEquals(1, GameCanvas.bagItems.length);

			ActionSlot hero = GameCanvas.hero;
			int x = hero.posX, y = hero.posY;
			press(FIRE);
			press(FIRE);
			assertEquals("the eagle-eye stone views the map", 18, GameCanvas.state);
			assertTrue(GameCanvas.eyeViewActive);
			for (int i = 0; i < 12; i++) {
				Play.walk(0);
			}
			assertTrue("the view crosses walls", hero.posY < 16);
			// the right soft key ends the view, as update() does
			GameCanvas.eyeViewActive = false;
			hero.posX = game.eyeReturnX;
			hero.posY = game.eyeReturnY;
			game.centerCamera();
			game.reloadHeroSprite();
			assertEquals(x, hero.posX);
			assertEquals(y, hero.posY);
			return null;
		}
	}

	public static class Stones implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = Play.newGame();
			game.scriptRunner.addStones(0, 1, false);
			game.scriptRunner.addStones(1, 1, false);
			game.scriptRunner.addStones(3, 1, false);
			GameCanvas.state = 18;
			int maxHp = GameCanvas.stats[0][6], maxMp = GameCanvas.stats[0][7], attack = GameCanvas.stats[0][2];
			openPage(4);
			press(FIRE);
			assertEquals("three stones to choose", 3, game.stoneCandidates.length);
			press(FIRE);
			press(FIRE);
			assertEquals(0, game.equippedStoneIds[0][0]);
			assertEquals("a blood stone raises HP and MP", maxHp + 100, GameCanvas.stats[0][6]);
			assertEquals(maxMp + 100, GameCanvas.stats[0][7]);

			press(DOWN);
			press(FIRE);
			assertEquals("the other blood stone is of the same group", 1, game.stoneCandidates.length);
			assertEquals(3, game.stoneCandidates[0]);
			press(FIRE);
			press(FIRE);
			assertEquals("an attack stone", attack + 10, GameCanvas.stats[0][2]);

			press(DOWN);
			press(FIRE);
			assertEquals("没有可以装备的魔石", BattleTest.message());
			return null;
		}
	}

	public static class TopStone implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = Play.newGame();
			game.scriptRunner.addStones(17, 1, false);
			GameCanvas.state = 18;
			openPage(4);
			press(FIRE);
			for (int i = 0; i < game.stoneCandidates.length && game.stoneCandidates[game.listCursor] != 17; i++) {
				press(DOWN);
			}
			assertEquals("the bought stone is a candidate", 17, game.stoneCandidates[game.listCursor]);
			assertTrue("the stone's info is shown with its name", game.messageBox.lines[0].startsWith("暗之极X1"));
			return null;
		}
	}
}
