// Stand-in for a grey-scale displayer missing from Universal Image Loader 1.8.5
// (core.display.GrayScaleBitmapDisplayer): shows the image in shades of grey, fading it in over
// the given milliseconds (0: at once).
package com.nostra13.universalimageloader.core.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;

public class GrayScaleBitmapDisplayer implements BitmapDisplayer {
	private final int durationMillis;

	public GrayScaleBitmapDisplayer(int durationMillis) {
		this.durationMillis = durationMillis;
	}

	@Override
	public Bitmap display(Bitmap bitmap, ImageView imageView, LoadedFrom loadedFrom) {
		Bitmap gris = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		new Canvas(gris).drawBitmap(bitmap, 0, 0, paint);
		imageView.setImageBitmap(gris);
		if (durationMillis > 0) FadeInBitmapDisplayer.animate(imageView, durationMillis);
		return gris;
	}
}
