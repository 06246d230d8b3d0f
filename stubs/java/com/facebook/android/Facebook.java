// Stand-in for the old Facebook Android SDK (com.facebook.android.Facebook): authorize signs in one
// stand-in person at once (or, when a test sets cancel, the person cancels the dialog), request("me")
// answers that person's Graph JSON, logout forgets them. Nothing goes to Facebook.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.MalformedURLException;

public class Facebook {
	static final String TOKEN = "stand-in-access-token";
	static final String ME = "{\"id\":\"100000000000001\",\"name\":\"Alex Sample\",\"first_name\":\"Alex\","
			+ "\"last_name\":\"Sample\",\"username\":\"alex.sample\",\"email\":\"alex.sample@example.com\"}";

	/** Set by a test: the stand-in person cancels the dialog. */
	public static boolean cancel = false;

	private String accessToken = null;

	public Facebook(String appId) {}

	/** The stand-in person accepts at once; the listener hears it on the main thread, as after a dialog. */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (cancel) {
					listener.onCancel();
					return;
				}
				accessToken = TOKEN;
				Bundle values = new Bundle();
				values.putString("access_token", TOKEN);
				values.putString("expires_in", "0");
				listener.onComplete(values);
			}
		});
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		if (accessToken != null && "me".equals(graphPath)) return ME;
		return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"An active access token must be used.\"}}";
	}

	public String logout(Context context) throws MalformedURLException, IOException {
		accessToken = null;
		return "true";
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}
}
