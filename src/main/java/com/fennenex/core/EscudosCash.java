/*
 * Shows an in-game shop for buying either shield packs or cash packs, chosen by the "isEscudos"
 * argument, as a horizontal pager of purchasable items. loadData asks the server for the pack
 * list, and its success runnable builds the shield or cash layer from the returned "datos" array.
 * Buy buttons hand a product id to IabManager, which reports the outcome back through mHandler. On
 * a completed purchase, mHandler calls loadData again, so the layer is rebuilt with fresh
 * balances. The shield view can also offer a free entry that leads to Tapjoy and account-linking
 * options, and a megaprize item whose countdown is driven by the shared tMega timer.
 */
package com.fennenex.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.data.Promo;
import com.fennenex.data.Usuario;
import com.fennenex.iab.IabManager;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.imagedownloader.ImageOptions;
import com.fennenex.tools.Functions;
import com.fennenex.view.HorizontalPager;
import com.gameanalytics.android.GameAnalytics;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFullScreenAdNotifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class EscudosCash extends CommonFragment {
	/**
	 * Product id of the locally built free-shields entry; buy clicks on an item with this id open
	 * loadSelectorEscudosGratis instead of the purchase flow.
	 */
	private static final String GRATIS_PRODUCT_ID = "fm.realmadrid.pack0.shields";
	/**
	 * Rows for the current layer, cleared and refilled on every load; item i in the pager is built
	 * from list.get(i) until an inflation failure stops the loop.
	 */
	private List<Holder> list = new ArrayList<Holder>();
	private IabManager iabManager;
	/**
	 * Last shield item whose buy button was pressed; mHandler compares its product with the
	 * returned sku to decide whether the megaprize promo is reset. The cash view never sets it.
	 */
	private Holder hClicked;
	/**
	 * At most one countdown timer at a time; a new megaprize item cancels and replaces it, and
	 * onDestroyView cancels it for good.
	 */
	private Timer tMega;
	private boolean isEscudos;
	private boolean isScrollToOffer = false;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	// Only an empty layout is returned; the visible shop is pushed as a separate layer through
    	// miInterfaz.setLayer.
    	View base = inflater.inflate(R.layout.vacio, container, false);
        return base;
    }
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// The fragment must be created with arguments; a missing key reads as false.
    	isEscudos = getArguments().getBoolean("isEscudos");
    	isScrollToOffer = getArguments().getBoolean("isScrollToOffer");
    	loadListeners();		
        // mHandler is passed in so purchase results arrive as messages; setup starts before the
        // data request so the manager is being prepared while the list loads.
        iabManager = new IabManager(getActivity(), mHandler, Config.config_google_public_publisher_key);
        iabManager.setDebugLogging(false);
        iabManager.setIsEscudos(isEscudos);
        iabManager.startSetup();
        
        miInterfaz.setIabManager(iabManager);
		loadData();
    }
    
	private void loadListeners() {}
	
	/**
	 * Sends the shop request asynchronously; rSc runs on the response and either closes the
	 * fragment on an error or logs the balance change and builds the matching view.
	 */
	private void loadData() {
		Runnable rSc = new Runnable(){
			@Override
			public void run() {
				// isErrorManager comes from CommonFragment and decides, from the last response,
				// whether the shop can be shown.
				if(isErrorManager()){
					rscError.run();
					miInterfaz.finishFragment();
				} else {
		    		if(Config.config_game_analytics_abierto){
		    			if(isEscudos){
		    				// The logged value is the change since the stored old balance, e.g.
		    				// 150 shields now against 100 before gives 50.
		    				GameAnalytics.newDesignEvent("Pagos:Escudos", Usuario.getInstance().getEscudos() - Usuario.getInstance().getOldEscudos());		 
		    			} else {
		    				GameAnalytics.newDesignEvent("Pagos:Escudos", Usuario.getInstance().getPresupuesto() - Usuario.getInstance().getOldPresupuesto());	    				
		    			}
		    		}
		    		
		        	if(isEscudos)
		        		loadEscudosView();
		        	else
		        		loadCashView();
				}
			}
		};
		
		CommonFragment.ConnectToServerAsyncTask scAT = new CommonFragment.ConnectToServerAsyncTask();
		// The tipo parameter selects which pack list the server returns; rscError and rSc are the
		// error and success callbacks for this request.
		scAT.execute(new Connect_Holder("shieldcash.php", "op=dame_datos&tipo="+(isEscudos ? "shields" : "cash"), 2, rscError, rSc));
	}
	
	private void loadEscudosView(){
		// Removes any earlier shield layer first, so a reload after a purchase replaces it rather
		// than stacking a second copy; the id set below is what makes it findable.
		miInterfaz.removeLayerById(R.layout.tienda_shields);
		list.clear();
    	View v = Layer.inflar(getActivity(), R.layout.tienda_shields, null, false);
    	// Without an inflated layer there is nothing to show, so the fragment closes.
    	if(v == null) {
    		miInterfaz.finishFragment();
    		return;
    	}
    	
    	v.setId(R.layout.tienda_shields);
		((TextView)v.findViewById(R.id.tienda_shields_tv_comprar_escudos)).setText(Lang.get("shieldcash", "comprar_escudos"));
		((TextView)v.findViewById(R.id.tienda_shields_tv_escudos)).setText(Lang.get("comun", "escudos"));
		
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.android.personalizada.back_shieldcash_"+Config.id_equipo+".png"), (ImageView)v.findViewById(R.id.tienda_shields_iv_fondoback), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				miInterfaz.removeLayerById(R.layout.tienda_shields);
				miInterfaz.finishFragment();
			}
		});
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.ico_shield_"+Config.id_equipo+".png"), (ImageView)v.findViewById(R.id.tienda_shields_iv_shields), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		((TextView)v.findViewById(R.id.tienda_shields_tv_shields)).setText(Functions.formatearNumero(Usuario.getInstance().getEscudos()));
		
		
		final HorizontalPager parent = ((HorizontalPager)v.findViewById(R.id.tienda_shields_hp));
		parent.setFadingEdgeLength(60);
		// The pager is emptied and reset to page 0 before being refilled, because this method also
		// runs on every refresh.
		parent.removeAllViews();
		parent.setCurrentScreen(0, false);
		
		JSONArray datos = Data.getInstance(receivedData).getJSONArray("datos").toJSONArray();
		
		// An empty or missing list only hides the pager; the loop below also guards against null.
		if(datos == null || datos.length() == 0)
			parent.setVisibility(HorizontalPager.GONE);		
			
    	for(int i=0; datos != null && i<datos.length(); i++){
    		Holder h = new Holder();
    		JSONObject j = Data.getInstance(datos).getJSONObject(i).toJSONObject();
    		
    		h.product = Data.getInstance(j).getString("product").toString();
    		h.escudos = Data.getInstance(j).getInt("escudos").toInt();
    		h.imagen = Data.getInstance(j).getString("imagen").toString();
    		h.escudos_gratis = Data.getInstance(j).getInt("escudos_gratis").toInt();
    		h.nombre = Data.getInstance(j).getString("nombre").toString();
    		h.oferta = Data.getInstance(j).getInt("oferta").toInt() == 1;
    		h.popular = Data.getInstance(j).getInt("popular").toInt();
    		h.precio = Data.getInstance(j).getString("precio").toString();
    		h.cash = Data.getInstance(j).getInt("cash").toInt();
    		h.cash_gratis = Data.getInstance(j).getInt("cash_gratis").toInt();
    		
    		// Seconds left on the megaprize: the promo's time_megapremio minus the seconds elapsed
    		// since Promo was last updated, e.g. 3600 minus 600 s elapsed gives 3000.
    		int restante = (Data.getInstance(Promo.getInstance().getPromo()).getInt("time_megapremio").toInt() - (int)((System.currentTimeMillis() - Promo.getInstance().getLastUpdate())/1000));
    		// A pack becomes the megaprize only if its shield count equals the beginner pack size,
    		// the promo's button type is 0 and time remains.
    		if(Config.config_escudos_principiante == h.escudos && (Data.getInstance(Promo.getInstance().getPromo()).getInt("tipo_boton_escritorio").toInt()==0)
    				&& restante>0){
    			//mega premio
    			h.megapremio = true;
    		} else {
    			h.megapremio = false;
    		}
    		
    		list.add(h);
    	}
    	
		// When Tapjoy is enabled, a free entry with zero amounts and a localised "free" price is
		// put at the front of the list.
		if (Config.config_tapjoy_abierto_android) {
			Holder h = new Holder();
			h.product = GRATIS_PRODUCT_ID;
			h.escudos = 0;
			h.escudos_gratis = 0;
			h.nombre = Lang.get("shieldcash", "escudos_gratis");
			h.popular = 0;
			h.cash = 0;
			h.oferta = false;
			h.cash_gratis = 0;
			h.precio = Lang.get("comun", "gratis");
			h.megapremio = false;
			list.add(0, h);
		}
    	
    	// Megaprize rows move to the front. Collections.sort is stable, so the rest keep server
    	// order and the free entry stays first among them.
    	Collections.sort(list, new CompararPorItemEscudosMegapremio());    	
    	
    	// Ends up holding the index of the last offer row, or 0 if there is none, and is used as
    	// the page to scroll to.
    	int posOferta = 0;    	
    	for(int i = 0; i < list.size(); i++){
    		final View item = Layer.inflar(getActivity(), R.layout.item_tienda_comprar_escudos, null, false);
    		final Holder h = list.get(i);
    		// If an item cannot be inflated, the loop stops, and later rows are left out of the
    		// pager.
    		if(item != null){
    			if(h.product.equals(GRATIS_PRODUCT_ID)) {
    				item.findViewById(R.id.item_tienda_comprar_escudos_iv_comprar).setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						loadSelectorEscudosGratis();	
    					}
    				});
    				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.boxshield_pack0_"+Config.id_equipo+".png"), 
    						(ImageView)item.findViewById(R.id.item_tienda_comprar_escudos_iv_fondo), 
    						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in),
    						ImageOptions.getInstance().getImageNotFoundOptions(R.drawable.boxfree));
    		    } else {
    		    	
    		    	item.findViewById(R.id.item_tienda_comprar_escudos_iv_comprar).setOnClickListener(new View.OnClickListener() {
    					@Override
    					public void onClick(View v) {
    						// hClicked is stored before the flow starts, so the handler can match
    						// the sku it gets back; 1000 is the request code given to IabManager.
    						hClicked = h;			
    						iabManager.launchPurchaseFlow(h.product, 1000);
    					}
    				});
    		    	
        			((ImageView)item.findViewById(R.id.item_tienda_comprar_escudos_iv_fondo)).setImageResource(getIdShieldItem(h.product));
        			
        			// Background priority is offer, then megaprize, then the row's own image from
        			// the server.
        			if(h.oferta){
        				posOferta = i;
        				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.boxshieldoferta_"+Config.id_equipo+".png"), 
            					(ImageView)item.findViewById(R.id.item_tienda_comprar_escudos_iv_fondo), 
            					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), 
        			    		ImageOptions.getInstance().getImageNotFoundOptions(R.drawable.boxshield_packoferta));
            		} else if(h.megapremio){
            			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.boxshield_mega_"+Config.id_equipo+".png"), 
            					(ImageView)item.findViewById(R.id.item_tienda_comprar_escudos_iv_fondo), 
            					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), 
         				    	ImageOptions.getInstance().getImageNotFoundOptions(R.drawable.boxshield_mega));
            		} else {
    	        		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+h.imagen), 
    	        				(ImageView)item.findViewById(R.id.item_tienda_comprar_escudos_iv_fondo), 
    	        				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in), 
    	        			    ImageOptions.getInstance().getImageNotFoundOptions(getIdShieldItem(h.product)));
    	        	}
    		    	
    		    }
    			
    			// The countdown label is shown only on the megaprize row.
    			item.findViewById(R.id.item_tienda_comprar_escudos_tv_mega_countdown).setVisibility(h.megapremio ? TextView.VISIBLE : TextView.GONE);
    			
    			((TextView)item.findViewById(R.id.item_tienda_comprar_escudos_tv_title)).setText(h.nombre);
    			((TextView)item.findViewById(R.id.item_tienda_comprar_escudos_tv_escudos_totales)).setText(Functions.formatearNumero(h.escudos));
    			item.findViewById(R.id.item_tienda_comprar_escudos_tv_popular).setVisibility(h.popular == 1 ? TextView.VISIBLE : TextView.GONE);
        		// Zero totals, as on the free entry, hide the total label.
        		item.findViewById(R.id.item_tienda_comprar_escudos_tv_escudos_totales).setVisibility(h.escudos == 0 ? TextView.GONE : TextView.VISIBLE);
        		// Bonus rows split the total into base and free parts, e.g. 1200 shields with 200
        		// free shows 1200-200=1000 plus 200 free. A megaprize row shows its full count as
        		// base and the configured beginner bonus as the free part.
        		if(h.escudos_gratis > 0){
        			item.findViewById(R.id.item_tienda_comprar_escudos_tv_escudos_base).setVisibility(TextView.VISIBLE);
        			item.findViewById(R.id.item_tienda_comprar_escudos_tv_escudos_gratis).setVisibility(TextView.VISIBLE);
        			
        			((TextView)item.findViewById(R.id.item_tienda_comprar_escudos_tv_escudos_base)).setText(Functions.formatearNumero(h.megapremio ? h.escudos : h.escudos-h.escudos_gratis));
        			((TextView)item.findViewById(R.id.item_tienda_comprar_escudos_tv_escudos_gratis)).setText("+"+Functions.formatearNumero(h.megapremio ? Config.config_oferta_principiante : h.escudos_gratis)+" "+Lang.get("comun", "gratis"));
        		} else {
        			item.findViewById(R.id.item_tienda_comprar_escudos_tv_escudos_base).setVisibility(TextView.GONE);
        			item.findViewById(R.id.item_tienda_comprar_escudos_tv_escudos_gratis).setVisibility(TextView.GONE);
        		}
    			
        		// Only one timer exists, so if several rows were megaprizes, only the last one
        		// built would count down.
        		if(h.megapremio){
            		if(tMega != null)
            			tMega.cancel();
     		
            		tMega = new Timer();
            		// Ticks every second from now on a background thread and hops to the UI
            		// thread; ticks are skipped once the fragment has no activity.
            		tMega.scheduleAtFixedRate(new TimerTask(){
            			@Override
            			public void run() {
            				final Activity act = getActivity();
            				if(act != null)
            					act.runOnUiThread(new Runnable(){
            						@Override
            						public void run() {
            							if(item != null){
		            						// Remaining time is recomputed from Promo on each tick
		            						// instead of being counted down, so it stays correct
		            						// after pauses or promo updates.
		            						int restante = Data.getInstance(Promo.getInstance().getPromo()).getInt("time_megapremio").toInt() - (int)((System.currentTimeMillis() - Promo.getInstance().getLastUpdate())/1000);
		            						if(restante <= 0){
		            							// On expiry the megaprize layer is removed and the
		            							// timer stops; the label keeps its last text until
		            							// the next reload.
		            							miInterfaz.removeLayerById(R.layout.inc_megapremio);
		            							if(tMega != null)
		            								tMega.cancel();
		            						} else {
		            							// If the label cannot be found, the timer is
		            							// cancelled instead of ticking with nothing to
		            							// update.
		            							TextView tvCrono = ((TextView)item.findViewById(R.id.item_tienda_comprar_escudos_tv_mega_countdown));
		            							if(tvCrono != null)
		            								tvCrono.setText(Functions.getFormattedTextFromSecs(restante));
		            							else if(tMega != null)
		            								tMega.cancel();
		            						}
            							}
            						}
            					});
            			}
            		}, 0, 1000);
            	}
        		((TextView)item.findViewById(R.id.item_tienda_comprar_escudos_tv_comprar)).setText(Lang.get("comun", "comprar"));
        		parent.addView(item);
    		} else break;	
		}
		
    	// Links the page indicator strip to the pager.
    	parent.setSeparadorView((LinearLayout)v.findViewById(R.id.tienda_shields_ll_pageindicator));
    	
    	if(isScrollToOffer){
    		final int fPosOferta = posOferta;
    		// Posted so the scroll runs after the pager has laid out its pages.
    		parent.post(new Runnable() {
	            public void run() {
	                parent.setCurrentScreen(fPosOferta, true);
	            }
	        });
    	}
    	miInterfaz.setLayer(v);
	}
	
	/**
	 * Shows a notice before the Tapjoy offer wall (isShowVideos false) or a full-screen ad (true).
	 * If the notice cannot be inflated, it connects to Tapjoy with the user id and opens the offer
	 * wall directly.
	 */
	private void loadTapjoyAlerta(final boolean isShowVideos){
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_error, null, false);
		
		if(v == null){
			TapjoyConnect.requestTapjoyConnect(getActivity(), Config.config_tapjoy_api_id, Config.config_tapjoy_api_key);
			TapjoyConnect.getTapjoyConnectInstance().setUserID(""+Usuario.getInstance().getUserId());
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
		} else {
			v.setId(R.layout.inc_alerta_error);
			
			((TextView)v.findViewById(R.id.inc_alerta_error_tv_aceptar)).setText(Lang.get("comun", "btn_aceptar"));
			v.findViewById(R.id.inc_alerta_error_tv_aceptar).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both the notice and the free-shields selector are closed before Tapjoy
					// content opens.
					miInterfaz.removeLayerById(R.layout.inc_alerta_error);
					miInterfaz.removeLayerById(R.layout.inc_escudos_gratis);
					
					if(isShowVideos){
						// The ad is shown only from the success callback; a failed request does
						// nothing.
						TapjoyConnect.getTapjoyConnectInstance().getFullScreenAd(new TapjoyFullScreenAdNotifier() {
					        @Override
					        public void getFullScreenAdResponseFailed(int error) {
					        }
					        
					        @Override
					        public void getFullScreenAdResponse() {
					        	//videos
					        	TapjoyConnect.getTapjoyConnectInstance().showFullScreenAd();
					        }
					    });
					} else {
						TapjoyConnect.getTapjoyConnectInstance().showOffers();	
					}
				}
			});
			((TextView)v.findViewById(R.id.inc_alerta_error_tv_msg)).setText(Lang.get("shieldcash", "puede_tardar"));
			miInterfaz.setLayer(v);
		}
	}
	
	/**
	 * Builds the cash shop the same way as the shield one, but without the free entry, sorting or
	 * megaprize. Backgrounds come from the row position, and buy clicks leave hClicked unchanged.
	 */
	private void loadCashView(){
		miInterfaz.removeLayerById(R.layout.tienda_cash);
		list.clear();
    	View v = Layer.inflar(getActivity(), R.layout.tienda_cash, null, false);
    	if(v == null) {
    		miInterfaz.finishFragment();
    		return;
    	}
    	
    	v.setId(R.layout.tienda_cash);
		((TextView)v.findViewById(R.id.tienda_cash_tv_comprar_cash)).setText(Lang.get("shieldcash", "comprar_cash"));
		((TextView)v.findViewById(R.id.tienda_cash_tv_cash)).setText(Lang.get("comun", "cash"));
		
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.android.personalizada.back_shieldcash_"+Config.id_equipo+".png"), (ImageView)v.findViewById(R.id.tienda_cash_iv_fondoback), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
		v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				miInterfaz.removeLayerById(R.layout.tienda_cash);
				miInterfaz.finishFragment();
			}
		});
		((TextView)v.findViewById(R.id.tienda_cash_tv_cash_total)).setText(Functions.formatearNumero(Usuario.getInstance().getPresupuesto()));
		
		final HorizontalPager parent = ((HorizontalPager)v.findViewById(R.id.tienda_cash_hp));
    	parent.setFadingEdgeLength(60);
    	parent.removeAllViews();
    	parent.setCurrentScreen(0, false);
    	
    	JSONArray datos = Data.getInstance(receivedData).getJSONArray("datos").toJSONArray();
    	
    	if(datos == null || datos.length() == 0)
			parent.setVisibility(HorizontalPager.GONE);
    	    	
    	for(int i=0; datos != null && i<datos.length(); i++){
    		Holder h = new Holder();
    		JSONObject j = Data.getInstance(datos).getJSONObject(i).toJSONObject();
    		
    		h.product = Data.getInstance(j).getString("product").toString();
    		h.escudos = Data.getInstance(j).getInt("escudos").toInt();
    		h.escudos_gratis = Data.getInstance(j).getInt("escudos_gratis").toInt();
    		h.cash = Data.getInstance(j).getInt("cash").toInt();
    		h.oferta = Data.getInstance(j).getInt("oferta").toInt() == 1;
    		h.cash_gratis = Data.getInstance(j).getInt("cash_gratis").toInt();
    		h.nombre = Data.getInstance(j).getString("nombre").toString();
    		h.popular = Data.getInstance(j).getInt("popular").toInt();
    		h.precio = Data.getInstance(j).getString("precio").toString();
    		h.megapremio = false;
    		
    		list.add(h);
    	}
    	
    	int posOferta = 0;
    	for(int i = 0; i < list.size(); i++){
    		View item = Layer.inflar(getActivity(), R.layout.item_tienda_comprar_cash, null, false);
    		final Holder h = list.get(i);
    		
    		if(item != null){
        		if(h.oferta){
        			((ImageView)item.findViewById(R.id.item_tienda_comprar_cash_iv_fondo)).setImageResource(R.drawable.boxcash_packoferta);
        			// Remembers the offer page so isScrollToOffer can jump to it.
        			posOferta = i;
        		} else {
	        		((ImageView)item.findViewById(R.id.item_tienda_comprar_cash_iv_fondo)).setImageResource(getIdCashItem(i));
	        	}
        		((TextView)item.findViewById(R.id.item_tienda_comprar_cash_tv_title)).setText(h.nombre);
        		((TextView)item.findViewById(R.id.item_tienda_comprar_cash_tv_cash_totales)).setText(Functions.formatearNumero(h.cash));
        		if(h.cash_gratis > 0){
        			item.findViewById(R.id.item_tienda_comprar_cash_tv_cash_base).setVisibility(TextView.VISIBLE);
        			item.findViewById(R.id.item_tienda_comprar_cash_tv_cash_gratis).setVisibility(TextView.VISIBLE);
        			
        			((TextView)item.findViewById(R.id.item_tienda_comprar_cash_tv_cash_base)).setText(Functions.formatearNumero(h.cash-h.cash_gratis));
        			((TextView)item.findViewById(R.id.item_tienda_comprar_cash_tv_cash_gratis)).setText("+"+Functions.formatearNumero(h.cash_gratis)+" Gratis");
        		} else {
        			item.findViewById(R.id.item_tienda_comprar_cash_tv_cash_base).setVisibility(TextView.GONE);
        			item.findViewById(R.id.item_tienda_comprar_cash_tv_cash_gratis).setVisibility(TextView.GONE);
        		}
        		if(h.popular == 1)
        			item.findViewById(R.id.item_tienda_comprar_cash_tv_popular).setVisibility(TextView.VISIBLE);
        		else
        			item.findViewById(R.id.item_tienda_comprar_cash_tv_popular).setVisibility(TextView.GONE);
        		
        		((TextView)item.findViewById(R.id.item_tienda_comprar_cash_tv_comprar)).setText(Lang.get("comun", "comprar"));
        		item.findViewById(R.id.item_tienda_comprar_cash_iv_comprar).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the product id goes to IabManager here; the handler's promo check
						// relies on hClicked, which this view does not update.
						iabManager.launchPurchaseFlow(h.product, 1000);
					}
				});
        		parent.addView(item);
        	} else break;
    	}	
    	
    	parent.setSeparadorView((LinearLayout)v.findViewById(R.id.tienda_cash_ll_pageindicator));
    	
    	if(isScrollToOffer){
    		final int fPosOferta = posOferta;
    		parent.post(new Runnable() {
	            public void run() {
	                parent.setCurrentScreen(fPosOferta, true);
	            }
	        });
    	}
    	miInterfaz.setLayer(v);
	}
	
	/**
	 * Maps pager positions 0 to 5 onto pack drawables 1 to 6, e.g. position 2 gives pack3; any
	 * other position, including 6 and above, falls back to pack1.
	 */
	private int getIdCashItem(int itemNumber) {
		int id = R.drawable.boxcash_pack1;
		
		switch (itemNumber) {
		case 0:
			id = R.drawable.boxcash_pack1; 
			break;
		case 1:
			id = R.drawable.boxcash_pack2;
			break;
		case 2:
			id = R.drawable.boxcash_pack3;
			break;
		case 3:
			id = R.drawable.boxcash_pack4;
			break;
		case 4:
			id = R.drawable.boxcash_pack5;
			break;
		case 5:
			id = R.drawable.boxcash_pack6;
			break;
		default:
			id = R.drawable.boxcash_pack1;
			break;
		}
		
		return id;
	}
	
	/**
	 * Checks the product id for pack names in order, and the first match wins, so an id containing
	 * "pack1" gets pack1 even if a later name also appears. An id matching none of them gets
	 * pack1.
	 */
	private int getIdShieldItem(String product) {
		int id = R.drawable.boxshield_pack1;

		if(product.contains("pack1"))
			id = R.drawable.boxshield_pack1;
		else if(product.contains("pack2"))
			id = R.drawable.boxshield_pack2;
		else if(product.contains("pack3"))
			id = R.drawable.boxshield_pack3;
		else if(product.contains("pack4"))
			id = R.drawable.boxshield_pack4;
		else if(product.contains("pack5"))
			id = R.drawable.boxshield_pack5;
		else if(product.contains("pack6"))
			id = R.drawable.boxshield_pack6;
		else if(product.contains("packshields"))
			id = R.drawable.boxshield_packoferta;
		
		return id;
	}
	    
    // response: 0 = ok, -3 = error de pago, 1 = pendiente
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.getData() != null){
            	// A completed purchase re-enables back, ends the waiting transition and sets the
            	// home flag. It resets the promo only when the bought sku is the clicked
            	// megaprize, then reloads the shop.
            	if(msg.getData().getInt("response") == 0){
            		miInterfaz.setBackEnabled(true);
            		miInterfaz.setTransition(false);
	            	Usuario.getInstance().setForzarHome(true);
	            	
	            	if(hClicked != null && hClicked.megapremio && hClicked.product.equals(msg.getData().getString("sku"))){
	            		Promo.getInstance().reset();
	            	}
	            	
            		refreshUI();
            	} else if(msg.getData().getInt("response") == -3){
            		miInterfaz.setBackEnabled(true);
            		miInterfaz.setTransition(false);
	            	// A failed payment shows the payment error and logs a failure event with value
	            	// 10.
	            	loadErrorPago();
	            	if(Config.config_game_analytics_abierto){
		    			GameAnalytics.newDesignEvent("Pagos:TransactionFailed", 10.0F);	    				
		    		}
            	} else if(msg.getData().getInt("response") == 1){
            		// While a payment is pending, back is blocked and the transition stays on
            		// until a success or failure message arrives.
            		miInterfaz.setBackEnabled(false);
            		miInterfaz.setTransition(true);
            	}
            }
        }
    };
	
	private void refreshUI(){
		// Fetches the data again; the view builders remove the old layer by id before adding the
		// new one.
		loadData();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onPageView();
    	// The timed event name is built from the class name, and onStop ends the event with the
    	// same name.
    	FlurryAgent.logEvent("Fragment: " + this.getClass().getName(), true);
	}
	
	@Override
    public void onStop() {
        FlurryAgent.endTimedEvent("Fragment: " + this.getClass().getName());
        super.onStop();
    }
	
	@Override
	public void onDestroyView() {
		// Stops the countdown so ticks no longer reach a destroyed view.
		if(tMega != null){
    		tMega.cancel();
    		tMega = null;
    	}
		
		// On leaving the shop, idr's updateHome is called and idr's advertising visibility is set
		// back to VISIBLE.
		idr.updateHome();
		idr.setPublicidadVisibilityIdr(View.VISIBLE);
		
		super.onDestroyView();
	}
	
	/**
	 * Shows the free-shields selector with Tapjoy offer wall and video options, plus Facebook and
	 * account linking. The linking rows show reward amounts from connection info entries "2" and
	 * "3".
	 */
	private void loadSelectorEscudosGratis(){
    	View v = Layer.inflar(getActivity(), R.layout.inc_escudos_gratis, null, false);
    	if(v != null){
			v.setId(R.layout.inc_escudos_gratis);
			v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_escudos_gratis);
				}
			});
			
			((TextView)v.findViewById(R.id.inc_escudos_gratis_tv_escudosgratis)).setText(Lang.get("shieldcash", "escudos_gratis"));
						
			ImageView ivTapjoyOverwall = (ImageView)v.findViewById(R.id.inc_escudos_gratis_iv_tapjoy_overwall);
			ImageDownloader.setImageCache(Config.cdn.getUrl(""), ivTapjoyOverwall, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			v.findViewById(R.id.inc_escudos_gratis_iv_tapjoy_overwall).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadTapjoyAlerta(false);
				}
			});
			
			((TextView)v.findViewById(R.id.inc_escudos_gratis_tv_tapjoy_videos)).setText(Lang.get("shieldcash", "ver_videos"));
			v.findViewById(R.id.inc_escudos_gratis_iv_tapjoy_videos).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadTapjoyAlerta(true);
				}
			});
			
			// escudos gratis facebook
			((TextView)v.findViewById(R.id.inc_escudos_gratis_iv_fb_ribbon)).setText(String.valueOf(Data.getInstance(Usuario.getInstance().getConnectionInfo()).getJSONObject("2").getInt("escudos").toInt()));
			((TextView)v.findViewById(R.id.inc_escudos_gratis_tv_fb)).setText(Lang.get("mi_cuenta", "fb_connect"));
			v.findViewById(R.id.inc_escudos_gratis_iv_fb).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears all layers and finishes this fragment before switching to MiCuenta.
					// The flag in its arguments tells it which connect step to start.
					MiCuenta miCuenta = new MiCuenta();
        			Bundle b = new Bundle();
        			b.putBoolean("isLanzarFacebookConnect", true);
        			miCuenta.setArguments(b);
        			miInterfaz.removeAllViews();
        			miInterfaz.finishFragment();
					miInterfaz.cambiarDeFragment(miCuenta);
				}
			});
			// The Facebook row is hidden when entry "2" has a positive id_fb.
			if(Data.getInstance(Usuario.getInstance().getConnectionInfo()).getJSONObject("2").getInt("id_fb").toInt() > 0)
				v.findViewById(R.id.inc_escudos_gratis_rl_fb).setVisibility(View.GONE);
			else 
				v.findViewById(R.id.inc_escudos_gratis_rl_fb).setVisibility(View.VISIBLE);
			
			// escudos gratis cuenta ftb
			((TextView)v.findViewById(R.id.inc_escudos_gratis_tv_ftb)).setText(Lang.get("mi_cuenta", "ftb_account"));
			((TextView)v.findViewById(R.id.inc_escudos_gratis_tv_ftb_ribbon)).setText(String.valueOf(Data.getInstance(Usuario.getInstance().getConnectionInfo()).getJSONObject("3").getInt("escudos").toInt()));
			v.findViewById(R.id.inc_escudos_gratis_iv_ftb).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MiCuenta miCuenta = new MiCuenta();
        			Bundle b = new Bundle();
        			b.putBoolean("isLanzarFTB", true);
        			miCuenta.setArguments(b);
        			miInterfaz.removeAllViews();
        			miInterfaz.finishFragment();
					miInterfaz.cambiarDeFragment(miCuenta);					
				}
			});
			// The account row is hidden when entry "3" has a positive id_ftb.
			if(Data.getInstance(Usuario.getInstance().getConnectionInfo()).getJSONObject("3").getInt("id_ftb").toInt() > 0)  
				v.findViewById(R.id.inc_escudos_gratis_rl_ftb).setVisibility(View.GONE);
			else 
				v.findViewById(R.id.inc_escudos_gratis_rl_ftb).setVisibility(View.VISIBLE);
			
			miInterfaz.setLayer(v);
    	}
    }
	
	/**
	 * One pager row: filled from a "datos" object, or built locally for the free entry, with
	 * megapremio computed on the client.
	 */
	private class Holder {
		String product;
		int escudos;
		int escudos_gratis;
		String nombre;
		boolean oferta;
		int popular;
		String precio;
		int cash;
		int cash_gratis;
		String imagen;
		boolean megapremio;
	}
	
	/**
	 * Orders megaprize rows before others and treats all other pairs as equal, so with a stable
	 * sort only megaprize rows change position.
	 */
	public static class CompararPorItemEscudosMegapremio implements Comparator<Holder> {
        public int compare(Holder h1, Holder h2){
        	if(h1.megapremio && !h2.megapremio)
        		return -1;
        	if(!h1.megapremio && h2.megapremio)
        		return 1;
        	else
        		return 0;
        }
    }
	
	 /**
	  * Error callback for the shop request, also run by rSc when isErrorManager reports an error;
	  * it closes the fragment.
	  */
	 final Runnable rscError = new Runnable(){
		@Override
		public void run(){
			miInterfaz.finishFragment();
		}
	};
}
