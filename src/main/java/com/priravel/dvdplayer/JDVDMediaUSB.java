/*
 * Maps the JIDVDMedia calls onto USB drives. A static map keeps each opened drive by device name,
 * and SDLActivity.mBotDev marks the drive the file layer reads now. A search closes any earlier
 * handle for that device, checks by SCSI INQUIRY that the new one is optical, then stores and
 * mounts it. A URL request remounts only when another drive is current. Cleaning closes every
 * drive and resets File. Because mDrives is static, drives found by one instance are seen by every
 * instance.
 */
package com.priravel.dvdplayer;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Pair;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Vector;

import jp.co.calvero.fs.ScsiCmd;
import jp.co.calvero.fs.UsbBotDev;
import jp.co.calvero.io.File;

import org.libsdl.app.JUsbFilelmpl;
import org.libsdl.app.SDLActivity;

/**
 * USB DVD drives. SET_MEDIA_SEARCH opens a drive over Bulk-Only SCSI and mounts its disc as the
 * volume /USB#0.Part0; a drive is named by PROTOCOL + its device name. GET_MEDIA_URL mounts the
 * named drive's disc and gives the volume's path, which the player opens; GET_MEDIA_INFO gives the
 * id of the disc in a volume, the MD5 of its VIDEO_TS.IFO in hex.
 */
public class JDVDMediaUSB implements JIDVDMedia {
	private static final String PROTOCOL = "usb://";
	private static final String VOLUME = "/USB#0.Part0";
	private static final String VMG = "/VIDEO_TS/VIDEO_TS.IFO";

	/** The drives found, by device name. */
	private static HashMap<String, UsbBotDev> mDrives = new HashMap<String, UsbBotDev>();
	private Context mContext = null;

	public JDVDMediaUSB(Context context, Vector<Pair<Integer, Integer>> vendorAndProductIds) {
		mContext = context;
	}

	@Override
	public byte[] Get(Property property, int[] status, Object... args) {
		status[0] = 0;
		switch (property) {
		case GET_MEDIA_PROTOCAL:
			return PROTOCOL.getBytes();
		case GET_MEDIA_URL: {
			// args[0] is PROTOCOL followed by the device name, and cutting off the protocol gives
			// the map key.
			UsbBotDev drive = mDrives.get(((String) args[0]).substring(PROTOCOL.length()));
			// An unknown drive drops to status -1 and null after the switch.
			if (drive == null)
				break;
			// Skipped when this drive is already current, so it is not mounted a second time.
			if (drive != SDLActivity.mBotDev)
				__mount(drive);
			return VOLUME.getBytes();
		}
		case GET_MEDIA_INFO:
			return __getDiscId((String) args[0], status);
		default:
			break;
		}
		status[0] = -1;
		return null;
	}

	@Override
	public byte[] Set(Property property, int[] status, Object... args) {
		status[0] = 0;
		switch (property) {
		case SET_MEDIA_SEARCH: {
			UsbDevice device = (UsbDevice) args[0];
			// The old handle for the same device is closed before the device is opened again.
			UsbBotDev drive = mDrives.remove(device.getDeviceName());
			if (drive != null)
				drive.close();
			drive = UsbBotDev.open((UsbManager) mContext.getSystemService(Context.USB_SERVICE), device);
			// A device that cannot be opened or is not optical gives status -1 and is never put in
			// the map.
			if (drive == null || !__isOpticalDrive(drive))
				break;
			mDrives.put(device.getDeviceName(), drive);
			__mount(drive);
			return device.getDeviceName().getBytes();
		}
		case SET_CLEAN_RESOURCE:
			for (UsbBotDev drive : mDrives.values())
				drive.close();
			mDrives.clear();
			// File gets an empty SCSI command array and mBotDev is cleared, so no drive stays
			// current.
			File.init(new ScsiCmd[0]);
			SDLActivity.mBotDev = null;
			return null;
		default:
			break;
		}
		status[0] = -1;
		return null;
	}

	private static void __mount(UsbBotDev drive) {
		SDLActivity.mBotDev = drive;
		JUsbFilelmpl.OnMounted(drive);
	}

	/**
	 * INQUIRY: peripheral device type 5 is a CD/DVD drive.
	 */
	private static boolean __isOpticalDrive(UsbBotDev drive) {
		// INQUIRY CDB: opcode 0x12 with allocation length 36 in byte 4, the size of the standard
		// reply read back.
		byte[] cdb = {0x12, 0, 0, 0, 36, 0};
		byte[] data = new byte[36];
		// A command result of 0 or less counts as failure; the low five bits of reply byte 0 give
		// the device type.
		return drive.command(cdb, cdb.length, data, 0, data.length, false) > 0 && (data[0] & 0x1F) == 5;
	}

	/**
	 * The disc in the drive now is mounted here, so one put in, changed or taken out after the search
	 * counts. A volume that cannot be read, or none, is no disc (-29); a volume without VIDEO_TS.IFO
	 * is not DVD-Video (-31).
	 */
	private static byte[] __getDiscId(String volume, int[] status) {
		if (SDLActivity.mBotDev != null)
			JUsbFilelmpl.OnMounted(SDLActivity.mBotDev);
		if (!JUsbFilelmpl.probeExist(volume)) {
			status[0] = -29;
			return null;
		}
		if (!JUsbFilelmpl.probeExist(volume + VMG)) {
			status[0] = -31;
			return null;
		}
		JUsbFilelmpl vmg = new JUsbFilelmpl(volume + VMG);
		vmg.Open();
		// The whole IFO is read into memory, with its length cast to int.
		byte[] data = new byte[(int) vmg.GetLength()];
		int read = vmg.Read(data, data.length);
		vmg.Close();
		// An empty file or a short read is treated as no disc, the same as an unreadable volume.
		if (data.length == 0 || read != data.length) {
			status[0] = -29;
			return null;
		}
		try {
			StringBuilder id = new StringBuilder();
			// Each of the 16 digest bytes becomes two lowercase hex digits, for example 0x0A gives
			// 0a, so the id is always 32 characters.
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				id.append(String.format("%02x", b & 0xFF));
			return id.toString().getBytes();
		} catch (NoSuchAlgorithmException e) {
			status[0] = -1;
			return null;
		}
	}
}
