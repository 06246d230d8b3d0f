/*
 * Holds the league data last received from the server in one shared instance and answers questions
 * about it. Most getters read from the "datos" or "datos_premium" section, chosen by setPremium,
 * while the user's standing comes from "usuario_ligas". Countdowns are kept as the server sent
 * them and reduced by the seconds since updateLigas stamped last_update. Live-match state is
 * checked with LigasDirecto, which updateLigas tells about each league id, and calendar entries
 * become alarms through GestorAlarmas.
 */
package com.fennenex.data;

import com.fennenex.interfaces.MiInterfaz;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ligas 
{
	/**
	 * League states, compared with the section's "estado" value; setEstadoProcesando writes
	 * LIGA_EMPEZADA into it.
	 */
	public final static int	LIGA_NO_EMPEZADA	= 1;
	public final static int	LIGA_EMPEZADA		= 2;
	public final static int	LIGA_VACANTES		= 3;
	public final static int	LIGA_OBSOLETA		= 4;
	
	/**
	 * Substates for the "subestado" value, written by setEstadoProcesando.
	 */
	public final static int LIGA_SUBESTADO_PROCESANDO	= 1;
	public final static int LIGA_SUBESTADO_NORMAL		= 2;
	
	private static Ligas instance = null;
	private JSONObject infoLigas = null;
	/**
	 * Time in milliseconds when infoLigas was last replaced; 0 until the first non-empty update.
	 */
	private long last_update;
	private boolean isPremium;
	
	/**
	 * Name of the section that most getters read, kept in step with isPremium by setPremium.
	 */
	private String path = "datos";
	
	private Ligas()
	{
		infoLigas = new JSONObject();
		last_update = 0;
		isPremium = false;
		path = "datos";
	}
	
	public static Ligas getInstance()
	{
		if(instance == null) instance = new Ligas();
		return instance;
	}
	
	public void reset()
	{
		// Replaces the shared instance with a fresh one, so a reference obtained earlier from
		// getInstance keeps the old data.
		instance = new Ligas();
	}
	
	public void updateLigas(JSONObject infoLigas)
	{
		// Null or empty data is ignored, so the previous data and its timestamp stay in place.
		if(infoLigas != null && infoLigas.length() > 0)
		{
			this.infoLigas = infoLigas;
			this.last_update = System.currentTimeMillis();
			
			// Lets LigasDirecto start a fresh live-match record only when the league id has
			// changed.
			LigasDirecto.getInstance().resetNewLiga(getIdLiga());
		}
	}
	
	public void setPremium(boolean isPremium)
	{
		this.isPremium = isPremium;
		// Every getter that reads path switches to the premium section after this call.
		path = isPremium ? "datos_premium" : "datos";
	}
	
	public String getIdLiga()
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getString("id_liga").toString();
	}
	
	public boolean isLigas()
	{
		return infoLigas != null && infoLigas.length() > 0;
	}
	
	public int getEstado()
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getInt("estado").toInt();
	}
	
	public int getSubestado()
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getInt("subestado").toInt();
	}
	
	public boolean isFinalizada()
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getInt("finalizada").toInt() == 1;
	}
	
	public boolean isDirecto()
	{
		// The server flag alone is not enough: when it is set, the match counts as live only while
		// LigasDirecto still reports the current jornada as not yet seen.
		boolean isDirectoServer = Data.getInstance(infoLigas).getJSONObject(path).getInt("directo").toInt() == 1;
		boolean noDirecto = false;
		
		return isDirectoServer ? LigasDirecto.getInstance().isDirecto(getJornadaActual(), isPremium) : noDirecto;
	}
	
	public long getLastUpdate()
	{
		return last_update;
	}
	
	public long getElapsedTime()
	{
		return System.currentTimeMillis() - last_update;
	}
	
	public int getCountdown()
	{
		// Stored countdown minus whole seconds since the last update, e.g. 300 with 120000 ms
		// elapsed gives 300 - 120 = 180; the result can go below zero.
		return Data.getInstance(infoLigas).getJSONObject(path).getInt("countdown").toInt() - ((int)(getElapsedTime()) / 1000);
	}
	
	public String getPlayerName(boolean isLocal)
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getJSONObject(isLocal ? "local" : "visitante").getString("nombre").toString();
	}
	
	public int getPlayerIdEquipo(boolean isLocal)
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getJSONObject(isLocal ? "local" : "visitante").getInt("id_equipo").toInt();
	}
	
	public int getPlayerId(boolean isLocal)
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getJSONObject(isLocal ? "local" : "visitante").getInt("id").toInt();
	}
	
	public int getPlayerPosition(boolean isLocal)
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getJSONObject(isLocal ? "local" : "visitante").getInt("posicion").toInt();
	}
	
	public int getJornadaActual()
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getInt("jornada_actual").toInt();
	}
	
	public int getTotalJornadas()
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getInt("total_jornadas").toInt();
	}
	
	public String getPlayerNameDirecto(boolean isLocal)
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getJSONObject(isLocal ? "local_directo" : "visitante_directo").getString("nombre").toString();
	}
	
	public int getPlayerIdEquipoDirecto(boolean isLocal)
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getJSONObject(isLocal ? "local_directo" : "visitante_directo").getInt("id_equipo").toInt();
	}
	
	public int getPlayerPositionDirecto(boolean isLocal)
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getJSONObject(isLocal ? "local_directo" : "visitante_directo").getInt("posicion").toInt();
	}
	
	public int getPlayerIdDirecto(boolean isLocal)
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getJSONObject(isLocal ? "local_directo" : "visitante_directo").getInt("id").toInt();
	}
	
	public JSONObject getUltimoPartidoDirecto()
	{
		// The last match belongs to the previous jornada, so a current jornada of 5 reads the key
		// "4" under "jornadas".
		int jornada = getJornadaActual() - 1;
		return Data.getInstance(infoLigas).getJSONObject(path).getJSONObject("jornadas").getJSONObject(jornada + "").getJSONObject("ultimo_partido").toJSONObject();
	}
	
	public void setDirectoVisto()
	{
		LigasDirecto.getInstance().setDirectoVisto(getJornadaActual(), isPremium);
	}
	
	public boolean isPremiumAvailable()
	{
		return Data.getInstance(infoLigas).getJSONObject("datos_premium").toJSONObject().length() > 0;
	}
	
	public boolean isPremiumSelected()
	{
		return isPremium;
	}
	
	public int getUserPosition()
	{
		// Premium users have their own position field in the same "usuario_ligas" object.
		return Data.getInstance(infoLigas).getJSONObject("usuario_ligas").getInt(isPremium ? "posicion_premium" : "posicion").toInt();
	}
	
	public int getUserGroup()
	{
		// In premium mode group and division are always 1, without reading the data.
		return isPremium ? 1 : Data.getInstance(infoLigas).getJSONObject("usuario_ligas").getInt("grupo").toInt();
	}
	
	public int getUserDivision()
	{
		return isPremium ? 1 : Data.getInstance(infoLigas).getJSONObject("usuario_ligas").getInt("division").toInt();
	}
	
	public JSONArray getClasification()
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getJSONArray("clasificacion").toJSONArray();
	}
	
	public JSONObject getJornadas()
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getJSONObject("jornadas").toJSONObject();
	}

	public void setEstadoProcesando()
	{
		try 
		{
			// Writes straight into the stored data, so later getEstado and getSubestado calls see
			// started and processing until the next update; a JSONException leaves the data as it
			// was.
			infoLigas.getJSONObject(path).put("estado", Ligas.LIGA_EMPEZADA);
			infoLigas.getJSONObject(path).put("subestado", Ligas.LIGA_SUBESTADO_PROCESANDO);
		} 
		catch (JSONException e) {}
	}
	
	public JSONArray getVacantes()
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getJSONArray("vacantes").toJSONArray();
	}
	
	public int getProgreso()
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getInt("progreso").toInt();
	}
	
	public String getJornadaTxt()
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getString("jornada").toString();
	}
	
	public String getConsejo()
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getString("consejo").toString();
	}
	
	public JSONArray getCalendario()
	{
		return Data.getInstance(infoLigas).getJSONObject(path).getJSONArray("calendario").toJSONArray();
	}
	
	public void setProgramarCalendario(MiInterfaz miInterfaz)
	{
		// Each calendar entry yields one alarm, whose type is "4#" followed by the entry's key.
		JSONArray jcal = Ligas.getInstance().getCalendario();
		if(jcal.length() != 0)
		{
			for(int i=0; i<jcal.length(); i++)
			{
				JSONObject sch = Data.getInstance(jcal).getJSONObject(i).toJSONObject();
				String tipo = "4#" + Data.getInstance(sch).getString("key").toString();
				// Seconds still to run, e.g. contador 3600 with 600 s since the last update gives
				// 3000.
				int restante = (int)(Data.getInstance(sch).getInt("contador").toInt() - (System.currentTimeMillis() - last_update) / 1000);
				String mensaje = Data.getInstance(sch).getString("texto").toString();
				
				// Entries that are already due have their alarm cancelled instead of scheduled.
				if(restante <= 0)
				{
					GestorAlarmas.getInstance().cancelAlarm(miInterfaz.getScheduleClient(), tipo);
				}
				else
				{
					// The alarm fires the remaining number of seconds from now.
					Calendar c = Calendar.getInstance();
			        c.add(Calendar.SECOND, restante);
			        GestorAlarmas.getInstance().setAlarm(miInterfaz.getScheduleClient(), tipo, c, mensaje);
				}
			}
		}
	}
}
