/*
 * Shows the images of one folder in a grid, lets the user tick them, and keeps a running selection
 * count that drives the send button label and the select-all toggle. onCreate reads the counts and
 * folder name from the launching intent. It then either reuses the list held in FolderCache for
 * that folder or starts a background FolderLoadTask with the quote-escaped folder name. Three
 * ViewStubs supply empty, loading and content views, inflated lazily by showState. The grid, label
 * and button exist only after the content stub is inflated. Selections are mirrored into the
 * shared SelectedFileStore keyed by file path, and going back caches the list and returns the
 * count.
 */
package com.renvanex.market.acitvity;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.market.comm.SelectedFileStore;
import com.renvanex.market.fragment.FolderCache;
import com.renvanex.market.fragment.adapter.ImageSelectAdapter;
import com.renvanex.market.model.SendFile;
import com.renvanex.market.util.Logger;

import java.util.List;

public class SelectImgActivity extends BaseActivity implements View.OnClickListener {

	private GridView gridView;
	private String folderName;
	private TextView selectAllText;
	private ImageSelectAdapter adapter;
	private Button sendButton;
	BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
	List<SendFile> files;
	Handler handler = new ImgHandler(this);
	int selectCount;
	private int itemCount;
	private SelectedFileStore selectedStore;
	private View contentView;
	private View loadingView;
	private View emptyView;
	private int lastSelectCount;
	boolean isSelectMode;
	private int allCount;
	ContentResolver contentResolver;
	protected ViewStub loadingStub;
	protected ViewStub contentStub;
	protected ViewStub emptyStub;

	/**
	 * Doubles each single quote, the SQL convention for a quote inside a quoted literal, so "it's"
	 * becomes "it''s"; a null argument throws NullPointerException.
	 */
	public static String escapeSql(String sql) {
		return sql.replaceAll("'", "''");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.selectedStore = SelectedFileStore.getInstance(this);
		Intent intent = getIntent();
		contentResolver = getContentResolver();
		this.isSelectMode = intent.getBooleanExtra("isSelect", false);
		Logger.d("oncreate: isSelect:" + isSelectMode);
		this.allCount = intent.getIntExtra("sum", 0);
		this.itemCount = intent.getIntExtra("itemsum", 0);
		this.lastSelectCount = intent.getIntExtra("selectcount", 0);
		// lastSelectCount keeps the count the caller passed in, so later totals can add only the
		// change made in this activity.
		this.selectCount = this.lastSelectCount;
		Logger.d("oncreate: mSelectCount:" + this.selectCount);
		this.folderName = intent.getStringExtra("foldname");
		setContentView(this.getLayoutId());
		initViews();// 初始化View

		// FolderCache.cache is a static map shared across instances; a hit for this folder skips
		// the background load entirely.
		if (FolderCache.cache.containsKey(folderName)) {
			files = FolderCache.cache.get(folderName);
		}
		// files is still null here when there was no cache entry or the cached value was null.
		if (files == null) {
			showState(STATE_EMPTY);// 显示加载
			loadFolder(folderName);// 加载文件
		} else {
			// With a cached list no load is needed, and message 2 is handed to the handler instead
			// of touching the views directly here.
			handler.sendEmptyMessage(2);
		}
	}

	protected int getLayoutId() {
		return R.layout.activity_select_imgs;
	}

	/**
	 * State codes for showState; any other value passed there changes nothing.
	 */
	protected final int STATE_EMPTY = 0;
	protected final int STATE_CONTENT = 1;
	protected final int STATE_LOADING = 2;

