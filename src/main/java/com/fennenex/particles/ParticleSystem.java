/*
 * Animates 15 particles that share one bitmap and are all created at once from the same start
 * position, ranges and speeds. Updates are throttled to one every 50 ms. A particle stops once it
 * leaves the w-by-h area. While drawing, a particle that moves upward in the lower half fades
 * according to its height.
 */
package com.fennenex.particles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class ParticleSystem
{

	private static final int NUM_PARTICLES = 15;
	// Milisegundos de TICKS tiempo para ordenar la actualizacion fisica de las particulas.
    private static final int UPDATE_TIME = 50;

    private long lastUpdatePhysics = 0L;
    private Particle[] particles;
	private int h;
	private int w;
	private int startXPos;
	private int startYPos;
	private int xPosRange;
	private int yPosRange;
	private int minSpeedX;
	private int speedRangeX;
	private int minSpeedY;
	private int speedRangeY;
	private int decayY;
	private Bitmap bitmap;

	public ParticleSystem (int startXPos, int startYPos, int xPosRange, int yPosRange, int minSpeedX, int speedRangeX, int minSpeedY, int speedRangeY, Bitmap bitmap, int decayY, int w, int h)
	{

		this.startXPos = startXPos;
		this.startYPos = startYPos;
		this.xPosRange = xPosRange;
		this.yPosRange = yPosRange;
		this.minSpeedX = minSpeedX;
		this.speedRangeX = speedRangeX;
		this.minSpeedY = minSpeedY;
		this.speedRangeY = speedRangeY;

		this.w = w;
		this.h = h;

		this.bitmap = bitmap;

		this.decayY = decayY;

		particles = new Particle[NUM_PARTICLES];

		for (int i = 0; i< particles.length; i++)
			particles[i] = new Particle(this.startXPos, this.startYPos, this.xPosRange, this.yPosRange, this.minSpeedX, this.speedRangeX, this.minSpeedY, this.speedRangeY, this.decayY);

	}

	public void doDraw (Canvas canvas)
	{
		for (int i = 0; i < particles.length; i++) 
		{
			Particle particle = particles[i];
			
			// Transparencia por alcance
			// Instanciamos el objeto Paint que usaremos para dibujar
			Paint paint = new Paint ();
			paint.setAntiAlias (true);
			paint.setDither (true);
			
			// Traslucimos en funcion de su alcance en el eje "Y"
			if( particle.speedY < 0 && particle.ypos > ( h/2 ) )
			{
				// Gives a = 509.8333 × (1 − ypos/h), so alpha is about 255 at h/2 and falls to 0
				// at h. For example, h = 1000 and ypos = 750 gives k ≈ 0.5098 and a = 127.
				float k = 509.8333f / (float)h;
				int a = (int) (509.8333f - ( particle.ypos * k ) );
				paint.setAlpha(a);
			}
			
			// With a null bitmap nothing is drawn, but the particles are still iterated.
			if ( bitmap != null )
				canvas.drawBitmap(bitmap, particle.xpos, particle.ypos, paint);
				
		}
	}

	public void updatePhysics(int altDelta) 
	{

	    long time = System.currentTimeMillis();

	    // Same 50 ms throttle as the confetti system; the first call always runs, because the
	    // timestamp starts at 0.
	    if (time - lastUpdatePhysics > UPDATE_TIME)
		{
	    	for ( int i = 0; i < particles.length; i++ )
			{
	    		Particle particle = particles[i];
	    		
	    		if ( particle.active )
	    		{
					particle.updatePhysics(altDelta);
					// Off-screen means below h, fully left of 0 by the bitmap width, or past the
					// right edge w. Inactive particles are never revived, so the effect ends once
					// all of them have left.
					if ( particle.ypos > h || particle.xpos + bitmap.getWidth() < 0 || particle.xpos > w )
					{
						particle.active = false;
					}
	    		}
			}

	    	// The timestamp is taken after the loop, so the next 50 ms window starts when this
	    	// update finishes.
	    	lastUpdatePhysics = System.currentTimeMillis();
		}
	}
}
