/*
 * Tests JDVDMediaUSB against a UsbDvdDrive attached from disc images built before the class runs.
 * volumeOf runs SET_MEDIA_SEARCH, joins the GET_MEDIA_PROTOCAL prefix with the device name, and
 * turns that into a volume path through GET_MEDIA_URL. Each test then reads GET_MEDIA_INFO for
 * that path. After each test the media is cleaned and the drive detached, so every test starts
 * from a fresh attach.
 */
package com.priravel.dvdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.hardware.usb.UsbDevice;

import com.priravel.dvdplayer.host.UsbDvdDrive;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A USB DVD drive as ActivityPrepareUSB and the player reach it: search, the volume's path, the disc's id. */
@RunWith(RobolectricTestRunner.class)
public class JDVDMediaUSBTest {
	/**
	 * The make-disc script builds the first image with its defaults and the second with --plain,
	 * which the last test expects not to be DVD-Video.
	 */
	static final String DISC = "target/sample/disc.iso", PLAIN = "target/plain/disc.iso";

	@BeforeClass
	public static void makeDiscs() throws Exception {
		// Both images must exist before any test attaches them, and a nonzero exit of the script
		// fails the whole class here.
		assertEquals(0, new ProcessBuilder("stubs/make-disc", "target/sample").inheritIO().start().waitFor());
		assertEquals(0, new ProcessBuilder("stubs/make-disc", "--plain", "target/plain").inheritIO().start().waitFor());
	}

	private final JIDVDMedia mMedia = new JDVDMediaUSB(RuntimeEnvironment.getApplication(), null);

	/** Searches the drive holding image and gives the path the player would open. */
	private String volumeOf(String image) {
		UsbDevice device = UsbDvdDrive.attach(image);
		// status is an out-parameter array, reused by the Get calls that follow.
		int[] status = {0};
		assertNotNull(mMedia.Set(JIDVDMedia.Property.SET_MEDIA_SEARCH, status, device));
		String url = new String(mMedia.Get(JIDVDMedia.Property.GET_MEDIA_PROTOCAL, status)) + device.getDeviceName();
		return new String(mMedia.Get(JIDVDMedia.Property.GET_MEDIA_URL, status, url));
	}

	@After
	public void detach() {
		// The media is cleaned before the drive is detached, the same order the player test's
		// teardown keeps.
		mMedia.Set(JIDVDMedia.Property.SET_CLEAN_RESOURCE, new int[1]);
		UsbDvdDrive.detach();
	}

	@Test
	public void dvdGivesTheIdOfItsVideoTs() {
		String volume = volumeOf(DISC);
		// status starts at 1, so the check below shows that Get wrote 0 rather than leaving the
		// array untouched.
		int[] status = {1};
		byte[] id = mMedia.Get(JIDVDMedia.Property.GET_MEDIA_INFO, status, volume);

		assertEquals("/USB#0.Part0", volume);
		assertEquals(0, status[0]);
		assertEquals(32, id.length);
		// A second read gives the same 32 bytes, so the id is stable for one disc.
		assertEquals(new String(id), new String(mMedia.Get(JIDVDMedia.Property.GET_MEDIA_INFO, status, volume)));
	}

	@Test
	public void emptyDriveHasNoDiscUntilOneIsPutIn() {
		String volume = volumeOf(null);
		int[] status = {0};
		// With no disc the info is null and status is -29. After setDisc, the same volume path
		// answers without a new search.
		assertNull(mMedia.Get(JIDVDMedia.Property.GET_MEDIA_INFO, status, volume));
		assertEquals(-29, status[0]);

		UsbDvdDrive.setDisc(DISC);
		assertEquals(32, mMedia.Get(JIDVDMedia.Property.GET_MEDIA_INFO, status, volume).length);
		assertEquals(0, status[0]);
	}

	@Test
	public void dataDiscIsNotDvdVideo() {
		int[] status = {0};
		// The plain image is searched like the others but gives null with status -31, which
		// differs from the empty drive's -29.
		assertNull(mMedia.Get(JIDVDMedia.Property.GET_MEDIA_INFO, status, volumeOf(PLAIN)));
		assertEquals(-31, status[0]);
	}
}
