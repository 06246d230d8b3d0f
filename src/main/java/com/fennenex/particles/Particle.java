package com.fennenex.particles;

/**
 * One particle of ParticleSystem: it starts at a random point of its start area with a random
 * speed, and decayY is added to its vertical speed on every update (gravity).
 */
public class Particle
{
	public boolean active = true;
	public float xpos;
	public float ypos;
	public float speedX;
	public float speedY;
	private int decayY;

	public Particle(int startX, int startY, int xRange, int yRange, int minSpeedX, int speedRangeX, int minSpeedY, int speedRangeY, int decayY)
	{
		xpos = startX + (float)(Math.random() * xRange);
		ypos = startY + (float)(Math.random() * yRange);
		speedX = minSpeedX + (float)(Math.random() * speedRangeX);
		speedY = minSpeedY + (float)(Math.random() * speedRangeY);
		this.decayY = decayY;
	}

	/**
	 * altDelta shifts the particle vertically on top of its own speed (e.g. when what it sits on
	 * moves).
	 */
	public void updatePhysics(int altDelta)
	{
		xpos += speedX;
		ypos += speedY + altDelta;
		speedY += decayY;
	}
}
