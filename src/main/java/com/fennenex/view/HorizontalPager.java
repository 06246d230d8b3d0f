/*
 * Measures each child exactly one page wide (the pager width divided by itemDivider) and lays the
 * pages one page width apart. currentScreen is the shared state: setCurrentScreen clamps it,
 * recolours the dots and either jumps there or starts a Scroller animation that rScroll advances
 * each frame. onLayout re-applies it whenever no drag or animation is under way. Touch handling
 * follows a drag with the finger, and soltar turns the release velocity into a target page.
 */
package com.fennenex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * Pager whose children are the pages, laid side by side, each as wide as the pager divided by
 * itemDivider. A drag or fling snaps to a page. The dots of setSeparadorView follow the current
 * page. setCurrentScreen may come before the pages are laid out; the page is then applied on
 * layout.
 */
public class HorizontalPager extends ViewGroup{
	private static final int DURACION_SNAP = 400;
	/**
	 * Pages per visible width: with 2, each page is half the pager wide.
	 */
	private float itemDivider = 1;
	/**
	 * Index of the page shown or being animated to; onLayout scrolls back to it after each layout.
	 */
	private int currentScreen = 0;
	/**
	 * When false, both touch methods return false at once, so every touch goes to the children.
	 */
	private boolean touchable = true;
	private boolean arrastrando = false;
	private float downX, downY, lastX;
	/**
	 * minFling is four times the system's minimum fling velocity, so only a fast release counts as
	 * a fling.
	 */
	private int touchSlop, minFling;
	private LinearLayout separador;
	private Scroller scroller;
	private VelocityTracker velocityTracker;
	
