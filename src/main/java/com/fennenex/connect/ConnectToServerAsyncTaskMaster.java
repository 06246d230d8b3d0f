/*
 * Runs one HTTP request off the UI thread and passes the outcome to callbacks held by the request
 * holder. doInBackground builds a form body, calls JSON.connect and wraps the result in a
 * Response_Holder with status 0 on success or -1 on failure. onPostExecute then runs the matching
 * runnable. On success it first stores the response, so that runnable can fetch it through
 * getReceivedData.
 */
package com.fennenex.connect;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.fennenex.compat.Compatibility;
import com.fennenex.data.Config;
import com.fennenex.data.Constant;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays") 
public class ConnectToServerAsyncTaskMaster extends AsyncTask<Connect_Holder, Integer, Response_Holder>{
	/**
	 * Set from params[0] in doInBackground and read in onPostExecute; any further params are
	 * ignored.
	 */
	protected Connect_Holder holder = null;
	protected boolean hide_loading = false;
	private JSONObject receivedData;

	public ConnectToServerAsyncTaskMaster(){
		super();
		hide_loading = false;
	}
	
	public ConnectToServerAsyncTaskMaster(boolean hide_loading){
		super();
		this.hide_loading = hide_loading;
	}
	
	@Override
	protected void onPreExecute(){
	}

	@Override
	protected Response_Holder doInBackground(Connect_Holder... params) {
		Response_Holder ret = null;
		holder = params[0];
		
		String post = "";
		if((holder.getFlag() & Constant.NO_POST)!=Constant.NO_POST){
			post = holder.getPOST()==null ? "" : holder.getPOST();
			// The ticket gets a leading "&" only when the holder has POST text, so "a=1" becomes
			// "a=1&ticket=abc", while null POST gives "ticket=abc".
			post += Config.ticket.length()==0 ? "" : (holder.getPOST()==null ? "ticket="+Config.ticket : "&ticket="+Config.ticket);
			post += Compatibility.debuggable ? "&debug=1" : "";
		}
		
		JSONObject json = JSON.connect(holder.getURL(), post);

		if(json==null) {
			JSONObject error =  new JSONObject();
			try {
				error.put("error", JSON.lastResponse);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Any non-zero status is treated as an error in onPostExecute.
			ret = new Response_Holder(-1, error);
		}
		else ret = new Response_Holder(0, json);
		
		return ret;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
    }
	
	@Override
	protected void onPostExecute(Response_Holder res){
		//Si ha habido algún error se llama al runnable, sino a otro runnable
		if(holder.getRunIfError()!=null && res.getStatus()!=0){
			holder.getRunIfError().run();
		}else if(holder.getRunIfOk()!=null && res.getStatus()==0){
			// Stored before the callback runs, so that the callback can read it.
			receivedData = res.getResponse();
			holder.getRunIfOk().run();
		}
	}
	
	public JSONObject getReceivedData() {
		return receivedData;
	}
}
