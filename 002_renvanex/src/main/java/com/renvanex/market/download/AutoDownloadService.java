/*
 * Runs a queue of background downloads. An "autoStartDownload" intent carries an ApkInfo that is
 * stored in ApkInfoDao with status 9 and appended to the static pending list; scheduleNext then
 * starts DownloadTask runs on a thread pool while fewer than DownloadConfig.maxConcurrent are in
 * the running map. Tasks are keyed by getTaskKey, each status change is written to the database,
 * and the service stops once nothing is pending or running.
 */
package com.renvanex.market.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import com.renvanex.market.db.ApkInfoDao;
import com.renvanex.market.comm.StorageUtils;
import com.renvanex.market.comm.ToastUtil;
import com.renvanex.market.model.ApkInfo;
import com.renvanex.market.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AutoDownloadService extends Service {

	private ExecutorService executor;

	/**
	 * Keyed by getTaskKey; static so the static clearAll can reach it, and its size is what
	 * scheduleNext compares against the concurrency limit.
	 */
	final static Map<String, DownloadTask> runningTasks = new HashMap<String, DownloadTask>();

	private DownloadTask currentTask;

	Context context = this;

	static ApkInfoDao apkDatabase;

	private Handler handler = new DownloadHandler(this);

	
	private static List<ApkInfo> pendingQueue;

	@Override
	public void onCreate() {
		super.onCreate();
		pendingQueue = new ArrayList<ApkInfo>();
		// The pool size equals the limit scheduleNext enforces, so a submitted task normally
		// starts at once instead of waiting inside the executor.
		executor = Executors.newFixedThreadPool(DownloadConfig.maxConcurrent);
		apkDatabase = new ApkInfoDao(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Sets status 6, cancels and unmaps any running task with the same key, persists the status,
	 * then calls scheduleNext so the freed slot can take the next pending item.
	 */
	public void markFailed(final ApkInfo info){
		info.getErrorMessage();
		info.setStatus(6);
		if(runningTasks.containsKey(getTaskKey(info))){
			DownloadTask t = runningTasks.get(getTaskKey(info));
			t.cancel();
			runningTasks.remove(getTaskKey(info));
		}
		apkDatabase.updateStatus(info, info.getStatus());
		scheduleNext();
	}
	
	/**
	 * Removes by equals from the pending list and by key from the running map; unlike markFailed
	 * it writes no status and does not call scheduleNext.
	 */
	public void removeTask(final ApkInfo info){
		if(pendingQueue != null && pendingQueue.contains(info)){
			int i = pendingQueue.indexOf(info);
			pendingQueue.remove(i);
		}
		if(runningTasks.containsKey(getTaskKey(info))){
			Logger.log("删除:"+getTaskKey(info));
			runningTasks.get(getTaskKey(info)).cancel();
			runningTasks.remove(getTaskKey(info));
		}else{
			Logger.log("删除失败:"+getTaskKey(info));
		}
		
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if(intent == null) return Service.START_STICKY_COMPATIBILITY;
		String action = intent.getAction();
		ApkInfo info = (ApkInfo) intent.getSerializableExtra("apkinfo");
		if (action == null){
			return Service.START_STICKY_COMPATIBILITY;
		}
		if (action.equals("autoStartDownload")) {
			info.setFlag(10);
			enqueue(info);
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void enqueue(ApkInfo info){
    	info.setStatus(9);
    	info.setCreateTime(System.currentTimeMillis());
		if(!apkDatabase.exists(info)){
			apkDatabase.insert(info);
		}
		apkDatabase.updateStatus(info, info.getStatus());
		pendingQueue.add(info);
		scheduleNext();
	}


	/**
	 * A non-empty patch wins over the download URL, so a patch download and a full download of the
	 * same app are tracked as separate tasks.
	 */
	public static String getTaskKey(ApkInfo info) {
		String mPatch = info.getPatch();
		if (mPatch != null && mPatch.length() > 0)
			return mPatch;
		else
			return info.getDown_url();
	}

	@Override
	public void onDestroy() {
		System.out.println("服务关闭");
		executor.shutdownNow();
		executor = null;
		Logger.log("服务关闭");
		clearAll(context);
		stopForeground(true);
		super.onDestroy();
	}
	
	public static void clearAll(Context context) {
		if (pendingQueue != null) {
			for (int i = 0, j = pendingQueue.size(); i < j; i++) {
				apkDatabase.updateStatus(pendingQueue.get(i), 2);
			}
			pendingQueue.clear();
		}
		Set<Map.Entry<String, DownloadTask>> s = runningTasks.entrySet();
		for (Map.Entry<String, DownloadTask> entry : s) {
			DownloadTask task = entry.getValue();
			task.cancel();
			apkDatabase.updateStatus(task.getApkInfo(), 2);
		}
		runningTasks.clear();
	}

	final void startTask(final ApkInfo info) {
		File path = null;
		long availableSize = 0;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			path = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/bf/market/downloads");
			availableSize = StorageUtils.getExternalAvailableSize();
		} else {
			path = new File(Environment.getDownloadCacheDirectory()
					.getAbsolutePath() + "/bf/market/downloads");
			availableSize = StorageUtils.getDownloadCacheAvailableSize();
		}
		if (!path.exists()) {
			path.mkdirs();
		}
		if (!path.exists()) {
			info.setStatus(6);
			ToastUtil.show(getResources().getString(2131296385));
		} else {
        	// Example: 50,000,000 available against an app size of 80,000,000 gives status 6, with
        	// no task started and no toast.
        	if(availableSize < info.getApp_size()){
        		info.setStatus(6);
        	}else{
        		// Any task already running under the same key is cancelled first, so the map holds
        		// at most one task per key.
        		if(runningTasks.containsKey(getTaskKey(info))){
        			DownloadTask t = runningTasks.get(getTaskKey(info));
        			t.cancel();
        			runningTasks.remove(getTaskKey(info));
        		}
        		currentTask = new DownloadTask(context, info, path,
						handler);
				executor.execute(currentTask);
				runningTasks.put(getTaskKey(info), currentTask);
				info.setStatus(1);
				Logger.log("线程中保存:"+getTaskKey(info));
        	}
		}
		apkDatabase.updateStatus(info, info.getStatus());
	}

	public void scheduleNext() {
		// Java monitors are reentrant, so the recursive calls below reacquire this lock on the
		// same thread.
		synchronized (pendingQueue) {
			Logger.log("auto checkDownWait "+pendingQueue.size());
			if (pendingQueue != null && pendingQueue.size() > 0) {
				// 如果有待下载的
				// 计算出还可以下载几个,
				if ((runningTasks.size() < DownloadConfig.maxConcurrent)) {
					// 取出第一个下载
					ApkInfo info = pendingQueue.get(0);
					// The head is removed before any check, so an item that is already running or
					// missing from the database is dropped from the queue.
					pendingQueue.remove(0);
					//判断这个任务是否存在
					if(!runningTasks.containsKey(getTaskKey(info))){
						if(apkDatabase.exists(info)){
							startTask(info);
							//再调用一次检测
							if(pendingQueue.size() > 0 || runningTasks.size() == 0){
								// Recursion continues while items remain, or when startTask put
								// nothing in the running map; e.g. one queued item that fails the
								// space check leaves both empty, so the next call reaches
								// stopSelf.
								scheduleNext();
							}
						}else{
							scheduleNext();
						}
					}else{
						//进行下一个下载
						scheduleNext();
					}
				}
			} else {
				//如果等待队列和正在下载的队列都没有任务了关闭服务
				if(runningTasks == null || runningTasks.size() == 0){
					System.out.println("没有正在下载的了");
					stopSelf();
				}
			}
		}
	}

}
