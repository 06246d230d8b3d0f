/*
 * Holds the signed-in user's server profile as a single shared instance and answers game queries
 * by reading fields from the stored JSON through the Data wrapper. updateUsuario is the only path
 * that replaces the profile. Before replacing it, it snapshots five stats into the old* fields so
 * screens can compare before and after. It then refreshes the button set, the sticky desk flag,
 * the energy alarm, the squad, the global team id and both graph caches in UsuarioGraph. League
 * data lives in a separate object that only setUsuarioLigas fills.
 */
package com.fennenex.data;

import com.fennenex.playgames.GameHelper;
import com.fennenex.services.ScheduleClient;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Usuario {
	/**
	 * Created lazily by getInstance and replaced by reset; the class has no locking around it.
	 */
	private static Usuario instance;
	
	private JSONObject usuario;
	private JSONObject botones;
	private JSONObject usuario_ligas;
	
	private long last_inicio_read;
	private long last_data_read = 0;
	private int num_mensajes_no_leidos = 0;
	
	private int oldEscudos = 0;
	private int oldPresupuesto = 0;
	private int oldAtaque = 0;
	private int oldDefensa = 0;
	private int oldEnergia = 0;
	private int num_solicitudes_socios = 0;
	
	private boolean forzar_escritorio = false;
	
	/**
	 * Starts with empty JSON objects so the getters have something to read before the first
	 * updateUsuario.
	 */
	private Usuario(){
		usuario_ligas = new JSONObject();
		usuario = new JSONObject();
		botones = new JSONObject();
	}
	
	public static Usuario getInstance() {
		if(instance == null)
			instance = new Usuario();
		return instance;
	}
	
	/**
	 * Only the static reference is swapped. Anyone still holding the previous object keeps reading
	 * its old data.
	 */
	public void reset(){
		instance = new Usuario();
	}
	
	
	
	public void updateUsuario(JSONObject user){
		updateUsuario(user, null);
	}
	public void updateUsuario(JSONObject user, ScheduleClient scheduleClient){
		//Guardar en variables viejas
		oldPresupuesto = Data.getInstance(usuario).getInt("presupuesto").toInt();
		oldEscudos = Data.getInstance(usuario).getInt("escudos").toInt();
		oldAtaque = Data.getInstance(usuario).getInt("ataque").toInt();
		oldDefensa = Data.getInstance(usuario).getInt("defensa").toInt();
		oldEnergia = Data.getInstance(usuario).getInt("energia").toInt();
		
		// The snapshot above runs even when user is null or empty. In that case the old* values
		// simply equal the current ones and nothing else changes.
		if(user != null && user.length() > 0){
			usuario = user;
			
			// An empty or missing "botones" keeps the previous buttons, and last_inicio_read then
			// keeps its previous time.
			if(Data.getInstance(usuario).getJSONObject("botones").toJSONObject().length() > 0){
				botones = Data.getInstance(usuario).getJSONObject("botones").toJSONObject();
				last_inicio_read = System.currentTimeMillis();
			}
			
			//Solo se activa, nunca se desactiva desde aqui
			forzar_escritorio = (Data.getInstance(user).getInt("forzar_escritorio").toInt() == 1 ? true : forzar_escritorio);
				
			last_data_read = System.currentTimeMillis();
			
			// Runs after usuario is replaced, so the alarm is computed from the new energy values.
			setNotifs(scheduleClient);
			
			//Plantilla
			if(Data.getInstance(usuario).getJSONObject("plantilla").toJSONObject() != null)
				Plantilla.getInstance().loadPlantilla(Data.getInstance(usuario).getJSONObject("plantilla").toJSONObject());
			
			// Written to a global, so other code reads the team id from Config rather than from
			// this object.
			Config.id_equipo = Data.getInstance(user).getInt("id_equipo").toInt();
			
			//Mantener actualizados los datos de usuario de facebook y ftb
			UsuarioGraph.getInstance().updateFtbGraph();
			// This call and the one before it read connection ids through Usuario.getInstance(),
			// so they see the new data only when this object is the current singleton.
			UsuarioGraph.getInstance().updateFbGraph();
						
		}
	}
	/**
	 * Schedules an alarm for when energy should be full. Example: energia_maxima 10, energia 7,
	 * countdown 45 gives mins 2 and secs 165, so the alarm fires 165 seconds from now.
	 */
	public void setNotifs(ScheduleClient scheduleClient) {
		if(scheduleClient != null){
			Calendar calendar = Calendar.getInstance();
			int mins = getEnergiaMaxima() - getEnergia() - 1;
			int secs = (mins * 60) + Data.getInstance(usuario).getInt("countdown").toInt();
			calendar.add(Calendar.SECOND, secs);
			// At full energy mins is -1, so secs is countdown minus 60. With countdown 45 that is
			// -15, and no alarm is set.
			if(secs > 0)
				GestorAlarmas.getInstance().setAlarm(scheduleClient, "3#"+getUserId(), calendar, Lang.get("notif_push", "energia_ok"));
		}
	}
	
	public void setNumSolicitudesSocios(int num_solicitudes_socios) {
		this.num_solicitudes_socios = num_solicitudes_socios;
	}
	public int getNumSolicitudesSocios() {
		return num_solicitudes_socios;
	}

	public boolean isForzarHome(){
		return forzar_escritorio;
	}
	public void setForzarHome(boolean forzar){
		forzar_escritorio = forzar;
	}
	
	public String getNombre(){
		return Data.getInstance(usuario).getString("nombre").toString();
	}
	public int getAtaque(){
		return Data.getInstance(usuario).getInt("ataque").toInt();
	}
	public int getDefensa(){
		return Data.getInstance(usuario).getInt("defensa").toInt();
	}
	public int getNivel(){
		return Data.getInstance(usuario).getInt("nivel").toInt();
	}
	public int getExperiencia(){
		return Data.getInstance(usuario).getInt("experiencia").toInt();
	}
	public int getExpMinNivel(){
		return Data.getInstance(usuario).getInt("min_nivel").toInt();
	}
	public int getExpMaxNivel(){
		return Data.getInstance(usuario).getInt("max_nivel").toInt();
	}
	public int getEnergia(){
		return Data.getInstance(usuario).getInt("energia").toInt();
	}
	public int getPresupuestoBanco(){
		return Data.getInstance(usuario).getInt("banco").toInt();
	}
	public int getEnergiaMaxima(){
		return Data.getInstance(usuario).getInt("energia_maxima").toInt();
	}
	public int getPresupuesto(){
		return Data.getInstance(usuario).getInt("presupuesto").toInt();
	}
	public int getEscudos(){
		return Data.getInstance(usuario).getInt("escudos").toInt();
	}
	public JSONObject getBotonesActivos(){
		return botones;
	}
	/**
	 * A null or empty argument is ignored, so the last league data received stays in use.
	 */
	public void setUsuarioLigas(JSONObject ligas){
		if(ligas == null || ligas.length() == 0){
			
		}
		else{
			usuario_ligas = ligas;
		}
	}
	/**
	 * This getter and the league getters below return -1, or false, until setUsuarioLigas has
	 * stored a non-empty object.
	 */
	public int getLigaDivision(){
		return (usuario_ligas != null && usuario_ligas.length() != 0 ? Data.getInstance(usuario_ligas).getInt("division").toInt() : -1);
	}
	public int getLigaGrupo(){
		return (usuario_ligas != null && usuario_ligas.length() != 0 ? Data.getInstance(usuario_ligas).getInt("grupo").toInt() : -1);
	}
	public int getLigaPosicion(){
		return (usuario_ligas != null && usuario_ligas.length() != 0 ? Data.getInstance(usuario_ligas).getInt("posicion").toInt() : -1);
	}
	public int getLigaPremiumPosicion(){
		return (usuario_ligas != null && usuario_ligas.length() != 0 ? Data.getInstance(usuario_ligas).getInt("posicion_premium").toInt() : -1);
	}
	public boolean isLigaPremium() {
		return (usuario_ligas != null && usuario_ligas.length() != 0 ? Data.getInstance(usuario_ligas).getInt("premium").toInt() == 1 : false);
	}
	public int getUserId(){
		return Data.getInstance(usuario).getInt("id").toInt();
	}
	public String getCodigoSocio(){
		return Data.getInstance(usuario).getString("fan_code").toString();
	}
	public long getLastDataRead(){
		return last_data_read;
	}
	public long getLastInicioRead(){
		return last_inicio_read;
	}
	/**
	 * Counts down locally from the last read, in whole seconds. Example: time_megapremio 600 with
	 * 90,500 ms elapsed gives 600 - 90 = 510.
	 */
	public long getCountdownMegapremio(){
		return Data.getInstance(usuario).getLong("time_megapremio").toLong() - ((System.currentTimeMillis() - last_data_read)/1000);
	}
	public int getNumBotellas(){
		return Data.getInstance(usuario).getInt("manten_ef").toInt();
	}
	/**
	 * Changes only the local copy; the next updateUsuario replaces it. A JSONException is ignored.
	 */
	public void putPresupuesto(int cash){
		try {
			usuario.put("presupuesto", cash);
		} catch (JSONException e) {}
	}
	public String getIdioma(){
		return Data.getInstance(usuario).getString("idioma").toString();
	}
	public String getEmail(){
		// The email sits under connect → "1", not at the top level of the profile.
		return Data.getInstance(usuario).getJSONObject("connect").getJSONObject("1").getString("email").toString();
	}
	public String getPaisAbreviatura(){
		return Data.getInstance(usuario).getString("pais").toString();
	}
	/**
	 * Returns "-" both for an empty code and for a code that has no entry in Config.paises.
	 */
	public String getPais(){
		String abr = Data.getInstance(usuario).getString("pais").toString();
		return abr.length() == 0 ? "-" : Config.paises.get(abr) != null ? Config.paises.get(abr).nombre : "-";
	}
	public void setNumMensajesNoLeidos(int n){
		num_mensajes_no_leidos = n;
	}
	public int getNumMensajesNoLeidos(){
		return num_mensajes_no_leidos;
	}
	/**
	 * True only when the value read is exactly 0.
	 */
	public boolean isAvailableOfertaPrincipiante(){
		return Data.getInstance(usuario).getInt("oferta_principiante", 1).toInt() == 0 ? true : false;
	}
	public int getOldEscudos() {
		return oldEscudos;
	}
	/**
	 * This and the other setOld* methods re-snapshot the current value, so later comparisons start
	 * from now instead of from the last updateUsuario.
	 */
	public void setOldPresupuesto() {
		this.oldPresupuesto = Data.getInstance(usuario).getInt("presupuesto").toInt();
	}
	public int getOldPresupuesto() {
		return oldPresupuesto;
	}
	public void setOldEscudos() {
		this.oldEscudos = Data.getInstance(usuario).getInt("escudos").toInt();
	}
	public int getOldAtaque(){
		return oldAtaque;
	}
	public void setOldAtaque(){
		oldAtaque = Data.getInstance(usuario).getInt("ataque").toInt();
	}
	public int getOldDefensa(){
		return oldDefensa;
	}
	public void setOldDefensa(){
		oldDefensa = Data.getInstance(usuario).getInt("defensa").toInt();
	}
	public int getOldEnergia(){
		return oldEnergia;
	}
	public void setOldEnergia(){
		oldEnergia = Data.getInstance(usuario).getInt("energia").toInt();
	}
	/**
	 * Like putPresupuesto, this edits the local JSON only and silently ignores a JSONException.
	 */
	public void setAtaque(int ataque){
		if(usuario != null){
			try {
				usuario.put("ataque", ataque);
			} catch (JSONException e) {}
		}
	}
	public void setDefensa(int defensa){
		if(usuario != null){
			try {
				usuario.put("defensa", defensa);
			} catch (JSONException e) {}
		}
	}
	
	public static void sendLeaderboardScores(GameHelper helper, String leaderboardID){
	}
	
	public boolean isChartboostNoPagador(){
		return usuario == null && usuario.isNull("chartboostNoPagador") ? 
				true : Data.getInstance(usuario).getInt("chartboostNoPagador").toInt() == 1 ? true : false;
	}
	public boolean isEmailValidado(){
		return Data.getInstance(usuario).getInt("mail_valido").toInt() == 1 ? true : false;
	}
	public int getUserFtbId(){
		return Data.getInstance(usuario).getInt("id_ftb").toInt();
	}
	public String getNombreEquipo() {
		return Data.getInstance(usuario).getString("nombre_equipo").toString();
	}
	public JSONObject getConnectionInfo() {
		return Data.getInstance(usuario).getJSONObject("connect").toJSONObject();
	}
	public boolean isSubeNivel(){
		return Data.getInstance(usuario).getJSONObject("sube_nivel").toJSONObject().length() > 0;
	}
}
