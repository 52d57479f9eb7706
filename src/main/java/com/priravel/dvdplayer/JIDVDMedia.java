/*
 * The single call pair every drive kind answers: Get reads a property, Set acts on one, and args
 * depend on the property.
 */
package com.priravel.dvdplayer;

/**
 * A kind of DVD drive (USB or Wi-Fi) as the screens see it. status[0] is 0 on success or a
 * negative code: -29 no disc, -31 not DVD-Video, and for the Wi-Fi drive -11 no answer in time,
 * -30 held by another client.
 */
public interface JIDVDMedia {
	enum Property {
		GET_MEDIA_PROTOCAL, GET_MEDIA_URL, GET_MEDIA_INFO, GET_SVR_VER,
		SET_MEDIA_SEARCH, SET_MEDIA_CLOSE, SET_PIN_CODE, SET_CLEAN_RESOURCE
	}

	/**
	 * status needs at least one element, because implementations write status[0].
	 */
	byte[] Get(Property property, int[] status, Object... args);

	byte[] Set(Property property, int[] status, Object... args);
}
