/*
 * Filled in by ExFatDirectory.open from a file entry set, and chained through m_next within one
 * directory. The is* methods test bits of the 16-bit FileAttributes word.
 */
package jp.co.calvero.fs;

/***
 * An entry of an exFAT directory (a file entry set).
 */
public class ExFatDirEntryInfo implements BaseDirEntryInfo {
	public int				m_clusterFirst;
	String					m_name;
	int					m_attr;
	long					m_fileSize;
	boolean				m_noFatChain;	///< the clusters follow each other; the FAT is not used
	DateTimeInfo			m_dateTimeLastModified;
	ExFatDirEntryInfo		m_next;

	public String getName() { return m_name; }
	public boolean isDirectory() { return (m_attr & 0x10) != 0; }
	public boolean isReadOnly() { return (m_attr & 0x01) != 0; }
	public boolean isHidden() { return (m_attr & 0x02) != 0; }
	public DateTimeInfo getDateTimeLastModified() { return m_dateTimeLastModified; }
	public long getFileSize() { return m_fileSize; }
}
