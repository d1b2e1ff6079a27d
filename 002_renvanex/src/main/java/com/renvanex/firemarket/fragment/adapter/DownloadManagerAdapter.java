/*
 * Backs a list of download entries with rows that show icon, name, progress, status text and a
 * ClickButton whose look follows each entry's status. Button clicks go through clickButtonListener
 * to the ItemActionListener, and the row is found from the position that getView stores on the
 * button with setExtraInt. As a DownloadObserver, the adapter copies progress and state from
 * incoming ApkInfo objects into the matching stored entry. It then repaints only that visible row
 * through updateView, or falls back to a full notifyDataSetChanged posted on the main-thread
 * Handler. Tapping a row toggles its bottom action bar, tracked by openId; setListView must run
 * before observer callbacks or item clicks arrive, because both use myListView.
 */
package com.renvanex.firemarket.fragment.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.firemarket.acitvity.ApkDetailsActivity;
import com.renvanex.firemarket.apkcontroll.DownloadObserver;
import com.renvanex.firemarket.apkcontroll.ItemActionListener;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.NetUtils;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.download.DownloadManager;
import com.renvanex.firemarket.download.button.AbsStatusButton;
import com.renvanex.firemarket.download.button.ClickButton;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class DownloadManagerAdapter extends BaseAdapter implements
		DownloadObserver, AdapterView.OnItemClickListener {
	/**
	 * Lets the host react when the list becomes empty; fired from DelItem and from
	 * onDownloadStateChanged after removals.
	 */
	public static interface Callback {
		public void handleClearEvent();
	}

	private Context mContext;
	private List<ApkInfo> mArray;
	/**
	 * Each handler reads the row position that getView stored on the button, so a recycled row
	 * acts on the entry it currently shows; getApkInfoFromData yields null for a position outside
	 * the list.
	 */
	private AbsStatusButton.ButtonStateListener clickButtonListener = new AbsStatusButton.ButtonStateListener() {
		@Override
		public void onDownloadClick(AbsStatusButton actionButton, int clickType) {
			if (mItemActionlistener != null) {
				int position = actionButton.getExtraInt();
				ApkInfo apkInfo = getApkInfoFromData(mArray, position);
				int[] start_location = new int[2];
				actionButton.getLocationInWindow(start_location);
				mItemActionlistener.onStartDownload(apkInfo, 0, 0, "");
			}
		}

		@Override
		public void onUpdateClick(AbsStatusButton actionButton, int clickType) {
			if (mItemActionlistener != null) {
				int position = actionButton.getExtraInt();
				ApkInfo apkInfo = getApkInfoFromData(mArray, position);
				if (apkInfo != null) {
					int[] start_location = new int[2];
					actionButton.getLocationInWindow(start_location);
					mItemActionlistener.onStartUpdate(apkInfo, 0, 0, "");
				}
			}
		}

		@Override
		public void onInstallClick(AbsStatusButton actionButton, int clickType) {
			if (mItemActionlistener != null) {
				int position = actionButton.getExtraInt();
				ApkInfo apkInfo = getApkInfoFromData(mArray, position);
				if (apkInfo != null) {
					mItemActionlistener.onStartInstall(apkInfo);
				}
			}
		}

		@Override
		public void onStopClick(AbsStatusButton actionButton, int clickType) {
			if (mItemActionlistener != null) {
				int position = actionButton.getExtraInt();
				ApkInfo apkInfo = getApkInfoFromData(mArray, position);
				if (apkInfo != null) {
					mItemActionlistener.onPauseDownload(apkInfo);
				}
			}
		}

		// Unlike the other handlers, this one runs even when mItemActionlistener is null, and
		// passes that value on to Constants.openApp.
		@Override
		public void onOpenClick(AbsStatusButton actionButton, int clickType) {
			int position = actionButton.getExtraInt();
			ApkInfo apkInfo = getApkInfoFromData(mArray, position);
			if (apkInfo != null) {
				Constants.openApp(mContext, apkInfo, mItemActionlistener);
			}

		}

	};
	private Callback callback;
	private Bitmap mBitmap;
	private ImageLoader imageLoader;
	DisplayImageOptions options;
	private Handler mHandler;
	private ApkInfo mApkInfo;
	private ItemActionListener mItemActionlistener;
	/**
	 * Adapter position of the row whose bottom layout is expanded, or -1 when none; reset on every
	 * removal so the expanded bar does not land on whichever entry shifts into that position.
	 */
	private int openId = -1;
	ListView myListView;

	/**
	 * Swaps the backing list without notifying; the list redraws only after notifyDataSetChanged
	 * or updateCurView.
	 */
	public void setList(List<ApkInfo> mList) {
		this.mArray = mList;
	}

	public DownloadManagerAdapter(Context context, List<ApkInfo> list,
			ItemActionListener itemActionListener, Callback callback) {
		this.mContext = context;
		this.mArray = list;
		this.callback = callback;
		this.imageLoader = ImageLoader.getInstance();
		// Icons show logo_bg while loading, for an empty URI and on failure, and are cached in
		// memory and on disk; RGB_565 uses two bytes per pixel instead of four for ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.logo_bg)
				.showImageForEmptyUri(R.drawable.logo_bg)
				.showImageOnFail(R.drawable.logo_bg).cacheInMemory(true)
				.cacheOnDisc(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Bound to the main looper so observer callbacks can schedule full list refreshes on the
		// UI thread.
		this.mHandler = new Handler(mContext.getMainLooper());
		mItemActionlistener = itemActionListener;
	}

	@Override
	public int getCount() {
		return mArray == null ? 0 : mArray.size();
	}

	@Override
	public Object getItem(int position) {
		return mArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Registers this adapter as the list's item click listener; updateView and onItemClick both
	 * depend on myListView being set here.
	 */
	public void setListView(ListView myListview) {
		this.myListView = myListview;
		myListView.setOnItemClickListener(this);
	}

	/**
	 * Row view cache attached with setTag so the findViewById lookups run once per inflated row.
	 */
	public class ViewHolder {
		ClickButton mDownloadBtn;
		TextView mNameText;
		TextView mDownloadStatus;
		TextView mDownloadSpeed;
		TextView mDownloadProgress;
		ProgressBar mProgressBar;
		public ImageView mIconImage;
		LinearLayout mDeleteText;
		LinearLayout mInfoText;
		LinearLayout mBottomLayout;
		boolean isShow;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder mHolder;
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.download_item_layout,
					null);
			mHolder = new ViewHolder();
			mHolder.mIconImage = (ImageView) convertView
					.findViewById(R.id.apk_download_icon);
			mHolder.mNameText = (TextView) convertView
					.findViewById(R.id.apk_download_name);
			mHolder.mProgressBar = (ProgressBar) convertView
					.findViewById(R.id.apk_download_progress);
			mHolder.mDownloadStatus = (TextView) convertView
					.findViewById(R.id.apk_download_status);
			mHolder.mDownloadBtn = (ClickButton) convertView
					.findViewById(R.id.apk_download_btn);
			mHolder.mDeleteText = (LinearLayout) convertView
					.findViewById(R.id.apk_download_delete);
			mHolder.mInfoText = (LinearLayout) convertView
					.findViewById(R.id.apk_download_info);
			mHolder.mBottomLayout = (LinearLayout) convertView
					.findViewById(R.id.apk_download_layout);
			mHolder.mDownloadSpeed = (TextView) convertView
					.findViewById(R.id.apk_download_speed);
			mHolder.mDownloadProgress = (TextView) convertView
					.findViewById(R.id.apk_download_100progress);
			// One shared listener per inflated button is enough, because the entry is resolved
			// from the button's extra int at click time rather than captured here.
			mHolder.mDownloadBtn.setButtonClickListener(clickButtonListener);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		final ApkInfo info = mArray.get(position);
		mHolder.mDownloadBtn.setStateTextVisible(View.GONE);
		mHolder.mDownloadBtn.resetButtonState(info.getStatus(),
				info.getPersent());
		// Must be refreshed on every bind because rows are recycled; clickButtonListener reads it
		// to find the entry.
		mHolder.mDownloadBtn.setExtraInt(position);
		// Icons load from the network only on Wi-Fi or when the "setting_showpic" preference
		// (default true) allows it; otherwise the empty URI makes the loader show the logo_bg
		// placeholder.
		if (NetUtils.isWifi()
				|| PreferenceUtil.getInstance(mContext).getBoolean(
						"setting_showpic", true)) {
			imageLoader.displayImage(info.getIcon_url(), mHolder.mIconImage,
					options);
		} else {
			imageLoader.displayImage("", mHolder.mIconImage, options);
		}

		mHolder.mNameText.setText(info.getApp_name());
		// Deletion asks for confirmation unless "show_del" is true, which the dialog stores when
		// its not_tip_next box is ticked.
		mHolder.mDeleteText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!PreferenceUtil.getInstance(mContext).getBoolean("show_del",
						false)) {
					showDeleteDialog(mContext, info, position);
				} else {
					DelItem(info, position);
				}

			}
		});
		// Only the row at openId shows its bottom layout; every other row hides it so a recycled
		// view keeps no expanded state.
		if (openId == position) {
			mHolder.mBottomLayout.setVisibility(View.VISIBLE);
		} else {
			mHolder.mBottomLayout.setVisibility(View.GONE);
		}
		mHolder.mInfoText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 应用详情
				Intent intent = new Intent(mContext, ApkDetailsActivity.class);
				intent.putExtra("apkpkg", info.getApp_pname());
				intent.putExtra("apkid", info.getAppid());
				mContext.startActivity(intent);

			}
		});
		handleDataState(info, mHolder.mProgressBar, mHolder.mDownloadStatus,
				mHolder.mDownloadProgress, mHolder.mDownloadSpeed);

		return convertView;
	}

	/**
	 * Dialog width is the window width minus dialog_window_margin. Confirming zeroes the entry's
	 * downloaded size, removes it through DelItem and, if the box is ticked, saves "show_del" so
	 * later deletes skip the dialog.
	 */
	private void showDeleteDialog(Context context, final ApkInfo info,
			final int pos) {
		final Dialog delDialog = new Dialog(context, R.style.dialog);
		View mContentView = View.inflate(context,
				R.layout.download_delete_dialog, null);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				(int) (DisplayUtil.Winwidth-mContext.getResources().getDimension(R.dimen.dialog_window_margin)),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		delDialog.setContentView(mContentView, layoutParams);
		TextView text=(TextView)mContentView.findViewById(R.id.content_textView);
		// Confirmation text naming the app and warning that it cannot be used after deletion.
		text.setText("确定要删除应用“"+info.getApp_name()+"”吗？删除之后将无法使用该应用。");
		final CheckBox check = (CheckBox) mContentView
				.findViewById(R.id.not_tip_next);
		check.setChecked(false);
		Button cancelBtn = (Button) mContentView
				.findViewById(R.id.button_cancel);
		final Button downloadBtn = (Button) mContentView
				.findViewById(R.id.button_del);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (delDialog != null && delDialog.isShowing()) {
					delDialog.dismiss();
				}
			}
		});
		downloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				info.setDownSize(0);
				int[] start_location = new int[2];
				downloadBtn.getLocationInWindow(start_location);
				// The delete only runs while the dialog is still showing, so a tap arriving after
				// dismissal removes nothing.
				if (delDialog != null && delDialog.isShowing()) {
					DelItem(info, pos);
					if (check.isChecked()) {
						PreferenceUtil.getInstance(mContext).setPrefrence(
								"show_del", true);
					}
					delDialog.dismiss();
				}

			}
		});
		if (!delDialog.isShowing()) {
			delDialog.show();
		}

	}

	/**
	 * Removes the entry only when pos is in range, collapses any open row and cancels its download
	 * through DownloadManager; with 3 entries, pos 3 is ignored. The empty-list callback fires
	 * whenever the count ends at 0, even if nothing was removed.
	 */
	public void DelItem(ApkInfo info, int pos) {
		if (mArray != null && mArray.size() > 0 && pos >= 0
				&& pos < mArray.size()) {
			mArray.remove(pos);
			this.notifyDataSetChanged();
			openId = -1;
			DownloadManager.cancelDownload(info, mContext);
		}
		if (this.getCount() == 0) {
			callback.handleClearEvent();
		}
	}

	/**
	 * The bar's max is the patch size when getPatch() is non-empty and the full app size
	 * otherwise, so getDownSize is measured against the file being fetched; patch_size 2,000,000
	 * with downSize 500,000 fills a quarter of the bar.
	 */
	private void handleDataState(final ApkInfo info, ProgressBar mProgressBar,
			TextView mDownloadStatus, TextView mProgressStatus,
			TextView mDownloadSpeed) {
		if (info.getPatch() != null && info.getPatch().length() > 0) {
			mProgressBar.setMax(info.getPatch_size());
		} else {
			mProgressBar.setMax(info.getApp_size());
		}
		mProgressBar.setProgress(info.getDownSize());

		switch (info.getStatus()) {
		case Constants.DOWNLOADING:
			mDownloadStatus.setText(R.string.downloading_str);
			mProgressStatus.setText(info.getPersent() + "%");
			mDownloadSpeed.setText(Utils.formatSpeed(info.getSpeed()));
			break;
		case Constants.DOWNLOAD_PAUSE:
			mProgressStatus.setText(info.getPersent() + "%");
			mDownloadStatus.setText(R.string.pauseing_str);
			mDownloadSpeed.setText("");
			break;
		case Constants.DOWNLOAD_WATING:
			mDownloadStatus.setText(R.string.waiting_str);
			mProgressStatus.setText(info.getPersent() + "%");
			mDownloadSpeed.setText("");
			break;
		// Both install states force the bar full by setting progress to the app size; ProgressBar
		// clamps progress to its max, so this also fills a bar whose max is a smaller patch size.
		case Constants.DOWNLOAD_INSTALL:
			mProgressBar.setProgress(info.getApp_size());
			mDownloadStatus.setText(R.string.download_complete);
			mProgressStatus.setText("100%");
			mDownloadSpeed.setText("");
			break;
		case Constants.DOWNLOAD_INSTALLING:
			mDownloadStatus.setText(R.string.download_installing);
			mProgressStatus.setText("100%");
			mDownloadSpeed.setText("");
			mProgressBar.setProgress(info.getApp_size());
			break;
		case Constants.DOWNLOAD_FAIL:
			mDownloadStatus.setText(R.string.downloading_fail);
			mProgressStatus.setText("");
			mDownloadSpeed.setText("");
			break;
		// Any other status sets only the bar's max and progress; the three text views keep their
		// previous text.
		default:
			break;
		}
	}

	/**
	 * Bounds-checked lookup: a negative position, a null list or a position >= size gives null, so
	 * position 5 in a 5-item list returns null.
	 */
	public ApkInfo getApkInfoFromData(List<ApkInfo> data, int position) {
		return (position >= 0 && data != null && data.size() > position) ? data
				.get(position) : null;

	}

	/**
	 * Only download size, status, app size, speed and patch size are copied into the stored entry,
	 * whose other fields stay as they were; afterwards only that row is redrawn.
	 */
	@Override
	public void onDownloadProgressed(ApkInfo info) {
		int index = Utils.getPosition(mArray, info);
		if (index != -1) {
			mArray.get(index).setDownSize(info.getDownSize());
			mArray.get(index).setStatus(info.getStatus());
			mArray.get(index).setApp_size(info.getApp_size());
			mArray.get(index).setSpeed(info.getSpeed());
			mArray.get(index).setPatch_size(info.getPatch_size());
			updateView(index);
		}
	}

	/**
	 * Utils.getPosition is given a fresh ApkInfo that holds only the package name. Installed or
	 * reset-to-init entries are removed, and a full refresh is posted to the main thread; any
	 * other state is stored and only that row is redrawn.
	 */
	@Override
	public void onDownloadStateChanged(String apkName, int state) {
		mApkInfo = new ApkInfo();
		mApkInfo.setApp_pname(apkName);
		int index = Utils.getPosition(mArray, mApkInfo);
		if (index != -1) {
			if (state == Constants.DOWNLOAD_INSTALLED || state == Constants.DOWNLOAD_INIT) {
				mArray.remove(index);
				openId = -1;
				// Unlike DelItem, this path checks callback for null before firing the empty-list
				// event.
				if (getCount() == 0 && callback != null) {
					callback.handleClearEvent();
				}
				mHandler.post(runnableUi);
			} else {
				if (state == Constants.DOWNLOAD_INIT) {
					mArray.get(index).setDownSize(0);
					mArray.get(index).setSpeed(0);
				}
				mArray.get(index).setStatus(state);
				updateView(index);

			}
		}
	}

	/**
	 * Converts the adapter index to a child index by subtracting the first visible position: with
	 * first visible 4, index 6 maps to child 2. getChildAt returns null for off-screen rows, which
	 * getView rebinds later. Any exception, including a null myListView, falls back to a posted
	 * full refresh.
	 */
	private void updateView(int index) {
		try {
			int visiblePos = myListView.getFirstVisiblePosition();
			View view = myListView.getChildAt(index - visiblePos);
			if (view != null) {
				int state = mArray.get(index).getStatus();
				int percent = mArray.get(index).getPersent();
				ViewHolder mHolder = (ViewHolder) view.getTag();
				mHolder.mDownloadBtn.resetButtonState(state, percent);
				handleDataState(mArray.get(index), mHolder.mProgressBar,
						mHolder.mDownloadStatus, mHolder.mDownloadProgress,
						mHolder.mDownloadSpeed);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.post(runnableUi);
		}
	}

	/**
	 * Posted to mHandler so notifyDataSetChanged runs on the main thread when triggered from
	 * observer callbacks.
	 */
	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			DownloadManagerAdapter.this.updateCurView();
		}
	};

	public void updateCurView() {
		this.notifyDataSetChanged();
	}

	/**
	 * Tapping the open row collapses it; tapping another row opens it and scrolls it to the top if
	 * its bottom would fall below the window.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int pos,
			long id) {
		LogManager.d("onItemClick pos:" + pos + ",openId:" + openId);
		if (pos == openId) {
			openId = -1;
		} else {
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			int y;
			if (openId == -1) {
				// With no row open, the 40 dp bar about to appear is added. For a top of 1700,
				// height 200, 40 dp = 120 px and window 1920: y = 100 > 0, so the list scrolls. If
				// another row is open, only the row's own height counts.
				y = location[1] + view.getHeight() + DisplayUtil.dip2px(40)
						- DisplayUtil.Winheight;
			} else {
				y = location[1] + view.getHeight() - DisplayUtil.Winheight;
			}
			openId = pos;

			if (y > 0) {
				// postDelayed runs after this method returns, so setSelection comes after the
				// notifyDataSetChanged below has requested the new layout.
				myListView.postDelayed(new Runnable() {
					@Override
					public void run() {
						myListView.setSelection(pos);
					}
				}, 50);
			}
		}
		this.notifyDataSetChanged();
	}
}
