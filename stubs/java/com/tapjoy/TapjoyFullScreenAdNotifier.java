// Stand-in for the Tapjoy Connect SDK's full-screen ad callback (com.tapjoy.TapjoyFullScreenAdNotifier).
package com.tapjoy;

public interface TapjoyFullScreenAdNotifier {
	void getFullScreenAdResponse();
	void getFullScreenAdResponseFailed(int error);
}
