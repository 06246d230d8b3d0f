/*
 * Runs Google Play in-app purchases through IabHelper and reports each outcome to an Android
 * Handler as a Message whose bundle holds an int "response" code, plus the SKU on success. Buying
 * goes launchPurchaseFlow or comprarSkin, then the purchase callback stores a record locally and
 * checks the developer payload. Non-skin purchases then go through dbTmpYconsumirItem (server op
 * "temporal"), consumeAsync and dbFinal (server op "final"), while skins go straight to dbFinal.
 * startSetup must run first: it queries owned items and resumes the first pending non-skin
 * purchase. Server calls retry every 3 seconds, capped by the purchase's intentos counter.
 */
package com.fennenex.iab;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.appsflyer.AppsFlyerLib;
import com.fennenex.connect.ConnectToServerAsyncTaskMaster;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.connect.Response_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Usuario;
import com.fennenex.db.Database;
import com.fennenex.tools.FileUtils;
import com.fennenex.tools.Functions;
import com.gameanalytics.android.GameAnalytics;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IabManager {
	/**
	 * Negative codes are failures sent under the "response" key; CONSUME_OK and FLAG_LOADING
	 * report progress.
	 */
	public final static int ERROR_RESULT_NOT_SUCCESS = -1;
	public final static int ERROR_CONSUMING = -2;
	public final static int ERROR_PURCHASE = -3;
    public final static int ERROR_PAYLOAD_VERIFICATION_FAILED = -4;
    public final static int ERROR_ITEM_ALREADY_OWNED = -5;
    
	public final static int CONSUME_OK = 0;
	public final static int FLAG_LOADING = 1;

	private static final String TAG = "IAB_FM";

	/**
	 * Picks the analytics event name in dbFinal: "Pagos:Escudos" when true, "Pagos:Cash" when
	 * false.
	 */
	private boolean isEscudos = true;
	
	/**
	 * Receives every status message from the shared listeners; getPrecioSku and comprarSkin
	 * replace it, so later messages go to whichever handler was set last.
	 */
	private Handler mHandler;
	private Context mContext;
	
	// The helper object
	private IabHelper mHelper;
	
	/**
	 * Holds purchases from the last owned-items query; it stays empty until startSetup's query
	 * succeeds, and getLastInventario reads it.
	 */
	private List<Purchase> listInv = new ArrayList<Purchase>();
	

	// Listener that's called when we finish querying the items and subscriptions we own
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			if (result.isFailure()) {
				Message msg = new Message();
				msg.getData().putInt("response", ERROR_RESULT_NOT_SUCCESS);
				mHandler.sendMessage(msg);
				// Clears the helper's in-progress flag so calls that check mAsyncInProgress, such
				// as getPrecioSku and comprarSkin, can proceed.
				mHelper.flagEndAsync();
	        	return;
			}
			
			listInv = inv.getAllPurchases();
			
			// Only the first pending non-skin purchase is processed
			for(Purchase purchase : listInv)
			{
				// Skin purchases and purchases whose payload does not match are left as they are,
				// without being sent to the server or consumed.
				if(purchase != null && verifyDeveloperPayload(purchase) && !purchase.mSku.contains("skin"))
				{
					dbTmpYconsumirItem(purchase);

			        break;
				}
			}
		}
	};
	
	//called when consuming finishes
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (result.isSuccess()) {
				// Resets the attempt count so dbFinal gets its own three tries instead of
				// inheriting the count from the "temporal" step.
				purchase.intentos = 0;
				dbFinal(purchase);
			} 
			else {
				Message msg = new Message();
				msg.getData().putInt("response", ERROR_CONSUMING);
				mHandler.sendMessage(msg);
				mHelper.flagEndAsync();
			}
		}
	};
	
	// Callback for when purchase finishes
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
            if (result.isFailure()) {
            	Message msg = new Message();
				msg.getData().putInt("response", ERROR_PURCHASE);
				mHandler.sendMessage(msg);
				mHelper.flagEndAsync();
            }
            else {
            	// The record is "<original JSON>#<ticket>#<signature>", the same string later sent
            	// to the server.
            	String data = 	purchase.mOriginalJson + "#" +
            					Config.ticket + "#" +
            					purchase.mSignature;
            	
        		data = Functions.encriptar_chorizo(data, Config.config_private_key_chorizo);
        		// Saved by order id before the payload check, so a purchase that then fails
        		// verification is still recorded locally.
        		Database.db.insertPago(purchase.mOrderId, data);
            	
            	/*
            	 * Verificamos que el payload no haya sido modificado
            	 */
            	if(!verifyDeveloperPayload(purchase)) {
            		Message msg = new Message();
    				msg.getData().putInt("response", ERROR_PAYLOAD_VERIFICATION_FAILED);
    				mHandler.sendMessage(msg);
    				mHelper.flagEndAsync();
    	        }
    	        else {
    	        	Message msg = new Message();
    				msg.getData().putInt("response", FLAG_LOADING);
    				mHandler.sendMessage(msg);
    				
    				dbTmpYconsumirItem(purchase);
    	        }
            }
        }
    };

	/*
	 * METODOS PUBLICOS
	 */
	public IabManager(Context cxt, Handler handler, final String base64PublicKey) {
		mContext	= cxt;
		// A null handler is replaced by a new Handler bound to the calling thread's looper.
		mHandler	= handler == null ? new Handler() : handler;
		mHelper 	= new IabHelper(cxt, base64PublicKey);
		isEscudos 	= true;
	}
	
	public void setDebugLogging(boolean act){
		mHelper.enableDebugLogging(act, TAG);
	}
	
	public void setIsEscudos(boolean isEscudos){
		this.isEscudos = isEscudos;
	}
	
	public IabHelper getHelper(){
		return mHelper;
	}
	
	public void startSetup() {
		// A setup failure reports ERROR_RESULT_NOT_SUCCESS; success starts the owned-items query
		// handled by mGotInventoryListener.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Message msg = new Message();
					msg.getData().putInt("response", ERROR_RESULT_NOT_SUCCESS);
					mHandler.sendMessage(msg);
	                return;
	            }
	          
	            mHelper.queryInventoryAsync(mGotInventoryListener);	            
			}
		});
	}
	
	public void getPrecioSku(final Handler h, final String sku){
		getPrecioSku(h, sku, 500);
	}
	
	public void getPrecioSku(final Handler h, final String sku, final long when) {
		// While the helper is busy, it retries with a doubling delay: 500 ms, then 1000, then 2000
		// and so on until the helper is free.
		if(mHelper.mAsyncInProgress){
			new Handler().postDelayed(new Runnable() {
				public void run() {
					getPrecioSku(h, sku, when*2);
				}
			}, when);
			
			return;
		}
		
		// Also redirects the shared purchase and consume messages to h.
		mHandler = h;
		
		List<String> listOfSkus = new ArrayList<String>();
		listOfSkus.add(sku);
		
		// Asks for details of this one SKU. h receives a bundle whose "json" string is the raw
		// SkuDetails JSON, and receives nothing when the query fails or the SKU is unknown.
		mHelper.queryInventoryAsync(true, listOfSkus, new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inv) {
				if (result.isFailure()) {
					mHelper.flagEndAsync();
					return;
				}
				
				SkuDetails sd = inv.getSkuDetails(sku);
				
				if(sd != null){
					Message msg = new Message();
					Bundle data = new Bundle();
					data.putString("json", sd.mJson);
					msg.setData(data);
					h.sendMessage(msg);
				}
			}
		});
	}
	
	public JSONArray getLastInventario() {
		// Includes skin purchases, since no SKU filter is applied; entries whose JSON cannot be
		// parsed are dropped.
		JSONArray inventory = new JSONArray();
		for(Purchase purchase : listInv){
			if(purchase != null && verifyDeveloperPayload(purchase)){
				try {
					JSONObject jItem = new JSONObject(purchase.mOriginalJson);
					inventory.put(jItem);
				} catch (JSONException e) {}
			}
		}
		return inventory;
	}

	
	//lanza el flow de comprar item (skin)
	public void comprarSkin(final Handler h, final String sku) {
		String payload = null;
		
		// When the helper is busy, nothing is launched and h receives no message.
		if(!mHelper.mAsyncInProgress) {
			// Skin payloads are the MD5 of the SKU alone
			String beforeMD5 = sku;
			payload = FileUtils.md5(beforeMD5);

			mHandler = h;
			mHelper.launchPurchaseFlow((Activity)mContext, sku, 1000, new IabHelper.OnIabPurchaseFinishedListener() {
		        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		        	
		            if (result.isFailure()) {
		            	// An already-owned skin gets its own code so the caller can tell it apart
		            	// from other purchase errors.
		            	if(result.mResponse == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
		            		Message msg = new Message();
							msg.getData().putInt("response", ERROR_ITEM_ALREADY_OWNED);
							h.sendMessage(msg);
							mHelper.flagEndAsync();
		            	} else {
			            	Message msg = new Message();
							msg.getData().putInt("response", ERROR_PURCHASE);
							h.sendMessage(msg);
							mHelper.flagEndAsync();
		            	}
		            }
		            else {
		            	
		            	String data = 	purchase.mOriginalJson + "#" +
		                				Config.ticket + "#" +
		                				purchase.mSignature;
		                	
		            	data = Functions.encriptar_chorizo(data, Config.config_private_key_chorizo);
		            	Database.db.insertPago(purchase.mOrderId, data);
		            	
		            	/*
		            	 * Verificamos que el payload no haya sido modificado
		            	 */
		            	if(!verifyDeveloperPayload(purchase)) {
		            		Message msg = new Message();
		    				msg.getData().putInt("response", ERROR_PAYLOAD_VERIFICATION_FAILED);
		    				h.sendMessage(msg);
		    				mHelper.flagEndAsync();
		    	        }
		    	        else {
		    	        	Message msg = new Message();
		    				msg.getData().putInt("response", FLAG_LOADING);
		    				h.sendMessage(msg);
		    				
		    				// Skins skip the "temporal" step and consumption; they go straight to
		    				// the final server call with a fresh attempt count.
		    				purchase.intentos = 0;
		    				dbFinal(purchase);
		    	        }
		            }
		        }
		    }, payload);
		}
	}
	
	public void launchPurchaseFlow(String sku, int rc_request) {
        String payload = null;
        // Payload is the MD5 of "<userId>#<sku>"
		String beforeMD5 = Usuario.getInstance().getUserId() + "#" + sku;
		payload = FileUtils.md5(beforeMD5);
		// There is no busy check here; mContext must be an Activity, and results arrive through
		// mPurchaseFinishedListener to mHandler.
		mHelper.launchPurchaseFlow((Activity)mContext, sku, rc_request, mPurchaseFinishedListener, payload);
	}
	
	/*
	 * METODOS PRIVADOS - WEB SERVICE
	 */
	private void dbTmpYconsumirItem(final Purchase purchase) {
		
		// The count is raised before each request. Starting at 0, calls one and two leave 1 and 2
		// and schedule a retry, while call three leaves 3 and schedules none.
		purchase.setIntentos( purchase.intentos + 1 );

		final ConnectToServerAsyncTask dbTmp = new ConnectToServerAsyncTask();
		
    	final Runnable rError = new Runnable() {
			public void run() {
				if(purchase.intentos < 3) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							dbTmpYconsumirItem(purchase);
						}
					}, 3000);
				}
			}
		};
		
		final Runnable rConsumir = new Runnable() {
			public void run() {
				Data json = Data.getInstance(dbTmp.receivedData);
				
				int status = json.getInt("status").toInt();
				
				// Any non-zero status is handled like a network error; only status 0 lets
				// consumption start.
				if(status != 0) {
					if(purchase.intentos < 3) {
						new Handler().postDelayed(new Runnable() {
							public void run() {
								dbTmpYconsumirItem(purchase);
							}
						}, 3000);
					}
					return;
				}
				
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		};
		
		String data = 	purchase.mOriginalJson + "#" +
						Config.ticket + "#" +
						purchase.mSignature;

		data = Functions.encriptar_chorizo(data, Config.config_private_key_chorizo);
		
		// Mode 2 makes onPostExecute store the response in receivedData before
		// super.onPostExecute, which the runnables read. The single-argument URLEncoder.encode
		// uses the platform default encoding.
		dbTmp.execute(new Connect_Holder("googleplay.php", "op=temporal&data="+ URLEncoder.encode(data), 2, rError, rConsumir));
	}
	
	private class ConnectToServerAsyncTask extends ConnectToServerAsyncTaskMaster {
		public JSONObject receivedData;
		
		public ConnectToServerAsyncTask(){
			super();
		}
		
		protected void onPreExecute(){
			super.onPreExecute();
		}
		
		protected void onCancelled(){
			super.onCancelled();
		}
		
		protected void onPostExecute(Response_Holder responseHolder) {
			// Modes 1 and 2 both keep the response; mode 0 leaves receivedData null.
			if(holder.getMode() == 0) {
				//no hacemos nada
			}
			else if(holder.getMode() == 1) {
				receivedData = responseHolder.getResponse(); 
			}
			else if(holder.getMode() == 2) {
				receivedData = responseHolder.getResponse();
			}

			// Any non-null response refreshes the user object from its "usuario" field, whatever
			// the status.
			if(responseHolder.getResponse() != null) {
				Usuario.getInstance().updateUsuario(Data.getInstance(responseHolder.getResponse()).getJSONObject("usuario").toJSONObject());
			}
						
			super.onPostExecute(responseHolder);
		}
	}

	private void dbFinal(final Purchase purchase) {
		
		String data = 	purchase.mOriginalJson + "#" +
						Config.ticket + "#" +
						purchase.mSignature;
		
		data = Functions.encriptar_chorizo(data, Config.config_private_key_chorizo);
		
		// The count is checked inside the delayed runnables, so a retry always waits 3 seconds and
		// then only runs when the count is below 3.
		purchase.setIntentos( purchase.intentos + 1 );
		
		final ConnectToServerAsyncTask finalAT = new ConnectToServerAsyncTask();
		
    	final Runnable rError = new Runnable() {
			public void run() {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						
						if(purchase.intentos < 3) {
							dbFinal(purchase);
						}
					}
				}, 3000);
			}
		};
		
		final Runnable rFinal = new Runnable() {
			public void run() {
				Data json = Data.getInstance(finalAT.receivedData);
				
				int status = json.getInt("status").toInt();
				
				if(status != 0)
				{
					new Handler().postDelayed(new Runnable() {
						public void run() {
							if(purchase.intentos < 3) {
								dbFinal(purchase);
							}
						}
					}, 3000);
				}
				else {
					// On status 0, the user is updated, the local payment is marked as sent, and
					// the caller gets CONSUME_OK with the SKU.
					Usuario.getInstance().updateUsuario(Data.getInstance(finalAT.receivedData).getJSONObject("usuario").toJSONObject());
					Database.db.setPagoEnviado(purchase.mOrderId, true);
					
					Message msg = new Message();
					msg.getData().putInt("response", CONSUME_OK);
					msg.getData().putString("sku", purchase.mSku);
					mHandler.sendMessage(msg);
					mHelper.flagEndAsync();
					
					if(Config.config_game_analytics_abierto){
						int beneficio = Data.getInstance(finalAT.receivedData).getInt("beneficio").toInt();
						GameAnalytics.newBusinessEvent("Pagos:" + (isEscudos ? "Escudos" : "Cash"), "EUR", beneficio, purchase.mSku, 0.0f, 0.0f, 0.0f);
					}
					if(Config.config_appsflyer_abierto){
						int beneficio = Data.getInstance(finalAT.receivedData).getInt("beneficio").toInt();
						// Divides by 100 for the event value: 199 becomes "1.99".
						String beneficioString = (beneficio/100f) + "";
						AppsFlyerLib.sendTrackingWithEvent(mContext, "purchase", beneficioString);
					}
				}
			}
		};
		
		finalAT.execute(new Connect_Holder("googleplay.php", "op=final&data="+ URLEncoder.encode(data), 2, rError, rFinal));
	}
	
	/**
	 * Verifies the developer payload of a purchase.
	 */
	private boolean verifyDeveloperPayload(Purchase purchase) {
	    String payload = purchase.getDeveloperPayload();
	    
	    String beforeMD5 = "";
	    
	    // Mirrors the payload construction: skin payloads hash the SKU alone, and others hash
	    // "<userId>#<sku>". For user 42 and SKU "coins" it compares against md5("42#coins"), so a
	    // purchase made under another user id fails.
	    if(purchase.mSku.contains("skin")) {
	    	beforeMD5 = "";
	    }
	    else {
	    	beforeMD5 += Usuario.getInstance().getUserId()+"#";
	    }
	    
	    beforeMD5 += purchase.getSku();
	    
	    String md5 = FileUtils.md5(beforeMD5);
	    
        return payload.equals(md5);
	}
}
