/*
 * Runs a TCP listener thread that binds its port as soon as it is constructed, then accepts
 * clients one at a time. Each accepted socket goes to a new ConnectServerAcceptSocket running on
 * its own thread. Handlers registered through add are closed by closeSocket and by the error path
 * in run. Failures are reported only as broadcasts through the Context, with separate actions for
 * bind failures, accept failures and other errors.
 */
package com.renvanex.firemarket.connect.wifiap;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.renvanex.firemarket.connect.wifi.MsgQueue;
import com.renvanex.firemarket.util.LogManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Map;

public class ConnectServerSocket extends Thread {
	
	/**
	 * Starts true, so getSocketState reports true even when the bind in the constructor failed;
	 * only closeSocket or the generic catch in run set it false.
	 */
	private boolean mState = true;
	private MsgQueue mMsgQueue;
	private Context mContext;
	private MsgItem mMsgItem;
	private Object mCurObject = null;
	private Object mCacheObject= null;
	private APackageHeader mPackageHead;
	private byte[] mHead;
	private String mBody = ""; 
	byte[] bodyByte = null;
	// 每次读取的数据长度512K -- 0.5M
	public static final int BYTE_LENGTH = 512*1024; 
	Socket socket;
	private ServerSocket mServerSocket;
	ConnectServerAcceptSocket mAcceptSocket;
	/**
	 * Handlers keyed by the string given to add; put replaces a handler already stored under the
	 * same key.
	 */
	private HashMap<String, ConnectServerAcceptSocket> mSocketList;
	private static final int SPACE_TIME = 200;
	public int PHONE_PORT;
	public Handler mHandler;
	
	public ConnectServerSocket(Context context, int Port,Handler mHandle) {
		super();
		mContext = context;
		PHONE_PORT = Port;
		mMsgQueue = new MsgQueue();
		mSocketList = new HashMap<String, ConnectServerAcceptSocket>();
		mHandler = mHandle;
		initServerSocket();
	}
	
	public void initServerSocket(){
		if (mServerSocket == null){
			try {
				mServerSocket = new ServerSocket();
				// Must be set before bind to take effect; it lets the port be bound again while an
				// earlier connection on it is still in TIME_WAIT.
				mServerSocket.setReuseAddress(true);
				mServerSocket.bind(new InetSocketAddress(PHONE_PORT));
				mState = true;
				
			} catch (IOException e) {
				e.printStackTrace();
				if (mServerSocket != null) {
					try {
						mServerSocket.close();
					} catch (IOException ignored) {
					}
					// Left null after a failed bind, so run() then fails at accept with a
					// NullPointerException, which reaches the generic catch and also broadcasts
					// the socket error.
					mServerSocket = null;
				}
				ConnectError();
			}
			
		}	
	}
	
	private void ConnectError(){
		LogManager.d("connect serversocket ConnectError");
		Intent intent = new Intent(Constant.BORADCAST_CONNECT_ERROR);
		mContext.sendBroadcast(intent);
	}
	
	@Override
	public void run() {
		try {
			while (mState) {
				// Blocks until a client connects; when closeSocket closes mServerSocket, this
				// throws SocketException and the loop ends through the first catch.
				socket = mServerSocket.accept();
				int mport = socket.getPort();
				mAcceptSocket = new ConnectServerAcceptSocket(socket,this,mport,mContext,mHandler);
				LogManager.e("连接成功:"+mport+"\t "+socket.getInetAddress().toString()+"\t   mSocketList:"+mSocketList.size());
				new Thread(mAcceptSocket).start(); 
				
				Thread.sleep(SPACE_TIME);
			}
		} catch(SocketException e){
			// Also reached on an ordinary closeSocket, because closing the listener breaks accept
			// this way.
			WriteSocketException();
		}catch (Exception e) {
			e.printStackTrace();
			sendError();
			mState = false;
		}
	}
	
	private void WriteSocketException(){
		LogManager.d("WriteSocketException:");
		Intent intent = new Intent(Constant.BORADCAST_ACCEPT_SOCKET_ERROR);
		mContext.sendBroadcast(intent);
	}
	
	private void sendError(){
		LogManager.e("BORADCAST_CONNECT_SOCKET_ERROR:4");
		StringBuffer sb = new StringBuffer();
		Intent intent = new Intent(Constant.BORADCAST_CONNECT_SOCKET_ERROR);
		if (mSocketList != null){
			for (Map.Entry<String, ConnectServerAcceptSocket> entry : mSocketList.entrySet()) {
				ConnectServerAcceptSocket  ke = entry.getValue();
				ke.close();
				// Keys are appended with no separator, so keys "a" and "b" log as "ab"; the map is
				// not cleared here.
				sb.append(entry.getKey().toString());
				
			}
		}
		LogManager.e("BORADCAST_CONNECT_SOCKET_ERROR:4:"+sb.toString());
		mContext.sendBroadcast(intent);
	}
	
	public boolean getSocketState(){
		return mState;
	}
	
	public void closeSocket(){
		LogManager.d("closeSocket:");
		// Cleared first so getSocketState reports false while the handlers and the listener are
		// closed.
		mState = false;
		try {
			if (mSocketList!= null){
				for (String iterator:mSocketList.keySet()) {
					ConnectServerAcceptSocket mSocket = mSocketList.get(iterator);
					mSocket.close();
				}
			}
			
			mServerSocket.close();
		} catch(Exception e){
			e.printStackTrace();
		}
		if (mSocketList!= null){
			// Runs even when a close above threw, so the map is emptied in every case.
			mSocketList.clear();
		}
	}
	
	public void add(String ip, ConnectServerAcceptSocket socket){
		mSocketList.put(ip, socket);
	}
	
	public void remove(String ip){
		if (mSocketList != null){
			if (mSocketList.containsKey(ip)){
				LogManager.d("remove socket:"+ip);
				mSocketList.remove(ip);
			}
		}
	}
	
}
