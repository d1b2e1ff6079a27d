/*
 * Shows a confirm dialog whose title and content are fixed at construction and applied in onCreate
 * after passing through Utils.toDBC. Callers must wait until the dialog is created before calling
 * setOnClickListener, because the buttons are only found in onCreate. Before then,
 * hiddleCancelButton does nothing.
 */
package com.renvanex.firemarket.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.market.R;

public class CommonDialog extends Dialog{
	
	private Context mContext;
	private TextView mTitleTextView;
	private TextView mContentTextView;
	private Button mConfirm;
	private Button mCancel;
	private View.OnClickListener mOnClick;
	private View mView;// dialog的view
	private ImageView mSpaceImageView;
	
	/**
	 * Kept until onCreate, because the text views don't exist before the layout is inflated.
	 */
	private String mTitle;
	private String mContent;

	public CommonDialog(Context context, int theme,String title, String content) {
		super(context, theme);
		this.mContext = context;
		mTitle=title;
		mContent=content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mView = LayoutInflater.from(mContext).inflate(R.layout.common_dialog_layout, null);
		setContentView(mView);// 设置对话框内容
		mConfirm = (Button) findViewById(R.id.button_continue);
		mCancel = (Button) findViewById(R.id.button_cancel);
		mSpaceImageView=(ImageView) findViewById(R.id.dialog_button_sapce_line);
		
		mTitleTextView=(TextView) findViewById(R.id.textView);
		mContentTextView=(TextView) findViewById(R.id.download_content_textView);
		
		mTitleTextView.setText(Utils.toDBC(mTitle));
		mContentTextView.setText(Utils.toDBC(mContent));
		
	}
	
	/**
	 * Hides the separator along with the cancel button and leaves the confirm button showing.
	 */
	public void hiddleCancelButton(){
		if(mCancel!=null){
			mCancel.setVisibility(View.GONE);
		}
		
		if(mSpaceImageView!=null){
			mSpaceImageView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置按钮监听事件
	 * @param l
	 */
	public void setOnClickListener(View.OnClickListener l) {
		mOnClick = l;
		// One listener serves both buttons, so it must branch on the clicked view's id.
		mConfirm.setOnClickListener(mOnClick);
		mCancel.setOnClickListener(mOnClick);
	}
	
	
}
