/*
 * Callback that receives a list of ApkInfo objects in one call.
 */
package com.renvanex.firemarket.util;

import com.renvanex.firemarket.model.ApkInfo;

import java.util.List;

public interface ResultCallBack {
	public void onResult(List<ApkInfo> list);
}
