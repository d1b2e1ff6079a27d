/*
 * Shows a paged list of gifts, fetching six per page with "Gift-get" and appending each page as it
 * arrives. startLoad runs the first load once; later pages are requested when scrolling stops on
 * the last row or when the footer is clicked, and the footer's loading flag guards both paths.
 * onRequest accepts a response only if its page number matches mPage. It then appends the rows and
 * calls paddingData to add or update the footer and adapter, and afterwards advances mPage. Errors
 * go through showErrorMessage: on page 1 the progress view shows the message and becomes a retry
 * target, and on later pages the footer shows a load error.
 */
package com.renvanex.firemarket.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.renvanex.firemarket.acitvity.userinfo.FhGiftDetailActivity;
import com.renvanex.firemarket.comm.JSONUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.fragment.adapter.FhGiftAdapter;
import com.renvanex.firemarket.model.FhGiftVO;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏礼包视图
 **/
public class FhGameGiftView extends LinearLayout implements OnRequestResult {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private ListView mListView;
	private FhGiftAdapter mAdapter;
	private List<FhGiftVO> mList;
	/**
	 * The next page to request; it starts at 1 and advances only after a page has been accepted
	 * and filled.
	 */
	private int mPage = 1;
	/**
	 * Total page count from the last accepted response.
	 */
	private int mPages;
	/**
	 * Page size sent with every request.
	 */
	private int mTotalSize = 6;
	private Activity mActivity;
	private FhFootView mFootView;
	/**
	 * Set by startLoad so the first load runs once; the retry click on a first-page error clears
	 * it.
	 */
	private boolean mLoadState;
	private FhProgressView mProgressView;
	private NetWorkAsyn mNetAsyn;

