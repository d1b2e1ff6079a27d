/*
 * Renders a single download control whose label, icon, colors and progress bar change with the
 * download state, and turns taps into listener callbacks chosen by that state. A caller pushes a
 * state in through reSet, which stores the state and progress and restyles the inflated child
 * views. onClick later reads that stored state to pick which ButtonStateListener method to call.
 * Taps reach the listener only after setButtonClickListener has been called, and only if they pass
 * a 500 ms debounce.
 */
package com.renvanex.firemarket.download.button;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.download.Constants;
import com.renvanex.market.R;

public class NewProgressButton extends RelativeLayout implements View.OnClickListener {

	private ButtonStateListener mStateListener;
	private ProgressBar mProgressBar;
	private View mButtonView;
	private TextView mTextView;
	private ImageView mImageView;

	/**
	 * Time of the last accepted click in milliseconds; it starts at 0, so the first click is never
	 * treated as a repeat.
	 */
	private long lastClickTime; // 点击时间保存
	/**
	 * Written by reSet and read by onClick; it stays 0 until the first reSet call.
	 */
	private int currentState;
	private int currentProgress;
	private int mExtraIntValue;

	private Drawable normalDrawable;
	private Drawable failDrawable;
	private Context context;
	
	public NewProgressButton(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public NewProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public NewProgressButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	private void init() {
		// Inflating with this view as the root attaches the layout's children here and returns
		// this view, so the lookups below search this button's own subtree.
		View v = LayoutInflater.from(context).inflate(R.layout.fh_download_progress_btn_view, this);
		this.mProgressBar = (ProgressBar) v.findViewById(R.id.progress_barview);
		this.mButtonView = v.findViewById(R.id.progress_btnview);
		this.mTextView = (TextView) v.findViewById(R.id.progress_textview);
		this.mImageView = (ImageView) v.findViewById(R.id.progress_imageview);
		
		// Only the inner button view receives clicks, not the whole layout.
		this.mButtonView.setOnClickListener(this);
		
		normalDrawable = getResources().getDrawable(R.drawable.fh_new_progressbar_download_bg);
		failDrawable = getResources().getDrawable(R.drawable.fh_new_progressbar_download_bg);
		// With a fixed maximum of 100, the progress given to reSet is read as a percentage;
		// ProgressBar clamps values outside 0 to 100.
		mProgressBar.setMax(100);
		mProgressBar.setProgressDrawable(normalDrawable);
	}
	
	/**
	 * Returns true when this click comes less than 500 ms after the last accepted one. A rejected
	 * click does not move lastClickTime, so the window is measured from the accepted click. For
	 * example, if a click is accepted at 1000, a click at 1300 is dropped and a click at 1600
	 * passes, since 600 is not below 500. A gap of 0, or a negative gap after the clock is set
	 * back, counts as a new click.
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
		// Each accepted tap updates the debounce time, even when no listener is set or the state
		// maps to no callback, such as DOWNLOAD_INSTALLING or an unknown value.
		if (!isFastDoubleClick()) {
			// The int passed to each callback is a fixed code for that branch, not currentState;
			// init, pause and fail all report 0 through onDownloadClick.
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

	/**
	 * Stores a caller-owned int that this class never reads; it is only handed back through
	 * getExtraInt.
	 */
	public void setExtraInt(int str) {
		this.mExtraIntValue = str;
	}

	public int getExtraInt() {
		return mExtraIntValue;
	}

	/**
	 * Only one of these methods fires per accepted tap, picked by the stored state; btn is this
	 * button, so one listener can serve several buttons.
	 */
	public interface ButtonStateListener {
		void onOpenClick(NewProgressButton btn, int state);

		void onUpdateClick(NewProgressButton btn, int state);

		void onDownloadClick(NewProgressButton btn, int state);

		void onStopClick(NewProgressButton btn, int state);

		void onInstallClick(NewProgressButton btn, int state);
	}

	public void setButtonClickListener(ButtonStateListener listener) {
		mStateListener = listener;
	}

	// progress: 当前进度 length：初始状态下显示的文字
	public void reSet(int state, int progress, String length) {
		currentProgress = progress;
		currentState = state;
		// Each branch sets the text, text color, background, icon and bar visibility. A state not
		// listed here still updates currentState and currentProgress but leaves the views as they
		// were.
		switch (currentState) {
		case Constants.DOWNLOAD_INIT: 
			mTextView.setText(length);
			mTextView.setTextColor(getResources().getColor(R.color.fh_ff633e));
			mButtonView.setBackgroundResource(R.drawable.fh_progress_download_init_bg);
			mImageView.setVisibility(VISIBLE);
			mImageView.setImageResource(R.drawable.fh_progress_init_icon_normal);
			mProgressBar.setVisibility(GONE);
			break;
		case Constants.DOWNLOAD_WATING:
			mTextView.setText("等待");
			mTextView.setTextColor(getResources().getColor(R.color.fh_caced7));
			mButtonView.setBackgroundResource(R.drawable.fh_progress_download_failed_bg);
			mImageView.setVisibility(VISIBLE);
			mImageView.setImageResource(R.drawable.fh_progress_wait_icon_normal);
			mProgressBar.setVisibility(GONE);
			break;
		case Constants.DOWNLOADING:
			mTextView.setText("暂停");
			mTextView.setTextColor(getResources().getColor(R.color.white));
			mButtonView.setBackgroundResource(R.drawable.fh_transparent);
			mImageView.setVisibility(VISIBLE);
			mImageView.setImageResource(R.drawable.fh_progress_pause_icon_normal);
			// Only the downloading state shows the bar; with the maximum of 100, a progress of 42
			// fills 42 percent of it.
			mProgressBar.setVisibility(VISIBLE);
			mProgressBar.setProgressDrawable(normalDrawable);
			mProgressBar.setProgress(currentProgress);
			break;
		case Constants.DOWNLOAD_PAUSE:
			// Paused reuses the init background and icon but uses a fixed label, so the length
			// text appears only for DOWNLOAD_INIT.
			mTextView.setText("继续");
			mTextView.setTextColor(getResources().getColor(R.color.fh_ff633e));
			mButtonView.setBackgroundResource(R.drawable.fh_progress_download_init_bg);
			mImageView.setVisibility(VISIBLE);
			mImageView.setImageResource(R.drawable.fh_progress_init_icon_normal);
			mProgressBar.setVisibility(GONE);
			break;
		case Constants.DOWNLOAD_INSTALLED:
			mTextView.setText("打开");
			mTextView.setTextColor(getResources().getColor(R.color.fh_ff633e));
			mButtonView.setBackgroundResource(R.drawable.fh_progress_download_init_bg);
			mImageView.setVisibility(VISIBLE);
			mImageView.setImageResource(R.drawable.fh_progress_open_icon_normal);
			mProgressBar.setVisibility(GONE);
			break;
		case Constants.DOWNLOAD_INSTALL:
			mTextView.setText("安装");
			mTextView.setTextColor(getResources().getColor(R.color.fh_54b0ff));
			mButtonView.setBackgroundResource(R.drawable.fh_progress_download_install_bg);
			mImageView.setVisibility(VISIBLE);
			mImageView.setImageResource(R.drawable.fh_progress_install_icon_normal);
			mProgressBar.setVisibility(GONE);
			break;
		case Constants.DOWNLOAD_UPDATE:
			mTextView.setText("升级");
			mTextView.setTextColor(getResources().getColor(R.color.fh_ff633e));
			mButtonView.setBackgroundResource(R.drawable.fh_progress_download_init_bg);
			mImageView.setVisibility(VISIBLE);
			mImageView.setImageResource(R.drawable.fh_progress_update_icon_normal);
			mProgressBar.setVisibility(GONE);
			break;
		case Constants.DOWNLOAD_FAIL:
			mTextView.setText("重试");
			mTextView.setTextColor(getResources().getColor(R.color.fh_caced7));
			mButtonView.setBackgroundResource(R.drawable.fh_progress_download_failed_bg);
			mImageView.setVisibility(VISIBLE);
			mImageView.setImageResource(R.drawable.fh_progress_failed_icon_normal);
			mProgressBar.setVisibility(GONE);
			break;
		case Constants.DOWNLOAD_INSTALLING: 
			mTextView.setText("安装中");
			mTextView.setTextColor(getResources().getColor(R.color.fh_b5ddff));
			mButtonView.setBackgroundResource(R.drawable.fh_progress_download_installing_bg);
			mImageView.setVisibility(VISIBLE);
			mImageView.setImageResource(R.drawable.fh_progress_installing_icon_normal);
			mProgressBar.setVisibility(GONE);
			break;
		}

	}

}
