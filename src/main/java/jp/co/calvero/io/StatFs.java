/*
 * Reports file-system capacity for a path. When File marks the path as original, the queries go to
 * android.os.StatFs. Otherwise WebDAV and SMB get fixed figures, and KNOWN file systems report
 * cluster counts and cluster size. The int getters cast their long counterparts, and the byte
 * totals multiply a block count by the block size. restart points the object at a new path and
 * repeats the constructor's backend choice.
 */
package jp.co.calvero.io;

import jp.co.calvero.fs.ScsiFsStatus;

public class StatFs 
{
	private String m_path;
	private File m_file;
	private android.os.StatFs m_statFs;

	public StatFs(String path)
	{
		m_path = path;
		m_file = new File(m_path); 
		if(m_file.isOrg())
			m_statFs = new android.os.StatFs(m_path);
		else
			m_statFs = null;
	}

	public int getAvailableBlocks() 
	{ 
		if(m_statFs != null)
			return m_statFs.getAvailableBlocks();
		// The cast keeps only the low 32 bits, so counts above Integer.MAX_VALUE come back wrong
		// or negative.
		return (int)getAvailableBlocksLong();
	}

	public long getAvailableBlocksLong() 
	{ 
		if(m_statFs != null)
			return m_statFs.getAvailableBlocks();
		return getFreeBlocksLong();
	}

	public int getBlockCount()
	{
		if(m_statFs != null)
			return m_statFs.getBlockCount();
		return (int)getBlockCountLong();
	}

	public long getBlockCountLong()
	{
		if(m_statFs != null)
			return m_statFs.getBlockCount();

		if(m_file.m_fs.isWEBDAV())
		{
			// WebDAV and SMB always report Integer.MAX_VALUE blocks.
			return 2147483647L;
		}

		if(m_file.m_fs.isSMB())
		{
			return 2147483647L; // TODO ちゃんとした値を返す
		}

		if(m_file.m_fs.isKNOWN())
		{
			// A failed cluster query gives 0 rather than an exception.
			ScsiFsStatus result = m_file.m_fs.getFs().getTotalClusters();
			if(!result.isSuccess())
				return 0;
			return result.getReturnValueLong();
		}

		return 0;
	}

	public int getBlockSize()
	{
		if(m_statFs != null)
			return m_statFs.getBlockSize();
		return (int)getBlockSizeLong();
	}

	public long getBlockSizeLong()
	{
		if(m_statFs != null)
			return m_statFs.getBlockSize();

		if(m_file.m_fs.isWEBDAV())
		{
			return 65536L;
		}

		if(m_file.m_fs.isSMB())
		{
			return 65536L; // TODO ちゃんとした値を返す
		}

		if(!m_file.m_fs.isKNOWN())
			return 0;

		return m_file.m_fs.getFs().getClusterSize();
	}

	public int getFreeBlocks()
	{
		if(m_statFs != null)
			return m_statFs.getFreeBlocks();
		return (int)getFreeBlocksLong();
	}

	public long getFreeBlocksLong()
	{
		if(m_statFs != null)
			return m_statFs.getFreeBlocks();

		if(m_file.m_fs.isWEBDAV())
		{
			return 2147483647L;
		}

		if(m_file.m_fs.isSMB())
		{
			return 2147483647L; // TODO ちゃんとした値を返す
		}


		if(m_file.m_fs.isKNOWN())
		{
			ScsiFsStatus result = m_file.m_fs.getFs().getFreeClusters(false);
			if(!result.isSuccess())
				return 0;
			return result.getReturnValueLong();
		}

		return 0;
	}

	public long getFreeBytes()
	{
		if(m_file.m_fs.isWEBDAV())
		{
			return 1152921504606846975L;
		}

		if(m_file.m_fs.isSMB())
		{
			return 1152921504606846975L; // TODO ちゃんとした値を返す
		}

		// For example, 1000 free clusters of 4096 bytes give 4096000, and a file system that is
		// not KNOWN gives 0 × 0 = 0.
		return getFreeBlocksLong() * getBlockSizeLong();
	}

	public long getTotalBytes()
	{
		return getBlockCountLong() * getBlockSizeLong();
	}

	public void restart(String path)
	{
		m_path = path;
		m_file = new File(m_path); 
		if(m_file.isOrg())
			m_statFs = new android.os.StatFs(m_path);
		else
			m_statFs = null;
	}
}
