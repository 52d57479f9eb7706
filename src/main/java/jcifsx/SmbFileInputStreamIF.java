/*
 * Every method takes the stream as its first argument, so callers need no jcifs type at compile
 * time.
 */
package jcifsx;

import java.io.IOException;

/***
 * Calls on a jcifs SmbFileInputStream held as Object, for code that loads jcifs by name.
 */
public interface SmbFileInputStreamIF {
	int read(Object in) throws IOException;
	int read(Object in, byte[] b) throws IOException;
	int read(Object in, byte[] b, int off, int len) throws IOException;
	int available(Object in) throws IOException;
	long skip(Object in, long n) throws IOException;
	void close(Object in) throws IOException;
}
