// Stand-in for the Google Mobile Ads banner size.
package com.google.android.gms.ads;

public class AdSize {
	/**
	 * Carries no size here, whereas the library's BANNER is 320x50 dp.
	 */
	public static final AdSize BANNER = new AdSize();
}
