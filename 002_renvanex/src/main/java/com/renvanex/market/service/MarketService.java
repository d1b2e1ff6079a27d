/*
 * Keeps a phone linked with a desktop peer over Wi-Fi and reacts to broadcasts about USB, battery,
 * notification clicks, app installs and connection progress. onCreate reads the display size and
 * pixel depth, registers MarketReceiver, starts a WifiConnection with those screen values, opens
 * the local stores and starts a listener thread, and onDestroy undoes these steps. Connection
 * status lives in static fields (connectState, pcId, pcName, taskId), so the receiver, the dialogs
 * and the static getters all read and write one shared state. An incoming request is either
 * answered from a stored per-peer decision or shown as a system-alert ConfirmDialog, and the
 * answer is sent back through pcChannel and recorded with ConnectRecordDao.
 */
package com.renvanex.market.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.renvanex.market.R;
import com.renvanex.market.acitvity.BFAutoConnectSettingActivity;
import com.renvanex.market.dao.ApkInfoDao;
import com.renvanex.market.dao.ConnectRecordDao;
import com.renvanex.market.store.FileCache;
import com.renvanex.market.store.LocalStore;
import com.renvanex.market.comm.ApkInstallUtil;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.SettingsStore;
import com.renvanex.market.comm.net.RequestTask;
import com.renvanex.market.connect.wifi.PcChannel;
import com.renvanex.market.connect.wifi.WifiConnection;
import com.renvanex.market.connect.wifi.WifiMessageBuilder;
import com.renvanex.market.download.DownloadConfig;
import com.renvanex.market.download.DownloadManager;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.model.DirtStartService;
import com.renvanex.market.model.PcWifiConnectVO;
import com.renvanex.market.stats.MobileStats;
import com.renvanex.market.util.Logger;
import com.renvanex.market.util.ThreadPool;
import com.renvanex.market.view.ConfirmDialog;
import com.renvanex.market.view.ProgressDialog;

import java.util.List;
import java.util.Map;

public class MarketService extends Service {

	/**
	 * Values held in connectState: 0 disconnected, 1 connected, 2 failed, 3 attempt in progress.
	 * The start broadcast moves to 3, success to 1, failure to 2, and stop or init back to 0.
	 */
	private static final int STATE_START = 3;
	private static final int STATE_CONNECTED = 1;
	private static final int STATE_CONNECTTED_FALIED = 2;
	private static final int STATE_DISCONNECTED = 0;
	/**
	 * Static so the static getters and resetConnectState work without an instance; it starts at 0,
	 * which is STATE_DISCONNECTED.
	 */
	static int connectState;
	public static int connectType =0;

	/**
	 * The what codes queued on messageHandler. The stop and success broadcasts remove pending
	 * messages of both kinds, while the failure broadcast removes only the result kind.
	 */
	private static final int MESSAGE_CONNECT_RESULT = 1000;
	private static final int MESSAGE_CONNECT_REPORT = 2000;

	/**
	 * Peer currently being handled, taken from request extras. It is cleared to null on stop and
	 * to an empty string on failure or on an init that carries isclearn, and is saved under the
	 * PCID setting on success.
	 */
	public static String pcId = null;
	static String pcName;

	/**
	 * Sent back in every reply with codes 113, 1200 and 1400; it is -1 after a stop or when a
	 * request has no task extra.
	 */
	static int taskId;

	/**
	 * Never assigned in this class, so each WifiConnection is built with false here.
	 */
	private boolean allowAuto;
	/**
	 * Auto mode of the current request; the success branch shows the changed-connection toast only
	 * when it differs from autoConnectDefault.
	 */
	int autoMode;
	private int stateFlag = 1;

	/**
	 * Filled by initScreenInfo before initWifiConnection runs, so the WifiConnection gets real
	 * sizes rather than zeros; sendMessageToPc also sends the width and height.
	 */
	int screenWidth;
	int screenHeight;
	int bytesPerPixel;

	private MarketReceiver receiver;
	WifiConnection wifiConnection;
	boolean started;
	String pcIp;

	int autoConnectDefault;

	RequestTask appInfoTask;
	ApkInfoDao apkDao;
	ProgressDialog progressDialog;
	ConfirmDialog confirmDialog;
	ConnectRecordDao connectRecordDao;

