/*
 * Adds a public cate string to Picture; PICTURE_PLINEK names the JSON key plink.
 */
package com.renvanex.market.model;

public class CateRec extends Picture {

	public static final String PICTURE_PLINEK = "plink";

	public String cate;

	public String getCate() {
		return cate;
	}

	public void setCate(String cate) {
		this.cate = cate;
	}

}
