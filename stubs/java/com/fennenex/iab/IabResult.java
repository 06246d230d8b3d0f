// Stand-in for Google Play In-app Billing v3 (IabResult of Google's "TrivialDrive" sample): a
// response code and its message.
package com.fennenex.iab;

public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