	/**
	 * A ViewStub can be inflated only once, so each view is inflated on first use and reused after
	 * that. The chosen view is made visible and whichever of the other two already exist are
	 * hidden.
	 */
	public void showState(int statCode) {
		switch (statCode) {
		case STATE_EMPTY:
			if (emptyView == null) {
				emptyView = emptyStub.inflate();
			}

			emptyView.setVisibility(View.VISIBLE);
			if (contentView != null) {
				contentView.setVisibility(View.GONE);
			}

			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			break;
		case STATE_CONTENT:
			if (contentView == null) {
				contentView = contentStub.inflate();
				// Runs only right after the first inflation, because the grid, label and send
				// button live in the content layout and are null until then.
				InitInfoView(contentView);
			}

			contentView.setVisibility(View.VISIBLE);
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			break;
		case STATE_LOADING:
			if (loadingView == null) {
				loadingView = loadingStub.inflate();
				onLoadingViewCreated(loadingView);
			}

			loadingView.setVisibility(View.VISIBLE);
			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}
			if (contentView != null) {
				contentView.setVisibility(View.GONE);
			}
			break;
		}
	}

	private void onLoadingViewCreated(View loadingView2) {
	}

	public void InitInfoView(View paramView) {
		selectAllText = (TextView) paramView.findViewById(R.id.rModuleOne);
		sendButton = (Button) paramView.findViewById(R.id.rModuleEight);
		gridView = (GridView) paramView.findViewById(R.id.grid_images);
		selectAllText.setOnClickListener(this);
		this.sendButton.setOnClickListener(this);
		// Item taps go to ImgItemClickListener, while the label and button clicks come back to
		// onClick here.
		gridView.setOnItemClickListener(new ImgItemClickListener(this));
	}

	/**
	 * Brings the store in line with the current flags: it drops any entry keyed by the folder name
	 * itself, then puts each selected file under its path and removes each unselected one.
	 * Requires files to be non-null.
	 */
	public void saveSelection() {
		if (selectedStore.selectedFiles.contains(this.folderName)) {
			selectedStore.selectedFiles.remove(this.folderName);
		}
		for (int i = 0; i < files.size(); i++) {
			SendFile sendFile = files.get(i);
			if (sendFile.isSelect()) {
				selectedStore.selectedFiles.put(sendFile.getmFilePath(),
						sendFile);
			} else {
				selectedStore.selectedFiles.remove(sendFile.getmFilePath());
			}
		}
	}

	/**
	 * The stubs must be looked up here before any showState call; onCreate calls this straight
	 * after setContentView.
	 */
	protected void initViews() {
		findViewById(R.id.return_btn).setOnClickListener(this);
		emptyStub = (ViewStub) findViewById(R.id.stub_empty);
		loadingStub = (ViewStub) findViewById(R.id.stub_loading);
		contentStub = (ViewStub) findViewById(R.id.stub_content);
		initHelpers();
	}

	private void initHelpers() {
	}

	/**
	 * The label text doubles as state: this returns true while the label shows the select-all
	 * wording, which updateSelectAllText restores whenever not every item is selected.
	 */
	public Boolean isAllSelected() {
		return selectAllText.getText().toString().equals("全选");
	}

	public void updateSelectAllText(boolean allSelected) {
		if (allSelected) {
			selectAllText.setText("取消");
		} else {
			selectAllText.setText("全选");
		}
	}

	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("selectcount", selectCount);
		// Caching the list lets a reopened folder skip the load, and the count goes back to the
		// caller under result code 100.
		FolderCache.cache.put(folderName, files);
		setResult(100, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The label does not change inside this loop, so isAllSelected gives every file the same
		// flag in one pass. Selecting sets the count to itemCount, and clearing sets it to 0. Any
		// store entry keyed by the file's parent path is removed first.
		case R.id.rModuleOne:
			for (SendFile file : files) {
				file.setSelect(isAllSelected());
				String path = file.getmFilePath();
				// Parent path is the text before the last slash, so "/sdcard/DCIM/a.jpg" gives
				// "/sdcard/DCIM"; a path with no slash makes lastIndexOf return -1 and substring
				// throw.
				String foldpath = path.substring(0, path.lastIndexOf('/'));
				if (isAllSelected()) {
					if (selectedStore.selectedFiles.contains(foldpath)) {
						selectedStore.selectedFiles.remove(foldpath);
					}
					selectedStore.selectedFiles.put(path, file);
					selectCount = itemCount;
				} else {
					if (selectedStore.selectedFiles.contains(foldpath)) {
						selectedStore.selectedFiles.remove(foldpath);
					}
					selectedStore.selectedFiles.remove(path);
					selectCount = 0;
				}
			}
			Logger.d("mhashmap size:" + selectedStore.selectedFiles.size());
			handler.sendEmptyMessage(2);
			break;
		case R.id.return_btn:
			onBackPressed();
			break;
		case R.id.rModuleEight:
			// Same total as in updateSendButton; the next screen opens only when at least one file
			// is selected overall.
			int sum = allCount;
			if (lastSelectCount > 0) {
				sum += (selectCount - lastSelectCount);
			} else {
				sum += selectCount;
			}
			if (sum > 0) {
				Intent intent = new Intent();
				intent.setClass(this, QRImageActivity.class);
				startActivity(intent);
			}
		default:
			break;
		}
	}

	public void updateSendButton() {// 更新发送按钮
		// The button is null until the content stub has been inflated, so early calls do nothing.
		if (sendButton == null) {
			return;
		}
		// Adds only the change made here to the caller's total: allCount 10, lastSelectCount 3 and
		// selectCount 5 give 10 + (5 - 3) = 12. With lastSelectCount 0 both branches give the same
		// result.
		int sum = allCount;
		if (lastSelectCount > 0) {
			sum += (selectCount - lastSelectCount);
		} else {
			sum += selectCount;
		}
		Logger.d("setButtonState  mAllCount:" + allCount + ",mLastSelectCount:"
				+ lastSelectCount + ", mSelectCount:" + selectCount);
		if (sum > 0) {
			sendButton.setText("立即发送(" + sum + ")");
		} else {
			sendButton.setText("立即发送");
		}
		// The cancel wording appears only when every item is selected and there is at least one
		// item, so an empty folder keeps the select-all wording.
		if (selectCount == itemCount && itemCount != 0) {
			updateSelectAllText(true);
		} else {
			updateSelectAllText(false);
		}
	}

	/**
	 * Requires files to be non-null. An empty list switches to the loading view and stops there.
	 * The adapter is built once with the current list and settings, and later calls only notify
	 * it.
	 */
	public void showFiles() {
		if (files.size() > 0) {
			showState(STATE_CONTENT);
		} else {
			showState(STATE_LOADING);
			return;
		}
		if (adapter == null) {
			adapter = new ImageSelectAdapter(this, files, itemCount,
					isSelectMode, contentResolver, new ImgAdapterCallback(this));
			gridView.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The escaped name goes to FolderLoadTask on a new thread, so the load does not run on the UI
	 * thread.
	 */
	private void loadFolder(String folderName2) {
		String filename = escapeSql(folderName2);
		Logger.d("ddd : " + filename);
		Thread t = new Thread(new FolderLoadTask(this, filename));
		t.start();
	}

	/**
	 * Each call starts a separate new thread for an ImageScanTask.
	 */
	public void startImageScan() {
		Thread t = new Thread(new ImageScanTask(this));
		t.start();
	}
}
