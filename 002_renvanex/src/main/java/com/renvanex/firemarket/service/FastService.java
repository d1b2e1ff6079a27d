/*
 * Runs the sending side of a Wi-Fi AP file transfer as an Android service. A start command opens a
 * server socket on port 9999 and, on a background task, turns the shared selection table from
 * sendFileUtils into mSendList. The Handler mHandler is given to the server socket and to every
 * SendFileThead, so peer commands and per-file results all arrive in its switch. From there it
 * opens client sockets to the peer, copies mSendList into the queue mList and replies through the
 * server socket and broadcasts. checkSendFile schedules the queue onto a one-thread pool, tracks
 * running transfers by path in mSendThreadList and ends the round with an error count once both
 * the queue and the running map are empty.
 */
package com.renvanex.firemarket.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;

import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.sendFileUtils;
import com.renvanex.firemarket.connect.wifiap.ApServerSocket;
import com.renvanex.firemarket.connect.wifiap.Constant;
import com.renvanex.firemarket.connect.wifiap.SendClientSocket;
import com.renvanex.firemarket.connect.wifiap.SendFileThead;
import com.renvanex.firemarket.dao.FastDao;
import com.renvanex.firemarket.model.SendFile;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.firemarket.util.MsgUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AP模式传输service层：接收handler传来的数据，然后调用connect中的内容去连接发送数据，将进度等数据回调给handler
 */
public class FastService extends Service {
    /**
     * Result codes arrive as msg.what from the transfer threads and select the matching handler
     * case; ERROR and SUCESSFULL come from normal sends, the RE_ codes from resumed sends.
     */
    public static final int ERROR = 100;//发送出错
    public static final int SUCESSFULL = 101; //发送成功
    public static final int ERROR_NOCONECT = 102;//发送文件出错断开连接
    public static final int RE_ERROR = 103;//从手机端断点发送文件出错
    public static final int RE_SUCESSFULL = 104;//从手机断点续传发送成功
    public static final int RE_ERROR_NOCONECT = 105;//从手机出错 断开连接
    /**
     * Sets both the pool size in onCreate and the cap checkSendFile puts on mSendThreadList, so
     * only one file is sent at a time.
     */
    private static final int MAXNUM = 1;//同时发送的最大文件数
    /**
     * Queue of files still to send in the current round; checkSendFile takes from index 0 and also
     * locks on this list.
     */
    public List<SendFile> mList;
    /**
     * Full resolved selection set by resolveSendList; it seeds mList when a peer connects, and
     * case 16 looks up resend requests in it by path.
     */
    public List<SendFile> mSendList;
    public Handler mHandler;
    SendClientSocket mClientThread;
    private ApServerSocket mServerSocketThread;
    private ContentResolver mContentResolver;
    private BitmapFactory.Options mOptions;
    /**
     * Static and keyed by file path, so it outlives a single service instance; an entry exists
     * from sendFile until a result, a delete or deleteAll removes it.
     */
    private static final Map<String, SendFileThead> mSendThreadList = new HashMap<String, SendFileThead>();
    private int mPort;
    public SendFileThead mSendFileThead;
    private String mIp;
    /**
     * Set true when a peer session starts and false when a round ends or the link fails; cases 1
     * and 9 consult it to reject or shorten a second connection attempt.
     */
    public static  boolean mConnecting;
    private SendFile mTempSendFile;
    private ExecutorService mThreadPool;
    private sendFileUtils mSendUtils;
    private String mMobileName;
    private FastDao mFastDao;
    /**
     * Peer protocol version from the handshake data; any value other than 1 triggers the
     * different-version broadcast.
     */
    private int version;
    /**
     * Selects which accepted server connection sendReConnectInfo replies on, taken from the
     * "serverport" extra of cases 9 and 16.
     */
    private int mServerPort;
    /**
     * Sum of the sizes of files placed in mSendList; reset to 0 in resolveSendList and sent to the
     * peer in the handshake.
     */
    private long mFileTotalSize;
    /**
     * totalCount is the number of files in mSendList at connect time, hasSendCount rises by one
     * for each file handed to the pool, and errorCount rises for each tracked failure.
     */
    private int totalCount;
    private int hasSendCount;
    private int errorCount;

