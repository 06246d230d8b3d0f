package com.fennenex.data;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton squad. Training and upgrade timers are advanced locally on every read through
 * actualizarPlantilla.
 */
public class Plantilla 
{	
	private static Plantilla instance = null;
	private JSONObject plantilla = new JSONObject();
	private long lastupdate = 0;
	private float tiempo_ef = 0;
	
	private Plantilla()
	{}
	
	public static Plantilla getInstance()
	{
		if(instance == null) instance = new Plantilla();
		return instance;
	}
	
	public void reset()
	{
		instance = new Plantilla();
	}
	
	/**
	 * Keeps the given object itself, so actualizarPlantilla writes into it. Elapsed time is
	 * measured from here.
	 */
	public void loadPlantilla(JSONObject plantilla)
	{
		this.lastupdate = System.currentTimeMillis();
		this.tiempo_ef = 0;
		this.plantilla = plantilla;
	}
	
	//5 => busca la plantilla entera
	public JSONObject getJSONPlantilla()
	{
		return getJSONPlantilla(Jugador.CUALQUIERA);
	}
	
	/**
	 * @param tipo
	 *  4, para obtener los de la plantilla que estan en entrenamiento
	 * 	3, para obtener los que se estan mejorando
	 * 	cualquier otro valor, todos los jugadores de la plantilla
	 */
	public JSONObject getJSONPlantilla(int tipo)
	{
		// The update runs first so the filter sees current convocado values, since a finished
		// upgrade sets it to 0.
		actualizarPlantilla();
		
		if(tipo == Jugador.ENTRENANDO || tipo == Jugador.MEJORANDO)
		{
			JSONObject jtemp = new JSONObject();
			
			for(Iterator<?> it = plantilla.keys(); it.hasNext();)
			{
				String k = (String) it.next();
				JSONObject js_jug = Data.getInstance(plantilla).getJSONObject(k).toJSONObject();
				
				if(Data.getInstance(js_jug).getInt("convocado").toInt() == tipo)
					try 
					{
						// The result is keyed by the player's "id" field, so two players with the
						// same id collapse into one.
						jtemp.put(js_jug.optString("id"), js_jug);
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
					}
			}
			
			return jtemp;
		}
		else
		{
			return plantilla;
		}
	}
	
