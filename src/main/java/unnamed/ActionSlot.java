/*
 * Holds one on-screen actor: its position, facing, current action and frame, and an AnimationSet
 * loaded from static per-sprite tables indexed by spriteId. The movement methods shift posX/posY
 * by step, or by moveStep with wrapping at the tileMap edges. The animate methods map a direction
 * plus the mirrored flag to an action index and advance frameIndex once every frameDelay+1 calls,
 * and draw renders sprite.actions[action].spriteIndices[frameIndex]. The collision helpers test
 * rectangles centred on the sprite canvas, sized boxWidth/boxHeight around the current position or
 * leashWidth/leashHeight around homeX/homeY.
 */
package unnamed;

import com.fenroto.client.GameMidlet;

import javax.microedition.lcdui.Graphics;

public class ActionSlot {
	/**
	 * spriteId must be a valid index into spriteNames, spriteFiles and spriteParams, which must
	 * already be filled, because the sprite is loaded here at once.
	 */
	public ActionSlot(int spid) {
		spriteId=spid;
		initSprite();
	}
        byte layer;
	int spriteId;
	int variant;
	byte direction;// 朝向0上1下2左3右
	boolean active;
	int si6;
	int moveDirection;
	int moveTick;
	int moveTickLimit;
	int priority;
	int lives;
	 public int homeX;
	 public int homeY;
	public int requestedDirection;
	int step;// 步进
	int moveStep;// 行走步进
	int posX;// x坐标
	int posY;// y坐标
	int boundsX;
	int boundsY;
	int boundsWidth;
	int boundsHeight;
	int frameCounter;// 动画计数器
	int frameDelay;// 动画速度
	int stateTime;
	int bubbleAction;
	long startTime;
	long expireTime;
	 static String[] spriteNames;
	 static String[] spriteParams;
	 static String[] spriteFiles;
	String name;// 名称
	String label;
	boolean moved;
	boolean mirrored;
	boolean visible;
	boolean attacking;
	boolean alive;
        String fileName;
	 AnimationSet sprite;// 精灵图
	byte frameIndex;
	byte action;
	int reaimTimer;
	boolean running;
	int poolIndex;
	boolean movable;
	int level;
	int exp;

	 /**
	  * The box defaults to 80x80 and the leash to 120x120, so isOutOfRange allows 60 pixels from
	  * home on each axis.
	  */
	 public int reaimInterval = 2; 
	public int boxWidth = 80;
	public int boxHeight = 80; 
	   public int leashWidth= 120;
	   public int leashHeight = 120;
	   
	 /**
	  * step 8 is used by moveOneStep and moveStep 1 by moveWrapped. With frameDelay 2, the frame
	  * advances on every third animate call.
	  */
	 void initSprite() {
			name = spriteNames[spriteId];
			fileName = spriteFiles[spriteId];
		
		loadSprite();		
		step = 8;
		moveStep = 1;
		frameDelay = 2;
	}
	/**
	 * The parameter string is split on ';'. When splitString returns null, the whole string is
	 * passed on as the only parameter.
	 */
	void loadSprite() {
		String animationName = spriteFiles[spriteId];
		String[] params = GraphicsUtil.splitString(spriteParams[spriteId], ';');
		 if (params == null) {
			params = new String[1];
			params[0] = spriteParams[spriteId];
		}
		 sprite=GameCanvas.loadAnimation(animationName, params);		
		 animationName=null;
		 params=null;
	}
	 
	/**
	 * Until loadSprite runs again, sprite is null, so draw only prints the state and the
	 * size-based checks throw.
	 */
	void release() {
		if (sprite != null) {
			sprite.releaseImages();
			sprite = null;
		}
		action = 0;
		frameIndex = 0;
		frameCounter = 0;
	}