    /**
     * Returning null means the service can only be started, not bound; all work comes in through
     * onStartCommand and mHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // crearehandler must run here, before any start command, because statServiceSocket passes
        // mHandler to the server socket and a null handler would leave it with nowhere to post.
        mSendUtils = sendFileUtils.getInstance(this);
        crearehandler();
        // A fixed pool of MAXNUM threads runs the SendFileThead tasks; onDestroy shuts it down.
        mThreadPool = Executors.newFixedThreadPool(MAXNUM);
        mFastDao = new FastDao(getApplicationContext());
        mContentResolver = getContentResolver();
        new BitmapFactory.Options();
    }

    /**
     * 开始Sockect服务器,传输
     */
    public void statServiceSocket() {
        // A running server socket is kept as is, so repeated start commands do not open a second
        // listener on port 9999; it is only rebuilt when getSocketState reports it down.
        if (mServerSocketThread == null) {
            mServerSocketThread = new ApServerSocket(getApplicationContext(), 9999, mHandler);
            mServerSocketThread.start();
        } else {
            if (!mServerSocketThread.getSocketState()) {
                closeServiceSocket();
                mServerSocketThread = new ApServerSocket(getApplicationContext(), 9999, mHandler);
                mServerSocketThread.start();
            }
        }
    }

    /**
     * 结束服务器Socket
     */
    public void closeServiceSocket() {
        // Nulling the field lets the next statServiceSocket call build a fresh listener instead of
        // checking a closed one.
        if (mServerSocketThread != null) {
            mServerSocketThread.closeSocket();
            mServerSocketThread = null;
        }
    }

