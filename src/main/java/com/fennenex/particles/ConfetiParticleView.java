package com.fennenex.particles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a ConfetiParticleSystem falling over the whole view once initParticleSystem() is called;
 * it draws nothing before and stops after DURACION ms.
 */
public class ConfetiParticleView extends View
{
	private static final int DURACION = 8000;
	private static final int FRAME = 30;
	private static final int[] COLORES = {Color.RED, Color.YELLOW, Color.GREEN, Color.BLUE, Color.MAGENTA, Color.CYAN, Color.WHITE};
	
	private ConfetiParticleSystem sistema;
	private boolean iniciado = false;
	private long inicio;
	
	public ConfetiParticleView(Context context)
	{
		super(context);
	}
	
	public ConfetiParticleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void initParticleSystem()
	{
		// The system is built on the first draw, when the view has its size.
		sistema = null;
		iniciado = true;
		inicio = System.currentTimeMillis();
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(!iniciado || getWidth() == 0 || getHeight() == 0) return;
		if(System.currentTimeMillis() - inicio > DURACION)
		{
			iniciado = false;
			sistema = null;
			return;
		}
		if(sistema == null)
		{
			int v = Math.max(1, Math.round(getResources().getDisplayMetrics().density));
			sistema = new ConfetiParticleSystem(0, -2 * v, 4 * v, 3 * v, 4 * v, getBitmaps(v), getWidth(), getHeight());
		}
		sistema.updatePhysics(0);
		sistema.doDraw(canvas);
		postInvalidateDelayed(FRAME);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		iniciado = false;
		sistema = null;
		super.onDetachedFromWindow();
	}
	
	/**
	 * One small plain piece per colour.
	 */
	private Bitmap[] getBitmaps(int v)
	{
		Bitmap[] bitmaps = new Bitmap[COLORES.length];
		for(int i = 0; i < COLORES.length; i++)
		{
			bitmaps[i] = Bitmap.createBitmap(6 * v, 10 * v, Bitmap.Config.ARGB_8888);
			bitmaps[i].eraseColor(COLORES[i]);
		}
		return bitmaps;
	}
}
