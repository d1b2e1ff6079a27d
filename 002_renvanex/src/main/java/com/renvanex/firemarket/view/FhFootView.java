/*
 * Footer for a paged list with three states: loading (spinner and loading text, not clickable),
 * failed or idle (clickable, so the listener can request the next page), and last page (text only,
 * not clickable). mState means a load is running and mLastState means the end was reached; nothing
 * here clears mLastState, so callers check both getters before requesting more.
 */
package com.renvanex.firemarket.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvanex.market.R;

public class FhFootView extends LinearLayout {

	private ProgressBar mProgressBar;
	private TextView mTextView;
	private View mView;
	private boolean mState;
	private boolean mLastState;
	private Context mContext;
	private android.view.View.OnClickListener mOnClickListener;

	public FhFootView(Context context) {
		super(context);
		this.mContext = context;
		initView();
	}

	public void initView() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View view = inflater.inflate(R.layout.fh_foot_view, null);
		mView=view.findViewById(R.id.fh_footview_layout);
		mTextView = (TextView) view.findViewById(R.id.fh_footview_textview);
		mProgressBar = (ProgressBar) view.findViewById(R.id.fh_footview_progress);
		// Starts disabled and unclickable until setState(false) or setLoadError enables it.
		mView.setEnabled(false);
		mView.setClickable(false);
		this.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
	/**
	 * 标记加载按钮监听
	 * @param onClickListener
	 */
	public void setOnClickListen(android.view.View.OnClickListener onClickListener){
		mOnClickListener=onClickListener;
		if(mView!=null){
			// The listener goes on the inner layout, the same view whose enabled and clickable
			// flags the state methods switch.
			mView.setOnClickListener(mOnClickListener);
		}
	}
	/***
	 * 获取是否加载更多状态
	 * @return
	 */
	public boolean getState(){
		return mState;
	}
	
	/**
	 * A null str shows the default no-more-data text; the spinner is hidden and tapping is turned
	 * off.
	 */
	public void setLastPage(String str){
		mState=false;
		mLastState=true;
		mTextView.setVisibility(View.VISIBLE);
		mView.setEnabled(false);
		mView.setClickable(false);
		mProgressBar.setVisibility(View.GONE);
		if(str==null){
			mTextView.setText(mContext.getString(R.string.fh_no_more_data_text));
		}else{
			mTextView.setText(str);
		}
		this.invalidate();
	}
	
	/**
	 * 设置加载更多状态
	 * @param states
	 */
	public void setState(boolean states){
		mState=states;
		// True shows the spinner and loading text and blocks taps; false only re-enables tapping
		// and leaves the current text and spinner as they were.
		if(mState){
			mTextView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
			mTextView.setText(mContext.getString(R.string.fh_loading));
			mView.setEnabled(false);
			mView.setClickable(false);
		}else{
			mView.setEnabled(true);
			mView.setClickable(true);
		}
	}
	/***
	 * 加载失败
	 */
	public void setLoadError(){
		// Clears the loading flag so getState returns false, and re-enables tapping so the
		// listener can retry.
		mState=false;
		mProgressBar.setVisibility(View.GONE);
		mTextView.setVisibility(View.VISIBLE);
		mTextView.setText(mContext.getString(R.string.fh_loading_failure));
		mView.setEnabled(true);
		mView.setClickable(true);
		this.invalidate();
	}
	public boolean getLastState(){
		return mLastState;
	}
}
