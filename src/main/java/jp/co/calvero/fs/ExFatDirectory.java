/*
 * Reads the whole directory into memory through FatFile, then walks its 32-byte entries, building
 * a linked list of entries and keeping any label. The root's size comes from the length of its FAT
 * chain. getSubDirectory and openFile return new objects inside the status.
 */
package jp.co.calvero.fs;

/***
 * A directory of an exFAT volume, listed when opened. Read only.
 */
public class ExFatDirectory implements BaseDirectory {
	private ExFatFs				m_fs;
	private boolean				m_isRoot;
	private ExFatDirEntryInfo	m_head;
	private String				m_label;

	/***
	 * @param parent the directory above, null for the root (the root is told by setIsRoot)
	 */
	public ExFatDirectory(ExFatFs fs, ExFatDirectory parent) {
		m_fs = fs;
	}

	public void setIsRoot(boolean isRoot) {
		m_isRoot = isRoot;
	}

	/***
	 * Lists the directory starting at info.m_clusterFirst: the FAT chain for the root, else its
	 * length and NoFatChain flag.
	 */
	public ScsiFsStatus open(ExFatDirEntryInfo info) {
		long size = info.m_fileSize;
		if (m_isRoot) {
			// Example: a 3-cluster chain with 4096-byte clusters gives a 12288-byte buffer; a
			// length of 0 or less gives status 10.
			int n = FatFile.chainLength(m_fs, info.m_clusterFirst, m_fs.getTotalClusters().getReturnValue());
			if (n <= 0) return new ScsiFsStatus(10);
			size = (long)n * m_fs.getClusterSize();
		}
		byte[] buf = new byte[(int)size];
		// NoFatChain is never used for the root, so the root is always read along the FAT chain.
		ScsiFsStatus status = new FatFile(m_fs, info.m_clusterFirst, size, info.m_noFatChain && !m_isRoot).read(buf, 0, buf.length);
		if (!status.isSuccess()) return status;

		ExFatDirEntryInfo tail = null;
		// Stops at the first entry of type 0, the end-of-directory marker, or when no whole entry
		// is left.
		for (ExFatDirEnt e = new ExFatDirEnt(buf, 0); e.hasMore() && e.getEntryType() != 0; e.inc()) {
			int ofs = e.m_ofs;
			if (e.getEntryType() == 0x83) {
				// Byte 1 is the label length in characters, capped at 11, with two UTF-16LE bytes
				// per character.
				m_label = new String(buf, ofs + 2, Math.min(buf[ofs + 1], 11) * 2, java.nio.charset.StandardCharsets.UTF_16LE);
			} else if (e.getEntryType() == 0x85) {
				// File entry, then its stream extension (0xC0) and name entries (0xC1).
				int count = buf[ofs + 1] & 0xff;
				ExFatDirEntryInfo entry = new ExFatDirEntryInfo();
				entry.m_attr = Endian.getWordAsLE(buf, ofs + 4);
				// Offset 12 holds the last-modified timestamp in the DOS form that dosTime
				// decodes.
				entry.m_dateTimeLastModified = FatDirectory.dosTime(Endian.getDwordAsLE(buf, ofs + 12));
				StringBuilder name = new StringBuilder();
				int len = 0;
				// count is the number of secondary entries; the inner loop moves e past them, so
				// the outer inc reaches the next set.
				for (int k = 0; k < count && e.hasMore(); k++) {
					e.inc();
					int o = e.m_ofs;
					if (e.getEntryType() == 0xc0) {
						// Bit 1 of the flags is NoFatChain; byte 3 is the name length in
						// characters.
						entry.m_noFatChain = (buf[o + 1] & 0x02) != 0;
						len = buf[o + 3] & 0xff;
						entry.m_clusterFirst = e.getFirstCluster();
						entry.m_fileSize = e.getDataLength();
					} else if (e.getEntryType() == 0xc1) {
						// Each name entry holds 15 characters, 30 bytes from offset 2.
						name.append(new String(buf, o + 2, 30, java.nio.charset.StandardCharsets.UTF_16LE));
					}
				}
				// Cut to the stream extension's length: a 20-character name fills two name
				// entries, 30 characters, and is cut back to 20.
				entry.m_name = name.substring(0, Math.min(len, name.length()));
				if (tail == null) m_head = entry;
				else tail.m_next = entry;
				tail = entry;
			}
		}
		return status;
	}

	/***
	 * The volume label entry of the root directory, as the status object; status 3 when it has
	 * none.
	 */
	public ScsiFsStatus getVolumeLabel() {
		ScsiFsStatus status = new ScsiFsStatus(m_isRoot && m_label != null ? 0 : 3);
		status.setObject(m_label);
		return status;
	}

	public BaseDirEntryInfo getHead() {
		return m_head;
	}

	public BaseDirEntryInfo getNext(BaseDirEntryInfo curInfo) {
		return curInfo != null ? ((ExFatDirEntryInfo)curInfo).m_next : null;
	}

	public ScsiFsStatus getSubDirectory(BaseDirEntryInfo info) {
		ExFatDirectory d = new ExFatDirectory(m_fs, this);
		ScsiFsStatus status = d.open((ExFatDirEntryInfo)info);
		status.setObject(d);
		return status;
	}

	public ScsiFsStatus openFile(BaseDirEntryInfo info) {
		ExFatDirEntryInfo f = (ExFatDirEntryInfo)info;
		// A directory cannot be opened as a file: status 8 and no object.
		ScsiFsStatus status = new ScsiFsStatus(f.isDirectory() ? 8 : 0);
		if (status.isSuccess()) status.setObject(new FatFile(m_fs, f.m_clusterFirst, f.m_fileSize, f.m_noFatChain));
		return status;
	}
}
