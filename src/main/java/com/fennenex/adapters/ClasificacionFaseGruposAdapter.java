/*
 * Builds a grouped standings list. add() turns a JSON object whose keys are group names into one
 * flat list of rows, ordered first by sorted group key and then by each group's array order, and
 * records where each group starts and what its label is. getView() draws each row through a
 * recycled ViewHolder and highlights the row whose id matches the current user; tapping the team
 * name hands a FichaEquipo fragment to miInterfaz. The sticky-header and SectionIndexer methods
 * all read the same start indices, so list, sectionIndices and sectionLetters must be refilled
 * together through add() or emptied together through clear().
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
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.fennenex.core.FichaEquipo;
import com.fennenex.core.R;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.interfaces.MiInterfaz;
import com.fennenex.stickylistheaders.StickyListHeadersAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClasificacionFaseGruposAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
	private Context cxt;
	private MiInterfaz miInterfaz;
	/**
	 * Row index at which each group begins, one entry per group in ascending order. It runs
	 * parallel to sectionLetters: entry i of each list describes the same group.
	 */
	private List<Integer> sectionIndices = new ArrayList<Integer>();
	/**
	 * Display label of each group, in the same order as sectionIndices; getSections() returns
	 * these.
	 */
	private List<String> sectionLetters = new ArrayList<String>();
	/**
	 * Rows of every group, flattened into one list in group order.
	 */
	private List<Holder> list = new ArrayList<Holder>();
	
	public ClasificacionFaseGruposAdapter(Context cxt, MiInterfaz miInterfaz){
		this.cxt = cxt;
		this.miInterfaz = miInterfaz;
	}
	/**
	 * Empties the rows and both section lists at once, so the section data never points past the
	 * end of the row list.
	 */
	public void clear() {
		list.clear();
		sectionIndices.clear();
		sectionLetters.clear();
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
		// because a recycled view keeps the styling of the row it last showed. Dropping a setter
		// from either branch would carry the highlight over to other rows. The points field keeps
		// its layout color in both cases.
		if(Usuario.getInstance().getUserId() == h.id){
			// The current user's row gets a background image from a URL built from its team id,
			// with a fade-in animation. For example, id_equipo 7 gives a name ending in
			// yourcell_classification_7.jpg.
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
		
		// Shows the 1-based place inside the group followed by an ordinal sign, so the third row
		// of a group reads 3º.
		viewHolder.item_ranking_fase_de_grupos_fila_tv_posicion.setText(h.positionInGroup + "\u00ba");
		viewHolder.item_ranking_fase_de_grupos_fila_tv_nombre.setText(h.nombre+"");
		viewHolder.item_ranking_fase_de_grupos_fila_tv_ptos.setText(h.ptos+"");
		viewHolder.item_ranking_fase_de_grupos_fila_tv_pj.setText(h.pj+"");
		viewHolder.item_ranking_fase_de_grupos_fila_tv_pg.setText(h.pg+"");
		viewHolder.item_ranking_fase_de_grupos_fila_tv_pe.setText(h.pe+"");
		viewHolder.item_ranking_fase_de_grupos_fila_tv_pp.setText(h.pp+"");
		viewHolder.item_ranking_fase_de_grupos_fila_tv_gf.setText(h.gf+"");
		viewHolder.item_ranking_fase_de_grupos_fila_tv_gc.setText(h.gc+"");
		
		// A new listener is set on every bind and replaces the one a recycled view carried, so a
		// tap always opens the team of the row currently shown.
		viewHolder.item_ranking_fase_de_grupos_fila_tv_nombre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FichaEquipo fe = new FichaEquipo();
				Bundle b = new Bundle();
				// rival is true for every row except the one whose id matches the current user.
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
	 * Replaces all content rather than appending to it, because it clears first; calling add twice
	 * keeps only the second object's rows.
	 */
	public void add(JSONObject clasif){
		clear();
		
		Iterator<?> it = clasif.keys();
		List<String> grupos = new ArrayList<String>();
		while(it.hasNext()) grupos.add((String) it.next());
		// Groups are ordered by plain String comparison. Keys B and A come out as A then B, and a
		// key 10 would come before a key 2.
		Collections.sort(grupos);
		
		// x advances once per row. With two groups of four rows,
		// sectionIndices becomes 0 and 4.
		int x = 0;	
		for(int i = 0; i < grupos.size(); i++){	
			// Records the current row count as this group's start index before any of the group's
			// rows are appended.
			sectionIndices.add(x);
			// The label is the localized text with the group key put in place of the $$$
			// placeholder.
			String txt = Lang.get("torneos", "grupo").replace("$$$", grupos.get(i));
			sectionLetters.add(txt);
		
			JSONArray tmp = Data.getInstance(clasif).getJSONArray(grupos.get(i)).toJSONArray();
			for(int j = 0; j < tmp.length(); j++){
				JSONObject jug = Data.getInstance(tmp).getJSONObject(j).toJSONObject();
								
                Holder h = new Holder();
                h.id = Data.getInstance(jug).getInt("id").toInt();
                h.gc = Data.getInstance(jug).getInt("gc").toInt();
                h.gf = Data.getInstance(jug).getInt("gf").toInt();
                h.id_equipo = Data.getInstance(jug).getInt("id_equipo").toInt();
                h.nombre = Data.getInstance(jug).getString("nombre").toString();
                h.pe = Data.getInstance(jug).getInt("pe").toInt();
                h.pg = Data.getInstance(jug).getInt("pg").toInt();
                h.pj = Data.getInstance(jug).getInt("pj").toInt();
                h.pp = Data.getInstance(jug).getInt("pp").toInt();
                // Place in the group comes from array order, not from ptos: the first entry is
                // shown as 1 whatever its points.
                h.positionInGroup = j+1;
                h.ptos = Data.getInstance(jug).getInt("ptos").toInt();
                h.grupo = grupos.get(i);
				list.add(h);
				
				x++;
			}
		}
	}
	@Override
	public int getPositionForSection(int section) {
		// Out-of-range section numbers are clamped to the first or last section. With starts 0 and
		// 4, section 5 returns 4 and section -2 returns 0.
		if (section >= this.sectionIndices.size()) {
            section = this.sectionIndices.size() - 1;
        } else if (section < 0) {
        	section = 0;
        }
        return this.sectionIndices.get(section);
	}
	
	/**
	 * Returns the last section whose start is less than or equal to position. Using the example
	 * values 0 and 4, positions 0–3 map to section 0 and 4 onward map to section 1. With no
	 * sections it returns -1.
	 */
	@Override
	public int getSectionForPosition(int position) {
		for (int i = 0; i < this.sectionIndices.size(); i++) {
            if (position < this.sectionIndices.get(i)) {
                return i - 1;
            }
        }
        return this.sectionIndices.size() - 1;
	}
	
	@Override
	public Object[] getSections() {
		// Copies the labels into an array whose indices match the section numbers returned by
		// getSectionForPosition.
		String[] tmp = new String[sectionLetters.size()];
		for(int i = 0; i < sectionLetters.size(); i++){
			tmp[i] = sectionLetters.get(i);
		}
		
		return tmp;
	}
	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
        // Header views are recycled the same way as rows, with the title view cached in the tag.
        if (convertView == null) {
        	LayoutInflater inflate = LayoutInflater.from(cxt);
            holder = new HeaderViewHolder();
            convertView = inflate.inflate(R.layout.item_ranking_fase_de_grupos_header, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.item_ranking_fase_de_grupos_header_tv_title);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // Builds the same label as sectionLetters from the row's own group, so every row of a
        // group yields the same header text.
        final CharSequence headerText = Lang.get("torneos", "grupo").replace("$$$", list.get(position).grupo);
        holder.title.setText(headerText);

        return convertView;
	}
	/**
	 * Each group gets its own header id, taken from its section index.
	 */
	@Override
	public long getHeaderId(int position) {
		// the section of the row's group identifies the header
        return (long)getSectionForPosition(position);
	}
	
	private class HeaderViewHolder {
        TextView title;
	}
	/**
	 * Child views of one row, looked up once per inflated view and then reused on recycling.
	 */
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
	 * One standings row. positionInGroup and grupo are filled in by add; the other fields are
	 * copied from the JSON keys of the same names.
	 */
	private class Holder{
		int gc, gf, id, id_equipo, pe, pg, pj, pp, ptos, positionInGroup;
		String nombre, grupo;
	}
}
