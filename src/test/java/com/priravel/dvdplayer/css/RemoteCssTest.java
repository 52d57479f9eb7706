/*
 * Tests RemoteCss.execCmd against a one-shot loopback server on port 9527 that speaks the @PU5
 * framing. Each message is a 12-byte little-endian header (magic, type, payload length) followed
 * by a Base64 payload. serveOnce starts the server thread before execCmd is called and records the
 * request's header and decoded payload. The test joins that thread before checking the record.
 * status[0] receives the reply type, and status[1] is 1 after a timeout.
 */
package com.priravel.dvdplayer.css;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteCssTest {

	/** Answers one @PU5 request on 127.0.0.1:9527 with the given type and payload; returns the request. */
	private static Thread serveOnce(final int replyType, final byte[] replyData, final byte[][] request) throws Exception {
		// The socket is bound before the thread starts, so the client cannot connect before the
		// listener exists; a backlog of 1 is enough for the single request.
		final ServerSocket server = new ServerSocket(9527, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			// try-with-resources closes both the connection and the listener after one exchange,
			// freeing port 9527 for the next test.
			try (ServerSocket s = server; Socket c = s.accept()) {
				DataInputStream in = new DataInputStream(c.getInputStream());
				byte[] head = new byte[12];
				in.readFully(head);
				ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
				// The header's third int is the length of the Base64 text, not of the decoded
				// data.
				byte[] b64 = new byte[h.getInt(8)];
				in.readFully(b64);
				request[0] = head;
				request[1] = Base64.decode(b64, 0);
				// A null reply sends length 0 and no payload.
				byte[] data = replyData == null ? new byte[0] : Base64.encode(replyData, Base64.NO_WRAP);
				ByteBuffer r = ByteBuffer.allocate(12 + data.length).order(ByteOrder.LITTLE_ENDIAN);
				// Reply header and payload go out in one write, built the same way the request is
				// parsed.
				r.put("@PU5".getBytes()).putInt(replyType).putInt(data.length).put(data);
				OutputStream out = c.getOutputStream();
				out.write(r.array());
				out.flush();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		return t;
	}

	@Test
	public void echoReplyIsDecoded() throws Exception {
		byte[][] request = new byte[2][];
		Thread server = serveOnce(CssApi.CAOP_RESP_ECHO, "Drive".getBytes(), request);
		int[] status = {0, 0};
		byte[] msg = "00:11:22:33:44:55#LonelyMountain".getBytes();
		byte[] reply = RemoteCss.execCmd("127.0.0.1", status, CssApi.CAOP_REQ_ECHO, msg, msg.length);
		// Joining waits until the server has written request, so reading it afterwards sees those
		// writes.
		server.join();

		assertEquals("Drive", new String(reply));
		// On this reply status[0] holds the reply type, and the payload comes back Base64-decoded.
		assertEquals(CssApi.CAOP_RESP_ECHO, status[0]);
		ByteBuffer head = ByteBuffer.wrap(request[0]).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("@PU5", new String(request[0], 0, 4));
		assertEquals(CssApi.CAOP_REQ_ECHO, head.getInt(4));
		assertArrayEquals(msg, request[1]);
	}

	@Test
	public void negativeReplyTypeGivesStatusAndNoData() throws Exception {
		// A reply type of -5 with no payload makes execCmd return null and copy the type into
		// status[0].
		Thread server = serveOnce(-5, null, new byte[2][]);
		int[] status = {0, 0};
		byte[] msg = "x#LonelyMountain#SN".getBytes();
		byte[] reply = RemoteCss.execCmd("127.0.0.1", status, CssApi.CAOP_REQ_ECHO_WSN, msg, msg.length);
		server.join();

		assertNull(reply);
		assertEquals(-5, status[0]);
	}

	@Test
	public void aDriveThatTakesTheRequestButNeverAnswersTimesOut() throws Exception {
		// This listener queues the connection in its backlog but never reads or writes, so execCmd
		// connects and then waits until its own timeout.
		try (ServerSocket silent = new ServerSocket(9527, 1, InetAddress.getLoopbackAddress())) {
			int[] status = {0, 0};
			assertNull(RemoteCss.execCmd("127.0.0.1", status, CssApi.CAOP_REQ_LOCK_DISC, null, 0));
			// status[1] of 1 marks that timeout.
			assertEquals(1, status[1]);
		}
	}
}
