/*
 * Serves one PC connection over a socket: run opens the streams and loops, each pass reading a
 * fixed-size PackageHead, checking its verify field, reading a JSON body of the head's length and
 * dispatching on the command to a handler that replies with a head plus UTF-8 body. Most handlers
 * end with sleepAndClose, which waits 200 ms, closes the socket and removes this connection from
 * ServerSocketThread by port, so a connection usually carries one request. Install is the
 * exception: it leaves the connection open, and the stored mCommand makes later passes hand the
 * stream to SocketMsgDealUtil.receiveSocketFile. Any I/O or parse failure ends in dealFailMsag,
 * which closes and removes the same way.
 */
package com.renvanex.firemarket.connect.wifi;

import android.content.Context;
import android.content.Intent;

import com.renvanex.firemarket.comm.ShellUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.dao.Dao;
import com.renvanex.firemarket.service.MarketService;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientSocketThread implements Runnable  {
	/**
	 * Chunk size in bytes used by sendFile when copying a file to the socket.
	 */
	private static final int BYTE_LENGTH = 4096;
	private Context mContext;
	private Socket mSocket;
	private ServerSocketThread mServerSocketThread;
	/**
	 * Loop flag for run; close clears it so the read loop stops after the current pass.
	 */
	private boolean mState;
	private int mPort;
	private DataOutputStream mDataOutputStream;
	private DataInputStream mDataInputStream;
	/**
	 * Command of the last received head; it is kept between passes, so after CmdReqInstall every
	 * later pass with enough buffered data goes to the file receiver instead of the head parser.
	 */
	private Command mCommand;
	private final static int THREAD_STOP_TIME = 50;
	/**
	 * 4 × 50 = 200 ms pause in sleepAndClose, letting the last reply go out before the socket
	 * closes.
	 */
	private final static int THREAD_CLOSE_TIME = 4 * THREAD_STOP_TIME;
	/**
	 * Holds the packet most recently built by createSocketParameter.
	 */
	private SocketParameter mSocketParameter;
	/**
	 * Install metadata saved by reqInstallMessage and passed to receiveSocketFile on later passes.
	 */
	private String mPackName, mAppid;
	private Dao mDao;
	private String mMd5;
	private int mFileSize;
	private boolean mIsRoot;
	private String mPcid;
	/**
	 * Set only in the constructor, so once more than WAIT_TIME (10 000 ms) has passed,
	 * dealReceiveMsag sends an urgent-data probe on every pass.
	 */
	private long mLastTime;
	private final static int WAIT_TIME = 10 * 1000;

	/**
	 * Width and height go into the handshake reply and, with depth, into screenshots; isRoot is
	 * forwarded to the install file receiver, and pcid is the only PC id the heartbeat accepts.
	 */
	public ClientSocketThread(Socket socket, ServerSocketThread serverSocketThread, int port, boolean isRoot, String pcid, Context context,int width, int height,int deep) {
		mPort = port;
		this.mSocket = socket;
		this.mServerSocketThread = serverSocketThread;
		this.mContext = context;
		mIsRoot = isRoot;
		mPcid = pcid;
		mLastTime = System.currentTimeMillis();
		mWidth = width;
		mHeight = height;
		mDeepth = deep;
	}


	private int mWidth,mHeight,mDeepth;
	@Override
	public void run() {
		// Set when run starts; any handler may clear it through close.
		mState = true;
		try {
			mDataOutputStream = new DataOutputStream(mSocket.getOutputStream());
			mDataInputStream = new DataInputStream(mSocket.getInputStream());
			// Each pass handles at most one packet or waits 50 ms; the loop ends once close sets
			// mState to false.
			while (mState) {
				dealReceiveMsag(mDataInputStream);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Failing to open the streams closes the socket and removes this connection.
			dealFailMsag(e);
		}
	}

	/**
	 * 处理socket的信息
	 * 
	 * @param dataInputStream
	 */
	public void dealReceiveMsag(DataInputStream dataInputStream) {
		if (null != dataInputStream) {
			if (System.currentTimeMillis() - mLastTime > WAIT_TIME) {
				// 发送心跳看有没有断开
				sendHeart();
			}

			try {
				// available() counts bytes readable without blocking, so a head is read only once
				// a whole one is buffered; after an install request, this same check gates handing
				// the stream to receiveSocketFile.
				int length = mDataInputStream.available();
				if (length == -1) {
					dealFailMsag(new Exception("read length is -1"));
				} else if (length < PackageHead.HEAD_LENGTH) {
					// 数据不足一个包头时稍等
					try {
						// The 50 ms sleep keeps the loop from spinning while the PC is still
						// sending.
						Thread.sleep(THREAD_STOP_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else if (mCommand == Command.CmdReqInstall) {
					// 在接收到安装应用指令后收到
					SocketMsgDealUtil.receiveSocketFile(mContext, this, mPackName, mFileSize, mMd5, mAppid, mIsRoot);
				} else {
					//读取包头
					byte[] buffer = new byte[PackageHead.HEAD_LENGTH];
					// Relies on available() above having reported at least HEAD_LENGTH buffered
					// bytes.
					mDataInputStream.read(buffer);
					PackageHead packageHead = new PackageHead(buffer);
					// A head whose verify field is not exactly "FH" closes the connection without
					// any reply.
					if ("FH".equals(packageHead.getPacketVerify())) {
						// 包头校验通过
						dealPackageBodyMsag(mDataInputStream, packageHead);
					} else {
						// 包头校验不通过
						dealFailMsag(new Exception(mPort+"\t Verify message is error"));
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				dealFailMsag(e);
			}
		} else {
			// A null stream closes the connection like any other failure.
			dealFailMsag(new NullPointerException("DataInputStream  is  null"));
		}
	}

	/**
	 * 处理socket的包体
	 * 
	 * @param dataInputStream
	 * @param packageHead
	 */
	public void dealPackageBodyMsag(DataInputStream dataInputStream, PackageHead packageHead) {
		// 命令字
		mCommand = Command.valueOf(packageHead.getPacketCommand());
		// json 类型的包体
		JSONObject jsonObject = readContent(dataInputStream, packageHead.getPacketLength());

		// A body that fails to read or parse has already closed the connection inside readContent,
		// so nothing is dispatched.
		if (null != jsonObject) {
			// mCommand is set before readContent so its log line names the command; commands with
			// no case are read and ignored, leaving the connection open.
			switch (mCommand) {
			case CmdHandShake:
				// 握手
				handShake(jsonObject);
				break;
			case CmdReqPackagesInfo:
				// 请求应用列表信息
				reqPackagesInfo(jsonObject);
				break;
			case CmdReqHeart:
				// 请求心跳包
				reqHeartMessage(jsonObject);
				break;
			case CmdReqMove:
				// 请求移动应用至SD
				reqMoveMessage(jsonObject);
				break;
			case CmdReqUnInstall:
				// 请求卸载应用
				reqUnInstallMessage(jsonObject);
				break;
			case CmdReqPull:
				// 接收文件
				reqPullMessage(jsonObject);
				break;
			case CmdReqInstall:
				// 安装应用
				LogManager.e("安装");
				// reqInstallMessage replies but does not close, because the file bytes follow on
				// this same connection.
				reqInstallMessage(jsonObject);
				break;
			case CmdReqElecPercent:
				// 回应电量
				reqElecPercent();
				break;
			case CmdReqDisconnect:
				// 请求断开连接
				sendDisconnectMessage();
				break;
			case CmdReqScreenshot:
				// 截图片
				respScreenshotTs();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 接收心跳包
	 * 
	 * @param jsonObject
	 */
	public void reqHeartMessage(JSONObject jsonObject) {
		try {
			// getString throws if either key is missing, which closes the connection through
			// dealFailMsag.
			String pcid = jsonObject.getString("pcid");
			String pcname = jsonObject.getString("name");
			// Only the PC id given at construction is accepted; any other id gets "reject", which
			// closes the connection via sleepAndClose, then a broadcast is sent before returning.
			if(pcid!=null && pcid.equals(mPcid)){
				//保存当前连接的PC名称
				MarketService.setPcName(pcname);
			}else{
				//不是同一PCID不允许连接
				sendHeartBackMessage("reject");
				mContext.sendBroadcast(new Intent("com.bianfng.firefly.wifi.connect.init"));
				return;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			dealFailMsag(e);
		}
		// The accepting reply also closes the connection after the 200 ms pause.
		sendHeartBackMessage("yes");
	}

	/**
	 * 回应当前电池的电量
	 */
	public void reqElecPercent() {
		// The battery level from MarketService.mCurPower is turned into a string and wrapped by
		// getReturnJson; this reply does not close the connection.
		String content = SocketMsgDealUtil.getReturnJson(MarketService.mCurPower + "");
		sendMessage(createSocketParameter(25, content));

	}

	/**
	 * 请求截图
	 * 
	 */
	public void respScreenshotTs() {

		// Without root no capture is tried, and the reply carries the localized no-root message.
		if (!ShellUtils.is_root()) {
			String content = SocketMsgDealUtil.getReturnJson(mContext.getString(R.string.shot_no_root_message));
			sendMessage(createSocketParameter(23, content));
		} else {
			// The capture uses the screen size and depth given at construction and returns a file
			// path.
			String filepath = SocketMsgDealUtil.getShotBitmap(mContext,mWidth,mHeight,mDeepth);
			File file = new File(filepath);
			// A missing or empty capture file gets the error reply and is deleted.
			if (file.exists() && file.length() != 0) {
				if (SocketMsgDealUtil.imageIsVisiable(file)) {
					// The descriptor goes first with command 23, then sendFile streams the image
					// bytes, deletes the file and closes the connection.
					String content = SocketMsgDealUtil.createShotFileMessag(file);
					sendMessage(createSocketParameter(23, content));
					sendFile(file, true,null);
				} else {
					String content = SocketMsgDealUtil.getReturnJson(mContext.getString(R.string.shot_image_error_message));
					sendMessage(createSocketParameter(23, content));
				}
			} else {
				String content = SocketMsgDealUtil.getReturnJson(mContext.getString(R.string.shot_image_error_message));
				sendMessage(createSocketParameter(23, content));
				file.delete();
			}
		}
	}

	/**
	 * 返回心跳包的信息
	 * 
	 * @param type
	 */
	public void sendHeartBackMessage(String type) {
		String content = SocketMsgDealUtil.getReturnJson(type);
		// Command 5 carries every heartbeat reply; a failed write has already closed the
		// connection, so sleepAndClose does nothing then.
		boolean state = sendMessage(createSocketParameter(5, content));
		sleepAndClose(state);
	}
	
	/**
	 * 读取 JSON类型的包体
	 * 
	 * @param dataInputStream
	 * @param length
	 * @return
	 */
	public JSONObject readContent(DataInputStream dataInputStream, int length) {
		JSONObject jsonObject = null;
		try {
			// length comes straight from the head; a negative or huge value throws or raises
			// OutOfMemoryError, both caught below and handled as a connection failure.
			byte[] recvbuffer = new byte[length];
			// readFully blocks until exactly length bytes arrive, or throws if the stream ends
			// first.
			dataInputStream.readFully(recvbuffer);
			// Bytes are decoded with the platform default charset, while replies are encoded as
			// UTF-8.
			jsonObject = new JSONObject(new String(recvbuffer));
			LogManager.e(mPort+"\t 收到的消息：命令："+mCommand.toString()+" \t  包体："+jsonObject.toString());
		} catch (Exception e) {
			e.printStackTrace();
			jsonObject = null;
			dealFailMsag(e);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			jsonObject = null;
			dealFailMsag(new Exception(e));
		}
		return jsonObject;
	}

	/**
	 * 处理认证信息
	 * 
	 * @param jsonObject
	 */
	public void handShake(JSONObject jsonObject) {
		// The request body is not inspected; every handshake gets the phone info reply.
		sendHandShakeMessage();
	}

	/**
	 * 移动程序
	 * 
	 * @param jsonObject
	 */
	public void reqMoveMessage(JSONObject jsonObject) {
		try {
			//获取到包名
			String packName = jsonObject.getString("pname");
			// The value is unused, but a missing "movesd" key throws and closes the connection.
			jsonObject.getInt("movesd");
			if (null != packName && packName.length() > 0) {
				// With no SD card the error reply is sent and the connection stays open.
				if (!Utils.iSdCardExist()) {
					// SD卡不存-回传
					String content = SocketMsgDealUtil.getReturnJson(mContext.getString(R.string.sd_not_error));
					sendMessage(createSocketParameter(7, content));
				} else {
					// 需要用户确认-回传
					String content = SocketMsgDealUtil.getReturnJson("need_confirm");
					sendMessage(createSocketParameter(7, content));
					// The app info screen is opened for the user, and "yes" follows at once
					// without waiting for the user's choice, then the connection closes.
					Utils.openAPKInfo(mContext, packName);
					content = SocketMsgDealUtil.getReturnJson("yes");
					boolean state = sendMessage(createSocketParameter(7, content));
					sleepAndClose(state);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			dealFailMsag(e);
		}
	}
	

	/**
	 * 安装应用
	 * 
	 * @param jsonObject
	 */
	public void reqInstallMessage(JSONObject jsonObject) {
		try {
			// All four keys are required; a missing one throws before any reply, closing the
			// connection.
			mPackName = jsonObject.getString("pname");
			mMd5 = jsonObject.getString("fmd5");
			mFileSize = jsonObject.getInt("fsize");
			mAppid = jsonObject.getString("appid");

			String content = SocketMsgDealUtil.dealReceiveFileInfo(mFileSize);
			sendMessage(createSocketParameter(19, content));

			// 保存包名插入数据库
			if (null == mDao) {
				mDao = new Dao(mContext);
			}
			// Records the pending install with the fixed status value 11.
			mDao.insertAppInfo(mPackName, mFileSize, mAppid, 11);

		} catch (Exception e) {
			e.printStackTrace();
			dealFailMsag(e);
		}
	}

	/**
	 * 卸载应用
	 * 
	 * @param jsonObject
	 */
	public void reqUnInstallMessage(JSONObject jsonObject) {
		try {
			// 60 000 ms is the wait announced to the PC in the need_confirm reply.
			int waitTime = 60 * 1000;
			// 获取到包名
			String packName = jsonObject.getString("pname");
			if (null != packName && packName.length() > 0) {
				String content = SocketMsgDealUtil.getReturnInstallJson("need_confirm", true, waitTime);
				sendMessage(createSocketParameter(9, content));

				Utils.UninstallApk(mContext, packName);
				int curTime = 0;
				// Polls every 5 000 ms up to 10 × 5 000 = 50 000 ms, so at most ten polls before
				// timing out.
				int spaceTime = 5 * 1000;
				// 经过50秒之后还没返回值那么则是失败的
				while (curTime < 10 * spaceTime) {
					try {
						Thread.sleep(spaceTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Once the installer UI is no longer in front, a package still present means
					// the user cancelled; otherwise it was removed.
					if (!SocketMsgDealUtil.isPackageInstallOnForeground(mContext)) {
						if (SocketMsgDealUtil.isExitPackageApp(mContext, packName)) {
							LogManager.e("卸载  取消");
							content = SocketMsgDealUtil.getReturnJson(mContext.getString(R.string.wifi_uninstall_cancel_error));
						} else {
							LogManager.e("卸载  成功");
							content = SocketMsgDealUtil.getReturnJson("yes");
						}

						boolean state = sendMessage(createSocketParameter(9, content));
						sleepAndClose(state);
						break;
					} else if (SocketMsgDealUtil.isExitPackageApp(mContext, packName)) {
						curTime += spaceTime;
						continue;
					} else {
						// Installer still in front but the package already gone counts as success.
						LogManager.e("卸载  成功");
						content = SocketMsgDealUtil.getReturnJson("yes");
						boolean state = sendMessage(createSocketParameter(9, content));
						sleepAndClose(state);
						break;
					}

				}
				// Reached with curTime at 50 000 only after ten polls; every break above leaves
				// curTime below that.
				if (curTime >= 10 * spaceTime) {
					LogManager.e("卸载  超时");
					content = SocketMsgDealUtil.getReturnJson(mContext.getString(R.string.wifi_uninstall_timeout_error));
					boolean state = sendMessage(createSocketParameter(9, content));
					sleepAndClose(state);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			dealFailMsag(e);
		}
	}

	/**
	 * 请求已被安装应用信息
	 * 
	 * @param jsonObject
	 */
	public void reqPackagesInfo(JSONObject jsonObject) {
		try {
			// This handler reads "pack_name", while the other handlers read "pname".
			String packName = jsonObject.getString("pack_name");
			if (null != packName && packName.length() > 0) {
				// The two reserved names differ only in the boolean passed to getPackageInfoList;
				// the callback forwards each chunk and closes after the one marked as the end.
				if (packName.equals("mpa_get_all_list")) {
					// 获取全部的数据
					SocketMsgDealUtil.getPackageInfoList(mContext, false, new SocketMsgDealUtil.MessageCallback() {

						@Override
						public void message(String contetn, boolean isEnd) {
							sendReqPackagesInfoMessage(contetn, isEnd);
						}
					});
				} else if (packName.equals("mpa_get_all_icon")) {
					// 获取全部的图标
					SocketMsgDealUtil.getPackageInfoList(mContext, true, new SocketMsgDealUtil.MessageCallback() {

						@Override
						public void message(String contetn, boolean isEnd) {
							sendReqPackagesInfoMessage(contetn, isEnd);
						}
					});
				} else if (packName.indexOf(";") != -1) {
					// 获取指定的多个包名
					String[] p = packName.split(";");
					int length = p.length;
					String content;
					for (int i = 0; i < length; i++) {
						content = SocketMsgDealUtil.getPackageInfoByPackageName(mContext, p[i], i, length);
						// the connection closes after the last one
						sendReqPackagesInfoMessage(content, i == length - 1);
					}
				} else {
					// 获取指定的包名
					String content = SocketMsgDealUtil.getPackageInfoByPackageName(mContext, packName);
					sendReqPackagesInfoMessage(content, true);
				}
			} else {
				// An empty name closes the connection without a reply.
				dealFailMsag(new Exception("packName is null"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			dealFailMsag(e);
		}
	}

	/**
	 * 拿文件
	 * 
	 * @param jsonObject
	 */
	public void reqPullMessage(JSONObject jsonObject) {
		try {
			String packName = jsonObject.getString("pname");
			if (null != packName && packName.length() > 0) {
				// The path must exist on disk; otherwise the connection closes without a reply.
				String pathDir = Utils.getProgramPathByPackageName(mContext, packName);
				File sourceFile = new File(pathDir);
				if (sourceFile.exists()) {
					File dataFile = SocketMsgDealUtil.getAppDataFile(packName);
					// The command 17 descriptor precedes the raw bytes of the program file and,
					// when present, the app's data file.
					String content = SocketMsgDealUtil.createFileMessag(sourceFile,packName,dataFile);
					sendMessage(createSocketParameter(17, content));
					// isDelete is false so the program file is kept.
					sendFile(sourceFile, false,dataFile);
				} else {
					dealFailMsag(new Exception("sourceFile is null"));
				}
			} else {
				dealFailMsag(new Exception("packName is null"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			dealFailMsag(e);
		}
	}

	/**
	 * 发送文件流
	 * 
	 * @param file
	 * @param isDelete
	 * @param dataFile
	 */
	public void sendFile(File file, boolean isDelete,File dataFile) {
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			byte[] buffer = new byte[BYTE_LENGTH];
			int size;
			// Bytes are copied in 4096-byte chunks and carry no head of their own.
			while ((size = fileInputStream.read(buffer)) != -1) {
				mDataOutputStream.write(buffer, 0, size);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			dealFailMsag(e);
		}catch (IOException e) {
			e.printStackTrace();
			dealFailMsag(e);
		}finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Deletion runs in finally, so a temporary file such as a screenshot is removed even
			// when the copy fails.
			if (isDelete) {
				file.delete();
			}
		}
		// The data file is sent by recursing with no further file, so the connection closes only
		// after the last file.
		if(dataFile!=null && dataFile.exists()){
			sendFile(dataFile, false, null);
		}else{
			sleepAndClose(true);
		}
	}


	/**
	 * 当失败的时候
	 * @param exception
	 */
	public void dealFailMsag(Exception exception) {
		// The message is fetched but not logged; the only effect is closing and removing the
		// connection.
		if (null!=exception) {
			exception.getMessage();
		}
		closeAndRemove();
	}
	
	/**
	 * 返回包体的信息
	 * 
	 * @param contetn
	 */
	public void sendReqPackagesInfoMessage(String contetn, boolean isEnd) {
		// Command 3 carries each package info chunk; the connection closes only after the chunk
		// marked as the end, and only if its write succeeded.
		boolean state = sendMessage(createSocketParameter(3, contetn));
		if (isEnd) {
			sleepAndClose(state);
		}
	}

	/**
	 * 发送握手信息
	 */
	public void sendHandShakeMessage() {
		String phoneInfo = SocketMsgDealUtil.localPhoneInfo(mContext, null,mWidth,mHeight);
		LogManager.e("发送握手："+phoneInfo);
		// The handshake reply is command 1, and the connection closes after it.
		boolean state = sendMessage(createSocketParameter(1, phoneInfo));
		sleepAndClose(state);
	}
	
	/**
	 * 发送断开连接
	 */
	public void sendDisconnectMessage() {
		String message = SocketMsgDealUtil.getDisconnectMessage(mPcid);
		sendMessage(createSocketParameter(21, message));
		// Closes right after the reply, skipping the 200 ms pause of sleepAndClose, then
		// broadcasts with the extra "isclearn" set to true.
		closeAndRemove();
		Intent intent = new Intent("com.bianfng.firefly.wifi.connect.init");
		intent.putExtra("isclearn", true);
		mContext.sendBroadcast(intent);
	}

	/**
	 * 创建包
	 * 
	 * @param command
	 * @param packageBody
	 * @return
	 */
	public SocketParameter createSocketParameter(int command, String packageBody) {
		//包体末尾添加\0
		packageBody = new StringBuilder(String.valueOf(packageBody)).append("\0").toString();
		// A null body becomes "null\0", since String.valueOf turns null into "null".
		PackageHead packageHead = new PackageHead();
		packageHead.setPacketCommand(command);
		try {
			// The length counts UTF-8 bytes of the body with its terminator: "{}" gives "{}\0" of
			// 3 bytes, and each Chinese character adds 3 bytes, not 1.
			packageHead.setPacketLength(packageBody.getBytes("UTF-8").length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			dealFailMsag(e);
		}
		mSocketParameter = new SocketParameter(packageHead, packageBody);
		return mSocketParameter;
	}

	/**
	 * 发送数据包体
	 * 
	 * @param socketParameter
	 * @return
	 */
	public boolean sendMessage(SocketParameter socketParameter) {
		// Head and body are written separately without a flush; any exception closes the
		// connection and returns false, which callers pass to sleepAndClose.
		boolean state =false;
		try {
			PackageHead packageHead = socketParameter.getPackageHead();
			mDataOutputStream.write(packageHead.getHead());
			String content = socketParameter.getPackageBody();
			if (null!=content &&content.length() > 0) {
				mDataOutputStream.write(content.getBytes("UTF-8"));
			}
			state=true;
		} catch (Exception e) {
			e.printStackTrace();
			dealFailMsag(e);
		}
		return state;
	}

	/**
	 * 发送心跳包
	 */
	public void sendHeart() {
		try {
			if (mSocket != null) {
				// sendUrgentData writes one byte of TCP urgent data; a broken connection throws,
				// which closes and removes this connection.
				mSocket.sendUrgentData(0);
			} else {
				dealFailMsag(new NullPointerException());
			}
		} catch (Exception e) {
			dealFailMsag(e);
		}
	}

	/**
	 * 延迟时间并关闭当前连接
	 * @param state
	 */
	public void sleepAndClose(boolean state) {
		// False means the write already failed and dealFailMsag has closed the connection, so
		// nothing more is done.
		if(state){
			try {
				Thread.sleep(THREAD_CLOSE_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			closeAndRemove();
		}
	}
	
	
	public int getPort() {
		return mPort;
	}
	
	/**
	 * 关闭Socket连接
	 */
	public void close() {
		// Clearing mState ends run's loop after the current pass.
		mState = false;
		if (mSocket != null) {
			try {
				mSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 关闭并移除
	 */
	public void closeAndRemove() {
		close();
		if (null != mServerSocketThread) {
			// Removal uses mPort, the port given at construction.
			mServerSocketThread.remove(mPort);
		}
	}

	/**
	 * 获取socket状态
	 * 
	 * @return
	 */
	public boolean getSocketState() {
		// True only while the loop flag is set and the socket is bound and not closed.
		return mState && mSocket.isBound() && !mSocket.isClosed();
	}

	public Socket getSocket() {
		return mSocket;
	}

	public DataInputStream getDataInputStream() {
		return mDataInputStream;
	}

	public DataOutputStream getDataOutputStream() {
		return mDataOutputStream;
	}

}
