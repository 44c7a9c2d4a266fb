/*
 * Creates the one game canvas when the MIDlet is built and shows it on the first startApp. The
 * static instance lets other code read application properties and exit the game, and exiting
 * closes the music player first.
 */
package com.fenroto.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMidlet extends MIDlet {
	public static GameCanvas game;
	public static GameMidlet instance=null;
	boolean canvasShown;
	public GameMidlet() {
		instance=this;
		game = new GameCanvas();
	}
	public void startApp() {
		// canvasShown makes setCurrent run only on the first start, so a resume after pauseApp
		// does not set the display again.
		if (!canvasShown) {
			canvasShown=true;
			Display.getDisplay(this).setCurrent(game);
		}
		
	}
	public void pauseApp() {
	}
	public void destroyApp(boolean unconditional) {
	}
	public static void exitGame() {
		if (GameCanvas.musicPlayer != null) {
			GameCanvas.musicPlayer.close();
			GameCanvas.musicPlayer = null;
		}
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	public   static String readProperty(String key){
		return instance.getAppProperty(key);
	}
}
