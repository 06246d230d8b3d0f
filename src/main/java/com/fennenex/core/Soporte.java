/*
 * Shows a support screen inside a fragment once a server request for "soporte.php" completes, then
 * walks the user through three views in one shared container. The first view lists FAQ categories
 * plus forum and incident buttons. The second view shows one category's questions and answers with
 * a contact button. The third view is a form that sends a Zendesk ticket. The views share the
 * container field ll, which loadSoporteView must set before any of them runs, and faq_id, the
 * category index that the second and third views read from the same received data.
 */
package com.fennenex.core;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.compat.Compatibility;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.data.Ticket;
import com.fennenex.data.Usuario;
import com.fennenex.data.Zendesk;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment whose own view is an empty placeholder; the visible support UI is pushed as a separate
 * layer through miInterfaz.
 */
public class Soporte extends CommonFragment 
{
	/**
	 * Container inside the support layer; each loadSoporte0x step clears it and adds its own view,
	 * so only one step is shown at a time.
	 */
	private LinearLayout ll;
	/**
	 * Index into datos.faqs of the category the user picked; set by the row click in loadSoporte01
	 * and read by loadSoporte02 and loadSoporte03.
	 */
	private int faq_id=0;
	
	/**
	 * Inflates only the empty vacio layout; the real content is attached later as a layer once
	 * data arrives.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		//LAYER: VACIO
		View v = inflater.inflate(R.layout.vacio, container, false);
		
		//CARGA LOS OTROS LAYERS
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Starts the request only after the activity exists, because the views built on completion
		// need getActivity().
		loadData();
	}
	private void loadData()
	{
		// Runs when the request completes. If isErrorManager() reports an error, it runs rError
		// instead of building views.
		Runnable rSoporte = new Runnable(){
			@Override public void run() { 
				if(isErrorManager()) rError.run();
				else loadSoporteView();
			}
        };
        ConnectToServerAsyncTask soporteAT = new ConnectToServerAsyncTask();
        // Passes rError and rSoporte so the task can call back; the shared receivedData read by
        // the loadSoporte0x methods is expected to be filled before rSoporte runs.
        soporteAT.execute(new Connect_Holder("soporte.php", null, 2, rError, rSoporte));
	}
	private void loadSoporteView()
	{
		View v = Layer.inflar(getActivity(), R.layout.soporte, null, false);
		if(v!=null)
		{
			// Gives the layer its layout id so removeLayerById(R.layout.soporte) can later find
			// and remove it.
			v.setId(R.layout.soporte);
			
			((TextView)v.findViewById(R.id.soporte_tv_soporte)).setText(Lang.get("seccion", "soporte"));
			
			v.findViewById(R.id.iv_close).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the layer before finishing the fragment, so the overlay does not
					// outlive the fragment.
					miInterfaz.removeLayerById(R.layout.soporte);
					miInterfaz.finishFragment();
				}
			});
			
			// ll must be assigned here, before loadSoporte01 runs, since every later step writes
			// into it.
			ll = (LinearLayout)v.findViewById(R.id.soporte_ll_contenedor);
			loadSoporte01();
			
			miInterfaz.setLayer(v);
		}
	}
	
	private void loadSoporte01()
	{
		ll.removeAllViews();
		// Reads the datos.faqs array from the server reply. If it is empty, nothing is added and
		// ll stays blank.
		JSONArray faqs = Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("faqs").toJSONArray();
		if(faqs.length()!=0)
		{
			View v = Layer.inflar(getActivity(), R.layout.item_soporte_01, ll, false);
			if(v!=null)
			{
				((TextView)v.findViewById(R.id.item_soporte_01_dudas)).setText(Lang.get("soporte", "sobre_dudas"));
				((TextView)v.findViewById(R.id.item_soporte_01_tv_foro)).setText(Lang.get("soporte", "ven_foro"));
				
				((LinearLayout)v.findViewById(R.id.item_soporte_01_ll_container)).removeAllViews();
				for(int i=0; i<faqs.length(); i++)
				{
					// Copies i into a final local so each row's listener keeps its own index; with
					// three rows, tapping the second sets faq_id to 1.
					final int fi = i;
					View row = Layer.inflar(getActivity(), R.layout.item_soporte_01_fila, ((LinearLayout)v.findViewById(R.id.item_soporte_01_ll_container)), false);
					if(row!=null)
					{
						((TextView)row.findViewById(R.id.item_soporte_01_fila_tv)).setText(Data.getInstance(faqs).getJSONObject(i).getString("nombre").toString());
						row.findViewById(R.id.item_soporte_01_fila_iv).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) { faq_id = fi; loadSoporte02(); }
						});
						
						((LinearLayout)v.findViewById(R.id.item_soporte_01_ll_container)).addView(row);
					}
				}
				
				// Toggles the incident popup between VISIBLE and INVISIBLE. INVISIBLE keeps its
				// layout space, unlike GONE.
				v.findViewById(R.id.item_soporte_01_iv_incidencia).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View vv) {
						if(v.findViewById(R.id.item_soporte_01_rl_popup).getVisibility()==View.VISIBLE)
							v.findViewById(R.id.item_soporte_01_rl_popup).setVisibility(View.INVISIBLE);
						else v.findViewById(R.id.item_soporte_01_rl_popup).setVisibility(View.VISIBLE);
					}
				});
				
				v.findViewById(R.id.item_soporte_01_iv_foro).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) { abrirForo(); }
				});
				
				ll.addView(v);
			}
		}
	}
	/**
	 * Opens the forum URL from Config with any app that handles ACTION_VIEW for that URI.
	 */
	private void abrirForo()
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(Config.config_url_ftb_foro));
		startActivity(i);
	}
	/**
	 * Shows the questions and answers of category faq_id, each question followed by its answer,
	 * then a contact row.
	 */
	private void loadSoporte02()
	{
		ll.removeAllViews();
		JSONObject faq = Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("faqs").getJSONObject(faq_id).toJSONObject();
		if(faq!=null && faq.length()!=0)
		{
			JSONArray faqs = Data.getInstance(faq).getJSONArray("array_faqs").toJSONArray();
			// A category with no array_faqs entries skips straight to the ticket form.
			if(faqs.length()==0) { loadSoporte03(); return; }
			
			View v = Layer.inflar(getActivity(), R.layout.item_soporte_02, ll, false);
			if(v!=null)
			{
				LinearLayout container = ((LinearLayout)v.findViewById(R.id.item_soporte_02_ll_container));
				((TextView)v.findViewById(R.id.item_soporte_02_tv_categoria)).setText( Data.getInstance(faq).getString("nombre").toString() );
				for(int i=0; i<faqs.length(); i++)
				{
					JSONObject pr = Data.getInstance(faqs).getJSONObject(i).toJSONObject();
					View pregunta = Layer.inflar(getActivity(), R.layout.item_soporte_02_pregunta, container, false);
					if(pregunta!=null)
					{
						((TextView)pregunta.findViewById(R.id.item_soporte_02_pregunta_tv)).setText( Data.getInstance(pr).getString("pregunta").toString() );
						
						container.addView(pregunta);
						
						View respuesta = Layer.inflar(getActivity(), R.layout.item_soporte_02_respuesta, container, false);
						if(respuesta!=null)
						{
							((TextView)respuesta.findViewById(R.id.item_soporte_02_respuesta_tv)).setText( Data.getInstance(pr).getString("respuesta").toString() );
							
							container.addView(respuesta);
						}
					}
				}
				
				// Categories of type reglas, conexion, login_fb, login_ftb or jugadores send the
				// user to the forum. Any other type, for example pagos, opens the ticket form.
				String tipo = Data.getInstance(faq).getString("tipo").toString();
				boolean soporte = true;
				if(tipo.equals("reglas") ||
				   tipo.equals("conexion") ||
				   tipo.equals("login_fb") ||
				   tipo.equals("login_ftb") ||
				   tipo.equals("jugadores")) soporte = false;
				
				View contacta = Layer.inflar(getActivity(), R.layout.item_soporte_02_contacto, container, false);
				if(contacta!=null)
				{
					((TextView)contacta.findViewById(R.id.item_soporte_02_contacto_tv_resuelto)).setText(Lang.get("soporte", "dudas_no_resueltas"));
					((TextView)contacta.findViewById(R.id.item_soporte_02_contacto_tv_contacta)).setText(soporte?Lang.get("seccion", "soporte"):Lang.get("soporte", "foro"));
					((ImageView)contacta.findViewById(R.id.item_soporte_02_contacto_iv_contacta)).setImageResource(soporte?R.drawable.button_support:R.drawable.button_forum);
					
					// Final copy of soporte so the anonymous listener can read it.
					final boolean z = soporte;
					contacta.findViewById(R.id.item_soporte_02_contacto_iv_contacta).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) { if(z) loadSoporte03(); else abrirForo(); }
					});
					
					container.addView(contacta);
				}
				
				ll.addView(v);
			}
			
			
		}
	}
	/**
	 * Builds the ticket form for category faq_id. Its tipo becomes the ticket's incident type.
	 */
	private void loadSoporte03()
	{
		ll.removeAllViews();
		JSONObject faq = Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("faqs").getJSONObject(faq_id).toJSONObject();
		if(faq.length()!=0)
		{
			View v = Layer.inflar(getActivity(), R.layout.item_soporte_03, ll, false);
			if(v!=null)
			{
				((EditText)v.findViewById(R.id.item_soporte_03_et_email)).setHint(Lang.get("soporte", "email"));
				((EditText)v.findViewById(R.id.item_soporte_03_et_asunto)).setHint(Lang.get("soporte", "asunto"));
				((EditText)v.findViewById(R.id.item_soporte_03_et_descripcion)).setHint(Lang.get("soporte", "descripcion"));
				
				// When the user already has a non-empty email, it is filled in and the field is
				// disabled so it cannot be edited.
				String email = Usuario.getInstance().getEmail();
				if(email!=null && email.length()!=0) {
					((EditText)v.findViewById(R.id.item_soporte_03_et_email)).setText(email); 
					((EditText)v.findViewById(R.id.item_soporte_03_et_email)).setEnabled(false); 
				}
				
				((TextView)v.findViewById(R.id.item_soporte_03_tv_enviar)).setText(Lang.get("comun", "enviar"));
				v.findViewById(R.id.item_soporte_03_tv_enviar).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View vv) {
						// All three fields must be non-empty before sending. Only length is
						// checked, so a lone space still passes.
						if(	((EditText)v.findViewById(R.id.item_soporte_03_et_email)).getEditableText()==null ||
							((EditText)v.findViewById(R.id.item_soporte_03_et_email)).getEditableText().toString()==null ||
							((EditText)v.findViewById(R.id.item_soporte_03_et_email)).getEditableText().toString().length()==0 || 
							((EditText)v.findViewById(R.id.item_soporte_03_et_asunto)).getEditableText()==null ||
							((EditText)v.findViewById(R.id.item_soporte_03_et_asunto)).getEditableText().toString()==null ||
							((EditText)v.findViewById(R.id.item_soporte_03_et_asunto)).getEditableText().toString().length()==0 ||
							((EditText)v.findViewById(R.id.item_soporte_03_et_descripcion)).getEditableText()==null ||
							((EditText)v.findViewById(R.id.item_soporte_03_et_descripcion)).getEditableText().toString()==null ||
							((EditText)v.findViewById(R.id.item_soporte_03_et_descripcion)).getEditableText().toString().length()==0)
						{
							View vfail = Layer.inflar(getActivity(), R.layout.inc_alerta_error, null, false);
							if(vfail!=null)
							{
								// Setting the id lets the accept button remove this alert by
								// removeLayerById.
								vfail.setId(R.layout.inc_alerta_error);
								((TextView)vfail.findViewById(R.id.inc_alerta_error_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
								((TextView)vfail.findViewById(R.id.inc_alerta_error_tv_msg)).setText(Lang.get("error", "debes_rellenar"));
								vfail.findViewById(R.id.inc_alerta_error_tv_aceptar).setOnClickListener(new OnClickListener() {
									@Override public void onClick(View v) { miInterfaz.removeLayerById(R.layout.inc_alerta_error); }
								});
								
								miInterfaz.setLayer(vfail);
							}
							// Stops here so no ticket is built from incomplete input.
							return;
						}
						
						// Combines form text with device data from Compatibility and user data
						// from the Usuario singleton.
						Ticket t = new Ticket();
						
						t.setAppVersion(Compatibility.getAppVersionName(getActivity()));
						t.setDescription(((EditText)v.findViewById(R.id.item_soporte_03_et_descripcion)).getEditableText().toString());
						t.setDeviceModel(Compatibility.getDeviceManufacturer()+" - "+Compatibility.getDeviceModel());
						t.setDeviceuid(Compatibility.getUniqueUserID(getActivity()));
						t.setDeviceVersion(Compatibility.versionName());
						t.setEmail(((EditText)v.findViewById(R.id.item_soporte_03_et_email)).getEditableText().toString());
						t.setIdioma(Usuario.getInstance().getIdioma());
						// Appending an empty string turns the user id into a String for the
						// ticket.
						t.setManagerId(Usuario.getInstance().getUserId()+"");
						t.setManagerName(Usuario.getInstance().getNombre());
						t.setSubject(((EditText)v.findViewById(R.id.item_soporte_03_et_asunto)).getEditableText().toString());
						// Takes the incident type from the category picked in loadSoporte01.
						t.setTipoIncidencia(Data.getInstance(faq).getString("tipo").toString());
						
						
						// The no-argument Handler binds to the looper of the thread creating it.
						// Here that is the UI thread running the click, so handleMessage can touch
						// views.
						Handler h = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
								
								// Clears the transition state set after sendTicket, whatever the
								// result.
								miInterfaz.setTransition(false);
								
								// Only a "submit" value of "successfully" counts as success; any
								// other value shows the failure alert.
								if(msg.getData().getString("submit").equals("successfully"))
								{
									View vok = Layer.inflar(getActivity(), R.layout.inc_alerta_general_ok, null, false);
									if(vok!=null)
									{
										vok.setId(R.layout.inc_alerta_general_ok);
										vok.findViewById(R.id.inc_alerta_general_ok_tv_aceptar).setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												miInterfaz.removeLayerById(R.layout.inc_alerta_general_ok);
												// After success, accepting closes the alert, then
												// the support layer, then the fragment.
												miInterfaz.removeLayerById(R.layout.soporte);
												miInterfaz.finishFragment();
											}
										});
										
										((TextView)vok.findViewById(R.id.inc_alerta_general_ok_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
										((TextView)vok.findViewById(R.id.inc_alerta_general_ok_tv_msg)).setText(Lang.get("soporte", "envio_ok"));
										
										miInterfaz.setLayer(vok);
									}
								}
								else {
									// On failure, only the alert is removed on accept, so the
									// filled form stays for a retry.
									View vfail = Layer.inflar(getActivity(), R.layout.inc_alerta_error, null, false);
									if(vfail!=null)
									{
										vfail.setId(R.layout.inc_alerta_error);
										vfail.findViewById(R.id.inc_alerta_error_tv_aceptar).setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) { miInterfaz.removeLayerById(R.layout.inc_alerta_error); }
										});
										
										((TextView)vfail.findViewById(R.id.inc_alerta_error_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
										((TextView)vfail.findViewById(R.id.inc_alerta_error_tv_msg)).setText(Lang.get("soporte", "envio_fail"));
										
										miInterfaz.setLayer(vfail);
									}
								}
							}
						};
						Zendesk.sendTicket(t, h);
						// Set right after starting the send; the handler resets it to false when
						// the reply arrives.
						miInterfaz.setTransition(true);
					}
				});
				
				ll.addView(v);
			}
		}
	}
	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onPageView();
		// Starts a timed event named after the runtime class name; onStop ends it by building the
		// same string, so the two names must match.
		FlurryAgent.logEvent("Fragment: "+getClass().getName(), true);
	}
	
	@Override
	public void onStop()
	{
		// Ends the timed event before super.onStop, pairing it with the logEvent call in onStart.
		FlurryAgent.endTimedEvent("Fragment: "+getClass().getName());
		super.onStop();
	}
}
