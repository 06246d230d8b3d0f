package com.fennenex.evaluators;

import com.fennenex.commons.ResizableHeightImageView;
import com.nineoldandroids.animation.TypeEvaluator;

/**
 * Gives the scroll between the two values and scrolls the wide background image to it, so the
 * animator pans the picture.
 */
public class FBConnectScrollEvaluator implements TypeEvaluator<Integer> {
	private ResizableHeightImageView iv;
	
	public FBConnectScrollEvaluator(ResizableHeightImageView iv) {
		this.iv = iv;
	}
	
	@Override
	public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
		int scroll = (int) (startValue + fraction * (endValue - startValue));
		if(iv != null) iv.scrollTo(scroll, 0);
		return scroll;
	}
}
