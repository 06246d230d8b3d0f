/*
 * Caches two remote profile objects for the user and fetches each one at most once while it stays
 * empty. Each update reads the linked id from Usuario's connection info and does nothing when that
 * id is 0. If the cache is already filled it notifies the handler at once. If a fetch is already
 * running it only logs. Otherwise it starts an async request whose callbacks clear the in-flight
 * flag, store the response and post a "fin" message to the handler held in a field.
 */
package com.fennenex.data;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fennenex.connect.ConnectToServerAsyncTaskMaster;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.tools.Functions;

import java.net.URLEncoder;

import org.json.JSONObject;

public class UsuarioGraph {
	private static UsuarioGraph instance;
	
	private JSONObject ftbGraph;
	private JSONObject fbGraph;
	private boolean isUpdatingFtbGraph;
	private boolean isUpdatingFbGraph;
	private Handler hFbGraph;
	private Handler hFtbGraph;
	
	private UsuarioGraph(){
		isUpdatingFtbGraph = false;
		isUpdatingFbGraph = false;
		hFbGraph = null;
		hFtbGraph = null;
		ftbGraph = new JSONObject();
		fbGraph = new JSONObject();
	}
	
	public static UsuarioGraph getInstance() {
		if(instance == null)
			instance = new UsuarioGraph();
		return instance;
	}
	
	public void reset(){
		instance = new UsuarioGraph();
	}
	
	public JSONObject getFtbGraph(){
		return ftbGraph;
	}
	public JSONObject getFbGraph(){
		return fbGraph;
	}
	
	public void updateFtbGraph(){
		updateFtbGraph(null);
	}
	/**
	 * The handler is stored before any checks, so a call made while a fetch is running replaces
	 * the handler that the running fetch will notify.
	 */
	public synchronized void updateFtbGraph(Handler h){
		hFtbGraph = h;
		if(Data.getInstance(Usuario.getInstance().getConnectionInfo()).getJSONObject("3").getInt("id_ftb").toInt() != 0){
			// A filled cache is never refetched here; only reset discards it.
			if(Data.getInstance(ftbGraph).toJSONObject().length() > 0){
				if(hFtbGraph != null){
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putBoolean("fin", true);
					msg.setData(b);
					hFtbGraph.sendMessage(msg);
				}
			}
			else if(isUpdatingFtbGraph)
				Functions.myLog("zzz", "Ya hab\u00c3\u00ada un updateFtbGraph en marcha");
			else{
				Functions.myLog("zzz", "Actualizando ftbGraph");
				// Set inside the synchronized method, so two concurrent callers cannot both start
				// a request.
				isUpdatingFtbGraph = true;
				final String url;
				final String requestMethodUrlEncoded;
				final String method_info_graph_ftb = "ajax/graph_ftb.php";
				final String id_ftb = (Data.getInstance(Usuario.getInstance().getConnectionInfo()).getJSONObject("3").getInt("id_ftb").toInt())+"";
				final ConnectToServerAsyncTaskMaster at = new ConnectToServerAsyncTaskMaster(true);
				String cont = Config.config_url_ftbaccount;
				// Keeps the configured URL up to and including its last '/', so "a/b/c.php"
				// becomes "a/b/" followed by ajax/graph_ftb.php.
				cont = cont.substring(0, cont.lastIndexOf('/')+1);
				url = cont+method_info_graph_ftb;
				// The id is sent encrypted with the private key from Config and then URL-encoded
				// as a form value.
				requestMethodUrlEncoded = "id_ftb="+URLEncoder.encode(Functions.encriptar_chorizo(id_ftb, Config.config_private_key_chorizo));
				// The first callback only clears the flag. The second also stores the received
				// data and notifies the handler.
				at.execute(new Connect_Holder(url, requestMethodUrlEncoded, 2, new Runnable(){public void run(){
					isUpdatingFtbGraph = false;
				}}, new Runnable(){
					public void run(){
						isUpdatingFtbGraph = false;
						ftbGraph = at.getReceivedData();
						if(hFtbGraph != null){
							Message msg = new Message();
							Bundle b = new Bundle();
							b.putBoolean("fin", true);
							msg.setData(b);
							hFtbGraph.sendMessage(msg);
						}
					}})
				);
			}
		}
	}
	
	public void updateFbGraph(){
		updateFbGraph(null);
	}
	/**
	 * Same flow as updateFtbGraph, keyed on the id_fb under connection key "2".
	 */
	public synchronized void updateFbGraph(Handler h){
		hFbGraph = h;
		if(Data.getInstance(Usuario.getInstance().getConnectionInfo()).getJSONObject("2").getInt("id_fb").toInt() != 0){
			if(Data.getInstance(fbGraph).toJSONObject().length() > 0){
				if(hFbGraph != null){
					Message msg = new Message();
					Bundle b = new Bundle();
					b.putBoolean("fin", true);
					msg.setData(b);
					hFbGraph.sendMessage(msg);
				}
			}
			else if(isUpdatingFbGraph)
				Functions.myLog("zzz", "Ya hab\u00c3\u00ada un updateFbGraph en marcha");
			else{
				Functions.myLog("zzz", "Actualizando fbGraph");
				isUpdatingFbGraph = true;
				final String url;
				final String id_fb = Data.getInstance(Usuario.getInstance().getConnectionInfo()).getJSONObject("2").getString("id_fb").toString();
				final ConnectToServerAsyncTaskMaster at = new ConnectToServerAsyncTaskMaster(true);
				
				// With a stored access token it asks the Graph API for the token's own profile;
				// otherwise it requests the public object for the stored id.
				if(Config.facebook_accesstoken != null && Config.facebook_accesstoken.length() > 0)
					url = "https://graph.facebook.com/me?access_token="+Config.facebook_accesstoken;
				else
					url = "http://graph.facebook.com/"+id_fb;
				
				at.execute(new Connect_Holder(url, null, 2, new Runnable(){public void run(){
					isUpdatingFbGraph = false;
				}}, new Runnable(){
					public void run(){
						isUpdatingFbGraph = false;
						fbGraph = at.getReceivedData();
						if(hFbGraph != null){
							Message msg = new Message();
							Bundle b = new Bundle();
							b.putBoolean("fin", true);
							msg.setData(b);
							hFbGraph.sendMessage(msg);
						}
					}
				}, 32)
				);
			}
		}
	}
	/**
	 * Replacing the cache with an empty object makes the next updateFbGraph fetch again.
	 */
	public void setFbGraph(JSONObject fbGraph){
		this.fbGraph = fbGraph;
	}
}
