package com.fennenex.connect;

import org.json.JSONObject;

/**
 * The answer of a server call: status 0 when the server answered JSON, -1 on a failed call (the
 * response then holds "error").
 */
public class Response_Holder {
	private int status;
	private JSONObject response;
	
	public Response_Holder(int status, JSONObject response) {
		this.status = status;
		this.response = response;
	}
	
	public int getStatus() {
		return status;
	}
	
	public JSONObject getResponse() {
		return response;
	}
}
