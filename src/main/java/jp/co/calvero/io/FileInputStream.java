/*
 * Presents one InputStream over four backends, chosen once in the constructor from the File: a
 * plain local java.io.FileInputStream, a WebDAV stream whose position is tracked in m_pos, an SMB
 * stream created and driven through reflection in a separate class loader, or a buffered reader
 * over a BaseFile. Every method tests m_stream first, then m_smbStream, and otherwise falls back
 * to the buffered path. On the buffered path, m_buffer holds a block read from the BaseFile, m_ofs
 * is the next unread byte and m_inbuf is the count of valid bytes. A one-permit semaphore is taken
 * at construction and given back in close.
 */
package jp.co.calvero.io;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.channels.FileChannel;
import java.util.concurrent.Semaphore;

import jcifsx.SmbFileInputStreamIF;

import jp.co.calvero.fs.BaseFile;
import jp.co.calvero.fs.ByteArray;
import jp.co.calvero.fs.Ntfs3gFs;
import jp.co.calvero.fs.ScsiFsStatus;

public class FileInputStream extends InputStream {

	public FileInputStream( File file ) throws FileNotFoundException {
		m_file = file;

		if( file == null )
			throw new FileNotFoundException();

		if( file.isOrg() ) {
			m_stream = new java.io.FileInputStream( m_file.m_org );
		} else if( m_file.m_fs.isWEBDAV() ) {
			m_fs = m_file.m_fs;
			m_pos = 0;
			m_local_webdav = m_file.m_web.isLocalHost();
			m_stream = m_file.m_web.getInputStream( 0 );
			if( m_stream == null )
				throw new FileNotFoundException();
		} else if( m_file.m_fs.isSMB() ) {
			m_fs = m_file.m_fs;
			if( (m_smbStream = SmbFileInputStream( m_file.m_smb )) == null )
				throw new FileNotFoundException();
		} else {
			// The buffer is the cluster size, with a floor of 128 KiB; a cluster of 4096 gives
			// 131072 bytes.
			int len = m_file.getClusterSize();
			m_buffer = new byte[ len < 128 * 1024 ? (128 * 1024) : len ];
			m_ofs = m_inbuf = 0;
			// exists and load are called for their effects on m_file before its BaseFile is taken;
			// the result of exists is ignored.
			m_file.exists();
			m_file.load();

			m_fs = m_file.m_fs;
			if( m_fs.isKNOWN() ) {
				m_base = m_file.m_file;
				if( m_base == null )
					throw new FileNotFoundException();
			}

			// The single permit is taken at once and held until close, and an interrupt is
			// reported as FileNotFoundException.
			m_semaphore = new Semaphore(1);
			try {
				m_semaphore.acquire();
			} catch( InterruptedException e ) {
				throw new FileNotFoundException();
			}
		}
	}

	public int read( byte[] b ) throws IOException {
		if( m_stream != null ) {
			// WebDAV reads go through the three-argument read so that m_pos stays in step.
			return m_stream instanceof java.io.FileInputStream ? m_stream.read( b ) : read( b, 0, b.length );
		}

		if( m_smbStream != null ) {
			try {
				return getSmbFileInputStreamCG().read( m_smbStream, b );
			} catch( Exception e ) {
				e.printStackTrace();
				throw new IOException();
			}
		}
		
		return read( b, 0, b.length );
	}

	public int read( byte[] b, int off, int len ) throws IOException {
		if( m_stream != null ) {
			if( m_stream instanceof java.io.FileInputStream )
				return m_stream.read( b, off, len );
			// Loops because a network stream can return fewer bytes than asked for. It returns -1
			// only if end of stream comes before any byte, and otherwise returns the partial
			// count.
			int read_len0 = 0;
			while( len > 0 ) {
				int l = m_stream.read( b, off+read_len0, len );
				if( l < 0 ) {
					if( read_len0 == 0 )
						return -1;
					break;
				}
				read_len0 += l;
				len -= l;
			}
			m_pos += read_len0;
			return read_len0;
		}

		if( m_smbStream != null ) {
			try {
				return getSmbFileInputStreamCG().read( m_smbStream, b, off, len );
			} catch( Exception e ) {
				e.printStackTrace();
				throw new IOException();
			}
		}

		int read_len = 0;

		if( m_ofs >= m_buffer.length )
			m_ofs = 0;

		// Data comes through the buffer when a partly used buffer remains or the request is
		// smaller than the buffer. With an empty buffer and len at least its size, the read goes
		// straight into the caller's array; for example len 200000 against a 131072 buffer.
		if( m_ofs != 0 || len < m_buffer.length ) {
			while( len > 0 ) {

				if( m_ofs >= m_buffer.length )
					m_ofs = 0;

				if( m_ofs == 0 ) {
					readbuff();
					if( m_inbuf == 0 )
						break;
				}

				if( m_ofs >= m_inbuf )
					break;

				int l = m_inbuf - m_ofs;
				if( l > len )
					l = len;

				ByteArray.memcpy( b, off, m_buffer, m_ofs, l );
				m_ofs += l;
				off += l;
				len -= l;
				read_len += l;

				// A fill shorter than the buffer means the data is exhausted, so the loop stops
				// rather than refilling.
				if( m_inbuf != m_buffer.length )
					break;
			}
		} else {

			ScsiFsStatus st = null;
			if( m_fs.isKNOWN() ) {
				if( m_base == null )
					throw new IOException();
				st = m_base.read( b, off, len );
			}
			if( st != null ) {
				if( !st.isSuccess() ) {
					// Status 12 is treated as end of data and yields -1, while any other failure
					// throws.
					if(st.getStatus() == 12 )
						return -1;
					throw new IOException();
				}
				read_len = st.getReturnValue();
			}
		}

		return (read_len != 0) ? read_len : -1;
	}

