// Stand-in for the old Chartboost Android SDK (com.chartboost.sdk.Chartboost): the shared instance,
// its set-up with the app id and signature, and showInterstitial, which shows no ad.
package com.chartboost.sdk;

import android.app.Activity;

public final class Chartboost {
	private static final Chartboost shared = new Chartboost();

	private Chartboost() {}

	public static Chartboost sharedChartboost() {
		return shared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {}

	public void showInterstitial(String location) {}
}
