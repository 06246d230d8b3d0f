/*
 * Shows the rewards for each Sprints category: two rows of category tiles and a panel with up to
 * two prizes for the selected tile. onActivityCreated reads the prize array and the player's own
 * category from the fragment arguments and picks the starting selection. It then sets the texts,
 * attaches the tile listeners and draws the view. A tile click only changes current_premio and
 * calls updateViews again. getCategoriaFromIndex and getIndexFromCategoria link a tile's position,
 * its Categoria and its entry in the prize array, so the array is read as listing A+, A, B+, B and
 * so on through F. A Flurry timed event covers the span from onStart to onStop.
 */
package com.fennenex.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.CommonFragment;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Jugador;
import com.fennenex.data.Lang;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment para mostrar las recompensas de las categorías de Sprints
 */
public class SprintsRecompensas extends CommonFragment {
	//Variables
	private com.fennenex.core.SprintsRecompensas.Categoria current_premio;
	/**
	 * Prize list parsed from the "data" argument; entry n belongs to the category for which
	 * getIndexFromCategoria returns n, so entry 9 is E.
	 */
	private JSONArray premios;
	/**
	 * Player's own category as sent in "mi_categoria" (for example "B+"), or "" when absent; it
	 * sets the initial selection and which tile shows its frame, and clicks never change it.
	 */
	private String mi_categoria;
	
