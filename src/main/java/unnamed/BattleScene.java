/*
 * Runs a turn-based battle as a state machine driven by the static byte state. update advances one
 * tick: state 0 fills each living unit's action gauge by its stat 4. When a gauge passes its
 * threshold, the player's action menu opens, auto attack starts, or enemyAi picks the enemy's
 * move. Later states move sprites toward their targets, play attack and skill effects, show damage
 * and walk units back to their slots. paint draws the scene for the current state, handleInput
 * routes keys to the menus and target selection, and setState records previousState and resets
 * frame, the counter most timed steps use. Health actually changes inside paintDamageText and
 * paintPlayerDamage, which paint calls in states 8 and 9, so painting in those states has side
 * effects. setupBattle loads images and units, grantRewards and updateResultMessages page through
 * the results, and cleanupBattle releases everything and reloads the map actors.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Much of the battle state is static (state, previousState, players, the position tables,
 * skillData), so every instance reads and writes the same values.
 */
public class BattleScene
{
/** 绘制战斗画面 */
	void paint(Graphics g)
	{		
		// The clip covers the full 240 width and only the background's height, so units and
		// effects drawn below are cut off at the bottom edge of the scene; later overlays widen it
		// again where they need the whole screen.
		g.setClip(0,0,240,sceneBackground.getHeight());
		
		// The tint colour is used only by the fillRect that replaces the background when
		// hideBackground is set; blue wins over red and red over white. With no tint flag,
		// fillRect uses whatever colour was last set.
		if(tintBlue)g.setColor(GameCanvas.colorBlue);		
		else if(tintRed)g.setColor(GameCanvas.colorRed);		
		else if(tintWhite)g.setColor(GameCanvas.colorWhite);
		
		//绘制背景
		if(!hideBackground)
		{
			if(shakeScreen)
			{
				// While shaking, the background alternates 5 pixels down on even frames and 5
				// pixels up on odd frames, which makes the jitter.
				if(frame%2==0)g.drawImage(sceneBackground, 0, 5, 0);
				else g.drawImage(sceneBackground, 0, -5, 0);
			}
			else g.drawImage(sceneBackground, 0, 0, 0);
			// With the argument order used elsewhere in this class (source x, y, width, height,
			// transform, destination x, y), this copies the 5-row strip at row 240 of the
			// background onto its last 5 rows.
			GraphicsUtil.drawRotatedImage(g, sceneBackground, 0, 24*10, sceneBackground.getWidth(), 5, 0,0, sceneBackground.getHeight()-5);	
		}
		else g.fillRect(0,0,240,320);
		
		
		g.setFont(GameCanvas.smallFont);
		// Gauges are painted before the units, so the sprites overlap the gauge markers.
		paintActionGauges(g);
		
		
		//绘制敌人		
		for (int i = 0; i < enemyTotal; i++)
		{
			// In state 11 the acting enemy is skipped here and drawn after every player, so it
			// appears on top of the unit it attacks.
			if (state != 11 || i != activeUnit)
			{
				// A dead enemy keeps being drawn until its animation finishes, so the death
				// animation plays out before it vanishes.
				if (!enemies[i].dead || !enemies[i].animFinished)enemies[i].draw(g);
				
				//绘制技能效果
				if (enemies[i].hasEffect)
				{					
					if(enemies[i].animState==3)enemyEffects[i].draw(g);
				}
			}
		}
		
		for(int i = 0;i<players.length;++i)
		{
			//绘制玩家
			if(state != 11||i != targetUnit)
			{
				players[i].draw(g);
				
				//绘制技能效果
				if (players[i].hasEffect)
				{
					// Player effects show in animation state 3, the normal effect attack, and 6,
					// which state 17 uses for the anger attack.
					if(players[i].animState==3||players[i].animState==6)playerEffects[i].draw(g);
				}
			}
		}
		
		// Drawing the target first and the attacker last keeps the attacking enemy and its effect
		// above every other unit during state 11.
		if(state == 11)
		{
			//绘制玩家
			players[targetUnit].draw(g);
			//绘制敌人
			enemies[activeUnit].draw(g);
			//绘制技能效果
			if(enemies[activeUnit].hasEffect)
			{
				if(enemies[activeUnit].animState==3)enemyEffects[activeUnit].draw(g);
			}
		}
		
		//绘制底部玩家信息
		paintPlayerStatus(g);
		
		switch(state)
		{
		// The item menu draws its frame and bag list over the scene, then calls game.drawEmpty.
		case 18:
			paintItemMenu(g);
			game.drawEmpty(g);
			break;
		case 1:
			actionMenu.paint(g);
			break;
		case 2://选择目标图标
			// The arrow is centred on the target's slot x and sits just above the sprite, lifted
			// by the first sprite's bounding-box height plus the arrow's own height.
			// targetsOwnSide picks the party slots instead of the enemy slots.
			if (targetsOwnSide)
				GameCanvas.drawClippedImage(
						g,
						GameCanvas.arrowDown,
						partyPositions[targetUnit][0] - (GameCanvas.arrowDown.getWidth() >> 1),
						partyPositions[targetUnit][1] - players[targetUnit].sprite.sprites[0].boundingBox.height
								- GameCanvas.arrowDown.getHeight(), 0, 0,
						GameCanvas.arrowDown.getWidth(), GameCanvas.arrowDown.getHeight());
			else
				GameCanvas.drawClippedImage(
						g,
						GameCanvas.arrowDown,
						enemyPositions[targetUnit][0] - (GameCanvas.arrowDown.getWidth() >> 1),
						enemyPositions[targetUnit][1] - enemies[targetUnit].sprite.sprites[0].boundingBox.height
								- GameCanvas.arrowDown.getHeight(), 0, 0,
						GameCanvas.arrowDown.getWidth(), GameCanvas.arrowDown.getHeight());
			game.drawEmpty(g);
			break;
		case 3:
			break;
		case 5:
			break;
		case 4://暴击闪屏
			// When powerUp is set, frame<5 with frame%3==1 lets only frames 1 and 4 fill the whole
			// screen white, giving two flashes.
			if(powerUp)
			{
				if(frame<5&&frame%3==1)
				{
					g.setColor(GameCanvas.colorWhite);
					g.setClip(0,0,240,320);
					g.fillRect(0,0,240,320);
				}
			}
			break;
		case 6:
			skillMenu.paint(g);
			// The skill description sits in a tiled frame at (120,115), 110 by 100, and the
			// message box text is drawn inside it.
			GameCanvas.drawTiledFrame(
					g,
					GameCanvas.bgFrame,
					120,
					115,
					110,
					100, 3, false);
			if(game.messageBox!=null)game.messageBox.draw(g,125,125,65535,-1);
			game.drawEmpty(g);	
			break;
		case 7://绘制技能效果
		case 13://绘制技能效果
			// state is passed through so paintEffect can tell a player skill (7) from an enemy
			// skill (13) and draw on the right side.
			paintEffect(g, state);	
			break;
		case 8://绘制伤害值
			paintDamageText(g);
			break;
		// default sits before case 9, but a switch still matches case 9 by its label, so the order
		// here has no effect.
		default : break;
		case 9://绘制玩家掉血
			paintPlayerDamage(g);
			break;
		case 17:
			//进入暴走状态后闪屏
			if(powerUp)
			{
				// When powerUp is set the screen flashes white on frames 6 and 7, on 21 and 22,
				// and from 36 on every frame with frame%3==1 (37, 40, 43 and so on).
				if((frame>5&&frame<8)||(frame>20&&frame<23)||(frame>35&&frame%3==1))
				{
					g.setColor(GameCanvas.colorWhite);
					g.setClip(0,0,240,320);
					g.fillRect(0,0,240,320);
				}
			}
			break;
		case 15:
			//绘制战斗结果
			if(resultMenu!=null)
			{
				// drawFrame is set again on every paint, so the result menu is framed however it
				// was built.
				resultMenu.drawFrame=true;
				resultMenu.paint(g);
			}
			break;
		}
		
		//绘制边框
		GameCanvas.drawNineSlice(g, GameCanvas.gmBgFrame, 0,0,240,256,9);
		
		// The hint blinks: it shows on frames 0 to 4 of every 10.
		if(autoAttack&&frame%10<5)
		{
			String hint = "右软键取消自动攻击";
			// The minus binds tighter than the shift, so x is (240-width)/2 and the hint is
			// centred; y sits 32 pixels above the last text line of the screen.
			GameCanvas.drawOutlinedString(g,hint,240-GameCanvas.smallFont.stringWidth(hint)>>1,320-GameCanvas.fontHeight-32,-1,GameCanvas.colorRed,GameCanvas.smallFont);
		}
	}					
	void paintItemMenu(Graphics g)
	{
		GameCanvas.drawTiledFrame(g, GameCanvas.bgFrame, GameCanvas.panelX, GameCanvas.baseY, GameCanvas.panelWidth, 160, 0, false);
		game.paintBagList(g, GameCanvas.baseY+3, 6);
	}
		
	/** 绘制掉血画面 */
	void paintDamageText(Graphics g)
	{
		// If neither isHealing nor isDamaging is set, the text stays empty with colour 0; if both
		// are set, the damage text wins because it is assigned second.
		String text="";
		int color=0;
		if(isHealing)
		{
			text = "+"+damageAmount;
			color = GameCanvas.colorGreen;
		}
		if(isDamaging)
		{
			text = "-"+damageAmount;
			color = GameCanvas.colorRed;
		}
		
		// Half the text width centres the number over the target's slot.
		int halfWidth = GameCanvas.smallFont.stringWidth(text)>>1;
		int halfAmount = damageAmount/2;		
		// With targetsAll each living enemy in turn gets the text and the HP change. Without it,
		// the body only uses targetUnit and returns at the end of the first living index, so one
		// target is processed.
		for (int i = 0; i < enemyTotal; i++)
		{
			if (enemies[i].dead)continue;
			int textX ,textY;
			if(targetsAll)
				targetUnit = i;
			// The number sits above the sprite, raised by the first sprite's bounding-box height.
			textX = enemyPositions[targetUnit][0]-halfWidth;
			textY = enemyPositions[targetUnit][1]-enemies[targetUnit].sprite.sprites[0].boundingBox.height;	
			
			if(isHealing)
			{				
				// Healing is added in pieces. While frame<3, each call adds halfAmount, half the amount.
				// After that, each call adds the remainder damageAmount-2a, which is 0 or 1. For
				// example, 25 gives halfAmount=12 and a remainder of 1.
				if(frame<3)enemies[targetUnit].stats[0]+=halfAmount;
				else enemies[targetUnit].stats[0]+=(damageAmount-halfAmount*2);
				// Healing is capped at stat 6, the maximum HP.
				if(enemies[targetUnit].stats[0] > enemies[targetUnit].stats[6])
					enemies[targetUnit].stats[0]=enemies[targetUnit].stats[6];
			}
			// A paused enemy takes no HP loss from the hit: the hit only clears paused, raises the
			// acting player's stat 5 and plays the hurt animation.
			if(isDamaging)
				if(!enemies[targetUnit].dead&&enemies[targetUnit].paused)
				{
					enemies[targetUnit].paused = false;
					// stat 5 of the acting player's type grows by 5, 10 or 25 depending on
					// powerBoostLevel, and is then held at 100.
					if(GameCanvas.powerBoostLevel==0)GameCanvas.stats[players[activeUnit].typeIndex][5]+=5;
					else if(GameCanvas.powerBoostLevel==1)GameCanvas.stats[players[activeUnit].typeIndex][5]+=10;
					else if(GameCanvas.powerBoostLevel==2)GameCanvas.stats[players[activeUnit].typeIndex][5]+=25;					
					if(GameCanvas.stats[players[activeUnit].typeIndex][5]>100)GameCanvas.stats[players[activeUnit].typeIndex][5]=100;
					enemies[targetUnit].setAnimState(5);
				}
				else {
					// HP falls in the same half-step pattern used for healing above.
					if(frame<3)enemies[targetUnit].stats[0]-=halfAmount;
					else{ 
						enemies[targetUnit].stats[0]-=(damageAmount-halfAmount*2);
						// The gain in stat 5 happens only on the remainder step.
						// skipNextAngerGain, set in state 17, cancels one such gain, so the hit
						// right after an anger attack does not refill the gauge it just emptied.
						if(skipNextAngerGain)skipNextAngerGain=false;
						else {
							if(GameCanvas.powerBoostLevel==0)GameCanvas.stats[players[activeUnit].typeIndex][5]+=5;
							else if(GameCanvas.powerBoostLevel==1)GameCanvas.stats[players[activeUnit].typeIndex][5]+=10;
							else if(GameCanvas.powerBoostLevel==2)GameCanvas.stats[players[activeUnit].typeIndex][5]+=25;
							if(GameCanvas.stats[players[activeUnit].typeIndex][5]>100)GameCanvas.stats[players[activeUnit].typeIndex][5]=100;
						}
					}
					enemies[targetUnit].setAnimState(5);
					// The dead check keeps enemyAlive from dropping twice for one enemy while
					// later pieces of damage keep arriving.
					if(!enemies[targetUnit].dead&&enemies[targetUnit].stats[0] <= 0)
					{
						enemies[targetUnit].dead = true;
						enemies[targetUnit].setAnimState(7);
						enemyAlive--;
					}
					
				}
			
			// The bar width scales the sprite's canvas width plus 10 by current over maximum HP.
			// For example, a canvas 40 wide at 30 of 60 HP gives 50*30/60 = 25 pixels.
			int hpBarWidth = ((enemies[targetUnit].sprite.canvasWidth+10)*enemies[targetUnit].stats[0]/enemies[targetUnit].stats[6]);
			g.setColor(GameCanvas.colorYellow);									
			// The clip confines the bar to an 8-pixel strip just above the damage text.
			g.setClip(enemyPositions[targetUnit][0]-(enemies[targetUnit].sprite.canvasWidth>>1)-6,textY-8,enemies[targetUnit].sprite.canvasWidth+12,8);
			g.drawRoundRect(enemyPositions[targetUnit][0]-(enemies[targetUnit].sprite.canvasWidth>>1)-6,textY-8,enemies[targetUnit].sprite.canvasWidth+11,7,3,3);
			g.setColor(GameCanvas.colorRed);
			g.fillRoundRect(enemyPositions[targetUnit][0]-(enemies[targetUnit].sprite.canvasWidth>>1)-5,textY-7,hpBarWidth,6,2,2);
			
			// Subtracting frame lifts the number one pixel per frame, so it rises while it shows.
			GameCanvas.drawOutlinedString(g, text, textX, textY - frame, -1, color, GameCanvas.smallFont);
			
			// Once enemyAlive reaches 0 the battle is marked won and over, and no further targets
			// are processed.
			if(enemyAlive<=0)
			{
				battleWon=true;
				battleOver=true;
				return;
			}
			if(!targetsAll)return;
		}		
	}
	/** 绘制玩家掉血画面 */
	void paintPlayerDamage(Graphics g)
	{
		// The colour defaults to red, so damage text needs no colour of its own; healing switches
		// it to green.
		String text="";
		int color=GameCanvas.colorRed;
		if(isHealing)
		{
			text = "+"+String.valueOf(damageAmount);
			color = GameCanvas.colorGreen;
		}
		if(isDamaging)
		{
			text = "-"+String.valueOf(damageAmount);	
		}
		
		int halfAmount = damageAmount/2;		
		int halfWidth = GameCanvas.smallFont.stringWidth(text)>>1;
		for(int i = 0;i<players.length;++i)
		{
			if(players[i].dead)continue;
			// With targetsAll every living member is handled in turn; otherwise the body uses
			// targetUnit and returns after one pass.
			if(targetsAll)targetUnit = i;
			// Unlike the enemy version, the text is drawn before this call changes HP.
			GameCanvas.drawOutlinedString(g, text, partyPositions[targetUnit][0]-halfWidth, partyPositions[targetUnit][1]-players[targetUnit].sprite.sprites[0].boundingBox.height-frame, -1,color, GameCanvas.smallFont);	
			// A paused player only loses paused and plays the hurt animation; no HP is taken and
			// stat 5 does not grow.
			if(isDamaging)
				if(!players[targetUnit].dead&&players[targetUnit].paused)
				{
					players[targetUnit].paused = false;
					players[targetUnit].setAnimState(5);	
				}
				else {
				// Player HP lives in GameCanvas.stats indexed by typeIndex, not by the slot
				// index i. It is reduced in the same half-step pattern as enemy HP.
				if(frame<3)GameCanvas.stats[players[targetUnit].typeIndex][0]-=halfAmount;
				else{
					GameCanvas.stats[players[targetUnit].typeIndex][0]-=(damageAmount-halfAmount*2);
					// Taking damage also raises the target's own stat 5 by 3, 6 or 15 for
					// powerBoostLevel 0, 1 or 2, held at 100.
					if(GameCanvas.powerBoostLevel==0)GameCanvas.stats[players[targetUnit].typeIndex][5]+=3;
					else if(GameCanvas.powerBoostLevel==1)GameCanvas.stats[players[targetUnit].typeIndex][5]+=6;
					else if(GameCanvas.powerBoostLevel==2)GameCanvas.stats[players[targetUnit].typeIndex][5]+=15;
					if(GameCanvas.stats[players[targetUnit].typeIndex][5]>100)GameCanvas.stats[players[targetUnit].typeIndex][5]=100;
					}
				players[targetUnit].setAnimState(5);
				if(!players[targetUnit].dead&&GameCanvas.stats[players[targetUnit].typeIndex][0] <= 0)
				{
					// HP is set to exactly 0 on death, so the status panel never shows a negative
					// value.
					GameCanvas.stats[players[targetUnit].typeIndex][0] = 0;
					players[targetUnit].dead = true;
					players[targetUnit].setAnimState(7);
					playersAlive--;
				}
				}
			// Healing uses the same half-step pattern and is capped at stat 6, the maximum HP.
			if(isHealing)
			{
				if(frame<3)GameCanvas.stats[players[targetUnit].typeIndex][0]+=halfAmount;
				else GameCanvas.stats[players[targetUnit].typeIndex][0]+=(damageAmount-halfAmount*2);
				if(GameCanvas.stats[players[targetUnit].typeIndex][0] > GameCanvas.stats[players[targetUnit].typeIndex][6])
					GameCanvas.stats[players[targetUnit].typeIndex][0]=GameCanvas.stats[players[targetUnit].typeIndex][6];
			}
			// Command 22 drains the target's MP (stat 1) to zero.
			if(currentCommand==22)
			{
				GameCanvas.stats[players[targetUnit].typeIndex][1]=0;
			}
			// playersAlive reaching 0 ends the battle as a loss; battleWon stays false.
			if(playersAlive<=0)
			{
				playersAlive=0;
				battleOver=true;				
				return;
			}
			
			if(!targetsAll)return;
		}
	}
	
