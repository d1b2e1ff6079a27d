/*
 * Acts on commands sent as start intents to set up and use a Wi-Fi hotspot transfer link. A
 * ConnectServerSocket listens on port 9095 and a ConnectClientSocket talks to the peer at the
 * given IP on port 9999. ACTION_CONNECT_AP and ACTION_RETRY build the client on a new thread after
 * making sure a live server exists, while the list, cancel and close commands reuse the client
 * kept in mClientThread. Both sockets are given mHandler, which turns message 9 into a
 * reconnect-device broadcast.
 */
package com.renvanex.firemarket.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.connect.wifiap.ConnectClientSocket;
import com.renvanex.firemarket.connect.wifiap.ConnectServerSocket;
import com.renvanex.firemarket.connect.wifiap.Constant;
import com.renvanex.firemarket.util.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiveService extends Service {

	private ConnectClientSocket mClientThread;
	private ConnectServerSocket mServerSocketThread;
	public Handler mHandler;
	/**
	 * Peer address from the last connect or retry intent; ACTION_TO_GETLIST reuses it when it has
	 * to build a new client.
	 */
	private String ApIp;
	/**
	 * Path of the last retry request; public and static so other code can read it.
	 */
	public static String mRePath;

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		crearehandler();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent == null) {
			// A null intent means the service was restarted with no command, so there is nothing
			// to act on.
			return START_STICKY_COMPATIBILITY;
		}
		final String action = intent.getAction();

		LogManager.e("action:" + action);

		// Every command intent must carry an action, because action.equals is called on it
		// directly.
		if (action.equals(Constant.ACTION_CONNECT_AP)) {
			ApIp = intent.getStringExtra("ip");
			// The server is started or replaced before the handshake is sent, so a listener exists
			// by then.
			statServiceSocket();
			new Thread(new Runnable() {

				@Override
				public void run() {
					LogManager.d("ip:" + ApIp);
					mClientThread = new ConnectClientSocket(
							getApplicationContext(), ApIp, 9999, mHandler);
					mClientThread.sendHandMessage();
				}
			}).start();

		} else if (action.equals(Constant.ACTION_TO_GETLIST)) {
			if (mClientThread != null) {
				mClientThread.sendGetListMessage();
			} else {
				// Without a client, a new one is built with the stored ApIp on the calling thread.
				mClientThread = new ConnectClientSocket(getApplicationContext(),
						ApIp, 9999, mHandler);
				mClientThread.sendGetListMessage();
			}
		} else if (action.equals(Constant.ACTION_CANCEL_RECEPT)) {
			String path = intent.getStringExtra("paths");
			// Blank paths are ignored; otherwise both the peer (through the client) and the local
			// server drop the path.
			if (!StringUtils.isBlank(path)) {
				if (mClientThread != null) {
					mClientThread.sendDeleteMessage(path);
				}
				if (mServerSocketThread != null) {
					mServerSocketThread.remove(path);
				}
			}
		} else if (action.equals(Constant.ACTION_CONNECT_CLOSE)) {

			// A flag of 0 closes locally without telling the peer; any other value sends the
			// disconnect message first.
			int flag = intent.getExtras().getInt("flag");
			if (flag != 0) {
				if (mClientThread != null) {
					mClientThread.sendDisConnectMessage();
				} else {
					LogManager.d("cant cancel connect");
				}
			}
			stopSelf();
		} else if (action.equals(Constant.ACTION_RETRY)) {
			mRePath = intent.getExtras().getString("path");
			LogManager.d("mClientThread:" + mClientThread);
			// The existing client is reused only while its socket is up; otherwise a reconnect
			// broadcast goes out and the link is rebuilt with the intent's ip and a retry
			// handshake.
			if (mClientThread != null && mClientThread.getSocketState()) {
				sendRetry(mRePath);
			} else {
				sendBroadcast(new Intent(Constant.BORADCAST_RECONNECT));
				ApIp = intent.getStringExtra("ip");
				statServiceSocket();
				new Thread(new Runnable() {

					@Override
					public void run() {
						LogManager.d("ip:" + ApIp);
						mClientThread = new ConnectClientSocket(
								getApplicationContext(), ApIp, 9999, mHandler);
						mClientThread.sendRetryHandMessage();
					}
				}).start();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void sendRetry(String path) {
		mClientThread.sendRetry(path);
	}

	/**
	 * Keeps a single server: it builds one when none exists, replaces it when getSocketState() is
	 * false, and leaves a live one alone.
	 */
	public void statServiceSocket() {
		LogManager.d("statServiceSocket");
		if (mServerSocketThread == null) {
			mServerSocketThread = new ConnectServerSocket(
					getApplicationContext(), 9095, mHandler);
			mServerSocketThread.start();
		} else {
			LogManager.d("statServiceSocket null");
			if (!mServerSocketThread.getSocketState()) {
				closeServiceSocket();
				mServerSocketThread = new ConnectServerSocket(
						getApplicationContext(), 9095, mHandler);
				mServerSocketThread.start();
			}
		}
	}

	public void closeServiceSocket() {
		if (mServerSocketThread != null) {
			mServerSocketThread.closeSocket();
		}
		// Nulled so that statServiceSocket builds a fresh server the next time.
		mServerSocketThread = null;
	}

	public void crearehandler() {
		mHandler = new Handler() {

			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				int what = msg.what;
				LogManager.d("receive server handler what:" + what);
				switch (what) {
				// Message 9 carries a JSON string under "data"; the broadcast itself carries no
				// extras.
				case 9: {
					Intent intent = new Intent(
							Constant.BORADCAST_RECONNECT_DEVICE);
					try {
						// Broadcast only when the payload is valid JSON
						new JSONObject(msg.getData().getString("data"));
						sendBroadcast(intent);
						break;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				default:
					break;
				}
			};
		};
	}

	@Override
	public void onDestroy() {
		// The peer is told about the disconnect before the reference is dropped and the server is
		// closed.
		super.onDestroy();
		if (mClientThread != null) {
			mClientThread.sendDisConnectMessage();
		}
		LogManager.d("receive service has destory");
		mClientThread = null;
		closeServiceSocket();
	}

}
