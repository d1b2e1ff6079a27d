/*
 * Runs one device-side session over a connected socket, exchanging framed messages with the
 * desktop host. Each frame has an 8-byte header: a 2-character tag ("FH"), a short command at
 * offset 2 and an int payload length at offset 4. run() loops, calling checkMessage() to send at
 * most one queued frame (or to queue a heartbeat) and then xRecvNew() to read and dispatch one
 * incoming frame. Replies are never written directly: dealMsg and its helpers queue them through
 * addData. Every failure is reported to the handler as DirtStartService.MSG_DISCONNECT, with a
 * distinct arg1 code identifying where it happened.
 */
package com.renvanex.firemarket.connect.usb;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.renvanex.firemarket.MarketApplication;
import com.renvanex.firemarket.comm.PreferenceUtil;
import com.renvanex.firemarket.comm.ShellUtils;
import com.renvanex.firemarket.comm.StringUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.connect.wifi.MsgQueue;
import com.renvanex.firemarket.connect.wifi.SocketMsgDealUtil;
import com.renvanex.firemarket.model.DirtStartService;
import com.renvanex.firemarket.service.MarketService;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.util.MsgUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通信传输的线程
 * 
 */
public class SocketThread implements Runnable {

	private DataInputStream dis;
	private DataOutputStream dos;
	private Socket socket;
	private Context context;
	private Handler mHandle;
	/**
	 * Byte count last returned by available(); it keeps its value between calls.
	 */
	int length = 0;
	private MsgQueue mMsgQueue;
	/**
	 * Loop flag for run(); set true at start, cleared by stop() or by a failed write in
	 * checkMessage.
	 */
	private boolean mState = false;
	/**
	 * Head of the queue as seen by the latest checkMessage call.
	 */
	private Object mCurObject = null;
	/**
	 * Item currently being written; while it is non-null, checkMessage picks up no other item.
	 */
	private Object mCacheObject = null;
	private byte[] mContentByte;
	/**
	 * Number of send attempts, used only for logging.
	 */
	private int count = 0;
	/**
	 * Installed packages gathered for a full app-list request (command 2 with a blank payload).
	 */
	List<PackageInfo> packageInfos;
	// 定义一个默认的字节数组来接受数据包中的信息
	byte[] buffer;

	/**
	 * Payload of the most recently read frame.
	 */
	byte[] recvbuffer;

	/**
	 * Streams are not opened here; run() opens them, so sendMsg and checkMessage can only write
	 * after run() has started.
	 */
	public SocketThread(Socket client, Handler hanlder, Context context) {
		socket = client;
		this.context = context;
		this.mHandle = hanlder;
		mMsgQueue = new MsgQueue();
	}

	/**
	 * Clears the loop flag so run() exits at its next check, then closes the streams and the
	 * socket.
	 */
	public void stop() {
		mState = false;
		initPara();
	}

	/**
	 * 向上位机发送数据
	 * 
	 * @param content
	 */
	public void sendMsg(byte[] content) {
		// Writes immediately, bypassing the queue. Before run() has opened dos, the write throws,
		// which is reported as arg1 12.
		try {
			if (content != null && content.length > 0) {
				dos.write(content, 0, content.length);
				dos.flush();
			}
		} catch (Exception e) {
			LogManager.e("失败:");
			e.printStackTrace();
			// 通知主线程，链接断开以重新开启
			Message msg = mHandle.obtainMessage(DirtStartService.MSG_DISCONNECT);
			msg.arg1 = 12;
			mHandle.sendMessage(msg);
		}
	}

	/**
	 * 添加数据
	 * 
	 * @param object
	 */
	public synchronized void addData(Object object) {

		// Synchronized on this instance, as xRecvNew is; items are sent later, one per loop pass,
		// by checkMessage.
		if (mMsgQueue != null) {
			mMsgQueue.add(object);
		}
	}

