/*
 * Builds every item view at once with no recycling, measures each at its natural width and lays
 * them left to right. The total width is kept in anchoContenido, and getMaxScroll uses it to clamp
 * every scroll. A mostly horizontal drag is taken from the children by onInterceptTouchEvent and
 * then handled in onTouchEvent. On release, an OverScroller fling is advanced by rScroll on each
 * animation frame.
 */
package com.fennenex.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * Horizontal list over an adapter: one child per item, side by side, scrolled by drag and fling
 * or by scrollTo(x). The children are rebuilt whenever the adapter's data change.
 */
public class HorizontalListView extends ViewGroup{
	private ListAdapter adapter;
	private OverScroller scroller;
	private VelocityTracker velocityTracker;
	private float downX, downY, lastX;
	private boolean arrastrando = false;
	private int touchSlop, anchoContenido = 0;
	
	/**
	 * Any change or invalidation of the adapter's data rebuilds all the children from scratch.
	 */
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			cargarItems();
		}
		@Override
		public void onInvalidated() {
			cargarItems();
		}
	};
	
	public HorizontalListView(Context context) {
		super(context);
		init();
	}
	
	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		scroller = new OverScroller(getContext());
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}
	
	public void setAdapter(ListAdapter adapter){
		// The old adapter is unregistered so that its changes no longer rebuild this view.
		if(this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if(adapter != null) adapter.registerDataSetObserver(observer);
		cargarItems();
	}
	
	private void cargarItems(){
		// The in-layout remove and add calls avoid a layout request per child; a single
		// requestLayout follows the loop.
		removeAllViewsInLayout();
		for(int i = 0; adapter != null && i < adapter.getCount(); i++){
			// convertView is always null, so each item gets a new view.
			View item = adapter.getView(i, null, this);
			LayoutParams lp = item.getLayoutParams();
			addViewInLayout(item, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
		}
		requestLayout();
		invalidate();
	}
	
	/**
	 * Scrolls so that x is the left edge, kept within the list's content.
	 */
	public void scrollTo(int x){
		// The upper bound comes from the last layout; before the first layout it is 0. For
		// example, with content 1000 px wide and a 400 px view, scrollTo(800) stops at 600.
		scrollTo(Math.max(0, Math.min(x, getMaxScroll())), 0);
	}
	
	private int getMaxScroll(){
		return Math.max(0, anchoContenido - getWidth());
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int ancho = 0, alto = 0;
		int padding = getPaddingTop() + getPaddingBottom();
		for(int i = 0; i < getChildCount(); i++){
			View child = getChildAt(i);
			// Each child is measured with an unspecified width, so it takes its natural width. Its
			// layout params are never null, since every child is added with params.
			child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, child.getLayoutParams().width),
					getChildMeasureSpec(heightMeasureSpec, padding, child.getLayoutParams().height));
			ancho += child.getMeasuredWidth();
			alto = Math.max(alto, child.getMeasuredHeight());
		}
		// The wanted width is the sum of the children's widths and the wanted height is the
		// tallest child plus the vertical padding.
		setMeasuredDimension(resolveSize(ancho, widthMeasureSpec), resolveSize(alto + padding, heightMeasureSpec));
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = 0;
		for(int i = 0; i < getChildCount(); i++){
			View child = getChildAt(i);
			// Children start at x = 0 with no left padding; only the top padding is applied.
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		anchoContenido = x;
		// If the content became narrower, the scroll is pulled back within range.
		if(getScrollX() > getMaxScroll()) scrollTo(getMaxScroll(), 0);
	}
	
	private Runnable rScroll = new Runnable() {
		@Override
		public void run() {
			// Runs once per animation frame until the fling ends; scrollTo(int) clamps each step.
			if(scroller.computeScrollOffset()){
				scrollTo(scroller.getCurrX());
				postOnAnimation(this);
			}
		}
	};
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch(ev.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			// A touch landing during a fling is intercepted at once, so it stops the fling and
			// becomes a drag instead of reaching a child.
			arrastrando = !scroller.isFinished();
			scroller.forceFinished(true);
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			// Only a move past the touch slop that is more horizontal than vertical starts a drag;
			// vertical moves are left to the children and the parent.
			if(!arrastrando && dx > touchSlop && dx > Math.abs(ev.getY() - downY)){
				arrastrando = true;
				lastX = ev.getX();
				// Keeps the parent from taking the rest of this gesture.
				if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			arrastrando = false;
			break;
		}
		// Returning true routes the rest of the gesture to onTouchEvent.
		return arrastrando;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// The tracker is created on the first event and recycled on up or cancel.
		if(velocityTracker == null) velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
		switch(ev.getActionMasked()){
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			downX = lastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// When no child took the touch, the events arrive here directly and a horizontal move
			// past the slop alone starts the drag.
			if(!arrastrando && Math.abs(ev.getX() - downX) > touchSlop){
				arrastrando = true;
				if(getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			}
			if(arrastrando){
				// Moving the finger left makes lastX minus x positive, so the scroll grows and the
				// content follows the finger.
				scrollTo(getScrollX() + (int) (lastX - ev.getX()));
				lastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			if(arrastrando){
				// The velocity is negated because the content moves opposite to the scroll offset;
				// the fling is bounded to 0 through getMaxScroll().
				scroller.fling(getScrollX(), 0, (int) -velocityTracker.getXVelocity(), 0, 0, getMaxScroll(), 0, 0);
				post(rScroll);
			}
			arrastrando = false;
			velocityTracker.recycle();
			velocityTracker = null;
			break;
		}
		// Every event is consumed, including those that arrive before a drag starts.
		return true;
	}
}
