/*
 * Lets the user drag and fling a bracket larger than the view in both directions, or step through
 * its round columns with animated scrolls. Layout measures the child at its natural size, rebuilds
 * the column list and clamps the scroll. Touch handling, column steps and the Runnable that drives
 * the OverScroller all end in scrollTo. Each scroll change, layout, setup and setInterface calls
 * informar. informar reports the position and ranges only when they changed, and the round title
 * only when it changed. Manual scrolling keeps columnaActual in step, but after a column step it
 * stays fixed until the next drag.
 */
package com.fennenex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.fennenex.interfaces.IBoxPreview;

import java.util.ArrayList;
import java.util.List;

/**
 * Scrolls its one child, the knockout bracket, in both directions. The bracket's round columns
 * (its children that are not CurveView connectors) are walked with anterior()/posterior(). On
 * every scroll the IBoxPreview gets the position and the full ranges (never 0), and the "torneos"
 * key of the round in view, counted from the final in the middle column.
 */
public class TDSEliminatoria extends FrameLayout{
	/**
	 * Indexed by a column's distance from the middle column. With 9 columns, index 4 is the final,
	 * 3 and 5 are the semifinal, and 0 and 8 reach the fifth entry. Larger distances stay at the
	 * last entry.
	 */
	private static final String[] RONDAS = {"final", "semifinal", "cuartos_final", "octavos_final", "dieciseisavos_final"};
	private static final int DURACION = 400;
	private IBoxPreview iBoxPreview;
	private OverScroller scroller;
	private VelocityTracker velocityTracker;
	private List<View> columnas = new ArrayList<View>();
	private int columnaActual = 0;
	/**
	 * Last round key and last position string sent, so informar repeats a call only when something
	 * changed; null forces the next report.
	 */
	private String seccion = null;
	private String ultimaCaja = null;
	/**
	 * siguiendoScroll is false after a column step, so onScrollChanged does not recompute
	 * columnaActual from the animation's in-between positions.
	 */
	private boolean arrastrando = false, siguiendoScroll = true;
	private float downX, downY, lastX, lastY;
	private int touchSlop;
	
	public TDSEliminatoria(Context context) {
		super(context);
		init();
	}
	
	public TDSEliminatoria(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		scroller = new OverScroller(getContext());
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}
	
	public void setInterface(IBoxPreview iBoxPreview){
		this.iBoxPreview = iBoxPreview;
		// Cleared so the new listener gets the current position and round at once, even if they
		// match what the old listener last received.
		seccion = null;
		ultimaCaja = null;
		informar();
	}
	
	/**
	 * Looks for the round columns again, for when the bracket's columns were added after layout.
	 */
	public void setup(){
		buscarColumnas();
		informar();
	}
	
	public void anterior(){
		irAColumna(columnaActual - 1);
	}
	
	public void posterior(){
		irAColumna(columnaActual + 1);
	}
	
	private void buscarColumnas(){
		columnas.clear();
		if(getChildCount() > 0 && getChildAt(0) instanceof ViewGroup){
			ViewGroup cuadro = (ViewGroup) getChildAt(0);
			for(int i = 0; i < cuadro.getChildCount(); i++){
				View col = cuadro.getChildAt(i);
				// A child whose first child is a CurveView is a connector between rounds and is
				// skipped.
				boolean union = col instanceof ViewGroup && ((ViewGroup) col).getChildCount() > 0 && ((ViewGroup) col).getChildAt(0) instanceof CurveView;
				if(!union) columnas.add(col);
			}
		}
		columnaActual = Math.max(0, Math.min(columnaActual, columnas.size()-1));
	}
	
