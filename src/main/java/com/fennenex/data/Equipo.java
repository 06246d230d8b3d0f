/*
 * Plain mutable holder for a team's id, name and two flags.
 */
package com.fennenex.data;

public class Equipo
{
	public int id;
	public String nombre;
	public boolean activo;
	public boolean corporativo;
}
