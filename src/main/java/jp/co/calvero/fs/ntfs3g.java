/*
 * Wraps a native NTFS library behind a Java object that owns one mounted-volume handle, m_twp, set
 * by initfs and cleared by a successful termfs. Each public volume method first checks that handle
 * and throws IOException while it is zero, then passes it to a private native counterpart. Files
 * opened or created through the native layer come back as inner file objects, which are linked
 * into a per-volume list and route their I/O back through the owning volume by path and native
 * file pointer. The static logging helpers append text to one shared log file, and setLogFile also
 * hands that file to the native side.
 */
package jp.co.calvero.fs;

import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Semaphore;

public class ntfs3g {

	/**
	 * Holds attributes as produced by native getattr: the low bits of m_mode carry the POSIX
	 * file-type field and bits 28 to 31 carry attribute flags.
	 */
	public class stat {
		
		public stat( int mode, long size, long atime, long mtime )
		{
			m_mode = mode;
			m_size = size;
			m_atime = atime;
			m_mtime = mtime;
		}
			
		/**
		 * The mask 0170000 isolates the type field, so mode 0040755 gives 0040000 and counts as a
		 * directory; a type that is neither directory nor regular file makes both tests false.
		 */
		public boolean isDirectory() { return (m_mode & 0170000) == 0040000; }		//ファイルはディレクトリか
		public boolean isFile() { return (m_mode & 0170000) == 0100000; }			//ファイルは通常のファイルか
		public boolean isReadOnly() { return (m_mode & (1<<28)) != 0; }				//読込み専用属性か
		public boolean isHidden() { return (m_mode & (1<<29)) != 0; }				//不可視属性か
		public boolean isSystem() { return (m_mode & (1<<30)) != 0; }				//システム属性か
		/**
		 * 1<<31 is the int sign bit, so a mode with the archive flag is a negative int; the test
		 * still works because it only checks for nonzero.
		 */
		public boolean isArchive() { return (m_mode & (1<<31)) != 0; }				//アーカイブ属性か
		public long length() { return m_size; }										//ファイルの大きさ
		public long atime() { return m_atime; }										//最終アクセス日時
		public long mtime() { return m_mtime; }										//更新日時

		protected int m_mode;
		protected long m_size;
		protected long m_atime, m_mtime;
	}

	/**
	 * Volume size in bytes is frsize times blocks, and free space is frsize times bavail; for
	 * example 4096 × 250000 gives 1,024,000,000 bytes.
	 */
	public class statvfs {

		protected statvfs( long frsize, long blk, long avail)
		{
			m_frsize = frsize;
			m_blocks = blk;
			m_bavail = avail;
		}

		public long frsize() { return m_frsize; }									//ブロック(クラスタ)の大きさ
		public long blocks() { return m_blocks; }									//ボリューム全体のクラスタ数
		public long bavail() { return m_bavail; }									//空きクラスタ数

		protected long m_frsize;
		protected long m_blocks, m_bavail;
	}

	/**
	 * An open file is identified by the native pointer m_fip, where zero means released, together
	 * with the owning volume and path. Each instance joins the enclosing volume's doubly linked
	 * list when built and leaves it only when release succeeds, which is what termfs relies on.
	 */
	public class file {

		/**
		 * Appends to the tail of the list; m_parent and m_path are still unset here and are filled
		 * in afterwards by open or create.
		 */
		protected file( long fip ) {
			m_fip = fip;
			if( m_tail == null ) {
				m_head = m_tail = this;
			} else {
				m_tail.m_next = this;
				m_prev = m_tail;
				m_tail = this;
			}
		}

		public int read( byte[] buf, int size, long offset ) throws IOException {	//ファイルのメディアからの読込み
			if( m_fip == 0 )
				throw new IOException();

			return m_parent.read( m_parent.m_twp, m_path, buf, size, offset, m_fip );
		}
		
