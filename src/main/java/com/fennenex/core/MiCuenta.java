/*
 * Builds the account screen as a layer over the host interface: a header with the user's name,
 * team, ID and partner code, and a three-tab bar for linked accounts, personal settings and alert
 * toggles. Each tab's view is inflated once and cached in vHosts. refreshTabbar re-binds it on
 * every tab tap and after a server call, so callbacks redraw by calling refreshTabbar. Server
 * changes run through ConnectToServerAsyncTask with a Runnable that checks isErrorManager
 * afterwards. The email, Facebook and web-view linking flows each end in an "op=conectar" request
 * whose "tipo" matches that account's connection-info key.
 */
package com.fennenex.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.compat.Compatibility;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.connect.JSON;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.GestorAlarmas;
import com.fennenex.data.Idioma;
import com.fennenex.data.Lang;
import com.fennenex.data.Pais;
import com.fennenex.data.Usuario;
import com.fennenex.data.UsuarioGraph;
import com.fennenex.error.StatusCode;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment's own view is an empty placeholder. The real UI is the mi_cuenta layer handed to
 * miInterfaz, which this class also uses to close, navigate and restart.
 */
public class MiCuenta extends CommonFragment{
	/**
	 * Set to true each time loadMisDatos runs, so the first onItemSelected after the spinners are
	 * rebuilt is ignored instead of being sent to the server. The next flag does the same for the
	 * language spinner.
	 */
	private boolean isFirstTimeAdapterPais = true;
	private boolean isFirstTimeAdapterIdioma = true;
	/**
	 * Read from the fragment arguments. When true, loadConectar starts the Facebook flow and
	 * clears the flag, so later rebuilds of the tab do not start it again. isLanzarFTB does the
	 * same for the web-view flow.
	 */
	private boolean isLanzarFacebookConnect = false;
	private boolean isLanzarFTB = false;
	/**
	 * Index of the selected tab: 0 linked accounts, 1 personal data, 2 alerts. It indexes
	 * tabbarTv, tabbarIv and vHosts, so all three arrays must keep three entries in that order.
	 */
	private int tab_actual;
	private FrameLayout flContainer;
	/**
	 * Cache of the inflated tab views, one slot per tab. A null slot means the tab has not been
	 * built yet or its layout failed to inflate; refreshTabbar then leaves the container empty.
	 */
	private View[] vHosts;
	private TextView[] tabbarTv;
	private ImageView[] tabbarIv;
	private View v;
	/**
	 * Backs dataAdapterPais, so a spinner position is also an index into this list. The same holds
	 * for lIdiomas and dataAdapterIdioma.
	 */
	private List<Pais> lPaises;
	private ArrayAdapter<Pais> dataAdapterPais;
	private List<Idioma> lIdiomas;
	private ArrayAdapter<Idioma> dataAdapterIdioma;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only an empty placeholder is returned. The visible screen is built in loadDataView and
		// added as a layer, so it is not part of this fragment's view hierarchy.
		return inflater.inflate(R.layout.vacio, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Arguments are optional. Without them both launch flags stay false and the screen opens
		// on the first tab without starting a linking flow.
		Bundle b = getArguments();
		if (b != null) {
			isLanzarFacebookConnect = b.getBoolean("isLanzarFacebookConnect");
			isLanzarFTB = b.getBoolean("isLanzarFTB");
		}

		loadDataView();
	}
	
