/*
 * Draws a bracket of matches as a horizontal row of columns mirrored around the final: the
 * left-hand rounds from E_16 inward, then the final, then the right-hand rounds outward. init
 * clears the view and calls each add method in that order. Each add method checks whether the
 * tournament's "jornadas" object holds its round key ("-7" to "-3"), inflates a column layout,
 * fills each cell with fillItemData or fillItemDataFinal, and sets the cell's top margin from
 * getVerticalMargin. The addUniones methods add connector columns after the matches on the left
 * and before them on the right, so connectors sit on the side facing the final. The shared full
 * flag is set when the E_16 round exists and decides which spacing level each later column uses,
 * so add16avos(true) has to run first.
 */
package com.fennenex.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennenex.commons.Layer;
import com.fennenex.core.R;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;

import org.json.JSONObject;

public class ClasificacionEliminatoriaView extends LinearLayout{
	/**
	 * Round keys, looked up as strings in the tournament's jornadas object; E_16 is the outermost
	 * column and E_1 the final. getVerticalMargin has branches for E_16, E_8, E_4 and E_2 only, so
	 * E_1 or any other value gives 0.
	 */
	private final static int E_16 = -7;
	private final static int E_8 = -6;
	private final static int E_4 = -5;
	private final static int E_2 = -4;
	private final static int E_1 = -3;
	/**
	 * Spacing unit in dp: getVerticalMargin puts half of it (15, by integer division) between the
	 * two cells of a pair and the full 30 between pairs.
	 */
	private final static int TOP_MARGIN_IN_DP = 30;
	/**
	 * Cell height in dp; the +23 offsets in the connector code are half of this value.
	 */
	private final static int HEIGHT_CELDA_IN_DP = 46;
	/**
	 * Tournament JSON from the last init call; every add method reads its "jornadas" object.
	 */
	private JSONObject torneo;
	/**
	 * Set to true when add16avos finds round E_16. Later columns then use one spacing level closer
	 * to the final (E_8 for the E_8 column, E_4 for E_4, E_2 for the semis) instead of the next
	 * outer level. init resets it before rebuilding.
	 */
	private boolean full = false; 
	
	/**
	 * Nothing is built here; columns appear only once init is given a non-null tournament.
	 */
	public ClasificacionEliminatoriaView(Context context) {
		super(context);
	}

	public ClasificacionEliminatoriaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Rebuilds the whole bracket. With a null tournament the field is overwritten, but existing
	 * children are left in place. Each call inflates fresh layouts, so highlight colours and
	 * margins from an earlier tournament do not carry over.
	 */
	public void init(JSONObject torneo){
		setOrientation(HORIZONTAL);
		this.torneo = torneo;
		if(torneo != null){
			removeAllViews();
			// full must be cleared before add16avos(true) runs, because only the add16avos calls
			// set it and every later column reads it.
			full = false;
			// Order matters twice. Left columns go outward-in and right ones inward-out, so the
			// successive addView calls build the mirrored row. The E_16 column comes first, so
			// full is known before any later spacing is computed.
			add16avos(true);
			add8avos(true);
			addCuartos(true);
			addSemifinales(true);
			addFinal();
			addSemifinales(false);
			addCuartos(false);
			add8avos(false);
			add16avos(false);
		}
	}
	
