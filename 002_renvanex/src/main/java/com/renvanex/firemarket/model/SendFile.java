/*
 * Holds the state of one file or app entry as a flat set of fields behind plain getters and
 * setters, together with string key constants that no code in this class reads. Several fields
 * keep Android Bitmap and Drawable icons next to the plain values. Two entries count as equal when
 * they share a non-null file path, and clone returns a field-by-field copy of the entry.
 */
package com.renvanex.firemarket.model;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class SendFile implements Serializable, Cloneable{
    private String mFid;
    private String mFileName;
    private String mFilePath;
    private long mFileSize;
    private int mType;
    private int count;
    private int selectcount;
    private long time;
    private boolean isSend;
    private long id;
    private long receiveSize;
    private int mState;
    private String pinyin;
    private Bitmap mIcon;

    private String targe;

    private int recordID;

    private String mThumbnailIcon;
    private Bitmap mThumbnailBitmap;

    private boolean isSelect;

    private String packageName;
    private Drawable mAppIcon;


    private boolean isTry;

    /**
     * Key names kept next to the fields for code outside this class; nothing here maps fields to
     * or from these keys.
     */
    public static final String _ID = "_id";

    public static final String FILENAME = "filename";
    public static final String FILEPATH = "filepath";
    public static final String FILESIZE = "filesize";
    public static final String DATETIME = "datetime";
    public static final String TYPE = "typeflag";
    public static final String MOBILENAME = "mobilename";
    public static final String STATE = "state";
    public static final String THUMBNAILIMAGE = "thumbnailImage";
    public static final String FID = "fid";
    public static final String HOMEPAGE_TYPE = "homepage_type";

    public String getmFid() {
        return mFid;
    }

    public void setmFid(String mFid) {
        this.mFid = mFid;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    /**
     * Builds a folder-style entry from an id, a display name, an item count and an icon. The file
     * path stays null, so equals only matches this entry against itself.
     */
    public SendFile(String folderId ,
                    String filename,
                    int count,
                    Bitmap bitmap){
        this.mFid = folderId;
        this.mFileName = filename;
        this.count = count;
        this.mIcon = bitmap;
        isSelect = false;
    }

    /**
     * Path-only entry, enough for equals lookups: new SendFile("/sdcard/a.apk") equals any entry
     * whose path is "/sdcard/a.apk", whatever its other fields hold.
     */
    public SendFile(String path){
        this.mFilePath = path;
    }

    public SendFile(){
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
     * Separate from count: count is the total set through the constructor or setCount, while this
     * holds a second number set only through setSelectCount.
     */
    public int getSelectCount() {
        return selectcount;
    }

    public void setSelectCount(int selectcount) {
        this.selectcount = selectcount;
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

    public void setSend(boolean send) {
        isSend = send;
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
     * Equality rests on the path alone. For entries A and B that both have the path "/x",
     * A.equals(B) is true even if their names and sizes differ. When the argument's path is null,
     * the result comes from Object.equals, so the two references must be the same object.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SendFile)) {
            return false;
        }
        SendFile sendFile = (SendFile) o;
        // The argument's path is checked for null, so this.mFilePath may be null. In that case
        // "/x".equals(null) gives false and the code falls through to the identity check.
        if (sendFile.getmFilePath() != null && sendFile.getmFilePath().equals(mFilePath)) {
            return true;
        } else {
            return super.equals(o);
        }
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

    public void setTry(boolean aTry) {
        isTry = aTry;
    }

    /**
     * Object.clone copies every field as it stands, so the copy shares its Strings, Bitmaps and
     * Drawable with the source entry. Changing a field of the copy leaves the source untouched,
     * but changing the pixels of a shared Bitmap affects both.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        SendFile sendFile = (SendFile) super.clone();
        return sendFile;
    }
}
