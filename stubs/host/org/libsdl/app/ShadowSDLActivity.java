// Stand-in for the native DVD playback engine: a Robolectric shadow of SDLActivity's native methods.
// It reads the disc through the app's own readers, keeps the playback state the players ask for and
// posts the engine's events to the player. It decodes nothing: no picture, no sound.
package org.libsdl.app;

import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * egpOpen(root) reads VIDEO_TS/VIDEO_TS.IFO and the first title's VTS_nn_0.IFO below root: through
 * JWebdavFileImpl (at the SKU's WebDAV port, registered in mWebdavDB) when root is an http:// URL,
 * else through JUsbFilelmpl (handles kept in mIOTable). From them it takes the region mask, the
 * audio and subtitle streams with their languages, the angles, the chapters and the title's length.
 * A disc it cannot read gives 32779; a disc for other regions gives 32774 and a wait for the player's
 * choice (declined: 32782). Then it opens the title's VTS_nn_1.VOB and plays: 32773 (opened), 32783
 * (title domain), 32780 (picture starts), and while playing, every 500 ms of the clock, 32769 with
 * the position and length in ms after reading the VOB's pack at the position (unreadable: 32779);
 * 32776 on a new chapter, 32777 at the end. Seeks and chapter jumps play on; the loop then posts
 * 32780. egpRunVdoRenderLoop runs until egpStop; the clock is SystemClock's. The menu call takes
 * the title set's root menu (VTSM_PGCI_UT) to the menu domain, where the buttons of its cell's
 * navigation pack (in VTS_nn_0.VOB) are selected by position (the surface's size mapped on the
 * picture's), by their neighbours or activated; JumpVTS_PTT plays that chapter of the title. The
 * title's prohibited user operations refuse the menu call and the stream and angle changes.
 * egpVerify refuses every serial. The player's region is 1, with 5 changes, for the life of the
 * process.
 * Native calls not written here do nothing and return 0.
 */
@Implements(SDLActivity.class)
public class ShadowSDLActivity extends ShadowActivity {
	// SDLActivity.EPlaybackMode and EDvdDomain numbers.
	private static final int STOP = 0, PLAY = 1, PAUSE = 2;
	private static final int DOM_STOP = 0, DOM_TITLE = 1, DOM_VTSM = 3;
	private static final int SUBTITLE_OFF = 62;
	private static final int SECTOR = 2048;
	// User operations: menu call, audio, subtitle and angle change.
	private static final int UOP_MENU = 1 << 11, UOP_AUDIO = 1 << 20, UOP_SPIC = 1 << 21, UOP_ANGLE = 1 << 22;
	// In a navigation pack: its highlight information and button table (PCI data from 0x2D).
	private static final int HLI = 0x2D + 0x60, BTN_IT = 0x2D + 0x8E;
	private static final Object sLock = new Object();

	private static volatile boolean sStop;
	private static int sMode = STOP, sDomain = DOM_STOP;
	private static long sPosition, sDuration, sLast;
	private static long[] sChapters = {};
	private static int[] sAudioInfo, sSpicInfo;
	private static int sAudio, sSpic = SUBTITLE_OFF, sAngles, sAngle = 1;
	private static int sRegion = 1, sRegionChanges = 5;
	private static int sUops, sTitle, sButton, sWidth = 720, sHeight = 480, sLines = 480;
	private static boolean sPresent;
	private static byte[] sMenu;
	private static DiscFile sVob;

	/** A file of the disc, opened through the app's readers. */
	private static final class DiscFile {
		private final int mFd;
		private final boolean mWebdav;

		DiscFile(String root, String name) throws IOException {
			String path = root + "/VIDEO_TS/" + name;
			mWebdav = path.startsWith("http://");
			if (mWebdav) {
				int port = Integer.parseInt(SDLActivity.mMyThis.mSkuInstance.getWebSvrPortNum());
				mFd = new JWebdavFileImpl(path, port).Open();
			} else {
				JUsbFilelmpl file = new JUsbFilelmpl(path);
				mFd = file.Open();
				SDLActivity.mIOTable.put(mFd, file);
			}
			if (mFd == -1 || length() <= 0) {
				close();
				throw new IOException("cannot read " + path);
			}
		}

		long length() {
			return mWebdav ? SDLActivity.mWebdavDB.LookupWebdavFileByFd(mFd).GetLength() : SDLActivity.mIOTable.get(mFd).GetLength();
		}

		byte[] read(long pos, int size) throws IOException {
			byte[] buf = new byte[size];
			long at;
			int got;
			if (mWebdav) {
				JWebdavFileImpl file = SDLActivity.mWebdavDB.LookupWebdavFileByFd(mFd);
				at = file.Seek(pos);
				got = file.Read(buf, size);
			} else {
				JReaderInterface file = SDLActivity.mIOTable.get(mFd);
				at = file.Seek(pos);
				got = file.Read(buf, size);
			}
			if (at != pos || got != size)
				throw new IOException("read error at " + pos);
			return buf;
		}

		void close() {
			if (mWebdav) {
				JWebdavFileImpl file = SDLActivity.mWebdavDB.LookupWebdavFileByFd(mFd);
				if (file != null)
					file.Close();
			} else {
				JReaderInterface file = SDLActivity.mIOTable.get(mFd);
				if (file != null)
					file.Close();
				SDLActivity.mIOTable.remove(mFd);
			}
		}
	}

	private static int u16(byte[] b, int o) {
		return (b[o] & 0xFF) << 8 | (b[o + 1] & 0xFF);
	}

	private static long u32(byte[] b, int o) {
		return (long) u16(b, o) << 16 | u16(b, o + 2);
	}

	/** A playback time: BCD hours, minutes, seconds, frames (bits 7-6 of the last byte: 11 = 30 fps). */
	private static long bcdTime(byte[] b, int o) {
		int[] v = new int[4];
		for (int i = 0; i < 4; i++) {
			int x = b[o + i] & (i == 3 ? 0x3F : 0xFF);
			v[i] = (x >> 4) * 10 + (x & 0x0F);
		}
		int fps = (b[o + 3] & 0xC0) == 0xC0 ? 30 : 25;
		return ((v[0] * 60L + v[1]) * 60 + v[2]) * 1000 + v[3] * 1000L / fps;
	}

	/** Languages as the players' mLangInfo holds them; attrs is the first of count entries of size bytes. */
	private static int[] langInfo(byte[] ifo, int attrs, int size, int count, boolean audio) {
		int[] info = new int[count];
		for (int i = 0; i < count; i++) {
			int a = attrs + size * i;
			boolean hasLanguage = audio ? (ifo[a] & 0x0C) == 0x04 : (ifo[a] & 0x03) == 1;
			int letters = hasLanguage ? (ifo[a + 2] & 0xFF) | (ifo[a + 3] & 0xFF) << 8 : 0xFFFF;
			info[i] = letters | (ifo[a + 5] & 0xFF) << 16 | 1 << 24;
		}
		return info;
	}

	private static void post(int what, int arg1, int arg2) {
		SDLActivity.postEvent(what, arg1, arg2);
	}

	@Implementation
	protected static void egpInit() {
		synchronized (sLock) {
			sMode = STOP;
			sDomain = DOM_STOP;
			sPosition = sDuration = 0;
			sChapters = new long[0];
			sAudioInfo = sSpicInfo = null;
			sAudio = 0;
			sSpic = SUBTITLE_OFF;
			sAngle = 1;
			sMenu = null;
			sPresent = false;
		}
	}

	@Implementation
	protected static void egpOpen(String root) {
		try {
			DiscFile vmg = new DiscFile(root, "VIDEO_TS.IFO");
			byte[] vmgi, titles;
			try {
				vmgi = vmg.read(0, SECTOR);
				titles = vmg.read(u32(vmgi, 0xC4) * SECTOR, SECTOR);
			} finally {
				vmg.close();
			}
			if (!new String(vmgi, 0, 12, "US-ASCII").equals("DVDVIDEO-VMG"))
				throw new IOException("no VMG");
			int vts = titles[14] & 0xFF;
			DiscFile ifo = new DiscFile(root, String.format(Locale.US, "VTS_%02d_0.IFO", vts));
			byte[] vtsi, pgci, menus;
			try {
				vtsi = ifo.read(0, SECTOR);
				pgci = ifo.read(u32(vtsi, 0xCC) * SECTOR, SECTOR);
				menus = (u32(vtsi, 0xD0) == 0) ? null : ifo.read(u32(vtsi, 0xD0) * SECTOR, SECTOR);
			} finally {
				ifo.close();
			}
			if (!new String(vtsi, 0, 12, "US-ASCII").equals("DVDVIDEO-VTS"))
				throw new IOException("no VTS");
			byte[] menu = rootMenu(root, vts, menus);

			// The title's program chain: chapters are its programs; a cell inside an angle block
			// after the block's first plays at the same time as it.
			int pgc = (int) u32(pgci, 0x0C);
			int programs = pgci[pgc + 2] & 0xFF, cells = pgci[pgc + 3] & 0xFF;
			int programMap = pgc + u16(pgci, pgc + 0xE6), cellTable = pgc + u16(pgci, pgc + 0xE8);
			long[] chapters = new long[programs];
			long t = 0;
			for (int c = 1, p = 0; c <= cells; c++) {
				if (p < programs && (pgci[programMap + p] & 0xFF) == c)
					chapters[p++] = t;
				int cell = cellTable + 24 * (c - 1);
				if ((pgci[cell] & 0xC0) <= 0x40)
					t += bcdTime(pgci, cell + 4);
			}

			// Bit n of the disc's mask set: region n + 1 is not allowed.
			int allowed = ~vmgi[0x23] & 0xFF;
			if ((allowed & (1 << (sRegion - 1))) == 0) {
				int region = SDLActivity.waitRegionChange(sRegion, allowed, sRegionChanges);
				if (region == 0) {
					post(32782, 0, 0);
					return;
				}
				sRegion = region;
				sRegionChanges--;
			}

			DiscFile vob = new DiscFile(root, String.format(Locale.US, "VTS_%02d_1.VOB", vts));
			synchronized (sLock) {
				sVob = vob;
				sChapters = chapters;
				sDuration = bcdTime(pgci, pgc + 4);
				sPosition = 0;
				sLast = SystemClock.uptimeMillis();
				sAngles = titles[9] & 0xFF;
				sTitle = titles[15] & 0xFF;
				sUops = (int) u32(pgci, pgc + 8);
				sMenu = menu;
				sLines = ((vtsi[0x100] & 0x30) == 0x10) ? 576 : 480;
				sAudioInfo = langInfo(vtsi, 0x204, 8, u16(vtsi, 0x202), true);
				sSpicInfo = langInfo(vtsi, 0x256, 6, u16(vtsi, 0x254), false);
				SDLActivity.audioInit(48000, 2);
				sMode = PLAY;
				sDomain = DOM_TITLE;
				post(32773, 0, 0);
				post(32783, 0, 0);
				post(32780, 0, 0);
			}
		} catch (IOException | IndexOutOfBoundsException e) {
			post(32779, 0, 0);
		}
	}

	/** The navigation pack of the first language unit's root menu, null when there is none. */
	private static byte[] rootMenu(String root, int vts, byte[] ut) throws IOException {
		if (ut == null || (ut[11] & 0x80) == 0)
			return null;
		int unit = (int) u32(ut, 12);
		for (int i = 0; i < u16(ut, unit); i++) {
			int pgc = unit + (int) u32(ut, unit + 12 + 8 * i);
			if ((ut[unit + 8 + 8 * i] & 0x0F) == 3) {
				long sector = u32(ut, pgc + u16(ut, pgc + 0xE8) + 8);
				DiscFile vob = new DiscFile(root, String.format(Locale.US, "VTS_%02d_0.VOB", vts));
				try {
					return vob.read(sector * SECTOR, SECTOR);
				} finally {
					vob.close();
				}
			}
		}
		return null;
	}

	@Implementation
	protected static void egpRunVdoRenderLoop() {
		long last = SystemClock.uptimeMillis();
		while (!sStop) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
			DiscFile vob = null;
			long pack = 0;
			synchronized (sLock) {
				long now = SystemClock.uptimeMillis();
				if (sPresent) {
					sPresent = false;
					post(32780, 0, 0);
				}
				int chapter = chapter();
				advance();
				if (sMode == PLAY && sDomain == DOM_TITLE) {
					if (chapter() != chapter)
						post(32776, chapter() + 1, 0);
					if (now / 500 != last / 500) {
						vob = sVob;
						pack = sPosition * (vob.length() / SECTOR) / Math.max(sDuration, 1);
						post(32769, (int) sPosition, (int) sDuration);
					}
					if (sPosition >= sDuration) {
						sMode = STOP;
						sDomain = DOM_STOP;
						post(32783, 0, 0);
						post(32777, 0, 0);
					}
				}
				last = now;
			}
			if (vob != null && !isPack(vob, Math.min(pack, vob.length() / SECTOR - 1) * SECTOR)) {
				synchronized (sLock) {
					sMode = STOP;
					post(32779, 0, 0);
				}
			}
		}
	}

	/** Brings the title's position up to the clock while it plays. */
	private static void advance() {
		long now = SystemClock.uptimeMillis();
		if (sMode == PLAY && sDomain == DOM_TITLE)
			sPosition = Math.min(sPosition + now - sLast, sDuration);
		sLast = now;
	}

	/** An MPEG program stream pack starts with 00 00 01 BA. */
	private static boolean isPack(DiscFile vob, long pos) {
		try {
			byte[] b = vob.read(pos, 4);
			return b[0] == 0 && b[1] == 0 && b[2] == 1 && (b[3] & 0xFF) == 0xBA;
		} catch (IOException e) {
			return false;
		}
	}

	private static int chapter() {
		int c = 0;
		while (c + 1 < sChapters.length && sChapters[c + 1] <= sPosition)
			c++;
		return c;
	}

	@Implementation
	protected static void egpStop() {
		sStop = true;
		synchronized (sLock) {
			sMode = STOP;
			sDomain = DOM_STOP;
		}
	}

	@Implementation
	protected static void egpClose() {
		synchronized (sLock) {
			if (sVob != null)
				sVob.close();
			sVob = null;
			SDLActivity.audioQuit();
		}
	}

	@Implementation
	protected static void egpQuit() {
		sStop = false;
	}

	@Implementation
	protected static int egpPause(boolean pause) {
		synchronized (sLock) {
			if (sMode != PLAY && sMode != PAUSE)
				return -1;
			advance();
			sMode = pause ? PAUSE : PLAY;
			return 0;
		}
	}

	@Implementation
	protected static int egpGetPlaybackMode() {
		synchronized (sLock) {
			return sMode;
		}
	}

	@Implementation
	protected static int egpGetPlaybackDomain() {
		synchronized (sLock) {
			return sDomain;
		}
	}

	@Implementation
	protected static void onNativeResize(int width, int height, int format) {
		// Only records the surface size for egpSelect, whereas SDL's native onNativeResize passes
		// the size on to its window.
		sWidth = width;
		sHeight = height;
	}

	/** Button n's x (offset 0) or y (offset 3): 10 bits from bit 12 (start) or bit 0 (end) of 3 bytes. */
	private static int coordinate(int n, int offset, boolean end) {
		int b = BTN_IT + 18 * (n - 1) + offset;
		int v = (sMenu[b] & 0xFF) << 16 | (sMenu[b + 1] & 0xFF) << 8 | (sMenu[b + 2] & 0xFF);
		return (end ? v : v >> 12) & 0x3FF;
	}

	@Implementation
	protected static int egpSelect(int x, int y) {
		synchronized (sLock) {
			if (sDomain != DOM_VTSM)
				return -1;
			int px = x * 720 / sWidth, py = y * sLines / sHeight;
			for (int n = 1; n <= (sMenu[HLI + 17] & 0x3F); n++) {
				if (px >= coordinate(n, 0, false) && px <= coordinate(n, 0, true)
						&& py >= coordinate(n, 3, false) && py <= coordinate(n, 3, true)) {
					sButton = n;
					return 0;
				}
			}
			return -1;
		}
	}

	@Implementation
	protected static void egpActivate(int x, int y) {
		if (egpSelect(x, y) == 0)
			egpButtonActivate();
	}

	/** The selected button's neighbour: 0 above, 1 below, 2 left, 3 right. */
	private static void move(int direction) {
		synchronized (sLock) {
			int n = (sDomain == DOM_VTSM) ? sMenu[BTN_IT + 18 * (sButton - 1) + 6 + direction] & 0x3F : 0;
			if (n != 0)
				sButton = n;
		}
	}

	@Implementation
	protected static void egpUpperButtonSelect() {
		move(0);
	}

	@Implementation
	protected static void egpLowerButtonSelect() {
		move(1);
	}

	@Implementation
	protected static void egpLeftButtonSelect() {
		move(2);
	}

	@Implementation
	protected static void egpRightButtonSelect() {
		move(3);
	}

	/** Runs the selected button's command: JumpVTS_PTT (30 x5 .. pp .. tt ..) plays chapter pp of title tt. */
	@Implementation
	protected static void egpButtonActivate() {
		synchronized (sLock) {
			if (sDomain != DOM_VTSM)
				return;
			int c = BTN_IT + 18 * (sButton - 1) + 10;
			int chapter = (sMenu[c + 2] & 3) << 8 | (sMenu[c + 3] & 0xFF);
			if (sMenu[c] == 0x30 && (sMenu[c + 1] & 0x0F) == 5 && (sMenu[c + 5] & 0x7F) == sTitle
					&& chapter >= 1 && chapter <= sChapters.length) {
				sDomain = DOM_TITLE;
				post(32783, 0, 0);
				seek(sChapters[chapter - 1]);
			}
		}
	}

	@Implementation
	protected static int egpIsMenuCallAllowed() {
		synchronized (sLock) {
			return (sDomain == DOM_TITLE && sMenu != null && (sUops & UOP_MENU) == 0) ? 1 : 0;
		}
	}

	/** The root menu; its still picture starts (32780) on the loop. */
	@Implementation
	protected static int egpMenuCall() {
		synchronized (sLock) {
			if (egpIsMenuCallAllowed() == 0)
				return -1;
			advance();
			sDomain = DOM_VTSM;
			sMode = PLAY;
			sButton = Math.max(1, sMenu[HLI + 20] & 0x3F);
			post(32783, 0, 0);
			sPresent = true;
			return 0;
		}
	}

	@Implementation
	protected static void egpGetUopStatus(SDLActivity.JUopStatus status) {
		synchronized (sLock) {
			status.mUopStatus = (sDomain == DOM_TITLE) ? ~sUops & (UOP_AUDIO | UOP_SPIC | UOP_ANGLE) : 0;
		}
	}

	@Implementation
	protected static int egpGetAudioStatus(SDLActivity.JAudioStatus status) {
		synchronized (sLock) {
			if (sAudioInfo == null)
				return -1;
			status.mAudioStreamMax = sAudioInfo.length;
			status.mCurrentAudioStream = sAudio;
			status.mLangInfo = sAudioInfo.clone();
			return 0;
		}
	}

	@Implementation
	protected static int egpGetSpicStatus(SDLActivity.JSpicStatus status) {
		synchronized (sLock) {
			if (sSpicInfo == null)
				return -1;
			status.mSpicStreamMax = sSpicInfo.length;
			status.mCurrentSpicStream = sSpic;
			status.mLangInfo = sSpicInfo.clone();
			return 0;
		}
	}

	@Implementation
	protected static int egpGetAngleStatus(SDLActivity.JAngleStatus status) {
		synchronized (sLock) {
			if (sMode == STOP)
				return -1;
			status.mAngleNumMax = sAngles;
			status.mCurrentAngleNum = sAngle;
			return 0;
		}
	}

	@Implementation
	protected static int egpGetTimeCode(SDLActivity.JTimeCode timeCode) {
		synchronized (sLock) {
			if (sMode == STOP)
				return -1;
			advance();
			timeCode.mElapseTime = sPosition;
			timeCode.mTotalDuration = sDuration;
			return 0;
		}
	}

	@Implementation
	protected static int egpAudioStreamChange(int stream) {
		synchronized (sLock) {
			if (sAudioInfo == null || stream < 0 || stream >= sAudioInfo.length || (sUops & UOP_AUDIO) != 0)
				return -1;
			sAudio = stream;
			return 0;
		}
	}

	@Implementation
	protected static int egpSpicStreamChange(int sid, int on) {
		synchronized (sLock) {
			if ((sUops & UOP_SPIC) != 0)
				return -1;
			if (sid == SUBTITLE_OFF && on == 0)
				sSpic = SUBTITLE_OFF;
			else if (sSpicInfo != null && on == 1 && sid >= 0 && sid < sSpicInfo.length)
				sSpic = sid;
			else
				return -1;
			return 0;
		}
	}

	@Implementation
	protected static int egpAngleChange(int angle) {
		synchronized (sLock) {
			if (angle < 1 || angle > sAngles || (sUops & UOP_ANGLE) != 0)
				return -1;
			sAngle = angle;
			return 0;
		}
	}

	/** Plays on from ms; the picture starts again (32780). */
	private static int seek(long ms) {
		synchronized (sLock) {
			if (sMode == STOP)
				return -1;
			advance();
			sPosition = Math.max(0, Math.min(ms, sDuration));
			sMode = PLAY;
			sPresent = true;
			return 0;
		}
	}

	@Implementation
	protected static int egpTimeSeek(long pos) {
		return seek(sDuration * pos / 1000);
	}

	@Implementation
	protected static int egpTimeSeek2(long ms) {
		return seek(ms);
	}

	@Implementation
	protected static int egpPrevChapter() {
		synchronized (sLock) {
			int c = chapter() - 1;
			return (c < 0) ? -1 : seek(sChapters[c]);
		}
	}

	@Implementation
	protected static int egpNextChapter() {
		synchronized (sLock) {
			int c = chapter() + 1;
			return (c >= sChapters.length) ? -1 : seek(sChapters[c]);
		}
	}

	/** The bookmark file holds the position in ms. */
	@Implementation
	protected static void egpBookmarkSave(String path) {
		long position;
		synchronized (sLock) {
			if (sMode == STOP)
				return;
			position = sPosition;
		}
		try (FileWriter out = new FileWriter(path)) {
			out.write(Long.toString(position));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Implementation
	protected static void egpBookmarkPlay(String path) {
		try (BufferedReader in = new BufferedReader(new FileReader(path))) {
			seek(Long.parseLong(in.readLine().trim()));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Implementation
	protected static int egpVerify(String serial) {
		return -1;
	}
}
