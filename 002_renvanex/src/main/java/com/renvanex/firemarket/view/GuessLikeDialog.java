/*
 * Dialog with a setting button and a cancel button that share one click listener. The buttons are
 * looked up in onCreate, which runs when the dialog is first shown, so setOnClickListener works
 * only after that.
 */
package com.renvanex.firemarket.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.renvanex.market.R;

public class GuessLikeDialog extends Dialog{

	private Context mContext;
	private View mView;
	
	private View.OnClickListener mOnClick;
	
	private Button mSetting, mCancel;
	private ImageView mSpaceImageView;
	
	public GuessLikeDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mView = LayoutInflater.from(mContext).inflate(R.layout.guess_like_dialog_layout, null);
		this.setContentView(mView);
		
		mSetting = (Button)findViewById(R.id.button_setting);
		mCancel = (Button)findViewById(R.id.button_cancel);
	}

	/**
	 * Both buttons get the same listener, so it must tell them apart by the clicked view.
	 */
	public void setOnClickListener(View.OnClickListener l){
		mOnClick = l;
		mSetting.setOnClickListener(mOnClick);
		mCancel.setOnClickListener(mOnClick);
	}
}