	private int getMaxX(){
		// The range is the child's measured width beyond this view's width: a 1200 px bracket in a
		// 360 px view gives 840. It is 0 when the bracket fits or there is no child.
		return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getMeasuredWidth() - getWidth());
	}
	
	private int getMaxY(){
		return getChildCount() == 0 ? 0 : Math.max(0, getChildAt(0).getMeasuredHeight() - getHeight());
	}
	
	/**
	 * Column c is in view at scrollX = c/(n-1) of the range, so both ends are reachable.
	 */
	private void irAColumna(int c){
		if(columnas.isEmpty()) return;
		columnaActual = Math.max(0, Math.min(c, columnas.size()-1));
		siguiendoScroll = false;
		// Example: with 5 columns and a range of 840, column 2 gives 840 * 2 / 4 = 420, and the
		// last column lands exactly on the range end.
		int x = columnas.size() > 1 ? getMaxX() * columnaActual / (columnas.size()-1) : 0;
		scroller.forceFinished(true);
		scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), 0, DURACION);
		// Removed before posting, so only one copy of the Runnable steps the scroller.
		removeCallbacks(rScroll);
		post(rScroll);
		informar();
	}
	
	private void informar(){
		if(iBoxPreview == null) return;
		// Told only on a change: the box's new layout params lay this view out again.
		String caja = getScrollX()+","+getScrollY()+","+getMaxX()+","+getMaxY();
		if(!caja.equals(ultimaCaja)){
			ultimaCaja = caja;
			iBoxPreview.moveLittleBox(getScrollX(), getScrollY(), Math.max(1, getMaxX()), Math.max(1, getMaxY()));
		}
		if(!columnas.isEmpty()){
			String s = RONDAS[Math.min(Math.abs(columnaActual - columnas.size()/2), RONDAS.length-1)];
			if(!s.equals(seccion)){
				seccion = s;
				iBoxPreview.titleSeccion(s);
			}
		}
	}
	
	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		// Both specs are UNSPECIFIED, so the bracket takes its full natural size, which getMaxX
		// and getMaxY compare with this view's size.
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		buscarColumnas();
		// Pulls the scroll back inside the range if the bracket shrank or the view grew.
		scrollTo(Math.min(getScrollX(), getMaxX()), Math.min(getScrollY(), getMaxY()));
		informar();
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if(siguiendoScroll && columnas.size() > 1 && getMaxX() > 0)
			columnaActual = Math.round(l * (columnas.size()-1) / (float) getMaxX());
		informar();
	}
	
	private Runnable rScroll = new Runnable() {
		@Override
		public void run() {
			if(scroller.computeScrollOffset()){
				// Each step is clamped to the range, and the Runnable reposts itself until
				// computeScrollOffset reports the scroller finished.
				scrollTo(Math.max(0, Math.min(scroller.getCurrX(), getMaxX())), Math.max(0, Math.min(scroller.getCurrY(), getMaxY())));
				postOnAnimation(this);
			}
		}
	};
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch(ev.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = lastY = ev.getY();
			// A touch that lands on a running fling stops it and takes the gesture at once, so the
			// children get no click from that touch.
			arrastrando = !scroller.isFinished();
			scroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if(!arrastrando && Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop){
				arrastrando = true;
				lastX = ev.getX();
				lastY = ev.getY();
				// Keeps ancestors from taking the gesture once this view is dragging.
				if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			arrastrando = false;
			break;
		}
		return arrastrando;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(velocityTracker == null) velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
		switch(ev.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			downX = lastX = ev.getX();
			downY = lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if(!arrastrando && Math.hypot(ev.getX() - downX, ev.getY() - downY) > touchSlop){
				arrastrando = true;
				if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			}
			if(arrastrando){
				siguiendoScroll = true;
				int x = getScrollX() + (int) (lastX - ev.getX());
				int y = getScrollY() + (int) (lastY - ev.getY());
				scrollTo(Math.max(0, Math.min(x, getMaxX())), Math.max(0, Math.min(y, getMaxY())));
				lastX = ev.getX();
				lastY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			if(arrastrando){
				// Velocities are negated because the content moves against the finger; the fling
				// stays between 0 and the range on each axis.
				scroller.fling(getScrollX(), getScrollY(), (int) -velocityTracker.getXVelocity(), (int) -velocityTracker.getYVelocity(), 0, getMaxX(), 0, getMaxY());
				post(rScroll);
			}
			arrastrando = false;
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		return true;
	}
}
