/*
 * Checks ODDUpdateChecker.isODDDrvierVersionLatest against a local HTTP server that answers the
 * drive's control CGI with XML built from the fields mModel and mFirmware. For each test, the
 * system property wifiodd.address is pointed at that server and restored afterwards. The phone's
 * Wi-Fi address is set through Robolectric shadows, so the result depends on both the reported
 * firmware and the phone's own address.
 */
package com.priravel.dvdplayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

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
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ODDUpdateCheckerTest {
	private HttpServer mServer;
	private String mAddress;
	private String mModel;
	private String mFirmware;
	private Context mContext;

	@Before
	public void startDrive() throws Exception {
		// Port 0 lets the system choose a free port, which is read back below for the property.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/cgi-bin/WiFiDriveCtrl.cgi", ex -> {
			// The body is rebuilt on every request, so latest() changes the reply just by setting
			// the fields before the checker runs.
			byte[] b = ("<?xml version=\"1.0\"?><r><DevModelName>IOWiFiODD</DevModelName><DevModelNumber>" + mModel
					+ "</DevModelNumber><FwVersion>" + mFirmware + "</FwVersion></r>").getBytes(StandardCharsets.US_ASCII);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		mServer.start();
		// The previous value is kept so that stopDrive can restore it, or clear the property if it
		// was unset.
		mAddress = System.getProperty("wifiodd.address");
		System.setProperty("wifiodd.address", "127.0.0.1:" + mServer.getAddress().getPort());
		mContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopDrive() {
		mServer.stop(0);
		if (mAddress == null) System.clearProperty("wifiodd.address");
		else System.setProperty("wifiodd.address", mAddress);
	}

	private void joinWifi(String ip) throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/**
	 * Sets what the server will report, then runs a fresh checker against it.
	 */
	private boolean latest(String model, String firmware) {
		mModel = model;
		mFirmware = firmware;
		return new ODDUpdateChecker(mContext).isODDDrvierVersionLatest();
	}

	@Test
	public void olderFirmwareOnTheDrivesNetworkAsksForUpdate() throws Exception {
		joinWifi("10.10.10.150");
		assertFalse(latest("CD-6W", "IO_6.0.9"));
		assertFalse(latest("CD-5WE", "IO_4.0.18"));
		assertFalse(latest("DVRP-W8AI2", "IO_3.1.41"));
		assertTrue(latest("CD-6W", "IO_6.0.17"));
		assertTrue(latest("CD-6W", "IO_6.1.0"));
		assertTrue(latest("UNKNOWN-1", "IO_1.0.0"));
	}

	@Test
	public void noCheckOffTheDrivesNetwork() throws Exception {
		joinWifi("10.10.10.20");
		assertTrue(latest("CD-6W", "IO_6.0.9"));
		joinWifi("192.168.1.150");
		assertTrue(latest("CD-6W", "IO_6.0.9"));
	}
}
