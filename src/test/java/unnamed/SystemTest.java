/*
 * Covers saving to a slot and loading it back, the stored volume level, the help and about pages,
 * leaving the game and pausing. The slot lists are driven with press, which hands keys to the list
 * of state 5 or 6. The text pages are left through backFromText, which reaches the private back
 * handler by reflection. Other steps call the GameCanvas method that update() would call for a
 * key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.fenroto.client.GameMidlet;

public class SystemTest {
	@Test
	public void saveInASlotAndLoadItBack() throws Exception {
		Host.run(SaveAndLoad.class);
	}

	@Test
	public void theVolumeIsStoredAndReadBack() throws Exception {
		Host.run(Volume.class);
	}

	@Test
	public void helpAboutAndBackToTheTitle() throws Exception {
		Host.run(Pages.class);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Host.run(Exit.class);
	}

	@Test
	public void pauseAndResume() throws Exception {
		Host.run(Pause.class);
	}

	static final int DOWN = -2, FIRE = -5, BACK = -7;

	/** Presses a key on the slot lists, handing it on as update() does in states 5 and 6. */
	static void press(int key) {
		GameCanvas game = Play.game;
		game.keyPressed(key);
		// Only the load list (5) and save list (6) take the key; in any other state it is only
		// recorded before the tick.
		if (GameCanvas.state == 5) {
			game.loadSlotMenu.handleInput();
		} else if (GameCanvas.state == 6) {
			game.saveSlotMenu.handleInput();
		}
		Play.tick();
	}

	/** The back key on the help and about pages: update() hands it to the private onHelpBackPressed. */
	static void backFromText(GameCanvas game) throws Exception {
		game.keyPressed(BACK);
		// getDeclaredMethod finds the private method and setAccessible lets invoke call it from
		// outside GameCanvas.
		Method back = GameCanvas.class.getDeclaredMethod("onHelpBackPressed");
		back.setAccessible(true);
		back.invoke(game);
	}

	public static class SaveAndLoad implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = Play.newGame();
			// The three pills and the step are taken before saving, so the saved values differ
			// from those changed after it.
			game.scriptRunner.addCollectible(26, 3, false);
			Play.walk(3);
			game.scriptRunner.loadScript("/save.s");
			Play.ticks(3);
			assertEquals("the save point opens the slot list", 6, GameCanvas.state);
			assertEquals("存档三： 没有存档", game.saveSlotMenu.items[2]);
			Graphics g = Image.createImage(240, 320).getGraphics();
			game.saveSlotMenu.paint(g);
			// 320 is the full height of the 240×320 image: paint must not leave a narrowed clip
			// behind.
			assertEquals("the list leaves the whole screen to what is drawn next", 320, g.getClipHeight());
			// Two steps down and FIRE pick the third slot, shown as empty above.
			press(DOWN);
			press(DOWN);
			press(FIRE);
			assertEquals("游戏已保存", ShopTest.answer());
			assertEquals(18, GameCanvas.state);
			// Only x is recorded; after loading, y is checked against the fixed 5 * 16 = 80.
			int x = GameCanvas.hero.posX, money = game.playerMoney;

			// Position, money, pills and the joined variable all change after the save, so each
			// check after loading shows the value was read back.
			Play.walk(1);
			Play.walk(1);
			game.playerMoney += 500;
			GameCanvas.inventory[26] = 0;
			ScriptRunner.setVariable("joined", 0);

			game.showLoadMenu();
			assertEquals(5, GameCanvas.state);
			assertEquals("the slot shows its map", "存档三：  神木山脚", game.loadSlotMenu.items[2]);
			press(FIRE);
			assertEquals("an empty slot loads nothing", 5, GameCanvas.state);
			press(DOWN);
			press(DOWN);
			press(FIRE);
			Play.untilMap();
			Play.settle();
			assertEquals(18, GameCanvas.state);
			assertEquals(x, GameCanvas.hero.posX);
			assertEquals(5 * 16, GameCanvas.hero.posY);
			assertEquals(money, game.playerMoney);
			assertEquals(3, GameCanvas.inventory[26]);
			assertEquals(1, ScriptRunner.getVariableValue("joined"));
			assertEquals("the follower is back", 2, GameCanvas.partyMembers.getSize());
			assertEquals("神木山脚", game.currentMapName);
			return null;
		}
	}

	public static class Volume implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = Play.boot();
			game.loadMenuImages();
			game.showSoundMenu();
			assertEquals(33, GameCanvas.state);
			assertEquals("音量：100", game.volumeMenu.items[0]);
			// a left key on the volume screen, as update() does
			GameCanvas.volumeLevel = 3;
			game.saveSettings();
			game.updateVolumeLabel();
			assertEquals("音量：75", game.volumeMenu.items[0]);
			// The level is zeroed so that reading 3 back can only come from loadSettings.
			GameCanvas.volumeLevel = 0;
			game.loadSettings();
			assertEquals("the next start reads the stored level", 3, GameCanvas.volumeLevel);
			return null;
		}
	}

	public static class Pages implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = Play.newGame();
			game.loadImages();
			// Five steps down and FIRE, then four down and FIRE on the next list, reach 天书指点, the
			// help in state 3.
			for (int i = 0; i < 5; i++) {
				MenuTest.press(DOWN);
			}
			MenuTest.press(FIRE);
			for (int i = 0; i < 4; i++) {
				MenuTest.press(DOWN);
			}
			MenuTest.press(FIRE);
			assertEquals("天书指点 scrolls the help", 3, GameCanvas.state);
			assertTrue(String.join("", game.creditLines).contains("操作方法"));
			// The offset must fall over three ticks, so the help scrolls by itself.
			int offset = game.scrollOffset;
			Play.ticks(3);
			assertTrue(game.scrollOffset < offset);
			backFromText(game);
			assertEquals("back to the menu", 7, GameCanvas.state);

			MenuTest.press(DOWN);
			MenuTest.press(FIRE);
			assertEquals("返回主菜单", 1, GameCanvas.state);
			assertNull(GameCanvas.hero);
			assertNull(game.tileMap);

			// the title's about entry, as update() does
			game.creditLines = GameCanvas.wrapText(GameCanvas.helpTexts[1], 240 - game.wrapMargin - 20);
			Field opened = GameCanvas.class.getDeclaredField("helpScrolled");
			opened.setAccessible(true);
			opened.setBoolean(game, true);
			GameCanvas.state = 3;
			Play.ticks(3);
			assertTrue(String.join("", game.creditLines).contains("关于"));
			backFromText(game);
			assertEquals("back to the title", 1, GameCanvas.state);
			return null;
		}
	}

	public static class Exit implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = GameMidlet.game;
			// Waits up to 400 × 25 ms, about ten seconds, for the volume screen, so the game loop
			// is running before the exit is asked for.
			for (int i = 0; i < 400 && GameCanvas.state != 33; i++) {
				Thread.sleep(25);
			}
			assertTrue(GameMidlet.instance != null);
			// the title's 离开 entry
			game.exitRequested = true;
			// join waits at most five seconds for the loop to end.
			game.gameThread.join(5000);
			assertFalse("the game loop ends", game.gameThread.isAlive());
			assertNull("the MIDlet is destroyed", GameMidlet.instance);
			assertNull("its music closed", GameCanvas.musicPlayer);
			return null;
		}
	}

	public static class Pause implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = Play.newGame();
			// hideNotify, which MIDP calls when the canvas leaves the screen, switches to the
			// pause screen, state 127.
			game.hideNotify();
			assertEquals(127, GameCanvas.state);
			Play.tick();
			// the back key on the pause screen, as update() does
			game.loadMusic(1);
			// mode still holds the map state (18) the pause came from, so copying it back resumes
			// there.
			GameCanvas.state = GameCanvas.mode;
			assertEquals("the game resumes on the map", 18, GameCanvas.state);
			return null;
		}
	}
}
