/*
 * Holds the device, the volume's start and length in sectors, and the written flag that every file
 * system here shares. All sector I/O goes through access, which bounds-checks against the volume
 * and shifts by m_ofs before calling the ScsiDisk. Subclasses supply init, the root directory, the
 * sizes, the label and flush; close calls flush only when setWA was called since the last close or
 * purge.
 */
package jp.co.calvero.fs;

/***
 * Base of the file systems on a ScsiDisk. Sector numbers are relative to the volume, which starts
 * m_ofs sectors into the device.
 */
public abstract class ScsiFs {
	protected ScsiDisk	m_dev;
	/***
	 * 0 unknown, 1 FAT12, 2 FAT16, 3 FAT32, 4 exFAT.
	 */
	protected int		m_FsMode;
	protected long		m_ofs;
	protected long		m_size;
	private boolean	m_wa;

	public ScsiFs(ScsiDisk dev) {
		this(dev, 0, 0);
	}

	/***
	 * @param ofs the volume's first device sector
	 * @param size the volume's length in sectors, 0 for up to the end of the device
	 */
	public ScsiFs(ScsiDisk dev, long ofs, long size) {
		m_dev = dev;
		m_ofs = ofs;
		m_size = size;
	}

	public boolean isFAT12() { return m_FsMode == 1; }
	public boolean isFAT16() { return m_FsMode == 2; }
	public boolean isFAT32() { return m_FsMode == 3; }
	public boolean isFAT() { return m_FsMode >= 1 && m_FsMode <= 3; }
	public boolean isEXFAT() { return m_FsMode == 4; }

	public int getSectorSize() {
		return m_dev.getSectorSize();
	}

	private ScsiFsStatus access(long lba, int count, byte[] buf, int ofs, boolean write) {
		// With size 0, only negative LBAs are refused; with size 100, lba 99 and count 2 end past
		// the volume and fail with 10, or with 11 for a write.
		if (lba < 0 || (m_size != 0 && lba + count > m_size))
			return new ScsiFsStatus(write ? 11 : 10);
		// The device sees m_ofs + lba, so volume sector 0 is device sector m_ofs.
		return write ? m_dev.write(m_ofs + lba, count, buf, ofs) : m_dev.read(m_ofs + lba, count, buf, ofs);
	}

	public ScsiFsStatus readSector(long lba, int count, byte[] dst) {
		return access(lba, count, dst, 0, false);
	}

	public ScsiFsStatus readSector(long lba, int count, BytePtr dst) {
		return access(lba, count, dst.m_buf, dst.m_ofs, false);
	}

	/***
	 * The form FatFs/ExFatFs use for FAT-table sectors; fat makes no difference to the transfer.
	 */
	public ScsiFsStatus readSector(long lba, int count, byte[] dst, int dstOfs, boolean fat) {
		return access(lba, count, dst, dstOfs, false);
	}

	public ScsiFsStatus writeSector(long lba, int count, byte[] src) {
		return access(lba, count, src, 0, true);
	}

	public ScsiFsStatus writeSector(long lba, int count, BytePtr src) {
		return access(lba, count, src.m_buf, src.m_ofs, true);
	}

	public ScsiFsStatus writeSector(long lba, int count, byte[] src, int srcOfs, boolean fat) {
		return access(lba, count, src, srcOfs, true);
	}

	/***
	 * Marks the volume written; close() then flushes it. It does not flush here, because callers
	 * hold the cache semaphores that flush() takes.
	 */
	public void setWA() {
		m_wa = true;
	}

	/***
	 * True once another thread used the device while a background job held its priority.
	 */
	public boolean isCanceled() {
		// The flag lives on the ScsiDisk, so every volume on the same device sees it.
		return m_dev.isCanceled();
	}

	public void clearCanceled() {
		m_dev.clearCanceled();
	}

	/***
	 * Ends use of the volume, writing back what setWA marked. Safe on a volume whose init failed.
	 */
	public void close() {
		if (m_wa) {
			// The flag is cleared before flush, so a second close does not flush again.
			m_wa = false;
			flush();
		}
	}

	/***
	 * Ends use of the volume, dropping unwritten changes.
	 */
	public void purge() {
		m_wa = false;
	}

	public abstract BaseDirectory getRootDirectory();
	public abstract int getClusterSize();
	public abstract ScsiFsStatus getTotalClusters();
	public abstract ScsiFsStatus getFreeClusters(boolean force);
	public abstract ScsiFsStatus flush();
	public abstract ScsiFsStatus init();
	public abstract ScsiFsStatus getVolumeLabel();
}
