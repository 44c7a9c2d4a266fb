package unnamed;

import javax.microedition.lcdui.Image;

import com.fenroto.client.GameMidlet;

/**
 * Test steps' view of the running game: waits for the boot screens, stops the game thread and then
 * ticks the loop by hand, doing what run() does each frame behind update()'s licence check.
 */
class Play {
	static GameCanvas game;

	/** Waits until the game thread has shown the volume screen, then stops the thread. */
	static GameCanvas boot() throws InterruptedException {
		game = GameMidlet.game;
		for (int i = 0; i < 400 && GameCanvas.state != 33; i++) {
			Thread.sleep(25);
		}
		org.junit.Assert.assertEquals(33, GameCanvas.state);
		game.exitRequested = true;
		game.gameThread.join(5000);
		return game;
	}

	/** One frame of run() after update(): the world update and a paint. */
	static void tick() {
		game.updateGame();
		game.paint(Image.createImage(240, 320).getGraphics());
	}

	static void ticks(int n) {
		for (int i = 0; i < n; i++) {
			tick();
		}
	}

	/** Presses the key that KeyMapper stores in slot A for the given key code. */
	static void press(int keyCode) {
		game.keyPressed(keyCode);
	}
}
