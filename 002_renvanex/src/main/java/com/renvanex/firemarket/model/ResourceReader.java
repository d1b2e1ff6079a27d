package com.renvanex.firemarket.model;

import android.content.Context;

import com.renvanex.firemarket.MarketApplication;

/**
 * 读取ResourceWrite缓存的数据
 */
public abstract class ResourceReader {

	/**
	 * 从"MARKET_SP"中读取spKey保存的字符串，没有时返回null
	 */
	public static final String readString(String spKey) {
		return MarketApplication.mApp.getSharedPreferences("MARKET_SP", Context.MODE_PRIVATE).getString(spKey, null);
	}
}
