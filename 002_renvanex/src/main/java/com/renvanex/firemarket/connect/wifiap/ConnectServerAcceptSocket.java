/*
 * Serves one accepted TCP connection on its own thread: run opens the streams and, every 100 ms,
 * sends at most one queued packet and then handles at most one incoming packet. Most incoming
 * commands become app broadcasts. Command 3 starts a file transfer: the same call streams the
 * announced bytes into a file, broadcasts progress, registers the transfer with the owning
 * ConnectServerSocket under its path, and closes the connection when the file is complete. Read
 * errors close the connection and unregister the path from the last transfer.
 */
package com.renvanex.firemarket.connect.wifiap;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.connect.wifi.MsgQueue;
import com.renvanex.firemarket.util.LogManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectServerAcceptSocket implements Runnable  {
	
	private DataOutputStream mDataOutputStream;
	protected MsgQueue mMsgQueue;
	private DataInputStream mDataInputStream;
	private Socket mSocket;
	private ConnectServerSocket mServerSocketThread;
	private int mPort;
	
	private boolean mState;
	
	
	protected Object mCurObject = null;
	protected Object mCacheObject = null;
	private Context mContext;
	protected MsgItem mMsgItem;
	protected APackageHeader mPackageHead;
	
	protected byte[] mHead;
	protected String mBody = "";
	/**
	 * 2 MiB, used both as the file chunk size and as the step between progress broadcasts when
	 * receiving.
	 */
	protected static final int BYTE_LENGTH = 2048 * 1024;
	/**
	 * Receive buffer allocated once per instance and reused for every chunk.
	 */
	byte [] bufferData = new byte[BYTE_LENGTH];
	protected byte[] bodyByte = null;
	/**
	 * filepath from the last command 3 packet, used in progress and error broadcasts and when
	 * unregistering from the server thread.
	 */
	private String path;
	Handler mHandler;
	
	public ConnectServerAcceptSocket(Socket socket,ConnectServerSocket mServerSocketThread,int port,Context context,Handler mHandler){
		this.mSocket = socket;
		this.mServerSocketThread = mServerSocketThread;
		this.mPort  = port;
		mContext = context;
		mMsgQueue = new MsgQueue();
		this.mHandler =mHandler;
	}
	

	
	@Override
	public void run() {
		// An IOException while opening the streams goes to dealFailMsag, which closes the socket.
		mState = true;
		try {
			mDataOutputStream = new DataOutputStream(mSocket.getOutputStream());
			mDataInputStream = new DataInputStream(mSocket.getInputStream());
			while (mState ) {
				CheckMsg();					
				ReceiveMsg();
				Thread.sleep(100);
			}
		} catch (IOException e) {
			e.printStackTrace();
			dealFailMsag(e);
		} catch (InterruptedException e ) {			
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Same framing as the client: a header is read only once HEAD_LENGTH bytes are available, and
	 * its length field sizes the body read. Any IOException closes this connection and unregisters
	 * its path.
	 */
	private void ReceiveMsg(){
		if (mDataInputStream !=null) {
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
				dealFailMsag(e);
		}
			
		}	
	}

	
	/**
	 * Commands other than 1, 2, 3, 7 and 8 are read and ignored. For command 3 the file bytes
	 * follow the JSON body on the same stream, so exactly size bytes must be read to stay aligned
	 * with the next header.
	 */
	public void dealPackageBodyMsg(DataInputStream dataInputStream,int cmd,int len){
    	try{
    		byte[] content = new byte[len];
    		byte[] recvbuffer  = new byte[len];
    		String    objstr;
        	if (dataInputStream!= null) {
				dataInputStream.readFully(recvbuffer);
				System.arraycopy(recvbuffer, 0, content, 0, len);
				objstr = new String(content,"UTF-8");
				LogManager.d("dealPackageBodyMsag cmd:"+cmd+",len:"+len+",port:"+mPort);
				
				 if (cmd == 1) {
					 Intent intent = new Intent(Constant.BORADCAST_CONNECT_DEVICE);    	
					 intent.putExtra("data", objstr.toString());
					 mContext.sendBroadcast(intent);						
				}
				 else if (cmd == 7) {
					 LogManager.d("Constant.BORADCAST_AP_LOST_CONNECTION:5");
					 Intent intent = new Intent(Constant.BORADCAST_AP_LOST_CONNECTION);    	
					 intent.putExtra("data", objstr.toString());
					 mContext.sendBroadcast(intent);						
				}
				 else if (cmd == 8) {	
					 Intent intent = new Intent(Constant.BORADCAST_AP_HAS_CONNECTED);    	
					 intent.putExtra("data", objstr.toString());
					 mContext.sendBroadcast(intent);						
				}
				 else if (cmd == 2) {	
					 Intent intent = new Intent(Constant.BORADCAST_RECEIVE_LIST);    	
					 intent.putExtra("data", objstr.toString());
					 mContext.sendBroadcast(intent);						
				}
				 else if(cmd == 3){
					 JSONObject  obj = new JSONObject(objstr);
					 String fileName = obj.getString("filename");	
					 path = obj.getString("filepath");
					 int result = obj.getInt("result");
					 int type = obj.getInt("type");
					 int isRetry = obj.getInt("istry");
					 LogManager.d("get file result:"+result);
					 if (result != 0 ) {				
						// Only the last name component of filename is kept, so any directories in
						// it are dropped before Utils.getSavePath picks the folder from type.
						String savePath = Utils.getSavePath(type, new File(fileName).getName());
						// Registered before reading, so the server thread can find this connection
						// by path while the transfer runs.
						mServerSocketThread.add(path, this);
						long size = obj.getLong("size");
						LogManager.d("receive size:"+size);
						// false truncates any existing file at savePath.
						FileOutputStream fileStream = new FileOutputStream(savePath, false);
						try {
						int state = 0 ;
						int byteSize = 0;
						long finishSize = 0; 
						long freshsize=0;
						// An empty file gets this single broadcast; the loop and the final
						// broadcast are skipped because finishSize and freshsize stay 0.
						if (size == 0) {	
							sendFile(size, finishSize, fileName, state);
						}
						while (finishSize < size) {
							// Each read asks for at most the remaining bytes, so nothing past the
							// file is taken from the stream.
							byteSize = dataInputStream.read(bufferData, 0, (int) Math.min(BYTE_LENGTH, size - finishSize));
							// If the stream ends early, the finally closes the partial file and
							// the method returns without the media update, unregistering or
							// closing.
							if (byteSize == -1 ) return;
							fileStream.write(bufferData, 0, byteSize);					
							finishSize += byteSize;
							freshsize +=byteSize;
							// freshsize counts bytes since the last progress broadcast. With 5 MiB
							// in full 2 MiB reads: at 2 MiB it is not over BYTE_LENGTH; at 4 MiB
							// it is, so a broadcast goes out and it drops to 2 MiB; the last 1 MiB
							// finishes with no in-loop broadcast, leaving 3 MiB.
							if (freshsize>BYTE_LENGTH && size!=finishSize) {
								freshsize -= BYTE_LENGTH;
								sendFile(size, finishSize, fileName, state);
							}	
						}
						// Sends the final progress broadcast, with finishSize equal to size,
						// whenever any bytes arrived.
						if (freshsize>0) {
							sendFile(size, finishSize, fileName, state);
						}
						} finally {
							fileStream.close();
						}
						// After a complete file, the media index is updated, the path unregistered
						// and the connection closed, so one transfer ends this connection.
						Utils.updateMediaStor(mContext, savePath);
						mServerSocketThread.remove(path);
						close();
					}else {
						// A zero result shows a toast only when istry is 1, but the file error is
						// broadcast in either case.
						if (isRetry == 1) {
							ToastUtil.show("文件出错");
						}
						WriteFileError();		
					}
				 }
        	}
        } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}catch (SocketException e) {
			WriteSocketException();
	    }  catch (JSONException e) {
			e.printStackTrace();
		}catch (ArrayIndexOutOfBoundsException e) {
			LogManager.e("ArrayIndexOutOfBoundsException:"+e.getMessage());
			WriteFileError();
			e.printStackTrace();
		}catch (Exception e) {
			LogManager.e("conenctserveraccept:"+e.getMessage());		
			WriteFileError();
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Progress broadcast; every caller in this class passes state 0.
	 */
	private void sendFile(long size,long finishSize,String fileName,int state){
		Intent intent = new Intent(Constant.BORADCAST_RECEIVE_FILE);    	
		intent.putExtra("size", size);
		intent.putExtra("receiversize", finishSize);
		intent.putExtra("filename", fileName);
		intent.putExtra("filepath", path);
		intent.putExtra("state", state);
		LogManager.d("filename:"+fileName+",finishSize:"+finishSize+",size:"+size+",statea:"+state);
		mContext.sendBroadcast(intent);
	}
	
	private void WriteFileError(){
		LogManager.d("WriteFileError:"+path);	
    	Intent intent = new Intent(Constant.BORADCAST_RECEIVE_FILE_ERROR);
    	intent.putExtra("path", path);    	
    	mContext.sendBroadcast(intent);
	 }
	
	/**
	 * Only broadcasts; unlike the client's version it leaves the socket open.
	 */
	private void WriteSocketException() {
		LogManager.d("WriteSocketException:");	
    	Intent intent = new Intent(Constant.BORADCAST_ACCEPT_SOCKET_ERROR);    	
    	mContext.sendBroadcast(intent);
	 }
	
	/**
	 * 检查消息队列
	 */
	private void CheckMsg() {		
		if ( mMsgQueue != null) {
			mCurObject = mMsgQueue.getFirst();
		}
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
    	// Null items and items without a header are removed unsent.
    	if (mMsgItem == null) {
			mMsgQueue.remove(mCacheObject);
			mCacheObject = null;
			
		}else {
			mPackageHead = mMsgItem.getPackageHead();
	    	if (mPackageHead == null || mPackageHead.getHead() == null) {
	    		mMsgQueue.remove(mCacheObject);
	    		mCacheObject = null;
			}else {		
				
					mBody = mMsgItem.getPackageBody();
					if (mBody != null && mBody.length() >0) {
		                try {
		                	bodyByte = mBody.getBytes("UTF-8");
		                } catch (UnsupportedEncodingException e) {
			                e.printStackTrace();
		                }
	                }
					mHead = mPackageHead.getHead();
				if (mDataOutputStream != null ) {
					try{
						if (mHead!= null)
							mDataOutputStream.write(mHead);
						if (bodyByte != null) {
							mDataOutputStream.write(bodyByte);
						}	
						// File bytes follow the body in BYTE_LENGTH chunks; the inner finally
						// closes the file even if a write fails.
						if (mMsgItem.isSendFile()) {
							FileInputStream fileInput = new FileInputStream(mMsgItem.getFilePath());
							try {
							byte buffer[] = new byte[BYTE_LENGTH];
							while (true) {
								int size = fileInput.read(buffer, 0, BYTE_LENGTH);
								if (size == -1) {
									break;
								}
								mDataOutputStream.write(buffer, 0, size);
							}
							LogManager.e(">>>>send file:"+mMsgItem.getFilePath());
							} finally {
								fileInput.close();
							}
						}
						
						LogManager.d(">>>>> baseclient sendmsg cmd:"+mPackageHead.getPacketCommand()+",mBody"+mBody);
						mDataOutputStream.flush();
					}catch (Exception e) {
						return;
					}finally {
						mMsgQueue.remove(mCacheObject);
						mCacheObject = null;
					}
				}else {
					// Without an output stream the item stays queued for the next round.
					mCacheObject = null;					
				}			
			}
		}
	}
	
	
	
	/**
	 * 添加数据到消息队列
	 * @param funcId
	 * @param body
	 */
	public synchronized void addData(short funcId,String body,String headImagePath){
		
		if (mMsgQueue == null)  return;
		MsgItem msgItem;
		try {
			// The header length is the body's UTF-8 byte count.
			APackageHeader mHead = new APackageHeader(funcId,body.getBytes("UTF-8").length);
			// Only command 3 with a non-blank path attaches a file for SendMsg to stream.
			if (funcId == 3 && !StringUtils.isBlank(headImagePath ) ) {
				msgItem = new MsgItem(mHead, body,headImagePath);
			}else {
				 msgItem = new MsgItem(mHead, body);
			}
			LogManager.d("sendfile msgItem:"+msgItem.getPackageHead());
			mMsgQueue.add(msgItem);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	

	}

	
	/**
	 * The exception's message is fetched but not used; the connection is closed and its path
	 * unregistered.
	 */
	public void dealFailMsag(Exception e){
		if (e!= null) {
			e.getMessage();
		}
		closeAndRemove();
		
		
	}

	
	/**
	 * Unregisters the path from the last command 3 packet, which is null if none has arrived.
	 */
	public void closeAndRemove(){
		this.close();
		if (mServerSocketThread != null) {
			mServerSocketThread.remove(path);
		}
	}

	public void closeAndRemove(String path){
		this.close();
		if (mServerSocketThread != null) {
			mServerSocketThread.remove(path);
		}
	}
	
	/**
	 * Clearing mState ends run after its current round.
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


}
