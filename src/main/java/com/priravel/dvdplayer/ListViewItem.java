/*
 * An immutable row value: the three fields are set once in the constructor and only read after
 * that, and the image is a resource id.
 */
package com.priravel.dvdplayer;

/**
 * One row of ListItemAdapter: a name, an icon and an optional detail line (null: no detail).
 */
public class ListViewItem {

	private final String mName;
	private final int mImageId;
	private final String mDetail;

	public ListViewItem(String name, int imageId, String detail) {
		mName = name;
		mImageId = imageId;
		mDetail = detail;
	}

	public String getName() {
		return mName;
	}

	public int getImageId() {
		return mImageId;
	}

	public String getDetail() {
		return mDetail;
	}
}
