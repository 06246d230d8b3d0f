/*
 * Draws one player token on a caller-supplied Canvas: a shadow and a level badge first, then the
 * face and shirt bitmaps centred on (x, y), then the player's name beneath. Callers set the public
 * x and y, call updatePhysicsScale to size the token by its vertical position, and call doDraw
 * each frame. doDraw ends with updatePhysics, which at most every 500 ms retries the cache loaders
 * for any bitmap still null. A bitmap missing at construction makes the constructor start a
 * background download of a fixed image URL into the image cache directory.
 */
package com.fennenex.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.fennenex.data.Config;
import com.fennenex.data.Jugador;
import com.fennenex.imagedownloader.DownloadStatic;
import com.fennenex.tools.Functions;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class JugadorView{
	/**
	 * Bounds of the scale factor: 0.6 at y = 0, rising linearly to 1.0 at y equal to the height
	 * passed to updatePhysicsScale.
	 */
	private static final float MAXSCALE = 1.0f;
	private static final float MINSCALE = 0.6f;
	/**
	 * Minimum gap in milliseconds between cache-reload attempts in updatePhysics.
	 */
	private static final int UPDATE_TIME = 500;
	private Jugador j;
	private ImageSize imgSize;
	/**
	 * x and y are the token's centre in canvas pixels; every draw method positions its bitmap
	 * relative to them.
	 */
	public float x = 0, y = 0, velx = 0, vely = 0, posfinalx = 0, posfinaly = 0;
	private Bitmap bCara, bCamiseta, bSombra, bNivel;
	private Paint p, pNombre;
	private float wImg = 0, hImg = 0, scale = 1;
	
	private long lastUpdatePhysics = 0;
	
	public JugadorView(Jugador j, Bitmap bSombra, Bitmap bNivel){
		this.j = j;
		this.bSombra = bSombra;
		this.bNivel = bNivel;
		
		float ratio_img_cara = 1.125f;
		// Face box is one 5.75th of the screen width, with height width/1.125; e.g. a 720 px wide
		// screen gives wImg 125 and hImg 111 after int truncation.
		wImg = (int) (Config.displayMetrics.widthPixels / 5.75f);
		hImg = (int) (wImg / ratio_img_cara);
		imgSize = new ImageSize((int) wImg, (int) hImg);
		
		//cargamos al camiseta y cara de cache si exite y de servidor si no
		cargarCaraDeCache();
		cargarCamisetaDeCache();
		// The download runs on its own thread, so the bitmap field is still null when the
		// constructor returns and doDraw skips that layer.
		if(bCara == null) cargarImgDeServidor(Config.cdn.getUrl("mobile.r_195.png"));
		if(bCamiseta == null) cargarImgDeServidor(Config.cdn.getUrl("mobile.oficial_1.png"));
		
		// Bitmap filtering smooths the face and shirt when they are drawn into a Rect scaled by a
		// scale other than 1.
		p = new Paint(Paint.FILTER_BITMAP_FLAG);
		p.setAntiAlias(true);
		p.setDither(true);
		
		pNombre = new Paint();
		pNombre.setColor(Color.WHITE);
		pNombre.setTextAlign(Paint.Align.CENTER);
		pNombre.setTextSize(14*Config.scale/1.5f);
		pNombre.setTypeface(Typeface.SANS_SERIF);
	}
	
	/**
	 * Layer order matters: shadow and level badge are drawn first so the face, shirt and name
	 * paint over them.
	 */
	public void doDraw(Canvas canvas){
		drawSombra(canvas);
		drawNivel(canvas);
		
		if(bCara != null){
			// Rect of the bitmap's display-scaled size times scale, centred on (x, y); e.g. a
			// 100x80 bitmap at scale 0.8 and (200, 300) gives (160, 268, 240, 332).
			Rect r = new Rect((int)(x - bCara.getScaledWidth(Config.displayMetrics)*scale/2),
					(int)(y - bCara.getScaledHeight(Config.displayMetrics)*scale/2),
					(int)(x - bCara.getScaledWidth(Config.displayMetrics)*scale/2 + bCara.getScaledWidth(Config.displayMetrics)*scale),
					(int)(y - bCara.getScaledHeight(Config.displayMetrics)*scale/2 + bCara.getScaledHeight(Config.displayMetrics)*scale));
			canvas.drawBitmap(bCara, null, r, p);
		}
		if(bCamiseta != null){
			Rect r = new Rect((int)(x - bCamiseta.getScaledWidth(Config.displayMetrics)*scale/2),
					(int)(y - bCamiseta.getScaledHeight(Config.displayMetrics)*scale/2),
					(int)(x - bCamiseta.getScaledWidth(Config.displayMetrics)*scale/2 + bCamiseta.getScaledWidth(Config.displayMetrics)*scale),
					(int)(y - bCamiseta.getScaledHeight(Config.displayMetrics)*scale/2 + bCamiseta.getScaledHeight(Config.displayMetrics)*scale));
			canvas.drawBitmap(bCamiseta, null, r, p);
		}
		
		drawNombre(canvas);
		
		// Called after drawing so missing bitmaps are retried on the frame cadence, throttled by
		// UPDATE_TIME.
		updatePhysics();
	}
	
	
	
	private void drawNombre(Canvas canvas) {
		if(bCamiseta != null){
			// Text is centre-aligned, so the anchor sits one twelfth of the scaled shirt width
			// left of x, and the baseline falls below the shirt's lower edge (height*scale/1.4
			// below y versus /2).
			int sx = (int) (x - bCamiseta.getScaledWidth(Config.displayMetrics)*scale/12);
			int sy = (int) (y + bCamiseta.getScaledHeight(Config.displayMetrics)*scale/1.4);
			canvas.drawText(j.getNombre(), sx, sy, pNombre);
		}
	}

	private void drawSombra(Canvas canvas){
		if(bCamiseta != null){
			// Shadow box has the shirt's scaled size, shifted left by width*scale/1.75 and with
			// its top 40% of the scaled shirt height below y; it is skipped until the shirt exists
			// because its position comes from the shirt.
			Rect r = new Rect((int) (x - bCamiseta.getScaledWidth(Config.displayMetrics)*scale/1.75),
					(int) (y + bCamiseta.getScaledHeight(Config.displayMetrics)*scale/2.5),
					(int) (x - bCamiseta.getScaledWidth(Config.displayMetrics)*scale/1.75 + bCamiseta.getScaledWidth(Config.displayMetrics)*scale),
					(int) (y + bCamiseta.getScaledHeight(Config.displayMetrics)*scale/2.5 + bCamiseta.getScaledHeight(Config.displayMetrics)*scale));
			canvas.drawBitmap(bSombra, null, r, p);
		}
	}
	
	private void drawNivel(Canvas canvas){
		if(bCamiseta == null) return;
		float px = (x + bCamiseta.getScaledWidth(Config.displayMetrics)*0.2f/1.75f);
		// The badge is drawn at its unscaled display size with its bottom edge on the shadow's top
		// line.
		float py = y + bCamiseta.getScaledHeight(Config.displayMetrics)*scale/2.5f - bNivel.getScaledHeight(Config.displayMetrics);
		
		Rect r = new Rect((int)px, (int)py, (int)(px + bNivel.getScaledWidth(Config.displayMetrics)), (int)(py + bNivel.getScaledHeight(Config.displayMetrics)));
		canvas.drawBitmap(bNivel, null, r, p);
	}

	public void addDatosJugadors(Jugador j){
		this.j = j;
	}

	private void updatePhysics(){
		// The first call always passes because lastUpdatePhysics starts at 0.
		if(System.currentTimeMillis() - lastUpdatePhysics > UPDATE_TIME){
			if(bCara == null) cargarCaraDeCache();
			if(bCamiseta == null) cargarCamisetaDeCache();
			lastUpdatePhysics = System.currentTimeMillis();
		}
	}
	
	public void updatePhysicsScale(int h){
		// Linear map of y from [0, h] to [0.6, 1.0]; e.g. h = 1000, y = 500 gives 0.6 + 0.0004*500
		// = 0.8. y outside [0, h] extrapolates past the bounds, and h must be nonzero since float
		// division by 0 gives Infinity rather than throwing.
		scale = MINSCALE + (((MAXSCALE-MINSCALE)/h) * y);
	}
	
	private void cargarCamisetaDeCache(){
	}
	
	private void cargarCaraDeCache(){
	}
	
	private void cargarImgDeServidor(final String url){
		// Each call starts a new thread; the local file name is the image loader library's
		// MD5-based name for the URL, placed under the cache directory.
		Thread t = new Thread(new Runnable() {		
			@Override
			public void run() {
				String rutaInterna = Config.ruta_images_cache + new Md5FileNameGenerator().generate(url);

				// Tries .png, then .jpg, then .gif, stopping at the first downloadImg that returns
				// true; if all three fail nothing is logged.
				if(DownloadStatic.downloadImg(url, rutaInterna, ".png"))
					Functions.myLog("Gestor Im\u00c3\u00a1genes", "Imagen descargada de: " + url);
				else if(DownloadStatic.downloadImg(url, rutaInterna, ".jpg"))
					Functions.myLog("Gestor Im\u00c3\u00a1genes", "Imagen descargada de: " + url);
				else if(DownloadStatic.downloadImg(url, rutaInterna, ".gif"))
					Functions.myLog("Gestor Im\u00c3\u00a1genes", "Imagen descargada de: " + url);
			}
		});
		t.start();
	}
}
