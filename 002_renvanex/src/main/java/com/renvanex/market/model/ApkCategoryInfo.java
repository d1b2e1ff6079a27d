/*
 * Holds one category: its id, name, name colour and icon URL, plus its child categories. The
 * children are kept two ways. The child field holds raw JSON array text, which getChildList parses
 * into SecondeCategory objects on each call. mChildList is a plain list that is set and read
 * directly. getApkCatArrayJson builds a whole list of categories from the data array of a response
 * object.
 */
package com.renvanex.market.model;

import com.renvanex.market.comm.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分类信息
 *
 */
public class ApkCategoryInfo {
   
	private List<SecondeCategory> mChildList;
   public static final String CATEGORY_ID = "categoryId";
   public static final String CATEGORY_NAME = "categoryName";
   public static final String CATEGORY_COLOR = "categoryColor";
   public static final String CATEGORY_URL= "categoryUrl";
   public static final String CATEGORY_CHILD = "child";
   public static final String CATEGORY_TYPE = "category_type";
   public String name_color;
   public String category_name;
   public String icon_url;
   public String child;
   public String cid;

public String getCid() {
	return cid;
}

public void setCid(String categoryId) {
	this.cid = categoryId;
}

public String getCategory_name() {
	return category_name;
}

public void setCategory_name(String categoryName) {
	this.category_name = categoryName;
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

public void setIcon_url(String iconUrl) {
	this.icon_url = iconUrl;
}

public String getChild() {
	return child;
}

public void setChild(String child) {
	this.child = child;
}

/**
 * Builds a fresh list on each call. If child is null or is not valid JSON array text, the empty
 * list is returned. Otherwise the result is whatever JsonParser gives for the parsed array.
 */
public List<SecondeCategory> getChildList() {
	List<SecondeCategory> list = new ArrayList<SecondeCategory>();
	if (child == null) {
		return list;
	}
	try {
		JSONArray s = new JSONArray(child);
	if(s!=null){
	
		list = JsonParser.parseJsonArray(s, SecondeCategory.class);
	}
		
	} catch (JSONException e) {
		return list;
	}
	return list;
}

/**
 * Parses the string as an object and maps its "data" array to categories. Malformed JSON, or any
 * other exception, returns the empty list created first. If "data" is missing, optJSONArray gives
 * null and the result depends on JsonParser.
 */
public static List<ApkCategoryInfo> getApkCatArrayJson(String json){
	List<ApkCategoryInfo> cats = new ArrayList<ApkCategoryInfo>();
	try {
		JSONObject jsonObj = new JSONObject(json);
	
		if(jsonObj!=null){
			cats = JsonParser.parseJsonArray(jsonObj.optJSONArray("data"), ApkCategoryInfo.class);
		}
		
	} catch (JSONException e) {
	} catch(Exception e){
	}
	return cats;
}

/**
 * This list is not linked to the child field, so setting it does not change what getChildList
 * parses.
 */
public void setChildCategoryList(List<SecondeCategory> child_list) {
	mChildList = child_list;
}

public List<SecondeCategory> getChildCategoryList() {
	return mChildList;
}
}
