/*
 * One listed entry of a FAT directory, linked through m_next into the list FatDirectory builds;
 * bits 0x01, 0x02 and 0x10 of the attribute byte answer read-only, hidden and directory.
 */
package jp.co.calvero.fs;

/***
 * An entry of a FAT directory.
 */
public class FatDirEntryInfo implements BaseDirEntryInfo {
	public int			m_StartClusterNumber;
	String				m_name;
	int				m_attr;
	long				m_fileSize;
	DateTimeInfo		m_dateTimeLastModified;
	FatDirEntryInfo	m_next;

	public String getName() { return m_name; }
	public boolean isDirectory() { return (m_attr & 0x10) != 0; }
	public boolean isReadOnly() { return (m_attr & 0x01) != 0; }
	public boolean isHidden() { return (m_attr & 0x02) != 0; }
	public DateTimeInfo getDateTimeLastModified() { return m_dateTimeLastModified; }
	public long getFileSize() { return m_fileSize; }
}
