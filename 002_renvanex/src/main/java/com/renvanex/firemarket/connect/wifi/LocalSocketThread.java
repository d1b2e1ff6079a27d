package com.renvanex.firemarket.connect.wifi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.renvanex.firemarket.service.MarketService;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalSocketThread extends Thread{

	private DataOutputStream mDos;

	private boolean mState;

	private InetSocketAddress mInetSocketAddress;

	private Socket mSocket;

	private static final int PORT = 47346;

	private static final int TIME_OUT = 5000;

	private Context mContext;

	private DataInputStream mDis;

	private static final int THREAD_STOP_TIME = 50;

	private static final int RECEIVE_MESSAGE_TIME_OUT = 20000;

	private String mIp;

	private String mPcid;

	private boolean mIsClose = false;
	
	private Handler mHandler;
	
	private int mWidth;
	private int mHeight;
	
	private int mAuto;
	
	private int mDeepth;

	private long mLastTime;

	public LocalSocketThread(Context context, String ip,String pcid,boolean close,Handler handler,int auto,int width,int height,int deep) {
		this.mContext = context;
		this.mIp = ip;
		this.mPcid = pcid; 
		this.mIsClose = close;
		this.mHandler = handler;
		this.mAuto = auto;
		this.mWidth = width;
		this.mHeight = height;
		this.mDeepth = deep;
		connectPcServer();
	}

	//============== 连接服务器================
	public void connectPcServer() {
		try {
			mSocket = new Socket(); 
			mInetSocketAddress = new InetSocketAddress(mIp,PORT);
			mSocket.connect(mInetSocketAddress, 5000);//set timeout connect.after 5s, timeout
			LogManager.e("=========开始连接PC  ==IP:"+mIp+"\t PORT :"+PORT);
			if(mSocket.isConnected()) {
				LogManager.e("=========连接成功");
				mDos = new DataOutputStream(mSocket.getOutputStream());
				mDis = new DataInputStream(mSocket.getInputStream());
				mState = true;
				mLastTime = System.currentTimeMillis();
				
				this.start();
				if(mIsClose) {
					sendDisconnectMessage();
				} else {
					sendHandMessage();
				}
				mLastTime = System.currentTimeMillis();
			} else {
				dealFailMsag(new Exception("连接失败"));
			}

		} catch (UnknownHostException e) {
			e.printStackTrace();
			dealFailMsag(e);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			dealFailMsag(e);
		} catch (IOException e) {
			e.printStackTrace();
			dealFailMsag(e);
		} catch (Exception e) {
			e.printStackTrace();
			dealFailMsag(e);
		}
	}

	//=============读取数据==================
	public void run() {
		try {
			while (mState) {
				dealReceiveMsag(mDis);
			}
		} catch (Exception e) {
			e.printStackTrace();
			dealFailMsag(e);
		}
	}
	public JSONObject readContent(DataInputStream dataInputStream, int length) {
		JSONObject jsonObject = null;
		try {
			if (length < 0) {
				throw new IOException("invalid content length: " + length);
			}
			byte[] recvbuffer = readBytes(dataInputStream, length);
			jsonObject = new JSONObject(new String(recvbuffer));
			LogManager.e("收到的消息："+jsonObject.toString());
		}catch (Exception e) {
			e.printStackTrace();
			dealFailMsag(e);
			LogManager.e("收到的消息 ： null");
			jsonObject = null;
		}
		return jsonObject;
	}

	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n == -1) {
				throw new EOFException();
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	public void dealReceiveMsag(DataInputStream dataInputStream) {
		if (dataInputStream == null) {
	
			dealFailMsag(new NullPointerException("DataInputStream  is  null"));

		} else {

			try {
				int length = dataInputStream.available();
				if (length == -1) {
					dealFailMsag(new Exception("read length is -1"));

				} else if (length > 0 && length < PackageHead.HEAD_LENGTH) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					byte[] head = new byte[PackageHead.HEAD_LENGTH];
					dataInputStream.readFully(head);
					PackageHead phead = new PackageHead(head);
					String ss = phead.getPacketVerify();
					if ("FH".equals(ss)) {
						dealPackageBodyMsag(dataInputStream, phead);
					} else {
						dealFailMsag(new Exception("Verify message is error"));

					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				if (mState) {
					dealFailMsag(e);
				}
			}
		}
	}

	//========================消息分类处理==================
	public void dealPackageBodyMsag(DataInputStream dataInputStream,
			PackageHead phead) {
		Command cmd = Command.valueOf(phead.getPacketCommand());
		JSONObject jsonObject = readContent(dataInputStream, phead.getPacketLength());
		LogManager.e("收到消息："+jsonObject);
		if (cmd == Command.CmdHandShake) {
			if (jsonObject!=null) {
				String result = null;
				try {
					result = jsonObject.getJSONObject("data").getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
					dealFailMsag(new Exception("content is null"));
				}
				if(result!=null && result.equals("yes")) {
					mHandler.sendEmptyMessageDelayed(MarketService.CONNECY_FLAG,  10000);
					this.close();
				} else if(result!=null && result.toLowerCase().equals("reject")) {
					dealFailMsag(new Exception(mContext.getString(R.string.wifi_connect_error)),true);
					this.close();
				} else {
					dealFailMsag(new Exception("content is null"));
				}
			} else if (mState) {
				dealFailMsag(new Exception("content is null"));
			}

		} else if ((cmd == Command.CmdRespDisconnect)) {//是否关闭
			Intent intent = new Intent("com.bianfng.firefly.wifi.connect.init");
			intent.putExtra("isclearn", true);
			mContext.sendBroadcast(intent);
			close();
		}

	}

	public void sendHandMessage() {
		String hand = null;
		hand = SocketMsgDealUtil.localPhoneInfo(mContext,mPcid,mAuto,mWidth,mHeight)+"\u0000";
		LogManager.e("发送的握手消息："+hand);
		PackageHead head = new PackageHead();
		head.setPacketCommand(Command.CmdHandShake.ordinal());
		try {
			head.setPacketLength(hand.getBytes("UTF-8").length);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			mDos.write(head.getHead());
			mDos.write(hand.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			dealFailMsag(e);
		}
		LogManager.e("发送消息 握手");
	}
	
	public void sendDisconnectMessage() {
		String hand = null;
		hand = SocketMsgDealUtil.getDisconnectMessage(mPcid)+"\u0000";
		PackageHead head = new PackageHead();
		head.setPacketCommand(20);
		try {
			head.setPacketLength(hand.getBytes("UTF-8").length);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		try {
			mDos.write(head.getHead());
			mDos.write(hand.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
			dealFailMsag(e);
		}
		LogManager.e("发送消息 关闭");
	}
	
	public void dealFailMsag(Exception e,final boolean ishow) {
		String text = "";
		if(e!=null) {
			text =e.getMessage();
		}
		if(!mIsClose) {
			Message msg = new Message();
			msg.what = MarketService.CONNECY_FLAG;
			msg.arg1 = mAuto;
			mHandler.sendMessageDelayed(msg, 0);
		}
		close(); 
	}
	
	public void dealFailMsag(Exception e) {
		dealFailMsag(e,false);
	}
	
	public void close() {
		mState = false;
		try {
			mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if(mDis != null) {
			try {
				mDis.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if(mDos != null) {
			try {
				mDos.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}

}
