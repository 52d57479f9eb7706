/*
 * Bytes are masked before shifting, so sign extension never reaches the higher bits; the setters
 * store the low bytes of v.
 */
package jp.co.calvero.fs;

/***
 * Little-endian fields in byte arrays. Bytes and words are read unsigned; a dword comes back as
 * an int holding its 32 bits.
 */
public class Endian {
	public static int getByteAsLE(byte[] b, int ofs) {
		return b[ofs] & 0xff;
	}

	public static int getWordAsLE(byte[] b, int ofs) {
		return (b[ofs] & 0xff) | ((b[ofs + 1] & 0xff) << 8);
	}

	public static int getDwordAsLE(byte[] b, int ofs) {
		return getWordAsLE(b, ofs) | (getWordAsLE(b, ofs + 2) << 16);
	}

	public static long getQwordAsLE(byte[] b, int ofs) {
		// The low dword is masked before joining, or a set top bit would fill the high half with
		// ones. For example, FF FF FF FF 00 00 00 00 gives 4294967295.
		return (getDwordAsLE(b, ofs) & 0xffffffffL) | ((long)getDwordAsLE(b, ofs + 4) << 32);
	}

	public static void setByteAsLE(byte[] b, int ofs, int v) {
		b[ofs] = (byte)v;
	}

	public static void setWordAsLE(byte[] b, int ofs, int v) {
		b[ofs] = (byte)v;
		b[ofs + 1] = (byte)(v >> 8);
	}

	public static void setDwordAsLE(byte[] b, int ofs, int v) {
		setWordAsLE(b, ofs, v);
		setWordAsLE(b, ofs + 2, v >> 16);
	}
}
