/*
 * Shows received files in four pager tabs (apps, photos, videos, music), keeps a radio group and
 * the pager in step, and deletes the selected files on a background task. Each tab fragment
 * registers itself in mListenerMap by its "tag" argument when attached, and the activity reaches
 * it through that map for select-all and per-file delete callbacks. Selection and total counts
 * plus the pending-delete table are public static fields, read by getSendSize and onCountChange
 * and zeroed in reSetCount and onDestroy.
 */
package com.renvanex.firemarket.acitvity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.fragment.ReceiveAppFragment;
import com.renvanex.firemarket.fragment.ReceiveAppFragment.OnSelectChangeListener;
import com.renvanex.firemarket.fragment.ReceiveMusicFragment;
import com.renvanex.firemarket.fragment.ReceivePhotoFragment;
import com.renvanex.firemarket.fragment.ReceiveVideoFragment;
import com.renvanex.firemarket.fragment.adapter.ActionTabsAdapter;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.ui.MyViewPager;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.view.DeleteDialog;
import com.renvanex.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 已接收文件Activity
 */
public class ReceiveFileActivity extends BaseActivity implements
		OnClickListener, OnSelectChangeListener {
	private Button mDeleteButton;
	private TextView mSelectAllCB;
	private DeleteDialog mDeleteDialog;
	/**
	 * Index of the shown page, 0 to 3, matching the tab order added in onCreate; the select-all
	 * handler also uses it to fetch the page title.
	 */
	private int mCurrent;
	private RadioGroup mRadioGroup;
	private MyViewPager pager;
	private ActionTabsAdapter mActionTabsAdapter;
	private ArrayList<SendFile> mArrayList;
	private boolean mIsDelete;// 是否在删除
	/**
	 * Reset to 0 at the start of each delete and raised once per entry, whether or not the file
	 * was really removed.
	 */
	public int mdelCount;// 删除的个数

	/** app选中的个数 */
	public static int mSelectAppCount;
	/** photo选中的个数 */
	public static int mSelectPhotoCount;
	/** music选中的个数 */
	public static int mSelectMusicCount;
	/** video选中的个数 */
	public static int mSelectVideoCount;

	/**
	 * Total number of apps, compared with mSelectAppCount to decide the select-all label.
	 */
	public static int mAppSum;
	/** 照片总数 */
	public static int mPhotoSum;
	/** 视频总数 */
	public static int mVideoSum;
	/** 音乐总数 */
	public static int mMusicSum;

	/** 待删除的文件表 */
	public static Hashtable<String, SendFile> mHashMap;

	/**
	 * Filled in onAttachFragment. The select-all handler looks listeners up by page title and
	 * delFile by fixed tag strings, so a fragment is reached only if its "tag" argument equals
	 * those keys.
	 */
	public HashMap<String, OnAllSelectListener> mListenerMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTag = "已接收文件";
		// Created before initMainView hands the adapter to the pager, so fragments attached then
		// can register here.
		mListenerMap = new HashMap<String, OnAllSelectListener>();
		mActionTabsAdapter = new ActionTabsAdapter(getSupportFragmentManager(),
				this);
		// Replaced for every new instance because the field is static and would otherwise keep
		// entries from an earlier screen.
		mHashMap = new Hashtable<String, SendFile>();

		// The order of these four calls fixes the page indices 0 to 3 that the radio group,
		// sendPath and the page listener all assume.
		mActionTabsAdapter.addTab(ReceiveAppFragment.class, null,
				"ReceiveAppFragment");
		mActionTabsAdapter.addTab(ReceivePhotoFragment.class, null,
				"ReceivePhotoFragment");
		mActionTabsAdapter.addTab(ReceiveVideoFragment.class, null,
				"ReceiveVideoFragment");
		mActionTabsAdapter.addTab(ReceiveMusicFragment.class, null,
				"ReceiveMusicFragment");
		mActionTabsAdapter.notifyDataSetChanged();
		setContentView(R.layout.activity_receive_file_layout);
		// Must follow setContentView, since it looks up views from that layout.
		initMainView();
	}

	protected void initMainView() {
		mSelectAllCB = (TextView) findViewById(R.id.all_checkbox);
		mDeleteButton = (Button) findViewById(R.id.delete_files_btn);
		View backView = findViewById(R.id.back_view);
		backView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// textView
		mSelectAllCB.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// True when the label reads "全选", meaning this click selects all. For example,
				// "全选" gives true, the listener is told to select, and setCheck(true) turns the
				// label into "取消"; the next click reverses it.
				boolean isCheck = isChecked();
				String tag = mActionTabsAdapter.getPageTitle(mCurrent)
						.toString();

				OnAllSelectListener oncListener = mListenerMap.get(tag);
				if (oncListener != null) {
					oncListener.onSelectAllAction(tag, isCheck);
				} else {
					LogManager.e("监听器是空的 ：" + tag);
				}

				if (mSelectAllCB != null) {
					setCheck(isCheck);
				}
			}
		});

		mDeleteButton.setOnClickListener(this);
		mRadioGroup = (RadioGroup) findViewById(R.id.select_radio_group);
		pager = (MyViewPager) findViewById(R.id.select_main_layout);
		pager.setAdapter(mActionTabsAdapter);
		pager.setCurrentItem(mCurrent);
		// Matches page 0, the page shown first because mCurrent starts at 0, and logs that first
		// visit.
		MarketApplication.mCurrentTag = "应用";
		MobileStats.sendPathLog(getApplicationContext(), mTag, 0, "click",
				MarketApplication.mCurrentTag);
		// With four pages, a limit of 3 keeps every fragment alive, so all listeners stay
		// registered while switching tabs.
		pager.setOffscreenPageLimit(3);

		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					public void onCheckedChanged(RadioGroup radioGroup,
							int checkedId) {
						String tag = null;
						int allCount = 0;
						int selectCount = 0;
						// An unknown id leaves tag null, both counts at 0 and mCurrent unchanged,
						// so the select-all label falls back to "全选".
						switch (checkedId) {
						case R.id.app_radio_btn:
							mCurrent = 0;
							tag = "ReceiveAppFragment";
							allCount = mAppSum;
							selectCount = mSelectAppCount;
							break;
						case R.id.photo_radio_btn:
							mCurrent = 1;
							tag = "ReceivePhotoFragment";
							allCount = mPhotoSum;
							selectCount = mSelectPhotoCount;
							break;
						case R.id.vedio_radio_btn:
							mCurrent = 2;
							tag = "ReceiveVideoFragment";
							allCount = mVideoSum;
							selectCount = mSelectVideoCount;
							break;
						case R.id.music_radio_btn:
							mCurrent = 3;
							tag = "ReceiveMusicFragment";
							allCount = mMusicSum;
							selectCount = mSelectMusicCount;
							break;
						default:
							break;
						}

						pager.setCurrentItem(mCurrent);
						// Refreshes both labels for the new tab. For example, with mPhotoSum 5 and
						// mSelectPhotoCount 5 the label becomes "取消".
						onCountChange(tag, allCount, selectCount);
					}
				});

		// 监听滚动
		pager.setOnPageChangeListener(new OnPageChangeListener() {

			public void onPageSelected(int position) {

				if (position == 0) {
					// Checking the radio button runs the group listener, which moves the pager to
					// this same position.
					mRadioGroup.check(R.id.app_radio_btn);
				} else if (position == 1) {
					mRadioGroup.check(R.id.photo_radio_btn);
				} else if (position == 2) {
					mRadioGroup.check(R.id.vedio_radio_btn);
				} else if (position == 3) {
					mRadioGroup.check(R.id.music_radio_btn);
				}
				sendPath(position);
				mActionTabsAdapter.isInitData(position);
			}

			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// isInitData is called on every scroll callback as well as on selection.
				mActionTabsAdapter.isInitData(position);
			}

			public void onPageScrollStateChanged(int state) {
			}
		});

	}

	/**
	 * Stores the display name of the page in MarketApplication.mCurrentTag and logs it; an unknown
	 * position keeps the previous name but is still logged.
	 */
	protected void sendPath(int position) {
		switch (position) {
		case 0:
			MarketApplication.mCurrentTag = "应用";
			break;
		case 1:
			MarketApplication.mCurrentTag = "照片";
			break;
		case 2:
			MarketApplication.mCurrentTag = "视频";
			break;
		case 3:
			MarketApplication.mCurrentTag = "音乐";
			break;
		default:
			break;
		}
		MobileStats.sendPathLog(getApplicationContext(), mTag, 0, "click",
				MarketApplication.mCurrentTag);
	}

	public String GetIpAddress() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// 获取Wifi信息
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// 得到IP地址
		int ipAddress = wifiInfo.getIpAddress();
		// 可以转换为xxx.xxx.xxx.xxx
		return new StringBuilder().append(ipAddress & 0xff).append(".")
				.append(ipAddress >> 8 & 0xff).append(".")
				.append(ipAddress >> 16 & 0xff).append(".")
				.append(ipAddress >> 24 & 0xff).toString();
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// Null arguments or a fragment that does not implement OnAllSelectListener throws here;
		// the exception is swallowed and that fragment is not registered.
		try {
			String tag = fragment.getArguments().getString("tag");
			LogManager.d("onAttachFragment tag:" + tag);
			mListenerMap.put(tag, (OnAllSelectListener) fragment);
		} catch (Exception e) {

		}

		super.onAttachFragment(fragment);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// These statics outlive the activity, so they are zeroed to stop the next screen starting
		// with old counts.
		mSelectAppCount = 0;
		mAppSum = 0;
		mSelectPhotoCount = 0;
		mPhotoSum = 0;
		mSelectVideoCount = 0;
		mVideoSum = 0;
		mSelectMusicCount = 0;
		mMusicSum = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sends the pause broadcast each time the screen comes back to the foreground, not only on
		// first start.
		pauseMusic();
	}

	private void pauseMusic() {
		Intent freshIntent = new Intent();
		freshIntent.setAction("com.android.music.musicservicecommand.pause");
		freshIntent.putExtra("command", "pause");
		sendBroadcast(freshIntent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.all_checkbox:
			if (isChecked()) {
				mSelectAllCB.setText(" 取消");
			} else {
				mSelectAllCB.setText(" 全选");
			}
			break;
		case R.id.delete_files_btn:
			// An empty table only shows a toast; a null table falls through to deletion. A stored
			// true for "show_receive_file_del" skips the confirmation dialog.
			if (mHashMap != null && mHashMap.size() == 0) {
				ToastUtil.show("请选择再删除");
			} else {
				if (PreferenceUtil.getInstance(this).getBoolean(
						"show_receive_file_del", false)) {
					delete();
				} else {
					showDelTipDialog();
				}
			}
			break;
		default:
			break;
		}
	}

	private void showDelTipDialog() {

		// A new dialog is built on every call. Only the delete button saves the "not again"
		// checkbox, so cancelling leaves the preference unchanged.
		final Dialog delDialog = new Dialog(this, R.style.dialog);
		View mContentView = View.inflate(this,
				R.layout.download_delete_dialog, null);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		delDialog.setContentView(mContentView, layoutParams);
		TextView textView = (TextView) mContentView
				.findViewById(R.id.content_textView);
		textView.setText("确定要删除所选择的文件么？");
		final CheckBox check = (CheckBox) mContentView
				.findViewById(R.id.not_tip_next);
		check.setChecked(false);
		Button cancelBtn = (Button) mContentView.findViewById(R.id.button_cancel);
		Button delBtn = (Button) mContentView.findViewById(R.id.button_del);
		cancelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if (delDialog != null && delDialog.isShowing()) {
					delDialog.dismiss();
				}
			}
		});
		delBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				delDialog.dismiss();
				PreferenceUtil.getInstance(ReceiveFileActivity.this)
						.setPrefrence("show_receive_file_del",
								check.isChecked());
				delete();
			}
		});
		if (!delDialog.isShowing()) {
			delDialog.show();
		}
	}

	public Boolean isChecked() {
		return mSelectAllCB.getText().toString().equals("全选");
	}

	@Override
	public void onCountChange(String tag, int allCount, int selectCount) {
		int size = getSendSize();
		LogManager.d("tag:" + tag + ",allCount:" + allCount + ",selectCount:"
				+ selectCount + ",allcount:" + size);
		if (size > 0) {
			mDeleteButton.setText("删除(" + size + ")");
		} else {
			mDeleteButton.setText("删除");
		}
		if (allCount == selectCount && selectCount != 0) {
			setCheck(true);
		} else {
			setCheck(false);
		}
	}

	/**
	 * Also resets the sums, so no tab matches select-all until new counts arrive.
	 */
	public void reSetCount() {
		mSelectAppCount = 0;
		mAppSum = 0;
		mSelectPhotoCount = 0;
		mPhotoSum = 0;
		mSelectVideoCount = 0;
		mVideoSum = 0;
		mSelectMusicCount = 0;
		mMusicSum = 0;
		mDeleteButton.setText("删除");
	}

	public void setCheck(boolean flag) {
		if (flag) {
			mSelectAllCB.setText("取消");

		} else {
			mSelectAllCB.setText("全选");

		}
	}

	public static int getSendSize() {
		return mSelectAppCount + mSelectPhotoCount + mSelectVideoCount
				+ mSelectMusicCount;
	}

	/**
	 * The task shows the progress dialog first, then deletes each table entry on a worker thread
	 * and reports progress after each one. Last, it clears the table, resets the counts and asks
	 * the media scanner to scan the external storage root.
	 */
	public void delete() {

		mIsDelete = true;
		new AsyncTask<Void, Integer, Void>() {

			@Override
			protected void onPreExecute() {
				showDeleteDialog();
			}

			@Override
			protected void onPostExecute(Void result) {
				mIsDelete = false;
				mHashMap.clear();
				if (mDeleteDialog != null) {
					mDeleteDialog.dismiss();
				}
				reSetCount();

				try {
					// Any failure of the scan request is ignored, so the deletion still counts as
					// finished.
					MediaScannerConnection.scanFile(
							ReceiveFileActivity.this.getApplicationContext(),
							new String[] { Environment
									.getExternalStorageDirectory()
									.getAbsolutePath() }, null, null);
				} catch (Exception e) {
				}

			}

			@Override
			protected void onProgressUpdate(Integer... progresses) {
				LogManager.d("onProgressUpdate:" + mdelCount);
				// The total comes from getSendSize, which still holds the counts from before the
				// delete because reSetCount runs only in onPostExecute.
				mDeleteDialog.updateProgress(progresses[0], getSendSize());
			}

			@Override
			protected Void doInBackground(Void... params) {
				mdelCount = 0;
				if (mHashMap != null) {

					Set<Map.Entry<String, SendFile>> entrySet = mHashMap
							.entrySet();
					Iterator<Entry<String, SendFile>> iter = entrySet.iterator();
					while (iter.hasNext()) {

						Entry<String, SendFile> entry = iter.next();
						SendFile info = entry.getValue();
						// Runs on the worker thread, so the fragment's onDeleteAction is called
						// off the main thread.
						delFile(info);
						mdelCount++;
						publishProgress(mdelCount);
					}
				}

				return null;

			}
		}.execute((Void)null);

	}

	/**
	 * 显示删除提示框
	 */
	public void showDeleteDialog() {
		// Built on first use and reused for later deletes; the progress bar starts at 0 of the
		// selected total.
		if (mDeleteDialog == null) {
			mDeleteDialog = new DeleteDialog(this, R.style.dialog);
		}
		mDeleteDialog.show();
		mDeleteDialog.updateProgress(0, getSendSize());
	}

	/**
	 * Removes the file only when its path is set and exists, and ignores the result of delete. The
	 * type codes map 0 to apps, 4 to photos, 2 to videos and 3 to music; any other type gives an
	 * empty tag with no listener, so no fragment is told. The listener is called even when the
	 * path is null.
	 */
	private void delFile(SendFile file) {
		String savePath = file.getmFilePath();
		if (savePath != null) {
			File fileDir = new File(savePath);
			if (fileDir.exists()) {
				fileDir.getAbsoluteFile().delete();
			}
		}

		// 按文件类型找到对应的页面
		String tag = "";
		switch (file.getmType()) {
		case 0:
			tag = "ReceiveAppFragment";
			break;
		case 4:
			tag = "ReceivePhotoFragment";
			break;
		case 2:
			tag = "ReceiveVideoFragment";
			break;
		case 3:
			tag = "ReceiveMusicFragment";
			break;
		default:
			break;
		}
		OnAllSelectListener oncListener = mListenerMap.get(tag);
		if (oncListener != null) {
			oncListener.onDeleteAction(tag, savePath);
		}

	}


}