    /**
     * 处理启动命令：开始发送时启动服务器Socket并整理发送列表
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent returns 0 without touching the sockets.
        if (intent == null) {
            return 0;
        }
        String action = intent.getAction();
        if (action.equals(Constant.ACTION_START_SEND)) {
            // 启动服务器Socket并整理发送列表
            statServiceSocket();
            resolveSendList();
        }

        // Any action other than ACTION_START_SEND is passed to the default handling without
        // opening a socket.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 创建处理连接与发送消息的Handler
     */
    public void crearehandler() {

        // Built in onCreate on the main thread, so every case runs there one at a time; socket I/O
        // is pushed to new threads in cases 1 and 9 so it never blocks this looper.
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                LogManager.d("fastserver handlermsg:"+msg.what);
                // The cast runs before the switch, so every message this handler receives must
                // carry a String or null in obj; for result codes it is the path of the file the
                // message is about.
                String path  = (String) msg.obj;
                Bundle b;
                switch (msg.what) {
                    // A resend request for one file: it is matched against mSendList by a SendFile
                    // holding only the path, so a match depends on how SendFile compares entries.
                    case 16:
                        //再次发起连接，并且发送一个请求连接；
                        errorCount=0;
                        hasSendCount=0;
                        mServerPort = msg.getData().getInt("serverport");
                        String filepath  = msg.getData().getString("path");
                        SendFile sendFile = new SendFile();
                        sendFile.setmFilePath(filepath);
                        if (mSendList != null && mSendList.contains(sendFile)) {
                            int index = mSendList.indexOf(sendFile);
                            if (index != -1) {
                                try {
                                    // Cloning lets setTry(true) mark this copy for resumed sending
                                    // without changing the entry kept in mSendList.
                                    sendFile = (SendFile) mSendList.get(index).clone();
                                    sendFile.setTry(true);
                                        //这里面需要加入一个返回成功或者失败的代码
                                    if(mList == null){
                                        mList = new ArrayList<SendFile>();
                                    }
                                    // An empty queue means a new round is starting, so the
                                    // counters are reset and the UI is told that sending has
                                    // begun.
                                    if(mList.size()==0){
                                        errorCount=0;
                                        hasSendCount=0;
                                        sendBroadcast(new Intent(Constant.BORADCAST_AP_START_SEND));
                                    }
                                    mList.add(sendFile);
                                    checkSendFile();
                                    // This break skips the reply below, so the peer gets a result
                                    // of 0 only when the path is not in mSendList or cloning
                                    // fails.
                                    break;
                                } catch (CloneNotSupportedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        sendReConnectInfo( mServerPort,msg.what,0);
                        checkSendFile();
                        break;
                    case SUCESSFULL:  //传输成功
                        if(path!=null){
                            // Closing and removing the finished thread frees the single slot, so
                            // the checkSendFile call that follows can start the next queued file.
                            if(mSendThreadList.containsKey(path)){
                                mSendThreadList.get(path).close();
                                mSendThreadList.remove(path);
                            }
                        }
                        checkSendFile();
                        break;
                    case ERROR_NOCONECT:
                        // A broken link during a normal send stops the round at once: all queued
                        // and running files are dropped and the UI is told the connection was
                        // lost.
                        mConnecting=false;
                        deleteAll();
                        sendBroadcast(new Intent(Constant.BORADCAST_AP_LOST_CONNECTION));
                        break;
                    case RE_ERROR: {
                        //重新发起recoonect请求；
                        mConnecting=false;
                        // Only a path still being tracked adds to errorCount, so a duplicate
                        // failure message for the same file is not counted twice.
                        if(path!=null){
                            if(mSendThreadList.containsKey(path)){
                                errorCount++;
                                mSendThreadList.get(path).close();
                                mSendThreadList.remove(path);
                            }
                        }
                        // The peer is sent command 16 with result 0, then the UI receives a start
                        // broadcast whose errorCount extra is 1.
                        sendReConnectInfo( mServerPort,16,0);
                        Intent intent = new Intent(Constant.BORADCAST_AP_START_SEND);
                        intent.putExtra("errorCount", 1);
                        sendBroadcast(intent);
                        checkSendFile();
                        break;
                    }
                    case RE_SUCESSFULL:
                        mConnecting=false;
                        if(path!=null){
                            if(mSendThreadList.containsKey(path)){
                                mSendThreadList.get(path).close();
                                mSendThreadList.remove(path);
                            }
                        }
                        checkSendFile();
                        break;
                    // Unlike ERROR_NOCONECT, this also sends command 16 with result 0 to the peer
                    // and runs checkSendFile, which, with the queue and map now empty, ends the
                    // round.
                    case RE_ERROR_NOCONECT:
                        mConnecting=false;
                        deleteAll();
                        sendBroadcast(new Intent(Constant.BORADCAST_AP_LOST_CONNECTION));
                        sendReConnectInfo( mServerPort,16,0);
                        checkSendFile();
                        break;
                    // Disconnect notice: cleanup happens only if the device name in the data
                    // matches the connected device; a different device breaks out and the message
                    // is ignored.
                    case 6: //断开连接 全删掉
                        b = msg.getData();
                        if(b!=null){
                            String reset_data = b.getString("data");
                            try {
                                String mobileName = new JSONObject(reset_data).getString("device");// 手机名字
                                String ip = new JSONObject(reset_data).getString("ip");
                                LogManager.d("disconeect ip:"+ip+",connect mIP:"+mIp);
                                if(mobileName==null||mobileName.equals(mMobileName)){
                                }else{
                                    break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        //清除，也不管断点续传，直接干掉
                        mConnecting=false;
                        deleteAll();
                        LogManager.e("BORADCAST_AP_LOST_CONNECTION:1");
                        sendBroadcast(new Intent(Constant.BORADCAST_AP_LOST_CONNECTION));
                        break;
                    // Peer asks to receive files; while a session is already active the reply is
                    // result 0 and nothing else changes.
                    case 9:  //发送文件
                        b = msg.getData();
                        if(b!=null){
                            mServerPort=b.getInt("serverport");
                            LogManager.e("============:"+ mServerPort);
                            if(mConnecting){
                                sendReConnectInfo(mServerPort,9,0);
                                break;
                            }
                            mIp = b.getString("ip");
                            mPort=b.getInt("port");
                            String  data=b.getString("data");
                            try {
                                mMobileName = new JSONObject(data).getString("device");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            errorCount=0;
                            hasSendCount=0;
                            mConnecting=true;
                            // Clearing the queue drops anything left from an earlier round before
                            // the new peer's session begins.
                            if(mList!=null){
                                mList.clear();
                            }
                            Intent intent = new Intent();
                            intent.setAction(Constant.BORADCAST_AP_DEVICE);
                            intent.putExtra("device", mMobileName);
                            sendBroadcast(intent); //发送广播，连接成功
                            // The socket test runs off the main thread; if it connects, the test
                            // socket is closed and the reply is result 1, otherwise mConnecting is
                            // cleared and the reply is 0.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    mClientThread = new SendClientSocket(getApplicationContext(), mIp, mPort, null);
                                    if (mClientThread.getSocketState()) {
                                        mClientThread.close();
                                        sendReConnectInfo( mServerPort,9,1);
                                    } else {
                                        mConnecting=false;
                                        LogManager.e("send hand fail!");
                                        sendReConnectInfo( mServerPort,9,0);
                                    }
                                }
                            }).start();
                        }
                        break;
                    // Peer has connected back: a first contact starts a session and sends the
                    // handshake, while a repeat contact during a session only sends a connected
                    // notice to the ip in this message.
                    case 1:  //发送连接信息
                        b = msg.getData();
                        if(b!=null){
                             LogManager.e(" 对面已经连接过来 开始发送握手信息 connecting:"+mConnecting);
                             mPort = b.getInt("port");
                             String  data=b.getString("data");
                             String ip = b.getString("ip");
                            try {
                                JSONObject obj = new JSONObject(data);
                                mMobileName = obj.getString("device");
                                version = obj.getInt("version");
                                if(mConnecting){
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The notice is sent only when a queue exists, so a
                                            // repeat contact before the first handshake built
                                            // mList gets no answer.
                                            if(mList!=null){
                                                mClientThread = new SendClientSocket(getApplicationContext(), ip,mPort, null);
                                                mClientThread.sendConnected();
                                            }
                                        }
                                    }).start();
                                    break;
                                }
                                mIp = b.getString("ip");

                                errorCount=0;
                                hasSendCount=0;
                                mConnecting=true;
                                // Nothing is sent until resolveSendList has filled mSendList;
                                // totalCount is taken here and later feeds the error count in
                                // checkSendFile.
                                if(mSendList!=null){
                                    totalCount = mSendList.size();
                                    Intent intent = new Intent();
                                    intent.setAction(Constant.BORADCAST_AP_DEVICE);
                                    intent.putExtra("device", mMobileName);
                                    sendBroadcast(intent); //发送广播，连接成功
                                    LogManager.e(" 发送握手信息");
                                    // mList is rebuilt from mSendList before the thread starts, and
                                    // the handshake sends its size together with mFileTotalSize.
                                    if(mList==null){
                                        mList = new ArrayList<SendFile>();
                                    }else{
                                        mList.clear();
                                    }
                                    mList.addAll(mSendList);
                                    // The size is captured before the thread starts so the
                                    // handshake reports the list as it was copied, even if handler
                                    // cases later change mList.
                                    final int listSize = mList.size();
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(mList!=null){
                                                mClientThread = new SendClientSocket(getApplicationContext(), mIp,mPort, null);
                                                // On failure only mConnecting is cleared; no message
                                                // goes back to the peer from this path.
                                                boolean conected = mClientThread.getSocketState();
                                                if (conected) {
                                                    LogManager.e("send hand succ!");
                                                    mClientThread.sendHandler(listSize,mFileTotalSize);
                                                    if(version!=1){
                                                        //对方版本不同，通知界面
                                                        Intent intent = new Intent(Constant.BORADCAST_AP_SOCKET_DIFFVERSION);
                                                        intent.putExtra("version", version);
                                                        sendBroadcast(intent);
                                                    }
                                                } else {
                                                    mConnecting=false;
                                                    LogManager.e("send hand fail!");
                                                }
                                            }
                                        }
                                    }).start(); //执行发送握手数据
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case ERROR: //传输失败
                        // Same bookkeeping as RE_ERROR without the reply to the peer: count the
                        // failure once, free the slot, then let checkSendFile move on.
                        if(path!=null){
                            if(mSendThreadList.containsKey(path)){
                                errorCount ++;
                                mSendThreadList.get(path).close();
                                mSendThreadList.remove(path);
                            }
                        }
                        LogManager.d("checkSendFile error");
                        checkSendFile();
                        break;
                    case 4:  //删除传输列表
                        // Expects JSON with a boolean "allselect"; true drops everything,
                        // otherwise every path in the "paths" array is removed one by one.
                        String reponse = msg.getData().getString("data");
                        if(reponse!=null&&reponse.length()>0){
                            try {
                                JSONObject obj = new JSONObject(reponse);
                                boolean all = obj.getBoolean("allselect");
                                if(all){
                                    deleteAll();
                                    break;
                                }
                                JSONArray array  = obj.getJSONArray("paths");
                                int count = array.length();
                                for(int i=0;i<count;i++){
                                    // Each delete call ends with its own checkSendFile, so
                                    // removing several paths may start the next file partway
                                    // through the loop.
                                    delete(array.getString(i));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case 5: //发送文件列表
                        sendFileList();
                        break;
                    default:
                        break;
                }

            }

        };

    }
    /**
     * Sends {"result": state} to the peer as command cmd on the accepted connection for the given
     * port; nothing happens when the server socket is missing or down, and the parameter shadows
     * the field of the same name.
     */
    public void sendReConnectInfo(int mServerPort,int cmd,int state ){
        if(mServerSocketThread!=null&&mServerSocketThread.getSocketState()){
            try {
                JSONObject obj = new JSONObject();
                obj.put("result", state);
                mServerSocketThread.getApServerAcceptSocket(mServerPort).addData((short)(cmd), obj.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * 发送文件列表，做判断，
     */
    public void sendFileList() {
        // Repeats the file list to the peer from a background task while the client socket stays
        // up, then broadcasts start and runs checkSendFile on the main thread.
        AsyncTask<List<SendFile>, Void, Boolean> asyncTask = new AsyncTask<List<SendFile>, Void, Boolean>() {
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                sendBroadcast(new Intent(Constant.BORADCAST_AP_START_SEND));
                LogManager.d("checkSendFile sendFileList");
                checkSendFile();
            }
            @Override
            protected Boolean doInBackground(List<SendFile>... arg0) {
                boolean result = false;
                try {
                    List<SendFile> list = arg0[0];
                    // A null or empty queue skips the socket entirely, so the result stays false,
                    // but onPostExecute still broadcasts and calls checkSendFile.
                    if (list != null && list.size() > 0) {
                        mClientThread = new SendClientSocket(getApplicationContext(), mIp, mPort, null);
                        boolean conected = mClientThread.getSocketState();
                        if (conected) {
                            // The list is resent every 200 ms and the loop ends only when
                            // getSocketState turns false, so this task holds its executor thread
                            // for the whole connection.
                            while(mClientThread.getSocketState()) {
                                mClientThread.sendFileList(list);
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            result = true;
                        }
                    }
                } catch (Exception e) {
                } catch (Throwable e) { }
                return result;
            }

        };
        // Utils.isChangeMethod picks the plain execute call or the shared pool from
        // ExecutorServiceUtil for both AsyncTasks in this class.
        if(Utils.isChangeMethod()){
            asyncTask.execute(mList);
        }else{
            asyncTask.executeOnExecutor(ExecutorServiceUtil.getInstance(), mList);
        }
    }

    /**
     * Removes one file by path from both the queue and the running map, closing its thread, so a
     * file is cancelled whether or not it has started.
     */
    public void delete(String path){

        SendFile sendFile = new SendFile();
        sendFile.setmFilePath(path);
        if(mList!=null&&mList.contains(sendFile)){
            mList.remove(sendFile);
        }
        if(mSendThreadList.containsKey(path)){
            mSendThreadList.get(path).close();
            mSendThreadList.remove(path);
        }
        LogManager.d("checkSendFile delete");
        // Removing a running file frees the slot, and removing the last file lets checkSendFile
        // broadcast the end of the round.
        checkSendFile();
    }
    /**
     * Drops every queued file and closes every running transfer; unlike delete it does not call
     * checkSendFile, so no end-of-round broadcast follows.
     */
    public void deleteAll(){
        if(mList!=null){
            mList.clear();
        }
        Set<Map.Entry<String, SendFileThead>> entryseSet = mSendThreadList.entrySet();
        for (Iterator<Map.Entry<String, SendFileThead>> it =  entryseSet.iterator(); it.hasNext();) {
            Map.Entry<String, SendFileThead> entry = it.next(); // 直接得到下一个
            SendFileThead t = entry.getValue();
            t.close();
        }
        if(mSendThreadList!=null){
            mSendThreadList.clear();
        }
    }

    /**
     * Builds mSendList from the current selection: apps get a PNG icon, album folders are expanded
     * into their images, and the rest pass through with a JPEG thumbnail.
     */
    public void resolveSendList(){
        AsyncTask<Hashtable<String, SendFile>, Void, List<SendFile> > item= new AsyncTask<Hashtable<String, SendFile>, Void, List<SendFile> >(){
            protected void onPostExecute(List<SendFile>  result) {
                // Runs on the main thread; a null result leaves the previous mSendList unchanged
                // and sends no success broadcast.
                if(result!=null){
                    mSendList= result;
                    Intent intent = new Intent();
                    intent.setAction(Constant.BORADCAST_GETLIST_SUCCESS);
                    sendBroadcast(intent);
                }
            }
            @Override
            protected  List<SendFile>  doInBackground(Hashtable<String, SendFile>... arg0) {
                Hashtable<String, SendFile> hashtable = arg0[0];
                LogManager.d("List<SendFile> doInBackground hashtable:"+hashtable.size());
                List<SendFile> list = null;
                if (hashtable != null) {
                    list = new ArrayList<SendFile>();
                    Iterator<Map.Entry<String, SendFile>> iter = hashtable.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<String, SendFile> entry = iter.next();
                        SendFile file = entry.getValue();
                        // Type 0 entries load their bitmap by package name when none is set yet,
                        // and are encoded as PNG; other types encode their existing thumbnail as
                        // JPEG.
                        if(file.getmType()==0){ //应用
                            if(file.getThumbnailBitmap()==null){
                                Bitmap bitmap =Utils.getProgramImageByPackageName(getApplicationContext(), file.getPackageName());
                                file.setThumbnailBitmap(bitmap);
                            }
                            file.setThumbnailIcon(MsgUtils.bitmapToBase64(file.getThumbnailBitmap(), Bitmap.CompressFormat.PNG));
                        }else{
                            file.setThumbnailIcon(MsgUtils.bitmapToBase64(file.getThumbnailBitmap(), Bitmap.CompressFormat.JPEG));
                        }

                        // A type 4 entry is not added itself; each image in the album is added as
                        // its own type 1 file.
                        if(file.getmType()==4){ //相册文件夹，展开其中的图片
                            getChildPhoto(file.getmFileName(), list);
                        }else{
                            // Duplicates are skipped before their size is added, so mFileTotalSize
                            // counts each file once.
                            if(!list.contains(file)){
                                mFileTotalSize = mFileTotalSize +file.getmFileSize();
                                list.add(file);
                            }
                        }
                    }
                }
                return list;
            }
        };
        // The selection is copied into a new Hashtable on the calling thread, so the background
        // task iterates a separate table rather than the one sendFileUtils holds.
        Hashtable<String, SendFile> haHashMap = new Hashtable<String, SendFile>();
        // The total is reset before the task starts, because doInBackground and getChildPhoto only
        // add to it.
        mFileTotalSize = 0;
        if(mSendUtils.mhaHashMap!=null){
            LogManager.d("mSendUtils.mhaHashMap"+mSendUtils.mhaHashMap.size());
            haHashMap.putAll(mSendUtils.mhaHashMap);
        }else{
            LogManager.d("mSendUtils.mhaHashMap null");
        }
        if(Utils.isChangeMethod()){
            item.execute(haHashMap);
        }else{
            item.executeOnExecutor(ExecutorServiceUtil.getInstance(), haHashMap);
        }
    }

    /**
     * Lists every image whose bucket display name equals Fname and appends each as a type 1
     * SendFile, adding its size to mFileTotalSize.
     */
    private void getChildPhoto(String Fname ,List<SendFile> list) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        String[] projection = {MediaStore.Images.Media._ID,MediaStore.Images.Media.BUCKET_ID,MediaStore.Images.Media.DISPLAY_NAME,MediaStore.Images.Media.DATA};
        String selection  = MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " =?";
        String[] selectionArgs = {String.valueOf(Fname)};
        ContentResolver cr = getContentResolver();
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,projection, selection, selectionArgs, "");
        while (cursor.moveToNext()) {
            String folderId = cursor.getString(cursor.getColumnIndex(Media.BUCKET_ID));
            long fileId= cursor.getLong(cursor.getColumnIndex(Media._ID));
            String finaName = cursor.getString(cursor.getColumnIndex(Media.DISPLAY_NAME));
            String path = cursor.getString(cursor.getColumnIndex(Media.DATA));
            SendFile sendfile = new SendFile();
            sendfile.setId(fileId);
            sendfile.setmFid(folderId);
            sendfile.setmFileName(finaName);
            sendfile.setmFilePath(path);
            File file = new File(sendfile.getmFilePath());
            // File.length gives 0 for a path that does not exist, so such an image is still listed
            // but adds nothing to the total.
            long size = file.length();
            sendfile.setmFileSize(size);
            sendfile.setmType(1);
            // An image already in the list is skipped along with its size; no thumbnail is set for
            // these entries.
            if(!list.contains(sendfile)){
                mFileTotalSize = mFileTotalSize +size;
                list.add(sendfile);
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * 检查待发送列表：有空闲发送线程时启动下一个文件，全部结束时广播发送结果
     */
    public void checkSendFile() {
        // No queue exists yet; once no transfer is running the round ends and the error count is
        // the files never started, e.g. totalCount 5 and hasSendCount 3 give 2.
        if (mList == null) {
            if (mSendThreadList == null || mSendThreadList.size() == 0) {
                mConnecting=false;
                // mList has never been filled here, so the round ends as soon as no sending thread
                // remains. The error count is derived from totalCount - hasSendCount.
                errorCount=totalCount - hasSendCount;
                Intent intent = new Intent(Constant.BORADCAST_AP_END_SEND);
                intent.putExtra("errorCount",errorCount );
                LogManager.d("checkSendFile errorcount 2:"+errorCount);
                sendBroadcast(intent);
            }
            return;
        }
        synchronized (mList) {
            if (mList != null && mList.size() > 0) {
                // With MAXNUM at 1, a new file starts only when the map is empty; otherwise the
                // queue waits for a result message to call back here.
                if (mSendThreadList.size() < MAXNUM) { //正在发送的文件线程数目小于最大值
                    // The head is removed even if its path is already running, so a duplicate
                    // entry is dropped rather than sent twice.
                    SendFile sendFile = mList.get(0);
                    mList.remove(0);
                    if (!mSendThreadList.containsKey(sendFile.getmFilePath())) { //不存在，则开启线程发送
                        sendFile(sendFile);
                    }
                    // The recursion fills free slots one file per call: with queue [A, B] and an
                    // empty map, A starts, the nested call sees a full map and returns, and B
                    // waits for A's result.
                    checkSendFile();
                }
            } else {
                // An empty queue with transfers still running does nothing; the last result
                // message to arrive reaches this point with an empty map and ends the round.
                if (mSendThreadList == null || mSendThreadList.size() == 0) {
                    mConnecting=false;
                    // The end result reports the per-failure counts gathered during the round.
                    Intent intent = new Intent(Constant.BORADCAST_AP_END_SEND);
                    intent.putExtra("errorCount",errorCount );
                    LogManager.d("checkSendFile errorcount 1:"+errorCount);
                    sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * 移除业务的时候，要停止服务器Scoket,和关闭客户端的Scoket
     */
    public void onDestroy() {
        // Running transfers are closed first, then the peer is sent an end notice over the last
        // client socket, then the listener is closed and the pool threads are interrupted.
        deleteAll();
        if(mClientThread!=null){
            mClientThread.sendEnd();
            mClientThread.close();
            mClientThread = null;
        }
        closeServiceSocket();
        mThreadPool.shutdownNow();
        mThreadPool = null;
        super.onDestroy();
    }

    /**
     * 发送文件，更新进度
     *
     * @param sendFile
     */
    public void sendFile(SendFile sendFile) {
        // App entries are reported to the stats with ".apk" appended to the name; other files use
        // their name as is.
        if (sendFile.getmType() == 0) {
            MobileStats.onFastTransfer(getApplicationContext(), sendFile.getmFileName()+".apk", sendFile.getmFileSize(), true);
        }else{
            MobileStats.onFastTransfer(getApplicationContext(), sendFile.getmFileName(), sendFile.getmFileSize(), true);
        }
        sendFile.setTarge(mMobileName);
        // 记录传输信息
        mFastDao.insertFastInfo(sendFile, true);
        // isTry is passed along so a file re-queued by case 16 is sent with the resume flag set.
        mSendFileThead = new SendFileThead(getApplicationContext(), sendFile, mIp, mPort,sendFile.isTry(),mHandler);
        if(mThreadPool!=null&& mSendFileThead!=null){
            mThreadPool.execute(mSendFileThead);
            // The thread is registered by path right after it is queued; its result message goes
            // through mHandler on the main thread, so when this runs on the main thread the entry
            // exists before that message is handled.
            mSendThreadList.put(sendFile.getmFilePath(), mSendFileThead);
            // Counts files handed to the pool, whatever their outcome; checkSendFile uses it in
            // the no-queue branch.
            hasSendCount++;
            LogManager.d("totalcount:"+totalCount+",hasSendCount:"+hasSendCount+",errorCount:"+errorCount);
        }
    }

    /**
     * 通过文件路径获取图片信息
     * @param path
     * @return
     */
    public SendFile getImageInfoByPath(String path){
        // Returns null for a null path or when no MediaStore image matches; the path is
        // URI-decoded before it is used as the DATA filter.
        SendFile sendfile = null;
        if(path==null){
            return sendfile;
        }
        String s= Uri.decode(path);
        ContentResolver cr = getContentResolver();
        StringBuffer buff = new StringBuffer();
        buff.append("(")
                .append(Media.DATA)
                .append("=?")
                .append(")");
        String[] projection = { Media._ID, Media.BUCKET_ID,
                Media.DISPLAY_NAME, Media.DATA};
        Cursor cursor = cr.query(Media.EXTERNAL_CONTENT_URI,projection, buff.toString(), new String[]{s}, null);
        cursor.moveToFirst();
        // Each matching row builds a new SendFile, so with several rows the last one is returned.
        while (!cursor.isAfterLast()) {
            int colid = cursor.getColumnIndex(Media._ID);
            String folderId = cursor.getString(cursor.getColumnIndex(Media.BUCKET_ID));
            long fileId= cursor.getLong(cursor.getColumnIndex(Media._ID));
            String finaName = cursor.getString(cursor.getColumnIndex(Media.DISPLAY_NAME));
            String filepath = cursor.getString(cursor.getColumnIndex(Media.DATA));
            sendfile = new SendFile();
            sendfile.setId(fileId);
            sendfile.setmFid(folderId);
            sendfile.setmFileName(finaName);
            sendfile.setmFilePath(filepath);
            File file = new File(sendfile.getmFilePath());
            long size = file.length();
            sendfile.setmFileSize(size);
            sendfile.setmType(1);
            sendfile.setmIcon(Thumbnails.getThumbnail(cr, fileId, 1, mOptions));  //缩略图
            sendfile.setThumbnailBitmap(Thumbnails.getThumbnail(mContentResolver,fileId,Thumbnails.MICRO_KIND,mOptions));
            // The smaller MICRO_KIND thumbnail is the one Base64-encoded as JPEG for sending to
            // the peer.
            sendfile.setThumbnailIcon(MsgUtils.bitmapToBase64(sendfile.getThumbnailBitmap(), Bitmap.CompressFormat.JPEG));
            cursor.moveToNext();
        }
        if (cursor != null) {
            cursor.close();
        }
        return sendfile;
    }
}
