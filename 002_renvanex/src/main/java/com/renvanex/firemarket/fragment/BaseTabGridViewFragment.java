/*
 * Tab page that shows its content in a grid. onCreate reads an optional "flag" argument, and
 * onCreateView inflates the grid, a loading view and an error view. The refresh button calls
 * freshData, which is empty here for subclasses to fill in. isShowLoading and isShowError switch
 * these views, and their null checks make them no-ops before the view exists.
 */
package com.renvanex.firemarket.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.renvanex.firemarket.util.LoadDataMessage;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

public class BaseTabGridViewFragment extends BaseFragment implements LoadDataMessage  {
	/**
	 * Stays -1 without arguments; a bundle lacking "flag" gives 0.
	 */
	protected int mFlag = -1;
	protected GridView mGridView;
	private View mDialogView;
	private View mNetErrorView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Same value BaseFragment.onCreate already assigned.
		mActivity = getActivity();
		Bundle bundle = getArguments();
		if(bundle != null){
			mFlag = bundle.getInt("flag");
			LogManager.d("BaseTabGridViewFragment:" + mFlag);
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.gameclass_fragment_layout, container, false);
		mGridView = (GridView)v.findViewById(R.id.game_class_grid_view);
		mDialogView = v.findViewById(R.id.class_game_loading);
		mNetErrorView = v.findViewById(R.id.data_empty_layout);
		Button errorBtn = (Button)v.findViewById(R.id.refresh_btn);
		errorBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only calls freshData; hiding the error view is left to the subclass calling
				// isShowError and isShowLoading.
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
	public void isShowError(boolean isError){
		if(mNetErrorView != null){
			mNetErrorView.setVisibility(isError ? View.VISIBLE :View.GONE);
		}
	}
	/**
	 * 正在获取数据：显示LOADING界面
	 * 获取成功：隐藏
	 * 
	 * @param isShow
	 */
	public void isShowLoading(boolean isShow){
		if(mDialogView != null) {
		    mDialogView.setVisibility(isShow ? View.VISIBLE : View.GONE);
		}
		if(mGridView != null) {
			// The loading view and the grid are shown one at a time; the error view is not
			// touched.
			if(isShow){
				mGridView.setVisibility(View.GONE);
			} else {
				mGridView.setVisibility(View.VISIBLE);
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