	/**
	 * Sets damageAmount for the current command, then builds the effect sprites for skillId and
	 * sets animationDuration. update then calls advanceEffects while frame<=animationDuration and
	 * resetAfterSkill after that, and paintEffect draws the same sprites.
	 */
	void startAttackEffect(int skillId)
	{		
		if(isDamaging)
		{
			int def=0;
			// state 13 means an enemy is casting, so calcDamage takes its enemy branch.
			if(state==13)def=1;
			calcDamage(def);
		}
		else if(isHealing)damageAmount = state==13?healAmount:getSkillDamage(skillId,players[activeUnit].typeIndex)*(100+GameCanvas.random.nextInt()%5)/100;		
		
		// The .p and .a entries for every effect name are dropped from imageCache before new
		// effect sprites are built.
		for(int l = 0;l<SpriteEffect.animationNames.length;++l)
		{
			GameCanvas.imageCache.remove(new StringBuffer("/action/").append(SpriteEffect.sheetParams[l]).append(".p").toString());
			GameCanvas.imageCache.remove(new StringBuffer("/action/").append(SpriteEffect.animationNames[l]).append(".a").toString());
		}		
		
		// The old sprites are released here because several cases below create effectSprite only
		// when it is null.
		if(effectSprite!=null)
		{
			effectSprite.release();
			effectSprite = null;
		}
		if(effectSprites!=null)
		{
			for(int i = 0;i<effectSprites.length;++i)effectSprites[i].release();
			effectSprites=null;
		}
		
		// All-target skills anchor their position on slot 0.
		if(targetsAll)targetUnit =0;
		Monster skillTarget;
		int sx ,sy;
		// In state 13 the caster is an enemy, so "own side" means the enemies array and the other
		// side means the players.
		if(state==13)
		{
			if(targetsOwnSide)
			{
				skillTarget = enemies[targetUnit];
				if(skillTarget==null){
					System.out.print("defendIndex=");
					System.out.println(targetUnit);
				}
				sx  = enemyPositions[targetUnit][0];
				sy = enemyPositions[targetUnit][1];
			}
			else 
			{
				skillTarget = players[targetUnit];
				sx = partyPositions[targetUnit][0];
				sy = partyPositions[targetUnit][1];
			}
			}
		else{
		// For a player caster, own side means the party and the other side means the enemies.
		if(targetsOwnSide)
		{
			skillTarget = players[targetUnit];
			sx = partyPositions[targetUnit][0];
		    sy = partyPositions[targetUnit][1];
		}
		else 
		{
			skillTarget = enemies[targetUnit];
			sx  = enemyPositions[targetUnit][0]; 
			sy = enemyPositions[targetUnit][1];
		}
		}
		
		switch(skillId)
		{
		// Skill 0 is one sprite placed above the target by the sprite's bounding-box height, with
		// a 60-frame timeline.
		case 0:
			if(effectSprite==null)effectSprite = new SpriteEffect(0,0);			
			animationDuration = 60;
			effectSprite.actionIndex=0;
			effectSprite.drawX=sx;
			effectSprite.drawY=sy-skillTarget.sprite.sprites[0].boundingBox.height;
			break;
		// Skills 1 and 2 build one sprite for each of the three slots on the opposing side,
		// whether or not a unit stands there; paintEffect later draws only the living ones. Every
		// sprite is raised by skillTarget's height.
		case 1:
			effectSprites = new SpriteEffect[3];
			for(int i = 0;i<3;++i)
			{
				effectSprites[i] = new SpriteEffect(1,0);
				effectSprites[i].actionIndex = 0;
				if(state!=13)
				{effectSprites[i].drawX=enemyPositions[i][0];
				effectSprites[i].drawY=enemyPositions[i][1]-skillTarget.sprite.sprites[0].boundingBox.height;
				}else {
					effectSprites[i].drawX=partyPositions[i][0];
					effectSprites[i].drawY = partyPositions[i][1]-skillTarget.sprite.sprites[0].boundingBox.height;
				}
			}				
			animationDuration = 37;
			break;
		case 2:
			effectSprites = new SpriteEffect[3];
			for(int i = 0;i<3;++i)
			{
				effectSprites[i] = new SpriteEffect(2,0);
				effectSprites[i].actionIndex = 0;
				if(state!=13)
				{
				effectSprites[i].drawX=enemyPositions[i][0];
				effectSprites[i].drawY=enemyPositions[i][1]-skillTarget.sprite.sprites[0].boundingBox.height;
				}else {
					effectSprites[i].drawX=partyPositions[i][0];
					effectSprites[i].drawY = partyPositions[i][1]-skillTarget.sprite.sprites[0].boundingBox.height;
				}
			}				
			animationDuration = 50;
			break;
		// These skills take their length from the sprite itself: the frame count of action 0 minus
		// one. advanceEffects ties frame to frameIndex for 4 and 7.
		case 4:
		case 7:
		case 14:
		case 15:	
		case 17:
			if(effectSprite==null)effectSprite = new SpriteEffect(skillId,0);
			animationDuration = effectSprite.sprite.actions[0].count-1;
			effectSprite.actionIndex = 0;
			effectSprite.drawX = sx;
			effectSprite.drawY = sy;
			break;
		case 5:
			if(effectSprite==null)effectSprite = new SpriteEffect(5,0);
			animationDuration = 36;
			effectSprite.actionIndex = 0;
			effectSprite.drawX = sx;
			effectSprite.drawY = sy;			
			break;
		case 6:
		if(effectSprite==null)effectSprite = new SpriteEffect(6,0);
		animationDuration = 34;
		effectSprite.actionIndex = 0;
		effectSprite.drawX = sx;
		effectSprite.drawY = sy-skillTarget.sprite.sprites[0].boundingBox.height-10;		
		break;
		// Skill 3 sits halfway up the target instead of above it.
		case 3:
			if(effectSprite==null)effectSprite = new SpriteEffect(3,0);
			animationDuration = 51;
			effectSprite.actionIndex=0;
			effectSprite.drawX=sx;
			effectSprite.drawY=sy-(skillTarget.sprite.sprites[0].boundingBox.height>>1);
			break;
		// Skill 8 builds 12 sprites, four per enemy row: indices 0-3 use row 0, 4-7 row 1 and 8-11
		// row 2. Even indices start at x 240 and odd ones at x 180, 20 pixels lower. For example,
		// i=5 gets x 180 and y 105+20=125.
		case 8:
			effectSprites = new SpriteEffect[12];
			for(int i = 0;i<12;++i)
			{
				effectSprites[i] = new SpriteEffect(8,0);
				effectSprites[i].actionIndex=0;
				if(i<4)
				{
					if(i%2==0)
					{
						effectSprites[i].drawX=240;
						effectSprites[i].drawY=enemyPositions[0][1]+i%2*20;
					}
					else {
						effectSprites[i].drawX=180;
						effectSprites[i].drawY=enemyPositions[0][1]+i%2*20;
					}
				}
				else if(i>=4&&i<8)					
				{
					if(i%2==0)
					{
						effectSprites[i].drawX=240;
						effectSprites[i].drawY=enemyPositions[1][1]+i%2*20;
					}
					else {
						effectSprites[i].drawX=180;
						effectSprites[i].drawY=enemyPositions[1][1]+i%2*20;
					}
				}
				else {
					if(i%2==0)
					{
						effectSprites[i].drawX=240;
						effectSprites[i].drawY=enemyPositions[2][1]+i%2*20;
					}
					else {
						effectSprites[i].drawX=180;
						effectSprites[i].drawY=enemyPositions[2][1]+i%2*20;
					}
				}
			}
			animationDuration = 35;
			break;
		// Skill 9 starts each sprite at the caster, and stores in dropStartX and dropStartY a
		// point 320 pixels above each slot on the other side; advanceEffects jumps the sprites
		// there at frame 25.
		case 9:
			effectSprites = new SpriteEffect[3];
			for(int i = 0;i<3;++i)
			{
				if(effectSprites[i]==null)effectSprites[i] = new SpriteEffect(9,0);
				effectSprites[i].actionIndex = 0;	
				if(state!=13)
				{
					effectSprites[i].drawX = partyPositions[activeUnit][0];
					effectSprites[i].drawY = partyPositions[activeUnit][1];
					dropStartX[i] = enemyPositions[i][0];
					dropStartY[i] = enemyPositions[i][1]-320;
					}
				else {
					effectSprites[i].drawX = enemyPositions[0][0];
					effectSprites[i].drawY = enemyPositions[0][1];
					dropStartX[i] = partyPositions[i][0];
					dropStartY[i] = partyPositions[i][1]-320;
				}
			}		
			animationDuration = 90;
			break;
		// In state 7 skill 10 uses constructor argument 0 and 50 frames; in other states it uses
		// argument 2 and a 15-frame fallback length, which advanceEffects replaces with the
		// sprite's own frames in state 13.
		case 10:	
			if(state!=7)
			{
				if(effectSprite==null) effectSprite = new SpriteEffect(skillId,2);
				
				animationDuration = 15;
			}
			else 
			{	
				if(effectSprite==null) effectSprite = new SpriteEffect(skillId,0);
				animationDuration = 50;
			}			
			effectSprite.drawX=sx;
			effectSprite.drawY=sy-(skillTarget.sprite.sprites[0].boundingBox.height>>1);			
			break;				
		// Skill 11 starts each sprite 70 pixels right of and 20 above its enemy slot, and
		// advanceEffects slides them left onto the slot.
		case 11:
			effectSprites = new SpriteEffect[3];
			for(int i = 0;i<3;++i)
			{
				if(effectSprites[i]==null)effectSprites[i] = new SpriteEffect(6,2);
				effectSprites[i].actionIndex = 0;
					effectSprites[i].drawX =  enemyPositions[i][0]+70;
					effectSprites[i].drawY = enemyPositions[i][1]	-20;
			}		
			animationDuration = 40;
			break;
		}			
	}

	/**
	 * Advances one tick of the timeline for currentCommand, with events keyed on frame values.
	 * Each sprite counts animTimer up to frameDelay before frameIndex moves on, so with frameDelay
	 * 2 an effect frame lasts three ticks.
	 */
	private void advanceEffects() {
		switch (currentCommand)
		{
		// Skill 0: the caster steps 20 pixels back at frame 5 and forward again at 20. At 42 the
		// screen starts shaking and the effect drops 30 pixels and switches action, and from frame
		// 46 on the target plays its hurt animation every tick.
		case 0:
			if(effectSprite.animTimer<frameDelay)effectSprite.animTimer++;
			else{
				effectSprite.animTimer=0;
				effectSprite.frameIndex++;
			}
			if(frame == 5)
			{players[activeUnit].x-=20;}
			if(frame==20)
			{
				players[activeUnit].x+=20;			
				effectSprite.drawY+=10;
			}
			if(frame ==42){
				shakeScreen = true;	
				effectSprite.drawY+=30;
				effectSprite.setAction(1);
			}
			if(frame>45){
				enemies[targetUnit].setAnimState(5);		
			}
			if(frame==animationDuration)shakeScreen=false;
			break;
		case 1:
			for(int i = 0;i<3;++i)
			{
				if(effectSprites[i].animTimer<frameDelay)effectSprites[i].animTimer++;
				else
				{
					effectSprites[i].animTimer=0;
					effectSprites[i].frameIndex++;
				}
				// Skill 1 falls 3 pixels a frame for frames 0-13, 42 pixels in all, then hits
				// every living enemy at frame 14.
				if(frame <14)effectSprites[i].drawY+=3;
				
				if(frame==14){
					shakeScreen =true;
					effectSprites[i].setAction(1);
					for(int j = 0;j<enemyTotal;++j)
						if(!enemies[j].dead)
							enemies[j].setAnimState(5);			
				}
				// Action 1 loops frames 0-8 by resetting at 9.
				if(effectSprites[i].actionIndex ==1)
				{
					if(effectSprites[i].frameIndex==9)	
						effectSprites[i].frameIndex=0;
				}
				if(frame ==30)
					effectSprites[i].setAction(2);
			}
			if(frame==animationDuration)shakeScreen=false;
			break;
			case 2:
				for(int i = 0;i<3;++i)
				{
					if(effectSprites[i].animTimer<frameDelay)effectSprites[i].animTimer++;
					else
					{	effectSprites[i].animTimer=0;
						effectSprites[i].frameIndex++;
					}
					
					// Skill 2 falls 7 pixels a frame for frames 0-5. At frame 8 it hits the
					// enemies in state 7 and the party otherwise.
					if(frame<6)effectSprites[i].drawY+=7;
					
					if(frame ==6)
						effectSprites[i].setAction(1);
					
					if(frame ==8)
					{
						effectSprites[i].setAction(2);	
						if(state==7)
						{
							for(int j = 0;j<enemyTotal;++j)
								if(!enemies[j].dead)
									enemies[j].setAnimState(5);
						}
						else  for(int j = 0;j<players.length;++j)
								if(!players[j].dead)
									players[j].setAnimState(5);
						shakeScreen =true;	
					}

					if(effectSprites[i].actionIndex ==2)
					{
						if(effectSprites[i].frameIndex==5)	effectSprites[i].frameIndex=0;
					}
				}
				if(frame==animationDuration)shakeScreen=false;
				break;
				case 3:
					if(effectSprite.animTimer<frameDelay)effectSprite.animTimer++;
					else{
						effectSprite.animTimer=0;
						effectSprite.frameIndex++;
					}
					// Skill 3 loops frames 0-1 in action 0 and 0-2 in action 1, switches at 20,
					// and hits at 40.
					if(effectSprite.actionIndex==0)
					{
						if(effectSprite.frameIndex==2)
							effectSprite.frameIndex=0;
					}
					if(effectSprite.actionIndex==1)
					{
						if(effectSprite.frameIndex==3)
							effectSprite.frameIndex=0;
					}
					
					if(frame == 20)
						effectSprite.setAction(1);
					
					if(frame==40){
						if(state==7)enemies[targetUnit].setAnimState(5);
						else players[targetUnit].setAnimState(5);
						effectSprite.setAction(2);
						shakeScreen = true;
					}
					if(frame == animationDuration)
						shakeScreen = false;
				
				break;
				case 4:
					// frame is pinned to frameIndex while frameIndex<animationDuration, which
					// undoes update's frame++ each tick. The effect therefore runs for the
					// sprite's own frames, and frame only counts past animationDuration once
					// frameIndex reaches it.
					if(effectSprite.frameIndex<animationDuration)
					{
						if(effectSprite.animTimer<frameDelay)effectSprite.animTimer++;
						else 
						{	effectSprite.animTimer =0;
							effectSprite.frameIndex++;
						}					
						frame=effectSprite.frameIndex;
					}					
					break;
				case 5:
					// Skill 5 shakes for frames 0-19 and hurts the target at frame 1.
					if(frame<20)shakeScreen=true;
				
				if(effectSprite.animTimer<frameDelay)effectSprite.animTimer++;
				else
				{	effectSprite.animTimer=0;
					// Resetting to 0 just before the increment makes the loop run frames 1 to 5.
					if(effectSprite.frameIndex==5)effectSprite.frameIndex=0;
					effectSprite.frameIndex++;
				}
				if(frame==1)enemies[targetUnit].setAnimState(5);
							
				if(frame==20){shakeScreen = false;
                effectSprite.setAction(1);}
				break;
				case 6:
					if(effectSprite.animTimer<frameDelay)effectSprite.animTimer++;
					else{effectSprite.animTimer =0;
						effectSprite.frameIndex++;
					}
					if(effectSprite.actionIndex==0)
					{
						if(effectSprite.frameIndex==2)effectSprite.frameIndex=0;
					}
					// Skill 6 falls 4 pixels a frame for frames 0-9, hits at 12, and switches to
					// action 2 at 14.
					if(frame<10)effectSprite.drawY+=4;
					if(frame ==12)	{
						enemies[targetUnit].setAnimState(5);
						shakeScreen=true;
						effectSprite.setAction(1);
					}
					if(frame==14)
						effectSprite.setAction(2);
					
					if(frame==animationDuration)shakeScreen = false;
					break;
					// Skill 7 uses the same pinned-frame timing as skill 4, with the hit at frame
					// 1 on the side chosen by state.
					case 7:
						if(effectSprite.frameIndex<animationDuration)
						{
							if(effectSprite.animTimer<frameDelay)effectSprite.animTimer++;
							else			
							{effectSprite.animTimer = 0;
							effectSprite.frameIndex++;
							}
							if(frame == 1){
								if(state==7)enemies[targetUnit].setAnimState(5);
								else players[targetUnit].setAnimState(5);							
								shakeScreen = true;
							}
							if(frame==animationDuration)
								shakeScreen = false;
							frame = effectSprite.frameIndex;
						}
						break;
						case 8:
							if(frame< animationDuration)
							{
								for(int i = 0;i<12;++i){
									if(effectSprites[i].animTimer<frameDelay)effectSprites[i].animTimer++;
									else
									{effectSprites[i].animTimer=0;
									effectSprites[i].frameIndex++;
									}
									if(effectSprites[i].frameIndex==19)effectSprites[i].frameIndex=0;
									// Skill 8 slides every sprite 8 pixels left per frame.
									effectSprites[i].drawX-=8;
									// Once any sprite passes the front enemy's x, every living
									// enemy plays the hurt animation.
									if(effectSprites[i].drawX<enemies[0].x)
									{
										for(int j = 0;j<enemyTotal;++j)
											if(!enemies[j].dead)
												enemies[j].setAnimState(5);
									}
									shakeScreen=true;
								}
							}
							else shakeScreen=false;				
							break;
							case 9:
								for(int i = 0;i<3;++i)
								{
									if(effectSprites[i].animTimer<frameDelay)effectSprites[i].animTimer++;
									else{ effectSprites[i].animTimer=0;
									effectSprites[i].frameIndex++;
									}
									// Skill 9 rises 7 pixels a frame for frames 0-24, 175 pixels
									// in all.
									if(frame<25)effectSprites[i].drawY-=7;
									if(effectSprites[i].actionIndex==0){
										if(effectSprites[i].frameIndex==4)effectSprites[i].frameIndex=0;
									}								
									// At frame 25 the sprites jump to their drop points, 320
									// pixels above each target slot.
									if(frame==25)
									{
										effectSprites[i].setAction(1);
										effectSprites[i].drawX=dropStartX[i];
										effectSprites[i].drawY=dropStartY[i];
									}
									
									if(effectSprites[i].actionIndex==1){
										if(effectSprites[i].frameIndex==4)effectSprites[i].frameIndex=0;
									}									
									// Falling 10 pixels a frame for frames 26 to 56 covers 310
									// pixels, leaving the sprite 10 above the slot; the 10-pixel
									// drop at frame 70 sets it on the slot.
									if(frame>25&&frame<57)effectSprites[i].drawY+=10;								
									if(frame==57)
									{														
										effectSprites[i].setAction(2);
										if(state==7)
										{
											for(int j = 0;j<enemyTotal;++j)
												if(!enemies[j].dead)
													enemies[j].setAnimState(5);
										}
										else  for(int j = 0;j<players.length;++j)
											if(!players[j].dead)
												players[j].setAnimState(5);
										shakeScreen =true;	
									}
									if(effectSprites[i].actionIndex==2){
										if(effectSprites[i].frameIndex==5)effectSprites[i].frameIndex=0;
									}	
									if(frame==70)
									{effectSprites[i].drawY+=10;
									effectSprites[i].setAction(3);								
								}									
								}
								if(frame==animationDuration)shakeScreen = false;								
								break;
								case 10:
									
									// In state 13 skill 10 uses the pinned-frame timing and hurts
									// the target every tick it advances. Otherwise it moves 40
									// pixels right and hits at frame 20, then loops frames 0-4.
									if(state==13)
									{
										if(effectSprite.frameIndex<animationDuration)
										{
											if(effectSprite.animTimer<frameDelay)effectSprite.animTimer++;
											else{
											effectSprite.animTimer=0;
									
											effectSprite.frameIndex++;
											}
											frame=effectSprite.frameIndex;
											enemies[targetUnit].setAnimState(5);				
											shakeScreen = true;
									}
										else shakeScreen = false;																
							}
									else
									{										
										if(effectSprite.animTimer<frameDelay)effectSprite.animTimer++;
										else{
										effectSprite.animTimer=0;
										effectSprite.frameIndex++;
										}
										if(frame == 20) 
										{
											effectSprite.drawX+=40;
											enemies[targetUnit].setAnimState(5);
											shakeScreen = true;
											effectSprite.setAction(1);
										}
										if(effectSprite.actionIndex==1)
										{
											if(effectSprite.frameIndex==5)	effectSprite.frameIndex = 0;
										}											
									
										if(frame==animationDuration)shakeScreen = false;
									}
									break;
									case 11:
										for(int i = 0;i<3;++i)
										{
											if(effectSprites[i].animTimer<frameDelay)effectSprites[i].animTimer++;
											else {effectSprites[i].animTimer=0;
											effectSprites[i].frameIndex++;
											}
											// Skill 11 slides 3 pixels left per frame, 24 frames
											// for the 70-pixel offset, and hits every living enemy
											// once it reaches the slot.
											if(effectSprites[i].drawX>enemyPositions[i][0])																					
												effectSprites[i].drawX-=3;
											
											else {
												for(int j = 0;j<enemyTotal;++j)
													if(!enemies[j].dead)
														enemies[j].setAnimState(5);
												shakeScreen = true;
											}
											if(effectSprites[i].frameIndex==10)
												effectSprites[i].frameIndex=0;
										}
										if(frame==animationDuration)shakeScreen = false;
										break;
		}
	}

