package com.renvanex.firemarket.model;

import android.graphics.drawable.Drawable;

/**
 * 可移动(手机/SD卡)的已安装应用
 */
public class MoveAppVO {

	private String packName;
	private String name;
	private Drawable drawable;
	/** apk文件大小 */
	private long size;
	/** 是否正在移动 */
	private boolean curState;

	public String getPackName() {
		return packName;
	}

	public void setPackName(String packName) {
		this.packName = packName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isCurState() {
		return curState;
	}

	public void setCurState(boolean curState) {
		this.curState = curState;
	}

	/**
	 * 按包名比较，只设置了包名的对象可用indexOf找到列表中的应用
	 */
	@Override
	public boolean equals(Object o) {
		MoveAppVO other = (MoveAppVO) o;
		if (other.packName != null && other.packName.equals(packName)) {
			return true;
		}
		return super.equals(o);
	}
}
