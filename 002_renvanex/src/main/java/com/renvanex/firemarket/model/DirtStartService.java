/*
 * Runs a background service that listens on loopback port 22223 for a PC reaching the phone over
 * USB, and reports the link state through a notification and app broadcasts. onStartCommand
 * creates the Handler first and then the USBServerSocketThread. That thread binds the server
 * socket in its constructor and accepts clients in run, handing each client to a SocketThread that
 * posts messages back to the Handler. The Handler turns those messages into notification updates,
 * connect broadcasts or closeService, and forwards any other message code as outgoing bytes.
 * onDestroy closes both sockets and starts the service again when mIsRunService is still set.
 */
package com.renvanex.firemarket.model;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.connect.usb.SocketThread;
import com.renvanex.firemarket.service.MarketService;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.util.MsgUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  用于手机端与PC端通过USB进行socket连接的服务
 */
public class DirtStartService extends Service {
	/**
	 * Set on each start command and cleared once createSocketConnect finishes; onDestroy restarts
	 * the service only while it is still true.
	 */
	private boolean mIsRunService = false;
	/**
	 * Public static so other code can read it; set by the Handler on connect complete, cleared on
	 * disconnect or destroy, and used by setUpNotification to pick its title.
	 */
	public static Boolean isConnected=false;
	//记录PC端电脑名称
	public static String computeName;
	//重新连接次数
	private int mReconnectCount;
	//最大重新连接次数
	private static final int MAX_RECONNECT_COUNT=2;
	private static final String Tag="DirtStartService";
	/**
	 * While true, the Handler ignores every message; createSocketConnect raises it while it closes
	 * the old sockets.
	 */
	private boolean mIsConnectService = false;
	
	private Handler mHandler;
	public static final int MSG_CONNECT_COMPLETE = 1013;
	public static final int MSG_DISCONNECT = 1014;
	/**该电脑已通过WiFi连接了另一部手机**/
	public static final int MSG_CONNECT_EXISTS = 1015;
	
	/**
	 * Null until the first start command; replaced when its server socket is no longer bound or
	 * has been closed.
	 */
	private USBServerSocketThread mServerSocketThread;
	//接收连接、断开连接广播
	BroadcastReceiver mReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// This service's own Handler also sends the connect broadcast, so the notification is
			// refreshed after every completed connection.
			if ("com.renvanex.firefly.connect".equals(intent.getAction())) {
				setUpNotification();
			}else if("com.renvanex.firefly.disconnect".equals(intent.getAction())){
				stopSelf();
			}else if("com.renvanex.firefly.usb.disconnect".equals(intent.getAction())){
				// Sends a message of type 20 carrying the PC name to the current client, skipped
				// when no client thread exists, and then closes the service.
				JSONObject obj=new JSONObject();
				try {
					obj.put("pcid",computeName);
					if (mServerSocketThread!=null && mServerSocketThread.socketTh!=null) {
						mServerSocketThread.socketTh.sendMsg(MsgUtils.sendPackage(obj.toString(), (short)20));
					}
					closeService();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * 创建消息处理Handler
	 */
	public void createHandler(){
		// Created only once; a Handler built with no looper argument binds to the calling thread's
		// looper, which is the main thread when reached from onStartCommand.
		if (mHandler==null) {
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (!mIsConnectService) {
					LogManager.e("USB ========createHandler:"+msg.what);
					switch (msg.what) {
					case MSG_DISCONNECT:
						//socket断开连接
						LogManager.e("USB ========createHandler:"+msg.arg1);
						isConnected=false;
						closeService();
						break;
					case MSG_CONNECT_EXISTS:
						Toast.makeText(getApplicationContext(),"该电脑已经通过WiFi连接了另一部手机", Toast.LENGTH_SHORT).show();
						isConnected=false;
						closeService();
						break;
					case MSG_CONNECT_COMPLETE:
						
						// A completion is acted on only when MarketService reports a wifi state
						// other than 1.
						if (MarketService.getWifiConnectState()!=1) {
						
							//手机与PC通过USB连接成功
							if (!isConnected) {
								// isConnected is flipped only from false, so a repeated completion
								// does not toggle it back.
								isConnected=!isConnected;
								//通知状态栏通知用户
								setUpNotification();
							}
						LogManager.e("=============555555连接的请求 ："+"");
						System.out.println("发送广播");
						Intent intent = new Intent();
						intent.setAction("com.renvanex.firefly.connect");
						sendBroadcast(intent);		
						}
						break;
					default:
						//发送消息
						byte[] content=(byte[]) msg.obj;
						if(null!=mServerSocketThread){
							mServerSocketThread.sendMessage(msg.what, content);
						}
						break;
					}
						super.handleMessage(msg);
					}
				}
			};
		}
	}
	
	/**
	 * 创建或重建USB服务端socket线程
	 */
	public synchronized void  createSocketConnect(){
		// Three cases: with no thread yet, one is started; a thread whose server socket is still
		// bound and open keeps listening and only drops its current client; otherwise both sockets
		// are closed and a new thread is started.
		if (mServerSocketThread==null) {
			mServerSocketThread = new USBServerSocketThread(getApplicationContext());
			mServerSocketThread.start();
		}else {
			mIsConnectService=true;
			if (mServerSocketThread.serverSocketState()) {
				mServerSocketThread.closeClientSocket();
				mIsConnectService=false;
			}else {
				mServerSocketThread.closeClientSocket();
				mServerSocketThread.closeServerSocket();
				mIsConnectService=false;
				mServerSocketThread = new USBServerSocketThread(getApplicationContext());
				mServerSocketThread.start();
			}
		}
		mIsRunService = false;
	}

