/*
 * Runs a socket server on port 9999 and sends the selected files to a peer one at a time.
 * onStartCommand starts the server and launches SendRecordTask on a snapshot of the selected-file
 * map. checkSendQueue takes files from the head of selectedFiles and hands each to sendFile.
 * sendFile saves a record, then runs a FileSender on a single-thread executor and registers it in
 * the static mhaHashMap by file path. The queue is advanced only while that map is empty, so at
 * most one sender is active. When both the list and the map are empty, ACTION_SEND_DONE is
 * broadcast with errorCount.
 */
package com.renvanex.market.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import com.renvanex.market.db.FastRecordAdapter;
import com.renvanex.market.comm.SelectedFileStore;
import com.renvanex.market.connect.wifiap.FileSender;
import com.renvanex.market.connect.wifiap.SendServer;
import com.renvanex.market.connect.wifiap.SocketServer;
import com.renvanex.market.connect.wifiap.WifiApActions;
import com.renvanex.market.model.SendFile;
import com.renvanex.market.stats.MobileStats;
import com.renvanex.market.util.Logger;
import com.renvanex.market.util.ThreadPool;
import com.renvanex.market.comm.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class FastService extends Service  {
	public Handler handler;
	public List<SendFile> selectedFiles;
	int sendIndex;
	int sendMode;
	int errorCount;
	
	SendServer senderServer;
	public FileSender currentSender;
	public static boolean sending;
	private SocketServer socketServer;
	long totalSize;
	/**
	 * In-flight senders keyed by file path. The map is static, so it is shared by every instance
	 * of the service and outlives any one of them.
	 */
	static final Map<String, FileSender> mhaHashMap = new HashMap<String, FileSender>();
	private SelectedFileStore sendUtils;
	private ExecutorService executor;
	public List<SendFile> fileList;
	private FastRecordAdapter fileDb;
	String targetName;
	String deviceName;
	private ContentResolver resolver;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sendUtils = SelectedFileStore.getInstance(this);
		createHandler();
		// A single worker thread means only one queued FileSender runs at a time.
		executor = Executors.newFixedThreadPool(1);
		fileDb = new FastRecordAdapter(getApplicationContext());
		resolver = getContentResolver();
		new BitmapFactory.Options();
	}
	
	//开启服务器
	public void startServer(){
		if(socketServer == null){
			socketServer = new SocketServer(FastService.this.getApplicationContext(), 9999,this.handler);
			socketServer.start();
		}else{
			// A server that is present but no longer running is shut down and replaced by a new
			// one on the same port.
			if(!socketServer.isRunning()){
				stopServer();
				socketServer = new SocketServer(FastService.this.getApplicationContext(), 9999,this.handler);
				socketServer.start();	
			}
		}
	}
	public void stopServer(){
		if(socketServer != null){
			socketServer.shutdown();
			socketServer = null;
		}
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			// A null intent returns 0, which is Service.START_STICKY_COMPATIBILITY.
			return 0;
		}

		String action = intent.getAction(); 
		if(action.equals(WifiApActions.ACTION_START))
			{
				startServer();
				syncSendRecords();
			}
		return super.onStartCommand(intent, flags, startId);
	}

	public void createHandler() {
		handler = new ServiceHandler(this);
	}
	
	/**
	 * The reply is only sent while the server runs. It goes to the client found by sendid as
	 * {"result":result}, with cmd narrowed to short.
	 */
	public void sendResult(int sendid, int cmd, int result) {
		if(socketServer != null)
			if(socketServer.isRunning()) {
	        	try {
					JSONObject obj = new JSONObject();
					obj.put("result",  result);
					socketServer.getClient(sendid).send((short) cmd, obj.toString(), null);
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}
	}

	public void dispatchSendList() {
		SendFileTask task = new SendFileTask(this);
		if (AppUtils.isPreHoneycomb()) {
			task.execute(new List[] { selectedFiles });
		} else {
			task.executeOnExecutor(ThreadPool.getExecutor(),
					new List[] { selectedFiles });	
		}
	}

	/**
	 * A new SendFile holding only the path is used as the lookup key, so the list match depends on
	 * how SendFile defines equality. A matching in-flight sender is cancelled, and the queue is
	 * then re-checked so the next file can start.
	 */
	public void removeFile(String filepath) {
		SendFile sendfile = new SendFile();
		sendfile.setmFilePath(filepath);
		if (selectedFiles != null && selectedFiles.contains(sendfile)) {
			selectedFiles.remove(sendfile);
		}
		if (mhaHashMap.containsKey(filepath)) {
			mhaHashMap.get(filepath).cancel();
			mhaHashMap.remove(filepath);
		}
		Logger.d("checkSendFile delete");
		checkSendQueue();
	}

	public void clearAll() {
		if (selectedFiles != null)
			selectedFiles.clear();
		for (Map.Entry<String, FileSender> entry : mhaHashMap
				.entrySet()) {
			entry.getValue().cancel();
		}
		if (mhaHashMap != null)
			mhaHashMap.clear();
	}

	

	public void syncSendRecords() {
		SendRecordTask task = new SendRecordTask(this);
		// The file map is copied into a Hashtable snapshot before the task runs. A Hashtable
		// throws on null keys or values, so any null entry in fileMap would fail here.
		Hashtable hashTable = new Hashtable();
		if (sendUtils.fileMap != null) {
			Logger.d("mSendUtils.mhaHashMap"+sendUtils.fileMap.size());
			hashTable.putAll(sendUtils.fileMap);
		}else{
			Logger.d("mSendUtils.mhaHashMap null");
		}
		if (AppUtils.isPreHoneycomb()) {
			task.execute(new Hashtable[] { hashTable });
		} else {
			task.executeOnExecutor(ThreadPool.getExecutor(),
					new Hashtable[] { hashTable });
		}
	}

	// 扫描指定相册中的图片信息
	final void scanImages(final String fid, List<SendFile> sendlist) {
		new BitmapFactory.Options();
		
		String[] projection = new String[] { ImageColumns._ID,
				ImageColumns.BUCKET_ID, ImageColumns.DISPLAY_NAME,
				ImageColumns.DATA };
		// Images are matched by album display name, even though the parameter is named fid.
		String selection = ImageColumns.BUCKET_DISPLAY_NAME + " = ?";
		 Cursor imagecursor = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				selection, new String[] { String.valueOf(fid) }, "");
		long fileId = 0;
		while (imagecursor != null && imagecursor.moveToNext()) {
			String filefid = imagecursor.getString(imagecursor
					.getColumnIndex(ImageColumns.BUCKET_ID));
			fileId = imagecursor.getLong(imagecursor
					.getColumnIndex(ImageColumns._ID));
			String displayname = imagecursor.getString(imagecursor
					.getColumnIndex(ImageColumns.DISPLAY_NAME));
			String path = imagecursor.getString(imagecursor
					.getColumnIndex(ImageColumns.DATA));
			SendFile imageinfo = new SendFile();
			imageinfo.setId(fileId);
			imageinfo.setmFid(filefid);
			imageinfo.setmFileName(displayname);
			imageinfo.setmFilePath(path);
			// The size comes from File.length, which is 0 for a missing file. Duplicates already
			// in sendlist are skipped before their size is added to totalSize.
			File file = new File(imageinfo.getmFilePath());
			long filesize = file.length();
			imageinfo.setmFileSize(filesize);
			imageinfo.setmType(1);
			if (sendlist.contains(imageinfo)) {
				continue;
			}
			totalSize += filesize;
			sendlist.add(imageinfo);
		}
		if (imagecursor != null && !imagecursor.isClosed()) {
			imagecursor.close();
		}
	}

	public void checkSendQueue() {
		// With no list at all, completion is still reported once no sender remains.
		if (selectedFiles == null) {
			if (mhaHashMap == null || mhaHashMap.size() == 0) {
					sending = false;
					Intent intent = new Intent(WifiApActions.ACTION_SEND_DONE);
					intent.putExtra("errorCount", errorCount);
					Logger.d("checkSendFile errorcount:"+errorCount);
					sendBroadcast(intent);
			}
			return;
		}
		SendFile currentFileinfo;
		synchronized (selectedFiles) {
			if (selectedFiles != null && selectedFiles.size() > 0) {
				// The head file is dequeued only when no sender is active. The recursive call then
				// sees the newly registered sender and returns, so one call starts at most one
				// file.
				if (mhaHashMap.size() < 1) {
					currentFileinfo = selectedFiles.get(0);
					selectedFiles.remove(0);
					if (!mhaHashMap.containsKey(currentFileinfo.getmFilePath())) {
						sendFile(currentFileinfo);
					}
					checkSendQueue();
				}
			}else{
				if (mhaHashMap == null || mhaHashMap.size() == 0) {
						sending = false;
						Intent intent = new Intent(WifiApActions.ACTION_SEND_DONE);
						intent.putExtra("errorCount", errorCount);
						Logger.d("checkSendFile errorcount:"+errorCount);
						sendBroadcast(intent);
				}
			}
		}
		
	}

	@Override
	public void onDestroy() {
		// Senders are cancelled before the servers stop, and the executor is interrupted last so
		// running transfers end.
		clearAll();
		if (senderServer != null) {
			senderServer.stop();
			senderServer = null;
		}
		stopServer();
		executor.shutdownNow();
		executor = null;
		super.onDestroy();
	}

	//发送文件
		public void sendFile(SendFile sendfile) {
			// 统计
			if(sendfile.getmType() == 0){
				MobileStats.recordSend(this.getApplicationContext(), sendfile.getmFileName()+".apk", sendfile.getmFileSize(), true);
			}else{
				MobileStats.recordSend(this.getApplicationContext(), sendfile.getmFileName(), sendfile.getmFileSize(), true);
			}
			sendfile.setTarge(targetName);
			// The record is saved before the transfer starts, so it exists even if the send fails.
			fileDb.save(sendfile, true);
			currentSender = new FileSender(
					this.getApplicationContext(), sendfile, deviceName,sendMode, sendfile.isTry(),handler);
		
			if (executor != null && currentSender != null) {
				// The sender is registered only after it is submitted, so checkSendQueue treats
				// the file as active from then on.
				executor.execute(currentSender);
				mhaHashMap.put(sendfile.getmFilePath(), currentSender);
			}
		}

	

}
