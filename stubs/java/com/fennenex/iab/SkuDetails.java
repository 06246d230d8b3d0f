// Stand-in for Google Play In-app Billing v3 (SkuDetails of Google's "TrivialDrive" sample): the
// store's JSON for one SKU. The stand-in store gives none.
package com.fennenex.iab;

public class SkuDetails {
	String mJson;
}
