// Stand-in for the old Facebook Android SDK's dialog error (com.facebook.android.DialogError).
package com.facebook.android;

public class DialogError extends Throwable {
	private static final long serialVersionUID = 1L;
}
