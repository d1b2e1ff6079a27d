/*
 * Runs an Android service that listens on a loopback server socket for a desktop client and relays
 * traffic between that client and the app. onStartCommand first creates a main-thread Handler,
 * then a USBServerSocketThread whose accept loop wraps each accepted socket in a SocketHandler
 * running on its own thread with that Handler. Handler messages drive the state: connect-complete
 * sets the static isConnected flag, posts a notification and broadcasts com.renvanex.connect;
 * disconnect stops the service; any other code forwards its byte array to the newest client.
 * mReceiver reacts to three broadcasts by refreshing the notification, stopping, or sending a
 * disconnect packet before stopping.
 */
package com.renvanex.market.model;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.renvanex.market.comm.AppUtils;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.connect.socket.SocketHandler;
import com.renvanex.market.service.MarketService;
import com.renvanex.market.util.Logger;
import com.renvanex.market.util.PacketUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class DirtStartService extends Service {

    private static final String Tag = "DirtStartService";

    private int mReconnectCount;
    private static final int MAX_RECONNECT_COUNT = 2;

    /**
     * Set true at the start of onStartCommand and cleared at the end of createSocketConnect;
     * onDestroy starts the service again only while it is true.
     */
    private boolean mIsRunService = false;
    /**
     * usb
     */
    public static final int MSG_CONNECT_COMPLETE = 1013;
    public static final int MSG_DISCONNECT = 1014;
    public static final int MSG_CONNECT_EXISTS = 1015;
    /**
     * Static, so it is shared by every instance and readable by other classes; it is cleared by
     * MSG_DISCONNECT and onDestroy.
     */
    public static Boolean isConnected = false;
    /**
     * Sent as the pcid value of the disconnect packet when com.renvanex.usb.disconnect arrives.
     */
    public static String computeName;
    /**
     * While true, handleMessage drops every message; createSocketConnect raises it only while it
     * closes and recreates sockets.
     */
    boolean mIsConnectService = false;

    Handler mHandler;

    /**
     * Handler() binds to the looper of the calling thread, which is the main thread because
     * onStartCommand calls this. Calls after the first reuse the existing handler.
     */
    public void createHandler() {
        if (mHandler == null) {
            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    if (!mIsConnectService) {
                        Logger.log("USB ========createHandler:" + msg.what);
                        switch (msg.what) {

                            case MSG_CONNECT_COMPLETE:
                                // Nothing happens for this message when MarketService reports
                                // connect mode 1.
                                if (MarketService.getConnectMode() != 1) {
                                    // The notification is posted only on the first transition to
                                    // connected, but the broadcast is sent on every
                                    // connect-complete message.
                                    if (!isConnected) {
                                        isConnected = true;
                                        setUpNotification();
                                    }
                                    System.out.println("发送广播");
                                    Intent it = new Intent();
                                    it.setAction("com.renvanex.connect");
                                    sendBroadcast(it);
                                }
                                break;

                            case MSG_DISCONNECT:
                                Logger.log("USB ========createHandler:" + msg.arg1);
                                isConnected = false;
                                closeService();
                                break;
                            case MSG_CONNECT_EXISTS:
                                Toast.makeText(getApplicationContext(), "该电脑已经通过WiFi连接了另一部手机",
                                        Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                // Any other code is treated as an outgoing packet: msg.what
                                // becomes the short packet type and msg.obj must be a byte array,
                                // or the cast throws.
                                byte[] data = (byte[]) msg.obj;
                                if (mServerSocketThread != null) {
                                    mServerSocketThread.sendMessage((short) msg.what, data);
                                }
                                break;
                        }
                        super.handleMessage(msg);
                    }
                }
            };
        }
    }

    USBServerSocketThread mServerSocketThread;

    /**
     * The first call creates and starts the listener thread. A later call with the server socket
     * still bound and open only drops the current client, so the same thread keeps accepting.
     * Otherwise it closes both sockets and starts a fresh thread. The method is synchronized, so
     * two calls cannot build two threads at once.
     */
    public synchronized void createSocketConnect() {
        if (mServerSocketThread == null) {
            mServerSocketThread = new USBServerSocketThread(getApplicationContext());
            mServerSocketThread.start();
        } else {
            mIsConnectService = true;
            if (mServerSocketThread.serverSocketState()) {
                // 绑定状态的
                mServerSocketThread.closeClientSocket();
                mIsConnectService = false;
            } else {
                mServerSocketThread.closeClientSocket();
                mServerSocketThread.closeServerSocket();

                mIsConnectService = false;
                mServerSocketThread = new USBServerSocketThread(getApplicationContext());
                mServerSocketThread.start();

            }

        }
        mIsRunService = false;
    }

    /**
     * The broadcast reaches this service's own mReceiver as well, which calls stopSelf again.
     */
    public void closeService() {
        Logger.log("USB ========closeService");
        stopSelf();
        Intent it = new Intent();
        it.setAction("com.renvanex.disconnect");
        sendBroadcast(it);

    }

    /**
     * For com.renvanex.usb.disconnect it builds {"pcid": computeName}, sends it as packet type 20
     * over the newest client if there is one, and then closes the service.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.renvanex.connect".equals(intent.getAction())) {
                setUpNotification();
            } else if ("com.renvanex.disconnect".equals(intent.getAction())) {
                stopSelf();

            } else if ("com.renvanex.usb.disconnect".equals(intent.getAction())) {
                JSONObject jObject = new JSONObject();
                try {
                    jObject.put("pcid", computeName);
                    SocketHandler th = mServerSocketThread != null ? mServerSocketThread.socketTh : null;
                    if (th != null) {
                        th.send(PacketUtil.encode(jObject.toString(),
                                (short) 20));
                    }
                    closeService();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Registered in onCreate and unregistered in onDestroy, so the receiver lives exactly as long
     * as the service instance.
     */
    public void registerBoradcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.renvanex.connect");
        intentFilter.addAction("com.renvanex.disconnect");
        intentFilter.addAction("com.renvanex.usb.disconnect");
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerBoradcastReceiver();
    }

    /**
     * Closing the server socket makes the blocked accept throw, which ends the run loop of the
     * listener thread.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        unregisterReceiver(mReceiver);
        Logger.log("USB ========onDestroy");
        if (mServerSocketThread != null) {
            mServerSocketThread.colseThread();
        }
        isConnected = false;
        Logger.log("USB ========连接关闭");

        if (mIsRunService) {
            ToastUtil.show("连接关闭后重新启动");
            Intent it = new Intent(getApplicationContext(), DirtStartService.class);
            startService(it);
        }

    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * The text shown depends on isConnected, and nothing is posted when the connect mode is 1.
     */
    final void setUpNotification() {
        String resStr = "";

        if (isConnected) {
            resStr = "已通过USB数据线连接电脑";
        } else {
            resStr = "点击连接电脑";
        }

        if (MarketService.getConnectMode() != 1) {
            AppUtils.showNotification(resStr, getApplicationContext());
        }
    }

    /**
     * The order matters: the handler must exist before the thread, because the thread constructor
     * binds at once and posts MSG_DISCONNECT to mHandler if binding fails.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mIsRunService = true;
        Logger.log("USB ========服务启动");
        createHandler();
        createSocketConnect();
        
        return super.onStartCommand(intent, flags, startId);
    }

    public class USBServerSocketThread extends Thread {
        private ServerSocket serverSocket = null;
        private Socket socket;
        SocketHandler socketTh;

        /**
         * The fixed port the listener binds to on the loopback address.
         */
        final int PHONE_PORT = 22222;
        private Boolean mState = true;
        private Context mContext;

        /**
         * Binds in the constructor, so a bind failure is reported on the creating thread before
         * start is called.
         */
        public USBServerSocketThread(Context context) {
            mContext = context;
            connectServcer();
        }

        /**
         * Binds only when no server socket exists yet; on failure it posts MSG_DISCONNECT, which
         * leads to closeService.
         */
        public void connectServcer() {
            try {
                if (serverSocket == null) {
                    serverSocket = new ServerSocket();
                    // 重复利用一个地址
                    serverSocket.setReuseAddress(true);
                    // 只监听本机回环地址，USB数据线连接经端口转发到达本机
                    serverSocket.bind(new InetSocketAddress(InetAddress.getByName(null), PHONE_PORT));
                }
            } catch (Exception e) {
                mHandler.sendEmptyMessage(MSG_DISCONNECT);
                e.printStackTrace();
            }
        }

        /**
         * Loops until mState is false, and each accept replaces socket and socketTh, so
         * sendMessage and closeClientSocket act only on the newest client. It pauses one second
         * between accepts. Any exception, including the one caused by closing the server socket,
         * ends the loop and posts MSG_DISCONNECT.
         */
        public void run() {
            super.run();
            try {

                mState = true;
                while (mState) {
                    socket = serverSocket.accept();
                    socketTh = new SocketHandler(socket, mHandler, mContext);

                    new Thread(socketTh).start();
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mState = false;
                mHandler.sendEmptyMessage(MSG_DISCONNECT);
                e.printStackTrace();
            }
        }

        /**
         * True only when the socket is both bound and not closed; createSocketConnect uses this to
         * decide between keeping the listener and rebuilding it.
         */
        public boolean serverSocketState() {
            if (serverSocket.isBound() && !serverSocket.isClosed()) {
                return true;
            }
            return false;
        }

        /**
         * Clears mState before closing, so the loop does not go round again after accept throws;
         * nulls the reference so connectServcer would create a new socket.
         */
        public void closeServerSocket() {
            setState(false);
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                    serverSocket = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Closes the handler wrapper first and then the raw socket, and nulls socket; socketTh
         * keeps its reference.
         */
        public void closeClientSocket() {
            try {
                if (socketTh != null) {
                    Logger.log("USB ========socketTh连接关闭");
                    socketTh.close();

                }
                if (socket != null) {

                    socket.close();
                    socket = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The int message code is narrowed to a short packet type, and nothing is sent when no
         * client has connected yet.
         */
        public void sendMessage(final int msg, final byte data[]) {
            if (socketTh != null) {
                socketTh.send((short) msg, data);
            }
        }

        public void setState(boolean state) {
            mState = state;
        }

        /**
         * Drops the client before the listener.
         */
        public void colseThread() {
            closeClientSocket();
            closeServerSocket();
        }
    }

}
