/*
 * Holds one picture entry (type, id, title, url, link, intro, extra, image, category) and an app
 * carried as a raw JSON string. getApkInfo parses that string into an ApkInfo on first request,
 * passes it through ApkUtils.Compare with a Context, and caches the result. The static parsers
 * pull Picture arrays out of responses: parsePicList reads data.image from text or image from an
 * object already extracted, and parsePictureList reads a top-level data array. A picture can also
 * hold a child picture list through setPicture.
 */
package com.renvanex.firemarket.model;

import android.content.Context;

import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.JSONUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Picture extends AbstractModel<Picture> implements Serializable {
	public static final String TYPE = "type";
	public static final String PICTURE_URL = "url";
	public static final String PICTURE_LINEK = "link";
	public static final String PICTURE_INTRO = "intro";
	public static final String PICTURE_PLINEK = "plink";
	public static final String PICTURE_CATE = "cate";
	public static final String HOMEPAGE_TYPE = "homepage_type";
	private int type;
	private String id;
	private String title;
	private String url;
	private String link;
	private String intro;
	private String extra;
	/**
	 * Raw JSON text of the app, which getApkInfo parses on first request.
	 */
	private String app;
	private ApkInfo apkInfo;
	private String img;
	public String cate;
	
	private List<Picture> mPictureList;
	private List<CateRec> mCateRecList;

	public String getCate() {
		return cate;
	}

	public void setCate(String cate) {
		this.cate = cate;
	}

	@Override
	public Class<Picture> getEntityClass() {
		return null;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getIntro() {
		return intro;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	/**
	 * Parsing and Compare run only when no ApkInfo is cached and app is non-null. If
	 * getApkFromJson yields null, the method returns null and retries the parse on the next call.
	 * The context is used only on a call that parses successfully.
	 */
	public ApkInfo getApkInfo(Context context) {
		if (apkInfo == null && app != null) {
			apkInfo = ApkInfo.getApkFromJson(app);
			if (apkInfo != null) {
				apkInfo = ApkUtils.getInstance(context).Compare(apkInfo);
			}
		}
		return apkInfo;
	}

	public void setApkInfo(ApkInfo apkInfo) {
		this.apkInfo = apkInfo;
	}

	/**
	 * Returns an empty list when the text is not valid JSON or when data or data.image is missing.
	 * Otherwise it returns whatever JSONUtil.parseJSONArray gives for the image array.
	 */
	public static List<Picture> parsePicList(String jsonStr) {

		List<Picture> PicList = new ArrayList<Picture>();
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);

			JSONObject dataObject = jsonObj.optJSONObject("data");
			if (null != dataObject) {

				JSONArray jsonArray = dataObject.optJSONArray("image");
				if (jsonArray != null) {
					PicList = JSONUtil.parseJSONArray(jsonArray, Picture.class);
				}

			}
		} catch (JSONException e) {

		}
		return PicList;
	}

	/**
	 * Unlike the string form, any exception, including one thrown by JSONUtil, makes this return
	 * null, so callers must check for null. A null dataObject gives an empty list.
	 */
	public static List<Picture> parsePicList(JSONObject dataObject) {
		List<Picture> PicList = null;
		try {

			PicList = new ArrayList<Picture>();
			if (null != dataObject) {

				JSONArray jsonArray = dataObject.optJSONArray("image");
				if (jsonArray != null) {
					PicList = JSONUtil.parseJSONArray(jsonArray, Picture.class);
				}

			}

		} catch (Exception e) {
			PicList = null;
		}
		return PicList;
	}

	/**
	 * 获取Picture对象列表
	 * 
	 * @param jsonStr
	 *            联网得到的字符串
	 */
	public static List<Picture> parsePictureList(String jsonStr) {

		// Reads a top-level data array rather than data.image. Invalid JSON or a missing array
		// leaves the list empty.
		List<Picture> PicList = new ArrayList<Picture>();
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);

			JSONArray jsonArray = jsonObj.optJSONArray("data");
			if (null != jsonArray) {

				PicList = JSONUtil.parseJSONArray(jsonArray, Picture.class);

			}
		} catch (JSONException e) {

		}
		return PicList;
	}

	public List<Picture> getPictureList() {
		return mPictureList;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	/**
	 * Two pictures are equal when both already hold an ApkInfo with the same package name;
	 * otherwise only the same instance is equal. The check reads the cached field, so pictures
	 * whose getApkInfo has not yet run compare by identity.
	 */
	@Override
	public boolean equals(Object o) {
		Picture apkInfo = (Picture) o;
		if (apkInfo.apkInfo != null && this.apkInfo != null && apkInfo.apkInfo.getApp_pname().equals(this.apkInfo.getApp_pname())) {
			return true;
		} else {
			return super.equals(o);
		}
	}

	/**
	 * Stores the given list reference itself, so getPictureList returns that same object.
	 */
	public void setPicture(List<Picture> PictureList) {
		mPictureList = PictureList;
	}

}
