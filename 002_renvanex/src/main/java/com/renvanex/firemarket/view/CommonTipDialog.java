/*
 * Shows a titled dialog with confirm and cancel buttons, a do-not-show-again checkbox and an
 * optional why link. The title and content are stored at construction and set in onCreate. Every
 * setter that touches a view needs the dialog created first, though the setters with null checks
 * simply do nothing before then. mState tracks the checkbox for getState unless a caller replaces
 * the checkbox listener.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.market.R;

public class CommonTipDialog extends Dialog{
	
	private Context mContext;
	private TextView mTitleTextView;
	private TextView mContentTextView;
	private Button mConfirm;
	private Button mCancel;
	private LinearLayout mTipLayout;
	private TextView mWhyTipTextView;
	private View.OnClickListener mOnClick;
	private View mView;// dialog的view
	private CheckBox mCheckBox;
	private CompoundButton.OnCheckedChangeListener mCheckedChangeListener;
	/**
	 * Mirrors the checkbox and stays false until the box is first checked.
	 */
	private boolean mState;
	
	private String mTitle;
	private String mContent;

	public CommonTipDialog(Context context, int theme,String title, String content) {
		super(context, theme);
		this.mContext = context;
		mTitle=title;
		mContent=content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_window, null);
		setContentView(mView);// 设置对话框内容
		
		mTitleTextView=(TextView) findViewById(R.id.title_textView);
		mContentTextView=(TextView) findViewById(R.id.content_textView);
		
		mTitleTextView.setText(Utils.toDBC(mTitle));
		mContentTextView.setText(Utils.toDBC(mContent));
		
		mCheckBox=(CheckBox) findViewById(R.id.not_tip_checkbox);
        mConfirm = (Button) findViewById(R.id.button_connect);
        mCancel = (Button) findViewById(R.id.button_cancel);
        mWhyTipTextView=(TextView) findViewById(R.id.why_tip_layout);
        mTipLayout=(LinearLayout) findViewById(R.id.not_tip_next_layput);
		// This listener is the only thing that updates mState.
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mState=isChecked;
			}
		});

	}
	
	public void hiddleTip(){
		if(mTipLayout!=null){
			mTipLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The why link appears only when this is called, and it uses the caller's click handler.
	 */
	public void showWhyTip(View.OnClickListener onClickListener){
	    if(mWhyTipTextView!=null){
	        mWhyTipTextView.setVisibility(View.VISIBLE);
	        mWhyTipTextView.setOnClickListener(onClickListener);
	    }
	}
	
	public void setButtonText(String okStr,String cancelStr){
	    if(mConfirm!=null){
	        mConfirm.setText(okStr);
	    }
	    
	    if(mCancel!=null){
	        mCancel.setText(cancelStr);
	    }
	}
	
	public boolean  getState(){
		return mState;
	}
	
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener){
		 mCheckedChangeListener=checkedChangeListener;
		 // A CheckBox holds only one change listener, so this replaces the one set in onCreate.
		 // After that, getState keeps the last value recorded before the swap.
		 mCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);
	}
	/**
	 * 设置按钮监听事件
	 * @param l
	 */
	public void setOnClickListener(View.OnClickListener l) {
		mOnClick = l;
		// Both buttons share this listener, and the caller tells them apart by view id.
		mConfirm.setOnClickListener(mOnClick);
		mCancel.setOnClickListener(mOnClick);
	}
	
	
}
