/*
 * Implements ScsiCmd over USB mass storage. open finds a Bulk-Only interface with its two bulk
 * endpoints and claims it. command runs one CBW, data and CSW exchange per call, and is
 * synchronized so exchanges from several threads never interleave. close releases the interface
 * under the same lock, after which command returns -1.
 */
package jp.co.calvero.fs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/***
 * SCSI over USB Bulk-Only Transport: a 31-byte CBW, the data phase and a 13-byte CSW on the bulk
 * endpoints of the device's mass-storage interface (LUN 0).
 */
public class UsbBotDev implements ScsiCmd {
	private static final int TIMEOUT = 10000;

	private UsbDeviceConnection	m_conn;
	private UsbInterface		m_intf;
	private UsbEndpoint		m_in;
	private UsbEndpoint		m_out;
	private int				m_tag;

	private UsbBotDev() {
	}

	/***
	 * Opens the first Bulk-Only mass-storage interface of device (permission must be granted).
	 *
	 * @return the device, or null when it has no such interface or cannot be opened
	 */
	public static UsbBotDev open(UsbManager manager, UsbDevice device) {
		UsbBotDev dev = new UsbBotDev();
		for (int i = 0; i < device.getInterfaceCount() && dev.m_intf == null; i++) {
			UsbInterface intf = device.getInterface(i);
			// Protocol 0x50 is Bulk-Only Transport. The first such interface with both a bulk IN
			// and a bulk OUT endpoint is taken; where it has several, the last of each direction
			// wins.
			if (intf.getInterfaceClass() != UsbConstants.USB_CLASS_MASS_STORAGE || intf.getInterfaceProtocol() != 0x50)
				continue;
			dev.m_in = dev.m_out = null;
			for (int j = 0; j < intf.getEndpointCount(); j++) {
				UsbEndpoint ep = intf.getEndpoint(j);
				if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
				if (ep.getDirection() == UsbConstants.USB_DIR_IN) dev.m_in = ep;
				else dev.m_out = ep;
			}
			if (dev.m_in != null && dev.m_out != null) dev.m_intf = intf;
		}
		if (dev.m_intf == null) return null;
		dev.m_conn = manager.openDevice(device);
		if (dev.m_conn == null) return null;
		// Claiming with force disconnects a kernel driver if needed; on refusal, the connection is
		// closed.
		if (!dev.m_conn.claimInterface(dev.m_intf, true)) {
			dev.m_conn.close();
			return null;
		}
		return dev;
	}

	public synchronized void close() {
		if (m_conn != null) {
			m_conn.releaseInterface(m_intf);
			m_conn.close();
			m_conn = null;
		}
	}

	public synchronized int command(byte[] cdb, int cdbLen, byte[] buf, int ofs, int len, boolean write) {
		if (m_conn == null) return -1;
		byte[] cbw = new byte[31];
		// Each command gets a new tag, which the CSW must echo.
		int tag = ++m_tag;
		Endian.setDwordAsLE(cbw, 0, 0x43425355);	// "USBC"
		Endian.setDwordAsLE(cbw, 4, tag);
		Endian.setDwordAsLE(cbw, 8, len);
		// Bit 0x80 of the flags asks for data from the device; byte 13, the LUN, stays 0.
		cbw[12] = (byte)(write || len == 0 ? 0x00 : 0x80);
		cbw[14] = (byte)cdbLen;
		System.arraycopy(cdb, 0, cbw, 15, cdbLen);
		if (m_conn.bulkTransfer(m_out, cbw, 0, 31, TIMEOUT) != 31) return -1;

		// The data phase goes in transfers of at most 16 KiB (the limit of older systems); a
		// shorter answer than asked ends it.
		int done = 0;
		while (done < len) {
			int want = Math.min(len - done, 16384);
			int n = m_conn.bulkTransfer(write ? m_out : m_in, buf, ofs + done, want, TIMEOUT);
			if (n <= 0) break;
			done += n;
			if (n < want) break;
		}

		byte[] csw = new byte[13];
		if (m_conn.bulkTransfer(m_in, csw, 0, 13, TIMEOUT) != 13) return -1;
		if (Endian.getDwordAsLE(csw, 0) != 0x53425355 || Endian.getDwordAsLE(csw, 4) != tag || csw[12] != 0)
			return -1;	// "USBS" with this tag and status 0 (passed) only
		// After a short data phase, done can be less than len; ScsiDisk treats that as failure
		// because it compares the result with the length it asked for.
		return done;
	}
}
