/*
 * Lists a FAT directory into a singly linked chain of FatDirEntryInfo, then serves navigation and
 * checking from that chain. open reads a subdirectory's whole cluster chain through FatFile, and
 * openRootDirForFat16 reads the fixed FAT12/16 root area; both pass the raw 32-byte entries to
 * listup. getSubDirectory and openFile build a new FatDirectory or FatFile from an entry.
 * repairAll recurses through check, which updates counters and flags that live on the shared
 * FatFs.
 */
package jp.co.calvero.fs;

import java.util.Calendar;

/***
 * A directory of a FAT12/16/32 volume, listed when opened (long names where present). Read only.
 */
public class FatDirectory implements BaseDirectory {
	private FatFs			m_fs;
	private boolean			m_isRoot;
	private FatDirEntryInfo	m_head;
	private String			m_label;

	public FatDirectory(FatFs fs) {
		m_fs = fs;
	}

	public void setIsRoot(boolean isRoot) {
		m_isRoot = isRoot;
	}

	/***
	 * Lists the directory whose cluster chain starts at info.m_StartClusterNumber.
	 */
	public ScsiFsStatus open(FatDirEntryInfo info) {
		// The chain is counted first, bounded by the volume's cluster total, so a looping chain
		// gives -1 instead of running on; -1 or an empty chain gives status 10.
		int n = FatFile.chainLength(m_fs, info.m_StartClusterNumber, m_fs.getTotalClusters().getReturnValue());
		if (n <= 0) return new ScsiFsStatus(10);
		// The buffer holds every cluster, so the FatFile is given this length as its size and
		// reads the chain to its end.
		byte[] buf = new byte[n * m_fs.getClusterSize()];
		ScsiFsStatus status = new FatFile(m_fs, info.m_StartClusterNumber, buf.length, false).read(buf, 0, buf.length);
		if (status.isSuccess()) listup(buf);
		return status;
	}

	/***
	 * Lists the fixed root directory of FAT12/16.
	 */
	public ScsiFsStatus openRootDirForFat16() {
		byte[] buf = m_fs.getRootDirectoryEntryBuffer();
		ScsiFsStatus status = m_fs.readSector(m_fs.getRootDirEntryLBA(), buf.length / m_fs.getSectorSize(), buf);
		if (status.isSuccess()) listup(buf);
		return status;
	}

	private void listup(byte[] buf) {
		FatDirEntryInfo tail = null;
		String lfn = "";
		m_head = null;
		// Per the FAT layout, a first byte of 0 ends the directory, 0xE5 marks a deleted slot,
		// attribute 0x0F a long-name part and 0x08 the volume label; lfn gathers parts until the
		// short entry they belong to, and is cleared by deleted or label slots so stray parts
		// never attach to a later entry.
		for (int i = 0; i < buf.length / 32; i++) {
			VfatDirEnt e = new VfatDirEnt(buf, i);
			if (e.get(0) == 0) break;
			if (e.get(0) == 0xe5) {
				lfn = "";
			} else if (e.getAttr() == 0x0f) {
				// Long-name parts come last part first.
				lfn = ((e.get(0) & 0x40) != 0 ? "" : lfn);
				lfn = e.getLongNamePart() + lfn;
			} else if ((e.getAttr() & 0x08) != 0) {
				m_label = e.getShortName().replace(".", "");
				lfn = "";
			} else {
				FatDirEntryInfo info = new FatDirEntryInfo();
				info.m_name = lfn.length() > 0 ? lfn : e.getShortName();
				lfn = "";
				if (info.m_name.equals(".") || info.m_name.equals("..")) continue;
				info.m_attr = e.getAttr();
				info.m_StartClusterNumber = e.getFirstCluster();
				// Directories report size 0, so check compares their chain only against zero.
				info.m_fileSize = info.isDirectory() ? 0 : e.getFileSize();
				info.m_dateTimeLastModified = dosTime(e.getModified());
				if (tail == null) m_head = info;
				else tail.m_next = info;
				tail = info;
			}
		}
	}

