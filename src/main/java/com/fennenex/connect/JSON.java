package com.fennenex.connect;

import com.fennenex.tools.Functions;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking JSON calls over NetUtils.doConnect. lastResponse keeps the last body, or why the last
 * call failed, for the error shown to debug users.
 */
public class JSON {
	private static final String TAG = "#JSON#";
	public static String lastResponse = "";
	
	/**
	 * Null when the call fails or the answer is not a JSON object.
	 */
	public static JSONObject connect(String url, String post) {
		byte[] b = NetUtils.doConnect(url, post);
		if(b==null) {
			lastResponse = "No response from "+url;
			return null;
		}
		try {
			lastResponse = new String(b, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			lastResponse = new String(b);
		}
		return parse(lastResponse);
	}
	
	/**
	 * Null on bad input; it never throws.
	 */
	public static JSONObject parse(String s) {
		if(s==null) return null;
		try {
			return new JSONObject(s);
		} catch (JSONException e) {
			Functions.myLog(TAG, "No JSON: "+e.getMessage());
			return null;
		}
	}
}