	/**
	 * Runs when a skill timeline ends. The state argument is the state that played the effect, and
	 * it picks where the flow goes next.
	 */
	void resetAfterSkill(int state)
	{
		// frame is reset first so the next state's counting starts clean even before setState
		// resets it again.
		frame = 0;
		// The tint and hidden background are cleared only after these commands; any other command
		// leaves the flags as they are.
		switch(currentCommand)
		{		
		case 0:
			resetTints();
			break;
		case 2:
			resetTints();
			break;
		case 1:resetTints();
			break;
		case 6:resetTints();
			break;
		case 9: resetTints();
			break;
		case 11:resetTints();
			break;
		case 10:resetTints();
			break;		
		}		
		switch(state){
		
		// After a player skill, healing shows its numbers over the party (9), damage shows them
		// over the enemies (8), and any other skill ends the turn by emptying the caster's gauge.
		case 7:
			if(isHealing)setState(9);
			else if(isDamaging)setState(8);
			else  {
				playerGauges[activeUnit] = 0;
				setState(0);
			}
			break;
			
			// After an enemy skill the sides swap: healing shows over the enemies (8), damage or
			// command 22 shows over the party (9), and anything else ends the enemy's turn.
			case 13:
				if(isHealing)setState(8);
				else if(isDamaging||currentCommand==22)setState(9);
				else{
				monsterGauges[activeUnit] = 0;
				setState(0);
				}
				break;
		}		
	}
	/**
	 * Draws the sprites built by startAttackEffect for currentCommand. Group skills index
	 * effectSprites by slot, so a dead unit's sprite is skipped.
	 */
	private void paintEffect(Graphics g, int state) {
		switch(currentCommand)
		{
		case 0:effectSprite.draw(g);
			break;
		case 1:
		if(state==7){
			for(int i = 0;i<enemyTotal;++i)
				if(!enemies[i].dead)
					effectSprites[i].draw(g);
		}
		else {
			for(int i = 0;i<players.length;++i)
				if(!players[i].dead)
					effectSprites[i].draw(g);
		}
			break;
			case 2:
				if(state==7){
					for(int i = 0;i<enemyTotal;++i)
						if(!enemies[i].dead)
							effectSprites[i].draw(g);
				}
				else {
					for(int i = 0;i<players.length;++i)
						if(!players[i].dead)
							effectSprites[i].draw(g);
				}
				break;
				case 3:
					case 4:
						case 7:effectSprite.draw(g);
							break;
							case 5:effectSprite.draw(g);
								break;
								case 6:effectSprite.draw(g);
									break;
									// All 12 sprites of skill 8 are drawn, whether or not their
									// enemy is alive.
									case 8:
										for(int i = 0;i<12;++i)effectSprites[i].draw(g);
										break;
										case 9:
											if(state==7){
												for(int i = 0;i<enemyTotal;++i)
													if(!enemies[i].dead)
														effectSprites[i].draw(g);
											}
											else {
												for(int i = 0;i<players.length;++i)
													if(!players[i].dead)
														effectSprites[i].draw(g);
											}
											break;
											case 10:
												effectSprite.draw(g);
												break;
												case 11:
													for(int i = 0;i<enemyTotal;++i)
														if(!enemies[i].dead)
															effectSprites[i].draw(g);
													break;
		}	
	}	
	/**
	 * Each member gets a panel half with HP (stats 0 of 6), MP (1 of 7) and stat 5 out of 100,
	 * each as a number from drawRatio and a bar from paintGauge. The three rows sit at
	 * 320-frameHeight*4, *3 and *2, lined up with the three icons drawn in the middle column.
	 */
	void paintPlayerStatus(Graphics g)
	{
		int l = 60;
		int statusBarHeight = 64;
		int l1 = 16;
		int w1 = 16;
		int ratioOffsetY = -2;
		// fightIconImage holds three icons side by side, so each is a third of its width.
		int frameWidth = fightIconImage.getWidth()/3;
		int frameHeight = fightIconImage.getHeight();	
		int typeIndex;
		for(int i = 0;i<players.length;++i)
		{
			typeIndex = players[i].typeIndex;
		// The leader, typeIndex 0, uses panelImage on the left at x -30; any other member uses
		// rolePortrait at the right edge, 60 pixels in.
		if(typeIndex==0)
		{
			GraphicsUtil.drawImageTransformed(g, game.panelImage, -30, 320-statusBarHeight, 2);
		}
		else {
			GraphicsUtil.drawImageTransformed(g,game.rolePortrait,240-l,320-statusBarHeight,0);
		}
		
		
		if(typeIndex==0)
		{
		game.drawRatio(g,GameCanvas.stats[typeIndex][0],GameCanvas.stats[typeIndex][6],l,320-frameHeight*4-ratioOffsetY,4,1);
		paintGauge(g,l,320-frameHeight*4+12,GameCanvas.stats[typeIndex][0],GameCanvas.stats[typeIndex][6],0);
		
		game.drawRatio(g,GameCanvas.stats[typeIndex][1],GameCanvas.stats[typeIndex][7],l,320-frameHeight*3-ratioOffsetY,4,1);
		paintGauge(g, l,320-frameHeight*3+12, GameCanvas.stats[typeIndex][1], GameCanvas.stats[typeIndex][7], 1);	
	    
		game.drawRatio(g,GameCanvas.stats[typeIndex][5],100L,l,320-frameHeight*2-ratioOffsetY,4,1);
		paintGauge(g,l,320-frameHeight*2+12,GameCanvas.stats[typeIndex][5],100,2);
		}
		else {
			// A non-leader's numbers and bars start 18 pixels right of the centre column's left
			// edge.
			game.drawRatio(g,GameCanvas.stats[typeIndex][0],GameCanvas.stats[typeIndex][6],((240-frameWidth)>>1)+18,320-frameHeight*4-ratioOffsetY,4,1);
			paintGauge(g,((240-frameWidth)>>1)+18,320-frameHeight*4+12,GameCanvas.stats[typeIndex][0],GameCanvas.stats[typeIndex][6],0);
			
			game.drawRatio(g,GameCanvas.stats[typeIndex][1],GameCanvas.stats[typeIndex][7],((240-frameWidth)>>1)+18,320-frameHeight*3-ratioOffsetY,4,1);
			paintGauge(g,((240-frameWidth)>>1)+18, 320-frameHeight*3+12, GameCanvas.stats[typeIndex][1], GameCanvas.stats[typeIndex][7], 1);	
		    
			game.drawRatio(g,GameCanvas.stats[typeIndex][5],100L,((240-frameWidth)>>1)+18,320-frameHeight*2-ratioOffsetY,4,1);
			paintGauge(g,((240-frameWidth)>>1)+18,320-frameHeight*2+12,GameCanvas.stats[typeIndex][5],100,2);
		}
		
		// A member's half is dimmed unless the state is 1, 2 or 6 and that member is activeUnit,
		// so only the member who is choosing stays bright.
		if(!(state==1||state==2||state==6)||activeUnit!=i)
		{
		// 240-frameWidth>>1 is (240-frameWidth)/2, the width of one half beside the centre column.
		if(typeIndex==0)GraphicsUtil.fillRectAlpha(g,GameCanvas.colorBlackAlpha99,0,320-statusBarHeight,240-frameWidth>>1,statusBarHeight);
		else GraphicsUtil.fillRectAlpha(g,GameCanvas.colorBlackAlpha99,((240-frameWidth)>>1)+frameWidth,320-statusBarHeight,240-frameWidth>>1,statusBarHeight);
		}
		}
		
		GraphicsUtil.fillRectAlpha(g,GameCanvas.colorBlackAlpha99,240-frameWidth>>1,320-statusBarHeight,frameWidth,frameHeight*3);
		
		// Icon i is cut from x i*frameWidth and drawn at 320-frameHeight*(4-i), matching rows 4, 3
		// and 2 of the numbers.
		for(int i = 0;i<3;++i)
		{
			GraphicsUtil.drawRotatedImage(
					g,
					fightIconImage,
					i*frameWidth, 0,
					frameWidth,
					frameHeight,
					0,
					240-frameWidth>>1,
					320-frameHeight*(4-i));
		}
		GameCanvas.drawCornerFrame(g,GameCanvas.bgFrame,0, 320-statusBarHeight, 240, statusBarHeight,false);
	}
	/**
	 * Draws a one-pixel line whose length is current scaled onto 50 pixels: red for type 0, green
	 * for 1 and yellow for 2. For example, 30 of 60 gives 25 pixels; a length of 0 draws nothing.
	 */
	void paintGauge(Graphics g,int x,int y,int current,int max,int type)
	{
		int maxLength = 50;
		
		switch(type)
		{
		case 0:
			{
				int num = current*maxLength/max;
				g.setColor(255,0,0);
				g.setClip(x,y,x+num,y);				
				if(num!=0)g.drawLine(x,y,x+num,y);				
			}
			break;
		case 1:
			{
				int num = current*maxLength/max;
				g.setColor(0,255,0);
				g.setClip(x,y,x+num,y);
				if(num!=0)g.drawLine(x,y,x+num,y);
			}break;
			case 2:
				{
					int num = current*maxLength/max;
					g.setColor(255,255,0);
					g.setClip(x,y,x+num,y);
					if(num!=0)g.drawLine(x,y,x+num,y);
				}break;
		}
	}
	
	/** 绘制表格 */
	void paintPanel(Graphics g,int x,int y,int width)
	{
		// The image is read as two caps of capWidth with an 8-pixel middle slice repeated to fill
		// the width.
		int divide = 8;
		int capWidth = scheduleImage.getWidth()-divide;
		int h = scheduleImage.getHeight();
		// The slice count is rounded up. With width 120 and an image 24 wide, capWidth=16 and (120-32)/8
		// = 11 slices.
		int sliceCount = (width-(capWidth<<1))/divide;
		
		if(sliceCount*divide<width-(capWidth<<1))++sliceCount;
		
		// The left cap is the image's first capWidth columns; the right end reuses those same
		// columns with transform 2.
		GraphicsUtil.drawRotatedImage(g,scheduleImage,0,0,capWidth,h,0,x,y);
		
		// Middle slices are drawn only when the width covers both caps.
		if(width>=capWidth<<1)
		{
			for(int i = 0;i<sliceCount;++i)
			GraphicsUtil.drawRotatedImage(g,scheduleImage,capWidth,0,divide,h,0,x+i*divide+capWidth,y);
		}
		GraphicsUtil.drawRotatedImage(g,scheduleImage,0,0,capWidth,h,2,x+width-capWidth,y);		
	}
	
