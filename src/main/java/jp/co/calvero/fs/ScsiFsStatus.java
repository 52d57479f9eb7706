/*
 * Returns a call's status code together with one int and one object; the callers set the nonzero
 * codes, and the int serves both as return value and as cluster number.
 */
package jp.co.calvero.fs;

/***
 * Result of every file-system call: a status code (0 is success, 12 end of file, see the callers)
 * and one value. The return value and the cluster number are that same value, so a cluster number
 * stored by setReturnValue is read back by getClusterNumber.
 */
public class ScsiFsStatus {
	private int		m_status;
	private int		m_value;
	private Object	m_object;	///< opened file or directory, or a volume label

	public ScsiFsStatus(int status) {
		m_status = status;
	}

	public boolean isSuccess() {
		return m_status == 0;
	}

	public int getStatus() {
		return m_status;
	}

	public void setStatus(int status) {
		m_status = status;
	}

	public int getReturnValue() {
		return m_value;
	}

	/***
	 * The value read as unsigned 32 bits (cluster counts of exFAT may pass 2^31).
	 */
	public long getReturnValueLong() {
		// Masking gives the same bits unsigned, so a stored -1 comes back as 4294967295.
		return m_value & 0xffffffffL;
	}

	public void setReturnValue(int value) {
		m_value = value;
	}

	public int getClusterNumber() {
		return m_value;
	}

	public void setClusterNumber(int cluster) {
		m_value = cluster;
	}

	public void setJolietFile(JolietFile file) {
		m_object = file;
	}

	public void setJolietDirectory(JolietDirectory dir) {
		m_object = dir;
	}

	/**
	 * Package-private: only code in this package attaches an object, and other code reads it
	 * through getObject.
	 */
	void setObject(Object obj) {
		m_object = obj;
	}

	/***
	 * The file, directory or label the call produced.
	 */
	public Object getObject() {
		return m_object;
	}
}
