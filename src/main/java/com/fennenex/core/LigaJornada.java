package com.fennenex.core;

import android.app.Activity;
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
import com.fennenex.data.Config;
import com.fennenex.data.Data;
import com.fennenex.data.Lang;
import com.fennenex.data.Ligas;
import com.fennenex.data.Usuario;
import com.fennenex.imagedownloader.ImageDownloader;
import com.fennenex.tools.Functions;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class LigaJornada extends CommonFragment {
	/**
	 * This holds the only countdown timer. It is cancelled before a new one is started and again
	 * in onDestroyView, so at most one timer updates the label.
	 */
	private Timer t;
	private JSONObject jornadas = new JSONObject();
	/**
	 * The round number is 1-based. Its decimal string is also the key used to look the round up in
	 * jornadas.
	 */
	private int jornada_actual = 1;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		//Inflamos la vista del layout
		View view = inflater.inflate(R.layout.liga_jornada, container, false);
		
		return view;
	}

	@Override
	//Cuando la activity está creada
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		
		//Obtenemos las jornadas
		jornadas = Ligas.getInstance().getJornadas();
		
		//Cargamos los idiomas
		loadTextos();
		
		//Cargamos datos
		loadCabeceraLiga();
		
		//Cargamos la jornada actual
		jornada_actual = Ligas.getInstance().getJornadaActual();
		
		//Comprobamos que no esté más avanzada que el total de jornadas
		int total_jornadas = Ligas.getInstance().getTotalJornadas();
		// For example, if the current round is 31 and there are 30 in total, round 30 is shown.
		// Because it then differs from getJornadaActual, it shows its date instead of a countdown.
		if(jornada_actual > total_jornadas)
			jornada_actual = total_jornadas;
		
		loadJornadaActual();
	}
	
		//Carga los textos
		private void loadTextos() {
			((TextView) getView().findViewById(R.id.cabecera_02_tv_seccion)).setText(Lang.get("seccion", "liga"));
			((TextView) getView().findViewById(R.id.liga_jornada_tv_partidos)).setText(Lang.get("comun", "partidos"));
			((TextView) getView().findViewById(R.id.liga_jornada_tv_local_pos)).setText(Lang.get("clasificacion", "pos"));
			((TextView) getView().findViewById(R.id.liga_jornada_tv_local_eq)).setText(Lang.get("liga", "equipo_local"));
			((TextView) getView().findViewById(R.id.liga_jornada_tv_resultado)).setText(Lang.get("liga", "resultado"));
			((TextView) getView().findViewById(R.id.liga_jornada_tv_visitante_eq)).setText(Lang.get("liga", "equipo_visitante"));
			((TextView) getView().findViewById(R.id.liga_jornada_tv_visitante_pos)).setText(Lang.get("clasificacion", "pos"));
		}

		//Carga los datos de la jornada actual
		private void loadJornadaActual() {
			//Obtenemos la jornada actual
			final JSONObject jornada = Data.getInstance(jornadas).getJSONObject(jornada_actual+"").toJSONObject();

			//Establecemos el título
			((TextView) getView().findViewById(R.id.liga_jornada_tv_titulo)).setText(Lang.get("comun", "jornada_de").replace("$$$", jornada_actual+"") + " " + Ligas.getInstance().getTotalJornadas());
			
			//Si había anteriormente una actualización por segundo, pararla
			if(t != null)
				t.cancel();
			
			
			
			//Si la jornada es la actual, entonces es cuenta atrás
			if(jornada_actual == Ligas.getInstance().getJornadaActual()){
				//Lanzamos la actualización del Countdown cada segundo
				t = new Timer();
				// The first run has no delay and then repeats every 1000 ms, so the label fills at
				// once. The remaining time is re-read from Ligas on each tick rather than counted
				// down here.
				t.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						// TimerTask runs off the UI thread, so the view update is posted to the UI
						// thread. Ticks are skipped once the fragment has no activity.
						final Activity act = getActivity();
						if(act != null)
							act.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(getView() == null)
											return;
										// A negative countdown is shown as 0. For example, -5
										// seconds displays the formatted text for 0.
										int countdown = Ligas.getInstance().getCountdown();
										//Mostramos la cuenta atrás
										((TextView) getView().findViewById(R.id.liga_jornada_tv_when)).setText(Lang.get("liga", "se_juega_en")+" "+Functions.getFormattedTextFromSecs((countdown >= 0) ? countdown : 0));
										
										//Si el countdown es 0, eliminar
										if(countdown <= 0){
											// When the countdown reaches zero, the timer stops and
											// the league is put into the processing state.
											t.cancel();
											
											//Ponemos el estado procesando en liga
											Ligas.getInstance().setEstadoProcesando();
										}
									}
							}
						);
					}
				}, 0, 1000);
			}else{
				//Ponemos la fecha
				((TextView) getView().findViewById(R.id.liga_jornada_tv_when)).setText(Data.getInstance(jornada).getString("fecha").toString());
			}
			
			
			//Obtenemos el LinearLayout que contiene las filas
			LinearLayout ll = (LinearLayout) getView().findViewById(R.id.liga_jornada_ll_filas);
			
			//Recorremos todas las celdas y vamos estableciendo los datos
			for(int i=0; i < ll.getChildCount(); i++){
				// The number of matches shown equals the number of child rows in the layout. Row i
				// reads the match key "p" + (i+1), so the third row reads "p3".
				View fila = ll.getChildAt(i);
				
				TextView tv_local_pos = (TextView) fila.findViewById(R.id.item_liga_jornada_fila_tv_local_pos);
				TextView tv_local_nombre = (TextView) fila.findViewById(R.id.item_liga_jornada_fila_tv_local_nombre);
				ImageView iv_local_img = (ImageView) fila.findViewById(R.id.item_liga_jornada_fila_iv_local_img);
				TextView tv_resultado = (TextView) fila.findViewById(R.id.item_liga_jornada_fila_tv_resultado);
				ImageView iv_visitante_img = (ImageView) fila.findViewById(R.id.item_liga_jornada_fila_iv_visitante_img);
				TextView tv_visitante_nombre = (TextView) fila.findViewById(R.id.item_liga_jornada_fila_tv_visitante_nombre);
				TextView tv_visitante_pos = (TextView) fila.findViewById(R.id.item_liga_jornada_fila_tv_visitante_pos);
				ImageView item_liga_jornada_fila_iv_fondo = (ImageView) fila.findViewById(R.id.item_liga_jornada_fila_iv_fondo);
				
				//Obtenemos el partido correspondiente
				String jor = "p"+(i+1);
				// This is final so that this row's click listeners read this row's match.
				final JSONObject p = Data.getInstance(jornada).getJSONObject(jor).toJSONObject();
				
				//Comprobamos si el local somos nosotros
				if(Data.getInstance(p).getJSONObject("local").getInt("id").toInt() == Usuario.getInstance().getUserId())
					ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.cell_home_roundmatch_"+Config.id_equipo+".png"),
						item_liga_jornada_fila_iv_fondo,
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
					);
				//Si el que juega fuera somos nosotros
				else if(Data.getInstance(p).getJSONObject("visitante").getInt("id").toInt() == Usuario.getInstance().getUserId())
					ImageDownloader.setImageCache(
						Config.cdn.getUrl("mobile.personalizada.cell_away_roundmatch_"+Config.id_equipo+".png"),
						item_liga_jornada_fila_iv_fondo,
						AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
					);
				//Si no jugamos, fondo normal alterno
				else
					item_liga_jornada_fila_iv_fondo.setImageResource((i%2 == 0) ? R.drawable.cell_roundmatch : R.drawable.cell_roundmatch2);
				
				
				//Establecemos datos
				tv_local_nombre.setText(Data.getInstance(p).getJSONObject("local").getString("nombre").toString());
				tv_local_pos.setText(Data.getInstance(p).getJSONObject("local").getString("posicion").toString());
				// The shield URL is built from the team's id_equipo. For example, id_equipo 12
				// gives "mobile.shield_12.png".
				ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.shield_"+Data.getInstance(p).getJSONObject("local").getInt("id_equipo").toInt()+".png"),
					iv_local_img,
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
				);
				
				//Generar marcador final
				StringBuilder sbMarcadorfinal	=	new StringBuilder();				
				//Añadir goles del local
				sbMarcadorfinal.append( 
					Data.getInstance(p).getJSONObject("local").getString("goles").toString()
				);
				//Añadir guion
				sbMarcadorfinal.append(" - ");
				//Añadir goles del visitante
				sbMarcadorfinal.append( 
					Data.getInstance(p).getJSONObject("visitante").getString("goles").toString()
				);
				// The score is built from the two goles strings as given. For example, 2 and 1
				// become "2 - 1".
				tv_resultado.setText(sbMarcadorfinal.toString());
				tv_visitante_nombre.setText(Data.getInstance(p).getJSONObject("visitante").getString("nombre").toString());
				tv_visitante_pos.setText(Data.getInstance(p).getJSONObject("visitante").getString("posicion").toString());
				ImageDownloader.setImageCache(
					Config.cdn.getUrl("mobile.shield_"+Data.getInstance(p).getJSONObject("visitante").getInt("id_equipo").toInt()+".png"), 
					iv_visitante_img,
					AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in)
				);
				
				//Al hacer click al nombre de equipo, cargamos su ficha de equipo
				tv_local_nombre.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FichaEquipo fe = new FichaEquipo();
						//Metemos datos
						Bundle b = new Bundle();
						// "rival" is false only when the home team's id is the logged-in user's
						// id. The away listener below follows the same rule.
						b.putBoolean("rival", Usuario.getInstance().getUserId() != Data.getInstance(p).getJSONObject("local").getInt("id").toInt());
						b.putInt("id_equipo", Data.getInstance(p).getJSONObject("local").getInt("id_equipo").toInt());
						b.putInt("id", Data.getInstance(p).getJSONObject("local").getInt("id").toInt());
						
						fe.setArguments(b);
						
						//cambiamos
						miInterfaz.cambiarDeFragment(fe);
					}
				});
				tv_visitante_nombre.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FichaEquipo fe = new FichaEquipo();
						//Metemos datos
						Bundle b = new Bundle();
						b.putBoolean("rival", Usuario.getInstance().getUserId() != Data.getInstance(p).getJSONObject("visitante").getInt("id").toInt());
						b.putInt("id_equipo", Data.getInstance(p).getJSONObject("visitante").getInt("id_equipo").toInt());
						b.putInt("id", Data.getInstance(p).getJSONObject("visitante").getInt("id").toInt());
						
						fe.setArguments(b);
						
						//cambiamos
						miInterfaz.cambiarDeFragment(fe);
					}
				});
				
				//Comprobamos si el usuario ha podido jugar ese partido, y la jornada que se le muestra es la anterior a la actual
				if( (Data.getInstance(p).getJSONObject("local").getInt("id").toInt() == Usuario.getInstance().getUserId() || Data.getInstance(p).getJSONObject("visitante").getInt("id").toInt() == Usuario.getInstance().getUserId()) && jornada_actual == (Ligas.getInstance().getJornadaActual() - 1)){
					//Le ponemos la acción al hacer click
					tv_resultado.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//Metemos datos en el partido directo
							JSONObject datos = Ligas.getInstance().getUltimoPartidoDirecto();
							
							//Abrimos el fragment
							RetosResultado retosResultado = new RetosResultado(datos);
							// This opens the stored last live match from Ligas, not this row's
							// data. It is reachable only when the user played in this row and the
							// shown round is the one before the current round.
							miInterfaz.cambiarDeFragment(retosResultado);
						}
					});
				}else{
					//Las filas se reutilizan entre jornadas: quitamos la acción anterior
					tv_resultado.setOnClickListener(null);
				}
				
			}//For
			
			
			//Al clicar botón anterior
			getView().findViewById(R.id.liga_jornada_iv_anterior).setOnClickListener(new View.OnClickListener() {
				// Both arrow listeners are set again on every load, replacing the earlier ones.
				public void onClick(View v) {
					//Comprobamos que exista una jornada anterior
					if(jornada_actual-1 > 0){
						// This keeps the round at 1 or above.
						jornada_actual = jornada_actual-1;
						
						loadJornadaActual();
					}
				}
			});
			//Al clicar botón posterior
			getView().findViewById(R.id.liga_jornada_iv_posterior).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//Comprobamos que la jornada a continuación no pase del número total de jornadas
					if(jornada_actual+1 <= Ligas.getInstance().getTotalJornadas()){
						// This keeps the round at or below getTotalJornadas.
						jornada_actual = jornada_actual+1;
						
						loadJornadaActual();
					}
				}
			});
		}

		//Cargamos la información en la cabecera
		private void loadCabeceraLiga(){
			((TextView) getView().findViewById(R.id.liga_estado_2_tv_division_y_grupo)).setText(Ligas.getInstance().getUserDivision()+" "+Lang.get("liga", "division")+" - "+Lang.get("liga", "grupo")+" "+ Ligas.getInstance().getUserGroup());
			((TextView) getView().findViewById(R.id.liga_estado_2_tv_posicion)).setText(Lang.get("comun", "posicion")+": "+ Ligas.getInstance().getUserPosition());
		}
		
		
	/*****************FLURRY*****************/
	/* Métodos propios para controlar Flurry **/
	/**
	 * onStart Flurry
	 * */
	@Override
	public void onStart(){
		super.onStart();
		FlurryAgent.onPageView();
		FlurryAgent.logEvent("Fragment: "+this.getClass().getName(), true);
	}

	/**
	 * onStop Flurry
	 * */
	@Override
	public void onStop(){
		FlurryAgent.endTimedEvent("Fragment: "+this.getClass().getName());
		super.onStop();
	}
	/**********************************************/
	

	
	
	 @Override
    public void onDestroyView() {
		//Si había anteriormente una actualización por segundo, pararla
		if(t != null)
			t.cancel();
		
        // The countdown is cancelled before the view goes away, so no tick tries to update a
        // destroyed view.
        super.onDestroyView();
    }
	
}
