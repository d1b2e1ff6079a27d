/*
 * Renders a download button drawn over two stacked horizontal progress bars, one styled for normal
 * progress and one for a failed download, and routes taps to ButtonStateListener callbacks based
 * on the stored state. reSet stores the state and progress, sets the button's text and background,
 * and decides which bar, if any, is visible and how full it is. When the button background is made
 * transparent, the visible bar behind it shows through as the button's fill. Taps are debounced by
 * 500 ms and go nowhere until a listener is set.
 */
package com.renvanex.firemarket.download.button;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.renvanex.firemarket.download.Constants;
import com.renvanex.market.R;

public class ProgressButton extends RelativeLayout implements View.OnClickListener {

	private Button botton;
	private ButtonStateListener mStateListener;
	private ProgressBar progressBar;
	/**
	 * Bar used only for DOWNLOAD_FAIL, with the fail drawable; progressBar serves the downloading,
	 * waiting and paused states.
	 */
	private ProgressBar progressBar1;

	private long lastClickTime; // 点击时间保存
	/**
	 * Set by reSet and read by onClick; it stays 0 until the first reSet.
	 */
	private int currentState;
	private int currentProgress;

	private Drawable normalDrawable;
	private Drawable failDrawable;
	private Context context;
	public ProgressButton(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public ProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public ProgressButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	private void init() {
		// Both bars use the platform horizontal style, so they draw as a filled track rather than
		// a spinner.
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar1 = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		botton = new Button(context);
		// A plain float text size is in scaled pixels, and 0xffffffff is opaque white.
		botton.setTextSize(16);
		botton.setTextColor(0xffffffff);
		botton.setBackgroundResource(R.drawable.fh_gift_detail_download_bg);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		// Children are added in drawing order: the fail bar, then the normal bar, then the button
		// on top, all filling this layout.
		addView(progressBar1, layoutParams);
		addView(progressBar, layoutParams);
		addView(botton, layoutParams);

		botton.setOnClickListener(this);
		normalDrawable = getResources().getDrawable(R.drawable.details_progress_baring_bg);
		failDrawable = getResources().getDrawable(R.drawable.details_progress_bar_bg_orange);
		progressBar.setProgressDrawable(normalDrawable);
		progressBar1.setProgressDrawable(failDrawable);
		// The fail bar starts hidden, while the normal bar stays visible until the first reSet
		// hides it for a state that shows no progress.
		progressBar1.setVisibility(View.GONE);
	}
	
	/**
	 * Returns true for a click less than 500 ms after the last accepted click. lastClickTime is
	 * left unchanged in that case, so a burst of taps is judged against its first accepted tap.
	 */
	public boolean isFastDoubleClick() {
		final long time = System.currentTimeMillis();
		final long timeD = time - lastClickTime;
		if (0 < timeD && timeD < 500) {
			return true;
		}
		lastClickTime = time;
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// A state with no case, such as DOWNLOAD_INSTALLING, yields no callback, but the tap still
		// updates the debounce time.
		if (!isFastDoubleClick()) {
			switch (currentState) {
			case Constants.DOWNLOAD_INIT:
			case Constants.DOWNLOAD_PAUSE:
			case Constants.DOWNLOAD_FAIL:
				if (mStateListener != null)
					mStateListener.onDownloadClick(this, 0);
				break;
			case Constants.DOWNLOADING:
			case Constants.DOWNLOAD_WATING:
				if (mStateListener != null)
					mStateListener.onStopClick(this, 1);
				break;
			case Constants.DOWNLOAD_INSTALL:
				if (mStateListener != null)
					mStateListener.onInstallClick(this, 4);
				break;
			case Constants.DOWNLOAD_UPDATE:
				if (mStateListener != null)
					mStateListener.onUpdateClick(this, 5);
				break;
			case Constants.DOWNLOAD_INSTALLED:
				if (mStateListener != null)
					mStateListener.onOpenClick(this, 3);
				break;
			}
		}
	}

	public interface ButtonStateListener {
		void onOpenClick(ProgressButton btn, int state);

		void onUpdateClick(ProgressButton btn, int state);

		void onDownloadClick(ProgressButton btn, int state);

		void onStopClick(ProgressButton btn, int state);

		void onInstallClick(ProgressButton btn, int state);
	}

	public void setButtonClickListener(ButtonStateListener listener) {
		mStateListener = listener;
	}

	// progress: 当前进度 length：总进度
	public void reSet(int state, int progress, int length) {
		currentProgress = progress;
		currentState = state;
		// Every branch writes the button text and decides both bars' visibility; an unlisted state
		// only updates the stored fields.
		switch (this.currentState) {
		case Constants.DOWNLOAD_INIT:
			botton.setBackgroundResource(R.drawable.fh_gift_detail_download_bg);
			botton.setText(getContext().getResources().getString(R.string.btn_download_str));
			botton.setText(getContext().getResources().getString(R.string.btn_download_str));
			progressBar.setVisibility(View.GONE);
			progressBar1.setVisibility(View.GONE);
			break;
		case Constants.DOWNLOADING:
		// Waiting shares the downloading look, with the same pause label and progress fill.
		case Constants.DOWNLOAD_WATING:
			progressBar1.setVisibility(View.GONE);
			botton.setBackgroundColor(Color.TRANSPARENT);
			botton.setText(getContext().getResources().getString(R.string.btn_pause_str));
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgressDrawable(normalDrawable);
			// Here length is the bar maximum, so progress is a fraction of it: progress 30 with
			// length 120 fills a quarter of the bar. setMax runs before setProgress so that the
			// new progress is clamped against the new maximum, not the old one.
			progressBar.setMax(length);
			progressBar.setProgress(currentProgress);
			break;
		case Constants.DOWNLOAD_PAUSE:
			progressBar1.setVisibility(View.GONE);
			botton.setBackgroundColor(Color.TRANSPARENT);
			botton.setText(getContext().getResources().getString(R.string.btn_cotinue_str));
			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgressDrawable(normalDrawable);
			progressBar.setMax(length);
			progressBar.setProgress(currentProgress);
			break;
		case Constants.DOWNLOAD_INSTALLED:
			botton.setBackgroundResource(R.drawable.fh_gift_detail_download_bg);
			botton.setText(getContext().getResources().getString(R.string.btn_open_str));
			progressBar.setVisibility(View.GONE);
			progressBar1.setVisibility(View.GONE);
			break;
		case Constants.DOWNLOAD_INSTALL:
			botton.setBackgroundResource(R.drawable.fh_gift_detail_download_install_bg);
			botton.setText(getContext().getResources().getString(R.string.btn_install_str));
			progressBar.setVisibility(View.GONE);
			progressBar1.setVisibility(View.GONE);
			break;
		case Constants.DOWNLOAD_UPDATE:
			botton.setBackgroundResource(R.drawable.fh_gift_detail_download_bg);
			botton.setText(getResources().getString(R.string.btn_update_str));
			progressBar.setVisibility(View.GONE);
			progressBar1.setVisibility(View.GONE);
			break;
		case Constants.DOWNLOAD_FAIL:
			// Failure shows the fail bar behind a transparent button, keeping the last progress at
			// the same scale as the normal bar.
			botton.setBackgroundColor(Color.TRANSPARENT);
			botton.setText(R.string.btn_redownload);
			progressBar1.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			progressBar1.setProgressDrawable(failDrawable);
			progressBar1.setMax(length);
			progressBar1.setProgress(currentProgress);
			break;
		case Constants.DOWNLOAD_INSTALLING:
			botton.setBackgroundResource(R.drawable.btn_install_press);
			botton.setText(getContext().getResources().getString(R.string.download_installing));
			progressBar.setVisibility(View.GONE);
			progressBar1.setVisibility(View.GONE);
			break;
		}

	}

}
