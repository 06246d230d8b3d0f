/*
 * Static helpers that pass image URLs to the Universal Image Loader singleton. The shorter
 * overloads fill in the animation (none) and the options presets from ImageOptions. When an
 * animation is given, it is started on the view only after the image finishes loading.
 * setCaraCamiseta always loads the shirt image, but loads the face image only for players whose
 * real team is known and marked corporativo.
 */
package com.fennenex.imagedownloader;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.fennenex.core.R;
import com.fennenex.data.Config;
import com.fennenex.data.Equipo;
import com.fennenex.data.Jugador;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

public class ImageDownloader
{	
	public static void setImageCache(String url, final ImageView iv)
	{
		setImageCache(url, iv, null);
	}

	public static void setImageCache(String url, final ImageView iv, final Animation a)
	{
		setImageCache(url, iv, a, ImageOptions.getInstance().getImageOptions());
	}
	
	public static void setImageCache(String url, final ImageView iv, final Animation a, DisplayImageOptions displayImageOptions)
	{
		// The listener starts the animation only on successful completion; failures and
		// cancellations leave the view without animation.
		if(a != null)
		{
			// Null options fall back to the shared default preset.
			ImageLoader.getInstance().displayImage(url, iv, (displayImageOptions == null) ? ImageOptions.getInstance().getImageOptions() : displayImageOptions, new ImageLoadingListener()
			{
				@Override public void onLoadingStarted(String imageUri, View view){}
				@Override public void onLoadingFailed(String imageUri, View view, FailReason failReason){}
				@Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					iv.startAnimation(a);
				}
				@Override public void onLoadingCancelled(String imageUri, View view){}
			});
		}
		else
		{
			ImageLoader.getInstance().displayImage(url, iv, (displayImageOptions == null) ? ImageOptions.getInstance().getImageOptions() : displayImageOptions);
		}
	}
	
	public static void setCaraCamiseta(String uCara, String uCamiseta, Jugador jugador, ImageView ivCara, ImageView ivCamiseta, Animation a)
	{
		setCaraCamiseta(uCara, uCamiseta, jugador, ivCara, ivCamiseta, a, ImageOptions.getInstance().getImageFichajesOptionCara(), ImageOptions.getInstance().getImageFichajesOptionCamiseta());
	}
	
	public static void setCaraCamiseta(String uCara, String uCamiseta, Jugador jugador, ImageView ivCara, ImageView ivCamiseta, Animation a, DisplayImageOptions displayImageOptionsCara, DisplayImageOptions displayImageOptionsCamiseta)
	{
		// A player whose real team is missing from Config.equipos is treated like a
		// non-corporativo team and gets the default face.
		Equipo equipoJugador = Config.equipos.get(jugador.getIdEquipoReal());
		if(equipoJugador != null)
		{
			if(equipoJugador.corporativo)
			{
				setImageCache(uCara, ivCara, a, displayImageOptionsCara);
			}
			else
			{
				ivCara.setImageResource(R.drawable.cara_default);				
			}
		}
		else
		{
			ivCara.setImageResource(R.drawable.cara_default);
		}
		// The shirt is loaded regardless of the team lookup.
		setImageCache(uCamiseta, ivCamiseta, a, displayImageOptionsCamiseta);
	}
}