	public int available() throws IOException {
		if( m_stream != null ) {
			//WEBDAVのm_streamは java.io.FileInputStream以外の可能性がある
			return m_stream instanceof java.io.FileInputStream ? m_stream.available() : (int)Math.min(m_file.length()-m_pos, Integer.MAX_VALUE);
		}

		if( m_smbStream != null ) {
			try {
				return getSmbFileInputStreamCG().available( m_smbStream );
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException();
			}
		}

		long ofs = 0;
		long size = 0;
		if( m_fs.isKNOWN() ) {
			if( m_base == null )
				throw new IOException();

			ofs = m_base.getCurrentPos();
			size = m_base.getFileSize();
		}

		// Remaining bytes equal the file size minus the device position plus the unread buffer
		// bytes. With size 1,000,000, device position 262,144, m_inbuf 131,072 and m_ofs 100,000,
		// this gives 737,856 + 31,072 = 768,928.
		long avail = size - ofs + ((m_ofs < m_inbuf) ? (m_inbuf - m_ofs) : 0);
		if( avail > Integer.MAX_VALUE )
			return Integer.MAX_VALUE;

		return (int)avail;
	}

	public long skip(long n) throws IOException {
		if( m_stream != null ) {
			if( m_stream instanceof java.io.FileInputStream )
				return m_stream.skip( n );

			// A skip of zero or less, or one past the reported remaining bytes, skips nothing.
			if( n <= 0 || n > available() )
				return 0;

			m_stream.close();

			// This asks the server for a stream starting n past the position. If that fails, the
			// stream restarts at 0 and the bytes up to there are read and thrown away.
			m_stream = m_file.m_web.getInputStream( m_pos + n );
			if( m_stream != null ) {
				m_pos += n;
				return n;
			}

			m_stream = m_file.m_web.getInputStream( 0 );
			if( m_stream == null )
				throw new IOException();

			byte[] buf = new byte[ 4096 ];
			int len;
			// The fallback rereads from 0 to the old position plus n and discards the bytes. pos
			// starts at minus the old position, so only bytes beyond it are counted: m_pos 1000
			// and n 500 read 1500 bytes and return 500. this.read rebuilds m_pos as it goes.
			long pos = -m_pos;
			n += m_pos;
			m_pos = 0;
			long stompTime = System.currentTimeMillis();
			while( n > 0 ) {
				len = (n < 4096) ? (int)n : 4096;
				this.read( buf, 0, len );
				n -= len;
				pos += len;

				if( (System.currentTimeMillis() - stompTime) > (m_local_webdav ? 5000 : 10000) )	//ローカルは5秒 インターネット経由は10秒であきらめる
					break;
			}

			return pos;
		}

		if( m_smbStream != null ) {
			try {
				return getSmbFileInputStreamCG().skip( m_smbStream, n );
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException();
			}
		}
		
		if( n < 0 )
			throw new IOException();

		if( m_ofs > m_inbuf )
			return -1;

		if( m_fs.isKNOWN() ) {
			if( m_base == null )
				throw new IOException();

			long ofs0 = m_base.getCurrentPos();
			long size = m_base.getFileSize();

			// The logical position is the device position minus the unread buffer bytes; 262,144 −
			// 31,072 = 231,072. n is capped at the bytes left, then the buffer is dropped so the
			// next read refills from the new position.
			ofs0 -= m_inbuf - m_ofs;
			size -= ofs0;

			if( size < n )
				n = size;

			m_base.seek( ofs0+n );
			m_ofs = m_inbuf = 0;
			return n;
		}

		return 0;
	}

