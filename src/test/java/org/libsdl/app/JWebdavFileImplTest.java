/*
 * Tests JWebdavFileImpl against the WebDAV server named by the wifiodd.address system property, on
 * port 8080, which serves target/disc; the expected bytes are read from that folder directly. One
 * test opens, reads and seeks VIDEO_TS.IFO; the other renames VIDEO_TS.BUP away after Open, so
 * that the next read meets an error reply.
 */
package org.libsdl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A file of the disc that the Wi-Fi drive stand-in serves over WebDAV, read the way the engine reads it. */
@RunWith(RobolectricTestRunner.class)
public class JWebdavFileImplTest {

	@Test
	public void opensReadsAndSeeksTheDiscsIfo() throws Exception {
		byte[] expected = Files.readAllBytes(Paths.get("target/disc/VIDEO_TS/VIDEO_TS.IFO"));
		JWebdavFileImpl file = new JWebdavFileImpl("http://" + System.getProperty("wifiodd.address")
				+ "/webdav/Disk/VIDEO_TS/VIDEO_TS.IFO", 8080);
		assertTrue(file.Open() >= 0);
		assertEquals(expected.length, file.GetLength());

		byte[] buf = new byte[12];
		assertEquals(12, file.Read(buf, 12));
		assertEquals("DVDVIDEO-VMG", new String(buf));
		assertEquals(0x800, file.Seek(0x800));
		assertEquals(12, file.Read(buf, 12));
		assertArrayEquals(Arrays.copyOfRange(expected, 0x800, 0x80C), buf);
		file.Close();
	}

	/** A file taken off the drive once open: the drive's error page is not read as the file. */
	@Test
	public void anErrorReplyIsNotReadAsTheFile() throws Exception {
		File bup = new File("target/disc/VIDEO_TS/VIDEO_TS.BUP"), gone = new File(bup.getPath() + "~");
		JWebdavFileImpl file = new JWebdavFileImpl("http://" + System.getProperty("wifiodd.address")
				+ "/webdav/Disk/VIDEO_TS/VIDEO_TS.BUP", 8080);
		assertTrue(file.Open() >= 0);
		// The rename comes after Open, so only the later Seek and Read meet the missing file.
		assertTrue(bup.renameTo(gone));
		try {
			file.Seek(0x800);
			assertEquals(-1, file.Read(new byte[12], 12));
		} finally {
			// Restored in finally, so a failing assertion does not leave the folder without the
			// file for other tests.
			gone.renameTo(bup);
			file.Close();
		}
	}
}
