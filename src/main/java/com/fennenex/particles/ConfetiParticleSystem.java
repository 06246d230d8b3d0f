/*
 * Runs a confetti effect of 100 particles, each given a random bitmap and a random x within w, all
 * starting at the same y. Updates are throttled to one every 50 ms. Particles are released
 * gradually by raising a count each update, and one is switched off once it falls below height h.
 * doDraw paints every active particle, whether or not it has been released yet.
 */
package com.fennenex.particles;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class ConfetiParticleSystem
{

	private static final int NUM_PARTICLES = 100;
	
	// Milisegundos de TICKS tiempo para ordenar la actualizacion fisica de las particulas.
    private static final int UPDATE_TIME = 50;
    
    private static final int EMISOR_TIME = 1500;
    private long lastUpdatePhysics = 0L;
    private int particles_activadas = 0;
    private int startYPos = 0;
    private int minSpeedX;
	private int speedRangeX;
	private int minSpeedY;
	private int speedRangeY;
    private ConfetiParticle[] particles;
	private int particlesPerTick;
	private int h;

	public ConfetiParticleSystem (int startYPos, int minSpeedX, int speedRangeX, int minSpeedY, int speedRangeY, Bitmap[] bitmap, int w, int h)
	{
		this.startYPos = startYPos;
		this.minSpeedX = minSpeedX;
		this.speedRangeX = speedRangeX;
		this.minSpeedY = minSpeedY;
		this.speedRangeY = speedRangeY;
		this.h = h;
		this.particles_activadas = 0;
		// Spreads the particles over the emission time: 1500/50 = 30 ticks, and 100/30 = 3.33
		// rounds to 3 per tick.
		this.particlesPerTick = Math.round(NUM_PARTICLES/((float)EMISOR_TIME/(float)UPDATE_TIME));

		particles = new ConfetiParticle[NUM_PARTICLES];

		for (int i = 0; i< particles.length; i++)
		{
			// Picks an index in [0, bitmap.length); the array must hold at least one bitmap, or
			// bitmap[0] fails.
			int r = (int)(Math.random()*bitmap.length);
			int startXPos = (int)(Math.random()*w);
			particles[i] = new ConfetiParticle(startXPos, this.startYPos, this.minSpeedX, this.speedRangeX, this.minSpeedY, this.speedRangeY, bitmap[r]);
		}
	}

	public void doDraw (Canvas canvas)
	{	
		for (int i = 0; i < particles.length; i++)
			if( particles[i].active )
				particles[i].doDraw (canvas, h);
	}

	public void updatePhysics(int altDelta) 
	{
	    long time = System.currentTimeMillis();
	    // Calls that come within 50 ms of the last update are ignored. Since lastUpdatePhysics
	    // starts at 0, the first call always updates.
	    if (time - lastUpdatePhysics > UPDATE_TIME)
		{
	    	// Grows by 3 until it reaches 100 or more. After the first tick, indices 0 to 3 move;
	    	// after 34 ticks the count is 102 and all particles move.
	    	if(particles_activadas < NUM_PARTICLES)
	    		particles_activadas+=particlesPerTick;
	    	
	    	for (int i = 0; i < particles.length; i++)
			{
	    		ConfetiParticle particle = particles[i];

	    		if ( particle.active && i <= particles_activadas)
	    		{
					particle.updatePhysics(altDelta);
					// Switches a particle off once it is more than its largest bitmap side below
					// h. Nothing here switches it back on.
					if ( particle.ypos - Math.max( particle.b.getWidth() , particle.b.getHeight() ) > h )
						particle.active = false;
	    		}
			}

	    	lastUpdatePhysics = System.currentTimeMillis();
		}
	}
}
