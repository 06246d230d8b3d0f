package com.fennenex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Bracket connector across its own height: two curves from the top and bottom edges on one side
 * meet at the middle of the other side. By default the cells are on the left (left half of the
 * bracket); setDirection(false) mirrors it for the right half. At a height of a few pixels it is
 * a straight line.
 */
public class CurveView extends View{
	private boolean direction = true;
	private Paint paint;
	private Path path = new Path();
	
	public CurveView(Context context) {
		super(context);
		init();
	}
	
	public CurveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(Math.max(2, getResources().getDisplayMetrics().density * 1.5f));
	}
	
	public void setDirection(boolean direction){
		this.direction = direction;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		float m = Math.min(paint.getStrokeWidth() / 2, h / 2);
		float desde = direction ? 0 : w, hasta = w - desde, medio = w / 2;
		path.reset();
		path.moveTo(desde, m);
		path.cubicTo(medio, m, medio, h / 2, hasta, h / 2);
		path.moveTo(desde, h - m);
		path.cubicTo(medio, h - m, medio, h / 2, hasta, h / 2);
		canvas.drawPath(path, paint);
	}
}
