/*
 * Entry screen for local file transfer over a Wi-Fi access point. One button leads to file
 * selection for sending, another leads to a capture activity for receiving, and a header text
 * opens the transfer record list. The access point manager is fetched on create, then closed and
 * released on destroy.
 */
package com.renvanex.market.acitvity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvanex.market.R;
import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.connect.wifiap.ApManager;
import com.renvanex.market.service.ReceiveService;
import com.renvanex.market.stats.MobileStats;
import com.renvanex.market.zxing.ApCaptureActivity;

public class LigntTransActivity extends BaseActivity implements View.OnClickListener {

	Button sendButton, receiveButton;
	private boolean receiving;
	String fileName;
	ApManager wifiApManager;
	public LinearLayout topLayout;
	public TextView senderText, receiverText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wifiApManager = ApManager.getInstance(this);
		setContentView(getLayoutRes());
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseWifiAp();
	}

	private void releaseWifiAp() {
		wifiApManager.closeWifiAp();
		wifiApManager.release();
	}

	protected void initViews() {
		sendButton = (Button)findViewById(R.id.send); 
		receiveButton = (Button) findViewById(R.id.receive);
		sendButton.setOnClickListener(this);
		receiveButton.setOnClickListener(this);
		topLayout = (LinearLayout) findViewById(R.id.back);
		senderText = (TextView) findViewById(R.id.sender);
		receiverText = (TextView) findViewById(R.id.receiver);
		topLayout.setOnClickListener(this);
		receiverText.setOnClickListener(this);
	}

	/**
	 * Subclasses can return another layout, but initViews still expects the same view ids in it.
	 */
	protected int getLayoutRes() {
		return R.layout.bfmarket_light_trans_main;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// One intent is built up front and is filled only for the send and receive cases.
		Intent intent = new Intent();
		switch (id) {
		case R.id.back:
			finish();
			break;
		case R.id.receiver:
			startActivity(new Intent(this, BFFastRecordActivity.class));
			break;
		case R.id.send:
			receiving = false;
			// A click event is recorded for statistics before file selection opens.
			MobileStats.onEvent(getApplicationContext(), "我要发送文件", 0, "click", "");
			intent.putExtra("name", fileName);
			intent.setClass(this, SelectFileActivity.class);
			startActivity(intent);
			break;
		case R.id.receive:
			MobileStats.onEvent(this.getApplicationContext(), "我要接收文件", 0, "click", "");
			// When the manager reports state 3 or 13, the access point is closed before the
			// capture activity opens.
			if (wifiApManager.getWifiApState() == 3
					|| wifiApManager.getWifiApState() == 13) {
				wifiApManager.closeWifiAp();
			}
			receiving = true;
			intent.setClass(this, ApCaptureActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	public Handler handler = new TransferHandler(this);

	@Override
	protected void onResume() {
		super.onResume();
		// On every resume a running receive service is stopped; it is looked up by its full class
		// name.
		if (AppUtils.isServiceRunning(getApplicationContext(),
				"com.renvanex.market.service.ReceiveService")) {
			stopService(new Intent(this, ReceiveService.class));
		}
	}

}
