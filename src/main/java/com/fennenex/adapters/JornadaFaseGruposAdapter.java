package com.fennenex.adapters;

import android.content.Context;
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

import org.json.JSONObject;

/**
 * Adapter for group-stage rounds: two matches per group, grouped under sticky headers and indexed
 * by group for fast scrolling.
 */
public class JornadaFaseGruposAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {
	// ATRIBUTOS
	private Context cxt;
	private MiInterfaz miInterfaz;
	/**
	 * One entry per match row, in the order the rows are shown.
	 */
	private List <Holder> list;
	
	// VARIABLES STICKYLISTHEADER
	private List<Integer> sectionIndices = new ArrayList<Integer>();
	/**
	 * Parallel to sectionIndices: entry i is the header title of the group that starts at
	 * sectionIndices.get(i).
	 */
	private List<String> sectionLetters = new ArrayList<String>();
	
	// CONSTRUCTOR
	public JornadaFaseGruposAdapter(Context cxt, MiInterfaz miInterfaz){
		list = new ArrayList <Holder>();
		this.cxt = cxt;
		this.miInterfaz = miInterfaz;
	}
	
	/**
	 * Empties the rows and both section lists together so they stay the same length and in step.
	 */
	public void clear(){
		list.clear();
		
		sectionIndices.clear();
		sectionLetters.clear();
	}
	
	// ADAPTER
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

