/*
 * Orders Pair objects by their first element, a String, comparing the UTF-16 chars one by one.
 * When one string is a prefix of the other, the shorter one comes first, so "ab" sorts before
 * "abc".
 */
package com.priravel.dvdplayer;

import android.util.Pair;

import java.util.Comparator;

class PitemSort implements Comparator<Object> {
	
	public int compare(Object object1, Object object2) {
		// An element that is not a Pair with a String first throws ClassCastException.
		String keywords1 = (String) ((Pair) object1).first;
		String keywords2 = (String) ((Pair) object2).first;
		char k1[] = keywords1.toCharArray();
		char k2[] = keywords2.toCharArray();
		int min = keywords1.length() < keywords2.length() ? keywords1.length() : keywords2.length();
		for (int i = 0; i < min; i++) {
			if (k1[i] > k2[i]) {
				return 1;
			}
			if (k1[i] < k2[i]) {
				return -1;
			}
		}
 		if (keywords1.length() < keywords2.length()) {
			return -1;
		}
		if (keywords1.length() > keywords2.length()) {
			return 1;
		}
		return 0;
	}

}
