/*
 * Shows the download_tips_dialog layout as a dialog whose width is DisplayUtil.Winwidth minus the
 * dialog_window_margin dimension and whose height follows its content. One click listener is
 * handed to both its buttons.
 */
package com.renvanex.firemarket.util;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.market.R;

public class MutualDialog extends Dialog {

	private Context mContext;
	private Button mConfirm;
	private Button mCancel;
	private View.OnClickListener mOnClick;

	public MutualDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View mContentView = View.inflate(mContext, R.layout.download_tips_dialog, null);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) (DisplayUtil.Winwidth -
				mContext.getResources().getDimension(R.dimen.dialog_window_margin)), RelativeLayout.LayoutParams.WRAP_CONTENT);
		setContentView(mContentView, layoutParams);
		initView();
	}

	private void initView() {
		mConfirm = (Button) findViewById(R.id.button_download);
		mCancel = (Button) findViewById(R.id.button_cancel);
	}

	/**
	 * The buttons are only looked up in onCreate, so calling this before the dialog is created
	 * throws a NullPointerException. Both buttons share the listener, which receives the clicked
	 * view.
	 */
	public void setOnClickListener(View.OnClickListener l) {
		this.mOnClick = l;
		mConfirm.setOnClickListener(mOnClick);
		mCancel.setOnClickListener(mOnClick);
	}
}
