/*
 * Reads one employee's data from a JSON object into plain fields, once, in the constructor, and
 * exposes them through getters. Every read goes through Data chains, so a missing key yields 0,
 * false or an empty string instead of an exception. A null input leaves every field at its Java
 * default, with strings null. isOferta compares the current cost with the original cost.
 */
package com.fennenex.data;

import org.json.JSONObject;

public class EntrenadorEmp
{
	private int tipo_coste;
	private int cantidad;
	private int cantidad_original;
	private String imagen;
	private String imagen_mini;
	private boolean mejorable;
	private int nivel;
	private String nombre;
	private int huecos_mejora;
	private int max_nivel_mejora;
	private int huecos_entrenamiento;
	
	public EntrenadorEmp(JSONObject jEmpleados){
		this(jEmpleados, false);
	}
	public EntrenadorEmp(JSONObject jDatos, boolean soloEmpleado)
	{
		if(jDatos != null)
		{
			// By default the employee sits under key "1" of the employees object; with
			// soloEmpleado the argument itself is the employee.
			JSONObject datos;
			if(soloEmpleado) // jDatos ya es el propio empleado
				datos = jDatos;
			else datos = Data.getInstance(jDatos).getJSONObject("1").toJSONObject();
			
			this.huecos_mejora = Data.getInstance(datos).getJSONObject("habilidades").getInt("huecos_mejora").toInt();
			this.max_nivel_mejora = Data.getInstance(datos).getJSONObject("habilidades").getInt("max_nivel_mejora").toInt();
			this.huecos_entrenamiento = Data.getInstance(datos).getJSONObject("habilidades").getInt("huecos_entrenamiento").toInt();

			this.imagen = Data.getInstance(datos).getString("imagen").toString();
			this.imagen_mini = Data.getInstance(datos).getString("imagen_mini").toString();
			// Only the integer 1 counts as upgradable; a missing key reads as 0 and gives false.
			this.mejorable = (Data.getInstance(datos).getInt("mejorable").toInt() == 1)? true:false;
			this.nivel = Data.getInstance(datos).getInt("nivel").toInt();
			this.nombre = Data.getInstance(datos).getString("nombre").toString();
			this.tipo_coste = Data.getInstance(datos).getJSONObject("coste").getInt("tipo").toInt();
			this.cantidad = Data.getInstance(datos).getJSONObject("coste").getInt("cantidad").toInt();
			this.cantidad_original = Data.getInstance(datos).getJSONObject("coste").getInt("cantidad_original").toInt();
		}
	}
	public int getTipoCoste() {
		return tipo_coste;
	}
	public int getCosteCantidad() {
		return cantidad;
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
	public int getHuecosMejora() {
		return huecos_mejora;
	}
	public int getMaxNivelMejora() {
		return max_nivel_mejora;
	}
	public int getHuecosEntrenamiento() {
		return huecos_entrenamiento;
	}
	
	/**
	 * An offer needs a positive original cost above the current one: original 100 with cost 80
	 * gives true, while original 0 gives false.
	 */
	public boolean isOferta(){
		return cantidad_original > 0 && cantidad_original > cantidad;
	}
	
	public int getCosteCantidadOriginal(){
		return cantidad_original;
	}
}
