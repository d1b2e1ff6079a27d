/*
 * Shows a two-button reset-password prompt, built from the fh_reset_pwd_dialog layout with the
 * given theme.
 */
package com.renvanex.firemarket.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.renvanex.market.R;

public class FhResetPwdDialog extends Dialog {

	private Context mContext;
	
	private View mView;
	private Button mConfirm;
	private Button mCancel;
	
	private View.OnClickListener mClickListener;
	
	public FhResetPwdDialog(Context context , int theme) {
		super(context , theme);
		mContext = context;
	}
	
	/**
	 * The buttons are looked up only here, so setOnClickListener works only after the dialog has
	 * been created, for example after show.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mView = LayoutInflater.from(mContext).inflate(R.layout.fh_reset_pwd_dialog , null);
		mConfirm = (Button)mView.findViewById(R.id.fh_dialog_ok);
		mCancel = (Button)mView.findViewById(R.id.fh_dialog_cancel);
		
		setContentView(mView);
	}
	
	/**
	 * One listener serves both buttons. It receives the clicked Button as its view, so it can tell
	 * confirm from cancel by view id.
	 */
	public void setOnClickListener(View.OnClickListener l) {
		mClickListener = l;
		mConfirm.setOnClickListener(mClickListener);
		mCancel.setOnClickListener(mClickListener);
	}
}