	/**
	 * Adds the single line joining a semifinal cell to the final column. Only child 0 of the
	 * inflated layout is positioned. Its top margin is the semifinal cell's margin plus 23 dp:
	 * 236+23 = 259 dp when full and 99+23 = 122 dp otherwise. The parameter shadows the field, and
	 * callers pass the field itself.
	 */
	private void addUnionesFinal(boolean full){
		RelativeLayout uniones_final = (RelativeLayout)Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column2_izq_curvas, this, false);
		View child = uniones_final.getChildAt(0);
		int vertical_margin = (int) Functions.convertDpToPixel(getVerticalMargin((full)?E_2:E_4, 0)+23);
		// This height is used in raw pixels, unlike the margin, which goes through
		// convertDpToPixel.
		int child_height = 2;
        RelativeLayout.LayoutParams lpc = (RelativeLayout.LayoutParams)child.getLayoutParams();    
        lpc.topMargin = vertical_margin;
        lpc.height = child_height;
        child.setLayoutParams(lpc);
        addView(uniones_final);
	}
	
	/**
	 * Returns the top margin in dp of cell i in a column of the given round; every level is
	 * derived from the E_16 positions so the columns line up. For E_16, the step to an odd index
	 * adds 46+15 and the step to an even index adds 46+30, giving 0, 61, 137, 198, 274, 335, 411,
	 * 472 for i = 0..7.
	 */
	private int getVerticalMargin(int tipo, int i){
		int margin = 0;
		if(tipo == E_16){
			if(i == 0){
				margin = 0;
			}else if(i == 1){
				margin = HEIGHT_CELDA_IN_DP+TOP_MARGIN_IN_DP/2;
			}else{
				// Recurses down to i = 1, so a call costs about i steps; the E_4 and E_2 branches
				// reach at most index 7.
				margin = getVerticalMargin(tipo, i-1)+HEIGHT_CELDA_IN_DP+TOP_MARGIN_IN_DP/((i%2 != 0)?2:1);
			}
		}else if(tipo == E_8){
			// Midpoint of E_16 cells 2i and 2i+1. The cell heights cancel, leaving m(2i) +
			// (m(2i+1) − m(2i))/2; for example, i = 1 gives 137 + 61/2 = 167. The values are 30,
			// 167, 304 and 441.
			margin = getVerticalMargin(E_16, i*2) + (getVerticalMargin(E_16, i*2+1)+HEIGHT_CELDA_IN_DP-getVerticalMargin(E_16, i*2)-HEIGHT_CELDA_IN_DP)/2;
		}else if(tipo == E_4){
			// Midpoint between E_16 cells 4i and 4i+3: i = 0 gives 198/2 = 99, and i = 1 gives 274
			// + 198/2 = 373.
			margin = getVerticalMargin(E_16, i*4) + (getVerticalMargin(E_16, ((i+1)*4)-1)-getVerticalMargin(E_16, i*4))/2;
		}else if(tipo == E_2){
			// Ignores i and returns half of E_16 cell 7, 472/2 = 236, the midpoint between the
			// first and last E_16 cells.
			margin = getVerticalMargin(E_16, 7) / 2;
		}
		return margin;
	}
	
	/**
	 * Fills one two-team cell from a match object holding "local" and "visitante" teams: names,
	 * "goles", "goles_vuelta", and each side's shield loaded from the CDN by id_equipo. Nothing is
	 * written when the match, the cell or either team is null.
	 */
	private void fillItemData(View item, JSONObject partido){
		if(partido != null && item != null){
			JSONObject local = Data.getInstance(partido).getJSONObject("local").toJSONObject();
			JSONObject visitante = Data.getInstance(partido).getJSONObject("visitante").toJSONObject();
			// If the local team's id equals the user's id, its half gets the highlight background
			// and a white name while the other name is set dark. The visitante check is an
			// else-if, so the local side wins if both match, and a cell with no match keeps the
			// layout's default colours.
			if(local != null && visitante != null){
				// Local
				((TextView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_single_tv_nombre_1)).setText(Data.getInstance(local).getString("nombre").toString());
				((TextView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_single_tv_local_goles_1)).setText(Data.getInstance(local).getString("goles").toString());
				((TextView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_single_tv_local_goles_vuelta_1)).setText(Data.getInstance(local).getString("goles_vuelta").toString());
					//Shield
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+Data.getInstance(local).getInt("id_equipo").toInt()+".png"), (ImageView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_single_iv_shield_1), AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
					//Background
				if(Data.getInstance(local).getInt("id").toInt() == Usuario.getInstance().getUserId()){
					((ImageView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_single_iv_fondo_1)).setImageResource(R.drawable.champions_yourteam);
					// The bundled drawable is set first; this call then asks the CDN for a
					// per-club version, keyed by Config.id_equipo, into the same ImageView.
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.champions_yourteam_"+Config.id_equipo+".png"), (ImageView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_single_iv_fondo_1), AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
					((TextView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_single_tv_nombre_1)).setTextColor(Color.parseColor("#ffffff"));
					((TextView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_single_tv_nombre_2)).setTextColor(Color.parseColor("#333333"));
				}
				// Visitante
				else if(Data.getInstance(visitante).getInt("id").toInt() == Usuario.getInstance().getUserId()){
					((ImageView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_single_iv_fondo_2)).setImageResource(R.drawable.champions_yourteam2);
					// Mirror of the local highlight for the visitante half with the two name
					// colours swapped; reached only when the local team is not the user's.
					ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.champions_yourteam2_"+Config.id_equipo+".png"), (ImageView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_single_iv_fondo_2), AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
					((TextView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_single_tv_nombre_1)).setTextColor(Color.parseColor("#333333"));
					((TextView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_single_tv_nombre_2)).setTextColor(Color.parseColor("#ffffff"));
				}	
					//Shield
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+Data.getInstance(visitante).getInt("id_equipo").toInt()+".png"), (ImageView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_single_iv_shield_2), AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
				((TextView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_single_tv_nombre_2)).setText(Data.getInstance(visitante).getString("nombre").toString());
				((TextView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_single_tv_visitante_goles_2)).setText(Data.getInstance(visitante).getString("goles").toString());
				((TextView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_single_tv_visitante_goles_vuelta_2)).setText(Data.getInstance(visitante).getString("goles_vuelta").toString());
			}
		}
	}
	
	/**
	 * Fills the final column's four name and shield slots from two match objects: partido's local
	 * and visitante go to slots 1 and 2, and partido2's to slots 3 and 4. Unlike fillItemData, it
	 * sets no goals and no user highlight.
	 */
	private void fillItemDataFinal(View item, JSONObject partido, JSONObject partido2){
		if(partido != null && item != null){
			JSONObject local = Data.getInstance(partido).getJSONObject("local").toJSONObject();
			JSONObject visitante = Data.getInstance(partido).getJSONObject("visitante").toJSONObject();
			JSONObject local_2 = Data.getInstance(partido2).getJSONObject("local").toJSONObject();
			JSONObject visitante_2 = Data.getInstance(partido2).getJSONObject("visitante").toJSONObject();
			((TextView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_tv_final)).setText(Lang.get("torneos", "final"));
			((TextView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_tv_34)).setText(Lang.get("torneos", "tercer_puesto"));
			// The two headings are set before this check, so they appear even when a team object
			// is missing; the team slots are filled only if all four teams are present.
			if(local != null && visitante != null && local_2 != null && visitante_2 != null){
				// Local - Izq
					//Shield
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+Data.getInstance(local).getInt("id_equipo").toInt()+".png"), (ImageView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_izq_iv_escudo_1), AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));			
				((TextView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_izq_tv_nombre_1)).setText(Data.getInstance(local).getString("nombre").toString());
					// Visitante - Izq
					//Shield
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+Data.getInstance(visitante).getInt("id_equipo").toInt()+".png"), (ImageView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_izq_iv_escudo_2), AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
				((TextView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_izq_tv_nombre_2)).setText(Data.getInstance(visitante).getString("nombre").toString());
					// Local - der
					//Shield
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+Data.getInstance(local_2).getInt("id_equipo").toInt()+".png"), (ImageView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_izq_iv_escudo_3), AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));			
				((TextView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_izq_tv_nombre_3)).setText(Data.getInstance(local_2).getString("nombre").toString());
					// Visitante - der
					//Shield
				ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.shield_"+Data.getInstance(visitante_2).getInt("id_equipo").toInt()+".png"), (ImageView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_izq_iv_escudo_4), AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
				((TextView)item.findViewById(R.id.item_torneos_clasif_eliminatoria_columnfinal_izq_tv_nombre_4)).setText(Data.getInstance(visitante_2).getString("nombre").toString());
			}
		}
	}
	
	/**
	 * Adds the E_16 match column for one side and marks the bracket as full. The left side reads
	 * p1, p2, … and the right side p9, p10, … for as many cells as the layout holds; with eight
	 * cells that is p1–p8 and p9–p16.
	 */
	private void add16avos(boolean izquierda){
		if(izquierda){
			// Skipped entirely when jornadas has no entry for "-7", which leaves full false.
			if(!Data.getInstance(torneo).getJSONObject("jornadas").toJSONObject().isNull(""+E_16)){
				full = true;
				RelativeLayout izq_16 = (RelativeLayout)Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column8_izq, this, false);
				if(izq_16 != null){
					JSONObject p1 = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(E_16+"").getJSONObject("p1").toJSONObject();
					// Cell 0 keeps the margin from the layout, which is fine because
					// getVerticalMargin(E_16, 0) is 0. Cells from 1 on get the computed E_16
					// offsets converted to pixels.
					fillItemData(izq_16.getChildAt(0), p1);
					for(int i=1; i<izq_16.getChildCount(); i++){
						JSONObject ptmp = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(E_16+"").getJSONObject("p"+(i+1)).toJSONObject();
						fillItemData(izq_16.getChildAt(i), ptmp);
						int vertical_margin = (int) Functions.convertDpToPixel(getVerticalMargin(E_16, i));
				        LinearLayout ll_child = (LinearLayout)izq_16.getChildAt(i);
				        // The casts require each cell to be a LinearLayout inside the
				        // RelativeLayout column; any other layout would throw ClassCastException.
				        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)ll_child.getLayoutParams();       
				        lp.topMargin = vertical_margin;
				        ll_child.setLayoutParams(lp);
					}
					addView(izq_16);
					// On the left, the connectors come after the matches, so they sit between this
					// column and the next inner one.
					addUniones8_4(izquierda);
				}
			}
		}else{
			if(!Data.getInstance(torneo).getJSONObject("jornadas").toJSONObject().isNull(""+E_16)){
				full = true;
				RelativeLayout izq_16 = (RelativeLayout)Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column8_der, this, false);
				if(izq_16 != null){
					// On the right, the connectors are added before the matches, so they again
					// face the final.
					addUniones8_4(izquierda);
					JSONObject p1 = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(E_16+"").getJSONObject("p9").toJSONObject();
					fillItemData(izq_16.getChildAt(0), p1);
					for(int i=1; i<izq_16.getChildCount(); i++){
						// Right-hand cells are numbered from 9 instead of 1, continuing after the
						// left column's matches.
						JSONObject ptmp = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(E_16+"").getJSONObject("p"+(i+9)).toJSONObject();
						fillItemData(izq_16.getChildAt(i), ptmp);
						int vertical_margin = (int) Functions.convertDpToPixel(getVerticalMargin(E_16, i));
				        LinearLayout ll_child = (LinearLayout)izq_16.getChildAt(i);
				        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)ll_child.getLayoutParams();       
				        lp.topMargin = vertical_margin;
				        ll_child.setLayoutParams(lp);
					}
					addView(izq_16);
				}
			}
		}
	}
	
	/**
	 * Adds the connector column that joins each pair of E_16 cells. Connector i starts 23 dp below
	 * the top of cell 2i and ends 23 dp below the top of cell 2i+1: i = 0 spans 23 to 84 dp, and i
	 * = 1 spans 160 to 221 dp.
	 */
	private void addUniones8_4(boolean izquierda) {
		if(izquierda){
			RelativeLayout uniones_8_4 = (RelativeLayout)Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column8_izq_curvas, this, false);
			for(int i=0; i<uniones_8_4.getChildCount(); i++){
				View child = uniones_8_4.getChildAt(i);
				int vertical_margin = (int) Functions.convertDpToPixel(getVerticalMargin(E_16, i*2)+23);
				// The height is a difference of two converted absolute positions rather than one
				// converted span, so each end is rounded from its own position.
				int child_height = (int) Functions.convertDpToPixel(getVerticalMargin(E_16, i*2+1)+23) - vertical_margin;
		        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)child.getLayoutParams();       
		        lp.topMargin = vertical_margin;
		        lp.height = child_height;
		        child.setLayoutParams(lp);
			}
			addView(uniones_8_4);
		}else{
			// Both sides inflate the same left-hand connector layout. The right side mirrors it by
			// calling setDirection(false) on each child, which requires every child to be a
			// CurveView.
			RelativeLayout uniones_8_4 = (RelativeLayout)Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column8_izq_curvas, this, false);
			for(int i=0; i<uniones_8_4.getChildCount(); i++){
				CurveView child = (CurveView)uniones_8_4.getChildAt(i);
				child.setDirection(false);
				int vertical_margin = (int) Functions.convertDpToPixel(getVerticalMargin(E_16, i*2)+23);
				int child_height = (int) Functions.convertDpToPixel(getVerticalMargin(E_16, i*2+1)+23) - vertical_margin;
		        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)child.getLayoutParams();       
		        lp.topMargin = vertical_margin;
		        lp.height = child_height;
		        child.setLayoutParams(lp);
			}
			addView(uniones_8_4);
		}
	}
	
	/**
	 * Adds the E_8 match column. When full, cells sit at the E_8 midpoints (30, 167, 304 and 441
	 * dp) between E_16 pairs. Otherwise this is the outermost column and uses the E_16 positions
	 * 0, 61, 137 and 198 dp.
	 */
	private void add8avos(boolean izquierda){
		if(izquierda){
			if(!Data.getInstance(torneo).getJSONObject("jornadas").toJSONObject().isNull(""+E_8)){
				RelativeLayout izq_8 = (RelativeLayout)Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column4_izq, this, false);
				if(izq_8 != null){		
					for(int i=0; i<izq_8.getChildCount(); i++){
						// Every cell, cell 0 included, gets a computed margin, because cell 0's
						// E_8 position is 30 dp, not 0.
						JSONObject ptmp = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(E_8+"").getJSONObject("p"+(i+1)).toJSONObject();
						fillItemData(izq_8.getChildAt(i), ptmp);
						int vertical_margin = (int) Functions.convertDpToPixel(getVerticalMargin((full)?E_8:E_16, i));
				        LinearLayout ll_child = (LinearLayout)izq_8.getChildAt(i);
				        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)ll_child.getLayoutParams();       
				        lp.topMargin = vertical_margin;
				        ll_child.setLayoutParams(lp);
					}
					addView(izq_8);
					addUniones4_2(izquierda);
				}
			}
		}else{
			if(!Data.getInstance(torneo).getJSONObject("jornadas").toJSONObject().isNull(""+E_8)){
				RelativeLayout izq_8 = (RelativeLayout)Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column4_der, this, false);
				if(izq_8 != null){		
					addUniones4_2(izquierda);
					for(int i=0; i<izq_8.getChildCount(); i++){
						// The right side reads p5 onward, after the left column's p1–p4 when each
						// column has four cells.
						JSONObject ptmp = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(E_8+"").getJSONObject("p"+(i+5)).toJSONObject();
						fillItemData(izq_8.getChildAt(i), ptmp);
						int vertical_margin = (int) Functions.convertDpToPixel(getVerticalMargin((full)?E_8:E_16, i));
				        LinearLayout ll_child = (LinearLayout)izq_8.getChildAt(i);
				        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)ll_child.getLayoutParams();       
				        lp.topMargin = vertical_margin;
				        ll_child.setLayoutParams(lp);
					}
					addView(izq_8);
				}
			}
		}
	}
	
	/**
	 * Connectors between pairs of E_8 cells, using the same spacing level as add8avos so their
	 * ends meet the cells. When full, i = 0 runs from 30+23 = 53 dp to 167+23 = 190 dp; otherwise
	 * it runs from 23 to 84 dp.
	 */
	private void addUniones4_2(boolean izquierda) {
		if(izquierda){
			RelativeLayout uniones_4_2 = (RelativeLayout)Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column4_izq_curvas, this, false);
			for(int i=0; i<uniones_4_2.getChildCount(); i++){
				View child = uniones_4_2.getChildAt(i);
				int vertical_margin = (int) Functions.convertDpToPixel(getVerticalMargin((full)?E_8:E_16, i*2)+23);
				int child_height = (int) Functions.convertDpToPixel(getVerticalMargin((full)?E_8:E_16, i*2+1)+23) - vertical_margin;
		        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)child.getLayoutParams();       
		        lp.topMargin = vertical_margin;
		        lp.height = child_height;
		        child.setLayoutParams(lp);
			}
			addView(uniones_4_2);
		}else{
			RelativeLayout uniones_4_2 = (RelativeLayout)Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column4_izq_curvas, this, false);
			for(int i=0; i<uniones_4_2.getChildCount(); i++){
				CurveView child = (CurveView)uniones_4_2.getChildAt(i);
				child.setDirection(false);
				int vertical_margin = (int) Functions.convertDpToPixel(getVerticalMargin((full)?E_8:E_16, i*2)+23);
				int child_height = (int) Functions.convertDpToPixel(getVerticalMargin((full)?E_8:E_16, i*2+1)+23) - vertical_margin;
		        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)child.getLayoutParams();       
		        lp.topMargin = vertical_margin;
		        lp.height = child_height;
		        child.setLayoutParams(lp);
			}
			addView(uniones_4_2);
		}
	}
	
	/**
	 * Adds the E_4 column. full picks the E_4 positions 99 and 373 dp; otherwise the E_8 positions
	 * 30 and 167 dp are used.
	 */
	private void addCuartos(boolean izquierda){
		if(izquierda){
			if(!Data.getInstance(torneo).getJSONObject("jornadas").toJSONObject().isNull(""+E_4)){
				RelativeLayout izq_4 = (RelativeLayout)Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column2_izq, this, false);
				if(izq_4 != null){		
					for(int i=0; i<izq_4.getChildCount(); i++){
						JSONObject ptmp = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(E_4+"").getJSONObject("p"+(i+1)).toJSONObject();
						fillItemData(izq_4.getChildAt(i), ptmp);
						int vertical_margin = (int) Functions.convertDpToPixel(getVerticalMargin((full)?E_4:E_8, i));
				        LinearLayout ll_child = (LinearLayout)izq_4.getChildAt(i);
				        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)ll_child.getLayoutParams();       
				        lp.topMargin = vertical_margin;
				        ll_child.setLayoutParams(lp);
					}
					addView(izq_4);
					addUniones2_1(izquierda);
				}
			}
		}else{
			if(!Data.getInstance(torneo).getJSONObject("jornadas").toJSONObject().isNull(""+E_4)){
				RelativeLayout izq_4 = (RelativeLayout)Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column2_der, this, false);
				if(izq_4 != null){
					addUniones2_1(izquierda);
					for(int i=0; i<izq_4.getChildCount(); i++){
						// The right side reads p3 onward, after the left column's matches.
						JSONObject p1 = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(E_4+"").getJSONObject("p"+(i+3)).toJSONObject();
						fillItemData(izq_4.getChildAt(i), p1);
						int vertical_margin = (int) Functions.convertDpToPixel(getVerticalMargin((full)?E_4:E_8, i));
				        LinearLayout ll_child = (LinearLayout)izq_4.getChildAt(i);
				        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)ll_child.getLayoutParams();       
				        lp.topMargin = vertical_margin;
				        ll_child.setLayoutParams(lp);
					}
					addView(izq_4);
				}
			}
		}
	}
	
	/**
	 * Connectors between the two E_4 cells. When full they run from 99+23 = 122 dp to 373+23 = 396
	 * dp; otherwise from 53 to 190 dp, using the E_8 positions.
	 */
	private void addUniones2_1(boolean izquierda) {
		if(izquierda){
			RelativeLayout uniones_2_1 = (RelativeLayout)Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column2_izq_curvas, this, false);
			for(int i=0; i<uniones_2_1.getChildCount(); i++){
				View child = uniones_2_1.getChildAt(i);
				int vertical_margin = (int) Functions.convertDpToPixel(getVerticalMargin((full)?E_4:E_8, i*2)+23);
				int child_height = (int) Functions.convertDpToPixel(getVerticalMargin((full)?E_4:E_8, i*2+1)+23) - vertical_margin;
		        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)child.getLayoutParams();       
		        lp.topMargin = vertical_margin;
		        lp.height = child_height;
		        child.setLayoutParams(lp);
			}
			addView(uniones_2_1);
		}else{
			RelativeLayout uniones_2_1 = (RelativeLayout)Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column2_izq_curvas, this, false);
			for(int i=0; i<uniones_2_1.getChildCount(); i++){
				CurveView child = (CurveView)uniones_2_1.getChildAt(i);
				child.setDirection(false);
				int vertical_margin = (int) Functions.convertDpToPixel(getVerticalMargin((full)?E_4:E_8, i*2)+23);
				int child_height = (int) Functions.convertDpToPixel(getVerticalMargin((full)?E_4:E_8, i*2+1)+23) - vertical_margin;
		        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)child.getLayoutParams();       
		        lp.topMargin = vertical_margin;
		        lp.height = child_height;
		        child.setLayoutParams(lp);
			}
			addView(uniones_2_1);
		}
	}
	
	/**
	 * Adds one semifinal cell per side: the left reads p1 and the right p2. Its margin is the E_2
	 * value, 236 dp, when full, and otherwise E_4 index 0, 99 dp.
	 */
	private void addSemifinales(boolean izquierda){
		if(izquierda){
			if(!Data.getInstance(torneo).getJSONObject("jornadas").toJSONObject().isNull(""+E_2)){
				RelativeLayout izq_2 = (RelativeLayout)Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column1_izq, this, false);
				if(izq_2 != null){
					JSONObject ptmp = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(E_2+"").getJSONObject("p1").toJSONObject();
					fillItemData(izq_2.getChildAt(0), ptmp);
					int vertical_margin = (int) Functions.convertDpToPixel(getVerticalMargin((full)?E_2:E_4, 0));
			        LinearLayout ll_child = (LinearLayout)izq_2.getChildAt(0);
			        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)ll_child.getLayoutParams();       
			        lp.topMargin = vertical_margin;
			        ll_child.setLayoutParams(lp);
					addView(izq_2);
					// The line to the final follows the left cell and precedes the right one,
					// keeping it between semifinal and final on both sides.
					addUnionesFinal(full);
				}
			}
		}else{
			if(!Data.getInstance(torneo).getJSONObject("jornadas").toJSONObject().isNull(""+E_2)){
				RelativeLayout izq_2 = (RelativeLayout)Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_column1_der, this, false);
				if(izq_2 != null){
					JSONObject ptmp = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(E_2+"").getJSONObject("p2").toJSONObject();
					fillItemData(izq_2.getChildAt(0), ptmp);
					int vertical_margin = (int) Functions.convertDpToPixel(getVerticalMargin((full)?E_2:E_4, 0));
			        LinearLayout ll_child = (LinearLayout)izq_2.getChildAt(0);
			        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)ll_child.getLayoutParams();       
			        lp.topMargin = vertical_margin;
			        ll_child.setLayoutParams(lp);
					addUnionesFinal(full);					
					addView(izq_2);
				}
			}
		}
	}
	
	/**
	 * Adds the final column, filled from matches p1 and p2 of round E_1.
	 */
	private void addFinal(){
		if(!Data.getInstance(torneo).getJSONObject("jornadas").toJSONObject().isNull(""+E_1)){
			RelativeLayout izq_1 = (RelativeLayout)Layer.inflar(getContext(), R.layout.item_torneos_clasif_eliminatoria_columnfinal_izq, this, false);
			if(izq_1 != null){
				// Diferencia de altura entre el centro de la columna de FINAL con el centro de la unio de la semi final
				int vertical_margin = (int) Functions.convertDpToPixel(getVerticalMargin(E_2, 0)/2-((full)?-70:65));
				JSONObject ptmp = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(E_1+"").getJSONObject("p1").toJSONObject();
				JSONObject ptmp2 = Data.getInstance(torneo).getJSONObject("jornadas").getJSONObject(E_1+"").getJSONObject("p2").toJSONObject();
				fillItemDataFinal(izq_1, ptmp, ptmp2);
		        // This column is a direct child of this LinearLayout, so its params are cast to
		        // LinearLayout.LayoutParams, unlike the cells inside the RelativeLayout columns.
		        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)izq_1.getLayoutParams();       
		        lp.topMargin = vertical_margin;
		        izq_1.setLayoutParams(lp);
		        addView(izq_1);
			}
		}
	}
}
