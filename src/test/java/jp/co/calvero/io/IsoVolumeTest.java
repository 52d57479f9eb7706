/*
 * Exercises the File and FileInputStream classes of this package over an ISO 9660 image with
 * Joliet names, served in 2048-byte blocks by a SCSI drive in the test. makeImage builds the image
 * once with genisoimage. Each test calls File.init with one Drive, which mounts it as
 * /USB#0.Part0, and then resolves paths under that prefix. Each init replaces what the previous
 * one mounted, as the last test shows.
 */
package jp.co.calvero.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

import jp.co.calvero.fs.ScsiCmd;
import jp.co.calvero.fs.ScsiDisk;

/**
 * An ISO 9660 + Joliet image (made by genisoimage) on a SCSI drive, read through File and
 * FileInputStream as JUsbFilelmpl reads it.
 */
public class IsoVolumeTest {
	static java.io.File iso;
	/**
	 * Filled with a repeating pattern so that any misplaced byte in a read shows up in the
	 * comparison.
	 */
	static byte[] ifo = new byte[300000];

	/** A drive serving 2048-byte blocks of an image; no image means no disc. */
	static class Drive implements ScsiCmd {
		/**
		 * img is null for a drive without a disc.
		 */
		RandomAccessFile img;
		/**
		 * The largest READ transfer seen, in blocks.
		 */
		int maxBlocks;

		Drive(java.io.File iso) throws IOException {
			img = iso == null ? null : new RandomAccessFile(iso, "r");
		}

		/**
		 * Returns the byte count transferred, or -1 for an unknown command, a missing disc or an
		 * I/O error.
		 */
		public int command(byte[] cdb, int cdbLen, byte[] buf, int ofs, int len, boolean write) {
			try {
				switch (cdb[0]) {
				// INQUIRY: peripheral device type 5 is a CD/DVD device.
				case 0x12: buf[ofs] = 5; return len;
				// TEST UNIT READY succeeds only when an image is present.
				case 0x00: return img != null ? 0 : -1;
				// REQUEST SENSE: sense key 2 with additional sense code 0x3a, medium not present.
				case 0x03: buf[ofs + 2] = 2; buf[ofs + 12] = 0x3a; return len;
				case 0x25:
					// READ CAPACITY(10) returns the last block address big-endian, then a block
					// length of 0x800 = 2048; a 100-block image reports 99.
					long last = img.length() / 2048 - 1;
					byte[] cap = { (byte)(last >> 24), (byte)(last >> 16), (byte)(last >> 8), (byte)last, 0, 0, 8, 0 };
					System.arraycopy(cap, 0, buf, ofs, 8);
					return 8;
				case 0x28:
					// READ(10): block address in bytes 2-5 and block count in bytes 7-8, both
					// big-endian. The top byte is widened to long so addresses of 2^31 and above
					// stay positive.
					long lba = ((cdb[2] & 0xffL) << 24) | ((cdb[3] & 0xff) << 16) | ((cdb[4] & 0xff) << 8) | (cdb[5] & 0xff);
					int n = ((cdb[7] & 0xff) << 8) | (cdb[8] & 0xff);
					maxBlocks = Math.max(maxBlocks, n);
					img.seek(lba * 2048);
					// readFully throws past the image's end, which becomes -1 below.
					img.readFully(buf, ofs, n * 2048);
					return n * 2048;
				}
			} catch (IOException e) {
			}
			return -1;
		}
	}

	@BeforeClass
	public static void makeImage() throws Exception {
		java.io.File dir = new java.io.File("target/isovolume/disc");
		// mkdirs also creates the disc directory that the other file goes into.
		new java.io.File(dir, "VIDEO_TS").mkdirs();
		// Each byte is i*31 truncated to a byte; then the first 12 bytes are replaced by a header
		// that the read test checks.
		for (int i = 0; i < ifo.length; i++) ifo[i] = (byte)(i * 31);
		System.arraycopy("DVDVIDEO-VMG".getBytes("US-ASCII"), 0, ifo, 0, 12);
		Files.write(new java.io.File(dir, "VIDEO_TS/VIDEO_TS.IFO").toPath(), ifo);
		java.io.File named = new java.io.File(dir, "Long Mixed Case Name.dat");
		Files.write(named.toPath(), "0123456789".getBytes("US-ASCII"));
		named.setLastModified(1906545600000L);	// 2030-06-01 12:00 UTC
		iso = new java.io.File("target/isovolume/disc.iso");
		// -J adds the Joliet tree that keeps the long mixed-case name; genisoimage must be on the
		// path.
		Process p = new ProcessBuilder("genisoimage", "-quiet", "-J", "-o", iso.getPath(), dir.getPath()).inheritIO().start();
		assertEquals(0, p.waitFor());
	}

