/*
 * Pairs an integer tag id with a tag name in a Serializable value; the three key constants are not
 * read inside this class.
 */
package com.renvanex.firemarket.model;

import java.io.Serializable;

public class TagVO implements Serializable{
    public static final String TAG_ID                    = "tagid";
    public static final String TAG_NAME                  = "tagname";
    public static final String HOMEPAGE_TYPE             = "homepage_type";

    public TagVO() {
    }

    /**
     * Sets both fields. The no-argument constructor leaves the id at 0 and the name null until the
     * setters are called.
     */
    public TagVO(int tagid,String tageName) {
        mTagid = tagid;
        mTageName = tageName;
    }

    private int mTagid;
    private String mTageName;

    public int getTagid() {
        return mTagid;
    }

    public void setTagid(int mTagid) {
        this.mTagid = mTagid;
    }

    public String getTageName() {
        return mTageName;
    }

    public void setTageName(String mTageName) {
        this.mTageName = mTageName;
    }


}
