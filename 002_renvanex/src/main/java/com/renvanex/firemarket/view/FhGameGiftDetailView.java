/*
 * Shows a list of gifts for one app id, leaving out the gift already being shown. startLoad stores
 * the activity, app id, callback and current gift, then runs loadData once. loadData sends a
 * "Gift-get" request with the app id, and onRequest parses "data.rows", drops the current gift and
 * passes the rest to paddingData. paddingData builds or refreshes the adapter, sets the ListView
 * height to the sum of its rows, and then notifies the ResultListen callback. The progress view
 * from the shared layout is hidden because this view shows nothing while loading.
 */
package com.renvanex.firemarket.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renvanex.firemarket.acitvity.userinfo.FhGiftDetailActivity;
import com.renvanex.firemarket.comm.JSONUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.comm.conn.OnRequestResult;
import com.renvanex.firemarket.fragment.adapter.FhDetailGiftAdapter;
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
 * 礼包检索游戏推荐视图
 **/
public class FhGameGiftDetailView extends LinearLayout implements OnRequestResult {

	private Context mContext;
	private LayoutInflater mLayoutInflater;
	private ListView mListView;
	private FhDetailGiftAdapter mAdapter;
	private List<FhGiftVO> mList;
	private Activity mActivity;
	/**
	 * Set on the first startLoad and never cleared here, so later startLoad calls only update the
	 * stored arguments and do not reload.
	 */
	private boolean mLoadState;
	private NetWorkAsyn mNetAsyn;
	private int mGuessLikeheight;
	private ResultListen mResultListen;
	private String mAppid;
	private int mTotalHeight;
	private FhGiftVO mFhGiftVO;
	
	public FhGameGiftDetailView(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public FhGameGiftDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView();
	}

	public void initView() {
		mLayoutInflater = LayoutInflater.from(mContext);
		View view = mLayoutInflater.inflate(R.layout.fh_email_detail_view, null);
		mListView = (ListView) view.findViewById(R.id.fh_list_view);
		//设置item点击事件
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Ignores positions past the loaded list, e.g. a tap at position 5 when only 5
				// gifts (indices 0–4) are loaded.
				if (mList == null || mList.size() < position + 1) return;
				//立即跳转
				Intent intent = new Intent(mContext, FhGiftDetailActivity.class);
				// The gift goes to the detail screen as a Serializable extra under the key "gift".
				intent.putExtra("gift", (Serializable) mList.get(position));
				mContext.startActivity(intent);
			}
		});
		//隐藏加载进度视图
		view.findViewById(R.id.fh_progress_view).setVisibility(View.GONE);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.MATCH_PARENT);
		this.addView(view, layoutParams);
	}

	/**
	 * 加载数据
	 **/
	protected void loadData() {
		// 判断是否有网络
		if (Utils.isNetWorkAvaiable(mContext)) {
			// A new task is built for each request; with no network nothing is sent, and since
			// mLoadState is already set, startLoad will not try again.
			mNetAsyn = new NetWorkAsyn(mContext);
			mNetAsyn.setMethod("Gift-get");
			mNetAsyn.setmResult(this);
			// Utils.isChangeMethod chooses between the task's plain execute() and running it on
			// the shared executor from ExecutorServiceUtil; both pass the app id as the only
			// argument.
			if (Utils.isChangeMethod()) {
				mNetAsyn.execute(mAppid);
			} else {
				mNetAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), mAppid);
			}
		}
	}
	
	/**
	 * 启动加载
	 **/
	public void startLoad(Activity mActivity,String mAppId,ResultListen resultListen,FhGiftVO mFhGiftVO) {
		this.mActivity = mActivity;
		mAppid = mAppId;
		mResultListen = resultListen;
		this.mFhGiftVO = mFhGiftVO;
		if (!mLoadState) {
			mLoadState = true;
			loadData();
		}
	}

	@Override
	public void onRequest(String method, int code, String json) {
		LogManager.e("method:" + method + ",code:" + code + ",json:" + json);
		try {
			// Only a "Gift-get" response with code 0 is handled; other codes are ignored, and a
			// JSONException is only printed.
			if (method.equals("Gift-get")) {
				if (code == 0) {
					JSONObject content = new JSONObject(json);
					JSONObject data = content.getJSONObject("data");
					// mList is replaced before the rows are checked, so an empty result leaves an
					// empty list, and the ListView keeps its previous visibility.
					mList = new ArrayList<FhGiftVO>();
					List<FhGiftVO> mTempList = JSONUtil.getFhGiftInfoVO(data.get("rows").toString());
					if (mTempList == null || mTempList.size() <= 0) 
						return;
					//过滤当前游戏礼包
					int postion = mTempList.indexOf(mFhGiftVO);
					if (postion != -1) {
						mTempList.remove(postion);
					}
					mList.addAll(mTempList);
					// If the current gift was the only result, nothing is shown and the callback
					// is not notified.
					if (mList.size() > 0)
						this.mListView.setVisibility(View.VISIBLE);
					else
						return;
					paddingData();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 填充数据
	 **/
	public void paddingData() {
		// The adapter is created on the first fill and then reused with each new list.
		if (mAdapter == null) {
			mAdapter = new FhDetailGiftAdapter(mActivity, mList);
			mAdapter.setFhEmailInfoAdapter(mAdapter);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.setList(mList);
		}
		// The height is set before notifyDataSetChanged and measures rows by calling
		// adapter.getView directly.
		setListViewHeight(mListView);
		mAdapter.notifyDataSetChanged();
		if (mResultListen != null) 
			mResultListen.showListView();
	}
	
	//重置listview高度
	public void setListViewHeight(ListView list) {
		int totalHeight = 0;
		ListAdapter adapter = list.getAdapter();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				View listItem = adapter.getView(i, null, list);
				// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
			
			ViewGroup.LayoutParams params = list.getLayoutParams();
			// Adds one divider between each pair of rows: 3 rows of 100 px with a 2 px divider
			// give 300 + 2 × 2 = 304 px.
			params.height = totalHeight
					+ (list.getDividerHeight() * (adapter.getCount() - 1));
			list.setLayoutParams(params);
		}
	}
	
	//查询成功回调
	public interface ResultListen {
		/**
		 * Called after each successful fill that has at least one gift.
		 */
		public abstract void showListView();
	}

}
