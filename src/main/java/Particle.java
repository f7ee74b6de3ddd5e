/**
 * One particle of a ParticleSystem. x, y, vx, vy, size, alive, life, age, dead, generations and
 * imageIndex serve the falling and burst effects; the spark fields serve spawnParticles and
 * moveParticles.
 */
public class Particle {
    public int x, y, vx, vy, size;
    public boolean alive, dead;
    public int life, age, generations, imageIndex;
    public int sparkX, sparkY, sparkVx, sparkVy, sparkGravity, sparkLife, sparkDecay;
}
