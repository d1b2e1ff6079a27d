/*
 * Serializable, cloneable holder for one file or app entry in a send and receive list. It carries
 * the path, name, size, thumbnails, icons, selection and send flags, a received size, and package
 * details, all read and written through plain accessors. The file path is its identity. equals and
 * hashCode both use mFilePath when it is set and otherwise fall back to Object identity, so two
 * entries with the same path count as one in hash-based collections. clone makes a shallow copy,
 * so Bitmap and Drawable fields stay shared between the copies.
 */
package com.renvanex.market.model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class SendFile implements Serializable, Cloneable {

    /**
     * These are plain key strings. TYPE's value is "typeflag", unlike Picture.TYPE, which is
     * "type".
     */
    public static final String TYPE = "typeflag";
    public static final String _ID = "_id";
    public static final String FID = "fid";
    public static final String FILENAME = "filename";
    public static final String FILESIZE = "filesize";
    public static final String FILEPATH = "filepath";
    public static final String DATETIME = "datetime";
    public static final String MOBILENAME = "mobilename";
    public static final String THUMBNAILIMAGE = "thumbnailImage";

    public static final String STATE = "state";

    public static final String HOMEPAGE_TYPE = "homepage_type";

    /**
     * Thumbnail kept as a String. mThumbnailBitmap below holds a decoded Bitmap separately, and
     * the class never keeps the two in sync.
     */
    private String mThumbnailIcon;

    private Bitmap mThumbnailBitmap;

    private String mFid;

    private String mFileName;

    private String mFilePath;

    private long mFileSize;

    private int mState;

    private int mType;

    private Bitmap mIcon;

    /**
     * Set by the four-argument constructor. It is separate from selectcount, which getSelectCount
     * and setSelectCount use.
     */
    private int count;

    private boolean isSelect;

    private boolean isSend;

    private int selectcount;

    private long time;

    /**
     * Stored independently of mFileSize. The class never compares the two or keeps them
     * consistent.
     */
    private long receiveSize;

    private long id;

    private String targe;

    private String pinyin;

    private String packageName;

    private Drawable mAppIcon;

    private int recordID;
    private boolean isTry;

    public String getmFid() {
        return mFid;
    }

    public void setmFid(String mFid) {
        this.mFid = mFid;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }

    /**
     * The only constructor that sets mFilePath, which equals and hashCode use for identity.
     */
    public SendFile(String filepath) {
        this.mFilePath = filepath;
    }

    /**
     * mFilePath stays null here, so entries built this way are equal only to themselves, even when
     * fid and name match.
     */
    public SendFile(String fid, String name, int count, Bitmap icon) {
        this.mFid = fid;
        this.mFileName = name;
        this.count = count;
        this.mIcon = icon;
        this.isSelect = false;
    }

    /**
     * Every field keeps its default value, including a null path, so identity falls back to the
     * object reference.
     */
    public SendFile() {
        super();
    }

    public String getmFileName() {
        return mFileName;
    }

    public void setmFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public String getmFilePath() {
        return mFilePath;
    }

    public void setmFilePath(String mFilePath) {
        this.mFilePath = mFilePath;
    }

    public long getmFileSize() {
        return mFileSize;
    }

    public void setmFileSize(long mFileSize) {
        this.mFileSize = mFileSize;
    }

    public int getmType() {
        return mType;
    }

    public void setmType(int mType) {
        this.mType = mType;
    }

    public Bitmap getmIcon() {
        return mIcon;
    }

    public void setmIcon(Bitmap mIcon) {
        this.mIcon = mIcon;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Reads selectcount, not count.
     */
    public int getSelectCount() {
        return selectcount;
    }

    public void setSelectCount(int count) {
        this.selectcount = count;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getTarge() {
        return targe;
    }

    public void setTarge(String targe) {
        this.targe = targe;
    }

    public boolean isSend() {
        return isSend;
    }

    public void setSend(boolean isSend) {
        this.isSend = isSend;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getReceiveSize() {
        return receiveSize;
    }

    public void setReceiveSize(long receiveSize) {
        this.receiveSize = receiveSize;
    }

    public int getmState() {
        return mState;
    }

    public void setmState(int mState) {
        this.mState = mState;
    }

    public String getThumbnailIcon() {
        return mThumbnailIcon;
    }

    public void setThumbnailIcon(String mThumbnailIcon) {
        this.mThumbnailIcon = mThumbnailIcon;
    }

    public Bitmap getThumbnailBitmap() {
        return mThumbnailBitmap;
    }

    public void setThumbnailBitmap(Bitmap mThumbnailBitmap) {
        this.mThumbnailBitmap = mThumbnailBitmap;
    }

    public int getRecordID() {
        return recordID;
    }

    public void setRecordID(int recordID) {
        this.recordID = recordID;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    /**
     * Returns true when this path is non-null and equal to the other entry's path. Otherwise it
     * uses Object.equals, which is reference identity. For example, two new SendFile("/a.apk")
     * objects are equal, but two new SendFile() objects are not.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof SendFile)) {
            return false;
        }
        SendFile sendFile = (SendFile) object;
        if (this.mFilePath != null && this.mFilePath.equals(sendFile.getmFilePath())) {
            return true;
        } else {
            return super.equals(object);
        }
    }

    /**
     * Matches equals: entries with the same non-null path give the same hash, and path-less
     * entries use the identity hash.
     */
    @Override
    public int hashCode() {
        return mFilePath != null ? mFilePath.hashCode() : super.hashCode();
    }

    public Drawable getmAppIcon() {
        return mAppIcon;
    }

    public void setmAppIcon(Drawable mAppIcon) {
        this.mAppIcon = mAppIcon;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isTry() {
        return isTry;
    }

    public void setTry(boolean isTry) {
        this.isTry = isTry;
    }

    /**
     * Object.clone copies fields shallowly. Because this class implements Cloneable, the catch
     * cannot normally run, and it only turns the checked exception into an unchecked one.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
