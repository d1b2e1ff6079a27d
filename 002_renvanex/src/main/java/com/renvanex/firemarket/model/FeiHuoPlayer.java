package com.renvanex.firemarket.model;

import com.renvanex.firemarket.comm.JSONUtil;

/**
 * 登录的用户(User-login等返回的data)
 */
public class FeiHuoPlayer {

	private String id;
	private String user_name;
	private String nickname;
	/** 头像url */
	private String avatar;
	private String auto_login_token;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUser_name() {
		return user_name;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAuto_login_token() {
		return auto_login_token;
	}

	public void setAuto_login_token(String auto_login_token) {
		this.auto_login_token = auto_login_token;
	}

	/**
	 * 解析用户json对象，无法解析时返回null
	 */
	public static FeiHuoPlayer parsePlayer(String json) {
		return JSONUtil.parseJSONObject(json, FeiHuoPlayer.class);
	}
}
