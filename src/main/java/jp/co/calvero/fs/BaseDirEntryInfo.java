/*
 * The facts a directory listing gives for each entry, read only through getters.
 */
package jp.co.calvero.fs;

/***
 * One entry of a directory. Implementations copy themselves with Object.clone().
 */
public interface BaseDirEntryInfo extends Cloneable {
	String getName();
	boolean isDirectory();
	boolean isReadOnly();
	boolean isHidden();
	DateTimeInfo getDateTimeLastModified();
	long getFileSize();
}
