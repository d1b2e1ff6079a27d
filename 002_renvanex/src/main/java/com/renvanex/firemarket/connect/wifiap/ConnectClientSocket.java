/*
 * Keeps one TCP client connection: the constructor connects and, on success, starts this object as
 * its own polling thread. Every 100 ms the thread first sends at most one queued packet, then
 * reads at most one incoming packet if a whole header is already buffered. Received bodies go to
 * the Handler as messages whose what is the packet command. Other threads queue outgoing packets
 * through the synchronized addData or the send helpers, while the socket writes happen inside the
 * polling loop. mLastSendTime is updated by both sending and receiving, so traffic in either
 * direction delays the heartbeat.
 */
package com.renvanex.firemarket.connect.wifiap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONArray;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.connect.wifi.MsgQueue;
import com.renvanex.firemarket.util.LogManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectClientSocket extends Thread{
	protected DataOutputStream mDataOutStream;
	protected DataInputStream mDataInputStream;
	protected MsgQueue mMsgQueue;
	protected Handler mHandler; 
	protected APackageHeader mPackageHead;
	protected String mIp;
	protected InetSocketAddress mInetSocketAddress;
	protected Context mContext;
	/**
	 * Used both as the connect timeout in milliseconds and as the idle gap after which CheckMsg
	 * queues a heartbeat.
	 */
	protected static final int  TIME_OUT = 5000;
	protected static final int  SPACE_TIME = 100;
	/**
	 * Chunk size, 512 KiB, for streaming an attached file after a packet body.
	 */
	protected static final int BYTE_LENGTH = 512 * 1024;
	protected Object mCurObject = null;
	/**
	 * Holds the item being sent; while it is non-null CheckMsg starts no other send, so packets go
	 * out one at a time in queue order.
	 */
	protected Object mCacheObject = null;
	protected byte[] mHead;
	protected String mBody = "";
	protected int PORT;
	protected boolean mState;
	protected Socket mSocket;
	protected MsgItem mMsgItem;
	private long mLastSendTime;
	protected byte[] bodyByte = null;
	/**
	 * Counts ConnectException failures; with RETRY_MAX of 5 a connection gets six attempts in
	 * total before ConnectError runs.
	 */
	private int retryCount;
	private final int RETRY_MAX =5 ;
	
	/**
	 * Blocks while connecting, up to TIME_OUT per attempt; if no attempt succeeds the thread is
	 * never started and mState stays false.
	 */
	public ConnectClientSocket(Context context,String mIp,int PORT,Handler mHandler){
		this.mContext = context;
		this.mHandler = mHandler;
		this.mIp = mIp;
		mMsgQueue = new MsgQueue();
		this.PORT = PORT;
		connectPcServer();
	}
	
	/**
	 * Only ConnectException is retried, by recursion; unknown host, timeout and other IO errors
	 * end the attempt with only a stack trace.
	 */
	public void connectPcServer(){
		try {
			mSocket = new Socket();
			mInetSocketAddress = new InetSocketAddress(mIp, PORT);
			mSocket.connect(mInetSocketAddress, TIME_OUT);
			LogManager.e("=========开始连接 ip:"+mIp+",port:"+PORT);
			if (mSocket.isConnected()) {
				LogManager.e("=========连接成功 ip:"+mIp+",port:"+PORT);
				mDataOutStream = new DataOutputStream(mSocket.getOutputStream());
				mDataInputStream = new DataInputStream(mSocket.getInputStream());
				mState = true;
				start();
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			e.printStackTrace();			
		}
		catch (ConnectException e) {
			e.printStackTrace();
			if (retryCount < RETRY_MAX) {
				retryCount++;
				connectPcServer();
			}else {
				// Reset so a later call to connectPcServer gets a fresh set of retries.
				retryCount = 0;
				ConnectError();
			}  					
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void ConnectError() {
		LogManager.d("connect client socket ConnectError");	
    	Intent intent = new Intent(Constant.BORADCAST_CONNECT_ERROR);   	
    	mContext.sendBroadcast(intent);
	 }
	
	public void Error(){  
		
	}
	
	@Override
	public void run() {
		try {
			mLastSendTime = System.currentTimeMillis();
			// The loop ends once close clears mState; any exception, such as from a closed stream,
			// also ends the thread.
			while (mState ) {
				CheckMsg();					
				ReceiveMsg();
				sleep(SPACE_TIME);
			}
		} catch (Exception e) {	
			e.printStackTrace();			
		} 
	}
	
	/**
	 * The header is read only when at least HEAD_LENGTH bytes are already available, but the body
	 * is then read with readFully, which waits for all of it. A header with the wrong verify
	 * string or a zero length is consumed and nothing more is read.
	 */
	private void ReceiveMsg(){
		if (mDataInputStream != null) {
			try {
				int length = mDataInputStream.available();
				if (length == -1) {
				}else {
					if (length < APackageHeader.HEAD_LENGTH) {
					}else {
						byte[] buffer = new byte[APackageHeader.HEAD_LENGTH];
						mDataInputStream.read(buffer);
						APackageHeader mRecPackageHead = new APackageHeader(buffer);
						int mcontentLength = mRecPackageHead.getPacketLength();
						if (mRecPackageHead.getPacketVerify().equals("YYB")
									&& mcontentLength > 0 ) {
							int cmd = mRecPackageHead.getPacketCommand();
							dealPackageBodyMsg(mDataInputStream,cmd,mcontentLength);
						}else {
							
						}						
					}
				}
		    } catch (IOException e) {
				
			
		}
			
		}	
	}
	
	
	/**
	 * The body is decoded as UTF-8 and posted under the key data; resetting mLastSendTime here
	 * means incoming packets also postpone the heartbeat.
	 */
	public void dealPackageBodyMsg(DataInputStream dataInputStream,int cmd,int len){
		mLastSendTime = System.currentTimeMillis();
    	try{
    		byte[] content = new byte[len];
    		byte[] recvbuffer  = new byte[len];
        	if (dataInputStream!= null) {
				dataInputStream.readFully(recvbuffer);
				System.arraycopy(recvbuffer, 0, content, 0, len);
				String objstr = new String(content,"UTF-8");
				LogManager.d("base client socket dealPackageBodyMsag cmd:"+cmd+",len:"+len+",objstr:"+objstr);		
				Message msg=  mHandler.obtainMessage(cmd);
	        	Bundle b = new Bundle();// 存放数据 
	    		b.putString("data", objstr);
	    		msg.setData(b);	    		
	    	    mHandler.sendMessage(msg);
			}
    		
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}  catch (IOException e) {
			e.printStackTrace();
		} 
        
       
	}
	
	/**
	 * 检查消息队列
	 */
	private void CheckMsg() {		
		// After more than TIME_OUT ms without traffic, command 17 with body hello is queued and
		// goes out through the normal queue.
		if (System.currentTimeMillis() - mLastSendTime > TIME_OUT) {			
			addData((short) 17, "hello",null);
		}
		if ( mMsgQueue != null) {
			mCurObject = mMsgQueue.getFirst();
		}
		// SendMsg removes the item from the queue once it has been handled.
		if (mCurObject != null && mCacheObject == null) {			
			mCacheObject = mCurObject;
			SendMsg();
		}			
	}

	/**
	 * 发送消息
	 */
	public void SendMsg(){
		mMsgItem = (MsgItem) mCacheObject; 
    	// Null items and items without a header are removed unsent so they cannot block the queue.
    	if (mMsgItem == null) {
			mMsgQueue.remove(mCacheObject);
			mCacheObject = null;
			
		}else {
			mPackageHead = mMsgItem.getPackageHead();
	    	if (mPackageHead == null || mPackageHead.getHead() == null) {
	    		mMsgQueue.remove(mCacheObject);
	    		mCacheObject = null;
			}else {		
				// Command 100 closes the connection instead of being written; mState then turns
				// false and run stops after this round.
				if (mPackageHead.getPacketCommand() == 100) {
					this.close();
				}else {
					mBody = mMsgItem.getPackageBody();
					if (mBody != null && mBody.length() >0) {
		                try {
		                	bodyByte = mBody.getBytes("UTF-8");
		                } catch (UnsupportedEncodingException e) {
			                WriteSocketException();
		                }
	                }
					mHead = mPackageHead.getHead();
				if (mDataOutStream != null ) {
					try{
						if (mHead!= null)
							mDataOutStream.write(mHead);
						if (bodyByte != null) {
							mDataOutStream.write(bodyByte);
							LogManager.d("send msg:"+mHead+","+mBody);
						}	
						
						// For file items the file bytes follow the header and body directly on the
						// stream, in BYTE_LENGTH chunks until end of file.
						if (mMsgItem.isSendFile()) {
							FileInputStream fileInput = new FileInputStream(mMsgItem.getFilePath());
							byte buffer[] = new byte[BYTE_LENGTH];
							while (true) {
								int size = fileInput.read(buffer, 0, BYTE_LENGTH);
								if (size == -1) {
									break;
								}
								mDataOutStream.write(buffer, 0, size);
							}
							LogManager.e(">>>>send file:"+mMsgItem.getFilePath());
							fileInput.close();
						}
						
						mDataOutStream.flush();
					}catch (Exception e) {
						WriteSocketException();
						return;
					}finally {
						mMsgQueue.remove(mCacheObject);
						mCacheObject = null;
						mLastSendTime = System.currentTimeMillis();
					}
				}else {
					// With no output stream the item stays queued and CheckMsg tries it again next
					// round.
					mCacheObject = null;
					
				}
				}
			
			}
		}
	}
	
	
	/**
	 * Broadcasts the socket error and closes the connection, which also stops run.
	 */
	private void WriteSocketException() {
		LogManager.d("WriteSocketException:");	
    	Intent intent = new Intent(Constant.BORADCAST_ACCEPT_SOCKET_ERROR);    	
    	mContext.sendBroadcast(intent);
    	this.close();
	 }
	/**
	 * 添加数据到消息队列
	 * @param funcId
	 * @param body
	 */
	public synchronized void addData(short funcId,String body,String headImagePath){
		
		if (mMsgQueue == null)  return;
		try {
			MsgItem msgItem;
			// The header holds the body's UTF-8 byte count, not its character count: café is 4
			// characters but 5 bytes.
			APackageHeader mHead = new APackageHeader(funcId,body.getBytes("UTF-8").length);
			// Only command 3 with a non-blank path attaches a file, which SendMsg streams after
			// the body.
			if (funcId == 3 && !StringUtils.isBlank(headImagePath ) ) {
				msgItem = new MsgItem(mHead, body,headImagePath);
			}else {
				 msgItem = new MsgItem(mHead, body);
			}
			LogManager.d("sendfile msgItem:"+msgItem.getPackageBody());
			mMsgQueue.add(msgItem);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
	}
	
	public boolean getSocketState() {
		return mState;
	}
	
	
	
	/**
	 * Clearing mState stops run after its current round; closing the socket makes pending stream
	 * calls fail.
	 */
	public void close(){
		mState = false;
		if (mSocket != null){
			try {
				mSocket.close();
			} catch (IOException e) {
			
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Each send helper below builds a small JSON body and queues it under a fixed command number
	 * through addData.
	 */
	public void sendHandMessage(){
		try {
			JSONObject obj = new JSONObject();
			obj.put("device", Utils.getLocalHostName());
			obj.put("version", 1);
			LogManager.e("sendHandMessage "+obj.toString());
			addData((short) 1, obj.toString(),null);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void sendRetryHandMessage(){
		try {
			JSONObject obj = new JSONObject();
			obj.put("device", Utils.getLocalHostName());
			LogManager.e("sendRetryHandMessage "+obj.toString());
			addData((short) 9, obj.toString(),null);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public void sendRetry(String path){
		try {
			JSONObject obj = new JSONObject();
			obj.put("path", path);
			addData((short) 16, obj.toString(),null);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public void sendDisConnectMessage(){
		try {
			JSONObject obj = new JSONObject();
			obj.put("device", Utils.getLocalHostName());
			// Reads the local address from mSocket, so the socket must have been created.
			obj.put("ip", mSocket.getLocalAddress().getHostAddress());
			LogManager.e("sendDisConnectMessage "+obj.toString());
			addData((short) 6, obj.toString(),null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void sendGetListMessage(){
		try {
			JSONObject obj = new JSONObject();
			obj.put("device", Utils.getLocalHostName());
			LogManager.e("sendGetListMessage "+obj.toString());
			addData((short) 5, obj.toString(),null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void sendDeleteMessage(String paths){
		// Uses fastjson; paths always holds just the one given string and allselect is always
		// false.
		com.alibaba.fastjson.JSONObject obj = new com.alibaba.fastjson.JSONObject();
		obj.put("allselect", false);
		JSONArray mArray=new JSONArray();
		mArray.add(paths);
		obj.put("paths", mArray);
		addData((short) 4, obj.toString(),null);
		
	}

}
