/*
 * Shows the downloads that have not finished, read from the local download store, and switches
 * between the list and an empty layout. onCreate creates the store access and registers a
 * broadcast receiver. onActivityCreated then wires up an adapter that also observes the download
 * manager, and loads the list once. Each matching broadcast reloads the list. onDestroy undoes
 * both registrations and evicts the cached bitmaps of the listed items.
 */
package com.renvanex.firemarket.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.apkcontroll.ActionListener;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.DownloadManagerAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class TaskFragment extends BaseFragment {

	private ListView mListView;

	private List<ApkInfo> mArray;

	private LinearLayout mEmptyLayout;

	private TextView mEmptyText;
	private DownloadManagerAdapter mAdapter;
	private Activity mActivity;
	private DownloadDao mDownloadDao;
	private ImageLoader mImageLoader;
	private FreshBrocastReceiver mBrocastReceiver;
	private Context mContext;
	private Button mFindMore;
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootview = inflater.inflate(R.layout.download_fragment_layout,
				container, false);
		mListView = (ListView) rootview
				.findViewById(R.id.download_list_layout);

		mEmptyLayout = (LinearLayout) rootview
				.findViewById(R.id.empty_layout);
		mEmptyText = (TextView) rootview.findViewById(R.id.apk_empty_text);
		mFindMore = (Button) rootview.findViewById(R.id.goto_home);
		// The button sends the user to the home screen and then closes the hosting activity.
		mFindMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Utils.toHome(getActivity());
				getActivity().finish();
			}
		});
		// mImageLoader is already set here because onCreate runs before onCreateView. Image
		// loading pauses during flings but not during ordinary scrolls.
		mListView.setOnScrollListener(new PauseOnScrollListener(mImageLoader,
				false, true));
		return rootview;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mChineseTag = "下载任务";
		MobclickAgent.onError(getActivity());
		
		mImageLoader = ImageLoader.getInstance();
		mContext = getActivity();
		mActivity = getActivity();
		mDownloadDao = new DownloadDao(mActivity);
		mBrocastReceiver = new FreshBrocastReceiver();
		// The receiver stays registered until onDestroy, so it can still refresh the list while
		// the fragment is stopped.
		IntentFilter intentFilter = new IntentFilter("com.bianfng.firefly.new.dow n_action");
		getActivity().registerReceiver(mBrocastReceiver, intentFilter);
	}
	
	public class FreshBrocastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();
			if ("com.bianfng.firefly.new.dow n_action".equals(action)) {
				refreshCurList();
			}
		}
	}
	
	/**
	 * Called only through the adapter's clear callback. It reads mArray, which refreshCurList
	 * hands to the adapter whenever the store returns a non-empty result.
	 */
	private void initList() {
		if(mArray == null || mArray.size() == 0) {
			mListView.setVisibility(View.GONE);
			mEmptyLayout.setVisibility(View.VISIBLE);
		} else {
			mEmptyLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ActionListener actionListener = new ActionListener(mActivity);
		DownloadManagerAdapter.Callback callback = new DownloadManagerAdapter.Callback(){

			@Override
			public void handleClearEvent() {
				initList();
			}
			
		};
		// The adapter starts with an empty list so the ListView has an adapter before the store is
		// read. refreshCurList at the end of this method swaps in the real list.
		mArray = new ArrayList<ApkInfo>();
		mAdapter = new DownloadManagerAdapter(mContext, mArray, actionListener,callback);
		// Registered so download events reach the adapter; onDestroy unregisters it.
		DownloadManager.getInstance(mContext).registerObserver(mAdapter);
		mAdapter.setListView(mListView);
		mListView.setAdapter(mAdapter);
		mAdapter.setList(mArray);
		mAdapter.notifyDataSetChanged();
		refreshCurList();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	public void refreshCurList() {
		// Replaces mArray with a new list from the store instead of refilling the old one. On a
		// null or empty result the adapter keeps its previous list and only the empty layout is
		// shown.
		mArray = mDownloadDao.getNoDownloadedCompleteList();
		if (mArray != null && mArray.size() > 0) {
			mEmptyLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			if (mAdapter != null) {
				mAdapter.setList(mArray);
				mAdapter.notifyDataSetChanged();
			}
		} else {
			mListView.setVisibility(View.GONE);
			mEmptyLayout.setVisibility(View.VISIBLE);
		}
	}

	public void onDestroy() {
		if (mAdapter != null) {
			DownloadManager.getInstance(mContext).unRegisterObserver(mAdapter);
		}
		if (mBrocastReceiver != null) {
			getActivity().unregisterReceiver(mBrocastReceiver);
		}
		
		// The memory cache is looked up by each item's download URL. A hit that is not yet
		// recycled is recycled, and then the entry is removed, before the list itself is cleared.
		if(mArray != null) {
			int size = mArray.size();
			for(int i = 0; i < size; i++) {
				Bitmap tempBitmap = mImageLoader.getMemoryCache().get(mArray.get(i).getDown_url());
				if(tempBitmap != null && !tempBitmap.isRecycled()) {
					tempBitmap.recycle();							
				}
				mImageLoader.getMemoryCache().remove(mArray.get(i).getDown_url());
			}
			 mArray.clear();
			 
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
