// Stand-in for the GameAnalytics v1 Android SDK (com.gameanalytics.android.GameAnalytics): only
// the members the app calls; it records nothing and sends nothing.
package com.gameanalytics.android;

import android.content.Context;

public final class GameAnalytics {
	private GameAnalytics() {}

	public static void initialise(Context context, String secretKey, String gameKey) {}
	public static void setDebugLogLevel(int level) {}
	public static void startSession(Context context) {}
	public static void stopSession() {}
	public static void newUserEvent(String eventId, char gender, int birthYear, int friendCount) {}
	public static void newDesignEvent(String eventId, float value) {}
	public static void newDesignEvent(String eventId, float value, String area, float x, float y, float z) {}
	public static void newBusinessEvent(String eventId, String currency, int amount, String area, float x, float y, float z) {}
}
