// Stand-in for the Google Play licence library's policy: the reasons a licence check gives.
package com.google.android.vending.licensing;

public interface Policy {
	/**
	 * The library's Policy also declares processServerResponse and allowAccess.
	 */
	int LICENSED = 1;
	int NOT_LICENSED = 2;
	int RETRY = 3;
}
