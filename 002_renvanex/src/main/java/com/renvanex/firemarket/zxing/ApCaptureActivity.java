package com.renvanex.firemarket.zxing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renvanex.firemarket.acitvity.ReceiveActivity;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.market.R;

/**
 * 接收方扫描发送方的二维码(…?yyblight=热点名)。拿到热点名后以 "data" 返回；不是以 startActivityForResult
 * 启动时直接打开接收页(ReceiveActivity，"ssid")。
 */
public class ApCaptureActivity extends CaptureActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTag = "扫描接收";
		findViewById(R.id.connect_back_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_ap_capture_layout;
	}

	@Override
	protected void handleDecode(String text) {
		int index = text.indexOf("yyblight=");
		String ssid = index == -1 ? text : text.substring(index + "yyblight=".length());
		if (!ssid.startsWith(ReceiveActivity.WIFI_AP_HEADER)) {
			ToastUtil.show("不是闪电传的二维码");
			return;
		}
		if (getCallingActivity() != null) {
			Intent intent = new Intent();
			intent.putExtra("data", ssid);
			setResult(RESULT_OK, intent);
		} else {
			Intent intent = new Intent(this, ReceiveActivity.class);
			intent.putExtra("ssid", ssid);
			startActivity(intent);
		}
		finish();
	}
}
