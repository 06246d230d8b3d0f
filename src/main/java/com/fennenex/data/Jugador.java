/*
 * Holds one player's data, read once from a server JSON object in the constructor; most fields are
 * copied from the key of the same name, grouped into general, training, last-match, auction and
 * upgrade parts. The convocado state drives much of the behaviour. While it equals MEJORANDO, the
 * level, rank, attack, defence and sub-level getters return the upgraded values instead of the
 * current ones. setAlarma schedules or cancels local notifications through GestorAlarmas according
 * to the same state. Countdowns are stored in seconds, and getFinSubasta counts down from the
 * moment of construction kept in last_update.
 */
package com.fennenex.data;

import com.fennenex.services.ScheduleClient;
import com.fennenex.tools.Functions;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class Jugador
{
	/**
	 * Values for convocado. isConvocado is true only for TITULAR, and setAlarma checks for
	 * ENTRENANDO and MEJORANDO.
	 */
	public static final int LIBRE = 0;
	public static final int TITULAR = 1;
	public static final int BANQUILLO = 2;
	public static final int MEJORANDO = 3;
	public static final int ENTRENANDO = 4;
	
	public static final int CUALQUIERA = 5;

	public static final int DEFENSA = 2;
	public static final int MEDIO = 3;
	public static final int DELANTERO = 4;
	public static final int PORTERO = 1;
	public static final int TODOS = 0;
	
	// Parte general
	private String nombre;
	private int posicion;
	private int convocado;
	private int nivel;
	private int rango;
	private int id;
	private String equipo_real;
	private int ataque;
	private int defensa;
	private int peso;
	private int id_jugador;
	private int id_pos_campo;
	private int ef;
	
	// Parte de entrenamiento
	private boolean entrenando;
	/**
	 * Seconds of training left; setAlarma adds it to the current time with Calendar.SECOND, so
	 * 3600 schedules the alarm one hour ahead.
	 */
	private int countdown_entrenamiento;
	private long inicio_entrenamiento;
	private int ataque_ptos;
	private int defensa_ptos;
	private int ataque_nivel;
	private int defensa_nivel;
	private int ataque_ef;
	private int defensa_ef;
	private int ataque_vg;
	private int defensa_vg;

	// Parte de último partido
	private JSONArray info_partido;
	private String resultado;

	// Parte de Sistema de Puja
	private int precio_salida;
	/**
	 * Seconds left in the auction at construction time; getFinSubasta subtracts the seconds
	 * elapsed since last_update.
	 */
	private int fin_subasta;
	private int estado_puja;
	private int precio_actual;
	private int precio_siguiente;
	private boolean finalizado;
	private boolean limitado;
	private int fecha_limited;
	private int unidades;
	private int escudos;
	private int escudos_sin;
	private int id_equipo_real;
	
	// Parte de mejora
	private int pct_nivel;
	private int pct_nivel_mejora;
	/**
	 * Seconds of upgrade left; decCountdownMejora lowers it by one, and setAlarma schedules only
	 * while it is above zero.
	 */
	private int countdown_mejora;
	private int nuevo_rango;
	private int nuevo_ataque;
	private int nueva_defensa;
	private int new_ataque_nivel;
	private int new_defensa_nivel;
	private int tiempo_mejora;
	
	private boolean is_crack;
	
	private int precio;
	private int ataque_anterior;
	private int defensa_anterior;
	/**
	 * Construction time in milliseconds, the base of the getFinSubasta countdown.
	 */
	private long last_update;
	
	public Jugador(JSONObject jd)
	{
    	nombre = Data.getInstance(jd).getString("nombre").toString();
    	posicion = Data.getInstance(jd).getInt("posicion").toInt();
    	convocado = Data.getInstance(jd).getInt("convocado").toInt();
    	// Derived once here; later setConvocado calls do not change it, so isEntrenando keeps
    	// reporting the state the player was built with.
    	entrenando = convocado == ENTRENANDO;
    	nivel = Data.getInstance(jd).getInt("nivel").toInt();
    	rango = Data.getInstance(jd).getInt("rango").toInt();
    	id = Data.getInstance(jd).getInt("id").toInt();
    	equipo_real = Data.getInstance(jd).getString("equipo_real").toString();
    	ataque = Data.getInstance(jd).getInt("ataque").toInt();
    	defensa = Data.getInstance(jd).getInt("defensa").toInt();
    	peso = Data.getInstance(jd).getInt("peso").toInt();
    	id_jugador = Data.getInstance(jd).getInt("id_jugador").toInt();
    	id_pos_campo = Data.getInstance(jd).getInt("id_pos_campo").toInt();
    	ef = Data.getInstance(jd).getInt("ef").toInt();
		
		countdown_entrenamiento = Data.getInstance(jd).getInt("countdown_entrenamiento").toInt();
		inicio_entrenamiento = Data.getInstance(jd).getLong("inicio_entrenamiento").toLong();
	    ataque_ptos = Data.getInstance(jd).getInt("ataque_ptos").toInt();
	    defensa_ptos = Data.getInstance(jd).getInt("defensa_ptos").toInt();
	    ataque_nivel = Data.getInstance(jd).getInt("ataque_nivel").toInt();
	    defensa_nivel = Data.getInstance(jd).getInt("defensa_nivel").toInt();
	    ataque_ef = Data.getInstance(jd).getInt("ataque_ef").toInt();
	    defensa_ef = Data.getInstance(jd).getInt("defensa_ef").toInt();
	    ataque_vg = Data.getInstance(jd).getInt("ataque_vg").toInt();
	    defensa_vg = Data.getInstance(jd).getInt("defensa_vg").toInt();
	    
	    info_partido = Data.getInstance(jd).getJSONArray("info_partido").toJSONArray();
	    resultado = Data.getInstance(jd).getString("resultado").toString();
	    
	    precio_salida = Data.getInstance(jd).getInt("precio_salida").toInt();
	    fin_subasta = Data.getInstance(jd).getInt("fin_subasta").toInt();
	    estado_puja = Data.getInstance(jd).getInt("estado_puja").toInt();
	    precio_actual = Data.getInstance(jd).getInt("precio_actual").toInt();
	    precio_siguiente = Data.getInstance(jd).getInt("precio_siguiente").toInt();
	    // Flags arrive as integers and only 1 counts as true, so 0, 2 or any other value gives
	    // false.
	    finalizado = Data.getInstance(jd).getInt("finalizado").toInt() == 1;
	    limitado = Data.getInstance(jd).getInt("limitado").toInt() == 1;
	    fecha_limited = Data.getInstance(jd).getInt("fecha_limited").toInt();
	    unidades = Data.getInstance(jd).getInt("unidades").toInt();
	    escudos = Data.getInstance(jd).getInt("escudos").toInt();
	    escudos_sin = Data.getInstance(jd).getInt("escudos_sin").toInt();
	    id_equipo_real = Data.getInstance(jd).getInt("id_equipo_real").toInt();
	    
	    pct_nivel = Data.getInstance(jd).getInt("pct_nivel").toInt();
	    pct_nivel_mejora = Data.getInstance(jd).getInt("pct_nivel_mejora").toInt();
	    countdown_mejora = Data.getInstance(jd).getInt("countdown_mejora").toInt();
	    nuevo_rango = Data.getInstance(jd).getInt("nuevo_rango").toInt();
	    nuevo_ataque = Data.getInstance(jd).getInt("nuevo_ataque").toInt();
	    nueva_defensa = Data.getInstance(jd).getInt("nueva_defensa").toInt();
	    new_ataque_nivel = Data.getInstance(jd).getInt("new_ataque_nivel").toInt();
	    new_defensa_nivel = Data.getInstance(jd).getInt("new_defensa_nivel").toInt();
	    tiempo_mejora = Data.getInstance(jd).getInt("tiempo_mejora").toInt();
	    
	    // Read from the key crack, with the same only-1-is-true rule.
	    is_crack = Data.getInstance(jd).getInt("crack").toInt() == 1;
	    
	    precio = Data.getInstance(jd).getInt("precio").toInt();
	    ataque_anterior = Data.getInstance(jd).getInt("ataque_anterior").toInt();
	    defensa_anterior = Data.getInstance(jd).getInt("defensa_anterior").toInt();
	    
	    // Taken after all keys are read, so getFinSubasta measures elapsed time from this object's
	    // creation.
	    last_update = System.currentTimeMillis();
	}
	
	/**
	 * Builds the same tipo#id key form that setAlarma uses, so tipo 2 targets the training alarm
	 * and tipo 1 the upgrade alarm; unlike setAlarma it calls the client directly rather than
	 * going through GestorAlarmas.
	 */
	public void cancelAlarm(ScheduleClient scheduleClient, int tipo)
	{
		scheduleClient.cancelAlarm(tipo+"#"+id);
		Functions.myLog("zzzJugador", "Alarma cancelada: "+tipo+"#"+id);
	}
	
    /**
     * Reconciles both alarms with the current state: each is scheduled only if its state matches
     * and its countdown is positive, and is cancelled otherwise, so calling this after any state
     * change clears alarms left from an earlier state. The keys are 2#id for training and 1#id for
     * the upgrade.
     */
    public void setAlarma(ScheduleClient scheduleClient)
    {
        if(convocado == ENTRENANDO && countdown_entrenamiento>0)
        {
	        Calendar c = Calendar.getInstance();
	        c.add(Calendar.SECOND, countdown_entrenamiento);
	
	        // Lang.get returns an empty string for a missing text, which leaves the message empty;
	        // the $$$ placeholder is replaced by the player name.
	        String msg = Lang.get("notif_push","entrenamiento_ok").replace("$$$", nombre);
	        GestorAlarmas.getInstance().setAlarm(scheduleClient, "2#"+id, c, msg);
			Functions.myLog("zzzJugador", "Alarma seteada entrenamiento: "+"2#"+id);
        }
        else
        {
        	GestorAlarmas.getInstance().cancelAlarm(scheduleClient, "2#"+id);
    		Functions.myLog("zzzJugador", "Alarma cancelada: "+"2#"+id);
        }
        
        if(convocado == MEJORANDO && countdown_mejora > 0)
        {
	        Calendar c = Calendar.getInstance();
	        c.add(Calendar.SECOND, countdown_mejora);
	
	        // getNivel already adds one while MEJORANDO, so a player at level 5 is announced as
	        // reaching level 6.
	        String msg = Functions.replaceText(Lang.get("notif_push","mejora_ok"), nombre, getNivel()+"");
	        GestorAlarmas.getInstance().setAlarm(scheduleClient, "1#"+id, c, msg);
			Functions.myLog("zzzJugador", "Alarma seteada mejorando: "+"1#"+id);
        }
        else
        {
        	GestorAlarmas.getInstance().cancelAlarm(scheduleClient, "1#"+id);
    		Functions.myLog("zzzJugador", "Alarma cancelada: "+"1#"+id);
        }
    }
    
    public int getTiempoTotalMejora()
    {
    	return tiempo_mejora;
    }
    
    public int getCountdownMejora()
    {
    	return countdown_mejora;
    }
    
	public int getConvocado() {
		return convocado;
	}
	
	/**
	 * Follows the same MEJORANDO switch as the stat getters, reporting the upgrade progress
	 * instead of the normal level progress.
	 */
	public int getPctNivel()
	{
		if(convocado == Jugador.MEJORANDO)
		{
			return pct_nivel_mejora;
		}
		else
		{
			return pct_nivel;
		}
	}

	// Parte general
	public void setNombre(String n) { nombre = n; }
	public String getNombre() { return nombre; }
	
	public int getAtaqueAnterior(){ return ataque_anterior; }
	public int getDefensaAnterior(){ return defensa_anterior; }
	
	public String getEquipoReal() { return equipo_real; }
	public void setPosicion(int p) { posicion = p; }
	public int getPosicion() { return posicion; }
	/**
	 * Only TITULAR counts; BANQUILLO and every other state give false.
	 */
	public boolean isConvocado() { return convocado == TITULAR; }
	/**
	 * Changes what the MEJORANDO-dependent getters return at once, but does not change
	 * isEntrenando or any scheduled alarm until setAlarma is called again.
	 */
	public void setConvocado(int c) { convocado = c; }
	/**
	 * While MEJORANDO, the getters here return the upgraded value; getNivel derives it as nivel+1
	 * rather than reading a stored field, so level 5 shows as 6.
	 */
	public int getNivel() { return convocado == MEJORANDO?nivel+1:nivel; }
	public int getRango() { return convocado == MEJORANDO?nuevo_rango:rango; }
	public int getId() { return id; }
	public int getIdJugador() { return id_jugador; }
	public int getIdPosCampo() { return id_pos_campo; }
	public int getAtaque() { return convocado == MEJORANDO?nuevo_ataque:ataque; }
	public int getDefensa() { return convocado == MEJORANDO?nueva_defensa:defensa; }
	public int getPeso() { return peso; }
	public int getEf() { return ef; }
	public void setEf(int e) { ef = e; }
	
	// Parte de entrenamiento
	public int getTiempoRestanteEntrenamiento() { return countdown_entrenamiento; }
	public void setTiempoRestanteEntrenamiento(int s) { countdown_entrenamiento = s; }
	public long getInicioEntrenamiento() { return inicio_entrenamiento; }
	public int getPuntosAtaque() { return ataque_ptos; }
	public int getPuntosDefensa() { return defensa_ptos; }
	public int getNivelAtaque() { return convocado == MEJORANDO?new_ataque_nivel:ataque_nivel; }
	public int getNivelDefensa() { return convocado == MEJORANDO?new_defensa_nivel:defensa_nivel; }
	public int getEfAtaque() { return ataque_ef; }
	public int getEfDefensa() { return defensa_ef; }
	public int getEquipamientosAtaque() { return ataque_vg; }
	public int getEquipamientosDefensa() { return defensa_vg; }

	// Parte de último partido
	public JSONArray getInfoPartido() { return info_partido; }
	public String getResultadoUltimoPartido() { return resultado; }
	public boolean isEntrenando() { return entrenando; }

	// Parte de Sistema de Puja
	public int getPrecioSalida() { return precio_salida; }
	public int getFinSubasta() 
	{ 
		// The int cast applies to the millisecond difference before the division by 1000. Example:
		// with fin_subasta 120 and 45000 ms since construction, 45 s have elapsed and 75 remain;
		// after 130000 ms the result is clamped to 0.
		int elapsed = (int) (System.currentTimeMillis()-last_update)/1000;
		int restante =  fin_subasta-elapsed;
		if(restante <= 0) restante = 0;
		return restante;
	}
	/**
	 * The new value is still reduced by the time since construction, because last_update is not
	 * reset here.
	 */
	public void setFinSubasta(int fin) { fin_subasta = fin; }
	public int getEstadoPuja() { return estado_puja; }
	public int getPrecioActual() { return precio_actual; }
	public int getPrecioSiguiente() { return precio_siguiente; }
	public boolean isFinalizado() { return finalizado; }
	public boolean isLimited() { return limitado; }
	public int getFechaLimited() { return fecha_limited; }
	public int getUnidades() { return unidades; }
	public int getEscudos() { return escudos; }
	public int getEscudosSin() { return escudos_sin; }
	public int getIdEquipoReal() { return id_equipo_real; }
	
	/**
	 * Has no lower bound, so repeated calls can make it negative; setAlarma then treats the
	 * upgrade as finished.
	 */
	public void decCountdownMejora()
	{
		countdown_mejora--;
	}
	
	public boolean isCrack()
	{
		return is_crack;
	}
	
	public int getPrecio()
	{
		return precio;
	}
}
