// Stand-in for Google Play games services (com.google.android.gms.games.leaderboard.Leaderboards):
// a score is taken and forgotten; the leaderboards screen is an intent nothing answers.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class Leaderboards {
	public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score) {
		return new PendingResult<SubmitScoreResult>(new SubmitScoreResult() {});
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}

	public interface SubmitScoreResult {
	}
}
