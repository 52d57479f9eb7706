/*
 * m_ofs points at the current entry in a buffer holding a whole directory. inc steps 32 bytes, and
 * hasMore checks that a full entry still fits.
 */
package jp.co.calvero.fs;

/***
 * A cursor over the 32-byte entries of an exFAT directory.
 */
public class ExFatDirEnt {
	byte[]	m_buf;
	int		m_ofs;

	public ExFatDirEnt(byte[] buf, int ofs) {
		m_buf = buf;
		m_ofs = ofs;
	}

	public int getEntryType() {
		return m_buf[m_ofs] & 0xff;
	}

	/***
	 * FirstCluster of a stream extension or allocation bitmap entry.
	 */
	public int getFirstCluster() {
		// Offsets 20 and 24 follow the exFAT layout shared by the stream extension and allocation
		// bitmap entries.
		return Endian.getDwordAsLE(m_buf, m_ofs + 20);
	}

	/***
	 * DataLength of a stream extension or allocation bitmap entry.
	 */
	public long getDataLength() {
		return Endian.getQwordAsLE(m_buf, m_ofs + 24);
	}

	/***
	 * Moves to the next entry.
	 */
	public void inc() {
		m_ofs += 32;
	}

	boolean hasMore() {
		return m_ofs + 32 <= m_buf.length;
	}
}
