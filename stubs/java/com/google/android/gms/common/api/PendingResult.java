// Stand-in for Google Play services (com.google.android.gms.common.api.PendingResult): the result
// is ready at once and goes to the callback when one is set.
package com.google.android.gms.common.api;

public class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(ResultCallback<R> callback) {
		if (callback != null) callback.onResult(result);
	}
}
