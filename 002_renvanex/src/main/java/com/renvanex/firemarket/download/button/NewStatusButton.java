/*
 * Provides an abstract vertical control made of an icon-style TextView above a small status label,
 * and maps taps to ButtonStateListener callbacks according to the current download state.
 * Subclasses supply resetLayout to restyle the two TextViews. Callers go through resetButtonState,
 * which stores the state before calling resetLayout and then re-enables the view. freezeButton
 * disables it until that next reset, and taps must pass a 500 ms debounce before reaching the
 * listener.
 */
package com.renvanex.firemarket.download.button;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvanex.firemarket.download.Constants;
import com.renvanex.market.R;

public abstract class NewStatusButton extends LinearLayout implements View.OnClickListener {

	private ButtonStateListener mStateListener;
	public TextView buttonText;
	public TextView stateText;
	public int currentState;

	public void setStateTextVisible(int value) {
		stateText.setVisibility(value);
	}

	public NewStatusButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLayoutInflater = LayoutInflater.from(context);
		// The listener is set on the whole layout, so a tap on either the icon or the label
		// counts.
		setOnClickListener(this);
		initLayout();
	}

	private void initLayout() {
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER);
		buttonText = new TextView(getContext());
		buttonText.setBackgroundResource(R.drawable.fh_app_init_icon_normal);
		// Width and height both read the same dimension, giving a square icon area.
		buttonText.setWidth((int) this.getResources().getDimension(R.dimen.new_download_btn_width));
		buttonText.setHeight((int) getResources().getDimension(R.dimen.new_download_btn_width));
		this.addView(buttonText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		stateText = new TextView(getContext());
		// getDimensionPixelSize already returns pixels, so the size is set with the pixel unit to
		// avoid scaling it twice.
		stateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.download_btn_statues_size));
		stateText.setTextColor(getResources().getColor(R.color.gray_99));
		stateText.setGravity(Gravity.CENTER);
		stateText.setText("下载");
		// Keeps the label at least four ems wide, whatever text it holds.
		stateText.setMinEms(4);
		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.topMargin = (int) getResources().getDimension(R.dimen.new_download_btn_statues_top);
		this.addView(stateText, lp);
	}

	public int getState() {
		return currentState;
	}

	public abstract void resetLayout(int state);

	private int mExtraIntValue;
	private String mKey;
	private String mTag;

	public void setExtraInt(int str) {
		this.mExtraIntValue = str;
	}

	public int getExtraInt() {
		return mExtraIntValue;
	}

	public interface ButtonStateListener {
		void onOpenClick(NewStatusButton btn, int state);

		void onUpdateClick(NewStatusButton btn, int state);

		void onDownloadClick(NewStatusButton btn, int state);

		void onStopClick(NewStatusButton btn, int state);

		void onInstallClick(NewStatusButton btn, int state);
	}

	public void setButtonClickListener(ButtonStateListener listener) {
		mStateListener = listener;
	}

	/**
	 * currentState is set before resetLayout so that the subclass and onClick both see the new
	 * value; ending with unfreezeButton undoes any earlier freezeButton.
	 */
	public void resetButtonState(int state) {
		currentState = state;
		resetLayout(state);
		unfreezeButton();
	}

	private long lastClickTime; // 点击时间保存

	public void freezeButton() {
		setEnabled(false);
	}

	public void unfreezeButton() {
		setEnabled(true);
	}

	private LayoutInflater mLayoutInflater;

	/**
	 * A click less than 500 ms after the last accepted one is dropped without moving the
	 * timestamp, so a burst of taps is judged against its first accepted tap.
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
				// DOWNLOAD_INSTALLING, and any state without a case, produces no callback, yet the
				// tap still updates the debounce time.
				if (mStateListener != null)
					mStateListener.onOpenClick(this, 1);
				break;
			}
		}
	}

}
