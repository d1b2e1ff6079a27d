/*
 * Shows a full-size share sheet over rootView with two share targets that report to the Callback.
 * Tapping the outer area or the cancel button closes the sheet. A share tap only calls the
 * callback and leaves the sheet open.
 */
package com.renvanex.firemarket.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.renvanex.market.R;

public class SharePop {

	private PopupWindow window;
	private Context mContext;
	/**
	 * Unused here; the outer view is reached by id in initView instead.
	 */
	private LinearLayout outLayout;

	private Callback callback;

	private View rootView;

	public SharePop(Context context, View rootView, Callback callback) {
		this.mContext = context;
		this.callback = callback;
		this.rootView = rootView;
		initView();
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View popWindow = inflater.inflate(R.layout.window_share_layout, null);
		// Tapping the area around the panel closes the sheet.
		popWindow.findViewById(R.id.out_layout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}

				});
		popWindow.findViewById(R.id.share_sina_layout).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// 分享到新浪
						if (callback != null) {
							callback.shareSina();
						}
					}
				});
		popWindow.findViewById(R.id.share_wxpy_layout).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// 分享到微信朋友圈
						if (callback != null) {
							callback.shareWXPY();
						}
					}
				});
		popWindow.findViewById(R.id.cancel_botton).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						dismiss();
					}
				});

		// Sized to MATCH_PARENT in both directions, so the sheet and its tinted background cover
		// the whole screen.
		window = new PopupWindow(popWindow);
		 window.setWidth(LayoutParams.MATCH_PARENT);
		 window.setHeight(LayoutParams.MATCH_PARENT);
		ColorDrawable dw = new ColorDrawable(0x7f000000);
		window.setBackgroundDrawable(dw);
		// Not focusable, so the window does not take key focus from the screen below it.
		window.setFocusable(false);
		window.setTouchable(true);
		window.setOutsideTouchable(true);
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public interface Callback {
		public void shareSina();
		public void shareWXPY();
	}

	// 显示弹出窗口
	public void show() {
		if (window != null && rootView != null) {
			int[] location = new int[2];
			rootView.getLocationOnScreen(location);
			// Anchored with BOTTOM gravity; the y offset is rootView's screen y minus the window's
			// configured height.
			window.showAtLocation(rootView, Gravity.BOTTOM, location[0],
					location[1]- window.getHeight());
		}
	}

	public void dismiss() {
		if (window != null && isShowing()) {
			window.dismiss();
		}
	}

	public boolean isShowing() {
		return window.isShowing();
	}

	public PopupWindow getWindow() {
		return window;
	}
}