	//Sobreescritura de métodos al extender de CommonFragment
	@Override public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates without attaching; every other method finds its views through getView(), so
		// they can only run after this layout exists.
		return inflater.inflate(R.layout.sprints_recompensas, container, false); 
	}
	@Override public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//Cogemos los datos de entrada
		if(getArguments() != null) {
			try {
				// The arguments carry the array as a JSON string, parsed once here; updateViews
				// reads the parsed array again on every redraw.
				premios = new JSONArray(getArguments().getString("data"));
			} catch (JSONException e) {
				miInterfaz.finishFragment();
			}
			mi_categoria = getArguments().getString("mi_categoria");
			// A missing value becomes "", which getCategoriaFromStr maps to NONE, as it does any
			// string it does not recognise.
			if(mi_categoria == null) mi_categoria = "";
		} else 
			miInterfaz.finishFragment();
		
		//Comprobamos qué categoría corresponde
		current_premio = getCategoriaFromStr(mi_categoria);
		// With no recognised own category (NONE), the panel opens on A+, the first entry of the
		// array, so there is always a selection to draw.
		current_premio = (current_premio == Categoria.NONE) ? Categoria.AP : current_premio;
		
		//Cargamos textos y listener
		loadTextos();
		setListener();
		updateViews();
	}
	
	//Método para establecer los listeners
    private void setListener() {
    	//Referenciamos las que corresponden
    	final LinearLayout sprints_recompensas_ll_fila_1 = (LinearLayout)getView().findViewById(R.id.sprints_recompensas_ll_fila_1);
    	final LinearLayout sprints_recompensas_ll_fila_2 = (LinearLayout)getView().findViewById(R.id.sprints_recompensas_ll_fila_2);
    	
    	//Primera fila
    	for(int i=0; i<sprints_recompensas_ll_fila_1.getChildCount(); i++) {
      		final RelativeLayout rlChild = (RelativeLayout)sprints_recompensas_ll_fila_1.getChildAt(i);
    		final ImageView ivFondo = (ImageView)rlChild.getChildAt(0);
    		
    		final int fi = i;
    		// The click target is the background ImageView, child 0 of each tile; fi is the tile's
    		// position, so the third tile of the first row selects B+.
    		ivFondo.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					current_premio = getCategoriaFromIndex(true, fi);
					updateViews();
				}
			});
    	}
    	
	   	//Segunda fila
    	for(int i=0; i<sprints_recompensas_ll_fila_2.getChildCount(); i++) {
      		final RelativeLayout rlChild = (RelativeLayout)sprints_recompensas_ll_fila_2.getChildAt(i);
    		final ImageView ivFondo = (ImageView)rlChild.getChildAt(0);
    		
    		final int fi = i;
    		// Second-row positions map to the D to F categories, so position 0 here selects D+,
    		// which is entry 6 in the prize array.
    		ivFondo.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					current_premio = getCategoriaFromIndex(false, fi);
					updateViews();
				}
			});
    	}
    }

    //Método para actualizar la vista con los valores correspondientes
    private void updateViews() {
   		//Referenciamos las que corresponden
    	LinearLayout sprints_recompensas_ll_fila_1 = (LinearLayout)getView().findViewById(R.id.sprints_recompensas_ll_fila_1);
    	LinearLayout sprints_recompensas_ll_fila_2 = (LinearLayout)getView().findViewById(R.id.sprints_recompensas_ll_fila_2);
    	
    	//Primera fila
    	for(int i=0; i<sprints_recompensas_ll_fila_1.getChildCount(); i++) {
      		// Each tile is read as a RelativeLayout with the background as child 0 and the frame
      		// as child 1; the casts depend on that layout.
      		RelativeLayout rlChild = (RelativeLayout)sprints_recompensas_ll_fila_1.getChildAt(i);
    		ImageView ivFondo = (ImageView)rlChild.getChildAt(0);
    		ImageView ivMarco = (ImageView)rlChild.getChildAt(1);
    		
   			// The selected tile gets the active drawable and every other tile the normal one, so a
   			// single redraw also clears the previous selection.
   			if(current_premio == getCategoriaFromIndex(true, i))
   				ivFondo.setImageResource(getDrawableFromCategoria(true, getCategoriaFromIndex(true, i)));
   			else
   				ivFondo.setImageResource(getDrawableFromCategoria(false, getCategoriaFromIndex(true, i)));
   			
	    	// The frame marks the player's own category, whatever tile is selected; when
	    	// mi_categoria is unrecognised it maps to NONE, no tile matches it, and every frame
	    	// stays hidden.
	    	if(getCategoriaFromIndex(true, i) == getCategoriaFromStr(mi_categoria))
	    		ivMarco.setVisibility(View.VISIBLE);
	    	else
	    		ivMarco.setVisibility(View.GONE);
    	}
    	
    	//Segunda fila
    	for(int i=0; i<sprints_recompensas_ll_fila_2.getChildCount(); i++) {
      		RelativeLayout rlChild = (RelativeLayout)sprints_recompensas_ll_fila_2.getChildAt(i);
    		ImageView ivFondo = (ImageView)rlChild.getChildAt(0);
    		ImageView ivMarco = (ImageView)rlChild.getChildAt(1);
    		
   			// Same rules as the first row, with positions mapped to D+ through F.
   			if(current_premio == getCategoriaFromIndex(false, i))
   				ivFondo.setImageResource(getDrawableFromCategoria(true, getCategoriaFromIndex(false, i)));
   			else
   				ivFondo.setImageResource(getDrawableFromCategoria(false, getCategoriaFromIndex(false, i)));
   			
	    	if(getCategoriaFromIndex(false, i) == getCategoriaFromStr(mi_categoria))
	    		ivMarco.setVisibility(View.VISIBLE);
	    	else
	    		ivMarco.setVisibility(View.GONE);
    	}
    	
    	//Referenciamos las que corresponden
    	TextView sprints_recompensas_tv_premios_categoria_titulo = (TextView)getView().findViewById(R.id.sprints_recompensas_tv_premios_categoria_titulo);
    	TextView sprints_recompensas_tv_premios_categoria_subtitulo = (TextView)getView().findViewById(R.id.sprints_recompensas_tv_premios_categoria_subtitulo);
    	TextView sprints_recompensas_tv_premio_1 = (TextView)getView().findViewById(R.id.sprints_recompensas_tv_premio_1);
    	TextView sprints_recompensas_tv_premio_2 = (TextView)getView().findViewById(R.id.sprints_recompensas_tv_premio_2);
    	
    	ImageView sprints_recompensas_iv_tipo_1 = (ImageView)getView().findViewById(R.id.sprints_recompensas_iv_tipo_1);
    	ImageView sprints_recompensas_iv_tipo_2 = (ImageView)getView().findViewById(R.id.sprints_recompensas_iv_tipo_2);
    	ImageView sprints_recompensas_iv_cara = (ImageView)getView().findViewById(R.id.sprints_recompensas_iv_cara);
    	ImageView sprints_recompensas_iv_camiseta = (ImageView)getView().findViewById(R.id.sprints_recompensas_iv_camiseta);
    	RelativeLayout sprints_recompensas_rl_jugador = (RelativeLayout)getView().findViewById(R.id.sprints_recompensas_rl_jugador);
    	ImageView sprints_recompensas_iv_nivel = (ImageView)getView().findViewById(R.id.sprints_recompensas_iv_nivel);
    	
    	RelativeLayout sprints_recompensas_rl_tipo_1_2_9 = (RelativeLayout)getView().findViewById(R.id.sprints_recompensas_rl_tipo_1_2_9);
    	ImageView sprints_recompensas_iv_premio_fisico = (ImageView)getView().findViewById(R.id.sprints_recompensas_iv_premio_fisico);
    	
    	//Referenciamos los premios que corresponden
    	JSONObject jPremioActual = Data.getInstance(premios).getJSONObject(getIndexFromCategoria(current_premio)).toJSONObject();
    	// The localised template holds "$$$" where the entry's category name goes.
    	sprints_recompensas_tv_premios_categoria_titulo.setText(Lang.get("sprints", "categoria_x").replace("$$$", Data.getInstance(jPremioActual).getString("categoria").toString()));
    	// The start and end of the rank range are filled into the rango_categoria template by
    	// Functions.replaceText.
    	sprints_recompensas_tv_premios_categoria_subtitulo.setText(Functions.replaceText(Lang.get("sprints", "rango_categoria"), Data.getInstance(jPremioActual).getString("posicion_inicio").toString(), Data.getInstance(jPremioActual).getString("posicion_fin").toString()));
    	
    	//Cargamos los datos de los premios
    	JSONObject jPremio1 = Data.getInstance(jPremioActual).getJSONArray("premios").getJSONObject(1).toJSONObject();
    	JSONObject jPremio2 = Data.getInstance(jPremioActual).getJSONArray("premios").getJSONObject(0).toJSONObject();
    	
    	//Ocultamos todos los componentes que pueden o no mostrarse
    	sprints_recompensas_iv_tipo_1.setVisibility(View.GONE);
    	// Every optional part is reset before drawing because the same views are reused for each
    	// selection; without this, a player or physical prize from the previous category would
    	// stay visible.
    	sprints_recompensas_iv_tipo_2.setVisibility(View.GONE);
    	sprints_recompensas_rl_jugador.setVisibility(View.GONE);
    	sprints_recompensas_tv_premio_1.setVisibility(View.GONE);
    	sprints_recompensas_tv_premio_2.setVisibility(View.GONE);
    	// The container for the icons and the player starts visible and is hidden only when a
    	// prize of tipo 6 is found.
    	sprints_recompensas_rl_tipo_1_2_9.setVisibility(View.VISIBLE);
    	sprints_recompensas_iv_premio_fisico.setVisibility(View.GONE);
    	
    	//Cargamos en cada caso
    	int tipo_premio = 0;
    	
    	//Primer premio
    	if(Data.getInstance(jPremio1).toJSONObject().length() > 0) {
    		//Mostramos el componente de texto
        	sprints_recompensas_tv_premio_1.setVisibility(View.VISIBLE);
        	//Consultamos el tipo de premio
        	tipo_premio = Data.getInstance(jPremio1).getInt("tipo").toInt();
        	
    		//Comprobamos el tipo de premio (1 escudos, 2 cash, 6 producto físico, 9 jugador)
        	if(1 == tipo_premio) {
        		//Cargamos el texto correspondiente
        		sprints_recompensas_tv_premio_1.setText(Functions.formatearNumero(Data.getInstance(jPremio1).getInt("cantidad").toInt()) + " " + Lang.get("comun", "escudos"));
        		//Mostramos el icono correspondiente
        		sprints_recompensas_iv_tipo_1.setVisibility(View.VISIBLE);
        	} else if(2 == tipo_premio) {
        		//Cargamos el texto correspondiente
        		sprints_recompensas_tv_premio_1.setText(Functions.formatearNumero(Data.getInstance(jPremio1).getInt("cantidad").toInt()) + " " + Lang.get("comun", "cash"));
        		//Mostramos el icono correspondiente
        		sprints_recompensas_iv_tipo_2.setVisibility(View.VISIBLE);
        	} else if(6 == tipo_premio) {
        		//Cargamos el texto correspondiente
        		sprints_recompensas_tv_premio_1.setText(Data.getInstance(jPremio1).getJSONObject("datos").getString("texto").toString());
        		
        		//Mostramos el contenedor del premio físico
        		sprints_recompensas_rl_tipo_1_2_9.setVisibility(View.GONE);
        		// For tipo 6 the container with the icons and the player is hidden and the large
        		// physical-prize image takes its place; the image URL is the "imagen" value with a
        		// "mobile." prefix, resolved through Config.cdn.
        		sprints_recompensas_iv_premio_fisico.setVisibility(View.VISIBLE);
        		//Cargamos la imagen correspondiente
        		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(jPremio1).getJSONObject("datos").getString("imagen").toString()), sprints_recompensas_iv_premio_fisico, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
        	} else if(9 == tipo_premio) {
        		//Cargamos el texto correspondiente
        		sprints_recompensas_tv_premio_1.setText(Data.getInstance(jPremio1).getJSONObject("datos").getString("nombre").toString() + " " + Lang.get("comun", "nivel") + " " + Data.getInstance(jPremio1).getJSONObject("datos").getInt("nivel").toInt());
        		
        		//Cargamos el contenedor de la cara y la camiseta que corresponden
        		sprints_recompensas_rl_jugador.setVisibility(View.VISIBLE);
        		//Cargamos el jugador de donde sacaremos la info a cargar
        		Jugador j = new Jugador(Data.getInstance(jPremio1).getJSONObject("datos").toJSONObject());
        		//Cargamos la cara y camiseta
        		ImageDownloader.setCaraCamiseta(Config.cdn.getUrl("mobile.r_" + j.getIdJugador() + ".png"), Config.cdn.getUrl("mobile.oficial_" + ((j.getPosicion()==Jugador.PORTERO) ? "pt_" : "") + j.getIdEquipoReal() + ".png"), j, sprints_recompensas_iv_cara, sprints_recompensas_iv_camiseta, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
        		//Cargamos el nivel correspondiente
        		sprints_recompensas_iv_nivel.setImageResource(Functions.getLevelImage(false, j.getNivel()));
        	}
    	}
    	
    	//Segundo premio
    	if(Data.getInstance(jPremio2).toJSONObject().length() > 0) {
    		//Mostramos el componente de texto
        	sprints_recompensas_tv_premio_2.setVisibility(View.VISIBLE);
        	//Consultamos el tipo de premio
        	tipo_premio = Data.getInstance(jPremio2).getInt("tipo").toInt();
        	
    		//Comprobamos el tipo de premio (1 escudos, 2 cash, 6 producto físico, 9 jugador)
        	if(1 == tipo_premio) {
        		//Cargamos el texto correspondiente
        		sprints_recompensas_tv_premio_2.setText(Functions.formatearNumero(Data.getInstance(jPremio2).getInt("cantidad").toInt()) + " " + Lang.get("comun", "escudos"));
        		//Mostramos el icono correspondiente
        		sprints_recompensas_iv_tipo_1.setVisibility(View.VISIBLE);
        	} else if(2 == tipo_premio) {
        		//Cargamos el texto correspondiente
        		sprints_recompensas_tv_premio_2.setText(Functions.formatearNumero(Data.getInstance(jPremio2).getInt("cantidad").toInt()) + " " + Lang.get("comun", "cash"));
        		//Mostramos el icono correspondiente
        		sprints_recompensas_iv_tipo_2.setVisibility(View.VISIBLE);
        	} else if(6 == tipo_premio) {
        		//Cargamos el texto correspondiente
        		sprints_recompensas_tv_premio_2.setText(Data.getInstance(jPremio2).getJSONObject("datos").getString("texto").toString());
        		
        		//Mostramos el contenedor del premio físico
        		sprints_recompensas_rl_tipo_1_2_9.setVisibility(View.GONE);
        		// A tipo 6 in the second slot hides the container too, including any icon or
        		// player the first slot showed; both slots share the icon, player and
        		// physical-prize views, so when both prizes are tipo 9 or both tipo 6, the second
        		// prize's images replace the first's.
        		sprints_recompensas_iv_premio_fisico.setVisibility(View.VISIBLE);
        		//Cargamos la imagen correspondiente
        		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + Data.getInstance(jPremio2).getJSONObject("datos").getString("imagen").toString()), sprints_recompensas_iv_premio_fisico, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
        	} else if(9 == tipo_premio) {
        		//Cargamos el texto correspondiente
        		sprints_recompensas_tv_premio_2.setText(Data.getInstance(jPremio2).getJSONObject("datos").getString("nombre").toString() + " " + Lang.get("comun", "nivel") + " " + Data.getInstance(jPremio2).getJSONObject("datos").getInt("nivel").toInt());
        		
        		//Cargamos el contenedor de la cara y la camiseta que corresponden
        		sprints_recompensas_rl_jugador.setVisibility(View.VISIBLE);
        		//Cargamos el jugador de donde sacaremos la info a cargar
        		Jugador j = new Jugador(Data.getInstance(jPremio2).getJSONObject("datos").toJSONObject());
        		//Cargamos la cara y camiseta
        		ImageDownloader.setCaraCamiseta(Config.cdn.getUrl("mobile.r_" + j.getIdJugador() + ".png"), Config.cdn.getUrl("mobile.oficial_" + ((j.getPosicion()==Jugador.PORTERO) ? "pt_" : "") + j.getIdEquipoReal() + ".png"), j, sprints_recompensas_iv_cara, sprints_recompensas_iv_camiseta, AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
        		//Cargamos el nivel correspondiente
        		sprints_recompensas_iv_nivel.setImageResource(Functions.getLevelImage(false, j.getNivel()));
        	}
    	}
    }
    
	//Método para cargar los textos en el layout
	private void loadTextos() {
    	((TextView)getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("sprints", "recompensas"));
    	((TextView)getView().findViewById(R.id.sprints_recompensas_tv_selecciona)).setText(Lang.get("sprints", "selecciona_categoria"));
	}
	
    // Flurry
    @Override public void onStart(){
        // Logs a Flurry page view and starts a timed event named after this class; onStop ends the
        // event by the same name, so the two strings must stay identical.
        super.onStart();
        FlurryAgent.onPageView();
        FlurryAgent.logEvent("Fragment: " + getClass().getName(), true) ;
    }
    @Override public void onStop(){
        // Ends the timed event before calling super.onStop, using the same name built in onStart.
        FlurryAgent.endTimedEvent("Fragment: " + getClass().getName()) ;
        super.onStop();
    }
    
    //Enum de las categorías
    public enum Categoria{
    	/**
    	 * Each letter has a plus value (the P suffix) ranked above the plain one; the declared
    	 * order matches the positions from getIndexFromCategoria, although that method does not
    	 * use ordinal().
    	 */
    	AP, A, 
    	BP, B, 
    	CP, C, 
    	DP, D, 
    	EP, E, 
    	FP, F, 
    	/**
    	 * NONE marks an unrecognised category string; getCategoriaFromIndex never returns it.
    	 */
    	NONE
    };
    
    //Método para obtener la categoría a partir de un string
    public static Categoria getCategoriaFromStr(String cat){
    	// Exact, case-sensitive match on the label, so "a+" or " A+" gives NONE; a null argument
    	// is accepted because equals is called on the literal.
    	Categoria categoria;
    	if("A+".equals(cat))
    		categoria = Categoria.AP;
    	else if("A".equals(cat))
    		categoria = Categoria.A;
    	else if("B+".equals(cat))
    		categoria = Categoria.BP;
    	else if("B".equals(cat))
    		categoria = Categoria.B;
    	else if("C+".equals(cat))
    		categoria = Categoria.CP;
    	else if("C".equals(cat))
    		categoria = Categoria.C;
    	else if("D+".equals(cat))
    		categoria = Categoria.DP;
    	else if("D".equals(cat))
    		categoria = Categoria.D;
    	else if("E+".equals(cat))
    		categoria = Categoria.EP;
    	else if("E".equals(cat))
    		categoria = Categoria.E;
    	else if("F+".equals(cat))
    		categoria = Categoria.FP;
    	else if("F".equals(cat))
    		categoria = Categoria.F;
    	else
    		categoria = Categoria.NONE;
    	return categoria;
    }
    
    //Método para cargar la categoría a partir de un index
    private Categoria getCategoriaFromIndex(boolean isFilaUno, int index) {
    	Categoria categoria;
    	// Row one covers A+ to C and row two D+ to F, two positions per letter with the plus value
    	// first; row two, position 4 gives F+.
    	switch(index) {
	    	case 0: 
                categoria = isFilaUno ? Categoria.AP : Categoria.DP;        		
	    		break;
	    	case 1: 
                categoria = isFilaUno ? Categoria.A : Categoria.D;        		
	    		break;
	    	case 2: 
                categoria = isFilaUno ? Categoria.BP : Categoria.EP;        		
	    		break;
	    	case 3: 
                categoria = isFilaUno ? Categoria.B : Categoria.E;        		
	    		break;
	    	case 4: 
                categoria = isFilaUno ? Categoria.CP : Categoria.FP;        		
	    		break;
	    	case 5: 
                categoria = isFilaUno ? Categoria.C : Categoria.F;        		
	    		break;
	    	// Positions past 5 fall back to AP, so a seventh tile in either row would select A+.
	    	default:
	    		categoria = Categoria.AP;		
	    }
    	return categoria;
    }
    
    //Método para cargar el drawable correspondiente a cada categoría
    public static int getDrawableFromCategoria(boolean isPulsado, Categoria cat){
    	// NONE, or any value not listed, gets the inactive A image whatever isPulsado says.
    	return  (Categoria.AP == cat) ? (isPulsado ? R.drawable.button_ranking_a_plus_active : R.drawable.button_ranking_a_plus) :
    			(Categoria.A == cat) ? (isPulsado ? R.drawable.button_ranking_a_active : R.drawable.button_ranking_a) :
    			(Categoria.BP == cat) ? (isPulsado ? R.drawable.button_ranking_b_plus_active : R.drawable.button_ranking_b_plus) :
    			(Categoria.B == cat) ? (isPulsado ? R.drawable.button_ranking_b_active : R.drawable.button_ranking_b) :
    			(Categoria.CP == cat) ? (isPulsado ? R.drawable.button_ranking_c_plus_active : R.drawable.button_ranking_c_plus) :
    			(Categoria.C == cat) ? (isPulsado ? R.drawable.button_ranking_c_active : R.drawable.button_ranking_c) :
    			(Categoria.DP == cat) ? (isPulsado ? R.drawable.button_ranking_d_plus_active : R.drawable.button_ranking_d_plus) :
    			(Categoria.D == cat) ? (isPulsado ? R.drawable.button_ranking_d_active : R.drawable.button_ranking_d) :
    			(Categoria.EP == cat) ? (isPulsado ? R.drawable.button_ranking_e_plus_active : R.drawable.button_ranking_e_plus) :
    			(Categoria.E == cat) ? (isPulsado ? R.drawable.button_ranking_e_active : R.drawable.button_ranking_e) :
    			(Categoria.FP == cat) ? (isPulsado ? R.drawable.button_ranking_f_plus_active : R.drawable.button_ranking_f_plus) :
    			(Categoria.F == cat) ? (isPulsado ? R.drawable.button_ranking_f_active : R.drawable.button_ranking_f) :
    				R.drawable.button_ranking_a;
    }
    
    //Método para obtener el index a partir de una categoria
    public static int getIndexFromCategoria(Categoria cat) {
    	int index;
    	// Gives the position of the category's entry in the prize array: row one's categories take
    	// 0 to 5 and row two's 6 to 11; NONE maps to 0, the same as A+.
    	if(Categoria.AP == cat)
    		index = 0;
    	else if(Categoria.A == cat)
    		index = 1;
    	else if(Categoria.BP == cat)
    		index = 2;
    	else if(Categoria.B == cat)
    		index = 3;
    	else if(Categoria.CP == cat)
    		index = 4;
    	else if(Categoria.C == cat)
    		index = 5;
    	else if(Categoria.DP == cat)
    		index = 6;
    	else if(Categoria.D == cat)
    		index = 7;
    	else if(Categoria.EP == cat)
    		index = 8;
    	else if(Categoria.E == cat)
    		index = 9;
    	else if(Categoria.FP == cat)
    		index = 10;
    	else if(Categoria.F == cat)
    		index = 11;
    	else
    		index = 0;
    	return index;
    }
}