	/**
	 * 处理上位机发送的命令
	 * 
	 * @param cmd
	 * @param content
	 */
	public void dealMsg(short cmd, byte[] content) {
		// Any received command counts as activity, which postpones the 5-second heartbeat in
		// checkMessage.
		mLastSendTime = System.currentTimeMillis();
		switch (cmd) {
		// Handshake reply. When conn_devices names a different device UUID, another device holds
		// the host: flag it once and stop. Otherwise clear the flag and report completion.
		case 1:// 上位机状态 需要继续连接
			// todo 判断是否连接上的Android设备
			try {
				String str = new String(content, "UTF-8");
				JSONObject jsonObject = new JSONObject(str);
				if (!jsonObject.isNull("conn_devices")) {

					String id = jsonObject.getString("conn_devices");
					if (!id.equals(Utils.getUUID(context).toString())) {

						if (!PreferenceUtil.getInstance(context)
								.getBoolean("connectexist", false)) {
							PreferenceUtil.getInstance(context).setPrefrence(
									"connectexist", true);
							// The connectexist preference guards this message, so it is sent only
							// on the first mismatch until a matching handshake clears the flag.
							mHandle.sendEmptyMessage(DirtStartService.MSG_CONNECT_EXISTS);
						}
						LogManager.e("=====================已经连接了 需要断开");
						// Leaves the switch, so computeName is not set and MSG_CONNECT_COMPLETE is
						// not sent.
						break;// 在连接上
					}
					PreferenceUtil.getInstance(context).setPrefrence(
							"connectexist", false);
				}

				LogManager.e("====================连接成功");

				// A missing "name" key throws a JSONException, which is caught below, so no
				// completion message is sent.
				DirtStartService.computeName = jsonObject.getString("name");
				mHandle.sendEmptyMessage(DirtStartService.MSG_CONNECT_COMPLETE);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case 2:// "获取应用列表"
			String str;
			try {
				str = new String(content, "UTF-8");
				// A blank payload requests every app. A JSON payload with pack_name requests that
				// one app, and a blank pack_name produces nothing.
				if (!StringUtils.isBlank(str)) {
					JSONObject jsonObject = new JSONObject(str);
					String packname = jsonObject.getString("pack_name");
					if (!StringUtils.isBlank(packname)) {
						getPackageInfo(packname);
					}
				} else {
					packageInfos = Utils.getLocalApkInfosWifiConnect(context);
					getPackageInfo();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;

		case 24:// "电量监控"
			// Battery query (command 24), answered with command 25 carrying
			// MarketService.mCurPower.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("elec_percent", MarketService.mCurPower);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			addData(MsgUtils.sendPackage(jsonObject.toString(), (short) 25));
			break;
		}
	}

	/**
	 * Builds one command-3 frame for a single package. The frame includes the icon bytes and is
	 * marked single=1, count=1, cur=0. An unknown package name is reported as arg1 6, a JSON
	 * failure as 7 and any other failure as 8.
	 */
	private void getPackageInfo(String packname) {
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(packname, 0);
			JSONObject obj = new JSONObject();
			JSONObject data = new JSONObject();
			String name = StringUtils.replaceBlank(packageInfo.applicationInfo.loadLabel(packageManager).toString());
			obj.put("name", name);
			obj.put("pack_name", packageInfo.packageName);
			obj.put("ver_code", packageInfo.versionCode);
			obj.put("ver_name", packageInfo.versionName);
			obj.put("icon", MsgUtils.drawableToByte(packageInfo.applicationInfo.loadIcon(packageManager)));
			obj.put("signMd5", Utils.getSingInfo(context, packageInfo.packageName));
			int issys = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 1 : 0;
			// location is 1 when the app is installed on external storage and 0 otherwise.
			if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
				obj.put("location", 1);
			} else {
				obj.put("location", 0);
			}
			// 获取apk文件大小
			String fileDir = packageInfo.applicationInfo.sourceDir;
			File file = new File(fileDir);
			// Size of the APK file at sourceDir, in bytes.
			long size = file.length();
			obj.put("size", size);
			obj.put("dataapk", fileDir);
			File f = SocketMsgDealUtil.getAppDataFile(packageInfo.packageName);
			if (f != null && f.exists()) {
				// 获取data文件大小
				obj.put("isHasData", 1);
				obj.put("dataSize", f.length());
				obj.put("dataName", f.getName());
				obj.put("dataPath", f.getAbsolutePath());
			} else {
				obj.put("isHasData", 0);
				obj.put("dataSize", 0);
				obj.put("dataName", "");
				obj.put("dataPath", "");
			}
			obj.put("isSys", issys);
			LogManager.d("packageInfo:" + obj.toString());

			data.put("single", 1);
			data.put("count", 1);
			data.put("cur", 0);
			data.put("data", obj);
			addData(MsgUtils.sendPackage(data.toString(), (short) 3));
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			// 通知主线程，链接断开以重新开启
			Message msg = mHandle.obtainMessage(DirtStartService.MSG_DISCONNECT);
			msg.arg1 = 6;
			mHandle.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
			// 通知主线程，链接断开以重新开启
			Message msg = mHandle.obtainMessage(DirtStartService.MSG_DISCONNECT);
			msg.arg1 = 7;
			mHandle.sendMessage(msg);
		} catch (Exception e) {
			e.printStackTrace();
			// 通知主线程，链接断开以重新开启
			Message msg = mHandle.obtainMessage(DirtStartService.MSG_DISCONNECT);
			msg.arg1 = 8;
			mHandle.sendMessage(msg);
		}
	}

	/**
	 * Queues one command-3 frame per package in packageInfos, with an empty icon. The first
	 * exception abandons the rest of the list: arg1 4 for JSON errors, 5 for anything else.
	 */
	private void getPackageInfo() {
		PackageManager packageManager = context.getPackageManager();
		try {
			for (int i = 0; i < packageInfos.size(); i++) {

				JSONObject data = new JSONObject();
				PackageInfo packageInfo = packageInfos.get(i);
				JSONObject obj = new JSONObject();
				String name = StringUtils.replaceBlank(packageInfo.applicationInfo.loadLabel(packageManager).toString());
				obj.put("name", name);
				String packagename = packageInfo.packageName;
				// This app is skipped, but count stays the full list size and cur the raw index.
				// For 10 packages with this app at index 3, nine frames go out with count 10 and
				// cur values 0, 1, 2, 4 … 9.
				if (packagename
						.equals(MarketApplication.mApp.getApplicationInfo().packageName)) { // 跳过本应用
					continue;
				}
				obj.put("pack_name", packageInfo.packageName);
				obj.put("ver_code", packageInfo.versionCode);
				obj.put("ver_name", packageInfo.versionName);
				// Overwritten just below, because put replaces an existing key with 1 or 0.
				obj.put("isSys", false);
				obj.put("signMd5", Utils.getSingInfo(context, packageInfo.packageName));
				obj.put("icon", "");
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					obj.put("isSys", 1);
				} else {
					obj.put("isSys", 0);
				}
				// 用来描述是安装在内部存储还是外存储
				if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
					obj.put("location", 1);
				} else {
					obj.put("location", 0);
				}
				// 获取apk文件大小
				String fileDir = packageInfo.applicationInfo.sourceDir;
				File file = new File(fileDir);
				long size = file.length();
				obj.put("size", size);
				obj.put("dataapk", fileDir);
				File f = SocketMsgDealUtil.getAppDataFile(packageInfo.packageName);
				if (f != null && f.exists()) {
					// 获取data文件大小
					obj.put("isHasData", 1);
					obj.put("dataSize", f.length());
					obj.put("dataName", f.getName());
					obj.put("dataPath", f.getAbsolutePath());
				} else {
					obj.put("isHasData", 0);
					obj.put("dataSize", 0);
					obj.put("dataName", "");
					obj.put("dataPath", "");
				}
				data.put("count", packageInfos.size());
				data.put("cur", i);
				data.put("data", obj);
				LogManager.e("getPackageInfo:" + obj.toString());
				addData(MsgUtils.sendPackage(data.toString(), (short) 3));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// 通知主线程，链接断开以重新开启
			Message msg = mHandle.obtainMessage(DirtStartService.MSG_DISCONNECT);
			msg.arg1 = 4;
			mHandle.sendMessage(msg);
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			Message msg = mHandle.obtainMessage(DirtStartService.MSG_DISCONNECT);
			msg.arg1 = 5;
			mHandle.sendMessage(msg);
			e.printStackTrace();
		}
	}

