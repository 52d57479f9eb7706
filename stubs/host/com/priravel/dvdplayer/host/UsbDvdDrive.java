// Stand-in for a USB DVD drive (a device): a shadow of UsbDeviceConnection that answers USB Bulk-Only Transport
// with SCSI/MMC replies read from an ISO image.
package com.priravel.dvdplayer.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Parcelable;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * attach(image) puts one drive (vendor 1234, product 5678, a mass-storage interface: class 8, subclass 6 SCSI,
 * protocol 0x50 Bulk-Only, one bulk IN and one bulk OUT endpoint) on Robolectric's UsbManager; setDisc()
 * changes its ISO image. Each connection the app opens reads a 31-byte CBW from the OUT endpoint, moves the data
 * and then gives a 13-byte CSW on the IN endpoint. Commands: TEST UNIT READY, REQUEST SENSE, INQUIRY,
 * READ CAPACITY(10), READ(10) in 2048-byte blocks; START STOP UNIT and PREVENT ALLOW MEDIUM REMOVAL pass;
 * any other fails with ILLEGAL REQUEST.
 */
@Implements(UsbDeviceConnection.class)
public class UsbDvdDrive {
	public static final int VENDOR_ID = 1234, PRODUCT_ID = 5678;
	private static final int BLOCK = 2048;
	// Sense key, additional sense code and qualifier, as 0xKKCCQQ.
	private static final int NO_MEDIUM = 0x023A00, READ_ERROR = 0x031100, BAD_OPCODE = 0x052000, BAD_LBA = 0x052100;
	private static final int CBW = 0, DATA_IN = 1, DATA_OUT = 2, CSW = 3;

	private static volatile UsbDevice sDevice;
	private static volatile String sImage;

	private int mPhase = CBW;
	private int mTag, mResidue, mSense;
	private byte[] mData;
	private int mDataPos;

