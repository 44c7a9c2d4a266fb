/*
 * Drives a new game on the emulated device through Host.run and Play's hand-ticked frames. One
 * scenario follows boot, intro, loading and first-map walking against fixed pixel positions on a
 * 16-pixel grid. The other checks how blocked walkers choose a new facing and how the hero slides
 * along a wall.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void newGameIntroLoadingAndWalking() throws Exception {
		Host.run(Steps.class);
	}

	@Test
	public void blockedWalkersTurnAndTheHeroStepsAroundAWall() throws Exception {
		Host.run(Blocked.class);
	}

	public static class Blocked implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = Play.newGame();
			ActionSlot villager = game.scriptRunner.findActorByName("npc");
			boolean notUp = false;
			for (int i = 0; i < 20; i++) {
				villager.direction = 1;
				game.randomizeDirection(villager, 1);
				assertTrue("a blocked walker turns away", villager.direction != 1);
				// Facing 1 is set before every roll and must always change; notUp records whether
				// any roll landed somewhere other than 0.
				notUp |= villager.direction != 0;
			}
			assertTrue("to a random side, not always up", notUp);
			boolean kept = false;
			for (int i = 0; i < 20; i++) {
				villager.direction = 2;
				game.randomizeDirection(villager, 4);
				// With argument 4, at least one of 20 rolls must keep facing 2.
				kept |= villager.direction == 2;
			}
			assertTrue("a failed roll keeps the facing", kept);

			// below the left end of the short wall, with free tiles to its left
			ActionSlot hero = GameCanvas.hero;
			// Subtracting half the sprite width centres the hero on pixel 128, the left edge of
			// tile column 8.
			hero.posX = 8 * 16 - hero.sprite.canvasWidth / 2;
			hero.posY = 13 * 16;
			int x = hero.posX;
			Play.walk(0);
			assertEquals(13 * 16, hero.posY);
			assertTrue("up slides the hero left along the wall", hero.posX < x);
			return null;
		}
	}

	public static class Steps implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = Play.boot();
			game.loadMenuImages();
			assertEquals(1, GameCanvas.state);
			game.loadGameData(false, 0);
			assertEquals("the story intro plays", 126, GameCanvas.state);
			assertTrue(game.creditLines.length > 1);
			Play.ticks(5);
			game.startGame(false, 0);
			assertEquals("the loading gauge runs the start script", 2, GameCanvas.state);
			Play.untilMap();
			assertNotNull("the first map is built", game.tileMap);
			ActionSlot hero = GameCanvas.hero;
			assertEquals(5 * 16, hero.posX);

			int y = hero.posY;
			Play.walk(0);
			assertEquals("up moves one step up", y - hero.step, hero.posY);
			for (int i = 0; i < 10; i++) {
				Play.walk(0);
			}
			// Eleven steps up from the start must stop at 16, the bottom edge of row 0.
			assertEquals("the wall tiles of row 0 stop him", 16, hero.posY);
			Play.walk(1);
			Play.walk(1);
			Play.walk(1);
			// Three steps down from 16 reaching 40 means each step is 8 pixels here.
			assertEquals(40, hero.posY);
			int x = hero.posX;
			Play.walk(3);
			assertEquals("right moves one step right", x + hero.step, hero.posX);
			Play.walk(3);
			Play.walk(3);
			Play.walk(3);
			Play.walk(3);
			ActionSlot follower = (ActionSlot) GameCanvas.partyMembers.getById(1);
			// After five steps right the hero is at x + 5 * step, and the follower at x + step,
			// four steps behind.
			assertEquals("the follower trails four steps behind", x + hero.step, follower.posX);
			// 120 is half of Play's 240-pixel paint width, so the camera keeps the hero's centre
			// mid-screen.
			assertEquals("the camera follows", 120 - hero.posX - hero.sprite.canvasWidth / 2, GameCanvas.cameraX);
			// Walking right continues while the script engine stays in state 5, up to 20 frames,
			// until the labelled tile starts its script.
			for (int i = 0; i < 20 && ScriptRunner.state == 5; i++) {
				Play.walk(3);
			}
			assertEquals("the labelled tile runs its script", "/door.s", ScriptRunner.scriptName);
			Play.ticks(3);
			assertEquals("its picture shows", 13, GameCanvas.state);
			return null;
		}
	}
}
