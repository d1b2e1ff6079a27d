/*
 * Static helpers that write one value to SharedPreferences and commit it at once. The shorter
 * forms use the application-wide MarketApplication.mApp context and the MARKET_SP file.
 */
package com.renvanex.firemarket.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvanex.firemarket.MarketApplication;

public abstract class ResourceWrite {

	/**
	 * 保存需要缓存的数据
	 */
	public static final void write2sp(String spKey, Object spValue) {
		// MarketApplication.mApp must already be set when this runs.
		write2sp(MarketApplication.mApp, "MARKET_SP", spKey, spValue);
	}

	/**
	 * 保存需要缓存的数据
	 * 
	 * @param spName
	 *            存储的SharedPreferences的文件名
	 */
	public static final void write2sp(Context context, String spName, String spKey, Object spValue) {
		SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = sp.edit();
		// Picks the put method by runtime type. A Double is stored as a float through its string
		// form, so 0.1 becomes the float 0.1f. A null value or any other type removes the key
		// instead.
		if (spValue instanceof Integer) {
			mEditor.putInt(spKey, (Integer) spValue);
		} else if (spValue instanceof String) {
			mEditor.putString(spKey, String.valueOf(spValue));
		} else if (spValue instanceof Double) {
			mEditor.putFloat(spKey, Float.parseFloat(String.valueOf(spValue)));
		} else if (spValue instanceof Float) {
			mEditor.putFloat(spKey, (Float) spValue);
		} else if (spValue instanceof Boolean) {
			mEditor.putBoolean(spKey, (Boolean) spValue);
		} else if (spValue instanceof Long) {
			mEditor.putLong(spKey, (Long) spValue);
		} else {
			mEditor.remove(spKey);
		}
		// commit writes synchronously, so the call blocks until the change is stored.
		mEditor.commit();
	}

	/**
	 * Removes the key from the MARKET_SP file, which also needs MarketApplication.mApp to be set.
	 */
	public static final void remove(String spKey) {
		SharedPreferences sp = MarketApplication.mApp.getSharedPreferences("MARKET_SP", Context.MODE_PRIVATE);
		SharedPreferences.Editor mEditor = sp.edit();
		mEditor.remove(spKey);
		mEditor.commit();
	}

}
