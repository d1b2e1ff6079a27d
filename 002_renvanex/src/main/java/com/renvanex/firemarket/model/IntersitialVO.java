package com.renvanex.firemarket.model;

import com.renvanex.firemarket.comm.JSONUtil;

import org.json.JSONObject;

/**
 * 插屏广告(Misc-popup)。type为展示位置：1中间弹窗，2底部
 */
public class IntersitialVO {

	private String id;
	private String title;
	/** 图片url */
	private String pic;
	/** http链接或应用id */
	private String url;
	/** 同一sign只展示一次 */
	private String sign;
	private int type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 从整个返回串中解析data对象；没有data对象(无广告)或无法解析时返回null
	 */
	public static IntersitialVO parseIntersitial(String json) {
		try {
			JSONObject data = new JSONObject(json).optJSONObject("data");
			return data == null ? null : JSONUtil.parseJSONObject(data, IntersitialVO.class);
		} catch (Exception e) {
			return null;
		}
	}
}