	@Test
	public void readsFileInPiecesToTheEnd() throws Exception {
		Drive drive = new Drive(iso);
		// With devide32K set, the last assertion expects no READ above 16 blocks, 16 * 2048 =
		// 32768 bytes.
		ScsiDisk.devide32K = true;
		// One drive with a disc gives 1.
		assertEquals(1, File.init(new ScsiCmd[] { drive }));

		// The path uses lower-case video_ts for the VIDEO_TS directory, so lookup ignores case.
		FileInputStream in = new FileInputStream(new File("/USB#0.Part0/video_ts/VIDEO_TS.IFO"));
		assertEquals(ifo.length, in.available());
		byte[] head = new byte[12];
		assertEquals(12, in.read(head));
		assertEquals("DVDVIDEO-VMG", new String(head, "US-ASCII"));
		// After 12 bytes read and 100000 skipped, 300000 - 100012 = 199988 bytes remain, fewer
		// than the 250000 asked, so the read returns the short count.
		assertEquals(100000, in.skip(100000));
		byte[] rest = new byte[250000];
		int n = in.read(rest, 0, rest.length);
		assertEquals(ifo.length - 100012, n);
		assertArrayEquals(Arrays.copyOfRange(ifo, 100012, ifo.length), Arrays.copyOf(rest, n));
		// At the end, both the array read and the single-byte read give -1.
		assertEquals(-1, in.read(rest, 0, 10));
		assertEquals(-1, in.read());
		in.close();
		assertTrue(drive.maxBlocks <= 16);
	}

	@Test
	public void jolietNamesAreLongCaseBlindAndDated() throws Exception {
		File.init(new ScsiCmd[] { new Drive(iso) });
		List<String> names = new ArrayList<String>();
		for (File f : new File("/USB#0.Part0/").listFiles())
			names.add(f.getName() + (f.isDirectory() ? "/" : ""));
		// The listing shows the Joliet names in their original spelling, with directories marked
		// by the slash added above.
		assertEquals(Arrays.asList("Long Mixed Case Name.dat", "VIDEO_TS/"), names);

		// A name differing only in case resolves to the same file and reports its 10-byte length.
		File f = new File("/USB#0.Part0/LONG MIXED case name.DAT");
		assertTrue(f.isFile());
		assertEquals(10, f.length());
		// (genisoimage writes a wrong GMT offset for such years, so only the year is compared.)
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(f.lastModified());
		assertEquals(2030, c.get(Calendar.YEAR));
		// A file missing from the image does not exist, even though its directory does.
		assertFalse(new File("/USB#0.Part0/VIDEO_TS/VTS_01_0.IFO").exists());
	}

	@Test
	public void fileOf2GiBKeepsItsLength() throws Exception {
		// The image with the Joliet record of the 10-byte file saying 2 GiB + 10 bytes (both byte orders).
		byte[] img = Files.readAllBytes(iso.toPath());
		// Decoding as ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of
		// the UTF-16BE name. A directory record's name starts at offset 33, so r is the record's
		// start.
		int r = new String(img, "ISO-8859-1").indexOf(new String("Long Mixed".getBytes("UTF-16BE"), "ISO-8859-1")) - 33;
		// The data length sits at offsets 10-13 little-endian and 14-17 big-endian. Bytes 13 and
		// 14 are the top byte of each, so 10 becomes 0x8000000a in both.
		img[r + 13] = img[r + 14] = (byte)0x80;
		java.io.File big = new java.io.File("target/isovolume/big.iso");
		Files.write(big.toPath(), img);
		File.init(new ScsiCmd[] { new Drive(big) });
		File f = new File("/USB#0.Part0/Long Mixed Case Name.dat");
		// length gives the unsigned 32-bit size, 2147483658, not a negative int.
		assertEquals(0x8000000aL, f.length());
		// available is capped at Integer.MAX_VALUE when the remaining length is larger than an
		// int.
		assertEquals(Integer.MAX_VALUE, new FileInputStream(f).available());
	}

	@Test
	public void driveWithoutDiscMountsNothing() throws Exception {
		File.init(new ScsiCmd[] { new Drive(iso) });
		// Re-initialising with an empty drive returns 0 and drops the volume that the first init
		// mounted.
		assertEquals(0, File.init(new ScsiCmd[] { new Drive(null) }));
		assertFalse(new File("/USB#0.Part0/VIDEO_TS/VIDEO_TS.IFO").exists());
	}
}