	/**
	 * Attaches the drive holding the ISO image at image (null: no disc) and broadcasts ACTION_USB_DEVICE_ATTACHED. The
	 * app has no permission for it until allow() answers its request.
	 */
	public static UsbDevice attach(String image) {
		sImage = image;
		UsbInterface storage = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50);
		storage.setEndpoints(new Parcelable[] {
				new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0) });
		UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 250);
		config.setInterfaces(new Parcelable[] { storage });
		IUsbSerialReader serial = new IUsbSerialReader() {
			public String getSerial(String packageName) { return "0001"; }
			public IBinder asBinder() { return null; }
		};
		sDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0, "Stand-in",
				"USB DVD Drive", "1.00", new UsbConfiguration[] { config }, "0001", false, false, false, false, false)
				.build(serial);
		shadowOf(usbManager()).addOrUpdateUsbDevice(sDevice, false);
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		return sDevice;
	}

	/**
	 * The user taps "allow" in the system's USB permission dialog: if the app has asked for the drive (its broadcast
	 * PendingIntent jp.co.calvero.scsisample.USB_PERMISSION is pending), the drive is granted and that broadcast sent as
	 * the system sends it, with EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED. Robolectric's requestPermission shows none.
	 * Returns whether there was a request.
	 */
	public static boolean allow() {
		Context app = RuntimeEnvironment.getApplication();
		PendingIntent request = PendingIntent.getBroadcast(app, 0, new Intent("jp.co.calvero.scsisample.USB_PERMISSION"),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
		if (request == null || sDevice == null)
			return false;
		shadowOf(usbManager()).addOrUpdateUsbDevice(sDevice, true);
		try {
			request.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, sDevice).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
		request.cancel();
		return true;
	}

	/** Removes the drive and broadcasts ACTION_USB_DEVICE_DETACHED; its open connections fail from then on. */
	public static void detach() {
		shadowOf(usbManager()).removeUsbDevice(sDevice);
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
		sDevice = null;
	}

	/** Puts the ISO image at path into the drive; null takes the disc out. */
	public static void setDisc(String path) {
		sImage = path;
	}

	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	private static void broadcast(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, sDevice));
	}

	/**
	 * Returns true for any interface and force flag without claiming anything; on Android the
	 * claim can fail, and then it returns false.
	 */
	@Implementation
	protected boolean claimInterface(UsbInterface intf, boolean force) {
		return true;
	}

	/**
	 * Always true; Android returns false when the release fails.
	 */
	@Implementation
	protected boolean releaseInterface(UsbInterface intf) {
		return true;
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
	}

	/**
	 * Only GET MAX LUN (one byte, LUN 0) and the mass-storage reset are answered; any other
	 * request returns 0 with the buffer untouched, and timeout is never used, whereas Android
	 * sends each request to the device and returns the bytes moved or a negative number on
	 * failure.
	 */
	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
		if (requestType == 0xA1 && request == 0xFE) {		// GET MAX LUN: LUN 0 only
			buffer[offset] = 0;
			return 1;
		}
		if (requestType == 0x21 && request == 0xFF)		// Bulk-Only Mass Storage Reset
			mPhase = CBW;
		return 0;
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	/**
	 * Answers at once from this connection's phase and never uses timeout; Android's call blocks
	 * until the device has moved the data or timeout has passed.
	 */
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (sDevice == null)
			return -1;
		ByteBuffer b = ByteBuffer.wrap(buffer, offset, length).order(ByteOrder.LITTLE_ENDIAN);
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			if (mPhase == DATA_OUT) {		// no command here takes data: it is received and dropped
				int n = Math.min(length, mData.length - mDataPos);
				if ((mDataPos += n) == mData.length)
					mPhase = CSW;
				return n;
			}
			return mPhase == CBW && length == 31 && command(b) ? 31 : -1;
		}
		if (mPhase == DATA_IN) {
			int n = Math.min(length, mData.length - mDataPos);
			b.put(mData, mDataPos, n);
			if ((mDataPos += n) == mData.length)
				mPhase = CSW;
			return n;
		}
		if (mPhase != CSW || length < 13)
			return -1;
		b.putInt(0x53425355).putInt(mTag).putInt(mResidue).put((byte) (mSense == 0 ? 0 : 1));
		mPhase = CBW;
		return 13;
	}

	/**
	 * Takes a CBW: signature "USBC", tag, data transfer length, flags (bit 7 = data to the host), LUN, CDB length
	 * and CDB. Data to the host is the reply padded with zeros or cut to the host's length; the residue is what
	 * the reply left unfilled.
	 */
	private boolean command(ByteBuffer cbw) {
		if (cbw.getInt() != 0x43425355)
			return false;
		mTag = cbw.getInt();
		int length = cbw.getInt();
		boolean in = (cbw.get() & 0x80) != 0;
		cbw.get();
		byte[] cdb = new byte[cbw.get() & 0x1F];
		if (cdb.length == 0 || cdb.length > 16)
			return false;
		cbw.get(cdb);
		byte[] reply = execute(cdb);
		if (!in)
			reply = new byte[0];
		mResidue = Math.max(0, length - reply.length);
		mData = Arrays.copyOf(reply, length);
		mDataPos = 0;
		mPhase = length == 0 ? CSW : in ? DATA_IN : DATA_OUT;
		return true;
	}

	/** Runs a CDB; leaves mSense 0 when it passes. REQUEST SENSE reports the previous command's sense. */
	private byte[] execute(byte[] cdb) {
		ByteBuffer c = ByteBuffer.wrap(cdb);
		int sense = mSense;
		mSense = 0;
		switch (cdb[0] & 0xFF) {
		case 0x03:	// REQUEST SENSE: fixed format, 18 bytes
			byte[] s = new byte[18];
			s[0] = 0x70;
			s[2] = (byte) (sense >> 16);
			s[7] = 10;
			s[12] = (byte) (sense >> 8);
			s[13] = (byte) sense;
			return Arrays.copyOf(s, Math.min(18, cdb[4] & 0xFF));
		case 0x12:	// INQUIRY: peripheral device type 5 (CD/DVD), removable, response format 2, 31 more bytes
			byte[] q = "\5\u0080\0\2\37\0\0\0Stand-inUSB DVD Drive   1.00".getBytes(StandardCharsets.ISO_8859_1);
			return Arrays.copyOf(q, Math.min(q.length, c.getShort(3) & 0xFFFF));
		case 0x1B:	// START STOP UNIT
		case 0x1E:	// PREVENT ALLOW MEDIUM REMOVAL
			return new byte[0];
		case 0x00:	// TEST UNIT READY
		case 0x25:	// READ CAPACITY(10)
		case 0x28:	// READ(10)
			String image = sImage;
			if (image == null) {
				mSense = NO_MEDIUM;
				return new byte[0];
			}
			try (RandomAccessFile f = new RandomAccessFile(image, "r")) {
				long blocks = f.length() / BLOCK;
				if (cdb[0] == 0x00)
					return new byte[0];
				if (cdb[0] == 0x25)
					return ByteBuffer.allocate(8).putInt((int) (blocks - 1)).putInt(BLOCK).array();
				long lba = c.getInt(2) & 0xFFFFFFFFL;
				int count = c.getShort(7) & 0xFFFF;
				if (lba + count > blocks) {
					mSense = BAD_LBA;
					return new byte[0];
				}
				byte[] data = new byte[count * BLOCK];
				f.seek(lba * BLOCK);
				f.readFully(data);
				return data;
			} catch (IOException e) {
				mSense = READ_ERROR;
				return new byte[0];
			}
		default:
			mSense = BAD_OPCODE;
			return new byte[0];
		}
	}
}
