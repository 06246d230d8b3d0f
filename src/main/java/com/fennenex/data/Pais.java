package com.fennenex.data;

/**
 * A country of Config.paises, keyed by its abbreviation. Spinners show the name.
 */
public class Pais {
	public String abreviatura;
	public String nombre;
	
	public String getAbreviatura() {
		return abreviatura;
	}
	
	public String getNombre() {
		return nombre;
	}
	
	@Override
	public String toString() {
		return nombre;
	}
}
