/*
 * Keeps one TCP connection from the phone to a PC-side server and runs as a thread that both sends
 * queued messages and parses framed replies on that socket. Any thread, including worker threads
 * started by the handlers, can queue a SocketParameter with addData. The run loop takes the head
 * of MsgQueue, writes its package head, optional connect head and body, then removes it. Incoming
 * bytes collect in mOutputstream until a complete "B!"-marked frame is present, and dealMsg then
 * hands its Command to a handler that replies through addData. A PC is accepted only after a
 * handshake whose pcid matches MarketService.mPcID, and later requests carrying any other pcid get
 * a "reject" reply.
 */
package com.renvanex.firemarket.connect.wifi;

import android.content.Context;
import android.content.Intent;

import com.renvanex.firemarket.comm.ShellUtils;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.model.DirtStartService;
import com.renvanex.firemarket.service.MarketService;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects in the constructor; a successful first connect() starts this thread itself, so callers
 * must not call start() again.
 */
public class MarketSocketThread extends Thread {
	/**
	 * 连接端口号
	 */
	public static final int PORT = 42368;
	/**
	 * Replaced on every connect(), which closes the previous socket first.
	 */
	private Socket mSocket = null;
	private InetSocketAddress mInteSocketAddress = null;
	private DataInputStream mDataInputStream = null;
	private DataOutputStream mDataOutStream = null;
	/**
	 * Overwritten by the constructor argument before connect() runs.
	 */
	private String mIp = "10.241.95.22";
	/**
	 * After more than COUNT failed reconnect attempts, the wait between attempts grows from
	 * DISCONNECTTIME to DISCONNECTTIMELONG.
	 */
	public static final int COUNT = 20;
	/**连接超时*/
	public final static int TIMEOUT = 5000;// 5s
	/**
	 * Set by connect(): 0 when the host cannot be resolved, 1 on connect timeout, 2 on any other
	 * failure or while connecting, 3 once connected.
	 */
	private int mSocketSign = 2; // 标示连接的状态
	/**
	 * 线程状态
	 */
	private boolean mState = false;
	/**
	 * 请求队列
	 */
	private Object mCurObject = null;
	/**
	 * The message currently being written; while it is non-null, run() takes no new entry from the
	 * queue.
	 */
	private Object mCacheObject = null;
	private MsgQueue mMsgQueue;
	/**
	 * 每次接收到的消息
	 */
	private SocketParameter mSocketParameter = null;

	private String mBody = "";
	/**
	 * mDefaultByte is set to the two bytes of "B!" in run() and is the frame marker searched for
	 * in received data.
	 */
	private byte[] mHead;
	private byte[] mDefaultByte;

	private PackageHead mPackageHead;
	private Command mCommand;
	private AnalysisHead mAnalysisHead;
	private ConnectPackageHead mConnectPackageHead;
	/**
	 * Receive accumulator: holds bytes read but not yet consumed as a frame, including a partial
	 * frame; reset on send failure and after a reconnect.
	 */
	private ByteArrayOutputStream mOutputstream = new ByteArrayOutputStream();
	private Context mContext;
	/**
	 * Counts reconnect attempts since the last successful connect(), which resets it to 0.
	 */
	private int mReconnectCount;
	//有一些中断要立刻处理
	private boolean mInterimThreadState;
	/**
	 * Time of the last reconnect attempt; it starts at 0, so the first attempt after a failure
	 * happens immediately.
	 */
	private long reconnectTime;
	private int mTask;
	/**保存上一次发送消息的时间*/
	private long mLastSendTime;
	/**发送心跳的时间*/
	public final static int HEARTTIME = 30 * 1000;
	/**超时10s*/
	public final static int DISCONNECTTIME = 10 * 1000;
	/**pc长连接超时*/
	public final static int PC_WIFI_CONNECT_TIME =4 * HEARTTIME/3;
	/**超时close 60s*/
	public final static int DISCONNECTTIMELONG = 60 * 1000;
	/**
	 * Set only by an accepted handshake and cleared by disconnect, handshake rejection or PC
	 * heartbeat timeout; every request handler compares the incoming pcid with it.
	 */
	private String mPcid;
	/**
	 * True while a handshaken PC keeps sending heartbeats; checked against mLastReceivePcHeartTime
	 * in run().
	 */
	private boolean mPcWifiConnectState;
	/**PC无响应更新连接时间*/
	private long mLastReceivePcHeartTime;
	
	/**机器分辨率*/
	private int mWidth;
	private int mHeight;
	/**
	 * The width, height and depth are passed through to the screenshot capture and to the
	 * handshake reply.
	 */
	private int mDeepth;
	
	/**
	 * connect() runs here with the given IP, so the result is available through getSocketSign() as
	 * soon as the constructor returns.
	 */
	public MarketSocketThread(Context mContext, String mIp,int width, int height,int deep) {
		this.mContext = mContext;
		this.mIp = mIp;
		mMsgQueue = new MsgQueue();
		mSocketSign = connect();
		mWidth=width;
		mHeight=height;
		mDeepth=deep;
		LogManager.e("服务器IP：" + this.mIp);
	}

