/*
 * The contract between the native player and the Java readers of USB volumes and HTTP streams.
 */
package org.libsdl.app;

/***
 * A file the native player reads through Java: Open returns the handle it is kept under, Read
 * returns the bytes read (-1 on failure), Seek the new position (-1 on failure).
 */
public interface JReaderInterface {
	int Open();
	int Close();
	long GetLength();
	int Read(byte[] buffer, int size);
	long Seek(long pos);
}
