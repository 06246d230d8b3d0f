package com.fennenex.animations;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical axis through (centerX, centerY), from fromDegrees to
 * toDegrees, with the perspective of a Camera. With profundidad the view also draws back as it
 * turns edge-on.
 */
public class Flip3dAnimation extends Animation {
	private static final float PROFUNDIDAD = 150.0f;
	private final float fromDegrees;
	private final float toDegrees;
	private final float centerX;
	private final float centerY;
	private final boolean profundidad;
	private Camera camera;
	
	public Flip3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY) {
		this(fromDegrees, toDegrees, centerX, centerY, false);
	}
	
	public Flip3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, boolean profundidad) {
		this.fromDegrees = fromDegrees;
		this.toDegrees = toDegrees;
		this.centerX = centerX;
		this.centerY = centerY;
		this.profundidad = profundidad;
	}
	
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);
		Matrix matrix = t.getMatrix();
		
		camera.save();
		if(profundidad) camera.translate(0.0f, 0.0f, PROFUNDIDAD * Math.abs((float)Math.sin(Math.toRadians(degrees))));
		camera.rotateY(degrees);
		camera.getMatrix(matrix);
		camera.restore();
		
		// The turn is about the centre, not the view's top-left corner.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
