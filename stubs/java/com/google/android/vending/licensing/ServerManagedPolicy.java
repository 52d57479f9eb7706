// Stand-in for the Google Play licence library's policy that keeps the server's answers; nothing
// is kept here, since the stand-in checker never allows.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
	/**
	 * Ignores its arguments, while the library's policy stores the server's answers.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
