/*
 * Exposes one SQLite table of download records through two URI forms: the whole table, or one row
 * picked by a numeric id after the table name. Each operation matches the URI with the static
 * matcher. It then gets the shared DatabaseHelper for the context stored in onCreate, opens a
 * readable or writable database and runs the SQL. A missing helper or database gives null or 0
 * instead of an exception. Insert, update and delete notify observers of the URI, and query
 * cursors register for those notices, so open cursors can reload after a write.
 */
package com.renvanex.market.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class MarketProvider extends ContentProvider {

	/**
	 * Every operation uses index 0, so all URIs map to this one table.
	 */
	private static final String[] tableNames = {
		"download"
	};

	private Context context;

	/**
	 * Codes returned by uriMatcher; the "/#" pattern accepts only a numeric last segment, so
	 * ".../download/42" gives DOWNLOAD_ID and ".../download/abc" gives no match.
	 */
	private static final int DOWNLOAD_ALL	= 0;
	private static final int DOWNLOAD_ID	= 10;

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {

		uriMatcher.addURI("com.renvanex.market.provider.MarketDB", tableNames[0], DOWNLOAD_ALL);
		uriMatcher.addURI("com.renvanex.market.provider.MarketDB", tableNames[0] + "/#", DOWNLOAD_ID);
	}

	/**
	 * Each allowed column maps to itself; once set on SQLiteQueryBuilder, asking for a column
	 * outside this map makes the query throw IllegalArgumentException.
	 */
	private static HashMap<String, String> projectionMap = new HashMap<String, String>();
	static {

		projectionMap.put("_id", "_id");
		projectionMap.put("filename", "filename");
		projectionMap.put("path", "path");
		projectionMap.put("status", "status");
		projectionMap.put("sortdate", "sortdate");
		projectionMap.put("date", "date");
		projectionMap.put("downlength", "downlength");
		projectionMap.put("filesize", "filesize");
		projectionMap.put("iconurl", "iconurl");
		projectionMap.put("versionnum", "versionnum");
		projectionMap.put("versionname", "versionname");
		projectionMap.put("pkgname", "pkgname");
		projectionMap.put("apkid", "apkid");
		projectionMap.put("thread_id", "thread_id");
		projectionMap.put("downlength_total", "downlength_total");
		projectionMap.put("created", "created");
	}

	public MarketProvider() {
	}

	/**
	 * Helper comes from the singleton keyed on the context saved in onCreate, so onCreate must
	 * have run first.
	 */
	protected DatabaseHelper getDbHelper(Context context) {
		return DatabaseHelper.getInstance(this.context);
	}

	@Override
	public boolean onCreate() {
		context = getContext();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
	                    String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy;

		switch (uriMatcher.match(uri)) {

			case DOWNLOAD_ALL:
				qb.setTables(tableNames[0]);
				qb.setProjectionMap(projectionMap);

				// With no caller order, the newest date comes first and ties fall back to the
				// newest creation time.
				if (TextUtils.isEmpty(sortOrder))
					orderBy = "date DESC, created DESC";
				else
					orderBy = sortOrder;
				break;

			case DOWNLOAD_ID:
				qb.setTables(tableNames[0]);
				qb.setProjectionMap(projectionMap);
				// For ".../download/42" the path segments are ["download", "42"], so index 1 is
				// the id; the builder ANDs this with any caller selection.
				qb.appendWhere("_id" + "=" + uri.getPathSegments().get(1));

				if (TextUtils.isEmpty(sortOrder))
					orderBy = "date DESC, created DESC";
				else
					orderBy = sortOrder;
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		DatabaseHelper dbHelper = getDbHelper(context);
		if (dbHelper == null)
			return null;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db == null)
			return null;

		// No GROUP BY, HAVING or LIMIT is applied.
		Cursor c = qb.query(
				db,
				projection,
				selection,
				selectionArgs,
				null,
				null,
				orderBy,
				null);

		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public String getType(Uri uri) {

		switch (uriMatcher.match(uri)) {

			case DOWNLOAD_ALL:
				return "vnd.android.cursor.dir/vnd.renvanex.market.download";

			case DOWNLOAD_ID:
				return "vnd.android.cursor.item/vnd.renvanex.market.download";

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {


		DatabaseHelper dbHelper = getDbHelper(context);
		if (dbHelper == null)
			return null;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db == null)
			return null;

		switch (uriMatcher.match(uri)) {

			case DOWNLOAD_ALL:
				ContentValues values;
				if (initialValues != null) {
					values = new ContentValues(initialValues);
				} else {
					values = new ContentValues();
				}
				Long now = Long.valueOf(System.currentTimeMillis());

				// Fill in the creation time when the caller did not set it.
				if (values.containsKey("created") == false) {
					values.put("created", now);
				}
				// "filename" is the null-column hack, so inserting empty values still writes a row
				// with a NULL filename.
				long rowId = db.insert(tableNames[0], "filename", values);
				// SQLiteDatabase.insert returns -1 on failure, and SQLite row ids start at 1, so
				// only a positive id counts as success.
				if (rowId > 0) {
					// The new row's URI is the shared content URI plus the row id, e.g. id 5 gives
					// ".../5"; observers of that URI are told about the new row.
					Uri wordUri = ContentUris.withAppendedId(MarketUris.CONTENT_URI,
															 rowId);
					getContext().getContentResolver().notifyChange(wordUri, null);
					return wordUri;
				}
				break;
		}
		// Reached on a failed insert or on any URI other than the whole-table form.
		return null;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = 0;

		DatabaseHelper dbHelper = getDbHelper(context);
		if (dbHelper == null)
			return 0;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db == null)
			return 0;

		switch (uriMatcher.match(uri)) {

			case DOWNLOAD_ALL:
				count = db.delete(tableNames[0], where, whereArgs);
				break;

			case DOWNLOAD_ID:
				String segment = uri.getPathSegments().get(1);
				// With id 7 and where "status=?", this builds "_id=7 AND (status=?)"; the
				// parentheses keep an OR inside the caller's clause from widening past the id.
				count = db.delete(tableNames[0], "_id" + "=" + segment
						+ (!TextUtils.isEmpty(where) ? " AND (" + where
							+ ')' : ""), whereArgs);
				break;

			// An unknown URI deletes nothing and returns 0 without throwing, though observers are
			// still notified.
			default:
				break;
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
	                  String[] whereArgs) {

		int count = 0;

		DatabaseHelper dbHelper = getDbHelper(context);
		if (dbHelper == null)
			return 0;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db == null)
			return 0;

		switch (uriMatcher.match(uri)) {

			case DOWNLOAD_ALL:
				count = db.update(tableNames[0], values, where, whereArgs);
				break;

			case DOWNLOAD_ID:
				String segment = uri.getPathSegments().get(1);

				count = db.update(tableNames[0], values,
						"_id" + "=" + segment
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
						whereArgs);
				break;

			default:
				// Unlike delete, update rejects an unknown URI with an exception.
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
