/*
 * Wraps System.arraycopy and Arrays.fill in memcpy and memclr form, with the destination before
 * the source, and compares bytes as unsigned values the way C memcmp does.
 */
package jp.co.calvero.fs;

import java.util.Arrays;

/***
 * C-style helpers on byte arrays; the destination comes first.
 */
public class ByteArray {
	public static void memcpy(byte[] dst, int dOfs, byte[] src, int sOfs, int len) {
		System.arraycopy(src, sOfs, dst, dOfs, len);
	}

	public static void memcpy(byte[] dst, byte[] src, int len) {
		System.arraycopy(src, 0, dst, 0, len);
	}

	public static void memcpy(BytePtr dst, byte[] src, int len) {
		System.arraycopy(src, 0, dst.m_buf, dst.m_ofs, len);
	}

	public static void memcpy(byte[] dst, BytePtr src, int len) {
		System.arraycopy(src.m_buf, src.m_ofs, dst, 0, len);
	}

	public static void memclr(byte[] dst) {
		Arrays.fill(dst, (byte)0);
	}

	/***
	 * Compares len bytes of a from ofs with b; 0 when equal.
	 */
	public static int memcmp(byte[] a, int ofs, byte[] b, int len) {
		for (int i = 0; i < len; i++) {
			// Bytes are masked to 0..255, so 0x80 sorts above 0x7F as it does in C.
			int d = (a[ofs + i] & 0xff) - (b[i] & 0xff);
			if (d != 0) return d;
		}
		return 0;
	}

	/***
	 * Compares len bytes of a from ofs with the ASCII characters of s; 0 when equal.
	 */
	public static int memcmp(byte[] a, int ofs, String s, int len) {
		for (int i = 0; i < len; i++) {
			// Past the end of s each character counts as 0, so s = "AB" with len 3 matches A, B
			// and then a zero byte.
			int d = (a[ofs + i] & 0xff) - (i < s.length() ? s.charAt(i) : 0);
			if (d != 0) return d;
		}
		return 0;
	}
}
