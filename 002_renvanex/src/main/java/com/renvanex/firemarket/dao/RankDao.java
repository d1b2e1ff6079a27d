/*
 * Caches rank entries in rankinfo, each tagged with a homepage type so that each type's list can
 * be stored, read back and cleared on its own. Lists come back as RankList objects holding id,
 * method and title.
 */
package com.renvanex.firemarket.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renvanex.firemarket.model.RankList;

import java.util.ArrayList;
import java.util.List;

public class RankDao extends AbstractDao {
	public RankDao(Context context) {
		super(context);
	}

	/**
	 * 插入数据
	 */
	public void insertRankinfo(RankList ds, int homepage_Type) {
		ContentValues values = new ContentValues();
		values.put("id", ds.getId());
		// homepage_Type comes from the caller, not from the RankList, and it is the key used by
		// both the list query and the delete.
		values.put("homepage_type", homepage_Type);
		values.put("method", ds.getMethod());
		values.put("title", ds.getTitle());
		this.insert("rankinfo", null, values);
	}

	/**
	 * 查询列表
	 * 
	 * @return
	 */
	public List<RankList> getSeminarList(int homepageType) {
		List<RankList> list = new ArrayList<RankList>();
		Cursor cursor = query("rankinfo", null,
				"homepage_type =  ?", new String[] { String
						.valueOf(homepageType) });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				RankList ds = new RankList();
				ds.setId(cursor.getInt(cursor
						.getColumnIndex("id")));
				ds.setMethod(cursor.getString(cursor
						.getColumnIndex("method")));
				ds.setTitle(cursor.getString(cursor
						.getColumnIndex("title")));
				list.add(ds);
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * 根据首页类型删除排行数据
	 */
	public void deleteRankInfo(int homepageType) {
		// Removes every row of the given homepage type and leaves rows of other types untouched.
		String selection = "homepage_type =  ?";
		String[] whereArgs = { String.valueOf(homepageType) };
		delete("rankinfo", selection, whereArgs);
	}
}
