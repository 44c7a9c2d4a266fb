package unnamed;

/**
 * One particle of a ParticleEmitter: a world position, a velocity, an age and the frame it shows.
 */
public class Particle {
	int X;
	int Y;
	int velocityX;
	int velocityY;
	int age;
	int maxAge;
	int remaining;
	int frame;
	boolean dead;

	/**
	 * The owner is not kept; every field starts at zero or false.
	 */
	public Particle(ParticleEmitter owner) {
	}
}
