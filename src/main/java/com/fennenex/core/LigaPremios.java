/*
 * Shows the league prize table for the user's division and group. Once the activity exists, it
 * styles the screen by premium state, fills the header texts and sends a "dame_premios" request
 * whose callback builds one row per prize entry into a LinearLayout. Premium and normal modes use
 * separate row builders. Both set each row's header, icons and background from its index, its
 * "clasificacion" and its prize "tipo", and recolour the row matching the user's position. onStart
 * and onStop wrap the screen in a timed analytics event.
 */
package com.fennenex.core;

import android.os.Bundle;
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
import com.fennenex.data.Ligas;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment with no fields of its own; its content comes from the Ligas singleton state, Lang texts
 * and the prize reply.
 */
public class LigaPremios extends CommonFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment system adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.liga_premios, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// This hook runs after onCreateView, so every loader below can reach its views through
		// getView(). The prize rows are built later, in the request callback, so the header and
		// text steps after it do not wait on the reply.
		loadResources();
		loadDatosPremios();
		loadTextos();
		loadCabeceraLiga();
	}
	
	/**
	 * Both branches set all three views, so the result never depends on layout defaults. GONE
	 * removes the more-info block from the layout entirely rather than leaving an empty gap.
	 */
	private void loadResources(){
		//si es premiumy ligas premium
		if(Ligas.getInstance().isPremiumSelected()){
			getView().findViewById(R.id.liga_premios_ll_info).setBackgroundResource(R.drawable.infoposition_back_special);
			getView().findViewById(R.id.liga_premios_rl_shelfaward).setBackgroundResource(R.drawable.shelfaward_special);
			getView().findViewById(R.id.liga_premios_rl_more_info).setVisibility(View.VISIBLE);
		}
		else{
			getView().findViewById(R.id.liga_premios_ll_info).setBackgroundResource(R.drawable.infoposition_back);
			getView().findViewById(R.id.liga_premios_rl_shelfaward).setBackgroundResource(R.drawable.shelfaward);
			getView().findViewById(R.id.liga_premios_rl_more_info).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Section title and more-info label are Lang lookups by section and key.
	 */
	private void loadTextos(){
		((TextView)getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "liga"));
		((TextView)getView().findViewById(R.id.liga_premios_tv_more_info)).setText(Lang.get("comun", "mas_info"));
	}
	
	/**
	 * With division 3, group 2 and position 5, the header reads "3 <division> - <grupo> 2" and
	 * "<posicion>: 5", where the bracketed parts are the Lang texts.
	 */
	private void loadCabeceraLiga(){
		((TextView)getView().findViewById(R.id.liga_premios_tv_division_y_grupo)).setText(Ligas.getInstance().getUserDivision()+" "+Lang.get("liga", "division")+" - "+Lang.get("liga", "grupo")+" "+Ligas.getInstance().getUserGroup());
		((TextView)getView().findViewById(R.id.liga_premios_tv_posicion)).setText(Lang.get("comun", "posicion")+": "+Ligas.getInstance().getUserPosition());
	}
	
	private void loadDatosPremios(){
		// Callback handed to the request; it reads the reply and adds the rows.
		Runnable rPremios = new Runnable() {
			public void run(){
				// When isErrorManager() returns true, nothing is drawn and the prize list stays
				// empty. Premium selection is read again here, when the callback runs, rather than
				// captured when the request was sent.
				if(!isErrorManager()){
					if(Ligas.getInstance().isPremiumSelected()) loadPremiosPremium(); //CARGA CUANDO ES PREMIUM ACTIVADO
					else loadPremiosNormal();
				}
			}
		};
	
		ConnectToServerAsyncTask premiosAT = new ConnectToServerAsyncTask();
		// The premium flag travels as premium=1 or premium=0 in the query string. rPremios is
		// carried inside the Connect_Holder as the code to run with the reply.
		premiosAT.execute(new Connect_Holder("liga.php", "op=dame_premios&premium="+(Ligas.getInstance().isPremiumSelected()?1:0), 2, null, rPremios));
	}
	
	/**
	 * Premium mode: entries whose prize tipo is 6 get the premium row with prize image and text.
	 * All other entries get the standard row with the same rules as in loadPremiosNormal, except
	 * that index 8 shows no relegation header.
	 */
	private void loadPremiosPremium(){
		// Expects receivedData to hold datos.premios as an array. Array order sets the rank: entry
		// i is place i+1.
		JSONArray premios = Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("premios").toJSONArray();
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.liga_premios_ll);
		
		// The more-info button gets its listener only here, so it does nothing until a premium
		// reply has been handled.
		getView().findViewById(R.id.liga_premios_iv_more_info).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadMasPremios();
			}
		});
		
		for(int i=0;i<premios.length();i++){
			JSONObject j = Data.getInstance(premios).getJSONObject(i).toJSONObject();
			
			// tipo is read here without the default of 0 that the later getInt("tipo", 0) calls
			// use.
			if(Data.getInstance(j).getJSONObject("premio").getInt("tipo").toInt() == 6){ //CARGA LA FILA DIFERENTE
				View v = Layer.inflar(getActivity(), R.layout.item_liga_premios_fila_premium, ll, false);
				// A failed inflate ends the whole method, so this entry and all later ones get no
				// row; rows already added stay in the list.
				if(v==null) return;
				
				// Index 0 opens the list with the champion header and orange icon. Index 1 opens
				// the other-prizes section with header text but no icon. Later rows hide the
				// header block.
				if(i == 0){
					v.findViewById(R.id.item_liga_premios_fila_premium_rl_titulo).setVisibility(View.VISIBLE);
					v.findViewById(R.id.item_liga_premios_fila_premium_iv_titulo).setVisibility(View.VISIBLE);
					((ImageView)v.findViewById(R.id.item_liga_premios_fila_premium_iv_titulo)).setImageResource(R.drawable.orange_classification);
					((TextView)v.findViewById(R.id.item_liga_premios_fila_premium_tv_titulo)).setText(Lang.get("liga", "campeon"));
				}
				else if(i == 1){
					v.findViewById(R.id.item_liga_premios_fila_premium_rl_titulo).setVisibility(View.VISIBLE);
					v.findViewById(R.id.item_liga_premios_fila_premium_iv_titulo).setVisibility(View.GONE);
					((TextView)v.findViewById(R.id.item_liga_premios_fila_premium_tv_titulo)).setText(Lang.get("clasificacion", "otros_premios"));
				}
				else {
					v.findViewById(R.id.item_liga_premios_fila_premium_rl_titulo).setVisibility(View.GONE);
					v.findViewById(R.id.item_liga_premios_fila_premium_iv_titulo).setVisibility(View.VISIBLE);
				}
				
				// The image key is "mobile." plus the prize's datos.imagen, resolved through
				// Config.cdn and shown with the fade_in animation; the row text comes from
				// datos.texto.
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile."+Data.getInstance(j).getJSONObject("premio").getJSONObject("datos").getString("imagen").toString())
						, (ImageView)v.findViewById(R.id.item_liga_premios_fila_premium_iv_especials)
						, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				
				((TextView)v.findViewById(R.id.item_liga_premios_fila_premium_tv_premio)).setText(Data.getInstance(j).getJSONObject("premio").getJSONObject("datos").getString("texto").toString());
				((TextView)v.findViewById(R.id.item_liga_premios_fila_premium_tv_clasificado)).setText((i+1)+" "+Lang.get("clasificacion", "clasificado"));
				
				// Background by index: 0 gets the ascend cell, 1 to 7 the other cell, 8 and above
				// the descend cell. For example, index 8 (ninth place) gets the descend cell.
				ImageView ivFondo = (ImageView)v.findViewById(R.id.item_liga_premios_fila_premium_iv_fondo);
				if(i==0) ivFondo.setImageResource(R.drawable.ascendcell_prizes);
				else if(i>0 && i<8) ivFondo.setImageResource(R.drawable.othercell_prizes);
				else ivFondo.setImageResource(R.drawable.descendcell_prizes);
			
			
				//coloca tu cajon de otro color
				if(Ligas.getInstance().getUserPosition() == (i+1)){
					// When the user's position equals this row's place (i+1), an image keyed by
					// Config.id_equipo is requested into the same ImageView. Because the request
					// comes after the fixed drawable is set, the user's own row ends with that
					// image instead.
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.yourcell_leagueprizes_"+Config.id_equipo+".jpg")
							, ivFondo
							, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				}
				ll.addView(v);
			}
			else{ //FILA NORMAL
				// Entries other than tipo 6 in premium mode use the standard row layout.
				View v = Layer.inflar(getActivity(), R.layout.item_liga_premios_fila, ll, false);
				if(v==null) return;
				
				// For the first header, "$$$" becomes the division above: division 3 shows 2.
				// Division 1 has none above, so it shows 1.
				if(i == 0){
					v.findViewById(R.id.item_liga_premios_fila_rl_titulo).setVisibility(View.VISIBLE);
					v.findViewById(R.id.item_liga_premios_fila_iv_titulo).setVisibility(View.VISIBLE);
					((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_titulo)).setImageResource(R.drawable.orange_classification);
					((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_titulo)).setText(Lang.get("clasificacion", "asciende_a").replace("$$$", ((Ligas.getInstance().getUserDivision()==1) ? Ligas.getInstance().getUserDivision()+"" : (Ligas.getInstance().getUserDivision()-1)+"")));
				}
				else if(i == 1){
					v.findViewById(R.id.item_liga_premios_fila_rl_titulo).setVisibility(View.VISIBLE);
					v.findViewById(R.id.item_liga_premios_fila_iv_titulo).setVisibility(View.GONE);
					((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_titulo)).setText(Lang.get("clasificacion", "otros_premios"));
				}
				else {
					v.findViewById(R.id.item_liga_premios_fila_rl_titulo).setVisibility(View.GONE);
					v.findViewById(R.id.item_liga_premios_fila_iv_titulo).setVisibility(View.VISIBLE);
				}
				
				// clasificacion picks the row style. -1 is relegation: red icon, descend block
				// shown, first-position block hidden. 0 is staying: descend block hidden. 1 is
				// promotion. Any other value leaves these views at their layout defaults.
				if(Data.getInstance(j).getInt("clasificacion").toInt() == -1){ //DESCIENDE -1 RED
					//coloca el icono rojo arriba a la izquierda
					((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_tipo)).setImageResource(R.drawable.red_classification);
					((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_ascdesc)).setImageResource(R.drawable.descendicon_prizes);
					((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_premio)).setText(Lang.get("clasificacion", "desciende"));
					
					//muestra el bloque de ascenso/descenso
					v.findViewById(R.id.item_liga_premios_fila_ll_asciende).setVisibility(View.VISIBLE);
					
					//oculta la info del premio del primer puesto
					v.findViewById(R.id.item_liga_premios_fila_ll_first_position).setVisibility(View.GONE);
				}
				else if(Data.getInstance(j).getInt("clasificacion").toInt() == 0){ //PERMANECE 0 GRAY
					//lo oculta porque permanece
					v.findViewById(R.id.item_liga_premios_fila_ll_asciende).setVisibility(View.GONE);
					
					((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_tipo)).setImageResource(R.drawable.gray_classification);
				
					//muestra la info del premio del primer puesto en caso de  existir
					v.findViewById(R.id.item_liga_premios_fila_ll_first_position).setVisibility(View.VISIBLE);
					
					// In a staying row, tipo 1 shows a gold icon, the team shield and the
					// formatted cantidad. Tipo 2 shows a green icon, the budget icon and cantidad.
					// A missing tipo defaults to 0 and, like any other value, shows the permanence
					// text.
					if(Data.getInstance(j).getJSONObject("premio").getInt("tipo", 0).toInt() == 1){
						((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_tipo)).setImageResource(R.drawable.gold_classification);
						ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.ico_shield_"+Config.id_equipo+".png")
								, (ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_ascdesc_first_position)
								, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));	
						((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_ascdesc_first_position)).setText(Functions.formatearNumero(Data.getInstance(j).getJSONObject("premio").getInt("cantidad").toInt()));
					}
					else if(Data.getInstance(j).getJSONObject("premio").getInt("tipo", 0).toInt() == 2){
						((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_tipo)).setImageResource(R.drawable.green_classification);
						((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_ascdesc_first_position)).setImageResource(R.drawable.ico_budget);
						((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_ascdesc_first_position)).setText(Functions.formatearNumero(Data.getInstance(j).getJSONObject("premio").getInt("cantidad").toInt()));
					}
					else{
						// With no icon, only the permanence text remains in the first-position
						// block.
						v.findViewById(R.id.item_liga_premios_fila_iv_ascdesc_first_position).setVisibility(View.GONE);
						((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_ascdesc_first_position)).setText(Lang.get("clasificacion", "permanencia"));
					}			
				}
				else if(Data.getInstance(j).getInt("clasificacion").toInt() == 1){ //ASCIENDE 1 ORANGE
					//mostramos el orange arriba a la izquierda y los shields en caso de asciender
					v.findViewById(R.id.item_liga_premios_fila_ll_asciende).setVisibility(View.VISIBLE);
						
					//muestra el info del premio del primer puesto
					v.findViewById(R.id.item_liga_premios_fila_ll_first_position).setVisibility(View.VISIBLE);
						
					((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_tipo)).setImageResource(R.drawable.orange_classification);
					((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_ascdesc)).setImageResource(R.drawable.ascendicon_prizes);
					((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_premio)).setText("Asciende");
					
					//shields
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.ico_shield_"+Config.id_equipo+".png")
							, (ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_ascdesc_first_position)
							, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
					
					// Promotion rows always request the shield first, and tipo 1 requests it again
					// along with the amount. Tipo 2 swaps in the budget icon. For any other tipo
					// the shield stays and the amount text keeps its layout default.
					if(Data.getInstance(j).getJSONObject("premio").getInt("tipo", 0).toInt() == 1){
						ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.ico_shield_"+Config.id_equipo+".png")
								, (ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_ascdesc_first_position)
								, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));		
						((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_ascdesc_first_position)).setText(Functions.formatearNumero(Data.getInstance(j).getJSONObject("premio").getInt("cantidad").toInt()));
					}
					else if(Data.getInstance(j).getJSONObject("premio").getInt("tipo", 0).toInt() == 2){
						((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_ascdesc_first_position)).setImageResource(R.drawable.ico_budget);
						((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_ascdesc_first_position)).setText(Functions.formatearNumero(Data.getInstance(j).getJSONObject("premio").getInt("cantidad").toInt()));
					}
				}
				
				((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_clasificado)).setText((i+1)+" "+Lang.get("clasificacion", "clasificado"));
			
				// Same index thresholds as the premium row: 0, then 1 to 7, then 8 and above.
				ImageView ivFondo = (ImageView)v.findViewById(R.id.item_liga_premios_fila_premium_iv_fondo);
				if(i==0) ivFondo.setImageResource(R.drawable.ascendcell_prizes);
				else if(i>0 && i<8) ivFondo.setImageResource(R.drawable.othercell_prizes);
				else ivFondo.setImageResource(R.drawable.descendcell_prizes);
				
				//coloca tu cajon de otro color
				if(Ligas.getInstance().getUserPosition() == (i+1)){
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.yourcell_leagueprizes_"+Config.id_equipo+".jpg")
							, ivFondo
							, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				}

				ll.addView(v);
			}
		}
	}
	
	/**
	 * Normal mode: every entry uses the standard row layout, and index 8 also opens the relegation
	 * section.
	 */
	private void loadPremiosNormal(){
		JSONArray premios = Data.getInstance(receivedData).getJSONObject("datos").getJSONArray("premios").toJSONArray();
		LinearLayout ll = (LinearLayout) getView().findViewById(R.id.liga_premios_ll);
		
		// Rows are added in array order, so entry i is shown as place i+1.
		for(int i=0;i<premios.length();i++){
			View v = Layer.inflar(getActivity(), R.layout.item_liga_premios_fila, ll, false);
			// break ends the loop on a failed inflate; rows built before it remain.
			if(v==null) break;
			
			JSONObject j = Data.getInstance(premios).getJSONObject(i).toJSONObject();
			
			// Division 3 shows 2 here; division 1 shows 1, since there is no division above it.
			if(i == 0){
				v.findViewById(R.id.item_liga_premios_fila_rl_titulo).setVisibility(View.VISIBLE);
				v.findViewById(R.id.item_liga_premios_fila_iv_titulo).setVisibility(View.VISIBLE);
				((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_titulo)).setImageResource(R.drawable.orange_classification);
				((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_titulo)).setText(Lang.get("clasificacion", "asciende_a").replace("$$$", ((Ligas.getInstance().getUserDivision()==1) ? Ligas.getInstance().getUserDivision()+"" : (Ligas.getInstance().getUserDivision()-1)+"")));
			}
			else if(i == 1){
				v.findViewById(R.id.item_liga_premios_fila_rl_titulo).setVisibility(View.VISIBLE);
				v.findViewById(R.id.item_liga_premios_fila_iv_titulo).setVisibility(View.GONE);
				((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_titulo)).setText(Lang.get("clasificacion", "otros_premios"));
			}
			else if(i == 8){
				// Index 8 (ninth place) opens the relegation header. getUserDivision()+1 is added
				// as numbers before the string join, so division 3 shows "4", not "31".
				v.findViewById(R.id.item_liga_premios_fila_rl_titulo).setVisibility(View.VISIBLE);
				v.findViewById(R.id.item_liga_premios_fila_iv_titulo).setVisibility(View.VISIBLE);
				((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_titulo)).setImageResource(R.drawable.red_classification);
				((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_titulo)).setText(Lang.get("clasificacion", "desciende_a").replace("$$$", Ligas.getInstance().getUserDivision()+1+""));
			}
			else {
				v.findViewById(R.id.item_liga_premios_fila_rl_titulo).setVisibility(View.GONE);
				v.findViewById(R.id.item_liga_premios_fila_iv_titulo).setVisibility(View.VISIBLE);
			}
			
			
			// The same -1/0/1 mapping as the standard row in premium mode.
			if(Data.getInstance(j).getInt("clasificacion").toInt() == -1){ //DESCIENDE -1 RED
				//coloca el icono rojo arriba a la izquierda
				((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_tipo)).setImageResource(R.drawable.red_classification);
				((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_ascdesc)).setImageResource(R.drawable.descendicon_prizes);
				((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_premio)).setText(Lang.get("clasificacion", "desciende"));
				
				//muestra el bloque de ascenso/descenso
				v.findViewById(R.id.item_liga_premios_fila_ll_asciende).setVisibility(View.VISIBLE);
				
				//oculta la info del premio del primer puesto
				v.findViewById(R.id.item_liga_premios_fila_ll_first_position).setVisibility(View.GONE);
			}
			else if(Data.getInstance(j).getInt("clasificacion").toInt() == 0){ //PERMANECE 0 GRAY
				//lo oculta porque permanece
				v.findViewById(R.id.item_liga_premios_fila_ll_asciende).setVisibility(View.GONE);
				
				((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_tipo)).setImageResource(R.drawable.gray_classification);
			
				//muestra la info del premio del primer puesto en caso de  existir
				v.findViewById(R.id.item_liga_premios_fila_ll_first_position).setVisibility(View.VISIBLE);
				
				// A missing prize tipo defaults to 0 and falls through to the permanence text
				// below.
				if(Data.getInstance(j).getJSONObject("premio").getInt("tipo", 0).toInt() == 1){
					((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_tipo)).setImageResource(R.drawable.gold_classification);
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.ico_shield_"+Config.id_equipo+".png")
							, (ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_ascdesc_first_position)
							, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));	
					((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_ascdesc_first_position)).setText(Functions.formatearNumero(Data.getInstance(j).getJSONObject("premio").getInt("cantidad").toInt()));
				}
				else if(Data.getInstance(j).getJSONObject("premio").getInt("tipo", 0).toInt() == 2){
					((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_tipo)).setImageResource(R.drawable.green_classification);
					((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_ascdesc_first_position)).setImageResource(R.drawable.ico_budget);
					((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_ascdesc_first_position)).setText(Functions.formatearNumero(Data.getInstance(j).getJSONObject("premio").getInt("cantidad").toInt()));
				}
				else{
					// With the icon hidden, the block shows only the permanence text.
					v.findViewById(R.id.item_liga_premios_fila_iv_ascdesc_first_position).setVisibility(View.GONE);
					((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_ascdesc_first_position)).setText(Lang.get("clasificacion", "permanencia"));
				}			
			}
			else if(Data.getInstance(j).getInt("clasificacion").toInt() == 1){ //ASCIENDE 1 ORANGE
				//mostramos el orange arriba a la izquierda y los shields en caso de asciender
				v.findViewById(R.id.item_liga_premios_fila_ll_asciende).setVisibility(View.VISIBLE);
					
				//muestra el info del premio del primer puesto
				v.findViewById(R.id.item_liga_premios_fila_ll_first_position).setVisibility(View.VISIBLE);
					
				((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_tipo)).setImageResource(R.drawable.orange_classification);
				((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_ascdesc)).setImageResource(R.drawable.ascendicon_prizes);
				((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_premio)).setText("Asciende");
				
				//shields
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.ico_shield_"+Config.id_equipo+".png")
						, (ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_ascdesc_first_position)
						, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
				
				if(Data.getInstance(j).getJSONObject("premio").getInt("tipo", 0).toInt() == 1){
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.ico_shield_"+Config.id_equipo+".png")
							, (ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_ascdesc_first_position)
							, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));		
					((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_ascdesc_first_position)).setText(Functions.formatearNumero(Data.getInstance(j).getJSONObject("premio").getInt("cantidad").toInt()));
				}
				else if(Data.getInstance(j).getJSONObject("premio").getInt("tipo", 0).toInt() == 2){
					((ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_ascdesc_first_position)).setImageResource(R.drawable.ico_budget);
					((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_ascdesc_first_position)).setText(Functions.formatearNumero(Data.getInstance(j).getJSONObject("premio").getInt("cantidad").toInt()));
				}
			}
			
			((TextView)v.findViewById(R.id.item_liga_premios_fila_tv_clasificado)).setText((i+1)+" "+Lang.get("clasificacion", "clasificado"));
			
			// Index 0 gets the ascend cell, 1 to 7 the other cell, and 8 onward the descend cell,
			// matching the relegation header at index 8.
			ImageView ivFondo = (ImageView)v.findViewById(R.id.item_liga_premios_fila_iv_fondo);
			if(i==0) ivFondo.setImageResource(R.drawable.ascendcell_prizes);
			else if(i>0 && i<8) ivFondo.setImageResource(R.drawable.othercell_prizes);
			else ivFondo.setImageResource(R.drawable.descendcell_prizes);
			
			//coloca tu cajon de otro color
			if(Ligas.getInstance().getUserPosition() == (i+1)){
				// This request comes after the fixed drawable, so the row at the user's position
				// ends with the team-specific image.
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.yourcell_leagueprizes_"+Config.id_equipo+".jpg")
						, ivFondo
						, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
			}
			
			// The row is added only once fully configured. This method only appends and never
			// removes rows from ll.
			ll.addView(v);
		}
	}
	
	/*****************************************************************************************************
	 * Analytics
	 ****************************************************************************************************/
	@Override
	public void onStart() {
		super.onStart();
		// A page view is counted on every start, including returns to this screen.
		FlurryAgent.onPageView();
		// The event name uses the runtime class name; onStop must end the timed event with exactly
		// the same string.
		FlurryAgent.logEvent("Fragment: "+getClass().getName(), true);
	}

	@Override
	public void onStop() {
		// The timed event started in onStart is closed before the fragment finishes stopping.
		FlurryAgent.endTimedEvent("Fragment: "+getClass().getName());
		super.onStop();
	}
}
