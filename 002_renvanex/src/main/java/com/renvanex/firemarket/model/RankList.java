package com.renvanex.firemarket.model;

import com.renvanex.firemarket.comm.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 排行榜的标题，method为该榜单的请求方法
 */
public class RankList {

	private int id;
	private String title;
	private String method;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	/**
	 * 解析Rank-getTitles的返回串(data数组)，无法解析时返回空列表
	 */
	public static List<RankList> parseRankTitleList(String json) {
		try {
			return JSONUtil.parseJSONArray(new JSONObject(json).optJSONArray("data"), RankList.class);
		} catch (Exception e) {
			return new ArrayList<RankList>();
		}
	}
}
