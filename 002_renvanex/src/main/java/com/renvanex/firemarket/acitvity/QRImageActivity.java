/*
 * Runs the sending side of a hotspot file transfer. It builds a hotspot name from the device brand
 * and model, opens the hotspot, and draws a share url containing that name as a QR bitmap. It then
 * follows the transfer through broadcasts. transferState is set by wifiReceiver and read by the
 * back key and the select-file button. While a peer is connected or sending, both go through
 * showExitDialog. WTBroadcast callbacks reopen the hotspot when Wi-Fi comes back on and redraw the
 * code once the hotspot is up.
 */
package com.renvanex.firemarket.acitvity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.DisplayUtil;
import com.renvanex.firemarket.comm.sendFileUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.connect.wifiap.mWifiManager;
import com.renvanex.firemarket.connect.wifiap.WTBroadcast;
import com.renvanex.firemarket.connect.wifiap.Constant;
import com.renvanex.firemarket.service.FastService;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.view.CommonDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * The hotspot and FastService start in onResume and stop in onPause, so they run only while this
 * screen is visible. The QR code carries the hotspot name for the receiver's ApCaptureActivity.
 */
public class QRImageActivity extends BaseActivity implements WTBroadcast.EventHandler {

	ImageView qrImageView;
	String apName;
	mWifiManager apManager;
	String qrContent;
	private LinearLayout qrInfoLayout;
	private RelativeLayout loadingLayout;
	/**
	 * 0 is idle, 1 means a receiver joined and 2 means files are being sent. onPause resets it to
	 * 0, so returning to the screen always starts idle.
	 */
	int transferState;
	TextView hintText;

