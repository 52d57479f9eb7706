/*
 * Drives a SCSI block device through a ScsiCmd. init probes the device and learns its capacity.
 * read, write and readCd then go through transfer, which builds the command blocks and splits
 * large requests. transfer also checks the calling thread, so a background job holding priority
 * learns through isCanceled that other work used the device.
 */
package jp.co.calvero.fs;

/***
 * A SCSI block device (a USB DVD drive or disk) over a ScsiCmd transport.
 * <p>
 * A background job (the free-cluster scan of FatFs/ExFatFs) brackets its work with
 * acquirePriority/releasePriority; any other thread that reads or writes meanwhile marks it
 * canceled, so that the job gives the device up.
 * </p>
 */
public class ScsiDisk {
	/***
	 * When true, reads and writes go in commands of at most 32 KiB.
	 */
	public static boolean devide32K;

	private ScsiCmd	m_cmd;
	private int		m_sectorSize;
	private long	m_sectors;
	private Thread	m_background;
	private boolean	m_canceled;

	public ScsiDisk(ScsiCmd cmd) {
		m_cmd = cmd;
	}

	/***
	 * INQUIRY, TEST UNIT READY until the medium is ready, then READ CAPACITY(10).
	 *
	 * @return 0 when a medium is ready; 10 when there is none or the device fails
	 */
	public ScsiFsStatus init() {
		byte[] buf = new byte[36];
		if (m_cmd.command(new byte[] { 0x12, 0, 0, 0, 36, 0 }, 6, buf, 0, 36, false) < 0)
			return new ScsiFsStatus(10);
		// Unit attention (a medium was changed) and "becoming ready" are retried; other senses,
		// such as 02/3A (no medium), end it.
		for (int i = 0; m_cmd.command(new byte[6], 6, buf, 0, 0, false) < 0; i++) {
			if (i == 20 || m_cmd.command(new byte[] { 0x03, 0, 0, 0, 18, 0 }, 6, buf, 0, 18, false) < 0)
				return new ScsiFsStatus(10);
			int key = buf[2] & 0x0f;
			if (key != 6 && !(key == 2 && buf[12] == 0x04))
				return new ScsiFsStatus(10);
			try {
				// A unit attention is retried at once; becoming ready (key 2, code 04) waits 250
				// ms first.
				Thread.sleep(key == 6 ? 0 : 250);
			} catch (InterruptedException e) {
				return new ScsiFsStatus(10);
			}
		}
		byte[] cdb = new byte[10];
		cdb[0] = 0x25;
		if (m_cmd.command(cdb, 10, buf, 0, 8, false) != 8)
			return new ScsiFsStatus(10);
		// READ CAPACITY reports the last LBA, so a last LBA of 999 means 1000 sectors; a block
		// length of 0 fails.
		m_sectors = (getBE(buf, 0) & 0xffffffffL) + 1;
		m_sectorSize = getBE(buf, 4);
		return new ScsiFsStatus(m_sectorSize > 0 ? 0 : 10);
	}

	private static int getBE(byte[] b, int ofs) {
		return ((b[ofs] & 0xff) << 24) | ((b[ofs + 1] & 0xff) << 16) | ((b[ofs + 2] & 0xff) << 8) | (b[ofs + 3] & 0xff);
	}

	public int getSectorSize() {
		return m_sectorSize;
	}

	public long getSectorCount() {
		return m_sectors;
	}

	/***
	 * READ(10) of count sectors from lba into buf[ofs].
	 */
	public ScsiFsStatus read(long lba, int count, byte[] buf, int ofs) {
		return transfer(0x28, lba, count, m_sectorSize, buf, ofs, false);
	}

	/***
	 * WRITE(10) of count sectors to lba from buf[ofs].
	 */
	public ScsiFsStatus write(long lba, int count, byte[] buf, int ofs) {
		return transfer(0x2a, lba, count, m_sectorSize, buf, ofs, true);
	}

	/***
	 * READ CD of count raw 2352-byte sectors (sync, headers, user data, EDC/ECC) from lba.
	 */
	public ScsiFsStatus readCd(long lba, int count, byte[] buf, int ofs) {
		return transfer(0xbe, lba, count, 2352, buf, ofs, false);
	}

	private ScsiFsStatus transfer(int op, long lba, int count, int size, byte[] buf, int ofs, boolean write) {
		synchronized (this) {
			if (m_background != null && m_background != Thread.currentThread())
				m_canceled = true;
		}
		// With devide32K, a chunk is 32768 / size sectors: 16 of 2048 bytes or 13 raw ones of
		// 2352, and at least 1. Otherwise it is 0xffff, the most that the 16-bit length of
		// READ(10) and WRITE(10) holds.
		int max = devide32K ? Math.max(1, 32768 / size) : 0xffff;
		while (count > 0) {
			int n = Math.min(count, max);
			byte[] cdb = new byte[op == 0xbe ? 12 : 10];
			cdb[0] = (byte)op;
			// Only the low 32 bits of lba fit the big-endian address in bytes 2 to 5.
			cdb[2] = (byte)(lba >> 24);
			cdb[3] = (byte)(lba >> 16);
			cdb[4] = (byte)(lba >> 8);
			cdb[5] = (byte)lba;
			if (op == 0xbe) {
				// READ CD takes a 24-bit length in bytes 6 to 8; byte 9 picks which parts of each
				// raw sector are returned.
				cdb[6] = (byte)(n >> 16);
				cdb[9] = (byte)0xf8;
			}
			cdb[7] = (byte)(n >> 8);
			cdb[8] = (byte)n;
			// Anything but the full byte count fails; chunks already moved stay moved.
			if (m_cmd.command(cdb, cdb.length, buf, ofs, n * size, write) != n * size)
				return new ScsiFsStatus(write ? 11 : 10);
			lba += n;
			ofs += n * size;
			count -= n;
		}
		return new ScsiFsStatus(0);
	}

	/***
	 * The calling thread starts a background job; it is not canceled yet.
	 */
	public synchronized void acquirePriority() {
		m_background = Thread.currentThread();
		m_canceled = false;
	}

	public synchronized void releasePriority() {
		m_background = null;
	}

	synchronized boolean isCanceled() {
		return m_canceled;
	}

	synchronized void clearCanceled() {
		m_canceled = false;
	}
}
