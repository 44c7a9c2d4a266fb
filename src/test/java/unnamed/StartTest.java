/*
 * Checks that a normal start reaches the volume screen (state 33) within 400 polls of 25 ms, about
 * ten seconds, that the game thread is still alive 200 ms later, and that a 240×320 frame paints.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.fenroto.client.GameMidlet;

public class StartTest {
	@Test
	public void startShowsTheVolumeScreen() throws Exception {
		Host.run(Steps.class);
	}

	public static class Steps implements Callable<Object> {
		public Object call() throws Exception {
			GameCanvas game = GameMidlet.game;
			for (int i = 0; i < 400 && GameCanvas.state != 33; i++) {
				Thread.sleep(25);
			}
			assertEquals(33, GameCanvas.state);
			Thread.sleep(200);
			assertTrue("the game thread runs on", game.gameThread.isAlive());
			game.paint(Image.createImage(240, 320).getGraphics());
			return null;
		}
	}
}
