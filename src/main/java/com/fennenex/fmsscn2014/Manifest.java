package com.fennenex.fmsscn2014;

/**
 * The permission name is the package name plus ".permission.C2D_MESSAGE", the form GCM uses.
 */
public final class Manifest
{
	/** Permisos */
	public static final class permission
	{
		/** Permiso C2D_MESSAGE de la aplicación */
		public static final String C2D_MESSAGE = "com.fennenex.fmsscn2014.permission.C2D_MESSAGE";
	}
}
