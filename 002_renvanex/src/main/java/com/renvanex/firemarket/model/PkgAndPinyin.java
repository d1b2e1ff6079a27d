package com.renvanex.firemarket.model;

import android.content.pm.PackageInfo;

/**
 * 已安装应用和其名称的拼音，用于按拼音排序
 */
public class PkgAndPinyin {

	private PackageInfo packageInfo;
	private String name;
	private String pinyin;

	public PackageInfo getPackageInfo() {
		return packageInfo;
	}

	public void setPackageInfo(PackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}
}
