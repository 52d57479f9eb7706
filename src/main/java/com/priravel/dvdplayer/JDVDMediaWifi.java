/*
 * Passes the JIDVDMedia calls for the Wi-Fi drive on to static CSS calls. Get builds the remote
 * session for the address in args[0] before each disc-id or version query. Set passes search, PIN
 * and close straight through. The drive's URL is its address unchanged.
 */
package com.priravel.dvdplayer;

import com.priravel.dvdplayer.css.RemoteCss;
import com.priravel.dvdplayer.sku.SkuBase;

import org.libsdl.app.SDLActivity;

/**
 * The Wi-Fi DVD drive, named by its IP address, over its CSS server (RemoteCss and the css*
 * session of SDLActivity). SET_MEDIA_SEARCH asks one address (args: IP, service id, message) and
 * gives the drive's reply; GET_MEDIA_INFO opens the session and locks the disc; the session stays
 * open for SET_PIN_CODE and GET_SVR_VER until SET_MEDIA_CLOSE.
 */
public class JDVDMediaWifi implements JIDVDMedia {
	/**
	 * The drive needs nothing of the SKU here: the CSS server's port is fixed.
	 */
	public JDVDMediaWifi(SkuBase sku) {
	}

	@Override
	public byte[] Get(Property property, int[] status, Object... args) {
		status[0] = 0;
		switch (property) {
		case GET_MEDIA_URL:
			// The URL is the IP address string exactly as given.
			return ((String) args[0]).getBytes();
		case GET_MEDIA_INFO:
			SDLActivity.cssMakeRemoteCss((String) args[0]);
			return SDLActivity.cssQueryDiscID(status);
		case GET_SVR_VER:
			SDLActivity.cssMakeRemoteCss((String) args[0]);
			return SDLActivity.cssQueryVersion(status);
		default:
			status[0] = -1;
			return null;
		}
	}

	@Override
	public byte[] Set(Property property, int[] status, Object... args) {
		switch (property) {
		case SET_MEDIA_SEARCH: {
			byte[] message = ((String) args[2]).getBytes();
			// Here status is whatever execCmd writes; the status 0 after the switch is not
			// reached.
			return RemoteCss.execCmd((String) args[0], status, (Integer) args[1], message, message.length);
		}
		case SET_PIN_CODE:
			return SDLActivity.cssAuthenicate(status, ((String) args[0]).getBytes());
		case SET_MEDIA_CLOSE:
			SDLActivity.cssCloseRemoteCss();
			break;
		default:
			break;
		}
		// SET_MEDIA_CLOSE and any unknown property both report success with a null result.
		status[0] = 0;
		return null;
	}
}
