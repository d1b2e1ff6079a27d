/*
 * Holds a home-page tag's numeric id, name and image URL as a serializable value. TAG_ID and
 * TAG_NAME name the JSON keys tagid and tagname. The two-argument constructor sets the id and name
 * and leaves the URL null until setImageUrl is called.
 */
package com.renvanex.market.model;

import java.io.Serializable;

public class HomeImageTag implements Serializable {
    
    public static final String TAG_ID = "tagid";//标签id
    public static final String TAG_NAME = "tagname";//标签名称
    
    public static final String HOMEPAGE_TYPE = "homepage_type";//首页类型

    private int mTagid;
    private String mTageName;
    private String mImageUrl;
    
    public HomeImageTag(){}
    
    public HomeImageTag(int tagid , String tageName){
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

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }
    public String getImageUrl() {
        return mImageUrl;
    }
    
    public void setTageName(String tageName) {
        this.mTageName = tageName;
    }
}
