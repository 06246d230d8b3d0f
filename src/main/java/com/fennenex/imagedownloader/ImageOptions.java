/*
 * Serves Universal Image Loader DisplayImageOptions presets through a lazily created singleton.
 * Only getImageOptions caches its result, in the static opt field; every other getter builds a new
 * object on each call. The presets differ in four ways: memory or disc caching, the drawable shown
 * for an empty URI, on failure or while loading, whether the view is reset before loading, and the
 * displayer (grayscale or CroppedBitmapDisplayer with 80, 80).
 */
package com.fennenex.imagedownloader;

import com.fennenex.core.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CroppedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.GrayScaleBitmapDisplayer;

public class ImageOptions 
{
	/**
	 * volatile, together with the double-checked lock in getInstance, lets threads share a single
	 * instance once it is created.
	 */
	private static volatile ImageOptions instance = null;
	
	private static DisplayImageOptions opt = null;
	
	public static ImageOptions getInstance()
	{
        if(instance == null)
        {
           synchronized(ImageOptions.class)
           {
             if(instance == null) instance = new ImageOptions();
           }
        }
        return instance;
	}
	
	public DisplayImageOptions getImageOptions()
	{
		// The preset is built on the first call, and later calls return the same object. It caches
		// in memory and on disc and has no placeholder drawables.
		if(opt == null)
		{
			opt = new DisplayImageOptions.Builder()
				.cacheInMemory()
				.cacheOnDisc()
				.build();
						
		}
		return opt;
	}
	
	/**
	 * The caller's drawable is shown both for an empty URI and when loading fails.
	 */
	public DisplayImageOptions getImageNotFoundOptions(int idImagenPorDefecto)
	{
		DisplayImageOptions optBackground = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.showImageForEmptyUri(idImagenPorDefecto)
			.showImageOnFail(idImagenPorDefecto)
			.build();
		return optBackground;
	}
	
	/**
	 * Same settings as getImageOptions, but a new object on each call.
	 */
	public DisplayImageOptions getImageBackgroundOptions()
	{
		DisplayImageOptions optBackground = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.build();
		return optBackground;
	}
	
	public DisplayImageOptions getImageMegapremioOptions()
	{
		DisplayImageOptions optBackground = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.showImageForEmptyUri(R.drawable.home_megaprize)
			.showImageOnFail(R.drawable.home_megaprize)
			.build();
		return optBackground;
	}
	
	public DisplayImageOptions getImageGrayScaleOption()
	{
		// The launcher icon is shown while loading, and the bitmap is drawn through
		// GrayScaleBitmapDisplayer.
		DisplayImageOptions optGrayScale = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.ic_launcher)
			.cacheInMemory()
			.cacheOnDisc()
			.displayer(new GrayScaleBitmapDisplayer(0))
			.build();
		return optGrayScale;
	}
	
	public DisplayImageOptions getImageFichajesOptionCara()
	{
		DisplayImageOptions optFichajesCara = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.showImageForEmptyUri(R.drawable.cara_default)
			.showImageOnFail(R.drawable.cara_default)
			.build();
		return optFichajesCara;
	}
	
	public DisplayImageOptions getImageFichajesOptionCamiseta()
	{
		DisplayImageOptions optFichajesCamiseta = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.showImageForEmptyUri(R.drawable.oficial)
			.showImageOnFail(R.drawable.oficial)
			.build();
		return optFichajesCamiseta;
	}
	
	public DisplayImageOptions getImageFichajesOptionCamiseta(int imagenDefecto)
	{
		// resetViewBeforeLoading clears the view before each load, so a reused view does not keep
		// its previous image while loading.
		DisplayImageOptions optFichajesCamiseta = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.resetViewBeforeLoading()
			.showImageForEmptyUri(imagenDefecto)
			.showImageOnFail(imagenDefecto)
			.build();
		return optFichajesCamiseta;
	}
	
	public DisplayImageOptions getImageFichajesOptionCaraCropped()
	{
		// Same as getImageFichajesOptionCara, but it also resets the view and draws through
		// CroppedBitmapDisplayer(80, 80).
		DisplayImageOptions optFichajesCara = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.resetViewBeforeLoading()
			.showImageForEmptyUri(R.drawable.cara_default)
			.showImageOnFail(R.drawable.cara_default)
			.displayer(new CroppedBitmapDisplayer(80, 80)).build();
		return optFichajesCara;
	}
	
	public DisplayImageOptions getImageFichajesOptionCamisetaCropped()
	{
		DisplayImageOptions optFichajesCamiseta = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.resetViewBeforeLoading()
			.showImageForEmptyUri(R.drawable.oficial)
			.showImageOnFail(R.drawable.oficial)
			.displayer(new CroppedBitmapDisplayer(80, 80)).build();
		return optFichajesCamiseta;
	}
	
	public DisplayImageOptions getImageFichajesOptionCamisetaCropped(int idDrawableDefecto)
	{
		DisplayImageOptions optFichajesCamiseta = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.cacheOnDisc()
			.resetViewBeforeLoading()
			.showImageForEmptyUri(idDrawableDefecto)
			.showImageOnFail(idDrawableDefecto)
			.displayer(new CroppedBitmapDisplayer(80, 80)).build();
		return optFichajesCamiseta;
	}
	
	public DisplayImageOptions getImageEscritorioOptions()
	{
		// Disc cache only, no memory cache; getImageInstalacionesOptions builds an identical
		// preset.
		DisplayImageOptions optEscritorio = new DisplayImageOptions.Builder().cacheOnDisc().build();
		return optEscritorio;
	}
	
	public DisplayImageOptions getImageInstalacionesOptions()
	{
		DisplayImageOptions optInstalaciones = new DisplayImageOptions.Builder().cacheOnDisc().build();
		return optInstalaciones;
	}
	
	public DisplayImageOptions getImageFichaEquipoInstalacionesOptions()
	{
		// Memory cache only, nothing cached on disc.
		DisplayImageOptions optFichaEquipoInstalaciones = new DisplayImageOptions.Builder().cacheInMemory().build();
		return optFichaEquipoInstalaciones;
	}
	
	public DisplayImageOptions getImageMemCacheOptions()
	{
		// Memory cache only; the launcher icon covers loading and empty URIs, but not failures.
		DisplayImageOptions optEscritorio = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.ic_launcher)
			.showImageForEmptyUri(R.drawable.ic_launcher)
			.cacheInMemory()
			.build();
		return optEscritorio;
	}
}
