/*
 * Remembers, per league, which matchdays still count as live. The data is a JSON object with
 * id_liga and datos, one boolean per matchday, saved in the default SharedPreferences. The static
 * idLiga, numJornadas and isLigaPremium set by resetDirectoLiga choose the preference key and the
 * array size, so that call must come first; until then the non-premium key and zero matchdays are
 * used.
 */
package com.fennenex.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fennenex.compat.Compatibility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LigaDirecto
{
	private static final String LIGA_DIRECTO = "liga_directo_preferences";
	private static final String LIGA_PREMIUM_DIRECTO = "liga_premium_directo_preferences";
	
	private static String idLiga = "-1";
	private static int numJornadas = 0;
	private static boolean isLigaPremium = false;
	
	public static boolean isDirecto(Context cxt, String idLiga, int jornadaActual)
	{
		JSONObject j = getJSONFromPreferences(cxt);
		
		if(j != null && j.length() != 0)
		{
			// Matchday n maps to index n-2, so jornada 5 reads datos[3]. With no stored string the
			// parse fails, getJSONFromPreferences gives null, and the method returns true.
			return Data.getInstance(j).getJSONArray("datos").getBoolean(jornadaActual-2).toBoolean();
		}
		else
		{
			return true;
		}
	}
	
	public static void setDirectoVisto(Context cxt, int jornadaActual)
	{
		JSONObject j = getJSONFromPreferences(cxt);

		try
		{
			if(j == null)
			{
				j = new JSONObject();
				
				JSONArray jDatos = new JSONArray();
				
				for(int i=1; i<=numJornadas; i++)
				{
					jDatos.put(true);
				}
	
				j.put("id_liga", idLiga);
				j.put("datos", jDatos);
			}
			
			// Marks the matchday as seen. When nothing was stored yet, a fresh array of
			// numJornadas true values is built first, so the first save happens here.
			j.optJSONArray("datos").put(jornadaActual-2, false);
		}
		catch(JSONException e)
		{
			if(Compatibility.debuggable) e.printStackTrace();
		}
		
		saveJSONToPreferences(cxt, j);
	}
	
	private static void saveJSONToPreferences(Context cxt, JSONObject j)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(cxt);
		SharedPreferences.Editor edit = p.edit();
		edit.putString(isLigaPremium?LIGA_PREMIUM_DIRECTO:LIGA_DIRECTO, j.toString());
		edit.commit();
	}
	
	public static void resetDirectoLiga(Context cxt, String idLiga, int numJornadas, boolean premium)
	{
		LigaDirecto.idLiga = idLiga;
		LigaDirecto.numJornadas = numJornadas;
		LigaDirecto.isLigaPremium = premium;
		
		JSONObject jAnterior = getJSONFromPreferences(cxt);

		// Rewrites the stored data only when a different league was saved; when nothing is stored,
		// nothing is written here.
		if(jAnterior != null && jAnterior.length() != 0 && !Data.getInstance(jAnterior).getString("id_liga").toString().equals(idLiga))
		{
			JSONObject j = new JSONObject();
			
			try
			{
				JSONArray jDatos = new JSONArray();
				
				for(int i=0; i<numJornadas; i++)
				{
					jDatos.put(true);
				}
	
				j.put("id_liga", idLiga);
				j.put("datos", jDatos);
			}
			catch(JSONException e)
			{
				if(Compatibility.debuggable) e.printStackTrace();
			}
			
			saveJSONToPreferences(cxt, j);
		}
	}
	
	private static JSONObject getJSONFromPreferences(Context cxt)
	{
		JSONObject j;
		
    	j = new JSONObject();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(cxt);
		String s = p.getString(isLigaPremium?LIGA_PREMIUM_DIRECTO:LIGA_DIRECTO, "");

		try
		{
			j = new JSONObject(s);
		}
		catch (JSONException e)
		{
			if(Compatibility.debuggable) e.printStackTrace();
			j = null;
		}
		
		return j;
	}
}
