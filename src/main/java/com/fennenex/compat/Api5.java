/*
 * Static wrappers that pass their arguments unchanged to two platform methods on the given
 * Activity or ScrollView.
 */
package com.fennenex.compat;

import android.app.Activity;
import android.widget.ScrollView;

/**
 * Calls that exist from API 5.
 */
class Api5 {
	static void Activity_overridePendingTransition(Activity me, int enterAnim, int exitAnim) {
		me.overridePendingTransition(enterAnim, exitAnim);
	}
	
	static void ScrollView_setScrollbarFadingEnabled(ScrollView me, boolean fadeScrollbars) {
		me.setScrollbarFadingEnabled(fadeScrollbars);
	}
}
