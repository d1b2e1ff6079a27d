/*
 * Shows whether the device is linked to a computer over USB or Wi-Fi by switching between four
 * panels (idle, Wi-Fi connecting, connected, failed), each held in a ViewStub and inflated on
 * first use. onCreate reads the starting state from MarketService and DirtStartService. After
 * that, a receiver registered for the activity's lifetime switches panels as connect, disconnect
 * and Wi-Fi progress broadcasts arrive. showView inflates a panel once, binds its controls through
 * InitView, shows it and hides the others. connect_type is shared by the receiver, showView and
 * onClick, and decides which name and label appear and which disconnect broadcast is sent.
 */
package com.renvanex.firemarket.acitvity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.model.DirtStartService;
import com.renvanex.firemarket.service.MarketService;
import com.renvanex.firemarket.zxing.CaptureActivity;
import com.renvanex.market.R;

/**
 * Description : 连接电脑管理界面，显示当前连接状态
 */
public class BFConnectManagerActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Each stub is inflated at most once, and the matching view field on the next line stays null
	 * until then, which is why showView null-checks the other panels before hiding them.
	 */
	private ViewStub initVS, startVS, SuccessVS, failVS;
	private View mInitView, mSuccessView, mFailView, mStartView;
	private TextView computerTv, connectTypeTv, mAutoTextView, wifecomputerTv;
	private Button disConnectBtn;

	/**
	 * VIEW_INIT and VIEW_SUCCESS equal the 0 and 1 that initState reads as the Wi-Fi state, so
	 * that state can be passed straight to showView.
	 */
	private final int VIEW_INIT = 0;
	private final int VIEW_SUCCESS = 1;
	private final int VIEW_FAIL = 2;
	private final int VIEW_START = 3;
	/**
	 * Set by initState and the receiver, and read by showView and the disconnect button.
	 */
	private int connect_type = 0; // 连接类型 0代表USB连接 1WIFI连接

	@Override
	public void onBackPressed() {
		// 判断当前任务栈中是否只剩本Activity
		boolean isFromProtcase = false;
		// Looks only at the most recent task. If it holds just this activity, the main activity is
		// started with a connect flag before finishing, so backing out lands on the main screen.
		ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = this.getPackageName();
		ActivityManager.RunningTaskInfo taskInfo = mActivityManager.getRunningTasks(1).get(0);
		if (taskInfo.numActivities == 1) {
			isFromProtcase = true;
		}

		if (isFromProtcase) {
			Intent intent = new Intent();
			intent.putExtra("connect", true);
			intent.setClass(BFConnectManagerActivity.this, BfMarketMainActivity.class);
			startActivity(intent);
		}

		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.connect_manager);
		mTag = "连接电脑";

		// All four stubs must be looked up before initState, because showView inflates from them.
		initVS = (ViewStub) findViewById(R.id.viewstub_init);
		startVS = (ViewStub) findViewById(R.id.viewstub_wifi_start);
		SuccessVS = (ViewStub) findViewById(R.id.viewstub_connected);
		failVS = (ViewStub) findViewById(R.id.viewstub_wifi_fail);

		initState();
		View backView = findViewById(R.id.connect_back_view);
		backView.setOnClickListener(this);

		// 注册广播
		registerBoradcastReceiver();

		mAutoTextView = (TextView) findViewById(R.id.auto_connect_textview);
		mAutoTextView.setOnClickListener(this);
	}

	/**
	 * 初始化状态
	 */
	private void initState() {
		// A Wi-Fi state of 1 means connected. Other values go to showView unchanged, so 0 shows
		// idle, 2 shows failed, 3 shows connecting, and any other value shows nothing.
		int state = MarketService.getWifiConnectState();
		if (1 == state) {
			connect_type = 1;
		}

		// A USB link takes priority and forces the connected panel with the USB label. For
		// example, Wi-Fi state 1 plus USB connected gives connect_type 0 and state 1.
		if (DirtStartService.isConnected) {
			connect_type = 0;
			state = 1;
		}
		showView(state);

	}

	/**
	 * 切换视图
	 * 
	 * @param type 视图类型
	 */
	public void showView(int type) {

		switch (type) {
		case VIEW_INIT:
			if (initVS != null) {
				if (mInitView == null) {
					// ViewStub.inflate replaces the stub in the layout and can run only once, so
					// the returned view is kept and reused on later calls.
					mInitView = initVS.inflate();
					// Binding happens only on first inflation, so listeners and TextView fields
					// are set once per panel.
					InitView(type, mInitView);
				}
				mInitView.setVisibility(View.VISIBLE);
				if (mSuccessView != null) {
					mSuccessView.setVisibility(View.GONE);
				}
				if (mFailView != null) {
					mFailView.setVisibility(View.GONE);
				}
				if (mStartView != null) {
					mStartView.setVisibility(View.GONE);
				}
			}
			break;
		case VIEW_SUCCESS:
			if (SuccessVS != null) {
				if (mSuccessView == null) {
					mSuccessView = SuccessVS.inflate();
					InitView(type, mSuccessView);
				}
				mSuccessView.setVisibility(View.VISIBLE);
				if (mInitView != null) {
					mInitView.setVisibility(View.GONE);
				}
				if (mFailView != null) {
					mFailView.setVisibility(View.GONE);
				}
				if (mStartView != null) {
					mStartView.setVisibility(View.GONE);
				}
				// computerTv and connectTypeTv were bound by InitView when this panel was first
				// inflated, so they are set by this point.
				String name;
				if (connect_type == 0) {// 代表USB连接
					name = DirtStartService.computeName;
				} else {
					name = MarketService.getWifiConnectPcName();
				}

				// With no usable name, for example a blank USB computer name, the connected panel
				// is dropped in favour of the idle one.
				if (StringUtils.isBlank(name)) {
					showView(VIEW_INIT);
				} else {
					// The name is wrapped in a black font tag, put into the format string and
					// rendered with Html.fromHtml.
					computerTv.setText(Html.fromHtml((String.format(getString(R.string.connect_computer_name), "<font color='black'>" + name + "</font>"))));
					if (connect_type == 0) {// 代表USB连接
						connectTypeTv.setText(Html.fromHtml((String.format(getString(R.string.connect_computer_type), "<font color='black'>" + "USB连接 " + "</font>"))));
					} else {
						connectTypeTv.setText(Html.fromHtml((String.format(getString(R.string.connect_computer_type), "<font color='black'>" + "WIFI连接 " + "</font>"))));
					}
				}
			}
			break;
		case VIEW_FAIL:
			if (failVS != null) {
				if (mFailView == null) {
					mFailView = failVS.inflate();
					InitView(type, mFailView);
				}
				mFailView.setVisibility(View.VISIBLE);
				if (mInitView != null) {
					mInitView.setVisibility(View.GONE);
				}
				if (mSuccessView != null) {
					mSuccessView.setVisibility(View.GONE);
				}
				if (mStartView != null) {
					mStartView.setVisibility(View.GONE);
				}
			}
			break;
		case VIEW_START:
			if (startVS != null) {
				if (mStartView == null) {
					mStartView = startVS.inflate();
					InitView(type, mStartView);
				}
				mStartView.setVisibility(View.VISIBLE);
				if (mInitView != null) {
					mInitView.setVisibility(View.GONE);
				}
				if (mSuccessView != null) {
					mSuccessView.setVisibility(View.GONE);
				}
				if (mFailView != null) {
					mFailView.setVisibility(View.GONE);
				}
				// The PC name line is updated only when a name is present; otherwise the earlier
				// text or the layout default stays.
				String pcname = MarketService.getWifiConnectPcName();
				if (!(StringUtils.isBlank(pcname))) {
					wifecomputerTv.setText(Html.fromHtml((String.format(getString(R.string.connect_computer_name), "<font color='black'>" + pcname + "</font>"))));
				}

			}
			break;

		default:
			break;
		}

	}

	/**
	 * 绑定刚加载视图中的控件
	 * 
	 * @param type 视图类型
	 * @param view 加载出的视图
	 */
	private void InitView(int type, View view) {
		// Stores the controls of a freshly inflated panel. Fields such as computerTv and
		// wifecomputerTv stay null until their panel is first shown.
		switch (type) {
		case VIEW_INIT:
			View scan = view.findViewById(R.id.btn_sao);
			scan.setOnClickListener(this);
			break;
		case VIEW_SUCCESS:
			computerTv = (TextView) view.findViewById(R.id.connect_computer_textview);
			connectTypeTv = (TextView) view.findViewById(R.id.connect_type);
			disConnectBtn = (Button) view.findViewById(R.id.connect_disable_btn);
			disConnectBtn.setOnClickListener(this);
			break;
		case VIEW_FAIL:
			View gotowifi = view.findViewById(R.id.goto_setting_wifi);
			View refresh = view.findViewById(R.id.goto_refresh);
			gotowifi.setOnClickListener(this);
			refresh.setOnClickListener(this);
			break;
		case VIEW_START:
			View scan_stop = view.findViewById(R.id.btn_stop);
			scan_stop.setOnClickListener(this);
			wifecomputerTv = (TextView) view.findViewById(R.id.wife_connct_pcname);
			break;
		default:
			break;
		}
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy, so panel updates arrive only while the
	 * activity exists.
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		// Two prefixes are used ("renvanex" and "bianfng"); each must match its sender exactly or
		// the broadcast is never received.
		myIntentFilter.addAction("com.renvanex.firefly.connect");
		myIntentFilter.addAction("com.renvanex.firefly.disconnect");
		myIntentFilter.addAction("com.bianfng.firefly.wifi.connect.start");
		myIntentFilter.addAction("com.bianfng.firefly.wifi.connect.successfull");
		myIntentFilter.addAction("com.bianfng.firefly.wifi.connect.stop");
		myIntentFilter.addAction("com.bianfng.firefly.wifi.connect.failed");
		myIntentFilter.addAction("com.bianfng.firefly.wifi.connect.init");
		registerReceiver(mReceiver, myIntentFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	/**
	 * Runs on the main thread, so it can call showView directly. Each branch sets connect_type
	 * first because showView reads it.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.renvanex.firefly.connect".equals(action)) {
				// A connect broadcast is labelled Wi-Fi only when the Wi-Fi state is 1; any other
				// state is treated as USB.
				if (MarketService.getWifiConnectState() == 1) {
					connect_type = 1;
				} else {
					connect_type = 0;
				}
				showView(VIEW_SUCCESS);

			} else if ("com.renvanex.firefly.disconnect".equals(action)) {
				// The idle panel is shown only when the Wi-Fi state is 0; otherwise the current
				// panel stays.
				connect_type = 1;
				if (MarketService.getWifiConnectState() == 0) {
					showView(VIEW_INIT);
				}

			} else if ("com.bianfng.firefly.wifi.connect.start".equals(action)) {
				showView(VIEW_START);

			} else if ("com.bianfng.firefly.wifi.connect.successfull".equals(action)) {

				// Even on Wi-Fi success, an active USB link wins, and the panel shows USB with the
				// USB computer name.
				if (DirtStartService.isConnected) {
					connect_type = 0; // USB连接
				} else {
					connect_type = 1;// wifi连接
				}
				showView(VIEW_SUCCESS);

			} else if ("com.bianfng.firefly.wifi.connect.stop".equals(action) || "com.bianfng.firefly.wifi.connect.init".equals(action)) {
				// Stopping or resetting Wi-Fi returns to idle unless USB is still connected, in
				// which case the current panel is kept.
				connect_type = 0;
				if (!DirtStartService.isConnected) {
					showView(VIEW_INIT);
				}
			} else if ("com.bianfng.firefly.wifi.connect.failed".equals(action)) {
				// The toast appears only when the sender sets show to true, since the extra
				// defaults to false.
				boolean iShow = intent.getBooleanExtra("show", false);
				if (iShow) {
					ToastUtil.show(intent.getStringExtra("message"));
				}
				// 连接失败重置
				connect_type = 0;
				MarketService.setWifiConnectState();
				showView(VIEW_FAIL);
			}
		}
	};

	@Override
	public void onClick(View view) {
		// Rescan on the failed panel and scan on the idle panel take the same path.
		switch (view.getId()) {
		case R.id.connect_back_view:
			onBackPressed();
			break;
		case R.id.auto_connect_textview:
			startActivity(new Intent(BFConnectManagerActivity.this, BFAutoConnectSettingActivity.class));
			break;
		case R.id.goto_setting_wifi:
			// 跳到系统设置界面
			if (Build.VERSION.SDK_INT > 10) {
				startActivity(new Intent(Settings.ACTION_SETTINGS));
			} else {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
			break;
		case R.id.goto_refresh:// 重新扫描
		case R.id.btn_sao:
			Intent intent = new Intent();
			intent.setClass(BFConnectManagerActivity.this, CaptureActivity.class);
			// Request code 100 is the value onActivityResult checks for.
			startActivityForResult(intent, 100);
			break;
		case R.id.btn_stop:
			// This stop action is also in the activity's own filter, so the receiver handles it
			// and returns to idle unless USB is connected.
			sendBroadcast(new Intent("com.bianfng.firefly.wifi.connect.stop"));
			break;
		case R.id.connect_disable_btn:
			// showView is not called here; any panel change comes through the receiver.
			if (connect_type == 1) {
				sendBroadcast(new Intent("com.bianfng.firefly.wifi.connect.stop"));
			} else {
				sendBroadcast(new Intent("com.renvanex.firefly.usb.disconnect"));
			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The scanner's result (request code 100, as it is started): the scanned "url" is
		// forwarded as "wifiurl" in a connect.wifi broadcast.
		if (requestCode == 100 && data != null) {
			Intent intent = new Intent();
			intent.setAction("com.bianfng.firefly.connect.wifi");
			intent.putExtra("wifiurl", data.getStringExtra("url"));
			sendBroadcast(intent);
		}
	}

}
