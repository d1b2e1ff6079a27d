/*
 * Shows the user's gift records as a paged list. startLoad sends the first request once; loadData
 * asks the "Gift-getRecord" method for page mPage, six rows per page, and onRequest receives the
 * answer. When the returned page matches mPage, its rows are appended, paddingData refreshes the
 * adapter and footer, and mPage advances. Reaching the bottom of the list or tapping the footer
 * loads the next page; the footer's loading state blocks overlapping requests. Errors on the first
 * page appear in the progress view with tap-to-retry, and errors on later pages mark the footer.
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
 * 我的游戏礼包
 */
public class FhMyGameGiftView extends LinearLayout implements OnRequestResult{

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private List<FhGiftVO> mList;
	private ListView mListView;
	private FhProgressView mProgressView;
	private FhFootView mFootView;
	private FhGiftAdapter mAdapter;
	/**
	 * The next page to request, starting at 1; it advances only after a non-empty matching page.
	 */
	private int mPage = 1;
	/**
	 * The total page count reported by the last successful response.
	 */
	private int mPages;
	/**
	 * The page size sent with every request.
	 */
	private int mTotalSize = 6;
	private NetWorkAsyn mNetAsyn;
	/**
	 * Keeps startLoad from sending its first request twice; the first-page retry clears it.
	 */
	private boolean mLoadState;
	private Activity mActivity;

	public FhMyGameGiftView(Context context) {
		super(context);
		this.mContext = context;
		initView();
	}