		public int write( byte[] buf, int size, long offset ) throws IOException {	//ファイルへの書き込み
			if( m_fip == 0 )
				throw new IOException();

			return m_parent.write( m_parent.m_twp, m_path, buf, size, offset, m_fip );
		}

		public int release() throws IOException {									//ファイルのメディアとの関連を解除する
			if( m_fip == 0 )
				throw new IOException();

			// A nonzero rc leaves the pointer, path and list entry untouched, so the handle can
			// still be released later, for example by termfs.
			int rc = m_parent.release( m_parent.m_twp, m_path, m_fip );
			if( rc == 0 ) {
				m_fip = 0;
				m_parent = null;
				m_path = null;

				// Splices this node out; head and tail are moved when it sits at either end, so
				// that a single remaining node empties the list.
				if( m_prev == null )
					m_head = m_next;
				else
					m_prev.m_next = m_next;

				if( m_next == null )
					m_tail = m_prev;
				else
					m_next.m_prev = m_prev;
			}

			return rc;
		}

		/**
		 * These path-based calls use m_path and m_parent rather than m_fip, and they do not check
		 * whether the file has been released.
		 */
		public stat getattr() throws IOException {									//ファイルの容量、属性の取得
			return m_parent.getattr( m_path );
		}

		public int unlink() throws IOException {									//ファイルの消去
			return m_parent.unlink( m_path );
		}

		public int utime( long atime, long mtime ) throws IOException {
			return m_parent.utime( m_path, atime, mtime );
		}

		public int rename( String to ) throws IOException {
			return m_parent.rename( m_path, to );
		}

		protected long m_fip;
		protected ntfs3g m_parent;
		protected String m_path;
		private file m_prev = null, m_next = null;
	}

	/**
	 * Does nothing until setLogFile has set a name. Each call opens the file in append mode and
	 * closes it again, and an IOException is printed rather than thrown.
	 */
	public static void log( String log ) {
		if( logName != null ) {
			try {
				FileWriter fw = new FileWriter( logName, true );
				try {
					fw.write( log );
				} finally {
					fw.close();
				}
			} catch( IOException e ) {
				e.printStackTrace();
			}
		}
	}
    public static long stmeasure() { return System.nanoTime(); }
    /**
     * Logs throughput computed as bytes times 1,000,000 divided by nanoseconds, which equals KB/s;
     * 1,000,000 bytes in 1,000,000,000 ns gives 1000. Calls slower than 100 ms get a trailing
     * marker, and calls with a size of zero or less log nothing.
     */
    public static void enmeasure( long start, String func, long size ) {
    	if( size > 0 ) {
    		long period = System.nanoTime() - start;
    		log( String.format( "$%s %d bytes %d ns - %d KB/s%s\n", func, size, period, size * 1000000 / period, (period / 1000000 > 100) ? "\t***" : "" ));
    	}
    }

	/**
	 * Callback object handed to native init; none of its methods are called from the Java code
	 * here.
	 */
	public static interface Transactor {
		public int open();
		public int close();
		public long pread( byte[] buf, long ofs, long len );
		public long pwrite( byte[] buf, long ofs, long len );
		public long get( String how );
		public long seek( long ofs, int how );
		public int sync();
		
		public Semaphore getSemaphore();
	}

	/**
	 * Sets the Java-side log path and forwards the same path to the native logger.
	 */
	public static void setLogFile( String log ) {
		logName = log;
		setlog( log );
	}

	/**
	 * A zero handle from init means failure, and while it stays zero every other volume method
	 * throws IOException.
	 */
	public boolean  initfs( Transactor tr ) {
		m_twp = init( tr );
		return (m_twp != 0);
	}
	
	public boolean termfs() throws IOException {
		if( m_twp == 0 )
			throw new IOException();

		// Open files are released before term, because release needs m_twp to still be valid. A
		// file whose release fails stays listed, and termfs returns false before term, with m_twp
		// kept as after a failed term.
		while( m_head != null )
			if( m_head.release() != 0 )
				return false;

		// Clearing the handle only on success makes later calls throw; after a failed term the old
		// handle is kept.
		boolean b = term(m_twp );
		if( b )
			m_twp = 0;

		return b;
	}
	
