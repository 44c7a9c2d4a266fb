package com.fenroto.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMidlet extends MIDlet {
	public static GameCanvas game;
	public static GameMidlet ir=null;
	boolean ha;
	public GameMidlet() {
		ir=this;
		game = new GameCanvas();
	}
	public void startApp() {
		// startApp is called again after every pause, so the flag makes only the first call show
		// the canvas.
		if (!ha) {
			ha=true;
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
		ir.destroyApp(true);
		ir.notifyDestroyed();
		// Cleared last, so readProperty after exitGame throws a NullPointerException.
		ir = null;
	}
	public   static String readProperty(String p){
		return ir.getAppProperty(p);
	}
}
