// Stand-in for the Google Play licence library's obfuscator of stored licence data; nothing is
// stored here.
package com.google.android.vending.licensing;

public class AESObfuscator {
	/**
	 * Ignores its arguments, while the library derives its AES key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
