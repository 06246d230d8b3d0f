// Stand-in for the Tapjoy Connect SDK (com.tapjoy.TapjoyConnect): only the members the app calls.
// It connects to nothing, shows no offer wall and has no full-screen ad to give.
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public final class TapjoyConnect {
	private static TapjoyConnect instance = null;

	private TapjoyConnect() {}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		requestTapjoyConnect(context, appId, secretKey, null);
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey, Hashtable<String, Object> flags) {
		if (instance == null) instance = new TapjoyConnect();
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setUserID(String userId) {}

	public void showOffers() {}

	/** No ad is ever available: the notifier is told so at once. */
	public void getFullScreenAd(TapjoyFullScreenAdNotifier notifier) {
		notifier.getFullScreenAdResponseFailed(0);
	}

	public void showFullScreenAd() {}
}
