/*
 * Shows the player's challenge history in a list that can be filtered by tabs and cleared with one
 * button. When the view is ready, it sends an op=historico request to retos.php; the callback
 * builds a HistoricoAdapter and fills it from the reply in receivedData. Tab clicks only re-filter
 * the reply already held, without a new request. A row's revancha icon sends op=lanzar_revancha
 * and, on success, replaces this fragment with RetosResultado. The tab index in tab_activa is
 * shared state: add() reads it while parsing, so every refill goes through populateList.
 */
package com.fennenex.core;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.CommonFragment;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.tools.Functions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RetosHistorico extends CommonFragment
{
	/**
	 * Stays null until the first history reply arrives; populateList does nothing while it is
	 * null.
	 */
	private HistoricoAdapter histAdapter;
	/**
	 * Index of the selected child in the tab bar; add() uses it to choose which message types to
	 * keep.
	 */
	private int tab_activa = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.retos_historico, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		//Cargamos y ponemos los textos
		loadTextos();
		setListeners();
		
		//Cargamos datos iniciales
		Runnable rMensajes = new Runnable()
		{
			public void run()
			{
				if(!isErrorManager())
				{
					// At this point histAdapter may still be null, so this call only highlights
					// the tab; the list is filled at the populateList call below, once the adapter
					// is attached.
					loadCurrentTab();
					histAdapter = new HistoricoAdapter();
					((ListView)getView().findViewById(R.id.retos_historico_lv)).setAdapter(histAdapter);
					populateList();
				}
			}
		};
		ConnectToServerAsyncTask mensajesAT = new ConnectToServerAsyncTask();
		// The Runnable runs once the request completes; it builds the list only when
		// isErrorManager reports no error.
		mensajesAT.execute(new Connect_Holder("retos.php", "op=historico", 2, null, rMensajes));
	}
	
	private void loadTextos()
	{
		((TextView)getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "retos"));
		((TextView)getView().findViewById(R.id.retos_historico_tv_enviados)).setText(Lang.get("retos", "enviados"));
		((TextView)getView().findViewById(R.id.retos_historico_tv_recibidos)).setText(Lang.get("retos", "recibidos"));
		((TextView)getView().findViewById(R.id.retos_historico_tv_todos)).setText(Lang.get("comun", "todos"));
		((TextView)getView().findViewById(R.id.retos_historico_tv_borrar_todos)).setText(Lang.get("comun", "borrar_todos"));
	}
	
	private void populateList()
	{
		if(histAdapter != null)
		{
			histAdapter.clear();
			// Rows are filtered by tab_activa while they are parsed, so the adapter only ever
			// holds the current tab's rows.
			histAdapter.add(receivedData);
			histAdapter.notifyDataSetChanged();
			((ListView)getView().findViewById(R.id.retos_historico_lv)).setSelection(0);
			((ListView)getView().findViewById(R.id.retos_historico_lv)).setSelectionAfterHeaderView();
		}
	}
	
	private void loadCurrentTab()
	{
		setTabFx();
		populateList();
	}
	
	private void setListeners()
	{
		//dispara el seleccion de tabs
		LinearLayout ll = (LinearLayout)getView().findViewById(R.id.retos_historico_ll_tabbar);
		// Each child's position in the tab bar is its tab index, and setTabFx relies on the same
		// order.
		for(int i = 0; i < ll.getChildCount(); i++)
		{
			final int fi = i;
	        View v = ll.getChildAt(i);
	        v.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					// Only the stored reply is parsed again, so switching tabs costs no network
					// call.
					tab_activa = fi;
					loadCurrentTab();
				}
			});
		}
		
		getView().findViewById(R.id.retos_historico_tv_borrar_todos).setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				Runnable rBorrarTodos = new Runnable()
				{
					public void run()
					{
						// On error, receivedData goes back to the previous reply and the list is kept.
						// Otherwise the list is rebuilt from this reply.
						// add() expects it to carry datos.historico in the same shape as the
						// op=historico reply.
						if(isErrorManager())
							receivedData = lastReceivedData;
						else
							populateList();
					}
				};
				ConnectToServerAsyncTask borrarTodosAT = new ConnectToServerAsyncTask();
				// This uses the same endpoint and the same numeric argument as the history load,
				// with only the op changed.
				borrarTodosAT.execute(new Connect_Holder("retos.php", "op=borrar_historico", 2, null, rBorrarTodos));
			}
		});

	}
	
	private void setTabFx()
	{
		LinearLayout ll = (LinearLayout)getView().findViewById(R.id.retos_historico_ll_tabbar);
		for(int i = 0; i < ll.getChildCount(); i++)
		{
	        View v = ll.getChildAt(i);
	        // Exactly one tab, the one whose index equals tab_activa, gets the "on" background;
	        // all the others are reset to "off".
	        v.setBackgroundResource(i == tab_activa ? R.drawable.button_recordselect_on : R.drawable.button_recordselect_off);
		}
	}
	
	private void procesarPartidoHistorico(int id_mensaje, int id, int id_equipo)
	{
		Runnable rReto = new Runnable()
		{
			public void run()
			{
				if(isErrorManager())
					receivedData = lastReceivedData;
				else
				{					
					// The current fragment is finished before RetosResultado is shown, and the new
					// screen is built from the revancha reply.
					miInterfaz.finishFragment();
					miInterfaz.cambiarDeFragment(new RetosResultado(receivedData));
				}
			}
		};
		ConnectToServerAsyncTask retoAT = new ConnectToServerAsyncTask();
		// For example, id_mensaje 40, rival 15 and team 3 give
		// op=lanzar_revancha&rival=15&equipo_rival=3&id_mensaje=40.
		retoAT.execute(new Connect_Holder("retos.php", "op=lanzar_revancha&rival="+id+"&equipo_rival="+id_equipo+"&id_mensaje="+id_mensaje, 2, null, rReto));
	}
		
    @Override
    public void onStart()
    {
    	 super.onStart();
    	 FlurryAgent.onPageView();
    	 // The event name is built from the class name, and onStop must pass the identical string
    	 // to end this timed event.
    	 FlurryAgent.logEvent("Fragment: " + this.getClass().getName(), true);
    }

    @Override
    public void onStop()
    {
    	FlurryAgent.endTimedEvent("Fragment: " + this.getClass().getName());
    	super.onStop();
    }
    
    @Override
    public void onDestroyView()
    {
    	// This runs before the superclass tears down the view.
    	idr.updateRetos();
    	
    	super.onDestroyView();
    }
	
	private class HistoricoAdapter extends BaseAdapter
    {
		/**
		 * Cleared and refilled on each populateList, so it never holds rows from an earlier tab or
		 * reply.
		 */
		private List<Holder> list;
		private class Holder
		{
			int id_mensaje;
			String desc;
			String fecha;
			/**
			 * Holds rival id then rival team id, or stays null when fewer than two comma-separated
			 * values were sent.
			 */
			int[] enlace;
			int tipo_mensaje;
			/**
			 * Holds server parametros[2] (budget) and parametros[3] (experience), in that order.
			 */
			int[] parametros;
		}
		
		private class ViewHolder
	    {
	    	TextView item_reto_historico_tv_desc;
	    	TextView item_reto_historico_tv_presupuesto;
	    	RelativeLayout rl01;
	    	TextView item_reto_historico_tv_experiencia;
	    	ImageView item_reto_historico_iv_revancha;
	    	TextView item_reto_historico_tv_revancha;
	    	RelativeLayout item_reto_historico_ll_fondo;
	    }
	    
	    public HistoricoAdapter()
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
			// Every row reports id 0, so row identity always comes from its position.
			return 0;
	    }
		
	    @Override
		public View getView(int position, View view, ViewGroup parent)
	    {
	    	final Holder h = list.get(position);
	    	ViewHolder vh;
	    	
	        if (view == null)
	        {
	            LayoutInflater inflate = LayoutInflater.from(getActivity());
	            view = inflate.inflate(R.layout.item_reto_historico, parent, false);
	            
	            vh = new ViewHolder();
	            vh.item_reto_historico_tv_desc = (TextView) view.findViewById(R.id.item_reto_historico_tv_desc);
	            vh.item_reto_historico_tv_experiencia = (TextView) view.findViewById(R.id.item_reto_historico_tv_experiencia);
	            vh.item_reto_historico_tv_presupuesto = (TextView) view.findViewById(R.id.item_reto_historico_tv_presupuesto);
	            vh.item_reto_historico_iv_revancha = (ImageView) view.findViewById(R.id.item_reto_historico_iv_revancha);
	            vh.item_reto_historico_ll_fondo = (RelativeLayout) view.findViewById(R.id.item_reto_historico_ll_fondo);
	            vh.item_reto_historico_tv_revancha = (TextView) view.findViewById(R.id.item_reto_historico_tv_revancha);
	            vh.rl01 = (RelativeLayout)view.findViewById(R.id.rl01);
	            // Types 1, 2, 5 and 6 show the rl01 block; this first setting applies only to a
	            // freshly inflated row.
	            if(h.tipo_mensaje == 1 || h.tipo_mensaje == 2 || h.tipo_mensaje == 5 || h.tipo_mensaje == 6)
	            	vh.rl01.setVisibility(View.VISIBLE);
	            else
	            	vh.rl01.setVisibility(View.GONE);
	            view.setTag(vh);
	            
	        }
	        else
	        	vh = (ViewHolder)view.getTag();
	        
	        // The description is rendered as HTML, then joined to the date in plain text.
	        vh.item_reto_historico_tv_desc.setText(h.fecha + " - " + Html.fromHtml(h.desc));
	        vh.item_reto_historico_tv_presupuesto.setText(Functions.formatearNumero(h.parametros[0]));
	        vh.item_reto_historico_tv_experiencia.setText(Functions.formatearNumero(h.parametros[1]));
	        vh.item_reto_historico_tv_revancha.setText(Lang.get("retos", "revancha"));
	        ((View)vh.item_reto_historico_tv_experiencia.getParent()).setVisibility(h.parametros[1] == 0 ? View.GONE : View.VISIBLE);
	        // Types up to 3 get the "sent" background and all higher types get "received"; for
	        // example, type 2 is sent and type 5 is received.
	        vh.item_reto_historico_ll_fondo.setBackgroundResource(h.tipo_mensaje <= 3 ? R.drawable.challenge_sent : R.drawable.challenge_received);
	        // This has to be set again here because a recycled view keeps the visibility of
	        // whichever row used it last.
	        if(h.tipo_mensaje == 1 || h.tipo_mensaje == 2 || h.tipo_mensaje == 5 || h.tipo_mensaje == 6)
            	vh.rl01.setVisibility(View.VISIBLE);
            else
            	vh.rl01.setVisibility(View.GONE);
	        
	        vh.item_reto_historico_iv_revancha.setOnClickListener(new View.OnClickListener()
	        {	
				@Override
				public void onClick(View v)
				{
					// enlace is only set when the server sent both ids
					if(h.enlace != null)
						procesarPartidoHistorico(h.id_mensaje, h.enlace[0], h.enlace[1]);
				}
			});
	        
	        return view;
	    }
	    
	    public void add(JSONObject r)
	    {
	    	// The reply must hold datos.historico as an array of message objects.
	    	JSONArray historico = Data.getInstance(r).getJSONObject("datos").getJSONArray("historico").toJSONArray();
	    	
	    	for (int i = 0; i < historico.length(); i++)
			{
	    		Holder h = new Holder();
	    		JSONObject tmp = Data.getInstance(historico).getJSONObject(i).toJSONObject();
	    		// Tab 0 drops types 4–6 and tab 1 drops types 1–3; any other tab index keeps every
	    		// row, whatever its type.
	    		if(tab_activa == 0 && (Data.getInstance(tmp).getInt("tipo_mensaje").toInt() == 4 
	    				|| Data.getInstance(tmp).getInt("tipo_mensaje").toInt() == 5
	    				|| Data.getInstance(tmp).getInt("tipo_mensaje").toInt() == 6))
	    			continue; //recibidos (no muestra)
	    		else if(tab_activa == 1 && (Data.getInstance(tmp).getInt("tipo_mensaje").toInt() == 1 
	    				|| Data.getInstance(tmp).getInt("tipo_mensaje").toInt() == 2
	    				|| Data.getInstance(tmp).getInt("tipo_mensaje").toInt() == 3))
	    			continue; //enviados (no muestra)
	    		else
	    		{
	    			h.id_mensaje = Data.getInstance(tmp).getInt("id").toInt();
	    			h.tipo_mensaje = Data.getInstance(tmp).getInt("tipo_mensaje").toInt();
	    			// For example, "15,3" gives enlace {15, 3}, and "15" alone gives one part so
	    			// enlace stays null; a non-numeric part makes parseInt throw.
	    			String[] enlace = Data.getInstance(tmp).getString("enlace").toString().split(",");
	    			if(enlace.length > 1)
	    				h.enlace = new int[]{Integer.parseInt(enlace[0]), Integer.parseInt(enlace[1])};
	    			// The server array must have at least four entries, since only indices 2 and 3
	    			// are read.
	    			int[] params = {Data.getInstance(tmp).getJSONArray("parametros").getInt(2).toInt(), Data.getInstance(tmp).getJSONArray("parametros").getInt(3).toInt()};
	    			h.parametros = params;
	    			h.desc = Data.getInstance(tmp).getString("desc").toString();
	    			h.fecha = Data.getInstance(tmp).getString("fecha").toString();
	    			list.add(h);
	    		}
			}
	    }
    }
}