	/** 绘制攻击标志 */
	void paintActionGauges(Graphics g)
	{		
		// Each living unit's marker moves along a 100-pixel track by its gauge, so x is 23-w/2
		// plus the gauge. For example, a gauge of 50 puts the marker's centre 50 pixels right of x
		// 23.
		int x = 15,y = 15;
		// fightSignImage holds four markers side by side.
		int w = fightSignImage.getWidth()>>2;
		int h = fightSignImage.getHeight();
		int playerTrackLength = 100;
		int enemyTrackLength = 100;	
		int trackWidth = 120;
		paintPanel(g,x,y,trackWidth);
		
		//绘制玩家移动条
		for(int i = 0;i<players.length;++i)
		{
			if(players[i].dead)continue;
			// Player markers use the frame matching their typeIndex and sit above the track.
			GraphicsUtil.drawRotatedImage(g,fightSignImage,players[i].typeIndex*w,0,w,h,0,(23-(w>>1))+playerTrackLength*playerGauges[i]/100,21-h);
		}
				
		//绘制敌人移动条
		for(int i = 0;i<enemyTotal;++i)
		{
			if(enemies[i].dead)continue;			
			// Every enemy uses frame 3 and sits below the track at y 25.
			GraphicsUtil.drawRotatedImage(g,fightSignImage,w*3,0,w,h,0,(23-(w>>1))+enemyTrackLength*monsterGauges[i]/100,25);
		}
	}
	
/** 计算伤害 */	
void calcDamage(int type)
{	if(type==1)
	{		
	// type 1 is an enemy attacking. nextInt()%6 lies in -5..5, so the defence read from player
	// stats row targetUnit counts for 90 to 100 percent.
	int d = GameCanvas.stats[targetUnit][3]*(95+GameCanvas.random.nextInt()%6)/100;
	
	// When activeUnit equals targetUnit the defence grows by a quarter, for example 40 to 50.
	if(activeUnit==targetUnit)d+=d/4;
	
	// For an enemy skill the amount depends on its kind: healAmount for a heal, the special bonus
	// times 1.5 plus -9..9 for damage, and the target's MP for command 22, so the number shown
	// equals the MP drained.
	if(state==13)
		{if(isHealing)damageAmount = healAmount;		
		else if(isDamaging)damageAmount=getSpecialBonus()*3/2+GameCanvas.random.nextInt()%10;		
		else if(currentCommand==22)damageAmount = GameCanvas.stats[players[targetUnit].typeIndex][1];
		}
	else damageAmount = enemies[activeUnit].stats[2]*(100+GameCanvas.random.nextInt()%10)/100-d;
	
	// A result of 0 or less is replaced by 10+nextInt()%10, which lies in 1..19.
	if(damageAmount<=0)damageAmount = 10 + GameCanvas.random.nextInt()%10;
	}else if(state==7){//计算玩家技能伤害
	// A player skill deals 96 to 104 percent of getSkillDamage for currentCommand.
	damageAmount = getSkillDamage(currentCommand, activeUnit)*(100+GameCanvas.random.nextInt()%5)/100;	
		}
	else{ //计算玩家普通攻击伤害
		// rollPowerUp runs first because the powerUp it sets is used below and also drives the
		// flash in paint. Attack counts 91 to 109 percent and the enemy's defence 90 to 100
		// percent.
		rollPowerUp();
		damageAmount = GameCanvas.stats[activeUnit][2]*(100+GameCanvas.random.nextInt()%10)/100-enemies[targetUnit].stats[3]*(95+GameCanvas.random.nextInt()%6)/100;
		if(damageAmount<=0)damageAmount = GameCanvas.random.nextInt()%10+10;
		// Without the random parts, 100 attack against 40 defence gives 60; a power-up adds 4/5
		// for 108, and angerMode triples that to 324.
		if(powerUp)damageAmount+=damageAmount*4/5;
		if(angerMode)damageAmount*=3;
	}
}
/**
 * Reads skill field 2 into commandType: below 2 targets the other side, with 1 meaning damage; 2
 * or more targets the caster's own side, with 2 meaning healing. Field 3 equal to 2 makes the
 * skill hit every unit.
 */
void parseCommandType()
{
	// All flags are cleared first so values left from the last command cannot leak into this one.
	targetsOwnSide = false;
	isHealing = false;
	isDamaging = false;
	
	commandType = (byte) getSkillField(currentCommand,2);
		
	if(commandType<2)
	{
		if(commandType==1)isDamaging = true;
	}
	else { 
		targetsOwnSide = true;
		if(commandType==2)isHealing = true;
	}	
	targetsAll = (getSkillField(currentCommand,3)==2);
}
/**
 * Returns enemy 0's attack, plus 500 when its typeIndex is 30; calcDamage scales it by 3/2 for
 * enemy damage skills.
 */
int getSpecialBonus()
{	
	int bonus=0;
	switch(enemies[0].typeIndex)
	{
	case 30:
		bonus = 500;
		break;
	}
	return enemies[0].stats[2]+bonus;
}

/**
 * skillData holds one row per skill id, and index selects a column; other methods read field 2 for
 * side and kind, 3 for targeting, 4 for cost, 5 for base value, 6 for growth percent and 7 for the
 * per-level addition.
 */
static int getSkillField(int skillId,int index)
{
	return skillData[skillId][index];
}
/**
 * With an item in the unit's first equipment slot, that item's field 13 gives the attack animation
 * state; otherwise state 3 is used.
 */
int getAttackAnimState(int unit)
{
	return GameCanvas.equippedItemIds[unit][0] != -1?GameCanvas.getItemStat(GameCanvas.equippedItemIds[unit][0], 13):3;
}
int getSkillCost(int skillId,int typeIndex)
{		
	return getSkillField(skillId,4);
}
/**
 * If field 6 is 0 the skill gives the flat value of field 5. Otherwise field 5 grows by field 6
 * percent, compounded level-2 times, plus field 7 per level above 1. For example, base 100, growth
 * 10, addition 5 at level 4 gives 100→110→121, plus 15, so 136.
 */
int getSkillDamage(int skillId,int index)
{
	int level = GameCanvas.stats[index][8];
	if(getSkillField(skillId,6)==0)return getSkillField(skillId,5);
	else {
		if(level<2)return getSkillField(skillId,5);
		// long keeps the repeated multiplication from overflowing int before the final cast.
		long amount = getSkillField(skillId,5);
		for(int i = 0;i<level-2;++i)amount = amount*(100+getSkillField(skillId,6))/100;
		return (int)(amount+getSkillField(skillId,7)*(level-1));
	}
}
/**
 * Applies an item, choosing the effect by item field 3. Types 2 to 5 each clear one status flag
 * together with its timer at indexes 3 to 6, the same pairs tickPlayerStatus counts down.
 */
void applyItemEffect(int unit,int item)
{
	Monster member = players[unit];
	int index = member.typeIndex;
	switch(GameCanvas.getItemStat(item,3))
	{
	case 1:for(int i = 0;i<3;++i)
	{
		// For stats 2..4, the buff amount is item field 9..11 percent of the current stat, held in
		// itemBuffAmounts, and its duration in turns comes from item field 4, held in itemBuffTurns.
		// tickPlayerStatus subtracts itemBuffAmounts once the duration runs out.
		member.itemBuffAmounts[i] = GameCanvas.getItemStat(item, i+9)*GameCanvas.stats[index][i+2]/100;
		member.itemBuffTurns[i] = GameCanvas.getItemStat(item, 4);
		GameCanvas.stats[index][i+2]+=member.itemBuffAmounts[i];
	}		break;
	case 2:
		member.hit = false;
		member.timers[3]=0;
	break;
	case 3:
		member.visible=false;
		member.timers[4]=0;
	break;
	case 4:
		member.paused = false;
		member.timers[5]=0;
	break;
	case 5:
		member.active = false;
		member.timers[6]=0;
		break;
		default:return;	
	}
}
/**
 * Runs when a player's gauge fills, before update checks whether the turn is skipped. Slots 0-2
 * undo stat changes on stats 2-4 once their counters reach 0; slots 3-6 keep hit, visible, paused
 * and active set while their timers run.
 */
void tickPlayerStatus(int index)
{
	for(int i = 0;i<7;++i)
	{
		if(i<3){
			if(players[index].itemBuffTurns[i]>0)
			{
				players[index].itemBuffTurns[i]--;			
			}
			else
			{
				// Removing the buff subtracts itemBuffAmounts and then zeroes it, so later ticks subtract
				// nothing.
				GameCanvas.stats[index][i+2] -= players[index].itemBuffAmounts[i];
				players[index].itemBuffAmounts[i]=0;
			}
			if(players[index].timers[i]>0)players[index].timers[i]--;
			else
			{
				GameCanvas.stats[index][i+2]-=players[index].statChanges[i];
				players[index].statChanges[i]=0;
			}
		}
		else{
			// A status stays set while its timer counts down and is cleared on the tick after it
			// reaches 0. For example, timer 2 keeps the flag for two ticks and clears it on the
			// third.
			if(players[index].timers[i]>0)
			{
				players[index].timers[i]--;
				switch(i)
				{
				case 3:players[index].hit = true;break;
				case 4:players[index].visible = true;break;
				case 5:players[index].paused = true;break;
				case 6:players[index].active = true;break;
				}
			}
			else
			{
				switch(i)
				{
				case 3:players[index].hit = false;break;
				case 4:players[index].visible = false;break;
				case 5:players[index].paused = false;break;
				case 6:players[index].active = false;break;
				}
			}
		}
	}	
}
/**
 * Counts down an enemy's stat changes and status timers the same way as tickPlayerStatus, without
 * item buffs.
 */
void tickEnemyStatus(int index)
{
	for(int i = 0;i<7;++i)
	{
		if(i<3){			
			if(enemies[index].timers[i]>0)enemies[index].timers[i]--;
			else
			{
				enemies[index].stats[i+2]-=enemies[index].statChanges[i];
				enemies[index].statChanges[i]=0;				
			}
		}
		else{
			if(enemies[index].timers[i]>0)
			{
				enemies[index].timers[i]--;				
				switch(i)
				{
				case 3:enemies[index].hit = true;break;
				case 4:enemies[index].visible = true;break;
				case 5:enemies[index].paused = true;break;
				case 6:enemies[index].active = true;break;
				}
			}
			else
			{				
				switch(i)
				{
				case 3:enemies[index].hit = false;break;
				case 4:enemies[index].visible = false;break;
				case 5:enemies[index].paused = false;break;
				case 6:enemies[index].active = false;break;
				}
			}
		}
	}	
}
void clearMenus()
{
	skillMenu = null;
	actionMenu=null;
	GraphicsUtil.printFreeMemory();
}

/** 清除画面着色与背景隐藏 */
void resetTints()
{
	// hideBackground is cleared with the tints, since paint uses the tint colour only when the
	// background is hidden.
	tintWhite = false;
	tintRed = false;
	tintBlue = false;
	hideBackground = false;
}

/** 创建行动选择菜单 */
void createActionMenu()
{
	// The menu sits against the right edge: the image's centre is 7 pixels in from x 240, with six
	// rows.
	actionMenu = new MenuList(null, menuLabels, 240-(fightMenuImage.getWidth()>>1)-7, 15, 6, 1, fightMenuImage.getWidth()+10);
	// Each row is a sixth of the menu image's height plus 6 pixels of spacing.
	actionMenu.cellHeight = fightMenuImage.getHeight()/6+6;
	actionMenu.activate();
	actionMenu.carousel = true;
}

/**
 * Scans from index 0 and sets targetUnit to the first living unit, so the default target is the
 * lowest living slot. The loop keeps going until it finds one, so that side needs at least one
 * living unit.
 */
void selectNextAlive(boolean enemy)
{
	boolean searching = true;
	int index = 0;
	Monster[] units;
	if(enemy)units=enemies;
	else units=players;
	while(searching)
	{
		if(!units[index].dead)
		{
			targetUnit = index;
			searching = false;
		}else
			{
			index++;
			if(index>enemyTotal)index=0;
			}
	}
}

/** 按战斗状态处理按键 */
void handleInput()
{
	// The back key cancels auto attack whatever state is active.
	if(autoAttack&&GameCanvas.isBackPressed())autoAttack=false;
	
	switch(state)
	{
	case 1:
		if(actionMenu!=null&&actionMenu.enabled)actionMenu.handleInput();
		break;
	case 2:
		if(!targetsOwnSide)handleTargetSelection(enemies);
		else handleTargetSelection(players);
		break;
	case 6:
		updateSkillMenu();
		break;
	case 14:
		updateScroll();
		break;
	case 15:
		// frame drops to the next page mark below it: 55→40, 33→20, 12→0. updateResultMessages
		// reads 40 and 20 as a page change and exits once frame reaches 0.
		if(frame>40)frame=40;
		else if(frame>20)frame=20;
		else if(frame>0)frame=0;
		break;
	case 18:
		handleItemMenuInput();
		break;
	}
}

/**
 * The item menu has two modes. Browsing moves rowCursor and a fire press on an item opens its
 * info; choosing toggles dialogMode with left and right, and a fire press with dialogMode 0 uses
 * the item.
 */
void handleItemMenuInput()
{
	if(GameCanvas.isBackPressed())
	{
		// Back leaves the menu only while browsing; while choosing it returns to browsing.
		if(!this.game.choosingItem)
		{
		clearItemInfo();
		setState(1);
		}
		else this.game.choosingItem=false;	
	}
	if(GameCanvas.isLeftPressed())
		{
		if(this.game.choosingItem)
		{this.game.dialogMode = (byte) (this.game.dialogMode==0?1:0);}
		}
	else if(GameCanvas.isRightPressed())
	{		
			if(this.game.choosingItem)
			{
			this.game.dialogMode = (byte) (this.game.dialogMode==0?1:0);	
			}		
	}
	else if(GameCanvas.isUpPressed())
	{
			if(!this.game.choosingItem)
			{
			// rowCursor is held in 0..bagItems.length-1.
			this.game.rowCursor = (byte)(this.game.rowCursor>0?this.game.rowCursor-1:0);
			}
	}else if(GameCanvas.isDownPressed())
	{
		if(!this.game.choosingItem)
		{		
		this.game.rowCursor = (byte)(this.game.rowCursor<(byte)(GameCanvas.bagItems.length-1)?this.game.rowCursor+1:GameCanvas.bagItems.length-1);
		}
	}
	else if(GameCanvas.isAnyKeyPressed())
	{
		byte itemId = GameCanvas.bagItems[this.game.rowCursor];
		// Only item ids up to 37 can be used here; any other id shows a message.
		if(itemId<=37)	{
			if(!this.game.choosingItem)
			{
			this.game.choosingItem = true;
			this.game.dialogMode=0;
			this.game.showItemInfo(3);
			}
			else 													
			{
				this.game.choosingItem = false;
				if(this.game.dialogMode==0)
				{										
					targetsOwnSide = true;
					// The first living member becomes the default target before the party size
					// decides whether target selection is needed.
					selectNextAlive(false);	
					if(playersAlive>1)
					{
						// Items whose field 2 is 5 or 7 apply to every party member at once, for one
						// unit: each member's call takes one, so all but one are put back first.
						// Other items with more than one living player go to target selection.
						if(GameCanvas.getItemStat(itemId,2)==5||GameCanvas.getItemStat(itemId,2)==7){GameCanvas.inventory[itemId]+=players.length-1;for(int i = 0;i<players.length;++i)
							this.game.applyItemEffect(players[i].typeIndex,itemId);
							playerGauges[activeUnit] = 0;	
							clearItemInfo();
							setState(0);
						}
						else	setState(2);
					}
					else {
					// With one living member the item goes straight to targetUnit and the turn
					// ends.
					this.game.applyItemEffect(players[targetUnit].typeIndex,itemId);
					playerGauges[activeUnit] = 0;	
					clearItemInfo();
					setState(0);
					}					
				}		
			}		
		}
		else this.game.scriptRunner.showMessage("无法使用",0,true,false);			
	}
}
/**
 * Math.abs of nextInt()%100 lies in 0..99, so the chance is stat 4 plus one percent: a stat of 9
 * accepts 0..9, a 10 percent chance. Stat 4 is the same value that fills the action gauge.
 */
void rollPowerUp()
{
	powerUp = Math.abs(GameCanvas.random.nextInt()%100)<=GameCanvas.stats[activeUnit][4];
}
/**
 * Auto attack picks a random living enemy, rerolling until it finds one, then starts a normal
 * attack like menu choice 0.
 */
void startAutoAttack()
{
	targetUnit = Math.abs(GameCanvas.random.nextInt()%enemyTotal);	 
	while(enemies[targetUnit].dead)
		targetUnit = Math.abs(GameCanvas.random.nextInt()%enemyTotal);	
	isDamaging = true;
	targetsOwnSide = targetsAll = isHealing = false;
	calcDamage(0);
	if(players[activeUnit].hasEffect) {
		setState(4);	
		players[activeUnit].setAnimState(3);
	}
	else 
	{
		setState(3);
		players[activeUnit].setAnimState(1);
	}
}
/** 选择攻击菜单 */
void handleMenuChoice(int index)
{		
	// Handles the action menu choice. Attack and anger attack go to target selection when more
	// than one enemy lives; otherwise they compute damage at once. A unit with an effect attacks
	// in place (state 4 or 17), and one without rushes in (state 3).
	switch(index)
	{
	case 0:	//攻击
		actionMenu.enabled = false;
		actionMenu.activate();
		targetsOwnSide = targetsAll = isHealing = false;					
		isDamaging = true;						
		selectNextAlive(true);
		if(enemyAlive>1)
			setState(2);
		else{
			actionMenu=null;
			calcDamage(0);
			if(players[activeUnit].hasEffect)
			{
				setState(4);
				players[activeUnit].setAnimState(3);
			}
			else 
			{
				setState(3);
				players[activeUnit].setAnimState(1);
			}
		}
		break;
				
	// openSkillMenu switches to state 6 itself.
	case 1:openSkillMenu(activeUnit); 
		break; 
	case 2:
		// The anger attack is offered only when stat 5 is exactly 100.
		if(GameCanvas.stats[players[activeUnit].typeIndex][5]==100)
		{
			actionMenu.enabled = false;
			actionMenu.activate();
			targetsOwnSide = targetsAll = isHealing = false;	
			isDamaging = true;
			// angerMode is set before calcDamage so the triple damage applies.
			angerMode = true;
			selectNextAlive(true);
			if(enemyAlive>1)
				setState(2);
			else {
				actionMenu=null;
				calcDamage(0);
				if(players[activeUnit].hasEffect)
				{
					// angerMode is cleared because state 17 plays the anger attack itself; a
					// rushing unit keeps it set so state 3 can switch to state 17 on arrival.
					angerMode = false;
					setState(17);
					players[activeUnit].setAnimState(6);
				}
				else 
				{
					setState(3);
					players[activeUnit].setAnimState(1);
				}
			}			
		}
		else game.scriptRunner.showMessage("怒气值不足",0,true,false);
		break; //怒气
	case 4: openItemMenu();
		break; //物品
	// Auto turns on auto attack, divides the gauge by 4 and returns to the main loop, so this
	// unit acts again sooner than after a full action.
	case 3:	autoAttack = true;playerGauges[activeUnit]=playerGauges[activeUnit]>>2;setState(0);
		break;
	case 5: //逃跑
	{
		// a lies in 0..99, so fleeing fails for 0..19, a 20 percent chance.
		int a =Math.abs( GameCanvas.random.nextInt()%100);	
	// Only random encounters can be fled; scripted battles show the other message.
	if(randomEncounter)
	{
		if(a<20)//逃跑失败
		{
			game.scriptRunner.showMessage(GameCanvas.undoMessages[0],500,true,false);
			playerGauges[activeUnit] = 0;
			clearMenus();	
			setState(0);
		}
		else //逃跑成功
		{
			// A successful escape revives fallen members and releases the battle, then hands
			// control to GameCanvas state 18.
			restoreFallenUnits();
			cleanupBattle();
			clearMenus();		
		    GraphicsUtil.printFreeMemory();
		    GameCanvas.state=18;		
		}		
	}else game.scriptRunner.showMessage(GameCanvas.undoMessages[1],500,true,false);
	}
	break;
	}
}

/**
 * Moves targetUnit among units and confirms or cancels. previousState tells which menu led here,
 * so it picks where back goes and what a confirm starts.
 */
void handleTargetSelection(Monster[] units)
{
	if(GameCanvas.isDownPressed())
	{
		boolean searching = true;
		while(searching)
		{
			// Down cycles slots 0→2→1→0 and up cycles 0→1→2→0. A slot past this side's count is
			// replaced by 1 going down or by 0 going up, and dead units are passed over. Each loop
			// runs until it lands on a living unit.
			if(targetUnit == 0)targetUnit=2;
			else if(targetUnit == 2)targetUnit=1;
			else if(targetUnit == 1)targetUnit=0;
			
			if(units==enemies)
			{if(targetUnit>enemyTotal-1)targetUnit=1;}
			else if(targetUnit>units.length-1)targetUnit = 1;		
			
			if(!units[targetUnit].dead)
				searching = false;
		}
	}
	if(GameCanvas.isUpPressed())
	{
		boolean searching = true;
		while(searching)
		{
			if(targetUnit == 0)targetUnit=1;
			else if(targetUnit == 1)targetUnit=2;
			else if(targetUnit == 2)targetUnit=0;
			
			if(units==enemies)
			{if(targetUnit>enemyTotal-1)targetUnit=0;}
			else if(targetUnit>units.length-1)targetUnit = 0;
			
			if(!units[targetUnit].dead)
				searching= false;
		}
	}
	
	// Back reopens whichever menu led here; leaving the action menu also drops angerMode.
	if(GameCanvas.isBackPressed())
	{
		if(previousState==6){
			skillMenu.enabled=true;
			skillMenu.activate();
			setState(6);
		}
		else if(previousState==1)
		{
			angerMode=false;
			actionMenu.activate();
			actionMenu.enabled=true;
			setState(1);	
		}
		else if(previousState==18){
		setState(18);
		}
	}
						
	if(GameCanvas.isAnyKeyPressed())
	{										
		// From the action menu this mirrors handleMenuChoice: calcDamage then either attack in
		// place or rush.
		if(previousState==1)
		{	
			actionMenu=null;
					
			calcDamage(0);	
			if(!angerMode)
			{
				if(players[activeUnit].hasEffect)
				{
					setState(4);
					players[activeUnit].setAnimState(3);
				}
				else 
				{
					setState(3);
					players[activeUnit].setAnimState(1);
				}					
			}
			else {
				// In angerMode a unit with an effect plays state 17 directly, and one without
				// rushes through state 3, which turns into state 17 on arrival.
				actionMenu=null;
				if(players[activeUnit].hasEffect)
				{
					angerMode = false;
					setState(17);
					players[activeUnit].setAnimState(6);
				}
				else 
				{
					angerMode = true;
					setState(3);
					players[activeUnit].setAnimState(1);
				}				
			}
		}									
		else if(previousState==6){
			// setState(7) comes before consumeSkillCost because startAttackEffect and calcDamage
			// branch on state.
			setState(7);
			players[activeUnit].setAnimState(4);
			consumeSkillCost();
		}
		else if(previousState==18)
		{
			// The item is the one under rowCursor in the bag list.
			this.game.applyItemEffect(players[targetUnit].typeIndex,GameCanvas.bagItems[game.rowCursor]);
			playerGauges[activeUnit] = 0;										
			clearItemInfo();
			setState(0);
		}
	}
}
void updateSkillMenu()
{
		if(GameCanvas.isAnyKeyPressed())
		{						
			// The menu row maps to a skill id through skillOrder for this member's type.
			currentCommand = skillOrder[players[activeUnit].typeIndex][skillMenu.getSelectedIndex()];

			// MP is stat 1; the skill needs at least its field-4 cost.
			if(GameCanvas.stats[players[activeUnit].typeIndex][1]>=getSkillCost(currentCommand,players[activeUnit].typeIndex))
			{
				parseCommandType();	
				skillMenu.enabled=false;
				skillMenu.activate();		
				
				// All-target skills skip target selection and cast at once.
				if(targetsAll)
				{
					setState(7);	
					players[activeUnit].setAnimState(4);
					consumeSkillCost();
				}
				else if(!targetsOwnSide){
					selectNextAlive(true);

					if(enemyAlive>1)
						setState(2);	
					else
					{setState(7);								
					players[activeUnit].setAnimState(4);
					consumeSkillCost();
					}
					}
				else {
					selectNextAlive(false);

					// For own-side skills selection opens whenever the party has more than one
					// member, whether or not they are all alive.
					if(players.length>1)setState(2);
					else {
					setState(7);
					players[activeUnit].setAnimState(4);
					consumeSkillCost();
					}
				}
				return;
				}else {
					// Without enough MP the menu is disabled while the message shows.
					skillMenu.enabled=false;					
					game.scriptRunner.showMessage("灵力不足，无法使用该技能！",500,true,false);
				}
		}	
		// After any menu movement the description box is rebuilt from the new selection on every
		// call.
		skillMenu.handleInput();  
		currentCommand = skillOrder[players[activeUnit].typeIndex][skillMenu.getSelectedIndex()];
		
		// Skill 10 shows an alternate text when these script variables match; every other case
		// shows the skill's own description.
		if(currentCommand==10&&(ScriptRunner.getVariableValue("event")==21||ScriptRunner.getVariableValue("jinU")==1)&&ScriptRunner.getVariableValue("currentMap")==16)
			this.game.messageBox = new MessageBox("对方是女生，用这招不太好吧", 100, 90, GameCanvas.smallFont.getHeight(), 1, GameCanvas.smallFont);
		else
			this.game.messageBox = new MessageBox(SpriteEffect.skillDescriptions[currentCommand], 100, 90, GameCanvas.smallFont.getHeight(), 1, GameCanvas.smallFont);
		
		// Back drops the description and skill menu and returns to the action menu.
		if(GameCanvas.isBackPressed())
		{ 
			game.messageBox=null;
			skillMenu = null;
			actionMenu.activate();
			setState(1);
			return;
		}
}
/**
 * Pages through battle dialog two lines at a time. The first key press completes the page being
 * typed, and the next one advances to the following page.
 */
void updateScroll()
{
	if(GameCanvas.isAnyKeyPressed())
	{
		if(!this.game.textComplete)
		{
			this.game.textComplete = true;
			// cursorRow is 2 when at least two lines remain and 1 for a final single line.
			if(GameCanvas.dialogLines.length-this.game.dialogLineIndex>=2)this.game.cursorRow =2;
			else this.game.cursorRow = 1;
		}
		else {
			this.game.textComplete = false;									
			this.game.dialogLineIndex+=2;
			this.game.cursorRow = 0;
			this.game.charIndex = 0;
			// Past the last line, control returns to the battle: state 13 when fromWorldMap is
			// set, otherwise state 1 with a new action menu.
			if(this.game.dialogLineIndex>=GameCanvas.dialogLines.length)
			{
				GameCanvas.state = 15;
				this.game.scriptRunner.setState(3);
				setState(1);
				if(fromWorldMap)setState(13);
				else  createActionMenu();
			}
		}																		
	}
}
/** 打开物品菜单 */
void openItemMenu()
{
	GameCanvas.bagItems = this.game.findEligibleItems();						
	if(GameCanvas.bagItems == null)
		this.game.scriptRunner.showMessage("无可用物品",0,true,false);
	else {
		this.game.imgGem = GameCanvas.loadImage("word",1);
		setState(18);
	}
}
void clearItemInfo()
{
	this.game.messageBox=null;
}
void consumeSkillCost()
{
	// The effect starts before MP is spent, while state is already 7, so it is built as a player
	// skill.
	startAttackEffect(currentCommand);		
	GameCanvas.stats[players[activeUnit].typeIndex][1]-=getSkillCost(currentCommand,players[activeUnit].typeIndex);					
	skillMenu=null;
	actionMenu = null;
}
void doNothing()
{
	
}
private void enemyAi()
{	
	// The target is a random living player, rerolled until one is found.
	targetUnit = Math.abs(GameCanvas.random.nextInt()%players.length);	
	while(players[targetUnit].dead)
		targetUnit = Math.abs(GameCanvas.random.nextInt()%players.length);
	
	boolean useSkill = false;
	isHealing = false;
	
	// Only the enemy whose typeIndex equals encounterId uses skills; every other enemy makes a
	// normal attack. turnCounter counts that enemy's turns for turnLimit.
	if(enemies[activeUnit].typeIndex==encounterId)
	{			
		++turnCounter;
		
		// healAmount>0 enables the scripted heal skills, limited to maxSpecial uses. Target mode 1
		// heals itself (skill 4) and mode 2 heals any ally (skill 7).
		if(healAmount>0&&specialUses<maxSpecial)
		{
			if(targetMode==1)
			{
				// lowHpPercent is a percentage of maximum HP; setupBattle sets it to 50 for
				// scripted battles, so the heal fires below half HP.
				if(enemies[activeUnit].stats[0] < enemies[activeUnit].stats[6]*lowHpPercent/100){
					currentCommand = 4;
					useSkill = true;	
					specialUses++;
				}
			}
		   else if(targetMode == 2){
			   for(int i = 0;i<enemyTotal;++i)
			   {
				   if(enemies[i].dead)continue;
				   if(enemies[i].stats[0] < enemies[i].stats[6]*lowHpPercent/100 )
				   {
				   currentCommand = 7;
				   useSkill = true;
				   specialUses++;
				   break;
				   }
			   }
		   }
		}
		if(!useSkill)
		{
		// roll lies in 1..100, so skillChance is a direct percentage. 30 means 30 percent.
		int roll = Math.abs(GameCanvas.random.nextInt()%100)+1;
		
		if(skillChance>0&&roll<=skillChance)
		{
			skillIndex = Math.abs(GameCanvas.random.nextInt()%enemySkillIds.length);
			// A skill whose field 2 is 4 is kept only while two or fewer enemies live; with more
			// alive, rolls repeat until a skill with another field-2 value comes up.
			if(getSkillField(enemySkillIds[skillIndex],2)	!=4)
				currentCommand =  enemySkillIds[skillIndex];
			else {
			if(enemyAlive>2)
			{
				while(getSkillField(enemySkillIds[skillIndex],2)==4)skillIndex =Math.abs(GameCanvas.random.nextInt()%enemySkillIds.length);
			}
			currentCommand =  enemySkillIds[skillIndex];
			}
			useSkill = true;
		}
		
		}
	}
	
					   // setState(13) comes before parseCommandType and startAttackEffect, which
					   // read state to decide the caster's side.
					   if(useSkill)//释放技能
					   {
							setState(13);	
							parseCommandType();																			
							// An own-side skill retargets onto a random living enemy.
							if(targetsOwnSide)
							{
								targetUnit = Math.abs(GameCanvas.random.nextInt()%enemyTotal);	
								while(enemies[targetUnit].dead)
									targetUnit = Math.abs(GameCanvas.random.nextInt()%enemyTotal);
							}
							startAttackEffect(currentCommand);								
							enemies[activeUnit].setAnimState(4);
						}
						else 
						{
							isDamaging = true;
							targetsAll = false;
							// calcDamage(1) takes the enemy-attack branch.
							calcDamage(1);
							// An enemy with an effect attacks in place (state 11); one without
							// rushes to the target first (state 10).
							if(enemies[activeUnit].hasEffect)
							{
								setState(11);
								enemies[activeUnit].setAnimState(3);
							}
							else{
								setState(10);
								enemies[activeUnit].setAnimState(1);
							}
						}		
}

/** 进入状态 */
void setState(int newState)
{									
	// When the state being left is 0 and the one before it was 12 or 13, the end of an enemy's
	// action, the turn limit is checked; reaching it ends the battle.
	switch(previousState)
	{
	case 12:
	case 13:	
		if(state==0)
		{
		if(turnLimit>0&&turnCounter>=turnLimit)
			battleOver=true;		
		}
		break;
	// The skill description box is dropped whenever the state before the current one was 6.
	case 6:
		game.messageBox = null;
		break;
	}
	
	switch(newState)
	{
	// Entering state 6 builds the description for the row the skill menu currently shows.
	case 6:
		currentCommand = skillOrder[players[activeUnit].typeIndex][skillMenu.getSelectedIndex()];
		game.messageBox = new MessageBox(SpriteEffect.skillDescriptions[currentCommand], 100, 90, GameCanvas.smallFont.getHeight(), 1, GameCanvas.smallFont);  
		break;
	}
	// The old state must be saved before it is overwritten, because handleTargetSelection and the damage
	// states branch on previousState.
	previousState = state;
	state = (byte) newState;
	frame = 0;
}
/** 随机选择 */
private int pickWeightedIndex()
{
	// Picks an item at random, weighted by item field 12. Items with weight 0 are never picked.
	int val = -1;
	int num = 0;
	int totalRate = 0;
	for(int i = 0;i<game.itemTypeCount;++i)
	{
		if(GameCanvas.getItemStat(i,12)!=0)num++;
	}
	// Each row holds the item id and the range of draws [start, end) it owns.
	int array[][] = new int[num][3];
	int j = 0;
	for(int i = 0;i<game.itemTypeCount;++i)
	{
		if(GameCanvas.getItemStat(i,12)!=0)
		{
			array[j][0] = i; 
			array[j][1] = totalRate;
			array[j][2] = totalRate+GameCanvas.getItemStat(i, 12);
			j++;
			totalRate+=GameCanvas.getItemStat(i, 12);
		}
	}	
	
	// index lies in 0..totalRate, one value past the last range, and that value matches no item,
	// so -1 comes back. For example, weights 3 and 5 own [0,3) and [3,8), and a draw of 8 returns
	// -1. With no weighted items -1 is returned.
	int index = Math.abs(GameCanvas.random.nextInt())%(totalRate+1);
	
	for(int i = 0;i<j;++i)
	{
		if(index>=array[i][1]&&index<array[i][2])
		{
			val = array[i][0];				
			break;
		}		
	}
	return val;
}

/** 恢复死亡角色血量 */
void restoreFallenUnits()
{
	int amount = 0;
	
	for(int i = 0;i<players.length;++i)
	{
		// Members flagged by a level-up get full HP and MP and stat 5 at 100.
		if(needsRestore[players[i].typeIndex])
		{									
			needsRestore[players[i].typeIndex] = false;
			GameCanvas.stats[players[i].typeIndex][0] = GameCanvas.stats[players[i].typeIndex][6];
			GameCanvas.stats[players[i].typeIndex][1] = GameCanvas.stats[players[i].typeIndex][7];
			GameCanvas.stats[players[i].typeIndex][5] = 100;
		}
		players[i].dead = false;
		
		// Any party member left with 0 or less HP is revived to a fifth of its maximum, for
		// example 50 of 250.
		int index = ((ActionSlot)GameCanvas.partyMembers.getById(i)).spriteId;
		
		if(GameCanvas.stats[index][0]<=0)
		{
			GameCanvas.stats[index][0] = GameCanvas.stats[index][6]/5;
		}						
	}
}
/** 重置战斗场景 */
void resetBattle()
{		
	// Puts a battle back to its opening state without reloading: every member is revived and its
	// stat changes and item buffs come off stats 2-4 before the counters are zeroed, so the stats
	// return to their base values.
	GameCanvas.state = 15;
	state = 0;
	battleOver = false;
	autoAttack = false;
	resultMenu = null;
	
	// playersAlive must match the revived members, because paintPlayerDamage ends the battle when
	// it reaches 0.
	playersAlive = players.length;		
	for(int i = 0;i<players.length;++i)
	{
		players[i].dead = false;
		players[i].setAnimState(0);		
		
		for(int l = 0;l<3;++l)
		{
			GameCanvas.stats[i][l+2]-=players[i].statChanges[l];
			GameCanvas.stats[i][l+2]-=players[i].itemBuffAmounts[l];
			
			players[i].statChanges[l]=0;
			players[i].itemBuffAmounts[l]=0;
			
			players[i].timers[l]=0;
			players[i].itemBuffTurns[l]=0;
		}
	}		
	game.battleData=null;
}

void addSkill(int player,byte skill)
{
	if(!game.flagTable[player][skill]){
		// lastSkillIndex holds the index of the last learned skill. A new skill goes to
		// the next slot if one is free, and it is flagged as learned even when the list is full.
		int index = lastSkillIndex[player];
		
		index++;

		if(index<skillOrder[player].length)
		{
			skillOrder[player][index] = skill;
			lastSkillIndex[player]++;
		}
		game.flagTable[player][skill] = true;
	}
}


/** 发放奖励 */
void grantRewards()
{			 
	// State 15 is entered first so update shows the result pages; the frame value set at the end
	// chooses how many pages there are.
	setState(15);
	if(battleWon)
	{		
		// Boss 4 grows stronger after each win: maximum HP by 10 percent, attack by 5, defence by
		// 4 and stat 4 by 1. setupBattle applies the saved values when restoreStats is set.
		if(encounterId==4)
		{
			savedMaxHp = savedMaxHp*110/100;
			savedAttack = savedAttack*105/100;
			savedDefense = savedDefense*104/100;
			savedSpeed = savedSpeed*101/100;
		}	
		
		// fixedExp, when above 0, replaces the sum of the enemies' experience.
		int exp = 0;
		if(fixedExp>0)exp = fixedExp;
		else {
			for(int i = 0;i<enemyTotal;++i){
				exp+=enemies[i].expReward;
			}					
		}		
					
		switch(game.expBoostLevel)
		{
		case 1:exp*=2;break;
		case 2:exp*=5;break;
		}	
		
		// Experience is halved once if any member is dead, however many are.
		for(int i = 0;i<players.length;++i)
		{
			if(players[i].dead)
			{exp/=2;break;}
		}
		if(tenfoldExp==1)exp*=10;		
		int gold = 0;					
		
				if(encounterId==enemies[0].typeIndex)
				{
					// The encounter boss's gold grows by 20 percent per win and is remembered in
					// bossGold: 100→120→144.
					enemies[0].goldReward = bossGold*120/100;
					bossGold = enemies[0].goldReward;
				}							
		
		for(int i = 0;i<enemyTotal;++i)	gold+=enemies[i].goldReward;
		
		if(game.goldBoostLevel==1)gold*=2;
		else if(game.goldBoostLevel==2)gold*=5;
		if(tenfoldGold==1)gold*=10;				
		
		// The gold figure is multiplied by 10 both when added and when shown.
		game.scriptRunner.addMoney(gold*10,false);
		
		int index = 0;
		
		// A set rewardIndex gives that item, held at 99; otherwise the battle gives material
		// instead.
		if(rewardIndex>=0)
		{
			// Arrays get two slots more than the party size, for the gold and item lines plus one
			// experience line per member; unused slots stay null, which wrapLines skips.
			rewardMessages = new String[GameCanvas.partyMembers.getSize()+2];
			if(GameCanvas.inventory[rewardIndex]<99)
				GameCanvas.inventory[rewardIndex]++;
			rewardMessages[index++] = new StringBuffer("得到金钱：").append(gold*10).append(" 两").toString();	
			rewardMessages[index++] = new StringBuffer("得到：").append(GameCanvas.itemNames[rewardIndex]).toString();
		}
		else {
			int rand = GraphicsUtil.randomInt(1, 100);
			int amount = GraphicsUtil.randomInt(5, 10);
			int specialAmount = 0;
			int materialId;
			// rand lies in 1..100: below 31 gives item 38 (30 values), 31 to 70 gives 39 (40
			// values), and the rest give 40.
			if(rand<31)materialId=38;
			else if(rand<71)materialId=39;
			else materialId=40;	
			
			if(GameCanvas.inventory[materialId]<9999)GameCanvas.inventory[materialId]+=amount;
			
			// Below 20 a weighted extra item is also rolled, so the array gets a third extra slot.
			if(rand<20)
			{
				rewardMessages = new String[GameCanvas.partyMembers.getSize()+3];
				rewardMessages[index++] = new StringBuffer("得到金钱：").append(gold*10).append(" 两").toString();
				rewardMessages[index++] = new StringBuffer("得到：").append(amount).append("片").append(GameCanvas.itemNames[materialId]).toString();	
				
					int dropItemId = pickWeightedIndex();						
					if(dropItemId>=0)
					{
						// Items 41, 37, 19 and 25 are never given as the extra drop even when
						// picked.
						if(dropItemId!=41&&dropItemId!=37&&dropItemId!=19&&dropItemId!=25){							
							if(GameCanvas.inventory[dropItemId]<99)GameCanvas.inventory[dropItemId]++;							
							rewardMessages[index++]=new StringBuffer("得到：").append(GameCanvas.itemNames[dropItemId]).toString();
						}
				}				
				
			}
			else {
				rewardMessages = new String[GameCanvas.partyMembers.getSize()+2];
				rewardMessages[index++] = new StringBuffer("得到金钱：").append(gold*10).append(" 两").toString();										
				rewardMessages[index++]= new StringBuffer("得到：").append(amount).append("片").append(GameCanvas.itemNames[materialId]).toString();
			}										
		}
		
		// One member gets a single experience line; otherwise each member gets its own line, or a
		// max-level line at level 50.
		if(players.length==1)
			rewardMessages[index++] = new StringBuffer("经验：+").append(exp).toString();
		else {
			for(int i = 0;i<players.length;++i)
			{
				if(GameCanvas.stats[i][8]<50)		{
					if(players[i].typeIndex==2&&ScriptRunner.variableValues[ScriptRunner.indexOfVariable("event")]<5)
						rewardMessages[i+index] = new StringBuffer("神秘女子  经验：+").append(exp).toString();
					else rewardMessages[i+index] = new StringBuffer().append(players[i].spriteName).append(" ").append("经验：").append("+").append(exp).toString();
				}
				else rewardMessages[i+index] = new StringBuffer().append(players[i].spriteName).append(" ").append("已达最高等级").toString();
			}
		}	
		IdPool levelUpLines = new IdPool(4);
		for(int i = 0;i<players.length;++i)
		{
			int typeIndex = players[i].typeIndex;
			int oldLevel;
			// Members at level 50 gain nothing.
			if(GameCanvas.stats[typeIndex][8]<50)
			{
				oldLevel = GameCanvas.stats[typeIndex][8];
				// Experience is added in chunks of 500, so a level-up check runs after each chunk.
				// For example, 1200 experience gives chunkCount 2 and adds 500, 500, then 200.
				int chunkCount = exp/500;					
				for(int k = 0;k<=chunkCount;++k)
				{			
					if(k==chunkCount)GameCanvas.roleBonus[typeIndex][0]+=exp%500;
					else GameCanvas.roleBonus[typeIndex][0]+=500;
							
					// Crossing roleBonus column 1 calls levelUp and flags the member for a full
					// restore when the battle ends.
					if(GameCanvas.roleBonus[typeIndex][0]>=GameCanvas.roleBonus[typeIndex][1])
					{
						needsRestore[typeIndex] = true;
						game.levelUp(typeIndex);						
					}
					else {
						// A chunk that does not level up gives partial recovery: HP below half
						// gains 15 percent of maximum but stops at half, and MP below 40 percent
						// gains 16 percent but stops at 40 percent. HP of 1 or less sets both HP
						// and MP to 10.
						if(GameCanvas.stats[typeIndex][0]>1){
							if(GameCanvas.stats[typeIndex][0]<GameCanvas.stats[typeIndex][6]/2)
							{
							GameCanvas.stats[typeIndex][0]+=GameCanvas.stats[typeIndex][6]*3/20;
							if(GameCanvas.stats[typeIndex][0]>=GameCanvas.stats[typeIndex][6]/2)GameCanvas.stats[typeIndex][0]=GameCanvas.stats[typeIndex][6]/2;
							}
							if(GameCanvas.stats[typeIndex][1]<GameCanvas.stats[typeIndex][7]*2/5)
							{
							GameCanvas.stats[typeIndex][1]+=GameCanvas.stats[typeIndex][7]*16/100;
							if(GameCanvas.stats[typeIndex][1]>=GameCanvas.stats[typeIndex][7]*2/5)GameCanvas.stats[typeIndex][1]=GameCanvas.stats[typeIndex][7]*2/5;
							}
						}
						else GameCanvas.stats[typeIndex][0] = GameCanvas.stats[typeIndex][1] = 10; 
					}
				}					
				String namePrefix = "";
				// A line is added only when the level rose, with the member's name in front when
				// the party has more than one member.
				if(oldLevel<GameCanvas.stats[typeIndex][8])
				{	if(players.length>1)
				{					
					if(players[i].typeIndex==2&&ScriptRunner.variableValues[ScriptRunner.indexOfVariable("event")]<5)
						namePrefix = "神秘女子 ";
					else namePrefix = new StringBuffer().append(players[i].spriteName).append(" ").toString();
				}
				levelUpLines.add(new StringBuffer(namePrefix).append("升级至：").append(GameCanvas.stats[typeIndex][8]).toString());		
				}
			}
		}				
		// frame 20 means one page; level-ups raise it to 40, and extra messages to 60.
		frame = 20;
		
		if(levelUpLines.getSize()>0)
		{
			levelUpMessages = new String[levelUpLines.getSize()];
			
			for(int i = 0;i<levelUpLines.getSize();++i)
			{
				levelUpMessages[i] = (String)levelUpLines.getById(i);
			}
			frame = 40;
		}
		if(pendingMessages.getSize()>0)
		{
			extraMessages = new String[pendingMessages.getSize()];
			
			for(int i = 0;i<pendingMessages.getSize();++i)
			{
				extraMessages[i] = (String)pendingMessages.getById(i);
			}
			
			frame = 60;					
			pendingMessages.clear();
		}
	}else frame = 20;
}

/** 更新待显示文字 */
void updateResultMessages()
{
	// Picks the result page from frame while frame counts down by one every frameDelay+1 ticks,
	// and leaves the battle once it reaches 0.
	clearMenus();
	if(battleWon){
		if(extraMessages!=null)
		{						
			// While frame counts down, each page is shown from its value until the next one. For
			// example, rewards appear at 60, level-ups at 40 and extra messages at 20. Without
			// level-ups the rewards stay up until the extra messages.
			if(frame==60)resultMenu = createResultMenu(rewardMessages);	
			else if(frame==40&&levelUpMessages!=null)resultMenu =createResultMenu(levelUpMessages);
			else if(frame==20)resultMenu = createResultMenu(extraMessages);				
		}
		else if(levelUpMessages!=null)
		{							
			// Without extra messages, rewards show from 40 and level-ups from 20.
			if(frame==40)resultMenu = createResultMenu(rewardMessages);
			else if(frame==20)resultMenu = createResultMenu(levelUpMessages);								
		}
		else if(rewardMessages!=null)
		{								
			if(frame==20)resultMenu = createResultMenu(rewardMessages);			
		}
		else {
			if(frame==20)
			{
				String[] temp = {"战斗胜利"};
				resultMenu = createResultMenu(temp);		
			}				
		}			
	}		
	else if(frame==20)
	{
		String[] temp = {"战斗失败"};	
		resultMenu = createResultMenu(temp);			
		}
	
	// tickCounter is shared with the effect timing in update; here it slows the countdown to one
	// step every frameDelay+1 calls.
	if(tickCounter<frameDelay)tickCounter++;
	else {
		tickCounter = 0;
	if(frame>0)frame--;
	else {
		frame=0;			
	exitBattle();		
	}		
	}
}
/** 退出战斗 */
void exitBattle()
{	
	// A win runs the win script when one is set and restores fallen members before releasing the
	// battle. A loss shows the revive menu when smsEnabled is set and encounterId is not 19, and
	// otherwise loads the end script.
	if(battleWon)
	{				
		if(winMessage!=null)
			game.scriptRunner.loadScript(winMessage);
		GameCanvas.state = 18;	
		restoreFallenUnits();
		cleanupBattle();
	}
	else if(GameCanvas.smsEnabled&&encounterId!=19)game.showReviveMenu(); //重返
	else{
	game.scriptRunner.loadScript("/end.s");
	GameCanvas.state = 18;	
	cleanupBattle();						
	}	
}
/** 清理战斗资源 */
void cleanupBattle()
{
	// The effect sprites, images, menus, message arrays and battle counters are released or
	// zeroed, so the next setupBattle starts from scratch.
	if(effectSprite!=null)
	{
		effectSprite.release();
		effectSprite = null;
	}
	if(effectSprites!=null)
	{
		for(int i = 0;i<effectSprites.length;++i)effectSprites[i].release();
		effectSprites=null;
	}
	pendingText=null;
	pendingTitle=null;
	scheduleImage=null;
	fightSignImage=null;
	game.messageBox=null;
	fightMenuImage=null;
	fightIconImage=null;
	GameCanvas.digitsImage=null;	
	GameCanvas.iconImage=null;
	game.panelImage=null;
	game.rolePortrait=null;
	game.bgImage=null;
	sceneBackground=null;
	resultMenu=null;
	actionMenu = null;
	skillMenu = null;
	
	extraMessages = null;
	levelUpMessages=null;
	rewardMessages=null;
	winMessage=null;
	
	battleWon=false;
	autoAttack=false;
	battleOver=false;
	playerGauges=null;
	monsterGauges=null;	
	enemySkillIds=null;
	
	skillChance=0;
	specialUses=0;
	fixedExp=0;	
	turnCounter=0;
	healAmount=0;
	maxSpecial=0;
	lowHpPercent=0;
	targetMode=0;
	turnLimit=0;
	playersAlive=0;
	enemyAlive=0;
	
	game.isBattle=false;
		
	// Buffs are taken off stats 2-4 here, while players is still set; the same subtraction appears
	// in resetBattle.
	for(int j = 0;j<players.length;++j)
	{
		for(int i = 0; i < 3; ++i)
		{
			GameCanvas.stats[j][i+2] -= players[j].itemBuffAmounts[i];
	
			GameCanvas.stats[j][i+2] -=players[j].statChanges[i];			
		}
	}
	
	for(int i = 0;i<players.length;++i)
	{	
		players[i].release();
		if(players[i].hasEffect)playerEffects[i].release();
	}
	
	players = null;
	playerEffects=null;
	
	for(int i = 0;i<enemyTotal;++i)
		{
		enemies[i].release();
		if(enemies[i].hasEffect)enemyEffects[i].release();
		}	
	enemies = null;
	enemyEffects=null;
	
	// After an NPC encounter that NPC, if on layer 1, moves to layer 4, is made inactive, stamped
	// with the current time and added to defeatedNpcs.
	if(game.npcEncounterActive){
		game.npcEncounterActive=false;
		ActionSlot p = game.scriptRunner.findActorByName(game.encounterNpcName);
		game.encounterNpcName=null;
	
	if(p.layer==1)
		{
			p.layer = 4;
			p.active=false;
			p.expireTime = System.currentTimeMillis();
			GameCanvas.defeatedNpcs.add(p);
	   	}		
	}
	// The cache is cleared before the map actors reload, so they load their sprites again without
	// the battle's images.
	GameCanvas.imageCache.clear(); //清理战斗资源 

	for(int i =0;i<GameCanvas.actors.getSize();++i)
	{
		ActionSlot actor = (ActionSlot)GameCanvas.actors.getById(i);
		
		actor.loadSprite();
		actor.setDirection(actor.direction);
	}				
	for(int i =0;i< GameCanvas.partyMembers.getSize();++i)
	{
		ActionSlot actor =(ActionSlot) GameCanvas.partyMembers.getById(i);
		
		// The member with spriteId 0 reloads through reloadHeroSprite; the others load their own
		// sprites.
		if(actor.spriteId==0)		game.reloadHeroSprite();
		else actor.loadSprite();
		
		// Each member's ActionSlot gets back the level and experience saved in setupBattle.
		actor.level = savedLevels[i];
		actor.exp = savedExps[i];
		actor.setDirection(actor.direction);
	}
	game.scriptRunner.setState(3);
	game.loadMusic(1);
	GraphicsUtil.printFreeMemory();
}

/** 返回地图 */
void returnToMap ()
{
	// Releases the battle and then turns the awaited actor: if it moved, it keeps the hero's
	// direction when it already faces the same way and otherwise faces opposite.
	cleanupBattle();				
	
	if(game.scriptRunner.findActorByName(game.awaitedActorName).moved)
		if(game.scriptRunner.findActorByName(game.awaitedActorName).direction==GameCanvas.hero.direction)
			game.scriptRunner.findActorByName(game.awaitedActorName).setDirection(GameCanvas.hero.direction);					 
		else {
			game.scriptRunner.findActorByName(game.awaitedActorName).faceOpposite(GameCanvas.hero.direction);
		}
	ScriptRunner.state = 5;
	GameCanvas.state = 18;	
}

/**技能列表 ctrlIndex为操作角色索引 */
String[] getSkillNames(int ctrlIndex)
{
	String[] names = null;
	int index;
	// Outside battle the row comes from the party member's spriteId; in battle it comes from the
	// player unit's typeIndex.
	if(!game.isBattle)index=((ActionSlot)GameCanvas.partyMembers.getById(ctrlIndex)).spriteId;
	else index =players[ctrlIndex].typeIndex;
	
	
	if(lastSkillIndex[index]>=0)
	{
	// lastSkillIndex is the last index, so there are lastSkillIndex+1 names. A negative index means no skills,
	// and null is returned.
	names = new String[lastSkillIndex[index]+1];
	
	for(int i = 0;i<lastSkillIndex[index]+1;++i)
		{names[i] = SpriteEffect.skillNames[skillOrder[index][i]];
		}	
	}
	return names;	
}

void openSkillMenu(int ctrlIndex)
{
	String names[] = getSkillNames(ctrlIndex);					
	if(names!=null)
	{
		// Outside battle the menu sits in the panel and memberCursor records the member. In battle
		// it sits at the left, centred vertically, and setState(6) builds the description box.
		if(!game.isBattle)	
		{
		skillMenu = new MenuList(null, names, GameCanvas.panelX+10,165, 3, 1, GameCanvas.panelWidth-20);
		game.memberCursor = (byte) ctrlIndex;
		}
		else {
			skillMenu = new MenuList(null, names, 10, 0, 3, 1, 100);
			skillMenu.centerY();
			GameCanvas.state = 15;
			setState(6);
		}		
		skillMenu.activate();
		skillMenu.enabled=true;
		skillMenu.drawFrame=game.isBattle;
	}
	else
		game.scriptRunner.showMessage("无可用技能",0,true,false);
}

String[] wrapLines(String[] lines)
{
	IdPool wrapped= new IdPool(10);	
	
	for(int i = 0;i<lines.length;++i)
	{
		// null entries are skipped because the reward arrays can have unused slots.
		if(lines[i]==null)continue;
		// Lines wider than 200 pixels are split by wrapText, so the 140-wide result menu gets one
		// row per wrapped part.
		if(GameCanvas.smallFont.stringWidth(lines[i])>200)
		{
			String[] parts = GameCanvas.wrapText(lines[i], 200);
			for(int j = 0;j<parts.length;++j)
			{
				wrapped.add(parts[j]);
			}			
		}
		else wrapped.add(lines[i]);
	}
	String[] result = new String[wrapped.size];
	
	for(int i = 0;i<wrapped.size;++i)
	{
		result[i] = (String)wrapped.getById(i);
	}
	return result;
}

MenuList createResultMenu(String[] lines)
{
	String[] box = wrapLines(lines);
	// The menu has one row per wrapped line; it is centred, then raised 20 pixels, and cannot be
	// selected.
	MenuList menu = new MenuList(null, box, 20, 20,box.length, 1,140);
	menu.centerY();
	menu.y-=20;
	menu.centerX();	
	menu.drawFrame = true;
	menu.plain = true;
	menu.enabled=false;
	return menu;
}

/** 战斗画面主循环 */
void update()
{			
	// One battle tick: the case for state does its step, then in every state except 15 each unit's
	// animation advances and frame goes up by one.
	switch(state)
	{
	case 15:  //战斗结束 
		updateResultMessages();//显示战斗结果 
		break;	
	// The attacker rushes 80 pixels a tick toward enemy x plus its own sprite width, so it ends
	// just to the right of the enemy; within 80 pixels it snaps there.
	case 3: //冲向敌人
		{
		int step = 80;
		boolean flagX = true;
		boolean flagY = true;
		int newX = 0;
	
		int w = players[activeUnit].sprite.sprites[0].boundingBox.width;
			
		if(players[activeUnit].x>enemies[targetUnit].x+w+step)					
			players[activeUnit].x -= step;
		else if(players[activeUnit].x<enemies[targetUnit].x+w-step)
			players[activeUnit].x += step;
		else {
			players[activeUnit].x = enemies[targetUnit].x+w;
			flagX = false;			
		}
		
		// During the rush, x moves 80 pixels per frame. y moves stepY per frame so that both axes
		// arrive together. For example, from (180,85) to (70,155): dx=110+12=122, dy=|155-85-6|=64,
		// stepY=80*64/122=41.
		int dx = Math.abs(enemyPositions[targetUnit][0]-partyPositions[activeUnit][0])+12;
		int dy = Math.abs(enemyPositions[targetUnit][1]-partyPositions[activeUnit][1]-6);
		int stepY = step*dy/(dx==0?2:dx);
		
		
				
		if(players[activeUnit].y>enemies[targetUnit].y+6+stepY&&enemyPositions[targetUnit][1]!=partyPositions[activeUnit][1])
			players[activeUnit].y -= stepY;
		else if(players[activeUnit].y<enemies[targetUnit].y+6-stepY)
			players[activeUnit].y += stepY+4;
		else {
			players[activeUnit].y = enemies[targetUnit].y;
			flagY = false;
		}
		// Once both axes arrive, the anger attack goes to state 17 and a normal attack to state 4
		// with the equipment's attack animation.
		if(!flagX&&!flagY)
		{//距离到头
			if(angerMode)
			{
				setState(17);
				players[activeUnit].setAnimState(6);
				break;
			}
			setState(4);						
			players[activeUnit].setAnimState(getAttackAnimState(activeUnit));
		}
			break;
		}			
	case 4: //玩家行动中	
		// The effect sits 20 above the target's slot. It advances one frame every second tick that
		// also passes the tickCounter gate, so with frameDelay 2 a frame lasts six ticks.
		if(players[activeUnit].hasEffect)
		{
			if(!playerEffects[activeUnit].animFinished)
			{
				playerEffects[activeUnit].x = enemyPositions[targetUnit][0];
				playerEffects[activeUnit].y = enemyPositions[targetUnit][1]-20;
				int frames = playerEffects[activeUnit].sprite.actionCount;
				
				if(playerEffects[activeUnit].frameIndex<frames-1)
				{
					if(playerEffects[activeUnit].tick<1)
						playerEffects[activeUnit].tick++;
					else {
						playerEffects[activeUnit].tick = 0;
						if(tickCounter<frameDelay)tickCounter++;
						else {
							tickCounter = 0;
							playerEffects[activeUnit].frameIndex++;
						}
					}
				}
				else {
					playerEffects[activeUnit].frameIndex = 0;
					playerEffects[activeUnit].animFinished = true;
				}
			}
			// Damage shows only after both the attacker's animation and the effect have finished.
			if(players[activeUnit].animFinished&&playerEffects[activeUnit].animFinished)
			{
				playerEffects[activeUnit].animFinished = false;				
				setState(8);
			}
			
		}else //无消耗技能
		{
			// Without an effect, the target plays its hurt animation once the attacker's frame
			// passes 1.
			if(players[activeUnit].frameIndex>1)enemies[targetUnit].setAnimState(5);
			
			if(players[activeUnit].animFinished)
				setState(8);
		}
		break;
	// Walks the attacker home, 80 pixels a tick on x, snapping within 80.
	case 5:
		{
			int step = 80;
			
			if(players[activeUnit].x<=partyPositions[activeUnit][0]-step)
				players[activeUnit].x+=step;
			else if(players[activeUnit].x>=partyPositions[activeUnit][0]+step)
				players[activeUnit].x-=step;
			else {
				players[activeUnit].x = partyPositions[activeUnit][0];
			}
			
			int dy = Math.abs(partyPositions[activeUnit][1]-enemyPositions[targetUnit][1]);
			// y steps by the vertical distance scaled to 80 over the horizontal distance. For
			// example, home (180,85) against enemy slot (40,105): dy 20, dx 140, stepY 11.
			int stepY = dy*step/(partyPositions[activeUnit][0]-enemyPositions[targetUnit][0]);
			
			if(players[activeUnit].y >= partyPositions[activeUnit][1]+stepY)
				players[activeUnit].y -= stepY;
			else if(players[activeUnit].y <= partyPositions[activeUnit][1]-stepY)
				players[activeUnit].y +=stepY;
			else 
			{
				players[activeUnit].y = partyPositions[activeUnit][1];
			}
									
			// Arriving home ends the turn: state 0 with the gauge emptied.
			if(players[activeUnit].x==partyPositions[activeUnit][0]&&players[activeUnit].y==partyPositions[activeUnit][1])
			{
				setState(0);		
				playerGauges[activeUnit] = 0;
				players[activeUnit].setAnimState(0);
			}			
			break;
		}	
	case 6://选择技能
		break;
	case 7:
	case 13: //技能效果播放中		
		// A skill timeline runs while frame is at most animationDuration, then resetAfterSkill
		// picks the next state.
		if(frame<=animationDuration)
		advanceEffects();		
		else resetAfterSkill(state);		
		break;	
	case 8://显示敌人伤害
	case 9://显示玩家伤害
		// The damage display lasts until frame reaches 3, giving paintDamageText and
		// paintPlayerDamage their half steps; previousState then says which action is ending.
		if(frame==3)
		{
			switch(previousState)
			{
			case 4://普通攻击
				// A unit with an effect never left its slot, so its turn ends here; a unit that
				// rushed walks back in state 5.
				if(players[activeUnit].hasEffect)
				{
					setState(0);
					playerGauges[activeUnit] = 0;
					players[activeUnit].setAnimState(0);
				}
				else 
				{
					setState(5);
					players[activeUnit].setAnimState(2);
				}
				if(!enemies[targetUnit].dead)enemies[targetUnit].setAnimState(0);
				else enemies[targetUnit].setAnimState(7);
				break;
			case 7:				
				players[activeUnit].setAnimState(0);
				
				// After a player skill that is not a heal, every enemy drops its hurt pose, and
				// dead ones return to the death animation.
				if(!isHealing){
				for(int l = 0;l<enemyTotal;++l)
				{
					if(!enemies[l].dead)enemies[l].setAnimState(0);
					else enemies[l].setAnimState(7);
				}
				}
				setState(0);								
				playerGauges[activeUnit] = 0;
				break;
			// An enemy that attacked in place ends its turn; one that rushed returns in state 12.
			case 11://怪物普通攻击
				if(enemies[activeUnit].hasEffect)
				{
					setState(0);
					monsterGauges[activeUnit] = 0;
					enemies[activeUnit].setAnimState(0);
				}
				else 
				{
					setState(12);
					enemies[activeUnit].setAnimState(2);
				}
				if(players[targetUnit].dead)players[targetUnit].setAnimState(7);
				else players[targetUnit].setAnimState(0);
				break;
			case 13:	//怪物技能				
				enemies[activeUnit].setAnimState(0);
				if(!isHealing)
				{
					if(players[targetUnit].dead)
						players[targetUnit].setAnimState(7);
					else players[targetUnit].setAnimState(0);
				}
				setState(0);
				monsterGauges[activeUnit] = 0;
				break;
				
				// The anger attack ends like a normal attack and clears angerMode.
				case 17: //怒气攻击
					angerMode=false;
					if(players[activeUnit].hasEffect)
					{
						setState(0);
						playerGauges[activeUnit] = 0;
						players[activeUnit].setAnimState(0);
					}
					else 
					{
						setState(5);
						players[activeUnit].setAnimState(2);
					}
					if(!enemies[targetUnit].dead)enemies[targetUnit].setAnimState(0);
					else enemies[targetUnit].setAnimState(7);
					break;
					}//end switch
		}//end if								
		break;							
	case 0: //主界面
		// When the battle is over, the result pages start instead of any new turn.
		if(battleOver)
		{
			for(int i = 0;i<enemyTotal&&enemies[i].animFinished;++i);
			
			grantRewards();	//显示奖励
			break;
		}	
			
		// Players come first, and a player whose turn starts returns from update at once, so on
		// that tick no enemy gauge and no later player gauge advances.
		for(int i = 0;i<players.length;++i)
		{
			Monster p = players[i];
			
			if(p.dead)continue;
			
			if(p.animState!=0)p.setAnimState(0);
			
			// A gauge acts once it passes 100 minus stat 4. For example, with stat 4 of 12 the
			// checks see 0, 12, … 84 and then 96, which passes 88, so the unit acts on its ninth
			// tick.
			if(playerGauges[i]>100-GameCanvas.stats[i][4])
			{
				playerGauges[i] = 100;
				
				// Status timers tick before the check, so a status that just expired no longer
				// blocks this turn.
				tickPlayerStatus(i);
	
				// A unit with visible, hit or paused set loses the turn and its gauge empties.
				if(players[i].visible||players[i].hit||players[i].paused)			
				{
					playerGauges[i] = 0;
				}
				else {
					activeUnit = i;
				
					if(!autoAttack)
					{
						createActionMenu();
						setState(1);				
					}
					else startAutoAttack();				
				}
				return;
			}				
			// Player gauges grow by the stat-4 value in GameCanvas.stats at the slot index.
			playerGauges[i]+=GameCanvas.stats[i][4];			
		}
		
		for(int i = 0;i<enemyTotal;++i)
		{
			Monster p = enemies[i];
			
			if(p.dead)continue;
			if(p.animState!=0)p.setAnimState(0);
			
			if(monsterGauges[i]>100-p.stats[4])
			{
				monsterGauges[i]=100;
				tickEnemyStatus(i);
	
				if(enemies[i].visible||enemies[i].hit||enemies[i].paused)
				{
					monsterGauges[i]=0;
				}
				else {
					activeUnit = i;				
					enemyAi();				
				}
				// At most one enemy starts acting per tick.
				break; 
			}				
			monsterGauges[i]+=p.stats[4];	
		}
		break;			
					
	// The enemy rushes 80 pixels a tick to the target's x minus its own width, ending just left of
	// the player, and 6 pixels above it.
	case 10://怪物行动中
	{
		int step = 80;
		boolean flagX = true;
		boolean flagY = true;
		int newX = 0;
	
		int w = enemies[activeUnit].sprite.sprites[0].boundingBox.width;
		
		if(enemies[activeUnit].x>players[targetUnit].x-w+step)					
			enemies[activeUnit].x -= step;
		else if(enemies[activeUnit].x<players[targetUnit].x-w-step)
			enemies[activeUnit].x += step;
		else {
			enemies[activeUnit].x = players[targetUnit].x-w;
			flagX = false;			
		}
		
		// dx is the slot distance less 12 pixels, and 2 stands in for it when it is 0, so stepY
		// lets both axes arrive together.
		int dx = Math.abs(enemyPositions[activeUnit][0]-partyPositions[targetUnit][0])-12;
		int dy = Math.abs(enemyPositions[activeUnit][1]-partyPositions[targetUnit][1]-6);
		int stepY = step*dy/(dx==0?2:dx);
		
				
		if(enemies[activeUnit].y>players[targetUnit].y-6+stepY&&enemyPositions[activeUnit][1]!=partyPositions[targetUnit][1])
			enemies[activeUnit].y -= stepY;
		else if(enemies[activeUnit].y<players[targetUnit].y-6-stepY)
			enemies[activeUnit].y += stepY;
		else {
			enemies[activeUnit].y = players[targetUnit].y-6;	
			flagY = false;
		}
		// On arrival the enemy attacks in state 11 with animation 3.
		if(!flagX&&!flagY)
		{			
			setState(11);		
			enemies[activeUnit].setAnimState(3);
		}	
	}
			break;
	case 11://怪物攻击
		if(enemies[activeUnit].hasEffect)
		{
			if(!enemyEffects[activeUnit].animFinished)
			{
				enemyEffects[activeUnit].x = partyPositions[targetUnit][0];
				enemyEffects[activeUnit].y = partyPositions[targetUnit][1]-20;
				// The enemy effect sits 20 above the target's slot and uses the same two-level
				// frame timing as state 4.
				int frames = enemyEffects[activeUnit].sprite.actions[0].count;
				
				if(enemyEffects[activeUnit].frameIndex<frames-1)
				{
					if(enemyEffects[activeUnit].tick<1)
						enemyEffects[activeUnit].tick++;
					else {
						enemyEffects[activeUnit].tick = 0;
						if(tickCounter<frameDelay)++tickCounter;
						else {
							tickCounter = 0;
							++enemyEffects[activeUnit].frameIndex;
						}
					}
				}
				else {
					enemyEffects[activeUnit].frameIndex = 0;
					enemyEffects[activeUnit].animFinished = true;
				}
			}
			if(enemies[activeUnit].animFinished&&enemyEffects[activeUnit].animFinished)
			{
				enemyEffects[activeUnit].animFinished = false;
				setState(9);
			}
		}else //无消耗技能
		{
			if(enemies[activeUnit].frameIndex>1)players[targetUnit].setAnimState(5);
			
			if(enemies[activeUnit].animFinished)
				setState(9);
		}				
		break;
	// The enemy walks home: x steps left 80 pixels at a time and snaps once it is within 80 of its
	// slot.
	case 12://怪物行动结束
	{
		int step = 80;
		
		if(enemies[activeUnit].x >= enemyPositions[activeUnit][0]+step)
			enemies[activeUnit].x -= step;
		else{
			enemies[activeUnit].x = enemyPositions[activeUnit][0];
		}
		
		int dy = Math.abs(enemyPositions[activeUnit][1]-partyPositions[targetUnit][1]);
		// y steps by the vertical distance scaled to 80 over the horizontal gap, which is measured
		// to the enemy's right edge.
		int stepY = dy*step/(partyPositions[targetUnit][0]-enemyPositions[activeUnit][0]-enemies[activeUnit].sprite.canvasWidth);
		
		if(enemies[activeUnit].y >= enemyPositions[activeUnit][1]+stepY)
			enemies[activeUnit].y -= stepY;
		else if(enemies[activeUnit].y <= enemyPositions[activeUnit][1]-stepY&&enemyPositions[activeUnit][1]!=partyPositions[targetUnit][1])
			enemies[activeUnit].y +=stepY;
		else 
		{
			enemies[activeUnit].y = enemyPositions[activeUnit][1];
		}
		if(enemies[activeUnit].x==enemyPositions[activeUnit][0]&&enemies[activeUnit].y==enemyPositions[activeUnit][1])
		{
			setState(0);	
			monsterGauges[activeUnit] = 0;	
			enemies[activeUnit].setAnimState(0);
		}	
		
	}
		break;
		
		case 14:
			// arrowBobOffset cycles through 0..4.
			if(game.arrowBobOffset++>3)game.arrowBobOffset=0;
			break;
			
			case 17://怒气攻击
				// Stat 5 is spent, and it is reset on every tick of the attack.
				GameCanvas.stats[players[activeUnit].typeIndex][5]=0;
				
				if(players[activeUnit].frameIndex>1)enemies[targetUnit].setAnimState(5);
				
				// skipNextAngerGain stops the damage that follows from adding stat 5 back.
				skipNextAngerGain=true;
				shakeScreen = true;
				// powerUp makes paint flash the screen during state 17.
				powerUp=true;
				
				if(players[activeUnit].hasEffect)
				{
					if(!playerEffects[activeUnit].animFinished)
					{
						playerEffects[activeUnit].x = enemyPositions[targetUnit][0];
						playerEffects[activeUnit].y = enemyPositions[targetUnit][1]-10;
						int frames = playerEffects[activeUnit].sprite.actions[0].count;
						
						if(playerEffects[activeUnit].frameIndex<frames-1)
						{
							if(playerEffects[activeUnit].tick<1)
								playerEffects[activeUnit].tick++;
							else {
								playerEffects[activeUnit].tick = 0;
								if(tickCounter<frameDelay)tickCounter++;
								else {
									tickCounter = 0;
									playerEffects[activeUnit].frameIndex++;
								}
							}
						}
						else {
							playerEffects[activeUnit].frameIndex = 0;
							// The effect is marked finished only after frame 9, so a short effect
							// repeats until then.
							if(frame>9)
								playerEffects[activeUnit].animFinished = true;
						}
					}
					if(players[activeUnit].animFinished&&playerEffects[activeUnit].animFinished)
					{
						playerEffects[activeUnit].animFinished = false;
						setState(8);
					}
					
				}else //无消耗技能
				{
					if(players[activeUnit].animFinished)
					{
						shakeScreen = false;
						powerUp = false;
						setState(8);
					}
					}				
			break;
			
	case 18: //物品
		break;
	}
	
	if(state!=15)
	{
	for(int i = 0;i<players.length;++i)players[i].advanceAnimation();
	for(int i = 0;i<enemyTotal;++i)enemies[i].advanceAnimation();	
	frame++;
	}
}
/** 初始化战斗场景 */
void setupBattle(int encounterId)
{
	// Prepares a battle: loads the scene images, builds player and enemy units at their slots, and
	// sets up the gauges. encounterId 0 means a random encounter; any other value is a scripted
	// battle whose first enemy is that type.
	game.isBattle=true;
	//绘制帧间隔
	frameDelay = 2;  //帧间隔
	
	// panelImage is nulled so it is always reloaded below.
	game.panelImage = null;
	
	// Images are loaded only when null; cleanupBattle nulls them, so each battle reloads them.
	if(fightMenuImage==null)
		fightMenuImage = GameCanvas.loadImage("fightmenu",1);

    if(fightIconImage==null)				//菜单项
    		fightIconImage=GameCanvas.loadImage("fightIcon",1);		

    if(sceneBackground==null)
	 		sceneBackground = GameCanvas.loadImage(backgroundName,1); //背景

    if(game.panelImage==null)
    		game.panelImage = GameCanvas.loadImage("rolehead0",1); //玩家头像

    if(fightSignImage==null)				//战斗标志
    		fightSignImage =GameCanvas.loadImage("fightsign",1);

    if(scheduleImage==null)
    		scheduleImage =GameCanvas.loadImage("schedule",1);
	
    if(GameCanvas.digitsImage==null)			//数字
    		GameCanvas.digitsImage = GameCanvas.loadImage("num",1);
    
    if(GameCanvas.iconImage==null)
    	GameCanvas.iconImage = GameCanvas.loadImage("sign",1);
			
	cursorPos =0;
	fromWorldMap = false;
	battleLocked = false;
	// The script runner is put into state 4 for the battle; cleanupBattle and updateScroll set it
	// back to 3.
	game.scriptRunner.setState(4);
	//备份玩家等级与经验
	int size = GameCanvas.partyMembers.getSize();
	// Levels and experience are saved so cleanupBattle can write them back onto the map actors.
	savedLevels = new int[size];
	savedExps = new int[size];
	
	//玩家行动条
	playerGauges = new int[size];	
	playersAlive = size;
	// A two-member party uses the second position table.
	if(playersAlive==2)partyPositions = twoMemberPartyPositions;
	else partyPositions = defaultPartyPositions;
	//读取玩家数据
	players = new Monster[size];
	playerEffects = new Monster[size];
	//释放地图角色资源
	for(int i =0;i<GameCanvas.actors.getSize();++i)
	{
		// Map actors are released and their cached files dropped while the battle runs.
		ActionSlot a1 = (ActionSlot)GameCanvas.actors.getById(i);
		a1.release();
		GameCanvas.imageCache.remove(new StringBuffer("/action/").append(a1.fileName).append(".p").toString());
		GameCanvas.imageCache.remove(new StringBuffer("/action/").append(a1.fileName).append(".a").toString());
	}
	for(int i = 0;i<size;++i)
	{		
		//备份玩家等级与经验
		ActionSlot a = (ActionSlot)GameCanvas.partyMembers.getById(i);
		savedLevels[i] = a.level;
		savedExps[i] = a.exp;
						
		//重置玩家状态
		a.release();		
		GameCanvas.imageCache.remove("/action/bq.p");
		GameCanvas.imageCache.remove("/action/bq.a");
		
		//优化资源占用
		if(GameCanvas.altPlayerSprite&&i==0){
			// With altPlayerSprite the leader is built from the "player1" animation instead of its
			// own sprite.
			GameCanvas.imageCache.remove("/action/r3.p");
			GameCanvas.imageCache.remove("/action/r3.a");
			
			players[0] = new Monster(0);
			players[0].sprite = GameCanvas.loadAnimation("player1",playerNameList);
		}
		else
		players[i] = new Monster(a.spriteId);	
		
		if(players[i].hasEffect)		
		{
		playerEffects[i] = new Monster(Monster.typeBase+players[i].effectType-1);	
		}
		
		players[i].x = partyPositions[i][0];
		players[i].y = partyPositions[i][1];
		playerGauges[i] = 0;
	}
	// Every non-leader member reloads the same rolePortrait field, so the last member's portrait is
	// the one kept.
	for(int i = 1;i<players.length;++i)	
	{
		int index = players[i].typeIndex;
		game.rolePortrait=null;
		game.rolePortrait = GameCanvas.loadImage("otherRole"+index,1);
	}	
	//初始化战斗数据	
	if(encounterId==0)//随机遇敌
	{
		rewardIndex = -1;
		this.encounterId=0;
		randomEncounter = true;
		// A random encounter has 2 or 3 enemies. A scripted battle keeps the enemyTotal already
		// set on this object.
		enemyTotal = Math.abs(GameCanvas.random.nextInt()%2)+2;
	}
	else 
	{
		randomEncounter = false;
		this.encounterId = encounterId;
		lowHpPercent = 50;
	}		
	
	enemyAlive = enemyTotal;	
	//绘制怪物
	enemies = new Monster[3];
	// The arrays always have 3 slots, the most enemies a battle holds.
	enemyEffects = new Monster[3];
	for(int i = 0;i<enemyTotal;++i)
	{		
		if(i==0&&!randomEncounter)
		{		
			enemies[0] = new Monster(this.encounterId);
			
			// Boss 4 either saves its base stats for growth, or takes the grown values when
			// restoreStats is set.
			if(this.encounterId == 4)
			{	
				if(!restoreStats)
				{
				savedMaxHp = enemies[0].stats[6];
				savedAttack = enemies[0].stats[2];
				savedDefense = enemies[0].stats[3];
				savedSpeed = enemies[0].stats[4];
				}
				else {
					enemies[0].stats[6]=enemies[0].stats[0]=savedMaxHp;
					enemies[0].stats[2] = savedAttack;
					enemies[0].stats[3] = savedDefense;
					enemies[0].stats[4] = savedSpeed;
				}
			}
		}
		else if(i==0)
		{
			// In a random encounter the first enemy is always enemyPool[0]; the others are drawn
			// at random from the pool.
			enemies[i] = new Monster(enemyPool[0]);
		}
		else
		{
		enemies[i] = new Monster(enemyPool[Math.abs(GameCanvas.random.nextInt()%enemyPool.length)]);	
		}	
		
		// Units start on their slots; the rush and return states move them from there.
		enemies[i].x =enemyPositions[i][0];
		enemies[i].y= enemyPositions[i][1];
		
		if(enemies[i].hasEffect)
		{
			// Effect sprite types start at Monster.typeBase, and effectType is 1-based.
			enemyEffects[i] = new Monster(Monster.typeBase+enemies[i].effectType-1);			
		}
	}
	
	//怪物行动条
	monsterGauges = new int[3];
	
	// Control passes to GameCanvas state 15 with the battle at state 0, where the gauges start
	// filling.
	game.loadMusic(2);
	GameCanvas.state = 15;
	state = 0;
}

public BattleScene(GameCanvas game)
{	
	this.game = game;
	// bossGold starts at 100, the base the boss's 20 percent gold growth builds on.
	bossGold = 100;	
}
/**
 * A value of 1 multiplies the battle's experience by 10; tenfoldGold does the same for gold.
 */
int tenfoldExp = 0;
int tenfoldGold = 0;

/**
 * Shared battle state; setState changes it together with previousState and frame.
 */
static byte state;//战斗状态
/**
 * The state before the current one, read by target selection and the damage states to decide what
 * comes next.
 */
static byte previousState;
/**
 * Three enemy slots, x then y; slot 0 is the one nearest the party.
 */
static int enemyPositions[][] = {{70,155},{40,105},{40,215}};

/**
 * The table in use, set to one of the two tables below in setupBattle.
 */
static int partyPositions[][] = {{160,155},{180,85},{180,215}};
static int defaultPartyPositions[][] = {
{160,155},{180,85},{180,215}};
static int twoMemberPartyPositions[][] = {{180,185},{180,135},{180,215}}; //两名队员时的站位

/**
 * Shared by the effect timing in update and by the result paging.
 */
int tickCounter; //战斗画面计数
/**
 * Ticks counted before a sprite frame moves on; setupBattle sets it to 2.
 */
int frameDelay;
final int defaultGauge = 100;

static int skillCount;

static final String[] menuLabels = {"攻击", "魔法", "怒斩", "自动", "物品", "逃跑"};
/**
 * One row per member type, listing the learned skill ids in menu order.
 */
byte [][]skillOrder; //技能排序
/**
 * Index of the last filled entry in each skillOrder row; a negative value means no skills.
 */
byte lastSkillIndex[] = new byte[3];	//最后一个技能的序号

byte commandType;
int currentCommand;	//当前操作
int cursorPos;

int activeUnit;
int targetUnit;
 
/**
 * Gauges run from 0 to 100 and fill by each unit's stat 4.
 */
int playerGauges[]; //玩家行动条
int monsterGauges[];

/**
 * When this reaches 0, paintPlayerDamage ends the battle as a loss.
 */
int playersAlive;    //玩家存活数
int enemyAlive;   			//怪物存活数

/**
 * Skills enemyAi picks from at random for the encounter enemy.
 */
int enemySkillIds[];  //怪物技能ID
int skillIndex;     //选择技能值

int	enemyTotal;	     //怪物总数

/**
 * A non-negative value names the item a win gives; -1 switches to material rewards.
 */
int	rewardIndex;     //奖励任务物品
int	bossGold;      //随怪物力量增长
/**
 * Counts heal skill uses against maxSpecial.
 */
private int specialUses;

/**
 * Percent chance, checked against a roll of 1..100, that the encounter enemy uses a skill.
 */
int skillChance;   //技能几率	
int	lowHpPercent;//血量条件	
/**
 * Above 0 it enables the encounter enemy's heal skills and is the amount they heal.
 */
int healAmount;   //恢复量
/**
 * 1 lets the encounter enemy heal itself and 2 lets it heal any ally.
 */
int	targetMode;
int maxSpecial;  //释放技能次数	

/**
 * Above 0, the battle ends once turnCounter reaches it.
 */
int	turnLimit;
private int turnCounter;
/**
 * Above 0 it replaces the summed enemy experience.
 */
int	fixedExp;		

