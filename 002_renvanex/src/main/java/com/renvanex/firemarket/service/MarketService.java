/*
 * Runs as a started service that listens to system and app broadcasts and drives the phone's link
 * to a PC over Wi-Fi. onCreate measures the screen once, registers MarketReceiver, and starts the
 * server message check and the welcome-image check. From then on the receiver updates the battery
 * level, shows USB notifications after a short debounce and opens clicked notice URLs. It also
 * moves the static WIFI_CONNECT_FLAG between 0 (idle), 3 (waiting for the PC) and 1 (connected).
 * Reports from LocalSocketThread come back through mHandler on the main thread, and other classes
 * read the link state and PC name through the static getters.
 */
package com.renvanex.firemarket.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.ShellUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.connect.wifi.LocalSocketThread;
import com.renvanex.firemarket.connect.wifi.ServerSocketThread;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.dao.PcWifiConnectDao;
import com.renvanex.firemarket.download.Constants;
import com.renvanex.firemarket.message.LoadingPicture;
import com.renvanex.firemarket.message.ServerMessageCheck;
import com.renvanex.firemarket.model.DirtStartService;
import com.renvanex.firemarket.model.PcWifiConnectVO;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.view.CommonDialog;
import com.renvanex.firemarket.view.CommonTipDialog;
import com.renvanex.market.R;

import java.util.List;

public class MarketService extends Service {

