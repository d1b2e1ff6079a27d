/*
 * Shows completed downloads read from DownloadDao, reloading them on every resume and switching
 * between the list and an empty layout. The adapter is created on the first load that has data. At
 * that point it is registered with DownloadManager as an observer and given the list view; later
 * loads only hand it the new list. The adapter's clear callback calls loaddata again. onDestroy
 * unregisters that observer and removes each record's image from the memory cache, keyed by its
 * download url.
 */
package com.renvanex.firemarket.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.fragment.adapter.DownloadManagerAdapter;
import com.renvanex.firemarket.fragment.adapter.HistoryAdapter;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

/**
 * 下载历史界面fragment
 * 
 */
public class HistoryFragment extends BaseFragment {

	/** ListView更新数据标识 **/
	private static final int UPDATE_LIST_VIEW = 1000;

	private LinearLayout mEmptyLayout;// 数据为空时界面布局

	private DownloadDao mDownloadDao;

	private List<ApkInfo> mArray;

	private ListView mListView;

	private HistoryAdapter mAdapter;

	private ImageLoader mImageLoader;

	private TextView mEmptyText;// 数据为空提示文本框

	private Context mContext;

	private Button mFindMore;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity is kept as the context for the DAO, adapter and DownloadManager calls.
		mContext = getActivity();
		mImageLoader = ImageLoader.getInstance();
		mDownloadDao = new DownloadDao(mContext);
		mChineseTag = "下载历史";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.download_fragment_layout,
				container, false);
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
		// 快速滑动时暂停加载图片
		mListView.setOnScrollListener(new PauseOnScrollListener(mImageLoader,
				false, true));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on resume picks up downloads that finished while this screen was hidden.
		loaddata();
	}

	/**
	 * 加载已下载应用
	 */
	public void loaddata() {
		/*
		 * 从数据库获取已下载完成的应用记录
		 */
		mArray = mDownloadDao.getDownloadedCompleteList();
		// Null and empty results are treated alike and show the empty layout with the
		// history-empty text.
		if (mArray == null || mArray.size() == 0) {
			mEmptyText.setText(R.string.download_history_empty);
			mEmptyLayout.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		} else {
			mEmptyLayout.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			// 清除事件回调，重新加载数据
			DownloadManagerAdapter.Callback callback = new DownloadManagerAdapter.Callback() {

				@Override
				public void handleClearEvent() {
					// After a clear event the screen is rebuilt from the database, which can
					// switch it to the empty layout.
					loaddata();
				}
			};
			// Observer registration happens only here, together with adapter creation, so it
			// occurs once and matches the single unregister in onDestroy.
			if (mAdapter == null) {
				mAdapter = new HistoryAdapter(mContext, mArray, mImageLoader,
						callback);
				DownloadManager.getInstance(mContext).registerObserver(mAdapter);
				mAdapter.setListView(mListView);// 为adapter提供listView
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.setList(mArray);
			}
		}
		// Runs after either branch, so an adapter that already exists redraws with whatever list
		// it currently holds.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * 注销下载观察者并释放图片缓存
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// mAdapter is still null if no load ever returned data, and in that case no observer was
		// registered.
		if (mAdapter != null) {
			DownloadManager.getInstance(mContext).unRegisterObserver(mAdapter);
		}
		if (mArray != null) {
			Bitmap bitmap;
			int size = mArray.size();
			// Each record's bitmap is looked up by its download url, recycled if it is not already
			// recycled, and then evicted from the memory cache.
			for (int i = 0; i < size; i++) {
				bitmap = mImageLoader.getMemoryCache().get(mArray.get(i).getDown_url());
				if(bitmap != null && !bitmap.isRecycled()){
					bitmap.recycle();
				}
				mImageLoader.getMemoryCache().remove(mArray.get(i).getDown_url());
			}

			mArray.clear();
		}
	}
}
