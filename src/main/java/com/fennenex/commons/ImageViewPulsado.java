/*
 * ImageView that darkens itself while touched: down and move events apply a dark SRC_ATOP color
 * filter, any other action clears it, and a disabled view is left as it is.
 */
package com.fennenex.commons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageViewPulsado extends ImageView
{
	public ImageViewPulsado(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Being clickable makes the base handler accept the gesture, so the later up or cancel
		// event arrives and clears the filter.
		this.setClickable(true);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		// Darken the image while pressed, restore it otherwise
		if(me.getAction() != MotionEvent.ACTION_DOWN && me.getAction() != MotionEvent.ACTION_MOVE)
	    {
	    	if(isEnabled())
	    		this.setColorFilter(null);
	    }
	    else
	    {
	    	if(isEnabled())
	    		this.setColorFilter(Color.parseColor("#88000000"), PorterDuff.Mode.SRC_ATOP);
	    }
				
	    return super.onTouchEvent(me);
	}
}
