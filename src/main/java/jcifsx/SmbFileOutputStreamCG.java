/*
 * Each method casts its Object argument to SmbFileOutputStream and forwards the call; a wrong type
 * throws ClassCastException.
 */
package jcifsx;

import java.io.IOException;

import jcifs.smb.SmbFileOutputStream;

/***
 * SmbFileOutputStreamIF over jcifs, loaded by name through File.getSmbFileClassLoader().
 */
public class SmbFileOutputStreamCG implements SmbFileOutputStreamIF {
	public void write(Object out, byte[] b) throws IOException { ((SmbFileOutputStream)out).write(b); }
	public void write(Object out, byte[] b, int off, int len) throws IOException { ((SmbFileOutputStream)out).write(b, off, len); }
	/**
	 * Only the low eight bits of b are written, as OutputStream.write(int) defines.
	 */
	public void write(Object out, int b) throws IOException { ((SmbFileOutputStream)out).write(b); }
	public void flush(Object out) throws IOException { ((SmbFileOutputStream)out).flush(); }
	public void close(Object out) throws IOException { ((SmbFileOutputStream)out).close(); }
}