	public FhGameGiftView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public FhGameGiftView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	public void initView() {
		mLayoutInflater = LayoutInflater.from(mContext);
		View view = mLayoutInflater.inflate(R.layout.fh_email_detail_view, null);
		mListView = (ListView) view.findViewById(R.id.fh_list_view);
		mProgressView = (FhProgressView) view.findViewById(R.id.fh_progress_view);
		//设置item点击事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Ignores taps past the loaded gifts, such as the footer row: with 6 gifts the
				// footer sits at position 6, and 6 < 7 returns.
				if (mList == null || mList.size() < position + 1) return;
				//立即跳转
				Intent intent = new Intent(mContext, FhGiftDetailActivity.class);
				intent.putExtra("gift", (Serializable) mList.get(position));
				mContext.startActivity(intent);
			}
		});
		//设置滑动事件，实现分页加载
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Loads the next page when scrolling stops with the last row visible and
					// neither footer flag is set; mFootView exists only after a page that has more
					// pages after it, so this never fires before then.
					if (view.getLastVisiblePosition() == view.getCount() - 1 && mFootView != null
							&& !mFootView.getState() && !mFootView.getLastState()) {
						mFootView.setState(true);
						loadData();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.MATCH_PARENT);
		this.addView(view, layoutParams);
	}

	/**
	 * 加载数据
	 **/
	protected void loadData() {
		// 判断是否有网络
		if (Utils.isNetWorkAvaiable(mContext)) {
			// Only the first page swaps the list for the progress view; later pages show their
			// progress in the footer.
			if (mPage == 1) {
				mListView.setVisibility(View.GONE);
				mProgressView.setVisibility(View.VISIBLE);
			}
			mNetAsyn = new NetWorkAsyn(mContext);
			mNetAsyn.setMethod("Gift-get");
			mNetAsyn.setmResult(this);
			if (Utils.isChangeMethod()) {
				// The arguments are "0", the page number and the page size, e.g. "0", "2", "6" for
				// the second page.
				mNetAsyn.execute("0", mPage + "", mTotalSize + "");
			} else {
				mNetAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), "0", mPage + "", mTotalSize + "");
			}
		} else {
			// Without network the footer's loading flag is cleared, so the next scroll or click
			// can retry.
			if (mFootView != null && mFootView.getState()) {
				mFootView.setState(false);
			}
			showErrorMessage(mContext.getString(R.string.fh_net_work_connect_fail_text));
		}
	}
	
	/**
	 * 启动加载
	 **/
	public void startLoad(Activity mActivity) {
		this.mActivity = mActivity;
		if (!mLoadState) {
			mLoadState = true;
			loadData();
		}
	}

	@Override
	public void onRequest(String method, int code, String json) {
		LogManager.e("method:" + method + ",code:" + code + ",json:" + json);
		try {
			if (method.equals("Gift-get")) {
				// The footer's loading flag is cleared on every "Gift-get" response, whether or
				// not it succeeded.
				if (mFootView != null)
					mFootView.setState(false);
				if (code == 0) {
					JSONObject content = new JSONObject(json);
					JSONObject data = content.getJSONObject("data");
					mPages = data.getInt("pages");
					int page = data.getInt("page");
					// A response for any other page, such as a repeated one that arrives after
					// mPage has advanced, is dropped.
					if (page == mPage) {
						if (mPage == 1)	// 首次加载，数据清空
							mList = new ArrayList<FhGiftVO>();
						List<FhGiftVO> mTempList = JSONUtil.getFhGiftInfoVO(data.get("rows").toString());
						// An empty page 1 shows the no-data message in the progress view; an empty
						// later page shows a footer load error. In both cases mPage stays the
						// same.
						if (mTempList != null && mTempList.size() > 0) {
							mList.addAll(mTempList);
							if (mPage == 1) {
								mProgressView.setVisibility(View.GONE);
								this.mListView.setVisibility(View.VISIBLE);
							}
						} else {
							showErrorMessage(mContext.getString(R.string.fh_gift_no_data_text));
							return;
						}
						paddingData();
						// Advanced after paddingData, so paddingData compares mPages with the page
						// just loaded.
						mPage++;
					}
				} else {
					JSONObject object = new JSONObject(json);
					// A non-zero code carries its message as the "data" string.
					String errormsg = object.optString("data");
					showErrorMessage(errormsg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON is reported like any other load failure, through showErrorMessage.
			String errormsg = mContext.getString(R.string.fh_loading_failure);
			showErrorMessage(errormsg);
		}
	}
	
	/**
	 * 设置礼包加载完成
	 **/
	public void setComplete(boolean isError) {
		if (mFootView != null) {
			if (isError) {
				// The error branch puts the footer into its load-error state; the other branch
				// only clears its loading flag.
				mFootView.setLoadError();
			} else {
				mFootView.setState(false);
			}
		}
	}
	
	/**
	 * 显示错误信息
	 **/
	public void showErrorMessage(String errormsg) {
		// The retry resets mLoadState so that startLoad loads again; mPage is still 1 here, so the
		// retry requests page 1.
		if (mPage == 1) {
			mProgressView.showErrorMessage(errormsg);
			mProgressView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mLoadState = false;
					startLoad(mActivity);
				}
			});
		} else 
			setComplete(true);
	}

	/**
	 * 填充数据
	 **/
	public void paddingData() {
		// With 3 pages, the footer is added after page 1 and page 2 (only once, see addFootView),
		// and after page 3 it is switched to its last-page state. With a single page no footer is
		// ever added.
		if (mPages > mPage) {
			addFootView();
		} else if (mPages == mPage && mPage > 1 && mFootView != null) {
			mFootView.setLastPage(null);
		}
		if (mAdapter == null) {
			mAdapter = new FhGiftAdapter(mActivity, mList);
			mAdapter.setFhEmailInfoAdapter(mAdapter);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.setList(mList);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 添加尾部视图
	 **/
	public void addFootView() {
		initFootView();
		// getFooterViewsCount keeps the footer from being added twice.
		if (mListView != null && mListView.getFooterViewsCount() < 1) {
			mListView.addFooterView(mFootView);
		}
	}
	
	/**
	 * 移除尾部视图
	 **/
	public void removeFootView() {
		if (mListView != null && mFootView != null && mListView.getFooterViewsCount() > 0) {
			mListView.removeFooterView(mFootView);
		}
	}
	
	/**
	 * 初始化尾部视图
	 **/
	public void initFootView() {
		// The footer and its click listener are created once; a click loads the next page unless a
		// load is already running.
		if (mFootView == null) {
			mFootView = new FhFootView(mContext);
			mFootView.setOnClickListen(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (!mFootView.getState()) {
						mFootView.setState(true);
						loadData();
					}
				}
				
			});
		}
	}

}
