/*
 * Picture subtype for category recommendations; it keeps the category in its own public field and
 * overrides the inherited accessors to use it.
 */
package com.renvanex.firemarket.model;

/**
 * 分类推荐
 */
public class CateRec extends Picture {
	public static final String PICTURE_PLINEK="plink";

	public String cate;

	@Override
	public String getCate() {
		return cate;
	}

	@Override
	public void setCate(String cate) {
		this.cate = cate;
	}
}
