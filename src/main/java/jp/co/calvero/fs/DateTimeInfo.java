/*
 * Holds one millisecond time; dup makes an independent copy, so changing it leaves the entry
 * untouched.
 */
package jp.co.calvero.fs;

/***
 * A time stamp of a directory entry.
 */
public class DateTimeInfo {
	private long m_javaTime;

	/***
	 * @param millis milliseconds since 1970-01-01 UTC
	 */
	public void setJavaTime(long millis) {
		m_javaTime = millis;
	}

	public long getJavaTime() {
		return m_javaTime;
	}

	public DateTimeInfo dup() {
		DateTimeInfo d = new DateTimeInfo();
		d.m_javaTime = m_javaTime;
		return d;
	}
}
