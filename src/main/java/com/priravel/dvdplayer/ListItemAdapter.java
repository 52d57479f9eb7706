/*
 * Binds ListViewItem entries to rows of the given layout. It fills the image and the name, and it
 * either fills the detail text or removes the detail view when an item has no detail.
 */
package com.priravel.dvdplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priravel.dvdmireru.R;

import java.util.List;

public class ListItemAdapter extends ArrayAdapter {

	private final int resourceId;

	/**
	 * resourceId is the row layout inflated for every position; every item must be a ListViewItem,
	 * since getView casts each one.
	 */
	public ListItemAdapter(Context context, int resourceId, List items) {
		super(context, resourceId, items);
		this.resourceId = resourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListViewItem item = (ListViewItem) getItem(position);
		// A fresh row is inflated on each call, so a row whose detail view was removed is never
		// reused for an item that has detail.
		convertView = LayoutInflater.from(getContext()).inflate(resourceId, null);
		ImageView itemImage = (ImageView) convertView.findViewById(R.id.item_image);
		TextView itemName = (TextView) convertView.findViewById(R.id.item_name);
		TextView itemDetail = (TextView) convertView.findViewById(R.id.item_detail);
		itemImage.setImageResource(item.getImageId());
		itemName.setText(item.getName());
		if (item.getDetail() == null) {
			LinearLayout listItemCell = (LinearLayout) convertView.findViewById(R.id.listItemCell);
			listItemCell.removeView(itemDetail);
		} else {
			itemDetail.setText(item.getDetail());
		}
		return convertView;
	}

}
