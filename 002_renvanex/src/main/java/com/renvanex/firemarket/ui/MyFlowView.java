/*
 * A ViewFlow that, on each touch event, tells the attached pull-to-refresh list not to intercept,
 * so swipes inside the flow are not taken by the list.
 */
package com.renvanex.firemarket.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.firemarket.ui.slide.ViewFlow;

public class MyFlowView extends ViewFlow{
	public boolean onTouch = false;
	private PullToRefreshListView mListView;
	
	public MyFlowView(Context context, AttributeSet attr) {
		super(context, attr);
	}
	
	public MyFlowView(Context context) {
		super(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mListView != null) {
			// Requested on every event, so the request holds for the whole gesture.
			mListView.requestDisallowInterceptTouchEvent(true);
		}
		return super.onTouchEvent(ev);
	}
	
	/**
	 * 设置触摸时需禁止拦截事件的列表
	 * @param mListView 外层列表
	 */
	public void setListView(PullToRefreshListView mListView){
		this.mListView = mListView;
	}
}
