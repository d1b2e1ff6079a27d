/*
 * Shows a one-button dialog whose text tells the user whether reminders about unfinished tasks at
 * startup are on, read from the "show_download_noti" preference that DownloadDialog's checkbox
 * writes. A continue flag is fixed at construction and read back through getContinueState, so the
 * click handler can tell what the caller meant. setOnClickListener uses the button that onCreate
 * looks up, so it only works after the dialog has been created.
 */
package com.renvanex.firemarket.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.market.R;

public class DownloadCompleteDialog extends Dialog {
	
	private Button mConfirm;
	private TextView mContentTextView;
	
	private View mView;
	
	private Context mContext;
	
	private View.OnClickListener mOnClick;
	
	private boolean isContinue = false;
	
	public DownloadCompleteDialog(Context context, int theme, boolean isContinue) {
		super(context, theme);
		this.mContext = context;
		this.isContinue = isContinue;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mView = LayoutInflater.from(mContext).inflate(R.layout.download_complete_layout, null);
		
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(int)(DisplayUtil.Winwidth - mContext.getResources().getDimension(R.dimen.dialog_window_margin)), RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		setContentView(mView, layoutParams);
		
		mConfirm = (Button) findViewById(R.id.button_continue);
		
		mContentTextView = (TextView) findViewById(R.id.download_content_textView);
		
		// The sentence is built from a shared opening plus one of two endings chosen by the
		// preference below.
		String string = "你已经设置了以后启动时";
		
		// A missing key reads as false, so the reminder ending is used until the checkbox has been
		// ticked once.
		if (PreferenceUtil.getInstance(mContext).getBoolean("show_download_noti", false)) {
			
			string += "不再提醒你有未完成的任务,可以在管理-设置中进行修改.";
		} else {
			
			string += "提醒你有未完成的任务,可以在管理-设置中进行修改.";
		}
		
		mContentTextView.setText(string);
	}
	
	/**
	 * Only the confirm button gets the listener; calling this before onCreate has run leaves
	 * mConfirm null and throws.
	 */
	public void setOnClickListener(View.OnClickListener l) {
		
		mOnClick = l;
		
		mConfirm.setOnClickListener(mOnClick);
	}
	
	public boolean getContinueState() {
		
		return isContinue;
	}

}
