/*
 * Opens a file by path and answers queries from whichever store the path selects: local files
 * through java.io.File, a WebDAV server, an SMB share, or a volume that init mounted from a SCSI
 * disk. init fills the static table of mounts, keyed by volume prefix. The constructor resolves
 * each volume path against that table once, into the directory holding the entry and the entry
 * itself. Every query checks m_org first, then m_web, then the volume fields. init must run before
 * volume paths are opened, or they resolve as missing.
 */
package jp.co.calvero.io;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import jcifs.smb.SmbFile;

import jp.co.calvero.fs.BaseDirEntryInfo;
import jp.co.calvero.fs.BaseDirectory;
import jp.co.calvero.fs.BaseFile;
import jp.co.calvero.fs.Endian;
import jp.co.calvero.fs.ExFatFs;
import jp.co.calvero.fs.FatFs;
import jp.co.calvero.fs.JolietFs;
import jp.co.calvero.fs.Ntfs3gFs;
import jp.co.calvero.fs.ScsiCmd;
import jp.co.calvero.fs.ScsiDisk;
import jp.co.calvero.fs.ScsiFs;
import jp.co.calvero.fs.ScsiFsStatus;
import jp.co.calvero.fs.WebDav;

/***
 * A file by path: a local path; "/USB#n.Partm/..." on a volume that init mounted (device n of
 * init's array, partition m, names compared ignoring case); "http://..." on a WebDAV server
 * (m_web); "smb://..." on an SMB share (m_smb, for the streams only).
 */
public class File {
	/**
	 * Mounted volumes by prefix, such as /USB#0.Part1. Every access is synchronized on the map
	 * itself, since init may rebuild it while paths resolve.
	 */
	private static final HashMap<String, FileSystem> g_mounts = new HashMap<String, FileSystem>();

	java.io.File	m_org;
	FileSystem		m_fs;
	WebDav.WebFile	m_web;
	Object			m_smb;
	BaseFile		m_file;

	private String				m_path;
	private BaseDirectory		m_dir;	///< directory holding the entry, the root for a volume itself, null when missing
	private BaseDirEntryInfo	m_info;	///< the entry, null for a volume itself

	/***
	 * Unmounts what was mounted, then mounts the volume of each device: the whole device as
	 * /USB#n.Part0, or else each partition m of its MBR as /USB#n.Partm. ISO 9660/Joliet, FAT,
	 * exFAT and NTFS are tried in turn. A device without a ready medium mounts nothing.
	 *
	 * @return the number of volumes mounted
	 */
	public static int init(ScsiCmd[] devs) {
		synchronized (g_mounts) {
			for (FileSystem fs : g_mounts.values())
				fs.getFs().close();
			g_mounts.clear();
			for (int n = 0; n < devs.length; n++) {
				ScsiDisk disk = new ScsiDisk(devs[n]);
				// A medium that mounts as a whole becomes Part0, and its sector 0 is then never
				// read as an MBR. A device whose init fails is skipped.
				if (!disk.init().isSuccess() || mount(n, 0, disk, 0, 0)) continue;
				byte[] mbr = new byte[disk.getSectorSize()];
				// A sector is taken as a partition table only if it carries the 0xaa55 signature
				// at byte 510.
				if (!disk.read(0, 1, mbr, 0).isSuccess() || Endian.getWordAsLE(mbr, 510) != 0xaa55) continue;
				for (int m = 0; m < 4; m++) {
					// The four 16-byte entries start at byte 446: the type byte is at +4, the
					// start sector at +8 and the sector count at +12, both unsigned. A type or
					// count of 0 marks an empty entry. For example, m = 1 reads from byte 462, and
					// start 2048 with count 1000000 mounts /USB#n.Part1 over those sectors. The
					// first partition is also named Part0, which cannot clash, because partitions
					// are tried only after the whole device failed.
					int e = 446 + m * 16;
					long size = Endian.getDwordAsLE(mbr, e + 12) & 0xffffffffL;
					if (mbr[e + 4] != 0 && size != 0)
						mount(n, m, disk, Endian.getDwordAsLE(mbr, e + 8) & 0xffffffffL, size);
				}
			}
			return g_mounts.size();
		}
	}

