/*
 * Lists one directory of a read-only disc image and hands out its subdirectories and files. open
 * clears the previous list and calls listup, which reads the whole directory extent through
 * JolietFs, decodes each directory record into a JolietDirEntryInfo and appends it to a doubly
 * linked list held in m_head and m_tail. At the root, a synthetic whole-media entry can come
 * first. Callers walk the list with getHead and getNext and pass its entries back to
 * getSubDirectory or openFile, which build child JolietDirectory or JolietFile objects. Create,
 * delete and move calls return an error status.
 */
package jp.co.calvero.fs;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.TimeZone;

/***
 * JolietFileSystem 内のディレクトリクラス。<br/>
 * ディレクトリに対するオペレーションはこのクラスを通して行う。
 *
 */
public class JolietDirectory implements BaseDirectory {
	private JolietFs			m_fs;
	private JolietDirEntryInfo	m_info;
	/**
	 * First and last entries of the list built by listup; both are null before open and after
	 * close.
	 */
	private JolietDirEntryInfo	m_head;
	private JolietDirEntryInfo	m_tail;
	private JolietDirectory		m_parent;

	/**
	 * One-entry cache: getSubDirectory returns m_prevDir without reading the disc again when the
	 * requested name matches m_prevDirName ignoring case, and each new lookup replaces it.
	 */
	private JolietDirectory	m_prevDir; // 直前にオープンしたディレクトリ
	private String			m_prevDirName; // 直前にオープンしたディレクトリの名前
	
	/**
	 * parent is null only for the root; listup uses this to add the synthetic entry and to
	 * recognise directories directly under the root.
	 */
	public JolietDirectory(JolietFs fs, JolietDirectory parent) {
		m_fs = fs;
		m_parent = parent;
	}
	
	/***
	 * 指定されたディレクトリをオープンする。
	 */
	public ScsiFsStatus open(JolietDirEntryInfo info) {
		// A null entry gives status 3 and leaves the current list untouched, since close has not
		// run yet.
		if (info == null) return new ScsiFsStatus(3);
		close();
		m_info = info;
		// The entry is marked as a directory whatever its own flags said.
		m_info.m_isDirectory = true;
		// Status 0 is returned even when listup cannot read the extent; the list is then empty.
		listup();
		return new ScsiFsStatus(0);
	}

	/***
	 * ディレクトリをクローズし、オープンしていた情報を破棄する。
	 */
	public void close() {
		removeAllInfo();
	}

