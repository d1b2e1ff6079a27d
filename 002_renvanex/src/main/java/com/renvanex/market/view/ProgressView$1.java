package com.renvanex.market.view;

import android.view.View;

class ProgressView$1 implements View.OnClickListener {
	final ProgressView progressView;
	
	ProgressView$1(ProgressView progressView) {
		this.progressView = progressView;
	}

	public void onClick(View v) {
		// Acts only after showMessage and only with a listener set. It shows loading first, so a
		// second tap is ignored.
		if(progressView.reloadListener != null && progressView.loaded) {
			progressView.showLoading();
			progressView.reloadListener.onClick();
		}
	}
}
