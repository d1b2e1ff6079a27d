/*
 * An icon-style status button that, for each download state, swaps the background drawable of
 * buttonText and writes a short label into stateText. It overrides a one-argument resetLayout from
 * its parent and shows no progress value.
 */
package com.renvanex.firemarket.download.button;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.renvanex.firemarket.download.Constants;
import com.renvanex.market.R;

public class CommClickButton extends NewStatusButton {

	public CommClickButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mResources = context.getResources();
	}

	private Resources	mResources;

	@Override
	public void resetLayout(int state) {

		// The state argument is not read: the branch comes from the inherited currentState, so
		// that field must already hold the new state. Unlisted states leave the icon and label
		// unchanged.
		switch (currentState) {
		case Constants.DOWNLOAD_INIT:
			buttonText.setBackgroundResource(R.drawable.fh_app_init_icon_bg);
			stateText.setText("下载");
			break;
		case Constants.DOWNLOADING:
			buttonText.setBackgroundResource(R.drawable.fh_app_pause_icon_bg);
			stateText.setText("暂停");
			break;
		case Constants.DOWNLOAD_PAUSE:
			buttonText.setBackgroundResource(R.drawable.fh_app_restart_icon_bg);
			stateText.setText("继续");
			break;
		case Constants.DOWNLOAD_INSTALLED:
			buttonText.setBackgroundResource(R.drawable.fh_app_open_icon_bg);
			stateText.setText("打开");
			break;
		case Constants.DOWNLOAD_INSTALL:
			buttonText.setBackgroundResource(R.drawable.fh_app_install_icon_bg);
			stateText.setText("安装");
			break;
		case Constants.DOWNLOAD_UPDATE:
			buttonText.setBackgroundResource(R.drawable.fh_app_update_icon_bg);
			stateText.setText("更新");
			break;
		case Constants.DOWNLOAD_FAIL:
			buttonText.setBackgroundResource(R.drawable.fh_app_failed_icon_bg);
			stateText.setText("下载失败");
			break;
		case Constants.DOWNLOAD_INSTALLING:
			buttonText.setBackgroundResource(R.drawable.fh_app_installing_icon_normal);
			stateText.setText("安装中");
			break;
		case Constants.DOWNLOAD_WATING:
			buttonText.setBackgroundResource(R.drawable.fh_app_wait_icon_bg);
			stateText.setText("等待中");
			break;
		default:
			break;
		}
	}

}
