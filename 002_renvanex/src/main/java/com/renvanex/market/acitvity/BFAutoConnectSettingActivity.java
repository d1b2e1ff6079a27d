/*
 * Shows the saved PC Wi-Fi connection records as a list and lets the user tick some or all of them
 * and remove them. refreshList loads the records from ConnectRecordDao and either shows the list
 * with its bottom bar or shows the empty view. The adapter is built over the same connectList
 * instance, so check flags set on its elements show up once notifyDataSetChanged runs. A delete
 * runs at once when a stored setting is true, or otherwise waits for a confirm dialog.
 * deleteConnections drops each record from the in-memory list, calls updateState(4, pcid) on it,
 * and then reloads. A result for request 10000 copies a changed state back into the matching
 * entry.
 */
package com.renvanex.market.acitvity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renvanex.market.R;
import com.renvanex.market.db.ConnectRecordDao;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.SettingsStore;
import com.renvanex.market.fragment.adapter.PcWifiConnectAdapter;
import com.renvanex.market.model.PcWifiConnectVO;
import com.renvanex.market.view.ConfirmDialog;

import java.util.ArrayList;
import java.util.List;

public class BFAutoConnectSettingActivity extends BaseActivity implements
		View.OnClickListener {
	private ListView listView;
	private LinearLayout contentLayout;
	private LinearLayout emptyLayout;
	private Button backButton;
	List<PcWifiConnectVO> connectList;
	private PcWifiConnectAdapter adapter;
	private ConnectRecordDao connectManager;
	private RelativeLayout bottomLayout;
	TextView selectAllText;
	ConfirmDialog deleteDialog;
	private LinearLayout closeLayout;
	private Button deleteButton;
	/**
	 * Toggle state of the select-all button, flipped on every tap; refreshList does not reset it,
	 * so it can disagree with freshly loaded check flags.
	 */
	boolean allChecked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_connect_setting);
		mTag = "自动连接电脑管理";
		initViews();
		refreshList();

	}

	public void initViews() {
		contentLayout = (LinearLayout) findViewById(R.id.content);
		emptyLayout = (LinearLayout) findViewById(R.id.list_empty);
		listView = (ListView) findViewById(R.id.connect_listview);
		backButton = (Button) findViewById(R.id.left_button);
		backButton.setOnClickListener(this);
		closeLayout=(LinearLayout) findViewById(R.id.main_close);
		closeLayout.setOnClickListener(this);
		bottomLayout = (RelativeLayout) findViewById(R.id.bottom_bar);
		deleteButton = (Button) findViewById(R.id.detail_delete);
		selectAllText = (TextView) findViewById(R.id.select_all_button);
		deleteButton.setOnClickListener(this);
		selectAllText.setOnClickListener(this);
	}

	/**
	 * 全选和取消全选
	 * 
	 * @param isallchecked
	 *            true 全选，false 取消全选
	 */
	public void setAllChecked(boolean isallchecked) {
		// connectList is null when getConnectList returned null, and adapter stays null when the
		// list was empty, so both are guarded.
		if (connectList != null) {
			final int len = connectList.size();
			for (int i = 0; i < len; i++) {
				connectList.get(i).setCheck(isallchecked);
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 加载PC Wifi列表
	 */
	public void refreshList() {
		// Each call makes a new DAO and replaces both connectList and the adapter, so check flags
		// held by the previous list objects are dropped.
		connectManager = new ConnectRecordDao(this);
		connectList = connectManager.getConnectList();
		// 有连接记录，显示ListView
		if (connectList != null && connectList.size() != 0) {
			contentLayout.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			// The adapter receives the same list object, so setCheck and setState on its elements
			// are what it renders.
			adapter = new PcWifiConnectAdapter(this, connectList,
					connectManager, new ConnectCheckListener(this));
			listView.setAdapter(adapter);
			bottomLayout.setVisibility(View.VISIBLE);
			// 点击事件监听
			listView.setOnItemClickListener(new ConnectItemClickListener(this));
		} else {
			// 显示EmptyView
			contentLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code and a non-null intent are checked, not the result code; the type
		// screen below returns result code 0 with a "connectinfo" extra.
		if (requestCode == 10000
				&& data != null) {
			PcWifiConnectVO connectInfo = (PcWifiConnectVO) data.getExtras()
					.getSerializable("connectinfo");
			// 安装方式修改后处理
			if (connectInfo != null && connectList != null
					&& connectList.contains(connectInfo)) {
				int index = connectList.indexOf(connectInfo);
				if (index != -1) {
					connectList.get(index).setState(connectInfo.getState());
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			AppUtils.handleBack(this);
			finish();
			break;
		case R.id.select_all_button:
			//全选时设置所有PC Wifi勾选状态为true
			allChecked =!allChecked;
			setAllChecked(allChecked);
			if (allChecked) {
				selectAllText.setText("取消");
			} else {
				selectAllText.setText("全选");
			}
			break;
		case R.id.detail_delete:
			//删除操作前检查是否有被选中的PC Wifi
			if (connectList != null) {
				final int len = connectList.size();
				// Gathers the ticked entries in list order; if none are ticked, only a toast is
				// shown.
				final List<PcWifiConnectVO> deileteList = new ArrayList<PcWifiConnectVO>();
				for (int i = 0; i < len; i++) {
					if (connectList.get(i).isCheck()) {
						deileteList.add(connectList.get(i));
					}
				}
				if (deileteList.size() == 0) {
					Toast.makeText(getApplicationContext(), "请先选择再删除",
							Toast.LENGTH_SHORT).show();
				} else {
					//首先判断是否勾选同意删除连接记录而不提示，如果没有则弹出ConfirmDialog确认删除，用户同意再真正执行删除记录操作
					SettingsStore settingsStore = SettingsStore
							.getInstance(getApplicationContext());
					// The key defaults to false, so the confirm dialog appears unless that setting
					// has been saved as true.
					boolean flag = settingsStore.getBoolean(
							"conncet_wifi_delete_flag", false);
					if (flag) {
						deleteConnections(deileteList);
					} else {
						showDeleteDialog(this, deileteList);
					}
				}
			}
			break;
	
		case R.id.main_close:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 显示删除连接记录时弹出的确认对话框
	 */

	private void showDeleteDialog(Activity activity,
			final List<PcWifiConnectVO> deileteList) {
		// A dialog still open from an earlier tap is dismissed before being replaced, so only one
		// is ever showing.
		if (deleteDialog != null) {
			deleteDialog.dismiss();
		}
		// One selected record uses the single-item tip; two or more use the plural tip.
		if (deileteList.size() == 1) {
			deleteDialog = new ConfirmDialog(activity,
					R.style.custom_alert_dialog_style,
					activity.getString(R.string.app_delete_download_title),
					activity.getString(R.string.app_delete_download_tip));
		} else {
			deleteDialog = new ConfirmDialog(
					activity,
					R.style.custom_alert_dialog_style,
					activity.getString(R.string.app_delete_download_title),
					activity.getString(R.string.app_delete_more_download_tip));

		}
		deleteDialog.show();
		deleteDialog.setButtonTexts(getResources().getString(R.string.delete),
				getResources().getString(R.string.cancel));
		deleteDialog.setDismissListener(new DialogDismissListener(this));
		deleteDialog.setConfirmListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.iknow_button:
					deleteDialog.dismiss();
					break;
				case R.id.message_btn:
					deleteConnections(deileteList);
					deleteDialog.dismiss();
					break;
				default:
					break;
				}
				// Cleared after either button, so the next delete builds a fresh dialog instead of
				// dismissing a stale one.
				deleteDialog = null;
			}
		});
	}

	/**
	 * 删除PC连接记录
	 */
	public void deleteConnections(List<PcWifiConnectVO> deileteList) {
		// A null list skips the loop but still reloads from the DAO.
		if (deileteList != null) {
			final int len = deileteList.size();
			for (int i = 0; i < len; i++) {
				final PcWifiConnectVO connectVO = deileteList.get(i);
				// Removal matches through equals; the database side is only changed by updateState
				// with code 4 for that pcid.
				connectList.remove(connectVO);
				connectManager.updateState(4,
						connectVO.getPcid());
			}
		}
		refreshList();
	}
}
