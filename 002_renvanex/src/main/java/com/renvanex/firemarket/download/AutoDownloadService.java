/*
 * Runs queued automatic app-update downloads as an Android service, one at a time by default. An
 * "autoStartDownload" intent adds an ApkInfo to the static wait list, records it in DownloadDao
 * and calls checkDownWait. checkDownWait takes the head of the list and calls download(), which
 * submits a DownloadFile to the pool and registers it in autoDownloadThread under its download
 * URL. Each DownloadFile reports back through mHandler, and completion or failure calls
 * checkDownWait again to start the next item. When nothing is waiting or running, the service
 * stops itself, and onDestroy pauses everything and records the pause.
 */
package com.renvanex.firemarket.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.renvanex.firemarket.comm.ApkUtils;
import com.renvanex.firemarket.comm.StorageUtil;
import com.renvanex.firemarket.comm.ToastUtil;
import com.renvanex.firemarket.comm.Utils;
import com.renvanex.firemarket.comm.conn.NetWorkAsyn;
import com.renvanex.firemarket.dao.DownloadDao;
import com.renvanex.firemarket.model.ApkInfo;
import com.renvanex.firemarket.stats.MobileStats;
import com.renvanex.firemarket.util.ExecutorServiceUtil;
import com.renvanex.firemarket.util.LogManager;
import com.renvanex.market.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 功能：实现自动下载的核心线程服务类
 */
public class AutoDownloadService extends Service{

