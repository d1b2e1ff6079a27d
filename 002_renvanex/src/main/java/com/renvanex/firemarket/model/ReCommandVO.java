package com.renvanex.firemarket.model;

import java.util.List;

/**
 * 首页推荐的一个模块(Home-get中data的一项)，或由模块拆出的一行。
 * modType为列表中的行类型，由mod决定。
 */
public class ReCommandVO {

	private String mod;
	private String app;
	private String id;
	private String intro;
	/** 更多的链接 */
	private String more;
	private int size;
	private String title;
	private int type;
	private int modType;
	private List<Picture> pictureList;
	private List<ApkInfo> apkInfoList;
	/** 单个应用的行 */
	private ApkInfo apkInfo;

	public String getMod() {
		return mod;
	}

	public void setMod(String mod) {
		this.mod = mod;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIntro() {
		return intro;
	}

	public void setIntro(String intro) {
		this.intro = intro;
	}

	public String getMore() {
		return more;
	}

	public void setMore(String more) {
		this.more = more;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getModType() {
		return modType;
	}

	public void setModType(int modType) {
		this.modType = modType;
	}

	public List<Picture> getPictureList() {
		return pictureList;
	}

	public void setPictureList(List<Picture> pictureList) {
		this.pictureList = pictureList;
	}

	public List<ApkInfo> getApkInfoList() {
		return apkInfoList;
	}

	public void setApkInfoList(List<ApkInfo> apkInfoList) {
		this.apkInfoList = apkInfoList;
	}

	public ApkInfo getApkInfo() {
		return apkInfo;
	}

	public void setApkInfo(ApkInfo apkInfo) {
		this.apkInfo = apkInfo;
	}

	/**
	 * 两边都有apkInfo时按应用(包名)比较；都没有时按modType比较，
	 * 这样只设置了apkInfo或modType的查找对象可用indexOf找到对应的行。
	 */
	@Override
	public boolean equals(Object o) {
		ReCommandVO other = (ReCommandVO) o;
		if (apkInfo != null && other.apkInfo != null) {
			return apkInfo.equals(other.apkInfo);
		}
		return apkInfo == null && other.apkInfo == null && modType == other.modType;
	}
}
