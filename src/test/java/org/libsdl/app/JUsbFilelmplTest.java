/*
 * Tests JUsbFilelmpl on a disc image attached to UsbDvdDrive. Each test mounts it through
 * OnMounted, using a UsbBotDev opened over the Robolectric UsbManager. It then checks probeExist,
 * Open, GetLength, Read and Seek against the same file read straight from target/sample/disc. The
 * script that builds the image runs once for the class, and the drive is detached after each test
 * so that every test mounts afresh.
 */
package org.libsdl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.priravel.dvdplayer.host.UsbDvdDrive;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import jp.co.calvero.fs.UsbBotDev;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The USB drive's disc read the way the engine reads it: mounted by OnMounted, files through JUsbFilelmpl. */
@RunWith(RobolectricTestRunner.class)
public class JUsbFilelmplTest {
	private static final String IFO = "/USB#0.Part0/VIDEO_TS/VIDEO_TS.IFO";

	@BeforeClass
	public static void makeDisc() throws Exception {
		// Fails the whole class unless the script exits with 0; inheritIO puts the script's output
		// in the test log.
		assertEquals(0, new ProcessBuilder("stubs/make-disc", "target/sample").inheritIO().start().waitFor());
	}

	private static boolean mount(String image) {
		UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		// A null image gives a drive with no disc; the result is whatever OnMounted returns.
		return JUsbFilelmpl.OnMounted(UsbBotDev.open(manager, UsbDvdDrive.attach(image)));
	}

	@After
	public void detach() {
		// attach and detach are static, so an image left attached would carry over into the next
		// test.
		UsbDvdDrive.detach();
	}

	@Test
	public void readsAndSeeksAFileOfTheMountedDisc() throws Exception {
		byte[] expected = Files.readAllBytes(Paths.get("target/sample/disc/VIDEO_TS/VIDEO_TS.IFO"));
		assertTrue(mount("target/sample/disc.iso"));
		assertTrue(JUsbFilelmpl.probeExist(IFO));
		assertFalse(JUsbFilelmpl.probeExist("/USB#0.Part0/VIDEO_TS/VTS_09_0.IFO"));

		JUsbFilelmpl file = new JUsbFilelmpl(IFO);
		file.Open();
		assertEquals(expected.length, file.GetLength());
		byte[] buf = new byte[12];
		assertEquals(12, file.Read(buf, 12));
		assertEquals("DVDVIDEO-VMG", new String(buf));

		// Seek returns the new offset. 0x800 is the start of the second 2048-byte sector, and the
		// later seek to 0x20 moves back into the first one.
		assertEquals(0x800, file.Seek(0x800));
		assertEquals(12, file.Read(buf, 12));
		assertArrayEquals(Arrays.copyOfRange(expected, 0x800, 0x80C), buf);
		assertEquals(0x20, file.Seek(0x20));
		assertEquals(12, file.Read(buf, 12));
		assertArrayEquals(Arrays.copyOfRange(expected, 0x20, 0x2C), buf);
		file.Close();
	}

	@Test
	public void aMissingFileDoesNotOpen() {
		assertTrue(mount("target/sample/disc.iso"));
		assertEquals(-1, new JUsbFilelmpl("/USB#0.Part0/VIDEO_TS/VTS_09_0.IFO").Open());
	}

	@Test
	public void driveWithoutDiscMountsNothing() {
		assertTrue(mount(null));
		assertFalse(JUsbFilelmpl.probeExist(IFO));
	}
}
