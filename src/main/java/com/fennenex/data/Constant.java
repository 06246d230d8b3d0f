/*
 * Named int and String codes, grouped by the existing comments. NO_LOAD_SUBE_NIVEL,
 * NO_LOAD_ANIM_HEADER, NO_LOAD_MISIONES_RECOGER and NO_POST are distinct powers of two, so they
 * can be combined with | and tested with &; for example NO_LOAD_SUBE_NIVEL | NO_POST is 34. Values
 * are only unique within a group. TORNEO_JUGANDO and TORNEO_LIGA are both 0, and TORNEO_BLOQUEADO
 * and TORNEO_COPA are both 1, so a value has to be compared against its own group's constants.
 */
package com.fennenex.data;

public class Constant 
{
	public final static int BOX_LIC = 10000;
	
	//API DEBUG
	public final static int CONEXION_NO_ERROR_MANAGER = 8;
	
	public final static int Facebook_Activity_ResultCode = -87130097;
	
	//POST
	public final static int NO_LOAD_ANIM_HEADER = 4;
	public final static int NO_LOAD_SUBE_NIVEL = 2;
	public final static int NO_LOAD_MISIONES_RECOGER = 16;
	public final static int NO_POST = 32;
	
	//ESTADOS PARA EL HEADER
	public final static int ESCUDOS = 1;
	public final static int CASH = 2;
	public final static int ESTIMULOS = 3;
	public final static int EQUIPAMIENTOS= 4;
	public final static int EXPERIENCIA = 5;
	public final static int ESPECIAL = 6;
	public final static int CAMISETA = 8;
	public final static int JUGADOR = 9;
	
	//LOGIN
	public final static int LOGIN_ANONIMO = 1;
	public final static int LOGIN_FB_CONNECT = 2;
	public final static int LOGIN_FTB_ACCOUNT = 3;
		
	//SETS
	public final static int P_LINK = 0;
	public final static int P_CERRAR = 1;
	public final static int P_EQUIPAMIENTO = 2;
	public final static int P_TIENDA = 3;
	public final static int P_SUBASTA = 4;
	public final static int P_RETO = 5;
	public final static int P_ESCUDOS = 6;
	public final static int P_CASH = 7;
	public final static int P_BANCO = 8;
	public final static int P_ENTRENAMIENTO = 9;
	public final static int P_PUNTOSFANTASY = 10;
	public final static int P_LIGAS = 11;
	public final static int P_EMPLEADOS = 12;
	
	//MEJORANDO
	public final static int P_MEJORAR = 16;
	
	//DEFAULT
	public final static int P_NO_IR = -1;
	
	//Chartboost
	public final static String CB_CERRAR_PERIODICO 	= "Cerrar periodico";
	public final static String CB_CERRAR_TIENDA 	= "Cerrar tienda";
	public final static String CB_GANAR_PARTIDO 	= "Ganar partido";
	public final static String CB_VER_MENSAJES 		= "Ver mensajes";
	
	//Pending Intents ids
	public final static int PENDING_INTENT_MEJORANDO 	= 1;
	public final static int PENDING_INTENT_ENTRENANDO	= 2;
	public final static int PENDING_INTENT_ENERGIA		= 3;
	public final static int PENDING_INTENT_LIGAS		= 4;
	
	public static final int TORNEO_COPA = 1;
	public static final int TORNEO_CHAMPIONS = 2;

	// Estados posibles del los enfretamientos del torneo
	public static final int TORNEO_BLOQUEADO = 1;
	public static final int TORNEO_JUGANDO = 0;
	public static final int TORNEO_LISTO = 2;
	public static final int TORNEO_LIGA = 0;
}
