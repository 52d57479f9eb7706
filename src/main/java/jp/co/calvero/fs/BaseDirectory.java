/*
 * Entries are walked as a chain: getHead first, then getNext on each entry until it gives null.
 */
package jp.co.calvero.fs;

/***
 * An open directory of a volume: its entries as a list, and what they open.
 */
public interface BaseDirectory {
	BaseDirEntryInfo getHead();
	BaseDirEntryInfo getNext(BaseDirEntryInfo curInfo);
	/***
	 * The directory of info as the status object.
	 */
	ScsiFsStatus getSubDirectory(BaseDirEntryInfo info);
	/***
	 * The opened BaseFile of info as the status object.
	 */
	ScsiFsStatus openFile(BaseDirEntryInfo info);
}
