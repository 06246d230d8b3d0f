// Stand-in for a cropping displayer missing from Universal Image Loader 1.8.5
// (core.display.CroppedBitmapDisplayer): scales the image to cover the given width and height and
// shows its centre cut to that size.
package com.nostra13.universalimageloader.core.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;

public class CroppedBitmapDisplayer implements BitmapDisplayer {
	private final int width, height;

	public CroppedBitmapDisplayer(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public Bitmap display(Bitmap bitmap, ImageView imageView, LoadedFrom loadedFrom) {
		int bw = bitmap.getWidth(), bh = bitmap.getHeight();
		// The largest part of the source with the target's proportions, taken from its centre.
		int sw = bw, sh = bw * height / width;
		if (sh > bh) {
			sh = bh;
			sw = bh * width / height;
		}
		int x = (bw - sw) / 2, y = (bh - sh) / 2;
		Bitmap recorte = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(recorte).drawBitmap(bitmap, new Rect(x, y, x + sw, y + sh), new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		imageView.setImageBitmap(recorte);
		return recorte;
	}
}