	public FhMyGameGiftView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		initView();
	}

	public void initView() {
		mLayoutInflater = LayoutInflater.from(mContext);
		View view = mLayoutInflater.inflate(R.layout.fh_email_detail_view,
				null);
		mListView = (ListView) view.findViewById(R.id.fh_list_view);
		mProgressView = (FhProgressView) view
				.findViewById(R.id.fh_progress_view);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// When the footer is present its row sits at position mList.size(), so this size
				// check ignores taps on the footer.
				if (mList != null && mList.size() >= position + 1) {
					Intent intent = new Intent(mContext, FhGiftDetailActivity.class);
					intent.putExtra("gift", (Serializable)mList.get(position));
					mContext.startActivity(intent);
				}
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The footer exists only once more pages are known, so these conditions fire only
				// at the bottom, while no load is running and before the last page is reached.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == (view.getCount() - 1)
						&& mFootView != null
						&& !mFootView.getState()
						&& !mFootView.getLastState()) {
					// The footer is marked as loading before the request so that repeated idle
					// events cannot start duplicate requests.
					mFootView.setState(true);
					loadData();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		addView(view, layoutParams);
	}
	
	public void loadData(){
		if(Utils.isNetWorkAvaiable(mContext)){
			// Only the first page swaps the list for the spinner; later pages show progress in the
			// footer.
			if (mPage == 1) {
				mListView.setVisibility(View.GONE);
				mProgressView.setVisibility(View.VISIBLE);
			}
			mNetAsyn = new NetWorkAsyn(mContext);
			mNetAsyn.setMethod("Gift-getRecord");
			mNetAsyn.setmResult(this);
			// Utils.isChangeMethod chooses between the task's default execute and the shared
			// executor from ExecutorServiceUtil.
			if (Utils.isChangeMethod()) {
				mNetAsyn.execute(mPage + "",mTotalSize +"");
			} else {
				mNetAsyn.executeOnExecutor(
						ExecutorServiceUtil.getInstance(),
						mPage + "",mTotalSize +"");
			}
		}else{
			// When offline, the footer's loading flag is cleared so that scrolling or a tap can
			// retry.
			if(mFootView != null && mFootView.getState()){
				mFootView.setState(false);
			}
			showErrorMessage(mContext.getString(R.string.fh_net_work_connect_fail_text));
		}
	}
	
	public void startLoad(Activity activity) {
		mActivity = activity;
		if (mLoadState == false) {
			mLoadState = true;
			loadData();
		}
	}

	@Override
	public void onRequest(String method, int code, String json) {
		LogManager.e("method:"+method + ",code:"+code +",json:"+ json);
		try {
			if(method.equals("Gift-getRecord")){
				// Any answer to this method ends the footer's loading state, whether it succeeded
				// or not.
				if(mFootView != null){
					mFootView.setState(false);
				}
				
				if (code == 0) {
					JSONObject jsonObject = new JSONObject(json).getJSONObject("data");
					mPages = jsonObject.getInt("pages");
					int curPage = jsonObject.getInt("page");
					// An answer for any page other than mPage is dropped without further action.
					if(curPage == mPage){//页码相同，加载这页数据
						if (mPage == 1) {
							mList = new ArrayList<FhGiftVO>();
						}
						List<FhGiftVO> tempList = JSONUtil.getFhGiftInfoVO(jsonObject.get("rows").toString());

						// An empty page leaves mPage unchanged. On page 1 the no-data text appears
						// in the progress view; on later pages the footer shows an error.
						if (tempList != null && tempList.size() > 0) {
							mList.addAll(tempList);
							if (mPage == 1) {
								mProgressView.setVisibility(View.GONE);
								mListView.setVisibility(View.VISIBLE);
							}
							// paddingData runs before the increment so it compares against the
							// page just loaded. With mPages=3, loading page 1 adds the footer
							// (3>1), while loading page 3 marks it as the last page.
							paddingData();
							mPage++; //页码+1
						}else{
							showErrorMessage(mContext.getString(R.string.fh_gift_no_data_text));
						}
					}
				} else {
					// On a non-zero code the "data" field is shown as the error text.
					String errorMsg = new JSONObject(json).optString("data");
					showErrorMessage(errorMsg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			String errorMsg = mContext.getString(R.string.fh_loading_failure);
			showErrorMessage(errorMsg);
		}
	}
	
	/**
	 * 加载完成，是否出错
	 */
	public void setComplete(boolean isError) {
		if (mFootView != null) {
			if (isError) {
				mFootView.setLoadError();
			} else {
				mFootView.setState(false);
			}
		}
	}

	/**
	 * 显示错误信息
	 */
	public void showErrorMessage(String errormsg) {
		// Setting this listener replaces the progress view's own click handler. A tap clears
		// mLoadState so startLoad requests page 1 again.
		if (mPage == 1) {
			mProgressView.showErrorMessage(errormsg);
			mProgressView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mLoadState = false;
					startLoad(mActivity);
				}
			});
		} else {
			setComplete(true);
		}
	}
	
	public void paddingData() {
		// When mPages is 1, the first page matches neither branch, so no footer is ever added.
		if(mPages > mPage){
			addFootView();
		}else if(mPages == mPage && mPage > 1){
			if (mFootView != null) {
				mFootView.setLastPage(null);
			}
		}
		// The adapter is created once with mActivity, so startLoad must have supplied the activity
		// before the first page arrives; later pages only refresh its list.
		if (mAdapter == null) {
			mAdapter = new FhGiftAdapter(mActivity,mList);
			mAdapter.setFhEmailInfoAdapter(mAdapter);
			mListView.setAdapter(mAdapter);
			mAdapter.setMyGiftState(true);
		} else {
			mAdapter.setList(mList);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 添加FootView
	 */
	public void addFootView() {
			initFootView();
			// The footer count check keeps the footer from being added more than once.
			if (mListView != null && mListView.getFooterViewsCount() < 1) {
				mListView.addFooterView(mFootView);
			}
	}

	/**
	 * 移除FootView
	 */
	public void removeFootView() {
		if (mListView != null && mFootView != null
				&& mListView.getFooterViewsCount() > 0) {
			mListView.removeFooterView(mFootView);
		}
	}

	/**
	 * 初始化FootView
	 */
	public void initFootView() {
		// The footer is created lazily once. Its tap is ignored while a load is already running.
		if (mFootView == null) {
			mFootView = new FhFootView(mContext);
			mFootView.setOnClickListen(new OnClickListener() {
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