	private Context mContext = this;
	/**
	 * Static so that the static deleteAllDownInfo can reach it; it is only assigned in onCreate,
	 * so deleteAllDownInfo depends on the service having been created.
	 */
	private static DownloadDao mDownloadDao;
	/**
	 * Holds only items still waiting: checkDownWait removes an item from index 0 before it starts
	 * that item.
	 */
	private static List<ApkInfo> mDownloadList;
	private ExecutorService mThreadPool;
	/**
	 * Maps a download URL (the patch URL when present, otherwise the full URL) to its running
	 * task. checkDownWait compares its size with Max_Thread_small to cap how many tasks run at
	 * once.
	 */
	private static final Map<String, DownloadFile> autoDownloadThread = new HashMap<String, DownloadFile>();
	private DownloadFile mDownloadFileThread;
	@Override
	public void onCreate() {
		super.onCreate();
		mDownloadList = new ArrayList<ApkInfo>();
		// The pool size and the cap in checkDownWait both come from Max_Thread_small, so a started
		// task never waits for a pool thread.
		mThreadPool = Executors.newFixedThreadPool(Constants.Max_Thread_small);	//默认同时只有一个下载线程
		mDownloadDao = new DownloadDao(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Built with the no-argument constructor, so it binds to the looper of the thread creating the
	 * service. Every DownloadFile made in download() receives this handler to post state changes,
	 * completion, failure and restart requests.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			ApkInfo apkInfo = (ApkInfo) msg.obj;
			if(apkInfo != null){
				int appId = apkInfo.getAppid();
				switch (what) {
				case 102://下载状态变化
					if (apkInfo.getStatus() == Constants.DOWNLOAD_PAUSE) {
						return;
					}
					String url = getDownloadUrl(apkInfo);
					// With arg1 == 1, a running task is paused and dropped only when DownloadDao
					// reports no auto-download record for the item.
					if (msg.arg1 == 1) {
						if (autoDownloadThread.containsKey(url) && !mDownloadDao.hasAutoDownloaded(apkInfo)){
							autoDownloadThread.get(url).setPause();
							autoDownloadThread.remove(url);
						}
					}
					break;
				case 103://下载完成
					// The task leaves the map before checkDownWait runs further down, which frees
					// the single slot so the next waiting item can start.
					deleteApkInfo(apkInfo);
					apkInfo.setStatus(Constants.DOWNLOAD_INSTALL);
					ApkUtils.getInstance(mContext).removeAutoRefer(apkInfo.getApp_pname());
					
					DownloadManager.getInstance(mContext).notifyDownloadStateChanged(apkInfo.getApp_pname(), 
							apkInfo.getVersion_code(), 
							apkInfo.getStatus(),
							apkInfo.getDownSize());
					
					/**
					 * 统计下载成功
					 */
					MobileStats.onOldAppDown(mContext, String.valueOf(appId), "down_succ", "update", "", "", "\u81ea\u52a8\u5347\u7ea7", "");
					
					/**
				     * 等待列表检测，开始下一个下载 
				     */
					checkDownWait();
				
					/**
					 * 更改数据库下载状态
					 */
					mDownloadDao.updateDownloadState(apkInfo, Constants.DOWNLOAD_INSTALL);
					
					// Reports the finished app id through NetWorkAsyn. Utils.isChangeMethod()
					// decides between plain execute and the shared executor from
					// ExecutorServiceUtil.
					NetWorkAsyn mAsyn = new NetWorkAsyn(mContext);
					mAsyn.setMethod("App-count");
					if(Utils.isChangeMethod()){
						mAsyn.execute(new String[]{String.valueOf(appId)});
					}else{
						mAsyn.executeOnExecutor(ExecutorServiceUtil.getInstance(), new String[]{String.valueOf(appId)});
					}
					break;
				case 104://下载失败
					dealDownLoadError(apkInfo);
					break;
				case 108://同样地址的单独开始下载
					LogManager.e("\u91cd\u65b0\u5f00\u59cb\u4e0b\u8f7d==============:" + apkInfo.getAppid());
					// download() first pauses and replaces any task registered under the same URL,
					// so a restart never leaves two tasks for one URL.
					download(apkInfo);
					break;
				default:
					break;
				}
			}
		}
	};
	/**
	 * Marks the item FAIL, drops its task, saves the state and then advances the queue. The item
	 * is not put back in the wait list, so it is not retried automatically.
	 */
	public void dealDownLoadError(ApkInfo apkInfo){
		apkInfo.getErrorMessage();
		apkInfo.setStatus(Constants.DOWNLOAD_FAIL);
		//将当前线程暂停并移除
		if(autoDownloadThread.containsKey(getDownloadUrl(apkInfo))){
			autoDownloadThread.get(getDownloadUrl(apkInfo)).setPause();
			autoDownloadThread.remove(getDownloadUrl(apkInfo));
		}
		int status = apkInfo.getStatus();
		mDownloadDao.updateDownloadState(apkInfo, status);
		
		checkDownWait();
	}
	public void deleteApkInfo(ApkInfo apkInfo){
		// Items started by checkDownWait have already left the list, so this removal only affects
		// items that are still waiting.
		if(mDownloadList != null && mDownloadList.contains(apkInfo)){
			mDownloadList.remove(mDownloadList.indexOf(apkInfo));
		}
		
		if(autoDownloadThread.containsKey(getDownloadUrl(apkInfo))){
			LogManager.e("\u5220\u9664:" + getDownloadUrl(apkInfo));
			autoDownloadThread.get(getDownloadUrl(apkInfo)).setPause();
			autoDownloadThread.remove(getDownloadUrl(apkInfo));
		}else{
			LogManager.e("\u5220\u9664\u5931\u8d25:" + getDownloadUrl(apkInfo));
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent == null)
			return 0;
		String action = intent.getAction();
		ApkInfo apkInfo = (ApkInfo) intent.getSerializableExtra("apkinfo");
    	if(action == null)
    		return 0;
		// Only this action is handled. Other actions fall through to the superclass result without
		// queueing anything.
		if(action.equals("autoStartDownload")){
    		//非流量
    		apkInfo.setFlag(10);
    		startDownload(apkInfo);
    	}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The DAO record must exist before checkDownWait runs, because checkDownWait discards queued
	 * items for which hasAutoDownloaded is false.
	 */
	private void startDownload(ApkInfo apkInfo){
		apkInfo.setStatus(Constants.DOWNLOAD_WATING);
    	apkInfo.setCreateTime(System.currentTimeMillis());
    	if(!mDownloadDao.hasAutoDownloaded(apkInfo)){
    		mDownloadDao.insertAutoDownload(apkInfo);
    	}
    	mDownloadDao.updateDownloadState(apkInfo, apkInfo.getStatus());
    	mDownloadList.add(apkInfo);
    	
    	/**
		 * 下载开始
		 */
    	MobileStats.onOldAppDown(mContext, String.valueOf(apkInfo.getAppid()), "down_start", "update", "", "", "\u81ea\u52a8\u5347\u7ea7", "");
		
		checkDownWait();
	}
	/**
	 * A non-empty patch URL wins. For example, a null or empty patch yields getDown_url(), and
	 * this same string is the key in autoDownloadThread.
	 */
	public static String getDownloadUrl(ApkInfo apkInfo){
		String patchUrl = apkInfo.getPatch();
		String url;
		if(patchUrl != null && patchUrl.length() > 0){
			url = patchUrl;
		}else{
			url = apkInfo.getDown_url();
		}
		return url;
	}

	@Override
	public void onDestroy() {
		System.out.println("\u670d\u52a1\u5173\u95ed");
		// shutdownNow interrupts running pool threads before deleteAllDownInfo pauses the tasks
		// and records their state.
		mThreadPool.shutdownNow();
		mThreadPool = null;
		LogManager.e("\u670d\u52a1\u5173\u95ed");
		deleteAllDownInfo(mContext);
		stopForeground(true);
		super.onDestroy();
	}
	/*
	 * 停止所有正在下载的任务
	 */
	public static void deleteAllDownInfo(Context context){
		if(mDownloadList != null){
			for(int i=0,size=mDownloadList.size();i<size;i++){
				mDownloadDao.updateDownloadState(mDownloadList.get(i), Constants.DOWNLOAD_PAUSE);
			}
			mDownloadList.clear();
		}
		Set<Map.Entry<String,DownloadFile>> entryseSet = autoDownloadThread.entrySet();
		for (Map.Entry<String, DownloadFile> entry : entryseSet) {
			DownloadFile manageThread = entry.getValue();
			manageThread.setPause();
			mDownloadDao.updateDownloadState(manageThread.getDownLoadUrl(), Constants.DOWNLOAD_PAUSE);
		}
		autoDownloadThread.clear();
	}
	/**
	 * 开始下载
	 */
	private void download(ApkInfo apkInfo) {
		long avaiable;
		File myfile;
		/** 
		 * 判断SD卡应用目录下是否存在对应文件目录
		 * */
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			myfile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.FILE_PATH);
			avaiable = StorageUtil.getAvailableExternalMemorySize();
		}else{
			myfile = new File(Environment.getDownloadCacheDirectory().getAbsolutePath() + Constants.FILE_PATH);
			avaiable = StorageUtil.getAvailableInternalMemorySize();
		}
		if(!myfile.exists()){	//如果该目录并不存在则直接建一个
			myfile.mkdirs();
		}
		
