/*
 * Runs a TCP listener on port 33323 and hands each accepted socket to its own ClientSocketThread,
 * stored in mSocketList under the peer's remote port. The constructor binds the socket, so run()
 * should be started after it. Each accept stamps mLastTime and starts CheckSocketThread if none is
 * running. Every 5 s that thread reads the shared mSocketList and mLastTime. With no clients it
 * broadcasts an init intent once 30 s pass without a connect or removal; with clients it sends
 * heartbeats after that gap. remove() and closeSocket() shrink the map and reset the idle clock.
 */
package com.renvanex.firemarket.connect.wifi;

import android.content.Context;
import android.content.Intent;

import com.renvanex.firemarket.service.MarketService;
import com.renvanex.firemarket.util.LogManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * <p/>
 * ServerSocketThread 创建ServerSocket 监听是否有连接，如果有连接过来，创建ClientSocketThread
 * 如果有断开，则释放与之对应的ClientSocketThread，如果在一定时间内ClientSocket失去连接，则发送广播，释放所有，
 * 并重新连接了
 */
public class ServerSocketThread extends Thread {
	
	/**
	 * PHONE_PORT 手机发布的服务端口号
	 */
	public static final int PHONE_PORT = 33323;
	/**
	 * 线程间隔
	 */
	private static final int SPACE_TIME = 200;
	/**
	 * 服务的句柄，用于接收客户端连接
	 */
	private ServerSocket mServerSocket;
	/**
	 * 上下文
	 */
	private Context mContext;
	/**
	 * 客户端的句柄，用与和客户端交换消息
	 */
	private Socket mClientSocket;
	/**
	 * 最近一次创建的客户端线程
	 */
	private ClientSocketThread mClientSocketThread;
	/**
	 * 保存所有的ClientSocketThread线程 key 为 对方程序的端口号
	 */
	private HashMap<Integer, ClientSocketThread> mSocketList;
	/**
	 * 服务的循环线程状态
	 */
	private boolean mState = true;
	/**
	 * 检查连接状态的线程
	 */
	private CheckSocketThread mCheckSocketThread;
	/**
	 * 是否拥有最高权限
	 */
	private boolean mIsRoot;
	/**
	 * 最后的时间点
	 */
	private long mLastTime;
	/**
	 * 宽、高、深度，传给ClientSocketThread
	 */
	private int mWidth, mHeight, mDeepth;

	/**
	 * Binds at once; if binding fails, mState is false and run() exits without accepting.
	 */
	public ServerSocketThread(Context context, boolean isRoot, int width, int height, int deep) {
		this.mContext = context;
		mSocketList = new HashMap<Integer, ClientSocketThread>();
		this.mIsRoot = isRoot;
		this.mWidth = width;
		this.mHeight = height;
		this.mDeepth = deep;
		this.initServerSocket();
	}

	/**
	 * 
	 * <p>
	 * 方法名称：：ServerSocketThread#initServerSocket()
	 * </p>
	 * <p>
	 * 功能描述：初始化ServerSocket
	 * </p>
	 */
	public void initServerSocket() {
		if (this.mServerSocket == null) {
			try {
				this.mServerSocket = new ServerSocket();
				// Must be set before bind to take effect; it lets the port be bound again while an
				// earlier socket on it is still in TIME_WAIT.
				this.mServerSocket.setReuseAddress(true);
				this.mServerSocket.bind(new InetSocketAddress(PHONE_PORT));
				// Starts the idle clock that CheckSocketThread compares against its 30 s wait.
				mLastTime = System.currentTimeMillis();
				mState = true;
			} catch (IOException e) {
				e.printStackTrace();
				// Together with the null below, this makes run() skip its loop, so accept() is
				// never called on a missing socket.
				mState = false;
				try {
					this.mServerSocket.close();
				} catch (IOException ignored) {
				}
				this.mServerSocket = null;
			}
		}
	}

	/**
	 * 
	 * <p>
	 * 方法名称：：ServerSocketThread#startCheckThread()
	 * </p>
	 * <p>
	 * 功能描述：开始检查线程，看连接是否有有效连接
	 * </p>
	 */
	public void startCheckThread() {
		// A check thread that stopped itself after a timeout reports false here, so the next
		// accepted connection starts a fresh one.
		if (mCheckSocketThread == null || !mCheckSocketThread.getThreadState()) {
			mCheckSocketThread = new CheckSocketThread();
			mCheckSocketThread.start();
		}

	}

