package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class ScriptTest {
	@Test
	public void conditionsAndJumps() throws Exception {
		Host.run(Conditions.class);
	}

	@Test
	public void assignments() throws Exception {
		Host.run(Assignments.class);
	}

	@Test
	public void partyCommandsKeepTheLeaderAndPlaceNewActorsFree() throws Exception {
		Host.run(Party.class);
	}

	@Test
	public void theChoiceListHandsTheAnswerToTheNextScript() throws Exception {
		Host.run(Choice.class);
	}

	@Test
	public void weatherParticlesMoveOverTheMap() throws Exception {
		Host.run(Weather.class);
	}

	/** Runs the given command lines through the script engine until it is free again. */
	static void run(String... lines) {
		ScriptRunner.script.reset();
		for (int i = 0; i < lines.length; i++) {
			ScriptRunner.script.add(lines[i]);
		}
		Play.game.scriptRunner.programCounter = 0;
		ScriptRunner.state = 3;
		for (int i = 0; i < 50 && ScriptRunner.state == 3; i++) {
			Play.game.scriptRunner.step();
		}
	}

	static int var(String name) {
		return ScriptRunner.getVariableValue(name);
	}

	public static class Conditions implements Callable<Object> {
		public Object call() throws Exception {
			ScriptRunner sr = Play.boot().scriptRunner;
			sr.runScript();
			ScriptRunner.setVariable("level", 3);
			ScriptRunner.setVariable("key", 5);
			assertTrue(sr.evalLogic("level<5"));
			assertFalse(sr.evalLogic("key<5"));
			assertTrue(sr.evalLogic("level=3"));
			assertTrue("a variable on the right", sr.evalLogic("key>level"));
			assertTrue("! is not equal", sr.evalLogic("level!4"));
			assertFalse(sr.evalLogic("level!3"));
			assertTrue("] is at least", sr.evalLogic("level]3"));
			assertTrue("[ is at most", sr.evalLogic("key[5"));
			assertFalse(sr.evalLogic("key[4"));
			assertTrue(sr.evalLogic("level=3&&key=5"));
			assertFalse(sr.evalLogic("level=3&&key=4"));
			assertTrue(sr.evalLogic("level=4||key=5"));
			assertFalse(sr.evalLogic("level=4||key=4"));
			assertTrue("&& binds tighter than ||", sr.evalLogic("level=4&&key=4||key=5"));

			run("\u0000level>5,2", "\u0003jinU=1", "\u00011", "\u0003event=7", "\u00012", "\u0003tankNum=9");
			assertEquals("a false condition skips to its label", 0, var("jinU") + var("event"));
			assertEquals(9, var("tankNum"));
			run("\u0000level>5, 2", "\u00012", "\u0003tankNum=8");
			assertEquals("a label number after a space counts", 8, var("tankNum"));
			run("\u0000level<5,0", "\u0003jinU=1", "\u0001", "\u0003event=7");
			assertEquals("a true condition runs on", 1, var("jinU"));
			assertEquals(7, var("event"));
			return null;
		}
	}

	public static class Assignments implements Callable<Object> {
		public Object call() throws Exception {
			Play.boot().scriptRunner.runScript();
			run("\u0003key=5", "\u0003level=key*2", "\u0003jinU=level-4", "\u0003event=key/2", "\u0003tankNum=17%key",
					"\u0003joined=key+jinU", "\u0003eye=tankNum");
			assertEquals(5, var("key"));
			assertEquals(10, var("level"));
			assertEquals(6, var("jinU"));
			assertEquals(2, var("event"));
			assertEquals(2, var("tankNum"));
			assertEquals(11, var("joined"));
			assertEquals("a variable is copied", 2, var("eye"));

			run("\u0003nothing=5", "\u0003tankNum=17%0", "\u0003jinU=7");
			assertEquals("an unknown target and a modulo by zero do not stop the script", 7, var("jinU"));
			assertEquals(0, var("tankNum"));
			return null;
		}
	}

	static int member(int slot) {
		return ((ActionSlot) GameCanvas.partyMembers.getById(slot)).spriteId;
	}

	public static class Party implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = Play.newGame();
			run("\u002d1");
			assertEquals(1, member(0));
			run("\u002d1");
			assertEquals("asking for the leader keeps the party", 1, member(0));
			assertEquals(0, member(1));
			assertEquals(2, GameCanvas.partyMembers.getSize());

			// a loaded game: actors made on the hero's spot step aside to a free tile
			game.scriptRunner.loadingSavedGame = true;
			game.savedHeroX = game.savedHeroY = 5 * 16;
			assertEquals("the tile below is free", 6 * 16, game.scriptRunner.createActor("a", 3, 1, 5, 5, null, 3, 0, 0).posY);
			game.savedHeroY = 22 * 16;
			assertEquals("the wall below sends it up", 21 * 16, game.scriptRunner.createActor("b", 3, 1, 5, 22, null, 3, 0, 0).posY);
			return null;
		}
	}

	public static class Choice implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = Play.newGame();
			int money = game.playerMoney;
			run("\u001b/answer.s,帮忙,离开");
			assertEquals(101, GameCanvas.state);
			assertEquals(2, game.choiceLabels.length);
			game.keyPressed(-2);
			game.choiceMenu.handleInput();
			game.keyPressed(-6);
			game.choiceMenu.handleInput();
			assertEquals("the second answer", 1, var("optionIndex"));
			assertEquals("/answer.s", ScriptRunner.scriptName);
			Play.ticks(3);
			assertEquals(11, GameCanvas.state);
			game.restoreState();
			Play.settle();
			assertEquals("no reward for leaving", 0, GameCanvas.inventory[26]);
			assertEquals(money, game.playerMoney);
			return null;
		}
	}

	public static class Weather implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = Play.newGame();
			Play.settle();
			Play.ticks(8);
			assertTrue(game.particleEmitters.getSize() > 0);
			Particle particle = ((ParticleEmitter) game.particleEmitters.getById(0)).particles[0];
			int y = particle.Y;
			Play.tick();
			assertTrue("kind 1 falls", particle.Y > y);
			ParticleEmitter emitter = new ParticleEmitter(game.effectImages, 2, 0);
			emitter.spawn(0, 0, 0, 0, 1, 1);
			emitter.spawn(1, 0, 0, 0, 1, 100);
			for (int i = 0; i < 10; i++) {
				emitter.update();
			}
			assertFalse("one early death leaves the others going", emitter.done);
			for (int i = 0; i < 100; i++) {
				emitter.update();
			}
			assertTrue("the emitter ends once all are dead", emitter.done);
			return null;
		}
	}
}
