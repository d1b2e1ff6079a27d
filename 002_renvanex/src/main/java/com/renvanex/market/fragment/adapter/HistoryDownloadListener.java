/*
 * Despite the download name, a click opens the installed app by its package name through
 * DownloadConfig.openApp, using the history adapter's context.
 */
package com.renvanex.market.fragment.adapter;

import android.view.View;

import com.renvanex.market.download.DownloadConfig;
import com.renvanex.market.model.ApkInfo;

class HistoryDownloadListener implements View.OnClickListener {
		final HistoryAdapter owner;
		private final ApkInfo info;

		HistoryDownloadListener(HistoryAdapter adapter, ApkInfo apkInfo) {
			owner = adapter;
			info = apkInfo;
		}

		@Override
		public void onClick(View view) {
			DownloadConfig.openApp(owner.context, info.getApp_pname());
		}
	}
