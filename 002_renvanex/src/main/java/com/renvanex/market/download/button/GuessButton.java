/*
 * A list button whose look and click handling follow an integer state. setStyle records the state
 * and sets the background, text and text color for it. onClick then calls the registered
 * ButtonClickListener, choosing the callback from that same state and passing a fixed code.
 * Presses within 500 ms of the last accepted one are dropped. setStyle must run before presses are
 * routed, and presses are ignored while no listener is set.
 */
package com.renvanex.market.download.button;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/***
 * 猜你喜欢的下载按钮
 */
public class GuessButton extends Button implements View.OnClickListener {
	/**
	 * Written only by setStyle and read by onClick to pick the callback, so the two switches must
	 * stay in step.
	 */
	private int state;
	private int position;
	private Resources resources;
	private Context context;

	private int extraInt;
	/**
	 * Epoch milliseconds of the last accepted click. It starts at 0, so the first press always
	 * passes.
	 */
	private long lastClickTime;

	public GuessButton(Context context) {
		super(context);
		this.context = context;
		initView();
		resources = context.getResources();
	}

	public GuessButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
		resources = context.getResources();
	}

	public GuessButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
		resources = context.getResources();
	}

	private void initView() {
		this.setTextColor(Color.WHITE);
		// Unit 0 is TypedValue.COMPLEX_UNIT_PX, which matches the pixel size read from the
		// dimension resource.
		this.setTextSize(0, this.getResources().getDimensionPixelSize(2131296394));
		this.setWidth((int) (getResources().getDimension(2131296396)));
		this.setHeight((int) getResources().getDimension(2131296397));
		// The button is its own click listener. A later setOnClickListener call would replace it
		// and skip the state routing in onClick.
		this.setOnClickListener(this);
	}

	/** Returns true when this click follows the previous one within 500 ms. */
	public boolean isDoubleClick() {
		boolean dbl;
		long clickTime = System.currentTimeMillis();
		long d = clickTime - lastClickTime;
		// lastClickTime moves only on accepted clicks, so a burst is measured from its first
		// press. With a click accepted at 1000, a press at 1300 (d=300) is dropped and one at 1600
		// (d=600) passes. A zero or negative gap, as after a clock change, counts as a fresh
		// click.
		if ((0 < d) && (d < 500)) {
			dbl = true;
		} else {
			lastClickTime = clickTime;
			dbl = false;
		}
		return dbl;
	}

	public void setExtraInt(int extraInt) {
		this.extraInt = extraInt;
	}

	public int getExtraInt() {
		return extraInt;
	}

	@Override
	public void onClick(View v) {
		if (isDoubleClick()) {
			return;
		}

		// States 0, 2 and 6 all reach onDownloadClick with code 0, and states 1 and 9 reach
		// onResumeClick with 1. A state with no case here, such as 10, ignores the press.
		switch (state) {
		case 0:
		case 2:
		case 6:
			if (clickListener != null) {
				clickListener.onDownloadClick(this, 0);
			}
			break;
		case 1:
		case 9:
			if (clickListener != null) {
				clickListener.onResumeClick(this, 1);
			}
			break;
		case 3:
			if (clickListener != null) {
				clickListener.onWaitClick(this, 3);
			}
			break;
		case 4:
			if (clickListener != null) {
				clickListener.onInstallClick(this, 4);
			}
			break;
		case 5:
			if (clickListener != null) {
				clickListener.onOpenClick(this, 5);
			}
			break;
		}
	}

	private ButtonClickListener clickListener;

	public void setButtonClickListener(ButtonClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setStyle(int newState, int pos) {
		this.position = pos;
		this.state = newState;
		switch (state) {
		case 0:
			this.setBackgroundResource(2130837592);
			this.setText(getContext().getResources()
					.getString(2131361883));
			this.setTextColor(resources.getColor(2131230773));
			break;
		case 1:
			this.setBackgroundResource(2130837592);
			this.setText(getContext().getResources().getString(
					2131361884));
			this.setTextColor(resources.getColor(2131230773));
			break;
		case 2:
			this.setBackgroundResource(2130837660);
			this.setText(getContext().getResources().getString(
					2131361885));
			this.setTextColor(resources.getColor(2131230773));
			break;
		case 3:
			this.setBackgroundResource(2130837686);
			this.setText(getContext().getResources().getString(
					2131361889));
			this.setTextColor(resources.getColor(2131230776));
			break;
		case 4:
			this.setBackgroundResource(2130837592);
			this.setText(getContext().getResources().getString(
					2131361886));
			this.setTextColor(resources.getColor(2131230773));
			break;
		case 5:
			this.setBackgroundResource(2130837592);
			this.setText(getContext().getResources().getString(
					2131361890));
			this.setTextColor(resources.getColor(2131230773));
			break;
		case 6:
			this.setBackgroundResource(2130837687);
			this.setText(getContext().getString(2131361887));
			this.setTextColor(resources.getColor(2131230773));
			break;
		case 9:
			this.setBackgroundResource(2130837592);
			this.setText(getContext().getResources().getString(
					2131361884));
			this.setTextColor(resources.getColor(2131230773));
			break;
		case 10:
			this.setBackgroundResource(2130837592);
			this.setText(getContext().getResources().getString(
					2131361907));
			this.setTextColor(resources.getColor(2131230773));
			break;
		}
	}
}
