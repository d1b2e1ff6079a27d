package com.renvanex.firemarket.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.renvanex.firemarket.comm.CommParams;
import com.renvanex.firemarket.model.Picture;

import java.util.ArrayList;
import java.util.List;

public class PictureDao extends AbstractDao {

	public PictureDao(Context context) {
		super(context);
	}

	/**
	 * 插入表picture_info
	 * @param picture
	 * @param homepagetype 首页类型
	 */
	public void insertPictureInfo(Picture picture,int homepagetype){
		// Each call adds a row. Older rows for the same homepage type stay until
		// deletePictureInfoByType removes them.
		ContentValues values = new ContentValues();
		values.put("url", picture.getUrl());
		values.put("link", picture.getLink());
		values.put("intro", picture.getIntro());
		values.put("homepage_type", homepagetype);
		values.put("type", picture.getType());
		values.put(Picture.PICTURE_CATE, picture.getCate());
		this.insert("picture_info", null, values );
	}
	/**
	 * 
	 * @param picture
	 * 插入没有homepagetype的字段，homepage_type记为-1
	 */
	public void insertPictureInfo(Picture picture ){
		// -1 marks pictures with no homepage type, and getPictureList(-1) returns them.
		insertPictureInfo(picture,-1);
	}
	/**
	 * 根据homepagetype 查询获取对应的数据
	 * @param homepageType
	 * @return
	 */
	public List<Picture> getPictureList(int homepageType){
		List<Picture> pictureList = new ArrayList<Picture>();
		 // homepageType is an int, so it is written straight into the selection rather than bound
		 // as an argument. The projection must include intro, link, url, type and cate.
		 Cursor cursor = query("picture_info", CommParams.PICTURENFO_PROJECTION, "homepage_type = "+homepageType, null);
		 if(cursor != null){
			 while(cursor.moveToNext()){
				 Picture picture = new Picture();
				 picture.setIntro(cursor.getString(cursor.getColumnIndex("intro")));
				 picture.setLink(cursor.getString(cursor.getColumnIndex("link")));
				 picture.setUrl(cursor.getString(cursor.getColumnIndex("url")));
				 picture.setType(cursor.getInt(cursor.getColumnIndex("type")));
				 picture.setCate(cursor.getString(cursor.getColumnIndex(Picture.PICTURE_CATE)));
				 pictureList.add(picture);
			 }
			 cursor.close();
		 }
		 return pictureList;
	}
	
	/**
	 * 根据类型删除数据
	 * @param homepagetype
	 */
	public void deletePictureInfoByType(int homepagetype){
		String selection = "homepage_type =  ? ";
		String[] whereArgs = {homepagetype+""};
		delete("picture_info", selection, whereArgs);
	}
}
