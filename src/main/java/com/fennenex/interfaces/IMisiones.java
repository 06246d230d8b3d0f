package com.fennenex.interfaces;

import com.fennenex.data.Mision;

/**
 * What the mission layers ask of the screen that shows them.
 */
public interface IMisiones {
	void recoger(Mision m);
	void abrirTienda();
}
