/*
 * Keeps one shared EntrenadorEmp, FinanzasEmp and OjeadorEmp in static fields; each getter builds
 * an empty default record from null if nothing was loaded yet.
 */
package com.fennenex.data;

import org.json.JSONObject;

public class Empleados
{
	private static EntrenadorEmp segundo_entrenador;
	private static FinanzasEmp finanzas;
	private static OjeadorEmp ojeador;
	
	public static EntrenadorEmp getSegundoEntrenadorEmp() {
		if(segundo_entrenador == null)
			segundo_entrenador = new EntrenadorEmp(null);
		
		return segundo_entrenador;
	}

	public static FinanzasEmp getFinanzasEmp() {
		if(finanzas == null)
			finanzas = new FinanzasEmp(null);
		
		return finanzas;
	}
	
	public static OjeadorEmp getOjeadorEmp() {
		if(ojeador == null)
			ojeador = new OjeadorEmp(null);
		
		return ojeador;
	}
	
	/**
	 * Rebuilds all three from the same employees object, replacing any defaults or earlier
	 * records.
	 */
	public static void loadEmpleados(JSONObject jEmpleados) {
		segundo_entrenador = new EntrenadorEmp(jEmpleados);
		finanzas = new FinanzasEmp(jEmpleados);
		ojeador = new OjeadorEmp(jEmpleados);
	}
}
