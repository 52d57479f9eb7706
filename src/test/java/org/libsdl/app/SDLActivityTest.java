package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import com.priravel.dvdplayer.css.CssApi;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The css* queries as the screens make them: a session with a drive on 127.0.0.1:9527, then requests. */
@RunWith(RobolectricTestRunner.class)
public class SDLActivityTest {
	private ServerSocket mServer;
	/**
	 * Written by the per-connection threads and read by the test thread, hence a copy-on-write
	 * list.
	 */
	private final List<Integer> mRequests = new CopyOnWriteArrayList<Integer>();

	/** A drive answering each @PU5 request with replyType and reply; the session's own connection stays idle. */
	private void drive(final int replyType, final byte[] reply) throws IOException {
		mServer = new ServerSocket(9527, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try {
					final Socket c = mServer.accept();
					new Thread(() -> answer(c, replyType, reply)).start();
				} catch (IOException e) {
					// accept throws once close() shuts the server socket, which ends this thread.
					return;
				}
			}
		}).start();
	}

	/**
	 * Answers exactly one request per connection: the payload is skipped rather than decoded, and
	 * the reply type is the fixed one whatever was asked.
	 */
	private void answer(Socket c, int replyType, byte[] reply) {
		try (Socket s = c) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] head = new byte[12];
			in.readFully(head);
			ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
			in.readFully(new byte[h.getInt(8)]);
			mRequests.add(h.getInt(4));
			byte[] data = reply == null ? new byte[0] : Base64.encode(reply, Base64.NO_WRAP);
			s.getOutputStream().write(ByteBuffer.allocate(12 + data.length).order(ByteOrder.LITTLE_ENDIAN)
					.put("@PU5".getBytes()).putInt(replyType).putInt(data.length).put(data).array());
		} catch (IOException e) {
			// the session's idle connection, closed
		}
	}

	@After
	public void close() throws IOException {
		SDLActivity.cssCloseRemoteCss();
		mServer.close();
	}

	@Test
	public void discIdComesFromLockingTheDisc() throws Exception {
		drive(CssApi.CAOP_RESP_LOCK_DISC, "3f2a9c".getBytes());
		// Starts at 1, so the check below shows that the query wrote 0.
		int[] status = {1};
		SDLActivity.cssMakeRemoteCss("127.0.0.1");
		byte[] id = SDLActivity.cssQueryDiscID(status);

		assertEquals("3f2a9c", new String(id));
		assertEquals(0, status[0]);
		assertEquals(CssApi.CAOP_REQ_LOCK_DISC, (int) mRequests.get(0));
	}

	@Test
	public void driveCodeGoesToTheOnlyStatus() throws Exception {
		drive(-29, null);
		int[] status = {0};
		SDLActivity.cssMakeRemoteCss("127.0.0.1");

		assertNull(SDLActivity.cssQueryDiscID(status));
		// A negative reply type with an empty payload makes the query return null and pass the
		// code through unchanged.
		assertEquals(-29, status[0]);
	}

	@Test
	public void versionReplyIsAccepted() throws Exception {
		drive(CssApi.CAOP_RESP_GET_VERSION_INFO, "1.1.83.2".getBytes());
		int[] status = {0};
		SDLActivity.cssMakeRemoteCss("127.0.0.1");

		assertEquals("1.1.83.2", new String(SDLActivity.cssQueryVersion(status)));
		assertEquals(CssApi.CAOP_REQ_GET_VERSION_INFO, (int) mRequests.get(0));
	}
}
