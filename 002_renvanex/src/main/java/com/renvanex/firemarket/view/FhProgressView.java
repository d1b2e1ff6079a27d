/*
 * Switches a loading panel between a spinner with loading text and an error image with a message.
 * While it shows an error, a tap switches back to loading and calls the registered
 * ReLoadingClickListener. A listener later set by a caller through setOnClickListener replaces
 * this built-in tap handling.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvanex.market.R;

public class FhProgressView extends LinearLayout{
	
	private Context mContext;
	private LayoutInflater mLayoutInflater;
    private ProgressBar mProgressBar;
    private ImageView mImageView;
    private TextView mTextView;
    /**
     * True only between showErrorMessage and the next showLoadingMessage, so taps during loading
     * do nothing.
     */
    private boolean mIsReLoading;
    private ReLoadingClickListener mReLoadingClickListener;

	public FhProgressView(Context context) {
		super(context);
		this.mContext = context;
		initView();
	}

	public FhProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initView();
	}
	
	public void initView(){
		mLayoutInflater = LayoutInflater.from(mContext);
        View view = mLayoutInflater.inflate(R.layout.fh_loading_dialog, null);
        mProgressBar = (ProgressBar) view.findViewById(R.id.pbLoading);
        mTextView = (TextView) view.findViewById(R.id.text_loading);
        mImageView = (ImageView) view.findViewById(R.id.fh_error_image);
        addView(view);
        setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mReLoadingClickListener != null && mIsReLoading){
					// Switching to loading first clears mIsReLoading before the callback, so extra
					// taps cannot trigger a second reload.
					showLoadingMessage();
					mReLoadingClickListener.onClick();
				}
			}
		});
	}
	
	public void showErrorMessage(String errorMessage){
	        mTextView.setText(errorMessage);
	        mProgressBar.setVisibility(View.GONE);
	        mImageView.setVisibility(View.VISIBLE);
	        mIsReLoading=true;
	        
	}
	
	/**
	 * Shows the standard loading-failure text.
	 */
	public void showErrorMessage(){
		showErrorMessage(mContext.getResources().getString(R.string.fh_loading_failure));
	}
	
	public void showLoadingMessage(){
        mTextView.setText(mContext.getResources().getString(R.string.fh_loading));
        mProgressBar.setVisibility(View.VISIBLE);
        mImageView.setVisibility(View.GONE);
        mIsReLoading=false;
	}
	
	/**
	 * 显示该view
	 */
	public void show(){
		this.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 隐藏该View
	 */
	public void hiddle(){
		this.setVisibility(View.GONE);
	}
	
	public void setClickListen(ReLoadingClickListener reLoadingClickListener) {
		this.mReLoadingClickListener = reLoadingClickListener;
	}
	
	public interface ReLoadingClickListener{
		public void onClick();
	}
}
