/*
 * Runs the receiving side of a hotspot file transfer. It joins the sender's Wi-Fi network named by
 * the "ssid" extra, starts ReceiveService once connected, and shows the service's broadcasts in a
 * list of incoming files. Wi-Fi callbacks arrive through WifiApListener after the activity adds
 * itself to WTBroadcast.receivers, and transfer events arrive through wifiEventReceiver; both lead
 * into onFileProgress, onStateChanged and the hotspot-closed dialog. Shared state includes
 * currentState, the header list fileList bound to fileAdapter, receivedFiles, receivedSizes and
 * the autoConnect flag that gates startReceiveService. onCreate registers and connects, and
 * onDestroy reverses this, asks the service to disconnect and forgets the joined network.
 */
package com.renvanex.market.acitvity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.SettingsStore;
import com.renvanex.market.comm.StringUtils2;
import com.renvanex.market.connect.wifiap.ApManager;
import com.renvanex.market.connect.wifiap.WTBroadcast;
import com.renvanex.market.connect.wifiap.WifiApActions;
import com.renvanex.market.connect.wifiap.WifiApListener;
import com.renvanex.market.db.FastRecordAdapter;
import com.renvanex.market.fragment.adapter.ReceiveFileAdapter;
import com.renvanex.market.fragment.adapter.ReceiveFileHolder;
import com.renvanex.market.model.SendFile;
import com.renvanex.market.service.ReceiveService;
import com.renvanex.market.stats.MobileStats;
import com.renvanex.market.util.Logger;
import com.renvanex.market.zxing.ApCaptureActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 接收端
 */
public class ReceiveActivity extends BaseActivity implements OnClickListener, WifiApListener {
	/** WIFI ssid */
	public  String  scannedSsid;
	
	public HashMap<String, Boolean>  receivedFlags;
	
	
	/** 当前状态 */
	public int currentState;
	
	/** 热点连接管理类 */
	ApManager wifiManager;

	/** 返回按钮 */
	public LinearLayout backLayout;
	/** 标题 */
	public TextView titleText;
	/** 操作按钮 */
	public TextView actionText;
	
	/** 接收文件头列表 */
	public ListView fileListView;
	/** 等待接收文件提示 */
	RelativeLayout waitingLayout;
	/** 接收到文件后的提示 */
	RelativeLayout resultLayout;
	/** 接收到文件后的提示 */
	public TextView statusText;
	
	/** 提示框 */
	Dialog hotspotDialog;
	
	long lastUpdateTime;
	
	List<String> fileNames;
	/** 已经收到的文件头列表 */
	List<SendFile> fileList;
	
	/**
	 * Progress snapshots appended by onFileProgress while not disconnecting. A completed file
	 * looks here first, by SendFile equality, for its target, icon and type.
	 */
	List<SendFile> receivedFiles;
	/**
	 * Rebuilt from scratch on every progress event.
	 */
	private SendFile currentFile;
	/**
	 * Last header found in receivedFiles or fileList whose target, icon and type were copied onto
	 * currentFile.
	 */
	SendFile matchedFile;

	public int pendingCount;
	List<String> pendingPaths;
	
	/** 是否断开WIFI */
	boolean disconnecting;
	
	/** WIFI网络的ID */
	int networkId;
	
	/** 用来判断是否自动连接的标识 */
	boolean autoConnect;
	
	boolean isRunning;
	/**
	 * SSID from the launching intent. It is compared with the quotes stripped from
	 * WifiInfo.getSSID, and onDestroy disables and removes it.
	 */
	String targetSsid;
	public String peerAddress;
	FastRecordAdapter fileTransferManager;
	/** 接收历史文件列表适配器 */
	ReceiveFileAdapter fileAdapter;
	