	/***
	 * A FAT/exFAT time stamp: date in the high 16 bits, time in the low 16 bits, local time.
	 */
	static DateTimeInfo dosTime(int dt) {
		Calendar c = Calendar.getInstance();
		c.clear();
		// The month is 1-based on disk and lowered by 1 for Calendar; seconds are stored halved,
		// so a field of 29 gives 58; clear() leaves milliseconds at zero.
		c.set(1980 + ((dt >>> 25) & 0x7f), ((dt >> 21) & 0x0f) - 1, (dt >> 16) & 0x1f, (dt >> 11) & 0x1f, (dt >> 5) & 0x3f, (dt & 0x1f) * 2);
		DateTimeInfo d = new DateTimeInfo();
		d.setJavaTime(c.getTimeInMillis());
		return d;
	}

	/***
	 * The volume label entry of the root directory, as the status object; status 3 when it has
	 * none.
	 */
	public ScsiFsStatus getVolumeLabel() {
		// Any directory's listing sets m_label, but only one marked by setIsRoot reports success;
		// the label, possibly null, is attached either way.
		ScsiFsStatus status = new ScsiFsStatus(m_isRoot && m_label != null ? 0 : 3);
		status.setObject(m_label);
		return status;
	}

	/***
	 * Checks this directory and all below it: every cluster chain must end properly and hold the
	 * entry's size. A fault sets m_repairRequired; it is not mended here, so unless the check is
	 * check-only the result is status 11 and the volume is not marked as checked. Honors
	 * pauseRepair and abortRepair between entries.
	 */
	public ScsiFsStatus repairAll() {
		ScsiFsStatus status = check(1);
		if (status.isSuccess() && m_fs.m_repairRequired && !FatFs.m_repairCheckOnly)
			status.setStatus(11);
		return status;
	}

	private ScsiFsStatus check(int depth) {
		m_fs.m_repairFolders++;
		if (depth > m_fs.m_repairDepth) m_fs.m_repairDepth = depth;
		int total = m_fs.getTotalClusters().getReturnValue();
		for (FatDirEntryInfo i = m_head; i != null && !m_fs.m_repairAbort; i = i.m_next) {
			try {
				// Taking and at once returning the one-permit semaphore blocks here while
				// pauseRepair holds it.
				m_fs.m_repairPause.acquire();
				m_fs.m_repairPause.release();
			} catch (InterruptedException e) {
				return new ScsiFsStatus(1);
			}
			// Start cluster 0 means no chain. A fault is a chain that never ends, one too short
			// for the size (5000 bytes on 4096-byte clusters needs 2 clusters), or a directory
			// without clusters.
			int n = i.m_StartClusterNumber == 0 ? 0 : FatFile.chainLength(m_fs, i.m_StartClusterNumber, total);
			if (n < 0 || (long)n * m_fs.getClusterSize() < i.m_fileSize || (i.isDirectory() && n == 0)) {
				m_fs.m_repairRequired = true;
			} else if (i.isDirectory() && depth < 64) {
				FatDirectory d = new FatDirectory(m_fs);
				ScsiFsStatus status = d.open(i);
				if (status.isSuccess()) status = d.check(depth + 1);
				if (!status.isSuccess()) return status;
			}
		}
		return new ScsiFsStatus(0);
	}

	public BaseDirEntryInfo getHead() {
		return m_head;
	}

	public BaseDirEntryInfo getNext(BaseDirEntryInfo curInfo) {
		return curInfo != null ? ((FatDirEntryInfo)curInfo).m_next : null;
	}

	public ScsiFsStatus getSubDirectory(BaseDirEntryInfo info) {
		FatDirectory d = new FatDirectory(m_fs);
		ScsiFsStatus status = d.open((FatDirEntryInfo)info);
		// The directory is attached even when open failed, so callers must test the status first.
		status.setObject(d);
		return status;
	}

	public ScsiFsStatus openFile(BaseDirEntryInfo info) {
		FatDirEntryInfo f = (FatDirEntryInfo)info;
		ScsiFsStatus status = new ScsiFsStatus(f.isDirectory() ? 8 : 0);
		if (status.isSuccess()) status.setObject(new FatFile(m_fs, f.m_StartClusterNumber, f.m_fileSize, false));
		return status;
	}
}
