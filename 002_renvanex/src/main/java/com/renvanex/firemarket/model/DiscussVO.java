package com.renvanex.firemarket.model;

import java.io.Serializable;

/**
 * 一条应用评论
 */
public class DiscussVO implements Serializable {

	private String content;
	private String date;
	/** 机型或作者 */
	private String mobile;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
}
