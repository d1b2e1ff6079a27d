package com.renvanex.market.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.renvanex.market.comm.StringUtils2;
import com.renvanex.market.connect.wifiap.ClientSocketThread;
import com.renvanex.market.connect.wifiap.ServerSocketThread;
import com.renvanex.market.connect.wifiap.WifiApActions;
import com.renvanex.market.util.Logger;

public class ReceiveService extends Service {
	String remoteIp;	// 客户端IP
	ClientSocketThread clientThread;
	private ServerSocketThread serverSocket;
	public Handler handler;
	public static String filePath;
	
	public void initHandler(){
		handler = new ServiceHandler3(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (clientThread != null) {
			clientThread.close();
		}
		clientThread = null;
		stopServerSocket();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		initHandler();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, as on a restart by the system, returns 0 (START_STICKY_COMPATIBILITY)
		// before any socket is touched.
		if (intent == null) {
			return 0;
		}
		String action = intent.getAction();
		Logger.info("action:" + action);
		if (action.equals(WifiApActions.ACTION_START_RECEIVE)) {
			remoteIp = intent.getStringExtra("ip");
			startServerSocket();

			new Thread(new ClientConnectRunnable(this)).start();
			
		}else if(action.equals(WifiApActions.ACTION_CONNECT_CLIENT)){
			if (clientThread != null) {
				clientThread.connect();
			} else {
				// The client dials the peer on port 9999 while this side listens on 9095; remoteIp
				// is whatever the last receive or send command supplied.
				clientThread = new ClientSocketThread(getApplicationContext(),
						remoteIp, 9999,
						handler);
				clientThread.connect();
			}
		}else if (action.equals(WifiApActions.ACTION_ADD_PATHS)) {	
			String path = intent.getStringExtra("paths");
			if (!StringUtils2.isEmpty(path)) {
				if (clientThread != null) {
					clientThread.addPaths(path);
				}
			// This assumes the server socket was already started by a receive or send command.
			serverSocket.addPaths(path);
			}
		} else if(action.equals(WifiApActions.ACTION_STOP)){ 
			// A nonzero flag also closes the client connection first; with zero only stopSelf
			// runs, and onDestroy still closes both sockets.
			int flag = intent.getExtras().getInt("flag");
			if (flag != 0) {
				if (clientThread != null) {
					clientThread.close();
				} else {
					Logger.debug("cant cancel connect");
				}
			}
			stopSelf();
		} else if (action.equals(WifiApActions.ACTION_SEND_FILE)){	
			// The path is kept in the static filePath before either branch, so it outlives the
			// connect attempt.
			filePath = intent.getExtras().getString("path");
			Logger.debug("mClientThread:"+clientThread);
			if(clientThread != null && clientThread.isConnected()){
	    	    sendFile(filePath);
			}else{
				// not connected yet: start the server socket and connect first
				sendBroadcast(new Intent(WifiApActions.ACTION_CONNECTING));
				remoteIp = intent.getStringExtra("ip");
				startServerSocket();
				new Thread(new ServerConnectRunnable(this)).start();
			}
			
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void sendFile(String path){
		clientThread.sendFile(path);
	}

	/**
	 * Only one listener on port 9095 is kept: a running thread is reused, and a stopped one is
	 * closed and replaced so repeated start commands do not stack threads.
	 */
	public void startServerSocket() {
		Logger.debug("statServiceSocket");
		if (serverSocket == null) {
			serverSocket = new ServerSocketThread(getApplicationContext(),
					9095, handler);
			serverSocket.start();
		}else{
			Logger.debug("statServiceSocket null");
			if(!serverSocket.isRunning()){
				stopServerSocket();
				serverSocket = new ServerSocketThread(getApplicationContext(),
						9095, handler);
				serverSocket.start();
			}
		}
	}

	public void stopServerSocket() {
		if (serverSocket != null) {
			serverSocket.close();
		}
		serverSocket = null;
	}

}
