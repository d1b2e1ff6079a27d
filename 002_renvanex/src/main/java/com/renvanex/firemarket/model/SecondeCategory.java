package com.renvanex.firemarket.model;

import com.renvanex.firemarket.comm.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 二级分类
 */
public class SecondeCategory {

	/** 二级分类ID */
	private String sid;
	private String category_name;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getCategory_name() {
		return category_name;
	}

	public void setCategory_name(String category_name) {
		this.category_name = category_name;
	}

	/**
	 * 解析Category-getSubCate的返回串(data数组)，无法解析时返回空列表
	 */
	public static List<SecondeCategory> parseSecondeCategoryList(String json) {
		try {
			return JSONUtil.parseJSONArray(new JSONObject(json).optJSONArray("data"), SecondeCategory.class);
		} catch (Exception e) {
			return new ArrayList<SecondeCategory>();
		}
	}
}
