package com.renvanex.firemarket.model;

import java.util.List;

/**
 * 快传记录一个分类(flag)的文件数和已选文件
 */
public class FastInfo {

	private int flag;
	private int allCount;
	private int selectCount;
	/** 已选的文件 */
	private List<SendFile> list;

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getAllCount() {
		return allCount;
	}

	public void setAllCount(int allCount) {
		this.allCount = allCount;
	}

	public int getSelectCount() {
		return selectCount;
	}

	public void setSelectCount(int selectCount) {
		this.selectCount = selectCount;
	}

	public List<SendFile> getList() {
		return list;
	}

	public void setList(List<SendFile> list) {
		this.list = list;
	}
}
