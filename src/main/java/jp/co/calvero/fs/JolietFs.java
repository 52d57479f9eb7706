/*
 * Mounts an ISO 9660 volume. init scans the volume descriptors, keeps the root record, block count
 * and label of the chosen one, and opens a JolietDirectory on that root, whose status it returns.
 * m_joliet tells the directory code which name encoding to use. The TransferSetting flags are
 * exposed for the raw-sector views that readSector2352 serves.
 */
package jp.co.calvero.fs;

import java.nio.charset.Charset;

/***
 * ISO 9660 file system, with the Joliet names when the disc has a Joliet supplementary volume
 * descriptor. Read only; 2048-byte logical blocks, which must be the device sectors.
 */
public class JolietFs extends ScsiFs {
	boolean					m_joliet;	///< names are UTF-16BE (Joliet), else MS932
	private JolietDirectory	m_root;
	private int				m_volumeBlocks;
	private String			m_label;

	public JolietFs(ScsiDisk dev, long ofs, long size) {
		super(dev, ofs, size);
	}

	/***
	 * Reads the volume descriptors from sector 16 up to the terminator and opens the root
	 * directory of the Joliet descriptor, else of the primary one.
	 *
	 * @return 0, or 16 when the volume is not ISO 9660
	 */
	public ScsiFsStatus init() {
		byte[] vd = new byte[getSectorSize()];
		byte[] root = null;
		// Scanning stops at a read error, at a sector lacking the CD001 identifier, or after the
		// type 255 terminator.
		for (long lba = 16; readSector(lba, 1, vd).isSuccess() && ByteArray.memcmp(vd, 1, "CD001", 5) == 0; lba++) {
			int type = vd[0] & 0xff;
			// A supplementary descriptor counts as Joliet only with one of the three escape
			// sequences at byte 88. It wins over the primary in either order, because the primary
			// is taken only while nothing is chosen.
			boolean joliet = type == 2 && vd[88] == '%' && vd[89] == '/' && (vd[90] == '@' || vd[90] == 'C' || vd[90] == 'E');
			if ((type == 1 && root == null) || joliet) {
				root = new byte[34];
				// The 34-byte root directory record sits at byte 156; only the little-endian
				// halves of the both-endian fields are read: the block count at 80, and extent and
				// length at 2 and 10 of the record.
				ByteArray.memcpy(root, 0, vd, 156, 34);
				m_volumeBlocks = Endian.getDwordAsLE(vd, 80);
				m_label = new String(vd, 40, 32, Charset.forName(joliet ? "UTF-16BE" : "US-ASCII")).trim();
				m_joliet = joliet;
			}
			if (type == 255) break;
		}
		if (root == null) return new ScsiFsStatus(16);

		JolietDirEntryInfo info = new JolietDirEntryInfo();
		info.m_ExtLocation = Endian.getDwordAsLE(root, 2) & 0xffffffffL;
		info.m_ExtLength = Endian.getDwordAsLE(root, 10);
		m_root = new JolietDirectory(this, null);
		return m_root.open(info);
	}

	public JolietDirectory getRootDirectory() {
		return m_root;
	}

	/***
	 * Raw 2352-byte CD sectors (READ CD).
	 */
	public ScsiFsStatus readSector2352(long lba, int count, BytePtr dst) {
		// Adds the volume offset itself and calls the device's READ CD directly.
		return m_dev.readCd(m_ofs + lba, count, dst.m_buf, dst.m_ofs);
	}

	public boolean canRipping() { return TransferSetting.ripping; }
	public boolean isCdBridge() { return TransferSetting.cd_bridge; }
	public boolean isVcdExtChange() { return TransferSetting.vcd_ext_change; }
	public boolean isOffsetClearable() { return TransferSetting.offset_clearable; }

	public int getClusterSize() {
		return getSectorSize();
	}

	/***
	 * The volume space size in blocks.
	 */
	public ScsiFsStatus getTotalClusters() {
		ScsiFsStatus status = new ScsiFsStatus(0);
		status.setReturnValue(m_volumeBlocks);
		return status;
	}

	/***
	 * Always none free: the volume is read only.
	 */
	public ScsiFsStatus getFreeClusters(boolean force) {
		return new ScsiFsStatus(0);
	}

	public ScsiFsStatus flush() {
		return new ScsiFsStatus(0);
	}

	public ScsiFsStatus getVolumeLabel() {
		ScsiFsStatus status = new ScsiFsStatus(0);
		status.setObject(m_label);
		return status;
	}
}
