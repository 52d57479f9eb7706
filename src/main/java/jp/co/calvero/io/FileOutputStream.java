/*
 * Writes bytes to a File through one of three backends chosen at construction. Original files use
 * a plain or document-API OutputStream, SMB files use a reflectively built SMB stream, and other
 * file systems use a memory buffer that is written into a BaseFile. Every write, flush and close
 * checks m_stream first, then m_smbStream, then falls to the buffered path. After construction
 * only one of these backends is in use. On the buffered path the target is recreated empty, bytes
 * collect in m_buffer, and close flushes them before flushing the BaseFile.
 */
package jp.co.calvero.io;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.channels.FileChannel;

import jp.co.calvero.fs.BaseFile;
import jp.co.calvero.fs.ByteArray;
import jp.co.calvero.fs.Ntfs3gFs;
import jp.co.calvero.fs.ScsiFsStatus;

public class FileOutputStream extends OutputStream
{
	/**
	 * Shared by all instances: the helper that performs write, flush and close on the SMB stream
	 * object, loaded once through the SMB class loader.
	 */
	private static jcifsx.SmbFileOutputStreamIF g_cgSmbFileOutputStream = null;
	private static Class<?> g_clSmbFileOutputStream = null;
	/**
	 * Cached constructor taking the SMB file class, so later streams skip the reflective lookup.
	 */
	private static Constructor g_const = null;

