package com.fennenex.particles;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * One piece of confetti: it falls at its own speed, turning, and fades out over the last quarter
 * of the height.
 */
public class ConfetiParticle
{
	public boolean active = true;
	public float xpos;
	public float ypos;
	public Bitmap b;
	private float speedX;
	private float speedY;
	private float angulo;
	private float giro;
	private Matrix matrix = new Matrix();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	public ConfetiParticle(int x, int y, int minSpeedX, int speedRangeX, int minSpeedY, int speedRangeY, Bitmap b)
	{
		xpos = x;
		ypos = y;
		speedX = minSpeedX + (float)(Math.random() * speedRangeX);
		speedY = minSpeedY + (float)(Math.random() * speedRangeY);
		angulo = (float)(Math.random() * 360);
		giro = (float)(Math.random() * 20) - 10;
		this.b = b;
	}

	public void doDraw(Canvas canvas, int h)
	{
		int alpha = 255;
		if(ypos > h * 0.75f)
			alpha = Math.max(0, (int)(255 * (h - ypos) / (h * 0.25f)));
		paint.setAlpha(alpha);
		
		matrix.setRotate(angulo, b.getWidth() / 2f, b.getHeight() / 2f);
		matrix.postTranslate(xpos, ypos);
		canvas.drawBitmap(b, matrix, paint);
	}

	/**
	 * altDelta shifts the piece vertically on top of its own speed.
	 */
	public void updatePhysics(int altDelta)
	{
		xpos += speedX;
		ypos += speedY + altDelta;
		angulo += giro;
	}
}
