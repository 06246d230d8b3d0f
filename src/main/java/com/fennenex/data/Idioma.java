package com.fennenex.data;

/**
 * A language of Config.idiomas, keyed by its locale. Spinners show the name.
 */
public class Idioma {
	public String locale;
	public String nombre;
	
	public String getLocale() {
		return locale;
	}
	
	public String getNombre() {
		return nombre;
	}
	
	@Override
	public String toString() {
		return nombre;
	}
}
