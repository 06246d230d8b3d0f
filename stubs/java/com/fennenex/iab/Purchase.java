// Stand-in for Google Play In-app Billing v3 (Purchase of Google's "TrivialDrive" sample), with the
// project's own try counter (intentos, setIntentos). The stand-in store makes none.
package com.fennenex.iab;

public class Purchase {
	String mOrderId;
	String mSku;
	String mDeveloperPayload;
	String mOriginalJson;
	String mSignature;
	int intentos = 0;

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public void setIntentos(int intentos) {
		this.intentos = intentos;
	}
}
