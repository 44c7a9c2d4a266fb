/*
 * Walks up to the villager, runs his script through the dialogue and choice list, and checks the
 * rewards it gives. It then checks how wrapText treats a leading line break and that the task view
 * starts empty. Where update() would handle a key, the steps set the states it would set and tick
 * instead.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class TalkTest {
	@Test
	public void talkingToTheVillagerRunsHisScript() throws Exception {
		Host.run(Talk.class);
	}

	public static class Talk implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = Play.newGame();
			int money = game.playerMoney;
			// Five walk(3) steps bring the hero next to the villager, which sets nearActor and
			// nearActorName.
			for (int i = 0; i < 5; i++) {
				Play.walk(3);
			}
			assertTrue("the villager stands in front", game.nearActor);
			assertEquals("npc", game.nearActorName);
			ActionSlot villager = game.scriptRunner.findActorByName(game.nearActorName);
			villager.faceOpposite(GameCanvas.hero.direction);
			game.scriptRunner.loadScript(villager.label);
			Play.ticks(2);
			assertEquals("the dialogue opens", 10, GameCanvas.state);
			assertEquals("村民", game.speakerName);
			Play.ticks(30);
			assertTrue(game.textComplete);
			// the talk key on a fully typed page closes the dialogue, as update() does
			GameCanvas.previousState = 10;
			game.scriptRunner.setState(3);
			GameCanvas.state = 18;
			Play.ticks(2);
			assertEquals("the choice list opens", 101, GameCanvas.state);
			game.keyPressed(-6);
			game.choiceMenu.handleInput();
			assertEquals(0, ScriptRunner.getVariableValue("optionIndex"));
			// The script shows three reward messages in turn; each is dismissed with restoreState
			// before the next three ticks, together giving two pills, 50 taels and one stone.
			for (int i = 0; i < 3; i++) {
				Play.ticks(3);
				assertEquals("a reward message shows", 11, GameCanvas.state);
				game.restoreState();
			}
			Play.settle();
			assertEquals("two pills", 2, GameCanvas.inventory[26]);
			assertEquals("fifty taels", money + 50, game.playerMoney);
			assertEquals("one magic stone", 1, game.stoneCounts[0]);

			String[] lines = GameCanvas.wrapText("\n下次再来吧。", 200);
			assertEquals("a leading line break gives an empty first line", "", lines[0]);
			assertEquals("下次再来吧。", lines[1]);

			// the right soft key on the map opens the task view
			game.showStoryMenu();
			Play.tick();
			assertEquals(20, GameCanvas.state);
			assertEquals("暂无任务", game.messageBox.lines[0]);
			return null;
		}
	}
}
