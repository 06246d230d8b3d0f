/*
 * Shrinks the text size in 1 px steps until the wrapped text fits the padded height and every word
 * fits the width, never going below 6 sp. It runs when fitting is switched on and on each size
 * change.
 */
package com.fennenex.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that, with setFitTextToBox(true), shrinks its text size until the text fits its box.
 */
public class TextFitTextView extends TextView{
	private static final float MIN_TEXT_SIZE = 6;
	private boolean fitTextToBox = false;
	
	public TextFitTextView(Context context) {
		super(context);
	}
	
	public TextFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setFitTextToBox(boolean fitTextToBox){
		this.fitTextToBox = fitTextToBox;
		// Before layout the size is 0, so ajustar returns at once and onSizeChanged fits the text
		// later.
		if(fitTextToBox) ajustar(getWidth(), getHeight());
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if(fitTextToBox) ajustar(w, h);
	}
	
	private void ajustar(int w, int h){
		int ancho = w - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int alto = h - getCompoundPaddingTop() - getCompoundPaddingBottom();
		if(ancho <= 0 || alto <= 0 || getText().length() == 0) return;
		TextPaint tp = new TextPaint(getPaint());
		String[] palabras = getText().toString().split("\\s+");
		// Starts from the current size, so fitting only shrinks the text; a larger box later does
		// not grow it back.
		float tam = getTextSize();
		// The floor is in pixels: 6 sp at a scaledDensity of 2 is 12 px.
		float min = MIN_TEXT_SIZE * getResources().getDisplayMetrics().scaledDensity;
		while(tam > min){
			tp.setTextSize(tam);
			StaticLayout sl = new StaticLayout(getText(), tp, ancho, Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
			// A word wider than the box would be cut by the line break, so each word must fit too.
			float maxPalabra = 0;
			for(String palabra : palabras) maxPalabra = Math.max(maxPalabra, tp.measureText(palabra));
			if(sl.getHeight() <= alto && maxPalabra <= ancho) break;
			tam -= 1;
		}
		setTextSize(TypedValue.COMPLEX_UNIT_PX, tam);
	}
}
