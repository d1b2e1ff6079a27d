/*
 * Listens for client connections on a fixed local port, on its own thread. Each accepted socket
 * gets an ApServerAcceptSocket running on a new thread. Connections are kept in a map keyed by the
 * client's remote port and guarded by locking the map, so other threads can look one up to queue
 * messages or remove it. closeSocket closes every connection and the listening socket, which ends
 * the accept loop and sends the Handler message 6.
 */
package com.renvanex.firemarket.connect.wifiap;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.renvanex.firemarket.connect.wifi.ClientSocketThread;
import com.renvanex.firemarket.connect.wifi.MsgQueue;
import com.renvanex.firemarket.util.LogManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;

public class ApServerSocket extends Thread {
    /**
     * 循环发送消息间隔时间
     */
    private static final int SPACE_TIME = 200;
    /**
     * 发送文件大小
     */
    public static final int BYTE_LENGTH = 512 * 1024;
    private Context mContext;
    /**
     * TCP/IP
     */
    private ServerSocket mServerSocket;
    Socket socket;
    ApServerAcceptSocket mAcceptSocket;

    private APackageHeader mPackageHead;
    private MsgItem mMsgItem;
    private boolean mState = true;
    private MsgQueue mMsgQueue;
    private Object mCurObject = null;
    private Object mCacheObject = null;
    private String mBody = "";
    private byte[] mHead;
    byte[] bodyByte = null;
    public int PHONE_PORT;
    private HashMap<Integer, ApServerAcceptSocket> mSocketList;
    public Handler mHandler;

    /**
     * Binds in the constructor, so the port is taken before start() is called.
     */
    public ApServerSocket(Context context, int Port, Handler mHandle) {
        mContext = context;
        this.PHONE_PORT = Port;
        mMsgQueue = new MsgQueue();
        mSocketList = new HashMap<Integer, ApServerAcceptSocket>();
        mHandler = mHandle;
        initServerSocket();
    }

    public void initServerSocket() {
        if (mServerSocket == null) {
            try {
                mServerSocket = new ServerSocket();
                // Address reuse must be set before bind; it lets the port be bound again while an
                // earlier socket on it is still in TIME_WAIT.
                mServerSocket.setReuseAddress(true);
                mServerSocket.bind(new InetSocketAddress(PHONE_PORT));
                mState = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void run() {
        try {
            while (mState) {
                // Blocks until a client connects; closing mServerSocket in closeSocket makes this
                // throw, which ends the loop.
                socket = mServerSocket.accept();//监听到手机连接
                LogManager.e("连接成功:" + (PHONE_PORT) + "\t " + socket.getInetAddress().toString() + "\t   ");
                int port = socket.getPort();
                mAcceptSocket = new ApServerAcceptSocket(socket, ApServerSocket.this,
                        port, mContext, mHandler);
                synchronized (mSocketList) {
                    // A new connection from a remote port already in the map replaces the older
                    // entry, which keeps running but can no longer be found here.
                    mSocketList.put(port, mAcceptSocket);
                }
                Thread t = new Thread(mAcceptSocket);//开启一个线程接受手机的连接
                t.start();
                // Waits 200 ms between accepts.
                Thread.sleep(SPACE_TIME);
            }

        } catch (Exception e) {
            // Any failure, including the close done in closeSocket, sends message 6 (disconnect)
            // to the Handler.
            e.printStackTrace();
            mState = false;
            // 6：断开连接
            Message Dmsg = mHandler.obtainMessage(6);
            mHandler.sendMessage(Dmsg);
        }
    }


    public boolean getSocketState() {//返回状态
        return mState;
    }

    public void closeSocket() {//关闭连接
        LogManager.d("apserver closeSocket");
        mState = false;
        try {
            if (mSocketList != null) {
                // Copies the map under the lock and closes each connection outside it, so no
                // connection's close runs while the map is locked.
                HashMap<Integer, ApServerAcceptSocket> snapshot;
                synchronized (mSocketList) {
                    snapshot = new HashMap<Integer, ApServerAcceptSocket>(mSocketList);
                }
                Iterator<Integer> iterator = snapshot.keySet().iterator();

                while (iterator.hasNext()) {

                    int p = iterator.next();
                    snapshot.get(p).close();
                }
            }

            mServerSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 清除所有连接
        if (mSocketList != null) {
            synchronized (mSocketList) {
                mSocketList.clear();
            }
        }
    }

    /**
     * Returns null when no connection uses that remote port.
     */
    public ApServerAcceptSocket getApServerAcceptSocket(int port) {//依据端口号返回AcceptSocket
        if (mSocketList != null) {
            synchronized (mSocketList) {
                return mSocketList.get(port);
            }
        }
        return null;
    }

    /**
     * Hands off to remove(int) with the thread's port.
     */
    public void remove(ClientSocketThread clientSocketThread) {
        if (mSocketList != null && clientSocketThread != null) {
            int port = clientSocketThread.getPort();
            remove(port);
        }
    }

    public void remove(int port) {
        if (mSocketList != null) {
            synchronized (mSocketList) {
                mSocketList.remove(port);
            }
        }
    }
}
