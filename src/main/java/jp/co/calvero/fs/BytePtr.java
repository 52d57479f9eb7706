/*
 * Package-private fields, read by ByteArray.memcpy to copy to or from the offset.
 */
package jp.co.calvero.fs;

/***
 * A byte array with a start offset, as a C pointer into a buffer.
 */
public class BytePtr {
	byte[]	m_buf;
	int		m_ofs;

	public BytePtr(byte[] buf, int ofs) {
		m_buf = buf;
		m_ofs = ofs;
	}
}
