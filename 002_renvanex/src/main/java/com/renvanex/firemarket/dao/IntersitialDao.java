/*
 * Stores interstitial records in the intersitialinfo table through the inherited insert and query
 * helpers. It also checks whether a row with a given sign and type pair already exists.
 */
package com.renvanex.firemarket.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renvanex.firemarket.model.IntersitialVO;

public class IntersitialDao extends AbstractDao {

	public IntersitialDao(Context context) {
		super(context);
	}

	/**
	 * 插入插屏信息
	 * @param ds
	 */
	public void insertintersitialInfo(IntersitialVO ds) {
		ContentValues values = new ContentValues();
		values.put("id", ds.getId());
		values.put("pic", ds.getPic());
		values.put("sign", ds.getSign());
		values.put("title", ds.getTitle());
		values.put("type", ds.getType());
		values.put("url", ds.getUrl());
		this.insert("intersitialinfo", null, values);
	}

	/**
	 * 查询当前sign和type下的数据
	 * @return 如果存在，则返回true,否则返回false
	 */
	public boolean isExist(String sign,String type){
		boolean isExist = false;
		String whereClause = "sign =  ? and type =  ? ";
		// Only the row count matters, so just the sign column is fetched. The expression type+""
		// turns a null type into the text "null" rather than passing a null argument.
		Cursor cursor = query("intersitialinfo",new String[]{"sign"},whereClause,new String[]{sign,type+""});
		if(cursor!=null){
			int size  = cursor.getCount();
			if(size>0)
				isExist = true;
			cursor.close();
			
		}
		return isExist;
	}
}
