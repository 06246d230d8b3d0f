/*
 * ImageView that, once it has a drawable, keeps the height given by the measure spec and sets its
 * width to preserve the drawable's aspect ratio, recording the spec sizes it was offered. Without
 * a drawable, measuring falls back to the normal ImageView rules.
 */
package com.fennenex.commons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableHeightImageView extends ImageView
{
    /**
     * Spec sizes from the last measure pass that had a drawable; they stay 0 until such a pass
     * happens.
     */
    private int original_width = 0, original_height = 0;
    
    public ResizableHeightImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Drawable d = getDrawable();

        if (d != null)
        {
        	// GUARDAMOS EL TAMANYO ORIGINAL
        	this.original_width = MeasureSpec.getSize(widthMeasureSpec);
        	this.original_height = MeasureSpec.getSize(heightMeasureSpec);
            
            // Keep the given height and scale the width to the drawable's aspect ratio
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Multiplying before dividing keeps integer precision, e.g. a 200x100 drawable at
            // height 50 gives 200 * 50 / 100 = 100.
            int width = d.getIntrinsicWidth() * height / d.getIntrinsicHeight();
            
            setMeasuredDimension(width, height);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    public int getOriginalWidth()
    {
    	return this.original_width;
    }
    
    public int getOriginalHeight()
    {
    	return this.original_height;
    }
}
