// Stand-in for the ntfs3g native library (the NTFS driver behind jp.co.calvero.fs.ntfs3g): it mounts nothing.
package com.priravel.dvdplayer.host;

import jp.co.calvero.fs.ntfs3g;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The natives the Java side can reach: init refuses every volume, so the others wait on a handle never given. */
@Implements(ntfs3g.class)
public class ShadowNtfs3g {
	@Implementation
	protected long init(ntfs3g.Transactor tr) {
		return 0;
	}

	@Implementation
	protected static void setlog(String log) {
	}
}
