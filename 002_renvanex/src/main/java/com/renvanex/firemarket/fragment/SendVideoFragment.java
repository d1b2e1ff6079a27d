/*
 * Lists every video on external storage for sending and tracks how many the user has picked. A
 * background query fills mArray, dropping rows without a path or with a zero-length file, then one
 * more thread loads thumbnails in order. Each step posts to mHandler, which publishes the totals
 * to SelectFileActivity's static counters and the host listener and then calls freshViewData.
 * Tapping a row toggles it through ClickClallback, and select-all sets every row; both keep the
 * sendFileUtils map keyed by file path in step with mSelectCount.
 */
package com.renvanex.firemarket.fragment;

import com.renvanex.firemarket.acitvity.OnSelectListener;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.SelectFileActivity;
import com.renvanex.firemarket.comm.sendFileUtils;
import com.renvanex.firemarket.fragment.adapter.SendVideoAdapter;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SendVideoFragment extends BaseAbListViewFragment implements OnSelectListener {
	private List<SendFile> mArray;
	private sendFileUtils mSendUtils;

	private SendVideoAdapter mAdapter;
	private ListView mListView;
	ContentResolver cr;
	private int mSelectCount;
	private int mAllCount;

	BitmapFactory.Options options = new BitmapFactory.Options();
	private TextView mEmptyText;

	private SendAppFragment.OnFragmentSelectListener mFListener;

	/**
	 * The "tag" argument names this fragment; onSelectAllAction checks for the same string.
	 */
	public SendVideoFragment() {
		Bundle b = new Bundle();
		b.putString("tag", "SendVideoFragment");
		setArguments(b);
	}

	@Override
	protected void loadData() {
		getVideoThumbnail();
	}

	@Override
	public void initInfoView(View rootView) {
		mListView = (ListView) rootView.findViewById(R.id.send_listview);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.base_fragment_layout, container, false);
		mLoadingStub = (ViewStub) rootView.findViewById(R.id.viewstub_loading_layout);
		mEmptyStub = (ViewStub) rootView.findViewById(R.id.viewstub_empty_layout);
		mInfoStub = (ViewStub) rootView.findViewById(R.id.viewstub_pulllist);

		mInfoStub.setLayoutResource(R.layout.send_music_fragment);
		mEmptyStub.setLayoutResource(R.layout.data_empty_layout);
		// Shows view 0 while loading; loadData starts the query thread.
		showView(0);
		loadData();
		return rootView;
	}

	@Override
	public void initEmptyView(View rootView) {
		mEmptyText = (TextView) rootView.findViewById(R.id.empty_text);
		mEmptyText.setText("不会吧，你手机中竟然一个视频都没有,无法分享给小伙伴哦。");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSendUtils = sendFileUtils.getInstance(mActivity);
		mArray = new ArrayList<SendFile>();
		// The host activity must implement OnFragmentSelectListener, or this cast throws
		// ClassCastException.
		mFListener = (SendAppFragment.OnFragmentSelectListener) mActivity;
		cr = mActivity.getContentResolver();
	}

	/**
	 * Built without an explicit Looper, so it runs on the constructing thread's looper; worker
	 * threads post here so counters and views are updated there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			SelectFileActivity.mVideoSum = mAllCount;
			SelectFileActivity.mSelectVideoCount = mSelectCount;
			mFListener.onCountChange("SendVideoFragment", SelectFileActivity.mVideoSum, SelectFileActivity.mSelectVideoCount);
			freshViewData();
		};
	};

	private void getVideoThumbnail() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] projection = {
						MediaStore.Video.Media._ID, 
						MediaStore.Video.Media.BUCKET_ID, 
						MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
						MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA };

				// No selection, so every video row is returned, one per file.
				Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, "");
				BitmapFactory.Options options = new BitmapFactory.Options();
				try {
				while (cursor != null && cursor.moveToNext()) {
					String folderId = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
					String folder = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
					long fileId = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
					String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
					if (path == null) {
						continue;
					}

					SendFile sendfile = new SendFile();
					sendfile.setmFileName(fileName);
					sendfile.setmFilePath(path);
					sendfile.setId(fileId);
					File file = new File(sendfile.getmFilePath());
					long size = file.length();
					sendfile.setmFileSize(size);
					sendfile.setSelect(false);
					sendfile.setmType(2);

					// File.length() gives 0 for an empty file or a path that cannot be read, so
					// such rows are left out of the list.
					if (size > 0) {
						mArray.add(sendfile);
					}
				}
				} finally {
					if (cursor != null && (!cursor.isClosed())) {
						cursor.close();
					}
				}
				// Counted after filtering: 5 rows with one null path and one empty file give 3.
				mAllCount = mArray.size();
				mHandler.sendEmptyMessage(0);
				getImage();

				if (cursor != null && (!cursor.isClosed())) {
					cursor.close();
				}
			}
		}).start();

	}
	public void getImage() {
		// Unlike the photo list, thumbnails load in a single thread, one video after another.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < mArray.size(); i++) {
					final int pos = i;
					SendFile file = mArray.get(pos);
					file.setmIcon(MediaStore.Video.Thumbnails.getThumbnail(cr, file.getId(),
							MediaStore.Video.Thumbnails.MINI_KIND, options));

					file.setThumbnailBitmap(MediaStore.Video.Thumbnails.getThumbnail(cr, file.getId(),
							MediaStore.Video.Thumbnails.MICRO_KIND, options));
					LogManager.d("getImage:" + pos + ",file:" + file.getId() + ",icon:" + file.getmIcon());

					// Posts a refresh after every video, so icons appear one at a time as they
					// load.
					mHandler.sendEmptyMessage(0);
				}
			}
		}).start();
		
	}

	@Override
	public void initData() {
		super.initData();
	}

	public void freshViewData() {
		showView(1);
		// The adapter is made once, around mArray; later calls only notify it.
		if (mAdapter == null) {
			if (getActivity() == null) {
				return;
			}
			// Toggles the tapped row, moves mSelectCount by one and adds or removes the file path
			// in the shared send map.
			mAdapter = new SendVideoAdapter(getActivity(), mArray, cr, new ClickClallback() {
				@Override
				public void click(int position) {
					LogManager.d("onItemClick mSelectCount:" + mSelectCount);
					SendFile file = mArray.get(position);
					file.setSelect(!file.isSelect());
					// Example: with 2 selected, tapping an unselected row makes 3; tapping it
					// again returns to 2.
					if (file.isSelect()) {
						mSelectCount++;
					} else {
						mSelectCount--;
					}

					if (file.isSelect()) {
						mSendUtils.mhaHashMap.put(file.getmFilePath(), file);
					} else {
						mSendUtils.mhaHashMap.remove(file.getmFilePath());
					}
					mHandler.sendEmptyMessage(0);
				}
			});
			mListView.setAdapter(mAdapter);

		}
		mAdapter.notifyDataSetChanged();
		// An empty list switches to view 2, whose text initEmptyView sets.
		if (mAdapter.getCount() == 0) {
			showView(2);
		}

	}

	@Override
	public void onSelectAllAction(String tag, boolean isSelect) {
		// Only the fragment whose tag matches reacts to select-all.
		if (tag.equals("SendVideoFragment")) {
			for (int i = 0; i < mArray.size(); i++) {
				SendFile file = mArray.get(i);
				LogManager.d("isselcet :" + file.isSelect());
				file.setSelect(isSelect);
				if (isSelect) {
					mSendUtils.mhaHashMap.put(file.getmFilePath(), file);
				} else {
					mSendUtils.mhaHashMap.remove(file.getmFilePath());
				}
			}

			if (isSelect) {
				// After select-all every kept video is selected, so the count equals the list
				// size, which is also mAllCount.
				mSelectCount = mArray.size();
			} else {
				mSelectCount = 0;
			}
			mHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * The adapter calls click with the position of the row the user tapped.
	 */
	public interface ClickClallback {
		public void click(int position);
	}

}
