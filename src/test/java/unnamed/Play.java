package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import com.fenroto.client.GameMidlet;

/**
 * Test steps' view of the running game: waits for the boot screens, stops the game thread and then
 * ticks the loop by hand, calling what run() and update() would call behind the licence check.
 */
class Play {
	static GameCanvas game;

	/** Waits until the game thread has shown the volume screen, then stops the thread. */
	static GameCanvas boot() throws InterruptedException {
		game = GameMidlet.game;
		// Waits up to 400 * 25 ms, 10 seconds, for the volume screen (state 33).
		for (int i = 0; i < 400 && GameCanvas.state != 33; i++) {
			Thread.sleep(25);
		}
		assertEquals(33, GameCanvas.state);
		// The thread must have ended before the tests tick by hand, or two loops would update the
		// same game.
		game.exitRequested = true;
		game.gameThread.join(5000);
		// Ending the thread destroyed the MIDlet, which closed the music and hid the canvas:
		// resume as update() does on the pause screen.
		game.loadMusic(1);
		GameCanvas.state = GameCanvas.mode;
		return game;
	}

	/** Boots, leaves the volume screen for the title and starts a new game up to the first map. */
	static GameCanvas newGame() throws InterruptedException {
		boot();
		game.loadMenuImages();
		game.loadGameData(false, 0);
		game.startGame(false, 0);
		untilMap();
		return game;
	}

	/** Ticks the loading gauge until its script has built the map and handed it to the player. */
	static void untilMap() {
		// A 100-frame cap turns a stuck load into a failed assertion.
		for (int i = 0; i < 100 && GameCanvas.state != 18; i++) {
			tick();
		}
		assertEquals(18, GameCanvas.state);
	}

	/** One frame of run() after update(): the world update and a paint. */
	static void tick() {
		game.updateGame();
		// Paints on a 240 by 320 image so drawing code runs as on the device.
		game.paint(Image.createImage(240, 320).getGraphics());
	}

	static void ticks(int n) {
		for (int i = 0; i < n; i++) {
			tick();
		}
	}

	/** Holds a direction key on the map for one frame, as update() does in state 18. */
	static void walk(int dir) {
		GameCanvas.hero.setDirection(dir);
		GameCanvas.upHeld = dir == 0;
		GameCanvas.downHeld = dir == 1;
		GameCanvas.leftHeld = dir == 2;
		GameCanvas.rightHeld = dir == 3;
		tick();
		// Releasing after the frame makes each call one step only.
		game.keyReleased(0);
	}

	/** Runs the script engine until the running script is done and the map takes input again. */
	static void settle() {
		// A 200-frame cap turns a script that never finishes into a failed assertion.
		for (int i = 0; i < 200 && ScriptRunner.state != 5; i++) {
			tick();
		}
		assertEquals(5, ScriptRunner.state);
	}
}