	/**
	 * Copied from the latest out-wifi request extras; they fill the confirm dialog texts, and
	 * location also goes into each connection record.
	 */
	String location;
	String lastTime;
	String lastFormat;

	/**
	 * Every send is guarded by a null check, and isConnectedToPc additionally needs the channel to
	 * be active and ready.
	 */
	PcChannel pcChannel;

	private FileCache fileCache;
	private LocalStore localStore;

	/**
	 * Created when the service is constructed, on the main thread. It carries delayed report
	 * messages and the delayed USB-state runnable.
	 */
	Handler messageHandler = new ServiceHandler2(this);

	/**
	 * Order matters: initScreenInfo must run before initWifiConnection, which passes screenWidth,
	 * screenHeight and bytesPerPixel to the new connection.
	 */
	public void onCreate() {
		super.onCreate();
		initScreenInfo();
		registerReceivers();
		initWifiConnection();
		initStores();
		startListenThread();

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The listener is restarted only when there is no channel or it is inactive, so repeated start
	 * commands do not add listener threads while a channel is live.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (pcChannel == null || !pcChannel.isActive()) {
			startListenThread();
		}
		return super.onStartCommand(intent, Service.START_STICKY, startId);
	}

	/**
	 * bytesPerPixel comes from PixelFormat.getPixelFormatInfo for the display's format; for
	 * example, RGBA_8888 gives 4.
	 */
	public void initScreenInfo() {
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		display.getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;
		int pixelFormat = display.getPixelFormat();
		PixelFormat pf = new PixelFormat();
		PixelFormat.getPixelFormatInfo(pixelFormat, pf);
		bytesPerPixel = pf.bytesPerPixel;
	}

	/**
	 * Each call starts a new unmanaged thread. Callers check pcChannel first so that none is
	 * started while a channel is active.
	 */
	public void startListenThread() {
		new Thread(new ListenRunnable(this)).start();
	}

	/**
	 * Both stores are opened here and closed in onDestroy, where each close is null-guarded.
	 */
	public void initStores() {
		localStore = new LocalStore(this.getApplicationContext());
		localStore.open();
		fileCache = new FileCache(this.getApplicationContext());
		fileCache.open();
	}

	/**
	 * Combines the system USB-state action, the sticky battery broadcast and custom actions. On
	 * API 33 and later the receiver is registered as not exported, so other apps' broadcasts of
	 * these custom actions do not reach it.
	 */
	public void registerReceivers() {
		receiver = new MarketReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.hardware.usb.action.USB_STATE");
		filter.addAction("android.intent.action.BATTERY_CHANGED");
		filter.addAction("com.renvanex.market.click.content");
		filter.addAction("com.renvanex.market.delete");
		filter.addAction("com.bianfng.connect.wifi");
		filter.addAction("com.bianfng.wifi.connect.stop");
		filter.addAction("com.bianfng.wifi.connect.start");
		filter.addAction("com.bianfng.wifi.connect.successfull");
		filter.addAction("com.bianfng.wifi.connect.failed");
		filter.addAction("com.bianfng.wifi.connect.init");
		filter.addAction("com.bianfng.net.connect.successfull");
		filter.addAction("com.bianfng.connect.out.wifi");
		filter.addAction("com.bianfng.connect.out.wifi.install");
		filter.addAction("com.bianfng.wifi.connect.install.successfull");
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

	}

	/**
	 * The first call creates and starts a connection. A later call replaces the existing one only
	 * when it is no longer running, and releases the old one first.
	 */
	public void initWifiConnection() {
		if (wifiConnection == null) {
			wifiConnection = new WifiConnection(this.getApplicationContext(), allowAuto, screenWidth, screenHeight,
					bytesPerPixel);
			wifiConnection.start();
		} else {
			if (!wifiConnection.isRunning()) {
				releaseWifiConnection();
				wifiConnection = new WifiConnection(this.getApplicationContext(), allowAuto, screenWidth,
						screenHeight, bytesPerPixel);
				wifiConnection.start();
			}
		}
	}

	public static int getConnectState() {
		return connectState;
	}

	public static String getPcName() {
		return pcName;
	}

