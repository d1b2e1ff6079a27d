/*
 * Shows the phone's link to a computer as one of four panels (scan, connecting, connected,
 * settings), each held in a ViewStub that is inflated the first time it is shown. onCreate reads
 * the current link from MarketService and DirtStartService and shows the matching panel; a USB
 * link takes precedence over WiFi. A broadcast receiver registered for the connect, disconnect and
 * WiFi lifecycle actions stays registered from onCreate to onDestroy. Clicks send disconnect or
 * stop broadcasts, open system settings or launch the QR scanner, and the scanner's returned "url"
 * is rebroadcast for the WiFi connection.
 */
package com.renvanex.market.acitvity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.market.comm.StringUtils2;
import com.renvanex.market.model.DirtStartService;
import com.renvanex.market.service.MarketService;
import com.renvanex.market.zxing.CaptureActivity;

import java.util.List;

public class BFConnectManagerActivity extends BaseActivity implements
		OnClickListener {
	private ViewStub scanStub, connectedStub, settingsStub, connectingStub;
	private View scanView, connectedView, settingsView, connectingView;

	private TextView deviceText;
	private TextView connectTypeText;
	private Button disconnectButton;

	private TextView connectingText;
	private TextView autoConnectText;

	/**
	 * These are the state codes for showState; refreshState passes the MarketService state
	 * straight to showState, so that service must use the same values.
	 */
	private final int STATE_SCAN = 0;
	private final int STATE_CONNECTED = 1;
	private final int STATE_SETTINGS = 2;
	private final int STATE_CONNECTING = 3;


	/**
	 * 表示当前连接类型
	 */
	int connectType = 0;

	@Override
	public void onBackPressed() {
		// 任务栈中只剩本页面时，先打开市场首页，再关闭自己
				  ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);  
				  String packageName = getPackageName();  
				  // getRunningTasks(1) returns only the top task, so a numActivities of 1 means
				  // nothing else of this task lies beneath this page.
				  List<RunningTaskInfo> taskList = activityManager.getRunningTasks(1);  
				  int num = taskList.get(0).numActivities;  
				  if (num == 1) {  
				    Intent intent=new Intent();
				    intent.putExtra("connect", true);
				    intent.setClass(this,BfMarketMainActivity.class);
				    startActivity(intent);
				  }  
				  finish();
				}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_site_manager_layout);
		mTag = "连接电脑";

		// The stubs must be found before refreshState runs, because showState inflates them; a
		// null stub makes its state show nothing.
		scanStub = (ViewStub) findViewById(R.id.scan_stub);
		connectingStub = (ViewStub) findViewById(R.id.connecting_stub);
		connectedStub = (ViewStub) findViewById(R.id.connected_stub);
		settingsStub = (ViewStub) findViewById(R.id.settings_stub);

		refreshState();
		findViewById(R.id.title_back_btn).setOnClickListener(this);
		registerStatusReceiver();

		autoConnectText = (TextView) findViewById(R.id.auto_connect_tv);
		autoConnectText.setOnClickListener(this);
	}

	private void refreshState() {
		// A WiFi link reported by MarketService sets connectType to 1. If neither source is
		// connected, the service's state is shown as is and connectType keeps its earlier value.
		int currentState = MarketService.getConnectState();
		if (STATE_CONNECTED == currentState) {
			connectType = 1;
		}
		// Example: with WiFi reported connected and a USB link too, this branch resets connectType
		// to 0, so the USB computer name and the USB label are shown.
		if (DirtStartService.isConnected) { // 优先USB连接
			currentState = STATE_CONNECTED;
			connectType = 0;
		}

		showState(currentState);
	}

	/**
	 * 切换状态
	 * 
	 * @param index
	 */
	public void showState(int index) {
		// Each case inflates its stub once, binds that panel's views only on that first inflation,
		// makes the panel visible and hides the other three; an index outside 0 to 3 changes
		// nothing. Fields such as connectingText and deviceText are set only by bindStateViews, so
		// they are valid only after their panel has been inflated.
		switch (index) {
		case STATE_CONNECTING:
			if (connectingStub != null) {
				// A ViewStub can be inflated only once because it replaces itself in the layout,
				// so later calls reuse the stored view.
				if (connectingView == null) {
					connectingView = connectingStub.inflate();
					bindStateViews(index, connectingView);
				}
				connectingView.setVisibility(View.VISIBLE);

				if (null != scanView) {
					scanView.setVisibility(View.GONE);
				}

				if (null != connectedView) {
					connectedView.setVisibility(View.GONE);
				}

				if (null != settingsView) {
					settingsView.setVisibility(View.GONE);
				}

				String deviceName = MarketService.getPcName();
				// The connecting text is updated only when MarketService has a PC name; otherwise
				// it keeps the text from the layout.
				if (!StringUtils2.isEmpty((CharSequence) deviceName)) {
					// The name is wrapped in a black font tag and inserted into the connected_text
					// format string, and Html.fromHtml turns the tag into styling.
					connectingText.setText(Html.fromHtml(String.format(
							getString(R.string.connected_text), "<font color='black'>"
									+ deviceName + "</font>")));
				}
			}

			break;
		case STATE_SCAN:
			if (scanStub != null) {
				if (scanView == null) {
					scanView = scanStub.inflate();
					bindStateViews(index, scanView);
				}
				scanView.setVisibility(View.VISIBLE);

				if (null != connectedView) {
					connectedView.setVisibility(View.GONE);
				}

				if (null != settingsView) {
					settingsView.setVisibility(View.GONE);
				}

				if (null != connectingView) {
					connectingView.setVisibility(View.GONE);
				}
			}
			break;
		case STATE_CONNECTED:
			if (connectedStub != null) {
				if (connectedView == null) {
					connectedView = connectedStub.inflate();
					bindStateViews(index, connectedView);
				}

				connectedView.setVisibility(View.VISIBLE);

				if (null != scanView) {
					scanView.setVisibility(View.GONE);
				}

				if (null != settingsView) {
					settingsView.setVisibility(View.GONE);
				}

				if (null != connectingView) {
					connectingView.setVisibility(View.GONE);
				}

				String deviceName;
				if (connectType == 0) {
					deviceName = DirtStartService.computeName;
				} else {
					deviceName = MarketService.getPcName();
				}

				// When the chosen source has no name, the page falls back to the scan panel
				// through a recursive call and returns before deviceText and connectTypeText are
				// written.
				if (StringUtils2.isEmpty((CharSequence) deviceName)) {
					showState(0);
					return;
				}

				deviceText.setText(Html.fromHtml(String.format(
						getString(R.string.connected_text), "<font color='black'>"
								+ deviceName + "</font>")));

				if (connectType == 0) {
					connectTypeText.setText(Html.fromHtml(String.format(
							getString(R.string.connect_type_text),
							"<font color='black'>" + "USB连接 " + "</font>")));
				} else {
					connectTypeText.setText(Html.fromHtml(String.format(
							getString(R.string.connect_type_text),
							"<font color='black'>" + "WIFI连接 " + "</font>")));
				}

			}

			break;
		case STATE_SETTINGS:
			if (settingsStub != null) {
				if (settingsView == null) {
					settingsView = settingsStub.inflate();
					bindStateViews(index, settingsView);
				}

				settingsView.setVisibility(View.VISIBLE);

				if (null != scanView) {
					scanView.setVisibility(View.GONE);
				}

				if (null != connectedView) {
					connectedView.setVisibility(View.GONE);
				}

				if (null != connectingView) {
					connectingView.setVisibility(View.GONE);
				}
			}
			break;
		}
	}

	/**
	 * Runs once per panel, right after it is inflated, to wire that panel's click targets to
	 * onClick and keep the text views that showState writes later.
	 */
	private void bindStateViews(int index, View contentView) {
		switch (index) {
		case STATE_CONNECTING:
			contentView.findViewById(R.id.cancel_connect).setOnClickListener(this);
			connectingText = (TextView) contentView.findViewById(R.id.connecting_text);
			break;
		case STATE_SCAN:
			contentView.findViewById(R.id.ly_scan).setOnClickListener(this);
			break;
		case STATE_CONNECTED:
			deviceText = (TextView) contentView.findViewById(R.id.connected_text);
			connectTypeText = (TextView) contentView.findViewById(R.id.connect_type);
			disconnectButton = (Button) contentView.findViewById(R.id.btn_disconnect);
			disconnectButton.setOnClickListener(this);
			break;
		case STATE_SETTINGS:
			contentView.findViewById(R.id.connect_wifi).setOnClickListener(this);
			contentView.findViewById(R.id.connect_sacn).setOnClickListener(this);
			break;
		}
	}

	/**
	 * Receives the seven actions registered below. Registration in onCreate and unregistration in
	 * onDestroy must stay paired.
	 */
	BroadcastReceiver statusReceiver = new ConnectStatusReceiver(this);

	public void registerStatusReceiver() {
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("com.renvanex.connect");
		mFilter.addAction("com.renvanex.disconnect");
		mFilter.addAction("com.bianfng.wifi.connect.start");
		mFilter.addAction("com.bianfng.wifi.connect.successfull");
		mFilter.addAction("com.bianfng.wifi.connect.stop");
		mFilter.addAction("com.bianfng.wifi.connect.failed");
		mFilter.addAction("com.bianfng.wifi.connect.init");
		registerReceiver(statusReceiver, mFilter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(statusReceiver);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back_btn:
			onBackPressed();

			break;

		case R.id.connect_wifi:
			if (android.os.Build.VERSION.SDK_INT > 10) {
				startActivity(new Intent(
						android.provider.Settings.ACTION_SETTINGS));
			} else {
				startActivity(new Intent(
						android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			}

			break;
		// There is no break here, so the settings panel's scan button falls through to the scan
		// panel's handler. Both start the scanner with request code 0x64, which onActivityResult
		// checks.
		case R.id.connect_sacn:

		case R.id.ly_scan:
			Intent intentScan = new Intent();
			intentScan.setClass(BFConnectManagerActivity.this, CaptureActivity.class);
			startActivityForResult(intentScan, 0x64);

			break;
		case R.id.btn_disconnect:
			// A WiFi link (connectType 1) is stopped with the same broadcast as cancel_connect;
			// any other value sends the USB disconnect broadcast.
			if (connectType == 1) {
				sendBroadcast(new Intent("com.bianfng.wifi.connect.stop"));
			} else {
				sendBroadcast(new Intent("com.renvanex.usb.disconnect"));
			}
			break;
		case R.id.cancel_connect:
			sendBroadcast(new Intent("com.bianfng.wifi.connect.stop"));
			break;
		case R.id.auto_connect_tv:
			startActivity(new Intent(this, BFAutoConnectSettingActivity.class));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0x64 is handled. Its "url" extra is rebroadcast as "wifiurl".
		if (requestCode == 0x64 && data != null) {
			Intent intent = new Intent();
			intent.setAction("com.bianfng.connect.wifi");
			intent.putExtra("wifiurl",
					data.getStringExtra("url"));
			sendBroadcast(intent);
		}

	}

}