	/**
	 * Request code matched in onActivityResult. The two values below are message what codes posted
	 * to handler.
	 */
	public final int REQUEST_SCAN = 100;
	public final int MSG_DELETE_FILE = 101;
	public final int MSG_REFRESH = 102;
	/** 已经接收的文件大小 */
	public HashMap<String, Long> receivedSizes;
	/**
	 * Teardown order: stop Wi-Fi callbacks, unregister the broadcast receiver, send a disconnect
	 * with flag 0, then forget the target network. Pending handler messages are dropped last, so
	 * the delayed refresh and the timeout never run against the nulled lists.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.debug("receiveactivity ondestory");
		WTBroadcast.receivers.remove(this);
		// 取消wifi切换等事件通知
		unregisterReceiver(wifiEventReceiver);
		sendDisconnect(0);
		
		if (wifiManager != null ) {
			if( !StringUtils2.isEmpty(targetSsid)){
				wifiManager.disableNetwork(targetSsid);
				wifiManager.removeNetwork(targetSsid);
			}
		}
		
		fileList = null;
		pendingPaths = null;
		targetSsid = null;
		
		if(handler!=null)
		{
			handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Status 0 shows the in-progress text and status 1 the completion text with the saved traffic.
	 * Any other value leaves both texts unchanged.
	 */
	public void updateStatusText(int status) {
		if (status == 0) {// 等待中
			statusText.setText("文件正在传输,不要离开此页面哦!");
			actionText.setText("重新扫描");
		} else if (status == 1) {// 接收完成
			statusText.setText("文件传输已完成,共节省流量"
					+ AppUtils.formatSize(getTotalReceivedSize()));
			actionText.setText("还要接收");
		}
	}

	/**
	 * Sums the completed sizes. For example, hashes with 1000 and 2500 bytes give 3500. An empty
	 * map gives 0.
	 */
	public long getTotalReceivedSize() {
		Long size = 0L;
		for (Map.Entry<String, Long> entry : receivedSizes.entrySet()) {
			size += entry.getValue();
		}
		return size;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The timeout is posted before anything else. All collections exist before initViews,
		// because the adapter binds fileList and initViews may already start connecting.
		super.onCreate(savedInstanceState);
		scheduleTimeout();
		autoConnect=true;
		setContentView(R.layout.activity_receive_layout);
		
		receivedSizes = new HashMap<String, Long>();
		receivedFlags  = new HashMap<String, Boolean>();
		
		Intent intent = getIntent();
		targetSsid = intent.getStringExtra("ssid");
		fileNames = new ArrayList<String>();
		fileList = new ArrayList<SendFile>();
		receivedFiles = new ArrayList<SendFile>();
		pendingPaths = new ArrayList<String>();
		wifiManager = ApManager.getInstance(this);
		
		WTBroadcast.receivers.add(this);
		// 注册wifi切换等事件通知
		registerWifiReceiver();
		fileTransferManager = new FastRecordAdapter(this);
		initViews();
	}

	/**
	 * Created with the activity, so it exists before registerWifiReceiver and is still available
	 * for unregisterReceiver in onDestroy.
	 */
	BroadcastReceiver wifiEventReceiver = new ReceiveWifiEventReceiver(this);

