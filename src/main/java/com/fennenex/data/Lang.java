package com.fennenex.data;

import com.fennenex.tools.Functions;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static text store; each new Lang replaces the texts for every caller.
 */
public class Lang
{
	// Objeto que contiene todos los textos del idioma
	private static JSONObject jLang = null;

    /**
     * Guarda el objeto JSON con todos los textos del idioma.
     * 
     * Los textos estarán disponibles en 'jLang'; si jRaw es null o vacío se usa un objeto vacío.
     * 
     * @param jRaw Objeto JSON puro con todos los textos
     */
	public Lang(JSONObject jRaw)
	{
		// Guardamos el objeto JSON en una estructura accesible de forma global
		if(jRaw != null && jRaw.length() > 0)
			jLang = jRaw;
		else
			jLang = new JSONObject();
	}
	
	/**
	 * Returns "" when no texts are loaded or when the section or key is missing, so callers get a
	 * string rather than an exception.
	 */
	public static String get(String seccion, String referencia)
	{
		String s;
		
		if(jLang != null && jLang.length() != 0)
		{
			try
			{
				s = jLang.getJSONObject(seccion).getString(referencia).intern();
			}
			catch(JSONException e)
			{
				e.printStackTrace();
				s = "";
			}
		}
		else
		{
			Functions.myLog("Error", "jLang es null o vac\u00c3\u00ado");
			s = "";
		}
		
		return s;
	}
	
	/**
	 * The result is never empty: a single "" entry is returned when there are no texts or the
	 * incidencia_zendesk object is empty. Entry order follows the JSON object's key iteration.
	 */
	public static String[] getIncidenciasZendesk()
	{
		String[] incidencias;
		if(jLang != null && jLang.length() != 0)
		{
			JSONObject jIncidencias = Data.getInstance(jLang).getJSONObject("incidencia_zendesk").toJSONObject();
			
			if(jIncidencias.length()<=0)
			{
				incidencias = new String[1];
				incidencias[0] = "";
			}
			else
			{
				incidencias = new String[jIncidencias.length()];
				
				Iterator it = jIncidencias.keys();
				int i = 0;
				while(it.hasNext())
				{
					String name = it.next().toString();		
					incidencias[i] = Data.getInstance(jIncidencias).getString(name).toString();
					Functions.myLog("Lang", incidencias[i]);
					i++;
				}
			}
		}
		else
		{
			Functions.myLog("Error", "jLang es null o vac\u00c3\u00ado");
			incidencias = new String[1];
			incidencias[0] = "";
		}
		
		return incidencias;
	}

	public static JSONObject getJSONTexts()
	{
		return jLang;
	}
}
