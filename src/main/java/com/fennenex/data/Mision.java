/*
 * Holds one mission parsed from a server JSON object, with plain getters and setters for its
 * fields. The remaining time is counted down locally from the moment the object was built or
 * setTiempoRestante was last called.
 */
package com.fennenex.data;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mision 
{
	/**
	 * Mission states, matched against the "estado" value read in the constructor.
	 */
	public final static int STATE_NONE = 0;
	public final static int STATE_NEW = 1;
	public final static int STATE_IN_PROGRESS = 2;
	public final static int STATE_COMPLETE = 3;
	
	private int id;
	private int id_mision;
	private int tiempo_restante;
	private boolean tutorial;
	private JSONArray recompensa;
	private String titulo;
	private String texto;
	private int estado;
	private int total;
	private int progreso;
	
	/**
	 * Time in milliseconds when tiempo_restante was last set, used by getTiempo to subtract
	 * elapsed seconds.
	 */
	private long last_update = 0;
	
	public Mision(JSONObject jm)
	{
		// With null input every field keeps its default and last_update stays 0.
		if(jm != null)
		{
			id = Data.getInstance(jm).getInt("id").toInt();
			id_mision = Data.getInstance(jm).getInt("id_mision").toInt();
			tiempo_restante = Data.getInstance(jm).getInt("tiempo_restante").toInt();
			// The server sends tutorial as a number; only 1 counts as true.
			tutorial = Data.getInstance(jm).getInt("tutorial").toInt() == 1;
			recompensa = Data.getInstance(jm).getJSONArray("recompensa").toJSONArray();
			titulo = Data.getInstance(jm).getString("titulo").toString();
			texto = Data.getInstance(jm).getString("texto").toString();
			estado = Data.getInstance(jm).getInt("estado").toInt();
			total = Data.getInstance(jm).getInt("total").toInt();
			progreso = Data.getInstance(jm).getInt("progreso").toInt();
			
			last_update = System.currentTimeMillis();
		}
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId_mision() {
		return id_mision;
	}

	public void setId_mision(int id_mision) {
		this.id_mision = id_mision;
	}
	
	public int getTiempo()
	{
		// Stored seconds minus whole seconds elapsed, e.g. 600 set 90 s ago gives 510; it goes
		// negative once the time has run out.
		return (int) (tiempo_restante - ((System.currentTimeMillis() - last_update) / 1000));
	}

	public void setTiempoRestante(int tiempo_restante) {
		// Restamps the start time so getTiempo counts down from the new value.
		last_update = System.currentTimeMillis();
		
		this.tiempo_restante = tiempo_restante;
	}

	public boolean isTutorial() {
		return tutorial;
	}

	public void setTutorial(boolean tutorial) {
		this.tutorial = tutorial;
	}

	public JSONArray getRecompensa() {
		return recompensa;
	}

	public void setRecompensa(JSONArray recompensa) {
		this.recompensa = recompensa;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getTexto() {
		return texto;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public int getEstado() {
		return estado;
	}

	public void setEstado(int estado) {
		this.estado = estado;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getProgreso() {
		return progreso;
	}

	public void setProgreso(int progreso) {
		this.progreso = progreso;
	}
}