	/**
	 * On a load failure it prints the trace and returns null, leaving the cache unset so the next
	 * call tries again.
	 */
	private Class<?> getClassSmbFileOutputStream()
	{
		try
		{
			if(g_clSmbFileOutputStream == null)
				g_clSmbFileOutputStream = File.getSmbFileClassLoader().loadClass("jcifs.smb.SmbFileOutputStream");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return g_clSmbFileOutputStream;
	}

	protected jcifsx.SmbFileOutputStreamIF getSmbFileOutputStreamCG()
	{
		try
		{
			if(g_cgSmbFileOutputStream == null)
				g_cgSmbFileOutputStream = (jcifsx.SmbFileOutputStreamIF)File.getSmbFileClassLoader().loadClass("jcifsx.SmbFileOutputStreamCG").newInstance();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return g_cgSmbFileOutputStream;
	}

	/**
	 * Any reflection failure, including a null class, yields null, which the constructor turns
	 * into FileNotFoundException.
	 */
	private Object SmbFileOutputStream(Object sf)
	{
		try
		{
			if(g_const == null)
				g_const = getClassSmbFileOutputStream().getConstructor(File.getSmbFileClass());
			return g_const.newInstance(sf);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	File m_file;
	OutputStream m_stream;
	FileSystem m_fs;
	Object m_smbStream;

	/**
	 * Between calls m_ofs counts the cached bytes at the start and stays below the length, since
	 * reaching the length triggers writebuff.
	 */
	byte[] m_buffer;
	int m_ofs;

	private java.util.concurrent.Semaphore m_semaphore;

	BaseFile m_base;

	/**
	 * Null files, WebDAV files and any backend setup failure all end in FileNotFoundException.
	 */
	public FileOutputStream(File file) throws FileNotFoundException
	{
		m_file = file;
		if(m_file == null)
			throw new FileNotFoundException();

		if(m_file.isOrg())
		{
			if(m_file.byDocApi())
				m_stream = m_file.getDocumentOutputStream();
			else
				m_stream = new java.io.FileOutputStream(m_file.m_org);
			if(m_stream == null)
				throw new FileNotFoundException();
		}
		else
		{
			if(m_file.m_fs.isWEBDAV())
			{
				throw new FileNotFoundException();
			}

			if(m_file.m_fs.isSMB())
			{
				m_fs = m_file.m_fs;
				m_smbStream = null;
				m_smbStream = SmbFileOutputStream(m_file.m_smb);
				if(m_smbStream == null)
					throw new FileNotFoundException();
			}
			else
			{
				int clusterSize = m_file.getClusterSize();
				// The buffer is at least 131072 bytes: a 4096-byte cluster gives 131072, a
				// 262144-byte cluster gives 262144.
				m_buffer = new byte[clusterSize < 131072 ? 131072 : clusterSize];
				m_ofs = 0;

				if(m_file.exists())
				{
					if(m_file.isReadOnly())
						throw new FileNotFoundException();

					if(m_file.isDirectory())
						throw new FileNotFoundException();

					// Removing an existing writable regular file lets createNewFile below start it
					// empty.
					m_file.delete();
				}

				m_semaphore = new java.util.concurrent.Semaphore(1);
				try
				{
					if(!m_file.createNewFile())
						throw new FileNotFoundException();
					m_fs = m_file.m_fs;
					if(m_fs.isKNOWN())
						m_base = m_file.m_file;
				}
				catch(java.io.IOException ignored)
				{
					throw new FileNotFoundException();
				}

				try
				{
					// The semaphore was just created with one permit, so this takes it at once; an
					// interrupt becomes FileNotFoundException.
					m_semaphore.acquire();
				}
				catch(java.lang.InterruptedException ignored)
				{
					throw new FileNotFoundException();
				}

			}
		}
	}

	@Override
	public void write(byte[] buffer) throws IOException
	{
		if(m_stream != null)
			m_stream.write(buffer);
		else if(m_smbStream != null)
		{
			try
			{
				getSmbFileOutputStreamCG().write(m_smbStream, buffer);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw new IOException();
			}
		}
		else
		{
			this.write(buffer, 0, buffer.length);
		}
	}

	@Override
	public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException
	{
		if(m_stream != null)
			m_stream.write(buffer, byteOffset, byteCount);
		else if(m_smbStream != null)
		{
			try
			{
				getSmbFileOutputStreamCG().write(m_smbStream, buffer, byteOffset, byteCount);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw new IOException();
			}
		}
		else
		{
			// A write at least one buffer long that arrives while the cache is empty goes straight
			// to the BaseFile. With a 131072-byte buffer, 200000 bytes at m_ofs 0 skip the copy,
			// but at m_ofs 10 they are cached in chunks.
			if(m_ofs == 0 && byteCount >= m_buffer.length)
			{
				// キャッシュを無視して直接書き込む
				ScsiFsStatus result = null;
				if(m_fs.isKNOWN())
				{
					if(m_base == null)
						throw new IOException();
					result = m_base.write(buffer, byteOffset, byteCount);
				}

				if(result == null || !result.isSuccess())
					throw new IOException();
			}
			else
			{
				// Fills the room left, flushes when full, and repeats. For example, with m_ofs
				// 100000 and 50000 bytes in, 31072 fill and flush and 18928 stay cached.
				while(byteCount > 0)
				{
					int n = m_buffer.length - m_ofs;
					if(n > byteCount)
						n = byteCount;
					ByteArray.memcpy(m_buffer, m_ofs, buffer, byteOffset, n);
					m_ofs += n;
					byteOffset += n;
					byteCount -= n;

					if(m_ofs >= m_buffer.length)
						writebuff();
				}
			}
		}
	}

	/**
	 * m_ofs is reset only after a successful write, so a failed write keeps the cached bytes.
	 */
	private void writebuff() throws IOException
	{
		if(m_ofs > 0)
		{
			ScsiFsStatus result = null;
			if(m_fs.isKNOWN())
			{
				if(m_base == null)
					throw new IOException();
				result = m_base.write(m_buffer, 0, m_ofs);
			}

			if(result == null || !result.isSuccess())
				throw new IOException();
			m_ofs = 0;
		}
	}

	@Override
	public void write(int oneByte) throws IOException
	{
		if(m_stream != null)
			m_stream.write(oneByte);
		else if(m_smbStream != null)
		{
			try
			{
				getSmbFileOutputStreamCG().write(m_smbStream, oneByte);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw new IOException();
			}
		}
		else
		{
			m_buffer[m_ofs++] = (byte)oneByte;
			if(m_ofs >= m_buffer.length)
				writebuff();
		}
	}

	@Override
	public void flush() throws IOException
	{
		if(m_stream != null)
			m_stream.flush();
		else if(m_smbStream != null)
		{
			try
			{
				getSmbFileOutputStreamCG().flush(m_smbStream);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw new IOException();
			}
		}
		else
			writebuff();
	}

	@Override
	public void close() throws IOException
	{
		if(m_stream != null)
			m_stream.close();
		else if(m_smbStream != null)
		{
			try
			{
				getSmbFileOutputStreamCG().close(m_smbStream);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				throw new IOException();
			}
		}
		else
		{
			// Cached bytes must reach the BaseFile before it is flushed and closed.
			flush();

			if(m_fs.isKNOWN())
			{
				if(m_base == null)
					throw new IOException();
				m_base.flush();
				if(m_base instanceof Ntfs3gFs.Ntfs3gFile)
					((Ntfs3gFs.Ntfs3gFile)m_base).close();
				m_semaphore.release();
			}
		}
	}

	/**
	 * Only a java.io.FileOutputStream backend has a channel, and getFD follows the same rule; the
	 * other paths return null.
	 */
	public FileChannel getChannel()
	{
		if(m_stream != null && m_stream instanceof java.io.FileOutputStream)
		{
			return ((java.io.FileOutputStream)m_stream).getChannel();
		}
		return null;
	}

	public FileDescriptor getFD() throws IOException
	{
		if(m_stream != null && m_stream instanceof java.io.FileOutputStream)
		{
			return ((java.io.FileOutputStream)m_stream).getFD();
		}
		return null;
	}
}
