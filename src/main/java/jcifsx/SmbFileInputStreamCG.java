/*
 * Each method casts its Object argument to SmbFileInputStream and calls the method of the same
 * name, passing results and IOExceptions through unchanged. An argument of another type throws
 * ClassCastException.
 */
package jcifsx;

import java.io.IOException;

import jcifs.smb.SmbFileInputStream;

/***
 * SmbFileInputStreamIF over jcifs, loaded by name through File.getSmbFileClassLoader().
 */
public class SmbFileInputStreamCG implements SmbFileInputStreamIF {
	/**
	 * Returns one byte as 0 to 255, or -1 at the end of the stream.
	 */
	public int read(Object in) throws IOException { return ((SmbFileInputStream)in).read(); }
	public int read(Object in, byte[] b) throws IOException { return ((SmbFileInputStream)in).read(b); }
	public int read(Object in, byte[] b, int off, int len) throws IOException { return ((SmbFileInputStream)in).read(b, off, len); }
	public int available(Object in) throws IOException { return ((SmbFileInputStream)in).available(); }
	public long skip(Object in, long n) throws IOException { return ((SmbFileInputStream)in).skip(n); }
	public void close(Object in) throws IOException { ((SmbFileInputStream)in).close(); }
}
