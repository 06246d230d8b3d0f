/*
 * Keeps a second, fully static copy of user profile fields. Reads use org.json opt* accessors,
 * which return 0, an empty string or the given fallback for missing keys. updateUsuario replaces
 * the profile and stamps the read time, and the static getters read from that one shared object.
 * League data is held separately and filled only by setUsuarioLigas.
 */
package com.fennenex.data;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class UsuarioTmp extends Observable{
	private static JSONObject usuario = new JSONObject();
	private static JSONObject botones = new JSONObject();
	private static JSONObject usuario_ligas = new JSONObject();
	private static long last_data_read = 0;
	private static int num_mensajes_no_leidos = 0;
	
	/**
	 * Unlike Usuario, this accepts an empty object and replaces the profile with it; only null is
	 * ignored.
	 */
	public static void updateUsuario(JSONObject user){
		if(user != null){
			usuario = user;
			
			// Buttons are replaced only when the new profile has a non-empty "botones" object;
			// otherwise the previous set stays.
			if(usuario.optJSONObject("botones") != null && usuario.optJSONObject("botones").length() > 0)
				botones = usuario.optJSONObject("botones");
			
			last_data_read = System.currentTimeMillis();			
		}
	}
	
	public static String getNombre(){
		return usuario.optString("nombre");
	}
	public static int getAtaque(){
		return usuario.optInt("ataque");
	}
	public static int getDefensa(){
		return usuario.optInt("defensa");
	}
	public static int getNivel(){
		return usuario.optInt("nivel");
	}
	
	public static int getExperiencia(){
		return usuario.optInt("experiencia");
	}
	public static int getExpMinNivel(){
		return usuario.optInt("min_nivel");
	}
	public static int getExpMaxNivel(){
		return usuario.optInt("max_nivel");
	}
	
	public static int getEnergia(){
		return usuario.optInt("energia");
	}
	public static int getEnergiaMaxima(){
		return usuario.optInt("energia_maxima");
	}

	public static int getPresupuesto(){
		return usuario.optInt("presupuesto");
	}
	public static int getEscudos(){
		return usuario.optInt("escudos");
	}

	public static JSONObject getBotonesActivos(){
		return botones;
	}
	
	public static void setUsuarioLigas(JSONObject ligas){
		if(ligas == null || ligas.length() == 0){
			
		}
		else{
			usuario_ligas = ligas;
		}
	}
	/**
	 * Returns -1 when no league data has been stored; a stored object missing the key gives 0 from
	 * optInt.
	 */
	public static int getLigaDivision(){
		return (usuario_ligas != null && usuario_ligas.length() != 0 ? usuario_ligas.optInt("division") : -1);
	}
	public static int getLigaGrupo(){
		return (usuario_ligas != null && usuario_ligas.length() != 0 ? usuario_ligas.optInt("grupo") : -1);
	}
	public static int getLigaPosicion(){
		return (usuario_ligas != null && usuario_ligas.length() != 0 ? usuario_ligas.optInt("posicion") : -1);
	}

	public static int getUserId(){
		return usuario.optInt("id");
	}
	public static String getCodigoSocio(){
		return usuario.optString("fan_code");
	}
	public static long getLastDataRead(){
		return last_data_read;
	}
	/**
	 * Example: time_megapremio 300, read 12,900 ms ago, gives 300 - 12 = 288 seconds.
	 */
	public static long getCountdownMegapremio(){
		return usuario.optLong("time_megapremio") - ((System.currentTimeMillis() - last_data_read)/1000);
	}
	public static int getNumBotellas(){
		return usuario.optInt("manten_ef");
	}
	
	public static void putPresupuesto(int cash){
		try {
			usuario.put("presupuesto", cash);
		} catch (JSONException e) {}
	}
	
	public static String getIdioma(){
		return usuario.optString("idioma");
	}
	/**
	 * Reads the top-level "mail" key, whereas Usuario.getEmail reads connect → "1" → email.
	 */
	public static String getEmail(){
		return usuario.optString("mail");
	}
	public static String getPaisAbreviatura(){
		return usuario.optString("pais");
	}
	public static String getPais(){
		String abr = usuario.optString("pais");
		// Gives "-" for an empty code or for one not found in Config.paises.
		return abr == null || abr.length() == 0 ? "-" : Config.paises.get(abr) != null ? Config.paises.get(abr).nombre : "-";
	}
	public static void setNumMensajesNoLeidos(int n){
		num_mensajes_no_leidos = n;
	}
	public static int getNumMensajesNoLeidos(){
		return num_mensajes_no_leidos;
	}
	
	public static boolean isAvailableOfertaPrincipiante(){
		// optInt's fallback of 1 makes a missing key return false; only an explicit 0 returns
		// true.
		return usuario.optInt("oferta_principiante", 1) == 0 ? true : false;
	}
	
	private void triggerObservers(){
		setChanged();
		notifyObservers();
	}
}
