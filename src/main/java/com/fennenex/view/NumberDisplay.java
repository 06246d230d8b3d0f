/*
 * Shows an integer as a row of digit images in a horizontal LinearLayout. init builds seven child
 * ImageViews, six digit slots with a dot image at index 3, all blank. onSizeChanged derives digit
 * and dot sizes that make the row fill the view width and posts updateSizes to apply them to each
 * child. setNumber fills digit slots from the right and shows the dot only for numbers of four or
 * more digits.
 */
package com.fennenex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.fennenex.core.R;

public class NumberDisplay extends LinearLayout{
	/**
	 * Drawable per digit value, indexed 0 to 9.
	 */
	private static final int[] DIGITOS = {R.drawable.number_0, R.drawable.number_1, R.drawable.number_2, R.drawable.number_3, R.drawable.number_4, R.drawable.number_5, R.drawable.number_6, R.drawable.number_7, R.drawable.number_8, R.drawable.number_9};
	/**
	 * Native pixel sizes of the digit and dot images; only their ratios are used, to scale the row
	 * to the view.
	 */
	private static final int DIGIT_WIDTH = 46;
	private static final int DIGIT_HEIGHT = 67;
	private static final int DOT_WIDTH = 18;
	private static final int DOT_HEIGHT = 17;
	
	/**
	 * Passing this to setNumber blanks every digit and hides the dot while keeping its space.
	 */
	public static final int NO_NUMBERS = -1;
	private static final int DIGITS_NUMBER = 6;
	
	private int points_number = 0;
	private int width = 0;
	private int height = 0;
	private int[] dotSize = new int[2];
	private int[] digitSize = new int[2];
	private float digit_scale = 0;
	private float dot_scale = 0;
	private int number = -1;
	
	public NumberDisplay(Context context) {
		super(context);
		init();
	}
	
	public NumberDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		setOrientation(HORIZONTAL);
		removeAllViews();
		points_number = 1;
		// Total row width in image units is 1*18 + 6*46 = 294; dividing the view width by 294/18
		// or 294/46 gives the dot or digit width that makes the row span the view.
		dot_scale = ((points_number * DOT_WIDTH) + (DIGIT_WIDTH * DIGITS_NUMBER)) / (float)DOT_WIDTH;
		digit_scale = ((points_number * DOT_WIDTH) + (DIGIT_WIDTH * DIGITS_NUMBER)) / (float)DIGIT_WIDTH;
		
		for(int i=0;i<points_number+DIGITS_NUMBER;i++){
			// Every fourth child, here only index 3 of 0..6, is the separator dot; INVISIBLE keeps
			// its layout space.
			if((i+1)%4==0){
				ImageView ivPunto = new ImageView(getContext());
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				ivPunto.setLayoutParams(lp);
				ivPunto.setImageResource(R.drawable.number_punto);
				ivPunto.setVisibility(View.INVISIBLE);
				addView(ivPunto);
			}else{
				ImageView ivDigitio = new ImageView(getContext());
				LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				ivDigitio.setLayoutParams(lp);
				ivDigitio.setImageResource(R.drawable.number_off);
				addView(ivDigitio);
			}
		}
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldW, int oldH){
		width = w;
		height = h;
		// e.g. w = 600: dot width 600/16.33 = 36, height 36*17/18 = 34; digit width 600/6.39 = 93,
		// height 93*67/46 = 135, using integer truncation.
		dotSize[0] = (int) (width / dot_scale);
		dotSize[1] = dotSize[0] * DOT_HEIGHT / DOT_WIDTH;
		digitSize[0] = (int) (width / digit_scale);
		digitSize[1] = digitSize[0] * DIGIT_HEIGHT / DIGIT_WIDTH;
		
		// Posted so the child layout params change after the current layout pass rather than
		// inside onSizeChanged.
		post(new Runnable() {
			@Override
			public void run() {
				updateSizes();
			}
		});
	}
	
	private void updateSizes(){
		for(int i = 0; i < getChildCount(); i++){
			if((i+1)%4 == 0){
				ImageView ivPunto = (ImageView)getChildAt(i);
				LayoutParams lp = (LinearLayout.LayoutParams) ivPunto.getLayoutParams();
				lp.width = dotSize[0];
				lp.height = dotSize[1];
				// A top margin of the height difference puts the dot's bottom on the digits'
				// bottom line.
				lp.topMargin = digitSize[1] - dotSize[1];
				ivPunto.setLayoutParams(lp);
				ivPunto.invalidate();
			}else{
				ImageView ivDigito = (ImageView)getChildAt(i);
				LayoutParams lp = (LinearLayout.LayoutParams) ivDigito.getLayoutParams();
				lp.width = digitSize[0];
				lp.height = digitSize[1];
				ivDigito.setLayoutParams(lp);
				ivDigito.invalidate();
			}
		}
		invalidate();
	}
	
	public void setNumber(int number){
		this.number = number;
		if(NO_NUMBERS == number){
			for(int i=0;i<getChildCount();i++){
				if((i+1)%4==0){
					((ImageView)getChildAt(i)).setVisibility(View.INVISIBLE);
				}else{
					ImageView ivDigito = (ImageView)getChildAt(i);
					ivDigito.setImageResource(R.drawable.number_off);
				}
			}
		}else{
			// number must be non-negative: a minus sign would give a negative DIGITOS index.
			String temp = Integer.toString(number);
			int[] arrayDigits = new int[temp.length()];
			for (int i = 0; i < temp.length(); i++) {
				arrayDigits[i] = temp.charAt(i) - '0';
			}
			// One dot per full group of three digits beyond the first: 1 to 3 digits give 0, 4 to
			// 6 give 1.
			int n_puntos = (arrayDigits.length-1) / 3;
			int n_puntos_activados = 0, ptr_array_digitos = 0;
			// Walks children right to left (childCount-1-i) so the units digit lands in the
			// rightmost slot; the i-based %4 test still hits the dot because index 3 is the middle
			// of seven. e.g. 12345 fills slots right to left with 5, 4, 3, a visible dot, 2, 1,
			// then blank.
			for(int i=0;i<getChildCount();i++){
				if((i+1)%4==0){
					ImageView ivPunto = (ImageView)getChildAt(getChildCount()-i-1);
					// GONE drops the dot's space, so numbers under four digits shift the row,
					// unlike the INVISIBLE used for NO_NUMBERS.
					ivPunto.setVisibility(n_puntos_activados<n_puntos?View.VISIBLE:View.GONE);
					n_puntos_activados++;
				}else{
					// Slots past the number's length show the blank image; digits above the sixth
					// are never placed.
					if(ptr_array_digitos < arrayDigits.length){
						ImageView ivDigito = (ImageView)getChildAt(getChildCount()-i-1);
						ivDigito.setImageResource(DIGITOS[arrayDigits[arrayDigits.length-ptr_array_digitos-1]]);
						ptr_array_digitos++;
					}else{
						((ImageView)getChildAt(getChildCount()-i-1)).setImageResource(R.drawable.number_off);
					}
				}
			}
		}
		
		invalidate();
	}
	
	public int getNumber(){
		return this.number;
	}
}
