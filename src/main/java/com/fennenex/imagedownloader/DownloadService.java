/*
 * Keeps a local image cache in step with a server-side list in an IntentService, one batch per
 * loop pass. Each pass posts the comma-separated "prioridad:fecha" history stored under the
 * "updatesImagenes" preference, receives a batch of "key:action" entries, and deletes, downloads
 * or replaces the file whose name Md5FileNameGenerator derives from each key. Progress goes to an
 * optional Messenger extra. A batch whose downloads all succeed is appended to the history, so the
 * next request can return a different batch. The loop ends on a null response, empty data, a
 * failed download, or a batch held back by the priority check.
 */
package com.fennenex.imagedownloader;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.fennenex.compat.Compatibility;
import com.fennenex.connect.JSON;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.tools.Functions;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

import java.io.File;

import org.json.JSONObject;

public class DownloadService extends IntentService 
{
	public DownloadService()
	{
		super("com.fennenex.imagedownloader.DownloadService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// The loop is entered only when config_prioridad_limite is nonzero; every exit path below
		// clears this flag.
		boolean descargarListado = (Config.config_prioridad_limite != 0);
		while(descargarListado)
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// The stored history is sent with every request, and it grows after each complete
			// batch.
			String postData = "prefijoImagenes=mobile.&updatesImagenes=" + prefs.getString("updatesImagenes", "");
			// The ticket is added only when it is non-empty, debug=1 only in debuggable builds,
			// and lic is always added.
			JSONObject json = JSON.connect("listado_imagenes_background.php", 
					postData + 
					(Config.ticket.length() == 0 ? "" : (postData == null ? "ticket=" + Config.ticket : "&ticket=" + Config.ticket))
					+ (Compatibility.debuggable ? "&debug=1" : "")
					+ "&lic=" + Config.lic);
			if(json != null)
			{
				JSONObject data = Data.getInstance(json).getJSONObject("datos").toJSONObject();
				if(data.length() != 0)
				{
					// The batch is held back only when all three hold: its priority is above
					// config_prioridad_sin_preguntar, Wi-Fi is off, and the user has not accepted
					// downloads. For example, priority 5 against a threshold of 3 on mobile data
					// without acceptance is held back, but the same batch on Wi-Fi is downloaded.
					if(!(Data.getInstance(data).getInt("prioridad").toInt() > Config.config_prioridad_sin_preguntar && !Functions.isWifiOn(getApplicationContext()) && !Config.user_acepta_descarga))
					{
						String[] listado = Data.getInstance(data).getString("listado").toString().split(",");
						int contador = 1;
						boolean descargasCompletas = true;
						for(String s: listado)
						{
							// The path depends only on the key, so every action for the same key
							// targets the same file. Entries that do not split into exactly two
							// parts are skipped and are not counted.
							String[] array = s.split(":");	
							final String ruta = Config.ruta_images_cache + new Md5FileNameGenerator().generate(array[0]);
							if(array != null && array.length == 2)
							{
								// Action "0" only deletes the file; a failed delete is logged and
								// does not affect descargasCompletas.
								if(array[1].equals("0"))
								{
									File f = new File(ruta);
									if(f.delete())
									{        
										Functions.myLog("Gestor Im\u00c3\u00a1genes", "Fichero borrado: " + f);        
									}
									else
									{        
										Functions.myLog("Gestor Im\u00c3\u00a1genes", "Fichero no se ha podido borrar: " + f);        
									}
								}
								else if(array[1].equals("1"))
								{
									File f = new File(ruta);
									if(f.exists())
									{
										// An existing file skips the rest of this iteration,
										// including the progress message and the contador
										// increment.
										continue;
									}
									String url_image_descarga = Config.cdn.getUrl(array[0]);
									Functions.myLog("Gestor Im\u00c3\u00a1genes", "Url: " + url_image_descarga);							
									// Each attempt appends its suffix to both the URL and the file
									// path unless the URL already ends in one. The batch counts as
									// incomplete only if all three attempts fail.
									if(DownloadStatic.downloadImg(url_image_descarga, ruta, ".png"))
									{
										Functions.myLog("Gestor Im\u00c3\u00a1genes", "Imagen descargada de: " + url_image_descarga);
									}
									else if(DownloadStatic.downloadImg(url_image_descarga, ruta, ".jpg"))
									{
										Functions.myLog("Gestor Im\u00c3\u00a1genes", "Imagen descargada de: " + url_image_descarga);
									}
									else if(DownloadStatic.downloadImg(url_image_descarga, ruta, ".gif"))
									{
										Functions.myLog("Gestor Im\u00c3\u00a1genes", "Imagen descargada de: " + url_image_descarga);
									}
									else
									{
										descargasCompletas = false;
									}
								}
								else if(array[1].equals("2"))
								{
									// Action "2" replaces the file: it downloads again whether or
									// not the delete succeeded.
									File f = new File(ruta);
									if(f.delete())
									{        
										Functions.myLog("Gestor Im\u00c3\u00a1genes", "Fichero borrado: " + f);        
									}
									else
									{        
										Functions.myLog("Gestor Im\u00c3\u00a1genes", "Fichero no se ha podido borrar: " + f);        
									}
									String url_image_descarga = Config.cdn.getUrl(array[0]);
									Functions.myLog("Gestor Im\u00c3\u00a1genes", "Url: " + url_image_descarga);							
									if(DownloadStatic.downloadImg(url_image_descarga, ruta, ".png"))
									{
										Functions.myLog("Gestor Im\u00c3\u00a1genes", "Imagen descargada de: " + url_image_descarga);
									}
									else if(DownloadStatic.downloadImg(url_image_descarga, ruta, ".jpg"))
									{
										Functions.myLog("Gestor Im\u00c3\u00a1genes", "Imagen descargada de: " + url_image_descarga);
									}
									else if(DownloadStatic.downloadImg(url_image_descarga, ruta, ".gif"))
									{
										Functions.myLog("Gestor Im\u00c3\u00a1genes", "Imagen descargada de: " + url_image_descarga);
									}
									else
									{
										descargasCompletas = false;
									}
								}
								//Si tenemos el Messenger, enviamos aviso de qué archivo vamos
								if(intent.getExtras() != null)
								{
									Messenger messanger = (Messenger) intent.getExtras().get("MESSENGER");
									Message msg = Message.obtain();
									// arg1 is the running position and arg2 is the total entry
									// count, which includes malformed entries. A RemoteException
									// on send is ignored.
									msg.arg1 = contador;
									msg.arg2 = listado.length;
									try 
									{
										messanger.send(msg);
									} 
									catch (RemoteException e) 
									{
	
									}
								}
								contador++;
							}
						}
						
						//Solo si todas las imágenes se han descargado se registra el lote; si no, se para el bucle y se volverá a pedir en otra ejecución.
						if(descargasCompletas)
						{
						SharedPreferences.Editor e = prefs.edit();
						// Sets the history to "prioridad:fecha" when it is empty, and otherwise
						// appends it after a comma. For example, "" becomes "3:A", and then
						// "3:A,2:B".
						e.putString("updatesImagenes", (prefs.getString("updatesImagenes", "").equals("")) ? Data.getInstance(data).getString("prioridad").toString() + ":" + Data.getInstance(data).getString("fecha").toString() : prefs.getString("updatesImagenes", "")+","+Data.getInstance(data).getString("prioridad").toString() + ":" + Data.getInstance(data).getString("fecha").toString());
						// The commit is synchronous, so the next pass reads the updated history.
						e.commit();
						}
						else
						{
							descargarListado = false;
						}
					}
					else
					{
						// The batch is not recorded; the preguntar_descarga flag is set in the
						// shared Config.
						Config.preguntar_descarga = true;
						descargarListado = false;
					}
				}
				else
				{
					descargarListado = false;
				}
			}
			else
			{
				descargarListado = false;
			}
		}
		
	}
}
