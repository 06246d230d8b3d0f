/*
 * Shows a grid of club franchises that are locked, equippable or equipped, and lets the player buy
 * a locked one through in-app billing or equip an owned one. On activity creation it makes sure a
 * shared IabManager exists, attaches FranAdapter to the grid and requests franchise data from
 * licencias.php. The request callback loads the response into jFranquicias, reconciles the billing
 * inventory with locked franchises, rebuilds the grid and plays the spotlight animation. Tapping a
 * locked row opens a purchase layer from loadClubShop, whose billing handler reacts to result
 * codes and, on success, asks the server to equip the franchise through loadEquipar. jFranquicias
 * is the shared state: loadFranquicias writes it, and restoreItems and FranAdapter.add read it.
 */
package com.fennenex.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.AnimListener;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Jugador;
import com.fennenex.data.Lang;
import com.fennenex.iab.IabManager;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;
import com.fennenex.view.HorizontalListView;
import com.gameanalytics.android.GameAnalytics;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClubShop extends CommonFragment 
{
	/**
	 * Row states compared against each franchise's "estado" value; restoreItems also tests the
	 * literal 0, which matches BLOQUEADO.
	 */
	public final static int BLOQUEADO = 0;
	public final static int EQUIPADO = 1;
	public final static int EQUIPABLE = 2;
	
	private GridView gv;
	private FranAdapter franAdapter;

	/**
	 * Current franchise list as received from the server; starts as an empty array so the loops in
	 * restoreItems and FranAdapter.add do nothing before the first response.
	 */
	private JSONArray jFranquicias;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.club_shop, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		
		// The billing manager lives on miInterfaz, so it is created and set up only once and then
		// reused by any later instance of this fragment.
		if(miInterfaz.getIabManager() == null)
		{
			IabManager mIabManager = new IabManager(getActivity(), new Handler(), Config.config_google_public_publisher_key);
			mIabManager.setDebugLogging(false);
			mIabManager.startSetup();
			miInterfaz.setIabManager(mIabManager);			
		}
					
		
		// The adapter must be attached before loadDatos, because the request callback calls
		// populateList, which fills and refreshes franAdapter.
		jFranquicias = new JSONArray();
		gv = (GridView) getView().findViewById(R.id.club_shop_gv);
		franAdapter = new FranAdapter();
		gv.setAdapter(franAdapter);
		
		loadResources();
		loadTextos();
		loadListeners();
		loadDatos();
	}
	
	private void loadTextos()
	{
		//Titulos
		((TextView) getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "licencias"));
	}
	
	private void loadResources()
	{

	}
	
	private void loadListeners()
	{
	
	}
	
	@Override
	public void onStart()
	{
	   super.onStart();
	   FlurryAgent.onPageView();
	   // Starts a timed Flurry event keyed by the class name; onStop ends it with the identical
	   // string, so both keys must stay in step.
	   FlurryAgent.logEvent("Fragment: "+ getClass().getName(),true);
	}
	@Override
	public void onStop()
	{
		FlurryAgent.endTimedEvent("Fragment: "+ getClass().getName());
	   super.onStop();
	}

	/**
	 * Requests the franchise data; the callback reads receivedData through loadFranquicias, so it
	 * relies on the request having stored the response before the runnable runs. restoreItems runs
	 * before populateList and may start a second request of its own.
	 */
	public void loadDatos()
	{
		Runnable rDatos = new Runnable() 
		{
			@Override
			public void run() 
			{
				// When the error check reports a failure, nothing is reloaded and the grid keeps
				// its previous rows.
				if(!isErrorManager())
				{
					loadFranquicias();
					restoreItems();
					populateList();
					loadAnims();
				}
			}
		};
		
		ConnectToServerAsyncTask datosAT = new ConnectToServerAsyncTask();
		datosAT.execute(new Connect_Holder("licencias.php", "op=dame_datos", 2, null, rDatos)); 
	}
	
	/**
	 * Slides the two spotlight images in from their own width beyond each side to their layout
	 * position.
	 */
	private void loadAnims()
	{
		//Cargar anims stadio
		final ImageView ivL = (ImageView)getView().findViewById(R.id.club_shop_iv_spotlight_left);
		final ImageView ivR = (ImageView)getView().findViewById(R.id.club_shop_iv_spotlight_right);
		
		// Posted so that it runs after layout, when getWidth returns real sizes instead of 0.
		ivR.post(new Runnable() {
			
			@Override
			public void run() {
				
				ObjectAnimator txL, txR;
				// Starts one full image width to the left, for example -120 to 0 for a 120 px
				// image; the view is made visible only when the animation starts.
				txL = ObjectAnimator.ofFloat(ivL, "translationX", -ivL.getWidth(), 0);
				txL.setDuration(450);
				txL.addListener(new AnimListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						ivL.setVisibility(View.VISIBLE);
					}
				});
				
				txR = ObjectAnimator.ofFloat(ivR, "translationX", ivR.getWidth(), 0);
				txR.setDuration(450);
				txR.addListener(new AnimListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						ivR.setVisibility(View.VISIBLE);
					}
				});
				
				AnimatorSet as = new AnimatorSet();
				as.playTogether(txL, txR);
				as.start();
			}
		});		
	
	}
		
	/**
	 * Builds the purchase layer for one locked franchise, shows its texts and images, asks billing
	 * for the price, animates the player strip and places the layer through miInterfaz.setLayer;
	 * when Layer.inflar returns null, nothing is shown.
	 */
	private void loadClubShop(final FranAdapter.Holder h)
	{
		final View v = Layer.inflar(getActivity(), R.layout.inc_comprar_equipo, null, false);
		if(v != null)
		{
			// The layout id doubles as the view id so that the close button and later calls can
			// remove this layer with removeLayerById.
			v.setId(R.layout.inc_comprar_equipo);
			
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.skinclub_background_"+ h.id_franquicia +".jpg"), 
					(ImageView)v.findViewById(R.id.inc_comprar_equipo_iv_fondo), 
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

			ImageView ivClose = (ImageView)v.findViewById(R.id.inc_comprar_equipo_iv_close);
			ivClose.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					miInterfaz.removeLayerById(R.layout.inc_comprar_equipo);	
				}
			});
			// Posted so that Functions.getTouchDelegateRun runs on the laid-out layer, with 30
			// passed for each side of the close button.
			v.post(Functions.getTouchDelegateRun(v, ivClose, 30, 30, 30, 30));
			
			((TextView)v.findViewById(R.id.inc_comprar_equipo_tv_nombre)).setText(h.nombre);
			((TextView)v.findViewById(R.id.inc_comprar_equipo_tv_descuento)).setText(h.descuento+"% "+Lang.get("comun", "descuento"));
			((TextView)v.findViewById(R.id.inc_comprar_equipo_tv_desc)).setText(h.descripcion);
			
			
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.skin_button_buy_"+h.id_franquicia+".png"), 
					(ImageView)v.findViewById(R.id.inc_comprar_equipo_iv_comprarequipar), 
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			((TextView)v.findViewById(R.id.inc_comprar_equipo_tv_comprarequipar)).setText(Lang.get("comun", "comprar"));
			v.findViewById(R.id.inc_comprar_equipo_iv_comprarequipar).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// Receives billing results for this purchase through the "response" integer;
					// codes other than 0, -3, 1 and -5 are ignored.
					Handler mComprar = new Handler()
			    	{
			    		@Override
			            public void handleMessage(Message msg)
			    		{
			    			super.handleMessage(msg);

			                if(msg.getData() != null)
			                {
			                	// Success: back navigation is enabled again, the transition is
			                	// cleared, every layer is removed and the server is asked to equip
			                	// the bought franchise.
			                	if(msg.getData().getInt("response") == 0)
			                	{
			                		miInterfaz.setBackEnabled(true);
					    			miInterfaz.setTransition(false);
					    			miInterfaz.removeAllViews();
					    			loadEquipar(h.id_franquicia);
			                	}
			                	else if(msg.getData().getInt("response") == -3)
			                	{
			                		miInterfaz.setBackEnabled(true);
					    			miInterfaz.setTransition(false);
			                		// Failure: back and transition are reset as on success, but
			                		// the purchase layer stays and an error is shown; when
			                		// analytics is enabled, a design event is sent.
			                		loadErrorPago();
			                		if(Config.config_game_analytics_abierto)
			                			GameAnalytics.newDesignEvent("Pagos:TransactionFailed",10);
			                	}
			                	else if(msg.getData().getInt("response") == 1)			//En transaccion start
			                	{
			            			// While the transaction is in progress, back navigation is
			            			// blocked and the transition flag stays set until a 0 or -3
			            			// result clears it.
			            			miInterfaz.setBackEnabled(false);
			            			miInterfaz.setTransition(true);
			                	}
			                	
			                	//Inventario ya disponible. Recuperar otros productos
			                	else if(msg.getData().getInt("response") == -5)
			                	{
			                		// Billing reports the item as already owned, so the inventory
			                		// is reconciled with the server instead of starting a new
			                		// purchase.
			                		restoreItems();
			                	}
			                }
			            }
			    	};
			    	// Buys the franchise's product_id; all results arrive later on mComprar.
			    	miInterfaz.getIabManager().comprarSkin(mComprar, h.product_id);
				}
			});
	
			// Shows the price from the "price" field of the returned JSON; the price view stays in
			// its layout state until a non-empty reply arrives.
			Handler mSkuHandler = new Handler()
			{
				@Override
		        public void handleMessage(Message msg)
		        {
					super.handleMessage(msg);
					if(msg.getData() != null)
					{
						// A missing "json" string counts as empty, leaving the price view untouched.
						if(msg.getData().getString("json", "").length() != 0)
					    {
							try 
							{
								JSONObject j = new JSONObject(msg.getData().getString("json"));
								TextView tvPrice = (TextView)v.findViewById(R.id.inc_comprar_equipo_tv_price);
								tvPrice.setText(j.optString("price"));
								tvPrice.setVisibility(View.VISIBLE);
							} 
							catch (JSONException e) 
							{
								e.printStackTrace();
							}
							catch (NullPointerException e){}
					    }
					}
				}
			};
			// Asks billing for the product's price; the reply goes to mSkuHandler.
			miInterfaz.getIabManager().getPrecioSku(mSkuHandler, h.product_id);
			
			final ImageView cesped = (ImageView)v.findViewById(R.id.inc_comprar_equipo_iv_cesped);
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.skin_"+h.id_franquicia+".png"), 
					cesped, 
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

			// Posted so that both measured heights are known before placing the grass image.
			cesped.post(new Runnable() {
				
				@Override
				public void run() {
					// Places the image so that 90% of its height sits above the layer's vertical
					// middle; for example, a layer 800 high and an image 200 high give 800/2 - 180
					// = 220. The integer division drops a half pixel on odd heights.
					float y = (v.getMeasuredHeight()/2) - cesped.getMeasuredHeight()*0.9f;
					ObjectAnimator ty = ObjectAnimator.ofFloat(cesped, "translationY", 0, y);
					// A duration of 0 applies the translation at once rather than animating it.
					ty.setDuration(0);
					ty.start();
				}
			});
			
			final HorizontalListView hlv = (HorizontalListView) v.findViewById(R.id.inc_comprar_equipo_hlv);
			final JugadoresAdapter jAdapter = new JugadoresAdapter();
			jAdapter.add(h.jugadores);
			hlv.setAdapter(jAdapter);
			jAdapter.notifyDataSetChanged();
			
			// Kept invisible until its slide-in animation starts, so it never appears at its final
			// place first.
			hlv.setVisibility(View.INVISIBLE);
			// Runs after layout because it needs the width of the first child and the strip's
			// measured width; with no children, the strip stays invisible.
			hlv.post(new Runnable() 
			{
				
				@Override
				public void run() 
				{
					if(hlv != null)
					{
						if(hlv.getChildCount() != 0)
						{
							// Assumes every item is as wide as the first one when working out the
							// total content width.
							int itemWidth = hlv.getChildAt(0).getWidth();
							int nItems = jAdapter.getCount();
							int maxScrollWidth = itemWidth * nItems;
							
							// Jumps to the end of the content before the reverse scroll animates
							// back to the start.
							hlv.scrollTo(maxScrollWidth);

							// Slides in from one full strip width to the left, starting 500 ms
							// later and moving linearly for 500 ms.
							float xi =  -hlv.getMeasuredWidth(),
									  xf = 0;
							ObjectAnimator tx = ObjectAnimator.ofFloat(hlv, "translationX", xi, xf);
							tx.setDuration(500);
							tx.setInterpolator(new LinearInterpolator());
							tx.setStartDelay(500);
							tx.addListener(new AnimListener() {
								@Override
								public void onAnimationStart(Animator animation) 
								{
									hlv.setVisibility(View.VISIBLE);
								}
							});
							tx.start();
							
							// Scrolls from the last full screen back to 0; for example, 10 items
							// of 100 px in a 400 px strip scroll from 600 down to 0 over 3000 ms,
							// starting after 200 ms.
							ValueAnimator va = ValueAnimator.ofFloat(maxScrollWidth - hlv.getMeasuredWidth(), 0);
							va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
								
								@Override
								public void onAnimationUpdate(ValueAnimator animation) 
								{
									float value = (Float)animation.getAnimatedValue();
									hlv.scrollTo((int)value);
								}
							});
							va.setDuration(3000);
							va.setStartDelay(200);
							va.start();
						}
					}
				}
			});
								
			// Shows the finished layer; every listener and post above refers to v, so it must be
			// fully built first.
			miInterfaz.setLayer(v);
		}
	}

	/**
	 * Asks the server to equip a franchise; the callback reloads the list and redraws the grid but
	 * skips restoreItems and the spotlight animation.
	 */
	private void loadEquipar(final int id_franquicia)
	{
		Runnable rEquipar = new Runnable() 
		{
			@Override
			public void run() 
			{
				if(!isErrorManager())
				{
					loadFranquicias();
					populateList();
				}
			}
		};
		
		ConnectToServerAsyncTask equiparAT = new ConnectToServerAsyncTask();
		equiparAT.execute(new Connect_Holder("licencias.php", "op=equipar&id_franquicia="+id_franquicia, 2, null, rEquipar)); 
	}
	
	
	/**
	 * Replaces jFranquicias only when the response holds at least one franchise, so an empty list
	 * keeps the rows already shown.
	 */
	private void loadFranquicias()
	{
		JSONArray jl = Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("franquicias").toJSONArray();
		if(jl.length() > 0)
			jFranquicias = jl;
	}
	
	/**
	 * Finds billing purchases whose productId equals the product_id of a franchise the server
	 * still lists as locked (estado 0), and sends them to googleplay_restore_skins.php. Nothing
	 * happens when there is no billing manager or no match.
	 */
	private void restoreItems()
	{
		if(miInterfaz.getIabManager() != null)
		{
			JSONArray jItemsAlreadyOwned = miInterfaz.getIabManager().getLastInventario();
			JSONArray jNoMisFranquicias = new JSONArray();
			JSONArray jItemsToServer = new JSONArray();

			//Recuperar las franquicias bloqueadas
			JSONObject jFranquicia;
			// First pass collects only the locked franchises, so the inner comparison below skips
			// those already owned.
			for(int i=0; i<jFranquicias.length(); i++)
			{
				jFranquicia = Data.getInstance(jFranquicias).getJSONObject(i).toJSONObject(); 
				if(Data.getInstance(jFranquicia).getInt("estado").toInt() == 0)		//Franquicias no disponibles para el jugador
					jNoMisFranquicias.put(jFranquicia);
			}
			
			//Comprobar los productos comprados y la lista de items no disponibles pero comprados
			JSONObject jOwned, jNoFran;
			// Each owned item is compared with each locked franchise; an item is added once for
			// every locked franchise sharing its product id, so it can be listed more than once.
			for(int i=0; i<jItemsAlreadyOwned.length(); i++)
			{
				jOwned = Data.getInstance(jItemsAlreadyOwned).getJSONObject(i).toJSONObject();
				
				for(int j=0; j<jNoMisFranquicias.length(); j++)
				{
					jNoFran = Data.getInstance(jNoMisFranquicias).getJSONObject(j).toJSONObject();		
					if(Data.getInstance(jOwned).getString("productId").toString()
						.equals(Data.getInstance(jNoFran).getString("product_id").toString()))
					{
						jItemsToServer.put(jOwned);
					}
				}
			}
			
			// Only sends a request when something matched, which keeps a plain reload from looping
			// forever.
			if(jItemsToServer.length() != 0)
			{
				// On success the full data load runs again, which calls restoreItems once more;
				// the cycle ends only when the reloaded list has no locked franchise matching an
				// owned product.
				Runnable rRestoreItems = new Runnable() 
				{
					@Override
					public void run() 
					{
						if(!isErrorManager())
						{
							miInterfaz.setBackEnabled(true);
							loadDatos();
						}
					}
				};
				
				ConnectToServerAsyncTask restoreItemsAT = new ConnectToServerAsyncTask();
				// The matched items go as one JSON array string, passed through
				// Functions.encriptar_chorizo with the configured key, in the array_products
				// parameter.
				restoreItemsAT.execute(new Connect_Holder("googleplay_restore_skins.php", 
						"array_products="+ Functions.encriptar_chorizo(jItemsToServer.toString(), Config.config_private_key_chorizo), 
						2, null, rRestoreItems));
			}
		}
	}
	
	/**
	 * Rebuilds every row from jFranquicias and tells the grid to redraw.
	 */
	private void populateList()
	{
		franAdapter.add();
		franAdapter.notifyDataSetChanged();
	}

	/**
	 * Grid adapter over franchise rows; the rows are rebuilt wholesale from jFranquicias by add
	 * and are never changed one by one.
	 */
	private class FranAdapter extends BaseAdapter
	{
		/**
		 * One franchise row as parsed from the server JSON; jugadores holds the raw player object
		 * later turned into a list by JugadoresAdapter.
		 */
		public class Holder
		{
		    String  titulo, descripcion, nombre;
		    int 	descuento, orden, estado, id_franquicia;
		    JSONObject jugadores;
		    String product_id;
		}
		
		private class ViewHolder
		{
			ImageView item_subastas_compra_iv_escudo,
						item_subastas_compra_iv_status,
						item_subastas_compra_iv_desbloquear;
			RelativeLayout item_subastas_compra_rl_desbloquear;
			TextView item_subastas_compra_tv_desbloquear;
		}
		
		private List<Holder> list;
		
		public FranAdapter()
		{
			list = new ArrayList<Holder>();
		}
		
		public void clear()
		{
			list.clear();
		}
		
		@Override
		public int getCount() 
		{
			return list.size();
		}

		@Override
		public Holder getItem(int position) 
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int id) 
		{
			// Every row reports the same id 0.
			return 0;
		}

		/**
		 * Reuses recycled row views through the ViewHolder tag, so each state branch below sets or
		 * clears the status image, the button and the listeners again.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) 
		{
			final Holder h = list.get(position);
			ViewHolder vh;
			
			if(view == null)
			{
				vh = new ViewHolder();
				LayoutInflater  inflate = LayoutInflater.from(getActivity());
				view = inflate.inflate(R.layout.item_subastas_compra, parent, false);
				
				vh.item_subastas_compra_iv_escudo = (ImageView)view.findViewById(R.id.item_subastas_compra_iv_escudo);
				vh.item_subastas_compra_iv_status = (ImageView)view.findViewById(R.id.item_subastas_compra_iv_status);
				vh.item_subastas_compra_rl_desbloquear = (RelativeLayout)view.findViewById(R.id.item_subastas_compra_rl_desbloquear);
				vh.item_subastas_compra_tv_desbloquear = (TextView)view.findViewById(R.id.item_subastas_compra_tv_desbloquear);
				vh.item_subastas_compra_iv_desbloquear = (ImageView)view.findViewById(R.id.item_subastas_compra_iv_desbloquear);
				
				view.setTag(vh);
			}
			else
			{
				vh = (ViewHolder) view.getTag();
			}
			
			
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.list_club_"+ h.id_franquicia +".jpg"),
											vh.item_subastas_compra_iv_escudo, 
											AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));

			// Locked rows show the unlock icon and a button that opens the purchase layer; its
			// image is first a local drawable and then replaced by the one downloaded for
			// Config.id_equipo.
			if(h.estado == BLOQUEADO)
			{
				vh.item_subastas_compra_iv_status.setImageResource(R.drawable.list_unlock);
				vh.item_subastas_compra_rl_desbloquear.setVisibility(View.VISIBLE);
				vh.item_subastas_compra_tv_desbloquear.setText(Lang.get("subasta", "desbloquear"));
				vh.item_subastas_compra_iv_desbloquear.setImageResource(R.drawable.list_button_unlock);
				
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.list_button_unlock_"+ Config.id_equipo +".png"), 
											vh.item_subastas_compra_iv_desbloquear, 
											AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				
				
				vh.item_subastas_compra_iv_status.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
					}
				});
				
				// Captures this row's Holder, so the layer shows the franchise that was tapped
				// even after the view is recycled.
				vh.item_subastas_compra_iv_desbloquear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadClubShop(h);	
					}
				});
			}
			
			else if (EQUIPABLE == h.estado)
			{
				// Equippable rows clear the status image and its listener left over from a
				// recycled locked row, and the button asks the server to equip this franchise.
				vh.item_subastas_compra_iv_status.setImageBitmap(null);
				vh.item_subastas_compra_iv_status.setOnClickListener(null);
				vh.item_subastas_compra_rl_desbloquear.setVisibility(View.VISIBLE);
				vh.item_subastas_compra_iv_desbloquear.setImageResource(R.drawable.list_button_equipar);
				vh.item_subastas_compra_tv_desbloquear.setText(Lang.get("licencias", "equipar"));
				vh.item_subastas_compra_iv_desbloquear.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadEquipar(h.id_franquicia);	
					}
				});
			}
			
			else
			{
				// Any other estado, including EQUIPADO, shows the purchased mark and hides the
				// button area.
				vh.item_subastas_compra_iv_status.setImageResource(R.drawable.list_purchased);
				vh.item_subastas_compra_iv_status.setOnClickListener(null);
				vh.item_subastas_compra_rl_desbloquear.setVisibility(View.GONE);
			}
			
			return view;
		}
		
		/**
		 * Clears the list and parses one Holder per entry of jFranquicias, in server order; the
		 * orden field is stored but the list is not sorted by it.
		 */
		public void add()
		{
			clear();
			
			JSONObject j;
			Holder h;
			for(int i=0; i<jFranquicias.length(); i++)
			{
				h = new Holder();
				
				j = Data.getInstance(jFranquicias).getJSONObject(i).toJSONObject();
				
				h.nombre = Data.getInstance(j).getString("nombre").toString();
				h.descuento = Data.getInstance(j).getInt("descuento").toInt();
				h.orden = Data.getInstance(j).getInt("orden").toInt();
				h.estado = Data.getInstance(j).getInt("estado").toInt();
				h.id_franquicia = Data.getInstance(j).getInt("id_franquicia").toInt();
				h.product_id = Data.getInstance(j).getString("product_id").toString();
				h.descripcion = Data.getInstance(j).getString("descripcion").toString();
				h.titulo = Data.getInstance(j).getString("titulo").toString();
				h.jugadores = Data.getInstance(j).getJSONObject("jugadores").toJSONObject(); 
				list.add(h);
			}
		}
	}
	
	/**
	 * Horizontal strip adapter for the players of one franchise in the purchase layer.
	 */
	private class JugadoresAdapter extends BaseAdapter
	{
		private class ViewHolder
		{
			ImageView item_club_shop_jugadores_iv_cara;
			ImageView item_club_shop_jugadores_iv_camiseta;
		}
		
		private List<Jugador> list;
		
		public JugadoresAdapter()
		{
			list = new ArrayList<Jugador>();
		}
		
		public void clear()
		{
			list.clear();
		}
		
		@Override
		public int getCount() 
		{
			return list.size();
		}

		@Override
		public Jugador getItem(int position) 
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int id) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) 
		{
			Jugador j = list.get(position);
			ViewHolder vh;
			if(view == null)
			{
				vh = new ViewHolder();
				LayoutInflater  inflate = LayoutInflater.from(getActivity());
				view = inflate.inflate(R.layout.item_club_shop_jugadores, parent, false);
				vh.item_club_shop_jugadores_iv_cara = (ImageView)view.findViewById(R.id.item_club_shop_jugadores_iv_cara);
				vh.item_club_shop_jugadores_iv_camiseta = (ImageView)view.findViewById(R.id.item_club_shop_jugadores_iv_camiseta);
				
				view.setTag(vh);
			}
			else
				vh = (ViewHolder) view.getTag(); 
			
			// Los porteros (posicion 1) usan la camiseta "pt_"
			ImageDownloader.setCaraCamiseta(Config.cdn.getUrl("mobile.r_"+ j.getIdJugador() +".png"), 
											Config.cdn.getUrl("mobile.oficial_"+ (j.getPosicion()==Jugador.PORTERO?"pt_":"") + j.getIdEquipoReal() +".png"),
											j,
											vh.item_club_shop_jugadores_iv_cara, 
											vh.item_club_shop_jugadores_iv_camiseta, 
											AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			
			return view;
		}
		
		/**
		 * Replaces the list with the players parsed by Functions.getListFromJSON and sorts them
		 * with Functions.CompararPorPosiciones; the clear above has no effect because the list is
		 * then replaced.
		 */
		public void add(JSONObject jJugadores)
		{
			clear();
			
			list = Functions.getListFromJSON(jJugadores);
			Collections.sort(list, new Functions.CompararPorPosiciones());
		}
	}
}
