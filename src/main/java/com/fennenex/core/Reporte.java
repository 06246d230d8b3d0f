/*
 * Shows a crash screen and uploads the crash report to the server. onCreate copies the intent
 * extras into fields, builds Lang from the passed texts, shows only the report section of the
 * layout and then posts the report to error_guarda_log.php. loadTextos shows the full details only
 * when the debug flag is set; otherwise it shows a localized message. onDestroy calls
 * Functions.exit before the superclass teardown.
 */
package com.fennenex.core;

import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.fennenex.commons.CommonActivity;
import com.fennenex.compat.Compatibility;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Lang;
import com.fennenex.tools.Functions;

import org.json.JSONException;
import org.json.JSONObject;

public class Reporte extends CommonActivity
{
	private String reporte;
	private String idioma;
	private int id_2;
	private String nombre;
	private int lic;
	private String ticket;
	private String gameUrl;
	private String version;
	private String config_php_base_url;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mantenimiento);
		
		// Without extras, every field keeps its default (null or 0) and Lang is not rebuilt, yet
		// the screen is still shown and the upload still sent with those values.
		if (getIntent() != null && getIntent().getExtras() != null) 
		{
			
			String txts = getIntent().getExtras().getString("textos");
			
			JSONObject jtxts = new JSONObject();
			// A textos value that does not parse leaves the empty object, so Lang is built with no
			// texts.
			try {
				jtxts = new JSONObject(txts);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			reporte = getIntent().getExtras().getString("reporte");
			idioma = getIntent().getExtras().getString("idioma");
			id_2 = getIntent().getExtras().getInt("id");
			nombre = getIntent().getExtras().getString("nombre");
			lic = getIntent().getExtras().getInt("lic");
			ticket = getIntent().getExtras().getString("ticket");
			gameUrl = getIntent().getExtras().getString("gameUrl");
			version = getIntent().getExtras().getString("version");
			config_php_base_url = getIntent().getExtras().getString("config_php_base_url");
			
			// Must be set before loadTextos, which reads it to choose between the details and the
			// short message.
			Compatibility.debuggable = getIntent().getExtras().getBoolean("debug");
			
			// Built here so that loadTextos can look up the crash title and message with Lang.get.
			new Lang(jtxts);
			
		}
		
		loadTextos();
		findViewById(R.id.mantenimiento_ll_reporte).setVisibility(View.VISIBLE);
		findViewById(R.id.mantenimiento_ll_obsoleto).setVisibility(View.GONE);
		findViewById(R.id.mantenimiento_ll_mantenimiento).setVisibility(View.GONE);
		
		((TextView) findViewById(R.id.mantenimiento_tv_reporte_mensaje)).setMovementMethod(new ScrollingMovementMethod());

		// Set from the extra before the upload task is created.
		Config.gameURL = gameUrl;
		
		ConnectToServerAsyncTask rpAT = new ConnectToServerAsyncTask(true);
		rpAT.execute
		(
			new Connect_Holder
			(
				"error_guarda_log.php",
				"lic="+lic+"&data="+Uri.encode(reporte)+"&ticket="+ticket,
				0,
				null,
				null,
				14
			) 
		);
		
	}
	
	/**
	 * Builds a text with the user, language and version details followed by the report. When the
	 * app is not debuggable, the whole text is replaced by the localized crash message.
	 */
	private void loadTextos()
	{
		String txt = "ID: "+id_2;
		txt += "\nNombre: "+nombre;
		txt += "\nIdioma: "+idioma;
		txt += "\nVersiÃ³n: "+version;
		txt += "\nconfig_php_base_url: "+config_php_base_url;
		txt += "\n\nReporte:";
		txt += "\n---";
		txt += "\n\n"+reporte;
		
		if(!Compatibility.debuggable)
		{
			txt = Lang.get("error", "crash_app_msg");
		}
		((TextView) findViewById(R.id.mantenimiento_tv_titulo)).setText(Lang.get("error", "crash_app_tit"));
		((TextView) findViewById(R.id.mantenimiento_tv_reporte_mensaje)).setText(txt);
	}
		
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		Functions.exit();
		super.onDestroy();
	}
}