	/**
	 * Binds one match row: team backgrounds, tap targets, result and shields.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Holder h = list.get(position);
		
		ViewHolder v;
		// Inflates only when no recycled row is given; the ViewHolder tag avoids repeated
		// findViewById calls.
		if(view==null){
			LayoutInflater inflate = LayoutInflater.from(cxt);
			view = inflate.inflate(R.layout.item_torneos_inside_rival_jornada, parent, false);
			
			// Recogida de vistas
			v = new ViewHolder();
			v.item_torneos_inside_rival_jornada_iv_result = (ImageView)view.findViewById(R.id.item_torneos_inside_rival_jornada_iv_result);
			v.item_torneos_inside_rival_jornada_iv_shield1 = (ImageView)view.findViewById(R.id.item_torneos_inside_rival_jornada_iv_shield1);
			v.item_torneos_inside_rival_jornada_iv_shield2 = (ImageView)view.findViewById(R.id.item_torneos_inside_rival_jornada_iv_shield2);
			v.item_torneos_inside_rival_jornada_iv_teamaway_fondo = (ImageView)view.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamaway_fondo);
			v.item_torneos_inside_rival_jornada_iv_teamhome_fondo = (ImageView)view.findViewById(R.id.item_torneos_inside_rival_jornada_iv_teamhome_fondo);
			v.item_torneos_inside_rival_jornada_tv_nombre_away = (TextView)view.findViewById(R.id.item_torneos_inside_rival_jornada_tv_nombre_away);
			v.item_torneos_inside_rival_jornada_tv_nombre_home = (TextView)view.findViewById(R.id.item_torneos_inside_rival_jornada_tv_nombre_home);
			v.item_torneos_inside_rival_jornada_tv_result = (TextView)view.findViewById(R.id.item_torneos_inside_rival_jornada_tv_result);
			
			view.setTag(v);
		}
		else{
			// Cojo el holder desde el tag del row
			v = (ViewHolder) view.getTag();
		}
		
		// JSONs de local y visitante
		final JSONObject local = Data.getInstance(h.p).getJSONObject("local").toJSONObject();
		// Declared final so the click listeners below capture this row's teams.
		final JSONObject visitante = Data.getInstance(h.p).getJSONObject("visitante").toJSONObject();
		
		// Modifico los iconos o las imágenes de tu equipo si se da la casuística
		if(Data.getInstance(local).getInt("id").toInt() == Usuario.getInstance().getUserId()){
			// The user's side gets a personalised background keyed by Config.id_equipo; when the
			// user is home, the away side is not checked.
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + "personalizada.tournament_yourteamhome_" + Config.id_equipo + ".png"), v.item_torneos_inside_rival_jornada_iv_teamhome_fondo, AnimationUtils.loadAnimation(cxt, R.anim.fade_in));
			v.item_torneos_inside_rival_jornada_iv_teamaway_fondo.setImageResource(R.drawable.tournament_teamaway);
		}
		else if(Data.getInstance(visitante).getInt("id").toInt() == Usuario.getInstance().getUserId()){
			ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + "personalizada.tournament_yourteamaway_" + Config.id_equipo + ".png"), v.item_torneos_inside_rival_jornada_iv_teamaway_fondo, AnimationUtils.loadAnimation(cxt, R.anim.fade_in));
			v.item_torneos_inside_rival_jornada_iv_teamhome_fondo.setImageResource(R.drawable.tournament_teamhome);
		}
		else{
			// Neither team is the user, so both sides get the stock backgrounds.
			v.item_torneos_inside_rival_jornada_iv_teamhome_fondo.setImageResource(R.drawable.tournament_teamhome);
			v.item_torneos_inside_rival_jornada_iv_teamaway_fondo.setImageResource(R.drawable.tournament_teamaway);
		}
		
		// Ficha del equipo local
		v.item_torneos_inside_rival_jornada_iv_teamhome_fondo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FichaEquipo fe = new FichaEquipo();
				Bundle b = new Bundle();
				// "rival" is true unless the tapped home team is the user's own.
				b.putBoolean("rival", Usuario.getInstance().getUserId() != Data.getInstance(local).getInt("id").toInt());
				b.putInt("id_equipo", Data.getInstance(local).getInt("id_equipo").toInt());
				b.putInt("id", Data.getInstance(local).getInt("id").toInt());
				fe.setArguments(b);
				miInterfaz.cambiarDeFragment(fe);
			}
		});
		
		// Ficha del equipo visitante
		v.item_torneos_inside_rival_jornada_iv_teamaway_fondo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FichaEquipo fe = new FichaEquipo();
				Bundle b = new Bundle();
				b.putBoolean("rival", Usuario.getInstance().getUserId() != Data.getInstance(visitante).getInt("id").toInt());
				b.putInt("id_equipo", Data.getInstance(visitante).getInt("id_equipo").toInt());
				b.putInt("id", Data.getInstance(visitante).getInt("id").toInt());
				fe.setArguments(b);
				miInterfaz.cambiarDeFragment(fe);
			}
		});
		
		// Resultado
		if(Data.getInstance(local).getString("goles").toString().equals("-")){
			// A "-" in the home goals marks an unplayed match: the score is hidden and the versus
			// icon shown. Only the home value is checked.
			v.item_torneos_inside_rival_jornada_tv_result.setVisibility(View.GONE);
			v.item_torneos_inside_rival_jornada_iv_result.setImageResource(R.drawable.tournament_versus);
		}
		else{
			v.item_torneos_inside_rival_jornada_tv_result.setVisibility(View.VISIBLE);
			v.item_torneos_inside_rival_jornada_iv_result.setImageResource(R.drawable.tournament_result);
			
			// Goals 2 and 1 give "2-1".
			String msg = ""+Data.getInstance(local).getInt("goles").toInt()+"-"+Data.getInstance(visitante).getInt("goles").toInt();
			v.item_torneos_inside_rival_jornada_tv_result.setText(msg);
		}
		
		// Escudos
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + "shield_" + Data.getInstance(local).getInt("id_equipo").toInt() + ".png"), v.item_torneos_inside_rival_jornada_iv_shield1);
		ImageDownloader.setImageCache(Config.cdn.getUrl("mobile." + "shield_" + Data.getInstance(visitante).getInt("id_equipo").toInt() + ".png"), v.item_torneos_inside_rival_jornada_iv_shield2);
		
		// Nombres
		v.item_torneos_inside_rival_jornada_tv_nombre_home.setText(Data.getInstance(local).getString("nombre").toString());
		v.item_torneos_inside_rival_jornada_tv_nombre_away.setText(Data.getInstance(visitante).getString("nombre").toString());
		
		return view;
	}
	
	/**
	 * Replaces all content with match rows for round currentJornada, taken from every group.
	 */
	public void add(JSONObject jornadas, int currentJornada){
		// Vacío el adapter y las listas con la información correspondiente al STICKYLISTHEADER
		this.clear();
		
		// Ordeno las claves de los grupos
		Iterator<?> it = jornadas.keys();
		List<String> keys = new ArrayList<String>();
		while(it.hasNext())
			keys.add((String)it.next());
		// The sort is by string, so group keys come out alphabetically: "A", "B", "C"; numeric
		// keys would sort "10" before "2".
		Collections.sort(keys);
		
		// Auxiliar para el control de la posición del STICKYLISTHEADER
		int x = 0;
		
		// x moves two per group (its two matches), so groups are recorded at 0, 2, 4 and so on.
		for(int i=0; i<keys.size(); i++){
			// Añado a la lista de los índices la posición correspondiente a este grupo (x)
			sectionIndices.add(x);
			
			// Obtengo el título del grupo correspondiente
			String txt = Lang.get("torneos", "grupo").replace("$$$", keys.get(i));
			
			// Añado a la lista de títulos por sección
			sectionLetters.add(txt);
			
			// JSON temporal con las jornadas del grupo
		    JSONObject tmp = Data.getInstance(jornadas).getJSONObject(keys.get(i)).toJSONObject();
		    // Rounds are keyed by their number as text: round 3 is read from key "3".
		    JSONObject jornadaActual = Data.getInstance(tmp).getJSONObject(""+currentJornada).toJSONObject();
		    
	    	// Each round holds exactly two matches, under keys "p1" and "p2".
	    	for(int j=1; j<=2; j++){
	    		// Añadimos el holder a la lista con los correspondientes grupo y participantes
				Holder h = new Holder();
	    		h.grupo = keys.get(i);
	    		h.p = Data.getInstance(jornadaActual).getJSONObject("p"+j).toJSONObject();
	    		
				// Añado a la lista
		    	list.add(h);
		    	
		    	// Aumentamos para el siguiente partido del mismo grupo
		    	x++;
	    	}
		}
	}
	
