// Stand-in for Google Play services (com.google.android.gms.common.api.GoogleApiClient): the
// connection the stand-in GameHelper hands out; it holds nothing.
package com.google.android.gms.common.api;

public class GoogleApiClient {
}
