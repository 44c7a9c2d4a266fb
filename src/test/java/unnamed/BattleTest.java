/*
 * Runs battle scenarios inside the emulated MIDlet. Each JUnit method hands a Callable class to
 * Host.run, whose call() drives the live GameCanvas and BattleScene. It does this through static
 * helpers that load the monster script, send key codes, call handleInput and tick frames by hand.
 * Most scenarios start the same scripted battle, then overwrite stats, inventory or battle fields
 * directly to force one case. The cases are damage ranges, command costs, automatic turns, random
 * encounters, level-ups, defeat, buff removal, enemy healing and result messages. Every wait loop
 * has a fixed tick cap, so a stuck battle fails on the next assertion instead of hanging.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class BattleTest {
	@Test
	public void aScriptedBattleIsFoughtAndWon() throws Exception {
		Host.run(Win.class);
	}

	@Test
	public void damageAndCriticalHits() throws Exception {
		Host.run(Damage.class);
	}

	@Test
	public void commandsCheckMagicAngerAndEscape() throws Exception {
		Host.run(Commands.class);
	}

	@Test
	public void autoAttackHealThenAttackAndPartyItems() throws Exception {
		Host.run(Turns.class);
	}

	@Test
	public void theRoamingEnemyStartsARandomBattleThatCanBeFled() throws Exception {
		Host.run(RandomBattle.class);
	}

	@Test
	public void experiencePastTheThresholdRaisesTheLevel() throws Exception {
		Host.run(LevelUp.class);
	}

	@Test
	public void defeatRunsTheEndScript() throws Exception {
		Host.run(Defeat.class);
	}

	@Test
	public void statChangesWearOffOnceAndLeaveWithTheBattle() throws Exception {
		Host.run(StatChanges.class);
	}

	@Test
	public void theStoryEnemyHealsItselfByItsScript() throws Exception {
		Host.run(EnemyHeal.class);
	}

	@Test
	public void aWinWithMessagesButNoLevelUpShowsThem() throws Exception {
		Host.run(WinMessages.class);
	}

	/** Starts the scripted battle against the monster, as its script does. */
	static BattleScene startBattle() throws InterruptedException {
		GameCanvas game = Play.newGame();
		game.scriptRunner.loadScript("/monster.s");
		Play.ticks(2);
		// The script needs two frames before the canvas reaches state 15, which the fight loop
		// below waits on.
		assertEquals(15, GameCanvas.state);
		return game.battle;
	}

	/** Fights until the battle screen closes, choosing the given command on every turn. */
	static void fight(int command) {
		GameCanvas game = Play.game;
		// The 3000-frame cap ends the loop even if the battle never closes, leaving the caller's
		// assertion to fail.
		for (int i = 0; i < 3000 && GameCanvas.state == 15; i++) {
			if (BattleScene.state == 1) {
				// Key -2 is sent command times, each followed by handleInput, before the key -6
				// below; with command 0 only -6 is sent.
				for (int k = 0; k < command; k++) {
					game.keyPressed(-2);
					game.battle.handleInput();
				}
			}
			// Sending key -6 in both state 1 and state 2 on every frame lets the fight advance
			// with no other input.
			if (BattleScene.state == 1 || BattleScene.state == 2) {
				game.keyPressed(-6);
				game.battle.handleInput();
			}
			Play.tick();
		}
	}

	/** The first line of the message on screen. */
	static String message() {
		// Checking for state 11 first makes a missing message fail here, instead of returning
		// stale panel text.
		assertEquals(11, GameCanvas.state);
		return GameCanvas.messagePanelLines[0];
	}

	public static class Win implements Callable<Object> {
		public Object call() throws Exception {
			BattleScene battle = startBattle();
			GameCanvas game = Play.game;
			int money = game.playerMoney;
			int swords = GameCanvas.inventory[0];
			assertTrue(game.isBattle);
			fight(0);
			assertEquals(18, GameCanvas.state);
			assertFalse(game.isBattle);
			Play.ticks(3);
			assertEquals("the win script's message shows", 11, GameCanvas.state);
			// Ten payments of 120 gold each, added to the money held before the fight.
			assertEquals("the story enemy's gold grows by a fifth and is paid ten times", money + 10 * 120, game.playerMoney);
			assertEquals("a story battle rewards item 0", swords + 1, GameCanvas.inventory[0]);
			assertEquals("the first win levels the party up", 2, GameCanvas.stats[0][8]);
			assertEquals("the win script runs", "/win.s", ScriptRunner.scriptName);
			assertFalse("the hero is free to walk again", game.npcEncounterActive);
			return null;
		}
	}

	public static class Damage implements Callable<Object> {
		public Object call() throws Exception {
			BattleScene battle = startBattle();
			battle.activeUnit = 0;
			battle.targetUnit = 0;
			GameCanvas.stats[0][2] = 100;
			battle.enemies[0].stats[3] = 10;
			// With stats[0][4] at -1, every roll in the first loop must land in the plain range;
			// at 100, every roll in the second loop must land in the critical range.
			GameCanvas.stats[0][4] = -1;
			for (int i = 0; i < 20; i++) {
				battle.calcDamage(0);
				// Attack 100 less defence 10 is 90, and ten percent either way gives 81 to 99. The
				// bounds 91-10 = 81 and 109-9 = 100 allow one more at the top.
				assertTrue("attack less defence, give or take ten percent: " + battle.damageAmount,
						battle.damageAmount >= 91 - 10 && battle.damageAmount <= 109 - 9);
			}
			GameCanvas.stats[0][4] = 100;
			for (int i = 0; i < 20; i++) {
				battle.calcDamage(0);
				// The same 81 to 100 range times 9/5 in integer arithmetic gives 145 to 180.
				assertTrue("a critical hit adds four fifths: " + battle.damageAmount,
						battle.damageAmount >= 81 * 9 / 5 && battle.damageAmount <= 100 * 9 / 5);
			}
			GameCanvas.stats[0][4] = -1;
			battle.enemies[0].stats[3] = 1000;
			battle.calcDamage(0);
			// Defence 1000 is far above attack 100, yet damage must still be between 1 and 19.
			assertTrue("a hit the defence absorbs still lands: " + battle.damageAmount,
					battle.damageAmount >= 1 && battle.damageAmount <= 19);
			return null;
		}
	}

	public static class Commands implements Callable<Object> {
		public Object call() throws Exception {
			BattleScene battle = startBattle();
			GameCanvas game = Play.game;
			battle.activeUnit = 0;
			battle.createActionMenu();
			battle.setState(1);

			// With nothing in stats[0][1], the skill is refused; with 50 it starts and its cost is
			// taken from that same field.
			GameCanvas.stats[0][1] = 0;
			battle.handleMenuChoice(1);
			assertEquals(6, BattleScene.state);
			game.keyPressed(-6);
			battle.handleInput();
			assertEquals("灵力不足，无法使用该技能！", message());
			game.restoreState();
			GameCanvas.stats[0][1] = 50;
			game.keyPressed(-6);
			battle.handleInput();
			assertEquals("the skill starts", 7, BattleScene.state);
			assertEquals("its cost is paid", 50 - BattleScene.getSkillField(0, 4), GameCanvas.stats[0][1]);

			battle.createActionMenu();
			battle.setState(1);
			// 99 is refused and 100 accepted, so the anger command needs at least 100 in
			// stats[0][5].
			GameCanvas.stats[0][5] = 99;
			battle.handleMenuChoice(2);
			assertEquals("怒气值不足", message());
			game.restoreState();
			GameCanvas.stats[0][5] = 100;
			battle.handleMenuChoice(2);
			assertEquals("the anger strike rushes in", 3, BattleScene.state);
			assertTrue(battle.angerMode);

			// Choice 5 is tried while still in the story battle, which answers with a message
			// instead of leaving.
			battle.handleMenuChoice(5);
			assertEquals("a story battle cannot be fled", "无法撤退！", message());
			return null;
		}
	}

	/** Ticks until a player's turn opens the menu (state 1) or starts an attack (3 or 4). */
	static int nextPlayerTurn() {
		// Capped at 100 frames; the state it stopped in is returned so callers can assert on it.
		for (int i = 0; i < 100 && BattleScene.state != 1 && BattleScene.state != 3 && BattleScene.state != 4; i++) {
			Play.tick();
		}
		return BattleScene.state;
	}

	public static class Turns implements Callable<Object> {
		public Object call() throws Exception {
			BattleScene battle = startBattle();
			GameCanvas game = Play.game;
			Monster enemy = battle.enemies[0];
			// Raising both the enemy's stats[0] and stats[6] to 1000 keeps repeated automatic hits
			// from ending the battle early.
			enemy.stats[0] = enemy.stats[6] = 1000;

			// 自动: the next turn attacks by itself until the right soft key
			assertEquals(1, nextPlayerTurn());
			battle.handleMenuChoice(3);
			// The -1 sentinel means a positive value afterwards can only come from a new damage
			// calculation.
			battle.damageAmount = -1;
			assertTrue("the unit attacks without the menu", nextPlayerTurn() != 1);
			assertTrue("with its own damage", battle.damageAmount > 0);
			game.keyPressed(-7);
			battle.handleInput();
			Play.ticks(20);
			assertEquals("the right soft key gives the menu back", 1, nextPlayerTurn());

			// a heal, then 攻击: the hit takes its damage off
			battle.currentCommand = 4;
			battle.parseCommandType();
			// Ruling out a critical makes the damage recorded at the menu choice exactly what the
			// enemy loses by the time state 0 is reached.
			GameCanvas.stats[battle.activeUnit][4] = -1;
			battle.handleMenuChoice(0);
			int hp = enemy.stats[0];
			int damage = battle.damageAmount;
			for (int i = 0; i < 50 && BattleScene.state != 0; i++) {
				Play.tick();
			}
			assertEquals(hp - damage, enemy.stats[0]);

			// a party item ends the turn
			assertEquals(1, nextPlayerTurn());
			int unit = battle.activeUnit;
			// The first -6 picks the only bag entry and the second confirms it. Afterwards the one
			// unit must be gone, the unit's gauge zero and no message box left open.
			GameCanvas.inventory[29] = 1;
			battle.openItemMenu();
			game.rowCursor = 0;
			game.keyPressed(-6);
			battle.handleInput();
			game.keyPressed(-6);
			battle.handleInput();
			assertEquals("the turn ends", 0, BattleScene.state);
			assertEquals("one unit serves the whole party", 0, GameCanvas.inventory[29]);
			assertEquals(0, battle.playerGauges[unit]);
			assertEquals(null, game.messageBox);
			return null;
		}
	}

	public static class RandomBattle implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = Play.newGame();
			ActionSlot enemy = game.scriptRunner.findActorByName("yao");
			GameCanvas.hero.posX = enemy.posX;
			// The hero starts 20 pixels above the roaming actor and walks with direction 1 until
			// the battle state appears, at most 20 frames.
			GameCanvas.hero.posY = enemy.posY - 20;
			for (int i = 0; i < 20 && GameCanvas.state != 15; i++) {
				Play.walk(1);
			}
			assertEquals("/wild.s", ScriptRunner.scriptName);
			BattleScene battle = game.battle;
			assertTrue(battle.randomEncounter);
			assertTrue("two or three from the map's pool", battle.enemyTotal >= 2 && battle.enemyTotal <= 3);
			assertEquals(3, battle.enemies[1].typeIndex);
			for (int i = 0; i < 50 && GameCanvas.state == 15; i++) {
				battle.activeUnit = 0;
				// A failed escape shows a message in state 11, which restoreState clears so the
				// next attempt can run. 50 tries make four-in-five odds all but certain to
				// succeed.
				battle.handleMenuChoice(5);
				if (GameCanvas.state == 11) {
					game.restoreState();
				}
			}
			assertEquals("escape succeeds four times in five", 18, GameCanvas.state);
			assertFalse(game.npcEncounterActive);
			return null;
		}
	}

	public static class LevelUp implements Callable<Object> {
		public Object call() throws Exception {
			BattleScene battle = startBattle();
			GameCanvas.roleBonus[0][0] = 0;
			// Experience starts at 0 with a threshold of 150. The first grant of 100 stays below
			// it at level 1; the second reaches 200, which passes it to level 2 and sets the next
			// threshold to 200.
			GameCanvas.roleBonus[0][1] = 150;
			battle.fixedExp = 100;
			battle.battleWon = true;
			battle.grantRewards();
			assertEquals(1, GameCanvas.stats[0][8]);
			assertEquals(100, GameCanvas.roleBonus[0][0]);
			int maxHp = GameCanvas.stats[0][6];
			battle.grantRewards();
			assertEquals("the threshold is reached", 2, GameCanvas.stats[0][8]);
			assertEquals("the next threshold is the one for the level left", 200, GameCanvas.roleBonus[0][1]);
			assertTrue("stats grow", GameCanvas.stats[0][6] > maxHp);
			GameCanvas.stats[0][8] = 51;
			// Level 51 is past the ordinary range, and levelUp must still raise it to 52 with a
			// positive next threshold.
			Play.game.levelUp(0);
			assertEquals("past level 50 a bought level-up still counts", 52, GameCanvas.stats[0][8]);
			assertTrue(GameCanvas.roleBonus[0][1] > 0);
			return null;
		}
	}

	public static class StatChanges implements Callable<Object> {
		public Object call() throws Exception {
			BattleScene battle = startBattle();
			GameCanvas game = Play.game;
			Monster enemy = battle.enemies[0];
			int defence = enemy.stats[3];
			enemy.stats[3] += 10;
			enemy.statChanges[1] = 10;
			battle.tickEnemyStatus(0);
			// The change is ticked twice, and the defence must drop by 10 only once.
			battle.tickEnemyStatus(0);
			assertEquals("a run-out defence change is taken off once", defence, enemy.stats[3]);

			// 大还丹 as a battle buff: half the defence more for two turns
			GameCanvas.itemStats[28][3] = 1;
			GameCanvas.itemStats[28][4] = 2;
			// Field 10 at 50 gives half the defence again. For example, 40 becomes 40 * 3 / 2 =
			// 60. resetBattle and cleanupBattle must each take it back without touching
			// stats[0][1].
			GameCanvas.itemStats[28][10] = 50;
			int[] hero = GameCanvas.stats[0];
			int mp = hero[1];
			int heroDefence = hero[3];
			game.applyItemEffect(0, 28);
			assertEquals(heroDefence * 3 / 2, hero[3]);
			battle.resetBattle();
			assertEquals("the revive takes the buff back off", heroDefence, hero[3]);
			assertEquals(mp, hero[1]);
			game.applyItemEffect(0, 28);
			battle.cleanupBattle();
			assertEquals("the battle's end takes it back off", heroDefence, hero[3]);
			assertEquals(mp, hero[1]);
			return null;
		}
	}

	public static class EnemyHeal implements Callable<Object> {
		public Object call() throws Exception {
			BattleScene battle = startBattle();
			Monster enemy = battle.enemies[0];
			enemy.stats[6] = 10000;
			enemy.stats[0] = 1000;
			battle.encounterId = enemy.typeIndex;
			battle.healAmount = 300;
			battle.maxSpecial = 1;
			battle.targetMode = 1;
			battle.lowHpPercent = 50;
			battle.skillChance = 100;
			// HP 1000 of 10000 is 10 percent, under the 50 percent threshold. The loop answers
			// each menu with choice 0 until state 13 or 300 frames.
			battle.enemySkillIds = new int[] {0};
			for (int i = 0; i < 300 && BattleScene.state != 13; i++) {
				if (BattleScene.state == 1) {
					battle.handleMenuChoice(0);
				}
				Play.tick();
			}
			assertEquals(13, BattleScene.state);
			assertEquals("below half its HP it heals instead of rolling a skill", 4, battle.currentCommand);
			assertEquals("by the script's amount", 300, battle.damageAmount);
			return null;
		}
	}

	public static class WinMessages implements Callable<Object> {
		public Object call() throws Exception {
			BattleScene battle = startBattle();
			// Thresholds of 1000 against 1 experience rule out a level-up, so only the queued
			// message can fill the result menu.
			GameCanvas.roleBonus[0][1] = GameCanvas.roleBonus[1][1] = 1000;
			battle.fixedExp = 1;
			battle.battleWon = true;
			BattleScene.pendingMessages.add("士气大振");
			battle.grantRewards();
			for (int i = 0; i < 1000 && GameCanvas.state == 15; i++) {
				// Result messages are stepped up to 1000 times or until the battle state ends; not
				// finding the queued text fails the test below.
				battle.updateResultMessages();
				if (battle.resultMenu != null && battle.resultMenu.items[0].equals("士气大振")) {
					return null;
				}
			}
			throw new AssertionError("the extra message never showed");
		}
	}

	public static class Defeat implements Callable<Object> {
		public Object call() throws Exception {
			BattleScene battle = startBattle();
			battle.enemies[0].stats[2] = 10000;
			battle.enemies[0].stats[0] = battle.enemies[0].stats[6] = 10000;
			GameCanvas.stats[0][0] = 1;
			// An enemy with 10000 attack and HP against a party at 1 HP each makes defeat certain
			// before fight's frame cap.
			GameCanvas.stats[1][0] = 1;
			fight(0);
			assertEquals("defeat runs the end script", "/end.s", ScriptRunner.scriptName);
			Play.ticks(3);
			// Three frames after the end script starts, the leader's stats[0][0] must be back up
			// to stats[0][6].
			assertEquals("which heals the party", GameCanvas.stats[0][6], GameCanvas.stats[0][0]);
			return null;
		}
	}
}
