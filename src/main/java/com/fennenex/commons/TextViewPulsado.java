/*
 * TextView that darkens its background drawable while touched: down and move events apply a dark
 * SRC_ATOP filter, and any other action clears it. The text itself is unchanged, the enabled state
 * is not checked, and a view without a background shows no effect.
 */
package com.fennenex.commons;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class TextViewPulsado extends TextView
{
	public TextViewPulsado(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Being clickable makes the base handler accept the gesture, so the up or cancel event
		// that removes the tint is delivered.
		this.setClickable(true);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me)
	{
		// Darken the background while pressed, restore it otherwise
		if(me.getAction() != MotionEvent.ACTION_DOWN && me.getAction() != MotionEvent.ACTION_MOVE)
	    {
	    	if(getBackground() != null)
	    		getBackground().setColorFilter(null);
	    }
	    else
	    {
	    	if(getBackground() != null)
	    		getBackground().setColorFilter(Color.parseColor("#88000000"), PorterDuff.Mode.SRC_ATOP);
	    }
				
	    return super.onTouchEvent(me);
	}
}
