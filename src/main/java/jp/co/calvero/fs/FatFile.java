/*
 * Reads a file's bytes by following its clusters through FatFs or ExFatFs, whichever the volume
 * is, copying from one cluster at a time held in m_buf. The chain index last reached is kept so
 * sequential reads do not walk the chain from its start again. chainLength reuses the same walk to
 * count clusters for FatDirectory.
 */
package jp.co.calvero.fs;

/***
 * A file of a FAT or exFAT volume, read along its cluster chain (or, for an exFAT file marked
 * NoFatChain, its run of clusters). Writing is not supported here.
 */
class FatFile implements BaseFile {
	private ScsiFs	m_fs;
	private int		m_first;
	private long	m_size;
	private boolean	m_contiguous;
	private long	m_pos;
	private int		m_clusIdx = -1;	///< index in the chain of m_clus
	private int		m_clus;
	private byte[]	m_buf;

	FatFile(ScsiFs fs, int first, long size, boolean contiguous) {
		m_fs = fs;
		m_first = first;
		m_size = size;
		m_contiguous = contiguous;
		m_buf = new byte[fs.getClusterSize()];
	}

	private boolean valid(int cluster) {
		return m_fs instanceof FatFs ? ((FatFs)m_fs).isValidClusterNumber(cluster) : ((ExFatFs)m_fs).isValidClusterNumber(cluster);
	}

	private int next(int cluster) {
		if (m_contiguous) return cluster + 1;
		return m_fs instanceof FatFs ? ((FatFs)m_fs).getNextClusterNumber(cluster) : ((ExFatFs)m_fs).getNextClusterNumber(cluster);
	}

	/***
	 * The clusters in the chain from first, or -1 when it does not end properly.
	 */
	static int chainLength(ScsiFs fs, int first, int limit) {
		FatFile f = new FatFile(fs, first, 0, false);
		int n = 0;
		for (int c = first; f.valid(c); c = f.next(c)) {
			// More valid clusters than limit can only come from a loop, so the count gives up with
			// -1.
			if (++n > limit) return -1;
		}
		return n;
	}

	public ScsiFsStatus read(byte[] buf, int index, int maxLen) {
		// At or past the end gives status 12; maxLen is cut to the bytes left.
		if (m_pos >= m_size) return new ScsiFsStatus(12);
		if (maxLen > m_size - m_pos) maxLen = (int)(m_size - m_pos);
		int csize = m_buf.length;
		int done = 0;
		while (done < maxLen) {
			int idx = (int)(m_pos / csize);
			// A backward seek restarts the walk from m_first; moving forward follows next() from
			// the cluster already reached.
			if (m_clusIdx < 0 || idx < m_clusIdx) {
				m_clusIdx = 0;
				m_clus = m_first;
			}
			for (; m_clusIdx < idx; m_clusIdx++)
				m_clus = next(m_clus);
			if (!valid(m_clus)) return new ScsiFsStatus(10);
			ScsiFsStatus status = m_fs instanceof FatFs ? ((FatFs)m_fs).readCluster(m_clus, m_buf) : ((ExFatFs)m_fs).readCluster(m_clus, m_buf);
			if (!status.isSuccess()) return status;
			// With 4096-byte clusters and m_pos 5000: idx 1, ofs 904, and at most 3192 bytes come
			// from this cluster.
			int ofs = (int)(m_pos % csize);
			int n = Math.min(csize - ofs, maxLen - done);
			ByteArray.memcpy(buf, index + done, m_buf, ofs, n);
			done += n;
			m_pos += n;
		}
		ScsiFsStatus status = new ScsiFsStatus(0);
		status.setReturnValue(done);
		return status;
	}

	public ScsiFsStatus write(byte[] buf, int index, int maxLen) {
		return new ScsiFsStatus(11);
	}

	public long getCurrentPos() {
		return m_pos;
	}

	public long getFileSize() {
		return m_size;
	}

	public void seek(long pos) {
		m_pos = pos;
	}

	public void flush() {
	}
}
