/*
 * Plays one action of an AnimationSet chosen by spriteId from static name and parameter tables. It
 * draws the current frame anchored at its bottom centre on drawX/drawY, and release frees the
 * images and resets the counters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteEffect {
	int spriteId;
	AnimationSet sprite;
	FrameData actionSet;
	byte frameIndex;
	int actionIndex;
	int animTimer;
	int drawX;
	int drawY;
	 static String[] animationNames;
	 static String[] sheetParams;
	 static String[] skillNames;
	 static String[] skillDescriptions;
	public SpriteEffect(int spid, int action) {
		spriteId = spid;
		loadSprite();
		// action must index sprite.actions, and loadSprite must already have set sprite, or the
		// constructor throws.
		actionSet = sprite.actions[action];
		actionIndex = action;

	}
	/**
	 * newAction must index sprite.actions or this throws; frameIndex resets but animTimer is kept.
	 */
	public void setAction(int newAction) {
		actionSet = sprite.actions[newAction];
		actionIndex = newAction;
		frameIndex = 0;
	}
	void loadSprite() {
		// Uses the same ';' split as ActionSlot, with the whole string as the only parameter when
		// the split returns null.
		String[] params = GraphicsUtil.splitString(sheetParams[spriteId], ';');
		if (params == null) {
			params = new String[1];
			params[0] = sheetParams[spriteId];
		}
		sprite = GameCanvas.loadAnimation(animationNames[spriteId],
				params);
		 params=null;
	}

	// draws the current frame centered horizontally on drawX, bottom on drawY
	void draw(Graphics g) {
		try{
		 
		int cv=actionSet.spriteIndices[frameIndex];
		 // Example: canvasWidth 40, canvasHeight 60 and a drawX/drawY of 100/200 draw at 80/140.
		 int sx = drawX - (sprite.canvasWidth >> 1);
			int sy = drawY - sprite.canvasHeight;
			sprite.draw(g,cv , sx, sy);
		}catch(Exception ex){
			ex.printStackTrace();
			System.out.println(spriteId);
			System.out.println(actionIndex);
			System.out.println(frameIndex);
		}
	}
	 


	void release() {
		if (sprite != null) {
			sprite.releaseImages();
			sprite = null;
		}
		actionIndex = 0;
		frameIndex = 0;
		animTimer = 0;
	}
}