	public synchronized void xRecvNew() {

		// available() does not block, so this call returns quickly when there is too little data.
		try {
			if (dis != null)
				length = dis.available();
		} catch (Exception e) {
			e.printStackTrace();
			// 通知主线程，链接断开以重新开启
			Message msg = mHandle.obtainMessage(DirtStartService.MSG_DISCONNECT);
			msg.arg1 = 13;
			mHandle.sendMessage(msg);
			return;
		}
		// A count of -1 is treated as a closed link: report arg1 14 and pause 50 ms.
		if (length == -1) {
			Message msg1 = mHandle.obtainMessage(DirtStartService.MSG_DISCONNECT);
			msg1.arg1 = 14;
			mHandle.sendMessage(msg1);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else if (length < 8) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else {
			try {
				buffer = new byte[8];
				try {
					if (dis != null)
						dis.read(buffer);
				} catch (Exception e) {
					e.printStackTrace();
					// 通知主线程，链接断开以重新开启
					Message msg = mHandle.obtainMessage(DirtStartService.MSG_DISCONNECT);
					msg.arg1 = 15;
					mHandle.sendMessage(msg);
					return;
				}

				// Header layout: bytes 0–1 are the tag, 2–3 the command, 4–7 the payload length.
				String header = MsgUtils.getStringFromPack(buffer, 2, 0);
				short cmd = MsgUtils.getShortFromPack(buffer, 2);
				int len = MsgUtils.getIntFromPack(buffer, 4);
				// 判断数据包的大小
				if (len < 0)
					return;

				// Only frames tagged FH have their payload read and dispatched.
				if (header.equals("FH")) {
					try {
						// Reads with the 5-second socket timeout, so a stalled sender raises an
						// exception reported as arg1 16. With no stream, a zero-filled array of
						// the requested length is used instead.
						recvbuffer = dis != null ? readPayload(dis, len) : new byte[len];
					} catch (Exception e) {
						e.printStackTrace();
						// 通知主线程，链接断开以重新开启
						Message msg = mHandle.obtainMessage(DirtStartService.MSG_DISCONNECT);
						msg.arg1 = 16;
						mHandle.sendMessage(msg);
						return;
					}
					byte[] content = new byte[len];
					System.arraycopy(recvbuffer, 0, content, 0, len);
					dealMsg(cmd, content);
				}
			} catch (Exception e) {
				// 通知主线程，链接断开以重新开启
				Message msg = mHandle.obtainMessage(DirtStartService.MSG_DISCONNECT);
				msg.arg1 = 17;
				mHandle.sendMessage(msg);
				e.printStackTrace();
			}
		}
	}

	private byte[] readPayload(DataInputStream in, int len) throws IOException {
		// Reads exactly len bytes in chunks of at most 8192 bytes. For len 20000, the reads are up
		// to 8192, 8192 and 3616 bytes. A len of 0 returns an empty array without reading, and end
		// of stream before completion throws EOFException.
		byte[] chunk = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * 获取上位机要的手机信息
	 * 
	 * @return
	 */
	private byte[] getSystemInfo() {
		// Builds the command-1 introduction frame that run() queues first. A JSONException stops
		// filling the object, but whatever was added so far is still sent.
		ByteArrayOutputStream boutput = new ByteArrayOutputStream();
		JSONObject obj = new JSONObject();
		try {
			// Stays empty if this app's own package lookup fails.
			String appVersion = "";
			try {
				PackageManager packageManager = context.getPackageManager();
				PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
				int versionNum = packInfo.versionCode;
				appVersion = versionNum + "";
			} catch (NameNotFoundException e) {
			}
			obj.put("version", appVersion);
			String brand = Build.BRAND;
			String model = Build.MODEL;
			String name;
			// Avoids repeating the brand: brand "Foo" with model "Foo X1" gives "Foo X1", and with
			// model "X1" it gives "Foo X1" too.
			if (model.toLowerCase().indexOf(brand.toLowerCase()) > -1) {
				name = model;
			} else {
				name = brand + " " + model;
			}
			obj.put("elec_percent", MarketService.mCurPower);
			obj.put("name", name);
			obj.put("phone_uid", Utils.getUUID(context).toString());
			obj.put("hassdcard", ExistSDCard());
			// conn_devices is included only when MarketService reports a Wi-Fi connection state of
			// 1.
			if (MarketService.getWifiConnectState() == 1)
				obj.put("conn_devices", MarketService.mPcID);
			// The screen size is sent as "widthxheight" in pixels of the default display, for
			// example "1080x1920".
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager WM = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = WM.getDefaultDisplay();
			display.getMetrics(dm);
			int height = dm.heightPixels;
			int width = dm.widthPixels;
			obj.put("screen_size", width + "x" + height);
			obj.put("storage", SocketMsgDealUtil.createMemoryInfo(context));
			obj.put("is_root", ShellUtils.is_root() ? 1 : 0);
			obj.put("ext_info", SocketMsgDealUtil.createMobileInfo(context, brand, name, width + "x" + height, ShellUtils.is_root(), Utils.getPhoneIp(context)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return MsgUtils.sendPackage(obj.toString(), (short) 1);
	}

	// 判断SDcard存不存在
	private int ExistSDCard() {
		// Returns 1 only when external storage is in the mounted state.
		if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			return 1;
		} else
			return 0;
	}

	private void initPara() {
		// Closes the output stream, the input stream and then the socket, nulling each. An
		// exception skips the remaining closes and is reported as arg1 9.
		try {
			if (dos != null) {
				dos.close();
				dos = null;
			}
			if (dis != null) {
				dis.close();
				dis = null;
			}

			if (socket != null) {
				socket.close();
				socket = null;
			}
		} catch (Exception e) {
		 
			Message msg = mHandle.obtainMessage(DirtStartService.MSG_DISCONNECT);
			msg.arg1 = 9;
			mHandle.sendMessage(msg);
			e.printStackTrace();
		}
	}

	/**
	 * Last activity time: set when run() starts, when any command arrives and after every send
	 * attempt.
	 */
	private long mLastSendTime;// 上一次发送消息的时间
	@Override
	public void run() {
		try {
			mState = true;
			// Blocking reads give up after 5 seconds, matching the heartbeat interval.
			socket.setSoTimeout(5 * 1000);
			mLastSendTime = System.currentTimeMillis();
			// The queue is empty at this point, so the system-info frame queued next is the item
			// the first checkMessage call sends.
			dis = new DataInputStream(socket.getInputStream());
			dos = new DataOutputStream(socket.getOutputStream());
			// 首次连接了手机端告诉 上位机现在的信息
			addData(getSystemInfo());
			while (mState) {
				// Disconnects are mostly detected through failed reads and writes, whose handlers
				// report the error and return to this loop.
				if (socket == null || !socket.isConnected()) {
					// 通知主线程，链接断开以重新开启
					Message msg = mHandle.obtainMessage(DirtStartService.MSG_DISCONNECT);
					msg.arg1 = 10;
					mHandle.sendMessage(msg);
					return;
				}
				checkMessage();
				xRecvNew();
			}
		} catch (Exception e) {
			// 通知主线程，链接断开以重新开启
			Message msg = mHandle.obtainMessage(DirtStartService.MSG_DISCONNECT);
			msg.arg1 = 10;
			mHandle.sendMessage(msg);
			e.printStackTrace();
		}
	}

	/**
	 * The heartbeat is the text "Hello" as command 4, queued when more than 5 seconds pass with no
	 * send and no received command.
	 */
	public void checkMessage() {
		// 上次发送消息距离现在超过5s 发送一条心跳数据止停连接断开
		if(System.currentTimeMillis() - mLastSendTime > 5*1000){
			addData(MsgUtils.sendPackage("Hello", (short)4));
		}
		if (mMsgQueue != null) {
			mCurObject = mMsgQueue.getFirst();
		}
		if (mCurObject != null && mCacheObject == null) {
			mCacheObject = mCurObject;
			// addData accepts any Object, but this cast requires byte[]; anything else throws out
			// to run(), which reports arg1 10.
			mContentByte = (byte[]) mCacheObject;
			if (mContentByte == null) {
				mMsgQueue.remove(mCacheObject);
				mCacheObject = null;
				return;
			}
			if (dos != null) {
				try {
					count++;
					LogManager.e("发送 :" + count);
					dos.write(mContentByte, 0, mContentByte.length);
					dos.flush();
					// Any successful write counts as connection completion, unless a completion is
					// already recorded or another device holds the host.
					if (!DirtStartService.isConnected && !PreferenceUtil.getInstance(context).getBoolean("connectexist", false)) {
						mHandle.sendEmptyMessage(DirtStartService.MSG_CONNECT_COMPLETE);
					}
				} catch (Exception e) {
					// 通知主线程，链接断开以重新开启
					Message msg = mHandle.obtainMessage(DirtStartService.MSG_DISCONNECT);
					msg.arg1 = 9;
					mHandle.sendMessage(msg);
					// Ends the run loop after a failed write.
					mState = false;
				} finally {
					// The item is removed whether or not the write succeeded, so a failed frame is
					// dropped, not retried.
					mMsgQueue.remove(mCacheObject);
					mCacheObject = null;
					mLastSendTime = System.currentTimeMillis();
				}
			} else {
				// With no output stream yet, the item stays queued and the next call tries it
				// again.
				mCacheObject = null;
			}
		}
	}
}