	private void readbuff() throws IOException {
		ScsiFsStatus st = null;
		if( m_fs.isKNOWN() ) {
			if( m_base == null )
				throw new IOException();
			st = m_base.read( m_buffer, 0, m_buffer.length );
		}

		// Cleared before the status is checked, so a status-12 end leaves an empty buffer, which
		// the callers turn into -1.
		m_inbuf = 0;

		if( st != null ) {
			if( st.isSuccess() ) {
				m_inbuf = st.getReturnValue();
				return;
			}
			if( st.getStatus() == 12 )
				return;
		}

		throw new IOException();
	}

    public int read() throws IOException {
        if( m_stream != null ) {
        	if( m_stream instanceof java.io.FileInputStream )
        		return m_stream.read();
        	int c = m_stream.read();
        	if( c >= 0 )
        		m_pos++;
        	return c;
        }

		if( m_smbStream != null ) {
			try {
				return getSmbFileInputStreamCG().read( m_smbStream );
			} catch( Exception e ) {
				e.printStackTrace();
				throw new IOException();
			}
		}

        if( m_ofs >= m_buffer.length )
        	m_ofs = 0;

        if( m_ofs == 0 ) {
        	readbuff();
        	if( m_inbuf == 0 )
        		return -1;
        }

        if( m_ofs >= m_inbuf )
        	return -1;

        // Masking with 0xFF maps the byte to 0..255, leaving -1 free to mean end of stream.
        return m_buffer[m_ofs++] & 0xFF;
    }

	public void close() throws IOException {
		if( m_stream != null ) {
			m_stream.close();
			return;
		}

		if( m_smbStream != null ) {
			try {
				getSmbFileInputStreamCG().close( m_smbStream );
			} catch( Exception e ) {
				e.printStackTrace();
				throw new IOException();
			}
			return;
		}

		m_semaphore.release();

		if( m_fs.isKNOWN() ) {
			if( m_base == null )
				throw new IOException();

			// Only an Ntfs3gFile is closed here; other BaseFile kinds are left as they are.
			if( m_base instanceof Ntfs3gFs.Ntfs3gFile )
				((Ntfs3gFs.Ntfs3gFile)m_base).close();
		}
	}

	public FileChannel getChannel() {
		if( m_stream != null ) {
			// Only a local file has a channel or descriptor; the other backends return null.
			return m_stream instanceof java.io.FileInputStream ? ((java.io.FileInputStream)m_stream).getChannel() : null;
		}
		return null;
	}

	public FileDescriptor getFD() throws IOException {
		if( m_stream != null ) {
			return m_stream instanceof java.io.FileInputStream ? ((java.io.FileInputStream)m_stream).getFD() : null;
		}
		return null;
	}

	//
	// SmbFileInputStream wrappers
	//

	private Class<?> getClassSmbFileInputStream() {
		try {
			if (g_clSmbFileInputStream == null) {
				// The jcifs classes live in the loader supplied by File. The loaded class, the
				// adapter and the constructor are cached in statics shared by all streams, and
				// load failures are printed with null returned.
				ClassLoader classLoader = File.getSmbFileClassLoader();
				g_clSmbFileInputStream = classLoader.loadClass("jcifs.smb.SmbFileInputStream");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return g_clSmbFileInputStream;
	}

	protected SmbFileInputStreamIF getSmbFileInputStreamCG() {
		try {
			if (g_cgSmbFileInputStream == null) {
				ClassLoader classLoader = File.getSmbFileClassLoader();

				g_cgSmbFileInputStream = (SmbFileInputStreamIF) classLoader.loadClass("jcifsx.SmbFileInputStreamCG").newInstance();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return g_cgSmbFileInputStream;
	}

	private Object SmbFileInputStream(Object obj) {
		try {
			if (g_const == null) {
				// Looks up the SmbFileInputStream constructor that takes the SMB file class. A
				// null result here makes the stream constructor throw FileNotFoundException.
				g_const = getClassSmbFileInputStream().getConstructor(File.getSmbFileClass());
			}
			return g_const.newInstance(obj);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	private static SmbFileInputStreamIF g_cgSmbFileInputStream;
	private static Class g_clSmbFileInputStream;
	private static Constructor g_const;

	File m_file;
	InputStream m_stream;
	FileSystem m_fs;
	long m_pos;
	boolean m_local_webdav;

	Object m_smbStream;

	byte[] m_buffer;
	int m_ofs;
	int m_inbuf;
	BaseFile m_base;

	private Semaphore m_semaphore;

}
