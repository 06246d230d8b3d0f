/*
 * Treats a server JSON reply as an error when it is null or its status is anything but OK or money
 * won; a missing status reads as zero, so it counts as OK.
 */
package com.fennenex.error;

import org.json.JSONObject;

public class ErrorManager 
{
	public static boolean isErrorManager(JSONObject o)
	{
		// Si el objeto no es nulo...
		if (o != null)
		{
			switch (o.optInt("status"))
			{
				case StatusCode.K_ERROR_OK:
				case StatusCode.K_ERROR_MONEY_WON:
					return false;
			}
		}
		return true;
	}
	
	public static void checkError(JSONObject o)
	{
		if(o != null && o.opt("status") != null) {}
	}
	
}
