/*
 * Feeds a pull-to-refresh ranking list with ApkInfo rows drawn by FhRankApkItemView, opens the
 * details screen when a row is tapped, and keeps rows in step with download events. Download
 * callbacks find the matching entry in the shared list and copy the new state into it. They then
 * refresh just that visible row, or post a full notifyDataSetChanged to the main thread when no
 * list view is set or the row is off screen. setPullListView must be called for taps to be handled
 * and for single-row refreshes.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.ui.listview.PullToRefreshListView;
import com.renvanex.firemarket.view.FhRankApkItemView;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TopMainListAdapter extends BaseAdapter implements
		DownloadObserver, AdapterView.OnItemClickListener {
	private List<ApkInfo> mInfoList;
	private Context context;
	private ImageLoader imageLoader;
	DisplayImageOptions options;
	private int mType;
	private ApkInfo mTempApkInfo;
	private Handler mHandler;
	private String mTag;
	private String mKey;
	private ItemActionListener mItemActionlistener;
	private ApkInfo mApkInfo;
	private PullToRefreshListView mListView;

	public void setPullListView(PullToRefreshListView pullListView) {
		this.mListView = pullListView;
		this.mListView.setOnItemClickListener(this);
	}

	public TopMainListAdapter(Context context, ItemActionListener listener,
			List<ApkInfo> mList, ImageLoader imageLoader, int type) {
		this.context = context;
		this.imageLoader = imageLoader;
		this.mInfoList = mList;
		mType = type;

		// Every image state shows logo_bg. Bitmaps are cached in memory and on disk, follow EXIF
		// orientation, and are decoded as RGB_565, which uses two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.logo_bg)
				.showImageForEmptyUri(R.drawable.logo_bg)
				.showImageOnFail(R.drawable.logo_bg)
				.cacheInMemory(true).cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// The handler is bound to the main looper, so runnableUi and its notifyDataSetChanged run
		// on the UI thread whichever thread posts them.
		mHandler = new Handler(context.getMainLooper());
		mItemActionlistener = listener;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows.
		return mInfoList == null ? 0 : mInfoList.size();

	}

	@Override
	public Object getItem(int position) {
		return mInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelateHolder mHolder;
		if (convertView == null) {
			mHolder = new RelateHolder();
			mHolder.mApkItemView = new FhRankApkItemView(context, imageLoader,
					mType);
			// The holder is stored as the item view's own tag. The cast in the recycle branch
			// relies on every recycled view having been created here.
			mHolder.mApkItemView.setTag(mHolder);
			convertView = mHolder.mApkItemView;
		} else {
			mHolder = (RelateHolder) convertView.getTag();
		}

		ApkInfo mInfo = mInfoList.get(position);
		mHolder.mApkItemView.initdata(mInfo, position);
		return convertView;
	}

	public ApkInfo getApkInfoFromData(List<ApkInfo> data, int position) {
		// Bounds-checked lookup that returns null for a negative position, a null list or a
		// position past the end. For example, a list of size 3 with position 3 gives null.
		if (position < 0 || data == null || data.size() <= position) {
			return null;
		} else {
			return data.get(position);
		}
	}

	public class RelateHolder {
		private FhRankApkItemView mApkItemView;
	}

	/**
	 * Positions arrive shifted by two header rows (the list's own and the podium), so positions 0
	 * to 2 all open the first entry.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// list positions are shifted by the two header rows
		ApkInfo info = mInfoList.get(position-2>0 ? position-2 : 0);
		// A null element opens nothing. The extras apkpkg and apkid carry the package name and app
		// id to ApkDetailsActivity.
		if (info != null) {
			Intent intent = new Intent(context, ApkDetailsActivity.class);
			intent.putExtra("apkpkg", info.getApp_pname());
			intent.putExtra("apkid", info.getAppid());
			context.startActivity(intent);
		}
	}

	@Override
	public void onDownloadProgressed(ApkInfo info) {
		// Utils.getPosition returns -1 when the info has no match, and the event is then ignored.
		// The fields are copied into the list's own object rather than replacing it, so every
		// holder of that entry sees the new progress.
		int pos = Utils.getPosition(mInfoList, info);
		if (pos != -1) {
			mInfoList.get(pos).setDownSize(info.getDownSize());
			mInfoList.get(pos).setApp_size(info.getApp_size());
			mInfoList.get(pos).setStatus(info.getStatus());
			mInfoList.get(pos).setPatch_size(info.getPatch_size());
			mInfoList.get(pos).setSpeed(info.getSpeed());
			updateView(pos);
		}
	}

	private void updateView(int pos) {
		if (mListView == null) {
			mHandler.post(runnableUi);
			return;
		}
		// Converts the adapter position into a child index among the visible rows. With first
		// visible 3, two headers and pos 5, the child at 2 + (5 - 3) = 4 is refreshed.
		int start = mListView.getRefreshableView().getFirstVisiblePosition();
		View view = mListView.getRefreshableView().getChildAt(
				mListView.getRefreshableView().getHeaderViewsCount()
						+ (pos - start));
		// No child at that index means the row is not on screen, so a full refresh on the main
		// thread is posted instead.
		if (view == null) {
			mHandler.post(runnableUi);
			return;
		}
		ApkInfo info = mInfoList.get(pos);
		RelateHolder mHolder = (RelateHolder) view.getTag();
		// freshView repaints only this row from the updated entry, avoiding a rebind of the whole
		// list.
		if (mHolder != null) {
			mHolder.mApkItemView.freshView(info);
		}
	}

	@Override
	public void onDownloadStateChanged(String pkg, int state) {
		// A throwaway ApkInfo with only the package name set serves as the search key; its other
		// fields stay at their defaults.
		mTempApkInfo = new ApkInfo();
		mTempApkInfo.setApp_pname(pkg);
		int pos = Utils.getPosition(mInfoList, mTempApkInfo);
		if (pos != -1) {
			ApkInfo tempbean = mInfoList.get(pos);
			tempbean.setStatus(state);

			updateView(pos);
		}
	}

	public void updateCurView() {
		notifyDataSetChanged();
	}

	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			updateCurView();
		}
	};

	public void setTagKey(String tag, String key) {
		mTag = tag;
		mKey = key;
	}
}
