package com.fennenex.core;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennenex.commons.AnimListener;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.data.Promo;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import org.json.JSONArray;
import org.json.JSONObject;

public class Home extends CommonFragment {

	/*
	 * Shows the physical prizes promotion: fills the promo image and, on click,
	 * builds the prizes ranking layer with one row per prize.
	 */
	private void loadPromocionPremiosFisicos()
	{
		View vPromo = getView().findViewById(R.id.home_rl_promocion);
		vPromo.setVisibility(View.VISIBLE);

		// The countdown view is hidden because this promotion mode shows only the prize icon.
		getView().findViewById(R.id.home_tv_promocion_countdown).setVisibility(View.GONE);
		final View vIv = getView().findViewById(R.id.home_iv_promocion);

		ImageView iv = (ImageView) vIv;

		// Only the first entry of "premios" picks the promo icon. firstItem is captured here, so
		// the header icon in the layer reflects the promo as it was when this method ran.
		final JSONObject firstItem = Data.getInstance(Promo.getInstance().getPromo()).getJSONArray("premios").getJSONObject(0).toJSONObject();

		// The drawable is cleared first so that a tipo with no branch below (anything but 1, 2, 4
		// or 6) leaves the icon empty instead of showing an earlier image.
		iv.setImageDrawable(null);

		if(Data.getInstance(firstItem).getJSONObject("premio").getInt("tipo").toInt() == 1) //shield
			iv.setImageResource(R.drawable.prizeleague_shield);
		else if(Data.getInstance(firstItem).getJSONObject("premio").getInt("tipo").toInt() == 2) //cash
			iv.setImageResource(R.drawable.prizeleague_cash);
		else if(Data.getInstance(firstItem).getJSONObject("premio").getInt("tipo").toInt() == 6) {
			// CDN keys are built by prefixing the server-given icon path with "mobile.".
			String imgUrl = Data.getInstance(firstItem).getJSONObject("premio").getJSONObject("datos").getString("icono").toString();
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + imgUrl), iv); //img especial
		}else if(Data.getInstance(firstItem).getJSONObject("premio").getInt("tipo").toInt() == 4) //equipamiento
			iv.setImageResource(R.drawable.prizeleague);

		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{
			  View vLista = Layer.inflar(getActivity(), R.layout.inc_promocion_premios_fisicos, null, false);
				
			   // If inflation returns null, no layer is shown and the click has no effect.
			   if(vLista != null)
			   {
				  // The layer's id is set to the layout id because the close button removes the
				  // layer by that same id. Both values must stay equal or the layer cannot be
				  // closed.
				  vLista.setId(R.layout.inc_promocion_premios_fisicos);
				  vLista.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
					  @Override
					  public void onClick(View v) 
					  {
					    	miInterfaz.removeLayerById(R.layout.inc_promocion_premios_fisicos);
					  }
				   });
				   
				   ((TextView) vLista.findViewById(R.id.inc_promocion_premios_fisicos_tv_premios)).setText(Lang.get("comun", "clasificacion"));			   
				   ((TextView) vLista.findViewById(R.id.inc_promocion_premios_fisicos_tv_jornada)).setText(Data.getInstance(Promo.getInstance().getPromo()).getString("texto_jornada").toString());	
				   
				   final ImageView ivPremioCabecera = (ImageView) vLista.findViewById(R.id.inc_promocion_premios_fisicos_iv_cabecera); 
				   
				   ivPremioCabecera.setImageDrawable(null);
				   
				   if(Data.getInstance(firstItem).getJSONObject("premio").getInt("tipo").toInt() == 1) //shield
					   ivPremioCabecera.setImageResource(R.drawable.prizeleague_shield);
				   else if(Data.getInstance(firstItem).getJSONObject("premio").getInt("tipo").toInt() == 2) //cash
					   ivPremioCabecera.setImageResource(R.drawable.prizeleague_cash);			   
				   
				   if(Data.getInstance(firstItem).getJSONObject("premio").getInt("tipo").toInt() == 6) {
					   String imgUrl = Data.getInstance(firstItem).getJSONObject("premio").getJSONObject("datos").getString("icono").toString();
					   ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + imgUrl), ivPremioCabecera); //img especial
				   }else if(Data.getInstance(firstItem).getJSONObject("premio").getInt("tipo").toInt() == 4) //equipamiento
					   ivPremioCabecera.setImageResource(R.drawable.prizeleague);  				   
				   
				   ((TextView) vLista.findViewById(R.id.inc_promocion_premios_fisicos_tv_posicion)).setText(Lang.get("comun", "posicion"));			   
				   ((TextView) vLista.findViewById(R.id.inc_promocion_premios_fisicos_tv_premio)).setText(Lang.get("comun", "premio"));			   
				   ((TextView) vLista.findViewById(R.id.inc_promocion_premios_fisicos_tv_puntos)).setText(Lang.get("clasificacion", "ptos"));	   
				   								   
				   LinearLayout llContenedor = (LinearLayout) vLista.findViewById(R.id.inc_promocion_premios_fisicos_ll_contenedor);
				   
				   // The list is read from Promo again on every click, while the header icon still
				   // uses firstItem from load time. Rows can therefore differ from the header if
				   // the promo changes in between.
				   final JSONArray premios = Data.getInstance(Promo.getInstance().getPromo()).getJSONArray("premios").toJSONArray();
				   
				   for(int i = 0; i < premios.length(); ++i)
				   {
					   final View vItem;
					   final JSONObject jItem = Data.getInstance(premios).getJSONObject(i).toJSONObject();
					   
					   // Row 0 uses its own layout with a full prize block. Every later row uses
					   // the compact "resto" layout with only an icon and an amount.
					   if(i == 0)
					   {
						   vItem = Layer.inflar(getActivity(), R.layout.item_promocion_premios_fisicos_primero, llContenedor, false);
						   
						   if(vItem != null)
						   {
							   ((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_tv_nombre)).setText(Data.getInstance(jItem).getString("nombre").toString());
							   
							   vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_iv_ficha).setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v) 
									{
										// Opens the team sheet in rival mode. "id" is the user id
										// from this prize row and "id_equipo" is the configured
										// team id.
										FichaEquipo fe = new FichaEquipo();
										Bundle b = new Bundle();
										b.putBoolean("rival", true);
										b.putInt("id_equipo", Config.id_equipo);
										b.putInt("id", Data.getInstance(jItem).getInt("id_usuario").toInt());
										fe.setArguments(b);
										miInterfaz.cambiarDeFragment(fe);
									}
								});
							   
							   ((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_tv_puntos)).setText(Data.getInstance(jItem).getInt("puntos").toInt() + "");
							   
							   JSONObject bonus = Data.getInstance(jItem).getJSONObject("premio").toJSONObject();
							   
								int tipo = Data.getInstance(bonus).getInt("tipo").toInt();
								
								if(tipo == 1)
								{
									vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_ll_escudos).setVisibility(View.VISIBLE);
									 
									View vPremioEscudos = ((LinearLayout) vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_ll_escudos)).getChildAt(0);
									
									// A zero-duration animator applies the 0.8 scale at once,
									// through the nineoldandroids animators imported here.
									ObjectAnimator.ofFloat(vPremioEscudos, "scaleX", 1f, 0.8f).setDuration(0).start();
									ObjectAnimator.ofFloat(vPremioEscudos, "scaleY", 1f, 0.8f).setDuration(0).start(); 
									// The shield image key includes the team id. For example,
									// id_equipo 12 gives
									// "mobile.personalizada.reward_shield_12.png".
									ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.reward_shield_" + Config.id_equipo + ".png"), 
											(ImageView) vPremioEscudos.findViewById(R.id.item_daily_escudos_iv), 
											AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
									
									((TextView) vPremioEscudos.findViewById(R.id.item_daily_escudos_tv_cantidad)).setText("+" + Functions.formatearNumero(Data.getInstance(bonus).getInt("cantidad").toInt()));
									((TextView) vPremioEscudos.findViewById(R.id.item_daily_escudos_tv_shields)).setText(Lang.get("comun", "escudos"));									
									((TextView) vPremioEscudos.findViewById(R.id.item_daily_escudos_tv_cantidad)).setTextColor(Color.parseColor("#ffffff"));									
									((TextView) vPremioEscudos.findViewById(R.id.item_daily_escudos_tv_shields)).setTextColor(Color.parseColor("#ffffff"));									
								}
								else if(tipo == 2)
								{
									vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_ll_cash).setVisibility(View.VISIBLE);
									
									View vPremioCash = ((LinearLayout) vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_ll_cash)).getChildAt(0);
									
									ObjectAnimator.ofFloat(vPremioCash, "scaleX", 1f, 0.8f).setDuration(0).start();
									ObjectAnimator.ofFloat(vPremioCash, "scaleY", 1f, 0.8f).setDuration(0).start(); 
									
									((TextView) vPremioCash.findViewById(R.id.item_daily_presupuesto_tv_cantidad)).setText("+" + Functions.formatearNumero(Data.getInstance(bonus).getInt("cantidad").toInt()));
									((TextView) vPremioCash.findViewById(R.id.item_daily_presupuesto_tv_cash)).setText(Lang.get("comun", "cash"));
									((TextView) vPremioCash.findViewById(R.id.item_daily_presupuesto_tv_cantidad)).setTextColor(Color.parseColor("#ffffff"));									
									((TextView) vPremioCash.findViewById(R.id.item_daily_presupuesto_tv_cash)).setTextColor(Color.parseColor("#ffffff"));									
								}
								else if(tipo == 4)
								{
									vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_ll_equipamientos).setVisibility(View.VISIBLE);
									
									View vPremioEquipamiento = ((LinearLayout) vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_ll_equipamientos)).getChildAt(0);
									
									ObjectAnimator.ofFloat(vPremioEquipamiento, "scaleX", 1f, 0.8f).setDuration(0).start();
									ObjectAnimator.ofFloat(vPremioEquipamiento, "scaleY", 1f, 0.8f).setDuration(0).start(); 
									
									((TextView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setText(Data.getInstance(bonus).getJSONObject("datos").getString("nombre").toString());
									((TextView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setText(Functions.formatearNumero(Data.getInstance(bonus).getJSONObject("datos").getInt("ataque").toInt()));
									((TextView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setText(Functions.formatearNumero(Data.getInstance(bonus).getJSONObject("datos").getInt("defensa").toInt()));
									((TextView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setText("x" + Functions.formatearNumero(Data.getInstance(bonus).getJSONObject("datos").getInt("partidos_valido").toInt()));
									((ImageView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_iv_pos)).setImageResource(Functions.getIdImgPosJugador(Data.getInstance(bonus).getJSONObject("datos").getInt("posicion").toInt()));
									// Equipment stats are drawn in grey (#cccccc), and the
									// match-count text ("x" plus the number of matches) in white.
									ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(bonus).getJSONObject("datos").getString("imagen").toString()), 
											(ImageView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_iv), 
											AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
									
									((TextView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_tv_nombre)).setTextColor(Color.parseColor("#cccccc"));									
									((TextView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_tv_ataque)).setTextColor(Color.parseColor("#cccccc"));									
									((TextView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_tv_defensa)).setTextColor(Color.parseColor("#cccccc"));									
									((TextView) vPremioEquipamiento.findViewById(R.id.item_daily_equipamientos_tv_duracion)).setTextColor(Color.parseColor("#ffffff"));									
								}
								else if(tipo == 6)
								{
									// Special prizes use a separate block and, unlike the other
									// tipos, are not scaled down.
									final View vPremioEspecial = vItem.findViewById(R.id.item_promocion_premios_fisicos_primero_rl_especial);
									vPremioEspecial.setVisibility(View.VISIBLE);
									 
									 ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(bonus).getJSONObject("datos").getString("imagen").toString()), 
									 (ImageView) vPremioEspecial.findViewById(R.id.item_promocion_premios_fisicos_primero_iv_especial_img), 
									 AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
									 
									 ((TextView) vPremioEspecial.findViewById(R.id.item_promocion_premios_fisicos_primero_tv_especial_titulo)).setText(Data.getInstance(bonus).getJSONObject("datos").getString("texto").toString());
								}
							   
							   // The row is attached to the container before its fade animator is
							   // started.
							   llContenedor.addView(vItem);
							   
							   // rows fade in one after another
							   ObjectAnimator alpha = ObjectAnimator.ofFloat(vItem, "alpha", 0f, 1f);
								alpha.setDuration(750);				    
								alpha.addListener(new AnimListener()
								{
									@Override
									public void onAnimationStart(Animator animator) 
									{
										// Visibility is switched on only when the delayed fade
										// actually begins.
										vItem.setVisibility(View.VISIBLE);
									}
								});
								// Each row is delayed by 150 ms per index and then fades in over
								// 750 ms. Row 0 starts at once; row 3 starts at 450 ms and is
								// fully opaque at 1200 ms.
								alpha.setStartDelay(i * 150);
								alpha.setInterpolator(new LinearInterpolator());						
								alpha.start();
						   }
					   }
					   else
					   {
						   vItem = Layer.inflar(getActivity(), R.layout.item_promocion_premios_fisicos_resto, llContenedor, false);
						   
						   if(vItem != null)
						   {
							   // Later rows start invisible so they do not appear at full alpha
							   // during their start delay. The animator's start callback shows
							   // them.
							   vItem.setVisibility(View.INVISIBLE);							   
							   
							   // Row colours alternate by index parity. i = 1 gets cell_1st with
							   // dark text (#333333), and i = 2 gets cell_2nd with light text
							   // (#cccccc).
							   boolean par = i % 2 == 0;
							   
							   ((ImageView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto)).setImageResource(par ? R.drawable.cell_2nd : R.drawable.cell_1st);
							   
							   vItem.findViewById(R.id.item_promocion_premios_fisicos_resto).setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v) 
									{										
										// Same team-sheet navigation as the first row, using this
										// row's "id_usuario".
										FichaEquipo fe = new FichaEquipo();
										Bundle b = new Bundle();
										b.putBoolean("rival", true);
										b.putInt("id_equipo", Config.id_equipo);
										b.putInt("id", Data.getInstance(jItem).getInt("id_usuario").toInt());
										fe.setArguments(b);
										miInterfaz.cambiarDeFragment(fe);
									}
								});
							   
							   ((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_posicion)).setText((i + 1) + "");
							   ((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_posicion)).setTextColor(Color.parseColor(par ? "#cccccc" : "#333333"));							   
							   ((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_tv_puntos)).setText(Data.getInstance(jItem).getString("puntos").toString());
							   ((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_tv_puntos)).setTextColor(Color.parseColor(par ? "#cccccc" : "#333333"));							   
							   ((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_tv_nombre)).setText(Data.getInstance(jItem).getString("nombre").toString());
							   ((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_tv_nombre)).setTextColor(Color.parseColor(par ? "#cccccc" : "#333333"));							   
								
								// In compact rows only tipo 1 and 2 get an icon. The amount text
								// below uses the shield label for tipo 1 and the cash label for
								// every other tipo.
								int tipo = Data.getInstance(jItem).getJSONObject("premio").getInt("tipo").toInt();
								
								if(tipo == 1)
								{									
									((ImageView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_iv_premio)).setImageResource(R.drawable.ico_shield);
									
									// The bundled shield icon is set first, and then the
									// team-specific icon is requested for the same view, keyed by
									// Config.id_equipo.
									ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.ico_shield_" + Config.id_equipo + ".png"), 
											(ImageView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_iv_premio), 
											AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
								}
								else if(tipo == 2)
								{								
									((ImageView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_iv_premio)).setImageResource(R.drawable.ico_budget);
								}							   
							   
								((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_tv_premio)).setText("x " + Functions.formatearNumero(Data.getInstance(jItem).getJSONObject("premio").getInt("cantidad").toInt()) + " " + (tipo == 1 ? Lang.get("comun", "escudos") : Lang.get("comun", "cash")));							   
								((TextView) vItem.findViewById(R.id.item_promocion_premios_fisicos_resto_tv_premio)).setTextColor(Color.parseColor(par ? "#cccccc" : "#333333"));							   
							   
							   llContenedor.addView(vItem);
							   
							   // Same staggered fade as the first row, so all rows keep one 150 ms
							   // step per index.
							   ObjectAnimator alpha = ObjectAnimator.ofFloat(vItem, "alpha", 0f, 1f);
								alpha.setDuration(750);				    
								alpha.addListener(new AnimListener()
								{
									@Override
									public void onAnimationStart(Animator animator) 
									{
										vItem.setVisibility(View.VISIBLE);
									}
								});
								alpha.setStartDelay(i * 150);
								alpha.setInterpolator(new LinearInterpolator());						
								alpha.start();
						   }
					   }
				   }								  									
				   
				   // The layer is shown only after every row has been added; the row fades have
				   // already been scheduled by then.
				   miInterfaz.setLayer(vLista);
			   }	
			}
		});
	}
}
