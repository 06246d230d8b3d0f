/*
 * Draws a five-axis reputation chart: a pentagon background image with an outlined, filled polygon
 * on top whose vertices lie between each pentagon corner and an inner point pc.
 * setReputationValues turns five JSON percentages into per-corner fractions, onSizeChanged
 * recomputes corners from the view size, and startAnimation converts fractions into vertices and
 * starts the animation, so it must follow the other two. The inner PathDrawable, the overlay
 * view's background, rebuilds the path on each tick, tracing one edge per fifth of the duration,
 * marks reached vertices with circles and blends the fill colour.
 */
package com.fennenex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.fennenex.core.R;
import com.fennenex.data.Data;
import com.nineoldandroids.animation.ArgbEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReputacionView extends RelativeLayout{
	private ImageView ivFondo;
	private View vPentax;
	private int width = 0;
	private int height = 0;
	private PathDrawable pd;
	private List<Point> lPointsToDraw;
	/**
	 * Per-axis fraction of the way from each corner toward pc, in p0..p4 order; 0 puts the vertex
	 * on the corner.
	 */
	private float[] list = { 0.65f, 0.45f, 0.15f, 0.25f, 0.0f };
	/**
	 * Corners: p0 top, p1 left, p2 bottom-left, p3 bottom-right, p4 right; pc is the inner point
	 * and the _v points are the polygon's current vertices.
	 */
	Point p0, p1, p2, p3, p4, pc;
	Point p0_v, p1_v, p2_v, p3_v, p4_v;
	
	public ReputacionView(Context context) {
		super(context);
		init();
	}

	public ReputacionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ReputacionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init(){
		// width and height are still 0 here, so all points start at the origin until updateSizes
		// runs.
		pc = new Point((width/2), (int)(height/1.83));
		p0 = new Point(width/2, 0);
		p1 = new Point(0, (int)(height*0.385));
		p2 = new Point((int)(width*0.195), height);
		p3 = new Point((int)(width*0.81), height);
		p4 = new Point(width, (int)(height*0.385));
		
		p0_v = new Point(); p1_v = new Point();
		p2_v = new Point(); p3_v = new Point();
		p4_v = new Point();
		
		lPointsToDraw = new ArrayList<Point>();
		
		removeAllViews();
		ivFondo = new ImageView(getContext());
		ivFondo.setScaleType(ImageView.ScaleType.FIT_XY);
		ivFondo.setImageResource(R.drawable.pentagono_reputation);
		vPentax = new View(getContext());
		pd = new PathDrawable();
		// The overlay draws the polygon through its background Drawable and is added after ivFondo
		// so it paints over the image.
		vPentax.setBackgroundDrawable(pd);
		
		addView(ivFondo);
		addView(vPentax);
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldW, int oldH){
		width = w;
		height = h;

		post(new Runnable() {
			@Override
			public void run() {
				updateSizes();
			}
		});
	}
	
	public void setReputationValues(JSONObject user_reputation){
		list = new float[5];
		// Stored as 1 minus the percentage: a percentage of 1 puts the vertex on the corner, 0 on
		// pc, 0.7 gives 0.3 toward pc. New values show only at the next startAnimation.
		list[0] = (float) (1.-Data.getInstance(user_reputation).getJSONObject("torneos").getDouble("porcentaje").toDouble());
		list[1] = (float) (1.-Data.getInstance(user_reputation).getJSONObject("nivel").getDouble("porcentaje").toDouble());
		list[2] = (float) (1.-Data.getInstance(user_reputation).getJSONObject("cash_shields").getDouble("porcentaje").toDouble());
		list[3] = (float) (1.-Data.getInstance(user_reputation).getJSONObject("jugadores").getDouble("porcentaje").toDouble());
		list[4] = (float) (1.-Data.getInstance(user_reputation).getJSONObject("ligas").getDouble("porcentaje").toDouble());
	}
	
	private void updateSizes(){
		// Corners as fractions of the view; e.g. 400x366 puts pc at (200, 200), p1 at (0, 140) and
		// p2 at (78, 366).
		pc = new Point(width/2, (int)(height/1.83));
		p0 = new Point(width/2, 0);
		p1 = new Point(0, (int)(height*0.385));
		p2 = new Point((int)(width*0.195), height);
		p3 = new Point((int)(width*0.81), height);
		p4 = new Point(width, (int)(height*0.385));
		
		// The layout editor preview skips resizing the children.
		if(!isInEditMode()){
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
			ivFondo.setLayoutParams(lp);
			vPentax.setLayoutParams(lp);
		}
		invalidate();
	}
	
	public void startAnimation(int duration){
		// Locked because drawPoints iterates the same list while drawing.
		synchronized(lPointsToDraw){
			lPointsToDraw.clear();
		}
		
		// Vertices use the corners current at this call, so the view must already have its size.
		p0_v = getPointInRect(0);
		p1_v = getPointInRect(1);
		p2_v = getPointInRect(2);
		p3_v = getPointInRect(3);
		p4_v = getPointInRect(4);
		
		pd.startAnimating(duration);
	}
	
	private Point getPointInRect(int indexDestreza){
		Point p = new Point();
		float destreza = list[indexDestreza];

		Point pValor = new Point();
		switch(indexDestreza){
			case 0: pValor = p0; break;
			case 1: pValor = p1; break;
			case 2: pValor = p2; break;
			case 3: pValor = p3; break;
			case 4: pValor = p4; break;
		}

		// Linear step from the corner toward pc; e.g. corner (0, 140), pc (200, 200), destreza
		// 0.25 gives (50, 155).
		p.x = (int) (pValor.x + (pc.x - pValor.x)*destreza);
		p.y = (int) (pValor.y + (pc.y - pValor.y)*destreza);

		return p;
    }
	
	private Point getPointInRect(Point from, Point to, float porcentaje){
		Point p = new Point();
		
		p.x = (int) (from.x + (to.x - from.x)*porcentaje);
		p.y = (int) (from.y + (to.y - from.y)*porcentaje);

		return p;
    }

	/**
	 * Draws the polygon as the overlay's background and, as its own animation listener, rebuilds
	 * the path and vertex marks on each tick.
	 */
	private class PathDrawable extends Drawable implements ValueAnimator.AnimatorUpdateListener{
		private Path mPath = new Path();
		private Paint mPaintBorder = new Paint();
		private Paint mPaintFill;
		private Paint mPaintCircle;
		private int circleRatio;
		private int offset_rect;
		private ValueAnimator mAnimator;
		private Rect rOriginalBounds;
		private ArgbEvaluator argbEv;
		
		public PathDrawable(){
			mPaintBorder.setColor(0xddeb6140);
			mPaintBorder.setStrokeWidth(3);
			mPaintBorder.setAntiAlias(true);
			mPaintBorder.setStyle(Paint.Style.STROKE);
			
			mPaintFill = new Paint();
			mPaintFill.setColor(0x88eb6140);
			mPaintFill.setAntiAlias(true);
			mPaintFill.setStrokeWidth(2);
			mPaintFill.setStyle(Paint.Style.FILL);
			
			mPaintCircle = new Paint();
			mPaintCircle.setColor(0xffeeeeee);
			mPaintCircle.setAntiAlias(true);
			mPaintCircle.setStrokeWidth(2);
			mPaintCircle.setStyle(Paint.Style.FILL);
			
			circleRatio = 0;
			offset_rect = 0;
			
			argbEv = new ArgbEvaluator();
		}
		
		public void startAnimating(int duration){
			// Sizes follow the view width: e.g. width 400 gives circle radius 6, stroke width 4
			// and clip outset 7.
			circleRatio = (int) (width*0.015);
			mPaintBorder.setStrokeWidth((int) (width * 0.012));
			offset_rect = (int) (width * 0.018);
			if(rOriginalBounds != null) ReputacionView.this.invalidate(rOriginalBounds);
			else ReputacionView.this.invalidate();
			
			// A running animation is cancelled so only one drives the path.
			if(mAnimator != null) mAnimator.cancel();
			// Animates an int from 0 to duration over duration ms, so animatedValue/duration is
			// the elapsed fraction 0 to 1.
			mAnimator = ValueAnimator.ofInt(0, duration);
            mAnimator.setDuration(duration);
            mAnimator.addUpdateListener(this);
            mAnimator.start();
		}

		@Override
		public void draw(Canvas canvas) {
			// The translucent fill is painted over the inner half of the stroke.
			canvas.drawPath(mPath, mPaintBorder);
			canvas.drawPath(mPath, mPaintFill);
			canvas.save();
			drawPoints(canvas);
			canvas.restore();
		}

		private void drawPoints(Canvas canvas){
			Rect r = canvas.getClipBounds();
			// Grows the clip by offset_rect so circles on vertices at the view edge are not cut
			// off; REPLACE discards the existing clip.
			r.inset(-offset_rect, -offset_rect);
			
			// The first enlarged clip is kept so a later startAnimating invalidates that whole
			// area.
			if(rOriginalBounds == null) rOriginalBounds = r; 
			canvas.clipRect(r, Region.Op.REPLACE);
			
			//Dibujar los vértices
			synchronized(lPointsToDraw){
				for(Point p : lPointsToDraw){
					canvas.drawCircle(p.x, p.y, circleRatio, mPaintCircle);
				}
			}
		}

		@Override
		public void setAlpha(int alpha) {}

		@Override
		public void setColorFilter(ColorFilter cf) {}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			mPath.reset();
			// Each 0.2 band draws earlier edges in full and one edge partially, e.g. 0.5 draws
			// p0-p1, p1-p2 and half of p2-p3.
			float offset = ((float)((Integer)animation.getAnimatedValue())) / animation.getDuration(); //Valor entre 0 y 1 (0.2, 0.4, 0.6, 0.8, 1.0) 
			
			mPath.moveTo(p0_v.x, p0_v.y);

			if(offset < .20f){
				float mini_offset = offset/.20f;
				Point pTmp = getPointInRect(p0_v, p1_v, mini_offset);
				mPath.lineTo(pTmp.x, pTmp.y);
			}else mPath.lineTo(p1_v.x, p1_v.y);
			if(offset >= .20f && offset < .40f){
				float mini_offset = (offset-.20f)/.20f;
				Point pTmp = getPointInRect(p1_v, p2_v, mini_offset);
				mPath.lineTo(pTmp.x, pTmp.y);
			}else if(offset >= .40f) 
				mPath.lineTo(p2_v.x, p2_v.y);
			if(offset >= .40f && offset < .60f){
				float mini_offset = (offset-.40f)/.20f;
				Point pTmp = getPointInRect(p2_v, p3_v, mini_offset);
				mPath.lineTo(pTmp.x, pTmp.y);
			}else if(offset >= .60f) 
				mPath.lineTo(p3_v.x, p3_v.y);
			if(offset >= .60f && offset < .80f){
				float mini_offset = (offset-.60f)/.20f;
				Point pTmp = getPointInRect(p3_v, p4_v, mini_offset);
				mPath.lineTo(pTmp.x, pTmp.y);
			}else if(offset >= .80f) 
				mPath.lineTo(p4_v.x, p4_v.y);
			if(offset >= .80f){
				float mini_offset = (offset-.80f)/.20f;
				Point pTmp = getPointInRect(p4_v, p0_v, mini_offset);
				mPath.lineTo(pTmp.x, pTmp.y);
			}
			
			// The current band's starting vertex is added on every tick in that band, so each
			// vertex appears many times and is redrawn as overlapping circles; nothing is added at
			// offset 1.0.
			synchronized(lPointsToDraw){
				if(offset < .20f)
					lPointsToDraw.add(p0_v);
				if(offset >= .20f && offset < .40f)
					lPointsToDraw.add(p1_v);
				if(offset >= .40f && offset < .60f)
					lPointsToDraw.add(p2_v);
				if(offset >= .60f && offset < .80f)
					lPointsToDraw.add(p3_v);
				if(offset >= .80f && offset < 1.f)
					lPointsToDraw.add(p4_v);
			}

			// ArgbEvaluator blends each channel linearly by offset between the two colours, which
			// share the same 0x88 alpha.
			mPaintFill.setColor((Integer) argbEv.evaluate(offset, 0x884070ea, 0x88eb6140));
			invalidateSelf();
		}
	}
}