	/**
	 * Resets only the shared state and leaves pcId and pcName as they are.
	 */
	public static void resetConnectState() {
		connectState = STATE_DISCONNECTED;
	}

	public static void setPcName(String pcName) {
		MarketService.pcName = pcName;
	}

	/**
	 * The field is not set to null, so initWifiConnection checks isRunning before deciding to
	 * replace the object.
	 */
	public void releaseWifiConnection() {
		if (wifiConnection != null) {
			wifiConnection.release();
		}
	}

	@Override
	public void onDestroy() {
		// Every teardown step is null-checked, so a partly completed onCreate can still be torn
		// down.
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		releaseWifiConnection();
		if (pcChannel != null) {
			pcChannel.close();
		}
		if (localStore != null) {
			localStore.close();
		}
		if (fileCache != null) {
			fileCache.close();
		}
	}

	/**
	 * True only when the shared state is 1 (connected) and the channel exists, is active and is
	 * ready.
	 */
	public boolean isConnectedToPc() {
		return getConnectState() == STATE_CONNECTED && pcChannel != null && pcChannel.isActive()
				&& pcChannel.isReady();
	}

	/**
	 * Returns true when the state is connected or DirtStartService reports a connection; otherwise
	 * it defers to isConnectedToPc, which also requires the connected state.
	 */
	public boolean isReadyToSend() {
		if (getConnectState() == STATE_CONNECTED || DirtStartService.isConnected) {
			return true;
		} else {
			return isConnectedToPc();
		}
	}

	/**
	 * Picks one of two toast texts, depending on whether DirtStartService appears among the
	 * running services.
	 */
	public void notifyConnectHint() {
		String content = "点击连接电脑";
		if (isDirtServiceRunning()) {
			content = "已通过USB数据线连接电脑";
		}
		AppUtils.showToast(content, this.getApplicationContext());
	}

	/**
	 * Always shows the toast; it also broadcasts the disconnect action when DirtStartService is
	 * running.
	 */
	public void notifyUsbDisconnected() {
		AppUtils.showToast("已与电脑断开USB连接", this.getApplicationContext());
		if (isDirtServiceRunning()) {
			Intent intent = new Intent();
			intent.setAction("com.renvanex.disconnect");
			sendBroadcast(intent);
		}
	}

	/**
	 * Scans getRunningServices with no limit and matches the full class name exactly. On API 26
	 * and later this call lists only the caller's own services.
	 */
	private boolean isDirtServiceRunning() {
		boolean isWorking = false;
		ActivityManager myManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningServiceInfo> runningService = myManager.getRunningServices(Integer.MAX_VALUE);
		for (int i = 0; i < runningService.size(); i++) {
			if ("com.renvanex.market.model.DirtStartService".equals(runningService.get(i).service.getClassName())) {
				isWorking = true;
				break;
			}
		}
		return isWorking;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

	}

	/**
	 * Builds a payload from the given code and the screen size, wraps it in an envelope with code
	 * 100 and sends it. It then queues a MESSAGE_CONNECT_REPORT carrying the code for 10 seconds
	 * later, which a success or stop broadcast within that time removes.
	 */
	public void sendMessageToPc(int download) {
		if (pcChannel != null) {
			Logger.d("发送么信息 ");
			String content = WifiMessageBuilder.buildMessage(getApplicationContext(), pcId, download, screenWidth,
					screenHeight);
			String msgJsonString = WifiMessageBuilder.buildMessage(getApplicationContext(), pcId, 100, content);
			pcChannel.send(msgJsonString);
			Message msg = new Message();
			msg.what = MESSAGE_CONNECT_REPORT;
			msg.arg1 = download;
			messageHandler.sendMessageDelayed(msg, 10000);
		}
	}

