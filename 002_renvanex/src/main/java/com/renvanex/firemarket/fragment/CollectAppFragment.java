/*
 * Lists the apps the user has collected, read from Dao.getAppList(6) on a background task each
 * time the fragment resumes. mArray is filled in place and drawn by CollectAppAdapter, which is
 * given mHandler. A message with what 1 and arg1 set to an index removes that app from both the
 * database and the list. Tapping a row opens ApkDetailsActivity, and an empty result swaps the
 * list for an empty layout whose button returns home.
 */
package com.renvanex.firemarket.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.Dao;
import com.renvanex.firemarket.fragment.adapter.CollectAppAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class CollectAppFragment extends BaseFragment {
	/**
	 * Same singleton as mImageLoader; this field goes to the adapter and the other one to the
	 * scroll listener.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ListView mListView;
	private CollectAppAdapter mAdapter;
	private List<ApkInfo> mArray;
	private Dao mDao;
	
	private LinearLayout mEmptyLayout;
	private TextView mEmptyText;
	private Button mFindMore;
	private Handler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageLoader = ImageLoader.getInstance();
		// The Dao, the list and the handler are created here so they exist before onCreateView and
		// onResume use them.
		mDao = new Dao(mActivity);
		mArray = new ArrayList<ApkInfo>();
		createHandler();
		mChineseTag ="收藏应用";
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.download_fragment_layout, container, false);
		mListView = (ListView) view.findViewById(R.id.download_list_layout);
		mEmptyLayout = (LinearLayout) view.findViewById(R.id.empty_layout);
		mEmptyText = (TextView) view.findViewById(R.id.apk_empty_text);
		mFindMore = (Button) view.findViewById(R.id.goto_home);
		mFindMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.toHome(getActivity());
				getActivity().finish();
			}
		});
		// Image loading continues during normal scrolling and pauses only during a fling.
		mListView.setOnScrollListener(new PauseOnScrollListener(mImageLoader, false, true));
		mAdapter = new CollectAppAdapter(mActivity, imageLoader, mArray);
		mListView.setAdapter(mAdapter);
		// The adapter receives the handler whose messages remove rows in createHandler.
		mAdapter.setHandler(mHandler);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The click position indexes mArray directly, so it must match the adapter's row
				// order.
				if (mArray != null) {
					ApkInfo apkInfo = mArray.get(arg2);
					Intent intent = new Intent(mActivity, ApkDetailsActivity.class);
					intent.putExtra("apkpkg", apkInfo.getApp_pname());
					intent.putExtra("apkid", apkInfo.getAppid());
					startActivity(intent);
				}
			}
		});
		return view;
	}
	
	public void createHandler() {
		// Builds the handler only once; later calls keep the existing one.
		if (mHandler == null) {
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case 1:
						int type = msg.arg1;
						// Index check on the message: with three items, index 2 passes and index 3
						// is ignored.
						if (mArray != null && mArray.size() >= type + 1) {
							// The database row is deleted first, by app id, and only then is the
							// item dropped from the list.
							mDao.deleteCollect(mArray.get(type).getAppid());
							ToastUtil.show("取消收藏成功");
							mArray.remove(type);
								MobileStats.onClickEvent(mActivity, "favor", "cancel");
							
							mAdapter.notifyDataSetChanged();
							// Removing the last item switches to the empty layout without
							// reloading from the database.
							if (mArray.size() == 0) {
								mListView.setVisibility(View.GONE);
								mEmptyLayout.setVisibility(View.VISIBLE);
								mEmptyText.setText(getResources().getString(R.string.collect_no_app));
							}
						}
						break;
					}
				}
			};
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up changes made while another screen was showing.
		initData();
	}
	
	@Override
	public void initData() {
		AsyncTask<Void, Void, List<ApkInfo>> asy = new AsyncTask<Void, Void, List<ApkInfo>>() {
			@Override
			protected List<ApkInfo> doInBackground(Void... arg0) {
				return mDao.getAppList(6);
			}
			
			@Override
			protected void onPostExecute(List<ApkInfo> result) {
				if (result == null || result.size() == 0) {
					mListView.setVisibility(View.GONE);
					mEmptyLayout.setVisibility(View.VISIBLE);
					mEmptyText.setText(R.string.collect_no_app);
					// The list is cleared as well, so rows left over from an earlier load
					// disappear.
					mArray.clear();
				} else {
					mListView.setVisibility(View.VISIBLE);
					mEmptyLayout.setVisibility(View.GONE);
					// Changed in place rather than reassigned, keeping the same list object that
					// was handed to the adapter.
					mArray.clear();
					mArray.addAll(result);
				}
				mAdapter.notifyDataSetChanged();
			}
		};
		// Utils.isChangeMethod picks between plain execute and the shared ExecutorServiceUtil
		// pool.
		if (Utils.isChangeMethod()) {
			asy.execute((Void) null);
		} else {
			asy.executeOnExecutor(ExecutorServiceUtil.getInstance(), (Void) null);
		}
	}
}