	public class USBServerSocketThread extends Thread {
		private Socket socket;
		private ServerSocket serverSocket=null;
		final int PHONE_PORT=22223;
		private SocketThread socketTh;
		private Boolean mState=true;
		private Context mContext;
		
		/**
		 * Binding happens in the constructor, on the caller's thread, so the port is taken before
		 * start; a bind failure posts MSG_DISCONNECT and leaves serverSocket null or unbound.
		 */
		public USBServerSocketThread(Context context) {
			mContext = context;
			connectServcer();
		}
		
		public void connectServcer(){
			InetSocketAddress socketAddress;
			try {
					if (serverSocket==null) {
						serverSocket=new ServerSocket();
						// setReuseAddress only takes effect when set before bind; it allows a
						// rebind soon after the previous socket on this port has closed.
						serverSocket.setReuseAddress(true);
						//USB端口转发到本机回环地址，只监听回环接口
						socketAddress=new InetSocketAddress(InetAddress.getByName(null), PHONE_PORT);
					
						serverSocket.bind(socketAddress);
					}
				} catch (Exception e) {
					//断开连接
					mHandler.sendEmptyMessage(MSG_DISCONNECT);
					e.printStackTrace();
				}
		}
		
		public void run() {
			super.run();
		
			try {
				//开启服务线程，监听是否有客户端连接
				mState=true;
				// Each accepted client replaces the previous one: closeClientSocket stops the old
				// SocketThread and closes the old socket first, so one PC is served at a time.
				while (mState) {
					Socket client=serverSocket.accept();
					closeClientSocket();
					socket=client;
					socketTh=new SocketThread(socket,mHandler,mContext);
					LogManager.e("USB ========服务启动 ========有连接来了");
					new Thread(socketTh).start();
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				e.printStackTrace();
				mState=false;
				//断开连接
				mHandler.sendEmptyMessage(MSG_DISCONNECT);
				e.printStackTrace();
			}
		
		}
		
		/**
		 * Needs a non-null serverSocket; closeServerSocket sets it to null.
		 */
		public boolean serverSocketState(){
			return serverSocket.isBound()&&!serverSocket.isClosed();
		}
		
		/**
		 * Clears the loop flag first; closing the socket then unblocks a waiting accept.
		 */
		public void closeServerSocket(){
			setState(false);
			try {
				if (serverSocket!=null) {
					serverSocket.close();
					serverSocket=null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Stops the client's SocketThread before closing its socket; either step is skipped when
		 * there is nothing to close.
		 */
		public void closeClientSocket(){
			try {
				if (socketTh!=null) {
					LogManager.e("USB ========socketTh连接关闭");
					socketTh.stop();
				}
				if (socket!=null) {
					socket.close();
					socket=null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void sendMessage(int msgTyep,byte[] content){
			if (socketTh!=null) {
				socketTh.dealMsg((short)msgTyep, content);
			}
		}
		
		public void setState(boolean state){
			mState=state;
		}
		
		public void colseThread(){
			closeClientSocket();
			closeServerSocket();
		}
		
	}
	/**
	 * 关闭服务
	 */
	public void closeService(){
		// stopSelf schedules onDestroy, where both sockets are closed and isConnected is cleared.
		LogManager.e("USB ========closeService");
		stopSelf();
		Intent intent = new Intent();
		intent.setAction("com.renvanex.firefly.disconnect");
		sendBroadcast(intent);
	}
	
	public void registerBoradcastReceiver(){
		IntentFilter myIntentFilter = new IntentFilter();  
		myIntentFilter.addAction("com.renvanex.firefly.connect");
		myIntentFilter.addAction("com.renvanex.firefly.disconnect");
		myIntentFilter.addAction("com.renvanex.firefly.usb.disconnect");
	    //注册广播        
	    registerReceiver(mReceiver, myIntentFilter);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		registerBoradcastReceiver();
		// Starts MarketService alongside this one; its wifi state is checked before each USB
		// notification and connect completion.
		startService(new Intent(getApplicationContext(),MarketService.class));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		LogManager.e("USB ========onDestroy");
		if (mServerSocketThread!=null) {
			mServerSocketThread.colseThread();
		}
		isConnected=false;
		LogManager.e("USB ========连接关闭");
		// mIsRunService is cleared at the end of createSocketConnect, so the restart happens only
		// if the service is destroyed after onStartCommand sets it and before that method
		// finishes.
		if (mIsRunService) {
			ToastUtil.show("连接关闭后重新启动");
			startService(new Intent(getApplicationContext(),DirtStartService.class));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	 /**
     * 创建通知
     */
    private void setUpNotification() {
    	String title= "点击连接电脑";
    	if (isConnected) {
    		title="已通过USB数据线连接电脑";
		}else {
			title="点击连接电脑";
		}
        // No notification is posted while MarketService reports wifi state 1.
        if (MarketService.getWifiConnectState()!=1) {
        	//通知状态栏
            Utils.showUSBNotification(title,getApplicationContext());
		}
    }

    @Override
	public int onStartCommand( Intent intent,  int flags,  int startId) {
    	// Runs on every start command; repeated starts reuse the Handler and let
    	// createSocketConnect keep or rebuild the server thread.
    	mIsRunService=true;
		LogManager.e("USB ========服务启动");
		createHandler();
		createSocketConnect();
		return super.onStartCommand(intent, flags, startId);
	}
	
}