	/***
	 * ディレクトリ内リストを取得する
	 */
	private void listup() {
	    
	    // Joliet names are decoded as UTF-16BE, other names as MS932 bytes.
	    String		charset;    
	    if (m_fs.m_joliet)
	    	charset = "UTF-16BE";
	    else
		    charset = "MS932";

		int secSize = m_fs.getSectorSize();
		// A negative length counts as empty, and the sector count rounds up; for example, a
		// 4097-byte extent with 2048-byte sectors reads 3 sectors.
		int extLength = m_info.m_ExtLength < 0 ? 0 : m_info.m_ExtLength;
		long secNumL = ((long)extLength + secSize - 1) / secSize;
		// If the buffer size would leave the int range, the listing stays empty instead of
		// overflowing the array length.
		if (secNumL * secSize > Integer.MAX_VALUE) return;
		int secNum = (int)secNumL;
		byte[] sectors = new byte[secSize * secNum];
		
		ScsiFsStatus status = m_fs.readSector(m_info.m_ExtLocation, secNum, sectors);
		// A failed read leaves the list empty, without even the synthetic entry.
		if (!status.isSuccess()) return;
		
		// RIP されるファイルをリストに追加
		if (m_parent == null && m_fs.canRipping()) {
			JolietDirEntryInfo info = new JolietDirEntryInfo();
			info.m_name = new String("BD_DVD_MEDIA_IMAGE.iso");
			info.m_isDirectory = false;
			info.m_ExtLocation = 0;
			info.m_ExtLength = 0;
			status = m_fs.getTotalClusters();
			if (status.isSuccess())
				info.m_fileSize = (long)status.getReturnValue() * (long)m_fs.getClusterSize();
	
			// One DateTimeInfo object is shared by all three date fields, here and for each parsed
			// record.
			DateTimeInfo dateTime = new DateTimeInfo();
			info.m_dateTimeLastModified = dateTime;
			info.m_dateTimeLastAccessed = dateTime;
			info.m_dateTimeCreate = dateTime;
			addInfo(info);
		}
		
		// i walks the byte offsets of records. Records do not cross a 2048-byte block, so padding
		// jumps straight to the next block.
		int i = 0;
		while (i < extLength) {
			JolietDirEntryInfo info;
			
			// A zero length byte means the rest of the block is padding; for example, i = 2100
			// jumps to 4096.
			if (sectors[i] == 0) {
				i = (i / 2048 + 1) * 2048;
				continue;
			}

			int recLen = sectors[i] & 0xFF;
			// A length under 34 cannot hold the fixed fields plus a name, so the rest of the block
			// is skipped too.
			if (recLen < 34) {
				i = (i / 2048 + 1) * 2048;
				continue;
			}
			// A record that runs past the read buffer ends the scan.
			if (i + recLen > sectors.length) break;

			// Breaking out of this block drops the record, but i still advances by recLen below.
			next: {
				if (33 + (sectors[i + 32] & 0xff) > recLen) break next;	// name exceeds record
				if (sectors[i + 1] != 0) break next;	// 1 kind of control area?
				// Only the low two flag bits, hidden and directory, may be set; any other bit
				// drops the record.
				if ((sectors[i + 25] & 0xFC) != 0) break next;	// bad attribute field
				if (sectors[i + 32] == 1 && ((sectors[i + 33] == 0) || (sectors[i + 33] == 1)))  break next;	// "." and ".."
				if (sectors[i + 26] != 0 || sectors[i + 27] != 0) break next;	// interleaved mode
			
				// set parameters to directory entry
				info = new JolietDirEntryInfo();
				info.m_isHidden = (sectors[i + 25] & 1) != 0;
				info.m_isDirectory = (sectors[i + 25] & 2) != 0;
				
				// Extent location and length come from the little-endian fields at offsets 2 and
				// 10.
				info.m_ExtLocation = Endian.getDwordAsLE(sectors, i + 2);
				info.m_ExtLength = Endian.getDwordAsLE(sectors, i + 10);
				// For files the recorded length, unsigned, becomes m_fileSize and m_ExtLength is 0.
				// Directories keep m_ExtLength for their own listup.
				if (!info.isDirectory()) {
					info.m_fileSize = info.m_ExtLength & 0xffffffffL;
					info.m_ExtLength = 0;
				}
			
				// Byte 18 counts years from 1900 (unsigned), and the month becomes Calendar's
				// 0-based form.
				int year = (sectors[i + 18] & 0xff) + 1900;
				int month = sectors[i + 19] - 1;
				int day = sectors[i + 20];
				int hour = sectors[i + 21];
				// Byte 24 is the offset from GMT in 15-minute steps, taken off the minutes. For
				// example, offset 36 (+9h) turns 18:00 into 09:00 UTC.
				int min = sectors[i + 22] - sectors[i + 24] * 15;
				int sec = sectors[i + 23];

				// clear zeroes the milliseconds and any field not set below.
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				calendar.clear();
				calendar.set(year, month, day, hour, min, sec);
				// The time is fixed from the UTC fields before the zone changes (else they are read in it).
				calendar.getTimeInMillis();
				calendar.setTimeZone(TimeZone.getDefault());
				
				DateTimeInfo dateTime = new DateTimeInfo();
				dateTime.setJavaTime(calendar.getTimeInMillis());
				info.m_dateTimeLastModified = dateTime;
				info.m_dateTimeLastAccessed = dateTime;
				info.m_dateTimeCreate = dateTime;
				
				// The name starts empty, so a decoding failure leaves it empty and the entry is
				// dropped below.
				info.m_name = "";
				try {
					info.m_name = new String(sectors, i+33, sectors[i+32] & 0xff, charset);
					// Everything from the last ';' on is removed; for example, "README.TXT;1"
					// becomes "README.TXT".
					int pos = info.m_name.lastIndexOf(';');
					if (pos != -1) {
						info.m_name = info.m_name.substring(0, pos);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				// Only files in a directory directly under the root are flagged for 2352-byte
				// access. MPEGAV or SEGMENT needs a CD bridge disc, and PICTURES needs one of
				// three JACKET names with a clearable offset. Names are compared case-sensitively
				// here.
				if (m_parent != null) {
					if (!info.isDirectory() && info.m_name != null && m_info.m_name != null) {
						if ((m_info.m_name.equals("MPEGAV") || m_info.m_name.equals("SEGMENT")) && m_parent.isRoot() && m_fs.isCdBridge()) {
							info.m_2352 = true;
							info.m_riff = true;
							if (m_fs.isVcdExtChange()) {
								int pos = info.m_name.lastIndexOf('.');
								// pos > 0 leaves names with no dot, or only a leading dot,
								// unchanged; for example, AVSEQ01.DAT becomes AVSEQ01.mpg.
								if (pos > 0) {
									info.m_name = info.m_name.substring(0, pos) + ".mpg";
								}
							}
						}
						else if (m_info.m_name.equals("PICTURES") && m_parent.isRoot() && m_fs.isOffsetClearable()) {
							if (info.m_name.equals("JACKET01.00N") ||
								info.m_name.equals("JACKET01.00S") ||
								info.m_name.equals("JACKET01.00T")) {
								info.m_2352 = true;
								info.m_riff = true;
							}
						}
		
						// Whole 2048-byte sectors count as 2352 bytes, plus 44 for the RIFF
						// header; for example, 20480 bytes (10 sectors) becomes 23520 + 44 =
						// 23564. A partial last sector is dropped.
						if (info.m_2352) {
							info.m_fileSize = ((info.m_fileSize / 2048) * 2352) + (info.m_riff ? 44 : 0);
						}
					}
				}
				// Entries whose name is empty after stripping are not listed.
				if (info.m_name.length() != 0)
					addInfo(info);
			}
			i += recLen;
		}
	}

	/***
	 * 当該ディレクトリックエントリ情報へのアクセスポインタを返す。
	 */
	public BaseDirEntryInfo getDirEntryInfo() {
		return m_info;
	}

	/***
	 * ディレクトリエントリ情報の先頭を返す。<br/>
	 * エントリリストの先頭を参照する際に利用する。
	 */
	public BaseDirEntryInfo getHead() {
		return m_head;
	}

	/***
	 * 次のディレクトリエントリ情報を返す。<br/>
	 * 当該ディレクトリエントリ情報から次のディレクトリエントリ情報にポインタを移す際に利用する。
	 * また、このメソッドを連続で呼ぶことにより、全ディレクトリエントリ情報内を参照できる。
	 */
	public BaseDirEntryInfo getNext(BaseDirEntryInfo curInfo) {
		// null returns null, as does the last entry, which ends a walk started from getHead.
		if (curInfo != null)
			return ((JolietDirEntryInfo)curInfo).m_next;
		else
			return null;
	}

	/***
	 * ディレクトリ項目を追加する。<br/>
	 * ユーザアプリケーションで利用する意味は薄い。
	 */
	private void addInfo(JolietDirEntryInfo info) {
		// Links are reset first so the entry brings no stale neighbours into this list.
		info.m_prev = null;
		info.m_next = null;
		if (m_tail == null) {
			m_tail = info;
			m_head = m_tail;
		}
		else {
			m_tail.m_next = info;
			info.m_prev = m_tail;
			m_tail = info;
		}
	}
	
	/***
	 * 当該ディレクトリ内の全項目を破棄する。<br/>
	 * ディレクトリクラスのクローズ時に呼ぶ。
	 * ユーザアプリケーションで利用する意味は薄い。
	 */
	private void removeAllInfo() {
		JolietDirEntryInfo info = m_head;
		while (info != null) {
			// next is saved before free, because free clears m_next.
			JolietDirEntryInfo p = info.m_next;
			info.free();
			info = p;
		}
		m_head = null;
		m_tail = null;
	}

	/***
	 * ディレクトリが所属するファイルシステムオブジェクトへのアクセスポインタを返す。
	 */
	public JolietFs getFileSystem() {
		return m_fs;
	}

	public boolean isRoot() {
		return (m_parent == null);
	}

	public int getClusterSize() {
		return m_fs.getClusterSize();
	}

	///////////////////////////////////////////////////
	// Dir/File オペレーション
	/**
	 * 直下のサブディレクトリを参照したい場合に、サブディレクトリ名でアクセスを行う。
	 */
	public ScsiFsStatus getSubDirectory(String dirname) {
		if (dirname == null)
			return new ScsiFsStatus(3);
		// A null m_prevDirName never matches, so the first lookup always searches the list.
		if (dirname.equalsIgnoreCase(m_prevDirName)) {
			ScsiFsStatus status = new ScsiFsStatus(0);
			status.setJolietDirectory(m_prevDir);
			return status;
		}
		else
			return getSubDirectory(searchInfo(dirname));
	}
	
	public ScsiFsStatus getSubDirectory(BaseDirEntryInfo info) {
		JolietDirectory	d;
	
		if (info == null) return new ScsiFsStatus(3);
		// A file gives status 8, as a directory does in openFile.
		if (!info.isDirectory()) return new ScsiFsStatus(8);
		JolietDirEntryInfo jinfo = (JolietDirEntryInfo)info;

		// The cache is checked by name here too, so an entry object from an earlier listing still
		// hits it.
		if (jinfo.m_name.equalsIgnoreCase(m_prevDirName)) {
			ScsiFsStatus status = new ScsiFsStatus(0);
			status.setJolietDirectory(m_prevDir);
			return status;
		}

		// This directory becomes the parent, so the child's listup can apply the rules for
		// directories under the root.
		d = new JolietDirectory(m_fs, this);
		ScsiFsStatus status = d.open(jinfo);
		if (!status.isSuccess()) d = null;
		status.setJolietDirectory(d);
		// m_prevDir takes the result even when it is null because open failed.
		m_prevDir = d;
		m_prevDirName = jinfo.m_name;
		return status;
	}

	/**
	 * 直下のファイルを open する。
	 */
	public ScsiFsStatus openFile(BaseDirEntryInfo info) {

		// info must be the very object held in this list; an equal entry from another listing
		// gives status 3.
		info = searchInfo((JolietDirEntryInfo)info);
		if (info == null) return new ScsiFsStatus(3);
		JolietDirEntryInfo jinfo = (JolietDirEntryInfo)info;

		if (jinfo.isDirectory() || jinfo.isVolumeLabel())
			return new ScsiFsStatus(8);

		JolietFile file = new JolietFile();
		ScsiFsStatus status = file.open(this, jinfo);
		if (!status.isSuccess()) file = null;
		status.setJolietFile(file);
		return status;
	}

	/***
	 * 読み取り専用のため、ファイルは作成できない。
	 */
	public ScsiFsStatus createFile(String fileName, long alllocationSize, boolean hidden, boolean readOnly, boolean archive, boolean isDirectory) {
		// Creation gives status 9; the other write-type operations give 11.
		return new ScsiFsStatus(9);
	}

	/***
	 * 読み取り専用のため、ファイルは削除できない。
	 */
	public ScsiFsStatus deleteFile(String filename) {
		return new ScsiFsStatus(11);
	}

	/***
	 * 読み取り専用のため、サブディレクトリは削除できない。
	 */
	public ScsiFsStatus deleteSubDirectory(String dirname) {
		return new ScsiFsStatus(11);
	}

	/***
	 * 読み取り専用のため、サブディレクトリは作成できない。
	 */
	public ScsiFsStatus createSubDirectory(String dirname, boolean hidden, boolean readOnly, boolean system) {
		return new ScsiFsStatus(11);
	}
	
	/***
	 * 読み取り専用のため、ファイル名やファイル属性は変更できない。
	 */
	public ScsiFsStatus moveEntry(String fileNameInThisDir, BaseDirectory destDir, String fileNameInDestDir) {
		return new ScsiFsStatus(11);
	}

	/***
	 * 読み取り専用のため、ファイル名やファイル属性は変更できない。
	 */
	public ScsiFsStatus moveEntry(String fileNameInThisDir, BaseDirectory destDir, String fileNameInDestDir,
								FileAttribute attribute, DateTimeInfo	dateTime) {
		return new ScsiFsStatus(11);
	}

	/***
	 * 当該ディレクトリ内の項目ポインタを返す。
	 * （ユーザアプリケーションでは利用の意味合いが低い。）
	 */
	protected JolietDirEntryInfo searchInfo(JolietDirEntryInfo info) {
		// Matching is by identity, not by name; the loop ends with i null when nothing matches.
		JolietDirEntryInfo i = m_head;
		while (i != null) {
			if (info == i) return i;
			i = i.m_next;
		}
		return i;
	}

	/***
	 * ディレクトリ直下のサブディレクトリ・ファイル情報へのアクセスポイントを返す。
	 * （ユーザアプリケーションでは利用の意味合いが低い。）
	 */
	protected JolietDirEntryInfo searchInfo(String name) {
		JolietDirEntryInfo i = m_head;
		while (i != null) {
			// name must not be null. When names differ only in case, the first one in list order
			// wins.
			if (name.equalsIgnoreCase(i.m_name)) return i;
			i = i.m_next;
		}
		return null;
	}

	/**
	 * Both methods do nothing for this directory type.
	 */
	public void acquire() {
	}

	public void release() {
	}
}
