/*
 * Remembers, for the current normal and premium league, which jornadas' live results the user has
 * already seen, and stores this per user in the default shared preferences. Ligas calls
 * resetNewLiga on every update, setDirectoVisto when a jornada is viewed and isDirecto to ask
 * whether one is still unseen. Data lives in a "normal" and a "premium" object, each holding an
 * id_liga and a "jornadas" map of seen flags.
 */
package com.fennenex.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fennenex.core.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LigasDirecto 
{
	private static LigasDirecto instance = null;
	private JSONObject info_directo = new JSONObject();
	
	private String id_liga = "";
	private String id_liga_premium = "";
	
	private LigasDirecto()
	{}
	
	public static LigasDirecto getInstance()
	{
		if(instance == null) instance = new LigasDirecto();
		return instance;
	}
	
	public void reset()
	{
		instance = new LigasDirecto();
	}
	
	public void loadFromPref(Context cxt)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(cxt);
		try 
		{
			String key = Usuario.getInstance().getUserId() + "_info_directo";
			// The preferences key is the user id followed by "_info_directo", the same key
			// saveToPref writes; if the stored text does not parse, the exception is swallowed and
			// the fields keep their earlier values.
			info_directo = new JSONObject(p.getString(key, ""));
			id_liga = Data.getInstance(info_directo).getJSONObject("normal").getString("id_liga").toString();
			id_liga_premium = Data.getInstance(info_directo).getJSONObject("premium").getString("id_liga").toString();
		} 
		catch (JSONException e) {}
	}
	
	public void resetNewLiga(String id_liga)
	{
		// Seen flags survive when the league id is unchanged, such as after loading them from
		// preferences.
		if(!this.id_liga.equals(id_liga))
		{
			this.id_liga = id_liga;
			this.id_liga_premium = id_liga + "_especial";
			
			info_directo = new JSONObject();
			try 
			{
				JSONObject normal = new JSONObject();
				normal.put("id_liga", "");
				JSONObject jornadas = new JSONObject();
				normal.put("jornadas", jornadas);
				info_directo.put("normal", normal);
				
				// Built from normal's text so the premium section gets its own jornadas object
				// rather than sharing normal's.
				JSONObject premium = new JSONObject(normal.toString());
				info_directo.put("premium", premium);
				
				info_directo.getJSONObject("normal").put("id_liga", id_liga);
				info_directo.getJSONObject("premium").put("id_liga", id_liga_premium);
			}
			catch (JSONException e) {}
		}
	}
	
	public void setDirectoVisto(int jornada, boolean isPremium)
	{
		try
		{
			// Marks the jornada as seen by storing false under its number, the key isDirecto
			// reads.
			info_directo.getJSONObject(isPremium ? "premium" : "normal").getJSONObject("jornadas").put(jornada + "", false);
			saveToPref();
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}	
	}
	
	public boolean isDirecto(int jornada, boolean isPremium)
	{
		return Data.getInstance(info_directo).getJSONObject(isPremium ? "premium" : "normal").getJSONObject("jornadas").getBoolean(jornada + "", true).toBoolean();
	}
	
	private void saveToPref()
	{
		// Nothing is written while MainActivity.p is null, so the flags then last only in memory.
		if(MainActivity.p != null)
		{
			String key = Usuario.getInstance().getUserId() + "_info_directo";
			MainActivity.p.edit().putString(key, info_directo.toString()).apply();
		}
	}
}
