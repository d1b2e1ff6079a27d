/*
 * Lists the device's image folders for sending, one row per folder with its image count, and
 * tracks how many images the user has picked. A background query fills mArray, then per-folder
 * threads load thumbnails; each step posts to mHandler, which publishes the totals to
 * SelectFileActivity's static counters and the host listener and then calls freshViewData. Tapping
 * a folder opens SelectImgActivity with request code 100, and onActivityResult folds the returned
 * per-folder count into the overall count. Select-all updates every folder, the sendFileUtils map
 * keyed by folder name and the static mhasHashMap of per-folder child lists, which onCreate
 * creates and onDestroy clears.
 */
package com.renvanex.firemarket.fragment;

import com.renvanex.firemarket.acitvity.OnSelectListener;
import android.content.ContentResolver;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.SelectFileActivity;
import com.renvanex.firemarket.acitvity.SelectImgActivity;
import com.renvanex.firemarket.comm.sendFileUtils;
import com.renvanex.firemarket.fragment.adapter.SendPhotoFileAdapter;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SendPhotoFragment extends BaseAbListViewFragment implements OnSelectListener {
	private List<SendFile> mArray;
	private sendFileUtils mSendUtils;
	private SendPhotoFileAdapter mAdapter;
	ContentResolver cr;
	private int mSelectCount;
	private int mAllCount;
	/**
	 * Static, so every instance shares it: maps a folder name to that folder's child file list,
	 * and is read by onSelectAllAction to flag or unselect each child. onCreate replaces it and
	 * onDestroy clears it and sets it to null.
	 */
	public static HashMap<String, List<SendFile>> mhasHashMap;
	private SendAppFragment.OnFragmentSelectListener mFListener;
	private String arrays[];
	private int count = 0;
	BitmapFactory.Options options = new BitmapFactory.Options();

	private ListView mListView;
	/**
	 * Position of the folder last opened, so onActivityResult can find which SendFile the returned
	 * count belongs to.
	 */
	private int mLastSelectPos;

	/**
	 * The "tag" argument names this fragment; onSelectAllAction only acts on the same string.
	 */
	public SendPhotoFragment() {
		Bundle b = new Bundle();
		b.putString("tag", "SendPhotoFragment");
		setArguments(b);
	}

	@Override
	protected void loadData() {
		super.loadData();
		getPhotoThumbnail();
	}

	@Override
	public void initInfoView(View rootView) {
		mListView = (ListView) rootView.findViewById(R.id.send_listview);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the folder's selection state, image count, current selected count and
				// name so the image picker can start from them.
				SendFile file = mArray.get(position);
				Intent intent = new Intent();
				intent.putExtra("isSelect", file.isSelect());
				LogManager.d("onItemClick isSelect," + file.isSelect());
				intent.putExtra("sum", SelectFileActivity.getSendSize());
				intent.putExtra("itemsum", file.getCount());
				intent.putExtra("selectcount", file.getSelectCount());
				LogManager.d("selectcount:" + file.getSelectCount());
				String name = file.getmFileName();
				intent.putExtra("foldname", name);
				intent.setClass(mActivity, SelectImgActivity.class);
				mLastSelectPos = position;
				// Request code 100 is the only one onActivityResult handles.
				startActivityForResult(intent, 100);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.base_fragment_layout, container, false);
		mLoadingStub = (ViewStub) rootView.findViewById(R.id.viewstub_loading_layout);
		mEmptyStub = (ViewStub) rootView.findViewById(R.id.viewstub_empty_layout);
		mInfoStub = (ViewStub) rootView.findViewById(R.id.viewstub_pulllist);

		mInfoStub.setLayoutResource(R.layout.send_music_fragment);
		mEmptyStub.setLayoutResource(R.layout.data_empty_layout);
		// Shows view 0 while the query runs; loadData starts the background work that later calls
		// freshViewData.
		showView(0);
		loadData();
		return rootView;
	}

	@Override
	public void initEmptyView(View rootView) {
		TextView text = (TextView) rootView.findViewById(R.id.empty_text);
		text.setText("不会吧，你手机中竟然一张照片都没有,无法分享给小伙伴哦。");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mhasHashMap != null) {
			mhasHashMap.clear();
			mhasHashMap = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Derives the new total from the change in this folder alone, without rescanning the other
		// folders.
		if (requestCode == 100) {
			int curSelectCount = data.getIntExtra("selectcount", 0);
			SendFile file = mArray.get(mLastSelectPos);
			LogManager.d("curSelectCount:" + curSelectCount + ",lastselectcount:" + file.getSelectCount()
					+ ",mSelectCount:" + SelectFileActivity.mSelectPhotoCount);
			// Example: 10 images picked overall, this folder had 3 and now returns 5, so the total
			// becomes 10 + 5 - 3 = 12.
			mSelectCount = SelectFileActivity.mSelectPhotoCount + curSelectCount - file.getSelectCount();
			file.setSelectCount(curSelectCount);

			// A folder counts as selected only when every image in it was picked; a partial pick
			// leaves it unselected.
			if (curSelectCount != file.getCount()) {
				file.setSelect(false);
			} else {
				file.setSelect(true);
			}
			mHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSendUtils = sendFileUtils.getInstance(mActivity);
		mArray = new ArrayList<SendFile>();
		// The host activity must implement OnFragmentSelectListener, or this cast throws
		// ClassCastException.
		mFListener = (SendAppFragment.OnFragmentSelectListener) mActivity;
		mhasHashMap = new HashMap<String, List<SendFile>>();
		cr = mActivity.getContentResolver();

	}

	/**
	 * Built without an explicit Looper, so it runs on the looper of the thread that constructs the
	 * fragment; the worker threads post here so counters and views are updated on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			SelectFileActivity.mPhotoSum = mAllCount;
			SelectFileActivity.mSelectPhotoCount = mSelectCount;
			mFListener.onCountChange("SendPhotoFragment", SelectFileActivity.mPhotoSum,
					SelectFileActivity.mSelectPhotoCount);
			freshViewData();
		};
	};

	private void getPhotoThumbnail() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
						MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, "count(" + MediaStore.Images.Media._ID + ")" };
				// The selection text closes the provider's WHERE clause and appends a GROUP BY on
				// the bucket display name, with "--" turning the rest into an SQL comment. Each
				// row is therefore one folder, and column 5, count(_ID), holds how many images it
				// has.
				String selection = " 0==0)  group by " + // 查询条件
						MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " --(";

				Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null, "");
				mAllCount = 0;
				// A null cursor skips the loop, leaving mArray empty and mAllCount at 0.
				while (cursor != null && cursor.moveToNext()) {
					String folderId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
					String folder = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
					long fileId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					int count = cursor.getInt(5);
					LogManager.e("===========图片路径:" + path);
					// mAllCount is the sum of the folder counts; folders of 4 and 6 images give
					// 10.
					mAllCount += count;
					SendFile sendfile = new SendFile();
					sendfile.setId(fileId);
					sendfile.setmFid(folderId);
					sendfile.setmFileName(folder);
					sendfile.setmFilePath(path);
					// The size comes from the file at the row's DATA path, which is a single image
					// from the group.
					File file = new File(sendfile.getmFilePath());
					long size = file.length();
					sendfile.setmFileSize(size);

					sendfile.setSelect(false);
					sendfile.setCount(count);
					// Type 4 marks these entries as photo-folder rows.
					sendfile.setmType(4);
					mArray.add(sendfile);
				}
				
				// The first refresh shows folder names and counts before any thumbnail exists.
				mHandler.sendEmptyMessage(0);
				getImage();
				if (cursor != null && (!cursor.isClosed())) {
					cursor.close();
				}
			}
		}).start();

	}

	public void getImage() {
		// Starts one thread per folder; each loads the mini and micro thumbnails for its row's
		// _ID, then posts a refresh so the icon appears when ready.
		for (int i = 0; i < mArray.size(); i++) {
			final int pos = i;
			new Thread(new Runnable() {
				@Override
				public void run() {

					SendFile file = mArray.get(pos);
					file.setmIcon(MediaStore.Images.Thumbnails.getThumbnail(cr, file.getId(),
							MediaStore.Images.Thumbnails.MINI_KIND, options));

					file.setThumbnailBitmap(MediaStore.Images.Thumbnails.getThumbnail(cr, file.getId(),
							MediaStore.Images.Thumbnails.MICRO_KIND, options));
					LogManager.d("getImage:" + pos + ",file:" + file.getId() + ",icon:" + file.getmIcon());

					mHandler.sendEmptyMessage(0);
				}
			}).start();
		}
	}

	/**
	 * 获取点击文件夹下的图片
	 * 
	 * @param Fname
	 */
	public void getChildPhoto(final String Fname) {
		// On a background thread, queries every image whose bucket display name equals Fname and
		// builds a type-1 SendFile for each row, taking the size from the file on disk.
		new Thread(new Runnable() {
			@Override
			public void run() {
				LogManager.d("start time:" + System.currentTimeMillis());

				String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, // photo
																										// directory
						MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA // photo
																							// path
				};
				String selection = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?";
				ContentResolver cr = mActivity.getContentResolver();
				Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
						new String[] { String.valueOf(Fname) }, "");
				BitmapFactory.Options options = new BitmapFactory.Options();

				while (cursor.moveToNext()) {
					String folderId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
					long fileId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
					String finaName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					SendFile sendfile = new SendFile();
					sendfile.setmFid(folderId);
					sendfile.setmFileName(finaName);
					sendfile.setmFilePath(path);
					File file = new File(sendfile.getmFilePath());
					long size = file.length();
					sendfile.setmFileSize(size);
					sendfile.setmType(1);
				}
				LogManager.d("end time:" + System.currentTimeMillis());
				if (cursor != null && (!cursor.isClosed())) {
					cursor.close();
				}
			}
		}).start();

	}

	@Override
	public void initData() {
		super.initData();
	}

	/**
	 * The adapter is made once, around mArray, so later changes to the list show through
	 * notifyDataSetChanged.
	 */
	public void freshViewData() {
		showView(1);
		if (getActivity() != null) {
			if (mAdapter == null) {
				if (getActivity() == null) {
					return;
				}
				mAdapter = new SendPhotoFileAdapter(getActivity(), mArray, mFListener, cr);
				mListView.setAdapter(mAdapter);
			}
			mAdapter.setSelectCount(mSelectCount, mAllCount);
			mAdapter.notifyDataSetChanged();
			// An empty adapter switches to view 2, whose text initEmptyView sets.
			if (mAdapter.getCount() == 0) {
				showView(2);
			}
		}
	}

	@Override
	public void onSelectAllAction(String tag, final boolean isSelect) {
		LogManager.d("onSelectAllAction tag:" + tag + ",isSelect:" + isSelect);
		// Each fragment receives select-all calls, so only the one whose tag matches acts.
		if (tag.equals("SendPhotoFragment")) {
			for (int i = 0; i < mArray.size(); i++) {
				final SendFile file = mArray.get(i);
				file.setSelect(isSelect);
				// Child lists are changed on a separate thread per folder, so the loop does not
				// wait for them.
				if (mhasHashMap.containsKey(file.getmFileName())) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							List<SendFile> mList = mhasHashMap.get(file.getmFileName());
							for (SendFile s : mList) {

								s.setSelect(isSelect);
							}

						}
					}).start();
				}
				// Selecting stores the folder under its name in the shared send map with every
				// image counted; unselecting removes that key and then, on another thread, each
				// child's file path key.
				if (isSelect) {
					file.setSelectCount(file.getCount());
					mSendUtils.mhaHashMap.put(file.getmFileName(), file);
				} else {
					file.setSelectCount(0);

					mSendUtils.mhaHashMap.remove(file.getmFileName());
					if (mhasHashMap.containsKey(file.getmFileName())) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								List<SendFile> mList = mhasHashMap.get(file.getmFileName());
								for (SendFile s : mList) {
									mSendUtils.mhaHashMap.remove(s.getmFilePath());
								}
							}
						}).start();
					}
				}
			}
			// Select-all sets the total straight to mAllCount or 0 rather than summing per folder.
			if (isSelect) {
				mSelectCount = mAllCount;
			} else {
				mSelectCount = 0;
			}
			mHandler.sendEmptyMessage(0);
		}
	}
}
