package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Runtime representation of an enemy sprite
 */
public class Monster
{
    /** Name of this monster type. */
    String spriteName;

    /** Type index; determines which stat/loader branch executes. */
    int typeIndex;
    /** Horizontal center used when drawing. */
    int x;
    /** Bottom edge used when drawing. */
    int y;
    /** Stat 1 of this type: the 1-based effect sprite type, 0 for none. */
    int effectType;
    
    /** Stats read from GameCanvas for this type. */
    int[] stats = new int[9];
    
    /** Number of monster types; higher indexes use shared effect sprites. */
    static int typeBase;
    /** 60% of stats[6]. */
    int expReward;
    /** 5% of stats[6]. */
    int goldReward;

    /** Active sprite instance backing drawing and animation. */
    AnimationSet sprite;
    /** Current animation frame index within the active animation. */
    byte frameIndex;
    /** Animation state identifier. */
    byte animState;
    /** Subframe timer for frame advancement. */
    int tick;
    /** Number of ticks to wait before advancing to the next frame. */
    int ticksPerFrame = 2;

    int[] itemBuffAmounts = new int[3];

    int[] itemBuffTurns = new int[3];

    int[] statChanges = new int[3];

    int[] timers = new int[7];

    /** True when effectType is positive. */
    boolean hasEffect;
    boolean active;
    boolean visible;
    boolean hit;
    boolean paused;
    /** Set once a non-looping animation reaches its last frame. */
    boolean animFinished;
    boolean dead;

    /** Names per monster type. */
    static String[] spriteNames;

    /** ';'-separated resource lists per monster type. */
    static String[] dataPaths;

    /** Sprite keys per monster type. */
    static String[] animationNames;

    /**
     * Resource keys loaded for each shared effect sprite.
     */
    static final String[][] spriteKeyGroups =
    {

        { "bomb"   },
        { "dart"   },
        { "skill1" },
        { "ice_skill" },

        { "m_7"    },
        { "m_9"    },
        { "m_10"   },
        { "m_11"   },
        { "m_13"   }
        
    };

    /**
     * Cache keys of the shared effect sprites.
     */
    static final String[] spriteTypes =
    {
        "bomb",     
        "dart",    
        "skill1",
        "ice_skill",
        "m_7",  
        "m_9",  
        "m_10", 
        "m_11",
        "m_13"
    };

    /**
     * Creates a monster, or an effect object sharing a cached sprite
     */
    public Monster(int type)
    {
        typeIndex = type;

        // Indexes below typeBase are monsters with their own stats; indexes from typeBase on are
        // shared effects indexed from typeBase.
        if(typeIndex < typeBase)
        {
            spriteName = spriteNames[typeIndex];

            // Type 0 is not loaded here while altPlayerSprite is set
            if(!GameCanvas.altPlayerSprite || typeIndex != 0) {
                loadSprite();
            }
            
            effectType = GameCanvas.getFighterStat(typeIndex, 1);

            hasEffect = (effectType > 0);

            // Types 0..2 load no combat stats, so their stats and thresholds stay zero.
            if(typeIndex > 2) {
                // Loads the unit attributes
                stats[6] = stats[0] = GameCanvas.getFighterStat(typeIndex, 2);

                stats[7] = stats[1] = GameCanvas.getFighterStat(typeIndex, 3);
                stats[2] = GameCanvas.getFighterStat(typeIndex, 4);
                stats[3]  = GameCanvas.getFighterStat(typeIndex, 5);
                stats[4]  = GameCanvas.getFighterStat(typeIndex, 6);
                // 60% of stats[6]
                expReward = (stats[6] * 60) / 100;
                // 5% of stats[6]
                goldReward = (stats[6] * 5) / 100;
            }
        }
        else
        {
            // Effect sprites are cached by key, so all Monsters of one effect type share one
            // sprite instance.
            if(GameCanvas.imageCache.containsKey(spriteTypes[typeIndex - typeBase]))
            {
                // Reuse the cached sprite
                sprite = (AnimationSet)GameCanvas.imageCache.get(spriteTypes[typeIndex - typeBase]);
            }
            else {
                // Load the sprite and cache it for later use
                sprite = GameCanvas.loadAnimation(spriteTypes[typeIndex - typeBase], spriteKeyGroups[typeIndex - typeBase]);
				GameCanvas.imageCache.put(spriteTypes[typeIndex - typeBase], sprite);

            }
        }
    }

    /**
     * Loads the sprite from the ';'-separated resource list of this type
     */
    void loadSprite()
    {
		// A path with no ';' gives a one-element list, so the null branch below is not reached
		// from splitString.
		String[] dataSources = GraphicsUtil.splitString(dataPaths[typeIndex], ';');
    
		
		if( dataSources == null ) {
			dataSources    = new String[1];
			dataSources[0] = dataPaths[typeIndex];
		}

		sprite = GameCanvas.loadAnimation(animationNames[typeIndex], dataSources);

        dataSources = null;
    }

    /**
     * Draws sprite
     */
    void draw(Graphics g)
    {
        try 
        {
            // Centered horizontally on x with the bottom edge at y, so with a 40x30 sprite at
            // (100, 200) drawing starts at (80, 170).
            int spriteFrame = sprite.actions[animState].spriteIndices[frameIndex];
            //Centered drawing
            int x = this.x - (sprite.canvasWidth >> 1); 
            int y = this.y - (sprite.canvasHeight); 
    
            sprite.draw(g, spriteFrame, x, y);
        }
        catch(Exception e)
        {
           e.printStackTrace();
           System.out.println(typeIndex);
           System.out.println(animState);
           System.out.println(frameIndex);
        }
    }

    /**
     * Advances the animation of the current sprite
     *
     */
    void advanceAnimation()
    {
        /* Need to know the current animation to know 
         * if it can be repeated and how long it lasts. */
        int frameCount = sprite.actions[animState].count;
        
        switch (animState) 
        {
            // States 0, 1 and 4 loop, moving on one frame every ticksPerFrame + 1 calls.
            case 0:
            case 1:
            case 4:
                if (tick < ticksPerFrame)
                    ++tick;
                else
                {
                    tick = 0;
                    if (frameIndex < frameCount - 1)
                        ++frameIndex;
                    else
                        frameIndex = 0;
                }
                break;
    
            // States 2, 3 and 6 run once at the tick rate and then hold the last frame with
            // animFinished set.
            case 2:
            case 3:
            case 6:
                if (frameIndex < frameCount - 1)
                {
                    if (tick < ticksPerFrame) {
                        ++tick;
                    } else
                    {
                        tick = 0;
                        ++frameIndex;
                    }
                }
                else {
                    animFinished = true;
                }
                break;
    
            // States 5 and 7 move on one frame every call, with no tick delay, and stop on the
            // last one.
            case 5:
            case 7:
                if (frameIndex < frameCount - 1)
                    ++frameIndex;
                else {
                    animFinished = true;
                }
                break;
    
            default:
                break;
        }
    }

    /**
     * Sets the animation state of the sprite
     */
    void setAnimState(int state)
    {
        animState = (byte)state;
        frameIndex = 0;
        tick = 0;
        animFinished = false;
    }

    /**
     * Releases the sprite and resets the animation state
     */
    void release()
    {
        if(sprite != null)
        {
            // A sprite shared through imageCache is released for every holder too.
            sprite.releaseImages();
            sprite = null;
        }
        frameIndex = animState = 0;
        tick = 0;
    }
}
