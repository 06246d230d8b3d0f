package com.fennenex.compat;

import android.view.Display;

/**
 * Calls that exist from API 8.
 */
class Api8 {
	static int Display_getRotation(Display me) {
		return me.getRotation();
	}
}