	/**
	 * Registers for twelve service actions covering start, header, progress, completion, size,
	 * failures, deletion and state changes. The registration must be paired with the
	 * unregisterReceiver call in onDestroy.
	 */
	public void registerWifiReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiApActions.ACTION_RECEIVE_START);
		filter.addAction(WifiApActions.ACTION_RECEIVE_HEADER);
		filter.addAction(WifiApActions.ACTION_RECEIVE_PROGRESS);
		filter.addAction(WifiApActions.ACTION_RECEIVE_COMPLETE);
		filter.addAction(WifiApActions.ACTION_SERVICE_READY);
		filter.addAction(WifiApActions.ACTION_RECEIVE_FAILED);
		filter.addAction(WifiApActions.ACTION_RECEIVE_CANCELED);
		filter.addAction(WifiApActions.ACTION_FILE_DELETED);
		filter.addAction(WifiApActions.ACTION_CONNECT_FAILED);
		filter.addAction(WifiApActions.ACTION_SERVER_CLOSED);
		filter.addAction(WifiApActions.ACTION_STATE_CHANGED);
		filter.addAction(WifiApActions.ACTION_RECEIVE_SIZE);
		registerReceiver(wifiEventReceiver, filter);
	}

	public void onStateChanged(int state) {
		// The old state is kept so that case 2 can skip the hotspot dialog right after a completed
		// transfer, when the sender closing its hotspot is expected.
		int previousState = currentState;
		currentState = state;
		switch (state) {
		case 0:
			updateStatusText(0);
			break;
		case 1:// 接收文件完成
			updateStatusText(1);
			// After completion the service is asked to disconnect with flag 1, unlike the flag 0
			// sent on destroy or on a cancelled hotspot dialog.
			sendDisconnect(1);
			break;
		case 2:
			// Shows the dialog only if it has never been shown (dialogShowCount is 0) and the
			// state did not just come from 1.
			if(dialogShowCount==0 && previousState!=1)
			{
				showHotspotClosedDialog();
			}
			break;
		default:
			break;
		}
	}

	private void sendDisconnect(int type) {

		// Set before the intent is sent, so progress events that arrive while the service shuts
		// down take the in-place update path.
		disconnecting = true;
		Logger.info("sendDisConnect");
		Intent intent = new Intent(this, ReceiveService.class);
		intent.setAction(WifiApActions.ACTION_DISCONNECT);
		intent.putExtra("flag", type);
		this.startService(intent);
	}

	/****
	 * 更新文件列表
	 */
	final void updateProgressItem(SendFile targetFile, int position) {
		// Only rows on screen are touched. Off-screen rows pick up the new state the next time the
		// adapter binds them.
		int first = fileListView.getFirstVisiblePosition();
		int last = fileListView.getLastVisiblePosition();

		if (position >= first && position <= last) {
			Logger.info("更新进度条:=============" + position);
			// Converts the adapter position to a child index. For example, position 7 with first
			// visible 5 gives child 2.
			View localView = fileListView.getChildAt(position - first);
			Object tag = localView.getTag();
			if (tag instanceof ReceiveFileHolder) {
				ReceiveFileHolder holder = (ReceiveFileHolder) localView.getTag();
				holder.progressBar.setProgress((int) targetFile.getReceiveSize());
				// Float division then truncation: 512 of 2048 bytes gives 0.25, shown as 25%. With
				// a file size of 0 and 0 bytes received, the result is NaN, which casts to 0%.
				float temppercent = (float) targetFile.getReceiveSize() / targetFile.getmFileSize();
				int percent = (int) (temppercent * 100);
				Logger.debug("precent:" + percent);
				holder.percentText.setText(percent + "%");
				// State 1 means receiving, 2 received and 3 failed. Any other state, including 0,
				// is shown as waiting.
				switch (targetFile.getmState()) {
				case 1:
					holder.actionButton.setText("取消");
					holder.stateText.setText("接收中");
					holder.actionButton.setBackgroundResource(2130837583);
					break;
				case 2:
					holder.actionButton.setText("打开");
					holder.stateText.setText("接收成功");
					holder.actionButton.setBackgroundResource(2130837583);
					break;
				case 3:
					holder.actionButton.setText("重试");
					holder.stateText.setText("接收失败");
					holder.actionButton.setBackgroundResource(2130837668);
					break;
				default:
					holder.actionButton.setText("取消");
					holder.stateText.setText("等待中");
					holder.actionButton.setBackgroundResource(2130837583);
					break;
				}
			}
		}
	}

	/***
	 * 更新文件接收状态
	 */
	public void onFileProgress(String fileName, String fileHash, long fileSize, long receiveSize, int state) {
		Logger.debug("filename:" + fileName + ",filepath:" + fileHash + ",size:"
				+ fileSize + ",receiveSize:" + receiveSize + ",state:" + state);
		// A new SendFile is built from the hash, so the lookups below depend on SendFile's equals
		// to find the matching header.
		currentFile = new SendFile(fileHash);
		currentFile.setReceiveSize(receiveSize);
		currentFile.setmFileName(fileName);
		currentFile.setmFileSize(fileSize);

		int indexof = 0;
		// Completion is an exact byte match. For example, 2048 of 2048 gives state 2, while 1024
		// of 2048 gives state 1. A size of 0 with 0 received also enters here, and the check below
		// then marks it failed.
		if (receiveSize == currentFile.getmFileSize()) {
			currentFile.setmState(2);
			receivedSizes.put(fileHash, receiveSize);// 存放文件接收大小
			// 如果通道请求列表有该文件头
			if (receivedFiles.contains(currentFile)) {
				indexof = receivedFiles.indexOf(currentFile);
				matchedFile = receivedFiles.get(indexof);
				currentFile.setTarge(matchedFile.getTarge());
				currentFile.setThumbnailIcon(matchedFile.getThumbnailIcon());
				currentFile.setmType(matchedFile.getmType());
			}

			if (currentFile.getTarge() == null) {
				if (fileList.contains(currentFile)) {
					indexof = fileList.indexOf(currentFile);
					matchedFile = fileList.get(indexof);
					currentFile.setTarge(matchedFile.getTarge());
					currentFile.setThumbnailIcon(matchedFile.getThumbnailIcon());
					currentFile.setmType(matchedFile.getmType());
				}
			}

			// Stats and the history record are written only when some header supplied a target
			// and the transfer did not fail.
			if (currentFile.getTarge() != null && fileSize != 0 && state == 0) {
				// Type 0 entries are reported with ".apk" appended to the name. Other types use
				// the name as it is.
				if (currentFile.getmType() == 0) {
					MobileStats.sendFileTransfer(this, currentFile.getmFileName() + ".apk", currentFile.getmFileSize(), false);
				} else {
					MobileStats.sendFileTransfer(this, currentFile.getmFileName(), currentFile.getmFileSize(), false);
				}
				fileTransferManager.saveRecord(currentFile, false);
			}
		} else {
			currentFile.setmState(1);
		}
		// This runs after the completion branch, so a non-zero state or zero size overrides state
		// 2 with 3. No stats or history record is written above for such a failure.
		if (fileSize == 0 || state != 0) {// 传输失败
			currentFile.setmState(3);
		}
		// Before any disconnect, every event appends a snapshot and posts MSG_REFRESH after 200
		// ms. After a disconnect, only a matching visible row in fileList is updated.
		if (disconnecting == false) {
			receivedFiles.add(currentFile);
			handler.sendEmptyMessageDelayed(MSG_REFRESH,200L);
		} else {
			if (fileList != null && fileList.contains(currentFile)) {
				indexof = fileList.indexOf(currentFile);
				updateProgressItem(currentFile, indexof);
			}
		}
	}

	/***
	 * 初始化界面
	 */
	private void initViews() {
		// The waiting panel starts visible and the result panel hidden.
		waitingLayout = (RelativeLayout) findViewById(R.id.rl_left);
		resultLayout = (RelativeLayout) findViewById(R.id.rl_right);
		waitingLayout.setVisibility(View.VISIBLE);
		resultLayout.setVisibility(View.GONE);

		backLayout = (LinearLayout) findViewById(R.id.ll_left);
		titleText = (TextView) findViewById(R.id.tv_title);
		actionText = (TextView) findViewById(R.id.tv_action);
		backLayout.setOnClickListener(this);
		actionText.setOnClickListener(this);
		fileListView = (ListView) findViewById(R.id.receive_files);

		statusText = (TextView) findViewById(R.id.status_text);

		fileAdapter = new ReceiveFileAdapter(this, fileList, new ReceiveDeleteListener(this));
		fileListView.setAdapter(fileAdapter);
		fileListView.setOnItemClickListener(new ReceiveItemClickListener(this));
		// With no target SSID, nothing connects. getSSID returns the name in quotes, so "\"ap\""
		// becomes "ap" before the comparison. If the device is already on the target, the service
		// starts directly; otherwise connectWifi switches networks.
		if (!StringUtils2.isEmpty(targetSsid)) {
			String current_ssid = wifiManager.getConnectionInfo().getSSID();
			if (!StringUtils2.isEmpty(current_ssid)) {
				if (current_ssid.replaceAll("\"", "").equals(targetSsid)) {
					networkId = wifiManager.getConnectionInfo().getNetworkId();
					if (autoConnect) {
						startReceiveService();
					}
				} else {
					connectWifi(targetSsid);
				}
			} else {
				connectWifi(targetSsid);
			}
		}
	}

	/**
	 * 开启文件接收服务
	 */
	protected void startFileService(String serviceIp) {
		// The "ip" extra comes from wifiManager.getServerIp formatted by AppUtils.intToIp. The
		// method argument is sent as the "path" extra.
		Intent intent = new Intent(this, ReceiveService.class);
		intent.setAction(WifiApActions.ACTION_RECEIVE_FILE);
		intent.putExtra("ip", AppUtils.intToIp(wifiManager.getServerIp()));
		intent.putExtra("path", serviceIp);
		startService(intent);
	}

	/**
	 * 打开文件
	 */
	protected void openFile(SendFile file) {
		// The path is built from type and name. Type 0 installs an APK, 1 and 4 open an image
		// viewer, 2 video and 3 audio. Other types do nothing.
		String path = AppUtils.getFilePath(file.getmType(), file.getmFileName());
		switch (file.getmType()) {
		case 0:
			AppUtils.installApk(this, new File(path));
			break;
		case 1:
		case 4:
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setDataAndType(Uri.fromFile(new File(path)), "image/*");
			startActivity(it);
			break;
		case 2:
			Intent videoIntent = new Intent(Intent.ACTION_VIEW);
			videoIntent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
			startActivity(videoIntent);
			break;
		case 3:
			Intent music = new Intent(Intent.ACTION_VIEW);
			music.setDataAndType(Uri.fromFile(new File(path)), "audio/*");
			startActivity(music);
			break;
		default:
			break;
		}
	}

	/****
	 * 删除文件确认框
	 */
	private void showDeleteConfirmDialog(final SendFile file) {
		// Cancel only dismisses. OK stores the checkbox under "show_receive_del" before deleting,
		// so the choice is saved even if the deletion fails.
		final Dialog dialog = new Dialog(this, 2131427331);
		View view = View.inflate(this, 2130903102, null);
		dialog.setContentView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		TextView dialogContent = (TextView) view.findViewById(R.id.tv_dialog_content);
		dialogContent.setText("确定要删除所选择的文件么？");

		final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_dialog_check);
		checkBox.setChecked(false);

		Button cancelBtn = (Button) view.findViewById(R.id.btn_dialog_cancel);
		Button okBtn = (Button) view.findViewById(R.id.btn_dialog_ok);

		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});

		okBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				boolean isCheck = checkBox.isChecked();
				SettingsStore.getInstance(ReceiveActivity.this).putBoolean("show_receive_del", isCheck);
				// 确定删除
				deleteFile(file);
			}
		});
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	/****
	 * 退出提醒框
	 */
	private void showExitConfirmDialog(final int type) {
		// Type 1, from the action button, returns to the scan screen before finishing. Type 0,
		// from back, only finishes.
		final Dialog dialog = new Dialog(this, 2131427331);
		View view = View.inflate(this, 2130903102, null);
		dialog.setContentView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		TextView dialogTitle = (TextView) view.findViewById(R.id.tv_dialog_title);
		dialogTitle.setText("提醒");

		TextView dialogContent = (TextView) view.findViewById(R.id.tv_dialog_content);
		dialogContent.setText("确定要离开本页面吗？离开后文件传输将被终止。");

		LinearLayout dialogCheck = (LinearLayout) view.findViewById(R.id.layout_dialog_check);
		dialogCheck.setVisibility(View.GONE);

		Button cancelBtn = (Button) view.findViewById(R.id.btn_dialog_cancel);
		Button okBtn = (Button) view.findViewById(R.id.btn_dialog_ok);

		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		});
		okBtn.setText("确定");
		okBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if (type == 1) {
					returnToScan();
				}
				finish();
			}
		});
		if (!dialog.isShowing()) {
			dialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_left:
			onBackPressed();
			break;
		case R.id.tv_action:
			// Leaving before completion needs confirmation. After completion, it goes straight
			// back to the scan screen.
			if (currentState != 1) {
				showExitConfirmDialog(1);
			} else {
				returnToScan();
				finish();
			}
			break;
		default:
			break;
		}
	}

	private void deleteFile(SendFile file) {
		// The service is told to delete this single path (isSelectAll false), then the local copy
		// is removed and the list is updated through the handler.
		Intent intent = new Intent(this, ReceiveService.class);
		intent.setAction(WifiApActions.ACTION_DELETE_FILES);
		intent.putExtra("isSelectAll", false);
		intent.putExtra("paths", file.getmFilePath());
		this.startService(intent);
		deleteLocalFile(file);
	}

	/****
	 * 重新扫描
	 */
	public void returnToScan() {
		// Wi-Fi is closed only when getWifiState reports 13 or 3. The disconnect and list clearing
		// happen in every case, and a what 0 message then refreshes the list before
		// ApCaptureActivity opens.
		if (wifiManager.getWifiState() == 13 || wifiManager.getWifiState() == 3) {
			wifiManager.closeWifi();
		}
		wifiManager.disconnect();
		fileList.clear();
		handler.sendEmptyMessage(0);
		Intent intent = new Intent();
		intent.setClass(this, ApCaptureActivity.class);
		startActivity(intent);
		finish();
	}

	private void deleteLocalFile(SendFile file) {
		// The local path is rebuilt from type and name. The handler message carries getmFilePath,
		// the path the list entry is identified by.
		String path = AppUtils.getFilePath(file.getmType(), file.getmFileName());
		if (path != null) {
			File localFile = new File(path);
			if (localFile.exists()) {
				localFile.delete();
			}
		}

		Message msg = new Message();
		msg.what = MSG_DELETE_FILE;
		msg.obj = file.getmFilePath();
		handler.sendMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A scan result is accepted only for REQUEST_SCAN with data present. Its "data" extra is
		// the SSID, and autoConnect is re-armed so the next connection can start the service.
		if (requestCode == REQUEST_SCAN && data != null) {
			scannedSsid = data.getStringExtra("data");
			Logger.debug("data:" + scannedSsid);
			autoConnect = true;
			connectWifi(scannedSsid);
		}
	}

	private void connectWifi(String origianl_ssid) {
		// Drops the current network before connecting. The scan lets onScanResultsAvailable retry
		// the connect once the network appears.
		Logger.debug("connecWifi ssid:" + origianl_ssid);
		wifiManager.disconnect();
		wifiManager.connect(origianl_ssid);
		wifiManager.startScan();
	}

	Handler handler = new ReceiveHandler(this);

	final void scheduleTimeout() {
		// Posts what 100 after 20000 ms, that is 20 seconds, for ReceiveHandler. onDestroy removes
		// it if it is still pending.
		this.handler.sendEmptyMessageDelayed(100, 20000L);
	}
	/**
	 * Incremented on each call to showHotspotClosedDialog. Both shown triggers require it to be 0,
	 * so together they open the dialog once.
	 */
	int dialogShowCount;
	@Override
	public void onWifiStateChanged() {
		try {
			Logger.debug("wifiswitch:" + wifiManager.getWifiSwitchState() + ",name:" + wifiManager.getSsid());
			// Fires only when getWifiSwitchState reports 1, the dialog has not been shown and the
			// transfer is not complete. Exceptions are only printed.
			if (wifiManager != null && wifiManager.getWifiSwitchState() == 1 && dialogShowCount == 0 && currentState != 1) {
				showHotspotClosedDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	private synchronized void showHotspotClosedDialog() {
		try {
			dialogShowCount++;
			// The dialog is built on first use and kept. It is not cancelable, so the user must
			// choose one of the two buttons.
			if (hotspotDialog == null) {
				hotspotDialog = new Dialog(this, 2131427331);
				View view = View.inflate(this, 2130903102,null);
				hotspotDialog.setCancelable(false);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
				hotspotDialog.setContentView(view, params);

				TextView dialogTitle = (TextView) view.findViewById(R.id.tv_dialog_title);
				dialogTitle.setText("提醒");

				TextView dialogContent = (TextView) view.findViewById(R.id.tv_dialog_content);
				dialogContent.setText("热点已关闭，让好友重新分享吧");

				LinearLayout dialogCheck = (LinearLayout) view.findViewById(R.id.layout_dialog_check);
				dialogCheck.setVisibility(View.GONE);

				Button cancelBtn = (Button) view.findViewById(R.id.btn_dialog_cancel);
				Button okBtn = (Button) view.findViewById(R.id.btn_dialog_ok);
				cancelBtn.setText("稍后再说");
				okBtn.setText("立即扫描");
				okBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (hotspotDialog != null && hotspotDialog.isShowing())
						{
							hotspotDialog.dismiss();
						}
						returnToScan();
					}
				});
				cancelBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (hotspotDialog != null && hotspotDialog.isShowing())
						{
							hotspotDialog.dismiss();
						}
						// Declining stops the transfer with flag 0, marks every header still in
						// state 0 as failed (3), and posts what 0 so the list redraws.
						sendDisconnect(0);
						for(SendFile tempFile:fileList)
						{
							if(tempFile.getmState() == 0)
							{
								tempFile.setmState(3);
							}
						}
						handler.sendEmptyMessage(0);
					}
				});
			}
			// Shows nothing while the activity is finishing, and exceptions are swallowed, so a
			// failed show does not crash the receiver.
			if (!hotspotDialog.isShowing() && !isFinishing()) {
				hotspotDialog.show();
			}
		} catch (Exception e) {

		}
	}
	@Override
	public void onConnectionChanged(NetworkInfo networkInfo) {
		try {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String wSsid = wifiInfo.getSSID();
			Logger.debug("EventHandler handleConnectChange:flag:"+autoConnect+",wSsid:"+wSsid+",ssid:"+targetSsid);
			if (!StringUtils2.isEmpty(wSsid) && !StringUtils2.isEmpty(targetSsid)) {
				wSsid= wSsid.replaceAll("\"", "");
				if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
					if (wSsid.equals(targetSsid)) {
						networkId = wifiInfo.getNetworkId();
						if (autoConnect) {
							startReceiveService();
						}
					} else {
						connectWifi(targetSsid);
					}
				}
			}

		} catch (Exception localException) {
		}
	}

	public void startReceiveService() {
		// Three conditions must all hold: a non-zero server IP, autoConnect set, and no running
		// ReceiveService. Clearing autoConnect first keeps later connect events from starting it
		// again.
		if (wifiManager.getServerIp() != 0 && autoConnect  && !AppUtils.isServiceRunning(this.getApplicationContext(), "com.renvanex.market.service.ReceiveService")) {
			autoConnect = false;
			Intent intent = new Intent(this, ReceiveService.class);
			intent.setAction(WifiApActions.ACTION_START_RECEIVE);
			intent.putExtra("ip", AppUtils.intToIp(wifiManager.getServerIp()));
			startService(intent);
		}
	}

	@Override
	public void onWifiDisabled() {
	}
	
	@Override
	public void onBackPressed() {
		if (currentState != 1) {
			showExitConfirmDialog(0);
		} else {
			finish();
		}
	}
	@Override
	public void onScanResultsAvailable() {
		Logger.debug("scanResultsAvailable ssid:"+targetSsid);
		try {
			// With a null target, finish is requested. The comparisons below still run, but
			// equals(null) is false, so no connect happens.
			if(targetSsid==null)
			{
				finish();
			}
			if(wifiManager.getSsid()==null || !wifiManager.getSsid().equals(targetSsid))
			{
				List<ScanResult> mScanResults = wifiManager.getScanResults();
				for(int i=0;i<mScanResults.size();i++)
				{
					if(mScanResults.get(i).SSID.equals(targetSsid))
					{
						wifiManager.connect(targetSsid);
						return;
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
