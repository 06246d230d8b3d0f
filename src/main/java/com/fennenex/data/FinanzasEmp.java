/*
 * Loads the employee stored under key "2" of the employees object into plain fields via Data
 * chains, where missing keys read as 0 or an empty string. isSociosEnabled ignores these fields
 * and reads the current Usuario instance each time it is called.
 */
package com.fennenex.data;

import org.json.JSONObject;

public class FinanzasEmp
{
	private String imagen;
	private String imagen_mini;
	private boolean mejorable;
	private int nivel;
	private String nombre;
	private int max_nivel_instalaciones;
	private int millones_banco;
	private int max_socios;
	
	public FinanzasEmp(JSONObject jEmpleados)
	{
		if(jEmpleados != null)
		{
			// Data turns a missing "2" into an empty object, so a zero length means that employee
			// is absent and every field keeps its Java default (strings null, numbers 0).
			if(Data.getInstance(jEmpleados).getJSONObject("2").toJSONObject().length() != 0) //ACTIVO
			{
				JSONObject datos = Data.getInstance(jEmpleados).getJSONObject("2").toJSONObject();
				
				this.max_nivel_instalaciones = Data.getInstance(datos).getJSONObject("habilidades").getInt("max_nivel_instalaciones").toInt();
				this.millones_banco = Data.getInstance(datos).getJSONObject("habilidades").getInt("millones_banco").toInt();
				this.max_socios = Data.getInstance(datos).getJSONObject("habilidades").getInt("max_socios").toInt();
				
				this.imagen = Data.getInstance(datos).getString("imagen").toString();
				this.imagen_mini = Data.getInstance(datos).getString("imagen_mini").toString();
				this.mejorable = (Data.getInstance(datos).getInt("mejorable").toInt() == 1)? true:false;
				this.nivel = Data.getInstance(datos).getInt("nivel").toInt();
				this.nombre = Data.getInstance(datos).getString("nombre").toString();
			}
		}
	}
	public String getImagen() {
		return imagen;
	}
	public String getImagenMini() {
		return imagen_mini;
	}
	public boolean isMejorable() {
		return mejorable;
	}
	public int getNivel() {
		return nivel;
	}
	public String getNombre() {
		return nombre;
	}
	public int getMaxNivelInstalaciones() {
		return max_nivel_instalaciones;
	}
	public int getMillonesBanco() {
		return millones_banco;
	}
	public int getMaxSocios() {
		return max_socios;
	}
	/**
	 * True only when the active-buttons data has a non-empty "finanzas" object whose "socios"
	 * entry exists and is not JSON null.
	 */
	public boolean isSociosEnabled()
	{
		return	Data.getInstance(Usuario.getInstance().getBotonesActivos()).getJSONObject("finanzas").toJSONObject().length() != 0 &&
				!Data.getInstance(Usuario.getInstance().getBotonesActivos()).getJSONObject("finanzas").toJSONObject().isNull("socios");
	}
}
