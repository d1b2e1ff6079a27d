/*
 * Shows received files in four tabbed pages (apps, photos, videos, music) and lets the user select
 * and delete them. Each page fragment registers itself in fragmentsByTag as it attaches, keyed by
 * its "tag" argument, and the select-all label and delete button are looked up through that map.
 * Fragments report selection changes through onSelectionChanged, which updates the delete button
 * from the static per-category counters. Deletion either opens a confirmation dialog or starts the
 * delete task directly, depending on a stored preference, and removeFile erases a file from disk
 * before telling the matching fragment.
 */
package com.renvanex.market.acitvity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.market.MarketApplication;
import com.renvanex.market.R;
import com.renvanex.market.comm.SettingsStore;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.fragment.ReceiveAppFragment;
import com.renvanex.market.fragment.ReceiveMusicFragment;
import com.renvanex.market.fragment.ReceivePhotoFragment;
import com.renvanex.market.fragment.ReceiveVideoFragment;
import com.renvanex.market.fragment.SelectionListener;
import com.renvanex.market.fragment.adapter.TabFragmentAdapter;
import com.renvanex.market.model.SendFile;
import com.renvanex.market.stats.MobileStats;
import com.renvanex.market.ui.MyViewPager;
import com.renvanex.market.util.Logger;
import com.renvanex.market.view.DeleteProgressDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