	public HorizontalPager(Context context) {
		super(context);
		init();
	}
	
	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		scroller = new Scroller(getContext());
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		touchSlop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity() * 4;
	}
	
	public void setItemDivider(float itemDivider){
		// Zero or negative dividers become 1, so the page width is never divided by zero.
		this.itemDivider = itemDivider > 0 ? itemDivider : 1;
		requestLayout();
	}
	
	public void setTouchable(boolean touchable){
		this.touchable = touchable;
	}
	
	/**
	 * Out-of-range pages are clamped to the first or last one. With animar the pager slides there.
	 */
	public void setCurrentScreen(int pantalla, boolean animar){
		// With no children the bound is -1 and the result is 0.
		currentScreen = Math.max(0, Math.min(pantalla, getChildCount()-1));
		actualizarSeparador();
		// Example: a 1080 px pager with divider 2 has 540 px pages, so page 3 is at scroll 1620.
		int destino = currentScreen * getAnchoPagina();
		// Stops any animation frame still pending from an earlier call.
		removeCallbacks(rScroll);
		// The pager only animates once it has a width; otherwise it jumps, and onLayout applies
		// the page again later.
		if(animar && getWidth() > 0){
			scroller.startScroll(getScrollX(), 0, destino - getScrollX(), 0, DURACION_SNAP);
			post(rScroll);
		}else{
			scroller.forceFinished(true);
			scrollTo(destino, 0);
		}
	}
	
	/**
	 * Builds one dot per page in the given container, which is emptied first.
	 */
	public void setSeparadorView(LinearLayout separador){
		this.separador = separador;
		// The number of dots is taken from the children present now; pages added later get no dot
		// until this is called again.
		separador.removeAllViews();
		int tam = (int) (8 * getResources().getDisplayMetrics().density);
		for(int i = 0; i < getChildCount(); i++){
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tam, tam);
			lp.setMargins(tam/2, tam/2, tam/2, tam/2);
			View punto = new View(getContext());
			punto.setLayoutParams(lp);
			separador.addView(punto);
		}
		actualizarSeparador();
	}
	
	private void actualizarSeparador(){
		if(separador == null) return;
		for(int i = 0; i < separador.getChildCount(); i++){
			GradientDrawable d = new GradientDrawable();
			d.setShape(GradientDrawable.OVAL);
			// The current page's dot is solid white and the others are translucent.
			d.setColor(i == currentScreen ? Color.WHITE : Color.argb(120, 255, 255, 255));
			d.setStroke(1, Color.argb(120, 0, 0, 0));
			separador.getChildAt(i).setBackgroundDrawable(d);
		}
	}
	
	protected int getAnchoPagina(){
		// Based on the measured width, so it is 0 before the first measure.
		return (int) (getMeasuredWidth() / itemDivider);
	}
	
	protected int getMaxScroll(){
		// Scrolling stops when the left edge of the last page reaches the pager's left edge.
		return Math.max(0, (getChildCount()-1) * getAnchoPagina());
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int ancho = MeasureSpec.getSize(widthMeasureSpec);
		if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
			ancho = getResources().getDisplayMetrics().widthPixels;
		int anchoPagina = (int) (ancho / itemDivider);
		int padding = getPaddingTop() + getPaddingBottom();
		int maxAlto = 0;
		for(int i = 0; i < getChildCount(); i++){
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(anchoPagina, MeasureSpec.EXACTLY),
					getChildMeasureSpec(heightMeasureSpec, padding, child.getLayoutParams().height));
			maxAlto = Math.max(maxAlto, child.getMeasuredHeight());
		}
		setMeasuredDimension(ancho, resolveSize(maxAlto + padding, heightMeasureSpec));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = 0;
		for(int i = 0; i < getChildCount(); i++){
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			// Steps by the page width, which equals each child's width because children are
			// measured exactly to it.
			x += getAnchoPagina();
		}
		// A page asked for before layout (or a new width) is applied here, unless the user or an
		// animation is moving the pager.
		if(!arrastrando && scroller.isFinished()){
			// Clamped again in case pages were removed since currentScreen was set.
			currentScreen = Math.max(0, Math.min(currentScreen, getChildCount()-1));
			scrollTo(currentScreen * getAnchoPagina(), 0);
		}
	}
	
	private Runnable rScroll = new Runnable() {
		@Override
		public void run() {
			if(scroller.computeScrollOffset()){
				scrollTo(scroller.getCurrX(), 0);
				postOnAnimation(this);
			}
		}
	};
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(!touchable) return false;
		switch(ev.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			// A touch during an animation takes over at once: the animation stops and the gesture
			// becomes a drag.
			arrastrando = !scroller.isFinished();
			if(arrastrando){
				removeCallbacks(rScroll);
				scroller.forceFinished(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			if(!arrastrando && dx > touchSlop && dx > Math.abs(ev.getY() - downY)){
				arrastrando = true;
				lastX = ev.getX();
				if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release seen here means onTouchEvent never got this gesture, so the pager snaps to
			// the nearest page.
			if(arrastrando) soltar(0);
			break;
		}
		return arrastrando;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(!touchable) return false;
		if(velocityTracker == null) velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
		switch(ev.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			removeCallbacks(rScroll);
			scroller.forceFinished(true);
			downX = lastX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if(!arrastrando && Math.abs(ev.getX() - downX) > touchSlop){
				arrastrando = true;
				if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			}
			if(arrastrando){
				int x = getScrollX() + (int) (lastX - ev.getX());
				// Kept between the first and last page while dragging.
				scrollTo(Math.max(0, Math.min(x, getMaxScroll())), 0);
				lastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
			velocityTracker.computeCurrentVelocity(1000);
			// The X velocity is positive when the finger moves right, which means heading back
			// toward earlier pages.
			soltar(velocityTracker.getXVelocity());
			break;
		case MotionEvent.ACTION_CANCEL:
			soltar(0);
			break;
		}
		return true;
	}
	
	/**
	 * Ends a drag: a fast fling goes one page in its direction, a slow release to the nearest page.
	 */
	private void soltar(float velocidad){
		arrastrando = false;
		if(velocityTracker != null){
			velocityTracker.recycle();
			velocityTracker = null;
		}
		// At least 1, so the division works even before the pager is measured.
		int ancho = Math.max(1, getAnchoPagina());
		int pantalla;
		// With 540 px pages and scroll 700: a fast move right gives page 1, a fast move left gives
		// page 2, and a slow release gives round(1.30), which is 1.
		if(velocidad > minFling) pantalla = getScrollX() / ancho;
		else if(velocidad < -minFling) pantalla = getScrollX() / ancho + 1;
		else pantalla = Math.round(getScrollX() / (float) ancho);
		// setCurrentScreen clamps the page, so a fling past either end stays on the first or last
		// page.
		setCurrentScreen(pantalla, true);
	}
}
