/*
 * Mounts NTFS by giving the native ntfs3g library a Device that maps its byte reads and writes
 * onto this volume's sectors. Dir, Entry and Ntfs3gFile then expose the library's directories and
 * files. Directories are listed eagerly by path, with one getattr per name, and files are read and
 * written by position. Sizes come from statfs on every call. init must succeed before the rest is
 * used, and close ends the library session.
 */
package jp.co.calvero.fs;

import java.io.IOException;
import java.util.concurrent.Semaphore;

/***
 * NTFS through the ntfs3g native library, which reads and writes the volume through a
 * ntfs3g.Transactor. A mount the library refuses, or a library that is not there, leaves the
 * volume unmounted (status 16).
 */
public class Ntfs3gFs extends ScsiFs {
	private ntfs3g		m_ntfs;
	private Dir			m_root;

	public Ntfs3gFs(ScsiDisk dev, long ofs, long size) {
		super(dev, ofs, size);
	}

	public ScsiFsStatus init() {
		ntfs3g ntfs = new ntfs3g();
		try {
			// A missing native library shows as UnsatisfiedLinkError; it and a refused mount both
			// give 16 and leave m_ntfs null.
			if (!ntfs.initfs(new Device())) return new ScsiFsStatus(16);
		} catch (UnsatisfiedLinkError e) {
			return new ScsiFsStatus(16);
		}
		m_ntfs = ntfs;
		m_root = new Dir("");
		return m_root.list();
	}

	public BaseDirectory getRootDirectory() {
		return m_root;
	}

	private ntfs3g.statvfs statfs() {
		try {
			return m_ntfs.statfs();
		} catch (IOException e) {
			return null;
		}
	}

	public int getClusterSize() {
		ntfs3g.statvfs st = statfs();
		// Without statfs data the cluster size is 0 and the counts fail with 10; the counts are
		// narrowed to int.
		return st != null ? (int)st.frsize() : 0;
	}

	public ScsiFsStatus getTotalClusters() {
		ntfs3g.statvfs st = statfs();
		ScsiFsStatus status = new ScsiFsStatus(st != null ? 0 : 10);
		if (st != null) status.setReturnValue((int)st.blocks());
		return status;
	}

	public ScsiFsStatus getFreeClusters(boolean force) {
		ntfs3g.statvfs st = statfs();
		ScsiFsStatus status = new ScsiFsStatus(st != null ? 0 : 10);
		if (st != null) status.setReturnValue((int)st.bavail());
		return status;
	}

	public ScsiFsStatus flush() {
		return new ScsiFsStatus(0);
	}

	public ScsiFsStatus getVolumeLabel() {
		ScsiFsStatus status = new ScsiFsStatus(0);
		try {
			status.setObject(m_ntfs.volname());
		} catch (IOException e) {
			status.setStatus(10);
		}
		return status;
	}

	public void close() {
		// super.close runs first, so anything marked by setWA is flushed before the session ends;
		// m_ntfs is then nulled, so a second close skips termfs.
		super.close();
		try {
			if (m_ntfs != null) m_ntfs.termfs();
		} catch (IOException e) {
		}
		m_ntfs = null;
	}

	/***
	 * The volume as the byte device the library reads and writes.
	 */
	private class Device implements ntfs3g.Transactor {
		private long		m_pos;
		private Semaphore	m_sem = new Semaphore(1);

		public int open() { return 0; }
		public int close() { return 0; }

		/***
		 * Reads or writes len bytes at byte offset ofs of the volume, through whole sectors.
		 */
		private long io(byte[] buf, long ofs, long len, boolean write) {
			int ss = getSectorSize();
			long lba = ofs / ss;
			// Whole covering sectors are used: with 512-byte sectors, ofs 1000 and len 100 give
			// lba 1, a start of 488 in the buffer, and 588 bytes rounded up to 1024, that is two
			// sectors.
			byte[] sec = new byte[(int)((ofs % ss + len + ss - 1) / ss * ss)];
			if (!readSector(lba, sec.length / ss, sec).isSuccess()) return -1;
			if (!write) {
				ByteArray.memcpy(buf, 0, sec, (int)(ofs % ss), (int)len);
				return len;
			}
			// A write first reads the covering sectors, so the bytes around the span keep their
			// contents when all of them are written back.
			ByteArray.memcpy(sec, (int)(ofs % ss), buf, 0, (int)len);
			return writeSector(lba, sec.length / ss, sec).isSuccess() ? len : -1;
		}

		public long pread(byte[] buf, long ofs, long len) { return io(buf, ofs, len, false); }
		public long pwrite(byte[] buf, long ofs, long len) { return io(buf, ofs, len, true); }

		/***
		 * "size": the volume's bytes; "sector": the sector size; else -1.
		 */
		public long get(String how) {
			if (how.equals("sector")) return getSectorSize();
			// An m_size of 0 means the volume runs to the device's end, so its size is counted
			// from m_ofs.
			if (how.equals("size")) return (m_size != 0 ? m_size : m_dev.getSectorCount() - m_ofs) * getSectorSize();
			return -1;
		}