	@Override
	public void run() {
		super.run();
		try {
			while (this.mState) {
				// Blocks until a peer connects; when closeSocket() closes the server socket this
				// throws, and the catch below ends the loop.
				this.mClientSocket = this.mServerSocket.accept();
				int port = this.mClientSocket.getPort();
				// getPort() returns 0 for an unconnected socket, so only live connections are
				// registered.
				if (port > 0) {
					int i = MarketService.getWifiConnectState();
					// Only state 3 triggers the success broadcast here, while the check thread
					// also accepts 1.
					if (i == 3) {
						mContext.sendBroadcast(new Intent("com.bianfng.firefly.wifi.connect.successfull"));
					}
					mLastTime = System.currentTimeMillis();
					LogManager.e("连接成功:" + port + "\t " + mClientSocket.getInetAddress().toString() + "\t   " + mLastTime);
					mClientSocketThread = new ClientSocketThread(mClientSocket, this, port, mIsRoot, MarketService.mPcID, mContext, mWidth, mHeight, mDeepth);
					synchronized (mSocketList) {
						// put replaces any thread already stored under the same remote port.
						mSocketList.put(port, mClientSocketThread);
					}
					new Thread(mClientSocketThread).start(); // /开启ClientSocketThread线程
					startCheckThread();
				}
				Thread.sleep(SPACE_TIME);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including the one from closing the socket, ends the accept loop for
			// good.
			mState = false;
		}
	}

	/**
	 * 
	 * <p>
	 * 方法名称：：ServerSocketThread#remove(ClientSocketThread clientSocketThread)
	 * </p>
	 * <p>
	 * 功能描述：从线程列表中移除断开的ClientSocket
	 * </p>
	 * 
	 * @param clientSocketThread
	 */
	public void remove(ClientSocketThread clientSocketThread) {

		if (mSocketList != null && clientSocketThread != null) {
			remove(clientSocketThread.getPort());
		}

		mLastTime = System.currentTimeMillis();
		LogManager.e("连接关闭的时间" + mLastTime);
	}

	public void remove(int port) {

		if (mSocketList != null) {
			synchronized (mSocketList) {
				mSocketList.remove(port);
			}
		}

		// Refreshing mLastTime after a disconnect gives the check thread a new 30 s window before
		// it treats an empty map as a timeout.
		mLastTime = System.currentTimeMillis();
		LogManager.e("连接关闭的时间" + mLastTime);
	}

	/**
	 * 
	 * <p>
	 * 方法名称：：ServerSocketThread#closeSocket()
	 * </p>
	 * <p>
	 * 功能描述：此ServerSocket不在提供服务时，关闭所有连接
	 * </p>
	 */
	public void closeSocket() {

		// The flag is cleared first so that run() does not loop again once the close below
		// interrupts accept().
		mState = false;

		// 删除所有连接
		try {
			if (mSocketList != null) {
				HashMap<Integer, ClientSocketThread> snapshot;
				synchronized (mSocketList) {
					// Copied under the lock so each close() runs without holding it, and changes
					// to the live map during those calls cannot disturb the iteration.
					snapshot = new HashMap<Integer, ClientSocketThread>(mSocketList);
				}
				Iterator<Integer> iter = snapshot.keySet().iterator();
				while (iter.hasNext()) {
					Integer key = iter.next();
					snapshot.get(key).close();
				}
			}
			this.mServerSocket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 删除所有连接线程
		if (mSocketList != null) {
			synchronized (mSocketList) {
				// Runs even if a close above threw partway, because that catch swallows the error.
				mSocketList.clear();
			}
		}

	}

	/**
	 * 
	 * 类名称：CheckSocketThread 功能描述：检测SocketThread是否有效，如果超时发出广播结束当前服务
	 */
	public class CheckSocketThread extends Thread {

		/**
		 * 检查线程的状态
		 */
		private boolean mCheckState = true;
		/**
		 * 等待连接的时间
		 */
		private static final int WAIT_TIME = 30000;
		/**
		 * 每次轮询的间隔时间
		 */
		private static final int THREAD_TIME = 5000;
		private Intent intent;

		@Override
		public void run() {
			super.run();

			while (this.mCheckState) {

				try {
					// The flag is only read after the sleep and a full pass, so setState(false)
					// takes effect up to 5 s later, possibly after one more broadcast.
					Thread.sleep(THREAD_TIME);

					// 检查超时,超出等待时间没有发现有了活动的连接么超时
					if (mSocketList == null || mSocketList.size() == 0) {

						// Example: the last connect or removal is at t = 0; the passes near 5 s
						// through 30 s see a gap no greater than 30000, so the timeout fires on
						// the pass near 35 s.
						if ((System.currentTimeMillis() - mLastTime) > WAIT_TIME) {
							LogManager.e("检查====:超时发送命令   时间:" + System.currentTimeMillis());
							// 超时了发关闭命令停止服务
							this.mCheckState = false;
							intent = new Intent("com.bianfng.firefly.wifi.connect.init");
							intent.putExtra("isclearn", true);
							mContext.sendBroadcast(intent);// 发送广播结束当前服务
						} else {
							// 没有停止判断状态
							int i = MarketService.getWifiConnectState();
							if (i == 1 || i == 3) {

								mContext.sendBroadcast(new Intent("com.bianfng.firefly.wifi.connect.successfull"));
								LogManager.e("检查====:当前状态对  不处理：");
							} else {
								LogManager.e("检查==连接状态不是对但 没有超时:不处理");
							}
						}

					} else {
						LogManager.e("检查==当前连接的数量" + mSocketList.size());
						// mLastTime changes only on a connect or a removal, so once 30 s pass with
						// a stable set of clients, every client gets a heartbeat on each 5 s pass.
						if ((System.currentTimeMillis() - mLastTime) > WAIT_TIME) {
							Iterator iter;
							synchronized (mSocketList) {
								iter = new HashMap<Integer, ClientSocketThread>(mSocketList).entrySet().iterator();
							}
							while (iter.hasNext()) {
								Map.Entry entry = (Map.Entry) iter.next();

								ClientSocketThread clientSocketThread = (ClientSocketThread) entry.getValue();
								if (clientSocketThread != null) {
									clientSocketThread.sendHeart();
									LogManager.e("检查==连接存在超时==: " + " 发送心跳");
								}

							}
						} else {
							// 检测是都能正常通信
							mContext.sendBroadcast(new Intent("com.bianfng.firefly.wifi.connect.successfull"));
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
					this.mCheckState = false;
					// Unlike the timeout path, this init broadcast carries no isclearn extra.
					mContext.sendBroadcast(new Intent("com.bianfng.firefly.wifi.connect.init"));// 出现异常停止当前服务
				}

			}
		}

		/**
		 * 
		 * <p>
		 * 方法名称：：ServerSocketThread.setState()
		 * </p>
		 * <p>
		 * 功能描述：设置轮询线程的状态
		 * </p>
		 * 
		 * @param state
		 */
		public void setState(boolean state) {
			this.mCheckState = state;
		}

		/**
		 * 
		 * <p>
		 * 方法名称：：ServerSocketThread.getThreadState()
		 * </p>
		 * <p>
		 * 功能描述：检测轮询的线程状态
		 * </p>
		 * 
		 * @return
		 */
		public boolean getThreadState() {
			return this.mCheckState;
		}
	}

	/**
	 * <p>
	 * 方法名称：：ServerSocketThread#getIsHasConnect()
	 * </p>
	 * <p>
	 * 功能描述：有没有连接
	 * </p>
	 * 
	 * @return
	 */
	public boolean getIsHasConnect() {
		boolean state = false;
		// Reports the check thread's loop flag, not the map size; it stays true after the last
		// client leaves, until a timeout pass stops the thread.
		if (mCheckSocketThread != null) {
			state = mCheckSocketThread.getThreadState();
		}
		return state;
	}

	/**
	 * 
	 * <p>
	 * 方法名称：：ServerSocketThread#clearn()
	 * </p>
	 * <p>
	 * 功能描述：释放清理
	 * </p>
	 */
	public void clearn() {
		// Unlike closeSocket(), this only drops the map entries and leaves the client threads
		// unclosed.
		if (mSocketList != null) {
			synchronized (mSocketList) {
				mSocketList.clear();
			}
		}
		if (mCheckSocketThread != null) {
			mCheckSocketThread.setState(false);
		}
	}

	/**
	 * 
	 * <p>
	 * 方法名称：：ServerSocketThread#getSocketList()
	 * </p>
	 * <p>
	 * 功能描述：获取所有的ClientSocketThread线程
	 * </p>
	 * 
	 * @return
	 */
	public HashMap<Integer, ClientSocketThread> getSocketList() {
		// Returns the live map rather than a copy; code here locks on this map for every change,
		// so callers that iterate or modify it should do the same.
		return mSocketList;
	}

	public boolean getSocketState() {
		boolean state = false;
		if (mState) {
			// mState is checked first, so after a failed bind the null server socket is never
			// dereferenced.
			if (mServerSocket.isBound() && !mServerSocket.isClosed()) {
				state = true;
			}
		}

		return state;
	}
}
