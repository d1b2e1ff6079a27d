/*
 * Sends one file to a peer. run opens a SendClientSocket and queues a CMD_SEND_FILE packet that
 * describes the file and carries its path. The socket's success and error callbacks become Handler
 * messages whose obj is the file path, with the reconnect flag choosing the RE_ variant of each
 * FastService code. Either callback closes the client.
 */
package com.renvanex.firemarket.connect.wifiap;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.service.FastService;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SendFileThead implements Runnable {
	private Context mContext;
	private String mIp;
	private SendFile mSendFile;
	private SendClientSocket mClientThread;
	private Handler mHandler;
	private int mPort;
	private boolean mState;
	private boolean mReconnctState;

	public SendFileThead(Context context, SendFile sendFile, String ip,
			int port, boolean reconnctState, Handler handler) {
		mIp = ip;
		mPort = port;
		mContext = context;
		mSendFile = sendFile;
		mHandler = handler;
		mReconnctState = reconnctState;
	}

	@Override
	public void run() {
		// Connecting happens inside this constructor; if it fails, error() runs before
		// mClientThread is assigned, so its close() does nothing and the else branch below then
		// posts the no-connection code as well.
		mClientThread = new SendClientSocket(mContext, mIp, mPort, new SocketStateCallBackListen() {
			
			@Override
			public void success() {
				if (mReconnctState){
					sendHandler(FastService.RE_SUCESSFULL, mSendFile.getmFilePath());
				}else{
					sendHandler(FastService.SUCESSFULL, mSendFile.getmFilePath());
				}
				close();
			}
			
			@Override
			public void error() {
				if (mReconnctState){
					sendHandler(FastService.RE_ERROR, mSendFile.getmFilePath());
				}else{
					sendHandler(FastService.ERROR, mSendFile.getmFilePath());
				}
				close();
			}
		});
		if (mClientThread.getSocketState()) {
			sendTrueFile(mSendFile,mClientThread);
		} else {
			if (mReconnctState){
				sendHandler(FastService.RE_ERROR_NOCONECT, mSendFile.getmFilePath());
			}else{
				sendHandler(FastService.ERROR_NOCONECT, mSendFile.getmFilePath());
			}
		}
	}
	
	public void close() {
		if (mClientThread != null) {
			mClientThread.close();
			mClientThread = null;
		}
	}
	
	public void sendHandler(int code, String data){
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = code;
			msg.obj = data;
			mHandler.sendMessage(msg);
		}
	}
	
	public void sendTrueFile(SendFile _mSendFile, SendClientSocket mClientThread) {

		try {
			JSONObject data = new JSONObject();
			String _path = _mSendFile.getmFilePath();
			// result is 1 only for a non-empty path to an existing file of more than 0 bytes, else
			// 0; the path is still attached below, so a missing file makes the sender fail to open
			// it and report error().
			if (_path != null && _path.length() > 0) {
				File _file = new File(_path);
				if (_file.exists()) {
					if (_file.length() > 0) {
						data.put("result", 1);
					} else {
						data.put("result", 0);
					}
				} else {
					data.put("result", 0);
				}
			} else {
				data.put("result", 0);
			}
			data.put("istry",
					_mSendFile.isTry() ? 1 : 0);
			data.put("filename", _mSendFile.getmFileName());
			data.put("filepath", _path);
			data.put("size", _mSendFile.getmFileSize());
			data.put("type", _mSendFile.getmType());
			// No end marker is queued here; the connection ends when success() or error() calls
			// close().
			mClientThread.addData((short) Constant.CMD_SEND_FILE, data.toString(),
					_mSendFile.getmFilePath());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public interface SocketStateCallBackListen{
		public void success();
		public void error();
	}
}
