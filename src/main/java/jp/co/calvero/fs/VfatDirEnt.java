/*
 * Reads the fields of one directory entry straight from a shared buffer. The constructor only
 * fixes where the entry starts, and each getter decodes little-endian bytes at a fixed place
 * within it.
 */
package jp.co.calvero.fs;

import java.nio.charset.Charset;

/***
 * A view of one 32-byte FAT directory entry (short name or long-name part).
 */
public class VfatDirEnt {
	private byte[]	m_buf;
	private int		m_ofs;

	public VfatDirEnt(byte[] buf, int entryIndex) {
		m_buf = buf;
		// Entry n starts at byte n * 32, so entry 3 starts at byte 96. Only the reference is kept,
		// so later changes to buf show through.
		m_ofs = entryIndex * 32;
	}

	int get(int i) {
		return m_buf[m_ofs + i] & 0xff;
	}

	int getAttr() {
		return get(11);
	}

	int getFirstCluster() {
		// The high cluster word is at 20 and the low one at 26, so words 0x0001 and 0x0002 give
		// cluster 0x10002.
		return (Endian.getWordAsLE(m_buf, m_ofs + 20) << 16) | Endian.getWordAsLE(m_buf, m_ofs + 26);
	}

	long getFileSize() {
		return Endian.getDwordAsLE(m_buf, m_ofs + 28) & 0xffffffffL;
	}

	/***
	 * Modification date (high 16 bits) and time (low 16 bits).
	 */
	int getModified() {
		return Endian.getDwordAsLE(m_buf, m_ofs + 22);
	}

	/***
	 * The 8.3 name, lower-cased where byte 12 says so.
	 */
	String getShortName() {
		byte[] b = new byte[11];
		ByteArray.memcpy(b, 0, m_buf, m_ofs, 11);
		// A leading 0x05 stands for 0xE5, the byte that would otherwise mark the entry as deleted.
		if (b[0] == 0x05) b[0] = (byte)0xe5;
		Charset cs = Charset.forName("MS932");
		String base = new String(b, 0, 8, cs).trim();
		String ext = new String(b, 8, 3, cs).trim();
		if ((get(12) & 0x08) != 0) base = base.toLowerCase();
		if ((get(12) & 0x10) != 0) ext = ext.toLowerCase();
		return ext.length() == 0 ? base : base + "." + ext;
	}

	/***
	 * The up to 13 characters of a long-name entry.
	 */
	String getLongNamePart() {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < 32; i += 2) {
			// Characters sit at bytes 1-10, 14-25 and 28-31, so the jumps step over the fields
			// between them. A zero character ends the name early.
			if (i == 11) i = 14;
			if (i == 26) i = 28;
			char c = (char)Endian.getWordAsLE(m_buf, m_ofs + i);
			if (c == 0) break;
			sb.append(c);
		}
		return sb.toString();
	}
}
