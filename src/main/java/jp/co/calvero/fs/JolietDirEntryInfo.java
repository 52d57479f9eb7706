package jp.co.calvero.fs;

/***
 * JolietFileSystem 内のファイル・ディレクトリ
 *
 */
public class JolietDirEntryInfo implements BaseDirEntryInfo {
	public String				m_name;
	public boolean				m_isDirectory;	///< ディレクトリの場合 true
	public boolean				m_isReadOnly;	///< readonly の場合 true
	public boolean				m_isSystem;		///< システムファイルの場合 true
	public boolean				m_isHidden;		///< ファイルが隠されている場合 true
	public boolean				m_isArchive;	///< アーカイブ属性の場合 true
	public boolean				m_isVolumeLabel;	///< ボリュームラベルの場合 true
	public DateTimeInfo		m_dateTimeCreate;	///< 作成日時
	public DateTimeInfo		m_dateTimeLastModified;	///< 最終更新日時
	public DateTimeInfo		m_dateTimeLastAccessed;	///< 最終アクセス日時
	public long				m_fileSize;		///< ファイルサイズ

	// RIP されたファイル
	public boolean				m_2352;	///< 2352境界アクセスが必要な場合は true
	public boolean 			m_riff; ///< 2352/MODE2/FORM2, RIFF(CDXA) ヘッダを付与する場合 true

	public long				m_ExtLocation;	///< エクステントの開始位置
	public int					m_ExtLength;	///< 1つ目のエクステントのサイズ

	public JolietDirEntryInfo	m_prev;		///< 前のディレクトリエントリ情報
	public JolietDirEntryInfo	m_next;		///< 次のディレクトリエントリ情報
	
	/// ファイル使用数
	/**
	 * 当該領域を使用しているファイルの数を示す。行儀の良いアプリケーションでは
	 * m_open が１以上のファイルに対し、Delete, Move, Update が発生しないように
	 * アクセス制限を加えている。
	 */
	public int					m_open;

	public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
        	throw new InternalError(e.toString()); 
        }
    }

	/**
	 * Copies the entry so that name and dates are separate objects; each date is copied on its
	 * own, so dates shared by one instance end up as three. m_prev and m_next still point into the
	 * source list.
	 */
	public JolietDirEntryInfo dup() {
		JolietDirEntryInfo info = (JolietDirEntryInfo)this.clone();
		info.m_name = info.m_name != null ? new String(info.m_name) : null;
		info.m_dateTimeCreate = info.m_dateTimeCreate != null ? info.m_dateTimeCreate.dup() : null;
		info.m_dateTimeLastModified = info.m_dateTimeLastModified != null ? info.m_dateTimeLastModified.dup() : null;
		info.m_dateTimeLastAccessed = info.m_dateTimeLastAccessed != null ? info.m_dateTimeLastAccessed.dup() : null;
		return info;
	}
	
	/**
	 * Clears only references. The caller must read m_next before calling this, because it is
	 * cleared here.
	 */
	public void free() {
		m_name = null;
		m_dateTimeCreate = null;
		m_dateTimeLastModified = null;
		m_dateTimeLastAccessed = null;
		m_prev = null;
		m_next = null;
	}
	
	/***
	 * ファイル・ディレクトリ名を返す。
	 */
	public String getName() {
		return m_name;
	}
	
	/***
	 * ファイルの場合は false、ディレクトリの場合は true を返す。
	 */
	public boolean isDirectory() {
		return m_isDirectory;
	}
	
	public boolean isVolumeLabel() {
		return m_isVolumeLabel;
	}

	/**
	 * Always false, because listup never adds "." or ".." entries.
	 */
	public boolean isDotOnly() {
		return false;
	}
	
	/**
	 * Always true, whatever m_isReadOnly holds, because this file system only reads.
	 */
	public boolean isReadOnly() {
		return true;
	}
	
	/***
	 * ファイルが隠し属性の場合 true、通常属性の場合は false を返す。
	 */
	public boolean isHidden() {
		return m_isHidden;
	}
	
	/***
	 * ファイル最終更新日時を返す。
	 */
	public DateTimeInfo getDateTimeLastModified() {
		return m_dateTimeLastModified;
	}
	
	/***
	 * ファイルの場合はファイルサイズを返す。ディレクトリの場合は 0 を返す。
	 */
	public long getFileSize() {
		return m_fileSize;
	}
}
