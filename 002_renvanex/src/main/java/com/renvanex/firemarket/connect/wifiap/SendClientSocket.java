/*
 * Opens a TCP connection to a given address and streams queued packets over it from its own
 * thread. addData builds a header from a command and the UTF-8 length of a JSON body, then queues
 * it. The run loop takes one item at a time and writes the header, the body and, for file items,
 * the file contents, then drops the item. A queued command 100 closes the socket instead of being
 * sent, so sendFileList, sendEnd, sendConnected and sendHandler end their messages with it.
 * Connect, write and file errors all go through dealError, which closes the socket and calls the
 * listener's error().
 */
package com.renvanex.firemarket.connect.wifiap;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.connect.wifi.MsgQueue;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.util.MsgUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SendClientSocket extends Thread {
	/**
	 * Static, so each constructor call changes the port seen by every instance; connectPcServer
	 * reads it right after it is set.
	 */
	protected static int PORT;
	protected static final int BYTE_LENGTH = 512 * 1024;
	protected static final int TIME_OUT = 5 * 1000;
	protected static final int SPACE_TIME = 200;
	protected byte[] mHead;
	protected byte[] bodyByte = null;
	protected MsgQueue mMsgQueue;
	protected MsgItem mMsgItem;
	protected APackageHeader mPackageHead;
	protected String mBody = "";
	/**
	 * True only after a successful connect; close sets it false, which ends the run loop at its
	 * next check.
	 */
	protected boolean mState;
	protected Object mCurObject = null;
	/**
	 * Holds the item being sent; while it is non-null the loop starts no other send, and sendMsg
	 * clears it when done.
	 */
	protected Object mCacheObject = null;
	protected Handler mHandler;
	protected String mIp;
	protected DataOutputStream mDataOutStream;
	protected DataInputStream mDataInputStream;
	protected Socket mSocket;
	protected Context mContext;
	private ContentResolver mContentResolver;
	private BitmapFactory.Options options=new BitmapFactory.Options();
	protected InetSocketAddress mInetSocketAddress;
	private SendFileThead.SocketStateCallBackListen mStateCallBackListen;

	public SendClientSocket(Context context, String ip, int port,SendFileThead.SocketStateCallBackListen socketStateCallBackListen) {
		super();
		mContext= context;
		mContentResolver = mContext.getContentResolver();
		mIp=ip;
		mMsgQueue = new MsgQueue();
		PORT = port;
		mStateCallBackListen = socketStateCallBackListen;
		// Connects synchronously, for up to TIME_OUT ms, and starts this thread on success, so
		// callers must not call start() again; a failed connect leaves mState false and has
		// already called error().
		connectPcServer();
	}

	public void connectPcServer() {
		try {
			mSocket = new Socket();
			mInetSocketAddress = new InetSocketAddress(mIp, PORT);
			mSocket.connect(mInetSocketAddress, TIME_OUT);
			if (mSocket.isConnected()) {
				mDataOutStream = new DataOutputStream(mSocket.getOutputStream());
				mDataInputStream = new DataInputStream(mSocket.getInputStream());
				mState = true;
				start();
			} else {
				dealError(null);
			}
		} catch (UnknownHostException e) {// 服务器未启动
			e.printStackTrace();
			dealError(e);
		} catch (SocketTimeoutException e){
			e.printStackTrace();
			dealError(e);
		}catch (IOException e) {
			e.printStackTrace();
			dealError(e);
		} catch (Exception e) {
			e.printStackTrace();
			dealError(e);
		}
	}

	@Override
	public void run() {
		try {
			while (mState) {
				if (mMsgQueue != null) {
					mCurObject = mMsgQueue.getFirst();
				}
				if ((mCurObject != null) && (mCacheObject == null)) {
					mCacheObject = mCurObject;
					sendMsg();

				} else {
					Thread.sleep(SPACE_TIME);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception in the loop, including an interrupted sleep, closes the socket and
			// reports error().
			dealError(e);
		}
	}

	public void dealError(Exception e) {
		close();
		if (mStateCallBackListen != null){
			mStateCallBackListen.error();
		}
	}
	
	private void checkMsg(){
		if (mMsgQueue != null){
			mCurObject = mMsgQueue.getFirst();
		}
		if ((mCurObject!=null) && (mCacheObject == null)){
			mCacheObject=mCurObject;
			sendMsg();
		}
	}

	public void sendMsg() {
		mMsgItem = (MsgItem) mCacheObject;
		if (mMsgItem == null) {
			mMsgQueue.remove(mCacheObject);
			mCacheObject = null;
		} else {
			mPackageHead = mMsgItem.getPackageHead();
			if (mPackageHead == null || mPackageHead.getHead() == null) {
				mMsgQueue.remove(mCacheObject);
				mCacheObject = null;
			} else {
				// 100 为结束标记,收到后关闭连接
				if (mPackageHead.getPacketCommand() == 100){
					// The marker itself is not written; close() sets mState false, so the run loop
					// stops after this pass.
					close();
				} else {
					mBody = mMsgItem.getPackageBody();
					if (mBody != null && mBody.length() > 0) {
						try {
							bodyByte = mBody.getBytes("UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							dealError(e);
						}
					}
					mHead = mPackageHead.getHead();
					if (mDataOutStream != null) {
						try {
							if (mHead != null) {
								// The wire order is header, UTF-8 body, then raw file bytes; the
								// header's length, set in addData, counts only the body.
								mDataOutStream.write(mHead);
							}
							if (bodyByte != null) {
								mDataOutStream.write(bodyByte);
							}
							LogManager.e("send body:" + mBody);
							if (mMsgItem.isSendFile()) {
								FileInputStream in = new FileInputStream(
										mMsgItem.getFilePath()); // 创建文件输入流。
								int length = BYTE_LENGTH;
								byte[] buffer = new byte[BYTE_LENGTH];
								int count;
								try {
									// Streams the file in chunks of up to 512 KiB; read returns -1
									// at end of file, and a short read writes only count bytes.
									while ((count = in.read(buffer, 0, length)) != -1) {
										mDataOutStream.write(buffer, 0, count);
									}
								} finally {
									in.close();
								}
								if (mStateCallBackListen != null){
									// Reported after all file bytes are written but before the
									// flush below.
									mStateCallBackListen.success();
								}
							}

							mDataOutStream.flush();
						} catch (Exception e) {
							dealError(e);
						} finally {
							// Runs on success and on failure alike, so a failed item is dropped,
							// not retried.
							mMsgQueue.remove(mCacheObject);
							mCacheObject = null;
						}
					} else {
						// With no output stream the item stays in the queue, so the next pass
						// tries it again.
						mCacheObject = null;
					}
				}
			}
		}
	}

	public synchronized void addData(short cmd, String data, String filePath) {
		MsgItem msgItem;
		try {
			if (mMsgQueue != null) {
				// The length is the UTF-8 byte count, not the character count: a body of "é" gives
				// 2, not 1, and the empty body of the 100 marker gives 0.
				APackageHeader mHead = new APackageHeader(cmd, data.getBytes("UTF-8").length);
				// Only CMD_SEND_FILE with a non-blank path makes a file item; sendFile passes
				// null, so list entries are plain messages.
				if (cmd == Constant.CMD_SEND_FILE && !StringUtils.isBlank(filePath)) {
					msgItem = new MsgItem(mHead, data, filePath);
				} else {
					msgItem = new MsgItem(mHead, data);
				}
				LogManager.d("sendfile msgItem:"+msgItem.getPackageHead());
				mMsgQueue.add(msgItem);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			dealError(e);
		}
	}
	
	
	public boolean getSocketState() {
		return mState;
	}

	public void close() {
		mState = false;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mSocket = null;
		}
	}

	/**
	 * Queues one CMD_SENDLIST per file, then the 100 end marker, so the connection closes after
	 * the list. An exception is reported through dealError, which closes the connection.
	 */
	public void sendFileList(List<SendFile> sendFileList) {
		// sendFile catches its own JSONException, so a bad entry queues nothing and the loop goes
		// on; any other exception skips the end marker and goes to dealError.
		int mSize = sendFileList.size();
		try {
			int i = 0;
			while (i < mSize) {
				SendFile _mSendFile = sendFileList.get(i);

				sendFile(_mSendFile);
				i++;
			}
			addData((short) 100, "", null);
		} catch (Exception e) {
			e.printStackTrace();
			dealError(e);
		}
	}
	
	public void sendEnd(){
		try {
			JSONObject data = new JSONObject();

			// 获取手机品牌
			String model = android.os.Build.BRAND;

			// 获取手机型号
			String mPhoneModel = android.os.Build.MODEL;

			// 获取系统版本号
			String sysVersion = android.os.Build.VERSION.RELEASE;

			// Prefixes the brand unless the model already contains it, ignoring case: BRAND "abc"
			// with MODEL "X1" gives "abc X1", while MODEL "ABC X1" is kept as it is.
			if (mPhoneModel.toLowerCase().indexOf(model.toLowerCase()) == -1) {
				mPhoneModel = model + " " + mPhoneModel;
			}
			data.put("device", mPhoneModel);

			addData((short) Constant.CMD_AP_DISCONNECT, data.toString(), null);
			addData((short) 100, "", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void sendConnected(){
		try {
			JSONObject data = new JSONObject();

			// 获取手机品牌
			String model = android.os.Build.BRAND;

			// 获取手机型号
			String mPhoneModel = android.os.Build.MODEL;

			// 获取系统版本号
			String sysVersion = android.os.Build.VERSION.RELEASE;

			if (mPhoneModel.toLowerCase().indexOf(model.toLowerCase()) == -1) {
				mPhoneModel = model + " " + mPhoneModel;
			}
			data.put("device", mPhoneModel);

			addData((short) Constant.CMD_AP_CONNECT, data.toString(), null);
			addData((short) 100, "", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Handshake message: the device name, the given size and fileSize, and VERSION, followed by
	 * the end marker like sendEnd.
	 */
	public void sendHandler(int size, long fileSize){
		
		try {
			JSONObject data = new JSONObject();

			// 获取手机品牌
			String model = android.os.Build.BRAND;

			// 获取手机型号
			String mPhoneModel = android.os.Build.MODEL;

			// 获取系统版本号
			String sysVersion = android.os.Build.VERSION.RELEASE;

			if (mPhoneModel.toLowerCase().indexOf(model.toLowerCase()) == -1) {
				mPhoneModel = model + " " + mPhoneModel;
			}
			data.put("device", mPhoneModel);
			data.put("size", size);
			data.put("fileSize", fileSize);
			data.put("version", Constant.VERSION);

			addData((short) Constant.CMD_HAND, data.toString(), null);
			addData((short) 100, "", null);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void sendFile(SendFile _mSendFile) {
		try {
			JSONObject data = new JSONObject();
			// A cached base64 icon is reused; otherwise a MICRO_KIND thumbnail is loaded from
			// MediaStore by the file's id, encoded as JPEG base64 and stored on the SendFile for
			// later calls, and img is left out if that yields null.
			if (_mSendFile.getThumbnailIcon() != null){
				data.put("img", _mSendFile.getThumbnailIcon().toString());
			} else {
				_mSendFile.setThumbnailBitmap(MediaStore.Images.Thumbnails.getThumbnail(mContentResolver, _mSendFile.getId(), MediaStore.Images.Thumbnails.MICRO_KIND, options));
				_mSendFile.setThumbnailIcon(MsgUtils.bitmapToBase64(_mSendFile.getThumbnailBitmap(), Bitmap.CompressFormat.JPEG));
				if (_mSendFile.getThumbnailIcon() != null){
					data.put("img", _mSendFile.getThumbnailIcon().toString());
				}
			}
			data.put("filename", _mSendFile.getmFileName());
			data.put("filepath", _mSendFile.getmFilePath());
			data.put("size", _mSendFile.getmFileSize());
			data.put("type", _mSendFile.getmType());
			// Queued with no file path and no end marker; sendFileList adds the marker after the
			// last entry.
			addData((short) Constant.CMD_SENDLIST, data.toString(), null);
			LogManager.d("sendfile filename:"+_mSendFile.getmFileName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