	void draw(Graphics g, int drawx, int drawy) {
		try{
		// An action or frameIndex outside sprite.actions is caught here and the state is printed,
		// so nothing is drawn this frame.
		int spriteIndex=sprite.actions[action].spriteIndices[frameIndex];
		sprite.draw(g,spriteIndex , drawx, drawy);
		}catch(Exception ex){
			ex.printStackTrace();
			System.out.println("sprID="+spriteId);
			System.out.println("currentAction="+action);
			System.out.println("currentFrame="+frameIndex);
			System.out.println("currentDir="+direction);
		}
	}
	/**
	 * All edges are inclusive, so rectangles that only touch count as overlapping; for example,
	 * posX 0 with canvasWidth 32 overlaps a rectangle at fx 32.
	 */
	boolean overlaps(int fx, int fy, int fw, int fh) {
		return posX + sprite.canvasWidth >= fx
				&& posX <= fx + fw
				&& posY + sprite.canvasHeight >= fy
				&& posY <= fy + fh;
	}
	/**
	 * Any value other than the four directions leaves the position unchanged but still sets moved.
	 */
	void moveOneStep(int newdir) {
		moved = true;
		switch (newdir) {
		case GameCanvas.DIR_UP:
			posY -= step;
			break;
		case GameCanvas.DIR_DOWN:
			posY += step;
			break;
		case GameCanvas.DIR_LEFT:
			posX -= step;
			break;
		case GameCanvas.DIR_RIGHT:
			posX += step;
			break;
		}
	}
	// moves one step and wraps around the map edges
	void moveWrapped(int newdir) {
		moved = true;
		switch (newdir) {
		case GameCanvas.DIR_UP:
			posY -= moveStep;
			// Positions wrap between 0 and the map size inclusive; for example, posY 0 moving up
			// by 1 becomes -1 and then jumps to tileMap.height.
			if (posY < 0)
 				posY = GameMidlet.game.tileMap.height;
			break;
		case GameCanvas.DIR_DOWN:
			posY += moveStep;
			if (posY > GameMidlet.game.tileMap.height)
				posY = 0;
			break;
		case GameCanvas.DIR_LEFT:
			posX -= moveStep;
			if (posX < 0)
				posX = GameMidlet.game.tileMap.width;
			break;
		case GameCanvas.DIR_RIGHT:
			posX += moveStep;
			if (posX > GameMidlet.game.tileMap.width)
				posX = 0;
			break;
		}
	}
	/**
	 * Uses actions 4 to 7 for up, down, left and right, and mirrored swaps each pair. Any other
	 * direction keeps the current action.
	 */
	void animateSpecial(int newdir) {
		switch (newdir) {
		case GameCanvas.DIR_UP:
			if (mirrored)
				action = 5;
			else
				action = 4;
			break;
		case GameCanvas.DIR_DOWN:
			if (mirrored)
				action = 4;
			else
				action = 5;
			break;
		case GameCanvas.DIR_LEFT:
			if (mirrored)
				action = 7;
			else
				action = 6;
			break;
		case GameCanvas.DIR_RIGHT:
			if (mirrored)
				action = 6;
			else
				action = 7;
			break;
		}
		// frameCount stays 0 when the action lookup fails, which pins frameIndex to 0 below.
		int frameCount = 0;
		try {
			frameCount = sprite.actions[action].count;
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("sprID=" + spriteId);
			System.out.println("currentAction=" + action);
			System.out.println("currentFrame=" + frameIndex);
			System.out.println("currentDir=" + direction);
		}

		// Example: with frameDelay 2, frameCounter goes 0, 1, 2, and on the next call it resets
		// and frameIndex advances, wrapping after frameCount-1.
		if (frameCount > 1) {
			if (frameCounter < frameDelay)
				frameCounter++;			
			 else {
				frameCounter=0;
				if (frameIndex >= frameCount - 1)
					frameIndex = 0;
				else
					frameIndex++;
			}
		} else
			// single-frame action
			frameIndex = 0;
	}
	/**
	 * Same scheme as animateSpecial but with actions 0 to 3; the counter logic differs only in
	 * comparison order.
	 */
	void animateWalk(int newdir) {
		switch (newdir) {
		case GameCanvas.DIR_UP:
			if (mirrored)
				action = 1;
			else
				action = 0;
			break;
		case GameCanvas.DIR_DOWN:
			if (mirrored)
				action = 0;
			else
				action = 1;
			break;
		case GameCanvas.DIR_LEFT:
			if (mirrored)
				action = 3;
			else
				action = 2;
			break;
		case GameCanvas.DIR_RIGHT:
			if (mirrored)
				action = 2;
			else
				action = 3;
			break;
		}
		int frameCount = 0;
		// In battle frameCount stays 0, so the walk animation holds frame 0.
		if (!(GameMidlet.game.isBattle)) {
			try {
				frameCount = sprite.actions[action].count;
			} catch (Exception ex) {
				ex.printStackTrace();
				System.out.println("sprID=" + spriteId);
				System.out.println("currentAction=" + action);
				System.out.println("currentFrame=" + frameIndex);
				System.out.println("currentDir=" + direction);
			}

		}
		if (frameCount > 1) {
			if (frameCounter < frameDelay)
				frameCounter++;
			else {
				frameCounter=0;
				if (frameIndex < frameCount - 1)
					frameIndex++;
				else
					frameIndex = 0;
			}
		} else
			// single-frame action
			frameIndex = 0;
	}
	// turns to the opposite direction
	void faceOpposite(int newdir) {
		// A value other than the four directions leaves opposite at 0, and 0 is what gets passed
		// on.
		int opposite = 0;
		switch (newdir) {
		case GameCanvas.DIR_UP:
			opposite = GameCanvas.DIR_DOWN;
			break;
		case GameCanvas.DIR_DOWN:
			opposite = GameCanvas.DIR_UP;
			break;
		case GameCanvas.DIR_LEFT:
			opposite = GameCanvas.DIR_RIGHT;
			break;
		case GameCanvas.DIR_RIGHT:
			opposite = GameCanvas.DIR_LEFT;
			break;
		}
		setDirection(opposite);
		animateWalk(opposite);
	}
	void setDirection(int newdir) {
		// The value is written to script variable variableNames[9] before anything else. Values
		// below 4 are facings, while 4 and above become the action with frame 0, but frameCounter
		// is kept, unlike in setAction.
		ScriptRunner.setVariable(ScriptRunner.variableNames[9], newdir);
		if (newdir < 4) {
			direction = (byte) newdir;
		} else {
			action = (byte) newdir;
			frameIndex = 0;
		}
	}
	void setAction(int newaction) {
		// Unlike setDirection, this also clears frameCounter and attacking, so the new action
		// starts a full delay cycle.
		action = (byte) newaction;
		frameIndex = 0;
		frameCounter = 0;
		attacking = false;
	}

	
	 