	private void loadDataView(){
		// A null inflation result ends the fragment at once, since every later step reads views
		// from v.
		v = Layer.inflar(getActivity(), R.layout.mi_cuenta, null, false);
		if(v == null){
			miInterfaz.finishFragment();
			return;
		}
		
		vHosts = new View[3];
		// The root gets the layout id as its view id so removeLayerById(R.layout.mi_cuenta) in the
		// close handler can find this layer. The dialog and web-view layers below follow the same
		// pattern.
		v.setId(R.layout.mi_cuenta);

		flContainer = (FrameLayout) v.findViewById(R.id.mi_cuenta_fl_container);
		
		//X
		final View delegateClose = v.findViewById(R.id.iv_close);
		final View parentClose = (View) delegateClose.getParent();
		// Posted to the parent so it runs after layout, when the close icon has real bounds. The
		// touch area is widened by 20 on each side.
		parentClose.post(Functions.getTouchDelegateRun(parentClose, delegateClose, 20, 20, 20, 20));
		delegateClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The layer is removed before the fragment is finished, because the layer lives in
				// the host container and would otherwise stay on screen.
				miInterfaz.removeLayerById(R.layout.mi_cuenta);		
				miInterfaz.finishFragment();
			}
		});
		
		//Titulo
		((TextView)v.findViewById(R.id.mi_cuenta_tv_titulo)).setText(Lang.get("seccion", "mi_cuenta"));
		
		//Versión
		((TextView)v.findViewById(R.id.mi_cuenta_tv_version)).setText("v."+Compatibility.getAppVersionName(getActivity()));
		
		//Nombre
		TextView tvNombreManager = (TextView)v.findViewById(R.id.mi_cuenta_tv_nombre);
		String nombre_del_manager = Lang.get("mi_cuenta", "nombre_manager")+":";
		String v_nombre = " "+Usuario.getInstance().getNombre();
		String f_txt = nombre_del_manager + v_nombre;
		// Only the label is bolded: the span runs from 0 to the label length. For a label "Team:"
		// and a value " Lions", characters 0 to 5 are bold and the name stays plain. The blocks
		// below repeat this for team, ID and partner code.
		SpannableString txtSpan = new SpannableString(f_txt);
		txtSpan.setSpan(
				new StyleSpan(Typeface.BOLD),
				0,
				nombre_del_manager.length(),
				0);
		tvNombreManager.setText(txtSpan);
		
		//Equipo
		TextView tvEquipo = (TextView)v.findViewById(R.id.mi_cuenta_tv_equipo);
		String equipo = Lang.get("seccion", "equipo")+":";
		String v_equipo = " "+Usuario.getInstance().getNombreEquipo();
		f_txt = equipo + v_equipo;
		SpannableString txtSpan1 = new SpannableString(f_txt);
		txtSpan1.setSpan(
				new StyleSpan(Typeface.BOLD),
				0,
				equipo.length(),
				0);
		tvEquipo.setText(txtSpan1);
		
		//ID
		TextView tvId = (TextView)v.findViewById(R.id.mi_cuenta_tv_id);
		String id = "ID:";
		String v_id = " "+Usuario.getInstance().getUserId();
		f_txt = id + v_id;
		SpannableString txtSpan2 = new SpannableString(f_txt);
		txtSpan2.setSpan(
				new StyleSpan(Typeface.BOLD),
				0,
				id.length(),
				0);
		tvId.setText(txtSpan2);
		
		//CodigoSocio
		TextView tvCod = (TextView)v.findViewById(R.id.mi_cuenta_tv_codigo_socio);
		String cod = Lang.get("mi_cuenta", "id_socio")+":";
		// The partner code is shown only when the user's level is at least
		// Config.config_min_nivel_socios. Otherwise the locked message is shown with "$$$"
		// replaced by that minimum; a minimum of 10 puts 10 in place of the marker.
		String v_cod = " "+(Usuario.getInstance().getNivel() >= Config.config_min_nivel_socios 
				? Usuario.getInstance().getCodigoSocio() 
						: Lang.get("comun", "bloqueado_nivel").replace("$$$", Config.config_min_nivel_socios+""));
		f_txt = cod + v_cod;
		SpannableString txtSpan3 = new SpannableString(f_txt);
		txtSpan3.setSpan(
				new StyleSpan(Typeface.BOLD),
				0,
				cod.length(),
				0);
		tvCod.setText(txtSpan3);
		
		//Barra de opciones
		loadTabbar();
		
		// The screen becomes visible only here, after the header and the first tab are built.
		miInterfaz.setLayer(v);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Starts a timed analytics event named after this class. onStop ends the event by the same
		// name, so the two strings must stay identical.
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Fragment: "+getClass().getName(), true);			
	}
	
	@Override
	public void onStop() {
		FlurryAgent.endTimedEvent("Fragment: "+getClass().getName());
		super.onStop();
	}
	
	@Override
	public void onDestroyView() 
	{
		// Ad visibility is restored on the host when this view goes away, before the normal
		// teardown.
		idr.setPublicidadVisibilityIdr(View.VISIBLE);
		super.onDestroyView();		
	}	
	
	private void loadTabbar(){
		// The screen opens on the first tab. Each of the three tab icons sets tab_actual and
		// redraws through refreshTabbar, which loads the chosen tab.
		tab_actual = 0;
		tabbarTv = new TextView[3];
		tabbarIv = new ImageView[3];
		tabbarTv[0] = (TextView)v.findViewById(R.id.mi_cuenta_tv_conectar);
		tabbarTv[1] = (TextView)v.findViewById(R.id.mi_cuenta_tv_mis_datos);
		tabbarTv[2] = (TextView)v.findViewById(R.id.mi_cuenta_tv_alertas);
		
		tabbarIv[0] = (ImageView)v.findViewById(R.id.mi_cuenta_iv_conectar);
		tabbarIv[1] = (ImageView)v.findViewById(R.id.mi_cuenta_iv_mis_datos);
		tabbarIv[2] = (ImageView)v.findViewById(R.id.mi_cuenta_iv_alertas);
		
		tabbarTv[0].setText(Lang.get("mi_cuenta", "conectar"));
		tabbarTv[1].setText(Lang.get("mi_cuenta", "mis_datos"));
		tabbarTv[2].setText(Lang.get("mi_cuenta", "alertas"));
		
		v.findViewById(R.id.mi_cuenta_iv_conectar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tab_actual = 0;
				refreshTabbar();
			}
		});
		
		v.findViewById(R.id.mi_cuenta_iv_mis_datos).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tab_actual = 1;
				refreshTabbar();
			}
		});
		
		v.findViewById(R.id.mi_cuenta_iv_alertas).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tab_actual = 2;
				refreshTabbar();
			}
		});
		
		refreshTabbar();
	}
	
	/**
	 * Redraws the bar so the selected tab has dark text and the "on" background, then swaps the
	 * container to that tab. Example: tab_actual 2 gives tab 2 colour #333333 with
	 * account_menu_on, while tabs 0 and 1 get white text with account_menu_off.
	 */
	private void refreshTabbar(){
		//label y background de los tabs
		for(int i = 0; i<3; i++){
			tabbarTv[i].setTextColor(Color.parseColor(i==tab_actual ? "#333333" : "#ffffff"));
			tabbarIv[i].setImageResource(i==tab_actual ? R.drawable.account_menu_on : R.drawable.account_menu_off);
		}
		
		//quitar el contenido anterior
		flContainer.removeAllViews();
		
		// Each load method rebuilds its tab's content every time, reusing the cached view when
		// there is one, so texts and listeners reflect the current Usuario data.
		switch(tab_actual){
			case 0: loadConectar(); break;
			case 1: loadMisDatos(); break;
			case 2: loadAlertas(); break;
		}
		
		//cargar el contenido actual
		if(vHosts[tab_actual] != null){
			// The earlier removeAllViews detaches the cached view. Without it, re-adding a view
			// that still has a parent makes addView throw.
			flContainer.addView(vHosts[tab_actual]);
		}
	}

	/**
	 * Fills the linked-accounts tab for three connections, stored in Usuario's connection info
	 * under keys "3" (the ftb account), "2" (Facebook) and "1" (email). For each it sets the
	 * connected or disconnected icon, the free-shields reward text, a button that starts or
	 * manages linking, and a not-validated warning where needed.
	 */
	private void loadConectar(){
		View v;
		if(vHosts[0] != null) {
			v = vHosts[0];
		} else {
			v = Layer.inflar(getActivity(), R.layout.inc_micuenta_conectar, null, false);
		}

		if(v != null){
			JSONObject ci = Usuario.getInstance().getConnectionInfo();

			// Data wraps the JSON for typed reads. The linked check below treats an id of 0 as not
			// linked.
			JSONObject jFtb = Data.getInstance(ci).getJSONObject("3").toJSONObject();
			boolean isFtbVinculado = Data.getInstance(jFtb).getInt("id_ftb").toInt() != 0;
			boolean isFtbEmailValidado = (Data.getInstance(Usuario.getInstance().getConnectionInfo()).getJSONObject("3").getInt("validado").toInt() == 1);
			((ImageView)v.findViewById(R.id.inc_micuenta_iv_ftb)).setImageResource((isFtbVinculado && isFtbEmailValidado) ? R.drawable.ftbaccount_connect : R.drawable.ftbaccount_disconnect);
			// When the account is not both linked and validated, the disconnected icon is replaced
			// by a team-specific CDN image whose name ends with Config.id_equipo. The image fades
			// in once loaded.
			if(!isFtbVinculado || !isFtbEmailValidado)
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.ftbaccount_disconnect_"+Config.id_equipo+".png"), (ImageView)v.findViewById(R.id.inc_micuenta_iv_ftb), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

			TextView tvFtbEscudosGratis = (TextView)v.findViewById(R.id.inc_micuenta_conectar_tv_ftb_escudos_gratis_vinc);
			// "$$$" in the free-shields text is replaced by the formatted shield reward. The text
			// is hidden once the account is linked and validated.
			tvFtbEscudosGratis.setText(Lang.get("mi_cuenta", "free_shields").replace("$$$", Functions.formatearNumero(Data.getInstance(jFtb).getInt("escudos").toInt())));
			tvFtbEscudosGratis.setVisibility(isFtbVinculado && isFtbEmailValidado ? View.GONE : View.VISIBLE);
			
			((TextView)v.findViewById(R.id.inc_micuenta_conectar_tv_ftb_title)).setText(Lang.get("mi_cuenta", "ftb_account"));

			final TextView tvFtbDesc = (TextView)v.findViewById(R.id.inc_micuenta_conectar_tv_ftb_desc_vinc);
			tvFtbDesc.setText(Lang.get("mi_cuenta", "ftb_text"));

			ImageView ivFtbCrearGo = (ImageView)v.findViewById(R.id.inc_micuenta_conectar_iv_ftb_iv_creargo);
			ivFtbCrearGo.setImageResource(R.drawable.button_ftbaccount_connect);
			// The listener is chosen when the tab is built. A linked account opens its management
			// page in an external browser; an unlinked one opens the in-app web view to create or
			// link the account.
			ivFtbCrearGo.setOnClickListener(isFtbVinculado ? new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("android.intent.action.VIEW");
					// The id is re-read at click time and appended as a query parameter; with
					// id_ftb 512 the URL ends in "&identificador=512".
					intent.setData(Uri.parse(Config.config_url_ftbaccount+"&identificador="+Data.getInstance(Usuario.getInstance().getConnectionInfo()).getJSONObject("3").getInt("id_ftb").toInt()));
					startActivity(intent);
				}
			} : new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadConectarFtbAccount();
				}
			});
			((TextView)v.findViewById(R.id.inc_micuenta_conectar_iv_ftb_tv_creargo)).setText(Lang.get("mi_cuenta", isFtbVinculado ? "ftb_account_btn2" : "conectar"));

			final TextView tvFtbValidado = (TextView)v.findViewById(R.id.inc_micuenta_conectar_tv_ftb_validado_vinc);
			// The warning shows only when the account is linked but not validated. An unlinked
			// account shows the reward text instead.
			tvFtbValidado.setVisibility(isFtbVinculado && !isFtbEmailValidado ? View.VISIBLE : View.GONE);

			if(isFtbVinculado){
				// Fetches the linked account's profile. The handler waits for a message whose
				// bundle has "fin" true, then replaces the description with the profile's "nick".
				// The getActivity check skips the update if the fragment has been detached by
				// then.
				Handler h = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Bundle b = msg.getData();
						if(b != null){
							if(b.getBoolean("fin", false)){
								if(getActivity() != null) {
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if(tvFtbDesc != null)
												tvFtbDesc.setText(Data.getInstance(UsuarioGraph.getInstance().getFtbGraph()).getString("nick").toString());
										}
									});
								}
							}
						}
					}
				};
				UsuarioGraph.getInstance().updateFtbGraph(h);
			}

			// The text starts with two spaces and the image span covers character 0. The warning
			// icon therefore replaces the first space, and the second separates it from the
			// message.
			ImageSpan imgSpan = new ImageSpan(getActivity(), R.drawable.alert_email_novalidado);
			SpannableString spanString = new SpannableString("  "+Lang.get("mi_cuenta", "no_validado"));
			spanString.setSpan(imgSpan, 0, 1, 0);
			tvFtbValidado.setText(spanString);

			JSONObject jFb = Data.getInstance(ci).getJSONObject("2").toJSONObject();
			// Facebook counts as linked when "id_fb" is non-zero. There is no validation check for
			// it, so the icon, the reward text and the connect row depend on that alone.
			boolean isFbVinculado = Data.getInstance(jFb).getInt("id_fb").toInt() != 0;
			((ImageView)v.findViewById(R.id.inc_micuenta_conectar_iv_fb)).setImageResource(isFbVinculado ? R.drawable.facebook_connect : R.drawable.facebook_disconnect);
			if(!isFbVinculado)
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.facebook_disconnect_"+Config.id_equipo+".png"), (ImageView)v.findViewById(R.id.inc_micuenta_conectar_iv_fb), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			
			TextView tvFbEscudosGratis = (TextView)v.findViewById(R.id.inc_micuenta_conectar_tv_fb_escudos_gratis_vinc);
			tvFbEscudosGratis.setText(Lang.get("mi_cuenta", "free_shields").replace("$$$", Functions.formatearNumero(Data.getInstance(jFb).getInt("escudos").toInt())));
			tvFbEscudosGratis.setVisibility(isFbVinculado ? View.GONE : View.VISIBLE);
			
			((TextView)v.findViewById(R.id.inc_micuenta_conectar_tv_fb_title)).setText(Lang.get("mi_cuenta", "fb_connect"));

			final TextView tvFbDesc = (TextView)v.findViewById(R.id.inc_micuenta_conectar_tv_fb_desc_vinc);
			tvFbDesc.setText(Lang.get("mi_cuenta", "fb_text"));

			ImageView ivFbCrear = (ImageView)v.findViewById(R.id.inc_micuenta_conectar_iv_fb_iv_crear);
			ivFbCrear.setImageResource(R.drawable.button_fb_connect);
			ivFbCrear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadConectarFb();
				}
			});
			((TextView)v.findViewById(R.id.inc_micuenta_conectar_iv_fb_tv_crear)).setText(Lang.get("mi_cuenta", "conectar"));

			// The connect row is hidden once linked. The description is then replaced by the
			// "name" field of the Facebook graph through the handler below.
			v.findViewById(R.id.inc_micuenta_conectar_iv_fb_rl_crear).setVisibility(isFbVinculado ? View.GONE : View.VISIBLE);
			
			if(isFbVinculado){				
				Handler h = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Bundle b = msg.getData();
						if(b != null){
							if(b.getBoolean("fin", false)){
								if(getActivity() != null){
									getActivity().runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if(tvFbDesc != null)
												tvFbDesc.setText(Data.getInstance(UsuarioGraph.getInstance().getFbGraph()).getString("name").toString());
										}
									});
								}
							}					
						}
					}
				};
				UsuarioGraph.getInstance().updateFbGraph(h);
			}
			
			// Declared final because the button listener passes it to validarYCambiarEmail, which
			// reads its "optin" value.
			final JSONObject jEmail = Data.getInstance(ci).getJSONObject("1").toJSONObject();
			// Email counts as linked when the stored address is non-empty, and as validated when
			// "validado" is 1.
			boolean isEmailVinculado = Data.getInstance(jEmail).getString("email").toString().length() > 0;
			boolean isEmailEmailValidado = (Data.getInstance(Usuario.getInstance().getConnectionInfo()).getJSONObject("1").getInt("validado").toInt() == 1);
			final EditText etMail = (EditText)v.findViewById(R.id.inc_micuenta_conectar_et_email_mail);
			etMail.setHint(Lang.get("mi_cuenta", "escribe_email"));
			
			etMail.setVisibility(isEmailVinculado ? View.GONE : View.VISIBLE);
			((ImageView)v.findViewById(R.id.inc_micuenta_conectar_iv_email)).setImageResource(isEmailVinculado && isEmailEmailValidado || Data.getInstance(jEmail).getInt("escudos").toInt() == 0 ? R.drawable.email_connect : R.drawable.email_disconnect);
			// The connected icon is used when the email is linked and validated, or when the email
			// reward is 0 shields; otherwise the team-specific disconnected image is loaded.
			// Example: an unlinked email with a 0 reward shows the connected icon and hides the
			// reward text.
			if((!isEmailVinculado || !isEmailEmailValidado) && Data.getInstance(jEmail).getInt("escudos").toInt() != 0)
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.email_disconnect_"+Config.id_equipo+".png"), (ImageView)v.findViewById(R.id.inc_micuenta_conectar_iv_email), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

			((TextView)v.findViewById(R.id.inc_micuenta_conectar_tv_email_title)).setText(Lang.get("soporte", "email"));
			
			TextView tvEmailEscudosGratis = (TextView)v.findViewById(R.id.inc_micuenta_conectar_tv_email_escudos_gratis_vinc);
			tvEmailEscudosGratis.setText(Lang.get("mi_cuenta", "free_shields").replace("$$$", Functions.formatearNumero(Data.getInstance(jEmail).getInt("escudos").toInt())));
			tvEmailEscudosGratis.setVisibility((isEmailVinculado && isEmailEmailValidado) || Data.getInstance(jEmail).getInt("escudos").toInt() == 0 ? View.GONE : View.VISIBLE);

			final TextView tvEmailValidado = (TextView)v.findViewById(R.id.inc_micuenta_conectar_tv_email_validado_vinc);
			tvEmailValidado.setVisibility(isEmailVinculado && !isEmailEmailValidado ? View.VISIBLE : View.GONE);
			ImageSpan imgSpanEmail = new ImageSpan(getActivity(), R.drawable.alert_email_novalidado);
			SpannableString spanStringEmail = new SpannableString("  "+Lang.get("mi_cuenta", "no_validado"));
			spanStringEmail.setSpan(imgSpanEmail, 0, 1, 0);
			tvEmailValidado.setText(spanStringEmail);
			
			final TextView tvEmailDesc = (TextView)v.findViewById(R.id.inc_micuenta_conectar_tv_email_desc_vinc);
			tvEmailDesc.setText(Usuario.getInstance().getEmail());
			tvEmailDesc.setVisibility(isEmailVinculado ? View.VISIBLE : View.GONE);
			
			((TextView)v.findViewById(R.id.inc_micuenta_conectar_iv_email_tv_crear)).setText(Lang.get("mi_cuenta", isEmailVinculado ? "cambiar" : "conectar"));
			final ImageView ivOptin1 = (ImageView)v.findViewById(R.id.inc_micuenta_conectar_iv_optin1);
			final ImageView ivOptin2 = (ImageView)v.findViewById(R.id.inc_micuenta_conectar_iv_optin2);
			// The same button has two steps. While the edit field is hidden, a tap hides the
			// current address and shows the field filled with it. Once the field is visible, a tap
			// validates and sends it. An unlinked email starts with the field visible, so its
			// first tap sends.
			v.findViewById(R.id.inc_micuenta_conectar_iv_email_iv_crear).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(etMail.getVisibility() == View.VISIBLE){
						validarYCambiarEmail(jEmail, etMail, ivOptin1, ivOptin2);
					}else{
						tvEmailDesc.setVisibility(View.GONE);
						etMail.setText(Usuario.getInstance().getEmail());
						etMail.setVisibility(View.VISIBLE);
					}
				}
			});
			
			//OPTINS
			int optin_value = Data.getInstance(jEmail).getInt("optin").toInt();
			// The opt-in box is hidden when opt-ins are off in Config or the user's stored value
			// is -1. Otherwise the value sets the two ticks: 0 both off, 1 only the first, 2 only
			// the second, any other value both on.
			if(Config.config_optin == 0 || optin_value == -1){
				v.findViewById(R.id.inc_micuenta_conectar_ll_optins).setVisibility(View.GONE);
			}else{
				if(Config.config_optin != 0){
					v.findViewById(R.id.inc_micuenta_conectar_ll_optins).setVisibility(View.VISIBLE);

					//marcar los optins en base a su valor
					if(optin_value == 0){
						// Each tick's state lives in its tag as 1 or 0. The click listeners flip
						// it and validarYCambiarEmail reads it.
						ivOptin1.setTag(0); ivOptin1.setImageResource(R.drawable.account_opt_in_off);
						ivOptin2.setTag(0); ivOptin2.setImageResource(R.drawable.account_opt_in_off);
					}else if(optin_value == 1){
						ivOptin1.setTag(1); ivOptin1.setImageResource(R.drawable.account_opt_in_on);
						ivOptin2.setTag(0); ivOptin2.setImageResource(R.drawable.account_opt_in_off);
					}else if(optin_value == 2){
						ivOptin1.setTag(0); ivOptin1.setImageResource(R.drawable.account_opt_in_off);
						ivOptin2.setTag(1); ivOptin2.setImageResource(R.drawable.account_opt_in_on);
					}else{
						ivOptin1.setTag(1); ivOptin1.setImageResource(R.drawable.account_opt_in_on);
						ivOptin2.setTag(1); ivOptin2.setImageResource(R.drawable.account_opt_in_on);
					}
				}
			}
			
			//si se pulsan los optins cambiar su estado
			ivOptin1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View vv) {
					// Flips the tag between 1 and 0 and swaps the image to match. The new state
					// reaches the server only when the email is next submitted.
					boolean isOldChecked = Integer.parseInt(vv.getTag().toString()) == 1 ? true : false;
					boolean isChecked = isOldChecked ? false : true;
					
					vv.setTag(isChecked ? 1 : 0);
					((ImageView)vv).setImageResource(isChecked ? R.drawable.account_opt_in_on  : R.drawable.account_opt_in_off);
				}
			});
			ivOptin2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View vv) {
					boolean isOldChecked = Integer.parseInt(vv.getTag().toString()) == 1 ? true : false;
					boolean isChecked = isOldChecked ? false : true;
					
					vv.setTag(isChecked ? 1 : 0);
					((ImageView)vv).setImageResource(isChecked ? R.drawable.account_opt_in_on  : R.drawable.account_opt_in_off);
				}
			});
			
			//y su texto
			((TextView)v.findViewById(R.id.inc_micuenta_conectar_tv_optin1)).setText(Lang.get("mi_cuenta", "optin1"));
			((TextView)v.findViewById(R.id.inc_micuenta_conectar_tv_optin2)).setText(Lang.get("mi_cuenta", "optin2"));

			//presionar pagina de vincular con facebook
			if(isLanzarFacebookConnect){ // lanzar directamente el flujo para vincular con facebook
				// Each flag is cleared before posting, so rebuilding this tab does not launch the
				// flow again. Posting delays the launch until after the current UI work.
				isLanzarFacebookConnect = false;
				v.post(new Runnable() {
					@Override
					public void run() {
						loadConectarFb();
					}
				});
			}
			if(isLanzarFTB){ // lanzar directamente el flujo para vincular con ftb
				isLanzarFTB = false;
				v.post(new Runnable() {
					@Override
					public void run() {
						loadConectarFtbAccount();
					}
				});
			}			
			
			// Stored only after everything is bound, so a failed inflation leaves the slot null
			// and the next visit tries again.
			vHosts[0] = v;
		}
	}
	
	/**
	 * An invalid address gets an error message and nothing is sent. A valid one goes into a JSON
	 * object under "email". When opt-ins are enabled and the stored value is not negative, the two
	 * tick tags are added as "optin1" and "optin2". On success the tab is rebuilt, which reloads
	 * the email state.
	 */
	private void validarYCambiarEmail(JSONObject jEmail, EditText etMail, ImageView ivOptin1, ImageView ivOptin2){
		if(etMail != null) {
			String email = etMail.getEditableText().toString();
			if (!Functions.isValidEmail(email)) {
				loadErrorConMensaje(Lang.get("mi_cuenta", "email_ko"));
			} else {		//email válido, a preguntar al server que hacer con ello
				try {
					JSONObject j = new JSONObject();
					j.put("email", email);
					if (Config.config_optin != 0 && Data.getInstance(jEmail).getInt("optin").toInt() >= 0) {
						int optin1_value = Integer.parseInt(ivOptin1.getTag().toString());
						int optin2_value = Integer.parseInt(ivOptin2.getTag().toString());

						j.put("optin1", optin1_value);
						j.put("optin2", optin2_value);
					}

					// Runs after the request finishes. Rebuilding on success shows the new address
					// and its validation state.
					Runnable rCambiar = new Runnable() {
						@Override
						public void run() {
							if(!isErrorManager()) {
								refreshTabbar();
							}
						}
					};
					ConnectToServerAsyncTask cambiarAT = new ConnectToServerAsyncTask();
					// The JSON text is URL-encoded into "datos". "tipo=1" marks the email
					// connection, the same number as its connection-info key.
					cambiarAT.execute(new Connect_Holder("mi_cuenta.php", "op=conectar&datos=" + Uri.encode(j.toString()) + "&tipo=1", 2, null, rCambiar));

				} catch (JSONException e) {
				}
			}
		}
	}
	
	/**
	 * Builds the personal-data tab. Country and language pickers apply a change on the server as
	 * soon as a new item is picked. Buttons open the legal pages, and a last button either logs
	 * out or deletes the account.
	 */
	private void loadMisDatos(){
		// Reset on every rebuild so the callback produced while the spinners are set up again is
		// ignored by the listeners below.
		isFirstTimeAdapterPais = true;
		isFirstTimeAdapterIdioma = true;		
		
		//Spinner País
		if(dataAdapterPais == null){
			//cargar los datos en el Spinner
			lPaises = new ArrayList<Pais>();
			// The adapter lists are built once, in the iteration order of Config.paises and
			// Config.idiomas, and reused on later visits.
			Iterator<Entry<String, Pais>> it = Config.paises.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<String, Pais> pairs = it.next();		        
		        lPaises.add(pairs.getValue());
		    }
		    dataAdapterPais = new ArrayAdapter<Pais>(getActivity(), R.layout.item_textview_spinner, lPaises);
		    dataAdapterPais.setDropDownViewResource (android.R.layout.simple_spinner_dropdown_item);
		}
		
		//Spinner Idioma
		if(dataAdapterIdioma == null){
			//cargar los datos en el Spinner
			lIdiomas = new ArrayList<Idioma>();
			Iterator<Entry<String, Idioma>> it = Config.idiomas.entrySet().iterator();	    
		    while (it.hasNext()) {
		        Map.Entry<String, Idioma> pairs = it.next();
		        lIdiomas.add(pairs.getValue());
		    }
		    dataAdapterIdioma = new ArrayAdapter<Idioma>(getActivity(), R.layout.item_textview_spinner, lIdiomas);
		    dataAdapterIdioma.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		
		View v;
		if(vHosts[1] != null) v = vHosts[1];
		else v = Layer.inflar(getActivity(), R.layout.inc_micuenta_misdatos, null, false);
		
		if(v != null){
			//Pais
			((TextView)v.findViewById(R.id.inc_micuenta_misdatos_tv_pais)).setText(Lang.get("mi_cuenta", "pais")+":");
			final TextView tvPaisValue = (TextView)v.findViewById(R.id.inc_micuenta_misdatos_tv_pais_value);
			tvPaisValue.setText(Usuario.getInstance().getPais());
			final Spinner spPais = (Spinner) v.findViewById(R.id.inc_micuenta_misdatos_sp_pais);
			spPais.setAdapter(dataAdapterPais);
			// A new listener replaces the old one on each rebuild, so its Runnable uses the
			// current tvPaisValue.
			spPais.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, final int pos, long id) {
					//la primera llamada llega sin que el usuario haya seleccionado nada
					if(isFirstTimeAdapterPais == true){
						isFirstTimeAdapterPais = false;
					}else{
						// Runs after the server request. The shown country name changes to the
						// picked item only if no error was reported, so a failure leaves the old
						// name.
						Runnable rCambiarPais = new Runnable() {
							@Override
							public void run() {
								if(!isErrorManager()){
									tvPaisValue.setText(lPaises.get(pos).getNombre());
								}
							}
						};
						ConnectToServerAsyncTask cambiarPaisAT = new ConnectToServerAsyncTask();
						// The country is sent by its abbreviation. pos indexes lPaises because
						// that list backs the adapter.
						cambiarPaisAT.execute(new Connect_Holder("mi_cuenta.php", "op=cambiar_pais&pais=" +  lPaises.get(pos).getAbreviatura() , 2, null, rCambiarPais));
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
			Button btPais = (Button)v.findViewById(R.id.inc_micuenta_misdatos_bt_pais);
			btPais.setText(Lang.get("mi_cuenta", "cambiar"));		
			// Moves the spinner to the user's current country, found by abbreviation through
			// getPaisPosition.
			spPais.setSelection(getPaisPosition(Usuario.getInstance().getPaisAbreviatura()));
			btPais.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					spPais.performClick();
				}
			});
			
			//Idioma
			((TextView)v.findViewById(R.id.inc_micuenta_misdatos_tv_idioma)).setText(Lang.get("mi_cuenta", "idioma")+":");
			final TextView tvIdiomaValue = (TextView)v.findViewById(R.id.inc_micuenta_misdatos_tv_idioma_value);
			// The current language is looked up in Config.idiomas by the user's language key. The
			// same key locates the adapter position a few lines below.
			tvIdiomaValue.setText(Config.idiomas.get(Usuario.getInstance().getIdioma()).getNombre());
			final Spinner spIdioma = (Spinner) v.findViewById(R.id.inc_micuenta_misdatos_sp_idioma);
			spIdioma.setAdapter(dataAdapterIdioma);			
			spIdioma.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parentView, View selectedItemView, final int pos, long id) {
					//la primera llamada llega sin que el usuario haya seleccionado nada
					if(isFirstTimeAdapterIdioma == true){
						isFirstTimeAdapterIdioma = false;
					}else{
						Runnable rCambiarIdioma = new Runnable() {
							@Override
							public void run() {
								if(!isErrorManager()){
									// Unlike the country, the shown name is re-read from Usuario's
									// language after the request rather than taken from the picked
									// item.
									tvIdiomaValue.setText(Config.idiomas.get(Usuario.getInstance().getIdioma()).getNombre());
								}
							}
						};
						ConnectToServerAsyncTask cambiarIdiomaAT = new ConnectToServerAsyncTask();
						// The language is sent by its locale value.
						cambiarIdiomaAT.execute(new Connect_Holder("mi_cuenta.php", "op=cambiar_idioma&idioma=" +  lIdiomas.get(pos).getLocale() , 2, null, rCambiarIdioma));
					}					
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			Button btIdioma = (Button)v.findViewById(R.id.inc_micuenta_misdatos_bt_idioma);
			btIdioma.setText(Lang.get("mi_cuenta", "cambiar"));		
			// The position is found because lIdiomas holds the same objects taken from
			// Config.idiomas.
			spIdioma.setSelection(dataAdapterIdioma.getPosition(Config.idiomas.get(Usuario.getInstance().getIdioma())));
			btIdioma.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					spIdioma.performClick();
				}
			});
			
			//Condiciones de uso
			((TextView)v.findViewById(R.id.inc_micuenta_misdatos_tv_condicionesdeuso)).setText(Lang.get("comun", "aviso_legal"));
			Button btCondiciones = (Button)v.findViewById(R.id.inc_micuenta_misdatos_bt_condicionesdeuso);
			btCondiciones.setText(Lang.get("comun", "ver"));
			btCondiciones.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each legal-text button opens Ayuda with its own "tipo": 3 for terms of use,
					// 2 for the privacy policy and 1 for the prize rules.
					Ayuda ay = new Ayuda();
					Bundle b = new Bundle();
					b.putInt("tipo", 3);
					ay.setArguments(b);
					miInterfaz.cambiarDeFragment(ay);
				}
			});

			//Política de privacidad
			((TextView)v.findViewById(R.id.inc_micuenta_misdatos_tv_politica)).setText(Lang.get("comun", "politica_privacidad"));
			Button btPolitica = (Button)v.findViewById(R.id.inc_micuenta_misdatos_bt_politica);
			btPolitica.setText(Lang.get("comun", "ver"));
			btPolitica.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Ayuda ay = new Ayuda();
					Bundle b = new Bundle();
					b.putInt("tipo", 2);
					ay.setArguments(b);
					miInterfaz.cambiarDeFragment(ay);
				}
			});

			//Bases premio
			((TextView)v.findViewById(R.id.inc_micuenta_misdatos_tv_bases)).setText(Lang.get("comun", "bases_premios"));
			Button btBases = (Button)v.findViewById(R.id.inc_micuenta_misdatos_bt_bases);
			btBases.setText(Lang.get("comun", "ver"));
			btBases.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Ayuda ay = new Ayuda();
					Bundle b = new Bundle();
					b.putInt("tipo", 1);
					ay.setArguments(b);
					miInterfaz.cambiarDeFragment(ay);
				}
			});

			//Log Out
			JSONObject ci = Usuario.getInstance().getConnectionInfo();
			JSONObject jFtb = Data.getInstance(ci).getJSONObject("3").toJSONObject();
			JSONObject jFb = Data.getInstance(ci).getJSONObject("2").toJSONObject();
			// Logout is offered when either the ftb or the Facebook account is linked. With both
			// ids 0, the same button shows the delete-account label and opens doDelete.
			boolean isLogout = Data.getInstance(jFtb).getInt("id_ftb").toInt() != 0;
			isLogout |= Data.getInstance(jFb).getInt("id_fb").toInt() != 0;

			if(isLogout){
				((TextView)v.findViewById(R.id.inc_micuenta_misdatos_tv_logoutsession)).setText(Lang.get("mi_cuenta", "cerrar_ses"));
				v.findViewById(R.id.inc_micuenta_misdatos_iv_logoutsession).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doLogout();
					}
				});
			}else{
				((TextView)v.findViewById(R.id.inc_micuenta_misdatos_tv_logoutsession)).setText(Lang.get("mi_cuenta", "borrar_cuenta"));
				v.findViewById(R.id.inc_micuenta_misdatos_iv_logoutsession).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doDelete();
					}
				});
			}
			vHosts[1] = v;
		}
	}
	
	/**
	 * Logs out in two stages. First comes the server logout request. If it reports no error, the
	 * Facebook session is closed on a background thread. The result returns to a Handler that ends
	 * the transition state and calls reiniciar only when that step did not throw.
	 */
	private void doLogout(){
		Runnable logoutRun = new Runnable() {
			@Override
			public void run() {
				if(!isErrorManager()){	
					// The background thread reports to this Handler through a message carrying the
					// "logout" flag.
					final Handler h = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							final boolean  logout = msg.getData().getBoolean("logout");

							miInterfaz.setTransition(false);

							if(logout){
								miInterfaz.reiniciar();
							}
						}
					};

					// The transition state is turned on before the thread starts and turned off in
					// the handler whatever the outcome.
					miInterfaz.setTransition(true);
					new Thread(
							new Runnable() {
								@Override
								public void run() {
									final Message msg = new Message();
									// The Facebook logout does network I/O, hence its own thread.
									// Either exception sends "logout" false, and the finally block
									// makes sure the handler always gets a message.
									try {
										//logout de Facebook
										if(Login.facebook!=null)
											Login.facebook.logout(getActivity());

										msg.getData().putBoolean("logout", true);
									} catch (MalformedURLException e) {
										e.printStackTrace();
										msg.getData().putBoolean("logout", false);
									} catch (IOException e) {
										e.printStackTrace();
										msg.getData().putBoolean("logout", false);
									}
									finally{
										h.sendMessage(msg);
									}
								}
							}).start();
				}
			}
		};
		ConnectToServerAsyncTask logoutAT = new ConnectToServerAsyncTask();
		logoutAT.execute(new Connect_Holder("usuario_logout.php", null, 2, null, logoutRun));
	}
	
	/**
	 * Shows a confirmation layer before deleting the account. Cancel only removes the layer.
	 * Confirm sends the deletion request; its callback removes the layer and restarts the app if
	 * no error was reported.
	 */
	private void doDelete(){
		View vborrar = Layer.inflar(getActivity(), R.layout.inc_alerta_confirmacion, null, false);
		if(vborrar != null) {
			vborrar.setId(R.layout.inc_alerta_confirmacion);

			((ImageView) vborrar.findViewById(R.id.inc_alerta_confirmacion_iv)).setImageResource(R.drawable.alert_trash);
			((TextView) vborrar.findViewById(R.id.inc_alerta_confirmacion_ok)).setBackgroundResource(R.drawable.button_deleteaccount);
			((TextView) vborrar.findViewById(R.id.inc_alerta_confirmacion_tv_msg)).setText(Lang.get("alertas", "borrar_cuenta"));
			((TextView) vborrar.findViewById(R.id.inc_alerta_confirmacion_cancel)).setText(Lang.get("comun", "salir"));
			vborrar.findViewById(R.id.inc_alerta_confirmacion_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion);
				}
			});
			((TextView) vborrar.findViewById(R.id.inc_alerta_confirmacion_ok)).setText(Lang.get("comun", "borrar"));
			vborrar.findViewById(R.id.inc_alerta_confirmacion_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog stays up while the request runs, and the callback removes it
					// whatever the result.
					Runnable borrarRun = new Runnable() {
						@Override
						public void run() {
							miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion);
							if(!isErrorManager()){
								miInterfaz.reiniciar();
							}
						}
					};
					ConnectToServerAsyncTask borrarAT = new ConnectToServerAsyncTask();
					borrarAT.execute(new Connect_Holder("usuario_baja.php", null, 2, null, borrarRun));
				}
			});

			miInterfaz.setLayer(vborrar);
		}
	}
	
	
	
	/**
	 * Builds the alerts tab: six toggles, each stored per user in the default shared preferences
	 * and handled by the shared occlCambio listener.
	 */
	private void loadAlertas(){
		View v;
		if(vHosts[2] != null) v = vHosts[2];
		else v = Layer.inflar(getActivity(), R.layout.inc_micuenta_alertas, null, false);
		
		if(v != null){
			((TextView)v.findViewById(R.id.inc_micuenta_alertas_tv_energia)).setText(Lang.get("mi_cuenta", "energia_completa"));
			ToggleButton tbEnergia = ((ToggleButton)v.findViewById(R.id.inc_micuenta_alertas_tb_energia));
			// The state is set before the listener is attached, so loading the stored value does
			// not run the save and reschedule logic. On a reused view the old listener is still
			// attached, but the value set matches the stored one, so no change is reported.
			tbEnergia.setChecked(isTbChecked(tbEnergia));
			tbEnergia.setOnCheckedChangeListener(occlCambio);
			
			((TextView)v.findViewById(R.id.inc_micuenta_alertas_tv_mejora)).setText(Lang.get("mi_cuenta", "fin_mejora_jugadores"));
			ToggleButton tbMejora = ((ToggleButton)v.findViewById(R.id.inc_micuenta_alertas_tb_mejora));
			tbMejora.setChecked(isTbChecked(tbMejora));
			tbMejora.setOnCheckedChangeListener(occlCambio);
			
			((TextView)v.findViewById(R.id.inc_micuenta_alertas_tv_entrenamiento)).setText(Lang.get("mi_cuenta", "fin_entrenamiento"));
			ToggleButton tbEntrenamiento = ((ToggleButton)v.findViewById(R.id.inc_micuenta_alertas_tb_entrenamiento));
			tbEntrenamiento.setChecked(isTbChecked(tbEntrenamiento));
			tbEntrenamiento.setOnCheckedChangeListener(occlCambio);
			
			((TextView)v.findViewById(R.id.inc_micuenta_alertas_tv_ligas)).setText(Lang.get("mi_cuenta", "info_ligas"));
			ToggleButton tbLigas = ((ToggleButton)v.findViewById(R.id.inc_micuenta_alertas_tb_ligas));
			tbLigas.setChecked(isTbChecked(tbLigas));
			tbLigas.setOnCheckedChangeListener(occlCambio);
			
			((TextView)v.findViewById(R.id.inc_micuenta_alertas_tv_socios)).setText(Lang.get("mi_cuenta", "info_socios"));
			ToggleButton tbSocios = ((ToggleButton)v.findViewById(R.id.inc_micuenta_alertas_tb_socios));
			tbSocios.setChecked(isTbChecked(tbSocios));
			tbSocios.setOnCheckedChangeListener(occlCambio);
			
			((TextView)v.findViewById(R.id.inc_micuenta_alertas_tv_subastas)).setText(Lang.get("mi_cuenta", "info_subastas"));
			ToggleButton tbSubastas = ((ToggleButton)v.findViewById(R.id.inc_micuenta_alertas_tb_subastas));
			tbSubastas.setChecked(isTbChecked(tbSubastas));
			tbSubastas.setOnCheckedChangeListener(occlCambio);
			
			vHosts[2] = v;
		}
	}
	
	/**
	 * Opens the ftb account page in a web-view layer. When the page reports success through the
	 * "Android" JavaScript interface, the handler closes the layer and clears cookies. It then
	 * checks the returned JSON and sends it to the server as an "op=conectar" request with
	 * "tipo=3".
	 */
	private void loadConectarFtbAccount(){
		final View wv = Layer.inflar(getActivity(), R.layout.inc_webview, miInterfaz.getParentViewContainer(), false);
		
		if(wv != null) {
			wv.setId(R.layout.inc_webview);

			wv.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_webview);
				}
			});

			// Created here on the UI thread, so handleMessage runs there even though
			// WebAppInterface is called on the web view's own background thread.
			final Handler h = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					boolean  convertido = msg.getData().getBoolean("convertido");
					
					if(convertido){
						miInterfaz.removeLayerById(R.layout.inc_webview);

						// Cookies are switched off and cleared after the page reports success, so
						// the shared cookie store keeps nothing from this page.
						CookieManager cookieManager = CookieManager.getInstance();
						cookieManager.setAcceptCookie(false);
						cookieManager.removeAllCookie();
						
						miInterfaz.removeLayerById(R.layout.inc_webview);
						String s = msg.getData().getString("convertido_datos");
						
						JSONObject j = new JSONObject();
						try {
							// Text that is not valid JSON ends the handler with no message and no
							// request.
							j = new JSONObject(s);
						} catch (JSONException e1) {return;}
						
						// Stored in the inherited receivedData before isErrorManager is asked, so
						// the check below works on the page's result.
						receivedData = j;
						
						if(isErrorManager())
							errorManager();
						else{
							// Once the server accepts the link, the tab is rebuilt to show it.
							final Runnable rConectar = new Runnable() {
								@Override
								public void run() {
									if(!isErrorManager()){
										miInterfaz.removeLayerById(R.layout.inc_alerta_login_50_escudos);//llega el primer escudo, x si acaso quitarlo

										refreshTabbar();
									}
								}
							};

							final ConnectToServerAsyncTask conectarAT = new ConnectToServerAsyncTask();
							final String post = "lic="+Config.lic+"&op=conectar&datos="+Uri.encode(s)+"&tipo="+3;
							// A status of K_ERROR_CUSTOM_4 with a non-empty "premio" shows a prize
							// alert with that HTML text, and the link is sent only when the user
							// taps continue. In every other case the link is sent at once.
							if(Data.getInstance(j).getInt("status").toInt() == StatusCode.K_ERROR_CUSTOM_4){
								String premio = Data.getInstance(j).getString("premio").toString();
								if(premio.length() > 0){
									View v = Layer.inflar(getActivity(), R.layout.inc_alerta_login_50_escudos, null, false);
									// If the prize alert cannot be inflated, the link request is
									// sent at once rather than dropped.
									if(v == null)conectarAT.execute(new Connect_Holder("mi_cuenta.php", post, 2, null, rConectar));
									else{
										v.setId(R.layout.inc_alerta_login_50_escudos);

										((TextView)v.findViewById(R.id.inc_alerta_login_50_escudos_tv_premio)).setText(Html.fromHtml(premio));
										((TextView)v.findViewById(R.id.inc_alerta_login_50_escudos_tv_continuar)).setText(Lang.get("comun", "btn_aceptar"));
										v.findViewById(R.id.inc_alerta_login_50_escudos_tv_continuar).setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// A fresh task is created here, because conectarAT
												// is not executed on this path.
												new ConnectToServerAsyncTask().execute(new Connect_Holder("mi_cuenta.php", post, 2, null, rConectar));
											}
										});

										miInterfaz.setLayer(v);
									}
								}else conectarAT.execute(new Connect_Holder("mi_cuenta.php", post, 2, null, rConectar));
							}else conectarAT.execute(new Connect_Holder("mi_cuenta.php", post, 2, null, rConectar));
						}
					}
				}
			};
			
			WebView w = (WebView) wv.findViewById(R.id.inc_webview_wv);
			// The page calls creationSuccess through the object registered as "Android".
			// JavaScript is enabled below so the page can reach it.
			w.addJavascriptInterface(new WebAppInterface(getActivity(), h), "Android");
			// A plain WebViewClient keeps link navigation inside this view instead of handing it
			// to another app.
			w.setWebViewClient(new WebViewClient());
			w.setInitialScale(90);			
			w.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			w.getSettings().setSaveFormData(true);
			w.getSettings().setSavePassword(false);
			w.getSettings().setJavaScriptEnabled(true);
			w.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
			w.getSettings().setLightTouchEnabled(true);				
			// The same Config URL is also the base of the management link used once the account is
			// linked.
			w.loadUrl(Config.config_url_ftbaccount); 
			
			miInterfaz.setLayer(wv);
		}
	}
	
	/**
	 * Starts Facebook login with the shared Login.facebook client, creating it on first use.
	 * Errors and cancellation do nothing. On success the access token is copied to Config and the
	 * user's profile is fetched by GetFacebookUserInfoAT.
	 */
	private void loadConectarFb(){
		if(Login.facebook == null)
			Login.facebook = new Facebook(Config.config_facebook_api_key);
		
		Login.facebook.authorize(getActivity(), new String[] {"publish_stream", "email", "user_birthday", "user_location", "offline_access", "read_stream", "user_location"}, -87130097, new Facebook.DialogListener() {
			@Override public void onFacebookError(FacebookError e) {}
			@Override public void onError(DialogError e) {}
			@Override public void onComplete(Bundle values) {
				Config.facebook_accesstoken = Login.facebook.getAccessToken();
				new GetFacebookUserInfoAT().execute();
			}
			@Override public void onCancel() {}
		});
	}	
	
	/**
	 * Requests the "me" profile off the UI thread. Any exception yields null, and a null result
	 * ends the flow silently. The raw profile text goes to the server as "datos" with "tipo=2". If
	 * the server reports an error, the Facebook session is closed on a background thread;
	 * otherwise the tab is rebuilt.
	 */
	private class GetFacebookUserInfoAT extends AsyncTask<Void, Void, String>{
		public GetFacebookUserInfoAT() {}
		@Override protected void onPreExecute() {}
		@Override protected String doInBackground(Void... params) {
			String ret = null;
			try {
				ret = Login.facebook.request("me");
			} catch (Exception e) {}
			return ret;
		}
		@Override protected void onPostExecute(String result) {
			if(result != null){
				Functions.myLog("#FACEBOOK#", result);
				// Parsed only for logging. The request below sends the raw text, URL-encoded.
				JSONObject data = JSON.parse(result);
				Functions.myLog(data.toString());
	
				final Runnable rConectar = new Runnable() {
					@Override
					public void run() {
						if(isErrorManager()){
							//si el server ha dado error, cerrar la sesión de Facebook
							new Thread(
									new Runnable() {
										@Override
										public void run() {
											try {
												//logout de Facebook
												if(Login.facebook != null)
													Login.facebook.logout(getActivity());
											} catch (MalformedURLException e) {
												e.printStackTrace();
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									}).start();
						}
						else{
							refreshTabbar();
						}
					}
				};				
	
				ConnectToServerAsyncTask conectarAT = new ConnectToServerAsyncTask();
				// Like the web-view flow, the post carries the licence from Config.lic ahead of
				// the operation.
				String post = "lic="+Config.lic+"&op=conectar&datos="+Uri.encode(result)+"&tipo=2";
				conectarAT.execute(new Connect_Holder("mi_cuenta.php", post, 2, null, rConectar));
			}
		}
		@Override protected void onCancelled() {}
	}
		
	/**
	 * Linear search of lPaises by abbreviation. Returns the index, or -1 when no country matches.
	 * It reads lPaises, which loadMisDatos builds before calling it.
	 */
	private int getPaisPosition(String abr){
		Pais p;
		for(int i = 0; i<lPaises.size(); i++){
			p = lPaises.get(i);
			if(p.getAbreviatura().equals(abr)) return i;
		}
		return -1;
	}
	
	/**
	 * Each toggle maps to a preference key "push_<type>_<user id>", so settings are kept per user;
	 * user 42 reads "push_energia_42" for the energy toggle. A missing key or an unknown button id
	 * gives true, so alerts start on.
	 */
	private boolean isTbChecked(ToggleButton tb){
		boolean ret = true; //por defecto todos a ON
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if(tb.getId() == R.id.inc_micuenta_alertas_tb_energia)
			ret = p.getBoolean("push_energia_"+Usuario.getInstance().getUserId(), true);
		else if(tb.getId() == R.id.inc_micuenta_alertas_tb_mejora)
			ret = p.getBoolean("push_mejora_"+Usuario.getInstance().getUserId(), true);
		else if(tb.getId() == R.id.inc_micuenta_alertas_tb_entrenamiento)
			ret = p.getBoolean("push_entrenamiento_"+Usuario.getInstance().getUserId(), true);
		else if(tb.getId() == R.id.inc_micuenta_alertas_tb_ligas)
			ret = p.getBoolean("push_ligas_"+Usuario.getInstance().getUserId(), true);
		else if(tb.getId() == R.id.inc_micuenta_alertas_tb_socios)
			ret = p.getBoolean("push_socios_"+Usuario.getInstance().getUserId(), true);
		else if(tb.getId() == R.id.inc_micuenta_alertas_tb_subastas)
			ret = p.getBoolean("push_subastas_"+Usuario.getInstance().getUserId(), true);
			
		return ret;
	}
	
	/**
	 * Saves the new state under the key isTbChecked reads, using commit so the write completes
	 * before the next step. The first four types reschedule local alarms through GestorAlarmas
	 * with codes "3", "1", "2" and "4". The partner and auction types tell the server through
	 * config_push.php with tipo 1 or 2 and activo 1 or 0. GestorAlarmas then saves its JSON in
	 * every case.
	 */
	private CompoundButton.OnCheckedChangeListener occlCambio = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton tb, boolean isChecked) {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());

			if(tb.getId() == R.id.inc_micuenta_alertas_tb_energia){
				p.edit().putBoolean("push_energia_"+Usuario.getInstance().getUserId(), isChecked).commit();
				
				GestorAlarmas.getInstance().setAllPendingAlarms(miInterfaz.getScheduleClient(), "3");
			}else if(tb.getId() == R.id.inc_micuenta_alertas_tb_mejora){
				p.edit().putBoolean("push_mejora_"+Usuario.getInstance().getUserId(), isChecked).commit();
				
				GestorAlarmas.getInstance().setAllPendingAlarms(miInterfaz.getScheduleClient(), "1");
			}else if(tb.getId() == R.id.inc_micuenta_alertas_tb_entrenamiento){
				p.edit().putBoolean("push_entrenamiento_"+Usuario.getInstance().getUserId(), isChecked).commit();
				
				GestorAlarmas.getInstance().setAllPendingAlarms(miInterfaz.getScheduleClient(), "2");
			}else if(tb.getId() == R.id.inc_micuenta_alertas_tb_ligas){
				p.edit().putBoolean("push_ligas_"+Usuario.getInstance().getUserId(), isChecked).commit();
				
				GestorAlarmas.getInstance().setAllPendingAlarms(miInterfaz.getScheduleClient(), "4");
			}else if(tb.getId() == R.id.inc_micuenta_alertas_tb_socios){
				p.edit().putBoolean("push_socios_"+Usuario.getInstance().getUserId(), isChecked).commit();
				
				ConnectToServerAsyncTask toogleSociosAT = new ConnectToServerAsyncTask(true);	
				toogleSociosAT.execute(new Connect_Holder("config_push.php", "tipo=1&activo="+(isChecked ? 1 : 0), 0, null, null, 14));
			}else if(tb.getId() == R.id.inc_micuenta_alertas_tb_subastas){
				p.edit().putBoolean("push_subastas_"+Usuario.getInstance().getUserId(), isChecked).commit();
				
				ConnectToServerAsyncTask toogleSubastasAT = new ConnectToServerAsyncTask(true);	
				toogleSubastasAT.execute(new Connect_Holder("config_push.php", "tipo=2&activo="+(isChecked ? 1 : 0), 0, null, null, 14));
			}
			
			GestorAlarmas.getInstance().saveJson();
		}
	};
	
	/**
	 * Bridge object exposed to the web-view page. creationSuccess puts "convertido" true and the
	 * page's text under "convertido_datos" into a message, the keys the handler in
	 * loadConectarFtbAccount reads.
	 */
	public class WebAppInterface {
	    Context context;
	    Handler h;
	    
	    /** Instantiate the interface and set the context */
	    WebAppInterface(Context c, Handler h) {
	        context = c;
	        this.h = h;
	    }
	    
	    /**
	     * Only methods carrying this annotation can be called from the page's JavaScript on newer
	     * platform levels.
	     */
	    @JavascriptInterface
	    public void creationSuccess(String jsonString){
	    	Message msg = new Message();
			msg.getData().putBoolean("convertido", true);
			msg.getData().putString("convertido_datos", jsonString);
			h.sendMessage(msg);
	    }
	}
}
