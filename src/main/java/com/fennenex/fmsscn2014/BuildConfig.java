package com.fennenex.fmsscn2014;

public final class BuildConfig
{
	/** Indica si la compilación es de depuración.*/
	public static final boolean DEBUG = false;
}