	public boolean collidesWith(ActionSlot other) {

		int boxX = 0, boxY = 0, boxW = 0, boxH = 0;
	 
			
				// The box is centred on this sprite's canvas; for example, canvasWidth 48 with
				// boxWidth 80 gives (48-80)>>1 = -16, so the box starts 16 pixels left of posX. It
				// is tested against the other actor's whole canvas.
				boxX = this.posX + ((this.sprite.canvasWidth - this.boxWidth) >>1);
				boxY = this.posY + ((this.sprite.canvasHeight - this.boxHeight) >>1);
				boxW = this.boxWidth; boxH = this.boxHeight;
			
		return GraphicsUtil.rectsIntersect( boxX,  boxY,  boxW,  boxH,
				other.posX,  other.posY,  other.sprite.canvasWidth,  other.sprite.canvasHeight);

	}

	 
	public boolean collidesWithLeash(ActionSlot other) {
		 
		// Same centring as collidesWith, but around homeX/homeY and using this actor's canvas
		// size.
		return GraphicsUtil.rectsIntersect(this.homeX + ((this.sprite.canvasWidth - this.leashWidth) >>1),  this.homeY + (( this.sprite.canvasHeight - this.leashHeight) >>1),  this.leashWidth,  this. leashHeight,
				other.posX,  other.posY,  other.sprite.canvasWidth,  other.sprite.canvasHeight);
	}
   
	public boolean isOutOfRange() {
		// Compares the top-left position with home. Example: homeX 100 and posX 161 give 61 > 60
		// with the default leash, so the actor is out of range.
		return Math.abs(this.posX - this.homeX) > (this.leashWidth>> 1) || Math.abs( this.posY - this.homeY) > (this.leashHeight >> 1);
	}

	 public void faceTowards(int targetX,int targetY) {
		 int centerX=this.posX + (this.sprite.canvasWidth >>1);
		 int centerY=this.posY + (this.sprite.canvasHeight >>1);
		 // Horizontal facing wins only when the x gap is strictly larger, so ties face up or down.
		 // A target at the same height or above gives UP.
		 if (Math.abs(targetX - centerX) > Math.abs(targetY - centerY))
				if (centerX > targetX)
					this.setDirection(GameCanvas.DIR_LEFT);
				else
					this.setDirection(GameCanvas.DIR_RIGHT);
			else
				if (targetY > centerY)
					this.setDirection(GameCanvas.DIR_DOWN);
				else
					this.setDirection(GameCanvas.DIR_UP);
	 
	 
	 }
}
