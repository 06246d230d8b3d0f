/*
 * Base FragmentActivity that stacks overlay views in the R.id.layer_generic FrameLayout, turns
 * server responses into alert layers by their status code, and gives the MiInterfaz callbacks
 * defaults, most of them empty or returning null. The inner ConnectToServerAsyncTask shows the
 * loading transition before a request. Afterwards it stores the response in receivedData (and
 * lastReceivedData) according to the holder mode, refreshes the user and league singletons, hides
 * the transition and runs errorManager. errorManager inflates layers through Layer.inflar and
 * pushes them with setLayer. The layer methods keep lCapas in step with the frame's children: each
 * add appends an entry and each removal deletes one, so lCapas.size() serves as the count of
 * managed layers. Alert layers take their layout resource id as their view id, so removeLayerById
 * can find them again.
 */
package com.fennenex.commons;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.chartboost.sdk.Chartboost;
import com.fennenex.compat.Compatibility;
import com.fennenex.connect.ConnectToServerAsyncTaskMaster;
import com.fennenex.connect.Response_Holder;
import com.fennenex.core.R;
import com.fennenex.data.Config;
import com.fennenex.data.Constant;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.data.Ligas;
import com.fennenex.data.Usuario;
import com.fennenex.error.StatusCode;
import com.fennenex.iab.IabManager;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.interfaces.MiInterfaz;
import com.fennenex.memory.LiberarMemoria;
import com.fennenex.playgames.GameHelper;
import com.fennenex.services.ScheduleClient;
import com.fennenex.tools.Functions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CommonActivity extends FragmentActivity implements MiInterfaz
{
	/**
	 * receivedData is the response that errorManager and the alert loaders read; lastReceivedData
	 * keeps the previous response when the task runs in holder mode 2.
	 */
	protected JSONObject receivedData, lastReceivedData;
	/**
	 * Set through setIabManager; onActivityResult offers results to its helper before the
	 * framework sees them.
	 */
	protected IabManager iabManager;
	
	/**
	 * One entry per layer added through setLayer or setLayerBase; the stored values are only list
	 * sizes, and just the list's size is read, as the number of managed children and as the bound
	 * for the index scans.
	 */
	private List<Integer> lCapas = new ArrayList<Integer>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	/**
	 * Runs the same status check as errorManager but shows no layer: it returns false for
	 * K_ERROR_OK, K_ERROR_OK_WITH_MESSAGE and K_ERROR_CUSTOM_4, and true for any other status or
	 * when receivedData is null.
	 */
	protected boolean isErrorManager()
	{
		boolean isError = true;
		
		if(receivedData != null)
		{
			switch(Data.getInstance(receivedData).getInt("status").toInt())
			{
				case StatusCode.K_ERROR_OK:
					isError = false;
					break;
	
				case StatusCode.K_ERROR_OK_WITH_MESSAGE:
					isError = false;
					break;
	
				case StatusCode.K_ERROR_CUSTOM_4:
					isError = false;
					break;
			}
		}
		
		return isError;
	}
	/**
	 * Reads "status" from receivedData and shows the matching layer. It returns false only for
	 * K_ERROR_OK and K_ERROR_OK_WITH_MESSAGE, so a status with no case, or a null receivedData,
	 * returns true without showing anything.
	 */
	protected boolean errorManager()
	{
		boolean isError = true;
		
		if(receivedData != null)
		{			
			switch(Data.getInstance(receivedData).getInt("status").toInt())
			{
				case StatusCode.K_ERROR_OK:
					isError = false;
					break;
	
				case StatusCode.K_ERROR_OK_WITH_MESSAGE:
					this.loadOkConMensaje();
					isError = false;
					break;
	
				case StatusCode.K_ERROR_USER_NOT_EXISTS:
					this.loadErrorConMensaje();
					break;
	
				case StatusCode.K_ERROR_WITH_CUSTOM_MESSAGE:
					this.loadErrorConMensaje();
					break;
	
				// The literal status -7 is routed to the obsolete-game layer with the store link.
				case -7:
					this.loadErrorJuegoObsoleto();
					break;
	
				case StatusCode.K_ERROR_CLOSED_GAME:
					this.loadErrorJuegoCerrado();
					break;
	
				case StatusCode.K_ERROR_DB_ERROR:
					this.loadErrorConMensaje();
					break;
			}
		}
		
		return isError;
	}

	/**
	 * The view id is set to the layout id so the accept button can take this exact layer off with
	 * removeLayerById.
	 */
	private void loadOkConMensaje()
	{
		// Layer.inflar returns null when inflation fails, in which case no alert is shown.
		View v = Layer.inflar(getApplicationContext(), R.layout.inc_alerta_info, null, false);
		
		if(v != null)
		{
			v.setId(R.layout.inc_alerta_info);

			((TextView)v.findViewById(R.id.inc_alerta_info_ok)).setText(Lang.get("comun", "btn_aceptar"));
			((TextView)v.findViewById(R.id.inc_alerta_info_ok)).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					removeLayerById(R.layout.inc_alerta_info);
				}
			});
			
			((ImageView)v.findViewById(R.id.inc_alerta_info_iv)).setImageResource(R.drawable.alert_ok);
			
			((TextView)v.findViewById(R.id.inc_alerta_info_tv_msg)).setText(Data.getInstance(receivedData).getString("mensaje").toString());
			
			this.setLayer(v);
		}		
	}
	
	/**
	 * Error alert showing receivedData's "mensaje"; the close icon and the accept button both
	 * remove it by the same layout id, and the title view is hidden.
	 */
	private void loadErrorConMensaje()
	{
		View v = Layer.inflar(getApplicationContext(), R.layout.inc_alerta_error, null, false);
		
		if(v != null)
		{
			v.setId(R.layout.inc_alerta_error);
			
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					removeLayerById(R.layout.inc_alerta_error);
				}
			});
			
			v.findViewById(R.id.inc_alerta_error_tv_aceptar).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					removeLayerById(R.layout.inc_alerta_error);
				}
			});

			((TextView)v.findViewById(R.id.inc_alerta_error_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
			
			((TextView)v.findViewById(R.id.inc_alerta_error_tv_msg)).setText(Data.getInstance(receivedData).getString("mensaje").toString());
			
			v.findViewById(R.id.inc_alerta_error_tv_title).setVisibility(View.GONE);
			
			this.setLayer(v);
		}
	}
	
	/**
	 * Maintenance layer: the maintenance section is shown and the obsolete one hidden. Title and
	 * message come from the response, with a fallback when a field is empty, e.g. "titulo" of ""
	 * shows R.string.titulo_mantenimiento instead.
	 */
	private void loadErrorJuegoCerrado()
	{
		View v = Layer.inflar(getApplicationContext(), R.layout.mantenimiento, null, false);
		
		if(v != null)
		{
			v.setId(R.layout.mantenimiento);
			
			v.findViewById(R.id.mantenimiento_ll_mantenimiento).setVisibility(View.VISIBLE);
			v.findViewById(R.id.mantenimiento_ll_obsoleto).setVisibility(View.GONE);
			
			ImageView iv = (ImageView)v.findViewById(R.id.mantenimiento_iv_anim); 
			// The background of mantenimiento_iv_anim is cast to AnimationDrawable, so the layout
			// must give that view a frame animation or this cast throws ClassCastException.
			AnimationDrawable ivanim = (AnimationDrawable) iv.getBackground();
			ivanim.start();
			
			String titulo = (Data.getInstance(receivedData).getString("titulo").toString().length() > 0) ? 
					Data.getInstance(receivedData).getString("titulo").toString() : 
					getResources().getString(R.string.titulo_mantenimiento);
			
			String s = (Data.getInstance(receivedData).getString("mensaje").toString().length() > 0) ? 
					Data.getInstance(receivedData).getString("mensaje").toString() : 
					getResources().getString(R.string.texto_mantenimiento);
			
			
			((TextView)v.findViewById(R.id.mantenimiento_tv_titulo)).setText(titulo);
			((TextView)v.findViewById(R.id.mantenimiento_tv_mensaje)).setText(s);
			
			this.setLayer(v);
		}
	}
	
	/**
	 * Uses the same mantenimiento layout with the opposite section visible; here title and message
	 * are taken from the response as they are, with no resource fallback.
	 */
	private void loadErrorJuegoObsoleto()
	{
		View v = Layer.inflar(getApplicationContext(), R.layout.mantenimiento, null, false);
		
		if(v != null)
		{
			v.setId(R.layout.mantenimiento);
			
			v.findViewById(R.id.mantenimiento_ll_mantenimiento).setVisibility(View.GONE);
			v.findViewById(R.id.mantenimiento_ll_obsoleto).setVisibility(View.VISIBLE);
			
			v.findViewById(R.id.mantenimiento_tv_link).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					Intent i;
					
					// Tries the market: URI for this package first; if no activity handles it,
					// ActivityNotFoundException falls back to the web store page for the same
					// package name.
					try
					{
				        i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
						startActivity(i);						
					}
					catch(ActivityNotFoundException ex)
					{
				        i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
						startActivity(i);			        
				    }
				}
			});
			
			((TextView)v.findViewById(R.id.mantenimiento_tv_titulo)).setText(Data.getInstance(receivedData).getString("titulo").toString());
			((TextView)v.findViewById(R.id.mantenimiento_tv_obsoleto_mensaje)).setText(Data.getInstance(receivedData).getString("mensaje").toString());
			
			this.setLayer(v);
		}
	}
	
	// ----------------------------------------------------------
	// CALLBACKS
	
	@Override
	public void cambiarDeFragment(Fragment fragmentACargar) {}
	
	@Override
	public void cambiarDeFragment(Fragment fragmentACargar, boolean verificarUltimoFragment) {}
	
	/**
	 * Fades the R.id.all_transicion overlay in or out, and does nothing when the layout lacks it.
	 * When it is shown, the spinner rotates and the team shield is loaded through the image cache,
	 * e.g. Config.id_equipo 12 requests "mobile.shield_12.png" from the CDN.
	 */
	@Override
	public void setTransition(boolean activado)
	{
		if(findViewById(R.id.all_transicion) != null)
		{
			findViewById(R.id.all_transicion).setAnimation(AnimationUtils.loadAnimation(getApplication(), (activado) ? R.anim.fade_in : R.anim.fade_out));
			findViewById(R.id.all_transicion).setVisibility(activado ? View.VISIBLE : View.GONE);
			
			// INCLUIR ANIMACION ROTACION
			if(activado && findViewById(R.id.inc_sombra_transicion_iv_spinner) != null)
			{
				findViewById(R.id.inc_sombra_transicion_iv_spinner).setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_spinner));
			
				// CARGAR ESCUDO
				ImageView ivShield = ((ImageView)findViewById(R.id.inc_sombra_transicion_iv_shield));
				if(ivShield != null && Config.cdn != null)
				{
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_" + Config.id_equipo + ".png"),
												  ivShield,
												  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
				}
			}
		}
	}

	@Override
	public void setLayer(View v) 
	{
		setLayer(v, true);
	}
	
	/**
	 * Adds v on top of every other layer, fading it in unless animar is false; a null v is
	 * ignored. The activity's layout must contain R.id.layer_generic, otherwise addView is called
	 * on null.
	 */
	@Override
	public void setLayer(View v, boolean animar)
	{
		FrameLayout framelayout = (FrameLayout)findViewById(R.id.layer_generic);
		
		if(v != null)
		{
			if(animar)
				v.setAnimation(AnimationUtils.loadAnimation(getApplication(), R.anim.fade_in));
			framelayout.addView(v);
			this.lCapas.add(this.lCapas.size());
		}
	}
	
	@Override
	public void setLayerBase(View v) 
	{
		FrameLayout framelayout = (FrameLayout)findViewById(R.id.layer_generic);
		
		if(v != null)
		{
			framelayout.addView(v, 0);
			// Inserts the view at child index 0, beneath every layer; lCapas grows at the front so
			// its size still matches the child count.
			this.lCapas.add(0,this.lCapas.size());
		}
	}
	
	/**
	 * The z argument is not used here: the view always fades in and goes on top, like setLayer(v).
	 */
	@Override
	public void setLayer(View v, int z)
	{
		FrameLayout framelayout = (FrameLayout)findViewById(R.id.layer_generic);
		
		if(v != null)
		{
			v.setAnimation(AnimationUtils.loadAnimation(getApplication(), R.anim.fade_in));
			framelayout.addView(v);
			this.lCapas.add(this.lCapas.size());
		}
	}
	
	/**
	 * Decides from the topmost child. With no child, a negative z or a top child whose id is
	 * negative (such as View.NO_ID), v goes on top. If the top child's id equals z, v also goes on
	 * top; for any other id v is not added. Example: top id 5 with z 5 adds v, with z 7 it does
	 * not.
	 */
	@Override
	public void setLayerDetrasDe(View v, int z)
	{
		FrameLayout framelayout = (FrameLayout)findViewById(R.id.layer_generic);
		int posAnterior = framelayout.getChildCount() - 1;
		
		if(framelayout.getChildAt(posAnterior) == null)
		{
			this.setLayer(v);
		}
		else
		{
			if(z < 0 || framelayout.getChildAt(posAnterior).getId() < 0)
			{
				this.setLayer(v);
			}
			else
			{
				if(framelayout.getChildAt(posAnterior).getId() == z)
				{
					this.setLayer(v, 1);
				}
			}
		}
	}
	
	/**
	 * Takes the child at index lCapas.size() - 1, fades it, releases it through
	 * LiberarMemoria.start and removes it along with the last lCapas entry. With no layers the
	 * index is -1, getChildAt returns null and nothing changes. If an exception is caught it is
	 * only printed, and v is still returned.
	 */
	@Override
	public View removeLastLayer()
	{
		FrameLayout framelayout = (FrameLayout)findViewById(R.id.layer_generic);
		
		View v = framelayout.getChildAt(lCapas.size() - 1);
		if(v != null)
		{
			try
			{
				v.setAnimation(AnimationUtils.loadAnimation(getApplication(), R.anim.fade_out));
				LiberarMemoria.start(v);
				framelayout.removeView(v);
				this.lCapas.remove(lCapas.size() - 1);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return v;
	}
	
	/**
	 * Removes the child at index nodo and the lCapas entry at the same position; nodo at or above
	 * the layer count returns null. Unlike the other removals, LiberarMemoria is not called.
	 */
	@Override
	public View removeLayerN(int nodo)
	{
		FrameLayout framelayout = (FrameLayout)findViewById(R.id.layer_generic);
		View v = null;
		
		if(nodo >= lCapas.size()) return v;
		
		v = framelayout.getChildAt(nodo);
		v.setAnimation(AnimationUtils.loadAnimation(getApplication(), R.anim.fade_out));
		framelayout.removeView(v);
		this.lCapas.remove(nodo);
		
		return v;
	}

	@Override
	public View removeLayerById(int idLayer)
	{
		return removeLayerById(idLayer, true);
	}
	
	/**
	 * Scans the first lCapas.size() children for the first one whose id matches. cont stops at
	 * that index, so the same position is dropped from lCapas. When ids repeat, only the
	 * lowest-index match is removed; when none matches, null is returned and nothing changes.
	 */
	@Override
	public View removeLayerById(int idLayer, boolean mostrarAnim)
	{
		FrameLayout framelayout = (FrameLayout)findViewById(R.id.layer_generic);
		boolean encontrado = false;
		int cont = 0;
		View v = null;
		View temp = null;
		
		while(cont < this.lCapas.size() && !encontrado)
		{
			temp = framelayout.getChildAt(cont);
			if(temp.getId() == idLayer)
			{
				v = temp;
				encontrado = true;
			}
			else
				cont++;
		}
		
		if(v != null)
		{
			if(mostrarAnim)
				v.setAnimation(AnimationUtils.loadAnimation(getApplication(), R.anim.fade_out));
			LiberarMemoria.start(v);
			framelayout.removeView(v);
			this.lCapas.remove(cont);
		}
		
		return v;
	}
	
	/**
	 * Clears the frame and lCapas together, so the layer count returns to zero.
	 */
	@Override
	public void removeAllViews()
	{
		FrameLayout framelayout = (FrameLayout)findViewById(R.id.layer_generic);
		
		framelayout.removeAllViews();
		this.lCapas.clear();
	}

	/**
	 * Returns null when no layers are managed, since getChildAt(-1) yields null.
	 */
	@Override
	public View getLastLayer() 
	{
		FrameLayout framelayout = (FrameLayout)findViewById(R.id.layer_generic);
		return framelayout.getChildAt(this.lCapas.size()-1);
	}
	
	/**
	 * Same scan as removeLayerById but without removing anything; a negative id returns null at
	 * once, so View.NO_ID never matches.
	 */
	@Override
	public View getLayerById(int idLayer)
	{
		FrameLayout framelayout = (FrameLayout)findViewById(R.id.layer_generic);
		boolean encontrado = false;
		int cont = 0;
		View v = null;
		View temp = null;
		
		if(idLayer < 0) return v;
		
		while(cont < this.lCapas.size() && !encontrado)
		{
			temp = framelayout.getChildAt(cont);
			if(temp.getId() == idLayer)
			{
				v = temp;
				encontrado = true;
			}
			else
				cont++;
		}
		
		return v;
	}

	/**
	 * nodo above the layer count returns null; other values go to getChildAt, which also returns
	 * null for an index outside the frame's children.
	 */
	@Override
	public View getLayerN(int nodo)
	{
		FrameLayout framelayout = (FrameLayout)findViewById(R.id.layer_generic);
		if(nodo > this.lCapas.size())
			return null;
		
		return framelayout.getChildAt(nodo);
	}

	@Override
	public void setLastTab() {}

	@Override
	public void setTab(String tag) {}

	@Override
	public JSONObject getHomeFirstData() { return null; }

	@Override
	public void setMenuActive(boolean activo) {}

	@Override
	public void finishFragment() {}

	@Override
	public void checkBackRunnable(boolean runOnUiThread, Runnable r) {}

	@Override
	public void setBackEnabled(boolean activar) {}

	@Override
	public void reiniciar() {}

	@Override
	public Bundle getHomeNotificacion() {return null;}

	@Override
	public ViewGroup getParentViewContainer() {return null;}
	
	/**
	 * Non-static inner class, so each task reads and writes this activity's receivedData and
	 * pushes layers onto its frame.
	 */
	public final class ConnectToServerAsyncTask extends ConnectToServerAsyncTaskMaster
	{
		public ConnectToServerAsyncTask() {
			super();
		}
		
		public ConnectToServerAsyncTask(boolean hide_loading) {
			super(hide_loading);
		}
		
		@Override
		protected void onPreExecute() 
		{
			// The transition is shown before the base preparation runs, and is skipped when
			// hide_loading is set.
			setTransition(true, hide_loading);
			super.onPreExecute();
		}
		
		@Override
		protected void onCancelled() 
		{
			super.onCancelled();
			
			if(!hide_loading)
				setTransition(false);
		}
		
		@Override
		protected void onPostExecute(final Response_Holder rh) 
		{
			// GUARDAMOS LA RESPUESTA RECIBIDA EN LOS MODOS AMBIGUOS
			if(holder.getMode() != 0)
			{
				// Mode 1 overwrites receivedData; mode 2 first shifts the current value into
				// lastReceivedData. Mode 0 leaves both alone, so errorManager below reads whatever
				// receivedData already held.
				if(holder.getMode() == 1)
					receivedData = rh.getResponse();
				else if(holder.getMode() == 2)
				{
					lastReceivedData = receivedData;
					receivedData = rh.getResponse();
				}
			}
			
			// ACTUALIZACION DATOS DE USUARIO
			if(rh.getResponse() != null)
			{
				// Every non-null response updates the user from "usuario" and the leagues from
				// "usuario.ligas", whatever the mode.
				Usuario.getInstance().updateUsuario(Data.getInstance(rh.getResponse()).getJSONObject("usuario").toJSONObject());
				Ligas.getInstance().updateLigas(Data.getInstance(rh.getResponse()).getJSONObject("usuario").getJSONObject("ligas").toJSONObject());
			}
			
			// FINALIZAR TRANSICION
			if(!hide_loading)
				setTransition(false);
			
			// Error handling runs unless the holder flag has the CONEXION_NO_ERROR_MANAGER bit
			// set; a flag containing that bit skips both errorManager and the connection alert.
			if((holder.getFlag() & Constant.CONEXION_NO_ERROR_MANAGER) != Constant.CONEXION_NO_ERROR_MANAGER)
			{
				// ERROR MANAGER
				errorManager();
				
				// ERROR CONEXION
				if(rh.getStatus() == -1) 
				{
					// For status -1, debuggable builds show the response's "error" text when a
					// connection exists, and the check_inet text otherwise; other builds always
					// show check_inet.
					boolean hayConexion = Functions.isThereInet(getApplicationContext());
	
					View v = Layer.inflar(getApplicationContext(), R.layout.inc_alerta_error, null, false);
	
					if(v != null)
					{
						v.setId(R.layout.inc_alerta_error);
	
						// Mensaje segun si es debugeable
						if(Compatibility.debuggable)
							((TextView)v.findViewById(R.id.inc_alerta_error_tv_msg)).setText( (!hayConexion) ? getString(R.string.check_inet) : Data.getInstance(rh.getResponse()).getString("error").toString());
						else
							((TextView)v.findViewById(R.id.inc_alerta_error_tv_msg)).setText(getString(R.string.check_inet));
	
						// Back is disabled and the accept button calls Functions.exit, so this
						// alert offers no way to continue.
						setBackEnabled(false);
						((TextView)v.findViewById(R.id.inc_alerta_error_tv_msg)).setTextSize(10.0F);
						((TextView)v.findViewById(R.id.inc_alerta_error_tv_aceptar)).setText(getString(R.string.btn_aceptar));
						v.findViewById(R.id.inc_alerta_error_tv_aceptar).setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Functions.exit();
							}
						});
	
						setLayer(v);
					}
				}
			}
			
			// The base onPostExecute runs last, after receivedData has been updated and any alert
			// layer pushed.
			super.onPostExecute(rh);
		}
	}

	@Override
	public void loadSubastaLayer(Bundle b) {}
	
	/**
	 * When noMostrarCarga is true the call does nothing, which lets the task keep the loading
	 * overlay hidden.
	 */
	@Override
	public void setTransition(boolean activar, boolean noMostrarCarga) 
	{
		if(!noMostrarCarga)
			setTransition(activar);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Functions.myLog("OAR", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		
		// The in-app billing helper gets the result first; the framework handler runs only when
		// there is no manager or the helper does not consume it.
		if(iabManager == null || (iabManager != null && !iabManager.getHelper().handleActivityResult(requestCode, resultCode, data)))
	        super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void setIabManager(IabManager iabm)
	{
		this.iabManager = iabm;
	}

	@Override
	public View getAnimHeader() {
		return null;
	}

	@Override
	public ScheduleClient getScheduleClient() {
		return null;
	}

	@Override
	public GameHelper getGameHelper() {
		return null;
	}

	@Override
	public void loadEntrenandoLayer(Bundle b) {}

	@Override
	public void loadMejorarLayer(Bundle b) {}
	
	@Override
	public void loadSociosLayer(Bundle b){}

	@Override
	public Chartboost getChartboost() {
		return null;
	}

	@Override
	public void reiniciarToLauncher() {}
	
	@Override
	public TextView getBadgeIconTextView(int pos) { return null; }

	@Override
	public IabManager getIabManager() {
		return iabManager;
	}
}
