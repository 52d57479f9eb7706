/*
 * A content provider that stores nothing: query and insert return null, delete and update report 0
 * rows, and getType gives the fixed type vnd.<package name>/qrconnect.
 */
package jp.wellavio.ioqr;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class QRConnectProvider extends ContentProvider {

	public QRConnectProvider() {
	}

	@Override
	public String getType(Uri uri) {
		return "vnd." + getContext().getPackageName() + "/qrconnect";
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues val) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// Returning true reports the provider as loaded.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
						String sortOrder) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
