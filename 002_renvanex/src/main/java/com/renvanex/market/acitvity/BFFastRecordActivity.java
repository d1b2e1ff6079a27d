/*
 * Lists the records of files sent and received through fast transfer and lets the user select and
 * delete them. The activity registers with the FastRecordManager singleton as a
 * FastRecordListener. Its callbacks store one FastInfo per flag in mFastInfoMap, keep the
 * select-all label in step with the current flag and start a RefreshFilesTask. Deletion runs in a
 * DeleteFilesTask, behind a confirm dialog unless the "fast_record_delete_flag" setting is true.
 */
package com.renvanex.market.acitvity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.market.R;
import com.renvanex.market.adapter.FastRecordAdapter;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.model.FastInfo;
import com.renvanex.market.model.SendFile;
import com.renvanex.market.record.FastRecordListener;
import com.renvanex.market.record.FastRecordManager;
import com.renvanex.market.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 闪电传历史记录
 */
public class BFFastRecordActivity extends BaseActivity implements
		OnClickListener, FastRecordListener {
	private RelativeLayout contentLayout;
	private LinearLayout backLayout;
	private TextView receiveText, selectAllText;

	com.renvanex.market.view.DeleteProgressDialog progressDialog;

	// 当前是否全选
	private boolean selectAll = false;
	/**
	 * The delete button does nothing but show a toast while this is zero; showProgress uses it as
	 * the progress total.
	 */
	int selectCount;
	/**
	 * Set by deleteSelected; while it is true, further delete taps only show a toast.
	 */
	boolean deleting;

	/**
	 * Holds one FastInfo per flag, keyed by String.valueOf(flag). The selection callbacks skip
	 * their map work while it is null, and it stays null until initData runs in onCreate.
	 */
	HashMap<String, FastInfo> mFastInfoMap;
	FastRecordAdapter arrayAdapter;
	/**
	 * The flag of the list now on screen, reset to 0 in each onCreate. In updateFastInfo only this
	 * flag's counts drive the select-all label.
	 */
	public static int currentFlag;

	private ArrayList<SendFile> downLoadFiles;

	/**
	 * True from onCreate until the first onResume, so the first resume skips the manager refresh.
	 * Every later resume, such as coming back from ReceiveFileActivity, refreshes.
	 */
	private boolean skipRuning;
	ConfirmDialog deleteDialog;
	Button deleteButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FastRecordManager.getInstance(getApplicationContext()).addListener(this);
		setContentView(R.layout.activity_fast_record);
		mTag = "闪电传收发记录";
		currentFlag = 0;
		initViews();
		initData();
		FastRecordManager.getInstance(getApplicationContext()).addListener(this);
		skipRuning = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!skipRuning) {
			FastRecordManager.getInstance(getApplicationContext()).refresh();
		} else {
			skipRuning = false;
		}
	}

	public void initViews() {
		backLayout = (LinearLayout) findViewById(R.id.record_back_layout);
		backLayout.setOnClickListener(this);
		contentLayout = (RelativeLayout) findViewById(R.id.content_layout);

		deleteButton = (Button) findViewById(R.id.tv_deletet);
		selectAllText = (TextView) findViewById(R.id.tv_all_select);

		deleteButton.setOnClickListener(this);
		selectAllText.setOnClickListener(this);
		receiveText = (TextView) findViewById(R.id.receive_record);
		receiveText.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		FastRecordManager.getInstance(getApplicationContext()).removeListener(this);
	}

	public void initData() {
		mFastInfoMap = new HashMap<String, FastInfo>();
		arrayAdapter = new FastRecordAdapter(getApplicationContext());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.record_back_layout:// 返回
			BFFastRecordActivity.this.finish();
			break;
		case R.id.tv_all_select:// 全选
			if (selectAll) {
				selectAll = false;
				selectAllText.setText("全选");
			} else {
				selectAll = true;
				selectAllText.setText("取消");
			}
			// The manager gets the new state and applies select-all or clear-all to the records of
			// the current flag.
			FastRecordManager.getInstance(getApplicationContext()).setSelectAll(
					currentFlag, selectAll);
			break;
		case R.id.tv_deletet:
			if (!deleting) {
				if (selectCount == 0) {
					Toast.makeText(getApplicationContext(), "请先选择再删除", 0).show();
				} else {
					// The confirm dialog appears unless the stored setting is true; with the
					// default of false, a delete always asks first.
					if (!com.renvanex.market.comm.SettingsStore
							.getInstance(getApplicationContext()).getBoolean(
									"fast_record_delete_flag", false)) {
						showDeleteDialog(BFFastRecordActivity.this);
					} else {
						deleteSelected();
					}
				}
			} else {
				Toast.makeText(getApplicationContext(), "正在删除中..", 0).show();
			}

			break;

		case R.id.receive_record:
			Intent intent = new Intent(this, ReceiveFileActivity.class);
			startActivity(intent);

			break;

		case R.id.download_management:
			AppUtils.openDownloadManager(this);
			BFFastRecordActivity.this.finish();
			break;
		}
	}

	public void deleteSelected() {
		// deleting is set before the task starts, so taps made during the deletion are refused in
		// onClick.
		deleting = true;
		new DeleteFilesTask(this).execute((Void) null);
	}

	private void showDeleteDialog(Activity context) {
		// Any dialog still open is dismissed first, so only one is shown at a time.
		if (deleteDialog != null) {
			deleteDialog.dismiss();
		}
		deleteDialog = new com.renvanex.market.view.ConfirmDialog(context, R.style.dialog,
				context.getString(R.string.dialog_title),
				context.getString(R.string.dialog_content));
		deleteDialog.show();
		deleteDialog.setButtonTexts(getResources().getString(R.string.common_confirm),
				getResources().getString(R.string.common_cancel));
		deleteDialog.setOnConfirmListener(new DeleteConfirmListener(this));
		// Either button dismisses the dialog and clears the field, so the next delete builds a new
		// dialog; confirm starts the deletion before dismissing.
		deleteDialog.setOnButtonClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.mask_dialog_cancel:
					deleteDialog.dismiss();
					break;
				case R.id.mask_dialog_confirm:
					deleteSelected();
					deleteDialog.dismiss();
					break;
				}
				deleteDialog = null;

			}
		});
	}

	public void setSelectAllState(boolean selectAllState) {
		selectAll = selectAllState;
		if (selectAll) {
			selectAllText.setText("取消");
		} else {
			selectAllText.setText("全选");
		}
	}

	public synchronized void updateFastInfo(int mFlag, int allCount,
			int selectCount, List<SendFile> items) {
		if (mFastInfoMap != null) {
			FastInfo fastInfo = mFastInfoMap.get(String.valueOf(mFlag));
			if (fastInfo == null) {
				fastInfo = new FastInfo();
			}
			// The list is copied into a new ArrayList, so later changes to the caller's list do
			// not change the stored FastInfo; the SendFile objects themselves are shared.
			downLoadFiles = new ArrayList<SendFile>();
			if (items != null) {
				downLoadFiles.addAll(items);
			}
			fastInfo.setFlag(mFlag);
			fastInfo.setAllCount(allCount);
			fastInfo.setSelectCount(selectCount);
			fastInfo.setList(downLoadFiles);
			mFastInfoMap.put(String.valueOf(mFlag), fastInfo);
			// Records for other flags are stored without touching the label. Example: allCount 5
			// with selectCount 5 turns select-all on, 5 with 3 turns it off, and allCount 0 turns
			// it off and disables the label.
			if (mFlag == currentFlag) {
				if (fastInfo.getAllCount() != 0) {
					if (fastInfo.getAllCount() == (fastInfo.getSelectCount())) {
						setSelectAllState(true);
					} else {
						setSelectAllState(false);
					}
					selectAllText.setEnabled(true);
				} else {
					setSelectAllState(false);
					selectAllText.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Unlike updateFastInfo, this applies the given flag's counts to the label whatever
	 * currentFlag is, and it stores a new FastInfo for a flag not seen yet.
	 */
	public void refreshSelection(int flag) {
		if (mFastInfoMap != null) {
			FastInfo fastInfo = mFastInfoMap.get(String.valueOf(flag));
			if (fastInfo == null) {
				fastInfo = new FastInfo();
				fastInfo.setFlag(flag);
				mFastInfoMap.put(String.valueOf(flag), fastInfo);
			}
			if (fastInfo.getAllCount() != 0) {
				if (fastInfo.getAllCount() == (fastInfo.getSelectCount())) {
					setSelectAllState(true);
				} else {
					setSelectAllState(false);
				}
				selectAllText.setEnabled(true);
			} else {
				setSelectAllState(false);
				selectAllText.setEnabled(false);
			}
		}
	}

	public void refreshFileList() {
		new RefreshFilesTask(this).execute(mFastInfoMap);
	}

	@Override
	public void onFlagChanged(int mFlag) {
		refreshSelection(mFlag);
	}

	@Override
	public synchronized void onRecordsLoaded(int mFlag, int allCount, int selectCount,
			List<SendFile> items) {
		updateFastInfo(mFlag, allCount, selectCount, items);
		refreshFileList();
	}

	@Override
	public void onSelectChanged(int mFlag, SendFile item) {
		if (item != null) {
			if (mFastInfoMap != null) {
				FastInfo fastInfo = mFastInfoMap.get(String.valueOf(mFlag));
				if (fastInfo == null) {
					fastInfo = new FastInfo();
				}
				List<SendFile> items = fastInfo.getList();
				if (items == null) {
					items = new ArrayList<SendFile>();
				}
				// A selected item is appended and counted. A deselected one is removed by record
				// ID, going backward so that removals do not shift indices not yet visited; this
				// loop runs only if contains first finds the item by equals. Each matching entry
				// lowers the count by one, so two stored entries with record ID 7 lower it by two.
				if (item.isSelect()) {
					items.add(item);
					fastInfo.setSelectCount(fastInfo.getSelectCount() + 1);
				} else {
					if (items.contains(item)) {
						for (int i = items.size() - 1; i >= 0; i--) {
							if (items.get(i).getRecordID() == item.getRecordID()) {
								items.remove(i);
								fastInfo.setSelectCount(fastInfo
										.getSelectCount() - 1);
							}
						}
					}
				}
				fastInfo.setList(items);
				mFastInfoMap.put(String.valueOf(mFlag), fastInfo);

				if (fastInfo.getAllCount() != 0) {
					if (fastInfo.getAllCount() == (fastInfo.getSelectCount())) {
						setSelectAllState(true);
					} else {
						setSelectAllState(false);
					}
					selectAllText.setEnabled(true);
				} else {
					setSelectAllState(false);
					selectAllText.setEnabled(false);
				}

			}
			// The list is refreshed for any non-null item, even when the map is null.
			refreshFileList();
		}
	}

	public void showProgress() {
		// The dialog is created once and reused, and each showing restarts the progress at 0 out
		// of selectCount.
		if (progressDialog == null) {
			progressDialog = new com.renvanex.market.view.DeleteProgressDialog(this,
					R.style.dialog);
		}
		progressDialog.show();
		progressDialog.setProgress(0, selectCount);
	}
}
