/*
 * Reads one file of a disc image opened through JolietDirectory and keeps a byte position in
 * m_curPos. open binds the object to an entry and increments the entry's m_open count, which close
 * decrements. read serves a request in up to three steps: a partial first sector through a
 * temporary buffer, a run of whole sectors read straight into the caller's buffer, and a partial
 * last sector. Entries flagged m_2352 go through read2352 instead, which uses 2352-byte sectors
 * and, for m_riff entries, serves a generated 44-byte RIFF header before the sector data.
 */
package jp.co.calvero.fs;

public class JolietFile implements BaseFile {
	private boolean	m_isOpened;
	private JolietFs	m_fs;
	
	/**
	 * Position in the reported file, so for RIFF entries positions 0 to 43 lie in the header.
	 */
	private long					m_curPos;
	private JolietDirectory			m_dir;
	private JolietDirEntryInfo		m_info;

	public boolean isOpened() {
		return m_isOpened;
	}
	
	/**
	 * Status 3 when dir has no entry of that name, compared ignoring case.
	 */
	public ScsiFsStatus open(JolietDirectory dir, String filename) {
		JolietDirEntryInfo info = dir.searchInfo(filename);
		if (info == null) return new ScsiFsStatus(3);
		return open(dir, info);
	}
	
	public ScsiFsStatus open(JolietDirectory dir, JolietDirEntryInfo info) {
		// close runs first so a reopened object gives back the previous entry's m_open count.
		close();
		m_dir  = dir;
		m_fs = dir.getFileSystem();
		m_info = info;
		m_curPos = 0L;
		m_isOpened = true;
		m_info.m_open++;
	 	ScsiFsStatus status = new ScsiFsStatus(0);
	 	status.setJolietFile(this);
		return status;
	}
	
	/**
	 * m_open drops only when the file was open, so a second close leaves the count unchanged.
	 */
	public void close() {
		if (isOpened()) {
			m_info.m_open--;
		}
		m_isOpened = false;
		m_info = null;
	}
	
	/// Ripping 用
	public ScsiFsStatus read2352(byte buf[], int index, int maxNum) {
		if (!isOpened()) return new ScsiFsStatus(6);
		
		if (m_curPos >= m_info.m_fileSize)
			return new ScsiFsStatus(12);
		
		ScsiFsStatus status = new ScsiFsStatus(0);
		byte[] sector = new byte[2352];
		
		// The request is cut to the bytes left, and this clamped count is what a successful call
		// returns.
		if (maxNum > m_info.m_fileSize - m_curPos) {
			maxNum = (int)(m_info.m_fileSize - m_curPos);
		}

		int offset = index;
		int restSize = maxNum;
		int hdrSize = (m_info.m_riff)? 44 : 0;
		int max = 0;
		long startSectorPos = 0;
		
		// While the position is inside the header, header bytes from m_curPos onward are copied
		// first; for example, at position 10 with 100 requested, 34 header bytes come first and 66
		// data bytes follow.
		if (m_curPos < hdrSize) {
			long rifflen = m_info.m_fileSize - 8;
			long datalen = m_info.m_fileSize - 44;
			byte[] header = new byte[44];
			header[0] = 'R';
			header[1] = 'I';
			header[2] = 'F';
			header[3] = 'F';
			// The RIFF size field holds the whole reported size less 8, and the data length the size less 44.
			// Both are written little-endian.
			header[4] = (byte)(rifflen >> 0);
			header[5] = (byte)(rifflen >> 8);
			header[6] = (byte)(rifflen >> 16);
			header[7] = (byte)(rifflen >> 24);
			header[8] = 'C';
			header[9] = 'D';
			header[10] = 'X';
			header[11] = 'A';
			header[12] = 'f';
			header[13] = 'm';
			header[14] = 't';
			header[15] = ' ';
			header[16] = 0x10;
			header[17] = 0x00;
			header[18] = 0x00;
			header[19] = 0x00;
			header[20] = 0x00;
			header[21] = 0x00;
			header[22] = 0x00;
			header[23] = 0x00;
			header[24] = 0x11;
			header[25] = 0x11;
			header[26] = 'X';
			header[27] = 'A';
			header[28] = 0x01;
			header[29] = 0x00;
			header[30] = 0x00;
			header[31] = 0x00;
			header[32] = 0x00;
			header[33] = 0x00;
			header[34] = 0x00;
			header[35] = 0x00;
			header[36] = 'd';
			header[37] = 'a';
			header[38] = 't';
			header[39] = 'a';
			header[40] = (byte)(datalen >> 0);
			header[41] = (byte)(datalen >> 8);
			header[42] = (byte)(datalen >> 16);
			header[43] = (byte)(datalen >> 24);

			max = (int)(44 - m_curPos);
			
			if (max > restSize) max = restSize;
			ByteArray.memcpy(buf, offset, header, (int)m_curPos, max);
			restSize -= max;
			offset += max;
			m_curPos += max;
			// A request that ends inside the header returns without reading the disc.
			if (restSize == 0) {
				status.setReturnValue(max);
				return status;
			}
		}

		int secSize = 2352;
		// Data positions exclude the header; for example, position 2400 is data offset 2356, which
		// is sector ExtLocation + 1 at offset 4.
		startSectorPos = (m_curPos - hdrSize) / secSize;
		startSectorPos += m_info.m_ExtLocation;
		int startSectorOffset = (int) ((m_curPos - hdrSize) % secSize);
		
		// 1. m_curPos が 2352 に達していない場合は、残り分を読む。
		if (startSectorOffset > 0) {
			status = m_fs.readSector2352(startSectorPos, 1, new BytePtr(sector, 0));
			if (!status.isSuccess())
				return status;

			max = secSize - startSectorOffset;
			if (max > restSize) max = restSize;
			ByteArray.memcpy(buf, offset, sector, startSectorOffset, max);
			startSectorPos++;
			restSize -= max;
			offset += max;
			m_curPos += max;
		}
		
		// 2. 2352 の境界になったので、あと何セクタ読むかを計算
		int sectorCount = restSize / secSize;
		if (sectorCount > 0) {
			// Whole sectors are read straight into the caller's buffer at offset, with no
			// temporary copy.
			status = m_fs.readSector2352(startSectorPos, sectorCount, new BytePtr(buf, offset));
			if (!status.isSuccess())
				return status;

			max = secSize * sectorCount;
			startSectorPos += sectorCount;
			restSize -= max;
			offset += max;
			m_curPos += max;
		}

		// The tail, shorter than a sector, is read into the temporary buffer, and only restSize
		// bytes are copied.
		if (restSize > 0) {
			status = m_fs.readSector2352(startSectorPos, 1, new BytePtr(sector, 0));
			if (!status.isSuccess())
				return status;

			max = restSize;
			ByteArray.memcpy(buf, offset, sector, 0, max);
			m_curPos += max;
		}
		
		status.setReturnValue(maxNum);
		return status;
	}
	
