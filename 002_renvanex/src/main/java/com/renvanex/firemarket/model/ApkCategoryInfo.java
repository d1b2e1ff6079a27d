/*
 * Holds one app category as parsed from JSON. getApkCatArrayJson() turns a response's "data" array
 * into a list of these objects. child holds the subcategories as raw JSON array text, which
 * getChildList() parses on each call. mChildList is a separate list that only
 * setChildCategoryList() fills.
 */
package com.renvanex.firemarket.model;

import com.renvanex.firemarket.comm.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用分类信息
 */
public class ApkCategoryInfo {
	/**
	 * 游戏APK的分类信息
	 */
	public String child;
	/**
	 * 分类ID
	 */
	public String cid;
	/**
	 * 分类name
	 */
	public String category_name;
	/**
	 * 分类name 的颜色
	 */
	public String name_color;
	/**
	 * 分类图标url
	 */
	public String icon_url;

	/**
	 * These key strings differ from the field names, e.g. CATEGORY_ID is "categoryId" while the
	 * field is cid.
	 */
	public static final String CATEGORY_CHILD = "child";
	public static final String CATEGORY_ID = "categoryId";
	public static final String CATEGORY_NAME = "categoryName";
	public static final String CATEGORY_COLOR = "categoryColor";
	public static final String CATEGORY_URL = "categoryUrl";
	public static final String CATEGORY_TYPE = "category_type";

	/**
	 * Kept separate from child and never filled from it.
	 */
	private List<SecondeCategory> mChildList;

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getCategory_name() {
		return category_name;
	}

	public void setCategory_name(String category_name) {
		this.category_name = category_name;
	}

	public String getName_color() {
		return name_color;
	}

	public void setName_color(String name_color) {
		this.name_color = name_color;
	}

	public String getIcon_url() {
		return icon_url;
	}

	public void setIcon_url(String icon_url) {
		this.icon_url = icon_url;
	}

	public String getChild() {
		return child;
	}

	public void setChild(String child) {
		this.child = child;
	}

	/**
	 * child holds the text of a JSON array and is parsed again on every call. Malformed or missing
	 * text yields an empty list.
	 */
	public List<SecondeCategory> getChildList() {
		List<SecondeCategory> mList = new ArrayList<SecondeCategory>();
		if (getChild() == null) {
			return mList;
		}
		try {
			JSONArray jsonArray = new JSONArray(getChild());
			if (jsonArray != null) {
				mList = JSONUtil.parseJSONArray(jsonArray,SecondeCategory.class);
			}
		} catch (JSONException e) {

		}
		return mList;
	}

	/**
	 * Text that does not parse yields an empty list. When "data" is absent, the null array goes to
	 * JSONUtil.parseJSONArray and whatever that returns is passed back.
	 */
	public static List<ApkCategoryInfo> getApkCatArrayJson(String jsonStr) {
		List<ApkCategoryInfo> CateInfoList = new ArrayList<ApkCategoryInfo>();
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			if (jsonObject != null) {
				JSONArray jsonArray = jsonObject.optJSONArray("data");
				CateInfoList = JSONUtil.parseJSONArray(jsonArray, ApkCategoryInfo.class);
			}
		} catch (JSONException e) {
		} catch (Exception e) {
		}
		return CateInfoList;
	}

	/**
	 * Returns only what setChildCategoryList stored, or null before that call; it does not read
	 * child.
	 */
	public List<SecondeCategory> getChildCategoryList() {
		return this.mChildList;
	}

	public void setChildCategoryList(List<SecondeCategory> childList) {
		this.mChildList = childList;
	}
}
