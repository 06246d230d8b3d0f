/*
 * Shows a single league standings table. add() copies each JSON object of an array into a Holder,
 * and getView() draws one row per Holder using the same row layout as the group-phase table. The
 * rank shown is the row's list position plus one, so the array must already be ordered by
 * standing. The row whose id matches the current user gets a custom background and light text, and
 * tapping a team name passes a FichaEquipo fragment carrying the team ids to miInterfaz.
 */
package com.fennenex.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennenex.core.FichaEquipo;
import com.fennenex.core.R;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.interfaces.MiInterfaz;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClasificacionLigaAdapter extends BaseAdapter {
	private Context cxt;
	private MiInterfaz miInterfaz;
	/**
	 * Rows in the order they appear in the array passed to add; that order alone determines the
	 * rank shown.
	 */
	private List<Holder> list = new ArrayList<Holder>();
	
	public ClasificacionLigaAdapter(Context cxt, MiInterfaz miInterfaz){
		this.cxt = cxt;
		this.miInterfaz = miInterfaz;
	}
	/**
	 * Removes every row; the list shows nothing until add is called again.
	 */
	public void clear() {
		list.clear();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}
	
	@Override
	public Holder getItem(int position) {
		return list.get(position);
	}
	
	@Override
	public long getItemId(int id) {
		return 0;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final Holder h = list.get(position);
		
		ViewHolder viewHolder;
		// The layout is inflated and its child views looked up only when there is no recycled
		// view; otherwise the cached ViewHolder from the tag is reused.
		if (view == null) {
			LayoutInflater inflate = LayoutInflater.from(cxt);
			view = inflate.inflate(R.layout.item_ranking_fase_de_grupos_fila, parent, false);
			
			viewHolder = new ViewHolder();
			viewHolder.item_ranking_fase_de_grupos_fila_iv_background = (ImageView) view.findViewById(R.id.item_ranking_fase_de_grupos_fila_iv_background);
			viewHolder.item_ranking_fase_de_grupos_fila_tv_posicion = (TextView) view.findViewById(R.id.item_ranking_fase_de_grupos_fila_tv_posicion);
			viewHolder.item_ranking_fase_de_grupos_fila_tv_nombre = (TextView) view.findViewById(R.id.item_ranking_fase_de_grupos_fila_tv_nombre);
			viewHolder.item_ranking_fase_de_grupos_fila_tv_ptos = (TextView) view.findViewById(R.id.item_ranking_fase_de_grupos_fila_tv_ptos);
			viewHolder.item_ranking_fase_de_grupos_fila_tv_pj = (TextView) view.findViewById(R.id.item_ranking_fase_de_grupos_fila_tv_pj);
			viewHolder.item_ranking_fase_de_grupos_fila_tv_pg = (TextView) view.findViewById(R.id.item_ranking_fase_de_grupos_fila_tv_pg);
			viewHolder.item_ranking_fase_de_grupos_fila_tv_pe = (TextView) view.findViewById(R.id.item_ranking_fase_de_grupos_fila_tv_pe);
			viewHolder.item_ranking_fase_de_grupos_fila_tv_pp = (TextView) view.findViewById(R.id.item_ranking_fase_de_grupos_fila_tv_pp);
			viewHolder.item_ranking_fase_de_grupos_fila_tv_gf = (TextView) view.findViewById(R.id.item_ranking_fase_de_grupos_fila_tv_gf);
			viewHolder.item_ranking_fase_de_grupos_fila_tv_gc = (TextView) view.findViewById(R.id.item_ranking_fase_de_grupos_fila_tv_gc);
			
			view.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder) view.getTag();
		}
		
		// Both branches set the text color of the same eight fields and also set the background,
		// so a recycled view does not keep the previous row's highlight. The points field keeps
		// its layout color in both cases.
		if(Usuario.getInstance().getUserId() == h.id){
			// The user's own row loads a background image whose name is built from its team id,
			// with a fade-in animation. For example, id_equipo 12 gives a name ending in
			// yourcell_classification_12.jpg.
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile.personalizada.yourcell_classification_"+h.id_equipo+".jpg"), viewHolder.item_ranking_fase_de_grupos_fila_iv_background, AnimationUtils.loadAnimation(cxt, R.anim.fade_in));
			
			viewHolder.item_ranking_fase_de_grupos_fila_tv_nombre.setTextColor(Color.parseColor("#ffffff"));
			viewHolder.item_ranking_fase_de_grupos_fila_tv_pj.setTextColor(Color.parseColor("#ffffff"));
			viewHolder.item_ranking_fase_de_grupos_fila_tv_posicion.setTextColor(Color.parseColor("#ffffff"));
			
			viewHolder.item_ranking_fase_de_grupos_fila_tv_pg.setTextColor(Color.parseColor("#CACBCD"));
			viewHolder.item_ranking_fase_de_grupos_fila_tv_pe.setTextColor(Color.parseColor("#CACBCD"));
			viewHolder.item_ranking_fase_de_grupos_fila_tv_pp.setTextColor(Color.parseColor("#CACBCD"));
			viewHolder.item_ranking_fase_de_grupos_fila_tv_gf.setTextColor(Color.parseColor("#CACBCD"));
			viewHolder.item_ranking_fase_de_grupos_fila_tv_gc.setTextColor(Color.parseColor("#CACBCD"));

		}
		else{
			viewHolder.item_ranking_fase_de_grupos_fila_iv_background.setImageResource(R.drawable.list_ranking);
			
			viewHolder.item_ranking_fase_de_grupos_fila_tv_nombre.setTextColor(Color.parseColor("#323232"));
			viewHolder.item_ranking_fase_de_grupos_fila_tv_pj.setTextColor(Color.parseColor("#333333"));

			viewHolder.item_ranking_fase_de_grupos_fila_tv_pg.setTextColor(Color.parseColor("#666666"));
			viewHolder.item_ranking_fase_de_grupos_fila_tv_pe.setTextColor(Color.parseColor("#666666"));
			viewHolder.item_ranking_fase_de_grupos_fila_tv_pp.setTextColor(Color.parseColor("#666666"));
			
			viewHolder.item_ranking_fase_de_grupos_fila_tv_gf.setTextColor(Color.parseColor("#666666"));
			viewHolder.item_ranking_fase_de_grupos_fila_tv_gc.setTextColor(Color.parseColor("#666666"));
			
			viewHolder.item_ranking_fase_de_grupos_fila_tv_posicion.setTextColor(Color.parseColor("#323232"));
		}
		
		// The rank is derived from the list position, not from any JSON field: position 0 shows 1
		// and position 9 shows 10.
		viewHolder.item_ranking_fase_de_grupos_fila_tv_posicion.setText((position+1)+"");
		viewHolder.item_ranking_fase_de_grupos_fila_tv_nombre.setText(h.nombre+"");
		viewHolder.item_ranking_fase_de_grupos_fila_tv_ptos.setText(h.ptos+"");
		viewHolder.item_ranking_fase_de_grupos_fila_tv_pj.setText(h.pj+"");
		viewHolder.item_ranking_fase_de_grupos_fila_tv_pg.setText(h.pg+"");
		viewHolder.item_ranking_fase_de_grupos_fila_tv_pe.setText(h.pe+"");
		viewHolder.item_ranking_fase_de_grupos_fila_tv_pp.setText(h.pp+"");
		viewHolder.item_ranking_fase_de_grupos_fila_tv_gf.setText(h.gf+"");
		viewHolder.item_ranking_fase_de_grupos_fila_tv_gc.setText(h.gc+"");
		
		// Replacing the listener on each bind ties the tap to the row currently shown, not to the
		// row a recycled view held before.
		viewHolder.item_ranking_fase_de_grupos_fila_tv_nombre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FichaEquipo fe = new FichaEquipo();
				Bundle b = new Bundle();
				// rival is false only for the row whose id equals the current user's id.
				b.putBoolean("rival", Usuario.getInstance().getUserId() != h.id);
				b.putInt("id_equipo", h.id_equipo);
				b.putInt("id", h.id);
				fe.setArguments(b);
				miInterfaz.cambiarDeFragment(fe);
				
			}
		});
		
		return view;
	}
	/**
	 * Clears first, so each call replaces the table instead of appending to it.
	 */
	public void add(JSONArray clasif){
		clear();
		
		for(int i = 0; i < clasif.length(); i++){
			// Each array entry becomes one Holder, appended in array order with no sorting.
			JSONObject j = Data.getInstance(clasif).getJSONObject(i).toJSONObject();
			
            Holder h = new Holder();
            h.id = Data.getInstance(j).getInt("id").toInt();
            h.gc = Data.getInstance(j).getInt("gc").toInt();
            h.gf = Data.getInstance(j).getInt("gf").toInt();
            h.id_equipo = Data.getInstance(j).getInt("id_equipo").toInt();
            h.nombre = Data.getInstance(j).getString("nombre").toString();
            h.pe = Data.getInstance(j).getInt("pe").toInt();
            h.pg = Data.getInstance(j).getInt("pg").toInt();
            h.pj = Data.getInstance(j).getInt("pj").toInt();
            h.pp = Data.getInstance(j).getInt("pp").toInt();
            h.ptos = Data.getInstance(j).getInt("ptos").toInt();
			list.add(h);
		}
	}
	private class ViewHolder{
		public TextView
			item_ranking_fase_de_grupos_fila_tv_posicion, 
			item_ranking_fase_de_grupos_fila_tv_nombre,
			item_ranking_fase_de_grupos_fila_tv_ptos,
			item_ranking_fase_de_grupos_fila_tv_pj,
			item_ranking_fase_de_grupos_fila_tv_pg,
			item_ranking_fase_de_grupos_fila_tv_pe,
			item_ranking_fase_de_grupos_fila_tv_pp,
			item_ranking_fase_de_grupos_fila_tv_gf,
			item_ranking_fase_de_grupos_fila_tv_gc;
		public ImageView 
			item_ranking_fase_de_grupos_fila_iv_background;
	}
	/**
	 * One league row, with fields copied from the JSON keys of the same names; unlike the group
	 * adapter, it stores no position, because the rank comes from the list index.
	 */
	private class Holder{
		int gc, gf, id, id_equipo, pe, pg, pj, pp, ptos;
		String nombre;
	}
}