	int encounterId;
	
	/**
	 * Per-state tick counter, reset by setState and increased at the end of update.
	 */
	private int frame;    //画面计数
	/**
	 * Last frame of the current skill timeline, set in startAttackEffect.
	 */
	private int animationDuration; //动画持续帧数
	
	/**
	 * The number shown in the damage states, applied in half steps by the paint methods.
	 */
	int damageAmount;//伤害量
	
	/**
	 * Boss 4's grown stats, kept between battles.
	 */
	int savedMaxHp;
	int savedAttack;
	int savedDefense;
	int savedSpeed;
	
	boolean restoreStats;
	/**
	 * Indexed by member type; set by a level-up and used by restoreFallenUnits to refill HP, MP
	 * and stat 5.
	 */
	boolean needsRestore[] = {false,false,false};

	
	int savedLevels[];
	int savedExps[];
	
	static Image fightMenuImage;
	Image scheduleImage; 
	Image fightSignImage;
	Image fightIconImage;
	
	Image sceneBackground;
	/**
	 * Enemy types a random encounter draws from.
	 */
	int[] enemyPool;
	
	int[] statusTimers = new int[5];
	
	boolean fromWorldMap = false;
	/**
	 * True when the command targets the actor's own side.
	 */
	boolean targetsOwnSide;
	boolean randomEncounter; //随机遇敌
	boolean battleWon;//战斗胜利
	boolean angerMode = false;
	/**
	 * Select the fill colour used when hideBackground is set.
	 */
	boolean tintWhite,tintBlue,tintRed;
	boolean hideBackground; //隐藏背景
	/**
	 * Makes paint jitter the background by 5 pixels.
	 */
	boolean shakeScreen;	//抖屏
	/**
	 * Rolled for each normal player attack; adds 4/5 to the damage and drives the white flash.
	 */
	private boolean powerUp; //暴击

