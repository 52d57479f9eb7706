/*
 * The file keeps a current position, set by seek and read by getCurrentPos; results come back as
 * ScsiFsStatus.
 */
package jp.co.calvero.fs;

/***
 * An open file of a volume. read returns the byte count as its return value, and status 12 at
 * the end of the file.
 */
public interface BaseFile {
	ScsiFsStatus read(byte[] buf, int index, int maxLen);
	ScsiFsStatus write(byte[] buf, int index, int maxLen);
	long getCurrentPos();
	long getFileSize();
	void seek(long pos);
	void flush();
}
