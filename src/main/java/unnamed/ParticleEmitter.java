package unnamed;

import com.fenroto.client.GameMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Minimal particle emitter used to spawn and update short-lived sprites.
 */
public class ParticleEmitter
{
    Particle[] particles;
    /** Counts the dead particles seen during the last update. */
    public int finishedCount;
    /** Value copied into the remaining counter of each spawned particle. */
    public int lifetime;
    /** Acceleration applied each update tick on the X axis. */
    public int accelX;
    /** Acceleration applied each update tick on the Y axis. */
    public int accelY;
    /** Rendering mode flag controlling how frame animation is handled. */
    public byte mode = 0;
    /** Set to true once the emitter has finished. */
    public boolean done;
    /** Frame images uploaded for this emitter. */
    public Image[] frames;

    /**
     *
     * @param images frame images for the effect
     * @param particleCount number of logical particles to simulate
     * @param lifetime value copied into each spawned particle's remaining counter
     */
    public ParticleEmitter(Image[] images, int particleCount, int lifetime)
    {
        // Holds a copy of the array refs, so a later change to the caller's array does not reach
        // it; a null images throws here.
        frames = new Image[images.length];

        if(frames != null) {
            for (int i = 0; i < frames.length; i++) {
                if (images[i] != null) {
                    frames[i] = images[i];
                }
            }
        }

        // Setting the mode
        mode = 1;

        // Slots stay null until spawn fills them, and update and render read every slot, so all
        // must be spawned before either runs.
        particles =  new Particle[particleCount];
        this.lifetime = lifetime;
    }

    /**
     * Initialises a particle with a start position and simple linear motion.
     *
     * @param index slot being filled
     * @param x spawn X coordinate in world space
     * @param y spawn Y coordinate in world space
     * @param vx initial horizontal velocity
     * @param vy initial vertical velocity
     * @param maxAge age threshold after which the particle expires
     */
    public void spawn(int index, int x, int y, int vx, int vy, int maxAge)
    {
        particles[index] = new Particle(this);
        // The spawn position is kept in world space by adding the scroll magnitude; render adds
        // the signed scroll back.
        particles[index].X = x + Math.abs(GameCanvas.cameraX);
        particles[index].Y = y + Math.abs(GameCanvas.cameraY);

        particles[index].velocityX = vx;
        particles[index].velocityY = vy;
        particles[index].maxAge = maxAge;
        particles[index].remaining = lifetime;

        // Particles take turns through the frames according to index; an empty frames array makes
        // this divide by zero.
        particles[index].frame = index % frames.length;
    }

    /**
     * Updates particle positions, velocities, and life flags for the tick.
     */
    public void update()
    {
        if(done) {
            return;
        }

        finishedCount = 0;
        for(int i = 0; i < particles.length; i++)
        {
            if(particles[i].dead == false)
            {
                particles[i].X += particles[i].velocityX;
                particles[i].Y += particles[i].velocityY;

                particles[i].velocityX += accelX;
                particles[i].velocityY += accelY;

                particles[i].age++;

                // A particle lives maxAge + 1 updates before it dies.
                if(particles[i].age > particles[i].maxAge) {
                    particles[i].dead = true;
                }
            }
            else
            {
                // Dead particles are counted afresh on every update.
                finishedCount++;

                // The emitter ends once every particle is dead; after that, update and render do
                // nothing.
                if(finishedCount >= particles.length)
                {
                    done = true;

                    if(particles[i].remaining > 0)
                    {
                        particles[i].remaining--;
                        // The game canvas is told at most once, and only if the particle that
                        // trips the limit still has remaining above zero.
                        GameMidlet.game.onEffectFinished();
                    }
                }
            }
        }
    }

    /**
     * Draws all active particles for the current frame.
     *
     * @param g graphics target
     */
    public void render(Graphics g)
    {
        // Screen mode 15 uses a shorter clip, 240x288 instead of 240x320.
        if(GameCanvas.state == 15) {
            g.setClip(0, 0, 240, 288);
        }
        else {
            g.setClip(0, 0, 240, 320);
        }

        if(done) {
            return;
        }

        for(int i = 0; i < particles.length; i++)
        {
            if(!particles[i].dead && frames != null)
            {
                if(mode == 0)
                {
                    // Rendering the single frame
                    if(frames[0] != null) {
                        g.drawImage(frames[0], particles[i].X + GameCanvas.cameraX,
                                    particles[i].Y + GameCanvas.cameraY, GraphicsUtil.anchor);
                    }
                }
                else
                {
                    // Animate this
                    if(mode == 2) {
                        // Mode 2 moves on one frame each time it is rendered, not each update;
                        // mode 1 keeps the frame chosen at spawn.
                        particles[i].frame = (particles[i].frame + 1) % this.frames.length;
                    }

                    // Checking if frame isn't null
                    if(frames[particles[i].frame] != null) {
                            g.drawImage(frames[particles[i].frame], particles[i].X + GameCanvas.cameraX,
                                    particles[i].Y + GameCanvas.cameraY, GraphicsUtil.anchor);
                    }
                }
            }
         }
    }
}
