/*
 * A concrete AbsStatusButton that sets the title's background and label and the state line for
 * each download state, and shows the progress as a percentage only while downloading or paused.
 */
package com.renvanex.firemarket.download.button;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.renvanex.firemarket.download.Constants;
import com.renvanex.market.R;

public class ClickButton extends AbsStatusButton {

	public ClickButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mResources = context.getResources();
	}

	private Resources	mResources;

	@Override
	public void resetLayout(int state, int pro) {

		// The branch is chosen from the inherited currentState, not from the state argument, so it
		// relies on resetButtonState assigning that field first; a state outside the listed cases
		// leaves both views as they were.
		switch (currentState) {
		case Constants.DOWNLOAD_INIT:
			buttonText.setBackgroundResource(R.drawable.green_btn_selector);
			buttonText.setText(getContext().getResources().getString(R.string.btn_download_str));
			// Clearing the state line matters because the same view may still hold a percentage or
			// status text from an earlier state.
			stateText.setText("");
			break;
		case Constants.DOWNLOADING:
			buttonText.setBackgroundResource(R.drawable.green_btn_selector);
			buttonText.setText(getContext().getResources().getString(R.string.btn_pause_str));
			// pro is appended unchanged, so 42 shows as "42%"; the value is not clamped to 0..100
			// here.
			stateText.setText(pro + "%");
			break;
		case Constants.DOWNLOAD_PAUSE:
			buttonText.setBackgroundResource(R.drawable.green_btn_install_selector);
			buttonText.setText(getContext().getResources().getString(R.string.btn_cotinue_str));
			stateText.setText(pro + "%");
			break;
		case Constants.DOWNLOAD_INSTALLED:
			buttonText.setBackgroundResource(R.drawable.green_btn_selector);
			buttonText.setText(getContext().getResources().getString(R.string.btn_open_str));
			stateText.setText("");
			break;
		case Constants.DOWNLOAD_INSTALL:
			buttonText.setBackgroundResource(R.drawable.green_btn_install_selector);
			buttonText.setText(getContext().getResources().getString(R.string.btn_install_str));
			stateText.setText("");
			break;
		case Constants.DOWNLOAD_UPDATE:
			buttonText.setBackgroundResource(R.drawable.green_btn_selector);
			buttonText.setText(getContext().getResources().getString(R.string.btn_update_str));
			stateText.setText("");
			break;
		case Constants.DOWNLOAD_FAIL:
			buttonText.setBackgroundResource(R.drawable.green_btn_failed_selector);
			buttonText.setText(getContext().getString(R.string.btn_try_again_str));
			stateText.setText("下载失败");
			break;
		case Constants.DOWNLOAD_INSTALLING:
			// This state gets a label here but has no branch in AbsStatusButton.onClick, so
			// tapping it does nothing.
			buttonText.setBackgroundResource(R.drawable.btn_install_press);
			buttonText.setText(getContext().getResources().getString(R.string.download_installing));
			stateText.setText("安装中");
			break;
		case Constants.DOWNLOAD_WATING:
			buttonText.setBackgroundResource(R.drawable.green_btn_selector);
			buttonText.setText(getContext().getResources().getString(R.string.btn_pause_str));
			stateText.setText("等待中");
			break;
		default:
			break;
		}
	}

}
