/*
 * Serves one accepted client connection on its own thread. The run loop alternates between two
 * jobs: sending at most one message from its MsgQueue, and reading at most one incoming packet.
 * Other threads queue outgoing messages through addData. Incoming packets are a 9-byte header plus
 * a body, and each is forwarded to a Handler as a Message keyed by its command. If no valid packet
 * arrives for HEARTTIME, the loop closes the socket and broadcasts a lost connection. Failures end
 * in close, and some also remove this connection from the ApServerSocket that owns it.
 */
package com.renvanex.firemarket.connect.wifiap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.connect.wifi.MsgQueue;
import com.renvanex.firemarket.service.FastService;
import com.renvanex.firemarket.util.LogManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class ApServerAcceptSocket implements Runnable {

	protected MsgItem mMsgItem;
    protected APackageHeader mPackageHead;
    /**
     * mCurObject is the head of the queue; mCacheObject is the item being sent, and while it is
     * non-null no other item is started.
     */
    protected Object mCurObject = null;
    protected Object mCacheObject = null;
    protected byte[] mHead;
    protected String mBody = "";
    protected byte[] bodyByte = null;
    protected MsgQueue mMsgQueue;
    private DataInputStream mDataInputStream;
    private DataOutputStream mDataOutputStream;
    /**
     * Set when the loop starts and each time a valid packet arrives; the loop ends the connection
     * once it is older than HEARTTIME.
     */
    private long mLastSendTime;
    Handler mHandler;
	/**
	 * The client's remote port, which is also the key ApServerSocket stores this connection under.
	 */
	private int mPort;
	private Socket mSocket;
	private ApServerSocket mServerSocketThread;
	private Context mContext;
	/**
	 * Volatile so that a close() called from another thread ends the run loop.
	 */
	private volatile boolean mState;
	 /**
     * 发送文件大小
     */
    protected static final int BYTE_LENGTH = 512 * 1024;
    
    /**
     * Ten seconds without a valid incoming packet counts as a lost connection.
     */
    public static final int HEARTTIME = 10 * 1000;
	public ApServerAcceptSocket(Socket socket,ApServerSocket serverSocketThread,int port,Context context,Handler h) {
		mSocket = socket;
		mServerSocketThread = serverSocketThread;
		mPort = port;
		mContext = context;
		mMsgQueue = new MsgQueue();
		mHandler = h;
	}
	
	
	
	@Override
	public void run() {
		mState = true;
		try{
			mDataOutputStream = new DataOutputStream(mSocket.getOutputStream());
			mDataInputStream = new DataInputStream(mSocket.getInputStream());
			mLastSendTime = System.currentTimeMillis();

			// Sending and receiving share this thread, so a long file send also delays reading and
			// the heartbeat check.
			while (mState) {
				// Example: last packet at t=0 and a check at t=10,001 ms gives 10,001 > 10,000, so
				// the connection ends and the broadcast goes out.
				if (System.currentTimeMillis() - mLastSendTime > HEARTTIME) {
					LogManager.e("----收不到心跳");
					close();
					LogManager.e("BORADCAST_AP_LOST_CONNECTION:3");
					mContext.sendBroadcast(new Intent(Constant.BORADCAST_AP_LOST_CONNECTION));
					FastService.mConnecting = false;
					return;
				}

				CheckMsg();
				ReceiveMsg();
			}
		} catch (IOException e) {
			// Reached when opening the socket streams fails, since ReceiveMsg and SendMsg catch
			// their own I/O errors; it closes the socket and removes this connection from the
			// server's map.
			e.printStackTrace();
			dealFailMsag(e);
		}
	}
	
	
	private void ReceiveMsg() {//接收包头
		if (mDataInputStream != null) {
			try {
				int length = mDataInputStream.available();
				if (length == -1) {

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					// Reads only when a whole 9-byte header is buffered; otherwise it returns at
					// once so the loop can send and check the heartbeat again.
					if (length >= APackageHeader.HEAD_LENGTH) {
						byte[] buffer = new byte[APackageHeader.HEAD_LENGTH];

						mDataInputStream.read(buffer);
						APackageHeader mRecPackageHead = new APackageHeader(buffer);
						int mcontentLength = mRecPackageHead.getPacketLength();
						// Only headers with the right check string and a positive length are
						// handled, and only they refresh the heartbeat time.
						if (mRecPackageHead.getPacketVerify().equals(APackageHeader.VERIFY) && mcontentLength > 0) {
							int cmd = mRecPackageHead.getPacketCommand();
							dealPackageBodyMsg(mDataInputStream, cmd, mcontentLength);

							mLastSendTime = System.currentTimeMillis();

						}
					}
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Reads exactly len body bytes, decodes them as UTF-8 and posts a Message whose what is the
	 * command. For unknown commands the body is read and then ignored.
	 */
	public void dealPackageBodyMsg(DataInputStream dataInputStream, int cmd, int len) {
		try {
			if (dataInputStream != null) {
				byte[] content = readBody(dataInputStream, len);
				String objstr = new String(content, "UTF-8");
				LogManager.d("dealPackageBodyMsag cmd:" + cmd + ",len:" + len);
				switch (cmd) {
                case 1://注册
                    // Registration passes the client's IP, the fixed port 9095 and the raw body.
                    String ip = mSocket.getInetAddress().getHostAddress();
                    Message msg = mHandler.obtainMessage(cmd);
                    Bundle b = new Bundle();
                    b.putString("ip", ip);
                    b.putInt("port", 9095);
                    b.putString("data", objstr);
                    msg.setData(b);
                    mHandler.sendMessage(msg);
                    break;
                case 4://卸载
                    Message Umsg = mHandler.obtainMessage(cmd);
                    Bundle ba = new Bundle();
                    ba.putString("data", objstr);
                    Umsg.setData(ba);
                    mHandler.sendMessage(Umsg);
                    break;
                case 9://人工手动注册
                    String newip = mSocket.getInetAddress().getHostAddress();
                    Message newmsg = mHandler.obtainMessage(cmd);
                    Bundle newb = new Bundle();
                    newb.putString("ip", newip);
                    newb.putInt("port", 9095);
                    newb.putString("data", objstr);
                    // Manual registration also carries mPort, the key ApServerSocket uses for this
                    // connection.
                    newb.putInt("serverport", mPort);
                    newmsg.setData(newb);
                    mHandler.sendMessage(newmsg);
                    break;
                case 5:
                    Message Gmsg = mHandler.obtainMessage(cmd);
                    mHandler.sendMessage(Gmsg);
                    break;
                case 6://断开连接
                    Message Dmsg = mHandler.obtainMessage(cmd);
                    Bundle b2 = new Bundle();
                    b2.putString("data", objstr);
                    Dmsg.setData(b2);
                    mHandler.sendMessage(Dmsg);
					// On disconnect the Handler is told first, then the socket is closed, which
					// ends the run loop.
					this.close();
                    break;
                case 16://得到手机上的安装包的路径
                    Message pathmsg = mHandler.obtainMessage(cmd);
                    Bundle path = new Bundle();
                    JSONObject json;
                    try {
                        // If the body is not valid JSON, the message is still sent, carrying only
                        // serverport and no path.
                        json = new JSONObject(objstr);
                        path.putString("path", json.optString("path"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    path.putInt("serverport", mPort);
                    LogManager.d(" 10 path:" + path);
                    pathmsg.setData(path);
                    mHandler.sendMessage(pathmsg);

                default:
                    break;
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Copies exactly len bytes through a buffer of at most 512 KiB. It loops because read can
	 * return fewer bytes than asked; for example, len 1,200,000 takes at least three reads
	 * (524,288 + 524,288 + 151,424). If the stream ends early, it throws EOFException.
	 */
	private static byte[] readBody(DataInputStream in, int len) throws IOException {
		byte[] buffer = new byte[Math.min(len, BYTE_LENGTH)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
		int remaining = len;
		while (remaining > 0) {
			int count = in.read(buffer, 0, Math.min(remaining, buffer.length));
			if (count == -1) {
				throw new EOFException();
			}
			out.write(buffer, 0, count);
			remaining -= count;
		}
		return out.toByteArray();
	}

	/**
	 * Starts a send only when nothing is in flight; SendMsg clears mCacheObject when it is done
	 * with the item.
	 */
	private void CheckMsg() { //获取消息队列中的第一个消息
		if (mMsgQueue != null) {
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
	public void SendMsg() {
		
		// A null item, or one without a header, is taken off the queue so it cannot block later
		// items.
		mMsgItem = (MsgItem) mCacheObject;
        if (mMsgItem == null) {
            mMsgQueue.remove(mCacheObject);
            mCacheObject = null;
            return;
        }
		mPackageHead = mMsgItem.getPackageHead();

		if (mPackageHead == null || mPackageHead.getHead() == null) {
			mMsgQueue.remove(mCacheObject);
			mCacheObject = null;
			return;
		}

        mBody = mMsgItem.getPackageBody();//得到包的正文
        bodyByte = null;
        // A null or empty body means only the header is written.
        if (mBody != null && mBody.length() > 0) {
            try {
                bodyByte = mBody.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }
		mHead = mPackageHead.getHead();

		// With no output stream the item stays queued and is tried again on the next CheckMsg.
		if (mDataOutputStream != null) {

			try {
				if (mHead != null) {
					mDataOutputStream.write(mHead);
				}

				if (bodyByte != null) {
					mDataOutputStream.write(bodyByte);
				}

				// File bytes follow the body in chunks of up to 512 KiB; the header length counts
				// only the body bytes set in addData.
				if (mMsgItem.isSendFile()) {
					FileInputStream fileInput = new FileInputStream(mMsgItem.getFilePath());
					try {
					byte[] buffer = new byte[BYTE_LENGTH];
					while (true) {
						int size = fileInput.read(buffer, 0, BYTE_LENGTH);
						if (size == -1) {
							break;
						}
						mDataOutputStream.write(buffer, 0, size);
					}
					LogManager.e(">>>>send file:" + mMsgItem.getFilePath());
					} finally {
						fileInput.close();
					}
				}
				LogManager.d(">>>>> baseclient sendmsg cmd:" + mPackageHead.getPacketCommand() + ",mBody" + mBody);
				mDataOutputStream.flush();
			} catch (Exception e) {
				// Any write or file error broadcasts a lost connection and closes the socket.
				WriteSocketException();
			} finally {
				// The item is removed whether or not the write worked, so a failed message is not
				// sent again.
				mMsgQueue.remove(mCacheObject);
				mCacheObject = null;
			}
		} else {
			mCacheObject = null;
		}
	}
	
	private void WriteSocketException() {
		LogManager.d("WriteSocketException:");
		Intent intent = new Intent(Constant.BORADCAST_AP_LOST_CONNECTION);
		mContext.sendBroadcast(intent);
		close();
	}
	
	/**
	 * Synchronized so callers on other threads queue one item at a time; the run loop sends it
	 * later. The header length is the body's UTF-8 byte count, so a 2-character Chinese string
	 * gives 6.
	 */
	public synchronized void addData(short cmd, String content, String filePath) {

		if (mMsgQueue != null) {
			MsgItem msgItem;
			try {
				APackageHeader packageHead = new APackageHeader(cmd, content.getBytes("UTF-8").length);
				// A file is attached only for command 3 with a non-blank path; otherwise filePath
				// is ignored.
				if (cmd == 3 && !StringUtils.isBlank(filePath)) { //需要发送文件
					msgItem = new MsgItem(packageHead, content, filePath);
				} else {
					msgItem = new MsgItem(packageHead, content);
				}
				LogManager.d("sendfile msgItem:" + msgItem.getPackageHead());
				mMsgQueue.add(msgItem);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 处理socket接连异常
	 */
	public void dealFailMsag(Exception exception) {
		String error = null;
		if (exception != null) {
			error = exception.getMessage();
		}
		LogManager.e("======连接出现错误========：" + error);
		closeAndRemove();
	}
	
	/**
	 * Besides closing, this drops the connection from the server's map under mPort.
	 */
	public void closeAndRemove() {
		close();
		if (mServerSocketThread != null) {
			mServerSocketThread.remove(mPort);
		}
	}
	
	public void close() {
		// Clearing the flag stops the loop, and closing the socket makes any blocked read or write
		// on it fail.
		mState = false;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
