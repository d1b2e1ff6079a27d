/*
 * Tab page built on a pull-to-refresh list, with the same loading, error and refresh-button
 * pattern as the grid version. Unlike that version, the "flag" argument is read in onCreateView,
 * so mFlag stays -1 until the view is created. freshData is an empty hook that the refresh button
 * calls.
 */
package com.renvanex.firemarket.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.firemarket.util.LoadDataMessage;
import com.renvanex.market.R;

public class BaseTabListViewFragment extends BaseFragment implements LoadDataMessage {
	protected int mFlag = -1;
	protected PullToRefreshListView mListView;
	private View mDialogView;
	private View mNetErrorView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.top_list_fragment, container,false);
		mListView = (PullToRefreshListView)v.findViewById(R.id.top_fragment_listview);
		mDialogView = v.findViewById(R.id.top_list_loading);
		mNetErrorView = v.findViewById(R.id.data_empty_layout);
		Bundle bundle = getArguments();
		if(bundle != null) {
			// A bundle without "flag" gives 0 rather than -1.
			mFlag = bundle.getInt("flag");
		}
		
		Button errorBtn = (Button)v.findViewById(R.id.refresh_btn);
		errorBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only calls freshData; a subclass must call isShowError(false) itself to clear
				// the error view.
				freshData();
			}
		});
		return v;
	}


	/**
	 * 获取数据失败：显示重新刷新界面
	 * 获取成功：隐藏
	 *  
	 * @param isError
	 */
	public void isShowError(boolean isError) {
		if(mNetErrorView != null){
			mNetErrorView.setVisibility(isError ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * 正在获取数据：显示LOADING界面
	 * 获取成功：隐藏
	 * 
	 * @param isShow
	 */
	public void isShowLoading(boolean isShow) {
		if(mDialogView != null){
			mDialogView.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
		if(mListView != null){
			// The loading view replaces the list while shown; the error view is handled separately
			// by isShowError.
			if(isShow){
				mListView.setVisibility(View.GONE);
			} else {
				mListView.setVisibility(View.VISIBLE);
			}
		}
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void freshData() {
		
	}
}
