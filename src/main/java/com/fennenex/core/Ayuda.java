/*
 * Shows a help or legal page from the game server inside a layer. onActivityCreated reads the
 * section type and language from the fragment arguments, falling back to the user's language when
 * none is given, and then calls loadData. loadData builds the layer, loads the page matching the
 * type into a WebView, sets a localized title and hands the layer to miInterfaz. The close button
 * removes that layer and finishes the fragment. A timed Flurry event is opened in onStart and
 * closed under the same name in onStop.
 */
package com.fennenex.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.data.Config;
import com.fennenex.data.Lang;
import com.fennenex.data.Usuario;

public class Ayuda extends CommonFragment
{
	private int tipo = 0;
	private String idioma;
	public static final String ARG_TIPO = "tipo";
	public static final String ARG_IDIOMA = "idioma";
	public static final int AYUDA = 0;
	public static final int BASES = 1;
	public static final int POLITICA = 2;
	public static final int AVISO = 3;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Only an empty placeholder goes into the container; the visible content is the layer
		// built in loadData.
		return inflater.inflate(R.layout.vacio, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Arguments must be present; a missing type reads as 0, which selects AYUDA.
		this.tipo = getArguments().getInt(ARG_TIPO);
		this.idioma = getArguments().getString(ARG_IDIOMA);
		
		if(this.idioma == null || this.idioma.length() == 0)
		{
			this.idioma = Usuario.getInstance().getIdioma();
		}
		
		loadData();
	}
	
    private void loadData() {
    	View v = Layer.inflar(getActivity(), R.layout.ayuda, null, false);
    	if (v != null) {
			// The layer's id is set to its layout id so that removeLayerById can find it.
			v.setId(R.layout.ayuda);
			
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.ayuda);
					miInterfaz.finishFragment();
				}
			});
			
			
			/* RELLENO LOS DATOS */
			WebView w = (WebView) v.findViewById(R.id.ayuda_wv);
			w.setWebViewClient(new WebViewClient()); 
		    w.setInitialScale(130);
		    w.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		    w.getSettings().setSupportZoom(true);
		    w.getSettings().setJavaScriptEnabled(true);
		    
		    // For a type outside 0–3, t stays empty, so the page is requested with an empty
		    // seccion and no title is set.
		    String t = "";
		    
		    if(tipo == AYUDA)
		    {
		    	t="ayuda";
		    }
		    else if(tipo == BASES)
		    {
		    	t="bases";
		    }
		    else if(tipo == POLITICA)
		    {
		    	t="politica";
		    }
		    else  if(tipo == AVISO)
		    {
		    	t="aviso";
		    }
		    // For example, BASES with idioma "es" requests gameURL +
		    // "ayuda.php?seccion=bases&idioma=es&lic=" + Config.lic.
		    w.loadUrl(Config.gameURL+"ayuda.php?"
		    		+ "seccion="+t
		    		+"&idioma="+idioma
		    		+ "&lic="+Config.lic);
			if(tipo == AYUDA)
			{
				((TextView)v.findViewById(R.id.ayuda_tv_titulo)).setText(Lang.get("seccion", "ayuda"));
			}
			else if(tipo == AVISO)
			{
				((TextView)v.findViewById(R.id.ayuda_tv_titulo)).setText(Lang.get("comun", "aviso_legal"));
			}
			else if(tipo == BASES)
			{
				((TextView)v.findViewById(R.id.ayuda_tv_titulo)).setText(Lang.get("comun", "bases_premios"));
			}
			else if(tipo == POLITICA)
			{
				((TextView)v.findViewById(R.id.ayuda_tv_titulo)).setText(Lang.get("comun", "politica_privacidad"));
			}
			
			
			miInterfaz.setLayer(v);
		}
    }
    
    @Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Fragment: "+getClass().getName(), true);
	}
	
	@Override
	public void onStop()
	{
	    FlurryAgent.endTimedEvent("Fragment: "+getClass().getName());
	    super.onStop();
	}
}
