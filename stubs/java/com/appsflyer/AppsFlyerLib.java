// Stand-in for the old AppsFlyer Android SDK (com.appsflyer.AppsFlyerLib, static API): only the
// members the app calls; it tracks nothing and sends nothing.
package com.appsflyer;

import android.content.Context;

public final class AppsFlyerLib {
	private AppsFlyerLib() {}

	public static void setAppsFlyerKey(String key) {}
	public static void setCurrencyCode(String currencyCode) {}
	public static void setAppId(String appId) {}
	public static void setAppUserId(String userId) {}
	public static void sendTracking(Context context) {}
	public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {}
}