	public ScsiFsStatus read(byte buf[], int index, int maxLen) {
		// 2352-byte entries are routed away before the open and end checks, which read2352
		// repeats.
		if (isOpened() && m_info.m_2352) return read2352(buf, index, maxLen);
		
		if (!isOpened()) return new ScsiFsStatus(6);
		
		if (m_curPos >= m_info.m_fileSize)
			return new ScsiFsStatus(12);
		
		ScsiFsStatus status = new ScsiFsStatus(0);
		int secSize = m_fs.getSectorSize();
		byte[] sector = new byte[secSize];
		
		if (maxLen > m_info.m_fileSize - m_curPos) {
			maxLen = (int)(m_info.m_fileSize - m_curPos);
		}

		int offset = index;
		int restSize = maxLen;
		int max = 0;
		// For example, with 2048-byte sectors, position 3000 and 5000 requested: 1096 bytes come
		// from sector 1 at offset 952, then 1 whole sector, then 1856 bytes from the next sector.
		long startSectorPos = m_curPos / secSize;
		startSectorPos += m_info.m_ExtLocation;
		int startSectorOffset = (int)(m_curPos % secSize);
		
		// 1. m_curPos がセクタ境界になっていない場合は、残り分を読む。
		if (startSectorOffset > 0) {
			status = m_fs.readSector(startSectorPos, 1, new BytePtr(sector, 0));
			if (!status.isSuccess())
				return status;

			max = secSize - startSectorOffset;
			if (max > restSize) max = restSize;
			ByteArray.memcpy(buf, offset, sector, startSectorOffset, max);
			startSectorPos++;
			restSize -= max;
			offset += max;
			m_curPos += max;
		}
		
		// 2. セクタ境界になったので、あと何セクタ読むかを計算
		int sectorCount = restSize / secSize;
		if (sectorCount > 0) {
			status = m_fs.readSector(startSectorPos, sectorCount, new BytePtr(buf, offset));
			if (!status.isSuccess())
				return status;

			max = secSize * sectorCount;
			startSectorPos += sectorCount;
			restSize -= max;
			offset += max;
			m_curPos += max;
		}

		if (restSize > 0) {
			status = m_fs.readSector(startSectorPos, 1, new BytePtr(sector, 0));
			if (!status.isSuccess())
				return status;

			max = restSize;
			ByteArray.memcpy(buf, offset, sector, 0, max);
			m_curPos += max;
		}
		
		// After a failed sector read, that read's status is returned, and m_curPos keeps any
		// advance from the earlier steps.
		status.setReturnValue(maxLen);
		return status;
	}
	
	public ScsiFsStatus write(byte buf[], int index, int maxLen) {
		return new ScsiFsStatus(11);
	}
	
	public long getFileSize() {
		return m_info.m_fileSize;
	}
	
	/**
	 * No range check: a position at or past the size makes the next read return 12.
	 */
	public void seek(long pos) {
		m_curPos = pos;
	}
	
	public long getCurrentPos() { return m_curPos; }
	
	public void flush() {
	}
}