		/***
		 * As lseek: how 0 from the start, 1 from the current position, 2 from the end.
		 */
		public long seek(long ofs, int how) {
			m_pos = ofs + (how == 1 ? m_pos : how == 2 ? get("size") : 0);
			return m_pos;
		}

		public int sync() { return 0; }
		public Semaphore getSemaphore() { return m_sem; }
	}

	/***
	 * An entry of a directory, with its attributes.
	 */
	class Entry implements BaseDirEntryInfo {
		String			m_name;
		String			m_path;
		ntfs3g.stat		m_stat;
		Entry			m_next;

		public String getName() { return m_name; }
		public boolean isDirectory() { return m_stat.isDirectory(); }
		public boolean isReadOnly() { return m_stat.isReadOnly(); }
		public boolean isHidden() { return m_stat.isHidden(); }
		public long getFileSize() { return m_stat.length(); }
		public DateTimeInfo getDateTimeLastModified() {
			DateTimeInfo d = new DateTimeInfo();
			// mtime is in seconds, and Java time is in milliseconds.
			d.setJavaTime(m_stat.mtime() * 1000);
			return d;
		}
	}

	class Dir implements BaseDirectory {
		private String	m_path;
		private Entry	m_head;

		Dir(String path) {
			m_path = path;
		}

		ScsiFsStatus list() {
			try {
				Entry tail = null;
				// The root's empty path is asked for as "/", and each child's path is its parent's
				// path plus "/" plus its name. Names getattr cannot stat are skipped. An
				// IOException keeps the entries linked so far and gives 10.
				String[] names = m_ntfs.readdir(m_path.length() == 0 ? "/" : m_path);
				for (int i = 0; names != null && i < names.length; i++) {
					if (names[i].equals(".") || names[i].equals("..")) continue;
					Entry e = new Entry();
					e.m_name = names[i];
					e.m_path = m_path + "/" + names[i];
					e.m_stat = m_ntfs.getattr(e.m_path);
					if (e.m_stat == null) continue;
					if (tail == null) m_head = e;
					else tail.m_next = e;
					tail = e;
				}
				return new ScsiFsStatus(0);
			} catch (IOException e) {
				return new ScsiFsStatus(10);
			}
		}

		public BaseDirEntryInfo getHead() { return m_head; }
		public BaseDirEntryInfo getNext(BaseDirEntryInfo cur) { return cur != null ? ((Entry)cur).m_next : null; }

		public ScsiFsStatus getSubDirectory(BaseDirEntryInfo info) {
			Dir d = new Dir(((Entry)info).m_path);
			ScsiFsStatus status = d.list();
			status.setObject(d);
			return status;
		}

		public ScsiFsStatus openFile(BaseDirEntryInfo info) {
			Entry e = (Entry)info;
			try {
				ntfs3g.file f = m_ntfs.open(e.m_path);
				ScsiFsStatus status = new ScsiFsStatus(f != null ? 0 : 3);
				if (f != null) status.setObject(new Ntfs3gFile(f, e.getFileSize()));
				return status;
			} catch (IOException ex) {
				return new ScsiFsStatus(10);
			}
		}
	}

	/***
	 * An open file; close releases it in the library.
	 */
	public class Ntfs3gFile implements BaseFile {
		private ntfs3g.file	m_file;
		private long		m_size;
		private long		m_cur;

		Ntfs3gFile(ntfs3g.file file, long size) {
			m_file = file;
			m_size = size;
		}

		public ScsiFsStatus read(byte[] buf, int index, int maxLen) {
			if (m_cur >= m_size) return new ScsiFsStatus(12);
			try {
				// At index 0 the library reads straight into buf; otherwise it reads into a
				// scratch array that is copied in afterwards.
				byte[] b = index == 0 ? buf : new byte[maxLen];
				int n = m_file.read(b, (int)Math.min(maxLen, m_size - m_cur), m_cur);
				if (n < 0) return new ScsiFsStatus(10);
				if (b != buf) ByteArray.memcpy(buf, index, b, 0, n);
				m_cur += n;
				ScsiFsStatus status = new ScsiFsStatus(0);
				status.setReturnValue(n);
				return status;
			} catch (IOException e) {
				return new ScsiFsStatus(10);
			}
		}

		public ScsiFsStatus write(byte[] buf, int index, int maxLen) {
			try {
				byte[] b = buf;
				if (index != 0) {
					b = new byte[maxLen];
					ByteArray.memcpy(b, 0, buf, index, maxLen);
				}
				int n = m_file.write(b, maxLen, m_cur);
				// A short write gives 11 and leaves the position where it was; writing past the
				// end grows m_size.
				if (n != maxLen) return new ScsiFsStatus(11);
				m_cur += n;
				if (m_cur > m_size) m_size = m_cur;
				return new ScsiFsStatus(0);
			} catch (IOException e) {
				return new ScsiFsStatus(11);
			}
		}

		public long getCurrentPos() { return m_cur; }
		public long getFileSize() { return m_size; }
		public void seek(long pos) { m_cur = pos; }
		public void flush() { }

		public void close() {
			try {
				m_file.release();
			} catch (IOException e) {
			}
		}
	}
}