	private static boolean mount(int n, int m, ScsiDisk disk, long ofs, long size) {
		// Tried in this order. The first one whose init succeeds wins, and init is not called on
		// the ones after it.
		ScsiFs[] list = { new JolietFs(disk, ofs, size), new FatFs(disk, ofs, size), new ExFatFs(disk, ofs, size), new Ntfs3gFs(disk, ofs, size) };
		for (ScsiFs fs : list) {
			if (fs.init().isSuccess()) {
				g_mounts.put("/USB#" + n + ".Part" + m, new FileSystem(FileSystem.KNOWN, fs));
				return true;
			}
		}
		return false;
	}

	public File(String path) {
		m_path = path;
		if (path.startsWith("http://") || path.startsWith("https://")) {
			m_fs = new FileSystem(FileSystem.WEBDAV, null);
			try {
				URL url = new URL(path);
				// The WebDAV root is the server's / on the same protocol, host and port. A port of
				// -1 (none given in the URL) keeps the protocol default. On any failure m_web
				// stays null and the file reads as missing.
				m_web = new WebDav(new URL(url.getProtocol(), url.getHost(), url.getPort(), "/")).getWebFile(url.getPath());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (path.startsWith("smb://")) {
			m_fs = new FileSystem(FileSystem.SMB, null);
			try {
				m_smb = new SmbFile(path);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		} else if (path.startsWith("/USB#")) {
			StringBuilder sb = new StringBuilder();
			for (String name : path.split("/")) {
				// Drops empty and "." segments, so "/USB#0.Part1/./DIR//A.VOB" becomes
				// "/USB#0.Part1/DIR/A.VOB" and a trailing slash disappears.
				if (name.length() > 0 && !name.equals(".")) sb.append('/').append(name);
			}
			m_path = sb.toString();
			resolve();
		} else {
			m_org = new java.io.File(path);
		}
	}

	public File(File parent, String child) {
		// A volume or URL child is parsed again from the joined string, so a volume path is walked
		// again from its root.
		this(parent.m_org != null ? new java.io.File(parent.m_org, child).getPath() : parent.m_path + "/" + child);
	}

	/**
	 * Used by listFiles, which already holds the directory and the entry, so no walk from the root
	 * is needed.
	 */
	private File(String path, FileSystem fs, BaseDirectory dir, BaseDirEntryInfo info) {
		m_path = path;
		m_fs = fs;
		m_dir = dir;
		m_info = info;
	}

	/***
	 * Finds the entry of a volume path, walking down from the volume's root.
	 */
	private void resolve() {
		// The second slash ends the mount key. In "/USB#0.Part1/DIR/A.VOB" it is at 12, which
		// gives the key "/USB#0.Part1". With no second slash, the path is the volume itself.
		int slash = m_path.indexOf('/', 1);
		synchronized (g_mounts) {
			m_fs = g_mounts.get(slash < 0 ? m_path : m_path.substring(0, slash));
		}
		if (m_fs == null) {
			// An unmounted prefix gets an UNKNOWN system with no fs. m_dir stays null, so the file
			// reads as missing.
			m_fs = new FileSystem(FileSystem.UNKNOWN, null);
			return;
		}
		BaseDirectory dir = m_fs.getFs().getRootDirectory();
		BaseDirEntryInfo info = null;
		if (slash > 0) {
			for (String name : m_path.substring(slash + 1).split("/")) {
				// From the second name on, the previous match must be a directory that opens. A
				// file in the middle of the path, or a directory that fails to open, leaves m_dir
				// and m_info null.
				if (info != null) {
					if (!info.isDirectory()) return;
					ScsiFsStatus status = dir.getSubDirectory(info);
					if (!status.isSuccess()) return;
					dir = (BaseDirectory)status.getObject();
				}
				// Scans the entries in order for the first name that matches ignoring case. When
				// none matches, the file stays unresolved.
				for (info = dir.getHead(); info != null && !name.equalsIgnoreCase(info.getName()); info = dir.getNext(info));
				if (info == null) return;
			}
		}
		// Assigned only after the whole walk succeeds, so a walk that stops partway never leaves a
		// directory behind.
		m_dir = dir;
		m_info = info;
	}

	public static ClassLoader getSmbFileClassLoader() {
		return File.class.getClassLoader();
	}

	public static Class<?> getSmbFileClass() {
		return SmbFile.class;
	}

	public boolean isOrg() {
		return m_org != null;
	}

	/***
	 * Whether a local file is written through the document API; local files are written directly
	 * here.
	 */
	public boolean byDocApi() {
		return false;
	}

	public OutputStream getDocumentOutputStream() {
		return null;
	}

	public int getClusterSize() {
		// 0 for anything not on a mounted volume, which includes local, WebDAV and SMB files.
		return m_fs != null && m_fs.isKNOWN() ? m_fs.getFs().getClusterSize() : 0;
	}

	/***
	 * Opens the file of a volume entry as m_file (left null for a directory or missing file).
	 */
	public void load() {
		// Opens the file only once, so a second call keeps the existing m_file. m_dir is always
		// set whenever m_info is.
		if (m_file == null && m_info != null && !m_info.isDirectory()) {
			ScsiFsStatus status = m_dir.openFile(m_info);
			if (status.isSuccess()) m_file = (BaseFile)status.getObject();
		}
	}

	public boolean exists() {
		if (m_org != null) return m_org.exists();
		return m_web != null || m_dir != null;
	}

	public long length() {
		if (m_org != null) return m_org.length();
		if (m_web != null) return m_web.m_contentlength;
		return m_info != null ? m_info.getFileSize() : 0;
	}

	public boolean isFile() {
		if (m_org != null) return m_org.isFile();
		if (m_web != null) return !m_web.m_iscollection;
		return m_info != null && !m_info.isDirectory();
	}

	public boolean isDirectory() {
		if (m_org != null) return m_org.isDirectory();
		if (m_web != null) return m_web.m_iscollection;
		// A volume itself, a root with no entry, counts as a directory.
		return m_dir != null && (m_info == null || m_info.isDirectory());
	}

	public boolean isReadOnly() {
		// A missing local file is not read-only, and WebDAV and SMB files never are.
		if (m_org != null) return m_org.exists() && !m_org.canWrite();
		return m_info != null && m_info.isReadOnly();
	}

	public boolean isHidden() {
		if (m_org != null) return m_org.isHidden();
		if (m_web != null) return m_web.m_ishidden;
		return m_info != null && m_info.isHidden();
	}

	public long lastModified() {
		if (m_org != null) return m_org.lastModified();
		if (m_web != null) return m_web.m_lastmodified;
		return m_info != null && m_info.getDateTimeLastModified() != null ? m_info.getDateTimeLastModified().getJavaTime() : 0;
	}

	/***
	 * Deletes a local file or a WebDAV entry; volumes are not written here.
	 */
	public boolean delete() {
		if (m_org != null) return m_org.delete();
		return m_web != null && m_web.delete();
	}

	/***
	 * Creates a local file; volumes are not written here.
	 */
	public boolean createNewFile() throws IOException {
		return m_org != null && m_org.createNewFile();
	}

	public String getName() {
		// Takes the text after the last slash: "/USB#0.Part1/DIR" gives "DIR", and a volume itself
		// gives "USB#0.Part1".
		return m_org != null ? m_org.getName() : m_path.substring(m_path.lastIndexOf('/') + 1);
	}

	public String getAbsolutePath() {
		return m_org != null ? m_org.getAbsolutePath() : m_path;
	}

	public File getParentFile() {
		// For "/USB#0.Part1/DIR" the parent is "/USB#0.Part1". A volume itself has its only slash
		// at index 0, so it has no parent.
		String parent = m_org != null ? m_org.getParent() : m_path.lastIndexOf('/') > 0 ? m_path.substring(0, m_path.lastIndexOf('/')) : null;
		return parent != null ? new File(parent) : null;
	}

	/***
	 * The entries of a local or volume directory; null for anything else.
	 */
	public File[] listFiles() {
		ArrayList<File> files = new ArrayList<File>();
		if (m_org != null) {
			java.io.File[] list = m_org.listFiles();
			// java.io.File gives null for a non-directory or an I/O error, and that null is passed
			// on.
			if (list == null) return null;
			for (java.io.File f : list)
				files.add(new File(f.getPath()));
		} else {
			if (m_web != null || !isDirectory()) return null;
			BaseDirectory dir = m_dir;
			// A subdirectory entry is opened from its holding directory. A volume itself lists its
			// root m_dir.
			if (m_info != null) {
				ScsiFsStatus status = m_dir.getSubDirectory(m_info);
				if (!status.isSuccess()) return null;
				dir = (BaseDirectory)status.getObject();
			}
			for (BaseDirEntryInfo info = dir.getHead(); info != null; info = dir.getNext(info))
				files.add(new File(m_path + "/" + info.getName(), m_fs, dir, info));
		}
		return files.toArray(new File[files.size()]);
	}

	public String toString() {
		return getAbsolutePath();
	}
}
