/*
 * Keeps the current promotion in one shared instance. updatePromo stores non-empty data with a
 * timestamp and clears both on empty input; isPromo reports whether any promotion is held.
 */
package com.fennenex.data;

import org.json.JSONObject;

public class Promo 
{
	private static Promo instance = null;
	private JSONObject jPromo;
	private long last_update;
	
	private Promo()
	{
		last_update = 0;
		jPromo = new JSONObject();
	}
	
	public static Promo getInstance()
	{
		if(instance == null)
			instance = new Promo();
		
		return instance;
	}
	
	public void reset()
	{
		instance = new Promo();
	}
	
	public void updatePromo(JSONObject jPromo)
	{
		// Empty input clears the promotion and resets last_update to 0, so isPromo then returns
		// false.
		if(Data.getInstance(jPromo).toJSONObject().length() == 0)
		{
			last_update = 0;
			this.jPromo = new JSONObject();
		}
		else
		{
			this.jPromo = jPromo;
			last_update = System.currentTimeMillis();
		}
	}
	
	public JSONObject getPromo()
	{
		return jPromo;
	}
	
	public long getLastUpdate()
	{
		return last_update;
	}
	
	public boolean isPromo()
	{
		return Data.getInstance(jPromo).toJSONObject().length() > 0;
	}
}
