package com.renvanex.firemarket.model;

import com.renvanex.firemarket.comm.JSONUtil;

import java.util.List;

/**
 * 评测(Review-getList的一行，或收藏的评测)
 */
public class Evaluation {

	/** 应用信息，ApkInfo的json文本 */
	private String app;
	private String appid;
	private String title;
	private String content;
	private String cover_url;
	private String review_url;

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCover_url() {
		return cover_url;
	}

	public void setCover_url(String cover_url) {
		this.cover_url = cover_url;
	}

	public String getReview_url() {
		return review_url;
	}

	public void setReview_url(String review_url) {
		this.review_url = review_url;
	}

	/**
	 * 解析评测的json数组
	 */
	public static List<Evaluation> parse2List(String json) {
		return JSONUtil.parseJSONArray(json, Evaluation.class);
	}
}
