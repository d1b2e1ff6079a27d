/*
 * Holds the command codes carried in packet headers, the protocol version, short action names and
 * the broadcast actions that report connection events. Command codes are written in hex, so
 * CMD_RETRY (0x10) is 16 and CMD_HEART (0x11) is 17. SendClientSocket sends VERSION in its
 * handshake JSON and uses CMD_HAND, CMD_SENDLIST, CMD_SEND_FILE, CMD_AP_CONNECT and
 * CMD_AP_DISCONNECT as header commands.
 */
package com.renvanex.firemarket.connect.wifiap;

/**
 * 协议命令与广播常量
 */
public class Constant {

	// 协议版本
	public static final int VERSION = 1;
	
	//请求
	public static final int CMD_RETRY_HAND = 0x09;
	//请求
	public static final int CMD_HAND = 0x01;
	//发列表
	public static final int CMD_SENDLIST = 0x02;
	//发文件
	public static final int CMD_SEND_FILE = 0x03;
	//取消发送
	public static final int CMD_CANCEL_SEND = 0x04;
	//发列表
	public static final int CMD_SEND_FILELIST = 0x05;
	//关闭socket
	public static final int CMD_DISCONNECT = 0x06;
	//ap主动断开连接事件
	public static final int CMD_AP_DISCONNECT = 0x07;
	//ap主动连接事件
	public static final int CMD_AP_CONNECT = 0x08;
	//保活
	public static final int CMD_HEART = 0x11;
	//重试
	public static final int CMD_RETRY = 0x10;
	//协议版本不一样
	public static final int CMD_LOW_VERSION = 0x12;
	
	public static String ACTION_START_SEND = "startSend";
	public static String ACTION_CONNECT_AP = "connectAp";
	public static String ACTION_CANCEL_RECEPT = "cancelRecept";
	public static String ACTION_RETRY = "retry";
	public static String ACTION_AP_CLOSE = "closeApServer";
	public static String ACTION_CONNECT_CLOSE = "closeConnectServer";
	public static String ACTION_TO_GETLIST = "getList";
	public static String ACTION_LOW_VERSION = "lowversion";
	
	public static String BORADCAST_GETLIST_SUCCESS = "com.renvanex.firefly.apwifi.getlist";
	public static String BORADCAST_AP_DEVICE = "com.renvanex.firefly.apwifi.ap.device";
	public static String BORADCAST_CONNECT_DEVICE = "com.renvanex.firefly.apwifi.connect.device";
	public static String BORADCAST_RECEIVE_LIST = "com.renvanex.firefly.apwifi.receive_list";
	public static String BORADCAST_RECEIVE_FILE = "com.renvanex.firefly.apwifi.receive_file";
	public static String BORADCAST_RECEIVE_FILE_ERROR = "com.renvanex.firefly.apwifi.receive_file_error";
	/**
	 * Broadcast by ConnectServerSocket when binding its listening port fails.
	 */
	public static String BORADCAST_CONNECT_ERROR = "com.renvanex.firefly.connect_error";
	public static String BORADCAST_AP_START_SEND = "com.renvanex.firefly.ap.start.send";
	public static String BORADCAST_AP_END_SEND = "com.renvanex.firefly.ap.end.send";
	public static String BORADCAST_AP_LOST_CONNECTION = "com.renvanex.firefly.ap.start.lost.connection";
	public static String BORADCAST_AP_HAS_CONNECTED = "com.renvanex.firefly.ap.has.connect";
	public static String BORADCAST_RECONNECT_DEVICE = "com.renvanex.firefly.apwifi.reconnect.device";
	public static String BORADCAST_RECONNECT = "com.renvanex.firefly.apwifi.reconnect";
	/**
	 * Broadcast by ConnectServerSocket when its accept loop stops on an exception other than
	 * SocketException, after every registered handler has been closed.
	 */
	public static String BORADCAST_CONNECT_SOCKET_ERROR = "com.renvanex.firefly.connect.error";
	/**
	 * Broadcast by ConnectServerSocket when accept throws SocketException, which includes closing
	 * the listener through closeSocket.
	 */
	public static String BORADCAST_ACCEPT_SOCKET_ERROR = "com.renvanex.firefly.accept.error";
	public static String BORADCAST_AP_SOCKET_DIFFVERSION = "com.renvanex.firefly.ap.lowversion";
	
}
