package com.renvanex.firemarket.model;

/**
 * 装机必备中的应用，带所在分组的标题和位置
 */
public class NecApkInfo extends ApkInfo {

	/** 分组标题 */
	private String title;
	/** 在分组中的位置 */
	private int position;
	/** 分组的位置 */
	private int fposition;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setFposition(int fposition) {
		this.fposition = fposition;
	}
}
