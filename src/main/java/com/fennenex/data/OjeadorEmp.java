/*
 * Looks up the non-empty object under key "3" of the employees data when one is given.
 */
package com.fennenex.data;

import org.json.JSONObject;

public class OjeadorEmp 
{
	public OjeadorEmp(JSONObject empleados)
	{
		if(empleados != null && Data.getInstance(empleados).getJSONObject("3").toJSONObject().length() != 0)
		{
			JSONObject ojeadorEmp = Data.getInstance(empleados).getJSONObject("3").toJSONObject();
		}
	}
}
