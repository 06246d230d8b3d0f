/*
 * Static configuration store for the whole process. add parses one server JSON object into these
 * public fields, builds a new Cdn from the two CDN base URLs, and refills the country, team and
 * language maps after clearing them. Values stay at their Java or declared defaults until add runs
 * with a non-null object; a later call overwrites every field it reads. setCacheDir works on its
 * own: it creates the image cache directory and records its path in ruta_images_cache. Fields add
 * does not read, such as lic, id_equipo, device_token and the display metrics, keep their values
 * across calls to add.
 */
package com.fennenex.data;

import android.content.Context;
import android.util.DisplayMetrics;

import com.fennenex.tools.Functions;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Config 
{
	public static DisplayMetrics displayMetrics;
	public static float scale;
	
	public static String config_package_name;
	public static int config_prioridad_limite;
	public static int config_prioridad_sin_preguntar;
	public static boolean config_tapjoy_abierto_android;
	public static boolean config_android_inappbilling;
	public static boolean config_paypal_abierto;
	public static String config_idioma_por_defecto;
	public static String config_php_base_url;
	public static Cdn cdn;
	public static String config_url_ftbaccount;
	public static String config_zendesk_url;
	public static String config_zendesk_team;
	public static int config_min_nivel_socios;
	public static boolean config_admob_abierto;
	public static boolean config_mobaloo_banner_abierto;
	public static boolean config_mobaloo_splash_abierto;
	public static int config_mobaloo_splash_duration;
	public static int config_mobaloo_mpu_duration;
	public static int config_escudos_principiante;
	public static int config_oferta_principiante;
	public static int config_horas_principiante;
	public static String config_tapjoy_api_id; //String
	public static String config_tapjoy_api_key; //String
	public static String config_mobaloo_publish_id_banner; //String
	public static String config_mobaloo_publish_id_splash; //String
	public static String config_mobaloo_publish_id_mpu; //String
	public static String config_mobaloo_publish_id_banner_home; //String
	public static String config_admob_api_key; //String
	public static String config_flurry_api_key; //String
	public static String config_gcm_senderid; //String
	public static String config_facebook_api_key; //String
	public static String config_google_public_publisher_key;
	public static boolean config_mostrar_log;
	public static int config_banco_porcentaje_comision;
	public static int config_coste_puja_subastas;
	public static int config_max_jugadores_plantilla;
	
	/**
	 * Passed as the second argument to every Functions.desencriptarChorizo call in add, so
	 * changing it changes every value stored through that call.
	 */
	public static String config_private_key_chorizo = "CHORIZO";

	/**
	 * Same value as Constant.BOX_LIC, but the two are separate constants, so changing one does not
	 * change the other.
	 */
	public static final int BOXLIC = 10000;
	
	public static String gameURL = "";
	public static String device_token = "";
	public static String launcherpackage;
	
	//Mejoras
	public static float config_velocidad_entrenamiento;
	
	//GCM
	public static String gcm_senderid;
	
	//Ligas
	public static int config_ligas_velocidad_actualizacion;
	public static boolean config_chartboost_abierto;
	//Paypal
	public static String config_paypal_url;
	public static String config_paypal_query_string;
	public static String config_paypal_url_sandbox;
	public static String config_paypal_query_string_sandbox;
	
	public static String version_name = "";
	
	public static String ticket = "";
	
	//Ruta para cache de imagenes
	public static String ruta_images_cache = "";
	
	//FTB-FORO
	public static String config_url_ftb_foro;
	
	//Marcador de experieicnai
	public static String config_marcador_experiencia;
	
	//API TORNEOS
	public static int config_torneos_coste_partido;
	//CHARTBOOST
	public static String config_chartboost_appid;
	public static String config_chartboost_appsignature;
	//FTB ACCOUNT
	public static boolean config_ftbaccount_abierto;

	//Game Analytics
	public static String config_ga_gamekey;
	public static String config_ga_secretkey;
	public static boolean config_game_analytics_abierto;
	
	//Reto de defensa
	public static int config_reto_coste_energia;
	
	//Mision
	public static int config_misiones_nivel_min;
	public static int config_misiones_max_num;
	
	//revmob
	public static boolean config_revmob_activo;
	public static String config_revmob_apikey;
	
	//Misiones energía
	public static JSONObject config_misiones_tiempo;
	
	/**
	 * Plain flags that start false and are not written by add.
	 */
	public static boolean preguntar_descarga = false;
	public static boolean user_acepta_descarga = false;
	
	//optin
	public static int config_optin;
	
	
	//Coordenadas de los paises
	public static JSONArray coordenadas_paises;
	
	//AppsFlyer
	public static boolean config_appsflyer_abierto;
	public static String config_appsflyer_apikey;
	public static int config_appsflyer_loyal_user_level;
	
	/**
	 * Builds the cache directory from the package name under "FromTheBench/<package>/Cache" using
	 * StorageUtils.getOwnCacheDirectory, then stores its absolute path with a trailing slash so
	 * callers can append file names directly. The result of mkdir is not checked, so the path is
	 * recorded even when the directory could not be created.
	 */
	public static File setCacheDir(Context cxt)
	{
		File cacheDir = StorageUtils.getOwnCacheDirectory(cxt, "FromTheBench/"+cxt.getApplicationInfo().packageName + "/Cache");
		cacheDir.mkdir();
		ruta_images_cache = cacheDir.getAbsolutePath() + "/";
		
		return cacheDir;
	}
	
	/**
	 * Start at -1 and are not touched by add.
	 */
	public static int lic = -1;
	public static int id_equipo = -1;
	public static int tipo_login;
	
	/**
	 * LinkedHashMap keeps the order in which add inserts entries, which is the order of the server
	 * arrays.
	 */
	public static LinkedHashMap<String, Pais> paises = new LinkedHashMap<String, Pais>();
	public static LinkedHashMap<String, Idioma> idiomas = new LinkedHashMap<String, Idioma>();
	public static LinkedHashMap<String, Idioma> idiomas_soporte = new LinkedHashMap<String, Idioma>();
	/**
	 * Holds every team from the server, active or not; the two id lists below hold the filtered
	 * ids.
	 */
	public static Map<Integer, Equipo> equipos = new HashMap<Integer, Equipo>();
	public static List<Integer> lIdEquiposActivos = new ArrayList<Integer>();
	public static List<Integer> lIdEquiposCorporativos = new ArrayList<Integer>();
	
	public static boolean config_reputacion_activa;
	
	public static boolean config_cierre_definitivo_juego;
	public static boolean config_reputacion_nueva_version;

	
	/**
	 * Does nothing for null, leaving every earlier value in place. Fields are read one after
	 * another, so a parse exception partway through leaves the earlier fields updated and the
	 * later ones unchanged.
	 */
	public static void add(JSONObject datos)
	{
		if(datos != null)
		{
			config_prioridad_limite = Data.getInstance(datos).getInt("config_prioridad_limite").toInt();
			// String flags are true only for exactly "1"; "0", "true" or any other text gives
			// false.
			config_tapjoy_abierto_android = Data.getInstance(datos).getString("config_tapjoy_abierto_android").toString().equals("1");
			config_android_inappbilling = Data.getInstance(datos).getString("config_android_inappbilling").toString().equals("1");
			config_paypal_abierto = Data.getInstance(datos).getString("config_paypal_abierto").toString().equals("1");
			config_idioma_por_defecto = Data.getInstance(datos).getString("config_idioma_por_defecto").toString();
			config_php_base_url = Data.getInstance(datos).getString("config_php_base_url").toString();

			String config_cdn_base_url = Data.getInstance(datos).getString("config_cdn_base_url").toString();
			String config_cdn_base_url_personalizadas = Data.getInstance(datos).getString("config_cdn_base_url_personalizadas").toString();
			// A new Cdn replaces the previous one on every call.
			cdn = new Cdn(config_cdn_base_url, config_cdn_base_url_personalizadas);
			
			// Lang is built from the "textos" object, and the instance is not kept here.
			new Lang(Data.getInstance(datos).getJSONObject("textos").toJSONObject());
			config_url_ftbaccount = Data.getInstance(datos).getString("config_url_ftbaccount").toString();
			config_zendesk_url = Data.getInstance(datos).getString("config_zendesk_url").toString();
			config_zendesk_team = Data.getInstance(datos).getString("config_zendesk_team").toString();
			config_min_nivel_socios = Data.getInstance(datos).getInt("config_min_nivel_socios").toInt();
			config_admob_abierto = Data.getInstance(datos).getString("config_admob_abierto").toString().equals("1");
			config_mobaloo_banner_abierto = Data.getInstance(datos).getString("config_mobaloo_banner_abierto").toString().equals("1");
			config_mobaloo_splash_abierto = Data.getInstance(datos).getString("config_mobaloo_splash_abierto").toString().equals("1");
	        config_mobaloo_splash_duration = Data.getInstance(datos).getInt("config_mobaloo_splash_duration").toInt();
	        config_mobaloo_mpu_duration = Data.getInstance(datos).getInt("config_mobaloo_mpu_duration").toInt();

	        config_escudos_principiante = Data.getInstance(datos).getInt("config_escudos_principiante").toInt();
	        config_oferta_principiante = Data.getInstance(datos).getInt("config_oferta_principiante").toInt();
	        config_horas_principiante = Data.getInstance(datos).getInt("config_horas_principiante").toInt();
	        
	        // The stored value is whatever Functions.desencriptarChorizo returns for the server
	        // string and config_private_key_chorizo, not the raw string.
	        config_tapjoy_api_id = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_tapjoy_api_id").toString(), config_private_key_chorizo);
	        config_tapjoy_api_key = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_tapjoy_api_key").toString(), config_private_key_chorizo);
	        config_mobaloo_publish_id_banner = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_mobaloo_publish_id_banner").toString(), config_private_key_chorizo);
	        config_mobaloo_publish_id_splash = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_mobaloo_publish_id_splash").toString(), config_private_key_chorizo);
	        config_mobaloo_publish_id_mpu = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_mobaloo_publish_id_mpu").toString(), config_private_key_chorizo);
	        config_mobaloo_publish_id_banner_home = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_mobaloo_publish_id_banner_home").toString(), config_private_key_chorizo);
	        config_admob_api_key = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_admob_api_key").toString(), config_private_key_chorizo);
	        config_flurry_api_key = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_flurry_api_key").toString(), config_private_key_chorizo);
	        config_gcm_senderid = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_gcm_senderid").toString(), config_private_key_chorizo);
	        config_facebook_api_key = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_facebook_api_key").toString(), config_private_key_chorizo);
	        config_google_public_publisher_key = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_google_public_publisher_key").toString(), config_private_key_chorizo);
	        
	        // Read as a string and compared with "1", like the flags above.
	        config_mostrar_log = Data.getInstance(datos).getString("config_mostrar_log").toString().equals("1");
	        config_banco_porcentaje_comision = Data.getInstance(datos).getInt("config_banco_porcentaje_comision").toInt();
	        
	        config_coste_puja_subastas = Data.getInstance(datos).getInt("config_coste_puja_subastas").toInt();
	        
	        //fill peises
	        JSONObject j;
	        Pais p;
	        
	        // The array is fetched again on each loop check and each pass, so its length is taken
	        // from the same source every time. Entries are keyed by abreviatura: a repeated
	        // abreviatura replaces the earlier Pais, and the key keeps its first insertion
	        // position.
	        paises.clear();
	    	for(int i=0; i<Data.getInstance(datos).getJSONArray("config_paises").toJSONArray().length(); i++)
	    	{
	    		j = Data.getInstance(datos).getJSONArray("config_paises").getJSONObject(i).toJSONObject();
	    		p = new Pais(); 
	    		
	    		p.abreviatura = Data.getInstance(j).getString("abreviatura").toString();
	    		p.nombre = Data.getInstance(j).getString("nombre").toString();
	  	            
	    		paises.put(p.abreviatura, p);
	    	}
	        
	        //FILL EQUIPOS
			//aqui obtengo los equipos
			JSONObject jObjEquipos = Data.getInstance(datos).getJSONObject("config_todos_equipos").toJSONObject();

			// The object's keys are the team ids as strings; JSONObject does not define their
			// order.
			JSONArray jArrEquipos = jObjEquipos.names();
			jArrEquipos = Data.getInstance(jArrEquipos).toJSONArray();
			
			equipos.clear();
			lIdEquiposActivos.clear();
			lIdEquiposCorporativos.clear();
			// 0 is put in before any real team, so after add this list is never empty and its
			// first element is 0.
			lIdEquiposActivos.add(0);
			
			for(int i=0;i<jArrEquipos.length();i++)
			{
				String idEquipo = Data.getInstance(jArrEquipos).getString(i).toString();
        		JSONObject j2 = Data.getInstance(jObjEquipos).getJSONObject(idEquipo).toJSONObject();
        		
        		Equipo eq = new Equipo();
        		
        		// A key that is not a number throws NumberFormatException here and ends add with
        		// only part of the teams loaded.
        		eq.id = Integer.parseInt(idEquipo);
        		eq.nombre = Data.getInstance(j2).getString("nombre").toString();

        		//TODO esto si no es el campo que llega a php no funcionara
        		eq.activo = Data.getInstance(j2).getInt("activo", 0).toInt() != 0;
        		eq.corporativo = Data.getInstance(j2).getInt("corporativo", 0).toInt() != 0;
        		
        		//AQUI FILTRO EQUIPOS SOLO ACTIVOS
        		equipos.put(Integer.parseInt(idEquipo), eq);
        		if( eq.activo )
        			lIdEquiposActivos.add(Integer.parseInt(idEquipo));
        		
        		if(eq.corporativo)
        			lIdEquiposCorporativos.add(Integer.parseInt(idEquipo));
        	}
			
			//Rellenar idiomas
			idiomas.clear();
			JSONArray ji = Data.getInstance(datos).getJSONArray("idiomas").toJSONArray();
			for(int i=0; i<ji.length(); i++) {
				JSONObject j2 = Data.getInstance(ji).getJSONObject(i).toJSONObject();
				
				// Each array entry is read as an object with a single key, e.g. {"en":"English"}
				// gives locale "en" and nombre "English". If an entry has more keys, only the one
				// that names() lists first is used.
				String locale =  Data.getInstance(Data.getInstance(j2).toJSONObject().names()).getString(0).toString();
				String nombre = Data.getInstance(j2).getString(locale).toString();
				
				Idioma idioma = new Idioma();
				idioma.locale = locale;
				idioma.nombre = nombre;
				
				// A repeated locale replaces the earlier Idioma.
				idiomas.put(locale, idioma);
			}
			
			//Rellenar idiomas soporte
			idiomas_soporte.clear();
			// Same parsing as idiomas, applied to the second array.
			ji = Data.getInstance(datos).getJSONArray("idiomas_soporte").toJSONArray();
			for(int i=0; i<ji.length(); i++) {
				JSONObject j2 = Data.getInstance(ji).getJSONObject(i).toJSONObject();
				
				String locale =  Data.getInstance(Data.getInstance(j2).toJSONObject().names()).getString(0).toString();
				String nombre = Data.getInstance(j2).getString(locale).toString();
				
				Idioma idioma = new Idioma();
				idioma.locale = locale;
				idioma.nombre = nombre;
				
				idiomas_soporte.put(locale, idioma);
			}
			// Parsed from a string, so "1.5" gives 1.5f; text that is not a number throws
			// NumberFormatException.
			config_velocidad_entrenamiento = Float.parseFloat(Data.getInstance(datos).getString("config_velocidad_entrenamiento").toString());
			
			// Read as a plain string, unlike config_gcm_senderid above, which goes through
			// desencriptarChorizo.
			gcm_senderid = Data.getInstance(datos).getString("gcm_senderid").toString();
			
			//Ligas
			config_ligas_velocidad_actualizacion = Data.getInstance(datos).getInt("config_ligas_velocidad_actualizacion").toInt();
			
			//Paypal
			config_paypal_url = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_paypal_url").toString(), config_private_key_chorizo);
			config_paypal_query_string = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_paypal_query_string").toString(), config_private_key_chorizo);
			
			config_paypal_url_sandbox = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_paypal_url_sandbox").toString(), config_private_key_chorizo);
			config_paypal_query_string_sandbox = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_paypal_query_string_sandbox").toString(), config_private_key_chorizo);
			
			config_max_jugadores_plantilla = Data.getInstance(datos).getInt("config_max_jugadores_plantilla").toInt();
			
			config_url_ftb_foro = Data.getInstance(datos).getString("config_url_ftb_foro").toString();
			
			config_marcador_experiencia = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_marcador_experiencia").toString(), config_private_key_chorizo);
			
			config_torneos_coste_partido = Data.getInstance(datos).getInt("config_torneos_coste_partido").toInt();
			
			// These flags are true only when the value equals 1.
			config_chartboost_abierto = Data.getInstance(datos).getInt("config_chartboost_abierto", 0).toInt() == 1;
			config_chartboost_appid = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_chartboost_appid").toString(), config_private_key_chorizo);
			config_chartboost_appsignature = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_chartboost_appsignature").toString(), config_private_key_chorizo);
			
			//FTB ACCOUNT ABIERTO
			config_ftbaccount_abierto = Data.getInstance(datos).getInt("config_ftbaccount_abierto", 0).toInt() == 1;
			
			//GameAnalytics
			config_ga_gamekey = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_ga_gamekey").toString(), config_private_key_chorizo);
			config_ga_secretkey = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_ga_secretkey").toString(),config_private_key_chorizo);
			config_game_analytics_abierto = Data.getInstance(datos).getInt("config_game_analytics_abierto", 0).toInt() == 1;
			
			config_reto_coste_energia = Data.getInstance(datos).getInt("config_reto_coste_energia").toInt();
			
			config_misiones_nivel_min = Data.getInstance(datos).getInt("config_misiones_nivel_min").toInt();
			config_misiones_max_num= Data.getInstance(datos).getInt("config_misiones_max_num").toInt();
			
			// Kept as the raw JSON object; nothing here checks its contents.
			config_misiones_tiempo = Data.getInstance(datos).getJSONObject("config_misiones_tiempo").toJSONObject();
			
			config_optin = Data.getInstance(datos).getInt("config_optin").toInt();
			
			
			config_revmob_activo = Data.getInstance(datos).getInt("config_revmob_activo").toInt() == 1;
			config_revmob_apikey = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_revmob_apikey").toString(), config_private_key_chorizo);
			
			// Kept as the raw array without parsing.
			coordenadas_paises = Data.getInstance(datos).getJSONArray("coordenadas_paises").toJSONArray();
			
			config_appsflyer_abierto = Data.getInstance(datos).getInt("config_appsflyer_abierto").toInt() == 1;
			config_appsflyer_apikey = Functions.desencriptarChorizo(Data.getInstance(datos).getString("config_appsflyer_apikey").toString(), config_private_key_chorizo);
			config_appsflyer_loyal_user_level = Data.getInstance(datos).getInt("config_appsflyer_loyal_user_level").toInt();
			
			
			config_reputacion_activa = Data.getInstance(datos).getInt("config_reputacion_activa").toInt() == 1;
			
			config_cierre_definitivo_juego = Data.getInstance(datos).getInt("config_cierre_definitivo_juego").toInt() == 1;
			
			config_reputacion_nueva_version = Data.getInstance(datos).getInt("config_reputacion_nueva_version").toInt() == 1;
			
			config_package_name = Data.getInstance(datos).getString("config_package_name").toString();
		}
	}
	/**
	 * Not set by add.
	 */
	public static boolean is_appsflyer_started = false;
	public static String facebook_accesstoken = "";
}
