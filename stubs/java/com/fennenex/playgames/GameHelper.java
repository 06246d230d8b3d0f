// Stand-in for the Play Games sign-in helper (GameHelper of Google's BaseGameUtils, with the
// project's setListener): the services are there and sign-in succeeds when the user asks. A silent
// sign-in at start succeeds only if the user signed in before and has not signed out.
package com.fennenex.playgames;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
	private static final String PREFS = "GameHelper", KEY_SIGNED_IN = "signed_in";

	public interface GameHelperListener {
		void onSignInSucceeded();
		void onSignInFailed();
	}

	private final SharedPreferences prefs;
	private final GoogleApiClient apiClient = new GoogleApiClient();
	private GameHelperListener listener;
	private boolean connectOnStart = true;
	private boolean signedIn = false;

	public GameHelper(Activity activity, int clientsToUse) {
		prefs = activity.getApplicationContext().getSharedPreferences(PREFS, 0);
	}

	public void enableDebugLog(boolean enabled) {}

	public void setConnectOnStart(boolean connectOnStart) {
		this.connectOnStart = connectOnStart;
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
	}

	public void setListener(GameHelperListener listener) {
		this.listener = listener;
	}

	public void onStart(Activity activity) {
		if (!connectOnStart || signedIn) return;
		if (prefs.getBoolean(KEY_SIGNED_IN, false)) {
			signedIn = true;
			if (listener != null) listener.onSignInSucceeded();
		} else if (listener != null) {
			listener.onSignInFailed();
		}
	}

	public void onStop() {}

	public void onActivityResult(int requestCode, int responseCode, Intent intent) {}

	public boolean isSignedIn() {
		return signedIn;
	}

	public void beginUserInitiatedSignIn() {
		signedIn = true;
		prefs.edit().putBoolean(KEY_SIGNED_IN, true).commit();
		if (listener != null) listener.onSignInSucceeded();
	}

	public void signOut() {
		signedIn = false;
		prefs.edit().putBoolean(KEY_SIGNED_IN, false).commit();
	}

	public GoogleApiClient getApiClient() {
		return apiClient;
	}
}
