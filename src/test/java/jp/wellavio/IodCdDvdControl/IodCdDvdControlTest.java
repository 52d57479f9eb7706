/*
 * Tests IodCdDvdControl.ChangeDvdMode against a local HTTP server with two CGI endpoints sharing
 * the field mMode. GetCurrentMode.cgi reports mMode. ChangeUsbMode.cgi sets it to 1 when the query
 * ends with mode=1, otherwise to 0, and then reports it. Each test sets mMode first to choose what
 * the drive reports.
 */
package jp.wellavio.IodCdDvdControl;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IodCdDvdControlTest {
	private HttpServer mServer;
	private String mMode;
	private String mAddress;

	@Before
	public void startDrive() throws Exception {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/cgi-bin/GetCurrentMode.cgi", ex -> reply(ex, mMode));
		mServer.createContext("/cgi-bin/ChangeUsbMode.cgi", ex -> {
			// The query is matched only by its ending.
			mMode = ex.getRequestURI().getQuery().endsWith("mode=1") ? "1" : "0";
			reply(ex, mMode);
		});
		mServer.start();
		mAddress = "127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void stopDrive() {
		mServer.stop(0);
	}

	private static void reply(HttpExchange ex, String body) throws java.io.IOException {
		byte[] b = body.getBytes(StandardCharsets.US_ASCII);
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	@Test
	public void changeDvdModeSwitchesOnceThenReportsSet() {
		IodCdDvdControl ctrl = new IodCdDvdControl(RuntimeEnvironment.getApplication());
		mMode = "0";
		// From mode 0 the call switches the drive to 1 and returns 1; with the drive already in 1
		// it returns 2.
		assertEquals(1, ctrl.ChangeDvdMode(mAddress));
		assertEquals("1", mMode);
		assertEquals(2, ctrl.ChangeDvdMode(mAddress));
	}

	@Test
	public void changeDvdModePassesOnQueryErrors() {
		IodCdDvdControl ctrl = new IodCdDvdControl(RuntimeEnvironment.getApplication());
		mMode = "busy";
		// A mode reply that is neither 0 nor 1 gives -1, and a null address gives -2.
		assertEquals(-1, ctrl.ChangeDvdMode(mAddress));
		assertEquals(-2, ctrl.ChangeDvdMode(null));
	}
}
