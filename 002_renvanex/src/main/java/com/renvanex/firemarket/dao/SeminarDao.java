/*
 * Caches topic entries in seminar_info as ApkItem rows tagged with a homepage type. Rows are
 * inserted one at a time, and they are listed and deleted per homepage type. The fields written on
 * insert, apart from homepage_type, are read back when listing.
 */
package com.renvanex.firemarket.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renvanex.firemarket.comm.CommParams;
import com.renvanex.firemarket.model.ApkItem;

import java.util.ArrayList;
import java.util.List;

public class SeminarDao extends AbstractDao {

	public SeminarDao(Context context) {
		super(context);
	}

	/**
	 * 插入专题信息
	 * @param apkItem
	 * @param homepageType
	 */
	public void insertSeminarInfo(ApkItem apkItem, int homepageType) {
		ContentValues values = new ContentValues();
		values.put("id", apkItem.getId());
		values.put("image", apkItem.getImage());
		values.put("intro", apkItem.getIntro());
		values.put("title", apkItem.getTitle());
		values.put("homepage_type", homepageType);
		values.put("app", apkItem.getApp());
		values.put("type", apkItem.getType());
		values.put("extra", apkItem.getExtra());
		this.insert("seminar_info", null, values);
	}

	/**
	 * 查询列表
	 * 
	 * @return
	 */
	public List<ApkItem> getSeminarList(int homepageType) {
		List<ApkItem> list = new ArrayList<ApkItem>();
		// Only the columns in CommParams.SEMINARINFO_PROJECTION are fetched, so it has to include
		// intro, image, title, id, app, extra and type; otherwise getColumnIndex returns -1 for
		// the missing one.
		Cursor cursor = query("seminar_info",
				CommParams.SEMINARINFO_PROJECTION, "homepage_type = ?",
				new String[] { String.valueOf(homepageType) });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ApkItem apkItem = new ApkItem();
				apkItem.setIntro(cursor.getString(cursor
						.getColumnIndex("intro")));
				apkItem.setImage(cursor.getString(cursor
						.getColumnIndex("image")));
				apkItem.setTitle(cursor.getString(cursor
						.getColumnIndex("title")));
				apkItem.setId(cursor.getString(cursor
						.getColumnIndex("id")));
				apkItem.setApp(cursor.getInt(cursor
						.getColumnIndex("app")));
				apkItem.setExtra(cursor.getString(cursor
						.getColumnIndex("extra")));
				apkItem.setType(cursor.getInt(cursor
						.getColumnIndex("type")));
				list.add(apkItem);
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * 根据首页类型删除专题数据
	 */
	public void deleteSeminarInfo(int type) {
		// The int type is compared as text, so 2 becomes "2", and every row with that homepage
		// type is removed.
		String selection = "homepage_type = ?";
		String[] whereArgs = { String.valueOf(type) };
		delete("seminar_info", selection, whereArgs);
	}
}