	private TextView helpButton;
	private TextView selectFileButton;
	/**
	 * True between onResume and onPause. wifiSwitch checks it so that a Wi-Fi change while another
	 * screen is showing does not reopen the hotspot.
	 */
	private boolean resumed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		apManager = mWifiManager.getInstance(QRImageActivity.this);
		// A fixed prefix plus getDeviceName. It is set once here and used both for the hotspot and
		// inside the QR url, so both always carry the same name.
		apName ="yyb_"+ getDeviceName();
		registerWifiReceiver();
		// Adds this screen to the static WTBroadcast handler list so wifiSwitch and wifiApChanged
		// are called on it. onDestroy removes it again.
		WTBroadcast.ehList.add(this);
		super.onCreate(savedInstanceState);
		setContentView(getContentLayoutId());
		initViews();
	}
	/**
	 * Listens for the four transfer broadcasts handled by wifiReceiver. onDestroy unregisters the
	 * receiver, so it is registered exactly once, from onCreate.
	 */
	public void registerWifiReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.BORADCAST_AP_DEVICE);
		filter.addAction(Constant.BORADCAST_AP_START_SEND);
		filter.addAction(Constant.BORADCAST_AP_END_SEND);
		filter.addAction(Constant.BORADCAST_AP_LOST_CONNECTION);
		registerReceiver(wifiReceiver, filter);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		WTBroadcast.ehList.remove(this);
		unregisterReceiver(wifiReceiver);
		// Empties the map held by the sendFileUtils singleton when the screen is destroyed, so its
		// contents do not carry over to the next send.
		sendFileUtils.getInstance(QRImageActivity.this).mhaHashMap.clear();
		qrContent = null;
	}

	BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A receiver joined (1), files are being sent (2); the end or a lost peer frees the
			// screen again (0). The receiver leaving after the end keeps "文件发送完成".
			String action = intent.getAction();
			if (Constant.BORADCAST_AP_DEVICE.equals(action)) {
				transferState = 1;
				hintText.setText("已连接：" + intent.getStringExtra("device"));
			} else if (Constant.BORADCAST_AP_START_SEND.equals(action)) {
				transferState = 2;
				hintText.setText("正在发送文件，请不要离开本页面");
			} else if (transferState != 0) {
				transferState = 0;
				hintText.setText(Constant.BORADCAST_AP_END_SEND.equals(action) ? "文件发送完成" : "连接已断开");
			}

		}
	};

	/**
	 * Returns the model alone when it already contains the brand, compared case-insensitively, and
	 * otherwise brand_model. Example: brand "abc" with model "X1" gives "abc_X1", while model "ABC
	 * X1" is returned unchanged.
	 */
	public String getDeviceName() {
		String manufacturer = android.os.Build.BRAND;
		String model = android.os.Build.MODEL;
		if (model.toUpperCase().indexOf(manufacturer.toUpperCase()) != -1) {
			return model;
		} else {
			model = manufacturer + "_" + android.os.Build.MODEL;
		}
		return model;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		startHotspot();
		// The running check matches the service by this class-name string, which has to stay equal
		// to FastService's full name. Otherwise a second start is sent on every resume.
		if (!Utils.isServiceRunning(getApplicationContext(),
				"com.renvanex.firemarket.service.FastService")) {
			Intent intent = new Intent(QRImageActivity.this,
					FastService.class);
			intent.setAction(Constant.ACTION_START_SEND);
			startService(intent);
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		transferState = 0;
		resumed = false;
		stopAp();
		stopService(new Intent(QRImageActivity.this, FastService.class));
	}
	private void stopAp(){
		// The hotspot is closed first and plain Wi-Fi is turned back on afterwards.
		apManager.closeWifiAp();
		apManager.OpenWifi();
	}

	private void startHotspot(){
		LogManager.d("create ap state:" + apManager.getWifiApState() + ",wifistate:"+apManager.getWifiState());
		// State 4 is reported as unsupported. States 3 and 13 close the current hotspot first, so
		// createWifiAp always starts a new one. The code is drawn even when the system refuses the
		// hotspot, so it can be opened by hand under the same name.
		if (apManager.getWifiApState() == 4) {
			ToastUtil.show("您的设备不支持热点创建");
		} else {
			if (apManager.getWifiApState() == 3
					|| apManager.getWifiApState() == 13){
				apManager.closeWifiAp();
			}
			if (!apManager.createWifiAp(apName)) {
				ToastUtil.show("请手动打开名为" + apName + "的热点");
			}
		}
		showQrCode();
	}

	 /**
	  * The screen starts in the loading state, with loadingLayout visible and qrInfoLayout hidden.
	  * createQrBitmap swaps them once a code has been encoded.
	  */
	 protected void initViews() {
		 qrImageView = (ImageView) findViewById(R.id.qr_image);
		 findViewById(R.id.apk_icon_layout).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		 loadingLayout = (RelativeLayout) findViewById(R.id.loading_view);
			qrInfoLayout = (LinearLayout) findViewById(R.id.success_view);
			loadingLayout.setVisibility(View.VISIBLE);
			qrInfoLayout.setVisibility(View.GONE);
		 hintText = (TextView) findViewById(R.id.connect_text);
			hintText.setText("让小伙伴打开手机上的应用贝扫描下图的二维码吧：");
			selectFileButton = (TextView)findViewById(R.id.right_title);
			selectFileButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// The select-file button asks for confirmation during a connection or
					// transfer. Otherwise it opens SelectFileActivity and finishes this screen,
					// and the resulting onPause closes the hotspot and stops FastService.
					if (transferState == 1 || transferState == 2) {  
						showExitDialog();
					} else {
						Intent intent = new Intent(QRImageActivity.this,
								SelectFileActivity.class);
						startActivity(intent);
						finish();
					}
				}
			});
			
			helpButton = (TextView)findViewById(R.id.how_text);
			helpButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(QRImageActivity.this,QHelperActivity.class);
					startActivity(intent);
				
				}
			});
	}

	 /**
	  * apName is the only variable part of the url, so every code drawn on this screen is
	  * identical.
	  */
	 final String getShareUrl(){
		 return "http://www.qrshare.example/?yyblight="+apName;
	 }
	 
	protected int getContentLayoutId() {
		return R.layout.activity_qrimage_layout;
	}
	/**
	 * Returns null for a null or empty string, and also when QRCodeWriter throws WriterException.
	 * In that case the loading view stays up. Because it switches the views on success, it needs
	 * initViews to have run and must be called on the UI thread.
	 */
	public Bitmap createQrBitmap(String str, int width,
			int height) {
		Bitmap bitmap =null;
		try {
		   if (str == null || "".equals(str) || str.length() < 1)
			   
				return null;
		
			// 生成二维矩阵,编码时指定大小
			Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
			// The UTF-8 hint lets non-ASCII characters in the device name be encoded.
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix matrix = new QRCodeWriter().encode(str,BarcodeFormat.QR_CODE, width, height, hst);

			// 二维矩阵转为一维像素数组（一直横着排）
			int[] pixels = new int[width * height];

			// Each matrix cell becomes one pixel, opaque black if set and opaque white if not,
			// stored row by row at index y * width + x. For example, with width 400 the cell (3,
			// 2) lands at index 803.
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
						if (matrix.get(x, y)) {
							pixels[y * width + x] = 0xff000000;
						} else {
							pixels[y * width + x] = 0xffffffff;
					}
				}
			}
			// ARGB_8888 matches the 0xAARRGGBB values written into pixels above.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			loadingLayout.setVisibility(View.GONE);
			qrInfoLayout.setVisibility(View.VISIBLE);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/** Draws the share url's QR code, 200dp square. */
	void showQrCode() {
		int size = DisplayUtil.dip2px(200.0F);
		qrImageView.setImageBitmap(createQrBitmap(getShareUrl(), size, size));
	}

	@Override
	public void wifiSwitch() {
		LogManager.d("wifiswitch:" + apManager.getWifiState()
				+ "isAppOnForeground:" + isAppOnForeground());
		// Wi-Fi switched back on while this screen shows: the hotspot is opened again.
		if (resumed && isAppOnForeground()
				&& apManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
			startHotspot();
		}
	}

	@Override
	public void wifiApChanged() {
		LogManager.d("qrimgage wifiApChanged state:"+apManager.getWifiApState());	
		// Redraws only when the hotspot reports as enabled. A hotspot going down leaves the last
		// image in place.
		if (apManager.isWifiApEnabled()) {
			showQrCode();
		}
		
	}

	/**
	 * Left empty; this screen does nothing with Wi-Fi scan results.
	 */
	@Override
	public void scanResultsAvailable() {
		
	}
	@Override
	public void handleConnectChange(NetworkInfo networkInfo) {
		LogManager.d("qrimgage handleConnectChange state:"+apManager.getWifiApState());
	}

	@Override
	public void onBackPressed() {
		// The title icon also calls this method, so it follows the same rule: confirm during a
		// connection or transfer, otherwise go home.
		if (transferState == 1 || transferState == 2) {
			showExitDialog();
		} else {
			returnToHome();
		}
	}
	/**
	 * CLEAR_TOP brings back an existing LigntTransActivity and closes the activities above it
	 * instead of stacking a new copy. This screen then finishes.
	 */
	final void returnToHome() {
		Intent intent = new Intent(QRImageActivity.this, LigntTransActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	final void showExitDialog() {
		final CommonDialog dialog = new CommonDialog(QRImageActivity.this,R.style.dialog,
				"提醒", "确定要离开本页面吗？离开后文件传输将被终止。");
		// The dialog is shown only if it is not already showing; its buttons exist after show().
		if(!dialog.isShowing()){
			dialog.show();
		}
		dialog.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Every button dismisses the dialog. Only button_continue leaves the screen; any
				// other button just closes it.
				if (v.getId() == R.id.button_continue) {
					returnToHome();
				}
			}
		});
		
	}

}