	/**
	 * Used as the scale when ACTION_BATTERY_CHANGED has no "scale" extra, so the level is then
	 * read directly as a percent.
	 */
	private static final int DEFAULT_SACLE = 100;
	/**
	 * Public message code handled by mHandler; it is acted on only while WIFI_CONNECT_FLAG is 3.
	 */
	public static final int CONNECY_FLAG = 1000;
	public static final int OUT_CONNECY_FLAG = 2000;
	/**
	 * Debounce delay in milliseconds for USB state broadcasts; when it ends, only the value stored
	 * last is acted on.
	 */
	private static final int SPACE_TIME = 200;
	private static final int MSG_SHOWNOTIFICATION = 1011;
	private static final int MSG_HIDDENNOTIFICATION = 1012;
	/**
	 * Computed as level*100/scale in MarketReceiver; public and static so other code can read the
	 * latest value without an instance.
	 */
	public static int mCurPower = 0;// 当前所充电量
	/**
	 * Threshold percent: Constants.BATTERY_HIGH is true only above it, so a reading of exactly 30
	 * counts as low.
	 */
	private static final int BATTERY = 30;
	public static final String FLAG_FORM_MSG = "from_check_msg";
	/**
	 * Set to 3 when a PC code arrives, to 1 by the success broadcast (only from 3), and back to 0
	 * on stop, init, failure or setWifiConnectState().
	 */
	private static int WIFI_CONNECT_FLAG;
	public static final int RECEIVE_CONNECT_TIME_OUT = 10000;
	public static final String CONNECT_PC = "";
	/**
	 * Filled from the PC's code URL; static so getWifiConnectPcName() can return it without an
	 * instance.
	 */
	private static String mPcname;
	public static String mPcID;
	private LoadingPicture mLoadingPicture;
	private MarketReceiver mMarketReceiver;
	/**
	 * Screen size in pixels and bytes per pixel, measured once in onCreate and handed to both
	 * socket threads.
	 */
	private int mHeight, mWidth, mDeepth;
	private NetWorkAsyn mNetWorkAsyn;
	private DownloadDao mDownloadDao;
	private ServerMessageCheck mMessageCheck;
	private ServerSocketThread mServerSocketThread;// 服务端（手机） 监听PC连人socket 线程
	/**
	 * PC address from the pcip parameter; tellPc connects to it, and it is stored with the
	 * remembered PC on success.
	 */
	private String mPicIP;
	private String mAutoWifiConnectLocation;
	private String mAutoWifiConnectLastTime;
	private String mAutoWifiConnectLastFormat;
	private int mAutoWifiConnectFlag;
	private int mInnerWifiConnectFlag;
	private int mOutWifiConnectFlag = 1;
	/**
	 * USB state the last notification was shown for; the debounce compares against it, so repeated
	 * equal broadcasts show nothing new.
	 */
	private boolean mCurUSBState;
	private CommonTipDialog mWifiConnectDialog;
	private CommonDialog mCommonDialog;
	private PcWifiConnectDao mPcWifiConnectDao;
	private static int mTask;
	private boolean mIsRoot;
	public static int mTaskFlag;

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initUiInfo();
		registerBoradcastReceiver();
		startMessageCheck();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, START_STICKY, startId);
	}

	/**
	 * bytesPerPixel comes from PixelFormat.getPixelFormatInfo filling localPixelFormat1 for the
	 * display's current pixel format.
	 */
	public void initUiInfo() {

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager WM = (WindowManager) getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = WM.getDefaultDisplay();
		display.getMetrics(dm);
		mHeight = dm.heightPixels;
		mWidth = dm.widthPixels;

		int pixelformat = display.getPixelFormat();
		PixelFormat localPixelFormat1 = new PixelFormat();
		PixelFormat.getPixelFormatInfo(pixelformat, localPixelFormat1);
		mDeepth = localPixelFormat1.bytesPerPixel;

	}

	/**
	 * Both checks started here are stopped or destroyed again in onDestroy.
	 */
	public void startMessageCheck() {
		mMessageCheck = new ServerMessageCheck(getApplicationContext());
		mMessageCheck.start();
		mLoadingPicture = new LoadingPicture(getApplicationContext());
		mLoadingPicture.checkWelcomeImage();
	}

	/**
	 * One receiver handles all actions; on API 33 and later it is registered as not exported, so
	 * other apps cannot deliver these custom actions to it.
	 */
	public void registerBoradcastReceiver() {
		mMarketReceiver = new MarketReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.hardware.usb.action.USB_STATE");
		intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		intentFilter.addAction("com.renvanex.firemarket.click.content");
		intentFilter.addAction("com.renvanex.firemarket.delete");
		intentFilter.addAction("com.bianfng.firefly.connect.wifi");
		intentFilter.addAction("com.bianfng.firefly.wifi.connect.successfull");
		intentFilter.addAction("com.bianfng.firefly.wifi.connect.stop");
		intentFilter.addAction("com.bianfng.firefly.wifi.connect.init");
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			registerReceiver(mMarketReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mMarketReceiver, intentFilter);
		}
	}

	public static int getWifiConnectState() {
		return WIFI_CONNECT_FLAG;
	}

	public static String getWifiConnectPcName() {
		return mPcname;
	}

	/**
	 * Only the state goes to 0; closing the socket is left to closeServiceSocket().
	 */
	public static void setWifiConnectState() {
		WIFI_CONNECT_FLAG = 0;
	}

	public static void setPcName(String mPcnames) {
		mPcname = mPcnames;
	}

	/**
	 * Called before each new link and on stop, failure and destroy; it does nothing before the
	 * first PC code has created a thread.
	 */
	public void closeServiceSocket() {
		if (mServerSocketThread != null) {
			mServerSocketThread.closeSocket();
			// its check thread too, which would otherwise report the next link's state
			mServerSocketThread.clearn();
		}
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered first so that no broadcast can start a new link while the
		// service is being torn down.
		if (mMarketReceiver != null)
			unregisterReceiver(mMarketReceiver);
		if (mMessageCheck != null)
			mMessageCheck.stop();
		if (mLoadingPicture != null)
			mLoadingPicture.destory();
		closeServiceSocket();
		super.onDestroy();
	}

	/**
	 * Created on the service's main thread, so the debounce runnable, the show and hide messages
	 * and LocalSocketThread's reports all run there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case MSG_SHOWNOTIFICATION: {
				mCurUSBState = true;
				showConnectNotification();
				break;
			}
			case CONNECY_FLAG: {
				// From LocalSocketThread: the PC refused or could not be reached, or has not
				// come within RECEIVE_CONNECT_TIME_OUT of saying yes.
				if (WIFI_CONNECT_FLAG == 3) {
					closeServiceSocket();
					WIFI_CONNECT_FLAG = 0;
					Intent failed = new Intent("com.bianfng.firefly.wifi.connect.failed");
					failed.putExtra("show", true);
					failed.putExtra("message", getString(R.string.wifi_connect_error));
					sendBroadcast(failed);
				}
				break;
			}
			case MSG_HIDDENNOTIFICATION: {
				mCurUSBState = false;
				// A USB disconnect also clears the stored connectexist flag.
				PreferenceUtil.getInstance(getApplicationContext())
						.setPrefrence("connectexist", false);
				showDisConnectNotification();
				break;
			}
			default:
				break;
			}
		};
	};

	public class MarketReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals("android.hardware.usb.action.USB_STATE")) {
				boolean connected = intent.getExtras().getBoolean(
						"connected");

				PreferenceUtil.getInstance(getApplicationContext())
						.setPrefrence("usb_state", connected);
				// Debounce: act only on the state that is still current after a short delay
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// Reads the latest stored value, not the one from this broadcast (true if
						// none is stored). Example: mCurUSBState is true and false then true
						// arrive 50 ms apart; both runnables read true, so no notification is
						// shown.
						boolean state = PreferenceUtil
								.getInstance(getApplicationContext())
								.getBoolean("usb_state", true);

						if (mCurUSBState != state) {
							if (state) {
								mHandler.sendEmptyMessage(MSG_SHOWNOTIFICATION);
							} else {
								mHandler.sendEmptyMessage(MSG_HIDDENNOTIFICATION);
							}

						}
					}
				}, SPACE_TIME);

			} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", DEFAULT_SACLE);
				// Integer percent: level 45 of scale 100 gives 45, and level 3 of scale 5 gives
				// 60.
				mCurPower = (level * 100) / scale;

				if (mCurPower > BATTERY) {
					Constants.BATTERY_HIGH = true;
				} else {
					Constants.BATTERY_HIGH = false;
				}
			} else if ("com.renvanex.firemarket.click.content".equals(action)) {
				// Notice clicks carry their target in flag_url; without it nothing opens and no
				// click is counted.
				String url = intent.getStringExtra("flag_url");
				if (url == null) {
					return;
				}
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setData(Uri.parse(url));
				// NEW_TASK is required because the activity is started from a receiver's context
				// rather than from an activity.
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it);
				MobileStats.onOldNotice(context, url, "click");
			} else if ("com.renvanex.firemarket.delete".equals(action)) {
				String id = intent.getStringExtra("id");
				// The close event is counted with the notice id, whereas a click is counted with
				// its URL.
				MobileStats.onOldNotice(context, id, "close");
			} else if ("com.bianfng.firefly.net.connect.successfull"
					.equals(action)) {
			} else if ("com.bianfng.firefly.connect.wifi".equals(action)) {
				// The PC's code (…?pcid=…&pcip=…&pcname=…): the phone listens for the PC on
				// ServerSocketThread.PHONE_PORT and tells the PC so (LocalSocketThread); the PC's
				// first connection makes it "connected" (state 3, then 1).
				Uri pc = Uri.parse(intent.getStringExtra("wifiurl"));
				mPcID = pc.getQueryParameter("pcid");
				mPicIP = pc.getQueryParameter("pcip");
				mPcname = pc.getQueryParameter("pcname");
				// Any earlier listener is closed before the new one starts, and the state becomes
				// 3 only after the new thread is running.
				closeServiceSocket();
				// Root status is checked again for each link and passed to the listener thread.
				mIsRoot = ShellUtils.is_root();
				mServerSocketThread = new ServerSocketThread(getApplicationContext(), mIsRoot, mWidth, mHeight, mDeepth);
				mServerSocketThread.start();
				WIFI_CONNECT_FLAG = 3;
				sendBroadcast(new Intent("com.bianfng.firefly.wifi.connect.start"));
				// false means the phone announces that it is waiting, not that it is leaving.
				tellPc(false);
			} else if ("com.bianfng.firefly.wifi.connect.successfull".equals(action)) {
				// The PC connected: it is remembered (BFAutoConnectSettingActivity), keeping the
				// connection mode chosen for it before unless it was deleted there (4).
				if (WIFI_CONNECT_FLAG == 3) {
					WIFI_CONNECT_FLAG = 1;
					// The DAO is created on the first success and reused after that.
					if (mPcWifiConnectDao == null) {
						mPcWifiConnectDao = new PcWifiConnectDao(getApplicationContext());
					}
					// Example of the mode kept: an unknown PC or one in state 4 gets 2, and a
					// known PC in state 1 keeps 1. insert is called whether or not the PC is
					// already known.
					PcWifiConnectVO known = mPcWifiConnectDao.isExistByPcid(mPcID);
					mPcWifiConnectDao.insert(mPcID, mPicIP, System.currentTimeMillis(), "", mPcname,
							known == null || known.getState() == 4 ? 2 : known.getState());
				}
			} else if ("com.bianfng.firefly.wifi.connect.stop".equals(action)
					|| "com.bianfng.firefly.wifi.connect.init".equals(action)) {
				// Stopped on the phone (the PC is told) or ended by the PC or a timeout.
				if ("com.bianfng.firefly.wifi.connect.stop".equals(action) && WIFI_CONNECT_FLAG != 0) {
					// With state 0 there is no PC to tell, so a repeated stop sends nothing.
					tellPc(true);
				}
				closeServiceSocket();
				WIFI_CONNECT_FLAG = 0;
			}
		}

	};

	/** Tells the PC (at mPicIP) that this phone waits for it, or, with close, that it leaves. */
	private void tellPc(final boolean close) {
		// LocalSocketThread is constructed on a fresh thread so its constructor's work stays off
		// the main thread; it reports back through mHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				new LocalSocketThread(getApplicationContext(), mPicIP, mPcID, close, mHandler,
						mAutoWifiConnectFlag, mWidth, mHeight, mDeepth);
			}
		}).start();
	}

	/**
	 * True for a Wi-Fi link in state 1 or when DirtStartService reports a connection; state 3
	 * (still waiting) counts as not connected.
	 */
	public boolean checkConnectState() {
		return getWifiConnectState() == 1 || DirtStartService.isConnected;
	}

	public void showConnectNotification() {
		// If DirtStartService is running the text reads "connected to the computer by USB cable",
		// otherwise "tap to connect to the computer".
		boolean isConnected = checkService();
		String message = isConnected ? "已通过USB数据线连接电脑" : "点击连接电脑";
		Utils.showUSBNotification(message, getApplicationContext());
	}

	public void showDisConnectNotification() {
		String message = "已与电脑断开USB连接";
		Utils.showUSBNotification(message, getApplicationContext());
		// The disconnect broadcast goes out only while DirtStartService is running.
		if (checkService()) {
			Intent intent = new Intent();
			intent.setAction("com.renvanex.firefly.disconnect");
			sendBroadcast(intent);
		}
	}

	/**
	 * Scans the running services, with Integer.MAX_VALUE as the limit, for DirtStartService by
	 * full class name; on newer Android versions the list holds only this app's own services,
	 * which still includes it.
	 */
	private boolean checkService() {
		boolean isconnect = false;
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningServices = am
				.getRunningServices(Integer.MAX_VALUE);

		for (ActivityManager.RunningServiceInfo info : runningServices) {
			if ("com.renvanex.firemarket.model.DirtStartService".equals(info.service
					.getClassName())) {
				isconnect = true;
				break;
			}
		}
		return isconnect;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}

}
