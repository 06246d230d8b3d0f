/*
 * Declares callbacks through which an implementer refreshes named screen sections, or all of them,
 * and sets a visibility value.
 */
package com.fennenex.interfaces;

import org.json.JSONObject;

public interface InterfazDeRetorno {
	void updateHome();
	void updateHeader();
	void updateEquipo();
	void updateFinanzas();
	void updateLiga(JSONObject liga_aux);
	void updateTorneos(int id_copa);
	void updateRetos();
	void updateMejorarJugador();
	void updateBebidasIsotonicas();
	void updateAll();
	void setPublicidadVisibilityIdr(int visibility);
}
