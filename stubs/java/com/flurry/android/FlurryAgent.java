// Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent): only the members the
// app calls; it records nothing and sends nothing.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	private FlurryAgent() {}

	public static void setVersionName(String version) {}
	public static void setContinueSessionMillis(long millis) {}
	public static void setCaptureUncaughtExceptions(boolean capture) {}
	public static void setLogEnabled(boolean enabled) {}
	public static void setUserId(String userId) {}
	public static void onStartSession(Context context, String apiKey) {}
	public static void onEndSession(Context context) {}
	public static void onPageView() {}
	public static void logEvent(String eventId, boolean timed) {}
	public static void endTimedEvent(String eventId) {}
}
