/*
 * Installs a checked package file when its row is clicked. The path stored in the captured info
 * becomes a File, which goes to the shared install helper along with the adapter's context.
 */
package com.renvanex.market.fragment.adapter;

import android.view.View;

import com.renvanex.market.acitvity.BFApkManagerActivity;
import com.renvanex.market.comm.AppUtils;

import java.io.File;

class ApkListShareListener implements View.OnClickListener {
		final ApkListAdapter owner;
		private final BFApkManagerActivity.CheckApkInfo info;

		ApkListShareListener(ApkListAdapter adapter,
				BFApkManagerActivity.CheckApkInfo checkApkInfo) {
			owner = adapter;
			info = checkApkInfo;
		}

		@Override
		public void onClick(View view) {
			AppUtils.installApk(owner.context, new File(info.getPath()));
		}
	}