		int status ;
		
		if(myfile.exists()){//如果文件存在了，那么就进行下载
			// 首先判断SDCdard剩余空间是否足够
			if(avaiable < apkInfo.getApp_size()){
				apkInfo.setStatus(Constants.DOWNLOAD_FAIL);
			}else{//SDcard空间足够，则自动下载
				if(autoDownloadThread.containsKey(getDownloadUrl(apkInfo))){
					//将当前线程暂停并移除
					autoDownloadThread.get(getDownloadUrl(apkInfo)).setPause();
					autoDownloadThread.remove(getDownloadUrl(apkInfo));
				}
				mDownloadFileThread = new DownloadFile(mContext, apkInfo, myfile, mHandler);
				mThreadPool.execute(mDownloadFileThread);
				// Registering under the URL is what lets checkDownWait count this task against the
				// cap and lets the handler find it later.
				autoDownloadThread.put(getDownloadUrl(apkInfo), mDownloadFileThread);
				apkInfo.setStatus(Constants.DOWNLOADING);
				LogManager.e("\u7ebf\u7a0b\u4e2d\u4fdd\u5b58:" + getDownloadUrl(apkInfo));
			}
		}else{//如果文件目录不存在则显示错误信息
			apkInfo.setStatus(Constants.DOWNLOAD_FAIL);
			ToastUtil.show(getResources().getString(R.string.sdcard_error));
		}
		status = apkInfo.getStatus();
		mDownloadDao.updateDownloadState(apkInfo, status);
	}
	/**
	 * 刷新当前下载队列中等待下载的应用
	 * 从等待队列中取出第一个先进行下载，正在下载的数量达到上限则不再添加
	 */
	public void checkDownWait(){
		synchronized (mDownloadList) {
			LogManager.e("auto checkDownWait "+mDownloadList.size());
			if(mDownloadList != null && mDownloadList.size() > 0){
				if(autoDownloadThread.size() < Constants.Max_Thread_small){
					ApkInfo tApkInfo = mDownloadList.get(0);
					mDownloadList.remove(0);
					if(!autoDownloadThread.containsKey(getDownloadUrl(tApkInfo))){
						if(!mDownloadDao.hasAutoDownloaded(tApkInfo)){
							checkDownWait();
						}else{
							download(tApkInfo);
							// Recursing after download() also covers the case where download()
							// registered nothing, such as when space is short, so the next item
							// gets a chance.
							if(mDownloadList.size() > 0 || !autoDownloadThread.containsKey(getDownloadUrl(tApkInfo))){
								checkDownWait();
							}
						}
					}else{
						checkDownWait();
					}
				}
			}else{
				/**
				 * 判断当前是否有正在下载的
				 * 如果没有则关闭服务 
				 */
				if(autoDownloadThread == null || autoDownloadThread.size() == 0){
					System.out.println("\u6ca1\u6709\u6b63\u5728\u4e0b\u8f7d\u7684\u4e86");
					stopSelf();
				}
			}
		}
	}
}
