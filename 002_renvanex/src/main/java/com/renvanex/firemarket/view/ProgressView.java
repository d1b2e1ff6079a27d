/*
 * Shows a loading spinner with a message, and turns into a tap-to-retry panel after an error.
 * showErrorMessage hides the bar and arms the retry flag. A tap then switches back to the loading
 * state before calling the listener, so further taps do nothing until the next error.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvanex.market.R;

/**
 *进度提示条
 */
public class ProgressView extends LinearLayout{
	
	private Context mContext;
	
	/**
	 * True only while an error is shown; it gates the retry tap.
	 */
	private boolean mIsReLoading;
	
	private ProgressBar mProgressBar;
	
	private TextView mTextView;
	
	private LayoutInflater mLayoutInflater;
	
	private ReLoadingClickListener mReLoadingClickListener;
	
	public ProgressView(Context context) {
		super(context);
		this.mContext = context;
		initView();
	}
	
	public ProgressView(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.mContext = context;
		initView();
	}
	
	public void initView(){
		mLayoutInflater = LayoutInflater.from(mContext);
		// Inflated without a root and added with addView, so it gets LinearLayout's default layout
		// params.
		View progressView = mLayoutInflater.inflate(R.layout.loading_dialog, null);
		mProgressBar = (ProgressBar)progressView.findViewById(R.id.pbLoading);
		mTextView	 = (TextView)progressView.findViewById(R.id.text_loading);
		addView(progressView);
		
		//设置后此控件能点击事件
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry needs both a listener and a shown error; showLoadingMessage runs first and
				// clears the flag.
				if(mReLoadingClickListener!=null && mIsReLoading){
					showLoadingMessage();
					mReLoadingClickListener.onClick();
				}
			}
		});
	}
	
	/**
	 * 显示错误提示信息
	 * @param error
	 */
	public void showErrorMessage(String error){
		mTextView.setText(error);
		mProgressBar.setVisibility(View.GONE);
		mIsReLoading = true;
	}
	
	public void showErrorMessage(){
		// Uses the loading_failure string as the message.
		showErrorMessage(mContext.getResources().getString(R.string.loading_failure));
	}
	
	/**
	 * 显示加载提示信息
	 */
	public void showLoadingMessage(){
		mTextView.setText(mContext.getResources().getString(R.string.loading));
		mProgressBar.setVisibility(View.VISIBLE);
		mIsReLoading = false;
	}
	
	/**
	 * show and hiddle change only visibility, not the loading or error state.
	 */
	public void show(){
		setVisibility(VISIBLE);
	}
	
	public void hiddle(){
		setVisibility(GONE);
	}
	
	/**
	 * 设置失败重新加载点击时事件
	 * @param reLoadingClickListener
	 */
	public void setClickListen(ReLoadingClickListener reLoadingClickListener){
		this.mReLoadingClickListener = reLoadingClickListener;
	}
	
	public interface ReLoadingClickListener{
		public void onClick();
	}
	

}
