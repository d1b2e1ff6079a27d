package com.renvanex.firemarket.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Pull-to-refresh wrapper around a ListView; callers fill the list through getRefreshableView().
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView lv = new ListView(context, attrs);
		// The list takes the XML look (divider, selector ...) but not the id or visibility, which
		// belong to this wrapper: findViewById must return the wrapper.
		lv.setId(View.NO_ID);
		lv.setVisibility(View.VISIBLE);
		// As in the library, the list holds an empty header and footer row of its own, which list
		// positions and footer counts take into account.
		lv.addHeaderView(new FrameLayout(context), null, false);
		lv.addFooterView(new FrameLayout(context), null, false);
		return lv;
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView lv = getRefreshableView();
		View first = lv.getChildAt(0);
		return lv.getCount() == 0 || (lv.getFirstVisiblePosition() == 0 && first != null && first.getTop() >= lv.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView lv = getRefreshableView();
		View last = lv.getChildAt(lv.getChildCount() - 1);
		return lv.getCount() == 0 || (lv.getLastVisiblePosition() == lv.getCount() - 1 && last != null
				&& last.getBottom() <= lv.getHeight() - lv.getPaddingBottom());
	}
}