	/**
	 * Works like add(jornadas, currentJornada) but leaves out the match where myId plays home or
	 * away and returns it instead.
	 */
	public JSONObject add(JSONObject jornadas, int currentJornada, int myId){
		// Vacío el adapter y las listas con la información correspondiente al STICKYLISTHEADER
		this.clear();
		
		// Ordeno las claves de los grupos
		Iterator<?> it = jornadas.keys();
		List<String> keys = new ArrayList<String>();
		while(it.hasNext())
			keys.add((String)it.next());
		Collections.sort(keys);
		
		// Resultado y auxiliar para el control de la posición del STICKYLISTHEADER
		JSONObject ret =null;
		int x = 0;
		
		for(int i=0; i<keys.size(); i++){
			// Añado a la lista de los índices la posición correspondiente a este grupo (x)
			sectionIndices.add(x);
			
			// Obtengo el título del grupo correspondiente
			String txt = Lang.get("torneos", "grupo").replace("$$$", keys.get(i));
			
			// Añado a la lista de títulos por sección
			sectionLetters.add(txt);
			
			// JSON temporal con las jornadas del grupo
		    JSONObject tmp = Data.getInstance(jornadas).getJSONObject(keys.get(i)).toJSONObject();
		    JSONObject jornadaActual = Data.getInstance(tmp).getJSONObject(""+currentJornada).toJSONObject();
		    
	    	for(int j=1; j<=2; j++){
	    		// Añadimos el holder a la lista con los correspondientes grupo y participantes
				Holder h = new Holder();
	    		h.grupo = keys.get(i);
	    		h.p = Data.getInstance(jornadaActual).getJSONObject("p"+j).toJSONObject();
	    		
				// Añado a la lista salvo el partido propio, que se devuelve
	    		if(!(Data.getInstance(h.p).getJSONObject("local").getInt("id").toInt() == myId ||
	    				Data.getInstance(h.p).getJSONObject("visitante").getInt("id").toInt() == myId)){
	    			list.add(h);
	    			// Aumentamos para el siguiente partido del mismo grupo
	    			x++;
	    		}
	    		else{
	    			// If several matches involve myId, only the last is returned. x does not advance
	    			// for the left-out match, as it takes no row.
	    			ret = h.p;
	    		}
	    	}
		}
		
		// null when no match in this round involves myId.
		return ret;
	}
	
	// FUNCIONES DEL INTERFAZ SECTIONINDEXER
	@Override
	public int getPositionForSection(int section) {
		// A section outside the range is clamped to the first or last one.
		if (section >= sectionIndices.size())
			section = sectionIndices.size() - 1;
		else if (section < 0)
			section = 0;
		return sectionIndices.get(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the last section whose start index is at most position; positions past every
		// start fall into the last section.
		for (int i = 0; i < sectionIndices.size(); i++)
			if (position < sectionIndices.get(i))
				return i - 1;
		return sectionIndices.size() - 1;
	}

	@Override
	public Object[] getSections() {
		// Copies the titles into an array, one per section, in group order.
		String[] tmp = new String[sectionLetters.size()];
		
		for(int i=0; i<sectionLetters.size(); i++)
			tmp[i] = sectionLetters.get(i);
		
		return tmp;
	}

	
	// FUNCIONES DEL INTERFAZ STICKYLISTHEADER
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		
		if(convertView == null){
			LayoutInflater inflate = LayoutInflater.from(cxt);
			
			holder = new HeaderViewHolder();
			convertView = inflate.inflate(R.layout.item_jornada_fase_de_grupos_header, parent, false);
			
			holder.title = (TextView) convertView.findViewById(R.id.item_jornada_fase_de_grupos_header_tv_title);
			
			convertView.setTag(holder);
		}
		else{
			holder = (HeaderViewHolder) convertView.getTag();
		}
		
		// Configuramos la cabecera correspondiente al grupo de ese fragmento de jornada
		String headerText = Lang.get("torneos", "grupo").replace("$$$", list.get(position).grupo);
		holder.title.setText(headerText);
		
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// the section of the row's group identifies the header
		return getSectionForPosition(position);
	}
	
	// Holder
	private class Holder{
		/**
		 * The group key from the jornadas JSON. p is the match JSON, with "local" and "visitante"
		 * objects.
		 */
		String grupo;
		JSONObject p;
	}
	
	// View Holder
	private class ViewHolder{
		ImageView 
		item_torneos_inside_rival_jornada_iv_result,
		item_torneos_inside_rival_jornada_iv_shield1,
		item_torneos_inside_rival_jornada_iv_shield2,
		item_torneos_inside_rival_jornada_iv_teamaway_fondo,
		item_torneos_inside_rival_jornada_iv_teamhome_fondo;
		
		TextView
		item_torneos_inside_rival_jornada_tv_nombre_away,
		item_torneos_inside_rival_jornada_tv_nombre_home,
		item_torneos_inside_rival_jornada_tv_result;
	}
	
	// View Holder de la cabecera para el STICKYLISTHEADER
	private class HeaderViewHolder{
		TextView title;
	}
}
