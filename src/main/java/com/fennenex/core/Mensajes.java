/*
 * Shows the user's server inbox as a layer over the activity, with a list that can be filtered by
 * message type and a detail pane for one message. loadData fetches the inbox, and its callback
 * runs loadDataView, which builds the layer, binds the adapter and wires the swipe, filter, close
 * and delete-all controls. populateList rebuilds the adapter from the response held in
 * receivedData; it runs whenever a filter changes, after a confirmed delete, and on returning from
 * the detail pane. The read and delete requests overwrite receivedData, so each callback either
 * restores it or leaves the new reply for populateList to read. leidos keeps read marks across
 * these rebuilds, and parent must be set by loadDataView before any row click or single-delete
 * callback uses it.
 */
package com.fennenex.core;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fennenex.commons.CommonFragment;
import com.fennenex.commons.Layer;
import com.fennenex.connect.Connect_Holder;
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;

import de.timroes.swipetodismiss.SwipeDismissList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mensajes extends CommonFragment implements AdapterView.OnItemClickListener
{
	/**
	 * Root of the inbox layer. It stays null until loadDataView inflates it, and onItemClick and
	 * the single-delete callback read the detail and list panes through it.
	 */
	private View parent;
	private ListView lv;
	/**
	 * One flag per message type, by index: 0 for tipo 1, 1 for tipo 2 and 2 for tipo 3, as tested
	 * in MensajesAdapter.add. All start true, so every type is listed at first.
	 */
	private boolean filtros[] = {true, true, true};
	/**
	 * Toggle icons, indexed the same way as filtros; the click handler picks from this array or
	 * filtros_off according to the new flag.
	 */
	private int filtros_on[] = {R.drawable.filter_competition_on, R.drawable.filter_team_on, R.drawable.filter_finances_on};
	private int filtros_off[] = {R.drawable.filter_competition_off, R.drawable.filter_team_off, R.drawable.filter_finances_off};
	
	/**
	 * Created with the fragment so it can be attached in loadDataView and refilled by populateList
	 * on every later change.
	 */
	private MensajesAdapter menadapter = new MensajesAdapter();
	
	/**
	 * Messages marked read during this screen's life, keyed by id and especial.
	 */
	private List<String> leidos = new ArrayList<String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The fragment's own view is only a placeholder inflated from a layout resource; the
		// visible inbox is added separately as a layer once the data arrives.
		return inflater.inflate(R.layout.vacio, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The fetch starts here because the layer it leads to is inflated from getActivity().
		loadData();
	}
	
	/**
	 * Fetches the inbox. On error the last good response is put back and the fragment is finished.
	 * No inbox view is built in that case.
	 */
	private void loadData()
	{
		Runnable rData = new Runnable()
		{
			@Override
			public void run()
			{
				if(isErrorManager())
				{
					receivedData = lastReceivedData;
					miInterfaz.finishFragment();
					return;
				}
				loadDataView();
			}
		};
		
		ConnectToServerAsyncTask dataAT = new ConnectToServerAsyncTask();
		dataAT.execute
		(
			new Connect_Holder
			(
				"mensajes.php",
				"op=dame_datos",
				2,
				rError,
				rData
			)
		);
	}
	
	/**
	 * Expects every child of the filter row to be a RelativeLayout whose first child is the toggle
	 * ImageView. The child index is used directly as the filtros index, so the row order must
	 * match type order 1, 2, 3.
	 */
	private void setListeners(View v)
	{
		LinearLayout ll = (LinearLayout) v.findViewById(R.id.mensajes_ll_filtros);
		for(int i=0; i<ll.getChildCount(); i++)
		{
			final ImageView iv = (ImageView) ((RelativeLayout) ll.getChildAt(i)).getChildAt(0);
			// A final copy of the index is needed for the click handler to capture it.
			final int fi = i;
			iv.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View vv)
				{
					filtros[fi] = !filtros[fi];
					iv.setImageResource(filtros[fi] ? filtros_on[fi] : filtros_off[fi]);
					// Rebuilds from the whole stored response, not from the rows currently shown,
					// so turning a type back on brings its messages back without a new request.
					populateList();
				}
			});
		}
		
		v.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Finds the layer by the id that loadDataView gave it, then ends the fragment.
				miInterfaz.removeLayerById(R.layout.mensajes);
				miInterfaz.finishFragment();
			}
		});
		
		v.findViewById(R.id.mensajes_iv_eliminar_todo).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//ELIMINAR TODOS
				loadEliminarTodos();
			}
		});
	}
	
	/**
	 * Asks for confirmation, then asks the server to delete every message. The dialog's id is set
	 * to its layout id so that both answers can remove it with removeLayerById.
	 */
	private void loadEliminarTodos()
	{
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_confirmacion_sino, null, false);
		
		if (v != null)
		{
			v.setId(R.layout.inc_alerta_confirmacion_sino);
			
			v.findViewById(R.id.inc_alerta_confirmacion_sino_iv_no).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
				}
			});
			
			((TextView) v.findViewById(R.id.inc_alerta_confirmacion_sino_tv_no)).setText(Lang.get("comun", "no"));

			v.findViewById(R.id.inc_alerta_confirmacion_sino_iv_si).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The dialog is closed before the request starts, so it cannot be answered
					// twice.
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
					Runnable rEliminarTodos = new Runnable()
					{
						@Override
						public void run()
						{
							// On error the previous response is restored and the list is left as
							// it was. On success receivedData holds this reply, so the unread
							// count and the list rebuilt by populateList both come from its datos
							// object.
							if(isErrorManager()) receivedData = lastReceivedData;
							else
							{
								Usuario.getInstance()
									.setNumMensajesNoLeidos(Data.getInstance(receivedData)
											.getJSONObject("datos")
											.getInt("num_mensajes_no_leidos")
											.toInt()
									);
								
								populateList();
							}
						}
					};
					
					ConnectToServerAsyncTask eliminarTodosAT = new ConnectToServerAsyncTask();
					eliminarTodosAT.execute
					(
						new Connect_Holder
						(
							"mensajes.php",
							"op=eliminar_mensajes",
							2,
							null,
							rEliminarTodos
						)
					);
				}
			});
			((TextView) v.findViewById(R.id.inc_alerta_confirmacion_sino_tv_si)).setText(Lang.get("comun", "si"));
			
			((TextView) v.findViewById(R.id.inc_alerta_confirmacion_sino_tv_mensaje)).setText(Lang.get("mensajes", "eliminar_todos"));
			((ImageView) v.findViewById(R.id.inc_alerta_confirmacion_sino_iv)).setImageResource(R.drawable.alert_error);
			
			miInterfaz.setLayer(v);
		}
	}
	
	/**
	 * Same confirmation flow as loadEliminarTodos, but for one message. The request names it by
	 * both id and especial, the same pair that keys leidos.
	 */
	private void loadEliminarUno(final MensajesAdapter.Holder h)
	{		
		View v = Layer.inflar(getActivity(), R.layout.inc_alerta_confirmacion_sino, null, false);
		
		if (v != null)
		{
			v.setId(R.layout.inc_alerta_confirmacion_sino);
			
			v.findViewById(R.id.inc_alerta_confirmacion_sino_iv_no).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
				}
			});
			
			((TextView) v.findViewById(R.id.inc_alerta_confirmacion_sino_tv_no)).setText(Lang.get("comun", "no"));

			v.findViewById(R.id.inc_alerta_confirmacion_sino_iv_si).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					miInterfaz.removeLayerById(R.layout.inc_alerta_confirmacion_sino);
					
					Runnable rEliminarTodos = new Runnable()
					{
						@Override
						public void run()
						{
							if(isErrorManager()) receivedData = lastReceivedData;
							else
							{
								Usuario.getInstance()
									.setNumMensajesNoLeidos(Data.getInstance(receivedData)
											.getJSONObject("datos")
											.getInt("num_mensajes_no_leidos")
											.toInt()
									);
								
								// The delete can start from the detail pane, so on success the
								// screen goes back to the list pane before the list is rebuilt
								// from the reply.
								parent.findViewById(R.id.mensajes_rl_back).setVisibility(View.GONE);
								parent.findViewById(R.id.mensajes_tv_bandeja_entrada).setVisibility(View.VISIBLE);
								parent.findViewById(R.id.mensajes_ll_mensaje_en_concreto).setVisibility(View.GONE);
								parent.findViewById(R.id.mensajes_ll_mensajes_al_completo).setVisibility(View.VISIBLE);
								populateList();
							}
						}
					};
					
					ConnectToServerAsyncTask eliminarTodosAT = new ConnectToServerAsyncTask();
					eliminarTodosAT.execute
					(
						new Connect_Holder
						(
							"mensajes.php",
							"op=eliminar_mensaje&id_mensaje="+h.id+"&especial="+h.especial,
							2,
							null,
							rEliminarTodos
						)
					);
				}
			});
			((TextView) v.findViewById(R.id.inc_alerta_confirmacion_sino_tv_si)).setText(Lang.get("comun", "si"));
			
			((TextView) v.findViewById(R.id.inc_alerta_confirmacion_sino_tv_mensaje)).setText(Lang.get("mensajes", "eliminar_uno"));
			((ImageView) v.findViewById(R.id.inc_alerta_confirmacion_sino_iv)).setImageResource(R.drawable.alert_error);
			
			miInterfaz.setLayer(v);
		}
	}
	
	private void populateList()
	{
		menadapter.add( Data.getInstance(receivedData)
			  .getJSONObject("datos")
			  .getJSONArray("mensajes")
			  .toJSONArray());
		menadapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds the inbox layer from the dame_datos response. If inflation returns null, the fragment
	 * finishes and nothing is shown. parent and the adapter are set before populateList and
	 * setListeners, which depend on them.
	 */
	private void loadDataView()
	{
		View v = Layer.inflar(getActivity(), R.layout.mensajes, null, false);
		
		if (v == null)
		{
			miInterfaz.finishFragment();
		}
		else
		{
		
			v.setId(R.layout.mensajes);
			parent = v;
			lv = (ListView) v.findViewById(R.id.mensajes_lv);
			lv.setOnItemClickListener(this);
			lv.setAdapter(menadapter);
			// A swipe only opens the delete confirmation. It returns null, so no undo is offered,
			// and the adapter's data changes only when populateList runs after a confirmed delete.
			SwipeDismissList.OnDismissCallback callback = new SwipeDismissList.OnDismissCallback()
			{
				@Override
	            public SwipeDismissList.Undoable onDismiss(ListView listView, int position)
				{
	            	MensajesAdapter.Holder h = menadapter.getItem(position);
	            	loadEliminarUno(h);
	                return null;
	            }
	        };
	        // Create a new SwipeDismissList from the listView
	        new SwipeDismissList(
	            (ListView) v.findViewById(R.id.mensajes_lv),
	            callback,
	            SwipeDismissList.UndoMode.SINGLE_UNDO
	        );
	        
	        // Fills the list from the dame_datos response still held in receivedData.
	        populateList();
			
			setListeners(v);
			loadTextos(v);
			
			miInterfaz.setLayer(v);
		}
	}
	
	/**
	 * Sets every fixed label from Lang, looked up by section and key.
	 */
	private void loadTextos(View v)
	{
		((TextView) v.findViewById(R.id.mensajes_tv_filter_competicion)).setText(Lang.get("mensajes", "competicion"));
		((TextView) v.findViewById(R.id.mensajes_tv_filter_equipo)).setText(Lang.get("comun", "equipo"));
		((TextView) v.findViewById(R.id.mensajes_tv_filter_finanzas)).setText(Lang.get("seccion", "finanzas"));
		((TextView) v.findViewById(R.id.mensajes_tv_eliminar_todos)).setText(Lang.get("comun", "eliminar_todos"));
		((TextView) v.findViewById(R.id.mensajes_mc_tv_ir)).setText(Lang.get("comun", "ir"));
		((TextView) v.findViewById(R.id.mensajes_mc_tv_eliminar_uno)).setText(Lang.get("comun", "eliminar"));
		((TextView) v.findViewById(R.id.mensajes_tv_back)).setText(Lang.get("mensajes", "bandeja_entrada"));
		((TextView) v.findViewById(R.id.mensajes_tv_bandeja_entrada)).setText(Lang.get("mensajes", "bandeja_entrada"));
	}
	
	/**
	 * Opens the tapped message in the detail pane at once, without waiting for the server. If the
	 * message is unread, a lee_mensaje request is also sent to mark it read.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, final int pos, long idItem)
	{
		final MensajesAdapter.Holder h = (MensajesAdapter.Holder) adapter.getItemAtPosition(pos);
		if(!h.leido)
		{
			ConnectToServerAsyncTask updateMensajeAT = new ConnectToServerAsyncTask(true);
			Runnable rUpdateMensaje = new Runnable()
			{
				@Override
				public void run()
				{
					// On success the counter is updated and the message is marked read.
					if(!isErrorManager())
					{
						h.leido = true;
						leidos.add(h.id+"_"+h.especial);
						Usuario.getInstance()
							.setNumMensajesNoLeidos(Data.getInstance(receivedData)
									.getJSONObject("datos")
									.getInt("num_mensajes_no_leidos")
									.toInt()
							);
					}
					// Runs on success and on failure alike, so receivedData goes back to the inbox
					// response and later calls to populateList keep reading the message list, not
					// this reply. leidos is what keeps the read state when that older list is
					// parsed again.
					receivedData = lastReceivedData;
				}
			};
			
			updateMensajeAT.execute
			(
				new Connect_Holder
				(
					"mensajes.php",
					"op=lee_mensaje&id_mensaje="+h.id+"&especial="+h.especial,
					2,
					null,
					rUpdateMensaje
				)
			);
		}
		
		parent.findViewById(R.id.mensajes_rl_back).setVisibility(View.VISIBLE);
		parent.findViewById(R.id.mensajes_tv_bandeja_entrada).setVisibility(View.GONE);
		// The back listener is set again on each open and replaces the previous one; h is not used
		// in it.
		parent.findViewById(R.id.mensajes_iv_back).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				parent.findViewById(R.id.mensajes_rl_back).setVisibility(View.GONE);
				parent.findViewById(R.id.mensajes_tv_bandeja_entrada).setVisibility(View.VISIBLE);
				parent.findViewById(R.id.mensajes_ll_mensajes_al_completo).setVisibility(View.VISIBLE);
				parent.findViewById(R.id.mensajes_ll_mensaje_en_concreto).setVisibility(View.GONE);
				// The list is rebuilt on the way back, so a message just marked read shows the
				// read background.
				populateList();
			}
		});
		
		parent.findViewById(R.id.mensajes_ll_mensajes_al_completo).setVisibility(View.GONE);
		parent.findViewById(R.id.mensajes_ll_mensaje_en_concreto).setVisibility(View.VISIBLE);
		
		//ICONO
		switch(h.tipo)
		{
			case 1: ((ImageView) parent.findViewById(R.id.mensajes_mc_iv_icono)).setImageResource(R.drawable.message_competition); break;
			case 2: ((ImageView) parent.findViewById(R.id.mensajes_mc_iv_icono)).setImageResource(R.drawable.messages_team); break;
			case 3: ((ImageView) parent.findViewById(R.id.mensajes_mc_iv_icono)).setImageResource(R.drawable.message_finances); break;
		}
		//TITULO
		((TextView) parent.findViewById(R.id.mensajes_mc_tv_titulo)).setText(h.titulo);
		//IMAGEN
		if(h.imagen!=null && h.imagen.length()>0)
		{
			// The image is requested only when one is named; otherwise the view is cleared.
			// The key is prefixed, e.g. imagen "a.png" becomes "mobile.a.png".
			ImageDownloader.setImageCache
			(
				Config.cdn.getUrl("mobile."+h.imagen),
				(ImageView) parent.findViewById(R.id.mensajes_mc_iv_imagen),
				AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
			);
		}
		else ((ImageView) parent.findViewById(R.id.mensajes_mc_iv_imagen)).setImageDrawable(null);
		//DESCRIPCION
		((TextView) parent.findViewById(R.id.mensajes_mc_tv_desc)).setText(Html.fromHtml(h.desc));
		//ELIMINAR UNO + LISTENER
		parent.findViewById(R.id.mensajes_mc_iv_eliminar_uno).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loadEliminarUno(h);
			}
		});
		
		//ENLACE
		if(h.enlace_seccion == -1  || h.enlace_seccion == 1)
			parent.findViewById(R.id.mensajes_mc_rl_ir).setVisibility(View.GONE);
		else
		{
			parent.findViewById(R.id.mensajes_mc_rl_ir).setVisibility(View.VISIBLE);
			parent.findViewById(R.id.mensajes_mc_iv_ir).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The layers are removed and the fragment is finished before navigating to the
					// linked section.
					miInterfaz.removeAllViews();
					miInterfaz.finishFragment();
					periodicoIrA(h.enlace_seccion, h.enlace);
				}
			});
		}
	}
	
  	@Override
  	public void onDestroyView() 
  	{
    	// Runs before the superclass tears down the view.
    	idr.updateHome();
  		super.onDestroyView();
  	}
  	
  	@Override
	public void onStart()
	{
		super.onStart();
		// Starts a timed analytics event keyed by the class name. onStop ends it with the same
		// string, so the two must stay equal.
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Fragment: "+this.getClass().getName(), true);
	}
	
	
	@Override
	public void onStop()
	{
		FlurryAgent.endTimedEvent("Fragment: "+this.getClass().getName());
		super.onStop();
	}
  	
  	/**
  	 * Holds the filtered rows. Each call to add replaces the whole list; nothing is appended.
  	 */
  	private class MensajesAdapter extends BaseAdapter
	{
		private List<Holder> list = new ArrayList<Holder>();
				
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
		public Holder getItem(int pos)
		{
			return list.get(pos);
		}
		@Override
		public long getItemId(int id)
		{
			// Every row reports id 0; callers find rows by position through getItem.
			return 0;
		}
		/**
		 * One parsed message. leido is true when the server sends leido equal to 1 or the message
		 * was marked read on this screen.
		 */
		public class Holder
		{
			int id;
			int tipo;
			String titulo;
			int enlace_seccion;
			String imagen;
			String enlace;
			int especial;
			String fecha;
			String desc;
			boolean leido;
		}
		/**
		 * Recycles row views through ViewHolder. Every field is set on each call, and the
		 * background is set in both branches, because a reused view still shows the state of its
		 * previous row.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			ViewHolder vh;
			
			final Holder h = list.get(position);
			
			if (view == null)
			{
				LayoutInflater inflate = LayoutInflater.from(getActivity());
				view = inflate.inflate(R.layout.item_mensajes, parent, false);
		        
				vh = new ViewHolder();
				vh.item_mensajes_iv_fondo = (ImageView) view.findViewById(R.id.item_mensajes_iv_fondo);
				vh.item_mensajes_iv_icon = (ImageView) view.findViewById(R.id.item_mensajes_iv_icon);
				vh.item_mensajes_tv_desc = (TextView) view.findViewById(R.id.item_mensajes_tv_desc);
				vh.item_mensajes_tv_hace = (TextView) view.findViewById(R.id.item_mensajes_tv_hace);
				vh.item_mensajes_tv_titulo = (TextView) view.findViewById(R.id.item_mensajes_tv_titulo);
		        view.setTag(vh);
			}
			else
			{
				vh = (ViewHolder) view.getTag();
			}
			
			if(h.leido) vh.item_mensajes_iv_fondo.setImageResource(R.drawable.message);
			else vh.item_mensajes_iv_fondo.setImageResource(R.drawable.message_unread);
			
			switch(h.tipo)
			{
				case 1: vh.item_mensajes_iv_icon.setImageResource(R.drawable.message_competition); break;
				case 2: vh.item_mensajes_iv_icon.setImageResource(R.drawable.messages_team); break;
				case 3: vh.item_mensajes_iv_icon.setImageResource(R.drawable.message_finances); break;
			}
			
			vh.item_mensajes_tv_desc.setText(Html.fromHtml(h.desc));
			vh.item_mensajes_tv_hace.setText(h.fecha);
			vh.item_mensajes_tv_titulo.setText(h.titulo);
			
			return view;
		}
		
		private class ViewHolder 
		{
			ImageView item_mensajes_iv_fondo;
			ImageView item_mensajes_iv_icon;
			TextView item_mensajes_tv_desc;
			TextView item_mensajes_tv_hace;
			TextView item_mensajes_tv_titulo;
		}

		/**
		 * Clears first, so each call replaces the rows. A null array leaves the list empty.
		 * Messages whose type filter is off, or whose tipo is not 1 to 3, are left out.
		 */
		public void add(JSONArray msgs)
		{
			clear();
			
			if(msgs!=null)
			{
				for(int i=0; i<msgs.length(); i++)
				{
					JSONObject msg = Data.getInstance(msgs).getJSONObject(i).toJSONObject();
					
					Holder h = new Holder();
					h.id = Data.getInstance(msg).getInt("id").toInt();
					h.tipo = Data.getInstance(msg).getInt("tipo").toInt();
					h.titulo = Data.getInstance(msg).getString("titulo").toString();
					// Only the value 1 means read; any other value gives false.
					h.leido = Data.getInstance(msg).getInt("leido").toInt() == 1;
					h.enlace_seccion = Data.getInstance(msg).getInt("enlace_seccion").toInt();
					h.imagen = Data.getInstance(msg).getString("imagen").toString();
					h.enlace = Data.getInstance(msg).getString("enlace").toString();
					h.especial = Data.getInstance(msg).getInt("especial").toInt();
					// Must come after id and especial are parsed, because the key is built from
					// both; for example, id 42 with especial 0 looks up "42_0".
					if(leidos.contains(h.id+"_"+h.especial)) h.leido = true;
					h.fecha = Data.getInstance(msg).getString("fecha").toString();
					h.desc = Data.getInstance(msg).getString("desc").toString();
					
					// Only keep messages whose type filter is active
					if
					(
						(filtros[0] && h.tipo==1)
						|| (filtros[1] && h.tipo==2)
						|| (filtros[2] && h.tipo==3)
					) list.add(h);
				}
			}
		}
	}
}