	static boolean battleLocked;
	private boolean isHealing;//恢复
	private boolean isDamaging;//伤害
	/**
	 * True when the command hits every unit on its side.
	 */
	private boolean  targetsAll; //目标全部
	/**
	 * Set when either side is wiped out or the turn limit is reached; state 0 then starts the
	 * result pages.
	 */
	boolean battleOver;   //结束战斗划面
	boolean autoAttack; //自动攻击提示
	/**
	 * One row per skill id, read through getSkillField.
	 */
	static short [][]skillData;
	/**
	 * Messages added here are shown as the last result page and cleared once copied.
	 */
	static IdPool pendingMessages = new IdPool(3);
	private String[] extraMessages;
	private String[] rewardMessages;
	private String[] levelUpMessages;
	String pendingText;
	String pendingTitle;
	String winMessage; //战斗胜利后执行的脚本
	
	String backgroundName;	
	
	static final String [] playerNameList = {"player1"};
	
	MenuList actionMenu; //行动选择菜单
	MenuList skillMenu; //技能选择菜单
	MenuList resultMenu; //战斗结果菜单
	
	Monster[] enemies; //怪物
	/**
	 * Static and indexed by slot; each unit's typeIndex picks its row in GameCanvas.stats.
	 */
	static Monster[] players; //玩家
	Monster[] playerEffects; //玩家技能效果
	Monster[] enemyEffects;//怪物技能效果
	
	/**
	 * Group skill sprites, indexed by slot or, for skill 8, by sprite number.
	 */
	SpriteEffect[] effectSprites; //组效果精灵
	SpriteEffect effectSprite;//单个技能效果精灵
	
	GameCanvas game;
	
	static String[] enemyNames = {"黑毛","红孩儿","紫霞"};
	/**
	 * Set by the anger attack so the next damage step does not add stat 5.
	 */
	boolean skipNextAngerGain =false;
	
	/**
	 * Start points for skill 9's falling sprites, one per target slot.
	 */
	int[] dropStartX = new int[3];  //技能特效初始值
	int[] dropStartY = new int[3];	
}
