/*
 * Runs three kinds of particle effects over one Particle array. Weather particles come from the
 * count-only constructor: updateParticles respawns and moves them, and drawLayer draws them as
 * circles or rain frames. Sparks are created by spawnParticles, moved by moveParticles and drawn
 * by drawParticles. Image bursts come from the image constructors: addParticle fills slots,
 * advanceFrame moves them until enough dead slots are seen, and drawFrame draws them relative to
 * the camera.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParticleSystem
{
    public boolean finished;
    public byte mode = 0;
    public int generations;
    /**
     * Counts visits to dead slots across all advanceFrame calls, not distinct dead particles;
     * nothing in this class resets it.
     */
    public int deadVisits;
    public int accelX,accelY;
    public static Random random = new Random();

    public Image[] images;
    Particle[] particles;

    public String label;

    /**
     * Mode stays 0, so drawFrame uses images[0] for every slot. Slots start null and must be
     * filled by addParticle before advanceFrame or drawFrame, which read every slot without a null
     * check.
     */
    public ParticleSystem(Image particleImage,int totalParticles,int generations)
    {
        images = new Image[1];
        images[0] = particleImage;

        particles = new Particle[totalParticles];
        this.generations = generations;
    }

    /**
     * Every slot gets a Particle because updateParticles and drawLayer read all slots without a
     * null check.
     */
    public ParticleSystem(int totalParticles)
    {
        particles = new Particle[totalParticles];
        for (int i=0;i<totalParticles;i++)
        {
            particles[i] = new Particle();
        }
    }

    public void updateParticles()
    {
        for (int i=0;i<particles.length;i++)
        {
            // A dead slot spends one call being respawned at the top: x 0 to screenWidth-1, size 1
            // to 5, vx -3 to -5, vy 5 to 10, since each absolute remainder is non-negative.
            if (!particles[i].alive)
            {
                particles[i].x = Math.abs(Game.random.nextInt() % GameCanvas.screenWidth);
                particles[i].y = 0;

                particles[i].size = Math.abs((Game.random.nextInt() % 5))+1;

                particles[i].vx = -(Math.abs((Game.random.nextInt() % 3))+3);

                particles[i].vy = Math.abs((Game.random.nextInt() % 6))+5;
                particles[i].alive = true;
            }
            else
            {
                particles[i].x = particles[i].x + particles[i].vx;
                // Leaving the left edge wraps to the right edge; passing the bottom only marks the
                // particle dead, so it respawns on the next call.
                if (particles[i].x < 0)
                {
                    particles[i].x = GameCanvas.screenWidth;
                }

                particles[i].y = particles[i].y + particles[i].vy;
                if (particles[i].y > GameCanvas.screenHeight)
                {
                    particles[i].alive = false;
                }
            }
        }
    }

    public void drawLayer(Graphics g,int weather)
    {
        // One frame index, 0 or 1, is chosen per call and shared by every raindrop; a weather
        // value other than 1 or 2 draws nothing.
        int imageIndex = Math.abs((Game.random.nextInt() % 2));

        for (int i=0;i<particles.length;i++)
        {
            if (weather == 1)
            {
                g.setColor(0xffffff);
                g.fillArc(particles[i].x,particles[i].y,particles[i].size,particles[i].size,0,360);
            }
            if (weather == 2)
            {
                g.drawImage(Game.rainFrames[imageIndex],particles[i].x,particles[i].y,Graphics.TOP|Graphics.LEFT);
            }
        }
    }

    public void spawnParticles(int x,int y)
    {
        for (int i=0;i<particles.length;i++)
        {
            particles[i] = new Particle();
            // Remainders of nextInt can be negative, so sparks start up to 175 pixels either side
            // of x and 207 either side of y. Velocities run from -1799 to 1801 in steps of 200
            // (remainder -3 gives -599), and decay is a multiple of 5 from 0 to 120.
            particles[i].sparkX = (random.nextInt()%176)+x;
            particles[i].sparkY = (random.nextInt()%208)+y;
            particles[i].sparkVx = (random.nextInt()%10)*200+1;
            particles[i].sparkVy = (random.nextInt()%10)*200+1;
            particles[i].sparkGravity = 50;
            particles[i].sparkLife = 1000;
            particles[i].sparkDecay = 5*(Math.abs(random.nextInt())%25);
        }
    }

    public void moveParticles()
    {
        int gravityDivisor = 0;
        if (particles == null || particles.length <= 0)
        {
            return;
        }
        for (int i=0;i<particles.length;i++)
        {
            if (particles[i] != null && particles[i].sparkLife > 0)
            {
                // Velocities are scaled to pixels by dividing by 200 for x and 100 for y: vx 1801
                // moves 9 pixels, and vy -599 moves -5.
                particles[i].sparkX = particles[i].sparkX + particles[i].sparkVx/200;
                particles[i].sparkY = particles[i].sparkY + particles[i].sparkVy/100;
                // This yields 0, 5, 10 or 15, and 0 becomes 1. Gravity added per frame is then 50,
                // 10, 5 or 3.
                gravityDivisor = (5*(Math.abs(random.nextInt()%4)+1))%20;
                if (gravityDivisor == 0)
                {
                    gravityDivisor = 1;
                }
                particles[i].sparkVy = particles[i].sparkVy + particles[i].sparkGravity/gravityDivisor;
                // Integer division makes life drop by 1 per frame only when decay is 100 or more
                // (120/100 = 1, lasting 1000 frames); smaller decay leaves life unchanged, so
                // those sparks end only by leaving the bounds.
                particles[i].sparkLife = particles[i].sparkLife - particles[i].sparkDecay/100;

                // The bounds are a fixed 176x208 area, not GameCanvas.screenWidth/screenHeight.
                if (particles[i].sparkX <= 0 || particles[i].sparkX >= 176)
                {
                    particles[i].sparkLife = 0;
                }
                if (particles[i].sparkY <= 0 || particles[i].sparkY >= 208)
                {
                    particles[i].sparkLife = 0;
                }
            }
        }
    }

    public void drawParticles(Graphics g,Image image)
    {
        if (particles == null)
        {
            return;
        }
        for (int i=0;i<particles.length;i++)
        {
            if (particles[i] != null && particles[i].sparkLife > 0)
            {
                g.drawImage(image,particles[i].sparkX,particles[i].sparkY,Graphics.TOP|Graphics.LEFT);
            }
        }
    }

    public ParticleSystem(Image[] particleImages,int totalParticles,int generations)
    {
        // The array is copied element by element, and mode 1 makes drawFrame choose each slot's
        // image by its imageIndex.
        images = new Image[particleImages.length];
        for (int i=0;i<images.length;i++)
        {
            images[i] = particleImages[i];
        }

        mode = 1;
        particles = new Particle[totalParticles];
        this.generations = generations;
    }

    public void addParticle(int id,int x,int y,int velocityX,int velocityY,int life)
    {
        particles[id] = new Particle();
        // Positions are stored in world coordinates by adding the absolute camera offset, which
        // drawFrame adds back: with cameraX -40, screen x 10 is stored as 50 and drawn at 10 while
        // the camera stays put.
        particles[id].x = x+Math.abs(GameMidlet.gameCanvas.cameraX);
        particles[id].y = y+Math.abs(GameMidlet.gameCanvas.cameraY);

        particles[id].vx = velocityX;
        particles[id].vy= velocityY;

        particles[id].life = life;

        particles[id].generations = generations;

        // Images cycle by slot id: with 3 images, id 7 uses image 1.
        particles[id].imageIndex = (id%images.length);
    }

    public void setAcceleration(int ax,int ay)
    {
        accelX = ax;
        accelY = ay;
    }

    public void advanceFrame()
    {

        if (finished)
        {
            return;
        }

        for (int i=0;i<particles.length;i++)
        {
            if (!particles[i].dead)
            {
                particles[i].x = particles[i].x + particles[i].vx;
                particles[i].y = particles[i].y + particles[i].vy;

                // accelX and accelY act as a constant acceleration added to velocity each frame, not as a
                // position shift.
                particles[i].vx = particles[i].vx + accelX;
                particles[i].vy = particles[i].vy + accelY;

                particles[i].age++;

                // Age grows after each move, so a life of 3 moves the particle four times before
                // it is marked dead.
                if (particles[i].age > particles[i].life)
                {
                    particles[i].dead = true;
                }
            }

            else
            {
                deadVisits++;

                // Every dead visit counts, so with 10 slots one long-dead slot among live ones
                // trips this on its 11th visit; if all 10 are dead at the start of a frame, that
                // frame reaches 10 and the next frame's first visit makes 11.
                if (deadVisits > particles.length)
                {
                    finished = true;

                    // Only the slot that tripped the finish is examined. It spawns an effect only
                    // while its generations count stays at 1 or above after decrement.
                    particles[i].generations--;

                    if (particles[i].generations >= 1)
                    {
                        GameMidlet.gameCanvas.spawnParticles(particles[i].x,particles[i].y,40,20,0,1,false);
                    }
                    break;
                }
            }
        }
    }

    public void drawFrame(Graphics g)
    {
        // Nothing in this class clears finished, so once set the effect is neither advanced nor
        // drawn again.
        if (finished)
        {
            return;
        }
        for (int i=0;i<particles.length;i++)
        {
            if (!particles[i].dead)
            {
                if (mode == 0)
                {
                    g.drawImage(images[0],particles[i].x+GameMidlet.gameCanvas.cameraX,particles[i].y+GameMidlet.gameCanvas.cameraY,Graphics.TOP|Graphics.LEFT);
                }
                else
                {
                    g.drawImage(images[particles[i].imageIndex],particles[i].x+GameMidlet.gameCanvas.cameraX,particles[i].y+GameMidlet.gameCanvas.cameraY,Graphics.TOP|Graphics.LEFT);
                }
            }
        }
    }

}
