package com.fennenex.compat;

import android.view.Display;

/**
 * Calls as they stand from API 3.
 */
class Api3 {
	@SuppressWarnings("deprecation")
	static int Display_getRotation(Display me) {
		return me.getOrientation();
	}
}
