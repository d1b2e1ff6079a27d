/*
 * Asks the user before a download, with continue and cancel buttons and a "don't remind next time"
 * checkbox. Each toggle of the checkbox writes the "show_download_noti" preference immediately,
 * the same key DownloadCompleteDialog reads to word its message. One listener passed to
 * setOnClickListener serves both buttons, so it must tell them apart by view, and it must be set
 * after onCreate has found them.
 */
package com.renvanex.firemarket.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.market.R;

/****
 * 操作下载提示窗
 *
 */
public class DownloadDialog extends Dialog {
	
	private CheckBox mCheckBox;
	private Button mConfirm;
	private Button mCancel;
	
	private View mView;
	
	private Context mContext;
	
	private View.OnClickListener mOnClick;
	
	public DownloadDialog(Context context, int theme) {
		super(context, theme);
		this.mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mView = LayoutInflater.from(mContext).inflate(R.layout.download_noti_layout, null);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(int)(DisplayUtil.Winwidth - mContext.getResources().getDimension(R.dimen.dialog_window_margin)), RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		setContentView(mView, layoutParams);
		
		mConfirm = (Button) findViewById(R.id.button_continue);
		mCancel = (Button) findViewById(R.id.button_cancel);
		
		mCheckBox = (CheckBox) findViewById(R.id.not_tip_next);
		// The listener is attached before the saved state is restored below, so restoring a stored
		// true fires it and writes the same true back.
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				
				PreferenceUtil.getInstance(mContext).setPrefrence("show_download_noti", arg1);
			}
		});
		
		// An unset key reads as false, leaving the box unchecked on first use.
		mCheckBox.setChecked(PreferenceUtil.getInstance(mContext).getBoolean("show_download_noti", false));
	}
	
	/**
	 * Both buttons share the same listener; calling this before the dialog is created leaves the
	 * buttons null and throws.
	 */
	public void setOnClickListener(View.OnClickListener l) {
		
		mOnClick = l;
		
		mConfirm.setOnClickListener(mOnClick);
		mCancel.setOnClickListener(mOnClick);
	}

}
