package com.fennenex.commons;

import com.nineoldandroids.animation.Animator;

/**
 * An Animator listener that does nothing, so users override only the calls they need.
 */
public class AnimListener implements Animator.AnimatorListener {
	@Override
	public void onAnimationStart(Animator animation) {}
	
	@Override
	public void onAnimationEnd(Animator animation) {}
	
	@Override
	public void onAnimationCancel(Animator animation) {}
	
	@Override
	public void onAnimationRepeat(Animator animation) {}
}