	/**
	 * Dismisses any open confirm dialog, then builds a new one whose text depends on orientation
	 * (dialog_content2 in landscape, dialog_content otherwise), each filled with location and then
	 * pcName. TYPE_SYSTEM_ALERT is needed to show a window from a service context, which has no
	 * activity.
	 */
	private void showConfirmDialog(Context context) {

		if (confirmDialog != null) {

			confirmDialog.dismiss();

		}

		boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

		if (isLandscape) {

			confirmDialog = new ConfirmDialog(context, R.style.dialog, getString(R.string.connect_name),
					String.format(getString(R.string.dialog_content2), location, pcName));

		} else {

			confirmDialog = new ConfirmDialog(context, R.style.dialog, getString(R.string.connect_name),
					String.format(getString(R.string.dialog_content), location, pcName));

		}

		confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

		confirmDialog.setCanceledOnTouchOutside(false);

		confirmDialog.show();

		// Cancel handling is delegated to ConfirmCancelListener, which holds this service.
		confirmDialog.setOnCancelListener(new ConfirmCancelListener(this));

		// The positive button does not accept the request. It swaps to the auto-connect dialog,
		// whose listener handles accept and reject.
		confirmDialog.setPositiveListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.button1:
					confirmDialog.dismiss();
					showAutoConfirmDialog(getApplicationContext());
					break;
				default:
					break;
				}
			}
		});

		// Both answers arrive through the negative listener and are told apart by view id;
		// getSelectedValue decides whether the choice is remembered.
		confirmDialog.setNegativeListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				switch (v.getId()) {
				case R.id.button2:

					rejectConnect(confirmDialog.getSelectedValue());

					break;
				case 2131099912:

					acceptConnect(confirmDialog.getSelectedValue());

					break;
				default:
					break;
				}
			}
		});

	}

	/**
	 * Replies "yes" with code 113 and the current taskId. If remembered, it records state 1 and
	 * shows the success dialog; otherwise it records state 2 and shows nothing. A connect thread
	 * starts only when not already ready to send, after the start broadcast that makes the
	 * receiver set state 3.
	 */
	public void acceptConnect(boolean isRecord) {

		if (pcChannel != null) {

			String responseMsg = WifiMessageBuilder.buildResult("yes");

			pcChannel.send(WifiMessageBuilder.buildMessage(getApplicationContext(), pcId, 113, taskId, responseMsg));

		}

		if (isRecord) {

			recordConnectState(1);

			showResultDialog(true, false);

		} else {

			recordConnectState(2);
		}

		if (!isReadyToSend()) {

			this.sendBroadcast(new Intent("com.bianfng.wifi.connect.start"));

			new Thread(new ConnectRunnable(this)).start();

		} else {

			Toast.makeText(getApplicationContext(), "已经连接了电脑", Toast.LENGTH_SHORT).show();
		}

		// Precondition: confirmDialog is non-null here, because both callers are that dialog's own
		// button listeners.
		confirmDialog.dismiss();

		confirmDialog = null;

	}

	/**
	 * Works like acceptConnect but never starts a connection: it replies "notallow", then records
	 * 0 and shows the failure dialog when remembered, or records 2 otherwise.
	 */
	public void rejectConnect(boolean isRecord) {
		if (pcChannel != null) {
			String responseMsg = WifiMessageBuilder.buildResult("notallow");
			pcChannel.send(WifiMessageBuilder.buildMessage(getApplicationContext(), pcId, 113, taskId, responseMsg));
		}
		if (isRecord) {
			recordConnectState(0);
			showResultDialog(false, false);
		} else {
			recordConnectState(2);
		}
		confirmDialog.dismiss();
		confirmDialog = null;
	}

	/**
	 * Second step after the positive button, with text filled from lastTime and lastFormat. Any
	 * click, even an unmatched id, sets confirmDialog to null, so a later request from the same
	 * peer shows a dialog again.
	 */
	private void showAutoConfirmDialog(Context context) {
		if (confirmDialog != null) {
			confirmDialog.dismiss();
		}
		confirmDialog = new ConfirmDialog(context, R.style.dialog, getString(R.string.connect_name),
				String.format(getString(R.string.dialog_content3), lastTime, lastFormat));
		confirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		confirmDialog.show();
		confirmDialog.setCanceledOnTouchOutside(false);
		confirmDialog.setOnCancelListener(new AutoConfirmCancelListener(this));
		confirmDialog.setNegativeListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.button2:
					rejectConnect(confirmDialog.getSelectedValue());
					break;
				case 2131099912:
					acceptConnect(confirmDialog.getSelectedValue());
					break;
				default:
					break;
				}
				confirmDialog = null;
			}
		});
	}

	/**
	 * Creates the DAO lazily and inserts a row with the current peer fields and time. The out-wifi
	 * branch reads these states back: 1 replies yes and auto-connects, 0 silently rejects, and any
	 * other value asks again with a dialog.
	 */
	public void recordConnectState(int state) {
		if (connectRecordDao == null) {
			connectRecordDao = new ConnectRecordDao(this.getApplicationContext());
		}
		connectRecordDao.insertRecord(pcId, pcIp, System.currentTimeMillis(), location, pcName, state);
	}

	/**
	 * Shown when a connect request arrives without Wi-Fi; both buttons only dismiss the dialog and
	 * clear the field.
	 */
	public void showWaitingDialog() {
		progressDialog = new ProgressDialog(this.getApplicationContext(), R.style.dialog, getString(R.string.connect_name),
				getString(R.string.dialog_connecting_content));
		progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		progressDialog.show();
		progressDialog.showLoading();
		progressDialog.setButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.button2:
					progressDialog.dismiss();
					progressDialog = null;
					break;
				case R.id.button3:
					progressDialog.dismiss();
					progressDialog = null;
					break;
				default:
					break;
				}

			}
		});
	}

	/**
	 * isOut takes precedence over isSuccess. The out dialog shows pcName, or an empty string when
	 * it is null, plus a loading indicator; otherwise the dialog shows the success or failure
	 * text. button2 opens the auto-connect settings, which needs FLAG_ACTIVITY_NEW_TASK when
	 * started from a service context; button3 only closes.
	 */
	public void showResultDialog(boolean isSuccess, boolean isOut) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (isOut) {
			progressDialog = new ProgressDialog(getApplicationContext(), R.style.dialog, getString(R.string.connect_name),
					String.format(getString(R.string.dialog_connect_out), pcName == null ? "" : pcName));
		} else if (isSuccess) {
			progressDialog = new ProgressDialog(getApplicationContext(), R.style.dialog, getString(R.string.connect_name),
					getString(R.string.dialog_connect_success));
		} else {
			progressDialog = new ProgressDialog(getApplicationContext(), R.style.dialog, getString(R.string.connect_name),
					getString(R.string.dialog_connect_fail));
		}
		progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		progressDialog.show();
		if (isOut) {
			progressDialog.showLoading();
		}
		progressDialog.setButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.button2:
					progressDialog.dismiss();
					Intent intent = new Intent(getApplicationContext(), BFAutoConnectSettingActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					progressDialog = null;
					break;
				case R.id.button3:
					progressDialog.dismiss();
					progressDialog = null;
					break;
				default:
					break;
				}
			}
		});
	}



	// 广播接收者
	public static class MarketReceiver extends BroadcastReceiver {

		/**
		 * The receiver reads and writes this service's package-private fields directly, as well as
		 * MarketService's static state.
		 */
		final MarketService service;

		public MarketReceiver(MarketService service2) {
			this.service = service2;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Saves the connected flag in settings, then runs UsbStateRunnable 200 ms later on the
			// service's handler.
			if (action.equals("android.hardware.usb.action.USB_STATE")) {

				boolean connected = intent.getExtras().getBoolean("connected");

				SettingsStore.getInstance(service.getApplicationContext()).putBoolean("usb_state", connected);
				service.messageHandler.postDelayed(new UsbStateRunnable(MarketReceiver.this), 200);
			} else if (action.equals("android.intent.action.BATTERY_CHANGED")) {
				// The percentage uses integer division. For example, level 45 of scale 150 gives
				// 30, which is not above 30, so the flag becomes false. The scale defaults to 100
				// when the extra is missing.
				int currentLevel = intent.getIntExtra("level", 0);
				int total = intent.getIntExtra("scale", 100);
				int result = currentLevel * 100 / total;
				if (result > 30) {
					DownloadConfig.batteryAboveThreshold = true;
				} else {
					DownloadConfig.batteryAboveThreshold = false;
				}
			} else if ("com.renvanex.market.click.content".equals(action)) {
				// Clicks without a URL are ignored. Otherwise the URL opens with ACTION_VIEW in a
				// new task, since the context is not an activity, and a click stat is sent.
				String url = intent.getStringExtra("flag_url");
				if (url == null) {
					return;
				}
				Intent i2 = new Intent(Intent.ACTION_VIEW);
				i2.setData(Uri.parse(url));
				i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(i2);
				MobileStats.sendNotice(context, url, "click");
			} else if ("com.renvanex.market.delete".equals(action)) {
				String id = intent.getStringExtra("id");
				MobileStats.sendNotice(context, id, "close");
			} else if ("com.bianfng.net.connect.successfull".equals(action)) {
				// Restarts listening after a network-connected broadcast, with the same guard as
				// onStartCommand.
				if (service.pcChannel == null || !service.pcChannel.isActive()) {
					service.startListenThread();
				}
			} else if ("com.bianfng.connect.wifi".equals(action)) {
				// Without Wi-Fi, only the waiting dialog is shown; when already connected, a toast
				// refuses a second peer. Otherwise pcid, pcip and pcname are parsed from the
				// wifiurl extra's query, and a PcConnectRunnable thread starts after the start
				// broadcast.
				if (!(AppUtils.isWifiConnected(service.getApplicationContext()))) {
					service.showWaitingDialog();
				} else if (connectState == STATE_CONNECTED) {
					Toast.makeText(service.getApplicationContext(), "已经连接上了一台电脑，请勿重复连接！", Toast.LENGTH_SHORT).show();
				} else {
					String wifiurl = intent.getStringExtra("wifiurl");
					Map<String, String> params = AppUtils.parseQueryParams(wifiurl);
					pcId = params.get("pcid");
					service.pcIp = params.get("pcip");
					pcName = params.get("pcname");
					service.autoMode = service.autoConnectDefault;
					service.sendBroadcast(new Intent("com.bianfng.wifi.connect.start"));
					new Thread(new PcConnectRunnable(MarketReceiver.this)).start();
				}
			} else if ("com.bianfng.connect.out.wifi".equals(action)) {
				// A peer asks to connect. The task defaults to -1 and the auto mode to
				// autoConnectDefault when those extras are absent, and the stored record for this
				// pcid decides the reply.
				String newPcId = intent.getStringExtra("pcid");
				String newPcIp = intent.getStringExtra("pcip");
				String newPcName = intent.getStringExtra("pcname");
				int newTaskId = intent.getIntExtra("task", -1);
				Logger.d("task:" + newTaskId);
				int newAutoMode = intent.getIntExtra("auto", service.autoConnectDefault);
				String location = intent.getStringExtra("location");
				String lastTime = intent.getStringExtra("lasttime");
				String lastFormat = intent.getStringExtra("lastformat");
				if (service.connectRecordDao == null) {
					service.connectRecordDao = new ConnectRecordDao(service.getApplicationContext());
				}
				PcWifiConnectVO vo = null;
				String responseMsg = null;
				vo = service.connectRecordDao.findByPcId(newPcId);
				if (vo != null) {
					// State 1: adopt the request's fields, reply yes at once and auto-connect
					// without asking.
					if (vo.getState() == 1) {
						//自动连接
						pcId = newPcId;
						service.pcIp = newPcIp;
						pcName = newPcName;
						taskId = newTaskId;
						service.autoMode = newAutoMode;
						service.location = location;
						service.lastTime = lastTime;
						service.lastFormat = lastFormat;
						if (service.pcChannel != null) {
							responseMsg = WifiMessageBuilder.buildResult("yes");
							service.pcChannel.send(WifiMessageBuilder.buildMessage(service.getApplicationContext(), pcId, 113, taskId, responseMsg));
						}
						Logger.d("可以自动连接");
						service.sendBroadcast(new Intent("com.bianfng.wifi.connect.start"));
						new Thread(new AutoConnectRunnable(MarketReceiver.this)).start();
						return;
					} else if (vo.getState() == 0) {
						if (service.pcChannel != null) {
							responseMsg = WifiMessageBuilder.buildResult("reject");
							service.pcChannel.send(WifiMessageBuilder.buildMessage(service.getApplicationContext(), newPcId, 113,
									newTaskId, responseMsg));
						}
						Logger.d("不能自动连接");
						return;
					}
				}
				// No record, or any other state: tell the peer a confirmation is needed, then
				// possibly show the dialog.
				Logger.d("需要弹框");
				if (service.pcChannel != null) {
					responseMsg = WifiMessageBuilder.buildRequest("need_confirm", true, 60000);
					service.pcChannel.send(WifiMessageBuilder.buildMessage(service.getApplicationContext(), newPcId, 113,
							newTaskId, responseMsg));
				}
				// A new dialog is shown only when none is open or the pcid differs. A repeat from
				// the same peer while its dialog is open keeps the first taskId and fields.
				if (service.confirmDialog == null || pcId == null || !pcId.equals(newPcId)) {
					pcId = newPcId;
					service.pcIp = newPcIp;
					pcName = newPcName;
					taskId = newTaskId;
					service.autoMode = newAutoMode;
					service.location = location;
					service.lastTime = lastTime;
					service.lastFormat = lastFormat;
					service.showConfirmDialog(service.getApplicationContext());
				}

			} else if ("com.bianfng.connect.out.wifi.install".equals(action)) {
				// Looks up the package first by name, then by name with type 7. A found record
				// with status 4 is installed from the save path of its download URL; any other
				// status starts the download. With no record, app info is fetched through
				// RequestTask, using execute on old devices and the shared pool otherwise.
				String pName = intent.getStringExtra("pname");
				if (service.apkDao == null) {
					service.apkDao = new ApkInfoDao(service.getApplicationContext());
				}
				ApkInfo bInfo = service.apkDao.findByPackageName(pName);
				if (bInfo != null) {
					if (bInfo.getStatus() != 4) {
						DownloadManager.startDownload(bInfo, service.getApplicationContext());
					} else {
						ApkInstallUtil.installApk(service.getApplicationContext(), DownloadConfig.getSavePath(bInfo.getDown_url()),
								bInfo);
					}
				} else {
					ApkInfo cInfo = service.apkDao.findByPackageName(pName, 7);
					if (cInfo != null) {
						if (cInfo.getStatus() != 4) {
							DownloadManager.startDownload(cInfo, service.getApplicationContext());
						} else {
							ApkInstallUtil.installApk(service.getApplicationContext(),
									DownloadConfig.getSavePath(cInfo.getDown_url()), cInfo);
						}
					} else {
						service.appInfoTask = new RequestTask(service.getApplicationContext());
						service.appInfoTask.setTag("App-getApp");
						service.appInfoTask.setCallback(new InstallAppCallback(MarketReceiver.this));
						if (AppUtils.isOldDevice()) {
							service.appInfoTask.execute(pName);
						} else {
							service.appInfoTask.executeOnExecutor(ThreadPool.getExecutor(), pName);
						}
					}
				}

			} else if ("com.bianfng.wifi.connect.install.successfull".equals(action)) {
				// Reports the installed package with code 1200, only under the same
				// full-connection test as isConnectedToPc.
				String pName = intent.getStringExtra("pname");
				if (connectState == STATE_CONNECTED && service.pcChannel != null && service.pcChannel.isActive()
						&& service.pcChannel.isReady()) {
					String content = WifiMessageBuilder.buildInstallSuccess(pName);
					String msg = WifiMessageBuilder.buildMessage(service.getApplicationContext(), pcId, 1200, taskId, content);
					service.pcChannel.send(msg);
				}
			} else if ("com.bianfng.wifi.connect.stop".equals(action)) {
				// With a ready channel, it sends a stop message (code 1400) and closes the
				// channel; otherwise, if still connected, it disconnects via DisconnectRunnable
				// and wifiConnection. Either way the shared fields reset, pending messages are
				// dropped and an init broadcast with isclearn follows; state is already 0 when it
				// arrives, so no failure toast appears.
				if (service.pcChannel != null && service.pcChannel.isActive() && service.pcChannel.isReady()) {
					String content = WifiMessageBuilder.buildStop(pcId);
					String msg2 = WifiMessageBuilder.buildMessage(service.getApplicationContext(), pcId, 1400, taskId, content);
					service.pcChannel.send(msg2);
					service.pcChannel.close();
				} else if (connectState == STATE_CONNECTED) {
					new Thread(new DisconnectRunnable(MarketReceiver.this)).start();
					if (service.wifiConnection != null) {
						service.wifiConnection.disconnect();
					}
				}
				pcId = null;
				pcName = null;
				taskId = -1;
				connectState = STATE_DISCONNECTED;
				service.messageHandler.removeMessages(MESSAGE_CONNECT_RESULT);
				service.messageHandler.removeMessages(MESSAGE_CONNECT_REPORT);
				Intent i2 = new Intent("com.bianfng.wifi.connect.init");
				i2.putExtra("isclearn", true);
				service.sendBroadcast(i2);

			} else if ("com.bianfng.wifi.connect.start".equals(action)) {
				// Marks an attempt in progress; each connect path broadcasts this before starting
				// its thread.
				connectState = STATE_START;
			} else if ("com.bianfng.wifi.connect.successfull".equals(action)) {
				// Runs only on the first success, while the state is not yet 1. It shows a toast
				// unless DirtStartService reports a connection, sends a stat, and ensures a record
				// exists: state 2 is inserted when there is none, and 4 becomes 2. Every success
				// then sets state 1, saves PCID and PCIP, and cancels pending messages.
				if (connectState != STATE_CONNECTED) {
					if (!DirtStartService.isConnected) {
						AppUtils.showToast(context.getString(R.string.connect_successful), service.getApplicationContext());
					}
					MobileStats.sendConnectEvent(context, "WIFI", "succ", null, null);
					if (service.connectRecordDao == null) {
						service.connectRecordDao = new ConnectRecordDao(service.getApplicationContext());
					}
					PcWifiConnectVO vo = service.connectRecordDao.findByPcId(pcId);
					if (vo == null) {
						service.recordConnectState(2);
					} else {
						if (vo != null && vo.getState() == 4) {
							service.connectRecordDao.updateState(2, pcId);
						}
					}
					if (service.autoMode != service.autoConnectDefault) {
						Toast.makeText(service.getApplicationContext(), String.format(service.getString(R.string.changeConnect),
								MarketService.pcName), Toast.LENGTH_SHORT).show();
					}
				}
				connectState = STATE_CONNECTED;
				SettingsStore.getInstance(service.getApplicationContext()).putString("PCID", pcId);
				SettingsStore.getInstance(service.getApplicationContext()).putString("PCIP", service.pcIp);
				service.messageHandler.removeMessages(MESSAGE_CONNECT_RESULT);
				service.messageHandler.removeMessages(MESSAGE_CONNECT_REPORT);
			} else if ("com.bianfng.wifi.connect.failed".equals(action)) {
				// Sets state 2 and clears pcId to an empty string. The stat reason is
				// WIFI_NOT_CONNECTED when Wi-Fi is down, otherwise CONN_TIMEOUT. Only the result
				// message is removed, so a queued report still runs.
				connectState = STATE_CONNECTTED_FALIED;

				service.messageHandler.removeMessages(MESSAGE_CONNECT_RESULT);
				pcId = "";
				String reason = "CONN_TIMEOUT";
				if (!(AppUtils.isWifiConnected(service.getApplicationContext()))) {
					reason = "WIFI_NOT_CONNECTED";
				}
				MobileStats.sendConnectEvent(context, "WIFI", "fail", reason, intent.getStringExtra("message"));
				SettingsStore.getInstance(service.getApplicationContext()).putString("PCID", null);
				SettingsStore.getInstance(service.getApplicationContext()).putString("PCIP", null);
			} else if ("com.bianfng.wifi.connect.init".equals(action)) {
				// Shows the failure toast only when leaving a non-disconnected state. It then
				// disconnects, empties pcId only when isclearn is set, and clears the saved PCID
				// and PCIP.
				if (connectState != STATE_DISCONNECTED) {
					AppUtils.showToast(context.getString(R.string.connect_fail), service.getApplicationContext());
				}
				connectState = STATE_DISCONNECTED;
				if (service.wifiConnection != null) {
					service.wifiConnection.disconnect();
				}
				if (intent.getBooleanExtra("isclearn", false)) {
					pcId = "";
				}
				SettingsStore.getInstance(service.getApplicationContext()).putString("PCID", null);
				SettingsStore.getInstance(service.getApplicationContext()).putString("PCIP", null);
			}
		}
	}

}
