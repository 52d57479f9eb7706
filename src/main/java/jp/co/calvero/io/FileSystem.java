/*
 * Records where a File lies and, only for a mounted volume, carries the ScsiFs that answers it.
 * File creates one per mounted volume and one per web, SMB or unmounted path.
 */
package jp.co.calvero.io;

import jp.co.calvero.fs.ScsiFs;

/***
 * What a File lies on: a mounted volume (KNOWN), a WebDAV server, an SMB share, or nothing
 * known (a volume path with nothing mounted there).
 */
public class FileSystem {
	static final int UNKNOWN = 0;
	static final int KNOWN = 1;
	static final int WEBDAV = 2;
	static final int SMB = 3;

	private int		m_kind;
	private ScsiFs	m_fs;

	FileSystem(int kind, ScsiFs fs) {
		m_kind = kind;
		m_fs = fs;
	}

	public boolean isKNOWN() { return m_kind == KNOWN; }
	public boolean isWEBDAV() { return m_kind == WEBDAV; }
	public boolean isSMB() { return m_kind == SMB; }

	public ScsiFs getFs() {
		return m_fs;
	}
}