public class ReceiveFileActivity extends BaseActivity implements View.OnClickListener,
		SelectionListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used as the event label for every MobileStats.trackEvent call in this activity.
		mTag = "已接收文件";
		// The map is created before the pager is bound, so fragments attaching later have a map to
		// register into.
		fragmentsByTag = new HashMap<String, SelectableFragment>();
		pagerAdapter = new TabFragmentAdapter(getSupportFragmentManager(), this);
		selectedFiles = new Hashtable<String, SendFile>();
		// Tab order fixes the positions: 0 app, 1 photo, 2 video, 3 music, which onCategoryChanged
		// relies on.
		pagerAdapter.addTab(ReceiveAppFragment.class, null, "ReceiveAppFragment");
		pagerAdapter.addTab(ReceivePhotoFragment.class, null,
				"ReceivePhotoFragment");
		pagerAdapter.addTab(ReceiveVideoFragment.class, null,
				"ReceiveVideoFragment");
		pagerAdapter.addTab(ReceiveMusicFragment.class, null,
				"ReceiveMusicFragment");
		pagerAdapter.notifyDataSetChanged();
		setContentView(R.layout.activity_receive);
		initViews();
	}

	RadioGroup categoryGroup;
	MyViewPager viewPager;
	TextView selectAllText;
	private Button deleteButton;
	TabFragmentAdapter pagerAdapter;
	int currentItem;
	public int pendingCount;
	/**
	 * Static counters outlive any one instance; getSelectedTotal sums the four select counts, and
	 * both onDestroy and resetCounts zero all eight.
	 */
	public static int appSelectCount;
	public static int appTotalCount;
	public static int photoSelectCount;
	public static int photoTotalCount;
	public static int videoSelectCount;
	public static int videoTotalCount;
	public static int musicSelectCount;
	public static int musicTotalCount;
	public HashMap<String, SelectableFragment> fragmentsByTag;
	public static Hashtable<String, SendFile> selectedFiles;
	DeleteProgressDialog deleteProgressDialog;
	boolean deleting;

	protected void initViews() {

		selectAllText = (TextView) findViewById(R.id.receiveSelectAll);
		deleteButton = (Button) findViewById(R.id.receive_file_delete);

		findViewById(R.id.receiveBackImage).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		selectAllText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current label picks the action: while it reads the select-all text, the
				// fragment is told to select everything, and the label then switches to the cancel
				// text.
				boolean select = isAllSelected();
				// The page title is the lookup key, so adapter titles must equal the tags the
				// fragments register under.
				String tag = pagerAdapter.getPageTitle(currentItem).toString();
				SelectableFragment fragment = fragmentsByTag.get(tag);
				if (fragment != null) {
					fragment.selectAll(tag, select);
				} else {
					Logger.warn("监听器是空的 ：" + tag);
				}
				if (selectAllText != null) {
					setSelectAllLabel(select);
				}
			}
		});

		deleteButton.setOnClickListener(this);
		categoryGroup = (RadioGroup) findViewById(R.id.receive_app_category_group);
		viewPager = (MyViewPager) findViewById(R.id.receive_view_pager);
		viewPager.setAdapter(pagerAdapter);
		// currentItem starts at 0, the app tab, which matches the "应用" category set just below.
		viewPager.setCurrentItem(currentItem);
		MarketApplication.currentCategory = "应用";
		MobileStats.trackEvent(getApplicationContext(), mTag, 0L, "click",
				MarketApplication.currentCategory);
		// With four pages, a limit of 3 keeps every page alive from any position, so all fragments
		// stay in fragmentsByTag for select-all and deletion.
		viewPager.setOffscreenPageLimit(3);

		categoryGroup.setOnCheckedChangeListener(new CategoryCheckListener(
				this));
		viewPager.setOnPageChangeListener(new PageChangeListener(this));
	}

	/**
	 * Positions outside 0 to 3 keep the previous category, but the stats event is still sent.
	 */
	protected void onCategoryChanged(int position) {
		switch (position) {
		case 0:
			MarketApplication.currentCategory = "应用";
			break;
		case 1:
			MarketApplication.currentCategory = "照片";
			break;
		case 2:
			MarketApplication.currentCategory = "视频";
			break;
		case 3:
			MarketApplication.currentCategory = "音乐";
			break;
		}
		MobileStats.trackEvent(getApplicationContext(), mTag, 0L, "click",
				MarketApplication.currentCategory);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		try {
			// A fragment with no arguments, or one that is not a SelectableFragment, throws here;
			// the exception is swallowed, so the fragment is simply not registered.
			String tag = fragment.getArguments().getString("tag");
			Logger.debug("onAttachFragment tag:" + tag);
			fragmentsByTag.put(tag, (SelectableFragment) fragment);
		} catch (Exception e) {
		}
		super.onAttachFragment(fragment);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		appSelectCount = 0;
		appTotalCount = 0;
		photoSelectCount = 0;
		photoTotalCount = 0;
		videoSelectCount = 0;
		videoTotalCount = 0;
		musicSelectCount = 0;
		musicTotalCount = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume broadcasts a pause command to the music service.
		pauseMusicPlayer();
	}

	private void pauseMusicPlayer() {
		Intent intent = new Intent();
		intent.setAction("com.android.music.musicservicecommand.pause");
		intent.putExtra("command", "pause");
		sendBroadcast(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.receiveSelectAll:
			if (isAllSelected()) {
				selectAllText.setText(" 取消");
			} else {
				selectAllText.setText(" 全选");
			}
			break;
		case R.id.receive_file_delete:
			// The toast appears only when the map exists and is empty; a null map falls through to
			// the delete flow.
			if (selectedFiles != null && selectedFiles.size() == 0) {
				ToastUtil.show("请选择再删除");
				return;
			}
			// The default of false means the confirmation dialog appears until the user confirms
			// with the checkbox ticked.
			boolean hasConfirm = SettingsStore.getInstance(this).getBoolean(
					"show_receive_file_del", false);
			if (!hasConfirm) {
				showDeleteConfirm();
			} else {
				deleteSelected();
			}
			break;
		}
	}

	private void showDeleteConfirm() {
		final Dialog dialog = new Dialog(this, R.style.Dialog);
		View v = View.inflate(this, R.layout.dialog_del_receive_file, null);
		dialog.setContentView(v,
				new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));

		TextView tip = (TextView) v
				.findViewById(R.id.receivefile_del_my_file_dlg_tip);
		tip.setText("确定要删除所选择的文件么？");

		final CheckBox confirmCheck = (CheckBox) v
				.findViewById(R.id.receivefile_del_my_file_dlg_check);
		confirmCheck.setChecked(false);

		Button btn1 = (Button) v
				.findViewById(R.id.delete_receivefile_dialog_button_notify);
		Button btn2 = (Button) v
				.findViewById(R.id.delete_receivefile_dialog_button_confirm);
		btn1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		btn2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// The checkbox state is saved only on confirm; dismissing through the other button
				// stores nothing.
				SettingsStore.getInstance(ReceiveFileActivity.this).putBoolean(
						"show_receive_file_del", confirmCheck.isChecked());
				deleteSelected();
			}
		});
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	public Boolean isAllSelected() {
		// Returns true while the label shows the select-all text, meaning the next tap will select
		// everything.
		return selectAllText.getText().toString().equals("全选");
	}

	@Override
	public void onSelectionChanged(String tag, int allCount, int selectCount) {
		// The button count covers all categories, while the select-all label uses only the
		// reporting category's numbers.
		int allcount = getSelectedTotal();

		Logger.debug("tag:" + tag + ",allCount:" + allCount + ",selectCount:"
				+ selectCount + ",allcount:" + allcount);

		if (allcount > 0) {
			deleteButton.setText("删除(" + allcount + ")");
		} else {
			deleteButton.setText("删除");
		}
		// For example, allCount 5 and selectCount 5 show the cancel label, while 0 and 0 keep the
		// select-all label because selectCount must be non-zero.
		if (allCount == selectCount && selectCount != 0) {
			setSelectAllLabel(true);
		} else {
			setSelectAllLabel(false);
		}
	}

	public void resetCounts() {
		appSelectCount = 0;
		appTotalCount = 0;
		photoSelectCount = 0;
		photoTotalCount = 0;
		videoSelectCount = 0;
		videoTotalCount = 0;
		musicSelectCount = 0;
		musicTotalCount = 0;
		deleteButton.setText("删除");
	}

	public void setSelectAllLabel(boolean selected) {
		if (selected) {
			selectAllText.setText("取消");
		} else {
			selectAllText.setText("全选");
		}
	}

	/**
	 * For example, 2 selected apps and 3 selected photos give 5, shown on the button as "删除(5)".
	 */
	public static int getSelectedTotal() {
		return appSelectCount + photoSelectCount + videoSelectCount
				+ musicSelectCount;
	}

	public void deleteSelected() {
		deleting = true;
		// The deleting flag is set before the task is started.
		new DeleteFilesTask2(this).execute((Void) null);
	}

	public void showDeleteProgress() {
		if (deleteProgressDialog == null) {
			// The dialog is created lazily once and reused by later deletions.
			deleteProgressDialog = new DeleteProgressDialog(this, R.style.Dialog);
		}
		deleteProgressDialog.show();
		// Progress starts at 0 out of the current selected total.
		deleteProgressDialog.updateProgress(0, getSelectedTotal());
	}

	private void removeFile(SendFile file) {
		// A null path skips the disk deletion, but the fragment is still notified. An existing
		// file is deleted without checking the result.
		String filePath = file.getmFilePath();
		if (filePath != null) {
			File localFile = new File(filePath);
			if (localFile.exists()) {
				localFile.getAbsoluteFile().delete();
			}
		}
		// file type codes: 0 app, 2 video, 3 music, 4 photo
		String tag = "";
		switch (file.getmType()) {
		case 0:
			tag = "ReceiveAppFragment";
			break;
		case 2:
			tag = "ReceiveVideoFragment";
			break;
		case 3:
			tag = "ReceiveMusicFragment";
			break;
		case 4:
			tag = "ReceivePhotoFragment";
			break;
		}
		// The fragment is chosen by the file's type code and is given the path so it can drop that
		// entry.
		SelectableFragment delfragment = fragmentsByTag.get(tag);
		if (delfragment != null) {
			delfragment.onFileDeleted(tag, filePath);
		}
	}
}
