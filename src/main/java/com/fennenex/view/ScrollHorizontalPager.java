/*
 * Passes each scroll of the pager on to an optional IBoxPreview as the new position, with the
 * pager's horizontal range and a vertical range of 1.
 */
package com.fennenex.view;

import android.content.Context;
import android.util.AttributeSet;

import com.fennenex.interfaces.IBoxPreview;

/**
 * HorizontalPager that tells its IBoxPreview every scroll, with the full scroll range (never 0).
 */
public class ScrollHorizontalPager extends HorizontalPager{
	/**
	 * Stays null until setInterface is called, and scrolls before then are not reported.
	 */
	private IBoxPreview iBoxPreview;
	
	public ScrollHorizontalPager(Context context) {
		super(context);
	}
	
	public ScrollHorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setInterface(IBoxPreview iBoxPreview){
		this.iBoxPreview = iBoxPreview;
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if(iBoxPreview != null)
			iBoxPreview.moveLittleBox(l, t, Math.max(1, getMaxScroll()), 1);
	}
}
