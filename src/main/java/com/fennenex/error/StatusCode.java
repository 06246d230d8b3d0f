package com.fennenex.error;

/**
 * Values of the "status" field in server replies. Negative codes are account and session errors, 2
 * to 5 are shortages, and 100 to 202 are rewards.
 */
public class StatusCode 
{
	// jugador y equipo errores (códigos negativos)
	public static final int K_ERROR_OK = 0;
	public static final int K_ERROR_WITH_CUSTOM_MESSAGE = 1;
	public static final int K_ERROR_OK_WITH_MESSAGE = 99;
	public static final int K_ERROR_CLOSED_GAME = -1;
	public static final int K_ERROR_DB_ERROR = -100;
	public static final int K_ERROR_USER_NOT_EXISTS = -2;
	public static final int K_ERROR_SESSION_OUT = -5;
	public static final int K_ERROR_IS_CHEATER = -4;
	public static final int K_ERROR_USER_AND_DEVICE_DOESNT_MATCH = -3;
	public static final int K_ERROR_OBSOLETE_VERSION = -7;
	public static final int K_ERROR_IS_BLOCKED = -6;
	
	// premios/recompensas
	public static final int K_ERROR_MONEY_WON = 100;
	/**
	 * Unlike K_ERROR_MONEY_WON, these reward codes and K_ERROR_OK_WITH_MESSAGE are reported as
	 * errors by ErrorManager.isErrorManager.
	 */
	public static final int K_ERROR_EXP_WON = 200;
	public static final int K_ERROR_MONEY_AND_EXP_WON = 201;
	public static final int K_ERROR_FUSION_MSG = 202;
		
	// accion dificil de realizar
	public static final int K_ERROR_NOT_ENOUGH_MONEY = 2;
	public static final int K_ERROR_NOT_ENOUGH_SHIELDS = 3;
	public static final int K_ERROR_NOT_ENOUGH_ENERGY = 4;
	public static final int K_ERROR_NOT_ENOUGH_PARTNERS = 5;
	public static final int K_ERROR_CLOSED_TOURNAMENT = 500;
	
	// aceptar un challenger que no tenemos disponible como challenger
	public static final int K_ERROR_INVALID_CHALLENGE = 300;
	
	// aceptar un staff de las filas de abajo o que no exista
	public static final int K_ERROR_INVALID_STAFF = 301;

	// Emails registro /activación cuenta
	public static final int K_ERROR_EMAIL_ALREADY_EXISTS = 400;
	public static final int K_ERROR_INVALID_EMAIL = 401;
	
	// Custom error
	public static final int K_ERROR_CUSTOM_4 = 604;
	public static final int K_ERROR_CUSTOM_5 = 605;
	public static final int K_ERROR_CUSTOM_6 = 606;
	public static final int K_ERROR_CUSTOM_7 = 607;
}