	private synchronized void actualizarPlantilla()
	{
		// An empty squad returns without moving lastupdate.
		if(Data.getInstance(plantilla).toJSONObject().length() == 0) return;
		
		// Whole seconds since the previous update.
		long ellapsed_time = (System.currentTimeMillis() - lastupdate) / 1000;
		// Seconds not yet turned into ef carry over to the next update.
		tiempo_ef += ellapsed_time;
		int incremento_ef = (int) (tiempo_ef / (60.0f * Config.config_velocidad_entrenamiento));
		tiempo_ef -= incremento_ef * 60.0f * Config.config_velocidad_entrenamiento;
		
		for(Iterator<?> it = plantilla.keys(); it.hasNext();)
		{
			String k = (String) it.next();
			JSONObject js_jug = Data.getInstance(plantilla).getJSONObject(k).toJSONObject();
			
			if(Data.getInstance(js_jug).getInt("convocado").toInt() == Jugador.ENTRENANDO)
			{
				int countdown_entrenamiento = Data.getInstance(js_jug).getInt("countdown_entrenamiento").toInt();
				countdown_entrenamiento -= ellapsed_time;
				
				//Actualizo el countdown_entrenamiento
				try 
				{
					// The stored countdown is clamped at 0, while the local value may stay
					// negative.
					js_jug.put("countdown_entrenamiento", (countdown_entrenamiento <= 0) ? 0 : countdown_entrenamiento);
				} 
				catch (JSONException e1) {e1.printStackTrace();}
				
				//Si ya ha terminado de entrenar y su EF es 100 no hago nada
				if(countdown_entrenamiento <= 0 && (countdown_entrenamiento > 0 || Data.getInstance(js_jug).getInt("ef").toInt() == 100)) continue;
			
				//Actualizo el EF
				int ef = Data.getInstance(js_jug).getInt("ef").toInt();
				// Players are skipped only when training is over and ef is 100, so ef keeps rising
				// otherwise. The gain is the whole number of (60 * speed) second spans elapsed, e.g.
				// speed 2 and 600 s gives 600 / 120 = 5.
				ef += incremento_ef;
				
				try 
				{
					js_jug.put("ef", (ef > 100) ? 100: ef);
				} 
				catch (JSONException e1) {e1.printStackTrace();}
				
				//Obtengo el multiplicador del EF
				float mult_ef = getMultiplicadorEf((ef > 100) ? 100 : ef);
				
				//Actualizo el ataque_ef
				int ataque_ef = Math.round(
						(Data.getInstance(js_jug).getInt("ataque_ptos").toInt() + Data.getInstance(js_jug).getInt("ataque_nivel").toInt()) * mult_ef
					);
				try 
				{
					js_jug.put("ataque_ef", ataque_ef);
				} 
				catch (JSONException e1) {e1.printStackTrace();}
				
				//Actualizo la defensa_ef
				int defensa_ef = Math.round(
						(Data.getInstance(js_jug).getInt("defensa_ptos").toInt() + Data.getInstance(js_jug).getInt("defensa_nivel").toInt()) * mult_ef
					);
				try 
				{
					js_jug.put("defensa_ef", defensa_ef);
				} 
				catch (JSONException e1) {e1.printStackTrace();}
				
				//Actualizo el ataque
				int ataque = Data.getInstance(js_jug).getInt("ataque_ptos").toInt() + Data.getInstance(js_jug).getInt("ataque_nivel").toInt() + ataque_ef + Data.getInstance(js_jug).getInt("ataque_vg").toInt();
				// Total attack is points + level + ef bonus + vg. For example, 50 and 10 with
				// multiplier 0.1 give a bonus of 6, so 66 + vg.
				try 
				{
					js_jug.put("ataque", ataque);
				} 
				catch (JSONException e1) {e1.printStackTrace();}
				
				//Actualizo la defensa
				int defensa = Data.getInstance(js_jug).getInt("defensa_ptos").toInt() + Data.getInstance(js_jug).getInt("defensa_nivel").toInt() + defensa_ef + Data.getInstance(js_jug).getInt("defensa_vg").toInt();
				try 
				{
					js_jug.put("defensa", defensa);
				} 
				catch (JSONException e1) {e1.printStackTrace();}
			}
			else if(Data.getInstance(js_jug).getInt("convocado").toInt() == Jugador.MEJORANDO)
			{
				int countdown_mejora = Data.getInstance(js_jug).getInt("countdown_mejora").toInt();
				countdown_mejora -= ellapsed_time;
				
				//Actualizo el countdown_mejora
				try 
				{
					js_jug.put("countdown_mejora", (countdown_mejora <= 0) ? 0 : countdown_mejora);
				} 
				catch (JSONException e1) {e1.printStackTrace();}
				
				//Si ya ha terminado de mejorar aplico las transformaciones necesarias
				if(countdown_mejora <= 0)
				{
					// Setting convocado to 0 drops the player from the upgrading filter. The new
					// stats come from the "nuevo_*" fields, and a missing one yields 0.
					try {js_jug.put("convocado", 0);} 
					catch (JSONException e) {e.printStackTrace();}
						
					try {js_jug.put("ataque", js_jug.optInt("nuevo_ataque"));} 
					catch (JSONException e) {e.printStackTrace();}
							
					try {js_jug.put("defensa", js_jug.optInt("nueva_defensa"));} 
					catch (JSONException e) {e.printStackTrace();}
							
					try {js_jug.put("ataque_nivel", js_jug.optInt("new_ataque_nivel"));} 
					catch (JSONException e) {e.printStackTrace();}
							
					try {js_jug.put("defensa_nivel", js_jug.optInt("new_defensa_nivel"));} 
					catch (JSONException e) {e.printStackTrace();}
							
					try {js_jug.put("rango", js_jug.optInt("nuevo_rango"));} 
					catch (JSONException e) {e.printStackTrace();}
							
					// The level rises once, because convocado is no longer 3 on the next pass.
					try {js_jug.put("nivel", js_jug.optInt("nivel") + 1);} 
					catch (JSONException e) {e.printStackTrace();}
				}
			}
		}
		
		// Moved only by the whole seconds counted, so the leftover fraction carries into the next call.
		lastupdate += ellapsed_time * 1000;
	}
	
	/**
	 * Bands are below 30: -0.1, 30-59: 0, 60-94: 0.1, 95-100: 0.2, and anything above 100: 0.
	 */
	private float getMultiplicadorEf(int ef)
	{
		float mul = 0;
		
		if(ef < 30)
			mul = -0.1f;
		else if(ef >= 30 && ef < 60)
			mul = 0;
		else if(ef >= 60 && ef < 95)
			mul = 0.1f;
		else if(ef >= 95 && ef <= 100)
			mul = 0.2f;
		
		return mul;
	}
	
	 /**
	  * Returns the upgrading player with the smallest countdown_mejora, or null when none. On a
	  * tie the first one found is kept.
	  */
	 public Jugador getLastJugadorMejorando()
	 {
		 JSONObject jJugadoresMejorando = getJSONPlantilla(Jugador.MEJORANDO);
		 
		 Jugador jugador = null;
		 for(Iterator<?> it = Data.getInstance(jJugadoresMejorando).toJSONObject().keys(); it.hasNext();)
		 {
			 String key = (String) it.next();
			 
			 Jugador j = new Jugador(Data.getInstance(jJugadoresMejorando).getJSONObject(key).toJSONObject());
			 if(jugador == null || (jugador != null && jugador.getCountdownMejora() > j.getCountdownMejora()))
				 jugador = j;
		 }
		 
		 return jugador;
	 }
}
