package com.renvanex.firemarket.util;

import android.content.Context;
import android.content.Intent;

import com.renvanex.firemarket.acitvity.BFLoadingActivity;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.market.R;

public class CommonUtil {

	/**
	 * 是否全为数字，null或空串为false
	 */
	public static boolean isNumber(String str) {
		return str != null && str.matches("[0-9]+");
	}

	/**
	 * 创建桌面快捷方式，只在第一次调用时发送
	 */
	public static void addShortcut(Context context) {
		PreferenceUtil pref = PreferenceUtil.getInstance(context);
		if (pref.getBoolean("shortcut_added", false)) {
			return;
		}
		Intent launch = new Intent(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		launch.setClass(context, BFLoadingActivity.class);
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context, R.drawable.app_icon));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
		// 不重复创建
		shortcut.putExtra("duplicate", false);
		context.sendBroadcast(shortcut);
		pref.setPrefrence("shortcut_added", true);
	}
}
