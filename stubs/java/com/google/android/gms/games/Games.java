// Stand-in for Google Play games services (com.google.android.gms.games.Games): its Leaderboards
// and Achievements entry points. Progress is taken and forgotten; the achievements screen is an
// intent nothing answers.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
	public static final com.google.android.gms.games.leaderboard.Leaderboards Leaderboards = new com.google.android.gms.games.leaderboard.Leaderboards();
	public static final Achievements Achievements = new Achievements();

	private Games() {}

	public static class Achievements {
		public void increment(GoogleApiClient client, String id, int numSteps) {}
		public void setSteps(GoogleApiClient client, String id, int numSteps) {}
		public void unlock(GoogleApiClient client, String id) {}

		public Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
		}
	}
}
