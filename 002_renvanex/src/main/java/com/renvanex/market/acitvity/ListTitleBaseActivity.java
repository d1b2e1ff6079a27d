/*
 * Base for paged list screens with a title bar. The loading, data and empty views sit in view
 * stubs, and each is inflated the first time its state is shown, while showState keeps only the
 * chosen one visible. Subclasses override loadData and drive paging through pageIndex, pageSize
 * and totalPages. refresh restarts at page one, and the pull-up listener and the retry button call
 * back into this class. Layout updates and end-of-list footer work are posted to a handler rather
 * than run inline.
 */
package com.renvanex.market.acitvity;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ListView;

import com.renvanex.market.R;
import com.renvanex.market.ui.listview.PullToRefreshBase;
import com.renvanex.market.ui.listview.PullToRefreshBase.Mode;
import com.renvanex.market.ui.listview.PullToRefreshListView;
import com.renvanex.market.util.Logger;

public class ListTitleBaseActivity extends BaseTitleActivity {

	private View emptyView, loadingView, infoView;
	private Button emptyButton;

	protected ViewStub emptyStub, loadingStub, infoStub;
	/**
	 * The list stays null until the data state is first shown, because it is found inside the
	 * inflated info stub.
	 */
	protected PullToRefreshListView listView;

	protected final int STATE_LOADING = 0, STATE_INFO = 1, STATE_EMPTY = 2;
	/**
	 * pageIndex counts from 1 and names the next page to request, while totalPages stays 0 until a
	 * subclass reads it from a reply.
	 */
	protected int pageIndex = 1, pageSize = 40, totalPages;
	View footerView;

	@Override
	protected void initMainView() {

		loadingStub = (ViewStub) findViewById(R.id.m_loading_content_stub);
		emptyStub = (ViewStub) findViewById(R.id.m_empty_content_stub);
		infoStub = (ViewStub) findViewById(R.id.m_list_content_stub);

		// The stubs must be looked up before loadData, because loadData calls showState, which
		// inflates them.
		loadData();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.bfmarket_list_title_base_layout;
	}

	/**
	 * 显示数据状态
	 * 
	 * @param state
	 *            0，加载中,1,data,2,无数据
	 */
	public void showState(int state) {
		switch (state) {
		case STATE_LOADING:
			if (loadingView == null) {
				loadingView = loadingStub.inflate();
			}
			loadingView.setVisibility(View.VISIBLE);
			if (infoView != null) {
				infoView.setVisibility(View.GONE);
			}
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
			break;
		case STATE_INFO:
			if (infoView == null) {
				infoView = infoStub.inflate();
				// Inflation happens once, so the list setup runs only on that first inflation.
				InitInfoView(infoView);
			}
			infoView.setVisibility(View.VISIBLE);
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
			break;
		case STATE_EMPTY:
			if (emptyView == null) {
				emptyView = emptyStub.inflate();
				initEmptyView(emptyView);
			}
			emptyView.setVisibility(View.VISIBLE);
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			if (infoView != null) {
				infoView.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * 初始化数据结果view
	 * @param view
	 */
	public void InitInfoView(View view) {
		listView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
		listView.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		listView.setOnRefreshListener(new PullRefreshListener(this));
	}

	/**
	 * 初始化无数据view
	 * @param view
	 */
	public void initEmptyView(View view) {
		emptyButton = (Button) view.findViewById(R.id.empty_button);
		emptyButton.setOnClickListener(new RetryClickListener(this));
	}

	public void refresh() {
		if (listView != null) {
			listView.setMode(Mode.PULL_UP_TO_REFRESH);
		}
		// Resetting to page 1 makes the next reply replace the list instead of appending to it.
		pageIndex = 1;
		loadData();
	}

	protected void loadData() {
	}

	protected void postLayoutUpdate() {
		// A new Handler binds to the calling thread's looper, so the layout work runs later on
		// that thread instead of inside the current call.
		new Handler().post(new LayoutRunnable(this));
	}

	@Override
	protected String setTitel() {
		return null;
	}

	public int getHeaderCount() {
		// The count is 0 while the list is not yet inflated.
		int headViewCount = 0;
		 if (listView != null) {
		 headViewCount = ((ListView)
		 listView.getRefreshableView()).getHeaderViewsCount();
		 } else {
		 Logger.d("getHeadViewCount:" + listView);
		 }
		return headViewCount;
	}

	public void addHeadView(View view) {
		 if ((listView != null) && (view != null)) {
		((ListView) listView.getRefreshableView()).addHeaderView(view);
		 }
	}

	/**
	 * 滚动到指定位置
	 */
	private void scrollTo(int t) {
		// Smooth scrolling is used from API 8 on, and older versions jump there with setSelection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			((ListView) listView.getRefreshableView()).smoothScrollToPosition(t);
		} else {
			((ListView) listView.getRefreshableView()).setSelection(t);
		}

	}

	protected void scrollToTop() {
		((ListView) listView.getRefreshableView())
				.post(new ScrollToPositionRunnable(this));
	}

	protected void markEnd() {
		new Handler().post(new FooterRunnable(this));
	}

	private void inflateFooter(Context context) {
		if ((context != null) && footerView == null) {
			// The footer view is inflated only once and kept in footerView, and a null context
			// leaves it unset.
			footerView = LayoutInflater.from(context).inflate(
					R.layout.bfmarket_pull_reshresh_footer, null);
		}
	}

	public void addFooter(Context context) {
		inflateFooter(context);
		// The footer is added only while the list has at most one footer, which keeps repeated
		// calls from stacking copies.
		if ((listView != null)
				&& ((ListView) listView.getRefreshableView()).getFooterViewsCount() <= 1) {
			((ListView) listView.getRefreshableView()).addFooterView(footerView);
		}
	}

}
