/*
 * The write, flush and close calls of an output stream, each taking the stream as its first
 * argument.
 */
package jcifsx;

import java.io.IOException;

/***
 * Calls on a jcifs SmbFileOutputStream held as Object, for code that loads jcifs by name.
 */
public interface SmbFileOutputStreamIF {
	void write(Object out, byte[] b) throws IOException;
	void write(Object out, byte[] b, int off, int len) throws IOException;
	void write(Object out, int b) throws IOException;
	void flush(Object out) throws IOException;
	void close(Object out) throws IOException;
}