	public int connect() {
		// Starts in the generic-failure state so any path that does not reach a connected socket
		// reports 2.
		mSocketSign = 2;
		try {
			// Closes the old socket before a reconnect so its streams are not left open.
			if (mSocket != null) {
				try {
					mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mSocket = new Socket();
			mInteSocketAddress = new InetSocketAddress(mIp, PORT);
			// Blocks for up to TIMEOUT (5000 ms); a timeout lands in the SocketTimeoutException
			// branch and yields 1.
			mSocket.connect(mInteSocketAddress, TIMEOUT);
			if (mSocket.isConnected()) {
				mState = true;
				mDataOutStream = new DataOutputStream(mSocket.getOutputStream());
				mDataInputStream = new DataInputStream(mSocket.getInputStream());
				mSocketSign = 3;
				mReconnectCount = 0;
				LogManager.e(getId() + "\t  " + "连接成功");
				
				// On the first connect the thread is started here. When run() itself reconnects
				// (mInterimThreadState true), the thread is already running, so only the heartbeat
				// clock is restarted and the reconnect flag is cleared to resume normal sending.
				if (!mInterimThreadState) {
					this.start();
				} else {
					// 如果断开的时候是先start一个线程这就不用new 一个线程
					mLastSendTime = System.currentTimeMillis();
					// 中断标志改变
					mInterimThreadState = false;
				}
			} else {
				mSocketSign = 2;
			}
		} catch (UnknownHostException e) {
			LogManager.e("不能解析连接地址");
			mSocketSign = 0;
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			LogManager.e("连接超时，服务器未开放或IP错误");
			mSocketSign = 1;
			e.printStackTrace();
		} catch (IOException e) {
			LogManager.e("连接失败11");
			mSocketSign = 2;
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
			LogManager.e("连接失败22");
			mSocketSign = 2;
		}
		return mSocketSign;
	}

	/**
	 * socket的处理
	 */
	@Override
	public void run() {
		super.run();
		mLastSendTime = System.currentTimeMillis();
		// 用来保存总接收到的字节
		byte[] mBuffer = new byte[1024];
		mOutputstream.reset();
		mDefaultByte = "B!".getBytes();
		byte[] body = null;

		// The first queued message is a heartbeat, so it is the first thing written once the loop
		// starts.
		addData(SocketMsgDealUtil.createSocketParameter(mContext,
				null, 3000, SocketMsgDealUtil.createHeartMessage(mContext)));
		// Runs until dispose() or setState(false) clears mState; each iteration either tries to
		// reconnect or sends at most one message and then reads once.
		while (mState) {
			if (mInterimThreadState) {
				if (mInterimThreadState) {
					LogManager.e("===============重新连接");
					// 重连
					int spaceTime = DISCONNECTTIME;// 超时的时候延长测试时间
					if (mReconnectCount > COUNT) {
						spaceTime = DISCONNECTTIMELONG;
					}
					if (System.currentTimeMillis() - reconnectTime > spaceTime) {
						// 3 means connected; any partial frame from the old connection is dropped.
						if (connect() == 3) {
							mOutputstream.reset();
						} else {
							// Without any network the connect-init broadcast is sent and dispose()
							// ends the loop by clearing mState.
							if (!Utils.isNetWorkAvaiable(mContext)) {
								mContext.sendBroadcast(new Intent(
										"com.bianfng.firefly.wifi.connect.init"));
								dispose();
							}
							
							// Adds a fixed 10 s sleep after each failed attempt on top of the
							// spaceTime gap.
							try {
								Thread.sleep(DISCONNECTTIME);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						reconnectTime = System.currentTimeMillis();
						mReconnectCount++;
					}
				}
			} else {
				// mLastSendTime is refreshed after every write attempt, so any outgoing message
				// postpones the next heartbeat by another 30 s.
				if (System.currentTimeMillis() - mLastSendTime > HEARTTIME) {
					addData(SocketMsgDealUtil.createSocketParameter(mContext,
							null, 3000, SocketMsgDealUtil.createHeartMessage(mContext)));
					LogManager.e("生成心跳数据结束"+"mPcid"+this.getId()+ "\t  " +mPcid);
				}
				// PC_WIFI_CONNECT_TIME is 4 * 30000 / 3 = 40000 ms. If the last PC heartbeat came
				// at t=0, then at t=40001 the pcid is cleared and the connect-init broadcast is
				// sent.
				if(mPcWifiConnectState&&System.currentTimeMillis()-mLastReceivePcHeartTime>PC_WIFI_CONNECT_TIME){
					mPcWifiConnectState=false;
					mPcid=null;
					mContext.sendBroadcast(new Intent("com.bianfng.firefly.wifi.connect.init"));
					LogManager.e(Utils.parseStrTime() + "\t  "+"超时  "+"PCID设置为空");
				}

				// The head entry is removed only in the finally block after its write attempt, so
				// it stays in the queue while being sent.
				if (mMsgQueue != null) {
					mCurObject = mMsgQueue.getFirst();
				}
				if (mCurObject != null && mCacheObject == null) {
					mCacheObject = mCurObject;
					// Every object passed to addData must be a SocketParameter for this cast to
					// succeed.
					mSocketParameter = (SocketParameter) mCacheObject;
					// Null entries and, below, entries without a package head are removed unsent.
					if (mSocketParameter==null) {
						mMsgQueue.remove(mCacheObject);
						mCacheObject = null;
						// 如果请求参数为空
						continue;
					}
					mPackageHead = mSocketParameter.getPackageHead();
					mConnectPackageHead = mSocketParameter.getConnectPackageHead();
					if (mPackageHead == null || mPackageHead.getHead() == null) {
						mMsgQueue.remove(mCacheObject);
						mCacheObject = null;
						// 如果请求头为空
						continue;
					}
					// A non-empty text body is sent as UTF-8 and takes precedence; otherwise the
					// raw buffer is sent, which is how screenshot file chunks go out.
					mBody = mSocketParameter.getPackageBody();
					if (mBody != null && mBody.length() > 0) {
						try {
							body = mBody.getBytes("UTF-8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					} else {
						body = mSocketParameter.getBuffer();
					}
					mHead = mPackageHead.getHead();
					// Write order on the wire is package head, then connect head if present, then
					// body, followed by a single flush.
					if (mDataOutStream != null) {
						try {
							if (mHead != null) {
								mDataOutStream.write(mHead);
							}
							if (mConnectPackageHead != null
									&& mConnectPackageHead.getHead() != null) {
								mDataOutStream.write(mConnectPackageHead.getHead());
							}
							if (body != null) {
								mDataOutStream.write(body);
							}
							mDataOutStream.flush();

						} catch (Exception e) {
							LogManager.e("发送失败" + e.getMessage());
							
							mOutputstream.reset();

							if (!mInterimThreadState) {
								mInterimThreadState = true;
							}
						}finally{
							// The entry is removed even when the write failed, so a failed message
							// is not resent.
							mMsgQueue.remove(mCacheObject);
							mCacheObject = null;

							mLastSendTime = System.currentTimeMillis();
						}
					}
					else {
							//输出流不可用
							mCacheObject = null;
						}
				}
					// The receive step runs in every non-reconnect iteration, whether or not a
					// message was sent in it.
					try {
						// Checking available() keeps read() from blocking, so the loop can keep
						// serving the queue and the timers.
						if (mDataInputStream.available() > 0) {
							int length = mDataInputStream.read(mBuffer);
							if (length != -1) {
								mOutputstream
										.write(mBuffer,
												0,
												length < mBuffer.length ? length
														: mBuffer.length);
							}
						}
						// The whole accumulated buffer is copied and parsed again from the start
						// on every iteration.
						byte[] totalByte = mOutputstream.toByteArray();

						if (totalByte == null || totalByte.length == 0) {
							// 如果没有得到全部的数据
							try {
								// Nothing buffered: a 50 ms sleep, which also paces the loop when
								// idle.
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						// 判断消息头的验证
						int index = IndexOf(totalByte, mDefaultByte);
						//不包含有效头 继续取睡眠
						if (index == -1) {
							// 如果没有得到全部的数据
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						//重置消息对象
						mAnalysisHead = new AnalysisHead();
						// 大于8 说明包头信息已经获取到
						if (totalByte.length >= index + PackageHead.HEAD_LENGTH) {
							mPackageHead = new PackageHead(cutOut(totalByte,
									index, PackageHead.HEAD_LENGTH));
							// 如果记录的包长越totalByte的长度则说明包没有接收完毕
							int packageLength = mPackageHead
									.getPacketLength();
							if (mPackageHead.getPacketVerify().equals(
									"B!")) {
								// 如果包校验通过
								mCommand = Command.valueOf(mPackageHead
										.getPacketCommand());
								// packageLength covers the connect head plus payload, since the
								// payload is cut as packageLength minus
								// ConnectPackageHead.HEAD_LENGTH. Example: marker at 2 and
								// packageLength 40 need 2 + HEAD_LENGTH + 40 bytes; with fewer,
								// the loop simply reads again.
								if (totalByte.length >= index + PackageHead.HEAD_LENGTH + packageLength) {
									mConnectPackageHead = new ConnectPackageHead(
											cutOut(totalByte, index + PackageHead.HEAD_LENGTH, ConnectPackageHead.HEAD_LENGTH));
									byte[] reponseBuffer = cutOut(
											totalByte,
											index + PackageHead.HEAD_LENGTH + ConnectPackageHead.HEAD_LENGTH,
											packageLength-ConnectPackageHead.HEAD_LENGTH);
									// The buffer is then rebuilt from the bytes after this frame
									// only, so a second frame already received stays for the next
									// iteration and bytes before the marker are dropped.
									mCacheObject = null;
									mPackageHead = null;
									// 如果当前total的数据大于包的长度
									// 说明同时有两条数据
										mOutputstream.reset();

										// 判断数据正确性 重新记录下一条 从packageLength+8开始
										mOutputstream.write(
												totalByte,
												index + PackageHead.HEAD_LENGTH + packageLength,
												totalByte.length
														- index - PackageHead.HEAD_LENGTH
														- packageLength < 0 ? 0: totalByte.length
														- index - PackageHead.HEAD_LENGTH
														- packageLength);
									
									// Dispatch happens after the buffer is rebuilt; the payload is
									// decoded with the platform default charset.
									dealMsg(mCommand, mConnectPackageHead, new String(reponseBuffer));
								}
							} else {
								// 如果包验证没通过 返回错误
								LogManager.e("================================验证错误");
								// Reports a bad marker through dealFailMsag with task 0 and an
								// empty pcid.
								dealFailMsag(new Exception("验证失败"), 0, "");
							}
						} else {
							// 包头不完整时等待更多数据
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
					} catch (IOException e) {
						e.printStackTrace();
						LogManager.e("================22222222222222222111111111111111111111");

					}catch (Exception e) {
						e.printStackTrace();
						LogManager.e("================222222222cuw");

					}
			}
		}
	}
	

	/**
	 * 对返回信息的处理
	 * @param command
	 * @param connectPackageHead
	 * @param data
	 */
	public void dealMsg(Command command,ConnectPackageHead connectPackageHead,String data){
		// obj stays null when data is not valid JSON; only respHandShakeTs checks for null before
		// using it.
		JSONObject obj =null;
		//获取参数
		String pcid = connectPackageHead.getSource();
		int task = connectPackageHead.getTask();
		LogManager.e(Utils.parseStrTime() + "\t  "
				+ "线程标示:" + getId() + "\t pcid:" + pcid
				+ "\t 原mPcid:" + mPcid
				+ "  \t 命令:"
				+ command.toString() + "  \t长度:"
				+ connectPackageHead.getLength() + "\t内容:" + data);
		try {
			obj = new JSONObject(data);
		} catch (Exception e) {
			e.printStackTrace();
			
		}
		// Commands without a case are ignored, and CmdRespReportSelfTs is only logged.
		switch (command) {
		case CmdReqHeartTs:
			//接受pc 发的心跳数据 做判断 是否 与之前的pcid 一致 
			LogManager.e("pc发的心跳");
			reqHeartTs(task,  pcid);
			break;
		case CmdReqHandShakeTs:
			LogManager.e("握手");
			reqHandShakeTs( task,  pcid);
			break;
		case CmdRespHandShakeTs:
			//服务器的连接请求返回
			LogManager.e("握手返回");
			respHandShakeTs(obj,  task,  pcid);
			break;
		case CmdRespReportSelfTs:
			LogManager.e("请求活跃返回");
			break;
		case CmdReqPeerMobileConnToPCTs:
			LogManager.e("PC请求自动连接");
			dealAutoConnect(obj,  task,  pcid);
			break;
		case CmdReqPackagesInfoTs:
			LogManager.e("请求包信息\t");
			reqPackagesInfo(obj,  task,  pcid);
			break;
		case CmdReqMoveTs:
			LogManager.e("移动");
			reqMoveMessage(obj,  task,  pcid);
			break;
		case CmdReqUnInstallTs:
			LogManager.e("卸载\t\t");
			reqUnInstallMessage(obj,  task, pcid);
			break;
		case CmdReqInstallTs:
			LogManager.e("安装\t");
			reqInstallTs(obj,  task,  pcid);
			break;
		case CmdReqDisconnectTs:
			LogManager.e("请求断开\t");
			reqDisconnectTs(task, pcid);
			break;
		case CmdRespDisconnectTs:
			LogManager.e("断开返回");
			disconnectTs();
			break;
			
		case CmdReqScreenshotTs:
			LogManager.e("截图");
			respScreenshotTs(task, pcid);
			break;

		default:
			break;
		}
	}
	
	
	/**
	 * Capture needs root. It runs on its own thread so the socket loop is not blocked; every reply
	 * uses code 1511, with the file-info message queued before the file chunks.
	 */
	public void respScreenshotTs(final int task,final String pcid){
		//判断是否root 分辨率
		if (ShellUtils.is_root()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String filepath = SocketMsgDealUtil.getShotBitmap(mContext,mWidth,mHeight,mDeepth);
					LogManager.e("截图===============filepath："+filepath);
					//将文件传输给客户端
					final File f=new File(filepath);
					// A missing or empty file gets the error reply; a file that fails the image
					// check is deleted after the error reply.
					if (f.exists()&&f.length()!=0) {
						//验证图片是否可用
						
						if (SocketMsgDealUtil.imageIsVisiable(f)) {
							LogManager.e("截图===============发送文件信息");
							//传输文件信息
							String fileinfo = SocketMsgDealUtil.createShotFileMessag(f);
							addData(SocketMsgDealUtil.createSocketParameter(mContext,
									pcid, 1511, task, fileinfo));
							LogManager.e("截图===============文件信息:"+fileinfo);
							
							sendShotFile(task, pcid, filepath);
						}else {
							addData(SocketMsgDealUtil.createSocketParameter(mContext,
									pcid, 1511, task, SocketMsgDealUtil.getReturnJson(mContext.getString(R.string.shot_image_error_message))));
							f.delete();
						}
					}else {
						addData(SocketMsgDealUtil.createSocketParameter(mContext,
								pcid, 1511, task, SocketMsgDealUtil.getReturnJson(mContext.getString(R.string.shot_image_error_message))));
						LogManager.e("截图===============文件不存在：");
					}
				}
			}).start();
			
		}else {
			addData(SocketMsgDealUtil.createSocketParameter(mContext,
					pcid, 1511, task, SocketMsgDealUtil.getReturnJson(mContext.getString(R.string.shot_no_root_message))));
			LogManager.e("截图===============没有root");
		}
	}
	
	/**
	 * 发送文件信息
	 * @param task
	 * @param pcid
	 * @param filePath
	 */
	public void sendShotFile(int task ,String pcid ,String filePath) {
		// The file is sent in 10240-byte chunks, each queued as its own message.
		byte[] mBuffer = new byte[1024*10];
		int length =0;
		File f=null;
		FileInputStream fis=null;
		try {
			f = new File(filePath);
			fis=new FileInputStream(f);
			int temp=0;
			// Each read fills only the rest of the buffer, so a chunk is queued only when exactly
			// full. Example: a 25000-byte file gives two 10240-byte chunks and a 4520-byte tail.
			while ((temp=fis.read(mBuffer, length, mBuffer.length-length))!=-1) {
				length+=temp;
				if (length>=mBuffer.length) {
					LogManager.e("截图===============发送文件====");
					addData(SocketMsgDealUtil.createShotSocketParameter(mContext,
							pcid, 1511, task, mBuffer.clone()));
					mBuffer=new byte[1024*10];
					length=0;
				}
			}
			// The remaining partial chunk, if any, is copied to an exact-length array so no unused
			// buffer bytes are sent.
			if (length>0) {
				//发送文件尾
				ByteArrayOutputStream o=new ByteArrayOutputStream(length);
				o.write(mBuffer, 0, length);
				addData(SocketMsgDealUtil.createShotSocketParameter(mContext,
						pcid, 1511, task, o.toByteArray()));
				LogManager.e("截图===============最后文件信息:"+length+" \t  "+o.toByteArray().length);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The file is deleted once all chunks are queued; the chunks already hold their own
			// bytes.
			f.delete();
		}
	}
	
	/**
	 * 收到心跳数据
	 */
	public void reqHeartTs(int task, String pcid) {
		LogManager.e(Utils.parseStrTime() + "\t  "+"\u5fc31111111111\u8df3 "+task+"\t 新pcid:" + pcid
				+ "\t 原mPcid:" + mPcid);
		// Only a heartbeat from the handshaken pcid is answered "yes" and refreshes the 40 s PC
		// timeout; any other pcid, or none yet, gets "reject".
		if (pcid!=null&&mPcid!=null&&pcid.equals(mPcid)) {
			//返回数据
			addData(SocketMsgDealUtil.createSocketParameter(mContext,
					pcid, 500, task, SocketMsgDealUtil.getReturnJson("yes")));
			LogManager.e(Utils.parseStrTime() + "\t  "+"\u5fc322222222222\u8df3 "+task+"\t 新pcid:" + pcid
					+ "\t 原mPcid:" + mPcid);
			
			mPcWifiConnectState=true;
			mLastReceivePcHeartTime=System.currentTimeMillis();
			
		} else {
			LogManager.e(Utils.parseStrTime() + "\t  "+"心跳  PCID不对"+task+"\t 新pcid:" + pcid
					+ "\t 原mPcid:" + mPcid);
			//返回数据
			addData(SocketMsgDealUtil.createSocketParameter(mContext,
					pcid, 500, task, SocketMsgDealUtil.getReturnJson("reject")));
		}

	}
	/**
	 * 握手 发送序列号信息
	 * @param task
	 * @param pcid
	 */
	public void reqHandShakeTs(int task, String pcid) {
		LogManager.e(Utils.parseStrTime() + "\t  "+"握手信息:pcid="+pcid+" \t  mpicd = "+MarketService.mPcID);
		// MarketService.mPcID is the pcid this side expects. A match stores it in mPcid, which
		// gates all later requests, and starts the PC heartbeat timer.
		if (pcid!=null&&MarketService.mPcID!=null&&MarketService.mPcID.equals(pcid)) {
			//返回数据
			String info = SocketMsgDealUtil.localPhoneInfo(mContext,pcid,mWidth,mHeight);
			addData(SocketMsgDealUtil.createSocketParameter(mContext,
					pcid, 101, task, info));
			mPcid=pcid;
			LogManager.e(Utils.parseStrTime() + "\t  "+"握手信息复制:pcid="+pcid+" \t  mpicd = "+MarketService.mPcID);
			//发送连接成功
			mContext.sendBroadcast(new Intent("com.bianfng.firefly.wifi.connect.successfull"));
			
			mPcWifiConnectState=true;
			mLastReceivePcHeartTime=System.currentTimeMillis();
		} else {
			//返回数据
			addData(SocketMsgDealUtil.createSocketParameter(mContext,
					pcid, 101, task, SocketMsgDealUtil.getReturnJson("reject")));
			LogManager.e(Utils.parseStrTime() + "\t  "+"握手 PCID不对"+task+"\t 新pcid:" + pcid
					+ "\t 原mPcid:" + mPcid);
		}
	}
	

	/**
	 * Handles the PC's answer to a handshake sent from this side; only a data.result of "reject"
	 * has an effect, and a missing field leaves result null and is ignored.
	 */
	public void respHandShakeTs(JSONObject obj, int task, String pcid) {
		if (obj!=null) {
			String result =null;
			try {
				result = obj.getJSONObject("data").getString("result");
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (result!=null&&result.equals("reject")) {
				//连接失败重制
				LogManager.e("自己发送握手被拒绝"+"  PCID设置为空");
				mPcWifiConnectState=false;
				mPcid=null;
				mContext.sendBroadcast(new Intent("com.bianfng.firefly.wifi.connect.failed"));
			}
		}
	}

	/**
	 * Does not check the pcid. Replies "AlreadyConnected" when MarketService reports state 1 or 3,
	 * when DirtStartService.isConnected is set, or when a PC connection is active; otherwise it
	 * requires Wi-Fi.
	 */
	public void dealAutoConnect(JSONObject obj, int task, String pcid){
		
		//判断当前有无USB连接
		if (MarketService.getWifiConnectState() ==1
				||MarketService.getWifiConnectState()==3
				||DirtStartService.isConnected||mPcWifiConnectState) {
			addData(SocketMsgDealUtil.createSocketParameter(mContext,
					pcid, 113, task, SocketMsgDealUtil.getReturnJson("AlreadyConnected")));
			LogManager.e(Utils.parseStrTime() + "\t  "+"自动连接的处理  已经连接上");
		}else {
			String name=null,localip=null,localport=null,locationString=null,lasttimeString=null,lastwayString=null;
			int auto;
			if (!Utils.isWIFINetWork(mContext)) {
				addData(SocketMsgDealUtil.createSocketParameter(mContext,
						pcid, 113, task, SocketMsgDealUtil.getReturnJson("reject")));
			} else {
				// Any missing field throws and gets a "no" reply. On success no reply is queued
				// here: the broadcast carries task and pcid to its receiver.
				try {
					name=obj.getString("name");
					localip=obj.getString("localip");
					localport=obj.getString("localport");
					locationString=obj.getString("location");
					auto=obj.getInt("auto");
					lasttimeString=obj.getString("lasttime");
					lastwayString=obj.getString("lastway");
					LogManager.e(Utils.parseStrTime() + "\t "+"自动连接 pcid:" + pcid);
					Intent intent=null;
					intent=new Intent("com.bianfng.firefly.connect.out.wifi");
					intent.putExtra("pcid", pcid);
					intent.putExtra("pcip", localip);
					intent.putExtra("pcname", name);
					intent.putExtra("auto", auto);
					intent.putExtra("location", locationString);
					intent.putExtra("lasttime", lasttimeString);
					intent.putExtra("lastformat", lastwayString);
					intent.putExtra("task", task);
					mContext.sendBroadcast(intent);
					return;

				} catch (Exception e) {
					e.printStackTrace();
					addData(SocketMsgDealUtil.createSocketParameter(mContext,
							pcid, 113, task, SocketMsgDealUtil.getReturnJson("no")));
					LogManager.e(Utils.parseStrTime() + "\t  "+"自动连接出错");
				}
			}
		}
	}
	
	/**
	 * Replies use code 300 for every outcome, including "reject" for an unknown pcid.
	 */
	public void reqPackagesInfo(JSONObject obj, final int task,final String pcid){
		if (pcid!=null&&mPcid!=null&&pcid.equals(mPcid)) {
			try {
				final String packName = obj.getString("pack_name");
				if (packName!=null&&packName.length()>0) {

					// For the two fixed names, the callback may run several times and each message
					// is queued separately; the two names differ only in the boolean passed to
					// getPackageInfoList.
					if (packName.equals("mpa_get_all_list")) {
						LogManager.e(Utils.parseStrTime() + "\t  "+"111111111111"+task+"\t 新pcid:" + pcid
						+ "\t 原mPcid:" + mPcid);
						// 获取汇总信息 mpa_get_all_list 获取汇总信息
						SocketMsgDealUtil.getPackageInfoList(mContext, false, new SocketMsgDealUtil.MessageCallback() {
							
							@Override
							public void message(String message,boolean current) {
								addData(SocketMsgDealUtil.createSocketParameter(mContext,
										pcid, 300, task, message));
							}
						});

					}else  if (packName.equals("mpa_get_all_icon")) { 
						SocketMsgDealUtil.getPackageInfoList(mContext,true,new SocketMsgDealUtil.MessageCallback() {
							
							@Override
							public void message(String message,boolean current) {
								addData(SocketMsgDealUtil.createSocketParameter(mContext,
										pcid, 300, task, message));
							}
						});


					}
					
					else  if (packName.indexOf(";")!=-1) {
						//如果包含;逐个解析包名
								String[] p = packName.split(";");
								// Each name in a semicolon list is looked up with its index and
								// the total count. Example: "a;b;" splits to two names, because
								// split drops trailing empty strings, giving messages for i=0 and
								// i=1 with length 2.
								int length = p.length;
								for (int i = 0; i < length; i++) {
									String data = SocketMsgDealUtil.getPackageInfoByPackageName(
											mContext, p[i],i,length);
									addData(SocketMsgDealUtil
											.createSocketParameter(mContext,
													pcid, 300, task,
													data));
								}
							}
					// 根据包名获取包信息
					else {
						String data = SocketMsgDealUtil
								.getPackageInfoByPackageName(mContext,
										packName);
						addData(SocketMsgDealUtil.createSocketParameter(
								mContext, pcid, 300, task, data));

					}
				
				}else {
					LogManager.e(Utils.parseStrTime() + "\t  "+"包信息不对"+task+"\t 新pcid:" + pcid
							+ "\t 原mPcid:" + mPcid);
					// An empty pack_name is answered through dealFailMsag with the message
					// "packName is null".
					dealFailMsag(new Exception("packName is null"), task, pcid);
				}

			} catch (JSONException e) {
				LogManager.e(Utils.parseStrTime() + "\t  "+"333333"+task+"\t 新pcid:" + pcid
						+ "\t 原mPcid:" + mPcid);
				e.printStackTrace();
				dealFailMsag(e, task, pcid);
			}
			
		}else {
			addData(SocketMsgDealUtil.createSocketParameter(mContext,
					pcid, 300, task, SocketMsgDealUtil.getReturnJson("reject")));
			LogManager.e(Utils.parseStrTime() + "\t  "+"处理包信息 PCID不对"+task+"\t 新pcid:" + pcid
					+ "\t 原mPcid:" + mPcid);
		}
	}
	
	/**
	 * 移动
	 * @param obj
	 */
	public void reqMoveMessage(JSONObject obj,int task,String pcid){
		// Both pname and movesd must be present, since getInt throws otherwise; replies use code
		// 700.
		if (pcid!=null&&mPcid!=null&&pcid.equals(mPcid)) {
			int size;
			try {
				String packName = obj.getString("pname");
				size = obj.getInt("movesd");
				if (packName!=null&&packName.length()>0) {
					if (!Utils.iSdCardExist()) {
						String data =SocketMsgDealUtil.getReturnJson(
								mContext.getString(R.string.sd_not_error));
						addData(SocketMsgDealUtil
								.createSocketParameter(
										mContext, pcid, 700, task,
										data));
					}else {
						// Sends "need_confirm", opens the app-info screen for the package, then
						// sends "yes" right away without waiting for the user.
						String data =SocketMsgDealUtil.getReturnJson("need_confirm");
						addData(SocketMsgDealUtil
								.createSocketParameter(
										mContext, pcid, 700, task,
										data));
						Utils.openAPKInfo(mContext, packName);
						data =SocketMsgDealUtil.getReturnJson("yes");
						addData(SocketMsgDealUtil
								.createSocketParameter(
										mContext, pcid, 700, task,
										data));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				dealFailMsag(e, task, pcid);
			}
		}else {
			addData(SocketMsgDealUtil
					.createSocketParameter(
							mContext, pcid, 700, task,
							SocketMsgDealUtil.getReturnJson("reject")));
		}
	}
	
	/**
	 * 卸载
	 * @param obj
	 */
	public void reqUnInstallMessage(final JSONObject obj,final int task,final String pcid){
		// Polling runs on its own thread so the socket loop keeps running; replies use code 900.
		if (pcid!=null&&mPcid!=null&&pcid.equals(mPcid)) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						String packName = obj.getString("pname");
						if (packName!=null&&packName.length()>0) {
							String data =SocketMsgDealUtil.getReturnInstallJson("need_confirm",true,60000);
							addData(SocketMsgDealUtil
									.createSocketParameter(
											mContext, pcid, 900, task,
											data));
							Utils.UninstallApk(mContext, packName);
							int time = 0;
							int sleep = 5000;
							// Polls every 5 s for up to 50 s, at most 10 checks. If the uninstall
							// screen has left the foreground while the package still exists, the
							// uninstall counts as cancelled; if the package is gone, "yes" is
							// sent.
							while (time < 50000) {
								try {
									Thread.sleep(sleep);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								if (!SocketMsgDealUtil.isPackageInstallOnForeground(mContext)) {
									if (SocketMsgDealUtil.isExitPackageApp(mContext, packName)) {
										data = SocketMsgDealUtil.getReturnJson(mContext.getString(R.string.wifi_uninstall_cancel_error));
									}else {
										data =SocketMsgDealUtil.getReturnJson("yes");
									}
									addData(SocketMsgDealUtil
											.createSocketParameter(
													mContext, pcid, 900, task,
													data));
									break;
								} else {
									if (!SocketMsgDealUtil.isExitPackageApp(mContext, packName)) {
										data =SocketMsgDealUtil.getReturnJson("yes");
										addData(SocketMsgDealUtil
												.createSocketParameter(
														mContext, pcid, 900, task,
														data));
										break;
									}
								}
								time += sleep;
							}
							// A break leaves time below 50000, so the timeout reply is sent only
							// when all 10 checks ran without a result. Example: a result at the
							// third check breaks with time at 10000.
							if (time >= 50000) {
								data = SocketMsgDealUtil.getReturnJson(mContext.getString(R.string.wifi_uninstall_timeout_error));
								addData(SocketMsgDealUtil
										.createSocketParameter(
												mContext, pcid, 900, task,
												data));
							}
							// An empty pname ends here without any reply.
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						dealFailMsag(e, task, pcid);
					}
				}
			}).start();
		}else {
			addData(SocketMsgDealUtil
					.createSocketParameter(
							mContext, pcid, 900, task,
							SocketMsgDealUtil.getReturnJson("reject")));
		}
	}
	/**
	 * 安装
	 * @param obj
	 */
	public void reqInstallTs(JSONObject obj,int task, String pcid){
		// "yes" (code 113) is queued before the install broadcast, so it reports that the request
		// was taken, not the install result.
		if (pcid!=null&&mPcid!=null&&pcid.equals(mPcid)) {
			Intent intent;
			try {
				String packageName = obj.getString("pname");
				//返回数据
				addData(SocketMsgDealUtil.createSocketParameter(mContext,
						pcid, 113, task, SocketMsgDealUtil.getReturnJson("yes")));
				intent = new Intent("com.bianfng.firefly.connect.out.wifi.install");
				intent.putExtra("pname", packageName);
				mContext.sendBroadcast(intent);

			} catch (Exception e) {
				e.printStackTrace();
				dealFailMsag(e, task, pcid);
			}
		}else {
			addData(SocketMsgDealUtil.createSocketParameter(mContext,
					pcid, 113, task, SocketMsgDealUtil.getReturnJson("reject")));
		}
	}
	
	public void reqDisconnectTs(int task, String pcid) {

		// The disconnect message is queued before the state is cleared; the socket itself stays
		// open.
		if (pcid!=null&&mPcid!=null&&pcid.equals(mPcid)) {
			addData(SocketMsgDealUtil.createSocketParameter(mContext,
					pcid, 1500, task, SocketMsgDealUtil.getDisconnectMessage(pcid)));
			disconnectTs();
		} else {
			addData(SocketMsgDealUtil.createSocketParameter(mContext,
					pcid, 1500, task, SocketMsgDealUtil.getReturnJson("reject")));

		}
	}
	
	/**
	 * 断开连接 
	 */
	public void disconnectTs(){
		// Clears only the PC session; the socket and the run loop keep going.
		mPcWifiConnectState=false;
		mPcid=null;
		LogManager.e("关闭连接  PCID设置为空");
		Intent intent=new Intent("com.bianfng.firefly.wifi.connect.init");
		intent.putExtra("isclearn", true);
		mContext.sendBroadcast(intent);
	}
	
	/**
	 * 错误数据处理
	 * @param exception
	 * @param task
	 * @param pcid
	 */
	public void dealFailMsag(Exception exception,int task,String pcid){
		// Always replies with code 300 regardless of the failed command; the text is the exception
		// message, which may be null.
		String message=null;
		if(exception!=null)
		{
			message = exception.getMessage();
		}
		LogManager.e("===4444444444444444=================连接错误");
		//返回错误信息数据
		addData(SocketMsgDealUtil.createSocketParameter(mContext,
				pcid, 300, task, message));
	}
	

	/**
	 * 关闭连接
	 */
	public void dispose() {
		// Clearing both flags makes run() leave its loop instead of trying to reconnect.
		mInterimThreadState = false;
		mState = false;
		LogManager.e("===dispose=================连接错误");
		try {
			mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (mDataInputStream != null) {
				mDataInputStream.close();
			}
			if (mDataOutStream != null) {
				// The output stream is flushed but not closed; closing the socket already ends it.
				mDataOutStream.flush();
			}
			mOutputstream.reset();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Callable from any thread, including the handlers' worker threads; run() sends entries in
	 * queue order.
	 */
	public synchronized void addData(Object flv) {
		if (mMsgQueue != null) {
			mMsgQueue.add(flv);
		}
	}


	public int getSocketSign() {
		return mSocketSign;
	}

	public void setSocketSign(int mIsSend) {
		this.mSocketSign = mIsSend;
	}

	public boolean isState() {
		return mState;
	}

	/**
	 * Passing false stops run() after its current iteration without closing the socket.
	 */
	public void setState(boolean mState) {
		this.mState = mState;
	}

	/**
	 * 截取byte
	 * 
	 * @param b
	 * @param position
	 * @param length
	 * @return
	 */
	public static byte[] cutOut(byte[] b, int position, int length) {
		// Copies length bytes from position; the caller must ensure position + length does not
		// exceed b.length. Example: position 2 and length 3 return b[2..4].
		byte[] ret = new byte[length];
		for (int i = position; i < length + position; i++) {
			ret[i - position] = b[i];
		}
		return ret;
	}

	/**
	 * 获取数组在s中的下标
	 * @param s
	 * @param pattern
	 * @return
	 */
	public static int IndexOf(byte []s,byte []pattern){
		// Returns the first index where every pattern byte matches, or -1. Example: {0x00, 'B',
		// '!'} with "B!" gives 1; an array shorter than the pattern gives -1 because the loop
		// never runs.
		int slen=s.length;
		int plen=pattern.length;
		boolean state=false;
		for (int i = 0; i < slen-(plen-1); i++) {
			state=false;
			for (int j = 0; j < plen; j++) {
				if (s[i+j]!=pattern[j]) {
					state=false;
					break;
				}else {
					state=true;
				}
			}
			if (state) {
				return i;
			}
		}
		return -1;
	}
	/**线程状态是否连接上电脑*/
	public boolean isConnectPC(){
		// True only between an accepted handshake, or an accepted PC heartbeat, and the next
		// disconnect, rejection or heartbeat timeout.
		return mPcWifiConnectState;
	}
}
