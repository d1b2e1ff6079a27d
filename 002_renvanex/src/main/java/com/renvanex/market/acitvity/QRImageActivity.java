package com.renvanex.market.acitvity;

import android.app.Dialog;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.DisplayUtil;
import com.renvanex.market.comm.SelectedFileStore;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.connect.wifiap.ApManager;
import com.renvanex.market.connect.wifiap.WTBroadcast;
import com.renvanex.market.connect.wifiap.WifiApActions;
import com.renvanex.market.connect.wifiap.WifiApListener;
import com.renvanex.market.service.FastService;
import com.renvanex.market.util.Logger;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * The hotspot and FastService start in onResume and stop in onPause, so they run only while this
 * screen is visible.
 */
public class QRImageActivity extends BaseActivity implements WifiApListener {

	ImageView qrImageView;
	String apName;
	ApManager apManager;
	String qrContent;
	private LinearLayout qrInfoLayout;
	private RelativeLayout loadingLayout;
	int transferState;
	TextView hintText;

	private TextView helpButton;
	private TextView selectFileButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		apManager = ApManager.getInstance(QRImageActivity.this);
		// The hotspot name is "yyb_" plus the device name. getShareUrl reuses it.
		apName ="yyb_"+ getDeviceName();
		// The receiver and the WTBroadcast listener are added before super.onCreate and both are
		// removed in onDestroy.
		registerWifiReceiver();
		WTBroadcast.receivers.add(this);
		super.onCreate(savedInstanceState);
		setContentView(getContentLayoutId());
		initViews();
	}
	public void registerWifiReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiApActions.HOST_CREATE_ACTION);
		filter.addAction(WifiApActions.HOST_STATE_ACTION);
		filter.addAction(WifiApActions.CLIENT_CONNECT_ACTION);
		filter.addAction(WifiApActions.CLIENT_DISCONNECT_ACTION);
		filter.addAction(WifiApActions.TRANSFER_STATE_ACTION);
		registerReceiver(wifiReceiver, filter);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		WTBroadcast.receivers.remove(this);
		unregisterReceiver(wifiReceiver);
		SelectedFileStore.getInstance(QRImageActivity.this).selectedLocalApks.clear();
		qrContent = null;
	}

	BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 means the key is missing, and such broadcasts are ignored.
			int type = intent.getIntExtra(WifiApActions.WIFIKEY, -1);
			if (type == -1) {
				return;
			}
			switch (type) {
			// This case has no break and falls into default, which only breaks.
			case WifiApActions.WIFI_AP_ACTION_HOST_CREATE_DHCP_INITED:
				if (isAppOnForeground()
						&& apManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
					apManager.handleWifiEnabled();
				}
			default:
				break;
			}

		}
	};

	/**
	 * The brand is prefixed only when the model does not already contain it, ignoring case. For
	 * example, brand "Foo" with model "Foo X1" gives "Foo X1", and model "X1" gives "Foo_X1".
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
		startHotspot();
		if (!AppUtils.isServiceRunning(getApplicationContext(),
				"com.renvanex.market.service.FastService")) {
			Intent intent = new Intent(QRImageActivity.this,
					FastService.class);
			intent.setAction(WifiApActions.A_START_FAST_SERVER);
			startService(intent);
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		// transferState 1 or 2 makes leaving the screen ask for confirmation. Pausing resets it to
		// 0.
		transferState = 0;
		stopAp();
		stopService(new Intent(QRImageActivity.this, FastService.class));
	}
	private void stopAp(){
		apManager.closeWifiAp();
		apManager.restoreWifiState();
	}

	private void startHotspot(){
		Logger.d("create ap state:" + apManager.getWifiApState() + ",wifistate:"+apManager.getWifiState());
		// State 4 is reported as unsupported. States 3 and 13 close the current hotspot first, so
		// createWifiAp always starts a new one.
		if (apManager.getWifiApState() == 4) {
			ToastUtil.show("您的设备不支持热点创建");
		} else {
			if (apManager.getWifiApState() == 3
					|| apManager.getWifiApState() == 13){
				apManager.closeWifiAp();
			}
				apManager.createWifiAp(apName);
		}
	}

	 protected void initViews() {
		 qrImageView = (ImageView) findViewById(R.id.qrimgview);
		 findViewById(R.id.action_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		 loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
			qrInfoLayout = (LinearLayout) findViewById(R.id.qr_Infolayout);
			loadingLayout.setVisibility(View.VISIBLE);
			qrInfoLayout.setVisibility(View.GONE);
		 hintText = (TextView) findViewById(R.id.hint_text);
			hintText.setText("让小伙伴打开手机上的应用贝扫描下图的二维码吧：");
			selectFileButton = (TextView)findViewById(R.id.select_file_button);
			selectFileButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if (transferState == 1 || transferState == 2) {  
						showExitDialog();
					} else {
						Intent intent = new Intent(QRImageActivity.this,
								SelectFileActivity.class);
						startActivity(intent);
						// The screen closes after handing off to file selection.
						finish();
					}
				}
			});
			
			helpButton = (TextView)findViewById(R.id.help_button);
			helpButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(QRImageActivity.this,QHelperActivity.class);
					startActivity(intent);
				
				}
			});
	}

	 final String getShareUrl(){
		 return "http://www.qrshare.example/?yyblight="+apName;
	 }
	 
	protected int getContentLayoutId() {
		return R.layout.activity_qrimg;
	}
	public Bitmap createQrBitmap(String str, int width,
			int height) {
		Bitmap bitmap =null;
		try {
		   // Null or empty input returns null without switching the loading layout.
		   if (str == null || "".equals(str) || str.length() < 1)
			   
				return null;
		
			// 生成二维矩阵,编码时指定大小
			Hashtable<EncodeHintType, String> hst = new Hashtable<EncodeHintType, String>();
			hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
			// The UTF-8 hint lets non-ASCII text be encoded.
			BitMatrix matrix = new QRCodeWriter().encode(str,BarcodeFormat.QR_CODE, width, height, hst);

			// 二维矩阵转为一维像素数组（一直横着排）
			int[] pixels = new int[width * height];

			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
						if (matrix.get(x, y)) {
							pixels[y * width + x] = 0xff000000;
						} else {
							pixels[y * width + x] = 0xffffffff;
					}
				}
			}
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			// The layouts switch only after a bitmap is built, so on WriterException the loading
			// view stays.
			loadingLayout.setVisibility(View.GONE);
			qrInfoLayout.setVisibility(View.VISIBLE);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	public void onApStateCheck() {
		Logger.d("wifiswitch:" + apManager.getWifiState()
				+ "isAppOnForeground:" + isAppOnForeground());
		if (isAppOnForeground()
				&& apManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED){
			apManager.handleWifiEnabled();
		}
	}

	@Override
	public void onApChanged() {
		Logger.d("qrimgage wifiApChanged state:"+apManager.getWifiApState());	
		if (apManager.isWifiApEnabled()) {
			DisplayUtil.dipToPx(200.0F);
			getShareUrl();
		}
		
	}

	@Override
	public void onApIdle() {
		
	}
	@Override
	public void onConnectionChanged(NetworkInfo networkInfo) {
		Logger.d("qrimgage handleConnectChange state:"+apManager.getWifiApState());
	}

	@Override
	public void onBackPressed() {
		if (transferState == 1 || transferState == 2) {
			showExitDialog();
		} else {
			returnToHome();
		}
	}
	final void returnToHome() {
		Intent intent = new Intent(QRImageActivity.this, LigntTransActivity.class);
		// CLEAR_TOP returns to an existing LigntTransActivity and removes any activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	final void showExitDialog() {
		final Dialog dialog = new Dialog(QRImageActivity.this,R.style.CameraDialog);
		View view = View.inflate(QRImageActivity.this, R.layout.dialog_alert, null);
		dialog.setContentView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
		((TextView)view.findViewById(R.id.title)).setText("提醒");
		((TextView)view.findViewById(R.id.msg)).setText("确定要离开本页面吗？离开后文件传输将被终止。");
		((LinearLayout)view.findViewById(R.id.no_tip)).setVisibility(View.GONE);
		Button cancel=(Button)view.findViewById(R.id.cancel);
		Button confirm=(Button)view.findViewById(R.id.confirm);
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(dialog!=null&&dialog.isShowing())
					dialog.dismiss();
			}
		});
		confirm.setText("确定");
		confirm.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				returnToHome();
			}
		});
		// The dialog is shown only if it is not already showing.
		if(!dialog.isShowing()){
			dialog.show();
		}
		
	}

}