	public int nop() throws IOException {
		if( m_twp == 0 )
			throw new IOException();

		return nop(m_twp );
	}

	public String[] readdir( String path ) throws IOException {					//ディレクトリ検索
		if( m_twp == 0 )
			throw new IOException();

		return readdir( m_twp, path );
	}

	public stat getattr ( String path ) throws IOException {					//ファイルの属性の取得
		if( m_twp == 0 )
			throw new IOException();

		return getattr( m_twp, path );
	}

	public file open ( String path ) throws IOException {							//ファイルのオープン
		if( m_twp == 0 )
			throw new IOException();

		// The native call yields null on failure; on success the owner and path are attached,
		// since every file method routes through them.
		file f = open( m_twp, path );
		if( f != null ) {
			f.m_parent = this;
			f.m_path = path;
		}

		return f;
	}

	public file create ( String path ) throws IOException {					//ファイルの作成
		if( m_twp == 0 )
			throw new IOException();

		file f = create( m_twp, path );
		if( f != null ) {
			f.m_parent = this;
			f.m_path = path;
		}

		return f;
	}

	public file create ( String path, boolean do_unlink ) throws IOException {	//ファイルの作成
		if( m_twp == 0 )
			throw new IOException();

		// The unlink result is ignored, so a missing file does not stop the create.
		if( do_unlink )
			unlink( path );
		return create( path );
	}

	public int unlink ( String path ) throws IOException {						//ファイル、ディレクトリの消去
		if( m_twp == 0 )
			throw new IOException();

		return unlink( m_twp, path );
	}

	public int utime ( String path, long atime, long mtime ) throws IOException {	//ファイルの日時の設定
		if( m_twp == 0 )
			throw new IOException();

		return utime( m_twp, path, atime, mtime );
	}

	public int rmdir ( String path ) throws IOException {						//ディレクトリの消去
		if( m_twp == 0 )
			throw new IOException();

		return rmdir( m_twp, path );
	}

	public int rename ( String from, String to ) throws IOException {			//名前の変更
		if( m_twp == 0 )
			throw new IOException();

		return rename( m_twp, from, to );
	}

	public int mkdir ( String path ) throws IOException {						//ディレクトリの作成
		if( m_twp == 0 )
			throw new IOException();

		return mkdir( m_twp, path );
	}

	public String volname() throws IOException {								//ボリューム名の取得
		if( m_twp == 0 )
			throw new IOException();

		return volname( m_twp );
	}

	public statvfs statfs() throws IOException {								//ボリュームの情報の取得
		if( m_twp == 0 )
			throw new IOException();

		return statfs( m_twp );
	}

	/**
	 * Static, so one log path is shared by all volumes.
	 */
	static String logName;

	private native long init( Transactor tr );
	private native boolean term( long twp );
	private native int nop( long twp );
	private native String[] readdir( long twp, String path );
	private native stat     getattr( long twp, String path );
	private native file     open   ( long twp, String path );
	private native file     create ( long twp, String path );
	private native int      unlink ( long twp, String path );
	private native int      utime  ( long twp, String path, long atime, long mtime );
	private native int      rmdir  ( long twp, String path );
	private native int      rename ( long twp, String from, String to );
	private native int      mkdir  ( long twp, String path );
	private native String   volname( long twp );
	private native statvfs  statfs ( long twp );
	private native static void setlog ( String log );

	private native int read( long twp, String path, byte[] buf, int size, long offset, long fip );
	private native int write( long twp, String path, byte[] buf, int size, long offset, long fip );
	private native int release( long twp, String path, long fip );

	private long m_twp = 0;

	/**
	 * Ends of the list of files not yet released, maintained by the file constructor and
	 * file.release.
	 */
	private file m_head = null, m_tail = null;
}
