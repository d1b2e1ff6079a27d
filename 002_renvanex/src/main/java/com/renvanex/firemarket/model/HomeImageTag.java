/*
 * Holds a tag id, a tag name and an image URL. The two-argument constructor sets only the id and
 * name, so the URL stays null until setImageUrl is called. The three static strings are key names
 * that the class itself never reads.
 */
package com.renvanex.firemarket.model;

import java.io.Serializable;

/**
 * 
 * 类说明：首页图对应的图片标签信息
 */
public class HomeImageTag implements Serializable {

	private int mTagid;
	private String mTageName;
	private String mImageUrl;
	public static final String HOMEPAGE_TYPE = "homepage_type";
	public static final String TAG_NAME = "tagname";
	public static final String TAG_ID = "tagid";

	public HomeImageTag() {

	}

	public HomeImageTag(int tagid, String tageName) {
		mTagid = tagid;
		mTageName = tageName;
	}

	public int getTagid() {
		return mTagid;
	}

	public void setTagid(int tagid) {
		this.mTagid = tagid;
	}

	public String getTageName() {
		return mTageName;
	}

	public void setImageUrl(String imageurl) {
		this.mImageUrl = imageurl;
	}
	
	public String getImageUrl() {
		return mImageUrl;
	}

	public void setTageName(String tageName) {
		this.mTageName = tageName;
	}

}
