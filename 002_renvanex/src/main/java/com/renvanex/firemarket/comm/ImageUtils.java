package com.renvanex.firemarket.comm;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class ImageUtils {

	/**
	 * File path behind a picked uri: document uris of external storage, downloads and media
	 * (SDK 19+), plain content uris (through the _data column) and file uris. null when unknown.
	 */
	public static String getPath(Context context, Uri uri) {
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				if ("raw".equals(split[0])) {
					return split[1];
				}
				try {
					return getDataColumn(context, ContentUris.withAppendedId(
							Uri.parse("content://downloads/public_downloads"), Long.parseLong(split[0])), null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			} else if ("com.android.providers.media.documents".equals(authority)) {
				Uri contentUri = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
						: "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
						: MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				return getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
			}
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		return null;
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { "_data" }, selection, args, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
}
